/**
 * Both indexes start at -1; parent must be set before getStartNode.
 */
final class DialogEntry {
   int id = -1;
   int childIndex = -1;
   DialogScript parent;

   final DialogNode getStartNode() {
      return this.parent.getNode(this.childIndex);
   }
}
