/*
 * Wraps a view property as a node of the property tree, with one child node per sub-property and a
 * back-link to the parent node. The constructor and reloadChildren build the whole subtree
 * eagerly, and compareTo orders nodes by property name.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.List;

public class PropertyTreeItem implements Comparable {

    private View.Property property;

    /**
     * Rebuilt wholesale by reloadChildren, so child node objects are replaced rather than reused.
     */
    private List<PropertyTreeItem> children;

    private PropertyTreeItem parent;

    PropertyTreeItem(View.Property viewProperty, PropertyTreeItem parent) {
        property = viewProperty;
        this.parent = parent;
        children = new ArrayList<>(viewProperty.getSubProperties().size());
        // Each child's constructor calls reloadChildren in turn, so every sub-property level
        // exists as soon as this node is created.
        reloadChildren();
    }

    public View.Property getProperty() {
        return property;
    }

    /**
     * Swapping the property does not rebuild the children; call reloadChildren afterwards if the
     * sub-properties differ.
     */
    public void setProperty(View.Property property) {
        this.property = property;
    }

    public void reloadChildren() {
        children.clear();
        for (View.Property prop : property.getSubProperties()) {
            children.add(new PropertyTreeItem(prop, this));
        }
    }

    public List<PropertyTreeItem> getChildren() {
        return children;
    }

    public PropertyTreeItem getParent() {
        return parent;
    }

    public void setParent(PropertyTreeItem parent) {
        this.parent = parent;
    }

    public int compareProperty(View.Property anotherViewProperty) {
        return property.getName() != null ? property.getName().compareTo(anotherViewProperty.getName()) : -1;
    }

    @Override
    public String toString() {
        return property.getName();
    }

    /**
     * Compares with another PropertyTreeItem by property name. A null own name always sorts first.
     */
    @Override
    public int compareTo(Object o) {
        // Passing anything other than a PropertyTreeItem fails with a ClassCastException.
        return compareProperty(((PropertyTreeItem) o).getProperty());
    }
}
