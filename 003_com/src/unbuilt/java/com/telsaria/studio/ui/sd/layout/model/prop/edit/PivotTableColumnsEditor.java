/*
 * Edits a pivot table columns value as a one-column table of required column values, in a dialog.
 * editProperty opens the window and calls editColumns, which rebuilds the value column and
 * container; setValue then adds one row per column child. On commit, buildValue turns every row
 * back into a column child, or stops with an error notification on a blank value, and the result
 * goes to the field given to editProperty before the window closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTableColumnsEditor extends AbstractPropertyValueEditor {

    /**
     * Target of commit; when it is null, commit only closes the window.
     */
    private Field field;
    private LocMessageEditor messageEditor;

    public PivotTableColumnsEditor(App app) {
        super(app, "Columns");

        // Fetched in the constructor, so it is ready before editColumns hands it to the caption
        // column generator.
        messageEditor = app.getBean(LocMessageEditor.class);

        setWidth(600f, Sizeable.Unit.PIXELS);
        setHeight(400f, Sizeable.Unit.PIXELS);
    }

    private void editColumns(PivotTableColumns columns) {
        // Removing the column first lets the dialog be reopened, because Vaadin's Table rejects a
        // duplicate generated column id.
        table.removeGeneratedColumn("value");
        table.addGeneratedColumn("value", new CaptionColumnGenerator(messageEditor, app) {
            @Override
            public Screen getScreen() {
                return PivotTableColumnsEditor.this.screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // Each edit starts from an empty container; _ITEM_ holds the column model and value holds
        // its editable text.
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);

        container.addContainerProperty("_ITEM_", PivotTableColumn.class, null);
        container.addContainerProperty("value", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "value"});
        table.setColumnHeaders(new String[]{"", "value"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("value", 400);

        // Must follow the addContainerProperty calls, because readColumn writes into both
        // properties.
        setValue(columns);

        editorInitialized = true;
    }

    private void setValue(PivotTableColumns columns) {
        container.removeAllItems();

        if (columns != null) {
            ancestorValue = columns.getAncestorModel();
            int i = 0;

            // Children of any other type get no row and are therefore missing from the value that
            // commit builds.
            for (ValueModel rowValueModel : columns.getChildren()) {
                if (rowValueModel instanceof PivotTableColumn) {
                    PivotTableColumn column = (PivotTableColumn) rowValueModel;
                    i = readColumn(i, column);
                }
            }
        }
    }

    /**
     * Adds row i, stores the column and its value, listens for edits to the value cell, and
     * returns the next id.
     */
    private int readColumn(int i, PivotTableColumn column) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);
        FormHelper.setPropertyValue(item.getItemProperty("value"), column.getPropertyValue("value"));

        addPropertyListener("value", i);

        i++;
        return i;
    }

    @Override
    public void editProperty(Object source, Field field) {
        this.field = field;

        app.addWindow(this);
        focus();

        // The cast fails for any source other than PivotTableColumns; null yields an empty table.
        PivotTableColumns columns = (PivotTableColumns) source;
        editColumns(columns);
    }

    @Override
    protected void commit() {
        PivotTableColumns columns = buildValue();
        // Null means a row failed validation, so the window stays open for correction.
        if (columns == null) {
            return;
        }

        if (field != null) {
            field.setValue(columns);
        }

        close();
    }

    private PivotTableColumns buildValue() {
        PivotTableColumns columns = new PivotTableColumns();
        columns.setAncestorModel(ancestorValue);

        // Rows are written in container order, and every row must have a value.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item)) {
                return null;
            }
            columns.getChildren().add(writeItem(item));
        }

        return columns;
    }

    private boolean validate(Item item) {
        // Blank also covers whitespace-only text, which is rejected like an empty value.
        if (StringUtils.isBlank((String) item.getItemProperty("value").getValue())) {
            app.showErrorNotification(msg.getMessage("PivotTableEditor.requiredField", new Object[]{"value"}));
            return false;
        }
        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // The stored column instance is updated and returned, not copied.
        PivotTableColumn column = (PivotTableColumn) item.getItemProperty("_ITEM_").getValue();
        writeProperty("value", item, column, null);
        return column;
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        // New rows carry a fresh column object so writeItem always has one to update.
        PivotTableColumn column = new PivotTableColumn();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);
        return item;
    }
}
