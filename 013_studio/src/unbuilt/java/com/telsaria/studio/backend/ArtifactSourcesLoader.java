/*
 * Downloads the "sources" artifact of every module in the workspace's base projects, unpacks it
 * into the module's source directory, and answers path lookups against those unpacked trees.
 * loadSources queues one pass over all modules on a single background thread and brackets it with
 * LoadBaseSourcesEvent posts. Per module, loadModuleSources decides whether the existing tree can
 * be kept, using a "loaded" marker file that writeVersionFile fills and needsUpdate reads. The
 * three find/resolve methods only read the unpacked directories, scanning projects and modules in
 * the order the workspace returns them.
 */
package com.telsaria.studio.backend;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.m.CompositeArtifactResolver;
import com.telsaria.studio.common.Background;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.LoadBaseSourcesEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.BaseProject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactSourcesLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Keys inside the "loaded" marker file. The remote key is used when the snapshot version came
     * from resolveSnapshotVersion, the local key when it came from getLastModified.
     */
    private final static String REMOTE_VERSION_KEY = "remote.artifactVersion";
    private final static String LOCAL_VERSION_KEY = "local.artifactVersion";

    Project workspace;

    private OutputSink progress;

    EventHub eventHub;

    private StudioConfig environment;

    private CompositeArtifactResolver repository;

    private Path cacheDir;

    private Path tmpDir;

    /**
     * There is a single worker thread, so repeated loadSources calls run one after another and
     * never unpack the same module concurrently.
     */
    private final ExecutorService executor;

    public ArtifactSourcesLoader(Project workspace, OutputSink progress, EventHub eventHub,
                                 StudioConfig environment, CompositeArtifactResolver repository) {
        this.workspace = workspace;
        this.progress = progress;
        this.eventHub = eventHub;
        this.environment = environment;
        this.repository = repository;

        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().
                setNameFormat("BaseSourcesExecutor").build());

        // Both directories sit under the studio home dir and are created up front. An IOException
        // is rethrown unchecked, so construction fails instead of leaving a loader without a temp
        // dir.
        cacheDir = StudioPaths.getHomeDir().resolve("cache");
        tmpDir = StudioPaths.getHomeDir().resolve("tmp");
        try {
            Files.createDirectories(cacheDir);
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @PostConstruct
    public void start() {
        // This load is asynchronous, so start returns before any sources are on disk.
        loadSources(true);
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * With async false, the caller blocks until this pass finishes, including any passes queued
     * before it.
     */
    public void loadSources(boolean async) {
        Future future = executor.submit(new Runnable() {
            @Background
            @Override
            public void run() {
                // The start event is passed into the completion event so listeners can pair start
                // and finish; the boolean reports success.
                LoadBaseSourcesEvent event = new LoadBaseSourcesEvent();
                eventHub.post(event);
                try {
                    for (BaseProject baseProject : workspace.getAllBaseProjects()) {
                        for (BaseModule module : baseProject.getModules()) {
                            loadModuleSources(module);
                        }
                    }
                    eventHub.post(new LoadBaseSourcesEvent(event, true));
                } catch (Exception e) {
                    // Any Exception from a module ends the whole pass at that module, including
                    // checked ones thrown through @SneakyThrows. It is posted as an ErrorEvent
                    // followed by a failed completion event, so it does not reach the Future.
                    eventHub.post(new ErrorEvent(ArtifactSourcesLoader.this, e));
                    eventHub.post(new LoadBaseSourcesEvent(event, false));
                }
            }
        });
        if (!async) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; the queued load keeps running.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SneakyThrows
    private void loadModuleSources(BaseModule module) {
        String groupId = module.getBaseProject().getArtifactGroup();
        String artifactId = module.getArtifactName();
        String version = module.getBaseProject().getGroup().getVersion();

        // For example, "1.0-SNAPSHOT" has the marker at index 3 and counts as a snapshot. A
        // release version, or one starting with "-SNAPSHOT" (index 0), does not, and such trees
        // are only fetched again when they are missing.
        boolean snapshot = version.indexOf("-SNAPSHOT") > 0;

        String newVersion = null;
        boolean remote = false;
        // getLastModified is tried first, and resolveSnapshotVersion is asked only if it yields
        // null. remote is true only when that second call returns a value. If both return null,
        // newVersion stays null, which needsUpdate treats as "always reload".
        if (snapshot) {
            newVersion = repository.getLastModified(groupId, artifactId, version);
            if (newVersion == null) {
                newVersion = repository.resolveSnapshotVersion(groupId, artifactId, version);
                remote = newVersion != null;
            }
        }

        Path srcPath = module.getSrcPath();
        Path loadedFlag = Paths.get(srcPath.toString(), "loaded");
        if (!Files.isDirectory(srcPath) || !Files.exists(loadedFlag)
                || (snapshot && needsUpdate(loadedFlag, newVersion, remote))) {

            // The old tree is cleared first so files dropped from the new artifact don't linger,
            // and so no marker exists until the unpack completes.
            FileUtils2.deleteRecursively(srcPath);

            progress.writeInfo("Loading sources for " + groupId + ":" + module.getArtifactName() + ":" + version);

            Files.createDirectories(srcPath);

            final String user = environment.getRepositoryUser();
            final String password = environment.getRepositoryPassword();
            if (user != null && password != null) {
                log.debug("Authenticating in the repository using values stored in the environment properties");
                // Authenticator.setDefault is JVM-wide, so these credentials also answer later
                // authentication requests anywhere in the process. Nothing is set when either
                // value is null.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, password.toCharArray());
                    }
                });
            }

            byte[] bytes = repository.readArtifact(groupId, artifactId, version, "sources");
            // A missing artifact leaves srcPath empty and without a marker, so the next pass tries
            // again.
            if (bytes == null) {
                throw new FileNotFoundException("Artifact " + groupId + ":" + artifactId + ":" + version + " not found in the repository");
            }

            // For example, group "org.example", version "1.0" and artifact "core" give
            // tmp/org.example_1.0_core_sources.jar. A leftover file with that name is deleted
            // before writing.
            Path path = tmpDir.resolve(groupId + "_" + version + "_" + artifactId + "_sources.jar");
            if (Files.exists(path)) {
                Files.delete(path);
            }
            Files.write(path, bytes);
            log.debug("Unpacking " + path + " into " + srcPath);
            FileUtils2.unzip(path, srcPath);

            // The marker is written only after unzip succeeds, so an unpack that failed part way
            // is retried on the next pass.
            writeVersionFile(loadedFlag, newVersion, remote);

            Files.delete(path);
        } else {
            log.debug("Sources exist: " + loadedFlag);
        }
    }

    /**
     * A blank newVersion yields an empty marker file; otherwise the marker is a properties file
     * holding one of the two version keys. A write failure is only logged, which can leave a
     * marker without the key, and needsUpdate then forces a reload.
     */
    @SneakyThrows
    private void writeVersionFile(Path loadedFlag, String newVersion, boolean remote) {
        if (StringUtils.isBlank(newVersion)) {
            Files.createFile(loadedFlag);
        } else {
            Properties properties = new Properties();
            if (remote) {
                properties.setProperty(REMOTE_VERSION_KEY, newVersion);
            } else {
                properties.setProperty(LOCAL_VERSION_KEY, newVersion);
            }
            try (FileOutputStream fos = new FileOutputStream(loadedFlag.toFile())) {
                properties.store(fos, "");
            } catch (IOException e) {
                log.error("Error writing file " + loadedFlag, e);
            }
        }
    }

    /**
     * Returns true to reload. A blank newVersion always forces a reload. Otherwise the key
     * matching remote is read, and a missing key or an unreadable file (which is logged) also
     * forces one.
     */
    private boolean needsUpdate(Path loadedFlag, String newVersion, boolean remote) {
        if (!Files.exists(loadedFlag) || StringUtils.isBlank(newVersion))
            return true;

        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(loadedFlag.toFile())) {
            properties.load(fis);
        } catch (IOException e) {
            log.error("Error reading file " + loadedFlag, e);
        }
        String version;
        if (remote) {
            version = properties.getProperty(REMOTE_VERSION_KEY);
        } else {
            version = properties.getProperty(LOCAL_VERSION_KEY);
        }
        // This is a plain lexicographic String comparison. A stored "a1" against a new "a2" gives
        // a negative result, so the sources are refreshed; an equal or greater stored value keeps
        // them.
        return StringUtils.isBlank(version) || version.compareTo(newVersion) < 0;
    }

    /**
     * Lists only the direct children of relativeDir in each module, without recursion, so the same
     * file present in two modules appears twice. For example, srcPath/com/acme/Foo.java
     * relativizes to com/acme/Foo.java before conversion. A directory that can't be read is logged
     * and skipped.
     */
    public List<QualifiedName> findJavaSources(Path relativeDir) {
        List<QualifiedName> result = new ArrayList<>();
        for (BaseProject baseProject : workspace.getAllBaseProjects()) {
            for (BaseModule module : baseProject.getModules()) {
                Path srcPath = module.getSrcPath();
                Path tmp = srcPath.resolve(relativeDir);
                if (Files.exists(tmp) && Files.isDirectory(tmp)) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(tmp)) {
                        for (Path path : stream) {
                            Path relativePath = srcPath.relativize(path);
                            if (relativePath.toString().endsWith(".java")) {
                                result.add(QualifiedName.fromPath(relativePath));
                            }
                        }
                    } catch (IOException | DirectoryIteratorException ex) {
                        log.warn("Error reading directory " + tmp, ex);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first module root, in project then module order, under which relativePath exists
     * as a file or directory. Returns null when no module has it.
     */
    @Nullable
    public Path findSourcePath(Path relativePath) {
        for (BaseProject baseProject : workspace.getAllBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                Path rootPath = baseModule.getSrcPath();
                Path resolvedPath = rootPath.resolve(relativePath);
                if (Files.exists(resolvedPath)) {
                    return resolvedPath;
                }
            }
        }
        return null;
    }

    /**
     * Performs the same first-match search as findSourcePath, taking the relative path as a
     * String.
     */
    @Nullable
    public Path resolveSourcePath(String relativePath) {
        for (BaseProject baseProject : workspace.getAllBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                Path rootPath = baseModule.getSrcPath();
                Path resolvedPath = rootPath.resolve(relativePath);
                if (Files.exists(resolvedPath)) {
                    return resolvedPath;
                }
            }
        }
        return null;
    }
}
