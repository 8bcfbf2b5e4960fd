/*
 * Caption field made of a single small edit button whose click goes to MessageEditListener, which
 * opens the message selector for the given item. It keeps the selector and the owning layout in
 * package-visible fields for that listener and reports Object as its value type.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Item;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;

public class MessageEditField extends CustomField {

    private final Button editButton;
    LocMessageEditor messageSelector;

    final MenuItemLayout layout;

    public MessageEditField(MenuItemLayout menuItemLayout, Item item, LocMessageEditor messageSelector) {
        super();
        this.layout = menuItemLayout;
        this.messageSelector = messageSelector;

        setCaption("Caption");
        editButton = new StudioButton("edit",
                new MessageEditListener(this, menuItemLayout, item));
        editButton.setStyleName("small");
    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }

    @Override
    protected Component initContent() {
        return editButton;
    }
}
