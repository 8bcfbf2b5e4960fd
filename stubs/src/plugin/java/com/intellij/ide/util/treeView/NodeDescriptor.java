// Stand-in for IntelliJ's com.intellij.ide.util.treeView.NodeDescriptor (IDE platform, not in
// kotlin-compiler): a node of a tree view; the callers only test its kind.
package com.intellij.ide.util.treeView;

public abstract class NodeDescriptor<E> {
}
