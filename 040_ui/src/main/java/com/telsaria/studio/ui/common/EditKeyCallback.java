/*
 * Handles the close of the inline field opened by Edit, which renames the selected message. An
 * accepted key not yet in the map gets a new entry carrying the old message's values, and the old
 * entry is removed. The combo box returns and controls are re-enabled whatever the outcome.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.LocMessage;

import java.util.Map;

class EditKeyCallback implements InlineEditor.CloseListener {
    final LocMessage message;
    final InlineEditor keyField;
    final EditKeyListener parent;

    EditKeyCallback(EditKeyListener parent, LocMessage currentMessage, InlineEditor keyField) {
        this.parent = parent;
        message = currentMessage;
        this.keyField = keyField;
    }

    @Override
    public void onClose(boolean success, String editKey) {
        if (success && !Strings.isNullOrEmpty(editKey)) {
            // If the new key already exists, nothing is renamed and the old entry stays; the
            // existing message is just selected.
            LocMessage previous = parent.editor.messages.get(editKey);
            if (previous == null) {
                LocMessage newMessage = new LocMessage(editKey);
                newMessage.setIsNew(true);

                for (Map.Entry<String, String> e : message.getValues().entrySet()) {
                    newMessage.getValues().put(e.getKey(), e.getValue());
                }

                parent.editor.messages.put(editKey, newMessage);
                parent.editor.messages.remove(message.getKey());

                parent.editor.removeMessage(message);
                parent.editor.refreshKeySelect();

                previous = newMessage;
            }
            parent.editor.keySelect.setValue(previous);
        }

        parent.layout.replaceComponent(keyField, parent.editor.keySelect);
        parent.editor.enableComponents(true);
        parent.editor.keySelect.focus();
    }
}
