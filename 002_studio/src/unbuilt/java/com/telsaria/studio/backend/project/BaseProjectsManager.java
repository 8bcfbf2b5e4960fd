/*
 * Builds platform base-project groups and resolves add-on libraries into LibraryProject trees for
 * the studio backend. Platform groups come from artifact versions reported by the ProgressReporter
 * and are matched against the static supportedVersions table. They are kept per repository URL in
 * memory and written to the base-projects XML file, so they can be restored when the repository
 * fails or the settings are local-only. Add-ons are read from the app-component.xml inside a
 * sources jar. resolveDependencies then links each dependsOn group to a project base project, a
 * platform module or another add-on found through the library's pom, recursing through every
 * level. Groups from plugin extensions are collected through a registry listener and appended to
 * every platform list.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.maven.ProgressReporter;
import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.backend.plugin.Registry;
import com.telsaria.studio.backend.plugin.ep.BaseProjectsGroupExtension;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.PluginContext;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.module.BackendModule;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.module.ComponentModule;
import com.telsaria.studio.common.model.module.CubaProject;
import com.telsaria.studio.common.model.module.LibraryProject;
import com.telsaria.studio.common.model.module.MavenModule;
import com.telsaria.studio.common.model.module.PlatformModule;
import com.telsaria.studio.common.model.module.PortalModule;
import com.telsaria.studio.common.model.module.RestModule;
import com.telsaria.studio.common.model.module.ServiceModule;
import com.telsaria.studio.common.model.module.WebModule;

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

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps the settings, plugin lookup and artifact resolver it was built with; offline and snapshot
 * flags are fixed at construction, while the local-only and read-only flags are checked on each
 * call.
 */
public class BaseProjectsManager {

    /**
     * Keys read from the properties-format "loaded" marker in an add-on's cache directory;
     * needsUpdate uses the remote key when the build name came from a remote repository and the
     * local key otherwise.
     */
    public static final String REMOTE_VERSION_PROPERTY = "remote.artifactVersion";
    public static final String LOCAL_VERSION_PROPERTY = "local.artifactVersion";

    /**
     * Element and attribute names for the credentials stored under each repository entry of the
     * base-projects XML file; NAME is also the attribute that names a saved group.
     */
    public static final String AUTH = "auth";
    public static final String NAME = "name";
    public static final String PASSWORD = "password";

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * PLATFORM names every generated platform group and is the group name used when saving and
     * restoring platform versions.
     */
    public static final String PLATFORM = "platform";
    public static final String BASE_PROJECTS = "base-projects";

    /**
     * Maps a major.minor version prefix to the features whose modules createBaseProjectGroup adds.
     * Insertion order, newest first, is the order in which groups are emitted. Every entry lists
     * the same six features.
     */
    protected static final Map<String, EnumSet<BaseProjectFeature>> supportedVersions = new LinkedHashMap<>();

    static {
        supportedVersions.put("6.8", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW,
                BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        supportedVersions.put("6.7", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW,
                BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        supportedVersions.put("6.6", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW,
                BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        supportedVersions.put("6.5", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW,
                BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        supportedVersions.put("6.4", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW,
                BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        supportedVersions.put("6.3", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW,
                BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        supportedVersions.put("6.2", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW,
                BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        supportedVersions.put("6.1", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW,
                BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        supportedVersions.put("6.0", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW,
                BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
        supportedVersions.put("5.6", EnumSet.of(BaseProjectFeature.REPORTS, BaseProjectFeature.WORKFLOW,
                BaseProjectFeature.FTS, BaseProjectFeature.CHARTS, BaseProjectFeature.CCPAYMENTS, BaseProjectFeature.BPM));
    }

    private Settings settings;
    private PluginManager pluginRegistry;
    private PluginContext context;
    private ProgressReporter artifactResolver;

    /**
     * Copied from settings once in the constructor, so later changes to these two settings do not
     * reach this instance.
     */
    private boolean offline;
    private boolean includeSnapshots;

    /**
     * Groups from plugin extensions; collectExtensionGroups only adds to this list, and
     * loadBaseProjects appends it after the platform groups on every call.
     */
    private List<BaseProjectsGroup> extraBaseProjects = new ArrayList<>();
    /**
     * Platform groups per repository URL, without the extension groups; an empty entry counts as a
     * miss, so a repository that yielded no versions is queried again on the next call.
     */
    private Map<String, List<BaseProjectsGroup>> groupCache = new HashMap<>();

    public BaseProjectsManager(Settings settings, PluginManager pluginManager, PluginContext context,
                               ProgressReporter artifactResolver, Registry registry) {
        this.settings = settings;
        this.pluginRegistry = pluginManager;
        this.context = context;
        this.artifactResolver = artifactResolver;

        this.offline = settings.isOffline();
        this.includeSnapshots = settings.isIncludeSnapshots();

        // The listener fills extraBaseProjects each time the registry reports baseProjectsGroup
        // extensions; nothing is collected until it fires.
        registry.addExtensionListener("baseProjectsGroup", this::collectExtensionGroups);
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Passing no project means the getVersions lookup is used rather than getRemoteVersions.
     */
    public List<BaseProjectsGroup> loadBaseProjects(Repository repository) {
        return loadBaseProjects(null, repository);
    }

    /**
     * Local-only settings read only the saved file. Otherwise the in-memory cache is tried, then
     * the resolver; an IOException from the resolver falls back to the saved file. A successful
     * lookup refreshes both the cache and the saved file.
     */
    public List<BaseProjectsGroup> loadBaseProjects(@Nullable Project project, Repository repository) {
        List<BaseProjectsGroup> groups = new ArrayList<>();

        if (settings.isLocalOnly()) {
            restoreSavedGroup(repository, groups);
        } else {
            List<BaseProjectsGroup> groupsCache = groupCache.get(repository.getUrl());
            if (groupsCache == null || groupsCache.isEmpty()) {
                try {
                    Set<String> artifactVersions;
                    // A project not built against the local Maven repository asks for remote
                    // versions; a null project or a local-Maven project uses getVersions.
                    if (project != null && !project.isMavenLocal()) {
                        if (settings.isLocalOnly()) {
                            return groups;
                        }
                        artifactVersions = artifactResolver
                                .getRemoteVersions(repository, "com.telsaria.cuba", "cuba-global", offline, includeSnapshots);
                    } else {
                        artifactVersions = artifactResolver
                                .getVersions(repository, "com.telsaria.cuba", "cuba-global", offline, includeSnapshots);
                    }

                    // Example: with versions 6.8.1, 6.8-SNAPSHOT and 6.80.0, the key 6.8 picks the
                    // first two; 6.80.0 matches neither "6.8." nor "6.8-" and no key matches it,
                    // so it forms no group.
                    for (String version : supportedVersions.keySet()) {
                        List<String> list = artifactVersions.stream()
                                .filter(s -> s.startsWith(version + ".") || s.startsWith(version + "-"))
                                .collect(Collectors.toList());
                        logger.debug("Found cuba versions: {}", list);
                        VersionUtils.sortVersions(list);

                        for (String artifactVersion : list) {
                            groups.add(createBaseProjectGroup(version, artifactVersion));
                        }
                    }
                    // A copy goes into the cache, so the later addAll of extension groups does not
                    // reach the cached list.
                    groupCache.put(repository.getUrl(), new ArrayList<>(groups));

                    // saveGroup writes only groups named PLATFORM, which covers every group built
                    // here.
                    saveGroup(repository, groups, PLATFORM);
                } catch (IOException e) {
                    logger.warn("Error loading base projects group {} from the repository: {}", PLATFORM, e.toString());

                    restoreSavedGroup(repository, groups);
                }
            } else {
                groups.addAll(groupsCache);
            }
        }

        logger.debug("Loaded base projects: {}", groups);

        // Appended after caching and saving, so extension groups are neither cached nor persisted.
        groups.addAll(extraBaseProjects);

        return groups;
    }

    /**
     * Unlike the resolver path, snapshots are filtered here by the -SNAPSHOT suffix. Versions
     * under one key follow the HashSet's iteration order, not a sorted order.
     */
    private void restoreSavedGroup(Repository repository, List<BaseProjectsGroup> groups) {
        logger.info("Restoring saved base project group {}", PLATFORM);
        Set<String> savedVersions = getSavedVersions(repository, PLATFORM);
        for (String version : supportedVersions.keySet()) {
            for (String artifactVersion : savedVersions) {
                if (artifactVersion.startsWith(version + ".") || artifactVersion.startsWith(version + "-")) {
                    if (!artifactVersion.endsWith("-SNAPSHOT") || includeSnapshots) {
                        groups.add(createBaseProjectGroup(version, artifactVersion));
                    }
                }
            }
        }
    }

    /**
     * Needs a non-null version, because equals is called on it.
     */
    public static boolean isSupportedVersion(String version) {
        for (String key : supportedVersions.keySet()) {
            // The key must be the whole version or be followed by "." or "-", so "6.8.2" and
            // "6.8-SNAPSHOT" both match the key "6.8" but "6.80" does not.
            if (version.equals(key) || version.startsWith(key + ".") || version.startsWith(key + "-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the registry listener. It appends and never clears, so each call adds the groups
     * the extensions return at that moment.
     */
    private void collectExtensionGroups() {
        List<BaseProjectsGroupExtension> baseProjectsGroupExtensions =
                pluginRegistry.getExtensions(context, "baseProjectsGroup");

        for (BaseProjectsGroupExtension extension : baseProjectsGroupExtensions) {
            List<BaseProjectsGroup> baseProjectsGroups = extension.getBaseProjectsGroups();
            extraBaseProjects.addAll(baseProjectsGroups);
        }
    }

    /**
     * version must be a key of supportedVersions, because the result of get is dereferenced for
     * each feature check. With the current table every key has all six features, so each group
     * holds the CubaProject and then six modules built on it, in this fixed order.
     */
    private BaseProjectsGroup createBaseProjectGroup(String version, String artifactVersion) {
        List<AppModule> baseProjects = new ArrayList<>();

        CubaProject cubaProject = new CubaProject(artifactVersion);
        baseProjects.add(cubaProject);

        if (supportedVersions.get(version).contains(BaseProjectFeature.REPORTS)) {
            baseProjects.add(new RestModule(cubaProject));
        }
        if (supportedVersions.get(version).contains(BaseProjectFeature.WORKFLOW)) {
            baseProjects.add(new WebModule(cubaProject));
        }

        if (supportedVersions.get(version).contains(BaseProjectFeature.FTS)) {
            baseProjects.add(new ServiceModule(cubaProject, artifactVersion));
        }
        if (supportedVersions.get(version).contains(BaseProjectFeature.CHARTS)) {
            baseProjects.add(new ComponentModule(cubaProject));
        }
        if (supportedVersions.get(version).contains(BaseProjectFeature.CCPAYMENTS)) {
            baseProjects.add(new PortalModule(cubaProject));
        }
        if (supportedVersions.get(version).contains(BaseProjectFeature.BPM)) {
            baseProjects.add(new BackendModule(cubaProject));
        }

        // One exact artifact version is paired with a different fixed platform version; every
        // other artifact version is used as its own platform version.
        String platformVersion = "4.0.0".equals(artifactVersion) ? "1.5.1" : artifactVersion;
        List<PlatformModule> platformModules = Collections.singletonList(new PlatformModule(platformVersion));

        // The artifact version serves as both the group's version and its display version.
        return new BaseProjectsGroup(PLATFORM, artifactVersion, artifactVersion, baseProjects, platformModules,
                StudioUtils.getCacheDir());
    }

    /**
     * Fails with the VersionException from resolveDescriptor when no descriptor can be found or
     * parsed.
     */
    public LibraryProject loadProject(Collection<Repository> repositories, String artifactGroup, String artifactName,
                                      String version) {

        DescriptorHolder holder = resolveDescriptor(repositories, artifactGroup, artifactName, version);
        Document document = holder.document;
        LibraryProject lib = new LibraryProject();

        // The name is the last dot-separated segment of the group: com.example.reports gives
        // reports, and a group without dots is used whole.
        int index = artifactGroup.lastIndexOf('.');
        if (index < 0) {
            lib.setName(artifactGroup);
        } else {
            lib.setName(artifactGroup.substring(index + 1, artifactGroup.length()));
        }
        lib.setVersion(version);

        lib.setUsedLocalMaven(holder.usedLocalMaven);
        Element appComponentEl = document.getDocumentElement();
        String dependsOn = appComponentEl.getAttribute("dependsOn");
        if (StringUtils.isNotBlank(dependsOn)) {
            // Splits on a comma followed by any whitespace, so "a.b, c.d" yields a.b and c.d.
            lib.getArtifactGroupDependsOn().addAll(Splitter.on(Pattern.compile(",\\s*")).splitToList(dependsOn));
        }
        lib.setArtifactGroup(artifactGroup);

        // Modules with a blank name are skipped together with their artifacts and properties.
        for (Element moduleEl : DomUtil.getChildren(appComponentEl, "module")) {
            String name = moduleEl.getAttribute("name");
            if (StringUtils.isBlank(name)) {
                continue;
            }
            String jar = "";
            // The jar is the first artifact whose ext is not zip, ignoring case, and whose name is
            // not blank; if none qualifies, the module is added with an empty jar name.
            for (Element artifactEl : DomUtil.getChildren(moduleEl, "artifact")) {
                String moduleArtifactName = artifactEl.getAttribute("name");
                if (!"zip".equalsIgnoreCase(artifactEl.getAttribute("ext")) && StringUtils.isNotBlank(moduleArtifactName)) {
                    jar = moduleArtifactName;
                    break;
                }
            }
            lib.addModule(name, jar);

            for (Element propertyEl : DomUtil.getChildren(moduleEl, "property")) {
                String propertyName = propertyEl.getAttribute("name");
                if (StringUtils.isBlank(propertyName)) {
                    continue;
                }
                // DOM getAttribute returns an empty string for a missing attribute, so a property
                // without a value is stored as empty.
                String value = propertyEl.getAttribute("value");
                lib.addModuleProperty(name, propertyName, value);
            }

        }
        return lib;
    }

    /**
     * Any failure, including the VersionExceptions thrown inside, is rethrown as a
     * VersionException with the same message.
     */
    @SneakyThrows
    private DescriptorHolder resolveDescriptor(Collection<Repository> repositories, String artifactGroup,
                                               String artifactName, String version) {
        try {
            Document appComponentDoc;
            // A version counts as a snapshot only when -SNAPSHOT occurs after its first character.
            boolean isSnapshot = version.indexOf("-SNAPSHOT") > 0;

            Repository config = null;
            String name = null;
            boolean autoStart = false;
            // Only snapshots look up their current build name and source repository. For releases,
            // name and config stay null, so downloadArtifact later tries every repository.
            if (isSnapshot) {
                StartupInfo info = lookupArtifact(repositories, artifactGroup, artifactName, version);
                name = info.name;
                config = info.config;
                autoStart = info.autoStart;
            }

            // The cache layout is studio home/cache/group/version/artifact, with a "loaded" marker
            // file inside; for group a.b the descriptor sits at a/b/app-component.xml below that
            // directory.
            Path p = StudioUtils.getStudioHome().resolve("cache").resolve(artifactGroup).resolve(version)
                    .resolve(artifactName);

            Path cacheLoadFile = Paths.get(p.toString(), "loaded");
            // In local-only mode a missing marker is accepted only when the local repository knows
            // the artifact version; otherwise resolution stops here.
            if (settings.isLocalOnly()) {
                if (!Files.exists(cacheLoadFile)) {
                    String data = artifactResolver.getLocalVersion(artifactGroup, artifactName, version);
                    if (data == null) {
                        throw new VersionException("Artifact '" + artifactGroup + ":" + artifactName + ":" +
                                version + "' not found in local repository");
                    }
                }
            }
            if (Files.isDirectory(p) && Files.exists(cacheLoadFile)) {
                // A release is served from the cache whenever the marker exists; a snapshot only
                // when needsUpdate reports the marker as current.
                if (!isSnapshot || !needsUpdate(cacheLoadFile, name, autoStart)) {
                    logger.debug("Sources exist: " + cacheLoadFile);

                    Path mainSourcePath = p.resolve(artifactGroup.replace('.', '/') + "/app-component.xml");

                    if (Files.exists(mainSourcePath)) {
                        Document document = XmlDocuments.parse(mainSourcePath);

                        DescriptorHolder descriptorHolder = new DescriptorHolder(this);
                        descriptorHolder.document = document;
                        // Descriptors read from the cache are reported as not coming from local
                        // Maven.
                        descriptorHolder.usedLocalMaven = false;
                        return descriptorHolder;
                    }
                }
            }
            boolean usedLocalMaven = true;
            // The local repository is tried first with no classifier; only when it yields nothing
            // and remote access is allowed is the sources classifier downloaded.
            byte[] jar = artifactResolver.getLocalArtifact(artifactGroup, artifactName, version, null);

            if (jar == null && !settings.isLocalOnly()) {
                jar = downloadArtifact(config, repositories, true, artifactGroup, artifactName, version,
                        "sources", null);
                // downloadArtifact throws rather than return null, so the null check below is
                // reached with null only in local-only mode.
                usedLocalMaven = false;
            }
            if (jar == null) {
                throw new VersionException("Artifact " + artifactGroup + ":" + artifactName + ":" +
                        version + " not found in the repository");
            }
            // The jar is written and unpacked in a fresh temporary directory; the cache directory
            // under studio home is not written here.
            Path tempDir = FileUtils2.createTempDir();
            try {
                // Names join group, version and artifact with underscores, e.g. a.b_1.0_foo.jar,
                // and the extraction directory is the same name without .jar.
                Path jarPath = tempDir.resolve(artifactGroup + "_" + version + "_" + artifactName + ".jar");
                Files.write(jarPath, jar);
                Path extractedDir = tempDir.resolve(artifactGroup + "_" + version + "_" + artifactName);
                Files.createDirectories(extractedDir);
                FileUtils2.unzip(jarPath, extractedDir);

                Path appComponentFile;

                appComponentFile = Paths.get(extractedDir.toString(),
                        artifactGroup.replace('.', '/') + "/app-component.xml");

                appComponentDoc = null;
                if (Files.exists(appComponentFile)) {
                    appComponentDoc = XmlDocuments.parse(appComponentFile);
                }
            } finally {
                // The temporary copy is removed once the descriptor is parsed or the attempt
                // fails, so only the Document outlives this method.
                FileUtils2.deleteDirectory(tempDir);
            }

            // A jar without app-component.xml at the group's path fails here.
            if (appComponentDoc == null) {
                throw new VersionException("App component descriptor not found in "
                        + artifactGroup + ":" + artifactName + ":" + version);
            }
            DescriptorHolder descriptorHolder = new DescriptorHolder(this);
            descriptorHolder.document = appComponentDoc;
            descriptorHolder.usedLocalMaven = usedLocalMaven;
            return descriptorHolder;
        } catch (Exception e) {
            throw new VersionException(e.getMessage(), e);
        }
    }

    /**
     * With config set, only that repository is asked and its errors propagate. Without it,
     * repositories are tried in order, errors are logged at debug, and the first non-null result
     * wins. No result throws FileNotFoundException, undeclared, through SneakyThrows.
     */
    @SneakyThrows
    @Nonnull
    public byte[] downloadArtifact(@Nullable Repository config, Collection<Repository> repositories,
                                   boolean allowSnapshot, String artifactGroup, String artifactName,
                                   String version, @Nullable String classifier, @Nullable String extension) {
        byte[] file = null;
        if (config == null) {
            for (Repository repository : repositories) {
                try {
                    file = artifactResolver
                            .downloadArtifact(repository, artifactGroup, artifactName, version, classifier, extension, allowSnapshot);
                    if (file != null) {
                        break;
                    }
                } catch (Exception e) {
                    logger.debug("Artifact '{}' not found in '{}' repository", artifactGroup + ":" +
                            artifactName, repository.getUrl());
                }
            }
        } else {
            file = artifactResolver.downloadArtifact(config, artifactGroup, artifactName, version,
                    classifier, extension, allowSnapshot);
        }

        if (file == null) {
            throw new FileNotFoundException("Artifact " + artifactGroup + ":" + artifactName + ":" +
                    version + " not found in the repositories:" +
                    StudioUtils.collectRepositoryUrls(repositories));
        }
        return file;
    }

    /**
     * Decides whether cached sources must be refreshed for the given build name. In local-only
     * mode a blank name keeps the cache.
     */
    public boolean needsUpdate(Path loadedFile, String name, boolean autoStart) {
        if (settings.isLocalOnly()) {
            if (StringUtils.isBlank(name)) {
                return false;
            }
        }
        // Outside that case, a missing marker or a blank name always forces an update.
        if (!Files.exists(loadedFile) || StringUtils.isBlank(name)) {
            return true;
        }
        Properties properties = new Properties();
        // A read error is logged and leaves the properties empty, so the blank check below returns
        // true.
        try {
            try (InputStream is = new FileInputStream(loadedFile.toFile())) {
                properties.load(is);
            }
        } catch (IOException e) {
            logger.error("Error reading file " + loadedFile, e);
        }

        String prop;
        if (autoStart) {
            prop = properties.getProperty(REMOTE_VERSION_PROPERTY);
        } else {
            prop = properties.getProperty(LOCAL_VERSION_PROPERTY);
        }

        // compareTo is a plain string comparison: a stored 1.0-2 against the name 1.0-3 compares
        // smaller, so an update is needed; an equal or greater stored value keeps the cache.
        if (StringUtils.isBlank(prop) || prop.compareTo(name) < 0) {
            return true;
        }

        return false;
    }

    /**
     * collectVersions walks the dependsOn lists that resolveBaseProjects has just rebuilt, so the
     * calls must run in this order.
     */
    public void resolveDependencies(LibraryProject appLibrary,
                                    Project project, List<Repository> repositories) {
        resolveBaseProjects(appLibrary, project, repositories);
        String platformVersion = project.getCubaProject().getGroup().getPlatformVersion();
        ensureGroup(appLibrary, platformVersion);

        // Sorted with VersionComparator so last() is the highest version found; the result is null
        // when no version was found.
        Set<String> cubaVersions = new TreeSet<>(new VersionComparator());
        collectVersions(repositories, appLibrary, cubaVersions);

        appLibrary.setCubaVersion(cubaVersions.isEmpty() ? null : ((TreeSet<String>) cubaVersions).last());
    }

    /**
     * Recurses into add-on dependencies and, for every other dependency, reads the versions of the
     * matching -global artifacts from this library's own pom; a library without a MavenModule
     * contributes nothing.
     */
    private void collectVersions(List<Repository> repositories, LibraryProject appLibrary, Collection<String> cubaVersions) {
        MavenModule mavenModule = appLibrary.getModule(MavenModule.class);
        if (mavenModule == null) {
            return;
        }
        Document pom = null;

        for (AppModule module : appLibrary.getDependsOn()) {
            if (module instanceof LibraryProject) {
                collectVersions(repositories, ((LibraryProject) module), cubaVersions);
            } else {
                // The pom is loaded once, at the first non-library dependency; if it cannot be
                // loaded, the remaining dependencies of this library are skipped.
                if (pom == null) {
                    String pomFile = loadPom(repositories, appLibrary, mavenModule);
                    if (pomFile == null) {
                        logger.warn("Unable to load pom.xml for {}", appLibrary.getPresentationGav());
                        return;
                    }
                    pom = XmlDocuments.parseString(pomFile);
                }
                String ns = XmlDocuments.getNamespace(pom);
                List<Element> dependencies = findDependencyElements(pom, ns, module.getArtifactGroup());
                for (Element element : dependencies) {
                    Element versionEl = DomUtil.getChild(element, "version");
                    if (versionEl == null) {
                        continue;
                    }
                    String version = DomUtil.getText(versionEl);
                    cubaVersions.add(version);
                }
            }
        }
    }

    /**
     * Fills only a missing group and leaves an existing one in place. The new group contains just
     * the library and takes its name and version.
     */
    private void ensureGroup(LibraryProject appLibrary, String platformVersion) {
        if (appLibrary.getGroup() != null) {
            return;
        }
        List<AppModule> baseProjects = new ArrayList<>();
        baseProjects.add(appLibrary);

        BaseProjectsGroup group = new BaseProjectsGroup(
                appLibrary.getName(),
                appLibrary.getVersion(),
                platformVersion,
                baseProjects,
                Collections.singletonList(new PlatformModule(platformVersion)),
                StudioUtils.getCacheDir());

        appLibrary.setGroup(group);
    }

    /**
     * A cached release pom is returned without any download. A snapshot pom is always downloaded
     * again, falling back to the cached copy when every repository fails. Whatever is returned is
     * written back to the cache.
     */
    private String loadPom(List<Repository> repositories, LibraryProject appLibrary, MavenModule mavenModule) {
        String cachedPom;
        cachedPom = getCachedPom(appLibrary, mavenModule);

        if (StringUtils.isNotBlank(cachedPom) && !VersionUtils.isSnapshot(appLibrary.getVersion())) {
            return cachedPom;
        }

        String pomFile = null;
        for (Repository repository : repositories) {
            try {
                pomFile = artifactResolver.downloadPom(repository, appLibrary.getArtifactGroup(),
                        mavenModule.getArtifactName(), appLibrary.getVersion());
                if (pomFile != null) {
                    break;
                }
            } catch (Exception e) {
                logger.debug("Artifact '{}' not found in '{}' repository", appLibrary.getArtifactGroup()
                        + ":" + mavenModule.getArtifactName(), repository.getUrl());
            }
        }

        if (pomFile == null) {
            pomFile = cachedPom;
        }

        if (pomFile != null) {
            cachePom(appLibrary, mavenModule, pomFile);
        }

        return pomFile;
    }

    /**
     * Rebuilds appLibrary.getDependsOn from scratch, so repeated calls do not duplicate entries.
     */
    private void resolveBaseProjects(LibraryProject appLibrary,
                                     Project project, List<Repository> repositories) {
        appLibrary.getDependsOn().clear();
        if (appLibrary.getArtifactGroupDependsOn().isEmpty()) {
            return;
        }
        MavenModule mavenModule = appLibrary.getModule(MavenModule.class);
        if (mavenModule == null) {
            return;
        }
        String pomFile = loadPom(repositories, appLibrary, mavenModule);
        if (pomFile == null) {
            logger.warn("Unable to load pom.xml for {}", appLibrary.getPresentationGav());
            return;
        }
        Document pom = XmlDocuments.parseString(pomFile);
        String ns = XmlDocuments.getNamespace(pom);
        // Each dependsOn group is resolved by the first source that has it: the project's own base
        // projects, then the platform groups for core groups, then the library's pom.
        for (String artifactGroup : appLibrary.getArtifactGroupDependsOn()) {
            if (addFromProjectGroups(appLibrary, project, artifactGroup)) {
                continue;
            }
            if (addFromCubaRepository(appLibrary, project, artifactGroup)) {
                continue;
            }
            List<Element> dependencies = findDependencyElements(pom, ns, artifactGroup);

            LibraryProject baseProject = null;
            for (Element element : dependencies) {
                Element versionEl = DomUtil.getChild(element, "version");
                if (versionEl == null) {
                    continue;
                }
                String version = DomUtil.getText(versionEl);
                // findDependencyElements keeps only elements with an artifactId child, so this
                // getChild finds one.
                String artifactName = DomUtil.getText(DomUtil.getChild(element, "artifactId")).trim();
                try {
                    baseProject = loadProject(repositories, artifactGroup, artifactName, version);
                    // The first loadable dependency wins; a failure moves on to the next
                    // candidate.
                    break;
                } catch (VersionException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
            if (baseProject != null) {
                // Add-ons loaded this way get a group whose platform version is
                // getCubaGradlePluginVersion.
                ensureGroup(baseProject, project.getCubaGradlePluginVersion());
                appLibrary.getDependsOn().add(baseProject);
                // Recursion is depth-first and rebuilds the loaded project's own dependsOn list.
                if (!baseProject.getArtifactGroupDependsOn().isEmpty()) {
                    resolveBaseProjects(baseProject, project, repositories);
                }
            } else {
                logger.error("Cannot load base project with component id '" + artifactGroup + "'");
            }
        }
    }

    /**
     * Selects dependency elements at any depth whose groupId text equals the group exactly, with
     * the pom's default namespace bound. It then keeps those whose trimmed artifactId ends with
     * -global, e.g. foo-global but not foo-web.
     */
    private List<Element> findDependencyElements(Document pom, String ns, String artifactGroup) {
        XPathWrapper xrWrapper = new XPathWrapper("//:dependency[:groupId/text() = $groupId]");
        return xrWrapper.bindDefaultNamespace(ns).bindVariable("groupId", artifactGroup)
                .evaluate(pom, Element.class)
                .stream()
                .filter(element -> {
                    Element artifactIdElement = DomUtil.getChild(element, "artifactId");
                    if (artifactIdElement == null) {
                        return false;
                    }
                    String artifactId = DomUtil.getText(artifactIdElement);
                    return StringUtils.endsWith(StringUtils.trim(artifactId), "-global");
                }).collect(Collectors.toList());
    }

    /**
     * Applies only to groups listed in AppModule.corePackagePrefixes. It matches a platform group
     * whose version equals getCubaGradlePluginVersion and adds the first base project with that
     * artifact group. It may trigger a full loadBaseProjects, including resolver calls on a cache
     * miss.
     */
    private boolean addFromCubaRepository(LibraryProject appLibrary, Project project, String artifactGroup) {
        if (!AppModule.corePackagePrefixes.contains(artifactGroup)) {
            return false;
        }
        Assert.notNull(project.getCubaGradlePluginVersion(),
                "Cuba gradle plugin version is null");
        // loadBaseProjects also appends extension groups, so they are searched too when their
        // version matches.
        for (BaseProjectsGroup baseProjectsGroup : loadBaseProjects(project, project.getCubaRepositoryNN())) {
            if (!Objects.equals(baseProjectsGroup.getVersion(), project.getCubaGradlePluginVersion())) {
                continue;
            }
            for (AppModule cubaBaseProject : baseProjectsGroup.getBaseProjects()) {
                if (Objects.equals(artifactGroup, cubaBaseProject.getArtifactGroup())) {
                    appLibrary.getDependsOn().add(cubaBaseProject);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first project base project with an equal artifact group is added; later matches are
     * ignored.
     */
    private boolean addFromProjectGroups(LibraryProject appLibrary, Project project, String artifactGroup) {
        for (AppModule baseProject : project.getAllBaseProjects()) {
            if (Objects.equals(artifactGroup, baseProject.getArtifactGroup())) {
                appLibrary.getDependsOn().add(baseProject);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads studio home/cache/__pom__/group/artifact/version/pom.xml, the same path cachePom
     * writes; returns null when no file exists.
     */
    @Nullable
    public String getCachedPom(LibraryProject appLibrary, MavenModule mavenModule) {
        Path p = StudioUtils.getStudioHome().resolve(Paths.get("cache", "__pom__",
                appLibrary.getArtifactGroup(), mavenModule.getArtifactName(), appLibrary.getVersion()));
        String pomFile;
        p = p.resolve("pom.xml");
        if (Files.exists(p)) {
            pomFile = FileUtils2.readFile(p);
            return pomFile;
        }
        return null;
    }

    /**
     * A failure to create the directories is logged and the write is still attempted.
     */
    protected void cachePom(LibraryProject appLibrary, MavenModule mavenModule, @Nonnull String pomFile) {
        Path p = StudioUtils.getStudioHome().resolve(Paths.get("cache", "__pom__",
                appLibrary.getArtifactGroup(), mavenModule.getArtifactName(), appLibrary.getVersion()));
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            logger.error("Unable to save pom.xml", e);
        }
        FileUtils2.writeFile(p.resolve("pom.xml"), pomFile);
    }

    /**
     * Reads the saved file on each call and returns the first repository whose URL matches,
     * default repositories included.
     */
    @Nullable
    public Repository findRepository(String url) {
        return getRepositories().stream()
                .filter(r -> Objects.equals(r.getUrl(), url))
                .findFirst().orElse(null);
    }

    /**
     * Entries need both a url and an auth child; an entry missing either is skipped. File order is
     * kept, and two fixed repositories are added at the end when no saved entry already has their
     * URL.
     */
    public Set<Repository> getRepositories() {
        Set<Repository> repositories = new LinkedHashSet<>();

        Document doc = XmlDocuments.loadOrCreate(StudioUtils.getBaseProjectsCachePath(), BASE_PROJECTS);
        Element root = doc.getDocumentElement();
        List<Element> repoElements = DomUtil.getChildren(root, "repository");

        for (Element repoElement : repoElements) {
            Element url = DomUtil.getChild(repoElement, "url");
            if (url == null) {
                continue;
            }
            Element auth = DomUtil.getChild(repoElement, AUTH);
            if (auth == null) {
                continue;
            }
            Repository repository = new Repository(DomUtil.getText(url), auth.getAttribute(NAME), auth.getAttribute(PASSWORD));
            repositories.add(repository);
        }

        if (!containsUrl(repositories, "https://repo.vendor.example/content/groups/work")) {
            repositories.add(new Repository("https://repo.vendor.example/content/groups/work", "REPO_USER", "REPO_PASSWORD"));
        }
        if (!containsUrl(repositories, "https://dl.vendor.example/main")) {
            repositories.add(new Repository("https://dl.vendor.example/main", "", ""));
        }


        return repositories;
    }

    /**
     * Compares with Objects.equals, so a null URL on either side does not throw.
     */
    public static boolean containsUrl(Collection<Repository> repositories, String url) {
        return repositories.stream().anyMatch(repo -> Objects.equals(repo.getUrl(), url));
    }

    /**
     * Collects versions of one group from every repository entry whose URL text equals the
     * repository's URL. The platform group also takes the plain version children of those entries.
     * Returns an empty set when nothing is saved.
     */
    public Set<String> getSavedVersions(Repository repository, String group) {
        Set<String> managedProjects = new HashSet<>();

        Document doc = XmlDocuments.loadOrCreate(StudioUtils.getBaseProjectsCachePath(), BASE_PROJECTS);
        Element root = doc.getDocumentElement();
        List<Element> repoElements = DomUtil.getChildren(root, "repository");

        for (Element repoElement : repoElements) {
            Element url = DomUtil.getChild(repoElement, "url");
            if (url == null) {
                continue;
            }
            if (repository.getUrl().equals(DomUtil.getText(url))) {
                List<Element> groupElements = DomUtil.getChildren(repoElement, "group");
                for (Element groupElement : groupElements) {
                    if (groupElement.getAttribute("name").equals(group)) {
                        managedProjects.add(groupElement.getAttribute("version"));
                    }
                }

                if (PLATFORM.equals(group)) {
                    List<Element> versionElements = DomUtil.getChildren(repoElement, "version");
                    for (Element versionElement : versionElements) {
                        managedProjects.add(DomUtil.getText(versionElement));
                    }
                }
            }
        }

        logger.debug("Found saved base project group {} versions: {}", group, managedProjects);

        return managedProjects;
    }

    /**
     * Removes only the first entry with that URL and rewrites the file only when one was found;
     * does nothing in read-only mode.
     */
    public void removeRepository(Repository config) {
        if (settings.isReadOnly()) {
            return;
        }
        Path path = StudioUtils.getBaseProjectsCachePath();
        Document doc = XmlDocuments.loadOrCreate(path, BASE_PROJECTS);
        Element root = doc.getDocumentElement();
        Element repoEl = null;
        for (Element el : DomUtil.getChildren(root, "repository")) {
            Element url = DomUtil.getChild(el, "url");
            if (url == null) {
                continue;
            }
            if (config.getUrl().equals(DomUtil.getText(url))) {
                repoEl = el;
                break;
            }
        }
        if (repoEl != null) {
            repoEl.getParentNode().removeChild(repoEl);
            FileUtils2.writeFile(path, XmlDocuments.toXml(root, (Project) null));
        }
    }

    /**
     * Finds or creates the repository entry, replaces its saved groups of this name and its
     * credentials, and rewrites the whole file. Groups in the list with another name are not
     * written.
     */
    public void saveGroup(Repository config, List<BaseProjectsGroup> baseProjectsGroups, String group) {
        if (settings.isReadOnly()) {
            return;
        }
        Path path = StudioUtils.getBaseProjectsCachePath();
        Document doc = XmlDocuments.loadOrCreate(path, BASE_PROJECTS);
        Element root = doc.getDocumentElement();
        Element repoEl = null;
        for (Element el : DomUtil.getChildren(root, "repository")) {
            Element url = DomUtil.getChild(el, "url");
            if (url == null) {
                continue;
            }
            if (config.getUrl().equals(DomUtil.getText(url))) {
                repoEl = el;
                break;
            }
        }
        // A repository without a saved entry gets a new one holding its URL and credentials.
        if (repoEl == null) {
            repoEl = DomUtil.appendChild(root, "repository");

            Element urlEl = DomUtil.appendChild(repoEl, "url");
            DomUtil.setText(urlEl, config.getUrl());

            saveAuth(config, repoEl);
        } else {
            // Old entries of this group are removed so the saved set matches the new list instead
            // of growing; other groups stay.
            for (Element el : DomUtil.getChildren(repoEl, "group")) {
                if ((group).equals(el.getAttribute("name"))) {
                    repoEl.removeChild(el);
                }
            }
            // The auth element is replaced so the file holds the credentials given to the most
            // recent save.
            Element auth = DomUtil.getChild(repoEl, AUTH);
            if (auth != null) {
                repoEl.removeChild(auth);
            }

            saveAuth(config, repoEl);
        }

        for (BaseProjectsGroup baseProjectsGroup : baseProjectsGroups) {
            if ((group).equals(baseProjectsGroup.getName())) {
                Element groupEl = DomUtil.appendChild(repoEl, "group");

                groupEl.setAttribute(NAME, baseProjectsGroup.getName());
                groupEl.setAttribute("version", baseProjectsGroup.getVersion());
            }
        }

        FileUtils2.writeFile(path, XmlDocuments.toXml(root, (Project) null));
    }

    /**
     * Stores user and password as attributes, in the form getRepositories reads back.
     */
    private void saveAuth(Repository config, Element repoEl) {
        Element auth = DomUtil.appendChild(repoEl, AUTH);
        auth.setAttribute(NAME, config.getUser());
        auth.setAttribute(PASSWORD, config.getPassword());
    }

    /**
     * Returns the live list, so changes made by the caller alter what loadBaseProjects appends.
     */
    public List<BaseProjectsGroup> getBaseProjects() {
        return extraBaseProjects;
    }

    /**
     * The local repository answers first; remote repositories are asked only if it has no build
     * and remote access is allowed. autoStart is set once a remote repository returns a name, and
     * config is the repository whose name was not blank. With no answer the name stays null.
     */
    public StartupInfo lookupArtifact(Collection<Repository> repositories, String groupId, String artifactId, String baseVersion) {
        StartupInfo info = new StartupInfo();

        info.name = artifactResolver.getLocalVersion(groupId, artifactId, baseVersion);
        if (info.name == null && !settings.isLocalOnly()) {
            for (Repository repository : repositories) {
                try {
                    info.name = artifactResolver.getRemoteVersion(repository, groupId, artifactId, baseVersion);
                    info.autoStart = (info.name != null);
                    if (StringUtils.isNotBlank(info.name)) {
                        info.config = repository;
                        break;
                    }
                } catch (Exception e) {
                    logger.debug("Artifact '{}' not found in '{}' repository", groupId + ":" + artifactId, repository.getUrl());
                }
            }
        }

        return info;
    }
}
