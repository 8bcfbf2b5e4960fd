/*
 * Shows a modal prompt with a text field, OK and Cancel, and hands the entered text to a callback.
 * OK, also reached with Ctrl+Enter, calls confirm, which closes the dialog only when the callback
 * returns true, so the callback can reject input and keep the dialog open. Cancel, also reached
 * with Escape, closes the dialog without calling the callback. The static show methods build and
 * open the dialog in one step.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickShortcut;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import javax.annotation.Nullable;

import static com.vaadin.event.ShortcutAction.KeyCode.ENTER;
import static com.vaadin.event.ShortcutAction.KeyCode.ESCAPE;
import static com.vaadin.event.ShortcutAction.ModifierKey.CTRL;

public class InputDialog extends Window {

    public static InputDialog show(Messages messages, UI ui, String caption, String initMessage,
                                   String initText, ConfirmCallback callback) {
        InputDialog dialog = new InputDialog(messages, caption, initMessage, initText, callback);
        dialog.open(ui);
        return dialog;
    }

    public static InputDialog show(Messages messages, UI ui, String initMessage, String initText, ConfirmCallback callback) {
        // Same as the other show method but always uses the default title.
        InputDialog dialog = new InputDialog(messages, null, initMessage, initText, callback);
        dialog.open(ui);
        return dialog;
    }

    private ConfirmCallback callback;
    private TextField input;

    public InputDialog(Messages messages, @Nullable String caption, String initMessage, String initText,
                       ConfirmCallback callback) {
        // A null caption falls back to the localized message under "InputDialog.title".
        super(caption != null ? caption : messages.getMessage("InputDialog.title"));

        this.callback = callback;

        setWidth("250px");

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        setContent(layout);

        Label promptLabel = new Label(initMessage);
        layout.addComponent(promptLabel);

        input = new TextField();
        input.setWidth("100%");
        // A null initial text shows as an empty field.
        input.setValue(Strings.nullToEmpty(initText));
        input.focus();
        layout.addComponent(input);

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);

        Button ok = new StudioButton(messages.getMessage(MessageKeys.OK));
        ok.setWidth("75px");
        ok.addClickListener(new ConfirmClickListener(this));
        // Ctrl+Enter is bound on the window rather than the button, so it also fires while the
        // text field has focus.
        addAction(new ClickShortcut(ok, ENTER, CTRL));
        ok.setDescription("Ctrl+Enter");
        buttonsPanel.addComponent(ok);

        Button cancel = new StudioButton(messages.getMessage(MessageKeys.CANCEL));
        cancel.setWidth("75px");
        cancel.addClickListener(new CancelClickListener(this));
        cancel.setClickShortcut(ESCAPE);
        buttonsPanel.addComponent(cancel);
    }

    public void setPrompt(String prompt) {
        input.setInputPrompt(prompt);
    }

    public TextField getInput() {
        return input;
    }

    final void confirm() {
        // The callback sees the field's current value; a false return leaves the dialog open with
        // the text intact.
        if (callback.onConfirm(input.getValue()))
            close();
    }

    public final void open(UI ui) {
        center();

        setModal(true);
        ui.addWindow(this);

        // Focus is requested again once the dialog is attached to the UI.
        input.focus();
    }
}
