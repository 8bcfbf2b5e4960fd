/*
 * Holds the in-memory model of one studio project: its identity and paths, enabled modules, base
 * projects with their dependencies, entities, enums, screens, services, data stores and a multimap
 * of named settings. The constructors build the module set from a list of module names and create
 * the main database store from the namespace and database type. The desktop, portal and
 * web-toolkit setters add or remove the matching module, so each flag and the module set stay in
 * step. Lookups search the project's own collections and then the base projects, and most of them
 * throw when a match is ambiguous. Collection getters return the live lists and sets, so callers
 * change the model in place.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.AsyncRunner;
import com.telsaria.studio.backend.settings.SettingsScope;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.common.model.deploy.DeployConfig;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.CustomProject;
import com.telsaria.studio.common.model.project.ProjectGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class Project {
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String NAMESPACE = "namespace";
    public static final String ROOT_PACKAGE = "rootPackage";
    public static final String ROOT_PATH = "rootPath";
    public static final String TOMCAT_PATH = "tomcatPath";
    public static final String TOMCAT_PORT = "tomcatPort";
    public static final String TOMCAT_SHUTDOWN_PORT = "tomcatShutdownPort";
    public static final String TOMCAT_DEBUG_PORT = "tomcatDebugPort";
    public static final String TOMCAT_AJP_PORT = "tomcatAjpPort";
    public static final String COPYRIGHT = "copyright";
    public static final String CLASS_COMMENT = "classComment";
    public static final String DEBUG_WIDGETSET = "debugWidgetset";
    public static final String MAVEN_LOCAL = "mavenLocal";
    public static final String DESKTOP_CLIENT = "desktopClient";
    public static final String PORTAL = "portal";
    public static final String WEB_TOOLKIT = "webToolkit";
    public static final String ENTITIES = "entities";
    public static final String ENUMS = "enums";
    public static final String ENTITY_LISTENERS = "entityListeners";
    public static final String VIEWS = "views";
    public static final String SCREENS = "screens";
    public static final String SERVICES = "services";
    public static final String MODULES = "modules";
    public static final String BASE_PROJECTS_GROUP = "baseProjectsGroup";
    public static final String BASE_PROJECTS = "baseProjects";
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

    public static final String UNKNOWN_VALUE = "<unknown>";
    /**
     * Fallback returned by getModulePrefix when no prefix, or only a blank one, is stored.
     */
    public static final String DEFAULT_MODULE_PREFIX = "app";

    /**
     * Fallback ports returned by the port getters when the stored value is null, empty or
     * whitespace. For example, an unset shutdown port reads as 8005.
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
    public static final String MAKE_PLURAL_FORM = "makePluralForm";
    public static final String FREE_DBMS_KEYWORDS = "freeDbmsKeywords";
    public static final String SCRIPT_NAME_MINUTE_FORMAT = "scriptNameMinuteFormat";
    public static final String GROOVY_SUPPORT = "groovySupport";
    public static final String COLUMN_LENGTH_OF_ENUMS = "columnLengthOfEnums";

    public static final String DEFAULT_ACCESS_MODIFIER = "defaultAccessModifier";
    public static final String INCLUDE_REST_FOR_WEB = "includeRestForWeb";
    public static final String JELASTIC = "jelastic";
    public static final String WAR_BUILD = "warBuild";
    public static final String WIDGET_SET_STYLE = "widgetSetStyle";

    /**
     * Supplied by the creator and passed unchanged to copies made by copy(); this class only
     * stores and returns it.
     */
    private final AsyncRunner appLock;

    private volatile String name;
    /**
     * Project directory, fixed at construction; ProjectPaths resolves every file location against
     * it.
     */
    private final String path;
    /**
     * May be null, in which case getNamespace falls back to the name.
     */
    private volatile String namespace;
    private volatile String rootPackage;
    /**
     * Derived from rootPackage by setRootPackage and never set on its own.
     */
    private volatile String rootPath;
    private volatile String tomcatPath;

    private volatile String copyright;
    private volatile String classComment;

    private volatile DbProperties dbProperties;
    private volatile List<DbProperties> additionalDbs = new ArrayList<>();

    private volatile boolean desktopClient;
    private volatile boolean portal;
    private volatile boolean webToolkit;

    private volatile boolean ideIdea;
    private volatile boolean ideEclipse;
    private volatile Vcs vcs;

    /**
     * Searched by findScreenById.
     */
    private volatile Set<Screen> screens = new HashSet<>();

    /**
     * Filled by the constructor from the enabled module names and changed by the client flag
     * setters. findModule returns the first module whose class equals the requested one.
     */
    private volatile Set<Module> modules = new HashSet<>();

    private volatile List<ClassMetadata> entities = new ArrayList<>();
    private volatile List<EntityDescriptor> entityListeners = new ArrayList<>();
    private volatile List<ClassDescriptor> enums = new ArrayList<>();
    private volatile List<View> views = new ArrayList<>();
    private volatile List<ServiceDescriptor> services = new ArrayList<>();

    private volatile ProjectGroup baseProjectsGroup;
    /**
     * Only the directly added base projects; getAllBaseProjects extends this list with their
     * direct dependencies.
     */
    private volatile List<BaseProject> baseProjects = new ArrayList<>();

    /**
     * Created in the constructor with a reference back to this project, so the paths it builds
     * follow later changes to the project.
     */
    private final ProjectPaths projectPaths;

    // key - setting name
    private volatile ListMultimap<String, SettingValue> settings = ArrayListMultimap.create();

    /**
     * A null or blank value means DEFAULT_MODULE_PREFIX through getModulePrefix.
     */
    private volatile String modulePrefix;

    private volatile boolean mavenLocal;

    /**
     * Ports are kept as strings, and the getters substitute the defaults above when a value is
     * blank.
     */
    private volatile String tomcatPort;
    private volatile String tomcatShutdownPort;
    private volatile String tomcatDebugPort;
    private volatile boolean debugWidgetset;
    private volatile String tomcatAjpPort;

    private volatile boolean groovySupport;

    private volatile boolean includeRestForWeb;

    /**
     * isCloud treats the project as cloud-deployed only when this is set and has a non-blank
     * login.
     */
    private volatile DeployConfig jelastic;

    /**
     * A null value means no WAR build; isBuildWar checks only this field.
     */
    private volatile AppProperties warBuild;

    private volatile OutputStyle widgetSetStyle;

    /**
     * Holds the main database properties, which getMainDbProperties and setMainDbProperties read
     * and write through it.
     */
    private volatile RdbmsStore mainDataStore;
    private volatile List<DataStore> dataStores = new ArrayList<>();

    /**
     * Uses the name as the namespace as well.
     */
    public Project(String path, String name, AsyncRunner appLock) {
        this(path, name, name, appLock);
    }

    /**
     * Defaults to an HSQL database and the core, global, gui and web modules.
     */
    public Project(String path, String name, String namespace, AsyncRunner appLock) {
        this(path, name, namespace, DbType.HSQL, Arrays.asList("core", "global", "gui", "web"), appLock);
    }

    /**
     * Creates one module for each recognised name in enabledModules, matched by exact string;
     * names it does not know are ignored. The names portal, desktop and web-toolkit also set their
     * flags, so a later call to the flag setter with the same value sees the module as already
     * present and does nothing.
     */
    public Project(String path, String name, String namespace, DbType dbType, List<String> enabledModules, AsyncRunner appLock) {
        this.appLock = appLock;
        // The reference to this escapes before path and name are assigned. ProjectPaths'
        // constructor only stores it and reads the fields later, so the order does no harm.
        this.projectPaths = new ProjectPaths(this);
        this.path = path;
        this.name = name;
        this.namespace = namespace;

        // Each module receives this project. Because modules is a HashSet, the order in which
        // modules are added does not fix any iteration order.
        if (enabledModules.contains("global")) {
            modules.add(new GlobalModule(this));
        }

        if (enabledModules.contains("core")) {
            modules.add(new CoreModule(this));
        }

        if (enabledModules.contains("gui")) {
            modules.add(new GuiModule(this));
        }

        if (enabledModules.contains("web")) {
            modules.add(new WebModule(this));
        }

        if (enabledModules.contains("portal")) {
            modules.add(new PortalModule(this));
            this.portal = true;
        }

        if (enabledModules.contains("desktop")) {
            modules.add(new DesktopModule(this));
            this.desktopClient = true;
        }

        if (enabledModules.contains("web-toolkit")) {
            modules.add(new WebToolkitModule(this));
            this.webToolkit = true;
        }

        // IDEA support is on by default, while Eclipse stays off.
        this.ideIdea = true;

        // Both the store and its properties take the namespace argument rather than
        // getNamespace(), so a null namespace is passed through as null.
        this.mainDataStore = new MainDatabase(namespace);
        this.mainDataStore.setDbProperties(new DbProperties(namespace, dbType));
    }

    public List<DbProperties> getAdditionalDb() {
        return additionalDbs;
    }

    public void setAdditionalDb(List<DbProperties> additionalDb) {
        this.additionalDbs = additionalDb;
    }

    public AsyncRunner getAppLock() {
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
     * Falls back to the name. For example, on a project named demo, setNamespace(null) makes this
     * return demo.
     */
    public String getNamespace() {
        return namespace == null ? name : namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public ProjectPaths getProjectPaths() {
        return projectPaths;
    }

    public String getRootPackage() {
        return rootPackage;
    }

    /**
     * Recomputes rootPath only when the value actually changes. For example, com.example.shop
     * gives com/example/shop, and null clears both fields.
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

    public String getTomcatPath() {
        return tomcatPath;
    }

    public void setTomcatPath(String tomcatPath) {
        this.tomcatPath = tomcatPath;
    }

    /**
     * Returns null when no main data store is set, for example after setMainDataStore(null).
     */
    public DbProperties getMainDbProperties() {
        return mainDataStore == null ? null : mainDataStore.getDbProperties();
    }

    /**
     * Does nothing when there is no main data store, so the properties are dropped.
     */
    public void setMainDbProperties(DbProperties mainDbProperties) {
        if (mainDataStore != null) {
            mainDataStore.setDbProperties(mainDbProperties);
        }
    }

    public boolean isDesktopClient() {
        return desktopClient;
    }

    /**
     * Does nothing when the flag does not change, so repeated calls never add a second desktop
     * module. Turning the flag on creates a fresh module and links it to the base projects;
     * turning it off removes every DesktopModule instance.
     */
    public void setDesktopClient(boolean desktopClient) {
        if (this.desktopClient != desktopClient) {
            this.desktopClient = desktopClient;
            if (desktopClient) {
                final DesktopModule desktopModule = new DesktopModule(this);
                // Only direct base projects are linked, as updateModuleBaseModules also does.
                for (BaseProject baseProject : baseProjects) {
                    desktopModule.addBaseModules(baseProject);
                }
                modules.add(desktopModule);
            } else {
                // Removal goes through the iterator, because removing from the set inside a
                // for-each loop would throw ConcurrentModificationException.
                final Iterator<Module> iterator = this.modules.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() instanceof DesktopModule) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public boolean isPortal() {
        return portal;
    }

    /**
     * Same add-or-remove logic as setDesktopClient, applied to PortalModule.
     */
    public void setPortal(boolean portal) {
        if (this.portal != portal) {
            this.portal = portal;
            if (portal) {
                final PortalModule portalModule = new PortalModule(this);
                for (BaseProject baseProject : baseProjects) {
                    portalModule.addBaseModules(baseProject);
                }
                modules.add(portalModule);
            } else {
                final Iterator<Module> iterator = this.modules.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() instanceof PortalModule) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public boolean isWebToolkit() {
        return webToolkit;
    }

    /**
     * Same add-or-remove logic as setDesktopClient, applied to WebToolkitModule.
     */
    public void setWebToolkit(boolean webToolkit) {
        if (this.webToolkit != webToolkit) {
            this.webToolkit = webToolkit;
            if (webToolkit) {
                final WebToolkitModule webToolkitModule = new WebToolkitModule(this);
                for (BaseProject baseProject : baseProjects) {
                    webToolkitModule.addBaseModules(baseProject);
                }
                modules.add(webToolkitModule);
            } else {
                final Iterator<Module> iterator = this.modules.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() instanceof WebToolkitModule) {
                        iterator.remove();
                    }
                }
            }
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

    public Set<Screen> getScreens() {
        return screens;
    }

    public Set<Module> getModules() {
        return modules;
    }

    /**
     * Throws IllegalStateException instead of returning null; use findModule when the module may
     * be absent. The unchecked cast holds because findModule matches the exact class.
     */
    public <T extends Module> T getModule(Class<T> clazz) {
        Module module = findModule(clazz);
        if (module != null) {
            return (T) module;
        }
        throw new IllegalStateException("Cannot find module of class " + clazz.getName());
    }

    /**
     * Matches by exact runtime class, so a subclass of clazz is not found. Returns the first match
     * in HashSet iteration order, or null.
     */
    @Nullable
    public <T extends Module> T findModule(Class<T> clazz) {
        for (Module module : modules) {
            if (module.getClass().equals(clazz)) {
                return (T) module;
            }
        }
        return null;
    }

    public ProjectGroup getBaseProjectsGroup() {
        return baseProjectsGroup;
    }

    public void setBaseProjectsGroup(ProjectGroup baseProjectsGroup) {
        this.baseProjectsGroup = baseProjectsGroup;
    }

    /**
     * Lists the direct base projects first, then each one's direct dependencies that are not yet
     * listed; only one level of dependsOn is followed. For example, direct [A, B] where A and B
     * both depend on C gives [A, B, C]. Duplicates are detected with contains, which uses equals.
     */
    public List<BaseProject> getAllBaseProjects() {
        final List<BaseProject> result = new ArrayList<>();
        result.addAll(baseProjects);
        for (BaseProject baseProject : baseProjects) {
            for (BaseProject dependsOn : baseProject.getDependsOn()) {
                if (!result.contains(dependsOn)) {
                    result.add(dependsOn);
                }
            }
        }
        return result;
    }

    /**
     * Returns true if a custom project declares the group itself, or if any dependency at any
     * depth has that artifact group. The group of the given project itself is never compared, and
     * a null project gives false.
     */
    public boolean dependsOnArtifactGroup(String artifactGroup, @Nullable BaseProject baseProject) {
        if (baseProject == null) {
            return false;
        }
        if (baseProject instanceof CustomProject && ((CustomProject) baseProject).getArtifactGroupDependsOn().contains(artifactGroup)) {
            return true;
        }
        for (BaseProject dependsOn : baseProject.getDependsOn()) {
            if (Objects.equals(artifactGroup, dependsOn.getArtifactGroup())) {
                return true;
            }
            if (dependsOnArtifactGroup(artifactGroup, dependsOn)) {
                return true;
            }
        }
        return false;
    }

    public List<BaseProject> getBaseProjects() {
        return baseProjects;
    }

    /**
     * Returns the custom projects among all base projects, in getAllBaseProjects order.
     */
    public List<CustomProject> getComponentBaseProjects() {
        return getAllBaseProjects().stream()
                .filter(baseProject -> baseProject instanceof CustomProject)
                .map(baseProject -> (CustomProject) baseProject)
                .collect(Collectors.toList());
    }

    /**
     * Throws IllegalStateException when findBaseProject finds nothing.
     */
    public <T extends BaseProject> T getBaseProject(Class<T> clazz, boolean recursive) {
        BaseProject baseProject = findBaseProject(clazz, recursive);
        if (baseProject == null)
            throw new IllegalStateException("Cannot find application component of class " + clazz.getName());
        return (T) baseProject;
    }

    /**
     * Unlike findModule, this also matches subclasses through isAssignableFrom. With recursive
     * set, the direct dependencies are searched too. Returns the first match in list order.
     */
    @Nullable
    public <T extends BaseProject> T findBaseProject(Class<T> clazz, boolean recursive) {
        List<BaseProject> list = recursive ? getAllBaseProjects() : baseProjects;
        for (BaseProject baseProject : list) {
            if (clazz.isAssignableFrom(baseProject.getClass())) {
                return (T) baseProject;
            }
        }
        return null;
    }

    /**
     * Searches direct base projects and their direct dependencies by artifact group and returns
     * the first match, or null. The return type is chosen by the caller and the cast is unchecked,
     * so a wrong type fails where the caller uses the result.
     */
    @Nullable
    public <T extends BaseProject> T findBaseProjectByGroup(String group) {
        for (BaseProject baseProject : getAllBaseProjects()) {
            if (Objects.equals(group, baseProject.getArtifactGroup())) {
                return (T) baseProject;
            }
        }
        return null;
    }

    /**
     * Rebuilds every module's base-module links from scratch. Clearing first ensures that links to
     * base projects no longer in the list do not remain; only direct base projects are linked.
     */
    public void updateModuleBaseModules() {
        for (Module module : modules) {
            module.getBaseModules().clear();
        }
        for (BaseProject baseProject : baseProjects) {
            for (Module module : modules) {
                module.addBaseModules(baseProject);
            }
        }
    }

    public List<ClassDescriptor> getEnums() {
        return enums;
    }

    /**
     * Searches three sources in order: the project's own enums, each base project's enums, then
     * enums nested in entities. A second match in the first two sources throws. The entity loop
     * stops at its first match, so it throws only when an earlier source already matched. A null
     * fqn returns null.
     */
    public ClassDescriptor findEnumByFqn(String fqn) {
        if (fqn == null)
            return null;
        ClassDescriptor result = null;
        for (ClassDescriptor e : enums) {
            if (fqn.equals(e.getFqn())) {
                if (result == null) {
                    result = e;
                } else {
                    // The message names only the first match found, not the second.
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);
                }
            }
        }
        for (BaseProject baseProject : getAllBaseProjects()) {
            ClassDescriptor e = baseProject.findEnum(fqn);
            if (e != null) {
                if (result == null) {
                    result = e;
                } else {
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);
                }
            }
        }
        // Entities without nested enums are skipped before findNestedEnum is called.
        for (ClassMetadata entity : entities) {
            if (!entity.getNestedEnums().isEmpty()) {
                ClassDescriptor d = entity.findNestedEnum(fqn);
                if (d != null) {
                    if (result == null) {
                        result = d;
                        break;
                    } else {
                        throw new IllegalStateException("Ambiguous enum FQNs:" + result);
                    }
                }
            }
        }
        return result;
    }

    public List<ClassMetadata> getEntities() {
        return entities;
    }

    /**
     * Collects the stream from streamEntitiesByDataStore into a new list.
     */
    public List<ClassMetadata> getEntitiesByDataStore(DataStore dataStore) {
        return streamEntitiesByDataStore(dataStore)
                .collect(Collectors.toList());
    }

    /**
     * Entities with no data store pass the filter, so they appear for every store. The others
     * match through equals on the store.
     */
    public Stream<ClassMetadata> streamEntitiesByDataStore(DataStore dataStore) {
        return entities.stream()
                .filter(entity -> entity.getDataStore() == null
                        || entity.getDataStore().equals(dataStore));
    }

    public List<EntityDescriptor> getEntityListeners() {
        return entityListeners;
    }

    /**
     * Matches are collected in a HashSet, so equal descriptors count once. More than one distinct
     * match throws IllegalStateException, and none returns null.
     */
    @Nullable
    public EntityDescriptor findEntityListenerByFqn(String fqn) {
        if (fqn == null)
            return null;
        final Set<EntityDescriptor> result = new HashSet<>();
        for (EntityDescriptor e : entityListeners) {
            if (fqn.equals(e.getFqn())) {
                result.add(e);
            }
        }
        if (result.size() == 1)
            return result.iterator().next();

        if (result.size() > 1)
            throw new IllegalStateException("Ambiguous entity listener FQNs:" + result);
        else
            return null;
    }

    /**
     * Follows the same rule as findEntityListenerByFqn but also searches the entities of all base
     * projects. An entity found both locally and in a base project counts once only if the two are
     * equal.
     */
    @Nullable
    public ClassMetadata findEntityByFqn(String fqn) {
        if (fqn == null)
            return null;
        final Set<ClassMetadata> result = new HashSet<>();
        for (ClassMetadata e : entities) {
            if (fqn.equals(e.getFqn())) {
                result.add(e);
            }
        }
        for (BaseProject baseProject : getAllBaseProjects()) {
            for (ClassMetadata e : baseProject.getEntities()) {
                if (fqn.equals(e.getFqn())) {
                    result.add(e);
                }
            }
        }
        if (result.size() == 1)
            return (ClassMetadata) result.toArray()[0];

        if (result.size() > 1)
            throw new IllegalStateException("Ambiguous entity FQNs:" + result);
        else
            return null;
    }

    /**
     * A null or empty id returns null without scanning the screens.
     */
    @Nullable
    public Screen findScreenById(String screenId) {
        if (!Strings.isNullOrEmpty(screenId)) {
            for (Screen screen : getScreens()) {
                if (screenId.equals(screen.getId())) {
                    return screen;
                }
            }
        }
        return null;
    }

    /**
     * Same set-based ambiguity rule as findEntityByFqn. A null name is not checked, so it throws
     * NullPointerException once any entity is compared.
     */
    @Nullable
    public ClassMetadata findEntityByName(String name) {
        final Set<ClassMetadata> result = new HashSet<>();
        for (ClassMetadata e : entities) {
            if (name.equals(e.getName())) {
                result.add(e);
            }
        }
        for (BaseProject baseProject : getAllBaseProjects()) {
            for (ClassMetadata e : baseProject.getEntities()) {
                if (name.equals(e.getName())) {
                    result.add(e);
                }
            }
        }
        if (result.size() == 1)
            return (ClassMetadata) result.toArray()[0];

        if (result.size() > 1)
            throw new IllegalStateException("Ambiguous entity names:" + result);
        else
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
     * Blank values such as spaces also fall back to the default prefix.
     */
    public String getModulePrefix() {
        return StringUtils.isNotBlank(modulePrefix) ? modulePrefix : DEFAULT_MODULE_PREFIX;
    }

    /**
     * For example, after setTomcatPort(" ") this returns 8080. The value is never checked to be
     * numeric.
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

    public boolean isDebugWidgetset() {
        return debugWidgetset;
    }

    public void setDebugWidgetset(boolean debugWidgetset) {
        this.debugWidgetset = debugWidgetset;
    }

    public boolean isGroovySupport() {
        return groovySupport;
    }

    /**
     * Returns Groovy when groovySupport is on and Java otherwise.
     */
    public Language getDefaultSourceType() {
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

    public List<View> getViews() {
        return views;
    }

    public List<ServiceDescriptor> getServices() {
        return services;
    }

    /**
     * Searches only this project's services, not those of base projects. Returns the first match
     * by name, or null for a null name.
     */
    public ServiceDescriptor findServiceByName(String name) {
        if (name == null)
            return null;
        for (ServiceDescriptor d : services) {
            if (name.equals(d.getName())) {
                return d;
            }
        }
        return null;
    }

    public ListMultimap<String, SettingValue> getSettings() {
        return settings;
    }

    /**
     * Returns the first stored value for the key. ArrayListMultimap.get returns an empty list,
     * never null, for a missing key.
     */
    @Nullable
    public String getSettingValue(String key) {
        List<SettingValue> list = settings.get(key);
        return list.isEmpty() ? null : list.get(0).getValue();
    }

    /**
     * The default applies only when the key is absent; a stored empty string is returned as it is.
     */
    public String getSettingOrDefault(String key, String defaultValue) {
        String value = getSettingValue(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Lists.transform returns a view that reads the key's settings list on each access, not a
     * copy, so later changes to that key show through.
     */
    public List<String> getSettingValues(String key) {
        List<SettingValue> list = settings.get(key);
        return list.isEmpty() ? Collections.emptyList() : Lists.transform(list, new SettingValueFunction(this));
    }

    /**
     * Replaces all values for the key with at most one value. A null value only removes the key,
     * so setSetting(k, null, scope) deletes it.
     */
    public void setSetting(String key, @Nullable String value, SettingsScope scope) {
        settings.removeAll(key);
        if (value != null) {
            settings.put(key, new SettingValue(value, scope));
        }
    }

    @Override
    public String toString() {
        return "Project{" + "name='" + name + '\'' + '}';
    }

    public DeployConfig getJelastic() {
        return jelastic;
    }

    public void setJelastic(DeployConfig jelastic) {
        this.jelastic = jelastic;
    }

    /**
     * Returns false when no deploy config is set or its login is blank.
     */
    public boolean isCloud() {
        return jelastic != null && StringUtils.isNotBlank(jelastic.getLogin());
    }

    @Nullable
    public AppProperties getWarBuild() {
        return warBuild;
    }

    public void setWarBuild(AppProperties warBuild) {
        this.warBuild = warBuild;
    }

    public boolean isBuildWar() {
        return warBuild != null;
    }

    public OutputStyle getWidgetSetStyle() {
        return widgetSetStyle;
    }

    public void setWidgetSetStyle(OutputStyle widgetSetStyle) {
        this.widgetSetStyle = widgetSetStyle;
    }

    public RdbmsStore getMainDataStore() {
        return mainDataStore;
    }

    public void setMainDataStore(RdbmsStore mainDataStore) {
        this.mainDataStore = mainDataStore;
    }

    /**
     * Returns true when any base project, direct or a direct dependency, has one of the listed
     * names. The name list is rebuilt for each project checked.
     */
    public boolean isPremiumBaseProjectsAdded() {
        return getAllBaseProjects().stream().anyMatch(baseProject ->
                Arrays.asList("reports", "fts", "charts", "bpm", "ccpayments", "workflow")
                        .contains(baseProject.getName()));
    }

    public List<DataStore> getDataStores() {
        return dataStores;
    }

    /**
     * Carries over only path, name, namespace, lock, root package and settings. The constructor it
     * calls rebuilds the default core, global, gui and web modules and an HSQL main store, so
     * module flags, base projects, entities, data stores and ports are not copied. getNamespace is
     * used, so a null namespace becomes the name. Each SettingValue is recreated, so the copy's
     * entries are separate objects.
     */
    public static Project copy(Project project) {
        Project copy = new Project(project.getPath(), project.getName(), project.getNamespace(), project.getAppLock());
        // setRootPackage also derives rootPath for the copy.
        copy.setRootPackage(project.getRootPackage());
        for (Map.Entry<String, SettingValue> setting : project.getSettings().entries()) {
            copy.getSettings().put(setting.getKey(), new SettingValue(setting.getValue().getValue(), setting.getValue().getScope()));
        }
        return copy;
    }
}
