package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.LocMessage;
import com.vaadin.data.Property;
import com.vaadin.ui.TextArea;

import java.util.Map;

/**
 * Selecting a key makes message a copy of the stored message, so edits stay separate until saved.
 * A null selection disables all areas.
 */
class KeySelectListener implements Property.ValueChangeListener {
    final LocMessageEditor editor;

    KeySelectListener(LocMessageEditor editor) {
        this.editor = editor;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        LocMessage message = (LocMessage) event.getProperty().getValue();

        editor.message = LocMessage.copy(message);
        editor.refreshApplyBtn();

        for (Map.Entry<String, TextArea> entry : editor.valueFields.entrySet()) {
            String value = editor.message == null ? null : editor.message.getValues().get(entry.getKey());
            TextArea textArea = entry.getValue();

            // Raised around each setValue so AreaValueListener ignores the fill.
            editor.updating = true;
            try {
                textArea.setValue(value == null ? "" : value);
                textArea.setEnabled(editor.message != null);
            } finally {
                editor.updating = false;
            }
        }
    }
}
