/*
 * Describes a named view of an Entity: an optional parent view name, overwrite and system-property
 * flags, a list of ViewProperty, its XML and the ModuleDocument2 it is configured in. getParent
 * resolves the parent on each call through the entity. isSystemPropertiesEx, collectProperties and
 * findPropertyInherited walk the chain it forms. getReference joins the entity's fully qualified
 * name with the view name. Views order by name, and copyFrom gives the copy its own ViewProperty
 * objects.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ViewDescriptor implements Referenceable, Comparable {

    /**
     * isSystem treats views with these two names as system views. collectProperties adds extra
     * attributes when an ancestor is named LOCAL.
     */
    public static final String LOCAL = "_local";
    public static final String MINIMAL = "_minimal";
    public static final String NAME = "name";
    public static final String CLASS_FQN = "classFqn";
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
     * Every constructor starts with an empty list. setProperties and copyFrom can set it to null,
     * and findProperty and collectProperties then throw NullPointerException.
     */
    private List<ViewProperty> properties;
    private String xml;
    private ModuleDocument2 viewConfig;

    public ViewDescriptor() {
        properties = new ArrayList<>();
    }

    public ViewDescriptor(ViewDescriptor another) {
        properties = new ArrayList<>();
        copyFrom(another);
    }

    public ViewDescriptor(String name, String parentName) {
        this.name = name;
        this.parentName = parentName;

        properties = new ArrayList<>();
    }

    public ModuleDocument2 getViewConfig() {
        return viewConfig;
    }

    public void setViewConfig(ModuleDocument2 viewConfig) {
        this.viewConfig = viewConfig;
    }

    @Nullable
    public ViewDescriptor getParent() {
        if (entity == null) {
            return null;
        }
        if (StringUtils.isBlank(parentName)) {
            return null;
        }
        if (parentName.equals(name)) {
            if (entity.isReplaceParent() && entity.getParent() != null) {
                return entity.getParent().findView(parentName);
            }
            return entity.findOtherView(parentName, this);
        } else {
            // A different parent name is first looked up among the views of this view's own
            // entity.
            ViewDescriptor result = entity.findView(parentName);
            if (result == null) {
                // find super parent view in target Entity
                if (entity.isReplaceParent() && entity.getParent() != null) {
                    return entity.getParent().findView(parentName);
                }
            }
            return result;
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

    public boolean isSystemPropertiesEx() {
        // Recursive: true when this view or any ancestor reached through getParent has
        // systemProperties set. For example, a view and its parent both false with a true
        // grandparent gives true.
        ViewDescriptor parent = getParent();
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
        // An exact, case-sensitive match on the two constant names.
        return MINIMAL.equals(name) || LOCAL.equals(name);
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
     * Collect all properties of the view and ancestors views
     */
    public List<ViewProperty> collectProperties(Project project) {
        // The result keeps this order: system attributes if enabled, then ancestor properties from
        // the farthest ancestor down, then this view's own properties, then any added attributes.
        // Duplicates are not removed, so a property named in both a parent and this view appears
        // twice.
        List<ViewProperty> res = new ArrayList<>();

        if (isSystemPropertiesEx()) {
            // Reaching this loop requires a non-null entity. getAllAttributes supplies the
            // attributes, and only those marked as system become bare ViewProperty entries holding
            // just a name.
            for (EntityAttribute attr : entity.getAllAttributes()) {
                if (attr.isSystem()) {
                    ViewProperty p = new ViewProperty();
                    p.setName(attr.getName());
                    res.add(p);
                }
            }
        }

        List<ViewDescriptor> parentViews = new ArrayList<>();
        ViewDescriptor parent = getParent();
        // Walks up through getParent, so parentViews goes from the nearest parent to the farthest
        // ancestor.
        while (parent != null) {
            parentViews.add(parent);
            parent = parent.getParent();
        }
        ViewDescriptor localViewDescriptor = null;
        // Iterates backwards so the farthest ancestor's properties come first. For a chain of this
        // view, then A, then B, the order is B's properties, then A's. If more than one ancestor
        // is named LOCAL, the one nearest this view is kept because it is visited last.
        for (ListIterator li = parentViews.listIterator(parentViews.size()); li.hasPrevious(); ) {
            ViewDescriptor previousParent = (ViewDescriptor) li.previous();
            res.addAll(previousParent.getProperties());
            if (LOCAL.equals(previousParent.getName())) {
                localViewDescriptor = previousParent;
            }
        }

        res.addAll(this.properties);

        if (localViewDescriptor != null) {
            // Only when the chain has a LOCAL view: this adds the datatype and enum attributes of
            // every project entity that replaces its parent and whose parent is that LOCAL view's
            // entity, using an identity comparison.
            for (Entity entity : project.getEntities()) {
                if (entity.getParent() == localViewDescriptor.getEntity() && entity.isReplaceParent()) {
                    for (EntityAttribute attr : entity.getAttributes()) {
                        if (attr.isDatatype() || attr.isEnum()) {
                            ViewProperty p = new ViewProperty();
                            p.setName(attr.getName());
                            res.add(p);
                        }
                    }
                }
            }
        }

        return res;
    }

    @Nullable
    public ViewProperty findProperty(String propertyName) {
        // Searches only this view's own list. A property with a null name in the list causes a
        // NullPointerException.
        for (ViewProperty property : properties) {
            if (property.getName().equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    public ViewProperty findPropertyInherited(String propertyName) {
        // Looks in this view first and then recurses up through getParent, so the nearest
        // definition wins. It returns null when no view in the chain has the property.
        ViewProperty property = findProperty(propertyName);
        if (property == null) {
            ViewDescriptor parent = getParent();
            if (parent != null) {
                property = parent.findPropertyInherited(propertyName);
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
        // For example, entity "com.x.Order" with view "browse" gives "com.x.Order.browse". With no
        // entity or an empty entity name, the result is just the view name.
        return entity != null && !Strings.isNullOrEmpty(entity.getFqn())
                ? entity.getFqn() + "." + name
                : name;
    }

    public ViewDescriptor copyFrom(ViewDescriptor src) {
        // Entity and viewConfig are shared with the source. Each ViewProperty is rebuilt through
        // its copy constructor, so editing a property of the copy leaves the source's list alone.
        setEntity(src.entity);
        setName(src.name);
        setOverwrite(src.overwrite);
        setParentName(src.parentName);
        setXml(src.xml);
        setSystemProperties(src.systemProperties);
        setViewConfig(src.viewConfig);
        if (src.getProperties() == null) {
            properties = null;
        } else {
            properties = new ArrayList<>(src.getProperties().size() * 2);
            for (ViewProperty property : src.getProperties()) {
                properties.add(new ViewProperty(property));
            }
        }
        return this;
    }

    public int compareByName(ViewDescriptor viewDescriptor) {
       // A null name on either view throws NullPointerException.
       return name.compareTo(viewDescriptor.name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewDescriptor that = (ViewDescriptor) o;

        if (overwrite != that.overwrite) return false;
        if (systemProperties != that.systemProperties) return false;
        if (entity != null ? !entity.equals(that.entity) : that.entity != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (parentName != null ? !parentName.equals(that.parentName) : that.parentName != null)
            return false;
        if (properties != null ? !properties.equals(that.properties) : that.properties != null)
            return false;
        if (xml != null ? !xml.equals(that.xml) : that.xml != null) return false;

        // View configs are compared by their real path, not by object equality. Two different
        // config objects at the same path count as equal, and a config with no path counts the
        // same as having no config.
        Path viewConfigUrl = (viewConfig != null && viewConfig.getRealPath() != null) ? viewConfig.getRealPath() : null;
        Path viewConfigThatUrl = (that.viewConfig != null && that.viewConfig.getRealPath() != null) ? that.viewConfig.getRealPath() : null;

        if (viewConfigUrl != null ? !viewConfigUrl.equals(viewConfigThatUrl) : viewConfigThatUrl != null)
            return false;

        return true;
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
        // Hashes the config's path, the same value equals compares, so equal views hash alike.
        result = 31 * result + (viewConfig != null && viewConfig.getRealPath() != null ? viewConfig.getRealPath().hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast to ViewDescriptor, so comparing with another type throws
        // ClassCastException.
        return compareByName((ViewDescriptor) o);
    }
}
