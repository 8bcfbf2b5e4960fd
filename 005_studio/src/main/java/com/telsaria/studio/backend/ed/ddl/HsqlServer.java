/*
 * Starts, reuses and stops embedded HSQLDB servers, keeping at most one per port in a map that all
 * methods share. startServer reads the port from the database host and reuses a server already on
 * that port if it serves the same database. Otherwise it stops that server, prepares the database
 * directory under the project, copying an older build directory across when needed, and then
 * starts a fresh server and polls it until it is online or has failed. destroy stops every
 * registered port when the container disposes of the bean.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.git.GitWorker;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.exceptions.HsqlConnectionException;
import com.telsaria.studio.common.model.DbProperties;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.hsqldb.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsqlServer {
    public static final Path HSQLDB_DATA_PATH = Paths.get("deploy", "hsqldb");

    private Logger log = LoggerFactory.getLogger(getClass());
    public static final int HSQLDB_DEFAULT_PORT = 9001;
    /**
     * Keyed by port; each server is configured with one database at index 0, which is why lookups
     * read database 0.
     */
    private Map<Integer, Server> servers = new HashMap<>();

    public boolean startServer(DbProperties dbProperties, String projectPath, GitWorker gitWorker) throws HsqlConnectionException {
        final String dbName = dbProperties.getDatabaseName();
        final int hsqldbPort = getPropertiesPort(dbProperties);
        Server server = findHsqlServerByPort(hsqldbPort);

        if (server != null) {
            //Check if HSQLDB is already running and serving required DB
            if (Objects.equals(server.getDatabaseName(0, true), dbName))  {
                return true;
            }

            log.warn("Requested start for " + dbName + " but now serving " + server.getDatabaseName(0,true));

            // If the old server cannot be stopped, no new one is started on the busy port and the
            // caller gets false.
            if (!stopServer(server.getPort()))
                return false;
        }

        log.debug("Starting HSQLDB");
        final Path dataPath = Paths.get(projectPath).resolve(HSQLDB_DATA_PATH);
        final Path dbPath = dataPath.resolve(Paths.get(dbName));
        try {
            Files.createDirectories(dataPath);
            if (!Files.exists(dbPath)) {
                //CAUTION Backward compatibility: if hsqldb directory does not exist, try to copy it from previous location
                final Path oldDbPath = Paths.get(projectPath).resolve(Paths.get("build", "hsqldb", dbName));
                if (Files.exists(oldDbPath) && Files.isDirectory(oldDbPath)) {
                    Files.createDirectories(dbPath);
                    log.info("Copying HSQL database from " + oldDbPath + " to " + dbPath + " for backward compatibility");
                    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(oldDbPath)) {
                        for (Path file : directoryStream) {
                            // Only the direct entries of the old directory are copied;
                            // REPLACE_EXISTING avoids failing on files already present in the new
                            // location.
                            Files.copy(file, dbPath.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Filesystem failures surface as an unchecked exception rather than
            // HsqlConnectionException.
            throw new RuntimeException("Error creating HSQL database", e);
        }
        gitWorker.addDirToGitIgnore(projectPath, "deploy/*");

        server = new Server();
        server.setLogWriter(null);
        server.setDaemon(true);
        server.setDatabaseName(0, dbName);
        // The path is a file prefix inside the per-database directory: for project /p and database
        // demo it is /p/deploy/hsqldb/demo/demo.
        server.setDatabasePath(0, dbPath.resolve(dbName).toString());
        server.setPort(hsqldbPort);
        server.start();
        // Registered before the wait so the failure branch below can remove it through stopServer.
        servers.put(hsqldbPort, server);

        // Waiting for ONLINE state (1); 16 is SHUTDOWN
        int attempts = 0;
        while (server.getState() != 1) {
            // Each pass sleeps 100 ms and attempts 1 to 5 are allowed, so the sixth failed check,
            // about half a second after start, throws; a SHUTDOWN state throws at once.
            if (++attempts > 5 || server.getState() == 16) {
                Throwable error = server.getServerError();
                // The server is stopped and its entry dropped so a later call on this port starts
                // afresh instead of reusing the failed server.
                stopServer(server.getPort());
                throw new HsqlConnectionException("Error starting HSQL server for database " + dbName, error);
            }
            try {
                //noinspection BusyWait
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, so the loop keeps polling but each later sleep
                // ends at once.
                Thread.currentThread().interrupt();
            }
        }

        return true;
    }

    @Nullable
    private Server findHsqlServerByPort(Integer port) {
        for (Map.Entry<Integer, Server> entry : servers.entrySet()) {
            if (Objects.equals(entry.getKey(), port)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Uses the default port as a fallback.
     */
    public int getPropertiesPort(DbProperties dbProperties) {
        final String host = dbProperties.getHost();
        if (StringUtils.isBlank(host)) {
            return HSQLDB_DEFAULT_PORT;
        }
        Matcher hostMatcher = StudioRegex.HSQL_DB_HOST.matcher(host);
        if (!hostMatcher.matches()) {
            return HSQLDB_DEFAULT_PORT;
        }
        // groupCount reports the groups declared by the pattern, not how many matched; a group
        // that did not match shows up as the null checked next.
        if (hostMatcher.groupCount() != 2) {
            return HSQLDB_DEFAULT_PORT;
        }
        final String port = hostMatcher.group(2);
        if (port == null) {
            return HSQLDB_DEFAULT_PORT;
        }
        // Ints.tryParse yields null for text that is not a decimal int, including values past the
        // int range such as 99999999999, which fall back to 9001.
        final Integer portValue = Ints.tryParse(port);
        return portValue == null ? HSQLDB_DEFAULT_PORT : portValue;
    }

    @PreDestroy
    public void destroy() {
        // Iterates over a copy of the keys because stopServer removes entries from the map being
        // walked.
        for (Integer port: new HashSet<>(servers.keySet())) {
            stopServer(port);
        }
    }

    public boolean stopServer(Integer port) {
        log.debug("Stopping HSQLDB");

        try {
            final Server removedServer = servers.remove(port);
            // 16 is the SHUTDOWN state
            if (removedServer != null && removedServer.getState() != 16) {
                removedServer.shutdownCatalogs(2);
            }
            // Also true when nothing was registered for the port, so an unknown port counts as
            // stopped.
            return true;
        } catch (Exception e) {
            log.warn("Error stopping HSQLDB", e);
            return false;
        }
    }
}
