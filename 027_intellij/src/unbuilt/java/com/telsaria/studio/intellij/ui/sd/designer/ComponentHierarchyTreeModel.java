/*
 * Tree model over ComponentTreeNode objects that finds nodes by the component they hold. Each
 * lookup walks the whole tree in pre-order from the root, so findNodeByComponent, nextItemId,
 * prevItemId and containsByComponent all cost time proportional to the tree size.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.intellij.util.containers.JBIterable;
import com.intellij.util.ui.tree.TreeUtil;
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
    public ComponentTreeNode findNodeByComponent(Component itemId) {
        // Returns the first match met in pre-order, or null when no node holds the component.
        return nodeTraverser().find(node -> Objects.equals(node.getComponent(), itemId));
    }


    public Component nextItemId(Component curItemId) {
        ComponentTreeNode curNode = findNodeByComponent(curItemId);

        if (curNode == null) return null;

        // Only siblings under the same parent count; the last child has no next sibling and yields
        // null, as does a sibling that is not a ComponentTreeNode.
        DefaultMutableTreeNode nextSibling = curNode.getNextSibling();

        return nextSibling instanceof ComponentTreeNode ? ((ComponentTreeNode) nextSibling).getComponent() : null;
    }


    public Component prevItemId(Component curItemId) {
        ComponentTreeNode curNode = findNodeByComponent(curItemId);

        if (curNode == null) return null;

        DefaultMutableTreeNode previousSibling = curNode.getPreviousSibling();

        return previousSibling instanceof ComponentTreeNode ? ((ComponentTreeNode) previousSibling).getComponent() : null;
    }


    public boolean containsByComponent(Component itemId) {
        return findNodeByComponent(itemId) != null;
    }

    public JBIterable<ComponentTreeNode> nodeTraverser() {
        // Starts at the root and keeps only ComponentTreeNode instances, so nodes of other types
        // are skipped by every lookup.
        return TreeUtil.treeNodeTraverser(getRoot()).preOrderDfsTraversal().filter(ComponentTreeNode.class);
    }
}
