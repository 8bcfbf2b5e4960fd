/*
 * Syncs the type combo box with panel.getAvailableTypes and makes it enabled and required. Items
 * no longer available are removed and missing ones are added through panel.addTypeItem. The old
 * selection is restored if it is still offered, otherwise it is cleared.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;

import java.util.ArrayList;
import java.util.List;

class TypeItemsUpdater implements PropertyListener {

    private String mappingName;
    final AttributePropertiesPanel panel;

    public TypeItemsUpdater(AttributePropertiesPanel attributePropertiesPanel, String mappingName) {
        panel = attributePropertiesPanel;
        this.mappingName = mappingName;
    }

    @Override
    public void propertyChanged(Property property) {
        Object mappingType = panel.attributeForm.getField("mappingType").getValue();
        // A transient field without a mapping type is skipped. When mappingName is "owner", the
        // refresh runs only under MAPPED_BY.
        if ((!panel.isTransientField() || mappingType != null) && (!"owner".equals(mappingName) || mappingType == MappingType.MAPPED_BY)) {
            List<AttributeType> types = panel.getAvailableTypes();
            AbstractSelect typeSelect = (AbstractSelect) panel.attributeForm.getField("type");
            AttributeType oldType = (AttributeType) typeSelect.getValue();
            panel.attributeForm.setFieldEnabled(typeSelect, true);
            typeSelect.setRequired(true);
            // The list equals the item ids only when they come back as a List in the same order.
            // On a match nothing changes, not even the selection.
            if (types.equals(typeSelect.getItemIds()))
                return;
            // The loop iterates over a copy because items are removed from the live collection as
            // it runs.
            for (Object type : new ArrayList<>(typeSelect.getItemIds())) {
                if (!types.contains(type))
                    typeSelect.removeItem(type);
            }
            for (AttributeType type : types) {
                if (!typeSelect.getItemIds().contains(type))
                    panel.addTypeItem(typeSelect, type, new ArrayList<>(types));
            }
            if (typeSelect.containsId(oldType))
                typeSelect.setValue(oldType);
            else
                typeSelect.setValue(null);
        }
    }
}
