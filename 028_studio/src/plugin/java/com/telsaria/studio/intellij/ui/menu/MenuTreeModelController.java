/*
 * Keeps the Swing menu tree and the backing menu item models in step: each operation changes the
 * item model, mirrors the change on tree nodes, and fires the matching model event so the tree
 * repaints. Nodes are built recursively from an item model, marked inherited from the item's base
 * flag. A move inserts a copy at the destination before removing the original. It then anchors the
 * copy to a neighbour when the destination is the root or inherited, and can undo itself and
 * cancel. One instance per project comes from the service manager.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.MenuItemModel;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;

import java.util.List;

public class MenuTreeModelController {

    public static MenuTreeModelController getInstance(Project project) {
        return ServiceManager.getService(project, MenuTreeModelController.class);
    }

    MenuTreeModel buildTreeModel(MenuItemModel menuItemModel) {
        return new MenuTreeModel(convertToNodeRecursive(menuItemModel));
    }

    MenuTreeNode moveNode(MenuTreeModel model, MenuTreeNode menuTreeNode,
                          MenuTreeNode newParent, int index) {
        MenuTreeNode oldParentNode = ((MenuTreeNode) menuTreeNode.getParent());
        // Saved so that a cancelled move can put the original back at its old place.
        int oldIndex = oldParentNode.getIndex(menuTreeNode);

        MenuItemModel oldMenuItemModel = menuTreeNode.getMenuItem();

        // The destination receives a copy of the item model and a node subtree newly built from
        // it; the original node and model stay whole until removed below.
        MenuItemModel clonedRootModelForNewParent = MenuItemModel.copyOf(oldMenuItemModel);
        newParent.getMenuItem().addItem(index, clonedRootModelForNewParent);

        MenuTreeNode clonedNewNode = convertToNodeRecursive(clonedRootModelForNewParent);
        newParent.insert(clonedNewNode, index);
        model.nodesWereInserted(newParent, new int[] {index});

        // Looked up again after the insertion because, within the same parent, a copy inserted at
        // or before the original shifts it: an original at 3 with the copy inserted at 1 is now at
        // 4.
        int removeIndex = oldParentNode.getIndex(menuTreeNode);
        oldParentNode.getMenuItem().removeItem(menuTreeNode.getMenuItem());
        oldParentNode.remove(menuTreeNode);
        model.nodesWereRemoved(oldParentNode, new int[] {removeIndex}, new Object[] {menuTreeNode});

        // Anchors carried over from the copied item are cleared, so only those set below apply.
        clonedRootModelForNewParent.setInsertAfter(null);
        clonedRootModelForNewParent.setInsertBefore(null);

        // Under an inherited parent or the root, the position is stored relative to a neighbouring item
        if (newParent.isInherited() || newParent == model.getRoot()) {
            int clonedNewNodeIndex = newParent.getIndex(clonedNewNode);
            // The copy is anchored before the next sibling when that sibling is inherited and not
            // a separator. Otherwise it is anchored after the previous sibling, if there is one.
            if (clonedNewNodeIndex < newParent.getChildCount() - 1
                    && newParent.getChild(clonedNewNodeIndex + 1).isInherited()
                    && !newParent.getChild(clonedNewNodeIndex + 1).isSeparator()) {
                // For example, a copy landing at index 1 whose sibling at index 2 is an inherited
                // item with id "x" is stored as inserted before "x".
                clonedRootModelForNewParent.setInsertBefore(newParent.getChild(clonedNewNodeIndex + 1).getMenuItem().getId());
                clonedRootModelForNewParent.setInsertAfter(null);
            } else if (clonedNewNodeIndex > 0) {
                if (newParent.getChild(clonedNewNodeIndex - 1).isSeparator()) {
                    // A separator is never used as an anchor. The move is undone and cancelled instead.
                    removeNode(model, clonedNewNode);
                    // The original was already detached, so re-inserting the same model and node
                    // at the saved index restores the state before the move.
                    oldParentNode.getMenuItem().addItem(oldIndex, oldMenuItemModel);
                    oldParentNode.insert(menuTreeNode, oldIndex);
                    model.nodesWereInserted(oldParentNode, new int[] {oldIndex});
                    // Callers get this exception instead of a node and must not rely on a returned
                    // node.
                    throw new ProcessCanceledException();
                } else {
                    // The anchor is the previous sibling's item id.
                    clonedRootModelForNewParent.setInsertAfter(newParent.getChild(clonedNewNodeIndex - 1).getId());
                    clonedRootModelForNewParent.setInsertBefore(null);
                }
            }
        }

        return clonedNewNode;
    }

    public void removeNode(MenuTreeModel model, MenuTreeNode target) {
        MenuTreeNode parentNode = (MenuTreeNode) target.getParent();

        int removeIndex = parentNode.getIndex(target);
        // With -1 neither the model nor the tree is touched.
        if (removeIndex != -1) {
            parentNode.getMenuItem().removeItem(target.getMenuItem());
            parentNode.remove(target);
            model.nodesWereRemoved(parentNode, new int[]{removeIndex}, new Object[]{target});
        }
    }

    MenuTreeNode addNode(MenuTreeModel model, MenuItemModel menuItemModel) {
        MenuItem parentItem = menuItemModel.getParent();
        // The parent is found by id anywhere in the tree, falling back to the root when the item
        // has no parent or no node matches.
        MenuTreeNode parentNode = parentItem == null ? null : model.getRoot().findNodeRecursive(parentItem.getId());
        parentNode = parentNode == null ? model.getRoot() : parentNode;
        // A matched node that is not a submenu cannot hold children, so its own parent is used.
        if (!parentNode.isSubMenu()) {
            parentNode = ((MenuTreeNode) parentNode.getParent());
        }

        MenuTreeNode newNode = convertToNodeRecursive(menuItemModel);

        parentNode.add(newNode);
        // The node was appended, so its index is the last one.
        model.nodesWereInserted(parentNode, new int[]{parentNode.getChildCount() - 1});
        return newNode;
    }

    /**
     * Adds the item the creation dialog describes under the selected node, or under its parent when
     * it is no submenu, or under the root when nothing is selected; the new node is appended last.
     */
    public MenuTreeNode createNode(MenuTreeModel model, MenuNodeCreationDialog.MenuItemCreationInfo info,
                                   MenuTreeNode selectedNode) {
        MenuTreeNode parentNode = selectedNode == null ? model.getRoot() : selectedNode;
        if (!parentNode.isSubMenu()) {
            parentNode = ((MenuTreeNode) parentNode.getParent());
        }

        MenuItemModel newItem = new MenuItemModel(info.getItemType());
        newItem.setId(info.getId());
        newItem.setStyleName(info.getStylename());
        newItem.setShortcut(info.getShortcut());
        newItem.setScreen(info.getScreen());
        newItem.setOpenType(info.getOpenType());
        newItem.setBean(info.getBean());
        newItem.setBeanMethod(info.getBeanMethod());
        newItem.setFqn(info.getFqn());
        // The item joins the parent's model before its node is built and appended, so the model
        // and tree change together.
        parentNode.getMenuItem().addItem(newItem);

        MenuTreeNode newNode = convertToNodeRecursive(newItem);
        parentNode.add(newNode);
        model.nodesWereInserted(parentNode, new int[]{parentNode.getChildCount() - 1});
        return newNode;
    }

    @SuppressWarnings("unchecked")
    private MenuTreeNode convertToNodeRecursive(MenuItemModel menuItemModel) {
        // The item's base flag marks the node inherited, which blocks dragging it and decides
        // anchoring during moves.
        MenuTreeNode root = new MenuTreeNode(menuItemModel, menuItemModel.isBase());
        // The raw double cast changes the list's element type; each submenu is taken to be an item
        // model.
        for (MenuItemModel submenu : (List<MenuItemModel>) (List) menuItemModel.getSubmenus()) {
            MenuTreeNode child = convertToNodeRecursive(submenu);
            root.add(child);
        }

        return root;
    }
}
