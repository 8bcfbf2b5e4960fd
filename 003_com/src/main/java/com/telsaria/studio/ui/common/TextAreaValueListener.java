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
        if (!owner.updating && owner.message != null && !owner.buffered) {

            owner.message.getValues().put(key, Strings.emptyToNull((String) valueChangeEvent.getProperty().getValue()));

            owner.updateStyles();
        }
    }
}
