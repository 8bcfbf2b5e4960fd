/*
 * Builds the base project groups for one artifact by turning each available version into a
 * ProjectGroup. Versions always come from the local repository, plus either the saved versions
 * (offline) or the remote repository (online). Each version becomes a group by reading its pom,
 * with a per-version cache under the studio home directory, taking the cuba-global version from it
 * and borrowing base projects from the matching platform group. Subclasses supply the plugin id
 * and artifact coordinates, and can override the hooks for names, classes, database type and
 * version filtering.
 */
package com.telsaria.studio.backend.plugin.ep;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.m.CompositeArtifactResolver;
import com.telsaria.studio.backend.plugin.PluginDescriptor;
import com.telsaria.studio.backend.plugin.PluginLoader;
import com.telsaria.studio.backend.project.BaseProjectsManager;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.GradlePluginDependency;
import com.telsaria.studio.common.model.project.ProjectGroup;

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

/**
 * Creates and manages {@link ProjectGroup} listing.
 * <p>
 * The class loads (remote) or finds (local) versions of the {@link ProjectGroup} artifact, loads the poms, parses them
 * and creates {@link ProjectGroup} instances accordingly.
 */
public abstract class BaseProjectsGroupProvider implements BaseProjectsGroupExtension {

    /**
     * A manager for base projects that loads and saves project model.
     */
    private BaseProjectsManager projectsManager;

    /**
     * Used only to find the plugin descriptor, whose path locates the templates.
     */
    private PluginLoader pluginLoader;

    /**
     * Holds system configuration. It could control specific rules for loading artifacts (such as milestone and and
     * snapshot inclusion).
     */
    private StudioConfig config;
    /**
     * Lists local and remote versions and reads poms; the milestone and snapshot flags from config
     * are passed to every version listing.
     */
    private CompositeArtifactResolver artifactResolver;

    /**
     * File system opened over a plugin path that is not a directory, together with the path it
     * came from; resolveTemplatesRoot reuses it until it closes or the path changes.
     */
    private FileSystem pluginFileSystem;
    private Path pluginFileSystemPath;

    private static Logger logger = LoggerFactory.getLogger(BaseProjectsGroupProvider.class);

    public BaseProjectsGroupProvider(BaseProjectsManager projectsManager,
                                     PluginLoader pluginLoader,
                                     StudioConfig config,
                                     CompositeArtifactResolver artifactResolver) {
        this.projectsManager = projectsManager;
        this.pluginLoader = pluginLoader;
        this.config = config;
        this.artifactResolver = artifactResolver;
    }

    @Override
    public List<ProjectGroup> getBaseProjectsGroups() {
        // Local versions come first. A version present both locally and remotely produces one
        // group from each list, because the lists are appended without merging.
        List<ProjectGroup> groups = new ArrayList<>();
        groups.addAll(toProjectGroups(
                artifactResolver.listLocalVersions(getGroupId(), getArtifactId(),
                        config.isUseMilestones(), config.isUseSnapshots())
        ));

        // In offline mode the remote repository is not contacted, and the versions last saved by
        // the manager take its place.
        if (config.isOfflineMode()) {
            groups.addAll(toProjectGroups(projectsManager.loadSavedVersions(getGroupName())));
        } else {
            try {
                Set<String> remoteVersions = artifactResolver.listRemoteVersions(getGroupId(), getArtifactId(),
                        config.isUseMilestones(), config.isUseSnapshots());
                List<ProjectGroup> remoteGroups = new ArrayList<>();

                remoteGroups.addAll(toProjectGroups(remoteVersions));

                // saveGroups is skipped when no remote version produced a group, so an empty
                // result leaves whatever was saved before untouched.
                if (!remoteGroups.isEmpty()) {
                    projectsManager.saveGroups(remoteGroups, getGroupName());
                }

                groups.addAll(remoteGroups);
            } catch (IOException e) {
                logger.warn("Error loading base projects group {} from the repository: {}",
                        getGroupName(), e.toString());

                //if we have at least something saved we show it
                groups.addAll(toProjectGroups(projectsManager.loadSavedVersions(getGroupName())));
            }

        }

        return groups;
    }

    protected List<ProjectGroup> toProjectGroups(Set<String> versions) {
        // The templates root is resolved once per call and shared by every group built from this
        // set.
        Path templatesRoot = resolveTemplatesRoot();

        //convert versions to project groups
        List<ProjectGroup> groups = new ArrayList<>();
        for (String version : versions) {
            // Versions rejected by isArtifactAccepted, and versions whose group cannot be built,
            // are dropped here; createProjectGroup logs its own reasons.
            if (isArtifactAccepted(version)) {
                ProjectGroup group = createProjectGroup(version, templatesRoot);
                if (group != null) {
                    groups.add(group);
                }
            }
        }

        return groups;
    }

    protected Path resolveTemplatesRoot() {
        Path pluginPath = getPluginPath();
        Path templatesRoot = null;

        // getPluginPath throws for an unknown plugin, so this null branch only covers a descriptor
        // with no path. It falls back to src/main/resources/templates under the working directory.
        if (pluginPath != null) {
            try {
                // An unpacked plugin directory is used as it is; any other path is opened as a
                // file system and read from its /templates folder.
                if (Files.isDirectory(pluginPath)) {
                    templatesRoot = pluginPath.resolve("templates");
                } else {
                    // The file system is reopened when none is cached, when the cached one is
                    // closed, or when the plugin path differs from the one it was opened for.
                    if (pluginFileSystem == null || !pluginFileSystem.isOpen()
                            || !pluginPath.equals(pluginFileSystemPath)) {
                        pluginFileSystem = FileSystems.newFileSystem(pluginPath, (ClassLoader) null);
                        pluginFileSystemPath = pluginPath;
                    }
                    templatesRoot = pluginFileSystem.getPath("/templates");
                }
            } catch (IOException e) {
                // On failure templatesRoot stays null, and that null goes into every ProjectGroup
                // built from this call.
                logger.error("Error when calculating projectTemplatesRoot", e);
            }
        } else {
            templatesRoot = Paths.get(System.getProperty("user.dir"), "src", "main", "resources", "templates");
        }
        return templatesRoot;
    }

    protected Path getPluginPath() {
        PluginDescriptor plugin = pluginLoader.getPlugin(getPluginId());
        if (plugin == null) {
            throw new RuntimeException("Plugin with id " + getPluginId() + " not found");
        }
        return plugin.getPath();
    }

    @Nullable
    protected ProjectGroup createProjectGroup(String version, Path templatesRoot) {
        ProjectGroup platformGroup = null;
        String pom = null;
        try {
            // Offline, the pom is taken from the pom cache first and then from the local
            // repository; if neither has it, no group is built. Online, it is read through the
            // resolver.
            if (config.isOfflineMode()) {
                pom = loadCachedPom(version);
                if (pom == null) {
                    pom = artifactResolver.readLocalPom(getGroupId(), getArtifactId(), version);
                    if (pom == null) {
                        logger.warn("There is no cached pom.xml for {}:{}:{} to work in offline mode",
                                getGroupId(), getArtifactId(), version);
                        return null;
                    }
                }
            } else {
                pom = artifactResolver.readPom(getGroupId(), getArtifactId(), version);
            }

            // A null pom can reach here only online, since the offline branch returns earlier. Any
            // pom that was read is written to the cache, so a later offline run or a failed read
            // can use it.
            if (pom == null) {
                logger.warn("Unable to load pom.xml for {}:{}:{}", getGroupId(), getArtifactId(), version);
                return null;
            } else {
                cachePom(version, pom);
            }
        } catch (IOException e) {
            // A read error falls back to the cached copy, which may have been saved by an earlier
            // successful read of the same version.
            pom = loadCachedPom(version);

            if (pom == null) {
                logger.error("Unable to load pom.xml for {}:{}:{} and there is no cached file. Load error: {}",
                        getGroupId(), getArtifactId(), version, e.toString());
                return null;
            }
        }

        // Example: if the pom of version 2.0 declares cuba-global 6.10, cubaVersion is 6.10, and
        // the platform group with version 6.10 is looked up next.
        String cubaVersion = extractCubaVersion(pom);

        if (Strings.isNullOrEmpty(cubaVersion)) {
            logger.error("CUBA version for {}:{} not found. BaseProjectGroup cannot be created.", getGroupName(), version);
            return null;
        }

        // The platform group must already be known to the manager; the first group named platform
        // with an equal version is used.
        for (ProjectGroup group : projectsManager.getBaseProjectGroups()) {
            if ("platform".equals(group.getName()) && cubaVersion.equals(group.getVersion())) {
                platformGroup = group;
                break;
            }
        }

        if (platformGroup == null) {
            logger.error("BaseProjectGroup for CUBA " + cubaVersion + " not found. BaseProjectGroup cannot be created.");
            return null;
        }

        List<BaseProject> baseProjects = new ArrayList<>();

        // Each requested base project is taken from the platform group. Names it lacks are logged
        // and skipped, so baseProjects can be shorter than getBaseProjectNames, or empty.
        for (String baseProjectName : getBaseProjectNames()) {
            BaseProject baseProject = findBaseProject(platformGroup, baseProjectName);

            if (baseProject != null) {
                baseProjects.add(baseProject);
            } else {
                logger.warn("Base project with name {} not found for CUBA {}", baseProjectName, cubaVersion);
            }
        }

        List<GradlePluginDependency> gradlePlugins = Collections.singletonList(
                new GradlePluginDependency(cubaVersion));

        // The subclass merges the found base projects into one. As a result, each group carries
        // exactly one base project and one Gradle plugin dependency on the platform version.
        List<BaseProject> baseProjectList = Collections.singletonList(createBaseProject(baseProjects));
        ProjectGroup projectGroup = new ProjectGroup(getGroupName(), version, cubaVersion, baseProjectList, gradlePlugins,
                templatesRoot, getDatabaseType(), getWidgetSetClass(), getAppClass());
        // Module names are set after construction from the overridable getModuleNames hook.
        projectGroup.setModuleNames(getModuleNames());

        return projectGroup;
    }

    @Nullable
    protected String loadCachedPom(String version) {
        // Reads pom.xml from the per-version cache directory; a missing file gives null rather
        // than an error.
        Path cacheDir = resolveCacheDir(version);
        Path path = cacheDir.resolve("pom.xml");
        if (Files.exists(path)) {
            return FileUtils2.readFile(path);
        }

        return null;
    }

    protected void cachePom(String version, @Nonnull String pom) {
        Path cacheDir = resolveCacheDir(version);
        try {
            // A failure to create the directories is only logged; the write below is still
            // attempted.
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            logger.error("Unable to save pom.xml", e);
        }

        FileUtils2.writeFile(cacheDir.resolve("pom.xml"), pom);
    }

    protected Path resolveCacheDir(String version) {
        // Example: group com.acme, artifact addon and version 1.0 give
        // cache/__pom__/com.acme/addon/1.0 under the studio home directory, one folder per
        // version.
        return StudioPaths.getHomeDir()
                .resolve(Paths.get("cache", "__pom__", getGroupId(), getArtifactId(), version));
    }

    @Nullable
    private BaseProject findBaseProject(ProjectGroup group, String name) {
        // Linear scan by exact name; the first match wins, and null means not found.
        for (BaseProject baseProject : group.getBaseProjects()) {
            if (name.equals(baseProject.getName())) {
                return baseProject;
            }
        }
        return null;
    }

    /**
     * Receives only the base projects that were found, possibly an empty list, and must return the
     * single base project stored in the group.
     */
    protected abstract BaseProject createBaseProject(List<BaseProject> baseProjects);

    protected abstract String getPluginId();

    protected abstract String getGroupId();

    protected abstract String getArtifactId();

    protected abstract String getGroupName();

    /**
     * Default hooks follow: one base project named cuba, every version accepted, an HSQL database
     * and four module names. Subclasses override them to change the groups that are built.
     */
    protected List<String> getBaseProjectNames() {
        return Arrays.asList("cuba");
    }

    protected String getWidgetSetClass() {
        return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
    }

    protected String getAppClass() {
        return "com.telsaria.cuba.web.DefaultApp";
    }

    protected boolean isArtifactAccepted(String version) {
        return true;
    }

    protected DbType getDatabaseType() {
        return DbType.HSQL;
    }

    /**
     * The default namespace is bound to the pom's own namespace so the prefixed steps match. Any
     * com.telsaria.cuba:cuba-global dependency counts, and with several matches the first in
     * document order wins. A property reference such as ${...} is returned as written. No match
     * gives an empty string, which the caller rejects.
     */
    protected String extractCubaVersion(@Nonnull String pom) {
        Document document = XmlUtils.parseXmlStrict(pom);
        String namespace = XmlUtils.namespaceUri(document);
        return new XPathWrapper("//:dependency/:version" +
                "[../:groupId/text() = 'com.telsaria.cuba' and ../:artifactId/text() = 'cuba-global']")
                .bindDefaultNamespace(namespace).evaluateAsString(document);
    }

    protected List<String> getModuleNames() {
        return Arrays.asList("core", "global", "gui", "web");
    }
}
