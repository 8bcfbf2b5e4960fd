/*
 * Shows a single information notice when a Studio bundle newer than the running IDE is available.
 * The version list is fetched on a pooled thread, and the notice is built and shown on the event
 * dispatch thread. The notificationShown flag is read on both threads and limits each instance to
 * one notice. An ignore action records the bundle key so that later checks skip it.
 */
package com.telsaria.studio.intellij.studio;

import com.telsaria.studio.backend.ExternalConfigManager;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.text.VersionComparatorUtil;

import java.util.List;

public class StudioBundleUpdatesNotifications {
    private boolean notificationShown;
    private PluginApplicationConfigState applicationConfigState;
    private ExternalConfigManager externalConfigManager;

    public StudioBundleUpdatesNotifications() {
        applicationConfigState = PluginApplicationConfigState.getInstance();
        externalConfigManager = ExternalConfigManager.getInstance();
    }

    public static StudioBundleUpdatesNotifications getInstance() {
        return ApplicationManager.getApplication().getComponent(StudioBundleUpdatesNotifications.class);
    }

    public void showNotification(Project project) {
        // Returns at once outside CUBA Studio or once a notice has been shown, so repeated calls
        // do not fetch the list again.
        if (!Studio.isCubaStudio() || notificationShown) {
            return;
        }

        AppExecutorUtil.getAppExecutorService().execute(() -> {
            List<String> cubaBundleVersions = externalConfigManager.getStudioBundleVersions(project);
            if (cubaBundleVersions.isEmpty())
                return;

            // The last entry is treated as the latest bundle, and its first six characters form
            // the key that is compared and stored as ignored.
            String latestAvailableBundle = cubaBundleVersions.get(cubaBundleVersions.size() - 1);
            String date = latestAvailableBundle.substring(0, 6);

            // A positive result means the key ranks above the IDE's full version string.
            if (VersionComparatorUtil.compare(date, ApplicationInfo.getInstance().getFullVersion()) > 0 &&
                    !applicationConfigState.ignoredBundleVersions.contains(date)) {

                NotificationAction ignore = NotificationAction.create(AppResourceBundle.message("StudioBundleUpdateNotifications.ignoreUpdate"),
                        (anAction, notification) -> {
                            applicationConfigState.ignoredBundleVersions.add(date);
                            notification.hideBalloon();
                        });
                ApplicationManager.getApplication().invokeLater(() -> {
                    // Checked again on the event dispatch thread, because several background tasks
                    // may pass the first check before any notice is shown.
                    if (notificationShown) {
                        return;
                    }
                    CubaNotificationsManager.showNotification(AppResourceBundle.message("StudioBundleUpdateNotifications.caption"),
                            AppResourceBundle.message("StudioBundleUpdateNotifications.description", date),
                            NotificationType.INFORMATION, project, NotificationListener.URL_OPENING_LISTENER,
                            new NotificationAction[]{ignore}, true);

                    notificationShown = true;
                });
            }
        });
    }
}
