/*
 * Asks for one line of text in a modal window whose OK action hands the text to a Listener. The
 * listener's answer decides whether the window closes, so it can reject the input and keep the
 * dialog open. The static show methods build the dialog and attach it to the given UI.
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

	public static interface Listener {

		/**
		 * Receives the entered text; returning true closes the dialog, false leaves it open.
		 */
		boolean onConfirm(String value);
	}

	private Listener listener;

	private TextField textField;

	public static InputDialog show(final Messages messages, final UI ui, final String caption,
								   final String message, final String text, final Listener listener) {
		
		InputDialog m = new InputDialog(messages, caption, message, text, listener);
		m.show(ui);
		return m;
	}

	public static InputDialog show(final Messages messages, final UI ui, final String message,
								   final String text, final Listener listener) {

		InputDialog m = new InputDialog(messages, null, message, text, listener);
		m.show(ui);
		return m;
	}

	public InputDialog(final Messages messages, @Nullable final String caption,
					   final String message, final String text, final Listener listener) {

		// A null caption falls back to the localized "InputDialog.title" message.
		super(caption != null ? caption : messages.get("InputDialog.title"));

		this.listener = listener;

		setWidth("250px");

		VerticalLayout contentLayout = new VerticalLayout();
		contentLayout.setMargin(true);
		contentLayout.setSpacing(true);
		setContent(contentLayout);

		Label captionLab = new Label(message);
		contentLayout.addComponent(captionLab);

		textField = new TextField();
		textField.setWidth("100%");
		// A null initial text shows as an empty field.
		textField.setValue(Strings.nullToEmpty(text));
		textField.focus();
		contentLayout.addComponent(textField);

		HorizontalLayout buttonsLayout = new HorizontalLayout();
		buttonsLayout.setSpacing(true);
		contentLayout.addComponent(buttonsLayout);
		contentLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

		Button okBtn = new StudioButton(messages.get(Messages.Common.OK));
		okBtn.setWidth("75px");
		okBtn.addClickListener(new ConfirmClickListener(this));
		// The confirm shortcut is Ctrl+Enter, registered on the window, so a plain Enter does not
		// confirm; the button's tooltip tells the user.
		addAction(new Button.ClickShortcut(okBtn, KeyCode.ENTER, ModifierKey.CTRL));
		okBtn.setDescription("Ctrl+Enter");
		buttonsLayout.addComponent(okBtn);

		Button cancelBtn = new StudioButton(messages.get(Messages.Common.CANCEL));
		cancelBtn.setWidth("75px");
		cancelBtn.addClickListener(new InputDialogCancelListener(this));
		// Escape is bound to Cancel.
		cancelBtn.setClickShortcut(KeyCode.ESCAPE);
		buttonsLayout.addComponent(cancelBtn);
	}

	public void setInputPrompt(String inputPrompt){
        textField.setInputPrompt(inputPrompt);
    }

    public TextField getTextField(){
	    return textField;
    }

	void confirm() {
		// The text is passed exactly as currently entered, possibly empty.
		if (listener.onConfirm(textField.getValue())) {
			close();
		}
	}

	public final void show(UI ui) {
		center();
		setModal(true);
		ui.addWindow(this);
		// Focus is requested again after the window is attached, so the field has focus once the
		// dialog is shown.
		textField.focus();
	}
}
