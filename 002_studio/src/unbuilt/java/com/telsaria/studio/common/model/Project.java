/*
 * Holds the in-memory model of one studio project: its identity and build settings, the set of
 * project modules chosen by client flags, its entities, enums, listeners, screens, services and
 * REST definitions, its base projects (own and transitive), its data stores and a multimap of
 * settings. Turning a client flag on through its setter builds the matching module and hands it
 * every own base project, while turning it off removes that module kind from the set. Lookups by
 * FQN or name search the project's own lists and, for several kinds, the base projects from
 * getAllBaseProjects, throwing IllegalStateException when more than one distinct match is found.
 * Every non-final field is volatile, but the collections they point to are plain mutable lists and
 * sets changed in place.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.editor.ddl.DdlContext;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.common.model.annotation.Exported;
import com.telsaria.studio.common.model.cloud.Jelastic;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.module.BaseProjectEntity;
import com.telsaria.studio.common.model.module.BaseProjectsGroup;
import com.telsaria.studio.common.model.module.CubaProject;
import com.telsaria.studio.common.model.module.LibraryProject;
import com.telsaria.studio.common.model.module.ProjectWithDb;
import com.telsaria.studio.common.model.polymer.PolymerProject;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class Project {

    /**
     * Property names kept as string constants; no method of this class reads them, so changing a
     * value only affects code that refers to the constant.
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

    public static final String DESKTOP_CLIENT = "desktopClient";
    public static final String PORTAL = "portal";
    public static final String POLYMER_CLIENT = "polymerClient";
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

    public static final String IGNORED_BUG_FIX_RELEASES = "ignoredBugFixReleases";
    public static final String IGNORED_MINOR_RELEASES = "ignoredMinorReleases";
    public static final String IGNORED_MAJOR_RELEASES = "ignoredMajorReleases";

    public static final String SHOW_HELP_PANEL = "showHelpPanel";
    public static final String ASK_BEFORE_CLOSING = "askBeforeClosing";
    public static final String REMEMBER_LOCAL_CHANGES = "rememberLocalChanges";
    public static final String HOT_DEPLOY = "hotDeploy";
    public static final String HOT_DEPLOY_MAPPING = "hotDeployMapping";
    public static final String LAST_OPEN_TIMESTAMP = "lastOpenTimestamp";

    public static final String JELASTIC_EMAIL = "jelasticEmail";
    public static final String JELASTIC_PASSWORD = "jelasticPassword";

    public static final String SHOW_PORT_IN_USE = "showPortInUse";

    public final static String UNKNOWN = "<unknown>";
    /**
     * Fallback returned by getModulePrefix when the stored prefix is null or blank.
     */
    public final static String APP = "app";
    /**
     * Default ports are kept as strings like the stored ports, and each port getter returns its
     * default when the stored value is null or blank.
     */
    public final static String DEFAULT_TOMCAT_PORT = "8080";
    public final static String DEFAULT_TOMCAT_SHUTDOWN_PORT = "8005";
    public final static String DEFAULT_TOMCAT_DEBUG_PORT = "8787";
    public final static String DEFAULT_TOMCAT_AJP_PORT = "8009";

    public static final String MODULE_PREFIX = "modulePrefix";
    public static final String DISPLAY_XML_ATTRIBUTES_ON_SEPARATE_LINES = "displayXmlAttributesOnSeparateLines";
    public static final String DO_NOT_DELETE_COLUMNS_STARTED_WITH = "doNotDeleteColumnsStartedWith";
    public static final String MAX_XML_LINE_LENGTH = "maxXmlLineLength";
    public static final String SHOW_INFO_OUTDATED_SCHEME = "showInfoOutdatedScheme";
    public static final String ASK_TO_SET_INSTANCE_NAME = "askToSetInstanceName";
    public static final String MAKE_PLURAL_FORM = "makePluralForm";
    public static final String FREE_DBMS_KEYWORDS = "freeDbmsKeywords";
    public static final String SCRIPT_NAME_MINUTE_FORMAT = "scriptNameMinuteFormat";
    public static final String REPEAT_ENTITY_PACKAGE_FOR_SCREEN = "repeatEntityPackageForScreen";
    public static final String SETTINGS_DEFAULT_PACKAGE_FOR_SCREEN = "settingsDefaultPackageForScreen";
    public static final String GROOVY_SUPPORT = "groovySupport";
    public static final String COLUMN_LENGTH_OF_ENUMS = "columnLengthOfEnums";
    public static final String DEFAULT_ACCESS_MODIFIER = "defaultAccessModifier";
    public static final String SEPARATE_ENTITY_PACKAGE_WITH_UNDERSCORE = "separateEntityPackageWithUnderscore";
    public static final String ASK_EXECUTE_REMOVE_SCRIPTS = "askExecuteRemoveScripts";
    public static final String USE_NVARCHAR_FOR_MSSQL = "useNvarcharForMssql";
    public static final String INCLUDE_REST_FOR_WEB = "includeRestForWeb";

    public static final String JELASTIC = "jelastic";
    public static final String WAR_BUILD = "warBuild";
    public static final String UBER_JAR = "uberJar";
    public static final String WIDGET_SET_STYLE = "widgetSetStyle";
    public static final String POLYMER_PROJECT = "polymerProject";

    public static final String REPOSITORIES = "repositories";
    public static final String CUBA_REPOSITORY = "cubaRepository";

    /**
     * Given at construction and never replaced; copyOf passes the same instance on to the copy.
     */
    private final AppLock appLock;

    /**
     * Volatile makes each reference read and write visible across threads, but it does not cover
     * changes made inside the lists and sets these fields point to.
     */
    private volatile String name;
    private final String path;
    private volatile String namespace;
    private volatile String rootPackage;
    /**
     * Derived state: only setRootPackage writes it, so it always matches the current root package
     * with dots turned into slashes.
     */
    private volatile String rootPath;

    private volatile String artifactGroup;
    private volatile String artifactVersion;
    private volatile boolean artifactSnapshot;

    private volatile String tomcatPath;

    private volatile String copyright;
    private volatile String classComment;

    /**
     * setAdditionalDb stores the given list reference as is, so later changes the caller makes to
     * that list show up here.
     */
    private volatile List<DbProperties> additionalDb = new ArrayList<>();

    private volatile boolean desktopClient;
    private volatile boolean portal;
    private volatile boolean polymerClient;
    private volatile boolean webToolkit;
    private volatile boolean webThemes;

    private volatile boolean ideIdea;
    private volatile boolean ideEclipse;
    private volatile Vcs vcs;

    private volatile List<Screen> screens = new ArrayList<>();
    /**
     * A HashSet, so iteration order is not defined; findModule returns whichever module of the
     * exact class it meets first.
     */
    private volatile Set<ProjectModule> modules = new HashSet<>();
    private volatile List<ClassDescriptor> entities = new ArrayList<>();
    private volatile List<EntityListener> entityListeners = new ArrayList<>();
    private volatile List<TransactionListener> transactionListeners = new ArrayList<>();
    private volatile List<EnumType> enums = new ArrayList<>();
    private volatile List<Service> services = new ArrayList<>();
    private volatile List<RestService> restServices = new ArrayList<>();
    private volatile List<RestQuery> restQueries = new ArrayList<>();

    private volatile BaseProjectsGroup baseProjectsGroup;

    /**
     * Base projects added directly to this project; getAllBaseProjects expands them with their
     * transitive dependencies, and setModuleEnabled and refreshModuleBaseProjects push them into
     * the modules.
     */
    private volatile List<AppModule> ownBaseProjects = new ArrayList<>();

    private final ProjectHelper projectHelper;

    /**
     * ArrayListMultimap keeps several values per key in insertion order and returns an empty list
     * for an absent key, which the getSettingValue methods rely on instead of null checks.
     */
    private volatile ListMultimap<String, SettingValue> settings =
            (ListMultimap) ArrayListMultimap.create();

    private volatile String modulePrefix;
    private volatile boolean mavenLocal;

    private volatile String tomcatPort;
    private volatile String tomcatShutdownPort;
    private volatile String tomcatDebugPort;
    private volatile String tomcatAjpPort;

    private volatile boolean groovySupport;
    private volatile boolean includeRestForWeb;

    private volatile Jelastic jelastic;
    private volatile DeployConfig warBuild;
    private volatile UberJar uberJar;
    private volatile WidgetSetStyle widgetSetStyle;

    /**
     * Set to a CubaDataStore by the constructor; if later set to null, getMainDbProperties returns
     * null and setMainDbProperties does nothing.
     */
    private volatile DataStore mainDataStore;
    private volatile List<DataStoreDefinition> dataStores = new ArrayList<>();

    private volatile List<Repository> repositories = new ArrayList<>();

    private volatile String cubaGradlePluginVersion;
    private volatile String gradleVersion;

    /**
     * Created up front and has no setter, so getPolymerProject never returns null.
     */
    private volatile PolymerProject polymerProject = new PolymerProject();
    private volatile boolean isNew = false;

    /**
     * Uses the name as the namespace as well.
     */
    public Project(String path, String name, AppLock appLock) {
        this(path, name, name, appLock);
    }

    /**
     * Uses DbType.DEFAULT and the four base module names core, global, gui and web; optional
     * clients stay off.
     */
    public Project(String path, String name, String namespace, AppLock appLock) {
        this(path, name, namespace, DbType.DEFAULT, Arrays.asList("core", "global", "gui", "web"), appLock);
    }

    /**
     * Each recognised module name adds one module, and unknown names are ignored. The five
     * optional names also set their flag, so a later setter call with the same value returns early
     * instead of adding the module a second time. Modules made here get no base projects because
     * ownBaseProjects is still empty; call refreshModuleBaseProjects after adding own base
     * projects.
     */
    public Project(String path, String name, String namespace, DbType dbType, List<String> moduleNames, AppLock appLock) {
        this.appLock = appLock;

        // Built before path, name and namespace are assigned, so the helper gets the project while
        // those fields are still null.
        projectHelper = new ProjectHelper(this);

        this.path = path;
        this.name = name;
        this.namespace = namespace;

        // The mapping of name to module class is fixed here; for example "web" adds a CoreModule
        // and "gui" an AggregateModule, and only the optional names below have a matching flag.
        if (moduleNames.contains("global")) {
            modules.add(new GlobalDependencies(this));
        }
        if (moduleNames.contains("core")) {
            modules.add(new CoreDependencies(this));
        }
        if (moduleNames.contains("gui")){
            modules.add(new AggregateModule(this));
        }
        if (moduleNames.contains("web")) {
            modules.add(new CoreModule(this));
        }
        if (moduleNames.contains("portal")) {
            modules.add(new PolymerModule(this));
            portal = true;
        }
        if (moduleNames.contains("desktop")) {
            modules.add(new DesktopModule(this));
            desktopClient = true;
        }
        if (moduleNames.contains("web-toolkit")){
            modules.add(new WebToolkitDependencies(this));
            webToolkit = true;
        }
        if (moduleNames.contains("web-themes")){
            modules.add(new HaloModuleType(this));
            webThemes = true;
        }
        if (moduleNames.contains("polymer-client")){
            modules.add(new FileModule(this));
            polymerClient = true;
        }

        // IDEA support is on by default and Eclipse stays off.
        ideIdea = true;

        // The main data store is always a CubaDataStore at first, with DB properties built for the
        // requested type.
        this.mainDataStore = new CubaDataStore(this);
        this.mainDataStore.setDbProperties(DbProperties.create(this, dbType));
    }

    public List<DbProperties> getAdditionalDb() {
        return additionalDb;
    }

    public void setAdditionalDb(List<DbProperties> additionalDb) {
        this.additionalDb = additionalDb;
    }

    public AppLock getAppLock() {
        return appLock;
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

    /**
     * Falls back to the project name when no namespace was set, so it is null only when both are
     * null.
     */
    public String getNamespace() {
        return namespace == null ? name : namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public ProjectHelper getProjectHelper() {
        return projectHelper;
    }

    public String getRootPackage() {
        return rootPackage;
    }

    /**
     * The equality check skips work when the value is unchanged. For example, "com.company.sales"
     * gives rootPath "com/company/sales", and null clears both fields.
     */
    public void setRootPackage(String rootPackage) {
        if (!Objects.equals(rootPackage, this.rootPackage)) {
            this.rootPackage = rootPackage;
            rootPath = rootPackage == null ? null : rootPackage.replace(".", "/");
        }
    }

    public String getRootPath() {
        return rootPath;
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

    public String getTomcatPath() {
        return tomcatPath;
    }

    public void setTomcatPath(String tomcatPath) {
        this.tomcatPath = tomcatPath;
    }

    /**
     * Returns null when no main data store is set, and the rest of the model then has no DB type
     * to work with.
     */
    public DbProperties getMainDbProperties() {
        return mainDataStore == null ? null : mainDataStore.getDbProperties();
    }

    public void setMainDbProperties(DbProperties mainDbProperties) {
        if (mainDataStore != null) {
            this.mainDataStore.setDbProperties(mainDbProperties);
        }
    }

    /**
     * Same lookup as getCubaRepository, but fails with IllegalArgumentException listing the
     * current repositories when none is a CubaRepository.
     */
    @Exported
    @Nonnull
    public CubaRepository getCubaRepositoryNN() {
        CubaRepository cubaRepository = getCubaRepository();
        if (cubaRepository == null) {
            throw new IllegalArgumentException("Cuba repository not found in " + repositories);
        }
        return cubaRepository;
    }

    @Nullable
    public CubaRepository getCubaRepository() {
        return findCubaRepository(repositories);
    }

    /**
     * Returns the first CubaRepository in the collection's iteration order, or null for an empty
     * collection or one without such an entry.
     */
    @Nullable
    public static CubaRepository findCubaRepository(Collection<Repository> repositories) {
        return (CubaRepository) repositories.stream()
                .filter(repository -> repository instanceof CubaRepository)
                .findFirst().orElse(null);
    }

    public boolean isDesktopClient() {
        return desktopClient;
    }

    /**
     * The early return keeps a repeated true from building another DesktopModule and adding it to
     * the set; the same guard is used by the other client flag setters.
     */
    public void setDesktopClient(boolean desktopClient) {
        if (this.desktopClient == desktopClient) {
            return;
        }

        this.desktopClient = desktopClient;
        setModuleEnabled(DesktopModule.class, desktopClient,
                () -> new DesktopModule(this));
    }

    public boolean isPortal() {
        return portal;
    }

    public void setPortal(boolean portal) {
        if (this.portal == portal) {
            return;
        }

        this.portal = portal;
        setModuleEnabled(PolymerModule.class, portal, () -> new PolymerModule(this));
    }

    public boolean isWebToolkit() {
        return webToolkit;
    }

    public void setWebToolkit(boolean webToolkit) {
        if (this.webToolkit == webToolkit) {
            return;
        }
        this.webToolkit = webToolkit;
        setModuleEnabled(WebToolkitDependencies.class, webToolkit, () -> new WebToolkitDependencies(this));
    }

    public List<Repository> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<Repository> repositories) {
        this.repositories = repositories;
    }

    public boolean isWebThemes() {
        return webThemes;
    }

    public void setWebThemes(boolean webThemes) {
        if (this.webThemes == webThemes) {
            return;
        }
        this.webThemes = webThemes;
        setModuleEnabled(HaloModuleType.class, webThemes, () -> new HaloModuleType(this));
    }


    public boolean isPolymerClient() {
        return polymerClient;
    }

    public void setPolymerClient(boolean polymerClient) {
        if (this.polymerClient == polymerClient) {
            return;
        }
        this.polymerClient = polymerClient;
        setModuleEnabled(FileModule.class, polymerClient, () -> new FileModule(this));
    }

    /**
     * On enable, the new module receives each own base project before it joins the set, so it
     * starts with the same base projects as the modules already present. On disable, removeIf
     * drops every module that is an instance of the class, including subclasses, unlike
     * findModule, which matches the exact class.
     */
    private <T extends ProjectModule> void setModuleEnabled(Class<T> moduleClass, boolean enabled, Supplier<T> supplier) {
        if (enabled) {
            ProjectModule module = supplier.get();
            ownBaseProjects.forEach(module::addBaseProject);
            modules.add(module);
        } else {
            modules.removeIf(moduleClass::isInstance);
        }
    }

    public String getClassComment() {
        return classComment;
    }

    public void setClassComment(String classComment) {
        this.classComment = classComment;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public boolean isIdeIdea() {
        return ideIdea;
    }

    public void setIdeIdea(boolean ideIdea) {
        this.ideIdea = ideIdea;
    }

    public boolean isIdeEclipse() {
        return ideEclipse;
    }

    public void setIdeEclipse(boolean ideEclipse) {
        this.ideEclipse = ideEclipse;
    }

    public Vcs getVcs() {
        return vcs;
    }

    public void setVcs(Vcs vcs) {
        this.vcs = vcs;
    }

    public List<Screen> getScreens() {
        return screens;
    }

    /**
     * An identical instance already in the list is left alone. An equal but different instance is
     * removed and the new one is added at the end, so the list keeps the latest object; remove
     * drops only the first equal element.
     */
    public void addScreen(Screen screen) {
        if (screens.stream().anyMatch(s -> s == screen))
            return;

        if (screens.contains(screen))
            screens.remove(screen);

        screens.add(screen);
    }

    public Set<ProjectModule> getModules() {
        return modules;
    }

    /**
     * Same exact-class search as findModule, but throws IllegalStateException naming the class
     * instead of returning null.
     */
    public <T extends ProjectModule> T getModule(Class<T> aClass) {
        ProjectModule module = findModule(aClass);
        if (module != null)
            return (T) module;

        throw new IllegalStateException("Cannot find module of class " + aClass.getName());
    }

    /**
     * Matches by exact runtime class, so a subclass instance is not found when asking for its
     * parent class.
     */
    @Nullable
    public <T extends ProjectModule> T findModule(Class<T> aClass) {
        for (ProjectModule module : modules) {
            if (module.getClass().equals(aClass))
                return (T) module;
        }
        return null;
    }

    public BaseProjectsGroup getBaseProjectsGroup() {
        return baseProjectsGroup;
    }

    public void setBaseProjectsGroup(BaseProjectsGroup baseProjectsGroup) {
        this.baseProjectsGroup = baseProjectsGroup;
    }

    /**
     * Applies needsDbInit to every own and transitive base project, in the order given by
     * getAllBaseProjects.
     */
    public List<AppModule> getBaseProjectsNeedingDbInit() {
        return getAllBaseProjects().stream()
                .filter(this::needsDbInit)
                .collect(Collectors.toList());
    }

    /**
     * The main DB properties must be set, because their type is read first. The result starts true
     * only when the base project has a ProjectWithDb part that does not support the main DB type.
     * Any init scripts found for it then override that and return false at once.
     */
    public boolean needsDbInit(AppModule baseProject) {
        boolean res = false;

        ProjectWithDb projectWithDb = baseProject.getModule(ProjectWithDb.class);
        DbType dbType = getMainDbProperties().getType();
        if (projectWithDb != null &&
                !projectWithDb.isDbTypeSupported(dbType)) {
            res = true;
        }

        // Searches the db folder of every base project with a ProjectWithDb part, not only the one
        // being checked, because another base project may ship the init scripts for it.
        for (AppModule other : getAllBaseProjects()) {
            projectWithDb = other.getModule(ProjectWithDb.class);
            if (projectWithDb == null) {
                continue;
            }

            Path dbPath = projectWithDb.getDbPath();

            if (!Files.exists(dbPath)) {
                continue;
            }

            // Looks for <dbPath>/<subfolder>/init/<DB type id>/<schema name of the checked
            // project> under each direct subfolder. If listing a folder fails with an IOException,
            // that base project is skipped and the search goes on.
            try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dbPath)) {
                for (Path path : directoryStream) {
                    if (Files.isDirectory(path)) {
                        Path initPath = path.resolve("init").resolve(dbType.getId())
                                .resolve(DdlContext.toSchemaName(baseProject.getName()));

                        if (Files.exists(initPath)) {
                            return false;
                        }
                    }
                }
            } catch (IOException ex) {
                // skip exception
            }
        }

        return res;
    }

    /**
     * Own base projects come first, then each transitive dependency not yet in the list; contains
     * uses equals, so a module reached through several paths appears once. The list is then sorted
     * with AppModule::compareDependency, so callers see that order, not insertion order.
     */
    public List<AppModule> getAllBaseProjects() {
        List<AppModule> res = new ArrayList<>();
        res.addAll(ownBaseProjects);

        for (AppModule module : ownBaseProjects) {
            for (AppModule depModule : module.getTransitiveDependencies()) {
                if (!res.contains(depModule)) {
                    res.add(depModule);
                }
            }
        }

        res.sort(AppModule::compareDependency);

        return res;
    }

    /**
     * Returns an empty set for null input. Otherwise it returns the given modules and all their
     * transitive dependencies as one set, so shared dependencies appear once.
     */
    public static Set<AppModule> collectDependencies(@Nullable List<AppModule> appModules) {
        if (appModules == null) {
            return Collections.emptySet();
        }
        Set<AppModule> result = new HashSet<AppModule>();
        for (AppModule appModule : appModules) {
            result.add(appModule);
            result.addAll(appModule.getTransitiveDependencies());
        }
        return result;
    }

    /**
     * Returns true when the module is a LibraryProject that lists the group among its own
     * dependencies, when a direct dependency has that artifact group, or when the same check
     * passes recursively for a dependency. A null module gives false.
     */
    public boolean dependsOnArtifact(String artifactGroup, @Nullable AppModule module) {
        if (module == null) {
            return false;
        }

        if (module instanceof LibraryProject && ((LibraryProject) module).getArtifactGroupDependsOn().contains(artifactGroup)) {
            return true;
        }

        for (AppModule depModule : module.getDependsOn()) {
            if (Objects.equals(artifactGroup, depModule.getArtifactGroup())) {
                return true;
            }

            if (dependsOnArtifact(artifactGroup, depModule)) {
                return true;
            }
        }

        return false;
    }

    public List<AppModule> getOwnBaseProjects() {
        return ownBaseProjects;
    }

    public void clearOwnBaseProjects(){
        ownBaseProjects.clear();
    }

    /**
     * Ignores a module that is already present by equals. Modules already in the set are not
     * updated; refreshModuleBaseProjects re-syncs them.
     */
    public void addOwnBaseProject(AppModule module) {
        if (!ownBaseProjects.contains(module)) {
            ownBaseProjects.add(module);
        }
    }

    /**
     * With includeTransitive the result follows the sorted order of getAllBaseProjects; without
     * it, the order of the own list.
     */
    public List<LibraryProject> getLibraryProjects(boolean includeTransitive) {
        return (includeTransitive ? getAllBaseProjects() : getOwnBaseProjects())
                .stream()
                .filter(m -> m instanceof LibraryProject)
                .map(m -> (LibraryProject) m)
                .collect(Collectors.toList());
    }

    /**
     * Searches transitive dependencies too, and throws IllegalStateException when no CubaProject
     * is found.
     */
    @Exported
    public CubaProject getCubaProject() {
        CubaProject cubaProject = findComponent(CubaProject.class, true);
        if (cubaProject == null)
            throw new IllegalStateException("com.telsaria.cuba component not found");

        return cubaProject;
    }

    public <T extends AppModule> T getComponent(Class<T> aClass, boolean includeTransitiveDependencies) {
        T component = findComponent(aClass, includeTransitiveDependencies);
        if (component != null)
            return component;

        throw new IllegalStateException("Cannot find application component of class " + aClass.getName());
    }

    /**
     * Uses isAssignableFrom, so a subclass of the requested type matches; the first match in list
     * order wins, which for the transitive case is the sorted order.
     */
    @Nullable
    public <T extends AppModule> T findComponent(Class<T> aClass, boolean includeTransitiveDependencies) {
        for (AppModule module : includeTransitiveDependencies ? getAllBaseProjects() : getOwnBaseProjects()) {
            if (aClass.isAssignableFrom(module.getClass()))
                return (T) module;
        }
        return null;
    }

    /**
     * Searches own and transitive base projects and returns the first whose artifact group equals
     * the argument. The cast is unchecked, so a wrong type parameter fails only where the caller
     * uses the result.
     */
    @Nullable
    public <T extends AppModule> T findByArtifactGroup(String artifactGroup) {
        for (AppModule module : getAllBaseProjects()) {
            if (Objects.equals(artifactGroup, module.getArtifactGroup())) {
                return (T) module;
            }
        }
        return null;
    }

    /**
     * Clears each module's base module list, then adds every own base project to every module in
     * the order of ownBaseProjects. This brings the modules back in line after own base projects
     * are added or removed.
     */
    public void refreshModuleBaseProjects() {
        modules.forEach(module -> module.getBaseModules().clear());

        for (AppModule ownBaseProject : ownBaseProjects) {
            modules.forEach(module -> module.addBaseProject(ownBaseProject));
        }
    }

    public List<EnumType> getEnums() {
        return enums;
    }

    // Includes dependencies
    public EnumType findEnumByFqn(String fqn) {
        // Searches the project's enums, then each base project's enums, then enums nested in the
        // project's entities. A second match anywhere throws IllegalStateException, so a
        // base-project enum with the same FQN as a project enum fails instead of one hiding the
        // other.
        if (fqn == null) {
            return null;
        }

        EnumType result = null;

        for (EnumType enumType : enums) {
            if (fqn.equals(enumType.getFqn())) {
                if (result != null) {
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);
                }
                result = enumType;
            }
        }

        for (AppModule module : getAllBaseProjects()) {
            EnumType e = module.findEnumByFqn(fqn);
            if (e != null) {
                if (result != null) {
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);
                }
                result = e;
            }
        }

        // Entities without nested enums are skipped before getNestedEnum is called.
        for (ClassDescriptor entity : entities) {
            if (entity.getNestedEnums().isEmpty()) {
                continue;
            }
            EnumType e = entity.getNestedEnum(fqn);
            if (e != null) {
                if (result != null) {
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);
                }
                result = e;
                // Stops at the first nested match, so two entities nesting enums with the same FQN
                // are not reported as ambiguous unless an earlier loop already found one.
                break;
            }
        }

        return result;
    }

    public List<ClassDescriptor> getEntities() {
        return entities;
    }

    public List<ClassDescriptor> getEntitiesByDataStore(DataStoreDefinition dataStore) {
        return streamEntitiesByDataStore(dataStore).collect(Collectors.toList());
    }

    /**
     * A null argument and any CubaDataStore both stand for the main store: a null argument matches
     * entities whose store is a CubaDataStore, and an entity with a null store matches a
     * CubaDataStore argument. Objects.equals also pairs a null argument with entities whose store
     * is null.
     */
    public Stream<ClassDescriptor> streamEntitiesByDataStore(DataStoreDefinition dataStore) {
        return entities.stream()
                .filter(e -> Objects.equals(e.getDataStore(), dataStore) ||
                        (dataStore == null && e.getDataStore() instanceof CubaDataStore) ||
                        (e.getDataStore() == null && dataStore instanceof CubaDataStore));
    }

    public List<EntityListener> getEntityListeners() {
        return entityListeners;
    }

    /**
     * Matches are collected in a HashSet, so equal listeners count once; two or more distinct
     * matches throw IllegalStateException, none gives null.
     */
    @Nullable
    public EntityListener findEntityListener(String fqn) {
        if (fqn == null) {
            return null;
        }

        Set<EntityListener> result = new HashSet<>();

        for (EntityListener listener : entityListeners) {
            if (fqn.equals(listener.getFqn())) {
                result.add(listener);
            }
        }

        if (result.size() == 1) {
            return result.iterator().next();
        } else if (result.size() > 1) {
            throw new IllegalStateException("Ambiguous entity listener FQNs:" + result);
        }

        return null;
    }

    public List<TransactionListener> getTransactionListeners() {
        return transactionListeners;
    }

    /**
     * Same rules as findEntityListener, applied to transaction listeners.
     */
    @Nullable
    public TransactionListener findTransactionListener(String fqn) {
        if (fqn == null) {
            return null;
        }

        Set<TransactionListener> result = new HashSet<>();

        for (TransactionListener listener : transactionListeners) {
            if (fqn.equals(listener.getFqn())) {
                result.add(listener);
            }
        }

        if (result.size() == 1) {
            return result.iterator().next();
        } else if (result.size() > 1) {
            throw new IllegalStateException("Ambiguous transaction listener FQNs:" + result);
        }

        return null;
    }

    /**
     * Combines the project's own entities with each base project's entities for this project's
     * scope. Entities that are equal collapse into one HashSet entry, so only distinct matches
     * make the lookup ambiguous.
     */
    @Nullable
    public ClassDescriptor findEntity(String fqn) {
        if (fqn == null) {
            return null;
        }

        Set<ClassDescriptor> result = new HashSet<>();

        for (ClassDescriptor entity : entities) {
            if (fqn.equals(entity.getFqn())) {
                result.add(entity);
            }
        }

        // getEntitiesForScope receives this project, so the entities a base project shows can
        // depend on the project asking.
        for (AppModule module : getAllBaseProjects()) {
            List<ClassDescriptor> entities = module.getEntitiesForScope(this);
            for (ClassDescriptor entity : entities) {
                if (fqn.equals(entity.getFqn())) {
                    result.add(entity);
                }
            }
        }

        if (result.size() == 1) {
            return (ClassDescriptor) result.toArray()[0];
        } else if (result.size() > 1) {
            throw new IllegalStateException("Ambiguous entity FQNs:" + result);
        }

        return null;
    }

    /**
     * Null or empty ids return null; otherwise the first screen in list order with an equal id
     * wins, with no ambiguity check.
     */
    @Nullable
    public Screen findScreen(String id) {
        if (Strings.isNullOrEmpty(id)) {
            return null;
        }

        List<Screen> screens = getScreens();

        for (Screen screen : screens) {
            if (id.equals(screen.getId())) {
                return screen;
            }
        }
        return null;
    }

    /**
     * Same search and ambiguity rules as findEntity, but by simple name. There is no null guard,
     * so the name must not be null.
     */
    @Nullable
    public ClassDescriptor findEntityByName(String name) {
        Set<ClassDescriptor> result = new HashSet<>();

        for (ClassDescriptor entity : entities) {
            if (name.equals(entity.getName())) {
                result.add(entity);
            }
        }

        for (AppModule module : getAllBaseProjects()) {
            List<ClassDescriptor> entities = module.getEntitiesForScope(this);
            for (ClassDescriptor entity : entities) {
                if (name.equals(entity.getName())) {
                    result.add(entity);
                }
            }
        }

        if (result.size() == 1) {
            return (ClassDescriptor) result.toArray()[0];
        } else if (result.size() > 1) {
            throw new IllegalStateException("Ambiguous entity names:" + result);
        }

        return null;
    }

    public boolean isMavenLocal() {
        return mavenLocal;
    }

    public void setMavenLocal(boolean mavenLocal) {
        this.mavenLocal = mavenLocal;
    }

    public void setModulePrefix(String modulePrefix) {
        this.modulePrefix = modulePrefix;
    }

    /**
     * For example, a null or "  " prefix gives "app", and "sales" is returned unchanged.
     */
    public String getModulePrefix() {
        return StringUtils.isNotBlank(modulePrefix) ? modulePrefix : APP;
    }

    /**
     * The stored value is not checked as a number; for example, " " gives "8080", while any
     * non-blank text is returned as is.
     */
    public String getTomcatPort() {
        return StringUtils.isBlank(tomcatPort) ? DEFAULT_TOMCAT_PORT : tomcatPort;
    }

    public void setTomcatPort(String tomcatPort) {
        this.tomcatPort = tomcatPort;
    }

    public String getTomcatShutdownPort() {
        return StringUtils.isBlank(tomcatShutdownPort) ? DEFAULT_TOMCAT_SHUTDOWN_PORT : tomcatShutdownPort;
    }

    public void setTomcatShutdownPort(String tomcatShutdownPort) {
        this.tomcatShutdownPort = tomcatShutdownPort;
    }

    public String getTomcatDebugPort() {
        return StringUtils.isBlank(tomcatDebugPort) ? DEFAULT_TOMCAT_DEBUG_PORT : tomcatDebugPort;
    }

    public void setTomcatDebugPort(String tomcatDebugPort) {
        this.tomcatDebugPort = tomcatDebugPort;
    }

    public String getTomcatAjpPort() {
        return StringUtils.isBlank(tomcatAjpPort) ? DEFAULT_TOMCAT_AJP_PORT : tomcatAjpPort;
    }

    public void setTomcatAjpPort(String tomcatAjpPort) {
        this.tomcatAjpPort = tomcatAjpPort;
    }

    public boolean isGroovySupport() {
        return groovySupport;
    }

    /**
     * Groovy support switches the default language for new sources from JAVA to GROOVY.
     */
    public GroovyLanguage getDefaultSourceType() {
        return groovySupport ? GroovyLanguage.GROOVY : GroovyLanguage.JAVA;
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
     * Collects non-system views of the project's own entities and of every base-project entity.
     * When onlyAvailableViewConfigs is true, only base-project views are filtered, keeping those
     * whose view config is offered by one of the project modules; the project's own views are
     * never filtered.
     */
    public List<View> getViews(boolean onlyAvailableViewConfigs) {
        List<View> views = new ArrayList<>();

        for (ClassDescriptor descriptor : entities) {
            for (View view : descriptor.getViews()) {
                if (view.isSystem())
                    continue;

                views.add(view);
            }
        }

        List<String> availableViewConfigs = new ArrayList<>();
        // Built once before the loop from every module, so the filter below works on one combined
        // list; it is filled even when the filter is off.
        getModules().forEach(i -> availableViewConfigs.addAll(i.getViewConfigForProjectModule()));

        for (AppModule module : getAllBaseProjects()) {
            List<BaseProjectEntity> baseProjectEntities = module.getAllEntities();

            for (BaseProjectEntity baseEnt : baseProjectEntities) {
                for (View view : baseEnt.getViews()) {
                    if (view.isSystem())
                        continue;

                    if (onlyAvailableViewConfigs &&
                            !availableViewConfigs.contains(view.getViewConfig())) {
                        continue;
                    }

                    views.add(view);
                }
            }
        }
        return views;
    }

    public List<RestQuery> getRestQueries() {
        return restQueries;
    }

    public List<RestService> getRestServices() {
        return restServices;
    }

    /**
     * Objects.equals lets a null config select the services that have no config.
     */
    public List<RestService> getRestServicesByConfig(RestServiceConfig restServiceConfig){
        return restServices.stream()
                .filter(r -> Objects.equals(r.getRestServiceConfig(), restServiceConfig))
                .collect(Collectors.toList());
    }

    public List<RestQuery> getRestQueriesByConfig(RestQueryConfig restQueryConfig){
        return restQueries.stream()
                .filter(r -> Objects.equals(r.getRestQueryConfig(), restQueryConfig))
                .collect(Collectors.toList());
    }

    /**
     * Both the name and the config must match, so the same service name can exist under different
     * configs; the first match in list order is returned.
     */
    @Nullable
    public RestService findRestService(RestServiceConfig restServiceConfig, String serviceName){
        for (RestService service : restServices) {
            if (Objects.equals(service.getName(), serviceName)
            && Objects.equals(service.getRestServiceConfig(), restServiceConfig)) {
                return service;
            }
        }
        return null;
    }

    /**
     * A query is identified by its name together with its entity, so the same name can exist for
     * different entities.
     */
    @Nullable
    public RestQuery findRestQuery(String queryName, ClassDescriptor entity){
        for (RestQuery restQuery : restQueries) {
            if (Objects.equals(restQuery.getName(), queryName)
            && Objects.equals(restQuery.getEntity(), entity)) {
                return restQuery;
            }
        }
        return null;
    }

    public List<Service> getServices() {
        return services;
    }

    /**
     * Returns null for a null name or when no service matches, otherwise the first service in list
     * order with an equal name.
     */
    public Service findService(String name) {
        if (name == null)
            return null;

        for (Service service : services) {
            if (name.equals(service.getName()))
                return service;
        }

        return null;
    }

    public ListMultimap<String, SettingValue> getSettings() {
        return settings;
    }

    /**
     * When a key holds several values, only the first one added is returned; an absent key gives
     * an empty list and so null.
     */
    @Nullable
    public String getSettingValue(String key) {
        List<SettingValue> values = settings.get(key);

        if (values.isEmpty())
            return null;

        return values.get(0).getValue();
    }

    /**
     * The default is used only when the key is absent, not when the stored value is an empty
     * string.
     */
    public String getSettingValue(String key, String defaultValue) {
        String value = getSettingValue(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Lists.transform returns a lazy view, so FqnTransformer is applied each time an element is
     * read, and later changes to this key's values show through the returned list.
     */
    public List<String> getSettingValues(String key) {
        List<SettingValue> values = settings.get(key);
        if (values.isEmpty())
            return Collections.emptyList();

        return Lists.transform(values, new FqnTransformer(this));
    }

    /**
     * Replaces every value under the key with a single new one; a null value removes the key
     * completely.
     */
    public void setSetting(String key, @Nullable String value, SettingScope propertyScope) {
        settings.removeAll(key);

        if (value != null) {
            settings.put(key, new SettingValue(value, propertyScope));
        }
    }

    @Override
    public String toString() {
        return "Project{" +
                "name='" + name + '\'' +
                '}';
    }

    public Jelastic getJelastic() {
        return jelastic;
    }

    public void setJelastic(Jelastic jelastic) {
        this.jelastic = jelastic;
    }

    /**
     * A Jelastic config alone is not enough; it also needs a non-blank login.
     */
    public boolean isCloud() {
        return jelastic != null && StringUtils.isNotBlank(jelastic.getLogin());
    }

    @Nullable
    public DeployConfig getWarBuild() {
        return warBuild;
    }

    public void setWarBuild(DeployConfig warBuild) {
        this.warBuild = warBuild;
    }

    /**
     * Presence of a WAR config is the switch, so setWarBuild(null) turns WAR building off;
     * isBuildUberJar works the same way for the uber JAR config.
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

    public boolean isBuildUberJar() {
        return uberJar != null;
    }

    public WidgetSetStyle getWidgetSetStyle() {
        return widgetSetStyle;
    }

    public void setWidgetSetStyle(WidgetSetStyle widgetSetStyle) {
        this.widgetSetStyle = widgetSetStyle;
    }

    public DataStore getMainDataStore() {
        return mainDataStore;
    }

    public void setMainDataStore(DataStore mainDataStore) {
        this.mainDataStore = mainDataStore;
    }

    /**
     * Checks own and transitive base projects by name against a fixed list and returns true on the
     * first name found in it.
     */
    public boolean isPremiumBaseProjectsAdded() {
        for (AppModule baseProject : getAllBaseProjects()) {
            if (Arrays.asList("reports", "fts", "charts", "bpm", "ccpayments", "workflow").contains(baseProject.getName())) {
                return true;
            }
        }
        return false;
    }

    public List<DataStoreDefinition> getDataStores() {
        return dataStores;
    }

    /**
     * The copy is built with the four-argument constructor, so it gets the default base modules,
     * default client flags and main DB properties for DbType.DEFAULT. Only the path, name,
     * resolved namespace, lock, root package, repository list and settings are taken from the
     * source; the repository list is a new list of the same repository objects.
     */
    public static Project copyOf(Project source) {
        Project project = new Project(source.getPath(), source.getName(), source.getNamespace(), source.getAppLock());
        project.setRootPackage(source.getRootPackage());
        project.setRepositories(new ArrayList<>(source.getRepositories()));

        // Each SettingValue is recreated from its value and scope, so the copy's multimap holds
        // new entries in the same key and value order.
        for (Map.Entry<String, SettingValue> e : source.getSettings().entries()) {
            project.getSettings().put(e.getKey(), new SettingValue(e.getValue().getValue(), e.getValue().getScope()));
        }

        return project;
    }

    public void setCubaGradlePluginVersion(String cubaGradlePluginVersion) {
        this.cubaGradlePluginVersion = cubaGradlePluginVersion;
    }

    public String getCubaGradlePluginVersion() {
        return cubaGradlePluginVersion;
    }

    /**
     * A null or blank stored version falls back to the fixed version string in the code.
     */
    public String getGradleVersion() {
        return StringUtils.isNotBlank(gradleVersion) ? gradleVersion : "4.3.1";
    }

    public void setGradleVersion(String gradleVersion) {
        this.gradleVersion = gradleVersion;
    }

    public PolymerProject getPolymerProject() {
        return polymerProject;
    }

    @Exported
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }
}
