/*
 * Brings the source archives of a project's base modules onto local disk and reads per-module
 * properties from each base project's app-component.xml. Work starts in init, which submits an
 * Action to the executor. For each app module, the Action first calls loadModules to reload
 * properties, then calls loadModule for each submodule, and each of those goes through
 * loadSources. loadSources keeps a "loaded" marker file in every target folder and skips the
 * download while that marker exists, unless a snapshot version is reported outdated.
 * findSourceFiles and findSourcesPath later search the module source folders that these loads
 * fill.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.repository.ProgressReporter;
import com.telsaria.studio.backend.repository.RepositoryProvider;
import com.telsaria.studio.backend.project.BaseProjectsManager;
import com.telsaria.studio.backend.project.StartupInfo;
import com.telsaria.studio.common.ArtifactResolver;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ResourceRef;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.module.CubaModule;
import com.telsaria.studio.common.model.module.NoBaseModule;
import com.telsaria.studio.common.model.module.SourcesConfig;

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

public class ArtifactDownloader {

    Logger logger = LoggerFactory.getLogger(getClass());

    Project project;
    private ArtifactResolver artifactResolver;
    EventBus eventBus;
    private BaseProjectsManager baseProjectsManager;
    private RepositoryProvider repositoryProvider;
    private Settings settings;
    private ProgressReporter progressReporter;

    /**
     * Created in the constructor and stopped in destroy. Every load, whether asynchronous or
     * synchronous, runs on it rather than on the calling thread.
     */
    private final ExecutorService executor;

    public ArtifactDownloader(Project project, ArtifactResolver artifactResolver, EventBus eventBus,
                              BaseProjectsManager baseProjectsManager, RepositoryProvider repositoryProvider,
                              Settings settings, ProgressReporter progressReporter) {
        this.project = project;
        this.artifactResolver = artifactResolver;
        this.eventBus = eventBus;
        this.baseProjectsManager = baseProjectsManager;
        this.repositoryProvider = repositoryProvider;
        this.settings = settings;
        this.progressReporter = progressReporter;
        this.executor = ExecutorFactory.createExecutor("BaseSourcesExecutor");
    }

    @PostConstruct
    public void init() {
        // Runs asynchronously, so the lifecycle callback returns without waiting for downloads.
        load(true);
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts a running Action and drops queued ones. Under the ExecutorService
        // contract, later calls to load are rejected.
        executor.shutdownNow();
    }

    public void load(boolean async) {
        // Each call submits a fresh Action, so repeated calls queue repeated full passes over all
        // modules.
        Future<?> future = executor.submit(new Action());
        if (!async) {
            try {
                // Only a synchronous caller blocks here until the whole pass finishes.
                future.get();
            } catch (InterruptedException e) {
                // On interrupt, the flag is restored and the method returns without waiting
                // further, while the pass may still be running.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // A failure inside the Action reaches a synchronous caller as an unchecked
                // exception wrapping the ExecutionException. An asynchronous caller never sees it.
                throw new RuntimeException(e);
            }
        }
    }

    private void loadModules(AppModule appModule) {
        String baseGroup = appModule.getArtifactGroup();
        if (StringUtils.isBlank(baseGroup))
            return;

        SourcesConfig sourcesConfig = appModule.getModule(SourcesConfig.class);
        if (sourcesConfig == null) {
            logger.warn("app-component.xml not found for '" + baseGroup + "' base project");
            return;
        }
        // The group is turned into a folder path under the sources root. For example, group
        // "a.b.c" resolves to srcPath/a/b/c/app-component.xml.
        Path appComponentXml = Paths.get(sourcesConfig.getSrcPath().toString(),baseGroup.replace('.', '/') + "/app-component.xml");
        if (!Files.exists(appComponentXml)) {
            logger.warn("app-component.xml not found for '" + baseGroup + "' base project");
            return;
        }

        Document doc = XmlDocuments.readDocument(appComponentXml, "app-component");
        Element rootNode = doc.getDocumentElement();
        List<Element> moduleNodes = DomUtil.getChildren(rootNode, "module");
        // Properties are cleared only when at least one module element exists, so a file without
        // module elements leaves the earlier properties in place.
        if (!moduleNodes.isEmpty()) {
            // Reset cached module properties
            appModule.clearProperties();

            for (Element moduleNode : moduleNodes) {
                String moduleName = moduleNode.getAttribute("name");
                // Modules with a blank name are skipped entirely, including their property
                // elements.
                if (StringUtils.isBlank(moduleName))
                    continue;
                List<Element> propertyNodes = DomUtil.getChildren(moduleNode, "property");
                for (Element propertyNode : propertyNodes) {
                    String propName = propertyNode.getAttribute("name");
                    if (StringUtils.isBlank(propName))
                        continue;
                    appModule.setProperty(moduleName, propName, propertyNode.getAttribute("value"));
                }
            }
        }
    }

    private void loadModule(CubaModule module) {
        String classifier = "sources";
        boolean isNoBaseModule = module instanceof NoBaseModule;
        if (isNoBaseModule) {
            // A NoBaseModule is fetched with a null classifier, meaning the main artifact, while
            // every other module requests the "sources" classifier.
            classifier = null;
        }

        // The group and version come from the module's base project, and the artifact name comes
        // from the module itself. No extension is passed.
        loadSources(module.getBaseProject().getArtifactGroup(), module.getArtifactName(),
                module.getBaseProject().getGroup().getVersion(), module.getSrcPath(),
                classifier, null);
    }

    @SneakyThrows
    public void loadSources(String group, String artifact, String version, Path targetFolder, String classifier, @Nullable String extension) {
        List repositories = project.getRepositories();

        // The index must be above zero. "1.0-SNAPSHOT" gives 3 and counts as a snapshot, while a
        // bare "-SNAPSHOT" gives 0 and does not.
        boolean isSnapshot = version.indexOf("-SNAPSHOT") > 0;
        // A release version keeps this freshly constructed StartupInfo. Its fields still feed
        // downloadArtifact and writeVersionFile below.
        StartupInfo si = new StartupInfo();
        if (isSnapshot) {
            si = baseProjectsManager.resolveSnapshot(repositories, group, artifact, version);
        }

        // marker file written once the sources are unpacked
        Path versionFile = Paths.get(targetFolder.toString(), "loaded");

        // Fails early only when all four conditions hold: offline mode, no marker, Maven local
        // enabled, and the artifact absent locally. Without Maven local, offline mode does not
        // trigger this exception.
        if (settings.isOfflineMode() && !Files.exists(versionFile) &&
                project.isMavenLocal() && repositoryProvider.findLocalArtifact(group, artifact, version,
                classifier, extension) == null)
            throw new RuntimeException("Artifact '" + group + ":" + artifact + ":" + version + "' not found in local repository");

        // Once its marker exists, a release is never downloaded again. A snapshot is downloaded
        // again only when isOutdated reports the marker stale.
        if (Files.isDirectory(targetFolder) && Files.exists(versionFile) &&
                (!isSnapshot || !baseProjectsManager.isOutdated(versionFile, si.name, si.autoStart))) {
            logger.debug("Sources exist: " + versionFile);
            return;
        }

        // Wiping the target first keeps files from an earlier version from mixing with the new
        // ones.
        FileUtils2.deleteDirectory(targetFolder);


        // The status message is shown only for default-extension loads, such as every call made
        // from loadModule.
        if (StringUtils.isBlank(extension)) {
            artifactResolver.showStatus("Loading sources for " + group + ":" + artifact + ":" + version);
        }

        // The whole artifact is held in memory as a byte array before being written out.
        byte[] buf = baseProjectsManager.downloadArtifact(si.config, repositories, project.isMavenLocal(), group, artifact, version, classifier, extension);

        Path temporaryFolder = FileUtils2.createTempDirectory();
        Files.createDirectories(targetFolder);
        // The temporary name always ends in "_sources.jar", even for a NoBaseModule loaded with a
        // null classifier.
        String fileName = group + '_' + version + '_' + artifact + "_sources.jar";
        Path file = temporaryFolder.resolve(fileName);
        try {
            Files.write(file, buf);
            logger.debug("Unpacking " + file + " into " + targetFolder);
            FileUtils2.unzip(file, targetFolder);

            // The marker is written only after unzip succeeds. If unpacking throws, no marker
            // exists, and the next load deletes the folder and downloads again.
            writeVersionFile(versionFile, si.name, si.autoStart);
        } finally {
            // The temporary folder is removed whether unpacking succeeds or fails.
            FileUtils2.deleteQuietly(temporaryFolder);
        }
    }

    @SneakyThrows
    private void writeVersionFile(Path versionFile, String version, boolean isSnapshot) {
        if (StringUtils.isBlank(version)) {
            Files.createFile(versionFile);
        } else {
            Properties properties = new Properties();
            if (isSnapshot) {
                properties.setProperty("remote.artifactVersion", version);
            } else {
                properties.setProperty("local.artifactVersion", version);
            }
            try (OutputStream os = new FileOutputStream(versionFile.toFile())) {
                properties.store(os, "");
            } catch (IOException e) {
                // A write failure is only logged, so the marker may be missing or partial, and the
                // caller does not learn of it.
                logger.error("Error writing file " + versionFile, e);
            }
        }
    }

    /**
     * Looks only at direct children of dir inside each module's source root, without recursing
     * into subfolders. Results are relative to that root, so the same relative path found in two
     * modules appears twice. Unreadable folders are logged and skipped.
     */
    public List<ResourceRef> findSourceFiles(Path dir) {
        List<ResourceRef> result = new ArrayList<>();

        for (AppModule appModule : project.getAppModules()) {
            for (CubaModule module : appModule.getModules()) {
                Path srcPath = module.getSrcPath();
                Path lookupDir = srcPath.resolve(dir);
                if (Files.exists(lookupDir) && Files.isDirectory(lookupDir)) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(lookupDir)) {
                        for (Path p : stream) {
                            Path relativizedPath = srcPath.relativize(p);
                            if (relativizedPath.toString().endsWith(".java")) {
                                result.add(ResourceRef.of(relativizedPath));
                            }
                        }
                    } catch (IOException | DirectoryIteratorException e) {
                        logger.warn("Error reading directory " + lookupDir, e);
                    }
                }
            }
        }
        return result;
    }

    @Nullable
    public Path findSourcesPath(String pathStr) {
        for (AppModule appModule : project.getAppModules()) {
            for (CubaModule module : appModule.getModules()) {
                Path srcPath = module.getSrcPath();
                Path result = srcPath.resolve(pathStr);
                if (Files.exists(result)) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Within each app module, properties are reloaded before that module's submodules are loaded.
     */
    private class Action implements Runnable {
        @Override
        public void run() {
            for (AppModule appModule : project.getAppModules()) {
                loadModules(appModule);
                for (CubaModule cubaModule : appModule.getModules()) {
                    loadModule(cubaModule);
                }
            }
        }
    }
}
