/*
 * Minus-button action of a message row: it detaches the row from the panel's list, so the next
 * save leaves that message out of the template.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.ui.common.ButtonAction;
import com.vaadin.ui.Button;

class RemoveMessageAction implements ButtonAction {
    final MessageRow row;
    final MessagesTemplateEditorPanel panel;

    RemoveMessageAction(MessagesTemplateEditorPanel panel, MessageRow messageRow) {
        this.panel = panel;
        this.row = messageRow;
    }

    @Override
    public void actionPerformed(Button.ClickEvent clickEvent, String s) {
        panel.messageList.removeComponent(row);
    }
}
