/*
 * Models a named view of an entity: a list of properties, an optional parent view found by name,
 * and flags for overwrite and system properties. getParent resolves the parent through the entity,
 * and possibly its parent entity, at call time rather than keeping a link, so collectProperties,
 * findPropertyInHierarchy and isSystemPropertiesEx all walk the chain that the entity's current
 * views define. copyFrom deep-copies the properties, and equality compares the view config by its
 * resolved path.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class View implements Referenceable, Comparable {

    /**
     * Names of the built-in views, which isSystem checks and collectProperties treats specially
     * for _local.
     */
    public static final String LOCAL_VIEW_NAME = "_local";
    public static final String MINIMAL_VIEW_NAME = "_minimal";
    public static final String BASE_VIEW_NAME = "_base";

    public static final String NAME_ATTR = "name";
    public static final String CLASS_FQN_ATTR = "classFqn";
    public static final String ENTITY_ATTR = "entity";
    public static final String PARENT_NAME_ATTR = "parentName";
    public static final String OVERWRITE_ATTR = "overwrite";
    public static final String SYSTEM_PROPERTIES_ATTR = "systemProperties";
    public static final String VIEW_CONFIG_ATTR = "viewConfig";
    public static final String PROPERTIES_ATTR = "properties";

    private Entity entity;
    private String name;
    private String parentName;
    private boolean overwrite;
    private boolean systemProperties;
    private List<ViewProperty> properties;
    private String xml;
    private ModuleResource viewConfig;


    /**
     * Each constructor starts properties as a new empty list; only copyFrom can later set it to
     * null.
     */
    public View() {
        this.properties = new ArrayList<>();
    }

    public View(View view) {
        this.properties = new ArrayList<>();
        copyFrom(view);
    }

    public View(String name, String parentName) {
        this.name = name;
        this.parentName = parentName;
        this.properties = new ArrayList<>();
    }

    public ModuleResource getViewConfig() {
        return viewConfig;
    }

    public void setViewConfig(ModuleResource viewConfig) {
        this.viewConfig = viewConfig;
    }

    /**
     * Returns null when there is no entity or the parent name is blank. A view whose parent name
     * equals its own name extends an earlier view of that name: the parent entity's last such view
     * when the entity replaces its parent, otherwise entity.getPreviousView with this view. Any
     * other name is looked up with getLastView on this entity, then on the parent entity if the
     * entity replaces it.
     */
    @Nullable
    public View getParent() {
        if (entity == null)
            return null;

        if (StringUtils.isBlank(parentName))
            return null;

        if (parentName.equals(name)) {
            if (entity.isReplaceParent() && entity.getParent() != null) {
                return entity.getParent().getLastView(parentName);
            } else {
                return entity.getPreviousView(parentName, this);
            }
        }

        View parent = entity.getLastView(parentName);
        if (parent == null && entity.isReplaceParent() && entity.getParent() != null) {
            parent = entity.getParent().getLastView(parentName);
        }

        return parent;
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
     * Recurses up the parent chain, so the flag counts as set when this view or any ancestor sets
     * it.
     */
    public boolean isSystemPropertiesEx() {
        View parent = getParent();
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

    /**
     * True only for the exact names _minimal, _local and _base.
     */
    public boolean isSystem() {
        return MINIMAL_VIEW_NAME.equals(name)
                || LOCAL_VIEW_NAME.equals(name)
                || BASE_VIEW_NAME.equals(name);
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

    public List<ViewProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<ViewProperty> properties) {
        this.properties = properties;
    }

    /**
     * Builds the full property list in this order: system attributes when isSystemPropertiesEx
     * holds, then each ancestor's properties from the root down, then this view's own list.
     * Duplicates are kept. If a _local view appears in the chain, datatype and enum attributes of
     * project entities that replace that view's entity are appended last. Entity must be set when
     * system properties apply.
     */
    public List<ViewProperty> collectProperties(Project project) {
        List<ViewProperty> result = new ArrayList<>();
        if (isSystemPropertiesEx()) {
            for (EntityAttribute entityAttribute : entity.getAllAttributes()) {
                if (entityAttribute.isSystem()) {
                    ViewProperty viewProperty = new ViewProperty();
                    viewProperty.setName(entityAttribute.getName());
                    result.add(viewProperty);
                }
            }
        }

        List<View> parents = new ArrayList<>();
        View tmpParent = getParent();
        while (tmpParent != null) {
            parents.add(tmpParent);
            tmpParent = tmpParent.getParent();
        }

        View localView = null;

        // The list runs nearest parent first, so iterating backwards adds root properties first:
        // with chain view, B, A, A's are added before B's.
        ListIterator<View> li = parents.listIterator(parents.size());
        while (li.hasPrevious()) {
            View parent = li.previous();
            result.addAll(parent.getProperties());
            if (LOCAL_VIEW_NAME.equals(parent.getName())) {
                localView = parent;
            }
        }

        result.addAll(properties);

        if (localView != null) {
            for (Entity e : project.getEntities()) {
                // Matches the parent by object identity, not by equals.
                if (e.getParent() == localView.getEntity() && e.isReplaceParent()) {
                    for (EntityAttribute attr : e.getAttributes()) {
                        if (attr.isDatatype() || attr.isEnum()) {
                            ViewProperty viewProperty = new ViewProperty();
                            viewProperty.setName(attr.getName());
                            result.add(viewProperty);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Nullable
    public ViewProperty findProperty(String propertyName) {
        // Searches only this view's own properties; parents are not consulted here.
        for (ViewProperty prop : properties) {
            if (prop.getName().equals(propertyName)) {
                return prop;
            }
        }
        return null;
    }

    /**
     * The nearest match wins: this view first, then each parent in turn, so a child's property
     * shadows a parent's one of the same name; returns null when none is found.
     */
    public ViewProperty findPropertyInHierarchy(String propertyName) {
        ViewProperty prop = findProperty(propertyName);
        if (prop == null) {
            View parentView = getParent();
            if (parentView != null) {
                prop = parentView.findPropertyInHierarchy(propertyName);
            }
        }
        return prop;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getReference() {
        // Entity Fqn sample.Order with name order-edit gives sample.Order.order-edit; with no
        // entity or an empty Fqn the bare name is returned.
        return entity == null || Strings.isNullOrEmpty(entity.getFqn()) ? name :
                entity.getFqn() + "." + name;
    }

    /**
     * Entity and view config are shared by reference, while each ViewProperty is copied through
     * its copy constructor so edits to the copy do not reach the source; a null source list stays
     * null. Returns this for chaining.
     */
    public View copyFrom(View view) {
        setEntity(view.entity);
        setName(view.name);
        setOverwrite(view.overwrite);
        setParentName(view.parentName);
        setXml(view.xml);
        setSystemProperties(view.systemProperties);
        setViewConfig(view.viewConfig);
        if (view.getProperties() != null) {
            properties = new ArrayList<>(view.getProperties().size() * 2);
            for (ViewProperty property : view.getProperties()) {
                properties.add(new ViewProperty(property));
            }
        } else {
            properties = null;
        }
        return this;
    }

    /**
     * Plain string order of names; both names must be non-null.
     */
    public int compareByName(View view) {
        return name.compareTo(view.name);
    }

    /**
     * Requires the exact same class and compares every field; the view config counts as equal when
     * both resolve to the same real path or both are absent, even if the objects differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        View view = (View) o;

        if (overwrite != view.overwrite) return false;
        if (systemProperties != view.systemProperties) return false;
        if (entity != null ? !entity.equals(view.entity) : view.entity != null) return false;
        if (name != null ? !name.equals(view.name) : view.name != null) return false;
        if (parentName != null ? !parentName.equals(view.parentName) : view.parentName != null) return false;
        if (properties != null ? !properties.equals(view.properties) : view.properties != null) return false;
        if (xml != null ? !xml.equals(view.xml) : view.xml != null) return false;

        Path p1 = this.viewConfig != null ? this.viewConfig.getRealPath() : null;
        Path p2 = view.viewConfig != null ? view.viewConfig.getRealPath() : null;

        if (p1 != null ? !p1.equals(p2) : p2 != null) return false;

        return true;
    }

    /**
     * Combines the same fields as equals, view config by real path included, so equal views hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (parentName != null ? parentName.hashCode() : 0);
        result = 31 * result + (entity != null ? entity.hashCode() : 0);
        result = 31 * result + (overwrite ? 1 : 0);
        result = 31 * result + (systemProperties ? 1 : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + (xml != null ? xml.hashCode() : 0);

        Path p1 = this.viewConfig != null ? this.viewConfig.getRealPath() : null;
        result = 31 * result + (p1 != null ? p1.hashCode() : 0);
        return result;
    }

    /**
     * Orders by name only, so two unequal views with the same name compare as 0; a non-View
     * argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByName((View) o);
    }
}
