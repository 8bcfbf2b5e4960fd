/*
 * Holds the in-memory model of one project: its identity, build and server settings, the modules
 * switched on by boolean flags, own and inherited base projects, and lists of entities, enums,
 * screens, listeners, services, REST items, data stores and keyed settings. Each module flag and
 * the module set are kept in step: the constructor and each flag setter add or remove the matching
 * Module, and toggleModule gives a new module the own base projects. Lookups by FQN or name search
 * the project's own lists and then every base project from allBaseProjects, and they throw when
 * more than one distinct match turns up. Mutable fields are volatile, so a replaced reference is
 * seen by other threads, while the collections they hold are plain ArrayList, HashSet or
 * ArrayListMultimap instances changed in place.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.ComponentBaseProject;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.common.IgnoreChanges;
import com.telsaria.studio.common.model.jelastic.Jelastic;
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

/**
 * Instances come from the constructors below or from simpleCopyFrom; most state is filled in
 * afterwards through setters.
 */
public class Project {
    /**
     * Property name strings; each value in this group spells the field it names, e.g. TOMCAT_PORT
     * is "tomcatPort" for the tomcatPort field.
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

    /**
     * Names for module flags and model collections; most match a field here, while
     * MAIN_DB_PROPERTIES matches the getMainDbProperties and setMainDbProperties pair rather than
     * a field.
     */
    public static final String CORE = "core";
    public static final String GUI = "gui";
    public static final String WEB_CLIENT = "webClient";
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
    public static final String IGNORED_BUGFIX_RELEASES = "ignoredBugFixReleases";
    public static final String IGNORED_MINOR_RELEASES = "ignoredMinorReleases";
    public static final String IGNORED_MAJOR_RELEASES = "ignoredMajorReleases";

    public static final String SETTING_SHOW_HELP_PANEL = "showHelpPanel";
    public static final String SETTING_ASK_BEFORE_CLOSING = "askBeforeClosing";
    public static final String SETTING_REMEBER_LOACAL_CHAMGES = "rememberLocalChanges";
    public static final String SETTING_HOT_DEPLOY = "hotDeploy";
    public static final String SETTING_HOT_DEPLOY_MAPPING = "hotDeployMapping";
    public static final String SETTING_LAST_OPEN_TIMESTAMP = "lastOpenTimestamp";
    public static final String SETTING_JELASTIC_EMAIL = "jelasticEmail";
    public static final String SETTING_JELASTIC_PASSWORD = "jelasticPassword";
    public static final String SETTING_SHOW_PORT_IN_USE = "showPortInUse";

    public static final String UNKNOWN = "<unknown>";

    /**
     * Returned by getModulePrefix whenever modulePrefix is null, empty or only whitespace.
     */
    public static final String DEFAULT_MODULE_PREFIX = "app";

    /**
     * Fallbacks for the four tomcat port getters when the stored value is blank; ports are kept as
     * strings throughout, not numbers.
     */
    public static final String DEFAULT_TOMCAT_PORT = "8080";
    public static final String DEFAULT_TOMCAT_SHUTDOWN_PORT = "8005";
    public static final String DEFAULT_TOMCAT_DEBUG_PORT = "8787";
    public static final String DEFAULT_TOMCAT_AJP_PORT = "8009";
    public static final String MODULE_PREFIX = "modulePrefix";
    public static final String SETTING_DISPLAY_XML_ATTRIBUTES_ON_SEPARATE_LINES = "displayXmlAttributesOnSeparateLines";
    public static final String SETTING_DO_NOT_DELETE_COLUMNS_STARTED_WITH = "doNotDeleteColumnsStartedWith";
    public static final String SETTING_MAX_XML_LINE_LENGTH = "maxXmlLineLength";
    public static final String SETTING_SHOW_INFO_OUTDATED_SCHEME = "showInfoOutdatedScheme";
    public static final String SETTING_ASK_TO_SET_INSTANCE_NAME = "askToSetInstanceName";
    public static final String SETTINGS_MAKE_PLURAL_FORM = "makePluralForm";
    public static final String SETTING_FREE_DBMS_KEYWORDS = "freeDbmsKeywords";
    public static final String SETTINGS_SCRIPT_NAME_MINUTE_FORMAT = "scriptNameMinuteFormat";
    public static final String SETTINGS_REPEAT_ENTITY_PACKAGE_FOR_SCREEN = "repeatEntityPackageForScreen";
    public static final String SETTINGS_DEFAULT_PACKAGE_FOR_SCREEN = "settingsDefaultPackageForScreen";
    public static final String GROOVY_SUPPORT = "groovySupport";
    public static final String SETTING_COLUMN_LENGTH_OF_ENUMS = "columnLengthOfEnums";
    public static final String SETTING_DEFAULT_ACCESS_MODIFIER = "defaultAccessModifier";
    public static final String SETTING_SEPARATE_ENTITY_PACKAGE_WITH_UNDERSCORE = "separateEntityPackageWithUnderscore";
    public static final String SETTING_ASK_EXECUTE_REMOVE_SCRIPTS = "askExecuteRemoveScripts";
    public static final String SETTING_SEPARATELY_DROP_SCRIPT = "separatelyDropScript";
    public static final String SETTING_USE_NVARCHAR_FOR_MSSQL = "useNvarcharForMssql";
    public static final String INCLUDE_REST_FOR_WEB = "includeRestForWeb";

    /**
     * Names matching the jelastic, warBuild, uberJar, widgetSetStyle, polymerProject and
     * repositories fields; CUBA_REPOSITORY matches the getCubaRepository accessor.
     */
    public static final String JELASTIC = "jelastic";
    public static final String WAR_BUILD = "warBuild";
    public static final String UBER_JAR = "uberJar";
    public static final String WIDGETSET_STYLE = "widgetSetStyle";
    public static final String POLYMER_PROJECT = "polymerProject";
    public static final String REPOSITORIES = "repositories";
    public static final String CUBA_REPOSITORY = "cubaRepository";

    /**
     * Only handed out by getAppLock and passed on by simpleCopyFrom; no method here acquires it.
     */
    private final AppLock appLock;
    private volatile String name;
    private final String path;
    /**
     * May stay null; getNamespace then falls back to name.
     */
    private volatile String namespace;

    private volatile String rootPackage;
    /**
     * Written only by setRootPackage, which derives it from rootPackage; there is no setter of its
     * own.
     */
    private volatile String rootPath;
    private volatile String artifactGroup;
    private volatile String artifactVersion;
    private volatile boolean artifactSnapshot;
    private volatile String tomcatPath;
    private volatile String copyright;
    private volatile String classComment;

    private volatile List<DbProperties> additionalDb = new ArrayList<>();

    /**
     * Module flags; each one tells whether a module of the matching Module subclass is in modules,
     * and the constructor and the flag setters keep both sides in step.
     */
    private volatile boolean core;
    private volatile boolean gui;
    private volatile boolean webClient;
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
     * A HashSet, so modules have no order; lookups by class scan the whole set.
     */
    private volatile Set<Module> modules = new HashSet<>();
    private volatile List<Entity> entities = new ArrayList<>();
    private volatile List<EntityListener> entityListeners = new ArrayList<>();
    private volatile List<TransactionListener> transactionListeners = new ArrayList<>();
    private volatile List<Enum> enums = new ArrayList<>();
    private volatile List<Service> services = new ArrayList<>();
    private volatile List<RestService> restServices = new ArrayList<>();
    private volatile List<RestQuery> restQueries = new ArrayList<>();
    private volatile BaseProjectsGroup baseProjectsGroup;
    /**
     * Base projects chosen directly by this project; allBaseProjects adds their transitive
     * dependencies on top.
     */
    private volatile List<BaseProject> ownBaseProjects = new ArrayList<>();

    private final ProjectFiles files;

    /**
     * One key may hold several values in insertion order: getSettingsValue reads the first,
     * getSettingsList reads all, and setSettingsValue replaces them.
     */
    private volatile ListMultimap<String, SettingsValue> settings = ArrayListMultimap.create();

    /**
     * A blank value is replaced by DEFAULT_MODULE_PREFIX on read.
     */
    private volatile String modulePrefix;

    private volatile boolean mavenLocal;
    /**
     * Stored as given; a blank value is replaced by the matching DEFAULT_TOMCAT_* constant on
     * read.
     */
    private volatile String tomcatPort;
    private volatile String tomcatShutdownPort;
    private volatile String tomcatDebugPort;
    private volatile String tomcatAjpPort;
    private volatile boolean groovySupport;
    private volatile boolean includeRestForWeb;

    private volatile Jelastic jelastic;
    private volatile WarBuild warBuild;
    private volatile UberJar uberJar;
    private volatile WidgetSetStyle widgetSetStyle;

    /**
     * The constructor puts a MainDataStore here, and getEntitiesStreamOf treats any MainDataStore
     * as the store of entities that have none set.
     */
    private volatile RdbmsStore mainDataStore;
    private volatile List<DataStore> dataStores = new ArrayList<>();

    private volatile List<Repository> repositories = new ArrayList<>();
    private volatile String cubaGradlePluginVersion;
    private volatile String gradleVersion;

    private volatile PolymerProject polymerProject = new PolymerProject();
    /**
     * False for every newly constructed project, copies included; only setNew changes it.
     */
    private volatile boolean isNew = false;

    /**
     * Uses name as namespace too, so getNamespace returns the same text as getName until one of
     * them is changed.
     */
    public Project(String path, String name, AppLock appLock) {
        this(path, name, name, appLock);
    }

    /**
     * Starts with HSQL as the main database type and only the global module, so every module flag
     * stays false.
     */
    public Project(String path, String name, String namespace, AppLock appLock) {
        this(path, name, namespace, DbType.HSQL, Collections.singletonList("global"), appLock);
    }

    /**
     * Builds the module set from lowercase ids in moduleNames: "global" adds a module but sets no
     * flag, each other id adds a module and sets its flag, "web" maps to webClient and
     * "polymer-client" to polymerClient. Unknown ids are ignored and an empty list leaves modules
     * empty. Example: ["global", "core", "web"] gives Global, Core and Web modules with core and
     * webClient true and every other flag false.
     */
    public Project(String path, String name, String namespace, DbType dbmsDbType,
                   List<String> moduleNames, AppLock appLock) {
        this.appLock = appLock;
        // Created before path and name are assigned, so at that moment both are still null on this
        // object.
        this.files = new ProjectFiles(this);

        this.path = path;
        this.name = name;
        this.namespace = namespace;

        // No base projects are attached to these modules here; ownBaseProjects is still empty, and
        // processBaseProjects or toggleModule attach them later.
        if (moduleNames.contains("global")) {
            modules.add(new Module.Global(this));
        }
        if (moduleNames.contains("core")) {
            modules.add(new Module.Core(this));
            core = true;
        }
        if (moduleNames.contains("gui")) {
            modules.add(new Module.Gui(this));
            gui = true;
        }
        if (moduleNames.contains("web")) {
            modules.add(new Module.Web(this));
            webClient = true;
        }
        if (moduleNames.contains("portal")) {
            modules.add(new Module.Portal(this));
            portal = true;
        }
        if (moduleNames.contains("desktop")) {
            modules.add(new Module.Desktop(this));
            desktopClient = true;
        }
        if (moduleNames.contains("web-toolkit")) {
            modules.add(new Module.WebToolkit(this));
            webToolkit = true;
        }
        if (moduleNames.contains("web-themes")) {
            modules.add(new Module.WebThemes(this));
            webThemes = true;
        }
        if (moduleNames.contains("polymer-client")) {
            modules.add(new Module.PolymerClient(this));
            polymerClient = true;
        }

        // IDEA support is on by default while ideEclipse stays false.
        ideIdea = true;

        // The data store is created with a back reference to this project, then given DbProperties
        // built for dbmsDbType.
        mainDataStore = new MainDataStore(this);
        mainDataStore.setDbProperties(DbProperties.create(this, dbmsDbType));
    }

    /**
     * Returns the stored list itself; changes made by callers change the project.
     */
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
     * Falls back only on null; an empty namespace is returned as is.
     */
    public String getNamespace() {
        return namespace == null ? name : namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public ProjectFiles files() {
        return files;
    }

    public String getRootPackage() {
        return rootPackage;
    }

    /**
     * Recomputes rootPath only when the value changes; e.g. "com.example.app" gives rootPath
     * "com/example/app", and null clears both fields.
     */
    public void setRootPackage(String rootPackage) {
        if (!Objects.equals(rootPackage, this.rootPackage)) {
            this.rootPackage = rootPackage;
            this.rootPath = rootPackage == null ? null : rootPackage.replace(".", "/");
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
     * Main database settings live in the main data store; without a store, reads give null and
     * setMainDbProperties does nothing.
     */
    public DbProperties getMainDbProperties() {
        return mainDataStore == null ? null : mainDataStore.getDbProperties();
    }

    public void setMainDbProperties(DbProperties dbProperties) {
        if (mainDataStore != null)
            mainDataStore.setDbProperties(dbProperties);
    }

    /**
     * Same lookup as getCubaRepository, but fails with IllegalArgumentException listing the
     * repositories when none of them is a CubaRepository.
     */
    @IgnoreChanges
    @Nonnull
    public CubaRepository getCubaRepositoryNN() {
        CubaRepository cubaRepository = getCubaRepository();
        if (cubaRepository == null)
            throw new IllegalArgumentException("Cuba repository not found in " + repositories);
        return cubaRepository;
    }

    @Nullable
    public CubaRepository getCubaRepository() {
        return getCubaRepository(repositories);
    }

    @Nullable
    public static CubaRepository getCubaRepository(Collection<Repository> repositories) {
        return (CubaRepository) repositories.stream()
                .filter(repository -> repository instanceof CubaRepository)
                .findFirst()
                .orElse(null);
    }

    public boolean isCore() {
        return core;
    }

    /**
     * Every module setter has this shape: an unchanged value returns at once, so a module is never
     * added twice or removed for nothing; otherwise the flag is stored and toggleModule adds a
     * fresh module or removes the existing ones.
     */
    public void setCore(boolean core) {
        if (this.core == core) {
            return;
        }
        this.core = core;
        toggleModule(Module.Core.class, core, () -> new Module.Core(this));
    }

    public boolean isGui() {
        return gui;
    }

    public void setGui(boolean gui) {
        if (this.gui == gui) {
            return;
        }
        this.gui = gui;
        toggleModule(Module.Gui.class, gui, () -> new Module.Gui(this));
    }

    public boolean isWebClient() {
        return webClient;
    }

    public void setWebClient(boolean webClient) {
        if (this.webClient == webClient) {
            return;
        }
        this.webClient = webClient;
        toggleModule(Module.Web.class, webClient, () -> new Module.Web(this));
    }

    public boolean isDesktopClient() {
        return desktopClient;
    }

    public void setDesktopClient(boolean desktopClient) {
        if (this.desktopClient == desktopClient) {
            return;
        }
        this.desktopClient = desktopClient;
        toggleModule(Module.Desktop.class, desktopClient, () -> new Module.Desktop(this));
    }

    /**
     * True when any of gui, webClient or desktopClient is on; portal, polymerClient, webToolkit
     * and webThemes do not count.
     */
    public boolean isUi() {
        return gui || webClient || desktopClient;
    }

    public boolean isPortal() {
        return portal;
    }

    public void setPortal(boolean portal) {
        if (this.portal == portal) {
            return;
        }
        this.portal = portal;
        toggleModule(Module.Portal.class, portal, () -> new Module.Portal(this));
    }

    public boolean isWebToolkit() {
        return webToolkit;
    }

    public void setWebToolkit(boolean webToolkit) {
        if (this.webToolkit == webToolkit) {
            return;
        }
        this.webToolkit = webToolkit;
        toggleModule(Module.WebToolkit.class, webToolkit, () -> new Module.WebToolkit(this));
    }

    public List<Repository> getRepositories() {
        return repositories;
    }

    /**
     * The list is stored as given, not copied, and getCubaRepository searches whatever list is
     * current.
     */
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
        toggleModule(Module.WebThemes.class, webThemes, () -> new Module.WebThemes(this));
    }

    public boolean isPolymerClient() {
        return polymerClient;
    }

    public void setPolymerClient(boolean polymerClient) {
        if (this.polymerClient == polymerClient) {
            return;
        }

        this.polymerClient = polymerClient;
        toggleModule(Module.PolymerClient.class, polymerClient, () -> new Module.PolymerClient(this));
    }

    /**
     * On create, builds the module through the supplier and gives it each own base project before
     * adding it to modules, so a module switched on later sees the same base projects as the
     * others. On remove, removeIf with isInstance drops every module whose class is moduleClass or
     * a subclass of it.
     */
    private <T extends Module> void toggleModule(Class<T> moduleClass, boolean create, Supplier<T> moduleSupplier) {
        if (create) {
            T module = moduleSupplier.get();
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

    /**
     * Returns the backing list itself, so edits by callers change the project directly.
     */
    public List<Screen> getScreens() {
        return screens;
    }

    /**
     * Two checks: the very same instance already present makes this a no-op, while an equal but
     * distinct screen is removed and the new one appended, so the newer object ends up last.
     * List.remove drops only the first equal element.
     */
    public void addScreen(Screen screen) {
        if (screens.stream().anyMatch(s -> s == screen)) {
            return;
        }
        if (screens.contains(screen)) { // remove screen and add it to the end
            screens.remove(screen);
        }
        screens.add(screen);
    }

    /**
     * Returns the live set; removing a module through it leaves the matching flag unchanged.
     */
    public Set<Module> getModules() {
        return modules;
    }

    /**
     * Throws IllegalStateException instead of returning null when no module has exactly this
     * class.
     */
    public <T extends Module> T getModule(Class<T> moduleClass) {
        T module = getModuleOrNull(moduleClass);
        if (module != null) {
            return module;
        }
        throw new IllegalStateException("Cannot find module of class " + moduleClass.getName());
    }

    @Nullable
    public <T extends Module> T getModuleOrNull(Class<T> moduleClass) {
        // Matches by exact class, so a subclass instance is not found under its parent class,
        // unlike toggleModule which uses isInstance.
        for (Module module : modules) {
            if (module.getClass().equals(moduleClass)) {
                //noinspection unchecked
                return (T) module;
            }
        }
        return null;
    }

    public BaseProjectsGroup getBaseProjectsGroup() {
        return baseProjectsGroup;
    }

    public void setBaseProjectsGroup(BaseProjectsGroup group) {
        this.baseProjectsGroup = group;
    }

    /**
     * Keeps own and inherited base projects for which isGenerateDdlScripts answers true, in the
     * sorted order of allBaseProjects.
     */
    public List<BaseProject> allBaseProjectsNeededGenerateDbScripts() {
        return allBaseProjects().stream()
                .filter(this::isGenerateDdlScripts)
                .collect(Collectors.toList());
    }

    /**
     * The result starts true only when baseProject has a core module with no init script for the
     * main database type. Then the core db directory of every base project is scanned: a
     * subdirectory holding init, then the type id, then the base init file name for baseProject,
     * makes the answer false at once. A base project without a core module therefore yields false.
     */
    public boolean isGenerateDdlScripts(BaseProject baseProject) {
        boolean result = false;
        BaseModule.Core coreModule = baseProject.getModule(BaseModule.Core.class);
        // Needs main database properties to be present, since getType is called on them directly.
        DbType dbType = getMainDbProperties().getType();

        if (coreModule != null && !coreModule.containsIntiDbScript(dbType))
            result = true;

        for (BaseProject p : allBaseProjects()) {
            BaseModule.Core pCoreModule = p.getModule(BaseModule.Core.class);

            if (pCoreModule == null)
                continue;

            Path dbPath = pCoreModule.getDbPath();
            // Base projects whose db directory does not exist are skipped.
            if (!Files.exists(dbPath))
                continue;

            // The stream is closed by try-with-resources; an IOException while listing ends the
            // scan of that directory only, and the loop goes on with the next base project.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dbPath)) {
                for (Path child : stream) {
                    // Only direct subdirectories of the db path are looked into; plain files at
                    // its top level are ignored.
                    if (Files.isDirectory(child)) {
                        Path initTypePath = child.resolve("init").resolve(dbType.getId()).resolve(DdlLoader.getBaseInitFileName(baseProject.getName()));
                        if (Files.exists(initTypePath)) {
                            return false;
                        }
                    }
                }
            } catch (IOException ex) {
            }

        }

        return result;
    }

    /**
     * Starts with the own base projects, appends each transitive dependency not already present
     * (compared with equals), then sorts the whole list by BaseProject.compareTo, so own projects
     * are not guaranteed to come first. A new list is built on each call, and the FQN and name
     * lookups below call it every time.
     */
    public List<BaseProject> allBaseProjects() {
        List<BaseProject> result = new ArrayList<>();
        result.addAll(ownBaseProjects);

        for (BaseProject baseProject : ownBaseProjects) {
            for (BaseProject project : baseProject.allDependsOn()) {
                if (!result.contains(project)) {
                    result.add(project);
                }
            }
        }

        result.sort(BaseProject::compareTo);

        return result;
    }

    /**
     * Returns an unordered HashSet where duplicates collapse by equals, and an empty immutable set
     * for null input.
     */
    public static Set<BaseProject> allBaseProjects(@Nullable List<BaseProject> baseProjects) {
        if (baseProjects == null) {
            return Collections.emptySet();
        }
        Set<BaseProject> result = new HashSet<>();
        for (BaseProject baseProject : baseProjects) {
            result.add(baseProject);
            result.addAll(baseProject.allDependsOn());
        }
        return result;
    }

    /**
     * Depth-first search: true if ownBaseProject is a ComponentBaseProject declaring
     * dependentArtifactGroup, or if any dependency has that artifact group or itself depends on
     * it. Example: A depends on B and B on C with group "g"; for ("g", A) B's group fails,
     * recursion into B finds C and returns true. A project with no dependencies ends the recursion
     * with false.
     */
    public boolean isDependsOn(String dependentArtifactGroup, @Nullable BaseProject ownBaseProject) {
        if (ownBaseProject == null) {
            return false;
        }

        if (ownBaseProject instanceof ComponentBaseProject
                && ((ComponentBaseProject)ownBaseProject).getArtifactGroupDependsOn().contains(dependentArtifactGroup)) {
            return true;
        }

        for (BaseProject dependentProject : ownBaseProject.getDependsOn()) {
            if (Objects.equals(dependentArtifactGroup, dependentProject.getArtifactGroup())) {
                return true;
            }

            boolean dependsOn = isDependsOn(dependentArtifactGroup, dependentProject);
            if (dependsOn) {
                return true;
            }
        }
        return false;
    }

    public List<BaseProject> getOwnBaseProjects() {
        return ownBaseProjects;
    }

    /**
     * Neither clearing nor adding touches the modules; call processBaseProjects afterwards so each
     * module's base modules match the own list.
     */
    public void clearOwnBaseProjects() {
        ownBaseProjects.clear();
    }

    /**
     * An entry equal to one already present is ignored, so the list keeps first-insertion order
     * without duplicates.
     */
    public void addOwnBaseProject(BaseProject baseProject) {
        if (!ownBaseProjects.contains(baseProject)) {
            ownBaseProjects.add(baseProject);
        }
    }

    /**
     * includeDepends picks the sorted list with dependencies from allBaseProjects; otherwise only
     * the own list is filtered.
     */
    public List<ComponentBaseProject> getComponentBaseProjects(boolean includeDepends) {
        List<BaseProject> baseProjectsToFilter = includeDepends ? allBaseProjects() : getOwnBaseProjects();
        return baseProjectsToFilter.stream()
                .filter(baseProject -> baseProject instanceof ComponentBaseProject)
                .map(baseProject -> (ComponentBaseProject)baseProject)
                .collect(Collectors.toList());
    }

    /**
     * Searches own and inherited base projects for a CubaProject and throws IllegalStateException
     * when none exists.
     */
    @IgnoreChanges
    public CubaProject getCubaProject() {
        CubaProject cubaProject = getBaseProjectOrNull(CubaProject.class, true);
        if (cubaProject == null) {
            throw new IllegalStateException("com.telsaria.cuba component not found");
        }
        return cubaProject;
    }

    public <T extends BaseProject> T getBaseProject(Class<T> baseProjectClass, boolean includeDepends) {
        T baseProject = getBaseProjectOrNull(baseProjectClass, includeDepends);
        if (baseProject == null) {
            throw new IllegalStateException("Cannot find application component of class " + baseProjectClass.getName());
        }

        return baseProject;
    }

    /**
     * Returns the first project whose class is baseProjectClass or a subclass of it; with
     * includeDepends the order is that of the sorted allBaseProjects list, otherwise own insertion
     * order.
     */
    @Nullable
    public <T extends BaseProject> T getBaseProjectOrNull(Class<T> baseProjectClass, boolean includeDepends) {
        List<BaseProject> projects = includeDepends ? allBaseProjects() : ownBaseProjects;

        for (BaseProject baseProject : projects) {
            if (baseProjectClass.isAssignableFrom(baseProject.getClass())) {
                //noinspection unchecked
                return (T) baseProject;
            }
        }

        return null;
    }

    /**
     * Searches own and inherited base projects by artifact group; the cast to T is unchecked, so a
     * caller expecting the wrong type gets a ClassCastException at its own call site.
     */
    @Nullable
    public <T extends BaseProject> T getBaseProjectOrNull(String artifactGroup) {
        for (BaseProject baseProject : allBaseProjects()) {
            if (Objects.equals(artifactGroup, baseProject.getArtifactGroup())) {
                //noinspection unchecked
                return (T) baseProject;
            }
        }
        return null;
    }

    /**
     * Rebuilds each module's base modules: clears them all first, then adds every own base project
     * to every module.
     */
    public void processBaseProjects() {
        for (Module module : modules) {
            module.getBaseModules().clear();
        }
        for (BaseProject baseProject : ownBaseProjects) {
            for (Module module : modules) {
                module.addBaseProject(baseProject);
            }
        }
    }

    public List<Enum> getEnums() {
        return enums;
    }

    /**
     * Searches three places in turn: own enums, each base project's enums, then enums nested in
     * own entities. A second match anywhere throws IllegalStateException naming the first one
     * found; in the entity pass the loop stops after the first entity that holds the enum. A null
     * fqn gives null.
     */
    public Enum getEnum(String fqn) {
        if (fqn == null) {
            return null;
        }
        Enum found = null;
        for (Enum e : enums) {
            if (fqn.equals(e.getFqn())) {
                if (found == null)
                    found = e;
                else
                    throw new IllegalStateException("Ambiguous enum FQNs:" + found);
            }
        }
        for (BaseProject baseProject : allBaseProjects()) {
            Enum e = baseProject.getEnum(fqn);
            if (e != null) {
                if (found == null)
                    found = e;
                else
                    throw new IllegalStateException("Ambiguous enum FQNs:" + found);
            }
        }
        for (Entity entity : entities) {
            // Entities without nested enums are skipped before getNestedEnum is called.
            if (entity.getNestedEnums().isEmpty())
                continue;

            Enum e = entity.getNestedEnum(fqn);
            if (e == null)
                continue;

            if (found == null)
                found = e;
            else
                throw new IllegalStateException("Ambiguous enum FQNs:" + found);

            break;
        }
        return found;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public List<Entity> getEntitiesOf(DataStore dataStore) {
        return getEntitiesStreamOf(dataStore).collect(Collectors.toList());
    }

    /**
     * An entity matches when its store equals dataStore, or when one side is null and the other is
     * a MainDataStore. Example: an entity with no store is listed for the main store, and passing
     * null lists entities whose store is null or any MainDataStore.
     */
    public Stream<Entity> getEntitiesStreamOf(DataStore dataStore) {
        return entities.stream()
                .filter( e -> {
                    return Objects.equals(e.getDataStore(), dataStore)
                           || dataStore == null && e.getDataStore() instanceof MainDataStore
                           || e.getDataStore() == null && dataStore instanceof MainDataStore;
                });
    }

    public List<EntityListener> getEntityListeners() {
        return entityListeners;
    }

    /**
     * Collects matches into a HashSet so equal listeners count once; exactly one is returned, more
     * than one throws IllegalStateException, none gives null. Base projects are not searched.
     */
    @Nullable
    public EntityListener getEntityListener(String fqn) {
        if (fqn == null)
            return null;

        Set<EntityListener> found = new HashSet<>();
        for (EntityListener listener : entityListeners) {
            if (fqn.equals(listener.getFqn())) {
                found.add(listener);
            }
        }

        if (found.size() == 1)
            return found.iterator().next();
        else if (found.size() > 1)
            throw new IllegalStateException("Ambiguous entity listener FQNs:" + found);

        return null;
    }

    public List<TransactionListener> getTransactionListeners() {
        return transactionListeners;
    }

    /**
     * Same pattern as getEntityListener, over transactionListeners only.
     */
    @Nullable
    public TransactionListener getTransactionListener(String fqn) {
        if (fqn == null) {
            return null;
        }

        Set<TransactionListener> found = new HashSet<>();
        for (TransactionListener listener : transactionListeners) {
            if (fqn.equals(listener.getFqn())) {
                found.add(listener);
            }
        }

        if (found.size() == 1) {
            return found.iterator().next();
        } else if (found.size() > 1) {
            throw new IllegalStateException("Ambiguous transaction listener FQNs:" + found);
        }

        return null;
    }

    /**
     * Gathers matches from own entities and from each base project's getSuitableEntities(this);
     * equal entities from both sources collapse in the set, but two unequal ones with the same FQN
     * throw IllegalStateException.
     */
    @Nullable
    public Entity getEntity(String fqn) {
        if (fqn == null)
            return null;

        Set<Entity> found = new HashSet<>();
        for (Entity entity : entities) {
            if (fqn.equals(entity.getFqn())) {
                found.add(entity);
            }
        }

        for (BaseProject baseProject : allBaseProjects()) {
            for (Entity entity : baseProject.getSuitableEntities(this)) {
                if (fqn.equals(entity.getFqn())) {
                    found.add(entity);
                }
            }
        }

        if (found.size() == 1)
            return (Entity) found.toArray()[0];
        else if (found.size() > 1)
            throw new IllegalStateException("Ambiguous entity FQNs:" + found);

        return null;
    }

    /**
     * Null or empty id gives null; otherwise the first screen with that id in list order.
     */
    @Nullable
    public Screen getScreen(String id) {
        if (Strings.isNullOrEmpty(id)) {
            return null;
        }
        for (Screen screen : getScreens()) {
            if (id.equals(screen.getId())) {
                return screen;
            }
        }
        return null;
    }

    /**
     * Same search as getEntity but on the simple name, across own entities and the suitable
     * entities of every base project.
     */
    @Nullable
    public Entity getEntityByName(String name) {
        Set<Entity> found = new HashSet<>();
        for (Entity entity : entities) {
            if (name.equals(entity.getName())) {
                found.add(entity);
            }
        }

        for (BaseProject baseProject : allBaseProjects()) {
            for (Entity entity : baseProject.getSuitableEntities(this)) {
                if (name.equals(entity.getName())) {
                    found.add(entity);
                }
            }
        }

        if (found.size() == 1)
            return (Entity) found.toArray()[0];
        else if (found.size() > 1)
            throw new IllegalStateException("Ambiguous entity names:" + found);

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
     * Example: null, "" or "  " all yield "app"; any other value is returned unchanged.
     */
    public String getModulePrefix() {
        return StringUtils.isNotBlank(modulePrefix)
                ? modulePrefix
                : DEFAULT_MODULE_PREFIX;
    }

    /**
     * "" or "  " give "8080"; a value like " 9090 " is not blank and is returned untrimmed.
     */
    public String getTomcatPort() {
        return StringUtils.isBlank(tomcatPort)
                ? DEFAULT_TOMCAT_PORT
                : tomcatPort;
    }

    public void setTomcatPort(String tomcatPort) {
        this.tomcatPort = tomcatPort;
    }

    public String getTomcatShutdownPort() {
        return StringUtils.isBlank(tomcatShutdownPort)
                ? DEFAULT_TOMCAT_SHUTDOWN_PORT
                : tomcatShutdownPort;
    }

    public void setTomcatShutdownPort(String tomcatShutdownPort) {
        this.tomcatShutdownPort = tomcatShutdownPort;
    }

    public String getTomcatDebugPort() {
        return StringUtils.isBlank(tomcatDebugPort)
                ? DEFAULT_TOMCAT_DEBUG_PORT
                : tomcatDebugPort;
    }

    public void setTomcatDebugPort(String tomcatDebugPort) {
        this.tomcatDebugPort = tomcatDebugPort;
    }

    public String getTomcatAjpPort() {
        return StringUtils.isBlank(tomcatAjpPort)
                ? DEFAULT_TOMCAT_AJP_PORT
                : tomcatAjpPort;
    }

    public void setTomcatAjpPort(String tomcatAjpPort) {
        this.tomcatAjpPort = tomcatAjpPort;
    }

    public boolean isGroovySupport() {
        return groovySupport;
    }

    /**
     * GROOVY when groovySupport is on, JAVA otherwise.
     */
    public SourceType getDefaultSourceType() {
        return groovySupport ? SourceType.GROOVY : SourceType.JAVA;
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

    public List<View> getViews(boolean onlyViewFromProjectViewConfig) {
        return getViews(onlyViewFromProjectViewConfig, false);
    }

    /**
     * Views of own entities are filtered only by the system flag. Views of base project entities
     * are also dropped, when onlyViewFromProjectViewConfig is set, if their view config is not
     * among those the project's modules report through getViewConfigForProjectModule.
     */
    public List<View> getViews(boolean onlyViewFromProjectViewConfig, boolean includeSystem) {
        List<View> views = new ArrayList<>();
        for (Entity entity : entities) {
            for (View view : entity.getViews()) {
                if (view.isSystem() && !includeSystem) {
                    continue;
                }
                views.add(view);
            }
        }

        List<ViewConfig> projectViewConfigs = new ArrayList<>();
        // Collected once per call from every module, before the base project loop checks against
        // it.
        getModules().forEach(m -> projectViewConfigs.addAll(m.getViewConfigForProjectModule()));

        for (BaseProject baseProject : allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getAllEntities()) {
                for (View view : baseEntity.getViews()) {
                    if (view.isSystem() && !includeSystem) {
                        continue;
                    }
                    if (onlyViewFromProjectViewConfig && !projectViewConfigs.contains(view.getViewConfig())) {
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
     * Compares with Objects.equals, so a null config selects the services that have none.
     */
    public List<RestService> getRestServices(RestServiceConfig restServiceConfig) {
        return restServices.stream()
                .filter(service -> Objects.equals(service.getRestServiceConfig(), restServiceConfig))
                .collect(Collectors.toList());
    }

    public List<RestQuery> getRestQueries(RestQueryConfig restQueryConfig) {
        return restQueries.stream()
                .filter(query -> Objects.equals(query.getRestQueryConfig(), restQueryConfig))
                .collect(Collectors.toList());
    }

    /**
     * Returns the first service matching both name and config; the same name under another config
     * does not match.
     */
    @Nullable
    public RestService getRestService(RestServiceConfig restServiceConfig, String serviceName) {
        for (RestService restService : restServices) {
            if (Objects.equals(restService.getName(), serviceName) &&
                    Objects.equals(restService.getRestServiceConfig(), restServiceConfig)) {
                return restService;
            }
        }
        return null;
    }

    /**
     * Returns the first query matching both name and entity, or null.
     */
    @Nullable
    public RestQuery getRestQuery(String queryName, Entity entity) {
        for (RestQuery restQuery : restQueries) {
            if (Objects.equals(restQuery.getName(), queryName) &&
                    Objects.equals(restQuery.getEntity(), entity)) {
                return restQuery;
            }
        }
        return null;
    }

    public List<Service> getServices() {
        return services;
    }

    /**
     * Returns the first service with that name in list order; a null name gives null.
     */
    public Service getService(String name) {
        if (name == null) {
            return null;
        }
        for (Service service : services) {
            if (name.equals(service.getName()))
                return service;
        }
        return null;
    }

    public ListMultimap<String, SettingsValue> getSettings() {
        return settings;
    }

    /**
     * Returns the first value stored under key, or null; ArrayListMultimap.get gives an empty
     * list, not null, for a missing key.
     */
    @Nullable
    public String getSettingsValue(String key) {
        List<SettingsValue> values = settings.get(key);
        if (values.isEmpty()) {
            return null;
        }
        return values.get(0).getValue();
    }

    /**
     * The default applies only when no value is stored; a stored empty string is returned as is.
     */
    public String getSettingsValue(String key, String defaultValue) {
        String value = getSettingsValue(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns a lazy Lists.transform view over the multimap's list for key, so later changes to
     * that key's values show through it; a key with no values gives an immutable empty list that
     * does not.
     */
    public List<String> getSettingsList(String key) {
        List<SettingsValue> values = settings.get(key);
        if (values.isEmpty()) {
            return Collections.emptyList();
        }
        return Lists.transform(values, new Function<SettingsValue, String>() {
            @Override
            @Nullable
            public String apply(@Nullable SettingsValue input) {
                return input == null ? null : input.getValue();
            }
        });
    }

    /**
     * Replaces all values for key with a single new one; a null value removes the key entirely.
     */
    public void setSettingsValue(String key, @Nullable String value, SettingsType settingsType) {
        settings.removeAll(key);
        if (value != null) {
            settings.put(key, new SettingsValue(value, settingsType));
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
     * True only when a jelastic object is set and its login is not blank.
     */
    public boolean isCloud() {
        return jelastic != null && StringUtils.isNotBlank(jelastic.getLogin());
    }

    @Nullable
    public WarBuild getWarBuild() {
        return warBuild;
    }

    public void setWarBuild(WarBuild warBuild) {
        this.warBuild = warBuild;
    }

    /**
     * True whenever warBuild is set; nothing inside it is checked.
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

    public boolean hasUberJar() {
        return uberJar != null;
    }

    public WidgetSetStyle getWidgetSetStyle() {
        return widgetSetStyle;
    }

    public void setWidgetSetStyle(WidgetSetStyle widgetSetStyle) {
        this.widgetSetStyle = widgetSetStyle;
    }

    public RdbmsStore getMainDataStore() {
        return mainDataStore;
    }

    /**
     * Setting null makes getMainDbProperties return null and setMainDbProperties do nothing.
     */
    public void setMainDataStore(RdbmsStore mainDataStore) {
        this.mainDataStore = mainDataStore;
    }

    /**
     * Checks own and inherited base projects by name against a fixed list of six names; any single
     * match is enough.
     */
    public boolean isPremiumBaseProjectsAdded() {
        return allBaseProjects().stream()
                .anyMatch(baseProject -> Arrays.asList("reports", "fts", "charts", "bpm", "ccpayments",
                        "workflow").contains(baseProject.getName()));
    }

    public List<DataStore> getDataStores() {
        return dataStores;
    }

    /**
     * Builds a lightweight copy through the four-argument constructor, so it has only the global
     * module and an HSQL main database whatever the source has. It copies the root package, a new
     * list holding the same repository objects, and a new SettingsValue for each settings entry;
     * every other field keeps its constructor default.
     */
    public static Project simpleCopyFrom(Project other) {
        // getNamespace is passed, so a null namespace in the source becomes the source's name in
        // the copy.
        Project copyProject = new Project(other.getPath(), other.getName(), other.getNamespace(), other.getAppLock());
        copyProject.setRootPackage(other.getRootPackage());
        copyProject.setRepositories(new ArrayList<>(other.getRepositories()));

        for (Map.Entry<String, SettingsValue> entry : other.getSettings().entries()) {
            copyProject.getSettings().put(entry.getKey(), new SettingsValue(entry.getValue().getValue(), entry.getValue().getType()));
        }

        return copyProject;
    }

    public void setCubaGradlePluginVersion(String cubaGradlePluginVersion) {
        this.cubaGradlePluginVersion = cubaGradlePluginVersion;
    }

    public String getCubaGradlePluginVersion() {
        return cubaGradlePluginVersion;
    }

    /**
     * Falls back to the fixed "4.3.1" when gradleVersion is null, empty or whitespace.
     */
    public String getGradleVersion() {
        return StringUtils.isNotBlank(gradleVersion)
                ? gradleVersion
                : "4.3.1";
    }

    public void setGradleVersion(String gradleVersion) {
        this.gradleVersion = gradleVersion;
    }

    public PolymerProject getPolymerProject() {
        return polymerProject;
    }

    @IgnoreChanges
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }
}
