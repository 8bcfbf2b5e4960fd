/*
 * Handles the close of the inline key field opened by Add: an accepted, non-empty key selects its
 * existing message or a newly created one, and in every case the combo box takes the field's place
 * again.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.LocMessage;

class AddKeyCallback implements InlineEditor.CloseListener {
    final InlineEditor keyField;
    final AddKeyListener parent;

    AddKeyCallback(AddKeyListener parent, InlineEditor keyField) {
        this.parent = parent;
        this.keyField = keyField;
    }

    @Override
    public void onClose(boolean success, String editKey) {
        if (success && !Strings.isNullOrEmpty(editKey)) {
            LocMessage message = parent.editor.messages.get(editKey);
            // An unknown key gets a new entry marked new, with default text derived from the key,
            // so it can be selected at once.
            if (message == null) {
                message = new LocMessage(editKey);
                message.setIsNew(true);

                message.getValues().put("default", StudioUtils.makeNaturalMessage(editKey));
                parent.editor.messages.put(editKey, message);

                parent.editor.refreshKeySelect();
            }
            parent.editor.keySelect.setValue(message);
        }

        parent.layout.replaceComponent(keyField, parent.editor.keySelect);

        parent.editor.enableComponents(true);

        parent.editor.keySelect.focus();
    }
}
