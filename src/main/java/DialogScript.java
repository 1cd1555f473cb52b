/**
 * Holds a dialog graph read from a resource segment and walks it. load parses nodes, the root and
 * the choice entries in stream order. setState picks an entry by id and runs through
 * auto-advancing nodes, hasNext steps to the next node to show, and advance evaluates it. One flag
 * and one integer variable form the state that getSaveState and loadSaveState pack into one array.
 * Script functions reach subclasses through runFunction while enabled is set.
 */
public class DialogScript {
   private DialogNode[] nodes;
   protected DialogNode currentNode;
   DialogNode rootNode;
   private DialogEntry[] choices;
   private DialogEntry currentChoice;
   protected int currentIndex;
   private boolean[] flags = new boolean[1];
   private int[] variables = new int[1];
   private boolean enabled = true;

   DialogScript() {
   }

   void reset() {
      this.nodes = null;
      this.choices = null;
      this.currentNode = null;
      this.currentChoice = null;
      // -1 means no pending jump; hasNext follows currentIndex only when it is above zero.
      this.currentIndex = -1;
   }

   /**
    * Reads in this order: u16 node count; per node a u16 id, a u8 choice flag, a u8 auto-advance
    * flag, an element list, a u8 branch count and, per branch, a u16 child id and an element list;
    * then the u16 root index; then a u8 entry count and, per entry, an int id and a u16 child
    * index. Every field must be read, even when unused, or the fields after it shift.
    */
   final void load(int resourceId) {
      this.reset();
      GameCanvas.seekSegment(resourceId);
      DialogScript owner = this;
      DialogNode[] loadedNodes;
      short nodeCount;
      // The count is cast to short, so a stored value of 32768 or more turns negative and loads no
      // nodes; for example 0xFFFF becomes -1.
      if ((nodeCount = (short)GameCanvas.readUnsignedShort()) <= 0) {
         loadedNodes = null;
      } else {
         DialogNode[] created = new DialogNode[nodeCount];

         int i;
         for(i = 0; i < nodeCount; ++i) {
            created[i] = new DialogNode(owner);
         }

         for(i = 0; i < nodeCount; ++i) {
            // node id, read but not used
            int nodeId = (short)GameCanvas.readUnsignedShort();
            DialogNode node = created[i];
            node.isChoice = GameCanvas.readUnsignedByte() != 0;
            node.autoAdvance = GameCanvas.readUnsignedByte() != 0;
            node.nodeData = Element.readList(node.owner);
            int branchCount;
            // Branch arrays are allocated only for a positive count, so a node without branches
            // keeps them unset.
            if ((branchCount = GameCanvas.readUnsignedByte()) > 0) {
               node.optionCount = 0;
               node.childIds = new int[branchCount];
               node.childData = new Element[branchCount][];
               node.childActive = new boolean[branchCount];

               for(int j = 0; j < branchCount; ++j) {
                  node.childIds[j] = (short)GameCanvas.readUnsignedShort();
                  node.childData[j] = Element.readList(node.owner);
               }
            }
         }

         loadedNodes = created;
      }

      this.nodes = loadedNodes;
      // getNode returns null for an out-of-range index, so a bad root index leaves rootNode null
      // and setState then skips running it.
      this.rootNode = this.getNode((short)GameCanvas.readUnsignedShort());
      owner = this;
      DialogEntry[] loadedChoices;
      int choiceCount;
      if ((choiceCount = GameCanvas.readUnsignedByte()) <= 0) {
         loadedChoices = null;
      } else {
         DialogEntry[] created = new DialogEntry[choiceCount];

         for(int i = 0; i < created.length; ++i) {
            created[i] = new DialogEntry();
            DialogEntry entry = created[i];
            entry.id = GameCanvas.readInt();
            entry.childIndex = (short)GameCanvas.readUnsignedShort();
            entry.parent = owner;
         }

         loadedChoices = created;
      }

      this.choices = loadedChoices;
   }

   final void setFlag(int index, boolean value) {
      this.flags[index] = value;
   }

   final boolean getFlag(int index) {
      return this.flags[index];
   }

   final void setVariable(int index, int value) {
      this.variables[index] = value;
   }

   final int getVariable(int index) {
      return this.variables[index];
   }

   /**
    * Runs the root the first time; an unknown id leaves currentChoice null, so hasNext then
    * returns false.
    */
   void setState(int choiceId) {
      // The root runs whenever currentIndex is negative; reset and the end of this method both set
      // it to -1.
      if (this.rootNode != null && this.currentIndex < 0) {
         this.rootNode.execute();
      }

      // Linear search where the first matching id wins, so among duplicate ids a later entry is
      // never selected.
      int index = 0;

      int found;
      while(true) {
         if (index >= this.choices.length) {
            found = -1;
            break;
         }

         if (choiceId == this.choices[index].id) {
            found = index;
            break;
         }

         ++index;
      }

      this.currentChoice = found < 0 ? null : this.choices[found];
      this.currentNode = null;
      DialogNode node = this.currentChoice == null ? null : this.currentChoice.getStartNode();

      // Enters each auto-advancing node along branch 0, so currentNode ends at the last one
      // entered, or stays null if the start node does not auto-advance.
      while(node != null && node.autoAdvance) {
         this.currentNode = node;
         this.currentNode.enter();
         node = this.currentNode.getBranch(0);
      }

      this.currentIndex = -1;
   }

   final boolean hasNext() {
      if (this.currentChoice == null) {
         return false;
      } else {
         // Each pass moves one node and enters it; the loop repeats while the entered node
         // auto-advances, so true means currentNode rests on a node to show.
         do {
            if (this.currentNode == null) {
               this.currentNode = this.currentChoice.getStartNode();
               if (this.currentNode == null) {
                  return false;
               }
            } else {
               if (this.currentNode.isChoice) {
                  return false;
               }

               DialogNode nextNode;
               if ((nextNode = this.currentNode.getBranch(0)) == null) {
                  // At the end of a chain, a positive currentIndex is the id of the entry to jump
                  // to; setState clears it to -1, so each jump happens once.
                  if (this.currentIndex <= 0) {
                     return false;
                  }

                  this.setState(this.currentIndex);
                  if (this.currentNode == null && (this.currentNode = this.currentChoice.getStartNode()) == null) {
                     return false;
                  }
               } else {
                  this.currentNode = nextNode;
               }
            }

            this.currentNode.enter();
         } while(this.currentNode.autoAdvance);

         return true;
      }
   }

   /**
    * Needs currentNode, which hasNext or setState sets.
    */
   final void advance() {
      this.currentNode.evaluate();
   }

   final DialogNode getNode(int index) {
      return this.nodes != null && index >= 0 && index < this.nodes.length ? this.nodes[index] : null;
   }

   /**
    * Variables come first, then flags as 1 or 0; variable 5 with its flag set gives {5, 1}.
    */
   final int[] getSaveState() {
      int[] state = new int[this.variables.length + this.flags.length];

      try {
         GameCanvas.copyArray(this.variables, 0, state, 0, this.variables.length);
      } catch (Exception e) {
         (new StringBuffer()).append("GetSaveStateArray: ").append(e.toString());
      }

      for(int i = 0; i < this.flags.length; ++i) {
         state[i + this.variables.length] = this.flags[i] ? 1 : 0;
      }

      return state;
   }

   final void loadSaveState(int[] state) {
      try {
         GameCanvas.copyArray(state, 0, this.variables, 0, this.variables.length);
      } catch (Exception e) {
         (new StringBuffer()).append("LoadSaveStateArray: ").append(e.toString());
      }

      for(int i = 0; i < this.flags.length; ++i) {
         // Only an exact 1 restores a flag as true; state must hold at least variables.length +
         // flags.length values.
         this.flags[i] = state[i + this.variables.length] == 1;
      }

   }

   public final void runFunction(int id, int[] args, boolean apply) {
      if (this.enabled) {
         this.executeFunction(id, args, apply);
      }

   }

   void executeFunction(int id, int[] args, boolean apply) {
      (new StringBuffer()).append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(id);
   }
}
