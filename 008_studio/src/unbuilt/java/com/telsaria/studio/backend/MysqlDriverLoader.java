/*
 * Makes the MySQL connector jar available to this class's loader when the workspace's main
 * database is MYSQL. It looks first for a jar whose name starts with the artifact id anywhere
 * under the drivers directory, and only if none is found and downloading is allowed does it fetch
 * the artifact through the repository resolver and save it there. The found or saved jar is
 * appended to the class loader through reflection, then the configured driver class can be loaded
 * by name. The static flag keeps later calls from repeating the lookup.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.repository.CompositeRepository;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.Project;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlDriverLoader {

    private final Logger log = LoggerFactory.getLogger(MysqlDriverLoader.class);

    /**
     * Static, so it is shared by all instances; once true, later calls skip the jar lookup. It stays
     * false after a failure, which allows a retry.
     */
    public static boolean mysqlLoaded = false;

    private final CompositeRepository artifactResolver;

    public MysqlDriverLoader(CompositeRepository artifactResolver) {
        this.artifactResolver = artifactResolver;
    }

    @PostConstruct
    public void init() {
    }


    /**
     * Calls URLClassLoader's protected addURL through reflection, so the cast requires this
     * class's loader to be a URLClassLoader; a different loader fails with ClassCastException.
     */
    public void addClasspathJar(Path jarPath) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, MalformedURLException {
        URLClassLoader cl = (URLClassLoader) this.getClass().getClassLoader();
        Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class); //get declared method
        m.setAccessible(true); //set method accessible
        URL url = jarPath.toUri().toURL();
        m.invoke(cl, url);
    }


    public void loadMysqlDriver(Project workspace, boolean loadClass, boolean download) {
        DatabaseConnection2 dbProperties = workspace.getMainDbProperties();
        // Other database types and a missing configuration end the call without touching the flag.
        if (dbProperties == null || dbProperties.getType() != DatabaseType.MYSQL) {
            return;
        }

        if (!mysqlLoaded) {
            mysqlLoaded = resolveMysqlConnector(workspace.getRepository(), "mysql", "mysql-connector-java",
                    "5.1.38", download
            );
        }

        // Driver loading is attempted only after the jar step succeeded; a missing class is logged
        // at info level, not thrown.
        if (loadClass && mysqlLoaded) {
            // Try to load driver class
            try {
                log.debug("Loading {}", dbProperties.getDriver());
                Class.forName(dbProperties.getDriver());
            } catch (ClassNotFoundException e) {
                log.info("There is no MySQL driver {} on CLASSPATH", dbProperties.getDriver());
            }
        }
    }

    /**
     * SneakyThrows lets IO and reflection failures, and the FileNotFoundException below, escape
     * unchecked, so the flag in the caller is not set on failure.
     */
    @SneakyThrows
    protected boolean resolveMysqlConnector(DatabaseConnection repo,
                                            String groupId, String artifactId, String version, boolean download) {
        // try to load driver from local config
        Path driversDir = UrlUtils.getDriversDir();

        if (!Files.exists(driversDir)) {
            java.nio.file.Files.createDirectories(driversDir);
        }

        Path targetPath = null;
        Path resultFile;
        // Files.walk is recursive and findFirst takes the first match in walk order, so any jar
        // named like "mysql-connector-java-x.jar" at any depth is accepted.
        try (Stream<Path> files = Files.walk(driversDir)) {
            resultFile = files.filter(file -> {
                String name = file.getFileName().toString();
                return StringUtils.isNotBlank(name) &&
                        name.startsWith(artifactId)
                        && name.endsWith(".jar");
            }).findFirst().orElse(null);
        }
        if (resultFile != null) {
            // Use found driver
            addClasspathJar(resultFile);
            return true;
        }

        // With download off and no local jar the result is false, so a later call with download on
        // can still fetch it.
        if (!download) {
            return false;
        }

        byte[] dbDriverJar = artifactResolver.loadArtifact(repo,
                groupId, artifactId, version,
                null);

        // A downloaded jar is saved as artifactId-version.jar, which the lookup above matches on
        // later runs.
        targetPath = driversDir.resolve(artifactId + "-" + version + ".jar");
        if (dbDriverJar != null) {
            // Use downloaded driver
            Files.write(targetPath, dbDriverJar);
            addClasspathJar(targetPath);
            return true;
        } else {
            throw new FileNotFoundException("Artifact mysql:mysql-connector-java:5.1.38 not found in the repository");
        }
    }
}
