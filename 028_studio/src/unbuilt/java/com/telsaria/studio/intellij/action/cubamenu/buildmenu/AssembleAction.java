/*
 * Menu action that triggers a project build through ProjectControl when invoked. It passes only an
 * icon to the superclass and overrides no availability check, so it relies on the inherited enable
 * logic.
 */
package com.telsaria.studio.intellij.action.cubamenu.buildmenu;

import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class AssembleAction extends CubaProjectAction {

    public AssembleAction() {
        super(CubaIcons.Build.Assemble);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ProjectControl.getInstance(project).buildProject();
    }
}
