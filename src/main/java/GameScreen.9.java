/*
 * Holds static screen state and helpers for icon-tagged text, speech bubbles, palette and overlay
 * setup, a scrolling notice, collectible tracking and chapter progress. Each icon tag is swapped
 * for enough spaces to cover the icon's width, so the font measures and wraps plain text while the
 * icons are drawn separately into those gaps. Collectibles are kept as one bitmask per group in
 * collectedBits and checked against that group's row of collectionTable, and every pickup also
 * sets the message that updateMessage scrolls. All state is static and shared through the sprites
 * array, so its entries and iconSpriteIndex must be loaded before any text helper runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements GameConstants {
   static int selectedSlot = -1;
   private static boolean initialized = false;
   static int frameCount;
   static int[][] levelMap = null;
   private static int[][] collisionMap = null;
   public static int stage;
   private static boolean skipIntro;
   private static boolean showHud;
   private static int[][] menuLayout = {{320, 150, 0, 0, -1}, {320, 155, 1, 0, 425}, {320, 95, 1, 1, 345}, {320, 95, 1, 1, 290},
         {320, 140, 0, 0, -1}, {29, 210, 1, 0, 40}, {320, 140, 0, 0, -1}};
   private static int[][] resultLayout = {{320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 225, 1, 0, 180},
         {320, 185, 1, 0, 180}, {320, 205, 0, 0, -1}, {320, 200, 0, 0, -1}, {320, 200, 0, 0, -1}};
   /**
    * Maps the set number in an icon tag to an index into sprites.
    */
   private static int[] iconSpriteIndex;
   private static int[][] spawnPoints;
   private static int overlayFrame;
   private static int[] overlayPixels;
   private static int[] maskPixels;
   private static Image maskImage;
   private static Image overlayImage;
   private static int bonusCount;
   private static String inputText;
   private static boolean levelComplete;
   private static boolean firstRun;
   /**
    * Counts up to 20 as a delay before messageText starts scrolling, then stays at 20 while
    * messageX moves the text left.
    */
   private static int messageTimer;
   private static int messageX;
   private static String messageText;
   /**
    * Shared sprite and font table; the code below uses entries 1 and 2 as fonts and entry 9 for
    * bubble pointer frames.
    */
   public static Sprite2[] sprites;
   /**
    * One row per collectible group: column 0 is the number needed, columns from 1 are picked by
    * chapter for event ids, column 7 holds an extra event id and column 8 chooses how a pickup
    * reacts.
    */
   public static int[][] collectionTable;
   /**
    * One bitmask per group; bit n set means item n of that group has been taken.
    */
   private static int[] collectedBits;
   private static int progressLevel;
   private static int musicTrack;
   private static boolean musicLoop;
   public static int[] counters;
   private static int achievementBits;
   public static int chapter;

   // Icon tags of the form \[set|x|frame] are replaced by as many spaces as the icon is wide.
   private static String replaceIcons(Sprite2 font, String text) {
      if(text != null && !text.equals("")) {
         int tagStart = text.indexOf("\\[");
         // Widths are shifted into 8-bit fixed point so fixedDiv gives the icon-to-space ratio; a
         // font with no space width leaves the text unchanged.
         int spaceWidth = font.getCharWidth(' ') << 8;
         if(tagStart != -1 && spaceWidth > 0) {
            // Each pass searches from the start again, because the text has been rebuilt and
            // earlier tags are already gone.
            for(; tagStart != -1; tagStart = text.indexOf("\\[")) {
               int firstBar = text.indexOf(124, tagStart + 2);
               int secondBar = text.indexOf(124, firstBar + 1);
               int tagEnd = text.indexOf(93, secondBar + 1);
               int iconSet = Integer.parseInt(text.substring(tagStart + 2, firstBar));
               // The middle field is parsed only so that a non-numeric value throws like the other
               // two.
               Integer.parseInt(text.substring(firstBar + 1, secondBar));
               int iconId = Integer.parseInt(text.substring(secondBar + 1, tagEnd));
               int frame = sprites[iconSpriteIndex[iconSet]].getFrameIndex(iconId, 0);
               int iconWidth = sprites[iconSpriteIndex[iconSet]].getFrameWidth(frame) << 8;
               int spaces = GameCanvas.fixedToInt(GameCanvas.fixedDiv(iconWidth, spaceWidth));

               for(int k = 0; k < spaces; ++k) {
                  // The first pass cuts out the whole tag and leaves one space; setting tagEnd to
                  // tagStart - 1 makes each later pass insert a space without removing anything.
                  // Example: a 24-pixel icon with a 6-pixel space gives 4, so the tag becomes four
                  // spaces.
                  text = new StringBuffer().append(text.substring(0, tagStart + k)).append(' ')
                        .append(text.substring(tagEnd + 1 + k)).toString();
                  tagEnd = tagStart - 1;
               }
            }
         }
      }

      return text;
   }

   private static short[] wrapText(Sprite2 font, String text, int width, int reserved) {
      // The reserved argument is not passed on, and null text wraps as an empty string. The result
      // holds the line count at index 0, then three entries per line: the line's end index first
      // and its width second, as drawTextWithIcons reads them.
      return text != null?font.wrapText(replaceIcons(font, text), width, false):font.wrapText("", width, false);
   }

   // Wraps the text to the given width and returns it with explicit line breaks, icon tags kept intact.
   private static String insertLineBreaks(Sprite2 font, String text, int width) {
      if(text != null && !text.equals("")) {
         int tagStart = text.indexOf("\\[");
         int spaceWidth = font.getCharWidth(' ') << 8;
         String result = "";
         // Wrapping runs on the space-substituted text, so the line ends start out in that text's
         // coordinates.
         short[] lines = wrapText(font, text, width, 0);
         short lineStart = 0;
         if(tagStart != -1 && spaceWidth > 0) {
            for(int line = 0; line < lines[0]; ++line) {
               short lineEnd = lines[line * 3 + 1];
               int tagEnd;
               // Tags are searched in the unchanged text, so each search resumes after tagEnd; the
               // line end is read again because the inner loop moves it.
               for(; tagStart != -1 && tagStart < lineEnd; tagStart = text.indexOf("\\[", tagEnd + 1), lineEnd = lines[line * 3 + 1]) {
                  int firstBar = text.indexOf(124, tagStart + 2);
                  int secondBar = text.indexOf(124, firstBar + 1);
                  tagEnd = text.indexOf(93, secondBar + 1);
                  int iconSet = Integer.parseInt(text.substring(tagStart + 2, firstBar));
                  Integer.parseInt(text.substring(firstBar + 1, secondBar));
                  int iconId = Integer.parseInt(text.substring(secondBar + 1, tagEnd));
                  int frame = sprites[iconSpriteIndex[iconSet]].getFrameIndex(iconId, 0);
                  int iconWidth = sprites[iconSpriteIndex[iconSet]].getFrameWidth(frame) << 8;
                  int spaces = GameCanvas.fixedToInt(GameCanvas.fixedDiv(iconWidth, spaceWidth));

                  // Line ends were computed on the text with spaces; move them back onto the original tags.
                  for(int k = line; k < lines[0]; ++k) {
                     // Every line from this one on shifts by the tag length minus its space count;
                     // an 8-character tag that became 4 spaces moves the ends right by 4.
                     lines[k * 3 + 1] -= spaces;
                     lines[k * 3 + 1] += tagEnd - tagStart + 1;
                  }
               }
            }
         }

         for(int line = 0; line < lines[0]; ++line) {
            // A newline goes between lines unless the next line already begins with one in the
            // source text.
            if(lineStart != 0 && (lineStart >= text.length() || text.charAt(lineStart) != '\n')) {
               result = new StringBuffer().append(result).append("\n").toString();
            }

            result = new StringBuffer().append(result).append(text.substring(lineStart, lines[line * 3 + 1])).toString();
            lineStart = lines[line * 3 + 1];
         }

         return result;
      } else {
         return text;
      }
   }

   /**
    * Draws the wrapped text with its icons; lines must come from wrapText on the same text so its
    * ends match the space-substituted string. Each icon is drawn first, at the spot its spaces
    * will fill, and the fully substituted text is then drawn with drawText.
    */
   private static void drawTextWithIcons(Sprite2 font, Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int style, boolean clip) {
      if(text != null && !text.equals("")) {
         // Position in lines of the end index for the first line shown.
         int lineIndex = 1 + firstLine * 3;
         int tagStart = text.indexOf("\\[");
         int spaceWidth = font.getCharWidth(' ') << 8;
         if(tagStart != -1 && spaceWidth > 0) {
            short segmentStart = 0;
            int drawY = -1;
            int clipX = -1;
            int clipY = -1;
            int clipWidth = -1;
            int clipHeight = -1;
            boolean savedAltColor = font.altColor;
            short totalLines = lines[0];
            int fontHeight = font.getFontHeight();
            int lineHeight = font.getLineSpacing() + fontHeight;
            // -1 means all lines; the count is then clamped so firstLine plus lineCount never
            // passes the total.
            if(lineCount == -1) {
               lineCount = totalLines;
            }

            if(firstLine + lineCount > totalLines) {
               lineCount = totalLines - firstLine;
            }

            int top = y;
            if((anchor & 0x20) != 0) {
               top = y - lineHeight * (lineCount - 1);
            } else if((anchor & 2) != 0) {
               top = y - (lineHeight * (lineCount - 1) >> 1);
            }

            // The current clip is saved for the icon visibility test, then widened to the full
            // 640x360 screen while icons are drawn, and restored before drawText.
            if(clip) {
               clipX = GameCanvas.getClipX(GameCanvas.graphics);
               clipY = GameCanvas.getClipY(GameCanvas.graphics);
               clipWidth = GameCanvas.getClipWidth(GameCanvas.graphics);
               clipHeight = GameCanvas.getClipHeight(GameCanvas.graphics);
               GameCanvas.setClip(GameCanvas.graphics, 0, 0, 640, 360);
            }

            // Tags on lines before the first shown line are only replaced, not drawn.
            for(; tagStart != -1 && lineIndex > 1 && tagStart < lines[lineIndex - 3]; tagStart = text.indexOf("\\[")) {
               int firstBar = text.indexOf(124, tagStart + 2);
               int secondBar = text.indexOf(124, firstBar + 1);
               int tagEnd = text.indexOf(93, secondBar + 1);
               int iconSet = Integer.parseInt(text.substring(tagStart + 2, firstBar));
               Integer.parseInt(text.substring(firstBar + 1, secondBar));
               int iconId = Integer.parseInt(text.substring(secondBar + 1, tagEnd));
               int frame = sprites[iconSpriteIndex[iconSet]].getFrameIndex(iconId, 0);
               int iconWidth = sprites[iconSpriteIndex[iconSet]].getFrameWidth(frame) << 8;
               int spaces = GameCanvas.fixedToInt(GameCanvas.fixedDiv(iconWidth, spaceWidth));

               for(int k = 0; k < spaces; ++k) {
                  text = new StringBuffer().append(text.substring(0, tagStart + k)).append(' ')
                        .append(text.substring(tagEnd + 1 + k)).toString();
                  tagEnd = tagStart - 1;
               }
            }

            // Tags are handled left to right, so when one is reached every earlier tag is already
            // spaces and its index lines up with the line ends.
            for(; tagStart != -1; tagStart = text.indexOf("\\[")) {
               int firstBar = text.indexOf(124, tagStart + 2);
               int secondBar = text.indexOf(124, firstBar + 1);
               int tagEnd = text.indexOf(93, secondBar + 1);
               int iconSet = Integer.parseInt(text.substring(tagStart + 2, firstBar));
               Integer.parseInt(text.substring(firstBar + 1, secondBar));
               int iconId = Integer.parseInt(text.substring(secondBar + 1, tagEnd));
               int frame = sprites[iconSpriteIndex[iconSet]].getFrameIndex(iconId, 0);
               int iconWidth = sprites[iconSpriteIndex[iconSet]].getFrameWidth(frame) << 8;
               int spaces = GameCanvas.fixedToInt(GameCanvas.fixedDiv(iconWidth, spaceWidth));
               int drawX = x;
               int line = 0;
               int index = lineIndex;

               // Find the shown line holding the tag and where that line starts.
               while(line < lineCount) {
                  drawY = top + line * lineHeight;
                  if(tagStart >= lines[index]) {
                     ++line;
                     index += 3;
                     continue;
                  }

                  segmentStart = 0;
                  if(firstLine + line > 0) {
                     segmentStart = lines[1 + (firstLine + line - 1) * 3];
                  }

                  // 0x2b covers HCENTER, VCENTER, RIGHT and BOTTOM; RIGHT or HCENTER take the
                  // stored line width off x, fully or by half, and the vertical anchors raise
                  // drawY by the full or half font height.
                  if((anchor & 0x2b) != 0) {
                     if((anchor & 8) != 0) {
                        drawX = x - lines[2 + (firstLine + line) * 3];
                     } else if((anchor & 1) != 0) {
                        drawX = x - (lines[2 + (firstLine + line) * 3] >> 1);
                     }

                     if((anchor & 0x20) != 0) {
                        drawY -= font.getFontHeight();
                     } else if((anchor & 2) != 0) {
                        drawY -= font.getFontHeight() >> 1;
                     }
                  }
                  break;
               }

               // Half the font height puts drawY on the middle of the text row, where the icon is
               // centred.
               drawY += fontHeight >> 1;
               boolean altColor = savedAltColor;

               // "\^" toggles the alternate colour; replay the toggles up to the line start.
               for(int c = 0; c < segmentStart; ++c) {
                  if(text.charAt(c) == '\\') {
                     ++c;
                     if(text.charAt(c) == '^') {
                        altColor = !altColor;
                     }
                  }
               }

               // The text from line start to the tag is measured with the colour state that line
               // begins with; the icon centre lies that width plus half the icon width past drawX.
               font.altColor = altColor;
               font.measureText(text.substring(segmentStart, tagStart), null);
               int iconX = drawX + (Sprite2.textWidth + GameCanvas.fixedToInt(iconWidth >> 1));
               if(clip) {
                  // With clipping on, an icon is drawn only when its centre lies strictly inside
                  // the saved clip.
                  if(iconX > clipX && iconX < clipX + clipWidth && drawY > clipY && drawY < clipY + clipHeight) {
                     sprites[iconSpriteIndex[iconSet]].drawFrame(g, frame, iconX, drawY, 0, 0, 0);
                  }
               } else {
                  sprites[iconSpriteIndex[iconSet]].drawFrame(g, frame, iconX, drawY, 0, 0, 0);
               }

               for(int k = 0; k < spaces; ++k) {
                  text = new StringBuffer().append(text.substring(0, tagStart + k)).append(' ')
                        .append(text.substring(tagEnd + 1 + k)).toString();
                  tagEnd = tagStart - 1;
               }
            }

            if(clip) {
               GameCanvas.setClip(GameCanvas.graphics, clipX, clipY, clipWidth, clipHeight);
            }

            // The colour state is restored so drawText replays the toggles itself from the start.
            font.altColor = savedAltColor;
            font.drawText(g, text, lines, x, y, firstLine, lineCount, anchor, -1);
            return;
         }

         font.drawText(g, text, lines, x, y, firstLine, lineCount, anchor, -1);
      }
   }

   private static void measureWithIcons(Sprite2 font, String text) {
      // Measures the text as it will be drawn, with each icon counted as its spaces; the results
      // are left in Sprite2.textWidth and textHeight.
      String replaced = replaceIcons(font, text);
      font.measureText(replaced, null);
   }

   private static void resetCounters() {
      // The array is created once with 17 slots, but only the first 7 are zeroed here; the rest
      // keep their values across calls.
      if(counters == null) {
         counters = new int[17];
      }

      for(int k = 0; k < 7; ++k) {
         counters[k] = 0;
      }

   }

   private static void drawSpeechBubble(int textId, int x, int y, boolean showPointer, boolean pointUp, int pointerX) {
      drawSpeechBubble(textId, x, y, showPointer, pointUp, pointerX, false);
   }

   /**
    * Draws a white rounded bubble with a black border around the text, plus an optional pointer,
    * inside a try that gives up silently on any exception.
    */
   public static void drawSpeechBubble(int textId, int x, int y, boolean showPointer, boolean pointUp, int pointerX, boolean centerPointer) {
      String text = formatText(GameCanvas.getString(textId));
      String wrapped = "";
      int shiftX = 0;

      try {
         sprites[2].measureText(text, null);
         int width = Sprite2.textWidth + 24;
         int height = Sprite2.textHeight + 24;
         // Width is the text width plus 24 of padding, at least 80. Text wider than 270 is
         // rewrapped at 270 and measured again with sprites[2].
         if(width < 80) {
            width = 80;
            wrapped = text;
         } else if(width > 270) {
            wrapped = insertLineBreaks(sprites[2], text, 270);
            sprites[2].measureText(wrapped, null);
            width = Sprite2.textWidth + 24;
            height = Sprite2.textHeight + 24;
         }

         // The shift keeps the bubble between x 0 and 630. Example: x 40 with width 120 gives a
         // left edge of -20, so shiftX is 20.
         if(x - (width >> 1) < 0) {
            shiftX = -(x - (width >> 1));
         }

         if(x + (width >> 1) > 630) {
            shiftX = 630 - (x + (width >> 1));
         }

         // A bubble whose top would be above 90 moves down so its top sits at 90, and the centred
         // pointer is turned off, leaving only the side pointer when showPointer is set.
         if(y - height < 90) {
            y = height + 90;
            centerPointer = false;
         }

         GameCanvas.graphics.setColor(16777215);
         GameCanvas.fillRoundRect(x - (width >> 1) + shiftX, y - height, width, height, 16, 16);
         GameCanvas.graphics.setColor(0);
         GameCanvas.drawRoundRect(x - (width >> 1) + shiftX, y - height, width, height, 16, 16);
         // The centred pointer is drawn at x without shiftX; the side pointer is drawn at
         // pointerX, 10 pixels beyond the bubble edge.
         if(centerPointer) {
            sprites[9].drawFrame(GameCanvas.graphics, pointUp?128:127, x, pointUp?y - height:y, 0, 0, 0);
         } else if(showPointer) {
            sprites[9].drawFrame(GameCanvas.graphics, pointUp?122:123, pointerX, pointUp?y - height - 10:y + 10, 0, 0, 0);
         }

         // Still the initial literal when no wrapping was done.
         if(wrapped == "") {
            wrapped = text;
         }

         // Anchor 3 is HCENTER plus VCENTER, which centres the text in the shifted bubble.
         drawTextAt(2, 0, wrapped, x + shiftX, y - (height >> 1), 3);
         return;
      } catch (Exception e) {
         return;
      }
   }

   public static final void setupPalette(Sprite2 sprite, int unused1, int unused2) {
      sprite.loadPalettes();
      // Loads the palettes and passes palette 0 to setPalette with index 4; the two int arguments
      // are not read.
      sprite.setPalette(4, (int[])sprite.getPalette(0), 1);
   }

   // Fills palette 1 with the inverted colours of palette 0.
   private static void invertPalette(Sprite2 sprite, int unused1, int unused2) {
      sprite.loadPalettes();
      int[] source = (int[])sprite.getPalette(0);
      int[] inverted = (int[])sprite.getPalette(1);
      int count = sprite.colorCount;
      while(count > 0) {
         --count;
         // XOR with 0xffffff flips the RGB bits and keeps the top byte, so alpha is unchanged;
         // filling runs from colorCount - 1 down to 0.
         inverted[count] = source[count] ^ 0xffffff;
      }

   }

   /**
    * Builds a 60x228 translucent overlay with a clear cone and ellipse cut out of it, and a 14x14
    * block of the same shade.
    */
   private static void createOverlayImages() {
      // With processAlpha the top byte is alpha, so 0x00FFFFFF is fully transparent and
      // 1610612736, which is 0x60000000, is a partly transparent black.
      int white = 16777215;
      int shade = 1610612736;
      int pos = 0;
      overlayFrame = 0;
      // 13680 is 60 times 228, matching 196 beam rows, 12 ellipse rows and 20 shaded rows.
      overlayPixels = new int[13680];
      // maskPixels reuses Sprite2's shared buffer, which must hold at least 196 entries.
      maskPixels = Sprite2.getSharedBuffer((int[])null);
      int radiusSq = 144 << 8;
      int scale = 900 << 8;

      // Widening beam.
      for(int row = -20; row < 176; ++row) {
         for(int col = 0; col < 60; ++col) {
            // The clear span widens going down: at row -20 it covers columns 19 to 40, and at row
            // 175 its edges are -2 and 59, so the whole row is clear.
            if(col >= 17 - row * 11 / 100 && col <= 42 + row / 10) {
               overlayPixels[pos++] = white;
            } else {
               overlayPixels[pos++] = shade;
            }
         }
      }

      // Elliptic end of the beam.
      for(int row = 0; row < 12; ++row) {
         int dy = GameCanvas.fixedDiv(row * row << 8, radiusSq);

         for(int col = 0; col < 60; ++col) {
            // offset is col - 30 in fixed point, so the test offset²/900 + row²/144 <= 1 keeps an
            // ellipse 30 columns wide each way and 12 rows deep. Example: row 6 gives 0.25, which
            // leaves about columns 5 to 55 clear.
            int offset = (col << 8) - 7680;
            int dx = GameCanvas.fixedDiv(GameCanvas.fixedMul(offset, offset), scale);
            if(dx + dy <= GameCanvas.fixedOne) {
               overlayPixels[pos++] = white;
            } else {
               overlayPixels[pos++] = shade;
            }
         }
      }

      for(int row = 0; row < 20; ++row) {
         for(int col = 0; col < 60; ++col) {
            overlayPixels[pos++] = shade;
         }
      }

      int index = 0;

      for(int row = 0; row < 14; ++row) {
         for(int col = 0; col < 14; ++col) {
            maskPixels[index++] = shade;
         }
      }

      maskImage = Image.createRGBImage(maskPixels, 14, 14, true);
      overlayImage = Image.createRGBImage(overlayPixels, 60, 228, true);
      // The overlay array is released once the image is built; maskPixels keeps its reference.
      overlayPixels = null;
   }

   /**
    * Runs the scrolling notice in two phases driven by frameTime: a short delay, then the scroll.
    */
   private static void updateMessage() {
      if(messageTimer < 20) {
         // Each frame adds 100 * frameTime / 1024; with frameTime 40 that is 3, so the delay ends
         // after 7 frames and the text is placed at 660, past the right of the 640-wide screen.
         if((messageTimer += 100 * GameCanvas.frameTime >> 10) >= 20) {
            messageTimer = 20;
            messageX = 660;
            return;
         }
      } else {
         // The text moves left by the same step and is cleared, with the timer reset, once it has
         // fully passed the left edge.
         messageX -= 100 * GameCanvas.frameTime >> 10;
         sprites[1].measureText(messageText, null);
         if(messageX < -Sprite2.textWidth) {
            messageText = null;
            messageTimer = 0;
         }
      }

   }

   /**
    * Records one pickup from the actor, updates the actor's visible state, posts a progress notice
    * and fires any events tied to the group or the actor.
    */
   static final void collectItem(Actor actor) {
      int group;
      int bit;
      // Type 4 actors record into group 4, with the bit from params[25], and skip the sound and
      // the animation.
      if(actor.type == 4) {
         group = 4;
         bit = actor.params[25];
      } else {
         playSound(11, false);
         group = actor.params[0];
         bit = actor.params[1];
         // Column 8 of the group's row chooses between starting animation params[3] with params[7]
         // set, and just setting activated.
         if(collectionTable[group][8] == 1) {
            actor.sprite.setAnimation(actor.params[3], 1);
            actor.params[7] = 1;
         } else {
            actor.activated = true;
         }
      }

      // The OR keeps a repeated pickup from raising the count. Once the group's total in column 0
      // is reached, event 116 fires with the id from the chapter's column, column 1 for chapter
      // 11.
      collectedBits[group] |= 1 << bit;
      if(countCollected(group) >= collectionTable[group][0]) {
         triggerEvent(116, collectionTable[group][1 + (chapter - 11)], -1, -1, -1);
      }

      // The notice reads text 1268, then the group's name from text 1269 onward, then count/total;
      // resetting messageTimer restarts its delay.
      messageText = new StringBuffer().append(GameCanvas.getString(1268)).append(" ").append(GameCanvas.getString(group + 1269)).append(" ")
            .append(countCollected(group)).append("/").append(collectionTable[group][0]).toString();
      messageTimer = 0;
      if(collectionTable[group][7] > 0) {
         triggerEvent(120, collectionTable[group][7], -1, -1, -1);
      }

      // Type 26 actors may carry one more event id in params[6], where -1 means none.
      if(actor.type == 26 && actor.params[6] != -1) {
         triggerEvent(116, actor.params[6], -1, -1, -1);
      }

   }

   private static int countCollected(int group) {
      int count = 0;

      // Counts the set bits over all 32 positions, so the result runs from 0 to 32.
      for(int bit = 0; bit < 32; ++bit) {
         if((collectedBits[group] >> bit & 1) == 1) {
            ++count;
         }
      }

      return count;
   }

   static final boolean isCollected(int group, int bit) {
      return (collectedBits[group] >> bit & 1) == 1?true:false;
   }

   private static void setAchievementBit(int bit) {
      // Bits outside 0..31 are ignored. Achievement 12 is unlocked whenever exactly 12 bits are
      // set after the OR, so setting a bit that is already set at that count calls it again.
      if(bit >= 0 && bit < 32) {
         achievementBits |= 1 << bit;
         int count = 0;

         for(int k = 0; k < 32; ++k) {
            if((achievementBits >> k & 1) == 1) {
               ++count;
            }
         }

         if(count == 12) {
            unlockAchievement(12);
         }
      }
   }

   // Solves the fall equation for the time needed to cover the given distance.
   private static int timeToFall(int weight, int unused, int distance) {
      int accel = GameCanvas.fixedToInt(GameCanvas.fixedMul(GameCanvas.gravity, weight));
      // With accel a, takes the positive root of a*t² + 300*t = distance, t = (-300 + sqrt(300² +
      // 4*a*distance)) / (2a), and scales it by 1000 to match fallDistance's time units.
      return GameCanvas.fixedToInt(GameCanvas.fixedDiv(-300 + GameCanvas.sqrt(300 * 300 - (accel << 2) * -distance) << 8, accel << 1 << 8) * 1000);
   }

   /**
    * Returns 300*t plus the fixed-point acceleration times t², with time counted in thousandths;
    * for example, time 1000 gives 300 << 8 plus fixedMul(gravity, weight).
    */
   public static final int fallDistance(int weight, int unused, int time) {
      return (300 << 8) * time / 1000 + GameCanvas.fixedMul(GameCanvas.gravity, weight) * time / 1000 * time / 1000;
   }

   private static void updateProgress(boolean bonus) {
      // Maps the chapter to a progress level, with bonus picking the higher value of a pair;
      // chapters outside 11..17 leave it unchanged. The level never drops: chapter 13 with bonus
      // gives 6, but a previous 8 is kept.
      int previous = progressLevel;
      switch(chapter) {
      case 11:
         progressLevel = 1;
         break;
      case 12:
         progressLevel = bonus?4:3;
         break;
      case 13:
         progressLevel = bonus?6:5;
         break;
      case 14:
         progressLevel = bonus?8:7;
         break;
      case 15:
         progressLevel = bonus?10:9;
         break;
      case 16:
         progressLevel = 11;
         break;
      case 17:
         progressLevel = 2;
         break;
      default:
         break;
      }

      if(progressLevel < previous) {
         progressLevel = previous;
      }

   }

   private static void resumeMusic() {
      // Replays the remembered track unless none is set (-1) or the stage is 15 or 12.
      if(musicTrack != -1 && stage != 15 && stage != 12) {
         playMusic(musicTrack, musicLoop);
      }

   }

   /**
    * The fields are reset before resetLevel is called, so it runs on the new-game values.
    */
   private static void startNewGame() {
      chapter = 11;
      progressLevel = 0;
      levelComplete = false;
      firstRun = true;
      bonusCount = 0;
      inputText = "";
      resetLevel();
   }
}
