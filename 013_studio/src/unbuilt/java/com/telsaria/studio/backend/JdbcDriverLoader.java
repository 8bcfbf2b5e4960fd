/*
 * Makes the MySQL JDBC driver available at run time. It finds a matching jar in the studio lib
 * directory, or downloads one from the repository, and appends it to this class's own class loader
 * through reflection. A static flag records success so later calls return at once.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.m.CompositeArtifactResolver;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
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

public class JdbcDriverLoader {

    private final Logger log = LoggerFactory.getLogger(JdbcDriverLoader.class);

    /**
     * Shared by all instances. Once it is true, ensureMySqlDriver does nothing, even if the
     * database type changes later.
     */
    public static boolean driverLoaded = false;

    private final CompositeArtifactResolver repository;

    public JdbcDriverLoader(CompositeArtifactResolver repository) {
        this.repository = repository;
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Invokes the protected URLClassLoader.addURL. The cast requires this class to have been
     * loaded by a URLClassLoader; otherwise it throws ClassCastException.
     */
    public void addClasspathJar(Path path) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, MalformedURLException {
        URLClassLoader classLoader = (URLClassLoader) getClass().getClassLoader();
        Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        addUrlMethod.setAccessible(true);
        URL url = path.toUri().toURL();
        addUrlMethod.invoke(classLoader, url);
    }

    /**
     * If the current project's main datasource is MySQL, ensure the MySQL driver is available.
     */
    public void ensureMySqlDriver(Project project, boolean registerDriver, boolean load) {
        DbProperties mainDbProperties = project.getMainDbProperties();
        if (driverLoaded || mainDbProperties == null || mainDbProperties.getType() != DbType.MYSQL)
            return;

        // With load false and no jar on disk, the flag stays false, so a later call can try again.
        driverLoaded = findOrFetchJar("mysql", "mysql-connector-java", "5.1.38", load);

        if (registerDriver && driverLoaded) {
            try {
                log.debug("Loading {}", DbType.MYSQL.getDriver());
                // Class.forName uses this class's loader, which is the one the jar was just added
                // to. A missing class is only logged, and the flag stays true.
                Class.forName(DbType.MYSQL.getDriver());
            } catch (ClassNotFoundException e) {
                log.info("There is no MySQL driver {} on CLASSPATH", DbType.MYSQL.getDriver());
            }
        }
    }

    @SneakyThrows
    protected boolean findOrFetchJar(String groupId, String artifactId, String version, boolean loadFromRepo) {
        Path libPath = StudioPaths.getLibDir();
        if (!Files.exists(libPath)) {
            Files.createDirectories(libPath);
        }

        Path found;
        try (Stream<Path> walk = Files.walk(libPath)) {
            found = walk
                    .filter(path -> {
                        String fileName = path.getFileName().toString();
                        return StringUtils.isNotBlank(fileName) && fileName.startsWith(artifactId) && fileName.endsWith(".jar");
                    })
                    .findFirst()
                    .orElse(null);
        }

        if (found != null) {
            addClasspathJar(found);
            return true;
        }

        if (!loadFromRepo) {
            return false;
        }

        byte[] bytes = repository.readArtifact(groupId, artifactId, version, null);
        Path destPath = libPath.resolve(artifactId + "-" + version + ".jar");
        if (bytes == null) {
            throw new FileNotFoundException("Artifact mysql:mysql-connector-java:5.1.38 not found in the repository");
        } else {
            Files.write(destPath, bytes);
            addClasspathJar(destPath);
            return true;
        }
    }
}
