/*
 * Renders each table row's attribute type as a label and keeps that label in step with later
 * changes to the row's type property. The text comes from the row's bean in the panel's attrs
 * container. Enum-mapped attributes show the enum class name, and all others show the type's
 * string form.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Enum;
import com.vaadin.data.Property;
import com.vaadin.data.util.AbstractProperty;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class TypeColumnGenerator implements Table.ColumnGenerator {

    /**
     * Read for its attrs container, which supplies the bean behind each row.
     */
    final EntityPropertiesPanel panel;

    TypeColumnGenerator(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Component generateCell(Table source, final Object itemId, Object columnId) {
        final Label label = new Label();
        Property type = source.getContainerProperty(itemId, "type");
        label.setValue(getTypeValue(itemId));
        // Only an AbstractProperty exposes its listener list, so a label for any other property
        // kind is set once and never refreshed.
        if (type instanceof AbstractProperty) {
            @SuppressWarnings("all")
            AbstractProperty abstractProperty = (AbstractProperty) type;
            // replace previously added listeners so only the current label is updated
            List valueChangeListeners = new ArrayList(abstractProperty.getListeners(Field.ValueChangeEvent.class));
            for (Object obj : valueChangeListeners) {
                abstractProperty.removeValueChangeListener((Property.ValueChangeListener) obj);
            }
            abstractProperty.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    label.setValue(getTypeValue(itemId));
                }
            });
        }
        return label;
    }

    @Nullable
    public final String getTypeValue(Object itemId) {
        BeanItem<EntityAttribute> instance = panel.attrs.getItem(itemId);
        if (instance != null) {
            EntityAttribute attr = instance.getBean();
            if (attr != null) {
                if (attr.getMappingType() == EntityAttribute.MappingType.ENUM && attr.getType() instanceof Enum) {
                    Enum curEnum = (Enum) attr.getType();
                    return curEnum.getClassName();
                } else {
                    return ObjectUtils.toString(attr.getType());
                }
            }
        }
        return null;
    }
}
