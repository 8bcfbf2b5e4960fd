/*
 * Shows a 600 by 400 pixel window that edits a list of pivot table properties for one named
 * property, with a single name column, and writes the result back into a form field. The window
 * caption comes from PivotTableFunctionEditor.getCaption for that property name. editProperty
 * keeps the target field, opens the window and loads one row per PivotTableProperty child, each
 * holding its model in the hidden _ITEM_ property. On commit, buildValue stops on the first blank
 * name, or else collects each row's model into a new PivotTablePropertiesList built with the same
 * property name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertiesList;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTablePropertiesListEditor extends AbstractPropertyValueEditor {
    private Field field;

    /**
     * Used both for the caption lookup and for the PivotTablePropertiesList constructor, so the
     * built list carries the property name the editor was opened for.
     */
    private String property;
    private LocMessageEditor messageEditor;

    public PivotTablePropertiesListEditor(String property, App app) {
        super(app, PivotTableFunctionEditor.getCaption(property));

        this.property = property;
        messageEditor = app.getBean(LocMessageEditor.class);

        setWidth(600, Sizeable.Unit.PIXELS);
        setHeight(400, Sizeable.Unit.PIXELS);
    }

    private void editProperties(PivotTablePropertiesList properties) {
        // Only this generated column is swapped; removing it first avoids the error Vaadin raises
        // when a generated column id is added twice.
        table.removeGeneratedColumn("name");
        table.addGeneratedColumn("name", new CaptionColumnGenerator(messageEditor, app) {
            @Override
            public Screen getScreen() {
                return screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // A new container per edit drops rows left from an earlier edit before the value is
        // loaded.
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);

        container.addContainerProperty("_ITEM_", PivotTableProperty.class, null);
        container.addContainerProperty("name", String.class, "");

        // _ACTIONS_ has no container property, so it is shown only through a generated column with
        // that id.
        table.setVisibleColumns("_ACTIONS_", "name");
        table.setColumnHeaders("", "name");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 400);

        setValue(properties);
        editorInitialized = true;
    }

    private void setValue(PivotTablePropertiesList properties) {
        container.removeAllItems();

        if (properties != null) {
            ancestorValue = properties.getAncestorModel();

            int index = 0;
            for (ValueModel valueModel : properties.getChildren()) {
                if (valueModel instanceof PivotTableProperty) {
                    // Other child types are skipped and take no id, so with children [property a,
                    // other, property b] the rows are 0 and 1.
                    index = readProperty(index, (PivotTableProperty) valueModel);
                }
            }
        }
    }

    /**
     * Adds row id index holding the model and its name, registers a listener on the name cell and
     * returns the next id.
     */
    private int readProperty(int index, PivotTableProperty property) {
        Item item = container.addItem(index);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), property);

        FormHelper.setPropertyValue(item.getItemProperty("name"), property.getPropertyValue("name"));
        addPropertyListener("name", index);

        index++;
        return index;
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
        PivotTablePropertiesList pivotTableProperties = buildValue();
        // A null value means validation failed; the window stays open with the error so the user
        // can correct the name.
        if (pivotTableProperties == null) {
            return;
        }

        if (field != null) {
            field.setValue(pivotTableProperties);
        }
        close();
    }

    private PivotTablePropertiesList buildValue() {
        PivotTablePropertiesList properties = new PivotTablePropertiesList(property);
        properties.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            // The first blank name in container order aborts the whole build, so a list with one
            // empty row writes nothing until that row gets a name or is removed.
            if (!validate(item)) {
                return null;
            }

            String filter = (String) item.getItemProperty("name").getValue();
            if (StringUtils.isNotBlank(filter)) {
                properties.getChildren().add(writeItem(item));
            }
        }
        return properties;
    }

    private boolean validate(Item item) {
        if (StringUtils.isBlank((String) item.getItemProperty("name").getValue())) {
            app.showError(msg.formatMessage("PivotTableEditor.requiredField", "name"));
            return false;
        }
        return true;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // Writes the name cell into the model held in _ITEM_ and returns that same instance.
        PivotTableProperty property = (PivotTableProperty) item.getItemProperty("_ITEM_").getValue();

        writeProperty("name", item, property, null);

        return property;
    }

    @Override
    protected Item addNewItem() {
        Item newItem = super.addNewItem();

        // New rows start with an empty PivotTableProperty so writeItem finds a model to write
        // into.
        PivotTableProperty property = new PivotTableProperty();
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), property);

        return newItem;
    }
}
