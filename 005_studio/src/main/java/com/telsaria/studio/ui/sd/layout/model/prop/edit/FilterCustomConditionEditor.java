package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterCustomCondition;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterCustomItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

/**
 * Table editor for a FilterCustomCondition. Each row keeps its FilterCustomItem in the hidden
 * "_ITEM_" property, next to the editable strings, and commit writes them back into that object.
 */
public class FilterCustomConditionEditor extends AbstractPropertyValueEditor {

    private static final String[] COLUMNS = {FilterCustomItem.NAME, FilterCustomItem.CAPTION,
            FilterCustomItem.PARAM_CLASS, FilterCustomItem.JOIN, FilterCustomItem.WHERE};

    private LocMessageEditor messageEditor;
    private Field field;

    public FilterCustomConditionEditor(App app, LocMessageEditor messageEditor) {
        super(app, "Custom");
        this.messageEditor = messageEditor;
    }

    public void editCustomList(FilterCustomCondition value) {
        // Generated columns are removed first because this runs every time the editor opens, and
        // Vaadin's Table rejects a second generated column with an id already in use.
        for (String column : COLUMNS) {
            table.removeGeneratedColumn(column);
        }

        table.addGeneratedColumn(FilterCustomItem.NAME, new StringColumnGenerator());
        table.addGeneratedColumn(FilterCustomItem.CAPTION, new CustomConditionCaptionGenerator(this, messageEditor, app));
        table.addGeneratedColumn(FilterCustomItem.PARAM_CLASS, new StringColumnGenerator());
        table.addGeneratedColumn(FilterCustomItem.JOIN, new StringColumnGenerator());
        table.addGeneratedColumn(FilterCustomItem.WHERE, new StringColumnGenerator());
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A fresh container on every call drops the rows left over from the previous edit.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", FilterCustomItem.class, null);
        for (String column : COLUMNS) {
            container.addContainerProperty(column, String.class, "");
        }

        table.setVisibleColumns(new Object[]{"_ACTIONS_", FilterCustomItem.NAME, FilterCustomItem.CAPTION,
                FilterCustomItem.PARAM_CLASS, FilterCustomItem.JOIN, FilterCustomItem.WHERE});
        table.setColumnHeaders(new String[]{"", FilterCustomItem.NAME, FilterCustomItem.CAPTION,
                FilterCustomItem.PARAM_CLASS, FilterCustomItem.JOIN, FilterCustomItem.WHERE});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth(FilterCustomItem.NAME, 120);
        table.setColumnWidth(FilterCustomItem.CAPTION, 140);
        table.setColumnWidth(FilterCustomItem.PARAM_CLASS, 150);
        table.setColumnWidth(FilterCustomItem.JOIN, 150);
        table.setColumnWidth(FilterCustomItem.WHERE, 280);

        setValue(value);
        editorInitialized = true;
    }

    /**
     * A null value leaves the table empty. Row ids run 0, 1, 2 in child order.
     */
    private void setValue(FilterCustomCondition value) {
        container.removeAllItems();
        if (value != null) {
            int i = 0;
            for (ValueModel child : value.getChildren()) {
                i = readCustom(i, (FilterCustomItem) child);
            }
        }
    }

    private int readCustom(int i, FilterCustomItem custom) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), custom);
        for (String column : COLUMNS) {
            FormHelper.setPropertyValue(item.getItemProperty(column), Strings.nullToEmpty((String) custom.getPropertyValue(column)));
            addPropertyListener(column, i);
        }
        i++;
        return i;
    }

    @Override
    protected FilterCustomItem writeItem(Item item) {
        // Values are written back into the same FilterCustomItem held by the row.
        FilterCustomItem custom = (FilterCustomItem) item.getItemProperty("_ITEM_").getValue();
        for (String column : COLUMNS) {
            writeProperty(column, item, custom, null);
        }
        return custom;
    }

    @Override
    protected void commit() {
        // If any row has no name, the window stays open and nothing reaches the field.
        if (!checkName()) return;
        FilterCustomCondition value = buildValue();
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        }
        close();
    }

    private boolean checkName() {
        for (Object itemId : container.getItemIds()) {
            if (Strings.isNullOrEmpty((String) container.getItem(itemId).getItemProperty(FilterCustomItem.NAME).getValue())) {
                app.showWrapNotification("Validation Error", "Field name is required");
                return false;
            }
        }
        return true;
    }

    private FilterCustomCondition buildValue() {
        FilterCustomCondition value = new FilterCustomCondition();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            // Rows without a name are left out of the built condition.
            if (!Strings.isNullOrEmpty((String) item.getItemProperty(FilterCustomItem.NAME).getValue())) {
                value.getChildren().add(writeItem(item));
            }
        }
        return value;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        editCustomList((FilterCustomCondition) value);
    }

    @Override
    protected Item addNewItem() {
        // Rows added by the user get their own empty FilterCustomItem, so writeItem always finds a
        // model object in "_ITEM_".
        Item item = super.addNewItem();
        FilterCustomItem custom = new FilterCustomItem();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), custom);
        return item;
    }
}
