/*
 * Edits a field-group layout value in a dialog. A tree table holds columns as parent rows and
 * fields as child rows, and a properties form on the split shows the selected row's attributes.
 * editProperty declares the container properties, and setValue loads the FieldsValue through
 * readColumn and readField. The user then adds, removes and drags rows and edits them in forms
 * built by createPropertiesForm. On commit, commitFields checks the cached forms, and buildValue
 * walks the root rows and their children through writeItem to rebuild the model, which is written
 * back to the field that opened the editor. The project's base projects group decides throughout
 * whether field rows are keyed by "property" or by "id".
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.EntityPageOwner;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ActionField;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.validation.CaptionWidthValidator;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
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
import com.telsaria.studio.ui.tree.TreeItemContainer;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceMode;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * setValue gives rows Integer ids. Each row's "_ITEM_" property carries the live column or field
 * model that writeItem clears and refills, so a row and its model stay paired across edits, moves
 * and removals. Field rows have children switched off (readField, addNewField), and that is how
 * addNewField, addNewColumn and the drop handler tell them apart from columns.
 * createPropertiesForm, writeItem and removeItems check the _ITEM_ type instead.
 */
public class FieldGroupFieldsEditor extends PropertyValueEditorWithSplit implements EntityPageOwner {

    /**
     * Returned by getKnownAttributes. Each entry names a container property that readField and
     * writeItem map explicitly, with property mapped only in base projects.
     */
    private static final List<String> knownAttributes = Arrays.asList(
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
            "link",
            "linkScreen",
            "linkInvoke",
            "linkScreenOpenType"
    );
    /**
     * Passed to initScreenLocalizableField for the caption, dateFormat, description and
     * requiredMessage editors of every field form.
     */
    private LocMessageEditor messageEditor;
    /**
     * Null until setCodeNavigator is called. The generator editor receives the value current when
     * its form is built, while FieldGeneratorNavigateAction reads this field each time it runs.
     */
    private CodeNavigator codeNavigator;
    /**
     * Looked up once in the constructor. At each use, its base projects group decides whether
     * field rows are keyed by property or by id.
     */
    private Project project;
    /**
     * The field whose value is edited. editProperty stores it, buildValue copies its current
     * top-level properties into the new value, and commit writes the rebuilt value back to it.
     */
    private Field field;

    /**
     * super runs first, so project is still null for anything the superclass constructor calls;
     * propertyIdentifier covers that case with its own lookup.
     */
    public FieldGroupFieldsEditor(App app, LocMessageEditor messageEditor) {
        super(app, "Fields");
        this.messageEditor = messageEditor;
        this.project = app.getBean(Project.class);
    }

    /**
     * Sets up the multi-select tree table with two generated columns before initSplit places it,
     * then appends the buttons row so it ends up below the split.
     */
    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout buttons) {
        table = new TreeTable();
        table.setStyleName("table-editable");

        table.setSizeFull();
        // Sorting stays off because row order matters: buildValue writes columns and fields in
        // container order, and Up/Down and drag-and-drop change that order.
        table.setSortEnabled(false);
        // With multi-select on, the table value is a Set of row ids, which addNewField,
        // removeItems and the drop handler read and commitFields sets.
        table.setMultiSelect(true);
        table.setImmediate(true);

        // Holds the Up/Down controls for each row; editProperty fixes this column's width at 40
        // pixels and gives it an empty header.
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator("Up", "Down"));

        // Registered under the same id as the key container property, so the cell shows that value
        // as text, and a null value shows as an empty cell.
        table.addGeneratedColumn(propertyIdentifier(), new Table.ColumnGenerator() {
            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                Object value = source.getItem(itemId).getItemProperty(columnId).getValue();
                return value != null ? value.toString() : "";
            }
        });

        initSplit(layout);

        layout.addComponent(buttons);
    }

    /**
     * Answers "id" when the project's base projects group is not a base group and "property" when
     * it is. The answer names the visible key column and its header, and the row property read by
     * getFieldPropertiesForm and CreateOptionDsAction. It matches the key editor that
     * getFieldPropertiesForm binds after the same base-group check.
     */
    final String propertyIdentifier() {
        // for extended project display ID column instead of property
        Project projectToCheck = project != null ? project :
                app.getBean(Project.class);
        // The app lookup covers the time before the constructor body has assigned project.
        String groupId = projectToCheck.getBaseProjectsGroup();
        if (!ProjectGroups.isBaseGroup(groupId)) {
            return "id";
        } else {
            return "property";
        }

    }

    /**
     * Builds the add-field, add-column and remove buttons. The add-field button and
     * handleNewItemShortcut both lead to addNewField, so both paths add rows the same way.
     */
    @Override
    protected AbstractOrderedLayout createTableButtons() {
        HorizontalLayout buttons = new HorizontalLayout();

        Button addItemBtn = new StudioButton(msg.a("FieldGroupFieldsEditor.addField"));
        addItemBtn.setIcon(FontAwesome.PLUS);
        addItemBtn.addStyleName("borderless");
        // The intersection cast makes the lambda Serializable, as Vaadin expects of listeners
        // attached to components kept in the session.
        addItemBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            addNewField();
        });
        addItemBtn.setDescription("Ctrl+\\");
        initNewItemShortcut();
        buttons.addComponent(addItemBtn);

        Button addColumnBtn = new StudioButton(msg.a("FieldGroupFieldsEditor.addColumn"));
        addColumnBtn.setIcon(FontAwesome.PLUS);
        addColumnBtn.addStyleName("borderless");
        // Adding a column also gathers every loose root field into it; see addNewColumn.
        addColumnBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> addNewColumn());
        buttons.addComponent(addColumnBtn);

        buttons.addComponent(createRemoveButton());

        return buttons;
    }

    /**
     * Dispatches on the model object in the row's _ITEM_ property rather than on tree position, so
     * a field row at root level still gets the field form.
     */
    @Override
    protected StudioForm createPropertiesForm(Item item) {
        Object value = item.getItemProperty("_ITEM_").getValue();
        if (value instanceof FieldGroupColumn) {
            return getColumnPropertiesForm(item);
        } else if (value instanceof FieldGroupField) {
            return getFieldPropertiesForm(item);
        }
        // Reached for a row whose _ITEM_ is neither a column nor a field, null included.
        throw new IllegalArgumentException("Invalid item");
    }

    /**
     * Column rows edit only id, width, flex and fieldCaptionWidth, the four properties that
     * readColumn loads and writeItem's column branch saves. A new column property needs matching
     * changes in both places.
     */
    private StudioForm getColumnPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);

        FormGridLayout propertiesForm = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        TextField idField = fieldGroup.buildAndBind("id", "id", TextField.class);
        // Refreshes the row cache on each id change, so a table column showing id picks up the new
        // text without reselecting the row.
        idField.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                table.refreshRowCache()
        );
        propertiesForm.addField(idField);

        propertiesForm.addField(fieldGroup.buildAndBind("width", "width", SizeTextField.class));

        propertiesForm.addField(fieldGroup.buildAndBind("flex", "flex", TextField.class));

        TextField captionWidthField = fieldGroup.buildAndBind("fieldCaptionWidth", "fieldCaptionWidth", TextField.class);
        captionWidthField.addValidator(new CaptionWidthValidator());

        propertiesForm.addField(captionWidthField);

        return form;
    }

    /**
     * Builds the form for one field row, binding each editor to the row item's property of the
     * same name; editors appear in the order they are added. Three steps after binding depend on
     * the bound values. updateDynamicProperties shows or hides type-specific editors,
     * updateLinkField sets up the link editors, and the key editor takes focus when blank, as for
     * a row just created by addNewField.
     */
    private StudioForm getFieldPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);

        final FormGridLayout propertiesForm = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        // The entity is resolved on the first field form and kept for later forms. Until it is
        // found, updateDynamicProperties does nothing and all type-specific editors stay visible.
        if (entity == null) {
            entity = findEntity(component);
        }

        PropertyAutocompleteField propertyField;

        // for extended project id field instead of property field
        // should be displayed
        String groupId = project.getBaseProjectsGroup();
        // Base projects get an autocomplete bound to property plus a plain id editor. Other
        // projects bind the autocomplete to id itself and mark it required, since id is then the
        // field's only key. Either way, propertyField holds the key editor that the later steps
        // use.
        if (ProjectGroups.isBaseGroup(groupId)) {
            propertyField = fieldGroup.buildAndBind(
                    "property", "property", PropertyAutocompleteField.class);

            // Each key change re-runs updateDynamicProperties with the new name, so picking a date
            // attribute swaps the string editors for the date ones.
            propertyField.addValueChangeListener(
                    new PropertyFieldChangeListener(form));
            propertiesForm.addField(propertyField);

            TextField idField = fieldGroup.buildAndBind("id", "id", TextField.class);
            propertiesForm.addField(idField);
        } else {
            propertyField = fieldGroup.buildAndBind(
                    "id", "id", PropertyAutocompleteField.class);

            ComponentIds.assign(propertyField, "COLUMN_EDITOR_ID_FIELD");

            FormHelper.makeRequired(propertyField);

            propertyField.addValueChangeListener(
                    new PropertyFieldChangeListener(form));
            propertiesForm.addField(propertyField);
        }

        LocalizableTextField captionField = fieldGroup.buildAndBind("caption", "caption", LocalizableTextField.class);
        initScreenLocalizableField(captionField, messageEditor);
        propertiesForm.addField(captionField);

        propertiesForm.addField(fieldGroup.buildAndBind("cols", "cols", TextField.class));
        propertiesForm.addField(fieldGroup.buildAndBind("custom", "custom", CheckBox.class));

        PropertyField datasourceField = fieldGroup.buildAndBind("datasource", "datasource", PropertyField.class);
        initDatasource(datasourceField, false);

        // update property field values depending on datasource selection
        String dsValue = datasourceField.getValue();
        // Chooses the initIdField overload by whether a datasource is already set. The listener
        // registered next re-runs the two-argument form with every later datasource value, so key
        // suggestions follow the datasource choice.
        if (StringUtils.isNotBlank(dsValue)) {
            initIdField(propertyField, dsValue);
        } else {
            initIdField(propertyField);
        }

        datasourceField.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) event -> {
                    initIdField(propertyField, (String) event.getProperty().getValue());
                }
        );

        propertiesForm.addField(datasourceField);

        LocalizableTextField dateFormatField = fieldGroup.buildAndBind("dateFormat", "dateFormat", LocalizableTextField.class);
        initScreenLocalizableField(dateFormatField, messageEditor);
        propertiesForm.addField(dateFormatField);

        LocalizableTextField descriptionField = fieldGroup.buildAndBind("description", "description", LocalizableTextField.class);
        initScreenLocalizableField(descriptionField, messageEditor);
        propertiesForm.addField(descriptionField);
        propertiesForm.addField(fieldGroup.buildAndBind("editable", "editable", CheckBox.class));

        // The generator editor exists only for extended groups. Its navigate action reads the key
        // editor, not the generator value.
        if (ProjectGroups.isExtendedGroup(groupId)) {
            ActionField customField = fieldGroup.buildAndBind("generator", "generator", ActionField.class);
            customField.setCodeNavigator(codeNavigator);
            customField.setAction(new FieldGeneratorNavigateAction(customField, propertyField));
            propertiesForm.addField(customField);
        }
        // Each user toggle calls updateLinkField with false as the last argument, while the call
        // made once the form is built passes true.
        CheckBox linkField = fieldGroup.buildAndBind("link", "link", CheckBox.class);
        linkField.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                updateLinkField(form, (Boolean) valueChangeEvent.getProperty().getValue(), false);
            }
        });
        propertiesForm.addField(linkField);
        ActionField linkInvokeField = fieldGroup.buildAndBind("linkInvoke", "linkInvoke", ActionField.class);
        initLinkInvokeField(linkInvokeField, codeNavigator);
        propertiesForm.addField(linkInvokeField);

        ComboBox linkScreenField = fieldGroup.buildAndBind("linkScreen", "linkScreen", ComboBox.class);
        initScreenField(linkScreenField);
        propertiesForm.addField(linkScreenField);
        // Options are captioned by their toString, and the empty choice is allowed; the container
        // declares null as this property's default.
        ComboBox linkScreenOpenTypeField = fieldGroup.buildAndBind("linkScreenOpenType", "linkScreenOpenType", ComboBox.class);

        linkScreenOpenTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        linkScreenOpenTypeField.setNullSelectionAllowed(true);

        propertiesForm.addField(linkScreenOpenTypeField);

        propertiesForm.addField(fieldGroup.buildAndBind("mask", "mask", TextField.class));
        propertiesForm.addField(fieldGroup.buildAndBind("maxLength", "maxLength", TextField.class));

        // Gets two actions. SelectDsAction's button is turned by initDatasource into a popup list
        // of collection datasources, and CreateOptionDsAction fills in a name made from the key.
        // The actions are added before initDatasource runs because it looks the button up by the
        // action id.
        PickerField optionsDatasourceField = fieldGroup.buildAndBind(
                "optionsDatasource", "optionsDatasource", PickerField.class);

        optionsDatasourceField.addAction(new SelectDsAction());
        optionsDatasourceField.addAction(new CreateOptionDsAction(item));

        ComponentIds.assign(optionsDatasourceField,
                "COLUMN_EDITOR_OPTIONS_DS_FIELD");

        initDatasource(optionsDatasourceField, true);

        propertiesForm.addField(optionsDatasourceField);

        CheckBox requiredField = fieldGroup.buildAndBind("required", "required", CheckBox.class);
        propertiesForm.addField(requiredField);

        LocalizableTextField requiredMessageField = fieldGroup.buildAndBind("requiredMessage", "requiredMessage", LocalizableTextField.class);
        initScreenLocalizableField(requiredMessageField, messageEditor);
        propertiesForm.addField(requiredMessageField);

        ComboBox resolutionField = fieldGroup.buildAndBind("resolution", "resolution", ComboBox.class);
        resolutionField.addItems("SEC", "MIN", "HOUR", "DAY", "MONTH", "YEAR");
        propertiesForm.addField(resolutionField);

        propertiesForm.addField(fieldGroup.buildAndBind("rows", "rows", TextField.class));
        propertiesForm.addField(fieldGroup.buildAndBind("showSeconds", "showSeconds", CheckBox.class));
        propertiesForm.addField(fieldGroup.buildAndBind("tabIndex", "tabIndex", TextField.class));

        // Only clear and masked are offered. Like mask, this editor is shown only for STRING
        // attributes by updateDynamicProperties.
        ComboBox valueModeField = fieldGroup.buildAndBind("valueMode", "valueMode", ComboBox.class);
        valueModeField.addItem("clear");
        valueModeField.addItem("masked");
        propertiesForm.addField(valueModeField);

        propertiesForm.addField(fieldGroup.buildAndBind("visible", "visible", CheckBox.class));

        SizeTextField widthField = fieldGroup.buildAndBind("width", "width", SizeTextField.class);
        Property valueProperty = item.getItemProperty("width");
        Object value = valueProperty.getValue();
        FormHelper.setPropertyValue(widthField, value);
        propertiesForm.addField(widthField);

        // The handler maps a chosen validator class name to a ValidatorValue kept in the row's
        // validator property; see createValidatorHandler.
        ObjectPropertyField validatorField = fieldGroup.buildAndBind("validator", "validator", ObjectPropertyField.class);
        validatorField.addHandler(createValidatorHandler(item));
        propertiesForm.addField(validatorField);

        // Edits the row's other property, whose text readOtherAttributes builds in readField and
        // writeOtherAttributes parses back in writeItem.
        CodeEditor otherField = fieldGroup.buildAndBind("other", "other", CodeEditor.class);

        otherField.setStyleName("editor-extra-theme");
        otherField.setHeight(90.0f, Sizeable.Unit.PIXELS);
        otherField.setMode(AceMode.properties);
        otherField.setShowGutter(false);
        otherField.setHighlightActiveLine(false);
        otherField.setHandleTabKey(false);

        propertiesForm.addField(otherField, Alignment.TOP_LEFT);

        // field visibility depending on attribute type
        updateDynamicProperties(form, (String) item.getItemProperty(propertyIdentifier()).getValue());
        // Both calls apply the state of the stored values before the form is shown. The visibility
        // call reads the key from the row item through propertyIdentifier, so base projects use
        // property and others use id.
        updateLinkField(form, (Boolean) linkField.getValue(), true);
        // Focusing a blank key editor puts the cursor where a new row needs input first.
        if (StringUtils.isBlank((String)propertyField.getValue())) {
            propertyField.focus();
        }
        return form;
    }

    /**
     * Hides each of the eight type-specific editors, then re-shows those that fit the attribute's
     * type. For a STRING attribute, mask, valueMode, rows, cols and maxLength are shown and
     * dateFormat, resolution and showSeconds hidden; for DATE, DATE_TIME or TIME it is the
     * reverse. Nothing changes for a null name, an unresolved entity or a name the entity lacks,
     * so a half-typed name keeps the previous visibility.
     */
    final void updateDynamicProperties(StudioForm form, String property) {
        if ( (property == null) || (entity == null)) {
            return;
        }
        Attribute attribute = entity.getAttribute(property);
        if (attribute == null) {
            return;
        }

        // field visibility depending on attribute type
        List<String> dynamicProps = new ArrayList<>(Arrays.asList("mask", "valueMode", "cols",
                "rows", "maxLength", "dateFormat", "resolution",
                "showSeconds")); // dynamic properties ids
        List<String> propsToShow = new ArrayList<>();
        // Only the string and three date/time types show anything. For any other type propsToShow
        // stays empty and all eight editors are hidden.
        if (attribute.getType() == DataType.STRING) {
            propsToShow.addAll(Arrays.asList("mask", "valueMode",
                    "rows", "cols", "maxLength"));
        } else if (attribute.getType() == DataType.DATE || attribute.getType() == DataType.DATE_TIME || attribute.getType() == DataType.TIME) {
            propsToShow.addAll(Arrays.asList("dateFormat", "resolution", "showSeconds"));
        }

        FieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout formLayout = form.getContainer();
        // Every id in dynamicProps is bound in getFieldPropertiesForm, so getField finds an editor
        // here for forms built there.
        dynamicProps.forEach(prop -> {
            Field field = fieldGroup.getField(prop);
            formLayout.setVisibleField(field, propsToShow.contains(prop));
        });
    }

    @Override
    protected List<String> getKnownAttributes() {
        return knownAttributes;
    }

    /**
     * Set this before forms are built, because the generator editor copies the navigator when its
     * form is created.
     */
    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    /**
     * Opens the dialog for one value and rebuilds everything from it. A fresh container replaces
     * the old one, its properties are declared, setValue loads the value, all rows are expanded
     * and the first row is selected. editorInitialized is false during this rebuild and set true
     * only once it is done.
     */
    @Override
    public void editProperty(Object value, Field field) {
        editorInitialized = false;
        this.field = field;
        // Clears the forms cached per row id. Row ids restart from 0 for each value, and an old
        // form would still be bound to an item of the previous container.
        this.properties.clear();
        app.addWindow(this);
        table.focus();

        FieldsValue fieldsValue = (FieldsValue) value;

        // Every row property used by the forms, readField and writeItem is declared here. The
        // defaults are what each new row starts with, e.g. visible and editable true, numbers null
        // and text empty.
        container = new TreeItemContainer();
        table.setContainerDataSource(container);

        container.addContainerProperty("id", String.class, "");
        container.addContainerProperty("property", String.class, "");
        container.addContainerProperty("caption", String.class, "");
        container.addContainerProperty("description", String.class, "");
        container.addContainerProperty("requiredMessage", String.class, "");
        container.addContainerProperty("width", SizeValue.class, new SizeValue(""));
        container.addContainerProperty("mask", String.class, "");
        container.addContainerProperty("valueMode", String.class, "");
        // Number properties default to null rather than 0, matching readField, which stores
        // Ints.tryParse results that are null for absent or non-numeric text.
        container.addContainerProperty("rows", Integer.class, null);
        container.addContainerProperty("cols", Integer.class, null);
        container.addContainerProperty("maxLength", Integer.class, null);
        container.addContainerProperty("tabIndex", Integer.class, null);
        container.addContainerProperty("dateFormat", String.class, "");
        container.addContainerProperty("resolution", String.class, "");
        container.addContainerProperty("showSeconds", Boolean.class, false);
        container.addContainerProperty("link", Boolean.class, false);
        container.addContainerProperty("linkScreen", String.class, "");
        container.addContainerProperty("linkScreenOpenType", OpenType.class, null);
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

        // Holds the row's model object. It is not shown in the table, and it decides which form
        // and which writeItem branch apply.
        container.addContainerProperty("_ITEM_", ValueModel.class, null);
        container.addContainerProperty("flex", String.class, "");
        container.addContainerProperty("fieldCaptionWidth", String.class, "");

        // Only the key column and the actions column are visible. The key column is titled with
        // its property name, id or property, and the actions column has no title.
        table.setVisibleColumns(propertyIdentifier(), "_ACTIONS_");
        table.setColumnHeaders(propertyIdentifier(), "");
        table.setColumnWidth("_ACTIONS_", 40);
        table.setColumnWidth(propertyIdentifier(), 200);

        setValue(fieldsValue);

        // Expands every row so all fields show under their columns right away.
        TreeTable tree = (TreeTable) table;
        for (Object itemId : tree.getItemIds()) {
            tree.setCollapsed(itemId, false);
        }

        // Selecting the first row, normally the first column, brings up its form at once; with no
        // rows nothing is selected.
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }

        editorInitialized = true;
    }

    /**
     * Copies the top-level properties of the value currently held by the field. Then it appends
     * each root row through writeItem and, under each, its child rows, both in container order. A
     * root field row, which setValue creates when the value has fields but no columns, is appended
     * at the top level.
     */
    protected FieldsValue buildValue() {
        FieldsValue fieldsValue = new FieldsValue();
        TreeItemContainer treeItemContainer = (TreeItemContainer) container;

        // When the field holds no FieldsValue, the result starts with no top-level properties.
        if (this.field.getValue() instanceof FieldsValue) {
            FieldsValue value = (FieldsValue) this.field.getValue();
            fieldsValue.getProperties().putAll(value.getProperties());
        }

        for (Object itemId : treeItemContainer.rootItemIds()) {
            Item item = treeItemContainer.getItem(itemId);
            ValueModel column = writeItem(item);

            fieldsValue.getChildren().add(column);

            // add fields to current column
            Collection<?> children = treeItemContainer.getChildren(itemId);
            if (children != null) {
                for (Object childId : children) {
                    Item childItem = treeItemContainer.getItem(childId);
                    ValueModel field = writeItem(childItem);
                    column.getChildren().add(field);
                }
            }
        }
        return fieldsValue;
    }

    /**
     * Rebuilds the rows for a value; null leaves the container empty. Rows get consecutive ids in
     * reading order, each column followed by its fields. For columns A(f1, f2) and B(f3), the ids
     * are A=0, f1=1, f2=2, B=3 and f3=4. Fields directly on the value are read after all columns.
     */
    private void setValue(FieldsValue fieldsValue) {
        container.removeAllItems();
        if (fieldsValue == null) {
            return;
        }

        // Stored in the inherited ancestorValue; a null value returns before this, leaving the
        // earlier one in place.
        ancestorValue = fieldsValue.getAncestorModel();

        // add new items
        int index = 0;
        List<FieldGroupColumn> columns = new ArrayList<>();
        List<FieldGroupField> fieldsWithoutColumn = new ArrayList<>();
        // Top-level children that are neither columns nor fields are skipped.
        for (ValueModel child : fieldsValue.getChildren()) {
            if (child instanceof FieldGroupColumn) {
                columns.add((FieldGroupColumn) child);
            } else if (child instanceof FieldGroupField) {
                fieldsWithoutColumn.add((FieldGroupField) child);
            }
        }

        for (FieldGroupColumn columnValue : columns) {
            int colId = index++;
            readColumn(colId, columnValue);

            for (ValueModel childValue : columnValue.getChildren()) {
                // Each column child is cast to FieldGroupField, so a column must hold only fields.
                index = this.readField(index, (FieldGroupField) childValue, fieldsValue, colId);
            }
        }

        // Loose fields go into one new column only when columns already exist. For A(f1) plus a
        // loose f2, A=0 and f1=1, the new column takes index 2, and f2=3 goes under it. Without
        // columns, loose fields stay root rows with a null parent. The index reserved here is the
        // parent id given to the loose fields, so the row that addNewColumn creates must carry
        // that id. addNewColumn runs before they are added, so it finds no loose root fields to
        // gather.
        Integer fieldsColumn = null;
        if (!fieldsWithoutColumn.isEmpty() && !columns.isEmpty()) {
            fieldsColumn = index++;
            addNewColumn();
        }

        for (FieldGroupField child : fieldsWithoutColumn) {
            index = this.readField(index, child, fieldsValue, fieldsColumn);
        }
    }

    /**
     * Adds the column row under the given id and copies its four editable properties, turning null
     * attributes into empty strings.
     */
    private void readColumn(int index, FieldGroupColumn columnValue) {
        Item item = container.addItem(index);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), columnValue);

        FormHelper.setPropertyValue(item.getItemProperty("id"),
                StringUtils.defaultString(columnValue.getId(), ""));

        FormHelper.setPropertyValue(item.getItemProperty("width"),
                StringUtils.defaultString((String) columnValue.getPropertyValue("width"), ""));

        FormHelper.setPropertyValue(item.getItemProperty("flex"),
                StringUtils.defaultString((String) columnValue.getPropertyValue("flex"), ""));

        FormHelper.setPropertyValue(item.getItemProperty("fieldCaptionWidth"),
                StringUtils.defaultString((String) columnValue.getPropertyValue("fieldCaptionWidth"), ""));

    }

    /**
     * Adds the field row as a child of parentId, or as a root row when parentId is null, with
     * children turned off. It copies every attribute from its string form into the typed row
     * property and returns index + 1, so callers can chain ids.
     */
    private int readField(int index, FieldGroupField value, FieldsValue fieldsValue, Integer parentId) {
        TreeItemContainer treeItemContainer = (TreeItemContainer) container;
        Item item = treeItemContainer.addItem(index);
        treeItemContainer.setParent(index, parentId);
        treeItemContainer.setChildrenAllowed(index, false);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), value);

        FormHelper.setPropertyValue(item.getItemProperty("id"),
                value.getId());
        // Property is loaded only in base projects, matching writeItem, so in other projects the
        // row's property stays empty.
        if (ProjectGroups.isBaseGroup(project.getBaseProjectsGroup())){
            FormHelper.setPropertyValue(item.getItemProperty("property"),
                    StringUtils.defaultString((String) value.getPropertyValue("property"), ""));
        }


        FormHelper.setPropertyValue(item.getItemProperty("caption"),
                StringUtils.defaultString((String) value.getPropertyValue("caption"), ""));

        FormHelper.setPropertyValue(item.getItemProperty("description"),
                StringUtils.defaultString((String) value.getPropertyValue("description"), ""));

        FormHelper.setPropertyValue(item.getItemProperty("requiredMessage"),
                StringUtils.defaultString((String) value.getPropertyValue("requiredMessage"), ""));

        FormHelper.setPropertyValue(item.getItemProperty("width"),
                StringUtils.defaultString((String) value.getPropertyValue("width"), ""));

        // Booleans parse with Boolean.valueOf, so only "true" in any letter case gives true, and a
        // missing custom gives false.
        FormHelper.setPropertyValue(item.getItemProperty("custom"),
                Boolean.valueOf((String) value.getPropertyValue("custom")));

        FormHelper.setPropertyValue(item.getItemProperty("generator"),
                StringUtils.defaultString((String) value.getPropertyValue("generator"), ""));

        // The required flag may be forced and locked here; see initRequiredField.
        initRequiredField(item, index, value, fieldsValue);

        // Visible and editable default to true: null or "" gives true, "false" gives false, and
        // any other text such as "yes" also gives false.
        String visible = Strings.emptyToNull((String) value.getPropertyValue("visible"));
        FormHelper.setPropertyValue(item.getItemProperty("visible"),
                visible == null ||  Boolean.valueOf(visible));

        String editable = Strings.emptyToNull((String) value.getPropertyValue("editable"));
        FormHelper.setPropertyValue(item.getItemProperty("editable"),
                editable == null || Boolean.valueOf(editable));

        FormHelper.setPropertyValue(item.getItemProperty("optionsDatasource"),
                StringUtils.defaultString((String) value.getPropertyValue("optionsDatasource"), ""));

        FormHelper.setPropertyValue(item.getItemProperty("datasource"),
                StringUtils.defaultString((String) value.getPropertyValue("datasource"), ""));

        // Ints.tryParse yields null for absent, empty or non-numeric text; "12" gives 12, while ""
        // and "12px" give null.
        FormHelper.setPropertyValue(item.getItemProperty("cols"),
                Ints.tryParse(StringUtils.defaultString((String) value.getPropertyValue("cols"), "")));

        FormHelper.setPropertyValue(item.getItemProperty("rows"),
                Ints.tryParse(StringUtils.defaultString((String) value.getPropertyValue("rows"), "")));

        FormHelper.setPropertyValue(item.getItemProperty("maxLength"),
                Ints.tryParse(StringUtils.defaultString((String) value.getPropertyValue("maxLength"), "")));

        FormHelper.setPropertyValue(item.getItemProperty("tabIndex"),
                Ints.tryParse(StringUtils.defaultString((String) value.getPropertyValue("tabIndex"), "")));

        FormHelper.setPropertyValue(item.getItemProperty("mask"),
                StringUtils.defaultString((String) value.getPropertyValue("mask"), ""));

        FormHelper.setPropertyValue(item.getItemProperty("valueMode"),
                StringUtils.defaultString((String) value.getPropertyValue("valueMode"), ""));

        FormHelper.setPropertyValue(item.getItemProperty("dateFormat"),
                StringUtils.defaultString((String) value.getPropertyValue("dateFormat"), ""));

        FormHelper.setPropertyValue(item.getItemProperty("resolution"),
                StringUtils.defaultString((String) value.getPropertyValue("resolution"), ""));

        FormHelper.setPropertyValue(item.getItemProperty("showSeconds"),
                Boolean.valueOf((String) value.getPropertyValue("showSeconds")));


        FormHelper.setPropertyValue(item.getItemProperty("link"),
                Boolean.valueOf((String) value.getPropertyValue("link")));
        FormHelper.setPropertyValue(item.getItemProperty("linkScreen"),
                StringUtils.defaultString((String) value.getPropertyValue("linkScreen"), ""));
        FormHelper.setPropertyValue(item.getItemProperty("linkInvoke"),
                StringUtils.defaultString((String) value.getPropertyValue("linkInvoke"), ""));
        String openType = (String) value.getPropertyValue("linkScreenOpenType");
        Property<OpenType> openTypeProperty = item.getItemProperty("linkScreenOpenType");
        openTypeProperty.setValue(OpenType.fromString(openType));

        // Only the first ValidatorValue child is shown, since getValidator stops at it.
        ValidatorValue validator = getValidator(value);
        FormHelper.setPropertyValue(item.getItemProperty("validator"), validator);

        FormHelper.setPropertyValue(item.getItemProperty("other"),
                readOtherAttributes(value));

        return ++index;
    }

    /**
     * Finds the value's top-level datasource among the screen's datasources by id and reports
     * whether the entity attribute for the field's property id is mandatory. A blank datasource,
     * no matching id, no entity or no such attribute each give false.
     */
    private boolean isMandatoryItem(FieldsValue fieldsValue, FieldGroupField value) {
        String ds = (String) fieldsValue.getPropertyValue("datasource");
        if (StringUtils.isBlank(ds)) {
            return false;
        }
        Datasource datasource = null;
        for (Datasource ds2 : screen.getDatasources()) {
            if (ds2.getId().equals(ds)) {
                datasource = ds2;
                break;
            }
        }
        if (datasource == null) {
            return false;
        }
        EntityModel entity = datasource.getEntity();
        if (entity != null) {
            Attribute attribute = entity.findAttribute(value.getPropertyId());
            return attribute != null && attribute.isMandatory();
        }

        return false;
    }

    /**
     * A mandatory attribute forces required to true and locks the row property. Otherwise the
     * stored "required" text is parsed like the other booleans.
     */
    private void initRequiredField(Item item, int index, FieldGroupField value, FieldsValue fieldsValue) {
        Property<Boolean> requiredField = item.getItemProperty("required");
        // Cleared first so the value can be set, since a Vaadin property rejects setValue while
        // read-only.
        requiredField.setReadOnly(false);
        if (isMandatoryItem(fieldsValue, value)) {
            FormHelper.setPropertyValue(requiredField, true);
            // The lock marks the forced value. writeItem checks isReadOnly and skips required for
            // such rows, so the forced flag is not stored on the field.
            requiredField.setReadOnly(true);
        } else {
            FormHelper.setPropertyValue(requiredField,
                    Boolean.valueOf((String) value.getPropertyValue("required")));
        }

    }

    /**
     * Returns the first ValidatorValue among the model's children, or null when there is none.
     */
    private ValidatorValue getValidator(ValueModel value) {
        for (ValueModel model : value.getChildren()) {
            if (model instanceof ValidatorValue) {
                return (ValidatorValue) model;
            }
        }
        return null;
    }

    /**
     * Leaves the dialog open when commitFields fails. Otherwise it rebuilds the value, writes it
     * to the opening field and closes.
     */
    @Override
    protected void commit() {
        if (!commitFields()) {
            return;
        }

        FormHelper.setPropertyValue(field, buildValue());

        close();
    }

    /**
     * In base projects, each cached form with both id and property editors needs at least one of
     * them non-blank. With id "" and property " ", the check fails: that row is selected, a
     * notification is shown and false is returned before the superclass checks run. Column forms
     * have no property editor and pass, and rows whose form was never built are not checked.
     */
    @Override
    protected boolean commitFields() {
        String groupId = project.getBaseProjectsGroup();

        if (ProjectGroups.isBaseGroup(groupId)) {
            for (Map.Entry entry : properties.entrySet()) {
                StudioFieldGroup fieldGroup = ((StudioForm) entry.getValue()).getFieldGroup();
                Field idField = fieldGroup.getField("id");
                Field propertyField = fieldGroup.getField("property");

                if (idField != null && propertyField != null) {
                    String idValue = (String) idField.getValue();
                    String propertyValue = (String) propertyField.getValue();

                    // user should choose either ID or property field.
                    if (StringUtils.isBlank(idValue) && StringUtils.isBlank(propertyValue)) {
                        table.setValue(Sets.newHashSet((Integer) entry.getKey()));
                        app.showTrayNotification(msg.a("FieldGroupFieldsEditor.chooseIdOrProperty"));
                        return false;
                    }
                }
            }
        }

        return super.commitFields();
    }

    /**
     * Writes a row back into the model object kept in its _ITEM_ property and returns that same
     * object, so buildValue reuses the objects read by setValue or created by addNewField.
     * Properties are cleared first, so only what this method writes remains. Columns also lose
     * their children, which buildValue adds again from the tree.
     */
    @Override
    protected ValueModel writeItem(Item item) {
        Object newValue = item.getItemProperty("_ITEM_").getValue();
        if (newValue instanceof FieldGroupColumn) {
            FieldGroupColumn column = (FieldGroupColumn) newValue;
            column.getProperties().clear();
            column.getChildren().clear();

            writeProperty("id", item, column, null);
            // Width is stored as text or left out: null, empty text and SizeValue.SIZE_AUTO all
            // give null. ObjectUtils.toString turns null into "", and emptyToNull turns that into
            // null.
            Object defaultWidth = item.getItemProperty("width").getValue();
            String width = Strings.emptyToNull(ObjectUtils.toString(defaultWidth));
            if (defaultWidth == null || (defaultWidth instanceof SizeValue && SizeValue.SIZE_AUTO.equals(defaultWidth))) {
                width = null;
            }
            column.setPropertyValue("width", width);
            writeProperty("flex", item, column, null);
            Object fieldCaptionWidth = item.getItemProperty("fieldCaptionWidth").getValue();
            String width2 = Strings.emptyToNull(ObjectUtils.toString(fieldCaptionWidth));
            // The caption width follows the same rule as width.
            if (fieldCaptionWidth == null || (fieldCaptionWidth instanceof SizeValue && SizeValue.SIZE_AUTO.equals(fieldCaptionWidth))) {
                width2 = null;
            }
            column.setPropertyValue("fieldCaptionWidth", width2);

        } else if (newValue instanceof FieldGroupField) {
            FieldGroupField field = (FieldGroupField) newValue;
            field.getProperties().clear();
            // Id is set straight from the row, even when empty, while the other text attributes go
            // through writeProperty with a default.
            field.setPropertyValue("id", item.getItemProperty("id").getValue());

            String groupId = project.getBaseProjectsGroup();
            // Property is written only for base projects, the same condition readField uses when
            // loading it.
            if (ProjectGroups.isBaseGroup(groupId)) {
                field.setPropertyValue("property",
                        item.getItemProperty("property").getValue());
            }

            writeProperty("caption", item, field, null);
            writeProperty("description", item, field, null);
            writeProperty("requiredMessage", item, field, null);

            Object defaultWidth = item.getItemProperty("width").getValue();
            String width = Strings.emptyToNull(ObjectUtils.toString(defaultWidth));
            if (defaultWidth == null || (defaultWidth instanceof SizeValue && SizeValue.SIZE_AUTO.equals(defaultWidth))) {
                width = null;
            }
            field.setPropertyValue("width", width);

            // The boolean defaults passed to writeProperty match the container defaults declared
            // in editProperty: false for custom, required, showSeconds and link, and true for
            // visible and editable.
            writeProperty("custom", item, field, false);
            writeProperty("generator", item, field, null);

            Property<Boolean> required = item.getItemProperty("required");
            // A read-only required flag was forced by initRequiredField from a mandatory
            // attribute, so it is left out of the model.
            if (!required.isReadOnly()) {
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

            // The field's children are not cleared here. The row's validator is added only when
            // the field has no ValidatorValue child yet.
            ValidatorValue validator = (ValidatorValue) item.getItemProperty("validator").getValue();
            if (validator != null && getValidator(field) == null) {
                field.getChildren().add(validator);
            }

            // Parses the text of the other editor back onto the field after the named attributes
            // are set.
            writeOtherAttributes((String) item.getItemProperty("other").getValue(), field);

        } else {
            // Any other _ITEM_, null included, is rejected.
            throw new IllegalArgumentException("Invalid item");
        }

        return (ValueModel) newValue;
    }

    /**
     * Links the validator editor to the row's validator property. getValue() reports the current
     * validator's class name, or null when there is none. getValue(className) keeps the current
     * instance when its class matches; otherwise it creates one through the class's no-argument
     * constructor. A failure, including a class that is not a ValidatorValue, shows the exception
     * message and returns null.
     */
    private ObjectPropertyHandler createValidatorHandler(Item item) {
        return new ObjectPropertyHandler() {
            @Override
            public String getValue() {
                Object value =  item.getItemProperty("validator").getValue();
                return value == null ? null : value.getClass().getName();
            }

            @Override
            public Object getValue(String className) {

                ValidatorValue objectProperty = (ValidatorValue) item.getItemProperty("validator").getValue();

                // changed to another validator.
                if ( (objectProperty != null) && !objectProperty.getClass().getName().equals(className)) {
                    // A different class drops the old instance, so its settings are not carried
                    // into the new validator.
                    objectProperty = null;
                }

                if (objectProperty == null) {
                    try {
                        Class clazz = Class.forName(className);
                        objectProperty = (ValidatorValue) clazz.newInstance();
                    } catch (Exception e) {
                        app.showTrayNotification(e.getMessage());
                    }
                }
                return objectProperty;
            }
        };
    }

    /**
     * Attaches the datasource list only when the "selectDs" action's button is a PopupButton, so
     * SelectDsAction has to be added to the picker first.
     */
    protected void initDatasource(AbstractPickerField field, boolean onlyCollections) {
        ListSelect list = createListSelect(onlyCollections);
        Button button = field.getActionButton("selectDs");
        if (button instanceof  PopupButton) {
            initListSelect(field, (PopupButton) button, list, list.size(),
                    msg.a("noSuitableDatasources"));
        }
    }

    /**
     * PropertyField exposes its own popup button, so the list is attached without looking up an
     * action.
     */
    protected void initDatasource(PropertyField field, boolean onlyCollections) {
        ListSelect list = createListSelect(onlyCollections);
        initListSelect(field, field.getPopupButton(), list, list.size(),
                msg.a("noSuitableDatasources"));
    }

    /**
     * Lists the ids of all screen datasources, or only collection datasources when onlyCollections
     * is true, as for the options datasource editor.
     */
    private ListSelect createListSelect(boolean onlyCollections) {
        ListSelect list = new ListSelect();
        list.setImmediate(true);
        list.setNullSelectionAllowed(false);
        for (Datasource datasource : screen.getAllDatasources()) {
            if (!onlyCollections || datasource.isCollection()) {
                list.addItem(datasource.getId());
            }
        }
        return list;
    }

    /**
     * Adds a field row at the end of the container, picks its column from the current selection,
     * and then selects it so its form opens.
     */
    private void addNewField() {
        TreeItemContainer treeItemContainer = (TreeItemContainer) container;
        Item item = addNewItem();

        FieldGroupField field = new FieldGroupField();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), field);

        Object parentId = null;
        Object value = table.getValue();
        // With a Set selection, selected column rows win, and the field goes to the one earliest
        // among the roots. Otherwise the parent of each selected row is taken, again the earliest.
        // With roots [0, 3] and fields 4 (in 3) and 1 (in 0) selected, column 0 is chosen. An
        // empty selection, or one holding only root fields, leaves the parent null and makes a
        // root field.
        if (value instanceof Set) {
            List<Object> roots = new ArrayList<>(treeItemContainer.rootItemIds());
            Set<Object> selected = new HashSet<>((Set) value);
            selected.retainAll(roots);

            if (!selected.isEmpty()) {
                for (Object itemId : selected) {
                    if (treeItemContainer.areChildrenAllowed(itemId) && (parentId == null || roots.indexOf(parentId) > roots.indexOf(itemId))) {
                        parentId = itemId;
                    }
                }
            } else {
                for (Object itemId : (Set<Object>) value) {
                    Object itemParentId = treeItemContainer.getParent(itemId);
                    if (parentId == null || roots.indexOf(parentId) > roots.indexOf(itemParentId)) {
                        parentId = itemParentId;
                    }
                }
            }
        } else {
            // A single non-Set value puts the field under that row's column, or under the row
            // itself when that row is a column.
            parentId = treeItemContainer.getParent(value);
            if (parentId == null && treeItemContainer.areChildrenAllowed(value)) {
                parentId = value;
            }
        }
        treeItemContainer.setParent(container.lastItemId(), parentId);
        // Turning children off marks the row as a field for addNewField, addNewColumn and the drop
        // handler.
        treeItemContainer.setChildrenAllowed(container.lastItemId(), false);

        selectNewItem(item);
    }

    /**
     * Appends a column row, moves each root row with children turned off, that is each loose
     * field, under it, and expands it. With loose root fields 0 and 1, the new column ends up
     * holding both, while existing column rows stay roots. Returns the new row.
     */
    final Item addNewColumn() {
        TreeItemContainer treeItemContainer = (TreeItemContainer) container;

        Item item = addNewItem();
        // The new row is read back as the container's last id and used as the parent.
        Object parentId = container.lastItemId();

        FieldGroupColumn column = new FieldGroupColumn();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), column);

        // The set is collected before any reparenting, since moving rows changes rootItemIds.
        Set<? extends Object> children = treeItemContainer.rootItemIds().stream()
                .filter(obj -> !treeItemContainer.areChildrenAllowed(obj))
                .collect(Collectors.toSet());

        children.forEach(context -> treeItemContainer.setParent(context, parentId));
        ((TreeTable) table).setCollapsed(parentId, false);

        return item;
    }

    /**
     * Splits the selected rows by their _ITEM_ type and removes all fields before any column, so
     * removeColumn never moves a field that is about to be removed into a neighbouring column. A
     * non-Set table value removes nothing.
     */
    @Override
    protected void removeItems() {
        Object value = table.getValue();
        if (value instanceof Set) {
            Set<Object> columns = new HashSet<>();
            Set<Object> fields = new HashSet<>();

            ((Set<Object>) value).forEach(context -> {
                Object newValue = container.getItem(context).getItemProperty("_ITEM_").getValue();
                if (newValue instanceof FieldGroupColumn) {
                    columns.add(context);
                } else {
                    fields.add(context);
                }
            });

            fields.forEach(this::removeField);
            columns.forEach(this::removeColumn);

            table.sanitizeSelection();
        }
    }

    /**
     * Selects a neighbouring row, then removes the field row and its cached form. For a field in a
     * column, the choice is the previous sibling, else the next sibling, else a neighbouring
     * column as below; for a root field, it is the previous root, else the next one. With fields
     * 5, 6 and 7 in one column, removing 5 selects 6, and removing 7 also selects 6.
     */
    private void removeField(Object removedField) {
        TreeItemContainer treeItemContainer = (TreeItemContainer) container;
        Object parentId = null;
        List<Object> roots = new ArrayList<>(treeItemContainer.rootItemIds());
        Object columnId = treeItemContainer.getParent(removedField);

        if (columnId == null) {
            int index = roots.indexOf(removedField);
            // A root field that is the only root row leaves nothing to select, so parentId stays
            // null.
            if (index != 0) {
                parentId = roots.get(index - 1);
            } else if (roots.size() > 1) {
                parentId = roots.get(1);
            }
        } else {
            List<Object> children = new ArrayList<>(treeItemContainer.getChildren(columnId));
            int index = children.indexOf(removedField);
            if (index != 0) {
                parentId = children.get(index - 1);
            } else if (children.size() > 1) {
                parentId = children.get(1);
            } else if (roots.size() > 1) {
                int columnIndex = roots.indexOf(columnId);
                // A lone field in the first column hands the selection to the next root row.
                if (columnIndex == 0) {
                    parentId = roots.get(1);
                } else {
                    // The last field of the previous column is selected, or that column itself
                    // when it has no fields. With a column of three fields, the third one is
                    // selected.
                    Collection<?> prevColumnChildren = treeItemContainer.getChildren(roots.get(columnIndex - 1));
                    if (prevColumnChildren == null || prevColumnChildren.isEmpty()) {
                        parentId = roots.get(columnIndex - 1);
                    } else {
                        List<Object> prevCildren = new ArrayList<>(prevColumnChildren);
                        parentId = prevCildren.get(prevCildren.size() - 1);
                    }
                }
            }
        }

        table.select(parentId);
        treeItemContainer.removeItem(removedField);
        // Drops the cached form so commitFields no longer checks it.
        properties.remove(removedField);
    }

    /**
     * Selects the previous column, or the next one when this column is first. Then it moves this
     * column's fields to that neighbour before removing the column row and its cached form, so no
     * field is removed with its column.
     */
    private void removeColumn(Object columnId) {
        TreeItemContainer treeItemContainer = (TreeItemContainer) container;
        Object columnParent = null;
        List<Object> roots = new ArrayList<>(treeItemContainer.rootItemIds());
        // A single column has no neighbour: columnParent stays null, its fields become root rows,
        // and the first of them is selected.
        if (roots.size() > 1) {
            int index = roots.indexOf(columnId);
            if (index == 0) {
                columnParent = roots.get(1);
            } else {
                columnParent = roots.get(index - 1);
            }
        }

        // a column without fields has no children to select instead
        Collection<?> columnChildren = treeItemContainer.getChildren(columnId);
        Object parentId = columnParent != null ? columnParent
                : (columnChildren != null && !columnChildren.isEmpty() ? columnChildren.iterator().next() : null);
        table.select(parentId);

        Object finalColumnParent = columnParent;
        if (treeItemContainer.getChildren(columnId) != null) {
            Set<Object> children = new HashSet<>(treeItemContainer.getChildren(columnId));
            // Children are copied first because reparenting changes getChildren, and as a HashSet
            // the copy has no fixed move order. With roots [0, 3] and fields 1 and 2 under 0,
            // removing 0 selects 3 and moves 1 and 2 under 3.
            children.forEach(childId -> treeItemContainer.setParent(childId, finalColumnParent));
        }

        treeItemContainer.removeItem(columnId);
        // Removes the cached column form so commitFields and later edits no longer see it.
        properties.remove(columnId);

    }

    /**
     * Moves the dragged field rows of this table within the tree and keeps them selected; column
     * rows in the selection do not move. The target is the row under the pointer, or the last row
     * when the drop lands below all rows. Drag mode is off while rows move and is restored after
     * the loop.
     */
    @Override
    protected DropHandler getDropHandler() {
        return new DropHandler() {
            @Override
            public void drop(DragAndDropEvent dragAndDropEvent) {

                TreeTable source = (TreeTable) dragAndDropEvent.getTransferable().getSourceComponent();
                // Drags from any other component are ignored, since AcceptAll lets every drop
                // reach this check.
                if (source != table) {
                    return;
                }

                TargetDetails targetDetails = dragAndDropEvent.getTargetDetails();
                Table.TableDragMode dragMode = table.getDragMode();
                Object itemIdOver = targetDetails.getData("itemIdOver");
                Object value = itemIdOver != null ? itemIdOver : table.lastItemId();

                TreeItemContainer treeItemContainer = (TreeItemContainer) container;
                table.setDragMode(Table.TableDragMode.NONE);

                Set<Object> columnParents = new HashSet<>(treeItemContainer.rootItemIds());
                Set<Object> selected = (Set<Object>) source.getValue();
                selected.forEach(itemId -> {

                    if (treeItemContainer.areChildrenAllowed(itemId)) {
                        return;
                    }
                    Object prevParentId = treeItemContainer.getParent(itemId);
                    int parentIndex;

                    // parentIndex is the root count plus one when the target sits in a column or
                    // is a column, and the root count minus one otherwise. With two roots and a
                    // target field inside a column, it is 3, so a container of three rows sends a
                    // drop not matched by the first case to the end of the last column.
                    if (treeItemContainer.getParent(value) != null || treeItemContainer.areChildrenAllowed(value)) {
                        parentIndex = columnParents.size() + 1;
                    } else {
                        parentIndex = columnParents.size() - 1;
                    }

                    // If the target is not itself dragged and has the same parent as the dragged
                    // row, the row is placed after the row preceding the target, or moved first
                    // when the target is the table's first row.
                    if (!selected.contains(value) && prevParentId == treeItemContainer.getParent(value)) { // item from current section

                        if (value == table.firstItemId()) {
                            treeItemContainer.moveAfterSibling(itemId, null);
                        } else {
                            treeItemContainer.moveAfterSibling(itemId, treeItemContainer.prevItemId(value));
                        }

                    } else if (!treeItemContainer.getItemIds().contains(value) || parentIndex == treeItemContainer.getItemIds().size()) { // add to the end of last section

                        // Walks back from the last row to the nearest root row, which becomes the
                        // new parent.
                        Object curParentId = container.lastItemId();
                        while (treeItemContainer.getParent(curParentId) != null) {
                            curParentId = treeItemContainer.prevItemId(curParentId);
                        }

                        treeItemContainer.setParent(itemId, curParentId);
                        if (container.lastItemId() == curParentId) { // empty group. but first item of new field already is item id of new group
                            treeItemContainer.setParent(curParentId, null);
                            treeItemContainer.setChildrenAllowed(curParentId, true);
                        }
                        treeItemContainer.moveAfterSibling(itemId, null);

                    } else { // to another section group

                        // Otherwise the target's column, or the target itself when it is a root
                        // row, becomes the parent. The row goes after the target when the target
                        // is one of that parent's children, or first otherwise.
                        Object parent = treeItemContainer.getParent(value) == null ?
                                value :
                                treeItemContainer.getParent(value);
                        treeItemContainer.setParent(itemId, parent);
                        treeItemContainer.setChildrenAllowed(parent, false);

                        Collection<?> parentChildren = treeItemContainer.getChildren(parent);

                        if (parentChildren != null && parentChildren.contains(value)) {
                            treeItemContainer.moveAfterSibling(itemId, value);
                        } else {
                            treeItemContainer.moveAfterSibling(itemId, null);
                        }
                    }

                    // Reapplies the dragged selection after each move, so it stays on the moved
                    // rows.
                    table.setValue(selected);
                });
                table.setDragMode(dragMode);
            }

            @Override
            public AcceptCriterion getAcceptCriterion() {
                return AcceptAll.get();
            }
        };
    }

    /**
     * The new-item shortcut adds a field, never a column.
     */
    @Override
    public void handleNewItemShortcut() {
       addNewField();
    }

    /**
     * Registered on the key editor of one field form; each key change re-runs
     * updateDynamicProperties for that form only. It is Serializable because Vaadin components
     * keep their listeners.
     */
    protected class PropertyFieldChangeListener implements Property.ValueChangeListener, Serializable {

        private StudioForm form;

        public PropertyFieldChangeListener(StudioForm form) {
            this.form = form;
        }

        public void valueChange(Property.ValueChangeEvent event) {
            Object property = event.getProperty().getValue();
            updateDynamicProperties(form, (String) property);
        }
    }

    /**
     * Opens the screen controller's code at the name currently in the key editor. It does nothing
     * when that value is empty or the screen or its controller is missing. The navigator is read
     * when the action runs, so a later setCodeNavigator call still applies.
     */
    protected class FieldGeneratorNavigateAction extends AbstractAction {

        private PropertyAutocompleteField propertyField;

        public FieldGeneratorNavigateAction(ActionField field, PropertyAutocompleteField propertyField) {
            super("fieldCustom.showCode");
            setIcon(FontAwesome.HAND_O_RIGHT);
            this.propertyField = propertyField;
        }

        @Override
        public void actionPerform(Component component) {
            Object value = propertyField.getValue();

            if ( (value != null) && (screen != null) && (screen.getController() != null) && !value.toString().isEmpty() ) {
                codeNavigator.openCode(screen.getController(), value.toString());
            }
        }
    }

    /**
     * Fills the row's optionsDatasource with the row key plus "Ds", so a key "status" gives
     * "statusDs"; an empty key leaves it unchanged. The key is read through propertyIdentifier, so
     * base projects use property and others use id.
     */
    protected class CreateOptionDsAction extends AbstractAction {

        private Item item;

        public CreateOptionDsAction(Item item) {
            super("fieldOptionsDs.create");
            this.item = item;
        }

        @Override
        public void actionPerform(Component component) {
            Object propertyValue = item.getItemProperty(propertyIdentifier()).getValue();
            if ( (propertyValue != null) && !propertyValue.toString().isEmpty()) {
                String optionsDatasourceId = propertyValue.toString() + "Ds";
                FormHelper.setPropertyValue(item.getItemProperty("optionsDatasource"), optionsDatasourceId);
            }
        }
    }

    /**
     * Registers the "selectDs" action; initDatasource finds its button by that id and turns it
     * into the popup datasource list.
     */
    protected static class SelectDsAction extends AbstractAction {

        public SelectDsAction() {
            super("selectDs");
            setIcon(FontAwesome.LIST);
        }

        @Override
        public void actionPerform(Component component) {
        }
    }
}
