/*
 * Node in a tree of view properties: each has a name, a dotted path of its parents, an optional
 * entity and nested view, and child properties. The copy constructor clones the child tree
 * recursively but shares view and entity references. Equality compares name, path, lazy flag,
 * children, view name and viewName, but not entity, class flag or fetch type; the hash code uses
 * the same fields except viewName, so equal objects still hash alike.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class ViewProperty {
    public static final String NAME_ATTRIBUTE = "name";
    public static final String VIEW_ATTRIBUTE = "view";
    public static final String ENTITY_ATTRIBUTE = "entity";
    public static final String ENTITY_PRESENTATION_ATTRIBUTE = "entityPresentation";
    public static final String LAZY_ATTRIBUTE = "lazy";
    public static final String FETCH_TYPE_ATTRIBUTE = "fetchType";
    public static final String CLAZZ_ATTRIBUTE = "clazz";

    private String name;
    private String path;

    private String viewName;
    private View view;

    private Entity entity;
    private String entityPresentation; // copy of the entity's toString
    private boolean lazy;
    private View.FetchType fetchType;
    private boolean clazz;

    private List<ViewProperty> subProperties;

    /**
     * Starts with an empty child list and an empty path, so getFqn gives the bare name for a root
     * property.
     */
    public ViewProperty() {
        subProperties = new ArrayList<>();
        path = "";
    }

    public ViewProperty(String name, String path) {
        this();
        this.name = name;
        this.path = path;
    }

    public ViewProperty(String name, String path, Entity entity, boolean clazz, View view) {
        this();
        this.name = name;
        this.entity = entity;
        // ObjectUtils.toString with a null default keeps the presentation null when there is no
        // entity.
        this.entityPresentation = ObjectUtils.toString(entity, null);
        this.clazz = clazz;
        // A null view leaves view and viewName null.
        if (view != null) {
            this.view = view;
            this.viewName = view.getName();
        }
        this.path = path;
    }

    /**
     * The copy's presentation is recomputed from the copied entity rather than copied over.
     */
    public ViewProperty(ViewProperty clone) {
        this.name = clone.name;
        this.view = clone.view;
        this.viewName = clone.viewName;
        this.entity = clone.entity;
        this.entityPresentation = ObjectUtils.toString(entity, null);
        this.lazy = clone.lazy;
        this.fetchType = clone.fetchType;
        this.clazz = clone.clazz;
        this.path = clone.path;

        // Capacity is twice the child count; each child is copied with this same constructor, so
        // the whole subtree is duplicated.
        this.subProperties = new ArrayList<>(clone.getSubProperties().size() * 2);
        for (ViewProperty subProperty : clone.getSubProperties()) {
            this.subProperties.add(new ViewProperty(subProperty));
        }
    }

    /**
     * Returns the first direct child whose name equals the given one, or null; the given name must
     * not be null because equals is called on it.
     */
    @Nullable
    public ViewProperty findSubProperty(String name) {
        for (ViewProperty p : subProperties) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
        // Setting a null view keeps the previous viewName.
        if (view != null) {
            this.viewName = view.getName();
        }

    }

    public List<ViewProperty> getSubProperties() {
        return subProperties;
    }

    public void setSubProperties(List<ViewProperty> subProperties) {
        // Replaces the list reference; the given list is used as it is.
        this.subProperties = subProperties;
    }

    public boolean isClass() {
        return clazz;
    }

    public void setClass(boolean clazz) {
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFqn() {
        // E.g. path "order.customer" and name "name" give "order.customer.name"; a null or empty
        // path gives the name alone.
        return !Strings.isNullOrEmpty(path) ? path + "." + name : name;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
        // Keeps the presentation in step with the entity; a later setEntityPresentation call can
        // override it.
        this.setEntityPresentation(ObjectUtils.toString(entity, null));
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
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ViewProperty that = (ViewProperty) obj;

        if (lazy != that.lazy) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        if (subProperties != null ? !subProperties.equals(that.subProperties) : that.subProperties != null)
            return false;
        // Views are compared by name only, so two view objects with the same name count as equal.
        if (view != null ? (that.view == null || !view.getName().equals(that.view.getName())) : that.view != null)
            return false;
        if (viewName != null ? !viewName.equals(that.viewName) : that.viewName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (view != null ? view.getName().hashCode() : 0);
        result = 31 * result + (lazy ? 1 : 0);
        result = 31 * result + (subProperties != null ? subProperties.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

    public View.FetchType getFetchType() {
        return fetchType;
    }

    public void setFetchType(View.FetchType fetchType) {
        this.fetchType = fetchType;
    }
}
