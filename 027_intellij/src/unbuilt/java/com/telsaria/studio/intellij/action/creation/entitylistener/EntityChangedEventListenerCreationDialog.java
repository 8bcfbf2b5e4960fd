/*
 * Dialog that collects a class name, package, target entity, source language and commit phases for
 * a new entity change listener, and turns them into an EntityListenerModel. setupComponents builds
 * the package field and entity combo, lays out all fields, checks the before-commit phase and
 * preselects any entity passed in. It then derives the class name from the chosen entity, and a
 * listener on the combo rederives the name whenever the selection changes. doValidateAll runs four
 * checks over the same fields that createResult later reads into the model.
 */
package com.telsaria.studio.intellij.action.creation.entitylistener;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EntityListenerBundle;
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

public class EntityChangedEventListenerCreationDialog extends StudioElementCreationGridDialog<EntityListenerModel> {

    /**
     * Key handed to the package combo in setupComponents, together with the default package and
     * the chooser title.
     */
    private static final String RECENT_KEY = "EntityChangedEventListenerCreationDialog.targetPackageField.recent";
    /**
     * Appended to the entity's class name to build the default class name, so entity class
     * Customer gives the base name CustomerChangedListener.
     */
    private static final String NAME_SUFFIX = "ChangedListener";

    private JBTextField classNameField = new JBTextField();
    /**
     * Assigned in setupComponents rather than at construction, so any method that reads this field
     * or the entity combo depends on that setup having run.
     */
    private SPackageNameReferenceEditorCombo packageNameField;
    private SGroupEntityCombo<EntityPsi> entityComboBox;

    private JBCheckBox beforeCommitCheckBox = new JBCheckBox(EntityListenerBundle.message("Dialog.phase.beforeCommit"));
    private JBCheckBox afterCommitCheckBox = new JBCheckBox(EntityListenerBundle.message("Dialog.phase.afterCommit"));
    private JBCheckBox afterRollbackCheckBox = new JBCheckBox(EntityListenerBundle.message("Dialog.phase.afterRollback"));
    private JBCheckBox afterCompletionCheckBox = new JBCheckBox(EntityListenerBundle.message("Dialog.phase.afterCompletion"));

    /**
     * May be null when no selected file held an entity. It serves both as the initial combo
     * selection and as a fallback source for the generated name.
     */
    @Nullable
    private final Entity entity;

    protected EntityChangedEventListenerCreationDialog(@NotNull Project project, @Nullable Entity entity,
                                                       @NotNull PsiDirectory directory) {
        super(project, directory, EntityListenerBundle.message("Dialog.title"));
        this.entity = entity;
        // The entity is stored before init() so that anything init triggers already sees it.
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
        entityComboBox.setItems(StreamEx.of(StudioProject.getInstance(project).getAllEntities()).toList());

        addComponent(EntityListenerBundle.message("Dialog.className"), classNameField);
        addComponent(EntityListenerBundle.message("Dialog.packageName"), packageNameField);
        addComponent(EntityListenerBundle.message("Dialog.entity"), entityComboBox);
        addLanguageSelectIfNeeded();
        addComponent(EntityListenerBundle.message("Dialog.phase"), createPhasesGrid());

        // Before-commit starts checked, so the phase-required check passes unless the user clears
        // every box.
        beforeCommitCheckBox.setSelected(true);

        if (entity != null) {
            // The cast needs the passed Entity to be an EntityPsi, the combo's item type; any
            // other implementation would throw ClassCastException here.
            entityComboBox.selectItem((EntityPsi) entity);
        }
        // The combo selection takes precedence over an entity passed to the constructor when
        // building the name.
        classNameField.setText(generateClassName());

        // Every combo action regenerates the name, overwriting whatever the user typed into the
        // class name field.
        entityComboBox.addActionListener(e -> classNameField.setText(generateClassName()));
    }

    /**
     * wrapAfter(1) puts each checkbox on its own row, in the same order as the Phase constants.
     */
    private JComponent createPhasesGrid() {
        JBPanel panel = new JBPanel(new StudioMigLayout(
                new LC()
                        .insets("5px")
                        .gridGap("5px", "10px")
                        .hideMode(3)
                        .wrapAfter(1)
        ));

        panel.add(beforeCommitCheckBox);
        panel.add(afterCommitCheckBox);
        panel.add(afterRollbackCheckBox);
        panel.add(afterCompletionCheckBox);

        return panel;
    }

    /**
     * If the core main module exists and the target directory lies outside its scope, the root
     * package plus the entity-listener postfix is used. Otherwise, including when there is no main
     * module, the package is derived from the directory itself.
     */
    private String getDefaultPackage() {
        Module main = CubaModule.CORE.getMain(project);
        if (main != null && !main.getModuleScope().accept(directory.getVirtualFile())) {
            return StudioProject.getInstance(project).getRootPackage() + "." + CubaDefaultPackagesUtil.PackageType.ENTITY_LISTENER.getPostfix();
        }

        return CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, CubaDefaultPackagesUtil.PackageType.ENTITY_LISTENER);
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return classNameField;
    }

    @Override
    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        // Each check returns null when it is satisfied, and nonNull drops those, so an empty list
        // means the input is valid. The class name is checked in its qualified form, so package
        // "a.b" and name "X" are validated as "a.b.X".
        return StreamEx.of(
                validateCubaClassName(StringUtil.getQualifiedName(packageNameField.getText(), classNameField.getText()), classNameField),
                validateElementUniqueness(packageNameField.getText(), classNameField.getText(), EntityListenerBundle.message("Dialog.validations.nameTaken"), classNameField),
                validatePhaseIsRequired(),
                validateIsEntitySelected()
        )
                .nonNull()
                .toList();
    }

    @Nullable
    private ValidationInfo validatePhaseIsRequired() {
        // Empty only when all four phase boxes are unchecked. This error carries no component,
        // unlike the entity error.
        if (getActivePhases().isEmpty()) {
            return new ValidationInfo(EntityListenerBundle.message("Dialog.validations.phaseRequired"));
        }

        return null;
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageName, @NotNull String elementName) {
        // Availability is decided by CodeGenerationUtils.isJavaClassNameAvailable for this
        // package, name and project.
        return CodeGenerationUtils.isJavaClassNameAvailable(packageName, elementName, project);
    }

    private ValidationInfo validateIsEntitySelected() {
        if (entityComboBox.getSelectedObject() == null) {
            // Attaching the combo to the ValidationInfo ties the message to the entity field.
            return new ValidationInfo(EntityListenerBundle.message("Dialog.validations.entityRequired"), entityComboBox);
        }
        return null;
    }

    @Nullable
    @Override
    protected EntityListenerModel createResult() {
        // The combo selection is passed as-is and may be null. Only validateIsEntitySelected
        // rejects a missing entity.
        EntityListenerModel model = new EntityListenerModel(classNameField.getText(), packageNameField.getText(), entityComboBox.getSelectedObject(), getActivePhases());
        model.setSourceLanguage(getGenerationLanguage());
        return model;
    }

    @NotNull
    private Set<EntityListenerModel.Phase> getActivePhases() {
        // EnumSet keeps enum declaration order regardless of which boxes were checked. The set is
        // wrapped as unmodifiable, so it cannot be changed through the returned reference.
        Set<EntityListenerModel.Phase> result = EnumSet.noneOf(EntityListenerModel.Phase.class);

        if (beforeCommitCheckBox.isSelected()) {
            result.add(EntityListenerModel.Phase.BEFORE_COMMIT);
        }

        if (afterCommitCheckBox.isSelected()) {
            result.add(EntityListenerModel.Phase.AFTER_COMMIT);
        }

        if (afterRollbackCheckBox.isSelected()) {
            result.add(EntityListenerModel.Phase.AFTER_ROLLBACK);
        }

        if (afterCompletionCheckBox.isSelected()) {
            result.add(EntityListenerModel.Phase.AFTER_COMPLETION);
        }

        return Collections.unmodifiableSet(result);
    }

    @NotNull
    private String generateClassName() {
        // The combo selection wins, then the constructor entity; with neither, the base name is
        // just "ChangedListener". The current package text is passed along so generateName can
        // work against it.
        String entityRef = "";
        if (entityComboBox.getSelectedObject() != null) {
            entityRef = entityComboBox.getSelectedObject().getClassName();
        } else if (entity != null) {
            entityRef = entity.getClassName();
        }
        return generateName(packageNameField.getText(), entityRef + NAME_SUFFIX);
    }

}
