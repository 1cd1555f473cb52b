/*
 * Runs a shot minigame. The player claims the nearest free target, an aim point sweeps back and
 * forth along a line past it, and a key press launches a shot along a parabolic arc followed by up
 * to four shrinking hops. runStateMachine advances sceneType once per frame and calls
 * updateCamera, chooseMoveMode and stepRace, while drawBackdrop and drawSpeedGauge render from the
 * same static fields. drawSpeedGauge writes angle from progress, and chooseMoveMode reads it to
 * pick the outcome code in lifeCount, which stepRace and drawBackdrop branch on. A game is fifteen
 * shots, with a new target every third shot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared, so only one round can run at a time, and initLevel needs player
 * and sprites2 set because it dereferences both.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener
{

    private static boolean finished;

    private static boolean fadeDirection;

    private static int[][] tileMap;

    private static String[] labels;

    private static boolean paused;

    private static boolean paused2;

    private static int fadeAlpha;

    private static int density;

    private static int[] animFrames;

    private static int cursor;

    private static int anchorIndex;

    private static int columnX;

    private static int tempY;

    private static int middleSprite;

    private static int creditCost;

    private static int frameCounter2;

    private static int[] animFrames2;

    private static Image backgroundImage;

    private static Widget[] widgets;

    public static int charClass;

    private static boolean[] flags;

    private static String statusText;

    private static byte[] auxBytes;

    private static int score2;

    private static boolean[] flags2;

    /**
     * Current step of runStateMachine, 0 to 6; any other value does nothing.
     */
    public static int sceneType;

    /**
     * Time left to take a shot in step 3; set to 8999, reduced by frameDelta and never below 0.
     */
    private static int countdown;

    /**
     * Facing index 0 to 3 chosen from the angle toward the target; animation numbers are offset by
     * it, as in 42 + 4 * direction.
     */
    private static int direction;

    /**
     * Screen x of the midpoint between player and target; with missCounter it is the near end of
     * the aim sweep.
     */
    private static int killCounter;

    private static int missCounter;

    /**
     * Screen x of a point past the target by half the player-to-target distance; with endY it is
     * the far end of the aim sweep.
     */
    private static int endX;

    private static int endY;

    /**
     * Sweep position from 0 to 1000, bounced between the ends by updateCamera and read by
     * drawSpeedGauge.
     */
    private static int progress;

    /**
     * Reused as a phase flag: in step 2 it means the start delay is counting, in step 3 that the
     * one-time setup has run.
     */
    public static boolean musicStarted;

    private static boolean finishReady;

    /**
     * Outcome code set by chooseMoveMode from angle (0, 99, 2, 1, 97 or 98), or -1 after a
     * timeout; stepRace and drawBackdrop branch on it.
     */
    private static int lifeCount;

    /**
     * Ranges 0 to 110, written only by drawSpeedGauge as 110 * progress / 1000.
     */
    private static int angle;

    private static boolean hitFlag;

    private static int score;

    /**
     * Shots taken so far; step 5 ends the game once it reaches 15.
     */
    private static int ammoCount;

    /**
     * Index of the current arc segment, 0 to 4; each step halves the segment's length and
     * duration.
     */
    private static int gear;

    private static int boostTimer;

    /**
     * Set to 2300 on a hit and counted down by frameDelta; while above 2050, three particles spawn
     * each frame.
     */
    private static int messageTimer;

    /**
     * Launch point of the current arc segment in screen coordinates, with camY.
     */
    private static int camX;

    private static int camY;

    /**
     * Target x of the current sweep or arc segment; bonusTotal holds its y.
     */
    private static int multiplier;

    private static int bonusTotal;

    /**
     * Sweep direction for progress: 0 counts up, 1 counts down.
     */
    private static int difficultyLevel2;

    /**
     * Position within the current segment, scaled 0 to 400 >> gear.
     */
    private static int hiScoreShown;

    /**
     * Time elapsed in the current phase or segment, in frameDelta units.
     */
    private static int distance;

    /**
     * Ground y of the shot without the arc lift; a hit freezes the shot there.
     */
    private static int flashTimer;

    /**
     * Target chosen in step 1; drawBackdrop draws its two layers around the aim path.
     */
    static Actor focusSprite;

    /**
     * Last drawn shot x; with screenShakeTimer it becomes the launch point of the next segment.
     */
    private static int tempX;

    private static int screenShakeTimer;

    private static int[][] scoreTable;

    private static Image[] iconImages;

    private static Actor targetActor;

    private static int[] eventCodes;

    private static int[] eventTimes;

    /**
     * Eight lane positions in 8.8 fixed point, 47 to 173 in steps of 18.
     */
    private static int[] lanesW;

    private static int beatTimer;

    private static int lastPickup;

    private static int fuel;

    private static int currentPattern;

    private static int phaseTimer2;

    private static int nitro;

    private static int heat;

    private static int boostLimit;

    private static int bonusDelay;

    private static int rampState;

    private static int streak;

    private static int fadeAlpha3;

    private static int animationStage;

    private static int hitCount;

    private static int bestScore;

    private static int avgScore;

    private static int phase;

    private static int pendingScore;

    private static int totalScore;

    private static boolean exploded;

    private static boolean collided;

    private static boolean isFacingRight;

    private static Widget cursorWidget;

    private static boolean isReady;

    private static int finishDelay;

    /**
     * Four copies of randomly picked type-4 actors; a slot can stay null.
     */
    private static Actor[] opponents;

    public static final int[] colorPalette;

    private static Node[] hudItems;

    static Actor[] sprites;

    static Actor player;

    public static Actor bonusItem;

    public static Sprite[] sprites2;

    private static boolean autoAdvance2;

    public static int idleTicks;

    public static Graphics screenGraphics = null;

    static int screenWidth = 240;

    static int screenHeight = 320;

    static int frameDelta;

    /**
     * One in 8.8 fixed point; angleTable gets one entry per 1/256 step of slope.
     */
    private static int fixedOne = 256;

    /**
     * Angle for slopes 0 to 1 in steps of 1/fixedOne, built on first use in step 1.
     */
    private static int[] angleTable;

    /**
     * Quarter turn in angleScale units; angle180, angle270 and angle360 use the same scaling.
     */
    private static int angle90 = ((90 * angleScale) / 360);

    private static int angle180 = ((180 * angleScale) / 360);

    private static int angle270 = ((270 * angleScale) / 360);

    private static int angle360 = ((360 * angleScale) / 360);

    /**
     * Advances one frame of the shot loop by sceneType: 0 claims a target, 1 aims, 2 waits, 3
     * sweeps the aim, 4 flies the shot, 5 settles it, 6 waits for a key to leave. Whatever the
     * step, it afterwards spawns hit particles and updates sprites while messageTimer runs.
     */
    private static void runStateMachine()
    {
        Actor nearest = null;
        switch (sceneType)
        {
        case 0:
        {
            // Claims the first type-24 actor in layer 1 with params[0] 1 and params[1] 0 by
            // setting params[1] to 1, so it is not picked again.
            Actor sprite = Actor.layers[1];
            targetActor = null;
            for (; sprite != null; sprite = sprite.next)
            {
                if (sprite.type == 24 && sprite.params[1] == 0
                        && sprite.params[0] == 1)
                {
                    targetActor = sprite;
                    sprite.params[1] = 1;
                    break;
                }
            }

            // The loop leaves sprite at the claimed actor, whose position goes to showScreen.
            showScreen(player.id, fixedToInt(sprite.fixedX),
                    fixedToInt(sprite.fixedY), 0);
            sceneType = 1;
            break;
        }
        case 1:

            // Nothing happens until useItem reports true, so this step repeats every frame until
            // then.
            if (useItem(player.id))
            {
                Actor sprite = Actor.layers[1];
                targetActor = null;
                // Linear search for the nearest type-24 actor with params[0] 0; on a tie the first
                // one found stays.
                int nDistance = 99999999;
                while (sprite != null)
                {
                    if (sprite.type == 24 && sprite.params[0] == 0)
                    {
                        int n1 = Actor.distance(sprite.fixedX, sprite.fixedY,
                                player.fixedX, player.fixedY);
                        if (n1 < nDistance)
                        {
                            nDistance = n1;
                            nearest = sprite;
                        }
                    }
                    sprite = sprite.next;
                }
                if (nearest != null)
                {
                    Actor.lastAction = 4242;
                    Actor.assignAction(player, 4242);
                    // The vector points from the target to the player; its angle is found by
                    // folding it into the first octant and looking up angleTable.
                    int absX = player.fixedX - nearest.fixedX, absY = player.fixedY
                            - nearest.fixedY;
                    // lazily build the angle lookup for slopes 0..1
                    if (angleTable == null)
                    {
                        angleTable = new int[fixedOne + 1];
                        // x is always fixedOne and y is never negative, so only the first branch
                        // of the expression runs: entry i is angleForRatio(0, angle90, i), and
                        // entry 0 is 0.
                        for (int i = 0; i < fixedOne + 1; i++)
                        {
                            int y = i;
                            int x = fixedOne;
                            angleTable[i] = x > 0
                                    ? y > 0 ? angleForRatio(0, angle90, y * fixedOne / x) : y == 0 ? 0 : angleForRatio(angle270, angle360, y * fixedOne / x)
                                    : x == 0 ? y > 0 ? angle90 : y == 0 ? 0 : angle270
                                    : y > 0 ? angleForRatio(angle90, angle180, y * fixedOne / x) : y == 0 ? angle180 : angleForRatio(angle180, angle270, y * fixedOne / x);
                        }
                    }
                    int dir;
                    if (absX == 0)
                    {
                        // Vertical vectors skip the division; a zero vector yields 0.
                        dir = absY > 0 ? angle90 : absY == 0 ? 0 : angle270;
                    } else if (absX > 0)
                    {
                        if (absY >= 0)
                        {
                            if (absX >= absY)
                            {
                                // A slope of at most 1 indexes the table directly; for example
                                // absX 100 and absY 50 give index 50 * 256 / 100 = 128.
                                dir = angleTable[absY * fixedOne / absX];
                            } else
                            {
                                // For steeper vectors the ratio is inverted and the angle is
                                // mirrored about 45 degrees, which keeps the index within 0 to
                                // fixedOne.
                                dir = angle90 - angleTable[absX * fixedOne
                                        / absY];
                            }
                        } else
                        {
                            if (absX >= -absY)
                            {
                                // Below the x axis the table angle is subtracted from a full turn;
                                // the remaining octants use the same mirroring.
                                dir = angle360 - angleTable[(-absY) * fixedOne
                                        / absX];
                            } else
                            {
                                dir = angle270 + angleTable[absX * fixedOne
                                        / (-absY)];
                            }
                        }
                    } else
                    {
                        if (absY >= 0)
                        {
                            if (-absX >= absY)
                            {
                                dir = angle180 - angleTable[absY * fixedOne
                                        / (-absX)];
                            } else
                            {
                                dir = angle90 + angleTable[(-absX) * fixedOne
                                        / absY];
                            }
                        } else
                        {
                            if (-absX >= -absY)
                            {
                                dir = angle180 + angleTable[(-absY) * fixedOne
                                        / (-absX)];
                            } else
                            {
                                dir = angle270 - angleTable[(-absX) * fixedOne
                                        / (-absY)];
                            }
                        }
                    }

                    // convert to degrees and pick one of four facings
                    int ang = (dir * 360) >> 8;
                    // The shift by 8 converts to degrees on a 256-unit turn. Over 45 up to 135
                    // maps to facing 0, up to 225 to 3, up to 315 to 1, and the rest to 2.
                    if (ang > 45 && ang <= 135)
                    {
                        direction = 0;
                    } else if (ang > 135 && ang <= 225)
                    {
                        direction = 3;
                    } else if (ang > 225 && ang <= 315)
                    {
                        direction = 1;
                    } else
                    {
                        direction = 2;
                    }
                    // Screen positions must be current before the sweep ends are taken from x and
                    // y.
                    player.updateScreenPosition();
                    nearest.updateScreenPosition();
                    // Example: player at x 100 and target at 160 give a near end of 100 + 30 = 130
                    // and a far end of 160 + 30 = 190.
                    killCounter = player.x + ((nearest.x - player.x) >> 1);
                    missCounter = player.y + ((nearest.y - player.y) >> 1);
                    endX = nearest.x + (nearest.x - player.x) / 2;
                    endY = nearest.y + (nearest.y - player.y) / 2;
                    focusSprite = nearest;

                } else
                {
                    // With no free target left, the game ends through setState(0).
                    setState(0);
                }
                // Runs on both branches and leaves sceneType at 2.
                resetRound();

            }
            break;
        case 2:
            // Waits until distance passes 250 after resetRound set musicStarted, then hands over
            // to step 3 with musicStarted cleared so step 3 runs its setup once.
            if (musicStarted && distance > 250)
            {
                player.animation.setAnimation(42 + 4 * direction, -1);

                sceneType = 3;
                boostTimer = 0;
                musicStarted = false;
            } else
            {
                if (!musicStarted)
                {
                    // Only reached when musicStarted is false on entry; a held key 11 or 5
                    // restarts the delay.
                    if (highestHeldBit() == 11 || highestHeldBit() == 5)
                    {
                        player.animation.setAnimation(0, -1);
                        musicStarted = true;
                        distance = 0;
                    }
                } else
                {
                    if (musicStarted)
                    {
                        distance += frameDelta;
                    }
                }
            }
            break;
        case 3:
            // angle comes from drawSpeedGauge, so the pose follows the gauge as last drawn.
            if (angle < 25)
            {
                player.animation.setAnimation(42 + 4 * direction, 1);
            } else
            {
                player.animation.setAnimation(44 + 4 * direction, -1);
            }
            // One-time setup for this shot: the sweep restarts upward and the shot timer is armed.
            if (!musicStarted)
            {
                difficultyLevel2 = 0;
                musicStarted = true;
                chooseMoveMode();
                updateCamera();

                countdown = 9000 - 1;
            } else
            {
                // Key 11 or 5 launches the shot. The outcome is fixed here by chooseMoveMode from
                // the current angle, and gear and distance are reset for stepRace.
                if (highestPressedBit() == 11 || highestPressedBit() == 5)
                {
                    if (musicStarted)
                    {
                        startSound(-1, false);
                        hitFlag = false;
                        messageTimer = 0;
                        gear = 0;
                        sceneType = 4;
                        player.animation.setAnimation(43 + 4 * direction, 1);
                        distance = 0;
                        chooseMoveMode();
                        break;
                    }
                }
                // If no key comes before countdown runs out, the shot is spent without flying,
                // with outcome -1 and idleTicks 400.
                if (countdown <= 0 && musicStarted)
                {

                    idleTicks = 400;
                    ammoCount++;
                    player.animation.setAnimation(0 + direction, -1);
                    lifeCount = -1;
                    sceneType = 5;

                } else
                {
                    if (musicStarted)
                    {
                        // countdown is clamped at 0, so the timeout test above fires on the next
                        // frame.
                        if (countdown > 0)
                        {
                            countdown = countdown - frameDelta;
                            if (countdown < 0)
                            {
                                countdown = 0;
                            }
                        }
                        chooseMoveMode();
                        updateCamera();
                    } else
                    {
                        if (boostTimer < 4000)
                        {
                            player.animation.setAnimation(42 + 4 * direction, 1);

                            boostTimer += frameDelta;
                        } else
                        {
                            player.animation.setAnimation(41 + 4 * direction, 1);
                            boostTimer += frameDelta;
                            if (boostTimer > (11000 >> 1))
                            {
                                boostTimer = 0;
                            }
                        }

                    }
                }
            }
            break;
        case 4:
            // finishReady is raised once the launch animation reaches frame 2.
            if (player.animation.currentAnimation == 43 + 4 * direction
                    && player.animation.frame >= 2)
            {
                finishReady = true;
            }
            if (player.animation.isFinished())
            {
                player.animation.setAnimation(0 + direction, -1);
            }

            // stepRace returns true when the last hop ends or a key skips the remaining hops.
            if (stepRace())
            {
                finishReady = false;
                sceneType = 5;
                ammoCount++;
            }
            break;
        case 5:
            // idleTicks is counted down outside these methods; step 5 waits for it to reach 0.
            if (idleTicks <= 0)
            {
                clearSprites();
                focusSprite.animation.setAnimation(
                        focusSprite.params[2] == 14 ? 7 : 5,
                        -1);
                // Of the 15 shots, those ending with ammoCount 3, 6, 9 and 12 go back to step 0
                // for a new target; the others reuse the current one.
                if (ammoCount < 15)
                {

                    if (ammoCount % 3 == 0)
                    {
                        sceneType = 0;
                    } else
                    {
                        // resetRound overwrites sceneType with 2, so play resumes at the start
                        // delay.
                        sceneType = 3;
                        resetRound();
                    }
                } else
                {
                    sceneType = 6;
                }
            }

            break;
        case 6:
            // Leaving copies score to score2 before setState(0).
            if (highestHeldBit() == 11 || highestHeldBit() == 5)
            {
                score2 = score;
                player.animation.setAnimation(0 + direction, -1);
                clearSprites();
                setState(0);
            }
            break;
        default:
            break;
        }
        // During the first 250 units of the 2300 countdown set on a hit, three particles with
        // random velocities spawn each frame.
        if (messageTimer > 2050)
        {
            for (int i = 0; i < 3; i++)
            {
                addSprite(14, 11, 218,
                        84, randomRange(-70, 20),
                        randomRange(-70, -20), 2000, 40, -1, -1, -1);
            }
        }
        if (messageTimer > 0)
        {
            updateSprites();
            messageTimer -= frameDelta;
        }
    }

    /**
     * Draws the aim path as 33 dots from the launch point (camX, camY) to the target point
     * (multiplier, bonusTotal). The dots are interleaved with the back and front layers of
     * focusSprite, so the path passes behind or in front of it.
     */
    private static void drawBackdrop()
    {
        boolean playerDrawed_back = false;
        boolean playerDrawed_front = false;
        // When the player is at or below the target (fixedY not smaller), both layers go under the
        // whole path.
        if (player.fixedY >= focusSprite.fixedY)
        {
            drawPlayerBack();
            playerDrawed_back = true;
            drawPlayerFront();
            playerDrawed_front = true;
        }
        int startX = camX, startY = camY;
        int i = 0;
        int sourceX, sourceY;
        int ret;
        // j runs from 70 to 390 in steps of 10, giving 33 dots. x and y move linearly by j / 400,
        // and y is lifted by a parabola that peaks at j 200 and is 0 at j 0 and 400.
        for (int j = 70; j < 400; j += 10)
        {
            sourceX = startX + (multiplier - startX) * j / 400;
            sourceY = startY
                    + (bonusTotal - startY)
                    * j
                    / 400
                    - fixedToInt((200 * 200 - (200 - j) * (200 - j)));
            if (i < 16)
            {
                // Dot image indices climb for the first 16 dots and fall for the rest: i 15 gives
                // 17, and i 16 gives (33 - 16) * 19 / 16 = 20, which is clamped to 19 below.
                ret = i * 19 / 16;
                // For outcome 1 the front layer is drawn at the second dot, after the back layer
                // went down before the first, so only the first dot lies between the layers.
                if (playerDrawed_back && !playerDrawed_front
                        && lifeCount == 1 && player.fixedY <= focusSprite.fixedY)
                {
                    drawPlayerFront();
                    playerDrawed_front = true;
                }
                if (!playerDrawed_back && player.fixedY <= focusSprite.fixedY)
                {
                    drawPlayerBack();
                    playerDrawed_back = true;
                    // Outcomes 97 and 98 draw both layers before any dot.
                    if (lifeCount == 98 || lifeCount == 97)
                    {
                        drawPlayerFront();
                        playerDrawed_front = true;
                    }
                }
            } else
            {
                ret = (33 - i) * 19 / 16;
            }
            screenGraphics.drawImage(iconImages[Math.min(19, ret)], sourceX, sourceY,
                    Graphics.HCENTER | Graphics.VCENTER);
            i++;
        }
        // For outcomes 2, 0 and 99 the front layer goes over the whole path; other codes never
        // draw it on this branch.
        if (lifeCount == 2 && player.fixedY <= focusSprite.fixedY)
        {
            drawPlayerFront();
        }
        if (player.fixedY <= focusSprite.fixedY
                && (lifeCount == 0 || lifeCount == 99))
        {
            drawPlayerFront();
        }
    }

    /**
     * Sets the target point at progress/1000 of the way from the midpoint (killCounter,
     * missCounter) to (endX, endY), then steps progress by frameDelta, reversing at 0 and 1000.
     * Example: progress 500 with ends 130 and 190 gives multiplier 160. The target uses progress
     * from before the step.
     */
    private static void updateCamera()
    {
        multiplier = killCounter + (endX - killCounter) * progress / 1000;
        bonusTotal = missCounter + (endY - missCounter) * progress / 1000;
        if (difficultyLevel2 == 0)
        {
            progress += frameDelta;
            if (progress > 1000)
            {
                progress = 1000;
                difficultyLevel2 = 1;
            }
        } else
        {
            progress -= frameDelta;

            if (progress < 0)
            {
                progress = 0;
                difficultyLevel2 = 0;
            }
        }
    }

    /**
     * Draws the gauge and derives angle from progress: progress 0 gives angle 0 and pointer 175,
     * progress 1000 gives angle 110 and pointer 65. This is the only writer of angle, so
     * chooseMoveMode sees the value from the last draw.
     */
    private static void drawSpeedGauge()
    {
        int pointerY = 175 - 110 * progress / 1000;
        sprites2[9].drawFrame(screenGraphics, 133, screenWidth >> 1, 300, 0, 0, 0);
        sprites2[9].drawFrame(screenGraphics, 134, pointerY, 300, 0, 0, 0);
        angle = 110 * progress / 1000;
    }

    /**
     * Advances the shot one frame and returns true when it is over. Segment gear lasts 2000 >>
     * gear units of distance, over which hiScoreShown runs from 0 to 400 >> gear. Each finished
     * segment starts the next from the last drawn point toward a target pushed on by half the
     * previous displacement, until segment 4 ends.
     */
    private static boolean stepRace()
    {
        int sourceX, sourceY, sy, ret2, loopLength, posY;
        sourceX = camX;
        sourceY = camY;
        loopLength = 400 >> gear;
        posY = 2000 >> gear;
        hiScoreShown = loopLength * distance / posY;
        sourceX = sourceX + (multiplier - sourceX) * hiScoreShown / loopLength;
        int x1 = sourceX;
        ret2 = sourceY + (bonusTotal - sourceY) * hiScoreShown / loopLength;
        // Shift binds looser than +, so sy is 400 >> (gear + 1), half the segment length, where
        // the arc peaks.
        sourceY = sy = 400 >> gear + 1;
        flashTimer = ret2;
        // The lift is fixedToInt of sy squared minus (sy - t) squared: zero at t 0 and at t 2 *
        // sy, and largest at t sy. Segments from gear 3 on fly flat.
        if (gear < 3)
        {
            ret2 -= fixedToInt(((sy * sy) - (sy - hiScoreShown)
                    * (sy - hiScoreShown)));
        }
        // The first segment decides the outcome: past hiScoreShown 345 of 400, a hit freezes the
        // shot on its ground point and plays the target animation.
        if (gear == 0)
        {
            if (hiScoreShown > 200)
            {
                hitFlag = true;
            }
            if (hiScoreShown > 345)
            {
                if (lifeCount == 2)
                {
                    focusSprite.animation.setAnimation(
                            focusSprite.params[2] == 14 ? 6 : 4, 1);

                    player.animation.setAnimation(0 + direction, -1);

                    camY = flashTimer;
                    camX = x1;
                    bonusTotal = flashTimer;
                    multiplier = x1;
                } else
                {
                    player.animation.setAnimation(0 + direction, -1);

                }

                // messageTimer must be 0 or less, so a hit scores 3 only once even though this
                // runs every frame past 345.
                if (lifeCount == 2 && messageTimer <= 0)
                {
                    clearSprites();
                    messageTimer = 2300;
                    score += 3;
                    startSound(-1, false);

                }
            }
        }

        // Outcome 99 turns into a bounce. The launch point moves to one eighth of the way from the
        // target back toward the old launch, the target becomes the midpoint of the old target and
        // old launch, and distance restarts near the start: 1710 becomes 2000 - 1710 + 20 = 310.
        if (gear == 0 && hiScoreShown > 340 && lifeCount == 99)
        {
            sourceX = camX;
            sourceY = camY;
            camX = multiplier - ((multiplier - camX) >> 3);
            camY = bonusTotal - ((bonusTotal - camY) >> 3);
            bonusTotal = (bonusTotal + sourceY) >> 1;
            multiplier = (multiplier + sourceX) >> 1;
            distance = posY - distance + 20;
            lifeCount = 0;
        } else if (gear == 0
                && lifeCount == 98
                && ((focusSprite.fixedX < player.fixedX && x1 < focusSprite.x - 10) || (focusSprite.fixedX > player.fixedX && x1 > focusSprite.x + 10)))
        {
            camX = focusSprite.x - (camX - focusSprite.x);
            multiplier = focusSprite.x - (multiplier - focusSprite.x);
            lifeCount = 1;
            distance -= (frameDelta << 1);
            stepRace();
            return false;
        } else if (gear == 0
                && lifeCount == 97
                && ((focusSprite.fixedX < player.fixedX && x1 < focusSprite.x - 5) || (focusSprite.fixedX > player.fixedX && x1 > focusSprite.x + 5)))
        {
            sourceX = camX;
            int y = bonusTotal;
            sourceY = multiplier;
            bonusTotal = focusSprite.y - (camY - focusSprite.y);
            camY = focusSprite.y - (y - focusSprite.y);
            camX = sourceY;
            multiplier = sourceX;
            distance = posY - distance;
            lifeCount = 1;
            return false;
        } else
        {
            // Normal flight records the drawn point for the next segment and advances time.
            tempX = x1;
            screenShakeTimer = ret2;
            distance += frameDelta;
        }
        // Example: when segment 0 ends, segment 1 lasts 1000 units over 200 steps, and the target
        // moves on by half the old launch-to-target vector.
        if (distance >= posY)
        {
            if (gear >= 4)
            {
                return true;
            }
            gear++;
            bonusTotal += (bonusTotal - camY) >> 1;
            multiplier += (multiplier - camX) >> 1;
            camX = tempX;
            camY = screenShakeTimer;
            hiScoreShown = 0;
            distance = 0;
        }
        // A held key skips the remaining hops only after the first segment; idleTicks 0 lets step
        // 5 finish at once.
        if ((highestHeldBit() == 11 || highestHeldBit() == 5) && gear > 0)
        {
            idleTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * Draws layer 0 of focusSprite's current frame at its screen position, using that layer's own
     * transform.
     */
    private static void drawPlayerBack()
    {
        focusSprite.animation.sprite.drawLayer(screenGraphics,
                focusSprite.animation.frameIndex(), 0, focusSprite.x,
                focusSprite.y, focusSprite.animation.sprite.layerTransform(
                        focusSprite.animation.frameIndex(), 0), 0, 0);

    }

    /**
     * Layer 1 counterpart of drawPlayerBack; drawBackdrop calls the two in order so dots can fall
     * between them.
     */
    private static void drawPlayerFront()
    {
        focusSprite.animation.sprite.drawLayer(screenGraphics,
                focusSprite.animation.frameIndex(), 1, focusSprite.x,
                focusSprite.y, focusSprite.animation.sprite.layerTransform(
                        focusSprite.animation.frameIndex(), 1), 0, 0);
    }

    /**
     * Maps angle to an outcome code in lifeCount. Below 61 gives 0, 61 to 69 gives 99, and 70 to
     * 85 gives 2. When facing 2 or 3, 86 to 96 gives 97 and 97 to 119 gives 98; anything else
     * above 85 gives 1.
     */
    private static void chooseMoveMode()
    {
        if (angle < 70)
        {
            if (angle > 60)
            {
                lifeCount = 99;
            } else
            {
                lifeCount = 0;
            }
        } else if (angle > 85)
        {
            if (angle < 120 && (direction == 3 || direction == 2))
            {
                if (angle < 97)
                {
                    lifeCount = 97;
                } else
                {
                    lifeCount = 98;
                }
            } else
            {
                lifeCount = 1;
            }
        } else
        {
            // Pins the target at 70 percent along the sweep line. When called at launch the pin
            // holds for the whole flight, since updateCamera does not run in step 4.
            lifeCount = 2;
            multiplier = killCounter + (endX - killCounter) * 700 / 1000;
            bonusTotal = missCounter + (endY - missCounter) * 700 / 1000;
        }
    }

    /**
     * Prepares a fresh aim: the sweep starts at progress 0 going up, the launch point is the
     * player's screen position, and sceneType is 2. The second setAnimation and musicStarted
     * assignment override the first, so the player ends on animation 0 and the delay starts
     * counting at once.
     */
    private static void resetRound()
    {
        difficultyLevel2 = 0;
        sceneType = 2;
        player.animation.setAnimation(0 + direction, -1);
        musicStarted = false;

        // Uses player.x and y, so the player's screen position must already be current.
        camX = player.x;
        camY = player.y;
        progress = 0;

        player.animation.setAnimation(0, -1);
        musicStarted = true;
        distance = 0;
    }

    /**
     * Resets counters for a new game, builds the widgets, lane table and four opponents, and
     * starts sound 6 unless autoAdvance2 is set.
     */
    private static void initLevel()
    {
        createImages();
        rampState = 0;
        streak = 0;
        fadeAlpha3 = screenWidth << 1;
        animationStage = 0;
        hitCount = 0;
        bestScore = 0;
        phase = 0;
        avgScore = 0;
        pendingScore = 0;
        totalScore = 0;
        exploded = false;
        collided = false;
        eventCodes = new int[10];
        eventTimes = new int[10];
        beatTimer = 0;
        lastPickup = -1;
        fuel = 400;
        currentPattern = -1;
        player.animation.setAnimation(1, -1);
        heat = 19456;
        // Placed at the horizontal centre of the bottom edge.
        widgets[34] = new Widget(
                sprites2[34], screenWidth >> 1, screenHeight);
        widgets[34].setAnimation(16, -1);
        phaseTimer2 = 30000;
        nitro = 0;
        isFacingRight = true;
        lanesW = new int[8];
        boostLimit = 0;
        cursorWidget = new Widget(sprites2[34], 0, 0);
        for (int i = 0; i < 8; i++)
        {
            // Example: lane 7 is (47 + 126) << 8 = 44288, which is x 173 in 8.8 fixed point.
            lanesW[i] = (47 + i * 18) << 8;
        }

        clearSprites();
        int nPlayer = 0;
        // Unset slots stay 0; opponents spawn at the player's x, one screen height below.
        int[] spawnParams = new int[26];
        spawnParams[0] = 4;
        spawnParams[1] = -100;
        spawnParams[2] = fixedToInt(player.fixedX);
        spawnParams[3] = fixedToInt(player.fixedY) + screenHeight;
        spawnParams[7] = 9002;
        spawnParams[12] = 9002;
        spawnParams[19] = -1;
        spawnParams[14] = -1;
        spawnParams[15] = -1;
        spawnParams[16] = 0;
        spawnParams[17] = -1;
        spawnParams[18] = 0;
        opponents = new Actor[4];
        // count the candidates that may be copied as opponents
        Actor candidate = Actor.layers[1];
        // The counting pass uses the same filter as the picking pass below, so a drawn index lines
        // up with the same candidate.
        while (candidate != null)
        {
            if (candidate.type == 4
                    && (candidate.team == 3 || candidate.team == 2))
            {
                if (Actor.playerSide == 0
                        && candidate.team == 3
                        && (candidate.params[1] == 12 || candidate.params[1] == 0))
                {
                    candidate = candidate.next;
                    continue;
                }
                if (Actor.playerSide == 1
                        && candidate.team == 2
                        && (candidate.params[1] == 11 || candidate.params[1] == 0))
                {
                    candidate = candidate.next;
                    continue;
                }
                nPlayer++;
                candidate = candidate.next;
            } else
            {
                candidate = candidate.next;
            }
        }
        for (int i = 0; i < 4; i++)
        {
            // Each opponent is drawn independently, so one actor can be copied more than once. If
            // the drawn index reaches no candidate, the slot stays null.
            int n0Random = randomRange(0, nPlayer);
            candidate = Actor.layers[1];
            int index = 0;
            while (candidate != null)
            {
                if (candidate.type == 4
                        && (candidate.team == 3 || candidate.team == 2))
                {
                    if (Actor.playerSide == 0
                            && candidate.team == 3
                            && (candidate.params[1] == 12 || candidate.params[1] == 0))
                    {
                        candidate = candidate.next;
                        continue;
                    }
                    if (Actor.playerSide == 1
                            && candidate.team == 2
                            && (candidate.params[1] == 11 || candidate.params[1] == 0))
                    {
                        candidate = candidate.next;
                        continue;
                    }

                    if (index == n0Random)
                    {
                        // Copies team into slots 4 and 9 and params[1] into 6 and 11.
                        spawnParams[9] = candidate.team;
                        spawnParams[4] = candidate.team;
                        spawnParams[11] = candidate.params[1];
                        spawnParams[6] = candidate.params[1];
                        opponents[i] = Actor.create(4, spawnParams);
                        opponents[i].init();
                        opponents[i].params[19] = 100;
                        break;
                    } else
                    {
                        index++;
                        candidate = candidate.next;
                    }
                } else
                {
                    candidate = candidate.next;
                }
            }
        }
        bonusDelay = 2000;
        // bonusItem is taken from its current list and added to layer 4.
        if (bonusItem != null)
        {
            bonusItem.detach();
            Actor.addToLayer(bonusItem, 4);
        }

        if (autoAdvance2)
        {
            isReady = true;
        } else
        {
            isReady = false;
        }

        // When ready, finishDelay starts at 0; otherwise sound 6 is started instead.
        if (isReady)
        {
            finishDelay = 0;
        } else
        {
            setCurrentSound(6, true);
        }

    }

}
