/*
 * Builds the dialog that either creates an entity or renames an existing one, and writes the
 * result into the Entity model. The constructor builds a Vaadin Form. In creation mode its fields
 * are wired into a chain: EntityTypeListener shows or hides the id type box, IdTypeListener shows
 * the parent or composite key box, and ParentListener shows the id attribute and length fields.
 * The listeners work back through this window's showRequiredField, hideField and package-visible
 * fields. On submit, applyChanges commits the form, rejects duplicate class names and existing
 * target files before changing anything, then sets the names and, for a new entity, its parent,
 * data store and id attributes.
 */
package com.telsaria.studio.ui.entitysettings;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.DataModelUtils;
import com.telsaria.studio.backend.entity.EntityTypes;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.platform.PlatformFeatures;
import com.telsaria.studio.common.Captions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.model.AttributeKind;
import com.telsaria.studio.common.model.DataStoreKind;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.PackageNameSource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.relation.EntityRelation;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AttributeCreator;
import com.telsaria.studio.ui.common.IconField;
import com.telsaria.studio.ui.common.PackageNameField;
import com.telsaria.studio.ui.common.UiTestIds;
import com.telsaria.studio.ui.common.validation.ClassNameFormatValidator;
import com.telsaria.studio.ui.common.validation.ClassNameRequiredValidator;
import com.telsaria.studio.ui.common.validation.PackageNameFormatValidator;
import com.telsaria.studio.ui.common.validation.PackageNameRootValidator;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.entity.CamelCaseValidator;
import com.telsaria.studio.ui.entity.IdAttributeChangeListener;
import com.telsaria.studio.ui.entity.ReservedKeywordValidator;
import com.vaadin.data.util.converter.StringToLongConverter;
import com.vaadin.data.validator.LongRangeValidator;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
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
import java.util.stream.Collectors;

public class EntitySettingsWindow extends StudioWindow {

    /**
     * Package-visible so the listener classes in this package can read messages, the app, the
     * entity, the project and the two name fields directly.
     */
    Messages messages;

    App app;

    /**
     * The entity being edited; applyChanges changes this instance in place, and getEntity returns
     * the same instance.
     */
    Entity entity;
    Project project;

    private Form form;
    TextField classNameField;
    PackageNameField packageNameField;

    /**
     * Fixed by the constructor; true adds the entity type, id type and dependent fields and makes
     * applyChanges set up parent and attributes, false limits the dialog to class and package
     * name.
     */
    private boolean newEntity;
    /**
     * Becomes true only at the end of a successful applyChanges; it stays false after cancel or a
     * failed check.
     */
    boolean saved;

    private static final String ENTITY_TYPE_KEY = "entityType";
    private static final String DEFAULT_LENGTH = "10";

    public EntitySettingsWindow(Messages messages, App app, Entity entity, Project project, boolean newEntity) {
        this.messages = messages;
        this.app = app;
        this.entity = entity;
        this.project = project;
        this.newEntity = newEntity;
        this.saved = false;
        setResizable(false);

        VerticalLayout content = new VerticalLayout();
        content.setSpacing(true);
        content.setMargin(true);
        setContent(content);

        // Rename mode puts a notice label above the form and uses the rename caption; creation
        // mode shows no notice.
        if (newEntity) {
            setCaption(messages.getMessage("EntitySettingsWindow.newEntity"));
        } else {
            content.addComponent(new Label(messages.getMessage("EditFqnWindow.entityNameChanged")));
            setCaption(messages.getMessage("EntitySettingsWindow.renameEntity"));
        }

        form = createForm();
        content.addComponent(form);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        buttonLayout.addComponent(createSubmitButton(newEntity));
        buttonLayout.addComponent(createCancelButton());
        content.addComponent(buttonLayout);
        content.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);
        content.setWidth("450px");

        form.focus();
    }

    private Form createForm() {
        Form form = new Form();
        // Errors are not marked on the fields, neither while typing nor on commit.
        form.setValidationVisible(false);

        form.setValidationVisibleOnCommit(false);

        classNameField = createClassNameField();
        form.addField("className", classNameField);

        packageNameField = createPackageNameField();
        form.addField("packageName", packageNameField);

        // Only creation mode gets the type fields; their keys here are the ones applyChanges reads
        // back through form.getField.
        if (newEntity) {
            ComboBox entityTypeField = createEntityTypeBox();

            form.addField(ENTITY_TYPE_KEY, entityTypeField);

            IdTypeComboBox idTypeField = createIdTypeField();
            ComboBox compKeyType = createCompKeyBox();
            ComboBox parentField = createParentBox();
            Field idAttributeField = createIdAttributeField();
            TextField lengthField = createLengthField();

            // The dependent fields start hidden and not required, while the id type box stays
            // visible with its default; the listeners are attached only after these defaults are
            // set, so building the form does not fire them.
            hideField(compKeyType);
            hideField(parentField);
            hideField(idAttributeField);
            hideField(lengthField);

            // Each listener in the chain entity type, then id type, then parent hides or reveals
            // the fields further down.
            entityTypeField.addValueChangeListener(new EntityTypeListener(this, idTypeField, parentField, idAttributeField, lengthField, entityTypeField));
            idTypeField.addValueChangeListener(new IdTypeListener(this, parentField, idAttributeField, lengthField, compKeyType, idTypeField));
            parentField.addValueChangeListener(new ParentListener(this, idAttributeField, lengthField));

            form.addField("idType", idTypeField);
            form.addField("compKeyType", compKeyType);
            form.addField("parent", parentField);
            form.addField("name", idAttributeField);
            form.addField("length", lengthField);
        }

        return form;
    }

    /**
     * A shown field also becomes required, so Form.commit rejects it while empty.
     */
    void showRequiredField(Field field) {
        field.setVisible(true);
        field.setRequired(true);
    }

    /**
     * A hidden field loses required and its value is set to null, so it never blocks commit and
     * leaves no stale choice for applyChanges; EntityTypeListener relies on that null when it
     * restores the id type default.
     */
    final void hideField(Field field) {
        field.setVisible(false);
        field.setRequired(false);
        FormHelper.setPropertyValue(field, null);
    }

    /**
     * Offers every EntityType constant with the default preselected; null selection and typing are
     * off, so the value stays one of the constants.
     */
    private ComboBox createEntityTypeBox() {
        ComboBox entityTypeBox = new ComboBox(
                messages.getMessage("EntityPropertiesPanel.entityType"), Arrays.asList(EntityType.values()));
        entityTypeBox.setImmediate(true);
        entityTypeBox.setValue(EntityType.getDefault());
        entityTypeBox.setRequired(true);
        entityTypeBox.setRequiredError("Field Entity type is required\n");
        entityTypeBox.setWidth("100%");
        entityTypeBox.setNullSelectionAllowed(false);
        entityTypeBox.setTextInputAllowed(false);
        return entityTypeBox;
    }

    /**
     * Candidates are collected once when the dialog opens; the required flag is cleared by
     * hideField at construction and only returns when IdTypeListener shows the box.
     */
    private ComboBox createCompKeyBox() {
        String keysCaption = messages.getMessage("EntityPropertiesPanel.compPkType");
        ComboBox compKeyBox = new ComboBox(keysCaption, getCompKeyCandidates());

        compKeyBox.setImmediate(true);
        compKeyBox.setRequired(true);
        compKeyBox.setRequiredError("Field " + keysCaption + " is required");
        compKeyBox.setWidth("100%");
        return compKeyBox;
    }

    private ComboBox createParentBox() {
        ComboBox parentField = new ComboBox(messages.getMessage("EntityPropertiesPanel.parent"), getParentCandidates());
        parentField.setImmediate(true);
        parentField.setRequired(true);
        parentField.setRequiredError("Field " + messages.getMessage("EntityPropertiesPanel.parent") + " is required\n");
        parentField.setWidth("100%");
        return parentField;
    }

    /**
     * Embeddable entities qualify, and so do entities whose id type is already a composite key;
     * applyChanges treats the two kinds differently.
     */
    private List<Entity> getCompKeyCandidates() {
        return project.getEntities().stream()
                .filter(e -> e.isEmbeddable() || EntityTypes.getIdType(e) == IdType.COMPOSITE_KEY)
                .collect(Collectors.toList());
    }

    /**
     * Collects project entities with a string id first, then the string-id entities reached
     * through the project's relations.
     */
    private List<Entity> getParentCandidates() {
        List<Entity> candidates = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            if (EntityTypes.getIdType(entity) == IdType.STRING) {
                candidates.add(entity);
            }
        }
        for (EntityRelation rel : project.getEntityRelations()) {
            for (Entity relEntity : rel.getEntities(project)) {
                if (EntityTypes.getIdType(relEntity) == IdType.STRING) {
                    candidates.add(relEntity);
                }
            }
        }
        return candidates;
    }

    private IdTypeComboBox createIdTypeField() {
        // A mutable copy is needed because the list from Arrays.asList does not support remove;
        // CUSTOM is never offered, and IDENTITY and INTEGER_IDENTITY are dropped when the base
        // projects group does not support them.
        List<IdType> idTypes = new ArrayList<>(Arrays.asList(IdType.values()));
        idTypes.remove(IdType.CUSTOM);
        if (!PlatformFeatures.supportsIdentityId(project.getBaseProjectsGroup()))
            idTypes.remove(IdType.IDENTITY);
        if (!PlatformFeatures.supportsIntegerIdentityId(project.getBaseProjectsGroup()))
            idTypes.remove(IdType.INTEGER_IDENTITY);

        IdTypeComboBox idTypeField = new IdTypeComboBox(this, messages.getMessage("EntityPropertiesPanel.IdType"),
                idTypes);
        // Each item's caption is its IdType toString.
        idTypeField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        idTypeField.setImmediate(true);
        idTypeField.setValue(IdType.getDefault());
        idTypeField.setRequired(true);
        idTypeField.setRequiredError("Field Id type is required\n");
        idTypeField.setWidth("100%");
        idTypeField.setNullSelectionAllowed(false);
        idTypeField.setTextInputAllowed(false);

        return idTypeField;
    }

    private TextField createLengthField() {
        TextField lengthField = new TextField("Length");
        lengthField.setImmediate(true);
        lengthField.setWidth("100%");
        lengthField.setRequired(true);
        lengthField.setRequiredError("Field Length is required\n");
        // The converter parses the text as a Long and the validator accepts 1 or more with no
        // upper bound, so 0 or -5 fails and 255 passes.
        lengthField.setConverter(new StringToLongConverter());
        lengthField.addValidator(new LongRangeValidator("This is not valid length", 1L, null));

        return lengthField;
    }

    private Field createIdAttributeField() {
        AttributeCreator attributeCreator = app.getBean(AttributeCreator.class);

        // The field's button hands the typed name to IdAttributeClickListener, which opens the
        // attribute creator; the name must be camelCase and not a Java keyword.
        IconField idAttributeField = new IconField("Id attribute", new IdAttributeClickListener(this, attributeCreator));
        idAttributeField.setWidth("100%");
        idAttributeField.setImmediate(true);
        idAttributeField.setRequired(true);
        idAttributeField.setRequiredError("Field Id attribute is required\n");
        idAttributeField.addValueChangeListener(new IdAttributeChangeListener());
        idAttributeField.addValidator(new CamelCaseValidator("Entity attribute should have a name written in camelCase naming convention"));
        idAttributeField.addValidator(new ReservedKeywordValidator("Attribute name is a reserved keyword in Java"));

        return idAttributeField;
    }

    private TextField createClassNameField() {
        // Starts with the entity's current class name, selected so typing replaces it.
        TextField classNameField = new TextField(messages.getMessage("EntityPropertiesPanel.className"), entity.getClassName());
        UiTestIds.setTestId(classNameField, "ENTITY_SETTINGS_CLASS_NAME_FIELD");
        classNameField.setWidth("100%");
        classNameField.setRequired(true);
        classNameField.setRequiredError("Field Class name is required\n");
        classNameField.selectAll();
        classNameField.addValidator(new ClassNameRequiredValidator());
        classNameField.addValidator(new ClassNameFormatValidator());

        return classNameField;
    }

    private PackageNameField createPackageNameField() {
        PackageNameField packageNameField = new PackageNameField(app);
        packageNameField.setCaption(messages.getMessage("EntityPropertiesPanel.packageName"));
        packageNameField.setValue(entity.getPackageName());
        packageNameField.setPackageNameSource((PackageNameSource) project.getService(PackageNameSource.class));
        // The root package becomes a path by swapping dots for slashes, so com.example gives
        // com/example.
        packageNameField.setRootPath(project.getRootPackage().replace('.', '/'));
        packageNameField.setWidth("100%");
        packageNameField.setRequired(true);
        packageNameField.setRequiredError("Field Package name is required\n");
        packageNameField.addValidator(new PackageNameFormatValidator());
        // Besides the format check, the name must pass a root validator built from the project's
        // root package.
        packageNameField.addValidator(new PackageNameRootValidator(project.getRootPackage()));

        return packageNameField;
    }

    private Button createCancelButton() {
        Button cancelButton = new StudioButton();
        cancelButton.setWidthUndefined();
        cancelButton.setCaption(messages.getMessage(Captions.CANCEL));
        cancelButton.addClickListener(new CancelClickListener(this));
        // Escape triggers cancel, as the Esc tooltip says.
        cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        return cancelButton;
    }

    private Button createSubmitButton(boolean newEntity) {
        Button submitButton = new StudioButton();
        UiTestIds.setTestId(submitButton, "ENTITY_SETTINGS_SUBMIT_BTN");
        submitButton.setWidthUndefined();
        if (newEntity)
            submitButton.setCaption(messages.getMessage(Captions.OK));
        else
            submitButton.setCaption("Rename");
        submitButton.addClickListener(new SubmitClickListener(this));
        // Ctrl+Enter submits through an action registered on the whole window.
        addAction(new Button.ClickShortcut(submitButton,
                ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        submitButton.setDescription("Ctrl+Enter");
        // Disabled while the app is read-only, so no change can be submitted then.
        submitButton.setEnabled(!app.isReadOnly());
        return submitButton;
    }

    protected void onEntityChanged(Entity entity) {

    }

    public boolean isSaved() {
        return saved;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * form.commit() throws when a field is invalid or a required field is empty, so the code below
     * sees only valid values. Both name checks run before any setter, so a rejected name returns
     * false and leaves the entity untouched.
     */
    final boolean applyChanges() {
        form.commit();
        if (!checkClassNameUnique() || !checkFileNotExists()) {
            return false;
        }

        String classname = (String) classNameField.getValue();

        entity.setClassName(classname);
        entity.setPackageName(packageNameField.getValue());
        // Entity name and table are regenerated from the new class name only when they already
        // hold a value, so an entity without a table does not gain one.
        if (!Strings.isNullOrEmpty(entity.getName())) {
            entity.setName(DataModelUtils.toEntityName(classname, project));
        }
        if (!Strings.isNullOrEmpty(entity.getTable())) {
            entity.setTable(DataModelUtils.toTableName(classname, project));
        }

        if (newEntity) {
            EntityType entityType = (EntityType) form.getField(ENTITY_TYPE_KEY).getValue();
            if (entityType == EntityType.PERSISTENT) {
                IdType idType = (IdType) form.getField("idType").getValue();
                // For a STRING id the parent comes from the parent box; only when it is the string
                // base entity does the entity get its own id attribute, built from the name and
                // length fields that ParentListener revealed.
                if (idType == IdType.STRING) {
                    Entity parentEntity = (Entity) form.getField("parent").getValue();
                    entity.setParent(parentEntity);

                    if (parentEntity.equals(EntityTypes.getBaseEntity(IdType.STRING, project))) {
                        String name = (String) form.getField("name").getValue();
                        String length = (String) form.getField("length").getValue();
                        // The column is the attribute name upper-cased, so code gives CODE, and
                        // the length text is passed on unchanged.
                        EntityAttribute idAttribute = new EntityAttribute(name, DataType.STRING, AttributeKind.DATATYPE, name.toUpperCase(), null, length, false);
                        idAttribute.setId(true);
                        idAttribute.setMandatory(true);
                        idAttribute.setPersistent(true);
                        entity.getAttributes().add(idAttribute);
                    }
                } else if (idType == IdType.COMPOSITE_KEY) {
                    Entity compKeyType = (Entity) form.getField("compKeyType").getValue();
                    // An embeddable key type becomes an embedded attribute named id, with the
                    // composite-key base entity as parent; a composite-key entity is instead made
                    // the parent itself.
                    if (compKeyType.isEmbeddable()) {
                        EntityAttribute idAttribute = new EntityAttribute("id", compKeyType, AttributeKind.EMBEDDED, "", null);
                        idAttribute.setId(true);
                        idAttribute.setMandatory(true);
                        entity.getAttributes().add(idAttribute);
                        entity.setParent(EntityTypes.getBaseEntity(idType, project));
                    } else {
                        entity.setParent(compKeyType);
                        // If that parent's data store kind is NONE, the new entity's table is
                        // cleared.
                        if (DataModelUtils.getDataStoreKind(compKeyType) == DataStoreKind.NONE) {
                            entity.setTable(null);
                        }
                    }
                } else {
                    entity.setParent(EntityTypes.getBaseEntity(idType, project));
                }
                entity.setDataStore(project.getMainDataStore());
                // Runs for every persistent id type, including COMPOSITE_KEY and STRING.
                addUuidAttribute(idType);
            } else if (entityType == EntityType.EMBEDDED) {
                entity.setParent(DataModelUtils.getEmbeddableParent(project));
                entity.setMetaClass(true);
                entity.setDataStore(project.getMainDataStore());
            } else if (entityType == EntityType.NOT_PERSISTENT) {
                IdType idType = (IdType) form.getField("idType").getValue();

                // Without support for non-persistent ids the id type box was hidden, so idType is
                // null here; the fixed non-persistent parent is used, and addUuidAttribute still
                // adds uuid because null is not UUID.
                if (!PlatformFeatures.supportsNonPersistentIds(project.getBaseProjectsGroup())) {
                    entity.setParent(DataModelUtils.getNonPersistentParent(project));
                } else if (idType == IdType.STRING) {
                    Entity parentEntity = (Entity) form.getField("parent").getValue();
                    entity.setParent(parentEntity);

                    if (parentEntity.equals(EntityTypes.getBaseEntity(IdType.STRING, project))) {
                        String name = (String) form.getField("name").getValue();
                        String length = (String) form.getField("length").getValue();
                        // Unlike the persistent case the id attribute gets no column and is marked
                        // transient and a meta property.
                        EntityAttribute idAttribute = new EntityAttribute(name, DataType.STRING, AttributeKind.DATATYPE, null, null, length, false);
                        idAttribute.setId(true);
                        idAttribute.setMandatory(true);
                        idAttribute.setPersistent(false);
                        idAttribute.setTransient(true);
                        idAttribute.setMetaProperty(true);
                        entity.getAttributes().add(idAttribute);
                    }
                } else if (idType == IdType.UUID) {
                    // UUID maps to BaseUuidEntity, found by its full class name rather than
                    // through EntityTypes.getBaseEntity.
                    entity.setParent(DataModelUtils.findEntity(project, "com.telsaria.cuba.core.entity.BaseUuidEntity"));
                } else {
                    entity.setParent(EntityTypes.getBaseEntity(idType, project));
                }
                entity.setMetaClass(true);
                entity.setPersistentEntity(false);
                entity.setNonPersistent(true);
                entity.setTable(null);
                addUuidAttribute(idType);
            }
        }
        saved = true;
        return true;
    }

    /**
     * Blocks creating a class, or renaming to one, whose .java file already exists in the entity's
     * module; the path comes from the form values, and an edit that keeps both names skips the
     * check, so the entity's own file is not counted as a clash.
     */
    private boolean checkFileNotExists() {
        String className = (String) form.getField("className").getValue();
        String packageName = (String) form.getField("packageName").getValue();

        Path javaFile = entity.getModule().resolve(QualifiedName.of(packageName, className).toFileName(".java"));

        if ((newEntity || isNameChanged(packageName, className)) && Files.exists(javaFile)) {
            app.showMessage("Validation error", String.format(messages.getMessage("fileAlreadyExist"), javaFile));
            return false;
        }

        return true;
    }

    /**
     * Compares the form values with the entity's current names; it only works before applyChanges
     * assigns them, since afterwards both would match.
     */
    private boolean isNameChanged(String packageName, String className) {
        return !Objects.equals(packageName, entity.getPackageName()) || !Objects.equals(className, entity.getClassName());
    }

    /**
     * Only class names are compared, so the same class name in another package is still rejected;
     * the edited entity itself is skipped, so keeping its own name passes.
     */
    private boolean checkClassNameUnique() {
        String className = (String) form.getField("className").getValue();

        for (Entity e : project.getEntities()) {
            if (e.getClassName().equals(className) && !e.equals(entity)) {
                app.showError("Entity with class name " + className + " already exists");
                return false;
            }
        }

        return true;
    }

    /**
     * Any id type other than UUID gets a system uuid attribute with column UUID and hasUuid set:
     * LONG adds it, UUID adds nothing, and a null idType also adds it.
     */
    private void addUuidAttribute(IdType idType) {
        if (idType != IdType.UUID) {
            entity.setHasUuid(true);
            EntityAttribute uuidAttribute = new EntityAttribute("uuid", DataType.UUID, AttributeKind.DATATYPE, "UUID", null);
            uuidAttribute.setSystem(true);
            entity.getAttributes().add(uuidAttribute);
        }
    }
}
