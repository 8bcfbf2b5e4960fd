/*
 * Shows an information balloon suggesting a larger IDE heap, at most once per instance. It does so
 * only while both heap settings still equal the defaults coded here and the user has not
 * suppressed it. getInstance fetches the application-level component, and callers pass the project
 * the balloon attaches to. The balloon offers two actions: opening the IDE's Xmx edit dialog, or
 * setting the suppress flag in the application config state so later calls return early.
 */
package com.telsaria.studio.intellij.notify;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.diagnostic.EditXmxVMOptionDialog;
import com.intellij.diagnostic.VMOptions;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public class IdeMemorySettingsNotifications {

    private PluginApplicationConfigState applicationConfigState;

    /**
     * Per-instance guard. It is set inside the invokeLater runnable after the balloon is posted,
     * not when showNotification returns.
     */
    private boolean notificationShown;

    /**
     * Compared directly against the values VMOptions.readOption returns. Any customised value, for
     * example a heap of 2048, ends the check.
     */
    private static final int XMX_DEFAULT = 750;
    private static final int XMS_DEFAULT = 128;

    public IdeMemorySettingsNotifications() {
        this.applicationConfigState = PluginApplicationConfigState.getInstance();
    }

    public static IdeMemorySettingsNotifications getInstance() {
        return ApplicationManager.getApplication().getComponent(IdeMemorySettingsNotifications.class);
    }


    public void showNotification(Project project) {
        if (notificationShown) {
            return;
        }

        int xmx = VMOptions.readOption(VMOptions.MemoryKind.HEAP, true);
        int xms = VMOptions.readOption(VMOptions.MemoryKind.MIN_HEAP, true);

        // All three conditions must hold to continue: heap exactly 750, minimum heap exactly 128,
        // and no suppression. A heap of 751 already returns here.
        if (xmx != XMX_DEFAULT || xms != XMS_DEFAULT || applicationConfigState.suppressIdeLowMemoryNotification) {
            return;
        }
        NotificationAction suppressNotificationAction = NotificationAction.create(
                AppResourceBundle.message("IdeMemorySettingsNotifications.ignore"), (e, notification) -> {
                    // Writes the shared application config state, so later calls to this instance
                    // stop at the suppress check above.
                    applicationConfigState.suppressIdeLowMemoryNotification = true;
                    notification.hideBalloon();
                });

        NotificationAction openSettingsAction = NotificationAction.create(
                AppResourceBundle.message("IdeMemorySettingsNotifications.settings"), (e, not) -> {
                    EditXmxVMOptionDialog dialog = new EditXmxVMOptionDialog();
                    dialog.show();
                });

        // Posted with invokeLater so the balloon is created on the UI thread whatever thread the
        // caller is on.
        ApplicationManager.getApplication().invokeLater(() -> {
            CubaNotificationsManager.showNotification(
                    AppResourceBundle.message("IdeMemorySettingsNotifications.caption"),
                    AppResourceBundle.message("IdeMemorySettingsNotifications.description"),
                    NotificationType.INFORMATION,
                    project,
                    null,
                    new NotificationAction[]{openSettingsAction, suppressNotificationAction},
                    true);
            notificationShown = true;
        });
    }
}
