package com.belribex.template;

/**
 * The top of a node tree. A root nested in another tree is measured by its parent group but lays
 * itself out (GroupNode.layoutAll).
 */
public class RootNode extends GroupNode {
}
