/*
 * Prompt text field that edits one message key and keeps the Message it shows, so the panel can
 * collect messages on save.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.model.Message;
import com.telsaria.studio.ui.common.PromptTextField;

class MessageRow extends PromptTextField {
    Message message;
    final MessagesTemplateEditorPanel panel;

    public MessageRow(MessagesTemplateEditorPanel messagesTemplateEditorPanel) {
        super("");
        this.panel = messagesTemplateEditorPanel;
        setMainAction(new MessageKeyAction(this, panel));
    }

    public void setMessage(Message message) {
        this.message = message;
        // The message must not be null, and its key becomes the field text.
        setText(message.getKey());
    }

    public Message getMessage() {
        return message;
    }
}
