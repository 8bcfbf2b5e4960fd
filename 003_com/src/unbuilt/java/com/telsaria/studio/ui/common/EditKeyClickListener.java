/*
 * Starts renaming the selected key by swapping the key selector for an input bar prefilled with
 * that key, with editing disabled while the bar is shown.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.LocalizedMessage;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

class EditKeyClickListener implements Button.ClickListener {
    final LocMessageEditor owner;
    final HorizontalLayout layout;

    EditKeyClickListener(LocMessageEditor owner, HorizontalLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        LocalizedMessage msg = (LocalizedMessage) owner.keySelect.getValue();
        // With no key selected the click is ignored and the layout is left unchanged.
        if (msg == null) return;
        InputBar keyField = new InputBar(msg.getKey());
        keyField.setWidth("250px");
        layout.replaceComponent(owner.keySelect, keyField);
        owner.setEditingEnabled(false);
        keyField.setListener(new EditKeyCallback(this, msg, keyField));
    }
}
