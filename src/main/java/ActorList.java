/**
 * Keeps actors in five bucket lists, each doubly linked through prevActor and nextActor and
 * ordered by ascending sortKey, and walks them from bucket 0 to 4 to update, render or clear them.
 * insertSorted puts actors into a bucket, and unlink and release take them out. The class also
 * keeps a table of up to 15 slot ids with an active slot, and converts those ids to and from
 * 30-bit masks. It can mark a random fifth of the pending actors and gives a cheap integer
 * distance estimate.
 */
public final class ActorList extends Actor {
   static void clearAll() {
      for(int i = 0; i < 5; ++i) {
         int bucket = i;
         // The loop ends only once release takes the head out of this bucket, because nothing else
         // here advances buckets[bucket].
         while (buckets[bucket] != null) {
            buckets[bucket].sprite = null;
            buckets[bucket].tailLink = null;
            buckets[bucket].release();
         }

         buckets[bucket] = null;
      }

   }

   static void updateAll() {
      for(int i = 0; i < 5; ++i) {
         for(Actor actor = buckets[i]; actor != null; actor = actor.nextActor) {
            // Before updating, each type 10 actor triggers one drawSprite call per frame count of
            // the current frameIndex.
            if (actor.type == 10) {
               for(int frame = 0; frame < GameState.frameCounts[GameState.frameIndex]; ++frame) {
                  Sprite.drawSprite(null, 0, 0, frame);
               }
            }

            actor.update();
         }
      }

   }

   static void renderAll() {
      for(int i = 0; i < 5; ++i) {
         for(Actor actor = buckets[i]; actor != null; actor = actor.nextActor) {
            actor.render();
         }
      }

   }

   static void insertSorted(Actor actor, int bucket) {
      // Neighbours in any earlier list are not touched, so the actor must not be linked anywhere
      // when this is called.
      actor.bucketIndex = bucket;
      Actor prev = null;

      Actor next;
      // Stops at the first actor whose key is not smaller, so a new actor goes ahead of equal
      // keys: inserting 3 into 1,3,5 gives 1,3(new),3,5.
      for (next = buckets[bucket]; next != null && actor.sortKey() > next.sortKey(); next = next.nextActor) {
         prev = next;
      }

      actor.prevActor = prev;
      actor.nextActor = next;
      if (prev == null) {
         buckets[bucket] = actor;
      } else {
         prev.nextActor = actor;
      }

      if (next != null) {
         next.prevActor = actor;
      }
   }

   static void clearBuckets() {
      for(int i = 0; i < 5; ++i) {
         clearBucket(i);
      }

   }

   static void releaseFlagged(int unused) {
      for(Actor actor = buckets[1]; actor != null; actor = actor.nextActor) {
         // Only bucket 1 is scanned; bit 0 marks an actor to unlink, and the mask -2 clears that
         // bit afterwards.
         if ((actor.flags & 1) != 0) {
            unlink(actor);
            actor.flags &= -2;
         }
      }

   }

   public static void addPending(int id) {
      int slot = 0;

      // Ids fill the table from the front, and the first negative entry takes the new id. An id
      // that is already present only becomes active, and when all 15 slots are full the id is
      // dropped.
      while(slotIds[slot] > -1) {
         if (slotIds[slot] == id) {
            activeSlot = slot;
            HudHelper.updateSlots();
            return;
         }

         if (++slot >= 15) {
            return;
         }
      }

      slotIds[slot] = id;
      activeSlot = slot;
      HudHelper.updateSlots();
   }

   public static void markSlotActors() {
      for(int i = 0; i < 5; ++i) {
         if (GameState.groupActors[i] != 0) {
            Actor actor = findActor(GameState.groupActors[i]);
            if (actor != null && actor.type == 4) {
               actor.attrs[23] = 1;
            }
         }
      }

   }

   public static void trimActors() {
      // Aims to mark a fifth of the pending actors, rounded down: 23 pending gives 4.
      int target = pendingCount / 5;

      for(int i = 0; i < target; ++i) {
         int pick = ResourceLoader.randomRange(0, pendingCount);
         Actor actor = findActor(pendingIds[pick]);
         // A pick of the wrong type, or one already marked, does not count, so i steps back and
         // another pick is drawn.
         if (actor.type != 4) {
            --i;
         } else if (actor.attrs[18] == 1) {
            --i;
         } else {
            Actor linked = findActor(actor.attrs[18]);
            if (linked == null || linked.type != 3 && linked.type != 5) {
               int linkedId = actor.attrs[18];
               boolean found = false;

               for(int k = 0; k < GameState.keepIds.length; ++k) {
                  if (linkedId == GameState.keepIds[k]) {
                     found = true;
                     break;
                  }
               }

               // The continue still advances i, so a rejected link uses up one pick without
               // marking anything.
               if (!found) {
                  continue;
               }
            }

            actor.attrs[18] = 1;
         }
      }

      pendingIds = null;
      pendingCount = 0;
   }

   public static void resetSlots() {
      for(int i = 0; i < 5; ++i) {
    	  GameState.groupActors[i] = -1;
      }

   }

   public static void enqueueBits(int bits, boolean base) {
      for(int bit = 0; bit < 30; ++bit) {
         if ((bits >> bit & 1) == 1) {
            // Non-base ids add 100 for each level past 10: with levelIndex 12, bit 3 becomes id
            // 203.
            addPending(base ? bit : bit + 100 * (GameState.levelIndex - 11 + 1));
         }
      }

   }

   public static int packBits(boolean base) {
      int bits = 0;

      for(int i = 0; i < 15; ++i) {
         if (slotIds[i] != -1 && (base ? slotIds[i] < 100 : slotIds[i] >= 100)) {
            // Reverses enqueueBits: id 203 sets bit 3 in the non-base mask, and id 7 sets bit 7 in
            // the base mask.
            bits |= 1 << (base ? slotIds[i] : slotIds[i] % 100);
         }
      }

      return bits;
   }

   public static int distanceApprox(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      if (dx < 0) {
         dx = -dx;
      }

      if (dy < 0) {
         dy = -dy;
      }

      // Adds about 0.43 times min squared over max to the larger axis: (30,40) gives 40 + (2475 >>
      // 8) = 49, where the true distance is 50. Zero distance returns 0 before any division
      // happens.
      if (dy >= dx) {
         return dy == 0 ? 0 : dy + (dx * dx * 110 / dy >> 8);
      } else {
         return dx == 0 ? 0 : dx + (dy * dy * 110 / dx >> 8);
      }
   }
}
