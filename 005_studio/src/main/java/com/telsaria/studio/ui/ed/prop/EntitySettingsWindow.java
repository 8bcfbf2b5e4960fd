/*
 * Builds a Vaadin window that either creates a new entity or renames an existing one. It always
 * collects the class name and package, and when creating it also asks for the entity kind, the id
 * type and the fields that depend on the id type. The constructor assembles the form and the OK
 * and Cancel buttons. Listeners on the entity type and id type selectors show and hide the
 * dependent fields, and a hidden field loses both its value and its required flag, so form
 * validation skips it. commit validates the form, rejects duplicate class names and existing
 * source files, then writes the names onto the entity; for a new entity it also picks a parent and
 * adds id and uuid attributes, and it sets the committed flag only on success.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.ui.discriminator.CancelClickListener;
import com.telsaria.studio.ui.discriminator.IdAttributeNameAction;
import com.telsaria.studio.ui.discriminator.IdTypeListener;
import com.telsaria.studio.ui.discriminator.ParentListener;
import com.telsaria.studio.ui.discriminator.SubmitClickListener;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Messages.Common;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.common.validator.AnnotationNameReservedValidator;
import com.telsaria.studio.ui.common.validator.JavaClassNameValidator;
import com.telsaria.studio.ui.common.validator.JavaPackageNameValidator;
import com.telsaria.studio.ui.common.validator.PackageInsideRootPackageValidator;
import com.telsaria.studio.ui.ed.AttributeNameFormatValidator;
import com.telsaria.studio.ui.ed.ReservedJavaKeywordValidator;
import com.telsaria.studio.ui.ed.TrimListener;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.converter.StringToLongConverter;
import com.vaadin.data.validator.LongRangeValidator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.AbstractField;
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
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.telsaria.studio.backend.ed.EntityDesignHelper.getDefaultBaseProjectEntity;
import static com.telsaria.studio.backend.ed.EntityDesignHelper.getDefaultEmbeddableEntity;
import static com.telsaria.studio.backend.ed.IdTypeHelper.getDefaultParent;

public class EntitySettingsWindow extends StudioWindow {

    public Messages msg;

    public App app;

    private Form form;

    public Entity entity;

    public Project project;

    /**
     * Kept as a field because commit reads its value directly, while the other fields are looked
     * up through the form by property id.
     */
    public TextField classNameField;

    public ReferencePackageField packageNameField;

    /**
     * True when creating. It decides the caption, whether the type selectors exist, the OK
     * caption, whether commit sets a parent and id attributes, and whether checkReference checks
     * the file even when the name is unchanged.
     */
    private boolean toCreate;

    /**
     * Set to true only at the end of a successful commit, so it stays false while no commit has
     * passed every check.
     */
    public boolean committed;

    /**
     * Property id shared by createForm and commit. The other property ids are written inline in
     * both methods and must match there as well.
     */
    private static final String ENTITY_TYPE = "entityType";

    private static final String DEFAULT_LENGTH = "10";

    /**
     * toString returns the label, and the combo box shows that label as each option's caption.
     */
    enum EntityType {
        PERSISTENT("Persistent"),
        EMBEDDED("Persistent embedded"),
        NOT_PERSISTENT("Not persistent");

        private String value;

        EntityType(String value) {
            this.value = value;
        }

        /**
         * PERSISTENT is the starting value only for core projects. createForm compares the
         * selector's value against this default to decide whether to run the entity type listener
         * once by hand.
         */
        public static EntityType getDefault() {
            return PERSISTENT;
        }

        @Override
        public String toString() {
            return value;
        }
    }


    /**
     * Builds the whole window at construction time. entity and project must already be set here,
     * because the class name and package fields read them immediately.
     */
    public EntitySettingsWindow(Messages msg, final App app, Entity entity, Project project, boolean toCreate) {
        this.msg = msg;
        this.app = app;
        this.entity = entity;
        this.project = project;
        this.toCreate = toCreate;

        committed = false;
        setResizable(false);

        final VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        setContent(layout);

        // A rename shows an explanatory label above the form, while creating shows only the form.
        if (toCreate)
            setCaption(msg.get("EntitySettingsWindow.newEntity"));
        else {
            Label label = new Label(msg.get("EditFqnWindow.entityNameChanged"));
            layout.addComponent(label);
            setCaption(msg.get("EntitySettingsWindow.renameEntity"));
        }

        form = createForm();
        layout.addComponent(form);

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        buttonsPanel.addComponent(createOkButton(toCreate));
        buttonsPanel.addComponent(createCancelButton());

        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);

        layout.setWidth("450px");

        // Puts keyboard focus in the form so that typing starts in its first field.
        form.focus();
    }

    private Form createForm() {
        Form form = new Form();

        // Validation messages are not drawn on the fields. An invalid field still stops
        // form.commit in the commit method.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);

        classNameField = createClassNameField();
        form.addField("className", classNameField);

        packageNameField = createPackageField();
        form.addField("packageName", packageNameField);

        // Only a new entity gets the type selectors; a rename edits the class name and package
        // alone.
        if (toCreate) {
            //create entity type selector
            final ComboBox entityType = createEntityTypeField();
            form.addField(ENTITY_TYPE, entityType);

            final IdTypeField idTypeSelect = createIdField();
            final ComboBox compKeyField = createCompKeyField();
            // The dependent fields start hidden, so they are neither shown nor required until a
            // listener reveals them. The id type selector is the only one left visible.
            hiddenField(compKeyField);

            final ComboBox parentField = createParentField();
            hiddenField(parentField);

            final Field attrNameField = createAttrNameField();
            hiddenField(attrNameField);

            final TextField attrLengthField = createAttrLengthField();
            hiddenField(attrLengthField);

            final Property.ValueChangeListener entityTypeListener = new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    EntityType entityTypeValue = (EntityType) event.getProperty().getValue();
                    // The id selector is offered for persistent entities, and for not-persistent
                    // ones only on platform 6.7 or later. For not-persistent ones setPersistent
                    // narrows its choices to the non-persistent id types.
                    if (entityTypeValue == EntityType.PERSISTENT
                            || (entityTypeValue == EntityType.NOT_PERSISTENT && BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup()))) {
                        showField(idTypeSelect);
                        idTypeSelect.setPersistent(entityTypeValue == EntityType.PERSISTENT);
                        // hiddenField() nulls the value, so the default is restored after the
                        // selector was hidden. Switching between the two kinds keeps the previous
                        // choice while it is still offered.
                        if (idTypeSelect.getValue() == null || !idTypeSelect.getItemIds().contains(idTypeSelect.getValue()))
                            idTypeSelect.setValue(IdType.getDefault());
                    } else {
                        // Embedded entities, and not-persistent ones on older platforms, take no
                        // id settings. The id selector and the parent, name and length fields are
                        // therefore hidden and cleared.
                        hiddenField(idTypeSelect);
                        hiddenField(parentField);
                        hiddenField(attrNameField);
                        hiddenField(attrLengthField);
                    }
                    // Returns keyboard focus to the selector after fields appear or disappear; the
                    // set-up call before the window opens leaves the opening focus as it is.
                    if (entityType.isAttached())
                        entityType.focus();
                }
            };
            entityType.addValueChangeListener(entityTypeListener);
            // The default entity type of a non-core project still needs its dependent fields set up.
            if (entityType.getValue() != EntityType.getDefault())
                entityTypeListener.valueChange(new AbstractField.ValueChangeEvent(entityType));

            // This listener is registered after the set-up call above, so the id type value set by
            // that call does not reach it.
            idTypeSelect.addValueChangeListener(new IdTypeListener(this, parentField, attrNameField, attrLengthField, compKeyField, idTypeSelect));

            parentField.addValueChangeListener(new ParentListener(this, attrNameField, attrLengthField));

            // Fields join the form only after their listeners exist. commit later finds them by
            // these property ids.
            form.addField("idType", idTypeSelect);
            form.addField("compKeyType", compKeyField);
            form.addField("parent", parentField);
            form.addField("name", attrNameField);
            form.addField("length", attrLengthField);
        }
        return form;
    }

    /**
     * Makes the field visible and required; its current value is left as it is.
     */
    public void showField(Field field) {
        field.setVisible(true);
        field.setRequired(true);
    }

    /**
     * Hides the field, drops its required flag and clears its value. A hidden field can then never
     * fail the required check, and commit reads null from it.
     */
    public void hiddenField(Field field) {
        field.setVisible(false);
        field.setRequired(false);
        FormHelper.setPropertyValue(field, null);
    }

    private ComboBox createEntityTypeField() {
        EntityType defaultValue;
        List<EntityType> options;
        // Core projects offer all three kinds and start on PERSISTENT. Other projects can only
        // create NOT_PERSISTENT entities, so that is both the only option and the default.
        if (project.isCore()) {
            defaultValue = EntityType.getDefault();
            options = Arrays.asList(EntityType.values());
        } else {
            defaultValue = EntityType.NOT_PERSISTENT;
            options = Collections.singletonList(EntityType.NOT_PERSISTENT);
        }

        ComboBox select = new ComboBox(msg.get("EntityPropertiesPanel.entityType"), options);
        select.setImmediate(true);
        select.setValue(defaultValue);
        select.setRequired(true);
        select.setRequiredError("Field Entity type is required\n");
        select.setWidth("100%");
        // Null selection and typing are both turned off, so the value is always one of the listed
        // kinds.
        select.setNullSelectionAllowed(false);

        select.setTextInputAllowed(false);
        return select;
    }


    private ComboBox createCompKeyField() {
        String filedCaption = msg.get("EntityPropertiesPanel.compPkType");
        // The options are read once, when the window is built, from getCompKeyTypes.
        ComboBox field = new ComboBox(filedCaption, getCompKeyTypes());
        field.setImmediate(true);
        field.setRequired(true);
        field.setRequiredError("Field " + filedCaption + " is required");
        field.setWidth("100%");
        return field;
    }

    private ComboBox createParentField() {
        ComboBox select = new ComboBox(msg.get("EntityPropertiesPanel.parent"), getParentStringIdEntities());
        select.setImmediate(true);
        select.setRequired(true);
        select.setRequiredError("Field " + msg.get("EntityPropertiesPanel.parent") + " is required\n");
        select.setWidth("100%");
        return select;
    }

    /**
     * Candidates for a composite key are embeddable entities, which commit uses as the key type
     * itself, and entities whose own id is EMBEDDED, which commit uses as the parent instead.
     */
    private List<Entity> getCompKeyTypes() {
        return project.getEntities().stream()
                .filter(projectEntity -> projectEntity.isEmbeddable() || IdTypeHelper.getIdType(projectEntity) == IdType.EMBEDDED)
                .collect(Collectors.toList());
    }

    /**
     * Parents for string-id entities come from this project's own entities first, then from the
     * suitable entities of every base project. Only entities whose id type is STRING are kept.
     */
    private List<Entity> getParentStringIdEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity e : project.getEntities())
            if (IdTypeHelper.getIdType(e) == IdType.STRING)
                result.add(e);
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (Entity e : baseProject.getSuitableEntities(project))
                if (IdTypeHelper.getIdType(e) == IdType.STRING)
                    result.add(e);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private IdTypeField createIdField() {
        // Starts from all id types minus UNKNOWN, then drops the identity types the base platform
        // lacks. Below 6.3 both LONG_IDENTITY and INTEGER_IDENTITY go; from 6.3 up to before 6.6
        // only INTEGER_IDENTITY goes.
        List<IdType> idTypes = new ArrayList<>(Arrays.asList(IdType.values()));
        idTypes.remove(IdType.UNKNOWN);
        if (!BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup()))
            idTypes.remove(IdType.LONG_IDENTITY);
        if (!BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup()))
            idTypes.remove(IdType.INTEGER_IDENTITY);

        IdTypeField select = new IdTypeField(msg.get("EntityPropertiesPanel.IdType"), idTypes);
        // Each option's caption comes from its IdType toString.
        select.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        select.setImmediate(true);
        select.setValue(IdType.getDefault());
        select.setRequired(true);
        select.setRequiredError("Field Id type is required\n");
        select.setWidth("100%");
        select.setNullSelectionAllowed(false);

        select.setTextInputAllowed(false);
        return select;
    }

    private TextField createAttrLengthField() {
        TextField field = new TextField("Length");
        field.setImmediate(true);
        field.setWidth("100%");
        field.setRequired(true);
        field.setRequiredError("Field Length is required\n");
        // The converter turns the text into a Long before validation. The range check then rejects
        // "0", negative numbers and text that is not a number, and accepts "255", while commit
        // still reads the raw string.
        field.setConverter(new StringToLongConverter());
        field.addValidator(new LongRangeValidator("This is not valid length", 1L, null));
        return field;
    }

    private Field createAttrNameField() {
        // The message editor bean comes from the app and is handed to the field's localize action.
        final LocMessageEditor messageEditor = app.getBean(LocMessageEditor.class);
        LocalizableTextField field = new LocalizableTextField("Id attribute", new IdAttributeNameAction(this, messageEditor));
        field.setWidth("100%");
        field.setImmediate(true);
        field.setRequired(true);
        field.setRequiredError("Field Id attribute is required\n");

        field.addValueChangeListener(new TrimListener());

        // The name must pass both the camelCase check and the Java keyword check before
        // form.commit accepts it.
        field.addValidator(new AttributeNameFormatValidator("Entity attribute should have a name written in camelCase naming convention"));
        field.addValidator(new ReservedJavaKeywordValidator("Attribute name is a reserved keyword in Java"));

        return field;
    }

    private TextField createClassNameField() {
        // Prefilled with the entity's current class name. selectAll highlights it, so typing
        // replaces it.
        final TextField field = new TextField(msg.get("EntityPropertiesPanel.className"), entity.getClassName());
        DebugIdHelper.setDebugId(field, "ENTITY_SETTINGS_CLASS_NAME_FIELD");
        field.setWidth("100%");
        field.setRequired(true);
        field.setRequiredError("Field Class name is required\n");
        field.selectAll();
        field.addValidator(new JavaClassNameValidator());
        field.addValidator(new AnnotationNameReservedValidator());
        return field;
    }

    private ReferencePackageField createPackageField() {
        final ReferencePackageField field = new ReferencePackageField(app);
        field.setCaption(msg.get("EntityPropertiesPanel.packageName"));
        field.setValue(entity.getPackageName());
        // The package picker works inside the project's global module.
        Module.Global globalModule = project.getModule(Module.Global.class);
        field.setModule(globalModule);
        // The root package is turned into a path, so "com.acme.app" becomes "com/acme/app".
        field.setSrcRootPath(project.getRootPackage().replace('.', '/'));
        field.setWidth("100%");
        field.setRequired(true);
        field.setRequiredError("Field Package name is required\n");

        field.addValidator(new JavaPackageNameValidator());
        // Rejects any package outside the project's root package.
        field.addValidator(new PackageInsideRootPackageValidator(project.getRootPackage()));
        return field;
    }

    private Button createCancelButton() {
        final Button cancelButton = new StudioButton();
        cancelButton.setWidthUndefined();
        cancelButton.setCaption(msg.get(Common.CANCEL));
        // Esc triggers the same listener as clicking the button.
        cancelButton.addClickListener(new CancelClickListener(this));
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        return cancelButton;
    }

    private Button createOkButton(boolean toCreate) {
        Button okButton = new StudioButton();
        DebugIdHelper.setDebugId(okButton, "ENTITY_SETTINGS_SUBMIT_BTN");
        okButton.setWidthUndefined();

        if (toCreate)
            okButton.setCaption(msg.get(Common.OK));
        else
            okButton.setCaption("Rename");

        // A false result from commit means a name or file check failed and already showed its own
        // notification, so the window stays open.
        okButton.addClickListener(new SubmitClickListener(this));

        // The shortcut is added to the window rather than to the button, so Ctrl+Enter submits
        // from any field.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");

        // In read-only mode the button is shown but cannot be clicked.
        okButton.setEnabled(!app.isReadOnlyMode());

        return okButton;
    }

    public void okAction(Entity entity) {
        //to be overridden
    }

    public boolean isCommitted() {
        return committed;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * The entity is written only after the form, the class name check and the file check have all
     * passed. A false return therefore leaves the entity as it was.
     */
    public boolean commit() {
        // Runs every field's validators. An invalid value or a missing required value stops the
        // method here, before any check or change below.
        form.commit();

        if (checkName() && checkReference()) {
            String className = classNameField.getValue();
            entity.setClassName(className);
            entity.setPackageName(packageNameField.getValue());

            // Name and table are regenerated from the new class name only when the entity already
            // has them; an empty name or table stays empty.
            if (!isNullOrEmpty(entity.getName()))
                entity.setName(EntityDesignHelper.generateEntityName(className, project));

            if (!isNullOrEmpty(entity.getTable()))
                entity.setTable(EntityDesignHelper.generateTableName(className, project));

            // The type-specific set-up runs only when creating; a rename changes names and nothing
            // else.
            if (toCreate) {
                // check entity type and set entity parent
                Field entityTypeField = form.getField(ENTITY_TYPE);
                EntityType entityType = (EntityType) entityTypeField.getValue();
                if (entityType == EntityType.PERSISTENT) {
                    Field idTypeField = form.getField("idType");
                    IdType idType = (IdType) idTypeField.getValue();

                    if (idType == IdType.STRING) {
                        Field parentField = form.getField("parent");
                        Entity parent = (Entity) parentField.getValue();
                        entity.setParent(parent);
                        // A parent picked from the list already has a string id. Only the default
                        // string-id parent needs a new string id attribute, built from the name
                        // and length fields.
                        if (parent.equals(getDefaultParent(IdType.STRING, project))) {
                            Field attrNameField = form.getField("name");
                            String attrName = (String) attrNameField.getValue();

                            Field attrLengthField = form.getField("length");
                            String attrLength = (String) attrLengthField.getValue();

                            // The column name is generated from the attribute name as a plain
                            // String datatype column.
                            String columnName = EntityDesignHelper.generateAttributeColumnName(attrName, EntityAttribute.MappingType.DATATYPE, null, BasicDatatype.String, false, project);
                            EntityAttribute attrId = new EntityAttribute(attrName, BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, columnName, null, attrLength, false);
                            attrId.setId(true);
                            attrId.setMandatory(true);
                            attrId.setPersistent(true);
                            entity.getAttributes().add(attrId);
                        }
                    } else if (idType == IdType.EMBEDDED) {
                        Entity compKeyType = (Entity) form.getField("compKeyType").getValue();
                        // An embeddable choice becomes an embedded attribute named id under the
                        // default parent for EMBEDDED ids. An entity with an embedded id is used
                        // as the parent instead, and no id attribute is added.
                        if (compKeyType.isEmbeddable()) {
                            EntityAttribute attrId = new EntityAttribute("id", compKeyType, EntityAttribute.MappingType.EMBEDDED, "", null);
                            attrId.setId(true);
                            attrId.setMandatory(true);
                            entity.getAttributes().add(attrId);
                            entity.setParent(getDefaultParent(idType, project));
                        } else {
                            entity.setParent(compKeyType);
                            // With single-table inheritance the new entity shares its parent's
                            // table, so its own table name is cleared.
                            if (EntityDesignHelper.getInheritanceType(compKeyType) == Entity.InheritanceType.SINGLE_TABLE)
                                entity.setTable(null);
                        }
                    } else {
                        entity.setParent(getDefaultParent(idType, project));
                    }

                    // Every persistent entity created here is placed in the project's main data
                    // store.
                    entity.setDataStore(project.getMainDataStore());

                    checkHasUuid(idType);
                } else if (entityType == EntityType.EMBEDDED) {
                    // Embedded entities get the default embeddable parent and are marked as meta
                    // classes.
                    entity.setParent(getDefaultEmbeddableEntity(project));
                    entity.setMetaClass(true);
                    entity.setDataStore(project.getMainDataStore());
                } else if (entityType == EntityType.NOT_PERSISTENT) {
                    Field idTypeField = form.getField("idType");
                    IdType idType = (IdType) idTypeField.getValue();

                    // Before platform 6.7 the id selector is hidden, so its value is null here and
                    // the parent is always the abstract not-persistent entity.
                    if (!BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup())) {
                        entity.setParent(EntityDesignHelper.getAbstractNotPersistentEntity(project));
                    } else {
                        if (idType == IdType.STRING) {
                            Field parentField = form.getField("parent");
                            Entity parent = (Entity) parentField.getValue();
                            entity.setParent(parent);
                            if (parent.equals(getDefaultParent(IdType.STRING, project))) {
                                Field attrNameField = form.getField("name");
                                String attrName = (String) attrNameField.getValue();

                                Field attrLengthField = form.getField("length");
                                String attrLength = (String) attrLengthField.getValue();

                                // Unlike the persistent branch, this id attribute has no column
                                // and is transient, a meta property and not persistent.
                                EntityAttribute attrId = new EntityAttribute(attrName, BasicDatatype.String, EntityAttribute.MappingType.DATATYPE, null, null, attrLength, false);
                                attrId.setId(true);
                                attrId.setMandatory(true);
                                attrId.setPersistent(false);
                                attrId.setTransient(true);
                                attrId.setMetaProperty(true);
                                entity.getAttributes().add(attrId);
                            }

                        } else if (idType == IdType.UUID) {
                            // UUID ids take a fixed base entity, looked up by its class name,
                            // instead of the one from getDefaultParent.
                            entity.setParent(getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseUuidEntity"));
                        } else {
                            entity.setParent(getDefaultParent(idType, project));
                        }
                    }

                    // Every not-persistent entity ends up as a meta class without a table,
                    // whichever id branch ran above.
                    entity.setMetaClass(true);
                    entity.setPersistentEntity(false);
                    entity.setNonPersistent(true);
                    entity.setTable(null);

                    // On older platforms idType is null here, and checkHasUuid treats null like
                    // any type other than UUID.
                    checkHasUuid(idType);
                }
            }

            committed = true;
            return true;
        }

        return false;
    }

    /**
     * Reads the class and package from the form rather than from the entity, because the entity
     * still holds the old values until commit writes them.
     */
    private boolean checkReference() {
        String className = (String) form.getField("className").getValue();
        String packageName = (String) form.getField("packageName").getValue();
        Path entityPath = entity.getModule()
                .getReferencePath(ClassName.from(packageName, className).getReference(".java"));

        final boolean changedReference = changedReference(packageName, className);
        // A rename that keeps both package and class name skips the file check, since the existing
        // file is the entity's own; creating always checks. For example, renaming Foo to Bar in
        // the same package fails if Bar.java already exists in the module.
        if ((toCreate || changedReference) && Files.exists(entityPath)) {
            app.showWrapNotification("Validation error", String.format(msg.get("fileAlreadyExist"), entityPath));
            return false;
        }

        return true;
    }

    private boolean changedReference(String packageName, String className) {
        // Objects.equals lets a null package or class name on the entity be compared without
        // throwing.
        return !Objects.equals(packageName, entity.getPackageName()) ||
                !Objects.equals(className, entity.getClassName());
    }

    /**
     * Compares class names only, ignoring packages, against every project entity except the one
     * being edited. The first match shows a notification and fails. Each project entity's class
     * name must be non-null for the equals call.
     */
    private boolean checkName() {
        String className = (String)form.getField("className").getValue();
        for (final Entity anEntity : project.getEntities()) {
            if (anEntity.getClassName().equals(className) && !anEntity.equals(entity)) {
                app.showWrapNotification("Entity with class name " + className + " already exists");
                return false;
            }
        }
        return true;
    }

    /**
     * Skips the uuid when a parent exists, does not have hasUuidEx set, and is persistent or has a
     * persistent parent. Otherwise any id type but UUID gets hasUuid and a system uuid attribute
     * with column UUID. For example, a null parent with a LONG id adds the attribute, while a UUID
     * id never does.
     */
    private void checkHasUuid(IdType idType) {
        Entity parent = entity.getParent();
        boolean skipCheck = parent != null && !parent.isHasUuidEx() &&
                (parent.isPersistentEntity() || EntityDesignHelper.getPersistentParent(parent) != null);

        if (!skipCheck && idType != IdType.UUID) {
            entity.setHasUuid(true);
            EntityAttribute attrUuid = new EntityAttribute("uuid", BasicDatatype.UUID, EntityAttribute.MappingType.DATATYPE, "UUID", null);
            attrUuid.setSystem(true);
            entity.getAttributes().add(attrUuid);
        }
    }

    /**
     * Combo box whose offered ids shrink to UUID, STRING, INTEGER and LONG while isPersistent is
     * false, keeping the order the list already has. Setting it back to true offers the full list
     * from createIdField again.
     */
    private class IdTypeField extends ComboBox {
        private boolean isPersistent = true;

        private List<IdType> notPersistentIdTypes = Arrays.asList(
                IdType.UUID, IdType.STRING, IdType.INTEGER, IdType.LONG);

        public IdTypeField(String caption, Collection<?> options) {
            super(caption, options);
        }

        @Override
        public Collection<?> getItemIds() {
            // Recomputed on every call, so the entity type listener's contains check always sees
            // the current filter.
            return isPersistent ?
                    super.getItemIds() :
                    super.getItemIds().stream()
                            .filter(notPersistentIdTypes::contains)
                            .collect(Collectors.toList());
        }

        public void setPersistent(boolean persistent) {
            isPersistent = persistent;
        }
    }
}
