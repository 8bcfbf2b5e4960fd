/*
 * Builds the base project groups for one plugin-supplied project type by listing the published
 * versions of a Maven artifact, reading each version's pom to find the CUBA version it depends on,
 * and wrapping base projects from the matching "platform" group into a new group.
 * getBaseProjectsGroups collects local versions first, then remote versions, or saved versions
 * when offline or after a network error, and hands each set to createBaseProjectsGroups, which
 * calls createBaseProjectsGroup per version. Poms are cached under the Studio config directory so
 * offline runs can reuse them. Subclasses supply the artifact coordinates, repository, plugin id
 * and the project built from the platform projects, and may override defaults such as module
 * names. The plugin jar's zip file system is kept in fields and reused across calls.
 */
package com.telsaria.studio.backend.plugin.ep;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.maven.MavenRepository;
import com.telsaria.studio.backend.plugin.Plugin;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.CubaGradlePlugin;
import com.telsaria.studio.common.model.base.GradlePlugin;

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

public abstract class AbstractBaseProjectGroupExtension implements BaseProjectsGroupExtension {
    private BaseProjectsRepo baseProjectsRepo;
    private PluginsRepository pluginsRepository;
    private Config config;
    private MavenRepository mavenRepository;
    private FileSystem pluginJarFileSystem;
    /**
     * Jar path that pluginJarFileSystem was opened from; each call compares it with the current
     * jar path to decide whether to open a new file system.
     */
    private Path pluginJarFileSystemPath;

    private static Logger log = LoggerFactory.getLogger(AbstractBaseProjectGroupExtension.class);

    public AbstractBaseProjectGroupExtension(BaseProjectsRepo baseProjectsRepo,
                                             PluginsRepository pluginsRepository,
                                             Config config,
                                             MavenRepository mavenRepository) {
        this.baseProjectsRepo = baseProjectsRepo;
        this.pluginsRepository = pluginsRepository;
        this.config = config;
        this.mavenRepository = mavenRepository;
    }

    @Override
    public List<BaseProjectsGroup> getBaseProjectsGroups() {
        List<BaseProjectsGroup> groups = new ArrayList<>();

        // Local artifacts are listed even in offline mode, filtered by the milestone and snapshot
        // settings.
        groups.addAll(createBaseProjectsGroups(
                mavenRepository.getLocalArtifactVersions(getArtifactGroup(), getArtifactName(),
                        config.getBaseProjectsUseMilestones(), config.getBaseProjectsUseSnapshots())));

        Repository repository = getRepository();

        if (config.isOfflineMode()) {
            groups.addAll(createBaseProjectsGroups(baseProjectsRepo.getSavedBaseProjectGroupVersions(repository, getProjectName())));
        } else {
            try {
                Set<String> versions = mavenRepository.getRemoteArtifactVersions(repository, getArtifactGroup(), getArtifactName(),
                        config.getBaseProjectsUseMilestones(), config.getBaseProjectsUseSnapshots());
                List<BaseProjectsGroup> remoteGroups = new ArrayList<>();
                remoteGroups.addAll(createBaseProjectsGroups(versions));
                // Saving is skipped when no remote version produced a group, so this call leaves
                // what was saved earlier untouched for later offline use.
                if (!remoteGroups.isEmpty()) {
                    baseProjectsRepo.saveBaseProjectGroups(repository, remoteGroups, getProjectName());
                }
                groups.addAll(remoteGroups);
            } catch (IOException e) {
                log.warn("Error loading base projects group {} from the repository: {}", getProjectName(), e.toString());
                // A failed remote lookup falls back to the saved version list, just as offline
                // mode does.
                groups.addAll(createBaseProjectsGroups(baseProjectsRepo.getSavedBaseProjectGroupVersions(repository, getProjectName())));
            }
        }

        return groups;
    }

    /**
     * The templates root is resolved once and shared by every group; versions rejected by
     * isVersionSupportedByStudio or whose group comes back null are dropped, and an empty set
     * gives an empty list.
     */
    protected List<BaseProjectsGroup> createBaseProjectsGroups(Set<String> versions) {
        Path projectTemplatesRoot = getProjectTemplatesRoot();
        List<BaseProjectsGroup> groups = new ArrayList<>();
        for (String version : versions) {
            if (isVersionSupportedByStudio(version)) {
                BaseProjectsGroup baseProjectsGroup = createBaseProjectsGroup(version, projectTemplatesRoot);
                if (baseProjectsGroup != null) {
                    groups.add(baseProjectsGroup);
                }
            }
        }
        return groups;
    }

    /**
     * A directory jar path resolves "templates" inside it, a jar file is read as a zip file
     * system, and a null jar path points at src/main/resources/templates under the working
     * directory. An IOException is logged and yields null, which is passed on into every group
     * built from it.
     */
    protected Path getProjectTemplatesRoot() {
        Path pluginJarPath = getPluginJarPath();

        Path projectTemplatesRoot = null;
        if (pluginJarPath != null) {
            try {
                if (Files.isDirectory(pluginJarPath)) {
                    projectTemplatesRoot = pluginJarPath.resolve("templates");
                } else {
                    // The zip file system stays open because the returned path belongs to it and
                    // stops working once it is closed. It is opened once per jar and reused.
                    synchronized (this) {
                        // A new file system is opened when none exists, the old one is closed, or
                        // the plugin now reports a different jar path.
                        if (pluginJarFileSystem == null || !pluginJarFileSystem.isOpen()
                                || !pluginJarPath.equals(pluginJarFileSystemPath)) {
                            // The cast selects the Path-and-ClassLoader overload; with a null
                            // loader only the installed file system providers are searched.
                            pluginJarFileSystem = FileSystems.newFileSystem(pluginJarPath, (ClassLoader) null);
                            pluginJarFileSystemPath = pluginJarPath;
                        }
                        projectTemplatesRoot = pluginJarFileSystem.getPath("/templates");
                    }
                }
            } catch (IOException e) {
                log.error("Error when calculating projectTemplatesRoot", e);
            }
        } else {
            projectTemplatesRoot = Paths.get(System.getProperty("user.dir"), "src", "main", "resources", "templates");
        }

        return projectTemplatesRoot;
    }

    /**
     * Throws RuntimeException for an unknown plugin id; callers treat a null jar path as running
     * from sources.
     */
    protected Path getPluginJarPath() {
        Plugin plugin = pluginsRepository.getPlugin(getPluginId());
        if (plugin == null) {
            throw new RuntimeException("Plugin with id " + getPluginId() + " not found");
        } else {
            return plugin.getJarPath();
        }
    }

    @Nullable
    protected BaseProjectsGroup createBaseProjectsGroup(String projectVersion, Path newProjectTemplateRoot) {
        BaseProjectsGroup platformGroup = null;

        String cubaVersion = null;

        String pomFileContent;
        try {
            if (config.isOfflineMode()) {
                pomFileContent = getSavedPomFileContent(projectVersion);
                if (pomFileContent == null) {
                    pomFileContent = mavenRepository.getLocalPomFileContent(getArtifactGroup(), getArtifactName(), projectVersion);
                    if (pomFileContent == null) {
                        log.warn("There is no cached pom.xml for {}:{}:{} to work in offline mode",
                                getArtifactGroup(), getArtifactName(), projectVersion);
                        return null;
                    }
                }
            } else {
                pomFileContent = mavenRepository.getPomFileContent(getRepository(), getArtifactGroup(), getArtifactName(), projectVersion);
            }
            if (pomFileContent != null) {
                // Any pom obtained here is written to the cache, so a pom found in the local Maven
                // repository is copied there and a cached one is written back in place.
                savePomFile(projectVersion, pomFileContent);
            } else {
                log.warn("Unable to load pom.xml for {}:{}:{}", getArtifactGroup(), getArtifactName(), projectVersion);
                return null;
            }
        } catch (IOException e) {
            // After a load error only the cache is tried, not the local Maven repository.
            pomFileContent = getSavedPomFileContent(projectVersion);
            if (pomFileContent == null) {
                log.error("Unable to load pom.xml for {}:{}:{} and there is no cached file. Load error: {}",
                        getArtifactGroup(), getArtifactName(), projectVersion, e.toString());
                return null;
            }
        }

        // This is the version of the com.telsaria.cuba:cuba-global dependency. XPath string
        // evaluation yields an empty string when nothing matches, hence the empty check.
        cubaVersion = evaluateCubaVersionFromPom(pomFileContent);

        if (Strings.isNullOrEmpty(cubaVersion)) {
            log.error("CUBA version for {}:{} not found. BaseProjectGroup cannot be created.", getProjectName(), projectVersion);
            return null;
        }

        // find CUBA base project group
        for (BaseProjectsGroup group : baseProjectsRepo.getGroups(getRepository())) {
            // Matches on the exact version string: a pom whose cuba-global dependency is 6.5.2
            // pairs only with a "platform" group whose version is "6.5.2", and the first such
            // group wins.
            if ("platform".equals(group.getName()) && cubaVersion.equals(group.getVersion())) {
                platformGroup = group;
                break;
            }
        }

        if (platformGroup == null) {
            log.error("BaseProjectGroup for CUBA " + cubaVersion + " not found. BaseProjectGroup cannot be created.");
            return null;
        }

        List<BaseProject> cubaBaseProjects = new ArrayList<>();
        // A missing name is only logged, so the list passed to createProject may be shorter than
        // the names asked for, or empty.
        for (String baseProjectName : getCubaBaseProjectNames()) {
            BaseProject baseProject = getBaseProject(platformGroup, baseProjectName);
            if (baseProject != null) {
                cubaBaseProjects.add(baseProject);
            } else {
                log.warn("Base project with name {} not found for CUBA {}", baseProjectName, cubaVersion);
            }
        }

        // The Gradle plugin is pinned to the same CUBA version the pom declares.
        List<GradlePlugin> gradlePlugins = Collections.<GradlePlugin>singletonList(new CubaGradlePlugin(cubaVersion));
        List<BaseProject> baseProjects = Collections.singletonList(createProject(cubaBaseProjects));

        // newProjectTemplateRoot may be null when the plugin jar could not be opened.
        BaseProjectsGroup baseProjectsGroup = new BaseProjectsGroup(getProjectName(), projectVersion, cubaVersion,
                baseProjects, gradlePlugins, newProjectTemplateRoot, getDefaultDbmsType(), getWidgetSet(), getApplicationClassName());
        baseProjectsGroup.setModuleNames(getModuleNames());

        return baseProjectsGroup;
    }


    @Nullable
    protected String getSavedPomFileContent(String projectVersion) {
        Path dir = getPomCacheDir(projectVersion);
        Path file = dir.resolve("pom.xml");
        if (Files.exists(file)) {
            return StudioFiles.readString(file);
        } else {
            return null;
        }
    }

    protected void savePomFile(String projectVersion, @Nonnull String pomFileContent) {
        Path dir = getPomCacheDir(projectVersion);
        try {
            // A failure to create the directory is only logged; the write below still runs.
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error("Unable to save pom.xml", e);
        }
        StudioFiles.writeString(dir.resolve("pom.xml"), pomFileContent);
    }

    /**
     * For group com.telsaria.app, artifact app-global and version 1.2 this yields
     * cache/__pom__/com.telsaria.app/app-global/1.2 under the config path, with the dotted group
     * id kept as a single directory name.
     */
    protected Path getPomCacheDir(String projectVersion) {
        return Studio.getConfPath().resolve(
                Paths.get("cache", "__pom__", getArtifactGroup(),
                        getArtifactName(), projectVersion));
    }

    @Nullable
    private BaseProject getBaseProject(BaseProjectsGroup baseProjectsGroup, String baseProjectName) {
        for (BaseProject baseProject : baseProjectsGroup.getBaseProjects()) {
            if (baseProjectName.equals(baseProject.getName())) {
                return baseProject;
            }
        }
        return null;
    }

    /**
     * Receives the platform base projects that were found, possibly none, and returns the single
     * base project the new group offers.
     */
    protected abstract BaseProject createProject(List<BaseProject> cubaBaseProject);

    protected abstract String getPluginId();

    @Nonnull
    protected abstract Repository getRepository();

    protected abstract String getArtifactGroup();

    protected abstract String getArtifactName();

    protected abstract String getProjectName();

    /**
     * Names looked up in the matching platform group; the default asks only for "cuba".
     */
    protected List<String> getCubaBaseProjectNames() {
        return Arrays.asList("cuba");
    }

    protected String getWidgetSet() {
        return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
    }

    protected String getApplicationClassName() {
        return "com.telsaria.cuba.web.DefaultApp";
    }

    /**
     * The default accepts every version; subclasses override this to filter what
     * createBaseProjectsGroups keeps.
     */
    protected boolean isVersionSupportedByStudio(String version) {
        return true;
    }

    protected DbType getDefaultDbmsType() {
        return DbType.HSQL;
    }

    /**
     * The ":" prefix refers to the pom's default namespace bound below. String evaluation returns
     * the text of the first matching version element in document order, as written in the pom,
     * with no property substitution.
     */
    protected String evaluateCubaVersionFromPom(@Nonnull String pomText) {
        Document document = StudioXml.parse(pomText);
        String ns = StudioXml.getDefaultNamespace(document);
        return new XPathWrapper(
                "//:dependency/:version[../:groupId/text() = 'com.telsaria.cuba' " +
                        "and ../:artifactId/text() = 'cuba-global']")
                .bindDefaultNamespace(ns)
                .evaluateAsString(document);
    }

    /**
     * Set on every group this class builds.
     */
    protected List<String> getModuleNames() {
        return Arrays.asList("core", "global", "gui", "web");
    }
}
