/*
 * Edits the fields of a field group as a two-level tree table: root rows are columns, their
 * children are fields, and root rows that take no children are loose fields. editProperty loads a
 * FieldsValue into a HierarchicalOrderContainer through setValue, readColumn and readField, and
 * the per-row forms edit those container items. commit validates the forms, rebuilds a FieldsValue
 * with buildValue and writeItem, stores it in the target field and closes the window. Adding,
 * removing and drag-and-drop keep the tree two levels deep. The project's property mode decides
 * whether rows are keyed by id or by property.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.NewItemShortcutHandler;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.MethodField;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.validation.WidthValidator;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.container2.HierarchicalOrderContainer;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyField;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.telsaria.studio.ui.sd.layout.dd.criterions.AutoScrollOnTable;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Each container item keeps its model object, a FieldGroupColumn or a FieldGroupField, in the
 * _ITEM_ property, next to one property per editable attribute. writeItem copies those properties
 * back into that same object.
 */
public class FieldGroupFieldsEditor extends PropertyValueEditorWithSplit implements NewItemShortcutHandler {
    /**
     * Attribute names that this editor maps to its own form fields, exposed through
     * getKnownAttributes.
     */
    private static final List<String> knownAttributes = Arrays.asList("id", "property", "caption", "description",
        "requiredMessage", "width", "custom",
        "visible", "editable", "optionsDatasource", "datasource", "required",
        "mask", "rows", "maxLength", "valueMode", "cols",
        "dateFormat", "resolution", "showSeconds",
        "generator", "contextHelpText", "contextHelpTextHtmlEnabled",
        "link", "linkScreen", "linkInvoke", "linkScreenOpenType", "inputPrompt"
    );

    /**
     * The field whose value is being edited. editProperty sets it; buildValue reads its old value,
     * and commit writes the new one into it.
     */
    private Field field;

    private LocMessageEditor messageEditor;

    /**
     * Passed to the generator and linkInvoke method fields as each field form is built. Set it
     * before rows are opened, or those fields get null.
     */
    private NavigationListener codeNavigator;

    /**
     * Package-visible so the actions can read the project group that decides property mode,
     * context help, generators and input prompts.
     */
    Project project;

    public FieldGroupFieldsEditor(App app, LocMessageEditor messageEditor) {
        super(app, "Fields");
        this.messageEditor = messageEditor;
        this.project = app.getBean(Project.class);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsPanel) {
        // Multi-select makes table.getValue a Set. addNewField, addNewColumn, removeItems, the
        // drop handler and the criterion all cast it that way.
        table = new TreeTable();
        table.setStyleName("table-editable");
        table.setSizeFull();
        table.setSortEnabled(false);
        table.setMultiSelect(true);
        table.setImmediate(true);

        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Up", "Down"));
        // The key column shows the property when it is set and the id otherwise. A column row with
        // a blank id shows the word column instead.
        table.addGeneratedColumn(propertyIdentifier(), new Table.ColumnGenerator() {
            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                Item item = source.getItem(itemId);
                String id = (String) item.getItemProperty("id").getValue();
                if (item.getItemProperty("_ITEM_").getValue() instanceof FieldGroupColumn &&
                        StringUtils.isBlank(id)) {
                    return new Label("column");
                }

                String fieldId = (String) item.getItemProperty("property").getValue();
                if (StringUtils.isBlank(fieldId)) {
                    fieldId = (String) item.getItemProperty("id").getValue();
                }
                return new Label(fieldId);
            }
        });
        initSplit(contentLayout);
        contentLayout.addComponent(buttonsPanel);
    }

    final String propertyIdentifier() {
        // Falls back to the app's Project bean while the field is still null. Plain mode gives id
        // and property mode gives property; the result names both a container property and the
        // visible key column.
        Project currentProject = (project != null) ? project : app.getBean(Project.class);
        return !ProjectGroups.isPropertyMode(currentProject.getBaseProjectsGroup()) ? "id" : "property";
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        HorizontalLayout tableButtons = new HorizontalLayout();

        Button add = new StudioButton(msg.getMessage("FieldGroupFieldsEditor.addField"));
        add.setIcon(FontAwesome.PLUS);
        add.addStyleName("borderless");
        // The intersection cast makes the lambda serializable like the other listeners. The
        // tooltip names the shortcut, whose handler handleNewItemShortcut also calls addNewField.
        add.addClickListener((Button.ClickListener & Serializable) event -> addNewField());
        add.setDescription("Ctrl+\\");
        initNewItemShortcut();
        tableButtons.addComponent(add);

        Button addColumn = new StudioButton(msg.getMessage("FieldGroupFieldsEditor.addColumn"));
        addColumn.setIcon(FontAwesome.PLUS);
        addColumn.addStyleName("borderless");
        addColumn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // addNewColumn does not select its item, so the new column is selected here;
                // addNewField selects its own row.
                Item newItem = addNewColumn();
                selectNewItem(newItem);
            }
        });
        tableButtons.addComponent(addColumn);

        tableButtons.addComponent(createRemoveButton());

        return tableButtons;
    }

    /**
     * Picks the form by the model held in _ITEM_. Any other value, including null, throws
     * IllegalArgumentException.
     */
    @Override
    protected StudioForm createPropertiesForm(Item item) {
        Object valueObject = item.getItemProperty("_ITEM_").getValue();
        if (valueObject instanceof FieldGroupColumn) {
            return getColumnPropertiesForm(item);
        } else if (valueObject instanceof FieldGroupField) {
            return getFieldPropertiesForm(item);
        } else {
            throw new IllegalArgumentException("Invalid item");
        }
    }

    private StudioForm getColumnPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout root = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        TextField idField = fieldGroup.buildAndBind("id", "id", TextField.class);
        // A column's id feeds the generated key label, so the row cache is refreshed on every
        // change.
        idField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            table.refreshRowCache();
        });
        root.addField(idField);

        root.addField(fieldGroup.buildAndBind("width", "width", SizeTextField.class));
        root.addField(fieldGroup.buildAndBind("flex", "flex", TextField.class));
        TextField captionWidthField = fieldGroup.buildAndBind("fieldCaptionWidth", "fieldCaptionWidth", TextField.class);
        captionWidthField.addValidator(new WidthValidator());
        root.addField(captionWidthField);

        return form;
    }

    private StudioForm getFieldPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);
        FormGridLayout root = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        final PropertyAutocompleteField idField;
        // The entity is looked up from the edited component on the first field form and kept. If
        // it stays null, updateDynamicProperties does nothing and CreateOptionDsAction reports a
        // missing entity.
        if (entity == null) {
            entity = findEntity(component);
        }

        // In plain mode the required autocomplete key is id. In property mode the autocomplete key
        // is property and id becomes a plain optional text field. Either way idField refers to the
        // autocomplete key used by the datasource listener and the generator action.
        if (!ProjectGroups.isPropertyMode(project.getBaseProjectsGroup())) {
            idField = fieldGroup.buildAndBind("id", "id", PropertyAutocompleteField.class);
            TestIds.setComponentId(idField, "COLUMN_EDITOR_ID_FIELD");

            FormHelper.makeRequired(idField);
            idField.addValueChangeListener(new PropertyFieldChangeListener(this, form));
            root.addField(idField);
        } else {
            PropertyAutocompleteField propertyField = fieldGroup.buildAndBind("property", "property", PropertyAutocompleteField.class);
            propertyField.addValueChangeListener(new PropertyFieldChangeListener(this, form));
            root.addField(propertyField);
            root.addField(fieldGroup.buildAndBind("id", "id", TextField.class));

            idField = propertyField;
        }

        // The localizable fields are tied to the shared messageEditor through
        // initScreenLocalizableField.
        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        root.addField(captionField);

        root.addField(fieldGroup.buildAndBind("cols", "cols", TextField.class));

        // Context help fields exist only for project groups that support them; readField fills
        // their values under the same check.
        if (ProjectGroups.hasContextHelp(project.getBaseProjectsGroup())) {
            LocalizableTextField contextHelpTextField = fieldGroup.buildAndBind("contextHelpText",
                    "contextHelpText", LocalizableTextField.class);
            initScreenLocalizableField(contextHelpTextField, messageEditor);
            root.addField(contextHelpTextField);

            root.addField(fieldGroup.buildAndBind("contextHelpTextHtmlEnabled",
                    "contextHelpTextHtmlEnabled", CheckBox.class));
        }

        root.addField(fieldGroup.buildAndBind("custom", "custom", CheckBox.class));

        final PropertyField datasourceField = fieldGroup.buildAndBind("datasource", "datasource", PropertyField.class);
        // Passing false lists every datasource of the screen, not just collections.
        initDatasource(datasourceField, false);

        // initIdField gets the datasource id when one is set, and is called again on every change,
        // so the key field follows the chosen datasource.
        String datasourceId = datasourceField.getValue();
        if (StringUtils.isNotBlank(datasourceId)) {
            initIdField(idField, datasourceId, true);
        } else {
            initIdField(idField);
        }
        datasourceField.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                initIdField(idField, (String) event.getProperty().getValue(), true);
            }
        });
        root.addField(datasourceField);

        LocalizableTextField dateFormatField = fieldGroup.buildAndBind("dateFormat", "dateFormat", LocalizableTextField.class);
        initScreenLocalizableField(dateFormatField, messageEditor);
        root.addField(dateFormatField);

        LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
        initScreenLocalizableField(descriptionField, messageEditor);
        root.addField(descriptionField);

        root.addField(fieldGroup.buildAndBind("editable", "editable", CheckBox.class));

        // The generator field exists only for project groups with generators. Its action gets the
        // key field and the row so it can derive a default method name.
        if (ProjectGroups.hasGenerator(project.getBaseProjectsGroup())) {
            MethodField methodField = fieldGroup.buildAndBind("generator", "generator", MethodField.class);
            methodField.setCodeNavigator(codeNavigator);
            methodField.setAction(new FieldGeneratorNavigateAction(this, methodField, idField, item));
            root.addField(methodField);
        }

        if (ProjectGroups.hasInputPrompt(project.getBaseProjectsGroup())) {
            LocalizableTextField inputPromptField = fieldGroup.buildAndBind("inputPrompt", "inputPrompt",
                    LocalizableTextField.class);
            initScreenLocalizableField(inputPromptField, messageEditor);
            root.addField(inputPromptField);
        }

        final CheckBox linkField = fieldGroup.buildAndBind("link", "link", CheckBox.class);
        // Toggling link calls updateLinkField with false; the initial call after the form is built
        // passes true.
        linkField.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                boolean linked = (Boolean) event.getProperty().getValue();
                updateLinkField(form, linked, false);
            }
        });
        root.addField(linkField);

        MethodField linkInvokeField = fieldGroup.buildAndBind("linkInvoke", "linkInvoke", MethodField.class);
        // linkInvoke is a method field and is given the same codeNavigator as the generator field.
        initLinkInvokeField(linkInvokeField, codeNavigator);
        root.addField(linkInvokeField);

        ComboBox linkScreenField = fieldGroup.buildAndBind("linkScreen", "linkScreen", ComboBox.class);
        initScreenField(linkScreenField);
        root.addField(linkScreenField);

        ComboBox linkScreenOpenTypeField =
                fieldGroup.buildAndBind("linkScreenOpenType", "linkScreenOpenType", ComboBox.class);
        // Screen.OpenType values are shown by their toString. Null selection stays allowed so the
        // open type can be cleared.
        linkScreenOpenTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        linkScreenOpenTypeField.setNullSelectionAllowed(true);
        root.addField(linkScreenOpenTypeField);

        root.addField(fieldGroup.buildAndBind("mask", "mask", TextField.class));

        root.addField(fieldGroup.buildAndBind("maxLength", "maxLength", TextField.class));

        // SelectDsAction is added before initDatasource, which looks up that action's button by
        // the id selectDs. Passing true offers only collection datasources.
        PickerField optionsDatasourceField = fieldGroup.buildAndBind("optionsDatasource", "optionsDatasource", PickerField.class);
        optionsDatasourceField.addAction(new SelectDsAction());
        optionsDatasourceField.addAction(new CreateOptionDsAction(this, item));
        TestIds.setComponentId(optionsDatasourceField, "COLUMN_EDITOR_OPTIONS_DS_FIELD");
        initDatasource(optionsDatasourceField, true);
        root.addField(optionsDatasourceField);

        root.addField(fieldGroup.buildAndBind("required", "required", CheckBox.class));

        LocalizableTextField requiredMessageField = fieldGroup.buildAndBind("requiredMessage", "requiredMessage", LocalizableTextField.class);
        initScreenLocalizableField(requiredMessageField, messageEditor);
        root.addField(requiredMessageField);

        ComboBox resolutionField = fieldGroup.buildAndBind("resolution", "resolution", ComboBox.class);
        // The resolution choices are fixed strings, stored as typed into the item's resolution
        // property.
        resolutionField.addItems("SEC", "MIN", "HOUR", "DAY", "MONTH", "YEAR");
        root.addField(resolutionField);

        root.addField(fieldGroup.buildAndBind("rows", "rows", TextField.class));

        root.addField(fieldGroup.buildAndBind("showSeconds", "showSeconds", CheckBox.class));

        root.addField(fieldGroup.buildAndBind("tabIndex", "tabIndex", TextField.class));

        // valueMode offers only clear and masked; the field starts empty when no mode is stored.
        ComboBox valueModeField = fieldGroup.buildAndBind("valueMode", "valueMode", ComboBox.class);
        valueModeField.addItem("clear");
        valueModeField.addItem("masked");
        root.addField(valueModeField);

        root.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));

        SizeTextField widthField = fieldGroup.buildAndBind("width", "width", SizeTextField.class);
        FormHelper.setPropertyValue(widthField, item.getItemProperty("width").getValue());
        root.addField(widthField);

        // The validator field opens ValidatorEditor through the handler built by
        // createValidatorHandler.
        ObjectPropertyField validatorField = fieldGroup.buildAndBind("validator", "validator", ObjectPropertyField.class);
        validatorField.addHandler(createValidatorHandler(item));
        root.addField(validatorField);

        // The other editor holds the free-form attributes that readOtherAttributes produced for
        // this row, and writeItem hands that text back to writeOtherAttributes.
        CodeEditor otherField = fieldGroup.buildAndBind("other", "other", CodeEditor.class);
        otherField.setStyleName("editor-extra-theme");
        otherField.setHeight(90, Sizeable.Unit.PIXELS);
        otherField.setMode(AceMode.properties);
        otherField.setShowGutter(false);
        otherField.setHighlightActiveLine(false);
        otherField.setHandleTabKey(false);
        root.addField(otherField, Alignment.TOP_LEFT);

        // Runs after every field is bound, because updateDynamicProperties looks fields up in the
        // group and updateLinkField works on the same form.
        updateDynamicProperties(form, (String) item.getItemProperty(propertyIdentifier()).getValue());
        updateLinkField(form, (Boolean) linkField.getValue(), true);

        // A new row opens with the cursor in its empty key field.
        if (StringUtils.isBlank((String) idField.getValue())) {
            idField.focus();
        }

        return form;
    }

    /**
     * Shows only the attribute fields that suit the attribute's type. String shows mask,
     * valueMode, rows, cols and maxLength; Date, DateTime and Time show dateFormat, resolution and
     * showSeconds; any other type hides all eight. With a null id, an unknown entity or an unknown
     * attribute, nothing changes and the previous visibility stays. For example, a Date attribute
     * hides mask and shows resolution.
     */
    final void updateDynamicProperties(StudioForm form, String fieldId) {
        if (fieldId == null || entity == null) {
            return;
        }
        EntityAttribute attribute = entity.findAttribute(fieldId);
        if (attribute != null) {
            List<String> dependFields = new ArrayList<>(Arrays.asList(
                    "mask", "valueMode", "cols", "rows", "maxLength", "dateFormat", "resolution", "showSeconds"));
            List<String> toShow = new ArrayList<>();

            DataType type = attribute.getType();
            if (type == BasicDatatype.String) {
                toShow.addAll(Arrays.asList("mask", "valueMode", "rows", "cols", "maxLength"));
            } else if (type == BasicDatatype.Date || type == BasicDatatype.DateTime
                    || type == BasicDatatype.Time) {
                toShow.addAll(Arrays.asList("dateFormat", "resolution", "showSeconds"));
            }

            FieldGroup fieldGroup = form.getFieldGroup();
            FormGridLayout root = form.getContainer();
            for (String dependField : dependFields) {
                Field field = fieldGroup.getField(dependField);
                root.setVisibleField(field, toShow.contains(dependField));
            }
        }
    }

    /**
     * Known names are those this editor writes itself; the inherited other-attributes handling
     * uses this list.
     */
    @Override
    protected List<String> getKnownAttributes() {
        return knownAttributes;
    }

    public void setCodeNavigator(NavigationListener codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    /**
     * Opens the window and rebuilds the table from the given FieldsValue. editorInitialized is
     * false for the whole load and set to true at the end. Forms cached in properties from an
     * earlier edit are dropped first.
     */
    @Override
    public void editProperty(Object initialValue, Field field) {
        editorInitialized = false;

        this.field = field;
        properties.clear();

        app.addWindow(this);

        table.focus();

        FieldsValue fieldsValue = (FieldsValue) initialValue;
        // A fresh container is built on each call. Every property must be declared before setValue
        // adds items, since readField writes to all of them.
        container = new HierarchicalOrderContainer();
        table.setContainerDataSource(container);

        //general
        container.addContainerProperty("id",            String.class, "");
        container.addContainerProperty("property",      String.class, "");
        container.addContainerProperty("caption",       String.class, "");
        container.addContainerProperty("description",   String.class, "");
        container.addContainerProperty("requiredMessage",String.class,"");
        container.addContainerProperty("width",         SizeValue.class, new SizeValue(""));
        container.addContainerProperty("mask",          String.class, "");
        container.addContainerProperty("valueMode",     String.class, "");
        container.addContainerProperty("rows",          Integer.class, null);
        container.addContainerProperty("cols",          Integer.class, null);
        container.addContainerProperty("maxLength",     Integer.class, null);
        container.addContainerProperty("tabIndex",      Integer.class, null);
        container.addContainerProperty("dateFormat",    String.class, "");
        container.addContainerProperty("resolution",    String.class, "");
        container.addContainerProperty("showSeconds",   Boolean.class, false);
        container.addContainerProperty("link",          Boolean.class, false);
        container.addContainerProperty("linkScreen",    String.class, "");
        container.addContainerProperty("linkScreenOpenType", Screen.OpenType.class, null);
        container.addContainerProperty("linkInvoke",    String.class, "");
        container.addContainerProperty("custom",         Boolean.class, false);
        container.addContainerProperty("generator",     String.class, "");
        container.addContainerProperty("visible",       Boolean.class, true);
        container.addContainerProperty("editable",      Boolean.class, true);
        container.addContainerProperty("optionsDatasource",String.class,"");
        container.addContainerProperty("datasource",    String.class, "");
        container.addContainerProperty("required",      Boolean.class, false);
        container.addContainerProperty("validator",     ValidatorValue.class, null);
        container.addContainerProperty("other",         String.class, "");
        // _ITEM_ holds the model object each row writes back into.
        container.addContainerProperty("_ITEM_", ValueModel.class, null);

        //column
        container.addContainerProperty("flex",          String.class, "");
        container.addContainerProperty("fieldCaptionWidth",     String.class, "");

        container.addContainerProperty("contextHelpText",                   String.class, "");
        container.addContainerProperty("contextHelpTextHtmlEnabled",        Boolean.class, false);

        container.addContainerProperty("inputPrompt", String.class, "");

        // Only the key column and the generated actions column are visible; every other property
        // is edited through the row's form.
        table.setVisibleColumns(propertyIdentifier(),   "_ACTIONS_");
        table.setColumnHeaders(propertyIdentifier(),   "");
        table.setColumnWidth("_ACTIONS_", 28);
        table.setColumnWidth(propertyIdentifier(),  190);

        // The value is loaded after the columns are set up. Every item is then expanded and the
        // first item, when there is one, is selected.
        setValue(fieldsValue);

        TreeTable treeTable = (TreeTable) table;
        for (Object rootItemId : treeTable.getItemIds()) {
            treeTable.setCollapsed(rootItemId, false);
        }

        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }

        // Set only after loading and the initial selection are done.
        editorInitialized = true;
    }

    /**
     * Starts from the old value's own properties, so attributes of the field group itself carry
     * over. It then writes each root row in order and appends that row's children to the model the
     * root produced. Loose root fields become top-level children of the value.
     */
    protected FieldsValue buildValue() {
        FieldsValue value = new FieldsValue();

        HierarchicalOrderContainer container = (HierarchicalOrderContainer) this.container;
        if (field.getValue() instanceof FieldsValue) {
            FieldsValue oldFieldsValue = (FieldsValue) field.getValue();
            // Restore other properties
            value.getProperties().putAll(oldFieldsValue.getProperties());
        }

        // writeItem clears a column's children, so they are refilled here in the container's
        // current order.
        for (Object columnId : container.rootItemIds()) {
            ValueModel model = writeItem(container.getItem(columnId));
            value.getChildren().add(model);

            Collection<?> fields = container.getChildren(columnId);
            if (fields != null) {
                for (Object fieldId : fields) {
                    ValueModel fieldModel = writeItem(container.getItem(fieldId));
                    model.getChildren().add(fieldModel);
                }
            }
        }
        return value;
    }

    /**
     * Loads every column first, each followed by its fields, then the loose fields. Ids are
     * consecutive integers from 0 in load order. With columns holding 2 and 1 fields plus 2 loose
     * fields, the ids are: column 0, fields 1 and 2, column 3, field 4, new column 5, and loose
     * fields 6 and 7 under it. Models that are neither columns nor fields are skipped.
     */
    private void setValue(FieldsValue value) {
        container.removeAllItems();
        if (value != null) {
            ancestorValue = value.getAncestorModel();
            int index = 0;

            List<FieldGroupColumn> columns = new ArrayList<>();
            List<FieldGroupField> fields = new ArrayList<>();

            for (ValueModel model : value.getChildren()) {
                if (model instanceof FieldGroupColumn) {
                    columns.add((FieldGroupColumn) model);
                } else if (model instanceof FieldGroupField) {
                    fields.add((FieldGroupField) model);
                }
            }

            for (FieldGroupColumn groupColumn : columns) {
                // The column id is taken before its fields advance index, and it becomes their
                // parent.
                Integer currentIndex = index++;

                readColumn(currentIndex, groupColumn);

                for (ValueModel model : groupColumn.getChildren()) {
                    // Every child of a column is cast to FieldGroupField, so any other child type
                    // raises ClassCastException.
                    index = readField(index, (FieldGroupField) model, value, currentIndex);
                }
            }

            // fieldParent stays null when there are no columns, and the loose fields then remain
            // root rows.
            Integer fieldParent = null;
            if (!fields.isEmpty() && !columns.isEmpty()) {
                fieldParent = index ++;
                // getNewId gives the highest id plus one, which equals fieldParent because the ids
                // so far run from 0 without gaps. The new column then adopts no rows, since no
                // loose fields have been added yet.
                addNewColumn(); // add new fake column for single fields
            }

            for (FieldGroupField field : fields) {
                index = readField(index, field, value, fieldParent);
            }
        }
    }

    /**
     * Copies the column's id, width, flex and caption width into a new item. Missing strings
     * become empty.
     */
    private void readColumn(int index, FieldGroupColumn column) {
        Item item = container.addItem(index);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);
        FormHelper.setPropertyValue(item.getItemProperty("id"), Strings.nullToEmpty(column.getId()));

        String columnWidth = Strings.nullToEmpty((String) column.getPropertyValue("width"));
        Property width = item.getItemProperty("width");
        width.setReadOnly(StringUtils.startsWith(columnWidth, "theme://"));
        FormHelper.setPropertyValue(width, columnWidth);

        FormHelper.setPropertyValue(item.getItemProperty("flex"), Strings.nullToEmpty((String) column.getPropertyValue("flex")));
        FormHelper.setPropertyValue(item.getItemProperty("fieldCaptionWidth"), Strings.nullToEmpty((String) column.getPropertyValue("fieldCaptionWidth")));
    }

    /**
     * Adds a field row under parent, which is null for a root row. Children are forbidden so
     * fields cannot nest. The stored strings are copied into typed properties and index + 1 is
     * returned for the next row. Missing strings become empty. cols, rows, maxLength and tabIndex
     * go through Ints.tryParse, so a missing or non-numeric value such as abc becomes null.
     */
    private int readField(int index, FieldGroupField field, FieldsValue fieldsValue, Integer parent) {
        HierarchicalOrderContainer container = (HierarchicalOrderContainer) this.container;

        Item item = container.addItem(index);
        container.setParent(index, parent);
        container.setChildrenAllowed(index, false);

        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), field);

        FormHelper.setPropertyValue(item.getItemProperty("id"), field.getId());
        if (ProjectGroups.isPropertyMode(project.getBaseProjectsGroup())) {
            FormHelper.setPropertyValue(item.getItemProperty("property"), Strings.nullToEmpty((String) field.getPropertyValue("property")));
        }

        FormHelper.setPropertyValue(item.getItemProperty("caption"), Strings.nullToEmpty((String) field.getPropertyValue("caption")));
        FormHelper.setPropertyValue(item.getItemProperty("description"), Strings.nullToEmpty((String) field.getPropertyValue("description")));
        FormHelper.setPropertyValue(item.getItemProperty("requiredMessage"), Strings.nullToEmpty((String) field.getPropertyValue("requiredMessage")));
        String width = Strings.nullToEmpty((String) field.getPropertyValue("width"));
        Property property = item.getItemProperty("width");
        property.setReadOnly(StringUtils.startsWith(width, "theme://"));
        FormHelper.setPropertyValue(property, width);
        // Boolean.valueOf treats anything other than true, ignoring case, as false, so a missing
        // custom flag becomes false.
        FormHelper.setPropertyValue(item.getItemProperty("custom"), Boolean.valueOf((String) field.getPropertyValue("custom")));
        FormHelper.setPropertyValue(item.getItemProperty("generator"), Strings.nullToEmpty((String) field.getPropertyValue("generator")));
        initRequiredField(item, index, field, fieldsValue);

        // visible and editable default to true. They become false only when a non-empty value
        // other than true is stored, for example false or no.
        String visible = Strings.emptyToNull((String) field.getPropertyValue("visible"));
        FormHelper.setPropertyValue(item.getItemProperty("visible"), visible == null || Boolean.valueOf(visible));

        String editable = Strings.emptyToNull((String) field.getPropertyValue("editable"));
        FormHelper.setPropertyValue(item.getItemProperty("editable"), editable == null || Boolean.valueOf(editable));

        FormHelper.setPropertyValue(item.getItemProperty("optionsDatasource"), Strings.nullToEmpty((String) field.getPropertyValue("optionsDatasource")));
        FormHelper.setPropertyValue(item.getItemProperty("datasource"), Strings.nullToEmpty((String) field.getPropertyValue("datasource")));

        FormHelper.setPropertyValue(item.getItemProperty("cols"), Ints.tryParse(Strings.nullToEmpty((String) field.getPropertyValue("cols"))));
        FormHelper.setPropertyValue(item.getItemProperty("rows"), Ints.tryParse(Strings.nullToEmpty((String) field.getPropertyValue("rows"))));
        FormHelper.setPropertyValue(item.getItemProperty("maxLength"), Ints.tryParse(Strings.nullToEmpty((String) field.getPropertyValue("maxLength"))));
        FormHelper.setPropertyValue(item.getItemProperty("tabIndex"), Ints.tryParse(Strings.nullToEmpty((String) field.getPropertyValue("tabIndex"))));

        FormHelper.setPropertyValue(item.getItemProperty("mask"), Strings.nullToEmpty((String) field.getPropertyValue("mask")));
        FormHelper.setPropertyValue(item.getItemProperty("valueMode"), Strings.nullToEmpty((String) field.getPropertyValue("valueMode")));

        FormHelper.setPropertyValue(item.getItemProperty("dateFormat"), Strings.nullToEmpty((String) field.getPropertyValue("dateFormat")));
        FormHelper.setPropertyValue(item.getItemProperty("resolution"), Strings.nullToEmpty((String) field.getPropertyValue("resolution")));
        FormHelper.setPropertyValue(item.getItemProperty("showSeconds"), Boolean.valueOf((String) field.getPropertyValue("showSeconds")));

        FormHelper.setPropertyValue(item.getItemProperty("link"), Boolean.valueOf((String) field.getPropertyValue("link")));
        FormHelper.setPropertyValue(item.getItemProperty("linkScreen"), Strings.nullToEmpty((String) field.getPropertyValue("linkScreen")));
        FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"), Strings.nullToEmpty((String) field.getPropertyValue("linkInvoke")));
        String linkScreenOpenType = (String) field.getPropertyValue("linkScreenOpenType");
        item.getItemProperty("linkScreenOpenType").setValue(Screen.OpenType.fromId(linkScreenOpenType));

        ValidatorValue validatorValue = getValidator(field);
        FormHelper.setPropertyValue(item.getItemProperty("validator"), validatorValue);

        FormHelper.setPropertyValue(item.getItemProperty("other"), readOtherAttributes(field));

        // Context help and input prompt are read only when the project group has them; otherwise
        // the container defaults stay.
        if (ProjectGroups.hasContextHelp(project.getBaseProjectsGroup())) {
            FormHelper.setPropertyValue(item.getItemProperty("contextHelpText"), Strings.nullToEmpty((String) field.getPropertyValue("contextHelpText")));
            FormHelper.setPropertyValue(item.getItemProperty("contextHelpTextHtmlEnabled"), Boolean.valueOf((String) field.getPropertyValue("contextHelpTextHtmlEnabled")));
        }

        if (ProjectGroups.hasInputPrompt(project.getBaseProjectsGroup())) {
            FormHelper.setPropertyValue(item.getItemProperty("inputPrompt"), Strings.nullToEmpty((String) field.getPropertyValue("inputPrompt")));
        }

        index++;
        return index;
    }

    /**
     * True only when the group's own datasource names a datasource of the screen whose entity
     * marks the field's property id as mandatory. A blank datasource id, an unknown datasource, a
     * missing entity or a missing attribute all give false. Ids are matched exactly and with case.
     */
    private boolean isMandatoryItem(FieldsValue fields, FieldGroupField item) {
        String datasourceId = (String) fields.getPropertyValue("datasource");
        if (StringUtils.isBlank(datasourceId)) {
            return false;
        }

        Datasource datasource = null;
        for (Datasource ds : screen.getDatasources()) {
            if (ds.getId().equals(datasourceId)) {
                datasource = ds;
                break;
            }
        }
        if (datasource == null) {
            return false;
        }
        Entity entity = datasource.getEntity();
        if (entity != null) {
            EntityAttribute attribute = entity.getAttribute(item.getPropertyId());
            return attribute != null && attribute.isMandatory();
        }
        return false;
    }

    /**
     * A mandatory attribute forces required to true and locks the property, so writeItem leaves
     * required unwritten for that field. Otherwise the stored string is parsed, and anything but
     * true gives false.
     */
    private void initRequiredField(Item item, int index, FieldGroupField field, FieldsValue fields) {
        Property property = item.getItemProperty("required");
        property.setReadOnly(false);
        if (isMandatoryItem(fields, field)) {
            FormHelper.setPropertyValue(property, true);
            property.setReadOnly(true);
        } else {
            FormHelper.setPropertyValue(property, Boolean.valueOf((String) field.getPropertyValue("required")));
        }
    }

    /**
     * Returns the first ValidatorValue among the model's children, or null when there is none.
     */
    private ValidatorValue getValidator(ValueModel field) {
        for (ValueModel childField : field.getChildren()) {
            if (childField instanceof ValidatorValue) {
                return ((ValidatorValue) childField);
            }
        }
        return null;
    }

    /**
     * Stops with the window still open when commitFields fails. Otherwise it stores the rebuilt
     * value in the target field and closes the window.
     */
    @Override
    protected void commit() {
        if (!commitFields()) {
            return;
        }

        FormHelper.setPropertyValue(this.field, buildValue());
        close();
    }

    /**
     * In property mode every cached form must have an id or a property. The first form with
     * neither gets its row selected, a notice is shown and the commit is refused. Forms lacking
     * either field, such as column forms with no property field, are skipped. The inherited check
     * runs last.
     */
    @Override
    protected boolean commitFields() {
        if (ProjectGroups.isPropertyMode(this.project.getBaseProjectsGroup())) {
            for (Map.Entry<Integer, StudioForm> entry : properties.entrySet()) {
                StudioFieldGroup fieldGroup = entry.getValue().getFieldGroup();

                Field idField = fieldGroup.getField("id");
                Field propertyField = fieldGroup.getField("property");

                if (idField == null || propertyField == null) {
                    continue;
                }

                String id = (String) idField.getValue();
                String property = (String) propertyField.getValue();

                if (StringUtils.isBlank(id) && StringUtils.isBlank(property)) {
                    table.setValue(Sets.newHashSet(entry.getKey()));
                    app.showNotification(msg.getMessage("FieldGroupFieldsEditor.chooseIdOrProperty"));

                    return false;
                }
            }
        }
        return super.commitFields();
    }

    /**
     * Clears the model object's properties, rebuilds them from the item and returns that same
     * object, so the instances loaded by setValue are reused. Items holding anything else throw
     * IllegalArgumentException.
     */
    @Override
    protected ValueModel writeItem(Item item) {
        Object valueObject = item.getItemProperty("_ITEM_").getValue();
        if (valueObject instanceof FieldGroupColumn) {
            FieldGroupColumn column = (FieldGroupColumn) valueObject;
            // A column's children are cleared too; buildValue adds the current fields back.
            column.getProperties().clear();
            column.getChildren().clear();

            writeProperty("id", item, column, null);

            //write width
            Object widthObject = item.getItemProperty("width").getValue();
            // A SizeValue with presentation text uses that text. Null or SIZE_AUTO gives null. Any
            // other value uses its string form, with an empty string turned into null.
            String width = Strings.emptyToNull(ObjectUtils.toString(widthObject));
            if (widthObject instanceof SizeValue
                    && StringUtils.isNotBlank(((SizeValue) widthObject).getPresentationValue())) {
                width = ((SizeValue) widthObject).getPresentationValue();
            } else if (widthObject == null
                    || widthObject instanceof SizeValue && SizeValue.SIZE_AUTO.equals(widthObject)) {
                width = null;
            }
            column.setPropertyValue("width", width);

            writeProperty("flex", item, column, null);

            Object captionWidth = item.getItemProperty("fieldCaptionWidth").getValue();
            // Caption width uses the same null and SIZE_AUTO rule as width but never reads a
            // SizeValue's presentation text.
            String fieldCaptionWidth = Strings.emptyToNull(ObjectUtils.toString(captionWidth));
            if (captionWidth == null
                    || captionWidth instanceof SizeValue && SizeValue.SIZE_AUTO.equals(captionWidth)) {
                fieldCaptionWidth = null;
            }
            column.setPropertyValue("fieldCaptionWidth", fieldCaptionWidth);
            return column;
        } else if (valueObject instanceof FieldGroupField) {
            FieldGroupField field = (FieldGroupField) valueObject;

            field.getProperties().clear();

            // The id is written as is, even when it is blank. The property is written only in
            // property mode.
            Object id = item.getItemProperty("id").getValue();
            field.setPropertyValue("id", id);

            if (ProjectGroups.isPropertyMode(this.project.getBaseProjectsGroup())) {
                field.setPropertyValue("property", item.getItemProperty("property").getValue());
            }

            writeProperty("caption", item, field, null);
            writeProperty("description", item, field, null);
            writeProperty("requiredMessage", item, field, null);

            Object widthObject = item.getItemProperty("width").getValue();
            String width = Strings.emptyToNull(ObjectUtils.toString(widthObject));
            if (widthObject instanceof SizeValue
                    && StringUtils.isNotBlank(((SizeValue) widthObject).getPresentationValue())) {
                width = ((SizeValue) widthObject).getPresentationValue();
            } else if (widthObject == null
                    || widthObject instanceof SizeValue && SizeValue.SIZE_AUTO.equals(widthObject)) {
                width = null;
            }
            field.setPropertyValue("width", width);

            writeProperty("custom", item, field, false);
            writeProperty("generator", item, field, null);
            // A read-only required property marks a mandatory attribute, and for it the required
            // attribute is not stored.
            Property property = item.getItemProperty("required");
            if (!property.isReadOnly()) {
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

            // Context help and input prompt are written in every mode; outside the supporting
            // groups they still hold the container defaults.
            writeProperty("contextHelpText", item, field, null);
            writeProperty("contextHelpTextHtmlEnabled", item, field, false);

            writeProperty("inputPrompt", item, field, null);

            // Field children are not cleared, so a validator is appended only when none is present
            // yet; this keeps at most one validator child.
            ValidatorValue validator = (ValidatorValue) item.getItemProperty("validator").getValue();
            if (validator != null && getValidator(field) == null) {
                field.getChildren().add(validator);
            }

            // The other text is handed to writeOtherAttributes after the known attributes are in
            // place.
            writeOtherAttributes((String) item.getItemProperty("other").getValue(), field);
            return field;
        } else {
            throw new IllegalArgumentException("Invalid item");
        }
    }

    /**
     * Opens ValidatorEditor on the row's current validator. The window is shown only when
     * editValidator returns true. When it closes, a non-null result replaces the row's validator,
     * and a null result leaves it unchanged.
     */
    private ObjectPropertyHandler createValidatorHandler(Item item) {
        return new ObjectPropertyHandler() {
            @Override
            public void editProperty(Object value, Field field) {
                final ValidatorValue validatorValue = (ValidatorValue) item.getItemProperty("validator").getValue();
                final ValidatorEditor editor = new ValidatorEditor(app);
                if (editor.editValidator(validatorValue)) {
                    app.addWindow(editor);
                    editor.focus();
                }
                editor.addCloseListener(new Window.CloseListener() {
                    @Override
                    public void windowClose(Window.CloseEvent e) {
                        ValidatorValue data = editor.getValue();
                        if (data != null) {
                            FormHelper.setPropertyValue(item.getItemProperty("validator"), data);
                        }
                    }
                });
            }
        };
    }

    /**
     * Fills the popup of this picker's selectDs button with the screen's datasource ids. If that
     * button is not a PopupButton, the picker gets no list. The list size and a message for no
     * suitable datasources go along.
     */
    protected void initDatasource(AbstractPickerField targetField, boolean collectionsOnly) {
        ListSelect select = createListSelect(collectionsOnly);

        Button btn = targetField.getActionButton("selectDs");
        if (btn instanceof PopupButton) {
            initListSelect(targetField, (PopupButton) btn, select, select.size(), msg.getMessage("noSuitableDatasources"));
        }
    }

    /**
     * The property-field variant uses the field's own popup button instead of looking up an
     * action.
     */
    protected void initDatasource(PropertyField targetField, boolean collectionsOnly) {
        ListSelect selectsDs = createListSelect(collectionsOnly);
        initListSelect(targetField, targetField.getPopupButton(), selectsDs, selectsDs.size(), msg.getMessage("noSuitableDatasources"));
    }

    /**
     * Lists the ids from getAllDatasources in screen order, skipping non-collection datasources
     * when collectionsOnly is set. No selection cannot be chosen.
     */
    private ListSelect createListSelect(boolean collectionsOnly) {
        ListSelect selectsDs = new ListSelect();
        selectsDs.setImmediate(true);
        selectsDs.setNullSelectionAllowed(false);

        for (Datasource ds : screen.getAllDatasources()) {
            if (collectionsOnly && !ds.isCollection()) {
                continue;
            }
            selectsDs.addItem(ds.getId());
        }
        return selectsDs;
    }

    /**
     * Returns the highest item id plus one, or 1 when the container is empty. For ids 0, 3 and 4
     * the result is 5. Every item id must be an Integer.
     */
    private Integer getNewId() {
        int max = 0;
        for (Integer itemId : (Collection<Integer>) container.getItemIds()) {
            max = Math.max(max, itemId);
        }
        return max + 1;
    }

    /**
     * Places a new field after the selection. If root rows are selected, the selected column that
     * comes last among the roots becomes the parent, and selected loose fields set the position
     * just after the last of them. Otherwise the parent is the column that comes last among the
     * selected fields' parents, and the field goes just after the last selected field in it. For
     * fields 1, 2 and 3 in column A with 1 and 2 selected, the index is 1, then 2, which puts the
     * new row between 2 and 3.
     */
    private void addNewField() {
        HierarchicalOrderContainer container = (HierarchicalOrderContainer) this.container;

        Integer newId = getNewId();
        Item newItem = container.addItem(newId);

        FieldGroupField newField = new FieldGroupField();
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), newField);

        Object newParent = null;
        Set<Object> selected = (Set<Object>) table.getValue();
        int index = -1;

        // find the last selected column and the position after the last selected field
        List<Object> rootIds = new ArrayList<>(container.rootItemIds());
        // Only selected ids that are roots are kept, to decide between the column branch and the
        // child-field branch.
        Set<Object> rootSelected = new HashSet(selected);
        rootSelected.retainAll(rootIds);
        if (!rootSelected.isEmpty()) {
            for (Object rootId : rootSelected) {
                if (container.areChildrenAllowed(rootId)
                        && (newParent == null || rootIds.indexOf(rootId) > rootIds.indexOf(newParent))) {
                    newParent = rootId;
                } else if (!container.areChildrenAllowed(rootId)) {
                    int rootIndex = rootIds.indexOf(rootId);
                    if (rootIndex > index) {
                        index = rootIndex;
                    }
                }
            }
        } else {
            for (Object id : selected) {
                Object parent = container.getParent(id);
                int idIndex = new ArrayList<>(container.getChildren(parent)).indexOf(id);
                if (newParent == null || rootIds.indexOf(parent) > rootIds.indexOf(newParent)) {
                    newParent = parent;
                    index = idIndex;
                } else if (Objects.equals(newParent, parent) && idIndex > index) {
                    index = idIndex;
                }
            }
        }
        // With nothing selected, newParent stays null and the field becomes a loose root row.
        container.setParent(newId, newParent);
        container.setChildrenAllowed(newId, false);

        // index starts at -1, so no selected position gives 0 and the row is not moved.
        index++;
        if (index > 0) {
            container.moveToIndex(newId, index);
        }
        selectNewItem(newItem);
    }

    /**
     * If there are root rows that take no children, meaning loose fields, the new column adopts
     * all of them. Otherwise it is placed right after the selected column that comes last among
     * the roots, or after the parent of the selected field that comes last; with nothing selected
     * it is not moved. The new column is expanded and its item is returned unselected.
     */
    final Item addNewColumn() {
        HierarchicalOrderContainer container = (HierarchicalOrderContainer) this.container;

        Integer newId = getNewId();
        Item newItem = container.addItem(newId);

        FieldGroupColumn newColumn = new FieldGroupColumn();
        FormHelper.setPropertyValue(newItem.getItemProperty("_ITEM_"), newColumn);

        // The loose roots are collected into a set before reparenting, because setParent changes
        // the root list the stream reads.
        Set<Object> fakeColumns = container.rootItemIds().stream().filter(id -> !container.areChildrenAllowed(id)).collect(Collectors.toSet());
        if (!fakeColumns.isEmpty()) {
            fakeColumns.forEach(column -> container.setParent(column, newId));
        } else {
            Object newParent = null;
            Set<Object> selected = (Set<Object>) table.getValue();
            List<Object> rootIds = new ArrayList<>(container.rootItemIds());
            Set<Object> rootSelected = new HashSet<>(selected);
            rootSelected.retainAll(rootIds);
            if (!rootSelected.isEmpty()) {
                for (Object rootId : rootSelected) {
                    if (container.areChildrenAllowed(rootId)
                            && (newParent == null || rootIds.indexOf(rootId) > rootIds.indexOf(newParent))) {
                        newParent = rootId;
                    }
                }
            } else {
                for (Object id : selected) {
                    Object parent = container.getParent(id);
                    if (newParent == null || rootIds.indexOf(parent) > rootIds.indexOf(newParent)) {
                        newParent = parent;
                    }
                }
            }

            // parentIndex is -1 when nothing is selected, so the column is not moved.
            int parentIndex = new ArrayList<>(container.rootItemIds()).indexOf(newParent);

            if (parentIndex != -1) {
                container.moveToIndex(newId, parentIndex + 1);
            }
        }
        ((TreeTable) table).setCollapsed(newId, false);

        return newItem;
    }

    /**
     * Splits the selection into columns and fields and removes the fields first. A column removed
     * afterwards then does not move rows that are also being deleted.
     */
    @Override
    protected void removeItems() {
        Object value = table.getValue();
        if (value instanceof Set) {
            Set<Object> fieldIds = new HashSet<>();
            Set<Object> columnIds = new HashSet<>();

            ((Set) value).forEach(o -> {
                if (container.getItem(o).getItemProperty("_ITEM_").getValue() instanceof FieldGroupColumn) {
                    columnIds.add(o);
                } else {
                    fieldIds.add(o);
                }
            });

            fieldIds.forEach(this::removeField);
            columnIds.forEach(this::removeColumn);

            table.sanitizeSelection();
        }
    }

    /**
     * Before removing, moves the selection to a neighbour. The order tried is the previous
     * sibling, the next sibling, then a field of the previous column (or that column itself when
     * it has no fields), or the next root when the parent is the first root.
     */
    private void removeField(Object fieldIdToRemove) {
        HierarchicalOrderContainer container = (HierarchicalOrderContainer) this.container;
        Object newSelection = null;

        // roots is copied before any change, so the neighbour positions come from the tree as it
        // was before this removal.
        List<Object> roots = new ArrayList<>(container.rootItemIds());
        Object parentId = container.getParent(fieldIdToRemove);
        // A loose root field takes the previous root as the new selection, or the second root when
        // it is the first.
        if (parentId == null) {
            int rootPos = roots.indexOf(fieldIdToRemove);
            if (rootPos != 0) {
                newSelection = roots.get(rootPos - 1);
            } else if (roots.size() > 1) {
                newSelection = roots.get(1);
            }
        } else {
            List<Object> siblings = new ArrayList<>(container.getChildren(parentId));
            int siblingsPos = siblings.indexOf(fieldIdToRemove);
            if (siblingsPos != 0) {
                newSelection = siblings.get(siblingsPos - 1);
            } else if (siblings.size() > 1) {
                newSelection = siblings.get(1);
            } else if (roots.size() > 1) {
                int parentIndex = roots.indexOf(parentId);
                if (parentIndex == 0) {
                    newSelection = roots.get(1);
                } else {
                    Collection<?> previousChildren = container.getChildren(roots.get(parentIndex - 1));
                    if (previousChildren == null || previousChildren.isEmpty()) {
                        newSelection = roots.get(parentIndex - 1);
                    } else {
                        List<Object> parentSiblings = new ArrayList<>(previousChildren);
                        newSelection = parentSiblings.get(parentSiblings.size() - 1);
                    }
                }
            }
        }
        // The selection moves before the item goes. Dropping the cached form keeps commitFields
        // from checking a removed row.
        table.select(newSelection);
        container.removeItem(fieldIdToRemove);
        properties.remove(fieldIdToRemove);
    }

    /**
     * Selects the previous root, or the second root when the first is removed. It then moves the
     * column's fields under that root and deletes the column. When the column is the only root,
     * its fields get a null parent, become loose root fields, and the first of them is selected.
     */
    private void removeColumn(Object columnToRemove) {
        HierarchicalOrderContainer container = (HierarchicalOrderContainer) this.container;

        List<Object> roots = new ArrayList<>(container.rootItemIds());
        Object newSelection = null;

        if (roots.size() > 1) {
            int rootPos = roots.indexOf(columnToRemove);
            if (rootPos == 0) {
                newSelection = roots.get(1);
            } else {
                newSelection = roots.get(rootPos - 1);
            }
        }

        Object newSelectionToSet = null;
        if (newSelection != null) {
            newSelectionToSet = newSelection;
        } else if (container.getChildren(columnToRemove) != null) {
            newSelectionToSet = container.getChildren(columnToRemove).iterator().next();
        }
        table.select(newSelectionToSet);

        Object newParent = newSelection;

        if (container.getChildren(columnToRemove) != null) {
            // The children are copied first, because setParent changes the collection being
            // iterated.
            Set<Object> children = new HashSet<>(container.getChildren(columnToRemove));
            children.forEach(o -> container.setParent(o, newParent));
        }

        container.removeItem(columnToRemove);
        properties.remove(columnToRemove);
    }

    /**
     * Multi-row drag lets a whole selection be dragged together.
     */
    @Override
    protected void initDropHandler() {
        table.setDragMode(Table.TableDragMode.MULTIROW);
        table.setDropHandler(getDropHandler());
    }

    /**
     * Moves the dragged row, or the whole selection when the dragged row is part of a multi-row
     * selection, to the drop position.
     */
    @Override
    protected DropHandler getDropHandler() {
        return new DropHandler() {
            @Override
            public void drop(DragAndDropEvent event) {
                AbstractSelect.AbstractSelectTargetDetails dropData = (AbstractSelect.AbstractSelectTargetDetails) event.getTargetDetails();
                DataBoundTransferable t = (DataBoundTransferable) event.getTransferable();

                HierarchicalOrderContainer container = (HierarchicalOrderContainer) FieldGroupFieldsEditor.this.container;

                Object fieldOnDrag = t.getItemId();
                Object fieldOnDrop = dropData.getItemIdOver();

                List<Object> rootIds = new ArrayList<>(container.rootItemIds());

                Object parentId = container.getParent(fieldOnDrag);

                Set<Object> value = (Set<Object>) table.getValue();

                // Indices come from the dragged row's sibling list (the roots for a root row) and
                // key a TreeMap, so moved rows keep their current order. The criterion rejects
                // selections with mixed parents, and a duplicate index throws
                // IllegalStateException.
                List<Object> allItems = parentId == null ? rootIds : new ArrayList<>(container.getChildren(parentId));
                TreeMap<Integer, Object> fieldsToMove;
                if (value.size() > 1 && value.contains(fieldOnDrag)) {
                    fieldsToMove = value
                            .stream()
                            .collect(Collectors.toMap(allItems::indexOf, o -> o, (o1, o2) -> {
                                throw new IllegalStateException(String.format("Duplicate key %s", o1));
                            }, TreeMap::new));

                    // The first row in order becomes the reference for the index arithmetic below.
                    fieldOnDrag = fieldsToMove.firstEntry().getValue();
                } else {
                    fieldsToMove = new TreeMap<>();
                    fieldsToMove.put(allItems.indexOf(fieldOnDrag), fieldOnDrag);
                }

                if (parentId == null) {
                    // Dropping roots A and B of A, B, C, D at the bottom of D gives dropIndex 0
                    // and targetIndex 4. Moving down turns that into 3 with direction 0, so each
                    // row is moved to index 3 in turn. Moving up keeps direction 1, so the rows
                    // take consecutive indices.
                    int dropIndex = rootIds.indexOf(fieldOnDrag);
                    int targetIndex = rootIds.indexOf(fieldOnDrop);
                    int direction = 1;
                    if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())) {
                        targetIndex = targetIndex + 1;
                    }

                    if (dropIndex < targetIndex) {
                        targetIndex = targetIndex - 1;
                        direction = 0;
                    }
                    for (Object fieldToMove : fieldsToMove.values()) {
                        container.moveToIndex(fieldToMove, targetIndex);
                        targetIndex += direction;
                    }
                } else {
                    // A field dropped onto a column row: BOTTOM puts it at the top of that column,
                    // TOP puts it in the root above, and MIDDLE appends it to that column.
                    if (container.getParent(fieldOnDrop) == null) {
                        if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())) {
                            // move the fields to the top of the target column
                            if (parentId != fieldOnDrop) {
                                int index = 0;
                                for (Object fieldToMove : fieldsToMove.values()) {
                                    container.setParent(fieldToMove, fieldOnDrop);
                                    container.moveToIndex(fieldToMove, index++);
                                }
                            }
                        } else if (VerticalDropLocation.TOP.equals(dropData.getDropLocation())) {
                            int parentCurrentPosition = rootIds.indexOf(parentId);
                            int targetPosition = rootIds.indexOf(fieldOnDrop);
                            // A TOP drop on the first root has no root above it, so nothing moves.
                            if (targetPosition > 0) {
                                for (Object fieldToMove : fieldsToMove.values()) {
                                    if ((targetPosition - 1) != parentCurrentPosition) {
                                        container.setParent(fieldToMove, rootIds.get(targetPosition - 1));
                                    } else {
                                        // already in the preceding column: move the item to its bottom
                                        container.moveToIndex(fieldToMove, container.getChildren(parentId).size() - 1);
                                    }
                                }
                            }
                        } else if (VerticalDropLocation.MIDDLE.equals(dropData.getDropLocation())) {
                            if (parentId != fieldOnDrop) {
                                for (Object fieldToMove : fieldsToMove.values()) {
                                    container.setParent(fieldToMove, fieldOnDrop);
                                }
                            }
                        }
                    } else if (container.getParent(fieldOnDrop) != parentId) {
                        // A field dropped onto a field in another column is inserted before it, or
                        // after it for BOTTOM, with the moved rows taking consecutive positions.
                        Object parentOnDrop = container.getParent(fieldOnDrop);
                        int index = new ArrayList<>(container.getChildren(parentOnDrop)).indexOf(fieldOnDrop);
                        if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())) {
                            index = index + 1;
                        }
                        for (Object fieldToMove : fieldsToMove.values()) {
                            container.setParent(fieldToMove, parentOnDrop);
                            container.moveToIndex(fieldToMove, index++);
                        }
                    } else {
                        // A reorder within one column uses the same index arithmetic as the root
                        // case.
                        List<Object> siblings = new ArrayList<>(container.getChildren(parentId));
                        int dropIndex = siblings.indexOf(fieldOnDrag);
                        int targetIndex = siblings.indexOf(fieldOnDrop);
                        int direction = 1;
                        if (VerticalDropLocation.BOTTOM.equals(dropData.getDropLocation())) {
                            targetIndex = targetIndex + 1;
                        }

                        if (dropIndex < targetIndex) {
                            targetIndex = targetIndex - 1;
                            direction = 0;
                        }
                        for (Object fieldToMove : fieldsToMove.values()) {
                            container.moveToIndex(fieldToMove, targetIndex);
                            targetIndex += direction;
                        }
                    }
                }

                // Only a single moved row is reselected; a multi-row selection is left as it was.
                if (fieldsToMove.size() == 1) {
                    table.setValue(fieldsToMove.values());
                }
            }

            // The server-side HierarchicalRelativeCriterion is wrapped in AutoScrollOnTable, which
            // returns it as the table's accept rule.
            @Override
            public AcceptCriterion getAcceptCriterion() {
                HierarchicalRelativeCriterion criterion = new HierarchicalRelativeCriterion(FieldGroupFieldsEditor.this);
                AutoScrollOnTable autoScroll = new AutoScrollOnTable();
                autoScroll.setServerSideCriterion(criterion);
                return autoScroll;
            }
        };
    }

    /**
     * The shortcut adds a field exactly as the Add field button does, including placement after
     * the selection and selecting the new row.
     */
    @Override
    public void handleNewItemShortcut() {
        addNewField();
    }
}
