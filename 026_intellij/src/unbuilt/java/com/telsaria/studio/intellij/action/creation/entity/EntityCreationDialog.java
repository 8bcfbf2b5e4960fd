/*
 * Collects the settings for a new entity class (name, package, entity type, data store, ID type,
 * and the parent, ID attribute and composite-key fields) and turns them into an EntityModel.
 * setupComponents builds the grid rows, fills the entity-type and data-store combos and then
 * attaches listeners. After that, changing the entity type refills the ID types, and the chosen ID
 * type decides which of the string-ID and composite-key rows are shown. Row visibility is the
 * state these methods share: most validators return early when their field is hidden, while
 * createResult reads every field whether shown or not.
 */
package com.telsaria.studio.intellij.action.creation.entity;

import com.telsaria.studio.backend.ed.EntityCreationInfo;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationGridDialog;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil.PackageType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.JBIntSpinner;
import com.intellij.ui.components.JBTextField;

import java.awt.event.ItemEvent;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.EntityResourceBundle.message;

public class EntityCreationDialog extends StudioElementCreationGridDialog<EntityModel> {

    /**
     * Row keys passed to addComponent so that rows can later be shown, hidden or queried with
     * setVisible and isVisible.
     */
    public static final String ID_ATTR_NAME = "ID_ATTR_NAME";
    public static final String ID_ATTR_LENGTH = "ID_ATTR_LENGTH";

    /**
     * Key handed to the package combo for its list of recent entries.
     */
    private static final String RECENT_KEY = "EntityCreationDialog.RecentsKey";
    /**
     * Class name that generateName starts from when the two-argument constructor is used.
     */
    private static final String DEFAULT_NAME = "NewEntity";

    public static final String ID_TYPE = "ID_TYPE";
    public static final String PARENT_CLASS = "PARENT_CLASS";
    public static final String COMP_KEY = "COMP_KEY";
    public static final String ID_DATA_STORE = "DATA_STORE";

    /**
     * Starting name given to generateName, together with the preset package text, in
     * setupComponents.
     */
    private String presetClassName;

    private final StudioProject studioProject;

    /**
     * Module scope of the GLOBAL module; nameIsAvailable looks for an existing entity only within
     * this scope.
     */
    private final GlobalSearchScope scope;
    private final EntitySearch entitySearch;
    private final PsiNameHelper psiNameHelper;

    private JBTextField classNameField = new JBTextField();
    private SPackageNameReferenceEditorCombo targetPackageField;
    private ComboBox<EntityType> entityTypeCombo = new ComboBox<>();
    private ComboBox<DataStore> dataStoreField = new ComboBox<>();
    private ComboBox<IdType> idTypeCombo = new ComboBox<>();
    private SGroupEntityCombo<Entity> parentClassCombo = new SGroupEntityCombo<>();
    private JBTextField idAttributeNameField = new JBTextField();
    /**
     * Starts at 10 with bounds 1 to Integer.MAX_VALUE, and is reset to 10 each time the string-ID
     * rows become visible.
     */
    private JBIntSpinner attributeLengthField = new JBIntSpinner(10, 1, Integer.MAX_VALUE);
    private SGroupEntityCombo<Entity> compositeKeyParentCombo = new SGroupEntityCombo<>();

    public EntityCreationDialog(@NotNull Project project, PsiDirectory directory) {
        this(project, directory, DEFAULT_NAME);
    }

    public EntityCreationDialog(@NotNull Project project, PsiDirectory directory, String presetClassName) {
        super(project, directory, message("EntitySettingsWindow.title"));
        this.presetClassName = presetClassName;

        this.studioProject = StudioProject.getInstance(project);
        this.entitySearch = EntitySearch.getInstance(project);
        this.psiNameHelper = PsiNameHelper.getInstance(project);
        // requireNonNull makes construction fail with a NullPointerException when the project has
        // no main module for GLOBAL.
        this.scope = GlobalSearchScope.moduleScope(Objects.requireNonNull(CubaModuleManager.getInstance(project)
                .getModuleMain(CubaModule.GLOBAL)));

        // init comes last so that the project services stored above are set before it runs.
        init();
    }


    @Override
    public void setupComponents() {
        // The package is preset from the target directory, and it is built before the class name
        // because generateName takes the package text.
        targetPackageField = new SPackageNameReferenceEditorCombo(
                CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, PackageType.ENTITY),
                project,
                RECENT_KEY,
                message("EntityPropertiesPanel.packageSelector.title"));

        classNameField.setText(generateName(targetPackageField.getText(), presetClassName));
        addComponent(message("EntityPropertiesPanel.className"), classNameField);
        addComponent(message("EntityPropertiesPanel.packageName"), targetPackageField);

        addComponent(message("EntityPropertiesPanel.entityType"), entityTypeCombo);
        addComponent(message("EntityPropertiesPanel.dataStore"), dataStoreField, ID_DATA_STORE);

        addComponent(message("EntityPropertiesPanel.IdType"), idTypeCombo, ID_TYPE);
        addComponent(message("EntityPropertiesPanel.parent"), parentClassCombo, PARENT_CLASS);
        addComponent(message("AttributePropertiesPanel.idAttribute"), idAttributeNameField, ID_ATTR_NAME);
        addComponent(message("AttributePropertiesPanel.length"), attributeLengthField, ID_ATTR_LENGTH);
        addComponent(message("EntityPropertiesPanel.compPkType"), compositeKeyParentCombo, COMP_KEY);

        addLanguageSelectIfNeeded();

        // Core projects offer every entity type; any other project offers only NOT_PERSISTENT,
        // which is then preselected.
        EntityType[] entityTypes;
        EntityType defaultEntityType;
        if (studioProject.isCore()) {
            entityTypes = EntityType.values();
            defaultEntityType = EntityType.getDefault();
        } else {
            entityTypes = new EntityType[]{EntityType.NOT_PERSISTENT};
            defaultEntityType = EntityType.NOT_PERSISTENT;
        }
        DefaultComboBoxModel<EntityType> comboBoxModel = new DefaultComboBoxModel<>(entityTypes);
        entityTypeCombo.setModel(comboBoxModel);
        entityTypeCombo.setSelectedItem(defaultEntityType);

        List<DataStore> allDataStores = DataStore.getAll(studioProject);
        DefaultComboBoxModel<DataStore> dataStoreModel = new DefaultComboBoxModel<>(
                allDataStores.toArray(new DataStore[0]));
        dataStoreField.setModel(dataStoreModel);
        dataStoreField.setSelectedItem(studioProject.getMainDataStore());
        // The data-store row is shown only when there is more than one store; with a single store
        // validateDataStore skips its check.
        setVisible(ID_DATA_STORE, allDataStores.size() > 1);

        // Order matters here: an ID type must be selected before visibility is computed, and
        // onIdTypeChanged calls updateIdAttrVisibility only when the string-ID row changes, so the
        // explicit call covers the case where it returned early.
        updateIdTypes();
        onIdTypeChanged(null);   // setup visibility for ID attribute related fields
        updateIdAttrVisibility(); // setup visibility for ID attribute related fields

        // Listeners are added only after the initial fill, so the removeAllItems and addItem calls
        // made during setup do not trigger them.
        entityTypeCombo.addItemListener(e -> updateIdTypes());
        idTypeCombo.addItemListener(this::onIdTypeChanged);
        parentClassCombo.addItemListener(e -> updateIdAttrVisibility());
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return classNameField;
    }

    @Override
    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        // A bad class name or package is reported on its own, because the uniqueness check below
        // reuses both texts.
        ValidationInfo info = validateCubaClassName(classNameField.getText(), classNameField);
        if (info != null) {
            return Collections.singletonList(info);
        }
        info = validatePackage(targetPackageField.getText(), targetPackageField.getChildComponent());
        if (info != null) {
            return Collections.singletonList(info);
        }
        // Each remaining check yields null on success; nonNull drops these, so an empty list means
        // the input is valid.
        return StreamEx.of(validateElementUniqueness(
                targetPackageField.getText(),
                classNameField.getText(),
                message("Validation.entityExists"), classNameField),
                validateParent(),
                validateDataStore(),
                validateIdAttributeName(),
                validateEmbeddedKey())
                .nonNull()
                .toImmutableList();
    }

    @Override
    @Nullable
    protected EntityModel createResult() {
        StudioProject studioProject = StudioProject.getInstance(project);
        // Hidden fields are passed too, for example the ID attribute name when the parent already
        // has an ID, so the helper receives whatever those fields hold.
        EntityCreationInfo creationInfo = new EntityCreationInfo(
                classNameField.getText(),
                targetPackageField.getText(),
                getSelectedInComboBox(idTypeCombo),
                parentClassCombo.getSelectedObject(),
                idAttributeNameField.getText(),
                String.valueOf(attributeLengthField.getNumber()),
                compositeKeyParentCombo.getSelectedObject(),
                getSelectedInComboBox(dataStoreField)
        );
        // Returns null if the selected entity type matches none of the three cases.
        switch (getSelectedInComboBoxNN(entityTypeCombo)) {
            case PERSISTENT: {
                return EntityDesignHelper.createPersistentEntityModel(studioProject, creationInfo);
            }
            case EMBEDDED: {
                return EntityDesignHelper.createEmbeddedEntityModel(studioProject, creationInfo);
            }
            case NOT_PERSISTENT: {
                return EntityDesignHelper.createNotPersistentEntityModel(studioProject, creationInfo);
            }
        }
        return null;
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageName, @NotNull String elementName) {
        // For example, package "com.a" and name "Foo" are looked up as "com.a.Foo"; the name is
        // free only if no entity with that name exists in the GLOBAL scope.
        return entitySearch.findByQualifiedName(StringUtil.getQualifiedName(packageName, elementName), scope) == null;
    }

    /**
     * Refills the ID-type combo with the types suited to the selected entity type. It keeps the
     * previous choice if that type is still offered, otherwise it picks the default or, failing
     * that, the first type.
     */
    private void updateIdTypes() {
        EntityType entityType = getSelectedInComboBoxNN(entityTypeCombo);
        List<IdType> idTypes = entityType.getSuitableIdTypes();

        // Read before removeAllItems, which clears the selection.
        IdType prevIdType = getSelectedInComboBox(idTypeCombo);
        idTypeCombo.removeAllItems();
        for (IdType idType : idTypes) {
            idTypeCombo.addItem(idType);
        }
        // With no suitable types, the ID-type row is hidden and no selection logic runs.
        if (idTypes.isEmpty()) {
            setIdTypeVisible(false);
            return;
        } else {
            setIdTypeVisible(true);

            if (prevIdType != null && idTypes.contains(prevIdType)) {
                idTypeCombo.setSelectedItem(prevIdType);
                return;
            }
        }

        // The list is non-empty here, so idTypes.get(0) always exists as the fallback.
        IdType defaultType = IdType.getDefault();
        if (!idTypes.contains(defaultType)) {
            defaultType = idTypes.get(0);
        }
        idTypeCombo.setSelectedItem(defaultType);
    }

    /**
     * Before the row is hidden, the default ID type is requested as the selection.
     */
    private void setIdTypeVisible(boolean visible) {
        if (!visible) {
            idTypeCombo.setSelectedItem(IdType.getDefault());
        }
        setVisible(ID_TYPE, visible);
    }

    /**
     * The event is ignored and the combo is read directly, which lets setupComponents pass null.
     */
    private void onIdTypeChanged(@Nullable ItemEvent itemEvent) {
        setStringIdAssociatedFieldsVisible();
        setCompositeKeyVisible(idTypeCombo.getSelectedItem() == IdType.EMBEDDED);
    }

    private void setStringIdAssociatedFieldsVisible() {
        boolean visible = idTypeCombo.getSelectedItem() == IdType.STRING;
        // Returns early when visibility is unchanged, so repeated events do not refill the parent
        // list or reset the length field.
        if (isVisible(PARENT_CLASS) == visible) {
            return;
        }
        if (visible) {
            attributeLengthField.setNumber(10);
            parentClassCombo.removeAllItems();
            // Candidate parents are the project's own entities plus the suitable entities of every
            // base project, kept only if their ID type is STRING.
            parentClassCombo.setItems(StreamEx.of(studioProject.getProjectEntities())
                    .append(StreamEx.of(studioProject.allBaseProjects())
                            .flatCollection(baseProject -> baseProject.getSuitableEntities(studioProject)))
                    .filterBy(IdTypeHelper::getIdType, IdType.STRING)
                    .toList());
        }
        // The ID attribute rows depend on this row, so they are recomputed afterwards.
        setVisible(PARENT_CLASS, visible);
        updateIdAttrVisibility();
    }

    private void updateIdAttrVisibility() {
        // For example, a selected parent with an ID field hides the name and length rows, while no
        // selected parent shows them.
        boolean idAttrsVisible = isVisible(PARENT_CLASS) && !isParentEntityHasId();
        setVisible(ID_ATTR_NAME, idAttrsVisible);
        setVisible(ID_ATTR_LENGTH, idAttrsVisible);
    }

    private boolean isParentEntityHasId() {
        Entity parentEntity = parentClassCombo.getSelectedObject();
        // Only EntityPsi parents are inspected; any other parent counts as having no ID field.
        if (parentEntity instanceof EntityPsi) {
            final PsiClass psiClass = ((EntityPsi) parentEntity).getPsiClass();
            return MetadataUtil.getIdField(psiClass) != null;
        }
        return false;
    }

    private void setCompositeKeyVisible(boolean visible) {
        // Uses the same guard as the string-ID rows, and the list is refilled only when the row
        // turns visible.
        if (isVisible(COMP_KEY) == visible) {
            return;
        }
        setVisible(COMP_KEY, visible);
        if (!visible) {
            return;
        }
        compositeKeyParentCombo.removeAllItems();
        compositeKeyParentCombo.setItems(getCompositeKeyParentEntities());
    }

    /**
     * Offers the project's and base projects' entities that are embeddable or have an EMBEDDED ID
     * type.
     */
    private List<Entity> getCompositeKeyParentEntities() {
        return StreamEx.of(studioProject.getProjectEntities())
                .append(StreamEx.of(studioProject.allBaseProjects())
                        .flatCollection(baseProject -> baseProject.getSuitableEntities(studioProject)))
                .filter(entity -> entity.isEmbeddable() || IdTypeHelper.getIdType(entity) == IdType.EMBEDDED)
                .toList();
    }

    @Nullable
    private ValidationInfo validateDataStore() {
        // Uses the component's own visibility, so with a single data store the check is skipped.
        if (!dataStoreField.isVisible()) {
            return null;
        }
        DataStore dataStore = getSelectedInComboBoxNN(dataStoreField);
        // A store named "_MAIN_" is accepted with any entity type.
        if ("_MAIN_".equals(dataStore.getName())) {
            return null;
        }

        EntityType selectedEntityType = getSelectedInComboBoxNN(entityTypeCombo);
        // An RdbmsStore counts as persistent. A mismatch in either direction is an error: for
        // example, a non-RDBMS store with a PERSISTENT entity gets the notPersistDs message.
        boolean isStorePersist = dataStore instanceof RdbmsStore;
        boolean isEntityPersist = selectedEntityType != EntityType.NOT_PERSISTENT;
        if (isStorePersist && !isEntityPersist) {
            return new ValidationInfo(message("Validation.persistDsAndNotPersistEntity"));
        }
        if (!isStorePersist && isEntityPersist) {
            return new ValidationInfo(message("Validation.notPersistDsAndPersistEntity"));
        }
        return null;
    }

    @Nullable
    private ValidationInfo validateParent() {
        // A parent is required only when the ID-type row is visible and STRING is selected.
        if (!idTypeCombo.isVisible()
                || getSelectedInComboBox(idTypeCombo) != IdType.STRING) {
            return null;
        }

        Entity parent = parentClassCombo.getSelectedObject();
        if (parent == null) {
            return new ValidationInfo(message("Validation.parentRequired"), parentClassCombo);
        }

        if (dataStoreField.isVisible()) {
            DataStore selectedDataStore = getSelectedInComboBox(dataStoreField);
            DataStore parentDataStore = parent.getDataStore();
            // Only a parent store with a non-empty name that differs from the selected store's
            // name is an error; a null store on either side passes.
            if (selectedDataStore != null
                    && parentDataStore != null
                    && StringUtil.isNotEmpty(parentDataStore.getName())
                    && !parentDataStore.getName().equals(selectedDataStore.getName())) {
                return new ValidationInfo(message("Validation.differentDataStore"), parentClassCombo);
            }
        }
        return null;
    }

    @Nullable
    private ValidationInfo validateIdAttributeName() {
        // Checked only for a visible STRING ID type whose name field is shown, which means the
        // selected parent has no ID field.
        if (!idTypeCombo.isVisible()
                || getSelectedInComboBox(idTypeCombo) != IdType.STRING
                || !idAttributeNameField.isVisible()) {
            return null;
        }
        if (idAttributeNameField.getText().isEmpty()) {
            return new ValidationInfo(message("Validation.idAttribute.required"), idAttributeNameField);
        }
        // PsiNameHelper.isIdentifier rejects names that are not Java identifiers, such as "1id".
        if (!psiNameHelper.isIdentifier(idAttributeNameField.getText())) {
            return new ValidationInfo(message("Validation.idAttribute.invalidName"), idAttributeNameField);
        }
        return null;
    }

    @Nullable
    private ValidationInfo validateEmbeddedKey() {
        // The combo is visible only for the EMBEDDED ID type, so only then must a composite-key
        // entity be chosen.
        if (!compositeKeyParentCombo.isVisible()) {
            return null;
        }
        Entity parent = compositeKeyParentCombo.getSelectedObject();
        if (parent == null) {
            return new ValidationInfo(message("Validation.embeddedKey.empty"), compositeKeyParentCombo);
        }
        return null;
    }
}
