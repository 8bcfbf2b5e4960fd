/*
 * Shows a modal prompt window with one text field. Its OK button, or Ctrl+Enter, hands the typed
 * text to a ConfirmListener. The static show helpers build the dialog and open it on a UI in one
 * step. confirm closes the window only when the listener returns true, so a listener can reject
 * the input and leave the dialog open for correction.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import javax.annotation.Nullable;

public class InputDialog extends Window {

    private ConfirmListener listener;
    private TextField input;

    public static InputDialog show(Messages messages, UI ui, String caption, String prompt, String value, ConfirmListener listener) {
        InputDialog dialog = new InputDialog(messages, caption, prompt, value, listener);
        dialog.open(ui);
        return dialog;
    }

    /**
     * Passes a null caption, so the constructor uses the localized default title instead.
     */
    public static InputDialog show(Messages messages, UI ui, String prompt, String value, ConfirmListener listener) {
        InputDialog dialog = new InputDialog(messages, null, prompt, value, listener);
        dialog.open(ui);
        return dialog;
    }

    public InputDialog(Messages messages, @Nullable String caption, String prompt, String value, ConfirmListener listener) {
        super(caption != null ? caption : messages.get("InputDialog.title"));

        this.listener = listener;

        setWidth("250px");

        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setMargin(true);
        rootLayout.setSpacing(true);
        setContent(rootLayout);

        Label promptLabel = new Label(prompt);
        rootLayout.addComponent(promptLabel);

        input = new TextField();
        input.setWidth("100%");
        // Strings.nullToEmpty turns a null initial value into an empty field.
        input.setValue(Strings.nullToEmpty(value));
        input.focus();
        rootLayout.addComponent(input);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        rootLayout.addComponent(buttonsLayout);
        rootLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        Button ok = new StudioButton(messages.get(MessageKeys.OK));
        ok.setWidth("75px");
        ok.addClickListener(new InputOkListener(this));
        // The shortcut is added to the window rather than bound to the button, so Ctrl+Enter
        // triggers OK while focus is in the text field.
        addAction(new Button.ClickShortcut(ok, KeyCode.ENTER, ModifierKey.CTRL));
        ok.setDescription("Ctrl+Enter");
        buttonsLayout.addComponent(ok);

        Button cancel = new StudioButton(messages.get(MessageKeys.CANCEL));
        cancel.setWidth("75px");
        cancel.addClickListener(new InputCancelListener(this));
        cancel.setClickShortcut(KeyCode.ESCAPE);
        buttonsLayout.addComponent(cancel);
    }

    public void setPrompt(String prompt) {
        input.setInputPrompt(prompt);
    }

    public TextField getInput() {
        return input;
    }

    /**
     * Hands the current text to the listener. A false result keeps the window open, so the user
     * can edit the text and try again.
     */
    final void confirm() {
        if (listener.onConfirm(input.getValue())) {
            close();
        }
    }

    /**
     * Centering and modality are set before the window is attached. Focus is requested again after
     * addWindow, once the field is part of the UI.
     */
    public final void open(UI ui) {
        center();
        setModal(true);

        ui.addWindow(this);
        input.focus();
    }
}
