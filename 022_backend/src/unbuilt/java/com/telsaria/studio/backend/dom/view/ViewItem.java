/*
 * Maps a view element to a DOM model whose owning entity comes from either an entity attribute or
 * a class attribute, each converted to an Entity. Helpers find the parent view named in "extends"
 * through the enclosing Views container, test ownership against a PsiClass, and look up properties
 * by name.
 */
package com.telsaria.studio.backend.dom.view;

import com.telsaria.studio.backend.dom.query.EntityResolver;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.screen.dommodel.resolver.EntityFqnResolver;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.psi.PsiClass;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.NameValue;
import com.intellij.util.xml.SubTagList;

import java.util.List;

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

    @Override
    public abstract Views getParent();

    /**
     * The parent is searched in the enclosing Views by owner entity plus the extends name; without
     * either, null is returned.
     */
    public ViewItem getParentViewItem() {
        if (getParentViewName().exists()) {
            Views rootViews = getParent();


            Entity ownerEntity = null;

            // The entity attribute wins over class when both are present. An attribute that exists
            // but fails to convert leaves ownerEntity null, which the check below catches.
            if (getEntityByName().exists()) {
                ownerEntity = getEntityByName().getValue();
            } else if(getEntityByClass().exists()) {
                ownerEntity = getEntityByClass().getValue();
            }

            if (ownerEntity == null) {
                return null;
            }
            return rootViews.findView(ownerEntity, getParentViewName().getValue());
        }
        return null;
    }

    /**
     * Compares raw attribute text, so a match does not need the converters to resolve. The class
     * attribute is matched against the qualified name, and the entity attribute against the
     * metadata entity name.
     */
    public boolean belongsTo(PsiClass pc) {
        return (getEntityByClass().exists() && getEntityByClass().getStringValue().equals(pc.getQualifiedName())) ||
                (getEntityByName().exists() && getEntityByName().getStringValue().equals(MetadataUtil.getEntityName(pc)));
    }

    @Override
    public String toString() {
        // Without a name attribute, this falls back to Object's default representation.
        return getName().exists() ? getName().getValue() : super.toString();
    }

    @Nullable
    public PropertyItem getProperty(String name) {
        // Linear scan that returns the first property with an equal name, so later duplicates are
        // never returned. The name argument must be non-null.
        for (PropertyItem propertyItem : getProperties()) {
            if (name.equals(propertyItem.getName().getValue())) {
                return propertyItem;
            }
        }
        return null;
    }

    @Nullable
    public String getOwnerString() {
        // Same precedence as getParentViewItem, but returns the unresolved attribute text.
        if (getEntityByName().exists()) {
            return getEntityByName().getStringValue();
        } else if (getEntityByClass().exists()) {
            return getEntityByClass().getStringValue();
        }
        return null;
    }
}
