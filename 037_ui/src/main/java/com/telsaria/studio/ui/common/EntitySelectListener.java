/*
 * Records the combo box choice on its AddEntityWindow, marks that a choice was made and closes the
 * window, so a single selection ends the picker.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property;

class EntitySelectListener implements Property.ValueChangeListener {
    final AddEntityWindow window;

    EntitySelectListener(AddEntityWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        window.selected = (Entity) event.getProperty().getValue();
        window.selectionMade = true;
        window.close();
    }
}
