/*
 * Generates the type column of the attributes table: each cell is a label with the attribute's
 * type name, kept current by a listener on the row's "type" property. Type names come from the
 * bean in the panel's attribute container.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.ui.ed.attr.AttributeBeanContainer;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.AbstractProperty;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field.ValueChangeEvent;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.Table.ColumnGenerator;

import java.util.ArrayList;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

class TypeColumnGenerator implements Table.ColumnGenerator {
    final EntityPropertiesPanel window;

    TypeColumnGenerator(EntityPropertiesPanel panel) {
        window = panel;
    }

    public Component createTypeLabel(Table source, Object itemId, Object columnId) {
        final Label label = new Label();
        Property itemProperty = source.getContainerProperty(itemId, "type");
        label.setValue(typeName(itemId));
        // Only AbstractProperty exposes its listeners, so other property kinds get no refresh
        // listener here.
        if (itemProperty instanceof AbstractProperty) {
            final AbstractProperty property = (AbstractProperty) itemProperty;
            //remove previous before add a new listener
            for (Object listener : new ArrayList<>(property.getListeners(ValueChangeEvent.class))) {
                // Every value-change listener on the property is removed, not only earlier label
                // refreshers, so a regenerated cell leaves one listener pointing at the newest
                // label.
                property.removeValueChangeListener((ValueChangeListener) listener);
            }
            property.addValueChangeListener(new TypeLabelRefreshListener(this, label, itemId));
        }
        return label;
    }

    @Nullable
    final String typeName(Object itemId) {
        BeanItem<EntityAttribute> item = ((AttributeBeanContainer) window.attributeContainer).getItem(itemId);
        if (item != null) {
            EntityAttribute attribute = item.getBean();
            if (attribute != null) {
                // An enum attribute shows the enum's class name; any other type shows its
                // toString, and a null type gives "" from ObjectUtils.toString.
                if (attribute.getMappingType() == MappingType.ENUM
                        && attribute.getType() instanceof com.telsaria.studio.common.model.Enum) {
                    return ((com.telsaria.studio.common.model.Enum) attribute.getType()).getClassName();
                } else {
                    return ObjectUtils.toString(attribute.getType());
                }
            }
        }
        // Null when the container has no item for the id or the item has no bean.
        return null;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        return createTypeLabel(source, itemId, columnId);
    }
}
