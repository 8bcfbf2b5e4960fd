/*
 * Models a named view over an entity: its own property list plus an optional parent view, found by
 * name, that forms an inheritance chain. getParent resolves that name through the owning entity
 * and, when the entity replaces a parent entity, through that parent. isSystemPropertiesEx,
 * findPropertyRecursive and collectProperties all walk the chain through getParent.
 * collectProperties flattens the chain into one list ordered from the root ancestor down to this
 * view. Copying and equality treat the property list as owned data but share the entity and config
 * by reference.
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
     * Reserved view names; isSystem reports a view carrying either one, and collectProperties
     * treats a _local ancestor specially.
     */
    public static final String LOCAL_VIEW_NAME = "_local";
    public static final String MINIMAL_VIEW_NAME = "_minimal";

    public static final String NAME = "name";
    public static final String CLASS_FQN = "classFqn";
    public static final String ENTITY = "entity";
    public static final String PARENT_NAME = "parentName";
    public static final String OVERWRITE = "overwrite";
    public static final String SYSTEM_PROPERTIES = "systemProperties";
    public static final String VIEW_CONFIG = "viewConfig";
    public static final String PROPERTIES = "properties";

    private EntityDescriptor entity;
    private String name;
    private String parentName;
    private boolean overwrite;
    private boolean systemProperties;
    /**
     * Never null after any constructor, but setProperties and copyFrom may set it to null.
     */
    private List<ViewProperty> properties;
    private String xml;
    private XmlSource viewConfig;

    public View() {
        properties = new ArrayList<>();
    }

    /**
     * Initializes the list first, though copyFrom then replaces it with a copy of the other view's
     * list.
     */
    public View(View view) {
        properties = new ArrayList<>();
        copyFrom(view);
    }

    public View(String name, String parentName) {
        this.name = name;
        this.parentName = parentName;
        this.properties = new ArrayList<>();
    }

    public XmlSource getViewConfig() {
        return viewConfig;
    }

    public void setViewConfig(XmlSource viewConfig) {
        this.viewConfig = viewConfig;
    }

    @Nullable
    public View getParent() {
        View parent = null;

        // Without an entity no name can be resolved, so a detached view has no parent.
        if (entity == null) {
            return null;
        }

        // A blank parentName means no parent. A view naming itself as parent gets none unless its
        // entity replaces a parent entity.
        if (StringUtils.isBlank(parentName) ||
                parentName.equals(name) && !(entity.isReplaceParent() && entity.getParent() != null)) {
            //do nothing
        } else if (parentName.equals(name) && entity.isReplaceParent() && entity.getParent() != null) {
            // Same name under a replacing entity: the parent is the like-named view of the
            // replaced entity, e.g. a _local extending the base entity's _local.
            parent = entity.getParent().findView(parentName);
        } else {
            // Otherwise the name is looked up in the own entity first; only if that fails and the
            // entity replaces a parent entity is the replaced entity searched.
            parent = entity.findView(parentName);
            if (parent != null) {
                // do nothing
            } else if (entity.isReplaceParent() && entity.getParent() != null) {
                View parentParent = entity.getParent().findView(parentName);
                if (parentParent != null) {
                    parent = parentParent;
                }
            }
        }

        return parent;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public EntityDescriptor getEntity() {
        return entity;
    }

    public void setEntity(EntityDescriptor entity) {
        this.entity = entity;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isSystemPropertiesEx() {
        View parent = getParent();
        // True if this view or any ancestor sets systemProperties; the recursion stops at the
        // first view without a parent.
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
        return MINIMAL_VIEW_NAME.equals(name) || LOCAL_VIEW_NAME.equals(name);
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

    public List<ViewProperty> collectProperties(Project project) {
        List<ViewProperty> allProperties = new ArrayList<>();

        // System attribute names come first, each added as a bare ViewProperty holding only a
        // name.
        if (isSystemPropertiesEx()) {
            for (EntityAttribute attribute : entity.getAllAttributes()) {
                if (attribute.isSystem()) {
                    ViewProperty viewProperty = new ViewProperty();
                    viewProperty.setName(attribute.getName());
                    allProperties.add(viewProperty);
                }
            }
        }

        List<View> views = new ArrayList<>();
        View parent = getParent();
        // Collects ancestors nearest first, e.g. a chain own -> A -> _local yields [A, _local].
        while (parent != null) {
            views.add(parent);
            parent = parent.getParent();
        }

        View localView = null;
        // Iterating from the end adds the root's properties first, so the result reads _local,
        // then A, then this view's own list; duplicates are not removed.
        ListIterator iterator = views.listIterator(views.size());
        while (iterator.hasPrevious()) {
            View view = (View) iterator.previous();
            allProperties.addAll(view.getProperties());
            if (LOCAL_VIEW_NAME.equals(view.getName())) {
                localView = view;
            }
        }

        allProperties.addAll(properties);

        // When the chain reaches a _local view, the datatype and enum attributes of every project
        // entity that replaces that view's entity are appended. Entities are matched by reference
        // equality.
        if (localView != null) {
            for (EntityDescriptor entityDescriptor : project.getEntities()) {
                if (entityDescriptor.getParent() == localView.getEntity() && entityDescriptor.isReplaceParent()) {
                    for (EntityAttribute attribute : entityDescriptor.getAttributes()) {
                        if (attribute.isDatatype() || attribute.isEnum()) {
                            ViewProperty viewProperty = new ViewProperty();
                            viewProperty.setName(attribute.getName());
                            allProperties.add(viewProperty);
                        }
                    }
                }
            }
        }

        return allProperties;
    }

    @Nullable
    public ViewProperty findProperty(String name) {
        // Searches only this view's own list; findPropertyRecursive extends the search to
        // ancestors.
        for (ViewProperty property : properties) {
            if (property.getName().equals(name)) return property;
        }
        return null;
    }

    /**
     * Returns the nearest match walking up the parent chain, or null if no view in the chain has
     * the name.
     */
    public ViewProperty findPropertyRecursive(String name) {
        ViewProperty property = findProperty(name);

        if (property == null) {
            View parent = getParent();
            if (parent != null) {
                property = parent.findPropertyRecursive(name);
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
        // Qualifies the name with the entity's fqn when present, e.g. com.x.Order and _local give
        // com.x.Order._local; otherwise returns the bare name.
        return entity != null && !Strings.isNullOrEmpty(entity.getFqn()) ? entity.getFqn() + "." + name : name;
    }

    /**
     * Shares entity, xml and viewConfig with other but deep-copies each ViewProperty, so editing
     * this view's properties leaves other untouched; a null list stays null.
     */
    public View copyFrom(View other) {
        setEntity(other.entity);
        setName(other.name);
        setOverwrite(other.overwrite);
        setParentName(other.parentName);
        setXml(other.xml);
        setSystemProperties(other.systemProperties);
        setViewConfig(other.viewConfig);

        if (other.getProperties() == null) {
            properties = null;
        } else {
            properties = new ArrayList<>(other.getProperties().size() * 2);
            for (ViewProperty viewProperty : other.getProperties()) {
                properties.add(new ViewProperty(viewProperty));
            }
        }

        return this;
    }

    public int compareByName(View other) {
        // Plain String order on names, e.g. _local sorts before _minimal.
        return name.compareTo(other.name);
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
        // The config is compared by its real path only, with a null config and a null path both
        // treated as null.
        Path path = viewConfig == null || viewConfig.getRealPath() == null ? null : viewConfig.getRealPath();
        Path oPath = view.viewConfig == null || view.viewConfig.getRealPath() == null ? null : view.viewConfig.getRealPath();
        return !(path != null ? !path.equals(oPath) : oPath != null);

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
        // Mirrors equals by hashing only the config's real path.
        result = 31 * result + (viewConfig != null ? (viewConfig.getRealPath() != null ? viewConfig.getRealPath().hashCode() : 0) : 0);
        return result;
    }


    @Override
    public int compareTo(Object o) {
        // Unchecked cast; a non-View argument throws ClassCastException.
        return compareByName((View) o);
    }

}
