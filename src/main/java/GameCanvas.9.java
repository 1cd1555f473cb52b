/*
 * Static helpers for a MIDP canvas that draw a game screen and drive sound and vibration. The
 * drawing helpers paint a tiled background around an overlay image, a title bar, and a rotated
 * outline with everything outside it blacked out. They also paint a row of numbered slot sprites
 * at y 276, which slide sideways and cross-fade while Actor is frozen or mirrored. All drawing
 * goes through the static Graphics g, so g must be set before any draw method runs. The sound
 * helpers route through startSound and record the current looping sound in lastEvent and
 * autoRepeat.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
        implements Runnable, GameListener {

    private static int[][] dataTables;
    private static String[] texts;
    /**
     * Indexed by sound event: column 0 is the first argument and column 1 the last argument that
     * startSound passes to Widget.play.
     */
    private static int[][] soundTable;
    /**
     * Ten outline points stored as x,y pairs; drawRotatedPanel scales and rotates the first 20
     * entries with fixedMultiply.
     */
    private static int[] angles;
    private static boolean primaryFlag;
    private static boolean secondaryFlag;
    private static int[] primaryValues;
    private static int[] secondaryValues;
    /**
     * drawBackground resets this to 90 on every call; tiles skip the 60-pixel strip starting here
     * so the overlay shows through.
     */
    private static int bgOffsetX;
    private static Image backgroundImage;
    private static Image overlayImage;
    /**
     * When false, nothing reaches Widget.play or Widget.stop, but stopSound still clears the
     * recorded loop state.
     */
    private static boolean soundEnabled;
    private static boolean hasExtraFlag;
    private static Widget[] widgets;
    private static Actor[] actors;
    static Actor focusSprite;
    private static Entity[] entities;
    /**
     * The title text is drawn only once this equals 20.
     */
    private static int titleBarHeight;
    private static int messageX;
    private static String message2;
    public static Sprite[] sprites2;
    /**
     * When set, the centre slot number is drawn with effect 11 and fadeTimer as its colorTable2
     * value.
     */
    private static boolean fadeOut;
    private static int fadeTimer;
    /**
     * -1 means no recorded sound; setCurrentSound stores the event here and stopSound(0) clears
     * it.
     */
    private static int lastEvent;
    private static boolean autoRepeat;
    public static boolean showDecorations;
    public static int[] sharedValues;
    /**
     * Starts null; every drawing helper uses it, so it must be assigned before they run.
     */
    public static Graphics g = null;
    private static long currentTime;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static Display display;
    private static MIDlet midlet;
    // a quarter turn in the units of the sine lookup
    private static int quarterAngle = 90 * GameCanvas.angleScale / 360;
    /**
     * Next value of currentTime after which vibrate may fire again.
     */
    private static long lastVibrateTime;
    /**
     * Row 11, index 1 receives a 0 to 100 level just before a slot number is drawn with effect 11.
     */
    static int[][] colorTable2;

    /**
     * Nothing is drawn and widget 10 is not updated while Actor reports busy.
     */
    private static void drawGameScene() {
        if (Actor.isBusy())
            return;

        if (!showDecorations) {
            if (Actor.camera == 0) {
                // Widget 10 is steered relative to a base of 57 for camera 0 and 53 for camera 1.
                // Here (decorations hidden) it is held at offsets 0 to 1 from that base; the shown
                // branch further down holds it at offsets 2 to 3.
                if (widgets[10].coord - 57 >= 2) {
                    widgets[10].move(58, 1);
                } else if (widgets[10].coord - 57 == 1) {
                    if (widgets[10].isEnabled())
                        widgets[10].move(57, -1);
                }
            } else if (Actor.camera == 1) {
                if (widgets[10].coord - 53 >= 2) {
                    widgets[10].move(54, 1);
                } else if (widgets[10].coord - 53 == 1) {
                    if (widgets[10].isEnabled())
                        widgets[10].move(53, -1);
                }
            }
        } else {
            int numBones = Actor.getSlotCount();

            // The static layout is used when neither frozen nor mirrored; otherwise the sliding,
            // cross-fading layout below is used.
            if (!Actor.frozen && !Actor.mirrored) {
                Sprite s = sprites2[9];
                s.drawFrame(g, 13, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);

                if (!Actor.isBusy()) {
                    if (fadeOut) {
                        enableEffect(11, false);
                        colorTable2[11][(0 == 0) ? 1 : 0] = fadeTimer;
                    }

                    // Values below 100 use sprite 7 and the rest use sprite 8, with the value mod
                    // 100 as the frame; for example 142 gives sprite 8, frame 42.
                    int fnt = (Actor.slotValues[0] < 100) ? 7 : 8;
                    int num = Actor.slotValues[0] % 100;

                    s = sprites2[fnt];
                    s.drawFrame(g, num, 120, 276, 0, 0, 0);

                    if (fadeOut)
                        disableEffect(11, false);
                }

                // Each further slot is placed 60 pixels farther out, alternating sides: slot 1 at
                // 180, slot 6 at 60, slot 2 at 240 and slot 5 at 0, so the row grows outward from
                // the centre at 120.
                if (numBones > 1) {
                    int fnt = (Actor.slotValues[1] < 100) ? 7 : 8;
                    int num = Actor.slotValues[1] % 100;

                    s = sprites2[fnt];
                    s.drawFrame(g, num, 180, 276, 0, 0, 0);

                    if (numBones > 2) {
                        fnt = (Actor.slotValues[6] < 100) ? 7 : 8;
                        num = Actor.slotValues[6] % 100;

                        s = sprites2[fnt];
                        s.drawFrame(g, num, 60, 276, 0, 0, 0);

                        if (numBones > 3) {
                            fnt = (Actor.slotValues[2] < 100) ? 7 : 8;
                            num = Actor.slotValues[2] % 100;

                            s = sprites2[fnt];
                            s.drawFrame(g, num, 240, 276, 0, 0, 0);

                            if (numBones > 4) {
                                fnt = (Actor.slotValues[5] < 100) ? 7 : 8;
                                num = Actor.slotValues[5] % 100;

                                s = sprites2[fnt];
                                s.drawFrame(g, num, 0, 276, 0, 0, 0);
                            }
                        }
                    }
                }

                if (numBones > 1) {
                    s = sprites2[9];
                    s.drawFrame(g, 14, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                }
            } else {
                Sprite s = sprites2[9];
                s.drawFrame(g, 13, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);

                // c rises from 0 to 100 as timer falls from 60 to 0, and cr is its complement;
                // with timer 30 both are 50.
                int c = ((60 - Actor.timer) * 100) / 60;
                int cr = 100 - c;

                // The whole row is shifted by timer pixels, rightward normally and leftward when
                // mirrored, so it settles at rest when timer reaches 0.
                int x = Actor.timer;
                if (Actor.mirrored)
                    x = -Actor.timer;

                // cangle is the position that shows slot stangle's value at level cr, and crangle
                // is the position drawn at level c. Both stay 0 when there are fewer than two
                // slots.
                int cangle = 0;
                int crangle = 0;
                int stangle = 0;
                if (!Actor.mirrored) {
                    // With 5 or more slots the base choice is crangle 2 and cangle 4; the switch
                    // then changes only stangle for 5 and 6.
                    if (numBones >= 5) {
                        crangle = 2;
                        cangle = 4;
                        stangle = 4;
                    }

                    switch (numBones) {
                        default:
                            break;
                        case 5:
                            stangle = 2;
                            break;
                        case 2:
                            crangle = 1;
                            cangle = 6;
                            stangle = 1;
                            break;
                        case 3:
                            crangle = 1;
                            cangle = 5;
                            stangle = 1;
                            break;
                        case 4:
                            crangle = 2;
                            cangle = 5;
                            stangle = 2;
                            break;
                        case 6:
                            stangle = 3;
                            break;
                    }
                } else {
                    // In the mirrored case, 2 slots means cangle 2, which shows slot 0's value.
                    if (numBones >= 5) {
                        cangle = 3;
                        crangle = 5;
                        stangle = 3;
                    }

                    switch (numBones) {
                        default:
                            break;
                        case 2:
                            cangle = 2;
                            stangle = 0;
                            crangle = 0;
                            break;
                        case 3:
                            cangle = 2;
                            crangle = 6;
                            stangle = 6;
                            break;
                        case 4:
                            cangle = 3;
                            crangle = 6;
                            stangle = 6;
                            break;
                        case 5:
                            stangle = 5;
                            break;
                    }
                }

                // Positions map to x = 120, 180, 240, 300 for i 0 to 3 and to x = -60, 0, 60 for i
                // 4 to 6. The off-screen entry on the side the row slides away from is skipped: 3
                // when frozen and 4 when mirrored.
                for (int i = 0; i < 7; i++) {
                    if (i == 3 && Actor.frozen)
                        continue;
                    if (i == 4 && Actor.mirrored)
                        continue;

                    int xof = 0;

                    if (i <= 3)
                        xof = 120 + (60 * i);
                    else
                        xof = 120 - (60 * (7 - i));

                    // Empty slots (value -1) are skipped, except the cangle position, which
                    // borrows stangle's value.
                    if (Actor.slotValues[i] > -1 || i == cangle) {
                        if (i == cangle) {
                            enableEffect(11, false);
                            colorTable2[11][(0 == 0) ? 1 : 0] = cr;

                            int fnt = (Actor.slotValues[stangle] < 100) ? 7 : 8;
                            int num = Actor.slotValues[stangle] % 100;

                            s = sprites2[fnt];
                            s.drawFrame(g, num, xof + x, 276, 0, 0, 0);
                        } else {
                            if (i == crangle) {
                                enableEffect(11, false);
                                colorTable2[11][(0 == 0) ? 1 : 0] = c;
                            }

                            // The crangle position is drawn at level c; other positions are drawn
                            // without the effect.
                            int fnt = (Actor.slotValues[i] < 100) ? 7 : 8;
                            int num = Actor.slotValues[i] % 100;

                            s = sprites2[fnt];
                            s.drawFrame(g, num, xof + x, 276, 0, 0, 0);

                            if (i == cangle || i == crangle)
                                disableEffect(11, false);
                            continue;
                        }

                        // Reached only from the cangle branch, because the other branch continues
                        // before this line.
                        disableEffect(11, false);
                    }
                }

                // A closing frame is drawn over the row: 16 when mirrored, 15 otherwise.
                if (Actor.mirrored) {
                    s = sprites2[9];
                    s.drawFrame(g, 16, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                } else {
                    s = sprites2[9];
                    s.drawFrame(g, 15, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                }
            }

            // The decorations-shown counterpart to the steering above: a coord at base+2 or less
            // calls move(base+3, 1), and at base+3 an enabled widget calls move(base+2, -1).
            if (Actor.camera == 0) {
                if (widgets[10].coord - 57 < 2) {
                    widgets[10].move(60, 1);
                } else if (widgets[10].coord - 57 == 3) {
                    if (widgets[10].isEnabled())
                        widgets[10].move(59, -1);
                }
            } else if (Actor.camera == 1) {
                if (widgets[10].coord - 53 < 2) {
                    widgets[10].move(56, 1);
                } else if (widgets[10].coord - 53 == 3) {
                    if (widgets[10].isEnabled())
                        widgets[10].move(55, -1);
                }
            }
        }

        // Runs on every non-busy call in both modes, after any move request.
        widgets[10].update();
    }

    private static void drawSideMarkers(int anchor, int yPos) {
        Sprite s = sprites2[9];
        s.drawFrame(g, 78, -32, yPos, 0, 0, 0);
        s = sprites2[10];
        s.drawFrame(g, 4, -32, yPos, 0, 0, 0);
    }

    /**
     * Tiles backgroundImage in 14-pixel steps around the overlay. Each region is set as a clip
     * first, so whole tiles can overrun its edges.
     */
    private static void drawBackground() {
        bgOffsetX = 90;

        int rx = bgOffsetX;

        setClip(g, 0, 0, screenWidth, 222);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at (90,
        // 0).
        drawImage(g, overlayImage, bgOffsetX, 0, 20);

        setClip(g, 0, 0, rx, 222);
        for (int i = 0; i < screenHeight; i += 14) {
            // Runs leftward from 76 down to -8, so the last tile overlaps the left screen edge.
            for (int j = bgOffsetX - 14; j > -14; j -= 14) {
                drawImage(g, backgroundImage, j, i, 20);
            }
        }

        setClip(g, bgOffsetX + 60, 0, screenWidth - bgOffsetX + 60, 222);
        for (int i = 0; i < screenHeight; i += 14) {
            for (int j = bgOffsetX + 60; j < screenWidth + 14; j += 14) {
                drawImage(g, backgroundImage, j, i, 20);
            }
        }

        // Covers the band from y 222 to the bottom of the screen across its full width.
        setClip(g, 0, 222, screenWidth, screenHeight - 222);
        for (int i = 222; i <= screenHeight; i += 14) {
            for (int j = 0; j <= screenWidth; j += 14) {
                drawImage(g, backgroundImage, j, i, 20);
            }
        }

        setClip(g, 0, 0, screenWidth, 0);
        for (int i = 0; i <= 14; i += 14) {
            for (int j = 0; j <= screenWidth; j += 14) {
                drawImage(g, backgroundImage, j, i, 20);
            }
        }

        // Restores the full-screen clip so later drawing is not cut off.
        setClip(g, 0, 0, screenWidth, screenHeight);
    }

    private static void drawTitle() {
        g.setColor(0x0000000);
        // A black rectangle one pixel taller on each side frames the blue bar of height
        // titleBarHeight at y 50.
        fillRectAt(g, 0, 49, screenWidth, titleBarHeight + 2);
        g.setColor(0x101070);
        fillRectAt(g, 0, 50, screenWidth, titleBarHeight);

        if (titleBarHeight == 20 && message2 != null) {
            drawFormattedText(1, 4, message2, messageX, 60, 6);
        }
    }

    // Rotates and scales the outline in angles, then blacks out everything outside it
    private static void drawRotatedPanel(int a, int b, int xOffset, int yOffset, int zOffset) {
        // The buffer must hold at least 22 ints: ten x,y points plus a copy of the first point.
        int v[] = Sprite.allocBuffer(null);

        int sin = sineValue(b);
        // Cosine is taken as the sine of a quarter turn minus b, so a single lookup serves both.
        int cos = sineValue(quarterAngle - b);

        for (int i = 0; i < 10; ++i) {
            int v1 = fixedMultiply(angles[i << 1], a);
            int v2 = fixedMultiply(angles[(i << 1) + 1], a);

            v[i << 1]       = fixedToInt(fixedMultiply(v1, sin) - fixedMultiply(v2, cos)) + xOffset;
            v[(i << 1) + 1] = fixedToInt(fixedMultiply(v1, cos) + fixedMultiply(v2, sin)) + yOffset;
        }

        // Repeats point 0 after point 9 to close the ring.
        v[20]   = v[0];
        v[21] = v[1];

        // Entries 0 to 3 hold the buffer offsets of the leftmost, topmost, rightmost and
        // bottommost points. Only even-numbered points (0, 2, 4, 6 and 8) are scanned, so every
        // offset is a multiple of 4.
        int edge[] = {0, 0, 0, 0, 0};

        for (int i = 2; i < 10; i += 2) {
            if (v[i << 1]       < v[edge[0]])    edge[0] = i << 1;
            if (v[i << 1]       > v[edge[2]])    edge[2] = i << 1;
            if (v[(i << 1) + 1] < v[edge[1] + 1]) edge[1] = i << 1;
            if (v[(i << 1) + 1] > v[edge[3] + 1]) edge[3] = i << 1;
        }

        g.setColor(0);

        // Bounding-box corners, read as (x of one extreme, y of another): top-left, top-right,
        // bottom-right and bottom-left.
        int q[][] = {
                {edge[0], edge[1]},
                {edge[2], edge[1]},
                {edge[2], edge[3]},
                {edge[0], edge[3]}
        };

        // Wraps the list so the last pass pairs the bottom extreme with the left one.
        edge[4] = edge[0];

        for (int i = 0; i < 4; ++i) {
            // t is two points ahead of the current extreme. This assumes consecutive extremes are
            // two or four points apart along the ring.
            int t = (edge[i] + 4) % 20;

            // If the next extreme is two points ahead, two triangles fill between the box corner
            // and the outline; otherwise four triangles use t as the middle point.
            if (t == edge[i + 1]) {
                g.fillTriangle(v[q[i][0]], v[q[i][1] + 1], v[edge[i]],       v[edge[i] + 1],     v[edge[i + 1]],     v[edge[i + 1] + 1]);
                g.fillTriangle(v[edge[i] + 2], v[edge[i] + 2 + 1], v[edge[i]], v[edge[i] + 1], v[edge[i + 1]], v[edge[i + 1] + 1]);
            } else {
                g.fillTriangle(v[q[i][0]], v[q[i][1] + 1], v[edge[i]],       v[edge[i] + 1],     v[t],     v[t + 1]);
                g.fillTriangle(v[edge[i] + 2], v[edge[i] + 2 + 1], v[edge[i]], v[edge[i] + 1], v[t],     v[t + 1]);

                g.fillTriangle(v[q[i][0]], v[q[i][1] + 1], v[edge[i + 1]],     v[edge[i + 1] + 1], v[t],     v[t + 1]);
                g.fillTriangle(v[t + 2], v[t + 2 + 1], v[edge[i + 1]], v[edge[i + 1] + 1], v[t],     v[t + 1]);
            }
        }

        // Four rectangles black out everything left of, above, right of and below the outline's
        // bounding box.
        fillRectAt(g, 0, 0, v[edge[0]], screenHeight);
        fillRectAt(g, v[edge[0]], 0, v[edge[2]] - v[edge[0]], v[edge[1] + 1]);
        fillRectAt(g, v[edge[2]], 0, (0 + screenWidth - v[edge[2]]), screenHeight);
        fillRectAt(g, v[edge[0]], v[edge[3] + 1], v[edge[2]] - v[edge[0]], (0 + screenHeight - v[edge[3] + 1]));
    }

    /**
     * Plays once without touching lastEvent or autoRepeat.
     */
    public static void playSound(int soundEvent) {
        startSound(soundEvent, false);
    }

    private static void setCurrentSound(int soundEvent, boolean doLoop) {
        lastEvent = soundEvent;
        autoRepeat = doLoop;
        startSound(soundEvent, doLoop);
    }

    private static void startSound(int soundEvent, boolean doLoop)
    {
        if(!soundEnabled || soundEvent == -1)
            return;

        // Passes 0 as the third argument for a looping sound and 1 for a single play.
        Widget.play(soundTable[soundEvent][0], soundEvent, (doLoop) ? 0 : 1, 100, soundTable[soundEvent][1]);

    }

    private static void stopSound(int soundEvent) {
        if(soundEnabled) {
            Widget.stop(soundEvent);
        }
        // Only stopping event 0 clears the recorded looping sound.
        if (soundEvent == 0) {
            autoRepeat = false;
            lastEvent = -1;
        }
    }

    private static void stopAllSounds() {
        autoRepeat = false;
        lastEvent = -1;
        stopSound(0);
        stopSound(1);

    }

    public static void vibrate(int length) {
        if((hasExtraFlag))  {
            // Vibrates at most once per 200 units of currentTime: a buzz at 1000 blocks further
            // calls until currentTime exceeds 1200.
            if(lastVibrateTime<currentTime) {
                display.vibrate(length);
                lastVibrateTime = currentTime+200L;
            }
        }
    }
}
