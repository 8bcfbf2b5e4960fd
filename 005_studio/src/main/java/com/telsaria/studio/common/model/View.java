/*
 * Models a named view of an entity as a list of Property trees that may extend a parent view named
 * by parentName. getParent finds that parent through the owning entity; isSystemPropertiesEx,
 * getPropertyEx and getAllProperties walk the resulting chain, so their answers include inherited
 * data. Copying deep-copies the property trees but shares the entity, viewConfig and nested view
 * references. equals and hashCode compare content fields, and compare the viewConfig only by its
 * real path.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Data class for view
 */
public class View implements SourceFile, Comparable<View> {

    /**
     * Names of the three built-in views; isSystem matches a view's name against exactly these.
     */
    public static final String LOCAL = "_local";
    public static final String MINIMAL = "_minimal";
    public static final String BASE = "_base";

    /**
     * Keys naming the fields of a view.
     */
    public static final String NAME = "name";
    public static final String CLASS = "classFqn";
    public static final String ENTITY = "entity";
    public static final String PARENT_NAME = "parentName";
    public static final String OVERWRITE = "overwrite";
    public static final String SYSTEM_PROPERTIES = "systemProperties";

    public static final String VIEW_CONFIG = "viewConfig";

    public static final String PROPERTIES = "properties";

    private Entity entity;
    private String name;
    private String parentName;
    private boolean overwrite;
    private boolean systemProperties;

    /**
     * Every constructor creates an empty list, but setProperties and copyFrom can leave it null;
     * getProperty and getAllProperties iterate it and so expect it to be non-null.
     */
    private List<Property> properties;

    private String xml;

    private ViewConfig viewConfig;

    /**
     * Each constant's id is identical to its constant name.
     */
    public enum FetchType {
        AUTO("AUTO"),
        UNDEFINED("UNDEFINED"),
        JOIN("JOIN"),
        BATCH("BATCH");

        private String id;

        FetchType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Nullable
        public static FetchType findById(String id) {
            for (FetchType fetchType : values()) {
                if (fetchType.getId().equals(id)) {
                    return fetchType;
                }
            }
            return null;
        }
    }

    public View() {
        properties = new ArrayList<>();
    }

    public View(View other) {
        // The empty list is created before copyFrom runs, and copyFrom then replaces it with a
        // deep copy of other's properties, or with null.
        properties = new ArrayList<>();
        copyFrom(other);
    }

    public View(String name, String parent) {
        this.name = name;
        this.parentName = parent;
        // entity stays null, so getParent returns null until setEntity is called.
        properties = new ArrayList<>();
    }

    public ViewConfig getViewConfig() {
        return viewConfig;
    }

    public void setViewConfig(ViewConfig viewConfig) {
        this.viewConfig = viewConfig;
    }

    /**
     * @return parent of extended view
     */
    @Nullable
    public View getParent() {
        // Parent views are found only through the owning entity, so without one no lookup is
        // possible.
        if (entity == null) {
            return null;
        }
        // A null, empty or whitespace-only parentName means the view has no parent.
        if (StringUtils.isBlank(parentName)) {
            return null;
        }
        if (parentName.equals(name)) {
            // When the parent has this view's own name, it is looked up outside this view: on the
            // entity's parent when the entity replaces its parent, or else through
            // getParentViewWithSameName, which is given this view.
            if (entity.isReplaceParent() && entity.getParent() != null) {
                return entity.getParent().getView(parentName);
            } else {
                return entity.getParentViewWithSameName(parentName, this);
            }
        } else {
            // A differently named parent is searched on the entity first; the entity's parent is
            // tried only when that search fails and the entity has replaceParent set and a
            // non-null parent. Otherwise the result may be null.
            View parentView = entity.getView(parentName);
            if (parentView == null) {
                if (entity.isReplaceParent() && entity.getParent() != null) {
                    return entity.getParent().getView(parentName);
                }
            }
            return parentView;
        }
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * True when this view or any ancestor reached through getParent sets systemProperties; the
     * recursion expects the chain of parent names to end.
     */
    public boolean isSystemPropertiesEx() {
        final View parent = getParent();
        return systemProperties || (parent != null && parent.isSystemPropertiesEx());
    }

    public boolean isSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(boolean systemProperties) {
        this.systemProperties = systemProperties;
    }

    public String getName() {
        return name;
    }

    public boolean isSystem() {
        // Decided by the name alone, so any view named _local, _minimal or _base counts as system.
        return MINIMAL.equals(name) || LOCAL.equals(name) || BASE.equals(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    @SuppressWarnings("unchecked")
    public List<Property> getAllProperties(Project project) {
        List<Property> result = new ArrayList<>();
        if (isSystemPropertiesEx()) {
            for (EntityAttribute attribute : entity.getAllAttributes()) {
                if (attribute.isSystem()) {
                    Property property = new Property();
                    property.setName(attribute.getName());
                    result.add(property);
                }
            }
        }

        // Trace view hierarchy up to the current view
        List<View> parents = new ArrayList<>();
        // Collected nearest parent first; for example, a view whose parent is _local, which in
        // turn extends _minimal, gives [_local, _minimal].
        for (View parent = getParent(); parent != null; parent = parent.getParent()) {
            parents.add(parent);
        }

        View localView = null;
        // Walks the list backwards so the most distant ancestor's properties come first (_minimal
        // before _local in that example); if several ancestors are named _local, the nearest one
        // ends up in localView.
        for (ListIterator<View> it = parents.listIterator(parents.size()); it.hasPrevious();) {
            View view = it.previous();
            result.addAll(view.getProperties());
            if (LOCAL.equals(view.getName())) {
                localView = view;
            }
        }

        result.addAll(properties);

        // Add properties of entities replacing the local view's entity
        if (localView != null) {
            // An entity qualifies only if its parent is the very same object (==) as the local
            // view's entity and it replaces that parent; only its own datatype or enum attributes
            // are added, as name-only properties.
            for (Entity e : project.getEntities()) {
                if (e.getParent() == localView.getEntity() && e.isReplaceParent()) {
                    for (EntityAttribute attribute : e.getAttributes()) {
                        if (attribute.isDatatype() || attribute.isEnum()) {
                            Property property = new Property();
                            property.setName(attribute.getName());
                            result.add(property);
                        }
                    }
                }
            }

        }

        return result;
    }

    @Nullable
    public Property getProperty(String name) {
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    /**
     * The nearest definition wins: first this view's own list, then each ancestor in turn through
     * recursion; null when none defines the name.
     */
    public Property getPropertyEx(String name) {
        Property property = getProperty(name);
        if (property == null) {
            final View parent = getParent();
            if (parent != null) {
                property = parent.getPropertyEx(name);
            }
        }
        return property;
    }


    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getReference() {
        // With an entity whose fqn is a.b.Order and the name _local, this gives a.b.Order._local;
        // without an entity or with a null or empty fqn it gives just the name.
        return entity != null && !Strings.isNullOrEmpty(entity.getFqn()) ? entity.getFqn() + "." + name : name;
    }

    @SuppressWarnings("unchecked")
    public View copyFrom(View other) {
        setEntity(other.entity);
        setName(other.name);
        setOverwrite(other.overwrite);
        setParentName(other.parentName);
        setXml(other.xml);
        setSystemProperties(other.systemProperties);
        setViewConfig(other.viewConfig);

        // A null source list stays null instead of becoming empty.
        if (other.getProperties() == null) {
            properties = null;
        } else {
            properties = new ArrayList<>(other.getProperties().size() * 2);

            for (Property prop : other.getProperties()) {
                properties.add(new Property(prop));
            }
        }

        return this;
    }

    @Override
    public int compareTo(View o) {
        // Orders by name alone, so two views with the same name compare as 0 even when equals
        // returns false; a null name throws.
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        View view = (View) o;

        // Compares every content field except viewConfig, using null-safe equality field by field.
        if (overwrite != view.overwrite) {
            return false;
        }
        if (systemProperties != view.systemProperties) {
            return false;
        }
        if (entity != null ? !entity.equals(view.entity) : view.entity != null) {
            return false;
        }
        if (name != null ? !name.equals(view.name) : view.name != null) {
            return false;
        }
        if (parentName != null ? !parentName.equals(view.parentName) : view.parentName != null) {
            return false;
        }
        if (properties != null ? !properties.equals(view.properties) : view.properties != null) {
            return false;
        }
        if (xml != null ? !xml.equals(view.xml) : view.xml != null) {
            return false;
        }

        // viewConfig is compared only by its real path, so two configs with the same path, or two
        // that both lack one, count as equal.
        Path realPath = null;
        if (viewConfig != null && viewConfig.getRealPath() != null)
            realPath = viewConfig.getRealPath();

        Path objRealPath = null;
        if (view.viewConfig != null && view.viewConfig.getRealPath() != null)
            objRealPath = view.viewConfig.getRealPath();

        if (realPath != null ? !realPath.equals(objRealPath) : objRealPath != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with multiplier 31, and takes viewConfig as the hash
        // of its real path or 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (parentName != null ? parentName.hashCode() : 0);
        result = 31 * result + (entity != null ? entity.hashCode() : 0);
        result = 31 * result + (overwrite ? 1 : 0);
        result = 31 * result + (systemProperties ? 1 : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + (xml != null ? xml.hashCode() : 0);

        result = 31 * result + (viewConfig != null && viewConfig.getRealPath() != null ? viewConfig.getRealPath().hashCode() : 0);
        return result;
    }

    @SuppressWarnings({"unused", "unchecked"})
    public static class Property {
        public static final String NAME = "name";
        public static final String VIEW = "view";
        public static final String ENTITY = "entity";
        public static final String ENTITY_PRESENTATION = "entityPresentation";
        public static final String LAZY = "lazy";
        public static final String FETCH_TYPE = "fetchType";
        public static final String CLASS = "clazz";

        private String name;
        private String path;
        private String viewName;
        private View view;
        private Entity entity;
        private String entityPresentation;
        private boolean lazy;
        private FetchType fetchType;
        private boolean clazz;
        private List<Property> subProperties;

        public Property() {
            subProperties = new ArrayList<>();
            // An empty path makes getFqn return the bare name.
            path = "";
        }

        public Property(String name, String path) {
            this();
            this.name = name;
            this.path = path;
        }

        public Property(String name, String path, Entity entity, boolean clazz, View view) {
            this();
            this.name = name;
            this.entity = entity;
            // ObjectUtils.toString returns the given null default for a null entity, otherwise
            // entity.toString().
            this.entityPresentation = ObjectUtils.toString(entity, null);
            this.clazz = clazz;

            if (view != null) {
                this.view = view;
                this.viewName = view.getName();
            }
            this.path = path;
        }

        @SuppressWarnings({"CopyConstructorMissesField", "unchecked"})
        public Property(Property other) {
            this.name = other.name;
            this.view = other.view;
            this.viewName = other.viewName;
            this.entity = other.entity;
            this.entityPresentation = ObjectUtils.toString(entity, null);
            this.lazy = other.lazy;
            this.fetchType = other.fetchType;
            this.clazz = other.clazz;
            this.path = other.path;

            this.subProperties = new ArrayList<>(other.getSubProperties().size() * 2);
            for (Property prop : other.getSubProperties()) {
                this.subProperties.add(new Property(prop));
            }
        }

        @Nullable
        public Property getSubProperty(String name) {
            for (Property property : subProperties) {
                // The argument's equals is called, so name must be non-null; children with null
                // names are simply skipped.
                if (name.equals(property.getName()))
                    return property;
            }
            return null;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
            // viewName is updated only for a non-null view, so clearing the view keeps the
            // previous viewName.
            if (view != null) {
                this.viewName = view.getName();
            }
        }

        public List<Property> getSubProperties() {
            return subProperties;
        }

        public void setSubProperties(List<Property> properties) {
            this.subProperties = properties;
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
            // For example, path customer.address and name city give customer.address.city; a null
            // or empty path gives just city.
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
            // Keeps entityPresentation in step with the entity, null when the entity is null.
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
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Property property = (Property) o;

            if (lazy != property.lazy) {
                return false;
            }
            if (name != null ? !name.equals(property.name) : property.name != null) {
                return false;
            }
            if (path != null ? !path.equals(property.path) : property.path != null) {
                return false;
            }
            if (subProperties != null ? !subProperties.equals(property.subProperties) : property.subProperties != null) {
                return false;
            }
            // Nested views are compared by name only, not through View.equals; entity,
            // entityPresentation, fetchType and clazz do not take part in equality at all.
            if (view != null ? !(property.view != null && view.getName().equals(property.view.getName())) : property.view != null) {
                return false;
            }
            if (viewName != null ? !viewName.equals(property.viewName) : property.viewName != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes a subset of the fields equals compares (viewName is left out), so equal
            // properties still get equal hashes.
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

        public FetchType getFetchType() {
            return fetchType;
        }

        public void setFetchType(FetchType fetchType) {
            this.fetchType = fetchType;
        }
    }
}
