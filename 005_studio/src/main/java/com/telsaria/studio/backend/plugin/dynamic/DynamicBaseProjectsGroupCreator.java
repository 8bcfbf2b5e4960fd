/*
 * Builds the base-project groups offered for one dynamic base project, one group per artifact
 * version. createBaseProjectGroups stores the request info in a per-thread slot, collects versions
 * from the local Maven repository and then from the remote repository or the saved list, and
 * passes each version to createBaseProjectsGroup. That method loads the version's pom.xml, reads
 * the CUBA platform version from it, finds the matching "platform" group and wraps the result in a
 * new group. Its single base project is assembled by createProject. The helpers read the info only
 * from the thread slot, so they work only on a thread where createBaseProjectGroups has set it.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.maven.MavenRepository;
import com.telsaria.studio.backend.plugin.dynamic.basemodules.DynamicBaseModuleCore;
import com.telsaria.studio.backend.plugin.dynamic.basemodules.DynamicBaseModuleDesktop;
import com.telsaria.studio.backend.plugin.dynamic.basemodules.DynamicBaseModuleGlobal;
import com.telsaria.studio.backend.plugin.dynamic.basemodules.DynamicBaseModuleGui;
import com.telsaria.studio.backend.plugin.dynamic.basemodules.DynamicBaseModulePortal;
import com.telsaria.studio.backend.plugin.dynamic.basemodules.DynamicBaseModuleWeb;
import com.telsaria.studio.backend.plugin.dynamic.basemodules.DynamicBaseModuleWebToolkit;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.CubaGradlePlugin;
import com.telsaria.studio.common.model.base.GradlePlugin;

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

public class DynamicBaseProjectsGroupCreator {
    private static Logger log = LoggerFactory.getLogger(DynamicBaseProjectsGroupCreator.class);

    private Config config;
    private MavenRepository mavenRepository;
    private BaseProjectsRepo baseProjectsRepo;

    /**
     * Carries the request from createBaseProjectGroups to the protected helpers without passing it
     * as a parameter. It is per thread, so concurrent calls with different infos keep separate
     * values. On a thread where it was never set, get() returns null and the helpers fail with a
     * NullPointerException.
     */
    private ThreadLocal<BaseProjectGroupInfo> infoThreadLocal = new ThreadLocal<>();

    public DynamicBaseProjectsGroupCreator(Config config,
                                           MavenRepository mavenRepository,
                                           BaseProjectsRepo baseProjectsRepo) {
        this.config = config;
        this.mavenRepository = mavenRepository;
        this.baseProjectsRepo = baseProjectsRepo;
    }

    /**
     * Local groups come first, then remote or saved ones. The lists are appended unchanged, so a
     * version present both locally and remotely yields two groups. The info is stored before
     * anything else because every group built below reads it back from the thread slot.
     */
    public List<BaseProjectsGroup> createBaseProjectGroups(@Nonnull BaseProjectGroupInfo info) {
        infoThreadLocal.set(info);

        List<BaseProjectsGroup> groups = new ArrayList<>();
        // Creating groups using locally available artifacts
        groups.addAll(createBaseProjectsGroups(mavenRepository
                .getLocalArtifactVersions(
                        info.getArtifactGroup(),
                        info.getArtifactName(),
                        config.getBaseProjectsUseMilestones(),
                        config.getBaseProjectsUseSnapshots())));

        // Creating groups using pom file from repo

        Repository repository = info.getRepository();
        if (config.isOfflineMode()) {
            groups.addAll(createBaseProjectsGroups(baseProjectsRepo
                    .getSavedBaseProjectGroupVersions(repository, info.getProjectName())));
        } else {
            try {
                Set<String> versions = mavenRepository
                        .getRemoteArtifactVersions(repository,
                                info.getArtifactGroup(),
                                info.getArtifactName(),
                                config.getBaseProjectsUseMilestones(),
                                config.getBaseProjectsUseSnapshots());
                List<BaseProjectsGroup> remoteGroups = new ArrayList<>();
                remoteGroups.addAll(createBaseProjectsGroups(versions));

                // Only a non-empty remote result is passed to saveBaseProjectGroups, so an empty
                // one is never saved.
                if (!remoteGroups.isEmpty()) {
                    baseProjectsRepo.saveBaseProjectGroups(repository, remoteGroups, info.getProjectName());
                }

                groups.addAll(remoteGroups);
            } catch (IOException e) {
                log.warn("Error loading base projects group {} from the repository: {}", info.getProjectName(), e.toString());
                groups.addAll(createBaseProjectsGroups(baseProjectsRepo
                        .getSavedBaseProjectGroupVersions(repository, info.getProjectName())));
            }
        }
        return groups;
    }

    /**
     * A version is dropped when createBaseProjectsGroup returns null, which happens when the pom
     * is missing, has no CUBA version, or has no matching platform group. An empty set gives an
     * empty list.
     */
    protected List<BaseProjectsGroup> createBaseProjectsGroups(Set<String> versions) {
        List<BaseProjectsGroup> groups = new ArrayList<>();
        for (String version : versions) {
            if (isVersionSupportedByStudio(version)) {
                BaseProjectsGroup baseProjectsGroup = createBaseProjectsGroup(version);
                if (baseProjectsGroup != null) {
                    groups.add(baseProjectsGroup);
                }
            }
        }

        return groups;
    }

    // Every version is currently accepted
    private boolean isVersionSupportedByStudio(String version) {
        return true;
    }

    /**
     * Returns null instead of throwing whenever the group cannot be built, after logging why, so a
     * bad version only removes itself from the result.
     */
    @Nullable
    protected BaseProjectsGroup createBaseProjectsGroup(String projectVersion) {
        BaseProjectGroupInfo info = infoThreadLocal.get();

        BaseProjectsGroup platformGroup = null;

        String cubaVersion = null;
        String pomFileContent;
        try {
            // Offline lookup order is the pom cache under the Studio configuration directory
            // first, then the local .m2 repository. If both miss, this version is skipped.
            if (config.isOfflineMode()) {
                pomFileContent = getSavedPomFileContent(projectVersion);
                if (pomFileContent == null) {
                    // Try to search in local .m2 repository
                    pomFileContent = mavenRepository
                            .getLocalPomFileContent(
                                    info.getArtifactGroup(),
                                    info.getArtifactName(),
                                    projectVersion);
                    if (pomFileContent == null) {
                        log.warn(
                                "There is no cached pom.xml for {}:{}:{} to work in offline mode",
                                info.getArtifactGroup(),
                                info.getArtifactName(),
                                projectVersion);
                        return null;
                    }
                }
            } else
                pomFileContent = mavenRepository
                        .getPomFileContent(
                                info.getRepository(),
                                info.getArtifactGroup(),
                                info.getArtifactName(),
                                projectVersion);
            if (pomFileContent == null) {
                log.warn(
                        "Unable to load pom.xml for {}:{}:{}",
                        info.getArtifactGroup(),
                        info.getArtifactName(),
                        projectVersion);
                return null;
            }
            // Every pom loaded without an exception is written to the cache, even one that was
            // just read from it, so later offline runs can find it.
            savePomFile(projectVersion, pomFileContent);
        } catch (IOException e) {
            pomFileContent = getSavedPomFileContent(projectVersion);
            if (pomFileContent == null) {
                log.error(
                        "Unable to load pom.xml for {}:{}:{} and there is no cached file. Load error: {}",
                        info.getArtifactGroup(),
                        info.getArtifactName(),
                        projectVersion,
                        e.toString());
                return null;
            }
            // pom loaded from cache
        }

        cubaVersion = evaluateCubaVersionFromPom(pomFileContent);

        // Both null and the empty string are rejected; the XPath string conversion gives the empty
        // string when no dependency matches.
        if (Strings.isNullOrEmpty(cubaVersion)) {
            log.error("CUBA version for {}:{} not found. BaseProjectGroup cannot be created.", info.getProjectName(), projectVersion);
            return null;
        }

        // The CUBA version must equal a "platform" group's version exactly as strings. For
        // example, pom version "6.10.1" matches only a platform group whose version is "6.10.1".
        for (BaseProjectsGroup group : baseProjectsRepo.getGroups(info.getRepository())) {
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
        // Names the platform group lacks are logged and left out instead of failing the whole
        // group.
        for (String baseProjectName : info.getCubaBaseProjectNames()) {
            BaseProject baseProject = getBaseProject(platformGroup, baseProjectName);
            if (baseProject != null)
                cubaBaseProjects.add(baseProject);
            else
                log.warn("Base project with name {} not found for CUBA {}", baseProjectName, cubaVersion);
        }

        List<GradlePlugin> gradlePlugins = Collections.singletonList(new CubaGradlePlugin(cubaVersion));

        List<BaseProject> baseProjects = Collections.singletonList(createProject(cubaBaseProjects));

        BaseProjectsGroup baseProjectsGroup = new BaseProjectsGroup(
                info.getProjectName(),
                projectVersion,
                cubaVersion,
                baseProjects,
                gradlePlugins,
                info.getTemplatesPath(),
                info.getDefaultDbmsDbType(),
                info.getWidgetSet(),
                info.getApplicationClassName());

        // The module names are copied so that removing "web-toolkit" leaves the info's own list
        // untouched. createProject, already called above, read the unmodified list.
        List<String> moduleNames = new ArrayList<>(info.getModuleNames());

        moduleNames.remove("web-toolkit"); // web-toolkit is included in {name}-web dependencies
        baseProjectsGroup.setModuleNames(moduleNames);

        return baseProjectsGroup;
    }

    @Nullable
    private BaseProject getBaseProject(BaseProjectsGroup baseProjectsGroup, String baseProjectName) {
        for (BaseProject baseProject : baseProjectsGroup.getBaseProjects()) {
            if (baseProjectName.equals(baseProject.getName()))
                return baseProject;
        }
        return null;
    }

    @Nullable
    protected String getSavedPomFileContent(String projectVersion) {
        Path dir = getPomCacheDir(projectVersion);
        Path file = dir.resolve("pom.xml");
        if (Files.exists(file))
            return StudioFiles.readString(file);
        return null;
    }

    /**
     * The pom.xml cached for this version is overwritten. If the directories cannot be created,
     * the error is logged and the write is still attempted.
     */
    protected void savePomFile(String projectVersion, @Nonnull String pomFileContent) {
        Path dir = getPomCacheDir(projectVersion);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error("Unable to save pom.xml", e);
        }
        StudioFiles.writeString(dir.resolve("pom.xml"), pomFileContent);
    }

    /**
     * The cache layout is <conf>/cache/__pom__/<group>/<artifact>/<version>. For example, group
     * com.example, artifact app and version 1.2 give
     * <conf>/cache/__pom__/com.example/app/1.2/pom.xml. The info comes from the thread slot, so
     * createBaseProjectGroups must have run on this thread.
     */
    protected Path getPomCacheDir(String projectVersion) {
        BaseProjectGroupInfo info = infoThreadLocal.get();
        return Studio.getConfPath().resolve(
                Paths.get("cache", "__pom__", info.getArtifactGroup(), info.getArtifactName(), projectVersion));
    }

    protected String evaluateCubaVersionFromPom(@Nonnull String pomText) {
        //Find:
        //<dependencies>
        //	<dependency>
        //		<groupId>com.telsaria.cuba</groupId>
        //    	<artifactId>cuba-global</artifactId>
        //    	<version>...</version>
        //    </dependency>
        //</dependencies>
        Document document = StudioXml.parse(pomText);
        // pom elements normally sit in a default namespace, and unprefixed XPath names would then
        // match nothing. Binding that namespace to the empty prefix lets ":dependency" match. For
        // example, a dependency with groupId com.telsaria.cuba, artifactId cuba-global and version
        // 6.10.1 gives "6.10.1". If several match, the first in document order wins.
        String ns = StudioXml.getDefaultNamespace(document);
        return new XPathWrapper("//:dependency/:version[../:groupId/text() = 'com.telsaria.cuba'" +
                " and ../:artifactId/text() = 'cuba-global']")
                .bindDefaultNamespace(ns)
                .evaluateAsString(document);
    }

    /**
     * Builds one required base project named after the info. It always gets core, global, gui and
     * web modules, and gets portal, desktop and web-toolkit only when the info lists those module
     * names. Artifact names are the module prefix plus a suffix. $baseProjectVersion and
     * $cubaVersion stay as literal text in the dependency strings, because Java does not
     * substitute them.
     */
    private BaseProject createProject(List<BaseProject> cubaBaseProjects) {
        BaseProjectGroupInfo info = infoThreadLocal.get();

        BaseProject baseProject = BaseProject.newBuilder()
                .setName(info.getProjectName())
                .setArtifactGroup(info.getArtifactGroup())
                .setRequired(true)
                .build();

        baseProject.getDependsOn().addAll(cubaBaseProjects);

        String coreArtifactName = info.getModulePrefix() + "-core";
        // For prefix "app" and group com.example, this gives
        // com.example:app-core:$baseProjectVersion, and the entry becomes
        // dbscripts("com.example:app-core:$baseProjectVersion:db@zip").
        String coreGAV = baseProject.getArtifactGroup() + ":" + coreArtifactName + ":$baseProjectVersion";
        List<String> coreDependencies = new ArrayList<>();
        coreDependencies.add("dbscripts(\"" + coreGAV + ":db@zip\")");
        DynamicBaseModuleCore dynamicBaseModuleCore = new DynamicBaseModuleCore(baseProject, coreArtifactName, coreDependencies);
        baseProject.getModules().add(dynamicBaseModuleCore);

        String globalArtifactName = info.getModulePrefix() + "-global";
        List<String> globalDependencies = new ArrayList<>();
        DynamicBaseModuleGlobal dynamicBaseModuleGlobal = new DynamicBaseModuleGlobal(baseProject, globalArtifactName, globalDependencies);
        baseProject.getModules().add(dynamicBaseModuleGlobal);

        String guiArtifactName = info.getModulePrefix() + "-gui";
        List<String> guiDependencies = new ArrayList<>();
        DynamicBaseModuleGui dynamicBaseModuleGui = new DynamicBaseModuleGui(baseProject, guiArtifactName, guiDependencies);
        baseProject.getModules().add(dynamicBaseModuleGui);

        String webArtifactName = info.getModulePrefix() + "-web";
        List<String> webDependencies = new ArrayList<>();
        // The CUBA web content is always added. Charts and bpm web content are added only when
        // those base project names are requested.
        webDependencies.add("webcontent(\"com.telsaria.cuba:cuba-web:$cubaVersion:web@zip\")");
        if (info.getCubaBaseProjectNames().contains("charts"))
            webDependencies.add("webcontent(\"com.telsaria.charts:charts-web:$cubaVersion:web@zip\")");
        if (info.getCubaBaseProjectNames().contains("bpm"))
            webDependencies.add("webcontent(\"com.telsaria.bpm:bpm-web:$cubaVersion:web@zip\")");

        // The project's own web-toolkit module takes precedence, then the charts toolkit when
        // charts is requested, and otherwise the CUBA toolkit. For example, with "charts"
        // requested and no "web-toolkit" module, the charts toolkit is used.
        String webToolkitDependency;
        if (info.getModuleNames().contains("web-toolkit")) {
            webToolkitDependency = info.getArtifactGroup() + ":" + info.getModulePrefix() + "-web-toolkit:$baseProjectVersion:web@zip";
        } else if (info.getCubaBaseProjectNames().contains("charts")) {
            webToolkitDependency = "com.telsaria.charts:charts-web-toolkit:$cubaVersion:web@zip";
        } else {
            webToolkitDependency = "com.telsaria.cuba:cuba-web-toolkit:$cubaVersion:web@zip";
        }

        DynamicBaseModuleWeb dynamicBaseModuleWeb = new DynamicBaseModuleWeb(baseProject, webArtifactName, webDependencies, webToolkitDependency);
        baseProject.getModules().add(dynamicBaseModuleWeb);

        if (info.getModuleNames().contains("portal")) {
            String portalArtifactName = info.getModulePrefix() + "-portal";
            List<String> portalDependencies = new ArrayList<>();
            String portalGAV = baseProject.getArtifactGroup() + ":" + portalArtifactName + ":$baseProjectVersion";
            portalDependencies.add("webcontent(\"" + portalGAV + ":web@zip\")");
            DynamicBaseModulePortal dynamicBaseModulePortal = new DynamicBaseModulePortal(baseProject, portalArtifactName, portalDependencies);
            baseProject.getModules().add(dynamicBaseModulePortal);
        }
        if (info.getModuleNames().contains("desktop")) {
            String desktopArtifactName = info.getModulePrefix() + "-desktop";
            List<String> desktopDependencies = new ArrayList<>();
            DynamicBaseModuleDesktop dynamicBaseModuleDesktop = new DynamicBaseModuleDesktop(baseProject, desktopArtifactName, desktopDependencies);
            baseProject.getModules().add(dynamicBaseModuleDesktop);
        }
        if (info.getModuleNames().contains("web-toolkit")) {
            String webToolkitArtifactName = info.getModulePrefix() + "-web-toolkit";
            List<String> webToolkitDependencies = new ArrayList<>();
            DynamicBaseModuleWebToolkit dynamicBaseModuleWebToolkit = new DynamicBaseModuleWebToolkit(baseProject, webToolkitArtifactName, webToolkitDependencies);
            baseProject.getModules().add(dynamicBaseModuleWebToolkit);
        }

        // putAll gives the info's value for any key already present in these maps.
        baseProject.getCoreAppProperties().putAll(info.getCoreAppProperties());
        baseProject.getWebAppProperties().putAll(info.getWebAppProperties());
        return baseProject;
    }
}
