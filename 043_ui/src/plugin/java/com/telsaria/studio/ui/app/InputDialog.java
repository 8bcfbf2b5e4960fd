/*
 * Modal single-line text prompt. The constructor builds a message label, a text field and
 * OK/Cancel buttons, and show centres the window, makes it modal, adds it to the UI and focuses
 * the field. OK or Ctrl+Enter calls confirm, which hands the current text to the Listener. The
 * window closes only if the listener returns true, so a listener can reject the input and keep the
 * dialog open. Cancel or Escape only closes the window and never calls the listener.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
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

import java.io.Serializable;

import javax.annotation.Nullable;

public class InputDialog extends Window {

    public interface Listener {
        /**
         * Called when user clicks 'OK' button.<br>
         * Return true for close input dialog.
         */
        boolean onConfirm(String inputText);
    }

    private Listener listener;
    private TextField textField;

    public static InputDialog show(UI ui, String title, String message, String value, Listener listener) {
        final InputDialog dialog = new InputDialog(title, message, value, listener);
        dialog.show(ui);
        return dialog;
    }

    /**
     * Passes a null title, so the constructor falls back to the localized default caption.
     */
    public static InputDialog show(UI ui, String message, String value, Listener listener) {
        final InputDialog dialog = new InputDialog(null, message, value, listener);
        dialog.show(ui);
        return dialog;
    }

    public InputDialog(@Nullable String title, String message, String value, Listener listener) {
        super(title == null ? AppResourceBundle.message("InputDialog.title") : title);
        this.listener = listener;

        setWidth("250px");
        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);
        contentLayout.addComponent(new Label(message));
        textField = new TextField();
        textField.setWidth("100%");
        // A null initial value becomes an empty field instead of reaching setValue.
        textField.setValue(Strings.nullToEmpty(value));
        // show requests focus again after the window has been added to the UI.
        textField.focus();
        contentLayout.addComponent(textField);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        contentLayout.addComponent(buttonsLayout);
        contentLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        StudioButton okButton = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.OK));
        okButton.setWidth("75px");
        okButton.addClickListener((Button.ClickListener & Serializable) event -> confirm());
        // The shortcut is registered on the window rather than on the button, so Ctrl+Enter is
        // handled while focus is anywhere inside this dialog.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
        buttonsLayout.addComponent(okButton);

        StudioButton cancelButton = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.CANCEL));
        cancelButton.setWidth("75px");
        cancelButton.addClickListener((Button.ClickListener & Serializable) event -> close());
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        buttonsLayout.addComponent(cancelButton);
    }

    public void setInputPrompt(String inputPrompt) {
        textField.setInputPrompt(inputPrompt);
    }

    public TextField getTextField() {
        return textField;
    }

    /**
     * Requires a non-null listener, because it is called without a check.
     */
    void confirm() {
        if (listener.onConfirm(textField.getValue())) {
            close();
        }
    }

    /**
     * Adds the window to the UI before focusing the field. The static show helpers call this right
     * after construction.
     */
    public final void show(UI ui) {
        center();
        setModal(true);
        ui.addWindow(this);
        textField.focus();
    }
}
