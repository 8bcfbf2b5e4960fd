/*
 * Presents a view property to templates. Nested views, entities and sub-properties come back as
 * new wrappers built on each call. The owning project is passed down so that nested views resolve
 * their properties against the same project.
 */
package com.telsaria.studio.common.model.wrappers;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.ArrayList;
import java.util.List;

public class PropertyWrapper {
    private Project owner;
    private final ViewProperty property;

    public PropertyWrapper(Project owner, ViewProperty property) {
        this.owner = owner;
        this.property = property;
    }

    public String getName() {
        return property.getName();
    }

    /**
     * Returns null when the property has no view, and otherwise a fresh wrapper on each call, so
     * results should not be compared by identity.
     */
    public ViewWrapper getView() {
        return property.getView() == null ? null : new ViewWrapper(owner, property.getView());
    }

    public EntityWrapper getEntity() {
        return property.getEntity() == null ? null : new EntityWrapper(property.getEntity());
    }

    public boolean isClass() {
        return property.isClass();
    }

    /**
     * Wraps each direct sub-property in order; the result is a new list that can be changed
     * without affecting the property.
     */
    public List<PropertyWrapper> getSubProperties() {
        List<PropertyWrapper> list = new ArrayList<>();
        for(ViewProperty subProperty : property.getSubProperties()) {
            list.add(new PropertyWrapper(owner, subProperty));
        }
        return list;
    }

    /**
     * Returns null when the property has no sub-property with that name.
     */
    public PropertyWrapper findSubProperty(String name) {
        ViewProperty subProperty = property.findSubProperty(name);
        return subProperty == null ? null : new PropertyWrapper(owner, subProperty);
    }
}
