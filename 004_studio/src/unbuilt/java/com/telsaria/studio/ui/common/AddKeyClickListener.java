/*
 * On click, puts an empty 250px DialogPresenter in place of the editor's key combo within the same
 * row, disables the editor's buttons, text areas and OK button, and gives the presenter an
 * EditCancelListener.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

class AddKeyClickListener implements Button.ClickListener {
	final HorizontalLayout myLayout;
	final LocMessageEditor LocMessageEditor;

	AddKeyClickListener(LocMessageEditor LocMessageEditor, HorizontalLayout myLayout) {
		this.LocMessageEditor = LocMessageEditor;
		this.myLayout = myLayout;
	}

	@Override
	public void buttonClick(Button.ClickEvent event) {

		final DialogPresenter keyEditor = new DialogPresenter("");
		keyEditor.setWidth("250px");

		myLayout.replaceComponent(LocMessageEditor.keySelect, keyEditor);
		LocMessageEditor.setEditingEnabled(false);

		keyEditor.setCancelListener(new EditCancelListener(this, keyEditor));
	}
}
