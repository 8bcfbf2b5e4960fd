/*
 * Builds the base project groups offered for each supported platform major version from the
 * versions found in a Maven repository. It keeps them in memory per repository URL and also writes
 * them to the base-projects XML file, so they can be rebuilt when the repository cannot be reached
 * or only the local repository is allowed. It also turns an app component artifact into a
 * CubaDependency by reading the app-component.xml descriptor from its sources jar, then resolves
 * that component's dependsOn groups recursively: from the project's local base projects, from the
 * platform repository's groups, or from the artifact's pom.xml. Pom files are cached under the
 * studio home directory. Repositories, credentials and saved group versions share one
 * base-projects file, which each method that touches it reads and rewrites as a whole.
 */
package com.telsaria.studio.backend.baseprojects;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.plugin.ep.BaseProjectsGroupExtension;
import com.telsaria.studio.common.Context;
import com.telsaria.studio.common.EntityAssert;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.ProjectXmlUtils;
import com.telsaria.studio.common.ResourceLocator;
import com.telsaria.studio.common.StudioHome;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.projects.BpmFeature;
import com.telsaria.studio.common.model.projects.CcPaymentsFeature;
import com.telsaria.studio.common.model.projects.ChartsFeature;
import com.telsaria.studio.common.model.b.CubaDependency;
import com.telsaria.studio.common.model.b.CubaProject;
import com.telsaria.studio.common.model.projects.FtsFeature;
import com.telsaria.studio.common.model.projects.GroupDependency;
import com.telsaria.studio.common.model.projects.MavenArtifact;
import com.telsaria.studio.common.model.b.ProjectGroup;
import com.telsaria.studio.common.model.projects.ReportsFeature;
import com.telsaria.studio.common.model.projects.WorkflowFeature;
import com.telsaria.studio.backend.maven.ArtifactManager;
import com.telsaria.studio.backend.plugin.ExtensionPointRegistry;
import com.telsaria.studio.backend.plugin.PluginManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

/**
 * Each instance keeps two in-memory lists: platform groups found per repository URL, and groups
 * contributed by plugins. The plugin groups are appended to every result that reaches the end of
 * loadBaseProjects.
 */
public class BaseProjectsManager {

    /**
     * Keys read from the "loaded" marker file by isVersionOutdated. The remote key is used when
     * the version came from a remote repository, and the local key otherwise.
     */
    public static final String REMOTE_VERSION_KEY = "remote.artifactVersion";
    public static final String LOCAL_VERSION_KEY = "local.artifactVersion";
    /**
     * Element and attribute names for the credentials stored under each repository element of the
     * base-projects file.
     */
    public static final String AUTH_ELEMENT = "auth";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String PASSWORD_ATTRIBUTE = "password";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Name given to every group that createBaseProject builds. It also tags the group elements
     * saved for a repository.
     */
    public static final String PLATFORM_GROUP = "platform";
    /**
     * Root element name passed to loadOrCreate whenever the base-projects file is opened.
     */
    public static final String BASE_PROJECTS_FILE = "base-projects";

    // Supported platform major versions and the base projects offered for each
    protected static final Map<String, EnumSet<BaseProjectFeature>> FEATURES_BY_VERSION = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so every loop over the keys runs from "6.8"
        // down to "5.6". Each entry enables all six features, so each group built from it holds
        // seven projects.
        FEATURES_BY_VERSION.put("6.8", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        FEATURES_BY_VERSION.put("6.7", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        FEATURES_BY_VERSION.put("6.6", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        FEATURES_BY_VERSION.put("6.5", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        FEATURES_BY_VERSION.put("6.4", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        FEATURES_BY_VERSION.put("6.3", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        FEATURES_BY_VERSION.put("6.2", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        FEATURES_BY_VERSION.put("6.1", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        FEATURES_BY_VERSION.put("6.0", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        FEATURES_BY_VERSION.put("5.6", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
    }

    private ResourceLocator settings;
    private PluginManager pluginManager;
    private Context context;
    private ArtifactManager artifactManager;
    private boolean offlineMode;
    private boolean includeSnapshots;

    /**
     * Filled by collectExtensionGroups with addAll. This class never clears it, and
     * getExtraBaseProjects returns the list itself.
     */
    private List<ProjectGroup> extraBaseProjects = new ArrayList<>();
    /**
     * Keyed by repository URL. It holds only the platform groups, copied before the extras are
     * appended.
     */
    private Map<String, List<ProjectGroup>> groupCache = new HashMap<>();

    public BaseProjectsManager(ResourceLocator settings,
                               PluginManager pluginManager,
                               Context context,
                               ArtifactManager artifactManager,
                               ExtensionPointRegistry extensionRegistry) {
        this.settings = settings;
        this.pluginManager = pluginManager;
        this.context = context;
        this.artifactManager = artifactManager;
        // Both flags are read once here, so later changes to the settings are not seen by this
        // instance.
        offlineMode = settings.isOfflineMode();
        includeSnapshots = settings.isIncludeSnapshots();

        // The extra groups are gathered only when the registry fires this listener, so
        // extraBaseProjects stays empty until then.
        extensionRegistry.addListener("baseProjectsGroup", this::collectExtensionGroups);
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Passing no project makes loadBaseProjects query versions with findVersions rather than
     * findRemoteVersions.
     */
    public List<ProjectGroup> findBaseProjects(Repository repository) {
        return loadBaseProjects(null, repository);
    }

    /**
     * Takes platform groups from one of three sources: the saved file when only the local
     * repository is allowed, the in-memory cache, or a fresh version query. The plugin groups are
     * then appended.
     */
    public List<ProjectGroup> loadBaseProjects(@Nullable Project project, Repository repository) {
        List<ProjectGroup> suitableProjects = new ArrayList<>();

        if (settings.isLocalRepositoryOnly()) {
            restoreSavedGroups(repository, suitableProjects);
        } else {
            // An empty cached list counts as a miss, so a repository that returned no versions is
            // queried again on every call.
            List<ProjectGroup> platformGroups = groupCache.get(repository.getUrl());
            if (platformGroups == null || platformGroups.isEmpty()) {
                try {
                    Set<String> versions;
                    // With no project, or a project that uses Maven local, versions come from
                    // findVersions. Otherwise only the remote lookup is used.
                    if (project == null || project.isMavenLocal()) {
                        versions = artifactManager.findVersions(repository, "com.telsaria.cuba", "cuba-global", offlineMode, includeSnapshots);
                    } else {
                        if (settings.isLocalRepositoryOnly()) {
                            return suitableProjects;
                        }
                        versions = artifactManager.findRemoteVersions(repository, "com.telsaria.cuba", "cuba-global", offlineMode, includeSnapshots);
                    }
                    // Matching is by prefix plus a separator. For major "6.8", "6.8.3" and
                    // "6.8-SNAPSHOT" match, while "6.80.1" matches neither "6.8." nor "6.8-".
                    for (String majorVersion : FEATURES_BY_VERSION.keySet()) {
                        List<String> filteredVersions = versions.stream()
                                .filter(v -> v.startsWith(majorVersion + ".") || v.startsWith(majorVersion + "-"))
                                .collect(Collectors.toList());
                        log.debug("Found cuba versions: {}", filteredVersions);
                        // Called for its effect on filteredVersions, which is then iterated to
                        // build one group per remaining version.
                        VersionFilter.filterVersions(filteredVersions);
                        for (String version : filteredVersions) {
                            ProjectGroup bp = createBaseProject(majorVersion, version);
                            suitableProjects.add(bp);
                        }
                    }
                    // A copy is cached so the extras appended later do not end up in the cache.
                    groupCache.put(repository.getUrl(), new ArrayList<>(suitableProjects));
                    // Saving the versions lets restoreSavedGroups rebuild the same groups when a
                    // later query fails.
                    saveRepositoryGroup(repository, suitableProjects, PLATFORM_GROUP);
                } catch (IOException e) {
                    log.warn("Error loading base projects group {} from the repository: {}",
                            PLATFORM_GROUP, e.toString());
                    restoreSavedGroups(repository, suitableProjects);
                }
            } else {
                suitableProjects.addAll(platformGroups);
            }
        }

        log.debug("Loaded base projects: {}", suitableProjects);

        suitableProjects.addAll(extraBaseProjects);

        return suitableProjects;
    }

    /**
     * Rebuilds groups from the versions saved for this repository URL. Snapshot versions are
     * skipped unless includeSnapshots is set, the same flag the live query uses. Groups come out
     * by major version, newest first, but within one major the order follows a HashSet and is
     * unspecified.
     */
    private void restoreSavedGroups(Repository repository, List<ProjectGroup> suitableProjects) {
        log.info("Restoring saved base project group {}", PLATFORM_GROUP);
        Set<String> versions = readSavedVersions(repository, PLATFORM_GROUP);
        for (String majorVersion : FEATURES_BY_VERSION.keySet()) {
            for (String version : versions) {
                if (version.startsWith(majorVersion + ".") || version.startsWith(majorVersion + "-")) {
                    if (version.endsWith("-SNAPSHOT") && !includeSnapshots) continue;
                    ProjectGroup bp = createBaseProject(majorVersion, version);
                    suitableProjects.add(bp);
                }
            }
        }
    }

    /**
     * Unlike the loading code, this also accepts a bare major version. "6.8" and "6.8.2" return
     * true, "7.0" returns false.
     */
    public static boolean isBaseProjectVersion(String version) {
        for (String majorVersion : FEATURES_BY_VERSION.keySet()) {
            if (version.equals(majorVersion) || version.startsWith(majorVersion + ".") || version.startsWith(majorVersion + "-")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs as the registry listener. Every call appends the groups of each extension, so groups
     * already collected stay in the list.
     */
    private void collectExtensionGroups() {
        List<BaseProjectsGroupExtension> exts = pluginManager.getExtensions(context, "baseProjectsGroup");
        for (BaseProjectsGroupExtension ext : exts) {
            List<ProjectGroup> projectGroups = ext.getBaseProjectsGroups();
            extraBaseProjects.addAll(projectGroups);
        }
    }

    /**
     * majorVersion must be a key of FEATURES_BY_VERSION, or the first get returns null and the
     * contains call throws. All callers pass keys they are looping over. The core project comes
     * first, followed by the enabled features in a fixed order.
     */
    private ProjectGroup createBaseProject(String majorVersion, String cubaVersion) {
        List<AppProject> groupProjects = new ArrayList<>();

        CubaProject cubaProject = new CubaProject(cubaVersion);
        groupProjects.add(cubaProject);

        if (FEATURES_BY_VERSION.get(majorVersion).contains(BaseProjectFeature.REPORTS))
            groupProjects.add(new ReportsFeature(cubaProject));
        if (FEATURES_BY_VERSION.get(majorVersion).contains(BaseProjectFeature.WORKFLOW))
            groupProjects.add(new WorkflowFeature(cubaProject));
        if (FEATURES_BY_VERSION.get(majorVersion).contains(BaseProjectFeature.FTS))
            groupProjects.add(new FtsFeature(cubaProject, cubaVersion));
        if (FEATURES_BY_VERSION.get(majorVersion).contains(BaseProjectFeature.CHARTS))
            groupProjects.add(new ChartsFeature(cubaProject));
        if (FEATURES_BY_VERSION.get(majorVersion).contains(BaseProjectFeature.CCPAYMENTS))
            groupProjects.add(new CcPaymentsFeature(cubaProject));
        if (FEATURES_BY_VERSION.get(majorVersion).contains(BaseProjectFeature.BPM))
            groupProjects.add(new BpmFeature(cubaProject));


        String platformVersion;
        // Only the exact version "4.0.0" gets a different version for its group dependency. Every
        // other version depends on itself.
        if ("4.0.0".equals(cubaVersion)) {
            platformVersion = "1.5.1";
        } else {
            platformVersion = cubaVersion;
        }
        List<GroupDependency> platformDependencies = Collections.singletonList(new GroupDependency(platformVersion));

        // The group's version and platform version are both the platform version string itself.
        return new ProjectGroup(PLATFORM_GROUP, cubaVersion, cubaVersion, groupProjects,
                platformDependencies, StudioHome.getStudioVersion());
    }

    /**
     * Returns null when no descriptor can be fetched, with an error logged. The name is the last
     * segment of artifactGroup, so "com.example.reports" gives "reports", and a group without a
     * dot is used whole.
     */
    @Nullable
    public CubaDependency createProjectDescriptor(Collection<Repository> repositories,
                                                  String artifactGroup, String artifactId, String version) {
        ComponentDescriptorResult componentDescriptorResult =
                fetchComponentDescriptor(repositories, artifactGroup, artifactId, version);
        if (componentDescriptorResult == null) {
            log.error("App component descriptor not found: " + artifactGroup + ":" + artifactId + ":" + version);
            return null;
        }
        Document doc = componentDescriptorResult.document;

        CubaDependency projectDescriptor = new CubaDependency();

        int index = artifactGroup.lastIndexOf('.');
        if (index < 0) {
            projectDescriptor.setName(artifactGroup);
        } else {
            projectDescriptor.setName(artifactGroup.substring(index + 1, artifactGroup.length()));
        }

        projectDescriptor.setVersion(version);
        projectDescriptor.setUsedLocalMaven(componentDescriptorResult.usedLocalMaven);

        Element appComponent = doc.getDocumentElement();
        String dependsOnStr = appComponent.getAttribute("dependsOn");
        if (!isBlank(dependsOnStr)) {
            // The list is split on commas followed by any whitespace, so "a.b, c.d" gives "a.b"
            // and "c.d". Whitespace before a comma is kept.
            List<String> dependsOnList = Splitter.on(Pattern.compile(",\\s*")).splitToList(dependsOnStr);
            projectDescriptor.getArtifactGroupDependsOn().addAll(dependsOnList);
        }

        projectDescriptor.setArtifactGroup(artifactGroup);

        // Modules without a name are skipped. The artifact name is the first non-blank artifact
        // whose ext is not zip, or the empty string when there is none.
        List<Element> moduleEls = DomUtil.getChildren(appComponent, "module");
        for (Element moduleEl : moduleEls) {
            String moduleName = moduleEl.getAttribute("name");
            if (isBlank(moduleName)) {
                continue;
            }

            String artifactName = "";
            for (Element artifactEl : DomUtil.getChildren(moduleEl, "artifact")) {
                String name = artifactEl.getAttribute("name");
                String ext = artifactEl.getAttribute("ext");
                if ("zip".equalsIgnoreCase(ext)) {
                    continue;
                }
                if (isNotBlank(name)) {
                    artifactName = name;
                    break;
                }
            }

            projectDescriptor.addModule(moduleName, artifactName);

            // Properties without a name are skipped. A missing value attribute is stored as the
            // empty string, since DOM getAttribute returns "" for absent attributes.
            for (Element propertyEl : DomUtil.getChildren(moduleEl, "property")) {
                String name = propertyEl.getAttribute("name");
                if (isBlank(name)) {
                    continue;
                }

                projectDescriptor.addModuleProperty(moduleName, name, propertyEl.getAttribute("value"));
            }
        }
        return projectDescriptor;
    }

    /**
     * Returns the parsed descriptor, together with whether it came from the local Maven
     * repository, or null. Any exception is caught at the end, reported on the EventBus when one
     * is available and logged otherwise.
     */
    @Nullable
    private ComponentDescriptorResult fetchComponentDescriptor(Collection<Repository> repositories,
                                                               String artifactGroup,
                                                               String artifactId,
                                                               String version) {
        try {
            // indexOf must be above zero, so "1.0-SNAPSHOT" (index 3) counts as a snapshot, while
            // a version that starts with "-SNAPSHOT" does not.
            boolean isSnapshot = version.indexOf("-SNAPSHOT") > 0;
            ArtifactSource artifactSource = new ArtifactSource();
            // Only snapshots look up where their artifact comes from. For release versions the
            // short circuit at the cache check never reads artifactSource.
            if (isSnapshot) {
                artifactSource = resolveArtifactSource(repositories, artifactGroup, artifactId, version);
            }

            // Cached sources live at <home>/cache/<group>/<version>/<artifactId>. A "loaded"
            // marker file inside holds the versions read by isVersionOutdated.
            Path path = StudioHome.getHomeDir().resolve("cache").resolve(artifactGroup)
                    .resolve(version).resolve(artifactId);
            Path sourcesMark = Paths.get(path.toString(), "loaded");

            // In local-only mode the method fails early when there is neither a cached marker nor
            // a local artifact. The exception is caught and reported at the end of the method.
            if (settings.isLocalRepositoryOnly() && !Files.exists(sourcesMark) &&
                    artifactManager.findLocalVersion(artifactGroup, artifactId, version) == null) {
                throw new RuntimeException("Artifact '" + artifactGroup + ":" + artifactId + ":" + version
                        + "' not found in local repository");
            }

            // The cached copy is used when the marker exists, and for snapshots only when its
            // saved version is not older than the resolved one.
            if (Files.isDirectory(path) && Files.exists(sourcesMark) &&
                    (!isSnapshot || !isVersionOutdated(sourcesMark, artifactSource.version, artifactSource.remote))) {
                log.debug("Sources exist: " + sourcesMark);

                // The descriptor sits under the group's path with dots turned into slashes. For
                // example, "com.example.reports" gives com/example/reports/app-component.xml.
                Path descriptorPath = path.resolve(artifactGroup.replace('.', '/') + "/app-component.xml");
                if (Files.exists(descriptorPath)) {
                    Document component = ProjectXmlUtils.parse(descriptorPath);
                    ComponentDescriptorResult variable = new ComponentDescriptorResult(this);
                    variable.document = component;
                    variable.usedLocalMaven = false;
                    return variable;
                }
            }

            boolean usedLocalMaven = true;
            byte[] bytes = null;

            // The local Maven repository is tried first. A download is attempted only when that
            // fails and remote access is allowed, and then usedLocalMaven becomes false.
            bytes = artifactManager.readLocalArtifact(artifactGroup, artifactId, version, null);
            if (bytes == null && !settings.isLocalRepositoryOnly()) {
                // artifactSource.repository is set only for snapshots found remotely. Otherwise it
                // is null, and every repository is tried in order. downloadArtifact throws when
                // none has the artifact, so that case ends in the catch block.
                bytes = downloadArtifact(artifactSource.repository, repositories, true, artifactGroup, artifactId, version, "sources", null);
                usedLocalMaven = false;
            }
            if (bytes != null) {
                // The jar is written to a fresh temporary directory and unzipped there, and the
                // descriptor is parsed. The finally block deletes the directory whether or not
                // parsing succeeds.
                Path tempSubdir = FileUtils.createTempDir();
                Document component = null;
                try {
                    Path artifactPath = tempSubdir.resolve(artifactGroup + "_" + version + "_" + artifactId + ".jar");
                    Files.write(artifactPath, bytes);

                    Path targetDir = tempSubdir.resolve(artifactGroup + "_" + version + "_" + artifactId);
                    Files.createDirectories(targetDir);
                    FileUtils.unzip(artifactPath, targetDir);

                    Path descriptorPath = Paths.get(targetDir.toString(), artifactGroup.replace('.', '/') + "/app-component.xml");
                    if (Files.exists(descriptorPath)) {
                        component = ProjectXmlUtils.parse(descriptorPath);
                    }
                } finally {
                    FileUtils.deleteDirectory(tempSubdir);
                }
                if (component != null) {
                    ComponentDescriptorResult variable = new ComponentDescriptorResult(this);
                    variable.document = component;
                    variable.usedLocalMaven = usedLocalMaven;
                    return variable;
                }

                log.error("App component descriptor not found in " + artifactGroup + ":" + artifactId + ":" + version);
                return null;
            }

            // Reached only when no bytes were read and no download was attempted, which happens in
            // local-only mode.
            log.error("Artifact " + artifactGroup + ":" + artifactId + ":" + version + " not found in the repository");
            return null;
        } catch (Exception e) {
            EventBus eventBus = context.getBean(EventBus.class);
            if (eventBus != null) {
                eventBus.post(new ErrorEvent(this, e, false, true, true, true));
            } else {
                log.error("Cannot load artifact " + artifactGroup + ":" + artifactId + ":" + version, e);
            }

            return null;
        }
    }

    /**
     * SneakyThrows lets the FileNotFoundException escape without a throws clause. With no
     * repository given, each repository is tried in order, and one that throws is logged at debug
     * and skipped. The first non-null result wins. With a repository given, only that one is
     * asked, and its exceptions reach the caller.
     */
    @SneakyThrows
    @Nonnull
    public byte[] downloadArtifact(@Nullable Repository repository, Collection<Repository> repositories,
                                   boolean downloadSources, String group, String artifact, String version,
                                   @Nullable String artifactClassifier, @Nullable String artifactType) {
        byte[] bytes = null;
        if (repository == null) {
            for (Repository r : repositories) {
                try {
                    bytes = artifactManager.downloadArtifact(r, group, artifact, version,
                            artifactClassifier, artifactType, downloadSources);
                    if (bytes != null) {
                        break;
                    }
                } catch (Exception e) {
                    log.debug("Artifact '{}' not found in '{}' repository",
                            group + ":" + artifact, r.getUrl());
                }
            }
        } else {
            bytes = artifactManager.downloadArtifact(repository, group, artifact, version,
                    artifactClassifier, artifactType, downloadSources);
        }

        if (bytes == null) {
            throw new FileNotFoundException("Artifact " + group + ":" + artifact + ":" + version
                    + " not found in the repositories:"
                    + StudioHome.formatRepositories(repositories));
        }

        return bytes;
    }

    /**
     * A true result means the cached sources should be refreshed. In local-only mode a blank
     * version keeps the cache. Otherwise a missing file or a blank version means outdated. A read
     * error is logged and leaves the properties empty, which also yields true. Versions are
     * compared with String.compareTo, character by character.
     */
    public boolean isVersionOutdated(Path versionsFilePath, String version, boolean remote) {
        if (settings.isLocalRepositoryOnly() && isBlank(version)) {
            return false;
        }

        if (!Files.exists(versionsFilePath) || isBlank(version))
            return true;

        Properties props = new Properties();
        try (FileInputStream versionInputStream = new FileInputStream(versionsFilePath.toFile())) {
            props.load(versionInputStream);
        } catch (IOException e) {
            log.error("Error reading file " + versionsFilePath, e);
        }
        String savedVersion = null;
        if (remote) {
            savedVersion = props.getProperty(REMOTE_VERSION_KEY);
        } else {
            savedVersion = props.getProperty(LOCAL_VERSION_KEY);
        }
        return isBlank(savedVersion) || savedVersion.compareTo(version) < 0;
    }

    /**
     * The order matters. resolveDependsOn fills dependsOn, which collectDependencyVersions walks.
     * The highest collected version under VersionComparator becomes the platform version, or null
     * when none is found.
     */
    public void resolveCubaVersion(CubaDependency cubaDependency, Project project) {
        resolveDependsOn(cubaDependency, project);

        ensureGroup(cubaDependency, project.getCubaProject().getGroup().getPlatformVersion());

        Collection<String> dependencyVersions = new TreeSet<>(new VersionComparator());
        collectDependencyVersions(project, cubaDependency, dependencyVersions);

        // The TreeSet drops duplicates and keeps them sorted, so last() is the greatest version.
        String cubaVersion = dependencyVersions.isEmpty() ? null : ((TreeSet<String>) dependencyVersions).last();
        cubaDependency.setCubaVersion(cubaVersion);
    }

    /**
     * Recurses into CubaDependency children. For any other child, this dependency's pom is parsed
     * once, on first need, and the version text of each matching global dependency is added. If
     * the pom cannot be loaded, the method returns, which also skips the remaining children.
     */
    private void collectDependencyVersions(Project project, CubaDependency cubaDependency, Collection<String> dependencyVersions) {
        MavenArtifact mavenArtifact = cubaDependency.findArtifact(MavenArtifact.class);
        if (mavenArtifact == null) {
            return;
        }

        Document pomDoc = null;
        String defaultNamespace = null;
        for (AppProject aProject : cubaDependency.getDependsOn()) {
            if (aProject instanceof CubaDependency) {
                collectDependencyVersions(project, (CubaDependency) aProject, dependencyVersions);
            } else {
                if (pomDoc == null) {
                    String pomXml = resolvePomXml(project, cubaDependency, mavenArtifact, true);
                    if (pomXml == null) {
                        log.warn("Unable to load pom.xml for {}", cubaDependency.getPresentationGav());
                        return;
                    }
                    pomDoc = ProjectXmlUtils.parseString(pomXml);
                    defaultNamespace = ProjectXmlUtils.getDefaultNamespace(pomDoc);
                }
                List<Element> dependencies = findDependencyElements(pomDoc, defaultNamespace, aProject.getArtifactGroup());

                for (Element dep : dependencies) {
                    Element versionEl = DomUtil.getChild(dep, "version");
                    if (versionEl == null) {
                        continue;
                    }
                    String version = DomUtil.getText(versionEl);
                    dependencyVersions.add(version);
                }
            }
        }
    }


    /**
     * Does nothing when a group is already set. A new group holds only this dependency, uses the
     * dependency's own version, and depends on the given platform version.
     */
    private void ensureGroup(CubaDependency cubaDependency, String cubaVersion) {
        if (cubaDependency.getGroup() != null) {
            return;
        }

        List<AppProject> aProjects = new ArrayList<>();
        aProjects.add(cubaDependency);
        ProjectGroup group = new ProjectGroup(cubaDependency.getName(), cubaDependency.getVersion(),
                cubaVersion, aProjects, Collections.singletonList(new GroupDependency(cubaVersion)),
                StudioHome.getStudioVersion());
        cubaDependency.setGroup(group);
    }

    /**
     * A cached pom is returned as is unless VersionFilter.isSnapshot reports a snapshot version.
     * Otherwise each project repository is tried in order. When all fail, the cached copy is used,
     * and whatever is returned is written back to the cache.
     */
    private String resolvePomXml(Project project, CubaDependency cubaDependency, MavenArtifact artifact, boolean searchForUpdates) {
        String pomXml = getCachedPomXml(cubaDependency, artifact);
        if (isNotBlank(pomXml) && !VersionFilter.isSnapshot(cubaDependency.getVersion())) {
            return pomXml;
        }

        String downloadedPomXml = null;
        for (Repository repository : project.getRepositories()) {
            try {
                downloadedPomXml = artifactManager.downloadPom(repository, cubaDependency.getArtifactGroup(),
                        artifact.getArtifactName(), cubaDependency.getVersion());
                if (downloadedPomXml != null) {
                    break;
                }
            } catch (Exception e) {
                log.debug("Artifact '{}' not found in '{}' repository",
                        cubaDependency.getArtifactGroup() + ":" + artifact.getArtifactName(), repository.getUrl());
            }
        }
        if (downloadedPomXml == null) {
            downloadedPomXml = pomXml;
        }

        if (downloadedPomXml != null) {
            saveCachedPomXml(cubaDependency, artifact, downloadedPomXml);
        }

        return downloadedPomXml;
    }

    /**
     * dependsOn is cleared first, so calling this again rebuilds the list instead of adding to it.
     * Each group is looked up in the project's local base projects, then in the platform
     * repository groups, then in this artifact's pom.
     */
    private void resolveDependsOn(CubaDependency cubaDependency, Project project) {
        cubaDependency.getDependsOn().clear();

        if (cubaDependency.getArtifactGroupDependsOn().isEmpty()) {
            return;
        }

        MavenArtifact mavenArtifact = cubaDependency.findArtifact(MavenArtifact.class);
        if (mavenArtifact == null) {
            return;
        }
        String pomXml = resolvePomXml(project, cubaDependency, mavenArtifact, true);
        if (pomXml == null) {
            log.warn("Unable to load pom.xml for {}", cubaDependency.getPresentationGav());
            return;
        }
        Document pomDoc = ProjectXmlUtils.parseString(pomXml);
        String defaultNamespace = ProjectXmlUtils.getDefaultNamespace(pomDoc);

        for (String artifactGroup : cubaDependency.getArtifactGroupDependsOn()) {
            if (addFromLocalGroups(cubaDependency, project, artifactGroup))
                continue;
            if (addFromGradleRepository(cubaDependency, project, artifactGroup))
                continue;
            // The first matching global dependency that has a version and yields a descriptor is
            // used. Dependencies without a version element are skipped.
            List<Element> dependencies = findDependencyElements(pomDoc, defaultNamespace, artifactGroup);

            CubaDependency dependencyProject = null;
            for (Element dep : dependencies) {
                Element versionEl = DomUtil.getChild(dep, "version");
                if (versionEl == null) {
                    continue;
                }
                String version = DomUtil.getText(versionEl);
                String artifactId = DomUtil.getText(DomUtil.getChild(dep, "artifactId")).trim();
                dependencyProject = createProjectDescriptor(project.getRepositories(), artifactGroup, artifactId, version);
                if (dependencyProject != null) {
                    break;
                }
            }
            if (dependencyProject != null) {
                // A dependency built from a pom is grouped against the project's gradle plugin
                // version, not against the version found in the pom.
                ensureGroup(dependencyProject, project.getCubaGradlePluginVersion());

                cubaDependency.getDependsOn().add(dependencyProject);

                if (!dependencyProject.getArtifactGroupDependsOn().isEmpty()) {
                    // Recursion goes only into dependencies that declare further groups. Those
                    // found in local or repository groups are added without recursion.
                    resolveDependsOn(dependencyProject, project);
                }
            } else {
                log.error("Cannot load base project with component id '" + artifactGroup + "'");
            }
        }
    }

    /**
     * The XPath matches the groupId text exactly, without trimming. The filter then keeps
     * dependencies whose trimmed artifactId ends in "-global", for example "reports-global".
     */
    private List<Element> findDependencyElements(Document pomDoc, String defaultNamespace, String artifactGroup) {
        List<Element> elements = new XPathWrapper("//:dependency[:groupId/text() = $groupId]")
                .bindDefaultNamespace(defaultNamespace)
                .bindVariable("groupId", artifactGroup)
                .evaluate(pomDoc, Element.class).stream()
                .filter(dependencyElement -> {
                    Element artifactIdElement = DomUtil.getChild(dependencyElement, "artifactId");
                    if (artifactIdElement == null) {
                        return false;
                    }

                    String artifactId = StringUtils.trim(DomUtil.getText(artifactIdElement));

                    return StringUtils.endsWith(artifactId, "-global");
                })
                .collect(Collectors.toList());
        return elements;
    }

    /**
     * Applies only to groups listed in AppProject.KNOWN_PACKAGES. It loads the base project groups
     * of the project's platform repository, which may hit the cache or the network. From the group
     * whose version equals the gradle plugin version, it adds the first project with the same
     * artifact group.
     */
    private boolean addFromGradleRepository(CubaDependency cubaDependency, Project project, String artifactGroup) {
        if  (!AppProject.KNOWN_PACKAGES.contains(artifactGroup)) {
            return false;
        }

        EntityAssert.checkNotNull(project.getCubaGradlePluginVersion(), "Cuba gradle plugin version is null");

        Repository repository = project.getCubaRepositoryNN();

        List<ProjectGroup> repositoryBaseProjectGroups = loadBaseProjects(project, repository);

        for (ProjectGroup projectGroup : repositoryBaseProjectGroups) {
            if (!Objects.equals(projectGroup.getVersion(), project.getCubaGradlePluginVersion())) {
                continue;
            }
            for (AppProject child : projectGroup.getBaseProjects()) {
                if (Objects.equals(artifactGroup, child.getArtifactGroup())) {
                    cubaDependency.getDependsOn().add(child);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds the first local base project whose artifact group matches, and stops there.
     */
    private boolean addFromLocalGroups(CubaDependency cubaDependency, Project project, String artifactGroup) {
        for (AppProject child : project.getLocalBaseProjects()) {
            if (Objects.equals(artifactGroup, child.getArtifactGroup())) {
                cubaDependency.getDependsOn().add(child);
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String getCachedPomXml(CubaDependency cubaDependency, MavenArtifact mavenArtifact) {
        // Cached poms live at <home>/cache/__pom__/<group>/<artifactName>/<version>/pom.xml, the
        // same path saveCachedPomXml writes to.
        Path p = StudioHome.getHomeDir().resolve(
                Paths.get("cache", "__pom__", cubaDependency.getArtifactGroup(),
                        mavenArtifact.getArtifactName(), cubaDependency.getVersion()))
                .resolve("pom.xml");
        if (Files.exists(p)) {
            return FileUtils.readString(p);
        }
        return null;
    }

    protected void saveCachedPomXml(CubaDependency cubaDependency, MavenArtifact mavenArtifact,
                                    @Nonnull String pomXml) {
        Path p = StudioHome.getHomeDir().resolve(
                Paths.get("cache", "__pom__", cubaDependency.getArtifactGroup(),
                        mavenArtifact.getArtifactName(), cubaDependency.getVersion()));
        try {
            // A failure to create the directories is only logged, and the write below is still
            // attempted.
            Files.createDirectories(p);
        } catch (IOException e) {
            log.error("Unable to save pom.xml", e);
        }
        FileUtils.writeString(p.resolve("pom.xml"), pomXml);
    }

    @Nullable
    public Repository findRepositoryByUrl(String url) {
        return loadRepositories().stream()
                .filter(r -> Objects.equals(r.getUrl(), url))
                .findFirst()
                .orElse(null);
    }

    /**
     * Only repository elements that have both a url and an auth child are read, in file order. The
     * built-in repositories are appended when no entry has their URL, so they are always in the
     * result.
     */
    public Set<Repository> loadRepositories() {
        Set<Repository> repositories = new LinkedHashSet<>();
        Path path = StudioHome.getBaseProjectsFile();
        Document doc = ProjectXmlUtils.loadOrCreate(path, BASE_PROJECTS_FILE);
        Element root = doc.getDocumentElement();

        for (Element e : DomUtil.getChildren(root, "repository")) {
            Element urlEl = DomUtil.getChild(e, "url");
            if (urlEl == null) {
                continue;
            }

            Element authEl = DomUtil.getChild(e, AUTH_ELEMENT);
            if (authEl == null) {
                continue;
            }

            Repository r = new Repository(DomUtil.getText(urlEl),
                    authEl.getAttribute(NAME_ATTRIBUTE),
                    authEl.getAttribute(PASSWORD_ATTRIBUTE));
            repositories.add(r);
        }

        if (!containsRepositoryUrl(repositories, "https://repo.vendor.example/content/groups/work")) {
            repositories.add(new Repository("https://repo.vendor.example/content/groups/work", "repo-user", "<password>"));
        }

        if (!containsRepositoryUrl(repositories, "https://dl.bintray.com/vendor/main")) {
            repositories.add(new Repository("https://dl.bintray.com/vendor/main", "", ""));
        }

        return repositories;
    }

    public static boolean containsRepositoryUrl(Collection<Repository> repositories, String url) {
        return repositories.stream()
                .anyMatch(r -> Objects.equals(r.getUrl(), url));
    }

    /**
     * Every repository element with a matching URL contributes. For each one, the version
     * attribute of group elements with the requested name is collected, and for the platform group
     * the text of plain version child elements as well. Duplicates collapse in the set.
     */
    public Set<String> readSavedVersions(Repository repository, String group) {
        Set<String> savedVersions = new HashSet<>();
        Path path = StudioHome.getBaseProjectsFile();
        Document doc = ProjectXmlUtils.loadOrCreate(path, BASE_PROJECTS_FILE);
        Element root = doc.getDocumentElement();

        for (Element e : DomUtil.getChildren(root, "repository")) {
            Element urlEl = DomUtil.getChild(e, "url");
            if (urlEl == null || !repository.getUrl().equals(DomUtil.getText(urlEl))) {
                continue;
            }

            for (Element ge : DomUtil.getChildren(e, "group")) {
                if (ge.getAttribute("name").equals(group)) {
                    savedVersions.add(ge.getAttribute("version"));
                }
            }

            if (PLATFORM_GROUP.equals(group)) {
                for (Element versionElement : DomUtil.getChildren(e, "version")) {
                    savedVersions.add(DomUtil.getText(versionElement));
                }
            }
        }

        log.debug("Found saved base project group {} versions: {}", group, savedVersions);
        return savedVersions;
    }

    /**
     * Does nothing when settings are read-only. Only the first element with the URL is removed,
     * and the file is rewritten only if one was found.
     */
    public void removeRepository(Repository repository) {
        if (settings.isSettingsReadOnly()) {
            return;
        }
        Path path = StudioHome.getBaseProjectsFile();
        Document doc = ProjectXmlUtils.loadOrCreate(path, BASE_PROJECTS_FILE);
        Element root = doc.getDocumentElement();

        Element repositoryEl = null;
        for (Element e : DomUtil.getChildren(root, "repository")) {
            Element urlEl = DomUtil.getChild(e, "url");
            if (urlEl == null || !repository.getUrl().equals(DomUtil.getText(urlEl))) {
                continue;
            }

            repositoryEl = e;
            break;
        }

        if (repositoryEl != null) {
            repositoryEl.getParentNode().removeChild(repositoryEl);
            FileUtils.writeString(path, ProjectXmlUtils.toXmlString(root, null));
        }
    }

    /**
     * Does nothing when settings are read-only. An existing repository element has its groups with
     * this name and its auth element replaced. A new element gets the url and auth first.
     */
    public void saveRepositoryGroup(Repository repository, List<ProjectGroup> cubaBaseProjects, String group) {
        if (settings.isSettingsReadOnly()) {
            return;
        }
        Path path = StudioHome.getBaseProjectsFile();
        Document doc = ProjectXmlUtils.loadOrCreate(path, BASE_PROJECTS_FILE);
        Element root = doc.getDocumentElement();

        Element repositoryEl = null;
        for (Element e : DomUtil.getChildren(root, "repository")) {
            Element urlEl = DomUtil.getChild(e, "url");
            if (urlEl == null || !repository.getUrl().equals(DomUtil.getText(urlEl))) {
                continue;
            }

            repositoryEl = e;
            break;
        }

        if (repositoryEl == null) {
            repositoryEl = DomUtil.appendChild(root, "repository");
            DomUtil.setText(DomUtil.appendChild(repositoryEl, "url"), repository.getUrl());
            saveRepositoryAuth(repository, repositoryEl);
        } else {
            for (Element groupElement : DomUtil.getChildren(repositoryEl, "group")) {
                if (group.equals(groupElement.getAttribute("name"))) {
                    repositoryEl.removeChild(groupElement);
                }
            }

            Element authEl = DomUtil.getChild(repositoryEl, AUTH_ELEMENT);
            if (authEl != null) {
                repositoryEl.removeChild(authEl);
            }

            saveRepositoryAuth(repository, repositoryEl);
        }

        // Only project groups named like group are saved. With PLATFORM_GROUP this covers every
        // group from createBaseProject, and plugin groups with other names are left out.
        for (ProjectGroup cubaBaseProject : cubaBaseProjects) {
            if (group.equals(cubaBaseProject.getName())) {
                Element ge = DomUtil.appendChild(repositoryEl, "group");
                ge.setAttribute("name", cubaBaseProject.getName());
                ge.setAttribute("version", cubaBaseProject.getVersion());
            }
        }

        // The whole document is serialized from the root and written back over the file.
        FileUtils.writeString(path, ProjectXmlUtils.toXmlString(root, null));
    }

    private void saveRepositoryAuth(Repository repository, Element repositoryEl) {
        Element authEl = DomUtil.appendChild(repositoryEl, AUTH_ELEMENT);
        authEl.setAttribute(NAME_ATTRIBUTE, repository.getUser());
        authEl.setAttribute(PASSWORD_ATTRIBUTE, repository.getPassword());
    }

    public List<ProjectGroup> getExtraBaseProjects() {
        return extraBaseProjects;
    }

    /**
     * The local Maven version is preferred. Otherwise, unless only the local repository is
     * allowed, repositories are asked in order until one returns a non-blank version, and that
     * repository is recorded. remote is set whenever a remote lookup returns a non-null value, and
     * a later repository's answer overwrites an earlier blank one.
     */
    public ArtifactSource resolveArtifactSource(Collection<Repository> repositories, String artifactGroup, String artifactId, String version) {
        ArtifactSource artifactSource = new ArtifactSource();
        artifactSource.version = artifactManager.findLocalVersion(artifactGroup, artifactId, version);
        if (artifactSource.version == null && !settings.isLocalRepositoryOnly()) {
            for (Repository repo : repositories) {
                try {
                    artifactSource.version = artifactManager.findRemoteVersion(repo, artifactGroup, artifactId, version);
                    artifactSource.remote = artifactSource.version != null;
                    if (StringUtils.isNotBlank(artifactSource.version)) {
                        artifactSource.repository = repo;
                        break;
                    }
                } catch (Exception e) {
                    log.debug("Artifact '{}' not found in '{}' repository",
                            artifactGroup + ":" + artifactId, repo.getUrl());
                }
            }
        }
        return artifactSource;
    }
}
