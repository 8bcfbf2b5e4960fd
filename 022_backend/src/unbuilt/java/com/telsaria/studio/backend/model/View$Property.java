package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.util.MetadataUtil;

import java.util.List;

import javax.annotation.Nullable;

public abstract class View$Property implements Model {
    public static final String NAME = "name";
    public static final String VIEW = "view";
    public static final String ENTITY = "entity";
    public static final String ENTITY_PRESENTATION = "entityPresentation";
    public static final String LAZY = "lazy";
    public static final String FETCH_TYPE = "fetchType";
    public static final String CLASS = "clazz";

    @Nullable
    public abstract View$Property getSubProperty(String name);

    public abstract View getView();

    public abstract void setView(View v);

    public abstract List<View$Property> getSubProperties();

    public abstract void setSubProperties(List<View$Property> list);

    public abstract boolean isClass();

    public abstract String getName();

    public abstract void setName(String name);

    /**
     * Joins the path and the name with a dot, e.g. path "customer.address" and name "city" give
     * "customer.address.city". A null or empty path gives the name alone.
     */
    public String getFqn() {
        return MetadataUtil.ra(() -> (!Strings.isNullOrEmpty(getPath())) ?
                getPath() + "." + getName() : getName());
    }

    public abstract String getViewName();

    public abstract void setViewName(String viewName);

    public abstract Entity getEntity();

    public abstract boolean isLazy();

    public abstract void setLazy(boolean lazy);

    public abstract String getPath();

    public abstract View.FetchType getFetchType();

    public abstract void setFetchType(View.FetchType fetchType);

    public abstract View$Property copyFrom(View$Property vProperty);

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only instances of the same concrete class can be equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        View$Property that = (View$Property) o;
        if (isLazy() != that.isLazy()) {
            return false;
        }
        if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null) {
            return false;
        }
        if (getPath() != null ? !getPath().equals(that.getPath()) : that.getPath() != null) {
            return false;
        }
        if (getSubProperties() != null ? !getSubProperties().equals(that.getSubProperties()) : that.getSubProperties() != null) {
            return false;
        }
        // views are compared by name only
        if (getView() != null ? (that.getView() == null || !getView().getName().equals(that.getView().getName())) : that.getView() != null) {
            return false;
        }
        if (getViewName() != null ? !getViewName().equals(that.getViewName()) : that.getViewName() != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses name, path, view name, lazy flag and sub-properties, all of which equals also
        // compares. viewName is left out, which still keeps equal objects hashing alike.
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
        // As in equals, only the view's name counts, so two views with the same name hash the
        // same.
        result = 31 * result + (getView() != null ? getView().getName().hashCode() : 0);
        result = 31 * result + (isLazy() ? 1 : 0);
        result = 31 * result + (getSubProperties() != null ? getSubProperties().hashCode() : 0);
        return result;
    }
}
