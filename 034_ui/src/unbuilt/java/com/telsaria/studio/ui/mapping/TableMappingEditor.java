/*
 * A modal Vaadin window that edits a copy of a mapping entity taken from a database table. The
 * copy, workingEntity, is bound to two forms at the top (table, class, package, display name,
 * interface checkboxes and instance name pattern) and feeds a table of its persistent attributes
 * below them. The buttons let the user edit the selected column's mapping, exclude or re-include
 * it, or accept a reserved DBMS keyword as a column name. An "unmappedColumn" entry in an
 * attribute's additional properties marks a column that is not mapped; it drives the entity's
 * UNMAPPED_COLUMNS status and which buttons are enabled. The entity passed in changes only when
 * save() copies the working copy back onto it.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.backend.dbfirst.ColumnMapper;
import com.telsaria.studio.backend.dbfirst.ColumnNames;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.settings.FreeKeywordSetting;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.common.JavaSourceFile;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.ProjectInfo;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.validators.ClassNameValidator;
import com.telsaria.studio.ui.common.validators.ColumnNameValidator;
import com.telsaria.studio.ui.common.validators.PackageNameValidator;
import com.telsaria.studio.ui.common.validators.RootPackageValidator;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.ed.ValueChangeListener;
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

public class TableMappingEditor extends Window {
    /**
     * The caller's entity; it is read to build the form and name patterns, and written only by
     * save().
     */
    final MappingEntity entity;
    /**
     * Working copy that all forms, the table and the column mapping editor modify, so cancelling
     * leaves the caller's entity untouched.
     */
    protected MappingEntity workingEntity;
    private final VerticalLayout layout;
    /**
     * Rows shown in columnTable; refreshAttributes() empties and refills it from workingEntity.
     */
    protected BeanItemContainer<EntityAttribute> attributeContainer = new BeanItemContainer<>(EntityAttribute.class);
    protected final Messages messages;
    private ProjectInfo projectInfo;
    protected App app;
    Table columnTable;
    protected StudioForm entityForm;
    StudioForm nameForm;
    private Button editMappingButton;
    final DdlGenerator ddlGenerator;
    final ColumnMapper columnMapper;

    public TableMappingEditor(MappingEntity entity, Messages messages, ProjectInfo projectInfo, App app, DdlGenerator generator) {
        this.entity = entity;
        this.messages = messages;
        this.projectInfo = projectInfo;
        this.app = app;
        this.ddlGenerator = generator;
        // Column mapper is looked up from the application's beans and handed on to each
        // ColumnMappingEditor.
        columnMapper = app.getBean(ColumnMapper.class);

        setCaption(messages.getMessage("TableMappingEditor.caption"));
        setWidth(860.0f, Unit.PIXELS);
        setHeight(600.0f, Unit.PIXELS);
        setModal(true);

        layout = new VerticalLayout();
        setContent(layout);
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setSizeFull();

        // The copy must exist before buildEntityForm() and buildTable(), which bind to
        // workingEntity.
        workingEntity = new MappingEntity().copyFrom(entity);

        // Call order fixes the vertical order of the layout: forms on top, table in the middle,
        // buttons at the bottom. updateButtons() uses the button fields, but it runs only on a
        // table selection, after buildButtons() has created them.
        buildEntityForm();
        buildTable();
        buildButtons();
    }

    private void buildButtons() {
        // Five columns with column 2 left empty and given all spare width, so edit and exclude sit
        // left and OK and Cancel (columns 3 and 4) sit right.
        GridLayout buttonsLayout = new GridLayout(5, 1);
        buttonsLayout.setColumnExpandRatio(2, 1);
        buttonsLayout.setWidth(100.0f, Unit.PERCENTAGE);
        buttonsLayout.setSpacing(true);

        editMappingButton = new StudioButton(messages.getMessage("TableMappingEditor.editColumnMapping"));
        editMappingButton.setEnabled(false);
        // One button serves two actions, told apart by its caption: when updateButtons() has set
        // the accept-keyword caption, a click accepts the keyword and restores the normal caption;
        // otherwise it opens the column mapping editor.
        editMappingButton.addClickListener((Button.ClickListener & Serializable) event -> {
            String caption = editMappingButton.getCaption();
            if (messages.getMessage("TableMappingEditor.acceptReservedKeyword").equals(caption)) {
                acceptReservedKeyword();
                editMappingButton.setCaption(messages.getMessage("TableMappingEditor.editColumnMapping"));
            } else {
                openColumnMapping();
            }
        });
        buttonsLayout.addComponent(editMappingButton, 0, 0);
        buttonsLayout.setComponentAlignment(editMappingButton, Alignment.MIDDLE_LEFT);

        excludeButton = new StudioButton(messages.getMessage("TableMappingEditor.excludeMapping"));
        excludeButton.addClickListener((Button.ClickListener & Serializable) event -> toggleExclusion());
        // Stays disabled until a row is selected and updateButtons() decides.
        excludeButton.setEnabled(false);
        buttonsLayout.addComponent(excludeButton, 1, 0);
        buttonsLayout.setComponentAlignment(excludeButton, Alignment.MIDDLE_LEFT);

        Button okBtn = new StudioButton(messages.getMessage("ok"));
        okBtn.addClickListener(new OkClickListener(this));
        buttonsLayout.addComponent(okBtn, 3, 0);
        buttonsLayout.setComponentAlignment(okBtn, Alignment.MIDDLE_RIGHT);

        Button cancelBtn = new StudioButton(messages.getMessage("cancel"));
        cancelBtn.addClickListener(new CancelClickListener(this));
        buttonsLayout.addComponent(cancelBtn, 4, 0);
        buttonsLayout.setComponentAlignment(cancelBtn, Alignment.MIDDLE_RIGHT);
        layout.addComponent(buttonsLayout);
    }

    private StudioButton excludeButton;
    /**
     * Flips the user exclusion of the selected row. Only the "Excluded by user" marker is removed;
     * any other reason is replaced by it, though updateButtons() disables this button for rows
     * that carry another reason.
     */
    private void toggleExclusion() {
        EntityAttribute attribute = (EntityAttribute) columnTable.getValue();
        if (attribute == null) {
            return;
        }

        if (isExcluded(attribute)) {
            attribute.getAdditionalProperties().remove("unmappedColumn");
        } else {
            attribute.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
        }

        // The table is rebuilt first, then the status is recomputed, then the buttons are
        // refreshed so the caption switches between exclude and include.
        refreshAttributes();
        updateStatus();
        updateButtons(attribute);
    }

    /**
     * Adds UNMAPPED_COLUMNS as soon as one attribute in getAttributes() has a marker. It removes
     * the status only when the list is non-empty and no attribute has a marker, so with no
     * attributes the status is left as it is.
     */
    private void updateStatus() {
        for (EntityAttribute attribute : workingEntity.getAttributes()) {
            if (attribute.getAdditionalProperties().get("unmappedColumn") != null) {
                workingEntity.addStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
                return;
            }
        }

        if (!workingEntity.getAttributes().isEmpty()) {
            workingEntity.removeStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
        }
    }

    private boolean isExcluded(EntityAttribute attribute) {
        return "Excluded by user".equals(attribute.getAdditionalProperties().get("unmappedColumn"));
    }

    /**
     * Expects the selected row to carry a reason mentioning a reserved DBMS keyword; the accept
     * caption that routes clicks here is set only for such rows.
     */
    private void acceptReservedKeyword() {
        EntityAttribute selectedAttr = (EntityAttribute) columnTable.getValue();
        if (selectedAttr == null) return;

        String reason = (String) selectedAttr.getAdditionalProperties().get("unmappedColumn");
        if (!reason.contains("reserved keyword in DBMS")) { // nothing to do
            return;
        }

        selectedAttr.getAdditionalProperties().remove("unmappedColumn");

        // Rescans every attribute; unlike updateStatus(), this clears the status even when the
        // attribute list is empty.
        boolean unmappedColumns = false;
        for (EntityAttribute attribute : workingEntity.getAttributes()) {
            if (attribute.getAdditionalProperties().get("unmappedColumn") != null) {
                unmappedColumns = true;
            }
        }
        if (!unmappedColumns) {
            workingEntity.removeStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
        }

        // Stores the column under the project setting "freeDbmsKeywords" and saves the project at
        // once, so this takes effect even if the window is later cancelled.
        projectInfo.getSettings().put("freeDbmsKeywords", new FreeKeywordSetting(selectedAttr.getColumn(), SettingScope.PROJECT));
        ProjectManager projectManager = app.getBean(ProjectManager.class);
        projectManager.saveProject(projectInfo);
        refreshAttributes();
    }

    private void openColumnMapping() {
        EntityAttribute attribute = (EntityAttribute) columnTable.getValue();
        if (attribute != null) {
            // The editor works on workingEntity and the selected attribute; its close listener
            // holds this window and the editor so the result can be applied afterwards.
            ColumnMappingEditor editor = new ColumnMappingEditor(workingEntity, attribute, messages, app, columnMapper);
            editor.addCloseListener(new ColumnMappingCloseListener(this, editor));
            app.showWindow(editor);
        }
    }

    /**
     * Both forms must commit; if either fails, the method returns and the window stays open with
     * nothing copied back.
     */
    protected void save() {
        if (!entityForm.commit(app)) {
            return;
        }
        if (!nameForm.commit(app)) {
            return;
        }
        // In base-group projects, an entity whose id type is UUID gets hasUuid cleared before it
        // is saved.
        if (ProjectGroups.isBaseGroup(projectInfo.getBaseProjectsGroup())) {
            IdTypeHelper.IdType idType = IdTypeHelper.getIdType(workingEntity);
            if (idType == IdTypeHelper.IdType.UUID)
                workingEntity.setHasUuid(false);
        }
        // The reference is set to the .java file name that JavaSourceFile gives for the current
        // package and class name, so renaming either in the form changes the reference.
        JavaSourceFile javaFile = JavaSourceFile.of(workingEntity.getPackageName(), workingEntity.getClassName());
        workingEntity.setReference(javaFile.getFileName(".java"));

        // Only now do the edits reach the caller's entity; closing follows the copy.
        entity.copyFrom(workingEntity);
        close();
    }

    /**
     * Rebuilds the table rows from getAllAttributes(), sorted by AttributeComparator, keeping only
     * persistent attributes whose cardinality is not MANY_TO_MANY.
     */
    final void refreshAttributes() {
        attributeContainer.removeAllItems();
        List<EntityAttribute> attributes = workingEntity.getAllAttributes();
        Collections.sort(attributes, new AttributeComparator(this));
        for (EntityAttribute attribute : attributes) {
            if (attribute.getCardinality() != EntityAttribute.Cardinality.MANY_TO_MANY && attribute.isPersistent()) {
                attributeContainer.addItem(attribute);
            }
        }
    }

    private void buildTable() {
        columnTable = new Table();
        columnTable.setCaption(messages.getMessage("TableMappingEditor.columnMappings"));
        columnTable.setSizeFull();
        // Immediate mode sends each selection change straight to the server, so the value change
        // listener below can update the buttons at once.
        columnTable.setImmediate(true);
        columnTable.setSortEnabled(true);

        // The container is filled before it is set as the data source.
        refreshAttributes();

        columnTable.setContainerDataSource(attributeContainer);
        columnTable.addGeneratedColumn("column", new ColumnGenerator(this));
        columnTable.addGeneratedColumn("newColumn", new NewColumnGenerator(this));
        columnTable.addGeneratedColumn("mapTo", new MapToGenerator(this));
        columnTable.addGeneratedColumn("columnSqlType", new SqlTypeGenerator(this));
        columnTable.addGeneratedColumn("columnValue", new ColumnValueGenerator(this));
        // Seven visible columns: five generated ones plus the bean properties "name" and "type" of
        // EntityAttribute; the seven headers below follow the same order.
        columnTable.setVisibleColumns(new Object[] { "column", "newColumn", "mapTo", "name", "columnSqlType", "type", "columnValue" });
        columnTable.setColumnHeaders(new String[] {
                messages.getMessage("AttributePropertiesPanel.column"),
                messages.getMessage("TableMappingEditor.isNew"),
                messages.getMessage("TableMappingEditor.mapTo"),
                messages.getMessage("TableMappingEditor.attrName"),
                messages.getMessage("TableMappingEditor.sqlType"),
                messages.getMessage("TableMappingEditor.javaType"),
                messages.getMessage("TableMappingEditor.value") });

        columnTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> updateButtons((EntityAttribute) event.getProperty().getValue()));

        columnTable.setCellStyleGenerator(new CellStyleGenerator(this));
        layout.addComponent(columnTable);
        layout.setExpandRatio(columnTable, 1F);
    }

    final void updateButtons(EntityAttribute attribute) {
        // Resets both buttons to their defaults first, because the previous row may have switched
        // a caption or disabled a button.
        editMappingButton.setEnabled(true);
        editMappingButton.setCaption(messages.getMessage("TableMappingEditor.editColumnMapping"));
        editMappingButton.setDescription(null);

        excludeButton.setEnabled(true);
        excludeButton.setCaption(messages.getMessage("TableMappingEditor.excludeMapping"));

        // No selection or an id attribute disables both buttons.
        if (attribute == null || attribute.isId()) {
            editMappingButton.setEnabled(false);
            excludeButton.setEnabled(false);
            return;
        }

        // Example: a row whose reason mentions a reserved DBMS keyword keeps edit enabled with the
        // accept caption; a row with any other non-blank reason has edit disabled.
        String reason = (String) attribute.getAdditionalProperties().get("unmappedColumn");
        if (isLockedColumn(attribute)) {
            editMappingButton.setEnabled(false);
        } else if (StringUtils.isNotBlank(reason)) {
            editMappingButton.setEnabled(false);
            if (reason.contains("reserved keyword in DBMS")) {
                editMappingButton.setEnabled(true);
                editMappingButton.setCaption(messages.getMessage("TableMappingEditor.acceptReservedKeyword"));
                editMappingButton.setDescription(messages.getMessage("TableMappingEditor.acceptReservedKeywordDescr"));
            }
        }

        // A non-system row with no reason keeps exclude enabled as "exclude". A system row with no
        // reason, or any row with a reason other than "Excluded by user", falls through to the
        // last branch and gets exclude disabled.
        if (!attribute.isSystem() && StringUtils.isBlank(reason)) {
            return;
        }

        // A user-excluded row keeps exclude enabled but captioned as "include", so the next click
        // in toggleExclusion() removes the marker.
        if ("Excluded by user".equals(reason)) {
            excludeButton.setCaption(messages.getMessage("TableMappingEditor.includeMapping"));
        } else {
            excludeButton.setEnabled(false);
        }
    }

    /**
     * A column is locked only in non-base-group projects, for a system attribute named createTs,
     * createdBy or uuid that has no custom column and whose column equals the default column for
     * that name.
     */
    private boolean isLockedColumn(EntityAttribute attribute) {
        return !ProjectGroups.isBaseGroup(projectInfo.getBaseProjectsGroup()) &&
                attribute.isSystem() &&
                Arrays.asList(new String[] { "createTs", "createdBy", "uuid" }).contains(attribute.getName()) &&
                !ColumnNames.hasCustomColumn(workingEntity, attribute) &&
                Objects.equals(attribute.getColumn(), ColumnNames.defaultColumn(attribute.getName()));
    }

    private void buildEntityForm() {
        // Both forms share this one BeanItem, so entityForm and nameForm both write into
        // workingEntity when they commit.
        BeanItem<MappingEntity> beanItem = new BeanItem<>(workingEntity);
        entityForm = new StudioForm(beanItem);
        FormGridLayout mainForm = entityForm.getContainer();
        StudioFieldGroup fieldGroup = entityForm.getFieldGroup();

        TextField table = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.table"), "table", TextField.class);
        // The table name is shown but cannot be edited.
        table.setEnabled(false);
        mainForm.addField(table);

        TextField className = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.className"), "className", TextField.class);
        className.addValidator(new ClassNameValidator());
        className.addValidator(new ColumnNameValidator());
        className.selectAll();
        className.addValueChangeListener(new ValueChangeListener());
        mainForm.addField(className);

        TextField packageName = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.packageName"), "packageName", TextField.class);
        packageName.addValueChangeListener(new ValueChangeListener());
        packageName.addValidator(new PackageNameValidator());
        packageName.addValidator(new RootPackageValidator(projectInfo.getRootPackage()));
        mainForm.addField(packageName);

        TextField displayName = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.name"), "name", TextField.class);
        displayName.addValueChangeListener(new ValueChangeListener());
        mainForm.addField(displayName);

        GridLayout interfacesLayout = new GridLayout(3, 2);
        interfacesLayout.setCaption(messages.getMessage("TableMappingEditor.implementsInterfaces"));
        interfacesLayout.setSpacing(true);
        interfacesLayout.setWidthUndefined();

        CheckBox versionedCheckBox = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.versioned"), "versioned", CheckBox.class);
        versionedCheckBox.addValueChangeListener(new ConfigCheckBoxListener(this));
        CheckBox updatableCheckBox = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.updatable"), "updatable", CheckBox.class);
        updatableCheckBox.addValueChangeListener(new ConfigCheckBoxListener(this));
        CheckBox softDeleteCheckBox = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.softDelete"), "softDelete", CheckBox.class);
        softDeleteCheckBox.addValueChangeListener(new ConfigCheckBoxListener(this));
        CheckBox creatableCheckBox = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.creatable"), "creatable", CheckBox.class);
        creatableCheckBox.addValueChangeListener(new ConfigCheckBoxListener(this));
        CheckBox uuidCheckBox = fieldGroup.buildAndBind(messages.getMessage("EntityPropertiesPanel.hasUuid"), "hasUuid", CheckBox.class);
        // The check uses the caller's entity; for a UUID id the checkbox is forced on and locked.
        if (IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.UUID) {
            uuidCheckBox.setValue(true);
            uuidCheckBox.setEnabled(false);
        }
        uuidCheckBox.addValueChangeListener(new ConfigCheckBoxListener(this));

        // creatable and hasUuid are bound in every project but shown only in base-group projects;
        // updatable, softDelete and versioned are always shown.
        boolean base = ProjectGroups.isBaseGroup(projectInfo.getBaseProjectsGroup());
        if (base) {
            interfacesLayout.addComponent(creatableCheckBox);
        }
        interfacesLayout.addComponents(updatableCheckBox, softDeleteCheckBox, versionedCheckBox);
        if (base) {
            interfacesLayout.addComponent(uuidCheckBox);
        }
        mainForm.addField(interfacesLayout);

        // A second form holds only the name pattern combo box and sits beside entityForm in the
        // top panel.
        nameForm = new StudioForm(beanItem);
        ComboBox namePattern = nameForm.getFieldGroup().buildAndBind(messages.getMessage("TableMappingEditor.instanceNameColumn"), "namePattern", ComboBox.class);
        fillNamePatterns(namePattern);
        nameForm.getContainer().addField(namePattern);

        HorizontalLayout topPanel = new HorizontalLayout(entityForm, nameForm);
        topPanel.setSpacing(true);
        topPanel.setWidth(840, Unit.PIXELS);
        layout.addComponent(topPanel);
    }

    /**
     * Adds one item per attribute of the caller's entity that has a non-blank column. The item
     * value is "%s|" plus the attribute name (for example "%s|title") and its caption comes from
     * the entity. The entity's current pattern is then selected.
     */
    private void fillNamePatterns(ComboBox namePattern) {
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            if (!StringUtils.isBlank(attribute.getColumn())) {
                String pattern = "%s|" + attribute.getName();
                namePattern.addItem(pattern);
                namePattern.setItemCaption(pattern, entity.getAttributeCaption(attribute));
            }
        }
        namePattern.setValue(entity.getNamePattern());
    }

}
