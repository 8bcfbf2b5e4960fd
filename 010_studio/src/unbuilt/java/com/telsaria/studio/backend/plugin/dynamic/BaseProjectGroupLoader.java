/*
 * Builds one ProjectGroup for each version of a project artifact. Versions come first from the
 * local Maven repository, then from the remote repository; offline, or after a remote error, they
 * come from the version list projectsRepo cached earlier. For each version, loadProjectGroup
 * fetches the pom and keeps a copy on disk, reads the cuba-global dependency version from it, and
 * finds the "platform" group of that version in projectsRepo. It then wraps one generated dynamic
 * BaseProject built by createBaseProject. loadBaseProjectGroups stores the creation parameters in
 * a thread-local that loadProjectGroup, getCacheDirectory and createBaseProject read, so those
 * methods work only on a thread that has already called it.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.maven.MavenArtifactResolver;
import com.telsaria.studio.backend.plugin.dynamic.projects.DependentBaseProject;
import com.telsaria.studio.backend.plugin.dynamic.projects.DependentGroupProject;
import com.telsaria.studio.backend.plugin.dynamic.projects.DependentLibraryProject;
import com.telsaria.studio.backend.plugin.dynamic.projects.DependentModuleProject;
import com.telsaria.studio.backend.plugin.dynamic.projects.DependentProject;
import com.telsaria.studio.backend.plugin.dynamic.projects.DependentWebContentProject;
import com.telsaria.studio.backend.plugin.dynamic.projects.DependentWebProject;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CubaGradlePlugin;
import com.telsaria.studio.common.model.base.ProjectGroup;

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

public class BaseProjectGroupLoader {
    private static Logger logger = LoggerFactory.getLogger(BaseProjectGroupLoader.class);

    private StudioConfig config;
    private MavenArtifactResolver mavenResolver;
    private BaseProjectsRepo projectsRepo;
    /**
     * Parameters of the latest loadBaseProjectGroups call on each thread; the helper methods read
     * them from here instead of receiving them as arguments, and each new call overwrites them.
     */
    private ThreadLocal<ProjectCreationInfo> currentParams = new ThreadLocal<>();

    public BaseProjectGroupLoader(StudioConfig config, MavenArtifactResolver artifactResolver, BaseProjectsRepo projectsRepo) {
        this.config = config;
        this.mavenResolver = artifactResolver;
        this.projectsRepo = projectsRepo;
    }

    /**
     * Results are appended in order: groups for local versions first, then remote or cached ones.
     * Each source is loaded separately, so a version present both locally and remotely is loaded
     * twice and yields two entries.
     */
    public List<ProjectGroup> loadBaseProjectGroups(@Nonnull ProjectCreationInfo projectCreationInfo) {
        currentParams.set(projectCreationInfo);

        List<ProjectGroup> projectGroups = new ArrayList<>();

        projectGroups.addAll(
                loadProjectGroups(
                        mavenResolver.getLocalVersions(
                                projectCreationInfo.getArtifactGroup(),
                                projectCreationInfo.getArtifactName(),
                                config.isUseMilestones(),
                                config.isUseSnapshots()
                        )
                )
        );

        ConnectionInfo connectionInfo = projectCreationInfo.getRepositoryConfig();

        // Offline mode never contacts the repository; it uses the version list projectsRepo cached
        // earlier for this connection and project name.
        if (config.isOfflineMode()) {
            projectGroups.addAll(
                    loadProjectGroups(projectsRepo.getCachedVersions(connectionInfo, projectCreationInfo.getProjectName()))
            );
        } else {
            try {
                Set<String> versions = mavenResolver.getRepositoryVersions(connectionInfo, projectCreationInfo.getArtifactGroup(), projectCreationInfo.getArtifactName(),
                        config.isUseMilestones(), config.isUseSnapshots());
                List<ProjectGroup> projectVersionsToCache = new ArrayList<>();
                projectVersionsToCache.addAll(loadProjectGroups(versions));

                // Caching is skipped when no group could be built, so an empty result is never
                // handed to cacheProjectGroups.
                if (!projectVersionsToCache.isEmpty()) {
                    projectsRepo.cacheProjectGroups(connectionInfo, projectVersionsToCache, projectCreationInfo.getProjectName());
                }

                projectGroups.addAll(projectVersionsToCache);
            } catch (IOException e) {
                // An IOException anywhere in the try block drops any remotely loaded groups not
                // yet added, and the groups are reloaded from the cached version list instead.
                logger.warn("Error loading base projects group {} from the repository: {}", projectCreationInfo.getProjectName(), e.toString());
                projectGroups.addAll(
                        loadProjectGroups(projectsRepo.getCachedVersions(connectionInfo, projectCreationInfo.getProjectName()))
                );
            }
        }

        return projectGroups;
    }

    /**
     * Keeps the set's iteration order and silently skips versions for which loadProjectGroup
     * returns null; an empty set gives an empty list.
     */
    protected List<ProjectGroup> loadProjectGroups(Set<String> versions) {
        List<ProjectGroup> projectGroups = new ArrayList<>();

        for (String version : versions) {
            if (isAccepted(version)) {
                ProjectGroup projectGroup = loadProjectGroup(version);
                if (projectGroup != null) {
                    projectGroups.add(projectGroup);
                }
            }
        }

        return projectGroups;
    }

    private boolean isAccepted(String version) {
        // every version is accepted
        return true;
    }

    @Nullable
    protected ProjectGroup loadProjectGroup(String version) {
        ProjectCreationInfo params = currentParams.get();
        String projectGroupPomXml = null;

        try {
            // Offline lookup order is the pom cached by cachePom, then the pom in the local Maven
            // repository; the version is dropped only if both are missing.
            if (config.isOfflineMode()) {
                projectGroupPomXml = readCachedPom(version);

                if (projectGroupPomXml == null) {
                    projectGroupPomXml = mavenResolver.getLocalPom(params.getArtifactGroup(), params.getArtifactName(), version);
                    if (projectGroupPomXml == null) {
                        logger.warn("There is no cached pom.xml for {}:{}:{} to work in offline mode",
                                params.getArtifactGroup(), params.getArtifactName(), version);
                        return null;
                    }
                }
            } else {
                projectGroupPomXml = mavenResolver.getRepositoryPom(params.getRepositoryConfig(), params.getArtifactGroup(),
                        params.getArtifactName(), version);
            }

            // Only the online branch can reach this with null, since the offline branch returns on
            // its own null.
            if (projectGroupPomXml == null) {
                logger.warn("Unable to load pom.xml for {}:{}:{}", params.getArtifactGroup(), params.getArtifactName(), version);
                return null;
            }

            // Every successfully loaded pom is written to the cache, including one just read from
            // it, so a later offline run or failed download can find it.
            cachePom(version, projectGroupPomXml);
        } catch (IOException e) {
            // A failed download falls back to the cached pom; a pom found this way is not written
            // back.
            projectGroupPomXml = readCachedPom(version);

            if (projectGroupPomXml == null) {
                logger.error("Unable to load pom.xml for {}:{}:{} and there is no cached file. Load error: {}",
                        params.getArtifactGroup(), params.getArtifactName(), version, e.toString());
                return null;
            }
        }

        // The version is the text of the first cuba-global dependency version in the pom; when
        // there is none, the load ends here.
        String cubaVersion = extractCubaVersion(projectGroupPomXml);

        if (Strings.isNullOrEmpty(cubaVersion)) {
            logger.error("CUBA version for {}:{} not found. BaseProjectGroup cannot be created.", params.getProjectName(), version);
            return null;
        }

        ProjectGroup cubaBaseProjectGroup = null;

        // Matching is exact string equality on the name "platform" and on the version, and the
        // first match wins; for example, cuba-global 7.1.3 only matches a platform group whose
        // version is exactly "7.1.3".
        List<ProjectGroup> baseProjectGroups = projectsRepo.getProjectGroups(params.getRepositoryConfig());

        for (ProjectGroup baseProjectGroup : baseProjectGroups) {
            if ("platform".equals(baseProjectGroup.getName()) && cubaVersion.equals(baseProjectGroup.getVersion())) {
                cubaBaseProjectGroup = baseProjectGroup;
                break;
            }
        }

        if (cubaBaseProjectGroup == null) {
            logger.error("BaseProjectGroup for CUBA " + cubaVersion + " not found. BaseProjectGroup cannot be created.");
            return null;
        }

        List<BaseProject> selectedCubaProjects = new ArrayList<>();

        // Requested names missing from the platform group are logged and skipped, so dependsOn can
        // list fewer projects than were asked for; order follows getCubaBaseProjectNames.
        for (String baseProjectName : params.getCubaBaseProjectNames()) {
            BaseProject baseProject = findBaseProject(cubaBaseProjectGroup, baseProjectName);
            if (baseProject != null) {
                selectedCubaProjects.add(baseProject);
            } else {
                logger.warn("Base project with name {} not found for CUBA {}", baseProjectName, cubaVersion);
            }
        }

        // The group carries a single Gradle plugin at the platform version taken from the pom.
        List<CubaGradlePlugin> gradlePlugins = Collections.singletonList(new CubaGradlePlugin(cubaVersion));

        List<BaseProject> createdProjects = Collections.singletonList(
                createBaseProject(selectedCubaProjects));

        // The group version is the artifact version being loaded, while cubaVersion is the
        // platform version found in its pom.
        ProjectGroup projectGroup = new ProjectGroup(
                params.getProjectName(), version, cubaVersion, createdProjects,
                gradlePlugins, params.getTemplatesPath(),
                params.getDefaultDbmsType(), params.getWidgetSet(), params.getApplicationClassName());

        // Copies the module names so the caller's list is untouched; remove drops only the first
        // "web-toolkit" entry, while createBaseProject still sees it in params and adds the
        // toolkit module.
        List<String> modules = new ArrayList<>(params.getModuleNames());
        modules.remove("web-toolkit");

        projectGroup.setModuleNames(modules);

        return projectGroup;
    }

    @Nullable
    private BaseProject findBaseProject(ProjectGroup baseProjectGroup, String projectName) {
        // Linear search for the first base project with exactly this name; null when none matches.
        for (BaseProject baseProject : baseProjectGroup.getBaseProjects()) {
            if (projectName.equals(baseProject.getName())) {
                return baseProject;
            }
        }
        return null;
    }

    @Nullable
    protected String readCachedPom(String version) {
        // Reads <dataDir>/cache/__pom__/<group>/<artifact>/<version>/pom.xml and returns null
        // rather than failing when the file is absent.
        Path projectGroupCacheDir = getCacheDirectory(version);

        Path pom = projectGroupCacheDir.resolve("pom.xml");
        if (Files.exists(pom)) {
            return FileUtils2.readFile(pom);
        } else {
            return null;
        }
    }

    protected void cachePom(String version, @Nonnull String pomXml) {
        Path projectGroupCacheDir = getCacheDirectory(version);

        // A failure to create the directories is only logged; the write below is still attempted.
        try {
            Files.createDirectories(projectGroupCacheDir);
        } catch (IOException e) {
            logger.error("Unable to save pom.xml", e);
        }

        FileUtils2.writeFile(projectGroupCacheDir.resolve("pom.xml"), pomXml);
    }

    protected Path getCacheDirectory(String version) {
        ProjectCreationInfo params = currentParams.get();

        // The artifact group stays a single path segment, dots included: group org.example,
        // artifact addon and version 1.2 give <dataDir>/cache/__pom__/org.example/addon/1.2.
        return AppDirectories.getDataDir()
                .resolve(Paths.get("cache", "__pom__", params.getArtifactGroup(),
                        params.getArtifactName(), version));
    }

    protected String extractCubaVersion(@Nonnull String pomXml) {
        // The document is parsed namespace-aware, and the pom's root namespace is bound as the
        // XPath default so that the ':'-prefixed steps match Maven's namespaced elements.
        Document pomDoc = XmlUtils.parseXmlNamespaceAware(pomXml);

        String defaultNamespace = XmlUtils.getNamespaceUri(pomDoc);

        // Selects a version under any dependency element in the document, including
        // dependencyManagement, whose groupId and artifactId match. Evaluating as a string gives
        // the first match in document order, and the text is returned as written, so a property
        // reference stays unresolved.
        XPathWrapper dependencyVersionXpath = new XPathWrapper("//:dependency/:version[../:groupId/text() = 'com.telsaria.cuba' and ../:artifactId/text() = 'cuba-global']")
                .bindDefaultNamespace(defaultNamespace);

        return dependencyVersionXpath.evaluateAsString(pomDoc);
    }

    /**
     * Builds one dynamic base project named after the new project and depending on the selected
     * platform projects. Modules are added in a fixed order: core, global, gui and web, then
     * portal, desktop and web-toolkit when those module names are requested.
     */
    private BaseProject createBaseProject(List<BaseProject> selectedCubaProjects) {
        ProjectCreationInfo params = currentParams.get();

        BaseProject baseProject = BaseProject.builder()
                .name(params.getProjectName())
                .artifactGroup(params.getArtifactGroup())
                .dynamic(true)
                .build();

        baseProject.getDependsOn().addAll(selectedCubaProjects);

        // With module prefix app, the core module is app-core with coordinates
        // <artifactGroup>:app-core:$baseProjectVersion; $baseProjectVersion and $cubaVersion stay
        // as literal text in these dependency strings and are not filled in by this class.
        String coreName = params.getModulePrefix() + "-core";
        String coreCoordinates = baseProject.getArtifactGroup() + ":" + coreName + ":$baseProjectVersion";
        List<String> coreDeps = new ArrayList<>();

        coreDeps.add("dbscripts(\"" + coreCoordinates + ":db@zip\")");

        DependentProject core = new DependentProject(baseProject, coreName, coreDeps);

        baseProject.getModules().add(core);

        String globalName = params.getModulePrefix() + "-global";
        List<String> globalDeps = new ArrayList<>();

        // The global and gui modules start with empty dependency lists.
        DependentLibraryProject global = new DependentLibraryProject(baseProject, globalName, globalDeps);

        baseProject.getModules().add(global);

        String guiName = params.getModulePrefix() + "-gui";
        List<String> guiDeps = new ArrayList<>();

        DependentWebProject gui = new DependentWebProject(baseProject, guiName, guiDeps);

        baseProject.getModules().add(gui);

        String webName = params.getModulePrefix() + "-web";
        List<String> webDeps = new ArrayList<>();

        webDeps.add("webcontent(\"com.telsaria.cuba:cuba-web:$cubaVersion:web@zip\")");

        // These checks use the requested base project names, not the ones actually found in the
        // platform group, so a missing charts or bpm project still adds its web content.
        if (params.getCubaBaseProjectNames().contains("charts")) {
            webDeps.add("webcontent(\"com.telsaria.charts:charts-web:$cubaVersion:web@zip\")");
        }
        if (params.getCubaBaseProjectNames().contains("bpm")) {
            webDeps.add("webcontent(\"com.telsaria.bpm:bpm-web:$cubaVersion:web@zip\")");
        }

        // The project's own toolkit wins, then the charts toolkit, then the platform one: with
        // modules [web-toolkit] and base projects [charts], the toolkit is
        // <artifactGroup>:<prefix>-web-toolkit:$baseProjectVersion:web@zip.
        String toolkitCoordinates;
        if (params.getModuleNames().contains("web-toolkit")) {
            toolkitCoordinates = params.getArtifactGroup() + ":" + params.getModulePrefix() + "-web-toolkit:$baseProjectVersion:web@zip";
        } else if (params.getCubaBaseProjectNames().contains("charts")) {
            toolkitCoordinates = "com.telsaria.charts:charts-web-toolkit:$cubaVersion:web@zip";
        } else {
            toolkitCoordinates = "com.telsaria.cuba:cuba-web-toolkit:$cubaVersion:web@zip";
        }

        DependentWebContentProject web = new DependentWebContentProject(baseProject, webName, webDeps, toolkitCoordinates);

        baseProject.getModules().add(web);


        // The portal module depends on the project's own portal web content at
        // $baseProjectVersion.
        if (params.getModuleNames().contains("portal")) {
            String name = params.getModulePrefix() + "-portal";
            List<String> deps = new ArrayList<>();

            String coordinates = baseProject.getArtifactGroup() + ":" + name + ":$baseProjectVersion";

            deps.add("webcontent(\"" + coordinates + ":web@zip\")");

            DependentGroupProject module = new DependentGroupProject(baseProject, name, deps);

            baseProject.getModules().add(module);
        }

        if (params.getModuleNames().contains("desktop")) {
            String name = params.getModulePrefix() + "-desktop";
            List<String> deps = new ArrayList<>();

            DependentBaseProject module = new DependentBaseProject(baseProject, name, deps);

            baseProject.getModules().add(module);
        }

        // The toolkit becomes a plain module with no dependencies; the web module above already
        // points at its zip when it is requested.
        if (params.getModuleNames().contains("web-toolkit")) {
            String name = params.getModulePrefix() + "-web-toolkit";
            List<String> deps = new ArrayList<>();

            DependentModuleProject module = new DependentModuleProject(baseProject, name, deps);

            baseProject.getModules().add(module);
        }

        // Application properties from the parameters are merged into the maps the project already
        // holds; for keys present in both, the parameter value wins.
        baseProject.getCoreAppProperties().putAll(params.getCoreAppProperties());
        baseProject.getWebAppProperties().putAll(params.getWebAppProperties());

        return baseProject;
    }
}
