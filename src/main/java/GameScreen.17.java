/**
 * Plays scripted cinematics stored as tracks in one packed byte array. Each cinematic id owns a
 * run of consecutive tracks, and each track is a list of keyframes; a keyframe is a 16-bit frame
 * number, a command count and a series of opcode-plus-operand commands. startCinematic or
 * beginCinematic puts the game into the cinematic state and resets that cinematic's tracks through
 * initEvent, while setCinematicEvents starts tracks that run in the background. updateEvent
 * advances one track by a frame, firing commands on keyframe frames and stepping a camera or actor
 * between them; updateAll drives the background tracks, and endCinematic releases the active ones.
 * Multi-byte values are little-endian, and coordinates are shifted left by 8 into fixed point.
 */
public final class GameScreen extends BaseCanvas implements GameConstants {
  static int currentWave;
  static int spawnRetryDelay;
  private static int[] eventGroups = null;
  private static int[][] waveConfigs = null;
  private static int[] waveStartMaxMonsters = null;
  public static int stage;
  private static Route currentRoute;

  private static int cinematicCount;
  /**
   * Id of each cinematic. The cinematic at position i owns the tracks that start at the sum of
   * eventCounts[0..i-1].
   */
  private static short[] cinematicIds;
  /**
   * Number of tracks per cinematic, parallel to cinematicIds. For example, counts {2, 3} put the
   * second cinematic's tracks at global indexes 2, 3 and 4.
   */
  private static byte[] eventCounts;
  private static int totalEventCount;
  /**
   * Start of each track in packedData. Entry n + 1 also bounds track n, so the array holds one
   * more entry than there are tracks.
   */
  private static short[] eventOffsets;
  private static byte[] packedData;
  /**
   * True while a track is running; initEvent sets it and clearEvent clears it.
   */
  private static boolean[] blockFlags;
  /**
   * Frames elapsed on each track. It starts at -1 so that the first updateEvent call makes it 0
   * and a keyframe at frame 0 fires at once.
   */
  private static int[] frameCounters;
  /**
   * Track kind: 1 moves the camera actor, 2 drives an actor looked up by id, and 3 drives
   * frameOwners.
   */
  private static byte[] eventTypes;
  /**
   * Bit 0 enables the per-frame step between keyframes; bit 1 (value 2) restarts the track after
   * it ends.
   */
  private static byte[] eventFlags;
  /**
   * Position of the keyframe fired most recently, or -1 before any has fired.
   */
  private static int[] frameX;
  /**
   * Position of the next keyframe to fire, or -1 once the track has finished.
   */
  private static int[] frameY;
  /**
   * End bound of each track, copied from eventOffsets[n + 1].
   */
  private static int[] actorIndexes;
  /**
   * Per-frame step along the first coordinate applied between keyframes. It is reset to 0 at every
   * keyframe.
   */
  private static int[] frameHeights;
  private static int[] frameWidths;
  /**
   * Actor driven by a type 2 track; it is sent event 23 when the track is cleared.
   */
  private static Actor[] eventActors;
  private static Actor[] frameOwners;
  /**
   * activeEventStart and activeEventCount give the global track range of the foreground cinematic,
   * which updateAll skips.
   */
  private static int activeEventCount;
  private static int activeEventStart;
  private static boolean flagO;
  private static boolean anyReady;
  private static boolean bonusActive;
  private static boolean endRequested;
  private static Actor playerActor;
  static Actor player;
  private static int cameraDelay;
  private static int cameraRange;
  private static boolean cameraLocked2;
  private static int cameraType;
  public static boolean cameraFollowing;
  public static int viewWidth;
  public static int viewHeight;
  private static int cooldown2;
  private static boolean cameraUpdated;
  public static int defaultOrder;

  public static final int[] routeTileColors;

  /**
   * Clearing first makes any actor the track still holds get its release event before the
   * references are overwritten.
   */
  private static void initEvent(final int index, final boolean flag) {
    clearEvent(index);
    blockFlags[index] = true;
    frameCounters[index] = -1;
    frameX[index] = -1;
    // The next track's start serves as this track's end, which updateEvent compares against.
    actorIndexes[index] = eventOffsets[index + 1];
    frameHeights[index] = 0;
    frameWidths[index] = 0;
    // Skip the track's 2-byte header.
    int offset = eventOffsets[index] + 2;
    switch (eventTypes[index]) {
      case 1:
        final Actor lt;
        (lt = new Actor()).actionCode = -1;
        playerActor.setTarget(lt);
        break;
      case 2:
        // Two bytes, low byte first, cast to short: bytes 0x34, 0x12 give id 0x1234 = 4660.
        final short n2 = (short)((packedData[offset + 1] & 0xFF) << 8 | (packedData[offset] & 0xFF));
        offset += 2;
        final Actor actor = Actor.findActorById(n2);
        if (actor != null) {
          eventActors[index] = actor;
          // Type 4 actors get collision flag 1 while a track controls them.
          if (actor.type == 4) {
            setEntityCollisionFlag(actor, 1);
          }
        }
        break;
      case 3:
        final short n3 = (short)((packedData[offset + 1] & 0xFF) << 8 | (packedData[offset] & 0xFF));
        offset += 2;
        frameOwners[index] = Actor.findActorById(n3);
        break;
    }
    // Skip two more header bytes; the keyframes start here.
    offset += 2;
    frameY[index] = offset;
    // Bit 2 restarts the track once it has ended
    if (flag) {
      eventFlags[index] |= 0x2;
      return;
    }
    // Masking with 0xFFFFFFFD clears only the value-2 bit, so the bit-0 stepping setting survives.
    eventFlags[index] &= 0xFFFFFFFD;
  }

  /**
   * For the cinematic with id n, reads one 16-bit value per track, 2 bytes past the header, or 4
   * bytes for types 2 and 3, and returns the largest. It returns 0 when the id is absent or the
   * cinematic has no tracks.
   */
  private static int findMaxDuration(final int n) {
    int n2 = 0;
    short n3 = 0;
    for (int i = 0; i < cinematicCount; ++i) {
      if (cinematicIds[i] != n) {
        // Tracks of non-matching cinematics are counted so that n2 lands on the matching
        // cinematic's first global track.
        n2 += eventCounts[i];
      }
      else {
        final byte b;
        if ((b = eventCounts[i]) > 0) {
          for (int j = 0; j < b; ++j) {
            final int n4 = n2 + j;
            int n5 = eventOffsets[n4] + 2;
            final byte b2;
            if ((b2 = eventTypes[n4]) == 3 || b2 == 2) {
              n5 += 2;
            }
            final short n6;
            // Because of the short cast, values of 0x8000 and above come out negative, so they
            // never beat the running maximum, which starts at 0.
            if (n3 < (n6 = (short)((packedData[n5 + 1] & 0xFF) << 8 | (packedData[n5] & 0xFF)))) {
              n3 = n6;
            }
          }
        }
      }
    }
    return n3;
  }

  /**
   * Stops track n and drops both actor references. The driven actor first receives event 23 with
   * -1, the same call endCinematic sends to the player.
   */
  private static void clearEvent(final int n) {
    blockFlags[n] = false;
    final Actor actor;
    if ((actor = eventActors[n]) != null) {
      actor.onEvent(23, -1);
    }
    eventActors[n] = null;
    frameOwners[n] = null;
  }

  /**
   * Turns off the restart bit on every track of cinematic id n, so updateAll clears those tracks
   * when they next end instead of starting them over. It returns false and changes nothing when
   * the id is unknown.
   */
  private static boolean clearActiveFlags(final int n) {
    for (int i = 0; i < cinematicCount; ++i) {
      if (cinematicIds[i] == n) {
        final int n2 = i;
        int n3 = 0;
        for (int j = 0; j < n2; ++j) {
          n3 += eventCounts[j];
        }
        for (int k = 0; k < eventCounts[n2]; ++k) {
          eventFlags[n3 + k] &= 0xFFFFFFFD;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * flagO is stored even when the id lookup fails and false is returned.
   */
  private static boolean startCinematic(final int n, final boolean flagO) {
    GameScreen.flagO = flagO;
    for (int i = 0; i < cinematicCount; ++i) {
      if (cinematicIds[i] == n) {
        new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(n);
        beginCinematic(i);
        return true;
      }
    }
    new StringBuffer().append("Fail to Start Cinematic  : ").append(n);
    return false;
  }

  /**
   * Takes a cinematic index, not an id. It counts each start in cooldown2 and switches to state 2
   * unless endRequested is set. It then records the cinematic's track range as active and resets
   * every track with restart off.
   */
  private static void beginCinematic(final int n) {
    ++cooldown2;
    new StringBuffer().append("Set Game State to Cinematic ").append(cooldown2);
    if (!endRequested) {
      setState(2);
    }
    int i = 0;
    // For counts {2, 3, 1} and n = 2, the start is 2 + 3 = 5 and the active count is 1.
    for (int j = 0; j < n; ++j) {
      i += eventCounts[j];
    }
    activeEventStart = i;
    activeEventCount = eventCounts[n];
    for (int k = 0; k < activeEventCount; ++k) {
      initEvent(activeEventStart + k, false);
    }
  }

  /**
   * Resets every track of cinematic id n without touching the game state or the active range, so
   * updateAll runs them in the background; b chooses whether they loop. Unknown ids do nothing.
   */
  private static void setCinematicEvents(final int n, final boolean b) {
    for (int i = 0; i < cinematicCount; ++i) {
      if (cinematicIds[i] == n) {
        int n2 = 0;
        for (int j = 0; j < i; ++j) {
          n2 += eventCounts[j];
        }
        for (int k = 0; k < eventCounts[i]; ++k) {
          initEvent(n2 + k, b);
        }
        return;
      }
    }
  }

  /**
   * activeEventStart and activeEventCount keep their values here, so updateAll still skips this
   * range until another cinematic begins.
   */
  private static void endCinematic() {
    player.onEvent(23, -1);
    playerActor.setTarget(player);
    for (int i = 0; i < activeEventCount; ++i) {
      clearEvent(activeEventStart + i);
    }
    if (!endRequested) {
      setState(3);
    }
  }

  // Advances one cinematic track by a frame; returns true once the track has no more keyframes
  private static boolean updateEvent(final int n) {
    if (frameY[n] == -1) {
      return true;
    }
    // Commands fire only on the frame where this counter equals the keyframe's frame number; on
    // every other frame the stepping branch below runs.
    ++frameCounters[n];
    int n2;
    if (frameCounters[n] == (n2 = (short)((packedData[frameY[n] + 1] & 0xFF) << 8 | (packedData[frameY[n]] & 0xFF)))) {
      int n3 = frameY[n] + 2;
      // The byte after the frame number is the command count. Each case must move n3 past exactly
      // its own operands, because the next opcode is read from wherever n3 stops.
      for (int n4 = packedData[n3++] & 0xFF, i = 0; i < n4; ++i) {
        switch (packedData[n3++] & 0xFF) {
          case 11:
            // Opcode 11 jumps the camera: the first routeTileColors[defaultOrder] sprite layers
            // are set to the given position, and the camera actor is placed relative to it.
            cameraFollowing = false;
            final short n5 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n6 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            for (int j = 0; j < routeTileColors[defaultOrder]; ++j) {
              SpriteLayer.setLayerPosition(j, n5, n6);
            }
            if (playerActor.linkedActor.actionCode != -1) {
              final Actor i2;
              (i2 = new Actor()).actionCode = -1;
              playerActor.setTarget(i2);
            }
            // The camera actor sits 320 and 180 past the layer position, in fixed point: n5 = 100
            // gives 420 << 8 = 107520.
            playerActor.linkedActor.posY = (n5 + 320) << 8;
            playerActor.linkedActor.posX = (n6 + 180) << 8;
            Actor.tickAllActors();
            cameraUpdated = true;
            break;
          case 12:
            // Opcode 12's four operand bytes are only skipped here; the step toward the view
            // centre is set up when this keyframe is looked ahead to.
            cameraFollowing = false;
            n3 += 2;
            n3 += 2;
            break;
          case 13:
            // The operand byte is a global track index, and the camera follows that track's actor.
            final int n8 = packedData[n3++] & 0xFF;
            playerActor.setTarget(eventActors[n8]);
            cameraFollowing = true;
            n3 += 2;
            n3 += 2;
            break;
          case 21:
            // These actor types have their area cleared before the move and marked again after it,
            // so the marking follows the new position.
            if (eventActors[n].type == 16 || eventActors[n].type == 17 || eventActors[n].type == 25 || eventActors[n].type == 6) {
              clearEntityArea(eventActors[n]);
            }
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n7 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            eventActors[n].posY = n2 << 8;
            eventActors[n].posX = n7 << 8;
            Actor.relinkActor(eventActors[n]);
            if (eventActors[n].type == 16 || eventActors[n].type == 17 || eventActors[n].type == 25 || eventActors[n].type == 6) {
              markEntityArea(eventActors[n]);
            }
            break;
          case 22:
            n2 = (packedData[n3++] & 0xFF);
            if (eventActors[n].type == 4) {
              // Type 4 actors get params[13] reset whenever their frame is set.
              eventActors[n].params[13] = 0;
            }
            eventActors[n].sprite.setFrame(n2, -1);
            eventActors[n].animIndex = n2;
            break;
          case 23:
            // A 32-bit value is read low byte first. Opcode 23 replaces the whole flags word, and
            // bit 0x800000 also sets activated.
            n2 = ((packedData[n3 + 3] & 0xFF) << 24 | (packedData[n3 + 2] & 0xFF) << 16 | (packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 4;
            if ((n2 & 0x800000) != 0x0) {
              eventActors[n].activated = true;
            }
            eventActors[n].flags = n2;
            break;
          case 24:
            n2 = ((packedData[n3 + 3] & 0xFF) << 24 | (packedData[n3 + 2] & 0xFF) << 16 | (packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 4;
            // Opcode 24 clears only the given bits; bit 0x800000 also clears activated.
            if ((n2 & 0x800000) != 0x0) {
              eventActors[n].activated = false;
            }
            eventActors[n].flags &= ~n2;
            break;
          case 31:
            // Opcodes 31 and 32 carry 4 and 2 operand bytes that are skipped unread.
            n3 += 2;
            n3 += 2;
            break;
          case 32:
            n3 += 2;
            break;
          case 34:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n36 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            // Operands that an opcode lacks are passed to runSceneAction and runCommand as -1.
            runSceneAction(n2, n36, -1, -1);
            break;
          case 35:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n37 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n38 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runSceneAction(n2, n37, n38, -1);
            break;
          case 36:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n39 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n40 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n41 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runSceneAction(n2, n39, n40, n41);
            break;
          case 37:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            // Opcodes 37–39 and 63 take the command id from the data, while 50 and 60–66 map to
            // fixed command ids.
            runCommand(n2, -1, -1, -1, -1);
            break;
          case 38:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n9;
            n9 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runCommand(n2, n9, -1, -1, -1);
            break;
          case 39:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n10;
            n10 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n11;
            n11 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runCommand(n2, n10, n11, -1, -1);
            break;
          case 41:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n42 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            frameOwners[n].posY = n2 << 8;
            frameOwners[n].posX = n42 << 8;
            break;
          case 42:
            n2 = (packedData[n3++] & 0xFF);
            frameOwners[n].sprite.setFrame(n2, -1);
            frameOwners[n].animIndex = n2;
            break;
          case 43:
            n2 = ((packedData[n3 + 3] & 0xFF) << 24 | (packedData[n3 + 2] & 0xFF) << 16 | (packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 4;
            // Unlike 23 and 24, bit 0x800000 here only changes activated and leaves flags
            // untouched.
            if ((n2 & 0x800000) != 0x0) {
              frameOwners[n].activated = true;
              break;
            }
            frameOwners[n].flags |= n2;
            break;
          case 44:
            n2 = ((packedData[n3 + 3] & 0xFF) << 24 | (packedData[n3 + 2] & 0xFF) << 16 | (packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 4;
            if ((n2 & 0x800000) != 0x0) {
              frameOwners[n].activated = false;
              break;
            }
            frameOwners[n].flags &= ~n2;
            break;
          case 50:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n12;
            n12 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runCommand(100, n2, n12, -1, -1);
            break;
          case 60:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n13;
            n13 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n14;
            n14 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            // Opcode 60 sets camera type 3, delay 6, range 620 and unlocks the camera before
            // running command 103.
            cameraType = 3;
            cameraDelay = 6;
            cameraRange = 620;
            cameraLocked2 = false;
            runCommand(103, n2, n13, n14, -1);
            break;
          case 61:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n15;
            n15 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n16;
            n16 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runCommand(104, n2, n15, n16, -1);
            break;
          case 62:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runCommand(105, n2, -1, -1, -1);
            break;
          case 63:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n17;
            n17 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n18;
            n18 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n19;
            n19 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runCommand(n2, n17, n18, n19, -1);
            break;
          case 64:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runCommand(108, n2, -1, -1, -1);
            break;
          case 65:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n20;
            n20 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n21;
            n21 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runCommand(110, n2, n20, n21, -1);
            break;
          case 66:
            n2 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n22;
            n22 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            final short n23;
            n23 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
            n3 += 2;
            runCommand(111, n2, n22, n23, -1);
            break;
        }
      }
      // The steps reset here, so a keyframe not followed by a matching move leaves its object
      // still.
      frameHeights[n] = 0;
      frameWidths[n] = 0;
      frameX[n] = frameY[n];
      // Reaching the end bound marks the track finished, and the next call returns true.
      if (n3 >= actorIndexes[n]) {
        frameY[n] = -1;
      }
      else {
        frameY[n] = n3;
        // Lookahead: n3 is the next keyframe's frame number, n3 + 2 is its command count, n3 + 3
        // is its first opcode and n3 + 4 starts that opcode's operands. When that opcode is the
        // move for this track type, the fixed-point distance and the frames left go to angleOf to
        // give the per-frame step.
        final int n24 = frameCounters[n];
        final short n25 = (short)((packedData[n3 + 1] & 0xFF) << 8 | (packedData[n3] & 0xFF));
        switch (eventTypes[n]) {
          case 1:
            if (packedData[n3 + 3] == 11) {
              final short n26 = (short)((packedData[n3 + 3 + 1 + 1] & 0xFF) << 8 | (packedData[n3 + 3 + 1] & 0xFF));
              final short n27 = (short)((packedData[n3 + 3 + 1 + 1 + 2] & 0xFF) << 8 | (packedData[n3 + 3 + 1 + 2] & 0xFF));
              // Frames left is the next keyframe's frame minus the current counter: 30 − 10 = 20,
              // passed as 20 << 8 = 5120.
              frameHeights[n] = BaseCanvas.angleOf((n2 = n26 - SpriteLayer.spriteInfo[0][13]) << 8, (n2 = n25 - n24) << 8);
              frameWidths[n] = BaseCanvas.angleOf((n2 = n27 - SpriteLayer.getSpriteY(0)) << 8, (n2 = n25 - n24) << 8);
              break;
            }
            if (packedData[n3 + 3] == 12) {
              final int n28;
              // For opcode 12 the distance works out to half the view width and half the view
              // height; a viewWidth of 240 gives 120.
              n2 = (n28 = SpriteLayer.spriteInfo[0][13] + viewWidth / 2) - SpriteLayer.spriteInfo[0][13];
              frameHeights[n] = BaseCanvas.angleOf(n2 << 8, (n2 = n25 - n24) << 8);
              final int n29;
              n2 = (n29 = SpriteLayer.getSpriteY(0) + viewHeight / 2) - SpriteLayer.getSpriteY(0);
              frameWidths[n] = BaseCanvas.angleOf(n2 << 8, (n2 = n25 - n24) << 8);
              break;
            }
            break;
          case 2:
            if (packedData[n3 + 3] == 21) {
              final short n30 = (short)((packedData[n3 + 3 + 1 + 1] & 0xFF) << 8 | (packedData[n3 + 3 + 1] & 0xFF));
              final short n31 = (short)((packedData[n3 + 3 + 1 + 1 + 2] & 0xFF) << 8 | (packedData[n3 + 3 + 1 + 2] & 0xFF));
              // The distance runs from the actor's current fixed-point position to the target
              // shifted into fixed point.
              frameHeights[n] = BaseCanvas.angleOf((n30 << 8) - eventActors[n].posY, (n25 - n24) << 8);
              frameWidths[n] = BaseCanvas.angleOf((n31 << 8) - eventActors[n].posX, (n25 - n24) << 8);
              break;
            }
            break;
          case 3:
            if (packedData[n3 + 3] == 41) {
              final short n32 = (short)((packedData[n3 + 3 + 1 + 1] & 0xFF) << 8 | (packedData[n3 + 3 + 1] & 0xFF));
              final short n33 = (short)((packedData[n3 + 3 + 1 + 1 + 2] & 0xFF) << 8 | (packedData[n3 + 3 + 1 + 2] & 0xFF));
              frameHeights[n] = BaseCanvas.angleOf((n32 << 8) - frameOwners[n].posY, (n25 - n24) << 8);
              frameWidths[n] = BaseCanvas.angleOf((n33 << 8) - frameOwners[n].posX, (n25 - n24) << 8);
              break;
            }
            break;
        }
      }
    }
    else if ((eventFlags[n] & 0x1) != 0x0) {
      switch (eventTypes[n]) {
        case 1:
          if (!cameraFollowing) {
            // The camera is placed at layer 0's position plus the 320/180 offset plus one step,
            // not at its previous position plus the step.
            playerActor.linkedActor.posY = (SpriteLayer.spriteInfo[0][13] << 8) + (320 << 8) + frameHeights[n];
            playerActor.linkedActor.posX = (SpriteLayer.getSpriteY(0) << 8) + (180 << 8) + frameWidths[n];
          }
          Actor.tickAllActors();
          cameraUpdated = true;
          break;
        case 2:
          // Only type 16 has its area cleared and marked here, compared with the four types that
          // opcode 21 handles.
          if (eventActors[n].type == 16) {
            clearEntityArea(eventActors[n]);
          }
          eventActors[n].posY += frameHeights[n];
          eventActors[n].posX += frameWidths[n];
          eventActors[n].updatePosition();
          if (eventActors[n].type == 16) {
            markEntityArea(eventActors[n]);
            break;
          }
          break;
        case 3:
          frameOwners[n].posY += frameHeights[n];
          frameOwners[n].posX += frameWidths[n];
          break;
      }
    }
    // Returning false means the track may still have keyframes, including on the call that
    // consumed its last one.
    return false;
  }

  /**
   * Advances every running track outside the active range by one frame. A track that reports done
   * starts over from its first keyframe when its restart bit is set; otherwise it is cleared.
   */
  private static void updateAll() {
    for (int i = 0; i < totalEventCount; ++i) {
      if (blockFlags[i] && (i < activeEventStart || i >= activeEventStart + activeEventCount)) {
        final boolean b;
        if (b = updateEvent(i)) {
          if ((eventFlags[i] & 0x2) != 0x0) {
            // Passing true keeps the restart bit, so the track keeps looping until
            // clearActiveFlags turns the bit off.
            initEvent(i, true);
          }
          else {
            clearEvent(i);
            new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped");
          }
        }
      }
    }
  }
}
