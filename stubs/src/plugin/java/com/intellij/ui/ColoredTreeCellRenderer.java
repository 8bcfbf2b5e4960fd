// Stand-in for IntelliJ's com.intellij.ui.ColoredTreeCellRenderer (not in kotlin-compiler): a tree cell renderer whose text the code's customizeCellRenderer appends, shown in a label.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public abstract class ColoredTreeCellRenderer extends JLabel implements TreeCellRenderer {
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                        boolean leaf, int row, boolean hasFocus) {
        setText("");
        setIcon(null);
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        return this;
    }

    public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded,
                                               boolean leaf, int row, boolean hasFocus);

    public void append(String fragment) {
        setText(getText() + fragment);
    }
}
