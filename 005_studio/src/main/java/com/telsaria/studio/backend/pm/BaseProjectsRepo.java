/*
 * Supplies the platform base project groups a project can build on, and resolves app components
 * and their dependencies from Maven artifacts. getGroups lists platform versions found in a
 * repository and keeps them in a per-URL memory cache and in an XML cache file. It falls back to
 * that file when offline or when the lookup fails, and plugin groups from the extension listener
 * are appended to every result. App components are read from the app-component.xml inside their
 * sources jar, which comes from a disk cache, the local Maven repository or the remote
 * repositories. resolveGroupsAndDepends then links each component to its declared dependencies and
 * picks the highest platform version they need, taken from the -global entries of their pom files.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.maven.MavenRepository;
import com.telsaria.studio.backend.plugin.AppExtensionConstructedListenerHolder;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.backend.plugin.ep.BaseProjectsGroupExtension;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.BpmProject;
import com.telsaria.studio.common.model.base.CCPaymentsProject;
import com.telsaria.studio.common.model.base.ChartsProject;
import com.telsaria.studio.common.model.base.ComponentBaseProject;
import com.telsaria.studio.common.model.base.CubaGradlePlugin;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.FtsProject;
import com.telsaria.studio.common.model.base.GradlePlugin;
import com.telsaria.studio.common.model.base.ReportsProject;
import com.telsaria.studio.common.model.base.WorkflowProject;
import com.telsaria.studio.common.exceptions.AddonArchiveProcessingException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("unused")
public class BaseProjectsRepo {

    /**
     * Property keys read from the "loaded" marker file of a cached artifact; needToLoadSnapshot
     * picks the remote or the local key depending on where the snapshot timestamp came from.
     */
    public static final String SETTINGS_REMOTE_ARTIFACT_VERSION = "remote.artifactVersion";
    public static final String SETTINGS_LOCAL_ARTIFACT_VERSION = "local.artifactVersion";

    /**
     * Element and attribute names of the credentials stored under each repository element of the
     * base projects cache file.
     */
    public static final String AUTH_TAG = "auth";
    public static final String NAME_ATTR = "name";
    public static final String PASSWORD_ATTR = "password";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Name of the group built for the platform's own versions; getGroups saves and restores only
     * groups with this name, and only this name also accepts plain version elements.
     */
    public static final String PLATFORM_GROUP = "platform";

    /**
     * Root element name passed to parseSafe, so reading an absent or new cache file still yields a
     * document with this root.
     */
    public static final String BASE_PROJECTS_ROOT_NODE = "base-projects";

    /**
     * Optional base projects that createBaseProjectGroup adds next to the core project when the
     * minor version's set contains them.
     */
    protected enum OptionalProjects {
        REPORTS, WORKFLOW, FTS, CHARTS, CCPAYMENTS, BPM;
    }

    /**
     * Minor platform versions that are offered, each with its optional projects; the key order
     * sets the order of groups in getGroups and fillLocalGroups.
     */
    protected static final Map<String, EnumSet<OptionalProjects>> SUPPORTED;

    static {
        // LinkedHashMap keeps insertion order, so iteration runs from "6.8" down to "5.6"; a
        // HashMap would shuffle the group list shown to users.
        SUPPORTED = new LinkedHashMap<>();

        // Every key currently maps to all six optional projects, so each group built has the core
        // project plus six more.
        SUPPORTED.put("6.8", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS,
                OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));

        SUPPORTED.put("6.7", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS,
                OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));

        SUPPORTED.put("6.6", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS,
                OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));

        SUPPORTED.put("6.5", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS,
                OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));

        SUPPORTED.put("6.4", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS,
                OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));

        SUPPORTED.put("6.3", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS,
                OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));

        SUPPORTED.put("6.2", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS,
                OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));

        SUPPORTED.put("6.1", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS
                , OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));

        SUPPORTED.put("6.0", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS
                , OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));

        SUPPORTED.put("5.6", EnumSet.of(OptionalProjects.REPORTS, OptionalProjects.WORKFLOW, OptionalProjects.FTS, OptionalProjects.CHARTS
                , OptionalProjects.CCPAYMENTS, OptionalProjects.BPM));
    }

    /**
     * Collaborators stay fixed for the life of the instance; mavenRepository performs every
     * version, artifact and pom lookup.
     */
    private Config config;
    private PluginsRepository pluginsRepository;
    private BeanProvider beanProvider;
    private MavenRepository mavenRepository;

    /**
     * Copied from config once in the constructor, so later changes to these settings are not seen
     * until a new instance is made.
     */
    private boolean useMilestones;
    private boolean useSnapshots;
    /**
     * Groups contributed by plugins; appended after platform groups in every getGroups result and
     * never written to the cache file or to cacheGroups.
     */
    private List<BaseProjectsGroup> additionalGroups = new ArrayList<>();
    /**
     * Platform groups per repository URL for the lifetime of this instance; an empty list counts
     * as missing, so a repository that returned no versions is queried again on the next call.
     */
    private Map<String, List<BaseProjectsGroup>> cacheGroups = new HashMap<>();

    public BaseProjectsRepo(Config config,
                            PluginsRepository pluginsRepository,
                            BeanProvider beanProvider,
                            MavenRepository mavenRepository,
                            AppExtensionConstructedListenerHolder appExtensionPointListenerHolder) {
        this.config = config;
        this.pluginsRepository = pluginsRepository;
        this.beanProvider = beanProvider;
        this.mavenRepository = mavenRepository;
        // Read before the listener is registered, so any group lookup triggered later already sees
        // these flags.
        this.useMilestones = config.getBaseProjectsUseMilestones();
        this.useSnapshots = config.getBaseProjectsUseSnapshots();

        // When the "baseProjectsGroup" extension point is constructed the listener pulls plugin
        // groups into additionalGroups; each call appends again without removing earlier entries.
        appExtensionPointListenerHolder.addListener("baseProjectsGroup",
                this::addBaseProjectGroupsFromPlugins);
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Passing a null project makes getGroups use getArtifactVersions, the same branch taken for
     * projects that use the local Maven repository.
     */
    public List<BaseProjectsGroup> getGroups(Repository repository) {
        return getGroups(null, repository);
    }

    /**
     * Result order: platform groups (fetched, cached or restored), then plugin groups. Offline
     * mode bypasses the memory cache and reads only the file cache.
     */
    public List<BaseProjectsGroup> getGroups(@Nullable Project project, Repository repository) {
        List<BaseProjectsGroup> result = new ArrayList<>();

        if (config.isOfflineMode()) {
            // get saved version in offline mode
            fillLocalGroups(repository, result);
        } else {
            // Keyed by URL alone, so two Repository objects with the same URL but different
            // credentials share one cache entry.
            List<BaseProjectsGroup> cached = this.cacheGroups.get(repository.getUrl());
            if (cached == null || cached.isEmpty()) {
                try {
                    Set<String> artifactVersions;
                    // Projects that use the local Maven repository, and calls with no project,
                    // query getArtifactVersions; the others query getRemoteArtifactVersions.
                    if (project == null || project.isMavenLocal()) {
                        artifactVersions = mavenRepository.getArtifactVersions(repository, "com.telsaria.cuba", "cuba-global", useMilestones, useSnapshots);
                    } else {
                        if (config.isOfflineMode()) {
                            return result;
                        }

                        artifactVersions = mavenRepository.getRemoteArtifactVersions(repository, "com.telsaria.cuba", "cuba-global", useMilestones, useSnapshots);
                    }

                    // Each found version joins the first minor key it matches; isInMinorVersion
                    // keeps "6.10.0" out of "6.1", so a version never lands in two groups.
                    for (String minorVersion : SUPPORTED.keySet()) {
                        List<String> groupVersions = artifactVersions.stream().filter(version -> isInMinorVersion(version, minorVersion)).collect(Collectors.toList());
                        log.debug("Found cuba versions: {}", groupVersions);
                        // Sorting happens per minor version only; the groups as a whole keep the
                        // minor order of SUPPORTED, e.g. all 6.8 versions come before any 6.7
                        // version.
                        BaseProjectVersions.sort(groupVersions);
                        for (String version : groupVersions) {
                            result.add(createBaseProjectGroup(minorVersion, version));
                        }
                    }

                    // A copy is cached before plugin groups are added at the end, so the cache
                    // holds platform groups only and additionalGroups are not duplicated on a
                    // cache hit.
                    cacheGroups.put(repository.getUrl(), new ArrayList<>(result));
                    // Persisting the fetched list lets fillLocalGroups rebuild it offline or after
                    // a failed lookup.
                    saveBaseProjectGroups(repository, result, PLATFORM_GROUP);
                } catch (IOException e) {
                    // Only IOException falls back to saved versions; any other exception from the
                    // lookup leaves this method.
                    log.warn("Error loading base projects group {} from the repository: {}", PLATFORM_GROUP, e.toString());

                    fillLocalGroups(repository, result);
                }
            } else {
                result.addAll(cached);
            }
        }

        log.debug("Loaded base projects: {}", result);
        result.addAll(additionalGroups);
        return result;
    }

    /**
     * Rebuilds platform groups from versions saved in the file cache for this repository URL,
     * without contacting any repository.
     */
    private void fillLocalGroups(Repository repository, List<BaseProjectsGroup> result) {
        log.info("Restoring saved base project group {}", PLATFORM_GROUP);

        // A HashSet, so versions inside one minor come out in no fixed order, unlike the sorted
        // lists of the online path.
        Set<String> savedVersions = getSavedBaseProjectGroupVersions(repository, PLATFORM_GROUP);
        for (String minorVersion : SUPPORTED.keySet()) {
            for (String version : savedVersions) {
                // Unlike isInMinorVersion, a saved version equal to the bare minor, e.g. "6.1", is
                // not matched here; "6.1.3" and "6.1-SNAPSHOT" are.
                if ((version.startsWith(minorVersion + ".") || version.startsWith(minorVersion + "-"))) {
                    // Saved snapshots are dropped when snapshots are turned off, since the saved
                    // list may come from a run with other settings; milestone versions are not
                    // filtered here.
                    if (version.endsWith("-SNAPSHOT") && !useSnapshots)
                        continue;

                    result.add(createBaseProjectGroup(minorVersion, version));
                }
            }
        }
    }

    /**
     * True when the version falls in any supported minor, e.g. "6.8.2" or "5.6" gives true, "7.0"
     * gives false.
     */
    public static boolean isSupported(String platformVersion) {
        for (String supportedVersion : SUPPORTED.keySet()) {
            if (isInMinorVersion(platformVersion, supportedVersion)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The version is the minor version itself or starts with it followed by "." or "-". For
     * example, "6.1", "6.1.3" and "6.1-SNAPSHOT" are in "6.1", but "6.10.0" is not.
     */
    private static boolean isInMinorVersion(String version, String minorVersion) {
        return version.equals(minorVersion) || version.startsWith(minorVersion + ".") || version.startsWith(minorVersion + "-");
    }

    public void addBaseProjectGroupsFromPlugins() {
        // The unchecked cast assumes every bean registered under "baseProjectsGroup" is a
        // BaseProjectsGroupExtension; a bean of another type fails with ClassCastException inside
        // the loop.
        List<BaseProjectsGroupExtension> extensions = (List<BaseProjectsGroupExtension>) pluginsRepository.getExtensionBeans(beanProvider, "baseProjectsGroup");

        for (BaseProjectsGroupExtension extension : extensions) {
            List<BaseProjectsGroup> baseProjectsGroups = extension.getBaseProjectsGroups();
            additionalGroups.addAll(baseProjectsGroups);
        }
    }

    /**
     * minorVersion must be a key of SUPPORTED, otherwise SUPPORTED.get returns null and the first
     * contains call throws NullPointerException.
     */
    private BaseProjectsGroup createBaseProjectGroup(String minorVersion, String version) {
        List<BaseProject> baseProjects = new ArrayList<>();

        // The core project is created first and handed to each optional project, so they all share
        // one instance and its version.
        CubaProject cubaProject = new CubaProject(version);
        baseProjects.add(cubaProject);

        if (SUPPORTED.get(minorVersion).contains(OptionalProjects.REPORTS)) {
            baseProjects.add(new ReportsProject(cubaProject));
        }

        if (SUPPORTED.get(minorVersion).contains(OptionalProjects.WORKFLOW)) {
            baseProjects.add(new WorkflowProject(cubaProject));
        }

        if (SUPPORTED.get(minorVersion).contains(OptionalProjects.FTS)) {
            // Only the FTS project takes the version explicitly in addition to the core project.
            baseProjects.add(new FtsProject(cubaProject, version));
        }

        if (SUPPORTED.get(minorVersion).contains(OptionalProjects.CHARTS)) {
            baseProjects.add(new ChartsProject(cubaProject));
        }

        if (SUPPORTED.get(minorVersion).contains(OptionalProjects.CCPAYMENTS)) {
            baseProjects.add(new CCPaymentsProject(cubaProject));
        }

        if (SUPPORTED.get(minorVersion).contains(OptionalProjects.BPM)) {
            baseProjects.add(new BpmProject(cubaProject));
        }

        String cubaGradlePluginVersion;
        // The plugin version equals the platform version, except for the one exact version matched
        // here, which is pinned to a fixed plugin version.
        if ("4.0.0".equals(version)) {
            cubaGradlePluginVersion = "1.5.1";
        } else {
            cubaGradlePluginVersion = version;
        }
        List<GradlePlugin> gradlePlugins = Collections.singletonList(new CubaGradlePlugin(cubaGradlePluginVersion));

        // The version is passed both as the group version and as its platform version, e.g.
        // "6.8.3" for both.
        return new BaseProjectsGroup(PLATFORM_GROUP, version, version, baseProjects, gradlePlugins, Studio.getTemplatesPath());
    }

    @Nullable
    public ComponentBaseProject createBaseProjectByAppComponentDescriptor(Collection<Repository> repositories, String artifactGroup, String artifactName, String version) {
        AppDescriptionInfo appDescriptionInfo = getAppComponentDescriptorDoc(repositories, artifactGroup, artifactName, version);
        if (appDescriptionInfo == null) {
            log.error("App component descriptor not found: " + artifactGroup + ":" + artifactName + ":" + version);
            return null;
        }
        Document appComponentDescriptorDoc = appDescriptionInfo.document;

        ComponentBaseProject baseProject = new ComponentBaseProject();
        // Name is the last segment of the group, e.g. "org.example.reports" gives "reports"; a
        // group with no dot is used whole.
        int lastPointIdx = artifactGroup.lastIndexOf('.');
        if (lastPointIdx < 0) {
            baseProject.setName(artifactGroup);
        } else {
            baseProject.setName(artifactGroup.substring(lastPointIdx + 1, artifactGroup.length()));
        }
        baseProject.setVersion(version);
        baseProject.setUsedLocalMaven(appDescriptionInfo.usedLocalMaven);

        Element rootElem = appComponentDescriptorDoc.getDocumentElement();
        String dependsOnValue = rootElem.getAttribute("dependsOn");
        // Splits on commas followed by optional whitespace, e.g. "org.a, org.b" gives "org.a" and
        // "org.b"; a blank or absent attribute adds nothing, since getAttribute returns an empty
        // string for a missing attribute.
        if (StringUtils.isNotBlank(dependsOnValue)) {
            // dependencies are separated by commas
            baseProject.getArtifactGroupDependsOn().addAll(Splitter.on(Pattern.compile(",\\s*")).splitToList(dependsOnValue));
        }
        baseProject.setArtifactGroup(artifactGroup);

        // Modules without a name are skipped entirely, properties included.
        for (Element moduleElem : DomUtil.getChildren(rootElem, "module")) {
            String moduleName = moduleElem.getAttribute("name");
            if (StringUtils.isBlank(moduleName)) {
                continue;
            }

            // Stays empty when every artifact of the module is a zip or has a blank name; the
            // module is still added with that empty name.
            String moduleArtifactName = "";

            for (Element artifactElem : DomUtil.getChildren(moduleElem, "artifact")) {
                String currModuleArtifactName = artifactElem.getAttribute("name");
                String extValue = artifactElem.getAttribute("ext");
                // The first artifact that is not a zip (checked without case) and has a name wins;
                // later candidates are ignored.
                if (!"zip".equalsIgnoreCase(extValue) && StringUtils.isNotBlank(currModuleArtifactName)) {
                    moduleArtifactName = currModuleArtifactName;
                    break;
                }
            }

            baseProject.addBaseModule(moduleName, moduleArtifactName);

            for (Element propertyElem : DomUtil.getChildren(moduleElem, "property")) {
                String propertyName = propertyElem.getAttribute("name");
                if (StringUtils.isBlank(propertyName)) {
                    continue;
                }
                // A property without a value attribute is stored with an empty string as value.
                baseProject.addProperty(moduleName, propertyName, propertyElem.getAttribute("value"));
            }
        }

        return baseProject;
    }

    /**
     * Looks in order at the disk cache, the local Maven repository and the remote repositories for
     * the sources jar holding the descriptor; every failure is reported and turned into null.
     */
    @Nullable
    private AppDescriptionInfo getAppComponentDescriptorDoc(Collection<Repository> repositories,
                                                              String artifactGroup, String artifactName, String version) {
        try {
            // indexOf must be greater than zero, so a version that is only "-SNAPSHOT" is treated
            // as a release.
            int snapshotIdx = version.indexOf("-SNAPSHOT");
            boolean isSnapshot = snapshotIdx > 0;

            // Release versions keep an empty SnapshotInfo, whose null targetRemoteRepo makes
            // getArtifact search every repository.
            SnapshotInfo snapshotInfo = new SnapshotInfo();
            if (isSnapshot) {
                snapshotInfo = resolveSnapshotAwareVersion(repositories, artifactGroup, artifactName, version);
            }

            // Cache layout: conf/cache/<group>/<version>/<artifact>, with a "loaded" marker file
            // beside the extracted sources.
            Path path = Studio.getConfPath().resolve("cache").resolve(artifactGroup).resolve(version).resolve(artifactName);
            Path loaded = Paths.get(path.toString(), "loaded");

            // Offline with neither a cache marker nor a local Maven copy there is nothing to read;
            // the exception is caught below and reported like any load failure.
            if (config.isOfflineMode() && !Files.exists(loaded) &&
                    mavenRepository.getLocalArtifactTimestamp(artifactGroup, artifactName, version) == null) {
                throw new RuntimeException("Artifact '" + artifactGroup + ":" + artifactName + ":" + version + "' not found in local repository");
            }

            // A cached release is always reused; a cached snapshot only while needToLoadSnapshot
            // says the stored timestamp is current.
            if (Files.isDirectory(path)
                    && Files.exists(loaded)
                    && (!isSnapshot || !needToLoadSnapshot(loaded, snapshotInfo.actualSnapshotVersion, snapshotInfo.isRemoteSnapshotVersion))) {
                log.debug("Sources exist: " + loaded);
                // The descriptor sits under the group path with dots turned into slashes, e.g.
                // "org.example.reports" gives "org/example/reports/app-component.xml"; if it is
                // missing the method goes on to the jar lookup.
                Path appContextDescriptorPath = path.resolve(artifactGroup.replace('.', '/') + "/app-component.xml");
                if (Files.exists(appContextDescriptorPath)) {
                    Document doc = StudioXml.parse(appContextDescriptorPath);
                    AppDescriptionInfo info = new AppDescriptionInfo();
                    info.document = doc;
                    info.usedLocalMaven = false;
                    return info;
                }
            }

            boolean usedLocalMaven = true;
            // usedLocalMaven starts true because this local lookup is tried first; it only becomes
            // false when the remote fetch below runs.
            byte[] artifact = mavenRepository.getLocalArtifact(artifactGroup, artifactName, version, null);
            if (artifact == null && !config.isOfflineMode()) {
                // getArtifact throws FileNotFoundException instead of returning null, so an online
                // miss ends in the catch block and the null check below only catches offline
                // misses.
                artifact = getArtifact(snapshotInfo.targetRemoteRepo, repositories, true, artifactGroup, artifactName, version, "sources", null);
                usedLocalMaven = false;
            }

            if (artifact == null) {
                log.error("Artifact " + artifactGroup + ":" + artifactName + ":" + version + " not found in the repository");
                return null;
            }

            // Writes the jar to a fresh temp directory and unpacks it there; the finally block
            // deletes the directory even when writing, unpacking or parsing fails.
            Path tempPath = StudioFiles.createTempDirectory();
            Document doc = null;
            try {
                String tmpName = artifactGroup + "_" + version + "_" + artifactName + ".jar";
                Path tmpJar = tempPath.resolve(tmpName);
                Files.write(tmpJar, artifact);
                tmpName = artifactGroup + "_" + version + "_" + artifactName;
                Path tmpUnjarPath = tempPath.resolve(tmpName);
                Files.createDirectories(tmpUnjarPath);
                StudioFiles.unjar(tmpJar, tmpUnjarPath);

                Path appContextDescriptorPath = Paths.get(tmpUnjarPath.toString(), artifactGroup.replace('.', '/') + "/app-component.xml");
                if (Files.exists(appContextDescriptorPath)) {
                    doc = StudioXml.parse(appContextDescriptorPath);
                }
            } finally {
                StudioFiles.deleteRecursivelySafe(tempPath);
            }

            if (doc == null) {
                log.error("App component descriptor not found in " + artifactGroup + ":" + artifactName + ":" + version);
                return null;
            }

            AppDescriptionInfo info = new AppDescriptionInfo();
            info.document = doc;
            info.usedLocalMaven = usedLocalMaven;
            return info;
        } catch (Exception e) {
            // Failures go to the event engine when one is available, otherwise they are only
            // logged; either way the caller gets null.
            EventEngine eventEngine = beanProvider.getBeanOrNull(EventEngine.class);
            if (eventEngine != null) {
                eventEngine.post(new ExceptionEvent(this, e, false, true, true, true));
            } else {
                log.error("Cannot load artifact " + artifactGroup + ":" + artifactName + ":" + version, e);
            }

            return null;
        }
    }

    @Nonnull
    public byte[] getArtifact(@Nullable Repository targetRemoteRepo, Collection<Repository> allRepositories, boolean searchInLocal,
                              String artifactGroup, String artifactName, String version,
                              @Nullable String classifier, @Nullable String extension) throws IOException {
        byte[] artifact = null;
        if (targetRemoteRepo == null) {
            for (Repository currRepo : allRepositories) {
                try {
                    artifact = mavenRepository.getArtifact(currRepo, artifactGroup, artifactName, version, classifier, extension, searchInLocal);
                    if (artifact != null) {
                        break;
                    }
                } catch (Exception e) {
                    log.debug("Artifact '{}' not found in '{}' repository", artifactGroup + ":" + artifactName, currRepo.getUrl());
                }
            }
        } else {
            artifact = mavenRepository.getArtifact(targetRemoteRepo, artifactGroup, artifactName, version, classifier, extension, searchInLocal);
        }

        // Never returns null: a miss everywhere becomes FileNotFoundException listing the searched
        // repositories.
        if (artifact == null) {
            throw new FileNotFoundException("Artifact " + artifactGroup + ":" + artifactName + ":" + version
                    + " not found in the repositories:" + Studio.getSearchRepositories(allRepositories));
        }

        return artifact;
    }

    /**
     * Decides whether a cached snapshot must be fetched again by comparing the timestamp stored in
     * the marker file with the current one.
     */
    public boolean needToLoadSnapshot(Path loadedPath,
                                       String actualSnapshotVersion, boolean isRemoteSnapshotVersion) {
        // Offline with no known timestamp there is nothing to compare against, so the cache is
        // kept.
        if (config.isOfflineMode() && StringUtils.isBlank(actualSnapshotVersion)) {
            return false;
        }

        if (Files.exists(loadedPath) && !StringUtils.isBlank(actualSnapshotVersion)) {
            Properties loadedProperties = new Properties();
            // A read error is only logged; the properties stay empty, the stored version reads as
            // blank and the method asks for a reload.
            try (InputStream is = new FileInputStream(loadedPath.toFile())) {
                loadedProperties.load(is);
            } catch (IOException e) {
                log.error("Error reading file " + loadedPath, e);
            }

            String loadedArtifactVersion;
            if (isRemoteSnapshotVersion) {
                loadedArtifactVersion = loadedProperties.getProperty(SETTINGS_REMOTE_ARTIFACT_VERSION);
            } else {
                loadedArtifactVersion = loadedProperties.getProperty(SETTINGS_LOCAL_ARTIFACT_VERSION);
            }

            // Plain string comparison: stored "101" against current "102" gives true (reload),
            // equal values give false; a missing stored value also gives true.
            return StringUtils.isBlank(loadedArtifactVersion) ||
                    loadedArtifactVersion.compareTo(actualSnapshotVersion) < 0;
        } else {
            // Reached when the marker file is absent or, online, when no current timestamp is
            // known; both force a reload.
            return true;
        }
    }

    /**
     * Order matters: resolveDependsOn fills the dependency list that populateCubaVersions walks,
     * so reversing the calls would leave the version set empty.
     */
    public void resolveGroupsAndDepends(ComponentBaseProject appComponent, Project project) {
        resolveDependsOn(appComponent, project);

        CubaProject cubaBaseProject = project.getCubaProject();
        resolveAppComponentGroups(appComponent, cubaBaseProject.getGroup().getPlatformVersion());

        // The TreeSet orders versions by CubaVersionComparator and drops those it rates equal;
        // last() is therefore the highest required version, or null when no dependency states one.
        TreeSet<String> allCubaVersions = new TreeSet<>(new CubaVersionComparator());
        populateCubaVersions(project, appComponent, allCubaVersions);
        appComponent.setCubaVersion(allCubaVersions.isEmpty() ? null : allCubaVersions.last());
    }

    /**
     * Walks the dependency tree: component dependencies recurse with their own pom, while other
     * base projects are looked up among the -global dependencies of this component's pom.
     */
    private void populateCubaVersions(Project project, ComponentBaseProject appComponent,
                                      Collection<String> cubaVersions) {
        ComponentBaseProject.Global globalModule = appComponent.getModule(ComponentBaseProject.Global.class);
        if (globalModule == null)
            return;

        // The pom is loaded lazily, once per component, and only when a non-component dependency
        // needs it.
        Document pomDoc = null;

        for (BaseProject dependsOn : appComponent.getDependsOn()) {
            if (dependsOn instanceof ComponentBaseProject) {
                populateCubaVersions(project, (ComponentBaseProject) dependsOn, cubaVersions);
            } else {
                if (pomDoc == null) {
                    String pomFileContent = getPomFileContent(project, appComponent, globalModule, true);
                    if (pomFileContent == null) {
                        log.warn("Unable to load pom.xml for {}", appComponent.getPresentationGav());
                        // A missing pom ends the walk for this component, so its remaining
                        // dependencies add no versions.
                        return;
                    }

                    pomDoc = StudioXml.parse(pomFileContent);
                }

                String ns = StudioXml.getDefaultNamespace(pomDoc);

                List<Element> globalDependsElements = getGlobalDependsElements(pomDoc, ns, dependsOn.getArtifactGroup());

                for (Element globalDependsElement : globalDependsElements) {
                    Element versionElem = DomUtil.getChild(globalDependsElement, "version");
                    if (versionElem == null)
                        continue;

                    String version = DomUtil.getText(versionElem);
                    // Every matching -global entry with a version element adds that version;
                    // entries without one are skipped.
                    cubaVersions.add(version);
                }
            }
        }
    }

    /**
     * Wraps a component in a one-project group named after the component unless it already has a
     * group, so repeated resolution keeps the first group.
     */
    private void resolveAppComponentGroups(ComponentBaseProject appComponent, String platformVersion) {
        if (appComponent.getGroup() != null) {
            return;
        }

        List<BaseProject> baseProjects = new ArrayList<>();
        baseProjects.add(appComponent);

        // The gradle plugin version is set equal to platformVersion; resolveDependsOn passes the
        // project's gradle plugin version as that value.
        BaseProjectsGroup baseProjectsGroup = new BaseProjectsGroup(appComponent.getName(), appComponent.getVersion(), platformVersion,
                baseProjects, Collections.singletonList(new CubaGradlePlugin(platformVersion)), Studio.getTemplatesPath());

        appComponent.setGroup(baseProjectsGroup);
    }

    /**
     * Returns the pom of the component's global module, or null when neither a repository nor the
     * disk cache has it.
     */
    private String getPomFileContent(Project project, ComponentBaseProject appComponent,
                                     ComponentBaseProject.Global globalModule, boolean save) {
        String savedPomFileContent = getSavedPomFileContent(appComponent, globalModule);
        // always get pom from remote repositories for SNAPSHOT version
        if (!StringUtils.isNotBlank(savedPomFileContent) || BaseProjectVersions.isSnapshot(appComponent.getVersion())) {
            String pomFileContent = null;
            // The first repository that returns content wins; failures per repository are logged
            // at debug level and skipped.
            for (Repository currRepo : project.getRepositories()) {
                try {
                    // curr module always Global
                    pomFileContent = mavenRepository.getPomFileContent(currRepo, appComponent.getArtifactGroup(),
                            globalModule.getArtifactName(), appComponent.getVersion());
                    if (pomFileContent != null)
                        break;
                } catch (Exception e) {
                    log.debug("Artifact '{}' not found in '{}' repository", appComponent.getArtifactGroup() + ":" + globalModule.getArtifactName(), currRepo.getUrl());
                }
            }

            if (pomFileContent == null) {
                // back to saved version
                pomFileContent = savedPomFileContent;
            }

            // Whatever content is returned is written back, including a fallback to the saved
            // copy, so the cache holds the last pom used.
            if (pomFileContent != null) {
                savePomFile(appComponent, globalModule, pomFileContent);
            }
            return pomFileContent;
        } else {
            return savedPomFileContent;
        }
    }

    /**
     * Turns the declared dependency group ids into BaseProject objects, recursing into component
     * dependencies that declare further ones.
     */
    private void resolveDependsOn(ComponentBaseProject appComponent, Project project) {
        // Cleared first so calling this again on the same component rebuilds the list instead of
        // adding duplicates.
        appComponent.getDependsOn().clear();

        if (appComponent.getArtifactGroupDependsOn().isEmpty())
            return;

        ComponentBaseProject.Global globalModule = appComponent.getModule(ComponentBaseProject.Global.class);
        if (globalModule == null)
            return;

        String pomFileContent = getPomFileContent(project, appComponent, globalModule, true);

        if (pomFileContent == null) {
            log.warn("Unable to load pom.xml for {}", appComponent.getPresentationGav());
            return;
        }

        Document pomDoc = StudioXml.parse(pomFileContent);

        String ns = StudioXml.getDefaultNamespace(pomDoc);

        // Each group id is resolved in this order: a base project already in the project, a
        // platform base project for the project's plugin version, then a component loaded through
        // the pom's -global dependency.
        for (String artifactGroupDependsOn : appComponent.getArtifactGroupDependsOn()) {
            if (resolveDependsOnByExist(appComponent, project, artifactGroupDependsOn))
                continue;
            if (resolveDependsOnCubaProjects(appComponent, project, artifactGroupDependsOn))
                continue;

            List<Element> globalDependsElements = getGlobalDependsElements(pomDoc, ns, artifactGroupDependsOn);

            ComponentBaseProject dependsBaseProject = null;
            for (Element globalDependsElement : globalDependsElements) {
                Element versionElem = DomUtil.getChild(globalDependsElement, "version");
                if (versionElem == null)
                    continue;

                String version = DomUtil.getText(versionElem);
                String artifactId = DomUtil.getText(DomUtil.getChild(globalDependsElement, "artifactId")).trim();

                // The pom's own version is used for the dependency, and the first entry whose
                // descriptor loads is taken.
                dependsBaseProject = createBaseProjectByAppComponentDescriptor(project.getRepositories(), artifactGroupDependsOn, artifactId, version);
                if (dependsBaseProject != null) {
                    break;
                }
            }

            if (dependsBaseProject != null) {
                // Gives a freshly loaded dependency its group before it is attached, so later code
                // can read its platform version.
                resolveAppComponentGroups(dependsBaseProject, project.getCubaGradlePluginVersion() /*platformVersion*/);

                appComponent.getDependsOn().add(dependsBaseProject);

                // recursive resolve dependsOn
                if (!dependsBaseProject.getArtifactGroupDependsOn().isEmpty()) {
                    resolveDependsOn(dependsBaseProject, project);
                }
            } else {
                log.error("Cannot load base project with component id '" + artifactGroupDependsOn + "'");
            }
        }
    }

    /**
     * The XPath binds the pom's default namespace and the group id as a variable, then keeps
     * entries whose trimmed artifactId ends with "-global", e.g. "reports-global" stays and
     * "reports-web" is dropped.
     */
    private List<Element> getGlobalDependsElements(Document pomDoc, String ns, String artifactGroupDependsOn) {
        List<Element> dependsElements = new XPathWrapper("//:dependency[:groupId/text() = $groupId]")
                .bindDefaultNamespace(ns)
                .bindVariable("groupId", artifactGroupDependsOn)
                .evaluate(pomDoc, Element.class);

        return dependsElements.stream()
                // select artifact with -global suffix
                .filter(element -> {
                    Element artifactIdElem = DomUtil.getChild(element, "artifactId");
                    if (artifactIdElem == null) {
                        return false;
                    }

                    String text = StringUtils.trim(DomUtil.getText(artifactIdElem));
                    return StringUtils.endsWith(text, "-global");
                }).collect(Collectors.toList());

    }

    /**
     * Handles only group ids listed in CUBA_BASE_PROJECT_ARTIFACTS; others return false so
     * resolveDependsOn moves on to the pom lookup.
     */
    private boolean resolveDependsOnCubaProjects(ComponentBaseProject appComponent, Project project, String artifactGroupDependsOn) {
        if (!BaseProject.CUBA_BASE_PROJECT_ARTIFACTS.contains(artifactGroupDependsOn))
            return false;

        // Groups are matched by comparing their version with the project's gradle plugin version,
        // so that version must be present.
        Preconditions.checkNotNullArgument(project.getCubaGradlePluginVersion(), "Cuba gradle plugin version is null");

        // May query the repository or rebuild groups from the cache file through getGroups; the
        // first base project with the wanted group id, in the first matching group, is added.
        List<BaseProjectsGroup> groups = getGroups(project, project.getCubaRepositoryNN());
        for (BaseProjectsGroup group : groups) {
            if (!Objects.equals(group.getVersion(), project.getCubaGradlePluginVersion()))
                continue;

            for (BaseProject baseProject : group.getBaseProjects()) {
                if (Objects.equals(artifactGroupDependsOn, baseProject.getArtifactGroup())) {
                    appComponent.getDependsOn().add(baseProject);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reuses an instance the project already holds, so a dependency shared with the project is not
     * loaded a second time.
     */
    private boolean resolveDependsOnByExist(ComponentBaseProject appComponent,
                                            Project project, String artifactGroupDependsOn) {
        for (BaseProject baseProject : project.allBaseProjects()) {
            if (Objects.equals(artifactGroupDependsOn, baseProject.getArtifactGroup())) {
                appComponent.getDependsOn().add(baseProject);
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String getSavedPomFileContent(ComponentBaseProject appComponent, ComponentBaseProject.Global globalModule) {
        Path dir = Studio.getConfPath().resolve(Paths.get("cache", "__pom__", appComponent.getArtifactGroup(),
                globalModule.getArtifactName(), appComponent.getVersion()));
        Path file = dir.resolve("pom.xml");
        if (Files.exists(file)) {
            return StudioFiles.readString(file);
        } else {
            return null;
        }
    }

    protected void savePomFile(ComponentBaseProject appComponent, ComponentBaseProject.Global globalModule,
                               @Nonnull String pomFileContent) {
        Path dir = Studio.getConfPath().resolve(Paths.get("cache", "__pom__", appComponent.getArtifactGroup(),
                globalModule.getArtifactName(), appComponent.getVersion()));
        // A failure to create the directory is only logged; the write below is still attempted.
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error("Unable to save pom.xml", e);
        }
        StudioFiles.writeString(dir.resolve("pom.xml"), pomFileContent);
    }

    @Nullable
    public Repository findRepositoryByUrl(String url) {
        return getSavedRepositories().stream()
                .filter(repository -> Objects.equals(repository.getUrl(), url))
                .findFirst()
                .orElse(null);
    }

    /**
     * Repositories come out in file order, followed by the built-in defaults that are not already
     * present.
     */
    public Set<Repository> getSavedRepositories() {
        Set<Repository> savedRepositories = new LinkedHashSet<>();

        Document doc = StudioXml.parseSafe(Studio.getBaseProjectsVersionCachePath(), BASE_PROJECTS_ROOT_NODE);
        List<Element> repoElements = DomUtil.getChildren(doc.getDocumentElement(), "repository");
        for (Element repoEl : repoElements) {
            Element urlEl = DomUtil.getChild(repoEl, "url");
            // Entries without a url or an auth element are skipped rather than created with empty
            // credentials.
            if (urlEl == null)
                continue;

            Element authEl = DomUtil.getChild(repoEl, AUTH_TAG);
            if (authEl == null)
                continue;

            Repository repository = new Repository(DomUtil.getText(urlEl),
                    authEl.getAttribute(NAME_ATTR),
                    authEl.getAttribute(PASSWORD_ATTR));

            savedRepositories.add(repository);
        }

        // Two fixed repositories are appended only when no saved entry already has their URL.
        if (!containsByRepoUrl(savedRepositories, "https://repo.cuba-platform.com/content/groups/work")) {
            savedRepositories.add(new Repository("https://repo.cuba-platform.com/content/groups/work", "cuba", "<REPO_PASSWORD>"));
        }

        if (!containsByRepoUrl(savedRepositories, "https://dl.bintray.com/cuba-platform/main")) {
            savedRepositories.add(new Repository("https://dl.bintray.com/cuba-platform/main", "", ""));
        }

        return savedRepositories;
    }

    /**
     * Matches by exact URL string only; credentials are not compared.
     */
    public static boolean containsByRepoUrl(Collection<Repository> repositories, String repoUrl) {
        return repositories.stream()
                .anyMatch(repository -> Objects.equals(repository.getUrl(), repoUrl));
    }

    /**
     * Collects versions saved for one group under every repository element whose url equals the
     * repository's; duplicates collapse in the set.
     */
    public Set<String> getSavedBaseProjectGroupVersions(Repository repository, String groupName) {
        Set<String> savedVersions = new HashSet<>();

        Document doc = StudioXml.parseSafe(Studio.getBaseProjectsVersionCachePath(), BASE_PROJECTS_ROOT_NODE);
        List<Element> repoElements = DomUtil.getChildren(doc.getDocumentElement(), "repository");
        for (Element repoEl : repoElements) {
            Element urlEl = DomUtil.getChild(repoEl, "url");
            if (urlEl == null || !repository.getUrl().equals(DomUtil.getText(urlEl)))
                continue;

            List<Element> groupElements = DomUtil.getChildren(repoEl, "group");
            for (Element groupEl : groupElements) {
                if (groupEl.getAttribute("name").equals(groupName)) {
                    savedVersions.add(groupEl.getAttribute("version"));
                }
            }

            // Only for the platform group are plain version children accepted besides group
            // elements with a version attribute.
            if (PLATFORM_GROUP.equals(groupName)) {
                for (Element versionEl : DomUtil.getChildren(repoEl, "version")) {
                    savedVersions.add(DomUtil.getText(versionEl));
                }
            }
        }

        log.debug("Found saved base project group {} versions: {}", groupName, savedVersions);
        return savedVersions;
    }

    /**
     * Does nothing in read-only mode; otherwise removes only the first repository element with
     * this URL and rewrites the file only when one was found.
     */
    public void removeRepository(Repository repository) {
        if (config.isReadOnlyMode()) {
            return;
        }

        Path path = Studio.getBaseProjectsVersionCachePath();

        Element rootEl = StudioXml.parseSafe(path, BASE_PROJECTS_ROOT_NODE).getDocumentElement();

        Element repoEl = null;
        List<Element> repoElements = DomUtil.getChildren(rootEl, "repository");
        for (Element el : repoElements) {
            Element urlEl = DomUtil.getChild(el, "url");
            if (urlEl != null && repository.getUrl().equals(DomUtil.getText(urlEl))) {
                repoEl = el;
                break;
            }
        }

        if (repoEl != null) {
            repoEl.getParentNode().removeChild(repoEl);

            StudioFiles.writeString(path, StudioXml.print(rootEl, null));
        }
    }

    /**
     * Replaces the saved groups named groupName for one repository and refreshes its stored
     * credentials; does nothing in read-only mode.
     */
    public void saveBaseProjectGroups(Repository repository, List<BaseProjectsGroup> groups, String groupName) {
        if (config.isReadOnlyMode()) {
            return;
        }

        Path path = Studio.getBaseProjectsVersionCachePath();

        Element rootEl = StudioXml.parseSafe(path, BASE_PROJECTS_ROOT_NODE).getDocumentElement();

        Element repoEl = null;
        List<Element> repoElements = DomUtil.getChildren(rootEl, "repository");
        for (Element el : repoElements) {
            Element urlEl = DomUtil.getChild(el, "url");
            if (urlEl != null && repository.getUrl().equals(DomUtil.getText(urlEl))) {
                repoEl = el;
                break;
            }
        }

        // A new repository element gets url and auth; an existing one keeps its other groups and
        // version entries.
        if (repoEl == null) {
            repoEl = DomUtil.appendChild(rootEl, "repository");
            Element urlEl = DomUtil.appendChild(repoEl, "url");
            DomUtil.setText(urlEl, repository.getUrl());

            createAuthEl(repository, repoEl);
        } else {
            // Removing already saved groups with this name.
            List<Element> groupElements = DomUtil.getChildren(repoEl, "group");
            for (Element groupEl : groupElements) {
                if (groupName.equals(groupEl.getAttribute("name"))) {
                    repoEl.removeChild(groupEl);
                }
            }

            // The old auth element is removed before a new one is written, so an element never
            // holds two.
            Element authEl = DomUtil.getChild(repoEl, AUTH_TAG);
            if (authEl != null) {
                repoEl.removeChild(authEl);
            }

            createAuthEl(repository, repoEl);
        }

        // Only groups whose name equals groupName are written; any others in the list are skipped.
        for (BaseProjectsGroup group : groups) {
            if (groupName.equals(group.getName())) {
                Element groupEl = DomUtil.appendChild(repoEl, "group");
                groupEl.setAttribute("name", group.getName());
                groupEl.setAttribute("version", group.getVersion());
            }
        }

        // The whole document is rewritten each time, so other repositories in the file are kept as
        // they were read.
        StudioFiles.writeString(path, StudioXml.print(rootEl, null));
    }

    /**
     * Stores the repository's user and password as attributes of a new auth element, the form
     * getSavedRepositories reads back.
     */
    private void createAuthEl(Repository repository, Element repoEl) {
        Element authEl = DomUtil.appendChild(repoEl, AUTH_TAG);
        authEl.setAttribute(NAME_ATTR, repository.getUser());
        authEl.setAttribute(PASSWORD_ATTR, repository.getPassword());
    }

    /**
     * A trial add-on archive may be installed only after its trial licence is verified, and this
     * build holds no key to verify it: every archive is refused.
     */
    public Object processTrialArchive(String zipFileName) throws AddonArchiveProcessingException {
        // No path returns a value; callers only ever see this exception, carrying the archive name
        // they passed.
        throw new AddonArchiveProcessingException("The trial add-on archive " + zipFileName
                + " cannot be verified, so it is not installed.");
    }

    /**
     * Returns the live list, so changes made by a caller are seen by later getGroups calls.
     */
    public List<BaseProjectsGroup> getAdditionalGroups() {
        return additionalGroups;
    }

    /**
     * Pairs a parsed descriptor with whether it came from the local Maven repository; a disk cache
     * hit reports false.
     */
    private class AppDescriptionInfo {
        public Document document;
        public boolean usedLocalMaven;
    }

    /**
     * Finds the current timestamp of a snapshot: the local Maven copy first, then, online, each
     * repository in turn until one gives a non-blank value.
     */
    public SnapshotInfo resolveSnapshotAwareVersion(Collection<Repository> repositories,
                                              String artifactGroup, String artifactName, String version) {
        SnapshotInfo snapshotInfo = new SnapshotInfo();
        snapshotInfo.actualSnapshotVersion = mavenRepository.getLocalArtifactTimestamp(artifactGroup, artifactName, version);
        if (snapshotInfo.actualSnapshotVersion == null && !config.isOfflineMode()) {
            for (Repository currRepo : repositories) {
                try {
                    snapshotInfo.actualSnapshotVersion = mavenRepository.getSnapshotAwareVersion(currRepo, artifactGroup, artifactName, version);
                    // The flag is set for any non-null answer, but the repository is only recorded
                    // for a non-blank one; a blank answer lets the loop try the next repository.
                    snapshotInfo.isRemoteSnapshotVersion = snapshotInfo.actualSnapshotVersion != null;

                    if (StringUtils.isNotBlank(snapshotInfo.actualSnapshotVersion)) {
                        snapshotInfo.targetRemoteRepo = currRepo;
                        break;
                    }
                } catch (Exception e) {
                    log.debug("Artifact '{}' not found in '{}' repository", artifactGroup + ":" + artifactName, currRepo.getUrl());
                }
            }
        }
        // With no answer anywhere the timestamp stays null and targetRemoteRepo stays null, so
        // needToLoadSnapshot asks for a reload and getArtifact searches every repository.
        return snapshotInfo;
    }

    /**
     * Mutable holder: where a snapshot timestamp came from, its value and the repository that
     * supplied it.
     */
    public static class SnapshotInfo {
        public boolean isRemoteSnapshotVersion = false;
        public String actualSnapshotVersion;
        public Repository targetRemoteRepo;
    }

    /**
     * The coordinates of one app component, as the download dialog reads them from its GAV field:
     * group (the app component id), artifact name and version.
     */
    public static class AppComponentInfo {
        public final String appComponentId;
        public final String artifactName;
        public final String version;

        public AppComponentInfo(String appComponentId, String artifactName, String version) {
            this.appComponentId = appComponentId;
            this.artifactName = artifactName;
            this.version = version;
        }
    }

    /**
     * What a verified trial add-on archive would give: its repository and its app components.
     * processTrialArchive refuses every archive, so none is ever made.
     */
    public static class TrialAddonInfo {
        private final Repository repository;
        private final List<AppComponentInfo> appComponentInfoList;

        /**
         * Private, so only code inside BaseProjectsRepo can create one.
         */
        private TrialAddonInfo(Repository repository, List<AppComponentInfo> appComponentInfoList) {
            this.repository = repository;
            this.appComponentInfoList = appComponentInfoList;
        }

        public Repository getRepository() {
            return repository;
        }

        public List<AppComponentInfo> getAppComponentInfoList() {
            return appComponentInfoList;
        }
    }

    /**
     * An app component descriptor could not be found or loaded.
     */
    public static class DescriptorNotFoundException extends Exception {
        public DescriptorNotFoundException(String message) {
            super(message);
        }
    }
}
