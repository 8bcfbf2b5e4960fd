/*
 * Opens a split editor window for a pivot table's inclusions, where each top-level row wraps one
 * inclusion model and its name, and each inclusion model owns a nested values table kept in
 * propertyValuesMap. editProperty loads the value through setValue, which builds a row and a
 * values table for each inclusion; addNewItem builds both for a new row, and createPropertiesForm
 * shows that table under the name field. On commit, buildValue checks every name, then writeItem
 * copies names and non-empty values back into the original model objects. The result is set on the
 * calling field before the window closes.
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
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusionProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PivotTableInclusionsEditor extends PropertyValueEditorWithSplit {

    /**
     * Field that receives the built value on commit; each editProperty call replaces it, and when
     * it is null commit only closes the window.
     */
    private Field field;
    private LocMessageEditor messageEditor;
    /**
     * Property name given to each new PivotTableInclusions built on commit; it also picks the
     * window caption through PivotTableFunctionEditor.getCaption.
     */
    private String property;

    /**
     * Holds one nested values Table per inclusion model, keyed by the model object.
     * readPropertyValues fills it, and writeItem and createPropertiesForm read it, so every row's
     * model needs an entry before either of them runs.
     */
    private Map<PivotTableInclusionProperty, Table> propertyValuesMap = new HashMap<>();

    public PivotTableInclusionsEditor(String property, App app) {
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
        // A fresh container on each call discards any rows from an earlier edit in this window
        // before the new value is loaded.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        // _ITEM_ holds the model object behind each row so writeItem can update it in place; it is
        // not among the visible columns.
        container.addContainerProperty("_ITEM_", PivotTableInclusionProperty.class, null);
        container.addContainerProperty("name", String.class, "");

        table.setVisibleColumns(new Object[] {"_ACTIONS_", "name"});
        table.setColumnHeaders(new String[] {"", "name"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 190);

        setValue(inclusions);

        // Selects the first row when there is one; an empty or null value leaves nothing selected.
        if (!table.getItemIds().isEmpty())
            table.select(table.getItemIds().iterator().next());
    }

    private void setValue(PivotTableInclusions value) {
        container.removeAllItems();
        if (value != null) {
            // Kept so buildValue can attach the same ancestor model to the new result.
            ancestorValue = value.getAncestorModel();
            int nextItemId = 0;
            // Children of other types are skipped and use no id, so row ids run 0, 1, 2 and so on;
            // for example, children [inclusion, other, inclusion] give rows 0 and 1.
            for (ValueModel model : value.getChildren()) {
                if (model instanceof PivotTableInclusionProperty) {
                    PivotTableInclusionProperty inclusionProperty = (PivotTableInclusionProperty) model;
                    nextItemId = readInclusionProperty(nextItemId, inclusionProperty);
                }
            }
        }
    }

    private int readInclusionProperty(int i, PivotTableInclusionProperty inclusionProperty) {
        Item item;
        item = container.addItem(i);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), inclusionProperty);
        // A missing name loads as an empty string rather than null, so validate treats it as
        // blank.
        FormHelper.setPropertyValue(item.getItemProperty("name"), Strings.nullToEmpty((String) inclusionProperty.getPropertyValue("name")));

        // Builds the values table now because writeItem and createPropertiesForm look it up by
        // this model.
        readPropertyValues(inclusionProperty);
        i++;
        return i;
    }

    private void readPropertyValues(PivotTableInclusionProperty inclusionProperty) {
        // Reuses the table made earlier for the same model; only its generated columns and
        // container are replaced below.
        Table valuesTable = propertyValuesMap.get(inclusionProperty);
        if (valuesTable == null) {
            valuesTable = new Table();
            valuesTable.setCaption("values");
            valuesTable.setStyleName("table-editable");
            valuesTable.setSizeFull();
            valuesTable.setSortEnabled(false);
            valuesTable.setImmediate(true);
        }

        // Removing first lets a reused table take the generators again, since Table refuses a
        // generated column whose id already exists; on a new table the removals have no effect.
        valuesTable.removeGeneratedColumn("_ACTIONS_");
        valuesTable.removeGeneratedColumn("value");
        valuesTable.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator());
        valuesTable.addGeneratedColumn("value", new StringColumnGenerator());

        // A new container on every call drops value rows typed earlier for this model and reloads
        // them from its children.
        Container valuesContainer = new IndexedContainerEx();
        valuesTable.setContainerDataSource(valuesContainer);
        valuesTable.setCellStyleGenerator(new InheritanceStyleGenerator(valuesTable));
        valuesContainer.addContainerProperty("_ITEM_", PivotTablePropertyValue.class, null);
        valuesContainer.addContainerProperty("value", String.class, "");

        valuesTable.setVisibleColumns(new Object[] {"_ACTIONS_", "value"});
        valuesTable.setColumnHeaders(new String[] {"", "value"});

        valuesTable.setColumnWidth("_ACTIONS_", 70);
        valuesTable.setColumnWidth("value", 300);

        propertyValuesMap.put(inclusionProperty, valuesTable);

        // Numbered like setValue: only PivotTablePropertyValue children get rows, with ids from 0
        // upward.
        int nextItemId = 0;
        for (ValueModel model : inclusionProperty.getChildren()) {
            if (model instanceof PivotTablePropertyValue) {
                PivotTablePropertyValue propertyValue = (PivotTablePropertyValue) model;
                nextItemId = readPropertyValue(nextItemId, propertyValue, valuesContainer);
            }
        }
    }

    private int readPropertyValue(int i, PivotTablePropertyValue propertyValue, Container valuesContainer) {
        Item item = valuesContainer.addItem(i);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), propertyValue);
        // A null value loads as an empty string.
        FormHelper.setPropertyValue(item.getItemProperty("value"), Strings.nullToEmpty((String) propertyValue.getPropertyValue("value")));

        i++;
        return i;
    }

    @Override
    protected void commit() {
        // Stops without building anything when commitFields reports failure, leaving the window
        // open.
        if (!commitFields()) {
            return;
        }

        PivotTableInclusions value = buildValue();
        // A null result means validate refused a row and already showed a notification, so the
        // window stays open for correction.
        if (value == null) {
            return;
        }

        if (field != null)
            FormHelper.setPropertyValue(field, value);

        close();
    }

    /**
     * Returns null when any row has a blank name. Every row is checked before writeItem updates
     * the models in place, so a refused value leaves them untouched.
     */
    protected PivotTableInclusions buildValue() {
        PivotTableInclusions result = new PivotTableInclusions(property);

        result.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);

            if (!validate(item))
                return null;
        }
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);

            result.getChildren().add(writeItem(item));
        }

        return result;
    }

    private boolean validate(Item item) {
        // Only the name is required; values are not checked here, and empty ones are dropped in
        // writeItem instead.
        String caption = (String) item.getItemProperty("name").getValue();

        // isBlank treats null, empty and whitespace-only names as missing, so "  " is refused.
        if (StringUtils.isBlank(caption)) {
            app.showWrapNotification(msg.format("PivotTableEditor.requiredField", new Object[] {"name"}));
            return false;
        }
        return true;
    }

    @Override
    protected PivotTableInclusionProperty writeItem(Item item) {
        // Updates the model stored in the row instead of creating one, so the returned object is
        // the same instance the row was loaded with or created for.
        PivotTableInclusionProperty inclusionProperty = (PivotTableInclusionProperty) item.getItemProperty("_ITEM_").getValue();

        writeProperty("name", item, inclusionProperty, null);

        // The children list is rebuilt only from the values table rows, in container order.
        inclusionProperty.getChildren().clear();
        // Every row has an entry here, because readInclusionProperty and addNewItem both call
        // readPropertyValues.
        Container valuesContainer = propertyValuesMap.get(inclusionProperty).getContainerDataSource();

        for (Object itemId : valuesContainer.getItemIds()) {
            Item valueItem = valuesContainer.getItem(itemId);
            String value = (String) valueItem.getItemProperty("value").getValue();

            // Null or empty values are dropped, including Add value rows that were never filled; a
            // whitespace-only value is not empty and is kept, unlike the isBlank check on names.
            if (!Strings.isNullOrEmpty(value)) {
                PivotTablePropertyValue propertyValue = (PivotTablePropertyValue) valueItem.getItemProperty("_ITEM_").getValue();
                propertyValue.setPropertyValue("value", value);

                inclusionProperty.getChildren().add(propertyValue);
            }
        }

        return inclusionProperty;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        form.setSpacing(true);
        // The margin is on the left only, and the form takes full height so the values table below
        // can stretch.
        form.setMargin(new MarginInfo(false, false, false, true));
        form.setHeight(100, Sizeable.Unit.PERCENTAGE);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        LocalizableTextField nameField = fieldGroup.buildAndBind(
                "name", "name", LocalizableTextField.class);
        initScreenLocalizableField(nameField, messageEditor);

        container.addField(nameField);

        PivotTableInclusionProperty inclusionProperty = (PivotTableInclusionProperty) item.getItemProperty("_ITEM_").getValue();
        // The form shows the same Table instance held in propertyValuesMap, so the rows edited
        // here are the ones writeItem reads.
        Table valuesTable = propertyValuesMap.get(inclusionProperty);
        form.addComponent(valuesTable);
        // Expand ratio 1 gives the values table all the vertical space left by the name field and
        // the button.
        form.setExpandRatio(valuesTable, 1);

        Button addBtn = new StudioButton("Add value");
        addBtn.setIcon(FontAwesome.PLUS);
        addBtn.addStyleName("borderless");
        // The intersection cast makes the lambda Serializable, like the component tree it is
        // attached to.
        addBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            addNewValueItem(valuesTable);
        });
        form.addComponent(addBtn);

        return form;
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        AbstractOrderedLayout layout = super.createTableButtons();

        // change caption of first button
        Button addBtn = (Button) layout.getComponent(0);
        // Relies on the superclass placing its add button first; any other component there makes
        // the cast fail.
        addBtn.setCaption("Add property");

        return layout;
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        PivotTableInclusionProperty value = new PivotTableInclusionProperty();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        // The new model and its values table are attached after super.addNewItem creates the row,
        // so writeItem and createPropertiesForm find both.
        readPropertyValues(value);

        return item;
    }

    private void addNewValueItem(Table valueTable) {
        Container valuesContainer = valueTable.getContainerDataSource();

        // The new id is one above the largest existing id, so it never collides: ids {0, 2} give
        // 3, and an empty table gives 1 because maxId starts at 0. Ids must be Integer, as
        // readPropertyValue and this method make them.
        int maxId = 0;
        for (Object itemId : valuesContainer.getItemIds()) {
            maxId = Math.max(maxId, (Integer) itemId);
        }

        Item valueItem = valuesContainer.addItem(maxId + 1);
        // The new row's value starts as the container default "", so writeItem drops it unless
        // text is entered.
        PivotTablePropertyValue propertyValue = new PivotTablePropertyValue();

        FormHelper.setPropertyValue(valueItem.getItemProperty("_ITEM_"), propertyValue);
    }
}
