/*
 * Holds the settings and model of one IDE project, and answers questions about that project's
 * code. A sync or import writes the build settings through the setters: artifact coordinates, port
 * strings, prefixes, repositories, data stores, base projects and archive files. reset clears them
 * again. The query methods build entities, enums, screens, services, views and REST data fresh on
 * each call, from the injected search components and the project-level loaders; several of them
 * run inside a platform read action. setSyncInProgress bumps a tracker that getModificationCount
 * reports. The DDL-script checks read dbArtifacts, so they can only return true after that map
 * holds an existing archive for the base project's artifact group.
 */
package com.telsaria.studio.backend.model;

import com.google.common.collect.ImmutableMap;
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
import com.telsaria.studio.backend.pm.ProjectInfoProvider;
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
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectType;
import com.intellij.openapi.util.SimpleModificationTracker;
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
 * An IntelliJ platform project component, so there is one instance per IDE project, reached
 * through getInstance. Its collaborators come in through the constructor, and it also implements
 * ProjectInfoProvider, which supplies getModificationCount and getAvailableDbTypes.
 */
@SuppressWarnings("unused")
public class StudioProject implements ProjectComponent, ProjectInfoProvider {
    /**
     * Used only by the data-store variant of isGenerateDdlScripts, to log an IOException before
     * returning false.
     */
    private static final Logger LOGGER = Logger.getInstance(StudioProject.class);

    public static final ProjectType CUBA_PROJECT_TYPE = new ProjectType("cuba");

    /**
     * String keys named after the fields they describe. Within this class only NAMESPACE is read,
     * as the metadata attribute that getNamespace looks up.
     */
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String NAMESPACE = "namespace";
    public static final String ROOT_PACKAGE = "rootPackage";
    public static final String ARTIFACT_GROUP = "artifactGroup";
    public static final String ARTIFACT_VERSION = "artifactVersion";
    public static final String ARTIFACT_SNAPSHOT = "artifactSnapshot";
    public static final String TOMCAT_PATH = "tomcatPath";
    public static final String TOMCAT_PORT = "tomcatPort";
    public static final String TOMCAT_SHUTDOWN_PORT = "tomcatShutdownPort";
    public static final String TOMCAT_DEBUG_PORT = "tomcatDebugPort";
    public static final String TOMCAT_AJP_PORT = "tomcatAjpPort";
    public static final String COPYRIGHT = "copyright";
    public static final String CLASS_COMMENT = "classComment";
    public static final String MAVEN_LOCAL = "mavenLocal";

    public static final String CORE = "core";
    public static final String GUI = "gui";
    public static final String WEB_CLIENT = "webClient";
    public static final String DESKTOP_CLIENT = "desktopClient";
    public static final String PORTAL = "portal";
    public static final String FRONT_CLIENT = "frontClient";
    public static final String WEB_THEMES = "webThemes";
    public static final String WEB_TOOLKIT = "webToolkit";

    public static final String ENTITIES = "entities";
    public static final String ENUMS = "enums";

    public static final String ENTITY_LISTENERS = "entityListeners";
    public static final String TRANSACTION_LISTENERS = "transactionListeners";
    public static final String SCREENS = "screens";
    public static final String SERVICES = "services";

    public static final String BASE_PROJECTS_GROUP = "baseProjectsGroup";
    public static final String OWN_BASE_PROJECTS = "ownBaseProjects";

    public static final String DATA_STORES = "dataStores";
    public static final String MAIN_DB_PROPERTIES = "mainDbProperties";
    public static final String IDE_IDEA = "ideIdea";
    public static final String IDE_ECLIPSE = "ideEclipse";
    public static final String VCS = "vcs";

    public static final String IGNORED_BUGFIX_RELEASES = "ignoredBugFixReleases";
    public static final String IGNORED_MINOR_RELEASES = "ignoredMinorReleases";
    public static final String IGNORED_MAJOR_RELEASES = "ignoredMajorReleases";

    public static final String UNKNOWN = "<unknown>";

    /**
     * Fallbacks returned by getModulePrefix and the four tomcat port getters when the stored value
     * is null, empty or whitespace. Ports stay strings and are never parsed or range-checked here.
     */
    public static final String DEFAULT_MODULE_PREFIX = "app";
    public static final String DEFAULT_TOMCAT_PORT = "8080";
    public static final String DEFAULT_TOMCAT_SHUTDOWN_PORT = "8005";
    public static final String DEFAULT_TOMCAT_DEBUG_PORT = "8787";
    public static final String DEFAULT_TOMCAT_AJP_PORT = "8009";
    public static final String MODEL_PREFIX = "modelPrefix";

    public static final String MODULE_PREFIX = "modulePrefix";
    public static final String GROOVY_SUPPORT = "groovySupport";
    public static final String INCLUDE_REST_FOR_WEB = "includeRestForWeb";
    public static final String JELASTIC = "jelastic";
    public static final String WAR_BUILD = "warBuild";
    public static final String UBER_JAR = "uberJar";
    public static final String WIDGETSET_STYLE = "widgetSetStyle";
    public static final String FRONT_PROJECT = "frontProject";
    public static final String REPOSITORIES = "repositories";
    public static final String CUBA_REPOSITORY = "cubaRepository";

    /**
     * Incremented on every setSyncInProgress call, even when the flag keeps its value;
     * getModificationCount reports this count.
     */
    private SimpleModificationTracker syncModificationTracker = new SimpleModificationTracker();
    private final Project project;

    /**
     * volatile makes each newly assigned value visible to other threads reading through the
     * getters. The list fields below are changed in place by add and clear, and those getters
     * return the live lists.
     */
    private volatile String name;
    private volatile String path;
    private volatile String artifactGroup;
    private volatile String artifactVersion;
    private volatile boolean artifactSnapshot;
    private volatile String tomcatPath;
    private String gradlePluginJarPath;
    private volatile String copyright;
    private volatile String classComment;
    /**
     * Returned as the live list by getAdditionalDb and cleared in place by reset.
     */
    private volatile List<DbProperties> additionalDb = new ArrayList<>();
    private volatile boolean frontClient;
    private volatile BaseProjectsGroup baseProjectsGroup;
    /**
     * The base projects this project declares directly, without duplicates because
     * addOwnBaseProject checks equals first. Their transitive dependencies are not stored;
     * allBaseProjects computes them on demand.
     */
    private volatile List<BaseProject> ownBaseProjects = new ArrayList<>();
    private volatile String modulePrefix;
    /**
     * setModulePrefix overwrites this field too, so a different model prefix has to be set
     * afterwards. reset leaves it unchanged.
     */
    private volatile String modelPrefix;
    private volatile boolean modulePrefixVariableDefined;
    private volatile boolean mavenLocal;
    private volatile String tomcatPort;
    private volatile String tomcatShutdownPort;
    private volatile String tomcatDebugPort;
    private volatile String tomcatAjpPort;
    private volatile boolean groovySupport;
    private volatile boolean includeRestForWeb;
    private volatile WarBuild warBuild;
    private volatile UberJar uberJar;
    private volatile WidgetSetStyle widgetSetStyle;
    /**
     * Null until getMainDataStore first creates it, and null again after reset.
     * isInitMainDataStore tests it without creating it.
     */
    private volatile RdbmsStore mainDataStore;
    private volatile List<DataStore> dataStores = new ArrayList<>();
    private volatile List<Repository> repositories = new ArrayList<>();
    private volatile String cubaGradlePluginVersion;
    private volatile String gradleVersion;
    /**
     * Never null. reset swaps in a new instance instead of clearing this one, so callers holding
     * the old object keep its old state.
     */
    private volatile FrontProject frontProject = new FrontProject();
    private volatile boolean isNew = false;
    private volatile boolean syncInProgress = false;
    private AppPropertiesFacade appPropertiesFacade;
    private SearchHelper searchHelper;
    private final CubaModuleManager cubaModuleManager;
    private final EntitySearch entitySearch;
    private final EnumSearch enumSearch;
    private final ViewSearch viewSearch;
    /**
     * Maps an artifact group to its archive file on disk. Callers fill it through getDbArtifacts,
     * both isGenerateDdlScripts variants read it, and reset clears it.
     */
    private Map<String, File> dbArtifacts = new HashMap<>();
    private String oracleSystemUser;
    private String oracleSystemPassword;
    /**
     * Keyed by data store name; the main store uses the key "_MAIN_", as resolved by
     * getOracleSystemCredentials(String).
     */
    private Map<String, OracleSystemCredentials> oracleSystemCredentials = new HashMap<>();
    private volatile boolean kotlinSupport;
    private volatile String platformVersion;

    /**
     * path starts as the IDE project's base path (the import may set it from the model). name starts as the IDE project name but can
     * be changed later.
     */
    public StudioProject(Project project,
                         AppPropertiesFacade appPropertiesFacade,
                         SearchHelper searchHelper,
                         CubaModuleManager cubaModuleManager,
                         EntitySearch entitySearch,
                         EnumSearch enumSearch,
                         ViewSearch viewSearch) {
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

    /**
     * Returns the component the platform registered for this IDE project, so every caller working
     * with the same project gets the same instance.
     */
    public static StudioProject getInstance(Project project) {
        return project.getComponent(StudioProject.class);
    }

    @IgnoreChanges
    public static boolean isCubaProjectParsed(Project project) {
        return getInstance(project).isCubaProjectParsed();
    }

    @IgnoreChanges
    public boolean isCubaProjectParsed() {
        // All three conditions must hold, so this is false straight after construction and after
        // reset. It turns true only once a sync has set both artifactGroup and a base projects
        // group whose version PlatformVersion accepts.
        return this.artifactGroup != null && baseProjectsGroup != null &&
                PlatformVersion.isSupportedPlatformVersion(baseProjectsGroup.getVersion());
    }

    public List<DbProperties> getAdditionalDb() {
        return additionalDb;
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

    public void setPath(String path) {
        this.path = path;
    }

    public String getNamespace() {
        // Reads the "namespace" attribute of the metadata model. A null or blank value falls back
        // to the project name; for example, with no attribute and name "sales" the result is
        // "sales".
        String namespace = MetadataUtil.getMetadataModelAttributeValue(NAMESPACE, appPropertiesFacade, searchHelper);
        return StringUtils.isBlank(namespace) ? name : namespace;
    }

    public String getRootPackage() {
        // Unlike getNamespace, only null is replaced, here by "". A blank value is returned as it
        // is.
        String rootPackage = MetadataUtil.getMetadataModelAttributeValue("root-package", appPropertiesFacade, searchHelper);
        return rootPackage != null ? rootPackage : "";
    }

    public String getRootPath() {
        // Turns the package into a relative path, for example "org.demo.app" into "org/demo/app".
        // An empty root package gives "".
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

    public String getGradlePluginJarPath() {
        return gradlePluginJarPath;
    }

    public void setGradlePluginJarPath(String gradlePluginJarPath) {
        this.gradlePluginJarPath = gradlePluginJarPath;
    }

    @NotNull
    public DbProperties getMainDbProperties() {
        // Goes through getMainDataStore, so the store is created on first use and is never null
        // here.
        return getMainDataStore().getDbProperties();
    }

    public void setMainDbProperties(DbProperties properties) {
        // Also creates the main data store if it does not exist yet, then stores the properties on
        // it.
        getMainDataStore().setDbProperties(properties);
    }

    @IgnoreChanges
    @NotNull
    public CubaRepository getCubaRepositoryNN() {
        // Throws IllegalArgumentException instead of returning null, and puts the repository list
        // in the message.
        CubaRepository cubaRepository = getCubaRepository();
        if (cubaRepository == null) {
            throw new IllegalArgumentException("Cuba repository not found in " + repositories);
        }
        return cubaRepository;
    }

    @ListenChanges
    @Nullable
    public CubaRepository getCubaRepository() {
        return getCubaRepository(repositories);
    }

    @Nullable
    public static CubaRepository getCubaRepository(Collection<Repository> repositories) {
        // Takes the first repository in list order that is a CubaRepository (subclasses included).
        // With several matches, the order in which they were added decides; with none, the result
        // is null.
        return (CubaRepository) repositories.stream()
                .filter(repository -> repository instanceof CubaRepository)
                .findFirst()
                .orElse(null);
    }

    public boolean isCore() {
        // Module presence comes from the module manager's roots, not from the stored settings, so
        // reset does not change the answer.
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

    /**
     * No duplicate check: adding the same repository twice lists it twice.
     */
    public void addRepository(@NotNull Repository repository) {
        repositories.add(repository);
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

    @IgnoreChanges
    public List<Screen> getScreens() {
        // The read action gives the PSI and DOM access the loader needs. For each
        // descriptor/controller pair, a descriptor screen is added only if no equal Screen is in
        // the list yet, while a controller screen is always appended. The callback returns true so
        // every pair is visited, and the caller receives an unmodifiable list.
        return ReadAction.compute(() -> {
            ArrayList<Screen> result = new ArrayList<>();

            ScreenLoader.getInstance(project).doProcessProjectScreens((screen, controller) -> {
                if (screen != null) {
                    // A descriptor whose screen element has no value contributes nothing, but its
                    // controller is still handled below.
                    ScreenItem screenItem = screen.getScreen().getValue();
                    if (screenItem != null) {
                        Screen xmlScreen = Screen.fromScreenItem(screenItem, screen.getId().getValue());
                        if (!result.contains(xmlScreen)) {
                            result.add(xmlScreen);
                        }
                    }

                }
                if (controller != null) {
                    result.add(Screen.fromController(controller));
                }
                return true;
            });
            return Collections.unmodifiableList(result);
        });
    }

    public Screen getScreen(String id) {
        // Stops at the first pair whose descriptor id or controller id equals id, because
        // returning false ends processing. If the descriptor matches but has no screen item,
        // processing still stops and the result is null.
        return ReadAction.compute(() -> {
            AtomicReference<Screen> result = new AtomicReference<>();
            ScreenLoader.getInstance(project).doProcessProjectScreens((screen, controller) -> {
                if (screen != null && Objects.equals(screen.getId().getValue(), id)) {
                    ScreenItem screenItem = screen.getScreen().getValue();
                    if (screenItem != null) {
                        result.set(Screen.fromScreenItem(screenItem, screen.getId().getValue()));
                    }
                    return false;
                } else if (controller != null && Objects.equals(UiControllerUtils.getId(controller), id)) {
                    result.set(Screen.fromController(controller));
                    return false;
                }
                return true;
            });
            return result.get();
        });
    }

    @IgnoreChanges
    public List<MenuConfig> getMenus() {
        return MenuConfigLoader.getInstance(project).getProjectConfigs();
    }

    public BaseProjectsGroup getBaseProjectsGroup() {
        return baseProjectsGroup;
    }

    public void setBaseProjectsGroup(BaseProjectsGroup baseProjectsGroup) {
        this.baseProjectsGroup = baseProjectsGroup;
    }

    public List<BaseProject> allBaseProjectsNeededGenerateDbScripts() {
        // Version for the main data store. It uses the single-argument check, which looks for
        // scripts under the fixed "init" folder.
        return allBaseProjects().stream()
                .filter(this::isGenerateDdlScripts)
                .collect(Collectors.toList());
    }

    /**
     * Version for a named store; a null name means the main store, as resolved inside
     * isGenerateDdlScripts.
     */
    public List<BaseProject> allBaseProjectsNeededGenerateDbScripts(@Nullable String dataStoreName) {
        Collection<BaseProject> allBaseProjects = allBaseProjects();
        //check base projects have not generated scripts
        return allBaseProjects.stream()
                .filter(baseProject -> isGenerateDdlScripts(baseProject, dataStoreName))
                .collect(Collectors.toList());
    }


    /**
     * True only when all of these hold: the store resolves; the base project's archive is in
     * dbArtifacts and exists on disk; that archive has no init entry for this DBMS; the base
     * project has at least one entity with a table name in that store; and no base project's
     * archive already contains this base project's init file. An IOException is logged and yields
     * false.
     */
    public boolean isGenerateDdlScripts(BaseProject baseProject, @Nullable String dataStoreName) {
        // A null name selects the main store. Otherwise the first RDBMS store whose name is equal
        // is used, and no match returns false.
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
            if (artifactFile != null && artifactFile.exists()) {
                try (ZipFile zipFile = new ZipFile(artifactFile)) {

                // The folder name depends on the data store name, and both archive searches below
                // use the same folder.
                String searchDirPath = DdlLoader.getInitDirName_(dataStoreName);

                if (StudioFiles.findEntry(zipFile, "..", searchDirPath, dbType.getCubaDbmsId()) != null) {
                    // artifact already contains init scripts for this DBMS
                    return false;
                }
                // Entities whose table name is empty need no create script, so a base project that
                // has only such entities needs none either.
                boolean hasNoTableEntities = baseProject.getEntitiesOf(dataStoreName).stream()
                        .noneMatch(it -> StringUtil.isNotEmpty(EntityDesignHelper.getTableName(it)));
                if (hasNoTableEntities) {
                    return false;
                }

                // Opens the archive of every base project, this one included, because the base
                // init file may be bundled in another artifact.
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
                return true;
                }
            }
            // Reached when the base project has no archive in dbArtifacts or the file is gone from
            // disk.
            return false;
        } catch (IOException e) {
            LOGGER.warn("Exception during check base project DB scripts exists", e);
            return false;
        }
    }

    @IgnoreChanges
    public Map<String, File> getDbArtifacts() {
        return dbArtifacts;
    }

    /**
     * Main-store version: it looks under the fixed "init" folder and keys the DBMS by getId(), not
     * getCubaDbmsId(), and it does no entity-table check. The result starts false and becomes true
     * only when the base project's own archive exists and lacks scripts for the main DBMS. An
     * IOException is swallowed and yields false.
     */
    @IgnoreChanges
    public boolean isGenerateDdlScripts(BaseProject baseProject) {
        boolean result = false;
        DbType mainDbType = getMainDbProperties().getType();
        try {
            String cubaArtifactGroup = baseProject.getArtifactGroup();
            File cubaFile = dbArtifacts.get(cubaArtifactGroup);
            if (cubaFile != null && cubaFile.exists()) {
                try (ZipFile zipArtifact = new ZipFile(cubaFile)) {
                    // The project's own archive already ships scripts for the main DBMS, so the
                    // method returns false without scanning the other archives.
                    if (StudioFiles.findEntry(zipArtifact, "..", "init", mainDbType.getId()) != null) {
                        return false;
                    } else {
                        result = true;
                    }
                }
            }
            // This loop also runs when the own archive was missing, but it can only return false,
            // so result stays false in that case.
            for (BaseProject project : allBaseProjects()) {
                File projectFile = dbArtifacts.get(project.getArtifactGroup());
                if (projectFile != null && projectFile.exists()) {
                    try (ZipFile zipArtifact = new ZipFile(projectFile)) {
                        if (StudioFiles.findEntry(zipArtifact, "..", "init", mainDbType.getId(),
                                DdlLoader.getBaseInitFileName(baseProject.getName())) != null) {
                            return false;
                        }
                    }
                }
            }
        } catch (IOException ignored) {
            return false;
        }
        return result;
    }

    /**
     * Starts with the directly declared projects, then adds each transitive dependency once,
     * comparing with equals. For example, own [A, B] that both depend on C gives [A, B, C] before
     * sorting. The final sort makes compareTo decide the order, not insertion. The list is rebuilt
     * on every call.
     */
    public List<BaseProject> allBaseProjects() {
        List<BaseProject> list = new ArrayList<>();
        list.addAll(ownBaseProjects);
        for (BaseProject ownBaseProject : ownBaseProjects) {
            for (BaseProject dependency : ownBaseProject.allDependsOn()) {
                if (!list.contains(dependency)) {
                    list.add(dependency);
                }
            }
        }
        list.sort(BaseProject::compareTo);

        return list;
    }

    /**
     * Static variant that returns a HashSet, so the order is not defined. A null argument yields
     * the immutable empty set, while an empty list yields a new empty HashSet.
     */
    public static Set<BaseProject> allBaseProjects(@Nullable List<BaseProject> baseProjects) {
        if (baseProjects == null) {
            return Collections.emptySet();
        }
        Set<BaseProject> set = new HashSet<>();
        for (BaseProject project : baseProjects) {
            set.add(project);
            set.addAll(project.allDependsOn());
        }
        return set;
    }

    @ListenChanges
    public List<BaseProject> getOwnBaseProjects() {
        return ownBaseProjects;
    }

    public void clearOwnBaseProjects() {
        ownBaseProjects.clear();
    }

    public void addOwnBaseProject(BaseProject project) {
        // Skips a project that is already present by equals and keeps insertion order for the
        // rest.
        if (!ownBaseProjects.contains(project)) {
            ownBaseProjects.add(project);
        }
    }

    @Nullable
    @IgnoreChanges
    public BaseProject getCubaProject() {
        // Looks the project up by a fixed artifact group literal through getBaseProject, so it
        // includes dependencies as well as directly declared projects.
        return getBaseProject("com.telsaria.cuba");
    }

    @IgnoreChanges
    @Nullable
    public BaseProject getBaseProject(@NotNull String artifactGroup) {
        // Returns the first match in the sorted allBaseProjects order, or null. The whole list is
        // recomputed on each call.
        return allBaseProjects().stream()
                .filter(project -> artifactGroup.equals(project.getArtifactGroup()))
                .findFirst()
                .orElse(null);
    }

    public List<Enum> getEnums(@Nullable Module module) {
        // A null module gives an empty immutable list. Otherwise the search is limited to that
        // module's scope and each class is wrapped by EnumPsi.
        if (module == null) return Collections.emptyList();
        return enumSearch.getEnums(module.getModuleScope()).stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toList());
    }
    public List<Enum> getEnums() {
        return enumSearch.getProjectEnums().stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toList());
    }

    /**
     * A null name returns null without calling the search.
     */
    public Enum getEnum(String qualifiedClassName) {
        if (qualifiedClassName == null) return null;
        PsiClass psiClass = enumSearch.findByQualifiedName(qualifiedClassName);
        return psiClass == null ? null : EnumPsi.getInstance(psiClass);
    }

    /**
     * Only this project's own entity classes; base project entities are added by getAllEntities.
     */
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (PsiClass psiClass : entitySearch.getProjectEntities()) {
            list.add(EntityPsi.getInstance(psiClass));
        }

        return list;
    }

    @IgnoreChanges
    @NotNull
    public List<EntityPsi> getAllEntities() {
        // select keeps only the items that are EntityPsi instances. Each base project's suitable
        // entities for this project are then appended in allBaseProjects order, without removing
        // duplicates, and the result is an immutable list.
        return StreamEx.of(getEntities())
                .select(EntityPsi.class)
                .append(StreamEx.of(allBaseProjects())
                        .flatCollection(baseProject -> baseProject.getSuitableEntities(this)))
                .toImmutableList();
    }

    public List<Entity> getEntitiesOf(DataStore dataStore) {
        return getEntitiesStreamOf(dataStore).collect(Collectors.toList());
    }

    /**
     * The stream is lazy, so the mapping to EntityPsi happens when the caller consumes it. A null
     * store is passed on to the search unchanged.
     */
    public Stream<Entity> getEntitiesStreamOf(@Nullable DataStore dataStore) {
        return entitySearch.getProjectEntitiesOf(dataStore).stream()
                .map(EntityPsi::getInstance);
    }

    @Nullable
    public Entity getEntity(String qualifiedClassName) {
        PsiClass psiClass = qualifiedClassName == null ? null : entitySearch.findByQualifiedName(qualifiedClassName);
        return psiClass == null ? null : EntityPsi.getInstance(psiClass);
    }

    @Nullable
    public Entity getEntityByName(String name) {
        // The name goes to the search unchanged, without a null check.
        PsiClass psiClass = entitySearch.find(name);
        return psiClass == null ? null : EntityPsi.getInstance(psiClass);
    }

    @ListenChanges
    public boolean isMavenLocal() {
        return mavenLocal;
    }

    public void setMavenLocal(boolean mavenLocal) {
        this.mavenLocal = mavenLocal;
    }

    public void setModulePrefix(String modulePrefix) {
        // Setting the module prefix also resets the model prefix to the same value.
        this.modulePrefix = modulePrefix;
        modelPrefix = modulePrefix;
    }

    @IgnoreChanges
    @NotNull
    public String getModulePrefix() {
        // A null or blank prefix yields DEFAULT_MODULE_PREFIX, so callers never get null even
        // after reset.
        return StringUtils.isNotBlank(this.modulePrefix)
                ? this.modulePrefix : DEFAULT_MODULE_PREFIX;
    }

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
        // For example, null or "  " gives "8080", and "9090" is returned as it is. The other port
        // getters follow the same rule with their own defaults.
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

    public boolean isIncludeRestForWeb() {
        return includeRestForWeb;
    }

    public void setIncludeRestForWeb(boolean includeRestForWeb) {
        this.includeRestForWeb = includeRestForWeb;
    }

    /**
     * Views of project entities are filtered only by the system flag. onlyProjectViews is applied
     * only to base project entities, where it keeps just the views whose config file lies in the
     * project's production scope.
     */
    public List<View> getViews(boolean onlyProjectViews, boolean includeSystemViews) {
        List<View> views = new ArrayList<>();
        for (Entity entity: getEntities()) {
            for (View view: entity.getViews()) {
                if (view.isSystem() && !includeSystemViews) {
                    continue;
                }
                views.add(view);
            }
        }
        for (BaseProject baseProject : allBaseProjects()) {
            for (BaseEntity entity : baseProject.getAllEntities()) {
                for (View view : entity.getViews()) {
                    // Example: with includeSystemViews false a system view is dropped. With
                    // onlyProjectViews true, a view defined in a library file is dropped.
                    if ((!view.isSystem() || includeSystemViews) && (!onlyProjectViews || viewFromProject(view))) {
                        views.add(view);
                    }
                }
            }
        }
        return views;
    }

    public List<RestQuery> getRestQueries() {
        // The loader is asked again on each call, so the filtering and lookup methods below reload
        // every query each time they run.
        return RestQueryLoader.getInstance(project).loadAllQueries();
    }

    public List<RestService> getRestServices() {
        // Flattens the REST services of every service returned by getServices, in that order.
        return StreamEx.of(getServices())
                .flatCollection(Service::getRestServices)
                .toList();
    }

    public List<RestQuery> getRestQueries(RestQueryConfig queryConfig) {
        return getRestQueries().stream()
                .filter(query -> Objects.equals(query.getRestQueryConfig(), queryConfig))
                .collect(Collectors.toList());
    }

    @Nullable
    public RestService getRestService(RestServiceConfig serviceConfig, String serviceBeanName) {
        return serviceConfig.getRestServices()
                .stream().filter(service -> service.getName().equals(serviceBeanName))
                .findFirst().orElse(null);
    }

    @Nullable
    public RestQuery getRestQuery(String name, Entity entity) {
        for (RestQuery query : getRestQueries()) {
            if (Objects.equals(query.getName(), name)
                    && Objects.equals(query.getEntity(), entity)) {
                return query;
            }
        }
        return null;
    }

    public List<Service> getServices() {
        // The read action is required for the loader's PSI access. The callback returns true so
        // every service config is visited, and services found in several configs appear more than
        // once.
        return ReadAction.compute(() -> {
            ArrayList<Service> result = new ArrayList<>();

            SpringConfigLoader.getInstance(project).processServiceConfigs(springConfig -> {
                result.addAll(springConfig.getServices());
                return true;
            });

            return result;
        });
    }

    /**
     * Stops at the first service config holding a service with this name, so with duplicate names
     * across configs the earliest processed one wins.
     */
    public Service getService(String name) {
        // If no config has a service with that name, the reference stays empty and the result is
        // null.
        return ReadAction.compute(() -> {
            AtomicReference<Service> result = new AtomicReference<>();

            SpringConfigLoader.getInstance(project).processServiceConfigs(springConfig -> {
                Service service = StreamEx.of(springConfig.getServices())
                        .findFirst(s -> s.getName().equals(name)).orElse(null);

                if (service != null) {
                    result.set(service);
                    return false;
                }
                return true;
            });

            return result.get();
        });
    }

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
     * A WarBuild object being present is what marks the WAR build as on; setWarBuild(null) turns
     * it off.
     */
    public boolean isBuildWar() {
        return this.warBuild != null;
    }

    public UberJar getUberJar() {
        return uberJar;
    }

    public void setUberJar(UberJar jar) {
        this.uberJar = jar;
    }

    /**
     * Like isBuildWar: a set UberJar means it is enabled.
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

    /**
     * Tests the field directly, so unlike getMainDataStore it never creates the store.
     */
    public boolean isInitMainDataStore() {
        return this.mainDataStore != null;
    }

    public RdbmsStore getMainDataStore() {
        // Creates a MainDataStore bound to this project on the first call, or after reset set the
        // field to null. Later calls return the same instance.
        if (mainDataStore == null) {
            mainDataStore = new MainDataStore(this);
        }
        return mainDataStore;
    }


    /**
     * Checks a fixed list of base project names first, so for example a base project named
     * "charts" gives true without reading external config. Only otherwise is each artifact group
     * compared with the premium groups from ExternalConfigManager.
     */
    public boolean isPremiumBaseProjectsAdded() {
        List<BaseProject> baseProjects = allBaseProjects();
        if (baseProjects.stream().anyMatch(baseProject ->
                Arrays.asList("reports", "fts", "charts", "bpm", "ccpayments", "workflow")
                        .contains(baseProject.getName())
        )) {
            return true;
        }

        Collection<String> groups = ExternalConfigManager.getInstance().getGroupPremiumAddons();

        return baseProjects.stream()
                .anyMatch(baseProject -> groups.contains(baseProject.getArtifactGroup()));
    }

    public List<DataStore> getDataStores() {
        return dataStores;
    }

    public void setCubaGradlePluginVersion(String cubaGradlePluginVersion) {
        this.cubaGradlePluginVersion = cubaGradlePluginVersion;
    }

    public String getCubaGradlePluginVersion() {
        return cubaGradlePluginVersion;
    }

    public String getGradleVersion() {
        // A null or blank stored version falls back to the literal shown here.
        return StringUtils.isNotBlank(gradleVersion) ? gradleVersion : "4.3.1";
    }

    public void setGradleVersion(String gradleVersion) {
        this.gradleVersion = gradleVersion;
    }

    public FrontProject getFrontProject() {
        return frontProject;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    @IgnoreChanges
    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    /**
     * The tracker moves on every call, so anything comparing getModificationCount sees a change
     * whenever sync starts or ends.
     */
    public void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
        syncModificationTracker.incModificationCount();
    }

    @Override
    public long getModificationCount() {
        return syncModificationTracker.getModificationCount();
    }

    @IgnoreChanges
    public List<View> getViews(GlobalSearchScope globalSearchScope) {
        ArrayList<View> result = new ArrayList<>();
        Set<XmlFile> processedFiles = new HashSet<>();

        viewSearch.processViewFiles(globalSearchScope, xmlFile -> {
            if (processedFiles.contains(xmlFile)) {
                return true;
            } else {
                ViewConfig.getInstance(xmlFile).getViews().forEach(result::add);
                return true;
            }
        });

        return result;
    }

    @IgnoreChanges
    public List<View> getViews(ViewConfig viewConfig) {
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

    public Map<String, OracleSystemCredentials> getOracleSystemCredentials() {
        // Guava's copyOf builds a new immutable snapshot on each call. Changes to it throw, and
        // null keys or values in the stored map make the copy fail.
        return ImmutableMap.copyOf(oracleSystemCredentials);
    }

    @Nullable
    public OracleSystemCredentials getOracleSystemCredentials(@Nullable String datastore) {
        // A null or empty store name is looked up as "_MAIN_", the main store's key; for example,
        // (null) and ("") both return the "_MAIN_" entry.
        if (StringUtil.isEmpty(datastore)) {
            datastore = "_MAIN_";
        }
        return getOracleSystemCredentials().get(datastore);
    }

    public void setOracleSystemCredentials(Map<String, OracleSystemCredentials> oracleSystemCredentials) {
        // Stores the caller's map itself, so later changes the caller makes to it show up here.
        this.oracleSystemCredentials = oracleSystemCredentials;
    }

    public List<Entity> getProjectEntities() {
        // Builds the same list as getEntities: only this project's own entity classes, each
        // wrapped by EntityPsi.
        List<Entity> entities = new ArrayList<>();
        for (PsiClass entityClass : entitySearch.getProjectEntities()) {
            entities.add(EntityPsi.getInstance(entityClass));
        }
        return entities;
    }

    public List<Entity> getProjectEntitiesOf(DataStore dataStore) {
        return getProjectEntitiesStreamOf(dataStore)
                .collect(Collectors.toList());
    }

    public Stream<Entity> getProjectEntitiesStreamOf(@Nullable DataStore dataStore) {
        return entitySearch.getProjectEntitiesOf(dataStore).stream()
                .map(EntityPsi::getInstance);
    }

    @ListenChanges
    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    @ListenChanges
    public boolean isKotlinSupport() {
        return kotlinSupport;
    }

    public void setKotlinSupport(boolean kotlinSupport) {
        this.kotlinSupport = kotlinSupport;
    }

    @NotNull
    @Override
    public List<DbType> getAvailableDbTypes() {
        // Delegates to the project's CustomDbLoader on each call.
        return CustomDbLoader.getInstance(project).allTypes(true, true);
    }

    @NotNull
    public String getAvailableLocales() {
        // Reads the property from the global module settings; a missing property yields "" instead
        // of null.
        String property = appPropertiesFacade.getProperty(CubaModule.GLOBAL, "cuba.availableLocales");
        return StringUtil.notNullize(property);
    }

    /**
     * Clears the values a sync fills, so a fresh sync starts empty. name, path,
     * gradlePluginJarPath, modelPrefix, kotlinSupport, platformVersion, syncInProgress, the
     * oracleSystem values and the tracker count are all kept. Lists are cleared in place, so lists
     * already handed out by getters become empty too.
     */
    public void reset() {
        artifactGroup = null;
        artifactVersion = null;
        artifactSnapshot = false;
        tomcatPath = null;
        copyright = null;
        classComment = null;
        additionalDb.clear();
        frontClient = false;
        baseProjectsGroup = null;
        ownBaseProjects.clear();
        modulePrefix = null;
        modulePrefixVariableDefined = false;
        mavenLocal = false;
        tomcatPort = null;
        tomcatShutdownPort = null;
        tomcatDebugPort = null;
        tomcatAjpPort = null;
        groovySupport = false;
        includeRestForWeb = false;
        warBuild = null;
        uberJar = null;
        widgetSetStyle = null;
        // Dropping the store makes the next getMainDataStore call create a new one, and
        // isInitMainDataStore false until then.
        mainDataStore = null;
        dataStores.clear();
        repositories.clear();
        cubaGradlePluginVersion = null;
        gradleVersion = null;
        frontProject = new FrontProject();
        isNew = false;
        dbArtifacts.clear();
    }

    public boolean viewFromProject(View view) {
        // The project's production scope covers project content without test sources or library
        // files, so views from dependencies or tests give false.
        final GlobalSearchScope projectProductionScope = GlobalSearchScopesCore.projectProductionScope(project);
        return projectProductionScope.accept(view.getViewConfig().getDocument().getVirtualFile());
    }
}
