/*
 * Lets the menu tree reorder its items by dragging within itself. Only the first selected node is
 * exported, and only if it is not inherited; only drops onto submenu nodes are accepted. An
 * accepted drop is carried out by the project's model controller, which rebuilds the node at the
 * new position. The new node is then selected and the commit trigger records the change under a
 * fixed label. Only MOVE is offered and non-drop transfers are refused, so paste is not supported.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.intellij.openapi.project.Project;
import com.intellij.ui.treeStructure.Tree;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nullable;

public class MenuTransferHandler extends TransferHandler {
    private MenuTreeModelController modelController;
    private MenuConfigEditor.CommitTrigger commitTrigger;

    private Tree myTree;

    public MenuTransferHandler(Project project, Tree tree, MenuConfigEditor.CommitTrigger commitTrigger) {
        this.myTree = tree;
        this.modelController = MenuTreeModelController.getInstance(project);
        this.commitTrigger = commitTrigger;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        if (!support.isDrop()) {
            return false;
        }

        // Requested before the remaining checks, so the drop indicator is asked for even on
        // locations rejected below.
        support.setShowDropLocation(true);

        // Fetch the drop location
        JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();

        TreePath path = dropLocation.getPath();
        if (path == null) {
            return false;
        }

        MenuTreeNode node = getNode(support.getTransferable());
        if (node == null) {
            return false;
        }

        MenuTreeNode targetNode = (MenuTreeNode) path.getLastPathComponent();
        if (!targetNode.isSubMenu()) {
            return false;
        }

        // Dropping a submenu onto itself or one of its descendants would make it its own ancestor,
        // so this is refused; plain items skip the check.
        if (node.isSubMenu()
                && (targetNode == node || node.containsAsDeepChild(targetNode))) {
            return false;
        }

        return true;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return MOVE;
    }

    @Nullable
    @Override
    protected Transferable createTransferable(JComponent component) {
        MenuTreeNode[] selectedNodes = myTree.getSelectedNodes(MenuTreeNode.class, null);

        if (selectedNodes.length > 0) {
            MenuTreeNode node = selectedNodes[0];
            // Inherited nodes cannot be dragged; returning null means no transfer starts.
            if (node.isInherited()) {
                return null;
            }

            return new MenuItemTransferable(node);
        }

        return null;
    }

    @Override
    public boolean importData(TransferSupport support) {
        JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();

        TreePath path = dropLocation.getPath();
        if (path == null) {
            return false;
        }

        MenuTreeNode targetNode = (MenuTreeNode) path.getLastPathComponent();

        MenuTreeNode node = getNode(support.getTransferable());
        if (node == null) {
            return false;
        }

        MenuTreeModel treeModel = (MenuTreeModel) myTree.getModel();
        int dropIndex = computeDropIndex(targetNode, dropLocation);
        // Dropping at the node's current index in its own parent changes nothing and is refused;
        // getIndex gives -1 when the target is a different parent.
        if (targetNode.getIndex(node) == dropIndex) {
            return false;
        }

        // moveNode can throw a cancellation, which is not caught here, so the selection and commit
        // below are then skipped.
        MenuTreeNode newNode = modelController.moveNode(treeModel, node, targetNode, dropIndex);
        // The returned node is a fresh copy, so the selection must use its path rather than the
        // dragged node's.
        TreePath newSelection = new TreePath(newNode.getPath());

        myTree.setSelectionPath(newSelection);

        commitTrigger.commit("Menu Items Reordering");

        return true;
    }

    private int computeDropIndex(MenuTreeNode targetNode, JTree.DropLocation dropLocation) {
        int dropIndex = dropLocation.getChildIndex();
        // -1 means the drop is onto the node itself rather than between its children; the item is
        // then appended, for example at index 3 when the submenu already holds three items.
        if (dropIndex == -1) {
            dropIndex = targetNode.getMenuItem().getSubmenus().size();
        }
        return dropIndex;
    }

    @Nullable
    private MenuTreeNode getNode(Transferable t) {
        // Any failure, including an unsupported flavor or a wrong type, yields null, which both
        // callers treat as a refusal.
        try {
            return (MenuTreeNode) t.getTransferData(MenuItemTransferable.CUBA_MENU_ITEM);
        } catch (Exception e) {
            return null;
        }
    }
}
