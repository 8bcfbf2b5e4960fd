/*
 * Lays out a text field with OK and Cancel link buttons for editing a single string in place. Both
 * buttons report to one close listener, passing whether to save and the field's current text; the
 * editor never removes itself, so the listener decides what happens next.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

public class InlineEditor extends HorizontalLayout {
    /**
     * Null until setCloseListener is called; clicks before that are ignored.
     */
    CloseListener closeListener;

    public interface CloseListener {
        void onClose(boolean save, String text);
    }

    public InlineEditor(String text) {
        setSpacing(true);

        final TextField field = new TextField();
        field.setWidth("100%");
        field.setValue(text);

        field.focus();
        addComponent(field);
        setExpandRatio(field, 1);

        Button okButton = new StudioButton("OK");
        okButton.setStyleName("link");
        // Enter acts as OK here, and Escape acts as Cancel below.
        okButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        okButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if (closeListener != null)
                    closeListener.onClose(true, field.getValue());
            }
        });
        addComponent(okButton);

        Button cancelButton = new StudioButton("Cancel");
        cancelButton.setStyleName("link");
        cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancelButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if (closeListener != null)
                    closeListener.onClose(false, field.getValue());
            }
        });
        addComponent(cancelButton);
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;

    }

}
