/*
 * Edits a pivot table aggregation in a dialog: a mode, a localizable caption, a custom flag, an
 * optional JavaScript function and an ordered list of named properties. editProperty opens the
 * window and calls editAggregation, which rebuilds the table's name column and container before
 * setValue copies the aggregation into the form fields and one container row per property. On
 * commit, buildValue assembles a new aggregation from the fields and rows, or stops with an error
 * notification when a row has a blank name. The result goes to the field passed to editProperty,
 * and then the window closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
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
     * Target field from editProperty; commit writes the built aggregation into it only when it is
     * non-null, and otherwise just closes.
     */
    private Field field;
    private LocMessageEditor messageEditor;
    /**
     * Allows an empty selection, which buildValue stores as an empty mode string.
     */
    private ComboBox modeField;
    private LocalizableTextField captionField;
    private CheckBox customField;
    private CodeEditor functionField;

    public PivotTableAggregationEditor(App app) {
        super(app, "Aggregation");

        setWidth(700f, Sizeable.Unit.PIXELS);
        setHeight(600f, Sizeable.Unit.PIXELS);
    }

    @Override
    protected void initContentLayout(VerticalLayout verticalLayout, HorizontalLayout horizontalLayout) {
        // Fetched before initScreenLocalizableField wires the caption field to it; editAggregation
        // later hands it to the name column generator.
        messageEditor = app.getBean(LocMessageEditor.class);

        modeField = new ComboBox();
        modeField.addItems(PivotTableAggregation.Mode.values());
        modeField.setNullSelectionAllowed(true);
        modeField.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        // Items are shown by their toString, the same text buildValue stores as the mode.
        modeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);

        captionField = new LocalizableTextField(null, null);
        initScreenLocalizableField(captionField, messageEditor);

        customField = new CheckBox();

        functionField = new CodeEditor();
        functionField.setMode(AceMode.javascript);
        functionField.setSingleRowMode(false);
        functionField.setShowGutter(false);
        functionField.setHeight(105f, Sizeable.Unit.PIXELS);
        functionField.setStyleName("editor-with-focus");

        // Two columns by four rows, with a label in column 0 and its editor in column 1; the
        // expand ratio gives column 1 all spare width.
        GridLayout gridLayout = new GridLayout(2, 4);
        gridLayout.setSpacing(true);
        gridLayout.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        gridLayout.setColumnExpandRatio(1, 1f);

        Label modeLabel = new Label("mode");
        modeLabel.setWidth(60.0f, Sizeable.Unit.PIXELS);
        Label captionLabel = new Label("caption");
        Label customLabel = new Label("custom");
        Label funcLabel = new Label("function");

        gridLayout.addComponent(modeLabel, 0, 0);
        gridLayout.setComponentAlignment(modeLabel, Alignment.MIDDLE_LEFT);
        gridLayout.addComponent(modeField, 1, 0);

        gridLayout.addComponent(captionLabel, 0, 1);
        gridLayout.setComponentAlignment(captionLabel, Alignment.MIDDLE_LEFT);
        gridLayout.addComponent(captionField, 1, 1);

        gridLayout.addComponent(customLabel, 0, 2);
        gridLayout.setComponentAlignment(customLabel, Alignment.MIDDLE_LEFT);
        gridLayout.addComponent(customField, 1, 2);
        gridLayout.setComponentAlignment(customField, Alignment.MIDDLE_LEFT);

        gridLayout.addComponent(funcLabel, 0, 3);
        gridLayout.addComponent(functionField, 1, 3);

        verticalLayout.addComponent(gridLayout);
        // The grid is added first, so anything the base class adds to the same vertical layout
        // appears below it.
        super.initContentLayout(verticalLayout, horizontalLayout);

        table.setCaption("properties");
    }

    private void editAggregation(PivotTableAggregation aggregation) {
        // Removing the column first lets editAggregation run again on the same window, because
        // Vaadin's Table rejects adding a generated column whose id already exists.
        table.removeGeneratedColumn("name");
        // The anonymous generator reads this editor's screen each time it runs, not when it is
        // created.
        table.addGeneratedColumn("name", new CaptionColumnGenerator(messageEditor, app) {
            @Override
            public Screen getScreen() {
                return PivotTableAggregationEditor.this.screen;
            }
        });
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        // Each edit starts from a fresh container; _ITEM_ holds the model object of a row and name
        // holds its editable text.
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);

        container.addContainerProperty("_ITEM_", PivotTableProperty.class, null);
        container.addContainerProperty("name", String.class, "");

        // _ITEM_ is left out, so the model object stays hidden.
        table.setVisibleColumns(new Object[]{"_ACTIONS_", "name"});
        table.setColumnHeaders(new String[]{"", "name"});

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth("name", 400);

        // Must follow the addContainerProperty calls, because readProperty writes into both
        // properties.
        setValue(aggregation);

        editorInitialized = true;
    }

    private void setValue(PivotTableAggregation aggregation) {
        // Rows are cleared even for a null aggregation; the form fields then keep whatever values
        // they already hold.
        container.removeAllItems();

        if (aggregation != null) {
            modeField.setValue(PivotTableAggregation.Mode.parse((String) aggregation.getPropertyValue("mode")));
            captionField.setRawValue((String) aggregation.getPropertyValue("caption"));
            // Boolean.parseBoolean yields true only for "true" in any case, so a null, empty or
            // other stored value unchecks the box.
            customField.setValue(Boolean.parseBoolean((String) aggregation.getPropertyValue("custom")));
            ancestorValue = aggregation.getAncestorModel();

            // Counts property rows and supplies the id of each; for children [property, function,
            // property] the rows get ids 0 and 1 and the function text goes to the code editor.
            // With several function children, the last one wins.
            int i = 0;

            for (ValueModel valueModel : aggregation.getChildren()) {
                if (valueModel instanceof PivotTableProperty) {
                    PivotTableProperty property = (PivotTableProperty) valueModel;
                    i = readProperty(i, property);
                } else if (valueModel instanceof PivotTableFunction) {
                    PivotTableFunction function = (PivotTableFunction) valueModel;
                    functionField.setValue(function.getPropertyValue("function"));
                }
            }
        }
    }

    /**
     * Adds row i holding the property object and its name, registers a listener on that name cell,
     * and returns the next free id.
     */
    private int readProperty(int i, PivotTableProperty property) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), property);
        FormHelper.setPropertyValue(item.getItemProperty("name"), property.getPropertyValue("name"));

        addPropertyListener("name", i);

        i++;
        return i;
    }

    @Override
    public void editProperty(Object source, Field field) {
        this.field = field;

        app.addWindow(this);
        focus();

        PivotTableAggregation aggregation = (PivotTableAggregation) source;
        editAggregation(aggregation);
    }

    @Override
    protected void commit() {
        // A null result means a row failed validation; returning here keeps the window open so the
        // user can correct it.
        PivotTableAggregation aggregation = buildValue();
        if (aggregation == null) {
            return;
        }

        if (field != null) {
            field.setValue(aggregation);
        }

        close();
    }

    private PivotTableAggregation buildValue() {
        // A new aggregation is built, but each property child is the same instance stored in its
        // row's _ITEM_ cell.
        PivotTableAggregation aggregation = new PivotTableAggregation();
        aggregation.setAncestorModel(ancestorValue);
        String mode = modeField.getValue() != null ? modeField.getValue().toString() : "";
        // Custom is stored as "true" or as an empty string, never as "false".
        String custom = Boolean.TRUE.equals(customField.getValue()) ? Boolean.TRUE.toString() : "";
        aggregation.setPropertyValue("mode", mode);
        aggregation.setPropertyValue("caption", captionField.getRawValue());
        aggregation.setPropertyValue("custom", custom);

        // The function child is added before any property child, so it comes first in the children
        // list.
        writeFunction(aggregation, (String) functionField.getValue());

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            // The first row with a blank name stops the whole build; children already added belong
            // to an aggregation that is then dropped.
            if (!validate(item)) {
                return null;
            }

            if (StringUtils.isNotBlank((String) item.getItemProperty("name").getValue())) {
                aggregation.getChildren().add(writeItem(item));
            }
        }

        return aggregation;
    }

    private boolean validate(Item item) {
        if (StringUtils.isBlank((String) item.getItemProperty("name").getValue())) {
            app.showErrorNotification(msg.getMessage("PivotTableEditor.requiredField", new Object[]{"name"}));
            return false;
        }
        return true;
    }

    private void writeFunction(PivotTableAggregation aggregation, String function) {
        // Uses isEmpty rather than isBlank, so a function made only of whitespace is still
        // written.
        if (!StringUtils.isEmpty(function)) {
            PivotTableFunction aggregationFunction = new PivotTableFunction("function");
            aggregationFunction.setPropertyValue("function", function);
            aggregation.getChildren().add(aggregationFunction);
        }
    }

    @Override
    protected ValueModel writeItem(Item item) {
        // The property object stored in the row is updated through writeProperty and then returned
        // as the child itself.
        PivotTableProperty property = (PivotTableProperty) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, property, null);
        return property;
    }

    @Override
    protected Item addNewItem() {
        // Each new row gets its own empty PivotTableProperty, so writeItem's cast of _ITEM_ finds
        // an object.
        Item item = super.addNewItem();
        PivotTableProperty aggregationProperty = new PivotTableProperty();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), aggregationProperty);
        return item;
    }
}
