/*
 * Starts, tracks and stops embedded HSQLDB servers, keeping at most one Server per TCP port in a
 * map that every method shares. startServer derives the port through getPropertiesPort and reuses
 * a running server if it already serves the same database name. Otherwise it stops that server,
 * prepares the data directory and starts a daemon server, then waits briefly for it to come
 * online. stopServer unregisters a port before shutting its server down, and destroy stops every
 * registered server.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.exceptions.HsqlConnectionException;
import com.telsaria.studio.backend.model.DbProperties;
import com.intellij.openapi.components.ServiceManager;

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

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.hsqldb.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsqlServer {

    public static final Path HSQLDB_DATA_PATH = Paths.get("deploy", "hsqldb");

    private Logger log = LoggerFactory.getLogger(getClass());

    public static final int HSQLDB_DEFAULT_PORT = 9001;

    /**
     * Keyed by port; startServer adds an entry right after start() is called, and stopServer
     * removes it.
     */
    private Map<Integer, Server> servers = new HashMap<>();

    public static HsqlServer getInstance() {
        return ServiceManager.getService(HsqlServer.class);
    }

    @SneakyThrows
    @SuppressWarnings("ThrowableResultIgnored")
    public void startServer(DbProperties connectionInfo, String basePath) {
        String databaseName = connectionInfo.getDatabaseName();
        int port = getPropertiesPort(connectionInfo);

        Server hsqlServer = findHsqlServerByPort(port);
        if (hsqlServer != null) {
            // No need to start a new server since it's already running with the same port (with same databaseName)
            if (Objects.equals(hsqlServer.getDatabaseName(0, true), databaseName)) {
                return;
            } else {
                String msg = "Requested start for " + databaseName + " but now serving " + hsqlServer.getDatabaseName(0, true);
                log.warn(msg);

                // If the other database's server cannot be stopped, the port stays occupied, so
                // the start is aborted instead of starting a second server on it.
                if (!stopServer(hsqlServer.getPort())) {
                    throw new HsqlConnectionException(msg, null);
                }
            }
        }

        log.debug("Starting HSQLDB");

        Path databaseDirectory = Paths.get(basePath).resolve(HSQLDB_DATA_PATH);

        Path hsqlDbPath = databaseDirectory.resolve(Paths.get(databaseName));

        try {
            Files.createDirectories(databaseDirectory);

            // for backward compatibility
            if (!Files.exists(hsqlDbPath)) {
                // Used only when the new location has no database yet: the top-level entries of
                // build/hsqldb/<databaseName> are copied across, and the old directory is left in
                // place.
                Path oldHsqlDb = Paths.get(basePath).resolve(Paths.get("build", "hsqldb", databaseName));
                if (Files.exists(oldHsqlDb) && Files.isDirectory(oldHsqlDb)) {
                    Files.createDirectories(hsqlDbPath);

                    log.info("Copying HSQL database from " + oldHsqlDb + " to " + hsqlDbPath + " for backward compatibility");
                    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(oldHsqlDb)) {
                        for (Path path : directoryStream) {
                            Files.copy(path, hsqlDbPath.resolve(path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Error creating HSQL database", e);
        }

        hsqlServer = new Server();
        hsqlServer.setLogWriter(null);
        hsqlServer.setDaemon(true);
        hsqlServer.setDatabaseName(0, databaseName);
        // The path is a file prefix inside the database's own directory, e.g. basePath /proj and
        // name test give /proj/deploy/hsqldb/test/test.
        hsqlServer.setDatabasePath(0, hsqlDbPath.resolve(databaseName).toString());
        hsqlServer.setPort(port);
        hsqlServer.start();
        // Registered before waiting so that the failure path's stopServer call can find and
        // unregister it.
        servers.put(port, hsqlServer);

        // Wait until the server is started (state 1 is online, state 16 is shut down)
        int count = 0;
        while (hsqlServer.getState() != 1) {
            // The state is polled after at most five 100 ms sleeps, about half a second in total,
            // and the wait gives up early once the server reports state 16. After that it stops
            // the server and throws, with the server's own error as the cause.
            if (++count <= 5 && hsqlServer.getState() != 16) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                continue;
            }
            Throwable serverError = hsqlServer.getServerError();
            // Stop and unregister the server so a later start does not treat this failed server as
            // running.
            stopServer(hsqlServer.getPort());
            throw new HsqlConnectionException("Error starting HSQL server for database " + databaseName, serverError);
        }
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

    public int getPropertiesPort(DbProperties connectionInfo) {
       String dbHost = connectionInfo.getHost();
       if (StringUtils.isBlank(dbHost))
           return HSQLDB_DEFAULT_PORT;

        Matcher matcher = StudioRegex.HSQL_DB_HOST.matcher(dbHost);
        if (!matcher.matches())
            return HSQLDB_DEFAULT_PORT;

        // The port comes from the second regex group only when the pattern has exactly two groups.
        // A missing group, or text that Ints.tryParse rejects, falls back to 9001.
        if (matcher.groupCount() == 2) {
            String dbPort = matcher.group(2);
            if (dbPort == null)
                return HSQLDB_DEFAULT_PORT;

            Integer port = Ints.tryParse(dbPort);
            return port != null ? port : HSQLDB_DEFAULT_PORT;
        }

        return HSQLDB_DEFAULT_PORT;
    }

    @SuppressWarnings("unused")
    @PreDestroy
    public void destroy() {
        // Loops over a copy of the keys because stopServer removes entries from the map during the
        // loop.
        for (Integer port : new HashSet<>(servers.keySet())) {
            stopServer(port);
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean serversIsEmpty() {
        return servers.isEmpty();
    }

    public boolean stopServer(Integer port) {
        log.debug("Stopping HSQLDB");
        try {
            // Removed first, so the port is unregistered even if shutdown throws. An unknown port
            // or an already shut-down server still returns true; only an exception yields false.
            Server server = servers.remove(port);
            // state 16 is shut down
            if (server != null && server.getState() != 16) {
                server.shutdownCatalogs(2);
            }
        } catch (Exception e) {
            log.warn("Error stopping HSQLDB", e);
            return false;
        }
        return true;
    }
}
