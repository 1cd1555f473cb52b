/*
 * Draws a dialogue panel and runs the menu state machine for a conversation stepped by the
 * CommandRunner in currentDiagram. drawMenuRows paints the dialogue page, revealing it row by row
 * with a gradient edge, along with choice highlights, choice buttons, the speaker portrait and a
 * name label. updateMenuState reads taps and keys and moves menuState through 0 (reading a line),
 * 1 (one-tick list setup), 2 (picking an answer) and 3 (one-tick return to 0). Whenever
 * contentLoaded is false, it reloads the texts, the answer order and the speakers from the
 * diagram. Both methods share the static layout and timing fields, so updateMenuState sets the
 * values that drawMenuRows reads on the next frame.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements ColorMasks {
    static int viewMode;

    static int viewState;

    private static int[][] inputTable = (int[][])null;

    private static int[][] optionRects = (int[][])null;

    private static int itemCount = 0;

    private static int lastHit = -1;

    private static int[][] cellGrid2;

    static {
        cellGrid2 = new int[5][4];
    }

    private static int[][] foregroundLayers = (int[][])null;

    public static int stage;

    private static int[] carSlots;

    private static boolean dataReady;

    private static Actor[] characters;

    private static int[] gridX;

    private static int[] gridH;

    public static Sprite[] widgets;

    private static boolean overlayShown;

    /**
     * Milliseconds spent in the current menu state. It is clamped at 400 and reset to 0 on
     * entering states 2 and 0, and input only confirms once it reaches 400.
     */
    private static int elapsedTime2;

    private static boolean cheatUnlockedC;

    static Actor player;

    private static int pageIndex2;

    private static int linesPerPage;

    private static int dialogMode;

    private static int menuLimit;

    private static int rowSpacing;

    private static int rowHeight;

    private static int revealLine;

    private static int highlightOffset;

    private static int revealWidth;

    private static int listTop;

    private static int textLeft;

    private static int textWidth;

    private static int scrollTarget;

    private static int blinkDelay;

    private static int animElapsed;

    private static boolean cameraLocked2;

    private static String dialogText;

    private static Image gradientImage;

    /**
     * Element 0 holds the total line count of dialogText, as read by drawMenuRows.
     */
    private static short[] rowWidths;

    private static boolean helpShown;

    private static int lastSceneArg;

    private static int selectedItem2;

    /**
     * 0 means reading a line, 1 is a one-tick setup of the answer list, 2 means choosing an answer
     * and 3 is a one-tick return to 0.
     */
    private static int menuState;

    private static int animTicks;

    private static int prevSelection;

    private static int listHeight2;

    private static int failCount;

    private static int betterCount;

    private static int bestCount;

    private static int messageTimer;

    private static int leftSpeakerId;

    private static boolean contentLoaded;

    private static boolean orderPending;

    private static boolean bonusAwarded;

    private static int[] itemTexts;

    /**
     * Maps each display row to the diagram's answer index, so that row b shows answer
     * itemOrder[b].
     */
    private static int[] itemOrder;

    private static String messageText;

    private static String headerText2;

    private static CommandRunner currentDiagram;

    private static Actor leftCharacter;

    private static Actor rightCharacter;

    private static int promptType;

    private static int choiceIndex;

    private static int itemOneHeight;

    private static int itemTwoHeight;

    public static Sprite2[] sprites;

    private static boolean transitionDone;

    private static void drawMenuRows(int messageId, Sprite portrait, int animFrame, int layout, int variant) {
      widgets[4].refresh();
      if (dialogText != null && dialogMode == 2) {
        int visibleLines = linesPerPage;
        short totalLines = rowWidths[0];
        // Clips the last page, e.g. 7 lines, 3 per page, page 2: firstLine is 6 and only 1 row is
        // visible.
        int firstLine = pageIndex2 * linesPerPage;
        if (firstLine + visibleLines > totalLines) {
          visibleLines = totalLines - firstLine;
        }
        int rowStep = rowHeight + rowSpacing;
        int alignFlags;
        int rowsTop;
        int textY;
        // With a scrolling answer list, text is top-anchored at listTop and the full page of rows
        // is laid out.
        if (promptType == 1 && cameraLocked2) {
          alignFlags = 16;
          rowsTop = listTop;
          textY = listTop;
          visibleLines = linesPerPage;
        } else {
          // centre the visible rows around y = 291
          alignFlags = 2;
          // E.g. rowStep 24 and 3 rows: 291 - (24 + 12) = 255, so the rows span 255 to 327,
          // centred on 291.
          rowsTop = 291 - ((rowStep * (visibleLines - 1) >> 1) + (rowStep >> 1));
          textY = 291;
        }
        // The band from y 245 to 337 is the dialogue area, and the per-row clipping below keeps to
        // it.
        GameCanvas.setClip(GameCanvas.gfx, 6, 245, 640, 92);
        // The chosen answer's row band is filled only after the reveal has finished and menuLimit
        // is not negative, and the two marker frames 10 and 11 swap places with choiceIndex.
        if (promptType == 1) {
          GameCanvas.gfx.setColor(8836863);
          if (choiceIndex == 0) {
            if (elapsedTime2 >= menuLimit && menuLimit >= 0) {
              GameCanvas.setClip(GameCanvas.gfx, GameCanvas.getClipX(GameCanvas.gfx), GameCanvas.getClipY(GameCanvas.gfx), GameCanvas.getClipWidth(GameCanvas.gfx), GameCanvas.getClipHeight(GameCanvas.gfx));
              GameCanvas.fillRect(GameCanvas.gfx, 6, rowsTop, 640, itemOneHeight);
            } 
            sprites[9].draw(GameCanvas.gfx, 10, 13, rowsTop + 7, 0, 0, 0);
            sprites[9].draw(GameCanvas.gfx, 11, 13, rowsTop + itemOneHeight + 7, 0, 0, 0);
          } else {
            if (elapsedTime2 >= menuLimit && menuLimit >= 0) {
              GameCanvas.setClip(GameCanvas.gfx, GameCanvas.getClipX(GameCanvas.gfx), GameCanvas.getClipY(GameCanvas.gfx), GameCanvas.getClipWidth(GameCanvas.gfx), GameCanvas.getClipHeight(GameCanvas.gfx));
              GameCanvas.fillRect(GameCanvas.gfx, 6, rowsTop + itemOneHeight, 640, itemTwoHeight);
            } 
            sprites[9].draw(GameCanvas.gfx, 11, 13, rowsTop + 7, 0, 0, 0);
            sprites[9].draw(GameCanvas.gfx, 10, 13, rowsTop + itemOneHeight + 7, 0, 0, 0);
          } 
        } 
        if (elapsedTime2 < menuLimit) {
          // rows are revealed one by one while the reveal time runs
          for (int line = revealLine; line >= 0; line--) {
            if (line < visibleLines) {
              int clipX = textLeft;
              int clipW = textWidth;
              int topCut = 0;
              int bottomCut = 0;
              if (line == revealLine)
                clipW = revealWidth; 
              // A row starting above 245 is shifted down and shortened by the overlap, e.g. a row
              // at 240 gets topCut 5 and loses 5 from its height.
              if (rowsTop + rowStep * line < 245)
                topCut = bottomCut = 245 - (rowsTop + rowStep * line); 
              // A row ending below 337 is shortened instead, e.g. a row at 330 with step 24 gets
              // bottomCut 17 and clip height 7.
              if (rowsTop + rowStep * line + rowStep > 337)
                bottomCut = rowsTop + rowStep * line + rowStep - 337; 
              GameCanvas.setClip(GameCanvas.gfx, clipX, rowsTop + rowStep * line + topCut, clipW, rowStep - bottomCut);
              // The whole page is drawn each time, but the clip set just above limits the output
              // to this row.
              drawMarkupText(sprites[2], GameCanvas.gfx, dialogText, rowWidths, textLeft, textY, pageIndex2 * linesPerPage, linesPerPage, 4 | alignFlags, -1, true);
              // The previous row gets a gradient from highlightOffset onward while that offset is
              // still beyond the current reveal width.
              if (line == revealLine - 1 && highlightOffset > revealWidth) {
                int edgeX = clipX + highlightOffset;
                int edgeW = clipW - highlightOffset;
                GameCanvas.setClip(GameCanvas.gfx, edgeX, rowsTop + rowStep * line + topCut, edgeW, rowStep - bottomCut);
                GameCanvas.drawImageAnchored(GameCanvas.gfx, gradientImage, edgeX, rowsTop + rowStep * line + (rowStep >> 1), 6);
              } else if (line == revealLine) {
                // The gradient sits at the right end of the revealed width, which softens the edge
                // of the text as it appears.
                GameCanvas.drawImageAnchored(GameCanvas.gfx, gradientImage, clipX + clipW, rowsTop + rowStep * line + (rowStep >> 1), 10);
              } 
            } 
          } 
          GameCanvas.setClip(GameCanvas.gfx, 0, 0, 640, 360);
        } else if (menuLimit > 0) {
          drawMarkupText(sprites[2], GameCanvas.gfx, dialogText, rowWidths, textLeft, textY, pageIndex2 * linesPerPage, linesPerPage, 4 | alignFlags, -1, false);
        } 
        GameCanvas.setClip(GameCanvas.gfx, 0, 0, 640, 360);
        // Bit 8 of the clock switches between frames 37 and 38 every 256 ms.
        if (stage == 15)
          sprites[36].draw(GameCanvas.gfx, ((System.currentTimeMillis() & 0x100L) != 0L) ? 37 : 38, 620, 328, 0, 0, 0); 
        if (foregroundLayers == null)
          checkConfirmTap(1); 
        // Positions the button for the other answer at x 320 (y 241 or 341), uses frame 1 while
        // the pointer is inside its rect, and then moves that hit rect to follow the button.
        if (promptType == 1 && cameraLocked2) {
          if (choiceIndex == 1) {
            widgets[9].posX = 320;
            widgets[9].posY = 241;
            if (pointInRectArray(foregroundLayers[1])) {
              sprites[36].drawFrame(GameCanvas.gfx, widgets[9].frame, 1, widgets[9].posX, widgets[9].posY, 3, 0, 0);
            } else {
              sprites[36].drawFrame(GameCanvas.gfx, widgets[9].frame, 0, widgets[9].posX, widgets[9].posY, 3, 0, 0);
            } 
            foregroundLayers[1][0] = widgets[9].posX - foregroundLayers[2][2] / 2;
            foregroundLayers[1][1] = 241 - foregroundLayers[1][3];
            widgets[9].setAnchor(0);
          } 
          if (choiceIndex == 0) {
            widgets[9].posX = 320;
            widgets[9].posY = 341;
            if (pointInRectArray(foregroundLayers[2])) {
              sprites[36].drawFrame(GameCanvas.gfx, widgets[9].frame, 1, widgets[9].posX, widgets[9].posY, 0, 0, 0);
            } else {
              sprites[36].drawFrame(GameCanvas.gfx, widgets[9].frame, 0, widgets[9].posX, widgets[9].posY, 0, 0, 0);
            } 
            foregroundLayers[2][0] = widgets[9].posX - foregroundLayers[2][2] / 2;
            foregroundLayers[2][1] = 320;
          } 
        } 
      } 
      if (portrait != null) {
        // The portrait is clipped to the top 270 pixels and drawn 60 pixels above its posY.
        GameCanvas.setClip(GameCanvas.gfx, 0, 0, 640, 270);
        int mirror = 0;
        if (Actor.difficulty == 1 && stage == 15 && (messageId == 7 || messageId == 0))
          mirror = 1; 
        portrait.drawable.setFrame(0);
        portrait.drawable.draw(GameCanvas.gfx, animFrame, portrait.posX, portrait.posY - 60, mirror, 0, 0);
        GameCanvas.setClip(GameCanvas.gfx, 0, 0, 640, 360);
        if (dialogMode == 2 && !helpShown) {
          // The label text id is messageId + 563, and on stage 15 text 168 is appended when it
          // exists.
          String str = expandTokens(GameCanvas.getText(messageId + 563));
          String str1 = GameCanvas.getText(168);
          if (stage == 15 && str1 != null)
            str = new StringBuffer().append(str).append(str1).toString(); 
          // Layout 15 puts the label at the right edge (x 635, flag 8), and any other layout puts
          // it at the left (x 5, flag 4).
          drawLabel(3, 0, str, (layout == 15) ? 635 : 5, 238, ((layout == 15) ? 8 : 4) | 0x20);
          return;
        } 
      } else if (dialogMode == 2) {
        int textId = messageId + 563;
        // Without a portrait, ids 14 to 33 with variant 1 use a text 36 further on, e.g. messageId
        // 20 gives 619 instead of 583.
        if (messageId > 13 && messageId < 34 && variant == 1)
          textId += 36; 
        String str = expandTokens(GameCanvas.getText(textId));
        String str1;
        if ((str1 = GameCanvas.getText(168)) != null)
          str = new StringBuffer().append(str).append(str1).toString(); 
        drawLabel(3, 0, str, 5, 238, 36);
      } 
    }

    private static void updateMenuState() {
      if (GameCanvas.stageCardData)
        selectEffect(1, true); 
      boolean confirm;
      // In state 0, a tap in the bottom bar with back not pressed confirms at once, and every
      // other case goes through the hit tests and key checks.
      if (menuState != 0 || !isPointerInBottomBar() || isBackPressed()) {
        boolean tappedTwice = false;
        if (menuState == 2) {
          // Every answer rect is given x 32 and width 540 before hit testing, so the whole row
          // width responds.
          for (int b = 0; b < itemCount; b++) {
            optionRects[b][0] = 32;
            optionRects[b][2] = 540;
          } 
          for (int b = 0; b < itemCount; b++) {
            if (pointInRectArray(optionRects[b])) {
              selectedItem2 = b;
              currentDiagram.enterChoice(itemOrder[selectedItem2]);
              break;
            } 
          } 
          // a second tap on the same row confirms it
          for (int b = 0; b < itemCount; b++) {
            if (wasRectTapped(optionRects[b])) {
              currentDiagram.enterChoice(itemOrder[selectedItem2]);
              selectedItem2 = b;
              if (lastHit == b) {
                tappedTwice = true;
              } else {
                lastHit = b;
              } 
              break;
            } 
          } 
        } 
        confirm = tappedTwice || GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(11);
      } else {
        confirm = true;
      } 
      // Input is ignored until 400 ms have passed in the state, which stops one tap from both
      // opening and confirming.
      if (confirm && elapsedTime2 >= 400) {
        lastHit = -1;
        // From reading, confirming goes to state 1 when the diagram has answers. Otherwise it goes
        // to 3 and flags the next answer set for reordering.
        if (menuState == 0) {
          menuState = 3;
          if (currentDiagram.getCount() > 0) {
            menuState = 1;
          } else {
            orderPending = true;
          } 
        } else if (menuState == 2) {
          int[] arrayOfInt;
          // Scores come from collectValues(7). A negative score counts as a fail. If any answer
          // scores higher it counts as better, and if the loop reaches the last answer without one
          // it counts as best. E.g. scores [3, 5, -1]: choosing 0 hits 5 > 3 and counts as better,
          // while choosing 1 reaches index 2 and counts as best.
          if ((arrayOfInt = currentDiagram.collectValues(7))[itemOrder[selectedItem2]] >= 0) {
            int i3 = currentDiagram.getCount();
            for (int b1 = 0; b1 < i3; b1++) {
              if (arrayOfInt[b1] > arrayOfInt[itemOrder[selectedItem2]]) {
                betterCount++;
                String str = GameCanvas.getText(1704);
                messageText = str.toUpperCase();
                break;
              } 
              if (b1 == i3 - 1) {
                bestCount++;
                String str = GameCanvas.getText(1706);
                messageText = str.toUpperCase();
              } 
            } 
          } else {
            failCount++;
            String str = GameCanvas.getText(1705);
            messageText = str.toUpperCase();
          } 
          messageTimer = 1500;
          orderPending = true;
          menuState = 3;
          currentDiagram.moveTo(itemOrder[selectedItem2]);
        } 
      } else if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10) || checkConfirmTap(0)) {
        if (menuState == 2)
          menuState = 3; 
      } else if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12) || checkConfirmTap(0)) {
        if (currentDiagram.getCount() > 0 && menuState == 0)
          menuState = 1; 
      } else if (checkConfirmTap(1) && listTop < 195) {
        if (menuState == 2) {
          if (selectedItem2 > 0)
            selectedItem2--; 
          currentDiagram.enterChoice(itemOrder[selectedItem2]);
          if (cameraLocked2) {
            String str = expandTokens(GameCanvas.getText(itemTexts[itemOrder[selectedItem2]]));
            str = GameCanvas.wrapText(sprites[1], str, 490);
            drawText(sprites[1], str);
            // Each step up moves the target one line plus the 15-pixel gap down, capped at the
            // start position of 200.
            scrollTarget += Sprite2.lineHeight + 15;
            animElapsed = 0;
            if (scrollTarget > 200)
              scrollTarget = 200; 
          } 
        } 
      } else if (scrollTarget + listHeight2 > 320 && checkConfirmTap(2) && menuState == 2) {
        if (selectedItem2 < currentDiagram.getCount() - 1)
          selectedItem2++; 
        currentDiagram.enterChoice(itemOrder[selectedItem2]);
        if (cameraLocked2) {
          String str = expandTokens(GameCanvas.getText(itemTexts[itemOrder[selectedItem2 - 1]]));
          str = GameCanvas.wrapText(sprites[1], str, 490);
          drawText(sprites[1], str);
          scrollTarget -= Sprite2.lineHeight + 15;
          animElapsed = 0;
          // Keeps the list bottom at 320 or lower, e.g. listHeight2 150 and scrollTarget 160 end
          // at 310, so 10 is added to give 170.
          if (scrollTarget + listHeight2 < 320)
            scrollTarget += 320 - (scrollTarget + listHeight2); 
        } 
      } 
      if (menuState == 0) {
        if ((elapsedTime2 += GameCanvas.frameTime) > 400) {
          elapsedTime2 = 400;
          prevSelection = currentDiagram.getCacheValue(17, Actor.difficulty);
        } 
        widgets[9].tick(GameCanvas.frameTime);
        if ((blinkDelay -= GameCanvas.frameTime) < 0)
          blinkDelay = 0; 
      } else if (menuState == 1) {
        // State 1 lasts one tick. It resets scrolling to 200, clears the selection and timer, and
        // forces a reload that builds the answer list.
        menuState = 2;
        blinkDelay = 2000;
        scrollTarget = 200;
        listTop = 200;
        contentLoaded = false;
        selectedItem2 = 0;
        elapsedTime2 = 0;
      } else if (menuState == 2) {
        if ((elapsedTime2 += GameCanvas.frameTime) > 400) {
          elapsedTime2 = 400;
          prevSelection = currentDiagram.getCacheValue(17, Actor.difficulty);
        } 
        widgets[9].tick(GameCanvas.frameTime);
        if ((blinkDelay -= GameCanvas.frameTime) < 0)
          blinkDelay = 0; 
        if (cameraLocked2 && listTop != scrollTarget) {
          if ((animElapsed += GameCanvas.frameTime) > 1000)
            animElapsed = 1000; 
          int direction = (scrollTarget - listTop < 0) ? -1 : 1;
          // The step is a share of the remaining distance, weighted by elapsed time over 1000 in
          // units of 256 (e.g. 500 ms gives 128 times the distance) and reduced by computeStep. If
          // it comes to zero, the list moves one pixel toward the target.
          int step = GameCanvas.computeStep((animElapsed << 8) / 1000 * (scrollTarget - listTop));
          listTop += (step != 0) ? step : direction;
          // stop once the target has been passed
          if (direction != ((scrollTarget - listTop < 0) ? -1 : 1))
            listTop = scrollTarget; 
        } 
      } else if (menuState == 3) {
        // State 3 lasts one tick. It returns to reading and forces a reload, which steps the
        // diagram to its next line.
        menuState = 0;
        blinkDelay = 2000;
        contentLoaded = false;
        elapsedTime2 = 0;
      } 
      if (!contentLoaded) {
        boolean bool1;
        // When the diagram has ended and offers no answers, stage 22 goes back to stage 0. Other
        // stages go to state 8 with effect 9 if bestScore reached ammo, or effect 7 if not.
        if (!(bool1 = currentDiagram.isActive()) && currentDiagram.getCount() <= 0) {
          if (stage == 22) {
            dataReady = false;
            setStage(0);
          } else {
            transitionDone = true;
            setState(8);
            if (Actor.bestScore >= Actor.ammo) {
              selectEffect(9, false);
            } else {
              selectEffect(7, false);
            } 
          } 
        } else {
          if (menuState != 0 && menuState != 3) {
            if (menuState == 2 || menuState == 1) {
              headerText2 = expandTokens(GameCanvas.getText(currentDiagram.getCacheFirst(21)));
              itemTexts = currentDiagram.collectValues(4);
              int i = currentDiagram.getCount();
              if (orderPending && i > 0) {
                orderPending = false;
                // The order is rebuilt from the identity before being reordered, so the swap below
                // exchanges positions 0 and i4.
                for (int b = 0; b < i; b++)
                  itemOrder[b] = b; 
                if (cheatUnlockedC) {
                  // the best scoring answer goes first
                  int[] arrayOfInt = currentDiagram.collectValues(7);
                  int i4 = 0;
                  for (int b1 = 1; b1 < arrayOfInt.length; b1++) {
                    if (arrayOfInt[b1] > arrayOfInt[i4])
                      i4 = b1; 
                  } 
                  itemOrder[i4] = 0;
                  itemOrder[0] = i4;
                } else {
                  // Swaps each position with an index drawn from GameCanvas.randomInt(0, i).
                  for (int b = 0; b < i; b++) {
                    int i4 = GameCanvas.randomInt(0, i);
                    int i5 = itemOrder[i4];
                    itemOrder[i4] = itemOrder[b];
                    itemOrder[b] = i5;
                  } 
                } 
              } 
              // Sums the height of the wrapped answers, reading Sprite2.lineHeight after each
              // drawText and adding a 15-pixel gap between answers.
              listHeight2 = 0;
              for (int b2 = 0; b2 < i; b2++) {
                String str = GameCanvas.getText(itemTexts[itemOrder[b2]]);
                str = expandTokens(str);
                str = GameCanvas.wrapText(sprites[1], str, 490);
                drawText(sprites[1], str);
                listHeight2 += Sprite2.lineHeight;
                if (b2 != i - 1)
                  listHeight2 += 15; 
              } 
              // The list area runs from 200 to 320. A taller list turns on scrolling, and a
              // shorter one is centred by moving listTop down half the free space, e.g. height 80
              // gives (120 - 80) >> 1 = 20.
              if (200 + listHeight2 > 320) {
                cameraLocked2 = true;
              } else {
                cameraLocked2 = false;
                listTop += 120 - listHeight2 >> 1;
              } 
              // Re-enters the selected answer so the diagram matches the rebuilt order.
              currentDiagram.enterChoice(itemOrder[selectedItem2]);
            } 
          } else {
            if (!bonusAwarded && bool1) {
              // The sentinels are reset so that runNode can record the extremes of the scores it
              // visits.
              CommandRunner.maxValue = Integer.MIN_VALUE;
              CommandRunner.minValue = Integer.MAX_VALUE;
              currentDiagram.setLimit(0, Actor.bestScore);
              currentDiagram.runNode(0, 7, currentDiagram.rootNode, false);
              // If no reachable score reaches ammo, bestScore is cleared and the diagram jumps to
              // step lastSceneArg + 1 with the message for text 1707. bonusAwarded stops this from
              // happening more than once.
              if (CommandRunner.maxValue < Actor.ammo) {
                Actor.bestScore = 0;
                bonusAwarded = true;
                String str = GameCanvas.getText(1707);
                messageText = str.toUpperCase();
                currentDiagram.currentStep = lastSceneArg + 1;
                currentDiagram.selectChoice(lastSceneArg + 1);
                bool1 = currentDiagram.isActive();
              } else {
                bool1 = false;
              } 
            } 
            if (!bool1)
              currentDiagram.stepOnce(); 
            headerText2 = expandTokens(GameCanvas.getText(currentDiagram.getCacheFirst(21)));
            dialogText = expandTokens(GameCanvas.getText(currentDiagram.getFirstCacheValue()));
          } 
          int i2;
          // A speaker id that is different from leftSpeakerId fills the right side, one equal to
          // it fills the left, and a negative id or 99 falls back to a default left speaker. Stage
          // 22 takes speakers from characters, and other stages look them up with findShopActor.
          if ((i2 = currentDiagram.getCacheValue(17, Actor.difficulty)) >= 0 && i2 != 99 && i2 != leftSpeakerId) {
            if (stage != 22) {
              rightCharacter = Actor.findShopActor(i2);
            } else {
              rightCharacter = characters[i2];
            } 
          } else if (i2 >= 0 && i2 != 99) {
            if (stage != 22) {
              leftCharacter = Actor.findShopActor(i2);
            } else {
              leftCharacter = characters[i2];
            } 
          } else if (stage != 22) {
            leftCharacter = player;
          } else if (Actor.difficulty == 0) {
            leftCharacter = characters[7];
          } else if (Actor.difficulty == 1) {
            leftCharacter = characters[0];
          } 
          animTicks = currentDiagram.getCacheFirst(13);
        } 
        contentLoaded = true;
      } 
      // The clock and effects advance every frame, whatever the menu state.
      GameCanvas.advanceClock(GameCanvas.frameTime);
      updateEffects();
    }
}
