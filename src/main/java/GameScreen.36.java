/*
 * Drives four menu-style screens through shared static state: a character conversation picker, a
 * mode selector, a paged settings screen, confirmation dialogs and a tap-to-continue title card.
 * Each run method takes a sub-state code: 0 builds or resets the screen's state, 1 reads keys or
 * taps once per tick and ends with updateTransition, 2 draws, and 3 or 4 release resources or
 * resume a pending action. Screens hand control to each other by setting mode to 4 and animIndex
 * to the next screen code, or by calling changeState directly. Panels share one layout: setPanelY
 * fixes a base, and the edge getters give header, body and footer offsets from it.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements ColorMasks {
  static int clipX;
  static int clipY;
  static int clipWidth;
  static int clipHeight;
  private static int[][] tileMap = null;
  private static int[][] levelData = null;
  private static int[][] answerFlags = null;
  private static int[][] choiceTable = new int[5][4];
  private static int[][] arrowHitBoxes = null;
  private static int defaultNextState;
  private static boolean dirty;
  private static boolean active;
  private static boolean blinkDisabled = false;
  /**
   * One entry per dialogue slot (26 in all); only index 25 is rewritten here, to 0 or 6, by the
   * dialog screen depending on dialogType.
   */
  private static int[] menuOffsets = {0, 0, 0, 6, 6, 0, 0, 6, 0, 3, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 0, 6, 0};
  private static int[][] stageTable;
  private static int[][] choiceGrid;
  private static int[][] bonusTable;
  private static int[][] effectTable;
  private static int animFrame;
  private static int animIndex;
  /**
   * On the paged screen this is the current page, kept in 0..10 and shown as page+1 of 11.
   */
  private static int fireCooldown;
  private static int[] altHitBoxes;
  /**
   * Entries keep an item id in the low 28 bits and use bit 0x20000000 to mark an entry that cannot
   * be accepted.
   */
  private static int[] itemFlags;
  private static int cursor;
  private static int mode;
  private static int dialogType;
  private static SpriteSheet charImageA;
  private static SpriteSheet auxSprites;
  /**
   * True while a conversation is running on the picker screen; false while the player is still
   * choosing.
   */
  private static boolean dataReady;
  private static int[] slotValues2;
  private static Actor[] characters;
  private static int[] optionFlags;
  private static int[] storyFlags;
  private static int[] gridX;
  private static boolean hasBonus;
  private static boolean pauseRequested;
  private static int confirmValue;
  private static int confirmCode;
  private static String confirmText;
  private static int lastChoice;
  private static int[] markerValues;
  private static boolean flagK;
  public static AnimatedSprite[] widgets;
  private static boolean paused;
  private static boolean forcePolling;
  public static int mainCharMapping;
  private static int[][] cellStates;
  private static int bonusTimer;
  private static boolean isHidden;
  private static boolean fxActive;
  private static boolean cheatUnlockedB;
  private static Dialogue[] blocks;
  static int cooldown3;
  private static int stageRow;
  public static int cameraY;
  private static int activeSlot;
  private static int animTicks;
  private static int prevSelection;
  private static int failCount;
  private static int betterCount;
  private static int comboCount;
  private static int speakerId;
  private static boolean hasScrolled;
  private static boolean bonusAwarded;
  private static int[] itemOrder;
  private static Dialogue currentDiagram;
  private static Actor leftCharacter;
  private static Actor leftEntry;
  private static int bankId;
  public static boolean forceRedraw;
  public static int selectedIndex;
  private static Image[] bgImages;
  public static SpriteSheet[] sprites;
  private static int byteEu;
  private static String headerText;
  private static int inputMode;
  private static long idleTicks;
  private static boolean bossPhase;
  public static int phase2;
  public static int pendingCount;
  private static boolean redrawNeeded;
  public static int phase;
  private static boolean autoBattle;
  private static boolean bonusPending;
  private static boolean bonusCollected;
  private static int[][] levelGrid;
  /**
   * Indexed by character 0..13: the resource loaded for that character's portrait frames.
   */
  public static final String[] itemPaths;
  /**
   * Indexed by character 0..13: how many portrait frames are read from the matching itemPaths
   * resource.
   */
  public static final int[] portraitCounts;

  private static void runSetupState(int subState)
  {
    if (subState == 0)
    {
      setCamera(-4, -3, false);
      inputMode = 1;
      idleTicks = 0L;
      redrawNeeded = true;

      GameCanvas.beginFrame();
      // Each of the 14 sheets gets frame 0 from the shared portrait resource first; the
      // per-character pass below then overwrites frames 0..portraitCounts[i]-1.
      GameCanvas.loadResource("/PORTRAITS");
      Actor.cellSprites = new SpriteSheet[14];
      for (int i = 0; i < 14; i++)
      {
        Actor.cellSprites[i] = new SpriteSheet();
        Actor.cellSprites[i].addFrame(GameCanvas.loadImage(i), 0);
      }
      for (int i = 0; i < 14; i++)
      {
        GameCanvas.beginFrame();
        GameCanvas.loadResource(itemPaths[i]);
        for (int j  = 0; j < portraitCounts[i]; j++)
          Actor.cellSprites[i].setFrame(j, GameCanvas.loadImage(j));
        blitBackground(Actor.cellSprites[i], 0, 1);
        Actor.cellSprites[i].configure(0, 1, 0, false, false);
      }

      GameCanvas.beginFrame();
      GameCanvas.loadResource("/DIA");
      blocks = new Dialogue[26];
      slotValues2 = new int[26];
      int[] tileId = new int[26];
      for (int i = 0; i < 26; i++)
      {
        blocks[i] = new Dialogue();
        blocks[i].setIndex(i);
        blocks[i].selectChoice(0);
        // Every dialogue gets the same tile id, cameraY/512 in integer division, so a cameraY of
        // 1030 gives tile 2; only tiles not yet loaded are fetched below.
        tileId[i] = cameraY/512;
        slotValues2[i] = cameraY;
      }
      setSlotValues(-1, slotValues2, 4, 1);

      // The path is "/" followed by the bank name, and it is shared by every tile load in the loop
      // that follows.
      String resName = new StringBuffer().append("/").append(GameCanvas.bankName(bankId)).toString();
      for (int i  = 0; i < 26; i++)
        if (!GameCanvas.isTileLoaded(tileId[i]))
          GameCanvas.loadTile(resName, tileId[i]);

      characters = new Actor[14];
      for (int i = 0; i < 14; i++)
      {
        characters[i] = new Actor();
        characters[i].animFrame = i;
        characters[i].hitLeft = i;
        characters[i].facing = 0;
        // the playable character starts on the left, everyone else off screen on the right
        if (((i == 7) && (Actor.difficulty == 0)) || ((i == 0) && (Actor.difficulty == 1)))
        {
          characters[i].effectSprite = new AnimatedSprite(Actor.cellSprites[i], 0, 180);
          characters[i].type = 15;
          characters[i].params = new int[7];
          characters[i].params[4] = 0;
        }
        else
        {
          characters[i].effectSprite = new AnimatedSprite(Actor.cellSprites[i], 640, 180);
          characters[i].type = 4;
          characters[i].params = new int[27];
          characters[i].params[4] = 0;
        }
      }

      GameCanvas.beginFrame();
      GameCanvas.loadResource("/7");
      sprites[14] = createSpriteFrame(30, 1, true, true);
      sprites[15] = createSprite(31, 1, true, true, true);

      cellStates = new int[50][15];
      itemOrder = new int[5];
      GameCanvas.endLoad();

      // Difficulty is set back to 0 after the actors are built, so the picker always opens on
      // character 7.
      Actor.difficulty = 0;
      dataReady = false;
      setConversationPhase(0);
    }

    if (subState == 3)
    {
      // Leaving the screen drops every array built on entry; sub-state 1 or 2 must not run again
      // until sub-state 0 has rebuilt them.
      Actor.cellSprites = null;
      cellStates = null;
      itemOrder = null;
      blocks = null;
      slotValues2 = null;
      characters = null;
    }

    if (subState == 1)
    {
      if (!dataReady)
        updateSelection();

      int key = GameCanvas.pollKey();
      // Keys 18, 5 and 11 are the accept keys, and key 19 or the back gesture backs out; every
      // other key falls through to the key-13 toggle.
      if ((key != 18) && (key != 5) && (key != 11))
      {
        if ((key != 19) && (!isBackPressed()))
        {
          // switch the playable character while no conversation is running
          if ((key == 13) && (!dataReady))
          {
            // Switching to character 0 is allowed only while bit 31 of storyFlags[1] is clear.
            // From difficulty 1 the toggle always returns to 0.
            if ((Actor.difficulty == 0) && ((storyFlags[1] & 0x80000000) != Integer.MIN_VALUE))
              Actor.difficulty = 1;
            else if (Actor.difficulty == 1)
              Actor.difficulty = 0;
          }
        }
        else if (dataReady)
        {
          dataReady = false;
          setCamera(-4, -3, false);
          setConversationPhase(0);
        }
        else
        {
          mode = 4;
          animIndex = 6;
        }
      }
      else if (!dataReady)
      {
        // Starting a conversation repeats the placement done at setup: the chosen character moves
        // to x 0 as type 15, and the other one moves off screen to x 640 as type 4.
        if (Actor.difficulty == 0)
        {
          leftCharacter = characters[7];
          leftEntry = characters[7];
          characters[7].type = 15;
          characters[7].effectSprite.x = 0;
          characters[0].type = 4;
          characters[0].effectSprite.x = 640;
        }
        else if (Actor.difficulty == 1)
        {
          leftCharacter = characters[0];
          leftEntry = characters[0];
          characters[0].type = 15;
          characters[0].effectSprite.x = 0;
          characters[7].type = 4;
          characters[7].effectSprite.x = 640;
        }

        phase2 = 7;
        stageRow = 3;
        widgets[4].setAnimation(stageTable[stageRow][1], 1);
        dataReady = true;
        setCamera(-4, -1, false);

        Actor.resetGauge();
        clearEffectSlots();
        // The conversation is the dialogue under cursor, rewound to choice 0, and every
        // per-conversation counter is cleared before the first update tick.
        currentDiagram = blocks[cursor];
        currentDiagram.selectChoice(0);
        currentDiagram.setValue(0, 0);
        activeSlot = 3;
        hasScrolled = true;
        bonusAwarded = false;
        failCount = 0;
        betterCount = 0;
        comboCount = 0;
        animTicks = currentDiagram.getCacheFirst(13);
        speakerId = currentDiagram.getCacheValue(1, Actor.difficulty);
        prevSelection = -1;
        // Column 17 of the dialogue cache, read for the current character, may name a different
        // left actor. If it differs from the speaker, it replaces leftEntry. If it equals the
        // speaker, it replaces leftCharacter. Negative values and 99 change neither.
        int pace = currentDiagram.getCacheValue(17, Actor.difficulty);
        if ((pace >= 0) && (pace != 99) && (pace != speakerId))
          leftEntry = characters[pace];
        else if ((pace >= 0) && (pace != 99))
          leftCharacter = characters[pace];
        setConversationPhase(5);
      }

      // This check runs after the start branch above, so a conversation begins updating on the
      // same tick it is started.
      if (dataReady)
      {
        handleInput(1);
        updateConversation();
        Actor.approachGauge();
      }
      // Stage and transition updates run every tick, whether or not a conversation is active.
      updateStage();
      updateTransition(true);
    }

    if (subState == 2)
    {
      redrawNeeded = true;
      if ((redrawNeeded) || (GameCanvas.forced))
      {
        sprites[9].draw(GameCanvas.graphics, 80, 0, 0, 0, 0, 0);

        if (dataReady)
        {
          drawScreen();
          drawScreen2();
        }
        else
        {
          // Text 570 names the player for difficulty 0 and text 563 for difficulty 1, after token
          // expansion.
          String playerName = Actor.difficulty == 0 ? expandTokens(GameCanvas.getText(570)) : expandTokens(GameCanvas.getText(563));
          drawMarkupText(3, 0, new StringBuffer().append("Playing as ").append(playerName).toString(), 320, 45, 33);
          drawMarkupText(3, 0, "Press 7 to change", 320, 45, 17);

          int basePanelY = 180;
          setPanelY(320, basePanelY);
          drawMarkupText(3, 0, "Conversations", 320, basePanelY + getLeftEdge(), 3);
          int panelTop = basePanelY + getRightEdge();
          int panelHeight = getPanelHeight();
          // The body strip starts at x 175 and is 290 wide, so it is centred on x 320, the same
          // centre used for the text above it.
          GameCanvas.fillRect(GameCanvas.graphics, 175, panelTop, 290, panelHeight);
          showPanel(basePanelY + getBottomEdge(), 1);
        }

        GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 640, 360);
        redrawNeeded = false;
      }
    }
  }

  private static void runIntroState(int subState)
  {
    if (subState == 0)
    {
      setSlotValues(-1, optionFlags, 4, 1);
      setCamera(-4, -3, false);

      if (!cheatUnlockedB)
      {
        // Each of the low seven bits of bonusTimer guards one flag. Bits 0 to 6 map to flags 188,
        // 190, 189, 191, 192, 193 and 194, and a clear bit forces that flag off unless
        // cheatUnlockedB is set.
        if ((bonusTimer & 0x1) != 1) setFlagBit(188, false);
        if ((bonusTimer & 0x2) != 2) setFlagBit(190, false);
        if ((bonusTimer & 0x4) != 4) setFlagBit(189, false);
        if ((bonusTimer & 0x8) != 8) setFlagBit(191, false);
        if ((bonusTimer & 0x10) != 16) setFlagBit(192, false);
        if ((bonusTimer & 0x20) != 32) setFlagBit(193, false);
        if ((bonusTimer & 0x40) != 64) setFlagBit(194, false);
      }

      inputMode = 1;
      idleTicks = 0L;
      redrawNeeded = true;

      // Phase 11 is chosen only when mainCharMapping matches the current difficulty: 12 for
      // difficulty 0, 11 for difficulty 1. Any other combination gives phase 13.
      if (((Actor.difficulty == 0) && (mainCharMapping != 12)) || ((Actor.difficulty == 1) && (mainCharMapping != 11)))
        phase = 13;
      else
        phase = 11;

      setupLevel(true, autoBattle);
      cursor = -1;
    }

    if (subState == 1)
    {
      layoutList();
      checkListTap();
      updateSelection();

      // The camera variant follows the entry under the cursor. No selection, or an entry with the
      // 0x20000000 bit, uses -1; a selectable entry uses -3.
      if ((cursor < 0) || ((itemFlags[cursor] & 0x20000000) == 536870912))
        setCamera(-4, -1, false);
      else
        setCamera(-4, -3, false);

      int key = GameCanvas.pollKey();

      // With no selection nothing can be accepted, so the array index stays in range.
      if ((cursor > -1) && ((itemFlags[cursor] & 0x20000000) != 536870912) &&
        ((key == 18) || (key == 5) || (key == 11) || (checkListTap())))
      {
        phase = levelGrid[cursor][0];
        selectedIndex = cursor;

        // The item id picks selectedIndex in the same order as the bonusTimer bits above, so flag
        // 190 gives index 1 and flag 194 gives index 6.
        if ((itemFlags[cursor] & 0xFFFFFFF) == 188)
          selectedIndex = 0;
        else if ((itemFlags[cursor] & 0xFFFFFFF) == 190)
          selectedIndex = 1;
        else if ((itemFlags[cursor] & 0xFFFFFFF) == 189)
          selectedIndex = 2;
        else if ((itemFlags[cursor] & 0xFFFFFFF) == 191)
          selectedIndex = 3;
        else if ((itemFlags[cursor] & 0xFFFFFFF) == 192)
          selectedIndex = 4;
        else if ((itemFlags[cursor] & 0xFFFFFFF) == 193)
          selectedIndex = 5;
        else if ((itemFlags[cursor] & 0xFFFFFFF) == 194) {
          selectedIndex = 6;
        }

        // Every choice starts transition 15 with frame 1. Indexes 1 and 5 leave mainCharMapping as
        // it was. The rest record the current frame of the sprite for the active character.
        switch (selectedIndex)
        {
        case 1:
        case 5:
          mode = 1;
          animIndex = 15;
          animFrame = 1;
          break;
        default:
          mode = 1;
          animIndex = 15;
          animFrame = 1;
          if (Actor.difficulty == 0)
            mainCharMapping = charImageA.getFrame();
          else if (Actor.difficulty == 1) {
            mainCharMapping = auxSprites.getFrame();
          }
          new StringBuffer().append("-----------s_game_main_char_mmapping: ").append(mainCharMapping);
          break;
        }
      }
      else if ((key == 19) || (isBackPressed()))
      {
        mode = 4;
        animIndex = 6;
      }

      updateTransition(true);
    }

    if (subState == 2)
    {
      redrawNeeded = true;
      if ((redrawNeeded) || (GameCanvas.forced))
      {
        sprites[9].draw(GameCanvas.graphics, 80, 0, 0, 0, 0, 0);

        if (!hasBonus)
        {
          int panelTop = 150;
          setPanelY(320, panelTop);
          String headerLabel = GameCanvas.getText(187).toUpperCase();
          drawMarkupText(3, 0, headerLabel, 320, panelTop + getLeftEdge(), 3);
          int clipTop = panelTop + getRightEdge();
          int panelHeight = getPanelHeight();
          GameCanvas.fillRect(GameCanvas.graphics, 175, clipTop, 290, panelHeight);
          showPanel(panelTop + getBottomEdge(), 1);
          GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 640, 360);
          drawLabel(0, panelTop + getLeftEdge());
          GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 640, 360);
        }

        redrawNeeded = false;
      }
    }

    if (subState == 4)
      retryPendingAction();
  }

  private static void runLevelSelect(int subState)
  {
    if (subState == 0)
    {
      setCamera(-4, -1, false);
      // Pages always reopen at page 0, with no effect playing.
      initListView(-1, 0);
      fireCooldown = 0;
      inputMode = 1;
      idleTicks = 0L;
      redrawNeeded = true;
    }

    if (subState == 1)
    {
      int key = GameCanvas.pollKey();
      if ((key == 19) || (isBackPressed()))
      {
        mode = 4;
        animIndex = defaultNextState;
        int effectId = 12;
        startEffect(12, false);
      }
      else if ((key == 12) || (key == 4) || (checkSettingsTap() == 1))
      {
        // Moving forward past page 10 clamps back to 10 and skips the sound. For example, 10
        // becomes 11, then 10, with no effect started. A real step plays effect 12.
        fireCooldown += 1;
        if (fireCooldown >= 11)
          fireCooldown = 10;
        else
        {
          int effectId = 12;
          startEffect(12, false);
        }
        redrawNeeded = true;
      }
      else if ((key == 10) || (key == 3) || (checkSettingsTap() == -1))
      {
        // Moving back below page 0 clamps to 0 and likewise plays no effect.
        fireCooldown -= 1;
        if (fireCooldown < 0)
          fireCooldown = 0;
        else
        {
          int effectId = 12;
          startEffect(12, false);
        }
        redrawNeeded = true;
      }

      updateTransition(true);
    }

    if (subState == 2)
    {
      redrawNeeded = true;
      if ((redrawNeeded) || (GameCanvas.forced))
      {
        // When the screen returns to state 12, the full background is drawn instead of sprite
        // frame 80.
        if (defaultNextState != 12)
          sprites[9].draw(GameCanvas.graphics, 80, 0, 0, 0, 0, 0);
        else {
          drawBackground();
        }
        if (!hasBonus)
        {
          int panelTop = 180;
          setPanelY(320, panelTop);
          String textValue = GameCanvas.getText(70);
          String headerLabel = textValue.toUpperCase();
          drawMarkupText(3, 0, headerLabel, 320, panelTop + getLeftEdge(), 3);
          // Each page has its own description text, ids 913 to 923 for pages 0 to 10. It is
          // wrapped to 270 pixels before drawing.
          int descId = 913 + fireCooldown;
          headerText = GameCanvas.getText(descId);
          headerText = wrapText(sprites[2], headerText, 270);
          int clipTop = panelTop + getRightEdge();
          int panelHeight = getPanelHeight();
          GameCanvas.fillRect(GameCanvas.graphics, 175, clipTop, 290, panelHeight);
          drawMarkupText(2, 0, headerText, 185, panelTop + getBottomEdge() - 83, 20);
          GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 640, 360);
          drawLabel(0, panelTop + getLeftEdge());

          // The page counter and arrows appear only when no transition is running, input is not
          // blocked and dirty is false.
          if ((mode == 0) && (inputMode == 0) && (!dirty))
          {
            drawMarkupText(2, 0, new StringBuffer().append(fireCooldown + 1).append("/").append(11).toString(), 320, panelTop + getBottomEdge() + 76, 17);
            // The left arrow shows only when a previous page exists. Frame 64 is drawn while the
            // pointer is inside its hit box, and frame 63 otherwise.
            if (fireCooldown > 0)
            {
              if (pointInRectArray(arrowHitBoxes[0]))
              {
                int arrowY = panelTop + getBottomEdge() + 82;
                sprites[36].draw(GameCanvas.graphics, 64, 205, arrowY, 0, 0, 0);
              }
              else
              {
                int arrowY = panelTop + getBottomEdge() + 82;
                sprites[36].draw(GameCanvas.graphics, 63, 205, arrowY, 0, 0, 0);
              }
            }

            // The right arrow shows only below page 10, using frame 62 under the pointer and frame
            // 61 otherwise, at x 435.
            if (10 > fireCooldown)
            {
              if (pointInRectArray(arrowHitBoxes[1]))
              {
                int arrowY = panelTop + getBottomEdge() + 82;
                sprites[36].draw(GameCanvas.graphics, 62, 435, arrowY, 0, 0, 0);
              }
              else {
                int arrowY = panelTop + getBottomEdge() + 82;
                sprites[36].draw(GameCanvas.graphics, 61, 435, arrowY, 0, 0, 0);
              }
            }
          }
        }
        redrawNeeded = false;
      }
    }
  }

  private static void runMissionMenu(int subState)
  {
    if (subState == 0)
    {
      if (dialogType == 6)
        menuOffsets[25] = 0;
      else
        menuOffsets[25] = 6;
      // Before opening, slot 8 of altHitBoxes is set to 1 and row 8 is refreshed from gridX.
      altHitBoxes[8] = 1;
      setRowValues(8, gridX, 9);

      setCamera(-1, -1, false);
      inputMode = 1;
      idleTicks = 0L;
      redrawNeeded = true;
      cursor = -1;
    }

    if (subState == 1)
    {
      layoutDialog();

      // A pending confirmation is consumed here instead of reading input. If it came from text 90,
      // the screen jumps to state 8 and returns before updateTransition.
      if (pauseRequested)
      {
        pauseRequested = false;
        idleTicks = 0L;
        inputMode = 1;
        if (confirmCode == 90)
        {
          changeState(8);
          return;
        }
      }
      else
      {
        updateSelection();

        int key = GameCanvas.pollKey();
        // Input is ignored while a transition is running, so a key pressed mid-animation cannot
        // trigger a choice.
        if (mode != 0)
          key = 0;
        boolean accept = (key == 18) || (key == 5) || (key == 11) || (checkDialogTap());
        if (!accept)
        {
          // Key 19 backs out of every dialog type except 1, which can only be left through its own
          // choices.
          if ((key == 19) && (dialogType != 1))
          {
            mode = 4;
            animIndex = defaultNextState;
          }
        }
        else
        {
          // Item id 6 is the confirm entry, and what it does depends on dialogType; item id 7
          // backs out.
          int choice = (cursor > -1) ? (itemFlags[cursor] & 0xFFFFFFF) : -1;
          if (choice == 6)
          {
            switch (dialogType)
            {
            case 2:
              GameCanvas.exitCode = -1; return;
            case 1:
              mode = 4;
              animIndex = 3;
              flagK = true;
              queueTransition(0, true);
              break;
            case 5:
              // Confirming type 5 does not act at once. It sets up a confirmation with code 90,
              // text wrapped to 550 pixels, and switches to mode 2; the pending branch above
              // finishes it later.
              resetState();
              mode = 2;
              int textId = 90;
              confirmValue = 0;
              confirmCode = 90;
              confirmText = GameCanvas.getText(90);
              headerText = wrapText(sprites[3], confirmText, 550);
              sprites[3].setText(headerText, null);
              lastChoice = SpriteSheet.alignCenter;
              redrawNeeded = true;
              break;
            case 3:
            case 4:
              // Settings and records are saved only when nothing is in progress: phase2, cooldown3
              // and pendingCount are zero, findFreeSlot returns 0 and forceRedraw is off.
              if ((phase2 == 0) && (cooldown3 == 0) && (findFreeSlot() == 0) &&
                (!forceRedraw) && (pendingCount == 0))
              {
                bonusPending = false;
                bonusCollected = false;
                bossPhase = false;
                saveSettings();
                serializeRecords();
              }
              // After the save check, type 3 quits the program through exitCode -1, and type 4
              // goes to state 4 with transition 6.
              if (dialogType == 3)
              {
                GameCanvas.exitCode = -1; return;
              }
              animFrame = 2;
              animIndex = 6;
              changeState(4);
              return;
            case 6:
              mode = 4;
              animIndex = 7;
              // autoBattle is true only for the length of loadConfig, so that call alone sees it
              // set.
              autoBattle = true;
              loadConfig();
              autoBattle = false;
              phase = 11;
              byteEu = 0;
              Actor.clearSlots();
              break;
            default:
              break;
            }
          }
          else if (choice == 7)
          {
            mode = 4;
            animIndex = defaultNextState;
            // Type 1 always backs out to screen 3 instead of defaultNextState.
            if (dialogType == 1) {
              animIndex = 3;
            }
          }
        }
      }
      updateTransition(true);
    }

    if (subState == 2)
    {
      redrawNeeded = true;
      if ((redrawNeeded) || (GameCanvas.forced))
      {
        // Type 1 draws the first background image, types 3 and 4 draw the full background, and the
        // rest draw sprite frame 80.
        if (dialogType == 1)
        {
          Image bg = bgImages[0];
          GameCanvas.drawImage(GameCanvas.graphics, bg, 0, 0, 20);
        }
        else if ((dialogType == 4) || (dialogType == 3))
          drawBackground();
        else
          sprites[9].draw(GameCanvas.graphics, 80, 0, 0, 0, 0, 0);

        if (!hasBonus)
        {
          int basePanelY = 180;
          setPanelY(320, basePanelY);

          if (!dirty)
          {
            String headerLabel = "";
            String bodyText = "";
            switch (dialogType)
            {
            case 1:
              headerLabel = GameCanvas.getText(29);
              bodyText = GameCanvas.getText(28);
              break;
            case 2:
            case 3:
              headerLabel = GameCanvas.getText(74);
              bodyText = GameCanvas.getText(39);
              break;
            case 4:
              headerLabel = GameCanvas.getText(61);
              bodyText = GameCanvas.getText(98);
              break;
            case 5:
              headerLabel = GameCanvas.getText(86);
              bodyText = GameCanvas.getText(89);
              break;
            case 6:
              headerLabel = GameCanvas.getText(63);
              bodyText = GameCanvas.getText(42);
              break;
            default:
              break;
            }

            String titleText = headerLabel;
            headerLabel = headerLabel.toUpperCase();
            drawMarkupText(3, 0, headerLabel, 320, basePanelY + getLeftEdge(), 3);
            int clipTop = basePanelY + getRightEdge();
            int panelHeight = getPanelHeight();
            GameCanvas.fillRect(GameCanvas.graphics, 175, clipTop, 290, panelHeight);
            // The body text sits 60 pixels above the footer by default, 70 for type 5 and 80 for
            // type 6. Type 6 also moves the panel down from 24 to 38 below the footer.
            int bodyYOffset = -60;
            int alignFlag = 24;
            if (dialogType == 6)
            {
              bodyYOffset = -80;
              alignFlag = 38;
            }
            else if (dialogType == 5)
              bodyYOffset = -70;
            drawMarkupText(2, 0, wrapText(sprites[2], bodyText, 270), 320, basePanelY + getBottomEdge() + bodyYOffset, 17);
            showPanel(basePanelY + getBottomEdge() + alignFlag, 1);
          }

          GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 640, 360);
          drawLabel(0, basePanelY + getLeftEdge());
        }

        redrawNeeded = false;
      }
    }
    // On resume, the cursor is set to entry 1 instead of running a pending action.
    if (subState == 4)
      cursor = 1;
  }

  private static void runLoadingState(int subState) {
    if (subState == 0) {
      setCamera(-1, -1, false);
      inputMode = 1;
      idleTicks = 0L;
      // Settings are saved each time this screen is entered.
      saveSettings();
      cursor = -1;
    }
    if (subState == 1) {
      int key = GameCanvas.pollKey();
      // Keys 5 and 11 or a tap in the bottom bar continue to state 6. The background references
      // are dropped only after changeState, so they are still set while the switch runs.
      if ((key == 5) || (key == 11) || (isPointerInBottomBar()))
      {
        changeState(6);
        bgImages[0] = null;
        bgImages[1] = null;
      }
    }
    if (subState == 2) {
      Image bg = bgImages[0];
      GameCanvas.drawImage(GameCanvas.graphics, bg, 0, 0, 20);
      // blinking prompt
      if ((!hasBonus) && ((System.currentTimeMillis() & 0x200L) != 0L)) {
        String textValue = GameCanvas.getText(38);
        String labelStr = textValue.toUpperCase();
        drawMarkupText(3, 0, labelStr, 320, 322, 3);
      }
      sprites[36].draw(GameCanvas.graphics, 86, 320, 350, 0, 0, 0);
    }
    if (subState == 4)
      retryPendingAction();
  }

}
