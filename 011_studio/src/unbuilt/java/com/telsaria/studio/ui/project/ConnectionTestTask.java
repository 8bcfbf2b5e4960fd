/*
 * Background job that tries a JDBC connection with the given URL and properties and reports the
 * outcome as a tray notification through the listener's page. The connection is closed as soon as
 * it opens. The executor passed in is shut down in finally on both the success and the failure
 * path, so each single-thread executor created by TestConnectionClickListener ends after running
 * this one task.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.model.DatabaseConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

class ConnectionTestTask implements Runnable {
    final DatabaseConnection connectionInfo;
    final Properties properties;
    final ExecutorService executor;
    final TestConnectionClickListener clickListener;

    ConnectionTestTask(TestConnectionClickListener clickListener, DatabaseConnection connectionInfo, Properties properties, ExecutorService executor) {
        this.clickListener = clickListener;
        this.connectionInfo = connectionInfo;
        this.properties = properties;
        this.executor = executor;
    }

    @Override
    public void run() {
        try (Connection connection = DriverManager.getConnection(connectionInfo.getUrl(), properties)) {
            clickListener.page.app.showTrayNotification("Connection successful");
        } catch (SQLException e) {
            // On failure the driver's SQLException message becomes the notification's description.
            clickListener.page.app.showTrayNotificationWithDescription("Connection failed", e.getMessage());
        } finally {
            executor.shutdown();
        }
    }
}
