/*
 * Button click handler that transfers the selected entries of its ListBuilder, then fires a
 * TRANSFER change once the move is done.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;

class CreateDatabaseClickListener implements Button.ClickListener {
	final ListBuilder dialog;

	CreateDatabaseClickListener(ListBuilder listBuilder) {
		this.dialog = listBuilder;
	}

	@Override
	public void buttonClick(Button.ClickEvent clickEvent) {
		dialog.transferSelected();
		dialog.fireChange(ListBuilder.ChangeType.TRANSFER);
	}
}
