/*
 * Checks in the background whether a Studio bundle newer than the running IDE is available, and
 * shows at most one information notification per instance of this class. showNotification returns
 * early outside Studio or once the flag is set. It fetches the version list off the UI thread and
 * hands the display to the event dispatch thread. The persisted ignoredBundleVersions list is
 * filled by the ignore action, so later checks skip that version.
 */
package com.telsaria.studio.intellij.notify;

import com.telsaria.studio.backend.ExternalConfigManager;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.text.VersionComparatorUtil;

import java.util.List;


public class StudioBundleUpdatesNotifications {
    /**
     * Set only on the event dispatch thread, after the notification is displayed. It is read both
     * there and on the calling thread.
     */
    private boolean notificationShown;

    private PluginApplicationConfigState applicationConfigState = PluginApplicationConfigState.getInstance();
    private ExternalConfigManager externalConfigManager = ExternalConfigManager.getInstance();

    public static StudioBundleUpdatesNotifications getInstance() {
        return ApplicationManager.getApplication().getComponent(StudioBundleUpdatesNotifications.class);
    }

    public void showNotification(Project project) {
        if (!Studio.isCubaStudio() || notificationShown) {
            return;
        }

        // The version lookup runs on the pooled executor, so the caller is not blocked by it.
        AppExecutorUtil.getAppExecutorService().execute(() -> {
            List<String> studioBundleVersions = externalConfigManager.getStudioBundleVersions(project);
            if (studioBundleVersions.isEmpty()) {
                return;
            }
            String bundleVersion = studioBundleVersions.get(studioBundleVersions.size() - 1).substring(0, 6);
            String fullVersion = Studio.getIdeVersion();
            // A positive result means the bundle version is newer than the IDE version.
            if (VersionComparatorUtil.compare(bundleVersion, fullVersion) > 0
                    && !applicationConfigState.ignoredBundleVersions.contains(bundleVersion)) {
                NotificationAction ignoreAction = NotificationAction.create(AppResourceBundle.message("StudioBundleUpdateNotifications.ignoreUpdate"), (anActionEvent, notification) -> {
                    // The same six-character string is stored, so the contains check above matches
                    // it on later calls.
                    applicationConfigState.ignoredBundleVersions.add(bundleVersion);
                    notification.hideBalloon();
                });

                ApplicationManager.getApplication().invokeLater(() -> {
                    // Several background checks can pass the early test before any of them sets
                    // the flag. It is checked again here, on the event dispatch thread, so that
                    // only one notification is shown.
                    if (notificationShown) {
                        return;
                    }
                    CubaNotificationsManager.showNotification(AppResourceBundle.message("StudioBundleUpdateNotifications.caption"),
                            AppResourceBundle.message("StudioBundleUpdateNotifications.description", bundleVersion),
                            NotificationType.INFORMATION,
                            project,
                            NotificationListener.URL_OPENING_LISTENER,
                            new NotificationAction[]{ignoreAction},
                            true);

                    notificationShown = true;
                });
            }
        });
    }
}
