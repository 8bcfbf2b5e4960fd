/*
 * Shows a one-off informational notification about anonymous usage statistics after project data
 * is imported, with a SendStatisticsNotificationAction that reads this object's project and config
 * state. The constructor subscribes the object to import events, and each import calls
 * showNotification until one show succeeds.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

public class AnonymousStatisticsNotifications implements ProjectDataImportedListener {

    Project project;
    PluginApplicationConfigState applicationConfigState;

    /**
     * Set only after a successful show. An import that finds the ignore flag set, or that hits an
     * exception, leaves it false, so the next import tries again.
     */
    private volatile boolean shown;

    private Logger log = Logger.getInstance(getClass());

    public AnonymousStatisticsNotifications(Project project, PluginApplicationConfigState applicationConfigState) {
        this.project = project;
        this.applicationConfigState = applicationConfigState;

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

            if (applicationConfigState.isIgnoreStatisticsNotification())
                return;

            NotificationAction action = new SendStatisticsNotificationAction(this);

            CubaNotificationsManager.showNotification(null,
                    PmResourceBundle.message("ConfigEditorLayout.sendStatisticsNotification"), NotificationType.INFORMATION,
                    project, null, new NotificationAction[]{action}, true);

            // Counter kept in the application config state; it grows by one for each successful
            // show.
            applicationConfigState.notificationWasShown++;

            shown = true;
        } catch (Exception e) {
            log.warn("Failed to show 'Sending Anonymous Usage Statistics' notification", e);
        }
    }
}
