package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.vaadin.data.Property;

/**
 * Passes the new soft-delete flag to every attribute panel, then refreshes each panel's inverse
 * on-delete field.
 */
class EntityPropertiesPanel$SoftDeleteChangeListener implements Property.ValueChangeListener {

    final EntityPropertiesPanel panel;

    EntityPropertiesPanel$SoftDeleteChangeListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        boolean softDeleteValue = (Boolean) event.getProperty().getValue();
        for (AttributePropertiesPanel panel: this.panel.attributePanels.values()) {
            panel.changeSoftDelete(softDeleteValue, null);
            panel.changeOnDeleteInverseField(null);
        }
    }
}
