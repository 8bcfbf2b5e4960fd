/*
 * An IDE menu action that builds the project it was invoked in by handing the Project received in
 * doActionPerformed to that project's ProjectControl and asking it to build.
 */
package com.telsaria.studio.intellij.action.cubamenu.buildmenu;

import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Assemble current Cuba-project
 */
public class AssembleAction extends CubaProjectAction {

    public AssembleAction() {
        super(CubaIcons.Build.Assemble);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project p) {
        // The control is looked up for the given project on every invocation rather than kept in a
        // field, so the action holds no per-project state.
        ProjectControl.getInstance(p).buildProject();
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Tells the IntelliJ platform to run this action's update checks on the event dispatch
        // thread.
        return ActionUpdateThread.EDT;
    }
}
