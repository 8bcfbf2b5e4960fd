/*
 * Makes a driver jar loadable at run time. It first searches the drivers directory, creating it if
 * absent, for a cached jar. Only when none is found and the driver is required does it fetch the
 * artifact through the resolver, store it there and add it. A jar is added by calling
 * URLClassLoader.addURL reflectively on the class loader that loaded this class.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.artifacts.MavenArtifactResolver;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.model.ConnectionInfo;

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

public class DbDriverLoader {
    private final Logger log = LoggerFactory.getLogger(DbDriverLoader.class);

    public static boolean loaded = false;
    private final MavenArtifactResolver resolver;

    public DbDriverLoader(MavenArtifactResolver resolver) {
        this.resolver = resolver;
    }

    @PostConstruct
    public void init() {
    }

    public void addToClassPath(Path jarArtifact) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, MalformedURLException {
        // The cast requires that loader to be a URLClassLoader, otherwise it throws
        // ClassCastException; addURL is protected, hence the declared-method lookup plus
        // setAccessible.
        URLClassLoader sysloader = (URLClassLoader) getClass().getClassLoader();
        Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});

        addURL.setAccessible(true);

        URL url = jarArtifact.toUri().toURL();
        addURL.invoke(sysloader, new Object[]{url});
    }

    protected boolean ensureJarAvailable(ConnectionInfo info, String group, String name, String version, boolean isDriverRequired) throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Path destLocation = AppDirectories.getDriversDir();

        if (!Files.exists(destLocation))
            Files.createDirectories(destLocation);

        Path jarPath;
        try (Stream<Path> walk = Files.walk(destLocation)) {
            // Files.walk descends into subdirectories and findFirst takes whichever match comes
            // first; matching is by prefix, so name mydriver accepts both mydriver-1.0.jar and
            // mydriver-ext.jar whatever version was asked for.
            jarPath = walk.filter(p -> {
                String fileName = p.getFileName().toString();
                return StringUtils.isNotBlank(fileName)
                        && fileName.startsWith(name)
                        && fileName.endsWith(".jar");
            }).findFirst().orElse(null);
        }
        if (jarPath != null) {
            addToClassPath(jarPath);
            return true;
        }
        // A false return means no cached jar and no download attempted, while a required driver
        // whose download returns null ends in FileNotFoundException.
        if (!isDriverRequired)
            return false;

        byte[] jarData = resolver.resolveArtifact(info, group, name, version, null);
        Path toPath = destLocation.resolve(name + "-" + version + ".jar");

        if (jarData != null) {
            Files.write(toPath, jarData);
            addToClassPath(toPath);
        } else {
            throw new FileNotFoundException("Artifact " + group + ":" + name + ":" + version + " not found in the repository");
        }
        return true;
    }
}
