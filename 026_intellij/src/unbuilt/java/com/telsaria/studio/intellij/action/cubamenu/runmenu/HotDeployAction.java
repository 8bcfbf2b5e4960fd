/*
 * Asks ProjectControl to hot-deploy the project, passing a callback that receives an error
 * message. Errors are reported the same way as for deploy: after the focus data context resolves,
 * an error notification is posted on the event dispatch thread to the deploy tab, titled with the
 * newContextXml message and offering the run console action. The action applies only to a running
 * application. It is also disabled on platform 7.2 and later when the project state enables hot
 * deploy of compiled classes.
 */
package com.telsaria.studio.intellij.action.cubamenu.runmenu;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.toolwindow.ToolWindowNotification;
import com.telsaria.studio.intellij.toolwindow.ToolsPanel;
import com.intellij.ide.DataManager;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.EmptyAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class HotDeployAction extends CubaProjectAction {
    public HotDeployAction() {
        // Only an icon is passed, so this constructor sets no caption.
        super(CubaIcons.Build.HotDeploy);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ProjectControl projectControl = ProjectControl.getInstance(project);
        // The notification title comes from the newContextXml message, not from a hot-deploy
        // caption.
        projectControl.hotdeployProject(errorMsg ->
                DataManager.getInstance().getDataContextFromFocusAsync().onSuccess(context ->
                        ApplicationManager.getApplication().invokeLater(() ->
                            Notifications.Bus.notify(new ToolWindowNotification(
                                ToolsPanel.DEPLOY_TAB,
                                AppResourceBundle.message("ToolsPanel.newContextXml"),
                                errorMsg,
                                NotificationType.ERROR,
                                EmptyAction.wrap(ShowRunConsoleAction.getInstance())
                            ), project)
                        )));
    }

    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        PluginProjectConfig projectConfig = PluginProjectConfig.getInstance(project);
        ProjectState state = projectConfig.getState();
        // Example: if the application is running on platform 7.2+ with hotDeployCompiledClasses
        // true, the result is true (disabled). If the flag is false, the result is false
        // (enabled). If the application is not running, the result is true whatever the platform.
        return !ProjectControl.getInstance(project).isRunning() ||
                (PlatformVersion.platform_7_2_plus(project) && state.hotDeployCompiledClasses);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
