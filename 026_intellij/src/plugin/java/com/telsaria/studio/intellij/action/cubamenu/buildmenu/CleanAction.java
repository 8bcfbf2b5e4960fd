/*
 * An IDE menu action that cleans the project it was invoked in, following the same pattern as the
 * assemble action but calling cleanProject on the project's ProjectControl.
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
 * Clean current project
 */
public class CleanAction extends CubaProjectAction {

    public CleanAction() {
        // Only the icon is passed to the base class.
        super(CubaIcons.Build.Clean);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project p) {
        // The control is fetched for the project from the event each time, so with several
        // projects open only that one is cleaned.
        ProjectControl.getInstance(p).cleanProject();
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Update checks for this action run on the event dispatch thread.
        return ActionUpdateThread.EDT;
    }
}
