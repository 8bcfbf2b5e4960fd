/*
 * Builds a single-selection Swing tree with an expand/collapse toolbar and lets subclasses turn a
 * collection of items into nodes. The constructor creates the tree over an empty placeholder
 * model. createModel then swaps in the real model built by the abstract getRootNode(items). Key
 * presses, double clicks and selection changes go to overridable hooks, and installSpeedSearch
 * adds type-to-search that matches the strings each Node offers. Callers must call createModel
 * before getRootNode or expandFirstNode, because only then is the root a Node.
 */
package com.telsaria.studio.intellij.ui;

import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.keymap.KeymapManager;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;

public abstract class TreeChooser<T> {
    Tree tree;
    /**
     * This initializer runs before the constructor body, so createTree sees this placeholder
     * model, whose root is a plain DefaultMutableTreeNode rather than a Node.
     */
    private DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
    private JComponent toolPanel;

    public TreeChooser() {
        // createTree calls the overridable getTreeCellRenderer before any subclass constructor has
        // run, so an override must not depend on subclass fields.
        tree = createTree();
        DefaultActionGroup group = new DefaultActionGroup();
        AnAction expandAction = new ExpandAllAction();
        // The shortcuts are whatever keys the active keymap binds to the IDE's ExpandAll action,
        // and they are registered on the tree, so they fire only while the tree has focus.
        expandAction.registerCustomShortcutSet(new CustomShortcutSet(KeymapManager.getInstance()
                .getActiveKeymap().getShortcuts("ExpandAll")), tree);
        group.add(expandAction);
        AnAction collapseAllAction = new CollapseAllAction();
        collapseAllAction.registerCustomShortcutSet(new CustomShortcutSet(KeymapManager.getInstance()
                .getActiveKeymap().getShortcuts("CollapseAll")), tree);
        group.add(collapseAllAction);
        // The toolbar component is not added to any container here; callers place it through
        // getToolPanel.
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("unknown", group, true);
        toolPanel = toolbar.getComponent();
    }

    public void createModel(Collection<T> items) {
        // Each call builds a fresh model from the items, so nodes from an earlier call are dropped
        // rather than merged.
        treeModel = new DefaultTreeModel(getRootNode(items));
        tree.setModel(treeModel);
    }

    @SuppressWarnings("UnstableApiUsage")
    @NotNull
    private Tree createTree() {
        Tree tree = new Tree(treeModel);
        tree.setCellRenderer(getTreeCellRenderer());
        UIUtil.setLineStyleAngled(tree);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Single selection is the default; setSelectionMode can change it after construction.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                TreeChooser.this.keyPressed(keyEvent);
            }
        });
        new DoubleClickListener() {
            @Override
            protected boolean onDoubleClick(MouseEvent mouseEvent) {
                return TreeChooser.this.onDoubleClick(mouseEvent);
            }
        }.installOn(tree);
        TreeUtil.installActions(tree);
        // Selection events go to selectionChanged, which does nothing unless a subclass overrides
        // it.
        tree.addTreeSelectionListener(this::selectionChanged);

        return tree;
    }

    public void setSelectionMode(int mode) {
        tree.getSelectionModel().setSelectionMode(mode);
    }

    public void expandFirstNode() {
        // With the root hidden, row 0 is the first top-level node, and after expanding it row 1 is
        // its first child. If it has no children, row 1 is the second top-level node. For example,
        // with top-level A holding a1 and a2, followed by B, the rows become A, a1, a2, B and a1
        // is selected.
        if (getRootNode().getChildCount() > 0) {
            tree.expandRow(0);
            tree.setSelectionRow(1);
        }
    }

    public Node getRootNode() {
        return (Node) treeModel.getRoot();
    }

    /**
     * Called by createModel; the returned node becomes the hidden root, so its children are the
     * rows shown at the top level.
     */
    protected abstract Node getRootNode(Collection<T> items);

    /**
     * The returned value is passed back to DoubleClickListener to say whether the double click was
     * handled; the default handles none.
     */
    protected boolean onDoubleClick(MouseEvent mouseEvent) { return false; };

    /**
     * Called once, while the tree is being created during construction.
     */
    protected TreeCellRenderer getTreeCellRenderer() { return null; }

    protected void keyPressed(KeyEvent keyEvent) {  }

    public JComponent getToolPanel() {
        return toolPanel;
    }

    public Tree getTree() {
        return tree;
    }

    public void selectionChanged(TreeSelectionEvent event) {
    }

    public void installSpeedSearch() {
        TreeSpeedSearch search = new MyTreeSpeedSearch(tree);
        // This comparator is the one used by compare() inside MyTreeSpeedSearch.isMatchingElement.
        search.setComparator(new SpeedSearchComparator(false, true));
    }

    class ExpandAllAction extends AnAction {

        public ExpandAllAction() {
            super(IdeBundle.message("action.expand.all"),
                    IdeBundle.message("action.expand.all"),
                    AllIcons.Actions.Expandall);
        }

        @Override
        public void actionPerformed(AnActionEvent event) {
            TreeUtil.expandAll(tree);
        }
    }

    class CollapseAllAction extends AnAction {

        public CollapseAllAction() {
            super(IdeBundle.message("action.collapse.all"),
                    IdeBundle.message("action.collapse.all"),
                    AllIcons.Actions.Collapseall);
        }

        @Override
        public void actionPerformed(final AnActionEvent event) {
            TreeUtil.collapseAll(tree, 1);
        }
    }

    static class MyTreeSpeedSearch extends TreeSpeedSearch {
        public MyTreeSpeedSearch(Tree tree) {
            super(tree);
        }

        @Override
        public boolean isMatchingElement(Object element, String pattern) {
            // Speed search passes each candidate as a TreePath, and only its last component, the
            // row's own node, is tested.
            TreePath treePath = (TreePath) element;
            Object component = treePath.getLastPathComponent();
            // Nodes that are not Node instances never match, and a Node matches as soon as any one
            // of its parts matches the pattern.
            if (component instanceof Node) {
                List<String> fields = ((Node) component).getSpeedSearchMatchingParts();
                for (String item : fields) {
                    if (compare(item, pattern))
                        return true;
                }
            }
            return false;
        }
    }

    public static class Node extends DefaultMutableTreeNode {

        public Node() {
            super();
        }

        public Node(Object item) {
            super(item);
        }

        /**
         * Empty by default, so a Node that does not override this is never found by speed search.
         */
        protected List<String> getSpeedSearchMatchingParts() {
            return Collections.emptyList();
        }
    }
}
