/*
 * Notification action that opens a two-button dialog about anonymous usage statistics and records
 * the answer in the application config state of the AnonymousStatisticsNotifications it was
 * created for.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.stat.StatManager;
import com.intellij.CommonBundle;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.DialogWrapper;

import org.jetbrains.annotations.NotNull;

class SendStatisticsNotificationAction extends NotificationAction {

    final AnonymousStatisticsNotifications notifications;

    public SendStatisticsNotificationAction(AnonymousStatisticsNotifications notifications) {
        super(PmResourceBundle.message("ProjectNavigatorContent.updateDetails"));
        this.notifications = notifications;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        // OK maps to OK_EXIT_CODE and the do-not-send button maps to NEXT_USER_EXIT_CODE. Any
        // other exit code, such as closing the dialog, changes nothing and leaves the notification
        // open.
        int code = new SendStatisticsDialogBuilder(this, notifications.project)
                .setTitle(PmResourceBundle.message("ConfigEditorLayout.anonymousUsageStatistics"))
                .setTextAsHtml(PmResourceBundle.message("ConfigEditorLayout.sendStatisticsDialogDescr"))
                .addAction(CommonBundle.getOkButtonText(), DialogWrapper.OK_EXIT_CODE)
                .addAction(PmResourceBundle.message("ConfigEditorLayout.doNotSendStatistics"), DialogWrapper.NEXT_USER_EXIT_CODE)
                .build()
                .showAndGetExitCode();

        if (code == DialogWrapper.OK_EXIT_CODE) {
            // Agreeing turns sending on and sets the ignore flag in the same state object.
            notifications.applicationConfigState.sendStatistics = true;
            notifications.applicationConfigState.ignoreAnonymousStatisticsNotification = true;
            notification.expire();
        } else if (code == DialogWrapper.NEXT_USER_EXIT_CODE) {
            // StatManager is told about the refusal before sendStatistics is set false. A second
            // notification then reports the choice to the user.
            StatManager.getInstance(notifications.project).onDoNotSendStatistics();
            notifications.applicationConfigState.sendStatistics = false;
            notifications.applicationConfigState.ignoreAnonymousStatisticsNotification = true;

            CubaNotificationsManager.showNotification(null,
                    PmResourceBundle.message("AnonymousStatisticsNotifications.studioNotSendStatistics"), notifications.project);

            // Both answers expire the notification.
            notification.expire();
        }
    }
}
