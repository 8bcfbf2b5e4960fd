/*
 * Describes one property inside a view: its name, the dotted path of its owner, an optional nested
 * view held as an object and a name, the referenced entity with a cached text form, lazy and fetch
 * mode settings, a class flag and nested sub-properties. The constructors and setEntity keep the
 * cached entity text in step with the entity. The copy constructor copies the whole sub-property
 * tree. Equality compares name, path, lazy flag, sub-properties and view name, but not the entity
 * or fetch mode.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class ViewProperty {
    public static final String NAME_ATTR = "name";
    public static final String VIEW_ATTR = "view";
    public static final String ENTITY_ATTR = "entity";
    public static final String ENTITY_PRESENTATION_ATTR = "entityPresentation";
    public static final String LAZY_ATTR = "lazy";
    public static final String FETCH_TYPE_ATTR = "fetchType";
    public static final String CLAZZ_ATTR = "clazz";
    private String name;
    private String path; //path to this property
    private String viewName;
    private View view;
    private ClassMetadata entity;
    private String entityPresentation;
    private boolean lazy;
    private FetchMode fetchType;
    private boolean classFlag;
    private List<ViewProperty> subProperties;

    /**
     * Path defaults to an empty string, so getFqn returns just the name.
     */
    public ViewProperty() {
        this.subProperties = new ArrayList<>();
        this.path = "";
    }

    public ViewProperty(String name, String path) {
        this();
        this.name = name;
        this.path = path;
    }

    public ViewProperty(String name, String path, ClassMetadata entity, boolean isClass, View view) {
        this();
        this.name = name;
        this.entity = entity;
        // ObjectUtils.toString gives null for a null entity and the entity's toString otherwise.
        this.entityPresentation = ObjectUtils.toString(entity, null);
        this.classFlag = isClass;
        // A null view leaves both view and viewName unset.
        if (view != null) {
            this.view = view;
            this.viewName = view.getName();
        }
        this.path = path;
    }

    /**
     * Recomputes the entity text from the entity instead of copying p's, so a presentation set
     * through setEntityPresentation is not carried over. Each sub-property is copied through this
     * same constructor, making the copy independent down the whole tree. p's sub-property list
     * must not be null.
     */
    public ViewProperty(ViewProperty p) {
        this.name = p.name;
        this.view = p.view;
        this.viewName = p.viewName;
        this.entity = p.entity;
        this.entityPresentation = ObjectUtils.toString(entity, null);
        this.lazy = p.lazy;
        this.fetchType = p.fetchType;
        this.classFlag = p.classFlag;
        this.path = p.path;
        this.subProperties = new ArrayList<>(p.getSubProperties().size() * 2);
        for (ViewProperty property : p.getSubProperties()) {
            this.subProperties.add(new ViewProperty(property));
        }
    }

    @Nullable
    public ViewProperty findSubProperty(String name) {
        // Calls equals on the argument, so name must be non-null. Entries with a null name never
        // match.
        for (ViewProperty property : subProperties) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
        // Passing null clears the view but keeps the previous viewName.
        if (view != null) {
            viewName = view.getName();
        }
    }

    public List<ViewProperty> getSubProperties() {
        return subProperties;
    }

    public void setSubProperties(List<ViewProperty> subProperties) {
        this.subProperties = subProperties;
    }

    public boolean isClass() {
        return classFlag;
    }

    public void setClass(boolean aClass) {
        this.classFlag = aClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFqn() {
        // Path "customer.address" and name "city" give "customer.address.city", and a null or
        // empty path gives the name alone.
        return !Strings.isNullOrEmpty(path) ? path + '.' + name : name;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public ClassMetadata getEntity() {
        return entity;
    }

    public void setEntity(ClassMetadata entity) {
        this.entity = entity;
        setEntityPresentation(ObjectUtils.toString(entity, null));
    }

    public String getEntityPresentation() {
        return entityPresentation;
    }

    public void setEntityPresentation(String entityPresentation) {
        this.entityPresentation = entityPresentation;
    }

    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewProperty that = (ViewProperty) o;

        if (lazy != that.lazy) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        if (subProperties != null ? !subProperties.equals(that.subProperties) : that.subProperties != null)
            return false;
        // Views match by name only, so two different View objects with the same name count as
        // equal here.
        if (view != null ? that.view == null || !view.getName().equals(that.view.getName()) : that.view != null)
            return false;
        if (viewName != null ? !viewName.equals(that.viewName) : that.viewName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        // Hashes only fields that equals also compares, so equal properties always share a hash.
        result = 31 * result + (view != null ? view.getName().hashCode() : 0);
        result = 31 * result + (lazy ? 1 : 0);
        result = 31 * result + (subProperties != null ? subProperties.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

    public FetchMode getFetchType() {
        return fetchType;
    }

    public void setFetchType(FetchMode fetchType) {
        this.fetchType = fetchType;
    }
}
