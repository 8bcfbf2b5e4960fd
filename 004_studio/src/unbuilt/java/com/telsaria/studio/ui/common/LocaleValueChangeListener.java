/*
 * Copies edits from one locale's text area into the selected message under that locale key,
 * storing empty text as null, then marks the message changed and refreshes its styles.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.vaadin.data.Property;

import java.util.Map;

class LocaleValueChangeListener implements Property.ValueChangeListener {
	final Map.Entry entry;
	final LocMessageEditor LocMessageEditor;

	LocaleValueChangeListener(LocMessageEditor LocMessageEditor, Map.Entry entry) {
		this.LocMessageEditor = LocMessageEditor;

		this.entry = entry;
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		// Ignores fills made by the editor itself and edits made with no message selected.
		if (LocMessageEditor.updatingUi || LocMessageEditor.selectedMessage == null) return;
		LocMessageEditor.selectedMessage.getValues()
				.put((String) entry.getKey(), Strings.emptyToNull((String) event.getProperty().getValue()));
		LocMessageEditor.markChanged(LocMessageEditor.selectedMessage);
		LocMessageEditor.refreshStyles();
	}
}
