package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.util.MetadataUtil;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Base for view properties. equals and hashCode compare the view by its name only, and ignore
 * entity, isClass and isCollection. The getClass check means a model property never equals a PSI
 * property with the same content.
 */
public abstract class View$Property implements Model {

    public static final String NAME = "name";
    public static final String VIEW = "view";
    public static final String ENTITY = "entity";
    public static final String ENTITY_PRESENTATION = "entityPresentation";
    public static final String LAZY = "lazy";
    public static final String FETCH_TYPE = "fetchType";
    public static final String CLASS = "clazz";

    /**
     * Returns real or fake view property from properties of this one,
     * where property name equals to a given one.
     * You can get null if there is no psi element for such a property
     *
     * @param code the name of the property
     * @return view property or null
     */
    @Nullable
    public abstract View$Property getSubProperty(String code);

    public abstract View getView();

    public abstract void setView(View view);

    public abstract List<View$Property> getSubProperties();

    public abstract void setSubProperties(List<View$Property> properties);

    public abstract boolean isClass();

    /**
     * Returns local name of the view property
     */
    public abstract String getName();

    public abstract void setName(String name);

    /**
     * Returns fully qualified name of this view property.
     * The format is:
     * The name of each view property of the parent view properties and
     * view property connected with '.'. For example: for Customer view
     * fq name of nested order.customer view property would be
     * order.customer.
     */
    public String getFqn() {
        // An empty or null path yields the bare name. For example, path "" and name "order" give
        // "order", while path "order" and name "customer" give "order.customer".
        return MetadataUtil.ra(() -> !Strings.isNullOrEmpty(getPath())
                ? getPath() + "." + getName()
                : getName());
    }

    public abstract String getViewName();

    public abstract void setViewName(String viewName);

    public abstract Entity getEntity();

    public abstract boolean isCollection();

    public abstract boolean isLazy();

    public abstract void setLazy(boolean lazy);

    public abstract String getPath();

    public abstract View$FetchType getFetchType();

    public abstract void setFetchType(View$FetchType fetchType);

    public abstract View$Property copyFrom(View$Property other);

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        View$Property that = (View$Property) o;

        // Sub-properties are compared through List.equals, so whole subtrees are compared
        // recursively and order matters.
        if (isLazy() != that.isLazy())
            return false;
        if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null)
            return false;
        if (getPath() != null ? !getPath().equals(that.getPath()) : that.getPath() != null)
            return false;
        if (getSubProperties() != null ? !getSubProperties().equals(that.getSubProperties()) : that.getSubProperties() != null)
            return false;
        // Two views with the same name count as equal even when they are different objects.
        if (getView() != null ? that.getView() == null || !getView().getName().equals(that.getView().getName()) : that.getView() != null)
            return false;
        if (getViewName() != null ? !getViewName().equals(that.getViewName()) : that.getViewName() != null)
            return false;
        return !(getFetchType() != null ? !getFetchType().equals(that.getFetchType()) : that.getFetchType() != null);

    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields that equals compares, so equal properties always hash alike.
        // viewName is left out. Any change to equals must keep this subset rule.
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
        result = 31 * result + (getView() != null ? getView().getName().hashCode() : 0);
        result = 31 * result + (isLazy() ? 1 : 0);
        result = 31 * result + (getSubProperties() != null ? getSubProperties().hashCode() : 0);
        result = 31 * result + (getFetchType() != null ? getFetchType().hashCode() : 0);
        return result;
    }
}
