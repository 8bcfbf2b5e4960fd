/*
 * Downloads the source archives for the modules of the project's app projects, unpacks them into
 * each module's source directory, and lets callers list or find files there. Loading runs on its
 * own executor through LoadSourcesTask. init starts it without waiting once the object is
 * constructed, and loadAll can also run it and block until it ends. For each artifact, a "loaded"
 * marker file in the target directory records the unpacked version. Once the marker exists, a
 * release version is kept as is, while a snapshot version is resolved again and reloaded if the
 * marker is outdated. The task reads the package-private fields project, eventBus and log
 * directly.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.baseprojects.ArtifactSource;
import com.telsaria.studio.backend.baseprojects.BaseProjectsManager;
import com.telsaria.studio.backend.maven.ArtifactManager;
import com.telsaria.studio.backend.maven.RepositoryConfig;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.ProjectXmlUtils;
import com.telsaria.studio.common.ResourceLocator;
import com.telsaria.studio.common.StudioLog;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.JpaModule;
import com.telsaria.studio.common.model.project.LibraryModule;
import com.telsaria.studio.common.model.b.ModuleDir;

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

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseSourcesLoader {

    /**
     * Package-private so that LoadSourcesTask can log through the owner.
     */
    Logger log = LoggerFactory.getLogger(this.getClass());

    Project project;

    private StudioLog progressReporter;

    EventBus eventBus;

    private BaseProjectsManager sourcesResolver;

    private RepositoryConfig repositoryConfig;

    private ResourceLocator localCache;

    private ArtifactManager statusLogger;

    /**
     * Created in the constructor and used by every loadAll call. destroy calls shutdownNow, which
     * interrupts a load that is still running.
     */
    private final ExecutorService executor;

    public BaseSourcesLoader(Project project, StudioLog progressReporter, EventBus eventBus,
                             BaseProjectsManager sourcesResolver, RepositoryConfig repositoryConfig,
                             ResourceLocator localCache, ArtifactManager statusLogger) {
        this.project = project;
        this.progressReporter = progressReporter;
        this.eventBus = eventBus;
        this.sourcesResolver = sourcesResolver;
        this.repositoryConfig = repositoryConfig;
        this.localCache = localCache;
        this.statusLogger = statusLogger;
        executor = ExecutorFactory.createExecutor("BaseSourcesExecutor");
    }

    @PostConstruct
    public void init() {
        loadAll(true);
    }

    @PreDestroy
    public void destroy() {
        executor.shutdownNow();
    }

    /**
     * Each call submits a new LoadSourcesTask. When async is false the caller waits for it. An
     * interrupt while waiting restores the thread's interrupt flag and returns without the result.
     * An ExecutionException is rethrown wrapped in a RuntimeException.
     */
    public void loadAll(boolean async) {
        Future future = executor.submit(new LoadSourcesTask(this));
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
     * Reads app-component.xml from the JPA module's source tree, at a path built from the artifact
     * group. For example, the group com.acme.app maps to <src>/com/acme/app/app-component.xml. A
     * blank group returns silently. A missing JPA module or a missing file logs a warning and
     * leaves the properties unchanged.
     */
    void readModuleProperties(AppProject appProject) {
        String artifactGroup = appProject.getArtifactGroup();
        if (StringUtils.isBlank(artifactGroup))
            return;

        JpaModule module = appProject.getModule(JpaModule.class);
        if (module == null) {
            log.warn("app-component.xml not found for '" + artifactGroup + "' base project");
            return;
        }
        Path path = Paths.get(module.getSrcPath().toString(),
                artifactGroup.replace('.', '/') + "/app-component.xml");
        if (!Files.exists(path)) {
            log.warn("app-component.xml not found for '" + artifactGroup + "' base project");
            return;
        }
        Document appComponent = ProjectXmlUtils.readDocument(path, "app-component");

        List<Element> moduleElements = DomUtil.getChildren(appComponent.getDocumentElement(), "module");
        if (moduleElements.isEmpty())
            return;

        // The old properties are cleared only after at least one module element is found. A file
        // without module elements therefore keeps the previous values.
        appProject.clearAppProperties();
        // A module or property with a blank name is skipped. A property without a value attribute
        // is stored with the empty string, because DOM getAttribute returns "" for an absent
        // attribute.
        for (Element moduleElement : moduleElements) {
            String moduleName = moduleElement.getAttribute("name");
            if (StringUtils.isBlank(moduleName))
                continue;
            List<Element> propertyElements = DomUtil.getChildren(moduleElement, "property");
            for (Element propertyElement : propertyElements) {
                String propertyName = propertyElement.getAttribute("name");
                if (StringUtils.isBlank(propertyName))
                    continue;
                appProject.setProperty(moduleName, propertyName, propertyElement.getAttribute("value"));
            }
        }
    }

    void loadModuleSources(ModuleDir module) throws IOException {
        // A library module loads its main artifact, so the classifier is null. Every other module
        // loads its "sources" jar. The type is left null in both cases.
        String classifier = "sources";
        if (module instanceof LibraryModule) {
            classifier = null;
        }
        String group = module.getBaseProject().getArtifactGroup();
        String artifact = module.getArtifactName();
        String version = module.getBaseProject().getGroup().getVersion();
        Path modulePath = module.getSrcPath();

        loadArtifactSources(group, artifact, version, modulePath, classifier, null);
    }

    public void loadArtifactSources(String groupId, String artifactId, String version, Path path, String classifier, @Nullable String type) throws IOException {
        List repositories = project.getRepositories();

        // A version counts as a snapshot only if "-SNAPSHOT" appears after at least one character.
        // For example, "1.2-SNAPSHOT" gives index 3 and counts. Only a snapshot is resolved
        // against the repositories. A release keeps a freshly constructed ArtifactSource, and that
        // object supplies the repository, version and remote flag used below.
        boolean snapshotVersion = version.indexOf("-SNAPSHOT") > 0;
        ArtifactSource artifactSource = new ArtifactSource();
        if (snapshotVersion) {
            artifactSource = sourcesResolver.resolveArtifactSource(repositories, groupId, artifactId, version);
        }

        // marker file that holds the version of the unpacked artifact
        Path versionsFile = Paths.get(path.toString(), "loaded");
        // Fails before anything on disk is touched. This happens when the loader is offline,
        // nothing has been unpacked yet, the local Maven repository is in use, and the artifact
        // cannot be found there.
        if (localCache.isOfflineMode() &&
                (!Files.exists(versionsFile)) &&
                project.isMavenLocal() &&
                repositoryConfig.findLocalArtifact(groupId, artifactId, version, classifier, type) == null) {
            throw new RuntimeException("Artifact '" + groupId + ":" + artifactId + ":" + version + "' not found in local repository");
        }
        // Returns early when the directory and marker exist, and the version is either a release
        // or a snapshot whose marker is not outdated.
        if (Files.isDirectory(path) && Files.exists(versionsFile)) {
            if (!snapshotVersion || !sourcesResolver.isVersionOutdated(versionsFile, artifactSource.version, artifactSource.remote)) {
                log.debug("Sources exist: " + versionsFile);
                return;
            }
        }

        // Wiping the whole directory removes files left from an older version and also removes the
        // marker. If the download or unzip below then fails, no marker exists, so the next load
        // tries again.
        FileUtils.deleteDirectory(path);

        progressReporter.reportProgress("Loading sources for " + groupId + ":" + artifactId + ":" + version);
        Files.createDirectories(path);
        byte[] data = sourcesResolver.downloadArtifact(artifactSource.repository, repositories,
                project.isMavenLocal(), groupId, artifactId, version, classifier, type);

        // The jar is written to a temporary directory, and the finally block deletes that
        // directory whether unpacking succeeds or fails.
        Path tmpDirectory = FileUtils.createTempDirectory();
        Path jarFile = tmpDirectory.resolve(groupId + "_" + version + "_" + artifactId + "_sources.jar");

        try {
            Files.write(jarFile, data);
            log.debug("Unpacking " + jarFile + " into " + path);
            FileUtils.unzip(jarFile, path);
            // The marker is written last, so it exists only after a complete unpack.
            writeVersionFile(versionsFile, artifactSource.version, artifactSource.remote);
        } finally {
            FileUtils.deleteDirectoryQuietly(tmpDirectory);
        }
    }

    /**
     * With a blank version, the marker is an empty file. Otherwise it is a properties file holding
     * remote.artifactVersion or local.artifactVersion. createFile cannot collide here, because the
     * caller deleted the directory beforehand. Errors while storing the properties are logged, not
     * thrown.
     */
    private void writeVersionFile(Path path, String version, boolean remoteArtifact) throws IOException {
        if (StringUtils.isBlank(version)) {
            Files.createFile(path);
            return;
        }
        Properties properties = new Properties();
        if (remoteArtifact) {
            properties.setProperty("remote.artifactVersion", version);
        } else {
            properties.setProperty("local.artifactVersion", version);
        }
        try (OutputStream outputStream = new FileOutputStream(path.toFile())) {
            properties.store(outputStream, "");
        } catch (IOException e) {
            log.error("Error writing file " + path, e);
        }
    }

    /**
     * Looks in relativePath under the source root of every module, one level deep only, and keeps
     * the .java files. Each file is made relative to its module root before conversion, so
     * com/acme/Foo.java yields the ClassName for that path. Results from all modules are
     * concatenated, duplicates included. A directory that cannot be read is logged and skipped.
     */
    public List<ClassName> listSourceFiles(Path relativePath) {
        List<ClassName> result = new ArrayList<>();
        for (AppProject appProject : project.getAppProjects()) {
            for (ModuleDir moduleDir : appProject.getModules()) {
                Path rootPath = moduleDir.getSrcPath();
                Path path = rootPath.resolve(relativePath);
                if (Files.exists(path) && Files.isDirectory(path)) {
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(path)) {
                        for (Path file : ds) {
                            file = rootPath.relativize(file);
                            if (file.toString().endsWith(".java")) {
                                ClassName className = ClassName.fromPath(file);
                                result.add(className);
                            }
                        }
                    } catch (IOException | DirectoryIteratorException e) {
                        log.warn("Error reading directory " + path, e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first existing match, in app project order and then module order, or null if no
     * module has the path.
     */
    @Nullable
    public Path findSourcePath(String relativePath) {
        for (AppProject appProject : project.getAppProjects()) {
            for (ModuleDir moduleDir : appProject.getModules()) {
                Path path = moduleDir.getSrcPath().resolve(relativePath);
                if (Files.exists(path))
                    return path;
            }
        }
        return null;
    }
}
