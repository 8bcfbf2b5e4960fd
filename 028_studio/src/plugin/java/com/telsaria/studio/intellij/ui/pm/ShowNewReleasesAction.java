/*
 * Notification action that opens NewReleaseDialog for the notifications' project, handing it the
 * same release map this action holds.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

class ShowNewReleasesAction extends NotificationAction {

    final Map newReleaseInfo;
    final BaseProjectsUpdatesNotifications notifications;

    ShowNewReleasesAction(BaseProjectsUpdatesNotifications notifications, String text, Map newReleaseInfo) {
        super(text);

        this.notifications = notifications;
        this.newReleaseInfo = newReleaseInfo;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        // Nothing opens when the map is empty, for example after every release was ignored in an
        // earlier dialog, since the dialog removes entries from this shared map.
        if (newReleaseInfo.size() > 0) {
            NewReleaseDialog newReleaseDialog = new NewReleaseDialog(notifications, notifications.project, newReleaseInfo);
            newReleaseDialog.show();
        }
    }
}
