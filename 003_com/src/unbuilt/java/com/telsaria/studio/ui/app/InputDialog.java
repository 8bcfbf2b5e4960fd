/*
 * A modal window that asks for one line of text. It shows a caption above a text field prefilled
 * with a given value, plus OK and Cancel buttons. OK, or Ctrl+Enter, passes the current text to
 * the InputConfirmListener, and the dialog closes only when the listener returns true, so the
 * listener can reject input and keep the dialog open. Cancel, or Escape, closes the dialog without
 * calling the listener. The static show methods build the dialog and open it in a parent UI.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Strings;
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

    private InputConfirmListener callback;
    private TextField input;

    public static InputDialog show(Messages messages, UI parent, String caption, String originalValue, InputConfirmListener callback) {
        InputDialog dialog = new InputDialog(messages, null, caption, originalValue, callback);
        dialog.open(parent);
        return dialog;
    }

    public static InputDialog showWithTitle(Messages messages, UI parent, String windowTitle, String caption, String originalValue, InputConfirmListener callback) {
        InputDialog dialog = new InputDialog(messages, windowTitle, caption, originalValue, callback);
        dialog.open(parent);
        return dialog;
    }

    public InputDialog(Messages messages, @Nullable String title, String caption, String originalValue, InputConfirmListener callback) {
        // When no title is given, a localized default title is used.
        super(title != null ? title : messages.getMessage("InputDialog.title"));
        this.callback = callback;

        setWidth("250px");

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);
        setContent(verticalLayout);

        Label label = new Label(caption);
        verticalLayout.addComponent(label);

        input = new TextField();
        input.setWidth("100%");
        // A null original value shows as an empty field.
        input.setValue(Strings.nullToEmpty(originalValue));
        input.focus();
        verticalLayout.addComponent(input);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        verticalLayout.addComponent(buttonLayout);
        verticalLayout.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);

        Button ok = new StudioButton(messages.getCommonMessage(Messages.Common.OK));
        ok.setWidth("75px");
        ok.addClickListener(new InputDialogConfirmListener(this));
        // Ctrl+Enter is registered as an action on the whole window rather than through
        // setClickShortcut. The description shows this key combination as the button's tooltip.
        addAction(new Button.ClickShortcut(ok, KeyCode.ENTER, ModifierKey.CTRL));
        ok.setDescription("Ctrl+Enter");

        buttonLayout.addComponent(ok);

        Button cancel = new StudioButton(messages.getCommonMessage(Messages.Common.CANCEL));
        cancel.setWidth("75px");
        cancel.addClickListener(new InputDialogCancelListener(this));
        cancel.setClickShortcut(KeyCode.ESCAPE);
        buttonLayout.addComponent(cancel);
    }

    public void setPrompt(String prompt) {
        input.setInputPrompt(prompt);
    }

    public TextField getInput() {
        return input;
    }

    /**
     * A false return from the callback leaves the dialog open with the typed text still in place.
     */
    final void confirm() {
        if (callback.onConfirm(input.getValue())) {
            close();
        }
    }

    public final void open(UI parent) {
        center();
        setModal(true);
        parent.addWindow(this);
        // Focuses the field again now that the window is attached, so the user can start typing
        // straight away.
        input.focus();
    }
}
