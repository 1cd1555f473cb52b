/*
 * Runs a round-based aim-and-throw sequence against target actors, driven one frame at a time by
 * the raceState state machine in updateRaceStep. resetRaceState clears the per-round fields and
 * builds twenty colour-graded dot sprites. startRound puts the path start at the player.
 * updateCameraLerp then swings an aim point between startX/startY and endX/endY, and
 * chooseCameraMode turns the charge level into a mode. After a launch, updateCarSlide moves along
 * the path in up to five shrinking bounces, and drawTrailEffect draws the dots and the target's
 * two halves. All state sits in shared static fields, so resetRaceState must run before the first
 * updateRaceStep. initRace separately resets timers and spawns four copies of eligible actors.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements ColorMasks {


    private static int pendingSubAction = -1;
    private static int lastKeyCode = -1;

    private static int lastSoftKey = -1;


    private static int touchX = -1;

    private static int touchY = -1;


    private static int stageIndex = -1;

    private static int subStageIndex = -1;

    private static boolean isPaused = false;
    static int clipWidth;
    static int frameCount;

    private static int menuCursor = -1;
    private static int elapsedTicks = 0;
    private static int lastChoice = -1;


    private static int[] itemTypes = null;


    private static int[][] pathLengths = null;


    private static int[][] backgroundLayers = null;

    private static int[][] menuLayoutData = {
            {320, 205, 0, 0, -1},
            {320, 205, 0, 0, -1},
            {320, 205, 0, 0, -1},
            {320, 225, 1, 0, 180},
            {320, 185, 1, 0, 180},
            {320, 205, 0, 0, -1},
            {320, 200, 0, 0, -1},
            {320, 200, 0, 0, -1},
    };


    private static int[] columnCounts;


    public static Animator[] widgets;


    public static int bestLapIndex;


    private static int hoverSlot;


    public static int raceState;


    /**
     * Countdown set to 8999 ms on the first frame of state 3; when it reaches 0 the round ends
     * without a launch.
     */
    private static int boostTimer;


    /**
     * Facing 0..3 chosen from the angle to the target; added as an offset to animation ids.
     */
    private static int playerDirection;


    /**
     * Midpoint between the player and the target; the aim point swings from here towards
     * endX/endY.
     */
    private static int startX;


    private static int startY;


    /**
     * A point past the target by half the player-to-target gap.
     */
    private static int endX;


    private static int endY;


    /**
     * Swing position in ms, held within 0..1000 by updateCameraLerp; drawSpeedBar turns it into
     * cameraProgress.
     */
    private static int cameraTime;


    public static boolean throttleHeld;


    /**
     * Set once the launch animation (43 + 4 * playerDirection) reaches frame step 2; cleared when
     * the slide ends.
     */
    private static boolean crashed;


    /**
     * Result band from chooseCameraMode: 0, 99, 97, 98, 1 or 2, or -1 after a timeout;
     * updateCarSlide may switch 99 to 0 and 97 or 98 to 1 mid-flight.
     */
    private static int cameraMode;


    /**
     * Set by drawSpeedBar to 175 * cameraTime / 1000, so it lies in 0..175.
     */
    private static int cameraProgress;


    /**
     * Set in the first segment once cameraFrame passes 225, the peak of the arc.
     */
    private static boolean finishLineCrossed;


    /**
     * Grows by 3 on each mode-2 landing; copied into hoverSlot when state 6 exits.
     */
    private static int scoreBonus;


    /**
     * Rounds played: a multiple of 3 returns to target selection, and 15 moves to state 6.
     */
    private static int roundCount;


    /**
     * Bounce index 0..4 for updateCarSlide; each step halves the segment length and duration.
     */
    private static int cameraStage;


    private static int nitroTimer;


    /**
     * Set to 2300 ms on a scoring landing; while above 2050 it spawns particles every frame, and
     * while positive it runs updateEffects.
     */
    private static int penaltyTimer;


    /**
     * Start of the current slide segment; startRound sets it to the player's base position.
     */
    private static int cameraFromX;


    private static int cameraFromY;


    /**
     * End of the current segment; during state 3 it follows the swinging aim point.
     */
    private static int cameraToX;


    private static int cameraToY;


    /**
     * 0 while cameraTime counts up, 1 while it counts down.
     */
    private static int cameraDirection;


    /**
     * Distance along the current segment, from 0 to 450 >> cameraStage.
     */
    private static int cameraFrame;

    /**
     * Milliseconds into the current segment; in state 2 it times the hold instead.
     */
    private static int cameraElapsed;

    /**
     * Y on the straight line, before the arc lift is subtracted.
     */
    private static int cameraLastY;

    /**
     * Target actor chosen as the nearest free type-24 actor in state 1.
     */
    static Actor playerCar;

    /**
     * Last computed slide position; it becomes the start of the next segment.
     */
    private static int cameraTempX;

    private static int cameraTempY;
    /**
     * Twenty ARGB pixel arrays of 9x9 entries; skidSprites holds the images built from them.
     */
    private static int[][] skidImages;

    private static Image[] skidSprites;

    private static Actor leadCar;


    private static int[] sectorTimes;


    private static int[] sectorSpeeds;


    private static int[] checkpointPositions;


    private static int routeIndex;


    private static int lastSlot;


    private static int delayTimer2;


    private static int currentEffect;


    private static int healthTimer;


    private static int eventTimer;


    private static int energy;


    private static int checkpointIndex;


    private static int bonusTimer2;

    private static int phase2;

    private static int fadeAlpha;

    private static int bannerX2;

    private static int hitCount;


    private static int attempts;


    private static int bestStreak;


    private static int skidCount;


    private static int averageScore;


    private static int driftScore;

    private static int driftTimer;

    private static boolean isHolding;

    private static boolean allowSkip;

    private static boolean hudVisible;


    private static Animator finishSprite;


    private static boolean isFinishing;


    private static int finishStep;

    private static Actor[] creatures;

    static Actor player;
    public static Actor bonusCar;

    public static SpriteSheet[] sprites;

    private static boolean demoMode;
    public static int shakeTime;

    /**
     * Clears every per-round field, frees all type-24 actors for selection, and rebuilds the
     * twenty dot sprites used by drawTrailEffect.
     */
    private static void resetRaceState() {
        Actor.lockIndex = 0;
        playerDirection = 0;
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
        cameraTime = 0;
        throttleHeld = false;
        crashed = false;
        cameraMode = 0;
        finishLineCrossed = false;
        scoreBonus = 0;
        roundCount = 0;
        cameraStage = 0;
        nitroTimer = 0;
        penaltyTimer = 0;
        cameraFromX = 0;
        cameraFromY = 0;
        cameraToX = 0;
        cameraToY = 0;
        cameraDirection = 0;
        cameraFrame = 0;
        cameraElapsed = 0;
        cameraLastY = 0;
        cameraTempY = 0;
        penaltyTimer = 0;
        roundCount = 0;
        raceState = 0;
        boostTimer = 0;
        // Clears the taken flag in params[1] so that state 0 can select these actors again.
        for (Actor actor = Actor.actorList[1]; actor != null; actor = actor.nextActor) {
            if (actor.type == 24) {
                actor.params[1] = 0;
            }
        }
        skidSprites = new Image[20];
        skidImages = new int[20][81];
        // Each of the 20 steps blends between two colours and is drawn as a round 9x9 dot
        for (int i = 0; i < 20; i++) {
            int k, l;
            // The second pair starts from the first pair's end colour, so the twenty steps form
            // one continuous ramp.
            if (i < 10) {
                k = -1862270977;
                l = -1862271232;
            } else {
                k = -1862271232;
                l = -1862297326;
            }
            // Splits both colours into their red, green and blue bytes; the alpha bytes of the
            // source colours are not used.
            int i1 = k >> 16 & 0xff;
            int j1 = l >> 16 & 0xff;
            int k1 = k >> 8 & 0xff;
            int l1 = l >> 8 & 0xff;
            int i2 = k & 0xff;
            int j2 = l & 0xff;
            // Blend percentage towards l: i=3 gives 30, and i=13 also gives 30, so each half runs
            // from 0 to 90.
            int k2 = (i * 100 / 10) % 100;
            int l2 = 100 - k2;
            // Each channel is a weighted mix masked to 8 bits, and 0xa0 is set as the alpha byte.
            int i3 = 0xa0000000 + ((i1 * l2 / 100 + j1 * k2 / 100 & 0xff) << 16) + ((k1 * l2 / 100 + l1 * k2 / 100 & 0xff) << 8) + (i2 * l2 / 100 + j2 * k2 / 100 & 0xff);
            int l7 = 0;

            int k5;
            for (int i6 = 0; i6 < 9; i6++) {
                int k3 = i6 - 4;
                for (int k4 = 0; k4 < 9; k4++) {
                    k5 = k4 - 4;
                    // Colours pixels whose squared distance from the centre (4,4) is under 16:
                    // offset (3,2) gives 13 and is coloured, (4,0) gives 16 and is not.
                    if (k3 * k3 + k5 * k5 < 16) {
                        skidImages[i][l7] = i3;
                    } else {
                        // The alpha byte here is 0, so with processAlpha true these corner pixels
                        // are fully transparent.
                        skidImages[i][l7] = 0xffffff;
                    }
                    l7++;
                }
            }
            skidSprites[i] = Image.createRGBImage(skidImages[i], 9, 9, true);
        }
        scoreBonus = 0;
    }

    /**
     * Advances the sequence by one frame: selects a target, waits for the minigame, times the
     * hold, swings the aim, flies the slide, and loops rounds until 15 are done. Penalty particle
     * effects are handled after the switch every frame.
     */
    private static void updateRaceStep() {
        Actor nearest = null;
        switch (raceState) {
            default:
                break;
            case 0: {
                // State 0 takes the first type-24 actor that has params[0] == 1 and is not yet
                // flagged, and marks it as taken.
                Actor actor = Actor.actorList[1];
                leadCar = null;
                for (; actor != null; actor = actor.nextActor) {
                    if (actor.type == 24 && actor.params[1] == 0 && actor.params[0] == 1) {
                        leadCar = actor;
                        actor.params[1] = 1;
                        break;
                    }
                }
                if (actor == null) {
                    setState(0);
                    break;
                }

                // Passes the player's actionCode and the integer square roots of that actor's posY
                // and posX, then waits in state 1.
                startTransition(player.actionCode, GameCanvas.isqrt(actor.posY), GameCanvas.isqrt(actor.posX), 0);
                raceState = 1;
                break;
            }
            case 1:
                // State 1 waits until updateMinigame reports completion, then looks for the
                // nearest type-24 actor with params[0] == 0.
                if (updateMinigame(player.actionCode)) {
                    Actor actor = Actor.actorList[1];
                    leadCar = null;
                    int i = 99999999;
                    for (; actor != null; actor = actor.nextActor) {
                        if (actor.type == 24 && actor.params[0] == 0 && Actor.distance(actor.posY, actor.posX, player.posY, player.posX) < i) {
                            i = Actor.distance(actor.posY, actor.posX, player.posY, player.posX);
                            nearest = actor;
                        }
                    }

                    if (nearest != null) {
                        Actor.direction = 4242;
                        Actor.setMode(player, 4242);
                        // arcAngle uses a 256-step circle, scaled here to degrees: 64 gives
                        // 64*360>>8 = 90, which falls in 46..135 and selects direction 0; angles
                        // above 315 or up to 45 select 2.
                        int j;
                        // Pick the facing from the angle towards the target
                        if ((j = (GameCanvas.arcAngle(player.posY - nearest.posY, player.posX - nearest.posX) * 360) >> 8) > 45 && j <= 135) {
                            playerDirection = 0;
                        } else if (j > 135 && j <= 225) {
                            playerDirection = 3;
                        } else if (j > 225 && j <= 315) {
                            playerDirection = 1;
                        } else {
                            playerDirection = 2;
                        }
                        // Refreshes baseX and altitude of both actors so the path points below use
                        // current screen positions.
                        player.updatePosition();
                        nearest.updatePosition();
                        // Example: player baseX 100 and target 200 give startX 150 and endX 250.
                        startX = player.baseX + (nearest.baseX - player.baseX >> 1);
                        startY = player.altitude + (nearest.altitude - player.altitude >> 1);
                        endX = nearest.baseX + (nearest.baseX - player.baseX) / 2;
                        endY = nearest.altitude + (nearest.altitude - player.altitude) / 2;
                        playerCar = nearest;
                    } else {
                        // With no target left the screen state is changed; startRound still runs
                        // afterwards.
                        setState(0);
                    }
                    startRound();
                }
                break;
            case 2:
                // startRound leaves throttleHeld true, so normally this state only lets about 250
                // ms pass. It then enters state 3 with throttleHeld cleared; if throttleHeld is
                // false it first waits for soft key 11 or 5.
                if (throttleHeld && cameraElapsed > 250) {
                    player.anim.play(42 + 4 * playerDirection, -1);
                    raceState = 3;
                    nitroTimer = 0;
                    throttleHeld = false;
                    break;
                }
                if (!throttleHeld) {
                    if (GameCanvas.pollSoftKey() == 11 || GameCanvas.pollSoftKey() == 5) {
                        player.anim.play(0, -1);
                        throttleHeld = true;
                        cameraElapsed = 0;
                    }
                    break;
                }
                if (throttleHeld) {
                    cameraElapsed += GameCanvas.frameMs;
                }
                break;
            case 3:
                // The animation switches once the charge passes 25 of 175.
                if (cameraProgress < 25) {
                    player.anim.play(42 + 4 * playerDirection, 1);
                } else {
                    player.anim.play(44 + 4 * playerDirection, -1);
                }
                // First frame of state 3: starts the swing upwards and arms the 8999 ms timeout.
                if (!throttleHeld) {
                    cameraDirection = 0;
                    throttleHeld = true;
                    chooseCameraMode();
                    updateCameraLerp();
                    boostTimer = 8999;
                    break;
                }

                // Launch: the mode is fixed from the current cameraProgress, and the slide
                // restarts at stage 0 with zero elapsed time.
                if ((GameCanvas.pollKey() == 11 || GameCanvas.pollKey() == 5 || checkExitTap()) && throttleHeld) {
                    int effectId = 29;
                    startEffect(29, false);

                    finishLineCrossed = false;
                    penaltyTimer = 0;
                    cameraStage = 0;
                    raceState = 4;
                    player.anim.play(43 + 4 * playerDirection, 1);
                    cameraElapsed = 0;
                    chooseCameraMode();
                    break;
                }
                // Timeout: counts as a round with no landing, shakes the screen for 400 ms and
                // waits in state 5.
                if (boostTimer <= 0 && throttleHeld) {
                    shakeTime = 400;
                    roundCount++;
                    player.anim.play(0 + playerDirection, -1);
                    cameraMode = -1;
                    raceState = 5;
                    break;
                }
                if (throttleHeld) {
                    if (boostTimer > 0) {
                        boostTimer -= GameCanvas.frameMs;
                        // Clamped to 0 so that the next frame's test ends the round.
                        if (boostTimer < 0) {
                            boostTimer = 0;
                        }
                    }
                    chooseCameraMode();
                    updateCameraLerp();
                    break;
                }

                if (nitroTimer < 4000) {
                    player.anim.play(42 + 4 * playerDirection, 1);
                    nitroTimer += GameCanvas.frameMs;
                } else {
                    player.anim.play(41 + 4 * playerDirection, 1);
                    nitroTimer += GameCanvas.frameMs;
                    if (nitroTimer > 5500) {
                        nitroTimer = 0;
                    }
                }
                break;
            case 4:
                // State 4 flies the slide each frame until updateCarSlide returns true.
                if (player.anim.currentAnim == 43 + 4 * playerDirection && player.anim.frameStep >= 2) {
                    crashed = true;
                }

                if (player.anim.isAnimationDone()) {
                    player.anim.play(0 + playerDirection, -1);
                }

                if (updateCarSlide()) {
                    crashed = false;
                    raceState = 5;
                    roundCount++;
                }
                break;
            case 5:
                // Waits until shakeTime has dropped to 0 or below. After round 3 the remainder is
                // 0 and a new target is chosen; after round 4 startRound sets raceState back to 2,
                // so play resumes against the same target.
                if (shakeTime <= 0) {
                    clearEffectSlots();
                    playerCar.anim.play(playerCar.params[2] == 14 ? 7 : 5, -1);
                    if (roundCount < 15) {
                        if (roundCount % 3 == 0) {
                            raceState = 0;
                        } else {
                            raceState = 3;
                            startRound();
                        }
                    } else {
                        raceState = 6;
                    }
                }
                break;
            case 6:
                // State 6 waits for soft key 11 or 5 or a tap in the bottom bar, then releases the
                // lock and leaves.
                if (GameCanvas.pollSoftKey() == 11 || GameCanvas.pollSoftKey() == 5 || isPointerInBottomBar()) {
                    Actor.lockIndex = -1;
                    hoverSlot = scoreBonus;
                    player.anim.play(0 + playerDirection, -1);
                    clearEffectSlots();
                    setState(0);
                }
                break;
        }
        // For the first 250 ms of the 2300 ms timer, three particles with random velocities are
        // spawned per frame.
        if (penaltyTimer > 2050) {
            for (int i1 = 0; i1 < 3; i1++) {
                spawnEffect(14, 11, 607, 85, GameCanvas.randomRange(-70, 20), GameCanvas.randomRange(-70, -20), 2000, 40, -1, -1, -1);
            }
        }
        if (penaltyTimer > 0) {
            updateEffects();
            penaltyTimer -= GameCanvas.frameMs;
        }
    }

    /**
     * Draws 38 dots along a half-circle arc from the path start to the current end point. It also
     * draws the target's two frame parts, interleaved with the dots, so that the trail passes in
     * front of or behind the target depending on which side the player is on and the mode.
     */
    private static void drawTrailEffect() {
        int drawLeftSelector = 0;
        int drawRightSelector = 0;

        // When the player is at or beyond the target's posX, both halves are drawn first and the
        // whole trail lies on top.
        if (player.posX >= playerCar.posX) {
            drawLeftMarker();
            drawLeftSelector = 1;
            drawRightMarker();
            drawRightSelector = 1;
        }

        int i = cameraFromX;
        int j = cameraFromY;
        int x;
        int y;
        int s = 0;
        // Dots along an arc from the start to the target, the target's halves drawn in between
        for (int k = 70; k < 450; k += 10) {
            // k runs 70..440 over a span of 450. The lift is isqrt(225² - (225 - k)²): k=225
            // raises the dot by 225, and k=70 raises it by isqrt(26600) = 163.
            x = i + ((cameraToX - i) * k) / 450;
            y = j + ((cameraToY - j) * k) / 450 - GameCanvas.isqrt(225 * 225 - (225 - k) * (225 - k));
            int j1;
            // Sprite index climbs with s for the first 19 dots, then falls as 38 - s (s=19 gives
            // 19, s=37 gives 1); Math.min keeps it within the 20 sprites.
            if (s < 19) {
                j1 = s * 19 / 19;
                if (drawLeftSelector != 0 && drawRightSelector == 0 && cameraMode == 1 && player.posX <= playerCar.posX) {
                    drawRightMarker();
                    drawRightSelector = 1;
                }
                if (drawLeftSelector == 0 && player.posX <= playerCar.posX) {
                    drawLeftMarker();
                    drawLeftSelector = 1;
                    if (cameraMode == 98 || cameraMode == 97) {
                        drawRightMarker();
                        drawRightSelector = 1;
                    }
                }
            } else {
                j1 = (38 - s) * 19 / 19;
            }
            // Anchor 3 is HCENTER|VCENTER, so each dot is centred on the arc point.
            graphics.drawImage(skidSprites[Math.min(19, j1)], x, y, 3);
            s++;
        }

        if (cameraMode == 2 && player.posX <= playerCar.posX) {
            drawRightMarker();
        }
        if (player.posX <= playerCar.posX && (cameraMode == 0 || cameraMode == 99)) {
            drawRightMarker();
        }
    }

    private static void updateCameraLerp() {
        // The end point sits cameraTime/1000 of the way from start to end, e.g. 500 gives the
        // midpoint. It is computed before cameraTime advances, so it lags one frame.
        cameraToX = startX + ((endX - startX) * cameraTime) / 1000;
        cameraToY = startY + ((endY - startY) * cameraTime) / 1000;
        if (cameraDirection == 0) {
            // cameraTime moves back and forth between 0 and 1000, turning at each end.
            cameraTime += GameCanvas.frameMs;
            if (cameraTime > 1000) {
                cameraTime = 1000;
                cameraDirection = 1;
            }
        } else {
            cameraTime -= GameCanvas.frameMs;
            if (cameraTime < 0) {
                cameraTime = 0;
                cameraDirection = 0;
            }
        }
    }

    private static void drawSpeedBar() {
        // The second frame slides left from x 407 to 232 as cameraTime goes from 0 to 1000.
        // Example: cameraTime 600 gives x 302 and cameraProgress 105.
        int i = 407 - (175 * cameraTime) / 1000;
        sprites[9].drawFrame(graphics, 133, 320, 300, 0, 0, 0);
        sprites[9].drawFrame(graphics, 134, i, 300, 0, 0, 0);
        cameraProgress = (175 * cameraTime) / 1000;
    }

    /**
     * Moves the slide one frame along the current segment and applies mode-specific events.
     * Returns true when stage 4 finishes, or when a soft key skips after the first bounce.
     */
    private static boolean updateCarSlide() {
        int i = cameraFromX;
        int j = cameraFromY;
        // Length and duration halve together: stage 0 covers 450 units over 2000 ms, stage 1
        // covers 225 over 1000, stage 4 covers 28 over 125.
        int k = 450 >> cameraStage;
        int l = 2000 >> cameraStage;
        // Example: 1000 ms into stage 0 gives cameraFrame 225.
        cameraFrame = (k * cameraElapsed) / l;
        int i1 = i + ((cameraToX - i) * cameraFrame) / k;
        int j1 = j + ((cameraToY - j) * cameraFrame) / k;
        // The shift is by cameraStage + 1, so the arc radius is half the segment length (225 at
        // stage 0). Only stages 0..2 are lifted; stages 3 and 4 slide flat.
        int k1 = 450 >> cameraStage + 1;
        cameraLastY = j1;
        if (cameraStage < 3) {
            j1 -= GameCanvas.isqrt(k1 * k1 - (k1 - cameraFrame) * (k1 - cameraFrame));
        }
        if (cameraStage == 0) {
            if (cameraFrame > 225) {
                finishLineCrossed = true;
            }
            if (cameraFrame > 400) {
                // On a mode-2 landing the path collapses onto the current ground point, so the
                // later stages stay in place.
                if (cameraMode == 2) {
                    playerCar.anim.play(playerCar.params[2] == 14 ? 6 : 4, 1);
                    player.anim.play(0 + playerDirection, -1);
                    cameraFromY = cameraLastY;
                    cameraFromX = i1;
                    cameraToY = cameraLastY;
                    cameraToX = i1;
                } else {
                    player.anim.play(0 + playerDirection, -1);
                }
                // The penaltyTimer guard awards the 3 points and starts effect 28 only once per
                // landing.
                if (cameraMode == 2 && penaltyTimer <= 0) {
                    clearEffectSlots();
                    penaltyTimer = 2300;
                    scoreBonus += 3;
                    int effectId = 28;
                    startEffect(28, false);
                }
            }
        }
        // Mode 99 near the end turns back: the new start is 1/8 of the way back from the end, the
        // new end is midway between the old endpoints, and the elapsed time is mirrored (1750 ms
        // becomes 270).
        if (cameraStage == 0 && cameraFrame > 392 && cameraMode == 99) {
            int l1 = cameraFromX;
            int j2 = cameraFromY;
            cameraFromX = cameraToX - (cameraToX - cameraFromX >> 3);
            cameraFromY = cameraToY - (cameraToY - cameraFromY >> 3);
            cameraToY = cameraToY + j2 >> 1;
            cameraToX = cameraToX + l1 >> 1;
            cameraElapsed = l - cameraElapsed + 20;
            cameraMode = 0;
        } else if (cameraStage == 0 && cameraMode == 98 && (playerCar.posY < player.posY && i1 < playerCar.baseX - 10 || playerCar.posY > player.posY && i1 > playerCar.baseX + 10)) {
            // Mirror the path around the target horizontally
            cameraFromX = playerCar.baseX - (cameraFromX - playerCar.baseX);
            cameraToX = playerCar.baseX - (cameraToX - playerCar.baseX);
            cameraMode = 1;
            // Steps back two frames and recomputes at once in mode 1, so this frame still gets a
            // position on the mirrored path.
            cameraElapsed -= GameCanvas.frameMs << 1;
            updateCarSlide();
            return false;
        } else if (cameraStage == 0 && cameraMode == 97 && (playerCar.posY < player.posY && i1 < playerCar.baseX - 5 || playerCar.posY > player.posY && i1 > playerCar.baseX + 5)) {
            // Bounce back: mirror vertically around the target and reverse the path
            int j3 = cameraFromX;
            int k2 = cameraToY;
            int k3 = cameraToX;
            // Mode 97 reflects the Y values about the target's altitude and swaps the X ends; the
            // elapsed time is mirrored to match the reversed direction.
            cameraToY = playerCar.altitude - (cameraFromY - playerCar.altitude);
            cameraFromY = playerCar.altitude - (k2 - playerCar.altitude);

            cameraFromX = k3;
            cameraToX = j3;
            cameraElapsed = l - cameraElapsed;
            cameraMode = 1;
            return false;
        } else {
            // Normal case: keeps the position for the next segment and advances time.
            cameraTempX = i1;
            cameraTempY = j1;
            cameraElapsed += GameCanvas.frameMs;
        }
        // Segment done: the end is pushed out by half the old segment vector, and the start
        // becomes the last position. From 0 to 100, the new end is 150 and the start is about 100.
        if (cameraElapsed >= l) {
            if (cameraStage >= 4) {
                return true;
            }
            cameraStage++;
            cameraToY += cameraToY - cameraFromY >> 1;
            cameraToX += cameraToX - cameraFromX >> 1;
            cameraFromX = cameraTempX;
            cameraFromY = cameraTempY;
            cameraFrame = 0;
            cameraElapsed = 0;
        }
        // Soft key 11 or 5 skips the remaining bounces, but only after the first one, and also
        // cancels the shake.
        if ((GameCanvas.pollSoftKey() == 11 || GameCanvas.pollSoftKey() == 5) && cameraStage > 0) {
            shakeTime = 0;
            return true;
        }
        return false;
    }

    private static void drawLeftMarker() {
        // Draws part 0 of the target's current frame at its baseX and altitude; drawRightMarker
        // draws part 1.
        playerCar.anim.sheet.drawAt(graphics, playerCar.anim.frameIndex(), 0, playerCar.baseX, playerCar.altitude, playerCar.anim.sheet.getFrameInfo(playerCar.anim.frameIndex(), 0), 0, 0);
    }

    private static void drawRightMarker() {
        playerCar.anim.sheet.drawAt(graphics, playerCar.anim.frameIndex(), 1, playerCar.baseX, playerCar.altitude, playerCar.anim.sheet.getFrameInfo(playerCar.anim.frameIndex(), 1), 0, 0);
    }

    /**
     * Maps cameraProgress to a mode. Up to 90 gives 0 and 91..99 gives 99. 100..130 gives 2 with a
     * fixed end point. Above 130, facing 3 or 2 gives 97 (up to 139) or 98 (up to 179); every
     * other case gives 1. Example: 120 gives mode 2.
     */
    private static void chooseCameraMode() {
        if (cameraProgress < 100) {
            if (cameraProgress > 90) {
                cameraMode = 99;
            } else {
                cameraMode = 0;
            }
            return;
        }
        if (cameraProgress > 130) {
            if (cameraProgress < 180 && (playerDirection == 3 || playerDirection == 2)) {
                if (cameraProgress < 140) {
                    cameraMode = 97;
                } else {
                    cameraMode = 98;
                }
                return;
            }
            cameraMode = 1;
            return;
        }
        cameraMode = 2;
        // Mode 2 always aims at the point 70% of the way from start to end, whatever the swing
        // position.
        cameraToX = startX + ((endX - startX) * 700) / 1000;
        cameraToY = startY + ((endY - startY) * 700) / 1000;
    }

    private static void startRound() {
        // Puts the path start at the player and enters state 2 with throttleHeld true and zero
        // elapsed time. The later play(0, -1) replaces the direction-based animation.
        cameraDirection = 0;
        raceState = 2;
        player.anim.play(0 + playerDirection, -1);
        throttleHeld = false;
        cameraFromX = player.baseX;
        cameraFromY = player.altitude;
        cameraTime = 0;
        player.anim.play(0, -1);
        throttleHeld = true;
        cameraElapsed = 0;
    }

    /**
     * Resets the race counters and timers, creates the HUD animators, lays out eight checkpoint
     * positions and spawns four copies of randomly chosen eligible actors. In demo mode it enters
     * the finishing sequence instead of starting effect 10.
     */
    private static void initRace() {
        initImages();
        phase2 = 0;
        fadeAlpha = 0;
        bannerX2 = 1280;
        hitCount = 0;
        attempts = 0;
        bestStreak = 0;
        averageScore = 0;
        skidCount = 0;
        driftScore = 0;
        driftTimer = 0;
        isHolding = false;
        allowSkip = false;
        sectorTimes = new int[10];
        sectorSpeeds = new int[10];
        routeIndex = 0;
        lastSlot = -1;
        delayTimer2 = 400;
        currentEffect = -1;
        player.anim.play(1, -1);
        energy = 29184;
        widgets[34] = new Animator(sprites[34], 320, 360);
        widgets[34].play(16, -1);
        healthTimer = 30000;
        eventTimer = 0;
        hudVisible = true;
        checkpointPositions = new int[8];
        checkpointIndex = 0;
        finishSprite = new Animator(sprites[34], 0, 0);
        for (int i = 0; i < 8; i++) {
            // Values 247, 265, …, 373 shifted left 8 bits; i=0 gives 63232.
            checkpointPositions[i] = (247 + i * 18) << 8;
        }
        clearEffectSlots();

        int count = 0;
        // Template for the copies; slots 4/9 and 6/11 are filled in for each chosen source actor.
        int[] spawnParams = new int[26];
        spawnParams[0] = 4;
        spawnParams[1] = -100;
        spawnParams[2] = GameCanvas.isqrt(player.posY);
        spawnParams[3] = GameCanvas.isqrt(player.posX) + 360;
        spawnParams[7] = 9002;
        spawnParams[12] = 9002;
        spawnParams[19] = -1;
        spawnParams[14] = -1;
        spawnParams[15] = -1;
        spawnParams[16] = 0;
        spawnParams[17] = -1;
        spawnParams[18] = 0;
        creatures = new Actor[4];
        // Count the actors that may be copied
        Actor actor = Actor.actorList[1];
        while (actor != null) {
            // Eligible actors are type 4 with animFrame 3 or 2. Difficulty 0 excludes animFrame 3
            // with params[1] 12 or 0, and difficulty 1 excludes animFrame 2 with params[1] 11 or
            // 0. The second loop must apply the same filter, so that its index k matches this
            // count.
            if (actor.type == 4 && (actor.animFrame == 3 || actor.animFrame == 2)) {
                if (Actor.difficulty == 0 && actor.animFrame == 3 && (actor.params[1] == 12 || actor.params[1] == 0)) {
                    actor = actor.nextActor;
                    continue;
                }
                if (Actor.difficulty == 1 && actor.animFrame == 2 && (actor.params[1] == 11 || actor.params[1] == 0)) {
                    actor = actor.nextActor;
                    continue;
                }
                count++;
            }
            actor = actor.nextActor;
        }

        // Spawn four copies of randomly picked eligible actors
        for (int i = 0; i < 4; i++) {
            // Selects the eligible actor at this index; the same source may be picked twice, and
            // an index with no match leaves creatures[i] null.
            int targetIdx = GameCanvas.randomRange(0, count);
            int k = 0;
            Actor candidate = Actor.actorList[1];
            for (; candidate != null; candidate = candidate.nextActor) {
                if (candidate.type != 4 || candidate.animFrame != 3 && candidate.animFrame != 2) {
                    continue;
                }
                if (Actor.difficulty == 0 && candidate.animFrame == 3 && (candidate.params[1] == 12 || candidate.params[1] == 0)) {
                    continue;
                }
                if (Actor.difficulty == 1 && candidate.animFrame == 2 && (candidate.params[1] == 11 || candidate.params[1] == 0)) {
                    continue;
                }
                if (k == targetIdx) {
                    spawnParams[9] = candidate.animFrame;
                    spawnParams[4] = candidate.animFrame;
                    spawnParams[11] = candidate.params[1];
                    spawnParams[6] = candidate.params[1];
                    // The copy takes its animFrame and params[1] from the source, and params[19]
                    // is set after updateState.
                    creatures[i] = Actor.create(4, spawnParams);
                    creatures[i].updateState();
                    creatures[i].params[19] = 100;
                    break;
                }
                k++;
            }
        }

        bonusTimer2 = 2000;
        // Removes bonusCar from its list and reinserts it with Actor.insertActor(…, 4).
        if (bonusCar != null) {
            bonusCar.unlink();
            Actor.insertActor(bonusCar, 4);
        }

        if (demoMode) {
            isFinishing = true;
        } else {
            isFinishing = false;
        }
        if (isFinishing) {
            finishStep = 0;
            return;
        }
        selectEffect(10, true);
    }

}
