/*
 * Edits pivot-table inclusions, a list of named properties that each hold their own list of string
 * values, in a split window. The left table has one row per inclusion property. The form for a
 * selected row shows a name field, a nested table of that property's values and a button that
 * appends a value row. Nested tables live in propertyValuesMap, keyed by the property model
 * object; they are created or reset when a property is loaded or added, shown by
 * createPropertiesForm and read back by writeItem. Commit checks every name before writing
 * anything, then rebuilds each property's values from its nested table and sets a new inclusions
 * object on the calling field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusionProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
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

    private Field field;
    private LocMessageEditor messageEditor;
    private String property;
    /**
     * One values table per inclusion property object. Nothing in this class removes entries, so a
     * table is reused when the same object is loaded again.
     */
    private Map<PivotTableInclusionProperty, Table> propertyValuesMap = new HashMap<>();

    public PivotTableInclusionsEditor(String property, App app) {
        // The window title is derived from the camel-case property name, for example
        // "rowOrderFunction" becomes "Row order function".
        super(app, PivotTableFunctionEditor.getCaption(property));
        this.property = property;
        messageEditor = app.getBean(LocMessageEditor.class);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        properties.clear();
        app.addWindow(this);
        table.focus();
        editInclusions((PivotTableInclusions) value);
    }

    private void editInclusions(PivotTableInclusions inclusions) {

        //noinspection unchecked
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container.addContainerProperty("_ITEM_", PivotTableInclusionProperty.class, null);
        container.addContainerProperty("name", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "name");
        table.setColumnHeaders("", "name");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 190);

        setValue(inclusions);
        if (!table.getItemIds().isEmpty())
            table.select(table.getItemIds().iterator().next());
    }

    private void setValue(PivotTableInclusions inclusions) {
        container.removeAllItems();
        if (inclusions != null) {
            ancestorValue = inclusions.getAncestorModel();
            // Ids run 0, 1, 2… over inclusion-property children only; other child types are
            // skipped and take no id.
            int counter = 0;
            for (ValueModel child : inclusions.getChildren()) {
                if (child instanceof PivotTableInclusionProperty) {
                    counter = readInclusionProperty(counter, (PivotTableInclusionProperty) child);
                }
            }
        }
    }

    private int readInclusionProperty(int itemId, PivotTableInclusionProperty property) {
        Item item = container.addItem(itemId);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), property);
        FormHelper.setPropertyValue(item.getItemProperty("name"),
                Strings.nullToEmpty((String) property.getPropertyValue("name")));

        // Builds the nested values table now, because createPropertiesForm and writeItem both
        // expect one for every row's property.
        readPropertyValues(property);
        return ++itemId;
    }

    private void readPropertyValues(PivotTableInclusionProperty property) {
        Table table = propertyValuesMap.get(property);
        // A new table gets its fixed look only once; a reused table keeps it and is only reset
        // below.
        if (table == null) {
            table = new Table();
            table.setCaption("values");
            table.setStyleName("table-editable");
            table.setSizeFull();
            table.setSortEnabled(false);
            table.setImmediate(true);
        }

        // Old generators are removed first so a reused table can take new ones under the same
        // column ids.
        table.removeGeneratedColumn("_ACTIONS_");
        table.removeGeneratedColumn("value");

        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator());
        table.addGeneratedColumn("value", new StringColumnGenerator());

        //noinspection unchecked
        IndexedOrderContainer container = new IndexedOrderContainer();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container.addContainerProperty("_ITEM_", PivotTablePropertyValue.class, null);
        container.addContainerProperty("value", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "value");
        table.setColumnHeaders("", "value");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("value", 300);

        // Stored before the rows are filled; the map holds the table, so the rows added below are
        // what createPropertiesForm and writeItem see.
        propertyValuesMap.put(property, table);

        // Value rows get ids 0, 1, 2… in child order, counting only PivotTablePropertyValue
        // children.
        int counter = 0;
        for (ValueModel child : property.getChildren()) {
            if (child instanceof PivotTablePropertyValue) {
                counter = readPropertyValue(counter, (PivotTablePropertyValue) child, container);
            }
        }
    }

    private int readPropertyValue(int itemId, PivotTablePropertyValue propertyValue, Container container) {
        Item item = container.addItem(itemId);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), propertyValue);
        FormHelper.setPropertyValue(item.getItemProperty("value"),
                Strings.nullToEmpty((String) propertyValue.getPropertyValue("value")));

        return ++itemId;
    }

    @Override
    protected void commit() {
        if (!commitFields())
            return;

        PivotTableInclusions inclusions = buildValue();
        // Null means a name was blank; the window stays open and no model object has been changed.
        if (inclusions == null)
            return;

        if (field != null) {
            FormHelper.setPropertyValue(field, inclusions);
        }
        close();
    }

    protected PivotTableInclusions buildValue() {
        PivotTableInclusions inclusions = new PivotTableInclusions(property);
        inclusions.setAncestorModel(ancestorValue);

        // All rows are checked in a first pass, before any is written. A blank name therefore
        // leaves every stored model object untouched.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item))
                return null;
        }
        // The second pass runs only when every name is non-blank.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            inclusions.getChildren().add(writeItem(item));
        }
        return inclusions;
    }

    private boolean validate(Item item) {
        String name = (String) item.getItemProperty("name").getValue();
        if (StringUtils.isBlank(name)) {
            app.showNotification(msg.getMessage("PivotTableEditor.requiredField", "name"));
            return false;
        }
        return true;
    }

    @Override
    protected PivotTableInclusionProperty writeItem(Item item) {
        PivotTableInclusionProperty property = (PivotTableInclusionProperty) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, property, null);
        // Value children are rebuilt from the nested table each time, so rows removed from that
        // table drop out of the model.
        property.getChildren().clear();

        // Every row's property has a table, put there by readPropertyValues on load or by
        // addNewItem.
        Table valuesTable = propertyValuesMap.get(property);
        Container container = valuesTable.getContainerDataSource();
        for (Object itemId : container.getItemIds()) {
            Item propertyItem = container.getItem(itemId);
            String value = (String) propertyItem.getItemProperty("value").getValue();
            // Null or empty values are dropped. For rows "a", "" and "b", the property ends up
            // with two children, a and b.
            if (!Strings.isNullOrEmpty(value)) {
                PivotTablePropertyValue propertyValue = (PivotTablePropertyValue) propertyItem.getItemProperty("_ITEM_").getValue();
                // Writes into the value row's original model object, which is re-added in table
                // order.
                propertyValue.setPropertyValue("value", value);
                property.getChildren().add(propertyValue);
            }
        }
        return property;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        form.setSpacing(true);
        form.setMargin(new MarginInfo(false, false, false, true));
        // Full height lets the values table take the space left by the name field and the button,
        // through its expand ratio of 1.
        form.setHeight(100, Sizeable.Unit.PERCENTAGE);

        FormGridLayout formLayout = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        LocalizableTextField name = fieldGroup.buildAndBind("name", "name", LocalizableTextField.class);
        initScreenLocalizableField(name, messageEditor);
        formLayout.addField(name);

        // Fetches the nested table built for this row's property, so edits in the form change the
        // same container that writeItem reads.
        PivotTableInclusionProperty property = (PivotTableInclusionProperty) item.getItemProperty("_ITEM_").getValue();
        Table valuesTable = propertyValuesMap.get(property);
        form.addComponent(valuesTable);
        form.setExpandRatio(valuesTable, 1);

        Button addValueBtn = new StudioButton("Add value");
        addValueBtn.setIcon(FontAwesome.PLUS);
        addValueBtn.addStyleName("borderless");
        // The intersection cast makes the lambda serializable, as Vaadin listeners must be when
        // the session is serialized.
        addValueBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> addNewValueItem(valuesTable));
        form.addComponent(addValueBtn);

        return form;
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        AbstractOrderedLayout buttons = super.createTableButtons();
        // Takes the first component of the parent's button layout as the add button and only
        // renames it.
        Button addButton = (Button) buttons.getComponent(0);
        addButton.setCaption("Add property");
        return buttons;
    }

    @Override
    protected Item addNewItem() {
        Item newItem = super.addNewItem();
        PivotTableInclusionProperty property = new PivotTableInclusionProperty();
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), property);
        // A new property gets an empty values table right away, so the form and writeItem can find
        // it.
        readPropertyValues(property);
        return newItem;
    }

    private void addNewValueItem(Table valuesTable) {
        Container ds = valuesTable.getContainerDataSource();
        // new item id is one above the largest existing id
        int lastId = 0;
        // Item ids are expected to be Integers. For ids 0, 1 and 4 the new id is 5; on an empty
        // table lastId stays 0 and the new id is 1.
        for (Integer itemId : (Collection<Integer>) ds.getItemIds()) {
            lastId = Math.max(lastId, itemId);
        }
        lastId++;

        Item newItem = ds.addItem(lastId);
        // The new row's "value" keeps the container default "", so writeItem drops it unless the
        // user types a value.
        PivotTablePropertyValue value = new PivotTablePropertyValue();
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), value);
    }

}
