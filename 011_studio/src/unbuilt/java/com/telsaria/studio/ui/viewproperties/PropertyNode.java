/*
 * Wraps a View.Property as a tree node and marks whether it is required. Building a node
 * recursively builds a child node for every sub-property. All nodes of one tree share the same
 * paths list for the required check. Ordering compares property names.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.RequiredProperties;
import com.telsaria.studio.common.model.EntityModel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Tree node wrapping a View.Property; the tree container uses the node itself as the item id.
 */
public class PropertyNode implements Comparable {

    private View.Property property;
    private List<PropertyNode> children;
    private PropertyNode parent;
    /**
     * Qualified names in "Entity.property" form. The same list object is passed down to every
     * child node.
     */
    private List<String> paths;
    private boolean required;

    PropertyNode(View.Property property, PropertyNode parent, List<String> paths,
                 @Nullable EntityModel entity) {
        this.property = property;
        this.parent = parent;
        // Sized to the sub-property count; reloadChildren fills it.
        this.children = new ArrayList<>(property.getSubProperties().size());
        this.paths = paths;
        // Children are built before required is set. Each child gets this property's entity, so
        // the recursion covers the whole sub-property depth.
        reloadChildren();
        // For example, entity "Order" and property "code" are required if "Order.code" is in
        // paths, or if "code" is in REQUIRED_NAMES.
        required = RequiredProperties.REQUIRED_NAMES.contains(property.getName()) ||
                (entity != null && paths.contains(entity.getName() + "." + property.getName()));
    }

    public View.Property getProperty() {
        return property;
    }

    public void setProperty(View.Property property) {
        this.property = property;
    }

    /**
     * Discards the current child nodes and rebuilds them from the property's current
     * sub-properties. It must be called again after the sub-properties change.
     */
    public void reloadChildren() {
        this.children.clear();
        for (View.Property property : property.getSubProperties()) {
            PropertyNode node = new PropertyNode(property, this, this.paths, this.property.getEntity());
            children.add(node);
        }
    }

    public List<PropertyNode> getChildren() {
        return children;
    }

    public PropertyNode getParent() {
        return parent;
    }

    public void setParent(PropertyNode parent) {
        this.parent = parent;
    }

    public int compareByName(View.Property other) {
        // A node whose name is null sorts first (-1) without looking at the other property.
        return property.getName() != null ? property.getName().compareTo(other.getName()) : -1;
    }

    @Override
    public String toString() {
        return property.getName();
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isOptional() {
        return !required;
    }

    @Override
    public int compareTo(Object o) {
        // Accepts either another node or a bare View.Property.
        return compareByName(o instanceof PropertyNode ? ((PropertyNode) o).getProperty() : (View.Property) o);
    }
}
