/*
 * Draws the game's HUD layer each frame and runs the small animations behind it. drawScreen2 picks
 * a layout from pendingGroup and composes a marker over the active actor, a sliding focus panel,
 * up to eight label slots, a banner caption, a title and one or two progress bars. drawBar draws
 * the shared 15-row fill bar and returns its right edge, which the HUD and marker drawing then
 * use. updatePanel advances the panel state that drawScreen2 reads, and setSlotLabel fills the
 * slot table it draws. All state is static and shared with the rest of the game through GameCanvas
 * fields.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements ColorMasks {
    public static Sprite2[] sprites;
    public static Actor    activeActor;
    public static boolean  isMenuOpen;
    public static int      bonusValue;
    public static int      subState;
    public static boolean  active2;
    static Actor           player;
    /**
     * Row cooldown3 is used by the banner, which reads column 0 as the text id passed to
     * lookupText.
     */
    static int[][]         choiceTable2;
    static int             cooldown3;
    static int             activeWindow;
    static int             frameCount;

    private static boolean  isReturned;
    /**
     * Holds bar colours in blocks of 33 per cameraIndex: entries 3 to 17 are the 15 row colours,
     * and entries 18 to 32 are the colours blended toward when skipFlag is set.
     */
    private static int[]    rowCounts;
    private static int[]    maxHitPoints;
    private static int[]    waveTimes = null;
    private static int[]    auxTable;
    /**
     * Counts down by frameDelta while the floating message shows; the fade and rise scale against
     * 1500.
     */
    private static int      messageTimer;
    private static String   messageText;
    private static String   headerText2;
    private static String   pendingText;
    private static boolean  actionLatch;
    private static int      pendingGroup;
    public static Sprite[]  widgets;
    /**
     * 0 is idle, 1 slides the panel off to the right, 2 holds it and follows width changes, and 3
     * slides it in.
     */
    private static int      focusPhase;
    private static String   focusLabel;
    private static int      bannerPhase;
    private static int      bannerX;
    private static int      cameraIndex;
    private static int      progress;
    private static int      maxProgress;
    private static int      barX;
    private static int      barY;
    private static int      barScale;
    private static int      fadeAmount;
    private static boolean  blinkOn;
    private static boolean  skipFlag;
    private static boolean  allowSkip;
    private static boolean  hudVisible;
    private static boolean  hasMessage;
    private static boolean  overlayShown;
    private static Image    barImage;
    private static Image    overlayImage;
    /**
     * Left edge of the focus panel; the panel always extends from here to the right edge at 640.
     */
    private static int      panelX;
    private static int      panelTimer;
    private static int      labelWidth;
    private static int      labelTarget;
    /**
     * Eight rows of six ints: 0 is the right x, 1 the centre y, 2 the 1-based text id, 3 the state
     * (0 hidden, 2 shows text, 3 box only), 4 the target width and 5 the current drawn width.
     */
    private static int[][]  slotTable;

    private static void drawScreen2() {
        int centerY;

        // If pendingGroup is 0, nothing is drawn even when isReturned is set, because no branch
        // below matches 0.
        if (pendingGroup != 0 || isReturned) {
            if (pendingGroup == 1) {
                drawBar();
            } else if (pendingGroup == 2) {
                // actionLatch hides the actor marker, panel, slots, banner and title, but the
                // group 2 bar, HUD and player overlay are still drawn after this block.
                if (!actionLatch) {
                    int targetX = 0;
                    int targetY = 0;

                    if (activeActor != null) {
                        if (activeActor.type == 4) {
                            // The marker normally sits 102 px above the actor's altitude, and only
                            // 60 px when sprite frame 63 or 64 is showing.
                            int frameIndex = 102;

                            if (activeActor.sprite.frame == 63 || activeActor.sprite.frame == 64) {
                                frameIndex = 60;
                            }

                            targetX = activeActor.baseX;
                            targetY = activeActor.altitude - frameIndex;
                            widgets[29].x = targetX;
                            widgets[29].y = targetY;

                            // A type-4 actor with params[9] equal to 6 still moves the marker but
                            // does not draw it.
                            if (activeActor.params[9] != 6) {
                                widgets[29].draw();
                            }
                        } else if (activeActor.type == 55) {
                            // Type 55 takes its screen x from its y field and its screen y from
                            // its x field, offset by a frame table entry and half of params[3].
                            targetX = fixedToInt(activeActor.y)
                                    - Sprite.frameTable[0][13]
                                    + (activeActor.params[3] >> 1);
                            targetY = fixedToInt(activeActor.x)
                                    - Sprite.frameOffset(0)
                                    - 20;
                            widgets[29].x = targetX;
                            widgets[29].y = targetY;
                            widgets[29].draw();
                        } else if (activeActor.type == 16
                                || activeActor.type == 17
                                || activeActor.type == 26) {
                            Sprite2 img = activeActor.sprite.image;
                            // Type 26 asks the image for the current animated frame; types 16 and
                            // 17 keep a fixed frame index in params[0].
                            int frameIndex = activeActor.type == 26
                                    ? img.frameAt(activeActor.sprite.frame, activeActor.sprite.variant)
                                    : activeActor.params[0];

                            int y = activeActor.baseX;
                            int x1 = activeActor.altitude + img.frameOffsetX(frameIndex) - activeActor.params[4];
                            int w = img.frameHeight(frameIndex);

                            // Bit 8 of the clock flips every 256 ms, so each bracket switches
                            // between two frames at that rate. One bracket is drawn at x1 and the
                            // other one frame height further on.
                            sprites[36].draw(canvasGraphics,
                                    (System.currentTimeMillis() & 1 << 8) != 0 ? 35 : 36,
                                    y, x1, 0, 0, 0);

                            sprites[36].draw(canvasGraphics,
                                    (System.currentTimeMillis() & 1 << 8) != 0 ? 33 : 34,
                                    y, x1 + w, 0, 0, 0);
                        }
                    }

                    if (focusPhase != 0) {
                        sprites[9].draw(canvasGraphics, 228, panelX, 280, 0, 0, 0);
                        canvasGraphics.setColor(0x000000);
                        // The black 30 px strip with a white 27 px strip one pixel lower leaves a
                        // 1 px border above and a 2 px border below.
                        fillRect(canvasGraphics, panelX, 265, 640 - panelX, 30);
                        canvasGraphics.setColor(0xffffff);
                        fillRect(canvasGraphics, panelX, 266, 640 - panelX, 27);
                        drawMarkupText(2, 0, focusLabel, panelX, 280, 6);
                    }

                    if (subState == 0) {
                        for (int i = 0; i < 8; i++) {
                            // Any nonzero state draws the box, which ends at column 0 and is
                            // column 5 wide. A freshly set label has width 0, so only the end cap
                            // at frame 249 shows.
                            if (slotTable[i][3] != 0) {
                                sprites[9].draw(canvasGraphics, 228,
                                        slotTable[i][0] - slotTable[i][5],
                                        slotTable[i][1], 0, 0, 0);

                                canvasGraphics.setColor(0x000000);
                                fillRect(canvasGraphics,
                                        slotTable[i][0] - slotTable[i][5],
                                        slotTable[i][1] - 15,
                                        slotTable[i][5],
                                        30);

                                canvasGraphics.setColor(0xffffff);
                                fillRect(canvasGraphics,
                                        slotTable[i][0] - slotTable[i][5],
                                        slotTable[i][1] - 14,
                                        slotTable[i][5],
                                        27);

                                sprites[9].draw(canvasGraphics, 249,
                                        slotTable[i][0],
                                        slotTable[i][1], 0, 0, 0);
                            }

                            if (slotTable[i][3] == 2) {
                                // Text ids are 1-based, so id 1 maps to lookupText(1109).
                                drawMarkupText(2, 0, lookupText(1109 + slotTable[i][2] - 1),
                                        slotTable[i][0] - 4,
                                        slotTable[i][1], 10);
                            }
                        }
                    }

                    if (cooldown3 >= 0 && bannerPhase != 0 && !active2 && activeWindow == 0) {
                        drawRect(canvasGraphics, 75, 0, 490, 360);

                        if (bannerPhase != 0) {
                            widgets[20].draw();
                        }

                        if (bannerPhase == 1 || bannerPhase == 3 || bannerPhase == 2) {
                            // The caption is drawn twice, one pixel apart with styles 5 and 4, so
                            // the first copy shows as an edge under the second.
                            String msg = expandTokens(lookupText(choiceTable2[cooldown3][0]));
                            drawMarkupText(2, 5, msg, bannerX, 326, 6);
                            drawMarkupText(2, 4, msg, bannerX, 325, 6);
                            drawRect(canvasGraphics, 0, 0, 640, 360);
                        }
                    }

                    if (pendingText != null) {
                        drawTitle();
                    }
                }

                // Groups 2 and 3 share this frame-96 backdrop; drawBar's return value gives
                // drawHud the x where the fill ends.
                widgets[5].image.draw(canvasGraphics, 96, widgets[5].x, widgets[5].y, 0, 0, 0);
                drawHud(drawBar(), widgets[5].y);
                player.drawOverlay();
            } else if (pendingGroup == 3) {
                widgets[5].image.draw(canvasGraphics, 96, widgets[5].x, widgets[5].y, 0, 0, 0);
                drawHud(drawBar(), widgets[5].y);

                if (pendingText != null && !actionLatch) {
                    drawTitle();
                }
            } else if (pendingGroup == 4 || pendingGroup == 5) {
                int y = widgets[7].y;
                // The ammo fill uses the same scale as progress: ammo over maxProgress in 1/256
                // steps, times barScale.
                int w = fixedToInt(((Actor.ammo << 8) / maxProgress) * barScale);

                widgets[7].image.draw(canvasGraphics, 153, widgets[7].x, y, 0, 0, 0);
                widgets[7].image.draw(canvasGraphics, 154, widgets[7].x, y, 0, 0, 0);
                widgets[7].image.draw(canvasGraphics, 156, barX + w, y, 0, 0, 0);
                drawBar();

                int progressW = fixedToInt(((progress << 8) / maxProgress) * barScale);
                // Frame 155 is drawn after drawBar so it sits over the progress fill at the ammo
                // position.
                widgets[7].image.draw(canvasGraphics, 155, barX + w, y, 0, 0, 0);

                if (isMenuOpen) {
                    // Layer 11 carries bonusValue into the widget 25 draw and is cleared straight
                    // after, so the setting affects only that widget.
                    setLayer(11, false);
                    GameCanvas.layerStates[11][1] = bonusValue;
                    widgets[25].x = barX + progressW - 1;
                    widgets[25].y = 39;
                    widgets[25].draw();
                    clearLayer(11, false);
                }

                widgets[6].image.draw(canvasGraphics, 97, barX + progressW, y + 15 + 4, 0, 0, 0);
                drawEffects();

                if (headerText2 != null) {
                    drawMarkupText(1, 0, headerText2, 320, 20, 3);
                }

                if (messageTimer > 0) {
                    // As the timer falls, alpha falls and the text moves down. At 750 ms left,
                    // alpha is 127 and centerY is 95 - 27 = 68; at 1500 it would be 255 and 40.
                    int alpha = messageTimer * 255 / 1500;
                    setLayer(10, false);
                    GameCanvas.layerStates[10][1] = alpha;
                    centerY = 95 - (messageTimer * 55 / 1500);
                    drawMarkupText(3, 0, messageText, 320, centerY, 17);
                    // These statusFlags bits are cleared on every frame while the message shows.
                    statusFlags &= ~0xde0;
                    messageTimer -= frameDelta;
                }
            }
        }
    }

    /**
     * Moves panelX toward its goal according to focusPhase, using frameDelta time. The slide step
     * grows each frame because it is scaled by the total time elapsed, not by the last frame's
     * time.
     */
    private static void updatePanel() {
        if (focusPhase == 0) {
            focusLabel = null;
            return;
        }

        if (focusPhase == 1) {
            panelTimer += frameDelta;
            // Example: with labelWidth 200 and panelTimer 100, the ratio is 25600 / 400 = 64, a
            // quarter of 256, so this frame moves the panel a quarter of 200.
            panelX += fixedToInt(((panelTimer << 8) / 400) * labelWidth);

            // The slide ends after 400 ms or once the panel is fully off screen, and returns to
            // idle, which clears focusLabel on the next call.
            if (panelTimer > 400 || panelX > 640) {
                panelX = 640;
                focusPhase = 0;
            }
        } else if (focusPhase == 2) {
            // Losing the actor starts the slide-out, but the width logic below still runs this
            // frame and can also set the phase.
            if (activeActor == null) {
                focusPhase = 1;
                panelTimer = 0;
            }

            // Widths agree but the panel is misplaced, so labelTarget is moved off labelWidth. The
            // next call then takes the animated branch.
            if (labelWidth == labelTarget && panelX != 640 - labelWidth) {
                labelTarget = 640 - labelWidth;
                return;
            } else if (labelWidth != labelTarget) {
                panelTimer += frameDelta;
                int len = labelWidth - labelTarget;
                if (len < 0) {
                    len = -len;
                }

                // Over 100 ms, the step grows to the full difference between labelWidth and
                // labelTarget, moving toward 640 - labelWidth from whichever side it is on.
                int w = fixedToInt(((panelTimer << 8) / 100) * len);

                if (panelX > 640 - labelWidth) {
                    panelX -= w;
                    if (panelTimer > 100 || panelX < 640 - labelWidth) {
                        // Overshooting or running out of time snaps the panel to its spot and
                        // makes labelTarget equal labelWidth again, which ends the resize.
                        panelX = 640 - labelWidth;
                        labelTarget = labelWidth;
                    }
                } else if (panelX < 640 - labelWidth) {
                    panelX += w;
                    if (panelTimer > 100 || panelX > 640 - labelWidth) {
                        panelX = 640 - labelWidth;
                        labelTarget = labelWidth;
                    }
                }
            } else if (activeActor == null || activeActor.type != 4) {
                focusPhase = 1;
                panelTimer = 0;
            }
        } else if (focusPhase == 3) {
            panelTimer += frameDelta;
            // Slides in with the same growing step as the slide-out, then holds in phase 2 at 640
            // - labelWidth.
            panelX -= fixedToInt(((panelTimer << 8) / 400) * labelWidth);

            if (panelTimer > 400 || panelX < 640 - labelWidth) {
                panelX = 640 - labelWidth;
                focusPhase = 2;
            }
        }
    }

    /**
     * Draws the 15 one-pixel rows of the progress fill at barX, barY and returns barX + w.
     * maxProgress must be nonzero, or the division throws ArithmeticException. For progress 50 of
     * 200, the ratio is 12800 / 200 = 64, so w covers a quarter of barScale.
     */
    private static int drawBar() {
        int ratio = (progress << 8) / maxProgress;
        int w = fixedToInt(ratio * barScale);

        for (int i = 0; i < 15; i++) {
            if (!skipFlag) {
                // Each row has its own colour from the cameraIndex block of rowCounts.
                canvasGraphics.setColor(rowCounts[cameraIndex * 33 + 3 + i]);
            } else if (skipFlag) {
                // Blend the two row colours in HSV space by the fill ratio, then convert back to RGB.
                int color1 = rowCounts[cameraIndex * 33 + 3 + i];
                // The second colour of the same row sits 15 entries further on.
                int color2 = rowCounts[cameraIndex * 33 + 18 + i];
                int t = ratio;
                int hsv1 = rgbToHsv(color1);
                // rgbToHsv packs hue into 9 bits at bit 16, saturation into bits 8 to 15 and value
                // into the low byte.
                int h1 = (hsv1 >> 16) & 0x1ff;
                int s1 = (hsv1 >> 8) & 0xff;
                int v1 = hsv1 & 0xff;
                int hsv2 = rgbToHsv(color2);
                int h2 = (hsv2 >> 16) & 0x1ff;
                int s2 = (hsv2 >> 8) & 0xff;
                int v2 = hsv2 & 0xff;

                // The larger hue is moved down by 360 so the blend takes the short way round the
                // colour circle. For hues 350 and 10, h1 becomes -10, and halfway the result is 0
                // rather than 180.
                if (h1 > h2 && (h1 - h2) > 180) {
                    h1 -= 360;
                } else if (h1 < h2 && (h2 - h1) > 180) {
                    h2 -= 360;
                }

                int r1 = h1 + fixedToInt(mulFixed((h2 - h1) << 8, t));
                int g1 = s1 + fixedToInt(mulFixed((s2 - s1) << 8, t));
                int b1 = v1 + fixedToInt(mulFixed((v2 - v1) << 8, t));

                // A blended hue below zero is wrapped back into 0 to 359.
                if (r1 < 0) {
                    r1 += 360;
                }

                int c1 = ((r1 & 0x1ff) << 16) | ((g1 & 0xff) << 8) | (b1 & 0xff);

                // The channels are zeroed because a sector outside 0 to 5 hits the default case
                // and leaves the colour black.
                r1 = 0;
                g1 = 0;
                b1 = 0;

                // Zero saturation means grey, so all three channels take the value byte.
                if (((c1 >> 8) & 0xff) == 0) {
                    r1 = g1 = b1 = c1 & 0xff;
                    c1 = ((r1 & 0xff) << 16) | ((g1 & 0xff) << 8) | (b1 & 0xff);
                } else {
                    int hh = (c1 >> 16) & 0x1ff;
                    int ss = (c1 >> 8) & 0xff;
                    int vv = c1 & 0xff;
                    int p = hh << 8;
                    int q = divFixed(ss << 8, COLOR_MASK_X);
                    int r = divFixed(vv << 8, COLOR_MASK_X);

                    if (p == 360) {
                        p = 0;
                    }

                    // Dividing the hue by COLOR_MASK_U leaves the sector number in the integer
                    // part i1 and the position within it in the low 8 bits, f.
                    int pp = divFixed(p, COLOR_MASK_U);
                    int i1 = pp >> 8;
                    int f = pp - (i1 << 8);
                    // These are the standard HSV terms: p2 = v(1 - s), p3 = v(1 - s f) and p4 =
                    // v(1 - s(1 - f)). The switch assigns them to red, green and blue by sector.
                    int p2 = mulFixed(r, scaleUnit - q);
                    int p3 = mulFixed(r, scaleUnit - mulFixed(q, f));
                    int p4 = mulFixed(r, scaleUnit - mulFixed(q, scaleUnit - f));

                    switch (i1) {
                        case 0:
                            r1 = fixedToInt(mulFixed(r, COLOR_MASK_X));
                            g1 = fixedToInt(mulFixed(p4, COLOR_MASK_X));
                            b1 = fixedToInt(mulFixed(p2, COLOR_MASK_X));
                            break;

                        case 1:
                            r1 = fixedToInt(mulFixed(p3, COLOR_MASK_X));
                            g1 = fixedToInt(mulFixed(r, COLOR_MASK_X));
                            b1 = fixedToInt(mulFixed(p2, COLOR_MASK_X));
                            break;

                        case 2:
                            r1 = fixedToInt(mulFixed(p2, COLOR_MASK_X));
                            g1 = fixedToInt(mulFixed(r, COLOR_MASK_X));
                            b1 = fixedToInt(mulFixed(p4, COLOR_MASK_X));
                            break;

                        case 3:
                            r1 = fixedToInt(mulFixed(p2, COLOR_MASK_X));
                            g1 = fixedToInt(mulFixed(p3, COLOR_MASK_X));
                            b1 = fixedToInt(mulFixed(r, COLOR_MASK_X));
                            break;

                        case 4:
                            r1 = fixedToInt(mulFixed(p4, COLOR_MASK_X));
                            g1 = fixedToInt(mulFixed(p2, COLOR_MASK_X));
                            b1 = fixedToInt(mulFixed(r, COLOR_MASK_X));
                            break;

                        case 5:
                            r1 = fixedToInt(mulFixed(r, COLOR_MASK_X));
                            g1 = fixedToInt(mulFixed(p2, COLOR_MASK_X));
                            b1 = fixedToInt(mulFixed(p3, COLOR_MASK_X));
                            break;

                        default:
                            break;
                    }

                    c1 = ((r1 & 0xff) << 16) | ((g1 & 0xff) << 8) | (b1 & 0xff);
                }

                canvasGraphics.setColor(c1);
            }

            fillRect(canvasGraphics, barX, barY + i, w, 1);
        }

        // The blink marker travels from 80 px left of barX to barX + barScale as fadeAmount falls
        // from 1000 to 0. At 500 it is halfway along that span.
        if (blinkOn) {
            int x = barX - 80;
            int len = (barX + barScale) - x;
            int pos = x + fixedToInt(((1000 - fadeAmount << 8) / 1000) * len);

            drawRect(canvasGraphics, barX, barY, w, 15);
            drawImage(canvasGraphics, barImage, pos, barY + 7, 6);
        }

        drawRect(canvasGraphics, 0, 0, 640, 360);
        return barX + w;
    }

    /**
     * The table is allocated only on the first call, and later calls just reset all eight slots.
     */
    private static void initSlots() {
        if (slotTable == null) {
            slotTable = new int[8][6];
        }

        int i = 0;
        while (i < 8) {
            resetSlot(i);
            i++;
        }
    }

    /**
     * Out-of-range indexes and an unallocated table are ignored. Coordinates and ids become -1,
     * and state and width become 0, which hides the slot.
     */
    private static void resetSlot(int index) {
        if (slotTable != null && index >= 0 && index < 8) {
            slotTable[index][3] = 0;
            slotTable[index][0] = -1;
            slotTable[index][1] = -1;
            slotTable[index][2] = -1;
            slotTable[index][4] = -1;
            slotTable[index][5] = 0;
        }
    }

    /**
     * The slot starts in state 3 with width 0. Column 4 gets the label's text width plus 8,
     * measured by setting the text on sprites[2]. Column 0 is pushed right by half that width, so
     * the given x becomes the label's centre.
     */
    private static void setSlotLabel(int index, int x, int y, int id, boolean shift) {
        slotTable[index][3] = 3;
        slotTable[index][0] = x;
        slotTable[index][1] = y;
        slotTable[index][2] = id;
        sprites[2].setText(lookupText(id + 1109 - 1), null);
        slotTable[index][4] = Sprite2.textWidth + 8;
        slotTable[index][5] = 0;
        slotTable[index][0] += slotTable[index][4] >> 1;

        if (shift) {
            // shift raises the label 40 px above the given y.
            slotTable[index][1] -= 40;
        }
    }

    // Direction from (x, y) toward the last type-56 actor of the given group, scaled to 60 and 70.
    private static int[] directionToTarget(int x, int y, int dir) {
        int[] res = new int[2];
        int tx = 0;
        int ty = 0;
        // The scan walks the whole chain from actorList[1], so if several type-56 actors share the
        // group in params[3], the last one wins. With none, the target stays at 0, 0.
        Actor a = Actor.actorList[1];

        if (a != null) {
            while (true) {
                if (a.type != 56) {
                    a = a.nextActor;
                } else {
                    if (a.params[3] != dir) {
                        a = a.nextActor;
                    } else {
                        // The actor's y field is read as the target x and its x field as the
                        // target y, the same swap the type-55 marker uses.
                        tx = a.y;
                        ty = a.x;
                        a = a.nextActor;
                    }
                }

                if (a == null) {
                    break;
                }
            }
        }

        // Each axis is divided by the sum of both absolute distances, so the components add up to
        // at most 60 in x and 70 in y. For a target 30 right and 10 down, the result is 30 * 60 /
        // 40 = 45 and 10 * 70 / 40 = 17.
        if (tx == x && ty == y) {
            return res;
        }
        res[0] = (tx - x) * 60 / (((tx - x < 0) ? -(tx - x) : (tx - x)) + ((ty - y < 0) ? -(ty - y) : (ty - y)));
        res[1] = (ty - y) * 70 / (((tx - x < 0) ? -(tx - x) : (tx - x)) + ((ty - y < 0) ? -(ty - y) : (ty - y)));
        return res;
    }
}
