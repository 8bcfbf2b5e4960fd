/*
 * Implements a view property as a mutable bean whose fields back the abstract accessors directly.
 * The view object and the view name are kept in step by setView, setViewName and getViewName. The
 * entity and the class flag are tied together by isClass and setClass. copyFrom, which the copy
 * constructor also uses, deep-copies the sub-property tree while sharing view and entity with the
 * source.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.common.model.View.FetchType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class PropertyModel extends Property {
    private View view;
    private Entity entity;
    private String name;
    private String viewName;
    /**
     * Starts as an empty list, so the base getSubPropertiesNames works on a fresh instance.
     * setSubProperties stores the given list itself, without copying.
     */
    private List<Property> subProperties = new ArrayList<>();
    private String path;
    private boolean lazy;
    private FetchType fetchType;
    private boolean clazz;
    private boolean collection;

    public PropertyModel() {
    }

    /**
     * Leaves the class flag false, but isClass still reports true when a non-null entity is
     * passed.
     */
    public PropertyModel(Entity entity, String fieldName) {
        this.entity = entity;
        this.name = fieldName;
    }

    public PropertyModel(Property property) {
        copyFrom(property);
    }

    @Nullable
    @Override
    public Property getSubProperty(String subName) {
        for (Property property : subProperties) {
            if (property.getName().equals(subName)) {
                return property;
            }
        }
        return null;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setView(View view) {
        this.view = view;
        // Because viewName is kept in step, clearing the view with setView(null) also drops the
        // name.
        if (this.view != null) {
            this.viewName = this.view.getName();
        } else {
            this.viewName = null;
        }
    }

    @Override
    public List<Property> getSubProperties() {
        return subProperties;
    }

    @Override
    public void setSubProperties(List<Property> subProperties) {
        this.subProperties = subProperties;
    }

    @Override
    public boolean isClass() {
        // A property counts as a class when flagged explicitly or when it refers to an entity, so
        // setEntity alone is enough to make it one.
        return clazz || entity != null;
    }

    public void setClass(boolean classFlag) {
        this.clazz = classFlag;
        // Clearing the flag also drops the entity; otherwise isClass would still return true
        // through the entity check.
        if (!clazz) {
            entity = null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String fieldName) {
        this.name = fieldName;
    }

    @Override
    public String getViewName() {
        // A held view takes priority over the stored name, so the result follows the view's
        // current name.
        if (view != null) {
            return view.getName();
        }
        return viewName;
    }

    @Override
    public void setViewName(String viewName) {
        // Dropping a view whose name differs stops getViewName from returning the old view's name.
        // Passing the same name keeps the view.
        if (view != null && !view.getName().equals(viewName)) {
            view = null;
        }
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
        // Never returns null: a null path becomes the empty string, so the base getFqn then
        // returns the bare name.
        return StringUtils.defaultString(path);
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public FetchType getFetchType() {
        return fetchType;
    }

    @Override
    public void setFetchType(FetchType fetchType) {
        this.fetchType = fetchType;
    }

    /**
     * View and entity are shared with the source, while sub-properties are copied recursively. The
     * view name is copied as well, so a source that names its view without holding it keeps that
     * name. The clazz field takes the source's isClass, so a source with an entity comes out
     * flagged as a class.
     */
    @Override
    public Property copyFrom(Property property) {
        this.name = property.getName();
        this.view = property.getView();
        this.viewName = property.getViewName();
        this.entity = property.getEntity();
        lazy = property.isLazy();
        collection = property.isCollection();
        fetchType = property.getFetchType();
        clazz = property.isClass();
        path = property.getPath();
        // Replaces the list rather than clearing it, so a list earlier handed to setSubProperties
        // is left untouched. Each child goes through the copy constructor, which recurses down the
        // whole tree.
        subProperties = new ArrayList<>(property.getSubProperties().size() * 2);
        for (Property subProperty : property.getSubProperties()) {
            subProperties.add(new PropertyModel(subProperty));
        }
        return this;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Runs the base comparison first, then also requires equal class and collection flags.
        // View and entity are compared with their own equals here, not by name only.
        if (!super.equals(o)) return false;
        PropertyModel that = (PropertyModel) o;
        return isLazy() == that.isLazy() &&
                isClass() == that.isClass() &&
                isCollection() == that.isCollection() &&
                Objects.equals(getView(), that.getView()) &&
                Objects.equals(getEntity(), that.getEntity()) &&
                Objects.equals(getName(), that.getName()) &&
                Objects.equals(getViewName(), that.getViewName()) &&
                Objects.equals(getSubProperties(), that.getSubProperties()) &&
                Objects.equals(getPath(), that.getPath()) &&
                getFetchType() == that.getFetchType();
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with entity, name, class flag and collection flag; equals compares
        // all of these, so equal models hash equally.
        return Objects.hash(super.hashCode(), getEntity(), getName(), isClass(), isCollection());
    }
}
