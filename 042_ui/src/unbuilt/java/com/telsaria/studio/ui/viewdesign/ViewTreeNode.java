/*
 * Wraps a ViewProperty as a tree item with parent and child links, and builds the whole subtree
 * eagerly from sub-properties in the constructor. Each node also records whether its property
 * counts as system, either by name or by an "Entity.attribute" id path, and orders itself by
 * property name.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.SystemAttributes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ViewTreeNode implements Comparable {
    private ViewProperty property;
    private List<ViewTreeNode> children;
    private ViewTreeNode parent;
    private List<String> idAttributePaths;
    private boolean system;

    /**
     * The entity is the one that owns this property, and it is null for a root. For example,
     * entity "Order" and property "code" make the node system when "Order.code" is in the id
     * paths.
     */
    ViewTreeNode(ViewProperty property, ViewTreeNode viewTreeNode, List<String> idAttributePaths,
                 @Nullable Entity entity) {
        this.property = property;
        this.parent = viewTreeNode;
        children = new ArrayList<>(property.getSubProperties().size());
        this.idAttributePaths = idAttributePaths;
        reloadChildren();
        system = SystemAttributes.SYSTEM_NAMES.contains(property.getName())
                || (entity != null && idAttributePaths.contains(entity.getName() + "." + property.getName()));
    }

    public ViewProperty getProperty() {
        return property;
    }

    public void setProperty(ViewProperty property) {
        this.property = property;
    }

    public void setParent(ViewTreeNode parent) {
        this.parent = parent;
    }

    /**
     * Discards the existing child nodes and creates new ones, each tagged with this property's
     * entity, so any state held on the old children is lost.
     */
    public void reloadChildren() {
        children.clear();
        for (ViewProperty sub : property.getSubProperties()) {
            children.add(new ViewTreeNode(sub, this, idAttributePaths, property.getEntity()));
        }
    }

    /**
     * A null name on this node always returns -1.
     */
    public int compareName(ViewProperty other) {
        return property.getName() != null ? property.getName().compareTo(other.getName()) : -1;
    }

    public List<ViewTreeNode> getChildren() {
        return children;
    }

    public ViewTreeNode getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return property.getName();
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isNotSystem() {
        return !system;
    }

    /**
     * Accepts a node or a bare ViewProperty; any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareName(o instanceof ViewTreeNode ? ((ViewTreeNode) o).getProperty() : (ViewProperty) o);
    }
}
