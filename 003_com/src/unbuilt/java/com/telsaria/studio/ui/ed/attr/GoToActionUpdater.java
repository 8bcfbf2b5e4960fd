/*
 * On a mapping type change, refreshes the on-delete field using the entity's soft-delete flag and
 * keeps the type picker's goTo action in step. The action is removed for DATATYPE. For other
 * mappings on an existing attribute it is added once if missing, and its button starts disabled.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;
import com.vaadin.ui.Button;

class GoToActionUpdater implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    GoToActionUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        EntityAttribute.MappingType newMappingType = (EntityAttribute.MappingType) property.getValue();
        panel.updateOnDeleteField(panel.entity.isSoftDeleteEx(), newMappingType);
        LookupPickerField field = (LookupPickerField) panel.form.getField("type");

        if (newMappingType == EntityAttribute.MappingType.DATATYPE) {
            field.removeAction("goTo");
        } else if (!panel.newAttribute && field.getAction("goTo") == null) {
            field.addAction(panel.fieldListener);
            Button goToActionButton = ((LookupPickerField) panel.form.getField("type")).getActionButton("goTo");
            // The button is looked up by name and may be absent, hence the null check.
            if (goToActionButton != null) {
                goToActionButton.setEnabled(false);
            }
        }
    }
}
