/*
 * Shows a modal message window with a caption, an HTML label and an OK button that closes it; the
 * static show methods build the dialog and display it in one call, with a default width of 350px.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

public class InformationDialog extends StudioWindow {

	public static InformationDialog show(final Messages messages, final String caption,
											  final String message) {
		InformationDialog m = new InformationDialog(messages, caption, message);
		m.show();
		return m;
	}

	public static InformationDialog show(final Messages messages, final String caption,
														  final String message, final String width) {
		InformationDialog m = new InformationDialog(messages, caption, message, width);
		m.show();
		return m;
	}

	public InformationDialog(final Messages messages, final String caption, final String message) {
		this(messages, caption, message, "350px");
	}

	public InformationDialog(final Messages messages, final String caption, final String message, final String width) {

		super(caption);

		setWidth(width);

		VerticalLayout contentLayout = new VerticalLayout();
		contentLayout.setMargin(true);
		contentLayout.setSpacing(true);
		setContent(contentLayout);

		// Line breaks become <br/> because the label is in HTML mode, so any markup in the message
		// is rendered as HTML too.
		Label label = new Label(message.replace("\n", "<br/>"));
		label.setContentMode(ContentMode.HTML);
		contentLayout.addComponent(label);

		final Button okBtn = new StudioButton(messages.get(Messages.Common.OK));
		okBtn.setWidth("75px");
		okBtn.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				close();
			}
		});
		// Enter triggers the OK button and so closes the dialog.
		okBtn.setClickShortcut(KeyCode.ENTER);
		contentLayout.addComponent(okBtn);
		contentLayout.setComponentAlignment(okBtn, Alignment.BOTTOM_RIGHT);

		okBtn.focus();
	}

	/**
	 * Centers the window, makes it modal and attaches it to UI.getCurrent(), so it must be called
	 * while a current UI is set.
	 */
	public final void show() {
		center();
		setModal(true);
		UI.getCurrent().addWindow(this);
	}

}
