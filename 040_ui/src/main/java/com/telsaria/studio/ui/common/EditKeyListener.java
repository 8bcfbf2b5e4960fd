/*
 * Starts renaming the selected message by swapping the key combo box for an inline field
 * pre-filled with its key. EditKeyCallback receives the result.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.LocMessage;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

class EditKeyListener implements Button.ClickListener {
    final HorizontalLayout layout;
    final LocMessageEditor editor;

    EditKeyListener(LocMessageEditor editor, HorizontalLayout layout) {
        this.editor = editor;
        this.layout = layout;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        LocMessage currentMessage = (LocMessage) editor.keySelect.getValue();
        // With no selection there is nothing to rename, so the click changes nothing and the combo
        // box stays.
        if (currentMessage == null) {
            return;
        }

        InlineEditor key = new InlineEditor(currentMessage.getKey());
        key.setWidth("250px");
        layout.replaceComponent(editor.keySelect, key);

        editor.enableComponents(false);

        key.setCloseListener(new EditKeyCallback(this, currentMessage, key));
    }
}
