/*
 * Edits the list of derived properties of a pivot table in a split window, with a table of rows
 * and a form for the selected row. editProperty opens the window and loads the value into a fresh
 * container with one row per derived-property child. Each row keeps its model object in the hidden
 * "_ITEM_" column, next to an editable caption and function string. The form binds the caption to
 * a localizable text field and the function to a JavaScript code editor. Commit checks captions,
 * writes each row back into its stored model object, and sets a new container value on the calling
 * field.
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
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableDerivedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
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
        messageEditor = app.getBean(LocMessageEditor.class);
    }

    @Override
    public void editProperty(Object value, Field field) {
        // Kept so commit can push the built value back; with a null field, commit only closes the
        // window.
        this.field = field;
        // Cleared before the new value is loaded, so state from an earlier edit in this window is
        // not carried over.
        properties.clear();
        app.addWindow(this);
        table.focus();
        editDerivedProperties((PivotTableDerivedProperties) value);
    }

    private void editDerivedProperties(PivotTableDerivedProperties derivedProperties) {

        //noinspection unchecked
        container = new IndexedOrderContainer();
        // A new container is built on every edit, so rows from a previous call never mix with the
        // new value.
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // Holds the original model object of the row, so writeItem updates that object instead of
        // creating a new one.
        container.addContainerProperty("_ITEM_", PivotTableDerivedProperty.class, null);
        container.addContainerProperty("caption", String.class, "");
        // The function column is never made visible below; it is edited only through the form's
        // code editor.
        container.addContainerProperty("function", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "caption");
        table.setColumnHeaders("", "caption");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("caption", 190);

        // Loading comes after the columns are set up, because readDerivedProperty writes into all
        // three container properties.
        setValue(derivedProperties);
        // Selecting the first row makes the form show that row at once; an empty value leaves
        // nothing selected.
        if (!table.getItemIds().isEmpty())
            table.select(table.getItemIds().iterator().next());
    }

    private void setValue(PivotTableDerivedProperties derivedProperties) {
        container.removeAllItems();
        if (derivedProperties != null) {
            ancestorValue = derivedProperties.getAncestorModel();
            // Ids run 0, 1, 2… over derived-property children only. For children [A, other, B], A
            // gets id 0 and B gets id 1, and the other child is skipped.
            int counter = 0;
            for (ValueModel child : derivedProperties.getChildren()) {
                if (child instanceof PivotTableDerivedProperty) {
                    counter = readDerivedProperty(counter, (PivotTableDerivedProperty) child);
                }
            }
        }
    }

    private int readDerivedProperty(int itemId, PivotTableDerivedProperty derivedProperty) {
        Item item = container.addItem(itemId);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), derivedProperty);
        FormHelper.setPropertyValue(item.getItemProperty("caption"),
                Strings.nullToEmpty((String) derivedProperty.getPropertyValue("caption")));

        // Only the first child is read, and it is expected to be a PivotTableFunction; with no
        // children the function column keeps its default "".
        Iterator<ValueModel> iterator = derivedProperty.getChildren().iterator();
        if (iterator.hasNext()) {
            PivotTableFunction function = (PivotTableFunction) iterator.next();
            FormHelper.setPropertyValue(item.getItemProperty("function"),
                    Strings.nullToEmpty((String) function.getPropertyValue("function")));
        }

        // Returns the id for the next row, which the loop in setValue passes back in.
        return ++itemId;
    }

    @Override
    protected void commit() {
        if (!commitFields())
            return;

        PivotTableDerivedProperties derivedProperties = buildValue();
        // Null means a caption was blank; the window stays open so the user can correct it.
        if (derivedProperties == null)
            return;

        if (field != null) {
            FormHelper.setPropertyValue(field, derivedProperties);
        }
        close();
    }

    protected PivotTableDerivedProperties buildValue() {
        PivotTableDerivedProperties derivedProperties = new PivotTableDerivedProperties();
        // The ancestor model captured in setValue is carried over unchanged.
        derivedProperties.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            // Rows are checked in order and written as they pass, so rows before the first blank
            // caption have already been written into their model objects when this returns null.
            if (!validate(item))
                return null;
            derivedProperties.getChildren().add(writeItem(item));
        }
        return derivedProperties;
    }

    private boolean validate(Item item) {
        String caption = (String) item.getItemProperty("caption").getValue();
        if (StringUtils.isBlank(caption)) {
            app.showNotification(msg.getMessage("PivotTableEditor.requiredField", "caption"));
            return false;
        }
        return true;
    }

    @Override
    protected PivotTableDerivedProperty writeItem(Item item) {
        PivotTableDerivedProperty property = (PivotTableDerivedProperty) item.getItemProperty("_ITEM_").getValue();
        writeProperty("caption", item, property, null);
        writeFunction(property, (String) item.getItemProperty("function").getValue());
        return property;
    }

    private void writeFunction(PivotTableDerivedProperty property, String functionCode) {
        // Null or empty code leaves the property's existing children as they are. Otherwise they
        // are replaced by a single function child named "function".
        if (!StringUtils.isEmpty(functionCode)) {
            PivotTableFunction function = new PivotTableFunction("function");
            function.setPropertyValue("function", functionCode);

            property.getChildren().clear();
            property.getChildren().add(function);
        }
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);

        FormGridLayout formLayout = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        LocalizableTextField caption = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(caption, messageEditor);
        formLayout.addField(caption);

        CodeEditor functionField = fieldGroup.buildAndBind("function", "function", CodeEditor.class);
        // A fixed 245-pixel height leaves room for the caption field above it in the form.
        functionField.setMode(AceMode.javascript);
        functionField.setSingleRowMode(false);
        functionField.setShowGutter(false);
        functionField.setHeight(245, Sizeable.Unit.PIXELS);
        functionField.setStyleName("editor-with-focus");
        formLayout.addField(functionField);

        return form;
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    @Override
    protected Item addNewItem() {
        // The parent adds the row; a fresh model object is stored in it so writeItem has a target
        // to write into.
        Item newItem = super.addNewItem();
        PivotTableDerivedProperty property = new PivotTableDerivedProperty();
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), property);
        return newItem;
    }

}
