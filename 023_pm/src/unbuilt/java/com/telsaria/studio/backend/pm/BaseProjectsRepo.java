/*
 * Builds the lists of platform base-project groups that a project can be based on, and turns
 * published add-on artifacts into project modules. Versions come from an artifact resolver, either
 * from a local repository or a remote one. Results are kept in a per-repository-URL memory cache
 * and saved to a shared XML settings file, which is read back when working offline or when a
 * lookup fails. Extension groups pushed through a registry listener are appended after the
 * platform groups on every load. A module is built from the app-component.xml found in its sources
 * jar. Its dependencies are then resolved recursively through pom.xml files, which are cached on
 * disk.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.plugin.ep.BaseProjectsGroupExtension;
import com.telsaria.studio.common.exceptions.AddOnException;
import com.telsaria.studio.common.ProjectContext;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.backend.maven.ArtifactResolver;
import com.telsaria.studio.backend.plugin.ExtensionRegistry;
import com.telsaria.studio.backend.plugin.ExtensionManager;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.AppDirs;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.Assertions;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.CubaProjectInfo;
import com.telsaria.studio.common.model.base.ProjectModule;
import com.telsaria.studio.common.model.base.ArtifactCoords;
import com.telsaria.studio.common.model.base.PlatformVersionProject;
import com.telsaria.studio.common.model.base.CubaGlobalProject;
import com.telsaria.studio.common.model.base.FtsProject;
import com.telsaria.studio.common.model.base.ReportsProject;
import com.telsaria.studio.common.model.base.WorkflowProject;
import com.telsaria.studio.common.model.base.ChartsProject;
import com.telsaria.studio.common.model.base.CcPaymentsProject;
import com.telsaria.studio.common.model.base.BpmProject;
import com.telsaria.studio.common.model.base.BaseProjectGroup;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseProjectsRepo {

    /**
     * Key in a module's "loaded" properties file that holds the snapshot version last taken from a
     * non-file repository; isArtifactOutdated reads it when the remote flag is set.
     */
    public static final String remoteVersionKey = "remote.artifactVersion";
    /**
     * Key in the same "loaded" properties file that holds the snapshot version found locally; read
     * when the remote flag is false.
     */
    public static final String localVersionKey = "local.artifactVersion";

    /**
     * Name of the child element of a repository entry in the settings file that carries the
     * credentials. loadRepositories skips any entry that lacks it.
     */
    public static final String authTag = "auth";
    public static final String nameAttr = "name";
    public static final String passwordAttr = "password";

    /**
     * Instance logger, named after the runtime class, so a subclass logs under its own name.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Group name given to every platform group built by createBaseProject; it is also the group
     * key under which saveRepositoryGroup and loadSavedGroupVersions store versions.
     */
    public static final String platformGroup = "platform";
    /**
     * Root element name used when the settings file is created from scratch or read back.
     */
    public static final String baseProjectsTag = "base-projects";

    /**
     * Maps each supported version prefix to the optional projects bundled with it. Iteration
     * follows insertion order, so the newest prefix comes first, and that is the order in which
     * version groups appear in loaded lists. A prefix missing here is neither loaded nor reported
     * as supported.
     */
    protected static final Map<String, EnumSet<OptionalProjects>> optionalByVersion = new LinkedHashMap<>();

    private AppSettings settings;
    private ExtensionManager extensionManager;
    private ProjectContext context;
    private ArtifactResolver artifactResolver;
    /**
     * Read once in the constructor and passed to every version lookup, so a later change in
     * settings has no effect on this instance.
     */
    private boolean checkLocal;
    /**
     * Also read only once in the constructor. When false, restoreSavedProjects drops "-SNAPSHOT"
     * versions; for remote lookups the value is passed on to the resolver.
     */
    private boolean includeSnapshots;

    /**
     * Holds the extension groups, refilled on every extension notification, and whatever other
     * loaders add through getExtraBaseProjects.
     */
    private List<BaseProjectGroup> extraBaseProjects = new ArrayList<>();
    /**
     * The groups the last extension notification added to extraBaseProjects.
     */
    private List<BaseProjectGroup> extensionGroups = new ArrayList<>();
    /**
     * Platform groups per repository URL, without the extra groups. A missing key and an empty
     * list both count as a miss and trigger a new lookup.
     */
    private Map<String, List<BaseProjectGroup>> baseProjectsCache = new HashMap<>();

    static {
        // All prefixes currently share the same full set of optional projects; a prefix with a
        // narrower set would simply omit the missing projects from its groups in
        // createBaseProject.
        optionalByVersion.put("6.9", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        optionalByVersion.put("6.8", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        optionalByVersion.put("6.7", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        optionalByVersion.put("6.6", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        optionalByVersion.put("6.5", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        optionalByVersion.put("6.4", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        optionalByVersion.put("6.3", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        optionalByVersion.put("6.2", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        optionalByVersion.put("6.1", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        optionalByVersion.put("6.0", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
        optionalByVersion.put("5.6", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS, OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
    }

    /**
     * Stores the collaborators and takes a snapshot of two flags from settings. It subscribes to
     * "baseProjectsGroup" extension notifications, so the extension groups are rebuilt each time
     * the registry fires for that point.
     */
    public BaseProjectsRepo(AppSettings settings,
                            ExtensionManager extensionManager,
                            ProjectContext context,
                            ArtifactResolver artifactResolver, ExtensionRegistry extensionRegistry) {
        this.settings = settings;
        this.extensionManager = extensionManager;
        this.context = context;
        this.artifactResolver = artifactResolver;

        // Forwarded to the resolver on every version lookup in loadBaseProjectsFor.
        this.checkLocal = settings.isCheckLocal();
        this.includeSnapshots = settings.isIncludeSnapshots();

        // Method reference to collectExtensionGroups, which refills extraBaseProjects with the
        // current extension groups.
        extensionRegistry.addListener("baseProjectsGroup", this::collectExtensionGroups);
    }

    /**
     * Empty lifecycle hook; all wiring happens in the constructor.
     */
    @PostConstruct
    public void init() {
    }

    /**
     * Loads the groups without project info, which takes the findVersions branch of
     * loadBaseProjectsFor rather than the remote-only lookup.
     */
    public List<BaseProjectGroup> loadBaseProjects(Repository cubaRepo) {
        return loadBaseProjectsFor(null, cubaRepo);
    }

    /**
     * Returns the platform groups for the repository, followed by the extra groups. Offline, they
     * are rebuilt from saved versions. Online, the memory cache is used when it is non-empty.
     * Otherwise the resolver is queried, and the result is cached and saved. A fresh list is
     * returned each call, but the group objects in it are shared with the cache.
     */
    public List<BaseProjectGroup> loadBaseProjectsFor(@Nullable CubaProjectInfo projectInfo, Repository cubaRepo) {
        List<BaseProjectGroup> groups = new ArrayList<>();

        // Offline mode never touches the resolver or the memory cache and relies only on what
        // saveRepositoryGroup wrote earlier.
        if (settings.isOffline()) {
            restoreSavedProjects(cubaRepo, groups);
        } else {
            // Keyed by URL, so two Repository objects with the same URL share a cache entry even
            // if their credentials differ.
            List<BaseProjectGroup> cachedGroups = baseProjectsCache.get(cubaRepo.getUrl());
            if (cachedGroups == null || cachedGroups.isEmpty()) {
                try {
                    Set<String> versions;

                    // A project whose info says it is not served from local Maven is looked up
                    // with the remote-only resolver call. A null projectInfo, as passed by
                    // loadBaseProjects, goes to the general findVersions call.
                    if (projectInfo != null && !projectInfo.isMavenLocal()) {
                        if (settings.isOffline()) {
                            return groups;
                        }

                        versions = artifactResolver.findRemoteVersions(cubaRepo, "com.telsaria.cuba", "cuba-global", checkLocal, includeSnapshots);
                    } else {
                        versions = artifactResolver.findVersions(cubaRepo, "com.telsaria.cuba", "cuba-global", checkLocal, includeSnapshots);
                    }

                    // Groups are emitted prefix by prefix in map order, and versions are sorted
                    // within each prefix.
                    for (String group : optionalByVersion.keySet()) {
                        // A version belongs to a prefix only if the prefix is followed by "." or
                        // "-". For "6.9", both "6.9.1" and "6.9-SNAPSHOT" match, but "6.90" does
                        // not, and a bare "6.9" is not matched either.
                        List<String> praversions = versions.stream()
                                .filter(v -> v.startsWith(group + ".") || v.startsWith(group + "-"))
                                .collect(Collectors.toList());
                        logger.debug("Found cuba versions: {}", praversions);

                        VersionChecks.sortVersions(praversions);

                        for (String version : praversions) {
                            groups.add(createBaseProject(group, version));
                        }
                    }

                    // A copy is cached before the extra groups are appended below, so extension
                    // groups never enter the cache and are re-added fresh on each call.
                    baseProjectsCache.put(cubaRepo.getUrl(), new ArrayList<>(groups));
                    // Saves the platform versions just found for this repository, so that offline
                    // runs or a later IOException can rebuild them through restoreSavedProjects.
                    saveRepositoryGroup(cubaRepo, groups, platformGroup);

                } catch (IOException e) {
                    // Only IOException falls back to saved versions; any other exception from the
                    // resolver leaves this method.
                    logger.warn("Error loading base projects group {} from the repository: {}", platformGroup, e.toString());

                    restoreSavedProjects(cubaRepo, groups);
                }
            } else {
                // Cache hit: the cached list is left untouched, because only its elements are
                // copied into the new result.
                groups.addAll(cachedGroups);
            }
        }

        logger.debug("Loaded base projects: {}", groups);

        // Appended on every path, including the offline and fallback paths, so callers always see
        // extension groups after the platform ones.
        groups.addAll(extraBaseProjects);

        return groups;
    }

    /**
     * Rebuilds platform groups from the versions saved for this repository, using the same prefix
     * rule as the online path. Versions that match no known prefix are ignored. Unlike the online
     * path, nothing is sorted here, so within a prefix the order follows the set returned by
     * loadSavedGroupVersions.
     */
    private void restoreSavedProjects(Repository cubaRepo, List<BaseProjectGroup> groups) {
        logger.info("Restoring saved base project group {}", platformGroup);

        Set<String> versions = loadSavedGroupVersions(cubaRepo, platformGroup);

        for (String group : optionalByVersion.keySet()) {
            for (String v : versions) {
                if (v.startsWith(group + ".") || v.startsWith(group + "-")) {
                    // Snapshots are filtered here by the instance flag; online, that filtering is
                    // left to the resolver.
                    if (v.endsWith("-SNAPSHOT") && !includeSnapshots) {
                        continue;
                    }

                    groups.add(createBaseProject(group, v));
                }
            }
        }
    }

    /**
     * True when the version equals a known prefix or extends it after "." or "-". For example,
     * "6.9" and "6.9.2" pass, while "6.10" and "7.0" fail.
     */
    public static boolean isSupportedVersion(String version) {
        for (String group : optionalByVersion.keySet()) {
            if (version.equals(group) || version.startsWith(group + ".") || version.startsWith(group + "-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the previous batch of extension groups in extraBaseProjects while keeping entries
     * other code added there. The old batch is removed by equality, the current extensions are
     * asked again, and the new batch is appended and remembered in extensionGroups for the next
     * swap.
     */
    private void collectExtensionGroups() {
        List<BaseProjectsGroupExtension> extensions = extensionManager.getExtensions(context, "baseProjectsGroup");
        // Has to run before extensionGroups is cleared, otherwise the old batch could not be found
        // and would pile up in extraBaseProjects.
        extraBaseProjects.removeAll(extensionGroups);
        extensionGroups.clear();
        for (BaseProjectsGroupExtension extension : extensions) {
            List<BaseProjectGroup> groups = extension.getBaseProjectsGroups();
            extensionGroups.addAll(groups);
        }
        extraBaseProjects.addAll(extensionGroups);
    }

    /**
     * Builds one platform group for a concrete version. The global project comes first, and each
     * optional project enabled for the prefix wraps it, in a fixed order: reports, workflow,
     * full-text search, charts, payments and BPM. The group's name is always the platform group
     * name.
     */
    private BaseProjectGroup createBaseProject(String group, String version) {

        List<BaseProject> projects = new ArrayList<>();

        // Every optional project receives this instance, so they all refer to the same global
        // project of this version.
        CubaGlobalProject globalProject = new CubaGlobalProject(version);
        projects.add(globalProject);

        // The prefix must be a key of optionalByVersion; callers only pass keys taken from that
        // map.
        if (optionalByVersion.get(group).contains(OptionalProjects.REPORTS))
            projects.add(new ReportsProject(globalProject));

        if (optionalByVersion.get(group).contains(OptionalProjects.WORKFLOW))
            projects.add(new WorkflowProject(globalProject));

        if (optionalByVersion.get(group).contains(OptionalProjects.FTS))
            projects.add(new FtsProject(globalProject, version));

        if (optionalByVersion.get(group).contains(OptionalProjects.CHARTS))
            projects.add(new ChartsProject(globalProject));

        if (optionalByVersion.get(group).contains(OptionalProjects.CCPAYMENTS))
            projects.add(new CcPaymentsProject(globalProject));

        if (optionalByVersion.get(group).contains(OptionalProjects.BPM))
            projects.add(new BpmProject(globalProject));

        // The platform version equals the group version, except for exactly "4.0.0", which is
        // replaced with a fixed value.
        String v41 = "4.0.0".equals(version) ? "1.5.1" : version;

        List<PlatformVersionProject> platformVersions = Collections.singletonList(
                new PlatformVersionProject(v41)
        );

        // The version is passed twice, for the group's version and for its platform version field,
        // and the default application location is used as the group's location.
        return new BaseProjectGroup(
                platformGroup, version,
                version,
                projects,
                platformVersions,
                AppDirs.getDefaultLocation()
        );
    }

    /**
     * Builds a module model from the app-component.xml inside the artifact's sources. It fills in
     * name, version, whether local Maven supplied the sources, the artifact groups it depends on,
     * and the modules with their main artifact names and properties. Dependencies are only names
     * at this stage; resolveDependsOn turns them into projects later.
     */
    public ProjectModule buildBaseProject(Collection<Repository> repositories,
                                          String artifactGroup, String artifactName, String artifactVersion) {

        // Throws BaseProjectException if neither the cache nor the sources yield a descriptor, so
        // the rest of this method always has a document.
        ArtifactDescriptor descriptor = resolveArtifactDescriptor(repositories, artifactGroup, artifactName, artifactVersion);
        Document appComponent = descriptor.document;

        ProjectModule projectModule = new ProjectModule();

        // The module name is the last dot-separated segment of the artifact group: "a.b.c" gives
        // "c", and a group without dots is used as it is.
        int idx = artifactGroup.lastIndexOf('.');
        if (idx < 0) {
            projectModule.setName(artifactGroup);
        } else {
            projectModule.setName(artifactGroup.substring(idx + 1, artifactGroup.length()));
        }

        projectModule.setVersion(artifactVersion);
        projectModule.setUsedLocalMaven(descriptor.usedLocalMaven);

        Element rootElement = appComponent.getDocumentElement();

        // getAttribute returns an empty string for a missing attribute, which the blank check
        // treats as having no dependencies.
        String dependsOn = rootElement.getAttribute("dependsOn");
        if (StringUtils.isNotBlank(dependsOn)) {
            // Splits on a comma followed by optional whitespace: "x, y,z" gives ["x", "y", "z"].
            // Whitespace before a comma is kept.
            List<String> split = Splitter.on(Pattern.compile(",\\s*")).splitToList(dependsOn);
            projectModule.getArtifactGroupDependsOn().addAll(split);
        }

        projectModule.setArtifactGroup(artifactGroup);

        // Only direct "module" children are read; one without a name is skipped together with its
        // artifacts and properties.
        List<Element> moduleElements = DomUtil.getChildren(rootElement, "module");
        for (Element mElement : moduleElements) {

            String name = mElement.getAttribute("name");
            if (StringUtils.isBlank(name)) {
                continue;
            }

            // Stays empty when a module lists no artifact, or only zip or unnamed ones; the module
            // is still added with this empty name.
            String mainArtifactName = "";
            List<Element> artifactElements = DomUtil.getChildren(mElement, "artifact");
            for (Element aElement : artifactElements) {
                String aName = aElement.getAttribute("name");
                String aExt = aElement.getAttribute("ext");

                // The first named artifact whose extension is not "zip" (compared without case) is
                // the main one, so the order of artifact elements matters.
                if (!"zip".equalsIgnoreCase(aExt) && StringUtils.isNotBlank(aName)) {
                    mainArtifactName = aName;
                    break;
                }
            }

            projectModule.addModule(name, mainArtifactName);

            // Properties without a name are skipped; a missing value attribute is stored as an
            // empty string.
            List<Element> propertyElements = DomUtil.getChildren(mElement, "property");
            for (Element pElement : propertyElements) {
                String pName = pElement.getAttribute("name");
                if (StringUtils.isBlank(pName)) {
                    continue;
                }

                projectModule.setModuleProperty(name, pName, pElement.getAttribute("value"));
            }
        }

        return projectModule;
    }

    /**
     * Finds the app-component descriptor for an artifact. A cached, already-extracted copy is used
     * when its "loaded" marker exists and, for snapshots, is not outdated. Otherwise the sources
     * jar is read from local Maven or downloaded, unzipped into a temporary directory and parsed.
     * Every failure, including those of its own checks, is rethrown as BaseProjectException
     * carrying the original message.
     */
    @SneakyThrows
    private ArtifactDescriptor resolveArtifactDescriptor(Collection<Repository> repositories,
                                                         String artifactGroup, String artifactName, String artifactVersion) {

        try {
            // Counts as a snapshot only when "-SNAPSHOT" appears after the first character, for
            // example "1.0-SNAPSHOT".
            boolean isSnapshot = artifactVersion.indexOf("-SNAPSHOT") > 0;

            ArtifactSource artifactSource = new ArtifactSource();
            if (isSnapshot) {
                // Only snapshots look up their concrete version and repository. For other versions
                // the source stays empty, so repository is null and every repository is tried on
                // download.
                artifactSource = findArtifactSource(repositories, artifactGroup, artifactName, artifactVersion);
            }

            // Cached sources live under home/cache/<group>/<version>/<name>, and the marker file
            // is "loaded" inside that directory.
            Path cache = AppDirs.getHomeDir().resolve("cache");

            Path sourceDir = cache.resolve(artifactGroup).resolve(artifactVersion).resolve(artifactName);

            Path loadedFile = Paths.get(sourceDir.toString(), "loaded");

            // Offline without a cached copy, the artifact has to exist in local Maven; failing
            // early gives a clearer message than the later "not found in the repository".
            if (settings.isOffline() && !Files.exists(loadedFile)) {
                String localVersion = artifactResolver.findLocalVersion(artifactGroup, artifactName, artifactVersion);

                if (localVersion == null) {
                    throw new BaseProjectException("Artifact '" + artifactGroup + ":" + artifactName + ":" +
                            artifactVersion + "' not found in local repository");
                }
            }

            // Non-snapshots reuse the cache whenever it exists. Snapshots reuse it only when the
            // marker's stored version is not older than the version just found.
            if (Files.isDirectory(sourceDir) && Files.exists(loadedFile)
                    && (!isSnapshot || !isArtifactOutdated(loadedFile, artifactSource.version, artifactSource.remote))) {
                logger.debug("Sources exist: " + loadedFile);

                // The descriptor path mirrors the group as folders: group "a.b" maps to
                // "a/b/app-component.xml". If it is missing, control falls through to a fresh read
                // of the sources.
                Path appComponentFile = sourceDir.resolve(artifactGroup.replace('.', '/') +
                        "/app-component.xml");

                if (Files.exists(appComponentFile)) {
                    ArtifactDescriptor descriptor = new ArtifactDescriptor(this);
                    descriptor.document = XmlUtils.readDocument(appComponentFile);
                    descriptor.usedLocalMaven = false;
                    return descriptor;
                }
            }

            boolean localMaven;
            byte[] sources;

            // Local Maven is tried first, even online, and the "sources" classifier is used for
            // the download below.
            sources = artifactResolver.readLocalSources(artifactGroup, artifactName, artifactVersion, null);
            localMaven = true;
            // Offline, no download is tried, so a missing local jar ends in the "not found"
            // exception below.
            if (sources == null && !settings.isOffline()) {
                sources = downloadArtifact(artifactSource.repository, repositories, true, artifactGroup,
                        artifactName, artifactVersion, "sources", null);
                localMaven = false;
            }

            if (sources == null) {
                throw new BaseProjectException("Artifact " + artifactGroup + ":" + artifactName + ":" +
                        artifactVersion + " not found in the repository");
            }

            // The jar is written to disk because it is unzipped from a file; the temporary
            // directory only lives for this block.
            Path tempPath = FileUtils.createTempDir();
            Document appComponent = null;
            try {
                Path tempJarFile = tempPath.resolve(artifactGroup + "_" + artifactVersion + "_" + artifactName + ".jar");
                Files.write(tempJarFile, sources);

                Path sourcesFile = tempPath.resolve(artifactGroup + "_" + artifactVersion + "_" + artifactName);
                Files.createDirectories(sourcesFile);

                // The file names include group, version and name, so different artifacts never
                // collide inside the temporary directory.
                FileUtils.unzip(tempJarFile, sourcesFile);

                Path tmpAppComponentFile = Paths.get(sourcesFile.toString(), artifactGroup.replace('.', '/') + "/app-component.xml");

                if (Files.exists(tmpAppComponentFile)) {
                    appComponent = XmlUtils.readDocument(tmpAppComponentFile);
                }
            } finally {
                // Runs even when writing, unzipping or parsing fails, so no temporary files
                // remain.
                FileUtils.deleteTempDir(tempPath);
            }

            // A jar without the descriptor at the expected path ends here rather than yielding an
            // empty module.
            if (appComponent == null) {
                throw new BaseProjectException("App component descriptor not found in " + artifactGroup + ":" +
                        artifactName + ":" + artifactVersion);
            }

            ArtifactDescriptor descriptor = new ArtifactDescriptor(this);
            descriptor.document = appComponent;
            descriptor.usedLocalMaven = localMaven;
            return descriptor;
        } catch (Exception e) {
            // Wraps the exception while keeping its message, so callers of buildBaseProject see
            // BaseProjectException for every failure.
            throw new BaseProjectException(e.getMessage(), e);
        }
    }

    /**
     * Downloads one artifact file. When a repository is given, only that one is asked and its
     * exceptions propagate. Otherwise each repository is tried in iteration order, and
     * per-repository failures are logged at debug level and skipped. No result at all raises
     * FileNotFoundException, so the return value is never null.
     */
    @Nonnull
    @SneakyThrows
    public byte[] downloadArtifact(@Nullable Repository repository,
                                   Collection<Repository> repositories,
                                   boolean checkLocal,
                                   String artifactGroup, String artifactName, String artifactVersion,
                                   @Nullable String classifier, @Nullable String extension) {
        byte[] bytes = null;
        // The checkLocal parameter is used here, not the field of the same name.
        if (repository == null) {
            for (Repository repo : repositories) {
                try {
                    bytes = artifactResolver.download(repo, artifactGroup, artifactName, artifactVersion,
                            classifier, extension, checkLocal);
                    if (bytes != null)
                        break;
                } catch (Exception e) {
                    logger.debug("Artifact '{}' not found in '{}' repository", artifactGroup + ":" + artifactName, repo.getUrl());
                }
            }
        } else {
            bytes = artifactResolver.download(repository, artifactGroup, artifactName, artifactVersion,
                    classifier, extension, checkLocal);
        }

        // The message lists the whole collection, even when a single repository was asked.
        if (bytes == null) {
            throw new FileNotFoundException("Artifact " + artifactGroup + ":" + artifactName + ":" +
                    artifactVersion + " not found in the repositories:" + AppDirs.formatRepositories(repositories));
        }
        return bytes;
    }

    /**
     * Decides whether a cached snapshot needs refreshing by comparing the stored version with the
     * newly found one. Offline with no version found, it keeps the cache. Otherwise a missing file
     * or no version found means outdated.
     */
    public boolean isArtifactOutdated(Path loadedFile, String remoteVersion, boolean remote) {
        // Checked first, so offline mode never discards a cache just because no newer version
        // could be found.
        if (settings.isOffline() && StringUtils.isBlank(remoteVersion)) {
            return false;
        }

        if (!Files.exists(loadedFile) || StringUtils.isBlank(remoteVersion)) {
            return true;
        } else {
            // A read error is only logged; the properties then stay empty, the stored version is
            // null, and the result is outdated.
            Properties properties = new Properties();
            try (InputStream fis = new FileInputStream(loadedFile.toFile())) {
                properties.load(fis);
            } catch (IOException e) {
                logger.error("Error reading file " + loadedFile, e);
            }

            String version;
            if (remote) {
                version = properties.getProperty(remoteVersionKey);
            } else {
                version = properties.getProperty(localVersionKey);
            }

            // Plain string comparison: a stored "1.2" against a found "1.3" is outdated, and an
            // equal or greater stored value is not.
            return StringUtils.isBlank(version) || version.compareTo(remoteVersion) < 0;
        }
    }

    /**
     * Resolves the module's dependencies, makes sure the module has a group, and then sets its
     * platform version to the highest version that its pom files, and those of its dependent
     * modules, declare for dependencies that are not modules. The order matters:
     * collectPomVersions walks the dependsOn list that resolveDependsOn has just rebuilt.
     */
    public void resolveCubaVersion(ProjectModule project,
                                   CubaProjectInfo baseProjectInfo,
                                   List<Repository> repositories) {

        resolveDependsOn(project, baseProjectInfo, repositories);
        ensureBaseProjectGroup(project,
                baseProjectInfo.getCubaProject().getGroup().getPlatformVersion()
        );

        // Ordered by VersionComparator, so last() is the highest version under that comparator,
        // and duplicates collapse.
        TreeSet<String> versions = new TreeSet<>(new VersionComparator());
        collectPomVersions(repositories, project, versions);

        // Set to null when no pom declared a version.
        project.setCubaVersion(versions.isEmpty() ? null : versions.last());
    }

    /**
     * Collects the version of every "-global" dependency whose group matches a non-module
     * dependency of this module, and recurses into module dependencies. A module without
     * coordinates is skipped together with its subtree.
     */
    private void collectPomVersions(List<Repository> repositories, ProjectModule project,
                                    Collection<String> versions) {
        ArtifactCoords coords = project.findByType(ArtifactCoords.class);
        if (coords == null) return;

        // Parsed lazily and only once per module, so a module whose dependencies are all modules
        // never loads its own pom.
        Document pom = null;
        for (BaseProject dependency : project.getDependsOn()) {
            if (dependency instanceof ProjectModule) {
                collectPomVersions(repositories, (ProjectModule) dependency, versions);
            } else {
                // If the pom cannot be loaded, the method returns, so later dependencies of this
                // module, including module ones, are not visited.
                if (pom == null) {
                    String pomXml = loadPomFromRepos(repositories, project, coords);
                    if (pomXml == null) {
                        logger.warn("Unable to load pom.xml for {}", project.getPresentationGav());
                        return;
                    }
                    pom = XmlUtils.parseDocument(pomXml);
                }

                String ns = XmlUtils.getNamespace(pom);
                List<Element> dependencyNodes = findDependencyElements(pom, ns, dependency.getArtifactGroup());
                for (Element dependencyNode : dependencyNodes) {
                    Element versionElement = DomUtil.getChild(dependencyNode, "version");
                    if (versionElement == null) continue;
                    versions.add(DomUtil.getText(versionElement));
                }
            }
        }
    }

    /**
     * Gives a module that has no group a group of its own, holding only that module, with the
     * given version as its platform version. Existing groups are left untouched.
     */
    private void ensureBaseProjectGroup(ProjectModule project, String cubaVersion) {
        if (project.getGroup() != null) return;

        List<BaseProject> projects = new ArrayList<>();
        projects.add(project);
        project.setGroup(
                new BaseProjectGroup(project.getName(), project.getVersion(),
                        cubaVersion, projects,
                        Collections.singletonList(new PlatformVersionProject(cubaVersion)),
                        AppDirs.getDefaultLocation()
                ));
    }

    /**
     * Returns the module's pom text. A cached, non-snapshot pom is returned at once. Otherwise
     * each repository is tried in order, the cached text is the fallback, and whatever was found
     * is written back to the cache. The result is null only when neither cache nor download gives
     * anything.
     */
    private String loadPomFromRepos(List<Repository> repositories, ProjectModule project, ArtifactCoords coords) {
        String pom = readCachedPom(project, coords);
        // A blank cached pom counts as missing; snapshot poms are always downloaded again because
        // their content can change under the same version.
        if (StringUtils.isNotBlank(pom) && !VersionChecks.isSnapshot(project.getVersion())) {
            return pom;
        }

        String newPom = null;
        for (Repository repository : repositories) {
            try {
                newPom = artifactResolver.downloadPom(repository, project.getArtifactGroup(),
                        coords.getArtifactName(), project.getVersion());
                if (newPom != null) {
                    break;
                }
            } catch (Exception e) {
                logger.debug("Artifact '{}' not found in '{}' repository",
                        project.getArtifactGroup() + ":" + coords.getArtifactName(), repository.getUrl());
            }
        }
        // When every download fails, a stale cached pom is used instead of nothing.
        if (newPom == null) {
            newPom = pom;
        }

        // Writes the cache again even when the text came from the cache.
        if (newPom != null) {
            cachePom(project, coords, newPom);
        }
        return newPom;
    }

    /**
     * Rebuilds the dependsOn list of a module from its declared dependency groups. Each group is
     * matched in turn against the project's own base projects, then the bundled platform projects,
     * and finally the "-global" dependencies in the module's pom. A module built from the pom is
     * given a group and resolved recursively.
     */
    private void resolveDependsOn(ProjectModule project,
                                  CubaProjectInfo baseProjectInfo,
                                  List<Repository> repositories) {
        // Cleared first, so calling this again does not duplicate entries.
        project.getDependsOn().clear();

        if (project.getArtifactGroupDependsOn().isEmpty()) {
            return;
        }

        ArtifactCoords coords = project.findByType(ArtifactCoords.class);
        if (coords == null) return;

        String pom = loadPomFromRepos(repositories, project, coords);
        if (pom == null) {
            logger.warn("Unable to load pom.xml for {}", project.getPresentationGav());
            return;
        }

        Document document = XmlUtils.parseDocument(pom);
        String ns = XmlUtils.getNamespace(document);

        for (String dependsOnGroupName : project.getArtifactGroupDependsOn()) {
            // Short-circuit order: a project's own base project takes precedence over a bundled
            // one, and both skip the pom lookup.
            if (addLocalDependency(project, baseProjectInfo, dependsOnGroupName) ||
                    addBundledDependency(project, baseProjectInfo, dependsOnGroupName)) {
                continue;
            }

            // Only "-global" dependencies of the declared group count; see findDependencyElements.
            List<Element> dependencyNodes = findDependencyElements(document, ns, dependsOnGroupName);

            ProjectModule dependency = null;
            // The first matching dependency node that builds wins; a build failure moves on to the
            // next node. If none builds, the dependency stays null and an error is logged below.
            for (Element dependencyNode : dependencyNodes) {
                Element version = DomUtil.getChild(dependencyNode, "version");
                if (version == null) continue;

                String cubaVersion = DomUtil.getText(version);
                Element artifactId = DomUtil.getChild(dependencyNode, "artifactId");
                String artifact = DomUtil.getText(artifactId).trim();

                try {
                    dependency = buildBaseProject(repositories, dependsOnGroupName, artifact, cubaVersion);
                    break;
                } catch (BaseProjectException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            // Dependencies built from a pom get a group whose platform version is the project's
            // Gradle plugin version.
            if (dependency != null) {
                ensureBaseProjectGroup(dependency, baseProjectInfo.getCubaGradlePluginVersion());
                project.getDependsOn().add(dependency);
                if (!dependency.getArtifactGroupDependsOn().isEmpty()) {
                    // Recursion only happens when the dependency declares groups of its own. A
                    // cycle between groups is not detected here.
                    resolveDependsOn(dependency, baseProjectInfo, repositories);
                }
            } else {
                logger.error("Cannot load base project with component id '" + dependsOnGroupName + "'");
            }
        }
    }

    /**
     * Returns the pom's dependency elements whose groupId text equals the given group and whose
     * trimmed artifactId ends with "-global". For group "g", a dependency g:x-global is kept and
     * g:x-core is dropped.
     */
    private List<Element> findDependencyElements(Document pom, String ns, String dependsOnGroupName) {
        // The pom's own namespace is bound as the default so the ":" prefixed names match
        // namespaced poms. The group is passed as an XPath variable rather than pasted into the
        // expression.
        return new XPathWrapper("//:dependency[:groupId/text() = $groupId]")
                .bindDefaultNamespace(ns)
                .bindVariable("groupId", dependsOnGroupName)
                .evaluate(pom, Element.class)
                .stream()
                .filter(item -> {
                    Element artifactIdEl = DomUtil.getChild(item, "artifactId");
                    if (artifactIdEl == null) return false;
                    String artifactId = StringUtils.trim(DomUtil.getText(artifactIdEl));
                    return StringUtils.endsWith(artifactId, "-global");
                })
                .collect(Collectors.toList());
    }

    /**
     * Adds a bundled platform project for a group listed in BaseProject.globalGroups. The platform
     * groups are loaded for the project's repository, the one whose version equals the Gradle
     * plugin version is selected, and its first project with that artifact group is added. Returns
     * false when the group is not global or nothing matches.
     */
    private boolean addBundledDependency(ProjectModule project, CubaProjectInfo baseProjectInfo, String dependsOnGroupName) {
        if (!BaseProject.globalGroups.contains(dependsOnGroupName)) {
            return false;
        }

        // The plugin version is the key used to select the group below, so it has to be present
        // before any loading starts.
        Assertions.notNull(baseProjectInfo.getCubaGradlePluginVersion(), "Cuba gradle plugin version is null");
        List<BaseProjectGroup> baseProjectGroups = loadBaseProjectsFor(
                baseProjectInfo,
                baseProjectInfo.getCubaRepositoryNN()
        );

        // loadBaseProjectsFor also appends extra groups, so an extension group with a matching
        // version can supply the dependency too.
        for (BaseProjectGroup group : baseProjectGroups) {
            if (!Objects.equals(group.getVersion(), baseProjectInfo.getCubaGradlePluginVersion())) {
                continue;
            }
            for (BaseProject dependency : group.getBaseProjects()) {
                if (Objects.equals(dependsOnGroupName, dependency.getArtifactGroup())) {
                    project.getDependsOn().add(dependency);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the project's own base project whose artifact group matches, taking the first match.
     * Returns false if there is none.
     */
    private boolean addLocalDependency(ProjectModule project, CubaProjectInfo baseProjectInfo, String dependsOnGroupName) {
        for (BaseProject gp : baseProjectInfo.getOwnBaseProjects()) {
            if (Objects.equals(dependsOnGroupName, gp.getArtifactGroup())) {
                project.getDependsOn().add(gp);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the pom cached for this module under
     * home/cache/__pom__/<group>/<artifact>/<version>/pom.xml; returns null if that file does not
     * exist.
     */
    @Nullable
    public String readCachedPom(ProjectModule dependency, ArtifactCoords coords) {
        Path rootPath = AppDirs.getHomeDir()
                .resolve(Paths.get("cache", "__pom__", dependency.getArtifactGroup(),
                        coords.getArtifactName(), dependency.getVersion()));
        Path pomPath = rootPath.resolve("pom.xml");
        if (Files.exists(pomPath)) {
            return FileUtils.readString(pomPath);
        }
        return null;
    }

    /**
     * Writes the pom to the same path that readCachedPom reads. A failure to create the directory
     * is only logged, and the write is still attempted afterwards.
     */
    protected void cachePom(ProjectModule dependency, ArtifactCoords coords, @Nonnull String pom) {
        Path rootPath = AppDirs.getHomeDir()
                .resolve(Paths.get("cache", "__pom__", dependency.getArtifactGroup(),
                        coords.getArtifactName(), dependency.getVersion()));
        try {
            Files.createDirectories(rootPath);
        } catch (IOException e) {
            logger.error("Unable to save pom.xml", e);
        }
        Path pomPath = rootPath.resolve("pom.xml");
        FileUtils.writeString(pomPath, pom);
    }

    /**
     * Re-reads the settings file on every call and returns the first repository with an equal URL,
     * or null.
     */
    @Nullable
    public Repository findRepositoryByUrl(String url) {
        return loadRepositories().stream()
                .filter(r -> Objects.equals(r.getUrl(), url))
                .findFirst().orElse(null);
    }

    /**
     * Reads the repositories stored in the settings file, in file order, and then appends two
     * default repositories when their URLs are not yet present. Entries without a url or an auth
     * child are skipped.
     */
    public Set<Repository> loadRepositories() {
        Set<Repository> repositories = new LinkedHashSet<>();

        Document doc = XmlUtils.readOrCreateDocument(AppDirs.getBaseProjectsFile(), baseProjectsTag);
        Element rootElement = doc.getDocumentElement();

        List<Element> repoChildren = DomUtil.getChildren(rootElement, "repository");
        for (Element repoEl : repoChildren) {

            Element child = DomUtil.getChild(repoEl, "url");
            if (child == null) continue;

            String url = DomUtil.getText(child);

            // An entry without credentials is dropped entirely, not loaded with empty credentials.
            Element auth = DomUtil.getChild(repoEl, authTag);
            if (auth == null) continue;

            String name = auth.getAttribute(nameAttr);
            String password = auth.getAttribute(passwordAttr);

            repositories.add(new Repository(url, name, password));
        }

        // Defaults are added by URL check, so a stored entry with the same URL, whatever its
        // credentials, takes the place of the default.
        if (!containsRepositoryUrl(repositories, "https://repo.example/content/groups/work")) {
            repositories.add(new Repository("https://repo.example/content/groups/work", "repo-user", "<repository-password>"));
        }

        if (!containsRepositoryUrl(repositories, "https://dl.bintray.com/example-org/main")) {
            repositories.add(new Repository("https://dl.bintray.com/example-org/main", "", ""));
        }

        return repositories;
    }

    /**
     * Compares URLs only; null URLs compare equal through Objects.equals.
     */
    public static boolean containsRepositoryUrl(Collection<Repository> repositories, String url) {
        return repositories.stream().anyMatch(it -> Objects.equals(it.getUrl(), url));
    }

    /**
     * Returns the versions stored for a group under every repository entry with the given URL.
     * Versions come from "group" elements whose name matches. For the platform group, plain
     * "version" children are read as well. The result is an unordered set.
     */
    public Set<String> loadSavedGroupVersions(Repository repository, String group) {
        Set<String> versions = new HashSet<>();

        Document doc = XmlUtils.readOrCreateDocument(AppDirs.getBaseProjectsFile(), baseProjectsTag);
        Element rootElement = doc.getDocumentElement();

        List<Element> repoChildren = DomUtil.getChildren(rootElement, "repository");
        for (Element repoEl : repoChildren) {

            Element child = DomUtil.getChild(repoEl, "url");
            if (child == null) continue;

            String url = DomUtil.getText(child);

            // Every matching entry contributes, so duplicate entries for the same URL are merged.
            if (repository.getUrl().equals(url)) {
                List<Element> groupChildren = DomUtil.getChildren(repoEl, "group");
                for (Element groupEl : groupChildren) {
                    String name = groupEl.getAttribute(nameAttr);
                    if (name.equals(group)) {
                        String version = groupEl.getAttribute("version");
                        versions.add(version);
                    }
                }

                // Reads "version" children for the platform group, a layout that
                // saveRepositoryGroup does not itself write.
                if (platformGroup.equals(group)) {
                    List<Element> versionChildren = DomUtil.getChildren(repoEl, "version");
                    for (Element versionEl : versionChildren) {
                        String v = DomUtil.getText(versionEl);
                        versions.add(v);
                    }
                }
            }
        }

        logger.debug("Found saved base project group {} versions: {}", group, versions);

        return versions;
    }

    /**
     * Deletes the first stored entry with the repository's URL and rewrites the whole file. Does
     * nothing in read-only mode or when no entry matches.
     */
    public void removeRepository(Repository cubaRepo) {
        if (settings.isReadOnly())
            return;

        Path file = AppDirs.getBaseProjectsFile();
        Document doc = XmlUtils.readOrCreateDocument(file, baseProjectsTag);
        Element rootElement = doc.getDocumentElement();

        Element repoEl = null;

        List<Element> repoChildren = DomUtil.getChildren(rootElement, "repository");
        for (Element el : repoChildren) {

            Element child = DomUtil.getChild(el, "url");
            if (child == null) continue;

            String url = DomUtil.getText(child);

            if (cubaRepo.getUrl().equals(url)) {
                repoEl = el;
                break;
            }
        }

        // The file is only written when something was removed.
        if (repoEl != null) {
            Element parent = (Element) repoEl.getParentNode();
            parent.removeChild(repoEl);

            String saveDoc = XmlUtils.format(rootElement, (CubaProjectInfo) null);
            FileUtils.writeString(file, saveDoc);
        }
    }

    /**
     * Saves, for one repository, the versions of the groups named group and rewrites the whole
     * file. A missing repository entry is created with url and auth. An existing entry loses its
     * old groups of that name and its auth, which are written fresh, so the stored credentials
     * always follow the latest repository object.
     */
    public void saveRepositoryGroup(Repository cubaRepo, List<BaseProjectGroup> groups, String group) {
        if (settings.isReadOnly())
            return;

        Path file = AppDirs.getBaseProjectsFile();
        Document doc = XmlUtils.readOrCreateDocument(file, baseProjectsTag);
        Element rootElement = doc.getDocumentElement();

        Element repoEl = null;

        List<Element> repoChildren = DomUtil.getChildren(rootElement, "repository");
        for (Element el : repoChildren) {

            Element child = DomUtil.getChild(el, "url");
            if (child == null) continue;

            String url = DomUtil.getText(child);

            if (cubaRepo.getUrl().equals(url)) {
                repoEl = el;
                break;
            }
        }

        // A new entry gets its URL before the auth element, giving the order url, auth, groups.
        if (repoEl == null) {
            repoEl = DomUtil.appendChild(rootElement, "repository");

            Element urlEl = DomUtil.appendChild(repoEl, "url");
            DomUtil.setText(urlEl, cubaRepo.getUrl());

            saveRepositoryAuth(cubaRepo, repoEl);
        } else {
            // Only groups with this name are replaced; saved groups with other names stay.
            List<Element> groupChildren = DomUtil.getChildren(repoEl, "group");
            for (Element el : groupChildren) {
                if (group.equals(el.getAttribute("name"))) {
                    repoEl.removeChild(el);
                }
            }

            // Only the first auth child is removed before one is appended again.
            Element authEl = DomUtil.getChild(repoEl, authTag);
            if (authEl != null) {
                repoEl.removeChild(authEl);
            }

            saveRepositoryAuth(cubaRepo, repoEl);
        }

        // Writes one element per matching group, in list order, even when two items share a
        // version.
        for (BaseProjectGroup groupItem : groups) {
            if (group.equals(groupItem.getName())) {
                Element groupEl = DomUtil.appendChild(repoEl, "group");
                groupEl.setAttribute("name", groupItem.getName());
                groupEl.setAttribute("version", groupItem.getVersion());
            }
        }

        String saveDoc = XmlUtils.format(rootElement, (CubaProjectInfo) null);
        FileUtils.writeString(file, saveDoc);
    }

    /**
     * Appends an auth element with the repository's user and password as attributes, in the form
     * loadRepositories reads back.
     */
    private void saveRepositoryAuth(Repository cubaRepo, Element repoEl) {
        Element authEl = DomUtil.appendChild(repoEl, authTag);
        authEl.setAttribute(nameAttr, cubaRepo.getUser());
        authEl.setAttribute(passwordAttr, cubaRepo.getPassword());
    }

    /**
     * Returns the field itself, not a copy, so groups added by a caller show up in every later
     * loadBaseProjectsFor result.
     */
    public List<BaseProjectGroup> getExtraBaseProjects() {
        return extraBaseProjects;
    }

    /**
     * Finds where a snapshot's concrete version comes from. Local Maven is tried first, and
     * offline the search stops there. Otherwise repositories are asked in order until one reports
     * a non-blank version, and that repository is recorded. Lookup failures are logged at debug
     * level and skipped.
     */
    public ArtifactSource findArtifactSource(Collection<Repository> repositories,
                                             String artifactGroup, String artifactName, String artifactVersion) {

        ArtifactSource source = new ArtifactSource();

        // A local hit leaves the repository null and the remote flag false, so isArtifactOutdated
        // then reads the local version key.
        source.version = artifactResolver.findLocalVersion(artifactGroup, artifactName, artifactVersion);

        if (source.version != null || settings.isOffline()) {
            return source;
        }

        for (Repository repo : repositories) {
            try {
                source.version = artifactResolver.findRemoteVersion(repo, artifactGroup, artifactName, artifactVersion);
                // File-based repositories never set the remote flag.
                if (!repo.isFileRepo() && source.version != null) {
                    source.remote = true;
                }
                // A blank version moves on to the next repository.
                if (StringUtils.isNotBlank(source.version)) {
                    source.repository = repo;
                    break;
                }
            } catch (Exception e) {
                logger.debug("Artifact '{}' not found in '{}' repository", artifactGroup + ":" + artifactName, repo.getUrl());
            }
        }

        return source;
    }

    /**
     * Extracts a zip add-on archive into a directory named after its content hash, finds its
     * "-global" pom files and reads their coordinates. It returns them with a file repository that
     * points at the extracted directory. Invalid input throws AddOnException, and a run without
     * any matching pom removes the extracted directory before throwing.
     */
    @SneakyThrows
    public AddOnArchive loadAddOnArchive(String path) {
        // The name check is case-sensitive, so only a lowercase ".zip" ending is accepted.
        if (StringUtils.isBlank(path) || !path.endsWith(".zip")) {
            throw new AddOnException("Invalid add-on archive name");
        }

        String encodePath = FileUtils.normalizePath(path);
        Path archivePath = Paths.get(encodePath);
        if (!Files.exists(archivePath)) {
            throw new AddOnException("File doesn't exist: " + encodePath);
        }

        try {
            String sha1;
            // The stream is closed right after hashing, before extraction opens the archive again.
            try (InputStream archiveStream = Files.newInputStream(archivePath)) {
                sha1 = DigestUtils.sha1Hex(archiveStream);
            }
            // A SHA-1 hex digest has 40 characters, so the directory is "repo-" followed by its
            // first 8; the same archive always extracts to the same directory.
            if (sha1.length() > 8) {
                sha1 = sha1.substring(0, 8);
            }
            String dir = "repo-" + sha1;

            Path targetDir = AppDirs.getHomeDir().resolve("trial").resolve(dir);
            FileUtils.extractArchive(archivePath, targetDir);

            // find global artifact .pom files
            Pattern pattern = Pattern.compile("(.+\\-global)\\-(\\d+\\.\\d+[\\.\\-]\\w+)(\\.pom)");

            List<Path> globalArtifactsPoms;
            try (Stream<Path> walk = Files.walk(targetDir)) {
                globalArtifactsPoms = walk
                    .filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .filter(file -> {
                        // A file counts only when its name matches the pattern and it sits in
                        // <artifact>/<version>/. For example,
                        // cuba-global/6.9.1/cuba-global-6.9.1.pom gives group 1 "cuba-global" and
                        // group 2 "6.9.1", which match the grandparent and parent folder names.
                        Matcher matcher = pattern.matcher(file.getFileName().toString());
                        if (matcher.matches()) {
                            Path rootPath = file.getParent().getParent();
                            return Objects.equals(file.getParent().getFileName().toString(), matcher.group(2)) &&
                                    Objects.equals(rootPath.getFileName().toString(), matcher.group(1));
                        }

                        return false;
                    }).collect(Collectors.toList());
            }

            // Nothing usable was found, so the extracted files are deleted before the error is
            // raised.
            if (globalArtifactsPoms.isEmpty()) {
                FileUtils.deleteDirectory(targetDir);
                throw new AddOnException("Invalid add-on archive. Global artifact .pom file not found");
            }

            List<GlobalArtifactCoords> artifactsCoords = new ArrayList<>();
            for (Path pathItem : globalArtifactsPoms) {
                Document globalArtifact = XmlUtils.readDocument(pathItem);
                // The coordinates are read from direct children of the root "project" element; a
                // missing groupId, artifactId or version rejects the whole archive.
                Element projectEl = DomUtil.getChild(globalArtifact, "project");
                if (projectEl == null) {
                    throw new AddOnException("Invalid global artifact .pom file");
                }
                Element groupIdEl = DomUtil.getChild(projectEl, "groupId");
                Element artifactIdEl = DomUtil.getChild(projectEl, "artifactId");
                Element versionEl = DomUtil.getChild(projectEl, "version");
                if (groupIdEl == null || artifactIdEl == null || versionEl == null) {
                    throw new AddOnException("Invalid global artifact .pom file: " + pathItem.getFileName().toString());
                }

                GlobalArtifactCoords artifactCoords = new GlobalArtifactCoords(
                        groupIdEl.getTextContent(),
                        artifactIdEl.getTextContent(),
                        versionEl.getTextContent()
                );
                artifactsCoords.add(artifactCoords);
            }

            // The extracted directory is exposed as a file URL so the resolver can treat it as a
            // repository.
            String archiveUrl = "file:///" + FileUtils.toUnixPath(targetDir);
            Repository archiveRepo = new Repository(archiveUrl, null, null);
            archiveRepo.setSource(RepositorySources.of(archiveRepo));

            return new AddOnArchive(artifactsCoords, archiveRepo);
        } catch (IOException e) {
            throw new AddOnException("Exception when processing add-on archive: " + archivePath);
        } catch (RuntimeException e) {
            throw new AddOnException(e.getMessage());
        }
    }
}
