// Stand-in for IntelliJ's com.intellij.ui.tree.LeafState (not in kotlin-compiler): whether a tree asks a node for its children; the callers name the default, asking.
package com.intellij.ui.tree;

public enum LeafState {
    DEFAULT
}
