/*
 * Presents one property entry of a view's XML-backed DOM configuration (a PropertyItem) as a
 * View$Property model object. getInstance caches one wrapper per XML tag through
 * CachedValuesManager, with the tag as the dependency, so repeated lookups for an unchanged tag
 * return the same wrapper. Getters and setters read and write the PropertyItem's DOM values.
 * getAttribute resolves the entity attribute by name against the parent property's entity or, for
 * top-level entries, the containing view's entity, and getEntity, isClass and isCollection build
 * on that result. copyFrom merges another property tree into this one: it adds or recursively
 * updates sub-properties by name, then undefines those the source lacks.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.view.PropertyHolder;
import com.telsaria.studio.backend.dom.view.PropertyItem;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider$Result;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ViewPsi$PropertyPsi extends View$Property {
    /**
     * Cache key under which each XML tag stores its wrapper; the class name prefix keeps it apart
     * from other cached values on the same tag.
     */
    private static final Key<CachedValue<ViewPsi$PropertyPsi>> KEY = Key.create(ViewPsi$PropertyPsi.class.getName() + ":CACHED_KEY");
    /**
     * The wrapped DOM element; it is package-visible so ViewPsi can undefine entries directly when
     * it deletes properties.
     */
    final PropertyItem configItem;

    public ViewPsi$PropertyPsi(PropertyItem config) {
        this.configItem = config;
    }

    public static ViewPsi$PropertyPsi getInstance(PropertyItem config) {
        // The element must already be bound to an XML tag, because the cache lives on the tag;
        // otherwise this throws a NullPointerException.
        XmlTag xmlTag = Objects.requireNonNull(config.getXmlTag());
        return (ViewPsi$PropertyPsi) CachedValuesManager.getCachedValue(xmlTag, KEY, () -> {
            // The wrapper is built from the DOM element looked up again for the tag, and it is
            // dropped once the tag changes.
            return CachedValueProvider$Result.create(new ViewPsi$PropertyPsi((PropertyItem) DomManager.getDomManager(xmlTag.getProject()).getDomElement(xmlTag)), new Object[]{xmlTag});
        });
    }

    @Nullable
    @Override
    public View$Property getSubProperty(String name) {
        // Does a linear scan over getSubProperties and returns the first entry whose name matches,
        // or null; name must be non-null because name.equals is called on it.
        return (View$Property) MetadataUtil.ra(() -> {
            Iterator iterator = this.getSubProperties().iterator();

            View$Property property;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                property = (View$Property) iterator.next();
            } while (!name.equals(property.getName()));

            return property;
        });
    }

    public View getView() {
        return (View) MetadataUtil.ra(() -> {
            // Returns null when no view name is set or the property has no entity type; otherwise
            // the view is looked up by name on that entity.
            String viewName = (String) this.configItem.getViewName().getValue();
            if (viewName == null) {
                return null;
            } else {
                Entity entity = this.getEntity();
                return entity == null ? null : entity.getView(viewName);
            }
        });
    }

    public void setView(View view) {
        MetadataUtil.wa(() -> {
            // Only the view's name is stored, so view must be non-null.
            this.configItem.getViewName().setValue(view.getName());
        });
    }

    private Project getProject() {
        XmlElement xmlElement = this.configItem.getXmlElement();
        return xmlElement != null ? xmlElement.getProject() : null;
    }

    public List<View$Property> getSubProperties() {
        return (List) MetadataUtil.ra(() -> {
            List<View$Property> subProperties = new ArrayList();
            // Child entries with a blank name are skipped, so an entry from configItem.addProperty
            // does not appear here until setName has been called on it.
            Iterator iterator = this.configItem.getProperties().iterator();

            while (iterator.hasNext()) {
                PropertyItem pi = (PropertyItem) iterator.next();
                if (StringUtils.isNotBlank((CharSequence) pi.getName().getValue())) {
                    subProperties.add(getInstance(pi));
                }
            }

            return subProperties;
        });
    }

    public void setSubProperties(List<View$Property> properties) {
        throw new UnsupportedOperationException();
    }

    public boolean isClass() {
        return (Boolean) MetadataUtil.ra(() -> {
            // True exactly when getAttribute resolves to an attribute whose type is an Entity.
            return this.getEntity() != null;
        });
    }

    public String getName() {
        return (String) MetadataUtil.ra(() -> {
            return (String) this.configItem.getName().getValue();
        });
    }

    public void setName(String name) {
        MetadataUtil.wa(() -> {
            this.configItem.getName().setValue(name);
        });
    }

    public String getViewName() {
        return (String) MetadataUtil.ra(() -> {
            return (String) this.configItem.getViewName().getValue();
        });
    }

    public void setViewName(String viewName) {
        MetadataUtil.wa(() -> {
            this.configItem.getViewName().setValue(viewName);
        });
    }

    public PropertyItem getConfigItem() {
        return this.configItem;
    }

    public boolean isCollection() {
        return (Boolean) MetadataUtil.ra(() -> {
            EntityAttribute attr = this.getAttribute();
            // An unresolved attribute or a missing cardinality both count as not a collection.
            if (attr == null) {
                return false;
            } else {
                EntityAttribute$Cardinality cardinality = attr.getCardinality();
                return cardinality != null && cardinality.isMany();
            }
        });
    }

    public Entity getEntity() {
        return (Entity) MetadataUtil.ra(() -> {
            EntityAttribute attribute = this.getAttribute();
            return attribute != null && attribute.getType() instanceof Entity ? (Entity) attribute.getType() : null;
        });
    }

    /**
     * Each lookup climbs one level. For a property "name" nested under "customer" in a view on
     * Order, the parent's getEntity resolves "customer" on Order and then looks up "name" on that
     * entity. The parent property takes precedence over the containing view. A parent whose entity
     * is null gives null.
     */
    @org.jetbrains.annotations.Nullable
    public EntityAttribute getAttribute() {
        EntityAttribute attr = null;
        View$Property parentProperty = this.getParentProperty();
        View parentView = this.getContainingView();
        String name = this.getName();
        // A blank or unset name cannot match any attribute, so resolution stops early.
        if (StringUtils.isBlank(name)) {
            return null;
        } else {
            if (parentProperty != null) {
                Entity parentPropertyEntity = parentProperty.getEntity();
                if (parentPropertyEntity == null) {
                    return null;
                }

                attr = parentPropertyEntity.getAttributeEx(name);
            } else if (parentView != null && parentView.getEntity() != null) {
                attr = parentView.getEntity().getAttributeEx(name);
            }

            return attr;
        }
    }

    private View$Property getParentProperty() {
        return (View$Property) MetadataUtil.ra(() -> {
            // Non-null only when the DOM parent is another property entry; then getContainingView
            // returns null.
            return this.configItem.getParent() instanceof PropertyItem ? getInstance((PropertyItem) this.configItem.getParent()) : null;
        });
    }

    private View getContainingView() {
        return (View) MetadataUtil.ra(() -> {
            return this.configItem.getParent() instanceof ViewItem ? ViewPsi.getInstance((ViewItem) this.configItem.getParent()) : null;
        });
    }

    public boolean isLazy() {
        return (Boolean) MetadataUtil.ra(() -> {
            Boolean b = (Boolean) this.configItem.getLazy().getValue();
            // An absent lazy value reads as false.
            return b != null && b;
        });
    }

    public void setLazy(boolean lazy) {
        MetadataUtil.wa(() -> {
            // False is written by undefining the value, so the XML holds the attribute only when
            // lazy is true.
            if (lazy) {
                this.configItem.getLazy().setValue(true);
            } else {
                this.configItem.getLazy().undefine();
            }

        });
    }

    public String getPath() {
        return (String) MetadataUtil.ra(() -> {
            PropertyHolder _parent = this.configItem.getParent();
            // A top-level entry gets an empty path. Any other parent is cast to PropertyItem, and
            // its getFqn becomes the path.
            return _parent instanceof ViewItem ? "" : getInstance((PropertyItem) _parent).getFqn();
        });
    }

    public String toString() {
        return this.getName();
    }

    public View$FetchType getFetchType() {
        return (View$FetchType) MetadataUtil.ra(() -> {
            return View$FetchType.findById((String) this.configItem.getFetch().getValue());
        });
    }

    public void setFetchType(View$FetchType fetchType) {
        MetadataUtil.wa(() -> {
            // A null fetch type removes the fetch value instead of writing an empty id.
            if (fetchType != null) {
                this.configItem.getFetch().setValue(fetchType.getId());
            } else {
                this.configItem.getFetch().undefine();
            }

        });
    }

    /**
     * Scalar values are copied first. The loop after that matches sub-properties by name: missing
     * ones are created through configItem.addProperty and filled recursively, and existing ones
     * are updated in place. Example: this has a and b, and from has b and c. Then c is added, b is
     * updated, and a is undefined.
     */
    public View$Property copyFrom(View$Property from) {
        this.setName(from.getName());
        this.setFetchType(from.getFetchType());
        this.setLazy(from.isLazy());
        this.setViewName(from.getViewName());
        Iterator iterator = from.getSubProperties().iterator();

        View$Property property;
        while (iterator.hasNext()) {
            property = (View$Property) iterator.next();
            View$Property subProperty = this.getSubProperty(property.getName());
            if (subProperty == null) {
                ViewPsi$PropertyPsi added = getInstance(this.configItem.addProperty());
                added.copyFrom(property);
            } else {
                subProperty.copyFrom(property);
            }
        }

        // This is a fresh listing, so newly added entries are included, and they survive because
        // the source has them.
        iterator = this.getSubProperties().iterator();

        while (iterator.hasNext()) {
            property = (View$Property) iterator.next();
            View$Property sourceProperty = from.getSubProperty(property.getName());
            if (sourceProperty == null) {
                ((ViewPsi$PropertyPsi) property).configItem.undefine();
            }
        }

        return this;
    }
}
