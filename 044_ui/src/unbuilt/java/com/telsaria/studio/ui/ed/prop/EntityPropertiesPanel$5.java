package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.vaadin.data.Property;
import com.vaadin.data.util.AbstractProperty;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

/**
 * Builds the type column cell as a label that tracks the attribute's "type" property.
 */
class EntityPropertiesPanel$5 implements Table.ColumnGenerator {
    final EntityPropertiesPanel owner;

    EntityPropertiesPanel$5(EntityPropertiesPanel owner) {
        this.owner = owner;
    }

    public Component generateCell(Table source, Object itemId, Object columnId) {
        final Label label = new Label();
        Property prop = source.getContainerProperty(itemId, "type");
        label.setValue(this.getTypeValue(itemId));
        if (prop instanceof AbstractProperty) {
            AbstractProperty property = (AbstractProperty)prop;
            // drop listeners of previously generated cells so only this label follows the type
            Collection listeners = new ArrayList(property.getListeners(Field.ValueChangeEvent.class));
            Iterator iterator = listeners.iterator();

            while(iterator.hasNext()) {
                Property.ValueChangeListener value = (Property.ValueChangeListener)iterator.next();
                property.removeValueChangeListener(value);
            }

            // The label text is re-read through getTypeValue on each change, so enum types keep
            // showing their class name.
            property.addValueChangeListener(new Property.ValueChangeListener() {
                public void valueChange(Property.ValueChangeEvent event) {
                    label.setValue(getTypeValue(itemId));
                }
            });
        }

        return label;
    }

    /**
     * Returns null when the item or its bean is missing. Enum attributes give the enum class name.
     * Other types go through ObjectUtils.toString, which turns a null type into an empty string.
     */
    @Nullable
    final String getTypeValue(Object attrId) {
        BeanItem item = this.owner.attrs.getItem(attrId);
        EntityAttribute entityAttribute;
        return item != null && (entityAttribute = (EntityAttribute)item.getBean()) != null ? (entityAttribute.getMappingType() == MappingType.ENUM && entityAttribute.getType() instanceof com.telsaria.studio.backend.model.Enum ? ((com.telsaria.studio.backend.model.Enum)entityAttribute.getType()).getClassName() : ObjectUtils.toString(entityAttribute.getType())) : null;
    }
}
