package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.ViewProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node wrapping a ViewProperty. The constructor builds children eagerly and recursively, so
 * the whole subtree exists at once.
 */
public class PropertyTreeItem implements Comparable {

    private ViewProperty property;

    private List<PropertyTreeItem> children;

    private PropertyTreeItem parent;

    PropertyTreeItem(ViewProperty viewProperty, PropertyTreeItem parent) {
        property = viewProperty;
        this.parent = parent;
        children = new ArrayList<>(viewProperty.getSubProperties().size());
        reloadChildren();
    }

    public ViewProperty getProperty() {
        return property;
    }

    public void setProperty(ViewProperty property) {
        this.property = property;
    }

    /**
     * Replaces the children with new objects. Since items have no equals override, previously held
     * child references no longer match tree entries.
     */
    public void reloadChildren() {
        children.clear();
        for (ViewProperty prop : property.getSubProperties()) {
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

    public int compareProperty(ViewProperty anotherViewProperty) {
        return property.getName() != null ? property.getName().compareTo(anotherViewProperty.getName()) : -1;
    }

    @Override
    public String toString() {
        return property.getName();
    }

    /**
     * Expects a ViewProperty argument, not another PropertyTreeItem. A null own name always sorts
     * first.
     */
    @Override
    public int compareTo(Object o) {
        return compareProperty((ViewProperty) o);
    }
}
