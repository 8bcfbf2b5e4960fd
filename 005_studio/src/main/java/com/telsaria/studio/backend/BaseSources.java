/*
 * Downloads the source jars of every base project module and unpacks them into each module's
 * source folder, on one background thread, and then offers lookups over those folders. load
 * submits a single task that walks all base projects and their modules. For each module it calls
 * loadModule, and for core modules it also fetches a db zip, both through loadArtifact; it then
 * reloads app-component.xml properties where the project supports it. The whole pass sits between
 * a start and a finish BaseSourcesLoadingEvent. loadArtifact keeps a "loaded" marker file inside
 * the target folder so that work already done is skipped. getJavaClasses and getAbsolutePath
 * search the unpacked folders.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.maven.LocalMavenRepository;
import com.telsaria.studio.backend.maven.MavenRepository;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.NewBackgroundThread;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.BaseSourcesLoadingEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.ReloadAppProperties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
import java.util.concurrent.Future;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseSources {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private Console console;
    private EventEngine eventEngine;
    private BaseProjectsRepo baseProjectsRepo;
    private LocalMavenRepository localMavenRepository;
    private Config config;
    private MavenRepository mavenRepository;
    /**
     * A single-thread executor, so overlapping load calls run one after another and never unpack
     * into the same folders at the same time.
     */
    private final ExecutorService executor;

    public BaseSources(Project project, Console console, EventEngine eventEngine,
                       BaseProjectsRepo baseProjectsRepo, LocalMavenRepository localMavenRepository,
                       Config config, MavenRepository mavenRepository) {
        this.project = project;
        this.console = console;
        this.eventEngine = eventEngine;
        this.baseProjectsRepo = baseProjectsRepo;
        this.localMavenRepository = localMavenRepository;
        this.config = config;
        this.mavenRepository = mavenRepository;

        executor = StudioExecutors.newSingleThreadExecutor("BaseSourcesExecutor");
    }

    /**
     * Loading at startup is asynchronous, so bean creation does not wait for downloads.
     */
    @PostConstruct
    public void start() {
        load(true);
    }

    /**
     * shutdownNow interrupts a load that is running and discards any queued loads.
     */
    @PreDestroy
    public void stop() {
        executor.shutdownNow();
    }

    /**
     * With async false the caller blocks until the pass ends. An interrupt while waiting restores
     * the interrupt flag and returns early, and an ExecutionException is rethrown wrapped in a
     * RuntimeException.
     */
    public void load(boolean async) {

        Future<?> future = executor.submit(new Runnable() {
            @NewBackgroundThread
            @Override
            public void run() {
                // The finish event is built from this start event with a success flag, so
                // listeners can pair the two.
                BaseSourcesLoadingEvent startEvent = new BaseSourcesLoadingEvent();
                eventEngine.post(startEvent);
                try {
                    for (BaseProject baseProject : project.allBaseProjects()) {
                        for (BaseModule baseModule : baseProject.getModules()) {
                            loadModule(baseModule);

                            // Core modules also get a "db" zip unpacked into src/db. A missing zip
                            // is logged only at debug level, and other failures are logged as
                            // errors. In both cases the pass goes on and can still report success.
                            if (baseModule instanceof BaseModule.Core) {
                                String artifactGroup = baseModule.getBaseProject().getArtifactGroup();
                                String artifactName = baseModule.getArtifactName();
                                String version = baseModule.getBaseProject().getGroup().getVersion();
                                Path path = baseModule.getSrcPath().resolve("db");
                                try {
                                    loadArtifact(artifactGroup, artifactName, version, path, "db", "zip");
                                } catch (Exception e) {
                                    if (e instanceof FileNotFoundException) {
                                        log.debug("DB artifact not found", e);
                                        continue;
                                    }

                                    log.error("Exception during loading DB artifact", e);
                                }
                            }
                        }

                        // Properties are re-read only for projects that implement
                        // ReloadAppProperties, and only when the project's base group passes the
                        // platform 6.3-plus check.
                        if (baseProject instanceof ReloadAppProperties &&
                                BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
                            reloadAppProperties(baseProject);
                        }
                    }

                    // Reached only when no exception escaped the loops, so a failed module load
                    // turns the whole pass into an ExceptionEvent followed by a finish event with
                    // success false.
                    eventEngine.post(new BaseSourcesLoadingEvent(startEvent, true));
                } catch (Exception e) {
                    eventEngine.post(new ExceptionEvent(BaseSources.this, e));
                    eventEngine.post(new BaseSourcesLoadingEvent(startEvent, false));
                }
            }
        });

        if (!async) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Rebuilds the project's per-module properties from the module and property elements of the
     * global module's app-component.xml. A blank artifact group, a missing global module or a
     * missing file each return without touching the existing properties.
     */
    private void reloadAppProperties(BaseProject baseProject) {
        String artifactGroup = baseProject.getArtifactGroup();
        if (StringUtils.isBlank(artifactGroup)) {
            return;
        }

        BaseModule.Global globalModule = baseProject.getModule(BaseModule.Global.class);
        if (globalModule == null) {
            log.warn("app-component.xml not found for '" + artifactGroup + "' base project");
            return;
        }

        Path path = globalModule.getSrcPath();

        // The artifact group becomes a folder path; for example "com.example.app" gives <global
        // src>/com/example/app/app-component.xml.
        Path appComponentPath = Paths.get(path.toString(), artifactGroup.replace('.', '/') + "/app-component.xml");
        if (!Files.exists(appComponentPath)) {
            log.warn("app-component.xml not found for '" + artifactGroup + "' base project");
            return;
        }

        Document appComponentDoc = StudioXml.parseSafe(appComponentPath, "app-component");
        Element rootElem = appComponentDoc.getDocumentElement();

        List<Element> moduleElements = DomUtil.getChildren(rootElem, "module");
        // Old properties are cleared only when the file has at least one module element, so a file
        // with no modules leaves the previous properties in place.
        if (!moduleElements.isEmpty()) {
            baseProject.clearAllProperties();

            for (Element moduleElem : moduleElements) {
                String moduleName = moduleElem.getAttribute("name");
                // Module or property elements with a blank name are skipped. A missing value
                // attribute gives an empty string from getAttribute.
                if (StringUtils.isBlank(moduleName)) {
                    continue;
                }

                for (Element propertyElem : DomUtil.getChildren(moduleElem, "property")) {
                    String propertyName = propertyElem.getAttribute("name");
                    if (StringUtils.isBlank(propertyName)) {
                        continue;
                    }

                    baseProject.addProperty(moduleName, propertyName, propertyElem.getAttribute("value"));
                }
            }
        }
    }

    /**
     * WebThemes modules fetch the main artifact with no classifier; every other module fetches the
     * "sources" classifier, and all of them get the default extension.
     */
    private void loadModule(BaseModule baseModule) throws IOException {
        String classifier = "sources";
        if (baseModule instanceof BaseModule.WebThemes) {
            classifier = null;
        }

        String artifactGroup = baseModule.getBaseProject().getArtifactGroup();
        String artifactName = baseModule.getArtifactName();
        String version = baseModule.getBaseProject().getGroup().getVersion();
        Path path = baseModule.getSrcPath();

        loadArtifact(artifactGroup, artifactName, version, path, classifier, null);
    }

    /**
     * Makes sure that path holds the unpacked artifact. When the folder and its marker already
     * exist it does nothing, unless the artifact is a snapshot whose marker needs a refresh.
     * Otherwise it deletes the folder, downloads the artifact, unjars it and writes the marker.
     */
    public void loadArtifact(String artifactGroup, String artifactName, String version, Path path,
                             String classifier, @Nullable String extension) throws IOException {
        Collection<Repository> repositories = project.getRepositories();

        // Only a "-SNAPSHOT" found after at least one character counts; for example "7.1-SNAPSHOT"
        // gives index 3, which is a snapshot. For releases snapshotInfo stays a default instance,
        // so its fields are unset.
        int snapshotIdx = version.indexOf("-SNAPSHOT");
        boolean isSnapshot = snapshotIdx > 0;
        BaseProjectsRepo.SnapshotInfo snapshotInfo = new BaseProjectsRepo.SnapshotInfo();
        if (isSnapshot) {
            snapshotInfo = baseProjectsRepo.resolveSnapshotAwareVersion(repositories, artifactGroup,
                    artifactName, version);
        }

        Path loaded = Paths.get(path.toString(), "loaded");

        // In offline mode, when nothing is unpacked yet and the project uses Maven local, the
        // artifact must already be in the local repository. Otherwise this fails before anything
        // is deleted.
        if (config.isOfflineMode()) {
            if (!Files.exists(loaded) && project.isMavenLocal()) {
                Path af = localMavenRepository.getArtifactPath(artifactGroup, artifactName, version, classifier,
                        extension);

                if (af == null) {
                    throw new RuntimeException("Artifact '" + artifactGroup + ":" + artifactName + ":"
                            + version + "' not found in local repository");
                }
            }
        }

        // Skips reloading when the folder and marker exist and the version is either a release or
        // a snapshot that needToLoadSnapshot reports as current for the recorded version.
        if (Files.isDirectory(path) && Files.exists(loaded) &&
                (!isSnapshot || !baseProjectsRepo.needToLoadSnapshot(loaded, snapshotInfo.actualSnapshotVersion,
                        snapshotInfo.isRemoteSnapshotVersion))) {
            log.debug("Sources exist: " + loaded);
            return;
        }

        // Deleting the folder also removes the old marker, which lives inside it. The marker is
        // written again only after a successful unjar, so a failed download or unpack leaves no
        // marker and the next load retries.
        StudioFiles.deleteRecursively(path);

        // Only source-jar loads, which have no extension, are announced on the console; the db zip
        // loads silently.
        if (StringUtils.isBlank(extension)) {
            console.println("Loading sources for " + artifactGroup + ":" + artifactName + ":" + version);
        }

        byte[] artifact = baseProjectsRepo.getArtifact(
                snapshotInfo.targetRemoteRepo, repositories, project.isMavenLocal(),
                artifactGroup, artifactName, version, classifier, extension);
        Files.createDirectories(path);
        Path tempPath = StudioFiles.createTempDirectory();

        // The temp name always ends in _sources.jar, even for a zip; for example
        // "com.example_7.1_app-core_sources.jar".
        String tmpName = artifactGroup + "_" + version + "_" + artifactName + "_sources.jar";
        Path tmpJar = tempPath.resolve(tmpName);
        try {
            Files.write(tmpJar, artifact);

            log.debug("Unpacking " + tmpJar + " into " + path);
            StudioFiles.unjar(tmpJar, path);

            createLoadedFile(loaded, snapshotInfo.actualSnapshotVersion, snapshotInfo.isRemoteSnapshotVersion);
        } finally {
            // The temp directory is removed whether or not the write, the unpack or the marker
            // creation succeeded.
            StudioFiles.deleteRecursivelySafe(tempPath);
        }
    }

    /**
     * Releases get an empty marker file. Snapshots store the resolved version under either
     * remote.artifactVersion or local.artifactVersion, depending on where it was resolved.
     */
    private void createLoadedFile(Path loadedPath, String actualSnapshotVersion,
                                  boolean isRemoteSnapshotVersion) throws IOException {
        if (StringUtils.isBlank(actualSnapshotVersion)) {
            Files.createFile(loadedPath);
            return;
        }

        Properties properties = new Properties();
        if (isRemoteSnapshotVersion) {
            properties.setProperty("remote.artifactVersion", actualSnapshotVersion);
        } else {
            properties.setProperty("local.artifactVersion", actualSnapshotVersion);
        }

        // A write failure here is logged rather than rethrown, so loadArtifact still returns
        // normally.
        try (OutputStream stream = new FileOutputStream(loadedPath.toFile())) {
            properties.store(stream, "");
        } catch (IOException e) {
            log.error("Error writing file " + loadedPath, e);
        }
    }

    /**
     * Lists the .java files found directly in sourcePath under each module's source root;
     * subfolders are not searched. Each relative path is turned into a ClassName. Matches from
     * several modules are all kept, duplicates included.
     */
    public List<ClassName> getJavaClasses(Path sourcePath) {
        List<ClassName> result = new ArrayList<>();

        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                Path rootPath = baseModule.getSrcPath();
                Path path = rootPath.resolve(sourcePath);
                if (Files.exists(path) && Files.isDirectory(path)) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                        for (Path file : stream) {
                            // Relativizing against the module root gives the package-qualified
                            // path; for example sourcePath "com/example/entity" yields
                            // "com/example/entity/Foo.java".
                            Path relativePath = rootPath.relativize(file);
                            if (relativePath.toString().endsWith(".java")) {
                                result.add(ClassName.fromPath(relativePath));
                            }
                        }
                    } catch (IOException | DirectoryIteratorException x) {
                        log.warn("Error reading directory " + path, x);
                    }
                }
            }
        }

        return result;
    }


    /**
     * Returns the first match in project and module order, or null if no module's source folder
     * contains sourcePath.
     */
    @Nullable
    public Path getAbsolutePath(String sourcePath) {
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                Path path = baseModule.getSrcPath().resolve(sourcePath);
                if (Files.exists(path)) {
                    return path;
                }
            }
        }

        return null;
    }
}
