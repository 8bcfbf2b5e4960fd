/*
 * Edits a pivot table's list of aggregations in a window that shows a table of rows and a form for
 * the selected row. `editProperty` opens the window and loads the `PivotTableAggregations` value
 * into an indexed container, one row per `PivotTableAggregation` child, and sets a separate combo
 * box for the default mode. Each row keeps the model object it came from under `_ITEM_`, and
 * `writeItem` writes the mode, caption, custom flag and function text back onto that object.
 * `buildValue` gathers the rows in container order into a new `PivotTableAggregations` with the
 * same ancestor model, and `commit` hands that to the calling field before closing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.MainUi;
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
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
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
     * Field that opened the editor; `commit` writes the built value into it, and writes nothing
     * when it is null.
     */
    private Field field;
    /**
     * Combo box for the default mode of the whole list, shown above the table; its value is read
     * and written apart from the rows.
     */
    private ComboBox defaultField;

    public PivotTableAggregationsEditor(Project project) {
        super(project, "Aggregations");
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout buttonsLayout) {
        // The default-mode row is added before the parent layout is built, so it sits above
        // whatever the parent adds to the same layout.
        HorizontalLayout defaultLayout = new HorizontalLayout();
        defaultLayout.setSpacing(true);
        defaultLayout.setWidth(400, Unit.PIXELS);

        Label label = new Label("default");
        label.setWidth(60, Unit.PIXELS);
        defaultLayout.addComponent(label);
        defaultLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        defaultField = new ComboBox();
        // Offers every `Mode` constant; the caption of each is its `toString`, which is also the
        // text `buildValue` stores as "default".
        for (PivotTableAggregation.Mode mode : PivotTableAggregation.Mode.values()) {
            defaultField.addItem(mode);
        }
        defaultField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        defaultField.setWidth(100, Unit.PERCENTAGE);
        defaultLayout.addComponent(defaultField);
        defaultLayout.setExpandRatio(defaultField, 1);
        layout.addComponent(defaultLayout);

        super.initContentLayout(layout, buttonsLayout);
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        // The window is shown and the table focused before the rows are loaded by
        // `editAggregations`.
        properties.clear();
        MainUi.getCurrentMainUi().addWindow(this);
        table.focus();
        editAggregations((PivotTableAggregations) value);
    }

    private void editAggregations(PivotTableAggregations aggregationsModel) {
        // A fresh container on each edit keeps rows of an earlier edit out; its properties must be
        // declared before `setValue` adds items.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        // `_ITEM_` holds the model object behind a row so `writeItem` can update it; mode, custom
        // and function are not table columns and are edited only in the form from
        // `createPropertiesForm`.
        container.addContainerProperty("_ITEM_", PivotTableAggregation.class, null);
        container.addContainerProperty("mode", PivotTableAggregation.Mode.class, null);
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("custom", Boolean.class, false);
        container.addContainerProperty("function", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "caption");

        table.setColumnHeaders("", "caption");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("caption", 190);

        setValue(aggregationsModel);
        // Selecting the first row, when there is one, shows its form at once.
        if (!table.getItemIds().isEmpty())
            table.select(table.getItemIds().iterator().next());
        editorInitialized = true;
    }

    private void setValue(PivotTableAggregations aggregationsModel) {
        // A null model leaves the table empty and the default combo box at its earlier value.
        container.removeAllItems();

        if (aggregationsModel != null) {
            ancestorValue = aggregationsModel.getAncestorModel();

            // Row ids count only `PivotTableAggregation` children, from 0; other children are
            // skipped and take no id. Example: children [aggregation, other, aggregation] give
            // rows 0 and 1.
            int i = 0;

            String defaultValue = (String) aggregationsModel.getPropertyValue("default");
            defaultField.setValue(PivotTableAggregation.Mode.parse(defaultValue));

            for (ValueModel valueModel : aggregationsModel.getChildren()) {
                if (valueModel instanceof PivotTableAggregation) {
                    i = readAggregation(i, (PivotTableAggregation) valueModel);
                }
            }
        }
    }

    /**
     * Adds the row with id `i`, copies mode, caption and custom flag, and returns `i + 1` as the
     * next free id; a null caption becomes an empty string.
     */
    private int readAggregation(int i, PivotTableAggregation aggregation) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), aggregation);
        FormHelper.setPropertyValue(item.getItemProperty("mode"), PivotTableAggregation.Mode.parse((String) aggregation.getPropertyValue("mode")));
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) aggregation.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("custom"), aggregation.getPropertyValue("custom"));
        // Only the first PivotTableFunction child is read as the function; property children are
        // skipped.
        Iterator<ValueModel> functionIterator = aggregation.getChildren().iterator();
        while (functionIterator.hasNext()) {
            ValueModel child = functionIterator.next();
            if (child instanceof PivotTableFunction) {
                FormHelper.setPropertyValue(item.getItemProperty("function"), child.getPropertyValue("function"));
                break;
            }
        }
        return ++i;
    }

    @Override
    protected void commit() {
        // If the form fields fail to commit, the window stays open and nothing is written.
        if (!commitFields()) return;

        PivotTableAggregations model = buildValue();
        if (field != null)
            FormHelper.setPropertyValue(field, model);
        close();
    }

    protected PivotTableAggregations buildValue() {
        PivotTableAggregations ptAggregations = new PivotTableAggregations();
        ptAggregations.setAncestorModel(ancestorValue);

        // No selection is stored as an empty string, not null.
        String defaultMode = defaultField.getValue() != null ? defaultField.getValue().toString() : "";
        ptAggregations.setPropertyValue("default", defaultMode);

        // Rows are written in container order, so the table order becomes the child order of the
        // result.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            ptAggregations.getChildren().add(writeItem(item));
        }
        return ptAggregations;
    }

    @Override
    protected PivotTableAggregation writeItem(Item item) {
        PivotTableAggregation pivotTableAggregation = (PivotTableAggregation) item.getItemProperty("_ITEM_").getValue();
        // The last argument is the default passed to `writeProperty` for each key: null for mode
        // and caption, false for custom.
        writeProperty("mode", item, pivotTableAggregation, null);
        writeProperty("caption", item, pivotTableAggregation, null);
        writeProperty("custom", item, pivotTableAggregation, false);
        writeFunction(pivotTableAggregation, (String) item.getItemProperty("function").getValue());
        return pivotTableAggregation;
    }

    /**
     * The stored function child is removed and the property children are kept. Empty text leaves
     * no function; other text adds one new function before the properties.
     */
    private void writeFunction(PivotTableAggregation pivotTableAggregation, String functionValue) {
        pivotTableAggregation.getChildren().removeIf(child -> child instanceof PivotTableFunction);
        // `isEmpty` treats null and "" alike; whitespace-only text still produces a function.
        if (!StringUtils.isEmpty(functionValue)) {
            PivotTableFunction function = new PivotTableFunction("function");
            function.setPropertyValue("function", functionValue);
            pivotTableAggregation.getChildren().add(0, function);
        }
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();
        // The caption is bound to a localizable field set up through `initScreenLocalizableField`
        // before it joins the form.
        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField);
        container.addField(captionField);

        ComboBox modeField = fieldGroup.buildAndBind("mode", "mode", ComboBox.class);
        PivotTableAggregation.Mode[] modes = PivotTableAggregation.Mode.values();
        for (PivotTableAggregation.Mode mode : modes) {
            modeField.addItem(mode);
        }
        // An empty mode selection is allowed and reaches the row's mode property as null.
        modeField.setNullSelectionAllowed(true);
        container.addField(modeField);

        CheckBox customField = fieldGroup.buildAndBind("custom", "custom", CheckBox.class);
        container.addField(customField);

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
        // Each new row gets an empty `PivotTableAggregation`, so `writeItem` finds a model object
        // under `_ITEM_` for every row.
        Item item = super.addNewItem();

        PivotTableAggregation aggregation = new PivotTableAggregation();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), aggregation);
        return item;
    }
}
