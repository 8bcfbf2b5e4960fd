/*
 * Shows a 700 by 400 pixel window that lists pivot table properties as rows with a name and a
 * localized name column, then writes the edited list back into a form field. editProperty keeps
 * the target field, opens the window and rebuilds the table, and setValue fills it through
 * readProperty with one row per PivotTableProperty child. Each row keeps its model object in the
 * hidden _ITEM_ property. On commit, buildValue validates each row and gathers the writeItem
 * results into a new PivotTableProperties, which replaces the field value before the window
 * closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;

import org.apache.commons.lang.StringUtils;

public class PivotTablePropertiesEditor extends AbstractPropertyValueEditor {

    /**
     * Receives the built value on commit; when it is null the result is discarded, but the window
     * still closes.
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
        // A Vaadin Table refuses to add a generated column under an id it already has, so both
        // columns are removed first, which lets editProperties run again on the same window.
        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("localizedName");

        table.addGeneratedColumn("name", new StringColumnGenerator());
        // getScreen reads the editor's screen field on each call, so the generator follows the
        // current screen rather than one captured here.
        table.addGeneratedColumn("localizedName", new CaptionColumnGenerator(messageEditor, app) {
            @Override
            public Screen getScreen() {
                return screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);

        container.addContainerProperty("_ITEM_", PivotTableProperty.class, null);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("localizedName", String.class, "");

        // _ACTIONS_ is not a container property, so the table can show it only as a generated
        // column registered under that id.
        table.setVisibleColumns("_ACTIONS_", "name", "localizedName");
        table.setColumnHeaders("", "name", "localizedName");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 250);
        table.setColumnWidth("localizedName", 300);

        setValue(properties);
        editorInitialized = true;
    }

    private void setValue(PivotTableProperties properties) {
        container.removeAllItems();

        if (properties != null) {
            ancestorValue = properties.getAncestorModel();

            int index = 0;
            for (ValueModel valueModel : properties.getChildren()) {
                if (valueModel instanceof PivotTableProperty) {
                    // Row ids count only PivotTableProperty children: for children [property a,
                    // other model, property b] the rows get ids 0 and 1, and the other model gets
                    // no row.
                    index = readProperty(index, (PivotTableProperty) valueModel);
                }
            }
        }
    }

    /**
     * Adds row id index, copies the model's name and localizedName into the row, attaches a
     * listener per cell and returns index + 1 as the id for the next row.
     */
    private int readProperty(int index, PivotTableProperty property) {
        Item item = container.addItem(index);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), property);

        FormHelper.setPropertyValue(item.getItemProperty("name"), property.getPropertyValue("name"));
        addPropertyListener("name", index);

        FormHelper.setPropertyValue(item.getItemProperty("localizedName"), property.getPropertyValue("localizedName"));
        addPropertyListener("localizedName", index);

        index++;
        return index;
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
        PivotTableProperties pivotTableProperties = buildValue();
        // A null value means a row failed validation; returning here keeps the window open with
        // the error shown so the row can be fixed.
        if (pivotTableProperties == null) {
            return;
        }

        if (field != null) {
            field.setValue(pivotTableProperties);
        }
        close();
    }

    private PivotTableProperties buildValue() {
        PivotTableProperties properties = new PivotTableProperties();
        properties.setAncestorModel(ancestorValue);

        // Rows are read in container order, and the first row with a blank name stops the build:
        // with names [a, blank, c] an error is shown, null is returned and nothing is written.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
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
        // Returns the instance stored in _ITEM_ after writeProperty has written the row's cells
        // into it, so the committed children are the same objects that were read in or created by
        // addNewItem.
        PivotTableProperty property = (PivotTableProperty) item.getItemProperty("_ITEM_").getValue();

        writeProperty("name", item, property, null);
        writeProperty("localizedName", item, property, null);

        return property;
    }

    @Override
    protected Item addNewItem() {
        Item newItem = super.addNewItem();

        // A new row gets a fresh model object so writeItem has something to cast and write into.
        PivotTableProperty property = new PivotTableProperty();
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), property);

        return newItem;
    }
}
