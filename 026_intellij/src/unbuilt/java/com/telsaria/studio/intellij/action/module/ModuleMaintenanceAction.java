/*
 * Base for module actions that ask for confirmation and then run a module operation.
 * `doActionPerformed` shows an OK/Cancel dialog and calls the subclass's `moduleOperation` only
 * when the user confirms. The subclass's `moduleInExpectedState` controls visibility: the action
 * is hidden wherever it returns false. Enablement depends on where the action is invoked. It needs
 * a selection tied to `cubaModule` or a section node in one of the two trees, and it is always
 * disabled in the editor.
 */
package com.telsaria.studio.intellij.action.module;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSourcesSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ProjectSection;
import com.telsaria.studio.intellij.ui.cubatree.project.SourcesSection;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public abstract class ModuleMaintenanceAction extends CubaProjectAction {

    /**
     * Module this action works on; the project-tree and Cuba-tree checks compare selections
     * against it, and subclasses can read it for their operation.
     */
    protected CubaModule cubaModule;

    private String dialogMessage;
    /**
     * Stays null unless the four-argument constructor is used, in which case it replaces the
     * bundle's default confirmation title.
     */
    private String customTitle;

    ModuleMaintenanceAction(CubaModule cubaModule,
                            String text,
                            String dialogMessage) {
        super(text);
        this.cubaModule = cubaModule;
        this.dialogMessage = dialogMessage;
    }

    ModuleMaintenanceAction(CubaModule cubaModule,
                            String text,
                            String dialogMessage,
                            String dialogTitle) {
        this(cubaModule, text, dialogMessage);
        this.customTitle = dialogTitle;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // Only a result of 0, the OK button, runs the operation; Cancel or closing the dialog
        // gives a different value and nothing happens.
        int choice = Messages.showOkCancelDialog(project, dialogMessage,
                StringUtil.notNullize(customTitle, AppResourceBundle.message("ConfirmDialog.title")),
                "OK", "Cancel", Messages.getInformationIcon());
        if (0 == choice) {
            moduleOperation(project);
        }
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // Reads the project from the event rather than the `project` parameter, then hides the
        // action whenever the subclass reports the module is not in the state the operation
        // expects.
        return !moduleInExpectedState(e.getProject());
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Both checks must hold: a Gradle module node is selected and the selected file belongs to
        // this action's module.
        return CubaActionUtil.gradleModuleNodeSelectedInTree(e)
                && CubaActionUtil.isSelectedFileFromOneOfModules(e, project, cubaModule);
    }

    /**
     * @return {@code true} if the sources or project section, or the sources section of this module,
     * is selected in Cuba project tree
     */
    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, SourcesSection.class, ProjectSection.class)
                ||  CubaActionUtil.checkSpecifySelectedNodesBy(e,
                ModuleSourcesSection.class, ModuleSourcesSection::getCubaModule, cubaModule);
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return false;
    }

    /**
     * Runs only after the user confirms the dialog.
     */
    protected abstract void moduleOperation(Project project);

    protected abstract boolean moduleInExpectedState(Project project);

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update checks run on a background thread, so the enablement and visibility checks above
        // are evaluated off the UI thread.
        return ActionUpdateThread.BGT;
    }
}
