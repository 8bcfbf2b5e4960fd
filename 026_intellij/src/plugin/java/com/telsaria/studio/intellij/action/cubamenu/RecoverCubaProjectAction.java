/*
 * Adds a menu action that restores a project whose model has not been parsed to its last stable
 * state. The update step shows the action only when a project is open, indexing is done, the model
 * is unparsed, and the recovery data has a build script or properties. Enablement then comes from
 * the base class helpers, and the action is forced off while a sync runs. The perform step checks
 * the same parse and recovery conditions again before restoring.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.CubaIcons.Tree;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.pm.StudioRecoveryProject;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class RecoverCubaProjectAction extends CubaProjectAction {
    public RecoverCubaProjectAction() {
        // The project-properties tree icon is handed to the base constructor.
        super(Tree.ProjectProperties);
    }

    @Override
    public void update (@NotNull AnActionEvent e) {
        // super.update is not called, so this method alone decides visibility and enablement.
        Project project = e.getProject();
        if (project != null && !DumbService.isDumb(project) && !StudioProject.isCubaProjectParsed(project)) {
            StudioRecoveryProject studioRecoveryProject = StudioRecoveryProject.getInstance(project);
            // The double negative reads as "has properties", so either a build script or
            // properties makes the action visible.
            if (studioRecoveryProject.hasBuildScript() || !studioRecoveryProject.hasNoProperties()) {
                e.getPresentation().setVisible(true);
                // shouldDisableEverywhere takes priority, which leaves the action visible but
                // disabled.
                if (shouldDisableEverywhere(e, project)) {
                    e.getPresentation().setEnabled(false);
                } else if(!customUpdate(e, project)) {
                    ActionPlace actionPlace = CubaActionUtil.getActionPlace(e);
                    // The state is computed for the place where the action appears and applied
                    // through that place's applier.
                    getStateApplier(e, actionPlace).accept(getActionState(e, project, actionPlace));
                    // This check comes after the applier, so a running sync overrides any enabled
                    // state set just above.
                    if (StudioProject.getInstance(project).isSyncInProgress()) {
                        e.getPresentation().setEnabled(false);
                    }
                }
            } else {
                e.getPresentation().setVisible(false);
            }
        } else {
            e.getPresentation().setVisible(false);
        }
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // Both conditions are checked again here because the project may have been parsed, or its
        // recovery data changed, between update and invocation.
        if (!StudioProject.isCubaProjectParsed(project)) {
            StudioRecoveryProject studioRecoveryProject = StudioRecoveryProject.getInstance(project);
            if (studioRecoveryProject.hasBuildScript() || !studioRecoveryProject.hasNoProperties()) {
                studioRecoveryProject.restoreToLastStableState();
            }
        }
    }
}
