/*
 * Edits a pivot table's row entries in a window whose table has one row per PivotTableRow; its
 * value column is drawn by a caption generator tied to the editor's screen and message editor.
 * editProperty opens the window and calls editRows, which rebuilds the container and loads the
 * rows through setValue. commit calls buildValue, which rejects the whole edit if any row has a
 * blank value. Otherwise it writes each row's value back into its PivotTableRow model and sets the
 * new PivotTableRows on the field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRow;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRows;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTableRowsEditor extends AbstractPropertyValueEditor{

    private Field field;

    /**
     * Looked up from the app and passed to the caption generator for the value column.
     */
    private LocMessageEditor messageEditor;

    public PivotTableRowsEditor(App app) {
        super(app, "Rows");
        messageEditor = app.getBean(LocMessageEditor.class);
        setWidth(600, Sizeable.Unit.PIXELS);
        setHeight(400, Sizeable.Unit.PIXELS);
    }

    private void editRows(PivotTableRows rows) {
        // Removed before being added again, because Table rejects a generated column id that is
        // already registered.
        table.removeGeneratedColumn("value");

        table.addGeneratedColumn("value", new CaptionColumnGenerator(messageEditor, app) {

            @Override
            public Screen getScreen() {
                // The outer field is read on each call, so the generator sees whatever screen the
                // editor holds at that moment.
                return PivotTableRowsEditor.this.screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

        container.addContainerProperty("_ITEM_", PivotTableRow.class, null);
        container.addContainerProperty("value", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "value");
        table.setColumnHeaders("", "value");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("value", 400);

        setValue(rows);

        editorInitialized = true;
    }

    /**
     * Row ids run from 0 in child order; children that are not PivotTableRow get no row and are
     * dropped by buildValue.
     */
    private void setValue(PivotTableRows rows) {
        container.removeAllItems();
        if (rows != null) {
            ancestorValue = rows.getAncestorModel();
            int nextItemId = 0;
            for (ValueModel model : rows.getChildren()) {
                if (model instanceof PivotTableRow) {
                    nextItemId = readRow(nextItemId, (PivotTableRow) model);
                }
            }
        }
    }

    private int readRow(int i, PivotTableRow row) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), row);
        // The stored value is copied as it is, without the null-to-empty step used elsewhere.
        FormHelper.setPropertyValue(item.getItemProperty("value"), row.getPropertyValue("value"));
        addPropertyListener("value", i);
        i++;
        return i;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        editRows((PivotTableRows) value);
    }

    @Override
    protected void commit() {
        PivotTableRows rows = buildValue();
        // Null means a row failed validation; the window stays open with the user's rows intact.
        if (rows == null) {
            return;
        }
        if (field != null) {
            field.setValue(rows);
        }
        close();
    }

    private PivotTableRows buildValue() {
        PivotTableRows result = new PivotTableRows();
        result.setAncestorModel(ancestorValue);

        // Every row is checked before any is written, so one blank value stops the whole commit:
        // rows "a" and "" show the required-field message, return null and write nothing.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item)) {
                return null;
            }
        }
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String name = (String) item.getItemProperty("value").getValue();
            if (StringUtils.isNotBlank(name)) {
                result.getChildren().add(writeItem(item));
            }
        }
        return result;
    }

    private boolean validate(Item item) {
        String name = (String) item.getItemProperty("value").getValue();

        // isBlank treats null, empty and whitespace-only values alike.
        if (StringUtils.isBlank(name)) {
            app.showWrapNotification(msg.format("PivotTableEditor.requiredField", "value"));
            return false;
        }

        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // Reuses the model held in _ITEM_ and writes the edited value into it.
        PivotTableRow value =
                (PivotTableRow) item.getItemProperty("_ITEM_").getValue();
        writeProperty("value", item, value, null);
        return value;
    }

    @Override
    protected Item addNewItem() {
        // Attaching a new PivotTableRow gives writeItem a model to write into for rows added by
        // the user.
        Item item = super.addNewItem();
        PivotTableRow value = new PivotTableRow();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        return item;
    }


}
