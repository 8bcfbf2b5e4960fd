/*
 * Builds the list of platform project groups a Maven repository offers, and loads add-on
 * components described by an app-component.xml descriptor inside their sources jar. Platform
 * versions come from listing the platform's global artifact and are matched against the
 * version-key table; each match becomes a ProjectGroup. Results are cached in memory per
 * repository URL and saved to the base-projects file, so they can be restored offline or after a
 * listing error. Add-on loading resolves the descriptor, then walks each component's pom.xml to
 * attach dependencies recursively and pick a platform version. The base-projects XML file is
 * shared state: repositories, credentials and saved group versions are all read from it and
 * written back to it.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.maven.MavenArtifactResolver;
import com.telsaria.studio.backend.plugin.ClientListenerRegistry;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.backend.plugin.extensions.BaseProjectsGroupExtension;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ServiceLocator;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BpmProject;
import com.telsaria.studio.common.model.base.CcPaymentsProject;
import com.telsaria.studio.common.model.base.ChartsProject;
import com.telsaria.studio.common.model.base.CubaGradlePlugin;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.CustomProject;
import com.telsaria.studio.common.model.base.FtsProject;
import com.telsaria.studio.common.model.base.PresentationModule;
import com.telsaria.studio.common.model.base.ProjectGroup;
import com.telsaria.studio.common.model.base.ReportsProject;
import com.telsaria.studio.common.model.base.WorkflowProject;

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

public class BaseProjectsRepo {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Optional modules a platform group can bundle; createBaseProject adds one base project for
     * each member present under the version key.
     */
    public enum OptionalProjects {REPORTS, WORKFLOW, FTS, CHARTS, CCPAYMENTS, BPM};

    public static final String PLATFORM_GROUP = "platform";

    public static final String BASE_PROJECTS_ROOT = "base-projects";

    public static final String REMOTE_ARTIFACT_VERSION_KEY = "remote.artifactVersion";
    public static final String LOCAL_ARTIFACT_VERSION_KEY = "local.artifactVersion";

    public static final String AUTH_TAG = "auth";
    public static final String NAME_ATTR = "name";
    public static final String PASSWORD_ATTR = "password";

    /**
     * Maps a platform version prefix to the optional projects that version ships with. As a
     * LinkedHashMap it iterates in insertion order, so groups are listed from key "6.9" down to
     * "5.6". A listed version is kept only when it begins with a key followed by "." or "-". Every
     * key currently maps to all six options.
     */
    protected static final Map<String, EnumSet<OptionalProjects>> OPTIONAL_PROJECTS_BY_VERSION = new LinkedHashMap<>();

    static {
        // Supporting a new platform line means adding a key here; versions that match no key are
        // dropped from listings and rejected by isSupportedVersion.
        OPTIONAL_PROJECTS_BY_VERSION.put("6.9", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        OPTIONAL_PROJECTS_BY_VERSION.put("6.8", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        OPTIONAL_PROJECTS_BY_VERSION.put("6.7", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        OPTIONAL_PROJECTS_BY_VERSION.put("6.6", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        OPTIONAL_PROJECTS_BY_VERSION.put("6.5", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        OPTIONAL_PROJECTS_BY_VERSION.put("6.4", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        OPTIONAL_PROJECTS_BY_VERSION.put("6.3", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        OPTIONAL_PROJECTS_BY_VERSION.put("6.2", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        OPTIONAL_PROJECTS_BY_VERSION.put("6.1", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        OPTIONAL_PROJECTS_BY_VERSION.put("6.0", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        OPTIONAL_PROJECTS_BY_VERSION.put("5.6", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW,
                OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
    }


    //dependencies
    private StudioConfig settings;
    private PluginManager pluginManager;
    private ServiceLocator context;
    private MavenArtifactResolver artifactResolver;

    /**
     * Copied from the milestones setting and passed to the resolver's version-listing calls in
     * collectBaseProjects; downloadArtifact takes its own flag instead.
     */
    private boolean preferLocal;
    /**
     * Also drops "-SNAPSHOT" versions from groups restored from the saved file.
     */
    private boolean includeSnapshots;

    /**
     * Appended to every collectBaseProjects result but never stored in projectsByUrl, so extension
     * changes show up without invalidating the cache.
     */
    private List<ProjectGroup> extraBaseProjects = new ArrayList<>();
    // the groups the last extension notification added to extraBaseProjects
    private List<ProjectGroup> extensionProjects = new ArrayList<>();
    /**
     * In-memory cache of platform groups per repository URL, filled after a successful listing.
     * Nothing in this class removes entries, so a URL is listed again only while its cached list
     * is empty.
     */
    private Map<String, List<ProjectGroup>> projectsByUrl = new HashMap<>();


    /**
     * Both version flags are read once here, so later changes to the settings do not affect this
     * instance.
     */
    public BaseProjectsRepo(StudioConfig settings, PluginManager pluginManager,
                            ServiceLocator context, MavenArtifactResolver artifactResolver,
                            ClientListenerRegistry listenerRegistry) {

        this.settings = settings;
        this.pluginManager = pluginManager;
        this.context = context;
        this.artifactResolver = artifactResolver;
        this.preferLocal = settings.isUseMilestones();
        this.includeSnapshots = settings.isUseSnapshots();

        // Each notification replaces the groups the previous one added.
        listenerRegistry.addListener("baseProjectsGroup", this::collectExtensionProjects);
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Passes no project context, which forces the local version-listing branch in
     * collectBaseProjects.
     */
    public List<ProjectGroup> getBaseProjects(ConnectionInfo connectionInfo) {
        return collectBaseProjects(null, connectionInfo);
    }

    /**
     * Returns the platform groups for a repository, followed by the extension groups. Offline, it
     * restores the versions saved in the base-projects file. Online, a non-empty cached list for
     * the URL is reused. Otherwise versions are listed (remotely for a project not using the local
     * Maven repository, locally in every other case), then grouped, cached and saved. A new list
     * is built on each call.
     */
    public List<ProjectGroup> collectBaseProjects(@Nullable Project cubaProject, ConnectionInfo undefRepository) {
        List<ProjectGroup> projects = new ArrayList<>();

        if (settings.isOfflineMode()) {
            restoreSavedGroup(undefRepository, projects);

        } else {
            // An empty cached list counts as a miss, so a repository that listed no versions is
            // queried again on the next call.
            List<ProjectGroup> cacheProjects = projectsByUrl.get(undefRepository.getUrl());
            if (cacheProjects != null && !cacheProjects.isEmpty()) {
                projects.addAll(cacheProjects);

            } else {
                Set<String> versions = null;
                try {
                    if (cubaProject != null && !cubaProject.isMavenLocal()) {
                        if (settings.isOfflineMode()) {
                            return projects;
                        }
                        versions = artifactResolver.listRemoteVersions(undefRepository,
                                "com.telsaria.cuba", "cuba-global", preferLocal, includeSnapshots);

                    } else {
                        versions = artifactResolver.listLocalVersions(undefRepository,
                                "com.telsaria.cuba", "cuba-global", preferLocal, includeSnapshots);
                    }

                    // Example: a listing of {"6.9.1", "6.9-SNAPSHOT", "6.10.0"} under key "6.9"
                    // keeps the first two. "6.10.0" matches neither "6.9" nor "6.1", since "6.1"
                    // must be followed by "." or "-", so it yields no group.
                    for (String key : OPTIONAL_PROJECTS_BY_VERSION.keySet()) {
                        List<String> filtered = versions.stream()
                                .filter(v -> v.startsWith(key + ".") || v.startsWith(key + "-"))
                                .collect(Collectors.toList());
                        log.debug("Found cuba versions: {}", filtered);
                        // Sorting applies within one key only; across keys the order stays that of
                        // the table.
                        ProjectUtils.sortVersions(filtered);

                        for (String version : filtered) {
                            projects.add(createBaseProject(key, version));
                        }
                    }

                    // A copy is cached so that the extension groups appended to projects below do
                    // not end up in the cache.
                    projectsByUrl.put(undefRepository.getUrl(), new ArrayList<>(projects));
                    // Persists the listed versions so offline mode and later listing failures can
                    // rebuild the same groups.
                    saveGroupVersions(undefRepository, projects, PLATFORM_GROUP);

                } catch (IOException e) {
                    // Only IOException is caught here; any other exception from the resolver
                    // reaches the caller.
                    log.warn("Error loading base projects group {} from the repository: {}",
                            PLATFORM_GROUP, e.toString());

                    restoreSavedGroup(undefRepository, projects);
                }
            }
        }

        log.debug("Loaded base projects: {}", projects);
        // Extension groups are appended after the platform groups on every path, including offline
        // mode and cache hits.
        projects.addAll(extraBaseProjects);

        return projects;
    }

    /**
     * Rebuilds groups from the versions saved for this URL. The outer loop runs over the keys, so
     * groups follow table order, while versions under one key follow the saved set's hash order
     * rather than a sorted order. Snapshot versions are dropped unless snapshots are enabled.
     */
    private void restoreSavedGroup(ConnectionInfo undefRepository, List<ProjectGroup> projects) {
        log.info("Restoring saved base project group {}", PLATFORM_GROUP);

        Set<String> versions = getSavedGroupVersions(undefRepository, PLATFORM_GROUP);
        for (String key : OPTIONAL_PROJECTS_BY_VERSION.keySet()) {
            for (String version : versions) {
                if ((version.startsWith(key + ".") || version.startsWith(key + "-"))
                        && !(version.endsWith("-SNAPSHOT") && !includeSnapshots)) {
                    projects.add(createBaseProject(key, version));
                }
            }
        }
    }

    /**
     * As in the listing above, the key must be followed by "." or "-" (or be the whole version), so
     * "6.10.0" does not count as supported through the "6.1" key.
     */
    public static boolean isSupportedVersion(String version) {
        for (String prefix : OPTIONAL_PROJECTS_BY_VERSION.keySet()) {
            if (version.equals(prefix) || version.startsWith(prefix + ".") || version.startsWith(prefix + "-"))
                return true;
        }

        return false;
    }

    /**
     * Called through the listener registered in the constructor. It first removes the groups the
     * previous notification added, then gathers every extension's groups afresh, so groups of
     * extensions that are gone disappear. removeAll matches by ProjectGroup equality.
     */
    private void collectExtensionProjects() {
        List<BaseProjectsGroupExtension> extensions = pluginManager.collectExtensions(
                context, "baseProjectsGroup");

        extraBaseProjects.removeAll(extensionProjects);
        extensionProjects.clear();
        for (BaseProjectsGroupExtension extension : extensions) {
            List<ProjectGroup> baseProjectsGroups = extension.getBaseProjectsGroups();
            extensionProjects.addAll(baseProjectsGroups);
        }
        extraBaseProjects.addAll(extensionProjects);
    }

    /**
     * Builds one platform group for a release. The platform project comes first, then each
     * optional project the key enables in a fixed order, each referencing the platform project.
     * The group is named PLATFORM_GROUP, and both its version and its platform version equal the
     * release. The key must be in the table, otherwise the lookups below throw
     * NullPointerException.
     */
    private ProjectGroup createBaseProject(String key, String releaseVersion) {
        List<BaseProject> projects = new ArrayList<>();

        CubaProject platform = new CubaProject(releaseVersion);
        projects.add(platform);

        if (OPTIONAL_PROJECTS_BY_VERSION.get(key).contains(OptionalProjects.REPORTS)) {
            projects.add(new ReportsProject(platform));
        }

        if (OPTIONAL_PROJECTS_BY_VERSION.get(key).contains(OptionalProjects.WORKFLOW)) {
            projects.add(new WorkflowProject(platform));
        }

        if (OPTIONAL_PROJECTS_BY_VERSION.get(key).contains(OptionalProjects.FTS)) {
            // FtsProject is the only optional project that also receives the release version.
            projects.add(new FtsProject(platform, releaseVersion));
        }

        if (OPTIONAL_PROJECTS_BY_VERSION.get(key).contains(OptionalProjects.CHARTS)) {
            projects.add(new ChartsProject(platform));
        }

        if (OPTIONAL_PROJECTS_BY_VERSION.get(key).contains(OptionalProjects.CCPAYMENTS)) {
            projects.add(new CcPaymentsProject(platform));
        }

        if (OPTIONAL_PROJECTS_BY_VERSION.get(key).contains(OptionalProjects.BPM)) {
            projects.add(new BpmProject(platform));
        }

        List<CubaGradlePlugin> cubaGradlePluginVersions;
        String gradlePluginVersion;
        // Release "4.0.0" pairs with gradle plugin "1.5.1"; every other release uses a plugin of
        // the same version, so "6.9.1" gets plugin "6.9.1".
        if ("4.0.0".equals(releaseVersion)) {
            gradlePluginVersion = "1.5.1";
            cubaGradlePluginVersions = Collections.singletonList(new CubaGradlePlugin(gradlePluginVersion));
        } else {
            gradlePluginVersion = releaseVersion;
            cubaGradlePluginVersions = Collections.singletonList(new CubaGradlePlugin(gradlePluginVersion));
        }

        return new ProjectGroup(PLATFORM_GROUP, releaseVersion, releaseVersion,
                projects, cubaGradlePluginVersions, AppDirectories.getTemplatesRoot());
    }

    /**
     * Loads an add-on component from the app-component.xml descriptor of its sources artifact and
     * turns it into a CustomProject. The name is the last dot-separated segment of the component
     * id, so "com.example.addon" gives "addon"; an id without dots is used whole. The root
     * "dependsOn" attribute is split on commas plus any following spaces, so "a.b, c.d" gives
     * ["a.b", "c.d"]. resolveDependsOn resolves these ids later. Throws RepoException when no
     * descriptor is found.
     */
    public CustomProject createProject(Collection<ConnectionInfo> repositories,
                                       String componentId, String artifactId, String version) {
        DescriptorResult result = resolveDescriptor(repositories, componentId, artifactId, version);
        Document document = result.document;

        CustomProject project = new CustomProject();

        int lastDotPos = componentId.lastIndexOf('.');
        if (lastDotPos < 0) {
            project.setName(componentId);
        } else {
            String name = componentId.substring(lastDotPos + 1, componentId.length());
            project.setName(name);
        }

        project.setVersion(version);
        project.setUsedLocalMaven(result.usedLocalMaven);

        Element rootElement = document.getDocumentElement();
        String dependsOnStr = rootElement.getAttribute("dependsOn");
        if (StringUtils.isNotBlank(dependsOnStr)) {
            List<String> dependsOn = Splitter.on(Pattern.compile(",\\s*")).splitToList(dependsOnStr);
            project.getArtifactGroupDependsOn().addAll(dependsOn);
        }
        project.setArtifactGroup(componentId);

        // Modules without a name are skipped entirely, together with their artifacts and
        // properties.
        List<Element> appComponentModules = DomUtil.getChildren(rootElement, "module");
        for (Element appComponentModule : appComponentModules) {
            String moduleName = appComponentModule.getAttribute("name");
            if (StringUtils.isBlank(moduleName)) continue;

            // The module's artifact is the first whose ext is not "zip" (case-insensitive) and
            // whose name is non-blank. If none qualifies, the module is added with an empty
            // artifact name.
            String artifactName = "";
            List<Element> artifacts = DomUtil.getChildren(appComponentModule, "artifact");
            for (Element artifact : artifacts) {
                String name = artifact.getAttribute("name");
                if (!"zip".equalsIgnoreCase(artifact.getAttribute("ext"))
                        && StringUtils.isNotBlank(name)) {
                    artifactName = name;
                    break;
                }
            }
            project.addModule(moduleName, artifactName);

            List<Element> properties = DomUtil.getChildren(appComponentModule, "property");
            for (Element property : properties) {
                String name = property.getAttribute("name");
                // Properties without a name are ignored; a missing value attribute reads as the
                // empty string, as DOM getAttribute returns.
                if (StringUtils.isBlank(name)) continue;

                String value = property.getAttribute("value");
                project.setProperty(moduleName, name, value);
            }
        }

        return project;
    }

    /**
     * Finds and parses the component descriptor. A cached unpacked copy under
     * data/cache/<component>/<version>/<artifact> is used when a "loaded" marker exists and, for
     * snapshots, the marker is not older than the resolved snapshot. Otherwise the jar comes from
     * the local Maven repository or, when online, is downloaded with the "sources" classifier,
     * then unpacked into a temporary directory and parsed. Every failure, its own RepoExceptions
     * included, is rethrown as a RepoException with the same message.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    private DescriptorResult resolveDescriptor(Collection<ConnectionInfo> connectionInfos, String componentId,
                                               String artifactId, String version) {
        try {
            // Example: "1.0-SNAPSHOT" is a snapshot (index 3) and "1.0" is not. Only snapshots get
            // a resolved snapshot version for the freshness check below.
            boolean isSnapshot = version.indexOf("-SNAPSHOT") > 0;

            SnapshotInfo snapshotInfo = new SnapshotInfo();
            if (isSnapshot) {
                snapshotInfo = resolveSnapshotInfo(connectionInfos, componentId, artifactId, version);
            }

            Path cacheDir = AppDirectories.getDataDir().resolve("cache")
                    .resolve(componentId)
                    .resolve(version)
                    .resolve(artifactId);
            Path lastModifiedFile = Paths.get(cacheDir.toString(), "loaded");

            // Offline with no cached copy, it fails early when the artifact is absent from the
            // local repository, before any reading or unpacking.
            if (settings.isOfflineMode() && !Files.exists(lastModifiedFile)) {
                String local = artifactResolver.findLocalArtifact(componentId, artifactId, version);
                if (local == null) {
                    throw new RepoException(
                            "Artifact '" + componentId + ":" + artifactId + ":" + version + "' not found in local repository");
                }
            }

            // A cached copy of a non-snapshot version is used without a freshness check. If the
            // cache directory exists but holds no descriptor, control falls through to reading the
            // jar.
            if (Files.isDirectory(cacheDir) && Files.exists(lastModifiedFile)
                    && (!isSnapshot || !isArtifactOutdated(lastModifiedFile, snapshotInfo.version, snapshotInfo.remote))) {

                log.debug("Sources exist: " + lastModifiedFile);
                Path file = cacheDir.resolve(componentId.replace('.', '/') + "/app-component.xml");
                if (Files.exists(file)) {
                    DescriptorResult result = new DescriptorResult(this);
                    result.document = XmlUtils.parseXmlFile(file);
                    result.usedLocalMaven = false;
                    return result;
                }
            }
            boolean isLocal = true;

            // The local Maven repository is tried first even when online; only a local miss
            // triggers a download, and usedLocalMaven records which path supplied the bytes.
            byte[] bytes = artifactResolver.readLocalArtifact(componentId, artifactId, version, null);

            if (bytes == null && !settings.isOfflineMode()) {
                // snapshotInfo.repository limits the download to the repository where the snapshot
                // was found; when it is null, downloadArtifact tries each repository in order.
                // downloadArtifact throws rather than returning null.
                bytes = downloadArtifact(snapshotInfo.repository, connectionInfos, true, componentId, artifactId,
                        version, "sources", null);
                isLocal = false;
            }

            if (bytes == null)
                throw new RepoException("Artifact " + componentId + ":" + artifactId + ":" + version
                        + " not found in the repository");

            // The jar is written and unpacked in a temporary directory, which the finally block
            // deletes even when unpacking or parsing fails. The descriptor is expected at the
            // component id's package path, for example "com/example/addon/app-component.xml".
            Path tmpDir = FileUtils2.createTempDir();
            Document document = null;
            try {
                Path file = tmpDir.resolve(componentId + "_" + version + "_" + artifactId + ".jar");
                Files.write(file, bytes);

                Path dir = tmpDir.resolve(componentId + "_" + version + "_" + artifactId);
                Files.createDirectories(dir);
                FileUtils2.unpackJar(file, dir);

                Path desc = Paths.get(dir.toString(), componentId.replace('.', '/') + "/app-component.xml");

                if (Files.exists(desc))
                    document = XmlUtils.parseXmlFile(desc);
            } finally {
                FileUtils2.deleteRecursively(tmpDir);
            }

            if (document == null)
                throw new RepoException("App component descriptor not found in " +
                        componentId + ":" + artifactId + ":" + version);

            DescriptorResult result = new DescriptorResult(this);
            result.document = document;
            result.usedLocalMaven = isLocal;
            return result;
        } catch (Exception e) {
            throw new RepoException(e.getMessage(), e);
        }
    }

    /**
     * Downloads an artifact and never returns null. With a specific connectionInfo only that
     * repository is asked, and its exceptions propagate unchecked through SneakyThrows. With null,
     * each repository is tried in iteration order; failures are logged at debug level and the
     * first non-null result wins. If nothing is found, a FileNotFoundException listing the
     * repositories is thrown. The preferLocal parameter shadows the field of the same name.
     */
    @Nonnull
    @SneakyThrows
    public byte[] downloadArtifact(@Nullable ConnectionInfo connectionInfo, Collection<ConnectionInfo> repositories,
                                   boolean preferLocal, String group, String name, String version,
                                   @Nullable String classifier, @Nullable String extension) {
        byte[] bytes = null;
        if (connectionInfo == null) {
            for (ConnectionInfo repository : repositories) {
                try {
                    bytes = artifactResolver.download(repository, group, name, version, classifier, extension,
                            preferLocal);
                    if (bytes != null)
                        break;
                } catch (Exception e) {
                    log.debug("Artifact '{}' not found in '{}' repository", group + ":" + name,
                            repository.getUrl());
                }
            }
        } else {
            bytes = artifactResolver.download(connectionInfo, group, name, version, classifier, extension,
                    preferLocal);
        }

        if (bytes == null)
            throw new FileNotFoundException("Artifact " + group + ":" + name + ":" + version +
                    " not found in the repositories:" + AppDirectories.describeRepositories(repositories));
        return bytes;
    }

    /**
     * Decides whether a cached artifact needs reloading by comparing the snapshot version with the
     * one stored in the marker properties file, under the remote or the local key depending on
     * where the snapshot was found. Offline with no snapshot version, it reports fresh. Online
     * with no snapshot version, or with no marker file, it reports outdated. The comparison is
     * lexicographic: a stored "build-2" is outdated against "build-3" but not against "build-2". A
     * missing or blank stored value counts as outdated.
     */
    public boolean isArtifactOutdated(Path lastModifiedFile, String snapshotVersion, boolean remote) {
        if (settings.isOfflineMode() && StringUtils.isBlank(snapshotVersion))
            return false;

        if (Files.exists(lastModifiedFile) && !StringUtils.isBlank(snapshotVersion)) {
            Properties p = new Properties();
            try (FileInputStream inputStream = new FileInputStream(lastModifiedFile.toFile())) {
                p.load(inputStream);
            } catch (IOException e) {
                // A read failure is only logged and leaves the properties empty, so the artifact
                // then counts as outdated.
                log.error("Error reading file " + lastModifiedFile, e);
            }

            String l = remote ? p.getProperty(REMOTE_ARTIFACT_VERSION_KEY) : p.getProperty(LOCAL_ARTIFACT_VERSION_KEY);
            return StringUtils.isBlank(l) || l.compareTo(snapshotVersion) < 0;
        } else {
            return true;
        }
    }

    /**
     * Resolves the add-on's dependency tree first, because collecting versions walks getDependsOn.
     * It then gives the project a group if it has none, and sets cubaVersion to the greatest
     * version under VersionComparator that the poms in the tree declare for the "-global"
     * artifacts of non-custom dependencies. It sets null when no such version is found.
     */
    public void resolveCubaVersion(CustomProject project, Project cubaProject, List<ConnectionInfo> repositories) {
        resolveDependsOn(project, cubaProject, repositories);
        ensureGroup(project, cubaProject.getCubaProject().getGroup().getPlatformVersion());

        TreeSet<String> cubaCoreVersions = new TreeSet<>(new VersionComparator());
        collectDependencyVersions(repositories, project, cubaCoreVersions);
        project.setCubaVersion(cubaCoreVersions.isEmpty() ? null : cubaCoreVersions.last());
    }

    /**
     * Recurses into custom dependencies. For every other dependency it reads this project's
     * presentation-module pom once, lazily, and adds the version of each "-global" dependency
     * whose groupId equals that dependency's artifact group. A project without a presentation
     * module adds nothing. If the pom cannot be loaded, the method returns at once and skips that
     * project's remaining dependencies.
     */
    private void collectDependencyVersions(List<ConnectionInfo> repositories,
                                           CustomProject project, Collection<String> dependencyVersions) {
        PresentationModule presentationModule = project.getModule(PresentationModule.class);
        if (presentationModule == null) {
            return;
        }

        Document pomDocument = null;

        for (BaseProject baseProject : project.getDependsOn()) {
            if (baseProject instanceof CustomProject) {
                collectDependencyVersions(repositories, (CustomProject) baseProject, dependencyVersions);
            } else {
                if (pomDocument == null) {
                    String pomXml = loadPomXml(repositories, project, presentationModule);

                    if (pomXml == null) {
                        log.warn("Unable to load pom.xml for {}", project.getPresentationGav());
                        return;
                    }

                    pomDocument = XmlUtils.parseXmlNamespaceAware(pomXml);
                }

                String namespaceUri = XmlUtils.getNamespaceUri(pomDocument);
                List<Element> dependencyElements = findGlobalDependencies(pomDocument, namespaceUri, baseProject.getArtifactGroup());

                for (Element dependencyElement : dependencyElements) {
                    Element versionElement = DomUtil.getChild(dependencyElement, "version");
                    if (versionElement == null) {
                        continue;
                    }

                    dependencyVersions.add(DomUtil.getText(versionElement));
                }
            }
        }
    }

    /**
     * Only fills a missing group: a one-member group named after the project, with the given value
     * as both its platform version and its single gradle plugin version. An existing group is left
     * untouched.
     */
    private void ensureGroup(CustomProject project, String group) {
        if (project.getGroup() != null) {
            return;
        }

        List<BaseProject> projects = new ArrayList<>();
        projects.add(project);

        project.setGroup(new ProjectGroup(project.getName(), project.getVersion(), group,
                projects, Collections.singletonList(new CubaGradlePlugin(group)), AppDirectories.getTemplatesRoot()));
    }

    /**
     * Returns the presentation module's pom. A non-blank cached pom is used directly unless
     * ProjectUtils marks the version as unstable. Otherwise each repository is asked in order
     * until one returns a pom, and the cached text is the fallback if none does. Whatever is
     * returned is written back to the cache; null means neither source had it.
     */
    private String loadPomXml(List<ConnectionInfo> repositories,
                              CustomProject project, PresentationModule presentationModule) {
        String pomXml = getCachedPom(project, presentationModule);

        if (StringUtils.isNotBlank(pomXml) &&
                !ProjectUtils.isUnstableVersion(project.getVersion())) {
            return pomXml;
        }

        String downloadedPom = null;
        for (ConnectionInfo repo : repositories) {
            try {

                downloadedPom = artifactResolver.downloadPom(repo,
                        project.getArtifactGroup(), presentationModule.getArtifactName(),
                        project.getVersion());

                if (downloadedPom != null) {
                    break;
                }
            } catch (Exception e) {
                log.debug("Artifact '{}' not found in '{}' repository", project.getArtifactGroup() + ":" + presentationModule.getArtifactName(),
                        repo.getUrl());
            }
        }

        // if it is unstable but not downloaded
        if (downloadedPom == null) {
            downloadedPom = pomXml;
        }

        if (downloadedPom != null) {
            cachePom(project, presentationModule, downloadedPom);
        }
        return downloadedPom;
    }

    /**
     * Rebuilds the project's dependsOn list from its dependsOn ids, clearing it first so repeated
     * calls do not add duplicates. Each id is tried in turn against the current project's own
     * components, then the platform components of the matching platform version, and finally the
     * "-global" dependencies in the pom. Pom matches are loaded as add-ons and resolved
     * recursively. An id that matches none of these is logged and skipped. Nothing is added when
     * there is no presentation module or no pom.
     */
    private void resolveDependsOn(CustomProject project, Project cubaProject, List<ConnectionInfo> repositories) {
        project.getDependsOn().clear();

        if (project.getArtifactGroupDependsOn().isEmpty()) {
            return;
        }

        PresentationModule presentationModule = project.getModule(PresentationModule.class);
        if (presentationModule == null) {
            return;
        }

        String pomXml = loadPomXml(repositories, project, presentationModule);

        if (pomXml == null) {
            log.warn("Unable to load pom.xml for {}", project.getPresentationGav());
            return;
        }

        Document pomDocument = XmlUtils.parseXmlNamespaceAware(pomXml);
        String namespaceUri = XmlUtils.getNamespaceUri(pomDocument);

        for (String id : project.getArtifactGroupDependsOn()) {
            //first check local base components
            if (addLocalDependency(project, cubaProject, id)) {
                continue;
            }

            // Platform ids are only checked after local components, so an add-on already in the
            // project is reused instead of being loaded again from the repository.
            if (addPlatformDependency(project, cubaProject, id)) {
                continue;
            }

            List<Element> dependencyElements = findGlobalDependencies(pomDocument, namespaceUri, id);

            // keeps the first project that loads and tries the next one after a failure
            CustomProject dependencyProject = null;
            for (Element dependencyElement : dependencyElements) {
                Element versionElement = DomUtil.getChild(dependencyElement, "version");
                if (versionElement == null) {
                    continue;
                }

                String version = DomUtil.getText(versionElement);
                // The artifactId text is trimmed, while the version text is used as it stands.
                String artifactId = DomUtil.getText(DomUtil.getChild(dependencyElement, "artifactId")).trim();

                try {
                    dependencyProject = createProject(repositories, id, artifactId, version);
                    break;
                } catch (RepoException e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (dependencyProject != null) {
                //noinspection ConstantConditions
                ensureGroup(dependencyProject, cubaProject.getCubaGradlePluginVersion());
                project.getDependsOn().add(dependencyProject);
                if (!dependencyProject.getArtifactGroupDependsOn().isEmpty()) {
                    // Recursion descends only when the dependency declares ids of its own; each
                    // level loads its own pom through loadPomXml.
                    resolveDependsOn(dependencyProject, cubaProject, repositories);
                }

            } else {
                log.error("Cannot load base project with component id '" + id + "'");
            }
        }
    }

    /**
     * Selects pom dependency elements whose groupId text equals id and whose trimmed artifactId
     * ends with "-global", in document order. The ":" prefix in the XPath refers to the default
     * namespace bound here, so poms that declare the Maven namespace still match. The id is bound
     * as an XPath variable rather than joined into the expression. Example: artifactId
     * "addon-global" matches, "addon-web" does not.
     */
    private List<Element> findGlobalDependencies(Document pomDocument,
                                                 String namespaceUri, String id) {
        return new XPathWrapper("//:dependency[:groupId/text() = $groupId]")
                .bindDefaultNamespace(namespaceUri)
                .bindVariable("groupId", id)
                .evaluate(pomDocument, Element.class)
                .stream()
                .filter(it -> {
                    Element artifactId = DomUtil.getChild(it, "artifactId");
                    if (artifactId == null) {
                        return false;
                    }

                    return StringUtils.endsWith(StringUtils.trim(DomUtil.getText(artifactId)), "-global");
                })
                .collect(Collectors.toList());
    }

    /**
     * Handles ids listed in BaseProject.platformPackages. The project must have a gradle plugin
     * version, which picks the platform group of equal version among the groups listed for the
     * project's repository. The first base project in that group whose artifact group equals id is
     * added. Returns false, letting the pom lookup run, when no group or component matches.
     */
    private boolean addPlatformDependency(CustomProject project, Project cubaProject, String id) {
        if (!BaseProject.platformPackages.contains(id)) {
            return false;
        }

        Assert.notNull(cubaProject.getCubaGradlePluginVersion(), "Cuba gradle plugin version is null");

        // May trigger a repository listing, or reuse projectsByUrl; a fresh listing also saves its
        // versions to the base-projects file.
        List<ProjectGroup> baseProjects = collectBaseProjects(cubaProject, cubaProject.getCubaRepositoryNN());

        for (ProjectGroup baseProjectGroup : baseProjects) {
            if (!Objects.equals(baseProjectGroup.getVersion(), cubaProject.getCubaGradlePluginVersion())) {
                continue;
            }

            for (BaseProject baseProject : baseProjectGroup.getBaseProjects()) {
                if (Objects.equals(id, baseProject.getArtifactGroup())) {
                    project.getDependsOn().add(baseProject);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scans every project already in the current project and adds the first whose artifact group
     * equals id exactly.
     */
    private boolean addLocalDependency(CustomProject project, Project cubaProject, String id) {
        for (BaseProject baseProject : cubaProject.getAllProjects()) {
            if (Objects.equals(id, baseProject.getArtifactGroup())) {
                project.getDependsOn().add(baseProject);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a cached pom from data/cache/__pom__/<group>/<artifact>/<version>/pom.xml, the same
     * path cachePom writes; returns null when the file does not exist.
     */
    @Nullable
    public String getCachedPom(CustomProject customProject, PresentationModule presentationModule) {
        Path cacheDirectory = AppDirectories.getDataDir().
                resolve(Paths.get("cache", "__pom__",
                        customProject.getArtifactGroup(),
                        presentationModule.getArtifactName(),
                        customProject.getVersion()));
        Path pomCache = cacheDirectory.resolve("pom.xml");
        if (Files.exists(pomCache)) {
            return FileUtils2.readString(pomCache);
        }

        return null;
    }

    /**
     * Writes the pom to the path getCachedPom reads, replacing any earlier copy. A failure to
     * create the directory is only logged, and the write is still attempted.
     */
    protected void cachePom(CustomProject customProject, PresentationModule presentationModule, @Nonnull String pom) {
        Path cacheDirectory = AppDirectories.getDataDir().
                resolve(Paths.get("cache", "__pom__",
                        customProject.getArtifactGroup(),
                        presentationModule.getArtifactName(),
                        customProject.getVersion()));

        try {
            Files.createDirectories(cacheDirectory);
        } catch (IOException e) {
            log.error("Unable to save pom.xml", e);
        }

        Path pomCache = cacheDirectory.resolve("pom.xml");
        FileUtils2.writeString(pomCache, pom);
    }

    /**
     * Returns the first configured repository whose URL equals url exactly, or null. The file is
     * parsed again on every call, and the built-in default repositories are included.
     */
    @Nullable
    public ConnectionInfo findRepository(String url) {
        return getRepositories().stream()
                .filter(cn -> Objects.equals(cn.getUrl(), url))
                .findFirst()
                .orElse(null);
    }

    /**
     * Reads repositories from the base-projects file, or from an empty root when the file is
     * absent, in file order. Entries lacking a url or an auth element are skipped. Two built-in
     * default repositories are then appended unless an entry with the same URL is already present,
     * so the result is never empty.
     */
    public Set<ConnectionInfo> getRepositories() {
        Set<ConnectionInfo> connections = new LinkedHashSet<>();
        Element rootEl = XmlUtils.parseXmlFileOrDefault(AppDirectories.getBaseProjectsFile(),
                BASE_PROJECTS_ROOT).getDocumentElement();

        List<Element> repoEls = DomUtil.getChildren(rootEl, "repository");
        for (Element repoEl : repoEls) {
            Element urlEl = DomUtil.getChild(repoEl, "url");
            if (urlEl == null) continue;

            Element authEl = DomUtil.getChild(repoEl, AUTH_TAG);
            if (authEl == null) {
                continue;
            }

            connections.add(new ConnectionInfo(DomUtil.getText(urlEl),
                    authEl.getAttribute(NAME_ATTR), authEl.getAttribute(PASSWORD_ATTR)));
        }

        // Matching is by exact URL string, so an entry whose URL differs only by path or trailing
        // slash does not suppress the default.
        if (!containsRepository(connections, "https://repo.vendor.example/content/groups/work")) {
            connections.add(new ConnectionInfo("https://repo.vendor.example/content/groups/work",
                    "repo-user", "REPO_PASSWORD_PLACEHOLDER"));
        }

        if (!containsRepository(connections, "https://dl.bintray.com/vendor/main")) {
            connections.add(new ConnectionInfo("https://dl.bintray.com/vendor/main",
                    "", ""));
        }

        return connections;
    }

    /**
     * Compares URLs with Objects.equals: no normalization is applied, and a null url matches an
     * entry whose URL is null.
     */
    public static boolean containsRepository(Collection<ConnectionInfo> connectionInfos, String url) {
        return connectionInfos.stream()
                .anyMatch(cn -> Objects.equals(cn.getUrl(),  url));
    }

    /**
     * Collects saved versions for groupName under every repository element whose url text equals
     * the connection's URL. Versions come from group elements with that name and, for the platform
     * group, also from plain version children of the repository element. The set is unordered and
     * is empty when nothing is saved.
     */
    public Set<String> getSavedGroupVersions(ConnectionInfo connectionInfo, String groupName) {
        Set<String> versions = new HashSet<>();
        Element e = XmlUtils.parseXmlFileOrDefault(AppDirectories.getBaseProjectsFile(),
                BASE_PROJECTS_ROOT).getDocumentElement();
        List<Element> repoList = DomUtil.getChildren(e, "repository");
        for (Element repoEl : repoList) {
            Element urlEl = DomUtil.getChild(repoEl, "url");
            if (urlEl != null && connectionInfo.getUrl().equals(DomUtil.getText(urlEl))) {
                List<Element> groupList = DomUtil.getChildren(repoEl, "group");
                for (Element element : groupList) {
                    if (element.getAttribute("name").equals(groupName)) {
                        versions.add(element.getAttribute("version"));
                    }
                }
                if ("platform".equals(groupName)) {
                    List<Element> versionList = DomUtil.getChildren(repoEl, "version");
                    for (Element element : versionList) {
                        versions.add(DomUtil.getText(element));
                    }
                }
            }
        }
        log.debug("Found saved base project group {} versions: {}", groupName, versions);
        return versions;
    }

    public void removeRepository(ConnectionInfo repository) {
        // In standard mode the file is never modified.
        if (settings.isStandardModeRequired())
            return;

        Path fileName = AppDirectories.getBaseProjectsFile();
        Element root = XmlUtils.parseXmlFileOrDefault(fileName, BASE_PROJECTS_ROOT).getDocumentElement();

        Element target = null;
        List<Element> repoList = DomUtil.getChildren(root, "repository");
        // Only the first repository element with a matching URL is removed, and the file is
        // rewritten only when one was found.
        for (Element el : repoList) {
            Element urlEl = DomUtil.getChild(el, "url");
            if (urlEl != null && repository.getUrl().equals(DomUtil.getText(urlEl))) {
                target = el;
                break;
            }
        }

        if (target != null) {
            target.getParentNode().removeChild(target);

            FileUtils2.writeString(fileName, XmlUtils.elementToXmlString(root, null));
        }
    }

    /**
     * Records the versions of the groups named groupName for this repository in the base-projects
     * file. If no repository element matches, a new one is created with url and credentials.
     * Otherwise the old groups of that name and the existing auth element are removed, and
     * credentials are rewritten from connectionInfo. One group element with name and version is
     * appended per matching ProjectGroup before the file is rewritten. Skipped in standard mode.
     */
    public void saveGroupVersions(ConnectionInfo connectionInfo, List<ProjectGroup> projectGroups, String groupName) {
        if (settings.isStandardModeRequired())
            return;

        Path fileName = AppDirectories.getBaseProjectsFile();
        Element root = XmlUtils.parseXmlFileOrDefault(fileName, BASE_PROJECTS_ROOT).getDocumentElement();

        Element targetRepoEl = null;
        List<Element> repoList = DomUtil.getChildren(root, "repository");
        for (Element el : repoList) {
            Element urlEl = DomUtil.getChild(el, "url");
            if (urlEl != null && connectionInfo.getUrl().equals(DomUtil.getText(urlEl))) {
                targetRepoEl = el;
                break;
            }
        }

        if (targetRepoEl == null) {
            targetRepoEl = DomUtil.appendChild(root, "repository");

            Element urlEl = DomUtil.appendChild(targetRepoEl, "url");
            DomUtil.setText(urlEl, connectionInfo.getUrl());

            writeAuth(connectionInfo, targetRepoEl);
        } else {
            // Removing the old entries first means repeated saves replace versions rather than
            // pile them up; groups with other names are kept.
            List<Element> groups = DomUtil.getChildren(targetRepoEl, "group");
            for (Element it : groups) {
                if (groupName.equals(it.getAttribute("name"))) {
                    targetRepoEl.removeChild(it);
                }
            }

            Element existingAuth = DomUtil.getChild(targetRepoEl, AUTH_TAG);
            if (existingAuth != null) {
                targetRepoEl.removeChild(existingAuth);
            }

            writeAuth(connectionInfo, targetRepoEl);
        }
        
        for (ProjectGroup it : projectGroups) {
            if (groupName.equals(it.getName())) {
                Element groupEl = DomUtil.appendChild(targetRepoEl, "group");
                groupEl.setAttribute("name", it.getName());
                groupEl.setAttribute("version", it.getVersion());
            }
        }

        FileUtils2.writeString(fileName, XmlUtils.elementToXmlString(root, null));
    }

    /**
     * Stores the user and password as attributes of a new auth element. getRepositories reads them
     * back from the same attributes and skips repositories without this element.
     */
    private void writeAuth(ConnectionInfo connectionInfo, Element targetRepoEl) {
        Element authEl = DomUtil.appendChild(targetRepoEl, AUTH_TAG);
        authEl.setAttribute(NAME_ATTR, connectionInfo.getUser());
        authEl.setAttribute(PASSWORD_ATTR, connectionInfo.getPassword());
    }

    /**
     * Returns the live list, so groups changed by a later extension notification are visible
     * through it.
     */
    public List<ProjectGroup> getExtraBaseProjects() {
        return extraBaseProjects;
    }

    /**
     * Finds the concrete snapshot version for group:artifact:version. The local Maven repository
     * is asked first. Only when it has none and the tool is online are the repositories asked in
     * order, stopping at the first non-blank answer, which also records that repository. remote
     * becomes true when a non-file repository returned a non-null version. Lookup failures are
     * logged at debug level and the next repository is tried; with no match the fields keep their
     * initial values.
     */
    public SnapshotInfo resolveSnapshotInfo(Collection<ConnectionInfo> repositories, String group, String projectArtifactId,
                                            String snapshotVersion) {
        SnapshotInfo result = new SnapshotInfo();

        result.version = artifactResolver.findLocalArtifact(group, projectArtifactId, snapshotVersion);
        if (result.version == null && !settings.isOfflineMode()) {
            for (ConnectionInfo repository : repositories) {
                try {
                    result.version = artifactResolver.findRemoteSnapshot(repository, group,
                            projectArtifactId, snapshotVersion);
                    if (!repository.isFileRepo() && result.version != null) {
                        result.remote = true;
                    }
                    if (StringUtils.isNotBlank(result.version)) {
                        result.repository = repository;
                        break;
                    }
                } catch (Exception e) {
                    log.debug("Artifact '{}' not found in '{}' repository", group +
                            ":" + projectArtifactId, repository.getUrl());
                }
            }
        }
        return result;
    }
}
