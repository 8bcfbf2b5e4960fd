/*
 * Models a named view of an entity together with its properties, and works out which properties
 * the view actually contains. getParent finds the parent view through the owning entity, possibly
 * in that entity's parent entity. isSystemPropertiesEx and getAllProperties both walk the chain of
 * parents that getParent produces. Views are ordered by name, while equality also covers flags,
 * entity, parent name, properties and the configuration file path. A nested abstract Property
 * describes one view property.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.common.model.View.FetchType;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public abstract class View implements Model, Comparable<View> {
    public static final String LOCAL = "_local";
    public static final String MINIMAL = "_minimal";
    public static final String BASE = "_base";

    public static final String NAME = "name";
    public static final String CLASS = "classFqn";
    public static final String ENTITY = "entity";
    public static final String PARENT_NAME = "parentName";
    public static final String OVERWRITE = "overwrite";
    public static final String SYSTEM_PROPERTIES = "systemProperties";
    public static final String VIEW_CONFIG = "viewConfig";
    public static final String PROPERTIES = "properties";

    public abstract String getParentViewName();

    public abstract Entity getEntity();

    public abstract void setEntity(Entity entity);

    public abstract boolean isOverwrite();

    public abstract void setOverwrite(boolean value);

    public abstract boolean isSystemProperties();

    public abstract void setSystemProperties(boolean value);

    public abstract String getName();

    public abstract void setName(String name);

    public abstract boolean isSystem();

    public abstract String getParentName();

    public abstract void setParentName(String parentName);

    public abstract ViewConfig getViewConfig();

    public abstract void setViewConfig(ViewConfig viewConfig);

    public abstract List<Property> getProperties();

    public abstract void setProperties(List<Property> properties);

    /**
     * Returns null when there is no parent name, no owning entity, or a blank name. A parent with
     * the view's own name is looked up in the parent entity when the entity replaces its parent
     * and has one; otherwise it comes from getParentViewWithSameName on the owning entity, which
     * is passed this view. Any other name is looked up on the owning entity first, and falls back
     * to the parent entity only under the same replace-parent condition.
     */
    @Nullable
    public View getParent() {
        String parentName = getParentViewName();
        if (parentName == null) {
            return null;
        }
        if (getEntity() == null) {
            return null;
        }
        if (StringUtils.isBlank(parentName)) {
            return null;
        } else {
            if (parentName.equals(getName())) {
                if (getEntity().isReplaceParent() && getEntity().getParent() != null) {
                    return getEntity().getParent().getView(parentName);
                }
                return getEntity().getParentViewWithSameName(parentName, this);
            } else {
                View view = getEntity().getView(parentName);
                if (view == null) {
                    if (getEntity().isReplaceParent() && getEntity().getParent() != null) {
                        return getEntity().getParent().getView(parentName);
                    }
                }
                return view;
            }
        }
    }

    /**
     * True when this view, or any ancestor reached through getParent, has the system-properties
     * flag set; it is checked recursively from this view upward.
     */
    public boolean isSystemPropertiesEx() {
        View parent = getParent();
        return isSystemProperties()
                || (parent != null && parent.isSystemPropertiesEx());
    }

    /**
     * Builds a new list on each call and never removes duplicates, so a name found in several
     * places appears several times. For a view V whose parent P has the parent _local, the list
     * holds system attributes if enabled, then the properties of _local, then those of P, then
     * those of V, then any attributes added by entities that replace _local's entity.
     */
    public List<Property> getAllProperties(Project project) {
        List<Property> properties = new ArrayList<>();
        if (isSystemPropertiesEx() && getEntity() != null) {
            Collection<EntityAttribute> attributes = getEntity().getAllAttributes();
            for (EntityAttribute attribute: attributes) {
                // Only attributes marked as system are added. The referenced entity is set only
                // when the attribute's type is itself an Entity, and is null for any other type.
                if (attribute.isSystem()) {
                    Entity refEntity = null;
                    if (attribute.getType() instanceof Entity) {
                        refEntity = (Entity) attribute.getType();
                    }
                    properties.add(new ViewModel.PropertyModel(refEntity, attribute.getName()));
                }
            }
        }
        View view = getParent();
        View localWithMinimalView = null;
        List<View> views = new ArrayList<>();
        // Collects ancestors nearest first, so this list is in the reverse of the order in which
        // they are applied below.
        while (view != null) {
            views.add(view);
            view = view.getParent();
        }
        // ancestors are applied from the root down
        ListIterator<View> viewsListIterator = views.listIterator(views.size());
        while (viewsListIterator.hasPrevious()) {
            view = viewsListIterator.previous();
            properties.addAll(view.getProperties());
            // Because ancestors are visited root first, a later match overwrites an earlier one,
            // so the view kept is the _local ancestor closest to this view. This view itself is
            // never checked.
            if (LOCAL.equals(view.getName())) {
                localWithMinimalView = view;
            }
        }

        properties.addAll(getProperties());

        // Project entities are scanned only when a _local ancestor exists. Those whose parent
        // equals that ancestor's entity and which replace their parent contribute their datatype
        // and enum attributes. These come from getAttributes, not getAllAttributes.
        if (localWithMinimalView != null) {
            StudioProject studioProject = StudioProject.getInstance(project);
            Collection<Entity> entities = studioProject.getProjectEntities();
            for (Entity entity : entities) {
                if (entity.getParent() != null && entity.getParent().equals(localWithMinimalView.getEntity())
                        && entity.isReplaceParent()) {
                    Collection<EntityAttribute> entityAttributes = entity.getAttributes();
                    for (EntityAttribute attribute : entityAttributes) {
                        if (attribute.isDatatype() || attribute.isEnum()) {
                            Entity refEntity = null;
                            if (attribute.getType() instanceof Entity) {
                                refEntity = (Entity) attribute.getType();
                            }
                            properties.add(new ViewModel.PropertyModel(refEntity, attribute.getName()));
                        }
                    }
                }
            }
        }

        return properties;
    }

    @Nullable
    public abstract Property getProperty(String name);

    public abstract Property getPropertyEx(String name);

    public abstract View copyFrom(View view);

    /**
     * Orders by name only, so two views with the same name but different content compare as 0 even
     * though equals reports them unequal.
     */
    @Override
    public int compareTo(View other) {
        return getName().compareTo(other.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        View view = (View) o;

        if (isOverwrite() != view.isOverwrite()) return false;
        if (isSystemProperties() != view.isSystemProperties()) return false;
        if (getEntity() != null ? !getEntity().equals(view.getEntity()) : view.getEntity() != null)
            return false;
        if (getName() != null ? !getName().equals(view.getName()) : view.getName() != null)
            return false;
        if (getParentName() != null ? !getParentName().equals(view.getParentName()) : view.getParentName() != null)
            return false;
        if (getProperties() != null ? !getProperties().equals(view.getProperties()) : view.getProperties() != null)
            return false;
        // A missing view config and a config without a real path both count as no path, so two
        // such views match on this check.
        Path thisPath = getViewConfig() != null && getViewConfig().getRealPath() != null
                ? getViewConfig().getRealPath() : null;
        Path thatPath = view.getViewConfig() != null && view.getViewConfig().getRealPath() != null
                ? view.getViewConfig().getRealPath() : null;
        if (thisPath != null ? !thisPath.equals(thatPath) : thatPath != null) return false;

        return true;
    }

    /**
     * Hashes the same fields that equals compares, including the config path, so equal views hash
     * equally.
     */
    @Override
    public int hashCode() {
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (getParentName() != null ? getParentName().hashCode() : 0);
        result = 31 * result + (getEntity() != null ? getEntity().hashCode() : 0);
        result = 31 * result + (isOverwrite() ? 1 : 0);
        result = 31 * result + (isSystemProperties() ? 1 : 0);
        result = 31 * result + (getProperties() != null ? getProperties().hashCode() : 0);
        Path path = getViewConfig() != null && getViewConfig().getRealPath() != null
                ? getViewConfig().getRealPath() : null;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    /**
     * Abstract property of a view, nested in View, with its own equality and hashing over the
     * accessors it declares.
     */
    public abstract static class Property implements Model {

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
        public abstract Property getSubProperty(String code);

        public abstract View getView();

        public abstract void setView(View view);

        public abstract List<Property> getSubProperties();

        public abstract void setSubProperties(List<Property> properties);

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

        public abstract FetchType getFetchType();

        public abstract void setFetchType(FetchType fetchType);

        public abstract Property copyFrom(Property other);

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Property that = (Property) o;

            // Requires the same runtime class. The view is compared by name only and the entity is
            // not compared, while viewName and fetch type must also match.
            if (isLazy() != that.isLazy())
                return false;
            if (getName() != null ? !getName().equals(that.getName()) : that.getName() != null)
                return false;
            if (getPath() != null ? !getPath().equals(that.getPath()) : that.getPath() != null)
                return false;
            if (getSubProperties() != null ? !getSubProperties().equals(that.getSubProperties()) : that.getSubProperties() != null)
                return false;
            if (getView() != null ? that.getView() == null || !getView().getName().equals(that.getView().getName()) : that.getView() != null)
                return false;
            if (getViewName() != null ? !getViewName().equals(that.getViewName()) : that.getViewName() != null)
                return false;
            return !(getFetchType() != null ? !getFetchType().equals(that.getFetchType()) : that.getFetchType() != null);

        }

        @Override
        public int hashCode() {
            int result = getName() != null ? getName().hashCode() : 0;
            result = 31 * result + (getPath() != null ? getPath().hashCode() : 0);
            // Hashes only the view's name, not viewName. A property with a viewName but no view
            // therefore adds 0 here, which still agrees with equals.
            result = 31 * result + (getView() != null ? getView().getName().hashCode() : 0);
            result = 31 * result + (isLazy() ? 1 : 0);
            // Hashes the full sub-property list, which equals also compares in full.
            result = 31 * result + (getSubProperties() != null ? getSubProperties().hashCode() : 0);
            result = 31 * result + (getFetchType() != null ? getFetchType().hashCode() : 0);
            return result;
        }
    }
}
