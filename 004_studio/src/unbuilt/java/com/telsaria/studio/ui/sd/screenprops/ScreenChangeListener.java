/*
 * For a change to any screen field outside a reload, copies the field values into the screen,
 * refreshes the screen XML with false where the ancestor listener passes true, and notifies the
 * panel.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.vaadin.data.Property;

class ScreenChangeListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel owner;

    ScreenChangeListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (owner.updating) {
            return;
        }
        owner.updateScreenFields();
        ScreenPropertiesPanel.refreshScreenXml(owner, false);
        owner.notifyChanged();
    }
}
