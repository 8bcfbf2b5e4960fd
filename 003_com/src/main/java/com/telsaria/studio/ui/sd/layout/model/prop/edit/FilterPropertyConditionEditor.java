/*
 * Edits a filter property condition as a table with one row per property, showing the columns
 * name, caption, paramWhere and paramView. editProperty stores the target field, opens the window
 * and calls editPropertyList, which rebuilds the columns and container and then loads the value's
 * children through setValue and readProperty. On commit, checkName rejects any row without a name.
 * buildValue then turns the remaining rows back into FilterPropertyItem children through writeItem
 * and writes the new condition into the stored field. addNewItem gives each new row its own
 * FilterPropertyItem so that writeItem always has an object to fill.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyCondition;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

public class FilterPropertyConditionEditor extends AbstractPropertyValueEditor {
    private LocMessageEditor messageEditor;
    private Field field;

    public FilterPropertyConditionEditor(App app, LocMessageEditor messageEditor) {
        super(app, "Property");
        this.messageEditor = messageEditor;
    }

    public void editPropertyList(FilterPropertyCondition value) {
        // The generated columns are removed before they are added, so that reopening the editor on
        // the same table registers one generator per column id instead of stacking a second one.
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("caption");
        table.removeGeneratedColumn("paramWhere");
        table.removeGeneratedColumn("paramView");

        table.addGeneratedColumn("name", new PropertyColumnGenerator());
        // The caption generator is given the editor's current screen through this override, so it
        // follows whatever screen the inherited state holds when a cell is rendered.
        table.addGeneratedColumn("caption", new CaptionColumnGenerator(messageEditor, app) {
            @Override
            public Screen getScreen() {
                return screen;
            }
        });
        table.addGeneratedColumn("paramWhere", new StringColumnGenerator());
        table.addGeneratedColumn("paramView", new StringColumnGenerator());
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A fresh container is created on every call, so rows left over from an earlier edit never
        // carry over.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        // The hidden "_ITEM_" column holds the FilterPropertyItem behind each row, and writeItem
        // later writes the edited cell values back into it.
        container.addContainerProperty("_ITEM_", FilterPropertyItem.class, null);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("paramWhere", String.class, "");
        container.addContainerProperty("paramView", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "name", "caption", "paramWhere", "paramView"});
        table.setColumnHeaders(new String[]{"", "name", "caption", "paramWhere", "paramView"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 120);
        table.setColumnWidth("caption", 140);
        table.setColumnWidth("paramWhere", 280);
        table.setColumnWidth("paramView", 150);

        // Rows are loaded only after the container properties exist, because readProperty fills
        // those properties by name.
        setValue(value);
        editorInitialized = true;
    }

    private void setValue(FilterPropertyCondition value) {
        container.removeAllItems();
        if (value != null) {
            int i = 0;
            // Every child must be a FilterPropertyItem, because the cast fails on any other
            // ValueModel. A null condition leaves the table empty.
            for (ValueModel child : value.getChildren()) {
                i = readProperty(i, (FilterPropertyItem) child);
            }
        }
    }

    /**
     * Each row is added under the running index as its item id and the next index is returned. For
     * example, three children get the ids 0, 1 and 2, and the final return value is 3. Missing
     * values are shown as empty strings.
     */
    private int readProperty(int i, FilterPropertyItem property) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), property);

        FormHelper.setPropertyValue(item.getItemProperty("name"), Strings.nullToEmpty((String) property.getPropertyValue("name")));
        addPropertyListener("name", i);
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) property.getPropertyValue("caption")));
        addPropertyListener("caption", i);
        FormHelper.setPropertyValue(item.getItemProperty("paramWhere"), Strings.nullToEmpty((String) property.getPropertyValue("paramWhere")));
        addPropertyListener("paramWhere", i);
        FormHelper.setPropertyValue(item.getItemProperty("paramView"), Strings.nullToEmpty((String) property.getPropertyValue("paramView")));
        addPropertyListener("paramView", i);
        i++;
        return i;
    }

    @Override
    protected FilterPropertyItem writeItem(Item item) {
        // The cell values are written into the row's existing FilterPropertyItem rather than a new
        // one, so rows loaded from the input reuse their original item objects.
        FilterPropertyItem property = (FilterPropertyItem) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, property, null);
        writeProperty("caption", item, property, null);
        writeProperty("paramWhere", item, property, null);
        writeProperty("paramView", item, property, null);
        return property;
    }

    @Override
    protected void commit() {
        // If any row has an empty name, the method returns before the value is built, and the
        // window stays open with a notification shown.
        if (!checkName()) return;
        FilterPropertyCondition value = buildValue();
        // With no target field, the value is built and then dropped, and the window still closes.
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        }
        close();
    }

    /**
     * The check stops at the first row whose name is null or empty, so only one notification is
     * shown even when several rows fail.
     */
    private boolean checkName() {
        for (Object itemId : container.getItemIds()) {
            if (Strings.isNullOrEmpty((String) container.getItem(itemId).getItemProperty("name").getValue())) {
                app.showNotification("Validation Error", "Field name is required");
                return false;
            }
        }
        return true;
    }

    private FilterPropertyCondition buildValue() {
        FilterPropertyCondition value = new FilterPropertyCondition();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            // Rows with empty names are skipped. When buildValue is reached through commit,
            // checkName has already passed, so this filter drops nothing there.
            if (!Strings.isNullOrEmpty((String) item.getItemProperty("name").getValue())) {
                value.getChildren().add(writeItem(item));
            }
        }
        return value;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        // The window is added and focused before the table is filled, so the rows are built inside
        // a window that is already showing.
        focus();
        editPropertyList((FilterPropertyCondition) value);
    }

    @Override
    protected Item addNewItem() {
        // Without this item, the "_ITEM_" cell of a new row would stay null and writeItem would
        // have nothing to write into.
        Item item = super.addNewItem();
        FilterPropertyItem property = new FilterPropertyItem();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), property);
        return item;
    }
}
