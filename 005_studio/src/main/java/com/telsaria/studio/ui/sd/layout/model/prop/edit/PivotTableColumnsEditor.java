/*
 * Edits the column list of a pivot table. Each column is one table row, and its value is shown
 * through a caption generator tied to the editor's screen. editProperty opens the window and loads
 * the given PivotTableColumns into a new container. commit first checks that every row has a
 * non-blank value. It then writes each row's value into the column object held under "_ITEM_" and
 * passes the new list to the caller's field; a blank value keeps the window open and shows a
 * notification.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTableColumnsEditor extends AbstractPropertyValueEditor {

    private Field field;
    private LocMessageEditor messageEditor;

    public PivotTableColumnsEditor(App app) {
        super(app, "Columns");
        this.messageEditor = app.getBean(LocMessageEditor.class);

        setWidth(600f, Sizeable.Unit.PIXELS);
        setHeight(400f, Sizeable.Unit.PIXELS);
    }

    private void editColumns(PivotTableColumns columns) {
        // Removing the earlier generator first lets the editor open again without adding the same
        // generated column id twice.
        table.removeGeneratedColumn("value");
        table.addGeneratedColumn("value", new CaptionColumnGenerator(messageEditor, app) {
            @Override
            public Screen getScreen() {
                // Read each time the generator asks for it, so it returns the editor's screen
                // field at that moment.
                return PivotTableColumnsEditor.this.screen;
            }
        });
        table.setCellStyleGenerator(
                new InheritanceStyleGenerator(table)
        );

        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

        container.addContainerProperty("_ITEM_", PivotTableColumn.class, null);
        container.addContainerProperty("value", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "value"});
        table.setColumnHeaders(new String[]{"", "value"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("value", 400);

        setValue(columns);
        editorInitialized = true;
    }

    private void setValue(PivotTableColumns columns) {
        container.removeAllItems();
        if (columns != null) {
            ancestorValue = columns.getAncestorModel();
            // Row ids count up from 0 in the order the columns appear. Children that are not
            // PivotTableColumn get no row and are left out of the built value.
            int nextItemId = 0;
            for (ValueModel model : columns.getChildren()) {
                if (model instanceof PivotTableColumn) {
                    nextItemId = readColumn(nextItemId, (PivotTableColumn) model);
                }
            }
        }
    }

    private int readColumn(int itemId, PivotTableColumn column) {
        Item item = container.addItem(itemId);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);
        FormHelper.setPropertyValue(item.getItemProperty("value"), column.getPropertyValue("value"));
        addPropertyListener("value", itemId);
        itemId++;
        return itemId;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        editColumns((PivotTableColumns) value);
    }

    @Override
    protected void commit() {
        PivotTableColumns columns = buildValue();
        // Null means a row failed validation and a notification was shown; the window stays open
        // and the field is not touched.
        if (columns == null) {
            return;
        }
        if (field != null) {
            field.setValue(columns);
        }
        close();
    }

    /**
     * Stops at the first row with a blank value and returns null; every row is checked before any
     * row is written.
     * An empty table gives an empty PivotTableColumns, not null.
     */
    private PivotTableColumns buildValue() {
        PivotTableColumns result = new PivotTableColumns();
        result.setAncestorModel(ancestorValue);
        // Every row is validated before any row is written, so a blank row leaves all column
        // objects unchanged.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item)) {
                return null;
            }
        }
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            result.getChildren().add(writeItem(item));
        }
        return result;
    }

    private boolean validate(Item item) {
        String value = (String) item.getItemProperty("value").getValue();
        if (StringUtils.isBlank(value)) {
            app.showWrapNotification(msg.format("PivotTableEditor.requiredField", new Object[]{"value"}));
            return false;
        }
        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // The column object stored in the row is updated in place and returned.
        PivotTableColumn value = (PivotTableColumn) item.getItemProperty("_ITEM_").getValue();

        writeProperty("value", item, value, null);

        return value;
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        // A new row gets a fresh PivotTableColumn, so writeItem always has an object to cast and
        // write into.
        PivotTableColumn value = new PivotTableColumn();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        return item;
    }
}
