/*
 * Edits a pivot table's derived properties, each with a caption and a function. The caption is
 * shown in the table, and both are edited in the split form for the selected row. editProperty
 * opens the window and loads the value. commit commits the form fields and requires a non-blank
 * caption on every row. It then writes each row back into the derived property object held under
 * "_ITEM_" and sets the new PivotTableDerivedProperties on the caller's field. Any failure leaves
 * the window open.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class PivotTableDerivedPropertiesEditor extends PropertyValueEditorWithSplit {

    private Field field;
    private LocMessageEditor messageEditor;


    public PivotTableDerivedPropertiesEditor(App app) {
        super(app, "Derived properties");
        this.messageEditor = app.getBean(LocMessageEditor.class);

    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        properties.clear();
        app.addWindow(this);
        table.focus();
        // The window is shown before loading, and the value is cast, so a non-null value of
        // another type throws ClassCastException.
        editDerivedProperties((PivotTableDerivedProperties) value);
    }

    private void editDerivedProperties(PivotTableDerivedProperties derivedProperties) {
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(
                new InheritanceStyleGenerator(table)
        );

        // Only the caption is visible; the function stays hidden and is edited through the form,
        // while _ITEM_ keeps the model object.
        container.addContainerProperty("_ITEM_", PivotTableDerivedProperty.class, null);
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("function", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "caption"});
        table.setColumnHeaders(new String[]{"", "caption"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("caption", 190);

        setValue(derivedProperties);

        // Selects the first row if one exists; an empty table leaves nothing selected.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }
    }

    private void setValue(PivotTableDerivedProperties value) {
        container.removeAllItems();
        if (value != null) {
            ancestorValue = value.getAncestorModel();
            // Row ids start at 0 and follow child order. Children of other types get no row and do
            // not reach the built value.
            int nextItemId = 0;
            for (ValueModel model : value.getChildren()) {
                if (model instanceof PivotTableDerivedProperty) {
                    PivotTableDerivedProperty derivedProperty = (PivotTableDerivedProperty) model;
                    nextItemId = readDerivedProperty(nextItemId, derivedProperty);
                }
            }
        }
    }

    private int readDerivedProperty(int itemId, PivotTableDerivedProperty derivedProperty) {
        Item item = container.addItem(itemId);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), derivedProperty);
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) derivedProperty.getPropertyValue("caption")));
        // Only the first child is read, and it is cast to PivotTableFunction. A null caption or
        // function text becomes "", and a property with no children keeps the column default "".
        for (Iterator iterator = derivedProperty.getChildren().iterator(); iterator.hasNext();) {
            PivotTableFunction function = (PivotTableFunction) iterator.next();
            FormHelper.setPropertyValue(item.getItemProperty("function"), Strings.nullToEmpty((String) function.getPropertyValue("function")));
            break;
        }
        itemId++;
        return itemId;
    }

    @Override
    protected void commit() {
        if (!commitFields()) {
            return;
        }

        PivotTableDerivedProperties value = buildValue();
        // Null means some row has a blank caption; the notification is already shown and the
        // window stays open.
        if (value == null) {
            return;
        }
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        }
        close();
    }

    protected PivotTableDerivedProperties buildValue() {
        PivotTableDerivedProperties result = new PivotTableDerivedProperties();
        result.setAncestorModel(ancestorValue);
        // All rows are validated before any is written, so a blank caption in a later row leaves
        // every model object untouched.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item)) {
                return null;
            }
        }
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            result.getChildren().add(writeItem(item));
        }
        return result;
    }

    private boolean validate(Item item) {
        String value = (String) item.getItemProperty("caption").getValue();
        if (StringUtils.isBlank(value)) {
            app.showWrapNotification(msg.format("PivotTableEditor.requiredField", new Object[]{"caption"}));
            return false;
        }
        return true;
    }

    @Override
    protected PivotTableDerivedProperty writeItem(Item item) {
        // The stored derived property is changed in place and returned, not copied.
        PivotTableDerivedProperty derivedProperty = (PivotTableDerivedProperty) item.getItemProperty("_ITEM_").getValue();

        writeProperty("caption", item, derivedProperty, null);

        writeFunction(derivedProperty, (String) item.getItemProperty("function").getValue());

        return derivedProperty;
    }

    private void writeFunction(PivotTableDerivedProperty derivedProperty, String content) {
        // Non-empty text replaces all children with one new function. Null or empty text leaves
        // the existing children as they are, so a stored function is kept.
        if (!StringUtils.isEmpty(content)) {
            PivotTableFunction function = new PivotTableFunction("function");
            function.setPropertyValue("function", content);

            derivedProperty.getChildren().clear();
            derivedProperty.getChildren().add(function);
        }
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        container.addField(captionField);

        // The function is edited as JavaScript in a multi-line editor with no gutter.
        CodeEditor functionField = fieldGroup.buildAndBind("function", "function", CodeEditor.class);
        functionField.setMode(AceMode.javascript);
        functionField.setSingleRowMode(false);
        functionField.setShowGutter(false);
        functionField.setHeight(245f, Sizeable.Unit.PIXELS);
        functionField.setStyleName("editor-with-focus");
        container.addField(functionField);

        return form;
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        // Each new row gets a fresh PivotTableDerivedProperty in _ITEM_, because writeItem casts
        // that value and writes into it.
        PivotTableDerivedProperty value = new PivotTableDerivedProperty();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        return item;
    }
}
