package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.vaadin.data.Property;

/**
 * Copies one locale's text into message, storing empty text as null. Skipped during programmatic
 * fills and while buffered defers copying to apply.
 */
class AreaValueListener implements Property.ValueChangeListener {

    final String key;
    final LocMessageEditor editor;

    AreaValueListener(LocMessageEditor editor, String key) {
        this.editor = editor;
        this.key = key;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (editor.updating || editor.message == null || editor.buffered) {
            return;
        }

        editor.message.getValues().put(key, Strings.emptyToNull((String) event.getProperty().getValue()));
        editor.updateStyles();
    }
}
