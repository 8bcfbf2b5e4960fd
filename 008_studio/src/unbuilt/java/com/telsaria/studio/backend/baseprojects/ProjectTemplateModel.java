/*
 * Builds the flat map of named values that project templates are filled from, using the current
 * project, its base projects and modules, and an optional metadata source. A caller sets the
 * project, and optionally a metadata source, then calls createTemplateParameters. Setting the
 * project also copies its base projects into a fixed order, which the base-app property helpers
 * use when joining values. The private helpers each render one template value, mostly as
 * ready-made build-script text or lists, and several return empty output below platform 6.3. After
 * building the map the method clears the project and metadata source, so every later call needs a
 * new setProject first.
 */
package com.telsaria.studio.backend.baseprojects;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocaleUtils;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.datastore.DbPropertiesMapper;
import com.telsaria.studio.backend.properties.AppTier;
import com.telsaria.studio.backend.properties.MetadataSource;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.PremiumRepositories;
import com.telsaria.studio.common.StudioContext;
import com.telsaria.studio.common.XmlNamespaces;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.ConfigArtifact;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.RepositoryConfig;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourcedItem;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.WebThemesModule;
import com.telsaria.studio.common.model.WebToolkitModule;
import com.telsaria.studio.common.model.module.AppPropertyScope;
import com.telsaria.studio.common.model.module.BaseModule;
import com.telsaria.studio.common.model.module.BaseProject;
import com.telsaria.studio.common.model.module.CustomProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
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
import org.apache.commons.lang.WordUtils;

/**
 * All fields are plain mutable state read by every helper, with no synchronization, so one
 * instance serves one parameter build at a time.
 */
public class ProjectTemplateModel {

    /**
     * Null outside a build; the helpers dereference it without checks, so it must be set before
     * createTemplateParameters runs.
     */
    protected Project project;
    protected StudioContext studio;
    protected TemplateEngine backend;

    /**
     * Ordered copy of the project's base projects made by sortBaseProjects. setProject(null)
     * leaves it unchanged, so it keeps the previous project's order until a non-null project is
     * set.
     */
    protected List<BaseProject> baseProjects = new ArrayList<>();

    /**
     * When null, the core config paths come out null and the polymer locale map is null.
     */
    @Nullable
    protected MetadataSource metadataSource;

    public ProjectTemplateModel(StudioContext studio, TemplateEngine backend) {
        this.studio = studio;
        this.backend = backend;
    }

    public void setMetadataSource(@Nullable MetadataSource metadataSource) {
        this.metadataSource = metadataSource;
    }

    /**
     * Sorting here fixes the order in which the base-app property helpers join values; a null
     * project skips the sort.
     */
    public void setProject(Project project) {
        this.project = project;
        sortBaseProjects();
    }

    /**
     * Fills one map by reading the project directly and calling the helpers below in sequence,
     * then merges the polymer values. Requires a project set beforehand; the metadata source may
     * be absent. Clears both before returning.
     */
    public Map<String, Object> createTemplateParameters() {
        Map<String, Object> parameters = new HashMap<>();

        // Each flag is true when the base project group is at or above the named platform version;
        // later values branch on the 6.2, 6.3 and 6.5 checks.
        parameters.put("platform_5_6_1_plus", BaseProjectUtils.isPlatform561Plus(project.getBaseProjectsGroup()));
        parameters.put("platform_6_0_plus", BaseProjectUtils.isPlatform60Plus(project.getBaseProjectsGroup()));
        parameters.put("platform_6_0_7_plus", BaseProjectUtils.isPlatform607Plus(project.getBaseProjectsGroup()));
        parameters.put("platform_6_1_plus", BaseProjectUtils.isPlatform61Plus(project.getBaseProjectsGroup()));
        boolean platform62Plus = BaseProjectUtils.isPlatform62Plus(project.getBaseProjectsGroup());
        parameters.put("platform_6_2_plus", platform62Plus);
        boolean platform63Plus = BaseProjectUtils.isPlatform63Plus(project.getBaseProjectsGroup());
        parameters.put("platform_6_3_plus", platform63Plus);
        parameters.put("platform_6_4_plus", BaseProjectUtils.isPlatform64Plus(project.getBaseProjectsGroup()));
        parameters.put("platform_6_5_plus", BaseProjectUtils.isPlatform65Plus(project.getBaseProjectsGroup()));
        parameters.put("platform_6_6_plus", BaseProjectUtils.isPlatform66Plus(project.getBaseProjectsGroup()));

        // The web descriptor version switches at 6.2: a 6.2+ project gets "3.0" and "3_0", an
        // older one gets "2.5" and "2_5".
        parameters.put("webXmlVersion", platform62Plus ? "3.0" : "2.5");
        parameters.put("webAppXsdVersion", platform62Plus ? "3_0" : "2_5");

        parameters.put("modulePrefix", project.getModulePrefix());
        parameters.put("project_modulePrefix", project.getModulePrefix());
        parameters.put("project_name", project.getName());
        parameters.put("project_path", project.getPath());
        parameters.put("project_rootPath", project.getRootPath());
        parameters.put("project_tomcatPort", project.getTomcatPort());
        parameters.put("project_tomcatDebugPort", project.getTomcatDebugPort());
        parameters.put("project_tomcatShutdownPort", project.getTomcatShutdownPort());
        parameters.put("project_tomcatAjpPort", project.getTomcatAjpPort());
        parameters.put("project_tomcatPath", project.getTomcatPath());
        parameters.put("project_copyright", project.getCopyright());
        parameters.put("project_namespace", project.getNamespace());
        parameters.put("project_rootPackage", project.getRootPackage());
        parameters.put("project_classComment", project.getClassComment());
        // A project without a VCS setting gives a null entry instead of failing.
        parameters.put("project_vcs_ideName", project.getVcs() != null ? project.getVcs().ideName : null);
        parameters.put("project_mavenLocal", project.isMavenLocal());
        parameters.put("project_baseProjectsGroup_widgetSet", getWidgetSets());
        parameters.put("project_baseProjectsGroup_version", project.getBaseProjectsGroup().getVersion());
        parameters.put("project_services", getServiceClassNames());

        parameters.put("project_groovy_support", project.isGroovySupport());

        // Only the first Gradle plugin's version is used; the list must have at least one entry,
        // or get(0) throws.
        parameters.put("project_baseProjectsGroup_gradlePlugins_version", project.getBaseProjectsGroup().getGradlePlugins().get(0).getVersion());
        parameters.put("project_baseProjectsGroup_applicationClassName", project.getBaseProjectsGroup().getApplicationClassName());


        parameters.put("project_dbProperties_type_id", project.getMainDbProperties().getType().getId());
        parameters.put("project_dbProperties_jdbc_gav", project.getMainDbProperties().getJdbcDriverDependency());
        // The driver config may be null, so it is turned into "" and the template always receives
        // a string.
        parameters.put("project_dbProperties_jdbc_gav_config", Strings.nullToEmpty(project.getMainDbProperties().getJdbcDriverDependencyConfig()));
        parameters.put("project_dbProperties_type_dbmsVersion", project.getMainDbProperties().getType().getDbmsVersion());
        parameters.put("project_dbProperties_type_driver", project.getMainDbProperties().getDriver());
        parameters.put("project_dbProperties_url", project.getMainDbProperties().getUrl());
        parameters.put("project_dbProperties_host", project.getMainDbProperties().getHost());
        parameters.put("project_dbProperties_name", project.getMainDbProperties().getDatabaseName());
        parameters.put("project_dbProperties_connectionParams", project.getMainDbProperties().getConnectionParams());
        parameters.put("project_dbProperties_user", project.getMainDbProperties().getUser());
        parameters.put("project_dbProperties_password", project.getMainDbProperties().getPassword());
        parameters.put("project_dbProperties_oracleSystemPassword", project.getMainDbProperties().getSystemPassword());
        parameters.put("project_webToolkit", project.isWebToolkit());
        parameters.put("project_desktopClient", project.isDesktopClient());
        parameters.put("project_portal", project.isPortal());
        parameters.put("project_ideIdea", project.isIdeIdea());
        parameters.put("project_ideEclipse", project.isIdeEclipse());
        parameters.put("project_webThemes", project.isWebThemes());
        parameters.put("project_polymerClient", project.isPolymerClient());

        // Keeps only repositories with a non-blank source and passes their source strings on in
        // list order.
        parameters.put("project_additionalRepositories", project.getAdditionalRepositories().stream()
                .filter(repo -> StringUtils.isNotBlank(repo.getSource()))
                .map(SourcedItem::getSource)
                .collect(Collectors.toList()));

        // The namespace's first letter is upper-cased, so "demo" becomes "Demo". A null or blank
        // namespace gives "Project".
        String testPrefix;
        if (StringUtils.isNotBlank(project.getNamespace())) {
            testPrefix = Character.toUpperCase(project.getNamespace().charAt(0))
                    + project.getNamespace().substring(1);
        } else {
            testPrefix = "Project";
        }

        parameters.put("test_container_prefix", testPrefix);

        // Each module class becomes one indented dependency block; a project without that module
        // gets "".
        parameters.put("global_dependencies", getDependencyLines(GlobalModule.class));
        parameters.put("core_dependencies", getDependencyLines(CoreModule.class));
        parameters.put("web_dependencies", getDependencyLines(WebModule.class));
        parameters.put("gui_dependencies", getDependencyLines(GuiModule.class));
        parameters.put("webToolkit_dependencies", getDependencyLines(WebToolkitModule.class));
        parameters.put("webThemes_dependencies", getDependencyLines(WebThemesModule.class));
        parameters.put("portal_dependencies", getDependencyLines(PortalModule.class));
        parameters.put("desktop_dependencies", getDependencyLines(DesktopModule.class));
        parameters.put("app_component_dependencies", getAppComponentDependencies());

        parameters.put("component_ids", getBaseProjectArtifactGroups());

        // Lists of quoted artifact names from the project's own modules, filtered by jar kind.
        parameters.put("core_appJars", getAppJarsLine(BaseModule::isCoreJar));
        parameters.put("web_appJars", getAppJarsLine(BaseModule::isWebJar));
        parameters.put("portal_appJars", getAppJarsLine(BaseModule::isPortalJar));

        // The same lists built from the base projects' modules, without removing duplicates.
        parameters.put("core_extension_appJars", getExtensionAppJarsLine(BaseModule::isCoreJar));
        parameters.put("web_extension_appJars", getExtensionAppJarsLine(BaseModule::isWebJar));
        parameters.put("portal_extension_appJars", getExtensionAppJarsLine(BaseModule::isPortalJar));

        RepositoryConfig repository = project.getRepository();
        String url = repository.getUrl();
        parameters.put("config_repositoryUrl", url);
        parameters.put("config_repositoryUser", repository.getUser());
        parameters.put("config_repositoryPassword", repository.getPassword());

        Pair<String, String> presentationMavenCredentials = project.getPresentationMavenCredentials();
        // True when presentation credentials exist, or when the repository user and password are
        // both non-blank.
        parameters.put("isCredentialsToAdd", presentationMavenCredentials != null
                || (StringUtils.isNotBlank(repository.getUser())) && StringUtils.isNotBlank(repository.getPassword()));
        // The repository user and password are escaped and wrapped in single quotes. Presentation
        // credentials go in unchanged.
        parameters.put("config_presentationRepositoryUser",
                presentationMavenCredentials == null ? "'" + StringUtils.replace(StringUtils.replace(repository.getUser(), "\\", "\\\\"), "'", "\\'") + "'" : presentationMavenCredentials.first);
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again: a'b\ becomes 'a\'b\\'.
        parameters.put("config_presentationRepositoryPassword",
                presentationMavenCredentials == null ? "'" + StringUtils.replace(StringUtils.replace(repository.getPassword(), "\\", "\\\\"), "'", "\\'") + "'" : presentationMavenCredentials.second);

        // Exact string equality with one fixed address, so a trailing slash or any other variation
        // gives false.
        parameters.put("isBintrayRepository", "https://dl.bintray.com/cuba-platform/main".equals(url));
        parameters.put("Studio_PREMIUM_REPOSITORY_URL", PremiumRepositories.getPremiumRepositoryUrl(url));
        // These four entries are property names the template refers to, not credentials.
        parameters.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
        parameters.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");
        parameters.put("Studio_REPOSITORY_USER_GRADLE_PROP", "repoUser");
        parameters.put("Studio_REPOSITORY_PASSWORD_GRADLE_PROP", "repoPass");
        parameters.put("Studio_GRADLE_VERSION", "3.4");

        // widgetset is a single class name, while project_baseProjectsGroup_widgetSet holds the
        // extra custom-project widget sets.
        parameters.put("widgetset", getWidgetSet());
        parameters.put("chartsAdded", hasChartsProject());
        parameters.put("premiumBaseProjectsAdded", project.isPremiumBaseProjectsAdded());

        // These keys are only present for 6.3+ projects, and each one is the first core value of
        // that property, or null.
        if (platform63Plus) {
            parameters.put("persistenceConfigPath", getFirstCoreProperty("cuba.persistenceConfig"));
            parameters.put("metadataConfigPath", getFirstCoreProperty("cuba.metadataConfig"));
            parameters.put("viewConfigPath", getFirstCoreProperty("cuba.viewsConfig"));
            String screensPath = "screens.xml";
            GuiModule gui = project.getModule(GuiModule.class);
            // Defaults to the bare "screens.xml". If a GUI module exists but has no such file
            // under its source path, the root path is prefixed, so a root path R gives
            // R/screens.xml. Without a GUI module the bare name stays.
            if (gui != null && !Files.exists(gui.resolveSrcPath(screensPath))) {
                screensPath = project.getRootPath() + "/screens.xml";
            }
            parameters.put("gui_screens_config_path", screensPath);
        }


        // Sixteen random letters and digits drawn from SecureRandom and escaped for a Java string
        // literal. A new value is made on every call.
        parameters.put("keyForSecurityTokenEncryption",
                StringEscapeUtils.escapeJava(RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom())));

        // A UUID built from two random longs, only for 6.3+ projects.
        if (platform63Plus) {
            ThreadLocalRandom tlr = ThreadLocalRandom.current();
            parameters.put("anonymousSessionId", new UUID(tlr.nextLong(), tlr.nextLong()).toString());
        }

        // Namespaces are looked up by the formatted platform version, so all four follow the same
        // version.
        String platformVersion = BaseProjectUtils.formatPlatformVersion(project.getBaseProjectsGroup().getPlatformVersion());
        parameters.put("xmlNamespace_view", XmlNamespaces.getNamespace(platformVersion, "view"));
        parameters.put("xmlNamespace_screens", XmlNamespaces.getNamespace(platformVersion, "screens"));
        parameters.put("xmlNamespace_menu", XmlNamespaces.getNamespace(platformVersion, "menu"));
        parameters.put("xmlNamespace_metadata", XmlNamespaces.getNamespace(platformVersion, "metadata"));
        // Unlike project_copyright and project_classComment, these go through formatText with the
        // project name.
        parameters.put("copyright", backend.formatText(project.getCopyright(), "", project.getName()));
        parameters.put("classComment", backend.formatText(project.getClassComment(), "", project.getName()));

        // Checks the file on disk at the moment of the call, so the result reflects the current
        // workspace.
        Path appComponentDescriptor = project.getAppComponents().getAppComponentDescriptorPath();
        parameters.put("appComponentDescriptorExist", Files.exists(appComponentDescriptor));

        // Each value joins that property across the sorted base projects, using the core scope.
        Map<String, String> coreBaseAppProperties = new HashMap<>();
        coreBaseAppProperties.put("cuba.springContextConfig", getCoreBaseAppProperty("cuba.springContextConfig"));
        coreBaseAppProperties.put("cuba.persistenceConfig", getCoreBaseAppProperty("cuba.persistenceConfig"));
        coreBaseAppProperties.put("cuba.metadataConfig", getCoreBaseAppProperty("cuba.metadataConfig"));
        coreBaseAppProperties.put("cuba.viewsConfig", getCoreBaseAppProperty("cuba.viewsConfig"));
        coreBaseAppProperties.put("cuba.mainMessagePack", getCoreBaseAppProperty("cuba.mainMessagePack"));
        parameters.put("coreBaseAppProperties", coreBaseAppProperties);

        // The web scope adds window, menu, permission, credits and dispatcher context entries to
        // the core set.
        Map<String, String> webBaseAppProperties = new HashMap<>();
        webBaseAppProperties.put("cuba.springContextConfig", getWebBaseAppProperty("cuba.springContextConfig"));
        webBaseAppProperties.put("cuba.persistenceConfig", getWebBaseAppProperty("cuba.persistenceConfig"));
        webBaseAppProperties.put("cuba.metadataConfig", getWebBaseAppProperty("cuba.metadataConfig"));
        webBaseAppProperties.put("cuba.viewsConfig", getWebBaseAppProperty("cuba.viewsConfig"));
        webBaseAppProperties.put("cuba.mainMessagePack", getWebBaseAppProperty("cuba.mainMessagePack"));
        webBaseAppProperties.put("cuba.windowConfig", getWebBaseAppProperty("cuba.windowConfig"));
        webBaseAppProperties.put("cuba.menuConfig", getWebBaseAppProperty("cuba.menuConfig"));
        webBaseAppProperties.put("cuba.permissionConfig", getWebBaseAppProperty("cuba.permissionConfig"));
        webBaseAppProperties.put("cuba.creditsConfig", getWebBaseAppProperty("cuba.creditsConfig"));
        webBaseAppProperties.put("cuba.dispatcherSpringContextConfig", getWebBaseAppProperty("cuba.dispatcherSpringContextConfig"));
        parameters.put("webBaseAppProperties", webBaseAppProperties);

        // The desktop scope uses the same joining, with values read from the desktop properties.
        Map<String, String> desktopBaseAppProperties = new HashMap<>();
        desktopBaseAppProperties.put("cuba.springContextConfig", getDesktopBaseAppProperty("cuba.springContextConfig"));
        desktopBaseAppProperties.put("cuba.persistenceConfig", getDesktopBaseAppProperty("cuba.persistenceConfig"));
        desktopBaseAppProperties.put("cuba.metadataConfig", getDesktopBaseAppProperty("cuba.metadataConfig"));
        desktopBaseAppProperties.put("cuba.viewsConfig", getDesktopBaseAppProperty("cuba.viewsConfig"));
        desktopBaseAppProperties.put("cuba.mainMessagePack", getDesktopBaseAppProperty("cuba.mainMessagePack"));
        desktopBaseAppProperties.put("cuba.windowConfig", getDesktopBaseAppProperty("cuba.windowConfig"));
        desktopBaseAppProperties.put("cuba.menuConfig", getDesktopBaseAppProperty("cuba.menuConfig"));
        desktopBaseAppProperties.put("cuba.permissionConfig", getDesktopBaseAppProperty("cuba.permissionConfig"));
        desktopBaseAppProperties.put("cuba.mainMessagePack", getDesktopBaseAppProperty("cuba.mainMessagePack"));
        parameters.put("desktopBaseAppProperties", desktopBaseAppProperties);

        // Added last, so any equal key would replace an earlier entry.
        parameters.putAll(createPolymerParameters());

        // Clears per-build state; the sorted base project list is kept, as noted at the field.
        setProject(null);
        setMetadataSource(null);
        return parameters;
    }

    /**
     * Builds the entries for the polymer client: a fixed color and suffix, a title made by
     * capitalizing each word of the project name ("my app" becomes "My App"), and the web-tier
     * locales.
     */
    private Map<String, Object> createPolymerParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("project_polymerClient_title", WordUtils.capitalize(project.getName()));
        parameters.put("project_polymerClient_baseColor", "#2196F3");
        parameters.put("project_polymerClient_suffix", "-front");

        Map<String, String> availableLocales = null;
        // Without a metadata source the locale entry is null, not an empty map.
        if (metadataSource != null) {
            availableLocales = LocaleUtils.parseLocales(metadataSource.getLocaleValues(AppTier.WEB, "cuba.availableLocales"), false);
        }
        parameters.put("project_polymerClient_availableLocales", availableLocales);
        return parameters;
    }

    /**
     * Returns null when there is no metadata source or no core value for the key; otherwise the
     * first value wins.
     */
    @Nullable
    private String getFirstCoreProperty(String key) {
        if (metadataSource == null) return null;
        List<String> values = metadataSource.getPropertyValues(AppTier.CORE, key);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Widget sets of custom projects, without duplicates and in first-seen order. The two stock
     * widget sets are skipped because getWidgetSet picks between them on its own.
     */
    private Set<String> getWidgetSets() {
        List<CustomProject> filteredProjects = project.getCustomProjects(true);

        Set<String> widgetSets = new LinkedHashSet<>();
        for (CustomProject filteredProject : filteredProjects) {
            // Reads each custom project's web-scope widget set property; blank values are skipped
            // along with the two stock names.
            String widgetSet = filteredProject.getAppProperty(AppPropertyScope.WEB, "cuba.web.widgetSet");
            if (StringUtils.isNotBlank(widgetSet)
                    && !"com.telsaria.cuba.web.toolkit.ui.WidgetSet".equals(widgetSet)
                    && !"com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet".equals(widgetSet)) {
                widgetSets.add(widgetSet);
            }
        }

        return widgetSets;
    }

    /**
     * Maps each service name to its interface class name; when two descriptors share a name, the
     * later one wins.
     */
    private Map<String, String> getServiceClassNames() {
        Map<String, String> result = new HashMap<>();
        for (ServiceDescriptor descriptor : project.getServices()) {
            result.put(descriptor.getName(), descriptor.getInterfaceClassName().getValue());
        }
        return result;
    }

    /**
     * Space-separated artifact groups of all base projects, with duplicates removed in first-seen
     * order, so groups a, b, a give "a b". Returns "" below 6.3.
     */
    private String getBaseProjectArtifactGroups() {
        if (!BaseProjectUtils.isPlatform63Plus(project.getBaseProjectsGroup())) {
            return "";
        }

        Set<String> artifactGroups = project.getBaseProjects()
                .stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return Joiner.on(' ').join(artifactGroups);
    }

    /**
     * One line per global base module. On 6.5+ a line is appComponent("gav") indented four spaces;
     * on 6.3 and 6.4 it is classpath "gav" indented eight. Returns "" below 6.3, and expects a
     * global module to exist, since findModule's result is used unchecked.
     */
    private String getAppComponentDependencies() {
        if (!BaseProjectUtils.isPlatform63Plus(project.getBaseProjectsGroup())) {
            return "";
        }

        Set<String> dependencies = new LinkedHashSet<>();

        GlobalModule globalModule = project.findModule(GlobalModule.class);
        boolean monolithic = BaseProjectUtils.isPlatform65Plus(project.getBaseProjectsGroup());
        for (BaseModule baseModule : globalModule.getBaseModules()) {
            String dependency;
            if (monolithic) {
                dependency = "appComponent(\"" + baseModule.getGAV() + "\")";
            } else {
                dependency = "classpath \"" + baseModule.getGAV() + "\"";
            }
            if (StringUtils.isNotBlank(dependency)) {
                dependencies.add(dependency);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String dependency : dependencies) {
            sb.append(monolithic ? "    " : "        ").append(dependency).append("\n");
        }
        return sb.toString();
    }

    /**
     * Collects lines into an ordered set, so repeats appear once. Below 6.3 it starts with the
     * base modules' model dependencies. On 6.3+ the core module gets JDBC lines for extra stores.
     * Maven dependencies always come last, and each line is indented eight spaces and ends with a
     * newline.
     */
    private String getDependencyLines(Class<? extends AppModule> moduleClass) {
        Set<String> dependencies = new LinkedHashSet<>();

        AppModule module = project.getModule(moduleClass);
        if (module == null) {
            return "";
        }

        boolean isAppComponent = BaseProjectUtils.isPlatform63Plus(project.getBaseProjectsGroup());

        if (!isAppComponent) {
            for (BaseModule baseModule : module.getBaseModules()) {
                for (String dependency : baseModule.getModelDependencies(project)) {
                    dependencies.add(dependency);
                }
            }
        }

        // isAssignableFrom is true when moduleClass is CoreModule or one of its supertypes, and
        // the JDBC lines are added only for 6.3+ projects.
        if (moduleClass.isAssignableFrom(CoreModule.class) && isAppComponent) {
            // JDBC drivers of additional data stores whose database type differs from the main one
            Set<DatabaseConnection> dbConns = project.getDataStores().stream()
                    .filter(ds -> ds instanceof RdbmsStore)
                    .filter(ds -> !Objects.equals(project.getMainDbProperties().getType(), ((RdbmsStore) ds).getDbProperties().getType()))
                    .map(new DbPropertiesMapper())
                    .collect(Collectors.toSet());

            // Oracle dependencies are written unquoted and others in single quotes, so g:a:v
            // becomes jdbc('g:a:v'), then any driver config text is appended after the closing
            // bracket.
            for (DatabaseConnection dbProp : dbConns) {
                String jdbc = "jdbc(";
                if (dbProp.getType() != DatabaseType.ORACLE)
                    jdbc += "'";
                jdbc += dbProp.getJdbcDriverDependency();
                if (dbProp.getType() != DatabaseType.ORACLE)
                    jdbc += "'";
                jdbc += ")" + Strings.nullToEmpty(dbProp.getJdbcDriverDependencyConfig());
                dependencies.add(jdbc);
            }
        }

        // Each Maven dependency is rendered through its string form.
        for (ConfigArtifact modelDependency : module.getMavenDependencies()) {
            dependencies.add(String.valueOf(modelDependency));
        }

        StringBuilder sb = new StringBuilder();
        for (String dependency : dependencies) {
            sb.append("        ").append(dependency).append("\n");
        }

        return sb.toString();
    }

    /**
     * Artifact names from all modules, with duplicates removed, each quoted and followed by ", "
     * including the last: 'a', 'b', . Returns "" when none match.
     */
    private String getAppJarsLine(Predicate<BaseModule> predicate) {
        Set<String> jars = new LinkedHashSet<>();
        for (AppModule appModule : project.getModules()) {
            for (BaseModule baseModule : appModule.getBaseModules()) {
                if (predicate.test(baseModule)) {
                    jars.add(baseModule.getArtifactName());
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String jar : jars) {
            sb.append("'").append(jar).append("'").append(", ");
        }

        return sb.toString();
    }

    /**
     * Walks every module of every base project in list order, keeping matches. Duplicates are not
     * removed, and the same trailing separator is used.
     */
    private String getExtensionAppJarsLine(Predicate<BaseModule> predicate) {
        StringBuilder sb = new StringBuilder();
        project.getBaseProjectsList().stream()
                .flatMap(baseProject -> baseProject.getModules().stream())
                .filter(predicate)
                .forEach(baseModule -> sb.append("'").append(baseModule.getArtifactName()).append("'").append(", "));

        return sb.toString();
    }

    /**
     * A non-empty widget set on the base project group wins. Otherwise the charts widget set is
     * chosen when a charts base project is present, and the default one when it is not.
     */
    private String getWidgetSet() {
        if (!Strings.isNullOrEmpty(project.getBaseProjectsGroup().getWidgetSet())) {
            return project.getBaseProjectsGroup().getWidgetSet();
        } else {
            if (hasChartsProject()) {
                return "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";
            } else {
                return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
            }
        }
    }

    /**
     * Matches the base project name "charts" exactly, case included.
     */
    private boolean hasChartsProject() {
        for (BaseProject baseProject : project.getBaseProjectsList()) {
            if ("charts".equals(baseProject.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ranks known base project names 1 to 7, and the comparator places unranked names after ranked
     * ones, so [charts, custom, cuba] sorts to [cuba, charts, custom].
     */
    private void sortBaseProjects() {
        if (project == null) return;

        // known base projects come first in this fixed order, unknown ones go last
        Map<String, Integer> sorted = new HashMap<>();
        sorted.put("cuba", 1);
        sorted.put("bpm", 2);
        sorted.put("workflow", 3);
        sorted.put("reports", 4);
        sorted.put("fts", 5);
        sorted.put("charts", 6);
        sorted.put("ccpayments", 7);

        // Sorts a copy, so the project's own list keeps its order.
        baseProjects = new ArrayList<>(project.getBaseProjectsList());
        baseProjects.sort((bp1, bp2) -> {
            if (sorted.get(bp1.getName()) == null)
                return 1;
            if (sorted.get(bp2.getName()) == null)
                return -1;
            return sorted.get(bp1.getName()) - sorted.get(bp2.getName());
        });
    }

    /**
     * Joins the non-null core-scope values of the sorted base projects, adding a space after a
     * value unless it sits at the last index. Values "a" from the first project and "b" from the
     * last give "a b"; with no values the result is "".
     */
    private String getCoreBaseAppProperty(String propertyName) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < baseProjects.size(); index++) {
            BaseProject bp = baseProjects.get(index);
            String value = bp.getAppProperty(AppPropertyScope.CORE, propertyName);

            if (value != null) {
                result.append(value);
                if (index < baseProjects.size() - 1)
                    result.append(" ");
            }
        }
        return result.toString();
    }

    /**
     * Same joining as getCoreBaseAppProperty, but reading the web scope.
     */
    private String getWebBaseAppProperty(String propertyName) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < baseProjects.size(); index++) {
            BaseProject bp = baseProjects.get(index);
            String value = bp.getAppProperty(AppPropertyScope.WEB, propertyName);

            if (value != null) {
                result.append(value);
                if (index < baseProjects.size() - 1)
                    result.append(" ");
            }
        }
        return result.toString();
    }

    /**
     * Same joining again, reading the desktop scope.
     */
    private String getDesktopBaseAppProperty(String propertyName) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < baseProjects.size(); index++) {
            BaseProject bp = baseProjects.get(index);
            String value = bp.getAppProperty(AppPropertyScope.DESKTOP, propertyName);

            if (value != null) {
                result.append(value);
                if (index < baseProjects.size() - 1)
                    result.append(" ");
            }
        }
        return result.toString();
    }
}
