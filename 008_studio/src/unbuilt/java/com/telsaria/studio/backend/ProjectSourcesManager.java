/*
 * Keeps the source trees of the workspace's base-project modules up to date and answers lookups
 * over them. refresh queues a SourcesLoadTask on a single-thread executor, so loads run one at a
 * time in submission order; that task calls loadSources per module and loadAppComponentModules per
 * marker project. loadSources uses a "loaded" marker file in each module's source directory to
 * decide whether to skip, and for snapshot versions compares the version stored there with one
 * resolved locally or from the repositories. The lookup methods search the module source
 * directories in project and module order.
 */
package com.telsaria.studio.backend;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.repository.CompositeRepository;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioContext;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.module.BaseModule;
import com.telsaria.studio.common.model.module.BaseProject;
import com.telsaria.studio.common.model.module.GlobalModule2;
import com.telsaria.studio.common.model.module.WebThemesItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectSourcesManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Keys in the marker file; which one is used depends on whether the snapshot version came from
     * a remote repository or the local one.
     */
    private static final String REMOTE_VERSION_KEY = "remote.artifactVersion";
    private static final String LOCAL_VERSION_KEY = "local.artifactVersion";

    Project workspace;
    private ErrorNotifier progress;
    ProjectEventBus eventBus;
    private StudioContext statusReporter;
    private CompositeRepository artifactResolver;
    private final ExecutorService executor;

    public ProjectSourcesManager(Project workspace,
                                 ErrorNotifier progress,
                                 ProjectEventBus eventBus,
                                 StudioContext statusReporter,
                                 CompositeRepository artifactResolver) {
        this.workspace = workspace;
        this.progress = progress;
        this.eventBus = eventBus;
        this.statusReporter = statusReporter;
        this.artifactResolver = artifactResolver;
        // One named thread, so load tasks never overlap and shutdownNow interrupts the running
        // one.
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("BaseSourcesExecutor").build());
    }

    @PostConstruct
    public void init() {
        // Starts an asynchronous load as soon as the bean is constructed.
        refresh(true);
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * With async false the caller blocks until the load ends; an interrupt restores the thread's
     * flag and returns early, and a failure in the task is rethrown wrapped.
     */
    public void refresh(boolean async) {
        Future task = executor.submit(new SourcesLoadTask(this));
        if (!async) {
            try {
                task.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads module properties from app-component.xml under the global module's source path. The
     * group is turned into a directory path, so group "com.acme.base" yields
     * <src>/com/acme/base/app-component.xml. A blank group, a missing global module or a missing
     * file leaves the project unchanged.
     */
    void loadAppComponentModules(BaseProject project) {
        String baseProjectName = project.getArtifactGroup();
        if (StringUtils.isBlank(baseProjectName)) {
            return;
        }
        GlobalModule2 global = project.getModule(GlobalModule2.class);
        if (global == null) {
            log.warn("app-component.xml not found for '" + baseProjectName + "' base project");
            return;
        }

        Path srcPath = Paths.get(global.getSrcPath().toString(),
                baseProjectName.replace('.', '/')
                        + "/app-component.xml");
        if (!Files.exists(srcPath)) {
            log.warn("app-component.xml not found for '" + baseProjectName + "' base project");
            return;
        }

        Document document = XmlUtils.parse(srcPath, "app-component");
        List<Element> elems = DomUtil.getChildren(document.getDocumentElement(), "module");
        // Existing properties are cleared only when the file declares at least one module, so a
        // file with no module elements keeps the previous ones.
        if (!elems.isEmpty()) {
            project.clearProperties();
        }

        for (Element moduleElem : elems) {
            String moduleName = moduleElem.getAttribute("name");
            // Modules and properties with blank names are skipped; every other property is applied
            // under its module's name.
            if (StringUtils.isBlank(moduleName)) {
                continue;
            }
            for (Element property : DomUtil.getChildren(moduleElem, "property")) {
                String propertyName = property.getAttribute("name");
                if (StringUtils.isBlank(propertyName)) {
                    continue;
                }
                project.applyProperty(moduleName, propertyName, property.getAttribute("value"));
            }
        }
    }

    /**
     * Ensures the module's sources are unpacked in its source directory, downloading the sources
     * artifact when needed. Web theme modules are skipped. IO failures escape unchecked through
     * SneakyThrows.
     */
    @SneakyThrows
    final void loadSources(Collection<DatabaseConnection> repositories, BaseModule module) {
        if (module instanceof WebThemesItem) {
            return;
        }
        String groupId = module.getBaseProject().getArtifactGroup();
        String artifactId = module.getArtifactName();
        String oldVersion = module.getBaseProject().getGroup().getVersion();

        // A version counts as snapshot only if "-SNAPSHOT" appears after the first character, e.g.
        // "2.1-SNAPSHOT".
        boolean isSnapshot = oldVersion.indexOf("-SNAPSHOT") > 0;

        String resolvedVersion = null;
        boolean remoteSnapshot = false;

        DatabaseConnection firstRepository = null;
        if (isSnapshot) {
            // Try to get last version from local repository

            resolvedVersion = artifactResolver.resolveLocalVersion(groupId, artifactId, oldVersion);
            if (resolvedVersion == null) {
                for (DatabaseConnection repository : repositories) {
                    try {
                        resolvedVersion = artifactResolver.resolveSnapshotVersion(repository, groupId, artifactId, oldVersion);
                        remoteSnapshot = resolvedVersion != null;
                        if (StringUtils.isNotBlank(resolvedVersion)) {
                            firstRepository = repository;
                            break;
                        }
                    } catch (Exception e) {
                        log.debug("Artifact '{}' not found in '{}' repository",
                                groupId + ":" + artifactId, repository.getUrl());
                    }
                }
            }
        }

        Path srcPath = module.getSrcPath();
        Path marker = Paths.get(srcPath.toString(), "loaded");

        // Existing sources are kept unless the version is a snapshot and the marker shows an older
        // or unknown build; non-snapshot sources are never reloaded while the marker exists.
        if (Files.isDirectory(srcPath) && Files.exists(marker)) {
            if (isSnapshot && isSourceOutdated(marker, resolvedVersion, remoteSnapshot)) {
                //source are available but outdated
            } else {
                log.debug("Sources exist: " + marker);
                return;
            }
        }

        // The old tree is removed before the new one is unpacked, so nothing stale remains.
        FileUtils2.delete(srcPath);

        progress.setStatus("Loading sources for " + groupId + ":" + module.getArtifactName()
                + ":" + oldVersion);

        Files.createDirectories(srcPath);

        // The artifact is requested by the declared version; the resolved version is only recorded
        // in the marker.
        byte[] bytes = downloadSourcesArtifact(firstRepository, repositories, groupId, artifactId, oldVersion);

        Path tmp = FileUtils2.createTempDirectory();
        Path srcFile = tmp.resolve(groupId + "_" + oldVersion + "_" + artifactId + "_sources.jar");
        try {
            Files.write(srcFile, bytes);

            log.debug("Unpacking " + srcFile + " into " + srcPath);
            FileUtils2.unzip(srcFile, srcPath);
            // The marker is written after unzipping, so an interrupted load leaves no marker and
            // the next run reloads.
            writeVersionMarker(marker, resolvedVersion, remoteSnapshot);
        } finally {
            // The temporary directory holding the downloaded jar is removed whether unpacking
            // succeeds or not.
            FileUtils2.deleteRecursively(tmp);
        }
    }

    /**
     * With no preselected repository, each repository gets its authenticator installed and is
     * asked in order until one returns bytes, and failures are logged and skipped. With a
     * preselected one, only it is asked and its exceptions propagate. A null result in either case
     * ends in FileNotFoundException naming all repositories.
     */
    @Nonnull
    @SneakyThrows
    private byte[] downloadSourcesArtifact(DatabaseConnection firstRepository, Collection<DatabaseConnection> repositories,
                                           String groupId, String artifactId, String version) {
        byte[] bytes = null;
        if (firstRepository == null) {
            // iterate over all repositories and pick the first that has artifact
            for (DatabaseConnection repository : repositories) {
                try {
                    repository.installAuthenticator();
                    bytes = artifactResolver.loadArtifact(repository,
                            groupId, artifactId, version, "sources");
                    if (bytes != null) {
                        break;
                    }
                } catch (Exception e) {
                    log.debug("Artifact '{}' not found in '{}' repository",
                            groupId + ":" + artifactId, repository.getUrl());
                }
            }
        } else {
            firstRepository.installAuthenticator();
            bytes = artifactResolver.loadArtifact(firstRepository,
                    groupId, artifactId, version, "sources");
        }
        if (bytes == null) {
            throw new FileNotFoundException("Artifact " + groupId + ":" + artifactId + ":" + version
                    + " not found in the repositories:"
                    + UrlUtils.describe(repositories));
        }
        return bytes;
    }

    @SneakyThrows
    private void writeVersionMarker(Path marker, String version, boolean remoteSnapshot) {
        if (StringUtils.isBlank(version)) {
            Files.createFile(marker);
        } else {
            Properties p = new Properties();
            if (remoteSnapshot) {
                p.setProperty(REMOTE_VERSION_KEY, version);
            } else {
                p.setProperty(LOCAL_VERSION_KEY, version);
            }
            try (OutputStream os = new FileOutputStream(marker.toFile())) {
                p.store(os, "");
            } catch (IOException e) {
                log.error("Error writing file " + marker, e);
            }
        }
    }

    /**
     * Defaults to outdated when the marker is absent, the resolved version is blank, or the stored
     * key is missing or unreadable. Otherwise versions are compared as strings: stored "1.0-5"
     * against resolved "1.0-7" gives a negative result, so the sources are outdated; equal strings
     * are not.
     */
    private boolean isSourceOutdated(Path marker, String resolvedVersion, boolean remoteSnapshot) {
        boolean outdated = true;
        if (Files.exists(marker) && !StringUtils.isBlank(resolvedVersion)) {
            Properties p = new Properties();
            try (InputStream is = new FileInputStream(marker.toFile())) {
                p.load(is);
            } catch (IOException e) {
                log.error("Error reading file " + marker, e);
            }
            String currentVersion = null;
            if (remoteSnapshot) {
                currentVersion = p.getProperty(REMOTE_VERSION_KEY);
            } else {
                currentVersion = p.getProperty(LOCAL_VERSION_KEY);
            }
            if (StringUtils.isBlank(currentVersion) || (currentVersion.compareTo(resolvedVersion) < 0)) {
                outdated = true;
            } else {
                outdated = false;
            }
        }
        return outdated;
    }

    /**
     * Lists only the direct entries of pathInSrc in every module, not subdirectories, and turns
     * each .java path relative to the module root into a TypeName. For pathInSrc "com/acme" and a
     * file src/com/acme/Foo.java, the relative path "com/acme/Foo.java" is passed to
     * TypeName.fromPath. Results from all modules are concatenated, so the same name can appear
     * twice.
     */
    public List<TypeName> listJavaSources(Path pathInSrc) {
        List<TypeName> result = new ArrayList<>();
        for (BaseProject proj : workspace.getProjects()) {
            for (BaseModule module : proj.getModules()) {
                Path srcPath = module.getSrcPath();
                Path dir = srcPath.resolve(pathInSrc);
                if (Files.exists(dir) && Files.isDirectory(dir)) {
                    try (DirectoryStream<Path> paths = java.nio.file.Files.newDirectoryStream(dir)) {
                        for (Path path : paths) {
                            Path relPath = srcPath.relativize(path);
                            if (relPath.toString().endsWith(".java")) {
                                result.add(TypeName.fromPath(relPath));
                            }
                        }
                    } catch (IOException | DirectoryIteratorException e) {
                        log.warn("Error reading directory " + dir, e);
                    }
                }
            }
        }
        return result;
    }

    @Nullable
    public Path findSourceFile(Path path) {
        for (BaseProject proj : workspace.getProjects()) {
            for (BaseModule module : proj.getModules()) {
                Path srcPath = module.getSrcPath();
                Path file = srcPath.resolve(path);
                if (Files.exists(file)) {
                    return file;
                }
            }
        }
        return null;
    }

    @Nullable
    public Path findSourceFileByName(String fileName) {
        for (BaseProject proj : workspace.getProjects()) {
            for (BaseModule module : proj.getModules()) {
                Path srcPath = module.getSrcPath();
                Path file = srcPath.resolve(fileName);
                if (Files.exists(file)) {
                    return file;
                }
            }
        }
        return null;
    }

}
