// Stand-in for IntelliJ's com.intellij.ui.tree.LeafState (not in kotlin-compiler): whether a tree node is
// a leaf; DEFAULT lets the tree look for its children.
package com.intellij.ui.tree;

public enum LeafState {
    DEFAULT
}
