/*
 * Modal dialog that gathers what is needed to generate a listener for entity change events: class
 * name, package, target entity, lifecycle phases and source language. The constructor stores the
 * optional preselected entity and then calls init, which leads to setupComponents building the
 * fields, preselecting the entity and proposing a class name that is regenerated whenever the
 * entity selection changes. doValidateAll checks name and package first and stops at the first
 * failure, then reports uniqueness, phase and entity problems together. createResult packs the
 * current field values and the chosen phases into an EntityListenerModel.
 */
package com.telsaria.studio.intellij.action.creation.entitylistener;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityListenerBundle;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationGridDialog;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityChangedEventListenerCreationDialog
        extends StudioElementCreationGridDialog<EntityListenerModel> {

    /**
     * Key under which the package combo keeps its recently used values.
     */
    private static final String RECENT_KEY =
            "EntityChangedEventListenerCreationDialog.targetPackageField.recent";
    private static final String NAME_SUFFIX = "ChangedListener";

    /**
     * Entity to preselect; may be null, in which case the combo starts without a selection.
     */
    @Nullable
    private final Entity entity;

    /**
     * Fields with initializers are assigned before the constructor body runs init, so they exist
     * when setupComponents uses them; the package field and entity combo are created in
     * setupComponents.
     */
    private JBTextField classNameField = new JBTextField();
    private SPackageNameReferenceEditorCombo packageNameField;
    private SGroupEntityCombo<EntityPsi> entityComboBox;
    private JBCheckBox beforeCommitCheckBox = new JBCheckBox(EntityListenerBundle.message("Dialog.phase.beforeCommit"));
    private JBCheckBox afterCommitCheckBox = new JBCheckBox(EntityListenerBundle.message("Dialog.phase.afterCommit"));
    private JBCheckBox afterRollbackCheckBox = new JBCheckBox(EntityListenerBundle.message("Dialog.phase.afterRollback"));
    private JBCheckBox afterCompletionCheckBox = new JBCheckBox(EntityListenerBundle.message("Dialog.phase.afterCompletion"));
    private JBCheckBox beforePersistCheckBox = new JBCheckBox(EntityListenerBundle.message("Dialog.phase.beforePersist"));

    protected EntityChangedEventListenerCreationDialog(@NotNull Project project,
                                                       @Nullable Entity entity,
                                                       @NotNull PsiDirectory directory) {
        super(project, directory, EntityListenerBundle.message("Dialog.title"));
        this.entity = entity;
        // init comes last so that entity is already assigned when setupComponents reads it.
        init();
    }

    @Override
    public void setupComponents() {
        packageNameField = new SPackageNameReferenceEditorCombo(
                getDefaultPackage(),
                project,
                RECENT_KEY,
                EntityListenerBundle.message("Dialog.packageName.chooserTitle")
        );

        entityComboBox = new SGroupEntityCombo<>();
        // Offers every entity of the project, not only those in the chosen directory.
        entityComboBox.setItems(StreamEx.of(StudioProject.getInstance(project).getAllEntities()).toList());

        addComponent(EntityListenerBundle.message("Dialog.className"), classNameField);
        addComponent(EntityListenerBundle.message("Dialog.packageName"), packageNameField);
        addComponent(EntityListenerBundle.message("Dialog.entity"), entityComboBox);
        addLanguageSelectIfNeeded();
        addComponent(EntityListenerBundle.message("Dialog.phase"), createPhasesGrid());
        // Before commit starts checked, so the phase-required check passes for an untouched
        // dialog.
        beforeCommitCheckBox.setSelected(true);

        // The preselected entity is cast to EntityPsi, the combo's item type.
        if (entity != null)
            entityComboBox.selectItem((EntityPsi) entity);
        classNameField.setText(generateClassName());

        // The listener is attached after the initial selection and name, so the name is set once
        // explicitly and afterwards follows each selection change, overwriting any typed name.
        entityComboBox.addActionListener(e -> classNameField.setText(generateClassName()));
    }

    private JComponent createPhasesGrid() {
        // wrapAfter(1) puts each phase checkbox on its own row.
        JBPanel phasesGrid = new JBPanel<>(
                new StudioMigLayout(
                        new LC()
                                .insets("5px")
                                .gridGap("5px", "10px")
                                .hideMode(3)
                                .wrapAfter(1)
                )
        );

        phasesGrid.add(beforeCommitCheckBox);
        phasesGrid.add(afterCommitCheckBox);
        phasesGrid.add(afterRollbackCheckBox);
        phasesGrid.add(afterCompletionCheckBox);
        // The before-persist option appears only for platform 7.1 and later; when hidden it stays
        // unchecked, so BEFORE_PERSIST is never selected.
        if (PlatformVersion.platform_7_1_plus(project)) {
            phasesGrid.add(beforePersistCheckBox);
        }
        return phasesGrid;
    }

    /**
     * When a core main module exists and the dialog's directory lies outside it, the package is
     * the project root package plus the listener postfix; otherwise it is derived from the
     * directory itself.
     */
    private String getDefaultPackage() {
        final Module coreMain = CubaModule.CORE.getMain(project);
        if (coreMain != null && !coreMain.getModuleScope().accept(directory.getVirtualFile())) {
            return StudioProject.getInstance(project).getRootPackage() + "." +
                    CubaDefaultPackagesUtil.PackageType.ENTITY_LISTENER.getPostfix();
        }
        return CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(
                directory,
                CubaDefaultPackagesUtil.PackageType.ENTITY_LISTENER
        );
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return classNameField;
    }

    @Override
    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        // Class name is checked first, then the package; each failure is returned alone, so later
        // checks run only on a well-formed name and package.
        ValidationInfo validationInfo = validateCubaClassName(StringUtil.getQualifiedName(packageNameField.getText(), classNameField.getText()), classNameField);
        if (validationInfo != null)
            return Collections.singletonList(validationInfo);

        validationInfo = validatePackage(packageNameField.getText(), packageNameField.getChildComponent());
        if (validationInfo != null)
            return Collections.singletonList(validationInfo);

        // The last three checks run together and nulls are dropped, so the user may see several
        // messages at once.
        return StreamEx.of(
                validateElementUniqueness(packageNameField.getText(), classNameField.getText(), EntityListenerBundle.message("Dialog.validations.nameTaken"), classNameField),
                validatePhaseIsRequired(),
                validateIsEntitySelected()
        ).nonNull().toList();
    }

    @Nullable
    private ValidationInfo validatePhaseIsRequired() {
        if (getActivePhases().isEmpty()) {
            return new ValidationInfo(EntityListenerBundle.message("Dialog.validations.phaseRequired"));
        }
        return null;
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String qualifiedName, @NotNull String elementName) {
        // Availability is decided by the Java class name check for the qualified name.
        return CodeGenerationUtils.isJavaClassNameAvailable(qualifiedName, elementName, project);
    }

    private ValidationInfo validateIsEntitySelected() {
        if (entityComboBox.getSelectedObject() == null) {
            return new ValidationInfo(EntityListenerBundle.message("Dialog.validations.entityRequired"), entityComboBox);
        }
        return null;
    }

    @Nullable
    @Override
    protected EntityListenerModel createResult() {
        EntityListenerModel entityListenerModel = new EntityListenerModel(
                classNameField.getText(),
                packageNameField.getText(),
                entityComboBox.getSelectedObject(),
                getActivePhases()
        );
        entityListenerModel.setSourceLanguage(getGenerationLanguage());
        return entityListenerModel;
    }

    /**
     * EnumSet keeps phases in enum declaration order regardless of which checkboxes were ticked
     * first; the result is read-only.
     */
    @NotNull
    private Set<EntityListenerModel.Phase> getActivePhases() {
        Set<EntityListenerModel.Phase> phases = EnumSet.noneOf(EntityListenerModel.Phase.class);

        if (beforeCommitCheckBox.isSelected())
            phases.add(EntityListenerModel.Phase.BEFORE_COMMIT);

        if (afterCommitCheckBox.isSelected())
            phases.add(EntityListenerModel.Phase.AFTER_COMMIT);

        if (afterRollbackCheckBox.isSelected())
            phases.add(EntityListenerModel.Phase.AFTER_ROLLBACK);

        if (afterCompletionCheckBox.isSelected())
            phases.add(EntityListenerModel.Phase.AFTER_COMPLETION);

        if (beforePersistCheckBox.isSelected())
            phases.add(EntityListenerModel.Phase.BEFORE_PERSIST);

        return Collections.unmodifiableSet(phases);
    }

    @NotNull
    private String generateClassName() {
        // The combo selection wins over an entity passed to the constructor. With neither, the
        // base is empty and only "ChangedListener" remains. For example, entity class "Order"
        // gives "OrderChangedListener" before generateName is applied.
        String nameBase = "";
        if (entityComboBox.getSelectedObject() != null) {
            nameBase = entityComboBox.getSelectedObject().getClassName();
        } else if (entity != null) {
            nameBase = entity.getClassName();
        }
        // The suffixed name is passed to generateName together with the current package text.
        return generateName(packageNameField.getText(), nameBase + NAME_SUFFIX);
    }
}
