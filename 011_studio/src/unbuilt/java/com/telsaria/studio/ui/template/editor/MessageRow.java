/*
 * Wraps one template message in a localizable text field row that keeps the Message being edited,
 * shows that message's key and attaches a binder tied to the owning messages panel.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.model.Message;
import com.telsaria.studio.ui.common.LocalizableTextField;

class MessageRow extends LocalizableTextField {

    final MessagesTemplateEditorPanel panel;

    Message message;

    public MessageRow(MessagesTemplateEditorPanel panel) {
        super("");
        this.panel = panel;
        setBinder(new MessageRowBinder(this, panel));
    }

    public void setMessage(Message message) {
        this.message = message;
        setMessageKey(message.getKey());
    }

    public Message getMessage() {
        return this.message;
    }
}
