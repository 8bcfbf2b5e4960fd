/*
 * Table dialog for editing a list of filter property items (name, caption, paramWhere, paramView),
 * held as a FilterPropertyCondition. editProperty opens the window, then editPropertyList sets up
 * the generated columns and a fresh container and fills one row per child item. Each row keeps its
 * model object in the hidden "_ITEM_" property. On commit, writeItem copies the cells back into
 * those objects and buildValue gathers them into a new condition for the bound field. Commit is
 * refused while any row has an empty name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyCondition;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

public class FilterPropertyConditionEditor extends AbstractPropertyValueEditor {

	private LocMessageEditor messageEditor;
	/**
	 * Target field for the result; may be null, in which case commit builds the value and discards
	 * it.
	 */
	private Field field;

	public FilterPropertyConditionEditor(LocMessageEditor editor) {
		super(editor.getProject(), "Property");
		messageEditor = editor;
	}

	public void editPropertyList(FilterPropertyCondition filterPropertyCondition) {
		// Existing generators are removed first so that a repeated call does not register the same
		// column twice.
		table.removeGeneratedColumn("name");
		table.removeGeneratedColumn("caption");
		table.removeGeneratedColumn("paramWhere");
		table.removeGeneratedColumn("paramView");
		table.addGeneratedColumn("name", new PropertyColumnGenerator());
		table.addGeneratedColumn("caption", new CaptionColumnGenerator(messageEditor) {

			@Override
			public Screen getScreen() {
				return screen;
			}
		});
		table.addGeneratedColumn("paramWhere", new StringColumnGenerator());
		table.addGeneratedColumn("paramView", new StringColumnGenerator());
		table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

		// A new container per call replaces rows left from an earlier edit.
		container = new IndexedContainerEx();
		table.setContainerDataSource(container);
		// Holds each row's FilterPropertyItem; it is left out of setVisibleColumns, so it never
		// shows.
		container.addContainerProperty("_ITEM_", FilterPropertyItem.class, null);
		container.addContainerProperty("name", String.class, "");
		container.addContainerProperty("caption", String.class, "");
		container.addContainerProperty("paramWhere", String.class, "");
		container.addContainerProperty("paramView", String.class, "");

		table.setVisibleColumns("_ACTIONS_", "name", "caption", "paramWhere", "paramView");
		table.setColumnHeaders("", "name", "caption", "paramWhere", "paramView");

		table.setColumnWidth("_ACTIONS_", 70);
		table.setColumnWidth("name", 120);
		table.setColumnWidth("caption", 140);
		table.setColumnWidth("paramWhere", 280);
		table.setColumnWidth("paramView", 150);

		setValue(filterPropertyCondition);

		// Set only after the rows are filled, so the fill itself is not treated as user editing.
		editorInitialized = true;
	}

	/**
	 * A null condition leaves an empty table. Row ids are consecutive from 0: three children
	 * become rows 0, 1 and 2.
	 */
	private void setValue(FilterPropertyCondition filterPropertyCondition) {
		container.removeAllItems();
		if (filterPropertyCondition != null) {
			int rowIndex = 0;
			for (ValueModel pvItem : filterPropertyCondition.getChildren()) {
				// Each child is cast to FilterPropertyItem, so the condition must hold only that
				// type.
				rowIndex = readProperty(rowIndex, (FilterPropertyItem) pvItem);
			}
		}
	}

	/**
	 * Fills the row with the item's four values, with null shown as empty, and returns the next
	 * free row id.
	 */
	private int readProperty(int rowIndex, FilterPropertyItem filterItem) {
		final Item row = container.addItem(rowIndex);
		FormHelper.setPropertyValue(row.getItemProperty("_ITEM_"), filterItem);

		FormHelper.setPropertyValue(row.getItemProperty("name"), Strings.nullToEmpty((String) filterItem.getPropertyValue("name")));
		addPropertyListener("name", rowIndex);

		FormHelper.setPropertyValue(row.getItemProperty("caption"), Strings.nullToEmpty((String) filterItem.getPropertyValue("caption")));
		addPropertyListener("caption", rowIndex);

		FormHelper.setPropertyValue(row.getItemProperty("paramWhere"), Strings.nullToEmpty((String) filterItem.getPropertyValue("paramWhere")));
		addPropertyListener("paramWhere", rowIndex);

		FormHelper.setPropertyValue(row.getItemProperty("paramView"), Strings.nullToEmpty((String) filterItem.getPropertyValue("paramView")));
		addPropertyListener("paramView", rowIndex);

		rowIndex++;
		return rowIndex;
	}

	@Override
	protected FilterPropertyItem writeItem(Item row) {
		FilterPropertyItem filterPropertyItem = (FilterPropertyItem) row.getItemProperty("_ITEM_").getValue();
		writeProperty("name", row, filterPropertyItem, null);
		writeProperty("caption", row, filterPropertyItem, null);
		writeProperty("paramWhere", row, filterPropertyItem, null);
		writeProperty("paramView", row, filterPropertyItem, null);
		return filterPropertyItem;
	}


	@Override
	protected void commit() {
		// Any row with an empty name stops the commit and the dialog stays open.
		if (!checkName()) {
			return;
		}

		FilterPropertyCondition filterPropertyCondition = buildValue();
		if (field != null) {
			FormHelper.setPropertyValue(field, filterPropertyCondition);
		}
		close();
	}

	private boolean checkName() {
		for (Object itemId : container.getItemIds()) {
			Item item = container.getItem(itemId);
			String name = (String) item.getItemProperty("name").getValue();

			if (Strings.isNullOrEmpty(name)) {
				CubaNotificationsManager.showNotification("Validation Error", "Field name is required");
				return false;
			}
		}
		return true;
	}

	private FilterPropertyCondition buildValue() {
		// A new condition is built each time, and it reuses the row item objects as its children.
		FilterPropertyCondition filterPropertyCondition = new FilterPropertyCondition();
		for (Object itemId : container.getItemIds()) {
			Item item = container.getItem(itemId);
			boolean notEmpty = !Strings.isNullOrEmpty((String) item.getItemProperty("name").getValue());

			// Rows with empty names are dropped, but checkName has already refused the commit when
			// any exist.
			if (notEmpty) {
				filterPropertyCondition.getChildren().add(writeItem(item));
			}
		}

		return filterPropertyCondition;
	}

	@Override
	public void editProperty(Object value, Field field) {
		this.field = field;
		MainUi.getCurrentMainUi().addWindow(this);
		focus();
		// The window is shown first and the table filled afterwards.
		editPropertyList((FilterPropertyCondition) value);
	}

	@Override
	protected Item addNewItem() {
		Item newRow = super.addNewItem();
		FilterPropertyItem filterPropertyItem = new FilterPropertyItem();
		FormHelper.setPropertyValue(newRow.getItemProperty("_ITEM_"), filterPropertyItem);
		return newRow;
	}

}
