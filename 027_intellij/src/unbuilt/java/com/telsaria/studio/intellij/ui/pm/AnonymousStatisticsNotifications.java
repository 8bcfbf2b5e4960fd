/*
 * On project import, shows a notification inviting the user to decide about anonymous usage
 * statistics, unless the application state says to ignore it. The notification's action opens a
 * dialog whose exit code either enables or disables statistics. Either answer also sets
 * ignoreAnonymousStatisticsNotification and expires the notification. A per-instance flag stops
 * this project from showing the notification again after a successful display.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.events.StatisticsSettingsChangedListener;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.CommonBundle;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class AnonymousStatisticsNotifications implements ProjectDataImportedListener {
    private Logger log = Logger.getInstance(getClass());
    /**
     * Set only after the notification was actually shown. An early return or an exception leaves
     * it false, so every later import checks again.
     */
    private volatile boolean shown;

    Project project;
    PluginApplicationConfigState applicationConfigState;

    public AnonymousStatisticsNotifications(Project project) {
        this.project = project;
        applicationConfigState = PluginApplicationConfigState.getInstance().getState();
        ProjectDataImportedListener.subscribe(project, this);
    }

    @Override
    public void projectImported() {
        if (!shown) {
            showNotification();
        }
    }

    private void showNotification() {
        try {
            // Returns before the flag is set, so the setting is re-read on the next import.
            if (applicationConfigState.isIgnoreStatisticsNotification()) {
                return;
            }

            SendStatisticsNotificationAction sendStatisticsNotificationAction =
                    new SendStatisticsNotificationAction();

            CubaNotificationsManager.showNotification(
                    null,
                    PmResourceBundle.message("ConfigEditorLayout.sendStatisticsNotification"),
                    NotificationType.INFORMATION,
                    project,
                    null,
                    new NotificationAction[] {sendStatisticsNotificationAction},
                    true
            );
            // An application-wide counter, so it counts displays across all projects.
            applicationConfigState.notificationWasShown++;
            shown = true;

        } catch (Exception e) {
            log.warn("Failed to show 'Sending Anonymous Usage Statistics' notification", e);
        }
    }

    /**
     * Inner class, so it reads and writes the outer project and application state.
     */
    class SendStatisticsNotificationAction extends NotificationAction {

        public SendStatisticsNotificationAction() {
            super(PmResourceBundle.message("ProjectNavigatorContent.updateDetails"));
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
            // 0 means OK and 2 means do not send. Any other exit code, such as closing the dialog,
            // changes no setting and leaves the notification open.
            int exitCode = new SendStatisticsDialogBuilder(project)
                    .setTitle(PmResourceBundle.message("ConfigEditorLayout.anonymousUsageStatistics"))
                    .setTextAsHtml(PmResourceBundle.message("ConfigEditorLayout.sendStatisticsDialogDescr"))
                    .addAction(CommonBundle.getOkButtonText(), 0)
                    .addAction(PmResourceBundle.message("ConfigEditorLayout.doNotSendStatistics"), 2)
                    .build()
                    .showAndGetExitCode();

            if (exitCode == 0) {
                applicationConfigState.sendStatistics = true;
                applicationConfigState.ignoreAnonymousStatisticsNotification = true;
                notification.expire();
            } else if (exitCode == 2) { // Do not send statistics
                // syncPublisher delivers statisticsDisabled to project subscribers before the
                // state fields below are updated.
                project.getMessageBus()
                        .syncPublisher(StatisticsSettingsChangedListener.STATISTICS_SETTINGS_CHANGED_TOPIC)
                        .statisticsDisabled();
                applicationConfigState.sendStatistics = false;
                applicationConfigState.ignoreAnonymousStatisticsNotification = true;
                // Confirms the refusal to the user with a separate notification.
                CubaNotificationsManager.showNotification(
                        null,
                        PmResourceBundle.message("AnonymousStatisticsNotifications.studioNotSendStatistics"),
                        project);
                // Both answers expire the notification.
                notification.expire();
            }
        }
    }
}
