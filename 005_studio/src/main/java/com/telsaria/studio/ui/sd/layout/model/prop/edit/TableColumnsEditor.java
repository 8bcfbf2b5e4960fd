/*
 * Edits the column list of a table or data grid in a dialog and writes the result back into the
 * caller's field. editProperty fills an indexed container with one row per column read from a
 * TableColumns value, and createPropertiesForm builds a form bound to the selected row. commit
 * validates the rows and rebuilds a TableColumns through buildValue and writeItem. setDataGrid
 * picks which attributes are read, shown and written, and setGrouping adds a "group" flag whose
 * rows are gathered into one TableGroup. Both flags, plus the code navigator, are read when
 * editProperty and createPropertiesForm build the container and form, so they have to be set
 * before editing starts. Each row keeps the model it came from in the hidden "_ITEM_" property,
 * and writeItem refills that same model.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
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
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

/**
 * Editor for table / dataGrid columns
 */
public class TableColumnsEditor extends PropertyValueEditorWithSplit {

    /**
     * Attributes this editor handles itself for a classic table column; getKnownAttributes returns
     * this list when dataGrid is false. "formatter" is not listed because it is stored as a child
     * FormatterValue rather than as an attribute.
     */
    private static final List<String> tableKnownAttributes = Arrays.asList(
            "id", "caption", "description", "visible", "editable", "sortable",
            "collapsed", "width", "maxTextLength", "align",
            "link", "linkScreen", "linkInvoke", "linkScreenOpenType",
            "generator",
            "optionsDatasource",
            "captionProperty"
    );

    /**
     * Data grid counterpart of the list above, returned by getKnownAttributes when dataGrid is
     * true; it lacks the table-only attributes such as description, visible, align and the link
     * settings.
     */
    private static final List<String> dataGridKnownAttributes = Arrays.asList(
            "id", "caption", "collapsed", "collapsible", "collapsingToggleCaption", "editable",
            "expandRatio", "maximumWidth", "minimumWidth", "property", "resizable",
            "sortable", "width"
    );

    private static final String WIDTH_PRESENTATION = "widthPresentation";

    /**
     * Caller's field given to editProperty; commit stores the rebuilt TableColumns into it.
     */
    private Field field;
    private boolean grouping;
    /**
     * Navigator handed to the generator and linkInvoke fields of each table-mode form.
     */
    private CodeNavigator codeNavigator;
    private boolean dataGrid;
    private LocMessageEditor messageEditor;
    /**
     * Computed once in the constructor from the project's base projects; in table mode it gates
     * reading and writing of the column description.
     */
    private final boolean PLATFORM_5_6_plus;
    /**
     * Also computed once; in data grid mode it gates the editable checkbox and the editable
     * attribute.
     */
    private final boolean PLATFORM_6_5_plus;

    public TableColumnsEditor(App app, LocMessageEditor messageEditor, Project project) {
        super(app, "Columns");
        this.messageEditor = messageEditor;
        this.PLATFORM_5_6_plus = BaseProjectVersions.platform_5_6_plus(project.getBaseProjectsGroup());
        this.PLATFORM_6_5_plus = BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup());
    }

    /**
     * Turns on multi-select and swaps the "_ACTIONS_" column for one with Up/Down controls. The
     * existing generator is removed first because Vaadin's Table rejects a second generated column
     * under an id that is already in use.
     */
    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        super.initContentLayout(contentLayout, bottomLayout);

        table.setMultiSelect(true);
        table.removeGeneratedColumn("_ACTIONS_");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Up", "Down"));
    }

    /**
     * Keeps the superclass buttons and appends a remove button after them, so rows can be deleted
     * from the list.
     */
    @Override
    protected AbstractOrderedLayout createTableButtons() {
        AbstractOrderedLayout layout = super.createTableButtons();
        layout.addComponent(createRemoveButton());
        return layout;
    }

    /**
     * Builds the form for one row. Table mode binds the full set of table attributes, including
     * link and editable sections whose fields are shown or hidden from the row's values. Data grid
     * mode binds a shorter set of plain fields. Both modes finish with the free-form "other"
     * editor. Every buildAndBind name matches a container property added in editProperty.
     */
    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();
        // The entity is looked up only while the cached value is null; once findEntity returns
        // something it is reused for later forms and by GeneratorNavigateAction.
        if (entity == null) {
            entity = findEntity(component);
        }
        if (!dataGrid) {
            // A table column must have an id, so this field is required. initIdField sets it up as
            // an autocomplete field, and its value also feeds the generator method name.
            PropertyAutocompleteField idField = fieldGroup.buildAndBind("id", "id", PropertyAutocompleteField.class);
            DebugIdHelper.setDebugId(idField, "COLUMN_EDITOR_ID_FIELD");
            idField.setRequired(true);
            idField.setRequiredError("Field id is required");
            initIdField(idField);
            container.addField(idField);

            ComboBox alignField = fieldGroup.buildAndBind("align", "align", ComboBox.class);
            alignField.addItems("LEFT", "CENTER", "RIGHT");
            container.addField(alignField);

            LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
            initScreenLocalizableField(captionField, messageEditor);
            container.addField(captionField);

            container.addField(fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class));
            LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
            initScreenLocalizableField(descriptionField, messageEditor);
            container.addField(descriptionField);

            CheckBox editableField = fieldGroup.buildAndBind("editable", "editable", CheckBox.class);
            container.addField(editableField);
            // When the user toggles editable, the datasource and caption property fields are shown
            // or hidden. Passing init=false lets an uncheck also clear their values.
            editableField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                boolean value = (boolean) event.getProperty().getValue();
                updateEditableField(form, value, false);
            });

            ComboBox optionsDsField = fieldGroup.buildAndBind("optionsDatasource", "optionsDatasource", ComboBox.class);
            // Only collection datasources are offered, listed by id, since the options source is a
            // list of values.
            Collection<String> dsIdOptions = screen.getAllDatasources().stream().filter(Datasource::isCollection).map(Datasource::getId).collect(Collectors.toList());
            optionsDsField.addItems(dsIdOptions);
            container.addField(optionsDsField);

            PropertyAutocompleteField captionPropertyField = fieldGroup.buildAndBind("captionProperty", "captionProperty", PropertyAutocompleteField.class);
            // The caption property autocomplete starts from the datasource currently selected in
            // the row, and the listener below rebuilds it whenever another datasource is picked.
            initIdField(captionPropertyField, (String) optionsDsField.getValue(), false);

            optionsDsField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                String dsId = (String) event.getProperty().getValue();
                initIdField(captionPropertyField, dsId, false);
            });
            container.addField(captionPropertyField);

            container.addField(fieldGroup.buildAndBind("formatter", "formatter", TextField.class));

            NavigateTextField generatorField = fieldGroup.buildAndBind("generator", "generator", NavigateTextField.class);
            generatorField.setCodeNavigator(codeNavigator);
            // The navigate action gets the id field so it can derive a generator method name when
            // the generator field is blank.
            generatorField.setAction(new GeneratorNavigateAction(generatorField, idField));
            container.addField(generatorField);

            // The group checkbox exists only in grouping mode, which matches editProperty adding
            // the "group" container property only then.
            if (grouping) {
                CheckBox field = fieldGroup.buildAndBind("group", "group", CheckBox.class);
                container.addField(field);
            }

            final CheckBox linkField = fieldGroup.buildAndBind("link", "link", CheckBox.class);
            // Toggling link hands the new value to updateLinkField with init=false.
            linkField.addValueChangeListener(new Property.ValueChangeListener(){
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    boolean value = (boolean) event.getProperty().getValue();
                    updateLinkField(form, value, false);
                }
            });
            container.addField(linkField);

            NavigateTextField linkInvokeField = fieldGroup.buildAndBind("linkInvoke", "linkInvoke", NavigateTextField.class);
            initLinkInvokeField(linkInvokeField, codeNavigator);
            container.addField(linkInvokeField);

            ComboBox linkScreenField = fieldGroup.buildAndBind("linkScreen", "linkScreen", ComboBox.class);
            initScreenField(linkScreenField);
            container.addField(linkScreenField);

            // Captions are the item ids' toString, and an empty choice is allowed; an empty choice
            // is stored as null, and writeItem uses null as the default for this attribute.
            ComboBox openTypeField = fieldGroup.buildAndBind("linkScreenOpenType", "linkScreenOpenType", ComboBox.class);
            openTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            openTypeField.setNullSelectionAllowed(true);
            container.addField(openTypeField);

            container.addField(fieldGroup.buildAndBind("maxTextLength", "maxTextLength", TextField.class));
            container.addField(fieldGroup.buildAndBind("sortable", "sortable", CheckBox.class));
            container.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));
            container.addField(fieldGroup.buildAndBind("width", "width", TextField.class));

            // These calls run after every field is bound, because updateEditableField looks its
            // fields up in the field group and skips any it cannot find. init=true applies
            // visibility only, so stored values of a row being opened are never cleared.
            updateLinkField(form, linkField.getValue(), true);
            updateEditableField(form, editableField.getValue(), true);

            // A new row has an empty id, so focus goes straight to the id field where typing
            // starts.
            if (StringUtils.isBlank(idField.getValue())){
                idField.focus();
            }
        } else {
            // A data grid id is optional and plain text here; validate accepts a row with no id as
            // long as it has a property.
            TextField idField = fieldGroup.buildAndBind("id", "id", TextField.class);
            container.addField(idField);

            LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
            initScreenLocalizableField(captionField, messageEditor);
            container.addField(captionField);

            container.addField(fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class));
            container.addField(fieldGroup.buildAndBind("collapsible", "collapsible", CheckBox.class));

            LocalizableTextField collapsingToggleCaptionField = fieldGroup.buildAndBind("collapsingToggleCaption", "collapsingToggleCaption", LocalizableTextField.class);
            initScreenLocalizableField(collapsingToggleCaptionField, messageEditor);
            container.addField(collapsingToggleCaptionField);

            // The editable checkbox is offered only on platform 6.5 or later, matching readColumn
            // and writeItem, which handle the attribute only under the same flag.
            if (PLATFORM_6_5_plus) {
                container.addField(fieldGroup.buildAndBind("editable", "editable", CheckBox.class));
            }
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

        // Free-form text for attributes outside the known list. It is filled by
        // readOtherAttributes, parsed back by writeOtherAttributes, and edited in properties
        // syntax mode.
        CodeEditor otherField = fieldGroup.buildAndBind("other", "other", CodeEditor.class);
        otherField.setStyleName("editor-extra-theme");
        otherField.setHeight(90f, Sizeable.Unit.PIXELS);
        otherField.setMode(AceMode.properties);
        otherField.setShowGutter(false);
        otherField.setHighlightActiveLine(false);
        otherField.setHandleTabKey(false);
        container.addField(otherField, Alignment.TOP_LEFT);

        return form;
    }


    /**
     * Shows the optionsDatasource and captionProperty fields only while editable is on. On a user
     * uncheck (init false) it also sets them to null so old values are not written out. Example:
     * unchecking editable on a row with optionsDatasource "ordersDs" empties and hides that field.
     * When a form opens with editable already off, the value stays but is hidden. In data grid
     * forms neither field exists, so getField returns null and nothing happens.
     */
    private void updateEditableField(StudioForm form, boolean editableValue, boolean init) {
        FieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout container = form.getContainer();

        List<String> dynamicProperties = Arrays.asList("optionsDatasource", "captionProperty");
        for (String dynamicProperty : dynamicProperties) {
            Field<?> field = fieldGroup.getField(dynamicProperty);
            if (field != null){
                if (!init && !editableValue) {
                    field.setValue(null);
                }
                container.setVisibleField(field, editableValue);
            }
        }
    }

    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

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

    /**
     * Walks the rows in container order. In table mode, rows without an id are dropped. In data
     * grid mode they are kept, because validate has already made sure they have a property. Rows
     * flagged as group share one TableGroup, created on the first flagged row and placed among the
     * children at that point. Example: rows A(group), B, C(group) give children [group{A, C}, B].
     */
    protected TableColumns buildValue() {
        TableColumns result = new TableColumns();
        TableGroup group = null;
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String id = (String) item.getItemProperty("id").getValue();
            if (Strings.isNullOrEmpty(id) && !dataGrid) {
                continue;
            }
            // The cast of "group" happens only when grouping is true; that property exists only in
            // grouping mode, and && stops before reading it otherwise.
            if (grouping && (boolean) item.getItemProperty("group").getValue()) {
                if (group == null) {
                    group = new TableGroup();
                    result.getChildren().add(group);
                }
                TableColumn column = writeItem(item);
                group.getChildren().add(column);
            } else {
                TableColumn column = writeItem(item);
                result.getChildren().add(column);
            }
        }
        return result;
    }


    /**
     * Commits the bound form fields into the selected row first, so the checks see current input.
     * It then stops at the first repeated non-empty id, showing for example "Duplicated column:
     * name". In data grid mode it rejects a row that has neither id nor property. Table rows with
     * an empty id pass here and are left out later by buildValue.
     */
    protected boolean validate() {
        if (!commitFields()) return false;
        Set<String> ids = new HashSet<>();

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String id = (String) item.getItemProperty("id").getValue();
            if (!Strings.isNullOrEmpty(id)){
                if (ids.contains(id)) {
                    app.showWrapNotification("Duplicated column: " + id);
                    return false;
                }
                ids.add(id);
            } else {
                if (dataGrid) {
                    String property = (String) item.getItemProperty("property").getValue();
                    if (Strings.isNullOrEmpty(property)){
                        app.showWrapNotification("Either id or property should be specified for the column");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Replaces all rows with the columns of the given value, giving them item ids 0, 1, 2… through
     * readColumn's return value. With grouping on, the group's columns are loaded first with
     * group=true, and then the top-level columns. The instanceof check skips any child that is not
     * a TableColumn, such as a group node. With grouping off, getGroup is not consulted.
     */
    private void setValue(TableColumns value) {
        container.removeAllItems();
        this.ancestorValue = value.getAncestorModel();

        int nextItemId = 0;
        if (grouping) {
            TableGroup group = value.getGroup();
            if (group != null) {
                for (ValueModel model : group.getChildren()) {
                    nextItemId = readColumn(nextItemId, (TableColumn) model, true);
                }
            }
        }
        for (ValueModel model : value.getChildren()) {
            if (model instanceof TableColumn) {
                TableColumn column = (TableColumn) model;
                nextItemId = readColumn(nextItemId, column, false);
            }
        }
    }

    /**
     * Opens the dialog and prepares a fresh container for this edit. The container gets the same
     * properties in both modes, except "group", which is added only when grouping. The defaults
     * set here are what rows made by addNewItem start with, for example visible and sortable true.
     * Rows are then loaded from the value, and the first row is selected so its form shows.
     * editorInitialized stays false until loading is done.
     */
    @Override
    public void editProperty(Object value, Field field) {
        editorInitialized = false;
        this.field = field;
        properties.clear();
        app.addWindow(this);
        table.focus();
        // A new container on each call means rows from an earlier edit never carry over into this
        // one.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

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
        container.addContainerProperty("widthPresentation", String.class, true);
        container.addContainerProperty("formatter", String.class, "");
        container.addContainerProperty("other", String.class, "");
        container.addContainerProperty("generator", String.class, "");
        container.addContainerProperty("align", String.class, "");
        container.addContainerProperty("maxTextLength", Integer.class, null);
        container.addContainerProperty("link", Boolean.class, false);
        container.addContainerProperty("linkScreen", String.class, "");
        container.addContainerProperty("linkInvoke", String.class, "");
        container.addContainerProperty("linkScreenOpenType", Screen.OpenType.class, null);
        container.addContainerProperty("collapsible", Boolean.class, true);
        container.addContainerProperty("collapsingToggleCaption", String.class, "");
        container.addContainerProperty("expandRatio", Integer.class, null);
        container.addContainerProperty("maximumWidth", Integer.class, null);
        container.addContainerProperty("minimumWidth", Integer.class, null);
        container.addContainerProperty("property", String.class, "");
        container.addContainerProperty("resizable", Boolean.class, true);
        container.addContainerProperty("optionsDatasource", String.class, null);
        container.addContainerProperty("captionProperty", String.class, null);
        // Holds the TableColumn the row was read from, or a new one from addNewItem; writeItem
        // refills this same object, so any child elements it already has are kept.
        container.addContainerProperty("_ITEM_", TableColumn.class, null);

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

        // The value must be a TableColumns; setValue also takes its ancestor model.
        setValue((TableColumns) value);
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }

        editorInitialized = true;
    }

    /**
     * Adds one row under item id i and returns i + 1 for the next row. It turns the column's
     * string attributes into typed cells with defaults. Boolean.valueOf gives false for a missing
     * value, so collapsed, editable in table mode, and link default to false. sortable, visible,
     * collapsible, resizable, and editable in data grid mode are checked for null first and
     * default to true. Ints.tryParse turns text that is not a plain integer, including empty text,
     * into null.
     */
    private int readColumn(int i, TableColumn column, boolean group) {
        Item item = container.addItem(i++);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);

        FormHelper.setPropertyValue(item.getItemProperty("id"), column.getId());
        if (grouping) {
            FormHelper.setPropertyValue(item.getItemProperty("group"), group);
        }
        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) column.getPropertyValue("caption")));

        String collapsed = Strings.emptyToNull((String) column.getPropertyValue("collapsed"));
        FormHelper.setPropertyValue(item.getItemProperty("collapsed"), Boolean.valueOf(collapsed));

        String sortable = Strings.emptyToNull((String) column.getPropertyValue("sortable"));
        FormHelper.setPropertyValue(item.getItemProperty("sortable"), sortable == null ? true : Boolean.valueOf(sortable));

        String widthValue = Strings.nullToEmpty((String) column.getPropertyValue("width"));
        Property widthProperty = item.getItemProperty("width");
        boolean isThemeValue = StringUtils.startsWith(widthValue, "theme://");
        widthProperty.setReadOnly(isThemeValue);
        String processedAttrValue = widthValue;
        if (isThemeValue) {
            processedAttrValue = ComponentProperty.getProcessedAttrValue(widthValue, "100");
            FormHelper.setPropertyValue(item.getItemProperty(WIDTH_PRESENTATION), widthValue);
        }
        FormHelper.setPropertyValue(widthProperty, Ints.tryParse(processedAttrValue));

        // Only the class attribute of the first FormatterValue child is shown; a column without
        // one keeps the empty default.
        FormatterValue formatter = getFormatter(column);
        if (formatter != null) {
            FormHelper.setPropertyValue(item.getItemProperty("formatter"), Strings.nullToEmpty((String) formatter.getPropertyValue("class")));
        }

        FormHelper.setPropertyValue(item.getItemProperty("other"), readOtherAttributes(column));

        if (!dataGrid) {
            if (PLATFORM_5_6_plus) {
                FormHelper.setPropertyValue(item.getItemProperty("description"), Strings.nullToEmpty((String) column.getPropertyValue("description")));
            }

            String visible = Strings.emptyToNull((String) column.getPropertyValue("visible"));
            FormHelper.setPropertyValue(item.getItemProperty("visible"), visible == null ? true : Boolean.valueOf(visible));

            String editable = Strings.emptyToNull((String) column.getPropertyValue("editable"));
            FormHelper.setPropertyValue(item.getItemProperty("editable"), Boolean.valueOf(editable));

            FormHelper.setPropertyValue(item.getItemProperty("align"), Strings.nullToEmpty((String) column.getPropertyValue("align")));
            FormHelper.setPropertyValue(item.getItemProperty("maxTextLength"), Ints.tryParse(Strings.nullToEmpty((String) column.getPropertyValue("maxTextLength"))));

            FormHelper.setPropertyValue(item.getItemProperty("link"), Boolean.valueOf((String) column.getPropertyValue("link")));
            FormHelper.setPropertyValue(item.getItemProperty("linkScreen"), Strings.nullToEmpty((String) column.getPropertyValue("linkScreen")));
            FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"), Strings.nullToEmpty((String) column.getPropertyValue("linkInvoke")));

            String openTypeValue = (String) column.getPropertyValue("linkScreenOpenType");
            // The open type is stored as a Screen.OpenType through fromId rather than as text,
            // matching the enum-typed container property.
            item.getItemProperty("linkScreenOpenType").setValue(Screen.OpenType.fromId(openTypeValue));

            FormHelper.setPropertyValue(item.getItemProperty("generator"), Strings.nullToEmpty((String) column.getPropertyValue("generator")));

            FormHelper.setPropertyValue(item.getItemProperty("optionsDatasource"), Strings.nullToEmpty((String) column.getPropertyValue("optionsDatasource")));

            FormHelper.setPropertyValue(item.getItemProperty("captionProperty"), Strings.nullToEmpty((String) column.getPropertyValue("captionProperty")));
        } else {
            String collapsible = Strings.emptyToNull((String) column.getPropertyValue("collapsible"));
            FormHelper.setPropertyValue(item.getItemProperty("collapsible"), collapsible == null ? true : Boolean.valueOf(collapsible));

            FormHelper.setPropertyValue(item.getItemProperty("collapsingToggleCaption"), Strings.nullToEmpty((String) column.getPropertyValue("collapsingToggleCaption")));

            // In a data grid, a missing editable attribute reads as true, unlike a table column,
            // where it reads as false; writeItem uses the same default.
            if (PLATFORM_6_5_plus) {
                String editable = Strings.emptyToNull((String) column.getPropertyValue("editable"));
                FormHelper.setPropertyValue(item.getItemProperty("editable"), editable == null ? true : Boolean.valueOf(editable));
            }

            FormHelper.setPropertyValue(item.getItemProperty("expandRatio"), Ints.tryParse(Strings.nullToEmpty((String) column.getPropertyValue("expandRatio"))));

            FormHelper.setPropertyValue(item.getItemProperty("maximumWidth"), Ints.tryParse(Strings.nullToEmpty((String) column.getPropertyValue("maximumWidth"))));
            FormHelper.setPropertyValue(item.getItemProperty("minimumWidth"), Ints.tryParse(Strings.nullToEmpty((String) column.getPropertyValue("minimumWidth"))));

            FormHelper.setPropertyValue(item.getItemProperty("property"), Strings.nullToEmpty((String) column.getPropertyValue("property")));

            String resizable = Strings.emptyToNull((String) column.getPropertyValue("resizable"));
            FormHelper.setPropertyValue(item.getItemProperty("resizable"), resizable == null ? true : Boolean.valueOf(resizable));
        }
        return i;
    }

    /**
     * Writes into the caller's field and closes the dialog only when validation passes. Otherwise
     * the dialog stays open with the notification that validate showed.
     */
    @Override
    protected void commit() {
        if (validate()) {
            field.setValue(buildValue());
            close();
        }
    }

    /**
     * Returns the first FormatterValue among the model's children, or null when it has none.
     */
    private FormatterValue getFormatter(ValueModel model) {
        for (ValueModel valueModel : model.getChildren()) {
            if (valueModel instanceof FormatterValue)
                return (FormatterValue) valueModel;
        }
        return null;
    }

    /**
     * Each new row gets its own empty TableColumn, so writeItem always has a model to fill.
     */
    @Override
    protected Item addNewItem() {
        Item item = super.addNewItem();
        TableColumn columnValue = new TableColumn();
        item.getItemProperty("_ITEM_").setValue(columnValue);
        return item;
    }

    /**
     * Rebuilds the row's stored TableColumn in place. It clears all attributes and writes back id,
     * the shared ones, and the mode-specific ones, each with the same default readColumn applies.
     * It then adds, updates or removes the formatter child, and finally applies the "other" text.
     * Only attributes are cleared, so other children of the model survive.
     */
    @Override
    protected TableColumn writeItem(Item item) {
        TableColumn column = (TableColumn) item.getItemProperty("_ITEM_").getValue();
        // Clearing first means an attribute that no longer has a value here or in the other text
        // disappears from the column instead of lingering.
        column.getProperties().clear();
        column.setPropertyValue("id", item.getItemProperty("id").getValue());
        writeProperty("caption", item, column, null);
        writeProperty("collapsed", item, column, false);
        writeProperty("sortable", item, column, true);
        // A non-blank String here means the width came from a theme reference, and that reference
        // is written back as-is. The container default is not a String, so rows without a theme
        // width fall through to the numeric width cell.
        Object widthPresentation = item.getItemProperty(WIDTH_PRESENTATION).getValue();
        if ((widthPresentation instanceof String) && StringUtils.isNotBlank((String) widthPresentation))
            column.setPropertyValue("width", widthPresentation);
        else
            writeProperty("width", item, column, null);

        if (!dataGrid) {
            if (PLATFORM_5_6_plus) {
                writeProperty("description", item, column, null);
            }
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
            if (PLATFORM_6_5_plus) {
                writeProperty("editable", item, column, true);
            }
            writeProperty("expandRatio", item, column, null);

            writeProperty("maximumWidth", item, column, null);
            writeProperty("minimumWidth", item, column, null);

            writeProperty("property", item, column, null);
            writeProperty("resizable", item, column, true);
        }

        // A non-empty class creates the formatter child if it is missing and sets its class; an
        // empty class removes an existing formatter, so clearing the field deletes the element.
        FormatterValue formatter = getFormatter(column);
        String formatterClass = (String) item.getItemProperty("formatter").getValue();
        if (!Strings.isNullOrEmpty(formatterClass)) {
            if (formatter == null) {
                formatter = new FormatterValue();
                column.getChildren().add(formatter);
            }
            formatter.getProperties().put("class", new PropertyValue(formatterClass));
        } else {
            if (formatter != null) {
                column.getChildren().remove(formatter);
            }
        }

        // Parsed from the free-form text after the known attributes have been written.
        writeOtherAttributes((String) item.getItemProperty("other").getValue(), column);

        return column;
    }


    /**
     * Navigation behind the generator field. It makes sure there is a method name, deriving one
     * from the column id if needed. It then commits the editor and returns a context asking the
     * code navigator to open the method, creating it if absent. The method takes one parameter
     * named "entity", and its signature type is the screen's entity class.
     */
    private class GeneratorNavigateAction implements NavigateTextField.NavigateAction {

        private NavigateTextField generatorField;
        private PropertyField idField;

        public GeneratorNavigateAction(NavigateTextField generatorField, PropertyField idField) {
            this.generatorField = generatorField;
            this.idField = idField;
        }

        @Override
        public CodeNavigator.Context navigate(String value) {
            // Uses the resolved entity's full class name for the parameter type; when no entity
            // was found it falls back to the fixed base entity type.
            String className = entity != null ? (entity.getPackageName() + '.' + entity.getClassName()) : "com.telsaria.cuba.core.entity.Entity";
            String methodName = generatorField.getValue();
            if (Strings.isNullOrEmpty(methodName)) {
                String columnId = idField.getValue();
                if (Strings.isNullOrEmpty(columnId)) {
                    app.showWrapNotification(app.getBean(Messages.class).get("MethodInvokeField.idOrMethodNameNeeded"));
                    return null;
                }
                // The id is converted to a Java identifier, its first letter is upper-cased, and
                // it is wrapped as "generate…Cell"; for an id whose converted form is "price" the
                // name is "generatePriceCell". A blank id stops navigation with a notification.
                String processedColumnId = Studio.convertToJavaIdentifier(columnId);
                methodName = "generate" + Character.toUpperCase(processedColumnId.charAt(0)) + processedColumnId.substring(1) + "Cell";
                // The derived name is put into the field so that the commit below stores it on the
                // column.
                generatorField.setValue(methodName);
            }
            // Calls the outer editor's commit, which validates, writes the columns into the
            // caller's field and closes the dialog, before the navigation context is returned.
            commit();
            return new CodeNavigator.Context()
                    .setMethod(true)
                    .setName(methodName)
                    .setType("com.telsaria.cuba.gui.components.Component")
                    .addSignature(className)
                    .setCreate(true)
                    .setParamNames(new String[]{"entity"});
        }
    }

}
