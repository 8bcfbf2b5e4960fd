/*
 * Edits a PivotTableAggregation through a form and a table. The form holds a mode combo, a
 * localizable caption, a custom checkbox and a JavaScript function editor, and the table lists
 * named properties. editProperty stores the target field, shows the window and calls
 * editAggregation, which rebuilds the name column and container and then loads the value through
 * setValue. commit calls buildValue. When a row has a blank name, buildValue returns null and the
 * window stays open. Otherwise the new value goes to the field and the window closes. Mode,
 * caption and custom are stored as properties of the aggregation, the function text is stored as a
 * PivotTableFunction child, and each row becomes a PivotTableProperty child.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class PivotTableAggregationEditor extends AbstractPropertyValueEditor {
    /**
     * Target for the committed value. When it is null, commit still closes the window without
     * writing anything.
     */
    private Field field;
    /**
     * Created once per editor and passed to the name column generator for localizing row names.
     */
    private LocMessageEditor messageEditor;
    private ComboBox modeField;
    private LocalizableTextField captionField;
    private CheckBox customField;
    private CodeEditor functionField;

    public PivotTableAggregationEditor(Project project) {
        super(project, "Aggregation");
        this.messageEditor = new LocMessageEditor(project);
        setWidth(700, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout mainLayout) {
        // The combo items are the Mode constants, captioned by their toString. An empty selection
        // is allowed, and buildValue stores it as "".
        modeField = new ComboBox();
        for (PivotTableAggregation.Mode mode : PivotTableAggregation.Mode.values()) {
            modeField.addItem(mode);
        }
        modeField.setNullSelectionAllowed(true);
        modeField.setWidth(100, Unit.PERCENTAGE);
        modeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);

        captionField = new LocalizableTextField(null, null);
        initScreenLocalizableField(captionField);

        customField = new CheckBox();

        functionField = new CodeEditor();
        functionField.setMode(AceMode.javascript);
        functionField.setSingleRowMode(false);
        functionField.setShowGutter(false);
        functionField.setHeight(105, Unit.PIXELS);
        functionField.setStyleName("editor-with-focus");

        // The grid has two columns and four rows: labels sit in column 0 and editors in column 1.
        // Column 1 takes all of the extra width.
        GridLayout layout = new GridLayout(2, 4);
        layout.setSpacing(true);
        layout.setWidth(100, Unit.PERCENTAGE);
        layout.setColumnExpandRatio(1, 1f);

        Label mode = new Label("mode");
        mode.setWidth(60, Unit.PIXELS);

        Label caption = new Label("caption");
        Label custom = new Label("custom");
        Label function = new Label("function");
        layout.addComponent(mode, 0,0);
        layout.setComponentAlignment(mode, Alignment.MIDDLE_LEFT);
        layout.addComponent(modeField, 1,0);

        layout.addComponent(caption, 0,1);
        layout.setComponentAlignment(caption, Alignment.MIDDLE_LEFT);
        layout.addComponent(captionField, 1,1);

        layout.addComponent(custom, 0,2);
        layout.setComponentAlignment(custom, Alignment.MIDDLE_LEFT);
        layout.addComponent(customField, 1,2);
        layout.setComponentAlignment(customField, Alignment.MIDDLE_LEFT);

        layout.addComponent(function, 0,3);
        layout.addComponent(functionField, 1,3);

        contentLayout.addComponent(layout);

        super.initContentLayout(contentLayout, mainLayout);

        table.setCaption("properties");
    }


    private void editAggregation(PivotTableAggregation aggregation) {
        // The generator is removed before being added again, because the table rejects a duplicate
        // id. Its getScreen reads the editor's screen each time it is called, not a copy taken
        // here.
        table.removeGeneratedColumn("name");
        table.addGeneratedColumn("name", new CaptionColumnGenerator(this.messageEditor) {
            @Override
            public Screen getScreen() {
                return PivotTableAggregationEditor.this.screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("_ITEM_", PivotTableProperty.class, null);
        container.addContainerProperty("name", String.class, "");

        table.setVisibleColumns("_ACTIONS_", "name");
        table.setColumnHeaders("", "name");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 400);

        setValue(aggregation);
        editorInitialized = true;
    }


    private void setValue(PivotTableAggregation value) {
        container.removeAllItems();

        // The fields are cleared first, so on null the editor opens empty.
        modeField.setValue(null);
        captionField.setValue(null);
        customField.setValue(false);
        functionField.setValue("");
        ancestorValue = null;
        if (value == null)
            return;
        // Boolean.parseBoolean is true only for "true" in any case, so a null or "" custom
        // property leaves the box unchecked.
        modeField.setValue(PivotTableAggregation.Mode.parse((String) value.getPropertyValue("mode")));
        captionField.setValue((String) value.getPropertyValue("caption"));
        customField.setValue(Boolean.parseBoolean((String) value.getPropertyValue("custom")));

        ancestorValue = value.getAncestorModel();

        // Property rows take ids 0, 1, 2 and so on in child order. A PivotTableFunction child
        // fills the function editor instead of a row, and when there are several, the last one
        // wins.
        int counter = 0;
        for (ValueModel propertyModel : value.getChildren()) {
            if (propertyModel instanceof PivotTableProperty) {
                counter = readProperty(counter, (PivotTableProperty) propertyModel);
            } else if (propertyModel instanceof PivotTableFunction) {
                functionField.setValue(propertyModel.getPropertyValue("function"));
            }
        }
    }

    /**
     * Registers a listener on the name cell under the row's id, then returns the next free id for
     * the caller's loop.
     */
    private int readProperty(int counter, PivotTableProperty value) {
        Item item = container.addItem(counter);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);
        FormHelper.setPropertyValue(item.getItemProperty("name"), value.getPropertyValue("name"));
        addPropertyListener("name", counter);
        counter++;
        return counter;
    }

    public void editProperty(Object propertyValue, Field field) {
        this.field = field;
        MainUi.getCurrentMainUi().addWindow(this);
        focus();
        editAggregation((PivotTableAggregation) propertyValue);
    }

    @Override
    protected void commit() {
        // A null result means validate has already shown the required-field notification, so the
        // window stays open for correction.
        PivotTableAggregation value = buildValue();
        if (value == null) {
            return;
        }

        if (field != null)
            field.setValue(value);

        close();
    }

    private PivotTableAggregation buildValue() {
        PivotTableAggregation value = new PivotTableAggregation();
        value.setAncestorModel(ancestorValue);

        // The mode is stored as the enum's toString, or as "" when nothing is selected. For
        // custom, a checked box gives "true" and an unchecked one gives "".
        String mode = modeField.getValue() != null ? modeField.getValue().toString() : "";
        String customValue = Boolean.TRUE.equals(customField.getValue()) ? Boolean.TRUE.toString() : "";

        value.setPropertyValue("mode", mode);
        value.setPropertyValue("caption", captionField.getValue());
        value.setPropertyValue("custom", customValue);

        // The function child is added before any property rows, so it comes first among the
        // children when present.
        writeFunction(value, functionField.getValue());

        // The first row with a blank name aborts the whole build before any row is written. No
        // partial value is returned.
        for (Object id : container.getItemIds()) {
            if (!validate(container.getItem(id)))
                return null;
        }
        for (Object id : container.getItemIds()) {
            Item item = container.getItem(id);
            if (StringUtils.isNotBlank((String) item.getItemProperty("name").getValue())) {
                PivotTableProperty model = (PivotTableProperty) writeItem(item);
                value.getChildren().add(model);
            }
        }
        return value;
    }

    private boolean validate(Item item) {
        if (StringUtils.isBlank((String) item.getItemProperty("name").getValue())) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("PivotTableEditor.requiredField", "name"));
            return false;
        } else {
            return true;
        }
    }

    private void writeFunction(PivotTableAggregation value, String text) {
        // The text is checked with isEmpty, not isBlank, so a function made only of spaces still
        // becomes a child, and only "" (or null) is skipped.
        if (StringUtils.isEmpty(text))
            return;
        PivotTableFunction function = new PivotTableFunction("function");
        function.setPropertyValue("function", text);
        value.getChildren().add(function);
    }

    protected ValueModel writeItem(Item item) {
        // Fills the PivotTableProperty kept in "_ITEM_" with the row's name and returns it.
        PivotTableProperty model = (PivotTableProperty) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, model, null);
        return model;
    }

    /**
     * New rows get an empty PivotTableProperty, so writeItem always has a model to fill.
     */
    protected Item addNewItem() {
        Item item = super.addNewItem();
        PivotTableProperty model = new PivotTableProperty();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), model);

        return item;
    }

}
