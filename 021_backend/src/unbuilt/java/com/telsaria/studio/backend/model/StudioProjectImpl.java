/*
 * Keeps the Studio model of one IDE project: build and server settings held in volatile fields
 * that callers write through setters and clear with reset(). Queries for entities, enums, views,
 * screens, menus, services, REST queries and data stores are not cached here; each call goes to
 * the project's search, loader and module-manager services, and screen and service lookups run
 * inside read actions. isCubaProjectParsed() tells whether the key settings are present. Every
 * setSyncInProgress call bumps a modification counter that getModificationCount exposes, and
 * getMainDataStore records that the main data store has been asked for.
 */
package com.telsaria.studio.backend.model;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.ExternalConfigManager;
import com.telsaria.studio.backend.ed.DataStoreLoader;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.enumd.indexing.EnumSearch;
import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioProjectImpl implements StudioProject {

    /**
     * The logger is keyed on the interface class, so messages from this implementation appear
     * under the StudioProject category.
     */
    private static final Logger LOGGER = Logger.getInstance(StudioProject.class);

    private final Project project;

    /**
     * Fields below are volatile so that a value written by one thread is visible to readers on
     * other threads; this covers the reference only, not the contents of the lists held here.
     */
    private volatile String name;
    /**
     * Taken from the project base path once in the constructor and never reassigned, unlike name,
     * which setName can change.
     */
    private final String path;
    private volatile String artifactGroup;
    private volatile String artifactVersion;
    private volatile boolean artifactSnapshot;
    private volatile String tomcatPath;
    private volatile String copyright;
    private volatile String classComment;
    private volatile boolean frontClient;
    private volatile BaseProjectsGroup baseProjectsGroup;
    private volatile String platformVersion;
    /**
     * Mutated in place by addOwnBaseProject, clearOwnBaseProjects and reset; the reference itself
     * is never replaced.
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
    private volatile boolean kotlinSupport;
    private volatile WarBuild warBuild;
    private volatile UberJar uberJar;
    private volatile WidgetSetStyle widgetSetStyle;
    /**
     * Returned by getRepositories as this same list and cleared in place by reset, so anyone
     * holding the list sees both changes.
     */
    private volatile List<Repository> repositories = new ArrayList<>();

    private volatile String cubaGradlePluginVersion;

    private volatile String gradleVersion;


    /**
     * reset() swaps in a fresh FrontProject instead of clearing this one, so a reference taken
     * earlier keeps the old object.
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
     * Base project names that isPremiumBaseProjectsAdded treats as premium without consulting the
     * external configuration.
     */
    private static final Set<String> PREMIUM_COMPONENTS_NAMES = ImmutableSet.of(
            "reports",
            "fts",
            "charts",
            "bpm",
            "ccpayments",
            "workflow"
    );

    /**
     * Maps a base project's artifact group to its jar file; isGenerateDdlScripts reads it,
     * getDbArtifacts hands out this same map for callers to fill, and reset clears it.
     */
    private Map<String, File> dbArtifacts = new HashMap<>();

    private String oracleSystemUser;
    private String oracleSystemPassword;

    /**
     * Set by getMainDataStore the first time it is called and not cleared by reset.
     */
    private boolean isInitMainDataStore;

    @NotNull
    @Override
    public List<DbType> getAvailableDbTypes() {
        // Delegates to the project's CustomDbLoader on every call; nothing is cached here.
        return CustomDbLoader.getInstance(project).allTypes(true, true);
    }

    /**
     * Incremented on every setSyncInProgress call, whether sync starts or ends, so values cached
     * against getModificationCount go stale at both points.
     */
    private SimpleModificationTracker syncModificationTracker = new SimpleModificationTracker();

    @Override
    public boolean isFrontClient() {
        return frontClient;
    }

    @Override
    public void setFrontClient(boolean frontClient) {
        this.frontClient = frontClient;
    }

    /**
     * Captures path and name from the IDE project and looks up the per-project services once, so
     * later calls reuse the same instances.
     */
    public StudioProjectImpl(Project project) {
        this.path = project.getBasePath();
        this.name = project.getName();
        this.project = project;

        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);

        entitySearch = EntitySearch.getInstance(project);
        enumSearch = EnumSearch.getInstance(project);
        viewSearch = ViewSearch.getInstance(project);
    }

    @Override
    public boolean isCubaProjectParsed() {
        // All three conditions are needed: an artifact group, a base projects group, and a
        // platform version of that group that PlatformVersion accepts. With the group set but the
        // version unsupported, the project still counts as not parsed.
        return artifactGroup != null && baseProjectsGroup != null && PlatformVersion.isSupportedPlatformVersion(baseProjectsGroup.getVersion());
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
        // Read from the metadata model on each call. A null, empty or whitespace-only attribute
        // falls back to the project name.
        String namespaceProperty = MetadataUtil.getMetadataModelAttributeValue("namespace", appPropertiesFacade, searchHelper);
        return StringUtils.isBlank(namespaceProperty) ? name : namespaceProperty;
    }

    @NotNull
    @Override
    public String getRootPackage() {
        String rootPack = MetadataUtil.getMetadataModelAttributeValue("root-package", appPropertiesFacade, searchHelper);
        // A missing attribute yields an empty string, so callers never receive null.
        return rootPack != null ? rootPack : "";
    }

    @NotNull
    @Override
    public String getRootPath() {
        // For example, a root package of "com.company.demo" becomes "com/company/demo", and an
        // empty root package gives an empty path.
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

    @NotNull
    @Override
    public DbProperties getMainDbProperties() {
        // Goes through getMainDataStore, so this call also sets the isInitMainDataStore flag.
        return getMainDataStore().getDbProperties();
    }

    @NotNull
    @Override
    public CubaRepository getCubaRepositoryNN() {
        CubaRepository cubaRepository = getCubaRepository();
        if (cubaRepository == null) {
            // The message includes the repository list, which shows what was searched when no CUBA
            // repository is found.
            throw new IllegalArgumentException("Cuba repository not found in " + repositories);
        }
        return cubaRepository;
    }

    @Override
    @ListenChanges
    @Nullable
    public CubaRepository getCubaRepository() {
        return StudioProject.getCubaRepository(repositories);
    }

    @Override
    @ListenChanges
    public boolean isCore() {
        // Each isX module check below is true only while the module manager has a root for that
        // CUBA module, and it is computed on every call.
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

    @Override
    @ListenChanges
    @NotNull
    public List<Repository> getRepositories() {
        return repositories;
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
        // The loader callback may receive a descriptor item, a controller, or both, so the two are
        // handled separately and the callback always returns true to visit every screen.
        return ReadAction.compute(() -> {
            final ArrayList<Screen> screens = new ArrayList<>();

            ScreenLoader.getInstance(project).doProcessProjectScreens((item, controller) -> {
                if (item != null) {
                    ScreenItem screenItem = item.getScreen().getValue();
                    if (screenItem != null) {
                        final Screen screen = Screen.fromScreenItem(screenItem, item.getId().getValue());
                        // Before a screen built from a descriptor is added, the list is checked
                        // for an equal one; screens built from controllers are added as they
                        // arrive.
                        if (!screens.contains(screen))
                            screens.add(screen);
                    }
                }

                if (controller != null) {
                    screens.add(Screen.fromController(controller));
                }
                return true;
            });

            // Callers get a read-only view, so adding to or removing from the result throws.
            return Collections.unmodifiableList(screens);
        });
    }

    @Override
    public Screen getScreen(String id) {
        return ReadAction.compute(() -> {
            AtomicReference<Screen> screenRef = new AtomicReference<>();

            ScreenLoader.getInstance(project).doProcessProjectScreens((item, controller) -> {
                // The first match ends the walk. A descriptor with the wanted id but no screen
                // element still returns false, so the result stays null even if a controller with
                // that id comes later.
                if (item != null && Objects.equals(item.getId().getValue(), id)) {
                    ScreenItem screenItem = item.getScreen().getValue();
                    if (screenItem != null) {
                        screenRef.set(Screen.fromScreenItem(screenItem, item.getId().getValue()));
                    }
                    return false;
                }

                // Controllers are matched by the id that UiControllerUtils reads from them, not by
                // class name.
                if (controller != null && Objects.equals(UiControllerUtils.getId(controller), id)) {
                    screenRef.set(Screen.fromController(controller));
                    return false;
                }

                return true;
            });

            // Holds null when nothing matched; the AtomicReference only serves to carry the value
            // out of the lambda.
            return screenRef.get();
        });
    }

    @NotNull
    @Override
    public List<MenuConfig> getMenus() {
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
    public List<BaseProject> allBaseProjectsNeededGenerateDbScripts() {
        // Keeps only the base projects for which isGenerateDdlScripts returns true, in the order
        // allBaseProjects returns them.
        return allBaseProjects().stream()
                .filter(this::isGenerateDdlScripts)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, File> getDbArtifacts() {
        return dbArtifacts;
    }

    /**
     * DDL scripts are generated for a base project only if its artifact ships no init scripts for the main DBMS,
     * it has tables in the main data store, and no other base project already contains its init script.
     */
    @Override
    public boolean isGenerateDdlScripts(BaseProject baseProject) {
        // Calling getMainDbProperties here also marks the main data store as initialised.
        DbType dbType = getMainDbProperties().getType();

        try {
            String baseArtifactGroup = baseProject.getArtifactGroup();
            File baseSourceJar = dbArtifacts.get(baseArtifactGroup);
            // A base project with no jar recorded in dbArtifacts, or whose jar file no longer
            // exists on disk, falls through to the final return false.
            if (baseSourceJar != null && baseSourceJar.exists()) {

                ZipEntry entry;
                try (ZipFile sourceBaseJar = new ZipFile(baseSourceJar)) {
                    // The search path is "..", "init" and the DBMS id of the main store; the jar
                    // is closed before the result is checked.
                    entry = StudioFiles.findEntry(sourceBaseJar, "..", "init", dbType.getCubaDbmsId());
                }

                if (entry != null) {
                    return false;
                }

                List<EntityPsi> entityPsiList = baseProject.getEntitiesOf("_MAIN_");
                // A project whose main-store entities all have a null or empty table name has no
                // tables to script. For example, two entities with table names "" and null give
                // false here.
                if (entityPsiList.stream().noneMatch(psi -> StringUtil.isNotEmpty(EntityDesignHelper.getTableName(psi)))) {
                    return false;
                }

                // The loop runs over every base project, the one being checked included, and looks
                // in each available jar for the init file that DdlLoader names after the checked
                // project.
                for (BaseProject parent : allBaseProjects()) {

                    File parentSourceJar = dbArtifacts.get(parent.getArtifactGroup());

                    if (parentSourceJar != null && parentSourceJar.exists()) {

                        try (ZipFile sourceParentJar = new ZipFile(parentSourceJar)) {
                            entry = StudioFiles.findEntry(sourceParentJar,
                                    "..", "init", dbType.getCubaDbmsId(), DdlLoader.getBaseInitFileName(baseProject.getName()));
                        }

                        if (entry != null) {
                            return false;
                        }
                    }
                }
                return true;
            }
        } catch (IOException e) {
            // An unreadable jar is logged and the method returns false, the same answer as when
            // scripts already exist.
            LOGGER.warn("Exception during check base project DB scripts exists", e);
        }
        return false;
    }

    @NotNull
    @ListenChanges
    @Override
    public List<BaseProject> getOwnBaseProjects() {
        // Returns the live list, not a copy.
        return ownBaseProjects;
    }

    @Override
    public void clearOwnBaseProjects() {
        ownBaseProjects.clear();
    }

    @Override
    public void addOwnBaseProject(BaseProject baseProject) {
        // Duplicates are detected with equals, so adding an equal base project twice keeps a
        // single entry.
        if (!ownBaseProjects.contains(baseProject)) {
            ownBaseProjects.add(baseProject);
        }
    }

    @Nullable
    @Override
    public BaseProject getCubaProject() {
        // The platform itself is the base project with artifact group "com.telsaria.cuba".
        return getBaseProject("com.telsaria.cuba");
    }

    @Nullable
    @Override
    public BaseProject getBaseProject(@NotNull String artifactGroup) {
        // Returns the first base project whose artifact group equals the argument, or null when
        // none matches.
        return allBaseProjects().stream()
                .filter(baseProject -> artifactGroup.equals(baseProject.getArtifactGroup()))
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<Enum> getEnums(@Nullable Module module) {
        // A null module gives an empty list rather than every enum in the project.
        return module == null
                ? Collections.emptyList()
                : enumSearch.getEnums(module.getModuleScope()).stream()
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
        // A null name returns null before the search index is queried.
        if (qualifiedName == null) {
            return null;
        }
        final PsiClass psiClass = enumSearch.findByQualifiedName(qualifiedName);
        return psiClass == null ? null : EnumPsi.getInstance(psiClass);
    }

    @Override
    public List<Entity> getEntities() {
        final List<Entity> entities = new ArrayList<>();
        // Builds a new mutable list on every call, with one wrapper per entity class found in the
        // project.
        for (PsiClass psiClass : entitySearch.getProjectEntities()) {
            entities.add(EntityPsi.getInstance(psiClass));
        }
        return entities;
    }

    @NotNull
    @Override
    public List<EntityPsi> getAllEntities() {
        // Project entities that are not EntityPsi are dropped by select; each base project then
        // adds the entities it finds suitable for this project. The combined list cannot be
        // modified.
        return StreamEx.of(getEntities()).select(EntityPsi.class)
                .append(StreamEx.of(allBaseProjects())
                        .flatCollection(base -> base.getSuitableEntities(this))
                )
                .toImmutableList();
    }

    @Override
    public List<Entity> getEntitiesOf(DataStore dataStore) {
        return getEntitiesStreamOf(dataStore).collect(Collectors.toList());
    }

    @Override
    public Stream<Entity> getEntitiesStreamOf(@Nullable DataStore dataStore) {
        // A null data store is passed straight to the search service, which decides what it
        // matches.
        return entitySearch.getProjectEntitiesOf(dataStore).stream()
                .map(EntityPsi::getInstance);
    }

    @Nullable
    @Override
    public Entity getEntity(String qualifiedName) {
        if (qualifiedName == null) {
            return null;
        }
        final PsiClass psiClass = entitySearch.findByQualifiedName(qualifiedName);
        return psiClass == null ? null : EntityPsi.getInstance(psiClass);
    }

    @Nullable
    @Override
    public Entity getEntityByName(String name) {
        // Looks up by entity name rather than qualified class name, and unlike getEntity it sends
        // a null name on to the search.
        final PsiClass psiClass = entitySearch.find(name);
        return psiClass == null ? null : EntityPsi.getInstance(psiClass);
    }

    @ListenChanges
    @Override
    public boolean isMavenLocal() {
        return mavenLocal;
    }

    @Override
    public void setMavenLocal(boolean mavenLocal) {
        this.mavenLocal = mavenLocal;
    }

    @Override
    public void setModulePrefix(String modulePrefix) {
        // Also overwrites the model prefix, so setModelPrefix has to be called afterwards when the
        // two must differ.
        this.modulePrefix = modulePrefix;
        this.modelPrefix = modulePrefix;
    }

    @NotNull
    @Override
    public String getModulePrefix() {
        // A blank or null prefix reads back as "app", while the field keeps what was set.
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

    @ListenChanges
    @Override
    public String getTomcatPort() {
        // Each Tomcat port getter returns its default when the stored value is null or blank: a
        // tomcatPort of "  " reads as "8080". The shutdown, debug and AJP defaults below are
        // "8005", "8787" and "8009".
        return StringUtils.isBlank(tomcatPort) ? "8080" : tomcatPort;
    }

    @Override
    public void setTomcatPort(String tomcatPort) {
        this.tomcatPort = tomcatPort;
    }

    @ListenChanges
    @Override
    public String getTomcatShutdownPort() {
        return StringUtils.isBlank(tomcatShutdownPort) ? "8005" : tomcatShutdownPort;
    }

    @Override
    public void setTomcatShutdownPort(String tomcatShutdownPort) {
        this.tomcatShutdownPort = tomcatShutdownPort;
    }

    @ListenChanges
    @Override
    public String getTomcatDebugPort() {
        return StringUtils.isBlank(tomcatDebugPort) ? "8787" : tomcatDebugPort;
    }

    @Override
    public void setTomcatDebugPort(String tomcatDebugPort) {
        this.tomcatDebugPort = tomcatDebugPort;
    }

    @ListenChanges
    @Override
    public String getTomcatAjpPort() {
        return StringUtils.isBlank(tomcatAjpPort) ? "8009" : tomcatAjpPort;
    }

    @Override
    public void setTomcatAjpPort(String tomcatAjpPort) {
        this.tomcatAjpPort = tomcatAjpPort;
    }

    @ListenChanges
    @Override
    public boolean isGroovySupport() {
        return groovySupport;
    }

    @Override
    public void setGroovySupport(boolean groovySupport) {
        this.groovySupport = groovySupport;
    }

    @Override
    public List<View> getViews(boolean projectOnly, boolean withSystem) {
        List<View> views = new ArrayList<>();

        // Views of the project's own entities are filtered only by the system flag; projectOnly
        // has no effect on them.
        for (Entity entity : getEntities()) {
            for (View view : entity.getViews()) {
                if (view.isSystem() && !withSystem) {
                    continue;
                }

                views.add(view);
            }
        }

        for (BaseProject baseProject : allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getAllEntities()) {
                for (View view : baseEntity.getViews()) {
                    if (view.isSystem() && !withSystem) {
                        continue;
                    }

                    // For base project views both filters apply. With projectOnly true and
                    // withSystem false, a non-system base view is kept only if its file lies in
                    // the project production scope.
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
        return RestQueryLoader.getInstance(project).loadAllQueries();
    }

    @Override
    public List<RestService> getRestServices() {
        // Collects the REST services declared by every Spring service from getServices into one
        // list.
        return StreamEx.of(getServices())
                .flatCollection(Service::getRestServices)
                .toList();
    }

    @Override
    public List<RestQuery> getRestQueries(RestQueryConfig queryConfig) {
        // Reloads all REST queries and keeps those whose config is equal to the argument; a null
        // config matches queries that have none.
        return getRestQueries().stream()
                .filter(query -> Objects.equals(query.getRestQueryConfig(), queryConfig))
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public RestService getRestService(RestServiceConfig serviceConfig, String name) {
        // Searches only the given config, not the whole project, and returns the first service
        // with that name.
        return serviceConfig.getRestServices().stream()
                .filter(service -> service.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    @Nullable
    @Override
    public RestQuery getRestQuery(String name, Entity entity) {
        for (RestQuery restQuery : getRestQueries()) {
            // Both fields are compared with Objects.equals, so a null name or entity matches only
            // a query whose value is also null.
            if (Objects.equals(restQuery.getName(), name) && Objects.equals(restQuery.getEntity(), entity)) {
                return restQuery;
            }
        }
        return null;
    }

    @NotNull
    @Override
    public List<Service> getServices() {
        // Spring configs are read inside a read action, and the callback returns true so that
        // every config contributes its services.
        return ReadAction.compute(() -> {
            ArrayList<Service> services = new ArrayList<>();

            SpringConfigLoader.getInstance(project).processServiceConfigs(springConfig -> {
                services.addAll(springConfig.getServices());
                return true;
            });
            return services;
        });
    }

    @Override
    public Service getService(String name) {
        return ReadAction.compute(() -> {
            AtomicReference<Service> serviceRef = new AtomicReference<>();

            SpringConfigLoader.getInstance(project).processServiceConfigs(springConfig -> {
                // Within one config the first service with the name wins, and returning false
                // below stops the walk at the first config that has a match.
                Service service = StreamEx.of(springConfig.getServices())
                        .findFirst(s -> s.getName().equals(name))
                        .orElse(null);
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
        return this.warBuild;
    }

    @Override
    public void setWarBuild(WarBuild warBuild) {
        this.warBuild = warBuild;
    }

    @Override
    public boolean isBuildWar() {
        // A non-null WarBuild is the only thing that marks a WAR build as configured; hasUberJar
        // tests uberJar the same way.
        return this.warBuild != null;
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
        return this.uberJar != null;
    }

    @Override
    public WidgetSetStyle getWidgetSetStyle() {
        return this.widgetSetStyle;
    }

    @Override
    public void setWidgetSetStyle(WidgetSetStyle widgetSetStyle) {
        this.widgetSetStyle = widgetSetStyle;
    }

    @Override
    public boolean isInitMainDataStore() {
        return this.isInitMainDataStore;
    }

    @Override
    public RdbmsStore getMainDataStore() {
        // Any caller of this getter, even one that only reads the DB properties, sets the flag
        // that isInitMainDataStore reports.
        this.isInitMainDataStore = true;
        return DataStoreLoader.getInstance(project).getMainDataStore();
    }

    @Override
    public boolean isPremiumBaseProjectsAdded() {
        Collection<BaseProject> baseProjects = allBaseProjects();
        // A premium name among the base projects settles the answer without loading the external
        // config.
        if (StreamEx.of(baseProjects).anyMatch(baseProject -> PREMIUM_COMPONENTS_NAMES.contains(baseProject.getName()))) {
            return true;
        }

        Collection<String> premiumAddons = ExternalConfigManager.getInstance().getGroupPremiumAddons(project);
        // Otherwise the project counts as premium when a base project's artifact group appears in
        // the premium add-on groups that ExternalConfigManager reports for this project.
        return baseProjects.stream().anyMatch(baseProject -> premiumAddons.contains(baseProject.getArtifactGroup()));
    }

    @NotNull
    @Override
    public List<DataStore> getDataStores() {
        return DataStoreLoader.getInstance(project).getDataStores();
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
        // A blank or null value reads as "4.3.1"; the field keeps what was set.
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
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    @Override
    public void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;

        // The counter is bumped even when the flag does not change, so two calls with true still
        // yield two increments.
        syncModificationTracker.incModificationCount();
        LOGGER.info("StudioProject.incModificationCount");
    }

    @Override
    public List<View> getViews(GlobalSearchScope scope) {
        ArrayList<View> views = new ArrayList<>();

        Set<XmlFile> processed = new HashSet<>();
        // Visits each view file in the given scope and appends every view from its ViewConfig; the
        // callback always returns true, so all files are read.
        viewSearch.processViewFiles(scope, xmlFile -> {
            if (processed.contains(xmlFile)) {
                return true;
            }

            final ViewConfig viewConfig = ViewConfig.getInstance(xmlFile);

            views.addAll(viewConfig.getViews());

            return true;
        });

        return views;
    }

    @Override
    public List<View> getViews(ViewConfig viewConfig) {
        // Reads the views directly from the given config, without using the search index.
        return viewConfig.getViews();
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public String getOracleSystemUser() {
        return oracleSystemUser;
    }

    @Override
    public void setOracleSystemUser(String oracleSystemUser) {
        this.oracleSystemUser = oracleSystemUser;
    }

    @Override
    public String getOracleSystemPassword() {
        return oracleSystemPassword;
    }

    @Override
    public void setOracleSystemPassword(String oracleSystemPassword) {
        this.oracleSystemPassword = oracleSystemPassword;
    }

    @Override
    public void reset() {
        // Clears the settings that a project parse fills in. kotlinSupport, modelPrefix,
        // syncInProgress, the Oracle credentials and the main data store flag are not touched
        // here.
        artifactGroup = null;
        artifactVersion = null;
        artifactSnapshot = false;
        tomcatPath = null;
        copyright = null;
        classComment = null;
        frontClient = false;
        baseProjectsGroup = null;
        platformVersion = null;
        // Lists and the dbArtifacts map are cleared in place, so references handed out earlier see
        // them empty.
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
        // True only when the view's XML file lies in the project's production sources, so views
        // from libraries and test sources count as outside.
        return GlobalSearchScopesCore.projectProductionScope(project).accept(view.getViewConfig().getDocument().getVirtualFile());
    }

    @Override
    public long getModificationCount() {
        return syncModificationTracker.getModificationCount();
    }

    @ListenChanges
    @Override
    public boolean isKotlinSupport() {
        return kotlinSupport;
    }

    @Override
    public void setKotlinSupport(boolean kotlinSupport) {
        this.kotlinSupport = kotlinSupport;
    }

    @NotNull
    @Override
    public String getAvailableLocales() {
        // Read from the GLOBAL module's app properties; a missing property becomes an empty
        // string.
        return StringUtil.notNullize(appPropertiesFacade.getProperty(CubaModule.GLOBAL, "cuba.availableLocales"));
    }
}
