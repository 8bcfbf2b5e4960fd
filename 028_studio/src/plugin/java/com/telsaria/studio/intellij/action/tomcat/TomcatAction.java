/*
 * Base for actions that work on the project's Tomcat installation. doActionPerformed finds the
 * Tomcat path and application name, checks both, and only then calls the subclass's
 * tomcatActionPerformed with them. The two values come from one of two sources, depending on
 * whether the studio project has been parsed. showNotification lets subclasses report a result as
 * a balloon on the status bar.
 */
package com.telsaria.studio.intellij.action.tomcat;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.hotdeploy.HotDeployer;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class TomcatAction extends CubaProjectAction {

    public TomcatAction() {
    }

    public TomcatAction(String text, String description) {
        super(text, description);
    }

    @Override
    public void doActionPerformed(@NotNull AnActionEvent event, @NotNull Project project) {
        StudioProject studioProject = StudioProject.getInstance(project);
        ProjectState ps = PluginProjectConfig.getInstance(project).getState();

        String tomcatPath;
        String appName;
        // An unparsed studio project counts as legacy: HotDeployer resolves the path from the
        // stored setting, and the name is the stored application name. Otherwise both come from
        // the parsed project, and the name is its module prefix.
        boolean isLegacyProject = !studioProject.isCubaProjectParsed();
        if (isLegacyProject) {
            tomcatPath = HotDeployer.resolveTomcatPath(project, ps.tomcatPath);
            appName = ps.applicationName;
        }
        else {
            tomcatPath = studioProject.getTomcatPath();
            appName = studioProject.getModulePrefix();
        }

        // A blank or nonexistent path stops the action, and so does a blank name. Only legacy
        // projects get a message pointing at the settings; parsed projects stop silently.
        if (StringUtils.isBlank(tomcatPath) || !new File(tomcatPath).exists()) {
            if (isLegacyProject) {
                Messages.showInfoMessage("Please set up valid \"Tomcat path\" setting in Settings > CUBA > Project settings",
                        "Notification");
            }
        }
        else if (StringUtils.isBlank(appName)) {
            if (isLegacyProject) {
                Messages.showInfoMessage("Please set up \"Application name\" setting in Settings > CUBA > Project settings",
                        "Notification");
            }
        }
        else {
            tomcatActionPerformed(event, project, tomcatPath, appName);
        }
    }

    protected abstract void tomcatActionPerformed(@NotNull AnActionEvent e, @NotNull Project project,
                                                  String tomcatPath, String appName);

    public void showNotification(String text, Project project) {
        // Without a status bar for the project no balloon is shown; otherwise the balloon appears
        // at the bar's center, pointing right, and fades after 7500 ms.
        StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
        if (statusBar != null) {
            JBPopupFactory.getInstance()
                    .createHtmlTextBalloonBuilder(text, MessageType.INFO, null)
                    .setFadeoutTime(7500)
                    .createBalloon()
                    .show(RelativePoint.getCenterOf(statusBar.getComponent()),
                            Balloon.Position.atRight);
        }
    }
}
