/*
 * Refreshes the panel's extends field on every value change, even during activation.
 */
package com.telsaria.studio.ui.sd.prop;

import com.vaadin.data.Property;

class RefreshListener implements Property.ValueChangeListener{
    final ScreenPropertiesPanel panel;

    RefreshListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        panel.updateExtendsField();
    }
}
