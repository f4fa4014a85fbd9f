/*
 * Takes a snapshot of a Node's offset and size, and of each element's parent, depth, flags and
 * group id, so that the layout can be restored later. The constructor creates one Frame for each
 * element present at that moment. loadFrom re-reads the same elements from a node by key, and
 * saveTo writes the stored position, size and links back. The element list is fixed at
 * construction, so elements added to the node afterwards are neither refreshed nor restored.
 */
package com.belribex.template;

import java.util.ArrayList;

/**
 * 节点位置、尺寸及其各元素连接信息的快照
 */
public final class FrameTree {
  private ArrayList<Frame> frames = new ArrayList<Frame>();
  // 位置与尺寸信息
  private int offsetX;
  private int offsetY;
  private int sizeX;
  private int sizeY;

  /**
   * 记录节点当前的位置、尺寸及各元素的连接信息
   */
  public FrameTree(Node root) {
    // 初始化相关的尺寸信息
    this.offsetX = root.getOffsetX();
    this.offsetY = root.getOffsetY();
    this.sizeX = root.getSizeX();
    this.sizeY = root.getSizeY();

    // 记录各元素的信息
    ArrayList<NodeElement> mediaRoot = root.getElements();
    int size = mediaRoot.size();
    for (int i = 0; i < size; i++) {
      NodeElement mediaParent = mediaRoot.get(i);
      this.frames.add(new Frame(mediaParent));
    }
  }

  public final void loadFrom(Node root) {
    offsetX = root.getOffsetX();
    offsetY = root.getOffsetY();
    sizeX = root.getSizeX();
    sizeY = root.getSizeY();
    int size = frames.size();
    for (int i =0; i < size; i++) {
      // Each Frame looks up its element by key, so a node whose element objects were replaced but
      // kept the same keys is still matched.
      frames.get(i).refresh(root);
    }
  }

  public final void saveTo(Node root) {
    root.setOffsetX(offsetX);
    root.setOffsetY(offsetY);
    root.setSizeX(sizeX);
    root.setSizeY(sizeY);
    int size = frames.size();
    for (int i = 0; i < size; i++) {
      // The offset and size are written before the elements are reattached one by one in list
      // order.
      frames.get(i).save(root);
    }
  }

  /**
   * Holds one element's links together with the element itself, whose key is used to find it again
   * in any node.
   */
  final static class Frame {
    private NodeElement node;
    private NodeElement parent;
    private int depth;
    private int flags;
    private int groupId;


    /**
     * 记录元素当前的连接信息
     */
    public Frame(NodeElement node) {
      this.node = node;
      this.parent = node.parent;
      this.depth = node.getDepth();
      this.flags = node.flags;
      this.groupId = node.groupId;
    }

    /**
     * 从节点中重新读取该元素的连接信息
     */
    public final void refresh(Node theNode) {
      NodeElement found = theNode.getElement(node.key);
      if (found != null) {
        node = found;
        parent = node.parent;
        depth = node.getDepth();
        flags = node.flags;
        groupId = node.groupId;
      } else {
        // When the key is gone from the node, the links are reset to defaults (no parent, depth 0,
        // default flags, group 0), while the old element is kept so its key can still be used.
        parent = null;
        depth = 0;
        flags = NodeElement.Flags.DEFAULT;
        groupId = 0;
      }
    }

    /**
     * 将记录的连接信息写回节点
     */
    public final void save(Node root) {
      // An element removed from the root is skipped.
      NodeElement mediaNode = root.getElement(node.key);
      if (mediaNode != null) {
        mediaNode.attach(parent, depth, flags, groupId);
      }
    }
  }
}
