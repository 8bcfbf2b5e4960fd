/*
 * Edits a localizable caption cell through a LocalizableTextField bound to the cell's property.
 * Its action hands the current value to the message editor for the screen given by the subclass,
 * and opens the editor window only when editMessage returns true; results are committed back
 * through the same field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;

public abstract class CaptionColumnGenerator implements Table.ColumnGenerator {

	protected LocMessageEditor messageEditor;

	public CaptionColumnGenerator(LocMessageEditor messageEditor) {
		this.messageEditor = messageEditor;
	}

	public abstract Screen getScreen();

	@Override
	public Component generateCell(Table source, Object itemId, Object columnId) {
		final LocalizableTextField textField = new LocalizableTextField((LocalizableTextField.Action) null);
		textField.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
		textField.addAction((sender, value) -> {
			if (messageEditor.editMessage(getScreen(), value, new LocMessageEditor.CommitToField(textField))) {
				MainUi.getCurrentMainUi().showWindow(messageEditor);
			}
		});
		return textField;
	}
}
