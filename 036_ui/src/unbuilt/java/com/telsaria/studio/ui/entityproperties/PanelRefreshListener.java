/*
 * Outside an editor update, any value change marks the entity edit modified and refreshes the
 * attribute list.
 */
package com.telsaria.studio.ui.entityproperties;

import com.vaadin.data.Property;

class PanelRefreshListener implements Property.ValueChangeListener {
    final EntityPropertiesPanel panel;

    PanelRefreshListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.editor.updating)
            return;
        panel.editor.markModified();
        panel.editor.refreshAttributes();
    }
}
