/*
 * Button click handler that removes the selected entries of its ListBuilder, then fires a REMOVE
 * change.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;

class UpdateDatabaseClickListener implements Button.ClickListener {
	final ListBuilder dialog;

	UpdateDatabaseClickListener(ListBuilder listBuilder) {
		this.dialog = listBuilder;
	}

	@Override
	public void buttonClick(Button.ClickEvent clickEvent) {
		dialog.removeSelected();
		dialog.fireChange(ListBuilder.ChangeType.REMOVE);
	}
}
