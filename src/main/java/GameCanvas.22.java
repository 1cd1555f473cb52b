/*
 * Runs a timed target-shooting sequence and a board display on a MIDP Canvas, and keeps all
 * progress in static fields that every method shares. Each frame, updateGameState2 advances the
 * levelStep machine by frameDelta milliseconds. The machine runs a camera slide in, then a play
 * phase that spawns enemies, moves the aim and fires bullets, then a results sequence, a slide
 * back out and a state change. drawOverlay paints from the same fields, so it should follow the
 * update of the same frame. updateCrosshair turns aimAngle, the lane blend and the camera offset
 * into the cursor2 position that bullets aim at. drawGrid, drawCells and the two finder methods
 * read gridSize and blockInfo to draw and query the board.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances of this canvas read and write one shared game state.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    private static boolean paused;
    private static boolean wasPaused;
    private static int[][] intensitySteps;
    /**
     * Rows are indexed by loadStep while autoMode is on. Columns 0, 1 and 4 go to showPopup as
     * they are, and columns 2 and 3 become booleans by comparison with 1.
     */
    private static int[][] cameraLayouts;
    private static int[] spriteIndex;
    private static int[] tileIndex;
    private static String[] labels2;
    private static int[][] levelData;
    /**
     * Indexed by lane 0 or 1. Column 0 feeds colorBase, column 1 feeds colorR and column 2 feeds
     * aimLimit.
     */
    private static int[][] typeParams;
    private static boolean loaded;
    private static boolean dataChanged;
    private static byte[] byteTable;
    private static Sprite font;
    private static Sprite hudSprite;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewOffset;
    private static Image backgroundImage;
    private static Actor[] effects;
    private static byte[] stateBytes;
    private static Actor[] pickups;
    private static String statusMessage;
    private static int[][] scoreTable;
    /**
     * Counts every hit, including those made in autoMode, and decides how many of the sixteen hit
     * icons are filled.
     */
    private static int totalHits;
    private static boolean[] states;
    private static Actor[] obstacles;
    public static final int[] customPalette;
    /**
     * Phase of updateGameState2: 0 slides in, 1 arms the spawn timers, 2 plays, 5 shows results, 3
     * slides out and 4 leaves. The numbers do not follow the running order.
     */
    private static int levelStep;
    /**
     * Milliseconds spent in the current slide phase; it also accumulates during play.
     */
    private static int levelSub;
    /**
     * Milliseconds left in the 250 ms blend from prevLane to laneIndex; it is set to -1 when a
     * blend finishes.
     */
    private static int laneFade;
    /**
     * Enemies currently out of the free pool. This count scales the spawn interval.
     */
    private static int activeEnemies;
    /**
     * Milliseconds until the next spawn from the left side; a negative value requests a spawn.
     */
    private static int leftSpawnCountdown;
    private static int rightSpawnCountdown;
    /**
     * Enemies spawned this round. Spawning stops at 16, and the round ends when it is 16 and
     * activeEnemies is 0.
     */
    private static int spawnedEnemies;
    /**
     * Current lane, clamped to 0 or 1. prevLane differs from it only while a blend is running.
     */
    private static int laneIndex;
    private static int prevLane;
    /**
     * Aim direction in degrees. Turning by input keeps it within 90 ± aimLimit.
     */
    private static int aimAngle;
    /**
     * Radius of the cursor around its base point in updateCrosshair, blended between lanes.
     */
    private static int colorR;
    private static int aimLimit;
    /**
     * Vertical offset of the cursor base point, blended between lanes in the same way as colorR.
     */
    private static int colorBase;
    /**
     * Step of the results sequence that runs while levelStep is 5.
     */
    private static int cinematicPhase;
    private static int hits;
    /**
     * Counts each shot fired outside autoMode. When the round ends, hits is subtracted, so it then
     * holds the shots that hit nothing.
     */
    private static int missedShots;
    /**
     * Alpha from 0 to 255 for the results fade in and fade out, placed in the top byte of the fill
     * colour.
     */
    private static int fadeCount;
    /**
     * X position of the line of result text that is currently sliding in.
     */
    private static int typeInc;
    /**
     * Milliseconds since the last isFireBitSet input in autoMode; once it passes 1000 a blinking
     * prompt appears.
     */
    private static int idleTime;
    /**
     * Fixed pool of 20 enemies. statusText[19] holds the slot state: 100 free, 101 moving and
     * hittable, 103 hit and animating, 102 after that animation or after a near miss.
     */
    private static Actor[] enemies;
    /**
     * Up to 10 shots in flight; a null slot is free.
     */
    private static Actor[] bullets;
    /**
     * Aim marker. Its pixel x and y relative to the player set each new bullet's travel offset.
     */
    private static Actor cursor2;
    /**
     * Guided sequence: input steps loadStep instead of turning the aim, and no enemies spawn.
     */
    private static boolean autoMode;
    /**
     * Step of the guided sequence. It indexes cameraLayouts and is added to the popup id.
     */
    private static int loadStep;
    /**
     * Cells per board side. It is also the number of blockInfo entries that are read.
     */
    private static int gridSize;
    /**
     * One row per piece: [0] is its state, [1] its column and [2] its row.
     */
    private static int[][] blockInfo;
    /**
     * When set, pieces switch between two sprite frames every 256 ms.
     */
    private static boolean blinkHint;
    private static Node[] nodes;
    /**
     * Its offsetX and offsetY carry the camera slide and shift the crosshair.
     */
    private static Actor activeObject2;
    static Actor[] actors;
    static Actor player;
    private static Image overlayImage;
    /**
     * While true, all blinking highlights and prompts are suppressed.
     */
    private static boolean hintShown;
    /**
     * When not -1, the results screen does not leave on input and resets stateTimer instead.
     */
    public static int returnState;
    /**
     * Index 3 lays out the result text; index 9 draws the hit icons and the board pieces.
     */
    public static Sprite[] sprites2;
    public static int stateTimer;
    // Game screen
    public static Graphics screenGraphics = null;
    static int screenWidth = 240;
    static int screenHeight = 320;
    /**
     * Milliseconds since the previous frame; every timer in this class advances by it.
     */
    static int frameDelta;
    // Angle scale
    private static int angleScale = 256;
    /**
     * 90 degrees on the 256-step angle scale, which is 64. sineValue(angle90 - a) is used as the
     * cosine of a.
     */
    private static int angle90 = 90 * angleScale / 360;

    /**
     * Runs one frame of the levelStep machine and advances every timer by frameDelta milliseconds.
     */
    private static void updateGameState2() {
        switch (levelStep) {
            case 0:
                // Slides the camera offsets linearly toward (42, -310) over 2000 ms. (levelSub <<
                // 8) / 2000 is the elapsed share in 256ths, so at levelSub 1000 it is 128, which
                // is half of each distance.
                levelSub += frameDelta;
                activeObject2.offsetX =
                        fixedToInt((levelSub << 8) / 2000 * 42);
                activeObject2.offsetY =
                        fixedToInt((levelSub << 8) / 2000 * -310);
                // Input skips the slide by forcing the end time.
                if (isFireBitSet(5) || isFireBitSet(11)) {
                    levelSub = 2000;
                }
                // The slide also ends once either offset reaches its target. Both offsets are then
                // set exactly to the target, so rounding cannot leave them short.
                if (levelSub >= 2000 ||
                        (activeObject2.offsetX < 0 ? -activeObject2.offsetX :
                                activeObject2.offsetX) >= 42 ||
                        (activeObject2.offsetY < 0 ? -activeObject2.offsetY :
                                activeObject2.offsetY) >= 310) {
                    levelStep = 1;
                    activeObject2.offsetX = 42;
                    activeObject2.offsetY = -310;
                    levelSub = 0;
                }
                break;
            case 1:
                // Lasts one frame: it places the crosshair and arms both spawn timers. With no
                // enemies active each timer falls between 750 and 1350 ms, and the range scales
                // with activeEnemies + 1, so with 2 active it is 2250 to 4050.
                levelStep = 2;
                updateCrosshair();
                leftSpawnCountdown =
                        randomRange(750 * (activeEnemies + 1), 1350 * (activeEnemies + 1));
                rightSpawnCountdown =
                        randomRange(750 * (activeEnemies + 1), 1350 * (activeEnemies + 1));
                break;
            case 2:
                leftSpawnCountdown -= frameDelta;
                rightSpawnCountdown -= frameDelta;
                levelSub += frameDelta;
                // Blend the aim position between the previous and the new lane
                if (prevLane != laneIndex) {
                    // laneFade counts down from 250, and each blended value is a -
                    // (laneFade/250)·(a - p). At 250 it equals the old lane's value and at 0 the
                    // new one; for example p 40, a 100 and laneFade 125 give 70.
                    if ((laneFade -= frameDelta) < 0) {
                        // Ending the blend sets prevLane equal to laneIndex, which allows firing
                        // again, and copies the exact target values.
                        laneFade = -1;
                        prevLane = laneIndex;
                        colorBase = typeParams[laneIndex][0];
                        colorR = typeParams[laneIndex][1];
                    } else {
                        int p = typeParams[prevLane][0];
                        int ph = typeParams[prevLane][1];
                        int a = typeParams[laneIndex][0];
                        int ah = typeParams[laneIndex][1];
                        colorBase = a -
                                fixedToInt((laneFade << 8) / 250 * (a - p));
                        colorR =
                                ah - fixedToInt((laneFade << 8) / 250 * (ah - ph));
                    }
                    updateCrosshair();
                }
                if (!autoMode) {
                    // While a spawn is due and fewer than 16 have spawned, the loop takes the
                    // first free slot (state 100) and stops. Otherwise it returns to the pool any
                    // slot that is not free, not in its hit animation, and has statusText[9] at 0.
                    for (int i = 0; i < 20; i++) {
                        if (spawnedEnemies < 16 &&
                                (leftSpawnCountdown < 0 || rightSpawnCountdown < 0)) {
                            if (enemies[i].statusText[19] == 100) {
                                activeEnemies++;
                                spawnedEnemies++;
                                enemies[i].statusText[19] = 101;
                                // A left spawn starts beyond the left side with target x
                                // statusText[10] a screen width plus 72 px to the right; a right
                                // spawn mirrors this. worldY lies 340 px or 385 px beyond
                                // player.worldY. The targets are in pixels, while world values are
                                // shifted by 8 bits.
                                if (leftSpawnCountdown < 0) {
                                    enemies[i].worldX =
                                            player.worldX - ((42 + (screenWidth >> 1) +
                                                    30) << 8);
                                    enemies[i].worldY =
                                            player.worldY - (-340 << 8);
                                    enemies[i].statusText[10] =
                                            fixedToInt(enemies[i].worldX) + screenWidth +
                                                    42 + 30;
                                    enemies[i].statusText[11] =
                                            fixedToInt(enemies[i].worldY);
                                } else if (rightSpawnCountdown < 0) {
                                    enemies[i].worldX =
                                            player.worldX + (((screenWidth >> 1) - 42 +
                                                    30) << 8);
                                    enemies[i].worldY =
                                            player.worldY - (-385 << 8);
                                    enemies[i].statusText[10] =
                                            fixedToInt(enemies[i].worldX) - screenWidth -
                                                    42 - 30;
                                    enemies[i].statusText[11] =
                                            fixedToInt(enemies[i].worldY);
                                }
                                enemies[i].setAction(1);
                                break;
                            }
                        } else {
                            if (enemies[i].statusText[19] != 100 &&
                                    enemies[i].statusText[19] != 103 &&
                                    enemies[i].statusText[9] == 0) {
                                activeEnemies--;
                                enemies[i].statusText[19] = 100;
                            }
                        }
                    }
                }
                // The round is over once all 16 have spawned and none remain in play. missedShots
                // counted every manual shot, so subtracting hits leaves the misses: 20 shots with
                // 16 hits leave 4.
                if (spawnedEnemies >= 16 && activeEnemies == 0) {
                    levelSub = 0;
                    levelStep = 5;
                    missedShots -= hits;
                    break;
                }
                // Only one expired timer is rearmed per frame. If both expired, the right one
                // stays negative and is rearmed on the next frame.
                if (leftSpawnCountdown < 0) {
                    leftSpawnCountdown =
                            randomRange(750 * (activeEnemies + 1), 1350 * (activeEnemies + 1));
                } else if (rightSpawnCountdown < 0) {
                    rightSpawnCountdown =
                            randomRange(750 * (activeEnemies + 1), 1350 * (activeEnemies + 1));
                }
                // In autoMode each input advances loadStep, and some steps act: 3 moves to lane 1,
                // 4 moves to lane 0, 6 fires one shot and 8 ends the guided mode.
                if (autoMode) {
                    idleTime += frameDelta;
                    if (isFireBitSet(5) || isFireBitSet(11)) {
                        idleTime = 0;
                        switch (++loadStep) {
                            case 3: {
                                int oldLane = laneIndex;
                                if (++laneIndex > 1) {
                                    laneIndex = 1;
                                }
                                if (oldLane != laneIndex) {
                                    // Mirroring the remaining time makes a switch during a blend
                                    // start from where that blend stands; 100 ms left out of 250
                                    // becomes 150.
                                    laneFade = 250 - laneFade;
                                    prevLane = oldLane;
                                }
                                aimLimit = typeParams[laneIndex][2];
                                updateCrosshair();
                                break;
                            }
                            case 4: {
                                int oldLane = laneIndex;
                                if (--laneIndex < 0) {
                                    laneIndex = 0;
                                }
                                if (oldLane != laneIndex) {
                                    laneFade = 250 - laneFade;
                                    prevLane = oldLane;
                                }
                                aimLimit = typeParams[laneIndex][2];
                                updateCrosshair();
                                break;
                            }
                            case 6: {
                                // Same shot setup as manual firing below, except that it is not
                                // counted in missedShots and does not wait for the lane blend to
                                // finish.
                                int[] d3 = Sprite.getParamBuffer((int[]) null);
                                for (int i = 0; i < 10; i++) {
                                    if (bullets[i] == null) {
                                        d3[0] = 201;
                                        d3[1] = -100;
                                        d3[2] = player.x;
                                        d3[3] = player.y;
                                        bullets[i] = Actor.create(1, d3);
                                        bullets[i].initialize();
                                        bullets[i].statusText[2] = player.worldX;
                                        bullets[i].statusText[3] = player.worldY;
                                        bullets[i].statusText[4] =
                                                cursor2.x - player.x;
                                        bullets[i].statusText[5] =
                                                cursor2.y - player.y;
                                        bullets[i].statusText[6] = 0;
                                        bullets[i].statusText[7] =
                                                computeCost(Widget.baseSpeed, 300,
                                                        bullets[i].statusText[5]);
                                        bullets[i].statusText[11] = laneIndex;
                                        bullets[i].statusText[10] = 1;
                                        bullets[i].worldX = player.worldX +
                                                (bullets[i].statusText[4] << 8);
                                        bullets[i].worldY = player.worldY +
                                                (bullets[i].statusText[5] << 8);
                                        bullets[i].statusText[0] =
                                                bullets[i].statusText[2];
                                        bullets[i].statusText[1] =
                                                bullets[i].statusText[3];
                                        break;
                                    }
                                }
                                break;
                            }
                            case 8:
                                autoMode = false;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // The aim turns at 2·aimLimit degrees per second, so one second sweeps the
                    // whole 90 ± aimLimit range. frameDelta is capped at 200, so a long stall
                    // turns the aim by at most 0.2 s worth.
                    if (isBitSet(3) || isBitSet(10)) {
                        aimAngle += fixedToInt(
                                ((frameDelta < 200 ? frameDelta : 200) << 8) / 1000 *
                                        (aimLimit << 1));
                        if (aimAngle > 90 + aimLimit) {
                            aimAngle = 90 + aimLimit;
                        }
                        updateCrosshair();
                    }
                    if (isBitSet(4) || isBitSet(12)) {
                        aimAngle -= fixedToInt(
                                ((frameDelta < 200 ? frameDelta : 200) << 8) / 1000 *
                                        (aimLimit << 1));
                        if (aimAngle < 90 - aimLimit) {
                            aimAngle = 90 - aimLimit;
                        }
                        updateCrosshair();
                    }
                    // isBitSet(1) or isBitSet(8) steps toward lane 0, and isBitSet(2) or
                    // isBitSet(14) steps toward lane 1. Each change reloads aimLimit from
                    // typeParams but leaves aimAngle unchanged.
                    if (isBitSet(1) || isBitSet(8)) {
                        int oldLane = laneIndex;
                        if (--laneIndex < 0) {
                            laneIndex = 0;
                        }
                        if (oldLane != laneIndex) {
                            laneFade = 250 - laneFade;
                            prevLane = oldLane;
                        }
                        aimLimit = typeParams[laneIndex][2];
                        updateCrosshair();
                    }
                    if (isBitSet(2) || isBitSet(14)) {
                        int oldLane = laneIndex;
                        if (++laneIndex > 1) {
                            laneIndex = 1;
                        }
                        if (oldLane != laneIndex) {
                            laneFade = 250 - laneFade;
                            prevLane = oldLane;
                        }
                        aimLimit = typeParams[laneIndex][2];
                        updateCrosshair();
                    }
                    // Firing requires the lane blend to be finished. The shot takes the first null
                    // slot; if all 10 are busy, nothing is fired and nothing is counted.
                    if ((isFireBitSet(5) || isFireBitSet(11)) &&
                            laneIndex == prevLane) {
                        int[] d3 = Sprite.getParamBuffer((int[]) null);
                        for (int i = 0; i < 10; i++) {
                            if (bullets[i] == null) {
                                missedShots++;
                                d3[0] = 201;
                                d3[1] = -100;
                                d3[2] = player.x;
                                d3[3] = player.y;
                                bullets[i] = Actor.create(1, d3);
                                bullets[i].initialize();
                                // [2..3] keep the start in world units and [4..5] the pixel offset
                                // from player to cursor2. [6] starts at 0 and runs toward the
                                // limit [7], which computeCost derives from the vertical offset.
                                // [11] records the lane, and [10] is 1 while the shot can hit.
                                // worldX and worldY start at the cursor point.
                                bullets[i].statusText[2] = player.worldX;
                                bullets[i].statusText[3] = player.worldY;
                                bullets[i].statusText[4] =
                                        cursor2.x - player.x;
                                bullets[i].statusText[5] =
                                        cursor2.y - player.y;
                                bullets[i].statusText[6] = 0;
                                bullets[i].statusText[7] =
                                        computeCost(Widget.baseSpeed, 300,
                                                bullets[i].statusText[5]);
                                bullets[i].statusText[11] = laneIndex;
                                bullets[i].statusText[10] = 1;
                                bullets[i].worldX = player.worldX +
                                        (bullets[i].statusText[4] << 8);
                                bullets[i].worldY = player.worldY +
                                        (bullets[i].statusText[5] << 8);
                                bullets[i].statusText[0] =
                                        bullets[i].statusText[2];
                                bullets[i].statusText[1] =
                                        bullets[i].statusText[3];
                                break;
                            }
                        }
                    }
                }
                // Enemies
                for (int i = 0; i < 20; i++) {
                    // An enemy whose hit animation has finished moves to state 102 with action 2.
                    enemies[i].update();
                    if (enemies[i].statusText[19] == 103 &&
                            enemies[i].colorPalette.isFinished()) {
                        enemies[i].setAction(2);
                        enemies[i].statusText[19] = 102;
                    }
                }
                // Bullets
                for (int i = 0; i < 10; i++) {
                    if (bullets[i] != null) {
                        // A bullet that has already hit, with statusText[10] at 0, is released
                        // once statusText[6] reaches statusText[7], which a hit sets to 800.
                        if (bullets[i].statusText[10] == 0 &&
                                bullets[i].statusText[6] >=
                                        bullets[i].statusText[7]) {
                            bullets[i].release();
                            bullets[i] = null;
                        } else {
                            bullets[i].update();
                            // Fills Actor.hitBox with this bullet's bounds. The tests below treat
                            // indices 0 and 2 as the left and right edges, and 1 and 3 as the top
                            // and bottom.
                            bullets[i].colorPalette.sprite.getFrameBounds(Actor.hitBox, 3,
                                    bullets[i].x, bullets[i].y, 0);
                            for (int j = 0; j < 20; j++) {
                                if (enemies[j].statusText[19] == 101) {
                                    boolean step21 = true;
                                    // step21 is false when the enemy is short of its
                                    // statusText[10] x and the bullet is in lane 1, or past it and
                                    // the bullet is in lane 0. Such a pair never counts as a hit.
                                    if ((fixedToInt(enemies[j].worldX) <
                                            enemies[j].statusText[10] &&
                                            bullets[i].statusText[11] == 1) ||
                                            (fixedToInt(enemies[j].worldX) >
                                                    enemies[j].statusText[10] &&
                                                    bullets[i].statusText[11] == 0)) {
                                        step21 = false;
                                    }
                                    enemies[j].colorPalette.sprite.setVariant(
                                            enemies[j].statusText[1]);
                                    enemies[j].colorPalette.sprite
                                            .getAnimationBounds(Actor.targetBox,
                                                    enemies[j].colorPalette.animation,
                                                    enemies[j].colorPalette.frame,
                                                    enemies[j].x, enemies[j].y, 0);
                                    // A hit needs the boxes to overlap strictly; touching edges do
                                    // not count. The enemy enters state 103 with an animation
                                    // picked by lane (87 for lane 0, 86 for lane 1), and the
                                    // bullet stops hitting and gets a limit of 800.
                                    if (step21 && bullets[i].statusText[10] == 1 &&
                                            Actor.hitBox[0] < Actor.targetBox[2] &&
                                            Actor.hitBox[2] > Actor.targetBox[0] &&
                                            Actor.hitBox[1] < Actor.targetBox[3] &&
                                            Actor.hitBox[3] > Actor.targetBox[1]) {
                                        totalHits++;
                                        hits++;
                                        enemies[j].setAction(0);
                                        enemies[j].statusText[19] = 103;
                                        enemies[j].colorPalette
                                                .setAnimation(87 - bullets[i].statusText[11],
                                                        1);
                                        bullets[i].statusText[9] = 1;
                                        bullets[i].statusText[10] = 0;
                                        bullets[i].statusText[6] = 0;
                                        bullets[i].statusText[7] = 800;
                                        bullets[i].colorPalette.setAnimation(3, 1);
                                        // This break skips the j == 19 reset, so statusText[9]
                                        // stays 1 into the next frame, when the near-miss check
                                        // runs against every enemy.
                                        break;
                                    }
                                    // Near miss: after a hit, any moving enemy whose box lies less
                                    // than 20 px to either side of the bullet's box switches to
                                    // action 2. When step21 is false, this happens only if
                                    // randomRange(0, 3) returns 0.
                                    if (bullets[i].statusText[10] == 0 &&
                                            bullets[i].statusText[9] == 1 &&
                                            (Actor.hitBox[2] < Actor.targetBox[0] &&
                                                    Actor.targetBox[0] -
                                                            Actor.hitBox[2] < 20
                                                    ||
                                                    Actor.hitBox[0] >
                                                            Actor.targetBox[2] &&
                                                            Actor.hitBox[0] -
                                                                    Actor.targetBox[2] < 20
                                            ) && (step21 ||
                                            randomRange(0, 3) == 0)) {
                                        enemies[j].setAction(2);
                                        enemies[j].statusText[19] = 102;
                                    }
                                }
                                // statusText[9] is cleared after one full pass, so the near-miss
                                // test covers one frame per hit.
                                if (j == 19) {
                                    bullets[i].statusText[9] = 0;
                                }
                            }
                        }
                    }
                }
                break;
            case 5:
                // Results screen
                switch (cinematicPhase) {
                    case 0:
                        // 255 * frameDelta >> 10 multiplies before shifting, giving about 255 per
                        // 1024 ms; 40 ms adds 9. Once past 255, the first heading is laid out and
                        // starts half a Sprite.fontSprite beyond the right edge.
                        if ((fadeCount += 255 * frameDelta >> 10) > 255) {
                            sprites2[3].layoutText(decodeString(1731).toUpperCase(), null);
                            typeInc =
                                    screenWidth + (Sprite.fontSprite >> 1);
                            cinematicPhase++;
                        }
                        break;
                    case 1:
                        // Slides the current line left by 250 px per 1024 ms until it reaches the
                        // centre, then lays out the next heading and restarts it from the right.
                        if ((typeInc -= 250 * frameDelta >> 10) <=
                                screenWidth >> 1) {
                            sprites2[3].layoutText(decodeString(1732).toUpperCase(), null);
                            typeInc =
                                    screenWidth + (Sprite.fontSprite >> 1);
                            cinematicPhase++;
                        }
                        break;
                    case 2:
                        if ((typeInc -= 250 * frameDelta >> 10) <=
                                screenWidth >> 1) {
                            sprites2[3].layoutText(decodeString(1733).toUpperCase(), null);
                            typeInc =
                                    screenWidth + (Sprite.fontSprite >> 1);
                            cinematicPhase++;
                        }
                        break;
                    case 3:
                        // The last line stops at the centre and waits for input. If returnState is
                        // not -1, input only resets stateTimer and the sequence stays here.
                        if ((typeInc -= 250 * frameDelta >> 10) <=
                                screenWidth >> 1) {
                            typeInc = screenWidth >> 1;
                            if (!isFireBitSet(11) && !isFireBitSet(5)) {
                                break;
                            }
                            if (returnState != -1) {
                                stateTimer = 0;
                                break;
                            }
                            fadeCount = 255;
                            cinematicPhase++;
                        }
                        break;
                    case 4:
                        // Fades back out; case 5 then hands over to the slide-out step.
                        if ((fadeCount -= 255 * frameDelta >> 10) <= 0) {
                            cinematicPhase++;
                        }
                        break;
                    case 5:
                        levelStep = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Mirror of step 0: the offsets run from (42, -310) back to (0, 0) over 2000 ms,
                // and input skips to the end.
                levelSub += frameDelta;
                activeObject2.offsetX =
                        fixedToInt(((2000 - levelSub) << 8) / 2000 * 42);
                activeObject2.offsetY =
                        fixedToInt(((2000 - levelSub) << 8) / 2000 * -310);
                if (isFireBitSet(5) || isFireBitSet(11)) {
                    levelSub = 2000;
                }
                if (levelSub >= 2000) {
                    levelStep = 4;
                    activeObject2.offsetX = 0;
                    activeObject2.offsetY = 0;
                    levelSub = 0;
                }
                break;
            case 4:
                // Clears the offsets again before setState(0) leaves this game.
                activeObject2.offsetX = 0;
                activeObject2.offsetY = 0;
                setState(0);
                break;
        }
    }

    /**
     * Paints the results sequence, the hit icons and the guided-mode popups on screenGraphics,
     * using the fields that updateGameState2 sets.
     */
    private static void drawOverlay() {
        switch (levelStep) {
            default:
                break;
            case 5:
                // Hit percentage, truncated to an integer: 16 hits and 4 misses give 80. With no
                // hits the result is 0 and no division is done.
                int chance =
                        hits == 0 ? 0 : hits * 100 / (hits + missedShots);
                switch (cinematicPhase) {
                    default:
                        break;
                    case 0:
                        // fadeCount goes into the alpha byte over the same 0x773c colour that the
                        // later phases fill solid.
                        fillPalette(fadeCount << 24 | 0x773c);
                        drawTiled(screenGraphics, 0, 0, screenWidth, screenHeight);
                        break;
                    case 1:
                        screenGraphics.setColor(0x773c);
                        fillRectAt(screenGraphics, 0, 0, screenWidth, screenHeight);
                        // Each phase draws the lines already settled at the centre plus the one
                        // sliding in at typeInc. Labels sit at y 100, 170 and 240, each with its
                        // value 19 px below.
                        drawFormattedText(3, 0,
                                decodeString(1731).toUpperCase(),
                                typeInc, 100, 3);
                        drawFormattedText(3, 1,
                                "" + hits,
                                typeInc, 119, 3);
                        break;
                    case 2:
                        screenGraphics.setColor(0x773c);
                        fillRectAt(screenGraphics, 0, 0, screenWidth, screenHeight);
                        drawFormattedText(3, 0,
                                decodeString(1731).toUpperCase(),
                                screenWidth >> 1, 100, 3);
                        drawFormattedText(3, 1,
                                "" + hits,
                                screenWidth >> 1, 119, 3);
                        drawFormattedText(3, 0,
                                decodeString(1732).toUpperCase(),
                                typeInc, 170, 3);
                        drawFormattedText(3, 1,
                                "" + missedShots,
                                typeInc, 189, 3);
                        break;
                    case 3:
                        screenGraphics.setColor(0x773c);
                        fillRectAt(screenGraphics, 0, 0, screenWidth, screenHeight);
                        drawFormattedText(3, 0,
                                decodeString(1731).toUpperCase(),
                                screenWidth >> 1, 100, 3);
                        drawFormattedText(3, 1,
                                "" + hits,
                                screenWidth >> 1, 119, 3);
                        drawFormattedText(3, 0,
                                decodeString(1732).toUpperCase(),
                                screenWidth >> 1, 170, 3);
                        drawFormattedText(3, 1,
                                "" + missedShots,
                                screenWidth >> 1, 189, 3);
                        drawFormattedText(3, 0,
                                decodeString(1733).toUpperCase(),
                                typeInc, 240, 3);
                        drawFormattedText(3, 1,
                                "" + chance + "%",
                                typeInc, 259, 3);
                        // Once the last line arrives, a prompt blinks near the bottom. It shows
                        // while bit 0x100 of the clock is set, so it toggles every 256 ms.
                        if (typeInc <= screenWidth >> 1 &&
                                (System.currentTimeMillis() & 0x100L) != 0L &&
                                !hintShown) {
                            drawFormattedText(3, 0,
                                    decodeString(38).toUpperCase(),
                                    screenWidth >> 1,
                                    screenHeight - 5, 33);
                        }
                        break;
                    case 4:
                        fillPalette(fadeCount << 24 | 0x773c);
                        drawTiled(screenGraphics, 0, 0, screenWidth, screenHeight);
                        break;
                }
        }
        if (levelStep != 0) {
            // Two rows of eight target icons, filled for each hit
            int laneY = 206;
            int laneX = 50;
            for (int n = 0; n < 16; n++) {
                if (n % 8 == 0 && n != 0) {
                    laneY = 206;
                    laneX += 25;
                }
                sprites2[9]
                        .drawFrame(screenGraphics, 73, laneY,
                                laneX, 0, 0, 0);
                // The filled frame is drawn over the empty one for the first totalHits icons.
                if (totalHits > n) {
                    sprites2[9]
                            .drawFrame(screenGraphics, 74,
                                    laneY, laneX, 0, 0, 0);
                }
                laneY -= 25;
            }
        }
        if (autoMode) {
            // The popup id and layout follow loadStep, so cameraLayouts needs a row for every step
            // from 0 to 7; autoMode is already off at step 8.
            showPopup(968 + loadStep,
                    cameraLayouts[loadStep][0],
                    cameraLayouts[loadStep][1],
                    cameraLayouts[loadStep][2] == 1,
                    cameraLayouts[loadStep][3] == 1,
                    cameraLayouts[loadStep][4]);
            // After 1000 ms without input, the prompt blinks 30 px higher than on the results
            // screen.
            if (idleTime > 1000 &&
                    (System.currentTimeMillis() & 0x100L) != 0L) {
                drawFormattedText(3, 0,
                        decodeString(38).toUpperCase(),
                        screenWidth >> 1,
                        screenHeight - 35,
                        3);
            }
        }
    }

    /**
     * Places cursor2 on a circle of radius colorR around a base point shifted from player by the
     * camera offset and colorBase. aimAngle 90 gives sine index 64 and cosine index 0. player,
     * cursor2 and activeObject2 must be set before this is called.
     */
    private static void updateCrosshair() {
        final int sin = sineValue(((aimAngle) * angleScale) / 360),
                cos = sineValue(angle90 - ((aimAngle) * angleScale) / 360);
        cursor2.worldX =
                player.worldX - (activeObject2.offsetX << 8);
        cursor2.worldY = player.worldY +
                ((activeObject2.offsetY + colorBase + colorR) << 8);
        cursor2.worldX += sin * colorR;
        cursor2.worldY += cos * colorR;
    }

    /**
     * Draws a gridSize by gridSize checkerboard in a 186 px square, centred horizontally at y 85,
     * on a black 190 px square that leaves a 2 px border.
     */
    private static void drawGrid() {
        // Draw background
        screenGraphics.setColor(0x000000);
        int leftSide = ((screenWidth - 186) >> 1) - 2;
        fillRectAt(screenGraphics, leftSide, 83,
                190, 190);
        int y2 = 85;
        // Integer division: with gridSize 5 each cell is 37 px, so the board covers 185 px and one
        // more pixel of the black background shows on the right and bottom.
        int cellSize = 186 / gridSize;
        boolean bBlackOrWhite = true;
        // Draw a checkerboard of cells
        for (int j = 0; j < gridSize; j++) {
            int x2 = (screenWidth - 186) >> 1;
            boolean bBlackOrWhite_;
            // Each row starts with the colour opposite to the first cell of the previous row, so
            // neighbouring rows alternate.
            if (bBlackOrWhite) {
                screenGraphics.setColor(0x000000);
                bBlackOrWhite_ = true;
            } else {
                screenGraphics.setColor(0xffffff);
                bBlackOrWhite_ = false;
            }
            bBlackOrWhite = !bBlackOrWhite;
            for (int k = 0; k < gridSize; k++) {
                fillRectAt(screenGraphics, x2, y2, cellSize, cellSize);
                if (bBlackOrWhite_) {
                    screenGraphics.setColor(0xffffff);
                } else {
                    screenGraphics.setColor(0x000000);
                }
                bBlackOrWhite_ = !bBlackOrWhite_;
                x2 += cellSize;
            }
            y2 += cellSize;
        }
    }

    /**
     * Draws one sprite per blockInfo entry: off-board pieces in a row above the board, and placed
     * pieces centred in their cells.
     */
    private static void drawCells() {
        // Draw active cells
        for (int i = 0; i < gridSize; i++) {
            int spriteFrame = 259;
            // Switches between frames 259 and 260 every 256 ms when blinkHint is set and hintShown
            // is not.
            if (blinkHint && (System.currentTimeMillis() & 0x100L) != 0L && !hintShown) {
                spriteFrame = 260;
            }
            int x;
            int y;
            switch (blockInfo[i][0]) {
                case 0: // Cell not placed on the grid
                    // Off-board pieces line up 18 px apart starting at x 80.
                    x = 80 + i * 18;
                    y = 56;
                    break;
                case 2: // Special object
                    if ((System.currentTimeMillis() & 0x100L) != 0L && !hintShown) {
                        spriteFrame = 258;
                    }
                    // fall through
                case 1: // Normal object
                    // Cell centre is the board's left edge plus column times cell size plus half a
                    // cell. With screenWidth 240 and gridSize 6, column 2 gives 27 + 62 + 15 =
                    // 104.
                    x = ((screenWidth - 186) >> 1) + blockInfo[i][1] * (186 / gridSize) +
                            (186 / gridSize >> 1);
                    y = 85 + blockInfo[i][2] * (186 / gridSize) +
                            (186 / gridSize >> 1);
                    break;
                default:
                    continue;
            }
            sprites2[9].drawFrame(screenGraphics, spriteFrame, x, y,
                    0, 0, 0);
        }
    }

    // Finds an empty cell number. Returns -1 if no empty cells
    private static int findEmptyCell() {
        // Scans from index 0, so the lowest free entry is returned.
        for (int i = 0; i < gridSize; i++) {
            if (blockInfo[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    // Finds the placed cell at the given grid position. Returns -1 if none is there
    private static int findCell(int lev, int val) {
        // lev is compared with column [1] and val with row [2]. Off-board entries are skipped, so
        // the leftover coordinates of a removed piece never match, and the lowest index wins if
        // two pieces share a cell.
        for (int i = 0; i < gridSize; i++) {
            if (blockInfo[i][1] == lev &&
                    blockInfo[i][2] == val &&
                    blockInfo[i][0] != 0) {
                return i;
            }
        }
        return -1;
    }
}
