/**
 * Both indexes start at -1; parent must be set before getNode.
 */
final class NodeCursor {
   int index = -1;
   int childIndex = -1;
   Scene parent;

   final SequenceNode getNode() {
      return this.parent.getNode(this.childIndex);
   }
}
