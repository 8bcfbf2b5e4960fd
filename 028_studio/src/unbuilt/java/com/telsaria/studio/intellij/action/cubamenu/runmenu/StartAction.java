/*
 * Menu action that starts the application through a named IDE run configuration, or restarts it
 * when it is already running. A server running outside that configuration is shut down first. The
 * update step switches the icon and caption between start and restart according to isRunning. It
 * also disables the action during project sync or while the configuration is starting. Launching
 * goes through ExecutionManager.restartRunProfile, which is given the current process handler when
 * there is one.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationHelper;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ExecutionTargetManager;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class StartAction extends CubaProjectAction {

    public StartAction() {
        super(AppResourceBundle.message("ToolsPanel.start"), CubaIcons.Menu.StartApplicationServer);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent event, @NotNull Project project) {
        // a server running outside of the run configuration has to be shut down first
        if (isRunningDetached(project)) {
            // If the detached server cannot be shut down, the start is abandoned rather than
            // launching a second server alongside it.
            if (!ProjectControl.getInstance(project).tryShutdownWithProgress())
                return;
        }

        RunnerAndConfigurationSettings configuration =
                RunManager.getInstance(project).findConfigurationByName("CUBA Application");
        // Without the named run configuration there is nothing to launch, so the action quietly
        // does nothing.
        if (configuration == null) return;

        Executor executor = DefaultRunExecutor.getRunExecutorInstance();
        // When a current run descriptor is present, it supplies the process handler that
        // restartRunProfile replaces. Null means a fresh start with no process to replace.
        RunContentDescriptor stoppableDescriptor = CubaRunConfigurationHelper.getRunContentDescriptor(project);
        ExecutionManager
                .getInstance(project)
                .restartRunProfile(
                        project,
                        executor,
                        ExecutionTargetManager.getActiveTarget(project),
                        configuration,
                        stoppableDescriptor == null ? null : stoppableDescriptor.getProcessHandler()
                );
    }

    @Override
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        Presentation presentation = e.getPresentation();
        presentation.setIcon(getIcon(project));
        presentation.setText(getCaption(project));
        presentation.setEnabled(
                !StudioProject.getInstance(project).isSyncInProgress() &&
                        !isStarting(project)
        );
        return true;
    }

    private boolean isStarting(Project project) {
        return CubaRunConfigurationHelper.isStarting(project);
    }

    private boolean isRunning(Project project) {
        // Either source counts as running: the run configuration's own process, or a server that
        // ProjectControl knows about, such as one started detached.
        return CubaRunConfigurationHelper.isRunning(project) || ProjectControl.getInstance(project).isRunning();
    }

    private boolean isRunningDetached(Project project) {
        // True only when ProjectControl reports a server running while the run configuration has
        // no running process, meaning the server was launched outside that configuration.
        return !CubaRunConfigurationHelper.isRunning(project) && ProjectControl.getInstance(project).isRunning();
    }

    private Icon getIcon(Project project) {
        // For example, a detached server makes isRunning true, so the restart icon shows even
        // though the run configuration itself is idle.
        if (!isRunning(project))
            return CubaIcons.Menu.StartApplicationServer;
        else
            return CubaIcons.Menu.RestartApplicationServer;
    }

    private String getCaption(Project project) {
        if (!isRunning(project))
            return AppResourceBundle.message("ToolsPanel.start");
        else
            return AppResourceBundle.message("ToolsPanel.restart");
    }
}
