/*
 * Provides the dialog that edits the column list of a table or data grid component in the screen
 * designer, converting between a TableColumns model and rows of an IndexedOrderContainer shown in
 * the split table. editProperty declares the container schema, loads the model through setValue
 * and readColumn, and selects the first row. createPropertiesForm builds a form for the selected
 * row whose fields depend on the dataGrid, grouping and platform flags. commit runs validate, then
 * buildValue, which turns each row back into a TableColumn through writeItem and stores the result
 * in the bound field. setDataGrid and setGrouping must be called before editProperty, because both
 * the container schema and the forms read those flags.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.NavigationContext;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.MethodField;
import com.telsaria.studio.ui.common.NavigateAction;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FormatterValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableGroup;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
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
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;

public class TableColumnsEditor extends PropertyValueEditorWithSplit {
    /**
     * Attribute names this editor shows as dedicated fields in table mode; getKnownAttributes
     * returns this list unless dataGrid is set.
     */
    private static final List<String> tableKnownAttributes = Arrays.asList("id", "caption", "description",
            "visible", "editable", "sortable", "collapsed", "width", "maxTextLength", "align",
            "link", "linkScreen", "linkInvoke", "linkScreenOpenType", "generator", "optionsDatasource", "captionProperty");

    /**
     * Attribute names with dedicated fields in data grid mode, returned by getKnownAttributes when
     * dataGrid is true.
     */
    private static final List<String> dataGridKnownAttributes = Arrays.asList("id", "caption", "collapsed",
            "collapsible", "collapsingToggleCaption", "editable", "expandRatio", "maximumWidth", "minimumWidth",
            "property", "resizable", "sortable", "width");

    /**
     * Container property that keeps the raw width text when it is a theme reference, so writeItem
     * can write it back unchanged instead of the parsed number.
     */
    private static final String WIDTH_PRESENTATION = "widthPresentation";

    /**
     * Field passed to editProperty; commit stores the rebuilt TableColumns in it.
     */
    private Field field;

    /**
     * When true, rows get a group flag, grouped columns are read first from the model's group, and
     * buildValue collects flagged rows into one TableGroup.
     */
    private boolean grouping;

    private NavigationListener codeNavigator;

    /**
     * Switches the container columns, form fields, read/write logic and validation between table
     * mode and data grid mode.
     */
    private boolean dataGrid;

    private LocMessageEditor messageEditor;

    /**
     * Both flags are computed once from the project's base projects group and stay fixed for this
     * editor; they gate the description attribute in table mode and the editable attribute in data
     * grid mode.
     */
    private final boolean PLATFORM_5_6_plus;
    private final boolean PLATFORM_6_5_plus;

    public TableColumnsEditor(App app, LocMessageEditor messageEditor, Project project) {
        super(app, "Columns");
        this.messageEditor = messageEditor;
        PLATFORM_5_6_plus = ProjectGroups.isPlatform56Plus(project.getBaseProjectsGroup());
        PLATFORM_6_5_plus = ProjectGroups.isPlatform65Plus(project.getBaseProjectsGroup());
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout split) {
        super.initContentLayout(contentLayout, split);

        // Multi-select lets several rows be chosen at once; the inherited actions column is
        // replaced with one that carries Up and Down controls for reordering.
        table.setMultiSelect(true);
        table.removeGeneratedColumn("_ACTIONS_");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Up", "Down"));
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        // Adds a remove button after the buttons the superclass creates.
        AbstractOrderedLayout buttons = super.createTableButtons();
        buttons.addComponent(createRemoveButton());
        return buttons;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);

        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        // The entity is resolved lazily on the first form build and reused afterwards, including
        // by GeneratorNavigateAction.
        if (entity == null) {
            entity = findEntity(component);
        }

        if (!dataGrid) {
            // In table mode the id is required and autocompleted; in data grid mode it is a plain
            // optional text field because validate accepts either an id or a property there.
            PropertyAutocompleteField<String> idField = fieldGroup.buildAndBind("id", "id", PropertyAutocompleteField.class);
            TestIds.setComponentId(idField, "COLUMN_EDITOR_ID_FIELD");
            idField.setRequired(true);
            idField.setRequiredError("Field id is required");
            initIdField(idField);
            container.addField(idField);

            ComboBox alignCombo = fieldGroup.buildAndBind("align", "align", ComboBox.class);
            alignCombo.addItems("LEFT", "CENTER", "RIGHT");
            container.addField(alignCombo);

            LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
            initScreenLocalizableField(captionField, messageEditor);
            container.addField(captionField);

            CheckBox collapsed = fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class);
            container.addField(collapsed);

            LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
            initScreenLocalizableField(descriptionField, messageEditor);
            container.addField(descriptionField);

            CheckBox editableField = fieldGroup.buildAndBind("editable", "editable", CheckBox.class);
            container.addField(editableField);

            // Unchecking editable hides and clears the options datasource and caption property
            // fields through updateEditableField with initial set to false.
            editableField.addValueChangeListener(new Property.ValueChangeListener() {
                 @Override
                 public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                     boolean value = (Boolean) valueChangeEvent.getProperty().getValue();
                     updateEditableField(form, value, false);
                 }
             }
            );

            ComboBox optionsDatasourcesField = fieldGroup.buildAndBind("optionsDatasource", "optionsDatasource", ComboBox.class);
            // Offers only the ids of collection datasources of the screen as options sources.
            optionsDatasourcesField.addItems(screen.getAllDatasources().stream()
                    .filter(Datasource::isCollection)
                    .map(Datasource::getId)
                    .collect(Collectors.toList()));

            container.addField(optionsDatasourcesField);

            PropertyAutocompleteField<String> captionPropertyField = fieldGroup.buildAndBind("captionProperty", "captionProperty", PropertyAutocompleteField.class);
            // The caption property autocomplete is first set up from the datasource currently
            // selected and is set up again each time the datasource changes below, so suggested
            // properties follow the chosen datasource.
            initIdField(captionPropertyField,
                    (String) optionsDatasourcesField.getValue(),
                    false);

            optionsDatasourcesField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
                String newId = (String) event.getProperty().getValue();
                initIdField(captionPropertyField, newId, false);
            });

            container.addField(captionPropertyField);

            TextField formatterField = fieldGroup.buildAndBind("formatter", "formatter", TextField.class);
            container.addField(formatterField);

            MethodField generator = fieldGroup.buildAndBind("generator", "generator", MethodField.class);
            generator.setCodeNavigator(codeNavigator);
            // The navigate action can derive a generator method name from the id field when the
            // generator field is empty.
            generator.setAction(new GeneratorNavigateAction(generator, idField));
            container.addField(generator);

            // The group checkbox exists only when grouping is on, matching the group container
            // property that editProperty declares only in that case.
            if (grouping) {
                CheckBox groupField = fieldGroup.buildAndBind("group", "group", CheckBox.class);
                container.addField(groupField);
            }

            CheckBox linkField = fieldGroup.buildAndBind("link", "link", CheckBox.class);
            linkField.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                    boolean value = (Boolean) valueChangeEvent.getProperty().getValue();
                    updateLinkField(form, value, false);
                }
            });

            container.addField(linkField);

            MethodField linkInvokeField = fieldGroup.buildAndBind("linkInvoke", "linkInvoke", MethodField.class);
            initLinkInvokeField(linkInvokeField, codeNavigator);
            container.addField(linkInvokeField);

            ComboBox linkScreenField = fieldGroup.buildAndBind("linkScreen", "linkScreen", ComboBox.class);
            initScreenField(linkScreenField);
            container.addField(linkScreenField);

            ComboBox linkScreenTypeField = fieldGroup.buildAndBind("linkScreenOpenType", "linkScreenOpenType", ComboBox.class);
            linkScreenTypeField.setItemCaptionMode(ComboBox.ItemCaptionMode.ID_TOSTRING);
            linkScreenTypeField.setNullSelectionAllowed(true);
            container.addField(linkScreenTypeField);

            TextField maxLengthField = fieldGroup.buildAndBind("maxTextLength", "maxTextLength", TextField.class);
            container.addField(maxLengthField);

            CheckBox sortableCheckBox = fieldGroup.buildAndBind("sortable", "sortable", CheckBox.class);
            container.addField(sortableCheckBox);

            CheckBox visibleCheckBox = fieldGroup.buildAndBind("visible", "visible", CheckBox.class);
            container.addField(visibleCheckBox);

            TextField widthField = fieldGroup.buildAndBind("width", "width", TextField.class);
            container.addField(widthField);

            // Both calls run after every field has been bound, because updateEditableField looks
            // fields up by name and silently skips any that are not yet bound; initial true keeps
            // the stored values and only sets visibility.
            updateLinkField(form, linkField.getValue(), true);
            updateEditableField(form, editableField.getValue(), true);

            // Focuses the id field for a new row whose id is still blank.
            if (StringUtils.isBlank(idField.getValue())) {
                idField.focus();
            }
        } else {
            TextField idField = fieldGroup.buildAndBind("id", "id", TextField.class);
            container.addField(idField);

            LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
            initScreenLocalizableField(captionField, messageEditor);
            container.addField(captionField);

            CheckBox collapsed = fieldGroup.buildAndBind("collapsed", "collapsed", CheckBox.class);
            container.addField(collapsed);

            CheckBox collapsible = fieldGroup.buildAndBind("collapsible", "collapsible", CheckBox.class);
            container.addField(collapsible);


            LocalizableTextField toggleCaption = fieldGroup.buildAndBind("collapsingToggleCaption", "collapsingToggleCaption", LocalizableTextField.class);
            initScreenLocalizableField(toggleCaption, messageEditor);
            container.addField(toggleCaption);

            // Data grid columns get an editable checkbox only on projects where PLATFORM_6_5_plus
            // is set; readColumn and writeItem apply the same check.
            if (PLATFORM_6_5_plus) {
                CheckBox editableCheckBox = fieldGroup.buildAndBind("editable", "editable", CheckBox.class);
                container.addField(editableCheckBox);
            }

            TextField expandRatio = fieldGroup.buildAndBind("expandRatio", "expandRatio", TextField.class);
            container.addField(expandRatio);

            TextField formatterField = fieldGroup.buildAndBind("formatter", "formatter", TextField.class);
            container.addField(formatterField);

            TextField maximumWidth = fieldGroup.buildAndBind("maximumWidth", "maximumWidth", TextField.class);
            container.addField(maximumWidth);

            TextField minimumWidth = fieldGroup.buildAndBind("minimumWidth", "minimumWidth", TextField.class);
            container.addField(minimumWidth);

            PropertyAutocompleteField<String> property = fieldGroup.buildAndBind("property", "property", PropertyAutocompleteField.class);
            initIdField(property);
            container.addField(property);

            CheckBox resizable = fieldGroup.buildAndBind("resizable", "resizable", CheckBox.class);
            container.addField(resizable);

            CheckBox sortable = fieldGroup.buildAndBind("sortable", "sortable", CheckBox.class);
            container.addField(sortable);

            TextField width = fieldGroup.buildAndBind("width", "width", TextField.class);
            container.addField(width);
        }

        // Shared by both modes: a properties-style code editor bound to the other container
        // property, holding attributes that have no dedicated field.
        CodeEditor otherField = fieldGroup.buildAndBind("other", "other", CodeEditor.class);
        otherField.setStyleName("editor-extra-theme");
        otherField.setHeight(90, Sizeable.Unit.PIXELS);
        otherField.setMode(AceMode.properties);
        otherField.setShowGutter(false);
        otherField.setHighlightActiveLine(false);
        otherField.setHandleTabKey(false);
        container.addField(otherField, Alignment.TOP_LEFT);

        return form;
    }

    /**
     * Shows the options datasource and caption property fields only while editable is true. When
     * the user turns editable off (initial false) their values are set to null so writeItem does
     * not keep stale options; during form construction (initial true) values are left untouched.
     * Fields that are not bound, as in data grid mode, are skipped.
     */
    private void updateEditableField(StudioForm form, boolean editable, boolean initial) {
        FieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout container = form.getContainer();

        List<String> fields = Arrays.asList("optionsDatasource", "captionProperty");
        for (String fieldName : fields) {
            Field field = fieldGroup.getField(fieldName);
            if (field != null) {
                if (!initial && !editable) {
                    field.setValue(null);
                }
                container.setVisibleField(field, editable);
            }
        }
    }

    public void setCodeNavigator(NavigationListener codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    /**
     * Chooses the attribute list for the current mode; the list depends on dataGrid at call time.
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

    /**
     * Rebuilds the model in container order. All rows flagged as grouped go into a single
     * TableGroup inserted at the position of the first grouped row; for rows A(group), B, C(group)
     * the result is [group{A, C}, B]. In table mode rows with an empty id are dropped; in data
     * grid mode they are kept because validate has already required a property for them.
     */
    protected TableColumns buildValue() {
        TableColumns value = new TableColumns();
        TableGroup group = null;
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (Strings.isNullOrEmpty((String) item.getItemProperty("id").getValue()) && !dataGrid) {
                continue;
            }
            // The cast relies on the group property being declared with a false default whenever
            // grouping is on.
            if (grouping && (Boolean) item.getItemProperty("group").getValue()) {
                if (group == null) {
                    group = new TableGroup();
                    value.getChildren().add(group);
                }
                TableColumn column = writeItem(item);
                group.getChildren().add(column);
            } else {
                TableColumn column = writeItem(item);
                value.getChildren().add(column);
            }
        }
        return value;
    }

    /**
     * Fails first when committing the form fields fails, then scans every row: a non-empty id seen
     * twice shows an error and stops, and in data grid mode a row with neither id nor property is
     * rejected. Empty ids are not counted as duplicates, so several rows without an id pass in
     * both modes.
     */
    protected boolean validate() {
        if (!commitFields())
            return false;

        Set<String> ids = new HashSet<String>();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String id = (String) item.getItemProperty("id").getValue();
            if (!Strings.isNullOrEmpty(id)) {
                if (ids.contains(id)) {
                    app.showError("Duplicated column: " + id);
                    return false;
                }
                ids.add(id);
            } else {
                if (dataGrid) {
                    if (Strings.isNullOrEmpty((String) item.getItemProperty("property").getValue())) {
                        app.showError("Either id or property should be specified for the column");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Clears the container and loads the model; rows are keyed by consecutive integers from zero,
     * and grouped columns come first. A group of two columns followed by three ungrouped ones
     * gives keys 0 and 1 for the grouped columns and 2 to 4 for the rest.
     */
    private void setValue(TableColumns value) {
        container.removeAllItems();
        // The ancestor model is kept from the incoming value before rows are loaded.
        ancestorValue = value.getAncestorModel();
        int index = 0;
        if (grouping) {
            TableGroup group = value.getGroup();
            if (group != null) {
                for (ValueModel column : group.getChildren()) {
                    index = readColumn(index, (TableColumn) column, true);
                }
            }
        }

        // Only TableColumn children are read here; grouped columns are loaded above, from
        // getGroup.
        for (ValueModel column : value.getChildren()) {
            if (column instanceof TableColumn) {
                index = readColumn(index, (TableColumn) column, false);
            }
        }
    }

    @Override
    public void editProperty(Object value, Field field) {
        // editorInitialized stays false while the container is rebuilt and filled and is set true
        // only after the first row is selected.
        editorInitialized = false;

        this.field = field;
        properties.clear();

        app.addWindow(this);

        table.focus();

        // A fresh container is created for each edit, so rows from a previous edit do not carry
        // over.
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);

        // Every property is declared with its default regardless of mode so readColumn and
        // writeItem can address any name; the group property is the exception and exists only when
        // grouping is on.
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
        // Numeric properties default to null, which stands for an attribute that is not set.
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

        // Holds the TableColumn model object behind each row; writeItem reuses it instead of
        // creating a new one.
        container.addContainerProperty("_ITEM_", TableColumn.class, null);

        // The row table shows only the actions column and id in table mode, and additionally
        // property in data grid mode since that may identify a column with no id.
        if (!dataGrid) {
            table.setVisibleColumns(new Object[]{"_ACTIONS_", "id"});
            table.setColumnHeaders("", "id");
            table.setColumnWidth("id", 200);
        } else {
            table.setVisibleColumns(new Object[]{"_ACTIONS_", "id", "property"});
            table.setColumnHeaders("", "id", "property");
            table.setColumnWidth("id", 110);
            table.setColumnWidth("property", 110);
        }
        table.setColumnWidth("_ACTIONS_", 50);


        // The value is cast without a check, so callers must pass a TableColumns instance.
        TableColumns columnsProperty = (TableColumns) value;
        setValue(columnsProperty);

        // Selecting the first row, when any exists, opens its properties form straight away.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }
        editorInitialized = true;
    }

    /**
     * Adds the column as a row at the given key, copies its attributes into row properties and
     * returns the next key. Boolean attributes missing or empty fall back to defaults: sortable,
     * visible, collapsible, resizable, and editable in data grid mode default to true, while
     * collapsed, editable in table mode and link default to false. Boolean.valueOf ignores case,
     * so TRUE reads as true and any text other than true reads as false.
     */
    private int readColumn(int index,
                           TableColumn column,
                           boolean isGroup) {
        Item item = container.addItem(index);
        // Stores the model object first so writeItem can update the same instance.
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);

        FormHelper.setPropertyValue(item.getItemProperty("id"), column.getId());
        if (grouping) {
            FormHelper.setPropertyValue(item.getItemProperty("group"), isGroup);
        }

        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) column.getPropertyValue("caption")));

        // emptyToNull makes an empty attribute count as missing, so it gets the default instead of
        // being parsed.
        String collapsedValue = Strings.emptyToNull((String) column.getPropertyValue("collapsed"));
        FormHelper.setPropertyValue(item.getItemProperty("collapsed"), Boolean.valueOf(collapsedValue));
        String sortableValue = Strings.emptyToNull((String) column.getPropertyValue("sortable"));

        FormHelper.setPropertyValue(item.getItemProperty("sortable"),
                sortableValue == null || Boolean.valueOf(sortableValue));

        String widthValue = Strings.nullToEmpty((String) column.getPropertyValue("width"));
        Property widthProperty = item.getItemProperty("width");
        boolean themeWidth = StringUtils.startsWith(widthValue, "theme://");
        widthProperty.setReadOnly(themeWidth);

        // a theme reference is kept as presentation, the numeric width is taken from its processed value
        String numericWidth = widthValue;
        if (themeWidth) {
            numericWidth = ComponentProperty.getProcessedAttrValue(widthValue, "100");
            FormHelper.setPropertyValue(item.getItemProperty(WIDTH_PRESENTATION), widthValue);
        }

        // tryParse yields null for text that is not an integer: a width of 120 becomes 120, while
        // 50% or an empty value becomes null.
        FormHelper.setPropertyValue(widthProperty, Ints.tryParse(numericWidth));

        // The formatter field shows only the class of the first FormatterValue child; other
        // formatter details are not edited here.
        FormatterValue formatterValue = getFormatter(column);
        if (formatterValue != null) {
            FormHelper.setPropertyValue(item.getItemProperty("formatter"),
                    Strings.nullToEmpty((String) formatterValue.getPropertyValue("class")));
        }
        // Attributes outside the known lists for this mode are gathered into the other field.
        FormHelper.setPropertyValue(item.getItemProperty("other"), readOtherAttributes(column));

        if (!dataGrid) {
            // The description attribute is only read on projects where PLATFORM_5_6_plus is set;
            // otherwise the row keeps its empty default.
            if (PLATFORM_5_6_plus) {
                FormHelper.setPropertyValue(item.getItemProperty("description"),
                        Strings.nullToEmpty((String) column.getPropertyValue("description")));
            }

            String visibleValue = Strings.emptyToNull((String) column.getPropertyValue("visible"));
            FormHelper.setPropertyValue(item.getItemProperty("visible"),
                    visibleValue == null || Boolean.valueOf(visibleValue));
            String editableValue = Strings.emptyToNull((String) column.getPropertyValue("editable"));
            FormHelper.setPropertyValue(item.getItemProperty("editable"), Boolean.valueOf(editableValue));
            FormHelper.setPropertyValue(item.getItemProperty("align"),
                    Strings.nullToEmpty((String) column.getPropertyValue("align")));
            FormHelper.setPropertyValue(item.getItemProperty("maxTextLength"),
                    Ints.tryParse(Strings.nullToEmpty((String) column.getPropertyValue("maxTextLength"))));
            FormHelper.setPropertyValue(item.getItemProperty("link"), Boolean.valueOf((String)column.getPropertyValue("link")));
            FormHelper.setPropertyValue(item.getItemProperty("linkScreen"),
                    Strings.nullToEmpty((String) column.getPropertyValue("linkScreen")));
            FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"),
                    Strings.nullToEmpty((String) column.getPropertyValue("linkInvoke")));
            String screenOpenType = (String) column.getPropertyValue("linkScreenOpenType");
            // The open type is stored as a Screen.OpenType value obtained from fromId rather than
            // as text, matching the property type declared in editProperty.
            item.getItemProperty("linkScreenOpenType").setValue(Screen.OpenType.fromId(screenOpenType));
            FormHelper.setPropertyValue(item.getItemProperty("generator"),
                    Strings.nullToEmpty((String) column.getPropertyValue("generator")));
            FormHelper.setPropertyValue(item.getItemProperty("optionsDatasource"),
                    Strings.nullToEmpty((String) column.getPropertyValue("optionsDatasource")));
            FormHelper.setPropertyValue(item.getItemProperty("captionProperty"),
                    Strings.nullToEmpty((String) column.getPropertyValue("captionProperty")));
        } else {
            String collapsibleValue = Strings.emptyToNull((String) column.getPropertyValue("collapsible"));
            FormHelper.setPropertyValue(item.getItemProperty("collapsible"),
                    collapsibleValue == null || Boolean.valueOf(collapsibleValue));

            FormHelper.setPropertyValue(item.getItemProperty("collapsingToggleCaption"),
                    Strings.nullToEmpty((String) column.getPropertyValue("collapsingToggleCaption")));

            if (PLATFORM_6_5_plus) {
                String editableValue = Strings.emptyToNull((String) column.getPropertyValue("editable"));
                FormHelper.setPropertyValue(item.getItemProperty("editable"),
                        editableValue == null || Boolean.valueOf(editableValue));
            }

            FormHelper.setPropertyValue(item.getItemProperty("expandRatio"),
                    Ints.tryParse(Strings.nullToEmpty((String) column.getPropertyValue("expandRatio"))));
            FormHelper.setPropertyValue(item.getItemProperty("maximumWidth"),
                    Ints.tryParse(Strings.nullToEmpty((String) column.getPropertyValue("maximumWidth"))));
            FormHelper.setPropertyValue(item.getItemProperty("minimumWidth"),
                    Ints.tryParse(Strings.nullToEmpty((String) column.getPropertyValue("minimumWidth"))));

            FormHelper.setPropertyValue(item.getItemProperty("property"),
                    Strings.nullToEmpty((String) column.getPropertyValue("property")));
            String resizableValue = Strings.emptyToNull((String) column.getPropertyValue("resizable"));
            FormHelper.setPropertyValue(item.getItemProperty("resizable"),
                    resizableValue == null || Boolean.valueOf(resizableValue));

        }

        index++;
        return index;
    }

    @Override
    protected void commit() {
        // The bound field is updated and the window closed only when validation passes; otherwise
        // the dialog stays open with the error shown.
        if (validate()) {
            field.setValue(buildValue());
            close();
        }
    }

    /**
     * Returns the first FormatterValue among the column's children, or null when there is none.
     */
    private FormatterValue getFormatter(ValueModel column) {
        for (ValueModel child : column.getChildren()) {
            if (child instanceof FormatterValue) {
                return (FormatterValue) child;
            }
        }
        return null;
    }

    @Override
    protected Item addNewItem() {
        // Each new row gets its own empty TableColumn, so writeItem always finds a model object
        // behind the row.
        Item item = super.addNewItem();
        TableColumn value = new TableColumn();
        item.getItemProperty("_ITEM_").setValue(value);
        return item;
    }

    @Override
    protected TableColumn writeItem(Item item) {
        // The existing model object is reused and its properties cleared, so any attribute not
        // written below or by writeOtherAttributes is dropped, while children such as the
        // formatter are kept and handled separately. The defaults passed to writeProperty match
        // the ones readColumn assumes for missing attributes.
        TableColumn column = (TableColumn)item.getItemProperty("_ITEM_").getValue();
        column.getProperties().clear();
        column.setPropertyValue("id", item.getItemProperty("id").getValue());

        writeProperty("caption", item, column, null);
        writeProperty("collapsed", item, column, false);
        writeProperty("sortable", item, column, true);
        // A non-blank width presentation, which readColumn sets for theme references, is written
        // back as is, so a theme width survives a round trip instead of being replaced by its
        // processed number.
        Object widthPresentationValue = item.getItemProperty(WIDTH_PRESENTATION).getValue();
        if (widthPresentationValue instanceof String && StringUtils.isNotBlank((String) widthPresentationValue)) {
            column.setPropertyValue("width", widthPresentationValue);
        } else {
            writeProperty("width", item, column, null);
        }

        // The mode and platform checks mirror readColumn, so each attribute is written only where
        // it was also read and shown.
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

        // A non-empty formatter class updates the existing FormatterValue child or adds a new one;
        // an empty class removes that child, so clearing the field removes the formatter from the
        // model.
        FormatterValue formatterValue = getFormatter(column);
        String formatter = (String) item.getItemProperty("formatter").getValue();
        if (!Strings.isNullOrEmpty(formatter)) {
            if (formatterValue == null) {
                formatterValue = new FormatterValue();
                column.getChildren().add(formatterValue);
            }
            formatterValue.getProperties().put("class", new PropertyValue(formatter));
        } else {
            if (formatterValue != null) {
                column.getChildren().remove(formatterValue);
            }
        }

        // Attributes typed in the other field are written last.
        writeOtherAttributes((String) item.getItemProperty("other").getValue(), column);

        return column;
    }

    /**
     * Navigation action for the generator field that makes sure a method name exists, commits the
     * dialog and describes the generator method to create in the screen controller.
     */
    private class GeneratorNavigateAction implements NavigateAction {
        private MethodField generatorField;
        private PropertyField idField;

        public GeneratorNavigateAction(MethodField generatorField, PropertyField idField) {
            this.generatorField = generatorField;
            this.idField = idField;
        }

        @Override
        public NavigationContext navigate(String ownerClass) {

            // The method takes the resolved entity class as its argument type, or a generic base
            // entity type when no entity could be found.
            String arg = entity != null ? entity.getPackageName() + "." + entity.getClassName()
                    : "com.telsaria.cuba.core.entity.Entity";
            String methodName = generatorField.getValue();
            if (Strings.isNullOrEmpty(methodName)) {
                // derive the generator method name from the column id
                String id = idField.getValue();
                // With neither a method name nor an id, an error is shown and null is returned, so
                // no navigation takes place.
                if (Strings.isNullOrEmpty(id)) {
                    app.showError(app.getBean(Messages.class).getMessage("MethodInvokeField.idOrMethodNameNeeded"));
                    return null;
                }
                String normalized = AppDirectories.normalizeName(id);
                // Builds the name from the normalized id with its first letter capitalized: a
                // normalized id of userName gives generateUserNameCell. The name is also written
                // into the field so it is saved with the column.
                methodName = "generate" + Character.toUpperCase(normalized.charAt(0))
                        + normalized.substring(1) + "Cell";

                generatorField.setValue(methodName);
            }
            // commit runs before the context is returned; when validation passes, the column
            // changes, including a newly derived method name, reach the bound field and the window
            // closes.
            commit();

            return new NavigationContext()
                    .setMethod(true)
                    .setName(methodName)
                    .setReturnType("com.telsaria.cuba.gui.components.Component")
                    .addSignature(new String[]{arg})
                    .setCreate(true)
                    .setExceptions(new String[]{"entity"});
        }
    }
}
