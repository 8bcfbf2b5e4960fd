/*
 * Forwards each click of the button it is attached to into the panel's removeSelectedItem method,
 * acting on the panel's current selection.
 */
package com.telsaria.studio.ui.md.fts;

import com.vaadin.ui.Button;

class FtsDeleteClickListener implements Button.ClickListener {

    final FtsPropertiesPanel panel;

    FtsDeleteClickListener(FtsPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        panel.removeSelectedItem();
    }
}
