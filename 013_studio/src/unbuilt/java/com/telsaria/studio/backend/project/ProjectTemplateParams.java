/*
 * Builds the flat name-to-value map that project templates are filled from, using the project
 * model, the studio config and an optional application-property lookup. getParameters is the only
 * public producer: it copies project and config values, adds platform-version flags, and calls
 * private helpers that turn parts of the model into ready-made text, such as indented Gradle
 * dependency lines, quoted jar lists and space-joined property values. The three join helpers
 * share one sorted base-project list, cached in a field on first use, so the sort runs once per
 * instance. Call setPropertyLookup before getParameters, or the three 6.3+ config path keys come
 * out null.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.AppPropertyScope;
import com.telsaria.studio.backend.entity.DbTypeMapper;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Dependency;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.WebToolkitModule;
import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.CustomProject;
import com.telsaria.studio.common.model.project.Platform;

import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds the project, config and header renderer given at construction; each getParameters call
 * rebuilds the map, though the sorted base-project list is kept from the first call.
 */
public class ProjectTemplateParams {
    private Project project;
    private StudioConfig config;
    private TemplateProcessor headerFormatter;
    /**
     * Cache for getSortedBaseProjects; stays null until the first join call, then the same sorted
     * list is returned for the life of this instance.
     */
    private List<BaseProject> baseProjects;

    /**
     * May be null; getCoreProperty then returns null for every property.
     */
    @Nullable
    private AppProperties propertyLookup;

    public ProjectTemplateParams(Project project, StudioConfig config, TemplateProcessor headerFormatter) {
        this.project = project;
        this.config = config;
        this.headerFormatter = headerFormatter;
    }

    /**
     * Must be set before getParameters for the persistence, metadata and view config paths to be
     * filled on 6.3+ projects.
     */
    public void setPropertyLookup(@Nullable AppProperties propertyLookup) {
        this.propertyLookup = propertyLookup;
    }

    /**
     * Builds a new HashMap on each call. Most keys follow a "section_field" naming that templates
     * rely on, so renaming a key breaks any template that reads it.
     */
    public Map<String, Object> getParameters() {
        Map<String, Object> m = new HashMap<>();
        // Each flag is a Boolean computed from the base projects group; the 6.2 and 6.3 flags are
        // also kept as locals because later keys depend on them.
        m.put("platform_5_3_plus", VersionUtils.isPlatform53Plus(project.getBaseProjectsGroup()));
        m.put("platform_5_4_plus", VersionUtils.isPlatform54Plus(project.getBaseProjectsGroup()));
        m.put("platform_5_5_plus", VersionUtils.isPlatform55Plus(project.getBaseProjectsGroup()));
        m.put("platform_5_6_1_plus", VersionUtils.isPlatform561Plus(project.getBaseProjectsGroup()));
        m.put("platform_6_0_plus", VersionUtils.isPlatform60Plus(project.getBaseProjectsGroup()));
        m.put("platform_6_0_7_plus", VersionUtils.isPlatform607Plus(project.getBaseProjectsGroup()));

        m.put("platform_6_1_plus", VersionUtils.isPlatform61Plus(project.getBaseProjectsGroup()));
        boolean platform_6_2_plus = VersionUtils.isPlatform62Plus(project.getBaseProjectsGroup());
        m.put("platform_6_2_plus", platform_6_2_plus);
        boolean platform_6_3_plus = VersionUtils.isPlatform63Plus(project.getBaseProjectsGroup());
        m.put("platform_6_3_plus", platform_6_3_plus);

        // Both keys follow the same flag: a 6.2+ project gets "3.0" and "3_0", older ones "2.5"
        // and "2_5", so the version and schema file name always agree.
        m.put("webXmlVersion", platform_6_2_plus ? "3.0" : "2.5");
        m.put("webAppXsdVersion", platform_6_2_plus ? "3_0" : "2_5");

        m.put("modulePrefix", project.getModulePrefix());

        m.put("project_modulePrefix", project.getModulePrefix());

        m.put("project_name", project.getName());
        m.put("project_path", project.getPath());
        m.put("project_rootPath", project.getRootPath());
        m.put("project_tomcatPort", project.getTomcatPort());
        m.put("project_tomcatDebugPort", project.getTomcatDebugPort());
        m.put("project_tomcatShutdownPort", project.getTomcatShutdownPort());
        m.put("project_tomcatAjpPort", project.getTomcatAjpPort());
        m.put("project_tomcatPath", project.getTomcatPath());
        m.put("project_copyright", project.getCopyright());
        m.put("project_namespace", project.getNamespace());
        m.put("project_rootPackage", project.getRootPackage());
        m.put("project_classComment", project.getClassComment());
        // A project with no VCS yields a null value under this key rather than a missing key.
        m.put("project_vcs_ideName", project.getVcs() != null ? project.getVcs().ideName : null);
        m.put("project_mavenLocal", project.isMavenLocal());
        m.put("project_baseProjectsGroup_widgetSet", getWidgetSets());
        m.put("project_baseProjectsGroup_version", project.getBaseProjectsGroup().getVersion());
        m.put("project_services", getServiceInterfaces());
        m.put("project_groovy_support", project.isGroovySupport());
        // Reads only the first gradle plugin entry; get(0) fails on an empty list, so the group
        // must define at least one.
        m.put("project_baseProjectsGroup_gradlePlugins_version", project.getBaseProjectsGroup().getGradlePlugins().get(0).getVersion());
        m.put("project_baseProjectsGroup_applicationClassName", project.getBaseProjectsGroup().getApplicationClassName());
        // All database keys come from the main data store's properties; extra data stores only
        // affect core_dependencies, through getDependencies.
        m.put("project_dbProperties_type_id", project.getMainDbProperties().getType().getId());
        m.put("project_dbProperties_jdbc_gav", DbProperties.getJdbcGav(project.getMainDbProperties().getType(), project));
        m.put("project_dbProperties_type_dbmsVersion", project.getMainDbProperties().getType().getDbmsVersion());
        m.put("project_dbProperties_type_driver", project.getMainDbProperties().getType().getDriver());
        m.put("project_dbProperties_url", project.getMainDbProperties().getUrl());
        m.put("project_dbProperties_host", project.getMainDbProperties().getHost());
        m.put("project_dbProperties_name", project.getMainDbProperties().getDatabaseName());
        m.put("project_dbProperties_connectionParams", project.getMainDbProperties().getConnectionParams());
        m.put("project_dbProperties_user", project.getMainDbProperties().getUser());
        m.put("project_dbProperties_password", project.getMainDbProperties().getPassword());
        m.put("project_dbProperties_oracleSystemPassword", project.getMainDbProperties().getOracleSystemPassword());
        m.put("project_webToolkit", project.isWebToolkit());
        m.put("project_desktopClient", project.isDesktopClient());
        m.put("project_portal", project.isPortal());
        m.put("project_ideIdea", project.isIdeIdea());
        m.put("project_ideEclipse", project.isIdeEclipse());
        // Each call gives an empty string when the project has no module of that class, so
        // templates can print the value without checking.
        m.put("global_dependencies", getDependencies(GlobalModule.class));
        m.put("core_dependencies", getDependencies(CoreModule.class));
        m.put("web_dependencies", getDependencies(WebModule.class));
        m.put("gui_dependencies", getDependencies(GuiModule.class));
        m.put("webToolkit_dependencies", getDependencies(WebToolkitModule.class));
        m.put("portal_dependencies", getDependencies(PortalModule.class));
        m.put("desktop_dependencies", getDependencies(DesktopModule.class));
        m.put("buildscript_dependencies", getBuildScriptDependencies());
        m.put("component_ids", getComponentIds());
        // Jars come from the project's own modules and are deduplicated; the extension variants
        // below walk every base project's modules instead and keep repeats.
        m.put("core_appJars", getAppJars(BaseModule::isCoreJar));
        m.put("web_appJars", getAppJars(BaseModule::isWebJar));
        m.put("portal_appJars", getAppJars(BaseModule::isPortalJar));
        m.put("core_extension_appJars", getExtensionAppJars(BaseModule::isCoreJar));
        m.put("web_extension_appJars", getExtensionAppJars(BaseModule::isWebJar));
        m.put("portal_extension_appJars", getExtensionAppJars(BaseModule::isPortalJar));
        m.put("config_repositoryUrl", config.getRepositoryUrl());
        m.put("config_repositoryUser", config.getRepositoryUser());
        m.put("config_repositoryPassword", config.getRepositoryPassword());
        m.put("Studio_PREMIUM_REPOSITORY_URL", "https://repo.vendor.example/content/groups/premium");
        m.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
        m.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");
        m.put("Studio_REPOSITORY_USER_GRADLE_PROP", "repoUser");
        m.put("Studio_REPOSITORY_PASSWORD_GRADLE_PROP", "repoPass");
        m.put("Studio_GRADLE_VERSION", "2.13");
        m.put("widgetset", getWidgetSet());
        m.put("chartsAdded", hasCharts());
        m.put("premiumBaseProjectsAdded", project.isPremiumBaseProjectsAdded());
        // Only 6.3+ projects get these keys; for older ones the keys are absent, not null.
        if (platform_6_3_plus) {
            m.put("persistenceConfigPath", getCoreProperty("cuba.persistenceConfig"));
            m.put("metadataConfigPath", getCoreProperty("cuba.metadataConfig"));
            m.put("viewConfigPath", getCoreProperty("cuba.viewsConfig"));
        }

        // Produces 16 letters or digits drawn with SecureRandom, escaped for use inside a Java
        // string literal, so every generated project gets its own key.
        m.put("keyForSecurityTokenEncryption", StringEscapeUtils.escapeJava(
                RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom())));
        // The session id is built from two random longs and is only added for 6.3+ projects.
        if (platform_6_3_plus) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            m.put("anonymousSessionId", new UUID(random.nextLong(), random.nextLong()).toString());
        }

        // The schema version derived from the platform version selects the namespace for each of
        // the four XML kinds below.
        String platformVersion = VersionUtils.getSchemaVersion(project.getBaseProjectsGroup().getPlatformVersion());
        m.put("xmlNamespace_view", StudioXml.getCubaNamespace(platformVersion, "view"));
        m.put("xmlNamespace_screens", StudioXml.getCubaNamespace(platformVersion, "screens"));
        m.put("xmlNamespace_menu", StudioXml.getCubaNamespace(platformVersion, "menu"));
        m.put("xmlNamespace_metadata", StudioXml.getCubaNamespace(platformVersion, "metadata"));
        m.put("copyright", headerFormatter.renderSource(project.getCopyright(), "", project.getName()));
        m.put("classComment", headerFormatter.renderSource(project.getClassComment(), "", project.getName()));

        // Checked against the file system at call time, so the result reflects whether the
        // descriptor file exists at that moment.
        m.put("appComponentDescriptorExist", Files.exists(project.getProjectPaths().getAppComponentDescriptorPath()));

        // Each value is the space-joined list of that property across sorted base projects, read
        // at the CORE platform; the web and desktop maps below read the WEB and DESKTOP platforms.
        Map<String, String> coreBaseAppPropertiesMap = new HashMap<>();
        coreBaseAppPropertiesMap.put("cuba.springContextConfig", joinCoreValues("cuba.springContextConfig"));
        coreBaseAppPropertiesMap.put("cuba.persistenceConfig", joinCoreValues("cuba.persistenceConfig"));
        coreBaseAppPropertiesMap.put("cuba.metadataConfig", joinCoreValues("cuba.metadataConfig"));
        coreBaseAppPropertiesMap.put("cuba.viewsConfig", joinCoreValues("cuba.viewsConfig"));
        coreBaseAppPropertiesMap.put("cuba.mainMessagePack", joinCoreValues("cuba.mainMessagePack"));
        m.put("coreBaseAppProperties", coreBaseAppPropertiesMap);

        Map<String, String> webBaseAppPropertiesMap = new HashMap<>();
        webBaseAppPropertiesMap.put("cuba.springContextConfig", joinWebValues("cuba.springContextConfig"));
        webBaseAppPropertiesMap.put("cuba.persistenceConfig", joinWebValues("cuba.persistenceConfig"));
        webBaseAppPropertiesMap.put("cuba.metadataConfig", joinWebValues("cuba.metadataConfig"));
        webBaseAppPropertiesMap.put("cuba.viewsConfig", joinWebValues("cuba.viewsConfig"));
        webBaseAppPropertiesMap.put("cuba.mainMessagePack", joinWebValues("cuba.mainMessagePack"));
        webBaseAppPropertiesMap.put("cuba.windowConfig", joinWebValues("cuba.windowConfig"));
        webBaseAppPropertiesMap.put("cuba.menuConfig", joinWebValues("cuba.menuConfig"));
        webBaseAppPropertiesMap.put("cuba.permissionConfig", joinWebValues("cuba.permissionConfig"));
        webBaseAppPropertiesMap.put("cuba.creditsConfig", joinWebValues("cuba.creditsConfig"));
        webBaseAppPropertiesMap.put("cuba.dispatcherSpringContextConfig", joinWebValues("cuba.dispatcherSpringContextConfig"));
        m.put("webBaseAppProperties", webBaseAppPropertiesMap);

        Map<String, String> desktopBaseAppPropertiesMap = new HashMap<>();
        desktopBaseAppPropertiesMap.put("cuba.springContextConfig", joinDesktopValues("cuba.springContextConfig"));
        desktopBaseAppPropertiesMap.put("cuba.persistenceConfig", joinDesktopValues("cuba.persistenceConfig"));
        desktopBaseAppPropertiesMap.put("cuba.metadataConfig", joinDesktopValues("cuba.metadataConfig"));
        desktopBaseAppPropertiesMap.put("cuba.viewsConfig", joinDesktopValues("cuba.viewsConfig"));
        desktopBaseAppPropertiesMap.put("cuba.mainMessagePack", joinDesktopValues("cuba.mainMessagePack"));
        desktopBaseAppPropertiesMap.put("cuba.windowConfig", joinDesktopValues("cuba.windowConfig"));
        desktopBaseAppPropertiesMap.put("cuba.menuConfig", joinDesktopValues("cuba.menuConfig"));
        desktopBaseAppPropertiesMap.put("cuba.permissionConfig", joinDesktopValues("cuba.permissionConfig"));
        desktopBaseAppPropertiesMap.put("cuba.mainMessagePack", joinDesktopValues("cuba.mainMessagePack"));
        m.put("desktopBaseAppProperties", desktopBaseAppPropertiesMap);

        return m;
    }

    /**
     * Returns the first CORE-scope value for the property, or null when no lookup is set or the
     * lookup has no value.
     */
    @Nullable
    private String getCoreProperty(String property) {
        if (propertyLookup == null) {
            return null;
        }

        List<String> values = propertyLookup.getValues(AppPropertyScope.CORE, property);
        if (values.isEmpty()) {
            return null;
        }

        return values.get(0);
    }

    /**
     * Collects each component base project's web widget set except the two default ones; the
     * LinkedHashSet keeps first-seen order and drops repeats.
     */
    private Set<String> getWidgetSets() {
        Set<String> widgetSets = new LinkedHashSet<>();
        for (CustomProject baseProject : project.getComponentBaseProjects()) {
            String widgetSet = baseProject.getProperty(Platform.WEB, "cuba.web.widgetSet");
            if (!"com.telsaria.cuba.web.toolkit.ui.WidgetSet".equals(widgetSet)
                    && !"com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet".equals(widgetSet)) {
                widgetSets.add(widgetSet);
            }
        }
        return widgetSets;
    }

    /**
     * Maps service name to interface class name; if two services share a name, the later one wins.
     */
    private Map<String, String> getServiceInterfaces() {
        Map<String, String> result = new HashMap<>();
        for (ServiceDescriptor serviceDescriptor : project.getServices()) {
            result.put(serviceDescriptor.getName(), serviceDescriptor.getInterfaceClassName().getClassName());
        }
        return result;
    }

    /**
     * Before 6.3 the result is empty. Otherwise distinct artifact groups of the base projects are
     * joined with single spaces, in first-seen order: groups g1, g2, g1 give "g1 g2".
     */
    private String getComponentIds() {
        boolean platform_6_3_plus = VersionUtils.isPlatform63Plus(project.getBaseProjectsGroup());
        if (!platform_6_3_plus)
            return "";
        else {
            Set<String> componentGroups = project.getBaseProjects().stream()
                    .map(BaseProject::getArtifactGroup)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            return Joiner.on(' ').join(componentGroups);
        }
    }

    /**
     * Only for 6.3+: gathers each global base module's build-script dependency, skipping blank
     * ones and repeats, and emits each on its own line indented by eight spaces.
     */
    private String getBuildScriptDependencies() {
        boolean platform_6_3_plus = VersionUtils.isPlatform63Plus(project.getBaseProjectsGroup());
        if (!platform_6_3_plus)
            return "";
        else {
            Set<String> projects = new LinkedHashSet<>();
            GlobalModule module = project.getModule(GlobalModule.class);
            for (BaseModule baseModule : module.getBaseModules()) {
                String dependency = baseModule.getBuildScriptDependency();
                if (StringUtils.isNotBlank(dependency))
                    projects.add(dependency);
            }

            StringBuilder sb = new StringBuilder();
            for (String dep : projects) {
                sb.append("        ").append(dep).append("\n");
            }

            return sb.toString();
        }
    }

    /**
     * Returns one line per dependency, each indented by eight spaces and ending in a newline; the
     * LinkedHashSet keeps insertion order and drops exact duplicates across the three sources.
     */
    private String getDependencies(Class<? extends Module> moduleClass) {
        Set<String> projects = new LinkedHashSet<>();

        // A missing module class gives an empty string instead of failing.
        Module module = project.findModule(moduleClass);
        if (module == null)
            return "";

        boolean platform_6_3_plus = VersionUtils.isPlatform63Plus(project.getBaseProjectsGroup());

        // not used in 6.3 and newer
        if (!platform_6_3_plus) {
            for (BaseModule baseModule : module.getBaseModules()) {
                for (String dependency : baseModule.getDependenciesFor(project)) {
                    projects.add(dependency);
                }
            }
        }

        // isAssignableFrom is true when moduleClass is CoreModule or one of its supertypes; on
        // 6.3+ this adds JDBC driver lines for extra relational stores.
        if (moduleClass.isAssignableFrom(CoreModule.class) && platform_6_3_plus) {
            // Only relational stores whose type differs from the main database count; the main
            // type already has its own key, and the Set keeps one entry per type.
            Set<DbType> dbTypes = project.getDataStores().stream()
                    .filter(store -> store instanceof RdbmsStore &&
                            !Objects.equals(project.getMainDbProperties().getType(), ((RdbmsStore) store).getDbProperties().getType()))
                    .map(new DbTypeMapper())
                    .collect(Collectors.toSet());

            // Non-Oracle types wrap the GAV string in quotes, giving jdbc('gav'); Oracle gets
            // jdbc(gav) without quotes.
            for (DbType type : dbTypes) {
                StringBuilder jdbcGav = new StringBuilder();
                jdbcGav.append("jdbc(");
                if (type != DbType.ORACLE) {
                    jdbcGav.append("'");
                }
                jdbcGav.append(DbProperties.getJdbcGav(type, project));
                if (type != DbType.ORACLE) {
                    jdbcGav.append("'");
                }
                jdbcGav.append(")");
                projects.add(jdbcGav.toString());
            }
        }

        // Maven dependencies are added last and rendered through String.valueOf, so their text
        // form is whatever the Dependency type prints.
        for (Dependency dependency : module.getMavenDependencies()) {
            projects.add(String.valueOf(dependency));
        }

        StringBuilder sb = new StringBuilder();
        for (String project : projects) {
            sb.append("        ").append(project).append("\n");
        }
        return sb.toString();
    }

    /**
     * Emits each distinct matching artifact name in quotes followed by ", ": names x and y give
     * "'x', 'y', ", including the trailing separator.
     */
    private String getAppJars(Predicate<BaseModule> filter) {
        Set<String> projects = new LinkedHashSet<>();

        for (Module module : project.getModules()) {
            for (BaseModule baseModule : module.getBaseModules()) {
                if (filter.test(baseModule)) {
                    projects.add(baseModule.getArtifactName());
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String project : projects) {
            sb.append("'").append(project).append("'").append(", ");
        }
        return sb.toString();
    }

    /**
     * Uses the same quoted format as getAppJars but walks all base projects' modules with no
     * deduplication, so a module present twice is listed twice.
     */
    private String getExtensionAppJars(Predicate<BaseModule> filter) {
        StringBuilder sb = new StringBuilder();
        project.getAllBaseProjects().stream()
                .flatMap(baseProject -> baseProject.getModules().stream())
                .filter(filter)
                .forEach(baseModule -> sb.append("'").append(baseModule.getArtifactName()).append("'").append(", "));
        return sb.toString();
    }

    /**
     * An explicit widget set on the base projects group wins; otherwise the charts widget set is
     * used when a base project named "charts" exists, else the default one.
     */
    private String getWidgetSet() {
        if (!Strings.isNullOrEmpty(project.getBaseProjectsGroup().getWidgetSet()))
            return project.getBaseProjectsGroup().getWidgetSet();
        if (hasCharts()) {
            return "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";
        }
        return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
    }

    /**
     * Matches the base project name exactly; any other name, or an empty list, gives false.
     */
    private boolean hasCharts() {
        for (BaseProject baseProject : project.getBaseProjects()) {
            if ("charts".equals(baseProject.getName()))
                return true;
        }
        return false;
    }

    /**
     * Sorts by a fixed rank for known names and puts unknown names after them. Example: [charts,
     * cuba] compares 6 - 1 = 5, so cuba comes first. The result is cached in the field.
     */
    private List<BaseProject> getSortedBaseProjects() {
        if (baseProjects != null) {
            return baseProjects;
        }

        Map<String, Integer> baseProjectOrder = new HashMap<>();
        baseProjectOrder.put("cuba", 1);
        baseProjectOrder.put("bpm", 2);
        baseProjectOrder.put("workflow", 3);
        baseProjectOrder.put("reports", 4);
        baseProjectOrder.put("fts", 5);
        baseProjectOrder.put("charts", 6);
        baseProjectOrder.put("ccpayments", 7);
        // The list from getAllBaseProjects is sorted in place and kept as the cache.
        baseProjects = project.getAllBaseProjects();
        // unknown base projects go to the end
        baseProjects.sort((first, second) -> {
            if (baseProjectOrder.get(first.getName()) == null) {
                return 1;
            }
            if (baseProjectOrder.get(second.getName()) == null) {
                return -1;
            }
            return baseProjectOrder.get(first.getName()) - baseProjectOrder.get(second.getName());
        });
        return baseProjects;
    }

    /**
     * Appends each non-null CORE value and adds a space after it unless it came from the last
     * project. Values "a", null, "c" give "a c"; projects with no value add nothing.
     */
    private String joinCoreValues(String property) {
        List<BaseProject> projects = getSortedBaseProjects();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < projects.size(); i++) {
            String value = projects.get(i).getProperty(Platform.CORE, property);
            if (value != null) {
                sb.append(value);
                if (i < projects.size() - 1)
                    sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Same joining rule as joinCoreValues, reading the WEB platform value of each sorted base
     * project.
     */
    private String joinWebValues(String property) {
        List<BaseProject> projects = getSortedBaseProjects();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < projects.size(); i++) {
            String value = projects.get(i).getProperty(Platform.WEB, property);
            if (value != null) {
                sb.append(value);
                if (i < projects.size() - 1)
                    sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Same joining rule as joinCoreValues, reading the DESKTOP platform value of each sorted base
     * project.
     */
    private String joinDesktopValues(String property) {
        List<BaseProject> projects = getSortedBaseProjects();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < projects.size(); i++) {
            String value = projects.get(i).getProperty(Platform.DESKTOP, property);
            if (value != null) {
                sb.append(value);
                if (i < projects.size() - 1)
                    sb.append(" ");
            }
        }
        return sb.toString();
    }
}
