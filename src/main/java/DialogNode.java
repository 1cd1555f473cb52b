/**
 * A scene node with its own element list and child links; childActive marks the children whose
 * lists pass, and optionCount counts them.
 */
final class DialogNode {
    boolean isChoice = false;
    boolean autoAdvance = false;
    Element[] nodeData;
    int[] childIds;
    Element[][] childData;
    boolean[] childActive;
    int optionCount;
    DialogScript owner;

    DialogNode(DialogScript owner) {
        this.owner = owner;
    }

    final void enter() {
        this.optionCount = 0;
        if(this.childActive != null) {
            for(int i = 0; i < this.childActive.length; ++i) {
                // A child with no element list is always active.
                this.childActive[i] = this.childData[i] != null?Element.isReady(this.childData[i]):true;
                if(this.childActive[i]) {
                    ++this.optionCount;
                }
            }

        }

        this.execute();
    }

    /**
     * Runs Element.isReady on the node's own list; the returned value is not used.
     */
    final void execute() {
       Element.isReady(this.nodeData);
    }

    final void evaluate() {
        Element.isPending(this.nodeData);
    }

    /**
     * childIndex counts only active children: with childActive {false, true, true}, index 0
     * resolves to child 1. Past the last active child the last child is taken, returned only if
     * active.
     */
    final DialogNode getBranch(int childIndex) {
        if (childActive == null) {
            return null;
        }

        int activeOffset = 0;
        int nextIndex = 0;
        int resolvedIndex;
        // walk the children, skipping inactive ones, until the requested active index is reached
        do {
            if (!childActive[nextIndex]) {
                activeOffset++;
            }
            resolvedIndex = nextIndex;
            nextIndex++;
        } while (nextIndex < childActive.length && resolvedIndex - activeOffset < childIndex);

        if (childIds[resolvedIndex] >= 0 && childActive[resolvedIndex]) {
            return owner.getNode(childIds[resolvedIndex]);
        }

        return null;
    }

    /**
     * checkReady picks Element.isReady, otherwise Element.isPending, as the test for each child.
     */
    final void prepare(boolean checkReady) {
        this.optionCount = 0;
        if(this.childActive == null)
            return;

        for(int i = 0; i < this.childActive.length; i++) {
            if(checkReady) {
                this.childActive[i] = this.childData[i] != null ? Element.isReady(this.childData[i]) : true;
            } else {
                this.childActive[i] = this.childData[i] != null?Element.isPending(this.childData[i]):true;
            }

            if (this.childActive[i]) {
                this.optionCount++;
            }
        }
    }
}
