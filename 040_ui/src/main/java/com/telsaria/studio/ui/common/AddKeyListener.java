/*
 * When Add is clicked, swaps the key combo box for an empty 250px inline field and disables the
 * editor's controls. AddKeyCallback then handles the result and restores the combo box.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

class AddKeyListener implements Button.ClickListener {
    final HorizontalLayout layout;
    final LocMessageEditor editor;

    AddKeyListener(LocMessageEditor editor, HorizontalLayout layout) {
        this.editor = editor;
        this.layout = layout;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        InlineEditor key = new InlineEditor("");
        key.setWidth("250px");
        layout.replaceComponent(editor.keySelect, key);

        editor.enableComponents(false);
        key.setCloseListener(new AddKeyCallback(this, key));
    }
}
