public final class HudHelper extends Actor {
    /**
     * Drops the image of every inactive slot among the 21, and always that of slot 6.
     */
    static void clearUnused() {
        for(int i = 0; i < 21; ++i) {
            if(!Actor.slotActive[i] || i == 6) {
                Actor.slotImages[i] = null;
            }
        }

    }

    /**
     * Moves displayValue toward targetValue by 40 * frameDelta / 1024 per call, clamped so it
     * never overshoots: a frameDelta of 256 gives a step of 10, and anything under 26 gives a step
     * of 0.
     */
    public static void approachTarget() {
        if(Actor.displayValue < Actor.targetValue) {
            Actor.displayValue += (40 * m.frameDelta >> 10);
            if(Actor.displayValue > Actor.targetValue) {
                Actor.displayValue = Actor.targetValue;
                return;
            }
        } else if(Actor.displayValue > Actor.targetValue) {
            Actor.displayValue -= (40 * m.frameDelta >> 10);
            if(Actor.displayValue < Actor.targetValue) {
                Actor.displayValue = Actor.targetValue;
                return;
            }
        }

    }

    /**
     * Slot 0 shows the selected item, and slots 1/6, 2/5 and 3/4 show the items one, two and three
     * steps after/before it, wrapping. With 4 items and index 0, slots 0, 1, 2 and 6 get items 0,
     * 1, 2 and 3; the rest stay -1.
     */
    public static void updateSlots() {
        for(int i = 0; i < 7; ++i) {
            Actor.slotIds[i] = -1;
        }

        int itemCount;
        for (itemCount = 0; itemCount < 15; ++itemCount) {
            if(Actor.itemIds[itemCount] == -1) {
                break;
            }
        }
        // no -1 among the 15 entries: the list counts as full
        if (itemCount >= 15) {
            itemCount = 15;
        }

        if (itemCount == 0) {
            return;
        }

        // selectedIndex must be below itemCount.
        Actor.slotIds[0] = Actor.itemIds[Actor.selectedIndex];
        if (itemCount == 1) {
            return;
        }

        Actor.slotIds[1] = Actor.itemIds[(Actor.selectedIndex + 1) % itemCount];
        if (itemCount == 2) {
            return;
        }
        Actor.slotIds[6] = Actor.itemIds[(Actor.selectedIndex + itemCount - 1) % itemCount];
        if (itemCount == 3) {
            return;
        }

        Actor.slotIds[2] = Actor.itemIds[(Actor.selectedIndex + 2) % itemCount];
        if (itemCount == 4) {
            return;
        }

        Actor.slotIds[5] = Actor.itemIds[(Actor.selectedIndex + itemCount - 2) % itemCount];
        if (itemCount == 5) {
            return;
        }
        Actor.slotIds[3] = Actor.itemIds[(Actor.selectedIndex + 3) % itemCount];
        if (itemCount == 6) {
            return;
        }
        Actor.slotIds[4] = Actor.itemIds[(Actor.selectedIndex + itemCount - 3) % itemCount];
    }
}
