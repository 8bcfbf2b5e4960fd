/*
 * Edits a pivot table's list of derived properties, each a caption plus a JavaScript function, in
 * a window with a row table and a form for the selected row. `editProperty` opens the window and
 * loads each `PivotTableDerivedProperty` child into an indexed container, keeping the model object
 * under `_ITEM_`. On `commit`, the form fields are committed, every row is checked for a caption,
 * and only then are the rows written back onto their model objects and collected, in container
 * order, into a new `PivotTableDerivedProperties` with the same ancestor model. The result is set
 * on the calling field and the window closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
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
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Field;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class PivotTableDerivedPropertiesEditor extends PropertyValueEditorWithSplit {

    /**
     * Field that opened the editor; `commit` writes the result into it, and writes nothing when it
     * is null.
     */
    private Field field;

    public PivotTableDerivedPropertiesEditor(Project project) {
        super(project, "Derived properties");
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        // The window is shown and the table focused before the rows are loaded.
        properties.clear();
        MainUi.getCurrentMainUi().addWindow(this);
        table.focus();
        editDerivedProperties((PivotTableDerivedProperties) value);
    }

    private void editDerivedProperties(PivotTableDerivedProperties model) {
        // A fresh container per edit; only the actions and caption columns are visible, and the
        // function is edited in the form.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        container.addContainerProperty("_ITEM_", PivotTableDerivedProperty.class, null);
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("function", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "caption");

        table.setColumnHeaders("", "caption");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("caption", 190);

        setValue(model);
        // Selecting the first row, if any, shows its form at once.
        if (!table.getItemIds().isEmpty())
            table.select(table.getItemIds().iterator().next());
    }

    private void setValue(PivotTableDerivedProperties model) {
        container.removeAllItems();

        if (model != null) {
            ancestorValue = model.getAncestorModel();

            // Ids run from 0 and count only `PivotTableDerivedProperty` children.
            int i = 0;

            for (ValueModel valueModel : model.getChildren()) {
                if (valueModel instanceof PivotTableDerivedProperty) {
                    i = readDerivedProperty(i, (PivotTableDerivedProperty) valueModel);
                }
            }
        }
    }

    /**
     * Adds the row with id `i` and returns `i + 1`; a null caption becomes an empty string.
     */
    private int readDerivedProperty(int i, PivotTableDerivedProperty derivedProperty) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), derivedProperty);
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) derivedProperty.getPropertyValue("caption")));
        // The function text comes from the first child only, which is read as a
        // `PivotTableFunction`; a property with no children keeps the default "".
        Iterator<ValueModel> functionIterator = derivedProperty.getChildren().iterator();
        if (functionIterator.hasNext()) {
            PivotTableFunction function = (PivotTableFunction) functionIterator.next();
            FormHelper.setPropertyValue(item.getItemProperty("function"), Strings.nullToEmpty((String) function.getPropertyValue("function")));
        }
        return ++i;
    }

    @Override
    protected void commit() {
        // If the fields fail to commit, or a row has no caption, the window stays open and nothing
        // is written.
        if (!commitFields()) return;

        PivotTableDerivedProperties model = buildValue();
        if (model == null) return;
        if (field != null)
            FormHelper.setPropertyValue(field, model);
        close();
    }

    protected PivotTableDerivedProperties buildValue() {
        PivotTableDerivedProperties ptAggregations = new PivotTableDerivedProperties();
        ptAggregations.setAncestorModel(ancestorValue);

        // All rows are validated before any are written, so model objects are changed only when
        // every row passes.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (!validate(item)) {
                return null;
            }
        }
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            ptAggregations.getChildren().add(writeItem(item));
        }
        return ptAggregations;
    }

    private boolean validate(Item item) {
        // A caption that is null, empty or whitespace only fails, with a notification naming the
        // caption field.
        String caption = (String) item.getItemProperty("caption").getValue();
        if (StringUtils.isBlank(caption)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("PivotTableEditor.requiredField", "caption"));
            return false;
        }
        return true;
    }

    @Override
    protected PivotTableDerivedProperty writeItem(Item item) {
        PivotTableDerivedProperty pivotTableDerivedProperty = (PivotTableDerivedProperty) item.getItemProperty("_ITEM_").getValue();
        // The caption default passed to `writeProperty` is null.
        writeProperty("caption", item, pivotTableDerivedProperty, null);
        writeFunction(pivotTableDerivedProperty, (String) item.getItemProperty("function").getValue());
        return pivotTableDerivedProperty;
    }

    /**
     * Only non-empty text changes the children: they are all cleared and replaced by one new
     * function. Null or empty text leaves the existing children as they were.
     */
    private void writeFunction(PivotTableDerivedProperty pivotTableDerivedProperty, String functionValue) {
        if (!StringUtils.isEmpty(functionValue)) {
            PivotTableFunction function = new PivotTableFunction("function");
            function.setPropertyValue("function", functionValue);
            pivotTableDerivedProperty.getChildren().clear();
            pivotTableDerivedProperty.getChildren().add(function);
        }
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();
        // The caption is bound to a localizable field that is set up through
        // `initScreenLocalizableField`.
        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField);
        container.addField(captionField);

        // Function text is edited as JavaScript in a multi-line editor, 245 px high and without a
        // gutter.
        CodeEditor functionField = fieldGroup.buildAndBind("function", "function", CodeEditor.class);
        functionField.setMode(AceMode.javascript);
        functionField.setSingleRowMode(false);
        functionField.setShowGutter(false);
        functionField.setHeight(245, Unit.PIXELS);
        functionField.setStyleName("editor-with-focus");
        container.addField(functionField);

        return form;
    }

    @Override
    protected List<String> getKnownAttributes() {
        // No extra attributes are reported for this editor.
        return Collections.emptyList();
    }

    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();

        // Each new row gets an empty `PivotTableDerivedProperty` for `writeItem` to fill.
        PivotTableDerivedProperty derivedProperty = new PivotTableDerivedProperty();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), derivedProperty);
        return item;
    }
}
