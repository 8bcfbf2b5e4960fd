/*
 * Applies one checkbox value to every attribute panel held by the entity properties panel. Each
 * panel first gets changeSoftDelete with the new boolean and a null second argument, then
 * changeOnDeleteInverseField with null.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;

class ToggleAllListener implements ValueChangeListener {
    final EntityPropertiesPanel panel;

    ToggleAllListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The cast unboxes the value, so a null property value throws a NullPointerException here.
        final boolean val = (Boolean) event.getProperty().getValue();
        for (AttributePropertiesPanel attributeEditor : panel.attributePanels.values()) {
            attributeEditor.changeSoftDelete(val, null);
            attributeEditor.changeOnDeleteInverseField(null);
        }
    }
}
