/*
 * Models a named view of an entity: an ordered list of ViewProperty entries, an optional parent
 * view named by parentName, flags for overwriting and system properties, raw XML, and the ViewFile
 * it was read from. The parent is not stored but looked up on each call through the owning
 * ClassMetadata, which may also search the entity that the owner replaces. collectProperties,
 * isSystemPropertiesEx and findPropertyInHierarchy all climb that chain, so their results depend
 * on the entity set at call time. Copies deep-copy the property list and share every other object.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class View implements Referable, Comparable {
    /**
     * isSystem treats these two names as system views, and collectProperties looks for LOCAL_NAME
     * in the parent chain.
     */
    public static final String LOCAL_NAME = "_local";
    public static final String MINIMAL_NAME = "_minimal";
    public static final String NAME_ATTR = "name";
    public static final String CLASS_FQN_ATTR = "classFqn";
    public static final String ENTITY_ATTR = "entity";
    public static final String PARENT_NAME_ATTR = "parentName";
    public static final String OVERWRITE_ATTR = "overwrite";
    public static final String SYSTEM_PROPERTIES_ATTR = "systemProperties";
    public static final String VIEW_CONFIG_ATTR = "viewConfig";
    public static final String PROPERTIES_ATTR = "properties";

    private ClassMetadata entity;
    private String name;
    private String parentName;
    private boolean overwrite;
    private boolean systemProperties;
    private List<ViewProperty> properties;
    private String xml;
    private ViewFile viewConfig;

    public View() {
        properties = new ArrayList<>();
    }

    /**
     * Delegates to copyFrom, which replaces this empty list with copies of the source's
     * properties.
     */
    public View(View view) {
        properties = new ArrayList<>();
        copyFrom(view);
    }

    public View(String name, String parentName) {
        this.name = name;
        this.parentName = parentName;
        properties = new ArrayList<>();
    }

    public ViewFile getViewConfig() {
        return viewConfig;
    }

    public void setViewConfig(ViewFile viewConfig) {
        this.viewConfig = viewConfig;
    }

    /**
     * Returns null when there is no entity or no parent name. A parent name equal to the view's
     * own name means extending the namesake in the parent entity, which is allowed only for an
     * entity that replaces its parent. Any other name is searched in the own entity first and
     * then, for a replacing entity, in its parent. For example, "browse" with parent "_local" on a
     * replacing entity uses the own "_local" if there is one, else the parent entity's.
     */
    @Nullable
    public View getParent() {
        if (entity == null) {
            return null;
        } else {
            if (StringUtils.isBlank(parentName) || (parentName.equals(name) && !entity.isReplaceParent())) {
                return null;
            } else {
                if (parentName.equals(name)) {
                    return entity.getParent() != null ? entity.getParent().findView(parentName) : null;
                } else {
                    View parent = entity.findView(parentName);
                    if (parent == null && entity.isReplaceParent() && entity.getParent() != null) {
                        parent = entity.getParent().findView(parentName);
                    }
                    return parent;
                }
            }
        }
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public ClassMetadata getEntity() {
        return entity;
    }

    public void setEntity(ClassMetadata entity) {
        this.entity = entity;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isSystemPropertiesEx() {
        // True when this view or any ancestor reached through getParent sets systemProperties. The
        // || stops climbing at the first view that sets it.
        View parent = getParent();
        return systemProperties || parent != null && parent.isSystemPropertiesEx();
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
        return MINIMAL_NAME.equals(name) || LOCAL_NAME.equals(name);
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
     * Builds the effective list in a fixed order. System attributes of the entity come first, when
     * this view or an ancestor asks for them. Each ancestor's own properties follow from the root
     * down, and this view's properties come last. No duplicates are removed, so a property that is
     * inherited and then redeclared appears twice.
     */
    public List<ViewProperty> collectProperties(Project project) { //collect view and inherited properties
        List<ViewProperty> result = new ArrayList<>();

        if (isSystemPropertiesEx()) {
            for (MetaPropertyInfo attribute : entity.getAllAttributes()) {
                if (attribute.isSystem()) {
                    ViewProperty systemProperty = new ViewProperty();
                    systemProperty.setName(attribute.getName());
                    result.add(systemProperty);
                }
            }
        }

        // Ancestors are gathered nearest first, and the backward iteration below reverses that so
        // the topmost ancestor's properties come first.
        List<View> viewHierarchy = new ArrayList<>();
        View parentView = getParent();
        while (parentView != null) {
            viewHierarchy.add(parentView);
            parentView = parentView.getParent();
        }
        View local = null;
        for (ListIterator it = viewHierarchy.listIterator(viewHierarchy.size()); it.hasPrevious(); ) {
            View curView = (View) it.previous();
            result.addAll(curView.getProperties());
            // If several ancestors are named _local, the nearest one is seen last and is the one
            // kept.
            if (LOCAL_NAME.equals(curView.getName())) {
                local = curView;
            }
        }

        result.addAll(properties);

        // Adds a plain property for each datatype or enum attribute declared on any project entity
        // that replaces the _local view's entity.
        if (local != null) {
            for (ClassMetadata entity : project.getEntities()) {
                // The loop variable shadows the entity field here. The parent check is by
                // reference, not by equals.
                if (entity.getParent() == local.getEntity() && entity.isReplaceParent()) {
                    for (MetaPropertyInfo attribute : entity.getAttributes()) {
                        if (attribute.isDatatype() || attribute.isEnum()) {
                            ViewProperty property = new ViewProperty();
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
    public ViewProperty findProperty(String name) {
        // Searches only this view's own list, not its parents.
        for (ViewProperty property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    /**
     * The nearest declaration wins, and the result is null when no view in the chain has the name.
     */
    public ViewProperty findPropertyInHierarchy(String name) {
        ViewProperty property = findProperty(name);
        if (property == null) {
            View parent = getParent();
            if (parent != null) {
                property = parent.findPropertyInHierarchy(name);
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
        // Entity "com.acme.Order" and name "browse" give "com.acme.Order.browse". With no entity,
        // or an empty entity name, the result is just the view name.
        return entity != null && !Strings.isNullOrEmpty(entity.getFqn()) ? entity.getFqn() + '.' + name : name;
    }

    /**
     * Shares the entity and view file objects but builds a new ViewProperty for each property, so
     * edits to the copy's properties do not reach the source. A null source list stays null.
     */
    public View copyFrom(View otherView) {
        setEntity(otherView.entity);
        setName(otherView.name);
        setOverwrite(otherView.overwrite);
        setParentName(otherView.parentName);
        setXml(otherView.xml);
        setSystemProperties(otherView.systemProperties);
        setViewConfig(otherView.viewConfig);
        if (otherView.getProperties() == null) {
            this.properties = null;
        } else {
            this.properties = new ArrayList<>(otherView.getProperties().size() * 2);
            for (ViewProperty property : otherView.getProperties()) {
                this.properties.add(new ViewProperty(property));
            }
        }
        return this;
    }

    public int compareByName(View o) {
        return this.name.compareTo(o.name);
    }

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
        // View files are compared only by real path, so different ViewFile objects with the same
        // real path count as equal. hashCode does the same.
        Path p1 = viewConfig != null && viewConfig.getRealPath() != null ? viewConfig.getRealPath() : null;
        Path p2 = view.viewConfig != null && view.viewConfig.getRealPath() != null ? view.viewConfig.getRealPath() : null;
        return !(p1 != null ? !p1.equals(p2) : p2 != null);
    }

    @Override
    public int hashCode() {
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

    @Override
    public int compareTo(Object o) {
        // Orders by name only, and the unchecked cast throws ClassCastException for another type.
        return compareByName((View) o);
    }
}
