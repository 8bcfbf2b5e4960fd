/*
 * Runs at most one embedded HSQLDB server per instance, serving one database from the project's
 * build/hsqldb directory. startServer keeps a server that already serves the requested name and
 * stops one that serves another. Before a new start it copies database files from the Studio home
 * directory into the project if the project has no database directory yet. It then polls until the
 * server is online. stopServer clears the field so a later call starts afresh, and @PreDestroy
 * also runs it when the container destroys the bean.
 */
package com.telsaria.studio.backend.dbupdate;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.annotation.PreDestroy;

import org.hsqldb.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.exceptions.DatabaseAccessException;
import com.telsaria.studio.common.model.DbProperties;

public class HsqldbServerManager {

    /**
     * Resolved against the project path. Each database gets its own subdirectory named after it.
     */
    public static final Path DEFAULT_PATH = Paths.get("build", "hsqldb");
    public static final int PORT = 9001;

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Null whenever no server is running. Both startServer and stopServer test this field and
     * replace it.
     */
    private Server server;

    public void startServer(DbProperties dbProperties, String projectPath) {
        String dbName = dbProperties.getDatabaseName();
        // Compares only database slot 0. A different name stops the running server so that the new
        // one can start below.
        if (server != null && !server.getDatabaseName(0, true).equals(dbName)) {
            log.warn("Requested start for " + dbName + " but now serving " + server.getDatabaseName(0, true));
            stopServer();
        }
        if (server == null) {
            log.debug("Starting HSQLDB");

            Path rootPath = Paths.get(projectPath).resolve(DEFAULT_PATH);
            Path dbPath = rootPath.resolve(Paths.get(dbName));

            try {
                Files.createDirectories(rootPath);
                // Files are copied only into a database directory that does not exist yet, so an
                // existing project database is not overwritten by the home-directory copy.
                if (!Files.exists(dbPath)) {
                    Path oldSchemasLocation = StudioPaths.getHomeDir().resolve(Paths.get("hsqldb", dbName));

                    if (Files.exists(oldSchemasLocation) && Files.isDirectory(oldSchemasLocation)) {
                        Files.createDirectories(dbPath);

                        log.info("Copying HSQL database from " + oldSchemasLocation + " to " + dbPath + " for backward compatibility");
                        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(oldSchemasLocation)) {
                            for (Path path : directoryStream) {
                                Files.copy(path, dbPath.resolve(path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException("Error creating HSQL database", e);
            }

            // Setting the log writer to null turns off the server's log output, and daemon mode
            // keeps the server's threads from holding the JVM open.
            server = new Server();
            server.setLogWriter(null);
            server.setDaemon(true);
            server.setDatabaseName(0, dbName);
            // The database files sit inside the per-database directory under a prefix equal to the
            // name, e.g. database test gives build/hsqldb/test/test.
            server.setDatabasePath(0, dbPath.resolve(dbName).toString());
            server.start();

            // server state 1 is online, 16 is shutdown
            int attempts = 0;
            // Polls every 100 ms. The sixth check that still finds the server offline, or a
            // shutdown state, stops the server and throws DatabaseAccessException carrying the
            // server's own error.
            while (server.getState() != 1) {
                if (++attempts > 5 || server.getState() == 16) {
                    Throwable error = server.getServerError();
                    stopServer();
                    throw new DatabaseAccessException("Error starting HSQL server for database " + dbName, error);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and keeps polling. The attempt count still
                    // bounds the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Does nothing when no server is running. A shutdown error is only logged, and the field is
     * cleared either way.
     */
    @PreDestroy
    public void stopServer() {
        if (server != null) {
            log.debug("Stopping HSQLDB");
            try {
                server.shutdownCatalogs(2);
            } catch (Exception e) {
                log.warn("Error stopping HSQLDB", e);
            }
            server = null;
        }
    }
}
