/*
 * On any value change outside a refresh, runs the panel's beforeUpdate, setUpdating(false) and
 * afterUpdate in that order.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.vaadin.data.Property;

class ScreenRebuildListener implements Property.ValueChangeListener {
    final ScreenPanel panel;

    ScreenRebuildListener(ScreenPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (!panel.updating) {
            panel.beforeUpdate();

            ScreenPanel.setUpdating(panel, false);

            panel.afterUpdate();
        }
    }
}
