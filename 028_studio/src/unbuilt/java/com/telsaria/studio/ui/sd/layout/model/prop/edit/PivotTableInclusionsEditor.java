/*
 * Opens a dialog that edits a PivotTableInclusions value: a list of inclusion properties, each
 * with a name and its own nested list of string values. editProperty loads one row per
 * PivotTableInclusionProperty into the main table. For each property it also builds a separate
 * values table, kept in propertyValuesMap, and createPropertiesForm shows the selected row's name
 * field beside that table. commit first checks every name. writeItem then rewrites each property's
 * name and children from its values table, and the rebuilt value is set on the calling field
 * before the window closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusionProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.Table;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PivotTableInclusionsEditor extends PropertyValueEditorWithSplit {

    /**
     * Receives the built value on commit; when null, the value is built but written nowhere and
     * the window still closes.
     */
    private Field field;

    /**
     * Passed to the PivotTableInclusions built in buildValue and used for the window caption.
     */
    private String property;

    /**
     * Holds one values table per inclusion property, filled by readPropertyValues and read back by
     * writeItem and createPropertiesForm. Entries are never removed, so the table is reused when
     * the same property is loaded again.
     */
    private Map<PivotTableInclusionProperty, Table> propertyValuesMap = new HashMap<>();

    public PivotTableInclusionsEditor(Project project, String property) {
        super(project, PivotTableFunctionEditor.getCaption(property));
        this.property = property;
    }

    @Override
    public void editProperty(Object value, Field field) {
        // The window is shown before any rows are loaded; the first row is selected only after
        // loading, in editInclusions.
        this.field = field;
        properties.clear();
        MainUi.getCurrentMainUi().addWindow(this);
        table.focus();
        editInclusions((PivotTableInclusions) value);
    }

    private void editInclusions(PivotTableInclusions inclusions) {
        // A fresh container replaces the previous one on every call, so rows from an earlier edit
        // are dropped. "_ITEM_" carries the model object behind each row and is not shown as a
        // column.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container.addContainerProperty("_ITEM_", PivotTableInclusionProperty.class, null);
        container.addContainerProperty("name", String.class, "");

        // Vaadin's setVisibleColumns accepts only container properties and generated columns, so
        // "_ACTIONS_" relies on a generated column already registered on table.
        table.setVisibleColumns("_ACTIONS_", "name");
        table.setColumnHeaders("", "name");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 190);

        setValue(inclusions);
        // An empty inclusions list leaves no row selected.
        if (!table.getItemIds().isEmpty())
            table.select(table.getItemIds().iterator().next());
    }

    private void setValue(PivotTableInclusions inclusions) {
        container.removeAllItems();

        if (inclusions != null) {
            // Kept so buildValue can copy it onto the value it creates.
            ancestorValue = inclusions.getAncestorModel();

            // Row ids run from 0 and count only PivotTableInclusionProperty children: for children
            // [property, other, property] the rows get ids 0 and 1.
            int index = 0;
            for (ValueModel item : inclusions.getChildren()) {
                if (item instanceof PivotTableInclusionProperty) {
                    index = readInclusionProperty(index, (PivotTableInclusionProperty) item);
                }
            }
        }
    }

    private int readInclusionProperty(int index, PivotTableInclusionProperty item) {
        Item containerItem = container.addItem(index);
        FormHelper.setPropertyValue(containerItem.getItemProperty("_ITEM_"), item);
        // A null name is stored as "", so the String column never holds null.
        FormHelper.setPropertyValue(containerItem.getItemProperty("name"), Strings.nullToEmpty((String) item.getPropertyValue("name")));
        // The values table must exist before writeItem or createPropertiesForm looks it up by this
        // model object.
        readPropertyValues(item);
        index++;
        return index;
    }

    private void readPropertyValues(PivotTableInclusionProperty item) {
        Table table = propertyValuesMap.get(item);
        if (table == null) {
            table = new Table();
            table.setCaption("values");
            table.setStyleName("table-editable");
            table.setSizeFull();
            table.setSortEnabled(false);
            table.setImmediate(true);
        }

        // Vaadin Table rejects a generated column whose id already exists, so a reused table has
        // its columns removed before they are added again.
        table.removeGeneratedColumn("_ACTIONS_");
        table.removeGeneratedColumn("value");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator());
        table.addGeneratedColumn("value", new StringColumnGenerator());

        // A new container each time means a reused table loses its old rows before the model's
        // current values are read in.
        Container container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container.addContainerProperty("_ITEM_", PivotTablePropertyValue.class, null);
        container.addContainerProperty("value", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "value");
        table.setColumnHeaders("", "value");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("value", 300);

        propertyValuesMap.put(item, table);

        // Uses the same id scheme as the main table, 0, 1, 2 and so on, counting only
        // PivotTablePropertyValue children.
        int index = 0;
        for (ValueModel propertyValue : item.getChildren()) {
            if (propertyValue instanceof PivotTablePropertyValue) {
                index = readPropertyValue(index, (PivotTablePropertyValue) propertyValue, container);
            }
        }
    }

    private int readPropertyValue(int index, PivotTablePropertyValue propertyValue, Container container) {
        Item containerItem = container.addItem(index);
        FormHelper.setPropertyValue(containerItem.getItemProperty("_ITEM_"), propertyValue);
        // A null value is stored as "".
        FormHelper.setPropertyValue(containerItem.getItemProperty("value"), Strings.nullToEmpty((String) propertyValue.getPropertyValue("value")));
        index++;
        return index;
    }

    @Override
    protected void commit() {
        // If the inherited field commit fails, the method returns and the window stays open.
        if(!commitFields()) {
            return;
        }
        PivotTableInclusions value = buildValue();
        // Null means a blank name was found and a notification shown; the window stays open so the
        // name can be filled in.
        if (value == null) {
            return;
        }

        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        }

        close();
    }

    protected PivotTableInclusions buildValue() {
        PivotTableInclusions value = new PivotTableInclusions(property);
        value.setAncestorModel(ancestorValue);
        // Stops at the first row with a blank name. Every row is checked before writeItem writes
        // into the models.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item)) {
                return null;
            }
        }
        for (Object itemId : container.getItemIds()) {
            value.getChildren().add(writeItem(container.getItem(itemId)));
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
    protected PivotTableInclusionProperty writeItem(Item item) {
        // This is the same model instance that was loaded into the row, so its name and children
        // are changed in place.
        PivotTableInclusionProperty v = (PivotTableInclusionProperty) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, v, null);
        // Children are rebuilt from the values table, dropping rows with an empty value: rows "a",
        // "", "b" give two children, "a" and "b".
        v.getChildren().clear();

        // Each row got a table in readInclusionProperty or addNewItem, so this lookup finds one.
        Table propertyValuesTable = propertyValuesMap.get(v);
        Container propertyValuesTableDataSource = propertyValuesTable.getContainerDataSource();
        for (Object itemId : propertyValuesTableDataSource.getItemIds()) {
            Item containerItem = propertyValuesTableDataSource.getItem(itemId);
            String value = (String) containerItem.getItemProperty("value").getValue();
            // Strings.isNullOrEmpty rejects only null and "", so a value made of spaces is kept.
            if (!Strings.isNullOrEmpty(value)) {
                PivotTablePropertyValue propertyValue = (PivotTablePropertyValue) containerItem.getItemProperty("_ITEM_").getValue();
                propertyValue.setPropertyValue("value", value);
                v.getChildren().add(propertyValue);
            }
        }

        return v;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        form.setSpacing(true);
        form.setMargin(new MarginInfo(false, false, false, true));
        form.setHeight(100, Unit.PERCENTAGE);

        FormGridLayout container = form.getContainer();
        // Binds the text field to the item's "name" property, which validate reads on commit.
        LocalizableTextField nameField = ((FieldGroup) form.getFieldGroup()).buildAndBind("name",
                "name", LocalizableTextField.class);
        initScreenLocalizableField(nameField);
        container.addField(nameField);

        PivotTableInclusionProperty v = (PivotTableInclusionProperty) item.getItemProperty("_ITEM_").getValue();
        // The same table instance held in propertyValuesMap, so edits made here are what writeItem
        // reads.
        Table valuesTable = propertyValuesMap.get(v);
        form.addComponent(valuesTable);
        // An expand ratio of 1 gives the values table the height left over after the name field
        // and the button.
        form.setExpandRatio(valuesTable, 1);

        Button addButton = new StudioButton("Add value");
        addButton.setIcon(FontAwesome.PLUS);
        addButton.addStyleName("borderless");
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // with the component tree.
        addButton.addClickListener((Button.ClickListener & Serializable) event -> addNewValueItem(valuesTable));
        form.addComponent(addButton);

        return form;
    }

    @Override
    protected List<String> getKnownAttributes() {
        // No extra attributes are declared for this value.
        return Collections.emptyList();
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        AbstractOrderedLayout tableButtons = super.createTableButtons();
        // Assumes the inherited layout holds its add button as the first component; the cast fails
        // otherwise.
        Button addButton = (Button) tableButtons.getComponent(0);
        addButton.setCaption("Add property");
        return tableButtons;
    }

    @Override
    protected Item addNewItem() {
        Item newItem = super.addNewItem();
        // Each new row gets a fresh model object and an empty values table, so writeItem and the
        // form can find one for it.
        PivotTableInclusionProperty pivotTableInclusionProperty = new PivotTableInclusionProperty();
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), pivotTableInclusionProperty);
        readPropertyValues(pivotTableInclusionProperty);
        return newItem;
    }

    private void addNewValueItem(Table valuesTable) {
        // The new id is one more than the largest existing id: with ids 0, 1, 2 it is 3, and with
        // none it is 1 because index starts at 0.
        int index = 0;
        Container container = valuesTable.getContainerDataSource();
        for (Integer id : (Collection<Integer>) container.getItemIds()) {
            index = Math.max(index, id);
        }
        Item newValueItem = container.addItem(index + 1);
        // The new row's "value" starts as the container default "", so writeItem skips it until
        // text is entered.
        PivotTablePropertyValue item = new PivotTablePropertyValue();
        FormHelper.setPropertyValue(newValueItem.getItemProperty("_ITEM_"), item);
    }

}
