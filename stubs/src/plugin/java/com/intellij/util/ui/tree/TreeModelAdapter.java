// Stand-in for IntelliJ's com.intellij.util.ui.tree.TreeModelAdapter (not in kotlin-compiler): a tree model
// listener whose events all go to one overridable method (treeChanged by default does nothing).
package com.intellij.util.ui.tree;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public abstract class TreeModelAdapter implements TreeModelListener {
    protected void process(TreeModelEvent event, EventType type) {
    }

    @Override
    public void treeNodesChanged(TreeModelEvent event) {
        process(event, EventType.NodesChanged);
    }

    @Override
    public void treeNodesInserted(TreeModelEvent event) {
        process(event, EventType.NodesInserted);
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent event) {
        process(event, EventType.NodesRemoved);
    }

    @Override
    public void treeStructureChanged(TreeModelEvent event) {
        process(event, EventType.StructureChanged);
    }

    public enum EventType {
        StructureChanged, NodesChanged, NodesInserted, NodesRemoved
    }
}
