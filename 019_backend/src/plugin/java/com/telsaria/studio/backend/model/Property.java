/*
 * Declares the abstract contract for one property of a view: its name, dotted path, view held as
 * an object or by name, referenced entity, nested sub-properties, and lazy and fetch-type
 * settings. Subclasses hold all the state. This class only derives the fully qualified name from
 * path and name, and defines value equality and hashing over those accessors.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.View.FetchType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.util.Computable;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class Property implements Model {
    public static final String NAME = "name";
    public static final String VIEW = "view";
    public static final String ENTITY = "entity";
    public static final String ENTITY_PRESENTATION = "entityPresentation";
    public static final String LAZY = "lazy";
    public static final String FETCH_TYPE = "fetchType";
    public static final String CLASS = "clazz";

    public abstract View getView();

    public abstract void setView(View view);

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getViewName();

    public abstract void setViewName(String viewName);

    public abstract Entity getEntity();

    public abstract List<Property> getSubProperties();

    public abstract void setSubProperties(List<Property> properties);

    public abstract boolean isCollection();

    public abstract boolean isLazy();

    public abstract void setLazy(boolean lazy);

    public abstract boolean isClass();

    public abstract String getPath();

    /**
     * Joins path and name with a dot when the path is non-empty, and otherwise returns the bare
     * name. The computation is passed to MetadataUtil.ra as a Computable. For example, path order
     * and name customer give order.customer, while a null or empty path gives just customer.
     */
    public String getFqn() {
        return MetadataUtil.ra((Computable<String>) () ->
                Strings.isNullOrEmpty(getPath()) ? getName() : getPath() + "." + getName());
    }

    public abstract FetchType getFetchType();

    public abstract void setFetchType(FetchType fetchType);

    @Nullable
    public abstract Property getSubProperty(String name);

    public abstract Property copyFrom(Property property);

    /**
     * Lists the names of the direct sub-properties in their order, for use by hashCode. It expects
     * getSubProperties to return a non-null list.
     */
    protected List<String> getSubPropertiesNames() {
        return getSubProperties().stream().map(Property::getName).collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Property property = (Property) o;

        // Two properties are equal only when they have the same runtime class and match on lazy,
        // name, path, full sub-property lists, view, viewName and fetch type. The entity is not
        // compared at all.
        if (isLazy() != property.isLazy()) return false;
        if (getName() != null ? !getName().equals(property.getName()) : property.getName() != null) return false;
        if (getPath() != null ? !getPath().equals(property.getPath()) : property.getPath() != null) return false;
        if (getSubProperties() != null ? !getSubProperties().equals(property.getSubProperties()) :
                property.getSubProperties() != null) return false;
        // Views match when both are null, or when both are present with equal names, so two
        // distinct view objects with the same name still count as equal.
        if (getView() != null ? property.getView() == null || !getView().getName().equals(property.getView().getName()) :
                property.getView() != null)
            return false;
        if (getViewName() != null ? !getViewName().equals(property.getViewName()) : property.getViewName() != null)
            return false;
        if (getFetchType() != null ? !getFetchType().equals(property.getFetchType()) : property.getFetchType() != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
        result = 31 * result + (getViewName() != null ? getViewName().hashCode() : 0);
        result = 31 * result + (isLazy() ? 1 : 0);
        // Hashes only the sub-property names, not the sub-properties themselves. Equal
        // sub-property lists always have equal names, because equals compares names, so the hash
        // stays consistent with equals.
        result = 31 * result + getSubPropertiesNames().hashCode();
        result = 31 * result + (getFetchType() != null ? getFetchType().hashCode() : 0);
        return result;
    }
}
