/*
 * Provides a modal editor for a table's or data grid's column list. editProperty fills a fresh
 * container from a TableColumns value, one row per column. Each row keeps its TableColumn model in
 * the hidden "_ITEM_" property. createPropertiesForm builds the side form for the selected row,
 * and commit validates the rows, turns them back into a TableColumns value and writes it to the
 * calling field. The grouping and dataGrid flags pick which container properties, form fields and
 * known attributes apply, so their setters must run before editProperty.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.platform.ProjectGroups;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.container.PropertyContainer;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

/**
 * Builds one form per selected column, validates ids, and keeps grouped columns in a single
 * TableGroup. The model objects in "_ITEM_" are updated in place on write, so any child nodes they
 * hold survive an edit.
 */
public class TableColumnsEditor extends PropertyValueEditorWithSplit {

    /**
     * Attributes the table form edits directly; any other attribute a column carries goes through
     * the free-form "other" text.
     */
    private static final List<String> tableKnownAttributes = Arrays.asList("id", "caption", "description", "visible",
            "editable", "sortable", "collapsed", "width", "maxTextLength", "align",
            "link", "linkScreen", "linkInvoke", "linkScreenOpenType", "generator");

    /**
     * Attributes the data grid form edits directly, used instead of the table list when dataGrid
     * is true.
     */
    private static final List<String> dataGridKnownAttributes = Arrays.asList("id", "caption", "collapsed", "collapsible",
            "collapsingToggleCaption", "editable", "expandRatio", "maximumWidth", "minimumWidth", "property",
            "resizable", "sortable", "width");

    /**
     * Target field given to editProperty; commit writes the rebuilt TableColumns into it.
     */
    private Field field;
    /**
     * When true, rows get a "group" checkbox, and grouped columns are read from and written to one
     * TableGroup.
     */
    private boolean grouping;
    private CodeNavigator codeNavigator;
    /**
     * Chooses between the two attribute sets, form layouts and visible table columns.
     */
    private boolean dataGrid;
    /**
     * Computed once from the project's base group; in table mode it gates reading and writing
     * "description".
     */
    private final boolean PLATFORM_5_6_plus;
    /**
     * Computed once from the project's base group; in data grid mode it gates the "editable"
     * field, its read and its write.
     */
    private final boolean PLATFORM_6_5_plus;
    private LocMessageEditor messageEditor;

    public TableColumnsEditor(App app, LocMessageEditor messageEditor, Project project) {
        super(app, "Columns");
        this.messageEditor = messageEditor;
        // Both flags are fixed for the editor's lifetime, so a project whose base group changes
        // needs a new editor.
        PLATFORM_5_6_plus = ProjectGroups.isPlatform56Plus(project.getBaseProjectsGroup());
        PLATFORM_6_5_plus = ProjectGroups.isPlatform65Plus(project.getBaseProjectsGroup());
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout editorsLayout) {
        // Runs the inherited setup before replacing the "_ACTIONS_" column, because that column
        // must exist in the table first.
        super.initContentLayout(contentLayout, editorsLayout);
        // Multi-select lets several columns be picked at once.
        table.setMultiSelect(true);
        // Vaadin's Table rejects a generated column whose id is already registered, so any
        // existing "_ACTIONS_" generator is dropped before the Up/Down one is added.
        table.removeGeneratedColumn("_ACTIONS_");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Up", "Down"));
    }

    @Override
    /*Adds the Remove button to the table buttons*/
    protected AbstractOrderedLayout createTableButtons() {
        // Keeps the inherited buttons and appends Remove after them, so it appears last.
        AbstractOrderedLayout tableButtonsLayout = super.createTableButtons();
        tableButtonsLayout.addComponent(createRemoveButton());
        return tableButtonsLayout;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {

        // A new form, bound to the given container item, is built on each call. Its fields read
        // and write that row's properties through the FieldGroup.
        final StudioForm form = new StudioForm(item);
        FormGridLayout formLayout = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        // The entity is looked up only once, from the edited component. Later forms reuse it.
        if (entity == null)
            entity = findEntity(component);

        // Table mode shows a required, autocompleted id with link and generator settings. Data
        // grid mode shows a plain id text field plus the grid-only sizing and collapsing fields.
        if (!dataGrid) {
            PropertyAutocompleteField idBox = fieldGroup.buildAndBind("id", "id", PropertyAutocompleteField.class);
            ComponentIds.assignId(idBox, "COLUMN_EDITOR_ID_FIELD");
            // The id is required here, but validate still accepts empty ids in table mode;
            // buildValue then drops those rows.
            idBox.setRequired(true);
            idBox.setRequiredError("Field id is required");
            initIdField(idBox);
            formLayout.addField(idBox);

            ComboBox align = fieldGroup.buildAndBind("align", "align", ComboBox.class);
            align.addItems("LEFT", "CENTER", "RIGHT");
            formLayout.addField(align);

            LocalizableTextField captionLocalizableTextField =
                    fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
            initScreenLocalizableField(captionLocalizableTextField, messageEditor);
            formLayout.addField(captionLocalizableTextField);

            formLayout.addField(fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class));

            LocalizableTextField descLocalizableTextField =
                    fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
            initScreenLocalizableField(descLocalizableTextField, messageEditor);
            formLayout.addField(descLocalizableTextField);

            formLayout.addField(fieldGroup.buildAndBind("editable", "editable", CheckBox.class));

            formLayout.addField(fieldGroup.buildAndBind("formatter", "formatter", TextField.class));

            ActionField generatorField = fieldGroup.buildAndBind("generator", "generator", ActionField.class);
            generatorField.setCodeNavigator(codeNavigator);
            // The navigate action is given the id box as well as the generator field, so it can
            // read the current column id when invoked.
            generatorField.setAction(new GeneratorNavigateAction(generatorField, idBox));
            formLayout.addField(generatorField);

            // The group checkbox exists only when the container has a "group" property, which
            // editProperty adds under the same flag.
            if (grouping) {
                formLayout.addField(fieldGroup.buildAndBind("group", "group", CheckBox.class));
            }

            CheckBox linkBox = fieldGroup.buildAndBind("link", "link", CheckBox.class);
            // Each toggle of the link checkbox re-runs updateLinkField with false as the last
            // argument. The call after all fields are bound passes true.
            linkBox.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    updateLinkField(form, (Boolean) event.getProperty().getValue(), false);
                }
            });
            formLayout.addField(linkBox);

            ActionField linkInvoke = fieldGroup.buildAndBind("linkInvoke", "linkInvoke", ActionField.class);
            initLinkInvokeField(linkInvoke, codeNavigator);
            formLayout.addField(linkInvoke);

            ComboBox linkScreen = fieldGroup.buildAndBind("linkScreen", "linkScreen", ComboBox.class);
            initScreenField(linkScreen);
            formLayout.addField(linkScreen);

            ComboBox linkScreenOpenType = fieldGroup.buildAndBind("linkScreenOpenType", "linkScreenOpenType",
                    ComboBox.class);
            linkScreenOpenType.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
            linkScreenOpenType.setNullSelectionAllowed(true);
            formLayout.addField(linkScreenOpenType);

            formLayout.addField(fieldGroup.buildAndBind("maxTextLength", "maxTextLength", TextField.class));
            formLayout.addField(fieldGroup.buildAndBind("sortable", "sortable", CheckBox.class));
            formLayout.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));
            formLayout.addField(fieldGroup.buildAndBind("width", "width", TextField.class));
            // Runs only after linkInvoke, linkScreen and linkScreenOpenType have been added to the
            // form, so updateLinkField sees the link fields on first display.
            updateLinkField(form, (Boolean) linkBox.getValue(), true);
            // focus the id field while it is empty
            if (StringUtils.isBlank((String) idBox.getValue())) {
                idBox.focus();
            }
        } else {
            // In data grid mode the id is optional; validate requires either an id or a property
            // instead.
            formLayout.addField(fieldGroup.buildAndBind("id", "id", TextField.class));

            LocalizableTextField captionField =
                    fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
            initScreenLocalizableField(captionField, messageEditor);
            formLayout.addField(captionField);

            formLayout.addField(fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class));
            formLayout.addField(fieldGroup.buildAndBind("collapsible", "collapsible", CheckBox.class));

            LocalizableTextField collapsingToggleCaptionField =
                    fieldGroup.buildAndBind("collapsingToggleCaption", "collapsingToggleCaption",
                            LocalizableTextField.class);
            initScreenLocalizableField(collapsingToggleCaptionField, messageEditor);
            formLayout.addField(collapsingToggleCaptionField);

            // "editable" is shown only on 6.5+ platforms, matching the gated read in readColumn
            // and write in writeItem.
            if (PLATFORM_6_5_plus) {
                formLayout.addField(fieldGroup.buildAndBind("editable", "editable", CheckBox.class));
            }

            formLayout.addField(fieldGroup.buildAndBind("expandRatio", "expandRatio", TextField.class));
            formLayout.addField(fieldGroup.buildAndBind("formatter", "formatter", TextField.class));
            formLayout.addField(fieldGroup.buildAndBind("maximumWidth", "maximumWidth", TextField.class));
            formLayout.addField(fieldGroup.buildAndBind("minimumWidth", "minimumWidth", TextField.class));

            // The property field reuses the id autocompletion setup, since it names an entity
            // attribute the same way a table column id does.
            PropertyAutocompleteField property =
                    fieldGroup.buildAndBind("property", "property", PropertyAutocompleteField.class);
            initIdField(property);
            formLayout.addField(property);

            formLayout.addField(fieldGroup.buildAndBind("resizable", "resizable", CheckBox.class));
            formLayout.addField(fieldGroup.buildAndBind("sortable", "sortable", CheckBox.class));
            formLayout.addField(fieldGroup.buildAndBind("width", "width", TextField.class));
        }

        // Free-form editor for the attributes outside the known list, one per line in properties
        // syntax. readOtherAttributes and writeOtherAttributes move them to and from the column.
        CodeEditor other = fieldGroup.buildAndBind("other", "other", CodeEditor.class);
        other.setStyleName("editor-extra-theme");
        other.setHeight(90, Sizeable.Unit.PIXELS);
        other.setMode(AceMode.properties);
        other.setShowGutter(false);
        other.setHighlightActiveLine(false);
        // Tab is not captured by the editor, so it still moves focus between form fields.
        other.setHandleTabKey(false);

        // Top-left alignment keeps the taller code editor lined up with the other fields'
        // captions.
        formLayout.addField(other, Alignment.TOP_LEFT);

        return form;
    }

    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    @Override
    protected List<String> getKnownAttributes() {
        // Switches with dataGrid, so it must agree with the mode the container was filled in.
        return dataGrid ? dataGridKnownAttributes : tableKnownAttributes;
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    public void setDataGrid(boolean dataGrid) {
        this.dataGrid = dataGrid;
    }

    /**
     * Builds a fresh TableColumns from the container rows in their current order. The first
     * grouped row creates the single TableGroup and inserts it at that position. Later grouped
     * rows join it. Example: rows A (plain), B (grouped), C (plain), D (grouped) give [A, group[B,
     * D], C].
     */
    protected TableColumns buildValue() {
        TableColumns tableColumns = new TableColumns();
        TableGroup columnsGroup = null;
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            // In table mode, rows with an empty id are dropped silently. Data grid rows are kept,
            // because validate has already required a property for them.
            if (Strings.isNullOrEmpty((String) item.getItemProperty("id").getValue())) {
                if (!dataGrid)
                    continue;
            }
            // Unboxes the "group" value; the container default of false keeps it non-null for rows
            // it created.
            if (grouping && (Boolean) item.getItemProperty("group").getValue()) {
                if (columnsGroup == null) {
                    columnsGroup = new TableGroup();
                    tableColumns.getChildren().add(columnsGroup);
                }
                // writeItem returns the row's own TableColumn model, updated in place, not a copy.
                TableColumn tableColumn = writeItem(item);
                columnsGroup.getChildren().add(tableColumn);
            } else {
                TableColumn tableColumn = writeItem(item);
                tableColumns.getChildren().add(tableColumn);
            }
        }
        return tableColumns;
    }

    protected boolean validate() {
        // Field commit runs first so values typed in the open form reach the container before ids
        // are checked.
        if (!commitFields()) {
            return false;
        }
        // Only non-empty ids are tracked. The first repeat stops validation with a notice naming
        // it, e.g. rows "name", "code", "name" fail on the third row.
        Set<String> ids = new HashSet<>();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String id = (String) item.getItemProperty("id").getValue();
            if (!Strings.isNullOrEmpty(id)) {
                if (ids.contains(id)) {
                    app.showTrayNotification("Duplicated column: " + id);
                    return false;
                } else {
                    ids.add(id);
                }
            } else {
                // An empty id is allowed in table mode. In data grid mode it also needs a
                // non-empty property.
                if (dataGrid && Strings.isNullOrEmpty((String) item.getItemProperty("property").getValue())) {
                    app.showTrayNotification("Either id or property should be specified for the column");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Rebuilds the rows from a TableColumns value. The container is emptied first so a reopened
     * editor never shows stale rows.
     */
    private void setValue(TableColumns tableColumns) {
        container.removeAllItems();
        // The ancestor model is kept for later use; this method does not read it further.
        ancestorValue = tableColumns.getAncestorModel();

        // Running counter used as the container item id. Each readColumn returns it one higher.
        int index = 0;

        // Grouped columns are loaded first, so after a round trip they sit at the top of the list,
        // whatever their position when saved.
        if (grouping) {
            TableGroup columnsGroup = tableColumns.getGroup();
            if (columnsGroup != null) {
                for (ValueModel child : columnsGroup.getChildren()) {
                    index = readColumn(index, (TableColumn) child, true);
                }
            }
        }

        for (ValueModel child : tableColumns.getChildren()) {
            // Only TableColumn children become rows here. The TableGroup child and any other model
            // type are skipped, since grouped columns were read above.
            if (child instanceof TableColumn)
                index = readColumn(index, (TableColumn) child, false);
        }
    }

    @Override
    public void editProperty(Object value, Field field) {
        // Stays false while the container is rebuilt and filled, and turns true only once loading
        // is done.
        editorInitialized = false;
        this.field = field;
        properties.clear();

        // The window is opened before the container is created; the table gets its data source a
        // few lines below.
        app.addWindow(this);
        table.focus();

        // A new container per call means rows from an earlier edit are never reused. All
        // properties are declared before setValue fills any item.
        this.container = new PropertyContainer();
        table.setContainerDataSource(this.container);
        container.addContainerProperty("id", String.class, "");
        // "group" exists only in grouping mode; buildValue, readColumn and the form read it under
        // the same flag.
        if (grouping) {
            container.addContainerProperty("group", Boolean.class, false);
        }
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("visible", Boolean.class, true);
        container.addContainerProperty("editable", Boolean.class, false);
        container.addContainerProperty("sortable", Boolean.class, true);
        container.addContainerProperty("collapsed", Boolean.class, false);
        // Numeric attributes default to null rather than 0, so an unset width stays unset when
        // written back.
        container.addContainerProperty("width", Integer.class, null);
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
        // Hidden holder for the row's TableColumn model, which writeItem updates in place.
        container.addContainerProperty("_ITEM_", TableColumn.class, null);

        // The list shows only actions and id in table mode, or id and property in data grid mode.
        // Everything else is edited in the side form.
        if (!dataGrid) {
            table.setVisibleColumns(new Object[]{"_ACTIONS_", "id"});
            table.setColumnHeaders(new String[]{"", "id"});
            table.setColumnWidth("id", 200);
        } else {
            table.setVisibleColumns(new Object[]{"_ACTIONS_", "id", "property"});
            table.setColumnHeaders(new String[]{"", "id", "property"});
            table.setColumnWidth("id", 110);
            table.setColumnWidth("property", 110);
        }
        table.setColumnWidth("_ACTIONS_", 50);

        // Assumes the incoming value is a TableColumns; any other type fails the cast.
        setValue((TableColumns) value);

        // Selecting the first row opens its form at once. An empty column list leaves nothing
        // selected.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }

        editorInitialized = true;
    }

    /**
     * Adds a row under the given index, copies each attribute into it with its default for a
     * missing value, and returns index + 1. Missing "sortable", "visible", "collapsible",
     * "resizable", and data grid "editable" become true. Missing "collapsed", "link", and table
     * "editable" become false, since Boolean.valueOf(null) is false.
     */
    private int readColumn(int index, TableColumn tableColumn, boolean grouped) {
        Item item = container.addItem(index);

        // Keeping the model object lets writeItem update it, so its children and ancestor links
        // carry over.
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), tableColumn);

        FormHelper.setPropertyValue(item.getItemProperty("id"), tableColumn.getId());

        if (grouping) {
            FormHelper.setPropertyValue(item.getItemProperty("group"), grouped);
        }

        FormHelper.setPropertyValue(item.getItemProperty("caption"),
                Strings.nullToEmpty((String) tableColumn.getPropertyValue("caption")));
        String collapsed = Strings.emptyToNull((String) tableColumn.getPropertyValue("collapsed"));
        FormHelper.setPropertyValue(item.getItemProperty("collapsed"), Boolean.valueOf(collapsed));
        String sortable = Strings.emptyToNull((String) tableColumn.getPropertyValue("sortable"));
        // Example: "false" gives false, "" or no attribute gives true, and "yes" gives false
        // because only "true" in any case parses as true.
        FormHelper.setPropertyValue(item.getItemProperty("sortable"), sortable == null || Boolean.valueOf(sortable));
        // Ints.tryParse yields null for an empty or non-numeric width, e.g. "100px" leaves the
        // field blank instead of throwing.
        FormHelper.setPropertyValue(item.getItemProperty("width"),
                Ints.tryParse(Strings.nullToEmpty((String) tableColumn.getPropertyValue("width"))));
        // Only the formatter's class is shown. Without a FormatterValue child the field keeps its
        // empty default.
        FormatterValue formatterValue = getFormatter(tableColumn);
        if (formatterValue != null) {
            FormHelper.setPropertyValue(item.getItemProperty("formatter"), Strings.nullToEmpty((String) formatterValue.getPropertyValue("class")));
        }
        FormHelper.setPropertyValue(item.getItemProperty("other"), readOtherAttributes(tableColumn));

        if (!dataGrid) {
            // On older platforms the description stays empty even though the table form still
            // shows the field.
            if (PLATFORM_5_6_plus) {
                FormHelper.setPropertyValue(item.getItemProperty("description"),
                        Strings.nullToEmpty((String) tableColumn.getPropertyValue("description")));
            }
            String visible = Strings.emptyToNull((String) tableColumn.getPropertyValue("visible"));
            FormHelper.setPropertyValue(item.getItemProperty("visible"), visible == null || Boolean.valueOf(visible));
            String editable = Strings.emptyToNull((String) tableColumn.getPropertyValue("editable"));
            FormHelper.setPropertyValue(item.getItemProperty("editable"), Boolean.valueOf(editable));
            FormHelper.setPropertyValue(item.getItemProperty("align"),
                    Strings.nullToEmpty((String) tableColumn.getPropertyValue("align")));
            FormHelper.setPropertyValue(item.getItemProperty("maxTextLength"),
                    Ints.tryParse(Strings.nullToEmpty((String) tableColumn.getPropertyValue("maxTextLength"))));
            FormHelper.setPropertyValue(item.getItemProperty("link"),
                    Boolean.valueOf((String) tableColumn.getPropertyValue("link")));
            FormHelper.setPropertyValue(item.getItemProperty("linkScreen"),
                    Strings.nullToEmpty((String) tableColumn.getPropertyValue("linkScreen")));
            FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"),
                    Strings.nullToEmpty((String) tableColumn.getPropertyValue("linkInvoke")));
            String linkScreenOpenType = (String) tableColumn.getPropertyValue("linkScreenOpenType");
            // Set directly rather than through FormHelper; the result of OpenType.fromString goes
            // straight into the nullable OpenType property.
            item.getItemProperty("linkScreenOpenType").setValue(OpenType.fromString(linkScreenOpenType));
            FormHelper.setPropertyValue(item.getItemProperty("generator"),
                    Strings.nullToEmpty((String) tableColumn.getPropertyValue("generator")));
        } else {
            String collapsible = Strings.emptyToNull((String) tableColumn.getPropertyValue("collapsible"));
            FormHelper.setPropertyValue(item.getItemProperty("collapsible"), (collapsible == null) || Boolean.valueOf(collapsible));
            FormHelper.setPropertyValue(item.getItemProperty("collapsingToggleCaption"),
                    Strings.nullToEmpty((String) tableColumn.getPropertyValue("collapsingToggleCaption")));
            if (PLATFORM_6_5_plus) {
                String editable = Strings.emptyToNull((String) tableColumn.getPropertyValue("editable"));
                // Unlike table mode, a missing data grid "editable" reads as true, matching the
                // default of true that writeItem passes.
                FormHelper.setPropertyValue(item.getItemProperty("editable"), (editable == null) || Boolean.valueOf(editable));
            }
            FormHelper.setPropertyValue(item.getItemProperty("expandRatio"),
                    Ints.tryParse(Strings.nullToEmpty((String) tableColumn.getPropertyValue("expandRatio"))));
            FormHelper.setPropertyValue(item.getItemProperty("maximumWidth"),
                    Ints.tryParse(Strings.nullToEmpty((String) tableColumn.getPropertyValue("maximumWidth"))));
            FormHelper.setPropertyValue(item.getItemProperty("minimumWidth"),
                    Ints.tryParse(Strings.nullToEmpty((String) tableColumn.getPropertyValue("minimumWidth"))));
            FormHelper.setPropertyValue(item.getItemProperty("property"),
                    Strings.nullToEmpty((String) tableColumn.getPropertyValue("property")));
            String resizable = Strings.emptyToNull((String) tableColumn.getPropertyValue("resizable"));
            FormHelper.setPropertyValue(item.getItemProperty("resizable"), (resizable == null) || Boolean.valueOf(resizable));
        }

        index++;
        return index;
    }

    @Override
    protected void commit() {
        // A failed validation leaves the window open and the target field unchanged.
        if (validate()) {
            field.setValue(buildValue());
            close();
        }
    }

    /**
     * Returns the first FormatterValue among the model's direct children, or null when there is
     * none.
     */
    private FormatterValue getFormatter(ValueModel model) {
        for (ValueModel child : model.getChildren()) {
            if (child instanceof FormatterValue)
                return (FormatterValue) child;
        }
        return null;
    }

    @Override
    protected Item addNewItem() {
        // A new row gets a fresh TableColumn so writeItem always has a model to update.
        Item item = super.addNewItem();
        TableColumn column = new TableColumn();
        item.getItemProperty("_ITEM_").setValue(column);
        return item;
    }

    @Override
    protected TableColumn writeItem(Item item) {

        // Assumes "_ITEM_" is set, which readColumn and addNewItem both do for every row.
        TableColumn column = (TableColumn) item.getItemProperty("_ITEM_").getValue();

        // Clearing the properties first removes attributes dropped from the form or from "other".
        // Child nodes such as the formatter are not touched by this clear.
        column.getProperties().clear();

        column.setPropertyValue("id", item.getItemProperty("id").getValue());
        // The last argument is the same default readColumn assumes for a missing value, e.g. true
        // for sortable and false for collapsed.
        writeProperty("caption", item, column, null);
        writeProperty("collapsed", item, column, false);
        writeProperty("sortable", item, column, true);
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
        } else {
            writeProperty("collapsible", item, column, true);
            writeProperty("collapsingToggleCaption", item, column, null);
            if (PLATFORM_6_5_plus) {
                // The default of true here mirrors readColumn, where a missing data grid
                // "editable" reads as true.
                writeProperty("editable", item, column, true);
            }
            writeProperty("expandRatio", item, column, null);
            writeProperty("maximumWidth", item, column, null);
            writeProperty("minimumWidth", item, column, null);
            writeProperty("property", item, column, null);
            writeProperty("resizable", item, column, true);
        }

        // The formatter lives as a child node, so the property clear above leaves it in place and
        // it needs its own handling. A non-empty class creates or updates it, and an empty class
        // removes it.
        FormatterValue formatter = getFormatter(column);
        String newFormatter = (String) item.getItemProperty("formatter").getValue();
        if (!Strings.isNullOrEmpty(newFormatter)) {
            if (formatter == null) {
                formatter = new FormatterValue();
                column.getChildren().add(formatter);
            }
            formatter.getProperties().put("class", new PropertyValue(newFormatter));
        } else {
            if (formatter != null) {
                column.getChildren().remove(formatter);
            }
        }
        // Runs last so the "other" text can add attributes that the known-attribute writes above
        // did not set.
        writeOtherAttributes((String) item.getItemProperty("other").getValue(), column);

        return column;
    }
}
