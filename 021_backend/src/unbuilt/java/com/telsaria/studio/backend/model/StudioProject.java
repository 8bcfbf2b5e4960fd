/*
 * Project-level service interface for the parsed project model: identity, prefixes, versions and
 * ports, repositories, base projects, entities, enums, screens, menus, views, REST queries and
 * services, data stores and build outputs, with setters for the editable settings. Static helpers
 * fetch the implementation from the IntelliJ project, check whether parsing has finished, pick the
 * Cuba repository out of a repository list and expand base projects with their dependencies. The
 * string constants name settings and hold default values. Service.getInstance passes this service
 * as a cache dependency, so its modification count invalidates cached service wrappers.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.front.FrontProject;
import com.telsaria.studio.backend.pm.ProjectInfoProvider;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectType;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StudioProject extends ProjectInfoProvider {

    /**
     * Project type with the ID "cuba".
     */
    ProjectType CUBA_PROJECT_TYPE = new ProjectType("cuba");

    /**
     * Setting key names; most have getter and setter pairs below with matching names.
     */
    String NAME = "name";
    String NAMESPACE = "namespace";
    String TOMCAT_PATH = "tomcatPath";
    String TOMCAT_PORT = "tomcatPort";
    String TOMCAT_SHUTDOWN_PORT = "tomcatShutdownPort";
    String TOMCAT_DEBUG_PORT = "tomcatDebugPort";
    String TOMCAT_AJP_PORT = "tomcatAjpPort";
    String MAVEN_LOCAL = "mavenLocal";
    String CORE = "core";
    String PLATFORM_VERSION = "platformVersion";
    String ARTIFACT_VERSION = "artifactVersion";
    String ARTIFACT_SNAPSHOT = "artifactSnapshot";
    String OWN_BASE_PROJECTS = "ownBaseProjects";
    /**
     * Placeholder text for a value that is not known.
     */
    String UNKNOWN = "<unknown>";
    String DEFAULT_MODULE_PREFIX = "app";
    /**
     * Default Tomcat ports are kept as strings, matching the String-typed port getters and
     * setters.
     */
    String DEFAULT_TOMCAT_PORT = "8080";
    String DEFAULT_TOMCAT_SHUTDOWN_PORT = "8005";
    String DEFAULT_TOMCAT_DEBUG_PORT = "8787";
    String DEFAULT_TOMCAT_AJP_PORT = "8009";
    String MODEL_PREFIX = "modelPrefix";
    String MODULE_PREFIX = "modulePrefix";
    String GROOVY_SUPPORT = "groovySupport";
    String KOTLIN_SUPPORT = "kotlinSupport";
    String REPOSITORIES = "repositories";
    String CUBA_REPOSITORY = "cubaRepository";

    /**
     * Fetches the implementation registered for this project through ServiceManager.
     */
    static StudioProject getInstance(Project project) {
        return ServiceManager.getService(project, StudioProject.class);
    }

    static boolean isCubaProjectParsed(Project project) {
        // The disposed check runs first, so a disposed project returns false without any service
        // lookup.
        return !project.isDisposed() && getInstance(project).isCubaProjectParsed();
    }

    @Nullable
    static CubaRepository getCubaRepository(Collection<Repository> parsedConfigs) {
        // Returns the first CubaRepository in the collection's iteration order, or null when there
        // is none.
        return StreamEx.of(parsedConfigs).select(CubaRepository.class).findFirst().orElse(null);
    }

    /**
     * Instance-level parse flag read by the static isCubaProjectParsed helper.
     */
    boolean isCubaProjectParsed();

    @Override
    boolean isFrontClient();

    void setFrontClient(boolean frontClient);

    @Override
    @NotNull
    String getName();

    void setName(String name);

    @Override
    @NotNull
    String getPath();

    @Override
    @NotNull
    String getNamespace();

    @Override
    @NotNull
    String getRootPackage();

    @Override
    @NotNull
    String getRootPath();

    String getArtifactGroup();

    void setArtifactGroup(String groupId);

    String getArtifactVersion();

    void setArtifactVersion(String platformVersion);

    boolean isArtifactSnapshot();

    void setArtifactSnapshot(boolean platformSnapshot);

    String getTomcatPath();

    void setTomcatPath(String tomcatPath);

    @Override
    @NotNull
    DbProperties getMainDbProperties();

    /**
     * Non-null counterpart of getCubaRepository below.
     */
    @NotNull
    CubaRepository getCubaRepositoryNN();

    /**
     * Returns {@link CubaRepository} or <b>null</b>.
     */
    @Nullable
    CubaRepository getCubaRepository();

    boolean isCore();

    @Override
    boolean isGui();

    @Override
    boolean isWebClient();

    @Override
    boolean isDesktopClient();

    @Override
    boolean isPortal();

    @Override
    boolean isWebToolkit();

    @Override
    @NotNull
    List<Repository> getRepositories();

    @Override
    @NotNull
    String getCopyright();

    void setCopyright(String copyright);

    @Override
    String getClassComment();

    void setClassComment(String classComment);

    @Override
    @NotNull
    List<Screen> getScreens();

    /**
     * Looks up a single screen by name.
     */
    Screen getScreen(String name);

    @Override
    @NotNull
    List<MenuConfig> getMenus();

    @Override
    BaseProjectsGroup getBaseProjectsGroup();

    void setBaseProjectsGroup(BaseProjectsGroup baseProjectsGroup);

    String getPlatformVersion();

    void setPlatformVersion(String platformVersion);

    /**
     * Returns all unique basic projects for the given project that needed for .ddl files generation.
     */
    List<BaseProject> allBaseProjectsNeededGenerateDbScripts();

    Map<String, File> getDbArtifacts();

    /**
     * Tells whether DDL scripts are to be generated for the given base project.
     */
    boolean isGenerateDdlScripts(BaseProject project);

    /**
     * Expands base projects with their dependencies into one set.
     */
    static Set<BaseProject> allBaseProjects(@Nullable List<BaseProject> baseProjects) {
        // A null list yields an immutable empty set; otherwise the result is a mutable HashSet.
        if (baseProjects == null)
            return Collections.emptySet();

        Set<BaseProject> resultSet = new HashSet<>();
        for (BaseProject baseProject : baseProjects) {
            resultSet.add(baseProject);
            // Duplicates collapse in the set: for [A, B] where both A.allDependsOn() and
            // B.allDependsOn() return {C}, the result is {A, B, C} with C only once.
            resultSet.addAll(baseProject.allDependsOn());
        }

        return resultSet;
    }

    @Override
    @NotNull
    List<BaseProject> getOwnBaseProjects();

    /**
     * Own base projects are replaced by clearing them and then adding each one.
     */
    void clearOwnBaseProjects();

    void addOwnBaseProject(BaseProject baseProject);

    @Nullable
    BaseProject getCubaProject();

    /**
     * Lookup of a base project by a non-null id, giving null when none matches.
     */
    @Nullable
    BaseProject getBaseProject(@NotNull String id);

    /**
     * Enums limited to a module; the parameter is nullable.
     */
    List<Enum> getEnums(@Nullable Module module);

    List<Enum> getEnums();

    Enum getEnum(String qualifiedClassName);

    List<Entity> getEntities();

    @NotNull
    List<EntityPsi> getAllEntities();

    /**
     * List of entities belonging to one data store.
     */
    List<Entity> getEntitiesOf(DataStore defaultDataStore);

    /**
     * Stream variant that, unlike the list variant, declares a nullable data store.
     */
    Stream<Entity> getEntitiesStreamOf(@Nullable DataStore dataStore);

    @Nullable Entity getEntity(String entityName);

    @Nullable Entity getEntityByName(String declaredEntityName);

    boolean isMavenLocal();

    void setMavenLocal(boolean mavenLocal);

    void setModulePrefix(String modulePrefix);

    @Override
    @NotNull
    String getModulePrefix();

    String getModelPrefix();

    void setModelPrefix(String modelPrefix);

    /**
     * Records whether the module prefix is defined as a variable, separately from its value.
     */
    void setModulePrefixVariableDefined(boolean variableDefined);

    boolean isModulePrefixVariableDefined();

    @Override
    String getTomcatPort();

    @Override
    void setTomcatPort(String tomcatPort);

    String getTomcatShutdownPort();

    void setTomcatShutdownPort(String tomcatShutdownPort);

    String getTomcatDebugPort();

    void setTomcatDebugPort(String tomcatDebugPort);

    String getTomcatAjpPort();

    void setTomcatAjpPort(String tomcatAjpPort);

    @Override
    boolean isGroovySupport();

    void setGroovySupport(boolean groovySupport);

    List<View> getViews(boolean all, boolean ownOnly);

    List<RestQuery> getRestQueries();

    List<RestService> getRestServices();

    List<RestQuery> getRestQueries(RestQueryConfig restQueryConfig);

    /**
     * Looks up a REST service by name within one config, giving null when none matches.
     */
    @Nullable
    RestService getRestService(RestServiceConfig restServiceConfig, String name);

    /**
     * Looks up a REST query by name string and entity, giving null when none matches.
     */
    @Nullable
    RestQuery getRestQuery(String s, Entity entity);

    @Override
    @NotNull List<Service> getServices();

    /**
     * Single-service lookup by name.
     */
    Service getService(String name);

    @Nullable WarBuild getWarBuild();

    void setWarBuild(WarBuild warBuild);

    boolean isBuildWar();

    UberJar getUberJar();

    void setUberJar(UberJar uberJar);

    boolean hasUberJar();

    WidgetSetStyle getWidgetSetStyle();

    void setWidgetSetStyle(WidgetSetStyle widgetSetStyleClientTheme);

    boolean isInitMainDataStore();

    RdbmsStore getMainDataStore();

    boolean isPremiumBaseProjectsAdded();

    @Override
    @NotNull List<DataStore> getDataStores();

    void setCubaGradlePluginVersion(String buildScriptCubaPluginVersion);

    String getCubaGradlePluginVersion();

    String getGradleVersion();

    void setGradleVersion(String rootProjectGradleWrapperVersion);

    FrontProject getFrontProject();

    /**
     * Flag for a project that is newly created.
     */
    boolean isNew();

    void setNew(boolean isNew);

    /**
     * Flag kept by the model while a sync is running.
     */
    boolean isSyncInProgress();

    void setSyncInProgress(boolean syncInProgress);

    List<View> getViews(GlobalSearchScope globalSearchScope);

    List<View> getViews(ViewConfig viewConfig);

    Project getProject();

    String getOracleSystemUser();

    void setOracleSystemUser(String oracleSystemUser);

    String getOracleSystemPassword();

    void setOracleSystemPassword(String oracleSystemPassword);

    /**
     * Clears the model state held by the implementation.
     */
    void reset();

    boolean viewFromProject(View view);

    /**
     * Counter consulted when this service serves as a cached-value dependency.
     */
    @Override
    long getModificationCount();

    @Override
    boolean isKotlinSupport();

    void setKotlinSupport(boolean kotlinSupport);
}
