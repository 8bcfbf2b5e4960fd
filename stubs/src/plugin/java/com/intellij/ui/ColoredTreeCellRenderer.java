// Stand-in for IntelliJ's com.intellij.ui.ColoredTreeCellRenderer (not in kotlin-compiler): a tree cell
// renderer that clears itself and shows what the code's customizeCellRenderer appends for each node.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;

public abstract class ColoredTreeCellRenderer extends SimpleColoredComponent implements TreeCellRenderer {
    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                        boolean leaf, int row, boolean hasFocus) {
        clear();
        setFont(tree.getFont());
        setBackground(selected ? UIManager.getColor("Tree.selectionBackground") : tree.getBackground());
        setForeground(selected ? UIManager.getColor("Tree.selectionForeground") : tree.getForeground());
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        return this;
    }

    public abstract void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
                                               boolean leaf, int row, boolean hasFocus);
}
