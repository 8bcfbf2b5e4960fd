/*
 * Holds the in-memory model of one project: its identity and build settings, the application
 * modules, the entities, enums, screens, listeners, services and REST definitions, data stores,
 * repositories and key-value settings, and the base projects it builds on. Module presence is
 * recorded twice, as boolean flags and as module objects in a set, and the constructor and each
 * flag setter update both together. Many lookups combine the project's own lists with those of
 * every base project from getAllProjects, which adds transitive dependencies and sorts them.
 * Several lookups throw when a name or FQN matches more than one element. copyProject builds a new
 * instance that carries only identity, root package, repositories and settings.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.BackendServices;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.m.SettingEntry;
import com.telsaria.studio.backend.m.SettingScope;
import com.telsaria.studio.common.model.b.MethodAnnotation;
import com.telsaria.studio.common.model.base.BaseCoreModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectEntity;
import com.telsaria.studio.common.model.base.BaseProjectGroup;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.CustomProject;
import com.telsaria.studio.common.model.deploy.DeployProfile;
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
     * Property name strings that mostly match the field names below, exposed for code that
     * addresses project properties by name.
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

    public static final String UNKNOWN = "<unknown>";

    public static final String APP = "app";

    /**
     * Fallback port values returned by the matching port getters whenever the stored value is
     * null, empty or whitespace only.
     */
    public static final String DEFAULT_TOMCAT_PORT = "8080";
    public static final String DEFAULT_TOMCAT_SHUTDOWN_PORT = "8005";
    public static final String DEFAULT_TOMCAT_DEBUG_PORT = "8787";
    public static final String DEFAULT_TOMCAT_AJP_PORT = "8009";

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
    public static final String SEPARATELY_DROP_SCRIPT = "separatelyDropScript";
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
     * Supplied by the constructor and never replaced; the class only stores it, returns it and
     * hands it on in copyProject.
     */
    private final BackendServices appLock;

    /**
     * Every field is volatile, so a write of a new reference or value is seen by other threads;
     * the lists, set and multimap behind those references are ordinary unsynchronized collections.
     */
    private volatile String name;
    private final String path;
    private volatile String namespace;
    private volatile String rootPackage;
    /**
     * Derived value, written only by setRootPackage; it is the root package with dots replaced by
     * slashes, or null.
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
     * These flags mirror whether a module of the matching class is present in modules; the
     * constructor and the setters below change the flag and the set together.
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

    private volatile VcsSettings vcs;

    private volatile List<Screen> screens = new ArrayList<>();

    /**
     * Holds at most one module per module class when changed only through the constructor and
     * setters, because each setter returns early when its flag already has the requested value.
     */
    private volatile Set<AbstractModule> modules = new HashSet<>();

    private volatile List<Entity> entities = new ArrayList<>();
    private volatile List<EntityListener> entityListeners = new ArrayList<>();
    private volatile List<TransactionListener> transactionListeners = new ArrayList<>();
    private volatile List<Enum> enums = new ArrayList<>();

    private volatile List<BeanDefinition> services = new ArrayList<>();

    private volatile List<RestService> restServices = new ArrayList<>();
    private volatile List<QueryConfig> restQueries = new ArrayList<>();

    private volatile BaseProjectGroup baseProjectsGroup;
    /**
     * The project's direct base projects; getAllProjects extends this list with their transitive
     * dependencies, and module base modules are built from it.
     */
    private volatile List<BaseProject> ownBaseProjects = new ArrayList<>();

    private final ProjectPaths projectHelper;

    /**
     * Maps a setting key to its entries; putSetting keeps at most one entry per key, and
     * getSetting reads only the first entry.
     */
    private volatile ListMultimap<String, SettingEntry> settings = ArrayListMultimap.create();

    private volatile String modulePrefix;

    private volatile boolean mavenLocal;

    private volatile String tomcatPort;
    private volatile String tomcatShutdownPort;
    private volatile String tomcatDebugPort;
    private volatile String tomcatAjpPort;

    private volatile boolean groovySupport;

    private volatile boolean includeRestForWeb;

    private volatile DeployProfile jelastic;

    private volatile WarSettings warBuild;

    private volatile ApplicationConfig uberJar;

    private volatile CodeStyle widgetSetStyle;

    /**
     * Created by the constructor as a MainDatabaseStore with properties for the chosen database
     * type; getMainDbProperties and setMainDbProperties go through it.
     */
    private volatile RdbmsStore mainDataStore;

    private volatile List<DataStore> dataStores = new ArrayList<>();

    private volatile List<ConnectionInfo> repositories = new ArrayList<>();

    private volatile String cubaGradlePluginVersion;
    private volatile String gradleVersion;

    /**
     * Starts as a fresh instance for every project and has no setter, so callers change it in
     * place.
     */
    private volatile PolymerProject polymerProject = new PolymerProject();

    private volatile boolean newProject = false;

    /**
     * Uses the name as the namespace and then takes the defaults of the four-argument constructor.
     */
    public Project(String path, String name, BackendServices appLock) {
        this(path, name, name, appLock);
    }

    /**
     * Uses HSQLDB as the database type and "global" as the only module id, so the new project has
     * just a GlobalModule and all module flags false.
     */
    public Project(String path, String name, String namespace, BackendServices appLock) {
        this(path, name, namespace, DatabaseType.HSQLDB, Collections.singletonList("global"), appLock);
    }

    /**
     * Builds the module set from string ids: "global", "core", "gui", "web", "portal", "desktop",
     * "web-toolkit", "web-themes" and "polymer-client"; any other id is ignored. For example, the
     * list ["global", "web"] yields a GlobalModule and a WebModule and sets only webClient to
     * true. The ProjectPaths helper receives this instance before path, name and namespace are
     * assigned.
     */
    public Project(String path, String name, String namespace, DatabaseType dbmsType, List<String> modules, BackendServices appLock) {
        this.appLock = appLock;
        this.projectHelper = new ProjectPaths(this);
        this.path = path;
        this.name = name;
        this.namespace = namespace;
        // Modules created here collect no base modules, because ownBaseProjects is still empty;
        // updateModules or updateModule fills them later.
        if (modules.contains("global")) {
            this.modules.add(new GlobalModule(this));
        }
        if (modules.contains("core")) {
            this.modules.add(new CoreModule(this));
            this.core = true;
        }
        if (modules.contains("gui")) {
            this.modules.add(new GuiModule(this));
            this.gui = true;
        }
        if (modules.contains("web")) {
            this.modules.add(new WebModule(this));
            this.webClient = true;
        }
        if (modules.contains("portal")) {
            this.modules.add(new PortalModule(this));
            this.portal = true;
        }
        if (modules.contains("desktop")) {
            this.modules.add(new DesktopModule(this));
            this.desktopClient = true;
        }
        if (modules.contains("web-toolkit")) {
            this.modules.add(new WebToolkitModule(this));
            this.webToolkit = true;
        }
        if (modules.contains("web-themes")) {
            this.modules.add(new WebThemesModule(this));
            this.webThemes = true;
        }
        if (modules.contains("polymer-client")) {
            this.modules.add(new PolymerClientModule(this));
            this.polymerClient = true;
        }

        // A new project targets the IDEA IDE by default and not Eclipse.
        this.ideIdea = true;
        // The store must exist before its properties are set, because DbProperties.create receives
        // this project and the result is stored on the store.
        this.mainDataStore = new MainDatabaseStore(this);
        this.mainDataStore.setDbProperties(DbProperties.create(this, dbmsType));
    }

    public List<DbProperties> getAdditionalDb() {
        return additionalDb;
    }

    public void setAdditionalDb(List<DbProperties> additionalDb) {
        this.additionalDb = additionalDb;
    }

    public BackendServices getAppLock() {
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

    public String getNamespace() {
        // Falls back to the project name when no namespace is set; for example, a project named
        // "sales" with a null namespace reports "sales".
        return namespace == null ? name : namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public ProjectPaths getProjectHelper() {
        return projectHelper;
    }

    public String getRootPackage() {
        return rootPackage;
    }

    public void setRootPackage(String rootPackage) {
        // Recomputes rootPath only when the value changes; for example, "com.example.app" gives
        // the root path "com/example/app", and null clears both values.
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

    public DbProperties getMainDbProperties() {
        // Returns null when no main data store is set; hasDatabaseConflict calls getType on this
        // result without a null check.
        return mainDataStore == null ? null : mainDataStore.getDbProperties();
    }

    public void setMainDbProperties(DbProperties mainDbProperties) {
        // Setting properties while no main data store exists does nothing, and the value is not
        // kept anywhere.
        if (mainDataStore != null) {
            mainDataStore.setDbProperties(mainDbProperties);
        }
    }

    @MethodAnnotation
    @Nonnull
    public CredentialedConnection getCubaRepositoryNN() {
        // Same search as getCubaRepository, but an absent repository becomes an
        // IllegalArgumentException whose message lists all repositories.
        CredentialedConnection credentialedConnection = getCubaRepository();
        if (credentialedConnection == null) {
            throw new IllegalArgumentException("Cuba repository not found in " + repositories);
        }
        return credentialedConnection;
    }

    @Nullable
    public CredentialedConnection getCubaRepository() {
        return findCubaRepository(repositories);
    }

    @Nullable
    public static CredentialedConnection findCubaRepository(Collection<ConnectionInfo> repositories) {
        // Picks the first element in the collection's iteration order that is a
        // CredentialedConnection and returns null when none is. For example, a list holding a
        // plain ConnectionInfo and then two credentialed connections yields the first credentialed
        // one.
        return repositories.stream()
                .filter(it -> it instanceof CredentialedConnection)
                .findFirst()
                .map(it -> (CredentialedConnection) it)
                .orElse(null);
    }

    public boolean isCore() {
        return core;
    }

    public void setCore(boolean core) {
        // Early return keeps a second CoreModule out of the set and skips needless removal; each
        // module setter below follows the same pattern.
        if (this.core == core) {
            return;
        }
        this.core = core;
        updateModule(CoreModule.class, core, () -> new CoreModule(this));
    }

    public boolean isGui() {
        return gui;
    }

    public void setGui(boolean gui) {
        if (this.gui == gui) {
            return;
        }
        this.gui = gui;
        updateModule(GuiModule.class, gui, () -> new GuiModule(this));
    }

    public boolean isWebClient() {
        return webClient;
    }

    public void setWebClient(boolean webClient) {
        if (this.webClient == webClient) {
            return;
        }
        this.webClient = webClient;
        updateModule(WebModule.class, webClient, () -> new WebModule(this));
    }

    public boolean isDesktopClient() {
        return desktopClient;
    }

    public void setDesktopClient(boolean desktopClient) {
        if (this.desktopClient == desktopClient) {
            return;
        }
        this.desktopClient = desktopClient;
        updateModule(DesktopModule.class, desktopClient, () -> new DesktopModule(this));
    }

    public boolean isUi() {
        // True when any one of the gui, web client or desktop client flags is set; portal, polymer
        // and the web toolkit or theme flags do not count.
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
        updateModule(PortalModule.class, portal, () -> new PortalModule(this));
    }

    public boolean isWebToolkit() {
        return webToolkit;
    }

    public void setWebToolkit(boolean webToolkit) {
        if (this.webToolkit == webToolkit) {
            return;
        }
        this.webToolkit = webToolkit;
        updateModule(WebToolkitModule.class, webToolkit, () -> new WebToolkitModule(this));
    }

    public List<ConnectionInfo> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<ConnectionInfo> repositories) {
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
        updateModule(WebThemesModule.class, webThemes, () -> new WebThemesModule(this));
    }

    public boolean isPolymerClient() {
        return polymerClient;
    }

    public void setPolymerClient(boolean polymerClient) {
        if (this.polymerClient == polymerClient) {
            return;
        }
        this.polymerClient = polymerClient;
        updateModule(PolymerClientModule.class, polymerClient, () -> new PolymerClientModule(this));
    }

    /**
     * Adds or removes one kind of module. A new module first collects base modules from each own
     * base project, so it matches modules rebuilt by updateModules. Removal uses isInstance, so
     * subclasses of the class are removed as well, while findModule matches only the exact class.
     */
    private <T extends AbstractModule> void updateModule(Class<T> clazz, boolean define, Supplier<T> supplier) {
        if (define) {
            AbstractModule module = supplier.get();
            ownBaseProjects.forEach(module::collectBaseModules);
            modules.add(module);

        } else {
            modules.removeIf(clazz::isInstance);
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

    public VcsSettings getVcs() {
        return vcs;
    }

    public void setVcs(VcsSettings vcs) {
        this.vcs = vcs;
    }

    public List<Screen> getScreens() {
        return screens;
    }

    public void addScreen(Screen screen) {
        // The same instance is already registered
        if (screens.stream().anyMatch(it -> it == screen) ) {
            return;
        }

        if (screens.contains(screen)) {
            // List.remove(Object) drops only the first equal element, so any further equal screens
            // remain.
            screens.remove(screen);
        }
        screens.add(screen);
    }

    public Set<AbstractModule> getModules() {
        return modules;
    }

    /**
     * Like findModule but throws IllegalStateException instead of returning null.
     */
    public <T extends AbstractModule> T getModule(Class<T> clazz) {
        T module = findModule(clazz);
        if (module != null) {
            return module;
        }
        throw new IllegalStateException("Cannot find module of class " + clazz.getName());
    }

    @Nullable
    public <T extends AbstractModule> T findModule(Class<T> clazz) {
        for (AbstractModule module : modules) {
            // Matches the exact runtime class, so a subclass of the requested module class is not
            // found.
            if (module.getClass().equals(clazz)) {
                return (T) module;
            }
        }
        return null;
    }

    public BaseProjectGroup getBaseProjectsGroup() {
        return baseProjectsGroup;
    }

    public void setBaseProjectsGroup(BaseProjectGroup baseProjectsGroup) {
        this.baseProjectsGroup = baseProjectsGroup;
    }

    public List<BaseProject> getConflictingProjects() {
        // Keeps each project from getAllProjects for which hasDatabaseConflict reports true, in
        // the sorted order of that list.
        return getAllProjects().stream()
                .filter(this::hasDatabaseConflict)
                .collect(Collectors.toList());
    }

    /**
     * Requires main database properties to be present. A base project conflicts when it has a
     * BaseCoreModule without init scripts for the main database type. Any project that provides
     * init scripts for it clears the conflict.
     */
    public boolean hasDatabaseConflict(BaseProject baseProject) {
        boolean hasConflict = false;

        BaseCoreModule baseCore = baseProject.getModule(BaseCoreModule.class);
        DatabaseType dbmsType = getMainDbProperties().getType();
        if (baseCore != null && !baseCore.hasInitScripts(dbmsType)) {
            hasConflict = true;
        }

        // Init scripts for this component found in any other component resolve the conflict
        for (BaseProject someProject : getAllProjects()) {
            BaseCoreModule someCore = someProject.getModule(BaseCoreModule.class);
            if (someCore == null) {
                continue;
            }
            Path dbPath = someCore.getDbPath();
            if (!Files.exists(dbPath)) {
                continue;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dbPath)) {
                for (Path path : stream) {
                    if (Files.isDirectory(path)) {
                        Path initPath = path.resolve("init").resolve(dbmsType.getId()).resolve(DdlLoader.toDirectoryName(baseProject.getName()));
                        if (Files.exists(initPath)) {
                            return false;
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }

        return hasConflict;
    }

    public List<BaseProject> getAllProjects() {
        // Own base projects come first, then every transitive dependency not already present;
        // contains uses equals, so equal projects appear once, and the result is built with
        // repeated linear scans.
        List<BaseProject> result = new ArrayList<>();
        result.addAll(ownBaseProjects);
        for (BaseProject ambp : ownBaseProjects) {
            for (BaseProject baseProject : ambp.getAllDependencies()) {
                if (!result.contains(baseProject)) {
                    result.add(baseProject);
                }
            }
        }
        // Final order comes from BaseProject.compareDependency, so callers that take the first
        // match, such as findComponent with all set to true, depend on this order.
        result.sort(BaseProject::compareDependency);
        return result;
    }

    /**
     * Flattens the given projects and all their dependencies into one unordered set; a null
     * argument gives an empty immutable set.
     */
    public static Set<BaseProject> collectDependencies(@Nullable List<BaseProject> baseProjects) {
        if (baseProjects == null) {
            return Collections.emptySet();
        }
        Set<BaseProject> result = new HashSet<>();
        for (BaseProject baseProject : baseProjects) {
            result.add(baseProject);
            result.addAll(baseProject.getAllDependencies());
        }
        return result;
    }

    /**
     * Returns true when the project is a CustomProject that lists the artifact group directly, or
     * when any dependency has that artifact group or depends on it in turn. For example, with A
     * depending on B and B depending on C of group "g", the call for "g" and A checks B, finds no
     * match, recurses into B and matches C.
     */
    public boolean dependsOnArtifact(String artifact, @Nullable BaseProject baseProject) {
        if (baseProject == null) {
            return false;
        }

        if (baseProject instanceof CustomProject && ((CustomProject) baseProject).getArtifactGroupDependsOn().contains(artifact)) {
            return true;
        }

        for (BaseProject dep : baseProject.getDependsOn()) {
            if (Objects.equals(artifact, dep.getArtifactGroup())) {
                return true;
            }
            if (dependsOnArtifact(artifact, dep)) {
                return true;
            }
        }
        return false;
    }

    public List<BaseProject> getOwnBaseProjects() {
        return ownBaseProjects;
    }

    /**
     * Does not touch the modules; their base modules stay as they were until updateModules is
     * called.
     */
    public void clearOwnBaseProjects() {
        ownBaseProjects.clear();
    }

    public void addOwnBaseProject(BaseProject baseProject) {
        // Duplicates are detected with equals; as with clearing, module base modules are not
        // refreshed here.
        if (!ownBaseProjects.contains(baseProject)) {
            ownBaseProjects.add(baseProject);
        }
    }

    public List<CustomProject> getCustomProjects(boolean includeDependencies) {
        // With includeDependencies the search covers getAllProjects in its sorted order; without
        // it, only the own base projects in insertion order.
        return (includeDependencies ? getAllProjects() : getOwnBaseProjects()).stream()
                .filter(it -> it instanceof CustomProject)
                .map(it -> (CustomProject) it)
                .collect(Collectors.toList());
    }

    @MethodAnnotation
    public CubaProject getCubaProject() {
        // Searches dependencies too, and a subclass of CubaProject also matches.
        CubaProject component = findComponent(CubaProject.class, true);
        if (component == null) {
            throw new IllegalStateException("com.telsaria.cuba component not found");
        }
        return component;
    }

    /**
     * Like findComponent but throws IllegalStateException instead of returning null.
     */
    public <T extends BaseProject> T getComponent(Class<T> clazz, boolean all) {
        T component = findComponent(clazz, all);
        if (component != null) {
            return component;
        }
        throw new IllegalStateException("Cannot find application component of class " + clazz.getName());
    }

    @Nullable
    public <T extends BaseProject> T findComponent(Class<T> clazz, boolean all) {
        for (BaseProject baseProject : all ? getAllProjects() : ownBaseProjects) {
            // Uses isAssignableFrom, so a subclass of the requested class matches, and the first
            // match in list order is returned.
            if (clazz.isAssignableFrom(baseProject.getClass())) {
                return (T) baseProject;
            }
        }
        return null;
    }

    @Nullable
    public <T extends BaseProject> T findProjectByArtifactGroup(String artifactGroup) {
        for (BaseProject baseProject : getAllProjects()) {
            if (Objects.equals(artifactGroup, baseProject.getArtifactGroup())) {
                return (T) baseProject;
            }
        }
        return null;
    }

    public void updateModules() {
        // Rebuilds every module's base modules from scratch: clears them all, then lets each
        // module collect from each own base project in list order.
        for (AbstractModule module : modules) {
            module.getBaseModules().clear();
        }
        for (BaseProject baseProject : ownBaseProjects) {
            for (AbstractModule module : modules) {
                module.collectBaseModules(baseProject);
            }
        }
    }

    public List<Enum> getEnums() {
        return enums;
    }

    /**
     * Collects matches from three sources: the project's own enums, every base project, and enums
     * nested in the project's own entities. Any second match in any source throws
     * IllegalStateException, and the message names the first match found. A null FQN returns null.
     */
    public Enum findEnum(String fqn) {
        if (fqn == null) {
            return null;
        }
        Enum result = null;
        for (Enum anEnum: enums) {
            if (fqn.equals(anEnum.getFqn())) {
                if (result == null) {
                    result = anEnum;
                } else {
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);
                }
            }
        }

        for (BaseProject baseProject : getAllProjects()) {
            Enum e = baseProject.findEnumByFqn(fqn);
            if (e != null) {
                if (result == null) {
                    result = e;
                } else {
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);
                }
            }
        }

        // Try to find in nested enums
        for (Entity entity : entities) {
            if (entity.getNestedEnums().isEmpty()) {
                continue;
            }
            Enum e = entity.findNestedEnum(fqn);
            if (e != null) {
                if (result == null) {
                    result = e;
                } else {
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);
                }
                // Ends the nested-enum loop after the first match, so further entities are not
                // checked for a duplicate once one has been found.
                break;
            }
        }
        return result;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public List<Entity> getEntitiesByDataStore(DataStore dataStore) {
        return streamEntitiesByDataStore(dataStore).collect(Collectors.toList());
    }

    public Stream<Entity> streamEntitiesByDataStore(DataStore dataStore) {
        // Treats a null data store and a MainDatabaseStore as the same store in both directions.
        // For example, asking for null also returns entities whose store is a MainDatabaseStore,
        // and asking for a MainDatabaseStore also returns entities with no store.
        return entities.stream()
                .filter(it -> Objects.equals(it.getDataStore(), dataStore)
                        || (dataStore == null && it.getDataStore() instanceof MainDatabaseStore)
                        || (it.getDataStore() == null && dataStore instanceof MainDatabaseStore));
    }

    public List<EntityListener> getEntityListeners() {
        return entityListeners;
    }

    public @Nullable EntityListener findEntityListener(String fqn) {
        if (fqn == null) {
            return null;
        }
        // Matches go into a HashSet, so equal listeners count once and only distinct matches make
        // the lookup ambiguous; findTransactionListener works the same way.
        Set<EntityListener> result = new HashSet<>();
        for (EntityListener el : entityListeners) {
            if (fqn.equals(el.getFqn())) {
                result.add(el);
            }
        }
        if (result.size() == 1) {
            return result.iterator().next();
        }
        if (result.size() > 1) {
            throw new IllegalStateException("Ambiguous entity listener FQNs:" + result);
        }
        return null;
    }

    public List<TransactionListener> getTransactionListeners() {
        return transactionListeners;
    }

    public @Nullable TransactionListener findTransactionListener(String fqn) {
        if (fqn == null) {
            return null;
        }
        Set<TransactionListener> result = new HashSet<>();
        for (TransactionListener tl : transactionListeners) {
            if (fqn.equals(tl.getFqn())) {
                result.add(tl);
            }
        }
        if (result.size() == 1) {
            return result.iterator().next();
        }
        if (result.size() > 1) {
            throw new IllegalStateException("Ambiguous transaction listener FQNs:" + result);
        }
        return null;
    }

    /**
     * Searches the project's own entities and the entities each base project returns from
     * getEntitiesForDataStores for this project. More than one distinct match throws, one match is
     * returned and none gives null.
     */
    public @Nullable Entity findEntityByFqn(String fqn) {
        if (fqn == null) {
            return null;
        }
        Set<Entity> result = new HashSet<>();
        for (Entity entity : entities) {
            if (fqn.equals(entity.getFqn())) {
                result.add(entity);
            }
        }
        for (BaseProject project : getAllProjects()) {
            for (Entity e : project.getEntitiesForDataStores(this)) {
                if (fqn.equals(e.getFqn())) {
                    result.add(e);
                }
            }
        }
        if (result.size() == 1) {
            return (Entity) result.toArray()[0];
        }
        if (result.size() > 1) {
            throw new IllegalStateException("Ambiguous entity FQNs:" + result);
        }
        return  null;
    }

    public @Nullable Screen findScreen(String id) {
        // A null or empty id returns null; otherwise the first screen with that id wins, and
        // duplicate ids are not reported.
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
     * Same search and ambiguity rule as findEntityByFqn but by simple name; the name must not be
     * null, since name.equals would throw a NullPointerException.
     */
    public @Nullable Entity findEntityByName(String name) {
        Set<Entity> result = new HashSet<>();
        for (Entity entity : entities) {
            if (name.equals(entity.getName())) {
                result.add(entity);
            }
        }
        for (BaseProject project : getAllProjects()) {
            for (Entity e : project.getEntitiesForDataStores(this)) {
                if (name.equals(e.getName())) {
                    result.add(e);
                }
            }
        }
        if (result.size() == 1) {
            return (Entity) result.toArray()[0];
        }
        if (result.size() > 1) {
            throw new IllegalStateException("Ambiguous entity names:" + result);
        }
        return  null;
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

    public String getModulePrefix() {
        // A blank prefix, including one of only whitespace, falls back to "app".
        if (StringUtils.isNotBlank(modulePrefix)) {
            return modulePrefix;
        }
        return "app";
    }

    public String getTomcatPort() {
        // For example, a stored value of "  " or null reports "8080", while "9090" is returned as
        // stored; the other port getters use the same rule.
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

    public Language getDefaultSourceType() {
        // Groovy support switches the default source language of the project from Java to Groovy.
        return groovySupport ? Language.GROOVY : Language.JAVA;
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

    public List<View> getViews(boolean includeFromViewConfigs) {
        return collectViews(includeFromViewConfigs, false);
    }

    /**
     * Takes the views of every own entity and then the views of every entity of every base
     * project, dropping system views unless includeSystem is set. When includeFromViewConfigs is
     * true, base project views are kept only if their view config is one of those the modules
     * report; own entity views are never filtered that way.
     */
    public List<View> collectViews(boolean includeFromViewConfigs, boolean includeSystem) {
        List<View> views = new ArrayList<>();
        for (Entity e : entities) {
            for (View view : e.getViews()) {
                if (!view.isSystem() || includeSystem) {
                    views.add(view);
                }
            }
        }

        List<ViewConfig> externalViewConfigs = new ArrayList<>();
        getModules().forEach(module -> externalViewConfigs.addAll(module.getViewConfigForProjectModule()));

        for (BaseProject bp : getAllProjects()) {
            for (BaseProjectEntity serviceEntity : bp.getAllEntities()) {
                for (View view : serviceEntity.getViews()) {
                    if ((!view.isSystem() || includeSystem)
                            && (!includeFromViewConfigs || externalViewConfigs.contains(view.getViewConfig()))) {
                        views.add(view);
                    }
                }
            }
        }
        return views;
    }

    public List<QueryConfig> getRestQueries() {
        return restQueries;
    }

    public List<RestService> getRestServices() {
        return restServices;
    }

    public List<RestService> getRestServicesByConfig(ModuleXmlResource config) {
        // Matches on the configuration object through equals; getRestQueriesByConfig does the same
        // for queries.
        return restServices.stream()
                .filter(s -> Objects.equals(s.getRestServiceConfig(), config))
                .collect(Collectors.toList());
    }

    public List<QueryConfig> getRestQueriesByConfig(ModuleXmlFile config) {
        return restQueries.stream()
                .filter(s -> Objects.equals(s.getRestQueryConfig(), config))
                .collect(Collectors.toList());
    }

    public @Nullable RestService findRestService(ModuleXmlResource config, String name) {
        for (RestService service : restServices) {
            // Both the name and the configuration must match; the first such service in list order
            // is returned.
            if (Objects.equals(service.getName(), name) && Objects.equals(service.getRestServiceConfig(), config)) {
                return service;
            }
        }
        return null;
    }

    public @Nullable QueryConfig findRestQuery(String methodName, Entity entity) {
        for (QueryConfig query : restQueries) {
            // Matches a query by name and entity through equals and returns the first in list
            // order.
            if (Objects.equals(query.getName(), methodName) && Objects.equals(query.getEntity(), entity)) {
                return query;
            }
        }
        return null;
    }

    public List<BeanDefinition> getServices() {
        return services;
    }

    public BeanDefinition findService(String fqn) {
        if (fqn == null) {
            return null;
        }
        for (BeanDefinition service: services) {
            // The argument is compared with each service's name, and the first match is returned.
            if (fqn.equals(service.getName())) {
                return service;
            }
        }
        return null;
    }

    public ListMultimap<String, SettingEntry> getSettings() {
        return settings;
    }

    @Nullable
    public String getSetting(String key) {
        // ListMultimap.get never returns null, so an absent key shows up as an empty list here.
        List<SettingEntry> settingEntries = settings.get(key);
        if (settingEntries.isEmpty()) {
            return null;
        }
        return settingEntries.get(0).getValue();
    }

    public String getSettingOrDefault(String key, String defaultValue) {
        String value = getSetting(key);
        // The default is also used when the first entry stores a null value.
        return value == null ? defaultValue : value;
    }

    public List<String> getSettingValues(String key) {
        List<SettingEntry> settingEntries = settings.get(key);
        if (settingEntries.isEmpty()) {
            return Collections.emptyList();
        }
        // Lists.transform returns a live view that applies the function on each access, so later
        // changes to this key's entries show through the returned list.
        return Lists.transform(settingEntries, new ElementNameFunction(this));
    }

    public void putSetting(String key, @Nullable String value, SettingScope scope) {
        // All earlier entries for the key are removed first, so the key ends with at most one
        // entry, and a null value simply removes the key.
        settings.removeAll(key);
        if (value != null) {
            settings.put(key, new SettingEntry(value, scope));
        }
    }

    @Override
    public String toString() {
        return "Project{" +
                "name='" + name + '\'' +
                '}';
    }

    public DeployProfile getJelastic() {
        return jelastic;
    }

    public void setJelastic(DeployProfile jelastic) {
        this.jelastic = jelastic;
    }

    public boolean isCloud() {
        // Requires a deploy profile whose login is not blank; the password is not checked.
        return jelastic != null && StringUtils.isNotBlank(jelastic.getLogin());
    }

    @Nullable
    public WarSettings getWarBuild() {
        return warBuild;
    }

    public void setWarBuild(WarSettings warBuild) {
        this.warBuild = warBuild;
    }

    /**
     * Any WAR settings object, even an empty one, counts as building a WAR.
     */
    public boolean isBuildWar() {
        return warBuild != null;
    }

    public ApplicationConfig getUberJar() {
        return uberJar;
    }

    public void setUberJar(ApplicationConfig uberJar) {
        this.uberJar = uberJar;
    }

    public boolean hasUberJar() {
        return uberJar != null;
    }

    public CodeStyle getWidgetSetStyle() {
        return widgetSetStyle;
    }

    public void setWidgetSetStyle(CodeStyle widgetSetStyle) {
        this.widgetSetStyle = widgetSetStyle;
    }

    public RdbmsStore getMainDataStore() {
        return mainDataStore;
    }

    public void setMainDataStore(RdbmsStore mainDataStore) {
        this.mainDataStore = mainDataStore;
    }

    public boolean isPremiumBaseProjectsAdded() {
        // Compares each project name from getAllProjects with a fixed list of names; the list is
        // rebuilt for every project tested.
        return getAllProjects().stream()
                .anyMatch(it -> Arrays.asList("reports",
                        "fts",
                        "charts",
                        "bpm",
                        "ccpayments",
                        "workflow").contains(it.getName()));
    }

    public List<DataStore> getDataStores() {
        return dataStores;
    }

    /**
     * Only identity, appLock, root package, repositories and settings are carried over. Modules,
     * entities, data stores, ports and flags all take constructor defaults, so the copy has only a
     * GlobalModule and HSQLDB main properties. Namespace is read through getNamespace, so a source
     * with a null namespace yields a copy whose namespace is stored explicitly as the name.
     */
    public static Project copyProject(Project project) {
        Project newProject = new Project(project.getPath(), project.getName(), project.getNamespace(), project.getAppLock());

        newProject.setRootPackage(project.getRootPackage());

        // The repository list is copied, but the connection objects in it are shared with the
        // source project.
        newProject.setRepositories(new ArrayList<>(project.getRepositories()));
        for (Map.Entry<String, SettingEntry> setting : project.getSettings().entries()) {
            // Each setting entry is rebuilt with the same value and scope, so changing the copy's
            // entries does not change the source, and every entry for a key is kept.
            newProject.getSettings().put(setting.getKey(), new SettingEntry(setting.getValue().getValue(), setting.getValue().getScope()));
        }

        return newProject;
    }

    public void setCubaGradlePluginVersion(String cubaGradlePluginVersion) {
        this.cubaGradlePluginVersion = cubaGradlePluginVersion;
    }

    public String getCubaGradlePluginVersion() {
        return cubaGradlePluginVersion;
    }

    public String getGradleVersion() {
        // Falls back to a fixed version string when none is set or the stored value is blank.
        return StringUtils.isNotBlank(gradleVersion) ? gradleVersion : "4.3.1";
    }

    public void setGradleVersion(String gradleVersion) {
        this.gradleVersion = gradleVersion;
    }

    public PolymerProject getPolymerProject() {
        return polymerProject;
    }

    @MethodAnnotation
    public boolean isNew() {
        // Backed by a flag that starts false and changes only through setNew.
        return newProject;
    }

    public void setNew(boolean newProject) {
        this.newProject = newProject;
    }
}
