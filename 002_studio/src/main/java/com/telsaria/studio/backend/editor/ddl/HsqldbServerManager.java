/*
 * Starts and stops embedded HSQLDB network servers for a project, keeping at most one running
 * server per TCP port in a map that all methods share. start resolves the port from the connection
 * host, then reuses or replaces any server already on that port. It then prepares the on-disk data
 * directory, copying a legacy build directory once if one exists, and launches the server, polling
 * until it is online or has failed. stop and stopAll remove map entries and shut the servers down,
 * and stopAll runs before the managed instance is destroyed.
 */
package com.telsaria.studio.backend.editor.ddl;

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

public class HsqldbServerManager {

    public static final Path DATA_DIR = Paths.get("deploy", "hsqldb");

    private Logger log = LoggerFactory.getLogger(getClass());

    public final static int DEFAULT_PORT = 9001;

    /**
     * Port to running server. Only start adds entries and only stop removes them.
     */
    private Map<Integer, Server> servers = new HashMap<>();

    public boolean start(DbProperties dbProperties, String projectPath, GitWorker gitWorker) throws HsqlConnectionException {
        String dbName = dbProperties.getDatabaseName();
        // The port comes from the host string, for example a host whose port part is 9002 gives
        // 9002; anything unusable gives DEFAULT_PORT.
        int port = resolvePort(dbProperties);

        Server server = findServer(port);
        if (server != null) {
            // Only database slot 0 is ever configured here, so its name decides the case: same
            // name means the running server is reused as is and start returns true.
            if (!Objects.equals(server.getDatabaseName(0, true), dbName)) {
                log.warn("Requested start for " + dbName + " but now serving " +
                        server.getDatabaseName(0, true));
                // If the old server cannot be stopped, start gives up with false and launches
                // nothing.
                if (!stop(server.getPort()))
                    return false;
            } else {
                return true;
            }
        }
        log.debug("Starting HSQLDB");

        org.hsqldb.Server hsqlServer;

        Path hsqlDir = Paths.get(projectPath).resolve(DATA_DIR);
        // For projectPath /p and dbName test this is /p/deploy/hsqldb/test, and the database files
        // are later addressed as /p/deploy/hsqldb/test/test.
        Path dbDir = hsqlDir.resolve(Paths.get(dbName));

        try {
            Files.createDirectories(hsqlDir);
            // Migration runs only while the new directory is absent, so after one copy the
            // build/hsqldb location is never read again; Files.copy copies only the entries
            // directly inside it, not recursively.
            if (!Files.exists(dbDir)) {
                Path oldDatabaseDir = Paths.get(projectPath).resolve(Paths.get("build", "hsqldb", dbName));
                if (Files.exists(oldDatabaseDir) && Files.isDirectory(oldDatabaseDir)) {
                    // Copy contents from old database to new directory
                    Files.createDirectories(dbDir);
                    log.info("Copying HSQL database from " + oldDatabaseDir + " to " + dbDir + " for backward compatibility");
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(oldDatabaseDir)) {
                        for (Path source : stream) {
                            Files.copy(source, dbDir.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Directory and copy failures surface as unchecked exceptions, while server startup
            // failures below surface as HsqlConnectionException.
            throw new RuntimeException("Error creating HSQL database", e);
        }

        gitWorker.addDirToGitIgnore(projectPath, "deploy/*");

        hsqlServer = new org.hsqldb.Server();
        // A null log writer silences the server's log output, and daemon threads do not keep the
        // JVM alive on exit.
        hsqlServer.setLogWriter(null);
        hsqlServer.setDaemon(true);
        hsqlServer.setDatabaseName(0, dbName);
        hsqlServer.setDatabasePath(0, dbDir.resolve(dbName).toString());
        hsqlServer.setPort(port);
        hsqlServer.start();
        // Registered before the wait so that the failure path's stop(port) finds, removes and
        // shuts down this server.
        servers.put(port, hsqlServer);

        // wait until the server is online (state 1), giving up on shutdown (state 16) or after a few attempts
        for (int i = 0; ; i++) {
            if (hsqlServer.getState() == 1) {
                break;
            } else if (i >= 5 || hsqlServer.getState() == 16) {
                // Read before stop so the server's own error becomes the cause of the thrown
                // exception.
                Throwable serverError = hsqlServer.getServerError();

                stop(hsqlServer.getPort());

                throw new HsqlConnectionException("Error starting HSQL server for database " + dbName, serverError);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag instead of swallowing it; the loop still continues
                // to the next check.
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Nullable
    private Server findServer(Integer port) {
        for (Map.Entry<Integer, Server> entry : servers.entrySet()) {
            // Objects.equals lets a null port match a null key instead of throwing.
            if (Objects.equals(entry.getKey(), port)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Every path that cannot yield a number returns DEFAULT_PORT: blank host, no full regex match,
     * a group count other than 2, an empty group 2, or a non-numeric group 2 (for example, 'x'
     * gives 9001).
     */
    public int resolvePort(DbProperties dbProperties) {
        String host = dbProperties.getHost();
        if (StringUtils.isBlank(host))
            return DEFAULT_PORT;
        Matcher matcher = StudioRegex.HSQL_DB_HOST.matcher(host);
        if (!matcher.matches())
            return DEFAULT_PORT;

        if (matcher.groupCount() == 2) {
            String port = matcher.group(2);
            if (port == null)
                return DEFAULT_PORT;
            Integer portNumber = Ints.tryParse(port);
            return portNumber == null ? DEFAULT_PORT : portNumber;
        }
        return DEFAULT_PORT;
    }

    @PreDestroy
    public void stopAll() {
        // Iterates over a copy because stop removes entries from servers, which would break
        // iteration over the live key set.
        for (Integer port : new HashSet<>(servers.keySet())) {
            stop(port);
        }
    }

    public boolean stop(Integer port) {
        log.debug("Stopping HSQLDB");
        try {
            // The entry is removed before shutdown, so the port is freed in the map even if
            // shutdown throws; an unknown port still returns true.
            Server server = servers.remove(port);
            if (server != null)
                if (server.getState() != 16)
                    server.shutdownCatalogs(2);
            return true;
        } catch (Exception e) {
            log.warn("Error stopping HSQLDB", e);
            return false;
        }
    }
}
