/*
 * Presents a project's Polymer components to a Vaadin tree as a read-only hierarchical container.
 * The constructor groups the components once, into top-level category nodes and the components
 * outside any category. Children and roots are built again on each call: categories come first and
 * components second, each sorted by natural order. Components are wrapped in PolymerComponentNode,
 * which records the category so getParent can find it. The full id set is rebuilt by walking from
 * the roots, and each item is a bean item over the id object itself.
 */
package com.telsaria.studio.ui.polymer;

import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.common.model.polymer.PolymerProject;
import com.telsaria.studio.ui.container2.CategoryNode;
import com.telsaria.studio.ui.container2.CategoryTreeBuilder;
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
import java.util.stream.Collectors;

/**
 * Container for Polymer components tree view
 */
class PolymerTreeContainer implements Container.Hierarchical {
    //wrapper objects for category nodes
    private List<CategoryNode<PolymerComponent>> packageNodes = new ArrayList<>();
    //components not included in any category (package)
    private List<PolymerComponent> rootComponents = new ArrayList<>();

    public PolymerTreeContainer(PolymerProject polymerProject) {
        CategoryTreeBuilder<PolymerComponent> treeBuilder = new CategoryTreeBuilder<>(polymerProject.getComponents(), true, false);
        packageNodes = treeBuilder.getRoots();
        // Top-level categories are sorted once here, while child categories are sorted on every
        // getChildren call.
        Collections.sort(packageNodes);
        rootComponents = treeBuilder.getLeaves();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<?> getChildren(Object itemId) {
        // Only category nodes have children; component wrappers and any other id get an empty
        // list. Both source collections are copied before sorting, so the node's own collections
        // are left untouched.
        if (itemId instanceof CategoryNode) {
            CategoryNode<PolymerComponent> categoryNode = (CategoryNode<PolymerComponent>) itemId;
            ArrayList<CategoryNode<PolymerComponent>> categories = new ArrayList<>(categoryNode.getChildren());
            Collections.sort(categories);
            List<PolymerComponent> components = new ArrayList<>(categoryNode.getItems());
            // Sub-categories are added first and sorted components after, so categories always
            // come before components under a parent.
            List<Object> res = new ArrayList<>(categories);
            //sort components
            res.addAll(components.stream()
                    .sorted()
                    .map(component -> new PolymerComponentNode(component, categoryNode))
                    .collect(Collectors.toList()));
            return res;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Object getParent(Object itemId) {
        // A root component's wrapper returns its null parent, and a category returns whatever its
        // own getParent yields.
        if (itemId instanceof PolymerComponentNode) {
            return ((PolymerComponentNode) itemId).getParentPackage();
        }
        if (itemId instanceof CategoryNode) {
            return ((CategoryNode) itemId).getParent();
        }
        return null;
    }

    @Override
    public Collection<?> rootItemIds() {
        // Root components get a null parent, so getParent returns null for them.
        List<Object> nodes = new ArrayList<>(packageNodes);
        //sort components
        nodes.addAll(rootComponents.stream()
                .sorted()
                .map(component -> new PolymerComponentNode(component, null))
                .collect(Collectors.toList()));
        return Collections.unmodifiableCollection(nodes);
    }

    @Override
    public boolean setParent(Object itemId, Object newParentId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean areChildrenAllowed(Object itemId) {
        return itemId instanceof CategoryNode;
    }

    @Override
    public boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRoot(Object itemId) {
        return false;
    }

    @Override
    public boolean hasChildren(Object itemId) {
        return itemId instanceof CategoryNode;
    }

    @Override
    public Item getItem(Object itemId) {
        // The item id itself becomes the bean, so item properties come from the getters of the
        // CategoryNode or PolymerComponentNode.
        return itemId == null ? null : new BeanItem(itemId);
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    @Override
    public Collection<?> getItemIds() {
        // A set is used, so an id reached twice counts once; the whole tree is walked on every
        // call, and containsId repeats this walk.
        Set<Object> rootIds = new HashSet<>();

        for (Object itemId : rootItemIds()) {
            collectItemIds(itemId, rootIds);
        }
        return rootIds;
    }

    /**
     * Depth-first: adds the id, then recurses only into category nodes, since hasChildren is false
     * for every other id.
     */
    private void collectItemIds(Object parentId, Set<Object> parentIds) {
        parentIds.add(parentId);

        if (hasChildren(parentId)) {
            for (Object id : getChildren(parentId)) {
                collectItemIds(id, parentIds);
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
        return getItemIds().contains(itemId);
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
