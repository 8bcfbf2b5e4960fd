/*
 * Shows the resizable field only while the chosen open type is DIALOG, reaching the form through
 * the factory's owning editor.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.common.model.MenuScreenItem;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class OpenTypeChangeListener implements Property.ValueChangeListener {

    final MenuScreenItemFieldFactory owner;

    OpenTypeChangeListener(MenuScreenItemFieldFactory owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        MenuScreenItem.OpenType openType = (MenuScreenItem.OpenType) valueChangeEvent.getProperty().getValue();
        Field resizableField = owner.owner.form.getField("resizable");
        // Null when the form has no resizable field; then nothing changes.
        if (resizableField != null) {
            resizableField.setVisible(MenuScreenItem.OpenType.DIALOG == openType);
        }
    }
}
