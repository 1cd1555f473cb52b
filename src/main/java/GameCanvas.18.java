/*
 * Runs a shooting game as a state machine over shared static fields. updateGame advances the phase
 * stored in dialogType by frameDelta each frame. It moves the player, a grid of enemies three
 * slots deep per column, the shots made by spawnShot, and a boss that takes over once points reach
 * 3500. Positions are fixed point with 8 fraction bits, so pixel values are shifted left by 8. To
 * move an actor, the code sets statusText[2] to 0 with a target in statusText[3] and [4], then
 * waits for [2] to read 1 before treating the move as done; resetGame zeroes the counters and
 * builds the dot images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable, GameListener {
    private static boolean isPaused;
    private static boolean paused2;
    private static int[][] tileMap;
    private static String[] labels;
    private static int[][] columnOffsets;
    private static int[] colorIndices;
    private static int actionTimer;
    private static int scrollY;
    private static int commandCount;
    private static boolean isBusy;
    private static boolean isReady;
    private static int[] itemFlags;
    private static boolean isAnimating;
    private static Actor[] enemies;
    private static int[] keyStates;
    private static String statusText;
    /**
     * Points: a kill adds 5 times fixedToInt(bestScore), the boss 700 and the dropped bonus 400;
     * at 3500 enemy spawning stops and the boss fight starts.
     */
    private static int lastRank;
    /**
     * Phase of updateGame: 0 idle wait, 1 boss path, 2 wait for fire, 3 pause, 4 play, 5 end menu,
     * 6 left; every phase change zeroes bestCount.
     */
    public static int dialogType;
    /**
     * Time accumulated in the current phase; in phase 0 any held key also zeroes it.
     */
    private static int bestCount;
    /**
     * Fire cooldown: spawnShot sets it to 800 for a player shot, and updateGame fires again only
     * once it has counted down and been clamped to zero.
     */
    private static int bonusPoints;
    /**
     * Invulnerability countdown set to 4000 on respawn; enemy shots are ignored while it is
     * positive.
     */
    public static int cursorX3;
    /**
     * Score multiplier in 8 fraction bits; 256 is its base, restored on a missed shot or a hit on
     * the player, and each kill raises it by Tuning.bonusStep up to Tuning.bonusMax.
     */
    private static int bestScore;
    /**
     * Waypoint of the phase 1 path, read as the pair colorIndices[2 * startIndex] and
     * colorIndices[2 * startIndex + 1]; the path ends after index 5.
     */
    private static int startIndex;
    /**
     * Remaining lives; each hit lowers it and phase 5 starts once it drops below zero.
     */
    private static int difficulty2;
    public static int bonusCounter;
    public static int bonusTimer2;
    /**
     * Count of live grid enemies; after the threshold it also carries boss state: 0 brings the
     * boss in, -1 marks it active, -2 marks that its bonus has dropped.
     */
    private static int activeEnemyCount;
    /**
     * True while the hit player is being moved back; movement, firing and further hits are
     * suspended until that move ends.
     */
    public static boolean gameOver;
    /**
     * One flag per enemy column: true lets the column spawn into its last slot; it is set when the
     * column is empty and cleared once all three slots are filled.
     */
    private static boolean[] flags2;
    /**
     * Enemy grid, three consecutive slots per column, so index / 3 is the column.
     */
    private static Actor[] actorsH;
    /**
     * Shot slots shared by player and enemy shots; null marks a free slot for spawnShot.
     */
    private static Actor[] actorsI;
    private static Actor[] actorsJ;
    private static Actor[] actorList;
    private static Actor activeItem;
    private static Actor boss;
    private static Actor bonusItem2;
    /**
     * Menu choice in phase 5: true restarts the game, false leaves it.
     */
    private static boolean gameWon;
    /**
     * Set on restart so that phase 1 goes straight to phase 3 and skips the fire wait.
     */
    private static boolean paused;
    public static int sceneType;
    private static int countdown;
    private static int direction;
    private static int killCounter;
    private static int missCounter;
    private static int endX;
    private static int endY;
    private static int progress;
    public static boolean musicStarted;
    private static boolean finishReady;
    private static int playerState;
    private static boolean sceneReady;
    private static int score;
    private static int streak;
    private static int gear;
    private static int boostTimer;
    private static int hintCount;
    private static int bombCount;
    private static int camY;
    private static int multiplier;
    private static int bonusTotal;
    private static int difficultyLevel2;
    private static int hiScoreShown;
    private static int distance;
    private static int flashTimer;
    private static int screenShakeTimer;
    private static int[][] scoreTable;
    private static Image[] iconImages;
    private static Widget cursorWidget;
    public static final int[] colorPalette;
    private static Node[] hudItems;
    static Actor[] sprites;
    public static int pressedKey;
    public static int heldKey;
    private static boolean debug;
    /**
     * Screen size in pixels used for spawn positions and clamps.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int frameDelta;

    // Advances the mini-game by one frame; dialogType holds its current phase.
    private static void updateGame() {
        // Scratch arguments for Actor.create; the four entries are refilled before each spawn.
        int[] spawnArgs = Sprite.allocate((int[])null);
        // Time charged to the timers at the end; a phase change sets it to 0 so the new phase
        // starts from exactly zero.
        int elapsed = frameDelta;
        if (dialogType == 0) {
            // A held key restarts the count, so the phase ends only after 600 units with no key
            // held.
            if (heldKey != 0) {
                bestCount = 0;
            }
            if (bestCount >= 600) {
                dialogType = 1;
                bestCount = 0;
                elapsed = 0;
            }
        } else if (dialogType == 1) {
            // Fire skips the path: jumping to waypoint 5 with the arrival flag already set makes
            // the next frame step past the last index and leave the phase.
            if (GameCanvas.isFireBitSet(5) || GameCanvas.isFireBitSet(11)) {
                startIndex = 5;
                boss.statusText[2] = 1;
                boss.posX = colorIndices[startIndex << 1] << 8;
                boss.posY = colorIndices[(startIndex << 1) + 1] << 8;
            } else if (boss.statusText[2] == 1) {
                ++startIndex;
                if (startIndex >= 6) {
                    if (paused) {
                        GameCanvas.startSound(8, false);
                        dialogType = 3;
                        bestCount = 0;
                        elapsed = 0;
                        // All seven columns may spawn when play begins.
                        for (int i = 0; i < 7; ++i) {
                            flags2[i] = true;
                        }
                    } else {
                        dialogType = 2;
                        bestCount = 0;
                        elapsed = 0;
                    }
                } else {
                    boss.statusText[2] = 0;
                    boss.statusText[3] = colorIndices[startIndex << 1] << 8;
                    boss.statusText[4] = colorIndices[(startIndex << 1) + 1] << 8;
                }
            }
            // The player rides 205 pixels below the boss but never above y = 285 pixels: a boss at
            // y 50 gives 255, which is clamped to 285.
            activeItem.posX = boss.posX;
            activeItem.posY = boss.posY + (205 << 8);
            if (activeItem.posY < 285 << 8) {
                activeItem.posY = 285 << 8;
            }
        } else if (dialogType == 2) {
            // bestCount is never negative here, so any fire press starts the pause before play.
            if (bestCount >= 0 && (GameCanvas.isFireBitSet(5) || GameCanvas.isFireBitSet(11))) {
                GameCanvas.startSound(8, false);
                dialogType = 3;
                bestCount = 0;
                elapsed = 0;
                for (int i = 0; i < 7; ++i) {
                    flags2[i] = true;
                }
            }
        } else if (dialogType == 3) {
            if (bestCount >= 3000) {
                dialogType = 4;
                bestCount = 0;
                elapsed = 0;
            }
        } else if (dialogType == 4) {
            // For each shot: expired ones are removed, player shots test the enemies and then the
            // boss, and enemy shots test the player.
            for (int i = 0; i < actorsI.length; ++i) {
                if (actorsI[i] == null) continue;
                // A player shot that runs out without hitting anything resets the multiplier.
                if (actorsI[i].statusText[3] == 0) {
                    if (actorsI[i].statusText[2] == 1) {
                        bestScore = 256;
                    }
                    actorsI[i].release();
                    actorsI[i] = null;
                    continue;
                }
                if (actorsI[i].statusText[2] != 0) {
                    // Only the first enemy hit counts: the shot is freed and the enemy loses one
                    // hit point, scoring only when that reaches zero, after which the multiplier
                    // grows by one capped step.
                    for (int j = 0; j < actorsH.length; ++j) {
                        if (actorsH[j] == null || !actorsH[j].collidesWith(actorsI[i])) continue;
                        GameCanvas.startSound(-1, false);
                        actorsI[i].release();
                        actorsI[i] = null;
                        Actor actor = actorsH[j];
                        actor.statusText[5] = actor.statusText[5] - 1;
                        if (actorsH[j].statusText[5] > 0) break;
                        actorsH[j].statusText[9] = 0;
                        lastRank += 5 * GameCanvas.fixedToInt(bestScore);
                        bestScore = bestScore + Tuning.bonusStep;
                        if (bestScore <= Tuning.bonusMax) break;
                        bestScore = Tuning.bonusMax;
                        break;
                    }
                    // Boss hits count only past the threshold and only if the shot survived the
                    // enemy check.
                    if (lastRank < 3500 || actorsI[i] == null || !boss.collidesWith(actorsI[i])) continue;
                    GameCanvas.startSound(-1, false);
                    // The first boss hit drops one bonus item, which falls from the boss to 50
                    // pixels below the screen; -2 keeps it from dropping again.
                    if (activeEnemyCount == -1) {
                        activeEnemyCount = -2;
                        boss.widget.play(0, -1);
                        spawnArgs[0] = 100;
                        spawnArgs[1] = -103;
                        spawnArgs[2] = GameCanvas.fixedToInt(boss.posX);
                        spawnArgs[3] = GameCanvas.fixedToInt(boss.posY);
                        bonusItem2 = Actor.create(4, spawnArgs);
                        bonusItem2.init();
                        bonusItem2.statusText[2] = 0;
                        bonusItem2.statusText[9] = 1;
                        bonusItem2.statusText[10] = 0;
                        bonusItem2.statusText[3] = bonusItem2.posX;
                        bonusItem2.statusText[4] = (GameCanvas.screenHeight + 50) << 8;
                    }
                    actorsI[i].release();
                    actorsI[i] = null;
                    Actor actor = boss;
                    actor.statusText[5] = actor.statusText[5] - 1;
                    // A defeated boss has statusText[9] cleared; the phase ends below once
                    // boss.statusText[10] reads -1.
                    if (boss.statusText[5] <= 0) {
                        bonusTimer2 = 0;
                        boss.statusText[9] = 0;
                        GameCanvas.startSound(-1, false);
                        lastRank += 700;
                    }
                    // A boss hit ends the shot scan for this frame.
                    break;
                }
                // Enemy shots hurt only a player who is vulnerable, not already hit and whose
                // statusText[9] is 1.
                if (cursorX3 > 0 || gameOver || activeItem == null || activeItem.statusText[9] != 1 || !activeItem.collidesWith(actorsI[i])) continue;
                actorsI[i].release();
                actorsI[i] = null;
                GameCanvas.startSound(-1, false);
                // A hit costs a life, resets the multiplier and sends the player toward
                // colorIndices[1]; below zero lives the game ends.
                difficulty2 = difficulty2 - 1;
                gameOver = true;
                bonusCounter = 0;
                bestScore = 256;
                activeItem.statusText[2] = 0;
                activeItem.statusText[3] = activeItem.posX;
                activeItem.statusText[4] = colorIndices[1] << 8;
                if (difficulty2 < 0) {
                    dialogType = 5;
                    bestCount = 0;
                    elapsed = 0;
                }
            }
            // Once the hit player's move ends, it respawns at the start point with 4000 units of
            // invulnerability and heads back to y = 285 pixels.
            if (gameOver && activeItem.statusText[2] == 1) {
                gameOver = false;
                cursorX3 = 4000;
                activeItem.statusText[2] = 0;
                activeItem.posX = colorIndices[0] << 8;
                activeItem.posY = colorIndices[1] << 8;
                activeItem.statusText[3] = activeItem.posX;
                activeItem.statusText[4] = 285 << 8;
            }
            if (lastRank >= 3500) {
                if (boss.statusText[10] == -1) {
                    boss.release();
                    boss = null;
                    dialogType = 5;
                    bestCount = 0;
                    elapsed = 0;
                } else if (activeEnemyCount == 0) {
                    activeEnemyCount = -1;
                    boss.statusText[1] = 2;
                    boss.statusText[2] = 0;
                    boss.statusText[3] = boss.posX;
                    boss.statusText[4] = 27392;
                    boss.statusText[6] = GameCanvas.randomRange(750, 3000);
                } else if (activeEnemyCount < 0) {
                    Actor actor = boss;
                    actor.statusText[6] = actor.statusText[6] - frameDelta;
                    // After each arrival the boss patrols between x = 45 pixels (11520 / 256) and
                    // 45 pixels from the right edge.
                    if (boss.statusText[2] == 1) {
                        boss.statusText[2] = 0;
                        if (boss.posX != 11520) {
                            boss.statusText[3] = 11520;
                        } else {
                            boss.statusText[3] = GameCanvas.screenWidth - 45 << 8;
                        }
                    } else if (boss.statusText[6] <= 0) {
                        boss.statusText[6] = GameCanvas.randomRange(750, 3000);
                        GameCanvas.spawnShot(boss);
                    }
                }
            }
            if (bonusItem2 != null) {
                // A bonus marked -1 is freed; one still marked 1 pays 400 once on contact and is
                // then set to 0.
                if (bonusItem2.statusText[9] == -1) {
                    bonusItem2.release();
                    bonusItem2 = null;
                } else if (activeItem.collidesWith(bonusItem2) && bonusItem2.statusText[9] == 1) {
                    lastRank += 400;
                    bonusItem2.statusText[9] = 0;
                }
            }
            // The tail subtraction drives this below zero every frame; the clamp holds it at zero
            // during play.
            if (cursorX3 < 0) {
                cursorX3 = 0;
            }
        } else if (dialogType == 5) {
            // After the last life is lost, the player actor is freed once its return move ends.
            if (gameOver && activeItem.statusText[2] == 1) {
                gameOver = false;
                activeItem.statusText[9] = 0;
                activeItem.release();
                activeItem = null;
            }
            // After 1200 units the menu accepts input: direction bits toggle the choice and fire
            // confirms it.
            if (bestCount >= 1200) {
                if (debug) {
                    gameWon = false;
                }
                if (GameCanvas.isFireBitSet(1) || GameCanvas.isFireBitSet(2) || GameCanvas.isFireBitSet(8) || GameCanvas.isFireBitSet(14)) {
                    gameWon = !gameWon;
                } else if (GameCanvas.isFireBitSet(5) || GameCanvas.isFireBitSet(11)) {
                    // A restart drops every actor array, clears Actor list 4 and reinitialises,
                    // with paused set so that phase 1 skips the fire wait.
                    if (gameWon) {
                        actorList = null;
                        actorsJ = null;
                        actorsI = null;
                        boss = null;
                        activeItem = null;
                        bonusItem2 = null;
                        flags2 = null;
                        actorsH = null;
                        Actor.clearAll(4);
                        dialogType = 0;
                        GameCanvas.initGame();
                        paused = true;
                    } else {
                        GameCanvas.stopSound(0);
                        // Leaving goes to state 0 directly when pressedKey is set, and through a
                        // transition otherwise.
                        if (pressedKey != -1) {
                            GameCanvas.setState(0);
                        } else {
                            GameCanvas.startTransition(0, 4);
                        }
                        dialogType = 6;
                        bestCount = 0;
                        elapsed = 0;
                    }
                }
            }
        }
        if (dialogType == 3 || dialogType == 4) {
            // The player moves and fires only while standing and not hit; otherwise it shows
            // animation 5.
            if (activeItem.statusText[2] == 1 && !gameOver) {
                if (dialogType == 4) {
                    if (bonusPoints < 0) {
                        bonusPoints = 0;
                    }
                    // Firing uses the held-key test, so holding fire shoots again each time the
                    // 800-unit cooldown ends.
                    if (bonusPoints == 0 && (GameCanvas.isBitSet(5) || GameCanvas.isBitSet(11))) {
                        GameCanvas.spawnShot(activeItem);
                    }
                }
                if (!GameCanvas.isBitSet(3) && !GameCanvas.isBitSet(10)) {
                    if (!GameCanvas.isBitSet(4) && !GameCanvas.isBitSet(12)) {
                        if (activeItem.widget.animId != 5) {
                            activeItem.widget.play(5, -1);
                        }
                    } else {
                        // The speed is 32 pixels per 300 units: elapsed 50 gives 50 * 256 / 300 =
                        // 42, and 42 * 32 = 1344, about 5.25 pixels.
                        int id2 = elapsed << 8;
                        id2 /= 300;
                        id2 <<= 5;
                        Actor actor;
                        actor = activeItem;
                        actor.posX = actor.posX + id2;
                        // The player is clamped 16 pixels from the right edge, where the idle
                        // animation plays.
                        if (activeItem.posX > GameCanvas.screenWidth - 16 << 8) {
                            activeItem.posX = GameCanvas.screenWidth - 16 << 8;
                            if (activeItem.widget.animId != 5) {
                                activeItem.widget.play(5, -1);
                            }
                        } else if (activeItem.widget.animId != 6) {
                            activeItem.widget.play(6, -1);
                        }
                    }
                } else {
                    int i2;
                    i2 = elapsed << 8;
                    i2 /= 300;
                    i2 <<= 5;
                    Actor actor;
                    actor = activeItem;
                    actor.posX = actor.posX - i2;
                    // 4096 is 16 pixels, the left bound.
                    if (activeItem.posX < 4096) {
                        activeItem.posX = 4096;
                        if (activeItem.widget.animId != 5) {
                            activeItem.widget.play(5, -1);
                        }
                    } else if (activeItem.widget.animId != 4) {
                        activeItem.widget.play(4, -1);
                    }
                }
            } else if (activeItem.widget.animId != 5) {
                activeItem.widget.play(5, -1);
            }
            // Enemies sit in columns of three slots; an enemy moves on into a free slot before it.
            int nbFitSet = 0;
            // hp counts down 2, 1, 0 across a column's three slots, so hp 0 is the last slot,
            // where new enemies appear, and nbFitSet counts the occupied slots seen so far.
            int actors = 0;
            int hp = 0;
            int j2 = 0;
            while (j2 < actorsH.length) {
                if (j2 % 3 == 0) {
                    actors = j2 / 3;
                    hp = 2;
                    nbFitSet = 0;
                }
                if (actorsH[j2] != null) {
                    ++nbFitSet;
                    // Enemies marked -1 are freed and removed from the count.
                    if (actorsH[j2].statusText[9] == -1) {
                        actorsH[j2].release();
                        actorsH[j2] = null;
                        --activeEnemyCount;
                    } else if (hp < 2) {
                        // An enemy that has finished moving advances into an empty slot at the
                        // previous index, gaining a row number and a target 26 pixels (6656 / 256)
                        // lower.
                        if (actorsH[j2 - 1] == null && actorsH[j2].statusText[2] == 1) {
                            Actor actor = actorsH[j2];
                            actor.statusText[1] = actor.statusText[1] + 1;
                            actorsH[j2].statusText[2] = 0;
                            actorsH[j2].statusText[3] = actorsH[j2].posX;
                            actorsH[j2].statusText[4] = actorsH[j2].posY + 6656;
                            actorsH[j2 - 1] = actorsH[j2];
                            actorsH[j2] = null;
                        }
                        // A full column stops spawning until it empties again.
                        if (hp == 0 && nbFitSet == 3) {
                            flags2[actors] = false;
                        }
                    }
                } else if (hp == 0) {
                    // An empty column reopens, and while open and under 3500 points its last slot
                    // refills; for example, column 2 spawns at x = 24 + 2 * 32 = 88 and heads for
                    // y = 55 pixels (14080 / 256).
                    if (nbFitSet == 0) {
                        flags2[actors] = true;
                    }
                    if (flags2[actors] && lastRank < 3500) {
                        spawnArgs[0] = 100;
                        spawnArgs[1] = -100;
                        spawnArgs[2] = 24 + actors * 32;
                        spawnArgs[3] = 3;
                        actorsH[j2] = Actor.create(4, spawnArgs);
                        actorsH[j2].init();
                        actorsH[j2].statusText[0] = actors;
                        actorsH[j2].statusText[1] = hp;
                        actorsH[j2].statusText[2] = 0;
                        actorsH[j2].statusText[3] = actorsH[j2].posX;
                        actorsH[j2].statusText[4] = 14080;
                        actorsH[j2].statusText[5] = 1;
                        actorsH[j2].statusText[6] = GameCanvas.randomRange(750, 3000);
                        actorsH[j2].statusText[7] = 0;
                        actorsH[j2].statusText[8] = 0;
                        actorsH[j2].statusText[9] = 1;
                        actorsH[j2].statusText[10] = 0;
                        ++activeEnemyCount;
                    }
                }
                ++j2;
                --hp;
            }
        }
        // The timers advance by elapsed, which is zero on a phase-change frame, while the effects
        // always get the full frameDelta.
        cursorX3 -= elapsed;
        bonusPoints -= elapsed;
        bestCount += elapsed;
        GameCanvas.updateEffects(GameCanvas.frameDelta);
    }

    /**
     * Puts a shot in the first free slot of actorsI and does nothing if every slot is full. A shot
     * starts at the source's x and y with statusText[3] = 1, which updateGame treats as alive. A
     * source whose itemFlags is -101 makes a player shot, which keeps statusText[2] = 1 and
     * statusText[1] = -295 pixels in fixed point, takes statusText[4] = 1000 and sets the 800-unit
     * cooldown. Any other source makes an enemy shot, with statusText[2] = 0 and statusText[1] set
     * to the distance from the source's y to y = 285 pixels.
     */
    public static final void spawnShot(Actor source) {
        int[] spawnArgs = Sprite.allocate((int[])null);
        for (int i = 0; i < actorsI.length; ++i) {
            if (actorsI[i] != null) continue;
            spawnArgs[0] = 101;
            spawnArgs[1] = -100;
            spawnArgs[2] = source.x;
            spawnArgs[3] = source.y;
            actorsI[i] = Actor.create(4, spawnArgs);
            actorsI[i].statusText[0] = 0;
            actorsI[i].statusText[1] = -2560 - (285 << 8);
            actorsI[i].statusText[2] = 1;
            actorsI[i].statusText[3] = 1;
            actorsI[i].statusText[4] = 2000;
            if (source.itemFlags == -101) {
                actorsI[i].statusText[4] = 1000;
                bonusPoints = 800;
                GameCanvas.startSound(-1, false);
            } else {
                actorsI[i].isAnimating = source.isAnimating;
                actorsI[i].statusText[1] = (285 << 8) - source.posY;
                actorsI[i].statusText[2] = 0;
            }
            actorsI[i].init();
            break;
        }
    }

    /**
     * Zeroes the per-game counters, clears statusText[1] on every type-24 actor in list 1, and
     * rebuilds the twenty dot images, keeping their pixel arrays in scoreTable.
     */
    private static void resetGame() {
        GameCanvas.direction = 0;
        GameCanvas.killCounter = 0;
        GameCanvas.missCounter = 0;
        GameCanvas.endX = 0;
        GameCanvas.endY = 0;
        GameCanvas.progress = 0;
        GameCanvas.musicStarted = false;
        GameCanvas.finishReady = false;
        GameCanvas.playerState = 0;
        GameCanvas.sceneReady = false;
        GameCanvas.score = 0;
        GameCanvas.streak = 0;
        GameCanvas.gear = 0;
        GameCanvas.boostTimer = 0;
        GameCanvas.hintCount = 0;
        GameCanvas.bombCount = 0;
        GameCanvas.camY = 0;
        GameCanvas.multiplier = 0;
        GameCanvas.bonusTotal = 0;
        GameCanvas.difficultyLevel2 = 0;
        GameCanvas.hiScoreShown = 0;
        GameCanvas.distance = 0;
        GameCanvas.flashTimer = 0;
        GameCanvas.screenShakeTimer = 0;
        GameCanvas.hintCount = 0;
        GameCanvas.streak = 0;
        GameCanvas.sceneType = 0;
        GameCanvas.countdown = 0;
        // Walks the linked list through next until it reaches null.
        Actor actor = Actor.list[1];
        while (actor != null) {
            if (actor.type == 24) {
                actor.statusText[1] = 0;
            }
            actor = actor.next;
        }
        // 20 round 9x9 dot images shaded along two colour gradients
        GameCanvas.iconImages = new Image[20];
        GameCanvas.scoreTable = new int[20][81];
        for (int i = 0; i < 20; ++i) {
            int fromColor;
            int toColor;
            // Images 0 to 9 blend along the first gradient and 10 to 19 along the second; image 10
            // starts at the colour where the first gradient ends.
            if (i < 10) {
                fromColor = -1862270977;
                toColor = -1862271232;
            } else {
                fromColor = -1862271232;
                toColor = -1862297326;
            }
            int fromRed = fromColor >> 16 & 255;
            int toRed = toColor >> 16 & 255;
            int fromGreen = fromColor >> 8 & 255;
            int toGreen = toColor >> 8 & 255;
            int fromBlue = fromColor & 255;
            int toBlue = toColor & 255;
            // The weight is (i * 10) mod 100 percent: i = 3 and i = 13 both give 30, and i = 10
            // gives 0.
            int toWeight = i * 100 / 10 % 100;
            int fromWeight = 100 - toWeight;
            int red = fromRed * fromWeight / 100 + toRed * toWeight / 100 & 255;
            int green = fromGreen * fromWeight / 100 + toGreen * toWeight / 100 & 255;
            int blue = fromBlue * fromWeight / 100 + toBlue * toWeight / 100 & 255;
            // The blended channels are packed back into one int, with the constant filling the top
            // byte.
            int color = (red << 16) - 1610612736 + (green << 8) + blue;
            int pixel = 0;
            int row = 0;
            while (row < 9) {
                int dy = row - 4;
                int col = 0;
                while (col < 9) {
                    int dx = col - 4;
                    int distanceSq = dy * dy + dx * dx;
                    // Pixels closer than 4 to the centre take the colour, and the rest take
                    // 16777215, whose top byte is zero; row 0, column 4 has a squared distance of
                    // 16 and stays clear, so the dot is 7 pixels wide.
                    GameCanvas.scoreTable[i][pixel] = distanceSq < 16 ? color : 16777215;
                    ++col;
                    ++pixel;
                }
                ++row;
            }
            // true makes createRGBImage read each pixel's top byte as alpha, so the zero-top-byte
            // corners are transparent.
            GameCanvas.iconImages[i] = Image.createRGBImage(GameCanvas.scoreTable[i], 9, 9, true);
        }
        GameCanvas.score = 0;
    }
}
