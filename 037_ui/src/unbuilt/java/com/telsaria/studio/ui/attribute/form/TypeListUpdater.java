/*
 * Refills the type selector with the data types the panel reports as applicable. It keeps the
 * selected type when that type is still offered and clears it otherwise. While the panel is
 * loading with no mapping type chosen, nothing happens. Otherwise the field is first shown and
 * made required.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;

import java.util.ArrayList;
import java.util.List;

class TypeListUpdater implements PropertyChangeHandler {

    final AttributePropertiesPanel panel;

    TypeListUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        if (panel.isLoading() && panel.bindingForm.getField("mappingType").getValue() == null) return;

        List applicableDataTypes = panel.getApplicableDataTypes();
        AbstractSelect typeField = (AbstractSelect) panel.bindingForm.getField("type");
        DataType previousValue = (DataType) typeField.getValue();
        panel.bindingForm.setFieldVisible(typeField, true);
        typeField.setRequired(true);

        // When the applicable list equals the current item ids, the rebuild is skipped and the
        // selection stays untouched.
        if (applicableDataTypes.equals(typeField.getItemIds())) {
            return;
        }

        if (!typeField.getItemIds().isEmpty()) {
            typeField.removeAllItems();
        }

        for (Object applicableType : applicableDataTypes) {
            DataType dataType = (DataType) applicableType;
            // Each call gets its own copy of the applicable list.
            panel.addTypeItem(typeField, dataType, new ArrayList(applicableDataTypes));
        }

        //retain previous value if possible
        if (typeField.containsId(previousValue))
            typeField.setValue(previousValue);
        else
            typeField.setValue(null);
    }
}
