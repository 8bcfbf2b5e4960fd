/*
 * Writes a text area's edits into the current message under this area's key, then refreshes field
 * styles. Edits are ignored while the owner is loading values, has no message or is read-only.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.vaadin.data.Property;

class TextAreaValueListener implements Property.ValueChangeListener {
    final String key;
    final LocMessageEditor owner;

    TextAreaValueListener(LocMessageEditor owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        if (!owner.updating && owner.currentMessage != null && !owner.readOnly) {

            // An emptied area stores null, not an empty string.
            owner.currentMessage.getValues().put(key, Strings.emptyToNull((String) valueChangeEvent.getProperty().getValue()));

            owner.updateFieldStyles();
        }
    }
}
