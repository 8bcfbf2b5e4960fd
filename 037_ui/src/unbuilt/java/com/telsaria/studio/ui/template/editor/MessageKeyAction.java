/*
 * Main action of a message row: it stores the typed key on the row's message and opens the
 * attribute creator in message mode for that message.
 */
package com.telsaria.studio.ui.template.editor;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.ButtonAction;
import com.vaadin.ui.Button;

class MessageKeyAction implements ButtonAction {
    final MessagesTemplateEditorPanel panel;
    final MessageRow row;

    MessageKeyAction(MessageRow messageRow, MessagesTemplateEditorPanel messagesTemplateEditorPanel) {
        this.row = messageRow;
        panel = messagesTemplateEditorPanel;
    }
    @Override
    public void actionPerformed(Button.ClickEvent clickEvent, String key) {
        // A null or empty key shows a prompt and leaves the message unchanged.
        if(Strings.isNullOrEmpty(key)) {
            row.panel.app.showMessage(row.panel.messages.getMessage("MessagesTemplateEditorPanel.enterMessageKey"));
            return;
        }

        row.message.setKey(key);
        row.panel.context.setMessageMode(true);
        // The creator opens only if prepare accepts the message.
        if(row.panel.context.prepare(row.message)) {
            row.panel.app.openAttributeCreator(row.panel.context);
        }
    }
}
