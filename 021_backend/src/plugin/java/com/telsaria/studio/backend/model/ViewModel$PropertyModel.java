package com.telsaria.studio.backend.model;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * In-memory view property with no XML behind it. Every setter changes only this object.
 */
public class ViewModel$PropertyModel extends View$Property {

    private View view;
    private Entity entity;
    private String name;
    private String viewName;
    private List<View$Property> subProperties = new ArrayList<>();
    private String path;
    private boolean lazy;
    private View$FetchType fetchType;
    private boolean clazz;
    private boolean collection;

    public ViewModel$PropertyModel() {
    }

    public ViewModel$PropertyModel(Entity entity, String name) {
        this.entity = entity;
        this.name = name;
    }

    /**
     * Makes a deep copy of the given property, including its sub-properties.
     */
    public ViewModel$PropertyModel(View$Property parentProperty) {
        copyFrom(parentProperty);
    }

    @Nullable
    @Override
    public View$Property getSubProperty(String name) {
        for (View$Property property : subProperties)
            if (property.getName().equals(name))
                return property;
        return null;
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Keeps viewName in step with the view. A null view also clears viewName.
     */
    @Override
    public void setView(View view) {
        this.view = view;
        if (this.view != null)
            this.viewName = this.view.getName();
        else
            this.viewName = null;
    }

    @Override
    public List<View$Property> getSubProperties() {
        return subProperties;
    }

    @Override
    public void setSubProperties(List<View$Property> properties) {
        this.subProperties = properties;
    }

    /**
     * Counts as a class when it is flagged as one or when it has an entity.
     */
    @Override
    public boolean isClass() {
        return this.clazz || this.entity != null;
    }

    /**
     * Clearing the flag also drops the entity, otherwise isClass would stay true.
     */
    public void setClass(boolean aClass) {
        clazz = aClass;
        if (!clazz) {
            entity = null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getViewName() {
        // A set view takes priority over the stored viewName.
        if (view != null) {
            return view.getName();
        }
        return viewName;
    }

    @Override
    public void setViewName(String viewName) {
        // Naming a different view detaches the current one, so getViewName returns the new name.
        if (view != null && !view.getName().equals(viewName))
            view = null;
        this.viewName = viewName;
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    @Override
    public boolean isCollection() {
        return collection;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    @Override
    public boolean isLazy() {
        return lazy;
    }

    @Override
    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    @Override
    public String getPath() {
        // A null path becomes "", so getFqn falls back to the bare name.
        return StringUtils.defaultString(path);
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public View$FetchType getFetchType() {
        return fetchType;
    }

    @Override
    public void setFetchType(View$FetchType fetchType) {
        this.fetchType = fetchType;
    }

    @Override
    public View$Property copyFrom(View$Property other) {
        this.name = other.getName();
        this.view = other.getView();
        this.entity = other.getEntity();
        this.lazy = other.isLazy();
        this.collection = other.isCollection();
        this.fetchType = other.getFetchType();
        this.clazz = other.isClass();
        this.path = other.getPath();
        // Each sub-property is copied into a new model object, so later edits to this copy never
        // reach the other property's list.
        this.subProperties = new ArrayList<>(other.getSubProperties().size() * 2);
        for (View$Property property : other.getSubProperties()){
            this.subProperties.add(new ViewModel$PropertyModel(property));
        }
        return this;
    }

    @Override
    public String toString() {
        return getName();
    }
}
