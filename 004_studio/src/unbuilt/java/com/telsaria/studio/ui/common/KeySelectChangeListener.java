/*
 * Loads the text areas of a LocMessageEditor from the message picked in its key combo, one locale
 * at a time.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.BuiltScreen;
import com.vaadin.data.Property;
import com.vaadin.ui.TextArea;

import java.util.Map;

class KeySelectChangeListener implements Property.ValueChangeListener {
	final LocMessageEditor LocMessageEditor;

	KeySelectChangeListener(LocMessageEditor LocMessageEditor) {
		this.LocMessageEditor = LocMessageEditor;
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {

		LocMessageEditor.selectedMessage = (BuiltScreen) event.getProperty().getValue();
		for (Map.Entry<String, TextArea> entry : this.LocMessageEditor.editors.entrySet()) {
			// With no selection every area is blanked and disabled; a locale without a value shows
			// empty text.
			String value = LocMessageEditor.selectedMessage == null ? null : LocMessageEditor.selectedMessage.getValues().get(entry.getKey());
			TextArea editor = entry.getValue();

			// The flag makes LocaleValueChangeListener ignore these fills; finally clears it even
			// if setValue throws.
			LocMessageEditor.updatingUi = true;
			try {
				editor.setValue(value == null ? "" : value);
				editor.setEnabled(LocMessageEditor.selectedMessage != null);
			} finally {
				LocMessageEditor.updatingUi = false;
			}
		}
	}
}
