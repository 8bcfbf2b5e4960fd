// Stand-in for IntelliJ's com.intellij.ide.util.treeView.NodeDescriptor (IDE platform, not in
// kotlin-compiler): a node of a tree view; the callers test its kind and the nodes keep their name.
package com.intellij.ide.util.treeView;

public abstract class NodeDescriptor<E> {
    protected String myName;
}
