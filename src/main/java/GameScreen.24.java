/**
 * Runs a timed tapping mini-game: updateTapGame is called once per frame and moves through a
 * tutorial, a play phase, a short end delay and an outro, while drawTapPads and drawEnergyBar
 * render from the same static state. During play, one of the eight outer pads of a nine-pad grid
 * is lit at a time. Touching the lit pad raises energy and changes the player's dance, touching an
 * unlit pad costs energy, and energy drains constantly. Energy is an 8.8 fixed-point value that
 * drives the bar fill, the bonus car's animation and how many of four watcher actors gather. When
 * the game timer expires, the watchers leave, the outro fades in and scrolls result banners, and
 * disposeTapGame drops the per-game arrays before the state returns to 0.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {
    private static boolean isEmulating = false;
    static int lastState;
    static int stateTime;
    static int state;
    private static int introTimer = 0;
    private static int introX = 520;
    private static int introY = 180;
    /**
     * Touch rectangles of the eight outer pads as x, y, width and height. They are built on first
     * use in updateTapGame and are not cleared by disposeTapGame, so later games reuse them.
     */
    private static int[][] padRects = null;
    private static int defaultNextState;
    private static boolean cursorQueued;
    private static boolean isWaitingForInput;
    private static int[][] buttonLayout = {{320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 225, 1, 0, 180},
            {320, 185, 1, 0, 180}, {320, 205, 0, 0, -1}, {320, 200, 0, 0, -1}, {320, 200, 0, 0, -1}};
    private static int[] carSlots;
    public static Sprite[] widgets;
    private static int finalEnergy;
    /**
     * Per-pad state codes read by updateTapGame: 0 idle, 1 playing its release animation, 2 lit
     * and waiting, 4 a miss still being touched, 5 a hit still being touched. Slots 0 to 8 are the
     * grid pads. Slot 9 is also ticked by the animation loop and holds the shared phase that
     * setPadState copies.
     */
    private static int[] padStates;
    /**
     * Animation tick counters that match padStates. drawTapPads turns a count into a frame by
     * summing frame durations until the sum exceeds the count.
     */
    private static int[] padFrames;
    /**
     * Eight 8.8 fixed-point x positions of the scrolling bar arrows, kept inside the 147-pixel
     * window that starts at x 247.
     */
    private static int[] arrowOffsets;
    private static int frameTimer;
    /**
     * The pad lit most recently, which is excluded when the next pad is picked, so no pad lights
     * twice in a row.
     */
    private static int lastSlot;
    private static int flashTimer;
    /**
     * Countdown before the next pad lights; it is set to 400 when a hit pad is released.
     */
    private static int padDelay;
    private static int currentEffect;
    /**
     * Remaining play time; when it drops below zero, the play phase ends and endDelay starts.
     */
    private static int gameTimer;
    private static int eventTimer;
    // energy in 8.8 fixed point
    private static int energy;
    /**
     * Zero or less during play. Once set to 3000 it counts down while actors still update, and
     * reaching zero starts the outro.
     */
    private static int endDelay;
    private static int crowdTimer;
    /**
     * Outro step from 0 to 8 as stepped in updateTapGame; step 8 ends the game.
     */
    private static int outroStep;
    private static int fadeAlpha;
    private static int panelX;
    private static int panelY;
    /**
     * Centre x of the sliding outro banner. It enters past the right edge at 640 and stops at 320.
     */
    private static int bannerX;
    private static int hitCount;
    private static int missCount;
    private static int bestStreak;
    private static int streak;
    /**
     * Total reaction time divided by the number of hits, computed once when the end delay runs
     * out.
     */
    private static int averageReaction;
    /**
     * Grows while awaitingHit is set after a pad lights, and is added to totalReaction and reset
     * on a hit.
     */
    private static int reactionTime;
    private static int totalReaction;
    private static boolean awaitingHit;
    private static boolean outroActive;
    private static boolean energyRising;
    private static Sprite energyMarker;
    private static int tutorialTimer;
    private static boolean tutorialActive;
    private static int tutorialStep;
    /**
     * Four watcher actors. params[19] is 101 while one is present and 100 once it is sent away;
     * params[10] and params[11] hold its walk target.
     */
    private static Actor[] creatures;
    public static final int[] colorTable;
    static Actor player;
    public static Actor bonusCar;
    /**
     * With -1, the watchers are never rebalanced, and the outro slides the panel back and fades
     * out before ending. Any other value ends the game as soon as the last banner is confirmed.
     */
    public static int returnTarget;
    public static SpriteSheet[] sheets;

    /**
     * Advances the mini-game by one GameCanvas.frameTime. Only one phase runs per call: the
     * tutorial and the outro return early; otherwise the play phase runs while endDelay is zero or
     * less, or else the end delay counts down. Only these last two reach the actor, particle and
     * marker updates at the bottom.
     */
    private static void updateTapGame() {
        // Each confirm key or tap resets the timer and advances one tutorial step; steps 4 to 6
        // only wait for the next tap.
        if (tutorialActive) {
            tutorialTimer += GameCanvas.frameTime;
            if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11) || isScreenTapped()) {
                tutorialTimer = 0;
                switch (++tutorialStep) {
                    case 0:
                        return;
                    case 1:
                        padStates[3] = 2;
                        return;
                    case 2:
                        padStates[3] = 0;
                        energyRising = true;
                        // 6400 is 25.0 in 8.8 fixed point, shown with the bar rising.
                        energy += 6400;
                        return;
                    case 3:
                        energyRising = false;
                        // Removing 12800 (50.0) leaves energy 25.0 below where the tutorial
                        // started, shown with the bar falling.
                        energy -= 12800;
                        return;
                    case 7:
                        // Adding the last 25.0 brings energy back to its value before the
                        // tutorial; play then begins with looping music.
                        energy += 6400;
                        energyRising = true;
                        tutorialActive = false;
                        playMusic(10, true);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // The outro steps advance strictly in order, and each step returns after one frame of
        // work. The game is disposed only when a step breaks out of the switch: step 5 with
        // returnTarget not -1, or step 8.
        if (outroActive) {
            switch (outroStep) {
                case 0:
                    // Fades in at 255 per 1024 frameTime units. Once fully opaque, the panel
                    // starts from the player's screen position.
                    if ((fadeAlpha += 255 * GameCanvas.frameTime >> 10) > 255) {
                        outroStep++;
                        panelX = player.screenX;
                        panelY = player.screenY;
                        return;
                    }
                    return;
                case 1:
                    {
                        // slide the panel towards (40, 78)
                        int dy = 78 - panelY;
                        int dx = 40 - panelX;
                        // Speed is 200 per 1024 frameTime, split by the Manhattan distance. For dx
                        // -60 and dy -40, distance 100 gives vx -120 and vy -80, so both axes move
                        // in proportion.
                        int distance = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
                        int vx = distance == 0 ? 0 : dx * 200 / distance;
                        int vy = distance == 0 ? 0 : dy * 200 / distance;
                        panelX += vx * GameCanvas.frameTime >> 10;
                        panelY += vy * GameCanvas.frameTime >> 10;
                        // The slide stops as soon as either coordinate reaches or passes its
                        // target, and then both are snapped to (40, 78).
                        if (panelX > 40 && panelY > 78) {
                            return;
                        }
                        panelX = 40;
                        panelY = 78;
                        sheets[3].setText(GameCanvas.getText(976).toUpperCase(), null);
                        // Placing the banner's centre half its text width past 640 starts it fully
                        // off-screen; textWidth is read right after setText.
                        bannerX = 640 + (SpriteSheet.textWidth >> 1);
                        outroStep++;
                        return;
                    }
                case 2:
                    // Steps 2 to 4 scroll each banner left at 250 per 1024 frameTime until its
                    // centre reaches 320. Each then loads the next text (977, 978, 979) and
                    // restarts it from the right.
                    if ((bannerX -= 250 * GameCanvas.frameTime >> 10) <= 320) {
                        sheets[3].setText(GameCanvas.getText(977).toUpperCase(), null);
                        bannerX = 640 + (SpriteSheet.textWidth >> 1);
                        outroStep++;
                        return;
                    }
                    return;
                case 3:
                    if ((bannerX -= 250 * GameCanvas.frameTime >> 10) <= 320) {
                        sheets[3].setText(GameCanvas.getText(978).toUpperCase(), null);
                        bannerX = 640 + (SpriteSheet.textWidth >> 1);
                        outroStep++;
                        return;
                    }
                    return;
                case 4:
                    if ((bannerX -= 250 * GameCanvas.frameTime >> 10) <= 320) {
                        sheets[3].setText(GameCanvas.getText(979).toUpperCase(), null);
                        bannerX = 640 + (SpriteSheet.textWidth >> 1);
                        outroStep++;
                        return;
                    }
                    return;
                case 5:
                    // The last banner stays centred and waits for a confirm key or a tap.
                    if ((bannerX -= 250 * GameCanvas.frameTime >> 10) <= 320) {
                        bannerX = 320;
                        if (!GameCanvas.isKeyPressed(11) && !GameCanvas.isKeyPressed(5) && !isScreenTapped()) {
                            return;
                        }
                        // With returnTarget -1, the panel slides back and the screen fades before
                        // ending; otherwise the break ends the game at once.
                        if (returnTarget == -1) {
                            outroStep++;
                            return;
                        }
                        break;
                    }
                    return;
                case 6:
                    {
                        // slide the panel back to the player
                        int dy = player.screenY - panelY;
                        int dx = player.screenX - panelX;
                        int distance = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
                        int vx = distance == 0 ? 0 : dx * 200 / distance;
                        int vy = distance == 0 ? 0 : dy * 200 / distance;
                        panelX += vx * GameCanvas.frameTime >> 10;
                        panelY += vy * GameCanvas.frameTime >> 10;
                        // Mirrors step 1: the slide stops once either coordinate reaches the
                        // player's, and then both snap to it.
                        if (panelX < player.screenX && panelY < player.screenY) {
                            return;
                        }
                        panelX = player.screenX;
                        panelY = player.screenY;
                        sheets[3].setText(GameCanvas.getText(976).toUpperCase(), null);
                        bannerX = 640 + (SpriteSheet.textWidth >> 1);
                        outroStep++;
                        // fadeAlpha restarts at 255 so that step 7 can fade it out.
                        fadeAlpha = 255;
                        return;
                    }
                case 7:
                    if ((fadeAlpha -= 255 * GameCanvas.frameTime >> 10) <= 0) {
                        outroStep++;
                        return;
                    }
                    return;
                case 8:
                    break;
                default:
                    return;
            }
            // The final energy is kept in whole units before the marker is dropped and the state
            // switches to 0.
            disposeTapGame();
            finalEnergy = GameCanvas.fromFixed(energy);
            energyMarker = null;
            setState(0);
            return;
        }
        if (endDelay <= 0) {
            // A new pad lights only on the frame padDelay counts down through zero. padDelay is
            // set only when a hit pad is released.
            if (padDelay > 0) {
                if ((padDelay -= GameCanvas.frameTime) <= 0) {
                    // light a random free pad other than the last one
                    while (true) {
                        int pad;
                        // random(0, 9) picks a pad index. It is retried until the pad differs from
                        // lastSlot, is idle, and is not the centre pad 4.
                        if ((pad = GameCanvas.random(0, 9)) != lastSlot && padStates[pad] == 0) {
                            boolean usable;
                            switch (pad) {
                                case 0:
                                case 2:
                                case 6:
                                case 8:
                                    usable = true;
                                    break;
                                case 1:
                                case 3:
                                case 5:
                                case 7:
                                    usable = true;
                                    break;
                                default:
                                    usable = false;
                                    break;
                            }
                            if (usable) {
                                // setPadState gives the newly lit pad the shared phase from
                                // padFrames[9].
                                setPadState(pad, 2);
                                flashTimer = 3000;
                                awaitingHit = true;
                                lastSlot = pad;
                                break;
                            }
                        }
                    }
                }
            } else if (flashTimer > 0) {
                flashTimer -= GameCanvas.frameTime;
            }
            if (padRects == null) {
                padRects = new int[8][4];
                // Rectangle k comes from frame 1 + 2k of sheet 36, offset by (440, 260), the same
                // anchor at which drawTapPads draws the grid.
                for (int rect = 0; rect < padRects.length; rect++) {
                    padRects[rect][0] = sheets[36].frameX(1 + (rect << 1)) + 440;
                    padRects[rect][1] = sheets[36].frameY(1 + (rect << 1)) + 260;
                    padRects[rect][2] = sheets[36].frameWidth(1 + (rect << 1));
                    padRects[rect][3] = sheets[36].frameHeight(1 + (rect << 1));
                }
            }
            // the eight touch areas skip the centre pad 4
            int touchedPad = -1;
            for (int rect = 0; rect < padRects.length; rect++) {
                if (isRectTouched(padRects[rect])) {
                    // For example, rectangle 4 maps to pad 5 and rectangle 7 to pad 8.
                    touchedPad = rect > 3 ? rect + 1 : rect;
                    break;
                }
            }
            // Only one touched pad is known per frame, so at most one pad changes because of a
            // touch. States 4 and 5 last while the same pad stays touched and resolve on release.
            for (int pad = 0; pad < 9; pad++) {
                switch (padStates[pad]) {
                    case 0:
                        if (touchedPad == pad) {
                            setPadState(pad, 4);
                            missCount++;
                            streak = 0;
                            // A miss costs 2560, which is 10.0 in fixed point, clamped at zero.
                            if ((energy -= 2560) < 0) {
                                energy = 0;
                            }
                            changeDance(false);
                            playSound(14, false);
                            energyRising = false;
                        }
                        break;
                    case 1:
                        {
                            boolean finished;
                            // Here padStates is 1, so the one-shot animation 1 is timed. The pad
                            // returns to idle once its counter reaches that animation's last tick.
                            if (padStates[pad] != 4 && padStates[pad] != 5) {
                                int total = 0;
                                int anim = -1;
                                boolean loops = false;
                                switch (padStates[pad]) {
                                    case 0:
                                        anim = 0;
                                        loops = true;
                                        break;
                                    case 1:
                                        anim = 1;
                                        loops = false;
                                        break;
                                    case 2:
                                        anim = 2;
                                        loops = true;
                                        break;
                                    case 3:
                                        anim = 3;
                                        loops = false;
                                        break;
                                    default:
                                        break;
                                }
                                for (int frame = 0; frame < sheets[34].frameCount(anim); frame++) {
                                    total += sheets[34].frameDuration(anim, frame);
                                }
                                finished = padFrames[pad] == total - 1 && !loops;
                            } else {
                                finished = true;
                            }
                            if (finished) {
                                setPadState(pad, 0);
                            }
                            break;
                        }
                    case 2:
                        if (touchedPad == pad) {
                            // A hit adds 1536, which is 6.0.
                            energy += 1536;
                            playSound(30, false);
                            streak++;
                            hitCount++;
                            // The reaction time since the pad lit is banked for the average and
                            // then reset.
                            totalReaction += reactionTime;
                            reactionTime = 0;
                            awaitingHit = false;
                            if (streak > bestStreak) {
                                bestStreak = streak;
                            }
                            // The cap (228 << 8) + 7168 = 65536 is 256.0, the widest fill
                            // drawEnergyBar shows from x 206.
                            if (energy > (228 << 8) + 7168) {
                                energy = (228 << 8) + 7168;
                            }
                            changeDance(true);
                            energyRising = true;
                            // The marker sits at the end of the bar fill: 206 plus the energy in
                            // whole pixels.
                            energyMarker.posX = 206 + GameCanvas.fromFixed(energy);
                            energyMarker.posY = 20;
                            energyMarker.setAnimation(17, 1);
                            playSound(13, false);
                            // State 5 holds until the touch leaves the pad; release then schedules
                            // the next pad after 400.
                            setPadState(pad, 5);
                        }
                        break;
                    case 4:
                        if (touchedPad != pad) {
                            setPadState(pad, 1);
                        }
                        break;
                    case 5:
                        if (touchedPad != pad) {
                            padDelay = 400;
                            setPadState(pad, 1);
                        }
                        break;
                    default:
                        break;
                }
            }
            frameTimer += GameCanvas.frameTime;
            boolean loops = false;
            int anim = 0;
            // Counters advance by one tick once more than 66 frameTime units have passed,
            // including the shared slot 9. Pads in states 4 and 5 are pinned to tick 0.
            if (frameTimer > 66) {
                frameTimer = 0;
                for (int pad = 0; pad < 10; pad++) {
                    switch (padStates[pad]) {
                        case 0:
                            anim = 0;
                            loops = true;
                            break;
                        case 1:
                            anim = 1;
                            loops = false;
                            break;
                        case 2:
                            anim = 2;
                            loops = true;
                            break;
                        case 3:
                            anim = 3;
                            loops = false;
                            break;
                        default:
                            break;
                    }
                    if (padStates[pad] != 4 && padStates[pad] != 5) {
                        int total = 0;
                        for (int frame = 0; frame < sheets[34].frameCount(anim); frame++) {
                            total += sheets[34].frameDuration(anim, frame);
                        }
                        // total is the sum of the frame durations, so a one-shot animation stops
                        // at total - 1 and a looping one wraps to 0.
                        if (padFrames[pad] < total - 1) {
                            padFrames[pad]++;
                        } else if (loops) {
                            padFrames[pad] = 0;
                        }
                    } else {
                        padFrames[pad] = 0;
                    }
                }
            }
            // A constant drain of 768 per 1024 frameTime, which is 3.0 energy per 1024 units,
            // clamped at zero.
            if ((energy -= GameCanvas.frameTime * 768 >> 10) < 0) {
                energy = 0;
            }
            if (bonusCar != null) {
                // Picks the bonus car animation by energy band: above 228.0, above 171.0, above
                // 114.0 (29184), above 57.0 (14592), any positive value, or empty.
                if (energy > 228 << 8) {
                    bonusCar.sprite.setAnimation(8, -1);
                } else if (energy > 171 << 8) {
                    bonusCar.sprite.setAnimation(7, -1);
                } else if (energy > 29184) {
                    bonusCar.sprite.setAnimation(6, -1);
                } else if (energy > 14592) {
                    bonusCar.sprite.setAnimation(5, -1);
                } else if (energy > 0) {
                    bonusCar.sprite.setAnimation(4, -1);
                } else {
                    bonusCar.sprite.setAnimation(9, -1);
                }
            }
            // scroll the arrows along the energy bar and wrap them
            int step = GameCanvas.frameTime < 200 ? GameCanvas.frameTime : 200;
            // The step is capped at 200, and the multiplication comes before the division. For
            // step 100, 25600 * 147 / 10000 = 376, about 1.47 pixels.
            int shift = (step << 8) * 147 / 10000 * (energyRising ? 1 : -1);
            for (int arrow = 0; arrow < 8; arrow++) {
                arrowOffsets[arrow] += shift;
                // An arrow past x 394 while rising, or one whose right edge (offset + 18) is below
                // 247 while falling, jumps 147 pixels to the other side, matching the clip window
                // in drawEnergyBar.
                if (energyRising && GameCanvas.fromFixed(arrowOffsets[arrow]) > 394) {
                    arrowOffsets[arrow] -= 147 << 8;
                } else if (!energyRising && GameCanvas.fromFixed(arrowOffsets[arrow]) + 18 < 247) {
                    arrowOffsets[arrow] += 147 << 8;
                }
            }
            // Watchers are rebalanced every 2000 frameTime units, not every frame.
            if ((crowdTimer -= GameCanvas.frameTime) <= 0) {
                crowdTimer = 2000;
                if (returnTarget != -1) {
                    // the number of watchers follows the energy level
                    int present = 0;
                    for (int k = 0; k < 4; k++) {
                        if (creatures[k].params[19] == 101) {
                            present++;
                        }
                    }
                    int wanted;
                    // wanted is the energy in quarters of 228.0. For example, 114.0 gives 29184 *
                    // 4 / 58368 = 2, and the cap of 256.0 still gives 4, so it never exceeds the
                    // four creatures.
                    if ((wanted = (energy << 2) / (228 << 8)) > present) {
                        for (int n = 0; n < wanted - present; n++) {
                            int k = 0;
                            // Each pass sends the first absent creature (100) to its slot: slots 0
                            // and 2 on the left at fixed x, slots 1 and 3 at Layout's right
                            // positions. The target is shifted by sprite offsets, and setState(1)
                            // starts the walk.
                            while (k < 4) {
                                if (creatures[k].params[19] != 100) {
                                    k++;
                                    continue;
                                }
                                creatures[k].params[19] = 101;
                                int[] target = new int[2];
                                switch (k) {
                                    case 0:
                                        target[0] = 70;
                                        target[1] = 160;
                                        break;
                                    case 1:
                                        target[0] = Layout.upperRightX;
                                        target[1] = 160;
                                        break;
                                    case 2:
                                        target[0] = 40;
                                        target[1] = 210;
                                        break;
                                    case 3:
                                        target[0] = Layout.lowerRightX;
                                        target[1] = 210;
                                        break;
                                    default:
                                        break;
                                }
                                target[0] += Sprite.offsets[0][13];
                                target[1] += Sprite.offsetY(0);
                                creatures[k].params[10] = target[0];
                                creatures[k].params[11] = target[1];
                                creatures[k].setState(1);
                                break;
                            }
                        }
                    } else if (wanted < present) {
                        for (int n = 0; n < present - wanted; n++) {
                            int k = 0;
                            while (k < 4) {
                                // Each pass sends the first present creature away. When random(0,
                                // 4) is below 2, params[10] is taken from its y minus 100 on the
                                // left half or plus 100 on the right; params[11] always becomes
                                // its x plus 360.
                                if (creatures[k].params[19] != 101) {
                                    k++;
                                    continue;
                                }
                                creatures[k].params[19] = 100;
                                if (GameCanvas.random(0, 4) < 2) {
                                    if (creatures[k].screenX < 320) {
                                        creatures[k].params[10] = GameCanvas.fromFixed(creatures[k].y) - 100;
                                    } else {
                                        creatures[k].params[10] = GameCanvas.fromFixed(creatures[k].y) + 100;
                                    }
                                }
                                creatures[k].params[11] = GameCanvas.fromFixed(creatures[k].x) + 360;
                                creatures[k].setState(1);
                                break;
                            }
                        }
                    }
                }
            }
            widgets[34].update(GameCanvas.frameTime);
            gameTimer -= GameCanvas.frameTime;
            if ((eventTimer -= GameCanvas.frameTime) <= 0) {
                eventTimer = 50;
                // Every 50 frameTime units, a type 34 particle spawns within 65 pixels either side
                // of the player and 25 to 125 pixels above.
                spawnParticles(34, GameCanvas.random(10, 16), player.screenX + GameCanvas.random(-65, 65), player.screenY - GameCanvas.random(25, 125), 0, GameCanvas.random(-2, 0), 950, 0, -1, -1, -1);
            }
            // This runs only on the frame the timer expires, because endDelay becomes positive and
            // the next call takes the end-delay branch.
            if (gameTimer < 0) {
                player.sprite.setAnimation(1, -1);
                endDelay = 3000;
                // send every watcher away
                for (int n = 0; n < 4; n++) {
                    // The same send-away as the rebalancing, repeated four times so that every
                    // present creature leaves.
                    int k = 0;
                    while (k < 4) {
                        if (creatures[k].params[19] != 101) {
                            k++;
                            continue;
                        }
                        creatures[k].params[19] = 100;
                        if (GameCanvas.random(0, 4) < 2) {
                            if (creatures[k].screenX < 320) {
                                creatures[k].params[10] = GameCanvas.fromFixed(creatures[k].y) - 100;
                            } else {
                                creatures[k].params[10] = GameCanvas.fromFixed(creatures[k].y) + 100;
                            }
                        }
                        creatures[k].params[11] = GameCanvas.fromFixed(creatures[k].x) + 360;
                        creatures[k].setState(1);
                        break;
                    }
                }
            }
            if (awaitingHit) {
                reactionTime += GameCanvas.frameTime;
            }
        } else if ((endDelay -= GameCanvas.frameTime) <= 0) {
            // With no hits, the total is used as it stands rather than divided by zero.
            if (hitCount == 0) {
                averageReaction = totalReaction;
            } else {
                averageReaction = totalReaction / hitCount;
            }
            stopSound(0);
            playMusic(9, false);
            outroActive = true;
            return;
        }
        // Reached only during play and the end delay; the tutorial and the outro return before
        // this point.
        Actor.updateGroup(4);
        updateParticles();
        energyMarker.update(GameCanvas.frameTime);
    }

    /**
     * Draws the grid frame at (440, 260), then overlays each outer pad that is lit (state 2,
     * animations 1 to 8) or held after a miss (state 4, animations 28 to 35). Pads in other states
     * show only the base frame.
     */
    private static void drawTapPads() {
        sheets[36].draw(GameCanvas.graphics, 0, 0, 440, 260, 0, 0, 0);
        for (int pad = 0; pad < 9; pad++) {
            int anim = -1;
            if (pad != 4) {
                switch (padStates[pad]) {
                    case 2:
                        // Pads 0 to 3 map to animations 1 to 4 and pads 5 to 8 to animations 5 to
                        // 8, skipping the centre; the miss mapping does the same starting from 28.
                        anim = 0 + (pad > 3 ? pad : pad + 1);
                        break;
                    case 4:
                        anim = 28 + (pad > 3 ? pad - 1 : pad);
                        break;
                    default:
                        break;
                }
                if (anim != -1) {
                    int elapsed = 0;
                    int frame = 0;
                    // The drawn frame is the first whose cumulative duration exceeds the pad's
                    // tick count; if the count is past the total, frame 0 is kept.
                    for (int k = 0; k < sheets[36].frameCount(anim); k++) {
                        elapsed += sheets[36].frameDuration(anim, k);
                        if (padFrames[pad] < elapsed) {
                            frame = k;
                            break;
                        }
                    }
                    sheets[36].draw(GameCanvas.graphics, anim, frame, 440, 260, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Sets a pad's state and restarts its tick counter. Idle and lit pads take slot 9's counter
     * instead, so they animate in step with the shared phase.
     */
    private static void setPadState(int pad, int newState) {
        padStates[pad] = newState;
        padFrames[pad] = 0;
        if (newState == 0 || newState == 2) {
            padFrames[pad] = padFrames[9];
        }
    }

    /**
     * A hit picks a random animation from colorTable, retrying until it differs from the current
     * one, so the table must hold at least two distinct values. A miss always plays animation 33.
     */
    private static void changeDance(boolean hit) {
        int anim;
        if (hit) {
            while ((anim = colorTable[GameCanvas.random(0, colorTable.length)]) == currentEffect) {}
        } else {
            anim = 33;
        }
        currentEffect = anim;
        player.sprite.setAnimation(currentEffect, -1);
    }

    /**
     * Draws the bar frame and the direction overlay at (320, 10), then the fill clipped to the
     * energy width from x 206, then the arrows clipped to the 147-pixel window at 247. Finally it
     * restores the full 640 by 360 clip.
     */
    private static void drawEnergyBar() {
        sheets[34].draw(GameCanvas.graphics, 36, 320, 10, 0, 0, 0);
        sheets[34].draw(GameCanvas.graphics, energyRising ? 40 : 41, 320, 10, 0, 0, 0);
        sheets[34].draw(GameCanvas.graphics, energyRising ? 40 : 41, 320, 10, 0, 0, 0);
        sheets[34].frameWidth(42);
        // The clip width is the energy in whole pixels, so 0.0 hides the fill and 256.0 shows 256
        // pixels of it.
        GameCanvas.setClip(GameCanvas.graphics, 206, 0, GameCanvas.fromFixed(energy), 360);
        sheets[34].draw(GameCanvas.graphics, 37, 320, 10, 0, 0, 0);
        GameCanvas.setClip(GameCanvas.graphics, 247, 0, 147, 360);
        for (int arrow = 0; arrow < 8; arrow++) {
            // Arrows are drawn 9 pixels right of their offset. One that straddles an edge of the
            // window is drawn again 147 pixels over, so it shows on both sides of the wrap.
            int arrowX = GameCanvas.fromFixed(arrowOffsets[arrow]) + 9;
            sheets[34].draw(GameCanvas.graphics, energyRising ? 42 : 43, arrowX, 10, 0, 0, 0);
            if (energyRising && GameCanvas.fromFixed(arrowOffsets[arrow]) + 18 > 394) {
                sheets[34].draw(GameCanvas.graphics, 42, arrowX - 147, 10, 0, 0, 0);
            } else if (!energyRising && GameCanvas.fromFixed(arrowOffsets[arrow]) < 247) {
                sheets[34].draw(GameCanvas.graphics, 43, arrowX + 147, 10, 0, 0, 0);
            }
        }
        GameCanvas.setClip(GameCanvas.graphics, 0, 0, 640, 360);
    }

    /**
     * Releases the bonus car and removes it from actor group 1, clears group 4, and drops the
     * per-game arrays. padRects, energy and the counters are left as they are, and updateTapGame
     * reads energy after this call.
     */
    private static void disposeTapGame() {
        if (bonusCar != null) {
            bonusCar.release();
            Actor.removeActor(bonusCar, 1);
        }
        padStates = null;
        padFrames = null;
        Actor.clearGroup(4);
        creatures = null;
        arrowOffsets = null;
    }
}
