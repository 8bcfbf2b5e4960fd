/*
 * Reacts to the database-properties-loaded event. When the IDE has no data sources, it registers
 * one from the studio project's main data store and shows a notification with Configure and Ignore
 * actions. The notified flag ends the work for this instance after the first completed check. The
 * application setting dataSourceDetectorEnabled, which Ignore clears, makes every later event
 * return early.
 */
package com.telsaria.studio.intellij.database;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.DbPropertiesLoadedListener;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.database.DatabaseNotifications;
import com.intellij.database.Dbms;
import com.intellij.database.autoconfig.DataSourceRegistry;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Checks if there are any data sources found in IDEA application.
 * If not - creates one using its studioProject properties and offers it in a notification.
 */
public class DataSourceDetector implements DbPropertiesLoadedListener, ProjectComponent {

    /**
     * Name given to the generated data source.
     */
    public static final String MAIN_DATASOURCE = "Main Datasource";

    private final Project project;

    private final StudioProject studioProject;

    /**
     * Set once existing data sources are found or the notification has been shown, and never reset
     * afterwards. It stays false while the detector is disabled, so turning it back on lets a
     * later event proceed.
     */
    private boolean notified = false;

    public DataSourceDetector(Project project, StudioProject studioProject) {
        this.project = project;
        this.studioProject = studioProject;

        // Subscribing in the constructor means events are handled from the moment the component
        // exists.
        MessageBusConnection connection = project.getMessageBus().connect();
        connection.subscribe(DB_PROPERTIES_LOADED_TOPIC, this);
    }

    @Override
    public void dbPropertiesLoaded() {
        if (notified) {
            return;
        }
        PluginApplicationConfigState appState = PluginApplicationConfigState.getInstance();
        if (!appState.dataSourceDetectorEnabled) {
            return;
        }
        DbPsiFacade dbPsiFacade = DbPsiFacade.getInstance(project);
        List<DbDataSource> dataSources = dbPsiFacade.getDataSources();
        if (!dataSources.isEmpty()) {
            //Already exist configured data sources - nothing to do here
            notified = true;
            return;
        }

        //Create new one
        DataSourceRegistry registry = new DataSourceRegistry(project);
        com.intellij.database.autoconfig.DataSourceDetector.Builder builder = registry.getBuilder();

        // The main store's URL serves both as the driver hint, through Dbms.fromString, and as the
        // connection URL.
        DbProperties dbProperties = studioProject.getMainDataStore().getDbProperties();
        builder.withName(MAIN_DATASOURCE);
        builder.driver(Dbms.fromString(dbProperties.getUrl()));
        builder.withUser(dbProperties.getUser());
        builder.withPassword(dbProperties.getPassword());
        builder.withUrl(dbProperties.getUrl());
        // The Configure action below captures this same registry, so its dialog works on the entry
        // built here.
        builder.commit();

        NotificationAction configureAction = new NotificationAction("Configure") {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                // The notification expires only when showDialog returns true; otherwise it stays
                // so the user can try again.
                if (registry.showDialog()) {
                    notification.expire();
                }
            }
        };

        NotificationAction ignoreAction = new NotificationAction("Ignore") {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                // Because this is application state, later events in any project stop at the
                // enabled check.
                appState.dataSourceDetectorEnabled = false;
                notification.expire();
            }
        };

        DatabaseNotifications.DATABASE_DETECTION_GROUP
                .createNotification("CUBA Data Sources Detected", "Connection properties are detected.", NotificationType.INFORMATION, null)
                .addAction(configureAction)
                .addAction(ignoreAction)
                .notify(project);
        // Set only after the notification is shown, so each instance notifies at most once.
        notified = true;
    }
}
