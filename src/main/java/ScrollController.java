/**
 * Drives a scroll state kept in static fields of Actor: scrollKey holds a direction, scrollMode a
 * phase, and scrollPos a position that moves each frame. updateMode is the per-frame step: when
 * the mode changes or the direction no longer matches the remembered key, it stores the mode and
 * calls applyScrollIndex to pick the sprite frame, then moves scrollPos by the elapsed frame time.
 * The class also removes entries from the slot list and holds two pure index-remapping switches
 * that read no state.
 */
public final class ScrollController extends Actor {
    /**
     * Builds a frame index as a direction base (0 to 3) plus a mode offset, and passes it to the
     * sprite only when it differs from the current frame and fits the sprite's frames.
     */
    static void applyScrollIndex(Sprite sprite) {
        int index = 0;
        int type = -1;
        // Mode 3 keeps the key remembered from before it began, so updateMode's bit test keeps
        // comparing against that older key.
        if (Actor.scrollMode != 3) {
            Actor.lastScrollKey = Actor.scrollKey;
        }
        // Any key other than these four leaves the base at 0.
        switch (Actor.scrollKey) {
            case 1028:
                index = 0;
                break;
            case 2304:
                index = 1;
                break;
            case 4242:
                index = 2;
                break;
            case 8776:
                index = 3;
                break;
        }
        // Modes 1 and 6 add 4, mode 4 adds 12 and sets type 1, mode 3 adds 16, and other modes
        // keep the bare base; for example key 4242 in mode 4 gives frame 14 with type 1.
        switch (Actor.scrollMode) {
            case 1:
            case 6:
                index += 4;
                break;
            case 3:
                index += 16;
                break;
            case 4:
                type = 1;
                index += 12;
                break;
        }
        Sprite sprite2 = sprite;
        if (index != sprite.frameIndex) {
            Sprite sprite3 = sprite;
            if (sprite.frames != null) {
                Sprite sprite4 = sprite;
                // An index at or past the frame count is dropped instead of being passed to
                // setFrame; when the sprite has no frames object, this range check is skipped.
                if (index >= sprite.frames.frameCount()) {
                    return;
                }
            }
            // While paused, the frame stays as it is, and a later call can apply it.
            if (!GameState.paused) {
                sprite.setFrame(index, type);
            }
        }
    }

    /**
     * Only stores the key; the sprite frame follows on the next applyScrollIndex call, made
     * directly or through updateMode.
     */
    static void setScrollState(int key) {
        Actor.scrollKey = key;
    }

    static void updateMode(int newMode, Actor actor) {
        // The four keys set disjoint bits (1028 = 1024+4, 2304 = 2048+256, 4242 = 4096+128+16+2,
        // 8776 = 8192+512+64+8), so among them the AND is 0 exactly when the key has changed since
        // it was last remembered.
        if (Actor.scrollMode != newMode || (Actor.lastScrollKey & Actor.scrollKey) == 0) {
            Actor.scrollMode = newMode;
            if (newMode != 3) {
                Actor.lastScrollKey = Actor.scrollKey;
            }
            if (actor.scrollSprite != null) {
                applyScrollIndex(actor.scrollSprite);
            }
        }
        // Frame time is capped at 75, so one step moves at most (225 << 8) / 4900 = 11 units; a 20
        // ms frame moves (60 << 8) / 4900 = 3.
        int min = Math.min(75, ResourceLoader.frameTime);
        switch (Actor.scrollMode) {
            case 0:
                Actor.scrollSub = 0;
                Actor.scrollPos = 0;
                return;
            // Mode 1 advances the position and clamps it at 43; mode 6 shares mode 1's frame
            // offset but zeroes the position instead.
            case 1:
                int i = min * 3;
                Actor.scrollPos += (i << 8) / 4900;
                if (Actor.scrollPos > 43) {
                    Actor.scrollPos = 43;
                    return;
                }
                return;
            // Modes 2 and 5 and any unlisted mode leave the position as it is.
            case 2:
            case 5:
            default:
                return;
            // Modes 3 and 4 move back toward 0 at the same rate as mode 1 moves forward, and stop
            // at 0.
            case 3:
            case 4:
                Actor.scrollSub = 0;
                int i2 = min * 3;
                Actor.scrollPos -= (i2 << 8) / 4900;
                if (Actor.scrollPos < 0) {
                    Actor.scrollPos = 0;
                    return;
                }
                return;
            case 6:
                Actor.scrollSub = 0;
                Actor.scrollPos = 0;
                return;
        }
    }

    /**
     * Removes only the first slot equal to value by shifting the later entries left one place; for
     * example [3, 5, 7, -1, ...] becomes [3, 7, -1, ...].
     */
    public static void removeSlotValue(int value) {
        int index;
        for (index = 0; index < 15 && Actor.slotTypes[index] != value; index++) {
        }
        for (int j = index; j < 14; j++) {
            Actor.slotTypes[j] = Actor.slotTypes[j + 1];
        }
        // When value is absent, index ends at 15, the shift loop does not run and the array is
        // left unchanged.
        if (index < 15) {
            Actor.slotTypes[14] = -1;
        }
        // The selection is reset and updateSlots called even when nothing was removed.
        Actor.selectedIndex = 0;
        HudHelper.updateSlots();
    }

    public static void resetScroll() {
        Actor.scrollX = 0;
        Actor.scrollY = 0;
        Actor.scrollLimit = 100;
        // Since scrollX has just become 0, this only fires when scrollRange is 0 or negative, so a
        // negative range is raised to 0 and a positive one is kept.
        if (Actor.scrollX >= Actor.scrollRange) {
            Actor.scrollRange = 0;
        }
    }

    /**
     * Maps an index within tables 2 to 6 to another index, often folding several inputs onto one
     * output; any index not listed comes back unchanged.
     */
    public static int remapTableIndex(int table, int index) {
        switch (table) {
            case 2:
                // Indexes 27 to 34 and 36 to 38 drop by 27, giving 0 to 7 and 9 to 11, while 35,
                // like 8, gives 3.
                switch (index) {
                    case 8:
                        return 3;
                    case 22:
                        return 17;
                    case 23:
                        return 20;
                    case 26:
                        return 25;
                    case 27:
                        return 0;
                    case 28:
                        return 1;
                    case 29:
                        return 2;
                    case 30:
                        return 3;
                    case 31:
                        return 4;
                    case 32:
                        return 5;
                    case 33:
                        return 6;
                    case 34:
                        return 7;
                    case 35:
                        return 3;
                    case 36:
                        return 9;
                    case 37:
                        return 10;
                    case 38:
                        return 11;
                    case 45:
                        return 41;
                    case 46:
                        return 42;
                    case 47:
                        return 0;
                    case 48:
                        return 0;
                    case 49:
                        return 12;
                    default:
                        return index;
                }
            case 3:
                // Indexes 29 to 39 drop by 28 to 1 to 11, 27 gives 0 and 28 gives 12; 47 and 49
                // both give 45.
                switch (index) {
                    case 27:
                        return 0;
                    case 28:
                        return 12;
                    case 29:
                        return 1;
                    case 30:
                        return 2;
                    case 31:
                        return 3;
                    case 32:
                        return 4;
                    case 33:
                        return 5;
                    case 34:
                        return 6;
                    case 35:
                        return 7;
                    case 36:
                        return 8;
                    case 37:
                        return 9;
                    case 38:
                        return 10;
                    case 39:
                        return 11;
                    case 47:
                        return 45;
                    case 48:
                        return 46;
                    case 49:
                        return 45;
                    case 50:
                        return 8;
                    case 51:
                        return 10;
                    case 52:
                        return 13;
                    case 53:
                        return 14;
                    default:
                        return index;
                }
            case 4:
                switch (index) {
                    case 7:
                        return 1;
                    case 8:
                        return 1;
                    default:
                        return index;
                }
            case 5:
                // Indexes 21 to 32 drop by 21 to 0 to 11, and 33 gives 19.
                switch (index) {
                    case 21:
                        return 0;
                    case 22:
                        return 1;
                    case 23:
                        return 2;
                    case 24:
                        return 3;
                    case 25:
                        return 4;
                    case 26:
                        return 5;
                    case 27:
                        return 6;
                    case 28:
                        return 7;
                    case 29:
                        return 8;
                    case 30:
                        return 9;
                    case 31:
                        return 10;
                    case 32:
                        return 11;
                    case 33:
                        return 19;
                    default:
                        return index;
                }
            case 6:
                switch (index) {
                    case 2:
                        return 0;
                    default:
                        return index;
                }
            // Tables outside 2 to 6 pass the index through.
            default:
                return index;
        }
    }

    /**
     * Each listed rule sends index 1 or 2 to 0; any other index, all of tables 9 and 13, and
     * tables outside 0 to 13 pass through. For example, table 7 maps 2 to 0 but keeps 1.
     */
    public static int remapAltIndex(int table, int index) {
        switch (table) {
            case 0:
                switch (index) {
                    case 2:
                        return 0;
                    default:
                        return index;
                }
            case 1:
                switch (index) {
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                    default:
                        return index;
                }
            case 2:
                switch (index) {
                    case 1:
                        return 0;
                    default:
                        return index;
                }
            case 3:
                switch (index) {
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                    default:
                        return index;
                }
            case 4:
                switch (index) {
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                    default:
                        return index;
                }
            case 5:
                switch (index) {
                    case 1:
                        return 0;
                    default:
                        return index;
                }
            case 6:
                switch (index) {
                    case 1:
                        return 0;
                    default:
                        return index;
                }
            case 7:
                switch (index) {
                    case 2:
                        return 0;
                    default:
                        return index;
                }
            case 8:
                switch (index) {
                    case 1:
                        return 0;
                    default:
                        return index;
                }
            case 9:
                return index;
            case 10:
                switch (index) {
                    case 1:
                        return 0;
                    default:
                        return index;
                }
            case 11:
                switch (index) {
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                    default:
                        return index;
                }
            case 12:
                switch (index) {
                    case 1:
                        return 0;
                    case 2:
                        return 0;
                    default:
                        return index;
                }
            case 13:
                return index;
            default:
                return index;
        }
    }
}
