package com.belribex.template;

/**
 * A named link point of a Node: what it is attached to, at which depth, with which flags and in
 * which group.
 */
public class NodeElement {

    public static final class Flags {
        public static final int DEFAULT = 0;

        private Flags() {
        }
    }

    final String key;
    NodeElement parent;
    int flags = Flags.DEFAULT;
    int groupId;
    private int depth;

    public NodeElement(String key) {
        this.key = key;
    }

    public int getDepth() {
        return depth;
    }

    public void attach(NodeElement parent, int depth, int flags, int groupId) {
        this.parent = parent;
        this.depth = depth;
        this.flags = flags;
        this.groupId = groupId;
    }
}
