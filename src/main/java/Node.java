/**
 * Gives the dialog function ids their effect. executeFunction stores arguments into 24 cache
 * slots, changes Actor fields, plays sounds, or passes a value to Element.setResult. A static
 * activeFunction acts as a filter: while it names another id, most ids have no effect. runNode
 * walks a node and its branches recursively, reloads the saved state before each sibling, and
 * widens the static minValue and maxValue with one variable's value. readArray, size, select and
 * remove work on the options of the current choice node.
 */
public final class Node extends DialogScript {
   /**
    * Indexed by slot; a slot stays null until its first store, and clearCache zeroes the contents
    * but keeps the arrays.
    */
   private int[][] cache = new int[24][];
   static int maxValue;
   static int minValue;
   private static int activeFunction;
   private static int nestingDepth;
   private static int callCount;

   Node() {
   }

   final void reset() {
      super.reset();
      this.clearCache();
   }

   /**
    * Clears cached values and the filter first, so the functions that run while nodes are entered
    * fill fresh slots.
    */
   final void setState(int choiceId) {
      this.clearCache();
      super.setState(choiceId);
   }

   /**
    * Slot 4 is filled by function 4; the result is -1 only while that slot has never been stored,
    * and 0 after clearCache.
    */
   final int nextTextId() {
      return this.cache[4] != null ? this.cache[4][0] : -1;
   }

   final void executeFunction(int id, int[] args, boolean apply) {
      switch(id) {
      case 0:
         // While activeFunction names a different id, this call does nothing; ids 12, 18, 19 and
         // 22 have no such check and report their value in any case.
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         // Outside mode 0 the second argument replaces the first; function 0 keeps its values in
         // slot 16 and function 3 in slot 15, not under their own ids.
         if (Actor.mode != 0) {
            args[0] = args[1];
         }

         this.storeCache(16, args);
         return;
      case 1:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         this.storeCache(id, args);
         return;
      case 2:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         // The Actor variable and the change are applied only when apply is set, but the points
         // are reported either way.
         if (apply) {
            Actor.setVar(args[0], args[1]);
         }

         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         if (apply) {
            Actor.applyChange(args[0]);
         }

         Element.setResult(Actor.points);
         return;
      case 3:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         if (Actor.mode != 0) {
            args[0] = args[1];
         }

         this.storeCache(15, args);
         return;
      case 4:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         this.storeCache(id, args);
         return;
      case 5:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         // Command 116 is issued only on a real run, not on an evaluation-only walk.
         if (apply) {
            GameCanvas.runCommand(116, args[0], -1, -1, -1);
         }

         return;
      case 6:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         // Sets the level whether or not apply is set.
         Actor.level = args[0];
         return;
      case 7:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         this.storeCache(id, args);
         // Variable 0 changes even when apply is false and is clamped to 0..100: 95 plus 10 gives
         // 105 and is stored as 100, while 3 minus 5 is stored as 0.
         this.setVariable(0, this.getVariable(0) + args[0]);
         this.setVariable(0, 0 > this.getVariable(0) ? 0 : this.getVariable(0));
         this.setVariable(0, 100 < this.getVariable(0) ? 100 : this.getVariable(0));
         if (apply) {
            // Sound 17 plays for a gain and sound 14 for zero or a loss; the points are clamped to
            // 0..maxPoints only after the sound.
            Actor.points += args[0];
            if (args[0] > 0) {
               GameCanvas.playSound(17);
            } else {
               GameCanvas.playSound(14);
            }

            Actor.points = Actor.points < 0 ? 0 : Actor.points;
            Actor.points = Actor.points < Actor.maxPoints ? Actor.points : Actor.maxPoints;
         }

         return;
      case 8:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         if (apply) {
            try {
               GameCanvas.playSound(args[0]);
            } catch (Exception e) {
               (new StringBuffer()).append("ExecuteFunction[DIA_COMMANDS.PLAYSOUND]-> ").append(e.toString());
            }
         }

         return;
      case 9:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         Actor.maxPoints = args[0];
         return;
      case 10:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         Actor.points = args[0];
         // Current and starting points both take the same value.
         Actor.startPoints = args[0];
         return;
      case 11:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         if (apply) {
            Actor.applyChange(args[0]);
         }

         Element.setResult(Actor.points);
         return;
      case 12:
         Element.setResult(Actor.level);
         return;
      case 13:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         this.storeCache(id, args);
         return;
      case 19:
         Element.setResult(Actor.points);
         return;
      case 15:
      case 16:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         this.storeCache(id, args);
         return;
      case 17:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         this.storeCache(id, args);
         return;
      case 18:
         // args[0] indexes Actor.counters directly.
         Element.setResult(Actor.counters[args[0]]);
         return;
      case 20:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         GameCanvas.fileSize = args[0];
         return;
      case 21:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         this.storeCache(id, args);
         return;
      case 22:
         Element.setResult(Actor.mode);
         return;
      case 23:
         if (activeFunction != -1 && id != activeFunction) {
            return;
         }

         if (apply) {
            try {
               GameCanvas.playSound(args[0]);
            } catch (Exception e) {
               (new StringBuffer()).append("ExecuteFunction[DIA_COMMANDS.STOPSOUND]-> ").append(e.toString());
            }
         }

         return;
      default:
         (new StringBuffer()).append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(id);
      }

   }

   private void storeCache(int index, int[] values) {
      // A slot is reallocated only when its length differs, so repeated stores of the same size
      // reuse one array.
      if (this.cache[index] == null || this.cache[index].length != values.length) {
         this.cache[index] = new int[values.length];
      }

      try {
         GameCanvas.copyArray(values, 0, this.cache[index], 0, values.length);
      } catch (Exception e) {
         (new StringBuffer()).append("SetCacheArray: ").append(e.toString());
      }

   }

   final int getValue(int index) {
      return this.getAttr(index, 0);
   }

   final int getAttr(int index, int position) {
      // A missing slot, or a position past its end, reads as 0.
      return this.cache[index] == null || this.cache[index].length <= position ? 0 : this.cache[index][position];
   }

   /**
    * Returns a copy, so callers cannot change the slot through it; null when the slot was never
    * stored.
    */
   private int[] loadCache(int index) {
      if (this.cache[index] == null) {
         return null;
      } else {
         int[] copy = new int[this.cache[index].length];

         try {
            GameCanvas.copyArray(this.cache[index], 0, copy, 0, copy.length);
         } catch (Exception e) {
            (new StringBuffer()).append("GetCacheArray: ").append(e.toString());
         }

         return copy;
      }
   }

   private void clearCache() {
      // Also clears the function filter, so every function id takes effect again.
      activeFunction = -1;

      for(int i = 0; i < this.cache.length; ++i) {
         if (this.cache[i] != null) {
            for(int j = 0; j < this.cache[i].length; ++j) {
               this.cache[i][j] = 0;
            }
         }
      }

   }

   /**
    * On a choice node, probes each option: the slot is reset to a single 0, the option's branch is
    * evaluated, and whatever the branch left at slot[0] becomes that option's value, so a branch
    * that stores nothing yields 0. The node itself is evaluated last, after every branch. Returns
    * null when not on a choice node.
    */
   final int[] readArray(int index) {
      if (this.currentNode != null && this.currentNode.isChoice) {
         int count = 0;
         int[] values = new int[this.currentNode.optionCount];

         for(int option = 0; option < this.currentNode.optionCount; ++option) {
            int initial = 0;
            this.setCache(index, initial);
            this.currentNode.getBranch(option).evaluate();
            if (this.loadCache(index) != null) {
               values[count++] = this.loadCache(index)[0];
            } else {
               values[count++] = 0;
            }
         }

         this.currentNode.evaluate();
         return values;
      } else {
         return null;
      }
   }

   private void setCache(int index, int value) {
      if (this.cache[index] == null || this.cache[index].length != 1) {
         this.cache[index] = new int[1];
      }

      this.cache[index][0] = value;
   }

   /**
    * Zero unless currentNode is a choice node.
    */
   final int size() {
      return this.currentNode != null && this.currentNode.isChoice ? this.currentNode.optionCount : 0;
   }

   /**
    * Evaluates the option's branch without moving currentNode; out-of-range options are ignored.
    */
   final void select(int option) {
      if (this.currentNode != null && option >= 0 && option < this.currentNode.optionCount && this.currentNode.isChoice) {
         this.currentNode.getBranch(option).evaluate();
      }

   }

   /**
    * Moves to the chosen branch and enters it; for a bad option or a non-choice node it returns
    * false and changes nothing.
    */
   final boolean remove(int option) {
      if (this.currentNode != null && this.currentNode.isChoice && option >= 0 && option < this.currentNode.optionCount) {
         this.currentNode = this.currentNode.getBranch(option);
         this.currentNode.enter();
         return true;
      } else {
         return false;
      }
   }

   /**
    * apply chooses between execute and evaluate, and activeFunction is set to functionId so that
    * only that function takes effect. The state is saved after the node runs; each branch is then
    * walked, the saved state reloaded and the node prepared again, so every sibling starts from
    * the node's own result. minValue and maxValue only ever widen, so they accumulate across
    * calls; callCount counts calls and nestingDepth tracks the current depth.
    */
   public final void runNode(int variableIndex, int functionId, DialogNode node, boolean apply) {
      ++callCount;
      if (node != null) {
         ++nestingDepth;
         activeFunction = functionId;
         node.prepare(apply);
         if (apply) {
            node.execute();
         } else {
            node.evaluate();
         }

         int branchCount = node.optionCount;
         // every branch starts from the same saved state
         int[] saved = this.getSaveState();

         for(int i = 0; i < branchCount; ++i) {
            this.runNode(variableIndex, functionId, node.getBranch(i), apply);
            if (saved != null) {
               this.loadSaveState(saved);
               activeFunction = functionId;
               node.prepare(apply);
            }
         }

         // Cleared before returning; a parent sets it again in its own loop before the next
         // sibling.
         activeFunction = -1;
         // After the last branch the state was reloaded, so this compares the node's own result;
         // across the recursion, every visited node is compared using its state right after it
         // ran.
         minValue = this.getVariable(variableIndex) < minValue ? this.getVariable(variableIndex) : minValue;
         maxValue = this.getVariable(variableIndex) > maxValue ? this.getVariable(variableIndex) : maxValue;
         --nestingDepth;
      }
   }
}
