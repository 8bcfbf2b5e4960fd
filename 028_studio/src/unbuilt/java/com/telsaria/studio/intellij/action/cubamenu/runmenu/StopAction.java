/*
 * Menu action that stops the application. It prefers the run configuration's stoppable process and
 * falls back to a ProjectControl shutdown for a server running outside it. Both the action and its
 * enable check ignore requests while a stop is already in progress.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationHelper;
import com.intellij.execution.impl.ExecutionManagerImpl;
import com.intellij.execution.ui.RunContentDescriptor;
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
        if (CubaRunConfigurationHelper.isStopping(project))
            return;

        RunContentDescriptor stoppableDescriptor = CubaRunConfigurationHelper.getStoppableDescriptor(project);
        // A descriptor means the process belongs to the IDE run, so it is stopped through the
        // execution manager. Otherwise ProjectControl shuts the server down with a progress
        // indicator.
        if (stoppableDescriptor != null)
            ExecutionManagerImpl.stopProcess(stoppableDescriptor);
        else
            ProjectControl.getInstance(project).tryShutdownWithProgress();
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        if (CubaRunConfigurationHelper.isStopping(project))
            return false;

        // A stoppable descriptor enables the action even when ProjectControl does not report the
        // server as running.
        if (CubaRunConfigurationHelper.getStoppableDescriptor(project) != null)
            return true;

        return ProjectControl.getInstance(project).isRunning();
    }
}
