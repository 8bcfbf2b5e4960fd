/*
 * Opens a fixed-size dialog that edits a PivotTableProperties value as a table of rows, each with
 * a name and a localized name. editProperty shows the window, then editProperties sets up the
 * columns and setValue loads one row per PivotTableProperty child. On commit, every name must be
 * filled in. Each row is then written back into its own model object, and the rebuilt value is set
 * on the calling field before the window closes.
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
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTablePropertiesEditor extends AbstractPropertyValueEditor {

    /**
     * Receives the built value on commit; when null, the window closes without writing anywhere.
     */
    private Field field;

    public PivotTablePropertiesEditor(Project project) {
        super(project, "Properties");
        setWidth(700, Unit.PIXELS);
        setHeight(400, Unit.PIXELS);

    }

    private void editProperties(PivotTableProperties value) {
        // Vaadin Table rejects a duplicate generated column id, so both columns are removed before
        // being added again when the editor is reopened.
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("localizedName");
        table.addGeneratedColumn("name", new StringColumnGenerator());
        // The anonymous subclass reads the editor's screen field each time it is called, not once
        // when it is created.
        table.addGeneratedColumn("localizedName", new CaptionColumnGenerator(new LocMessageEditor(screen.getProject())) {
            @Override
            public Screen getScreen() {
                return PivotTablePropertiesEditor.this.screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        // A new container on each call drops the rows of any earlier edit.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

        container.addContainerProperty("_ITEM_", PivotTableProperty.class, null);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("localizedName", String.class, "");

        // "_ACTIONS_" is not a container property here; Vaadin accepts it only as a generated
        // column already registered on table.
        table.setVisibleColumns("_ACTIONS_", "name", "localizedName");
        table.setColumnHeaders("", "name", "localizedName");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 250);
        table.setColumnWidth("localizedName", 300);

        setValue(value);
        // Set only after the rows have been loaded.
        editorInitialized = true;
    }

    private void setValue(PivotTableProperties value) {
        container.removeAllItems();
        if (value != null) {
            ancestorValue = value.getAncestorModel();

            // Row ids run from 0 and count only PivotTableProperty children; any other child is
            // skipped without using an id.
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

        // Values are copied exactly as getPropertyValue returns them, with no null-to-"" mapping.
        // A listener is added for each column under the row's id.
        FormHelper.setPropertyValue(containerItem.getItemProperty("name"), item.getPropertyValue("name"));
        addPropertyListener("name", index);

        FormHelper.setPropertyValue(containerItem.getItemProperty("localizedName"), item.getPropertyValue("localizedName"));
        addPropertyListener("localizedName", index);

        index++;
        return index;
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        MainUi.getCurrentMainUi().addWindow(this);
        focus();
        editProperties((PivotTableProperties) value);
    }

    @Override
    protected void commit() {
        // There is no separate field commit step; a null result means a blank name was reported
        // and the window stays open.
        PivotTableProperties value = buildValue();
        if (value == null) {
            return;
        }

        if (field != null) {
            field.setValue(value);
        }

        close();
    }

    private PivotTableProperties buildValue() {
        PivotTableProperties value = new PivotTableProperties();
        value.setAncestorModel(ancestorValue);
        // Stops at the first row with a blank name, before any row is written, so a single blank
        // row blocks the whole commit.
        for (Object itemId : container.getItemIds()) {
            if (!validate(container.getItem(itemId))) {
                return null;
            }
        }
        // Rows are added in container order, so the saved children keep the order shown in the
        // table.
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
        // The model object loaded into the row is updated in place with both column values and
        // returned as the child.
        PivotTableProperty v = (PivotTableProperty) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, v, null);
        writeProperty("localizedName", item, v, null);
        return v;
    }

    @Override
    protected Item addNewItem() {
        Item newItem = super.addNewItem();
        // A fresh model object lets writeItem cast and fill "_ITEM_" for a row the user adds.
        PivotTableProperty pivotTableProperty = new PivotTableProperty();
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), pivotTableProperty);
        return newItem;
    }

}
