/*
 * Static screen state runs minigames and a result dialog. startMinigame stores the minigame's id,
 * threshold and rewards, then moves subState with setState or queueTransition. endMinigame returns
 * false while the matching subState is still active; after that it either resets the selection or
 * sets the minigame's bit in bonusTimer and runs command 116 with a reward. handleBackInput and
 * drawMinigameResult share widgets[0], widgets[19] and the awaitingResult flag: the dialog
 * animates from state 13 into 14, and only in state 14 does it draw text and accept dismissal.
 * startTransition and updateMinigame share cameraLocked3 and Actor.paused.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements ColorMasks {

    private static int cursor;
    public static Sprite[] widgets;

    private static int bonusTimer;
    private static int hoverSlot;
    public static int bonusCount;

    private static byte[] codeBuffer;
    private static int[] codeOffsets;
    private static byte[] refCounts;
    private static long[] callStack;

    private static Actor[] actors2;
    private static Actor[] minigameCache;
    private static int failCount;
    private static int betterCount;
    public static boolean active2;

    static int clipWidth;
    static int frameCount;
    private static int[][] cellRects = null;
    private static int[][] altHitBoxes = null;
    private static int[][] foregroundLayers = null;
    private static int animIndex;
    private static int animFrame;
    private static int alternateCount;
    private static boolean backupValid;
    public static int selectedIndex2;
    public static int bestLapIndex;
    private static int minigameId;
    private static int thresholdValue;
    private static int successReward;
    private static int failReward;
    private static int gridSize;

    private static Actor playerActor;
    static Actor[] enemyActors;
    static Actor player;
    static int cooldown3;
    static boolean exitRequested3;
    private static int comboCount;
    public static boolean cameraLocked3;
    public static int selectedIndex;
    public static Sprite2[] sprites;
    private static boolean demoMode;
    private static boolean awaitingResult;
    public static int subState;
    public static int pendingCount;

    /**
     * Returns true when the dialog is done or skipped. With active2 set, no result pending and dir
     * 1, it returns at once. Otherwise it plays animation 13 while backupValid holds and switches
     * to looping animation 14 once 13 ends. It then ticks the widgets and accepts key 5, key 11 or
     * a bottom-bar pointer only if the state read before ticking was 14.
     */
    private static boolean handleBackInput(int dir) {
        if (active2 && !awaitingResult && dir == 1) {
            return true;
        }

        Sprite altSprite;
        int curState = (altSprite = widgets[0]).state;

        if (backupValid) {
            altSprite.setAnimation(13, 1);
        } else if (curState == 13 && widgets[0].isAnimationDone()) {
            altSprite.setAnimation(14, -1);
        }

        if (awaitingResult) {
            widgets[19].tick(GameCanvas.inputState);
        }

        widgets[0].tick(GameCanvas.inputState);

        if (!GameCanvas.isKeyHeld(5) && !GameCanvas.isKeyHeld(11) && !isPointerInBottomBar() || curState != 14) {
            return false;
        }

        // widgets[19] is dropped and the menu reset before the flag is cleared, so later frames
        // skip widgets[19] because awaitingResult is false.
        if (awaitingResult) {
            widgets[19] = null;
            resetMenu(0);
        }

        awaitingResult = false;
        return true;
    }

    /**
     * Uses the same early exit as handleBackInput, with refAnimX in place of dir; dir is a string
     * id, and 960 forces the plain message even while a result is pending.
     */
    private static void drawMinigameResult(int dir, int refAnimX) {
        if (active2 && !awaitingResult && refAnimX == 1) {
            return;
        }

        widgets[0].render();
        Sprite altSprite;
        if ((altSprite = widgets[0]).state == 14) {
            // Without a pending result, or for dir 960, the message is wrapped to 195 pixels;
            // otherwise the three counters are drawn and widgets[19] shows the player's frame and
            // palette.
            if (!awaitingResult || dir == 960) {
                String menuString;
                menuString = expandTokens(getString(dir));
                drawMarkupText(2, 0, wrapText(sprites[2], menuString, 195), 320, 164, 17);
            } else {
                Sprite altSprite2;
                drawMarkupText(2, 0, getString(1711), 320, 118, 3);
                drawMarkupText(2, 0, getString(1712) + " " + comboCount, 320, 164, 17);
                drawMarkupText(2, 0, getString(1713) + " " + betterCount, 320, 185, 17);
                drawMarkupText(2, 0, getString(1714) + " " + failCount, 320, 206, 17);
                (altSprite2 = widgets[19]).layer.setFrameIndex(Actor.remapGroup(player.state, player.params[1]));
                (altSprite2 = widgets[19]).layer.setPalette(player.params[1]);
                widgets[19].render();
            }

            Sprite2 altSprite3 = sprites[36];
            Graphics altGraphics = GameCanvas.graphics;
            Sprite2 altSprite4;
            altSprite4 = altSprite3;
            // Bit 0x100 of the millisecond clock flips every 256 ms, so the prompt alternates
            // between frames 37 and 38 about twice a second.
            altSprite4.drawFrame(altGraphics, (System.currentTimeMillis() & 0x100L) != 0L ? 37 : 38, 448, 300, 0, 0, 0);
        }
    }

    /**
     * Cases 0, 1 and 6 map to subStates 20, 21 and 26; with selectedIndex at -1 the state is
     * queued, with argument 4 for minigame 1 and 8 otherwise. Minigames 3 and 4 set demoMode when
     * demoSetting is 1 or negative. Minigame 5 uses demoSetting as gridSize, falling back to 6
     * when it is zero or less.
     */
    private static void startMinigame(int minigameId, int targetCount, int successReward, int failReward, int demoSetting) {
        GameScreen.minigameId = minigameId;
        thresholdValue = targetCount;
        GameScreen.successReward = successReward;
        GameScreen.failReward = failReward;
        demoMode = false;
        switch (minigameId) {
            case 0, 1, 6:
                if (selectedIndex != -1) {
                    setState(minigameId == 1 ? 21 : minigameId == 6 ? 26 : 20);
                } else {
                    queueTransition(minigameId == 1 ? 21 : minigameId == 6 ? 26 : 20, minigameId == 1 ? 4 : 8);
                }
                break;
            case 2:
                setState(22);
                break;
            case 3, 4:
                if (demoSetting == 1 || demoSetting < 0) {
                    demoMode = true;
                }
                setState(minigameId == 3 ? 23 : 24);
                break;
            case 5:
                gridSize = demoSetting <= 0 ? 6 : demoSetting;
                setState(25);
                break;
            default:
                new StringBuffer().append("INVALID MINIGAME ID: ").append(minigameId);
                break;
        }
    }

    /**
     * Returns false while the minigame's own subState, or that of any case below it, is active;
     * cases 0, 6 and 1 also wait for pendingCount to reach zero. For example, id 1 checks 21, 22,
     * 23, 25 and then 24.
     */
    private static boolean endMinigame() {
        // each case falls through into the checks of the cases below it
        switch (minigameId) {
            case 0:
                if (subState == 20 || pendingCount != 0) {
                    return false;
                }
            case 6:
                if (subState == 26 || pendingCount != 0) {
                    return false;
                }
            case 1:
                if (subState == 21 || pendingCount != 0) {
                    return false;
                }
            case 2:
                if (subState == 22) {
                    return false;
                }
            case 3:
                if (subState == 23) {
                    return false;
                }
            case 5:
                if (subState == 25) {
                    return false;
                }
            case 4:
                if (subState == 24) {
                    return false;
                }
                break;
            default:
                break;
        }

        if (selectedIndex != -1) {
            animIndex = 2;
            animFrame = 6;
            setSelectedIndex(4);
        } else {
            // Sets bit minigameId in bonusTimer, so id 5 sets 0x20. Reaching exactly
            // thresholdValue with hoverSlot counts as success.
            bonusTimer |= 1 << minigameId;
            runCommand(116, hoverSlot >= thresholdValue ? successReward : failReward, -1, -1, -1);
        }

        minigameId = -1;
        return true;
    }

    /**
     * Runs command 115 with the same arguments, locks the camera and clears Actor.paused, so
     * updateMinigame returns false until Actor.paused is set again.
     */
    private static void startTransition(int direction, int x, int y, int mode) {
        runCommand(115, direction, x, y, mode);
        cameraLocked3 = true;
        Actor.paused = false;
        Actor.counter2 = direction;
    }

    /**
     * The parameter first holds the actor id and is then reused for the key action. For a type 15
     * actor, action 18 or a menu press snaps the player to its goal, and mode 6 is held. Other
     * actors snap on 18 or a bottom-bar pointer. Once Actor.paused is set, the camera unlocks,
     * pointer mode goes back to -1 and true is returned; type 15 also restores mode 0.
     */
    private static boolean updateMinigame(int state) {
        final Actor activeActor;
        activeActor = Actor.findActorById(state);
        state = GameCanvas.getKeyAction();

        setPointerMode(-2, 5, false);

        if (activeActor.type == 15) {
            if (state == 18 || isMenuPressed()) {
                player.snapToGoal();
            }

            if (Actor.paused) {
                cameraLocked3 = false;
                Actor.updateMode(0, player);

                setPointerMode(-2, -1, false);
                return true;
            } else if (Actor.mode != 6) {
                Actor.updateMode(6, player);
            }
        } else {
            if (state == 18 || isPointerInBottomBar()) {
                activeActor.snapToPosition();
            }

            if (Actor.paused) {
                cameraLocked3 = false;

                setPointerMode(-2, -1, false);
                return true;
            }
        }

        return false;
    }

    /**
     * Only drops the references. resetMinigames reads actors2.length, so actors2 must be set again
     * before that runs.
     */
    private static void releaseResources() {
        minigameCache = null;
        enemyActors = null;
        actors2 = null;
        playerActor = null;
        codeBuffer = null;
        codeOffsets = null;
        refCounts = null;
        callStack = null;
    }

    /**
     * Stores the state in cooldown3; only state 0 also sets exitRequested3.
     */
    private static void setMenuState(final int state) {
        switch (cooldown3 = state) {
            case 0:
                exitRequested3 = true;
                break;
        }
    }

    /**
     * Clears cooldown3 and passes every entry of actors2 to Actor.applySwitch in index order.
     */
    private static void resetMinigames() {
        cooldown3 = 0;

        for (int i = 0; i < actors2.length; i++) {
            Actor.applySwitch(actors2[i]);
        }
    }

}
