/*
 * Opens a fixed-size table window for editing a list of pivot table properties that have a single
 * name column, for the property named by the caller. editProperty shows the window, and
 * editProperties rebuilds the container and adds one row for each PivotTableProperty child. On
 * commit, buildValue refuses the value if any name is blank; otherwise it writes each row's name
 * back into that row's model and passes the new list, tagged with the property, to the calling
 * field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertiesList;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTablePropertiesListEditor extends AbstractPropertyValueEditor {

    /**
     * Receives the built list on commit; when null, commit only closes the window.
     */
    private Field field;
    private LocMessageEditor messageEditor;
    /**
     * Passed to each PivotTablePropertiesList built on commit, and used for the window caption.
     */
    private String property;

    public PivotTablePropertiesListEditor(String property, App app) {
        super(app, PivotTableFunctionEditor.getCaption(property));
        this.property = property;
        messageEditor = app.getBean(LocMessageEditor.class);
        setWidth(600, Sizeable.Unit.PIXELS);
        setHeight(400, Sizeable.Unit.PIXELS);
    }

    private void editProperties(PivotTablePropertiesList listValue) {
        // Removing first lets a later edit register the name generator again under the same id.
        table.removeGeneratedColumn("name");
        // The caption column reads this editor's screen field on each call to getScreen, not a
        // copy taken when the generator is built.
        table.addGeneratedColumn("name", new CaptionColumnGenerator(messageEditor, app) {
            @Override
            public Screen getScreen() {
                return PivotTablePropertiesListEditor.this.screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A new container per edit discards rows from an earlier use of this window.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", PivotTableProperty.class, null);
        container.addContainerProperty("name", String.class, "");

        table.setVisibleColumns(new Object[] {"_ACTIONS_", "name"});
        table.setColumnHeaders(new String[] {"", "name"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 400);

        setValue(listValue);

        // Set only after setValue has loaded the rows.
        editorInitialized = true;
    }

    private void setValue(PivotTablePropertiesList listValue) {
        container.removeAllItems();
        if (listValue != null) {
            this.ancestorValue = listValue.getAncestorModel();
            // Only PivotTableProperty children get rows, with ids 0, 1, 2 and no gaps for skipped
            // children.
            int nextItemId = 0;
            for (ValueModel model : listValue.getChildren()) {
                if (model instanceof PivotTableProperty) {
                    PivotTableProperty property = (PivotTableProperty) model;
                    nextItemId = readProperty(nextItemId, property);
                }
            }
        }
    }

    private int readProperty(int i, PivotTableProperty property) {
        Item item;
        item = container.addItem(i);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), property);
        FormHelper.setPropertyValue(item.getItemProperty("name"), property.getPropertyValue("name"));
        // The listener for the name column is added right after the row's loaded name is set,
        // using the row's id.
        addPropertyListener("name", i);

        i++;
        return i;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        app.addWindow(this);
        focus();
        editProperties((PivotTablePropertiesList) value);
    }

    @Override
    protected void commit() {
        PivotTablePropertiesList value = buildValue();
        // Null means validate found a blank name and showed a notification; the window stays open.
        if (value == null) {
            return;
        }
        if (field != null) {
            field.setValue(value);
        }
        close();
    }

    /**
     * Returns null at the first blank name. Every row is checked before any row writes its name
     * into its model.
     */
    private PivotTablePropertiesList buildValue() {
        // Unlike the two-column properties editor, the result here carries the property name.
        PivotTablePropertiesList result = new PivotTablePropertiesList(property);
        result.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item)) {
                return null;
            }
        }
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);

            // The first loop already refused blank names, so this check passes for every row in
            // this call.
            String key = (String) item.getItemProperty("name").getValue();
            if (StringUtils.isNotBlank(key))
                result.getChildren().add(writeItem(item));
        }

        return result;
    }

    private boolean validate(Item item) {
        String name = (String) item.getItemProperty("name").getValue();

        // isBlank refuses null, empty and whitespace-only names.
        if (StringUtils.isBlank(name)) {
            app.showWrapNotification(msg.format("PivotTableEditor.requiredField", new Object[] {"name"}));
            return false;
        }
        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // Only the name is written back, into the model the row holds; loaded rows return the
        // original objects, now updated.
        PivotTableProperty model = (PivotTableProperty) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, model, null);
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
