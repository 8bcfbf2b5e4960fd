/*
 * Opens a fixed-size table window for editing a list of pivot table properties, each row holding a
 * name and a localized name. editProperty shows the window and then calls editProperties, which
 * rebuilds the columns and container and adds one row for each PivotTableProperty child. On
 * commit, buildValue refuses the whole value if any name is blank. Otherwise writeItem copies each
 * row's two columns back into that row's model, and the new list is set on the calling field
 * before the window closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTablePropertiesEditor extends AbstractPropertyValueEditor {

    /**
     * Receives the built list on commit; when null, commit only closes the window.
     */
    private Field field;
    private LocMessageEditor messageEditor;

    public PivotTablePropertiesEditor(App app) {
        super(app, "Properties");
        messageEditor = app.getBean(LocMessageEditor.class);
        setWidth(700, Sizeable.Unit.PIXELS);
        setHeight(400, Sizeable.Unit.PIXELS);
    }

    private void editProperties(PivotTableProperties properties) {
        // Removing the generators first lets a later edit register the same column ids again.
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("localizedName");
        table.addGeneratedColumn("name", new StringColumnGenerator());
        // getScreen reads this editor's screen field on each call, so the caption column uses
        // whatever screen is set at that moment.
        table.addGeneratedColumn("localizedName", new CaptionColumnGenerator(messageEditor, app) {
            @Override
            public Screen getScreen() {
                return PivotTablePropertiesEditor.this.screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A new container per edit drops rows left from an earlier use of this window.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", PivotTableProperty.class, null);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("localizedName", String.class, "");

        table.setVisibleColumns(new Object[] {"_ACTIONS_", "name", "localizedName"});
        table.setColumnHeaders(new String[] {"", "name", "localizedName"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 250);
        table.setColumnWidth("localizedName", 300);

        setValue(properties);

        // Set only after setValue has filled the container with the loaded rows.
        editorInitialized = true;
    }

    private void setValue(PivotTableProperties value) {
        container.removeAllItems();
        if (value != null) {
            this.ancestorValue = value.getAncestorModel();
            // Only PivotTableProperty children get rows, numbered 0, 1, 2 with no gaps where other
            // children are skipped.
            int nextItemId = 0;
            for (ValueModel model : value.getChildren()) {
                if (model instanceof PivotTableProperty) {
                    nextItemId = readProperty(nextItemId, (PivotTableProperty) model);
                }
            }
        }
    }

    private int readProperty(int i, PivotTableProperty model) {
        Item item;
        item = container.addItem(i);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), model);
        FormHelper.setPropertyValue(item.getItemProperty("name"), model.getPropertyValue("name"));
        // Each column gets its listener right after its loaded value is set, using this row's id.
        addPropertyListener("name", i);
        FormHelper.setPropertyValue(item.getItemProperty("localizedName"), model.getPropertyValue("localizedName"));
        addPropertyListener("localizedName", i);

        i++;
        return i;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        editProperties((PivotTableProperties) value);
    }

    @Override
    protected void commit() {
        // No field commit runs first here; the value is built straight from the container items.
        PivotTableProperties value = buildValue();
        // Null means a blank name was found and a notification shown, so the window stays open.
        if (value == null) {
            return;
        }
        if (field != null) {
            field.setValue(value);
        }
        close();
    }

    /**
     * Returns null at the first blank name. Every row is checked before any row updates its model
     * in place.
     */
    private PivotTableProperties buildValue() {
        // Built without a property name, unlike the list editor's result.
        PivotTableProperties result = new PivotTableProperties();
        result.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item)) {
                return null;
            }
        }
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);

            // After the first loop every name is non-blank, so this check passes for each row in
            // this call.
            String key = (String) item.getItemProperty("name").getValue();
            if (StringUtils.isNotBlank(key))
                result.getChildren().add(writeItem(item));
        }

        return result;
    }

    private boolean validate(Item item) {
        // isBlank refuses null, empty and whitespace-only names alike.
        String name = (String) item.getItemProperty("name").getValue();

        if (StringUtils.isBlank(name)) {
            app.showWrapNotification(msg.format("PivotTableEditor.requiredField", new Object[] {"name"}));
            return false;
        }
        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // Writes into the row's own model, so loaded rows return the same objects the editor
        // received, now updated.
        PivotTableProperty model = (PivotTableProperty) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, model, null);
        writeProperty("localizedName", item, model, null);
        return model;
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        // A new row gets a fresh empty model so writeItem always has one to update.
        PivotTableProperty model = new PivotTableProperty();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), model);

        return item;
    }
}
