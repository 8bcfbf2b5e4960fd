/*
 * Shows a modal window for reviewing and adjusting how one database table maps to an entity class,
 * working on a copy of the given mapping entity. The constructor copies the entity, then builds
 * the property forms, the column table and the button row, in that top-to-bottom order. Checkbox
 * changes renormalize the copy and rebuild the instance-name choices and the table. Selecting a
 * table row drives which buttons are enabled and what they do. The commit method writes the copy
 * back into the original entity only after both forms commit.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.RegisteredProjectsLoader;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.validator.AnnotationNameReservedValidator;
import com.telsaria.studio.ui.common.validator.JavaClassNameValidator;
import com.telsaria.studio.ui.common.validator.JavaPackageNameValidator;
import com.telsaria.studio.ui.common.validator.PackageInsideRootPackageValidator;
import com.telsaria.studio.ui.ed.TrimListener;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class TableMappingEditor extends Window {
    private final VerticalLayout content;
    /**
     * The caller's entity; it is written to only in commit, so closing the window any other way
     * leaves it unchanged.
     */
    private final MappingEntity entity;
    /**
     * Working copy that every form, the table and the column editor change; it is copied back into
     * entity on commit.
     */
    public MappingEntity editableEntity;
    protected final Messages msg;
    private Project project;
    private Button editColumnMappingBtn;

    public Table table;
    protected StudioForm leftForm;
    private final DdlGenerator ddlGenerator;
    public final DbMappingManager dbMappingManager;
    public StudioForm rightForm;
    private StudioButton excludeMappingBtn;

    protected App app;


    /**
     * Backing rows of the column table; refreshTable clears and refills it from editableEntity.
     */
    protected BeanItemContainer<EntityAttribute> attrsBean = new BeanItemContainer<>(EntityAttribute.class);

    public TableMappingEditor(MappingEntity entity, Messages msg,
                              Project project, App app, DdlGenerator ddlGenerator) {


        this.entity = entity;
        this.msg = msg;
        this.project = project;
        this.app = app;
        this.ddlGenerator = ddlGenerator;
        this.dbMappingManager = app.getBean(DbMappingManager.class);
        setCaption(msg.get("TableMappingEditor.caption"));

        setWidth(860, Unit.PIXELS);

        setHeight(600, Unit.PIXELS);
        setModal(true);

        content = new VerticalLayout();
        setContent(content);
        content.setMargin(true);
        content.setSpacing(true);
        content.setSizeFull();

        // The copy must exist before createEntityProperties, because the forms bind to it rather
        // than to the original.
        editableEntity = new MappingEntity().copyFrom(entity);

        // Each builder appends to the vertical content layout, so this call order sets the
        // on-screen order: forms, then table, then buttons.
        createEntityProperties();
        createAttributesTable();
        createButtonsPanel();
    }

    private void createButtonsPanel() {
        // Five cells: the two row-action buttons on the left, an empty expanding third cell, then
        // OK and Cancel pushed to the right.
        GridLayout buttonsPanel = new GridLayout(5, 1);
        buttonsPanel.setColumnExpandRatio(2, 1);
        buttonsPanel.setWidth(100, Unit.PERCENTAGE);
        buttonsPanel.setSpacing(true);

        // Disabled until a row is selected; updateButtonsPanel decides its state and caption from
        // then on.
        editColumnMappingBtn = new StudioButton(msg.get("TableMappingEditor.editColumnMapping"));
        editColumnMappingBtn.setEnabled(false);
        // The button does two jobs, chosen by its current caption: accept a reserved keyword for
        // the selected column, or open the column mapping editor.
        editColumnMappingBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            String caption = editColumnMappingBtn.getCaption();
            if (msg.get("TableMappingEditor.acceptReservedKeyword").equals(caption)) {
                acceptReserveKeyword();
                // Resets the caption after accepting, so the next click opens the column editor
                // again.
                editColumnMappingBtn.setCaption(msg.get("TableMappingEditor.editColumnMapping"));
            } else {
                editColumnMapping();
            }

        });
        buttonsPanel.addComponent(editColumnMappingBtn, 0, 0);
        buttonsPanel.setComponentAlignment(editColumnMappingBtn, Alignment.MIDDLE_LEFT);

        excludeMappingBtn = new StudioButton(msg.get("TableMappingEditor.excludeMapping"));
        excludeMappingBtn.addClickListener((Button.ClickListener & Serializable) event -> excludeIncludeMappingColumn());
        excludeMappingBtn.setEnabled(false);
        buttonsPanel.addComponent(excludeMappingBtn, 1, 0);
        buttonsPanel.setComponentAlignment(excludeMappingBtn, Alignment.MIDDLE_LEFT);

        Button okBtn = new StudioButton(msg.get("ok"));
        okBtn.addClickListener(new SaveClickListener(this));
        buttonsPanel.addComponent(okBtn, 3, 0);
        buttonsPanel.setComponentAlignment(okBtn, Alignment.MIDDLE_RIGHT);

        Button cancelBtn = new StudioButton(msg.get("cancel"));
        cancelBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });
        buttonsPanel.addComponent(cancelBtn, 4, 0);
        buttonsPanel.setComponentAlignment(cancelBtn, Alignment.MIDDLE_RIGHT);

        content.addComponent(buttonsPanel);
    }

    /**
     * Toggles the user-exclusion marker on the selected attribute, then refreshes the rows, the
     * entity status and the buttons. Columns unmapped for another reason never reach here, because
     * updateButtonsPanel disables this button for them.
     */
    private void excludeIncludeMappingColumn() {
        EntityAttribute selectedAttr = (EntityAttribute) table.getValue();
        if (selectedAttr == null) return;

        if (isExcludedByUser(selectedAttr)) {
            selectedAttr.getAdditionalProperties().remove("unmappedColumn");
        } else {
            selectedAttr.getAdditionalProperties().put("unmappedColumn", "Excluded by user");
        }
        refreshTable();
        updateEntityUnmappedStatus();
        updateButtonsPanel(selectedAttr);
    }

    /**
     * Adds the unmapped-columns status as soon as one attribute carries an unmapped marker. It
     * removes the status only when no marker is found and the attribute list is not empty, so an
     * entity with no attributes keeps whatever status it had.
     */
    private void updateEntityUnmappedStatus() {
        for (EntityAttribute entityAttribute : editableEntity.getAttributes()) {
            if (entityAttribute.getAdditionalProperties().get("unmappedColumn") != null) {
                editableEntity.addStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
                return;
            }
        }
        if (!editableEntity.getAttributes().isEmpty()) {
            editableEntity.removeStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
        }
    }

    /**
     * Compares against the exact marker text written by excludeIncludeMappingColumn, which tells
     * user exclusions apart from other unmapped reasons.
     */
    private boolean isExcludedByUser(EntityAttribute attribute) {
        return "Excluded by user".equals(attribute.getAdditionalProperties().get("unmappedColumn"));
    }

    /**
     * Clears the selected column's unmapped marker only when its reason mentions a reserved DBMS
     * keyword. It drops the entity's unmapped status if no other attribute is still marked,
     * records the column name in the project settings, saves the project and redraws the table.
     */
    private void acceptReserveKeyword() {
        EntityAttribute selectedAttr = (EntityAttribute) table.getValue();
        if (selectedAttr == null) return;

        String unmappedMsg = selectedAttr.getAdditionalProperties().get("unmappedColumn");
        if (!unmappedMsg.contains("reserved keyword in DBMS")) {
            return;
        }

        selectedAttr.getAdditionalProperties().remove("unmappedColumn");

        boolean existUnmappedColumn = false;
        for (EntityAttribute attribute : editableEntity.getAttributes()) {
            if (attribute.getAdditionalProperties().get("unmappedColumn") != null) {
                existUnmappedColumn = true;
            }
        }

        if (!existUnmappedColumn) {
            editableEntity.removeStatus(MappingEntity.Status.UNMAPPED_COLUMNS);
        }

        // The column name is stored under the freeDbmsKeywords project setting and saved at once,
        // so this change is persisted before OK is pressed.
        project.getSettings().put("freeDbmsKeywords", new SettingsValue(selectedAttr.getColumn(), SettingsType.PROJECT));
        RegisteredProjectsLoader projectsLoader = app.getBean(RegisteredProjectsLoader.class);
        projectsLoader.saveProjectAndSettings(project);
        refreshTable();
    }

    /**
     * Opens the column editor on the same working copy, so its changes stay local until commit;
     * nothing happens when no row is selected.
     */
    void editColumnMapping() {
        EntityAttribute selectedAttr = (EntityAttribute) table.getValue();
        if (selectedAttr != null) {
            ColumnMappingEditor columnMappingEditor = new ColumnMappingEditor(
                    editableEntity, selectedAttr, msg, app, dbMappingManager);
            columnMappingEditor.addCloseListener(new RefreshOnCloseListener(this, columnMappingEditor));
            app.showWindow(columnMappingEditor);
        }
    }

    protected void commit() {
        // The && short-circuits, so the right form is not committed when the left form fails, and
        // the window stays open.
        if (leftForm.commit(app) &&
            rightForm.commit(app)) {
            // On 6.3+ platforms with a UUID id type, the hasUuid flag is cleared before saving.
            if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup()) &&
                    IdTypeHelper.getIdType(editableEntity) == IdTypeHelper.IdType.UUID) {
                editableEntity.setHasUuid(false);
            }
            // The reference is derived from the possibly edited package and class name, for
            // example a package and class Order would give that class's .java reference.
            ClassName className = ClassName.from(editableEntity.getPackageName(), editableEntity.getClassName());
            editableEntity.setReference(className.getReference(".java"));
            // Only here does the original entity receive the edits.
            entity.copyFrom(editableEntity);

            close();
        }
    }



    /**
     * Refills the table from all attributes of the working copy, sorted so ids come first.
     */
    public void refreshTable() {
        attrsBean.removeAllItems();
        List<EntityAttribute> attributes = editableEntity.getAllAttributes();

        // id and UUID columns first, then system attributes, then the rest by name
        Collections.sort(attributes, new Comparator<EntityAttribute>() {
            @Override
            public int compare(EntityAttribute o1, EntityAttribute o2) {
                // Returns -2 when o1 is an id and o2 is not, or when neither is an id and only o1
                // has the column UUID; for example an id attribute against a column named UUID
                // gives -2.
                if (o1.isId() && !o2.isId() || (!o1.isId() && !o2.isId()
                        && "UUID".equals(o1.getColumn()) && !"UUID".equals(o2.getColumn()))) return -2;

                // Mirror case of the one above, putting o2 first.
                if (o2.isId() && !o1.isId() || (!o1.isId() && !o2.isId()
                        && "UUID".equals(o2.getColumn()) && !"UUID".equals(o1.getColumn()))) return 2;

                if (o1.isSystem() && !o2.isSystem()) return -1;

                if (!o1.isSystem() && o2.isSystem()) return 1;

                // Among the rest, system attributes go before others, then names in order;
                // ObjectUtils.compare puts a null name first.
                return ObjectUtils.compare(o1.getName(), o2.getName());
            }
        });

        // Many-to-many and non-persistent attributes are left out, so they never appear as rows.
        for (EntityAttribute attribute : attributes) {
            if (attribute.getCardinality() != EntityAttribute.Cardinality.MANY_TO_MANY &&
                    attribute.isPersistent()) {
                attrsBean.addItem(attribute);
            }
        }
    }

    private void createAttributesTable() {
        table = new Table();
        table.setCaption(msg.get("TableMappingEditor.columnMappings"));
        table.setSizeFull();
        table.setImmediate(true);
        table.setSortEnabled(true);

        // Filling the container before binding it means the table starts with the sorted rows.
        refreshTable();

        table.setContainerDataSource(attrsBean);

        table.addGeneratedColumn("column", new MappingsColumnGenerator() {
            @Override
            public Object generateCell(Table source, EntityAttribute attribute) {
                // For an embedded id the cell shows the entity's column name for the attribute,
                // and a composite-key type with join columns shows its joined column list.
                if (attribute.isId() &&
                        IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.EMBEDDED) {
                    return entity.getColumnName(attribute);
                }
                if (attribute.isCompKeyType() && !attribute.getJoinColumns().isEmpty()) {
                    return attribute.getConcatJoinColumns();
                }
                // Otherwise an attribute override for the attribute's name wins over its own
                // column.
                LinkedHashMap<String, String> allAttributeOverrides = editableEntity.getAllAttributeOverrides();
                String columnName = allAttributeOverrides.get(attribute.getName());
                return columnName != null ? columnName : attribute.getColumn();
            }
        });
        table.addGeneratedColumn("newColumn", new MappingsColumnGenerator() {
            @Override
            public Object generateCell(Table source, EntityAttribute attribute) {
                return DbMappingHelper.attributeIsNew(editableEntity, attribute) ? "yes" : "no";
            }
        });
        table.addGeneratedColumn("mapTo", new MappingsColumnGenerator() {
            @Override
            public Object generateCell(Table source, EntityAttribute attribute) {
                // Unmapped columns show the do-not-map label with the stored reason on a second
                // line.
                String doNotMapMsg = attribute.getAdditionalProperties().get("unmappedColumn");
                if (doNotMapMsg != null) {
                    return msg.get("TableMappingEditor.doNotMap") + "\n" +
                            doNotMapMsg;
                }

                if (attribute.isSystem()) {
                    return msg.get("TableMappingEditor.systemAttribute");
                }

                return msg.get("TableMappingEditor.businessAttr");
            }
        });
        table.addGeneratedColumn("columnSqlType", new MappingsColumnGenerator() {
            @Override
            public Object generateCell(Table source, EntityAttribute attribute) {
                // Embedded-id and composite-key cells stay blank because they span several
                // columns.
                if ((attribute.isId() &&
                        IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.EMBEDDED) ||
                        attribute.isCompKeyType()) {
                    return "";
                }

                // Fallback order: the helper's SQL type, then a non-blank column definition, then
                // the type mapped by the DDL generator.
                String sqlType = DbMappingHelper.getSqlType(editableEntity, attribute);
                if (StringUtils.isBlank(sqlType)) {
                    sqlType = StringUtils.isBlank(attribute.getColumnDefinition()) ?
                            ddlGenerator.getMappedType(editableEntity, attribute) :
                            attribute.getColumnDefinition();
                }
                return sqlType;
            }
        });
        table.addGeneratedColumn("columnValue", new MappingsColumnGenerator() {
            @Override
            public Object generateCell(Table source, EntityAttribute attribute) {
                return DbMappingHelper.getColumnValue(editableEntity, attribute);
            }
        });
        // Mixes the generated columns with the bean properties name and type; headers follow the
        // same order.
        table.setVisibleColumns(new Object[]{"column", "newColumn", "mapTo", "name", "columnSqlType", "type",
                "columnValue"});
        table.setColumnHeaders(new String[] {msg.get("AttributePropertiesPanel.column"),
                msg.get("TableMappingEditor.isNew"),
                msg.get("TableMappingEditor.mapTo"),
                msg.get("TableMappingEditor.attrName"),
                msg.get("TableMappingEditor.sqlType"),
                msg.get("TableMappingEditor.javaType"),
                msg.get("TableMappingEditor.value")});

        // Every selection change, including clearing it, recomputes the button states.
        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            EntityAttribute selectedAttr = (EntityAttribute) event.getProperty().getValue();
            updateButtonsPanel(selectedAttr);
        });

        table.setCellStyleGenerator(new Table.CellStyleGenerator() {
            @Override
            public String getStyle(Table source, Object itemId, Object propertyId) {
                // Unmapped rows are marked as errors and new system attributes as warnings; all
                // others get the plain style.
                EntityAttribute attribute = (EntityAttribute) itemId;
                if (attribute.getAdditionalProperties().get("unmappedColumn") != null) {
                    return "status-ERROR";
                } else if (attribute.isSystem() && DbMappingHelper.attributeIsNew(editableEntity, attribute)) {
                    return "status-WARN";
                } else {
                    return "status-DEBUG";
                }
            }
        });

        content.addComponent(table);
        content.setExpandRatio(table, 1f);
    }

    /**
     * Starts from both buttons enabled with default captions and then narrows. No selection or an
     * id attribute disables both. A protected system column disables column editing. A
     * reserved-keyword reason turns the edit button into the accept button. A system attribute or
     * any unmapped reason disables exclusion, except a user exclusion, which turns it into an
     * include button.
     */
    public void updateButtonsPanel(EntityAttribute selectedAttr) {
        editColumnMappingBtn.setEnabled(true);
        editColumnMappingBtn.setCaption(msg.get("TableMappingEditor.editColumnMapping"));
        editColumnMappingBtn.setDescription(null);

        excludeMappingBtn.setEnabled(true);
        excludeMappingBtn.setCaption(msg.get("TableMappingEditor.excludeMapping"));

        // Example: a non-id attribute marked Excluded by user gets column editing disabled and the
        // exclude button captioned as include.
        if (selectedAttr != null && !selectedAttr.isId()) {
            String unmappedMsg = selectedAttr.getAdditionalProperties().get("unmappedColumn");

            if (isExistSystemAttrWithDefaultColumnName(selectedAttr)) {
                editColumnMappingBtn.setEnabled(false);
            } else if (StringUtils.isNotBlank(unmappedMsg)) {
                editColumnMappingBtn.setEnabled(false);

                if (unmappedMsg.contains("reserved keyword in DBMS")) {
                    editColumnMappingBtn.setEnabled(true);
                    editColumnMappingBtn.setCaption(msg.get("TableMappingEditor.acceptReservedKeyword"));
                    editColumnMappingBtn.setDescription(msg.get("TableMappingEditor.acceptReservedKeywordDescr"));
                }
            }

            if (selectedAttr.isSystem() || StringUtils.isNotBlank(unmappedMsg)) {
                if ("Excluded by user".equals(unmappedMsg)) {
                    excludeMappingBtn.setCaption(msg.get("TableMappingEditor.includeMapping"));
                } else {
                    excludeMappingBtn.setEnabled(false);
                }
            }
        } else {
            editColumnMappingBtn.setEnabled(false);
            excludeMappingBtn.setEnabled(false);
        }
    }

    /**
     * True only before platform 6.3, for a system attribute named createTs, createdBy or uuid that
     * is not new and still has its default system column name; such columns cannot be remapped.
     */
    private boolean isExistSystemAttrWithDefaultColumnName(EntityAttribute selectedAttr) {
        return !BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup()) &&
                selectedAttr.isSystem() && Arrays.asList("createTs", "createdBy", "uuid").contains(selectedAttr.getName()) &&
                !DbMappingHelper.attributeIsNew(editableEntity, selectedAttr) &&
                Objects.equals(selectedAttr.getColumn(), DbMappingHelper.getSystemColumnName(selectedAttr.getName()));
    }

    private void createEntityProperties() {
        // Both forms bind to this one item, so each writes into the same working copy.
        BeanItem<MappingEntity> beanItem = new BeanItem<>(editableEntity);

        leftForm = new StudioForm(beanItem);
        FormGridLayout container = leftForm.getContainer();
        final StudioFieldGroup fieldGroup = leftForm.getFieldGroup();

        // Shown for reference only; the table name cannot be edited here.
        TextField tableField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.table"), "table", TextField.class);
        tableField.setEnabled(false);
        container.addField(tableField);

        TextField classNameField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.className"), "className", TextField.class);
        classNameField.addValidator(new JavaClassNameValidator());
        classNameField.addValidator(new AnnotationNameReservedValidator());
        // Trimming and validation run on the bound value before it is committed.
        classNameField.selectAll();
        classNameField.addValueChangeListener(new TrimListener());
        container.addField(classNameField);

        TextField packageNameField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.packageName"), "packageName", TextField.class);
        packageNameField.addValueChangeListener(new TrimListener());
        packageNameField.addValidator(new JavaPackageNameValidator());
        // Rejects packages outside the project's root package.
        packageNameField.addValidator(new PackageInsideRootPackageValidator(project.getRootPackage()));
        container.addField(packageNameField);

        TextField nameField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.name"), "name", TextField.class);
        nameField.addValueChangeListener(new TrimListener());
        container.addField(nameField);

        GridLayout interfacesBox = new GridLayout(3, 2);
        interfacesBox.setCaption(msg.get("TableMappingEditor.implementsInterfaces"));
        interfacesBox.setSpacing(true);
        interfacesBox.setWidthUndefined();

        // Each interface checkbox triggers renormalization, which may add or remove attributes in
        // the working copy.
        CheckBox versionedField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.versioned"), "versioned", CheckBox.class);
        versionedField.addValueChangeListener(new InterfaceValueChangeProperties());

        CheckBox updatableField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.updatable"), "updatable", CheckBox.class);
        updatableField.addValueChangeListener(new InterfaceValueChangeProperties());

        CheckBox softdeleteField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.softDelete"), "softDelete", CheckBox.class);
        softdeleteField.addValueChangeListener(new InterfaceValueChangeProperties());

        CheckBox creatableField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.creatable"), "creatable", CheckBox.class);
        creatableField.addValueChangeListener(new InterfaceValueChangeProperties());

        CheckBox hasUuidField = fieldGroup.buildAndBind(msg.get("EntityPropertiesPanel.hasUuid"), "hasUuid", CheckBox.class);
        // When the original entity's id type is UUID, the hasUuid box is forced on and locked.
        if (IdTypeHelper.getIdType(entity) == IdTypeHelper.IdType.UUID) {
            hasUuidField.setValue(true);
            hasUuidField.setEnabled(false);
        }
        hasUuidField.addValueChangeListener(new InterfaceValueChangeProperties());

        // The creatable and hasUuid checkboxes are bound in every case but shown only on 6.3+
        // platforms.
        boolean platform_6_3_plus = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());
        if (platform_6_3_plus) {
            interfacesBox.addComponent(creatableField);
        }
        interfacesBox.addComponents(updatableField, softdeleteField, versionedField);
        if (platform_6_3_plus) {
            interfacesBox.addComponent(hasUuidField);
        }


        container.addField(interfacesBox);

        rightForm = new StudioForm(beanItem);
        // Lives in a separate form so it sits beside the left form in the horizontal layout.
        ComboBox instanceNameField = rightForm.getFieldGroup().buildAndBind(msg.get("TableMappingEditor.instanceNameColumn"),
                "namePattern", ComboBox.class);

        initInstanceNameField(instanceNameField);

        rightForm.getContainer().addField(instanceNameField);

        HorizontalLayout formBox = new HorizontalLayout(leftForm, rightForm);
        formBox.setSpacing(true);
        formBox.setWidth(840, Unit.PIXELS);

        content.addComponent(formBox);
    }

    /**
     * Adds one choice per attribute that has a column, captioned with the entity's column name for
     * it; attributes with a blank column are skipped.
     */
    public void initInstanceNameField(ComboBox instanceNameField) {
        // Choices come from the editable copy, so attributes added by normalization are offered.
        Object pendingValue = instanceNameField.getValue();
        for (EntityAttribute entityAttribute : editableEntity.getAllAttributes()) {
            if (StringUtils.isBlank(entityAttribute.getColumn())) continue;

            // The attribute name is appended after a fixed prefix to form the stored item id.
            String itemId = "%s|" + entityAttribute.getName();
            instanceNameField.addItem(itemId);
            instanceNameField.setItemCaption(itemId, editableEntity.getColumnName(entityAttribute));
        }
        instanceNameField.setValue(pendingValue);
    }

    /**
     * Reacts to the interface checkboxes by normalizing the working copy, then rebuilding the
     * instance-name choices and the table, because normalization can change the attribute set.
     */
    private class InterfaceValueChangeProperties implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            dbMappingManager.normalizationEntity(editableEntity);
            Field<?> field = rightForm.getFieldGroup().getField("namePattern");
            if (field instanceof ComboBox) {
                initInstanceNameField((ComboBox) field);
            }
            refreshTable();
            // Recomputed only when a row is still selected, since the refresh may have changed
            // that attribute's state.
            EntityAttribute selectedAttr = (EntityAttribute) table.getValue();
            if (selectedAttr != null) {
                updateButtonsPanel(selectedAttr);
            }
        }
    }

    /**
     * Adapter that casts the table's item id to an attribute for the typed generators and gives
     * null for any other item id.
     */
    private abstract class MappingsColumnGenerator implements Table.ColumnGenerator {
        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            if (!(itemId instanceof EntityAttribute))
                return null;

            return generateCell(source, ((EntityAttribute) itemId));
        }

        public abstract Object generateCell(Table source, EntityAttribute attribute);
    }


}
