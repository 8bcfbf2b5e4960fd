/*
 * Edits the column list of a table or data-grid component in a split dialog. editProperty fills an
 * IndexedContainerEx with one row per TableColumn, the form from createPropertiesForm edits the
 * selected row, and commit validates the rows and sets a rebuilt TableColumns on the calling
 * field. The grouping and dataGrid flags and the code navigator must be set before editProperty,
 * because they decide which container properties, table columns and form fields exist. Each row
 * keeps its model object under "_ITEM_", and writeItem rewrites that object from the row. With
 * grouping on, rows flagged as group are read from and written to one TableGroup.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class TableColumnsEditor extends PropertyValueEditorWithSplit {

    /**
     * Attributes of a classic table column, returned by getKnownAttributes when dataGrid is false.
     * Entries such as "link", "generator" and "optionsDatasource" appear only here and have form
     * fields only in the table branch of createPropertiesForm.
     */
    private static final List<String> tableKnownAttributes = Arrays.asList("id", "caption", "description",
            "visible", "editable", "sortable", "collapsed", "width", "maxTextLength", "align", "link",
            "linkScreen", "linkInvoke", "linkScreenOpenType", "generator", "optionsDatasource", "captionProperty");

    /**
     * Attributes of a data-grid column. "property", "expandRatio", "collapsible" and the minimum
     * and maximum widths appear only here, matching the data-grid branches of
     * createPropertiesForm, readColumn and writeItem.
     */
    private static final List<String> dataGridKnownAttributes = Arrays.asList("id", "caption", "collapsed",
            "collapsible", "collapsingToggleCaption", "editable", "expandRatio", "maximumWidth",
            "minimumWidth", "property", "resizable", "sortable", "width");

    private static final String WIDTH_PRESENTATION = "widthPresentation";

    /**
     * The field that opened the editor; commit sets the rebuilt TableColumns on it.
     */
    private Field field;
    /**
     * When true, rows get a "group" flag, setValue loads the group's columns first, and buildValue
     * writes flagged rows into one TableGroup. editProperty reads it, so set it before that call.
     */
    private boolean grouping;
    private CodeNavigator codeNavigator;
    /**
     * Switches container columns, form fields, defaults and the known attribute list between table
     * and data-grid mode. Like grouping, it must be set before editProperty.
     */
    private boolean dataGrid;
    /**
     * Model under edit, stored by setValue. buildValue copies its table-level properties, so
     * setValue must have run before buildValue.
     */
    private TableColumns value;

    public TableColumnsEditor(Project project) {
        super(project, "Columns");
    }

    @Override
    protected void initContentLayout(VerticalLayout rootLayout, HorizontalLayout contentLayout) {
        super.initContentLayout(rootLayout, contentLayout);
        table.setMultiSelect(true);

        // Vaadin's Table rejects a second generated column with the same id. Any generator already
        // registered as "_ACTIONS_" is therefore removed before the one with Up and Down buttons
        // is added.
        table.removeGeneratedColumn("_ACTIONS_");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Up", "Down"));
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        AbstractOrderedLayout layout = super.createTableButtons();
        // Appends a remove button after the buttons the base class creates.
        layout.addComponent(createRemoveButton());
        return layout;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout formLayout = form.getContainer();

        FieldGroup fieldGroup = form.getFieldGroup();

        // The entity is resolved from the component once and reused by later forms.
        if (entity == null) {
            entity = findEntity(component);
        }

        if (!dataGrid) {
            // The id is required in the table form. validate still lets a blank id pass in table
            // mode, and buildValue then leaves that row out.
            PropertyAutocompleteField idField = fieldGroup.buildAndBind("id", "id", PropertyAutocompleteField.class);
            DebugIdHelper.setDebugId(idField, "COLUMN_EDITOR_ID_FIELD");
            idField.setRequired(true);
            idField.setRequiredError("Field id is required");
            initIdField(idField);
            formLayout.addField(idField);

            ComboBox alignField = fieldGroup.buildAndBind("align", "align", ComboBox.class);
            alignField.addItems("LEFT", "CENTER", "RIGHT");
            formLayout.addField(alignField);

            LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
            initScreenLocalizableField(captionField);
            formLayout.addField(captionField);

            CheckBox collapsedField = fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class);
            formLayout.addField(collapsedField);

            LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
            initScreenLocalizableField(descriptionField);
            formLayout.addField(descriptionField);

            CheckBox editableField = fieldGroup.buildAndBind("editable", "editable", CheckBox.class);
            formLayout.addField(editableField);

            // The intersection cast makes the lambda Serializable, as Vaadin components and their
            // listeners are serializable. Toggling editable shows or hides the options fields
            // without initialize.
            editableField.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                    updateEditableField(form, (Boolean) event.getProperty().getValue(), false));

            ComboBox optionDatasourceField = fieldGroup.buildAndBind("optionsDatasource", "optionsDatasource", ComboBox.class);
            // Offers only the ids of collection datasources from the component's root window.
            List<String> dsIdOptions = ModelHelper.findRootWindowNN(component).getAllDataDatasources()
                    .stream().filter(AbstractDataDatasource::isCollection)
                    .map(Identifiable::getComponentId).collect(Collectors.toList());

            optionDatasourceField.addItems(dsIdOptions);
            formLayout.addField(optionDatasourceField);

            PropertyAutocompleteField captionPropertyField = fieldGroup.buildAndBind("captionProperty", "captionProperty",
                    PropertyAutocompleteField.class);
            // Suggestions for the caption property depend on the chosen options datasource. They
            // are set from the current value now and rebuilt on every change of that combo.
            initIdField(captionPropertyField, (String) optionDatasourceField.getValue(), false);
            optionDatasourceField.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                    initIdField(captionPropertyField, (String) event.getProperty().getValue(), false)
            );
            formLayout.addField(captionPropertyField);

            TextField formatterField = fieldGroup.buildAndBind("formatter", "formatter", TextField.class);
            formLayout.addField(formatterField);

            NavigateTextField generatorField = fieldGroup.buildAndBind("generator", "generator", NavigateTextField.class);
            generatorField.setCodeNavigator(codeNavigator);
            generatorField.setAction(new GeneratorNavigateAction(generatorField, idField));
            formLayout.addField(generatorField);

            // The group checkbox exists only with grouping, since the container has a "group"
            // property only then.
            if (grouping) {
                CheckBox groupField = fieldGroup.buildAndBind("group", "group", CheckBox.class);
                formLayout.addField(groupField);
            }

            CheckBox linkField = fieldGroup.buildAndBind("link", "link", CheckBox.class);

            // Toggling link refreshes the dependent link fields through updateLinkField, with
            // initialize false.
            linkField.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    updateLinkField(form, (Boolean) event.getProperty().getValue(), false);
                }
            });

            formLayout.addField(linkField);

            NavigateTextField linkInvokeField = fieldGroup.buildAndBind("linkInvoke", "linkInvoke", NavigateTextField.class);
            initLinkInvokeField(linkInvokeField, codeNavigator);
            formLayout.addField(linkInvokeField);

            ComboBox linkScreenField = fieldGroup.buildAndBind("linkScreen", "linkScreen", ComboBox.class);
            initScreenField(linkScreenField);
            formLayout.addField(linkScreenField);

            ComboBox linkScreenOpenTypeField = fieldGroup.buildAndBind("linkScreenOpenType", "linkScreenOpenType",
                    ComboBox.class);
            // Shows each open type through its toString and allows no selection, matching the null
            // container default for a column without an open type.
            linkScreenOpenTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            linkScreenOpenTypeField.setNullSelectionAllowed(true);
            formLayout.addField(linkScreenOpenTypeField);

            TextField maxTextLengthField = fieldGroup.buildAndBind("maxTextLength", "maxTextLength", TextField.class);
            formLayout.addField(maxTextLengthField);

            CheckBox sortableField = fieldGroup.buildAndBind("sortable", "sortable", CheckBox.class);
            formLayout.addField(sortableField);

            CheckBox visibleField = fieldGroup.buildAndBind("visible", "visible", CheckBox.class);
            formLayout.addField(visibleField);

            TextField widthField = fieldGroup.buildAndBind("width", "width", TextField.class);
            formLayout.addField(widthField);

            // These run only after every field is bound, because both look their dependent fields
            // up in the field group. With initialize true, visibility is set but stored values
            // stay. For example, a row loaded with editable false hides optionsDatasource and
            // captionProperty but keeps their values.
            updateLinkField(form, (Boolean) linkField.getValue(), true);
            updateEditableField(form, (Boolean) editableField.getValue(), true);

            // A blank id marks a freshly added row, so focus goes to the id field.
            if (StringUtils.isBlank(idField.getValue())) {
                idField.focus();
            }

        } else {
            // In data-grid mode the id is a plain, optional text field; validate instead requires
            // an id or a property on each row.
            TextField idField = fieldGroup.buildAndBind("id", "id", TextField.class);
            formLayout.addField(idField);

            LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
            initScreenLocalizableField(captionField);
            formLayout.addField(captionField);

            CheckBox collapsedField = fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class);
            formLayout.addField(collapsedField);

            CheckBox collapsibleField = fieldGroup.buildAndBind("collapsible", "collapsible", CheckBox.class);
            formLayout.addField(collapsibleField);

            LocalizableTextField collapsingToggleCaptionField = fieldGroup.buildAndBind("collapsingToggleCaption",
                    "collapsingToggleCaption", LocalizableTextField.class);
            initScreenLocalizableField(collapsingToggleCaptionField);
            formLayout.addField(collapsingToggleCaptionField);

            CheckBox editableField = fieldGroup.buildAndBind("editable", "editable", CheckBox.class);
            formLayout.addField(editableField);

            TextField expandRatioField = fieldGroup.buildAndBind("expandRatio", "expandRatio", TextField.class);
            formLayout.addField(expandRatioField);

            TextField formatterField = fieldGroup.buildAndBind("formatter", "formatter", TextField.class);
            formLayout.addField(formatterField);

            TextField maximumWidthField = fieldGroup.buildAndBind("maximumWidth", "maximumWidth", TextField.class);
            formLayout.addField(maximumWidthField);

            TextField minimumWidthField = fieldGroup.buildAndBind("minimumWidth", "minimumWidth", TextField.class);
            formLayout.addField(minimumWidthField);

            PropertyAutocompleteField propertyField = fieldGroup.buildAndBind("property", "property", PropertyAutocompleteField.class);
            // The property field gets the same autocomplete setup as the table's id field.
            initIdField(propertyField);
            formLayout.addField(propertyField);

            CheckBox resizableField = fieldGroup.buildAndBind("resizable", "resizable", CheckBox.class);
            formLayout.addField(resizableField);

            CheckBox sortableField = fieldGroup.buildAndBind("sortable", "sortable", CheckBox.class);
            formLayout.addField(sortableField);

            TextField widthField = fieldGroup.buildAndBind("width", "width", TextField.class);
            formLayout.addField(widthField);
        }

        // Shared by both modes: free text for the other attributes, edited in properties syntax in
        // a short editor with no gutter and no Tab insertion.
        CodeEditor otherField = fieldGroup.buildAndBind("other", "other", CodeEditor.class);
        otherField.setStyleName("editor-extra-theme");
        otherField.setHeight(90, Sizeable.Unit.PIXELS);
        otherField.setMode(AceMode.properties);
        otherField.setShowGutter(false);
        otherField.setHighlightActiveLine(false);
        otherField.setHandleTabKey(false);
        formLayout.addField(otherField, Alignment.TOP_LEFT);

        return form;
    }

    /**
     * Shows optionsDatasource and captionProperty only while editable is on. When the user turns
     * editable off (initialize false), their values are cleared as well, so a non-editable column
     * keeps no options. On form creation (initialize true) loaded values stay. A field not bound
     * in the group is skipped.
     */
    private void updateEditableField(StudioForm form, boolean value, boolean initialize) {
        FieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout formLayout = form.getContainer();

        for (String fieldName : Arrays.asList("optionsDatasource", "captionProperty")) {
            Field field = fieldGroup.getField(fieldName);
            if (field != null) {
                if (!initialize && !value) {
                    field.setValue(null);
                }
                formLayout.setVisibleField(field, value);
            }
        }
    }

    /**
     * Used by the generator and link-invoke fields of createPropertiesForm, so set it before a
     * form is built.
     */
    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    @Override
    protected List<String> getKnownAttributes() {
        // Picks the attribute list that matches the current mode.
        return dataGrid ? dataGridKnownAttributes : tableKnownAttributes;
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    public void setDataGrid(boolean dataGrid) {
        this.dataGrid = dataGrid;
    }

    /**
     * Builds a new TableColumns. The table-level properties of value are copied as fresh
     * PropertyValue objects with the same value and state, then each row, in container order,
     * becomes a column through writeItem.
     */
    protected TableColumns buildValue() {
        TableColumns tableColumns = new TableColumns();
        for (Map.Entry<String, PropertyValue> property : value.getProperties().entrySet()) {
            PropertyValue element = property.getValue();
            tableColumns.getProperties().put(property.getKey(), new PropertyValue(element.getValue(),
                    element.getState()));
        }

        // Created at the first grouped row, so the group sits among the children where that row
        // was. Every later grouped row joins it, even with plain rows in between. Example: rows a
        // (group), b, c (group) give children [group{a, c}, b].
        TableGroup tableGroup = null;

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String id = (String) item.getItemProperty("id").getValue();

            // Table mode drops rows with a blank id. Data-grid mode keeps them, because validate
            // has already required a property for such rows.
            if (Strings.isNullOrEmpty(id) && !dataGrid) {
                continue;
            }

            if (grouping) {
                // The unboxing relies on the container default false for rows whose flag was never
                // set.
                boolean isGroup = (Boolean) item.getItemProperty("group").getValue();
                if (isGroup) {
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
            } else {
                TableColumn tableColumn = writeItem(item);
                tableColumns.getChildren().add(tableColumn);
            }
        }

        return tableColumns;
    }

    /**
     * Commits the pending form fields first and stops if that fails. Then ids are checked across
     * all rows. A repeat, such as two rows with id "name", shows "Duplicated column: name" and
     * returns false at the first repeat. The comparison is exact, so "Name" and "name" both pass.
     * A blank id passes unless the mode is data-grid and property is blank too.
     */
    protected boolean validate() {
        if (!commitFields()) {
            return false;
        }

        Set<String> ids = new HashSet<>();

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String id = (String) item.getItemProperty("id").getValue();
            if (!Strings.isNullOrEmpty(id)) {
                if (ids.contains(id)) {
                    CubaNotificationsManager.showNotification("Duplicated column: " + id);
                    return false;
                }
                ids.add(id);
            } else if (dataGrid && Strings.isNullOrEmpty((String) item.getItemProperty("property").getValue())) {
                CubaNotificationsManager.showNotification("Either id or property should be specified for the column");
                return false;
            }
        }

        return true;
    }

    /**
     * Replaces all rows with the columns of value. With grouping on, the group's columns are read
     * first with the flag true, then the top-level columns. idx runs through both, so item ids are
     * consecutive. Example: a group of 2 and 3 plain columns gives ids 0 and 1 for the grouped
     * rows, then 2, 3 and 4.
     */
    private void setValue(TableColumns value) {
        container.removeAllItems();
        ancestorValue = value.getAncestorModel();
        this.value = value;
        int idx = 0;
        if (grouping) {
            TableGroup group = value.getGroup();
            if (group != null) {
                for (ValueModel valueModel : group.getChildren()) {
                    idx = readColumn(idx, (TableColumn) valueModel, true);
                }
            }
        }
        for (ValueModel valueModel : value.getChildren()) {
            // Children that are not columns, such as a TableGroup written by buildValue, are
            // skipped. Grouped columns arrive only through getGroup, so they are not loaded when
            // grouping is off.
            if (!(valueModel instanceof TableColumn)) {
                continue;
            }
            idx = readColumn(idx, (TableColumn) valueModel, false);
        }
    }

    @Override
    public void editProperty(Object value, Field field) {
        editorInitialized = false;

        this.field = field;
        properties.clear();

        MainUi.getCurrentMainUi().addWindow(this);
        table.focus();

        // A new container on every call drops the rows of any earlier edit. The defaults below are
        // what a new row starts with, and they match the writeProperty defaults in writeItem.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

        container.addContainerProperty("id", String.class, "");
        // "group" exists only with grouping, so readColumn, buildValue and the form touch it only
        // under the same flag.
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
        container.addContainerProperty("captionProperty", String.class, null);
        container.addContainerProperty("_ITEM_", TableColumn.class, null);

        if (!dataGrid) {
            // The table list shows only the id. The grid list also shows property, since validate
            // accepts a grid column with a property and no id.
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

        // The incoming value must be a TableColumns.
        setValue((TableColumns) value);

        if (!table.getItemIds().isEmpty()) {
            // Preselects the first row when there is one.
            table.select(table.getItemIds().iterator().next());
        }

        this.editorInitialized = true;
    }

    /**
     * Adds an item with the Integer id index, fills it from childElement and returns index + 1 for
     * the next row. Absent boolean attributes take the mode default. Boolean.valueOf(null) is
     * false, so collapsed and table editable default to false. sortable, visible, collapsible,
     * resizable and grid editable test for null and default to true. Example: sortable "" becomes
     * null and then true, while "false" stays false.
     */
    private int readColumn(int index, TableColumn childElement, boolean isGroup) {
        Item item = container.addItem(index);
        // Keeps the model object so that writeItem updates this same column later.
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), childElement);
        FormHelper.setPropertyValue(item.getItemProperty("id"), childElement.getId());
        if (grouping) {
            FormHelper.setPropertyValue(item.getItemProperty("group"), isGroup);
        }
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) childElement.getPropertyValue("caption")));
        String collapsed = Strings.emptyToNull((String) childElement.getPropertyValue("collapsed"));

        FormHelper.setPropertyValue(item.getItemProperty("collapsed"), Boolean.valueOf(collapsed));

        String sortable = Strings.emptyToNull((String) childElement.getPropertyValue("sortable"));
        FormHelper.setPropertyValue(item.getItemProperty("sortable"), sortable == null || Boolean.valueOf(sortable));

        String manualWidth = Strings.nullToEmpty((String) childElement.getPropertyValue("width"));

        // theme-based widths are shown resolved and kept read-only, the original text is preserved separately
        Property<Integer> widthProp = item.getItemProperty("width");
        boolean parameterWidth = StringUtils.startsWith(manualWidth, "theme://");
        widthProp.setReadOnly(parameterWidth);

        String width;
        if (parameterWidth) {
            width = ComponentProperty.getProcessedAttrValue(manualWidth, "100");
            FormHelper.setPropertyValue(item.getItemProperty(WIDTH_PRESENTATION), manualWidth);
        } else {
            width = manualWidth;
        }

        // Ints.tryParse returns null for empty or non-numeric text, leaving the width empty. It
        // rejects null input, which is why the raw value went through nullToEmpty.
        FormHelper.setPropertyValue(widthProp, Ints.tryParse(width));

        // Only the class of the first formatter child is shown; a column without a formatter keeps
        // the "" default.
        FormatterValue formatter = getFormatter(childElement);
        if (formatter != null) {
            FormHelper.setPropertyValue(item.getItemProperty("formatter"), Strings.nullToEmpty((String) formatter.getPropertyValue("class")));
        }

        FormHelper.setPropertyValue(item.getItemProperty("other"), readOtherAttributes(childElement));

        if (!dataGrid) {
            FormHelper.setPropertyValue(item.getItemProperty("description"), Strings.nullToEmpty((String) childElement.getPropertyValue("description")));
            String visible = Strings.emptyToNull((String) childElement.getPropertyValue("visible"));
            FormHelper.setPropertyValue(item.getItemProperty("visible"), visible == null || Boolean.valueOf(visible));
            String editable = Strings.emptyToNull((String) childElement.getPropertyValue("editable"));
            FormHelper.setPropertyValue(item.getItemProperty("editable"), Boolean.valueOf(editable));
            FormHelper.setPropertyValue(item.getItemProperty("align"), Strings.nullToEmpty((String) childElement.getPropertyValue("align")));
            // nullToEmpty keeps null away from tryParse; text that does not parse leaves the
            // length empty.
            FormHelper.setPropertyValue(item.getItemProperty("maxTextLength"), Ints.tryParse(Strings.nullToEmpty((String) childElement.getPropertyValue("maxTextLength"))));
            // Boolean.valueOf gives false for both null and "", so link needs no emptyToNull.
            FormHelper.setPropertyValue(item.getItemProperty("link"), Boolean.valueOf((String) childElement.getPropertyValue("link")));
            FormHelper.setPropertyValue(item.getItemProperty("linkScreen"), Strings.nullToEmpty((String) childElement.getPropertyValue("linkScreen")));
            FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"), Strings.nullToEmpty((String) childElement.getPropertyValue("linkInvoke")));
            String openTypeId = (String) childElement.getPropertyValue("linkScreenOpenType");
            Property<OpenType> openTypeProperty = item.getItemProperty("linkScreenOpenType");
            // The open type id is mapped to its OpenType constant through fromId.
            openTypeProperty.setValue(OpenType.fromId(openTypeId));
            FormHelper.setPropertyValue(item.getItemProperty("generator"), Strings.nullToEmpty((String) childElement.getPropertyValue("generator")));
            FormHelper.setPropertyValue(item.getItemProperty("optionsDatasource"), Strings.nullToEmpty((String) childElement.getPropertyValue("optionsDatasource")));
            FormHelper.setPropertyValue(item.getItemProperty("captionProperty"), Strings.nullToEmpty((String) childElement.getPropertyValue("captionProperty")));
        } else {
            String collapsible = Strings.emptyToNull((String) childElement.getPropertyValue("collapsible"));
            FormHelper.setPropertyValue(item.getItemProperty("collapsible"), collapsible == null || Boolean.valueOf(collapsible));
            FormHelper.setPropertyValue(item.getItemProperty("collapsingToggleCaption"), Strings.nullToEmpty((String) childElement.getPropertyValue("collapsingToggleCaption")));

            String editable = Strings.emptyToNull((String) childElement.getPropertyValue("editable"));
            // Unlike table mode, an absent editable defaults to true for a grid column.
            FormHelper.setPropertyValue(item.getItemProperty("editable"), editable == null || Boolean.valueOf(editable));
            FormHelper.setPropertyValue(item.getItemProperty("expandRatio"), Ints.tryParse(Strings.nullToEmpty((String) childElement.getPropertyValue("expandRatio"))));
            FormHelper.setPropertyValue(item.getItemProperty("maximumWidth"), Ints.tryParse(Strings.nullToEmpty((String) childElement.getPropertyValue("maximumWidth"))));
            FormHelper.setPropertyValue(item.getItemProperty("minimumWidth"), Ints.tryParse(Strings.nullToEmpty((String) childElement.getPropertyValue("minimumWidth"))));
            FormHelper.setPropertyValue(item.getItemProperty("property"), Strings.nullToEmpty((String) childElement.getPropertyValue("property")));

            String resizable = Strings.emptyToNull((String) childElement.getPropertyValue("resizable"));
            FormHelper.setPropertyValue(item.getItemProperty("resizable"), resizable == null || Boolean.valueOf(resizable));

        }
        index++;
        return index;
    }

    @Override
    protected void commit() {
        // Only a valid edit is written back and closes the dialog. Otherwise the dialog stays
        // open, and any notification comes from validate.
        if (validate()) {
            field.setValue(buildValue());
            close();
        }
    }

    /**
     * Returns the first FormatterValue child, or null when there is none.
     */
    private FormatterValue getFormatter(ValueModel column) {
        for (ValueModel valueModel : column.getChildren()) {
            if (valueModel instanceof FormatterValue) {
                return (FormatterValue) valueModel;
            }
        }

        return null;
    }

    @Override
    protected Item addNewItem() {
        // New rows get a fresh TableColumn under "_ITEM_", because writeItem reads and changes
        // that object and has no other source.
        Item item = super.addNewItem();

        TableColumn column = new TableColumn();
        item.getItemProperty("_ITEM_").setValue(column);

        return item;
    }

    @Override
    protected TableColumn writeItem(Item item) {
        // Reuses the row's model object. Its properties are cleared and rewritten, so attributes
        // dropped in the form vanish. Child elements, such as the formatter, are kept and updated
        // below. The default passed to each writeProperty call matches the value readColumn
        // assumes for an absent attribute.
        TableColumn column = (TableColumn) item.getItemProperty("_ITEM_").getValue();
        column.getProperties().clear();

        column.setPropertyValue("id", item.getItemProperty("id").getValue());

        writeProperty("caption", item, column, null);
        writeProperty("collapsed", item, column, false);
        writeProperty("sortable", item, column, true);

        Object manualWidth = item.getItemProperty(WIDTH_PRESENTATION).getValue();

        if (manualWidth instanceof String && StringUtils.isNotBlank((String) manualWidth)) {
            column.setPropertyValue("width", manualWidth);
        } else {
            writeProperty("width", item, column, null);
        }

        if (!dataGrid) {
            writeProperty("description", item, column, null);
            writeProperty("visible", item, column, true);
            writeProperty("editable", item, column, false);
            writeProperty("align", item, column, null);
            writeProperty("maxTextLength", item, column, null);
            writeProperty("link", item, column, false);
            writeProperty("linkScreen", item, column, null);
            writeProperty("linkInvoke", item, column, null);
            writeProperty("linkScreenOpenType", item, column, null);
            writeProperty("generator", item, column, null);
            writeProperty("optionsDatasource", item, column, null);
            writeProperty("captionProperty", item, column, null);
        } else {
            writeProperty("collapsible", item, column, true);
            writeProperty("collapsingToggleCaption", item, column, null);
            writeProperty("editable", item, column, true);
            writeProperty("expandRatio", item, column, null);
            writeProperty("maximumWidth", item, column, null);
            writeProperty("minimumWidth", item, column, null);
            writeProperty("property", item, column, null);
            writeProperty("resizable", item, column, true);
        }

        // A non-blank class ensures a formatter child and sets its class. A blank one removes any
        // existing formatter, so clearing the field drops the element.
        FormatterValue formatter = getFormatter(column);

        String className = (String) item.getItemProperty("formatter").getValue();
        if (!Strings.isNullOrEmpty(className)) {
            if (formatter == null) {
                formatter = new FormatterValue();
                column.getChildren().add(formatter);
            }
            formatter.getProperties().put("class", new PropertyValue(className));
        } else {
            if (formatter != null) {
                column.getChildren().remove(formatter);
            }
        }

        // Written after the standard attributes, from the row's "other" text.
        String other = (String) item.getItemProperty("other").getValue();
        writeOtherAttributes(other, column);

        return column;
    }

}
