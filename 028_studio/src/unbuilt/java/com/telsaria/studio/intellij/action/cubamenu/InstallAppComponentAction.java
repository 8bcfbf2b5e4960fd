/*
 * Asks ProjectControl to install the project as an app component. The action is disabled
 * everywhere when the project has no app component descriptor path, or while an install is already
 * running, so a second install cannot start during the first.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class InstallAppComponentAction extends CubaProjectAction {

    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        return ProjectFiles.getInstance(project).getAppComponentDescriptorPath() == null ||
                ProjectControl.getInstance(project).isInstallingAppComponent();
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ProjectControl.getInstance(project).installAppComponent();
    }
}
