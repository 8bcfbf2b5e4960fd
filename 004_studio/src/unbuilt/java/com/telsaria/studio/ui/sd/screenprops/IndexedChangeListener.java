/*
 * Sends every value change to handleIndexChange with the index fixed at construction, so one class
 * can serve several fields, each with its own index.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.vaadin.data.Property;

class IndexedChangeListener implements Property.ValueChangeListener {
    final int index;
    final ScreenPropertiesPanel owner;

    IndexedChangeListener(ScreenPropertiesPanel owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        ScreenPropertiesPanel.handleIndexChange(owner, index);
    }
}
