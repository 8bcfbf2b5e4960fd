/*
 * Button listener that, on every click, asks the owning properties panel to add a new attribute
 * and keeps no other state.
 */
package com.telsaria.studio.ui.ed.prop;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class AddAttributeClickListener implements ClickListener {
    final EntityPropertiesPanel window;

    AddAttributeClickListener(EntityPropertiesPanel panel) {
        window = panel;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        window.addNewAttribute();

    }
}
