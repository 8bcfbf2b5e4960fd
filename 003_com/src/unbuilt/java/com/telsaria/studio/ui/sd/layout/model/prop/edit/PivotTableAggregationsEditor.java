/*
 * Edits a pivot table's list of aggregations in a split window, with a table of aggregation rows
 * plus a form for the selected row's caption, mode, custom flag and JavaScript function.
 * editProperty opens the window and loads the value into a new indexed container, one row per
 * aggregation child, keeping each model object in "_ITEM_" beside working copies of its
 * properties. The collection-level default mode lives in a separate combo box rather than in a
 * row. On commit, the form fields are committed first, then each row is written back into its own
 * model object, and those objects are gathered under a new PivotTableAggregations that is set on
 * the field before the window closes.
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
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregations;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class PivotTableAggregationsEditor extends PropertyValueEditorWithSplit {

    /**
     * The field that receives the result, replaced on every editProperty call; when it is null,
     * commit still builds the value but writes it nowhere.
     */
    private Field field;
    private LocMessageEditor messageEditor;
    /**
     * Holds the "default" mode of the whole collection, offered as the Mode enum values with their
     * toString captions.
     */
    private ComboBox defaultField;

    public PivotTableAggregationsEditor(App app) {
        super(app, "Aggregations");

        messageEditor = app.getBean(LocMessageEditor.class);
    }

    @Override
    protected void initContentLayout(VerticalLayout verticalLayout, HorizontalLayout horizontalLayout) {
        HorizontalLayout horizontalLayout1 = new HorizontalLayout();
        horizontalLayout1.setSpacing(true);
        horizontalLayout1.setWidth(400.0f, Sizeable.Unit.PIXELS);

        Label defaultLabel = new Label("default");
        defaultLabel.setWidth(60.0f, Sizeable.Unit.PIXELS);
        horizontalLayout1.addComponent(defaultLabel);
        horizontalLayout1.setComponentAlignment(defaultLabel, Alignment.MIDDLE_LEFT);

        defaultField = new ComboBox();
        defaultField.addItems(PivotTableAggregation.Mode.values());
        defaultField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        defaultField.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        horizontalLayout1.addComponent(defaultField);
        horizontalLayout1.setExpandRatio(defaultField, 1f);

        verticalLayout.addComponent(horizontalLayout1);

        super.initContentLayout(verticalLayout, horizontalLayout);
    }

    @Override
    public void editProperty(Object source, Field field) {
        this.field = field;

        properties.clear();

        app.addWindow(this);
        table.focus();
        PivotTableAggregations aggregations = (PivotTableAggregations) source;
        editAggregations(aggregations);
    }

    private void editAggregations(PivotTableAggregations aggregations) {
        // A new container on every call drops the rows of any earlier edit, and the table is
        // rebound to it before the columns are declared.
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // "_ITEM_" keeps the row's model object, which writeItem later updates in place; a new row
        // starts with an empty caption and function and custom set to false.
        container.addContainerProperty("_ITEM_", PivotTableAggregation.class, null);
        container.addContainerProperty("mode", PivotTableAggregation.Mode.class, null);
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("custom", Boolean.class, false);
        container.addContainerProperty("function", String.class, "");

        // Only the actions and caption columns are shown, so mode, custom and function can be
        // edited only in the form; "_ACTIONS_" is not declared as a container property here.
        table.setVisibleColumns(new Object[]{"_ACTIONS_", "caption"});
        table.setColumnHeaders(new String[]{"", "caption"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("caption", 190);

        setValue(aggregations);

        // Selects the first row, if there is one; with no aggregations, nothing is selected.
        if (!table.getItemIds().isEmpty()) {
            Object firstId = table.getItemIds().iterator().next();
            table.select(firstId);
        }

        editorInitialized = true;
    }

    private void setValue(PivotTableAggregations aggregations) {
        // Rows are always cleared, but a null value leaves ancestorValue and the default combo box
        // holding what they had before.
        container.removeAllItems();

        if (aggregations != null) {
            ancestorValue = aggregations.getAncestorModel();

            int i = 0;
            defaultField.setValue(PivotTableAggregation.Mode.parse((String) aggregations.getPropertyValue("default")));

            // Only PivotTableAggregation children get rows. Since buildValue works from rows
            // alone, any other child is missing from the committed value.
            for (ValueModel aggrValueModel : aggregations.getChildren()) {
                if (aggrValueModel instanceof PivotTableAggregation) {
                    PivotTableAggregation aggregation = (PivotTableAggregation) aggrValueModel;
                    // i is the next row id; readAggregation returns it plus one, so three
                    // aggregations get ids 0, 1 and 2.
                    i = readAggregation(i, aggregation);
                }
            }
        }
    }

    private int readAggregation(int i, PivotTableAggregation aggregation) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), aggregation);
        FormHelper.setPropertyValue(item.getItemProperty("mode"),
                PivotTableAggregation.Mode.parse((String) aggregation.getPropertyValue("mode")));
        FormHelper.setPropertyValue(item.getItemProperty("caption"),
                Strings.nullToEmpty((String) aggregation.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("custom"),
                aggregation.getPropertyValue("custom"));

        // only the first function child holds the function
        for (ValueModel functionValueModel : aggregation.getChildren()) {
            if (functionValueModel instanceof PivotTableFunction) {
                PivotTableFunction function = (PivotTableFunction) functionValueModel;
                FormHelper.setPropertyValue(item.getItemProperty("function"), function.getPropertyValue("function"));
                break;
            }
        }

        i++;
        return i;
    }

    @Override
    protected void commit() {
        // If committing the form fields fails, the window stays open and the field keeps its
        // value.
        if (!commitFields()) {
            return;
        }

        PivotTableAggregations aggregations = buildValue();
        if (field != null) {
            FormHelper.setPropertyValue(field, aggregations);
        }

        close();
    }

    protected PivotTableAggregations buildValue() {
        PivotTableAggregations aggregations = new PivotTableAggregations();
        aggregations.setAncestorModel(ancestorValue);
        // A null default is stored as an empty string rather than left unset.
        aggregations.setPropertyValue("default", defaultField.getValue() != null ? defaultField.getValue().toString() : "");

        // Container order becomes child order. Each child is the row's original model object,
        // updated by writeItem, so the result holds the same objects that were loaded.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            aggregations.getChildren().add(writeItem(item));
        }

        return aggregations;
    }

    @Override
    protected PivotTableAggregation writeItem(Item item) {
        PivotTableAggregation aggregation = (PivotTableAggregation) item.getItemProperty("_ITEM_").getValue();
        writeProperty("mode", item, aggregation, null);
        writeProperty("caption", item, aggregation, null);
        writeProperty("custom", item, aggregation, false);
        writeFunction(aggregation, (String) item.getItemProperty("function").getValue());
        return aggregation;
    }

    private void writeFunction(PivotTableAggregation aggregation, String function) {
        // Every PivotTableFunction child is removed first, so repeated commits never pile up
        // several function children.
        Iterator<? extends ValueModel> iterator = aggregation.getChildren().iterator();
        while (iterator.hasNext()) {
            if (iterator.next() instanceof PivotTableFunction) {
                iterator.remove();
            }
        }
        // A null or empty function leaves no function child. Otherwise one is inserted at index 0,
        // where the loop in readAggregation finds it first when the value is loaded again.
        if (!StringUtils.isEmpty(function)) {
            PivotTableFunction aggregationFunction = new PivotTableFunction("function");
            aggregationFunction.setPropertyValue("function", function);
            aggregation.getChildren().add(0, aggregationFunction);
        }
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout formLayout = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        // Each field is bound to the container property of the same name on the selected row, so
        // edits go to the row and reach the model only through writeItem.
        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        formLayout.addField(captionField);

        ComboBox modeField = fieldGroup.buildAndBind("mode", "mode", ComboBox.class);
        modeField.addItems(PivotTableAggregation.Mode.values());
        // Allowing a null selection lets a row have no mode of its own.
        modeField.setNullSelectionAllowed(true);
        formLayout.addField(modeField);

        CheckBox customField = fieldGroup.buildAndBind("custom", "custom", CheckBox.class);
        formLayout.addField(customField);

        CodeEditor functionField = fieldGroup.buildAndBind("function", "function", CodeEditor.class);
        // Multi-line JavaScript editing without a gutter, 245 px high.
        functionField.setMode(AceMode.javascript);
        functionField.setSingleRowMode(false);
        functionField.setShowGutter(false);
        functionField.setHeight(245f, Sizeable.Unit.PIXELS);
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
        // The new row gets a fresh PivotTableAggregation, because writeItem reads its model object
        // from "_ITEM_" and writes the row's values into it.
        Item item = super.addNewItem();
        PivotTableAggregation aggregation = new PivotTableAggregation();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), aggregation);
        return item;
    }
}
