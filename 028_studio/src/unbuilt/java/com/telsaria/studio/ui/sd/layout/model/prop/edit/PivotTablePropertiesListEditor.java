/*
 * Opens a fixed-size dialog that edits a PivotTablePropertiesList as a single-column table of
 * property names. editProperty shows the window, then editProperties sets up a caption column and
 * setValue loads one row per PivotTableProperty child. commit refuses the whole list if any name
 * is blank. Otherwise it writes each row back into its model object and sets the list, named after
 * property, on the calling field before closing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertiesList;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTablePropertiesListEditor extends AbstractPropertyValueEditor  {

    /**
     * Receives the built list on commit; when null, the window closes without writing anywhere.
     */
    private Field field;

    /**
     * Created once in the constructor and shared by every caption column made in editProperties,
     * so reopening the editor keeps the same instance.
     */
    private LocMessageEditor messageEditor;

    /**
     * Passed to the PivotTablePropertiesList built in buildValue and used to pick the window
     * caption.
     */
    private String property;

    public PivotTablePropertiesListEditor(Project project, String property) {
        super(project, PivotTableFunctionEditor.getCaption(property));
        this.property = property;
        messageEditor = new LocMessageEditor(project);
        setWidth(600, Unit.PIXELS);
        setHeight(400, Unit.PIXELS);
    }

    private void editProperties(PivotTablePropertiesList value) {
        // Vaadin Table rejects a duplicate generated column id, so the column is removed before
        // being added again on each edit.
        table.removeGeneratedColumn("name");
        table.addGeneratedColumn("name", new CaptionColumnGenerator(messageEditor) {
            @Override
            public Screen getScreen() {
                return PivotTablePropertiesListEditor.this.screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        // A new container on each call drops any rows from an earlier edit.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

        container.addContainerProperty("_ITEM_", PivotTableProperty.class, null);
        container.addContainerProperty("name", String.class, "");

        // "_ACTIONS_" must already exist as a generated column on table; Vaadin accepts only those
        // or container properties here.
        table.setVisibleColumns("_ACTIONS_", "name");
        table.setColumnHeaders("", "name");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 400);

        setValue(value);
        // Set only after all rows have been loaded.
        editorInitialized = true;
    }

    private void setValue(PivotTablePropertiesList value) {
        container.removeAllItems();
        if (value != null) {
            ancestorValue = value.getAncestorModel();

            // Ids run 0, 1, 2 over PivotTableProperty children only: children [property, other,
            // property] give ids 0 and 1.
            int index = 0;
            for (ValueModel item : value.getChildren()) {
                if (item instanceof PivotTableProperty) {
                    index = readProperty(index, (PivotTableProperty) item);
                }
            }
        }
    }

    private int readProperty(int index, PivotTableProperty item) {
        Item containerItem = container.addItem(index);

        FormHelper.setPropertyValue(containerItem.getItemProperty("_ITEM_"), item);

        // The name is stored as returned, with no null-to-"" mapping, and a listener is registered
        // for it under this row's id.
        FormHelper.setPropertyValue(containerItem.getItemProperty("name"), item.getPropertyValue("name"));
        addPropertyListener("name", index);

        index++;
        return index;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        MainUi.getCurrentMainUi().addWindow(this);
        focus();
        editProperties((PivotTablePropertiesList) value);
    }

    @Override
    protected void commit() {
        // A null result means a blank name was reported; the window then stays open.
        PivotTablePropertiesList value = buildValue();
        if (value == null) {
            return;
        }

        if (field != null) {
            field.setValue(value);
        }

        close();
    }

    private PivotTablePropertiesList buildValue() {
        PivotTablePropertiesList value = new PivotTablePropertiesList(property);
        value.setAncestorModel(ancestorValue);
        // Returns null at the first blank name, before any row is written, so no partial list is
        // ever produced.
        for (Object itemId : container.getItemIds()) {
            if (!validate(container.getItem(itemId))) {
                return null;
            }
        }
        // Rows are added in container order, so the list keeps the order shown in the table.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (StringUtils.isNotBlank((String) item.getItemProperty("name").getValue())) {
                value.getChildren().add(writeItem(item));
            }
        }
        return value;
    }

    private boolean validate(Item item) {
        if (StringUtils.isBlank((String) item.getItemProperty("name").getValue())) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("PivotTableEditor.requiredField", "name"));
            return false;
        }
        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // The row's own model instance is updated in place, so the returned child is the object
        // that was loaded.
        PivotTableProperty v = (PivotTableProperty) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, v, null);
        return v;
    }

    @Override
    protected Item addNewItem() {
        Item newItem = super.addNewItem();
        // A fresh model object gives the new row an "_ITEM_" value for writeItem to cast and fill.
        PivotTableProperty pivotTableProperty = new PivotTableProperty();
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), pivotTableProperty);
        return newItem;
    }

}
