/*
 * Listens for a value change and passes the panel and the fixed index it was built with to
 * ScreenPanel.selectAncestorIndex.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.vaadin.data.Property;

class AncestorIndexListener implements Property.ValueChangeListener {
    final ScreenPanel panel;
    final int index;

    AncestorIndexListener(ScreenPanel panel, int index) {
        this.panel = panel;
        this.index = index;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        ScreenPanel.selectAncestorIndex(panel, index);
    }
}
