/*
 * On a value change outside panel activation, writes the fields back to the model, recomputes
 * inheritance with argument false, then updates styles, in that order.
 */
package com.telsaria.studio.ui.sd.prop;

import com.vaadin.data.Property;

class ScreenSwitchListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel panel;

    ScreenSwitchListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (!panel.activating) {
            panel.updateModel();
            panel.processInheritance(false);
            panel.updateStyles();
        }
    }
}
