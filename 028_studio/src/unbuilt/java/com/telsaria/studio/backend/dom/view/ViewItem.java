/*
 * Maps a "view" tag: the entity it describes, given either by an entity-name attribute or by a
 * class attribute holding the fully qualified name, plus its name, the view it extends and its
 * nested property tags. The helpers resolve this identity: getParentViewItem looks up the extended
 * view through the parent Views element, belongsTo tests a PsiClass, and getOwnerString returns
 * the raw entity reference. getParentViewItem and getOwnerString use the entity attribute first
 * when both are present.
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

    @Attribute("name")
    @NameValue
    public abstract GenericAttributeValue<String> getName();

    @Attribute("overwrite")
    public abstract GenericAttributeValue<Boolean> getOverwrite();

    @Attribute("systemProperties")
    public abstract GenericAttributeValue<Boolean> getSystemProperties();

    @SubTagList("property")
    @Override
    public abstract List<PropertyItem> getProperties();

    @Override
    public abstract Views getParent();

    /**
     * Only the same entity is searched: for extends="base" on a view of entity "sales_Order", it
     * returns the view named "base" for that entity in the same Views root, or null if there is no
     * extends, no resolvable entity or no such view.
     */
    public ViewItem getParentViewItem() {
        String parentName = getParentViewName().getValue();
        if (StringUtils.isNotBlank(parentName)) {
            Views root = getParent();
            Entity entity = null;
            if (getEntityByName().exists()) {
                entity = getEntityByName().getValue();
            } else if (getEntityByClass().exists()) {
                entity = getEntityByClass().getValue();
            }
            if (entity == null) {
                return null;
            }
            return root.findView(entity, parentName);
        }
        return null;
    }

    public boolean belongsTo(PsiClass pc) {
        // A match on either attribute suffices: class is compared with the qualified name, entity
        // with the name MetadataUtil derives for the class.
        return (getEntityByClass().exists() && getEntityByClass().getStringValue().equals(pc.getQualifiedName())
                || getEntityByName().exists() && getEntityByName().getStringValue().equals(MetadataUtil.getEntityName(pc)));
    }

    public String toString() {
        return getName().exists() ? getName().getValue() : super.toString();
    }

    @Nullable
    public PropertyItem getProperty(String name) {
        for (PropertyItem property : getProperties()) {
            // Returns the first property with that name; name must not be null since equals is
            // called on it.
            if (name.equals(property.getName().getValue()))
                return property;
        }
        return null;
    }

    @Nullable
    public String getOwnerString() {
        if (getEntityByName().exists()) {
            return getEntityByName().getStringValue();
        } else if (getEntityByClass().exists()) {
            return getEntityByClass().getStringValue();
        }
        return null;
    }

}
