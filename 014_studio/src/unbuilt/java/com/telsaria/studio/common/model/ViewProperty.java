/*
 * Models one node of a view's property tree: a name under a dotted path, an optional nested view
 * held both as an object and by name, an entity with its display string, fetch settings, and child
 * nodes. The copy constructor clones the subtree recursively while sharing the view and entity
 * objects. Equality and hashing compare nested views by name only, so they never descend into a
 * nested view's own properties.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class ViewProperty {

    /**
     * String constants spelling the names of fields below; CLAZZ pairs with isClass.
     */
    public static final String NAME = "name";
    public static final String VIEW = "view";
    public static final String ENTITY = "entity";
    public static final String ENTITY_PRESENTATION = "entityPresentation";
    public static final String LAZY = "lazy";
    public static final String FETCH_TYPE = "fetchType";
    public static final String CLAZZ = "clazz";

    private String name;
    private String path;
    private String viewName;
    private View view;

    private EntityDescriptor entity;
    private String entityPresentation;
    private boolean lazy;
    private FetchType fetchType;
    private boolean isClass;

    private List<ViewProperty> subProperties;

    public ViewProperty() {
        subProperties = new ArrayList<>();
        // An empty path means top level, so getFqn returns just the name.
        path = "";
    }

    public ViewProperty(String name, String path) {
        this();
        this.name = name;
        this.path = path;
    }

    public ViewProperty(String name, @Nullable String path, @Nullable EntityDescriptor entity, boolean isClass, @Nullable View view) {
        this();

        this.name = name;
        this.entity = entity;
        // ObjectUtils.toString with a null default stores null for a null entity and the entity's
        // toString otherwise.
        this.entityPresentation = ObjectUtils.toString(entity, null);
        this.isClass = isClass;

        if (view != null) {
            this.view = view;
            this.viewName = view.getName();
        }

        // Assigned last, so a null argument overrides the empty default set by this().
        this.path = path;
    }

    /**
     * Does not call this(), so every field is copied or rebuilt here. entityPresentation is
     * recomputed from the entity, so a value set through setEntityPresentation is not carried
     * over.
     */
    public ViewProperty(ViewProperty viewProperty) {
        name = viewProperty.name;
        view = viewProperty.view;
        viewName = viewProperty.viewName;

        entity = viewProperty.entity;
        entityPresentation = ObjectUtils.toString(entity, null);
        lazy = viewProperty.lazy;
        fetchType = viewProperty.fetchType;
        isClass = viewProperty.isClass;
        path = viewProperty.path;

        // Each child is copied through this same constructor, giving a separate tree of any depth.
        subProperties = new ArrayList<>(viewProperty.getSubProperties().size() * 2);
        for (ViewProperty subProperty : viewProperty.getSubProperties()) {
            subProperties.add(new ViewProperty(subProperty));
        }
    }

    @Nullable
    public ViewProperty findSubProperty(String name) {
        // Returns the first direct child with the name; deeper levels are not searched.
        for (ViewProperty subProperty : subProperties) {
            if (name.equals(subProperty.getName()))
                return subProperty;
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
            this.viewName = view.getName();
        }
    }

    public List<ViewProperty> getSubProperties() {
        return subProperties;
    }

    public void setSubProperties(List<ViewProperty> subProperties) {
        this.subProperties = subProperties;
    }

    public boolean isClass() {
        return isClass;
    }

    public void setClass(boolean aClass) {
        isClass = aClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFqn() {
        // Example: path order.customer with name name gives order.customer.name; a null or empty
        // path gives just the name.
        return !Strings.isNullOrEmpty(path) ? path + "." + name : name;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public EntityDescriptor getEntity() {
        return entity;
    }

    public void setEntity(EntityDescriptor entity) {
        this.entity = entity;
        // Keeps the presentation string in step with the entity, overwriting any earlier custom
        // value.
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

        // entity, entityPresentation, fetchType and isClass are left out of equality.
        if (lazy != that.lazy) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        if (subProperties != null ? !subProperties.equals(that.subProperties) : that.subProperties != null)
            return false;
        // Views match by name only; a null view on just one side means the properties are not
        // equal.
        if (view != null ?
                (that.view == null || !view.getName().equals(that.view.getName())) :
                that.view != null)
            return false;
        if (viewName != null ? !viewName.equals(that.viewName) : that.viewName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        // Hashes the view by name to stay consistent with equals. viewName, which equals compares,
        // is left out here; that is allowed because equal objects still share a hash.
        result = 31 * result + (view != null ? view.getName().hashCode() : 0);
        result = 31 * result + (lazy ? 1 : 0);
        result = 31 * result + (subProperties != null ? subProperties.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

    public FetchType getFetchType() {
        return fetchType;
    }

    public void setFetchType(FetchType fetchType) {
        this.fetchType = fetchType;
    }
}
