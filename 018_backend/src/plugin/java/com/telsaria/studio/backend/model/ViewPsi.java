/*
 * Adapts a view definition held in an XML DOM element (ViewItem) to the View model, reading and
 * writing each attribute through that DOM element, with every access wrapped in MetadataUtil.ra or
 * MetadataUtil.wa. Wrappers are cached on their XML tag or element through CachedValuesManager, so
 * repeated lookups return the same object until the underlying XML changes. The nested PropertyPsi
 * wraps each property element the same way. Properties form a tree, and a property finds its
 * attribute and entity by walking up to its parent property or, at the top level, to its
 * containing view's entity. Boolean flags are written as true or removed when false, so an absent
 * attribute reads back as false.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.view.PropertyHolder;
import com.telsaria.studio.backend.dom.view.PropertyItem;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.common.model.View.FetchType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ViewPsi extends View {

    /**
     * User-data slot on the XML tag under which CachedValuesManager keeps the cached ViewPsi; the
     * class-qualified name keeps it apart from other keys on the same tag.
     */
    private static final Key<CachedValue<ViewPsi>> KEY = Key.create(ViewPsi.class.getName() + ":CACHED_KEY");
    /**
     * Resolved once from the XML file containing the tag at construction; setViewConfig can
     * replace it later, as copyFrom does for a source that is not a ViewPsi.
     */
    private ViewConfig viewConfig;
    private ViewItem configItem;

    /**
     * Private, so instances come only through getInstance, which calls this only when the tag is
     * non-null; the containing file is cast to XmlFile.
     */
    private ViewPsi(ViewItem configItem) {
        this.configItem = configItem;
        viewConfig = ViewConfig.getInstance(((XmlFile) configItem.getXmlTag().getContainingFile()));
    }

    // One instance per XML tag, cached until the tag changes
    public static synchronized ViewPsi getInstance(ViewItem item) {
        // Returns null when the item has no XML tag. Otherwise the provider runs only on a cache
        // miss, and because the result depends on xmlTag, any change to that tag drops the cached
        // wrapper so the next call builds a fresh ViewPsi.
        return MetadataUtil.ra(() -> {
            XmlTag xmlTag = item.getXmlTag();
            return xmlTag != null
                    ? CachedValuesManager.getCachedValue(xmlTag, KEY, () -> CachedValueProvider.Result.create(new ViewPsi(item), xmlTag))
                    : null;
        });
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
    public String getParentViewName() {
        // Reads the same attribute as getParentName.
        return MetadataUtil.ra(() -> configItem.getParentViewName().getValue());
    }

    @Override
    public Entity getEntity() {
        return MetadataUtil.ra(() -> {
            // The class-based entity reference wins over the name-based one; if neither is set,
            // the name-based value, possibly null, is returned.
            Entity value = configItem.getEntityByClass().getValue();
            if (value != null) {
                return value;
            }
            return configItem.getEntityByName().getValue();
        });
    }

    @Override
    public void setEntity(Entity entity) {
        // Writes to whichever form is currently in use. If the class-based reference is set, it is
        // overwritten and the name-based one is removed, so only one remains; otherwise the
        // name-based attribute is set.
        MetadataUtil.wa(() -> {
            if (configItem.getEntityByClass().getValue() != null) {
                configItem.getEntityByClass().setValue(entity);
                configItem.getEntityByName().undefine();
            } else {
                configItem.getEntityByName().setValue(entity);
            }
        });
    }

    @Override
    public boolean isOverwrite() {
        return MetadataUtil.ra(() -> {
            // A missing attribute yields null, which is read as false.
            Boolean value = configItem.getOverwrite().getValue();
            return value != null && value;
        });
    }

    @Override
    public void setOverwrite(boolean overwrite) {
        MetadataUtil.wa(() -> {
            // False removes the attribute instead of writing false; isOverwrite still reads false
            // because absence counts as false.
            if (!overwrite) {
                configItem.getOverwrite().undefine();
            } else {
                configItem.getOverwrite().setValue(true);
            }
        });
    }

    @Override
    public boolean isSystemProperties() {
        return MetadataUtil.ra(() -> {
            Boolean value = configItem.getSystemProperties().getValue();
            return value != null && value;
        });
    }

    @Override
    public void setSystemProperties(boolean systemProperties) {
        MetadataUtil.wa(() -> {
            // Same true-or-remove convention as setOverwrite.
            if (systemProperties) {
                configItem.getSystemProperties().setValue(true);
            } else {
                configItem.getSystemProperties().undefine();
            }
        });
    }

    @Override
    public String getName() {
        return MetadataUtil.ra(() -> configItem.getName().getValue());
    }

    @Override
    public void setName(String name) {
        MetadataUtil.wa(() -> configItem.getName().setValue(name));
    }

    @Override
    public boolean isSystem() {
        String name = getName();
        // A view is a system view only by name, and only these three names qualify.
        return "_minimal".equals(name) || "_local".equals(name)
                || "_base".equals(name);
    }

    @Override
    public String getParentName() {
        return MetadataUtil.ra(() -> configItem.getParentViewName().getValue());
    }

    @Override
    public void setParentName(String parentName) {
        MetadataUtil.wa(() -> configItem.getParentViewName().setValue(parentName));
    }

    @Override
    public List<Property> getProperties() {
        return MetadataUtil.ra(() -> {
            List<Property> list = new ArrayList<>();
            // Child elements with a blank or missing name are skipped, so the list can be shorter
            // than the number of property elements. Each wrapper comes from the cached
            // PropertyPsi.getInstance, so repeated calls return the same objects until an element
            // changes.
            for (PropertyItem item : configItem.getProperties()) {
                if (StringUtils.isNotBlank(item.getName().getValue())) {
                    list.add(PropertyPsi.getInstance(item));
                }
            }
            return list;
        });
    }

    @Override
    public void setProperties(List<Property> properties) {
        // The property list cannot be replaced as a whole; new entries are created through
        // addProperty.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public Property getProperty(String name) {
        // Linear search over the named properties in document order, so with duplicate names the
        // first match wins. A null name matches nothing and returns null.
        for (Property property : this.getProperties()) {
            if (property.getName().equals(name))
                return property;
        }
        return null;
    }

    @Override
    public Property getPropertyEx(String name) {
        // Falls back recursively up the getParent() chain and returns null when no view in the
        // chain defines the name.
        Property property  = getProperty(name);
        if (property == null) {
            View parent = getParent();
            if (parent != null) {
                property = parent.getPropertyEx(name);
            }
        }
        return property;
    }

    public ViewItem getConfigItem() {
        return configItem;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public View copyFrom(View view) {
        // Only checked when assertions are enabled; otherwise views from different configs are
        // copied without complaint.
        assert view.getViewConfig().equals(getViewConfig()) : "Unable to copy from view from another view config";
        if (view instanceof ViewPsi) {
            // When both sides are DOM-backed, the whole element is copied at the DOM level.
            MetadataUtil.wa(() -> configItem.copyFrom(((ViewPsi) view).configItem));
        } else {
            MetadataUtil.wa(() -> {
                // Existing property elements are removed first so properties of the old definition
                // do not survive alongside the copied ones.
                configItem.getProperties().forEach(DomElement::undefine);
                setEntity(view.getEntity());
                setName(view.getName());
                setOverwrite(view.isOverwrite());
                setParentName(view.getParentName());
                setSystemProperties(view.isSystemProperties());
                setViewConfig(view.getViewConfig());
                // Each source property becomes a new child element, which then copies the source's
                // attributes and sub-properties recursively.
                for (Property property : view.getProperties()) {
                    addProperty(property.getName()).copyFrom(property);
                }
            });
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Equality requires both the superclass equality and the same underlying DOM item.
        return super.equals(o) && ((ViewPsi) o).configItem.equals(this.configItem);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes in the DOM item's hash with the usual 31 multiplier, matching the extra condition
        // in equals.
        result = 31 * result + (this.configItem != null ? this.configItem.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(View view) {
        // Views are ordered by name alone.
        return this.getName().compareTo(view.getName());
    }

    public PropertyPsi addProperty(String name) {
        // Creates a new property element under this view, wraps it and names it; the returned
        // wrapper can be filled further, as copyFrom does.
        PropertyPsi instance = PropertyPsi.getInstance(this.configItem.addProperty());
        instance.setName(name);
        return instance;
    }

    public static class PropertyPsi extends View.Property {

        /**
         * Separate slot from ViewPsi's key, so view and property wrappers never share a cache
         * entry.
         */
        private static final Key<CachedValue<PropertyPsi>> KEY = Key.create(PropertyPsi.class.getName() + ":CACHED_KEY");
        private final PropertyItem configItem;

        public PropertyPsi(PropertyItem configItem) {
            this.configItem = configItem;
        }

        // One instance per XML element, cached until the element changes
        public static synchronized PropertyPsi getInstance(PropertyItem item) {
            // Throws NullPointerException when the item has no XML element, unlike
            // ViewPsi.getInstance, which returns null for a missing tag. The cache is invalidated
            // whenever that element changes.
            return CachedValuesManager.getCachedValue(Objects.requireNonNull(item.getXmlElement()), KEY, () -> CachedValueProvider.Result.create(new PropertyPsi(item), item.getXmlElement()));
        }

        @Override
        @Nullable
        public Property getSubProperty(final String name) {
            return MetadataUtil.ra(() -> {
                for (Property property : getSubProperties()) {
                    // name must be non-null, since equals is called on it; only directly nested,
                    // named sub-properties are searched.
                    if (name.equals(property.getName()))
                        return property;
                }
                return null;
            });
        }

        @Override
        public View getView() {
            return MetadataUtil.ra(() -> {
                // Looks the referenced view up in this property's own entity, which is the type of
                // its attribute, not in the containing view's entity. The result is null if the
                // view name or that entity is missing.
                String value = configItem.getViewName().getValue();
                if (value == null) return null;
                Entity entity = getEntity();
                if (entity == null) return null;
                return entity.getView(value);
            });
        }

        @Override
        public void setView(final View view) {
            // Stores only the view's name; view must be non-null.
            MetadataUtil.wa(() -> configItem.getViewName().setValue(view.getName()));
        }

        private Project getProject() {
            XmlElement xmlElement = configItem.getXmlElement();
            // Null when the DOM element is not attached to any XML.
            return xmlElement != null ? xmlElement.getProject() : null;
        }

        @Override
        public List<Property> getSubProperties() {
            return MetadataUtil.ra(() -> {
                List<Property> list = new ArrayList<>();
                for (final PropertyItem item : configItem.getProperties()) {
                    // Same blank-name filter as ViewPsi.getProperties, applied one level down.
                    if (StringUtils.isNotBlank(item.getName().getValue()))
                        list.add(getInstance(item));
                }
                return list;
            });
        }

        @Override
        public void setSubProperties(List<Property> subProperties) {
            throw new UnsupportedOperationException();
        }

        public PropertyItem getConfigItem() {
            return this.configItem;
        }

        @Override
        public boolean isCollection() {
            return MetadataUtil.ra(() -> {
                // A property counts as a collection only when its attribute resolves and that
                // attribute's cardinality reports isMany; an unresolved attribute gives false.
                EntityAttribute attribute = getAttribute();
                if (attribute == null) return false;
                EntityAttribute.Cardinality card = attribute.getCardinality();
                return card != null && card.isMany();
            });
        }

        @org.jetbrains.annotations.Nullable
        public EntityAttribute getAttribute() {
            // Resolution walks the tree: a nested property looks its name up in its parent
            // property's entity, and a top-level one in its view's entity. For example, a
            // sub-property name under customer in a view of Order is looked up in the entity that
            // customer's attribute is typed with.
            EntityAttribute attribute = null;
            Property parentProperty = getParentProperty();
            View view = getContainingView();
            String name = getName();
            if (StringUtils.isBlank(name)) {
                return null;
            }
            if (parentProperty != null) {
                Entity entity = parentProperty.getEntity();
                if (entity == null) {
                    return null;
                }
                attribute = entity.getAttributeEx(name);
            } else if (view != null && view.getEntity() != null) {
                attribute = view.getEntity().getAttributeEx(name);
            }
            return attribute;
        }

        @Override
        public boolean isClass() {
            return MetadataUtil.ra(() -> getEntity() != null);
        }

        @Override
        public String getName() {
            return MetadataUtil.ra(() -> configItem.getName().getValue());
        }

        @Override
        public void setName(String name) {
            MetadataUtil.wa(() -> configItem.getName().setValue(name));
        }

        @Override
        public String getViewName() {
            return MetadataUtil.ra(() -> configItem.getViewName().getValue());
        }

        @Override
        public void setViewName(String viewName) {
            MetadataUtil.wa(() -> configItem.getViewName().setValue(viewName));
        }

        @Override
        public Entity getEntity() {
            return MetadataUtil.ra(() -> {
                EntityAttribute attribute = null;
                Property parentProperty = getParentProperty();
                View containingView = getContainingView();
                String name = getName();
                if (StringUtils.isBlank(name)) return null;
                if (parentProperty != null) {
                    Entity entity = parentProperty.getEntity();
                    if (entity == null) return null;
                    attribute = entity.getAttributeEx(name);
                } else if (containingView != null && containingView.getEntity() != null) {
                    attribute = containingView.getEntity().getAttributeEx(name);
                }
                if (attribute == null) {
                    return null;
                }
                // Only attributes whose type is an Entity yield a result; scalar-typed attributes
                // return null, which makes isClass false.
                if (attribute.getType() instanceof Entity) {
                    return (Entity) attribute.getType();
                }
                return null;
            });
        }

        private Property getParentProperty() {
            return MetadataUtil.ra(() -> {
                // The parent element is either a property or a view; a property parent gives its
                // cached wrapper, anything else gives null.
                if (configItem.getParent() instanceof PropertyItem) {
                    return getInstance((PropertyItem) configItem.getParent());
                }
                return null;
            });
        }

        private View getContainingView() {
            return MetadataUtil.ra(() -> {
                // Goes through ViewPsi.getInstance, so the containing view is the same cached
                // instance that lists this property.
                if (configItem.getParent() instanceof ViewItem) {
                    return ViewPsi.getInstance((ViewItem) configItem.getParent());
                }
                return null;
            });
        }

        @Override
        public boolean isLazy() {
            return MetadataUtil.ra(() -> {
                Boolean value = configItem.getLazy().getValue();
                // Same null-as-false reading as the view flags.
                return value != null && value;
            });
        }

        @Override
        public void setLazy(boolean lazy) {
            MetadataUtil.wa(() -> {
                if (lazy) {
                    configItem.getLazy().setValue(true);
                } else {
                    configItem.getLazy().undefine();
                }
            });
        }

        @Override
        public String getPath() {
            return MetadataUtil.ra(() -> {
                // Top-level properties have an empty path; a nested one uses its parent's fully
                // qualified name. Any parent that is not a view is cast to PropertyItem.
                PropertyHolder parent = configItem.getParent();
                if (parent instanceof ViewItem)
                    return "";
                return getInstance((PropertyItem) parent).getFqn();
            });
        }

        @Override
        public String toString() {
            return getName();
        }

        @Override
        public FetchType getFetchType() {
            // The stored attribute value is turned into a FetchType by FetchType.findById.
            return MetadataUtil.ra(() -> FetchType.findById(configItem.getFetch().getValue()));
        }

        @Override
        public void setFetchType(FetchType type) {
            MetadataUtil.wa(() -> {
                // A null fetch type removes the attribute rather than storing an empty value.
                if (type != null) {
                    configItem.getFetch().setValue(type.getId());
                } else {
                    configItem.getFetch().undefine();
                }
            });
        }

        @Override
        public Property copyFrom(Property property) {
            // Scalar attributes are copied first, then the existing sub-property elements are
            // removed and each source sub-property is rebuilt as a new child. The recursion
            // follows the depth of the source tree.
            setName(property.getName());
            setFetchType(property.getFetchType());
            setLazy(property.isLazy());
            setViewName(property.getViewName());
            configItem.getProperties().forEach(DomElement::undefine);
            for (Property subProperty : property.getSubProperties()) {
                getInstance(configItem.addProperty()).copyFrom(subProperty);
            }
            return this;
        }
    }
}
