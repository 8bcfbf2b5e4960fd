/*
 * Edits the fields and columns of a field group as a two-level tree in a modal window. Root rows
 * are columns, or fields when there are no columns, and child rows are fields inside a column.
 * editProperty rebuilds a hierarchical container from a FieldsValue through setValue, readColumn
 * and readField, and the selected row gets a form bound to its item from createPropertiesForm.
 * Adding, removing and dragging rows reshape the tree. commit first checks the open forms, then
 * buildValue passes every row through writeItem to rebuild a FieldsValue and writes it into the
 * edited field. Platform version checks on the project decide which attributes are read, shown and
 * written.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.common.validator.FieldCaptionWidthFieldValidator;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyField;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTable;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.HierarchicalContainerEx;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;
import org.vaadin.hene.popupbutton.PopupButton;

import static com.google.common.base.Strings.emptyToNull;
import static com.google.common.base.Strings.nullToEmpty;
import static com.google.common.collect.Sets.newHashSet;
import static com.telsaria.studio.backend.pm.BaseProjectVersions.platform_6_5_plus;
import static com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue.SIZE_AUTO;
import static com.vaadin.server.FontAwesome.PLUS;
import static java.util.Arrays.asList;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

/**
 * Table rows are keyed by Integer ids, and each row's item keeps its model object in the "_ITEM_"
 * property. Columns can hold children and fields cannot, and the add, remove and drop code tells
 * the two apart through areChildrenAllowed.
 */
public class FieldGroupFieldsEditor extends PropertyValueEditorWithSplit implements NewItemShortcutHandler {

    /**
     * Attribute names that have their own item property and form field in this editor. They are
     * handed to the base class through getKnownAttributes.
     */
    private static final List<String> knownAttributes = asList(
            "id",
            "property",
            "caption",
            "description",
            "requiredMessage",
            "width",
            "custom",
            "visible",
            "editable",
            "optionsDatasource",
            "datasource",
            "required",
            "mask",
            "rows",
            "maxLength",
            "valueMode",
            "cols",
            "dateFormat",
            "resolution",
            "showSeconds",
            "generator",
            "contextHelpText",
            "contextHelpTextHtmlEnabled",
            "link",
            "linkScreen",
            "linkInvoke",
            "linkScreenOpenType",
            "inputPrompt",
            "tabIndex"
    );

    /**
     * The field whose value is being edited. buildValue reads its previous FieldsValue to keep the
     * group-level properties, and commit writes the rebuilt value back into it.
     */
    private Field field;
    /**
     * Passed to initScreenLocalizableField for every localizable text field in the field form.
     */
    private LocMessageEditor messageEditor;
    /**
     * Stays null until setCodeNavigator is called, and it is handed as it is to the generator
     * field and the link invoke field of each new form.
     */
    private CodeNavigator codeNavigator;
    /**
     * Looked up once in the constructor. The version checks in the read, form and write code all
     * go through it, so they agree on which attributes exist.
     */
    private Project project;

    public FieldGroupFieldsEditor(App app, LocMessageEditor messageEditor) {
        super(app, "Fields");

        this.messageEditor = messageEditor;

        project = app.getBean(Project.class);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        // A multi-select TreeTable, so removeItems, addNewField and the drop handler all read the
        // selection as a Set of item ids.
        this.table = new TreeTable();
        table.setStyleName("table-editable");
        table.setSizeFull();
        table.setSortEnabled(false);
        table.setMultiSelect(true);
        table.setImmediate(true);

        // The actions column holds the Up and Down controls for each row.
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Up", "Down"));

        // Generates the name column under the id returned by propertyIdentifier, so it covers the
        // container property of the same id. A column row with a blank id shows the word "column".
        // Any other row shows its property and falls back to its id: a field with property
        // "customer" shows customer, and one with a blank property and id "total" shows total. A
        // column with id "left" has an empty property and so shows left.
        table.addGeneratedColumn(propertyIdentifier(), new Table.ColumnGenerator() {
            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                Item item = source.getItem(itemId);
                String propertyId = (String) item.getItemProperty("id").getValue();

                if (item.getItemProperty("_ITEM_").getValue() instanceof FieldGroupColumn
                        && isBlank(propertyId)) {
                    return new Label("column");
                }

                propertyId = (String) item.getItemProperty("property").getValue();
                if (isBlank(propertyId)) propertyId = (String) item.getItemProperty("id").getValue();
                return new Label(propertyId);
            }
        });

        initSplit(contentLayout);

        contentLayout.addComponent(bottomLayout);
    }

    /**
     * Returns "property" on 6.5+ platforms and "id" before them. This is both the name column's id
     * and the item property whose value names the entity attribute. When the project field is
     * still null, the project bean is looked up again.
     */
    private String propertyIdentifier() {
        Project projectBean = project != null ? project : app.getBean(Project.class);
        return platform_6_5_plus(projectBean.getBaseProjectsGroup()) ? "property" : "id";
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        Button addFieldBtn = new StudioButton(msg.get("FieldGroupFieldsEditor.addField"));
        addFieldBtn.setIcon(PLUS);
        addFieldBtn.addStyleName("borderless");
        // The intersection cast with Serializable makes the lambda serializable along with the
        // component that holds it.
        addFieldBtn.addClickListener((Button.ClickListener & Serializable) event -> addNewField());
        // The description only shows the shortcut. initNewItemShortcut registers the shortcut
        // itself, which ends in handleNewItemShortcut and so in addNewField.
        addFieldBtn.setDescription("Ctrl+\\");
        initNewItemShortcut();
        layout.addComponent(addFieldBtn);

        Button addColumnBtn = new StudioButton(msg.get("FieldGroupFieldsEditor.addColumn"));
        addColumnBtn.setIcon(PLUS);
        addColumnBtn.addStyleName("borderless");
        // Selects the new column at once, so its form opens. addNewField does its own selection.
        addColumnBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                Item item = addNewColumn();
                selectNewItem(item);
            }
        });
        layout.addComponent(addColumnBtn);

        layout.addComponent(createRemoveButton());

        return layout;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        // The row's model type picks the form: columns get the short column form, and fields get
        // the full field form. Any other model is rejected with IllegalArgumentException.
        Object model = item.getItemProperty("_ITEM_").getValue();
        if (model instanceof FieldGroupColumn) {
            return getColumnPropertiesForm(item);
        } else if (model instanceof FieldGroupField) {
            return getFieldPropertiesForm(item);
        } else {
            throw new IllegalArgumentException("Invalid item");
        }
    }

    private StudioForm getColumnPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        TextField idField = fieldGroup.buildAndBind("id", "id", TextField.class);
        // Refreshing the row cache regenerates the name column label, so a renamed column shows
        // its new id straight away.
        idField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> table.refreshRowCache());
        container.addField(idField);

        container.addField(fieldGroup.buildAndBind("width", "width", SizeTextField.class));

        container.addField(fieldGroup.buildAndBind("flex", "flex", TextField.class));

        TextField fieldCaptionWidthField = fieldGroup.buildAndBind("fieldCaptionWidth", "fieldCaptionWidth", TextField.class);
        // The caption width is typed as free text and checked by FieldCaptionWidthFieldValidator
        // before commitFields accepts the form.
        fieldCaptionWidthField.addValidator(new FieldCaptionWidthFieldValidator());
        container.addField(fieldCaptionWidthField);

        return form;
    }

    private StudioForm getFieldPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout container = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        // The entity is resolved lazily on the first field form and then reused by
        // updateDynamicProperties and CreateOptionDsAction.
        if (entity == null) {
            entity = findEntity(component);
        }

        PropertyAutocompleteField propertyField;
        // On 6.5+ the attribute goes into a separate "property" autocomplete field next to a plain
        // id field. Before 6.5 the id field itself is the autocomplete and is required. Either
        // way, changing it updates the dynamic properties through PropertyFieldChangeListener.
        if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup())) {
            propertyField = fieldGroup.buildAndBind("property", "property", PropertyAutocompleteField.class);
            propertyField.addValueChangeListener(new PropertyFieldChangeListener(form));
            container.addField(propertyField);

            TextField idField = fieldGroup.buildAndBind("id", "id", TextField.class);
            container.addField(idField);
        } else {
            propertyField = fieldGroup.buildAndBind("id", "id", PropertyAutocompleteField.class);
            DebugIdHelper.setDebugId(propertyField, "COLUMN_EDITOR_ID_FIELD");
            FormHelper.makeRequired(propertyField);
            propertyField.addValueChangeListener(new PropertyFieldChangeListener(form));
            container.addField(propertyField);
        }

        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        container.addField(captionField);

        container.addField(fieldGroup.buildAndBind("cols", "cols", TextField.class));

        if (BaseProjectVersions.platform_6_8_plus(project.getBaseProjectsGroup())) {
            LocalizableTextField contextHelpTextField = fieldGroup.buildAndBind(
                    "contextHelpText", "contextHelpText", LocalizableTextField.class);
            initScreenLocalizableField(contextHelpTextField, messageEditor);
            container.addField(contextHelpTextField);

            container.addField(fieldGroup.buildAndBind(
                    "contextHelpTextHtmlEnabled", "contextHelpTextHtmlEnabled", CheckBox.class));
        }

        container.addField(fieldGroup.buildAndBind("custom", "custom", CheckBox.class));

        PropertyField datasourceField = fieldGroup.buildAndBind("datasource", "datasource", PropertyField.class);
        initDatasource(datasourceField, false);
        // The datasource stored on the row decides which entity the autocomplete suggests
        // attributes from. Without one, initIdField runs in its default form. The listener below
        // rebinds the suggestions whenever the datasource changes.
        final String datasourceValue = datasourceField.getValue();
        if (isNotBlank(datasourceValue)) {
            initIdField(propertyField, datasourceValue, true);
        } else {
            initIdField(propertyField);
        }

        datasourceField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            String value = (String) event.getProperty().getValue();
            initIdField(propertyField, value, true);
        });
        container.addField(datasourceField);

        LocalizableTextField dateFormatField = fieldGroup.buildAndBind("dateFormat", "dateFormat", LocalizableTextField.class);
        initScreenLocalizableField(dateFormatField, messageEditor);
        container.addField(dateFormatField);

        LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
        initScreenLocalizableField(descriptionField, messageEditor);
        container.addField(descriptionField);

        container.addField(fieldGroup.buildAndBind("editable", "editable", CheckBox.class));

        // The generator field exists only on 6.3+. Its navigate action fills in a method name and
        // jumps to that method.
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            NavigateTextField generatorField = fieldGroup.buildAndBind("generator", "generator", NavigateTextField.class);
            generatorField.setCodeNavigator(codeNavigator);
            generatorField.setAction(new FieldGeneratorNavigateAction(generatorField, propertyField, item));
            container.addField(generatorField);
        }

        if (BaseProjectVersions.platform_6_9_plus(project.getBaseProjectsGroup())) {
            LocalizableTextField inputPromptField = fieldGroup.buildAndBind("inputPrompt", "inputPrompt", LocalizableTextField.class);
            initScreenLocalizableField(inputPromptField, messageEditor);
            container.addField(inputPromptField);
        }

        // updateLinkField is called with false when the checkbox changes and with true once the
        // form is built. The link-related fields follow the checkbox in both cases.
        final CheckBox linkField = fieldGroup.buildAndBind("link", "link", CheckBox.class);
        linkField.addValueChangeListener(new Property.ValueChangeListener() {
            @Override public void valueChange(Property.ValueChangeEvent event) {
                boolean value = ((boolean) event.getProperty().getValue());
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

        ComboBox openTypeField = fieldGroup.buildAndBind("linkScreenOpenType", "linkScreenOpenType", ComboBox.class);
        // Open types are shown by their toString, and a null choice is allowed, which readField
        // stores when the attribute is missing.
        openTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        openTypeField.setNullSelectionAllowed(true);
        container.addField(openTypeField);

        container.addField(fieldGroup.buildAndBind("mask", "mask", TextField.class));

        container.addField(fieldGroup.buildAndBind("maxLength", "maxLength", TextField.class));

        // The options datasource picker has two actions. One opens a popup of collection
        // datasources only, and the other creates a new collection datasource for the field's
        // association attribute.
        final PickerField optionDsField = fieldGroup.buildAndBind("optionsDatasource", "optionsDatasource", PickerField.class);
        optionDsField.addAction(new SelectDsAction());
        optionDsField.addAction(new CreateOptionDsAction(item));
        DebugIdHelper.setDebugId(optionDsField, "COLUMN_EDITOR_OPTIONS_DS_FIELD");
        initDatasource(optionDsField, true);
        container.addField(optionDsField);

        container.addField(fieldGroup.buildAndBind("required", "required", CheckBox.class));

        LocalizableTextField requiredMessageField = fieldGroup.buildAndBind("requiredMessage", "requiredMessage", LocalizableTextField.class);
        initScreenLocalizableField(requiredMessageField, messageEditor);
        container.addField(requiredMessageField);

        ComboBox resolutionField = fieldGroup.buildAndBind("resolution", "resolution", ComboBox.class);
        resolutionField.addItems("SEC", "MIN", "HOUR", "DAY", "MONTH", "YEAR");
        container.addField(resolutionField);

        container.addField(fieldGroup.buildAndBind("rows", "rows", TextField.class));

        container.addField(fieldGroup.buildAndBind("showSeconds", "showSeconds", CheckBox.class));

        container.addField(fieldGroup.buildAndBind("tabIndex", "tabIndex", TextField.class));

        final ComboBox valueModeField = fieldGroup.buildAndBind("valueMode", "valueMode", ComboBox.class);
        valueModeField.addItem("clear");
        valueModeField.addItem("masked");
        container.addField(valueModeField);

        container.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));

        final SizeTextField widthField = fieldGroup.buildAndBind("width", "width", SizeTextField.class);
        // Pushes the item's current width into the field once more after binding.
        FormHelper.setPropertyValue(widthField, item.getItemProperty("width").getValue());
        container.addField(widthField);

        ObjectPropertyField validatorField = fieldGroup.buildAndBind("validator", "validator", ObjectPropertyField.class);
        // The validator field does not edit text. Its handler opens a ValidatorEditor and stores
        // the result in the row's "validator" property.
        validatorField.addHandler(createValidatorHandler(item));
        container.addField(validatorField);

        // Holds the attributes not covered by knownAttributes as properties-style text.
        // readOtherAttributes fills it, and writeOtherAttributes parses it back on write.
        CodeEditor otherField = fieldGroup.buildAndBind("other", "other", CodeEditor.class);
        otherField.setStyleName("editor-extra-theme");
        otherField.setHeight(90, Sizeable.Unit.PIXELS);
        otherField.setMode(AceMode.properties);
        otherField.setShowGutter(false);
        otherField.setHighlightActiveLine(false);
        otherField.setHandleTabKey(false);
        container.addField(otherField, Alignment.TOP_LEFT);

        // Sets the initial visibility of the type-dependent fields from the attribute named in the
        // row. The link fields are then set from the checkbox's stored value.
        updateDynamicProperties(form, (String) item.getItemProperty(propertyIdentifier()).getValue());
        updateLinkField(form, linkField.getValue(), true);

        // A new field row has no attribute yet, so focus goes straight to where it is typed.
        if (isBlank(propertyField.getValue())) {
            propertyField.focus();
        }

        return form;
    }

    /**
     * Shows only the eight type-dependent fields that fit the attribute's datatype and hides the
     * rest. When the attribute name is null, the entity is unknown or the attribute is not found,
     * it returns early and leaves visibility as it was.
     */
    void updateDynamicProperties(StudioForm form, String itemId) {
        if (itemId == null || entity == null) {
            return;
        }

        EntityAttribute attribute = entity.getAttributeEx(itemId);
        if (attribute == null) {
            return;
        }

        List<String> dynamicProperties = new ArrayList<>(asList(
                "mask", "valueMode",
                "cols", "rows", "maxLength",
                "dateFormat", "resolution", "showSeconds"));


        List<String> visibleProperties = new ArrayList<>();
        Datatype attributeType = attribute.getType();
        // A String attribute shows mask, valueMode, rows, cols and maxLength. Date, DateTime and
        // Time attributes show dateFormat, resolution and showSeconds. For any other type, such as
        // Integer, all eight fields are hidden, because visibleProperties stays empty.
        if (attributeType == Datatypes.BasicDatatype.String) {
            visibleProperties.addAll(asList("mask", "valueMode", "rows", "cols", "maxLength"));
        } else if (attributeType == Datatypes.BasicDatatype.Date
                || attributeType == Datatypes.BasicDatatype.DateTime
                || attributeType == Datatypes.BasicDatatype.Time) {
            visibleProperties.addAll(asList("dateFormat", "resolution", "showSeconds"));
        }

        FieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout container = form.getContainer();

        for (String dynamicProperty : dynamicProperties) {
            container.setVisibleField(fieldGroup.getField(dynamicProperty),
                    visibleProperties.contains(dynamicProperty));
        }

    }

    @Override
    protected List<String> getKnownAttributes() {
        return knownAttributes;
    }

    /**
     * Must be called before forms are built to have any effect, because each form reads the field
     * when it is created.
     */
    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    @Override
    public void editProperty(Object propertyValue, Field field) {
        // editorInitialized stays false while the container is rebuilt and filled. It becomes true
        // only after the first row has been selected.
        editorInitialized = false;

        this.field = field;
        // Drops the forms cached by item id from an earlier session. Item ids start again from 0
        // in setValue, so stale forms would be bound to the wrong rows.
        properties.clear();
        app.addWindow(this);
        table.focus();
        final FieldsValue value = (FieldsValue) propertyValue;

        // Every attribute gets a typed container property with a default. The Integer properties
        // rows, cols, maxLength and tabIndex default to null, meaning unset. visible and editable
        // default to true, and the other flags default to false.
        container = new HierarchicalContainerEx();
        table.setContainerDataSource(container);
        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("property", String.class, "");
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("requiredMessage", String.class, "");
        container.addContainerProperty("width", SizeValue.class, new SizeValue(""));
        container.addContainerProperty("mask", String.class, "");
        container.addContainerProperty("valueMode", String.class, "");
        container.addContainerProperty("rows", Integer.class, null);
        container.addContainerProperty("cols", Integer.class, null);
        container.addContainerProperty("maxLength", Integer.class, null);
        container.addContainerProperty("tabIndex", Integer.class, null);
        container.addContainerProperty("dateFormat", String.class, "");
        container.addContainerProperty("resolution", String.class, "");
        container.addContainerProperty("showSeconds", Boolean.class, false);

        container.addContainerProperty("link", Boolean.class, false);
        container.addContainerProperty("linkScreen", String.class, "");
        container.addContainerProperty("linkScreenOpenType", Screen.OpenType.class, null);
        container.addContainerProperty("linkInvoke", String.class, "");

        container.addContainerProperty("custom", Boolean.class, false);
        container.addContainerProperty("generator", String.class, "");
        container.addContainerProperty("visible", Boolean.class, true);
        container.addContainerProperty("editable", Boolean.class, true);
        container.addContainerProperty("optionsDatasource", String.class, "");
        container.addContainerProperty("datasource", String.class, "");
        container.addContainerProperty("required", Boolean.class, false);
        container.addContainerProperty("validator", ValidatorValue.class, null);
        container.addContainerProperty("other", String.class, "");
        // Holds the FieldGroupColumn or FieldGroupField model of the row, which writeItem later
        // fills in place.
        container.addContainerProperty("_ITEM_", ValueModel.class, null);

        container.addContainerProperty("flex", String.class, "");
        container.addContainerProperty("fieldCaptionWidth", String.class, "");
        container.addContainerProperty("contextHelpText", String.class, "");
        container.addContainerProperty("contextHelpTextHtmlEnabled", Boolean.class, false);
        container.addContainerProperty("inputPrompt", String.class, "");

        // Only the name column and the actions column are shown. All other attributes are edited
        // in the form of the selected row.
        table.setVisibleColumns(propertyIdentifier(), "_ACTIONS_");
        table.setColumnHeaders(propertyIdentifier(), "");

        table.setColumnWidth("_ACTIONS_", 28);
        table.setColumnWidth(propertyIdentifier(), 190);

        // The container must exist with all its properties before setValue, because readColumn and
        // readField write into those properties.
        setValue(value);

        TreeTable treeTable = (TreeTable) table;
        // Every column starts expanded, so its fields show at once.
        for (Object rootItemId : treeTable.getItemIds()) {
            treeTable.setCollapsed(rootItemId, false);
        }

        // Selecting the first row, if any, opens its properties form.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }

        editorInitialized = true;
    }

    /**
     * Builds a new FieldsValue with two levels: each root row becomes a child of the result, and
     * each child row becomes a child of that model, in container order. Group-level properties are
     * copied from the field's current value, so only the children are rebuilt. Each model is the
     * object held in the row's "_ITEM_" property, filled in place by writeItem.
     */
    protected FieldsValue buildValue() {
        FieldsValue result = new FieldsValue();
        HierarchicalContainerEx containerEx = (HierarchicalContainerEx) container;

        if (field.getValue() instanceof FieldsValue) {
            FieldsValue prevValue = (FieldsValue) field.getValue();
            result.getProperties().putAll(prevValue.getProperties());
        }

        for (Object itemId : containerEx.rootItemIds()) {
            Item item = containerEx.getItem(itemId);
            ValueModel model = writeItem(item);
            result.getChildren().add(model);

            Collection children = containerEx.getChildren(itemId);
            if (children != null) {
                for (Object childId : children) {
                    Item childItem = containerEx.getItem(childId);
                    ValueModel childModel = writeItem(childItem);
                    model.getChildren().add(childModel);
                }
            }
        }

        return result;
    }

    /**
     * Loads a FieldsValue into the container. A null value leaves the table empty. Ids are handed
     * out in order: with two columns holding two fields and one field, the rows get column 0,
     * fields 1 and 2, column 3 and field 4. Children that are neither columns nor fields are
     * skipped.
     */
    private void setValue(FieldsValue value) {
        container.removeAllItems();
        if (value == null) return;
        this.ancestorValue = value.getAncestorModel();

        int nextItemId = 0;

        List<FieldGroupColumn> columns = new ArrayList<>();
        List<FieldGroupField> fields = new ArrayList<>();

        for (ValueModel valueModel : value.getChildren()) {
            if (valueModel instanceof FieldGroupColumn) {
                columns.add(((FieldGroupColumn) valueModel));
            } else if (valueModel instanceof FieldGroupField) {
                fields.add(((FieldGroupField) valueModel));
            }
        }

        for (FieldGroupColumn column : columns) {
            int columnId = nextItemId++;
            readColumn(columnId, column);

            for (ValueModel columnField : column.getChildren()) {
                // Every child of a column is read as a field.
                FieldGroupField field = (FieldGroupField) columnField;
                nextItemId = readField(nextItemId, field, value, columnId);
            }
        }

        // When the value has both columns and root-level fields, a new column is added for those
        // fields. getNewId returns one more than the largest id, which here equals nextItemId, so
        // the column's id matches columnId. addNewColumn finds no root fields at this point,
        // because they are read only afterwards.
        Integer columnId = null;
        if (!fields.isEmpty() && !columns.isEmpty()) {
            columnId = nextItemId++;
            addNewColumn();
        }

        // columnId is still null when there are no columns, so the fields then become root rows.
        for (FieldGroupField field : fields) {
            nextItemId = readField(nextItemId, field, value, columnId);
        }
    }

    /**
     * A missing id, width, flex or caption width becomes an empty string, so the String properties
     * never hold null.
     */
    private void readColumn(int i, FieldGroupColumn fieldGroupColumn) {
        Item item = container.addItem(i);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), fieldGroupColumn);
        FormHelper.setPropertyValue(item.getItemProperty("id"), nullToEmpty(fieldGroupColumn.getId()));

        String widthValue = nullToEmpty((String) fieldGroupColumn.getPropertyValue("width"));
        Property widthProperty = item.getItemProperty("width");
        // disable editing width property for theme property
        widthProperty.setReadOnly(StringUtils.startsWith(widthValue, "theme://"));
        FormHelper.setPropertyValue(widthProperty, widthValue);

        FormHelper.setPropertyValue(item.getItemProperty("flex"),
                nullToEmpty((String) fieldGroupColumn.getPropertyValue("flex")));
        FormHelper.setPropertyValue(item.getItemProperty("fieldCaptionWidth"),
                nullToEmpty((String) fieldGroupColumn.getPropertyValue("fieldCaptionWidth")));
    }

    /**
     * Adds a field row under columnId, or at root level when columnId is null, and returns the
     * next free id, i + 1. Children are disallowed on the row, which marks it as a field for the
     * add and drop code.
     */
    private int readField(int i, FieldGroupField fieldGroupField, FieldsValue value, Integer columnId) {
        HierarchicalContainerEx containerEx = (HierarchicalContainerEx) container;
        Item item = containerEx.addItem(i);
        containerEx.setParent(i, columnId);
        containerEx.setChildrenAllowed(i, false);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), fieldGroupField);
        FormHelper.setPropertyValue(item.getItemProperty("id"), fieldGroupField.getId());

        if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup())) {
            FormHelper.setPropertyValue(item.getItemProperty("property"),
                    nullToEmpty((String) fieldGroupField.getPropertyValue("property")));
        }

        FormHelper.setPropertyValue(item.getItemProperty("caption"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("description"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("description")));
        FormHelper.setPropertyValue(item.getItemProperty("requiredMessage"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("requiredMessage")));

        String widthValue = nullToEmpty((String) fieldGroupField.getPropertyValue("width"));
        Property widthProperty = item.getItemProperty("width");
        // disable editing width property for theme property
        widthProperty.setReadOnly(StringUtils.startsWith(widthValue, "theme://"));
        FormHelper.setPropertyValue(widthProperty, widthValue);

        // Boolean.valueOf treats a missing attribute as false, so custom, showSeconds, link and
        // contextHelpTextHtmlEnabled default to false.
        FormHelper.setPropertyValue(item.getItemProperty("custom"),
                Boolean.valueOf((String) fieldGroupField.getPropertyValue("custom")));
        FormHelper.setPropertyValue(item.getItemProperty("generator"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("generator")));
        // Must run with the group's FieldsValue, because whether the attribute is mandatory
        // depends on the group-level datasource.
        initRequiredField(item, i, fieldGroupField, value);

        // visible and editable default to true. A missing or empty attribute gives true, "false"
        // gives false, and any other text also gives false through Boolean.valueOf.
        String visible = emptyToNull((String) fieldGroupField.getPropertyValue("visible"));
        FormHelper.setPropertyValue(item.getItemProperty("visible"), visible == null || Boolean.valueOf(visible));

        String editable = emptyToNull((String) fieldGroupField.getPropertyValue("editable"));
        FormHelper.setPropertyValue(item.getItemProperty("editable"), editable == null || Boolean.valueOf(editable));
        FormHelper.setPropertyValue(item.getItemProperty("optionsDatasource"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("optionsDatasource")));
        FormHelper.setPropertyValue(item.getItemProperty("datasource"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("datasource")));
        // Ints.tryParse turns an empty or non-numeric attribute into null, which the Integer
        // property holds as unset. "12" becomes 12, while "abc" and "" both become null.
        FormHelper.setPropertyValue(item.getItemProperty("cols"),
                Ints.tryParse(nullToEmpty((String) fieldGroupField.getPropertyValue("cols"))));
        FormHelper.setPropertyValue(item.getItemProperty("rows"),
                Ints.tryParse(nullToEmpty((String) fieldGroupField.getPropertyValue("rows"))));
        FormHelper.setPropertyValue(item.getItemProperty("maxLength"),
                Ints.tryParse(nullToEmpty((String) fieldGroupField.getPropertyValue("maxLength"))));
        FormHelper.setPropertyValue(item.getItemProperty("tabIndex"),
                Ints.tryParse(nullToEmpty((String) fieldGroupField.getPropertyValue("tabIndex"))));
        FormHelper.setPropertyValue(item.getItemProperty("mask"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("mask")));
        FormHelper.setPropertyValue(item.getItemProperty("valueMode"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("valueMode")));
        FormHelper.setPropertyValue(item.getItemProperty("dateFormat"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("dateFormat")));
        FormHelper.setPropertyValue(item.getItemProperty("resolution"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("resolution")));
        FormHelper.setPropertyValue(item.getItemProperty("showSeconds"),
                Boolean.valueOf((String) fieldGroupField.getPropertyValue("showSeconds")));

        FormHelper.setPropertyValue(item.getItemProperty("link"),
                Boolean.valueOf((String) fieldGroupField.getPropertyValue("link")));

        FormHelper.setPropertyValue(item.getItemProperty("linkScreen"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("linkScreen")));

        FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"),
                nullToEmpty((String) fieldGroupField.getPropertyValue("linkInvoke")));

        String openTypeValue = (String) fieldGroupField.getPropertyValue("linkScreenOpenType");
        // Set directly on the property. Screen.OpenType.fromId converts the stored string, and the
        // form's combo box shows the result.
        item.getItemProperty("linkScreenOpenType").setValue(Screen.OpenType.fromId(openTypeValue));

        // The validator is kept as a child model of the field rather than as an attribute.
        ValidatorValue validator = getValidator(fieldGroupField);
        FormHelper.setPropertyValue(item.getItemProperty("validator"), validator);

        FormHelper.setPropertyValue(item.getItemProperty("other"), readOtherAttributes(fieldGroupField));

        if (BaseProjectVersions.platform_6_8_plus(project.getBaseProjectsGroup())) {
            FormHelper.setPropertyValue(item.getItemProperty("contextHelpText"),
                    nullToEmpty((String) fieldGroupField.getPropertyValue("contextHelpText")));
            FormHelper.setPropertyValue(item.getItemProperty("contextHelpTextHtmlEnabled"),
                    Boolean.valueOf((String) fieldGroupField.getPropertyValue("contextHelpTextHtmlEnabled")));
        }

        if (BaseProjectVersions.platform_6_9_plus(project.getBaseProjectsGroup())) {
            FormHelper.setPropertyValue(item.getItemProperty("inputPrompt"),
                    nullToEmpty((String) fieldGroupField.getPropertyValue("inputPrompt")));
        }

        return ++i;
    }

    /**
     * True only if the group-level "datasource" attribute names one of the screen's datasources,
     * that datasource has an entity, and the entity's attribute for the field's property id is
     * mandatory. A blank datasource id, an unknown datasource, a missing entity or a missing
     * attribute all give false.
     */
    private boolean isMandatoryItem(FieldsValue value, FieldGroupField fieldGroupField) {
        String dsId = (String) value.getPropertyValue("datasource");
        if (isBlank(dsId)) {
            return false;
        }

        Datasource datasource = null;
        // Only the list returned by screen.getDatasources is searched. The first datasource whose
        // id equals dsId wins.
        for (Datasource ds : screen.getDatasources()) {
            if (ds.getId().equals(dsId)) {
                datasource = ds;
                break;
            }
        }

        if (datasource == null) {
            return false;
        }

        Entity entity = datasource.getEntity();
        if (entity != null) {
            EntityAttribute attr = entity.getAttribute(fieldGroupField.getPropertyId());
            return attr != null && attr.isMandatory();
        }

        return false;
    }

    /**
     * The read-only flag is cleared first so a value can be written even if the property was
     * locked before. A mandatory attribute forces true and locks the checkbox, and writeItem then
     * leaves "required" out. Otherwise the stored attribute is used, and a missing one means
     * false.
     */
    private void initRequiredField(Item item, int i, FieldGroupField fieldGroupField, FieldsValue value) {
        Property requiredProperty = item.getItemProperty("required");
        requiredProperty.setReadOnly(false);

        if (isMandatoryItem(value, fieldGroupField)) {
            FormHelper.setPropertyValue(requiredProperty, true);
            requiredProperty.setReadOnly(true);
        } else {
            FormHelper.setPropertyValue(
                    requiredProperty, Boolean.valueOf((String) fieldGroupField.getPropertyValue("required")));
        }
    }

    /**
     * Returns the first ValidatorValue among the model's children, or null if there is none.
     */
    private ValidatorValue getValidator(ValueModel model) {
        for (ValueModel child : model.getChildren()) {
            if (child instanceof ValidatorValue) return (ValidatorValue) child;
        }

        return null;
    }

    /**
     * When commitFields fails, the window stays open with the offending row selected. Otherwise
     * the rebuilt value is written into the edited field and the window closes.
     */
    @Override
    protected void commit() {
        if (!commitFields()) {
            return;
        }

        FormHelper.setPropertyValue(field, buildValue());
        close();
    }

    @Override
    protected boolean commitFields() {
        // On 6.5+ each cached field form must have an id or a property. The first form with both
        // blank is selected, a notification is shown, and the commit stops. Column forms have no
        // property field and so are skipped. Only forms opened in this session are in the
        // properties map.
        if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup())) {
            // check that id or property is filled
            for (Map.Entry<Integer, StudioForm> entry : properties.entrySet()) {
                StudioFieldGroup fieldGroup = entry.getValue().getFieldGroup();
                Field<?> idField = fieldGroup.getField("id");
                Field<?> propertyField = fieldGroup.getField("property");

                if (idField != null && propertyField != null) {
                    String idValue = (String) idField.getValue();
                    String propertyValue = (String) propertyField.getValue();

                    if (isBlank(idValue) && isBlank(propertyValue)) {
                        table.setValue(newHashSet(entry.getKey()));
                        app.showWrapNotification(msg.get("FieldGroupFieldsEditor.chooseIdOrProperty"));
                        return false;
                    }
                }
            }
        }

        return super.commitFields();
    }

    /**
     * Writes the row's item back into its model and returns that same model. A column loses all
     * its properties and children first, because buildValue adds its field models back. A field
     * loses only its properties, so an existing validator child stays in place.
     */
    @Override
    protected ValueModel writeItem(Item item) {
        Object model = item.getItemProperty("_ITEM_").getValue();
        if (model instanceof FieldGroupColumn) {
            FieldGroupColumn column = (FieldGroupColumn) model;

            column.getProperties().clear();
            column.getChildren().clear();

            writeProperty("id", item, column, null);

            // A SizeValue with a non-blank presentation value is written as that value. A null
            // width or SIZE_AUTO removes the attribute. Any other value is written as its string
            // form, and an empty string becomes null.
            Object widthValue = item.getItemProperty("width").getValue();
            String stringWidthValue = emptyToNull(ObjectUtils.toString(widthValue));
            if (widthValue instanceof SizeValue && isNotBlank(((SizeValue) widthValue).getPresentationValue())) {
                stringWidthValue = ((SizeValue) widthValue).getPresentationValue();
            } else if (widthValue == null || (widthValue instanceof SizeValue && SIZE_AUTO.equals(widthValue))) {
                stringWidthValue = null;
            }
            column.setPropertyValue("width", stringWidthValue);
            writeProperty("flex", item, column, null);

            Object captionWidthValue = item.getItemProperty("fieldCaptionWidth").getValue();
            String stringCaptionWidthValue = emptyToNull(ObjectUtils.toString(captionWidthValue));
            // An empty caption width, or SIZE_AUTO, removes the attribute.
            if (captionWidthValue == null || (captionWidthValue instanceof SizeValue && SIZE_AUTO.equals(captionWidthValue))) {
                stringCaptionWidthValue = null;
            }
            column.setPropertyValue("fieldCaptionWidth", stringCaptionWidthValue);
        } else if (model instanceof FieldGroupField) {
            FieldGroupField field = (FieldGroupField) model;

            field.getProperties().clear();

            // The id is always copied as it is. The property is written only on 6.5+, which
            // matches readField reading it only there.
            field.setPropertyValue("id", item.getItemProperty("id").getValue());

            if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup())) {
                field.setPropertyValue("property", item.getItemProperty("property").getValue());
            }

            writeProperty("caption", item, field, null);
            writeProperty("description", item, field, null);
            writeProperty("requiredMessage", item, field, null);

            Object value = item.getItemProperty("width").getValue();
            String widthValue = emptyToNull(ObjectUtils.toString(value));
            if (value instanceof SizeValue && isNotBlank(((SizeValue) value).getPresentationValue())) {
                widthValue = ((SizeValue) value).getPresentationValue();
            } else if (value == null || (value instanceof SizeValue && SIZE_AUTO.equals(value))) {
                widthValue = null;
            }
            field.setPropertyValue("width", widthValue);

            writeProperty("custom", item, field, false);
            writeProperty("generator", item, field, null);

            // A locked "required" property means the datasource attribute is mandatory, and then
            // no explicit required attribute is written.
            if (!item.getItemProperty("required").isReadOnly()) {
                writeProperty("required", item, field, false);
            }

            writeProperty("visible", item, field, true);
            writeProperty("editable", item, field, true);
            writeProperty("optionsDatasource", item, field, null);

            writeProperty("datasource", item, field, null);

            writeProperty("mask", item, field, null);
            writeProperty("valueMode", item, field, null);
            writeProperty("rows", item, field, null);
            writeProperty("cols", item, field, null);
            writeProperty("maxLength", item, field, null);
            writeProperty("tabIndex", item, field, null);

            writeProperty("dateFormat", item, field, null);
            writeProperty("resolution", item, field, null);
            writeProperty("showSeconds", item, field, false);

            writeProperty("link", item, field, false);
            writeProperty("linkScreen", item, field, null);
            writeProperty("linkInvoke", item, field, null);
            writeProperty("linkScreenOpenType", item, field, null);

            writeProperty("contextHelpText", item, field, null);
            writeProperty("contextHelpTextHtmlEnabled", item, field, false);
            writeProperty("inputPrompt", item, field, null);

            // The row's validator is added only when the model has no ValidatorValue child yet.
            ValidatorValue validator = (ValidatorValue) item.getItemProperty("validator").getValue();
            if (validator != null && (getValidator(field) == null)) {
                field.getChildren().add(validator);
            }

            String parseOtherField = (String) item.getItemProperty("other").getValue();
            writeOtherAttributes(parseOtherField, field);
        } else {
            throw new IllegalArgumentException("Invalid item");
        }

        return (ValueModel) model;
    }

    /**
     * Opens a ValidatorEditor for the row's current validator. The window is shown only when
     * editValidator returns true. The close listener copies a non-null result back into the row's
     * "validator" property, and writeItem picks it up from there.
     */
    private ObjectPropertyHandler createValidatorHandler(final Item item) {
        return new ObjectPropertyHandler() {
            @Override public void editProperty(Object value, Field field) {
                ValidatorValue validatorValue = (ValidatorValue) item.getItemProperty("validator").getValue();
                final ValidatorEditor editor = new ValidatorEditor(app);
                if (editor.editValidator(validatorValue)) {
                    app.addWindow(editor);
                    editor.focus();
                }
                editor.addCloseListener(new Window.CloseListener() {
                    @Override public void windowClose(Window.CloseEvent e) {
                        ValidatorValue result = editor.getValue();
                        if (result != null) {
                            FormHelper.setPropertyValue(item.getItemProperty("validator"), result);
                        }
                    }
                });
            }
        };
    }

    /**
     * Fills the picker's popup with datasource ids. The list is attached only when the "selectDs"
     * action button is a PopupButton, which SelectDsAction asks for through setPopup(true). The
     * list size lets initListSelect show the no-datasources message.
     */
    protected void initDatasource(AbstractPickerField propertyField, boolean onlyCollection) {
        final ListSelect listSelect = createListSelect(onlyCollection);
        Button selectDsBtn = propertyField.getActionButton("selectDs");
        if (selectDsBtn instanceof PopupButton)
            initListSelect(propertyField, (PopupButton) selectDsBtn,
                    listSelect, listSelect.size(), msg.get("noSuitableDatasources"));
    }

    protected void initDatasource(PropertyField propertyField, boolean onlyCollection) {
        final ListSelect listSelect = createListSelect(onlyCollection);
        initListSelect(propertyField, propertyField.getPopupButton(),
                listSelect, listSelect.size(), msg.get("noSuitableDatasources"));
    }

    /**
     * Lists the ids of all screen datasources. When onlyCollection is true, datasources that are
     * not collections are skipped. A null choice is not allowed, so picking from the popup always
     * gives a datasource id.
     */
    private ListSelect createListSelect(boolean onlyCollection) {
        ListSelect listSelect = new ListSelect();
        listSelect.setImmediate(true);
        listSelect.setNullSelectionAllowed(false);
        for (Datasource datasource : screen.getAllDatasources()) {
            if (onlyCollection && !datasource.isCollection()) continue;
            listSelect.addItem(datasource.getId());
        }
        return listSelect;
    }

    /**
     * Returns one more than the largest Integer item id, starting from 0. An empty container gives
     * 1, and ids {0, 3, 5} give 6. Gaps left by removed rows are not filled.
     */
    private Integer getNewId() {
        int maxId = 0;
        for (Object itemId : container.getItemIds()) {
            maxId = Math.max(maxId, (Integer) itemId);
        }

        return maxId + 1;
    }

    /**
     * Places the new field next to the selection. If any root rows are selected, the last selected
     * column by root order becomes the parent, and selected root fields set the insert index after
     * the highest of them. If not, the parent is the column of the selected field in the last
     * column, and the new field goes after the highest selected field in that column. Example:
     * column C has [a, b, c] and b is selected, so idx becomes 1, then 2, and the new field is
     * moved to position 2, right after b. With no selection it stays a root row at the end.
     */
    private void addNewField() {
        HierarchicalContainerEx containerEx = (HierarchicalContainerEx) container;

        Integer newId = getNewId();
        Item item = containerEx.addItem(newId);
        FieldGroupField fieldValue = new FieldGroupField();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), fieldValue);

        Object parentId = null;
        Set selected = (Set) table.getValue();
        int idx = -1;
        List roots = new ArrayList<>(containerEx.rootItemIds());
        Set selectedRoots = new HashSet<>(selected);
        selectedRoots.retainAll(roots);

        if (!(selectedRoots.isEmpty())) {
            for (Object selectedId : selectedRoots) {
                if (containerEx.areChildrenAllowed(selectedId) &&
                        (parentId == null || roots.indexOf(selectedId) > roots.indexOf(parentId))) {
                    parentId = selectedId;
                } else if (!containerEx.areChildrenAllowed(selectedId)) {
                    int oIdx = roots.indexOf(selectedId);
                    if (oIdx > idx) {
                        idx = oIdx;
                    }
                }
            }
        } else {
            for (Object selectedId : selected) {
                Object parent = containerEx.getParent(selectedId);
                List children = new ArrayList<>(containerEx.getChildren(parent));
                int oIdx = children.indexOf(selectedId);
                if (parentId == null || roots.indexOf(parent) > roots.indexOf(parentId)) {
                    parentId = parent;
                    idx = oIdx;
                } else if (Objects.equals(parentId, parent)){
                    if (oIdx > idx) {
                        idx = oIdx;
                    }
                }
            }
        }

        containerEx.setParent(newId, parentId);
        // Disallowing children marks the row as a field for the other tree operations.
        containerEx.setChildrenAllowed(newId, false);
        // An idx of -1 becomes 0 and no move happens, so a field added under a selected column, or
        // with nothing selected, keeps the last position.
        if (++idx > 0) {
            containerEx.moveItemTo(newId, idx);
        }
        selectNewItem(item);
    }

    /**
     * A new column first absorbs every root-level field, so fields and columns never sit side by
     * side at root level. If there are no root fields, the column is moved right after the last
     * selected column, or after the column of the selected field in the last column. Example:
     * roots [C0, C1, C2] with a field of C1 selected gives idx 1, and the column moves to position
     * 2. With nothing selected, indexOf(null) is -1 and the column stays at the end.
     */
    private Item addNewColumn() {
        HierarchicalContainerEx containerEx = (HierarchicalContainerEx) container;

        Integer newId = getNewId();
        Item item = containerEx.addItem(newId);
        FieldGroupColumn columnValue = new FieldGroupColumn();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), columnValue);

        Set rootFields = (Set) containerEx.rootItemIds().stream()
                .filter(rootId -> !containerEx.areChildrenAllowed(rootId))
                .collect(Collectors.toSet());

        if (!rootFields.isEmpty()) {
            rootFields.forEach(rootId -> containerEx.setParent(rootId, newId));
        } else {
            Object parentId = null;

            Set selected = (Set) table.getValue();
            List roots = new ArrayList<>(containerEx.rootItemIds());
            Set selectedRoots = new HashSet<>(selected);
            selectedRoots.retainAll(roots);

            if (!(selectedRoots.isEmpty())) {
                for (Object selectedId : selectedRoots) {
                    if (containerEx.areChildrenAllowed(selectedId) &&
                            (parentId == null || roots.indexOf(selectedId) > roots.indexOf(parentId)))
                        parentId = selectedId;
                }
            } else {
                for (Object selectedId : selected) {
                    Object parent = containerEx.getParent(selectedId);
                    if (parentId == null || roots.indexOf(parent) > roots.indexOf(parentId)) {
                        parentId = parent;
                    }
                }
            }

            List rootIds = new ArrayList<>(containerEx.rootItemIds());
            int idx = rootIds.indexOf(parentId);
            if (idx != -1) {
                containerEx.moveItemTo(newId, ++idx);
            }
        }
        TreeTable treeTable = (TreeTable) table;
        // New columns start expanded, so fields moved into them stay visible.
        treeTable.setCollapsed(newId, false);

        return item;
    }

    @Override
    protected void removeItems() {
        // Selected rows are split by model type, and any row that is not a column is removed as a
        // field. Fields go first, so a selected field inside a selected column is gone before that
        // column's remaining children are moved. sanitizeSelection then drops any ids no longer in
        // the container from the table's selection.
        final Object selected = table.getValue();
        if (selected instanceof Set) {
            final Set<Object> columns = new HashSet<>();
            final Set<Object> fields = new HashSet<>();
            ((Set) selected).forEach(selectedItemId -> {
                Object model = container.getItem(selectedItemId)
                        .getItemProperty("_ITEM_").getValue();
                if (model instanceof FieldGroupColumn) {
                    columns.add(selectedItemId);
                } else {
                    fields.add(selectedItemId);
                }
            });
            fields.forEach(this::removeField);
            columns.forEach(this::removeColumn);

            table.sanitizeSelection();
        }
    }

    /**
     * Moves the selection before the row goes: to the previous sibling, else to the next one. If
     * the field was alone in its column, it moves to the next column when that column is first,
     * else to the last field of the column above, or to that column itself when it has no fields.
     */
    private void removeField(Object itemId) {
        // Also drops the row's cached form from properties, so a later row with a reused id gets a
        // fresh form.
        HierarchicalContainerEx containerEx = (HierarchicalContainerEx) container;

        Object idToSelect = null;

        List roots = new ArrayList<>(containerEx.rootItemIds());
        Object parentId = containerEx.getParent(itemId);
        if (parentId == null) {
            int idx = roots.indexOf(itemId);
            if (idx != 0) {
                idToSelect = roots.get(idx - 1);
            } else if (roots.size() > 1) {
                idToSelect = roots.get(1);
            }
        } else {
            List children = new ArrayList<>(containerEx.getChildren(parentId));
            int idx = children.indexOf(itemId);
            if (idx != 0) {
                idToSelect = children.get(idx - 1);
            } else if (children.size() > 1) {
                idToSelect = children.get(1);
            } else if (roots.size() > 1) {
                int parentIdx = roots.indexOf(parentId);
                if (parentIdx == 0) {
                    idToSelect = roots.get(1);
                } else {
                    Collection prevChildren = containerEx.getChildren(roots.get(parentIdx - 1));
                    if (prevChildren == null || prevChildren.isEmpty()) {
                        idToSelect = roots.get(parentIdx - 1);
                    } else {
                        List prevChildrenList = new ArrayList<>(prevChildren);
                        idToSelect = prevChildrenList.get(prevChildrenList.size() - 1);
                    }
                }
            }
        }

        // The new row is selected before removal, so the selection never points at a row that no
        // longer exists.
        table.select(idToSelect);

        containerEx.removeItem(itemId);
        properties.remove(itemId);
    }

    /**
     * Moves the column's fields to the previous column, or to the next one when this is the first
     * column, and selects that column. HierarchicalContainer.setParent appends, so the moved
     * fields follow the existing ones. Example: removing C1 from [C0, C1, C2] moves its fields to
     * the end of C0. When this is the only column, its fields become root rows and the first of
     * them is selected.
     */
    private void removeColumn(Object itemId) {
        HierarchicalContainerEx containerEx = (HierarchicalContainerEx) container;

        List roots = new ArrayList<>(containerEx.rootItemIds());
        Object newParentId = null;
        if (roots.size() > 1) {
            int idx = roots.indexOf(itemId);
            if (idx == 0) {
                newParentId = roots.get(1);
            } else {
                newParentId = roots.get(idx - 1);
            }
        }

        Object idToSelect = null;
        if (newParentId != null) {
            idToSelect = newParentId;
        } else if (containerEx.getChildren(itemId) != null) {
            idToSelect = containerEx.getChildren(itemId).iterator().next();
        }

        table.select(idToSelect);

        // An effectively final copy of newParentId, so the lambda can use it.
        Object finalParent = newParentId;
        if (containerEx.getChildren(itemId) != null) {
            List children = new ArrayList<>(containerEx.getChildren(itemId));
            children.forEach(childId -> containerEx.setParent(childId, finalParent));
        }

        containerEx.removeItem(itemId);
        properties.remove(itemId);
    }

    @Override
    protected void initDropHandler() {
        // MULTIROW lets several selected rows be dragged together. The drop handler moves them as
        // a block.
        table.setDragMode(Table.TableDragMode.MULTIROW);
        table.setDropHandler(getDropHandler());
    }

    @Override
    protected DropHandler getDropHandler() {
        return new DropHandler() {

            @Override
            public void drop(DragAndDropEvent event) {
                AbstractSelect.AbstractSelectTargetDetails dropData =
                        ((AbstractSelect.AbstractSelectTargetDetails) event.getTargetDetails());

                DataBoundTransferable transferable = (DataBoundTransferable) event.getTransferable();

                HierarchicalContainerEx containerEx = (HierarchicalContainerEx) container;

                Object sourceItemId = transferable.getItemId();
                Object targetItemId = dropData.getItemIdOver();
                List roots = new ArrayList<>(containerEx.rootItemIds());
                Object parentId = containerEx.getParent(sourceItemId);
                Set<Object> selected = (Set<Object>) table.getValue();
                // Siblings are the rows under the source's parent, or the root rows for a root
                // source. Sibling indexes key the moved rows.
                List siblings = parentId == null ? roots : new ArrayList<>(containerEx.getChildren(parentId));
                TreeMap<Integer, Object> sourceItems;

                // Dragging one row of a larger selection moves all selected rows. The TreeMap
                // orders them by sibling index, so they keep their relative order. The accept
                // criterion only lets through selections that share one parent, so the keys are
                // distinct. The source becomes the first selected row.
                if (selected.size() > 1 && selected.contains(sourceItemId)) {
                    sourceItems = selected.stream().collect(Collectors.toMap(siblings::indexOf, selectedItemId -> selectedItemId,
                            (first, second) -> {
                                throw new IllegalStateException(String.format("Duplicate key %s", first));
                            },
                            TreeMap::new));
                    sourceItemId = sourceItems.firstEntry().getValue();
                } else {
                    sourceItems = new TreeMap<>();
                    sourceItems.put(siblings.indexOf(sourceItemId), sourceItemId);
                }

                // Reorders among root rows. BOTTOM means after the target. When moving down, the
                // index is lowered by one and stays fixed, because each earlier move shifts the
                // target up. Example: roots [A, B, C, D], with A and B dropped at the bottom of C.
                // targetIdx is 2 + 1 = 3, which becomes 2 with increment 0, so A and then B are
                // each moved to index 2.
                if (parentId == null) {
                    int sourceIdx = roots.indexOf(sourceItemId);
                    int targetIdx = roots.indexOf(targetItemId);
                    int increment = 1;
                    if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())) {
                        targetIdx++;
                    }

                    if (sourceIdx < targetIdx) {
                        targetIdx--;
                        increment = 0;
                    }

                    for (Object id : sourceItems.values()) {
                        containerEx.moveItemTo(id, targetIdx);
                        targetIdx = targetIdx + increment;
                    }
                } else if (containerEx.getParent(targetItemId) == null) {
                    if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())) {
                        if (parentId != targetItemId) {
                            int targetIdx = 0;
                            for (Object id : sourceItems.values()) {
                                containerEx.setParent(id, targetItemId);
                                containerEx.moveItemTo(id, targetIdx++);
                            }
                        }
                    } else if (VerticalDropLocation.TOP.equals(dropData.getDropLocation())) {
                        int parentIdx = roots.indexOf(parentId);
                        int targetIdx = roots.indexOf(targetItemId);

                        if (targetIdx > 0) {
                            for (Object id : sourceItems.values()) {
                                if (targetIdx - 1 != parentIdx) {
                                    containerEx.setParent(id, roots.get(targetIdx - 1));
                                } else {
                                    containerEx.moveItemTo(id, containerEx.getChildren(parentId).size() - 1);
                                }
                            }
                        }
                    } else if (VerticalDropLocation.MIDDLE.equals(dropData.getDropLocation())) {
                        if (parentId != targetItemId) {
                            for (Object id : sourceItems.values()) {
                                containerEx.setParent(id, targetItemId);
                            }
                        }
                    }
                } else if (containerEx.getParent(targetItemId) != parentId) {
                    Object targetParentId = containerEx.getParent(targetItemId);

                    List children = new ArrayList<>(containerEx.getChildren(targetParentId));
                    int targetIdx = children.indexOf(targetItemId);
                    if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())) {
                        targetIdx++;
                    }

                    for (Object id : sourceItems.values()) {
                        containerEx.setParent(id, targetParentId);
                        containerEx.moveItemTo(id, targetIdx++);
                    }
                } else {
                    // A reorder inside the same column, using the same index arithmetic as the
                    // root-level case.
                    List children = new ArrayList<>(containerEx.getChildren(parentId));
                    int sourceIdx = children.indexOf(sourceItemId);
                    int targetIdx = children.indexOf(targetItemId);
                    int increment = 1;
                    if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())) {
                        targetIdx++;
                    }

                    if (sourceIdx < targetIdx) {
                        targetIdx--;
                        increment = 0;
                    }

                    for (Object id : sourceItems.values()) {
                        containerEx.moveItemTo(id, targetIdx);
                        targetIdx = targetIdx + increment;
                    }
                }

                // A single moved row is selected again. Multi-row selections stay as they were.
                if (sourceItems.size() == 1) {
                    table.setValue(sourceItems.values());
                }
            }

            @Override
            public AcceptCriterion getAcceptCriterion() {
                // HierarchicalRelativeCriterion decides acceptance on the server, and it is
                // attached to the AutoScrollOnTable criterion that is returned.
                ServerSideCriterion criterion = new HierarchicalRelativeCriterion();
                AutoScrollOnTable autoScrollOnTable = new AutoScrollOnTable();
                autoScrollOnTable.setServerSideCriterion(criterion);
                return autoScrollOnTable;
            }
        };
    }

    @Override
    public void handleNewItemShortcut() {
        addNewField();
    }

    private class HierarchicalRelativeCriterion extends ServerSideCriterion {
        @Override
        public boolean accept(DragAndDropEvent dragEvent) {
            HierarchicalContainerEx containerEx = (HierarchicalContainerEx) container;
            if (dragEvent.getTransferable().getSourceComponent() != table
                    || !(dragEvent.getTransferable() instanceof DataBoundTransferable)) {
                return false;
            }

            DataBoundTransferable transferable = (DataBoundTransferable) dragEvent.getTransferable();
            AbstractSelect.AbstractSelectTargetDetails dropData =
                    ((AbstractSelect.AbstractSelectTargetDetails) dragEvent.getTargetDetails());

            Object targetItemId = dropData.getItemIdOver();
            Object sourceItemId = transferable.getItemId();

            Set selected = (Set) table.getValue();

            // For a multi-row drag, a target inside the selection is refused, and so is a
            // selection whose rows have different parents. The string marker stands for root level
            // in the parent set.
            if (selected.size() > 1 && selected.contains(sourceItemId)) {
                if (selected.contains(targetItemId)) {
                    return false;
                }

                Set<Object> parents = new HashSet<>();
                String noParent = "null";

                for (Object selectedId : selected) {
                    Object parent = containerEx.getParent(selectedId);
                    if (parent != null) {
                        parents.add(parent);
                    } else {
                        parents.add(noParent);
                    }
                }

                if (parents.size() > 1) {
                    return false;
                }
            }

            // A MIDDLE drop is refused over empty space or onto a field, because fields cannot
            // hold children. It is also refused when dragging a column, so columns are never
            // nested.
            if (VerticalDropLocation.MIDDLE.equals(dropData.getDropLocation()) &&
                    (targetItemId == null || containerEx.getItem(targetItemId).getItemProperty("_ITEM_").getValue() instanceof FieldGroupField
                            || containerEx.getItem(sourceItemId).getItemProperty("_ITEM_").getValue() instanceof FieldGroupColumn)) {
                return false;
            }

            if (!sourceItemId.equals(targetItemId) && targetItemId != null) {
                // A root row cannot be dropped among the fields inside a column.
                if (containerEx.getParent(sourceItemId) == null && containerEx.getParent(targetItemId) != null) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Only marks the "selectDs" button as a popup. The popup filled by initDatasource does the
     * selecting, so the click itself does nothing.
     */
    private static class SelectDsAction extends AbstractPickerField.Action {
        public SelectDsAction() {
            super("selectDs");
            setPopup(true);
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
            // do nothing, button.popup will open popup
        }
    }

    /**
     * Creates a collection datasource for the row's association attribute and puts its id into the
     * picker. The attribute comes from the row's property identifier, so on 6.5+ it is the
     * property value. It stops with a notification when the name is blank, the entity is unknown,
     * the attribute is missing, the attribute is not an entity type, or the datasource name is
     * taken.
     */
    private class CreateOptionDsAction extends AbstractPickerField.Action {

        private Item item;

        public CreateOptionDsAction(Item item) {
            super("createOptionDs");
            this.item = item;
            setIcon(PLUS);
            setDescription(msg.get("CreateOptionDsAction.caption"));
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
            String itemId = ObjectUtils.toString(item.getItemProperty(propertyIdentifier()).getValue());
            if (isBlank(itemId)) {
                app.showWrapNotification(msg.get("CreateOptionDsAction.emptyId")); return;
            }
            if (entity == null) {
                app.showWrapNotification(msg.get("CreateOptionDsAction.entityNotFound")); return;
            }
            EntityAttribute attribute = entity.getAttributeEx(itemId);
            if (attribute == null) {
                app.showWrapNotification(msg.format("CreateOptionDsAction.attrNotFound", itemId, entity.getFqn())); return;
            }
            if (!(attribute.getType() instanceof Entity)) {
                app.showWrapNotification(msg.format("CreateOptionDsAction.attrNotAssociation", itemId)); return;
            }
            Entity attrTypeEntity = (Entity) attribute.getType();

            // The picker's current text is used as the name when it is present. Otherwise the name
            // is pluralForm of the attribute name followed by "Ds".
            String currentValue = pickerField.getValue();
            String dsName = ObjectUtils.toString(currentValue, null);
            if (isBlank(dsName)) {
                dsName = StudioUtils.pluralForm(itemId, null) + "Ds";
            }

            if (!checkExistDs(dsName)) {
                app.showWrapNotification(msg.format("CreateOptionDsAction.dsAlreadyExist", dsName)); return;
            }

            // The new datasource loads every instance of the attribute's entity with the
            // "_minimal" view. It is added to the screen's own datasource list, and the picker's
            // popup is then rebuilt so it shows up.
            final Datasource optionDs = new Datasource("collectionDatasource");
            optionDs.setEntity(attrTypeEntity);
            optionDs.setEntityClassName(attrTypeEntity.getFqn());
            optionDs.setId(dsName);
            optionDs.setViewName("_minimal");
            optionDs.setQuery("select e from " + attrTypeEntity.getName() + " e");
            screen.getDatasources().add(optionDs);

            pickerField.setValue(dsName);
            initDatasource(pickerField, true);

            app.showWrapNotification(msg.format("CreateOptionDsAction.dsWasCreated", dsName));
        }

        /**
         * Returns true when no screen datasource id matches dsName ignoring case, which means the
         * name is free.
         */
        private boolean checkExistDs(String dsName) {
            for (Datasource datasource : screen.getAllDatasources()) {
                if (dsName.equalsIgnoreCase(datasource.getId())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Resolves or creates the generator method for the field. idField is the autocomplete field,
     * which is "property" on 6.5+ and "id" before. On 6.5+ the row's "id" value serves as a
     * fallback name.
     */
    private class FieldGeneratorNavigateAction implements NavigateTextField.NavigateAction {

        private NavigateTextField generatorField;
        private PropertyField idField;
        private Item item;

        public FieldGeneratorNavigateAction(NavigateTextField generatorField, PropertyField idField, Item item) {
            this.generatorField = generatorField;
            this.idField = idField;
            this.item = item;
        }

        @Override
        public CodeNavigator.Context navigate(String currentValue) {
            String fieldId = idField.getValue();
            boolean platform_6_5_plus = BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup());
            String propertyValue = null;

            if (platform_6_5_plus) {
                Property idProperty = item.getItemProperty("id");

                if (idProperty != null) {
                    propertyValue = (String) idProperty.getValue();
                }
            }

            // Navigation needs some name to build the method from, so with both values blank it
            // stops with a notification.
            if (isBlank(fieldId) && isBlank(propertyValue)) {
                app.showWrapNotification(msg.get("FieldGroupFieldsEditor.chooseIdOrProperty"));
                return null;
            }

            String methodName = generatorField.getValue();
            // An empty generator gets a derived method name, which is also written into the field.
            // Example: a field named orderDate whose converted identifier is orderDate gives
            // generateOrderDateField.
            if (isBlank(methodName)) {
                String processedFieldId = Studio.convertToJavaIdentifier(
                        isNotBlank(fieldId) ? fieldId : propertyValue);
                methodName = "generate" + Character.toUpperCase(processedFieldId.charAt(0))
                        + processedFieldId.substring(1) + "Field";
                generatorField.setValue(methodName);
            }

            // store the edited values before navigating to the generator method
            FieldGroupFieldsEditor.this.commit();

            // Asks the navigator to find or create a method named methodName. It takes a
            // datasource and a String fieldId and returns a component type.
            return new CodeNavigator.Context()
                    .setMethod(true)
                    .setName(methodName)
                    .setType("com.telsaria.cuba.gui.components.Component")
                    .addSignature("com.telsaria.cuba.gui.data.Datasource", "java.lang.String")
                    .setCreate(true)
                    .setParamNames("datasource", "fieldId");
        }

    }

    /**
     * Keeps the type-dependent fields and the name column in step with the attribute typed in a
     * field form.
     */
    private class PropertyFieldChangeListener implements Property.ValueChangeListener {

        private final StudioForm form;

        public PropertyFieldChangeListener(StudioForm form) {
            this.form = form;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            String newId = (String) event.getProperty().getValue();
            updateDynamicProperties(form, newId);
            // Regenerates the name column labels, so the row shows the new attribute at once.
            table.refreshRowCache();
        }
    }

}
