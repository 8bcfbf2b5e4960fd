/*
 * Keeps one IDE project's build and platform settings in volatile fields that setters fill and
 * reset() clears. Model queries are answered by the per-project services fetched once in the
 * constructor. Entities, enums, views, screens, services, menus and REST queries are not stored
 * here: each call asks the search, loader or cache service again and wraps found PSI classes as
 * EntityPsi or EnumPsi. Screen and service lookups run inside a read action and walk project files
 * through visitors that stop early by returning false. The DDL-script checks combine
 * allBaseProjects(), the chosen data store and the artifact archives in dbArtifacts.
 */
package com.telsaria.studio.backend.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.ExternalConfigManager;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.enumd.indexing.EnumSearch;
import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.front.FrontProject;
import com.telsaria.studio.backend.rest.RestQueryLoader;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.serviced.SpringConfigLoader;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.xml.XmlFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioProjectImpl implements StudioProject {

    /**
     * The logger is keyed to the StudioProject interface rather than this class, so its messages
     * appear under that category.
     */
    private static final Logger LOGGER = Logger.getInstance(StudioProject.class);

    /**
     * isPremiumBaseProjectsAdded matches these against BaseProject.getName(), not against artifact
     * groups.
     */
    private static final Set<String> PREMIUM_COMPONENTS_NAMES = ImmutableSet.of(
            "reports", "fts", "charts", "bpm", "ccpayments", "workflow"
    );

    private final Project project;

    /**
     * Settings are volatile so a value written by one thread is visible to readers on others; a
     * group of related fields is still not updated atomically as a whole.
     */
    private volatile String name;
    private volatile String path;
    private volatile String artifactGroup;
    private volatile String artifactVersion;
    private volatile boolean artifactSnapshot;
    private volatile boolean kotlinSupport;
    private volatile String tomcatPath;

    private volatile String copyright;
    private volatile String classComment;
    private volatile boolean frontClient;

    private volatile BaseProjectsGroup baseProjectsGroup;
    private volatile String platformVersion;
    /**
     * The reference is volatile but the list itself is a plain ArrayList changed in place by
     * addOwnBaseProject, clearOwnBaseProjects and reset.
     */
    private volatile List<BaseProject> ownBaseProjects = new ArrayList<>();

    private volatile String modulePrefix;
    private volatile String modelPrefix;
    private volatile boolean modulePrefixVariableDefined;
    private volatile boolean mavenLocal;

    // Ports to run tomcat
    private volatile String tomcatPort;
    private volatile String tomcatShutdownPort;
    private volatile String tomcatDebugPort;
    private volatile String tomcatAjpPort;
    private volatile boolean groovySupport;
    /**
     * A null warBuild means no WAR build is configured; isBuildWar is derived from this field
     * alone, and uberJar with hasUberJar works the same way.
     */
    private volatile WarBuild warBuild;
    private volatile UberJar uberJar;
    private volatile WidgetSetStyle widgetSetStyle;

    /**
     * Changed in place by addRepository, clearRepositories and reset; getRepositories hands out
     * this same list.
     */
    private volatile List<Repository> repositories = new ArrayList<>();

    private volatile String cubaGradlePluginVersion;
    private volatile String gradleVersion;

    /**
     * reset() replaces this with a fresh FrontProject instead of clearing it, so references
     * obtained earlier keep their old state.
     */
    private volatile FrontProject frontProject = new FrontProject();

    private volatile boolean isNew = false;
    private volatile boolean syncInProgress = false;

    /**
     * The per-project services below are looked up once in the constructor and reused by every
     * query method.
     */
    private AppPropertiesFacade appPropertiesFacade;
    private SearchHelper searchHelper;
    private final CubaModuleManager cubaModuleManager;
    private final EntitySearch entitySearch;
    private final EnumSearch enumSearch;
    private final ViewSearch viewSearch;

    /**
     * Maps a base project's artifact group to its artifact archive; isGenerateDdlScripts opens
     * these files as zips, and reset clears the map.
     */
    private Map<String, File> dbArtifacts = new HashMap<>();

    /**
     * Replaced wholesale by the setter and read only through an immutable copy; reset does not
     * clear it.
     */
    private Map<String, OracleSystemCredentials> oracleSystemCredentials = new HashMap<>();

    /**
     * Turns true the first time getMainDataStore runs, including indirectly through
     * getMainDbProperties or isGenerateDdlScripts, and nothing here sets it back to false.
     */
    private boolean isInitMainDataStore;
    private String gradlePluginJarPath;
    /**
     * Counts setSyncInProgress calls; getModificationCount exposes the count.
     */
    private SimpleModificationTracker syncModificationTracker = new SimpleModificationTracker();

    /**
     * Name and path start from the IDE project and can later be replaced through setName and
     * setPath.
     */
    public StudioProjectImpl(Project project) {
        path = project.getBasePath();
        name = project.getName();
        this.project = project;

        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);
        cubaModuleManager = CubaModuleManager.getInstance(project);
        entitySearch = EntitySearch.getInstance(project);
        enumSearch = EnumSearch.getInstance(project);
        viewSearch = ViewSearch.getInstance(project);
    }

    @Override
    public boolean isCubaProjectParsed() {
        // True only when the artifact group and base projects group are both set and the group's
        // version is supported; right after reset() it is false because both fields become null.
        return artifactGroup != null && baseProjectsGroup != null &&
                PlatformVersion.isSupportedPlatformVersion(baseProjectsGroup.getVersion());
    }

    @NotNull
    @Override
    public List<DbType> getAvailableDbTypes() {
        return CustomDbLoader.getInstance(project).allTypes(true, true);
    }

    @Override
    public boolean isFrontClient() {
        return frontClient;
    }

    @Override
    public void setFrontClient(boolean frontClient) {
        this.frontClient = frontClient;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @NotNull
    @Override
    public String getPath() {
        return path;
    }

    @NotNull
    @Override
    public String getNamespace() {
        // Falls back to the project name when the metadata attribute is blank or absent, so a
        // project named "sample" with no namespace attribute yields "sample".
        String namespace = MetadataUtil.getMetadataModelAttributeValue("namespace", appPropertiesFacade, searchHelper);
        return StringUtils.isBlank(namespace) ? name : namespace;
    }

    @NotNull
    @Override
    public String getRootPackage() {
        // A missing root-package attribute becomes "", never null.
        String prop = MetadataUtil.getMetadataModelAttributeValue("root-package", appPropertiesFacade, searchHelper);
        return prop == null ? "" : prop;
    }

    @NotNull
    @Override
    public String getRootPath() {
        // Turns the package into a slash path, e.g. "com.company.sample" becomes
        // "com/company/sample"; an empty root package gives "".
        return getRootPackage().replace('.', '/');
    }

    @Override
    public String getArtifactGroup() {
        return artifactGroup;
    }

    @Override
    public void setArtifactGroup(String artifactGroup) {
        this.artifactGroup = artifactGroup;
    }

    @Override
    @ListenChanges
    public String getArtifactVersion() {
        return artifactVersion;
    }

    @Override
    public void setArtifactVersion(String artifactVersion) {
        this.artifactVersion = artifactVersion;
    }

    @Override
    @ListenChanges
    public boolean isArtifactSnapshot() {
        return artifactSnapshot;
    }

    @Override
    public void setArtifactSnapshot(boolean artifactSnapshot) {
        this.artifactSnapshot = artifactSnapshot;
    }

    @Override
    @ListenChanges
    public String getTomcatPath() {
        return tomcatPath;
    }

    @Override
    public void setTomcatPath(String tomcatPath) {
        this.tomcatPath = tomcatPath;
    }

    @Override
    public String getGradlePluginJarPath() {
        return gradlePluginJarPath;
    }

    @Override
    public void setGradlePluginJarPath(String gradlePluginJarPath) {
        this.gradlePluginJarPath = gradlePluginJarPath;
    }

    @NotNull
    @Override
    public DbProperties getMainDbProperties() {
        // Goes through getMainDataStore, so this call also sets isInitMainDataStore.
        return getMainDataStore().getDbProperties();
    }

    @NotNull
    @Override
    public CubaRepository getCubaRepositoryNN() {
        // Throws IllegalArgumentException listing the current repositories when none is recognised
        // as the CUBA repository.
        CubaRepository repository = getCubaRepository();
        if (repository == null) {
            throw new IllegalArgumentException("Cuba repository not found in " + repositories);
        }
        return repository;
    }

    @ListenChanges
    @Nullable
    @Override
    public CubaRepository getCubaRepository() {
        // Resolved by the interface's static helper against the current repository list on each
        // call.
        return StudioProject.getCubaRepository(repositories);
    }

    @ListenChanges
    @Override
    public boolean isCore() {
       // Each module flag here and below is true only when the module manager finds a root for
       // that module, and is recomputed on every call.
       return cubaModuleManager.getModuleRoot(CubaModule.CORE) != null;
    }

    @Override
    public boolean isGui() {
        return cubaModuleManager.getModuleRoot(CubaModule.GUI) != null;
    }

    @Override
    public boolean isWebClient() {
        return cubaModuleManager.getModuleRoot(CubaModule.WEB) != null;
    }

    @Override
    public boolean isDesktopClient() {
        return cubaModuleManager.getModuleRoot(CubaModule.DESKTOP) != null;
    }

    @Override
    public boolean isPortal() {
        return cubaModuleManager.getModuleRoot(CubaModule.PORTAL) != null;
    }

    @Override
    public boolean isWebToolkit() {
        return cubaModuleManager.getModuleRoot(CubaModule.WEB_TOOLKIT) != null;
    }

    @ListenChanges
    @NotNull
    @Override
    public List<Repository> getRepositories() {
        // Returns the live list, so callers that change it change this project's state.
        return repositories;
    }

    @Override
    public void addRepository(@NotNull Repository repository) {
        // No duplicate check: adding an equal repository twice keeps both.
        repositories.add(repository);
    }

    @Override
    public void clearRepositories() {
        repositories.clear();
    }

    @NotNull
    @Override
    public String getCopyright() {
        return copyright;
    }

    @Override
    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    @Override
    public String getClassComment() {
        return classComment;
    }

    @Override
    public void setClassComment(String classComment) {
        this.classComment = classComment;
    }

    @NotNull
    @Override
    public List<Screen> getScreens() {
        // The visitor may get an XML screen registration, a controller class, or both; each is
        // null-checked separately and returning true keeps the walk going over all screens.
        return ReadAction.compute(() -> {
            List<Screen> screens = new ArrayList<>();
            ScreenLoader.getInstance(project).doProcessProjectScreens((item, pc) -> {
                if (item != null) {
                    ScreenItem screenItem = item.getScreen().getValue();
                    if (screenItem != null) {
                        Screen screen = Screen.fromScreenItem(screenItem, item.getId().getValue());
                        // XML-registered screens are deduplicated by equals, while controller
                        // screens below are appended without that check.
                        if (!screens.contains(screen)) {
                            screens.add(screen);
                        }
                    }
                }
                if (pc != null) {
                    screens.add(Screen.fromController(pc));
                }
                return true;
            });
            // Wrapped so callers can't change the collected list.
            return Collections.unmodifiableList(screens);
        });
    }

    @Override
    public Screen getScreen(String id) {
        // Returns the first screen whose XML id or controller id equals the given id, or null when
        // none does.
        return ReadAction.compute(() -> {
            AtomicReference<Screen> screenRef = new AtomicReference<>();
            ScreenLoader.getInstance(project).doProcessProjectScreens((item, pc) -> {
                if (item != null && Objects.equals(item.getId().getValue(), id)) {
                    ScreenItem screenItem = item.getScreen().getValue();
                    if (screenItem != null) {
                        screenRef.set(Screen.fromScreenItem(screenItem, item.getId().getValue()));
                    }
                    // Stops on an id match even when the registration has no screen value, so the
                    // result stays null in that case.
                    return false;
                } else if (pc != null
                        && Objects.equals(UiControllerUtils.getId(pc), id)) {
                    screenRef.set(Screen.fromController(pc));
                    return false;
                }
                return true;
            });
            return screenRef.get();
        });
    }

    @NotNull
    @Override
    public List<MenuConfig> getMenus() {
        // Delegated on each call; nothing is cached here.
        return MenuConfigLoader.getInstance(project).getProjectConfigs();
    }

    @Override
    public BaseProjectsGroup getBaseProjectsGroup() {
        return baseProjectsGroup;
    }

    @Override
    public void setBaseProjectsGroup(BaseProjectsGroup baseProjectsGroup) {
        this.baseProjectsGroup = baseProjectsGroup;
    }

    @Override
    @ListenChanges
    public String getPlatformVersion() {
        return platformVersion;
    }

    @Override
    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    @Override
    public List<BaseProject> allBaseProjectsNeededGenerateDbScripts(@Nullable String dataStoreName) {
        // Keeps only the base projects for which isGenerateDdlScripts holds; a null dataStoreName
        // means the main data store.
        Collection<BaseProject> allBaseProjects = allBaseProjects();
        //check base projects have not generated scripts
        return allBaseProjects.stream()
                .filter(baseProject -> isGenerateDdlScripts(baseProject, dataStoreName))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, File> getDbArtifacts() {
        // Returns the live map, so callers that add entries change what isGenerateDdlScripts sees.
        return dbArtifacts;
    }

    @Override
    public boolean isGenerateDdlScripts(BaseProject baseProject, @Nullable String dataStoreName) {
        // A null name selects the main data store; otherwise the first RDBMS store with an equal
        // name is used, and no match gives false.
        RdbmsStore rdbmsStore = dataStoreName == null ? getMainDataStore() :
                StreamEx.of(DataStore.getAllRdbms(this))
                        .findFirst(ds -> Objects.equals(ds.getName(), dataStoreName))
                        .orElse(null);

        if (rdbmsStore == null) {
            return false;
        }
        DbType dbType = rdbmsStore.getDbProperties().getType();
        try {
            String artifactGroup = baseProject.getArtifactGroup();
            File artifactFile = dbArtifacts.get(artifactGroup);
            // Without an archive for this base project's group, or when the file no longer exists,
            // the method falls through to the final false.
            if (artifactFile != null && artifactFile.exists()) {
                // The archive is opened with try-with-resources so it is closed on every return
                // path, including the early ones.
                try (ZipFile zipFile = new ZipFile(artifactFile)) {

                // The init directory name depends on the data store name, so main-store and
                // extra-store scripts are looked up in different directories.
                String searchDirPath = DdlLoader.getInitDirName_(dataStoreName);

                if (StudioFiles.findEntry(zipFile, "..", searchDirPath, dbType.getCubaDbmsId()) != null) {
                    // artifact already contains init scripts for this DBMS
                    return false;
                }
                // If none of the base project's entities in that store maps to a table, there is
                // nothing to create and no script is needed.
                boolean hasNoTableEntities = baseProject.getEntitiesOf(dataStoreName).stream()
                        .noneMatch(it -> StringUtil.isNotEmpty(EntityDesignHelper.getTableName(it)));
                if (hasNoTableEntities) {
                    return false;
                }

                // Scans the archive of every base project, including this one, for the init file
                // named after this base project under the same DBMS directory.
                for (BaseProject it : allBaseProjects()) {
                    File otherArtifactFile = dbArtifacts.get(it.getArtifactGroup());
                    if (otherArtifactFile != null && otherArtifactFile.exists()) {
                        try (ZipFile otherZipFile = new ZipFile(otherArtifactFile)) {

                        if (StudioFiles.findEntry(otherZipFile, "..", searchDirPath,
                                dbType.getCubaDbmsId(), DdlLoader.getBaseInitFileName(baseProject.getName())) != null) {
                            // another artifact already contains the create script of this base project
                            return false;
                        }
                        }
                    }
                }
                // Reached only when the archive lacks scripts for this DBMS, the project has table
                // entities, and no archive contains its create script.
                return true;
                }
            }
            return false;
        } catch (IOException e) {
            LOGGER.warn("Exception during check base project DB scripts exists", e);
            return false;
        }
    }

    @ListenChanges
    @NotNull
    @Override
    public List<BaseProject> getOwnBaseProjects() {
        // Returns the live list; reset() and clearOwnBaseProjects empty it in place, which callers
        // holding it will also see.
        return ownBaseProjects;
    }

    @Override
    public void clearOwnBaseProjects() {
        ownBaseProjects.clear();
    }

    @Override
    public void addOwnBaseProject(BaseProject baseProject) {
        // Duplicates are rejected through BaseProject.equals, so re-adding the same project during
        // a later pass keeps one entry.
        if (!ownBaseProjects.contains(baseProject)) {
            ownBaseProjects.add(baseProject);
        }
    }

    @Nullable
    @Override
    public BaseProject getCubaProject() {
        // The platform itself is found as the base project with artifact group
        // "com.telsaria.cuba". Returns null when it is not among the base projects.
        return getBaseProject("com.telsaria.cuba");
    }

    @Nullable
    @Override
    public BaseProject getBaseProject(@NotNull String artifactGroup) {
        // Returns the first base project whose group equals the argument, or null; calling equals
        // on the non-null argument tolerates base projects with a null group.
        Collection<BaseProject> allBaseProjects = allBaseProjects();
        return allBaseProjects.stream()
                .filter(baseProject -> artifactGroup.equals(baseProject.getArtifactGroup()))
                .findFirst().orElse(null);
    }

    @Override
    public List<Enum> getEnums(@Nullable Module module) {
        // A null module yields an empty list instead of a project-wide search.
        if (module == null) {
            return Collections.emptyList();
        }
        return enumSearch.getEnums(module.getModuleScope()).stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toList());
    }

    @Override
    public List<Enum> getEnums() {
        return enumSearch.getProjectEnums().stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toList());
    }

    @Override
    public Enum getEnum(String qualifiedName) {
        // A null name returns null without querying the enum index.
        if (qualifiedName == null) {
            return null;
        }

        PsiClass psiClass = enumSearch.findByQualifiedName(qualifiedName);
        return psiClass == null ? null : EnumPsi.getInstance(psiClass);
    }

    @Override
    public List<Entity> getProjectEntities() {
        List<Entity> entities = new ArrayList<>();
        // Builds a new mutable list on each call, wrapping every found entity class as EntityPsi.
        for (PsiClass entityClass : entitySearch.getProjectEntities()) {
            entities.add(EntityPsi.getInstance(entityClass));
        }
        return entities;
    }

    @NotNull
    @Override
    public List<EntityPsi> getAllEntities() {
        // Project entities are kept only if they are EntityPsi, then the entities each base
        // project reports as suitable for this project are appended; the result is immutable.
        return StreamEx.of(getProjectEntities())
                .select(EntityPsi.class)
                .append(
                        StreamEx.of(allBaseProjects())
                                .flatCollection(it -> it.getSuitableEntities(this))
                )
                .toImmutableList();
    }

    @Override
    public List<Entity> getProjectEntitiesOf(DataStore dataStore) {
        return getProjectEntitiesStreamOf(dataStore)
                .collect(Collectors.toList());
    }

    @Override
    public Stream<Entity> getProjectEntitiesStreamOf(@Nullable DataStore dataStore) {
        // A null data store is passed through to the entity search unchanged; each found class is
        // wrapped as EntityPsi lazily as the stream is consumed.
        return entitySearch.getProjectEntitiesOf(dataStore).stream()
                .map(EntityPsi::getInstance);
    }

    @Nullable
    @Override
    public Entity getEntity(String qualifiedName) {
        // A null name returns null without touching the index.
        PsiClass entityClass = qualifiedName == null ? null : entitySearch.findByQualifiedName(qualifiedName);
        return entityClass == null ? null : EntityPsi.getInstance(entityClass);
    }

    @Nullable
    @Override
    public Entity getEntityByName(String name) {
        // Looks up by entity name rather than qualified class name; null when no class matches.
        PsiClass entityClass = entitySearch.find(name);
        return entityClass == null ? null : EntityPsi.getInstance(entityClass);
    }

    @Override
    @ListenChanges
    public boolean isMavenLocal() {
        return mavenLocal;
    }

    @Override
    public void setMavenLocal(boolean mavenLocal) {
        this.mavenLocal = mavenLocal;
    }

    @Override
    public void setModulePrefix(String modulePrefix) {
        // Also overwrites modelPrefix, so a differing model prefix must be set after the module
        // prefix or it is lost.
        this.modulePrefix = modulePrefix;
        modelPrefix = modulePrefix;
    }

    @Override
    @NotNull
    @ListenChanges
    public String getModulePrefix() {
        // A blank or null prefix reads as "app", e.g. after reset() this returns "app".
        return StringUtils.isNotBlank(modulePrefix) ? modulePrefix : "app";
    }

    @Override
    @ListenChanges
    public String getModelPrefix() {
        return modelPrefix;
    }

    @Override
    public void setModelPrefix(String modelPrefix) {
        this.modelPrefix = modelPrefix;
    }

    @Override
    public void setModulePrefixVariableDefined(boolean modulePrefixVariableDefined) {
        this.modulePrefixVariableDefined = modulePrefixVariableDefined;
    }

    @Override
    public boolean isModulePrefixVariableDefined() {
        return modulePrefixVariableDefined;
    }

    @Override
    @ListenChanges
    public String getTomcatPort() {
        // Blank or unset port values read as defaults: "8080" here, "8005" for shutdown, "8787"
        // for debug and "8009" for AJP; so setTomcatPort(" ") still yields "8080".
        return StringUtils.isBlank(tomcatPort) ? "8080" : tomcatPort;
    }

    @Override
    public void setTomcatPort(String tomcatPort) {
        this.tomcatPort = tomcatPort;
    }

    @Override
    @ListenChanges
    public String getTomcatShutdownPort() {
        return StringUtils.isBlank(tomcatShutdownPort) ? "8005" : tomcatShutdownPort;
    }

    @Override
    public void setTomcatShutdownPort(String tomcatShutdownPort) {
        this.tomcatShutdownPort = tomcatShutdownPort;
    }

    @Override
    @ListenChanges
    public String getTomcatDebugPort() {
        return StringUtils.isBlank(tomcatDebugPort) ? "8787" : tomcatDebugPort;
    }

    @Override
    public void setTomcatDebugPort(String tomcatDebugPort) {
        this.tomcatDebugPort = tomcatDebugPort;
    }

    @Override
    @ListenChanges
    public String getTomcatAjpPort() {
        return StringUtils.isBlank(tomcatAjpPort) ? "8009" : tomcatAjpPort;
    }

    @Override
    public void setTomcatAjpPort(String tomcatAjpPort) {
        this.tomcatAjpPort = tomcatAjpPort;
    }

    @Override
    @ListenChanges
    public boolean isGroovySupport() {
        return groovySupport;
    }

    @Override
    public void setGroovySupport(boolean groovySupport) {
        this.groovySupport = groovySupport;
    }

    @Override
    public List<View> getViews(boolean projectOnly, boolean includeSystem) {
        // Views of this project's own entities are always included, since projectOnly is not
        // applied to them; system views are dropped unless includeSystem is set.
        List<View> views = new ArrayList<>();

        for (Entity entity : getProjectEntities()) {
            for (View view : entity.getViews()) {
                if (view.isSystem() && !includeSystem) {
                    continue;
                }
                views.add(view);
            }
        }

        for (BaseProject baseProject : allBaseProjects()) {
            for (BaseEntity entity : baseProject.getAllEntities()) {
                for (View view : entity.getViews()) {
                    if (view.isSystem() && !includeSystem) {
                        continue;
                    }
                    // For base-project entities, projectOnly keeps only views whose XML file lies
                    // in the project's production sources.
                    if (projectOnly && !viewFromProject(view)) {
                        continue;
                    }

                    views.add(view);
                }
            }
        }

        return views;
    }

    @Override
    public List<RestQuery> getRestQueries() {
        // Reloads every REST query on each call; the filtering overload and getRestQuery build on
        // this.
        return RestQueryLoader.getInstance(project).loadAllQueries();
    }

    @Override
    public List<RestService> getRestServices() {
        // Flattens the REST services declared by every service returned from getServices.
        return StreamEx.of(getServices()).flatCollection(Service::getRestServices).toList();
    }

    @Override
    public List<RestQuery> getRestQueries(RestQueryConfig restQueryConfig) {
        // Keeps queries whose config equals the given one by equals, not identity.
        return getRestQueries()
                .stream()
                .filter(q -> Objects.equals(q.getRestQueryConfig(), restQueryConfig))
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public RestService getRestService(RestServiceConfig config, String name) {
        // Looks only inside the given config, not the project; returns null when no service has
        // that name.
        return config.getRestServices().stream()
                .filter(q -> q.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    @Override
    public RestQuery getRestQuery(String name, Entity entity) {
        // Linear scan returning the first query matching both name and entity, or null.
        for (RestQuery query : getRestQueries()) {
            if (Objects.equals(query.getName(), name) && Objects.equals(query.getEntity(), entity)) {
                return query;
            }
        }
        return null;
    }

    @Override
    @NotNull
    public List<Service> getServices() {
        // Collects services from every Spring config inside a read action; the visitor returns
        // true so no config is skipped.
        return ReadAction.compute(() -> {
            List<Service> services = new ArrayList<>();

            SpringConfigLoader.getInstance(project).processServiceConfigs(config -> {
                services.addAll(config.getServices());
                return true;
            });

            return services;
        });
    }

    @Override
    public Service getService(String name) {
        // Stops at the first config that declares a service with this name and returns it; null
        // when none does.
        return ReadAction.compute(() -> {
            AtomicReference<Service> serviceRef = new AtomicReference<>();

            SpringConfigLoader.getInstance(project).processServiceConfigs(config -> {
                Service service = StreamEx.of(config.getServices()).findFirst(s -> s.getName().equals(name)).orElse(null);
                if (service != null) {
                    serviceRef.set(service);
                    return false;
                }
                return true;
            });

            return serviceRef.get();
        });
    }

    @Override
    public String toString() {
        return "StudioProject{" +
                "name='" + name + '\'' +
                '}';
    }

    @Override
    @Nullable
    public WarBuild getWarBuild() {
        return warBuild;
    }

    @Override
    public void setWarBuild(WarBuild warBuild) {
        this.warBuild = warBuild;
    }

    @Override
    public boolean isBuildWar() {
        // True exactly when a WAR build object is set; reset() makes it false.
        return warBuild != null;
    }

    @Override
    public UberJar getUberJar() {
        return uberJar;
    }

    @Override
    public void setUberJar(UberJar uberJar) {
        this.uberJar = uberJar;
    }

    @Override
    public boolean hasUberJar() {
        return uberJar != null;
    }

    @Override
    public WidgetSetStyle getWidgetSetStyle() {
        return widgetSetStyle;
    }

    @Override
    public void setWidgetSetStyle(WidgetSetStyle widgetSetStyle) {
        this.widgetSetStyle = widgetSetStyle;
    }

    @Override
    public boolean isInitMainDataStore() {
        return isInitMainDataStore;
    }

    @Override
    public RdbmsStore getMainDataStore() {
        // The flag is set before delegating, so it is true even if the cache provider call fails.
        isInitMainDataStore = true;
        return StudioProjectCacheProvider.getInstance(project).getMainDataStore();
    }

    @Override
    public boolean isPremiumBaseProjectsAdded() {
        Collection<BaseProject> projects = allBaseProjects();
        // A base project named in PREMIUM_COMPONENTS_NAMES is enough; only otherwise are artifact
        // groups checked against the externally configured premium add-on groups.
        boolean premiumComponentsExists = StreamEx.of(projects).anyMatch(it -> PREMIUM_COMPONENTS_NAMES.contains(it.getName()));

        if (premiumComponentsExists) {
            return true;
        }

        Collection<String> groupPremiumAddons = ExternalConfigManager.getInstance().getGroupPremiumAddons();
        return projects.stream()
                .anyMatch(p -> groupPremiumAddons.contains(p.getArtifactGroup()));
    }

    @NotNull
    @Override
    public List<DataStore> getDataStores() {
        // Data stores come from the cache provider, not from fields here, so reset() does not
        // affect them.
        return StudioProjectCacheProvider.getInstance(project).getDataStores();
    }

    @Override
    public void setCubaGradlePluginVersion(String cubaGradlePluginVersion) {
        this.cubaGradlePluginVersion = cubaGradlePluginVersion;
    }

    @Override
    public String getCubaGradlePluginVersion() {
        return cubaGradlePluginVersion;
    }

    @Override
    public String getGradleVersion() {
        // Blank or unset reads as "4.3.1".
        return StringUtils.isNotBlank(gradleVersion) ? gradleVersion : "4.3.1";
    }

    @Override
    public void setGradleVersion(String gradleVersion) {
        this.gradleVersion = gradleVersion;
    }

    @Override
    public FrontProject getFrontProject() {
        return frontProject;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    @Override
    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    @Override
    public void setSyncInProgress(boolean syncInProgress) {
        // Every call bumps the tracker, even when the flag value doesn't change, so anything keyed
        // on getModificationCount recomputes after each sync start and end.
        this.syncInProgress = syncInProgress;
        syncModificationTracker.incModificationCount();

        LOGGER.info("StudioProject.incModificationCount");
    }

    @Override
    public List<View> getViews(GlobalSearchScope globalSearchScope) {
        List<View> views = new ArrayList<>();

        HashSet<XmlFile> viewFilesCache = new HashSet<>();
        // Each view file found in the given scope contributes all views of its ViewConfig; the
        // visitor always returns true so the walk continues over every file.
        viewSearch.processViewFiles(globalSearchScope, file -> {
            if (viewFilesCache.contains(file)) {
                return true;
            }
            views.addAll(ViewConfig.getInstance(file).getViews());
            return true;
        });

        return views;
    }

    @Override
    public List<View> getViews(ViewConfig viewConfig) {
        // Reads directly from the given config and uses no project state.
        return viewConfig.getViews();
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public Map<String, OracleSystemCredentials> getOracleSystemCredentials() {
        // Returns an immutable snapshot, so later setter calls don't change maps already handed
        // out; Guava's copyOf rejects null keys and values.
        return ImmutableMap.copyOf(oracleSystemCredentials);
    }

    @Override
    public void setOracleSystemCredentials(Map<String, OracleSystemCredentials> oracleSystemCredentials) {
        // Stores the caller's map itself, so later changes the caller makes to it show up in the
        // next getter copy.
        this.oracleSystemCredentials = oracleSystemCredentials;
    }

    @Override
    public void reset() {
        // Clears parsed build settings so a new sync starts empty. name, path, modelPrefix,
        // kotlinSupport, gradlePluginJarPath, oracle credentials, syncInProgress and
        // isInitMainDataStore are left as they are; lists and dbArtifacts are cleared in place, so
        // references handed out earlier become empty too.
        artifactGroup = null;
        artifactVersion = null;
        artifactSnapshot = false;
        tomcatPath = null;
        copyright = null;
        classComment = null;
        frontClient = false;
        baseProjectsGroup = null;
        platformVersion = null;
        ownBaseProjects.clear();
        modulePrefix = null;
        modulePrefixVariableDefined = false;
        mavenLocal = false;
        tomcatPort = null;
        tomcatShutdownPort = null;
        tomcatDebugPort = null;
        tomcatAjpPort = null;
        groovySupport = false;
        warBuild = null;
        uberJar = null;
        widgetSetStyle = null;
        repositories.clear();
        cubaGradlePluginVersion = null;
        gradleVersion = null;
        frontProject = new FrontProject();
        isNew = false;
        dbArtifacts.clear();
    }

    @Override
    public boolean viewFromProject(View view) {
        // True only when the view's XML file lies in the project's production scope, so views from
        // libraries or test sources give false.
        GlobalSearchScope projectProductionScope = GlobalSearchScopesCore.projectProductionScope(project);
        VirtualFile virtualFile = view.getViewConfig().getDocument().getVirtualFile();
        return projectProductionScope.accept(virtualFile);
    }

    @Override
    public long getModificationCount() {
        // Counts setSyncInProgress calls since construction; reset() does not change it.
        return syncModificationTracker.getModificationCount();
    }

    @Override
    @ListenChanges
    public boolean isKotlinSupport() {
        return kotlinSupport;
    }

    @Override
    public void setKotlinSupport(boolean kotlinSupport) {
        this.kotlinSupport = kotlinSupport;
    }

    @Override
    @NotNull
    public String getAvailableLocales() {
        // Reads the locales property from the global module's app properties; a missing property
        // becomes "".
        String property = appPropertiesFacade.getProperty(CubaModule.GLOBAL, "cuba.availableLocales");
        return StringUtil.notNullize(property);
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }
}
