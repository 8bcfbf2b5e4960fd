/*
 * Shows an information notification offering to send anonymous usage statistics once project data
 * has been imported. The constructor subscribes the instance to import events, and each import
 * calls showNotification until it succeeds once for this instance. The notification's action opens
 * a yes/no dialog whose answer is written into the application config state held by this object.
 * That answer also sets the ignore flag, which makes every later showNotification call return
 * early.
 */
package com.telsaria.studio.intellij.notify;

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
import com.intellij.openapi.ui.Messages;

import org.jetbrains.annotations.NotNull;

public class AnonymousStatisticsNotifications implements ProjectDataImportedListener {
    /**
     * Set only after the notification was shown without an exception, so a failed attempt is
     * retried on the next import.
     */
    private volatile boolean shown;
    private Logger log = Logger.getInstance(getClass());

    Project project;
    PluginApplicationConfigState applicationConfigState;

    public AnonymousStatisticsNotifications(Project project) {
        this.project = project;
        // The config state is fetched once here, and both this class and its action change that
        // same object.
        this.applicationConfigState = PluginApplicationConfigState.getInstance().getState();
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
            // Either dialog answer sets this flag, so after the user has chosen, no further
            // notification is shown.
            if (applicationConfigState.isIgnoreStatisticsNotification()) {
                return;
            }

            SendStatisticsNotificationAction action = new SendStatisticsNotificationAction(this);
            CubaNotificationsManager.showNotification(null,
                    PmResourceBundle.message("ConfigEditorLayout.sendStatisticsNotification"),
                    NotificationType.INFORMATION, project, null, new NotificationAction[]{action}, true);

            // Reached only when showNotification returned normally, so the counter tracks shown
            // notifications, not attempts.
            applicationConfigState.notificationWasShown++;
            shown = true;
        } catch (Exception e) {
            // The exception is swallowed, so shown stays false and the project import goes on
            // unaffected.
            log.warn("Failed to show 'Sending Anonymous Usage Statistics' notification", e);
        }
    }

    static class SendStatisticsNotificationAction extends NotificationAction {
        final AnonymousStatisticsNotifications notifications;

        public SendStatisticsNotificationAction(AnonymousStatisticsNotifications notifications) {
            super(PmResourceBundle.message("ProjectNavigatorContent.updateDetails"));
            this.notifications = notifications;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {

            int result = Messages.showYesNoDialog(notifications.project,
                    PmResourceBundle.message("ConfigEditorLayout.sendStatisticsDialogDescr"),
                    PmResourceBundle.message("ConfigEditorLayout.anonymousUsageStatistics"),
                    CommonBundle.getOkButtonText(),
                    PmResourceBundle.message("ConfigEditorLayout.doNotSendStatistics"),
                    Messages.getInformationIcon());

            // Any other result, such as closing the dialog, matches neither case: the config is
            // left unchanged and the notification stays open.
            switch (result) {
                // Both YES and NO expire the notification.
                case Messages.YES:
                    notifications.applicationConfigState.sendStatistics = true;
                    notifications.applicationConfigState.ignoreAnonymousStatisticsNotification = true;
                    notification.expire();
                    break;
                case Messages.NO:
                    // Only the NO answer informs listeners on the project message bus, and it does
                    // so before the config flags change; YES publishes nothing.
                    notifications.project.getMessageBus().syncPublisher(StatisticsSettingsChangedListener.STATISTICS_SETTINGS_CHANGED_TOPIC).statisticsDisabled();

                    notifications.applicationConfigState.sendStatistics = false;
                    notifications.applicationConfigState.ignoreAnonymousStatisticsNotification = true;

                    // Confirms the opt-out to the user through a separate notification.
                    CubaNotificationsManager.showNotification(null,
                            PmResourceBundle.message("AnonymousStatisticsNotifications.studioNotSendStatistics"),
                            notifications.project);

                    notification.expire();
                    return;
            }
        }
    }
}
