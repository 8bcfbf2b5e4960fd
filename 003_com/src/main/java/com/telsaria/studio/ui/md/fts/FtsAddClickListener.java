/*
 * Forwards each click of the button it is attached to into the panel's addItem method.
 */
package com.telsaria.studio.ui.md.fts;

import com.vaadin.ui.Button;

class FtsAddClickListener implements Button.ClickListener {

    final FtsPropertiesPanel panel;

    FtsAddClickListener(FtsPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.addItem();
    }
}
