/**
 * Advances one trigger actor per call, keeping its state in the actor's params array. A gate first
 * lets through only certain object ids while triggers are enabled, and nothing runs in phase 2.
 * Kind 54 acts as a countdown that runs a command when it expires, and kinds 53 and 56 act as
 * areas that fire once each time the player enters them, by running a command or entering a state.
 */
public final class TriggerLogic extends Actor {
    static void updateTriggers(Actor trigger) {
        if (trigger == null) {
            return;
        }
        // While triggers are enabled, only ids 10201 to 10204, 10299 and 10300, plus 283 on level
        // 11, 701 on levels 12 and 13 and 711 on level 15, get past; with triggers disabled, every
        // trigger does.
        if (GameState.triggersEnabled && trigger.objectId != 10201 && trigger.objectId != 10202 && trigger.objectId != 10203 && trigger.objectId != 10204 && trigger.objectId != 10299 && trigger.objectId != 10300 && (GameState.levelId != 11 || trigger.objectId != 283) && (GameState.levelId != 12 || trigger.objectId != 701) && (GameState.levelId != 13 || trigger.objectId != 701) && (GameState.levelId != 15 || trigger.objectId != 711)) {
            return;
        }
        if (GameState.phase == 2) {
            return;
        }
        switch (trigger.kind) {
            case 54: {
                Actor actor = trigger;
                // Armed while params[0] is 1 and params[4] is not negative; params[4] counts down
                // by frame time, so 100 with 40 ms frames goes 60, 20, -20 and fires on the third
                // call.
                if (actor == null || actor.params[0] != 1 || actor.params[4] < 0) {
                    return;
                }
                actor.params[4] = actor.params[4] - ResourceLoader.frameTime;
                if (actor.params[4] > 0) {
                    return;
                }
                // Disarms before the command runs, so the timer fires only once until it is set
                // again.
                actor.params[4] = -1;
                actor.params[0] = 0;
                if (actor.params[2] >= 0) {
                    GameLogic2.runCommand(116, actor.params[2], -1, -1, -1);
                    return;
                }
                return;
            }
            case 53:
            case 56: {
                Actor actor2 = trigger;
                if (actor2 != null && GameState.mode == 0) {
                    if (actor2.kind == 53 && actor2.params[0] == 1 || actor2.kind == 56 && actor2.params[0] == 1) {
                        int width;
                        int height;
                        int use_slot;
                        boolean on_full_screen;
                        // Kind 56 keeps its re-arm flag in params[9] and kind 53 in params[4];
                        // both read the area size from params[1] and params[2].
                        if (actor2.kind == 56) {
                            width = actor2.params[1];
                            height = actor2.params[2];
                            use_slot = actor2.params[9];
                        } else {
                            width = actor2.params[1];
                            height = actor2.params[2];
                            use_slot = actor2.params[4];
                        }
                        int pc = ResourceLoader.toCell(GameState.player.posY);
                        int pr = ResourceLoader.toCell(GameState.player.posX);
                        int r = ResourceLoader.toCell(actor2.posY);
                        int c = ResourceLoader.toCell(actor2.posX);
                        // The player is inside when c <= pr < c + height and r <= pc < r + width,
                        // with each position first turned into cell units.
                        if (pr < c || c + height <= pr || pc < r || r + width <= pc) {
                            on_full_screen = false;
                        } else {
                            on_full_screen = true;
                        }
                        boolean isOnFullScreen;
                        if (use_slot == 1) {
                            isOnFullScreen = true;
                        } else {
                            isOnFullScreen = false;
                        }
                        // Fires only while the flag is 1 and the player is inside. The flag is
                        // then set to 0 while the player stays inside and back to 1 outside, so
                        // the area fires again only after the player leaves and comes back.
                        if (isOnFullScreen && on_full_screen) {
                            if (actor2.kind == 56) {
                                // A target of -1 is replaced by the player id and kept in
                                // params[3] for later firings.
                                if (actor2.params[3] == -1) {
                                    actor2.params[3] = GameState.playerId;
                                }
                                GameLogic2.enterState(actor2.params[3], actor2.params[4], actor2.params[5], -1, 0, 0);
                            } else if (actor2.params[3] >= 0) {
                                GameLogic2.runCommand(116, actor2.params[3], -1, -1, -1);
                            }
                        }
                        if (actor2.kind == 56) {
                            actor2.params[9] = on_full_screen ? 0 : 1;
                            break;
                        }
                        actor2.params[4] = on_full_screen ? 0 : 1;
                    }
                    return;
                }
                break;
            }
            default:
                break;
        }
    }
}
