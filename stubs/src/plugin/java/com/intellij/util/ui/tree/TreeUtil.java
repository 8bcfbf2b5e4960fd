// Stand-in for IntelliJ's com.intellij.util.ui.tree.TreeUtil (not in kotlin-compiler): the Swing tree
// helpers the callers use (expand, collapse, select, find, sort, traverse), on plain JTree and
// DefaultMutableTreeNode.
package com.intellij.util.ui.tree;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import com.intellij.openapi.util.Condition;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.JBTreeTraverser;

import org.jetbrains.annotations.Nullable;

public final class TreeUtil {
    private TreeUtil() {
    }

    public static void expandAll(JTree tree) {
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }

    /** Expands the nodes down to the given depth below the root. */
    public static void expand(JTree tree, int levels) {
        Object root = tree.getModel().getRoot();
        if (root != null) {
            expand(tree, new TreePath(root), levels);
        }
    }

    private static void expand(JTree tree, TreePath path, int levels) {
        if (levels <= 0) {
            return;
        }
        tree.expandPath(path);
        TreeModel model = tree.getModel();
        Object node = path.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            expand(tree, path.pathByAddingChild(model.getChild(node, i)), levels - 1);
        }
    }

    /** Collapses every row deeper than keepSelectionLevel (a negative level collapses all). */
    public static void collapseAll(JTree tree, int keepSelectionLevel) {
        // keepSelectionLevel here is a depth of rows that stay expanded, and the selection is left
        // alone, unlike IntelliJ, which collapses the rows and then selects the lead selection's
        // ancestor at that level.
        for (int row = tree.getRowCount() - 1; row >= 0; row--) {
            TreePath path = tree.getPathForRow(row);
            int depth = path.getPathCount() - 1;
            if (depth > Math.max(keepSelectionLevel, 0) || keepSelectionLevel < 0 && depth > 0) {
                tree.collapseRow(row);
            }
        }
        if (keepSelectionLevel < 0 && tree.isRootVisible()) {
            tree.collapseRow(0);
        }
    }

    public static void selectNode(JTree tree, TreeNode node) {
        selectPath(tree, getPathFromRoot(node));
    }

    public static void selectInTree(DefaultMutableTreeNode node, boolean requestFocus, JTree tree) {
        if (node == null) {
            return;
        }
        selectPath(tree, new TreePath(node.getPath()));
        if (requestFocus) {
            tree.requestFocusInWindow();
        }
    }

    /**
     * scrollPathToVisible scrolls only as far as needed to show the row, unlike IntelliJ's
     * selectPath, which centres the row in the view.
     */
    private static void selectPath(JTree tree, TreePath path) {
        tree.makeVisible(path);
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
    }

    public static void showRowCentered(JTree tree, int row, boolean centerHorizontally) {
        Rectangle bounds = tree.getRowBounds(row);
        if (bounds == null) {
            return;
        }
        Rectangle visible = tree.getVisibleRect();
        int y = Math.max(0, bounds.y - (visible.height - bounds.height) / 2);
        int x = centerHorizontally ? bounds.x : visible.x;
        tree.scrollRectToVisible(new Rectangle(x, y, visible.width, visible.height));
    }

    private static TreePath getPathFromRoot(TreeNode node) {
        List<Object> nodes = new ArrayList<>();
        for (TreeNode n = node; n != null; n = n.getParent()) {
            nodes.add(0, n);
        }
        return new TreePath(nodes.toArray());
    }

    /** The path from root down to node, or null when node is not below root. */
    @Nullable
    public static TreePath getPath(TreeNode root, TreeNode node) {
        List<Object> nodes = new ArrayList<>();
        for (TreeNode n = node; n != null; n = n.getParent()) {
            nodes.add(0, n);
            if (n == root) {
                return new TreePath(nodes.toArray());
            }
        }
        return null;
    }

    @Nullable
    public static DefaultMutableTreeNode findNode(DefaultMutableTreeNode root,
                                                  Condition<? super DefaultMutableTreeNode> condition) {
        if (condition.value(root)) {
            return root;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeNode child = root.getChildAt(i);
            if (child instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode found = findNode((DefaultMutableTreeNode) child, condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Nullable
    public static Object getLastUserObject(@Nullable TreePath path) {
        if (path == null) {
            return null;
        }
        Object last = path.getLastPathComponent();
        return last instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) last).getUserObject() : last;
    }

    @Nullable
    public static <T> T getLastUserObject(Class<T> type, @Nullable TreePath path) {
        Object object = getLastUserObject(path);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    public static List<TreePath> collectExpandedPaths(JTree tree) {
        Object root = tree.getModel().getRoot();
        if (root == null) {
            return Collections.emptyList();
        }
        List<TreePath> paths = new ArrayList<>();
        Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(root));
        if (expanded != null) {
            while (expanded.hasMoreElements()) {
                paths.add(expanded.nextElement());
            }
        }
        return paths;
    }

    /** Swing's JTree already binds the usual navigation keys; nothing is added. */
    public static void installActions(JTree tree) {
    }

    public static void removeLastPathComponent(JTree tree, TreePath pathToBeRemoved) {
        Object last = pathToBeRemoved.getLastPathComponent();
        if (last instanceof DefaultMutableTreeNode && tree.getModel() instanceof DefaultTreeModel
                && ((DefaultMutableTreeNode) last).getParent() != null) {
            TreePath parent = pathToBeRemoved.getParentPath();
            ((DefaultTreeModel) tree.getModel()).removeNodeFromParent((DefaultMutableTreeNode) last);
            if (parent != null) {
                tree.setSelectionPath(parent);
            }
        }
    }

    public static void sort(DefaultTreeModel model, Comparator comparator) {
        sort((DefaultMutableTreeNode) model.getRoot(), comparator);
    }

    @SuppressWarnings("unchecked")
    public static void sort(DefaultMutableTreeNode node, Comparator comparator) {
        sortChildren(node, comparator);
        for (int i = 0; i < node.getChildCount(); i++) {
            sort((DefaultMutableTreeNode) node.getChildAt(i), comparator);
        }
    }

    @SuppressWarnings("unchecked")
    public static void sortChildren(DefaultMutableTreeNode node, Comparator comparator) {
        List<TreeNode> children = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            children.add(node.getChildAt(i));
        }
        children.sort(comparator);
        node.removeAllChildren();
        for (TreeNode child : children) {
            node.add((DefaultMutableTreeNode) child);
        }
    }

    public static JBTreeTraverser<TreeNode> treeNodeTraverser(TreeNode root) {
        return JBTreeTraverser.<TreeNode>from(node -> {
            List<TreeNode> children = new ArrayList<>();
            for (int i = 0; i < node.getChildCount(); i++) {
                children.add(node.getChildAt(i));
            }
            return JBIterable.from(children);
        }).withRoot(root);
    }

    public static JBTreeTraverser<TreePath> treePathTraverser(JTree tree) {
        TreeModel model = tree.getModel();
        Object root = model.getRoot();
        return JBTreeTraverser.<TreePath>from(path -> {
            List<TreePath> children = new ArrayList<>();
            Object node = path.getLastPathComponent();
            for (int i = 0; i < model.getChildCount(node); i++) {
                children.add(path.pathByAddingChild(model.getChild(node, i)));
            }
            return JBIterable.from(children);
        }).withRoot(root == null ? null : new TreePath(root));
    }
}
