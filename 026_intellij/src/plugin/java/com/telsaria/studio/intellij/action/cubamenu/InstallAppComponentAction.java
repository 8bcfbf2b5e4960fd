/*
 * Menu action that starts installing the project as an app component through ProjectControl. The
 * visibility check reads project state on a background update thread.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class InstallAppComponentAction extends CubaProjectAction {
    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        // The action is disabled when no app component descriptor path is known, and while an
        // install is in progress, so a second install cannot be started from the menu during the
        // first.
        return ProjectFiles.getInstance(project).getAppComponentDescriptorPath() == null
                || ProjectControl.getInstance(project).isInstallingAppComponent();
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ProjectControl.getInstance(project).installAppComponent();
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
