package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Table editor for the dsAlias elements of a frame: each row maps one of the screen's datasources
 * to an alias. Each row keeps its DsAliasItem in the hidden "_ITEM_" property.
 */
public class DsAliasEditor extends AbstractPropertyValueEditor {
    private Field field;

    public DsAliasEditor(App app) {
        super(app, "Datasource aliases");
    }

    public void editAliases(DsAliasesValue value) {
        // Generated columns are removed first because this runs every time the editor opens, and
        // Vaadin's Table rejects a second generated column with an id already in use.
        table.removeGeneratedColumn(DsAliasItem.DATASOURCE);
        table.removeGeneratedColumn(DsAliasItem.ALIAS);

        // A leading blank entry lets the datasource cell be cleared. The list is rebuilt on every
        // call, so it shows the screen's current datasources.
        List<String> datasourceIds = new ArrayList<>();
        datasourceIds.add("");
        if (screen != null) {
            for (Datasource datasource : screen.getAllDatasources()) {
                if (!datasourceIds.contains(datasource.getId())) {
                    datasourceIds.add(datasource.getId());
                }
            }
        }
        table.addGeneratedColumn(DsAliasItem.DATASOURCE, new SelectColumnGenerator(datasourceIds, false));
        table.addGeneratedColumn(DsAliasItem.ALIAS, new StringColumnGenerator());
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A fresh container on every call drops the rows left over from the previous edit.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", DsAliasItem.class, null);
        container.addContainerProperty(DsAliasItem.DATASOURCE, String.class, "");
        container.addContainerProperty(DsAliasItem.ALIAS, String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", DsAliasItem.DATASOURCE, DsAliasItem.ALIAS});
        table.setColumnHeaders(new String[]{"", DsAliasItem.DATASOURCE, DsAliasItem.ALIAS});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth(DsAliasItem.DATASOURCE, 200);
        table.setColumnWidth(DsAliasItem.ALIAS, 200);

        setValue(value);
        editorInitialized = true;
    }

    /**
     * A null value leaves the table empty. Only DsAliasItem children become rows; other children
     * are dropped. Row ids run 0, 1, 2 in child order.
     */
    private void setValue(DsAliasesValue value) {
        container.removeAllItems();
        if (value != null) {
            ancestorValue = value.getAncestorModel();
            int i = 0;
            for (ValueModel child : value.getChildren()) {
                if (child instanceof DsAliasItem) {
                    i = readAlias(i, (DsAliasItem) child);
                }
            }
        }
    }

    private int readAlias(int i, DsAliasItem alias) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), alias);
        FormHelper.setPropertyValue(item.getItemProperty(DsAliasItem.DATASOURCE), Strings.nullToEmpty((String) alias.getPropertyValue(DsAliasItem.DATASOURCE)));
        addPropertyListener(DsAliasItem.DATASOURCE, i);
        FormHelper.setPropertyValue(item.getItemProperty(DsAliasItem.ALIAS), Strings.nullToEmpty((String) alias.getPropertyValue(DsAliasItem.ALIAS)));
        addPropertyListener(DsAliasItem.ALIAS, i);
        i++;
        return i;
    }

    @Override
    protected DsAliasItem writeItem(Item item) {
        // Values are written back into the same DsAliasItem held by the row.
        DsAliasItem alias = (DsAliasItem) item.getItemProperty("_ITEM_").getValue();
        writeProperty(DsAliasItem.DATASOURCE, item, alias, null);
        writeProperty(DsAliasItem.ALIAS, item, alias, null);
        return alias;
    }

    @Override
    protected void commit() {
        // On a validation failure the window stays open and nothing reaches the field.
        if (!validate()) return;
        DsAliasesValue value = new DsAliasesValue();
        value.setAncestorModel(ancestorValue);
        for (Object itemId : container.getItemIds()) {
            value.getChildren().add(writeItem(container.getItem(itemId)));
        }
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        }
        close();
    }

    /**
     * Every row needs a datasource and an alias, and an alias may be used only once.
     */
    private boolean validate() {
        Set<String> aliases = new HashSet<>();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String alias = (String) item.getItemProperty(DsAliasItem.ALIAS).getValue();
            String datasource = (String) item.getItemProperty(DsAliasItem.DATASOURCE).getValue();
            if (Strings.isNullOrEmpty(alias)) {
                app.showWrapNotification("Validation Error", "Field alias is required");
                return false;
            }
            if (Strings.isNullOrEmpty(datasource)) {
                app.showWrapNotification("Validation Error", "Field datasource is required");
                return false;
            }
            if (!aliases.add(alias)) {
                app.showWrapNotification("Validation Error", "Duplicate alias: " + alias);
                return false;
            }
        }
        return true;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        editAliases((DsAliasesValue) value);
    }

    @Override
    protected Item addNewItem() {
        // Rows added by the user get their own empty DsAliasItem, so writeItem always finds a
        // model object in "_ITEM_".
        Item item = super.addNewItem();
        DsAliasItem alias = new DsAliasItem();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), alias);
        return item;
    }
}
