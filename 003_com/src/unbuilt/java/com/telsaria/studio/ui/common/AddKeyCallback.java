/*
 * Confirms or cancels the inline key entry. A non-empty confirmed key selects the existing
 * message, or a new one whose default text comes from the key. Either way the key selector is
 * restored and editing is re-enabled.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.model.LocalizedMessage;

class AddKeyCallback implements InputCallback {
    final InputBar keyField;
    final AddKeyClickListener parent;

    AddKeyCallback(AddKeyClickListener parent, InputBar keyField) {
        this.parent = parent;
        this.keyField = keyField;
    }

    @Override
    public void onResult(boolean ok, String value) {
        // A cancelled or empty entry skips selection but still falls through to restore the
        // layout.
        if (ok && !Strings.isNullOrEmpty(value)) {
            LocalizedMessage msg = parent.owner.messages.get(value);
            // Only unknown keys create a message, so a duplicate key just reselects the existing
            // entry.
            if (msg == null) {
                msg = new LocalizedMessage(value);
                msg.setIsNew(true);
                msg.getValues().put("default", ExceptionFormatter.toCaption(value));
                parent.owner.messages.put(value, msg);
                parent.owner.refreshKeyList();
            }
            parent.owner.keySelect.setValue(msg);
        }
        parent.layout.replaceComponent(keyField, parent.owner.keySelect);
        parent.owner.setEditingEnabled(true);
        parent.owner.keySelect.focus();
    }
}
