/*
 * Per-project listener that, after data import, shows one warning balloon when
 * PlatformVersion.checkVersionOverridden reports that the project's platform version is
 * overridden. The balloon's single action opens an info dialog showing the project's platform
 * version next to the version of its base projects group. The shown flag is per instance and is
 * set on the UI thread once the balloon is posted. There is no suppress action, so a new instance
 * can warn again.
 */
package com.telsaria.studio.intellij.notify;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PlatformVersionOverriddenNotifications implements ProjectDataImportedListener {

    private boolean versionOverriddenNotificationShown;

    /**
     * Fetched once in the constructor. getPlatformVersion is called again at each check, when the
     * message is built and when the dialog opens.
     */
    StudioProject studioProject;

    Project project;

    public PlatformVersionOverriddenNotifications(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        ProjectDataImportedListener.subscribe(project, this);
    }

    @Override
    public void projectImported() {
        showVersionOverriddenNotification();
    }

    private void showVersionOverriddenNotification() {
        // Returns early once this instance has warned, so later imports do nothing even if the
        // overridden version changes.
        if (versionOverriddenNotificationShown
                || !PlatformVersion.checkVersionOverridden(studioProject.getPlatformVersion(), studioProject)) {
            return;
        }

        NotificationAction unsetPlatformVersionDetailsAction = new NotificationAction(
                PmResourceBundle.message("VersionOverriddenWarning.details")) {

            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                Messages.showInfoMessage(project,
                        PmResourceBundle.message("VersionOverriddenWarning.message", studioProject.getPlatformVersion(),
                                Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion()),
                        PmResourceBundle.message("VersionOverriddenWarning.title"));
            }
        };

        // The message is built inside the UI-thread runnable, so it shows the platform version at
        // display time rather than at check time.
        ApplicationManager.getApplication().invokeLater(() -> {
            CubaNotificationsManager.showNotification(
                    null,
                    PmResourceBundle.message("VersionOverriddenWarning.notificationMessage", studioProject.getPlatformVersion()),
                    NotificationType.WARNING,
                    project,
                    null,
                    new NotificationAction[]{unsetPlatformVersionDetailsAction},
                    true);
            versionOverriddenNotificationShown = true;
        });
    }
}
