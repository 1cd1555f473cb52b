/*
 * Builds and fills per-layer display objects from flag tables kept in Actor statics, and sets up
 * the slot and image arrays. tryCreateLayer creates a layer's main object, or on a later call a
 * second object to which the main one is attached; renderLayer then loads the layer's resource
 * and, for each group number j, adds every flagged item whose lookupIndex is j before dropping the
 * second object. createImageSlot and updateImageSlot do the same kind of work for two-frame
 * sprites. The create and render methods return false when they did work and true when they did
 * nothing.
 */
import javax.microedition.lcdui.Image;

public final class TileRenderer extends Actor {
    /**
     * Each code maps to one power-of-two bit, with the pairs 1/8, 2/14, 3/10 and 4/12 sharing a
     * bit; unlisted codes, including 0 and negatives, give 0.
     */
    static int toFlagBit(int code) {
        switch (code) {
            case 1:
            case 8:
                return 1024;
            case 2:
            case 14:
                return 2048;
            case 3:
            case 10:
                return 4096;
            case 4:
            case 12:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 1;
            case 7:
                return 2;
            case 9:
                return 8;
            case 11:
                return 32;
            case 13:
                return 128;
            case 15:
                return 512;
            case 16:
                return 262144;
            case 17:
                return 524288;
            case 18:
                return 65536;
            case 19:
                return 32768;
            default:
                return 0;
        }
    }

    /**
     * Puts an item index of a layer type into a group; renderLayer compares this group with its
     * pass counter. Unlisted indexes and unknown types fall to group 0; for example lookupIndex(3,
     * 40) is 6.
     */
    public static int lookupIndex(int type, int index) {
        switch (type) {
            case 2:
                switch (index) {
                    case 0:
                    case 27:
                    case 39:
                    case 40:
                    case 41:
                    case 45:
                    case 47:
                    case 48:
                        return 0;
                    case 1:
                    case 14:
                    case 28:
                        return 1;
                    case 2:
                    case 15:
                    case 16:
                    case 29:
                        return 2;
                    case 3:
                    case 5:
                    case 9:
                    case 17:
                    case 19:
                    case 21:
                    case 23:
                    case 25:
                    case 30:
                    case 32:
                    case 34:
                    case 36:
                        return 5;
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 18:
                    case 20:
                    case 22:
                    case 24:
                    case 26:
                    case 31:
                    case 33:
                    case 35:
                    case 37:
                        return 6;
                    case 11:
                    case 38:
                    case 42:
                    case 46:
                        return 3;
                    case 12:
                    case 13:
                    case 43:
                    case 44:
                    case 49:
                        return 4;
                    default:
                        return 0;
                }
            case 3:
                switch (index) {
                    case 0:
                    case 27:
                    case 45:
                    case 47:
                    case 49:
                        return 8;
                    case 1:
                    case 15:
                    case 29:
                        return 0;
                    case 2:
                    case 16:
                    case 17:
                    case 30:
                        return 1;
                    case 3:
                    case 18:
                    case 31:
                        return 2;
                    case 4:
                    case 19:
                    case 32:
                        return 3;
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                    case 20:
                    case 22:
                    case 24:
                    case 26:
                    case 33:
                    case 35:
                    case 37:
                    case 39:
                    case 50:
                        return 4;
                    case 6:
                    case 8:
                    case 10:
                    case 21:
                    case 23:
                    case 25:
                    case 34:
                    case 36:
                    case 38:
                    case 51:
                        return 5;
                    case 12:
                    case 28:
                    case 46:
                    case 48:
                        return 7;
                    case 13:
                    case 14:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 52:
                    case 53:
                        return 6;
                    default:
                        return 0;
                }
            case 4:
                switch (index) {
                    case 0:
                    case 4:
                        return 0;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return 1;
                    default:
                        return 0;
                }
            case 5:
                switch (index) {
                    case 0:
                    case 14:
                    case 21:
                        return 1;
                    case 1:
                    case 15:
                    case 22:
                        return 2;
                    default:
                        return 0;
                }
            case 6:
                switch (index) {
                    case 0:
                    case 2:
                        return 1;
                    case 1:
                        return 0;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * Each value has only its low bits set (63 for layer 2, 255 for 3, 3 for 4 and 6, 7 for 5, and
     * 1 otherwise) and is passed to createObject as its second argument.
     */
    private static int frameMask(int layer) {
        switch (layer) {
            case 2:
                return 63;
            case 3:
                return 255;
            case 4:
                return 3;
            case 5:
                return 7;
            case 6:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Sizes each image array to match its table row by row; every entry starts as null until an
     * image is stored.
     */
    public static void allocateImages() {
        Actor.layerImages = new Image[Actor.layerTable.length][];
        for (int i = 0; i < Actor.layerTable.length; i++) {
            Actor.layerImages[i] = new Image[Actor.layerTable[i].length];
        }
        Actor.slotImages = new Image[Actor.slotTable.length][];
        for (int i3 = 0; i3 < Actor.slotTable.length; i3++) {
            Actor.slotImages[i3] = new Image[Actor.slotTable[i3].length];
        }
    }

    /**
     * Replaces any earlier arrays with new ones in which -1 marks an empty slot, the value that
     * isSlotsEmpty tests against and that removeSlotValue writes into freed slots.
     */
    public static void resetSlots() {
        Actor.slotTypes = new int[15];
        Actor.altSlotTypes = new int[7];
        for (int i = 0; i < 15; i++) {
            Actor.slotTypes[i] = -1;
        }
        for (int i3 = 0; i3 < 7; i3++) {
            Actor.altSlotTypes[i3] = -1;
        }
    }

    /**
     * Any value above -1 counts as occupied, so values below -1 count as empty too; slotTypes must
     * already exist, for example through resetSlots.
     */
    public static boolean isSlotsEmpty() {
        for (int i = 0; i < 15; i++) {
            if (Actor.slotTypes[i] > -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches only the 15 main slots, not altSlotTypes.
     */
    public static boolean hasSlotType5(int layer) {
        for (int i = 0; i < 15; i++) {
            if (Actor.slotTypes[i] == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when none of the layer's first 55 flags is set. On the first set flag, it
     * creates the main object if there is none; otherwise it builds a new second object and
     * attaches the main object to it.
     */
    static boolean tryCreateLayer(int layer) {
        for (int j = 0; j < 55; j++) {
            if (Actor.layerFlags[layer][j]) {
                if (Actor.layerObjects[layer] == null) {
                    Actor.layerObjects[layer] = new Panel();
                    Actor.layerObjects[layer] = GameState.createObject(layer, frameMask(layer), false, false);
                } else {
                    Actor.altLayerObjects[layer] = new Panel();
                    Actor.altLayerObjects[layer] = GameState.createObject(layer, frameMask(layer), false, false);
                    Actor.altLayerObjects[layer].attach(Actor.layerObjects[layer]);
                }
                // Stops at the first set flag, so one call creates at most one object.
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing and returns true when the layer has no main object; otherwise it builds one
     * pass per group and returns false.
     */
    static boolean renderLayer(int layer, boolean forceRedraw, boolean useAlt) {
        if (Actor.layerObjects[layer] != null) {
            // Loading starts once for the whole layer, before any loadFrame call in the passes.
            ResourceLoader.beginLoad();
            ResourceLoader.loadResource(GameState.resourceIds[layer]);
            Panel panel;
            // One pass per group j, up to the main object's itemCount; the loop condition re-reads
            // the main object on each pass.
            for (int j = 0; j < (panel = Actor.layerObjects[layer]).itemCount; j++) {
                // With a second object present, each pass is built on it and then attached to the
                // main object; otherwise the main object is reset and reused for every pass.
                if (Actor.altLayerObjects[layer] == null) {
                    Actor.layerObjects[layer].reset();
                } else {
                    Actor.altLayerObjects[layer].reset();
                }

                for (int k = 0; k < GameState.layerItemCounts[layer]; k++) {
                    // Only flagged items below the layer's item count whose group equals the pass
                    // are added; on layer 4, for example, pass 0 takes items 0 and 4, and pass 1
                    // takes items 1 to 3 and 5 to 8.
                    if (lookupIndex(layer, k) == j && Actor.layerFlags[layer][k]) {
                        if (Actor.altLayerObjects[layer] == null) {
                            Actor.layerObjects[layer].setType(lookupIndex(layer, k));
                            Actor.layerObjects[layer].setImage(k, ResourceLoader.loadFrame(k));
                        } else {
                            // The main object receives every item even when the second object is
                            // the one being finished, and each object gets its own loadFrame call.
                            Actor.layerObjects[layer].setType(lookupIndex(layer, k));
                            Actor.layerObjects[layer].setImage(k, ResourceLoader.loadFrame(k));
                            Actor.altLayerObjects[layer].setType(lookupIndex(layer, k));
                            Actor.altLayerObjects[layer].setImage(k, ResourceLoader.loadFrame(k));
                        }
                    }
                }
                if (Actor.altLayerObjects[layer] == null) {
                    Actor.layerObjects[layer].setLayer(j);
                    Actor.layerObjects[layer].setOrder(j);
                    Actor.layerObjects[layer].finish();
                } else {
                    Actor.altLayerObjects[layer].setLayer(j);
                    Actor.altLayerObjects[layer].setOrder(j);
                    Actor.altLayerObjects[layer].finish();
                    Actor.layerObjects[layer].attach(Actor.altLayerObjects[layer]);
                }
            }
            // The second object lasts for one render only, so later renders use the main object
            // unless tryCreateLayer builds a new second one.
            Actor.altLayerObjects[layer] = null;
            return false;
        }
        return true;
    }

    /**
     * Creates a sprite only for an enabled slot that has none yet. Slot 6 uses GameState.layerBit
     * as its index and other slots use 0; createObject gets 1 << index, so a layerBit of 3 passes
     * 8 and sets type 3.
     */
    static boolean createImageSlot(int slot) {
        if (Actor.layerEnabled[slot] && Actor.layerSprites[slot] == null) {
            int index = 0;
            if (slot == 6) {
                index = GameState.layerBit;
            }
            Actor.layerSprites[slot] = GameState.createObject(slot, 1 << index, true, true);
            if (Actor.layerSprites[slot] != null) {
                Actor.layerSprites[slot].setType(index);
            }
            // Returns false even if createObject gave null, which leaves the slot empty so that a
            // later call tries again.
            return false;
        }
        return true;
    }

    static void updateImageSlot(int slot) {
        // Slot s uses frames 2s and 2s+1 (slot 5 takes frames 10 and 11) and then shows frame 0;
        // empty slots and slots 21 and above are skipped.
        if (Actor.layerSprites[slot] != null && slot < 21) {
            Actor.layerSprites[slot].setImage(0, ResourceLoader.loadFrame(0 + (slot << 1)));
            Actor.layerSprites[slot].setImage(1, ResourceLoader.loadFrame(1 + (slot << 1)));
            Actor.layerSprites[slot].setFrame(0);
        }
    }

    /**
     * Only the first matching test sets the key, so when actorA's x is larger the key is 1028
     * whatever the y values are; equal positions keep the old key but still reapply the frame.
     * actorA's scrollSprite must be non-null, because applyScrollIndex reads its frameIndex.
     */
    public static final void updateScrollDirection(Actor actorA, Actor actorB) {
        if (actorA.posX > actorB.posX) {
            int value = 1028;
            Actor.scrollKey = 1028;
        } else if (actorA.posY > actorB.posY) {
            int value = 4242;
            Actor.scrollKey = 4242;
        } else if (actorA.posX < actorB.posX) {
            int value = 2304;
            Actor.scrollKey = 2304;
        } else if (actorA.posY < actorB.posY) {
            int value = 8776;
            Actor.scrollKey = 8776;
        }
        ScrollController.applyScrollIndex(actorA.scrollSprite);
    }

    /**
     * The seven listed keys map to distinct indexes from 0 to 7, with 1 unused; any other key
     * gives -1.
     */
    public static final int mapKeyToIndex(int key) {
        switch (key) {
            case 4:
                return 3;
            case 6:
                return 7;
            case 16:
                return 5;
            case 17:
                return 4;
            case 26:
                return 2;
            case 55:
                return 0;
            case 56:
                return 6;
            default:
                return -1;
        }
    }
}
