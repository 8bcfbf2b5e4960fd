/*
 * Builds base-project groups for one Maven artifact by turning each version found locally, and
 * each version found remotely or saved earlier, into a ProjectGroup. For each version the pom is
 * loaded, read from cache or the local repository when offline and fetched from the repository and
 * cached when online. The cuba-global version is then read from the pom and the "platform" group
 * with that version is looked up. The named base projects from that group go to the subclass's
 * buildBaseProject. Subclasses supply the coordinates, plugin id, repository and group name, while
 * templates come from the plugin's directory or archive.
 */
package com.telsaria.studio.backend.plugin.ep;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.baseprojects.BaseProjectsManager;
import com.telsaria.studio.backend.repository.CompositeRepository;
import com.telsaria.studio.backend.plugin.Plugin;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioContext;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.module.GradlePlugin;
import com.telsaria.studio.common.model.module.Project;
import com.telsaria.studio.common.model.module.ProjectGroup;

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

public abstract class AbstractBaseProjectsGroupLoader implements BaseProjectsGroupExtension {

    private BaseProjectsManager projectGroupLoader;
    private PluginRegistry pluginRegistry;
    private StudioContext config;
    private CompositeRepository repositoryLoader;
    /**
     * Archive file system opened over a non-directory plugin path, plus the path it was opened
     * from. getProjectTemplatesRoot reuses it until it is closed or the plugin path changes.
     */
    private FileSystem pluginFileSystem;
    private Path pluginFileSystemPath;

    public AbstractBaseProjectsGroupLoader(BaseProjectsManager projectGroupLoader,
                                           PluginRegistry pluginRegistry,
                                           StudioContext config,
                                           CompositeRepository repositoryLoader) {
        this.projectGroupLoader = projectGroupLoader;
        this.pluginRegistry = pluginRegistry;
        this.config = config;
        this.repositoryLoader = repositoryLoader;
    }

    private static Logger logger = LoggerFactory.getLogger(AbstractBaseProjectsGroupLoader.class);

    @Override
    public List<ProjectGroup> getBaseProjectsGroups() {
        List<ProjectGroup> groups = new ArrayList<>();

        // Local versions are added first and unconditionally, in both online and offline mode.
        Set<String> localVersions = repositoryLoader.listLocalVersions(getGroupId(), getArtifactId(), config.useCache(), config.allowSnapshots());
        groups.addAll(createProjectGroups(localVersions));

        DatabaseConnection connection = getProjectRepository();
        // Offline mode skips the remote repository and uses the versions saved by the manager for
        // this group name.
        if (config.isOfflineMode()) {
            groups.addAll(createProjectGroups(projectGroupLoader.getSavedGroupVersions(connection, getProjectsGroupName())));
        } else {
            try {
                // There is no deduplication, so a version present both locally and remotely yields
                // two groups in the result.
                Set<String> remoteVersions = repositoryLoader.listRemoteVersions(connection, getGroupId(), getArtifactId(), config.useCache(), config.allowSnapshots());
                List<ProjectGroup> remoteGroups = new ArrayList<>();
                remoteGroups.addAll(createProjectGroups(remoteVersions));

                // Saving is skipped when no remote group could be built, so an empty remote result
                // is never passed to saveBaseProjects.
                if (!remoteGroups.isEmpty())
                    projectGroupLoader.saveBaseProjects(connection, remoteGroups, getProjectsGroupName());

                groups.addAll(remoteGroups);
            } catch (IOException e) {
                logger.warn("Error loading base projects group {} from the repository: {}", getProjectsGroupName(), e.toString());
                groups.addAll(createProjectGroups(projectGroupLoader.getSavedGroupVersions(connection, getProjectsGroupName())));
            }
        }

        return groups;
    }

    /**
     * Versions rejected by acceptsProject, or whose group cannot be built (null), are dropped. The
     * templates root is computed once and shared by every group built here.
     */
    protected List<ProjectGroup> createProjectGroups(Set<String> versions) {
        Path templatesRoot = getProjectTemplatesRoot();

        List<ProjectGroup> groups = new ArrayList<>();
        for (String version : versions)
            if (acceptsProject(version)) {
                ProjectGroup group = createBaseProjectsGroup(version, templatesRoot);
                if (group != null) {
                    groups.add(group);
                }
            }
        return groups;
    }

    /**
     * A directory plugin uses its templates subfolder, and any other plugin path is opened as an
     * archive with /templates inside it. A null plugin path falls back to
     * src/main/resources/templates under the working directory. If opening the archive fails, the
     * error is logged and null is returned.
     */
    protected Path getProjectTemplatesRoot() {
        Path pluginPath = getPluginPath();
        Path projectTemplatesRoot = null;
        if (pluginPath != null) {
            try {
                if (Files.isDirectory(pluginPath))
                    projectTemplatesRoot = pluginPath.resolve("templates");
                else {
                    // Reopen only when nothing is cached, the cached file system was closed, or it
                    // belongs to a different plugin path.
                    if (pluginFileSystem == null || !pluginFileSystem.isOpen() || !pluginPath.equals(pluginFileSystemPath)) {
                        // The cast picks the ClassLoader overload, and null means only installed
                        // file system providers are searched.
                        pluginFileSystem = FileSystems.newFileSystem(pluginPath, (ClassLoader) null);
                        pluginFileSystemPath = pluginPath;
                    }
                    projectTemplatesRoot = pluginFileSystem.getPath("/templates");
                }
            } catch (IOException e) {
                logger.error("Error when calculating projectTemplatesRoot", e);
            }
        } else
            projectTemplatesRoot = Paths.get(System.getProperty("user.dir"), "src", "main", "resources", "templates");

        return projectTemplatesRoot;
    }

    /**
     * An unregistered plugin id throws, so the working-directory fallback applies only when a
     * found plugin reports a null path.
     */
    protected Path getPluginPath() {
        Plugin plugin = pluginRegistry.findPlugin(getPluginId());
        if (plugin == null)
            throw new RuntimeException("Plugin with id " + getPluginId() + " not found");

        return plugin.getPath();
    }

    /**
     * Returns null when no pom can be obtained, the pom has no cuba-global version, or no matching
     * platform group exists.
     */
    @Nullable
    protected ProjectGroup createBaseProjectsGroup(String version, Path templatesDir) {
        String pomContent;
        try {
            // Offline mode tries the pom cache first, then the local repository.
            if (config.isOfflineMode()) {
                pomContent = loadCachedPom(version);
                if (pomContent == null) {
                    pomContent = repositoryLoader.loadLocalPom(getGroupId(), getArtifactId(), version);
                    if (pomContent == null) {
                        logger.warn("There is no cached pom.xml for {}:{}:{} to work in offline mode", getGroupId(), getArtifactId(), version);
                        return null;
                    }
                }
            } else {
                pomContent = repositoryLoader.loadPom(getProjectRepository(), getGroupId(), getArtifactId(), version);
            }

            if (pomContent == null) {
                logger.warn("Unable to load pom.xml for {}:{}:{}", getGroupId(), getArtifactId(), version);
                return null;
            }

            // Every pom obtained without an exception is written to the cache, including one that
            // was just read from the cache in offline mode.
            savePom(version, pomContent);
        } catch (IOException e) {
            // An IOException from either mode falls back to the cached pom, and the group is built
            // from it if present.
            pomContent = loadCachedPom(version);
            if (pomContent == null) {
                logger.error("Unable to load pom.xml for {}:{}:{} and there is no cached file. Load error: {}", getGroupId(), getArtifactId(), version, e.toString());
                return null;
            }
        }

        String cubaVersion = readCubaVersion(pomContent);
        if (Strings.isNullOrEmpty(cubaVersion)) {
            logger.error("CUBA version for {}:{} not found. BaseProjectGroup cannot be created.", getProjectsGroupName(), version);
            return null;
        }

        // The platform groups come from the manager for the same repository. Only a group named
        // "platform" whose version equals the pom's cuba version is used.
        List<ProjectGroup> cubaGroups = projectGroupLoader.loadBaseProjects(getProjectRepository());
        ProjectGroup projectsGroup = null;
        for (ProjectGroup group : cubaGroups) {
            if ("platform".equals(group.getName()) && cubaVersion.equals(group.getVersion())) {
                projectsGroup = group;
                break;
            }
        }

        if (projectsGroup == null) {
            logger.error("BaseProjectGroup for CUBA " + cubaVersion + " not found. BaseProjectGroup cannot be created.");
            return null;
        }

        List<Project> baseProjects = new ArrayList<>();
        // Names not found in the platform group are logged and skipped, so buildBaseProject may
        // get fewer projects than names, or none.
        for (String name : getBaseProjectNames()) {
            Project baseProject = findBaseProject(projectsGroup, name);
            if (baseProject != null)
                baseProjects.add(baseProject);
            else
                logger.warn("Base project with name {} not found for CUBA {}", name, cubaVersion);
        }
        List<GradlePlugin> gradlePlugins = Collections.singletonList(new GradlePlugin(cubaVersion));
        // The subclass turns the collected base projects into one project, which is the group's
        // only project.
        List<Project> webProject = Collections.singletonList(buildBaseProject(baseProjects));
        ProjectGroup group = new ProjectGroup(getProjectsGroupName(), version, cubaVersion, webProject, gradlePlugins, templatesDir, getDatabaseType(), getWidgetSetClass(), getAppClass());
        group.setModuleNames(getModuleNames());
        return group;
    }

    /**
     * Reads <cache dir>/pom.xml if it exists, and returns null otherwise.
     */
    @Nullable
    protected String loadCachedPom(String version) {
        Path pomFile = getPomCacheDir(version).resolve("pom.xml");
        String pomContent = null;
        if (Files.exists(pomFile)) {
            pomContent = FileUtils2.readFile(pomFile);
        }
        return pomContent;
    }

    /**
     * A failure to create the directory is only logged, and writing the file is still attempted.
     */
    protected void savePom(String version, @Nonnull String pomContent) {
        Path cacheDir = getPomCacheDir(version);
        try {
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            logger.error("Unable to save pom.xml", e);
        }
        FileUtils2.writeFile(cacheDir.resolve("pom.xml"), pomContent);
    }

    protected Path getPomCacheDir(String version) {
        // Example: group g, artifact a and version 1.0 give <data dir>/cache/__pom__/g/a/1.0,
        // where the data dir comes from UrlUtils.getDataDir.
        return UrlUtils.getDataDir().resolve(
                Paths.get("cache", "__pom__", getGroupId(), getArtifactId(), version));
    }

    /**
     * Returns the first project whose name equals the given name exactly, or null.
     */
    @Nullable
    private Project findBaseProject(ProjectGroup projectGroup, String name) {
        List<Project> baseProjects = projectGroup.getBaseProjects();
        for (Project baseProject : baseProjects) {
            if (name.equals(baseProject.getName()))
                return baseProject;
        }
        return null;
    }

    protected abstract Project buildBaseProject(List<Project> baseProjects);

    protected abstract String getPluginId();

    @Nonnull
    protected abstract DatabaseConnection getProjectRepository();

    protected abstract String getGroupId();

    protected abstract String getArtifactId();

    protected abstract String getProjectsGroupName();

    /**
     * The default takes only the "cuba" base project from the platform group.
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

    /**
     * Hook for subclasses to skip versions, and the default accepts every version.
     */
    protected boolean acceptsProject(String version) {
        return true;
    }

    protected DatabaseType getDatabaseType() {
        return DatabaseType.HSQL;
    }

    /**
     * Selects the version element of the dependency with groupId com.telsaria.cuba and artifactId
     * cuba-global, binding the pom's default namespace to the empty prefix used in the expression.
     * With no match, the XPath string value is empty, which the caller treats as not found.
     */
    protected String readCubaVersion(@Nonnull String pom) {
        final Document pomXml = XmlUtils.parse(pom);
        final String namespace = XmlUtils.getDefaultNamespace(pomXml);
        XPathWrapper versionEl = new XPathWrapper("//:dependency/:version[../:groupId/text() = 'com.telsaria.cuba'" +
                " and ../:artifactId/text() = 'cuba-global']");
        return versionEl.bindDefaultNamespace(namespace).evaluateAsString(pomXml);
    }

    protected List<String> getModuleNames(){
        return Arrays.asList("core", "global", "gui", "web");
    }
}
