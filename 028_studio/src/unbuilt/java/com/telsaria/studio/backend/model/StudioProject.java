/*
 * Holds the per-project model that the IDE builds for an opened project. Build settings such as
 * artifact coordinates, ports, prefixes, repositories and base projects are pushed in through
 * setters by a sync process and read back by getters. Entities, enums, views, screens, services
 * and REST queries are not stored: each call fetches them from the injected search services or the
 * project's loaders. Settings fields are volatile, so a value written on one thread is seen by
 * readers on another. setSyncInProgress bumps the modification tracker that getModificationCount
 * reports, and reset returns the synced settings to their empty defaults.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ExternalConfigManager;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.enumd.indexing.EnumSearch;
import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.front.FrontProject;
import com.telsaria.studio.backend.rest.RestQueryLoader;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.backend.screen.dommodel.ScreenConfigItem;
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
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectType;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.xml.XmlFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Represents information about opened CUBA project
 */
public class StudioProject implements ModificationTracker {

    private static final Logger LOGGER = Logger.getInstance(StudioProject.class);

    public static final ProjectType CUBA_PROJECT_TYPE = new ProjectType("cuba");

    /**
     * Of these property-name keys, only NAMESPACE is read in this class, by getNamespace.
     */
    public static final String NAME = "name";
    public static final String NAMESPACE = "namespace";
    public static final String TOMCAT_PATH = "tomcatPath";
    public static final String TOMCAT_PORT = "tomcatPort";
    public static final String TOMCAT_SHUTDOWN_PORT = "tomcatShutdownPort";

    public static final String TOMCAT_DEBUG_PORT = "tomcatDebugPort";
    public static final String TOMCAT_AJP_PORT = "tomcatAjpPort";

    public static final String MAVEN_LOCAL = "mavenLocal";
    public static final String CORE = "core";

    public static final String PLATFORM_VERSION = "platformVersion";
    public static final String OWN_BASE_PROJECTS = "ownBaseProjects";
    public static final String UNKNOWN = "<unknown>";

    /**
     * Returned by getModulePrefix whenever the stored prefix is null or blank.
     */
    public static final String DEFAULT_MODULE_PREFIX = "app";

    /**
     * Fallbacks used by the four Tomcat port getters whenever the stored value is null or blank;
     * the setters store whatever they are given.
     */
    public static final String DEFAULT_TOMCAT_PORT = "8080";
    public static final String DEFAULT_TOMCAT_SHUTDOWN_PORT = "8005";
    public static final String DEFAULT_TOMCAT_DEBUG_PORT = "8787";
    public static final String DEFAULT_TOMCAT_AJP_PORT = "8009";

    public static final String MODEL_PREFIX = "modelPrefix";
    public static final String MODULE_PREFIX = "modulePrefix";
    public static final String GROOVY_SUPPORT = "groovySupport";
    public static final String REPOSITORIES = "repositories";
    public static final String CUBA_REPOSITORY = "cubaRepository";

    private final Project project;
    /**
     * Starts as the IDE project's name and can be replaced through setName; getNamespace falls
     * back to it.
     */
    private volatile String name;
    private final String path;
    private volatile String artifactGroup;
    private volatile String artifactVersion;
    private volatile boolean artifactSnapshot;
    private volatile String tomcatPath;
    private volatile String copyright;
    private volatile String classComment;

    private volatile List<DbProperties> additionalDb = new ArrayList<>();

    private volatile boolean frontClient;

    private volatile BaseProjectsGroup baseProjectsGroup;
    private volatile String platformVersion;
    /**
     * Holds only the base projects added directly; allBaseProjects expands them with their
     * dependencies. The list object is never replaced here, only cleared in place, so a list
     * obtained from getOwnBaseProjects stays live.
     */
    private volatile List<BaseProject> ownBaseProjects = new ArrayList<>();

    private volatile String modulePrefix;
    private volatile String modelPrefix;
    private volatile boolean modulePrefixVariableDefined;
    private volatile boolean mavenLocal;
    private volatile String tomcatPort;
    private volatile String tomcatShutdownPort;
    private volatile String tomcatDebugPort;
    private volatile String tomcatAjpPort;

    private volatile boolean groovySupport;

    private volatile WarBuild warBuild;

    private volatile UberJar uberJar;

    private volatile WidgetSetStyle widgetSetStyle;

    private volatile RdbmsStore mainDataStore;

    /**
     * Returned live by getRepositories and cleared in place by reset; getCubaRepository scans it
     * in iteration order.
     */
    private volatile List<Repository> repositories = new ArrayList<>();

    private volatile String cubaGradlePluginVersion;
    private volatile String gradleVersion;

    /**
     * reset swaps in a new instance instead of clearing this one, so a reference taken earlier
     * keeps its old state.
     */
    private volatile FrontProject frontProject = new FrontProject();

    private volatile boolean isNew = false;

    /**
     * Changes to this flag go through setSyncInProgress, which also advances
     * syncModificationTracker.
     */
    private volatile boolean syncInProgress = false;

    private AppPropertiesFacade appPropertiesFacade;
    private SearchHelper searchHelper;

    private final CubaModuleManager cubaModuleManager;
    private final EntitySearch entitySearch;
    private final EnumSearch enumSearch;
    private final ViewSearch viewSearch;

    //base project artifact files by artifact group
    private Map<String, File> dbArtifacts = new HashMap<>();
    private String oracleSystemUser;
    private String oracleSystemPassword;


    /**
     * Set to true on the first getMainDataStore call, including indirect calls through
     * getMainDbProperties or isGenerateDdlScripts, and never set back to false in this class.
     */
    private boolean isInitMainDataStore;

    /**
     * Its count is what getModificationCount reports; only setSyncInProgress increments it.
     */
    private SimpleModificationTracker syncModificationTracker = new SimpleModificationTracker();

    public StudioProject(Project project, AppPropertiesFacade appPropertiesFacade, SearchHelper searchHelper,
                         CubaModuleManager cubaModuleManager,
                         EntitySearch entitySearch,
                         EnumSearch enumSearch,
                         ViewSearch viewSearch) {
        // The base path is captured once, at construction; unlike name it has no setter.
        this.path = project.getBasePath();
        this.name = project.getName();
        this.project = project;
        this.appPropertiesFacade = appPropertiesFacade;
        this.searchHelper = searchHelper;
        this.cubaModuleManager = cubaModuleManager;
        this.entitySearch = entitySearch;
        this.enumSearch = enumSearch;
        this.viewSearch = viewSearch;
    }

    public static StudioProject getInstance(Project project) {
        // Returns the project-level service registered for this class, so all callers for one
        // Project share the same instance and state.
        return ServiceManager.getService(project, StudioProject.class);
    }

    public static boolean isCubaProjectParsed(Project project) {
        // The disposed check comes first so the service is never looked up for a disposed project.
        return !project.isDisposed() && getInstance(project).isCubaProjectParsed();
    }

    public boolean isCubaProjectParsed() {
        // Parsed means sync has set both the artifact group and the base projects group, and that
        // group's version is supported. Because reset nulls both fields, this returns false after
        // a reset until sync fills them again.
        return artifactGroup != null &&
                baseProjectsGroup != null &&
                PlatformVersion.isSupportedPlatformVersion(baseProjectsGroup.getVersion());
    }

    public boolean isFrontClient() {
        return frontClient;
    }

    public void setFrontClient(boolean frontClient) {
        this.frontClient = frontClient;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getNamespace() {
        // Reads the "namespace" metadata model attribute. If it is null, empty or whitespace, the
        // project name is used instead, e.g. a missing attribute in a project named "demo" yields
        // "demo".
        String metadataModelAttributeValue = MetadataUtil.getMetadataModelAttributeValue(NAMESPACE, appPropertiesFacade, searchHelper);
        return StringUtils.isBlank(metadataModelAttributeValue) ? name : metadataModelAttributeValue;
    }

    public String getRootPackage() {
        // Reads the "root-package" attribute and maps only null to an empty string; a blank but
        // non-null value is returned unchanged.
        String metadataModelAttributeValue = MetadataUtil.getMetadataModelAttributeValue("root-package", appPropertiesFacade, searchHelper);
        return metadataModelAttributeValue != null ? metadataModelAttributeValue : "";
    }

    public String getRootPath() {
        // Turns the package into a path, e.g. "com.company.demo" becomes "com/company/demo"; with
        // no root package the result is "".
        return getRootPackage().replace(".", "/");
    }

    public String getArtifactGroup() {
        return artifactGroup;
    }

    public void setArtifactGroup(String artifactGroup) {
        this.artifactGroup = artifactGroup;
    }

    public String getArtifactVersion() {
        return artifactVersion;
    }

    public void setArtifactVersion(String artifactVersion) {
        this.artifactVersion = artifactVersion;
    }

    public boolean isArtifactSnapshot() {
        return artifactSnapshot;
    }

    public void setArtifactSnapshot(boolean artifactSnapshot) {
        this.artifactSnapshot = artifactSnapshot;
    }

    @ListenChanges
    public String getTomcatPath() {
        return tomcatPath;
    }

    public void setTomcatPath(String tomcatPath) {
        this.tomcatPath = tomcatPath;
    }

    @NotNull
    public DbProperties getMainDbProperties() {
        // Goes through getMainDataStore, so calling this also marks the main data store as
        // initialised.
        return getMainDataStore().getDbProperties();
    }

    @NotNull
    public CubaRepository getCubaRepositoryNN() {
        // Throwing variant of getCubaRepository; the exception message includes the current
        // repository list so a missing entry can be seen.
        CubaRepository cubaRepository = getCubaRepository();
        if (cubaRepository == null) {
            throw new IllegalArgumentException("Cuba repository not found in " + repositories);
        } else {
            return cubaRepository;
        }
    }

    @Nullable
    @ListenChanges
    public CubaRepository getCubaRepository() {
        return getCubaRepository(repositories);
    }

    @Nullable
    public static CubaRepository getCubaRepository(Collection<Repository> repositories) {
        // Returns the first element that is a CubaRepository in iteration order, or null when
        // there is none. The instanceof filter guarantees the cast cannot fail.
        return (CubaRepository) repositories.stream()
                .filter(r -> r instanceof CubaRepository)
                .findFirst()
                .orElse(null);
    }

    @ListenChanges
    public boolean isCore() {
        // This and the next module checks are true when the module manager reports a root for that
        // module, and false otherwise.
        return cubaModuleManager.getModuleRoot(CubaModule.CORE) != null;
    }

    public boolean isGui() {
        return cubaModuleManager.getModuleRoot(CubaModule.GUI) != null;
    }

    public boolean isWebClient() {
        return cubaModuleManager.getModuleRoot(CubaModule.WEB) != null;
    }

    public boolean isDesktopClient() {
        return cubaModuleManager.getModuleRoot(CubaModule.DESKTOP) != null;
    }

    public boolean isPortal() {
        return cubaModuleManager.getModuleRoot(CubaModule.PORTAL) != null;
    }

    public boolean isWebToolkit() {
        return cubaModuleManager.getModuleRoot(CubaModule.WEB_TOOLKIT) != null;
    }

    @ListenChanges
    public List<Repository> getRepositories() {
        return repositories;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getClassComment() {
        return classComment;
    }

    public void setClassComment(String classComment) {
        this.classComment = classComment;
    }

    public List<Screen> getScreens() {
        // Visits every project screen under a read action. Each callback may carry a screen
        // descriptor, a controller or both. Descriptors with a value become Screen keys and are
        // added only if no equal key is present. Controllers are turned into Screens and appended.
        // The list is wrapped unmodifiable before leaving the read action.
        return ReadAction.compute(() -> {
            ArrayList<Screen> screens = new ArrayList<>();
            ScreenLoader.getInstance(project).doProcessProjectScreens((screenItem, screenController) -> {
                if (screenItem != null) {
                    ScreenConfigItem screenConfig = screenItem.getScreen();
                    ScreenItem value = screenConfig.getValue();
                    if (value != null) {
                        Screen key = Screen.fromScreenItem(value, screenItem.getId().getValue());
                        //avoid duplicates here
                        if (!screens.contains(key)) {
                            screens.add(key);
                        }
                    }
                }
                if (screenController != null) {
                    screens.add(Screen.fromController(screenController));
                }
                // Returning true asks the loader to keep visiting further screens.
                return true;
            });
            return Collections.unmodifiableList(screens);
        });
    }

    public Screen getScreen(String screenId) {
        // Stops the walk at the first screen whose descriptor id or controller id equals screenId,
        // with descriptors checked before controllers. A descriptor whose id matches but whose
        // value is null still ends the walk, leaving the result null.
        return ReadAction.compute(() -> {
            // An AtomicReference is used because the lambda cannot assign a local variable of the
            // enclosing method.
            AtomicReference<Screen> c = new AtomicReference<>();
            ScreenLoader.getInstance(project).doProcessProjectScreens((screenItem, screenController) -> {
                if (screenItem != null && Objects.equals(screenItem.getId().getValue(), screenId)) {
                    ScreenItem value = screenItem.getScreen().getValue();
                    if (value != null) {
                        c.set(Screen.fromScreenItem(value, screenItem.getId().getValue()));
                    }
                    // Returning false stops the loader from visiting further screens once the
                    // match has been handled.
                    return false;
                } else if (screenController != null && Objects.equals(UiControllerUtils.getId(screenController), screenId)) {
                    c.set(Screen.fromController(screenController));
                    return false;
                } else {
                    return true;
                }
            });
            return c.get();
        });
    }

    public List<MenuConfig> getMenus() {
        // Delegates to the menu config loader each time; nothing is cached here.
        return MenuConfigLoader.getInstance(project).getProjectConfigs();
    }

    public BaseProjectsGroup getBaseProjectsGroup() {
        return baseProjectsGroup;
    }

    public void setBaseProjectsGroup(BaseProjectsGroup baseProjectsGroup) {
        this.baseProjectsGroup = baseProjectsGroup;
    }

    @ListenChanges
    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public List<BaseProject> allBaseProjectsNeededGenerateDbScripts() {
        // Keeps only the base projects, including transitive dependencies, for which
        // isGenerateDdlScripts passes.
        return allBaseProjects().stream()
                .filter(this::isGenerateDdlScripts)
                .collect(Collectors.toList());
    }

    /**
     * Map from base project artifact group to its artifact file, returned live.
     * isGenerateDdlScripts reads it and reset clears it in place.
     */
    public Map<String, File> getDbArtifacts() {
        return dbArtifacts;
    }

    public boolean isGenerateDdlScripts(BaseProject baseProject) {
        // The main DB type is resolved first, outside the try block, because every artifact lookup
        // below is keyed by its id.
        DbType dbType = getMainDbProperties().getType();
        try {
            // Generation is allowed only if every check below passes, in this order: the artifact
            // file exists; the artifact has no init-script entry for this DB type; at least one
            // _MAIN_ entity has a table name; and no known base project's artifact already ships
            // an init file for this project.
            String artifactGroup = baseProject.getArtifactGroup();
            File baseArtifactFile = dbArtifacts.get(artifactGroup);

            //without the base project artifact we can't generate db scripts
            if (baseArtifactFile == null || !baseArtifactFile.exists()) {
                return false;
            }
            String mainInitScriptPath = "init";
            //if project has main init scripts then we can't generate scripts
            try (ZipFile baseArtifactZip = new ZipFile(baseArtifactFile)) {
                // An entry found under the segments "..", "init" and the DB type id means the
                // artifact already ships its own scripts. The ZipFile is closed by
                // try-with-resources whichever way the check ends.
                if (StudioFiles.findEntry(baseArtifactZip, "..", mainInitScriptPath, dbType.getId()) != null) {
                    return false;
                }
            }
            //if base project doesn't have entities with table name then we can't generate scripts
            if (baseProject.getEntitiesOf("_MAIN_").stream()
                    .noneMatch(e -> StringUtil.isNotEmpty(EntityDesignHelper.getTableName(e)))) {
                return false;
            }
            //if some base project artifact has init scripts for this base project then we can't generate scripts
            for (BaseProject dependency : allBaseProjects()) {
                File dependencyBaseArtifactFile = dbArtifacts.get(dependency.getArtifactGroup());
                if (dependencyBaseArtifactFile != null &&
                        dependencyBaseArtifactFile.exists()) {
                    try (ZipFile dependencyArtifactZip = new ZipFile(dependencyBaseArtifactFile)) {
                        // Adds the base-init file name derived from this project's name to the
                        // same path segments as the earlier init-script check.
                        if (StudioFiles.findEntry(dependencyArtifactZip, "..", mainInitScriptPath, dbType.getId(), DdlLoader.getBaseInitFileName(baseProject.getName())) != null) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (IOException e) {
            LOGGER.warn("Exception during check base project DB scripts exists", e);
            return false;
        }
    }

    public List<BaseProject> allBaseProjects() {
        // Builds a new list on each call: own base projects first, then every transitive
        // dependency not already present by equals. The final sort by compareTo makes the order
        // independent of that insertion order. For example, own [A, B] where A depends on B and C
        // gives {A, B, C} sorted.
        List<BaseProject> allBaseProjects = new ArrayList<>();
        allBaseProjects.addAll(ownBaseProjects);
        for (BaseProject ownBaseProject : ownBaseProjects) {
            for (BaseProject dependency : ownBaseProject.allDependsOn()) {
                if (!allBaseProjects.contains(dependency)) {
                    allBaseProjects.add(dependency);
                }
            }
        }
        allBaseProjects.sort(BaseProject::compareTo);
        return allBaseProjects;
    }

    public static Set<BaseProject> allBaseProjects(@Nullable List<BaseProject> baseProjects) {
        // A null input gives the shared immutable empty set; otherwise the result is a new mutable
        // HashSet with no defined order.
        if (baseProjects == null) {
            return Collections.emptySet();
        }
        Set<BaseProject> allBaseProjects = new HashSet<>();
        for (BaseProject baseProject : baseProjects) {
            allBaseProjects.add(baseProject);
            allBaseProjects.addAll(baseProject.allDependsOn());
        }
        return allBaseProjects;
    }

    @ListenChanges
    public List<BaseProject> getOwnBaseProjects() {
        return ownBaseProjects;
    }

    public void clearOwnBaseProjects() {
        // Clears in place, so lists obtained earlier from getOwnBaseProjects also become empty.
        this.ownBaseProjects.clear();
    }

    public void addOwnBaseProject(BaseProject baseProject) {
        // Duplicate additions, judged by equals, are ignored, so the list keeps at most one of
        // each.
        if (!this.ownBaseProjects.contains(baseProject)) {
            this.ownBaseProjects.add(baseProject);
        }
    }

    @Nullable
    public BaseProject getCubaProject() {
        // Looks up the base project with this fixed artifact group among all base projects,
        // including transitive ones.
        return getBaseProject("com.telsaria.cuba");
    }

    @Nullable
    public BaseProject getBaseProject(@NotNull String artifactGroup) {
        // Takes the first match in allBaseProjects' sorted order, or null when no base project has
        // that artifact group.
        return allBaseProjects().stream()
                .filter(module -> artifactGroup.equals(module.getArtifactGroup()))
                .findFirst()
                .orElse(null);
    }

    public List<Enum> getEnums(@Nullable Module module) {
        // A null module gives an immutable empty list; otherwise the enums found in the module
        // scope are wrapped with EnumPsi.getInstance.
        return module == null
                ? Collections.emptyList()
                : enumSearch.getEnums(module.getModuleScope()).stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toList());
    }

    public List<Enum> getEnums() {
        return enumSearch.getProjectEnums().stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toList());
    }

    public Enum getEnum(String fqn) {
        // A null name short-circuits to null before the search service is asked.
        if (fqn == null)
            return null;
        PsiClass pc = enumSearch.findByQualifiedName(fqn);
        return pc == null ? null : EnumPsi.getInstance(pc);
    }

    public List<Entity> getEntities() {
        // Covers project entities only, with no base project entities, and returns a new mutable
        // list.
        List<Entity> entities = new ArrayList<>();
        for (PsiClass pc : entitySearch.getProjectEntities()) {
            entities.add(EntityPsi.getInstance(pc));
        }
        return entities;
    }

    @NotNull
    public List<EntityPsi> getAllEntities() {
        // Keeps only EntityPsi instances from the project entities, then appends each base
        // project's suitable entities for this project. The result is immutable and not
        // de-duplicated.
        StreamEx<EntityPsi> streamEx = StreamEx.of(getEntities())
                .select(EntityPsi.class)
                .append(StreamEx.of(allBaseProjects())
                        .flatCollection(baseProject -> baseProject.getSuitableEntities(this)));
        return streamEx.toImmutableList();
    }

    public List<Entity> getEntitiesOf(DataStore dataStore) {
        return getEntitiesStreamOf(dataStore).collect(Collectors.toList());
    }

    public Stream<Entity> getEntitiesStreamOf(@Nullable DataStore dataStore) {
        // A null data store is passed straight to the search service, which decides what it
        // matches.
        return entitySearch.getProjectEntitiesOf(dataStore).stream()
                .map(EntityPsi::getInstance);
    }

    @Nullable
    public Entity getEntity(String fqn) {
        // Both a null name and a failed lookup give null.
        PsiClass pc = fqn == null ? null : entitySearch.findByQualifiedName(fqn);
        return pc == null ? null : EntityPsi.getInstance(pc);
    }

    @Nullable
    public Entity getEntityByName(String name) {
        // The name is passed to the search without a null check, unlike getEntity.
        PsiClass pc = entitySearch.find(name);
        return pc == null ? null : EntityPsi.getInstance(pc);
    }

    @ListenChanges
    public boolean isMavenLocal() {
        return mavenLocal;
    }

    public void setMavenLocal(boolean mavenLocal) {
        this.mavenLocal = mavenLocal;
    }

    public void setModulePrefix(String modulePrefix) {
        // Setting the module prefix also overwrites the model prefix. A different model prefix
        // must therefore be set with setModelPrefix after this call.
        this.modulePrefix = modulePrefix;
        this.modelPrefix = modulePrefix;
    }

    @NotNull
    public String getModulePrefix() {
        // Unlike getModelPrefix, this never returns null or blank: a blank prefix gives "app".
        return StringUtils.isNotBlank(modulePrefix) ? modulePrefix : DEFAULT_MODULE_PREFIX;
    }

    @ListenChanges
    public String getModelPrefix() {
        return modelPrefix;
    }

    public void setModelPrefix(String modelPrefix) {
        this.modelPrefix = modelPrefix;
    }

    public void setModulePrefixVariableDefined(boolean modulePrefixVariableDefined) {
        this.modulePrefixVariableDefined = modulePrefixVariableDefined;
    }

    public boolean isModulePrefixVariableDefined() {
        return modulePrefixVariableDefined;
    }

    @ListenChanges
    public String getTomcatPort() {
        // For example, a stored value of null or "  " gives "8080", while "9090" is returned
        // unchanged. No numeric validation is done.
        return StringUtils.isBlank(tomcatPort) ? DEFAULT_TOMCAT_PORT : tomcatPort;
    }

    public void setTomcatPort(String tomcatPort) {
        this.tomcatPort = tomcatPort;
    }

    @ListenChanges
    public String getTomcatShutdownPort() {
        return StringUtils.isBlank(tomcatShutdownPort) ? DEFAULT_TOMCAT_SHUTDOWN_PORT : tomcatShutdownPort;
    }

    public void setTomcatShutdownPort(String tomcatShutdownPort) {
        this.tomcatShutdownPort = tomcatShutdownPort;
    }

    @ListenChanges
    public String getTomcatDebugPort() {
        return StringUtils.isBlank(tomcatDebugPort) ? DEFAULT_TOMCAT_DEBUG_PORT : tomcatDebugPort;
    }

    public void setTomcatDebugPort(String tomcatDebugPort) {
        this.tomcatDebugPort = tomcatDebugPort;
    }

    @ListenChanges
    public String getTomcatAjpPort() {
        return StringUtils.isBlank(tomcatAjpPort) ? DEFAULT_TOMCAT_AJP_PORT : tomcatAjpPort;
    }

    public void setTomcatAjpPort(String tomcatAjpPort) {
        this.tomcatAjpPort = tomcatAjpPort;
    }

    @ListenChanges
    public boolean isGroovySupport() {
        return groovySupport;
    }

    public void setGroovySupport(boolean groovySupport) {
        this.groovySupport = groovySupport;
    }

    public List<View> getViews(boolean onlyProjectViews, boolean includeSystems) {
        // Project entity views are filtered only by the system flag. The onlyProjectViews filter
        // applies only to views of base project entities, using viewFromProject. No de-duplication
        // is done across the two sources.
        List<View> allViews = new ArrayList<>();
        List<Entity> entities = getEntities();
        for (Entity entity : entities) {
            List<View> viewList = entity.getViews();
            for (View view : viewList) {
                if (view.isSystem() && !includeSystems)
                    continue;
                allViews.add(view);
            }
        }

        List<BaseProject> baseProjects = allBaseProjects();
        for (BaseProject bp : baseProjects) {
            for (BaseEntity baseEntity : bp.getAllEntities()) {
                for (View view : baseEntity.getViews()) {
                    if (view.isSystem() && !includeSystems)
                        continue;
                    if (onlyProjectViews && !viewFromProject(view))
                        continue;
                    allViews.add(view);
                }
            }
        }
        return allViews;
    }

    public List<RestQuery> getRestQueries() {
        // The loader is asked on every call; the filtered overloads below reload through this
        // method each time.
        RestQueryLoader loader = RestQueryLoader.getInstance(project);

        return loader.loadAllQueries();
    }

    public List<RestService> getRestServices() {
        // Flattens the REST services of every service found by getServices into one new list.
        return StreamEx.of(getServices())
                .flatCollection(Service::getRestServices)
                .toList();
    }

    public List<RestQuery> getRestQueries(RestQueryConfig config) {
        // Matches queries whose config equals the given one, treating two null configs as equal.
        return getRestQueries().stream()
                .filter(q -> Objects.equals(q.getRestQueryConfig(), config))
                .collect(Collectors.toList());
    }

    @Nullable
    public RestService getRestService(RestServiceConfig config, String serviceName) {
        // Searches only the given config's own list and uses no state of this project. The first
        // service whose name equals serviceName wins.
        return config.getRestServices().stream()
                .filter(s -> s.getName().equals(serviceName))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public RestQuery getRestQuery(String queryName, Entity entity) {
        // Both the name and the entity must match, null-tolerant through Objects.equals; the first
        // such query is returned, or null.
        return getRestQueries().stream()
                .filter(q -> Objects.equals(q.getName(), queryName) && Objects.equals(q.getEntity(), entity))
                .findFirst()
                .orElse(null);
    }

    public List<Service> getServices() {
        // Collects the services from every Spring config under a read action; the callback always
        // returns true so that every config is visited.
        return ReadAction.compute(() -> {
            ArrayList<Service> c = new ArrayList<>();
            SpringConfigLoader.getInstance(project).processServiceConfigs((springConfig) -> {
                c.addAll(springConfig.getServices());

                return true;
            });

            return c;
        });
    }

    public Service getService(String serviceName) {
        // Returns the first service with this name from the first config that contains one, then
        // stops the walk by returning false. Returns null when no config has it.
        return ReadAction.compute(() -> {
            AtomicReference<Service> r = new AtomicReference<>();
            SpringConfigLoader.getInstance(project).processServiceConfigs((springConfig) -> {
                Service value = StreamEx.of(springConfig.getServices())
                        .findFirst(service -> service.getName().equals(serviceName))
                        .orElse(null);
                if (value != null) {
                    r.set(value);
                    return false;
                }

                return true;
            });

            return r.get();
        });
    }

    @Override
    public String toString() {
        return "StudioProject{" +
                "name='" + name + '\'' +
                '}';
    }

    @Nullable
    public WarBuild getWarBuild() {
        return warBuild;
    }

    public void setWarBuild(WarBuild warBuild) {
        this.warBuild = warBuild;
    }

    /**
     * A WAR build counts as configured whenever a WarBuild object is set; its contents are not
     * checked.
     */
    public boolean isBuildWar() {
        return warBuild != null;
    }

    public UberJar getUberJar() {
        return uberJar;
    }

    public void setUberJar(UberJar uberJar) {
        this.uberJar = uberJar;
    }

    /**
     * Like isBuildWar, this only tests whether an UberJar object is set.
     */
    public boolean hasUberJar() {
        return uberJar != null;
    }

    public WidgetSetStyle getWidgetSetStyle() {
        return widgetSetStyle;
    }

    public void setWidgetSetStyle(WidgetSetStyle widgetSetStyle) {
        this.widgetSetStyle = widgetSetStyle;
    }

    public boolean isInitMainDataStore() {
        return isInitMainDataStore;
    }

    public RdbmsStore getMainDataStore() {
        // The flag is set before delegating, so even a failing lookup counts as an initialisation.
        // The store itself comes from the project's cache provider on every call.
        isInitMainDataStore = true;
        return StudioProjectCacheProvider.getInstance(project).getMainDataStore();
    }

    public boolean isPremiumBaseProjectsAdded() {
        // True if any base project, including transitive ones, has one of the listed names.
        // Otherwise it is true if any base project's artifact group appears in the group list from
        // ExternalConfigManager.
        List<BaseProject> allBaseProjects = allBaseProjects();
        if (allBaseProjects.stream().anyMatch(baseProject ->
                Arrays.asList("reports", "fts", "charts", "bpm", "ccpayments", "workflow").contains(baseProject.getName()))) {
            return true;
        }

        Collection<String> groupPremiumAddons = ExternalConfigManager.getInstance().getGroupPremiumAddons();
        return allBaseProjects.stream().anyMatch(baseProject -> groupPremiumAddons.contains(baseProject.getArtifactGroup()));
    }

    public List<DataStore> getDataStores() {
        // Served by the project's cache provider, like getMainDataStore.
        return StudioProjectCacheProvider.getInstance(project).getDataStores();
    }

    public void setCubaGradlePluginVersion(String cubaGradlePluginVersion) {
        this.cubaGradlePluginVersion = cubaGradlePluginVersion;
    }

    public String getCubaGradlePluginVersion() {
        return cubaGradlePluginVersion;
    }

    public String getGradleVersion() {
        // Falls back to "4.3.1" when no Gradle version is set or the stored one is blank.
        return StringUtils.isNotBlank(gradleVersion) ? gradleVersion : "4.3.1";
    }

    public void setGradleVersion(String gradleVersion) {
        this.gradleVersion = gradleVersion;
    }

    public FrontProject getFrontProject() {
        return this.frontProject;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    public void setSyncInProgress(boolean syncInProgress) {
        // Every call increments the modification count, even if the flag keeps its value, so
        // dependents see a change on each call.
        this.syncInProgress = syncInProgress;
        syncModificationTracker.incModificationCount();
        LOGGER.info("StudioProject.incModificationCount");
    }

    public List<View> getViews(GlobalSearchScope scope) {
        // The visited set makes each view file contribute its views once, even if the search
        // reports that file more than once. The callback always returns true so that every file is
        // processed.
        ArrayList<View> views = new ArrayList<>();
        Set<XmlFile> visitedViewFiles = new HashSet<>();
        viewSearch.processViewFiles(scope, viewFile -> {
            if (visitedViewFiles.contains(viewFile)) {
                return true;
            }
            visitedViewFiles.add(viewFile);
            ViewConfig viewConfig = ViewConfig.getInstance(viewFile);
            viewConfig.getViews().forEach(views::add);
            return true;
        });
        return views;
    }

    public List<View> getViews(ViewConfig viewConfig) {
        // Returns the config's own list directly, without filtering.
        return viewConfig.getViews();
    }

    public Project getProject() {
        return project;
    }

    public String getOracleSystemUser() {
        return oracleSystemUser;
    }

    public void setOracleSystemUser(String oracleSystemUser) {
        this.oracleSystemUser = oracleSystemUser;
    }

    public String getOracleSystemPassword() {
        return oracleSystemPassword;
    }

    public void setOracleSystemPassword(String oracleSystemPassword) {
        this.oracleSystemPassword = oracleSystemPassword;
    }

    /**
     * Clears the synced settings. The base project and repository lists and the artifact map are
     * cleared in place, so references held by callers see them empty. frontProject is replaced
     * instead. The name, path and modification count are left as they are.
     */
    public void reset() {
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

    public boolean viewFromProject(View view) {
        // True when the view's config file is inside the project's production scope, which
        // excludes library and test sources.
        return GlobalSearchScopesCore.projectProductionScope(project)
                .accept(view.getViewConfig().getDocument().getVirtualFile());
    }

    @Override
    public long getModificationCount() {
        return syncModificationTracker.getModificationCount();
    }

    public boolean isKotlinSupport() {
        // True when any project-level library has a name that contains "kotlin" (case-sensitive);
        // unnamed libraries are skipped.
        return StreamEx.of(LibraryTablesRegistrar.getInstance().getLibraryTable(project).getLibraries())
                .anyMatch(library -> library.getName() != null && library.getName().contains("kotlin"));
    }
}
