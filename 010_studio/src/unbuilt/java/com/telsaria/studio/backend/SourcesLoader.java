/*
 * Keeps unpacked artifact sources on disk for each module and answers lookups over those folders.
 * Loading runs as a SourcesLoadTask on a private executor, started in the background once after
 * construction and optionally waited on through loadAll. Each artifact is downloaded, unzipped
 * into the module's source path and marked with a loaded file. A folder that already has that
 * marker is reused unless it holds an outdated snapshot. App-component.xml files fill project
 * properties, and source files can be listed or found across all module source paths.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.artifacts.MavenArtifactResolver;
import com.telsaria.studio.backend.artifacts.RepoClient;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.SnapshotInfo;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.GlobalModule;
import com.telsaria.studio.common.model.base.WebThemesModule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
import java.util.concurrent.Future;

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

public class SourcesLoader {

    Logger log = LoggerFactory.getLogger(getClass());

    Project appModel;
    EventHub eventBus;
    private ErrorReporter progressReporter;
    private BaseProjectsRepo projectsRepo;
    private RepoClient repoClient;
    /**
     * Holds the StudioConfig; it is read here only for the offline-mode flag.
     */
    private StudioConfig artifactResolver;
    private MavenArtifactResolver artifactCache;
    private final ExecutorService executor;

    public SourcesLoader(Project appModel, ErrorReporter progressReporter, EventHub eventBus,
                         BaseProjectsRepo projectsRepo, RepoClient repoClient,
                         StudioConfig artifactResolver, MavenArtifactResolver artifactCache) {

        this.appModel = appModel;
        this.progressReporter = progressReporter;
        this.eventBus = eventBus;
        this.projectsRepo = projectsRepo;
        this.repoClient = repoClient;
        this.artifactResolver = artifactResolver;
        this.artifactCache = artifactCache;
        // Tasks are only submitted here, and shutdown stops the executor with shutdownNow, which
        // interrupts a running load.
        this.executor = ExecutorFactory.create("BaseSourcesExecutor");
    }

    @PostConstruct
    public void init() {
        loadAll(true);
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    public void loadAll(boolean background) {
        // With background false the caller blocks until the pass ends; an interrupt restores the
        // thread's flag and returns without waiting, and since the task catches Exception itself,
        // only an Error thrown inside it surfaces here, wrapped in RuntimeException.
        Future<?> future = executor.submit(new SourcesLoadTask(this));
        if (!background) {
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
     * Fills the project's properties from app-component.xml in its global module's source tree; a
     * blank artifact group, no global module or no file leaves the properties untouched.
     */
    void loadAppComponent(BaseProject project) {
        String artifactGroup = project.getArtifactGroup();
        if (StringUtils.isBlank(artifactGroup))
            return;

        GlobalModule globalModule = project.getModule(GlobalModule.class);
        if (globalModule == null) {
            log.warn("app-component.xml not found for '" + artifactGroup + "' base project");
            return;
        }
        // Example: group com.example.app and source path /src give
        // /src/com/example/app/app-component.xml.
        Path path = Paths.get(globalModule.getSrcPath().toString(), artifactGroup.replace('.', '/') + "/app-component.xml");

        if (!Files.exists(path)) {
            log.warn("app-component.xml not found for '" + artifactGroup + "' base project");
            return;
        }

        Document document = XmlUtils.parseXmlFileOrDefault(path, "app-component");

        Element rootElem = document.getDocumentElement();

        List<Element> modules = DomUtil.getChildren(rootElem, "module");
        // Properties are cleared only when at least one module element exists, so a file without
        // modules keeps the previous values; blank module or property names are skipped, and a
        // missing value attribute is stored as the empty string that DOM getAttribute returns.
        if (!modules.isEmpty()) {
            project.clearProperties();

            for (Element moduleElem : modules) {
                String moduleName = moduleElem.getAttribute("name");

                if (StringUtils.isBlank(moduleName))
                    continue;

                List<Element> properties = DomUtil.getChildren(moduleElem, "property");
                for (Element propertyElem : properties) {
                    String name = propertyElem.getAttribute("name");

                    if (StringUtils.isBlank(name))
                        continue;

                    String value = propertyElem.getAttribute("value");

                    project.setProperty(moduleName, name, value);
                }
            }
        }
    }

    void loadModuleSources(BaseModule module) {
        String classifier = "sources";
        // web themes are unpacked from the main artifact
        if (module instanceof WebThemesModule) {
            classifier = null;
        }
        loadArtifactSources(module.getBaseProject().getArtifactGroup(), module.getArtifactName(), module.getBaseProject().getGroup().getVersion(),
                module.getSrcPath(), classifier, null);
    }

    @SneakyThrows
    public void loadArtifactSources(String group, String name, String version, Path localPath, String classifier, @Nullable String pack) {
        List repositories = appModel.getRepositories();
        // A version counts as a snapshot when -SNAPSHOT occurs after its first character, as in
        // 1.2-SNAPSHOT; other versions keep a default SnapshotInfo.
        boolean isSnapshot = version.indexOf("-SNAPSHOT") > 0;
        SnapshotInfo snapshotInfo = new SnapshotInfo();
        if (isSnapshot) {
            snapshotInfo = projectsRepo.resolveSnapshotInfo(repositories, group, name, version);
        }

        Path sourcesLoaded = Paths.get(localPath.toString(), "loaded");

        // When offline with no marker and a Maven-local model, the artifact must already be in the
        // local repository or the call fails at once; offline without Maven local falls through to
        // the download.
        if (artifactResolver.isOfflineMode() && !Files.exists(sourcesLoaded)) {
            if (appModel.isMavenLocal()) {
                byte[] localArt = repoClient.findLocalArtifact(group, name, version, classifier, pack);
                if (localArt == null)
                    throw new RuntimeException("Artifact '" + group + ":" + name + ":" + version + "' not found in local repository");
            }
        }

        if (Files.isDirectory(localPath) && Files.exists(sourcesLoaded)) {
            // Existing sources are reused unless the artifact is a snapshot that the repo reports
            // as outdated against the marker.
            boolean updateArtifact = isSnapshot && projectsRepo.isArtifactOutdated(sourcesLoaded, snapshotInfo.version, snapshotInfo.remote);
            if (!updateArtifact) {
                log.debug("Sources exist: " + sourcesLoaded);
                return;
            }
        }

        // The folder is emptied before downloading; progress is then reported only when no pack
        // type is given, so zip loads such as the db artifact are not reported.
        FileUtils2.cleanDirectory(localPath);

        // Download and unpack the artifact, then write the version marker
        if (StringUtils.isBlank(pack))
            progressReporter.report("Loading sources for " + group + ":" + name + ":" + version);

        byte[] data = projectsRepo.downloadArtifact(snapshotInfo.repository, repositories, appModel.isMavenLocal(), group, name, version, classifier, pack);
        Path tmpRoot = FileUtils2.createTempDirectory();
        Files.createDirectories(localPath);

        // The temp name ignores classifier and pack, e.g. g_1.0_core_sources.jar for group g,
        // version 1.0, name core.
        Path tempJarLocation = tmpRoot.resolve(group + "_" + version + "_" + name + "_sources.jar");
        try {
            Files.write(tempJarLocation, data);

            log.debug("Unpacking " + tempJarLocation + " into " + localPath);
            FileUtils2.unzip(tempJarLocation, localPath);

            // The marker is written only after the unzip succeeds, and the temp directory is
            // deleted whether or not it does.
            writeVersionMarker(sourcesLoaded, snapshotInfo.version, snapshotInfo.remote);
        } finally {
            FileUtils2.deleteDirectory(tmpRoot);
        }
    }

    /**
     * A blank version gives an empty marker file, and Files.createFile throws if the file already
     * exists; otherwise the version is stored under remote.artifactVersion or
     * local.artifactVersion by the remote flag, and a write failure is only logged.
     */
    @SneakyThrows
    private void writeVersionMarker(Path targetFile, String version, boolean remote) {
        if (StringUtils.isBlank(version)) {
            Files.createFile(targetFile);
        } else {
            Properties properties = new Properties();
            if (remote) {
                properties.setProperty("remote.artifactVersion", version);
            } else {
                properties.setProperty("local.artifactVersion", version);
            }

            try (OutputStream os = new FileOutputStream(targetFile.toFile())) {
                properties.store(os, "");
            } catch (IOException e) {
                log.error("Error writing file " + targetFile, e);
            }
        }
    }

    /**
     * Lists the .java files directly in the given relative folder of every module source path, not
     * in subfolders, as ClassNames built from paths relative to the source root; e.g. path
     * com/example with file /src/com/example/Foo.java yields com/example/Foo.java. Modules lacking
     * the folder are skipped, a read error skips that module with a warning, and hits in several
     * modules are all kept.
     */
    public List<ClassNames> listSourceFiles(Path path) {
        List<ClassNames> result = new ArrayList<>();
        for (BaseProject baseProject : appModel.getAllProjects()) {
            List<? extends BaseModule> modules = baseProject.getModules();
            for (BaseModule module : modules) {
                Path srcPath = module.getSrcPath();
                Path fullPath = srcPath.resolve(path);

                if (!Files.exists(fullPath) || !Files.isDirectory(fullPath))
                    continue;
                try (DirectoryStream<Path> paths = Files.newDirectoryStream(fullPath)) {
                    for (Path p : paths) {
                        Path relative = srcPath.relativize(p);
                        if (relative.toString().endsWith(".java")) {
                            ClassNames values = ClassNames.fromPath(relative);
                            result.add(values);
                        }
                    }
                } catch (IOException | DirectoryIteratorException e) {
                    log.warn("Error reading directory " + fullPath, e);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first existing match in project then module order, or null when no module source
     * path holds the file.
     */
    @Nullable
    public Path findSourceFile(String path) {
        for (BaseProject baseProject : appModel.getAllProjects()) {
            List<? extends BaseModule> modules = baseProject.getModules();
            for (BaseModule module : modules) {
                Path p = module.getSrcPath().resolve(path);
                if (Files.exists(p)) {
                    return p;
                }
            }
        }
        return null;
    }
}
