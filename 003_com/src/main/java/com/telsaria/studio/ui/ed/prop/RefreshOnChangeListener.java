/*
 * On a value change outside panel activation, asks the panel to update its generate-DDL field,
 * passing false.
 */
package com.telsaria.studio.ui.ed.prop;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

class RefreshOnChangeListener implements ValueChangeListener {
    final EntityPropertiesPanel window;

    RefreshOnChangeListener(EntityPropertiesPanel panel) {
        window = panel;
    }


    @Override
    public void valueChange(ValueChangeEvent property) {
        // Changes made while the panel is activating are ignored.
        if (window.activating) return;
        window.updateGenerateDdlField(false);
    }
}
