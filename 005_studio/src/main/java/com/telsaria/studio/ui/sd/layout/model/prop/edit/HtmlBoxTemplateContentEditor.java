/*
 * Edits an HTML template-contents property in a code editor window. editProperty keeps the target
 * field, opens the window and loads the stored text. commit wraps the edited text in a new
 * HtmlBoxTemplateContent under the "templateContents" key, writes it to that field and closes.
 * Without a field from editProperty, commit only closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.HtmlBoxTemplateContent;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.aceeditor.AceMode;

public class HtmlBoxTemplateContentEditor extends AbstractEditor implements ObjectPropertyHandler {
	private Field field;
	private CodeEditor contentField;

	public HtmlBoxTemplateContentEditor(App app) {
		super(app,"Template contents");
		setHeight(500, Unit.PIXELS);
	}

	@Override
	protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
		contentField = new CodeEditor();
		contentField.setMode(AceMode.html);
		contentField.setSingleRowMode(false);
		contentField.setShowGutter(false);
		contentField.setHeight(100, Unit.PERCENTAGE);
		contentField.setStyleName("editor-with-focus");
		contentLayout.addComponent(contentField);
		contentLayout.addComponent(bottomLayout);
		// Expand ratio 1 gives the editor all height the bottom bar leaves, so together with its
		// 100% height it fills the 500-pixel window.
		contentLayout.setExpandRatio(contentField, 1);
	}

	@Override
	public void editProperty(Object value, Field field) {
		this.field = field;
		app.addWindow(this);
		focus();
		setValue((HtmlBoxTemplateContent)value);
	}

	private void setValue(HtmlBoxTemplateContent content) {
		// A null value leaves the editor's current text unchanged rather than clearing it.
		if (content != null) {
			contentField.setValue(content.getPropertyValue("templateContents"));
		}
	}

	@Override
	protected void commit() {
		// A fresh object is built on each commit instead of changing the one passed in, so only
		// templateContents is set on it.
		HtmlBoxTemplateContent content = new HtmlBoxTemplateContent();
		content.setPropertyValue("templateContents", contentField.getValue());
		if (field != null)
			field.setValue(content);
		close();
	}
}
