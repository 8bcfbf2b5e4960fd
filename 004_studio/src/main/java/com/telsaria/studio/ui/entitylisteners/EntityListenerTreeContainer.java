/*
 * Adapts the project's entity listeners to Vaadin's hierarchical container so a Tree can show them
 * grouped by package. The constructor builds the package nodes once with TreeBuilder. getChildren
 * then works out each node's children on demand: its sorted child package nodes, followed by one
 * sorted ListenerTreeItem per listener in that package. Those items are rebuilt on every call, so
 * matching them relies on ListenerTreeItem.equals. getItemIds walks the whole hierarchy from the
 * roots, and setParent and setChildrenAllowed throw.
 */
package com.telsaria.studio.ui.entitylisteners;

import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.util.TreeBuilder;
import com.telsaria.studio.ui.util.TreeNode;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class EntityListenerTreeContainer implements Container.Hierarchical {

    /**
     * Top-level package nodes. They are fixed once the constructor runs, so picking up model
     * changes needs a new container, which is what reloadTree builds.
     */
    private List<TreeNode<EntityListener>> rootNodes = new ArrayList<>();

    public EntityListenerTreeContainer(Project model) {
        // Reads the project's listener list only here; later changes to that list are not seen by
        // this container.
        TreeBuilder<EntityListener> treeBuilder = new TreeBuilder<>(model.getEntityListeners(),
                true, true);
        rootNodes = treeBuilder.getRoots();
    }

    @Override
    public Collection<?> getChildren(Object itemId) {
        // Only package nodes have children; listener items and any other id yield an empty list.
        if (itemId instanceof TreeNode) {
            TreeNode<EntityListener> node = (TreeNode<EntityListener>) itemId;
            List<TreeNode<EntityListener>> result = new ArrayList<>(node.getChildren());
            Collections.sort(result);
            List<EntityListener> itemsList = new ArrayList<>(node.getItems());
            Collections.sort(itemsList);
            // Packages come first, then listeners, each group sorted by its own compareTo.
            // Example: a node with subpackage b and listeners Z and A yields [b, A, Z].
            List<Object> list = new ArrayList<>(result);
            for (EntityListener item : itemsList) {
                // Each call makes new wrapper objects, which still equal earlier ones because
                // equality uses only the wrapped listener.
                list.add(new ListenerTreeItem(item, node));
            }
            return list;
        }
        return Collections.emptyList();
    }

    @Override
    public Object getParent(Object itemId) {
        // Listener items report the package node they were created under; package nodes report
        // their own parent.
        if (itemId instanceof ListenerTreeItem)
            return ((ListenerTreeItem) itemId).getParentNode();
        else if (itemId instanceof TreeNode)
            return ((TreeNode) itemId).getParent();
        else
            return null;
    }

    @Override
    public Collection<?> rootItemIds() {
        return rootNodes;
    }

    @Override
    public boolean setParent(Object itemId, Object newParentId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        // Every package node allows children, even one with none.
        return itemId instanceof TreeNode;
    }

    @Override
    public boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRoot(Object itemId) {
        // Tested with contains, so it depends on the equality of the nodes built in the
        // constructor.
        return rootNodes.contains(itemId);
    }

    @Override
    public boolean hasChildren(Object itemId) {
        // True for any package node, even an empty one, and false for every listener item.
        return itemId instanceof TreeNode;
    }

    @Override
    public Item getItem(Object itemId) {
        // Wraps the id object itself as a bean, with a new BeanItem on each call.
        return itemId == null ? null : new BeanItem(itemId);
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    @Override
    public Collection<?> getItemIds() {
        Set<Object> ids = new HashSet<>();
        // Collects every reachable id into a set, so wrappers for the same listener collapse into
        // one through ListenerTreeItem.equals.
        for (Object rootNode : rootItemIds()) {
            addNodeAndChildren(rootNode, ids);
        }
        return ids;
    }

    /**
     * Depth-first: it adds the node, then recurses into the children that getChildren rebuilds for
     * it.
     */
    private void addNodeAndChildren(Object node, Set<Object> ids) {
        ids.add(node);
        if (hasChildren(node)) {
            for (Object childNode : getChildren(node)) {
                addNodeAndChildren(childNode, ids);
            }
        }
    }

    @Override
    public Property getContainerProperty(Object itemId, Object propertyId) {
        return null;
    }

    @Override
    public Class<?> getType(Object propertyId) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean containsId(Object itemId) {
        return true;
    }

    @Override
    public Item addItem(Object itemId) {
        return null;
    }

    @Override
    public Object addItem() {
        return null;
    }

    @Override
    public boolean removeItem(Object itemId) {
        return false;
    }

    @Override
    public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue) {
        return false;
    }

    @Override
    public boolean removeContainerProperty(Object propertyId) {
        return false;
    }

    @Override
    public boolean removeAllItems() {
        return false;
    }
}
