/*
 * Dialog with a multi-line HTML code editor for a template's contents. editProperty remembers the
 * target field, opens the window and loads the current text. commit wraps whatever is in the
 * editor in a new HtmlBoxTemplateContent and sets it on the field, with no validation.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.HtmlBoxTemplateContent;
import com.intellij.openapi.project.Project;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.aceeditor.AceMode;

public class HtmlBoxTemplateContentEditor extends AbstractEditor implements ObjectPropertyHandler {
	private Field field;
	private CodeEditor contentField;

	public HtmlBoxTemplateContentEditor(Project project) {
		super(project, "Template contents");
		setHeight(500, Unit.PIXELS);
	}

	@Override
	protected void initContentLayout(VerticalLayout parent, HorizontalLayout buttons) {
		contentField = new CodeEditor();
		contentField.setMode(AceMode.html);
		contentField.setSingleRowMode(false);
		contentField.setShowGutter(false);
		contentField.setHeight(100, Unit.PERCENTAGE);

		contentField.setStyleName("editor-with-focus");
		parent.addComponent(contentField);
		parent.addComponent(buttons);
		parent.setExpandRatio(contentField, 1);
	}

	@Override
	public void editProperty(Object value, Field field) {
		this.field = field;
		MainUi.getCurrentMainUi().addWindow(this);
		this.focus();
		setValue((HtmlBoxTemplateContent) value);
	}

	private void setValue(HtmlBoxTemplateContent htmlBoxTemplateContent) {
		// A null value leaves the editor's current text unchanged.
		if (htmlBoxTemplateContent != null) {
			contentField.setValue((String) htmlBoxTemplateContent.getPropertyValue("templateContents"));
		}
	}

	@Override
	protected void commit() {
		// A new value object is created on every commit rather than updating the one that was
		// passed in.
		HtmlBoxTemplateContent result = new HtmlBoxTemplateContent();
		result.setPropertyValue("templateContents", contentField.getValue());
		// Without a bound field the edit is dropped, but the window still closes.
		if (field != null) {
			field.setValue(result);
		}
		close();
	}
}
