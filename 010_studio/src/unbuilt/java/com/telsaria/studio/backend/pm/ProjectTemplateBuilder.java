/*
 * Builds the variable map that project file templates are rendered with, from a Project model plus
 * optional application properties. Callers set the project first, which also sorts its base
 * projects into a fixed rank order. They may also set an app-properties facade, then call
 * createTemplateParameters. That method gathers platform version flags, project settings, main
 * database settings, repository fragments, per-module dependency blocks, jar lists and merged
 * base-project properties into one map. Helper methods each return a ready-made text fragment or
 * collection for one key, reading the shared project, sortedProjects and appProperties fields; the
 * build clears project and appProperties afterwards.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.AppPropertyUtils;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope;
import com.telsaria.studio.backend.entitydesigner.DbPropertiesExtractor;
import com.telsaria.studio.backend.ed.ddl.CustomDdlGenerator;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.XmlSchemas;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.BeanDefinition;
import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.CredentialedConnection;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DependencyDeclaration;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.GroovyDbProperties;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.WebThemesModule;
import com.telsaria.studio.common.model.WebToolkitModule;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProject.PropertyScope;
import com.telsaria.studio.common.model.base.CustomProject;
import com.telsaria.studio.common.model.dbprop.CustomDbProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
 * Holds per-build state in its fields, so one instance serves one build at a time:
 * createTemplateParameters reads project and appProperties and clears both before returning.
 */
public class ProjectTemplateBuilder {

    /**
     * Project being rendered; null between builds, because createTemplateParameters resets it at
     * the end.
     */
    protected Project project;
    protected StudioConfig studioContext;
    protected TemplateProcessor templateEngine;
    /**
     * Base projects of project in rank order, rebuilt by sortProjects on each non-null setProject;
     * it starts empty and is left as it was when the project is set to null.
     */
    protected List<BaseProject> sortedProjects = new ArrayList<>();
    /**
     * Optional; when null, the 6.3+ config path entries and the Polymer locale map come out null
     * instead of failing.
     */
    @Nullable
    protected AppPropertiesFacade appProperties;

    public ProjectTemplateBuilder(StudioConfig studioContext, TemplateProcessor templateEngine) {
        this.studioContext = studioContext;
        this.templateEngine = templateEngine;
    }

    public void setAppProperties(@Nullable AppPropertiesFacade appProperties) {
        this.appProperties = appProperties;
    }

    /**
     * Must be called before createTemplateParameters; besides storing the project it rebuilds
     * sortedProjects, which the core, web and desktop base property maps are read from.
     */
    public void setProject(Project project) {
        this.project = project;
        sortProjects();
    }

    /**
     * Fills a fresh map on every call. It needs a non-null project, or the first version check
     * throws NullPointerException. The base projects group needs at least one Gradle plugin, and
     * the main DB properties need a type. Ends by clearing project and appProperties.
     */
    public Map<String, Object> createTemplateParameters() {
        Map<String, Object> model = new HashMap<>();
        model.put("platform_5_6_1_plus", PlatformVersions.isPlatform561Plus(project.getBaseProjectsGroup()));
        model.put("platform_6_0_plus", PlatformVersions.isPlatform60Plus(project.getBaseProjectsGroup()));
        model.put("platform_6_0_7_plus", PlatformVersions.isPlatform607Plus(project.getBaseProjectsGroup()));
        model.put("platform_6_1_plus", PlatformVersions.isPlatform61Plus(project.getBaseProjectsGroup()));
        boolean platform62Plus = PlatformVersions.isPlatform62Plus(project.getBaseProjectsGroup());
        model.put("platform_6_2_plus", platform62Plus);
        boolean platform63Plus = PlatformVersions.isPlatform63Plus(project.getBaseProjectsGroup());
        model.put("platform_6_3_plus", platform63Plus);
        model.put("platform_6_4_plus", PlatformVersions.isPlatform64Plus(project.getBaseProjectsGroup()));
        model.put("platform_6_5_plus", PlatformVersions.isPlatform65Plus(project.getBaseProjectsGroup()));
        model.put("platform_6_6_plus", PlatformVersions.isPlatform66Plus(project.getBaseProjectsGroup()));
        model.put("platform_6_9_plus", PlatformVersions.isPlatform69Plus(project.getBaseProjectsGroup()));
        // The servlet descriptor version follows the 6.2 flag: 3.0 and 3_0 from 6.2 on, 2.5 and
        // 2_5 before it.
        model.put("webXmlVersion", platform62Plus ? "3.0" : "2.5");
        model.put("webAppXsdVersion", platform62Plus ? "3_0" : "2_5");
        model.put("modulePrefix", project.getModulePrefix());
        model.put("project_modulePrefix", project.getModulePrefix());
        model.put("project_name", project.getName());
        model.put("project_path", project.getPath());
        model.put("project_rootPath", project.getRootPath());
        model.put("project_tomcatPort", project.getTomcatPort());
        model.put("project_tomcatDebugPort", project.getTomcatDebugPort());
        model.put("project_tomcatShutdownPort", project.getTomcatShutdownPort());
        model.put("project_tomcatAjpPort", project.getTomcatAjpPort());
        model.put("project_tomcatPath", project.getTomcatPath());
        model.put("project_copyright", project.getCopyright());
        model.put("project_namespace", project.getNamespace());
        model.put("project_rootPackage", project.getRootPackage());
        model.put("project_classComment", project.getClassComment());
        // VCS is optional; a null one still puts the key, with a null value.
        model.put("project_vcs_ideName", project.getVcs() != null ? project.getVcs().ideName : null);
        model.put("project_mavenLocal", project.isMavenLocal());
        model.put("project_baseProjectsGroup_widgetSet", getWidgetSets());
        model.put("project_baseProjectsGroup_version", project.getBaseProjectsGroup().getVersion());
        model.put("project_services", getServiceInterfaces());
        model.put("project_groovy_support", project.isGroovySupport());
        // Only the first Gradle plugin's version is used; an empty plugin list throws
        // IndexOutOfBoundsException here.
        model.put("project_baseProjectsGroup_gradlePlugins_version", project.getBaseProjectsGroup().getGradlePlugins().get(0).getVersion());
        model.put("project_baseProjectsGroup_applicationClassName", project.getBaseProjectsGroup().getApplicationClassName());
        model.put("project_dbProperties_type_id", project.getMainDbProperties().getType().getId());
        model.put("project_dbProperties_jdbc_gav", project.getMainDbProperties().getJdbcDriverDependency());
        // nullToEmpty keeps templates from printing a null driver config suffix.
        model.put("project_dbProperties_jdbc_gav_config", Strings.nullToEmpty(project.getMainDbProperties().getJdbcDriverDependencyConfig()));
        model.put("project_dbProperties_type_dbmsVersion", project.getMainDbProperties().getType().getDbmsVersion());
        model.put("project_dbProperties_type_driver", project.getMainDbProperties().getDriver());
        model.put("project_dbProperties_url", project.getMainDbProperties().getUrl());
        model.put("project_dbProperties_host", project.getMainDbProperties().getHost());
        model.put("project_dbProperties_name", project.getMainDbProperties().getDatabaseName());
        model.put("project_dbProperties_connectionParams", project.getMainDbProperties().getConnectionParams());
        model.put("project_dbProperties_user", project.getMainDbProperties().getUser());
        model.put("project_dbProperties_password", project.getMainDbProperties().getPassword());
        model.put("project_dbProperties_oracleSystemPassword", project.getMainDbProperties().getSystemPassword());
        // Adds six more keys whose values depend on whether the main DB type is Groovy-defined.
        addDbProperties(model);

        model.put("project_core", project.isCore());
        model.put("project_gui", project.isGui());
        model.put("project_webClient", project.isWebClient());
        model.put("project_webToolkit", project.isWebToolkit());
        model.put("project_desktopClient", project.isDesktopClient());
        model.put("project_portal", project.isPortal());
        model.put("project_ideIdea", project.isIdeIdea());
        model.put("project_ideEclipse", project.isIdeEclipse());
        model.put("project_webThemes", project.isWebThemes());
        model.put("project_polymerClient", project.isPolymerClient());
        // Each repository becomes one build-script text fragment, chosen in this order:
        // credentialed connections rendered from gradleRepositoryTemplate, connections carrying
        // their own source text used verbatim, and all others built by RepositoryScripts.
        List<String> repositories = new ArrayList<>();
        for (ConnectionInfo repository : project.getRepositories()) {
            if (repository instanceof CredentialedConnection) {
                Map<String, Object> parameters = new LinkedHashMap<>();
                parameters.put("config_repositoryUrl", repository.getUrl());

                Credentials presentationCredentials =
                        ((CredentialedConnection) repository).getPresentationCredentials();
                // Credentials are emitted when presentation credentials exist, or when both user
                // and password are non-blank; a user without a password yields no credentials
                // block.
                boolean isCredentialsToAdd = presentationCredentials != null ||
                        (StringUtils.isNotBlank(repository.getUser()) && StringUtils.isNotBlank(repository.getPassword()));
                parameters.put("isCredentialsToAdd", isCredentialsToAdd);

                // Names of the Gradle properties the generated script checks first; the user and
                // password values below serve only as fallbacks in that script.
                parameters.put("Studio_REPOSITORY_USER_GRADLE_PROP", "repoUser");
                parameters.put("Studio_REPOSITORY_PASSWORD_GRADLE_PROP", "repoPass");
                // Presentation credentials are inserted as given, while a raw user or password is
                // passed through singleQuoted so it lands in the script as a quoted literal.
                parameters.put("config_presentationRepositoryUser", presentationCredentials == null ?
                        AbstractTaskWriter.singleQuoted(repository.getUser()) : presentationCredentials.user);
                parameters.put("config_presentationRepositoryPassword", presentationCredentials == null ?
                        AbstractTaskWriter.singleQuoted(repository.getPassword()) : presentationCredentials.password);
                String repository1 = templateEngine.render(gradleRepositoryTemplate, parameters);

                // The premium block is appended to the same fragment only when premium base
                // projects are added and a premium URL can be derived from this repository URL; in
                // the output its credentials come from root project properties, else from
                // environment variables.
                String premiumRepositoryUrl = AppDirectories.getPremiumRepositoryUrl(repository.getUrl());
                if (project.isPremiumBaseProjectsAdded() && StringUtils.isNotBlank(premiumRepositoryUrl)) {
                    Map<String, Object> premiumRepositoryParams = new LinkedHashMap<>();
                    premiumRepositoryParams.put("Studio_PREMIUM_REPOSITORY_URL", premiumRepositoryUrl);
                    premiumRepositoryParams.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
                    premiumRepositoryParams.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP",
                            "premiumRepoPass");
                    repository1 += templateEngine.render("\n" +
                            "        maven {\n" +
                            "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
                            "            credentials {\n" +
                            "                username(" +
                            "rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? " +
                            "rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
                            "                password(" +
                            "rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? " +
                            "rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
                            "            }\n" +
                            "        }", premiumRepositoryParams);
                }

                // One specific repository URL also brings three further public repositories into
                // the same fragment.
                if ("https://dl.bintray.com/cuba-platform/main".equals(repository.getUrl())) {
                    repository1 += "\n" +
                            "        mavenCentral()\n" +
                            "        jcenter()\n" +
                            "        maven {\n" +
                            "            url 'http://maven.vaadin.com/vaadin-addons'\n" +
                            "        }";
                }
                // The whole fragment, including any premium or extra repositories, counts as a
                // single list entry.
                repositories.add(repository1);
            } else if (StringUtils.isNotBlank(repository.getSource())) {
                // Prewritten source text is used as is, with no credentials handling.
                repositories.add(repository.getSource());
            } else {
                repositories.add(RepositoryScripts.buildMavenRepositoryBlock(repository));
            }
        }
        model.put("project_additionalRepositories", repositories);
        String testContainerPrefix;
        // Upper-cases only the first character: namespace demo gives Demo; a blank or null
        // namespace gives Project.
        if (StringUtils.isNotBlank(project.getNamespace())) {
            testContainerPrefix = Character.toUpperCase(project.getNamespace().charAt(0)) +
                    project.getNamespace().substring(1);
        } else {
            testContainerPrefix = "Project";
        }
        model.put("test_container_prefix", testContainerPrefix);
        // Each block is an empty string when the project has no module of that type.
        model.put("global_dependencies", getDependenciesBlock(GlobalModule.class));
        model.put("core_dependencies", getDependenciesBlock(CoreModule.class));
        model.put("web_dependencies", getDependenciesBlock(WebModule.class));
        model.put("gui_dependencies", getDependenciesBlock(GuiModule.class));
        model.put("webToolkit_dependencies", getDependenciesBlock(WebToolkitModule.class));
        model.put("webThemes_dependencies", getDependenciesBlock(WebThemesModule.class));
        model.put("portal_dependencies", getDependenciesBlock(PortalModule.class));
        model.put("desktop_dependencies", getDependenciesBlock(DesktopModule.class));
        model.put("app_component_dependencies", getAppComponentDependencies());

        model.put("component_ids", getComponentIds());
        // Jar lists are comma-separated quoted artifact names, filtered by the matching BaseModule
        // predicate for each tier.
        model.put("core_appJars", getAppJarsList(BaseModule::isCoreJar));
        model.put("web_appJars", getAppJarsList(BaseModule::isWebJar));
        model.put("portal_appJars", getAppJarsList(BaseModule::isPortalJar));

        model.put("core_extension_appJars", getExtensionAppJarsList(BaseModule::isCoreJar));
        model.put("web_extension_appJars", getExtensionAppJarsList(BaseModule::isWebJar));
        model.put("portal_extension_appJars", getExtensionAppJarsList(BaseModule::isPortalJar));

        model.put("Studio_GRADLE_VERSION", GradleVersions.getGradleVersion(project.getBaseProjectsGroup()));
        // Unlike the add-on set list above, this is the single main widget set the project uses.
        model.put("widgetset", getWidgetSet());
        model.put("chartsAdded", hasChartsProject());
        model.put("premiumBaseProjectsAdded", project.isPremiumBaseProjectsAdded());

        // since platform 6.3 these config paths are taken from app properties
        if (platform63Plus) {
            // Each path joins every value found for the key, CORE scope first and WEB scope as
            // fallback, and is null without app properties.
            String coreConfigPath = getAppPropertyValue("cuba.persistenceConfig");
            model.put("persistenceConfigPath", coreConfigPath);
            String coreMetadataConfigPath = getAppPropertyValue("cuba.metadataConfig");
            model.put("metadataConfigPath", coreMetadataConfigPath);
            String viewsConfigPath = getAppPropertyValue("cuba.viewsConfig");
            model.put("viewConfigPath", viewsConfigPath);

            // Defaults to the relative name; when a GUI module exists but has no screens.xml under
            // its sources, the root-path variant is used instead. With no GUI module the default
            // stays.
            String screensConfigPath = "screens.xml";
            GuiModule guiModule = project.findModule(GuiModule.class);
            if (guiModule != null && !Files.exists(guiModule.resolveSrcPath(screensConfigPath))) {
                screensConfigPath = project.getRootPath() + "/screens.xml";
            }
            model.put("gui_screens_config_path", screensConfigPath);
        }

        // 16 random ASCII letters and digits from SecureRandom, escaped for use inside a Java
        // string literal; a new key is made on every call.
        String keyForSecurityTokenEncryption = StringEscapeUtils.escapeJava(
                RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom()));
        model.put("keyForSecurityTokenEncryption", keyForSecurityTokenEncryption);

        if (platform63Plus) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // Built directly from two random longs, giving a new value on every call; the key
            // exists only for 6.3+.
            UUID uuid = new UUID(random.nextLong(), random.nextLong());
            model.put("anonymousSessionId", uuid.toString());
        }

        // The schema version derived from the group's platform version selects all four XML
        // namespace URLs.
        String platformVersion = PlatformVersions.toSchemaVersion(project.getBaseProjectsGroup().getPlatformVersion());
        model.put("xmlNamespace_view", XmlSchemas.cubaSchemaUrl(platformVersion, "view"));
        model.put("xmlNamespace_screens", XmlSchemas.cubaSchemaUrl(platformVersion, "screens"));
        model.put("xmlNamespace_menu", XmlSchemas.cubaSchemaUrl(platformVersion, "menu"));
        model.put("xmlNamespace_metadata", XmlSchemas.cubaSchemaUrl(platformVersion, "metadata"));
        model.put("copyright", templateEngine.renderOrKeep(project.getCopyright(), "", project.getName()));
        model.put("classComment", templateEngine.renderOrKeep(project.getClassComment(), "", project.getName()));

        Path appComponentDescriptorPath = project.getProjectHelper().getAppComponentDescriptorPath();
        // Records whether the descriptor file exists on disk at the time the map is built.
        model.put("appComponentDescriptorExist", Files.exists(appComponentDescriptorPath));

        // Each value joins that property from every base project in rank order, separated by
        // spaces; if cuba defines a and reports defines b, the value is "a b".
        Map<String, String> coreBaseAppProperties = new HashMap<>();
        coreBaseAppProperties.put("cuba.springContextConfig",
                getCoreProjectProperty("cuba.springContextConfig"));
        coreBaseAppProperties.put("cuba.persistenceConfig",
                getCoreProjectProperty("cuba.persistenceConfig"));
        coreBaseAppProperties.put("cuba.metadataConfig",
                getCoreProjectProperty("cuba.metadataConfig"));
        coreBaseAppProperties.put("cuba.viewsConfig",
                getCoreProjectProperty("cuba.viewsConfig"));
        coreBaseAppProperties.put("cuba.mainMessagePack",
                getCoreProjectProperty("cuba.mainMessagePack"));
        model.put("coreBaseAppProperties", coreBaseAppProperties);

        // The web map reads the WEB scope and adds window, menu, permission, credits and
        // dispatcher context keys to the core set.
        Map<String, String> webBaseAppProperties = new HashMap<>();
        webBaseAppProperties.put("cuba.springContextConfig",
                getWebProjectProperty("cuba.springContextConfig"));
        webBaseAppProperties.put("cuba.persistenceConfig",
                getWebProjectProperty("cuba.persistenceConfig"));
        webBaseAppProperties.put("cuba.metadataConfig",
                getWebProjectProperty("cuba.metadataConfig"));
        webBaseAppProperties.put("cuba.viewsConfig",
                getWebProjectProperty("cuba.viewsConfig"));
        webBaseAppProperties.put("cuba.mainMessagePack",
                getWebProjectProperty("cuba.mainMessagePack"));
        webBaseAppProperties.put("cuba.windowConfig",
                getWebProjectProperty("cuba.windowConfig"));
        webBaseAppProperties.put("cuba.menuConfig",
                getWebProjectProperty("cuba.menuConfig"));
        webBaseAppProperties.put("cuba.permissionConfig",
                getWebProjectProperty("cuba.permissionConfig"));
        webBaseAppProperties.put("cuba.creditsConfig",
                getWebProjectProperty("cuba.creditsConfig"));
        webBaseAppProperties.put("cuba.dispatcherSpringContextConfig",
                getWebProjectProperty("cuba.dispatcherSpringContextConfig"));
        model.put("webBaseAppProperties", webBaseAppProperties);

        // Reads the DESKTOP scope for a subset of the web keys, without the credits and dispatcher
        // context entries.
        Map<String, String> desktopBaseAppProperties = new HashMap<>();
        desktopBaseAppProperties.put("cuba.springContextConfig",
                getDesktopProjectProperty("cuba.springContextConfig"));
        desktopBaseAppProperties.put("cuba.persistenceConfig",
                getDesktopProjectProperty("cuba.persistenceConfig"));
        desktopBaseAppProperties.put("cuba.metadataConfig",
                getDesktopProjectProperty("cuba.metadataConfig"));
        desktopBaseAppProperties.put("cuba.viewsConfig",
                getDesktopProjectProperty("cuba.viewsConfig"));
        desktopBaseAppProperties.put("cuba.mainMessagePack",
                getDesktopProjectProperty("cuba.mainMessagePack"));
        desktopBaseAppProperties.put("cuba.windowConfig",
                getDesktopProjectProperty("cuba.windowConfig"));
        desktopBaseAppProperties.put("cuba.menuConfig",
                getDesktopProjectProperty("cuba.menuConfig"));
        desktopBaseAppProperties.put("cuba.permissionConfig",
                getDesktopProjectProperty("cuba.permissionConfig"));
        desktopBaseAppProperties.put("cuba.mainMessagePack",
                getDesktopProjectProperty("cuba.mainMessagePack"));
        model.put("desktopBaseAppProperties", desktopBaseAppProperties);

        // Polymer keys are merged last, so they would replace any same-named entry; nothing is
        // added when there is no Polymer client.
        model.putAll(createPolymerClientParameters());

        // After this the builder holds no project between calls; sortedProjects keeps its old
        // content until the next setProject.
        setProject(null);
        setAppProperties(null);
        return model;
    }

    /**
     * Only Groovy-defined database types yield driver, URL, master URL, drop/create SQL and
     * timestamp type; for any other type the six keys are still put, with null values, so
     * templates can test them.
     */
    private void addDbProperties(Map<String, Object> model) {
        DbProperties dbprop = project.getMainDbProperties();
        DatabaseType dbType = dbprop.getType();

        if (!(dbType instanceof GroovyDbProperties)) {
            model.put("project_dbProperties_driver", null);
            model.put("project_dbProperties_dbUrl", null);
            model.put("project_dbProperties_masterUrl", null);
            model.put("project_dbProperties_dropDbSql", null);
            model.put("project_dbProperties_createDbSql", null);
            model.put("project_dbProperties_timeStamp", null);
        } else {
            model.put("project_dbProperties_driver", dbprop.getDriver());
            model.put("project_dbProperties_dbUrl", dbprop.getUrl());
            model.put("project_dbProperties_masterUrl", ((GroovyDbProperties) dbType).getMasterUrl(dbprop));

            // The cast requires the generator to be a CustomDdlGenerator; a null generator is
            // reported with the type id before any SQL is generated.
            CustomDdlGenerator ddlGenerator = (CustomDdlGenerator) ((GroovyDbProperties) dbType).getDdlGenerator();

            if (ddlGenerator == null) {
                throw new RuntimeException("DdlGenerator for '" + dbType.getId() + "' not found " +
                        "or the file is invalid");
            }

            // Requires the DB properties to be CustomDbProperties, otherwise ClassCastException;
            // both statements are generated for the main database name.
            model.put("project_dbProperties_dropDbSql", ((CustomDbProperties) dbprop).
                    generateDropDatabase(dbprop.getDatabaseName()));
            model.put("project_dbProperties_createDbSql", ((CustomDbProperties) dbprop).
                    generateCreateDatabase(dbprop.getDatabaseName()));
            model.put("project_dbProperties_timeStamp", ((CustomDbProperties) dbprop).getTimeStampType());
        }
    }

    /**
     * Returns an empty map when the project has no Polymer client, so none of these keys exist in
     * that case.
     */
    private Map<String, Object> createPolymerClientParameters() {
        Map<String, Object> model = new HashMap<>();
        if (!project.isPolymerClient()) {
            return model;
        }

        model.put("project_polymerClient_polymerVersion", project.getPolymerProject().getPolymerVersion());
        // WordUtils capitalizes each whitespace-separated word: my app becomes My App.
        model.put("project_polymerClient_title", WordUtils.capitalize(project.getName()));
        model.put("project_polymerClient_baseColor", "#2196F3");
        model.put("project_polymerClient_suffix", "-front");
        model.put("polymerClient_classPrefix", StringUtils.capitalize(project.getNamespace()));

        Map<String, String> localesMap = null;
        // Locales come from the WEB scope only; without app properties the key maps to null.
        if (appProperties != null) {
            localesMap = AppPropertyUtils.parseLocales(
                    appProperties.getPropertyValue(Scope.WEB, "cuba.availableLocales"), false);
        }
        model.put("project_polymerClient_availableLocales", localesMap);

        return model;
    }

    /**
     * Returns null without app properties or when neither CORE nor WEB scope has values; otherwise
     * joins the first non-empty scope's values with spaces, so [a.xml, b.xml] gives "a.xml b.xml".
     */
    @Nullable
    private String getAppPropertyValue(String key) {
        if (appProperties == null) {
            return null;
        }

        List<?> propertyValues = appProperties.getPropertyValues(Scope.CORE, key);
        if (propertyValues.isEmpty()) {
            propertyValues = appProperties.getPropertyValues(Scope.WEB, key);
        }

        if (propertyValues.isEmpty()) {
            return null;
        }

        return StringUtils.join(propertyValues, ' ');
    }

    /**
     * Collects distinct web widget sets of custom projects in encounter order, skipping blanks and
     * the two built-in widget sets so that only add-on widget sets remain.
     */
    private Set<String> getWidgetSets() {
        Set<String> set = new LinkedHashSet<>();
        for (CustomProject customProject : project.getCustomProjects(true)) {
            String widgetSet = customProject.getProperty(PropertyScope.WEB, "cuba.web.widgetSet");
            if (StringUtils.isNotBlank(widgetSet) &&
                    !"com.telsaria.cuba.web.toolkit.ui.WidgetSet".equals(widgetSet) &&
                    !"com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet".equals(widgetSet)) {
                set.add(widgetSet);
            }
        }
        return set;
    }

    /**
     * Maps bean name to the qualified interface class name; a repeated name keeps the last
     * definition.
     */
    private Map<String, String> getServiceInterfaces() {
        Map<String, String> result = new HashMap<>();
        for (BeanDefinition serviceDefinition : project.getServices()) {
            result.put(serviceDefinition.getName(), serviceDefinition.getInterfaceClassName().getQualifiedName());
        }
        return result;
    }

    /**
     * Empty before 6.3; otherwise the distinct artifact groups of the project's own base projects,
     * space-separated in order, so groups a, b, a give "a b".
     */
    private String getComponentIds() {
        if (!PlatformVersions.isPlatform63Plus(project.getBaseProjectsGroup())) {
            return "";
        }

        Set<String> groups = project.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return Joiner.on(' ').join(groups);
    }

    /**
     * Empty before 6.3. Line format follows the 6.5 check: appComponent("gav") indented four
     * spaces, or classpath "gav" indented eight. Duplicates are dropped and first-seen order kept.
     */
    private String getAppComponentDependencies() {
        if (!PlatformVersions.isPlatform63Plus(project.getBaseProjectsGroup())) {
            return "";
        }

        Set<String> result = new LinkedHashSet<>();
        GlobalModule globalModule = project.getModule(GlobalModule.class);
        boolean platform64Plus = PlatformVersions.isPlatform65Plus(project.getBaseProjectsGroup());
        for (BaseModule module : globalModule.getBaseModules()) {
            String moduleDependency = platform64Plus
                    ? "appComponent(\"" + module.getGAV() + "\")"
                    : "classpath \"" + module.getGAV() + "\"";
            if (StringUtils.isNotBlank(moduleDependency)) {
                result.add(moduleDependency);
            }
        }

        StringBuilder extModulesBuilder = new StringBuilder();
        for (String moduleDependency : result) {
            extModulesBuilder.append(platform64Plus ? "    " : "        ")
                    .append(moduleDependency)
                    .append("\n");
        }
        return extModulesBuilder.toString();
    }

    /**
     * Returns "" when the project lacks the module. Lines come in order from base-module
     * dependencies (only when the 6.3 check fails), then extra JDBC driver lines for the core
     * module on 6.3+, then the module's own Maven dependencies. Each line is indented eight spaces
     * and newline-terminated, with duplicates removed.
     */
    private String getDependenciesBlock(Class<? extends AbstractModule> moduleType) {
        Set<String> result = new LinkedHashSet<>();
        AbstractModule module = project.findModule(moduleType);
        if (module == null) {
            return "";
        }
        boolean platform64Plus = PlatformVersions.isPlatform63Plus(this.project.getBaseProjectsGroup());

        if (!platform64Plus) {
            for (BaseModule baseModule : module.getBaseModules()) {
                List<String> dependencies = baseModule.getDependenciesFor(project);
                for (String dependency : dependencies) {
                    result.add(dependency);
                }
            }
        }

        // isAssignableFrom matches CoreModule itself or any supertype passed as moduleType;
        // results are collected into a set, so stores with equal DB properties give one line.
        if (moduleType.isAssignableFrom(CoreModule.class) && platform64Plus) {
            // jdbc drivers of additional data stores whose db type differs from the main one
            Set<DbProperties> dbsWithDriver = this.project.getDataStores().stream()
                    .filter(ds -> ds instanceof RdbmsStore &&
                            !Objects.equals(this.project.getMainDbProperties().getType(),
                                    ((RdbmsStore)ds).getDbProperties().getType()))
                    .map(new DbPropertiesExtractor())
                    .collect(Collectors.toSet());

            for (DbProperties dbProperties : dbsWithDriver) {
                StringBuilder builder = new StringBuilder();
                builder.append("jdbc(");

                // Example: dependency org.x:drv:1 with quotes and config suffix S gives
                // jdbc('org.x:drv:1')S; without quotes the dependency text is inserted raw.
                boolean quotes = dbProperties.getType().isDependencyInQuotes();
                if (quotes) {
                    builder.append("'");
                }

                builder.append(dbProperties.getJdbcDriverDependency());
                if (quotes) {
                    builder.append("'");
                }
                builder.append(")");
                builder.append(Strings.nullToEmpty(dbProperties.getJdbcDriverDependencyConfig()));

                String gav = builder.toString();
                result.add(gav);
            }
        }

        // String.valueOf renders each declaration through toString, and gives "null" for a null
        // entry.
        for (DependencyDeclaration dependency : module.getMavenDependencies()) {
            result.add(String.valueOf(dependency));
        }

        StringBuilder dependenciesBuilder = new StringBuilder();
        for (String dependency : result) {
            dependenciesBuilder.append("        ").append(dependency).append("\n");
        }
        return dependenciesBuilder.toString();
    }

    /**
     * Walks every module's base modules that pass matcher and lists distinct artifact names. Each
     * name is quoted and followed by a comma and space, the last included: cuba-core and
     * reports-core give 'cuba-core', 'reports-core', . No match gives "".
     */
    private String getAppJarsList(Predicate<BaseModule> matcher) {
        Set<String> result = new LinkedHashSet<>();

        for (AbstractModule module : project.getModules()) {
            for (BaseModule baseModule : module.getBaseModules()) {
                if (matcher.test(baseModule)) {
                    String artifactName = baseModule.getArtifactName();
                    result.add(artifactName);
                }
            }
        }

        StringBuilder builder = new StringBuilder();
        for (String artifact : result) {
            builder.append("'").append(artifact).append("'").append(", ");
        }
        return builder.toString();
    }

    /**
     * Same output format as getAppJarsList, but reads the modules of every base project directly,
     * in stream order and without removing duplicates.
     */
    private String getExtensionAppJarsList(Predicate<BaseModule> matcher) {
        StringBuilder builder = new StringBuilder();

        project.getBaseProjects()
                .stream()
                .flatMap(p -> p.getModules().stream())
                .filter(matcher)
                .forEach(baseModule -> {
                    String artifactName = baseModule.getArtifactName();
                    builder.append("'").append(artifactName).append("'").append(", ");
                });
        return builder.toString();
    }

    /**
     * An explicit widget set on the base projects group wins; otherwise the charts widget set is
     * used when a project named charts is present, else the default one.
     */
    private String getWidgetSet() {
        if (!Strings.isNullOrEmpty(project.getBaseProjectsGroup().getWidgetSet())) {
            return project.getBaseProjectsGroup().getWidgetSet();
        }
        return hasChartsProject() ? "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet" :
                "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
    }

    /**
     * Matches by exact base project name only.
     */
    private boolean hasChartsProject() {
        for (BaseProject baseProject : project.getBaseProjects()) {
            if ("charts".equals(baseProject.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * No-op for a null project, leaving the previous order in place. Known names get a fixed rank
     * from 1 to 7, so reports (4) sorts before charts (6); sorting works on a copy, leaving the
     * project's own list untouched.
     */
    private void sortProjects() {
        if (project == null) {
            return;
        }
        Map<String, Integer> additionalProjects = new HashMap<>();
        additionalProjects.put("cuba", 1);
        additionalProjects.put("bpm", 2);
        additionalProjects.put("workflow", 3);
        additionalProjects.put("reports", 4);
        additionalProjects.put("fts", 5);
        additionalProjects.put("charts", 6);
        additionalProjects.put("ccpayments", 7);

        sortedProjects = new ArrayList<>(project.getBaseProjects());
        sortedProjects.sort((p1, p2) -> {
            if (additionalProjects.get(p1.getName()) == null) {
                return 1;
            }
            if (additionalProjects.get(p2.getName()) == null) {
                return -1;
            }
            return additionalProjects.get(p1.getName()).compareTo(additionalProjects.get(p2.getName()));
        });
    }


    /**
     * Joins the CORE-scope value from each ranked project, skipping projects without it; a space
     * follows each value except the last project's, so values x, null, y give "x y".
     */
    private String getCoreProjectProperty(String propertyName) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sortedProjects.size(); i++) {
            String propertyValue = sortedProjects.get(i).getProperty(PropertyScope.CORE, propertyName);
            if (propertyValue != null) {
                builder.append(propertyValue);
                if (i < sortedProjects.size() - 1) builder.append(" ");
            }
        }
        return builder.toString();
    }

    /**
     * Same joining rule as getCoreProjectProperty, reading the WEB scope.
     */
    private String getWebProjectProperty(String propertyName) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sortedProjects.size(); i++) {
            String propertyValue = sortedProjects.get(i).getProperty(PropertyScope.WEB, propertyName);
            if (propertyValue != null) {
                builder.append(propertyValue);
                if (i < sortedProjects.size() - 1) builder.append(" ");
            }
        }
        return builder.toString();
    }

    /**
     * Same joining rule as getCoreProjectProperty, reading the DESKTOP scope.
     */
    private String getDesktopProjectProperty(String propertyName) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sortedProjects.size(); i++) {
            String propertyValue = sortedProjects.get(i).getProperty(PropertyScope.DESKTOP, propertyName);
            if (propertyValue != null) {
                builder.append(propertyValue);
                if (i < sortedProjects.size() - 1) builder.append(" ");
            }
        }
        return builder.toString();
    }

    /**
     * Rendered once per credentialed repository with the parameters built in
     * createTemplateParameters. ${...} placeholders are filled in, and the <% %> guard drops the
     * whole credentials block when isCredentialsToAdd is false. In the output, each credential
     * prefers a root project property of the given name and falls back to the inserted value.
     */
    public static final String gradleRepositoryTemplate =
            "maven {\n" +
                    "            url '${config_repositoryUrl}'\n" +
                    "            <%if (isCredentialsToAdd) {%>" +
                    "credentials {\n" +
                    "                username(rootProject.hasProperty('${Studio_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_REPOSITORY_USER_GRADLE_PROP}'] : ${config_presentationRepositoryUser})\n" +
                    "                password(rootProject.hasProperty('${Studio_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_REPOSITORY_PASSWORD_GRADLE_PROP}'] : ${config_presentationRepositoryPassword})\n" +
                    "            }<%}%>\n" +
                    "        }";
}
