/*
 * Builds a window that either creates a new entity or renames an existing one. It collects class
 * and package names and, for new entities, the entity type, id type and the key settings that
 * follow from them. For new entities, createForm wires EntityTypeListener, IdTypeListener and
 * IdTypeChangeListener to the same field instances, so each choice reveals or clears dependent
 * fields through showField and hideField. save() commits the form, runs a class-name check and a
 * file check, and only then mutates the Entity and sets saved, which callers read through isSaved.
 */
package com.telsaria.studio.ui.ed.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityAttributeUtils;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Messages.Common;
import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.MappingType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.ComponentIdHelper;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.validators.ClassNameFormatValidator;
import com.telsaria.studio.ui.common.validators.ClassNameValidator;
import com.telsaria.studio.ui.common.validators.PackageNameValidator;
import com.telsaria.studio.ui.common.validators.RootPackageValidator;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.explorer.IdentifierValidator;
import com.telsaria.studio.ui.explorer.JavaReservedKeywordValidator;
import com.telsaria.studio.ui.explorer.TrimValueChangeListener;
import com.vaadin.data.util.converter.StringToLongConverter;
import com.vaadin.data.validator.LongRangeValidator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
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
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The fields without private access are read by the listener classes in this package; for example,
 * the listeners use project to decide which fields to show.
 */
public class EntitySettingsWindow extends StudioWindow {
    Messages messages;
    App app;
    private Form form;
    Entity entity;
    Project project;
    TextField classNameField;
    ClassNameField packageNameField;
    private boolean newEntity;
    /**
     * Becomes true only at the end of a save() that passes every check; after a failed check or a
     * commit exception it stays false.
     */
    boolean saved;

    /**
     * Property id used both to register the entity-type field and to read it back in save().
     */
    private static final String ENTITY_TYPE_FIELD = "entityType";
    private static final String DEFAULT_LENGTH = "10";

    public EntitySettingsWindow(Messages messages, App app, Entity entity, Project project, boolean newEntity) {
        this.messages = messages;
        this.app = app;
        this.entity = entity;
        this.project = project;
        this.newEntity = newEntity;
        saved = false;

        setResizable(false);
        VerticalLayout content = new VerticalLayout();
        content.setSpacing(true);
        content.setMargin(true);
        setContent(content);

        // Rename mode adds an explanatory label above the form; new-entity mode changes only the
        // caption.
        if(newEntity){
            setCaption(messages.getMessage("EntitySettingsWindow.newEntity"));
        } else {
            Label renameLabel = new Label(messages.getMessage("EditFqnWindow.entityNameChanged"));
            content.addComponent(renameLabel);
            setCaption(messages.getMessage("EntitySettingsWindow.renameEntity"));
        }

        form = createForm();
        content.addComponent(form);
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setSpacing(true);
        buttons.addComponent(createSubmitButton(newEntity));
        buttons.addComponent(createCancelButton());
        content.addComponent(buttons);
        content.setComponentAlignment(buttons, Alignment.BOTTOM_RIGHT);
        content.setWidth("450px");
        form.focus();
    }

    private Form createForm() {
        Form form = new Form();
        // Errors are not shown while typing or on commit, but commit() in save() still validates
        // the fields.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);

        classNameField = createClassNameField();
        form.addField("className", classNameField);
        packageNameField = createPackageNameField();
        form.addField("packageName", packageNameField);

        // Only new entities get the type and id fields. A rename edits the class and package names
        // alone, and save() then skips all type handling.
        if (newEntity) {
            ComboBox entityTypeBox = createEntityTypeBox();
            form.addField(ENTITY_TYPE_FIELD, entityTypeBox);
            FilteredIdTypeComboBox idTypeBox = createIdTypeBox();
            ComboBox compKeyTypeBox = createCompKeyTypeBox();
            // The dependent fields start hidden, not required and empty. The id-type box is not
            // hidden here.
            hideField(compKeyTypeBox);
            ComboBox parentBox = createParentBox();
            hideField(parentBox);
            Field idAttributeField = createIdAttributeField();
            hideField(idAttributeField);
            TextField lengthField = createLengthField();
            hideField(lengthField);
            // The listeners are attached only after each box has its default value, so those
            // initial values do not fire them.
            entityTypeBox.addValueChangeListener(new EntityTypeListener(this, idTypeBox, parentBox, idAttributeField, lengthField, entityTypeBox));
            idTypeBox.addValueChangeListener(new IdTypeListener(this, parentBox, idAttributeField, lengthField, compKeyTypeBox, idTypeBox));
            parentBox.addValueChangeListener(new IdTypeChangeListener(this, idAttributeField, lengthField));
            // These property ids are the keys that save() later passes to form.getField.
            form.addField("idType", idTypeBox);
            form.addField("compKeyType", compKeyTypeBox);
            form.addField("parent", parentBox);
            form.addField("name", idAttributeField);
            form.addField("length", lengthField);
        }
        return form;
    }

    /**
     * Showing a field also makes it required, so commit() rejects it while it is empty.
     */
    void showField(Field field) {
        field.setVisible(true);
        field.setRequired(true);
    }

    /**
     * Counterpart of showField: the field is hidden, no longer required and its value is set to
     * null, so a value chosen earlier never reaches save(). It runs during construction, from
     * createForm.
     */
    final void hideField(Field field) {
        field.setVisible(false);
        field.setRequired(false);
        FormHelper.setPropertyValue(field, null);
    }

    private ComboBox createEntityTypeBox() {
        EntityType def;
        List<EntityType> entityTypes;
        // Core projects offer all three types with PERSISTENT preselected. Other projects get only
        // NOT_PERSISTENT.
        if (project.isCore()) {
            def = EntityType.getDefault();
            entityTypes = Arrays.asList(EntityType.values());
        } else {
            def = EntityType.NOT_PERSISTENT;
            entityTypes = Collections.singletonList(EntityType.NOT_PERSISTENT);
        }

        ComboBox entityTypeBox = new ComboBox(messages.getMessage("EntityPropertiesPanel.entityType"), entityTypes);
        entityTypeBox.setImmediate(true);
        entityTypeBox.setValue(def);
        entityTypeBox.setRequired(true);
        entityTypeBox.setRequiredError("Field Entity type is required\n");
        entityTypeBox.setWidth("100%");
        entityTypeBox.setNullSelectionAllowed(false);
        // With null selection and typing disabled, the box always holds one of the listed types.
        entityTypeBox.setTextInputAllowed(false);
        return entityTypeBox;
    }

    private ComboBox createCompKeyTypeBox() {
        String caption = messages.getMessage("EntityPropertiesPanel.compPkType");
        // The choices mix true embeddables with entities whose id type is EMBEDDED, and save()
        // treats the two kinds differently.
        ComboBox compKeyTypeBox = new ComboBox(caption, getEmbeddableEntities());
        compKeyTypeBox.setImmediate(true);
        compKeyTypeBox.setRequired(true);
        compKeyTypeBox.setRequiredError("Field " + caption + " is required");
        compKeyTypeBox.setWidth("100%");
        return compKeyTypeBox;
    }

    private ComboBox createParentBox() {
        // The choices are every STRING-id entity from the project and its base projects.
        ComboBox parentBox = new ComboBox(messages.getMessage("EntityPropertiesPanel.parent"), getStringIdEntities());
        parentBox.setImmediate(true);
        parentBox.setRequired(true);
        parentBox.setRequiredError("Field " + messages.getMessage("EntityPropertiesPanel.parent") + " is required\n");
        parentBox.setWidth("100%");
        return parentBox;
    }

    private List<Entity> getEmbeddableEntities() {
        // Only the project's own entities are searched; base projects are not.
        return project.getEntities().stream()
                .filter(e -> e.isEmbeddable() || IdTypeHelper.getIdType(e) == IdType.EMBEDDED)
                .collect(Collectors.toList());
    }

    /**
     * Project entities come first, then each base project's entities in order. No duplicates are
     * removed.
     */
    private List<Entity> getStringIdEntities() {
        List<Entity> stringIdEntities = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            if (IdTypeHelper.getIdType(entity) == IdType.STRING)
                stringIdEntities.add(entity);
        }

        for (BaseProject baseProject : project.getBaseProjects()) {
            for (Entity e : baseProject.getEntities(project)) {
                if (IdTypeHelper.getIdType(e) == IdType.STRING)
                    stringIdEntities.add(e);
            }
        }
        return stringIdEntities;
    }

    private FilteredIdTypeComboBox createIdTypeBox() {
        // Starts from every IdType, always drops UNKNOWN, and drops LONG_IDENTITY or
        // INTEGER_IDENTITY when the base-project group lacks support for them. For example, a
        // group that supports long but not integer identity keeps every type except UNKNOWN and
        // INTEGER_IDENTITY.
        List<IdType> idTypes = new ArrayList<>(Arrays.asList(IdType.values()));
        idTypes.remove(IdType.UNKNOWN);
        if (!ProjectGroups.supportsLongIdentity(project.getBaseProjectsGroup()))
            idTypes.remove(IdType.LONG_IDENTITY);
        if (!ProjectGroups.supportsIntegerIdentity(project.getBaseProjectsGroup()))
            idTypes.remove(IdType.INTEGER_IDENTITY);

        // The combo box is given this window as well as the filtered type list.
        FilteredIdTypeComboBox idTypeBox = new FilteredIdTypeComboBox(this, messages.getMessage("EntityPropertiesPanel.IdType"), idTypes);
        // Captions come from each IdType's toString.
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
        // The converter parses the text as a Long. The validator accepts 1 and above with no upper
        // bound, so 0 or a negative length fails on commit.
        lengthField.setConverter(new StringToLongConverter());
        lengthField.addValidator(new LongRangeValidator("This is not valid length", 1L, null));
        return lengthField;
    }

    private Field createIdAttributeField() {
        LocMessageEditor msgEditor = app.getBean(LocMessageEditor.class);
        // The input listener receives this window and the LocMessageEditor bean fetched from the
        // app.
        LocalizableTextField idField = new LocalizableTextField("Id attribute", new AttributeNameInputListener(this, msgEditor));
        idField.setWidth("100%");
        idField.setImmediate(true);
        idField.setRequired(true);
        idField.setRequiredError("Field Id attribute is required\n");
        // Trimming on each change keeps stray spaces out of the identifier and keyword checks
        // added below.
        idField.addValueChangeListener(new TrimValueChangeListener());
        idField.addValidator(new IdentifierValidator("Entity attribute should have a name written in camelCase naming convention"));
        idField.addValidator(new JavaReservedKeywordValidator("Attribute name is a reserved keyword in Java"));
        return idField;
    }

    private TextField createClassNameField() {
        // Prefilled with the entity's current class name; selectAll lets typing replace it at
        // once.
        TextField classNameField = new TextField(messages.getMessage("EntityPropertiesPanel.className"), entity.getClassName());
        ComponentIdHelper.setComponentId(classNameField, "ENTITY_SETTINGS_CLASS_NAME_FIELD");
        classNameField.setWidth("100%");
        classNameField.setRequired(true);
        classNameField.setRequiredError("Field Class name is required\n");
        classNameField.selectAll();
        classNameField.addValidator(new ClassNameValidator());
        classNameField.addValidator(new ClassNameFormatValidator());
        return classNameField;
    }

    private ClassNameField createPackageNameField() {
        ClassNameField packageNameField = new ClassNameField(app);
        packageNameField.setCaption(messages.getMessage("EntityPropertiesPanel.packageName"));
        packageNameField.setValue(entity.getPackageName());
        packageNameField.setDependencyGroup(project.getComponent(CommonDependencyGroup.class));
        // The root package becomes a path, so a root package of a.b.c gives a/b/c.
        packageNameField.setRootPath(project.getRootPackage().replace('.', '/'));
        packageNameField.setWidth("100%");
        packageNameField.setRequired(true);
        packageNameField.setRequiredError("Field Package name is required\n");
        packageNameField.addValidator(new PackageNameValidator());
        // The package name must lie under the project's root package.
        packageNameField.addValidator(new RootPackageValidator(project.getRootPackage()));
        return packageNameField;
    }

    private Button createCancelButton() {
        Button cancelButton = new StudioButton();
        cancelButton.setWidthUndefined();
        cancelButton.setCaption(messages.getMessage(Common.CANCEL));
        cancelButton.addClickListener(new CancelClickListener(this));
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        return cancelButton;
    }

    private Button createSubmitButton(boolean newEntity) {
        Button submitButton = new StudioButton();
        ComponentIdHelper.setComponentId(submitButton, "ENTITY_SETTINGS_SUBMIT_BTN");
        submitButton.setWidthUndefined();
        if(newEntity){
            submitButton.setCaption(messages.getMessage(Common.OK));
        } else {
            submitButton.setCaption("Rename");
        }
        submitButton.addClickListener(new OkClickListener(this));
        // Ctrl+Enter is registered on the window itself rather than on the button.
        addAction(new Button.ClickShortcut(submitButton, KeyCode.ENTER, ModifierKey.CTRL));
        submitButton.setDescription("Ctrl+Enter");
        // The lock state is read once, when the window is built.
        submitButton.setEnabled(!app.isLocked());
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
     * Order matters. commit() runs first and throws on an empty required field or a failed
     * validator. Next, the class name must be unique and the target file must not exist. Both
     * checks compare the form against the entity's current names, so they must run before
     * setClassName and setPackageName. Any early exit leaves the entity untouched.
     */
    final boolean save() {
        form.commit();

        if (!validateClassNameUnique() || !validateFileAbsent())
            return false;

        String className = classNameField.getValue();
        entity.setClassName(className);
        entity.setPackageName(packageNameField.getValue());
        // Name and table are recomputed from the new class name only when the entity already has a
        // non-empty value; an empty one stays empty.
        if (!Strings.isNullOrEmpty(entity.getName()))
            entity.setName(EntityAttributeUtils.resolveName(className, project));
        if (!Strings.isNullOrEmpty(entity.getTable()))
            entity.setTable(EntityAttributeUtils.resolveTable(className, project));

        if (newEntity) {
            EntityType entityType = (EntityType) form.getField(ENTITY_TYPE_FIELD).getValue();
            if (entityType == EntityType.PERSISTENT) {
                IdType idType = (IdType) form.getField("idType").getValue();
                // The parent comes from the parent box. An id attribute built from the name and
                // length fields is added only when that parent equals the STRING id entity from
                // IdTypeHelper; for any other string-id parent, no attribute is added.
                if (idType == IdType.STRING) {
                    Entity parent = (Entity) form.getField("parent").getValue();
                    entity.setParent(parent);
                    if (parent.equals(IdTypeHelper.getIdEntity(IdType.STRING, project))) {
                        String name = (String) form.getField("name").getValue();
                        String length = (String) form.getField("length").getValue();
                        // The column name is derived from the typed attribute name for a String
                        // datatype mapping.
                        String columnName = EntityAttributeUtils.resolveColumnName(name, MappingType.DATATYPE, null, BasicDatatype.String, false, project);
                        EntityAttribute attribute = new EntityAttribute(name, BasicDatatype.String, MappingType.DATATYPE, columnName, null, length, false);
                        attribute.setId(true);
                        attribute.setMandatory(true);
                        attribute.setPersistent(true);
                        entity.getAttributes().add(attribute);
                    }
                } else if (idType == IdType.EMBEDDED) {
                    Entity compKey = (Entity) form.getField("compKeyType").getValue();
                    // A true embeddable becomes an id attribute named id, mapped as EMBEDDED, with
                    // the EMBEDDED id entity as parent. An entity that merely has an EMBEDDED id
                    // is used as the parent instead. If that parent uses SINGLE_TABLE inheritance,
                    // the table is cleared, so the new entity has no table of its own.
                    if (compKey.isEmbeddable()) {
                        EntityAttribute embeddedAttr = new EntityAttribute("id", compKey, EntityAttribute.MappingType.EMBEDDED, "", null);
                        embeddedAttr.setId(true);
                        embeddedAttr.setMandatory(true);
                        entity.getAttributes().add(embeddedAttr);
                        entity.setParent(IdTypeHelper.getIdEntity(idType, project));
                    } else {
                        entity.setParent(compKey);
                        if (EntityAttributeUtils.getInheritanceType(compKey) == Entity.InheritanceType.SINGLE_TABLE) {
                            entity.setTable(null);
                        }
                    }
                } else {
                    // Every other id type takes the matching id entity from IdTypeHelper as
                    // parent.
                    Entity parent = IdTypeHelper.getIdEntity(idType, project);
                    entity.setParent(parent);
                }
                entity.setDataStore(project.getMainDataStore());

                // This runs after the parent is set because addUuidIfNeeded inspects
                // entity.getParent().
                addUuidIfNeeded(idType);
            } else if (entityType == EntityType.EMBEDDED) {
                // Embedded entities ignore the id fields: the embedded parent from
                // EntityAttributeUtils is used, and the entity is marked as a meta class.
                Entity parent = EntityAttributeUtils.getEmbeddedParent(project);
                entity.setParent(parent);
                entity.setMetaClass(true);
                entity.setDataStore(project.getMainDataStore());
            } else if (entityType == EntityType.NOT_PERSISTENT) {
                IdType idType = (IdType) form.getField("idType").getValue();
                // When the group does not support non-persistent entities, the chosen id type no
                // longer picks the parent; the base entity is used instead. The id type is still
                // passed to addUuidIfNeeded below.
                if (!ProjectGroups.supportsNonPersistent(project.getBaseProjectsGroup())) {
                    entity.setParent(EntityAttributeUtils.getBaseEntity(project));
                } else if (idType == IdType.STRING) {
                    Entity parent = (Entity) form.getField("parent").getValue();
                    entity.setParent(parent);
                    if (parent.equals(IdTypeHelper.getIdEntity(IdType.STRING, project))) {
                        String name = (String) form.getField("name").getValue();
                        String length = (String) form.getField("length").getValue();
                        // Unlike the persistent case, there is no column name, and the attribute
                        // is marked transient, non-persistent and a meta property.
                        EntityAttribute attribute = new EntityAttribute(name, BasicDatatype.String, MappingType.DATATYPE, null, null, length, false);
                        attribute.setId(true);
                        attribute.setMandatory(true);
                        attribute.setPersistent(false);
                        attribute.setTransient(true);
                        attribute.setMetaProperty(true);
                        entity.getAttributes().add(attribute);
                    }
                } else if (idType == IdType.UUID) {
                    // For UUID, the parent is found by a fixed fully-qualified class name rather
                    // than through IdTypeHelper.
                    Entity parent = EntityAttributeUtils.findEntityByClassName(project, "com.telsaria.cuba.core.entity.BaseUuidEntity");
                    entity.setParent(parent);
                } else {
                    Entity parent = IdTypeHelper.getIdEntity(idType, project);
                    entity.setParent(parent);
                }
                // Every non-persistent entity ends as a non-persistent meta class with no table,
                // whichever parent was chosen.
                entity.setMetaClass(true);
                entity.setPersistentEntity(false);
                entity.setNonPersistent(true);
                entity.setTable(null);

                addUuidIfNeeded(idType);
            }
        }

        saved = true;
        return true;
    }

    /**
     * Builds the .java path from the form's package and class names and resolves it against the
     * entity's module.
     */
    private boolean validateFileAbsent() {
        String className = (String) form.getField("className").getValue();
        String packageName = (String) form.getField("packageName").getValue();
        Path classPath = entity.getModule().resolve(ClassName.of(packageName, className).withExtension(".java"));

        // For a new entity, any existing file blocks the save. A rename is blocked only if the
        // package or class name changed, so an unchanged rename does not trip over the entity's
        // own file.
        if (((newEntity) || (isNameChanged(packageName, className))) && Files.exists(classPath)) {
            app.showError("Validation error", String.format(messages.getMessage("fileAlreadyExist"), classPath));
            return false;
        }
        return true;
    }

    /**
     * Compares the form values against the entity's stored names, which still hold the old values
     * at this point in save().
     */
    private boolean isNameChanged(String packageName, String className) {
        return !Objects.equals(packageName, entity.getPackageName()) || !Objects.equals(className, entity.getClassName());
    }

    /**
     * Only the simple class name is compared, and only against the project's own entities. A match
     * in another package is therefore rejected as well, while the entity being edited is skipped
     * through equals.
     */
    private boolean validateClassNameUnique() {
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
     * The parent counts as supplying a uuid only if it exists, its isHasUuidEx flag is false, and
     * it is either persistent or has an id attribute. Otherwise, unless the id type is UUID, a
     * system uuid attribute mapped to column UUID is added. For example, a null parent with a LONG
     * id type gains the attribute, while any parent with a UUID id type gains nothing.
     */
    private void addUuidIfNeeded(IdType idType) {
        Entity parent = entity.getParent();
        boolean hasUuid = parent != null && !parent.isHasUuidEx() && (parent.isPersistentEntity() || EntityAttributeUtils.findIdAttribute(parent) != null);
        if (!hasUuid && idType != IdType.UUID) {
            entity.setHasUuid(true);
            EntityAttribute uuid = new EntityAttribute("uuid", BasicDatatype.UUID, MappingType.DATATYPE, "UUID", null);
            uuid.setSystem(true);
            entity.getAttributes().add(uuid);
        }
    }

    /**
     * toString returns the label text, which is what the entity-type combo box displays.
     */
    enum EntityType {
        PERSISTENT("Persistent"),
        EMBEDDED("Persistent embedded"),
        NOT_PERSISTENT("Not persistent");

        private String value;

        EntityType(String value) {
            this.value = value;
        }

        public static EntityType getDefault() {
            return PERSISTENT;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
