// Stand-in for IntelliJ's com.intellij.ui.ColoredTreeCellRenderer (not in kotlin-compiler): a tree cell
// renderer that clears itself and shows what the code's customizeCellRenderer appends for each node; as the IDE's,
// it logs what that customizing throws (such as for a hidden root the code does not render) and shows the cell empty.
package com.intellij.ui;

import com.intellij.openapi.diagnostic.Logger;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;

public abstract class ColoredTreeCellRenderer extends SimpleColoredComponent implements TreeCellRenderer {
    private static final Logger LOG = Logger.getInstance(ColoredTreeCellRenderer.class);

    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                        boolean leaf, int row, boolean hasFocus) {
        clear();
        setFont(tree.getFont());
        setBackground(selected ? UIManager.getColor("Tree.selectionBackground") : tree.getBackground());
        setForeground(selected ? UIManager.getColor("Tree.selectionForeground") : tree.getForeground());
        try {
            customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        } catch (RuntimeException e) {
            LOG.warn("Unable to render " + value, e);
        }
        return this;
    }

    public abstract void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
                                               boolean leaf, int row, boolean hasFocus);
}
