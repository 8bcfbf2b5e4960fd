/*
 * Edits the fields of a field group as a two-level tree in a TreeTable: root rows are columns and
 * their children are fields, while the fields of a group without columns sit at the root. Each row
 * is an item of a HierarchicalContainerEx whose "_ITEM_" property holds its FieldGroupColumn or
 * FieldGroupField model; the row's other properties mirror that model's attributes. editProperty
 * defines the container properties and setValue reads a FieldsValue into rows;
 * createPropertiesForm builds a form per row, and forms are kept in properties by row id. Buttons,
 * the Ctrl+\ shortcut, removal and drag-and-drop reshape the tree, with
 * HierarchicalRelativeCriterion vetting drops. commit validates the forms, then buildValue writes
 * each row back through writeItem and passes the result to the commit listener.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.common.model.ScreenOpenType;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.StudioPopupButton;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.common.validator.FieldCaptionWidthFieldValidator;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyField;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.HierarchicalContainerEx;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * The table, container, properties map, entity and component used throughout are inherited fields;
 * the new-item shortcut is handled by adding a field.
 */
public class FieldGroupFieldsEditor extends PropertyValueEditorWithSplit implements NewItemShortcutHandler {

    /**
     * Attribute names that have dedicated container properties or form fields here; returned
     * through getKnownAttributes.
     */
    private static final List<String> knownAttributes = Arrays.asList(
            "id", "property", "caption", "description", "requiredMessage", "width", "custom", "visible",
            "editable", "optionsDatasource", "datasource", "required", "mask", "rows", "maxLength",
            "valueMode", "cols", "dateFormat", "resolution", "showSeconds", "generator", "contextHelpText",
            "contextHelpTextHtmlEnabled", "link","linkScreen","linkInvoke", "linkScreenOpenType", "inputPrompt",
            "tabIndex"
    );

    /**
     * Set by editProperty and called once per successful commit with the rebuilt value.
     */
    private CommitListener commitListener;
    /**
     * Value passed to editProperty; buildValue copies its top-level properties into the new
     * FieldsValue.
     */
    private Object editedValue;

    /**
     * Given to each generator and linkInvoke field when a field form is built, so setCodeNavigator
     * has to run before forms are created.
     */
    private CodeNavigator codeNavigator;

    /**
     * Passed to ValidatorEditor and used to resolve a datasource's entity in isMandatoryItem.
     */
    Project project;

    public FieldGroupFieldsEditor(Project project) {
        super(project, "Fields");
        this.project = project;
    }

    /**
     * Sorting stays off because the container order is the order written back; multi-select feeds
     * the add, remove and drag logic.
     */
    @Override
    protected void initContentLayout(VerticalLayout contentLayout,HorizontalLayout layout) {
        table = new TreeTable();
        table.setStyleName("table-editable");
        table.setSizeFull();
        table.setSortEnabled(false);
        table.setMultiSelect(true);
        table.setImmediate(true);

        // The "_ACTIONS_" column holds the Up and Down buttons of ActionsColumnGenerator.
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Up", "Down"));
        // Column rows show "Column " plus the item id (e.g. "Column 4"), not their id attribute.
        // Field rows show a required ObjectPropertyField holding the row's property.
        table.addGeneratedColumn(propertyIdentifier(), new Table.ColumnGenerator() {
            @Override
            public Object generateCell(final Table source, final Object itemId, Object columnId) {
                // Cells are generated only for this editor's own table.
                if (table != source) return null;

                Item item = source.getItem(itemId);
                ValueModel vm = (ValueModel) item.getItemProperty("_ITEM_").getValue();
                if (vm instanceof FieldGroupColumn) {
                    return "Column " + itemId;
                } else {
                    ObjectPropertyField pa = new ObjectPropertyField();
                    pa.setValue(item.getItemProperty(propertyIdentifier()).getValue());
                    pa.setInputPrompt("Press Ctrl+Space");
                    pa.setRequired(true);
                    return pa;
                }
            }
        });
        initSplit(contentLayout);
        contentLayout.addComponent(layout);
    }

    /**
     * Single name for the property attribute, used as the container property, the generated column
     * id and the key CreateOptionDsAction reads.
     */
    final String propertyIdentifier() {
        return "property";
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        HorizontalLayout tableActions = new HorizontalLayout();

        Button addFieldBtn = new StudioButton(SdResourceBundle.message("FieldGroupFieldsEditor.addField"));
        addFieldBtn.setIcon(FontAwesome.PLUS);
        addFieldBtn.addStyleName("borderless");
        // Both a click and the Ctrl+\ shortcut, handled in handleNewItemShortcut, end in
        // addNewField.
        addFieldBtn.addClickListener((Button.ClickListener & Serializable) event -> addNewField());
        addFieldBtn.setDescription("Ctrl+\\");
        initNewItemShortcut();
        tableActions.addComponent(addFieldBtn);

        Button addColumnBtn = new StudioButton(SdResourceBundle.message("FieldGroupFieldsEditor.addColumn"));
        addColumnBtn.setIcon(FontAwesome.PLUS);
        addColumnBtn.addStyleName("borderless");
        addColumnBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                addNewColumn();
            }
        });
        tableActions.addComponent(addColumnBtn);

        Button removeBtn = createRemoveButton();
        tableActions.addComponent(removeBtn);

        return tableActions;
    }

    /**
     * Picks the form by the model in "_ITEM_"; a row without a column or field model makes this
     * throw.
     */
    @Override
    protected StudioForm createPropertiesForm(Item item) {
        Object itemObj = item.getItemProperty("_ITEM_").getValue();
        if (itemObj instanceof FieldGroupColumn) {
            return getColumnPropertiesForm(item);
        } else if (itemObj instanceof FieldGroupField) {
            return getFieldPropertiesForm(item);
        } else {
            throw new IllegalArgumentException("Invalid item");
        }
    }

    /**
     * Column forms offer only id, width, flex and fieldCaptionWidth. Having no "property" field,
     * they pass the blank check in commitFields.
     */
    private StudioForm getColumnPropertiesForm(Item item) {
        final StudioForm form = new StudioForm(item);
        final FormGridLayout container = form.getContainer();

        StudioFieldGroup fieldGroup = form.getFieldGroup();

        TextField idField = fieldGroup.buildAndBind("id", "id", TextField.class);
        // Refreshes the table's row cache after each id edit so the rows are rendered again.
        idField.addValueChangeListener((Property.ValueChangeListener & Serializable) e ->
                table.refreshRowCache());
        container.addField(idField);

        container.addField(fieldGroup.buildAndBind("width", "width", SizeTextField.class));
        container.addField(fieldGroup.buildAndBind("flex", "flex", TextField.class));
        TextField textField = fieldGroup.buildAndBind("fieldCaptionWidth", "fieldCaptionWidth", TextField.class);
        textField.addValidator(new FieldCaptionWidthFieldValidator());
        container.addField(textField);

        return form;
    }

    /**
     * Fields are bound in a fixed order. The visibility and link updates at the end run only after
     * every field they look up by name exists.
     */
    private StudioForm getFieldPropertiesForm(final Item item) {
        final StudioForm form = new StudioForm(item);
        final FormGridLayout container = form.getContainer();

        StudioFieldGroup fieldGroup = form.getFieldGroup();

        // Resolved once from the designer component and reused by later forms,
        // updateDynamicProperties and CreateOptionDsAction; it stays null when findEntity finds
        // nothing.
        if (entity == null) {
            entity = findEntity(component);
        }

        final PropertyAutocompleteField propertyField = fieldGroup.buildAndBind("property", "property",
                PropertyAutocompleteField.class);
        // Changing the property re-runs updateDynamicProperties for this form.
        propertyField.addValueChangeListener(new PropertyFieldChangeListener(form));
        container.addField(propertyField);

        TextField idField = fieldGroup.buildAndBind("id", "id", TextField.class);
        container.addField(idField);

        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption",
                LocalizableTextField.class);
        initScreenLocalizableField(captionField);
        container.addField(captionField);

        container.addField(fieldGroup.buildAndBind("cols", "cols", TextField.class));

        LocalizableTextField contextHelpTextField = fieldGroup.buildAndBind("contextHelpText", "contextHelpText",
                                                                          LocalizableTextField.class);
        initScreenLocalizableField(contextHelpTextField);
        container.addField(contextHelpTextField);

        container.addField(fieldGroup.buildAndBind("contextHelpTextHtmlEnabled", "contextHelpTextHtmlEnabled", CheckBox.class));
        container.addField(fieldGroup.buildAndBind("custom", "custom", CheckBox.class));

        PropertyField datasourceField = fieldGroup.buildAndBind("datasource", "datasource", PropertyField.class);
        // false lists every datasource of the root window, not only collections.
        initDatasource(datasourceField, false);

        String datasourceId = datasourceField.getValue();
        // A row that names a datasource configures the property field against it; otherwise the
        // single-argument setup is used.
        if (StringUtils.isNotBlank(datasourceId)) {
            initIdField(propertyField, datasourceId, true);
        } else {
            initIdField(propertyField);
        }

        // Each datasource change configures the property field again for the new value.
        datasourceField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            String value = (String) event.getProperty().getValue();
            initIdField(propertyField, value, true);
        });
        container.addField(datasourceField);

        LocalizableTextField dateFormatField = fieldGroup.buildAndBind("dateFormat", "dateFormat", LocalizableTextField.class);
        initScreenLocalizableField(dateFormatField);
        container.addField(dateFormatField);

        LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
        initScreenLocalizableField(descriptionField);
        container.addField(descriptionField);

        container.addField(fieldGroup.buildAndBind("editable", "editable", CheckBox.class));

        NavigateTextField generatorField = fieldGroup.buildAndBind("generator", "generator", NavigateTextField.class);
        generatorField.setCodeNavigator(codeNavigator);
        // The property field is handed over as the id source, so a generated generator name is
        // built from the property first.
        generatorField.setAction(new FieldGeneratorNavigateAction(this, generatorField, propertyField, item));
        container.addField(generatorField);

        LocalizableTextField inputPromptTextField = fieldGroup.buildAndBind("inputPrompt", "inputPrompt",
                                                                        LocalizableTextField.class);
        initScreenLocalizableField(inputPromptTextField);
        container.addField(inputPromptTextField);

        final CheckBox linkCheckBox = fieldGroup.buildAndBind("link", "link", CheckBox.class);
        // Toggling link updates the dependent link fields of this form.
        linkCheckBox.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                updateLinkField(form,(Boolean) event.getProperty().getValue(),false);
            }
        });

        container.addField(linkCheckBox);

        NavigateTextField linkInvokeField = fieldGroup.buildAndBind("linkInvoke", "linkInvoke", NavigateTextField.class);
        initLinkInvokeField(linkInvokeField,codeNavigator);
        container.addField(linkInvokeField);

        ComboBox screenCombobox = fieldGroup.buildAndBind("linkScreen", "linkScreen", ComboBox.class);
        initScreenField(screenCombobox);

        container.addField(screenCombobox);

        ComboBox openTypeBox = fieldGroup.buildAndBind("linkScreenOpenType", "linkScreenOpenType", ComboBox.class);
        // Items are captioned by toString, and the empty choice is allowed to match the null
        // default of linkScreenOpenType.
        openTypeBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        openTypeBox.setNullSelectionAllowed(true);
        container.addField(openTypeBox);

        container.addField(fieldGroup.buildAndBind("mask", "mask", TextField.class));
        container.addField(fieldGroup.buildAndBind("maxLength", "maxLength", TextField.class));

        PickerField optionsDsField = fieldGroup.buildAndBind("optionsDatasource", "optionsDatasource", PickerField.class);
        // SelectDsAction is added before initDatasource because the popup list is attached only
        // when the "selectDs" action button is a StudioPopupButton.
        optionsDsField.addAction(new SelectDsAction());
        optionsDsField.addAction(new CreateOptionDsAction(this, item));
        DebugIdHelper.setDebugId(optionsDsField, "COLUMN_EDITOR_OPTIONS_DS_FIELD");

        initDatasource(optionsDsField, true);
        container.addField(optionsDsField);

        container.addField(fieldGroup.buildAndBind("required", "required", CheckBox.class));

        LocalizableTextField requiredMessageField = fieldGroup.buildAndBind("requiredMessage", "requiredMessage",
                                                                        LocalizableTextField.class);
        initScreenLocalizableField(requiredMessageField);
        container.addField(requiredMessageField);

        ComboBox resolutionCombobox = fieldGroup.buildAndBind("resolution", "resolution", ComboBox.class);
        // Fixed resolution names offered for date fields.
        resolutionCombobox.addItems("SEC", "MIN", "HOUR", "DAY", "MONTH", "YEAR");
        container.addField(resolutionCombobox);

        container.addField(fieldGroup.buildAndBind("rows", "rows", TextField.class));
        container.addField(fieldGroup.buildAndBind("showSeconds", "showSeconds", CheckBox.class));
        container.addField(fieldGroup.buildAndBind("tabIndex", "tabIndex", TextField.class));

        ComboBox valueModeCombobox = fieldGroup.buildAndBind("valueMode", "valueMode", ComboBox.class);
        valueModeCombobox.addItem("clear");
        valueModeCombobox.addItem("masked");
        container.addField(valueModeCombobox);

        container.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));

        SizeTextField widthField = fieldGroup.buildAndBind("width", "width", SizeTextField.class);
        FormHelper.setPropertyValue(widthField, item.getItemProperty("width").getValue());
        container.addField(widthField);

        ObjectPropertyField validatorField = fieldGroup.buildAndBind("validator", "validator", ObjectPropertyField.class);
        // The validator is edited in a separate ValidatorEditor opened by this handler.
        validatorField.addHandler(createValidatorHandler(item));
        container.addField(validatorField);

        CodeEditor otherField = fieldGroup.buildAndBind("other", "other", CodeEditor.class);
        otherField.setStyleName("editor-extra-theme");
        otherField.setHeight(90, Sizeable.Unit.PIXELS);
        otherField.setMode(AceMode.properties);
        otherField.setShowGutter(false);
        otherField.setHighlightActiveLine(false);
        otherField.setHandleTabKey(false);
        container.addField(otherField, Alignment.TOP_LEFT);

        // Sets the initial visibility of the type-specific fields from the row's current property.
        updateDynamicProperties(form, (String) item.getItemProperty(propertyIdentifier()).getValue());
        updateLinkField(form,linkCheckBox.getValue(),true);
        // A new row with no property gets the focus on its property field.
        if (StringUtils.isBlank(propertyField.getValue())) {
            propertyField.focus();
        }

        return form;
    }

    /**
     * Shows only the fields that suit the attribute's datatype. String shows mask, valueMode,
     * rows, cols and maxLength; Date, DateTime and Time show dateFormat, resolution and
     * showSeconds; any other datatype hides all eight. A null property, a null entity or an
     * attribute the entity does not resolve leaves visibility unchanged.
     */
    final void updateDynamicProperties(StudioForm form, String property) {
        if (property == null || null == entity) {
            return;
        }

        EntityAttribute attribute = entity.getAttributeEx(property);
        if (attribute == null) {
            return;
        }

        // All eight dynamic fields are visited, so each is explicitly shown or hidden.
        List<String> dynamicFields =
                new ArrayList<>(Arrays.asList("mask", "valueMode", "cols", "rows", "maxLength", "dateFormat", "resolution", "showSeconds"));
        List<String> currentFields = new ArrayList<>();

        Datatype datatype = attribute.getType();
        if (datatype == Datatypes.BasicDatatype.String) {
            currentFields.addAll(Arrays.asList("mask", "valueMode", "rows", "cols", "maxLength"));
        } else if (datatype == Datatypes.BasicDatatype.Date
                || datatype == Datatypes.BasicDatatype.DateTime
                || datatype == Datatypes.BasicDatatype.Time) {
            currentFields.addAll(Arrays.asList("dateFormat", "resolution", "showSeconds"));
        }

        final FieldGroup fieldGroup = form.getFieldGroup();
        final FormGridLayout container = form.getContainer();

        for (String fieldName : dynamicFields) {
            Field field = fieldGroup.getField(fieldName);
            container.setVisibleField(field, currentFields.contains(fieldName));
        }
    }

    @Override
    protected List<String> getKnownAttributes() {
        return knownAttributes;
    }

    /**
     * Must be set before any field form is built.
     */
    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    /**
     * Rebuilds the editor for a new FieldsValue: clears cached forms, opens the window, defines a
     * fresh container, loads the rows, expands every item and selects the first one. The value
     * must be a FieldsValue or null; any other type fails the cast.
     */
    @Override
    public void editProperty(Object property, CommitListener commitListener) {
        editorInitialized = false;

        this.commitListener = commitListener;
        this.editedValue = property;

        // Forms cached from a previous edit are keyed by old row ids, so they are dropped first.
        properties.clear();

        MainUi.getCurrentMainUi().addWindow(this);
        table.focus();

        FieldsValue fields = (FieldsValue) property;
        // Every property that readColumn, readField and writeItem read or write has to be declared
        // here before setValue adds rows. Column rows carry the field properties too, at their
        // defaults.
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
        // Numeric attributes default to null, matching what Ints.tryParse gives for absent or
        // non-numeric text.
        container.addContainerProperty("rows", Integer.class, null);
        container.addContainerProperty("cols", Integer.class, null);
        container.addContainerProperty("maxLength", Integer.class, null);
        container.addContainerProperty("tabIndex", Integer.class, null);
        container.addContainerProperty("dateFormat", String.class, "");
        container.addContainerProperty("resolution", String.class, "");
        container.addContainerProperty("showSeconds", Boolean.class, false);
        container.addContainerProperty("link", Boolean.class, false);
        container.addContainerProperty("linkScreen", String.class, "");
        container.addContainerProperty("linkScreenOpenType", ScreenOpenType.class, null);
        container.addContainerProperty("linkInvoke", String.class, "");
        container.addContainerProperty("custom", Boolean.class, false);
        container.addContainerProperty("generator", String.class, "");
        // visible and editable default to true, the same default readField applies when the
        // attribute is absent.
        container.addContainerProperty("visible", Boolean.class, true);
        container.addContainerProperty("editable", Boolean.class, true);
        container.addContainerProperty("optionsDatasource", String.class, "");
        container.addContainerProperty("datasource", String.class, "");
        container.addContainerProperty("required", Boolean.class, false);
        container.addContainerProperty("validator", ValidatorValue.class, null);
        container.addContainerProperty("other", String.class, "");
        // Holds the model object the row edits.
        container.addContainerProperty("_ITEM_", ValueModel.class, null);
        container.addContainerProperty("flex", String.class, "");
        container.addContainerProperty("fieldCaptionWidth", String.class, "");
        container.addContainerProperty("contextHelpText", String.class, "");
        container.addContainerProperty("contextHelpTextHtmlEnabled", Boolean.class, false);
        container.addContainerProperty("inputPrompt", String.class, "");

        // Only the property column and the actions column are shown; everything else is edited in
        // the form.
        table.setVisibleColumns(propertyIdentifier(), "_ACTIONS_");
        table.setColumnHeaders(propertyIdentifier(), "");
        table.setColumnWidth("_ACTIONS_", 28);
        table.setColumnWidth(propertyIdentifier(), 190);

        setValue(fields);

        final TreeTable treeTable = (TreeTable) table;
        // Expanding every item keeps each column's fields visible after loading.
        for (Object itemId : treeTable.getItemIds()) {
            treeTable.setCollapsed(itemId, false);
        }

        // Selects the first item in container order, which is the first root row.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }

        editorInitialized = true;
    }

    /**
     * Rebuilds the FieldsValue from the tree. Top-level properties are copied from the edited
     * value, then each root row becomes a child in container order and each of its
     * children becomes that child's child. Only two levels are read.
     */
    protected FieldsValue buildValue() {
        FieldsValue fields = new FieldsValue();

        HierarchicalContainerEx container = (HierarchicalContainerEx) this.container;

        // Any other edited value contributes no top-level properties.
        if(editedValue instanceof FieldsValue) {
            FieldsValue emptyValue = (FieldsValue)editedValue;
            fields.getProperties().putAll(emptyValue.getProperties());
        }

        for (Object rootItemId : container.rootItemIds()) {
            Item rootItem = container.getItem(rootItemId);
            // writeItem rewrites and returns the model stored in the row, so the rebuilt tree
            // reuses those objects.
            ValueModel vm = writeItem(rootItem);

            fields.getChildren().add(vm);

            Collection childrenIds = container.getChildren(rootItemId);
            // getChildren can return null for a row with no children.
            if (childrenIds != null) {
                for (Object childId : childrenIds) {
                    Item childItem = container.getItem(childId);
                    ValueModel childVm = writeItem(childItem);
                    vm.getChildren().add(childVm);
                }
            }
        }
        return fields;
    }

    /**
     * Loads columns first, then fields that sit directly in the group, with ids taken from one
     * counter. For example, children [field A, column C with f1 and f2, field B] give C id 0, f1
     * id 1 and f2 id 2. Because both lists are non-empty, id 3 is reserved and addNewColumn
     * creates column 3 (getNewId returns max 2 plus 1); A and B then become 4 and 5 under it. With
     * no columns, loose fields get a null parent and stay at the root.
     */
    private void setValue(FieldsValue fields) {
        container.removeAllItems();

        if (fields != null) {
            ancestorValue = fields.getAncestorModel();

            int itemCounter = 0;

            Collection<ValueModel> children = fields.getChildren();
            List<FieldGroupColumn> columns = new ArrayList<>();
            List<FieldGroupField> clearFields = new ArrayList<>();

            for (ValueModel child : children) {
                if (child instanceof FieldGroupColumn) {
                    columns.add((FieldGroupColumn) child);
                } else if (child instanceof FieldGroupField) {
                    clearFields.add((FieldGroupField) child);
                }
            }

            for (FieldGroupColumn columnActiveModel : columns) {
                int thisColumnId = itemCounter++;

                readColumn(thisColumnId, columnActiveModel);
                final Collection<ValueModel> fieldActiveModels = columnActiveModel.getChildren();
                // Each child of a column is cast to FieldGroupField.
                for (ValueModel clearModel : fieldActiveModels) {
                    itemCounter = readField(itemCounter, (FieldGroupField) clearModel, fields, thisColumnId);
                }
            }

            Integer clearColumnId = null;
            if (!clearFields.isEmpty() && !columns.isEmpty()) {
                clearColumnId = itemCounter++;
                // addNewColumn picks its id with getNewId, which equals clearColumnId here because
                // the ids so far run consecutively from 0.
                addNewColumn();
            }

            for (FieldGroupField clearModel : clearFields) {
                itemCounter = readField(itemCounter, clearModel, fields, clearColumnId);
            }
        }
    }

    /**
     * Adds a column row under the given id and copies id, width, flex and fieldCaptionWidth into
     * it, storing null as an empty string.
     */
    private void readColumn(int thisColumnId, FieldGroupColumn columnActiveModel) {
        Item item = container.addItem(thisColumnId);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), columnActiveModel);
        FormHelper.setPropertyValue(item.getItemProperty("id"),
                Strings.nullToEmpty(columnActiveModel.getId()));
        String columnWidth = Strings.nullToEmpty((String) columnActiveModel.getPropertyValue("width"));
        // Ширина, прописанная как theme://, неизменна, редактирование данного свойства следует запретить
        Property widthProperty = item.getItemProperty("width");
        widthProperty.setReadOnly(StringUtils.startsWith(columnWidth, "theme://"));
        FormHelper.setPropertyValue(widthProperty, columnWidth);
        FormHelper.setPropertyValue(item.getItemProperty("flex"),
                Strings.nullToEmpty((String) columnActiveModel.getPropertyValue("flex")));
        FormHelper.setPropertyValue(item.getItemProperty("fieldCaptionWidth"),
                Strings.nullToEmpty((String) columnActiveModel.getPropertyValue("fieldCaptionWidth")));
    }

    /**
     * Adds a field row with id itemCounter under the given column (null makes it a root row), then
     * copies every attribute into its properties. Returns itemCounter plus one for the next row.
     */
    private int readField(int itemCounter, FieldGroupField fieldActiveModel, FieldsValue fields, Integer thisColumnId) {
        HierarchicalContainerEx container = (HierarchicalContainerEx) this.container;
        Item item = container.addItem(itemCounter);
        container.setParent(itemCounter, thisColumnId);
        // Fields never accept children; addNewField and addNewColumn use this to tell fields from
        // columns among root rows.
        container.setChildrenAllowed(itemCounter, false);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), fieldActiveModel);
        FormHelper.setPropertyValue(item.getItemProperty("id"),
                fieldActiveModel.getId());
        FormHelper.setPropertyValue(item.getItemProperty("property"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("property")));
        FormHelper.setPropertyValue(item.getItemProperty("caption"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("description"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("description")));
        FormHelper.setPropertyValue(item.getItemProperty("requiredMessage"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("requiredMessage")));
        String fieldWidth = Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("width"));
        Property widthProperty = item.getItemProperty("width");
        // Ширина, прописанная как theme://, неизменна, редактирование данного свойства следует запретить
        widthProperty.setReadOnly(StringUtils.startsWith(fieldWidth, "theme://"));
        FormHelper.setPropertyValue(widthProperty, fieldWidth);
        FormHelper.setPropertyValue(item.getItemProperty("custom"),
                Boolean.valueOf((String) fieldActiveModel.getPropertyValue("custom")));
        FormHelper.setPropertyValue(item.getItemProperty("generator"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("generator")));

        initRequiredField(item, itemCounter, fieldActiveModel, fields);

        // An absent or empty visible attribute counts as true; any text other than "true"
        // (ignoring case) gives false. editable follows the same rule.
        String visibleStr = Strings.emptyToNull((String) fieldActiveModel.getPropertyValue("visible"));
        FormHelper.setPropertyValue(item.getItemProperty("visible"),
                visibleStr == null || Boolean.valueOf(visibleStr));
        String editableStr = Strings.emptyToNull((String) fieldActiveModel.getPropertyValue("editable"));
        FormHelper.setPropertyValue(item.getItemProperty("editable"),
                editableStr == null || Boolean.valueOf(editableStr));
        FormHelper.setPropertyValue(item.getItemProperty("optionsDatasource"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("optionsDatasource")));
        FormHelper.setPropertyValue(item.getItemProperty("datasource"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("datasource")));
        // Ints.tryParse yields null for empty or non-numeric text such as "" or "ten", and 12 for
        // "12".
        FormHelper.setPropertyValue(item.getItemProperty("cols"),
                Ints.tryParse(Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("cols"))));
        FormHelper.setPropertyValue(item.getItemProperty("rows"),
                Ints.tryParse(Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("rows"))));
        FormHelper.setPropertyValue(item.getItemProperty("maxLength"),
                Ints.tryParse(Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("maxLength"))));
        FormHelper.setPropertyValue(item.getItemProperty("tabIndex"),
                Ints.tryParse(Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("tabIndex"))));

        FormHelper.setPropertyValue(item.getItemProperty("mask"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("mask")));
        FormHelper.setPropertyValue(item.getItemProperty("valueMode"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("valueMode")));
        FormHelper.setPropertyValue(item.getItemProperty("dateFormat"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("dateFormat")));
        FormHelper.setPropertyValue(item.getItemProperty("resolution"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("resolution")));
        // Boolean.valueOf is false for null, so an absent showSeconds, link, custom or help flag
        // reads as false.
        FormHelper.setPropertyValue(item.getItemProperty("showSeconds"),
                Boolean.valueOf((String) fieldActiveModel.getPropertyValue("showSeconds")));

        FormHelper.setPropertyValue(item.getItemProperty("link"),
                Boolean.valueOf((String) fieldActiveModel.getPropertyValue("link")));
        FormHelper.setPropertyValue(item.getItemProperty("linkScreen"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("linkScreen")));
        FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("linkInvoke")));

        String value = (String) fieldActiveModel.getPropertyValue("linkScreenOpenType");

        ScreenOpenType openType = ScreenOpenType.fromId(value);
        item.getItemProperty("linkScreenOpenType").setValue(openType);

        // Only the first ValidatorValue child is shown in the form.
        ValidatorValue validator = getValidator(fieldActiveModel);
        FormHelper.setPropertyValue(item.getItemProperty("validator"), validator);

        // readOtherAttributes supplies the text of the "other" property, which the form edits in
        // properties mode.
        FormHelper.setPropertyValue(item.getItemProperty("other"), readOtherAttributes(fieldActiveModel));

        FormHelper.setPropertyValue(item.getItemProperty("contextHelpText"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("contextHelpText")));
        FormHelper.setPropertyValue(item.getItemProperty("contextHelpTextHtmlEnabled"),
                Boolean.valueOf((String) fieldActiveModel.getPropertyValue("contextHelpTextHtmlEnabled")));
        FormHelper.setPropertyValue(item.getItemProperty("inputPrompt"),
                Strings.nullToEmpty((String) fieldActiveModel.getPropertyValue("inputPrompt")));
        itemCounter++;
        return itemCounter;
    }

    /**
     * Returns true only when the group's own datasource attribute names a datasource of the root
     * window whose entity marks the attribute under the field's property id as mandatory. The
     * row's own "datasource" is not consulted here, and ids are matched case-sensitively.
     */
    private boolean isMandatoryItem(FieldsValue fieldsValue, FieldGroupField fieldActiveModel) {
        final String ds = (String) fieldsValue.getPropertyValue("datasource");

        if(StringUtils.isBlank(ds)) {
            return false; // Без ds чекбокс не блокируется
        }

        final RootWindow rootWindow = RootWindow.getInstance(component);
        List<AbstractDataDatasource> allDataDatasources = new ArrayList<>(rootWindow.getAllDataDatasources());
        AbstractDataDatasource foundDs = null;
        // Поиск ДС с ИД обрабатываемой формы
        for (AbstractDataDatasource datasource : allDataDatasources) {
            if (datasource.getComponentId().equals(ds)) {
                foundDs = datasource;
                break;
            }
        }
        if (foundDs == null) {
            return false;
        }
        // A datasource whose entity cannot be resolved gives false.
        Entity entityObj = foundDs.getEntityObj(project);
        if (entityObj != null) {
            // Определение есть ли у проперти поля признак mandatory
            String propertyId = fieldActiveModel.getPropertyId();
            EntityAttribute attribute = entityObj.getAttribute(propertyId);
            if (attribute != null && attribute.isMandatory()){
                return true;
            }
        }
        return false;
    }

    /**
     * Unlocks the property first. It then either forces true and locks it for a mandatory
     * attribute, or takes the stored required value; writeItem sees the lock and leaves required
     * out of the model.
     */
    private void initRequiredField(Item item, int itemCounter, FieldGroupField fieldActiveModel, FieldsValue fields) {
        final Property property = item.getItemProperty("required");
        property.setReadOnly(false);
        if (isMandatoryItem(fields, fieldActiveModel)){
            FormHelper.setPropertyValue(property,true);
            property.setReadOnly(true);
        }else {
            FormHelper.setPropertyValue(property,
                    Boolean.valueOf((String) fieldActiveModel.getPropertyValue("required")));
        }
    }

    /**
     * Returns the first ValidatorValue among the model's children, or null.
     */
    private ValidatorValue getValidator(ValueModel model) {
        for (ValueModel childModel : model.getChildren()) {
            if (childModel instanceof ValidatorValue)
                return (ValidatorValue) childModel;
        }
        return null;
    }

    /**
     * Nothing is written and the window stays open when any form fails; otherwise the rebuilt
     * value goes to the commit listener.
     */
    @Override
    protected void commit() {
        if (!commitFields()) {
            return;
        }

        // editProperty has to have run first, since it sets commitListener.
        commitListener.commitValue(buildValue());
        close();
    }

    /**
     * Checks only forms held in properties, and only those with both an id and a property field,
     * so column forms pass. The first field form with both values blank is selected in the table
     * and stops the commit before the base checks run.
     */
    @Override
    protected boolean commitFields() {
        for (Map.Entry<Integer, StudioForm> entry : properties.entrySet()) {
            StudioFieldGroup fieldGroup = entry.getValue().getFieldGroup();
            Field idField = fieldGroup.getField("id");
            Field propertyField = fieldGroup.getField("property");

            if (idField != null && propertyField != null) {
                String id = (String) idField.getValue();
                String property = (String) propertyField.getValue();

                if (StringUtils.isBlank(id) && StringUtils.isBlank(property)) {
                    table.setValue(Sets.newHashSet(entry.getKey()));

                    CubaNotificationsManager.showNotification(SdResourceBundle.message("FieldGroupFieldsEditor.chooseIdOrProperty"));
                    return false;
                }
            }
        }

        return super.commitFields();
    }

    /**
     * Rewrites the model stored in the row from its item. A column loses all properties and
     * children, since buildValue re-adds its fields. A field keeps its children, so an existing
     * ValidatorValue stays, and the row's validator is added only when none is present.
     */
    @Override
    protected ValueModel writeItem(Item item) {
        Object itemObj = item.getItemProperty("_ITEM_").getValue();
        if (itemObj instanceof FieldGroupColumn) {
            FieldGroupColumn column = (FieldGroupColumn) itemObj;
            column.getProperties().clear();
            column.getChildren().clear();
            writeProperty("id", item, column, null);

            // Width rules: a SizeValue with a non-blank presentation value is written as that
            // value; otherwise null or a SizeValue equal to SIZE_AUTO gives null; any other value
            // is written as its string, with "" becoming null.
            Object widthPropVal = item.getItemProperty("width").getValue();
            String widthVal = Strings.emptyToNull(ObjectUtils.toString(widthPropVal));
            if ((widthPropVal instanceof SizeValue)
                    && StringUtils.isNotBlank(((SizeValue) widthPropVal).getPresentationValue())) {
                widthVal = ((SizeValue) widthPropVal).getPresentationValue();
            } else if (widthPropVal == null ||
                    ((widthPropVal instanceof SizeValue) &&
                            SizeValue.SIZE_AUTO.equals(widthPropVal))) {
                widthVal = null;
            }

            column.setPropertyValue("width", widthVal);

            writeProperty("flex", item, column, null);

            // fieldCaptionWidth takes its string form, with null, empty or SIZE_AUTO giving null.
            widthPropVal = item.getItemProperty("fieldCaptionWidth").getValue();
            widthVal = Strings.emptyToNull(ObjectUtils.toString(widthPropVal));
            if (widthPropVal == null ||
                    ((widthPropVal instanceof SizeValue) &&
                            SizeValue.SIZE_AUTO.equals(widthPropVal))) {
                widthVal = null;
            }

            column.setPropertyValue("fieldCaptionWidth", widthVal);

            return column;
        } else if (itemObj instanceof FieldGroupField) {
            FieldGroupField field = (FieldGroupField) itemObj;
            field.getProperties().clear();

            field.setPropertyValue("id", item.getItemProperty("id").getValue());
            field.setPropertyValue("property", item.getItemProperty("property").getValue());
            writeProperty("caption", item, field, null);
            writeProperty("description", item, field, null);
            writeProperty("requiredMessage", item, field, null);

            Object widthPropVal = item.getItemProperty("width").getValue();
            String widthVal = Strings.emptyToNull(ObjectUtils.toString(widthPropVal));
            if ((widthPropVal instanceof SizeValue)
                    && StringUtils.isNotBlank(((SizeValue) widthPropVal).getPresentationValue())) {
                widthVal = ((SizeValue) widthPropVal).getPresentationValue();
            } else if (widthPropVal == null ||
                    ((widthPropVal instanceof SizeValue) &&
                            SizeValue.SIZE_AUTO.equals(widthPropVal))) {
                widthVal = null;
            }
            field.setPropertyValue("width", widthVal);

            writeProperty("custom", item, field, false);
            writeProperty("generator", item, field, null);

            if (!item.getItemProperty("required").isReadOnly()){ // Если в предыдущем шаге определили, что обязательность задается из ds, то не надо ее записывать в аттрибуты компонента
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

            final ValidatorValue validatorValue = (ValidatorValue) item.getItemProperty("validator").getValue();
            if(validatorValue != null && getValidator(field) == null) {
                field.getChildren().add(validatorValue);
            }
            writeOtherAttributes((String) item.getItemProperty("other").getValue(), field);

            return field;
        } else {
            throw new IllegalArgumentException("Invalid item");
        }
    }

    /**
     * One listener per field form, keeping that form's dynamic fields in step with its property.
     */
    class PropertyFieldChangeListener implements Property.ValueChangeListener, Serializable {
        private final StudioForm form;
        public PropertyFieldChangeListener(StudioForm form) {
            this.form = form;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            String property = (String) event.getProperty().getValue();
            updateDynamicProperties(form, property);
        }
    }

    /**
     * The handler reads the row's current validator and opens ValidatorEditor only when
     * editValidator accepts it. On close it copies a non-null result back into the row; a null
     * result leaves the old validator.
     */
    private ObjectPropertyHandler createValidatorHandler(final Item item) {
        ObjectPropertyHandler handler = new ObjectPropertyHandler() {
            @Override
            public void editProperty(Object property, CommitListener commitListener) {

                ValidatorValue validatorValue = (ValidatorValue) item.getItemProperty("validator").getValue();

                final ValidatorEditor editor = new ValidatorEditor(project);
                if (editor.editValidator(validatorValue)) {
                    MainUi.getCurrentMainUi().addWindow(editor);
                    editor.focus();
                }

                editor.addCloseListener(new Window.CloseListener() {
                    @Override
                    public void windowClose(Window.CloseEvent e) {
                        ValidatorValue value = editor.getValue();
                        if (value != null) {
                            FormHelper.setPropertyValue(item.getItemProperty("validator"), value);
                        }
                    }
                });
            }

            @Override
            public void setTitle(String title) {
                // The validator editor is created by editProperty and keeps its own caption.
            }
        };

        return handler;
    }

    /**
     * Fills the picker's "selectDs" popup with datasource ids; nothing is attached unless that
     * button is a StudioPopupButton.
     */
    protected void initDatasource(AbstractPickerField field, boolean onlyCollections){
        ListSelect listSelect = createListSelect(onlyCollections);
        AbstractComponent button = field.getActionButton("selectDs");
        if(button instanceof StudioPopupButton){
            StudioPopupButton popupButton = (StudioPopupButton)button;
            initListSelect(field, popupButton, listSelect,listSelect.size(), SdResourceBundle.message("noSuitableDatasources"));
        }
    }

    /**
     * Builds the same list for a PropertyField and attaches it to its popup button
     * unconditionally.
     */
    protected void initDatasource(PropertyField field, boolean onlyCollections){
        ListSelect listSelect = createListSelect(onlyCollections);
        PopupButton popupButton = field.getPopupButton();
        initListSelect(field, popupButton, listSelect, listSelect.size(), SdResourceBundle.message("noSuitableDatasources"));
    }

    /**
     * Lists the component ids of the root window's datasources in their order, keeping only
     * collections when onlyCollections is true; null selection is disabled.
     */
    private ListSelect createListSelect(boolean onlyCollections) {
        ListSelect listSelect = new ListSelect();
        listSelect.setImmediate(true);
        listSelect.setNullSelectionAllowed(false);
        final RootWindow rootWindow = RootWindow.getInstance(component);
        List<AbstractDataDatasource> allDataDatasources = new ArrayList<>(rootWindow.getAllDataDatasources());

        for (AbstractDataDatasource datasource : allDataDatasources) {
            if (onlyCollections) {
                if (datasource.isCollection()) {
                    listSelect.addItem(datasource.getComponentId());
                }
            } else {
                listSelect.addItem(datasource.getComponentId());
            }
        }
        return listSelect;
    }

    /**
     * Popup action whose click does nothing itself; its button gets its list from initDatasource.
     */
    static class SelectDsAction extends AbstractPickerField.Action {
        public SelectDsAction() {
            super("selectDs");
            setPopup(true);
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
        }
    }

    /**
     * Returns the largest item id plus one, starting from 0, so an empty container gives 1 and ids
     * {0, 3, 5} give 6. Every item id must be an Integer.
     */
    private Integer getNewId() {
        Integer newId = 0;
        for (Object itemId : container.getItemIds()) {
            newId = Math.max(newId, (Integer) itemId);
        }
        newId++;

        return newId;
    }

    /**
     * Adds an empty field placed according to the selection. With selected columns it goes into
     * the last of them in root order. With selected fields inside columns it goes right after the
     * last selected field of the last such column. With nothing selected it stays a root row.
     * Example: column 0 with fields [1, 2, 3] and field 2 selected gives newIndex 1, then 2, so
     * the new field moves to index 2, right after field 2.
     */
    private void addNewField() {
        HierarchicalContainerEx container = (HierarchicalContainerEx) this.container;
        Integer newId = getNewId();
        Item item = container.addItem(newId);

        FieldGroupField field = new FieldGroupField();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), field);

        int newIndex = -1;
        Object parentColumn = null;

        // The table is multi-select, so its value is a Set of item ids.
        Set value = (Set) table.getValue();

        List<Object> rootItemIds = new ArrayList<>(container.rootItemIds()); // Список колонок
        Set<Object> copy = new HashSet<>(value);
        copy.retainAll(rootItemIds);
        if (!copy.isEmpty()) {
            // Выбрана корневая колонка
            for (Object rootItemIdScanned : copy) { // Среди выбранных остались только корневые элементы
                if (container.areChildrenAllowed(rootItemIdScanned)) { // Корневые id, которые могут иметь детей
                    if(parentColumn == null || rootItemIds.indexOf(rootItemIdScanned) > rootItemIds.indexOf(parentColumn)) {
                        parentColumn = rootItemIdScanned;
                    }
                } else {
                    // A selected loose root field sets newIndex to its root position, so the new
                    // root field goes after the last one selected.
                    int index = rootItemIds.indexOf(rootItemIdScanned);
                    if (index > newIndex) {
                        newIndex = index;
                    }
                }
            }
        } else {
            for (Object selectedItemId : value) {
                // Here every selected row is a field inside a column; the column later in root
                // order wins, and within it the highest selected index.
                Object parentOfSelectedItem = container.getParent(selectedItemId);
                ArrayList<Object> childrenOfParentOfSelectedItem = new ArrayList<>(container
                        .getChildren(parentOfSelectedItem));
                int selectedItemIndex = childrenOfParentOfSelectedItem.indexOf(selectedItemId);
                if(parentColumn == null || rootItemIds.indexOf(parentOfSelectedItem) > rootItemIds.indexOf(parentColumn)){
                    parentColumn = parentOfSelectedItem;
                    newIndex = selectedItemIndex;
                }else if(Objects.equals(parentColumn, parentOfSelectedItem) && selectedItemIndex > newIndex) {
                    newIndex = selectedItemIndex;
                }
            }
        }
        // A null parentColumn keeps the new field at the root.
        container.setParent(newId, parentColumn);
        container.setChildrenAllowed(newId, false);

        /**
         * Если мы не нашли в списке выбранных полей родительскую колонку, то поле попадает в самый низ списка. Иначе в
         * родительскую колонку
         */
        if(++newIndex > 0) {
            container.moveItemTo(newId, newIndex);
        }

        selectNewItem(item);
    }

    /**
     * Adds an empty column. If loose fields sit at the root, they all move under it. Otherwise it
     * moves to just after the last selected column, or after the column of the selected fields.
     * Example: roots [0, 3, 6] with field 4 of column 3 selected give index 1, then 2, so the new
     * column lands between 3 and 6. With nothing selected, indexOf(null) is -1 and the column
     * stays where it was added.
     */
    final Item addNewColumn() {

        HierarchicalContainerEx container = (HierarchicalContainerEx) this.container;
        Integer newId = getNewId();
        Item item = container.addItem(newId);

        FieldGroupColumn column = new FieldGroupColumn();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);

        Set<Object> clearFields = container.rootItemIds().stream()
                .filter(itemId ->!container.areChildrenAllowed(itemId))
                .collect(Collectors.toSet());

        if (!clearFields.isEmpty()) {
            clearFields.forEach(e -> container.setParent(e, newId));
        }else {
            Object parentColumn = null;
            Set value = (Set) table.getValue();
            List<Object> rootItemIds = new ArrayList<>(container.rootItemIds());
            Set<Object> copy = new HashSet<>(value);

            copy.retainAll(rootItemIds);

            if (!copy.isEmpty()) {
                // Весь список состоит из колонок, клеарные поля находится внутри
                for (Object rootIdItem : copy) { // Среди выбранных остались только корневые элементы
                    if (container.areChildrenAllowed(rootIdItem)) { // Корневые id, которые могут иметь детей
                        if(parentColumn == null || rootItemIds.indexOf(rootIdItem) > rootItemIds.indexOf(parentColumn)) {
                            parentColumn = rootIdItem;
                        }
                    }
                }
            } else {
                for (Object selectedItemId : value) {
                    Object parentOfSelectedItem = container.getParent(selectedItemId);
                    if(parentColumn == null || rootItemIds.indexOf(parentOfSelectedItem) > rootItemIds.indexOf(parentColumn)) {
                        parentColumn = parentOfSelectedItem;
                    }
                }
            }
            int newIndex = (new ArrayList<>(container.rootItemIds()).indexOf(parentColumn));
            if(newIndex != -1) {
                newIndex++;
                container.moveItemTo(newId, newIndex);
            }
        }

        ((TreeTable) table).setCollapsed(newId, false);

        return item;
    }

    /**
     * Removes selected fields before selected columns, so fields chosen together with their column
     * are deleted rather than reparented by removeColumn.
     */
    @Override
    protected void removeItems() {
        Object value = table.getValue();
        if (value instanceof Set) {
            Set columns = new HashSet<>();
            Set fields = new HashSet<>();
            ((Set) value).forEach(itemId -> {
                Item item = container.getItem(itemId);
                if(item.getItemProperty("_ITEM_").getValue() instanceof FieldGroupColumn) {
                    columns.add(itemId);
                }else {
                    fields.add(itemId);
                }
            });

            fields.forEach(this::removeField);
            columns.forEach(this::removeColumn);

            table.sanitizeSelection();
        }
    }

    /**
     * Selects a neighbour before removing: the previous sibling, else the next one; for the only
     * field of a column, the last field of the previous column (or that column when it has no
     * fields), or the next column when this is the first. The cached form is dropped too.
     */
    private void removeField(Object itemId) {
        HierarchicalContainerEx container = (HierarchicalContainerEx) this.container;

        Object sel = null;

        List<Object> rootItemIds = new ArrayList<>(container.rootItemIds());
        Object parent = container.getParent(itemId);

        if (parent == null) {
            int index = rootItemIds.indexOf(itemId);
            if (index != 0) {
                sel = rootItemIds.get(index - 1);
            } else if (rootItemIds.size() > 1) {
                sel = rootItemIds.get(1);
            }
        } else {
            List<Object> children =  new ArrayList<>(container.getChildren(parent));
            int index = children.indexOf(itemId);
            if (index != 0) {
                sel = children.get(index - 1);
            } else if (children.size() > 1) {
                sel = children.get(1);
            } else if (rootItemIds.size() > 1) {
                int parentPosition = rootItemIds.indexOf(parent);
                if (parentPosition == 0) {
                    sel = rootItemIds.get(1);
                } else {
                    Collection<?> prevColumnChildren = container.getChildren(rootItemIds.get(parentPosition - 1));
                    if (prevColumnChildren == null || prevColumnChildren.isEmpty()) {
                        sel = rootItemIds.get(parentPosition - 1);
                    } else {
                        List<Object> listOfChildrenOfParentPrevColumn = new ArrayList<>(prevColumnChildren);
                        sel = listOfChildrenOfParentPrevColumn.get(listOfChildrenOfParentPrevColumn.size() - 1);
                    }
                }
            }
        }

        // sel stays null when no neighbour exists, which clears the selection.
        table.select(sel);

        container.removeItem(itemId);

        properties.remove(itemId);
    }

    /**
     * Moves the column's fields into the previous column (the next one when this column is first),
     * selects that column, then deletes this one. Example: with roots [0, 3, 6], removing 3 moves
     * its fields to 0, and removing 0 moves them to 3. When it is the only column, its first field
     * is selected and its fields become root rows.
     */
    private void removeColumn(Object itemId) {
        HierarchicalContainerEx container = (HierarchicalContainerEx) this.container;
        Object sel = null;
        List<Object> rootItemIds = new ArrayList<>(container.rootItemIds());
        Object newRoot = null;
        if (rootItemIds.size() > 1) {
            int index = rootItemIds.indexOf(itemId);
            if (index == 0) {
                newRoot = rootItemIds.get(1);
            } else {
                newRoot = rootItemIds.get(index - 1);
            }
        }

        if (newRoot != null) {
            sel = newRoot;
        } else {
            // getChildren returns null for a column with no children.
            if(container.getChildren(itemId) != null) {
            sel = container.getChildren(itemId).iterator().next(); // Выбираем первого ребенка
            }
        }
        table.select(sel);
        Object rootItemId = newRoot;
        if(container.getChildren(itemId) != null) {
            List<Object> replicateSet = new ArrayList<>(container.getChildren(itemId));
            replicateSet.forEach(childrenId -> container.setParent(childrenId, rootItemId));
        }
        container.removeItem(itemId);
        properties.remove(itemId);
    }

    @Override
    protected void initDropHandler() {
        // MULTIROW lets several selected rows be dragged at once.
        table.setDragMode(Table.TableDragMode.MULTIROW);
        table.setDropHandler(getDropHandler());
    }

    @Override
    protected DropHandler getDropHandler(){
        // Moves the dragged row, or every selected row when the dragged one is part of a
        // multi-selection; HierarchicalRelativeCriterion has already rejected invalid drops.
        return new DropHandler() {
            @Override
            public void drop(DragAndDropEvent dropEvent) {
                // criterion already checked that we may perform drop

                AbstractSelect.AbstractSelectTargetDetails dropData =
                        (AbstractSelect.AbstractSelectTargetDetails) dropEvent.getTargetDetails();

                DataBoundTransferable transferable = (DataBoundTransferable) dropEvent.getTransferable();

                HierarchicalContainerEx container = (HierarchicalContainerEx) FieldGroupFieldsEditor.this.container;

                Object sourceItemId = transferable.getItemId();
                Object targetItemId = dropData.getItemIdOver();
                List<Object> rootItemIds = new ArrayList<>(container.rootItemIds()); // Список колонок
                Object parentOfSource = container.getParent(sourceItemId);
                Set selectedItemIds = (Set) table.getValue();

                List<Object> collectionOfSource = parentOfSource == null ?
                        rootItemIds : new ArrayList<>(container.getChildren(parentOfSource));

                // Keys are positions among the source's siblings, so values run top to bottom. The
                // criterion guarantees a shared parent, so the indexes do not collide.
                TreeMap<Integer, Object> descendingOrder;
                if(selectedItemIds.size() <= 1 || !selectedItemIds.contains(sourceItemId)){
                    descendingOrder = new TreeMap<>();
                    descendingOrder.put(collectionOfSource.indexOf(sourceItemId), sourceItemId);
                }else {
                     descendingOrder = (TreeMap<Integer, Object>) selectedItemIds.stream()
                             .collect(Collectors.toMap(collectionOfSource::indexOf, value -> value, (a, b) -> {
                                  throw new IllegalStateException(String.format("Duplicate key %s", a));
                             }, TreeMap::new));
                    // The topmost selected row is the reference for the index arithmetic.
                    sourceItemId = descendingOrder.firstEntry().getValue();
                }

                // Root rows reorder among roots. Dragging {A, B} below C in roots [A, B, C, D]
                // gives newIndex 3, reduced to 2 with offset 0 because the rows move down, so A
                // and then B are each moved to index 2. Moving up keeps offset 1, so the rows go
                // to consecutive indexes.
                if(parentOfSource == null) {
                    int oldIndex = rootItemIds.indexOf(sourceItemId);
                    int newIndex = rootItemIds.indexOf(targetItemId);
                    int offset = 1;
                    if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation()) )
                    {
                        newIndex++;
                    }

                    if (oldIndex < newIndex) {
                        newIndex--;
                        offset = 0; // Если тащим вниз, то новый индекс записанной коллекции уже пересчитан и равен старому
                        // По этому прибавлять ничего не надо, записываем содержимое на прежние места
                    }

                    for(Object idSet : descendingOrder.values()){
                        container.moveItemTo(idSet, newIndex);
                        newIndex += offset;
                    }
                } else if (container.getParent(targetItemId) == null) {
                    if(VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())) {
                        if (parentOfSource != targetItemId) {
                            int newIndex = 0; // При помещении в самый низ записываем в корневой эелемент
                            for(Object idSet : descendingOrder.values()){
                                container.setParent(idSet, targetItemId);
                                container.moveItemTo(idSet, newIndex++);
                            }
                        }
                    } else if (VerticalDropLocation.TOP.equals(dropData.getDropLocation())) {
                        int oldIndex = rootItemIds.indexOf(parentOfSource);
                        int newIndex = rootItemIds.indexOf(targetItemId);
                        if (newIndex > 0) {
                            for(Object idSet : descendingOrder.values()){
                                if (newIndex - 1 != oldIndex) {
                                    container.setParent(idSet, rootItemIds.get(newIndex - 1));
                                }else {
                                    container.moveItemTo(idSet, container.getChildren(parentOfSource).size() - 1);
                                }
                            }
                        }
                    } else if(VerticalDropLocation.MIDDLE.equals(dropData.getDropLocation())) {
                        if(parentOfSource != targetItemId) {
                            for (Object idSet : descendingOrder.values()){
                                container.setParent(idSet, targetItemId);
                            }
                        }
                    }
                } else {
                    // Dropped on a field of another column: the rows join that column at the
                    // target's index, or after it for BOTTOM, keeping their order.
                    if(container.getParent(targetItemId) != parentOfSource) {
                        Object sourceTargetParent = container.getParent(targetItemId);
                        ArrayList<Object> collectionOfCurrentColumn =
                                new ArrayList<>(container.getChildren(sourceTargetParent));
                        int newIndex = collectionOfCurrentColumn.indexOf(targetItemId) ;
                        if(VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())){
                            newIndex++;
                        }
                        for(Object idSet : descendingOrder.values()){
                            container.setParent(idSet, sourceTargetParent);
                            container.moveItemTo(idSet, newIndex++);
                        }
                    } else {
                        // target and source have the same parent
                        List<Object> rootChildren = new ArrayList<>(container.getChildren(parentOfSource));

                        int oldIndex = rootChildren.indexOf(sourceItemId);
                        int newIndex = rootChildren.indexOf(targetItemId);
                        int offset = 1;

                        if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation()))
                        {
                            newIndex++;
                        }

                        if (oldIndex < newIndex) {
                            newIndex--;
                            offset = 0; // Если тащим вниз, то новый индекс записанной коллекции уже пересчитан и равен старому
                            // По этому прибавлять ничего не надо, записываем содержимое на прежние места
                        }
                        for(Object idSet : descendingOrder.values()){
                            container.moveItemTo(idSet, newIndex);
                            newIndex += offset;
                        }
                    }
                }
                // Only a single moved row is selected again; a multi-row selection is left as it
                // was.
                if(descendingOrder.size() == 1) {
                    table.setValue(descendingOrder.values());
                }
            }

            // Wraps the criterion in AutoScrollOnTable as that wrapper's server-side check.
            @Override
            public AcceptCriterion getAcceptCriterion() {
                HierarchicalRelativeCriterion serverCriterion = new HierarchicalRelativeCriterion(FieldGroupFieldsEditor.this);
                AutoScrollOnTable autoScrollOnTable = new AutoScrollOnTable();
                autoScrollOnTable.setServerSideCriterion(serverCriterion);
                return autoScrollOnTable;
            }
        };
    }

    /**
     * Ctrl+\ adds a field, like the add button.
     */
    @Override
    public void handleNewItemShortcut() {
        addNewField();
    }

    @Override
    public void setTitle(String title) {
        setCaption(title);
    }
}
