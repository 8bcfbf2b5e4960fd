/*
 * Offers an IDE restart after driver changes, either as a notification or as a yes/no dialog, and
 * both paths end in the same restart call on the application. The notification is skipped when the
 * drivers manager reports no restart is required. The dialog does not check this itself, and the
 * settings page calls it only after its own check.
 */
package com.telsaria.studio.intellij.ui.settings.dbdrivers;

import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.msg.DbDriversBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.ide.IdeBundle;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import org.jetbrains.annotations.Nullable;

public class DbDriversUiUtils {

    public static void showIdeRestartNotificationIfRequired(@Nullable Project project) {
        DbDriversManager dbDriversManager = DbDriversManager.getInstance();
        if (!dbDriversManager.isRestartRequired()) {
            return;
        }

        String title = DbDriversBundle.message("IdeRestartRequired.notification.title");
        String text = DbDriversBundle.message("IdeRestartRequired.notification.text");

        // Acting on the notification first expires it, so it cannot fire twice, and then restarts
        // the IDE.
        NotificationListener listener = (notification, event) -> {
            notification.expire();
            ((ApplicationImpl) ApplicationManagerEx.getApplicationEx()).restart(true);
        };

        CubaNotificationsManager.showNotification(
                title,
                text,
                NotificationType.INFORMATION,
                project,
                listener,
                true
        );
    }

    public static void showIdeRestartRequiredDialog() {
        int result = Messages.showYesNoDialog(
                DbDriversBundle.message("IdeRestartRequired.dialog.text"),
                DbDriversBundle.message("IdeRestartRequired.dialog.title"),
                IdeBundle.message("ide.restart.action"), IdeBundle.message("ide.postpone.action"),
                Messages.getQuestionIcon()
        );
        // Only the Restart answer restarts; any other answer leaves the IDE running.
        if (result == Messages.YES) {
            ((ApplicationImpl) ApplicationManagerEx.getApplicationEx()).restart(true);
        }
    }
}
