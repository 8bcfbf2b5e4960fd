/*
 * Listens for database properties being loaded; the first time, it registers a data source for the
 * main data store and shows a notification offering to configure or ignore it. The notified flag
 * limits this to one time per instance. If the project already has data sources, the flag is set
 * without creating one. When the detector is disabled in application settings, the method returns
 * without setting the flag, so a later load checks the setting again.
 */
package com.telsaria.studio.intellij.database;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.DbPropertiesLoadedListener;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.database.DatabaseNotifications;
import com.intellij.database.Dbms;
import com.intellij.database.autoconfig.DataSourceRegistry;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class DataSourceDetector implements DbPropertiesLoadedListener {
    public static final String MAIN_DATASOURCE = "Main Datasource";

    private final Project project;
    private final StudioProject studioProject;
    /**
     * Never reset once set, so a second properties load does nothing.
     */
    private boolean notified = false;

    public DataSourceDetector(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
    }

    @Override
    public void dbPropertiesLoaded() {
        if (notified) {
            return;
        }

        PluginApplicationConfigState applicationConfigState = PluginApplicationConfigState.getInstance();
        if (!applicationConfigState.dataSourceDetectorEnabled) {
            return;
        }

        DbPsiFacade facade = DbPsiFacade.getInstance(project);
        if (!facade.getDataSources().isEmpty()) {
            notified = true;
            return;
        }

        // The registry is captured by the Configure action, so the dialog later shows the entry
        // committed here.
        DataSourceRegistry registry = new DataSourceRegistry(project);
        com.intellij.database.autoconfig.DataSourceDetector.Builder builder = registry.getBuilder();

        DbProperties mainDbProperties = studioProject.getMainDataStore().getDbProperties();
        builder.withName(MAIN_DATASOURCE);
        // The DBMS is chosen from the JDBC URL string, which is also used as the connection URL.
        builder.driver(Dbms.fromString(mainDbProperties.getUrl()));
        builder.withUser(mainDbProperties.getUser());
        builder.withPassword(mainDbProperties.getPassword());
        builder.withUrl(mainDbProperties.getUrl());

        // Commits the entry before the notification appears; Configure only opens the dialog on
        // what is already registered.
        builder.commit();

        NotificationAction configureNotification = new NotificationAction("Configure") {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                registry.showDialog();
                notification.expire();
            }
        };

        NotificationAction ignoreNotification = new NotificationAction("Ignore") {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                // This switches off the application-wide setting, so the detector stops acting in
                // every project, not only this one.
                applicationConfigState.dataSourceDetectorEnabled = false;
                notification.expire();
            }
        };

        DatabaseNotifications.DATABASE_DETECTION_GROUP.createNotification(
                "CUBA Data Sources Detected",
                "Connection properties are detected.", NotificationType.INFORMATION, null)
                    .addAction(configureNotification)
                    .addAction(ignoreNotification)
                    .notify(project);

        notified = true;
    }
}
