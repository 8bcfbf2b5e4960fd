/*
 * Starts, reuses and stops embedded HSQLDB servers, keeping at most one server per port in an
 * in-memory map. startServer resolves the port from the connection host, reuses a server already
 * serving the same database on that port, and otherwise stops it and starts a new one. Before
 * starting, it prepares the database folder under the project's deploy directory, copying files
 * over from an older build location when needed. stopServer and stopAll remove entries from the
 * map and shut the servers down; stopAll runs on container shutdown.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.git.GitWorker;
import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.common.exceptions.WrappedSqlException;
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

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.hsqldb.Server;
import org.hsqldb.server.ServerConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class HsqldbServerManager {

    /**
     * Relative path, always resolved against the project folder passed to startServer.
     */
    public static final Path DEPLOY_DIR = Paths.get("deploy", "hsqldb");
    private Logger logger = LoggerFactory.getLogger(getClass());

    public static final int DEFAULT_PORT = 9001;

    /**
     * Shared by startServer, stopServer and stopAll; an entry is added right after a server starts
     * and removed before it is shut down.
     */
    private Map<Integer, Server> serversByPort = new HashMap<>();

    @Nullable
    private Server findServer(Integer port) {
        // Gives the same result as a direct lookup by key, and returns null when no server is
        // registered for the port.
        for (Map.Entry<Integer, Server> entry : serversByPort.entrySet()) {
            if (Objects.equals(entry.getKey(), port)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Returns true when the requested database is already served or the new server comes online.
     * Returns false only when an existing server on the port cannot be stopped. Throws when the
     * new server fails to start.
     */
    @SneakyThrows
    public boolean startServer(DbProperties dbProperties, String projectFolder, GitWorker gitIgnoreUpdater) {
        String hsqlDatabase = dbProperties.getDatabaseName();

        int port = resolvePort(dbProperties);

        Server server = findServer(port);
        if (server != null) {
            // Only database slot 0 is compared, because this class configures one database per
            // server.
            if (Objects.equals(server.getDatabaseName(0, true), hsqlDatabase)) {
                return true;
            }

            logger.warn("Requested start for " + hsqlDatabase + " but now serving " +
                    server.getDatabaseName(0, true));

            boolean stopped = stopServer(server.getPort());
            if (!stopped) {
                return false;
            }
        }

        logger.debug("Starting HSQLDB");

        Path deployDir = Paths.get(projectFolder).resolve(DEPLOY_DIR);
        Path hsqldbFolder = deployDir.resolve(Paths.get(hsqlDatabase));

        try {
            Files.createDirectories(deployDir);

            // Migration runs only when the new folder is missing. It copies the direct children of
            // the old folder, without recursing, and replaces files with the same name.
            if (!Files.exists(hsqldbFolder)) {
                Path oldHsqldbFolder = Paths.get(projectFolder).resolve(Paths.get("build", "hsqldb", hsqlDatabase));

                // Migrate old db files to new HSQLDB location
                if (Files.exists(oldHsqldbFolder) && Files.isDirectory(oldHsqldbFolder)) {
                    Files.createDirectories(hsqldbFolder);

                    logger.info("Copying HSQL database from " + oldHsqldbFolder + " to " + hsqldbFolder +
                            " for backward compatibility");

                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(oldHsqldbFolder)) {
                        for (Path file : stream) {
                            Files.copy(file, hsqldbFolder.resolve(file.getFileName()),
                                    StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Error creating HSQL database", e);
        }

        // Keeps the generated database files out of version control.
        gitIgnoreUpdater.addDirToGitIgnore(projectFolder, "deploy/*");

        server = new Server();
        server.setLogWriter(null);
        server.setDaemon(true);
        server.setDatabaseName(0, hsqlDatabase);
        // The files live at <project>/deploy/hsqldb/<name>/<name>, so database "test" gives
        // deploy/hsqldb/test/test.
        server.setDatabasePath(0, hsqldbFolder.resolve(hsqlDatabase).toString());
        server.setPort(port);
        server.start();

        // The server is registered before the wait so that the failure branch's stopServer call
        // can find and remove it.
        serversByPort.put(port, server);

        // Polls every 100 ms: after five sleeps the sixth failed check throws, so about 0.5 s is
        // allowed, and a SHUTDOWN state throws at once.
        int tryCount = 0;
        while (server.getState() != ServerConstants.SERVER_STATE_ONLINE) {
            tryCount++;
            if (tryCount > 5 || server.getState() == ServerConstants.SERVER_STATE_SHUTDOWN) {
                Throwable serverError = server.getServerError();
                stopServer(server.getPort());

                throw new WrappedSqlException("Error starting HSQL server for database " + hsqlDatabase, serverError);
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling continues; with the flag set, later
                // sleeps end immediately.
                Thread.currentThread().interrupt();
            }
        }

        return true;
    }

    /**
     * Uses group 2 of the localhost pattern as the port when the pattern has exactly two groups. A
     * blank host, a host that does not match, a missing group or a non-numeric or overflowing
     * value all fall back to 9001.
     */
    public int resolvePort(DbProperties dbProperties) {
        String hsqlDBUrl = dbProperties.getHost();

        if (StringUtils.isBlank(hsqlDBUrl)) {
            return DEFAULT_PORT;
        }

        Matcher matcher = Patterns.localhostPattern.matcher(hsqlDBUrl);
        if (!matcher.matches()) {
            return DEFAULT_PORT;
        }

        if (matcher.groupCount() == 2) {
            String portStr = matcher.group(2);

            if (portStr == null) {
                return DEFAULT_PORT;
            }

            Integer port = Ints.tryParse(portStr);
            if (port == null) {
                return DEFAULT_PORT;
            }

            return port;
        }

        return DEFAULT_PORT;
    }

    @PreDestroy
    public void stopAll() {
        // Iterates over a copy because stopServer removes entries from the map during the loop.
        HashSet<Integer> ports = new HashSet<>(serversByPort.keySet());
        for (Integer port : ports) {
            stopServer(port);
        }
    }

    public boolean stopServer(Integer port) {
        logger.debug("Stopping HSQLDB");

        try {
            // The entry is removed before shutdown, so a failed shutdown still forgets the server.
            // A port with no server counts as stopped.
            Server server = this.serversByPort.remove(port);
            if (server != null && server.getState() != ServerConstants.SERVER_STATE_SHUTDOWN)
                server.shutdownCatalogs(2);
            return true;
        } catch (Exception e) {
            logger.warn("Error stopping HSQLDB", e);
            return false;
        }
    }
}
