package com.telsaria.studio.backend.model;

import com.telsaria.studio.common.model.View.FetchType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * In-memory view with no XML behind it, used to build or edit a view before it is written to a
 * views file (ViewPsi). Every setter changes only this object.
 */
public class ViewModel extends View {

    private Entity entity;
    private String name;
    private String parentName;
    private boolean overwrite;
    private boolean systemProperties;
    private ViewConfig viewConfig;
    private List<Property> properties = new ArrayList<>();

    public ViewModel() {
    }

    /**
     * Makes a deep copy of the given view, including its properties.
     */
    public ViewModel(View other) {
        copyFrom(other);
    }

    @Override
    public String getParentViewName() {
        return parentName;
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    @Override
    public boolean isOverwrite() {
        return overwrite;
    }

    @Override
    public void setOverwrite(boolean value) {
        this.overwrite = value;
    }

    @Override
    public boolean isSystemProperties() {
        return systemProperties;
    }

    @Override
    public void setSystemProperties(boolean value) {
        this.systemProperties = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Matches on name alone: _minimal, _local or _base.
     */
    @Override
    public boolean isSystem() {
        return MINIMAL.equals(name) || LOCAL.equals(name) || BASE.equals(name);
    }

    @Override
    public String getParentName() {
        return parentName;
    }

    @Override
    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    @Override
    public ViewConfig getViewConfig() {
        return viewConfig;
    }

    @Override
    public void setViewConfig(ViewConfig viewConfig) {
        this.viewConfig = viewConfig;
    }

    @Override
    public List<Property> getProperties() {
        return properties;
    }

    @Override
    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    @Nullable
    @Override
    public Property getProperty(String name) {
        for (Property property : properties)
            if (property.getName().equals(name))
                return property;
        return null;
    }

    /**
     * Looks in this view first and falls back up the parent chain on a miss.
     */
    @Override
    public Property getPropertyEx(String name) {
        Property property = getProperty(name);
        if (property == null) {
            View parent = getParent();
            if (parent != null) {
                property = parent.getPropertyEx(name);
            }
        }
        return property;
    }

    /**
     * Entity and view config are shared, not copied; the properties are deep copied into new
     * property models.
     */
    @Override
    public View copyFrom(View other) {
        this.entity = other.getEntity();
        this.name = other.getName();
        this.parentName = other.getParentName();
        this.overwrite = other.isOverwrite();
        this.systemProperties = other.isSystemProperties();
        this.viewConfig = other.getViewConfig();
        this.properties = new ArrayList<>(other.getProperties().size() * 2);
        for (Property property : other.getProperties()) {
            this.properties.add(new PropertyModel(property));
        }
        return this;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * In-memory view property with no XML behind it. Every setter changes only this object.
     */
    public static class PropertyModel extends View.Property {

        private View view;
        private Entity entity;
        private String name;
        private String viewName;
        private List<Property> subProperties = new ArrayList<>();
        private String path;
        private boolean lazy;
        private FetchType fetchType;
        private boolean clazz;
        private boolean collection;

        public PropertyModel() {
        }

        public PropertyModel(Entity entity, String name) {
            this.entity = entity;
            this.name = name;
        }

        /**
         * Makes a deep copy of the given property, including its sub-properties.
         */
        public PropertyModel(Property parentProperty) {
            copyFrom(parentProperty);
        }

        @Nullable
        @Override
        public Property getSubProperty(String name) {
            for (Property property : subProperties)
                if (property.getName().equals(name))
                    return property;
            return null;
        }

        @Override
        public View getView() {
            return view;
        }

        /**
         * Keeps viewName in step with the view. A null view also clears viewName.
         */
        @Override
        public void setView(View view) {
            this.view = view;
            if (this.view != null)
                this.viewName = this.view.getName();
            else
                this.viewName = null;
        }

        @Override
        public List<Property> getSubProperties() {
            return subProperties;
        }

        @Override
        public void setSubProperties(List<Property> properties) {
            this.subProperties = properties;
        }

        /**
         * Counts as a class when it is flagged as one or when it has an entity.
         */
        @Override
        public boolean isClass() {
            return this.clazz || this.entity != null;
        }

        /**
         * Clearing the flag also drops the entity, otherwise isClass would stay true.
         */
        public void setClass(boolean aClass) {
            clazz = aClass;
            if (!clazz) {
                entity = null;
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getViewName() {
            // A set view takes priority over the stored viewName.
            if (view != null) {
                return view.getName();
            }
            return viewName;
        }

        @Override
        public void setViewName(String viewName) {
            // Naming a different view detaches the current one, so getViewName returns the new name.
            if (view != null && !view.getName().equals(viewName))
                view = null;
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
            // A null path becomes "", so getFqn falls back to the bare name.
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

        @Override
        public Property copyFrom(Property other) {
            this.name = other.getName();
            this.view = other.getView();
            this.viewName = other.getViewName();
            this.entity = other.getEntity();
            this.lazy = other.isLazy();
            this.collection = other.isCollection();
            this.fetchType = other.getFetchType();
            this.clazz = other.isClass();
            this.path = other.getPath();
            // Each sub-property is copied into a new model object, so later edits to this copy never
            // reach the other property's list.
            this.subProperties = new ArrayList<>(other.getSubProperties().size() * 2);
            for (Property property : other.getSubProperties()){
                this.subProperties.add(new PropertyModel(property));
            }
            return this;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
