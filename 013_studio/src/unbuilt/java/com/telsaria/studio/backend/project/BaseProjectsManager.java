/*
 * Keeps the list of base project groups: one ProjectGroup per platform version, each holding a
 * CubaProject plus the add-on projects its major.minor feature set allows. initialize fills the
 * list from the artifact repository's version listing and records those versions in the
 * base-projects file under the configured repository URL. Offline, or when loading throws
 * IOException, it rebuilds the list from that file instead. The constructor must run first, since
 * it creates the tmp directory and reads the flags used later. The class also reads app-component
 * descriptors from artifact jars into CustomProject objects and can scrape version numbers from a
 * repository page.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Splitter;
import com.google.common.io.CharStreams;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.m.CompositeArtifactResolver;
import com.telsaria.studio.backend.plugin.ApplicationEvents;
import com.telsaria.studio.backend.plugin.PluginLoader;
import com.telsaria.studio.backend.plugin.ep.BaseProjectsGroupExtension;
import com.telsaria.studio.common.BeanLookup;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.project.BpmProject;
import com.telsaria.studio.common.model.project.CcPaymentsProject;
import com.telsaria.studio.common.model.project.ChartsProject;
import com.telsaria.studio.common.model.project.CubaProject;
import com.telsaria.studio.common.model.project.CustomProject;
import com.telsaria.studio.common.model.project.FtsProject;
import com.telsaria.studio.common.model.project.GradlePluginDependency;
import com.telsaria.studio.common.model.project.ProjectGroup;
import com.telsaria.studio.common.model.project.ReportsProject;
import com.telsaria.studio.common.model.project.WorkflowProject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseProjectsManager {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Name given to every platform group; saveGroups and loadSavedVersions match on it.
     */
    public static final String PLATFORM_GROUP = "platform";

    public static final String BASE_PROJECTS_FILE = "base-projects";

    /**
     * Shared list: initialize and addExtensionGroups append to it, and getBaseProjectGroups hands
     * out the same instance.
     */
    private List<ProjectGroup> baseProjectGroups = new ArrayList<>();

    /**
     * Supported major.minor keys and their add-ons. Insertion order is kept, so every loop over
     * the keys runs from 6.3 down to 5.2 and groups come out newest key first. Keys 5.2 to 5.5
     * lack BPM.
     */
    private static final Map<String, EnumSet<PlatformFeature>> platformFeaturesByVersion = new LinkedHashMap<>();

    static {
        platformFeaturesByVersion.put("6.3", EnumSet.of(PlatformFeature.REPORTS, PlatformFeature.WORKFLOW, PlatformFeature.FTS, PlatformFeature.CHARTS, PlatformFeature.CCPAYMENTS, PlatformFeature.BPM));
        platformFeaturesByVersion.put("6.2", EnumSet.of(PlatformFeature.REPORTS, PlatformFeature.WORKFLOW, PlatformFeature.FTS, PlatformFeature.CHARTS, PlatformFeature.CCPAYMENTS, PlatformFeature.BPM));
        platformFeaturesByVersion.put("6.1", EnumSet.of(PlatformFeature.REPORTS, PlatformFeature.WORKFLOW, PlatformFeature.FTS, PlatformFeature.CHARTS, PlatformFeature.CCPAYMENTS, PlatformFeature.BPM));
        platformFeaturesByVersion.put("6.0", EnumSet.of(PlatformFeature.REPORTS, PlatformFeature.WORKFLOW, PlatformFeature.FTS, PlatformFeature.CHARTS, PlatformFeature.CCPAYMENTS, PlatformFeature.BPM));
        platformFeaturesByVersion.put("5.6", EnumSet.of(PlatformFeature.REPORTS, PlatformFeature.WORKFLOW, PlatformFeature.FTS, PlatformFeature.CHARTS, PlatformFeature.CCPAYMENTS, PlatformFeature.BPM));
        platformFeaturesByVersion.put("5.5", EnumSet.of(PlatformFeature.REPORTS, PlatformFeature.WORKFLOW, PlatformFeature.FTS, PlatformFeature.CHARTS, PlatformFeature.CCPAYMENTS));
        platformFeaturesByVersion.put("5.4", EnumSet.of(PlatformFeature.REPORTS, PlatformFeature.WORKFLOW, PlatformFeature.FTS, PlatformFeature.CHARTS, PlatformFeature.CCPAYMENTS));
        platformFeaturesByVersion.put("5.3", EnumSet.of(PlatformFeature.REPORTS, PlatformFeature.WORKFLOW, PlatformFeature.FTS, PlatformFeature.CHARTS, PlatformFeature.CCPAYMENTS));
        platformFeaturesByVersion.put("5.2", EnumSet.of(PlatformFeature.REPORTS, PlatformFeature.WORKFLOW, PlatformFeature.FTS, PlatformFeature.CHARTS, PlatformFeature.CCPAYMENTS));
    }

    private StudioConfig config;
    private PluginLoader pluginManager;
    private BeanLookup beanProvider;
    private CompositeArtifactResolver artifactClient;
    private ApplicationEvents pluginHost;
    private Path tmpDir;
    private boolean localMavenEnabled;
    private boolean snapshotsEnabled;

    public BaseProjectsManager(StudioConfig config, PluginLoader pluginManager,
                               BeanLookup beanProvider, CompositeArtifactResolver artifactClient,
                               ApplicationEvents pluginHost) {
        this.config = config;
        this.pluginManager = pluginManager;
        this.beanProvider = beanProvider;
        this.artifactClient = artifactClient;
        this.pluginHost = pluginHost;
        // Both flags are read once here and later passed to the repository listing; config changes
        // after construction do not affect them.
        localMavenEnabled = config.isUseMilestones();
        snapshotsEnabled = config.isUseSnapshots();
        tmpDir = StudioPaths.getStudioHome().resolve("tmp");
        // The tmp directory must exist before downloadArtifact writes jars into it; a failure here
        // aborts construction as an unchecked exception.
        try {
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Registers for the same "baseProjectsGroup" extension point that addExtensionGroups
        // queries.
        pluginHost.addListener("baseProjectsGroup", new ExtensionHook(this));
    }


    @PostConstruct
    public void initialize() {
        String user = config.getRepositoryUser();
        String password = config.getRepositoryPassword();

        // Authenticator.setDefault is JVM-wide, so these credentials answer challenges for every
        // URL connection in the process, including fetchRemoteVersions. Nothing is installed
        // unless both values are present.
        if (user != null && password != null) {
            logger.debug("Authenticating in the repository using values stored in configuration");
            Authenticator.setDefault(new CredentialsAuthenticator(this, user, password));
        }

        if (config.isOfflineMode()) {
            restoreSavedGroups();
        } else {
            try {
                // Groups added before an IOException stay in the list; the restored groups are
                // then appended after them.
                loadRemoteVersions();

                // Saving right after a successful load replaces this repository's platform group
                // entries in the file with exactly the versions just found.
                saveGroups(baseProjectGroups, PLATFORM_GROUP);
            } catch (IOException e) {
                logger.warn("Error loading base projects group {} from the repository: {}",
                        PLATFORM_GROUP, e.toString());
                restoreSavedGroups();
            }
        }

        logger.debug("Loaded base projects: {}", baseProjectGroups);
    }

    private void loadRemoteVersions() throws IOException {
        // Each key triggers its own listAllVersions call, so the repository is listed once per
        // supported version, nine times in all.
        for (String majorVersion : platformFeaturesByVersion.keySet()) {
            List<String> versions = findCubeVersions(majorVersion);

            // The listing arrives in Set order; sorting here fixes the order in which groups
            // appear within a key.
            VersionUtils.sortVersions(versions);

            for (String version : versions) {
                baseProjectGroups.add(createBaseProjectGroup(majorVersion, version));
            }
        }
    }

    /**
     * The key must be the whole version or be followed by "." or "-", e.g. "6.2.5" matches "6.2"
     * but "6.20" does not.
     */
    public static boolean isSupportedVersion(String version) {
        for (String supportedVersion : platformFeaturesByVersion.keySet()) {
            if (version.equals(supportedVersion) || version.startsWith(supportedVersion + ".")
                    || version.startsWith(supportedVersion + "-"))
                return true;
        }
        // Reached for anything outside the table, e.g. "7.0" or "5.1.3".
        return false;
    }

    /**
     * Appends each plugin's groups as given, with no duplicate check, after whatever initialize
     * already added.
     */
    final void addExtensionGroups() {
        for (BaseProjectsGroupExtension extension : pluginManager.getExtensions(beanProvider, "baseProjectsGroup")) {
            List<ProjectGroup> groups = extension.getBaseProjectsGroups();
            baseProjectGroups.addAll(groups);
        }
    }

    /**
     * majorVersion must be a table key: an unknown key makes get return null, and the first
     * contains call throws NullPointerException. CubaProject comes first, and every add-on is
     * built around it.
     */
    private ProjectGroup createBaseProjectGroup(String majorVersion, String version) {
        List availableProjects = new ArrayList<>();
        CubaProject cubaProject = new CubaProject(version);
        availableProjects.add(cubaProject);
        if (platformFeaturesByVersion.get(majorVersion).contains(PlatformFeature.REPORTS))
            availableProjects.add(new ReportsProject(cubaProject));
        if (platformFeaturesByVersion.get(majorVersion).contains(PlatformFeature.WORKFLOW))
            availableProjects.add(new WorkflowProject(cubaProject));
        if (platformFeaturesByVersion.get(majorVersion).contains(PlatformFeature.FTS))
            availableProjects.add(new FtsProject(cubaProject, version));
        if (platformFeaturesByVersion.get(majorVersion).contains(PlatformFeature.CHARTS))
            availableProjects.add(new ChartsProject(cubaProject));
        if (platformFeaturesByVersion.get(majorVersion).contains(PlatformFeature.CCPAYMENTS))
            availableProjects.add(new CcPaymentsProject(cubaProject));
        if (platformFeaturesByVersion.get(majorVersion).contains(PlatformFeature.BPM))
            availableProjects.add(new BpmProject(cubaProject));

        // Only the exact string "4.0.0" gets a different Gradle plugin version; any other version
        // uses itself, e.g. "6.2.5" gets plugin "6.2.5".
        String gradlePluginVersion =
                "4.0.0".equals(version)
                        ? "1.5.1"
                        : version;
        List<GradlePluginDependency> plugins = Collections.singletonList(new GradlePluginDependency(gradlePluginVersion));
        // The group name is always PLATFORM_GROUP, which is what saveGroups later filters on.
        return new ProjectGroup(PLATFORM_GROUP, version, version, availableProjects, plugins, StudioPaths.getDefaultLocation());
    }

    private List<String> findCubeVersions(String majorVersion) {
        // The returned set is filtered in place through its iterator; the result is then copied to
        // a list in the set's iteration order.
        Set<String> versions = artifactClient.listAllVersions("com.telsaria.cuba", "cuba-global", localMavenEnabled, snapshotsEnabled);
        Iterator<String> iterator = versions.iterator();
        while (iterator.hasNext()) {
            String version = iterator.next();
            // "6.3.2" and "6.3-SNAPSHOT" are kept for "6.3", "6.30" is not.
            if (!version.startsWith(majorVersion + ".") && !version.startsWith(majorVersion + "-")) {
                iterator.remove();
            }
        }
        logger.debug("Found cuba versions: {}", versions);

        return new ArrayList<>(versions);
    }

    @Nullable
    public CustomProject loadAppComponent(String artifactGroup, String moduleName, String appComponentVersion) {
        ArtifactDescriptor d = downloadArtifact(artifactGroup, moduleName, appComponentVersion);
        if (d == null) {
            logger.error("App component descriptor not found: " + artifactGroup + ":" + moduleName + ":" + appComponentVersion);
            return null;
        }
        Document doc = d.document;

        CustomProject customAppComponent = new CustomProject();
        int lastDot = artifactGroup.lastIndexOf('.');
        if (lastDot < 0)
            customAppComponent.setName(artifactGroup);
        else
            customAppComponent.setName(artifactGroup.substring(lastDot + 1, artifactGroup.length()));

        customAppComponent.setVersion(appComponentVersion);
        customAppComponent.setUsedLocalMaven(d.usedLocalMaven);
        Element rootElement = doc.getDocumentElement();
        String dependsOn = rootElement.getAttribute("dependsOn");
        if (StringUtils.isNotBlank(dependsOn)) {
            // dependsOn is split on commas followed by optional spaces: "a.b, c.d" yields "a.b"
            // and "c.d".
            customAppComponent.getArtifactGroupDependsOn().addAll(Splitter.on(Pattern.compile(",\\s*")).splitToList(dependsOn));
        }
        customAppComponent.setArtifactGroup(artifactGroup);

        List<Element> elements = DomUtil.getChildren(rootElement, "module");
        for (Element moduleElem : elements) {
            String name = moduleElem.getAttribute("name");
            // Modules without a name are skipped entirely, their properties included.
            if (StringUtils.isBlank(name))
                continue;

            // Stays empty when every artifact is a zip or unnamed; otherwise the first qualifying
            // name wins.
            String moduleArtifact = "";
            List<Element> artifactElements = DomUtil.getChildren(moduleElem, "artifact");
            for (Element ae : artifactElements) {
                String artifact = ae.getAttribute("name");
                if ("zip".equalsIgnoreCase(ae.getAttribute("ext")))
                    continue;
                if (StringUtils.isBlank(artifact))
                    continue;

                moduleArtifact = artifact;
                break;
            }
            customAppComponent.addModule(name, moduleArtifact);

            List<Element> propertyElements = DomUtil.getChildren(moduleElem, "property");
            for (Element propertyElem : propertyElements) {
                String propertyName = propertyElem.getAttribute("name");
                // Properties are registered under their module's name, with the value attribute as
                // the default.
                if (StringUtils.isBlank(propertyName))
                    continue;

                String defaultValue = propertyElem.getAttribute("value");
                customAppComponent.addConfigProperty(name, propertyName, defaultValue);
            }
        }
        return customAppComponent;
    }

    @Nullable
    private ArtifactDescriptor downloadArtifact(String group, String name, String version) {
        try {
            // The local repository is read first. The remote one is tried only online and only
            // when the local read returned nothing, which is the one case that sets the flag to
            // false.
            boolean foundInLocalMaven = true;
            byte[] data = artifactClient.readLocalArtifact(group, name, version, null);
            if (data == null && !config.isOfflineMode()) {
                data = artifactClient.readRemoteArtifact(group, name, version, null);
                foundInLocalMaven = false;
            }
            if (data == null) {
                logger.error("Artifact " + group + ":" + name + ":" + version + " not found in the repository");
                return null;
            }

            // File names are built from group, version and name, e.g. "org.example", "1.0", "core"
            // gives "org.example_1.0_core.jar". A leftover file of that name is deleted before
            // writing.
            String artifactFileName = group + "_" + version + "_" + name + ".jar";
            Path artifactFile = tmpDir.resolve(artifactFileName);
            if (Files.exists(artifactFile)) {
                Files.delete(artifactFile);
            }

            Files.write(artifactFile, data);

            String artifactExtractedDir = group + "_" + version + "_" + name;
            Path artifactExtractedPath = tmpDir.resolve(artifactExtractedDir);
            Files.createDirectories(artifactExtractedPath);

            FileUtils2.unzip(artifactFile, artifactExtractedPath);

            // The descriptor sits under the group's path inside the extracted tree, e.g.
            // "org.example" becomes "org/example/app-component.xml".
            Path appConfigXmlPath = Paths.get(artifactExtractedPath.toString(), group.replace('.', '/') + "/app-component.xml");
            Document appComponentDocument = null;
            if (Files.exists(appConfigXmlPath)) {
                appComponentDocument = XmlUtils.readDocument(appConfigXmlPath);
            }

            // Both the jar and the extracted directory are removed before the null check, so
            // nothing stays in tmp after a normal return.
            FileUtils.forceDelete(artifactFile.toFile());
            FileUtils.forceDelete(artifactExtractedPath.toFile());

            if (appComponentDocument == null) {
                return null;
            }

            ArtifactDescriptor result = new ArtifactDescriptor(this);
            result.document = appComponentDocument;
            result.usedLocalMaven = foundInLocalMaven;
            return result;
        } catch (Exception e) {
            // Errors go to the event hub when one is available, otherwise to the log; either way
            // null is returned below.
            EventHub eventHub = beanProvider.findBean(EventHub.class);
            if (eventHub != null) {
                eventHub.post(new ErrorEvent(this, e, false, true, true, true));
            } else {
                logger.error("Cannot load artifact", e);
            }
        }
        return null;
    }

    public void initAppComponent(CustomProject appComponent, Project project) {
        handleAppComponent(appComponent);
        // The group is only set when the component has none yet.
        setGroupIfMissing(appComponent, project.getBaseProject(CubaProject.class, true));
    }

    /**
     * Builds a group named and versioned after the component and holding only that component. The
     * Cuba group's platform version serves as both its platform version and its Gradle plugin
     * version.
     */
    private void setGroupIfMissing(CustomProject appComponent, CubaProject cuba) {
        if (appComponent.getGroup() != null)
            return;

        List appComponents = new ArrayList<>();
        appComponents.add(appComponent);

        String platformVersion = cuba.getGroup().getPlatformVersion();
        appComponent.setGroup(new ProjectGroup(appComponent.getName(), appComponent.getVersion(),
                platformVersion,
                appComponents,
                Collections.singletonList(new GradlePluginDependency(platformVersion)),
                StudioPaths.getDefaultLocation()));
    }

    private void handleAppComponent(CustomProject customProject) {
    }

    @SneakyThrows
    public List<String> fetchRemoteVersions(String repositoryUrl, String artifactId,
                                            boolean useLocalMavenGroup, boolean useLocalSnapshotsGroup) {
        List<String> remoteVersions = new ArrayList<>();
        String str;
        try (InputStream is = new URL(repositoryUrl).openConnection().getInputStream()) {
            str = CharStreams.toString(new InputStreamReader(is, "UTF-8"));
        }
        // artifactId is used as the version prefix, with its dots escaped. For "6.2", the text
        // "/6.2.5/" yields "6.2.5". With useLocalMavenGroup set, "/6.2.5.RC1/" also yields
        // "6.2.5.RC1"; without it that text fails, because "/" must follow the digits.
        Pattern pattern =
                Pattern.compile("/(" + artifactId.replace(".", "\\.") + "\\.\\d+"
                        + (useLocalMavenGroup ? "\\.?\\w*" : "") + ")/");
        Matcher m = pattern.matcher(str);
        while (m.find()) {
            remoteVersions.add(m.group(1));
        }
        // Snapshot matches are appended after all release matches, and repeated links produce
        // repeated entries.
        if (useLocalSnapshotsGroup) {
            pattern =
                    Pattern.compile("/(" + artifactId.replace(".", "\\.") + "-SNAPSHOT)/");
            m = pattern.matcher(str);
            while (m.find()) {
                remoteVersions.add(m.group(1));
            }
        }
        return remoteVersions;
    }

    public List<ProjectGroup> getBaseProjectGroups() {
        // Returns the live list, not a copy, so callers see and can alter later additions.
        return baseProjectGroups;
    }

    public Set<String> loadSavedVersions(String groupName) {
        // Collects the versions saved for groupName under every repository entry whose url equals
        // the configured URL; the set drops repeats.
        Set<String> versions = new HashSet<>();

        Path savedGroupsPath = StudioPaths.getBaseProjectsFile();
        Document baseDoc = XmlUtils.loadDocument(savedGroupsPath, "base-projects");
        Element rootEl = baseDoc.getDocumentElement();
        List<Element> reposEl = DomUtil.getChildren(rootEl, "repository");
        for (Element repoEl : reposEl) {
            Element urlEl = DomUtil.getChild(repoEl, "url");
            if (urlEl != null && config.getRepositoryUrl().equals(DomUtil.getText(urlEl))) {
                List<Element> groupEls = DomUtil.getChildren(repoEl, "group");
                for (Element groupEl : groupEls) {
                    if (groupEl.getAttribute("name").equals(groupName)) {
                        versions.add(groupEl.getAttribute("version"));
                    }
                }
                // Platform versions may also be stored as plain version elements; saveGroups never
                // removes these, so they keep being read.
                if (PLATFORM_GROUP.equals(groupName)) {
                    List<Element> versionEls = DomUtil.getChildren(repoEl, "version");
                    for (Element versionEl : versionEls) {
                        versions.add(DomUtil.getText(versionEl));
                    }
                }
            }
        }

        logger.debug("Found saved base project group {} versions: {}", groupName, versions);

        return versions;
    }

    private void restoreSavedGroups() {
        logger.info("Restoring saved base project group {}", PLATFORM_GROUP);

        // Saved versions outside every table key are dropped, and snapshots are kept only when
        // snapshotsEnabled is set. Unlike the remote path, versions are not sorted, so their order
        // within a key follows the HashSet.
        Set<String> versions = loadSavedVersions(PLATFORM_GROUP);
        for (String majorVersion : platformFeaturesByVersion.keySet()) {
            for (String version : versions) {
                if ((version.startsWith(majorVersion + ".") || version.startsWith(majorVersion + "-"))
                        && (!version.endsWith("-SNAPSHOT") || snapshotsEnabled)) {
                    baseProjectGroups.add(createBaseProjectGroup(majorVersion, version));
                }
            }
        }
    }

    public void saveGroups(List<ProjectGroup> groups, String groupName) {
        // In standard mode nothing is written.
        if (config.isStandardModeActive())
            return;

        Path path = StudioPaths.getBaseProjectsFile();
        Document baseDoc = XmlUtils.loadDocument(path, BASE_PROJECTS_FILE);
        Element root = baseDoc.getDocumentElement();

        Element repoEl = null;
        List<Element> reposEl = DomUtil.getChildren(root, "repository");
        // Only the first repository entry with a matching url is updated.
        for (Element element : reposEl) {
            Element urlEl = DomUtil.getChild(element, "url");
            if (urlEl != null && config.getRepositoryUrl().equals(DomUtil.getText(urlEl))) {
                repoEl = element;
                break;
            }
        }
        // A new entry gets the url and credentials. An existing one loses its groupName group
        // elements and its auth element, and the credentials are written afresh from config.
        if (repoEl == null) {
            repoEl = DomUtil.appendChild(root, "repository");

            Element urlEl = DomUtil.appendChild(repoEl, "url");
            DomUtil.setText(urlEl, config.getRepositoryUrl());

            writeCredentials(repoEl);

        } else {
            List<Element> groupEls = DomUtil.getChildren(repoEl, "group");
            for (Element groupEl : groupEls) {
                if (groupName.equals(groupEl.getAttribute("name"))) {
                    repoEl.removeChild(groupEl);
                }
            }

            Element authEl = DomUtil.getChild(repoEl, "auth");
            if (authEl != null) {
                repoEl.removeChild(authEl);
            }

            writeCredentials(repoEl);
        }

        // Only groups whose name equals groupName are written, one group element each, carrying
        // name and version.
        for (ProjectGroup group : groups) {
            if (!groupName.equals(group.getName())) {
                continue;
            }

            Element groupEl = DomUtil.appendChild(repoEl, "group");
            groupEl.setAttribute("name", group.getName());
            groupEl.setAttribute("version", group.getVersion());
        }

        // The cast selects the toXml overload that takes a Project, and the whole document is
        // rewritten.
        FileUtils2.writeFile(path, XmlUtils.toXml(root, (Project) null));
    }

    private void writeCredentials(Element repoEl) {
        // Credentials from config are stored as attributes of a new auth element.
        Element authEl = DomUtil.appendChild(repoEl, "auth");
        authEl.setAttribute("name", config.getRepositoryUser());
        authEl.setAttribute("password", config.getRepositoryPassword());
    }

    public String getRepositoryUrl() {
        return config.getRepositoryUrl();
    }
}
