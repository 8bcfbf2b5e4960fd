/*
 * Models one node in a tree of named properties. Each node has a dotted path prefix, an optional
 * view descriptor and entity, fetch settings and a list of child properties. The copy constructor
 * clones the whole subtree, findSubProperty searches the direct children, and getFqn joins the
 * path and the name. The setters for view and entity keep the derived view name and entity
 * presentation in step.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class ViewProperty {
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
    private ViewDescriptor view;
    private Entity entity;
    private String entityPresentation;
    private boolean lazy;
    private FetchMode fetchType;
    private boolean classFlag;

    private  List<ViewProperty> subProperties;

    /**
     * Starts with an empty child list and an empty path, so getFqn returns just the name until a
     * path is set.
     */
    public  ViewProperty() {
        subProperties = new ArrayList<>();
        this.path = "";
    }

    public ViewProperty(String name, String path) {
        this();
        this.name = name;
        this.path = path;
    }

    /**
     * Takes entityPresentation from the entity's toString, or null when the entity is null, and
     * takes viewName from the view when one is given. With a null view, both view and viewName
     * stay null; lazy and fetchType keep their defaults.
     */
    public ViewProperty(String name,String path, Entity entity, boolean isClazz, ViewDescriptor view) {
        this();
        this.name = name;
        this.entity = entity;
        this.entityPresentation = ObjectUtils.toString(entity, null);
        this.classFlag = isClazz;

        if (view != null) {
            this.view = view;
            this.viewName = view.getName();
        }

        this.path = path;

    }

    public ViewProperty(ViewProperty source) {
        this.name = source.name;
        this.view = source.view;
        this.viewName = source.viewName;
        this.entity = source.entity;
        // Takes the source's presentation as is, so a value set through setEntityPresentation is
        // kept.
        this.entityPresentation = source.entityPresentation;
        this.lazy = source.lazy;
        this.fetchType = source.fetchType;
        this.classFlag = source.classFlag;
        this.path = source.path;
        // Copies every child recursively, so the copy's subtree can be edited without touching the
        // source. The view and entity references are shared, not copied.
        this.subProperties = new ArrayList<>(source.getSubProperties().size() * 2);
        for (ViewProperty property : source.getSubProperties()) {
            this.subProperties.add(new ViewProperty(property));
        }
    }

    @Nullable
    public ViewProperty findSubProperty(String name) {
        // Checks the direct children only and returns the first one with that name. The name must
        // not be null, since equals is called on it.
        for (ViewProperty parameter : subProperties) {
            if (name.equals(parameter.getName())) {
                return parameter;
            }
        }
        return null;
    }

    public ViewDescriptor getView() {
        return view;
    }

    public void setView(ViewDescriptor view) {
        this.view = view;
        // A null view clears the view field but leaves the previous viewName in place.
        if (view != null)
            this.viewName = view.getName();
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
        // Example: path customer with name address gives customer.address; a null or empty path
        // gives just address.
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
        // Overwrites any presentation set earlier; a null entity sets the presentation to null.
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

        ViewProperty viewProperty = (ViewProperty) o;

        // Entity, presentation, class flag and fetch type are not compared. Views count as equal
        // when their names match, and children are compared as lists, so their order matters.
        if (lazy != viewProperty.lazy) return false;
        if (name != null ? !name.equals(viewProperty.name) : viewProperty.name != null) return false;
        if (path != null ? !path.equals(viewProperty.path) : viewProperty.path != null) return false;
        if (subProperties != null ? !subProperties.equals(viewProperty.subProperties) : viewProperty.subProperties != null) return false;
        if (view != null ? viewProperty.view == null || !view.getName().equals(viewProperty.view.getName()) : viewProperty.view != null) return false;
        if (viewName != null ? !viewName.equals(viewProperty.viewName) : viewProperty.viewName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        // Hashes the view by its name, in step with equals. viewName is left out of the hash but
        // compared in equals, so equal objects still hash alike.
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
