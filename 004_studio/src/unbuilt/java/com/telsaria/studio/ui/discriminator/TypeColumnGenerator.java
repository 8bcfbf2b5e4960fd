/*
 * Table column generator that renders each attribute's type as a label and keeps that label
 * current. For each generated cell, it strips the listeners from the row's type property and
 * attaches one TypeLabelListener that rewrites the label via typeDescription. The text is the enum
 * class name for an ENUM attribute whose type is an EnumDefinition, otherwise ObjectUtils.toString
 * of the type, or null when the item or its bean is missing.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.attribute.AttributeContainer;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.AbstractProperty;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.util.ArrayList;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

class TypeColumnGenerator implements Table.ColumnGenerator {
    final EntityPropertiesPanel panel;

    TypeColumnGenerator(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    public Component createLabel(Table source, Object itemId, Object columnId) {
        final Label label = new Label();
        Property property = source.getContainerProperty(itemId, "type");
        label.setValue(typeDescription(itemId));
        if (property instanceof AbstractProperty) {
            AbstractProperty valueProperty = (AbstractProperty) property;
            // Listeners are copied before removal so the loop does not change the collection it
            // iterates. Clearing them stops labels from earlier renders of the row being updated,
            // leaving one live label per property.
            for (ValueChangeListener listener : new ArrayList<ValueChangeListener>(valueProperty.getListeners(Field.ValueChangeEvent.class)))
                valueProperty.removeValueChangeListener(listener);
            valueProperty.addValueChangeListener(new TypeLabelListener(this, label, itemId));
        }
        return label;
    }

    @Nullable
    final String typeDescription(Object itemId) {
        BeanItem<Attribute> attributeItem = ((AttributeContainer) panel.attributeContainer).getItem(itemId);
        if (attributeItem != null) {
            Attribute attribute = attributeItem.getBean();
            if (attribute != null) {
                if (attribute.getMappingType() == MappingType.ENUM
                        && (attribute.getType() instanceof EnumDefinition)) {
                    return ((EnumDefinition) attribute.getType()).getClassName();
                } else {
                    // ObjectUtils.toString turns a null type into an empty string rather than
                    // null.
                    return ObjectUtils.toString(attribute.getType());
                }
            }
        }
        return null;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        return createLabel(source, itemId, columnId);
    }
}
