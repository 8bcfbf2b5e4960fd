/*
 * Shows the resizable field of the factory's panel form only while the open type is DIALOG.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.common.model.OpenType;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class ResizableVisibilityListener implements Property.ValueChangeListener {

    final MenuItemFieldFactory factory;

    ResizableVisibilityListener(MenuItemFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        OpenType value = (OpenType) event.getProperty().getValue();

        // getField returns null when resizable is not in the form, and then nothing changes.
        Field resizableField = factory.panel.form.getField("resizable");
        if (resizableField != null) {
            // Any other value, including null, hides the field.
            resizableField.setVisible(OpenType.DIALOG == value);
        }
    }
}
