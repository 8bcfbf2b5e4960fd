/*
 * Edits a pivot table's aggregations in a window. A table lists one row per aggregation with its
 * caption, and a split form edits the selected row's caption, mode, custom flag and function. A
 * combo box above the table holds the default mode. editProperty opens the window and loads the
 * given value into a fresh container. commit turns the rows back into a new PivotTableAggregations
 * and writes it into the caller's field. Each row keeps its source aggregation object under
 * "_ITEM_", and writeItem updates that object in place.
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
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregations;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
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
     * The property field that opened the editor; commit writes the result into it and skips that
     * step when it is null.
     */
    private Field field;
    private LocMessageEditor messageEditor;
    /**
     * Holds the default mode. setValue loads it and buildValue reads it, so initContentLayout must
     * have created it before editProperty runs.
     */
    private ComboBox defaultField;

    public PivotTableAggregationsEditor(App app) {
        super(app, "Aggregations");
        this.messageEditor = app.getBean(LocMessageEditor.class);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        // The default-mode row is added before the super call, so it sits above the content that
        // the superclass lays out.
        HorizontalLayout defaultLayout = new HorizontalLayout();
        defaultLayout.setSpacing(true);
        defaultLayout.setWidth(400f, Sizeable.Unit.PIXELS);

        Label defaultLab = new Label("default");
        defaultLab.setWidth(60f, Sizeable.Unit.PIXELS);
        defaultLayout.addComponent(defaultLab);
        defaultLayout.setComponentAlignment(defaultLab, Alignment.MIDDLE_LEFT);

        defaultField = new ComboBox();
        defaultField.addItems(PivotTableAggregation.Mode.values());
        // Each mode is shown by its toString, the same text that buildValue stores as the default.
        defaultField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        defaultField.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        defaultLayout.addComponent(defaultField);
        defaultLayout.setExpandRatio(defaultField, 1f);

        contentLayout.addComponent(defaultLayout);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        properties.clear();
        app.addWindow(this);
        table.focus();
        // The window is shown before the rows are loaded. The value is cast, so a non-null value
        // of any other type throws ClassCastException here.
        editAggregations((PivotTableAggregations) value);
    }

    private void editAggregations(PivotTableAggregations aggregations) {
        // A new container on each call drops rows from an earlier edit; the table is rebound to it
        // before the properties are declared.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(
                new InheritanceStyleGenerator(table)
        );

        // Only the actions column and the caption are shown. Mode, custom and function stay hidden
        // and are edited through the form, while _ITEM_ keeps the model object for writeItem.
        container.addContainerProperty("_ITEM_", PivotTableAggregation.class, null);
        container.addContainerProperty("mode", PivotTableAggregation.Mode.class,  null);
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("custom", Boolean.class, false);
        container.addContainerProperty("function", String.class, "");

        table.setVisibleColumns(new Object[]{"_ACTIONS_", "caption"});
        table.setColumnHeaders(new String[]{"", "caption"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("caption", 190);

        setValue(aggregations);

        // Selects the first row, if there is one; with no rows nothing is selected.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }
        editorInitialized = true;
    }

    private void setValue(PivotTableAggregations value) {
        container.removeAllItems();
        if (value != null) {
            // The ancestor model is kept so that buildValue can hand it on to the new result.
            ancestorValue = value.getAncestorModel();
            // Row ids count up from 0 in the order the aggregations appear. Children of other
            // types get no row and are absent from the value that buildValue makes.
            int nextItemId = 0;
            defaultField.setValue(PivotTableAggregation.Mode.parse((String) value.getPropertyValue("default")));
            for (ValueModel model : value.getChildren()) {
                if (model instanceof PivotTableAggregation) {
                    PivotTableAggregation aggregation = (PivotTableAggregation) model;
                    nextItemId = readAggregation(nextItemId, aggregation);
                }
            }
        }
    }

    /**
     * Adds the row under itemId and returns the next id, e.g. 0 -> 1. Only the first
     * PivotTableFunction child is read as the function; property children are skipped. A null
     * caption becomes "".
     */
    private int readAggregation(int itemId, PivotTableAggregation aggregation) {
        Item item = container.addItem(itemId);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), aggregation);
        FormHelper.setPropertyValue(item.getItemProperty("mode"), PivotTableAggregation.Mode.parse((String) aggregation.getPropertyValue("mode")));
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) aggregation.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("custom"), aggregation.getPropertyValue("custom"));
        for (Iterator iterator = aggregation.getChildren().iterator(); iterator.hasNext();) {
            Object child = iterator.next();
            if (child instanceof PivotTableFunction) {
                PivotTableFunction function = (PivotTableFunction) child;
                FormHelper.setPropertyValue(item.getItemProperty("function"), function.getPropertyValue("function"));
                break;
            }
        }
        itemId++;
        return itemId;
    }

    @Override
    protected void commit() {
        // A failed field commit leaves the window open and the caller's field unchanged.
        if (!commitFields()) {
            return;
        }

        PivotTableAggregations value = buildValue();
        if (field != null) {
            FormHelper.setPropertyValue(field, value);
        }
        close();
    }

    protected PivotTableAggregations buildValue() {
        PivotTableAggregations result = new PivotTableAggregations();
        result.setAncestorModel(ancestorValue);
        // A cleared combo box is stored as an empty string, not left as a missing property.
        String defaultValue = (defaultField.getValue() != null) ? defaultField.getValue().toString() : "";
        result.setPropertyValue("default", defaultValue);
        // Rows are written in container order, so the result keeps the order the rows have in the
        // table.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            result.getChildren().add(writeItem(item));
        }
        return result;
    }

    @Override
    protected PivotTableAggregation writeItem(Item item) {
        // The model object from _ITEM_ is changed in place and returned, not copied. Rows added
        // through addNewItem hold a fresh object.
        PivotTableAggregation aggregation = (PivotTableAggregation) item.getItemProperty("_ITEM_").getValue();

        writeProperty("mode", item, aggregation, null);
        writeProperty("caption", item, aggregation, null);
        writeProperty("custom", item, aggregation, false);

        writeFunction(aggregation, (String) item.getItemProperty("function").getValue());

        return aggregation;
    }

    /**
     * The stored function child is removed and the property children are kept. Null or empty text
     * leaves no function; other text adds one function before the properties.
     */
    private void writeFunction(PivotTableAggregation aggregation, String content) {
        aggregation.getChildren().removeIf(child -> child instanceof PivotTableFunction);
        if (!StringUtils.isEmpty(content)) {
            PivotTableFunction function = new PivotTableFunction("function");
            function.setPropertyValue("function", content);

            aggregation.getChildren().add(0, function);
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

        // Null selection is allowed, so a row's mode may be empty; it then reaches writeProperty
        // as null.
        ComboBox modeField = fieldGroup.buildAndBind("mode", "mode", ComboBox.class);
        modeField.addItems(PivotTableAggregation.Mode.values());
        modeField.setNullSelectionAllowed(true);
        container.addField(modeField);

        CheckBox customField = fieldGroup.buildAndBind("custom", "custom", CheckBox.class);
        container.addField(customField);

        // The function is edited as JavaScript in a multi-line editor. Empty text removes the
        // function child on commit.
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
        // Every new row needs its own aggregation in _ITEM_, because writeItem casts that value
        // and writes into it.
        PivotTableAggregation value = new PivotTableAggregation();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        return item;
    }
}
