/*
 * Shows an editable text field followed by OK and Cancel link buttons, with the field stretched to
 * fill the row. Both buttons report to one CloseListener, passing the field's current text and a
 * flag that is true only for OK. The editor never removes itself, so hiding or replacing it is
 * left to the listener.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

/**
 * Simple component containing text field, submit &amp; reset buttons.
 */
public class InlineEditor extends HorizontalLayout {

    /**
     * Receives the edited text whether the user confirms or cancels; committed tells the two
     * apart.
     */
    public interface CloseListener {
        void onClose(boolean committed, String value);
    }

    /**
     * Stays null until setCloseListener is called, and while it is null both buttons do nothing.
     */
    private CloseListener closeListener;

    public InlineEditor(String value) {
        setSpacing(true);

        final TextField field = new TextField();
        field.setWidth("100%");
        field.setValue(value);
        // The initial value is applied before focusing, so the user starts editing the existing
        // text.
        field.focus();

        addComponent(field);
        // An expand ratio of 1 gives the field all width the two buttons do not use.
        setExpandRatio(field, 1f);

        Button okBtn = new StudioButton("OK");
        okBtn.setStyleName("link");
        // Enter clicks OK, and Escape below clicks Cancel.
        okBtn.setClickShortcut(KeyCode.ENTER);
        okBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if (closeListener != null) {
                    closeListener.onClose(true, field.getValue());
                }
            }
        });
        addComponent(okBtn);

        Button cancelBtn = new StudioButton("Cancel");
        cancelBtn.setStyleName("link");
        cancelBtn.setClickShortcut(KeyCode.ESCAPE);
        cancelBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if (closeListener != null) {
                    // Cancel still passes the unsaved text, so a listener must check committed
                    // before using value.
                    closeListener.onClose(false, field.getValue());
                }
            }
        });
        addComponent(cancelBtn);
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }
}
