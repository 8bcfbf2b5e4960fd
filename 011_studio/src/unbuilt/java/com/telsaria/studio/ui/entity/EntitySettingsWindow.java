/*
 * Dialog that creates a new entity model or renames an existing one. The constructor builds a form
 * with class and package fields. For a new entity it adds type, id type, composite key, parent, id
 * attribute and length fields; the last four start hidden and cleared and are handed to
 * value-change listeners. Submit and cancel delegate to SubmitClickListener and
 * CancelClickListener. applyChanges commits the form, rejects a duplicate class name or an
 * existing source file, then writes names and, for new entities, parent, id attribute and data
 * store into the model and sets saved.
 */
package com.telsaria.studio.ui.entity;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entity.DbMetadataService;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SoftDeleteMode;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.validation.ClassNameValidator;
import com.telsaria.studio.ui.common.validation.PackageNameValidator;
import com.telsaria.studio.ui.common.validation.ReservedWordValidator;
import com.telsaria.studio.ui.common.validation.RootPackageValidator;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.telsaria.studio.ui.datamodel.CamelCaseValidator;
import com.telsaria.studio.ui.datamodel.FieldChangeListener;
import com.telsaria.studio.ui.datamodel.JavaKeywordValidator;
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
import java.util.Set;
import java.util.stream.Collectors;

public class EntitySettingsWindow extends StudioWindow {

    /**
     * The package-private fields here are read by the helper listeners and actions, for example
     * IdAttributeAction reads app, messages, entity and both name fields.
     */
    Messages messages;
    App app;

    private Form form;
    EntityModel entity;
    Project project;
    TextField classNameField;
    ClassNameField packageNameField;
    /**
     * Fixed at construction. It decides the caption, the extra fields and the submit caption, and
     * it changes what applyChanges and checkFileNotExists do.
     */
    private boolean newEntity;
    /**
     * Becomes true only at the end of a successful applyChanges; it stays false after cancel or
     * any failed check.
     */
    boolean saved;

    private static final String ENTITY_TYPE_FIELD = "entityType";

    private static final String DEFAULT_LENGTH = "10";

    public EntitySettingsWindow(Messages messages, App app,
                                EntityModel entity, Project project,
                                boolean newEntity) {
        this.messages = messages;
        this.app = app;
        this.entity = entity;
        this.project = project;
        this.newEntity = newEntity;

        saved = false;
        setResizable(false);
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        setContent(layout);

        // A rename also shows a warning label about changing the entity name above the form.
        if (newEntity) {
            setCaption(messages.getMessage("EntitySettingsWindow.newEntity"));
        } else {
            Label warningLabel = new Label(messages.getMessage("EditFqnWindow.entityNameChanged"));
            layout.addComponent(warningLabel);
            setCaption(messages.getMessage("EntitySettingsWindow.renameEntity"));
        }

        form = createForm();

        layout.addComponent(form);

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.addComponent(createSubmitButton(newEntity));
        buttonsLayout.addComponent(createCancelButton());

        layout.addComponent(buttonsLayout);
        layout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);
        layout.setWidth("450px");

        form.focus();
    }

    private Form createForm() {
        Form form = new Form();
        // Validation messages stay hidden while editing and on commit. Invalid or empty required
        // input still makes form.commit() throw in applyChanges.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);

        classNameField = createClassNameField();
        form.addField("className", classNameField);

        packageNameField = createPackageNameField();
        form.addField("packageName", packageNameField);


        if (newEntity) {
            ComboBox entityTypeBox = createEntityTypeBox();
            form.addField(ENTITY_TYPE_FIELD, entityTypeBox);

            ComboBox idTypeBox = createIdTypeBox();
            ComboBox compKeyTypeBox = createCompKeyTypeBox();
            // The four dependent fields start hidden, not required and empty, so they cannot block
            // commit until something makes them visible again.
            hideField(compKeyTypeBox);
            ComboBox parentBox = createParentBox();
            hideField(parentBox);
            Field nameField = createIdAttributeField();
            hideField(nameField);
            TextField lengthField = createLengthField();
            hideField(lengthField);

            // Each listener receives the window and the fields it may change; the first two also
            // receive the combo they are attached to.
            entityTypeBox.addValueChangeListener(new EntityTypeChangeListener(this, idTypeBox, parentBox, nameField, lengthField, entityTypeBox));

            idTypeBox.addValueChangeListener(new IdTypeChangeListener(this, parentBox, nameField, lengthField, compKeyTypeBox, idTypeBox));

            parentBox.addValueChangeListener(new ParentChangeListener(this, nameField, lengthField));

            // The keys used here are the names applyChanges reads back through form.getField.
            form.addField("idType", idTypeBox);
            form.addField("compKeyType", compKeyTypeBox);
            form.addField("parent", parentBox);
            form.addField("name", nameField);
            form.addField("length", lengthField);
        }

        return form;
    }

    private void makeRequired(Field field) {
        field.setVisible(true);
        field.setRequired(true);
    }

    /**
     * Hiding also drops the requirement and clears the value, so a hidden field neither fails
     * commit nor leaves a stale choice for applyChanges to read.
     */
    final void hideField(Field field) {
        field.setVisible(false);
        field.setRequired(false);
        FormHelper.setPropertyValue(field, null);
    }

    private ComboBox createEntityTypeBox() {
        ComboBox entityTypeBox = new ComboBox(messages.getMessage("EntityPropertiesPanel.entityType"),
                Arrays.asList(EntityKind.values()));
        entityTypeBox.setImmediate(true);
        // Starts on EntityKind's default and allows neither a null selection nor typed text, so
        // the user cannot clear it.
        entityTypeBox.setValue(EntityKind.getDefault());
        entityTypeBox.setRequired(true);
        entityTypeBox.setRequiredError("Field Entity type is required\n");
        entityTypeBox.setWidth("100%");
        entityTypeBox.setNullSelectionAllowed(false);
        entityTypeBox.setTextInputAllowed(false);

        return entityTypeBox;
    }

    private ComboBox createCompKeyTypeBox() {
        String caption = messages.getMessage("EntityPropertiesPanel.compPkType");
        // Candidates are collected once when the window is built, so entities added later do not
        // appear.
        ComboBox compKeyTypeBox = new ComboBox(caption, getCompKeyCandidates());
        compKeyTypeBox.setImmediate(true);
        compKeyTypeBox.setRequired(true);
        compKeyTypeBox.setRequiredError("Field " + caption + " is required");
        compKeyTypeBox.setWidth("100%");
        return compKeyTypeBox;
    }

    private ComboBox createParentBox() {
        ComboBox parentBox = new ComboBox(messages.getMessage("EntityPropertiesPanel.parent"),
                getParentCandidates());
        parentBox.setImmediate(true);
        parentBox.setRequired(true);
        parentBox.setRequiredError("Field " + messages.getMessage("EntityPropertiesPanel.parent") + " is required\n");
        parentBox.setWidth("100%");
        return parentBox;
    }

    private List<EntityModel> getCompKeyCandidates() {
        // Offers embeddable entities and entities of kind EMBEDDABLE_KEY; applyChanges handles
        // these two cases differently.
        return project.getEntities().stream()
                .filter(f -> f.isEmbeddable() || EntityHelper.getKind(f) == IdType.EMBEDDABLE_KEY)
                .collect(Collectors.toList());
    }

    /**
     * Collects the project's own PERSISTENT-kind entities, then those each base project returns
     * for this project. Duplicates are not removed, so 2 local entities plus 3 from a base project
     * give 5 entries.
     */
    private List<EntityModel> getParentCandidates() {
        List<EntityModel> candidates = new ArrayList<>();
        List<EntityModel> all = project.getEntities();
        for (EntityModel e: all)
            if (EntityHelper.getKind(e) == IdType.PERSISTENT)
                candidates.add(e);

        for (BaseProject dependency: project.getBaseProjects()) {
            Set<EntityModel> entities = dependency.getEntities(project);
            for (EntityModel e: entities)
                if (EntityHelper.getKind(e) == IdType.PERSISTENT)
                    candidates.add(e);
        }

        return candidates;
    }

    private ComboBox createIdTypeBox() {
        // Starts from every IdType and drops SEQUENCE and IDENTITY when the base projects group
        // lacks support. A mutable copy is required because the list from Arrays.asList does not
        // allow removal.
        List<IdType> kinds = new ArrayList<>(Arrays.asList(IdType.values()));

        if (!ProjectGroups.supportsSequenceId(project.getBaseProjectsGroup()))
            kinds.remove(IdType.SEQUENCE);

        if (!ProjectGroups.supportsIdentityId(project.getBaseProjectsGroup()))
            kinds.remove(IdType.IDENTITY);

        ComboBox idTypeBox = new ComboBox(messages.getMessage("EntityPropertiesPanel.IdType"), kinds);
        // Each IdType's toString becomes its caption.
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

    private TextField createLengthField() {
        TextField lengthField = new TextField("Length");
        lengthField.setImmediate(true);
        lengthField.setWidth("100%");
        lengthField.setRequired(true);
        lengthField.setRequiredError("Field Length is required\n");
        // The converter turns the typed text into a Long for the range check. The range has a
        // lower bound of 1 and no upper bound, so "0" or "-5" fail while "255" passes.
        lengthField.setConverter(new StringToLongConverter());
        lengthField.addValidator(new LongRangeValidator("This is not valid length", 1L, null));

        return lengthField;
    }

    private Field createIdAttributeField() {
        LocMessageEditor messageEditor = app.getBean(LocMessageEditor.class);
        // The action attached to this field opens the localized caption editor for the attribute
        // name typed into it.
        LocalizableTextField idAttributeField = new LocalizableTextField("Id attribute", new IdAttributeAction(this, messageEditor));
        idAttributeField.setWidth("100%");
        idAttributeField.setImmediate(true);
        idAttributeField.setRequired(true);
        idAttributeField.setRequiredError("Field Id attribute is required\n");
        idAttributeField.addValueChangeListener(new FieldChangeListener());
        // The name must be camelCase and must not be a Java keyword.
        idAttributeField.addValidator(new CamelCaseValidator("Entity attribute should have a name written in camelCase naming convention"));
        idAttributeField.addValidator(new JavaKeywordValidator("Attribute name is a reserved keyword in Java"));

        return idAttributeField;
    }

    private TextField createClassNameField() {
        // Pre-filled with the current class name and fully selected, so typing replaces it.
        TextField nameField = new TextField(messages.getMessage("EntityPropertiesPanel.className"), entity.getClassName());
        ComponentIds.setId(nameField, "ENTITY_SETTINGS_CLASS_NAME_FIELD");
        nameField.setWidth("100%");
        nameField.setRequired(true);
        nameField.setRequiredError("Field Class name is required\n");
        nameField.selectAll();
        nameField.addValidator(new ClassNameValidator());
        nameField.addValidator(new ReservedWordValidator());

        return nameField;
    }

    private ClassNameField createPackageNameField() {
        ClassNameField packageNameField = new ClassNameField(app);
        packageNameField.setCaption(messages.getMessage("EntityPropertiesPanel.packageName"));
        packageNameField.setValue(entity.getPackageName());
        packageNameField.setDependencies((CoreModuleDependencies) project.getModel(CoreModuleDependencies.class));
        // Dots in the root package become path separators; for example "com.acme.app" becomes
        // "com/acme/app".
        packageNameField.setRootPath(project.getRootPackage().replace('.', '/'));
        packageNameField.setWidth("100%");
        packageNameField.setRequired(true);
        packageNameField.setRequiredError("Field Package name is required\n");
        packageNameField.addValidator(new PackageNameValidator());
        // Besides syntax, the package must satisfy the validator built from the project's root
        // package.
        packageNameField.addValidator(new RootPackageValidator(project.getRootPackage()));

        return packageNameField;
    }

    private Button createCancelButton() {
        Button cancelButton = new StudioButton();
        cancelButton.setWidthUndefined();
        cancelButton.setCaption(messages.getMessage(MessageKeys.CANCEL));

        cancelButton.addClickListener(new CancelClickListener(this));

        // Escape triggers the same cancel listener as a click.
        cancelButton.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        return cancelButton;
    }

    private Button createSubmitButton(boolean newEntity) {
        Button submitButton = new StudioButton();
        ComponentIds.setId(submitButton, "ENTITY_SETTINGS_SUBMIT_BTN");
        submitButton.setWidthUndefined();
        if (newEntity)
            submitButton.setCaption(messages.getMessage(MessageKeys.OK));
        else
            submitButton.setCaption("Rename");

        submitButton.addClickListener(new SubmitClickListener(this));

        // Ctrl+Enter is registered on the window itself, so it submits no matter which field has
        // focus.
        addAction(new Button.ClickShortcut(submitButton, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        submitButton.setDescription("Ctrl+Enter");
        // In dev mode the submit button starts disabled.
        submitButton.setEnabled(!app.isDevMode());
        return submitButton;
    }

    protected void onEntitySet(EntityModel entity) {

    }

    public boolean isSaved() {
        return this.saved;
    }

    public EntityModel getEntity() {
        return entity;
    }

    @SuppressWarnings("all")
    final boolean applyChanges() {
        form.commit();

        if (!isClassNameUnique()) {
            return false;
        }

        if (!checkFileNotExists()) {
            return false;
        }

        String className = (String) classNameField.getValue();
        entity.setClassName(className);
        entity.setPackageName(packageNameField.getValue());

        // A name that is already set is replaced by the default derived from the new class name.
        // An empty or null name stays as it is; the table below follows the same rule.
        if (!Strings.isNullOrEmpty(entity.getName()))
            entity.setName(DbMetadataService.getDefaultName(className, project));

        if (!Strings.isNullOrEmpty(entity.getTable()))
            entity.setTable(DbMetadataService.getDefaultTable(className, project));

        // Only new entities get a parent, attributes and data store; a rename changes just the
        // fields set above.
        if (newEntity) {
            EntityKind entityKind = (EntityKind) form.getField(ENTITY_TYPE_FIELD).getValue();
            if (entityKind == EntityKind.PERSISTENT) {
                IdType idType = (IdType) form.getField("idType").getValue();
                if (idType == IdType.PERSISTENT) {
                    EntityModel parent = (EntityModel) form.getField("parent").getValue();
                    entity.setParent(parent);
                    // the default parent brings no id attribute, so one is created from the form
                    if (parent.equals(EntityHelper.getDefaultParent(IdType.PERSISTENT, project))) {
                        String attrName = (String) form.getField("name").getValue();
                        String attrLength = (String) form.getField("length").getValue();
                        Attribute attr = new Attribute(attrName, DataType.STRING,
                                MappingType.DATATYPE, attrName.toUpperCase(), null, attrLength, false);
                        attr.setId(true);
                        attr.setMandatory(true);
                        attr.setPersistent(true);
                        entity.getAttributes().add(attr);
                    }
                } else if (idType == IdType.EMBEDDABLE_KEY) {
                    EntityModel compKey = (EntityModel) form.getField("compKeyType").getValue();
                    // An embeddable key type becomes an embedded "id" attribute on the default
                    // parent for this id type. Otherwise the chosen entity becomes the parent
                    // itself.
                    if (compKey.isEmbeddable()) {
                        Attribute attr = new Attribute("id", compKey, MappingType.EMBEDDED, "", null);
                        attr.setId(true);
                        attr.setMandatory(true);
                        entity.getAttributes().add(attr);
                        entity.setParent(EntityHelper.getDefaultParent(idType, project));

                    } else {
                        entity.setParent(compKey);
                        // With a SINGLE_TABLE data store type on the chosen parent, the new
                        // entity's own table name is cleared.
                        if (DbMetadataService.getDataStoreType(compKey) == SoftDeleteMode.SINGLE_TABLE) {
                            entity.setTable(null);
                        }
                    }
                } else {
                    // Every other id type simply takes that type's default parent.
                    entity.setParent(EntityHelper.getDefaultParent(idType, project));
                }
                // Each persistent kind is assigned the project's main data store.
                entity.setDataStore(project.getMainDataStore());
                // hasUuid is set true for every id type except UUID; this code never sets it to
                // false.
                if (idType != IdType.UUID)
                    entity.setHasUuid(true);
            } else if (entityKind == EntityKind.EMBEDDED) {
                // Embedded entities get the embedded parent, meta-class status and the main data
                // store. Non-persistent ones get their own parent and meta-class status but no
                // data store.
                entity.setParent(DbMetadataService.getEmbeddedParent(project));
                entity.setMetaClass(true);
                entity.setDataStore(project.getMainDataStore());
            } else if (entityKind == EntityKind.NOT_PERSISTENT) {
                entity.setParent(DbMetadataService.getNotPersistentParent(project));
                entity.setMetaClass(true);
            }
        }

        this.saved = true;
        return true;
    }

    /**
     * Resolves the .java path for the typed package and class in the entity's module, and fails
     * with a notification when that file exists. A rename that leaves both names unchanged returns
     * true before the disk is checked. For example, a new Customer in a package that already has
     * Customer.java returns false.
     */
    private boolean checkFileNotExists() {
        String className = (String) form.getField("className").getValue();
        String packageName = (String) form.getField("packageName").getValue();

        Module module = entity.getModule();
        Path javaFile = module.resolvePath(ClassFileName.of(packageName, className).withExtension(".java"));
        // a rename that keeps the same name needs no check
        if ((!newEntity && !isNameChanged(packageName, className))) return true;

        if (Files.exists(javaFile)) {
            app.showTrayNotificationWithDescription("Validation error", String.format(messages.getMessage("fileAlreadyExist"), javaFile));
            return false;
        }

        return true;
    }

    private boolean isNameChanged(String packageName, String className) {
        // Compares the typed values with the model's current ones. It must run before applyChanges
        // writes them, otherwise it would always report no change.
        return !Objects.equals(packageName, entity.getPackageName())
                || !Objects.equals(className, entity.getClassName());
    }

    /**
     * Scans project entities with a case-sensitive comparison. A match on the entity itself does
     * not count, so a rename that keeps the class name passes.
     */
    private boolean isClassNameUnique() {
        String className = (String) form.getField("className").getValue();
        List<EntityModel> entities = project.getEntities();

        for (EntityModel e: entities) {
            if (e.getClassName().equals(className) && !e.equals(entity)) {
                app.showTrayNotification("Entity with class name " + className + " already exists");
                return false;
            }
        }
        return true;
    }
}
