/*
 * Modal window for reviewing and adjusting how a database table maps onto an entity and its
 * attributes. Every edit goes to editedEntity, a copy of the entity passed in; save() copies it
 * back to originalEntity and closes the window. The upper forms bind entity properties to that
 * copy, and the table below lists its persistent attributes that are not one-to-many. Selecting a
 * row calls updateButtons, which enables or relabels the edit and exclude buttons from the
 * attribute's "unmappedColumn" marker. Toggling exclusion or accepting a reserved keyword changes
 * that marker, reloads the table and recomputes the entity's UNMAPPED status.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.db.ColumnNames;
import com.telsaria.studio.backend.db.MappingService;
import com.telsaria.studio.backend.entity.ParentEntityFinder;
import com.telsaria.studio.backend.entity.ParentLookupMode;
import com.telsaria.studio.backend.entity.schema.SchemaMapper;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.backend.project.SettingsSaver;
import com.telsaria.studio.backend.settings.SettingType;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.CardinalityType;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.EntityStatus;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.validators.ClassNameValidator;
import com.telsaria.studio.ui.common.validators.IdentifierValidator;
import com.telsaria.studio.ui.common.validators.PackageNameValidator;
import com.telsaria.studio.ui.common.validators.RootPackageValidator;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.datamodel.FieldChangeListener;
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

    private final VerticalLayout mainLayout;
    /**
     * Entity handed in by the caller; it is read for the parent lookup and the name pattern
     * choices, and is written only in save().
     */
    final EntityDescriptor originalEntity;
    /**
     * Working copy that every form, table row and child window edits, so the caller's entity stays
     * unchanged until save() succeeds.
     */
    EntityDescriptor editedEntity;
    final Messages messages;
    private Project project;
    private App app;
    /**
     * Rows of mappingTable; reloadAttributes() empties and refills it, so its contents always
     * reflect editedEntity after a reload.
     */
    private BeanItemContainer<Attribute> attributeContainer = new BeanItemContainer<>(Attribute.class);
    private Button editMappingButton;

    Table mappingTable;
    private StudioForm entityForm;
    final SchemaMapper mappingService;
    /**
     * Looked up from the application bean registry and passed on to each ColumnMappingWindow.
     */
    final MappingService dbmsService;
    StudioForm namePatternForm;
    private StudioButton excludeButton;

    public TableMappingEditor(EntityDescriptor originalEntity,
                              Messages messages,
                              Project project,
                              App app,
                              SchemaMapper mappingService) {
        this.originalEntity = originalEntity;
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.mappingService = mappingService;

        dbmsService = app.getBean(MappingService.class);

        setCaption(messages.getMessage("TableMappingEditor.caption"));
        setWidth(860, Sizeable.Unit.PIXELS);
        setHeight(600, Sizeable.Unit.PIXELS);
        setModal(true);

        mainLayout = new VerticalLayout();
        setContent(mainLayout);
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);
        mainLayout.setSizeFull();

        // The copy is taken before any form or table is built because all of them bind to
        // editedEntity.
        editedEntity = new EntityDescriptor().copyFrom(originalEntity);

        // The three builders add their components to the vertical layout in call order, which puts
        // the forms on top, the table in the middle and the buttons at the bottom.
        createPropertiesForms();
        createAttributesTable();
        createButtonsPanel();
    }

    private void createButtonsPanel() {
        HorizontalLayout hBox = new HorizontalLayout();
        hBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        hBox.setSpacing(true);

        editMappingButton = new StudioButton(messages.getMessage("TableMappingEditor.editColumnMapping"));
        // Stays disabled until a table row is selected and updateButtons decides whether the
        // selected attribute can be edited.
        editMappingButton.setEnabled(false);
        // One button serves two actions, chosen by comparing its current caption with the
        // localized "accept reserved keyword" text. After accepting, the caption goes back to
        // "edit column mapping".
        editMappingButton.addClickListener((Button.ClickListener & Serializable) e -> {
            String caption = editMappingButton.getCaption();
            if (messages.getMessage("TableMappingEditor.acceptReservedKeyword").equals(caption)) {
                acceptReservedKeyword();
                editMappingButton.setCaption(messages.getMessage("TableMappingEditor.editColumnMapping"));
            } else {
                editColumnMapping();
            }
        });
        hBox.addComponent(editMappingButton);
        hBox.setComponentAlignment(editMappingButton, Alignment.MIDDLE_LEFT);

        excludeButton = new StudioButton(messages.getMessage("TableMappingEditor.excludeMapping"));
        excludeButton.addClickListener((Button.ClickListener & Serializable) e -> {
            toggleExclusion();
        });
        excludeButton.setEnabled(false);
        hBox.addComponent(excludeButton);
        hBox.setComponentAlignment(excludeButton, Alignment.MIDDLE_LEFT);

        // The empty label takes all spare width (expand ratio 1), pushing OK and Cancel to the
        // right edge while the two action buttons stay on the left.
        Label spacer = new Label();
        hBox.addComponent(spacer);
        hBox.setExpandRatio(spacer, 1);

        Button okButton = new StudioButton(messages.getMessage("ok"));
        // The OK and Cancel listeners get this editor rather than a lambda.
        okButton.addClickListener(new OkClickListener(this));
        hBox.addComponent(okButton);
        hBox.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        Button cancelButton = new StudioButton(messages.getMessage("cancel"));
        cancelButton.addClickListener(new CancelClickListener(this));
        hBox.addComponent(cancelButton);
        hBox.setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);

        mainLayout.addComponent(hBox);
    }

    /**
     * Flips the selected attribute between having no marker and having the "Excluded by user"
     * marker. updateButtons enables this button only for non-system attributes that are unmarked
     * or already excluded, so other marker texts are not overwritten through it.
     */
    private void toggleExclusion() {
        Attribute attribute = (Attribute) mappingTable.getValue();
        if (attribute == null) {
            return;
        }
        if (isExcluded(attribute)) {
            attribute.getAdditionalProperties().remove("unmappedColumn");
        } else {
            attribute.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
        }
        // The table is reloaded first, then the entity status is recomputed from the new markers,
        // then the buttons are refreshed for the same attribute so the caption switches between
        // exclude and include.
        reloadAttributes();
        updateUnmappedState();
        updateButtons(attribute);
    }

    /**
     * Adds UNMAPPED when any attribute in getAttributes() carries a marker of any text, and
     * removes it when none do. An entity with an empty attribute list keeps whatever status it
     * already had.
     */
    private void updateUnmappedState() {
        boolean hasUnmappedAttributes = false;
        for (Attribute attr : editedEntity.getAttributes()) {
            boolean unmapped = attr.getAdditionalProperties().get("unmappedColumn") != null;
            if (unmapped) {
                hasUnmappedAttributes = true;
                break;
            }
        }

        if (hasUnmappedAttributes) {
            editedEntity.addStatus(EntityStatus.UNMAPPED);
        } else if (!editedEntity.getAttributes().isEmpty()){
            editedEntity.removeStatus(EntityStatus.UNMAPPED);
        }
    }

    /**
     * Only the exact "Excluded by user" marker counts; reserved-keyword or other markers return
     * false.
     */
    private boolean isExcluded(Attribute attribute) {
        Object unmappedColumn = attribute.getAdditionalProperties().get("unmappedColumn");
        return "Excluded by user".equals(unmappedColumn);
    }

    /**
     * Reached through the edit button only while its caption reads "accept reserved keyword".
     * updateButtons sets that caption only when the selected attribute's marker contains the
     * reserved-keyword phrase.
     */
    private void acceptReservedKeyword() {
        Attribute attribute = (Attribute) mappingTable.getValue();
        if (attribute == null) {
            return;
        }
        String unmappedColumn = (String) attribute.getAdditionalProperties().get("unmappedColumn");
        // Any other marker text leaves the attribute and the project settings untouched.
        if (!unmappedColumn.contains("reserved keyword in DBMS")) {
            return;
        }
        attribute.getAdditionalProperties().remove("unmappedColumn");

        // The loop does not stop at the first hit; the result is the same, and UNMAPPED is removed
        // only when no attribute keeps a marker.
        boolean hasUnmappedAttributes = false;
        for (Attribute attr : editedEntity.getAttributes() ) {
            if (attr.getAdditionalProperties().get("unmappedColumn") != null) {
                hasUnmappedAttributes = true;
            }
        }
        if (!hasUnmappedAttributes) {
            editedEntity.removeStatus(EntityStatus.UNMAPPED);
        }

        // remember the column name as an allowed keyword in the project settings
        project.getSettings().put(
                "freeDbmsKeywords", new SettingValue(attribute.getColumn(), SettingType.APPEND));
        // The settings are saved right away, so the accepted keyword stays in the project even if
        // the dialog is later cancelled.
        app.getBean(SettingsSaver.class).save(project);

        reloadAttributes();
    }

    /**
     * Does nothing when no row is selected. Otherwise it opens a child window on the same working
     * copy and selected attribute, and its close listener gets both this editor and the window.
     */
    private void editColumnMapping() {
        Attribute attribute = (Attribute) mappingTable.getValue();
        if (attribute == null) {
            return;
        }

        ColumnMappingWindow window = new ColumnMappingWindow(editedEntity, attribute, messages, app, dbmsService);
        window.addCloseListener(new ColumnWindowCloseListener(this, window));
        app.showWindow(window);
    }

    /**
     * Both forms must commit; because of the short-circuit, the name pattern form is not committed
     * when the entity form fails. On any failure the window stays open and originalEntity is not
     * changed.
     */
    final void save() {
        if (entityForm.commit(app) && namePatternForm.commit(app)) {
            // In the base project group, when a parent entity is found, hasUuid is cleared on the
            // copy before it is written back.
            if (ProjectGroupUtils.isBaseProjectGroup(project.getBaseProjectsGroup())
                    && ParentEntityFinder.getLookupMode(editedEntity) == ParentLookupMode.FOUND) {
                editedEntity.setHasUuid(false);
            }

            // The reference is rebuilt from the committed package and class name, so renaming the
            // class or package in the form also changes the stored reference path, which ends in
            // ".java".
            ClassName className = ClassName.of(editedEntity.getPackageName(), editedEntity.getClassName());
            editedEntity.setReference(className.toPath(".java"));

            originalEntity.copyFrom(editedEntity);
            close();
        }
    }

    /**
     * Rebuilds the table rows from all of editedEntity's attributes, ordered by
     * AttributeOrderComparator. Only persistent attributes whose cardinality is not ONE_TO_MANY
     * are shown, so one-to-many and non-persistent attributes never appear or get selected.
     */
    final void reloadAttributes() {
        attributeContainer.removeAllItems();
        List<Attribute> attributes = editedEntity.getAllAttributes();
        Collections.sort(attributes, new AttributeOrderComparator(this));
        for (Attribute attribute : attributes) {
            if (attribute.getCardinality() != CardinalityType.ONE_TO_MANY
                    && attribute.isPersistent()) {
                attributeContainer.addItem(attribute);
            }
        }
    }

    private void createAttributesTable() {
        mappingTable = new Table();
        mappingTable.setCaption(messages.getMessage("TableMappingEditor.columnMappings"));
        mappingTable.setSizeFull();
        mappingTable.setImmediate(true);
        mappingTable.setSortEnabled(true);

        // Filling the container before binding it means the table shows rows as soon as it is
        // attached.
        reloadAttributes();

        mappingTable.setContainerDataSource(attributeContainer);

        // Five columns are generated per row, and "name" and "type" come straight from Attribute
        // bean properties. The seven visible column ids and the seven headers must stay in the
        // same order, because headers are matched by position.
        mappingTable.addGeneratedColumn("column", new ColumnNameGenerator(this));
        mappingTable.addGeneratedColumn("newColumn", new NewColumnGenerator(this));
        mappingTable.addGeneratedColumn("mapTo", new MapToGenerator(this));
        mappingTable.addGeneratedColumn("columnSqlType", new SqlTypeGenerator(this));
        mappingTable.addGeneratedColumn("columnValue", new ValueGenerator(this));
        mappingTable.setVisibleColumns("column", "newColumn", "mapTo", "name", "columnSqlType", "type", "columnValue");
        mappingTable.setColumnHeaders(
                messages.getMessage("AttributePropertiesPanel.column"),
                messages.getMessage("TableMappingEditor.isNew"),
                messages.getMessage("TableMappingEditor.mapTo"),
                messages.getMessage("TableMappingEditor.attrName"),
                messages.getMessage("TableMappingEditor.sqlType"),
                messages.getMessage("TableMappingEditor.javaType"),
                messages.getMessage("TableMappingEditor.value"));

        // setImmediate(true) sends a selection to the server as soon as it changes. A deselection
        // passes null, which disables both buttons.
        mappingTable.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            Attribute attribute = (Attribute) e.getProperty().getValue();
            updateButtons(attribute);
        });
        mappingTable.setCellStyleGenerator(new MappingCellStyleGenerator(this));
        mainLayout.addComponent(mappingTable);
        mainLayout.setExpandRatio(mappingTable, 1);
    }

    /**
     * Starts from the default state, with both buttons enabled and showing their default captions,
     * then narrows it. With no selection or an id attribute, both buttons are disabled. Example: a
     * non-system attribute marked "Excluded by user" gets a disabled edit button and an enabled
     * exclude button captioned "include". A system attribute without a marker keeps edit enabled
     * unless it is read-only, and its exclude button is disabled.
     */
    final void updateButtons(Attribute attribute) {
        editMappingButton.setEnabled(true);
        editMappingButton.setCaption(messages.getMessage("TableMappingEditor.editColumnMapping"));
        editMappingButton.setDescription(null);
        excludeButton.setEnabled(true);
        excludeButton.setCaption(messages.getMessage("TableMappingEditor.excludeMapping"));
        if (attribute == null || attribute.isId()) {
            editMappingButton.setEnabled(false);
            excludeButton.setEnabled(false);
            return;
        }

        // The marker text, or null, decides both buttons: any non-blank marker blocks column
        // editing except the reserved-keyword case, which turns the edit button into an accept
        // action.
        String unmapped = (String) attribute.getAdditionalProperties().get("unmappedColumn");
        if (isSystemColumnReadOnly(attribute)) {
            editMappingButton.setEnabled(false);
        } else if (StringUtils.isNotBlank(unmapped)) {
            editMappingButton.setEnabled(false);
            if (unmapped.contains("reserved keyword in DBMS")) {
                editMappingButton.setEnabled(true);
                editMappingButton.setCaption(messages.getMessage("TableMappingEditor.acceptReservedKeyword"));
                editMappingButton.setDescription(messages.getMessage("TableMappingEditor.acceptReservedKeywordDescr"));
            }
        }
        // Non-system attributes without a marker keep the exclude button enabled with its default
        // caption.
        if (!attribute.isSystem() && StringUtils.isBlank(unmapped)) {
            return;
        }
        if ("Excluded by user".equals(unmapped)) {
            excludeButton.setCaption(messages.getMessage("TableMappingEditor.includeMapping"));
            return;
        }
        // Reached for system attributes, and for attributes with a marker other than the user
        // exclusion; neither can be toggled.
        excludeButton.setEnabled(false);
    }

    /**
     * True only outside the base project group, for a system attribute named createTs, createdBy
     * or uuid whose column is not custom and still equals the default column name for that
     * attribute. Renaming the column, or working in the base group, makes it editable.
     */
    private boolean isSystemColumnReadOnly(Attribute attribute) {
        return !ProjectGroupUtils.isBaseProjectGroup(project.getBaseProjectsGroup())
                && attribute.isSystem()
                && Arrays
                    .asList(new String[]{"createTs", "createdBy", "uuid"})
                    .contains(attribute.getName())
                && !ColumnNames.isCustomColumn(editedEntity, attribute)
                &&  java.util.Objects.equals(attribute.getColumn(),
                    ColumnNames.defaultColumnName(attribute.getName()));
    }

    private void createPropertiesForms() {
        // Both forms share this one BeanItem, so committing either of them writes into
        // editedEntity.
        BeanItem<EntityDescriptor> beanItem = new BeanItem<>(editedEntity);
        entityForm = new StudioForm(beanItem);
        FormGridLayout form = entityForm.getContainer();

        StudioFieldGroup fieldGroup = entityForm.getFieldGroup();

        // The table name is shown but disabled, because the mapping is always tied to the table it
        // was created from.
        TextField tableNameField = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.table"), "table", TextField.class);
        tableNameField.setEnabled(false);
        form.addField(tableNameField);

        TextField classNameField = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.className"), "className", TextField.class);
        classNameField.addValidator(new ClassNameValidator());
        classNameField.addValidator(new IdentifierValidator());
        classNameField.selectAll();
        classNameField.addValueChangeListener(new FieldChangeListener());
        form.addField(classNameField);

        TextField packageField = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.packageName"), "packageName", TextField.class);
        packageField.addValueChangeListener(new FieldChangeListener());
        packageField.addValidator(new PackageNameValidator());
        packageField.addValidator(new RootPackageValidator(project.getRootPackage()));
        form.addField(packageField);

        TextField nameField = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.name"), "name", TextField.class);
        nameField.addValueChangeListener(new FieldChangeListener());
        form.addField(nameField);

        // 3x2 grid: creatable and uuid are added only in the base project group, so outside it
        // just three checkboxes fill the first row.
        GridLayout checkBoxesLayout = new GridLayout(3, 2);
        checkBoxesLayout.setCaption(messages.getMessage("TableMappingEditor.implementsInterfaces"));
        checkBoxesLayout.setSpacing(true);
        checkBoxesLayout.setWidthUndefined();

        CheckBox versionedCheckBox = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.versioned"), "versioned", CheckBox.class);
        versionedCheckBox.addValueChangeListener(new CheckBoxChangeListener(this));

        CheckBox updatableCheckBox = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.updatable"), "updatable", CheckBox.class);
        updatableCheckBox.addValueChangeListener(new CheckBoxChangeListener(this));

        CheckBox softDeleteCheckBox = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.softDelete"), "softDelete", CheckBox.class);
        softDeleteCheckBox.addValueChangeListener(new CheckBoxChangeListener(this));

        CheckBox creatableCheckBox = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.creatable"), "creatable", CheckBox.class);
        creatableCheckBox.addValueChangeListener(new CheckBoxChangeListener(this));

        CheckBox uuidCheckBox = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.hasUuid"), "hasUuid", CheckBox.class);
        // The lookup uses originalEntity. When a parent entity is found, the uuid box is forced on
        // and locked, and it still gets the change listener like the other checkboxes.
        ParentLookupMode lookupMode = ParentEntityFinder.getLookupMode(originalEntity);
        if (lookupMode == ParentLookupMode.FOUND) {
            uuidCheckBox.setValue(true);
            uuidCheckBox.setEnabled(false);
        }
        uuidCheckBox.addValueChangeListener(new CheckBoxChangeListener(this));

        boolean baseProjectGroup = ProjectGroupUtils.isBaseProjectGroup(project.getBaseProjectsGroup());

        if (baseProjectGroup) {
            checkBoxesLayout.addComponent(creatableCheckBox);
        }
        checkBoxesLayout.addComponents(updatableCheckBox, softDeleteCheckBox, versionedCheckBox);
        if (baseProjectGroup) {
            checkBoxesLayout.addComponent(uuidCheckBox);
        }
        form.addField(checkBoxesLayout);

        // The name pattern has its own form so it sits beside the entity form; save() needs both
        // to commit.
        namePatternForm = new StudioForm(beanItem);
        StudioFieldGroup namePatternFieldGroup = namePatternForm.getFieldGroup();
        ComboBox namePatternSelect = namePatternFieldGroup.buildAndBind(messages.getMessage("TableMappingEditor.instanceNameColumn"), "namePattern", ComboBox.class);
        fillNamePatternBox(namePatternSelect);
        namePatternForm.getContainer().addField(namePatternSelect);

        HorizontalLayout formsLayout = new HorizontalLayout(entityForm, namePatternForm);
        formsLayout.setSpacing(true);
        formsLayout.setWidth(840, Sizeable.Unit.PIXELS);

        mainLayout.addComponent(formsLayout);
    }

    /**
     * Offers one choice per attribute that has a column, excluding one-to-many attributes, and
     * selects the pattern the original entity already has. The stored value is "%s|" plus the
     * attribute name, e.g. attribute "title" gives "%s|title", while the user sees the entity's
     * caption for that attribute.
     */
    private void fillNamePatternBox(ComboBox namePatternBox) {
        for (Attribute attribute : originalEntity.getAllAttributes()) {
            // Attributes without a column, such as one-to-many references, cannot supply a
            // column-based instance name and are skipped.
            if (StringUtils.isBlank(attribute.getColumn())) {
                continue;
            }
            String attributePatternValue = "%s|" + attribute.getName();

            namePatternBox.addItem(attributePatternValue);
            namePatternBox.setItemCaption(attributePatternValue, originalEntity.getAttributeCaption(attribute));
        }
        namePatternBox.setValue(originalEntity.getNamePattern());
    }
}
