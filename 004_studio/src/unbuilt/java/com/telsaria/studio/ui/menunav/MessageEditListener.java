package com.telsaria.studio.ui.menunav;

import com.vaadin.data.Item;
import com.vaadin.ui.Button;

/**
 * Click handler for MessageEditField. It reaches the message editor and the project through the
 * field.
 */
class MessageEditListener implements Button.ClickListener {

    final MenuItemLayout layout;
    final Item item;
    final MessageEditField field;

    MessageEditListener(MessageEditField messageEditField, MenuItemLayout menuItemLayout, Item item) {
        this.field = messageEditField;
        this.layout = menuItemLayout;
        this.item = item;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // The editor window is opened only if editMessageKey returns true.
        if (field.messageSelector.editMessageKey(field.layout.project, "msg://menu-config." + item.getItemProperty("id").getValue())) {
            field.layout.app.showWindow(field.messageSelector);
        }
    }
}
