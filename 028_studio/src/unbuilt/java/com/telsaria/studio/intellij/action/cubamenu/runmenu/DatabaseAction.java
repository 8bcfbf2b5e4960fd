/*
 * Base for database menu actions. Each subclass passes a caption, an icon and a per-project task,
 * and this class runs that task when the action fires. The action is enabled only while the
 * application is neither running nor starting.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class DatabaseAction extends CubaProjectAction {

    /**
     * The task supplied by the subclass, called with the current project on every invocation.
     */
    private final Consumer<Project> dbTask;

    public DatabaseAction(String caption, Icon icon, Consumer<Project> dbTask) {
        super(caption, icon);
        this.dbTask = dbTask;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        dbTask.accept(project);
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        return !ProjectControl.getInstance(project).isRunningOrStarting();
    }

    /**
     * Delegating here keeps action search and the main menu in step on the same
     * running-or-starting rule.
     */
    @Override
    protected boolean isEnabledInActionSearch(@NotNull AnActionEvent e, @NotNull Project project) {
        return isEnabledInMainMenu(e, project);
    }
}
