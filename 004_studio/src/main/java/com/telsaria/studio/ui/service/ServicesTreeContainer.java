/*
 * Read-only hierarchical data source for the services tree, computed on demand from a TreeBuilder
 * over the project's services. Package TreeNodes are the folders and ServiceItems wrap each
 * service as a leaf. Children are recomputed on every getChildren call, so ServiceItem equality is
 * what keeps ids stable between calls. Structural mutators throw or return false or null, and
 * property access returns null.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Service;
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

class ServicesTreeContainer implements Container.Hierarchical {

    private List<TreeNode<Service>> rootItems = new ArrayList<>();	
	
	final ServicesNavigator owner;
	
	ServicesTreeContainer(ServicesNavigator owner, Project project) {
		this.owner = owner;
        // Roots are taken once at construction; later project changes need a new container, which
        // refreshTree builds.
        TreeBuilder<Service> builder = new TreeBuilder<Service>(project.getServices(), true, true);
        rootItems = builder.getRoots();
	}
    
	@Override
	public Collection<?> getChildren(Object itemId) {
		if (itemId instanceof TreeNode) {
            TreeNode<Service> parent = (TreeNode<Service>)itemId;

            // Subpackages come first, then services, each sorted by natural order on copies so the
            // node's own lists stay untouched; e.g. packages b, a and services Y, X, if they
            // compare by name, give [a, b, X, Y].
            List<TreeNode<Service>> ownedChildren = new ArrayList<>(parent.getChildren());
            Collections.sort(ownedChildren);

            List<Service> ownedItems = new ArrayList<>(parent.getItems());
            Collections.sort(ownedItems);
            
            List<Object> children = new ArrayList<>(ownedChildren);
            for (Service item : ownedItems)
                children.add(new ServiceItem(owner, item, parent));

            return children;
        }
        return Collections.emptyList();
	}

	@Override
	public Object getParent(Object itemId) {
        // A ServiceItem reports the package it was created under; a package reports its own
        // parent, null for roots.
        if (itemId instanceof ServiceItem)
            return ((ServiceItem) itemId).getParentPackage();
        else if (itemId instanceof TreeNode)
            return ((TreeNode) itemId).getParent();
        else
            return null;
	}

	@Override
	public Collection<?> rootItemIds() {
		return rootItems;
	}

	@Override
	public boolean setParent(Object itemId, Object newParentId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean areChildrenAllowed(Object itemId) {
		if (itemId instanceof TreeNode)
            return true;
        else
            return false;
	}

	@Override
	public boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRoot(Object itemId) {
        return itemId instanceof TreeNode
                && ((TreeNode<Service>) itemId).getParent() == null;
	}

	@Override
	public boolean hasChildren(Object itemId) {
		// Every package node counts as having children, even an empty one, so the tree treats each
		// package as expandable.
		return itemId instanceof TreeNode;
	}

	@Override
	public Item getItem(Object itemId) {
		// Wraps the id itself in a BeanItem, created anew on each call.
		return itemId == null ? null : new BeanItem<Object>(itemId);
	}

	@Override
	public Collection<?> getContainerPropertyIds() {
		return null;
	}

	@Override
	public Collection<?> getItemIds() {
        // Walks the whole hierarchy depth-first into a HashSet, where ids equal by equals
        // collapse; containsId calls this too, so each lookup costs a full traversal.
        Set<Object> allIds = new HashSet<>();
        for (Object id : rootItemIds()) {
            collectItems(id, allIds);
        }
        return allIds;
	}

    private void collectItems(Object id, Set<Object> ids) {
        ids.add(id);
        if (hasChildren(id)) {
        	for (Object objectId : getChildren(id)) {
                collectItems(objectId, ids);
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
	public boolean addContainerProperty(Object propertyId, Class<?> type,
			Object defaultValue) {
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
