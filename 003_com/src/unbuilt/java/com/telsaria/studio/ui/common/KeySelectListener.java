/*
 * On a new key selection, stores a copy of the selected message as the owner's current message and
 * loads each text area from its value for the area's key. All areas are disabled and emptied when
 * nothing is selected.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.LocalizedMessage;
import com.vaadin.data.Property;
import com.vaadin.ui.TextArea;

import java.util.Map;

class KeySelectListener implements Property.ValueChangeListener {
    final LocMessageEditor owner;

    KeySelectListener(LocMessageEditor owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        owner.currentMessage = LocalizedMessage.copy((LocalizedMessage) valueChangeEvent.getProperty().getValue());
        owner.updateApplyButton();

        for (Map.Entry<String, TextArea> entry : owner.textAreas.entrySet()) {
            String value = owner.currentMessage == null ? null : owner.currentMessage.getValues().get(entry.getKey());
            TextArea textArea = entry.getValue();
            // The flag makes TextAreaValueListener ignore these programmatic updates so they are
            // not written back into the message; finally clears it even if setValue throws.
            owner.updating = true;
            try {
                textArea.setValue(value == null ? "" : value);
                textArea.setEnabled(owner.currentMessage != null);
            } finally {
                owner.updating = false;
            }
        }
    }
}
