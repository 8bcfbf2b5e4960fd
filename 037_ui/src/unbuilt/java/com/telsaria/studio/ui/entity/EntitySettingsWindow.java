/*
 * Window for creating a new entity or renaming an existing one. It edits class and package name
 * and, for a new entity, the entity type. Where the platform supports custom ids it also edits the
 * id type, composite key type, parent, and id attribute with its length. EntityTypeChangeListener,
 * IdTypeChangeListener and ParentChangeListener form a chain that shows or hides these id fields
 * through showRequired and hideField. applyChanges commits the form, checks the class name and
 * target file, and then writes the values into the Config and sets saved.
 */
package com.telsaria.studio.ui.entity;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.EntityKinds;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.platform.PlatformFeatures;
import com.telsaria.studio.common.FqnPath;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeKind;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.DataTypes;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.ModuleType;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.attribute.AttributeNameChangeListener;
import com.telsaria.studio.ui.attribute.CamelCaseValidator;
import com.telsaria.studio.ui.attribute.ReservedKeywordValidator;
import com.telsaria.studio.ui.common.AttributeCreator;
import com.telsaria.studio.ui.common.PromptTextField;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.UiIds;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.JavaIdentifierValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
import com.telsaria.studio.ui.common.validation.PackageRootValidator;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.util.converter.StringToLongConverter;
import com.vaadin.data.validator.LongRangeValidator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickShortcut;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class EntitySettingsWindow extends StudioWindow {

    /**
     * The package-visible fields msgs, app, entity, project, classNameField and packageNameField
     * are read directly by the listener classes in this package.
     */
    Messages msgs;
    App app;

    private Form form;
    Config entity;
    ProjectModel project;
    TextField classNameField;
    ReferencePackageField packageNameField;

    private boolean newEntity;
    /**
     * Set only by a successful applyChanges and read through isSaved.
     */
    boolean saved;

    private static final String ENTITY_TYPE_FIELD = "entityType";

    private static final String DEFAULT_LENGTH = "10";

    public EntitySettingsWindow(Messages msgs,
             App app,
             Config entity,
             ProjectModel project,
             boolean newEntity) {
        this.msgs = msgs;
        this.app = app;
        this.entity = entity;
        this.project = project;
        this.newEntity = newEntity;
        this.saved = false;

        setResizable(false);

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        setContent(layout);

        // A rename shows a warning label above the form, and the submit button is captioned Rename
        // instead of OK.
        if (newEntity) {
            setCaption(msgs.getMessage("EntitySettingsWindow.newEntity"));
        } else {
            Label warningLabel = new Label(msgs.getMessage("EditFqnWindow.entityNameChanged"));
            layout.addComponent(warningLabel);
            setCaption(msgs.getMessage("EntitySettingsWindow.renameEntity"));
        }

        this.form = createForm();
        layout.addComponent(form);

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        buttonsPanel.addComponent(createSubmitButton(newEntity));
        buttonsPanel.addComponent(createCancelButton());
        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);
        layout.setWidth("450px");

        form.focus();
    }

    private Form createForm() {
        Form localForm = new Form();
        // Validation messages are hidden while typing and on commit; form.commit in applyChanges
        // still validates the fields.
        localForm.setValidationVisible(false);
        localForm.setValidationVisibleOnCommit(false);

        classNameField = createClassNameField();
        localForm.addField("className", classNameField);

        packageNameField = createPackageNameField();
        localForm.addField("packageName", packageNameField);

        // The id fields exist only for a new entity on a platform with custom ids; applyChanges
        // reads them under the same platform check. Only the id type box starts visible with a
        // default value, and the other four start hidden and empty.
        if (newEntity) {
            ComboBox entityTypeBox = createEntityTypeBox();
            localForm.addField(ENTITY_TYPE_FIELD, entityTypeBox);

            if (PlatformFeatures.supportsCustomIds(project.getBaseProjectsGroup())) {
                ComboBox idTypeBox = createIdTypeBox();
                ComboBox compKeyTypeBox = createCompKeyTypeBox();
                hideField(compKeyTypeBox);
                ComboBox parentBox = createParentBox();
                hideField(parentBox);
                Field idAttributeField = createIdAttributeField();
                hideField(idAttributeField);
                TextField lengthField = createLengthField();
                hideField(lengthField);

                // The listeners form a chain: entity type shows or hides the id type box, id type
                // shows the parent or composite key box, and parent shows the id attribute and
                // length fields.
                entityTypeBox.addValueChangeListener(new EntityTypeChangeListener(this, idTypeBox, parentBox, idAttributeField, lengthField, entityTypeBox));

                idTypeBox.addValueChangeListener(new IdTypeChangeListener(this, parentBox, idAttributeField, lengthField, compKeyTypeBox, idTypeBox));

                parentBox.addValueChangeListener(new ParentChangeListener(this, idAttributeField, lengthField));

                localForm.addField("idType", idTypeBox);
                localForm.addField("compKeyType", compKeyTypeBox);
                localForm.addField("parent", parentBox);
                localForm.addField("name", idAttributeField);
                localForm.addField("length", lengthField);

            }
        }
        return localForm;
    }

    /**
     * Counterpart of hideField: a shown field becomes required, so form.commit rejects it while it
     * is empty.
     */
    void showRequired(Field field) {
        field.setVisible(true);
        field.setRequired(true);
    }

    // Hides the field, makes it optional and clears its value
    final void hideField(Field field) {
        field.setVisible(false);
        field.setRequired(false);
        FormHelper.setPropertyValue(field, null);
    }

    private ComboBox createEntityTypeBox() {
        ComboBox entityTypeBox = new ComboBox(msgs.getMessage("EntityPropertiesPanel.entityType"),
                Arrays.asList(EntityType.values()));

        entityTypeBox.setImmediate(true);
        // Preselected with null selection and typing disabled, so the entity type always holds one
        // of the EntityType values.
        entityTypeBox.setValue(EntityType.getDefault());
        entityTypeBox.setRequired(true);
        entityTypeBox.setRequiredError("Field Entity type is required\n");
        entityTypeBox.setWidth("100%");
        entityTypeBox.setNullSelectionAllowed(false);
        entityTypeBox.setTextInputAllowed(false);
        return entityTypeBox;
    }

    private ComboBox createCompKeyTypeBox() {
        String fieldLabel = msgs.getMessage("EntityPropertiesPanel.compPkType");
        ComboBox comboBox = new ComboBox(fieldLabel, getCompKeyCandidates());

        comboBox.setImmediate(true);
        comboBox.setRequired(true);
        comboBox.setRequiredError("Field " + fieldLabel + " is required");
        comboBox.setWidth("100%");
        return comboBox;
    }

    private ComboBox createParentBox() {
        ComboBox parentBox = new ComboBox(msgs.getMessage("EntityPropertiesPanel.parent"), getParentCandidates());

        parentBox.setImmediate(true);
        parentBox.setRequired(true);
        parentBox.setRequiredError("Field " + msgs.getMessage("EntityPropertiesPanel.parent") + " is required\n");
        parentBox.setWidth("100%");
        return parentBox;
    }

    private List<Config> getCompKeyCandidates() {
        // Candidates are project entities that are embeddable or already have a composite id.
        // applyChanges embeds an embeddable pick as the id and makes a non-embeddable pick the
        // parent.
        return project.getEntities().stream()
                .filter(d -> d.isEmbeddable() || EntityKinds.getIdType(d) == IdType.COMPOSITE)
                .collect(Collectors.toList());
    }

    /**
     * Collects entities with a STRING id type: the project's own entities first, then each base
     * project's entities as seen from this project.
     */
    private List<Config> getParentCandidates() {
        List<Config> candidates = new ArrayList<>();
        for (Config entity : project.getEntities()) {
            if (EntityKinds.getIdType(entity) == IdType.STRING) {
                candidates.add(entity);
            }
        }
        for (BaseProject baseProject : project.getBaseProjects()) {
            Set<Config> baseEntities = baseProject.getEntities(project);
            for (Config entity : baseEntities) {
                if (EntityKinds.getIdType(entity) == IdType.STRING) {
                    candidates.add(entity);
                }
            }
        }
        return candidates;
    }

    private ComboBox createIdTypeBox() {
        List<IdType> items = new ArrayList<>(Arrays.asList(IdType.values()));
        // IDENTITY is offered only when the platform supports it for the project's base projects
        // group.
        if (!PlatformFeatures.supportsIdentityId(project.getBaseProjectsGroup())) {
            items.remove(IdType.IDENTITY);
        }
        ComboBox idTypeBox = new ComboBox(msgs.getMessage("EntityPropertiesPanel.IdType"), items);

        // Items are captioned by their toString value.
        idTypeBox.setItemCaptionMode(ItemCaptionMode.ID_TOSTRING);
        idTypeBox.setImmediate(true);
        idTypeBox.setValue(IdType.getDefault());
        idTypeBox.setRequired(true);
        idTypeBox.setRequiredError("Field Id type is required\n");
        idTypeBox.setWidth("100%");
        idTypeBox.setNullSelectionAllowed(false);
        idTypeBox.setTextInputAllowed(false);
        return idTypeBox;
    }

    private TextField createLengthField() {
        TextField lengthField = new TextField("Length");
        lengthField.setImmediate(true);
        lengthField.setWidth("100%");
        lengthField.setRequired(true);
        lengthField.setRequiredError("Field Length is required\n");
        // Input is converted to Long, and the range validator accepts 0 or more with no upper
        // bound; for example, "-1" fails and "255" passes.
        lengthField.setConverter(new StringToLongConverter());
        lengthField.addValidator(new LongRangeValidator("This is not valid length", 0L, null));
        return lengthField;
    }

    private Field createIdAttributeField() {
        AttributeCreator attributeCreator = app.getBean(AttributeCreator.class);
        // The prompt action passes the typed name to IdAttributeActionListener, which prepares the
        // AttributeCreator from the app and shows it.
        PromptTextField idNameField = new PromptTextField("Id attribute", new IdAttributeActionListener(this, attributeCreator));

        idNameField.setWidth("100%");
        idNameField.setImmediate(true);
        idNameField.setRequired(true);
        idNameField.setRequiredError("Field Id attribute is required\n");
        // Names must be camelCase and must not be a Java reserved keyword.
        idNameField.addValueChangeListener(new AttributeNameChangeListener());
        idNameField.addValidator(new CamelCaseValidator("Entity attribute should have a name written in camelCase naming convention"));
        idNameField.addValidator(new ReservedKeywordValidator("Attribute name is a reserved keyword in Java"));

        return idNameField;
    }

    private TextField createClassNameField() {
        TextField textField = new TextField(msgs.getMessage("EntityPropertiesPanel.className"), entity.getClassName());

        UiIds.setId(textField, "ENTITY_SETTINGS_CLASS_NAME_FIELD");

        textField.setWidth("100%");
        textField.setRequired(true);
        textField.setRequiredError("Field Class name is required\n");
        // The initial class name is preselected so typing replaces it.
        textField.selectAll();
        textField.addValidator(new ClassNameValidator());
        textField.addValidator(new JavaIdentifierValidator());
        return textField;
    }

    private ReferencePackageField createPackageNameField() {
        ReferencePackageField packageField = new ReferencePackageField(app);

        packageField.setCaption(msgs.getMessage("EntityPropertiesPanel.packageName"));
        packageField.setValue(entity.getPackageName());

        packageField.setModuleType(project.getComponent(ModuleType.class));
        // The sub-path is the root package in path form, so a.b.c becomes a/b/c.
        packageField.setSubPath(project.getRootPackage().replace('.', '/'));

        packageField.setWidth("100%");
        packageField.setRequired(true);
        packageField.setRequiredError("Field Package name is required\n");
        packageField.addValidator(new PackageNameValidator());
        // Besides the general name check, the package is validated against the project's root
        // package.
        packageField.addValidator(new PackageRootValidator(project.getRootPackage()));

        return packageField;
    }

    private Button createCancelButton() {
        Button cancelButton = new StudioButton();

        cancelButton.setWidthUndefined();
        cancelButton.setCaption(msgs.getMessage(MessageKeys.CANCEL));
        cancelButton.addClickListener(new CancelClickListener(this));
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        return cancelButton;
    }

    private Button createSubmitButton(boolean newEntity) {
        Button saveButton = new StudioButton();

        UiIds.setId(saveButton, "ENTITY_SETTINGS_SUBMIT_BTN");

        saveButton.setWidthUndefined();
        if (newEntity) {
            saveButton.setCaption(msgs.getMessage(MessageKeys.OK));
        } else {
            saveButton.setCaption("Rename");
        }
        saveButton.addClickListener(new SubmitClickListener(this));
        // Ctrl+Enter submits through an action on the window, while the cancel button binds Escape
        // on itself.
        addAction(new ClickShortcut(saveButton, KeyCode.ENTER, ModifierKey.CTRL));
        saveButton.setDescription("Ctrl+Enter");
        // Submitting is disabled when the app is read-only.
        saveButton.setEnabled(!app.isReadOnly());
        return saveButton;
    }

    /**
     * Empty by default; subclasses can override it.
     */
    protected void onEntityChanged(Config entity) {
    }

    public boolean isSaved() {
        return saved;
    }

    public Config getEntity() {
        return entity;
    }

    /**
     * form.commit runs first and throws if any visible required or validated field is invalid. If
     * the class name is taken or the target file exists, it returns false without changing the
     * entity. Otherwise it writes names and package, applies type-specific setup for a new entity,
     * and sets saved.
     */
    final boolean applyChanges() {
        form.commit();
        if (validateClassNameUnique() && validateFileNotExists()) {
            String className = classNameField.getValue();
            entity.setClassName(className);
            entity.setPackageName(packageNameField.getValue());
            // Entity name and table are regenerated from the new class name only when already set,
            // so an entity without a table does not gain one here.
            if (!Strings.isNullOrEmpty(entity.getName())) {
                entity.setName(EntityUtils.getEntityName(className, project));
            }
            if (!Strings.isNullOrEmpty(entity.getTable())) {
                entity.setTable(EntityUtils.getTableName(className, project));
            }

            // Type-specific setup runs only for a new entity; a rename changes only names and
            // package.
            if (newEntity) {
                EntityType entityType = (EntityType) form.getField(ENTITY_TYPE_FIELD).getValue();
                // With custom ids the parent follows the chosen id type. The PERSISTENT branch
                // further down covers platforms without custom ids and uses the default id type's
                // base entity.
                if (entityType == EntityType.PERSISTENT && PlatformFeatures.supportsCustomIds(project.getBaseProjectsGroup())) {
                    IdType idType = (IdType) form.getField("idType").getValue();
                    if (idType == IdType.STRING) {
                        Config parent = (Config) form.getField("parent").getValue();
                        entity.setParent(parent);
                        // An id attribute is added only when the parent is the STRING-id base
                        // entity itself; picking another STRING-id entity inherits its id. The
                        // column is the upper-cased attribute name, so code becomes CODE, and the
                        // length comes from the length field.
                        if (parent.equals(EntityKinds.getBaseEntity(IdType.STRING, project))) {
                            String idName = (String) form.getField("name").getValue();
                            String length = (String) form.getField("length").getValue();
                            Attribute idAttribute = new Attribute(idName, DataTypes.STRING, AttributeKind.DATATYPE, idName.toUpperCase(), null, length, false);
                            idAttribute.setId(true);
                            idAttribute.setMandatory(true);
                            idAttribute.setPersistent(true);
                            entity.getAttributes().add(idAttribute);
                        }
                    } else if (idType == IdType.COMPOSITE) {
                        Config compPkType = (Config) form.getField("compKeyType").getValue();
                        // An embeddable key is added as an embedded attribute named id, and the
                        // entity extends the COMPOSITE base entity. A non-embeddable pick is an
                        // entity with a composite id, and it becomes the parent.
                        if (compPkType.isEmbeddable()) {
                            Attribute idAttribute = new Attribute("id", compPkType, AttributeKind.EMBEDDED, "", null);
                            idAttribute.setId(true);
                            idAttribute.setMandatory(true);
                            entity.getAttributes().add(idAttribute);
                            entity.setParent(EntityKinds.getBaseEntity(idType, project));
                        } else {
                            entity.setParent(compPkType);
                            // Under SINGLE_TABLE inheritance the subclass is stored in its
                            // parent's table, so its own table name is cleared.
                            if (EntityUtils.getInheritanceType(compPkType) == InheritanceType.SINGLE_TABLE) {
                                entity.setTable(null);
                            }
                        }
                    } else {
                        entity.setParent(EntityKinds.getBaseEntity(idType, project));
                    }

                    entity.setDataStore(project.getMainDataStore());

                    // hasUuid is set for every id type other than UUID and left unchanged for
                    // UUID.
                    if (idType != IdType.UUID)
                        entity.setHasUuid(true);
                } else if (entityType == EntityType.EMBEDDED) {
                    // Embedded and non-persistent entities are both marked as meta classes, but
                    // only the embedded one gets the main data store.
                    entity.setParent(EntityUtils.getEmbeddableParent(project));
                    entity.setMetaClass(true);
                    entity.setDataStore(project.getMainDataStore());
                } else if (entityType == EntityType.NOT_PERSISTENT) {
                    entity.setParent(EntityUtils.getNotPersistentParent(project));
                    entity.setMetaClass(true);
                } else if (entityType == EntityType.PERSISTENT) {
                    entity.setParent(EntityKinds.getBaseEntity(IdType.getDefault(), project));
                    entity.setDataStore(project.getMainDataStore());
                }
            }
            this.saved = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves package/ClassName.java inside the entity's module. It rejects an existing file only
     * for a new entity or when the package or class actually changes, so a rename that keeps the
     * same name passes even though its file exists.
     */
    private boolean validateFileNotExists() {
        String className = (String) form.getField("className").getValue();
        String packageName = (String) form.getField("packageName").getValue();
        Path entityFilePath = entity.getModule().resolve(FqnPath.of(packageName, className).withExtension(".java"));
        if (newEntity || isNameChanged(packageName, className)) {
            if (Files.exists(entityFilePath)) {
                String message = String.format(msgs.getMessage("fileAlreadyExist"), entityFilePath);
                app.showError("Validation error", message);
                return false;
            }
        }
        return true;
    }

    /**
     * Compares with the entity's current values, so it is only meaningful before applyChanges
     * writes the new names.
     */
    private boolean isNameChanged(String packageName, String className) {
        return !Objects.equals(packageName, entity.getPackageName())
                || !Objects.equals(className, entity.getClassName());
    }

    /**
     * Rejects a class name used by another entity in the project; the entity being edited is
     * skipped by equals, so keeping its own name passes. The match is exact and case-sensitive,
     * and base project entities are not checked.
     */
    private boolean validateClassNameUnique() {
        String className = (String) form.getField("className").getValue();
        for (Config item : project.getEntities()) {
            if (item.getClassName().equals(className) && !item.equals(entity)) {
                app.showMessage("Entity with class name " + className + " already exists");
                return false;
            }
        }
        return true;
    }
}
