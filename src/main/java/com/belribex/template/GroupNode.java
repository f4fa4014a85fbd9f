/*
 * Extends Node into a tree: a group keeps an ordered child list and passes measure, layout, reset
 * and draw down to it after handling itself. Each child's parent field points back at its group,
 * so addChild and removeChild keep the list and that link in step. RootNode instances inside the
 * tree mark boundaries: layout measures them but does not lay them out, and findRoot climbs to the
 * topmost one.
 */
package com.belribex.template;

import java.util.ArrayList;

public class GroupNode extends Node {
    protected ArrayList<Node> children = new ArrayList<>();

    @Override
    public void reset() {
        this.children.clear();
        super.reset();
    }

    /**
     * Adding a node that is already a child of this group appends it again, and removeChild then
     * drops the first copy, so it simply moves to the end of the list. Any existing parent is cast
     * to GroupNode.
     */
    public final void addChild(Node node) {
        this.children.add(node);
        if (node.parent != null) {
            ((GroupNode) node.parent).removeChild(node);
        }
        node.parent = this;
    }

    public final void removeChild(Node node) {
        this.children.remove(node);
        node.parent = null;
    }

    // Walks up the parent chain and returns the topmost RootNode (this one if no ancestor is a root).
    public final RootNode findRoot() {
        Node next;
        Node current = this.parent;
        RootNode rootNode = this instanceof RootNode ? (RootNode) this : null;
        while (current != null) {
            next = current.parent;
            if (current instanceof RootNode) {
                rootNode = (RootNode) current;
            }
            current = next;
        }
        return rootNode;
    }

    @Override
    public final void measure(int maxWidth, int maxHeight) {
        super.measure(maxWidth, maxHeight);
        int size = this.children.size();
        for (int i = 0; i < size; i++) {
            this.children.get(i).measure(getWidth(), getHeight());
        }
    }

    @Override
    public final void layout() {
        super.layout();
        if (this.children == null) {
            return;
        }
        int size = this.children.size();
        for (int i = 0; i < size; i++) {
            Node node = this.children.get(i);
            node.measure(getLayoutWidth(), getLayoutHeight());
            if (!(node instanceof RootNode)) {
                node.layout();
            }
        }
    }

    public void layoutAll() {
        layout();
        if (this.children == null) {
            return;
        }
        int size = this.children.size();
        for (int i = 0; i < size; i++) {
            Node node = this.children.get(i);
            if (node instanceof GroupNode) {
                ((GroupNode) node).layoutAll();
            }
        }
    }

    @Override
    public final void draw(RenderTarget renderTarget) {
        super.draw(renderTarget);
        int size = this.children.size();
        for (int i = 0; i < size; i++) {
            this.children.get(i).draw(renderTarget);
        }
    }

    /**
     * Only the list is cleared; each former child's parent field still points here.
     */
    public final void removeAllChildren() {
        this.children.clear();
    }
}
