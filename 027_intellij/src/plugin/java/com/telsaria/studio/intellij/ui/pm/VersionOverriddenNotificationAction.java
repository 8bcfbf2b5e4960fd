/*
 * Shows a dialog from a notification link that puts the project's platform version beside the
 * version of its base projects group. The values are read from the shared notifications object
 * only when the link is clicked.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.CommonBundle;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Details link of the overridden platform version notification: shows the project's platform
 * version beside its base projects group version.
 */
class VersionOverriddenNotificationAction extends NotificationAction {

    /**
     * Supplies the project that owns the dialog and the studio project whose two versions are
     * compared.
     */
    final BaseProjectsUpdatesNotifications notifications;

    VersionOverriddenNotificationAction(BaseProjectsUpdatesNotifications notifications, String text) {
        super(text);

        this.notifications = notifications;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        // requireNonNull throws NullPointerException when the project has no base projects group,
        // so no dialog opens in that case. The cancel button carries the standard OK label.
        StudioDialogManager.buildMultipleActionsDialog(notifications.project)
                .setTitle(PmResourceBundle.message("VersionOverriddenWarning.title"))
                .setText(PmResourceBundle.message("VersionOverriddenWarning.message",
                        notifications.studioProject.getPlatformVersion(),
                        Objects.requireNonNull(notifications.studioProject.getBaseProjectsGroup()).getVersion()))
                .setCustomCancelButtonText(CommonBundle.getOkButtonText())
                .build().show();
    }
}
