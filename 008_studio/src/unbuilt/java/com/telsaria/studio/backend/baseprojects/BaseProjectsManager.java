/*
 * Builds platform base project groups for a repository, reads app component descriptors from
 * artifact jars, and resolves how components depend on one another. loadBaseProjects asks the
 * artifact resolver for published versions. When offline or on an I/O failure it falls back to
 * versions saved in the base projects XML file, and it always appends groups contributed by plugin
 * extensions. loadAppComponent turns a jar's app-component.xml into a CustomProject, and
 * prepareBaseProject resolves that project's declared groups through its pom, recursing into each
 * dependency. The XML file is shared state: it is re-read on every access and rewritten whole by
 * the save and remove methods.
 */
package com.telsaria.studio.backend.baseprojects;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.repository.CompositeRepository;
import com.telsaria.studio.backend.plugin.ExtensionPoints;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.plugin.ep.BaseProjectsGroupExtension;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ServiceContext;
import com.telsaria.studio.common.StudioContext;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.module.BaseProject;
import com.telsaria.studio.common.model.module.BpmAddon;
import com.telsaria.studio.common.model.module.CcPaymentsAddon;
import com.telsaria.studio.common.model.module.ChartsModule;
import com.telsaria.studio.common.model.module.CubaProject;
import com.telsaria.studio.common.model.module.CustomProject;
import com.telsaria.studio.common.model.module.FtsProject;
import com.telsaria.studio.common.model.module.GlobalModule;
import com.telsaria.studio.common.model.module.PlatformDependency;
import com.telsaria.studio.common.model.module.ProjectGroup;
import com.telsaria.studio.common.model.module.ReportsProject;
import com.telsaria.studio.common.model.module.WorkflowProject;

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
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BaseProjectsManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Name given to every group built by createProjectGroup, and the group name under which
     * loadBaseProjects saves and restores versions.
     */
    public static final String PLATFORM_GROUP = "platform";
    public static final String BASE_PROJECTS_DOC = "base-projects";
    /**
     * Maps a platform version prefix to the add-ons its groups include. The map keeps insertion
     * order, so groups are produced from the newest prefix to the oldest. Each of the eight
     * entries currently lists all six features.
     */
    protected static final Map<String, EnumSet<BaseProjectFeature>> VERSION_FEATURES = new LinkedHashMap<>();

    private StudioContext config;

    private PluginRegistry pluginRegistry;

    private ServiceContext context;

    private CompositeRepository artifactResolver;

    /**
     * Both flags are read once in the constructor, so later configuration changes are not seen.
     */
    private boolean useCache;

    private boolean allowSnapshots;

    /**
     * Groups contributed by plugin extensions. loadExtensions appends to this list and
     * loadBaseProjects adds it to the end of every result, but it is never cached or saved.
     */
    private List<ProjectGroup> extraBaseProjects = new ArrayList<>();

    /**
     * Per-connection copy of the groups found online, without the extension groups. An empty list
     * counts as a miss, so a repository with no matching versions is queried again on each call.
     */
    private Map<DatabaseConnection, List<ProjectGroup>> cachedVersionsByRepo = new HashMap<>();

    static {
        VERSION_FEATURES.put("6.6", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        VERSION_FEATURES.put("6.5", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        VERSION_FEATURES.put("6.4", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        VERSION_FEATURES.put("6.3", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        VERSION_FEATURES.put("6.2", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        VERSION_FEATURES.put("6.1", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        VERSION_FEATURES.put("6.0", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        VERSION_FEATURES.put("5.6", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW, BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
    }

    public BaseProjectsManager(StudioContext config,
                               PluginRegistry pluginRegistry,
                               ServiceContext context,
                               CompositeRepository artifactResolver,
                               ExtensionPoints extensionPoints) {
        this.config = config;
        this.pluginRegistry = pluginRegistry;
        this.context = context;
        this.artifactResolver = artifactResolver;
        useCache = config.isUseCache();
        this.allowSnapshots = config.isAllowSnapshots();

        // register plugin extensions
        extensionPoints.register("baseProjectsGroup", new BaseProjectsGroupLoader(this));
    }

    @PostConstruct
    public void init() {
    }

    /**
     * @return List of base projects for the repository provided
     */
    public List<ProjectGroup> loadBaseProjects(DatabaseConnection connection) {
        // Offline, only saved versions are used. Online, the in-memory cache is tried first, then
        // the repository, with saved versions as the fallback on IOException. Extension groups are
        // appended last in every case.
        List<ProjectGroup> result = new ArrayList<>();

        if (config.isOffline()) {
            // offline: use the versions saved earlier
            restoreSavedBaseProjects(connection, result);
        } else {
            List<ProjectGroup> forRepo = cachedVersionsByRepo.get(connection);
            if (forRepo != null && !forRepo.isEmpty())
                result.addAll(forRepo);
            else {

                try {
                    connection.installAuthenticator();
                    // Versions of the cuba-global artifact are the single source for all platform
                    // groups; snapshots are requested only when allowed.
                    Set<String> versions = artifactResolver.listVersions(connection, "com.telsaria.cuba", "cuba-global", useCache, allowSnapshots);

                    // Example: with versions 6.1.3, 6.10.2 and 6.1-SNAPSHOT, the 6.1 prefix keeps
                    // 6.1.3 and 6.1-SNAPSHOT but not 6.10.2, because the character after 6.1 there
                    // is a digit.
                    for (String group : VERSION_FEATURES.keySet()) {
                        // As in restoreSavedBaseProjects, a '.' or '-' must follow the group.
                        List<String> groupVersions = versions.stream()
                                .filter(s -> s.startsWith(group + ".") || s.startsWith(group + "-"))
                                .collect(Collectors.toList());

                        log.debug("Found cuba versions: {}", groupVersions);

                        // Reordered by BaseProjectUtils before the groups are built, so order
                        // within a prefix follows that sort and order across prefixes follows the
                        // map.
                        BaseProjectUtils.sortVersions(groupVersions);

                        for (String version : groupVersions) {
                            result.add(createProjectGroup(group, version));
                        }
                    }

                    // A copy is cached, so adding the extension groups to result below does not
                    // leak into the cache.
                    cachedVersionsByRepo.put(connection, new ArrayList<>(result));

                    // Persisted so that restoreSavedBaseProjects can rebuild the same groups when
                    // offline or when listing fails.
                    saveBaseProjects(connection, result, PLATFORM_GROUP);
                } catch (IOException ex) {
                    log.warn("Error loading base projects group {} from the repository: {}", PLATFORM_GROUP, ex.toString());

                    // Only IOException triggers the fallback; any other exception from the
                    // resolver propagates to the caller.
                    restoreSavedBaseProjects(connection, result);
                }
            }
        }

        log.debug("Loaded base projects: {}", result);

        result.addAll(extraBaseProjects);

        return result;
    }

    /**
     * Unlike the online path, this path filters snapshots locally and does not sort: within each
     * prefix, versions follow the HashSet order returned by getSavedGroupVersions.
     */
    private void restoreSavedBaseProjects(DatabaseConnection repoUrl, List<ProjectGroup> result) {
        log.info("Restoring saved base project group {}", PLATFORM_GROUP);

        // Use the versions saved in the base projects file
        Set<String> savedVersions = getSavedGroupVersions(repoUrl, PLATFORM_GROUP);

        for (String group : VERSION_FEATURES.keySet()) {
            for (String version : savedVersions) {
                // Example: 6.4-SNAPSHOT passes only when snapshots are allowed, while 6.4.2 always
                // passes under the 6.4 prefix.
                if ((version.startsWith(group + ".") || version.startsWith(group + "-"))
                        && (!(version.endsWith("-SNAPSHOT")) || allowSnapshots)) {
                    result.add(createProjectGroup(group, version));
                }
            }
        }
    }

    /**
     * True when the version is a known group or starts with one followed by "." or "-".
     */
    public static boolean isBaseProjectVersion(String version) {
        // Example: 6.2 and 6.2.7 return true, but 6.20 returns false, because the character after
        // the prefix must be a dot or a hyphen.
        for (String group : VERSION_FEATURES.keySet()) {
            if (version.equals(group) || version.startsWith(group + ".") || version.startsWith(group + "-"))
                return true;
        }

        return false;
    }

    /**
     * Called from BaseProjectsGroupLoader.onLoad. Each call appends every extension's groups
     * again, and nothing removes earlier entries. An extension that is not a
     * BaseProjectsGroupExtension makes the cast throw ClassCastException.
     */
    final void loadExtensions() {
        List<?> extensions = (List<?>) pluginRegistry.getExtensions(context, "baseProjectsGroup");
        for (Object extension : extensions) {
            List<ProjectGroup> extensionGroups = ((BaseProjectsGroupExtension) extension).getBaseProjectsGroups();
            extraBaseProjects.addAll(extensionGroups);
        }
    }

    /**
     * Builds one platform group. The CubaProject for the version comes first, and each add-on
     * enabled for the prefix is created against it in the order REPORTS, WORKFLOW, FTS, CHARTS,
     * CCPAYMENTS, BPM. group must be a key of VERSION_FEATURES, otherwise the lookup yields null
     * and the contains call throws.
     */
    private ProjectGroup createProjectGroup(String group, String version) {
        List<BaseProject> projects = new ArrayList<>();
        CubaProject cubaProject = new CubaProject(version);
        projects.add(cubaProject);
        if (VERSION_FEATURES.get(group).contains(BaseProjectFeature.REPORTS)) {
            projects.add(new ReportsProject(cubaProject));
        }
        if (VERSION_FEATURES.get(group).contains(BaseProjectFeature.WORKFLOW)) {
            projects.add(new WorkflowProject(cubaProject));
        }
        if (VERSION_FEATURES.get(group).contains(BaseProjectFeature.FTS)) {
            // FtsProject is the only add-on that also receives the version string.
            projects.add(new FtsProject(cubaProject, version));
        }
        if (VERSION_FEATURES.get(group).contains(BaseProjectFeature.CHARTS)) {
            projects.add(new ChartsModule(cubaProject));
        }
        if (VERSION_FEATURES.get(group).contains(BaseProjectFeature.CCPAYMENTS)) {
            projects.add(new CcPaymentsAddon(cubaProject));
        }
        if (VERSION_FEATURES.get(group).contains(BaseProjectFeature.BPM)) {
            projects.add(new BpmAddon(cubaProject));
        }

        String version2 = version;
        // Only version 4.0.0 gets a different platform dependency version; every other version
        // depends on itself.
        if ("4.0.0".equals(version)) {
            version2 = "1.5.1";
        }
        List<PlatformDependency> platformDependencies = Collections.singletonList(new PlatformDependency(version2));
        // The version fills both the second and third parameters here, whereas assignGroup passes
        // the platform version as the third.
        return new ProjectGroup(PLATFORM_GROUP, version, version, projects, platformDependencies, UrlUtils.defaultTemplatesRoot());
    }

    /**
     * Returns null when the descriptor cannot be loaded. Otherwise builds a CustomProject from the
     * root's dependsOn attribute and its module elements.
     */
    @Nullable
    public CustomProject loadAppComponent(Collection<DatabaseConnection> repositories, String group, String artifact, String version) {
        ArtifactDescriptor descriptor = loadArtifactDescriptor(repositories, group, artifact, version);
        if (descriptor == null) {
            log.error("App component descriptor not found: " + group + ":" + artifact + ":" + version);
            return null;
        }
        Document appComponentDescriptor = descriptor.document;

        CustomProject baseProject = new CustomProject();
        // The project name is the last dot-separated segment of the group: a.b.sales becomes
        // sales, and a group without dots is used whole.
        int lastDotIndex = group.lastIndexOf('.');
        if (lastDotIndex < 0)
            baseProject.setName(group);
        else
            baseProject.setName(group.substring(lastDotIndex + 1, group.length()));
        baseProject.setVersion(version);
        baseProject.setUsedLocalMaven(descriptor.usedLocalMaven);

        Element rootEl = appComponentDescriptor.getDocumentElement();
        // DOM getAttribute returns an empty string for a missing attribute, so the blank check
        // also covers an absent attribute.
        String dependsOnValue = rootEl.getAttribute("dependsOn");
        if (StringUtils.isNotBlank(dependsOnValue)) {
            // Splits on a comma plus any whitespace after it: x.core, y.ui gives x.core and y.ui.
            // Whitespace before a comma is kept.
            Pattern splitPattern = Pattern.compile(",\\s*");
            baseProject.getArtifactGroupDependsOn().addAll(Splitter.on(splitPattern).splitToList(dependsOnValue));
        }
        baseProject.setArtifactGroup(group);

        for (Element moduleEl : DomUtil.getChildren(rootEl, "module")) {
            String moduleName = moduleEl.getAttribute("name");
            // Modules without a name are skipped together with their artifacts and properties.
            if (StringUtils.isBlank(moduleName))
                continue;

            // Stays empty when every artifact is a zip or has no name; the module is still added
            // with the empty name.
            String artifactName = "";
            List<Element> artifacts = DomUtil.getChildren(moduleEl, "artifact");
            // The first artifact that is not a zip and has a name wins; later artifacts are
            // ignored.
            for (Element artifactEl : artifacts) {
                String artifactName1 = artifactEl.getAttribute("name");
                if (!"zip".equalsIgnoreCase(artifactEl.getAttribute("ext")) && StringUtils.isNotBlank(artifactName1)) {
                    artifactName = artifactName1;
                    break;
                }
            }
            baseProject.addModule(moduleName, artifactName);

            for (Element propertyEl : DomUtil.getChildren(moduleEl, "property")) {
                String propertyName = propertyEl.getAttribute("name");
                if (StringUtils.isBlank(propertyName)) {
                    continue;
                }
                // A property without a value attribute is applied with an empty string.
                baseProject.applyProperty(moduleName, propertyName, propertyEl.getAttribute("value"));
            }
        }
        return baseProject;
    }

    /**
     * Loads the artifact from the local Maven repository; if it is not there and not offline,
     * downloads it from the repositories. Then reads app-component.xml from the jar.
     */
    @Nullable
    private ArtifactDescriptor loadArtifactDescriptor(Collection<DatabaseConnection> repositories, String group, String artifact, String version) {
        // Returns null in three cases: there is no local copy while offline, the jar has no
        // app-component.xml, or any exception occurs. The exception case includes downloadArtifact
        // finding the artifact in no repository.
        try {
            byte[] bytes;
            boolean usedLocalMaven = true;
            // A local hit leaves usedLocalMaven true; the flag becomes false only when the bytes
            // come from downloadArtifact.
            bytes = artifactResolver.loadLocalArtifact(group, artifact, version, null);

            if (bytes == null && !config.isOffline()) {
                bytes = downloadArtifact(repositories, group, artifact, version);
                usedLocalMaven = false;
            }

            // Reached only when offline, since downloadArtifact throws instead of returning null.
            if (bytes == null) {
                log.error("Artifact " + group + ":" + artifact + ":" + version + " not found in the repository");
                return null;
            }

            Path tmpDir = FileUtils2.tempDir();
            Document appComponentDescriptor = null;
            try {
                // The jar and its unpacked directory are named group_version_artifact inside a
                // fresh temporary directory.
                Path jarFile = tmpDir.resolve(group + "_" + version + "_" + artifact + ".jar");
                Files.write(jarFile, bytes);

                Path jarDir = tmpDir.resolve(group + "_" + version + "_" + artifact);
                Files.createDirectories(jarDir);
                FileUtils2.unzip(jarFile, jarDir);

                // The descriptor is looked up under the group converted to a path: group a.b
                // expects a/b/app-component.xml inside the jar.
                Path componentFile = Paths.get(jarDir.toString(), group.replace('.', '/') + "/app-component.xml");

                if (Files.exists(componentFile)) {
                    appComponentDescriptor = XmlUtils.parse(componentFile);
                }
            } finally {
                // Runs whether unzipping and parsing succeed or throw, so the extracted files are
                // removed before any exception reaches the catch below.
                FileUtils2.deleteDirectory(tmpDir);
            }
            if (appComponentDescriptor == null) {
                log.error("App component descriptor not found in " + group + ":" + artifact + ":" + version);
                return null;
            }

            ArtifactDescriptor desc = new ArtifactDescriptor(this);
            desc.document = appComponentDescriptor;
            desc.usedLocalMaven = usedLocalMaven;
            return desc;
        } catch (Exception ex) {
            // With an event bus the error is posted as a notification; without one it is only
            // logged. Either way the method returns null.
            ProjectEventBus eventBus = context.lookup(ProjectEventBus.class);
            if (eventBus != null) {
                eventBus.post(new ErrorNotification(this, ex, false, true, true, true));
            } else {
                log.error("Cannot load artifact " + group + ":" + artifact + ":" + version, ex);
            }
        }

        return null;
    }

    /**
     * Tries repositories in iteration order and returns the first non-null bytes. A repository
     * that throws is logged at debug level and the next one is tried. If none yields bytes it
     * throws a RuntimeException listing all URLs, so it never returns null.
     */
    @Nonnull
    private byte[] downloadArtifact(Collection<DatabaseConnection> repositoryUrls, String group, String artifact, String version) {
        String classifier = null;
        byte[] bytes = null;

        for(DatabaseConnection connection : repositoryUrls) {
            try {
                bytes = artifactResolver.loadArtifact(connection, group, artifact, version, classifier);

                if(bytes != null)
                    break;

            } catch(Exception ex) {
                log.debug("Cannot get artifact '{}:{}:{}' from repository '{}'. Error log: {}", group, artifact, version, connection.getUrl(), ex.getMessage());
            }
        }

        if (bytes == null)
            throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s' from repositories '%s'", group, artifact, version, UrlUtils.joinUrls(repositoryUrls)));

        return bytes;
    }

    /**
     * Dependencies are resolved before the group is assigned. The group uses the platform version
     * of the app's CubaProject group.
     */
    public void prepareBaseProject(CustomProject baseProject, Project app) {
        resolveBaseProjectDependencies(baseProject, app);

        String platformVersion = app.findProject(CubaProject.class, true)
                .getGroup().getPlatformVersion();

        assignGroup(baseProject, platformVersion);
    }

    /**
     * Keeps an existing group. Otherwise it wraps the project alone in a new group named after
     * itself, with a single platform dependency on platformVersion.
     */
    private void assignGroup(CustomProject baseProject, String platformVersion) {
        ProjectGroup group = baseProject.getGroup();
        if (group != null)
            return;

        List<BaseProject> groupProjects = new ArrayList<>();
        groupProjects.add(baseProject);

        baseProject.setGroup(new ProjectGroup(baseProject.getName(), baseProject.getVersion(),
                platformVersion,
                groupProjects,
                Collections.singletonList(new PlatformDependency(platformVersion)),
                UrlUtils.defaultTemplatesRoot()));
    }

    private void resolveBaseProjectDependencies(CustomProject baseProject, Project app) {
        // Cleared first so that repeated calls rebuild the list instead of accumulating
        // duplicates.
        baseProject.getDependsOn().clear();

        if (baseProject.getArtifactGroupDependsOn().isEmpty()) {
            return;
        }
        // The pom is located by the global module's artifact name, so a project without a
        // GlobalModule gets no dependencies.
        GlobalModule module = baseProject.getModule(GlobalModule.class);
        if (module == null)
            return;

        String pom = null;
        // The first repository that returns a pom wins; failures are logged at debug level and the
        // next repository is tried.
        for(DatabaseConnection connection : app.getRepositories()) {
            try {
                pom = artifactResolver.loadPom(connection,
                        baseProject.getArtifactGroup(), module.getArtifactName(), baseProject.getVersion());

                if(pom != null)
                    break;

            } catch(Exception ex) {
                log.debug("Artifact '{}' not found in '{}' repository", baseProject.getArtifactGroup() + ":" + module.getArtifactName(), connection.getUrl());
            }
        }

        // The on-disk copy is used only when no repository answers. With neither source, the
        // dependency list stays empty.
        if (pom == null) {
            pom = readCachedPom(baseProject, module);
            if (pom == null) {
                log.warn("Unable to load pom.xml for {}", baseProject.getPresentationGav());
                return;
            }
        }

        // Save pom.xml to cache
        cachePom(baseProject, module, pom);

        // The pom's default namespace is bound so that the XPath prefixes match namespaced pom
        // elements.
        Document pomDoc = XmlUtils.parseString(pom);
        String pomNamespace = XmlUtils.defaultNamespace(pomDoc);
        // Each declared group is resolved from the first source that has it: the app's own
        // dependencies, then platform base projects for core packages, then the pom.
        for (String dependsOnGroup : baseProject.getArtifactGroupDependsOn()) {

            // First check for the dependency among the app's own dependencies
            if (addLocalDependency(baseProject, app, dependsOnGroup)) {
                continue;
            }
            // For core artifacts use the base project of the matching platform group
            if (addCubaDependency(baseProject, app, dependsOnGroup)) {
                continue;
            }

            // Selects dependency elements anywhere in the pom whose groupId equals the declared
            // group and whose trimmed artifactId ends with -global.
            List<Element> dependencies = new XPathWrapper("//:dependency[:groupId/text() = $groupId]")
                    .bindDefaultNamespace(pomNamespace)
                    .bindVariable("groupId", dependsOnGroup)
                    .evaluate(pomDoc, Element.class)
                    .stream()
                    .filter(depEl -> {
                        Element artifactEl = DomUtil.getChild(depEl, "artifactId");
                        if (artifactEl == null)
                            return false;
                        return StringUtils.endsWith(StringUtils.trim(DomUtil.getText(artifactEl)), "-global");
                    })
                    .collect(Collectors.toList());

            CustomProject dependsOn = null;
            // Dependencies without a version element are skipped. The first dependency whose app
            // component loads is used, and each failed attempt is handled by loadAppComponent
            // itself.
            for (Element dependency : dependencies) {
                Element versionElement = DomUtil.getChild(dependency, "version");
                if (versionElement == null)
                    continue;
                String version = DomUtil.getText(versionElement);

                String artifactName = DomUtil.getText(DomUtil.getChild(dependency, "artifactId")).trim();
                dependsOn = loadAppComponent(app.getRepositories(), dependsOnGroup, artifactName, version);

                if (dependsOn != null)
                    break;
            }
            if (dependsOn != null) {
                // The dependency's group is built with the value of
                // app.getCubaGradlePluginVersion(), and that dependency's own declared groups are
                // resolved recursively in the same way.
                assignGroup(dependsOn, app.getCubaGradlePluginVersion());
                baseProject.getDependsOn().add(dependsOn);
                if(!dependsOn.getArtifactGroupDependsOn().isEmpty()) {
                    resolveBaseProjectDependencies(dependsOn, app);
                }
            } else {
                log.error("Cannot load base project with component id '" + dependsOnGroup + "'");
            }

        }
    }

    private boolean addCubaDependency(CustomProject baseProject, Project app, String dependsOnGroup) {
        // Only groups listed in BaseProject.corePackages are handled here; any other group returns
        // false, so the caller moves on to the pom.
        if (!BaseProject.corePackages.contains(dependsOnGroup)) {
            return false;
        }

        // The plugin version is checked for null here because it selects the platform group below.
        Checks.requireNonNull(app.getCubaGradlePluginVersion(),
                "Cuba gradle plugin version is null");

        // Goes through loadBaseProjects, so it may contact the repository, and its result includes
        // extension groups. The first group whose version equals the plugin version and holds a
        // project of the declared group supplies the dependency.
        List<ProjectGroup> baseProjects = loadBaseProjects(app.getRepository());
        for (ProjectGroup bpGroup : baseProjects) {
            if (!Objects.equals(bpGroup.getVersion(), app.getCubaGradlePluginVersion())) {
                continue;
            }

            for (BaseProject project : bpGroup.getBaseProjects()) {
                if (Objects.equals(dependsOnGroup, project.getArtifactGroup())) {
                    baseProject.getDependsOn().add(project);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean addLocalDependency(CustomProject baseProject, Project app, String dependsOnGroup) {
        // The first app dependency with the same artifact group is added, and returning true stops
        // further lookup for this group.
        for (BaseProject project : app.getAllDependencies()) {
            if (Objects.equals(dependsOnGroup, project.getArtifactGroup())) {
                baseProject.getDependsOn().add(project);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads cacheRoot/cache/__pom__/group/artifact name/version/pom.xml, the same path cachePom
     * writes, and returns null when the file is absent.
     */
    @Nullable
    public String readCachedPom(CustomProject baseProject, GlobalModule module) {
        Path pomPath = UrlUtils.cacheRoot().resolve(Paths.get("cache", "__pom__", baseProject.getArtifactGroup(), module.getArtifactName(), baseProject.getVersion()))
                .resolve("pom.xml");
        if (Files.exists(pomPath)) {
            return FileUtils2.readString(pomPath);
        }
        return null;
    }

    /**
     * Rewrites the cached pom on every resolution, even when it was just read from this cache. A
     * failure to create the directory is logged, and the write is still attempted.
     */
    protected void cachePom(CustomProject baseProject, GlobalModule module, @Nonnull String pom) {
        Path pomCacheDir = UrlUtils.cacheRoot().resolve(Paths.get("cache", "__pom__", baseProject.getArtifactGroup(), module.getArtifactName(), baseProject.getVersion()));
        try {
            Files.createDirectories(pomCacheDir);
        } catch (IOException ex) {
            log.error("Unable to save pom.xml", ex);
        }
        Path pomPath = pomCacheDir.resolve("pom.xml");
        FileUtils2.writeString(pomPath, pom);
    }

    /**
     * Matches by exact URL string and re-reads the file through getRepositories on every call. The
     * first match is returned, in file order and then default order.
     */
    @Nullable
    public DatabaseConnection findRepositoryByUrl(String url) {
        return getRepositories().stream()
                .filter(r -> Objects.equals(r.getUrl(), url))
                .findFirst().orElse(null);
    }

    /**
     * Reads connections from base-projects xml and adds the default repositories if missing
     */
    public Set<DatabaseConnection> getRepositories() {
        // LinkedHashSet keeps the file's order with the defaults last, and drops duplicates by
        // DatabaseConnection equality.
        Set<DatabaseConnection> repositories = new LinkedHashSet<>();

        Document doc = XmlUtils.parse(UrlUtils.baseProjectsFile(), BASE_PROJECTS_DOC);
        Element root = doc.getDocumentElement();

        List<Element> elements = DomUtil.getChildren(root, "repository");
        for (Element element : elements) {
            // Entries missing either a url or an auth child are skipped, so a saved repository
            // without credentials is not returned.
            Element urlEl = DomUtil.getChild(element, "url");
            if(urlEl == null)
                continue;

            Element authEl = DomUtil.getChild(element, "auth");
            if(authEl == null)
                continue;

            repositories.add(new DatabaseConnection(
                    DomUtil.getText(urlEl),
                    authEl.getAttribute("name"),
                    authEl.getAttribute("password")
            ));
        }

        // Each default repository is added only when no entry already has its URL, so a saved
        // entry for the same URL keeps its saved credentials.
        if(!containsRepositoryUrl(repositories, "https://repo.vendor.example/content/groups/work"))
            repositories.add(new DatabaseConnection("https://repo.vendor.example/content/groups/work", "<repo-user>", "<repo-password>"));

        if(!containsRepositoryUrl(repositories, "https://dl.bintray.com/vendor/main"))
            repositories.add(new DatabaseConnection("https://dl.bintray.com/vendor/main", "", ""));

        return repositories;
    }

    /**
     * Compares URLs only, ignoring credentials.
     */
    public static boolean containsRepositoryUrl(Collection<DatabaseConnection> repositories, String url) {
        return repositories.stream()
                .anyMatch(r -> Objects.equals(r.getUrl(), url));
    }

    /**
     * @return versions of the base project group saved for the repository in base-projects.xml
     */
    public Set<String> getSavedGroupVersions(DatabaseConnection repositoryUrl, String groupName) {
        // Collects versions from every repository entry whose url text equals the connection's
        // URL. The HashSet drops duplicates and keeps no order.
        Set<String> versions = new HashSet<>();

        Document doc = XmlUtils.parse(UrlUtils.baseProjectsFile(), BASE_PROJECTS_DOC);
        Element root = doc.getDocumentElement();

        for (Element repository : DomUtil.getChildren(root, "repository")) {
            Element urlEl = DomUtil.getChild(repository, "url");
            if (urlEl == null)
                continue;
            if (!repositoryUrl.getUrl().equals(DomUtil.getText(urlEl)))
                continue;

            // Group elements carry the version in an attribute. For the platform group, plain
            // version elements holding the version as text are also read.
            for (Element group : DomUtil.getChildren(repository, "group")) {
                String name = group.getAttribute("name");
                if (name.equals(groupName))
                    versions.add(group.getAttribute("version"));
            }

            if (PLATFORM_GROUP.equals(groupName)) {
                for (Element version : DomUtil.getChildren(repository, "version")) {
                    versions.add(DomUtil.getText(version));
                }
            }
        }

        log.debug("Found saved base project group {} versions: {}", groupName, versions);
        return versions;
    }

    /**
     * Removes the repository entry from the base projects file
     */
    public void removeRepository(DatabaseConnection connection) {
        // In read-only mode the file is left untouched.
        if (config.isReadOnly())
            return;

        Path path = UrlUtils.baseProjectsFile();
        Document doc = XmlUtils.parse(path, BASE_PROJECTS_DOC);
        Element root = doc.getDocumentElement();

        Element repository = null;

        // Only the first entry with the same URL is removed, and the file is rewritten only when
        // such an entry is found.
        for (Element repo : DomUtil.getChildren(root, "repository")) {
            Element urlEl = DomUtil.getChild(repo, "url");
            if (urlEl == null)
                continue;

            if (connection.getUrl().equals(DomUtil.getText(urlEl))) {
                repository = repo;
                break;
            }
        }
        if (repository != null) {
            Node parent = repository.getParentNode();
            parent.removeChild(repository);
            FileUtils2.writeString(path, XmlUtils.serialize(root, (Project) null));
        }
    }


    /**
     * Writes the base project groups with the given name for the repository to the base projects file
     */
    public void saveBaseProjects(DatabaseConnection connection, List<ProjectGroup> baseProjectGroups, String groupName) {
        // In read-only mode the write is skipped, so loadBaseProjects still returns results but
        // nothing is persisted.
        if (config.isReadOnly())
            return;

        Path path = UrlUtils.baseProjectsFile();
        Document doc = XmlUtils.parse(path, BASE_PROJECTS_DOC);
        Element root = doc.getDocumentElement();

        Element repository = null;

        // Entries are matched by URL alone, and the first match is updated in place.
        for (Element repo : DomUtil.getChildren(root, "repository")) {
            Element urlEl = DomUtil.getChild(repo, "url");
            if (urlEl == null)
                continue;

            if (connection.getUrl().equals(DomUtil.getText(urlEl))) {
                repository = repo;
                break;
            }
        }

        // A new entry gets url and auth children. An existing entry loses its groups of this name
        // and its old auth, which is replaced with the connection's current credentials.
        if (repository == null) {
            repository = DomUtil.appendChild(root, "repository");
            Element urlEl = DomUtil.appendChild(repository, "url");
            DomUtil.setText(urlEl, connection.getUrl());
            writeAuth(connection, repository);

        } else {
            for (Element baseProjectsGroupEl : DomUtil.getChildren(repository, "group")) {
                String name = baseProjectsGroupEl.getAttribute("name");
                if (groupName.equals(name)) {
                    repository.removeChild(baseProjectsGroupEl);
                }
            }

            Element authEl = DomUtil.getChild(repository, "auth");
            if(authEl != null)
                repository.removeChild(authEl);

            writeAuth(connection, repository);
        }

        // Only groups named groupName are written, each as one group element with a name and a
        // version. From loadBaseProjects, every group built is named PLATFORM_GROUP, so all of
        // them are saved.
        for (ProjectGroup baseProjectGroup : baseProjectGroups) {
            if (!groupName.equals(baseProjectGroup.getName()))
                continue;

            Element group = DomUtil.appendChild(repository, "group");
            group.setAttribute("name", baseProjectGroup.getName());
            group.setAttribute("version", baseProjectGroup.getVersion());
        }

        // The whole document is serialized back, so other repository entries are kept as parsed.
        FileUtils2.writeString(path, XmlUtils.serialize(root, (Project) null));
    }

    /**
     * Stores the user and password as attributes of a new auth child; both callers remove any
     * previous auth first.
     */
    private void writeAuth(DatabaseConnection connection, Element repository) {
        Element auth = DomUtil.appendChild(repository, "auth");
        auth.setAttribute("name", connection.getUser());
        auth.setAttribute("password", connection.getPassword());
    }

    /**
     * Returns the live list, so changes made by callers affect what loadBaseProjects appends.
     */
    public List<ProjectGroup> getExtraBaseProjects() {
        return extraBaseProjects;
    }
}
