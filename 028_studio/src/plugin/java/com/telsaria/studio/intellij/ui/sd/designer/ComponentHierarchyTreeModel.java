/*
 * Swing tree model whose nodes wrap Vaadin components, with lookups by component added. Every
 * lookup is a depth-first walk from the root using Objects.equals, so its cost grows with the tree
 * size. Sibling navigation first finds the node for a component, then reads that node's Swing
 * siblings.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.vaadin.ui.Component;

import java.util.Objects;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.jetbrains.annotations.Nullable;

public class ComponentHierarchyTreeModel extends DefaultTreeModel {

    public ComponentHierarchyTreeModel(ComponentTreeNode root) {
        super(root);
    }

    @Override
    public ComponentTreeNode getRoot() {
        return (ComponentTreeNode) super.getRoot();
    }

    @Nullable
    public ComponentTreeNode findNodeByComponent(Component component) {
        return findNodeByComponent(getRoot(), component);
    }

    @Nullable
    public ComponentTreeNode findNodeByComponent(ComponentTreeNode searchNode, Component component) {
        // Pre-order search: a node is tested before its children, so when a component appears
        // twice the first node in pre-order is returned. A null component matches a node holding
        // null.
        if (Objects.equals(searchNode.getComponent(), component)) {
            return searchNode;
        }
        for (ComponentTreeNode node : searchNode.getChildren()) {
            ComponentTreeNode result = findNodeByComponent(node, component);
            if (result != null) return result;
        }
        return null;
    }

    public Component nextItemId(Component currentItemId) {
        ComponentTreeNode node = findNodeByComponent(currentItemId);
        // A component not found in the tree gives null.
        if (node == null) return null;

        DefaultMutableTreeNode nextSibling = node.getNextSibling();
        // The last child gives null, and so does a sibling that is not a ComponentTreeNode.
        return nextSibling instanceof ComponentTreeNode ? ((ComponentTreeNode) nextSibling).getComponent() : null;
    }

    public Component prevItemId(Component currentItemId) {
        ComponentTreeNode node = findNodeByComponent(currentItemId);
        if (node == null) return null;

        DefaultMutableTreeNode prevSibling = node.getPreviousSibling();
        // Same rule as nextItemId, so the first child gives null.
        return prevSibling instanceof ComponentTreeNode ? ((ComponentTreeNode) prevSibling).getComponent() : null;
    }

    public boolean containsByComponent(Component component) {
        return findNodeByComponent(component) != null;
    }
}
