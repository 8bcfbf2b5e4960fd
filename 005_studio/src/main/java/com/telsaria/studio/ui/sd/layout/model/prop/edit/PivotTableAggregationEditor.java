/*
 * Edits a pivot-table aggregation: a grid with mode, localizable caption, custom flag and
 * JavaScript function, plus the inherited table of named properties. editProperty stores the
 * target field, opens the window and calls editAggregation, which rebuilds the table's container
 * and columns and loads the value through setValue. commit calls buildValue, which turns the form
 * into a new PivotTableAggregation. It returns null when any row has a blank name, and the window
 * then stays open. Each row keeps its PivotTableProperty in the hidden "_ITEM_" column, so that
 * same object is written back with only its name updated.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class PivotTableAggregationEditor extends AbstractPropertyValueEditor {
	private Field field;
	private LocMessageEditor messageEditor;
	private ComboBox modeField;
	private LocalizableTextField captionField;
	private CheckBox customField;
	private CodeEditor functionField;

	public PivotTableAggregationEditor(App app) {
		super(app, "Aggregation");
		setWidth(700, Sizeable.Unit.PIXELS);
		setHeight(600, Sizeable.Unit.PIXELS);
	}

	@Override
	protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
		// The message editor bean is fetched once and shared by the caption field and the name
		// column generator.
		messageEditor = app.getBean(LocMessageEditor.class);
		modeField = new ComboBox();
		modeField.addItems((Object[])PivotTableAggregation.Mode.values());
		modeField.setNullSelectionAllowed(true);
		modeField.setWidth(100, Sizeable.Unit.PERCENTAGE);
		// ID_TOSTRING shows each Mode constant by its toString, the same string buildValue stores.
		modeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
		captionField = new LocalizableTextField(null, null);
		initScreenLocalizableField(captionField, messageEditor);
		customField = new CheckBox();
		functionField = new CodeEditor();
		functionField.setMode(AceMode.javascript);
		functionField.setSingleRowMode(false);
		functionField.setShowGutter(false);
		functionField.setHeight(105, Sizeable.Unit.PIXELS);
		functionField.setStyleName("editor-with-focus");

		// Two columns by four rows: labels in column 0, editors in column 1, which takes the spare
		// width.
		GridLayout attributesLayout = new GridLayout(2, 4);
		attributesLayout.setSpacing(true);
		attributesLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
		attributesLayout.setColumnExpandRatio(1, 1);
		Label modeLab = new Label("mode");
		modeLab.setWidth(60, Sizeable.Unit.PIXELS);
		Label captionLab = new Label("caption");
		Label customLab = new Label("custom");
		Label functionLab = new Label("function");
		attributesLayout.addComponent(modeLab, 0, 0);
		attributesLayout.setComponentAlignment(modeLab, Alignment.MIDDLE_LEFT);
		attributesLayout.addComponent(modeField, 1, 0);

		attributesLayout.addComponent(captionLab, 0, 1);
		attributesLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);
		attributesLayout.addComponent(captionField, 1, 1);

		attributesLayout.addComponent(customLab, 0, 2);
		attributesLayout.setComponentAlignment(customLab, Alignment.MIDDLE_LEFT);
		attributesLayout.addComponent(customField, 1, 2);
		attributesLayout.setComponentAlignment(customField, Alignment.MIDDLE_LEFT);

		attributesLayout.addComponent(functionLab, 0, 3);
		attributesLayout.addComponent(functionField, 1, 3);

		contentLayout.addComponent(attributesLayout);

		super.initContentLayout(contentLayout, bottomLayout);

		table.setCaption("properties");
	}

	private void editAggregation(PivotTableAggregation aggregation) {
		// The generated column is removed before being added again because editAggregation runs on
		// every editProperty call. The anonymous generator reads screen when it is asked, not when
		// it is created.
		table.removeGeneratedColumn("name");
		table.addGeneratedColumn("name", new CaptionColumnGenerator(messageEditor, app) {
			@Override
			public Screen getScreen() {
				return PivotTableAggregationEditor.this.screen;
			}
		});
		table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
		// A fresh container on each edit drops the rows of the previous edit. _ITEM_ is a
		// container property but is left out of the visible columns.
		container = new IndexedContainerEx();
		table.setContainerDataSource(container);
		container.addContainerProperty("_ITEM_", PivotTableProperty.class, null);
		container.addContainerProperty("name", String.class, "");
		table.setVisibleColumns("_ACTIONS_", "name");
		table.setColumnHeaders("", "name");
		table.setColumnWidth("_ACTIONS_", 70);
		table.setColumnWidth("name", 400);

		setValue(aggregation);
		editorInitialized = true;
	}

	private void setValue(PivotTableAggregation aggregation) {
		container.removeAllItems();
		// The fields are cleared first, so a null aggregation opens an empty editor and one without
		// a function child shows no earlier function.
		modeField.setValue(null);
		captionField.setValue(null);
		customField.setValue(false);
		functionField.setValue("");
		ancestorValue = null;
		if (aggregation != null) {
			// Stored values are strings: mode is parsed back to the enum and custom through
			// Boolean.parseBoolean, so the empty string written for an unchecked box reads back as
			// false.
			modeField.setValue(PivotTableAggregation.Mode.parse((String)aggregation.getPropertyValue("mode")));
			captionField.setValue((String)aggregation.getPropertyValue("caption"));
			customField.setValue(Boolean.parseBoolean((String)aggregation.getPropertyValue("custom")));
			ancestorValue = aggregation.getAncestorModel();

			// Item ids run from 0 in child order. For example, children [property, function,
			// property] give ids 0 and 1, and the function child only fills the code editor.
			int nextItemId = 0;
			for (ValueModel model : aggregation.getChildren()) {
				if (model instanceof PivotTableProperty) {
					nextItemId = readProperty(nextItemId, (PivotTableProperty)model);
				} else if (model instanceof PivotTableFunction) {
					// If several function children exist, the last one read stays in the editor.
					functionField.setValue(model.getPropertyValue("function"));
				}
			}
		}
	}

	/**
	 * Stores the model object and its name in a new row, attaches the base class listener to the
	 * name cell, and returns itemId + 1 for the next row.
	 */
	private int readProperty(int itemId, PivotTableProperty property) {
		Item item = container.addItem(itemId);
		FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), property);
		FormHelper.setPropertyValue(item.getItemProperty("name"), property.getPropertyValue("name"));
		addPropertyListener("name", itemId);
		itemId++;
		return itemId;
	}

	@Override
	public void editProperty(Object value, Field field) {
		// A null value is accepted and opens an empty form, since setValue clears the fields
		// first.
		this.field = field;
		app.addWindow(this);
		focus();
		editAggregation((PivotTableAggregation)value);
	}

	@Override
	protected void commit() {
		PivotTableAggregation aggregation = buildValue();
		// Null means a row failed validation and a notification was already shown; returning skips
		// close().
		if (aggregation == null)
			return;
		if (field != null) {
			field.setValue(aggregation);
		}
		close();
	}

	@SuppressWarnings("unchecked")
	private PivotTableAggregation buildValue() {
		PivotTableAggregation result = new PivotTableAggregation();
		result.setAncestorModel(ancestorValue);
		// An unset mode and an unchecked box are both written as empty strings rather than null.
		String modeValue = modeField.getValue() != null ? modeField.getValue().toString() : "";
		String customValue = Boolean.TRUE.equals(customField.getValue()) ? Boolean.TRUE.toString() : "";
		result.setPropertyValue("mode", modeValue);
		result.setPropertyValue("caption", captionField.getValue());
		result.setPropertyValue("custom", customValue);
		// The function child is added before any property, whatever order the children were read
		// in.
		writeFunction(result, functionField.getValue());
		// Every row is validated before any is written, so the first blank name aborts the whole
		// build.
		for (Object itemId : container.getItemIds()) {
			Item item = container.getItem(itemId);
			if (!validate(item))
				return null;
		}
		for (Object itemId : container.getItemIds()) {
			Item item = container.getItem(itemId);
			String name = (String)item.getItemProperty("name").getValue();
			if (StringUtils.isNotBlank(name)) {
				result.getChildren().add(writeItem(item));
			}
		}
		return result;
	}

	/**
	 * Only the name is required. The message is formatted with the field name "name".
	 */
	private boolean validate(Item item) {
		String name = (String)item.getItemProperty("name").getValue();
		if (StringUtils.isBlank(name)) {
			app.showWrapNotification(msg.format("PivotTableEditor.requiredField", "name"));
			return false;
		}
		return true;
	}

	private void writeFunction(PivotTableAggregation result, String content) {
		// Empty function text adds no function child, so clearing the editor removes the function
		// from the value.
		if (!StringUtils.isEmpty(content)) {
			PivotTableFunction function = new PivotTableFunction("function");
			function.setPropertyValue("function", content);
			result.getChildren().add(function);
		}
	}

	@Override
	protected ValueModel writeItem(Item item) {
		// Reuses the stored PivotTableProperty and writes the edited name into it through the base
		// class writeProperty, so that object becomes the child.
		PivotTableProperty value = (PivotTableProperty)item.getItemProperty("_ITEM_").getValue();
		writeProperty("name", item, value, null);
		return value;
	}

	@Override
	protected Item addNewItem() {
		// Rows added by the user also get a blank PivotTableProperty in _ITEM_, so writeItem finds
		// an object to fill for them.
		Item item = super.addNewItem();
		PivotTableProperty value = new PivotTableProperty();
		FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
		return item;
	}
}
