/*
 * Static state and helpers for a MIDP canvas that draw a two-portrait dialog screen, run a
 * six-letter multi-tap name entry, track on-screen marker points and a beacon proximity bar, and
 * parse a binary script block into per-command arrays. The methods share all their state through
 * static fields. handleNameInput rewrites message, textLayout and the paging counters that the
 * text box reads, and animTime drives the fades in paintDialog. loadScripts must run before
 * startCommand, which reads the offsets and types it fills in. resetMarkers must run before
 * updateMarkers, because it allocates the marker rows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, GameListener
{
  private static int[][] dataTable;
  private static int[][] offsetTable;
  private static String[] stringTable;
  private static int[][] valueTable;
  private static byte[] rawData;
  private static byte[] byteBuffer;
  private static Sprite mainSprite;
  private static Sprite fontSprite;
  private static Entity[] entityPool;
  private static int[] counters;
  private static Animation[] animations;
  private static boolean isActive;
  private static boolean isBusy;

  // script data: one entry per script, several commands per script
  private static int scriptCount;
  private static short[] scriptIds;
  private static byte[] scriptCommandCounts;
  private static int commandCount;
  private static short[] commandOffsets; // start of each command in scriptData, plus the end offset
  private static byte[] scriptData;
  /**
   * Parallel arrays indexed by command number and sized by loadScripts; startCommand reinitialises
   * one slot of each.
   */
  private static boolean[] commandActive;
  private static int[] commandStates;
  private static byte[] commandTypes;
  private static byte[] commandFlags;
  private static int[] commandTargets;
  private static int[] commandPositions;
  private static int[] commandEnds;
  private static int[] commandCounters;
  private static int[] commandTicks;
  private static Entity[] commandEntities;
  private static Entity[] commandSources;

  public static Entity player;
  private static String text;
  private static int animTime;
  static Entity selectedEntity;
  private static int[][] pointTable;
  private static Table[] tables;
  private static Entity entityRoot;
  static Entity viewEntity;
  private static int markerCount;
  static int markerTarget;
  /**
   * Three marker rows of 28 ints: entry 0 above zero marks the row active, entries 2 to 4 and 6 to
   * 17 hold five x, y, area triples, and entries 18 to 27 receive the five computed screen points.
   */
  static int[][] markers;

  // text box paging
  private static int textPages;
  private static int textPage;
  private static int linesPerPage;
  private static int animTarget;
  private static int textTimer;
  private static int textOffset;
  private static int textLine;
  private static int textChar;
  private static int listTop;
  private static int promptDelay;
  private static boolean showScrollArrows;
  private static String message;
  private static Image backgroundImage;
  /**
   * Copy of Sprite.layout taken after each layoutText call; entry 0 is used as the line count when
   * paging, and entry 2 in the name-entry timing.
   */
  private static short[] textLayout;

  // multi-tap name entry
  private static boolean resetInput;
  private static String inputText;
  /**
   * -1 means no letter is waiting; otherwise it holds the base character code currently cycling on
   * the last pressed key.
   */
  private static byte pendingChar;
  /**
   * Accumulates frame time since the last letter key; -1 stops it.
   */
  private static int charTimer;

  // dialog / menu screen
  private static int selection;
  private static int screenMode;
  private static int variant;
  /**
   * Portrait state from the last settled paint; -1 makes paintDialog adopt the current state
   * without a fade.
   */
  private static int lastState;
  private static int altState;
  private static int[] itemTextIds;
  private static int[] itemOrder;
  private static Table menuTable;
  private static Entity listener;
  private static Entity speaker;
  private static boolean hidePrompt;

  public static Sprite[] sprites;
  public static int currentArea;

  // proximity indicator
  private static int[] beaconIds;
  private static int proximityLevel;
  private static int proximityBar;

  public static Graphics g = null;
  static int width = 240;
  static int height = 320;
  private static MIDlet midlet;
  static int frameTime;
  static int keyStates;
  static int[][] layers;

  // draws the two portraits, the background and either the text box (mode 0) or the choice list (mode 2)
  private static void paintDialog()
  {
    int current = menuTable.getValue(17, Entity.mode);
    // Picks one of four background frames for sprite 21: variant gives 0 or 2, and highlight adds
    // 1 when the current state is neither 99 nor altState.
    int background = variant == 0 ? 0 : 2;
    int highlight = current != 99 && current != altState ? 1 : 0;
    // lastState follows current only on first use or when both are 99 or altState; while they
    // differ, the stale lastState is what makes the fades below run.
    if (lastState == -1 || (lastState == 99 || lastState == altState) && (current == 99 || current == altState))
    {
      lastState = current;
    }
    if (speaker.animation != null)
    {
      setAnimation(speaker.animation, 4, speaker.params[4], true);
      int alpha = current != 99 && current != altState ? 0 : 255;
      // The speaker fades in as animTime rises from 0 to 400 when the state returns to 99 or
      // altState, and fades out in the opposite case; animTime over 400 becomes an 8-bit fixed
      // fraction times 255, so 200 gives (200 << 8) / 400 = 128 and 32640 before fromFixed.
      if (current != lastState && (current == 99 || current == altState))
      {
        alpha = fromFixed((animTime << 8) / 400 * 255);
      }
      else if (current != lastState && current != 99 && current != altState)
      {
        alpha = fromFixed(((400 - animTime) << 8) / 400 * 255);
      }
      speaker.animation.sprite.setAlpha(alpha, 0, 1, 2, false);
      speaker.animation.sprite.setEffect(2);
      int mirror = 0;
      if (Entity.mode == 1 && speaker.state == 7)
      {
        mirror = 1;
      }
      speaker.animation.sprite.drawFrame(g, menuTable.getFrame(15), speaker.animation.x, speaker.animation.y - 15, mirror, 0, 0);
    }
    if (listener != null)
    {
      setAnimation(listener.animation, 15, listener.params[4], true);
      // The listener's alpha runs opposite to the speaker's, so one portrait appears as the other
      // disappears.
      int alpha = current != 99 && current != altState ? 255 : 0;
      if (current != lastState && current != 99 && current != altState)
      {
        alpha = fromFixed((animTime << 8) / 400 * 255);
      }
      else if (current != lastState && (current == 99 || current == altState))
      {
        alpha = fromFixed(((400 - animTime) << 8) / 400 * 255);
      }
      listener.animation.sprite.setAlpha(alpha, 0, 1, 2, false);
      listener.animation.sprite.setEffect(2);
      int mirror = 0;
      // The listener is mirrored unless its state is 7, whereas the speaker is mirrored only in
      // mode 1 with state 7.
      if (listener.state != 7)
      {
        mirror = 1;
      }
      listener.animation.sprite.drawFrame(g, menuTable.getFrame(16), listener.animation.x, listener.animation.y - 15, mirror, 0, 0);
    }
    sprites[21].drawFrame(g, background + highlight, width >> 1, height >> 1, 0, 0, 0);
    if (screenMode == 0)
    {
      // Layer 10 fades in over the first 400 units of animTime; after that its alpha is left as
      // last set.
      if (animTime < 400)
      {
        int alpha = fromFixed((animTime << 8) / 400 * 255);
        initLayer(10, false);
        layers[10][1] = alpha;
      }
      // Clips to the text box so the wrapped message stays inside it; the full-screen clip is
      // restored straight after.
      setClipArea(g, 8, 165, 224, 133);
      if (message != null)
      {
        drawText(1, 0, wrapText(sprites[1], message, width - 50), width >> 1, 228, 3);
      }
      setClipArea(g, 0, 0, width, height);
      // A nonempty menu shows a bottom-right arrow in frame 7, then the shared animation goes back
      // to frame 0 for its other users.
      if (menuTable.getCount() > 0)
      {
        Animation arrow = animations[9];
        arrow.x = width - 16;
        arrow.y = height - 20;
        animations[9].setFrame(7);
        animations[9].draw();
        animations[9].setFrame(0);
      }
      // Clears a fixed set of key-state bits on every paint of this screen.
      keyStates &= ~0x1de0;
      // blinking "press a key" prompt
      if (promptDelay <= 0 && (System.currentTimeMillis() & 0x100L) != 0L && !hidePrompt)
      {
        drawText(1, 0, getText(38), width >> 1, 301, 3);
      }
      return;
    }
    if (screenMode != 1 && screenMode == 2)
    {
      if (animTime < 400)
      {
        int alpha = fromFixed((animTime << 8) / 400 * 255);
        initLayer(10, false);
        layers[10][1] = alpha;
      }
      g.setColor(0);
      // Items stack downward from listTop, each advancing y by its wrapped height plus 6, inside a
      // clip band from y 170 to 290.
      int y = listTop;
      setClipArea(g, 0, 170, width, 120);
      if (itemTextIds != null)
      {
        for (int i = 0; i < menuTable.getCount(); i++)
        {
          // itemOrder maps display position to item index, which then indexes itemTextIds; both
          // need at least menuTable.getCount() entries.
          String line = wrapText(sprites[1], formatText(getText(itemTextIds[itemOrder[i]])), width - 15 - 25);
          measureText(sprites[1], line);
          int lineHeight = Sprite.textHeight;
          // The selected row gets a filled box, the alternate drawText style and frame 10 of
          // sprite 9 as a bullet; other rows use frame 11.
          if (i == selection)
          {
            g.setColor(8836863);
            fillBox(g, 8, y - 3, 224, lineHeight + 5);
            drawText(1, 1, line, 25, y, 20);
            sprites[9].drawFrame(g, 10, 15, y + 5, 0, 0, 0);
          }
          else
          {
            drawText(1, 0, line, 25, y, 20);
            sprites[9].drawFrame(g, 11, 15, y + 5, 0, 0, 0);
          }
          y += lineHeight + 6;
        }
      }
      setClipArea(g, 0, 0, width, height);
      // Arrows show only where more items exist: up when selection is above 0, down when it is
      // before the last item.
      if (showScrollArrows)
      {
        drawLine(g, 40, 169, 200, 169);
        drawLine(g, 40, 290, 200, 290);
        if (selection > 0)
        {
          Animation arrow = animations[9];
          arrow.x = 227;
          arrow.y = 168;
          animations[9].setFrame(3);
          animations[9].draw();
          animations[9].setFrame(0);
        }
        if (selection < menuTable.getCount() - 1)
        {
          Animation arrow = animations[9];
          arrow.x = 227;
          arrow.y = 295;
          animations[9].draw();
        }
      }
      // Frame 5 is always drawn at the bottom left in list mode.
      Animation arrow = animations[9];
      arrow.x = 16;
      arrow.y = height - 20;
      animations[9].setFrame(5);
      animations[9].draw();
      animations[9].setFrame(0);
      keyStates &= ~0x1de0;
      // Bit 8 of the millisecond clock flips every 256 ms, so the prompt blinks with a 512 ms
      // period once promptDelay has run out.
      if (promptDelay <= 0 && (System.currentTimeMillis() & 0x100L) != 0L && !hidePrompt)
      {
        drawText(1, 0, getText(38), width >> 1, 301, 3);
      }
    }
  }

  // multi-tap text entry: number keys cycle through letters, a pause commits the letter
  private static void handleNameInput()
  {
    // charTimer is -1 while no letter is pending, so time accumulates only for an active letter.
    if (charTimer >= 0)
    {
      charTimer += frameTime;
    }
    // After more than 800 units without another press, the pending letter is committed; letters
    // after the first gain 32, which in ASCII moves an upper-case letter to lower case.
    if (charTimer > 800)
    {
      if (inputText.length() > 0)
      {
        pendingChar += 32;
      }
      inputText = inputText + (char) pendingChar;
      message = getText(1721) + inputText;
      // Relays out at 212 by 57 and recomputes paging: with a line pitch of 14, linesPerPage is 57
      // / 14 = 4, and 5 laid-out lines give (5 - 1) / 4 + 1 = 2 pages.
      layoutText(sprites[2], message, 212, 57);
      try
      {
        // Any exception while copying is swallowed, leaving textLayout as far as the copy got.
        copyArray(Sprite.layout, 0, textLayout, 0, 500);
      }
      catch (Exception e) {}
      linesPerPage = 57 / (sprites[2].getHeight() + sprites[2].getSpacing());
      textPages = (textLayout[0] - 1) / linesPerPage + 1;
      textPage = 0;
      pendingChar = -1;
      charTimer = -1;
    }
    int key = readKey();
    // Only keys 8 to 15, 18 and 19 are handled; any other key returns without touching the entry.
    if (key != 18 && key != 19 && (key < 8 || key > 15))
    {
      return;
    }
    // After a reset, the first handled key either snaps an unfinished text animation to its target
    // and is consumed, or clears the input and carries on.
    if (resetInput)
    {
      if (animTime != animTarget)
      {
        animTime = animTarget;
        return;
      }
      resetInput = false;
      inputText = "";
    }
    // Key 18 does nothing beyond the reset handling above.
    if (key == 18)
    {
      return;
    }
    if (key == 19)
    {
      // delete: drop the pending letter, or else the last entered one
      if (pendingChar != -1)
      {
        pendingChar = -1;
      }
      else if (inputText.length() > 0)
      {
        inputText = inputText.substring(0, inputText.length() - 1);
      }
      message = getText(1721) + inputText;
      layoutText(sprites[2], message, 212, 57);
      try
      {
        copyArray(Sprite.layout, 0, textLayout, 0, 500);
      }
      catch (Exception e) {}
      linesPerPage = 57 / (sprites[2].getHeight() + sprites[2].getSpacing());
      textPages = (textLayout[0] - 1) / linesPerPage + 1;
      textPage = 0;
      // Deleting stops the letter timer and completes the text animation at once.
      animTime = animTarget;
      charTimer = -1;
      return;
    }
    // The name is capped at six characters; further letter keys only cancel a pending letter.
    if (inputText.length() >= 6)
    {
      pendingChar = -1;
      charTimer = -1;
      return;
    }
    // first letter of the pressed key
    byte first;
    // Keys 8 to 12 start three codes apart from 65, so key 9 starts at 68; keys 14 and 15 have
    // fixed starts because key 13 holds four codes, and key 15 also holds four.
    switch (key)
    {
      case 13:
        first = 80;
        break;
      case 14:
        first = 84;
        break;
      case 15:
        first = 87;
        break;
      default:
        first = (byte) ((key - 8) * 3 + 65);
        break;
    }
    // First press: the letter becomes pending, its timer starts, and it is shown after the
    // committed text.
    if (pendingChar == -1)
    {
      pendingChar = first;
      charTimer = 0;
      message = getText(1721) + inputText;
      measureText(sprites[2], message);
      // The width of the committed text alone, measured before the letter is appended, sets where
      // the reveal animation starts.
      int textWidth = Sprite.textWidth;
      if (inputText.length() > 0)
      {
        // The lower-case shift applies only to the displayed copy; pendingChar was already set to
        // the base code, so cycling still compares against first.
        first += 32;
      }
      message = message + "\\^" + (char) first + "\\^";
      layoutText(sprites[2], message, 212, 57);
      try
      {
        copyArray(Sprite.layout, 0, textLayout, 0, 500);
      }
      catch (Exception e) {}
      linesPerPage = 57 / (sprites[2].getHeight() + sprites[2].getSpacing());
      textPages = (textLayout[0] - 1) / linesPerPage + 1;
      textPage = 0;
      animTarget = -1;
      // Dividing and then multiplying by textLayout[2] + 75 cancels apart from rounding, so
      // animTime becomes fromFixed of about textWidth * 768; animTarget -1 and the zeroed text
      // counters restart the reveal.
      animTime = fromFixed((textWidth << 8) / (textLayout[2] + 75) * ((textLayout[2] + 75) * 3));
      textChar = 0;
      textOffset = 0;
      textLine = 0;
      textTimer = 0;
      return;
    }
    // The same key again cycles within its range: for key 8, 65 becomes 66, then 67, then wraps to
    // 65.
    if (pendingChar >= first && pendingChar < first + (key != 13 && key != 15 ? 3 : 4))
    {
      // same key again: next letter on it, wrapping around
      pendingChar++;
      charTimer = 0;
      if (pendingChar >= first + (key != 13 && key != 15 ? 3 : 4))
      {
        pendingChar = first;
      }
      message = getText(1721) + inputText;
      measureText(sprites[2], message);
      int textWidth = Sprite.textWidth;
      // Shifted on a copy so pendingChar stays comparable with first on the next press.
      byte shown = pendingChar;
      if (inputText.length() > 0)
      {
        shown += 32;
      }
      message = message + "\\^" + (char) shown + "\\^";
      layoutText(sprites[2], message, 212, 57);
      try
      {
        copyArray(Sprite.layout, 0, textLayout, 0, 500);
      }
      catch (Exception e) {}
      linesPerPage = 57 / (sprites[2].getHeight() + sprites[2].getSpacing());
      textPages = (textLayout[0] - 1) / linesPerPage + 1;
      textPage = 0;
      animTarget = -1;
      animTime = fromFixed((textWidth << 8) / (textLayout[2] + 75) * ((textLayout[2] + 75) * 3));
      textChar = 0;
      textOffset = 0;
      textLine = 0;
      textTimer = 0;
      return;
    }
    // another key: commit the pending letter and start a new one
    if (inputText.length() > 0)
    {
      pendingChar += 32;
    }
    inputText = inputText + (char) pendingChar;
    pendingChar = first;
    charTimer = 0;
    // Committing can reach the six-character cap; the new letter is then dropped and only the
    // plain text is relaid out.
    if (inputText.length() >= 6)
    {
      pendingChar = -1;
      charTimer = -1;
      message = getText(1721) + inputText;
      layoutText(sprites[2], message, 212, 57);
      try
      {
        copyArray(Sprite.layout, 0, textLayout, 0, 500);
      }
      catch (Exception e) {}
      linesPerPage = 57 / (sprites[2].getHeight() + sprites[2].getSpacing());
      textPages = (textLayout[0] - 1) / linesPerPage + 1;
      textPage = 0;
      return;
    }
    message = getText(1721) + inputText;
    measureText(sprites[2], message);
    int textWidth = Sprite.textWidth;
    if (inputText.length() > 0)
    {
      first += 32;
    }
    message = message + "\\^" + (char) first + "\\^";
    layoutText(sprites[2], message, 212, 57);
    try
    {
      copyArray(Sprite.layout, 0, textLayout, 0, 500);
    }
    catch (Exception e) {}
    linesPerPage = 57 / (sprites[2].getHeight() + sprites[2].getSpacing());
    textPages = (textLayout[0] - 1) / linesPerPage + 1;
    textPage = 0;
    animTarget = -1;
    animTime = fromFixed((textWidth << 8) / (textLayout[2] + 75) * ((textLayout[2] + 75) * 3));
    textChar = 0;
    textOffset = 0;
    textLine = 0;
    textTimer = 0;
  }

  // recomputes the screen position of each marker point; points in another area
  // are shown on the matching exit (type 56) entity
  private static void updateMarkers()
  {
    // Only rows whose entry 0 is positive are processed; resetMarkers sets it to -1 on every row.
    for (int i = 0; i < 3; i++)
    {
      if (markers[i][0] > 0)
      {
        for (int k = 0; k < 5; k++)
        {
          // Point k's triple starts at 2 for k 0, and at 6, 9, 12 and 15 for k 1 to 4.
          int base = 2;
          if (k > 0)
          {
            base = 6 + 3 * (k - 1);
          }
          // A negative x marks an unused point, whose output slot keeps its previous values.
          if (markers[i][base] >= 0)
          {
            int area;
            // Points in the current area are copied straight to output slots 18 + 2k and 19 + 2k.
            if ((area = markers[i][base + 2]) == currentArea)
            {
              markers[i][18 + (k << 1)] = markers[i][base];
              markers[i][18 + (k << 1) + 1] = markers[i][base + 1];
            }
            else
            {
              int exactId = 0;
              int otherId = 0;
              int fallbackId = 0;
              // Scans list 1 for type 56 entities with params[8] equal to 1, keeping the last
              // match of each class: exact when params[3] equals the area (or is 1 for area 2),
              // fallback when it is 5, otherwise other.
              Entity e = Entity.lists[1];
              while (e != null)
              {
                if (e.type != 56)
                {
                  e = e.next;
                  continue;
                }
                if (e.params[8] != 1)
                {
                  e = e.next;
                  continue;
                }
                if (e.params[3] != area && (area != 2 || e.params[3] != 1))
                {
                  if (e.params[3] == 5)
                  {
                    fallbackId = e.id;
                  }
                  else
                  {
                    otherId = e.id;
                  }
                }
                else
                {
                  exactId = e.id;
                }
                e = e.next;
              }
              // Priority is exact, then fallback, then other; if none is found, the output slot is
              // left unchanged.
              if (exactId == 0)
              {
                exactId = fallbackId;
              }
              if (exactId == 0)
              {
                exactId = otherId;
              }
              if (exactId != 0)
              {
                Entity exit = Entity.find(exactId);
                int offsetY = 0;
                if (currentArea == 5 || currentArea == 8)
                {
                  offsetY = exit.params[2];
                }
                // Places the point at the exit's centre, fromFixed of x and y plus half of
                // params[1] and params[2]; in areas 5 and 8, y gains a further params[2].
                markers[i][18 + (k << 1)] = fromFixed(exit.x) + (exit.params[1] >> 1);
                markers[i][18 + (k << 1) + 1] = offsetY + fromFixed(exit.y) + (exit.params[2] >> 1);
              }
            }
          }
        }
      }
    }
  }

  // sets the proximity indicator from the nearest beacon
  private static void updateProximity()
  {
    if (beaconIds == null)
    {
      return;
    }
    // 999999 remains when no beacon is found, which falls past every band to a zero bar.
    int nearest = 999999;
    for (int i = 0; i < 10; i++)
    {
      Entity e;
      // Ids that Entity.find does not resolve are skipped; beaconIds needs at least ten entries,
      // and viewEntity must be set.
      if (beaconIds[i] != 0 && (e = Entity.find(beaconIds[i])) != null)
      {
        int dist = Entity.distance(fromFixed(viewEntity.x), fromFixed(viewEntity.y), fromFixed(e.x), fromFixed(e.y));
        if (nearest > dist)
        {
          nearest = dist;
          // A new minimum below 11 is raised to 11.
          if (dist < 11)
          {
            nearest = 11;
          }
        }
      }
    }
    // The bar is linear over 0 to 700, so nearest 350 gives 194 - 67900 / 700 = 97; the level is 2
    // below 100, 1 below 400 and 0 below 700.
    if (nearest < 100)
    {
      proximityLevel = 2;
      proximityBar = 194 - nearest * 194 / 700;
      return;
    }
    if (nearest < 400)
    {
      proximityLevel = 1;
      proximityBar = 194 - nearest * 194 / 700;
      return;
    }
    if (nearest < 700)
    {
      proximityLevel = 0;
      proximityBar = 194 - nearest * 194 / 700;
      return;
    }
    // At 700 or more, only the bar is cleared; proximityLevel keeps its previous value.
    proximityBar = 0;
  }

  /**
   * Allocates the marker rows on first use only and marks all three inactive, so later calls reuse
   * the same arrays.
   */
  private static void resetMarkers()
  {
    if (markers == null)
    {
      markers = new int[3][28];
    }
    for (int i = 0; i < 3; i++)
    {
      markers[i][0] = -1;
    }
    markerCount = 0;
    markerTarget = -1;
  }

  // parses the script block: header of script ids and command counts, then
  // the commands, whose offsets are found by skipping each action's arguments
  private static void loadScripts(byte[] data)
  {
    commandCount = 0;
    // Byte 0 is the unsigned script count, and each script has three header bytes: a little-endian
    // 16-bit id and a signed command count. Two scripts therefore fill bytes 1 to 6, and commands
    // begin at byte 7. Positions are shorts, so the block must stay within 32767 bytes.
    short pos = 1;
    scriptIds = new short[scriptCount = data[0] & 0xff];
    scriptCommandCounts = new byte[scriptCount];
    for (int i = 0; i < scriptCount; i++)
    {
      scriptIds[i] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
      short next = (short) (pos + 2);
      pos = (short) (next + 1);
      scriptCommandCounts[i] = data[next];
      commandCount += scriptCommandCounts[i];
    }
    // One extra slot holds the end of the last command, so command i always spans
    // commandOffsets[i] to commandOffsets[i + 1].
    commandOffsets = new short[commandCount + 1];
    commandActive = new boolean[commandCount];
    commandStates = new int[commandCount];
    commandTypes = new byte[commandCount];
    commandFlags = new byte[commandCount];
    commandTargets = new int[commandCount];
    commandPositions = new int[commandCount];
    commandEnds = new int[commandCount];
    commandCounters = new int[commandCount];
    commandTicks = new int[commandCount];
    commandEntities = new Entity[commandCount];
    commandSources = new Entity[commandCount];
    // The block is kept by reference and read again by startCommand.
    scriptData = data;
    int command = 0;
    for (int i = 0; i < scriptCount; i++)
    {
      for (int k = 0; k < scriptCommandCounts[i]; k++)
      {
        commandOffsets[command] = pos;
        // A command starts with a type byte and a flags byte; types 2 and 3 carry two more bytes
        // before the little-endian step count.
        byte type = data[pos];
        commandTypes[command] = type;
        commandFlags[command] = data[pos + 1];
        short next = (short) (pos + 2);
        if (type == 2 || type == 3)
        {
          next += 2;
        }
        short steps = (short) ((data[next + 1] & 0xff) << 8 | data[next] & 0xff);
        pos = (short) (next + 2);
        // Each step skips two bytes, then reads an action count; each action is an op byte plus a
        // fixed number of argument bytes chosen below, so op 13 takes 6 bytes in all, and unlisted
        // ops take none.
        for (int step = 0; step < steps; step++)
        {
          short countPos = (short) (pos + 2);
          pos = (short) (countPos + 1);
          byte actions = data[countPos];
          for (int a = 0; a < actions; a++)
          {
            byte op = data[pos];
            pos++;
            switch (op)
            {
              case 11:
              case 12:
              case 21:
              case 23:
              case 24:
              case 31:
              case 34:
              case 38:
              case 41:
              case 43:
              case 44:
              case 50:
                pos += 4;
                break;
              case 13:
                pos += 5;
                break;
              case 22:
              case 42:
                pos++;
                break;
              case 32:
              case 37:
              case 62:
              case 64:
                pos += 2;
                break;
              case 35:
              case 39:
              case 60:
              case 61:
              case 65:
              case 66:
                pos += 6;
                break;
              case 36:
              case 63:
                pos += 8;
                break;
              default:
                break;
            }
          }
        }
        command++;
      }
    }
    commandOffsets[commandCount] = pos;
  }

  /**
   * Resets a command and then arms it to run from its step list; loadScripts must have filled the
   * arrays first.
   */
  private static void startCommand(int index, boolean flag)
  {
    resetCommand(index);
    commandActive[index] = true;
    commandStates[index] = -1;
    commandTargets[index] = -1;
    // The run ends at the next command's offset, which the end slot supplies for the last command.
    commandEnds[index] = commandOffsets[index + 1];
    commandCounters[index] = 0;
    commandTicks[index] = 0;
    // Skips the type and flags bytes.
    int pos = commandOffsets[index] + 2;
    switch (commandTypes[index])
    {
      // Type 1 creates a new entity with id -1 under entityRoot; commandEntities is not set here.
      case 1:
        {
          Entity e;
          (e = new Entity()).id = -1;
          entityRoot.addChild(e);
          break;
        }
      // Type 2 reads a little-endian entity id; a found entity becomes the command's entity, and a
      // type 4 entity is put into state 1.
      case 2:
        {
          short id = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
          pos += 2;
          Entity e;
          if ((e = Entity.find(id)) != null)
          {
            commandEntities[index] = e;
            if (e.type == 4)
            {
              setEntityState(e, 1);
            }
          }
          break;
        }
      default:
        break;
    }
    // Skipping the two step-count bytes leaves pos at the first step for types 1 and 2: an offset
    // of 40 gives 44 for type 1 and 46 for type 2.
    pos += 2;
    commandPositions[index] = pos;
    // Bit 2 of the command's flags records the flag argument, overriding whatever the script data
    // held.
    if (flag)
    {
      commandFlags[index] |= 2;
      return;
    }
    commandFlags[index] &= ~2;
  }
}
