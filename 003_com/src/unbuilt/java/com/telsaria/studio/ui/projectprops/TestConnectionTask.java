/*
 * Opens a JDBC connection with the given URL and properties on the executor's thread, then reports
 * success, or failure with the SQLException message, through an app notification. The
 * try-with-resources block closes the connection as soon as it has opened. The finally block shuts
 * down the executor whether the attempt succeeds or fails, so each executor serves exactly one
 * test.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.DbProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

class TestConnectionTask implements Runnable {
    final DbProperties connectionModel;
    final Properties connectionProperties;
    final ExecutorService executor;
    final TestConnectionClickListener listener;

    TestConnectionTask(TestConnectionClickListener listener, DbProperties connectionModel,
                       Properties connectionProperties, ExecutorService executor) {
        this.listener = listener;
        this.connectionModel = connectionModel;
        this.connectionProperties = connectionProperties;
        this.executor = executor;
    }

    @Override
    public void run() {
        try (Connection connection = DriverManager.getConnection(connectionModel.getUrl(),
              connectionProperties)) {
            listener.dbComponents.app.showWrapNotification("Connection successful");
        } catch (SQLException e) {
            listener.dbComponents.app.showWrapNotification("Connection failed", e.getMessage());
        } finally {
            executor.shutdown();
        }
    }
}
