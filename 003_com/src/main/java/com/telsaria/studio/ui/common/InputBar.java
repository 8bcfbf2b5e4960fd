/*
 * Horizontal bar with a text field that stretches, plus OK and Cancel link buttons; Enter triggers
 * OK and Escape triggers Cancel. Both click listeners read the listener field at click time, so
 * setListener may be called after construction.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

public class InputBar extends HorizontalLayout {
    /**
     * Null until setListener is called; while it is null, clicks on either button are ignored.
     */
    InputCallback listener;

    public InputBar(String defaultValue) {
        setSpacing(true);
        final TextField field = new TextField();
        field.setWidth("100%");
        field.setValue(defaultValue);
        field.focus();
        addComponent(field);
        // With expand ratio 1 the field takes all the width the two buttons leave free.
        setExpandRatio(field, 1);

        Button okButton = new StudioButton("OK");
        okButton.setStyleName("link");
        okButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        okButton.addClickListener(new OkClickListener(this, field));
        addComponent(okButton);

        Button cancelButton = new StudioButton("Cancel");
        cancelButton.setStyleName("link");
        cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancelButton.addClickListener(new CancelClickListener(this, field));
        addComponent(cancelButton);
    }

    public void setListener(InputCallback listener) {
        this.listener = listener;
    }
}
