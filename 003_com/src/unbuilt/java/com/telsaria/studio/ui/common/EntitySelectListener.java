/*
 * Treats any combo selection as the final choice: it stores the chosen Entity in the window, marks
 * the window confirmed and closes it at once.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property;

class EntitySelectListener implements Property.ValueChangeListener {
    final EntitySelectWindow window;

    EntitySelectListener(EntitySelectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        window.selected = (Entity) event.getProperty().getValue();
        window.confirmed = true;
        window.close();
    }
}
