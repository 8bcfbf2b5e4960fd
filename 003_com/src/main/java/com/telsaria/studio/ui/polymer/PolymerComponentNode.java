/*
 * Wraps a Polymer component as a tree item and pairs it with the category node it is shown under,
 * so the tree container can answer parent lookups; root components carry a null parent.
 */
package com.telsaria.studio.ui.polymer;

import com.telsaria.studio.common.model.polymer.PolymerComponent;
import com.telsaria.studio.ui.container2.CategoryNode;

/**
 * Wrapper class for tree PolymerComponent component
 */
class PolymerComponentNode {
    private PolymerComponent component;
    private CategoryNode<PolymerComponent> parentPackage;

    PolymerComponentNode(PolymerComponent component, CategoryNode<PolymerComponent> parentPackage) {
        this.component = component;
        this.parentPackage = parentPackage;
    }

    public PolymerComponent getComponent() {
        return component;
    }

    public void setComponent(PolymerComponent component) {
        this.component = component;
    }

    public CategoryNode<PolymerComponent> getParentPackage() {
        return parentPackage;
    }

    public void setParentPackage(CategoryNode<PolymerComponent> parentPackage) {
        this.parentPackage = parentPackage;
    }

    /**
     * Equality and hash use only the component, not the parent, so the fresh wrappers the
     * container builds on each call still match ids the tree already holds.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PolymerComponentNode that = (PolymerComponentNode) o;

        return component != null ? component.equals(that.component) : that.component == null;
    }

    @Override
    public int hashCode() {
        return component != null ? component.hashCode() : 0;
    }

    /**
     * The tree label is the component name plus ".html", e.g. "user-list" gives "user-list.html".
     */
    @Override
    public String toString() {
        return component.getName() + ".html";
    }
}
