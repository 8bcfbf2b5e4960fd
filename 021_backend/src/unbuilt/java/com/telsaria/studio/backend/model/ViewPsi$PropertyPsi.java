/*
 * Presents one property element of a view's DOM tree as a View$Property model object, reading and
 * writing the underlying PropertyItem through MetadataUtil.ra and MetadataUtil.wa. Wrappers are
 * cached per XML tag, so repeated lookups of the same element give the same object until the tag
 * changes. The type of a property is resolved upward: a nested property asks its parent property
 * for its entity, and a top-level property asks its containing view. That entity is then searched
 * for an attribute of the same name. Sub-properties are wrapped lazily through the same cache, and
 * copyFrom rebuilds the whole subtree recursively.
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
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ViewPsi$PropertyPsi extends View$Property {

    /**
     * Cache key under which each XML tag stores its wrapper.
     */
    private static final Key<CachedValue<ViewPsi$PropertyPsi>> KEY =
            Key.create(ViewPsi$PropertyPsi.class.getName() + ":CACHED_KEY");

    private final PropertyItem configItem;

    public ViewPsi$PropertyPsi(PropertyItem item) {
        this.configItem = item;
    }

    /**
     * The tag must be non-null, or requireNonNull throws. The cached wrapper is built from the DOM
     * element that DomManager resolves for the tag rather than from the item passed in, and it is
     * recomputed whenever the tag changes.
     */
    public static ViewPsi$PropertyPsi getInstance(PropertyItem item) {
        XmlTag xmlTag = Objects.requireNonNull(item.getXmlTag());
        return CachedValuesManager.getCachedValue(xmlTag, KEY,
                () ->
                        CachedValueProvider$Result.create(new ViewPsi$PropertyPsi((PropertyItem) DomManager.getDomManager(xmlTag.getProject()).getDomElement(xmlTag)), xmlTag));
    }

    /**
     * Linear search over the non-blank-named children by exact name. It returns null when none
     * matches. A null code throws NullPointerException on the first child.
     */
    @Nullable
    @Override
    public View$Property getSubProperty(final String code) {
        return MetadataUtil.ra(() -> {
            for (View$Property prop : getSubProperties()) {
                if (code.equals(prop.getName())) {
                    return prop;
                }
            }
            return null;
        });
    }

    @Override
    public View getView() {
        // Returns null when the view-name attribute is unset or when this property does not
        // resolve to an entity. Otherwise the named view is looked up on that entity.
        return MetadataUtil.ra(() -> {
            String viewName = configItem.getViewName().getValue();
            if (viewName == null) return null;
            Entity entity = getEntity();
            if (entity == null) return null;
            return entity.getView(viewName);
        });
    }

    @Override
    public void setView(View view) {
        MetadataUtil.wa(() -> configItem.getViewName().setValue(view.getName()));
    }

    private Project getProject() {
        XmlElement xmlTag = configItem.getXmlElement();
        return xmlTag != null
                ? xmlTag.getProject()
                : null;
    }

    @Override
    public List<View$Property> getSubProperties() {
        // Children with a blank or missing name are skipped, so half-edited elements never appear
        // as sub-properties.
        return MetadataUtil.ra(() -> {
            List<View$Property> list = new ArrayList<>();
            for (PropertyItem itm : configItem.getProperties()) {
                if (StringUtils.isNotBlank(itm.getName().getValue())) {
                    list.add(getInstance(itm));
                }
            }
            return list;
        });
    }

    @Override
    public void setSubProperties(List<View$Property> properties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isClass() {
        // A property counts as a class when its attribute's type is an Entity rather than a plain
        // datatype.
        return MetadataUtil.ra(() -> null != getEntity());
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

    public PropertyItem getConfigItem() {
        return configItem;
    }

    @Override
    public boolean isCollection() {
        // True only when the resolved attribute has a cardinality that reports many. An unresolved
        // attribute or a missing cardinality gives false.
        return MetadataUtil.ra(() -> {
            EntityAttribute attribute = getAttribute();
            if (attribute == null) return false;
            EntityAttribute$Cardinality card = attribute.getCardinality();
            return card != null && card.isMany();
        });
    }

    @Override
    public Entity getEntity() {
        return MetadataUtil.ra(() -> {
            EntityAttribute attr = getAttribute();
            if (attr != null && attr.getType() instanceof Entity) {
                return (Entity) attr.getType();
            }
            return null;
        });
    }

    /**
     * Resolution needs a name first. For a nested property such as address under customer,
     * customer's entity is resolved recursively and then searched with getAttributeEx. For a
     * top-level property the containing view's entity is searched instead. It returns null when no
     * entity is found at any step.
     */
    @org.jetbrains.annotations.Nullable
    public EntityAttribute getAttribute() {
        EntityAttribute attribute = null;
        View$Property parentProperty = getParentProperty();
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

    private View$Property getParentProperty() {
        return MetadataUtil.ra(() -> {
            if (configItem.getParent() instanceof PropertyItem)
                return getInstance((PropertyItem) configItem.getParent());
            return null;
        });
    }

    private View getContainingView() {
        return MetadataUtil.ra(() -> {
            if (configItem.getParent() instanceof ViewItem)
                return ViewPsi.getInstance(((ViewItem) configItem.getParent()));
            return null;
        });
    }

    @Override
    public boolean isLazy() {
        // An absent lazy attribute reads as null and therefore as false.
        return Boolean.TRUE.equals(MetadataUtil.ra(() -> configItem.getLazy().getValue()));
    }

    @Override
    public void setLazy(boolean value) {
        // False removes the attribute instead of writing false, so the XML only ever carries lazy
        // when it is true.
        MetadataUtil.wa(() -> {
            if (value) configItem.getLazy().setValue(true);
            else configItem.getLazy().undefine();
        });
    }

    @Override
    public String getPath() {
        // A property directly under a view has the empty path. A nested property takes its parent
        // property's getFqn, so the path grows by one level per nesting depth.
        return MetadataUtil.ra(() -> {
            PropertyHolder holder = configItem.getParent();
            if (holder instanceof ViewItem)
                return "";
            ViewPsi$PropertyPsi parent = getInstance((PropertyItem) holder);
            return parent.getFqn();
        });
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public View$FetchType getFetchType() {
        // The stored fetch id is mapped back to the enum with findById.
        return MetadataUtil.ra(() -> View$FetchType.findById(configItem.getFetch().getValue()));
    }

    @Override
    public void setFetchType(View$FetchType fetchType) {
        // A null fetch type removes the attribute rather than storing an empty value.
        MetadataUtil.wa(() -> {
            if (fetchType != null) {
                configItem.getFetch().setValue(fetchType.getId());
            } else {
                configItem.getFetch().undefine();
            }
        });
    }

    /**
     * Scalar attributes are copied first. Every existing child element is then undefined, and one
     * new child is appended for each of the other property's sub-properties and filled
     * recursively. Blank-named sub-properties of the source are not copied, because
     * getSubProperties filters them out.
     */
    @Override
    public View$Property copyFrom(View$Property other) {
        setName(other.getName());
        setFetchType(other.getFetchType());
        setLazy(other.isLazy());
        setViewName(other.getViewName());
        configItem.getProperties().forEach(DomElement::undefine);
        for (View$Property prop : other.getSubProperties()) {
            getInstance(configItem.addProperty()).copyFrom(prop);
        }
        return this;
    }
}
