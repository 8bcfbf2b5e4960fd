/*
 * Base for actions that create or remove one module after a confirmation dialog. Subclasses supply
 * the module, the menu text and the dialog text, decide through moduleInExpectedState whether the
 * action applies, and perform the change in moduleOperation. The action is hidden everywhere when
 * that state check fails. It is enabled in the project tree only for a selected Gradle module node
 * belonging to this module, and in the studio tree for the modules section or this module's
 * settings node. It is never enabled in an editor.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSettingsSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModulesSection;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public abstract class ModuleMaintenanceAction extends CubaProjectAction {

    /**
     * Protected so subclasses can hand it to the project module manager.
     */
    protected CubaModule cubaModule;
    /**
     * Rendered as HTML in the confirmation dialog.
     */
    private String dialogMessage;

    ModuleMaintenanceAction(CubaModule cubaModule, String text, String dialogMessage) {
        super(text);
        this.cubaModule = cubaModule;
        this.dialogMessage = dialogMessage;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // The operation runs only when the user confirms; cancelling leaves the project untouched.
        if (StudioDialogManager.buildConfirmDialog(project).setTextAsHtml(dialogMessage).build().showAndGet()) {
            moduleOperation(project);
        }
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // Reads the project from the event and hides the action whenever the subclass reports the
        // module is not in the state this action needs.
        return !moduleInExpectedState(e.getProject());
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Both checks must hold: the selected node is a Gradle module and the selected file
        // belongs to cubaModule.
        return CubaActionUtil.gradleModuleNodeSelectedInTree(e) &&
                CubaActionUtil.isSelectedFileFromOneOfModules(e, project, cubaModule);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Either the whole modules section is selected, or the selected settings node reports the
        // same module as cubaModule.
        return CubaActionUtil.isOneOfNodesSelected(e, ModulesSection.class) ||
                CubaActionUtil.checkSpecifySelectedNodesBy(e, ModuleSettingsSection.class,
                        ModuleSettingsSection::getCubaModule, cubaModule);
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    /**
     * Runs only after confirmation; performs the actual change.
     */
    protected abstract void moduleOperation(Project project);

    /**
     * True when the action applies, for example the module does not yet exist for a create action.
     */
    protected abstract boolean moduleInExpectedState(Project project);
}
