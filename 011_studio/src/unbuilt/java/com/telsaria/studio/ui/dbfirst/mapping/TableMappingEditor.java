/*
 * Modal dialog that edits how one database table maps to an entity. It works on a copy of the
 * entity: the forms, flag boxes and attribute table change that copy, and only a successful OK
 * copies it back. After each exclusion or keyword change, refreshAttributes reloads the table, and
 * updateButtons recomputes the edit and exclude buttons for the selected attribute.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.db.ColumnRules;
import com.telsaria.studio.backend.db.DbConnectionProvider;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.EntityKind;
import com.telsaria.studio.backend.entity.database.DatabaseSession;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.project.ProjectRepository2;
import com.telsaria.studio.backend.keywords.KeywordMode;
import com.telsaria.studio.backend.keywords.KeywordSetting;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityStatus;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
import com.telsaria.studio.ui.common.validation.ReservedWordValidator;
import com.telsaria.studio.ui.common.validation.RootPackageValidator;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.datamodel.FieldChangeListener;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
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

/**
 * Table - entity mapping editor
 */
public class TableMappingEditor extends Window {

    private final VerticalLayout layout;
    /**
     * The entity passed in; name pattern choices are read from it, and it is written only when
     * save copies the edited state into it.
     */
    final Entity entity;
    /**
     * Working copy changed by every field, flag and exclusion; changes reach the original only
     * through save.
     */
    protected Entity editedEntity;
    protected final Messages messages;
    private Project project;
    protected App app;
    /**
     * Backs the attribute table; refreshAttributes clears and refills it instead of replacing it,
     * so the table binding made once stays valid.
     */
    protected BeanItemContainer<Attribute> attributeContainer = new BeanItemContainer<>(Attribute.class);
    private Button editMappingButton;
    Table attributesTable;
    protected StudioForm entityForm;
    final DatabaseSession databaseSession;
    final DbConnectionProvider metadataService;
    StudioForm nameForm;
    private StudioButton excludeButton;

    public TableMappingEditor(Entity entity, Messages messages, Project project, App app,
                              DatabaseSession session) {
        this.entity = entity;
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.databaseSession = session;
        this.metadataService = app.getBean(DbConnectionProvider.class);

        setCaption(messages.get("TableMappingEditor.caption"));
        setWidth(860, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);
        setModal(true);

        layout = new VerticalLayout();
        setContent(layout);
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setSizeFull();

        // The forms bind to this copy and the table is filled from it, so it must exist first; the
        // creation order also sets the layout order: form row, table, buttons.
        editedEntity = new Entity().copyFrom(entity);
        createEntityForm();
        createAttributesTable();
        createButtonsPanel();
    }

    private void createButtonsPanel() {
        // Five columns with column 2 expanding keep edit and exclude at the left and OK and Cancel
        // at the right.
        GridLayout gridLayout = new GridLayout(5, 1);
        gridLayout.setColumnExpandRatio(2, 1f);
        gridLayout.setWidth(100, Unit.PERCENTAGE);
        gridLayout.setSpacing(true);

        editMappingButton = new StudioButton(messages.get("TableMappingEditor.editColumnMapping"));
        // Both action buttons stay disabled until a selection lets updateButtons enable them.
        editMappingButton.setEnabled(false);
        editMappingButton.addClickListener((Button.ClickListener & Serializable) o -> {
            // The caption decides the action: updateButtons sets the accept-keyword caption only
            // for a reserved-keyword attribute; any other caption opens the column mapping editor.
            String caption = editMappingButton.getCaption();
            if (messages.get("TableMappingEditor.acceptReservedKeyword").equals(caption)) {
                acceptReservedKeyword();
                editMappingButton.setCaption(messages.get("TableMappingEditor.editColumnMapping"));
            } else {
                openMappingEditor();
            }
        });
        gridLayout.addComponent(editMappingButton, 0, 0);
        gridLayout.setComponentAlignment(editMappingButton, Alignment.MIDDLE_LEFT);

        excludeButton = new StudioButton(messages.get("TableMappingEditor.excludeMapping"));
        excludeButton.addClickListener((Button.ClickListener & Serializable) o -> toggleExclusion());
        excludeButton.setEnabled(false);
        gridLayout.addComponent(excludeButton, 1, 0);
        gridLayout.setComponentAlignment(excludeButton, Alignment.MIDDLE_LEFT);

        Button saveBtn = new StudioButton(messages.get("ok"));
        saveBtn.addClickListener(new OkClickListener(this));
        gridLayout.addComponent(saveBtn, 3, 0);
        gridLayout.setComponentAlignment(saveBtn, Alignment.MIDDLE_RIGHT);

        Button cancelBtn = new StudioButton(messages.get("cancel"));
        cancelBtn.addClickListener(new CancelClickListener(this));
        gridLayout.addComponent(cancelBtn, 4, 0);
        gridLayout.setComponentAlignment(cancelBtn, Alignment.MIDDLE_RIGHT);

        layout.addComponent(gridLayout);
    }

    private void toggleExclusion() {
        final Attribute attribute = (Attribute) attributesTable.getValue();
        if (attribute == null) {
            return;
        }
        // Exclusion is stored as the "unmappedColumn" entry with the fixed text "Excluded by
        // user", which isExcluded and updateButtons compare against; removing the entry includes
        // the column again.
        if (isExcluded(attribute)) {
            attribute.getAdditionalProperties().remove("unmappedColumn");
        } else {
            attribute.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
        }
        // The table reloads so row styles change, the entity status is recomputed, and the buttons
        // switch between the exclude and include captions.
        refreshAttributes();
        updateEntityStatus();
        updateButtons(attribute);
    }

    private void updateEntityStatus() {
        // Any attribute with an "unmappedColumn" entry, excluded or otherwise unmapped, marks the
        // whole entity UNMAPPED, and the scan stops at the first hit.
        for (Attribute attr : editedEntity.getAttributes()) {
            if (attr.getAdditionalProperties().get("unmappedColumn") != null) {
                editedEntity.addStatus(EntityStatus.UNMAPPED);
                return;
            }
        }
        // no more errors
        if (!editedEntity.getAttributes().isEmpty()) {
            // UNMAPPED is cleared only when the entity has attributes; with an empty attribute
            // list the status is left as it was.
            editedEntity.removeStatus(EntityStatus.UNMAPPED);
        }
    }

    private boolean isExcluded(Attribute attribute) {
        // The constant is compared first, so a missing entry yields false.
        return "Excluded by user".equals(attribute.getAdditionalProperties().get("unmappedColumn"));
    }

    private void acceptReservedKeyword() {
        final Attribute attribute = (Attribute) attributesTable.getValue();
        if (attribute == null) {
            return;
        }
        // The caption that leads here is set only when this entry is non-blank and mentions a
        // reserved DBMS keyword; other unmapped reasons return unchanged.
        String message = (String) attribute.getAdditionalProperties().get("unmappedColumn");
        if (!message.contains("reserved keyword in DBMS")) {
            return;
        }
        attribute.getAdditionalProperties().remove("unmappedColumn");

        // Every attribute is rescanned after this entry is removed; UNMAPPED is cleared when none
        // is still flagged, including when the entity has no attributes.
        boolean hasUnmapped = false;
        for (Attribute attr : editedEntity.getAttributes()) {
            if (attr.getAdditionalProperties().get("unmappedColumn") != null) {
                hasUnmapped = true;
            }
        }

        // no more errors
        if (!hasUnmapped) {
            editedEntity.removeStatus(EntityStatus.UNMAPPED);
        }

        // save keyword settings within the project
        String columnName = attribute.getColumn();
        // The accepted column name is stored as an allowed keyword in the project settings, and
        // the project is saved right away, without waiting for the dialog's OK.
        project.getSettings().put("freeDbmsKeywords",
                new KeywordSetting(columnName, KeywordMode.ALLOWED));
        app.getBean(ProjectRepository2.class).save(project);

        refreshAttributes();
    }

    private void openMappingEditor() {
        final Attribute value = (Attribute) attributesTable.getValue();
        if (value != null) {
            // The column dialog receives the working copy rather than the original entity, and its
            // close listener lets this editor react when it closes.
            final ColumnMappingEditor mappingDialog =
                    new ColumnMappingEditor(editedEntity, value, messages, app, metadataService);
            mappingDialog.addCloseListener(new AttributeMappingCloseListener(this, mappingDialog));
            app.showWindow(mappingDialog);
        }
    }

    protected void save() {
        // Both forms must commit. Short-circuiting skips the name form when the entity form fails,
        // and either failure leaves the dialog open with nothing copied.
        if (!entityForm.commit(app) || !nameForm.commit(app)) {
            return;
        }

        // In base-project groups, an entity of kind ENTITY is saved without UUID, overriding the
        // locked hasUuid box that createEntityForm ticks for that kind.
        if (ProjectGroups.isBaseProjectsGroup(project.getBaseProjectsGroup())
                && EntityHelper.getKind(editedEntity) == EntityKind.ENTITY) {
            //entity always without UUID
            editedEntity.setHasUuid(false);
        }

        // The reference is rebuilt from the committed package and class names with the .java
        // extension, so a rename yields a new reference.
        ClassFileName className = ClassFileName.of(editedEntity.getPackageName(), editedEntity.getClassName());
        editedEntity.setReference(className.withExtension(".java"));

        entity.copyFrom(editedEntity);
        close();
    }

    /**
     * Reloads the persistent attributes of the edited entity into the table container
     */
    final void refreshAttributes() {
        attributeContainer.removeAllItems();
        List<Attribute> attributes = editedEntity.getAllAttributes();
        // Attributes are sorted before filtering, so rows appear in AttributeComparator order
        // until the user sorts a column.
        Collections.sort(attributes, new AttributeComparator(this));

        for (Attribute attribute : attributes) {
            // Attributes with cardinality NONE, and any that are not persistent, get no row.
            if (attribute.getCardinality() == Cardinality.NONE) {
                continue;
            }
            if (attribute.isPersistent()) {
                attributeContainer.addItem(attribute);
            }
        }
    }

    private void createAttributesTable() {
        attributesTable = new Table();
        attributesTable.setCaption(messages.get("TableMappingEditor.columnMappings"));
        attributesTable.setSizeFull();
        attributesTable.setImmediate(true);
        attributesTable.setSortEnabled(true);
        refreshAttributes();
        attributesTable.setContainerDataSource(attributeContainer);

        attributesTable.addGeneratedColumn("column", new ColumnNameGenerator(this));
        attributesTable.addGeneratedColumn("newColumn", new NewColumnGenerator(this));
        attributesTable.addGeneratedColumn("mapTo", new MapToGenerator(this));
        attributesTable.addGeneratedColumn("columnSqlType", new SqlTypeGenerator(this));
        attributesTable.addGeneratedColumn("columnValue", new ColumnValueGenerator(this));

        // Visible columns and headers must stay the same length and order: seven ids and seven
        // captions.
        attributesTable.setVisibleColumns(
                "column", "newColumn", "mapTo",
                "name", "columnSqlType", "type", "columnValue");

        attributesTable.setColumnHeaders(
                messages.get("AttributePropertiesPanel.column"),
                messages.get("TableMappingEditor.isNew"),
                messages.get("TableMappingEditor.mapTo"),
                messages.get("TableMappingEditor.attrName"),
                messages.get("TableMappingEditor.sqlType"),
                messages.get("TableMappingEditor.javaType"),
                messages.get("TableMappingEditor.value"));
        attributesTable.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->
                updateButtons((Attribute) valueChangeEvent.getProperty().getValue()));
        attributesTable.setCellStyleGenerator(new AttributeStyleGenerator(this));

        layout.addComponent(attributesTable);
        layout.setExpandRatio(attributesTable, 1);
    }

    final void updateButtons(Attribute view) {
        // Each call first restores the defaults on both buttons, so state from an earlier
        // selection never carries over.
        editMappingButton.setEnabled(true);
        editMappingButton.setCaption(messages.get("TableMappingEditor.editColumnMapping"));
        editMappingButton.setDescription(null);

        excludeButton.setEnabled(true);
        excludeButton.setCaption(messages.get("TableMappingEditor.excludeMapping"));

        // do not allow mapping of IDs
        if (view == null || view.isId()) {
            editMappingButton.setEnabled(false);
            excludeButton.setEnabled(false);
            return;
        }

        // The "unmappedColumn" text drives the rest. A fixed system attribute turns edit off;
        // otherwise a non-blank reason turns edit off, except that a reserved-keyword reason turns
        // it back on as the accept-keyword action.
        String message = (String) view.getAdditionalProperties().get("unmappedColumn");
        if (isMappingFixed(view)) { // fixed system attr
            editMappingButton.setEnabled(false);
        } else if (StringUtils.isNotBlank(message)) {
            editMappingButton.setEnabled(false);
            if (message.contains("reserved keyword in DBMS")) {
                editMappingButton.setEnabled(true);
                editMappingButton.setCaption(messages.get("TableMappingEditor.acceptReservedKeyword"));
                editMappingButton.setDescription(messages.get("TableMappingEditor.acceptReservedKeywordDescr"));
            }

        }

        // Exclusion is offered for non-system mapped attributes. A user-excluded one gets the
        // include caption with the button still enabled, and any other system or unmapped one gets
        // the button disabled.
        if (view.isSystem() || StringUtils.isNotBlank(message)) {
            if ("Excluded by user".equals(message)) {
                excludeButton.setCaption(messages.get("TableMappingEditor.includeMapping"));
            } else {
                excludeButton.setEnabled(false);
            }
        }
    }

    /**
     * find system attributes that are mapped by Studio and should not be customized
     */
    private boolean isMappingFixed(Attribute view) {
        // All five conditions must hold: not a base-project group, a system attribute, named
        // createTs, createdBy or uuid, not on a custom column, and its column equal to the
        // ColumnRules conversion of its name.
        return !ProjectGroups.isBaseProjectsGroup(project.getBaseProjectsGroup())
                && view.isSystem()
                && Arrays.asList("createTs", "createdBy", "uuid").contains(view.getName())
                && !ColumnRules.isCustomColumn(editedEntity, view)
                && Objects.equals(view.getColumn(), ColumnRules.toColumnName(view.getName()));
    }

    private void createEntityForm() {
        // One bean item over the working copy backs both forms, so entityForm and nameForm write
        // to the same entity, and save commits both.
        BeanItem<Entity> item = new BeanItem<Entity>(editedEntity);
        entityForm = new StudioForm(item);
        FormGridLayout container = entityForm.getContainer();
        StudioFieldGroup fieldGroup = entityForm.getFieldGroup();

        TextField tableName = fieldGroup.buildAndBind(messages.get("EntityPropertiesPanel.table"), "table", TextField.class);
        tableName.setEnabled(false);
        container.addField(tableName);


        TextField className = fieldGroup.buildAndBind(messages.get("EntityPropertiesPanel.className"), "className", TextField.class);
        className.addValidator(new ClassNameValidator());
        className.addValidator(new ReservedWordValidator());
        className.selectAll();
        className.addValueChangeListener(new FieldChangeListener());
        container.addField(className);

        TextField packageName = fieldGroup.buildAndBind(messages.get("EntityPropertiesPanel.packageName"), "packageName", TextField.class);
        packageName.addValueChangeListener(new FieldChangeListener());
        packageName.addValidator(new PackageNameValidator());
        packageName.addValidator(new RootPackageValidator(project.getRootPackage()));
        container.addField(packageName);

        TextField name = fieldGroup.buildAndBind(messages.get("EntityPropertiesPanel.name"), "name", TextField.class);
        name.addValueChangeListener(new FieldChangeListener());
        container.addField(name);

        GridLayout optionsLayout = new GridLayout(3, 2);
        optionsLayout.setCaption(messages.get("TableMappingEditor.implementsInterfaces"));
        optionsLayout.setSpacing(true);
        optionsLayout.setWidthUndefined();

        CheckBox versioned = fieldGroup.buildAndBind(messages.get("EntityPropertiesPanel.versioned"), "versioned", CheckBox.class);
        versioned.addValueChangeListener(new FlagChangeListener(this));
        CheckBox updatable = fieldGroup.buildAndBind(messages.get("EntityPropertiesPanel.updatable"), "updatable", CheckBox.class);
        updatable.addValueChangeListener(new FlagChangeListener(this));
        CheckBox softDelete = fieldGroup.buildAndBind(messages.get("EntityPropertiesPanel.softDelete"), "softDelete", CheckBox.class);
        softDelete.addValueChangeListener(new FlagChangeListener(this));
        CheckBox creatable = fieldGroup.buildAndBind(messages.get("EntityPropertiesPanel.creatable"), "creatable", CheckBox.class);
        creatable.addValueChangeListener(new FlagChangeListener(this));
        CheckBox hasUuid = fieldGroup.buildAndBind(messages.get("EntityPropertiesPanel.hasUuid"), "hasUuid", CheckBox.class);

        // The original entity's kind is checked here. For ENTITY, hasUuid is forced on and locked
        // before its listener is added, so this programmatic change never reaches
        // FlagChangeListener.
        if (EntityHelper.getKind(entity) == EntityKind.ENTITY) {
            hasUuid.setValue(true);
            hasUuid.setEnabled(false);
        }

        hasUuid.addValueChangeListener(new FlagChangeListener(this));

        // Creatable and hasUuid are shown only for base-project groups; the three-column grid then
        // fills creatable, updatable, softDelete on the first row and versioned, hasUuid on the
        // second.
        boolean isBasedOnBaseProject = ProjectGroups.isBaseProjectsGroup(project.getBaseProjectsGroup());
        if (isBasedOnBaseProject) {
            optionsLayout.addComponent(creatable);
        }
        optionsLayout.addComponents(updatable, softDelete, versioned);
        if (isBasedOnBaseProject) {
            optionsLayout.addComponent(hasUuid);
        }
        container.addField(optionsLayout);

        // nameForm holds only the name pattern combo box, so that value commits separately in
        // save.
        nameForm = new StudioForm(item);

        ComboBox namePatternCombo = nameForm.getFieldGroup().buildAndBind(
                messages.get("TableMappingEditor.instanceNameColumn"), "namePattern", ComboBox.class);
        fillNamePatternItems(namePatternCombo);

        nameForm.getContainer().addField(namePatternCombo);

        HorizontalLayout horizontalLayout = new HorizontalLayout(entityForm, nameForm);
        horizontalLayout.setSpacing(true);
        horizontalLayout.setWidth(840, Unit.PIXELS);

        layout.addComponent(horizontalLayout);
    }

    private void fillNamePatternItems(ComboBox namePatternCombo) {
        final List<Attribute> attributes = entity.getAllAttributes();
        for (Attribute attribute : attributes) {
            if (StringUtils.isBlank(attribute.getColumn())) {
                continue;
            }
            // Item ids follow the "%s|name" form; an attribute named code gives the id "%s|code",
            // captioned with the entity's caption for that attribute.
            final String namePatternId = "%s|" + attribute.getName();
            namePatternCombo.addItem(namePatternId);
            namePatternCombo.setItemCaption(namePatternId, entity.getAttributeCaption(attribute));
        }
        namePatternCombo.setValue(entity.getNamePattern());
    }
}
