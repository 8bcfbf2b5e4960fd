/*
 * Describes the project model that the studio backend keeps as a project-level IntelliJ service,
 * reached through getInstance. It declares string constants for setting names, default Tomcat
 * ports as text, and accessors for build settings, repositories, base projects, entities, enums,
 * screens, views, services, REST queries and data stores. A few static and default helpers carry
 * real logic. isCubaProjectParsed checks disposal before it reaches the service, getCubaRepository
 * picks the first CubaRepository, allBaseProjects gathers projects together with their
 * dependencies, and the datastore-keyed credentials lookup maps an empty name to a fixed main key.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.front.FrontProject;
import com.telsaria.studio.backend.pm.ProjectInfoProvider;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectType;
import com.intellij.openapi.util.text.StringUtil;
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
     * The project type is identified by the id "cuba".
     */
    ProjectType CUBA_PROJECT_TYPE = new ProjectType("cuba");

    /**
     * Constant names for project settings; nothing in this interface reads them.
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

    String UNKNOWN = "<unknown>";

    String DEFAULT_MODULE_PREFIX = "app";
    /**
     * The default ports are kept as strings, matching the String type of the Tomcat port getters
     * and setters below.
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
     * Gives the one StudioProject registered for the given IntelliJ project; Service.getInstance
     * passes this object as a dependency of its cached value.
     */
    static StudioProject getInstance(Project project) {
        return ServiceManager.getService(project, StudioProject.class);
    }

    static boolean isCubaProjectParsed(Project project) {
        // Disposal is checked first, so a closed project returns false without looking up its
        // service.
        return !project.isDisposed() && getInstance(project).isCubaProjectParsed();
    }

    @Nullable
    static CubaRepository getCubaRepository(Collection<Repository> repositories) {
        // select keeps only CubaRepository instances and casts them; the first in iteration order
        // is returned, and null when there is none or the collection is empty.
        return StreamEx.of(repositories).select(CubaRepository.class).findFirst().orElse(null);
    }

    /**
     * The instance-level flag that the static isCubaProjectParsed(Project) consults after its
     * disposal check.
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

    void setPath(String path);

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

    void setArtifactGroup(String artifactGroup);

    String getArtifactVersion();

    void setArtifactVersion(String artifactVersion);

    boolean isArtifactSnapshot();

    void setArtifactSnapshot(boolean artifactSnapshot);

    String getTomcatPath();

    void setTomcatPath(String tomcatPath);

    @Override
    @NotNull
    DbProperties getMainDbProperties();

    /**
     * Unlike getCubaRepository below, this variant is declared never to return null, so callers
     * need no null check.
     */
    @NotNull
    CubaRepository getCubaRepositoryNN();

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

    void addRepository(@NotNull Repository repository);

    void clearRepositories();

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
     * The nullable dsScope appears to let callers leave the data-store scope open;
     * isGenerateDdlScripts takes the same kind of argument.
     */
    List<BaseProject> allBaseProjectsNeededGenerateDbScripts(@Nullable String dsScope);

    Map<String, File> getDbArtifacts();

    boolean isGenerateDdlScripts(BaseProject baseProject, @Nullable String dsScope);

    /**
     * Flattens the given base projects and everything each one depends on through allDependsOn
     * into one set, which drops duplicates. For example, if A and B both depend on C, the result
     * is {A, B, C}.
     */
    static Set<BaseProject> allBaseProjects(@Nullable List<BaseProject> baseProjects) {
        if (baseProjects == null) {
            // A null list gives the shared immutable empty set, while any other input gives a new
            // mutable HashSet, so callers should not add to the result.
            return Collections.emptySet();
        }
        Set<BaseProject> set = new HashSet<>();
        for (BaseProject project : baseProjects) {
            set.add(project);
            set.addAll(project.allDependsOn());
        }
        return set;
    }

    @Override
    @NotNull
    List<BaseProject> getOwnBaseProjects();

    void clearOwnBaseProjects();

    void addOwnBaseProject(BaseProject baseProject);

    @Nullable
    BaseProject getCubaProject();

    @Nullable
    BaseProject getBaseProject(@NotNull String id);

    List<Enum> getEnums(@Nullable Module module);

    List<Enum> getEnums();

    Enum getEnum(String id);

    List<Entity> getProjectEntities();

    @NotNull
    List<EntityPsi> getAllEntities();

    List<Entity> getProjectEntitiesOf(DataStore dataStore);

    Stream<Entity> getProjectEntitiesStreamOf(@Nullable DataStore dataStore);

    @Nullable
    Entity getEntity(String entityClass);

    @Nullable
    Entity getEntityByName(String entityName);

    boolean isMavenLocal();

    void setMavenLocal(boolean mavenLocal);

    void setModulePrefix(String prefix);

    @Override
    @NotNull
    String getModulePrefix();

    String getModelPrefix();

    void setModelPrefix(String prefix);

    void setModulePrefixVariableDefined(boolean modulePrefixVariableDefined);

    boolean isModulePrefixVariableDefined();

    @Override
    String getTomcatPort();

    @Override
    void setTomcatPort(String port);

    String getTomcatShutdownPort();

    void setTomcatShutdownPort(String port);

    String getTomcatDebugPort();

    void setTomcatDebugPort(String port);

    String getTomcatAjpPort();

    void setTomcatAjpPort(String port);

    @Override
    boolean isGroovySupport();

    void setGroovySupport(boolean groovySupport);

    /**
     * The two flags choose whether views from base projects, from the project itself, or both are
     * included.
     */
    List<View> getViews(boolean includeBase, boolean includeOwn);

    List<RestQuery> getRestQueries();

    List<RestService> getRestServices();

    List<RestQuery> getRestQueries(RestQueryConfig rqc);

    /**
     * Returns null when the config has no service with the given name.
     */
    @Nullable
    RestService getRestService(RestServiceConfig rsc, String serviceName);

    @Nullable
    RestQuery getRestQuery(String queryName, Entity entity);

    @Override
    @NotNull
    List<Service> getServices();

    /**
     * Looks a service up by an id string; unlike getServices, no nullness is declared.
     */
    Service getService(String id);

    @Nullable
    WarBuild getWarBuild();

    void setWarBuild(WarBuild warBuild);

    boolean isBuildWar();

    UberJar getUberJar();

    void setUberJar(UberJar uberJar);

    boolean hasUberJar();

    WidgetSetStyle getWidgetSetStyle();

    void setWidgetSetStyle(WidgetSetStyle widgetSetStyle);

    boolean isInitMainDataStore();

    RdbmsStore getMainDataStore();

    boolean isPremiumBaseProjectsAdded();

    @Override
    @NotNull
    List<DataStore> getDataStores();

    void setCubaGradlePluginVersion(String cubaGradlePluginVersion);

    String getCubaGradlePluginVersion();

    String getGradleVersion();

    void setGradleVersion(String gradleVersion);

    String getGradlePluginJarPath();

    void setGradlePluginJarPath(String gradlePluginJarPath);

    FrontProject getFrontProject();

    boolean isNew();

    void setNew(boolean aNew);

    boolean isSyncInProgress();

    void setSyncInProgress(boolean syncInProgress);

    List<View> getViews(GlobalSearchScope globalSearchScope);

    List<View> getViews(ViewConfig sourceConfig);

    Project getProject();

    Map<String, OracleSystemCredentials> getOracleSystemCredentials();

    @Nullable
    default OracleSystemCredentials getOracleSystemCredentials(@Nullable String datastore) {
        // A null or empty name is turned into the key "_MAIN_", so getOracleSystemCredentials("")
        // reads the "_MAIN_" entry while "reports" reads the "reports" entry.
        if (StringUtil.isEmpty(datastore)) {
            datastore = "_MAIN_";
        }
        // Map.get gives null when no credentials are stored under that key.
        return getOracleSystemCredentials().get(datastore);
    }

    void setOracleSystemCredentials(Map<String, OracleSystemCredentials> oracleSystemCredentials);

    void reset();

    boolean viewFromProject(View view);

    /**
     * Declared again from ProjectInfoProvider; the count serves as a change counter for the model.
     */
    @Override
    long getModificationCount();

    @Override
    boolean isKotlinSupport();

    void setKotlinSupport(boolean kotlinSupport);
}
