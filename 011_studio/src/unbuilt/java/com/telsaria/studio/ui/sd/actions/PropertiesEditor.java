/*
 * Edits a datasource's list of properties in a table where each row has a name, a datatype and a
 * class. bindValue sets up the generated columns and container and fills one row per
 * DsPropertyValue child, keeping that object in the hidden "_ITEM_" column. commit checks every
 * row, needing a name, exactly one of datatype or class, and unique names, before anything is
 * written. It then writes each row back into its own object, sets the assembled value on the bound
 * field and closes. bindValue must come first, since it supplies the field commit writes to.
 */
package com.telsaria.studio.ui.sd.actions;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.datatypes.custom.CustomType;
import com.telsaria.studio.backend.datatypes.custom.TypeRegistry;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractPropertyValueEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertiesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.container.PropertyContainer;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PropertiesEditor extends AbstractPropertyValueEditor {

    protected TypeRegistry typeRegistry;
    protected Project dataModel;
    /**
     * Set by bindValue; while null, commit does nothing.
     */
    protected Field valueField;

    public PropertiesEditor(App app) {
        super(app, "Properties");
        typeRegistry = app.getBean(TypeRegistry.class);
        dataModel = app.getBean(Project.class);
    }

    /**
     * Removing the generated columns before adding them again lets bindValue be called more than
     * once; Vaadin refuses a generated column whose id is already present.
     */
    public void bindValue(DsPropertiesValue value, FieldEditor value1) {
        this.valueField = value1;

        table.removeGeneratedColumn("name");
        table.removeGeneratedColumn("datatype");
        table.removeGeneratedColumn("clazz");
        table.addGeneratedColumn("name", new StringColumnGenerator());
        // Datatype choices are a plain list; class choices map an entity's display text to its
        // full name.
        table.addGeneratedColumn("datatype", new SelectColumnGenerator(listDatatypes(), false));
        table.addGeneratedColumn("clazz", new SelectColumnGenerator(listClasses(), false));
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container = new PropertyContainer();
        table.setContainerDataSource(container);
        // Holds the row's DsPropertyValue; it is not among the visible columns, so it is never
        // shown.
        container.addContainerProperty("_ITEM_", DsPropertyValue.class, null);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("datatype", String.class, "");
        container.addContainerProperty("clazz", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "name", "datatype", "clazz");
        table.setColumnHeaders("", "name", "datatype", "class");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 150);
        table.setColumnWidth("datatype", 260);
        table.setColumnWidth("clazz", 260);

        fillRows(value);

        editorInitialized = true;
    }

    /**
     * Clears the table first; a null value leaves it empty. Children that are not DsPropertyValue
     * get no row, so buildValue leaves them out of the result.
     */
    private void fillRows(DsPropertiesValue value) {
        container.removeAllItems();
        if (value == null)
            return;
        int row = 0;
        for (ValueModel dsValue: value.getChildren()) {
            if (dsValue instanceof DsPropertyValue) {
                row = addRow(row, (DsPropertyValue) dsValue);
            }
        }
    }

    /**
     * Uses the counter as the item id and returns it plus one, so rows get ids 0, 1, 2 in child
     * order. Missing values become "", and a non-String value fails the cast.
     */
    private int addRow(int row, DsPropertyValue value) {
        Item item = container.addItem(row);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        FormHelper.setPropertyValue(item.getItemProperty("name"), Strings.nullToEmpty((String) value.getPropertyValue("name")));
        FormHelper.setPropertyValue(item.getItemProperty("datatype"), Strings.nullToEmpty((String) value.getPropertyValue("datatype")));
        String clazz = Strings.nullToEmpty((String) value.getPropertyValue("clazz"));
        FormHelper.setPropertyValue(item.getItemProperty("clazz"), clazz);
        row++;
        return row;
    }

    /**
     * Built-in data types come first, in enum order, followed by the registry's custom types.
     */
    private List<String> listDatatypes() {
        List<String> result = new ArrayList<>();
        DataType[] types = DataType.values();
        for (DataType type: types) {
            result.add(type.getName());
        }
        List<CustomType> customTypes = typeRegistry.getCustomTypes();
        for (CustomType customType: customTypes) {
            result.add(customType.getName());
        }
        return result;
    }

    /**
     * Project entities come first, then each module's. Two entities with the same display text
     * share one key; the later full name wins but keeps the first position.
     */
    private Map<String, String> listClasses() {
        Map<String, String> result = new LinkedHashMap<>();
        List<EntityModel> entities = new ArrayList<>(dataModel.getEntities());
        dataModel.getModules().forEach(m -> entities.addAll(m.getEntities(dataModel)));
        for (EntityModel entityModel: entities) {
            result.put(entityModel.toString(), entityModel.getFqn());
        }
        return result;
    }

    /**
     * Left empty; this editor is bound through bindValue instead.
     */
    @Override
    public void editProperty(Object value, Field valueField) {
    }

    @Override
    protected void commit() {
        if (valueField == null)
            return;
        // A null result means validation failed and a message is already shown, so the dialog
        // stays open.
        DsPropertiesValue value = buildValue();
        if (value == null)
            return;
        valueField.setValue(value);
        close();
    }

    /**
     * Two passes: every row is checked before any is written, so a bad row leaves all stored
     * objects untouched. Names are compared exactly, so rows "id" and "id" fail while "id" and
     * "Id" pass.
     */
    private DsPropertiesValue buildValue() {
        DsPropertiesValue result = new DsPropertiesValue();
        result.setAncestorModel(ancestorValue);
        List<String> names = new ArrayList<>();
        for (Object itemId: container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validateRow(item)) {
                return null;
            }

            String name = (String) item.getItemProperty("name").getValue();
            if (names.contains(name)) {
                app.showTrayNotification(msg.getMessage("DsPropertiesEditor.ambiguousPropertyName", new Object[] {name}));
                return null;
            }
            names.add(name);
        }
        for (Object itemId: container.getItemIds()) {
            result.getChildren().add(writeItem(container.getItem(itemId)));
        }
        return result;
    }

    private boolean validateRow(Item item) {
        String name = (String) item.getItemProperty("name").getValue();
        if (StringUtils.isBlank(name)) {
            app.showTrayNotification(msg.getMessage("DsPropertiesEditor.nameRequired"));
            return false;
        }
        String datatype = (String) item.getItemProperty("datatype").getValue();
        String clazz = (String) item.getItemProperty("clazz").getValue();
        // Exactly one of datatype and class must be set: datatype "string" with an empty class
        // passes; both empty or both filled fail.
        if (StringUtils.isBlank(clazz) && StringUtils.isBlank(datatype)) {
            app.showTrayNotification(msg.getMessage("DsPropertiesEditor.datatypeOrClassRequired"));
            return false;
        }
        if (StringUtils.isNotBlank(clazz) && StringUtils.isNotBlank(datatype)) {
            app.showTrayNotification(msg.getMessage("DsPropertiesEditor.ambiguousPropertyType", new Object[] {name}));
            return false;
        }
        return true;
    }

    /**
     * Writes into the row's stored DsPropertyValue in place rather than making a new one, so the
     * objects from the bound value are changed.
     */
    @Override
    protected ValueModel writeItem(Item item) {
        DsPropertyValue element = (DsPropertyValue) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, element, null);
        writeProperty("clazz", item, element, null);
        writeProperty("datatype", item, element, null);
        return element;
    }

    @Override
    protected Item addNewItem() {
        // Gives every added row a fresh DsPropertyValue, so writeItem's cast of "_ITEM_" finds an
        // object.
        Item item = super.addNewItem();
        DsPropertyValue value = new DsPropertyValue();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        return item;
    }

}
