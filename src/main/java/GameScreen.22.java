/**
 * Runs one arcade level as a static state machine keyed on dialogVariant: a wait, a boss walk
 * along the spawnPositions waypoints, an optional prompt, a countdown, live play, and a game-over
 * menu. initLevel builds every actor into actor list 4 and resets the shared counters. Each frame,
 * updateGame advances the current phase using GameCanvas.frameDelta, and renderGame draws that
 * phase and the HUD from the same static fields. fireBullet is shared by the player and the boss
 * and writes into the one bullets pool that updateGame scans for hits.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {

    private static int screenWidth = 640;
    private static int screenHeight = 360;
    private static boolean cursorQueued = false;
    private static int leftBound = -1;
    private static int[][] buttonLayoutB = {{320, 205, 0, 0, -1},
        {320, 205, 0, 0, -1},
        {320, 205, 0, 0, -1},
        {320, 225, 1, 0, 180},
        {320, 185, 1, 0, 180},
        {320, 205, 0, 0, -1},
        {320, 200, 0, 0, -1},
        {320, 200, 0, 0, -1}};
    /**
     * Flat list of waypoint pairs: waypoint i is at [2i] and [2i+1]. Both initLevel and updateGame
     * index up to waypoint 5, so it must hold at least 12 entries before initLevel runs.
     */
    private static int[] spawnPositions;
    /**
     * Index of the waypoint the boss is heading for during phase 1; after the walk it reaches 6
     * and is no longer read.
     */
    private static int pathIndex;
    /**
     * Counts up by elapsed time and is set to 0 on every phase change, so each phase's thresholds
     * (600, 3000, 1200) are measured from its own start.
     */
    private static int phaseTimer;
    public static int invulnTimer;
    private static int lives;
    /**
     * Phase: 0 wait, 1 boss walk, 2 prompt, 3 countdown, 4 play, 5 game over, 6 leaving the
     * screen.
     */
    public static int dialogVariant;
    private static boolean bonusActive;
    private static Actor[] decoys;
    private static int dodgeTimer;
    private static Actor[] itemsC;
    /**
     * Score. Once it reaches 3500, new enemies stop spawning and the boss fight starts.
     */
    private static int bankId;
    private static Actor[] enemies;
    private static Actor boss;
    private static int[][] actorTable = null;
    public static int stage;
    static int auxValue;
    static int auxIndex;
    static int auxState;
    private static int[][] cellRects = null;
    private static int[] layerIndices = null;
    private static int[] pendingIds = null;
    private static int[] centerButtonRect = null;
    private static int[] activeMenu;
    private static int pendingAction;
    private static int[] gameOverMenu;
    public static int hitCooldown;
    public static int bonusCount;
    /**
     * Number of live enemies while it is zero or positive; -1 means the boss fight has begun and
     * -2 means the boss has been hit once and has dropped bossShot.
     */
    private static int activeEnemies;
    /**
     * Score multiplier. It starts at 256, rises by GameSettings.multiplierStep per kill up to
     * GameSettings.multiplierMax, and drops back to 256 when the player is hit or a player shot
     * expires.
     */
    private static int multiplier;
    /**
     * True from the moment the player is hit until the player actor reports it has reached its
     * exit target. While it is set, movement, firing and further hits are skipped.
     */
    public static boolean landed;
    /**
     * One flag per enemy column. While set, the column's empty top slot is refilled; it is cleared
     * once all three slots are filled and set again when the column is empty.
     */
    private static boolean[] launchedFlags;
    /**
     * Fixed pool of 30 shots shared by player and boss. A null slot is free, and fireBullet drops
     * a shot when no slot is free.
     */
    private static Actor[] bullets;
    private static Actor buttonA;
    private static Actor bossShot;
    private static boolean firstRunDone;
    private static int scoreDigits;
    private static boolean hidePrompts;
    public static int selectedIndex;
    public static Sprite2[] sprites;
    public static int pendingCount;

    /**
     * Resets every counter and rebuilds all actors for a fresh run. It must run before updateGame,
     * because updateGame dereferences boss, buttonA, bullets, enemies and launchedFlags without
     * null checks. The caller sets firstRunDone afterwards, since it is cleared here.
     */
    private static void initLevel() {
        dialogVariant = 0;
        phaseTimer = 0;
        dodgeTimer = 0;
        invulnTimer = 0;
        pathIndex = 0;
        hitCooldown = 0;
        bonusCount = 0;
        activeEnemies = 0;
        // The game ends when this goes below zero, so the player survives two hits and loses on
        // the third (2, 1, 0, -1).
        lives = 2;
        bankId = 0;

        multiplier = 256;
        landed = false;
        bonusActive = false;
        firstRunDone = false;

        updateTransition(6, true);

        // One template array is reused for every Actor.create call; only slots 0 to 3 are
        // rewritten before each call.
        int[] hostB = Sprite2.allocArray(null);
        hostB[0] = 102;

        // Ten actors with params[0] = 0 at random spots on the 640 by 360 screen. The five decoys
        // below differ only in params[0] = 1.
        itemsC = new Actor[10];
        for (int i = 0; i < 10; ++i) {
            hostB[1] = -100;
            hostB[2] = GameCanvas.randomRange(1, 640);
            hostB[3] = GameCanvas.randomRange(1, 360);
            itemsC[i] = Actor.create(4, hostB);
            itemsC[i].updateState();
            itemsC[i].params[0] = 0;
            itemsC[i].params[1] = 1;
        }

        decoys = new Actor[5];

        for (int i = 0; i < 5; ++i) {
            hostB[1] = -100;
            hostB[2] = GameCanvas.randomRange(1, 640);
            hostB[3] = GameCanvas.randomRange(1, 360);

            decoys[i] = Actor.create(4, hostB);
            decoys[i].updateState();
            decoys[i].params[0] = 1;
            decoys[i].params[1] = 1;
        }

        launchedFlags = new boolean[7];

        // seven columns of three enemy slots
        enemies = new Actor[21];
        hostB[0] = 100;

        // player
        hostB[1] = -101;
        // The player starts at the first waypoint, shifted by 205 in the second coordinate. Phase
        // 1 keeps that same offset from the boss.
        hostB[2] = spawnPositions[pathIndex << 1];
        hostB[3] = spawnPositions[(pathIndex << 1) + 1] + 205;

        buttonA = Actor.create(4, hostB);
        buttonA.updateState();
        buttonA.params[2] = 1;
        buttonA.params[9] = 1;
        buttonA.params[10] = 0;

        // boss, heading for the next waypoint
        hostB[1] = -102;
        hostB[2] = spawnPositions[pathIndex << 1];
        hostB[3] = spawnPositions[(pathIndex << 1) + 1];
        // Advancing to waypoint 1 before setting the target makes the boss start at waypoint 0 and
        // head for waypoint 1. Targets are in 8-bit fixed point (value << 8), like positions.
        ++pathIndex;
        boss = Actor.create(4, hostB);
        boss.updateState();
        boss.params[2] = 0;
        boss.params[3] = spawnPositions[pathIndex << 1] << 8;
        boss.params[4] = spawnPositions[(pathIndex << 1) + 1] << 8;
        boss.params[5] = 30;
        boss.params[7] = 0;
        boss.params[9] = 1;
        boss.params[10] = 0;

        // Every slot starts null, which fireBullet reads as free.
        bullets = new Actor[30];
    }

    /**
     * Advances the current phase by one frame, then handles player input and the enemy formation
     * in phases 3 and 4, then moves the timers. A phase change sets elapsed to 0, so the new
     * phase's timers start at exactly 0 this frame.
     */
    private static void updateGame() {
        int[] hostB = Sprite2.allocArray(null);
        // Local copy of frameDelta. It is zeroed on phase changes so those frames do not count
        // toward the next phase's timers or movement.
        int elapsed = GameCanvas.frameDelta;
        if (dialogVariant == 0) {
            // Any nonzero pendingCount holds phase 0 by restarting its 600-unit wait.
            if (pendingCount != 0) {
                phaseTimer = 0;
            }

            if (phaseTimer >= 600) {
                dialogVariant = 1;
                phaseTimer = 0;
                elapsed = 0;
            }
        } else if (dialogVariant == 1) {
            // boss walks along the waypoints; a key or tap skips to the end
            if (!GameCanvas.keyHeld(5) && !GameCanvas.keyHeld(11) && !isPointerInBottomBar()) {
                // The code treats boss.params[2] == 1 as the boss having reached its target, so it
                // then advances to the next waypoint or, past waypoint 5, leaves the walk.
                if (boss.params[2] == 1) {
                    if (++pathIndex >= 6) {
                        // After a replay the prompt phase 2 is skipped and the countdown starts
                        // straight away with every column launched.
                        if (firstRunDone) {
                            startEffect(12, false);
                            dialogVariant = 3;
                            phaseTimer = 0;
                            elapsed = 0;

                            for (int i = 0; i < 7; ++i) {
                                launchedFlags[i] = true;
                            }

                        } else {
                            dialogVariant = 2;
                            phaseTimer = 0;
                            elapsed = 0;
                        }
                    } else {
                        boss.params[2] = 0;
                        boss.params[3] = spawnPositions[pathIndex << 1] << 8;
                        boss.params[4] = spawnPositions[(pathIndex << 1) + 1] << 8;
                    }
                }
            } else {
                // Skipping snaps the boss onto waypoint 5 and marks it as arrived, so on a frame
                // without the skip input the index reaches 6 and the walk ends as usual.
                pathIndex = 5;
                boss.params[2] = 1;
                boss.posY = spawnPositions[pathIndex << 1] << 8;
                boss.posX = spawnPositions[(pathIndex << 1) + 1] << 8;
            }

            // The player trails the boss by 205 << 8 on posX but never above 325 << 8. For
            // example, a boss at posX 100 << 8 gives 305 << 8, which is raised to 325 << 8.
            buttonA.posY = boss.posY;
            buttonA.posX = boss.posX + (205 << 8);
            if (buttonA.posX < 325 << 8) {
                buttonA.posX = 325 << 8;
            }
        } else if (dialogVariant == 2) {
            // Phase 2 waits for either confirm key or a tap in the bottom bar, then starts the
            // countdown with all seven columns allowed to spawn.
            if (phaseTimer >= 0 && (GameCanvas.keyHeld(5) || GameCanvas.keyHeld(11) || isPointerInBottomBar())) {
                startEffect(12, false);
                dialogVariant = 3;
                phaseTimer = 0;
                elapsed = 0;

                for (int i = 0; i < 7; ++i) {
                    launchedFlags[i] = true;
                }
            }
        } else if (dialogVariant == 3) {
            // Phase 3 lets the formation fill and the player move for 3000 units before live play.
            if (phaseTimer >= 3000) {
                dialogVariant = 4;
                phaseTimer = 0;
                elapsed = 0;
            }
        } else if (dialogVariant == 4) {   // GAME
            // Each bullet is either removed when expired, tested against enemies and the boss when
            // params[2] marks a player shot, or tested against the player otherwise.
            for (int i = 0; i < bullets.length; ++i) {
                if (bullets[i] != null) {

                    // params[3] == 0 marks an expired shot. A player shot that expires without
                    // hitting anything resets the multiplier.
                    if (bullets[i].params[3] == 0) {

                        if (bullets[i].params[2] == 1) {
                            multiplier = 256;
                        }

                        bullets[i].unlink();
                        bullets[i] = null;

                    } else {

                        if (bullets[i].params[2] != 0) {
                            // player shot: test enemies first, then the boss
                            int j = 0;
                            while (j < enemies.length) {
                                if (enemies[j] == null || !enemies[j].collidesWith(bullets[i])) {
                                    j++;
                                    continue;
                                }

                                startEffect(-1, false);

                                bullets[i].unlink();
                                bullets[i] = null;

                                // params[5] is hit points; enemies are spawned with 1. Setting
                                // params[9] to 0 marks the kill, and the formation loop removes
                                // the actor once params[9] reaches -1.
                                enemies[j].params[5]--;

                                if (enemies[j].params[5] <= 0) {
                                    enemies[j].params[9] = 0;
                                    // A kill scores 5 times scoreFor of the multiplier as it stood
                                    // before this kill's increase.
                                    bankId += 5 * GameCanvas.scoreFor(multiplier);

                                    multiplier += GameSettings.multiplierStep;
                                    if (multiplier > GameSettings.multiplierMax) {
                                        multiplier = GameSettings.multiplierMax;
                                    }
                                }
                                break;
                            }
                            // The boss can only be hit once the score reaches 3500, and only by a
                            // shot that has not already been spent on an enemy.
                            if (bankId >= 3500 && bullets[i] != null && boss.collidesWith(bullets[i])) {
                                startEffect(-1, false);

                                // On the first boss hit after the fight begins, a bossShot actor
                                // is dropped from the boss position and sent toward posX 410 << 8,
                                // for the player to collect.
                                if (activeEnemies == -1) {

                                    activeEnemies = -2;
                                    boss.sprite.setAnimation(0, -1);
                                    hostB[0] = 100;
                                    hostB[1] = -103;
                                    hostB[2] = GameCanvas.scoreFor(boss.posY);
                                    hostB[3] = GameCanvas.scoreFor(boss.posX);
                                    bossShot = Actor.create(4, hostB);
                                    bossShot.updateState();
                                    bossShot.params[2] = 0;
                                    bossShot.params[9] = 1;
                                    bossShot.params[10] = 0;

                                    bossShot.params[3] = bossShot.posY;
                                    bossShot.params[4] = 410 << 8;
                                }

                                bullets[i].unlink();
                                bullets[i] = null;

                                boss.params[5]--;

                                if (boss.params[5] <= 0) {

                                    bonusCount = 0;
                                    boss.params[9] = 0;
                                    startEffect(26, false);
                                    bankId += 700;

                                }
                                // This break leaves the whole bullet loop, so bullets after this
                                // one are not processed until the next frame.
                                break;
                            }
                            continue;
                        }

                        // enemy shot against the player
                        if (invulnTimer <= 0 && !landed && buttonA != null && buttonA.params[9] == 1 && buttonA.collidesWith(bullets[i])) {

                            // Hit handling runs only while the player is vulnerable, not already
                            // knocked out, and active (params[9] == 1).
                            bullets[i].unlink();
                            bullets[i] = null;

                            startEffect(-1, false);

                            lives--;

                            landed = true;
                            hitCooldown = 0;

                            multiplier = 256;
                            buttonA.params[2] = 0;
                            buttonA.params[3] = buttonA.posY;
                            // A hit player is sent off to posX spawnPositions[1] << 8. The respawn
                            // block below waits for that arrival.
                            buttonA.params[4] = spawnPositions[1] << 8;

                            // out of lives -> GAME_OVER
                            if (lives < 0) {
                                // pendingAction -1 is the starting value for the game-over menu.
                                dialogVariant = 5;
                                phaseTimer = 0;
                                elapsed = 0;
                                pendingAction = -1;
                            }
                        }
                    }
                }
            }
            // respawn the player once it has left the screen
            if (landed && buttonA.params[2] == 1) {
                // Once the knocked-out player reaches its exit target, it reappears at waypoint 0
                // with 4000 units of invulnerability and glides back to posX 325 << 8.
                landed = false;
                invulnTimer = 4000;
                buttonA.params[2] = 0;
                buttonA.posY = spawnPositions[0] << 8;
                buttonA.posX = spawnPositions[1] << 8;
                buttonA.params[3] = buttonA.posY;
                buttonA.params[4] = 325 << 8;
            }
            // Boss fight: wait for the formation to empty, then patrol and fire until the boss
            // reports params[10] == -1, which ends the run as game over.
            if (bankId >= 3500) {
                if (boss.params[10] == -1) {

                    boss.unlink();
                    boss = null;
                    dialogVariant = 5;
                    phaseTimer = 0;
                    elapsed = 0;
                } else if (activeEnemies == 0) {

                    // Reached only after every enemy is gone; no new ones spawn at this score. The
                    // boss is sent to posX 14080 + 19968 = 34048, which is 133 << 8.
                    activeEnemies = -1;
                    boss.params[1] = 2;
                    boss.params[2] = 0;
                    boss.params[3] = boss.posY;
                    boss.params[4] = 14080 + 19968;

                    boss.params[6] = GameCanvas.randomRange(750, 3000);

                } else if (activeEnemies < 0) {
                    // The fire timer counts down every frame, but the boss only fires on frames
                    // when it has not just arrived at a target.
                    boss.params[6] -= GameCanvas.frameDelta;
                    if (boss.params[2] == 1) {
                        boss.params[2] = 0;
                        // On each arrival the boss target flips between posY 11520 (45 << 8) and
                        // 595 << 8, so it sweeps back and forth.
                        if (boss.posY != 11520) {

                            boss.params[3] = 11520;

                        } else {

                            boss.params[3] = 595 << 8;
                        }
                    } else {
                        if (boss.params[6] <= 0) {
                            boss.params[6] = GameCanvas.randomRange(750, 3000);
                            fireBullet(boss);
                        }
                    }
                }
            }

            if (bossShot != null) {
                // params[9] == -1 removes bossShot. A touch while params[9] == 1 pays 400 and sets
                // it to 0, so the bonus is paid only once.
                if (bossShot.params[9] == -1) {

                    bossShot.unlink();
                    bossShot = null;

                } else if (buttonA.collidesWith(bossShot) && bossShot.params[9] == 1) {

                    bankId += 400;
                    bossShot.params[9] = 0;

                }
            }

            // Stops invulnerability from counting far below zero between hits; the decrement
            // happens at the end of the frame.
            if (invulnTimer < 0) {
                invulnTimer = 0;
            }

        } else if (dialogVariant == 5) {   // GAME_OVER
            // The game-over menu is laid out on the first phase-5 frame and only driven by
            // updateSelection afterwards.
            if (activeMenu != null && activeMenu == gameOverMenu) {
                updateSelection();
            } else {
                setSpriteValue(8, gameOverMenu, 9);
                layoutDialog();
            }

            // A player killed by the final hit is removed once it reaches its exit target.
            if (landed && buttonA.params[2] == 1) {
                landed = false;
                buttonA.params[9] = 0;
                buttonA.unlink();
                buttonA = null;
            }

            // Input is ignored for the first 1200 units of the game-over screen.
            if (phaseTimer >= 1200) {

                // Holding the pointer clears the choice, then a pointer inside cell 0 selects play
                // again and one inside cell 1 selects quit.
                if (GameCanvas.pointerHeld) {
                    bonusActive = false;
                }

                if (pointInRectArray(cellRects[0])) {
                    bonusActive = true;
                } else if (pointInRectArray(cellRects[1])) {
                    bonusActive = false;
                }

                if (GameCanvas.keyHeld(5) || GameCanvas.keyHeld(11) || checkDialogTap()) {
                    if (bonusActive) {
                        // play again
                        decoys = null;
                        itemsC = null;
                        bullets = null;
                        boss = null;
                        buttonA = null;
                        bossShot = null;
                        launchedFlags = null;
                        enemies = null;
                        // Drops every reference and clears actor list 4 before initLevel rebuilds
                        // the level, so no old actor stays drawn or linked.
                        Actor.clearActorList(4);

                        dialogVariant = 0;

                        initLevel();
                        // Set after initLevel because initLevel clears it. It makes the next intro
                        // skip the prompt.
                        firstRunDone = true;

                    } else {

                        // On quit, audio channel 0 is stopped and the screen moves on, to state 0
                        // when something is selected or through a queued transition otherwise.
                        stopChannel(0);
                        if (selectedIndex != -1) {
                            setState(0);
                        } else {
                            queueTransition(0, 4);
                        }

                        dialogVariant = 6;
                        phaseTimer = 0;
                        elapsed = 0;
                    }
                }
            }
        }

        // Player control and the formation run in both the countdown and live play, but shooting
        // only in live play.
        if (dialogVariant == 3 || dialogVariant == 4) {
            // player firing and movement
            movement: {
                // The player is steered only after reaching its current target and while not
                // knocked out; otherwise it shows idle animation 5.
                if (buttonA.params[2] == 1 && !landed) {
                    if (dialogVariant == 4) {
                        // dodgeTimer is the shot cooldown: fireBullet sets it to 800 for the
                        // player, and a new shot waits until it has counted back to 0.
                        if (dodgeTimer < 0) {
                            dodgeTimer = 0;
                        }

                        if (dodgeTimer == 0) {
                            if (!GameCanvas.keyPressed(5) && !GameCanvas.keyPressed(11)) {
                                // The fire button's rect is built once from the size of frame 51
                                // and centred on (45, 300).
                                if (centerButtonRect == null) {
                                    centerButtonRect = new int[4];
                                    centerButtonRect[2] = sprites[36].getFrameWidth(51);
                                    centerButtonRect[3] = sprites[36].getFrameHeight(51);
                                    centerButtonRect[0] = 45 - (centerButtonRect[2] >> 1);
                                    centerButtonRect[1] = 300 - (centerButtonRect[3] >> 1);
                                }
                                if (isTapInRect(centerButtonRect)) {
                                    fireBullet(buttonA);
                                }
                            } else {
                                fireBullet(buttonA);
                            }
                        }
                    }

                    // Input order is: left (keys 3/10 or the left bar) lowers posY, right (keys
                    // 4/12 or the right bar) raises it, and with neither held the player idles.
                    if (!GameCanvas.keyPressed(3) && !GameCanvas.keyPressed(10)) {
                        if (layerIndices == null) {
                            layerIndices = new int[4];
                            layerIndices[2] = sprites[36].getFrameWidth(47);
                            layerIndices[3] = sprites[36].getFrameHeight(47);
                            layerIndices[0] = 0;
                            // Shift binds looser than minus, so this is (360 - height) >> 1, which
                            // centres the bar vertically; the bar sits at x = 0.
                            layerIndices[1] = 360 - layerIndices[3] >> 1;
                        }
                        if (!pointInRectArray(layerIndices) && !isTapInRect(layerIndices)) {
                            if (!GameCanvas.keyPressed(4) && !GameCanvas.keyPressed(12)) {
                                if (pendingIds == null) {
                                    pendingIds = new int[4];
                                    pendingIds[2] = sprites[36].getFrameWidth(47);
                                    pendingIds[3] = sprites[36].getFrameHeight(47);
                                    pendingIds[0] = 640 - pendingIds[2];
                                    // The right bar uses layerIndices' height; both rects come
                                    // from frame 47, and layerIndices is always built before this
                                    // point.
                                    pendingIds[1] = 360 - layerIndices[3] >> 1;
                                }
                                if (!pointInRectArray(pendingIds) && !isTapInRect(pendingIds)) {
                                    if (buttonA.sprite.currentAnimation != 5) {
                                        buttonA.sprite.setAnimation(5, -1);
                                    }
                                    break movement;
                                }
                            }

                            // Speed is 48 units per 300 time units in 8-bit fixed point. For
                            // elapsed = 30: 7680 / 300 = 25, then 25 * 48 = 1200, about 4.7
                            // pixels. The division comes first, so small deltas truncate.
                            int step = (elapsed << 8) / 300 * 48;
                            buttonA.posY += step;
                            // posY is clamped to 520 << 8 on this side and 30720 (120 << 8) on the
                            // other, and the idle animation shows at the limit.
                            if (buttonA.posY > 520 << 8) {
                                buttonA.posY = 520 << 8;
                                if (buttonA.sprite.currentAnimation != 5) {
                                    buttonA.sprite.setAnimation(5, -1);
                                }
                                break movement;
                            }
                            if (buttonA.sprite.currentAnimation != 6) {
                                buttonA.sprite.setAnimation(6, -1);
                            }
                            break movement;
                        }
                    }

                    int step = (elapsed << 8) / 300 * 48;
                    buttonA.posY -= step;
                    if (buttonA.posY < 30720) {
                        buttonA.posY = 30720;
                        if (buttonA.sprite.currentAnimation != 5) {
                            buttonA.sprite.setAnimation(5, -1);
                        }
                    } else {
                        if (buttonA.sprite.currentAnimation != 4) {
                            buttonA.sprite.setAnimation(4, -1);
                        }
                    }
                } else {
                    if (buttonA.sprite.currentAnimation != 5) {
                        buttonA.sprite.setAnimation(5, -1);
                    }
                }
            }

            // enemy formation: every column holds three slots, enemies move down into free slots
            int column = 0;
            // Slots 3c, 3c + 1 and 3c + 2 form column c, and rowCountdown gives 2, 1, 0 across
            // them. present counts the non-null slots already seen in the column, including one
            // removed this frame.
            int rowCountdown = 0;
            int present = 0;

            for (int slot = 0; slot < enemies.length; ++slot) {
                if (slot % 3 == 0) {
                    column = slot / 3;
                    rowCountdown = 2;
                    present = 0;
                }

                if (enemies[slot] != null) {
                    ++present;
                    // Enemies that report params[9] == -1 are unlinked and leave the count.
                    if (enemies[slot].params[9] == -1) {
                        enemies[slot].unlink();
                        enemies[slot] = null;
                        --activeEnemies;
                    } else if (rowCountdown < 2) {
                        // An enemy that has reached its target moves down into a free lower slot,
                        // and its posX target drops by 9984 (39 << 8) per step.
                        if (enemies[slot - 1] == null && enemies[slot].params[2] == 1) {
                            enemies[slot].params[1]++;
                            enemies[slot].params[2] = 0;
                            enemies[slot].params[3] = enemies[slot].posY;
                            enemies[slot].params[4] = enemies[slot].posX + 9984;
                            enemies[slot - 1] = enemies[slot];
                            enemies[slot] = null;
                        }

                        // A full column stops spawning until it is empty again.
                        if (rowCountdown == 0 && present == 3) {
                            launchedFlags[column] = false;
                        }
                    }
                } else if (rowCountdown == 0) {
                    // The top slot is refilled only when the column's flag is set, and the flag is
                    // set only when the column was empty. A partly cleared column therefore waits
                    // until it is cleared completely.
                    if (present == 0) {
                        launchedFlags[column] = true;
                    }

                    if (launchedFlags[column] && bankId < 3500) {
                        hostB[0] = 100;
                        hostB[1] = -100;
                        // Columns are 48 apart starting at 176, so column 6 spawns at 464. New
                        // enemies start above the screen and head for posX 14080 (55 << 8).
                        hostB[2] = 176 + column * 48;
                        hostB[3] = -23;
                        enemies[slot] = Actor.create(4, hostB);
                        enemies[slot].updateState();
                        enemies[slot].params[0] = column;
                        enemies[slot].params[1] = rowCountdown;
                        enemies[slot].params[2] = 0;
                        enemies[slot].params[3] = enemies[slot].posY;
                        enemies[slot].params[4] = 14080;
                        enemies[slot].params[5] = 1;
                        enemies[slot].params[6] = GameCanvas.randomRange(750, 3000);
                        enemies[slot].params[7] = 0;
                        enemies[slot].params[8] = 0;
                        enemies[slot].params[9] = 1;
                        enemies[slot].params[10] = 0;
                        ++activeEnemies;
                    }
                }

                // After the decrement rowCountdown goes negative, but the next slot that starts a
                // column resets it to 2.
                --rowCountdown;
            }
        }

        // Cooldown timers count down and the phase timer counts up by the same clamped elapsed
        // value.
        invulnTimer -= elapsed;
        dodgeTimer -= elapsed;
        phaseTimer += elapsed;
        // Shared timers always get the real frameDelta, even on frames where elapsed was zeroed.
        GameCanvas.updateTimers(GameCanvas.frameDelta);
    }

    /**
     * Clears the screen, draws all actors in list 4, draws overlays for the current phase, then
     * draws the HUD unless stage is 12.
     */
    private static void renderGame() {

        GameCanvas.screenGraphics.setColor(1051441);
        GameCanvas.fillRect(GameCanvas.screenGraphics, 0, 0, 640, 360);
        Actor.drawActorList(4);
        if (dialogVariant != 0 && dialogVariant != 1) {
            if (dialogVariant == 2) {
                drawMarkupText(2, 4, GameCanvas.getText(180), 320, 180, 3);

                // blinking prompt
                if (phaseTimer >= 0 && (System.currentTimeMillis() & 0x100L) != 0L && !hidePrompts) {
                    drawMarkupText(2, 4,
                            GameCanvas.getText(183), 320, 270, 3);
                }

                if (phaseTimer >= 0 && !hidePrompts) {
                    drawMarkupText(2, 4,
                            wrapText(sprites[2], GameCanvas.getText(212), 480), 320, 80, 3);
                    drawMarkupText(2, 4,
                            GameCanvas.getText(213), 320, 130, 3);
                }
            } else if (dialogVariant != 3) {
                if (dialogVariant == 4) {   // GAME
                    // Each on-screen button uses frame 1 while the pointer is inside its rect and
                    // frame 0 otherwise. The rects are the same ones updateGame tests.
                    if (pointInRectArray(layerIndices)) {
                        sprites[36].drawFrame(GameCanvas.screenGraphics, 21, 1, 0, 180, 0, 0, 0);
                    } else {
                        sprites[36].drawFrame(GameCanvas.screenGraphics, 21, 0, 0, 180, 0, 0, 0);
                    }

                    if (pointInRectArray(pendingIds)) {
                        sprites[36].drawFrame(GameCanvas.screenGraphics, 22, 1, 640, 180, 0, 0, 0);
                    } else {
                        sprites[36].drawFrame(GameCanvas.screenGraphics, 22, 0, 640, 180, 0, 0, 0);
                    }

                    if (pointInRectArray(centerButtonRect)) {
                        sprites[36].drawFrame(GameCanvas.screenGraphics, 23, 1, 45, 300, 0, 0, 0);
                    } else {
                        sprites[36].drawFrame(GameCanvas.screenGraphics, 23, 0, 45, 300, 0, 0, 0);
                    }
                } else if (dialogVariant == 5) {
                    if (dialogVariant == 5) {   // GAME_OVER
                        // The game-over panel is drawn centred at (320, 180), with the upper-cased
                        // title above the wrapped message.
                        setPanelY(320, 180);
                        sprites[9].draw(GameCanvas.screenGraphics, 19, 320, 180, 0, 0, 0);
                        String title = GameCanvas.getText(40);

                        drawMarkupText(3, 0, title.toUpperCase(), 320, 126, 3);

                        drawMarkupText(2, 0, wrapText(sprites[2], GameCanvas.getText(99), 270), 320, 172, 17);
                    }

                    showPanel(252, 1);
                }
            }
        }

        if (stage != 12) {
            // Score label and value are drawn at the top left, inset by Sprite2.hudMargin, with
            // the value one text line lower.
            drawText(sprites[2], GameCanvas.getText(182));
            drawMarkupText(2, 4, GameCanvas.getText(182), 10 + Sprite2.hudMargin, 5, 24);
            drawMarkupText(2, 4,
                    GameCanvas.formatNumber(bankId, scoreDigits), 10 + Sprite2.hudMargin, 5 + sprites[2].getHeight() + sprites[2].getWidth(), 24);
            drawText(sprites[2], GameCanvas.getText(1708));
            drawMarkupText(2, 4, GameCanvas.getText(1708), 630 - Sprite2.hudMargin, 5, 20);

            // one icon per remaining life
            for (int life = 0; life < lives; ++life) {

                // Life icons are 14 pixels apart, starting 7 pixels right of the right-hand label
                // anchor.
                sprites[30].draw(GameCanvas.screenGraphics, 11, 630 - Sprite2.hudMargin + life * 14 + 7, 5 + sprites[2].getHeight() + sprites[2].getWidth() + 7, 0, 0, 0);

            }

            drawMarkupText(2, 4,
                    GameCanvas.getText(181) + GameCanvas.scoreFor(multiplier), 10, 355, 36);

        }
        GameCanvas.statusFlags &= ~0xde0;
    }

    /**
     * Puts a shot in the first free bullets slot; with all 30 slots taken, nothing is fired.
     * Player shots (actionCode -101) set the fire cooldown; any other shooter, here the boss, gets
     * an enemy shot aimed at the player's line.
     */
    public static final void fireBullet(Actor shooter) {
        int[] spawn = Sprite2.allocArray(null);

        for (int slot = 0; slot < bullets.length; ++slot) {
            if (bullets[slot] == null) {
                spawn[0] = 101;
                spawn[1] = -100;
                spawn[2] = shooter.baseX;
                spawn[3] = shooter.altitude;
                bullets[slot] = Actor.create(4, spawn);
                bullets[slot].params[0] = 0;
                // Default travel for a player shot: -2560 - 83200 = -85760, in the same
                // fixed-point scale as positions. params[2] = 1 marks it as the player's shot, and
                // params[3] = 1 keeps it alive until it expires.
                bullets[slot].params[1] = -2560 - (325 << 8);
                bullets[slot].params[2] = 1;
                bullets[slot].params[3] = 1;
                bullets[slot].params[4] = 2000;
                if (shooter.actionCode != -101) {
                    // shot by the boss, flies towards the player's line
                    bullets[slot].pathIndex = shooter.pathIndex;
                    // A boss shot travels the boss's distance to posX 325 << 8. params[2] = 0
                    // makes updateGame test it against the player instead of the enemies.
                    bullets[slot].params[1] = (325 << 8) - shooter.posX;
                    bullets[slot].params[2] = 0;
                } else {

                    bullets[slot].params[4] = 1000;
                    // 800 units must pass before the player can fire again.
                    dodgeTimer = 800;
                    startEffect(20, false);
                }

                bullets[slot].updateState();
                return;
            }
        }
    }
}
