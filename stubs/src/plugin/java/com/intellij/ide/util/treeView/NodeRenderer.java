// Stand-in for IntelliJ's com.intellij.ide.util.treeView.NodeRenderer (not in kotlin-compiler): renders a tree node: a node's presentation (text, location, icon), any other value by its text.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.ui.ColoredTreeCellRenderer;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class NodeRenderer extends ColoredTreeCellRenderer {
    @Override
    public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
                                      boolean leaf, int row, boolean hasFocus) {
        Object node = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
        if (node instanceof AbstractTreeNode) {
            PresentationData presentation = ((AbstractTreeNode<?>) node).getPresentation();
            setIcon(presentation.getIcon());
            if (presentation.getPresentableText() != null) {
                append(presentation.getPresentableText());
            }
            if (presentation.getLocationString() != null) {
                // The location is appended as plain text after one space, unlike IntelliJ, which
                // shows it greyed.
                append(" " + presentation.getLocationString());
            }
        } else if (node != null) {
            append(node.toString());
        }
    }
}
