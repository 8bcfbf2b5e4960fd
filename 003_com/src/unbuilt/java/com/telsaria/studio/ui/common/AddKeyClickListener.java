/*
 * Starts adding a key: swaps the key selector for an empty input bar in the same layout and
 * disables editing until the callback swaps it back.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

class AddKeyClickListener implements Button.ClickListener {
    final LocMessageEditor owner;
    final HorizontalLayout layout;

    AddKeyClickListener(LocMessageEditor owner, HorizontalLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        InputBar keyField = new InputBar("");
        keyField.setWidth("250px");
        layout.replaceComponent(owner.keySelect, keyField);
        owner.setEditingEnabled(false);
        // The callback receives this listener to reach the owner and layout.
        keyField.setListener(new AddKeyCallback(this, keyField));
    }
}
