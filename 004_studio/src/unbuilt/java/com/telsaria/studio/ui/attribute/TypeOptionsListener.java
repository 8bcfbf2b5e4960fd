/*
 * Rebuilds the type combo box from the panel's getTypeOptions and keeps the current selection if
 * it is still offered, clearing it otherwise. The field is shown and required each time. The
 * exception is a transient attribute with no mapping type, which returns early.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;

import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;

import java.util.List;

class TypeOptionsListener implements PropertyListener {

    final AttributePropertiesPanel $host;

    TypeOptionsListener(AttributePropertiesPanel panel) {
        $host = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        if ($host.isTransient() && $host.attributeForm.getField("mappingType").getValue() == null) {
            return;
        }
        List<AttributeType> typeOptions = $host.getTypeOptions();
        AbstractSelect typeField = (AbstractSelect) $host.attributeForm.getField("type");
        AttributeType typeValue = (AttributeType) typeField.getValue();
        $host.attributeForm.setFieldVisible(typeField, true);
        typeField.setRequired(true);
        // When the options already match the items, nothing is rebuilt and the selection stays as
        // it is.
        if (typeOptions.equals(typeField.getItemIds())) {
            return;
        }
        if (!typeField.getItemIds().isEmpty()) {
            typeField.removeAllItems();
        }

        for (AttributeType type : typeOptions) {
            typeField.addItem(type);
        }
        if (typeField.containsId(typeValue)) {
            typeField.setValue(typeValue);
        } else {
            typeField.setValue(null);
        }
    }
}
