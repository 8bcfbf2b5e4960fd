/*
 * Builds the list of project groups an add-on offers, one for each accepted version of a Maven
 * artifact that the subclass names. getBaseProjectsGroups gathers versions from the local Maven
 * store, then from saved versions when offline or from the remote repository when online. It hands
 * each set to loadBaseProjects, which calls createBaseProjectsGroup for each version. That method
 * obtains the version's pom.xml from the remote repository, the cache under the app home or local
 * Maven, then reads the platform version from it. It builds the group on the matching platform
 * group kept by the repository. The archive file system used for templates is the only state
 * changed after construction.
 */
package com.telsaria.studio.backend.plugin.extensions;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.maven.MavenArtifactResolver;
import com.telsaria.studio.backend.plugin.PluginDescriptor;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaGradlePlugin;
import com.telsaria.studio.common.model.base.ProjectGroup;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public abstract class AbstractBaseProjectsGroupExtension implements BaseProjectsGroupExtension {

    private BaseProjectsRepo repository;
    private PluginManager pluginRegistry;
    private StudioConfig settings;
    private MavenArtifactResolver pomLoader;
    /**
     * Archive file system opened over a packaged plugin; it is read and replaced only inside the
     * synchronized block of getProjectTemplatesRoot.
     */
    private FileSystem pluginFileSystem;
    /**
     * Plugin path the archive file system was opened for, compared to decide whether it can be
     * reused.
     */
    private Path pluginFileSystemRoot;
    private static Logger logger = LoggerFactory.getLogger(AbstractBaseProjectsGroupExtension.class);

    public AbstractBaseProjectsGroupExtension(BaseProjectsRepo repository,
                                              PluginManager pluginRegistry,
                                              StudioConfig settings,
                                              MavenArtifactResolver pomLoader) {
        this.repository = repository;
        this.pluginRegistry = pluginRegistry;
        this.settings = settings;
        this.pomLoader = pomLoader;
    }

    @Override
    public List<ProjectGroup> getBaseProjectsGroups() {
        List<ProjectGroup> groups = new ArrayList<>();

        // Versions already in the local Maven store are always loaded first, whatever the offline
        // setting. The milestone and snapshot flags limit which versions are returned.
        Set<String> embeddedVersions = pomLoader.getLocalVersions(getGroupId(), getArtifactId(),
                settings.isUseMilestones(), settings.isUseSnapshots());

        groups.addAll(loadBaseProjects(embeddedVersions));

        ConnectionInfo repositoryContext = getRepositoryContext();
        // Offline, only versions saved by an earlier remote load are added. Online, the remote
        // list is loaded, and the resulting groups are saved only when there is at least one.
        if (settings.isOfflineMode()) {
            Set<String> savedVersions = repository.getSavedGroupVersions(repositoryContext, getGroupName());
            groups.addAll(loadBaseProjects(savedVersions));
        } else {
            try {
                Set<String> availableVersions = pomLoader.getRemoteVersions(repositoryContext,
                        getGroupId(), getArtifactId(), settings.isUseMilestones(), settings.isUseSnapshots());
                List<ProjectGroup> projectsGroups = new ArrayList<>();
                projectsGroups.addAll(loadBaseProjects(availableVersions));

                if (!projectsGroups.isEmpty()) {
                    repository.saveGroupVersions(repositoryContext, projectsGroups, getGroupName());
                }
                groups.addAll(projectsGroups);
            } catch (IOException e) {
                logger.warn("Error loading base projects group {} from the repository: {}", getGroupName(), e.toString());
                // fall back to the versions saved during the last successful load
                groups.addAll(loadBaseProjects(repository.getSavedGroupVersions(repositoryContext, getGroupName())));
            }
        }

        // Groups are appended in order, local ones first, with no deduplication, so a version
        // found in two sources gives two groups.
        return groups;
    }

    /**
     * The templates root is resolved once and shared by every version. Versions rejected by
     * isAccepted, or whose group cannot be built, are left out of the result.
     */
    protected List<ProjectGroup> loadBaseProjects(Set<String> availableCubaVersions) {
        Path projectTemplatesRoot = getProjectTemplatesRoot();

        List<ProjectGroup> projectGroups = new ArrayList<>();
        for (String availableCubaVersion : availableCubaVersions) {
            if (isAccepted(availableCubaVersion)) {
                ProjectGroup baseProjectsGroup = createBaseProjectsGroup(
                        availableCubaVersion, projectTemplatesRoot);
                if (baseProjectsGroup != null) {
                    projectGroups.add(baseProjectsGroup);
                }
            }
        }
        return projectGroups;
    }

    /**
     * Returns a templates subfolder when the plugin is an unpacked directory, otherwise the
     * /templates path inside the archive. Returns null after logging if opening the archive fails.
     */
    protected Path getProjectTemplatesRoot() {
        Path pluginRoot = getPluginRoot();
        Path projectTemplatesRoot = null;
        if (pluginRoot != null) {
            try {
                if (Files.isDirectory(pluginRoot)) {
                    projectTemplatesRoot = pluginRoot.resolve("templates");
                } else {
                    // plugin is packaged as an archive
                    synchronized (this) {
                        // The open archive file system is reused while it is still open and was
                        // made for this same plugin path; otherwise a new one is opened. The cast
                        // picks the newFileSystem(Path, ClassLoader) overload.
                        if (pluginFileSystem == null || !pluginFileSystem.isOpen()
                                || !pluginRoot.equals(pluginFileSystemRoot)) {
                            pluginFileSystem = FileSystems.newFileSystem(pluginRoot, (ClassLoader) null);
                            pluginFileSystemRoot = pluginRoot;
                        }
                        projectTemplatesRoot = pluginFileSystem.getPath("/templates");
                    }
                }
            } catch (IOException e) {
                logger.error("Error when calculating projectTemplatesRoot", e);
            }
        } else {
            // Reached only when the plugin descriptor has a null path, since getPluginRoot throws
            // for an unregistered plugin. The fallback path is relative to the user.dir working
            // directory.
            projectTemplatesRoot = Paths.get(System.getProperty("user.dir"),
                    "src", "main", "resources", "templates");
        }
        return projectTemplatesRoot;
    }

    /**
     * An unregistered plugin id throws a RuntimeException here that is not caught on the way up
     * through getBaseProjectsGroups.
     */
    protected Path getPluginRoot() {
        PluginDescriptor plugin = pluginRegistry.findPlugin(getPluginId());
        if (plugin == null) {
            throw new RuntimeException("Plugin with id " + getPluginId() + " not found");
        }
        return plugin.getPath();
    }

    /**
     * Returns null, after logging, when the pom.xml cannot be obtained, lacks the platform
     * version, or no platform group with that version exists. Base projects missing from the
     * platform group only log a warning.
     */
    @Nullable
    protected ProjectGroup createBaseProjectsGroup(String availableCubaVersion, Path projectTemplatesRoot) {
        ProjectGroup rootBaseProjectsGroup = null;

        String pom = null;
        try {
            // Offline, the copy cached under the app home is preferred over the local Maven one,
            // and a miss on both returns here.
            if (settings.isOfflineMode()) {
                pom = loadCachedPom(availableCubaVersion);
                if (pom == null) {
                    pom = pomLoader.loadLocalPom(getGroupId(), getArtifactId(), availableCubaVersion);
                    if (pom == null) {
                        logger.warn("There is no cached pom.xml for {}:{}:{} to work in offline mode",
                                getGroupId(), getArtifactId(), availableCubaVersion);
                        return null;
                    }
                }
            } else {
                pom = pomLoader.loadRemotePom(getRepositoryContext(), getGroupId(), getArtifactId(), availableCubaVersion);
            }
            // Only the online branch reaches this check with a null pom, since the offline branch
            // has already returned.
            if (pom == null) {
                logger.warn("Unable to load pom.xml for {}:{}:{}", getGroupId(), getArtifactId(), availableCubaVersion);
                return null;
            }
            // Every successful load, offline ones included, rewrites the cached copy that the
            // IOException fallback below reads.
            savePom(availableCubaVersion, pom);
        } catch (IOException e) {
            // fall back to the cached pom.xml
            pom = loadCachedPom(availableCubaVersion);
            if (pom == null) {
                logger.error("Unable to load pom.xml for {}:{}:{} and there is no cached file. Load error: {}",
                        getGroupId(), getArtifactId(), availableCubaVersion, e.toString());
                return null;
            }
        }

        // For example, if add-on version 1.0 depends on cuba-global 6.10.3, the group is built on
        // the platform group whose version is 6.10.3.
        String cubaVersion = extractCubaVersion(pom);
        if (Strings.isNullOrEmpty(cubaVersion)) {
            logger.error("CUBA version for {}:{} not found. BaseProjectGroup cannot be created.",
                    getGroupName(), availableCubaVersion);
            return null;
        }

        // The first group named exactly platform with that version is taken.
        for (ProjectGroup projectsGroup : repository.getBaseProjects(getRepositoryContext())) {
            if ("platform".equals(projectsGroup.getName()) && cubaVersion.equals(projectsGroup.getVersion())) {
                rootBaseProjectsGroup = projectsGroup;
                break;
            }
        }

        if (rootBaseProjectsGroup == null) {
            logger.error("BaseProjectGroup for CUBA " + cubaVersion + " not found. BaseProjectGroup cannot be " +
                    "created.");
            return null;
        }

        List<BaseProject> baseProjects = new ArrayList<>();

        // Found projects keep the order given by getBaseProjectNames when passed to
        // createBaseProject.
        for (String baseProjectName : getBaseProjectNames()) {
            BaseProject baseProject = findBaseProject(rootBaseProjectsGroup, baseProjectName);
            if (baseProject != null) {
                baseProjects.add(baseProject);
            } else {
                logger.warn("Base project with name {} not found for CUBA {}", baseProjectName, cubaVersion);
            }
        }

        List<CubaGradlePlugin> cubaGradlePlugins = Collections.singletonList(
                new CubaGradlePlugin(cubaVersion));

        // The subclass combines the found platform projects into one base project, which becomes
        // the group's only base project set.
        BaseProject groupBaseProject = createBaseProject(baseProjects);
        List<BaseProject> baseProjectSets = Collections.singletonList(groupBaseProject);

        // The group records both the add-on version it was created for and the platform version
        // read from the POM.
        ProjectGroup projectGroup = new ProjectGroup(getGroupName(), availableCubaVersion,
                cubaVersion, baseProjectSets, cubaGradlePlugins, projectTemplatesRoot, getProjectType(),
                getWidgetSet(), getDefaultAppClass());

        projectGroup.setModuleNames(getModuleNames());

        return projectGroup;
    }

    /**
     * Reads the copy that savePom wrote for this version, or returns null when none exists.
     */
    @Nullable
    protected String loadCachedPom(String availableCubaVersion) {
        Path cacheFolder = getCachePath(availableCubaVersion);
        Path pomPath = cacheFolder.resolve("pom.xml");
        if (Files.exists(pomPath)) {
            return FileUtils2.readFile(pomPath);
        } else {
            return null;
        }
    }

    /**
     * A failure to create the cache folder is only logged, and the write is still attempted
     * afterwards.
     */
    protected void savePom(String availableCubaVersion, @Nonnull String pom) {
        Path cacheFolder = getCachePath(availableCubaVersion);
        try {
            Files.createDirectories(cacheFolder);
        } catch (IOException e) {
            logger.error("Unable to save pom.xml", e);
        }
        FileUtils2.writeFile(cacheFolder.resolve("pom.xml"), pom);
    }

    /**
     * For example, group com.example, artifact addon and version 1.0 give
     * <home>/cache/__pom__/com.example/addon/1.0; each argument is one path segment.
     */
    protected Path getCachePath(String availableCubaVersion) {
        return AppDirectories.getHomeDir().resolve(
                Paths.get("cache", "__pom__", getGroupId(), getArtifactId(), availableCubaVersion));
    }

    /**
     * Names are compared exactly, and the first project with that name wins.
     */
    @Nullable
    private BaseProject findBaseProject(ProjectGroup group, String projectName) {
        for (BaseProject project : group.getBaseProjects()) {
            if (projectName.equals(project.getName())) {
                return project;
            }
        }
        return null;
    }

    /**
     * Each subclass must supply the combined base project, the plugin id, the repository
     * connection, the add-on's Maven coordinates and the group name used for saving and logging.
     */
    protected abstract BaseProject createBaseProject(List<BaseProject> baseProjects);

    protected abstract String getPluginId();

    @Nonnull
    protected abstract ConnectionInfo getRepositoryContext();

    protected abstract String getGroupId();

    protected abstract String getArtifactId();

    protected abstract String getGroupName();

    /**
     * By default, only the base project named cuba is taken from the platform group.
     */
    protected List<String> getBaseProjectNames() {
        return Arrays.asList("cuba");
    }

    protected String getWidgetSet() {
        return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
    }

    protected String getDefaultAppClass() {
        return "com.telsaria.cuba.web.DefaultApp";
    }

    /**
     * Every version is accepted unless a subclass filters; loadBaseProjects calls this before any
     * POM is loaded.
     */
    protected boolean isAccepted(String cubaVersion) {
        return true;
    }

    protected DatabaseType getProjectType() {
        return DatabaseType.hsqldb;
    }

    /**
     * Reads the version of the com.telsaria.cuba:cuba-global dependency using the pom's default
     * namespace. If nothing matches the result is empty, and if several match the first in
     * document order is used.
     */
    protected String extractCubaVersion(@Nonnull String pom) {
        Document pomDoc = XmlUtils.parseDocument(pom);
        String namespace = XmlUtils.getDefaultNamespace(pomDoc);
        return new XPathWrapper("//:dependency/:version[../:groupId/text() = 'com.telsaria.cuba' and ../:artifactId/text() = 'cuba-global']")
                .bindDefaultNamespace(namespace).evaluateAsString(pomDoc);
    }

    /**
     * These module names are set on every created group.
     */
    protected List<String> getModuleNames() {
        return Arrays.asList("core", "global", "gui", "web");
    }
}
