/*
 * Puts JDBC driver jars on the running class path at runtime, currently only the MySQL connector.
 * loadMysqlDriver acts only when the project's main database is MySQL. It calls
 * checkAndLoadArtifact, which reuses a jar already in the studio lib folder or downloads one
 * there, and then adds that jar through addJarToClasspath. A static flag records success, so later
 * calls skip the lookup.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.maven.MavenRepository;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicJarsLoader {
    private final Logger log = LoggerFactory.getLogger(DynamicJarsLoader.class);
    /**
     * Shared by every instance in the JVM. It becomes true only after a jar was actually added, so
     * a failed or skipped attempt is retried on the next call.
     */
    public static boolean MYSQL_DRIVER_LOADED = false;
    private final MavenRepository mavenRepository;

    public DynamicJarsLoader(MavenRepository mavenRepository) {
        this.mavenRepository = mavenRepository;
    }

    @PostConstruct
    public void start() {
    }

    /**
     * Calls the protected URLClassLoader.addURL by reflection, so classes in the jar become
     * visible to this class's loader. The loader must be a URLClassLoader; otherwise the cast
     * throws ClassCastException.
     */
    public void addJarToClasspath(Path jarPath) throws NoSuchMethodException, MalformedURLException, InvocationTargetException, IllegalAccessException {
        URLClassLoader sysloader = (URLClassLoader) this.getClass().getClassLoader();
        Class sysclass = URLClassLoader.class;

        Method method = sysclass.getDeclaredMethod("addURL", URL.class);
        method.setAccessible(true);

        URL url = jarPath.toUri().toURL();
        method.invoke(sysloader, url);
    }

    public void loadMysqlDriver(Project project, boolean loadClass, boolean download) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        DbProperties dbProperties = project.getMainDbProperties();
        if (dbProperties == null || dbProperties.getType() != DbType.MYSQL) {
            return;
        }

        if (!MYSQL_DRIVER_LOADED) {
            // The connector coordinates are fixed at mysql:mysql-connector-java:5.1.38 and are
            // fetched from the project's own repository.
            MYSQL_DRIVER_LOADED = checkAndLoadArtifact(project.getCubaRepository(), "mysql", "mysql-connector-java",
                    "5.1.38", download);
        }

        // Class.forName loads the configured driver class so it can register itself. A missing
        // class is logged at info level, not thrown.
        if (loadClass && MYSQL_DRIVER_LOADED) {
            try {
                log.debug("Loading {}", dbProperties.getDriver());
                Class.forName(dbProperties.getDriver());
            } catch (ClassNotFoundException e) {
                log.info("There is no MySQL driver {} on CLASSPATH", dbProperties.getDriver());
            }
        }
    }

    /**
     * Returns true once a matching jar is on the class path. It returns false only when no local
     * jar exists and download is false.
     */
    protected boolean checkAndLoadArtifact(Repository repository, String artifactGroup, String artifactName,
                                           String version, boolean download) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Path libPath = Studio.getLibPath();

        if (!Files.exists(libPath)) {
            Files.createDirectories(libPath);
        }

        Path jarPath;
        // Files.walk searches the lib folder recursively and takes the first file whose name
        // starts with artifactName and ends in .jar. For example, mysql-connector-java-8.0.jar
        // would be accepted, because the version is not checked.
        try (Stream<Path> paths = Files.walk(libPath)) {
            jarPath = paths
                    .filter(path -> {
                        String fileName = path.getFileName().toString();
                        return StringUtils.isNotBlank(fileName) && fileName.startsWith(artifactName) && fileName.endsWith(".jar");
                    })
                    .findFirst()
                    .orElse(null);
        }

        if (jarPath != null) {
            addJarToClasspath(jarPath);
            return true;
        }

        if (!download) {
            return false;
        }

        // The download is saved as <lib>/<artifactName>-<version>.jar, so the lookup above finds
        // it next time. When the repository returns null, a FileNotFoundException is thrown and
        // nothing is written.
        byte[] artifact = mavenRepository.getArtifact(repository, artifactGroup, artifactName, version, null);
        jarPath = libPath.resolve(artifactName + "-" + version + ".jar");
        if (artifact == null) {
            throw new FileNotFoundException("Artifact " + artifactGroup + ":" + artifactName + ":" + version + " not found in the repository");
        } else {
            Files.write(jarPath, artifact);
        }

        addJarToClasspath(jarPath);
        return true;
    }
}
