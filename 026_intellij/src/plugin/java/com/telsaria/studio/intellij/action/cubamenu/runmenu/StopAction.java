/*
 * Stops the application by the path it was started with. A stoppable run descriptor from the run
 * configuration has its process stopped. Otherwise ProjectControl is asked to shut down with
 * progress. Enablement follows the same order: disabled while a stop is already in progress,
 * enabled when a stoppable descriptor exists, and otherwise enabled only if ProjectControl reports
 * the application running.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationHelper;
import com.intellij.execution.impl.ExecutionManagerImpl;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class StopAction extends CubaProjectAction {
    public static final String ID = "stop";

    public StopAction() {
        super(AppResourceBundle.message("ToolsPanel.stop"), CubaIcons.Menu.StopApplicationServer);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // A repeated click while the configuration is still stopping is ignored.
        if (CubaRunConfigurationHelper.isStopping(project))
            return;

        RunContentDescriptor descriptor = CubaRunConfigurationHelper.getStoppableDescriptor(project);
        if (descriptor != null) {
            ExecutionManagerImpl.stopProcess(descriptor);
        } else {
            // The boolean result of the shutdown is not checked here, unlike in StartAction.
            ProjectControl.getInstance(project).tryShutdownWithProgress();
        }
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        if (CubaRunConfigurationHelper.isStopping(project))
            return false;

        // The same descriptor lookup as in doActionPerformed, so the action is enabled exactly
        // when one of the two stop paths has something to stop.
        RunContentDescriptor descriptor = CubaRunConfigurationHelper.getStoppableDescriptor(project);
        if (descriptor != null) {
            return true;
        } else {
            return ProjectControl.getInstance(project).isRunning();
        }
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
