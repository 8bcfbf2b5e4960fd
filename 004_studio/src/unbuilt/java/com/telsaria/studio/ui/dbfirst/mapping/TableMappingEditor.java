/*
 * A modal window for editing how one database table maps to an entity. The constructor copies the
 * given table info into workingEntity, and the forms, column generators and column dialogs read
 * and write that copy. The passed-in entity changes only when save() commits both forms and calls
 * entity.apply. Table rows are Attribute beans, and each selection goes through updateButtons,
 * which decides whether the edit and exclude buttons work and what the exclude button says.
 * Exclusion is a flag under unmappedColumn in each attribute's additional properties, read by the
 * style and Map To generators.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.mapping.ColumnMappingUtils;
import com.telsaria.studio.backend.mapping.SchemaImporter;
import com.telsaria.studio.backend.entity.EntityKind;
import com.telsaria.studio.backend.entity.EntityKinds;
import com.telsaria.studio.backend.entity.database.DbMetadata;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TableInfo;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
import com.telsaria.studio.ui.common.validation.RootPackageValidator;
import com.telsaria.studio.ui.common.validation.AbstractNotEmptyValidator;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.designer.ValueChangeRefreshListener;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class TableMappingEditor extends Window {

    /**
     * Stored under unmappedColumn when the user excludes a column. Any other non-blank value there
     * marks a column unmapped for another reason, and updateButtons keeps such rows locked.
     */
    public static final String EXCLUDED_BY_USER = "Excluded by user";

    /**
     * The table info passed in. The forms and ColumnNameGenerator read its kind, and save writes
     * to it only through apply.
     */
    final TableInfo entity;
    /**
     * Package-visible so the column generators can build localized cell text.
     */
    final Messages messages;

    private final VerticalLayout mainLayout;
    private App app;

    /**
     * Uses each Attribute bean as its own item id, so table values, selections and style-generator
     * item ids can be cast straight to Attribute.
     */
    private BeanItemContainer<Attribute> attributeContainer = new BeanItemContainer<>(Attribute.class);

    private Table columnTable;

    private StudioForm entityForm;
    /**
     * Package-visible second form bound to the same bean item as entityForm; save commits it only
     * after entityForm succeeds.
     */
    StudioForm attributeForm;

    private Button editColumnButton;
    private StudioButton excludeButton;

    private Project project;
    final DbMetadata dbMetadata;
    /**
     * Looked up from the app once here and handed to each column dialog.
     */
    final SchemaImporter mappingService;

    public TableMappingEditor(TableInfo entity, Messages messages, Project project, App app, DbMetadata dbMetadata) {
        this.entity = entity;
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.dbMetadata = dbMetadata;
        this.mappingService = app.getRequiredBean(SchemaImporter.class);

        setCaption(messages.getMessage("TableMappingEditor.caption"));
        setWidth(860, Sizeable.Unit.PIXELS);
        setHeight(600, Sizeable.Unit.PIXELS);
        setModal(true);

        mainLayout = new VerticalLayout();
        setContent(mainLayout);
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);

        mainLayout.setSizeFull();
        // The copy must exist before the builders run: createForms binds to it and
        // createAttributesTable fills the table from it.
        workingEntity = new TableInfo().copyFrom(entity);
        // Build order is also layout order, top to bottom: the forms, then the table, then the
        // buttons.
        createForms();
        createAttributesTable();
        createButtonsPanel();
    }

    private void createButtonsPanel() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();

        buttonsPanel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        buttonsPanel.setSpacing(true);

        editColumnButton = new StudioButton(messages.getMessage("TableMappingEditor.editColumnMapping"));
        // Both row buttons start disabled; updateButtons enables them once a row is selected.
        editColumnButton.setEnabled(false);
        editColumnButton.addClickListener(new EditMappingClickListener(this));
        buttonsPanel.addComponent(editColumnButton);
        buttonsPanel.setComponentAlignment(editColumnButton, Alignment.MIDDLE_LEFT);

        excludeButton = new StudioButton(messages.getMessage("TableMappingEditor.excludeMapping"));
        // The lambda is also cast to Serializable, so it can be serialized with the rest of the
        // session's UI.
        excludeButton.addClickListener((Button.ClickListener & Serializable) event -> {
            toggleExclusion();
        });
        excludeButton.setEnabled(false);
        buttonsPanel.addComponent(excludeButton);
        buttonsPanel.setComponentAlignment(excludeButton, Alignment.MIDDLE_LEFT);

        // An empty label with expand ratio 1 takes all spare width, pushing OK and Cancel to the
        // right edge.
        Label spacer = new Label();
        buttonsPanel.addComponent(spacer);
        buttonsPanel.setExpandRatio(spacer, 1);

        Button okButton = new StudioButton(messages.getMessage("ok"));
        okButton.addClickListener(new SaveClickListener(this));
        buttonsPanel.addComponent(okButton);
        buttonsPanel.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        Button cancel = new StudioButton(messages.getMessage("cancel"));
        cancel.addClickListener(new TableMappingCancelListener(this));
        buttonsPanel.addComponent(cancel);
        buttonsPanel.setComponentAlignment(cancel, Alignment.MIDDLE_RIGHT);

        mainLayout.addComponent(buttonsPanel);
    }

    private void toggleExclusion() {
        Attribute selectedAttribute = (Attribute) columnTable.getValue();
        if (selectedAttribute == null) return;

        // Only a user exclusion is ever removed. Rows holding another unmapped reason never get
        // here, because updateButtons disables the button for them.
        if (isExcluded(selectedAttribute)) {
            selectedAttribute.getAdditionalProperties().remove("unmappedColumn");
        } else {
            selectedAttribute.getAdditionalProperties().put("unmappedColumn", EXCLUDED_BY_USER);
        }
        // Rebuilding the container redraws the row with its new Map To text and style.
        // updateButtons then swaps the caption between exclude and include.
        refreshAttributes();
        updateButtons(selectedAttribute);
    }

    /**
     * True only for a user exclusion, not for other unmapped reasons.
     */
    private boolean isExcluded(Attribute attribute) {
        return EXCLUDED_BY_USER.equals(attribute.getAdditionalProperties().get("unmappedColumn"));
    }

    void editColumnMapping() {
        Attribute attribute = (Attribute) columnTable.getValue();
        if (attribute == null) return;
        // The dialog gets the working copy, so its changes reach the passed-in entity only through
        // save.
        ColumnMappingEditor mappingEditor = new ColumnMappingEditor(workingEntity, attribute, messages, app, mappingService);
        mappingEditor.addCloseListener(new RefreshOnCloseListener(this, mappingEditor));
        app.showWindow(mappingEditor);
    }

    /**
     * Working copy made in the constructor; package-visible because the column and style
     * generators read it.
     */
    TableInfo workingEntity;

    void save() {

        boolean entityValid = entityForm.commit(app);
        // The && short-circuits, so the attribute form commits only when the entity form does.
        // Either failure returns and leaves the window open with nothing applied.
        boolean attributeValid = entityValid && attributeForm.commit(app);

        if (!(entityValid && attributeValid)) {
            return;
        }

        // the base platform drops hasUuid for this entity kind
        if (ProjectGroups.isBaseGroup(project.getBaseProjectsGroup())) {
            EntityKind kind = EntityKinds.kindOf(workingEntity);
            if (kind == EntityKind.EMBEDDABLE) {
                workingEntity.setHasUuid(false);
            }
        }

        // The reference is rebuilt from the current package and class name with a .java extension,
        // so renaming the class in the form changes it to match.
        QualifiedName refName = QualifiedName.of(workingEntity.getPackageName(), workingEntity.getClassName());
        workingEntity.setReference(refName.withExtension(".java"));

        // Apply runs before close, so the entity already holds the edits when any close listener
        // runs.
        entity.apply(workingEntity);
        close();
    }

    /**
     * Clears and refills the container from the working copy in AttributeOrderComparator order.
     * Only persistent attributes whose cardinality is anything but NONE are added; the rest are
     * skipped.
     */
    void refreshAttributes() {
        attributeContainer.removeAllItems();
        List<Attribute> attributes = workingEntity.getAllAttributes();
        Collections.sort(attributes, new AttributeOrderComparator(this));
        for (Attribute attribute : attributes) {
            if (attribute.getCardinality() != Cardinality.NONE
                    && attribute.isPersistent()) {
                attributeContainer.addItem(attribute);
            }
        }
    }

    private void createAttributesTable() {

        columnTable = new Table();
        columnTable.setCaption(messages.getMessage("TableMappingEditor.columnMappings"));
        columnTable.setSizeFull();
        // Immediate mode sends each selection to the server at once, so the buttons update as soon
        // as a row is picked.
        columnTable.setImmediate(true);
        columnTable.setSortEnabled(true);

        // Filled before it becomes the data source, so the table starts out with its rows.
        refreshAttributes();
        columnTable.setContainerDataSource(attributeContainer);

        columnTable.addGeneratedColumn("column", new ColumnNameGenerator(this));
        columnTable.addGeneratedColumn("newColumn", new NewColumnGenerator(this));
        columnTable.addGeneratedColumn("mapTo", new MapToColumnGenerator(this));
        columnTable.addGeneratedColumn("columnSqlType", new AttributeColumnGenerator(this));
        columnTable.addGeneratedColumn("columnValue", new ValueColumnGenerator(this));

        // Mixes generated column ids with the Attribute properties name and type. The seven
        // headers below must stay in the same order.
        columnTable.setVisibleColumns("column", "newColumn", "mapTo", "name", "columnSqlType", "type", "columnValue");
        columnTable.setColumnHeaders(
                messages.getMessage("AttributePropertiesPanel.column"),
                messages.getMessage("TableMappingEditor.isNew"),
                messages.getMessage("TableMappingEditor.mapTo"),
                messages.getMessage("TableMappingEditor.attrName"),
                messages.getMessage("TableMappingEditor.sqlType"),
                messages.getMessage("TableMappingEditor.javaType"),
                messages.getMessage("TableMappingEditor.value")
        );
        // Every selection change, including a cleared selection with a null value, goes to
        // updateButtons.
        columnTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            updateButtons((Attribute) event.getProperty().getValue());
        });
        columnTable.setCellStyleGenerator(new MappingCellStyleGenerator(this));

        mainLayout.addComponent(columnTable);
        mainLayout.setExpandRatio(columnTable, 1);
    }

    /**
     * Starts with both buttons enabled and the exclude caption, then narrows. No selection, an id
     * attribute or a locked column disables both, and so does a non-blank unmappedColumn. A user
     * exclusion turns the exclude button back on, captioned include. For example, a row holding
     * Excluded by user gets edit off and include on; a row with any other reason gets both off.
     */
    private void updateButtons(Attribute attribute) {
        editColumnButton.setEnabled(true);
        excludeButton.setEnabled(true);
        excludeButton.setCaption(messages.getMessage("TableMappingEditor.excludeMapping"));

        if (attribute == null || attribute.isId() || isLockedColumn(attribute)) {
            editColumnButton.setEnabled(false);
            excludeButton.setEnabled(false);
        } else {
            String mapping = (String) attribute.getAdditionalProperties().get("unmappedColumn");
            if (StringUtils.isNotBlank(mapping)) {
                editColumnButton.setEnabled(false);
                excludeButton.setEnabled(false);
            }
            if (EXCLUDED_BY_USER.equals(mapping)) {
                excludeButton.setEnabled(true);
                excludeButton.setCaption(messages.getMessage("TableMappingEditor.includeMapping"));
            }
        }
    }

    /**
     * All five must hold: a non-base project group, a system attribute, the name createTs,
     * createdBy or uuid, a column that is not new, and a column equal to the default name for that
     * attribute. If any one fails, the row stays editable.
     */
    private boolean isLockedColumn(Attribute attribute) {
        return !ProjectGroups.isBaseGroup(project.getBaseProjectsGroup())
                && attribute.isSystem()
                && Arrays.asList("createTs", "createdBy", "uuid").contains(attribute.getName())
                && !ColumnMappingUtils.isNewColumn(workingEntity, attribute)
                && Objects.equals(attribute.getColumn(), ColumnMappingUtils.defaultColumnName(attribute.getName()));
    }

    private void createForms() {
        // One bean item over the working copy backs both forms, so both write to the same object
        // when they commit.
        BeanItem<?> entityBeanItem = new BeanItem<>(workingEntity);
        entityForm = new StudioForm(entityBeanItem);
        FormGridLayout entityLayout = entityForm.getContainer();
        StudioFieldGroup entityFields = entityForm.getFieldGroup();

        TextField tableField = entityFields.buildAndBind(messages.getMessage("EntityPropertiesPanel.table"), "table", TextField.class);
        // Shown for reference only; the table name cannot be edited here.
        tableField.setEnabled(false);
        entityLayout.addField(tableField);

        TextField idField = entityFields.buildAndBind(messages.getMessage("EntityPropertiesPanel.className"), "className", TextField.class);
        idField.addValidator(new ClassNameValidator());
        idField.addValidator(new AbstractNotEmptyValidator());
        idField.selectAll();
        idField.addValueChangeListener(new ValueChangeRefreshListener());
        entityLayout.addField(idField);

        TextField packageField = entityFields.buildAndBind(messages.getMessage("EntityPropertiesPanel.packageName"), "packageName", TextField.class);
        packageField.addValueChangeListener(new ValueChangeRefreshListener());
        packageField.addValidator(new PackageNameValidator());
        packageField.addValidator(new RootPackageValidator(project.getRootPackage()));
        entityLayout.addField(packageField);

        TextField nameField = entityFields.buildAndBind(messages.getMessage("EntityPropertiesPanel.name"), "name", TextField.class);
        nameField.addValueChangeListener(new ValueChangeRefreshListener());
        entityLayout.addField(nameField);

        // Three columns by two rows give six cells. Updatable, softDelete and versioned always go
        // in; creatable and hasUuid go in only for the base group.
        GridLayout implementsInterfacesGrid = new GridLayout(3, 2);
        implementsInterfacesGrid.setCaption(messages.getMessage("TableMappingEditor.implementsInterfaces"));
        implementsInterfacesGrid.setSpacing(true);
        implementsInterfacesGrid.setWidthUndefined();

        CheckBox versionedCheckBox = entityFields.buildAndBind(messages.getMessage("EntityPropertiesPanel.versioned"), "versioned", CheckBox.class);
        versionedCheckBox.addValueChangeListener(new NamePatternChangeListener(this));

        CheckBox updatableCheckBox = entityFields.buildAndBind(messages.getMessage("EntityPropertiesPanel.updatable"), "updatable", CheckBox.class);
        updatableCheckBox.addValueChangeListener(new NamePatternChangeListener(this));

        CheckBox deletableCheckBox = entityFields.buildAndBind(messages.getMessage("EntityPropertiesPanel.softDelete"), "softDelete", CheckBox.class);
        deletableCheckBox.addValueChangeListener(new NamePatternChangeListener(this));

        CheckBox creatableCheckBox = entityFields.buildAndBind(messages.getMessage("EntityPropertiesPanel.creatable"), "creatable", CheckBox.class);
        creatableCheckBox.addValueChangeListener(new NamePatternChangeListener(this));

        CheckBox hasUuidCheckbox = entityFields.buildAndBind(messages.getMessage("EntityPropertiesPanel.hasUuid"), "hasUuid", CheckBox.class);
        // The kind is read from the passed-in entity; an embeddable gets hasUuid ticked and
        // locked.
        if (EntityKinds.kindOf(entity) == EntityKind.EMBEDDABLE) {
            hasUuidCheckbox.setValue(true);
            hasUuidCheckbox.setEnabled(false);
        }
        hasUuidCheckbox.addValueChangeListener(new NamePatternChangeListener(this));

        boolean openSourcePlatform = ProjectGroups.isBaseGroup(project.getBaseProjectsGroup());

        if (openSourcePlatform) {
            implementsInterfacesGrid.addComponent(creatableCheckBox);
        }
        implementsInterfacesGrid.addComponents(updatableCheckBox, deletableCheckBox, versionedCheckBox);

        if (openSourcePlatform) {
            implementsInterfacesGrid.addComponent(hasUuidCheckbox);
        }
        entityLayout.addField(implementsInterfacesGrid);

        // A second form on the same bean item holds only the instance-name pattern, shown beside
        // the entity form.
        attributeForm = new StudioForm(entityBeanItem);
        ComboBox namePatternCombo = attributeForm.getFieldGroup()
                .buildAndBind(messages.getMessage("TableMappingEditor.instanceNameColumn"), "namePattern", ComboBox.class);
        populateNameColumns(namePatternCombo);
        attributeForm.getContainer().addField(namePatternCombo);

        HorizontalLayout formContainer = new HorizontalLayout(entityForm, attributeForm);
        formContainer.setSpacing(true);
        formContainer.setWidth(840, Sizeable.Unit.PIXELS);

        mainLayout.addComponent(formContainer);
    }

    /**
     * Offers only attributes that have a column, read from the working copy. Keys follow "%s|"
     * plus the attribute name: an attribute "title" gives "%s|title".
     */
    private void populateNameColumns(ComboBox optionsGroup) {
        // The bound value is read before options are added and set again afterwards, so the
        // current pattern shows as selected once its key is among the options.
        Object pendingValue = optionsGroup.getValue();
        //populate column option
        for (Attribute attribute : workingEntity.getAllAttributes()) {
            // Attributes with a blank column are skipped, so they cannot become the name pattern.
            if (StringUtils.isBlank(attribute.getColumn())) {
                continue;
            } else {
                String key = "%s|" + attribute.getName();
                optionsGroup.addItem(key);
                optionsGroup.setItemCaption(key, workingEntity.getAttributeCaption(attribute));
            }
        }

        optionsGroup.setValue(pendingValue);
    }
}
