/*
 * Starts or restarts the application through the IDE run configuration named "CUBA Application".
 * If ProjectControl reports the application running while that configuration does not (running
 * detached), it first shuts it down with progress and gives up if shutdown returns false. It then
 * restarts the run profile with the default Run executor on the active execution target. It hands
 * over the current process handler, if any, so an existing run of the configuration is replaced.
 * The presentation switches between the start and restart icon and caption by running state. It is
 * disabled while a project sync is in progress or the configuration is starting.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationHelper;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.ExecutionTargetManager;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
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
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        // A detached instance is shut down before launching. A false result skips the launch and
        // leaves that instance running.
        if (isRunningDetached(project)) {
            boolean result = ProjectControl.getInstance(project).tryShutdownWithProgress();
            if (!result)
                return;
        }

        RunManager runManager = RunManager.getInstance(project);
        // The lookup is by exact name. If no configuration has this name, the action does nothing
        // and shows no message.
        RunnerAndConfigurationSettings settings = runManager.findConfigurationByName("CUBA Application");
        if (settings == null)
            return;

        // This is null when the configuration has no run content yet, and then a null process
        // handler is passed to the restart.
        RunContentDescriptor descriptor = CubaRunConfigurationHelper.getRunContentDescriptor(project);

        Executor executor = DefaultRunExecutor.getRunExecutorInstance();
        ExecutionManager executionManager = ExecutionManager.getInstance(project);
        ExecutionTarget target = ExecutionTargetManager.getActiveTarget(project);
        executionManager.restartRunProfile(
                project, executor, target, settings,
                descriptor == null ? null : descriptor.getProcessHandler());
    }

    @Override
    protected boolean customUpdate(@NotNull AnActionEvent e, @NotNull Project project) {
        Presentation presentation = e.getPresentation();

        presentation.setIcon(getIcon(project));

        presentation.setText(getCaption(project));

        // Running is not a reason to disable: a running application keeps the action enabled as
        // restart.
        boolean disabled = StudioProject.getInstance(project).isSyncInProgress() ||
                isStarting(project);
        presentation.setEnabled(!disabled);
        return true;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update runs on the event dispatch thread, unlike the background update used by
        // DatabaseAction.
        return ActionUpdateThread.EDT;
    }

    private boolean isStarting(Project project) {
        return CubaRunConfigurationHelper.isStarting(project);
    }

    private boolean isRunning(Project project) {
        // The application counts as running if either the run configuration or ProjectControl says
        // so, which covers both launch paths.
        return CubaRunConfigurationHelper.isRunning(project) || ProjectControl.getInstance(project).isRunning();
    }

    private boolean isRunningDetached(Project project) {
        // Configuration not running but ProjectControl running gives true. If both report running,
        // this is false, so the existing process is replaced through restartRunProfile instead of
        // a separate shutdown.
        return !CubaRunConfigurationHelper.isRunning(project) && ProjectControl.getInstance(project).isRunning();
    }

    private Icon getIcon(Project project) {
        // Icon and caption use the same running check, so they always switch together.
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
