// Stand-in for IntelliJ's com.intellij.ui.CheckboxTree (not in kotlin-compiler): a CheckboxTreeBase with
// its cell renderer, a check box for the node's state beside coloured text that the code's
// customizeRenderer appends.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;

public class CheckboxTree extends CheckboxTreeBase {
    public static class CheckboxTreeCellRenderer extends JPanel implements TreeCellRenderer {
        private final JCheckBox checkbox = new JCheckBox();
        private final ColoredTreeCellRenderer textRenderer = new ColoredTreeCellRenderer() {
            @Override
            public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
                                              boolean leaf, int row, boolean hasFocus) {
            }
        };

        public CheckboxTreeCellRenderer() {
            this(true);
        }

        public CheckboxTreeCellRenderer(boolean opaque) {
            this(opaque, true);
        }

        /**
         * usePartialStatusForParentNodes is ignored in this stub, so a parent whose children are
         * mixed shows plainly checked or unchecked; IntelliJ's renderer can show such a parent in
         * a partial state.
         */
        public CheckboxTreeCellRenderer(boolean opaque, boolean usePartialStatusForParentNodes) {
            super(new BorderLayout());
            setOpaque(opaque);
            checkbox.setOpaque(false);
            add(checkbox, BorderLayout.WEST);
            add(textRenderer, BorderLayout.CENTER);
        }

        @Override
        public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                            boolean expanded, boolean leaf, int row, boolean hasFocus) {
            textRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            textRenderer.clear();
            if (value instanceof CheckedTreeNode) {
                CheckedTreeNode node = (CheckedTreeNode) value;
                checkbox.setVisible(true);
                checkbox.setSelected(node.isChecked());
                checkbox.setEnabled(tree.isEnabled() && node.isEnabled());
            } else {
                checkbox.setVisible(false);
            }
            setBackground(textRenderer.getBackground());
            customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
            return this;
        }

        public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                                      int row, boolean hasFocus) {
        }

        public ColoredTreeCellRenderer getTextRenderer() {
            return textRenderer;
        }

        public JCheckBox getCheckbox() {
            return checkbox;
        }
    }

    public CheckboxTree(CheckboxTreeCellRenderer cellRenderer, CheckedTreeNode root) {
        this(cellRenderer, root, new CheckPolicy(true, true, true, true));
    }

    public CheckboxTree(CheckboxTreeCellRenderer cellRenderer, CheckedTreeNode root, CheckPolicy checkPolicy) {
        super(cellRenderer, root, checkPolicy);
    }
}
