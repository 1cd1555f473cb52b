/**
 * A graph of sequence nodes read from one data section and entered through links found by id;
 * flags and values hold one entry each.
 */
public class Scene {
    private SequenceNode[] nodes;
    protected SequenceNode currentNode;
    private SequenceNode rootNode;
    private NodeCursor[] links;
    private NodeCursor currentLink;
    protected int currentIndex;
    private boolean[] flags = new boolean[1];
    private int[] values = new int[1];
    private boolean enabled = true;

    Scene() {
    }

    void reset() {
        this.nodes = null;
        this.links = null;
        this.currentNode = null;
        this.currentLink = null;
        this.currentIndex = -1;
    }

    /**
     * The read order must match the data: node count, then for each node a short, complete, skip,
     * element list, child count and child ids with their lists; then the root index, link count
     * and each link's int id and short child index.
     */
    final void load(int fileId) {
        this.reset();
        m.openSection(fileId);
        SequenceNode[] nodes;
        short nodeCount;
        if((nodeCount = (short)m.readShort()) <= 0) {
            nodes = null;
        } else {
            nodes = new SequenceNode[nodeCount];
            for(int index = 0; index < nodeCount; ++index) {
                nodes[index] = new SequenceNode(this);
            }

            for(int index = 0; index < nodeCount; ++index) {
                // per-node value, read and not kept
                m.readShort();
                nodes[index].complete = m.readByte() != 0;
                nodes[index].skip = m.readByte() != 0;
                nodes[index].nodeData = Element.readList(this);
                // A child count of zero or less leaves the child arrays null, which refresh and
                // getChild treat as no children.
                int childCount = m.readByte();
                if(childCount > 0) {
                    nodes[index].activeCount = 0;
                    nodes[index].childIds = new int[childCount];
                    nodes[index].childData = new Element[childCount][];
                    nodes[index].childActive = new boolean[childCount];

                    for(int i = 0; i < childCount; ++i) {
                        // The short cast keeps the sign; a negative id makes getChild return null.
                        nodes[index].childIds[i] = (short)m.readShort();
                        nodes[index].childData[i] = Element.readList(this);
                    }
                }
            }
        }

        this.nodes = nodes;
        // An out-of-range root index leaves rootNode null.
        this.rootNode = this.getNode((short)m.readShort());
        int linkCount;
        if((linkCount = m.readByte()) <= 0) {
            this.links = null;
        } else {
            this.links = new NodeCursor[linkCount];

            for(int index = 0; index < this.links.length; ++index) {
                this.links[index] = new NodeCursor();
                this.links[index].index = m.readInt();
                this.links[index].childIndex = (short)m.readShort();
                this.links[index].parent = this;
            }
        }

    }

    final void setFlag(int flagIndex, boolean value) {
        this.flags[flagIndex] = value;
    }

    final boolean getFlag(int flagIndex) {
        return this.flags[flagIndex];
    }

    final void setValue(int valueIndex, int value) {
        this.values[valueIndex] = value;
    }

    final int getValue(int valueIndex) {
        return this.values[valueIndex];
    }

    void enterLink(int linkId) {
        if(this.rootNode != null && this.currentIndex < 0) {
            this.rootNode.unloadData();
        }

        this.currentLink = null;
        // linkId must match a loaded link's index, or currentLink stays null for the walk below.
        for(int i = 0; i < this.links.length; ++i) {
            if(linkId == this.links[i].index) {
                this.currentLink = this.links[i];
                break;
            }
        }

        this.currentNode = null;
        // Descends through the leading skip nodes by each node's first active child, refreshing
        // each one. It stops at the last skip node, or leaves null when the link's own node isn't
        // one.
        for(SequenceNode node = this.currentLink.getNode(); node != null && node.skip; node = this.currentNode.getChild(0)) {
            this.currentNode = node;
            this.currentNode.refresh();
        }

        this.currentIndex = -1;
    }

    /**
     * Steps to the next node that isn't a skip node. It returns false at a complete node, or at a
     * dead end when currentIndex is 0 or less. A positive currentIndex re-enters the link with
     * that id.
     */
    final boolean advance() {
        if(this.currentLink == null) {
            return false;
        } else {
            do {
                if(this.currentNode == null) {
                    if((this.currentNode = this.currentLink.getNode()) == null) {
                        return false;
                    }
                } else {
                    if(this.currentNode.complete) {
                        return false;
                    }

                    SequenceNode childNode;
                    if((childNode = this.currentNode.getChild(0)) == null) {
                        if(this.currentIndex <= 0) {
                            return false;
                        }

                        this.enterLink(this.currentIndex);
                        if(this.currentNode == null && (this.currentNode = this.currentLink.getNode()) == null) {
                            return false;
                        }
                    } else {
                        this.currentNode = childNode;
                    }
                }

                // Each node reached is refreshed before its skip test, so its child activity is
                // current.
                this.currentNode.refresh();
            } while(this.currentNode.skip);

            return true;
        }
    }

    final void loadCurrent() {
        this.currentNode.loadData();
    }

    final SequenceNode getNode(int nodeIndex) {
        // An index out of range gives null.
        return this.nodes != null && nodeIndex >= 0 && nodeIndex < this.nodes.length?this.nodes[nodeIndex]:null;
    }

    /**
     * The layout is the values, then the flags as 0 or 1: one value 7 and a true flag give {7, 1}.
     */
    final int[] saveState() {
        int[] stateArray = new int[this.values.length + this.flags.length];

        try {
        	// Any exception from the copy is ignored.
        	m.arrayCopy(this.values, 0, stateArray, 0, this.values.length);
        } catch (Exception exception) {
        }

        for(int i = 0; i < this.flags.length; ++i) {
            stateArray[i + this.values.length] = this.flags[i]?1:0;
        }

        return stateArray;
    }

    /**
     * savedData must hold values.length + flags.length entries, in saveState's layout; only 1
     * restores a flag as true.
     */
    final void restoreState(int[] savedData) {
        try {
        	m.arrayCopy(savedData, 0, this.values, 0, this.values.length);
        } catch (Exception exception) { }

        for(int index = 0; index < this.flags.length; ++index) {
            this.flags[index] = savedData[index + this.values.length] == 1;
        }

    }

    public final void executeFunction(int functionId, int[] params, boolean flag) {
        // While disabled, every call is ignored.
        if(this.enabled) {
            this.handleMissingFunction(functionId, params, flag);
        }
    }

    void handleMissingFunction(int functionId, int[] params, boolean flag) {
        (new StringBuffer()).append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(functionId);
    }
}
