package com.telsaria.studio.ui;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation for container. Does not obligate any particular underlying data structure,
 * but provides the necessary interface for operation of {@link com.vaadin.ui.Tree} components.
 */
public abstract class AbstractHierarchicalContainer implements Container.Hierarchical {

    /**
     * Subclasses supply rootItemIds, hasChildren, getChildren and the other hierarchy queries.
     * getItemIds and containsId are derived from them.
     */
    protected AbstractHierarchicalContainer() {
    }

    /**
     * Not supported by the container.
     *
     * @throws UnsupportedOperationException when invoked
     * @see Container.Hierarchical#setParent(Object, Object)
     */
    @Override
    public boolean setParent(Object itemId, Object newParentId)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by the container.
     *
     * @throws UnsupportedOperationException when invoked
     * @see Container.Hierarchical#setChildrenAllowed(Object, boolean)
     */
    @Override
    public boolean setChildrenAllowed(Object itemId,
                                      boolean areChildrenAllowed)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Doesn't actually check for itemId's presence, just returns BeanItem<Class> for non-null parameter.
     *
     * @param itemId id of the requested item
     * @return the BeanItem<itemId's_class> or null if itemId is null.
     * @see com.vaadin.data.Container#getItem(Object)
     */
    @Override
    public Item getItem(Object itemId) {
        // Builds a new BeanItem on every call, so repeated calls for one id return distinct Item
        // instances.
        return itemId == null ? null : new BeanItem(itemId);
    }

    /**
     * Returns null. No properties.
     *
     * @return <code>null</code>
     * @see com.vaadin.data.Container#getContainerPropertyIds()
     */
    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    /**
     * Returns (recursively) all items presented in container.
     *
     * @return all items.
     * @see com.vaadin.data.Container#getItemIds()
     */
    @Override
    public Collection<?> getItemIds() {
        // A set, so an id reachable under two parents appears once. Order is not kept.
        Set<Object> itemIds = new HashSet<>();
        for (Object rootItemId : rootItemIds()) {
            collectItemIds(rootItemId, itemIds);
        }
        return itemIds;
    }

    /**
     * The hierarchy must be acyclic. There is no visited check, so a cycle recurses without end.
     */
    protected void collectItemIds(Object itemId, Set<Object> itemIds) {
        itemIds.add(itemId);
        if (hasChildren(itemId)) {
            for (Object childItemId : getChildren(itemId)) {
                collectItemIds(childItemId, itemIds);
            }
        }
    }

    /**
     * Always <code>null</code>. The container has no properties.
     *
     * @see com.vaadin.data.Container#getContainerProperty(Object, Object)
     */
    @Override
    public Property getContainerProperty(Object itemId, Object propertyId) {
        return null;
    }

    /**
     * Always <code>null</code>. No properties means no types too.
     *
     * @see com.vaadin.data.Container#getType(Object)
     */
    @Override
    public Class<?> getType(Object propertyId) {
        return null;
    }

    /**
     * Always zero.
     *
     * @return 0
     * @see com.vaadin.data.Container#size()
     */
    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean containsId(Object itemId) {
        // Walks the whole hierarchy on every call, so the cost grows with the tree size.
        return getItemIds().contains(itemId);
    }

    /**
     * Unmodifiable.
     *
     * @return <code>null</code>
     * @see com.vaadin.data.Container#addItem(Object)
     */
    @Override
    public Item addItem(Object itemId) throws UnsupportedOperationException {
        // These mutators return null or false rather than throwing, unlike setParent and
        // setChildrenAllowed.
        return null;
    }

    /**
     * Unmodifiable.
     *
     * @return <code>null</code>
     * @see com.vaadin.data.Container#addItem()
     */
    @Override
    public Object addItem() throws UnsupportedOperationException {
        return null;
    }

    /**
     * Unmodifiable.
     *
     * @return <code>false</code>
     * @see com.vaadin.data.Container#removeItem(Object)
     */
    @Override
    public boolean removeItem(Object itemId) throws UnsupportedOperationException {
        return false;
    }

    /**
     * Unmodifiable.
     *
     * @return <code>false</code>
     * @see com.vaadin.data.Container#removeContainerProperty(Object)
     */
    @Override
    public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException {
        return false;
    }

    /**
     * Unmodifiable.
     *
     * @return <code>false</code>
     * @see com.vaadin.data.Container#addContainerProperty(Object, Class, Object)
     */
    @Override
    public boolean addContainerProperty(Object propertyId,
                                        Class<?> type,
                                        Object defaultValue)
            throws UnsupportedOperationException {
        return false;
    }

    /**
     * Unmodifiable.
     *
     * @return <code>false</code>
     * @see com.vaadin.data.Container#removeAllItems()
     */
    @Override
    public boolean removeAllItems() throws UnsupportedOperationException {
        return false;
    }

}
