package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.model.OpenType;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

/**
 * Shows the resizable field only when the open type is DIALOG.
 */
class OpenTypeChangeListener implements Property.ValueChangeListener {

    final MenuItemFieldFactory factory;

    OpenTypeChangeListener(final MenuItemFieldFactory outer) {
        this.factory = outer;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        OpenType fvalue = (OpenType) event.getProperty().getValue();
        Field field = factory.editor.itemForm.getField("resizable");
        // The resizable field may not exist yet while the form is still being built.
        if (null != field) {
            field.setVisible(OpenType.DIALOG == fvalue);
        }
    }
}
