/*
 * DOM model of a view element: the owning entity is given either by class name or by entity name,
 * an optional extends attribute names a parent view, and property sub-tags list the view's
 * attributes. Parent lookup resolves the owning entity, then asks the enclosing Views element for
 * a view of that entity with the extends name, so parents are found only among sibling views in
 * the same file. belongsTo and getOwnerString work on the raw attribute text rather than resolved
 * entities.
 */
package com.telsaria.studio.backend.dom.view;

import com.telsaria.studio.backend.dom.query.EntityResolver;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.screen.dommodel.resolver.EntityFqnResolver;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.psi.PsiClass;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.NameValue;
import com.intellij.util.xml.SubTagList;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public abstract class ViewItem implements PropertyHolder {

    @Attribute("class")
    @Convert(EntityFqnResolver.class)
    public abstract GenericAttributeValue<Entity> getEntityByClass();

    @Attribute("entity")
    @Convert(EntityResolver.class)
    public abstract GenericAttributeValue<Entity> getEntityByName();

    @Attribute("extends")
    public abstract GenericAttributeValue<String> getParentViewName();

    @NameValue
    @Attribute("name")
    public abstract GenericAttributeValue<String> getName();

    @Attribute("overwrite")
    public abstract GenericAttributeValue<Boolean> getOverwrite();

    @Attribute("systemProperties")
    public abstract GenericAttributeValue<Boolean> getSystemProperties();

    @Override
    @SubTagList("property")
    public abstract List<PropertyItem> getProperties();

    /**
     * Returns null when extends is blank, when no entity attribute yields a resolved Entity, or
     * when the parent element is not Views.
     */
    public ViewItem getParentViewItem() {
        String parentValue = getParentViewName().getValue();
        if (StringUtils.isBlank(parentValue)) return null;
        Entity nameValue = null;
        // The entity attribute wins when both exist; if it exists but does not resolve, the class
        // attribute is not tried and the result is null.
        if (getEntityByName().exists()) nameValue = getEntityByName().getValue();
        else if (getEntityByClass().exists()) nameValue = getEntityByClass().getValue();
        if (nameValue == null) return null;
        DomElement parent = getParent();
        return (parent instanceof Views) ? ((Views) parent).findView(nameValue, parentValue) : null;
    }

    public boolean belongsTo(PsiClass entityClass) {
        // Either match is enough: the class text against the qualified class name, or the entity
        // text against the name MetadataUtil derives for the class.
        return (getEntityByClass().exists() && getEntityByClass().getStringValue().equals(entityClass.getQualifiedName())) ||
                (getEntityByName().exists() && getEntityByName().getStringValue().equals(MetadataUtil.getEntityName(entityClass)));
    }

    @Override
    public String toString() {
        return getName().exists() ? getName().getValue() : super.toString();
    }

    @Nullable
    public PropertyItem getProperty(final String name) {
        for (PropertyItem propertyItem : getProperties()) {
            // Returns the first property with that name, in tag order; name must be non-null
            // because equals is called on it.
            if (name.equals(propertyItem.getName().getValue())) return propertyItem;
        }
        return null;
    }

    @Nullable
    public String getOwnerString() {
        // Prefers the entity attribute's text over the class attribute's text, without resolving
        // either.
        if (getEntityByName().exists()) return getEntityByName().getStringValue();
        if (getEntityByClass().exists()) return getEntityByClass().getStringValue();
        return null;
    }
}
