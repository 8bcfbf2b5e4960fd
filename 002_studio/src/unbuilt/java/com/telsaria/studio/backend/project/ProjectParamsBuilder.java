/*
 * Builds the flat map of named values that project templates are filled from, using the Project
 * given to setProject and, optionally, the AppProperties given to setAppProperties.
 * buildParameters reads the project's platform version, ports, database settings, repositories,
 * modules and dependencies and turns them into booleans, strings, sets and preformatted Gradle or
 * property text. Private helpers each render one piece, often as indented lines or quoted,
 * comma-separated jar names. setProject also sorts the app modules by a fixed priority, and that
 * order decides how per-module config values are joined. After one build, both the project and the
 * properties are cleared.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocaleSupport;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.schema.DataStoreTypeMapper;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.AppPropertiesScope;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.model.AggregateModule;
import com.telsaria.studio.common.model.ContainerDbType;
import com.telsaria.studio.common.model.CoreDependencies;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DesktopDependencies;
import com.telsaria.studio.common.model.GlobalDependencies;
import com.telsaria.studio.common.model.HaloModuleType;
import com.telsaria.studio.common.model.MavenDependency;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PolymerModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.WebToolkitDependencies;
import com.telsaria.studio.common.model.dbprop.CustomDbProperties;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.module.CubaModule;
import com.telsaria.studio.common.model.module.LibraryProject;
import com.telsaria.studio.common.model.module.ModuleScope;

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

public class ProjectParamsBuilder {

    /**
     * Source of every value; set through setProject and set back to null at the end of
     * buildParameters.
     */
    protected Project project;

    protected Settings studioContext;
    protected TemplateEngine templateEngine;

    /**
     * App modules of the current project in priority order, built by sortModules; the
     * join*Property helpers read this list, not the project.
     */
    protected List<AppModule> sortedModules = new ArrayList<>();

    /**
     * Optional; when null, getCoreProperty returns null and the Polymer locales value is null.
     */
    @Nullable
    protected AppProperties appProperties;

    public ProjectParamsBuilder(Settings studioContext, TemplateEngine templateEngine) {
        this.studioContext = studioContext;
        this.templateEngine = templateEngine;
    }

    public void setAppProperties(@Nullable AppProperties appProperties) {
        this.appProperties = appProperties;
    }

    /**
     * Must be called before each buildParameters call, because buildParameters clears the project
     * when it finishes. Sorting here means the joined property values follow the priority order of
     * sortModules.
     */
    public void setProject(Project project) {
        this.project = project;

        sortModules();
    }

    /**
     * Each call builds a new HashMap, so a null value still counts as a present key; several keys
     * get explicit nulls for this reason. Needs a project set beforehand and leaves the builder
     * without one, so a second call with no new setProject fails on the first project access.
     */
    public Map<String, Object> buildParameters() {
        Map<String, Object> parameters = new HashMap<>();

        // Each platform_* flag is a version test on the base projects group; the name gives the
        // lowest release the test accepts.
        parameters.put("platform_5_6_1_plus", VersionUtils.isAtLeast561(project.getBaseProjectsGroup()));
        parameters.put("platform_6_0_plus", VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup()));
        parameters.put("platform_6_0_7_plus", VersionUtils.isAtLeast607(project.getBaseProjectsGroup()));
        parameters.put("platform_6_1_plus", VersionUtils.isAfter60Snapshot(project.getBaseProjectsGroup()));

        boolean platform62Plus = VersionUtils.isAfter61Snapshot(project.getBaseProjectsGroup());
        parameters.put("platform_6_2_plus", platform62Plus);
        boolean platform63Plus = VersionUtils.isAfter62Snapshot(project.getBaseProjectsGroup());
        parameters.put("platform_6_3_plus", platform63Plus);
        parameters.put("platform_6_4_plus", VersionUtils.isAfter63Snapshot(project.getBaseProjectsGroup()));
        parameters.put("platform_6_5_plus", VersionUtils.isAfter64Snapshot(project.getBaseProjectsGroup()));
        parameters.put("platform_6_6_plus", VersionUtils.isAfter65Snapshot(project.getBaseProjectsGroup()));

        // The web.xml schema version follows the 6.2 flag: 3.0 with its 3_0 XSD suffix from then
        // on, 2.5 and 2_5 before.
        parameters.put("webXmlVersion", platform62Plus ? "3.0" : "2.5");
        parameters.put("webAppXsdVersion", platform62Plus ? "3_0" : "2_5");

        parameters.put("modulePrefix", project.getModulePrefix());

        // project_modulePrefix repeats modulePrefix, so templates may use either key.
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
        // Null when the project has no VCS setting, so templates must test for its absence.
        parameters.put("project_vcs_ideName", project.getVcs() != null ? project.getVcs().ideName : null);
        parameters.put("project_mavenLocal", project.isMavenLocal());

        // Extra widget sets from library projects, in first-seen order with duplicates dropped.
        parameters.put("project_baseProjectsGroup_widgetSet", getWidgetSets());
        parameters.put("project_baseProjectsGroup_version", project.getBaseProjectsGroup().getVersion());

        parameters.put("project_services", getServiceClasses());

        parameters.put("project_groovy_support", project.isGroovySupport());
        // Takes the first Gradle plugin's version; an empty plugin list throws
        // IndexOutOfBoundsException here.
        parameters.put("project_baseProjectsGroup_gradlePlugins_version", project.getBaseProjectsGroup()
                .getGradlePlugins().get(0).getVersion());
        parameters.put("project_baseProjectsGroup_applicationClassName", project.getBaseProjectsGroup().getApplicationClassName());

        parameters.put("project_dbProperties_type_id", project.getMainDbProperties().getType().getId());
        parameters.put("project_dbProperties_jdbc_gav", project.getMainDbProperties().getJdbcDriverDependency());
        // nullToEmpty lets a template append the driver config right after the GAV without
        // printing "null".
        parameters.put("project_dbProperties_jdbc_gav_config", Strings.nullToEmpty(
                project.getMainDbProperties().getJdbcDriverDependencyConfig()));
        parameters.put("project_dbProperties_type_dbmsVersion", project.getMainDbProperties().getType().getDbmsVersion());
        parameters.put("project_dbProperties_type_driver", project.getMainDbProperties().getDriver());
        parameters.put("project_dbProperties_url", project.getMainDbProperties().getUrl());
        parameters.put("project_dbProperties_host", project.getMainDbProperties().getHost());
        parameters.put("project_dbProperties_name", project.getMainDbProperties().getDatabaseName());
        parameters.put("project_dbProperties_connectionParams", project.getMainDbProperties().getConnectionParams());
        parameters.put("project_dbProperties_user", project.getMainDbProperties().getUser());
        parameters.put("project_dbProperties_password", project.getMainDbProperties().getPassword());
        parameters.put("project_dbProperties_oracleSystemPassword", project.getMainDbProperties().getSystemPassword());

        // Adds the container-database keys, which are present in every outcome, with null values
        // for non-container types.
        putDatabaseParams(parameters);

        parameters.put("project_webToolkit", project.isWebToolkit());
        parameters.put("project_desktopClient", project.isDesktopClient());
        parameters.put("project_portal", project.isPortal());

        parameters.put("project_ideIdea", project.isIdeIdea());
        parameters.put("project_ideEclipse", project.isIdeEclipse());

        parameters.put("project_webThemes", project.isWebThemes());

        parameters.put("project_polymerClient", project.isPolymerClient());

        // One Gradle repository block per project repository, kept in the project's order.
        // Repositories that are CubaRepository instances go through REPOSITORY_TEMPLATE; for the
        // others, a non-blank source text is used as it stands, and otherwise ProjectUpdater
        // builds the block.
        List<String> repositories = new ArrayList<>();
        for (Repository repository : project.getRepositories()) {
            if (repository instanceof CubaRepository) {
                Map<String, Object> repositoryParams = new LinkedHashMap<>();

                repositoryParams.put("config_repositoryUrl", repository.getUrl());

                Credentials presentationCredentials = ((CubaRepository) repository).getPresentationCredentials();
                // Credentials are written when presentation credentials exist, or when both the
                // stored user and password are non-blank. A blank password alone turns the
                // credentials block off.
                boolean isCredentialsToAdd = presentationCredentials != null ||
                        (StringUtils.isNotBlank(repository.getUser()) && StringUtils.isNotBlank(repository.getPassword()));
                repositoryParams.put("isCredentialsToAdd", isCredentialsToAdd);
                // These fixed names are the Gradle project properties the generated block checks
                // first, before the fallback values below.
                repositoryParams.put("Studio_REPOSITORY_USER_GRADLE_PROP", "repoUser");
                repositoryParams.put("Studio_REPOSITORY_PASSWORD_GRADLE_PROP", "repoPass");

                // With no presentation credentials, the stored user is escaped and wrapped in
                // single quotes so it becomes a Groovy string literal. Presentation credential
                // values are inserted as they are, without quotes. If the user is null, the text
                // becomes 'null'. It is only printed when isCredentialsToAdd is true, and that
                // requires a non-blank user in this case.
                repositoryParams.put("config_presentationRepositoryUser",
                        presentationCredentials == null ? "'" + escapeSingleQuoted(repository.getUser()) + "'" : presentationCredentials.user);
                repositoryParams.put("config_presentationRepositoryPassword",
                        presentationCredentials == null ? "'" + escapeSingleQuoted(repository.getPassword()) + "'" : presentationCredentials.password);

                // Fills the ${...} placeholders and the <% %> condition of REPOSITORY_TEMPLATE
                // from repositoryParams.
                String repositoryTemplate = templateEngine.processTemplate(REPOSITORY_TEMPLATE, repositoryParams);
                String premiumRepositoryUrl = StudioUtils.getPremiumRepositoryUrl(repository.getUrl());
                // The premium block is added only when premium base projects are in the project
                // and a non-blank premium URL is derived from this repository's URL. Its
                // credentials come from Gradle properties or from the environment variables named
                // in the template.
                if (project.isPremiumBaseProjectsAdded() && StringUtils.isNotBlank(premiumRepositoryUrl)) {
                    Map<String, Object> premiumRepositoryParams = new LinkedHashMap<>();
                    premiumRepositoryParams.put("Studio_PREMIUM_REPOSITORY_URL", premiumRepositoryUrl);
                    premiumRepositoryParams.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
                    premiumRepositoryParams.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");
                    String premiumRepositoryTemplate =
                            "\n        maven {\n" +
                            "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
                            "            credentials {\n" +
                            "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
                            "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
                            "            }\n" +
                            "        }";
                    repositoryTemplate += templateEngine.processTemplate(premiumRepositoryTemplate, premiumRepositoryParams);
                }

                // Only for this one exact repository URL, Maven Central, JCenter and an add-ons
                // repository are added to the same block.
                if ("https://dl.bintray.com/cuba-platform/main".equals(repository.getUrl())) {
                    String vaadinRepo =
                            "\n        mavenCentral()\n" +
                            "        jcenter()\n" +
                            "        maven {\n" +
                            "            url 'http://maven.vaadin.com/vaadin-addons'\n" +
                            "        }";
                    repositoryTemplate += vaadinRepo;
                }
                repositories.add(repositoryTemplate);
            } else {
                if (StringUtils.isNotBlank(repository.getSource())) {
                    repositories.add(repository.getSource());
                } else {
                    // Used when the repository has no source text of its own.
                    repositories.add(ProjectUpdater.buildMavenRepositoryBlock(repository));
                }
            }
        }
        parameters.put("project_additionalRepositories", repositories);

        // Capitalizes only the first letter of the namespace, for example "sales" becomes "Sales".
        // A null or blank namespace gives "Project" instead, which also avoids charAt(0) on an
        // empty string.
        String testContainerInitCapitalizedPrefix;
        if (StringUtils.isNotBlank(project.getNamespace())) {
            testContainerInitCapitalizedPrefix = Character.toUpperCase(project.getNamespace().charAt(0)) + project.getNamespace().substring(1);
        } else {
            testContainerInitCapitalizedPrefix = "Project";
        }
        parameters.put("test_container_prefix", testContainerInitCapitalizedPrefix);

        // Each *_dependencies value is a block of eight-space-indented lines for that module kind,
        // or "" when the project lacks the module.
        parameters.put("global_dependencies", buildDependencies(GlobalDependencies.class));
        parameters.put("core_dependencies", buildDependencies(CoreDependencies.class));
        parameters.put("web_dependencies", buildDependencies(CoreModule.class));
        parameters.put("gui_dependencies", buildDependencies(AggregateModule.class));
        parameters.put("webToolkit_dependencies", buildDependencies(WebToolkitDependencies.class));
        parameters.put("webThemes_dependencies", buildDependencies(HaloModuleType.class));
        parameters.put("portal_dependencies", buildDependencies(PolymerModule.class));
        parameters.put("desktop_dependencies", buildDependencies(DesktopDependencies.class));
        // Both values are "" below the 6.3 flag; from then on they hold app component lines and
        // space-separated artifact groups.
        parameters.put("app_component_dependencies", getAppComponentDependencies());
        parameters.put("component_ids", getComponentIds());

        // Quoted, comma-separated artifact names of base modules that pass each jar filter, taken
        // from every project module.
        parameters.put("core_appJars", buildAppJars(CubaModule::isCoreJar));
        parameters.put("web_appJars", buildAppJars(CubaModule::isWebJar));
        parameters.put("portal_appJars", buildAppJars(CubaModule::isPortalJar));

        // The same filters applied to the app modules' own modules, without removing duplicates.
        parameters.put("core_extension_appJars", buildExtensionAppJars(CubaModule::isCoreJar));
        parameters.put("web_extension_appJars", buildExtensionAppJars(CubaModule::isWebJar));
        parameters.put("portal_extension_appJars", buildExtensionAppJars(CubaModule::isPortalJar));

        parameters.put("Studio_GRADLE_VERSION", GradleVersionManager.getRequiredGradleVersion(project.getBaseProjectsGroup()));

        // Chooses one widget set: the base group's own set if it has one, otherwise the charts set
        // or the default set.
        parameters.put("widgetset", getWidgetSet());
        parameters.put("chartsAdded", hasCharts());

        parameters.put("premiumBaseProjectsAdded", project.isPremiumBaseProjectsAdded());

        // Config file paths from core app properties are only supplied from the 6.3 flag on. Each
        // may be null if no properties are set or no value is found.
        if (platform63Plus) {
            parameters.put("persistenceConfigPath", getCoreProperty("cuba.persistenceConfig"));
            parameters.put("metadataConfigPath", getCoreProperty("cuba.metadataConfig"));
            parameters.put("viewConfigPath", getCoreProperty("cuba.viewsConfig"));

            // Keeps the relative name "screens.xml" when the file exists in the gui module, or
            // when there is no gui module. Otherwise it falls back to the project root path
            // followed by /screens.xml.
            String screenRelativePath = "screens.xml";
            AggregateModule guiModule = project.findModule(AggregateModule.class);
            if (guiModule != null) {
                Path screenAbsolutePath = guiModule.resolvePath(screenRelativePath);
                if (!Files.exists(screenAbsolutePath)) {
                    screenRelativePath = project.getRootPath() + "/screens.xml";
                }
            }

            parameters.put("gui_screens_config_path", screenRelativePath);
        }

        // A 16-character string of random letters and digits drawn from a SecureRandom. escapeJava
        // prepares it for use inside a Java string literal.
        parameters.put("keyForSecurityTokenEncryption",
                StringEscapeUtils.escapeJava(RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom())));

        if (platform63Plus) {
            ThreadLocalRandom tlr = ThreadLocalRandom.current();
            // Two random longs give a random 128-bit UUID value, rendered in the usual hyphenated
            // hex form.
            UUID uuid = new UUID(tlr.nextLong(), tlr.nextLong());
            parameters.put("anonymousSessionId", uuid.toString());
        }

        // xml namespaces
        String majorMinor = VersionUtils.toMajorMinor(project.getBaseProjectsGroup().getPlatformVersion());
        // XML namespaces are looked up by the platform's major.minor version, one for each
        // descriptor kind.
        parameters.put("xmlNamespace_view", XmlDocuments.getNamespace(majorMinor, "view"));
        parameters.put("xmlNamespace_screens", XmlDocuments.getNamespace(majorMinor, "screens"));
        parameters.put("xmlNamespace_menu", XmlDocuments.getNamespace(majorMinor, "menu"));
        parameters.put("xmlNamespace_metadata", XmlDocuments.getNamespace(majorMinor, "metadata"));

        // Both texts pass through processComment with an empty second argument and the project
        // name.
        String copyright = templateEngine.processComment(project.getCopyright(), "", project.getName());
        parameters.put("copyright", copyright);
        String classComment = templateEngine.processComment(project.getClassComment(), "", project.getName());
        parameters.put("classComment", classComment);

        // Checks the file system at build time, so the flag reflects the descriptor's current
        // state on disk.
        boolean appComponentDescriptorExist = Files.exists(project.getPaths().getAppComponentDescriptorPath());
        parameters.put("appComponentDescriptorExist", appComponentDescriptorExist);

        // Each value joins one property's per-module values in sortedModules order. With cuba
        // giving "a.xml" and reports giving "b.xml", the result is "a.xml b.xml".
        Map<String, String> coreBaseAppProperties = new HashMap<>();
        coreBaseAppProperties.put("cuba.springContextConfig", joinCoreProperty("cuba.springContextConfig"));
        coreBaseAppProperties.put("cuba.persistenceConfig", joinCoreProperty("cuba.persistenceConfig"));
        coreBaseAppProperties.put("cuba.metadataConfig", joinCoreProperty("cuba.metadataConfig"));
        coreBaseAppProperties.put("cuba.viewsConfig", joinCoreProperty("cuba.viewsConfig"));
        coreBaseAppProperties.put("cuba.mainMessagePack", joinCoreProperty("cuba.mainMessagePack"));
        parameters.put("coreBaseAppProperties", coreBaseAppProperties);

        // The web scope adds window, menu, permission, credits and dispatcher context keys to the
        // core set.
        Map<String, String> webBaseAppProperties = new HashMap<>();
        webBaseAppProperties.put("cuba.springContextConfig", joinWebProperty("cuba.springContextConfig"));
        webBaseAppProperties.put("cuba.persistenceConfig", joinWebProperty("cuba.persistenceConfig"));
        webBaseAppProperties.put("cuba.metadataConfig", joinWebProperty("cuba.metadataConfig"));
        webBaseAppProperties.put("cuba.viewsConfig", joinWebProperty("cuba.viewsConfig"));
        webBaseAppProperties.put("cuba.mainMessagePack", joinWebProperty("cuba.mainMessagePack"));
        webBaseAppProperties.put("cuba.windowConfig", joinWebProperty("cuba.windowConfig"));
        webBaseAppProperties.put("cuba.menuConfig", joinWebProperty("cuba.menuConfig"));
        webBaseAppProperties.put("cuba.permissionConfig", joinWebProperty("cuba.permissionConfig"));
        webBaseAppProperties.put("cuba.creditsConfig", joinWebProperty("cuba.creditsConfig"));
        webBaseAppProperties.put("cuba.dispatcherSpringContextConfig", joinWebProperty("cuba.dispatcherSpringContextConfig"));
        parameters.put("webBaseAppProperties", webBaseAppProperties);

        // Desktop values come from each module's DESKTOP scope.
        Map<String, String> desktopBaseAppProperties = new HashMap<>();
        desktopBaseAppProperties.put("cuba.springContextConfig", joinDesktopProperty("cuba.springContextConfig"));
        desktopBaseAppProperties.put("cuba.persistenceConfig", joinDesktopProperty("cuba.persistenceConfig"));
        desktopBaseAppProperties.put("cuba.metadataConfig", joinDesktopProperty("cuba.metadataConfig"));
        desktopBaseAppProperties.put("cuba.viewsConfig", joinDesktopProperty("cuba.viewsConfig"));
        desktopBaseAppProperties.put("cuba.mainMessagePack", joinDesktopProperty("cuba.mainMessagePack"));
        desktopBaseAppProperties.put("cuba.windowConfig", joinDesktopProperty("cuba.windowConfig"));
        desktopBaseAppProperties.put("cuba.menuConfig", joinDesktopProperty("cuba.menuConfig"));
        desktopBaseAppProperties.put("cuba.permissionConfig", joinDesktopProperty("cuba.permissionConfig"));
        desktopBaseAppProperties.put("cuba.mainMessagePack", joinDesktopProperty("cuba.mainMessagePack"));
        parameters.put("desktopBaseAppProperties", desktopBaseAppProperties);

        // Added last, so Polymer keys replace any earlier entries with the same names; the map is
        // empty when there is no Polymer client.
        parameters.putAll(buildPolymerParams());

        // Clears the per-build state; the next build needs a new setProject.
        setProject(null);
        setAppProperties(null);

        return parameters;
    }

    /**
     * Container database types get their driver, URLs and SQL. Every other type gets the same keys
     * set to null, so templates can test each key the same way.
     */
    private void putDatabaseParams(Map<String, Object> parameters) {
        DbProperties mainDbProperties = project.getMainDbProperties();
        DbType mainDbType = mainDbProperties.getType();

        if (mainDbType instanceof ContainerDbType) {
            parameters.put("project_dbProperties_driver", mainDbProperties.getDriver());
            parameters.put("project_dbProperties_dbUrl", mainDbProperties.getUrl());
            parameters.put("project_dbProperties_masterUrl", ((ContainerDbType) mainDbType)
                    .getMasterUrl(mainDbProperties));

            // Without a DDL generator the drop and create SQL cannot be produced, so the build
            // stops with a RuntimeException naming the type id.
            if (((ContainerDbType) mainDbType).getDdlGenerator() == null) {
                throw new RuntimeException("DdlGenerator for '" + mainDbType.getId() + "' not found or the file is invalid");
            }
            // Casts to CustomDbProperties, so a ContainerDbType is expected to come with
            // CustomDbProperties; any other class throws ClassCastException here.
            parameters.put("project_dbProperties_dropDbSql",
                    ((CustomDbProperties) mainDbProperties).generateDropDatabase(mainDbProperties.getDatabaseName()));
            parameters.put("project_dbProperties_createDbSql",
                    ((CustomDbProperties) mainDbProperties).generateCreateDatabase(mainDbProperties.getDatabaseName()));
            parameters.put("project_dbProperties_timeStamp", ((CustomDbProperties) mainDbProperties).getTimeStampType());
        } else {
            parameters.put("project_dbProperties_driver", null);
            parameters.put("project_dbProperties_dbUrl", null);
            parameters.put("project_dbProperties_masterUrl", null);
            parameters.put("project_dbProperties_dropDbSql", null);
            parameters.put("project_dbProperties_createDbSql", null);
            parameters.put("project_dbProperties_timeStamp", null);
        }
    }

    /**
     * Returns an empty map when the project has no Polymer client. Otherwise it returns the client
     * version, a title made by capitalizing each word of the project name, fixed color and suffix
     * values, and a class prefix from the capitalized namespace.
     */
    private Map<String, Object> buildPolymerParams() {

        Map<String, Object> polymerParams = new HashMap<>();

        if (project.isPolymerClient()) {
            polymerParams.put("project_polymerClient_polymerVersion",
                    project.getPolymerProject().getPolymerVersion());
            polymerParams.put("project_polymerClient_title", WordUtils.capitalize(project.getName()));
            polymerParams.put("project_polymerClient_baseColor", "#2196F3");
            polymerParams.put("project_polymerClient_suffix", "-front");
            polymerParams.put("polymerClient_classPrefix", StringUtils.capitalize(project.getNamespace()));
            Map<?, ?> availableLocales = null;
            if (appProperties != null) {
                // Locales come from the WEB-scope cuba.availableLocales property; with no
                // AppProperties, the locales value is null.
                String locales = appProperties.getProperty(AppPropertiesScope.WEB, "cuba.availableLocales");
                availableLocales = LocaleSupport.parseLocales(locales, false);
            }
            polymerParams.put("project_polymerClient_availableLocales", availableLocales);
        }

        return polymerParams;
    }

    /**
     * Returns null when no AppProperties is set or the CORE scope has no value. Otherwise it
     * returns all values joined by single spaces.
     */
    @Nullable
    private String getCoreProperty(String propertyName) {
        if (appProperties == null) {
            return null;
        }

        List<String> coreProperty = appProperties.getPropertyValues(AppPropertiesScope.CORE, propertyName);

        if (coreProperty.isEmpty()) {
            return null;
        }
        return StringUtils.join(coreProperty, ' ');
    }

    private Set<String> getWidgetSets() {
        Set<String> widgetSets = new LinkedHashSet<>();

        // Reads cuba.web.widgetSet from the WEB scope of each library project. The LinkedHashSet
        // keeps the first-seen order and drops repeats.
        for (LibraryProject libraryProject : project.getLibraryProjects(true)) {
            String widgetSet = libraryProject.getAppProperty(ModuleScope.WEB, "cuba.web.widgetSet");
            // The two default widget sets are left out; getWidgetSet chooses between them.
            if (StringUtils.isNotBlank(widgetSet)
                    && !"com.telsaria.cuba.web.toolkit.ui.WidgetSet".equals(widgetSet)
                    && !"com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet".equals(widgetSet)) {
                widgetSets.add(widgetSet);
            }
        }
        return widgetSets;
    }

    /**
     * Maps each service name to the full interface class name; if two services share a name, the
     * later one wins.
     */
    private Map<String, String> getServiceClasses() {
        Map<String, String> services = new HashMap<>();

        for (Service service : project.getServices()) {
            services.put(service.getName(), service.getInterfaceClassName().getFullName());
        }
        return services;
    }

    /**
     * Below the 6.3 flag this gives "". From then on it collects the artifact groups of the
     * project's own base projects, without repeats and in first-seen order, joined by spaces.
     */
    private String getComponentIds() {
        if (!VersionUtils.isAfter62Snapshot(project.getBaseProjectsGroup())) {
            return "";
        }

        Set<String> componentIds = project.getOwnBaseProjects().stream()
                .map(AppModule::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return Joiner.on(' ').join(componentIds);
    }

    /**
     * Below the 6.3 flag this gives "". Otherwise it makes one line per base module of the global
     * module, where each line holds that module's GAV.
     */
    private String getAppComponentDependencies() {
        if (!VersionUtils.isAfter62Snapshot(project.getBaseProjectsGroup())) {
            return "";
        }

        Set<String> dependencies = new LinkedHashSet<>();
        GlobalDependencies globalDependencies = project.getModule(GlobalDependencies.class);
        boolean isCubaPlugin;
        // From the 6.5 flag on, the appComponent("...") form with four-space indent is used;
        // before that, classpath "..." lines indented eight spaces.
        if (VersionUtils.isAfter64Snapshot(project.getBaseProjectsGroup())) {
            isCubaPlugin = true;
        } else {
            isCubaPlugin = false;
        }

        for (CubaModule module : globalDependencies.getBaseModules()) {
            String dependency;
            if (isCubaPlugin) {
                dependency = "appComponent(\"" + module.getGAV() + "\")";
            } else {
                dependency = "classpath \"" + module.getGAV() + "\"";
            }

            if (StringUtils.isNotBlank(dependency)) {
                dependencies.add(dependency);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String d : dependencies) {
            sb.append(isCubaPlugin ? "    " : "        ").append(d).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns "" when the project has no module of this type. Lines are collected in a
     * LinkedHashSet, so a dependency that appears twice is written once, where it first appears.
     */
    private String buildDependencies(Class<? extends Module> moduleType) {
        Set<String> dependencies = new LinkedHashSet<>();

        Module module = project.findModule(moduleType);
        if (module == null) {
            return "";
        }

        boolean isCuba62SnapshotOrLater = VersionUtils.isAfter62Snapshot(project.getBaseProjectsGroup());

        // Base-module dependencies are only listed below the 6.3 flag.
        if (!isCuba62SnapshotOrLater) {
            for (CubaModule cubaModule : module.getBaseModules()) {
                for (String dependency : cubaModule.getDependencies(project)) {
                    dependencies.add(dependency);
                }
            }
        }

        // True when moduleType is CoreDependencies or one of its supertypes. From the 6.3 flag on,
        // this adds JDBC driver lines for each extra data store whose database type differs from
        // the main one.
        if (moduleType.isAssignableFrom(CoreDependencies.class) && isCuba62SnapshotOrLater) {
            // Collected into a HashSet, so the order of these JDBC lines is not fixed, and equal
            // DbProperties give one line.
            Set<DbProperties> types = project.getDataStores().stream()
                    .filter(res -> res instanceof DataStore)
                    .filter(ds -> !Objects.equals(project.getMainDbProperties().getType(), ((DataStore) ds).getDbProperties().getType()))
                    .map(new DataStoreTypeMapper())
                    .collect(Collectors.toSet());
            for (DbProperties dbProperties : types) {
                String jdbcGav;

                // Example: with quoting on, GAV g:a:v and no config, the line is jdbc('g:a:v');
                // with quoting off, it is jdbc(g:a:v). Any driver config text follows the closing
                // parenthesis.
                boolean inQuotes = dbProperties.getType().isDependencyInQuotes();
                if (inQuotes) {
                    jdbcGav = "jdbc('";
                } else {
                    jdbcGav = "jdbc(";
                }
                jdbcGav = jdbcGav + dbProperties.getJdbcDriverDependency();
                if (inQuotes) {
                    jdbcGav = jdbcGav + "'";
                }
                jdbcGav = jdbcGav + ")";
                jdbcGav = jdbcGav + Strings.nullToEmpty(dbProperties.getJdbcDriverDependencyConfig());

                dependencies.add(jdbcGav);
            }
        }

        // Explicit Maven dependencies come last; each is rendered with String.valueOf.
        for (MavenDependency mavenDependency : module.getMavenDependencies()) {
            dependencies.add(String.valueOf(mavenDependency));
        }

        // Every line gets eight spaces of indent and a newline, so the output drops straight into
        // a dependencies block.
        StringBuilder sb = new StringBuilder();
        for (String dependency : dependencies) {
            sb.append("        ").append(dependency).append("\n");
        }

        return sb.toString();
    }

    /**
     * Walks the base modules of every project module and keeps the artifact names that pass the
     * filter, without repeats. Each name is quoted and followed by ", ", so "a" and "b" give "'a',
     * 'b', " with a trailing separator.
     */
    private String buildAppJars(Predicate<CubaModule> filter) {
        Set<String> jars = new LinkedHashSet<>();

        for (Module module : project.getModules()) {
            for (CubaModule cubaModule : module.getBaseModules()) {
                if (filter.test(cubaModule)) {
                    jars.add(cubaModule.getArtifactName());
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
     * Same format as buildAppJars, but over the modules of each app module, and without removing
     * repeats.
     */
    private String buildExtensionAppJars(Predicate<CubaModule> filter) {
        StringBuilder sb = new StringBuilder();

        project.getAppModules().stream()
                .flatMap(n -> n.getModules().stream())
                .filter(filter)
                .forEach(m -> sb.append("'").append(m.getArtifactName()).append("'").append(", "));

        return sb.toString();
    }

    /**
     * The base group's own non-empty widget set wins. Otherwise the charts widget set is chosen
     * when an app module named "charts" exists, and the default set in all other cases.
     */
    private String getWidgetSet() {
        if (!Strings.isNullOrEmpty(project.getBaseProjectsGroup().getWidgetSet())) {
            return project.getBaseProjectsGroup().getWidgetSet();
        } else {
            if (hasCharts()) {
                return "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";
            } else {
                return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
            }
        }
    }

    /**
     * Doubles backslashes before escaping quotes, so the backslash added before a quote is not
     * doubled again. For example, a'b\c becomes a\'b\\c, which is safe inside a single-quoted
     * Groovy string.
     */
    private static String escapeSingleQuoted(String value) {
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'");
    }

    /**
     * Matches the module name exactly; only an app module named "charts" counts.
     */
    private boolean hasCharts() {
        for (AppModule module : project.getAppModules()) {
            if ("charts".equals(module.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the project is null, which is what happens when buildParameters clears the
     * builder.
     */
    private void sortModules() {
        if (project == null) {
            return;
        }

        // Known modules are ordered by these ranks, and modules missing from the table are placed
        // after them. For example, [reports, custom, cuba] becomes [cuba, reports, custom].
        Map<String, Integer> standardModulesPriority = new HashMap<>();
        standardModulesPriority.put("cuba", 1);
        standardModulesPriority.put("bpm", 2);
        standardModulesPriority.put("workflow", 3);
        standardModulesPriority.put("reports", 4);
        standardModulesPriority.put("fts", 5);
        standardModulesPriority.put("charts", 6);
        standardModulesPriority.put("ccpayments", 7);

        // Sorts a copy, so the project's own module list keeps its order.
        sortedModules = new ArrayList<>(project.getAppModules());
        sortedModules.sort((m1, m2) -> {
            if (standardModulesPriority.get(m1.getName()) == null) {
                return 1;
            }
            if (standardModulesPriority.get(m2.getName()) == null) {
                return -1;
            }
            return standardModulesPriority.get(m1.getName()) - standardModulesPriority.get(m2.getName());
        });
    }

    /**
     * Appends each sorted module's CORE-scope value, and a space after any found value that did
     * not come from the last module. Modules without the property add nothing.
     */
    private String joinCoreProperty(String propertyName) {
        StringBuilder configs = new StringBuilder();
        for (int i = 0; i < sortedModules.size(); i++) {
            AppModule module = sortedModules.get(i);
            String moduleConfigs = module.getAppProperty(ModuleScope.CORE, propertyName);
            if (moduleConfigs != null) {
                configs.append(moduleConfigs);
                if (i < sortedModules.size() - 1) {
                    configs.append(" ");
                }
            }
        }

        return configs.toString();
    }

    /**
     * Same joining rule as joinCoreProperty, but reading the WEB scope.
     */
    private String joinWebProperty(String propertyName) {
        StringBuilder configs = new StringBuilder();
        for (int i = 0; i < sortedModules.size(); i++) {
            AppModule module = sortedModules.get(i);
            String moduleConfigs = module.getAppProperty(ModuleScope.WEB, propertyName);
            if (moduleConfigs != null) {
                configs.append(moduleConfigs);
                if (i < sortedModules.size() - 1) {
                    configs.append(" ");
                }
            }
        }

        return configs.toString();
    }

    /**
     * Same joining rule as joinCoreProperty, but reading the DESKTOP scope.
     */
    private String joinDesktopProperty(String propertyName) {
        StringBuilder configs = new StringBuilder();
        for (int i = 0; i < sortedModules.size(); i++) {
            AppModule module = sortedModules.get(i);
            String moduleConfigs = module.getAppProperty(ModuleScope.DESKTOP, propertyName);
            if (moduleConfigs != null) {
                configs.append(moduleConfigs);
                if (i < sortedModules.size() - 1) {
                    configs.append(" ");
                }
            }
        }

        return configs.toString();
    }

    /**
     * Gradle maven block for one repository, filled by templateEngine from the keys set in
     * buildParameters. The credentials part is emitted only when isCredentialsToAdd is true. It
     * prefers the named Gradle project properties and falls back to the presentation values.
     */
    public static final String REPOSITORY_TEMPLATE = "maven {\n" +
            "            url '${config_repositoryUrl}'\n" +
            "            <%if (isCredentialsToAdd) {%>" +
            "credentials {\n" +
            "                username(rootProject.hasProperty('${Studio_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_REPOSITORY_USER_GRADLE_PROP}'] : ${config_presentationRepositoryUser})\n" +
            "                password(rootProject.hasProperty('${Studio_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_REPOSITORY_PASSWORD_GRADLE_PROP}'] : ${config_presentationRepositoryPassword})\n" +
            "            }" +
            "<%}%>" +
            "\n        }";
}
