/*
 * Builds the project groups for one base project extension, one group per version of its global
 * artifact that can be resolved. create gathers versions from the local repository and then from
 * the remote one; offline, or after a remote failure, it uses versions the registry saved earlier.
 * For each version, createGroup loads and caches the pom, reads the platform version from it,
 * finds the saved platform group of that version and assembles a single dynamic Project with its
 * modules. The config reaches these methods through a thread-local that create sets, so they work
 * only on a thread where create has run.
 */
package com.telsaria.studio.backend.plugin.baseproject;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.baseprojects.BaseProjectsManager;
import com.telsaria.studio.backend.plugin.baseproject.basegroup.CoreModule;
import com.telsaria.studio.backend.plugin.baseproject.basegroup.DesktopModule;
import com.telsaria.studio.backend.plugin.baseproject.basegroup.GlobalModule;
import com.telsaria.studio.backend.plugin.baseproject.basegroup.GuiModule;
import com.telsaria.studio.backend.plugin.baseproject.basegroup.PortalModule;
import com.telsaria.studio.backend.plugin.basegroup.ProjectArtifact;
import com.telsaria.studio.backend.plugin.baseproject.basegroup.WebToolkitModule;
import com.telsaria.studio.backend.repository.CompositeRepository;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioContext;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.module.PlatformVersion;
import com.telsaria.studio.common.model.module.Project;
import com.telsaria.studio.common.model.module.ProjectGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class ProjectGroupFactory {

    private static Logger log = LoggerFactory.getLogger(ProjectGroupFactory.class);

    private StudioContext settings;
    private CompositeRepository repositoryClient;
    private BaseProjectsManager groupRegistry;

    /**
     * Set at the start of create and read by createGroup, pomCacheDir and
     * createBaseProjectDefinition; it holds the thread's latest config until the next create
     * replaces it.
     */
    private ThreadLocal<ProjectConfig> currentConfig = new ThreadLocal<>();

    public ProjectGroupFactory(StudioContext settings,
                               CompositeRepository repositoryClient,
                               BaseProjectsManager groupRegistry) {
        this.settings = settings;
        this.repositoryClient = repositoryClient;
        this.groupRegistry = groupRegistry;
    }

    /**
     * Local versions always come first in the result. Online, remote versions are listed and their
     * groups saved in the registry under this repository and project name; an IOException from the
     * listing falls back to the saved versions, as in offline mode. createAll drops any version
     * whose group cannot be built.
     */
    public List<ProjectGroup> create(@Nonnull ProjectConfig pconfig) {
        currentConfig.set(pconfig);

        List<ProjectGroup> groups = new ArrayList<>();

        // Add local versions
        Set<String> localVersions = repositoryClient.listLocalVersions(
                pconfig.getArtifactGroup(), pconfig.getArtifactName(), settings.getVersionFilter(), settings.getVersionOptions());
        List<ProjectGroup> localGroups = createAll(localVersions);
        groups.addAll(localGroups);

        DatabaseConnection repo = pconfig.getRepository();

        if (settings.isOfflineMode()) {
            // Add saved versions in offline mode
            Set<String> savedVersions = groupRegistry.getSavedGroupVersions(repo, pconfig.getProjectName());
            groups.addAll(createAll(savedVersions));
        } else {
            try {
                Set<String> remoteVersions = repositoryClient.listRemoteVersions(
                        repo, pconfig.getArtifactGroup(), pconfig.getArtifactName(),
                        settings.getVersionFilter(), settings.getVersionOptions());

                List<ProjectGroup> remoteGroups = new ArrayList<>();
                remoteGroups.addAll(createAll(remoteVersions));

                // Saving only a non-empty result keeps the previously saved list when the remote
                // lookup finds nothing usable.
                if (!remoteGroups.isEmpty()) {
                    groupRegistry.saveBaseProjects(repo, remoteGroups, pconfig.getProjectName());
                }
                groups.addAll(remoteGroups);
            } catch (IOException e) {
                log.warn("Error loading base projects group {} from the repository: {}", pconfig.getProjectName(), e.toString());
                Set<String> savedVersions = groupRegistry.getSavedGroupVersions(repo, pconfig.getProjectName());
                groups.addAll(createAll(savedVersions));
            }
        }
        return groups;
    }

    /**
     * Keeps the iteration order of the given set and skips versions for which createGroup returns
     * null; isEnabled as shown accepts every version.
     */
    protected List<ProjectGroup> createAll(Set<String> versions) {
        List<ProjectGroup> result = new ArrayList<>();
        for (String version : versions) {
            if (!isEnabled(version))
                continue;
            ProjectGroup baseProject = createGroup(version);
            if (baseProject != null) {
                result.add(baseProject);
            }
        }
        return result;
    }

    private boolean isEnabled(String version) {
        return true;
    }

    /**
     * Returns null, after logging, when the pom cannot be obtained, holds no platform version, or
     * the matching platform group has not been saved.
     */
    @Nullable
    protected ProjectGroup createGroup(String groupVersion) {
        ProjectConfig pconfig = currentConfig.get();

        String pomContent;
        try {
            // Offline, the pom cache is tried before the local repository; online, the pom is
            // requested from the configured repository.
            if (settings.isOfflineMode()) {
                pomContent = readCachedPom(groupVersion);
                if (pomContent == null) {
                    pomContent = repositoryClient.loadLocalPom(
                            pconfig.getArtifactGroup(), pconfig.getArtifactName(), groupVersion);
                    if (pomContent == null) {
                        log.warn("There is no cached pom.xml for {}:{}:{} to work in offline mode",
                                pconfig.getArtifactGroup(), pconfig.getArtifactName(), groupVersion);
                        return null;
                    }
                }
            } else {
                pomContent = repositoryClient.loadPom(
                        pconfig.getRepository(), pconfig.getArtifactGroup(), pconfig.getArtifactName(), groupVersion);
            }

            if (pomContent == null) {
                log.warn("Unable to load pom.xml for {}:{}:{}",
                        pconfig.getArtifactGroup(), pconfig.getArtifactName(), groupVersion);
                return null;
            }

            // The pom is cached after every successful load, even one just read from the cache, so
            // a later offline run or failed remote load can still find it.
            cachePom(groupVersion, pomContent);
        } catch (IOException e) {
            // if there was an error on loading pom.xml from the repo, try to read from cache
            pomContent = readCachedPom(groupVersion);
            if (pomContent == null) {
                log.error("Unable to load pom.xml for {}:{}:{} and there is no cached file. Load error: {}",
                        pconfig.getArtifactGroup(), pconfig.getArtifactName(), groupVersion, e.toString());
                return null;
            }
        }

        // For example, a pom whose cuba-global dependency has version 7.2.1 yields "7.2.1"; a null
        // or empty result ends the attempt.
        String cubaVersion = readCubaVersion(pomContent);
        if (Strings.isNullOrEmpty(cubaVersion)) {
            log.error("CUBA version for {}:{} not found. BaseProjectGroup cannot be created.",
                    pconfig.getProjectName(), groupVersion);
            return null;
        }

        ProjectGroup cubaVersionGroup = null;

        // Only a group named platform whose version equals the pom's platform version qualifies,
        // and the first one found in the saved set is used.
        Set<ProjectGroup> savedGroups = groupRegistry.loadBaseProjects(pconfig.getRepository());
        for (ProjectGroup group : savedGroups) {
            if ("platform".equals(group.getName()) && cubaVersion.equals(group.getVersion())) {
                cubaVersionGroup = group;
                break;
            }
        }

        if (cubaVersionGroup != null) {
            List<Project> dependsOn = new ArrayList<>();
            // Each requested base project name is looked up inside that platform group; a missing
            // name is logged and left out of dependsOn rather than failing the whole group.
            for (String n : pconfig.getCubaBaseProjectNames()) {
                Project referenced = findBaseProject(cubaVersionGroup, n);
                if (referenced != null) {
                    dependsOn.add(referenced);
                } else {
                    log.warn("Base project with name {} not found for CUBA {}", n, cubaVersion);
                }
            }

            // Add preselected CUBA version
            List<PlatformVersion> all = Collections.singletonList(new PlatformVersion(cubaVersion));

            // Build base project group
            List<Project> baseProjects = Collections.singletonList(createBaseProjectDefinition(dependsOn));
            ProjectGroup projectGroup = new ProjectGroup(
                    pconfig.getProjectName(), groupVersion, cubaVersion, baseProjects, all, pconfig.getPath(),
                    pconfig.getDbmsType(), pconfig.getWidgetSet(), pconfig.getApplicationClassName());
            // The module list is copied before web-toolkit is removed, so the config's own list,
            // which createBaseProjectDefinition checks for web-toolkit, stays intact.
            List<String> moduleNames = new ArrayList<>(pconfig.getModuleNames());
            moduleNames.remove("web-toolkit");
            projectGroup.setModuleNames(moduleNames);
            return projectGroup;

        } else {
            log.error("BaseProjectGroup for CUBA " + cubaVersion + " not found. BaseProjectGroup cannot be created.");
            return null;
        }
    }

    /**
     * Linear search by exact name; returns null when no base project matches.
     */
    @Nullable
    private Project findBaseProject(ProjectGroup group, String baseProjectName) {
        for (Project project : group.getBaseProjects()) {
            if (baseProjectName.equals(project.getName())) {
                return project;
            }
        }
        return null;
    }

    /**
     * Returns the cached pom text for this version of the current config's artifact, or null when
     * none has been cached.
     */
    @Nullable
    protected String readCachedPom(String version) {
        Path path = pomCacheDir(version);
        path = path.resolve("pom.xml");
        if (Files.exists(path)) {
            return FileUtils2.readString(path);
        }
        return null;
    }

    /**
     * A failure to create the directory is only logged; the write below is still attempted.
     */
    protected void cachePom(String version, @Nonnull String content) {
        Path path = pomCacheDir(version);
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            log.error("Unable to save pom.xml", e);
        }
        path = path.resolve("pom.xml");
        FileUtils2.writeString(path, content);
    }

    /**
     * With group com.example, artifact acme-global and version 1.0 this gives
     * dataDir/cache/__pom__/com.example/acme-global/1.0, so each artifact version has its own
     * pom.xml and the group is not split at its dots.
     */
    protected Path pomCacheDir(String version) {
        ProjectConfig pconfig = currentConfig.get();
        return UrlUtils.getDataDir().resolve(Paths.get(
                "cache", "__pom__", pconfig.getArtifactGroup(), pconfig.getArtifactName(), version));
    }

    /**
     * Maven poms declare a default namespace, which is bound here so the XPath can match. Selects
     * the version of the com.telsaria.cuba:cuba-global dependency.
     */
    protected String readCubaVersion(@Nonnull String pomContent) {
        Document pom = XmlUtils.parseDocument(pomContent);
        String ns = XmlUtils.getDefaultNamespace(pom);
        // Converting the selected nodes to a string takes the first match in document order when
        // several dependencies qualify.
        return new XPathWrapper("//:dependency/:version[../:groupId/text() = 'com.telsaria.cuba' and ../:artifactId/text() = 'cuba-global']")
                .bindDefaultNamespace(ns)
                .evaluateAsString(pom);
    }

    /**
     * Assembles the single dynamic Project of the group. Core, global, gui and web modules are
     * always added, named by the module prefix, followed by portal, desktop and web-toolkit
     * modules when those names are in the config's module list, in that order. $baseProjectVersion
     * and $cubaVersion stay as literal text in the dependency strings, since Java does not expand
     * them.
     */
    private Project createBaseProjectDefinition(List<Project> cubaBaseProjects) {
        ProjectConfig pconfig = currentConfig.get();
        Project base = Project.createProject()
                .name(pconfig.getProjectName())
                .artifactGroup(pconfig.getArtifactGroup())
                .dynamic(true).build();

        // The platform base projects resolved by createGroup become dependencies of this project.
        base.getDependsOn().addAll(cubaBaseProjects);

        String coreName = pconfig.getModulePrefix() + "-core";
        // With artifact group com.example and prefix acme this is
        // com.example:acme-core:$baseProjectVersion, and the compile entry becomes
        // dbscripts("com.example:acme-core:$baseProjectVersion:db@zip").
        String coreDep = base.getArtifactGroup() + ":" + coreName + ":$baseProjectVersion";

        List<String> compile = new ArrayList<>();
        compile.add(String.format("dbscripts(\"%s:db@zip\")", coreDep));

        CoreModule core = new CoreModule(base, coreName, compile);
        base.getModules().add(core);

        String globalName = pconfig.getModulePrefix() + "-global";
        List<String> globalCompile = new ArrayList<>();
        GlobalModule global = new GlobalModule(base, globalName, globalCompile);
        base.getModules().add(global);

        String guiName = pconfig.getModulePrefix() + "-gui";
        List<String> guiCompile = new ArrayList<>();
        GuiModule gui = new GuiModule(base, guiName, guiCompile);
        base.getModules().add(gui);

        String webName = pconfig.getModulePrefix() + "-web";
        List<String> webCompile = new ArrayList<>();
        webCompile.add("webcontent(\"com.telsaria.cuba:cuba-web:$cubaVersion:web@zip\")");
        // Web content of the charts and bpm base projects is added only when those names were
        // listed under cubaBaseProjects.
        if (pconfig.getCubaBaseProjectNames().contains("charts")) {
            webCompile.add("webcontent(\"com.telsaria.charts:charts-web:$cubaVersion:web@zip\")");
        }
        if (pconfig.getCubaBaseProjectNames().contains("bpm")) {
            webCompile.add("webcontent(\"com.telsaria.bpm:bpm-web:$cubaVersion:web@zip\")");
        }
        // The toolkit comes from the extension's own web-toolkit module when it has one, otherwise
        // from the charts toolkit when charts is used, otherwise from the base toolkit; prefix
        // acme with a web-toolkit module gives
        // <group>:acme-web-toolkit:$baseProjectVersion:web@zip.
        String webtoolkitDep;
        if (pconfig.getModuleNames().contains("web-toolkit")) {
            webtoolkitDep = pconfig.getArtifactGroup() + ":" + pconfig.getModulePrefix() + "-web-toolkit:$baseProjectVersion:web@zip";
        } else {
            if (pconfig.getCubaBaseProjectNames().contains("charts"))
                webtoolkitDep = "com.telsaria.charts:charts-web-toolkit:$cubaVersion:web@zip";
            else
                webtoolkitDep = "com.telsaria.cuba:cuba-web-toolkit:$cubaVersion:web@zip";
        }
        ProjectArtifact web = new ProjectArtifact(base, webName, webCompile, webtoolkitDep);
        base.getModules().add(web);

        if (pconfig.getModuleNames().contains("portal")) {
            String portalName = pconfig.getModulePrefix() + "-portal";
            List<String> portalCompile = new ArrayList<>();
            // The portal depends on its own web content, addressed by this project's group and the
            // portal module name.
            String portalDep = base.getArtifactGroup() + ":" + portalName + ":$baseProjectVersion";

            portalCompile.add(String.format("webcontent(\"%s:web@zip\")", portalDep));

            PortalModule portal = new PortalModule(base, portalName, portalCompile);
            base.getModules().add(portal);
        }

        if (pconfig.getModuleNames().contains("desktop")) {
            String desktopName = pconfig.getModulePrefix() + "-desktop";
            List<String> desktopCompile = new ArrayList<>();
            DesktopModule desktop = new DesktopModule(base, desktopName, desktopCompile);
            base.getModules().add(desktop);
        }

        // This module stays in the definition even though createGroup removes web-toolkit from the
        // group's module names.
        if (pconfig.getModuleNames().contains("web-toolkit")) {
            String widgetsetName = pconfig.getModulePrefix() + "-web-toolkit";
            List<String> webtoolkitCompile = new ArrayList<>();
            WebToolkitModule widgetset = new WebToolkitModule(base, widgetsetName, webtoolkitCompile);
            base.getModules().add(widgetset);
        }

        // putAll throws on a null map, so both config property maps must be set; the loader always
        // sets them, possibly empty.
        base.getCoreAppProperties().putAll(pconfig.getCoreAppProperties());
        base.getWebAppProperties().putAll(pconfig.getWebAppProperties());

        return base;
    }
}
