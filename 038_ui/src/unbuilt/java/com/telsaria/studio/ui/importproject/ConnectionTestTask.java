/*
 * Opens a JDBC connection from the settings URL and the given properties, reports success or the
 * SQL error message through the page's notifier, and shuts down the executor it runs on once it
 * finishes. The nested try/finally closes the connection after the success notice, and attaches
 * any close failure as suppressed to an error thrown while showing it. A failure to connect, or to
 * close after a clean notice, reaches the SQLException handler as a failure notice.
 */
package com.telsaria.studio.ui.importproject;

import com.telsaria.studio.common.model.DbConnectionSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

class ConnectionTestTask implements Runnable {
    final TestConnectionClickListener listener;
    final DbConnectionSettings settings;
    final Properties properties;
    final ExecutorService executor;

    ConnectionTestTask(TestConnectionClickListener listener, DbConnectionSettings settings, Properties properties, ExecutorService executor) {
        this.listener = listener;
        this.settings = settings;
        this.properties = properties;
        this.executor = executor;
    }

    @Override
    public void run() {
        try {
            Connection conn = DriverManager.getConnection(this.settings.getUrl(), this.properties);
            Throwable primary = null;

            try {
                this.listener.page.notifier.show("Connection successful");
            } catch (Throwable t) {
                primary = t;
                throw t;
            } finally {
                if (conn != null) {
                    if (primary != null) {
                        try {
                            conn.close();
                        } catch (Throwable closeError) {
                            primary.addSuppressed(closeError);
                        }
                    } else {
                        conn.close();
                    }
                }

            }
        } catch (SQLException e) {
            this.listener.page.notifier.show("Connection failed", e.getMessage());
        } finally {
            // This runs on success and on failure alike, and it ends the pool that
            // TestConnectionClickListener creates for each click, so no idle worker thread is left
            // behind.
            this.executor.shutdown();
        }

    }
}
