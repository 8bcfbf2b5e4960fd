/*
 * Dialog editor for the columns of a table or data grid component. editProperty builds an indexed
 * container with one row per column and one typed property per attribute, and setValue and
 * readColumn fill it from a TableColumns model. createPropertiesForm binds a form to the selected
 * row. commit runs validate, then buildValue and writeItem rebuild a TableColumns tree and store
 * it in the target field. The dataGrid and grouping flags, and the code navigator, are read while
 * the container and forms are built, so their setters belong before editProperty.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.model.OpenType;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.AggregationValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.vaadin.aceeditor.AceMode;

public class TableColumnsEditor extends PropertyValueEditorWithSplit {
    private static final List<String> dataGridKnownAttributes = Arrays.asList("id", "caption", "collapsed", "collapsible",
            "collapsingToggleCaption", "editable", "expandRatio", "maximumWidth", "minimumWidth", "property",
            "resizable", "sortable", "width");

    private static final String WIDTH_PRESENTATION = "widthPresentation";
    /**
     * These AGGREGATION keys are container property names; writeAggregationValue maps them to
     * "valueDescription", "type", "editable" and "strategyClass" on the column's AggregationValue
     * child.
     */
    private static final String AGGREGATION_VALUE_DESCRIPTION = "aggregation.valueDescription";
    private static final String AGGREGATION_TYPE = "aggregation.type";
    private static final String AGGREGATION_EDITABLE = "aggregation.editable";
    private static final String AGGREGATION = "aggregation";
    private static final String AGGREGATION_STRATEGY_CLASS = "aggregation.strategyClass";
    /**
     * Attribute names that have their own fields for plain tables, including the dotted
     * aggregation keys; getKnownAttributes returns this list when dataGrid is off.
     */
    private static final List<String> tableKnownAttributes = Arrays.asList("id", "caption", "description", "visible",
            "editable", "sortable", "collapsed", "width", "maxTextLength", "align", "link", "linkScreen",
            "linkInvoke", "linkScreenOpenType", "generator", "optionsDatasource", "optionsContainer", "captionProperty",
            "aggregation.valueDescription", "aggregation.type", "aggregation.editable", "aggregation", "aggregation.strategyClass");

    /**
     * Target field passed to editProperty; commit writes the rebuilt TableColumns into it.
     */
    private Field field;
    /**
     * When set, rows get a "group" flag and flagged columns are read from and written to a single
     * TableGroup.
     */
    private boolean grouping;
    private CodeNavigator codeNavigator;
    /**
     * Switches between the data grid attribute set and the table attribute set in the container,
     * forms, reading and writing.
     */
    private boolean dataGrid;
    /**
     * Model passed to setValue; buildValue copies its own top-level properties into the new
     * result.
     */
    private TableColumns value;

    public TableColumnsEditor(Project project) {
        super(project, "Columns");
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonLayout) {
        // Any actions column set up before is removed first, so exactly one actions column with Up
        // and Down controls remains.
        super.initContentLayout(contentLayout, buttonLayout);
        table.setMultiSelect(true);
        table.removeGeneratedColumn("_ACTIONS_");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Up", "Down"));
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        // Extends the inherited button bar with a remove button.
        AbstractOrderedLayout layout = super.createTableButtons();
        layout.addComponent(createRemoveButton());
        return layout;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        // Builds the form for one row item; every field is bound to the container property of the
        // same name, so edits land in that row.
        StudioForm form = new StudioForm(item);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        // The entity is looked up only while still null, and GeneratorNavigateAction reads it
        // later for the generator's parameter type.
        if (entity == null) {
            entity = findEntity(component);
        }

        if (!dataGrid) {

            PropertyAutocompleteField idField = fieldGroup.buildAndBind("id", "id", PropertyAutocompleteField.class);
            DebugIdHelper.setDebugId(idField, "COLUMN_EDITOR_ID_FIELD");
            // The id is required for plain tables; validate also rejects duplicate non-empty ids.
            idField.setRequired(true);
            idField.setRequiredError("Field id is required");

            initIdField(idField);
            container.addField(idField);

            ComboBox alignBox = fieldGroup.buildAndBind("align", "align", ComboBox.class);
            alignBox.addItems("LEFT", "CENTER", "RIGHT");

            container.addField(alignBox);

            LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
            initScreenLocalizableField(captionField);
            container.addField(captionField);

            container.addField(fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class));

            LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description",
                    LocalizableTextField.class);
            initScreenLocalizableField(descriptionField);
            container.addField(descriptionField);

            CheckBox editableBox = fieldGroup.buildAndBind("editable", "editable", CheckBox.class);
            container.addField(editableBox);

            // Toggling editable shows or hides the options fields, and clears them when switched
            // off by the user.
            editableBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                updateEditableField(form, (Boolean) event.getProperty().getValue(), false);
            });

            // Only one of the two options properties is bound, chosen by whether the screen type
            // is new.
            String optionsProperty = screen.getType().isNew() ? "optionsContainer" : "optionsDatasource";

            ComboBox optionsBox = fieldGroup.buildAndBind(optionsProperty, optionsProperty, ComboBox.class);
            // Offers the component ids of every collection data source in the root window.
            optionsBox.addItems(ModelHelper.findRootWindowNN(component).getAllDataDatasources().stream()
                    .filter(AbstractDataDatasource::isCollection)
                    .map(Identifiable::getComponentId)
                    .collect(Collectors.toList()));
            container.addField(optionsBox);

            PropertyAutocompleteField captionPropertyField = fieldGroup.buildAndBind("captionProperty", "captionProperty",
                    PropertyAutocompleteField.class);
            // The caption property autocomplete follows the selected options source and is
            // re-initialised whenever that selection changes.
            initIdField(captionPropertyField, (String) optionsBox.getValue(), false);
            optionsBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> initIdField(captionPropertyField, (String) event.getProperty().getValue(), false));
            container.addField(captionPropertyField);

            container.addField(fieldGroup.buildAndBind("formatter", "formatter", TextField.class));

            NavigateTextField generatorField = fieldGroup.buildAndBind("generator", "generator", NavigateTextField.class);
            generatorField.setCodeNavigator(codeNavigator);
            // The generator field navigates through GeneratorNavigateAction, which can derive a
            // method name from this form's id field.
            generatorField.setAction(new GeneratorNavigateAction(this, generatorField, idField));

            container.addField(generatorField);

            // The group flag exists in the container only when grouping is on, so its field is
            // bound only then.
            if (grouping) {
                container.addField(fieldGroup.buildAndBind("group", "group", CheckBox.class));
            }

            CheckBox linkBox = fieldGroup.buildAndBind("link", "link", CheckBox.class);

            linkBox.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    updateLinkField(form, (Boolean) event.getProperty().getValue(), false);
                }
            });
            container.addField(linkBox);

            NavigateTextField linkInvokeField = fieldGroup.buildAndBind("linkInvoke", "linkInvoke", NavigateTextField.class);
            initLinkInvokeField(linkInvokeField, codeNavigator);
            container.addField(linkInvokeField);

            ComboBox linkScreenBox = fieldGroup.buildAndBind("linkScreen", "linkScreen", ComboBox.class);
            initScreenField(linkScreenBox);
            container.addField(linkScreenBox);

            ComboBox linkScreenOpenTypeBox = fieldGroup.buildAndBind("linkScreenOpenType", "linkScreenOpenType", ComboBox.class);
            linkScreenOpenTypeBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            linkScreenOpenTypeBox.setNullSelectionAllowed(true);
            container.addField(linkScreenOpenTypeBox);

            container.addField(fieldGroup.buildAndBind("maxTextLength", "maxTextLength", TextField.class));
            container.addField(fieldGroup.buildAndBind("sortable", "sortable", CheckBox.class));
            container.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));
            container.addField(fieldGroup.buildAndBind("width", "width", TextField.class));

            // Applies the link field state for the loaded value, with init set to true.
            updateLinkField(form, (Boolean) linkBox.getValue(), true);

            // Built by hand rather than with buildAndBind, so that it can be bound explicitly to
            // the AGGREGATION property and captioned with that name.
            CheckBox aggregationBox = new CheckBox(AGGREGATION);
            fieldGroup.bind(aggregationBox, AGGREGATION);
            container.addField(aggregationBox);

            // Captions here differ from the bound property ids; binding goes by the dotted
            // AGGREGATION keys.
            container.addField(fieldGroup.buildAndBind("Aggregation editable", AGGREGATION_EDITABLE, CheckBox.class));
            container.addField(fieldGroup.buildAndBind("Aggregation strategy class", AGGREGATION_STRATEGY_CLASS, TextField.class));

            ComboBox aggregationTypeBox = fieldGroup.buildAndBind("Aggregation type", AGGREGATION_TYPE, ComboBox.class);
            aggregationTypeBox.addItems("SUM", "COUNT", "AVG", "MIN", "MAX");
            container.addField(aggregationTypeBox);

            LocalizableTextField aggregationDescriptionField = fieldGroup
                    .buildAndBind("Aggregation description", AGGREGATION_VALUE_DESCRIPTION, LocalizableTextField.class);
            initScreenLocalizableField(aggregationDescriptionField);
            container.addField(aggregationDescriptionField);

            // Aggregation detail fields are visible only while the aggregation box is checked; the
            // call below applies this to the loaded value.
            aggregationBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                updateAggregationField(form, (Boolean) event.getProperty().getValue());
            });
            updateAggregationField(form, (Boolean) aggregationBox.getValue());

            // Passing init true only hides or shows the options fields, so existing option values
            // of a non-editable column are not wiped when the form opens.
            updateEditableField(form, (Boolean) editableBox.getValue(), true);

            // A blank id, as on a newly added row, puts focus on the id field.
            if (StringUtils.isBlank(idField.getValue())) {
                idField.focus();
            }

        } else {
            // For data grids the id is a plain optional field; validate instead requires either an
            // id or a property.
            container.addField((TextField) fieldGroup.buildAndBind("id", "id", TextField.class));

            LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
            initScreenLocalizableField(captionField);
            container.addField(captionField);

            container.addField(fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class));
            container.addField(fieldGroup.buildAndBind("collapsible", "collapsible", CheckBox.class));

            LocalizableTextField collapsingToggleCaptionField = fieldGroup
                    .buildAndBind("collapsingToggleCaption", "collapsingToggleCaption", LocalizableTextField.class);
            initScreenLocalizableField(collapsingToggleCaptionField);
            container.addField(collapsingToggleCaptionField);

            container.addField(fieldGroup.buildAndBind("editable", "editable", CheckBox.class));
            container.addField(fieldGroup.buildAndBind("expandRatio", "expandRatio", TextField.class));
            container.addField(fieldGroup.buildAndBind("formatter", "formatter", TextField.class));
            container.addField(fieldGroup.buildAndBind("maximumWidth", "maximumWidth", TextField.class));
            container.addField(fieldGroup.buildAndBind("minimumWidth", "minimumWidth", TextField.class));

            PropertyAutocompleteField propertyField = fieldGroup.buildAndBind("property", "property", PropertyAutocompleteField.class);
            initIdField(propertyField);
            container.addField(propertyField);

            container.addField(fieldGroup.buildAndBind("resizable", "resizable", CheckBox.class));
            container.addField(fieldGroup.buildAndBind("sortable", "sortable", CheckBox.class));
            container.addField(fieldGroup.buildAndBind("width", "width", TextField.class));
        }

        // Free-form editor for the attributes without a dedicated field, edited as properties
        // text.
        CodeEditor editor = fieldGroup.buildAndBind("other", "other", CodeEditor.class);
        editor.setStyleName("editor-extra-theme");
        editor.setHeight(90, Sizeable.Unit.PIXELS);
        editor.setMode(AceMode.properties);
        editor.setShowGutter(false);
        editor.setHighlightActiveLine(false);
        editor.setHandleTabKey(false);
        container.addField(editor, Alignment.TOP_LEFT);

        return form;
    }

    /**
     * Changes visibility only; the hidden values stay in the row, but writeAggregationValue drops
     * the aggregation child when the box is off.
     */
    private void updateAggregationField(StudioForm form, Boolean valueChange) {
        FieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout container = form.getContainer();
        List<String> aggregationNames = Arrays.asList(AGGREGATION_EDITABLE, AGGREGATION_TYPE, AGGREGATION_VALUE_DESCRIPTION, AGGREGATION_STRATEGY_CLASS);
        for (String fieldName : aggregationNames) {
            Field aggregationField = fieldGroup.getField(fieldName);
            if (aggregationField != null) {
                container.setVisibleField(aggregationField, valueChange);
            }
        }
    }

    /**
     * Both options property names are checked, since only one is bound; getField gives null for
     * the other and it is skipped.
     */
    private void updateEditableField(StudioForm form, boolean editable, boolean init) {
        FieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout container = form.getContainer();
        for (String propertyName : new String[] { "optionsDatasource", "optionsContainer", "captionProperty" }) {
            Field optionsField = fieldGroup.getField(propertyName);
            if (optionsField != null) {
                // Clearing happens only on a user change to false, so the cleared options are not
                // written by writeItem.
                if (!init && !editable) {
                    optionsField.setValue(null);
                }

                container.setVisibleField(optionsField, editable);
            }
        }
    }

    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    /**
     * List of attributes that have dedicated fields for the current mode.
     */
    @Override
    protected List<String> getKnownAttributes() {
        return dataGrid ? dataGridKnownAttributes : tableKnownAttributes;
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    public void setDataGrid(boolean dataGrid) {
        this.dataGrid = dataGrid;
    }

    protected TableColumns buildValue() {
        // Top-level properties are copied into new PropertyValue objects with the same value and
        // state.
        TableColumns tableColumns = new TableColumns();
        for (Map.Entry<String, PropertyValue<String>> entry : value.getProperties().entrySet()) {
            PropertyValue<String> propertyValue = entry.getValue();
            PropertyValue copy = new PropertyValue(propertyValue.getValue(), propertyValue.getState());
            tableColumns.getProperties().put(entry.getKey(), copy);
        }

        // Created lazily, so the result has a group child only if at least one row is flagged.
        TableGroup tableGroup = null;

        //  noinspection unchecked
        Collection<Object> objects = container.getItemIds();
        // Rows are visited in container order, so the Up and Down reordering decides the output
        // order.
        for (Object o : objects) {
            Item item = container.getItem(o);

            // For data grids an empty id is kept, because such a column may be identified by its
            // property alone.
            if (Strings.isNullOrEmpty((String) item.getItemProperty("id").getValue()) && !dataGrid) {
                // skip columns with empty id (never saved)
                continue;
            }

            // Flagged rows go into the one group in row order, wherever they sit. For example,
            // rows A(group), B, C(group) produce children [group[A, C], B], since the group is
            // added when A is met.
            if (grouping && (Boolean) item.getItemProperty("group").getValue()) {
                if (tableGroup == null) {
                    tableGroup = new TableGroup();
                    tableColumns.getChildren().add(tableGroup);
                }

                TableColumn tableColumn = writeItem(item);
                tableGroup.getChildren().add(tableColumn);
            } else {
                TableColumn tableColumn = writeItem(item);
                tableColumns.getChildren().add(tableColumn);
            }
        }

        return tableColumns;
    }

    protected boolean validate() {
        // Pending form edits must reach the container first, otherwise the checks below would see
        // stale ids.
        if (!commitFields()) {
            return false;
        }

        Set<String> ids = new HashSet<>();
        //noinspection unchecked
        Collection<Object> objects = container.getItemIds();
        for (Object o : objects) {
            Item item = container.getItem(o);

            String id = (String) item.getItemProperty("id").getValue();

            // Empty ids are never compared, so several empty-id rows pass the duplicate check. For
            // example, two rows with id "name" fail with "Duplicated column: name".
            if (!Strings.isNullOrEmpty(id)) {
                if (ids.contains(id)) {
                    CubaNotificationsManager.showNotification("Duplicated column: " + id);
                    return false;
                } else {
                    ids.add(id);
                }
            } else if (dataGrid) {
                String property = (String) item.getItemProperty("property").getValue();
                if (Strings.isNullOrEmpty(property)) {
                    CubaNotificationsManager.showNotification("Either id or property should be specified for the column");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Rebuilds every row from the model; row item ids are consecutive integers returned by
     * readColumn.
     */
    private void setValue(TableColumns value) {
        container.removeAllItems();

        ancestorValue = value.getAncestorModel();

        this.value = value;
        int i = 0;

        // Group columns are read first with the group flag set. For example, a group of two
        // columns gets item ids 0 and 1, and the top-level columns continue from 2.
        if (grouping) {
            TableGroup group = value.getGroup();
            if (group != null) {
                for (ValueModel valueModel : group.getChildren()) {
                    i = readColumn(i, (TableColumn) valueModel, true);
                }
            }
        }

        for (ValueModel valueModel : value.getChildren()) {
            // The type check skips non-column children such as the group itself.
            if (valueModel instanceof TableColumn) {
                i = readColumn(i, (TableColumn) valueModel, false);
            }
        }
    }

    @Override
    public void editProperty(Object value, Field field) {
        // Editor state is reset and the window is shown before a fresh container is built, so
        // nothing from an earlier edit is reused.
        editorInitialized = false;
        this.field = field;
        properties.clear();

        MainUi.getCurrentMainUi().addWindow(this);

        table.focus();

        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

        // Each container property's type and default decide what a new row starts with and what
        // writeItem compares against.
        container.addContainerProperty("id", String.class, "");
        if (grouping) {
            container.addContainerProperty("group", Boolean.class, false);
        }
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("visible", Boolean.class, true);
        container.addContainerProperty("editable", Boolean.class, false);
        container.addContainerProperty("sortable", Boolean.class, true);
        container.addContainerProperty("collapsed", Boolean.class, false);
        container.addContainerProperty("width", Integer.class, null);
        container.addContainerProperty(WIDTH_PRESENTATION, String.class, true);
        container.addContainerProperty("formatter", String.class, "");
        container.addContainerProperty("other", String.class, "");
        container.addContainerProperty("generator", String.class, "");
        container.addContainerProperty("align", String.class, "");
        container.addContainerProperty("maxTextLength", Integer.class, null);
        container.addContainerProperty("link", Boolean.class, false);
        container.addContainerProperty("linkScreen", String.class, "");
        container.addContainerProperty("linkInvoke", String.class, "");
        container.addContainerProperty("linkScreenOpenType", OpenType.class, null);

        container.addContainerProperty("collapsible", Boolean.class, true);
        container.addContainerProperty("collapsingToggleCaption", String.class, "");
        container.addContainerProperty("expandRatio", Integer.class, null);
        container.addContainerProperty("maximumWidth", Integer.class, null);
        container.addContainerProperty("minimumWidth", Integer.class, null);
        container.addContainerProperty("property", String.class, "");
        container.addContainerProperty("resizable", Boolean.class, true);

        container.addContainerProperty("optionsDatasource", String.class, null);
        container.addContainerProperty("optionsContainer", String.class, null);
        container.addContainerProperty("captionProperty", String.class, null);
        container.addContainerProperty(AGGREGATION, Boolean.class, false);
        container.addContainerProperty(AGGREGATION_EDITABLE, Boolean.class, null);
        container.addContainerProperty(AGGREGATION_TYPE, String.class, null);
        container.addContainerProperty(AGGREGATION_VALUE_DESCRIPTION, String.class, "");
        container.addContainerProperty(AGGREGATION_STRATEGY_CLASS, String.class, null);

        // Hidden property linking each row to its TableColumn model object, which writeItem
        // reuses.
        container.addContainerProperty("_ITEM_", TableColumn.class, null);

        // The table shows only the actions and id columns, plus property for data grids; all other
        // attributes are edited in the form.
        if (!dataGrid) {
            table.setVisibleColumns("_ACTIONS_", "id");
            table.setColumnHeaders("", "id");
            table.setColumnWidth("id", 200);
        } else {
            table.setVisibleColumns("_ACTIONS_", "id", "property");
            table.setColumnHeaders("", "id", "property");
            table.setColumnWidth("id", 110);
            table.setColumnWidth("property", 110);
        }

        table.setColumnWidth("_ACTIONS_", 50);

        // Filling must happen after the properties are declared, since readColumn writes into each
        // of them.
        setValue((TableColumns) value);

        // The first row is selected so its properties form is shown right away.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }

        // Set only once the container is filled.
        editorInitialized = true;
    }

    private int readColumn(int i, TableColumn valueModel, boolean group) {
        // Adds a row under item id i and fills it from the model, returning i plus one for the
        // next row.
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), valueModel);

        FormHelper.setPropertyValue(item.getItemProperty("id"), valueModel.getId());

        if (grouping) {
            FormHelper.setPropertyValue(item.getItemProperty("group"), group);
        }
        FormHelper.setPropertyValue(item.getItemProperty("caption"),
                Strings.nullToEmpty(valueModel.getPropertyValue("caption")));

        String propertyValue = Strings.emptyToNull(valueModel.getPropertyValue("collapsed"));
        FormHelper.setPropertyValue(item.getItemProperty("collapsed"), Boolean.valueOf(propertyValue));

        propertyValue = Strings.emptyToNull(valueModel.getPropertyValue("sortable"));
        // A missing or empty sortable reads as true, and any other text goes through
        // Boolean.valueOf: "false" gives false, "yes" gives false.
        FormHelper.setPropertyValue(item.getItemProperty("sortable"), propertyValue == null || Boolean.valueOf(propertyValue));
        String width = Strings.nullToEmpty(valueModel.getPropertyValue("width"));
        Property widthProperty = item.getItemProperty("width");

        // a theme width is shown as a read-only number, the original value is kept for writing back
        boolean isThemeWidth = StringUtils.startsWith(width, "theme://");
        // The theme width property is made read-only.
        widthProperty.setReadOnly(isThemeWidth);
        if (isThemeWidth) {
            width = ComponentProperty.getProcessedAttrValue(width, "100");
            FormHelper.setPropertyValue(item.getItemProperty(WIDTH_PRESENTATION), valueModel.getPropertyValue("width"));
        }

        // Ints.tryParse gives null for non-numeric text, so a width of "50%" or an empty width
        // leaves the cell empty.
        FormHelper.setPropertyValue(widthProperty, Ints.tryParse(width));

        // Only the class of the first formatter child is shown; without one the formatter cell
        // keeps its empty default.
        FormatterValue formatterValueModel = getFormatter(valueModel);
        if (formatterValueModel != null) {
            FormHelper.setPropertyValue(item.getItemProperty("formatter"),
                    Strings.nullToEmpty(formatterValueModel.getPropertyValue("class")));
        }

        FormHelper.setPropertyValue(item.getItemProperty("other"), readOtherAttributes(valueModel));

        // Table columns default visible to true but editable to false; writeItem passes the same
        // defaults back.
        if (!dataGrid) {
            FormHelper.setPropertyValue(item.getItemProperty("description"),
                    Strings.nullToEmpty(valueModel.getPropertyValue("description")));

            propertyValue = Strings.emptyToNull(valueModel.getPropertyValue("visible"));
            FormHelper.setPropertyValue(item.getItemProperty("visible"), propertyValue == null || Boolean.valueOf(propertyValue));

            propertyValue = Strings.emptyToNull(valueModel.getPropertyValue("editable"));
            FormHelper.setPropertyValue(item.getItemProperty("editable"), Boolean.valueOf(propertyValue));

            FormHelper.setPropertyValue(item.getItemProperty("align"),
                    Strings.nullToEmpty(valueModel.getPropertyValue("align")));

            FormHelper.setPropertyValue(item.getItemProperty("maxTextLength"),
                    Ints.tryParse(Strings.nullToEmpty(valueModel.getPropertyValue("maxTextLength"))));

            FormHelper.setPropertyValue(item.getItemProperty("link"),
                    Boolean.valueOf(valueModel.getPropertyValue("link")));

            FormHelper.setPropertyValue(item.getItemProperty("linkScreen"),
                    Strings.nullToEmpty(valueModel.getPropertyValue("linkScreen")));

            FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"),
                    Strings.nullToEmpty(valueModel.getPropertyValue("linkInvoke")));

            String linkOpenType = valueModel.getPropertyValue("linkScreenOpenType");
            item.getItemProperty("linkScreenOpenType").setValue(OpenType.fromId(linkOpenType));

            FormHelper.setPropertyValue(item.getItemProperty("generator"),
                    Strings.nullToEmpty(valueModel.getPropertyValue("generator")));

            FormHelper.setPropertyValue(item.getItemProperty("optionsDatasource"),
                    Strings.nullToEmpty(valueModel.getPropertyValue("optionsDatasource")));

            FormHelper.setPropertyValue(item.getItemProperty("optionsContainer"),
                    Strings.nullToEmpty(valueModel.getPropertyValue("optionsContainer")));

            FormHelper.setPropertyValue(item.getItemProperty("captionProperty"),
                    Strings.nullToEmpty(valueModel.getPropertyValue("captionProperty")));

            setAggregationProps(valueModel, item);
        } else {

            // Data grid collapsible, editable and resizable all default to true when absent,
            // matching the defaults writeItem uses for data grids.
            String collapsible = Strings.emptyToNull(valueModel.getPropertyValue("collapsible"));
            FormHelper.setPropertyValue(item.getItemProperty("collapsible"), collapsible == null || Boolean.valueOf(collapsible));

            FormHelper.setPropertyValue(item.getItemProperty("collapsingToggleCaption"),
                    Strings.nullToEmpty(valueModel.getPropertyValue("collapsingToggleCaption")));

            String editable = Strings.emptyToNull(valueModel.getPropertyValue("editable"));
            FormHelper.setPropertyValue(item.getItemProperty("editable"), editable == null || Boolean.valueOf(editable));

            FormHelper.setPropertyValue(item.getItemProperty("expandRatio"),
                    Ints.tryParse(Strings.nullToEmpty(valueModel.getPropertyValue("expandRatio"))));

            FormHelper.setPropertyValue(item.getItemProperty("maximumWidth"),
                    Ints.tryParse(Strings.nullToEmpty(valueModel.getPropertyValue("maximumWidth"))));

            FormHelper.setPropertyValue(item.getItemProperty("minimumWidth"),
                    Ints.tryParse(Strings.nullToEmpty(valueModel.getPropertyValue("minimumWidth"))));

            FormHelper.setPropertyValue(item.getItemProperty("property"),
                    Strings.nullToEmpty(valueModel.getPropertyValue("property")));

            String resizable = Strings.emptyToNull(valueModel.getPropertyValue("resizable"));
            FormHelper.setPropertyValue(item.getItemProperty("resizable"), resizable == null || Boolean.valueOf(resizable));
        }
        i++;
        return i;
    }

    /**
     * Copies the first aggregation child into the row, or resets the aggregation cells when there
     * is none.
     */
    private void setAggregationProps(TableColumn valueModel, Item item) {
        Optional<ValueModel> optionalAggregation = getAggregationValueModel(valueModel);
        if (optionalAggregation.isPresent()) {
            FormHelper.setPropertyValue(item.getItemProperty(AGGREGATION), true);
            // Editable stays null when the attribute is absent, so writeProperty later omits it
            // instead of writing "false".
            FormHelper.setPropertyValue(item.getItemProperty(AGGREGATION_EDITABLE),
                    optionalAggregation.get().getPropertyValue("editable") != null
                            ? Boolean.valueOf(optionalAggregation.get().getPropertyValue("editable"))
                            : null);
            FormHelper.setPropertyValue(item.getItemProperty(AGGREGATION_TYPE),
                    optionalAggregation.get().getPropertyValue("type"));
            FormHelper.setPropertyValue(item.getItemProperty(AGGREGATION_VALUE_DESCRIPTION),
                    Strings.nullToEmpty(optionalAggregation.get().getPropertyValue("valueDescription")));
            FormHelper.setPropertyValue(item.getItemProperty(AGGREGATION_STRATEGY_CLASS),
                    optionalAggregation.get().getPropertyValue("strategyClass"));
        } else {
            FormHelper.setPropertyValue(item.getItemProperty(AGGREGATION), false);
            FormHelper.setPropertyValue(item.getItemProperty(AGGREGATION_EDITABLE), null);
            FormHelper.setPropertyValue(item.getItemProperty(AGGREGATION_TYPE), null);
            FormHelper.setPropertyValue(item.getItemProperty(AGGREGATION_VALUE_DESCRIPTION), StringUtils.EMPTY);
            FormHelper.setPropertyValue(item.getItemProperty(AGGREGATION_STRATEGY_CLASS), null);
        }
    }

    @NotNull
    private Optional<ValueModel> getAggregationValueModel(TableColumn valueModel) {
        return valueModel.getChildren().stream()
                .filter(m -> m instanceof AggregationValue)
                .findFirst();
    }

    @Override
    protected void commit() {
        // When validation fails, the dialog stays open and the target field is unchanged.
        if (validate()) {
            field.setValue(buildValue());

            close();
        }
    }

    private FormatterValue getFormatter(ValueModel valueModel) {
        // Returns the first FormatterValue child, or null when there is none.
        FormatterValue formatterValueModel = null;
        for (ValueModel childModel : valueModel.getChildren()) {
            if (childModel instanceof FormatterValue) {
                formatterValueModel = (FormatterValue) childModel;
                break;
            }
        }

        return formatterValueModel;
    }

    @Override
    protected Item addNewItem() {
        // Each new row gets its own empty TableColumn so writeItem always has a model to fill.
        Item item = super.addNewItem();
        TableColumn tableColumn = new TableColumn();

        item.getItemProperty("_ITEM_").setValue(tableColumn);

        return item;
    }

    @Override
    protected TableColumn writeItem(Item item) {
        // The existing model object is reused and only its properties are cleared, so children
        // such as formatter and aggregation values survive and are updated below.
        TableColumn tableColumn = (TableColumn) item.getItemProperty("_ITEM_").getValue();
        tableColumn.getProperties().clear();

        // The id is written as-is, without the default comparison the other attributes get.
        tableColumn.setPropertyValue("id", item.getItemProperty("id").getValue());
        writeProperty("caption", item, tableColumn, null);
        writeProperty("collapsed", item, tableColumn, false);
        // Defaults passed here mirror readColumn, so values equal to their default are dropped.
        // For example, a sortable true with no ancestor removes the attribute.
        writeProperty("sortable", item, tableColumn, true);
        Object widthPresentation = item.getItemProperty(WIDTH_PRESENTATION).getValue();
        // A stored theme width takes priority over the read-only number shown in the width cell.
        if (widthPresentation instanceof String && StringUtils.isNotBlank((String) widthPresentation)) {
            tableColumn.setPropertyValue("width", widthPresentation);
        } else {
            writeProperty("width", item, tableColumn, null);
        }

        if (!dataGrid) {
            writeProperty("description", item, tableColumn, null);
            writeProperty("visible", item, tableColumn, true);
            writeProperty("editable", item, tableColumn, false);
            writeProperty("align", item, tableColumn, null);
            writeProperty("maxTextLength", item, tableColumn, null);
            writeProperty("link", item, tableColumn, false);
            writeProperty("linkScreen", item, tableColumn, null);
            writeProperty("linkInvoke", item, tableColumn, null);
            writeProperty("linkScreenOpenType", item, tableColumn, null);
            writeProperty("generator", item, tableColumn, null);
            writeProperty("optionsDatasource", item, tableColumn, null);
            writeProperty("optionsContainer", item, tableColumn, null);
            writeProperty("captionProperty", item, tableColumn, null);
            writeAggregationValue(item, tableColumn);
        } else {
            writeProperty("collapsible", item, tableColumn, true);
            writeProperty("collapsingToggleCaption", item, tableColumn, null);
            // Data grid editable defaults to true, unlike the table default of false above.
            writeProperty("editable", item, tableColumn, true);
            writeProperty("expandRatio", item, tableColumn, null);
            writeProperty("maximumWidth", item, tableColumn, null);
            writeProperty("minimumWidth", item, tableColumn, null);
            writeProperty("property", item, tableColumn, null);
            writeProperty("resizable", item, tableColumn, true);
        }

        FormatterValue formatterValueModel = getFormatter(tableColumn);

        String propertyIs = (String) item.getItemProperty("formatter").getValue();
        // A non-empty formatter class updates the existing formatter child or creates one; an
        // empty class removes the child.
        if (!Strings.isNullOrEmpty(propertyIs)) {
            // if formatter does not exist create new one
            if (formatterValueModel == null) {
                formatterValueModel = new FormatterValue();
                tableColumn.getChildren().add(formatterValueModel);
            }

            formatterValueModel.getProperties().put("class", new PropertyValue(propertyIs));
        } else {
            // if formatter exists remove it
            if (formatterValueModel != null) {
                tableColumn.getChildren().remove(formatterValueModel);
            }
        }

        // The free-form attributes are written after the attributes handled above.
        writeOtherAttributes((String) item.getItemProperty("other").getValue(), tableColumn);

        return tableColumn;
    }

    private void writeAggregationValue(Item item, TableColumn tableColumn) {
        // A null aggregation flag counts as off, and in that case every aggregation child is
        // removed.
        Object value = item.getItemProperty(AGGREGATION).getValue();
        if (value != null && ((Boolean) value)) {
            Optional<ValueModel> optionalAggregation = getAggregationValueModel(tableColumn);

            ValueModel aggregationValueModel;
            // The existing aggregation child is reused so its other content is kept; a new one is
            // appended only when missing.
            if (optionalAggregation.isPresent()) {
                aggregationValueModel = optionalAggregation.get();
            } else {
                aggregationValueModel = new AggregationValue();
                tableColumn.getChildren().add(aggregationValueModel);
            }

            writeProperty(AGGREGATION_EDITABLE, "editable", item, aggregationValueModel, null);
            writeProperty(AGGREGATION_TYPE, "type", item, aggregationValueModel, null);
            writeProperty(AGGREGATION_VALUE_DESCRIPTION, "valueDescription", item, aggregationValueModel, null);
            writeProperty(AGGREGATION_STRATEGY_CLASS, "strategyClass", item, aggregationValueModel, null);
        } else {
            tableColumn.getChildren().removeIf(a -> a instanceof AggregationValue);
        }
    }

    /**
     * Writes one row cell into a model attribute under a possibly different name. A null cell
     * removes the attribute, and non-boolean values are stored as text with empty turned into
     * null.
     */
    protected void writeProperty(String name, String modelPropertyName, Item item, ValueModel valueModel, Object defaultValue) {
        Object propertyValue = item.getItemProperty(name).getValue();

        Object ancestorValue = null;
        // When the model inherits from an ancestor, the ancestor's value of the same attribute is
        // compared instead of the default.
        if (valueModel.getAncestorModel() != null) {
            ancestorValue = valueModel.getAncestorModel().getPropertyValue(modelPropertyName);
        }

        if (propertyValue != null) {
            if (propertyValue instanceof Boolean) {
                // Ancestor text other than "true", ignoring case, reads as false.
                Boolean ancestorPropertyValue = ancestorValue == null ? null : Boolean.valueOf(ancestorValue.toString());
                if (ancestorPropertyValue == null) {
                    Boolean defVal = (Boolean) defaultValue;
                    Boolean boolVal = (Boolean) propertyValue;
                    // Without an ancestor, a boolean is stored only when it differs from the
                    // default. For example, visible false with default true is stored as "false",
                    // while true removes it.
                    if (!ObjectUtils.equals(boolVal, defVal)) {
                        valueModel.setPropertyValue(modelPropertyName, boolVal.toString());
                    } else {
                        valueModel.getProperties().remove(modelPropertyName);
                    }
                } else {
                    // With an ancestor the attribute is always written. For example, ancestor
                    // "true" with cell false stores "false", and cell true stores the ancestor's
                    // own text.
                    if (!ObjectUtils.equals(ancestorPropertyValue, propertyValue)) {
                        valueModel.setPropertyValue(modelPropertyName, propertyValue.toString());
                    } else {
                        valueModel.setPropertyValue(modelPropertyName, ancestorValue.toString());
                    }
                }
            } else {
                // For example, Integer 200 is stored as "200", and an empty caption is passed as
                // null.
                valueModel.setPropertyValue(modelPropertyName, Strings.emptyToNull(ObjectUtils.toString(propertyValue)));
            }
        } else {
            valueModel.getProperties().remove(modelPropertyName);
        }
    }
}
