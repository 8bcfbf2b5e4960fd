// Stand-in for IntelliJ's com.intellij.ui.CheckboxTreeBase (not in kotlin-compiler): a tree of
// CheckedTreeNodes drawn by a check box renderer; a click on a node's check box (or Space on the
// selection) toggles it, carries the change to children and parents as the check policy says and tells
// the code's listeners.
package com.intellij.ui;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.intellij.ui.treeStructure.Tree;

import org.jetbrains.annotations.NotNull;

public class CheckboxTreeBase extends Tree {
    public static class CheckPolicy {
        final boolean checkChildrenWithCheckedParent;
        final boolean uncheckChildrenWithUncheckedParent;
        final boolean checkParentWithCheckedChild;
        final boolean uncheckParentWithUncheckedChild;

        public CheckPolicy(boolean checkChildrenWithCheckedParent, boolean uncheckChildrenWithUncheckedParent,
                           boolean checkParentWithCheckedChild, boolean uncheckParentWithUncheckedChild) {
            this.checkChildrenWithCheckedParent = checkChildrenWithCheckedParent;
            this.uncheckChildrenWithUncheckedParent = uncheckChildrenWithUncheckedParent;
            this.checkParentWithCheckedChild = checkParentWithCheckedChild;
            this.uncheckParentWithUncheckedChild = uncheckParentWithUncheckedChild;
        }
    }

    /**
     * These listeners only ever get nodeStateChanged, for the toggled node alone; IntelliJ's tree
     * also tells listeners before a state change and on double clicks.
     */
    private final List<CheckboxTreeListener> listeners = new ArrayList<>();
    private final CheckPolicy policy;
    private final int checkboxWidth = new javax.swing.JCheckBox().getPreferredSize().width;

    public CheckboxTreeBase(TreeCellRenderer cellRenderer, CheckedTreeNode root, CheckPolicy checkPolicy) {
        super(new DefaultTreeModel(root));
        this.policy = checkPolicy;
        setCellRenderer(cellRenderer);
        setRootVisible(false);
        setShowsRootHandles(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                Rectangle bounds = path == null ? null : getPathBounds(path);
                if (bounds != null && e.getX() < bounds.x + checkboxWidth) {
                    toggle(path);
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE && getSelectionPath() != null) {
                    toggle(getSelectionPath());
                    e.consume();
                }
            }
        });
        installSpeedSearch();
    }

    protected void installSpeedSearch() {
        new TreeSpeedSearch(this);
    }

    public void addCheckboxTreeListener(@NotNull CheckboxTreeListener listener) {
        listeners.add(listener);
    }

    public void setNodeState(@NotNull CheckedTreeNode node, boolean checked) {
        node.setChecked(checked);
        if (checked ? policy.checkChildrenWithCheckedParent : policy.uncheckChildrenWithUncheckedParent) {
            setChildren(node, checked);
        }
        TreeNode parent = node.getParent();
        while (parent instanceof CheckedTreeNode) {
            CheckedTreeNode p = (CheckedTreeNode) parent;
            if (checked && policy.checkParentWithCheckedChild) {
                p.setChecked(true);
            } else if (!checked && policy.uncheckParentWithUncheckedChild && !anyChildChecked(p)) {
                p.setChecked(false);
            } else {
                break;
            }
            parent = p.getParent();
        }
        for (CheckboxTreeListener listener : new ArrayList<>(listeners)) {
            listener.nodeStateChanged(node);
        }
        repaint();
    }

    private void toggle(TreePath path) {
        Object last = path.getLastPathComponent();
        if (isEnabled() && last instanceof CheckedTreeNode && ((CheckedTreeNode) last).isEnabled()) {
            CheckedTreeNode node = (CheckedTreeNode) last;
            setNodeState(node, !node.isChecked());
        }
    }

    private static void setChildren(CheckedTreeNode node, boolean checked) {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChildAt(i) instanceof CheckedTreeNode) {
                CheckedTreeNode child = (CheckedTreeNode) node.getChildAt(i);
                child.setChecked(checked);
                setChildren(child, checked);
            }
        }
    }

    private static boolean anyChildChecked(CheckedTreeNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChildAt(i) instanceof CheckedTreeNode && ((CheckedTreeNode) node.getChildAt(i)).isChecked()) {
                return true;
            }
        }
        return false;
    }
}
