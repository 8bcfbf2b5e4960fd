/*
 * Tree node wrapping one menu item model plus an inherited flag fixed at construction, passing id,
 * submenu, separator and description queries to the item. It adds recursive helpers over its
 * children: a descendant check used to refuse cyclic drops, a preorder walk that stops when the
 * processor returns false, and a lookup by id built on that walk. The tree label is a dash for
 * separators and the item's identifier otherwise.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.model.menu.MenuItemModel;
import com.intellij.util.Processor;

import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.Nullable;

public class MenuTreeNode extends DefaultMutableTreeNode {
    private MenuItemModel menuItem;

    /**
     * The one-argument constructor sets this to false.
     */
    private final boolean inherited;

    MenuTreeNode(MenuItemModel menuItem) {
        this.menuItem = menuItem;
        this.inherited = false;
    }

    MenuTreeNode(MenuItemModel menuItem, boolean inherited) {
        this.menuItem = menuItem;
        this.inherited = inherited;
    }

    public MenuItemModel getMenuItem() {
        return menuItem;
    }

    String getId() {
        return menuItem.getId();
    }

    boolean isSubMenu() {
        return menuItem.isSubMenu();
    }

    boolean containsAsDeepChild(MenuTreeNode node) {
        // Direct children are checked first; the loop then searches each child's subtree.
        if (children != null && children.contains(node)) {
            return true;
        }

        // children() gives an empty enumeration for a node without children, so leaves end the
        // recursion.
        Enumeration children = children();
        while (children.hasMoreElements()) {
            MenuTreeNode child = ((MenuTreeNode) children.nextElement());
            if (child.containsAsDeepChild(node)) {
                return true;
            }
        }

        return false;
    }

    public boolean isInherited() {
        return inherited;
    }

    MenuTreeNode getChild(int index) {
        // Callers must pass an index below the child count.
        return ((MenuTreeNode) this.children.get(index));
    }

    @Override
    public String toString() {
        if (menuItem.isSeparator()) {
            return "-";
        }

        return menuItem.getItemIdentifier();
    }

    boolean isSeparator() {
        return menuItem.isSeparator();
    }

    public String getDescription() {
        return menuItem.getDescription();
    }

    @Nullable
    MenuTreeNode findNodeRecursive(@Nullable String targetId) {
        // A null id matches nothing, not even nodes whose id is null.
        if (targetId == null) {
            return null;
        }

        // The holder lets the lambda keep the match; returning false stops the walk at the first
        // match in preorder, this node included.
        AtomicReference<MenuTreeNode> nodeRef = new AtomicReference<>();
        this.traverse(node -> {
            if (Objects.equals(node.getId(), targetId)) {
                nodeRef.set(node);
                return false;
            }
            return true;
        });

        return nodeRef.get();
    }

    public void traverse(Processor<MenuTreeNode> treeNodeProcessor) {
        traverseInternal(treeNodeProcessor);
    }

    private boolean traverseInternal(Processor<MenuTreeNode> treeNodeProcessor) {
        // The node is processed before its children, and a false result from any node ends the
        // whole walk.
        if (!treeNodeProcessor.process(this)) {
            return false;
        }

        if (children != null) {
            for (Object aChildren : children) {
                MenuTreeNode child = (MenuTreeNode) aChildren;

                if (!child.traverseInternal(treeNodeProcessor)) {
                    return false;
                }
            }
        }

        return true;
    }
}
