/*
 * Builds a dialog for naming a new entity or renaming an existing one and, on save, writes the
 * chosen class and package name into that entity. For a new entity it adds an entity type choice
 * and, when the project's base group allows id type selection, id type, composite key, parent, id
 * attribute and length fields linked through value change listeners. saveEntity commits the form,
 * rejects a name another project entity already uses or, for a new or renamed entity, whose source
 * file already exists, then sets the parent, data store and in some cases an id attribute. The
 * saved flag records that a save went through.
 */
package com.telsaria.studio.ui.discriminator;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.entity.IdTypeSupport;
import com.telsaria.studio.backend.platform.ProjectGroups;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeDataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.ArtifactGroup;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.validation.ClassNameStyleValidator;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
import com.telsaria.studio.ui.common.validation.RootPackageValidator;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.designer.CamelCaseValidator;
import com.telsaria.studio.ui.designer.NameChangeListener;
import com.telsaria.studio.ui.designer.ReservedWordValidator;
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

    Messages messages;
    App app;
    private Form form;

    /**
     * The entity being named; saveEntity changes this object in place.
     */
    Entity entity;
    Project project;
    TextField classNameField;
    TextField packageNameField;
    
    /**
     * Chooses between the create layout with type and id fields and the rename layout with only
     * class and package name.
     */
    private boolean newEntity;
    /**
     * Set only by a successful saveEntity and read through isSaved; false after construction.
     */
    boolean saved;

    /**
     * Property id under which the entity type box is added to the form and later looked up in
     * saveEntity.
     */
    private static final String ENTITY_TYPE_FIELD_NAME = "entityType";
    private static final String DEFAULT_ID_LENGTH = "10";

    /**
     * Lays out the form above a right-aligned row with the submit and cancel buttons; a rename
     * also gets an explanatory label above the form.
     */
    public EntitySettingsWindow(Messages messages, App app, Entity entity, Project project, boolean newEntity) {
        this.messages = messages;
        this.app = app;
        this.entity = entity;
        this.project = project;
        this.newEntity = newEntity;
        saved = false;
        setResizable(false);

        VerticalLayout vl = new VerticalLayout();
        vl.setSpacing(true);
        vl.setMargin(true);
        setContent(vl);

        if (newEntity) {
            setCaption(messages.getMessage("EntitySettingsWindow.newEntity"));
        } else {
            vl.addComponent(new Label(messages.getMessage("EditFqnWindow.entityNameChanged")));
            setCaption(messages.getMessage("EntitySettingsWindow.renameEntity"));
        }

        // createForm reads newEntity and project, so those fields must be assigned before this
        // call.
        form = createForm();
        vl.addComponent(form);

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);

        Button submitBtn = createSubmitButton(newEntity);
        horizontalLayout.addComponent(submitBtn);

        Button cancel = createCancelButton();
        horizontalLayout.addComponent(cancel);
        vl.addComponent(horizontalLayout);
        vl.setComponentAlignment(horizontalLayout, Alignment.BOTTOM_RIGHT);

        vl.setWidth("450px");

        form.focus();
    }

    /**
     * Always adds the class and package name fields; the other fields exist only for a new entity,
     * and the id fields only when the base group supports id type selection. The ids passed to
     * addField are the keys saveEntity and the name checks use with getField.
     */
    private Form createForm() {
        Form form = new Form();
        // Errors are not marked on the fields while typing or on commit; a failed commit shows up
        // only as the exception thrown by commit.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);

        classNameField = createClassNameField();
        form.addField("className", classNameField);

        packageNameField = createPackageNameField();
        form.addField("packageName", packageNameField);

        if (newEntity) {
            ComboBox entityTypeBox = createEntityTypeBox();
            form.addField(ENTITY_TYPE_FIELD_NAME, entityTypeBox);

            if (ProjectGroups.supportsIdTypeSelection(project.getBaseProjectsGroup())) {
                ComboBox idTypeBox = createIdTypeBox();
                ComboBox compKeyTypeBox = createCompKeyTypeBox();
                // Dependent fields start hidden, which also clears them and drops their required
                // flag, so a field that does not apply never fails the form's required check.
                hideField(compKeyTypeBox);

                ComboBox parentBox = createParentBox();
                hideField(parentBox);

                Field idAttributeField = createIdAttributeField();
                hideField(idAttributeField);

                TextField lengthField = createLengthField();
                hideField(lengthField);

                // The listeners form a chain from entity type to id type to parent, each level
                // hiding the fields below it when they no longer apply.
                entityTypeBox.addValueChangeListener(new EntityTypeListener(this, idTypeBox, parentBox, idAttributeField, lengthField, entityTypeBox));

                // The id type box received its default value before this listener was attached, so
                // no listener runs for that initial selection and the dependent fields stay hidden
                // until the user changes it.
                idTypeBox.addValueChangeListener(new IdTypeListener(this, parentBox, idAttributeField, lengthField, compKeyTypeBox, idTypeBox));

                parentBox.addValueChangeListener(new ParentListener(this, idAttributeField, lengthField));

                form.addField("idType", idTypeBox);
                form.addField("compKeyType", compKeyTypeBox);
                form.addField("parent", parentBox);
                form.addField("name", idAttributeField);
                form.addField("length", lengthField);
            }
        }

        return form;
    }

    /**
     * Counterpart of hideField: makes a field visible and mandatory without touching its value.
     */
    void showRequiredField(Field field) {
        field.setVisible(true);
        field.setRequired(true);
    }

    /**
     * Hides the field, makes it optional and clears its value to null, so a hidden field keeps no
     * leftover selection.
     */
    final void hideField(Field field) {
        field.setVisible(false);
        field.setRequired(false);
        FormHelper.setPropertyValue(field, null);
    }

    /**
     * Offers every EntityType with PERSISTENT preselected; null selection and typed input are
     * disabled so the box always holds one of the three constants.
     */
    private ComboBox createEntityTypeBox() {
        ComboBox entityTypeBox = new ComboBox(
                messages.getMessage("EntityPropertiesPanel.entityType"),
                Arrays.asList(EntityType.values())
        );
        // Immediate mode sends each selection to the server at once, so the listeners react
        // without waiting for a submit.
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
     * Required while shown; hideField turns that flag off whenever the box is hidden.
     */
    private ComboBox createCompKeyTypeBox() {

        String compPkTypeLabel = messages.getMessage("EntityPropertiesPanel.compPkType");

        ComboBox compKeyTypeBox = new ComboBox(
                compPkTypeLabel,
                getCompKeyCandidates()
        );
        compKeyTypeBox.setImmediate(true);
        compKeyTypeBox.setRequired(true);
        compKeyTypeBox.setRequiredError("Field " + compPkTypeLabel + " is required");
        compKeyTypeBox.setWidth("100%");

        return compKeyTypeBox;
    }

    private ComboBox createParentBox() {
        ComboBox parentBox = new ComboBox(
                messages.getMessage("EntityPropertiesPanel.parent"),
                getParentCandidates()
        );
        parentBox.setImmediate(true);
        parentBox.setRequired(true);
        parentBox.setRequiredError("Field " + messages.getMessage("EntityPropertiesPanel.parent") + " is required\n");
        parentBox.setWidth("100%");
        return parentBox;
    }

    /**
     * Collects the project's own entities that are embeddable or already use a composite id;
     * unlike getParentCandidates it does not search base projects.
     */
    private List<Entity> getCompKeyCandidates() {
        return project.getEntities().stream()
                .filter(candidateEntity ->
                        candidateEntity.isEmbeddable() ||
                        IdTypeSupport.getIdType(candidateEntity) == IdType.COMPOSITE)
                .collect(Collectors.toList());
    }

    /**
     * Collects entities with a STRING id type, first from the project and then from each base
     * project in order.
     */
    private List<Entity> getParentCandidates() {
        List<Entity> candidates = new ArrayList<>();

        for (Entity candidateEntity : project.getEntities()) {
            if (IdTypeSupport.getIdType(candidateEntity) == IdType.STRING) {
                candidates.add(candidateEntity);
            }
        }

        for (ArtifactGroup baseProjectGroup : project.getBaseProjects()) {
            for (Entity candidateEntity : baseProjectGroup.getEntities()) {
                if (IdTypeSupport.getIdType(candidateEntity) == IdType.STRING) {
                    candidates.add(candidateEntity);
                }
            }
        }

        return candidates;
    }

    /**
     * Starts from every IdType constant and drops EXTENDED unless the base group supports extended
     * id types; the copy into a new ArrayList is needed because a list from Arrays.asList cannot
     * shrink.
     */
    private ComboBox createIdTypeBox() {
        List<IdType> identifierTypes = new ArrayList<>(Arrays.asList(IdType.values()));

        if (!ProjectGroups.supportsExtendedIdTypes(project.getBaseProjectsGroup())) {
            identifierTypes.remove(IdType.EXTENDED);
        }

        ComboBox idTypeBox = new ComboBox(
                messages.getMessage("EntityPropertiesPanel.IdType"),
                identifierTypes
        );
        // Each item's caption is the constant's own toString.
        idTypeBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        idTypeBox.setImmediate(true);
        idTypeBox.setValue(IdType.getDefault());
        idTypeBox.setRequired(true);
        idTypeBox.setRequiredError("Field Id type is required\n");
        idTypeBox.setWidth("100%");
        idTypeBox.setNullSelectionAllowed(false);
        idTypeBox.setTextInputAllowed(false);
        return idTypeBox;
    }

    /**
     * Typed text is converted to Long; the range validator has a lower bound of 0 and no upper
     * bound, so -1 fails while 0 and any larger value pass.
     */
    private TextField createLengthField() {
        TextField lengthField = new TextField("Length");
        lengthField.setImmediate(true);
        lengthField.setWidth("100%");
        lengthField.setRequired(true);
        lengthField.setRequiredError("Field Length is required\n");
        lengthField.setConverter(new StringToLongConverter());
        lengthField.addValidator(new LongRangeValidator("This is not valid length", 0L, null));
        return lengthField;
    }

    /**
     * The field's action opens the localized message editor bean for the typed name; validators
     * require camelCase and reject Java reserved words.
     */
    private Field createIdAttributeField() {
        LocMessageEditor localizedMessageEditWindow = app.getBean(LocMessageEditor.class);
        LocalizableTextField nameField = new LocalizableTextField("Id attribute", new IdAttributeNameAction(this, localizedMessageEditWindow));
        nameField.setWidth("100%");
        nameField.setImmediate(true);
        nameField.setRequired(true);
        nameField.setRequiredError("Field Id attribute is required\n");
        nameField.addValueChangeListener(new NameChangeListener());
        nameField.addValidator(new CamelCaseValidator("Entity attribute should have a name written in camelCase naming convention"));
        nameField.addValidator(new ReservedWordValidator("Attribute name is a reserved keyword in Java"));

        return nameField;
    }

    /**
     * Prefilled with the entity's current class name and fully selected, so typing replaces it.
     */
    private TextField createClassNameField() {
        TextField classNameField = new TextField(
                messages.getMessage("EntityPropertiesPanel.className"),
                entity.getClassName()
        );
        ComponentIds.assignId(classNameField, "ENTITY_SETTINGS_CLASS_NAME_FIELD");
        classNameField.setWidth("100%");
        classNameField.setRequired(true);
        classNameField.setRequiredError("Field Class name is required\n");
        classNameField.selectAll();
        classNameField.addValidator(new ClassNameValidator());
        classNameField.addValidator(new ClassNameStyleValidator());
        return classNameField;
    }

    private TextField createPackageNameField() {
        TextField packageNameField = new TextField(
                messages.getMessage("EntityPropertiesPanel.packageName"),
                entity.getPackageName()
        );
        packageNameField.setWidth("100%");
        packageNameField.setRequired(true);
        packageNameField.setRequiredError("Field Package name is required\n");
        packageNameField.addValidator(new PackageNameValidator());
        // The validator is given the project's root package to check the typed package against.
        packageNameField.addValidator(new RootPackageValidator(project.getRootPackage()));
        return packageNameField;
    }

    private Button createCancelButton() {
        Button cancel = new StudioButton();
        cancel.setWidthUndefined();
        cancel.setCaption(messages.getCommonMessage(MessageKeys.CANCEL));
        cancel.addClickListener(new CancelClickListener(this));
        // Pressing Esc acts as a click on this button.
        cancel.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancel.setDescription("Esc");

        return cancel;
    }

    /**
     * Ctrl+Enter is registered on the window, so it triggers submit from any field; the button is
     * disabled when the app is in read-only mode.
     */
    private Button createSubmitButton(boolean newEntity) {
        final Button submitButton = new StudioButton();
        ComponentIds.assignId(submitButton, "ENTITY_SETTINGS_SUBMIT_BTN");
        submitButton.setWidthUndefined();

        if (newEntity) {
            submitButton.setCaption(messages.getCommonMessage(MessageKeys.OK));
        } else {
            submitButton.setCaption("Rename");
        }

        submitButton.addClickListener(new SubmitClickListener(this));

        addAction(
                new Button.ClickShortcut(submitButton, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL)
        );
        submitButton.setDescription("Ctrl+Enter");
        submitButton.setEnabled(!app.isReadOnlyMode());

        return submitButton;
    }

    /**
     * Called after the entity has been saved.
     * @param entity saved entity
     */
    protected void onEntitySaved(Entity entity) {
    }

    public boolean isSaved() {
        return saved;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Returns true and sets saved only when the form commits and both name checks pass; a failed
     * check shows a message and returns false before the entity is touched.
     */
    final boolean saveEntity() {
        // Any invalid or missing required field makes commit throw InvalidValueException, so
        // nothing below runs.
        form.commit();

        // The uniqueness check runs first and short-circuits, so at most one message is shown.
        if (checkNameUnique() && checkFileNotExists()) {
            final String className = classNameField.getValue();

            entity.setClassName(className);
            entity.setPackageName(packageNameField.getValue());
            if (!Strings.isNullOrEmpty(entity.getName())) {
                entity.setName(EntityUtils.generateEntityName(className, project));
            }
            if (!Strings.isNullOrEmpty(entity.getTable())) {
                entity.setTable(EntityUtils.generateTableName(className, project));
            }

            // Type and id settings apply only when creating; a rename changes only names.
            if (newEntity) {
                EntityType et = (EntityType) form.getField(ENTITY_TYPE_FIELD_NAME).getValue();
                // Without id type selection the id fields were never added, so a persistent entity
                // falls to the else branch and gets the base entity of the default id type.
                if (et == EntityType.PERSISTENT && ProjectGroups.supportsIdTypeSelection(project.getBaseProjectsGroup())) {
                    IdType idType = (IdType) form.getField("idType").getValue();
                    if (idType == IdType.STRING) {
                        Entity parent = (Entity) form.getField("parent").getValue();
                        entity.setParent(parent);
                        if (parent.equals(IdTypeSupport.getBaseEntity(IdType.STRING, project))) {
                            String name = (String) form.getField("name").getValue();
                            String length = (String) form.getField("length").getValue();

                            // The column name is the upper-cased attribute name, so orderCode
                            // gives ORDERCODE; the attribute becomes a mandatory persistent id.
                            Attribute attribute = new Attribute(name, AttributeDataType.STRING,
                                    MappingType.DATATYPE, name.toUpperCase(), null, length, false);
                            attribute.setId(true);
                            attribute.setMandatory(true);
                            attribute.setPersistent(true);
                            entity.getAttributes().add(attribute);
                        }
                    } else if (idType == IdType.COMPOSITE) {
                        // An embeddable choice becomes an embedded id attribute named id under the
                        // base entity for this id type; any other choice, which from the candidate
                        // list is an entity with a composite id, becomes the parent directly.
                        Entity parent = (Entity) form.getField("compKeyType").getValue();

                        if (parent.isEmbeddable()) {
                            Attribute attribute = new Attribute("id", parent, MappingType.EMBEDDED, "", null);
                            attribute.setId(true);
                            attribute.setMandatory(true);
                            entity.getAttributes().add(attribute);
                            entity.setParent(IdTypeSupport.getBaseEntity(idType, project));
                        } else {
                            entity.setParent(parent);
                        }

                    } else {
                        // Remaining id types map straight to their base entity.
                        entity.setParent(IdTypeSupport.getBaseEntity(idType, project));
                    }
                    // Every persistent entity in this branch is placed in the project's main data
                    // store.
                    entity.setDataStore(project.getMainDataStore());
                } else {
                    // Embedded entities get the main data store, while not-persistent ones get no
                    // data store here; both are marked as meta classes.
                    if (et == EntityType.EMBEDDED) {
                        entity.setParent(EntityUtils.getEmbeddableBaseEntity(project));
                        entity.setMetaClass(true);
                        entity.setDataStore(project.getMainDataStore());
                    } else if (et == EntityType.NOT_PERSISTENT) {
                        entity.setParent(EntityUtils.getNotPersistentBaseEntity(project));
                        entity.setMetaClass(true);
                    } else if (et == EntityType.PERSISTENT) {
                        entity.setParent(IdTypeSupport.getBaseEntity(IdType.getDefault(), project));
                        entity.setDataStore(project.getMainDataStore());
                    }
                }
            }

            saved = true;
            return true;
        }

        return false;
    }

    /**
     * Resolves the would-be source file from the typed package and class name within the entity's
     * module, and rejects only when that file exists and the entity is new or its name differs, so
     * saving an unchanged name passes.
     */
    private boolean checkFileNotExists() {
        final String className = (String) form.getField("className").getValue();
        final String packageName = (String) form.getField("packageName").getValue();
        final Module module = entity.getModule();
        Path candidate = module.resolvePath(QualifiedName.of(packageName, className).toFilePath(".java"));
        if ((newEntity || isNameChanged(packageName, className)) && Files.exists(candidate)) {
            app.showTrayMessageWithDescription("Validation error", String.format(messages.getMessage("fileAlreadyExist"), candidate));
            return false;
        }
        return true;
    }

    /**
     * The entity still holds its old names here, because saveEntity writes the typed ones only
     * after both checks pass.
     */
    private boolean isNameChanged(String packageName, String className) {
        return !Objects.equals(packageName, entity.getPackageName()) || !Objects.equals(className, entity.getClassName());
    }

    /**
     * Rejects when another project entity has the same class and package name; the entity itself
     * is excluded, so keeping its name passes. Only the project's own entities are searched, not
     * base projects.
     */
    private boolean checkNameUnique() {
        final String className = (String) form.getField("className").getValue();
        final String packageName = (String) form.getField("packageName").getValue();

        List<Entity> entities = project.getEntities();
        for (Entity e : entities) {
            if (e.getClassName().equals(className) && e.getPackageName().equals(packageName) && !e.equals(entity)) {
                app.showTrayMessage("Entity " + packageName + "." + className + " already exists");
                return false;
            }
        }

        return true;
    }
}
