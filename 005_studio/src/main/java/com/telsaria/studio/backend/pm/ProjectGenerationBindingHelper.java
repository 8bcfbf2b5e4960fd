/*
 * Builds the map of named values that project file templates are rendered with, drawing on the
 * current Project model, its base projects and the optional application properties. Callers
 * construct it with a config and a template engine, may set an AppPropertiesFacade, then call
 * setProject, which also sorts the base projects; createBinding then reads all of this state and
 * clears the project and facade before it returns. Many entries depend on platform-version flags
 * taken from the base projects group, which switch between old and new syntax or leave entries
 * out. Repository blocks, dependency lines and jar lists are assembled here as ready-made Gradle
 * script text, so templates insert them without further formatting.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.ed.ddl.CustomDdlGenerator;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.MavenDependency;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.ComponentBaseProject;
import com.telsaria.studio.common.model.base.GradlePlugin;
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

public class ProjectGenerationBindingHelper {

    /**
     * Source of nearly every binding value; createBinding needs it set and sets it back to null
     * when done, so it is null between runs.
     */
    protected Project project;

    protected Config config;
    protected TemplateEngine templateEngine;
    /**
     * Base projects in the fixed order built by refreshSortedBaseProjects; the
     * collect*BaseAppProperties methods read it. It starts as an empty list, and setProject(null)
     * returns early, so the list from the last non-null project stays here.
     */
    protected List<BaseProject> sortedBaseProjects = new ArrayList<>();

    /**
     * Optional source of application property values; when it is null, the config paths and the
     * available locales are bound as null.
     */
    @Nullable
    protected AppPropertiesFacade appPropertiesFacade;

    /**
     * Template for one repository block in a Gradle script; createBinding fills its placeholders
     * from a per-repository map. The credentials block is emitted only when isCredentialsToAdd is
     * true, and each credential uses the root project's Gradle property when it is defined and
     * otherwise falls back to the value bound for that repository.
     */
    public static final String CUBA_REPO_SOURCE = "maven {\n" +
            "            url '${config_repositoryUrl}'\n" +
            "            <%if (isCredentialsToAdd) {%>credentials {\n" +
            "                username(rootProject.hasProperty('${Studio_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_REPOSITORY_USER_GRADLE_PROP}'] : ${config_presentationRepositoryUser})\n" +
            "                password(rootProject.hasProperty('${Studio_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_REPOSITORY_PASSWORD_GRADLE_PROP}'] : ${config_presentationRepositoryPassword})\n" +
            "            }<%}%>\n" +
            "        }";

    public ProjectGenerationBindingHelper(Config config, TemplateEngine templateEngine) {
        this.config = config;
        this.templateEngine = templateEngine;
    }

    public void setAppPropertiesFacade(@Nullable AppPropertiesFacade appPropertiesFacade) {
        this.appPropertiesFacade = appPropertiesFacade;
    }

    /**
     * Must be called before createBinding, because createBinding reads the project on its first
     * line and nulls it on exit; a second createBinding without a new setProject fails on the null
     * project.
     */
    public void setProject(Project project) {
        this.project = project;
        refreshSortedBaseProjects();
    }

    /**
     * Fills a new HashMap on each call; the map's keys are the names the templates refer to. The
     * Project must have a base projects group with at least one Gradle plugin and a main
     * DbProperties, since these are dereferenced without null checks.
     */
    public Map<String, Object> createBinding() {
        Map<String, Object> binding = new HashMap<>();

        // Each flag tells whether the base projects group is at or above a given platform version;
        // the 6.2 and 6.3 flags are also kept in locals because later steps branch on them.
        binding.put("platform_5_6_1_plus", BaseProjectVersions.platform_5_6_1_plus(project.getBaseProjectsGroup()));
        binding.put("platform_6_0_plus", BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup()));
        binding.put("platform_6_0_7_plus", BaseProjectVersions.platform_6_0_7_plus(project.getBaseProjectsGroup()));
        binding.put("platform_6_1_plus", BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup()));
        boolean platform_6_2_plus = BaseProjectVersions.platform_6_2_plus(project.getBaseProjectsGroup());
        binding.put("platform_6_2_plus", platform_6_2_plus);

        boolean platform_6_3_plus = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());
        binding.put("platform_6_3_plus", platform_6_3_plus);

        binding.put("platform_6_4_plus", BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup()));
        binding.put("platform_6_5_plus", BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup()));
        binding.put("platform_6_6_plus", BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup()));
        binding.put("platform_6_9_plus", BaseProjectVersions.platform_6_9_plus(project.getBaseProjectsGroup()));

        // From 6.2 on the web descriptor uses version 3.0 and the XSD name "3_0"; older platforms
        // get "2.5" and "2_5".
        binding.put("webXmlVersion", platform_6_2_plus ? "3.0" : "2.5");
        binding.put("webAppXsdVersion", platform_6_2_plus ? "3_0" : "2_5");
        binding.put("modulePrefix", project.getModulePrefix());
        binding.put("project_modulePrefix", project.getModulePrefix());
        binding.put("project_name", project.getName());
        binding.put("project_path", project.getPath());
        binding.put("project_rootPath", project.getRootPath());
        binding.put("project_tomcatPort", project.getTomcatPort());
        binding.put("project_tomcatDebugPort", project.getTomcatDebugPort());
        binding.put("project_tomcatShutdownPort", project.getTomcatShutdownPort());
        binding.put("project_tomcatAjpPort", project.getTomcatAjpPort());
        binding.put("project_tomcatPath", project.getTomcatPath());
        binding.put("project_copyright", project.getCopyright());
        binding.put("project_namespace", project.getNamespace());
        binding.put("project_rootPackage", project.getRootPackage());
        binding.put("project_classComment", project.getClassComment());
        // A project without a VCS setting binds null here instead of failing on the missing
        // object.
        binding.put("project_vcs_ideName", project.getVcs() != null ? project.getVcs().ideName : null);
        binding.put("project_mavenLocal", project.isMavenLocal());
        binding.put("project_baseProjectsGroup_widgetSet", getWidgetSetOfCustomComponents());
        binding.put("project_baseProjectsGroup_version", project.getBaseProjectsGroup().getVersion());
        binding.put("project_services", getProjectServicesMap());
        binding.put("project_groovy_support", project.isGroovySupport());
        // Only the first Gradle plugin of the group supplies the version; an empty plugin list
        // throws IndexOutOfBoundsException.
        binding.put("project_baseProjectsGroup_gradlePlugins_version", ((GradlePlugin) project.getBaseProjectsGroup().getGradlePlugins().get(0)).getVersion());
        binding.put("project_baseProjectsGroup_applicationClassName", project.getBaseProjectsGroup().getApplicationClassName());
        binding.put("project_dbProperties_type_id", project.getMainDbProperties().getType().getId());
        binding.put("project_dbProperties_jdbc_gav", project.getMainDbProperties().getJdbcDriverDependency());
        // nullToEmpty lets templates append the configuration suffix directly; a null value would
        // otherwise need a separate check.
        binding.put("project_dbProperties_jdbc_gav_config", Strings.nullToEmpty(project.getMainDbProperties().getJdbcDriverDependencyConfig()));
        binding.put("project_dbProperties_type_dbmsVersion", project.getMainDbProperties().getType().getDbmsVersion());
        binding.put("project_dbProperties_type_driver", project.getMainDbProperties().getDriver());
        binding.put("project_dbProperties_url", project.getMainDbProperties().getUrl());
        binding.put("project_dbProperties_host", project.getMainDbProperties().getHost());
        binding.put("project_dbProperties_name", project.getMainDbProperties().getDatabaseName());
        binding.put("project_dbProperties_connectionParams", project.getMainDbProperties().getConnectionParams());
        binding.put("project_dbProperties_user", project.getMainDbProperties().getUser());
        binding.put("project_dbProperties_password", project.getMainDbProperties().getPassword());
        binding.put("project_dbProperties_oracleSystemPassword", project.getMainDbProperties().getSystemPassword());
        // Adds the custom-DB keys; for other DB types the same keys are still put, with null
        // values.
        initCustomDbTypesBindingParams(binding);
        binding.put("project_core", project.isCore());
        binding.put("project_gui", project.isGui());
        binding.put("project_webClient", project.isWebClient());
        binding.put("project_webToolkit", project.isWebToolkit());
        binding.put("project_desktopClient", project.isDesktopClient());
        binding.put("project_portal", project.isPortal());
        binding.put("project_ideIdea", project.isIdeIdea());
        binding.put("project_ideEclipse", project.isIdeEclipse());
        binding.put("project_webThemes", project.isWebThemes());
        binding.put("project_polymerClient", project.isPolymerClient());

        // Each repository turns into one Gradle text block, kept in project order; for a platform
        // repository the block may also carry the premium repository and extra public
        // repositories.
        List<String> additionalRepositories = new ArrayList<>();
        for (Repository repo : project.getRepositories()) {
            if (repo instanceof CubaRepository) {
                Map<String, Object> cubaRepoBinding = new LinkedHashMap<>();
                cubaRepoBinding.put("config_repositoryUrl", repo.getUrl());

                Pair<String, String> presentationCredentials = ((CubaRepository) repo).getPresentationCredentials();
                // Because && binds tighter than ||, credentials are added when presentation
                // credentials exist, or when both the plain user and password are non-blank; for
                // example, a user with a blank password and no presentation pair adds none.
                cubaRepoBinding.put("isCredentialsToAdd", presentationCredentials != null ||
                        StringUtils.isNotBlank(repo.getUser()) && StringUtils.isNotBlank(repo.getPassword()));

                // These are the Gradle property names that the generated script looks up on the
                // root project before it falls back to the bound credentials.
                cubaRepoBinding.put("Studio_REPOSITORY_USER_GRADLE_PROP", "repoUser");
                cubaRepoBinding.put("Studio_REPOSITORY_PASSWORD_GRADLE_PROP", "repoPass");
                // Without presentation credentials, the user is escaped and wrapped in single
                // quotes to form a Groovy string literal. Presentation values are inserted as they are,
                // because they are already Groovy expressions.
                cubaRepoBinding.put("config_presentationRepositoryUser",
                        presentationCredentials == null ? AbstractTaskWriter.singleQuoted(repo.getUser()) : presentationCredentials.first);
                cubaRepoBinding.put("config_presentationRepositoryPassword",
                        presentationCredentials == null ? AbstractTaskWriter.singleQuoted(repo.getPassword()) : presentationCredentials.second);

                // Renders CUBA_REPO_SOURCE with the map above; later parts for this repository are
                // appended to this one string.
                String cubaRepoSource = templateEngine.processString(CUBA_REPO_SOURCE, cubaRepoBinding);

                String premiumRepositoryUrl = Studio.getPremiumRepositoryUrl(repo.getUrl());
                // The premium block is added only when premium base projects are in the project
                // and a premium URL can be derived from this repository URL; its credentials come
                // from root project properties or, if those are missing, from environment
                // variables.
                if (project.isPremiumBaseProjectsAdded() && StringUtils.isNotBlank(premiumRepositoryUrl)) {
                    Map<String, Object> premiumRepoBinding = new LinkedHashMap<>();
                    premiumRepoBinding.put("Studio_PREMIUM_REPOSITORY_URL", premiumRepositoryUrl);
                    premiumRepoBinding.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
                    premiumRepoBinding.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");
                    cubaRepoSource += templateEngine.processString(
                            "\n        maven {\n" +
                                    "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
                                    "            credentials {\n" +
                                    "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? " +
                                    "rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
                                    "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? " +
                                    "rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
                                    "            }\n" +
                                    "        }",
                            premiumRepoBinding);
                }

                // Only for this one fixed repository URL, Maven Central, JCenter and an add-ons
                // repository are appended after the platform repository block.
                if ("https://dl.bintray.com/cuba-platform/main".equals(repo.getUrl())) {
                    cubaRepoSource +=
                            "\n" +
                                    "        mavenCentral()\n" +
                                    "        jcenter()\n" +
                                    "        maven {\n" +
                                    "            url 'http://maven.vaadin.com/vaadin-addons'\n" +
                                    "        }";
                }
                additionalRepositories.add(cubaRepoSource);

            } else if (StringUtils.isNotBlank(repo.getSource())) {
                // A non-platform repository with a non-blank source is used word for word;
                // otherwise its source is built by ProjectWriter from the repository fields.
                additionalRepositories.add(repo.getSource());
            } else {
                String repositorySource = ProjectWriter.generateAdditionalRepositorySource(repo);
                additionalRepositories.add(repositorySource);
            }
        }
        binding.put("project_additionalRepositories", additionalRepositories);

        // The first character of the namespace is upper-cased; for example namespace "demo" gives
        // "Demo". A blank namespace gives "Project".
        String testContainerPrefix;
        if (StringUtils.isNotBlank(project.getNamespace())) {
            testContainerPrefix = Character.toUpperCase(project.getNamespace().charAt(0)) +
                    project.getNamespace().substring(1);
        } else {
            testContainerPrefix = "Project";
        }
        binding.put("test_container_prefix", testContainerPrefix);

        // Each module gets its own dependency text; a module that the project lacks yields an
        // empty string, not a missing key.
        binding.put("global_dependencies", getDependencies(Module.Global.class));
        binding.put("core_dependencies", getDependencies(Module.Core.class));
        binding.put("web_dependencies", getDependencies(Module.Web.class));
        binding.put("gui_dependencies", getDependencies(Module.Gui.class));
        binding.put("webToolkit_dependencies", getDependencies(Module.WebToolkit.class));
        binding.put("webThemes_dependencies", getDependencies(Module.WebThemes.class));
        binding.put("portal_dependencies", getDependencies(Module.Portal.class));
        binding.put("desktop_dependencies", getDependencies(Module.Desktop.class));
        // Both values are empty strings before platform 6.3.
        binding.put("app_component_dependencies", getAppComponentDependencies());
        binding.put("component_ids", getAppComponentIds());

        // Artifact names of base modules of the project's own modules, filtered per app tier; see
        // getAppJars for the text format.
        binding.put("core_appJars", getAppJars(BaseModule::isCoreJar));
        binding.put("web_appJars", getAppJars(BaseModule::isWebJar));
        binding.put("portal_appJars", getAppJars(BaseModule::isPortalJar));

        // Unlike the entries above, these cover the modules of every base project and are not
        // deduplicated.
        binding.put("core_extension_appJars", getExtensionProjectAppJars(BaseModule::isCoreJar));
        binding.put("web_extension_appJars", getExtensionProjectAppJars(BaseModule::isWebJar));
        binding.put("portal_extension_appJars", getExtensionProjectAppJars(BaseModule::isPortalJar));

        binding.put("Studio_GRADLE_VERSION", GradleWorker.getGradleVersion(project.getBaseProjectsGroup()));

        // The widget set chosen by getWidgetSetName; the entry bound above lists only non-default
        // widget sets of custom components.
        binding.put("widgetset", getWidgetSetName());

        binding.put("chartsAdded", isChartsBaseProjectAdded());
        binding.put("premiumBaseProjectsAdded", project.isPremiumBaseProjectsAdded());

        // From platform 6.3 on, these three paths come from the project's own CORE properties, or
        // from WEB if CORE has none, and are null when no values are found.
        if (platform_6_3_plus) {
            binding.put("persistenceConfigPath", resolveGlobalConfigPath("cuba.persistenceConfig"));
            binding.put("metadataConfigPath", resolveGlobalConfigPath("cuba.metadataConfig"));
            binding.put("viewConfigPath", resolveGlobalConfigPath("cuba.viewsConfig"));

            // The relative name is kept when the GUI module has no screens file to check or when
            // the file exists under its reference path; when the file is missing there, the path
            // is prefixed with the project root path, e.g. root "com/example/demo" gives
            // "com/example/demo/screens.xml".
            String guiScreensConfigPath = "screens.xml";
            Module.Gui guiModule = project.getModuleOrNull(Module.Gui.class);
            if (guiModule != null) {
                Path referencePath = guiModule.getReferencePath(guiScreensConfigPath);
                if (!Files.exists(referencePath)) {
                    guiScreensConfigPath = project.getRootPath() + "/" + "screens.xml";
                }
            }

            binding.put("gui_screens_config_path", guiScreensConfigPath);
        }

        // Draws 16 ASCII letters and digits from SecureRandom, so each call of createBinding
        // produces a new key; escapeJava prepares it for use inside a Java string literal.
        String keyForSecurityTokenEncryption = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
        keyForSecurityTokenEncryption = StringEscapeUtils.escapeJava(keyForSecurityTokenEncryption);
        binding.put("keyForSecurityTokenEncryption", keyForSecurityTokenEncryption);

        if (platform_6_3_plus) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // The UUID is built from two random longs, so its version and variant bits are not set
            // the way UUID.randomUUID() sets them; the entry exists only from 6.3 on.
            UUID uuid = new UUID(random.nextLong(), random.nextLong());
            binding.put("anonymousSessionId", uuid.toString());
        }

        // All four XML namespaces are derived from the major and minor part of the platform
        // version, so they track the platform release.
        String xsdVersion = BaseProjectVersions.getMajorMinor(project.getBaseProjectsGroup().getPlatformVersion());
        binding.put("xmlNamespace_view", StudioXml.getCubaNamespace(xsdVersion, "view"));
        binding.put("xmlNamespace_screens", StudioXml.getCubaNamespace(xsdVersion, "screens"));
        binding.put("xmlNamespace_menu", StudioXml.getCubaNamespace(xsdVersion, "menu"));
        binding.put("xmlNamespace_metadata", StudioXml.getCubaNamespace(xsdVersion, "metadata"));

        // Both texts go through the template engine with the project name, and the results replace
        // the raw project_copyright and project_classComment values bound above.
        binding.put("copyright", templateEngine.processCommentString(project.getCopyright(), "", project.getName()));
        binding.put("classComment", templateEngine.processCommentString(project.getClassComment(), "", project.getName()));

        // Templates can check this flag to tell whether the app component descriptor file is
        // already on disk.
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        binding.put("appComponentDescriptorExist", Files.exists(appComponentDescriptorPath));

        // Each value is the space-joined property values of all sorted base projects for the CORE
        // scope; the web and desktop maps below do the same for their scopes with more keys.
        Map<String, String> coreBaseAppProperties = new HashMap<>();
        coreBaseAppProperties.put("cuba.springContextConfig", collectCoreBaseAppProperties("cuba.springContextConfig"));
        coreBaseAppProperties.put("cuba.persistenceConfig", collectCoreBaseAppProperties("cuba.persistenceConfig"));
        coreBaseAppProperties.put("cuba.metadataConfig", collectCoreBaseAppProperties("cuba.metadataConfig"));
        coreBaseAppProperties.put("cuba.viewsConfig", collectCoreBaseAppProperties("cuba.viewsConfig"));
        coreBaseAppProperties.put("cuba.mainMessagePack", collectCoreBaseAppProperties("cuba.mainMessagePack"));
        binding.put("coreBaseAppProperties", coreBaseAppProperties);

        Map<String, String> webBaseAppProperties = new HashMap<>();
        webBaseAppProperties.put("cuba.springContextConfig", collectWebBaseAppProperties("cuba.springContextConfig"));
        webBaseAppProperties.put("cuba.persistenceConfig", collectWebBaseAppProperties("cuba.persistenceConfig"));
        webBaseAppProperties.put("cuba.metadataConfig", collectWebBaseAppProperties("cuba.metadataConfig"));
        webBaseAppProperties.put("cuba.viewsConfig", collectWebBaseAppProperties("cuba.viewsConfig"));
        webBaseAppProperties.put("cuba.mainMessagePack", collectWebBaseAppProperties("cuba.mainMessagePack"));
        webBaseAppProperties.put("cuba.windowConfig", collectWebBaseAppProperties("cuba.windowConfig"));
        webBaseAppProperties.put("cuba.menuConfig", collectWebBaseAppProperties("cuba.menuConfig"));
        webBaseAppProperties.put("cuba.permissionConfig", collectWebBaseAppProperties("cuba.permissionConfig"));
        webBaseAppProperties.put("cuba.creditsConfig", collectWebBaseAppProperties("cuba.creditsConfig"));
        webBaseAppProperties.put("cuba.dispatcherSpringContextConfig", collectWebBaseAppProperties("cuba.dispatcherSpringContextConfig"));
        binding.put("webBaseAppProperties", webBaseAppProperties);

        Map<String, String> desktopBaseAppProperties = new HashMap<>();
        desktopBaseAppProperties.put("cuba.springContextConfig", collectDesktopBaseAppProperties("cuba.springContextConfig"));
        desktopBaseAppProperties.put("cuba.persistenceConfig", collectDesktopBaseAppProperties("cuba.persistenceConfig"));
        desktopBaseAppProperties.put("cuba.metadataConfig", collectDesktopBaseAppProperties("cuba.metadataConfig"));
        desktopBaseAppProperties.put("cuba.viewsConfig", collectDesktopBaseAppProperties("cuba.viewsConfig"));
        desktopBaseAppProperties.put("cuba.mainMessagePack", collectDesktopBaseAppProperties("cuba.mainMessagePack"));
        desktopBaseAppProperties.put("cuba.windowConfig", collectDesktopBaseAppProperties("cuba.windowConfig"));
        desktopBaseAppProperties.put("cuba.menuConfig", collectDesktopBaseAppProperties("cuba.menuConfig"));
        desktopBaseAppProperties.put("cuba.permissionConfig", collectDesktopBaseAppProperties("cuba.permissionConfig"));
        desktopBaseAppProperties.put("cuba.mainMessagePack", collectDesktopBaseAppProperties("cuba.mainMessagePack"));
        binding.put("desktopBaseAppProperties", desktopBaseAppProperties);

        // The Polymer keys are added last and are absent altogether when the project has no
        // Polymer client.
        binding.putAll(createPolymerClientBinding());

        // Clears the shared state so that the next binding is built only after a new setProject
        // call.
        setProject(null);
        setAppPropertiesFacade(null);

        return binding;
    }

    /**
     * Binds the extra keys that templates need for a custom database type, and binds null under
     * each of them for all other types.
     */
    private void initCustomDbTypesBindingParams(Map<String, Object> binding) {
        DbProperties mainDbProperties = project.getMainDbProperties();
        DbType dbType = mainDbProperties.getType();
        // The keys are still put with null values, so the map has the same key set whatever the
        // database type.
        if (!(dbType instanceof CustomDbType)) {
            binding.put("project_dbProperties_driver", null);
            binding.put("project_dbProperties_dbUrl", null);
            binding.put("project_dbProperties_masterUrl", null);
            binding.put("project_dbProperties_dropDbSql", null);
            binding.put("project_dbProperties_createDbSql", null);
            binding.put("project_dbProperties_timeStamp", null);
        } else {
            binding.put("project_dbProperties_driver", mainDbProperties.getDriver());
            binding.put("project_dbProperties_dbUrl", mainDbProperties.getUrl());
            // The master URL is computed by the custom type from the main DB properties.
            binding.put("project_dbProperties_masterUrl", ((CustomDbType) dbType).getMasterUrl(mainDbProperties));

            // The generator itself is not used here; a missing generator stops binding with a
            // RuntimeException that names the DB type id.
            CustomDdlGenerator ddlGenerator = (CustomDdlGenerator) ((CustomDbType) dbType).getDdlGenerator();
            if (ddlGenerator == null) {
                throw new RuntimeException("DdlGenerator for '" + dbType.getId() + "' not found or the file is invalid");
            }

            // These casts assume that a custom DB type always comes with CustomDbProperties; any
            // other properties class throws ClassCastException.
            binding.put("project_dbProperties_dropDbSql", ((CustomDbProperties) mainDbProperties).generateDropDatabase(mainDbProperties.getDatabaseName()));
            binding.put("project_dbProperties_createDbSql", ((CustomDbProperties) mainDbProperties).generateCreateDatabase(mainDbProperties.getDatabaseName()));
            binding.put("project_dbProperties_timeStamp", ((CustomDbProperties) mainDbProperties).getTimeStampType());
        }
    }

    /**
     * Returns a separate map that createBinding merges in; the map is empty when the project has
     * no Polymer client.
     */
    private Map<String, Object> createPolymerClientBinding() {
        Map<String, Object> binding = new HashMap<>();

        if (!project.isPolymerClient()) {
            return binding;
        }

        binding.put("project_polymerClient_polymerVersion", project.getPolymerProject().getPolymerVersion());
        // capitalize upper-cases the first letter of each word, e.g. "my app" gives "My App"; the
        // class prefix below capitalizes only the first character of the namespace.
        binding.put("project_polymerClient_title", WordUtils.capitalize(project.getName()));

        binding.put("project_polymerClient_baseColor", "#2196F3");
        binding.put("project_polymerClient_suffix", "-front");
        binding.put("polymerClient_classPrefix", StringUtils.capitalize(project.getNamespace()));

        // Locales come from the WEB-scope property only when a facade is set; otherwise the entry
        // is null.
        Map<String, String> availableLocales = null;
        if (appPropertiesFacade != null) {
            String localesProp = appPropertiesFacade.getProperty(AppPropertiesFacade.Scope.WEB, "cuba.availableLocales");
            availableLocales = LocMessageLoader.parseAvailableLocales(localesProp, false);
        }
        binding.put("project_polymerClient_availableLocales", availableLocales);
        return binding;
    }

    /**
     * Returns the project's own values of a property for CORE, falling back to WEB when CORE has
     * none, joined by spaces; returns null without a facade or when neither scope has values.
     */
    @Nullable
    private String resolveGlobalConfigPath(String propertyName) {
        if (appPropertiesFacade == null) {
            return null;
        }

        List<String> propertyValues = appPropertiesFacade.getOwnProperties(
                AppPropertiesFacade.Scope.CORE, propertyName);
        if (propertyValues.isEmpty()) {
            propertyValues = appPropertiesFacade.getOwnProperties(
                    AppPropertiesFacade.Scope.WEB, propertyName);
        }

        if (propertyValues.isEmpty()) {
            return null;
        }

        // Several values are joined by single spaces, e.g. ["a.xml", "b.xml"] gives "a.xml b.xml".
        return StringUtils.join(propertyValues, ' ');
    }

    /**
     * Collects the WEB widget-set property of each component base project, in the order returned
     * and without duplicates.
     */
    private Set<String> getWidgetSetOfCustomComponents() {
        Set<String> widgetSets = new LinkedHashSet<>();
        for (ComponentBaseProject componentBaseProject : project.getComponentBaseProjects(true)) {
            String widgetSetValue = componentBaseProject.getProperty(BaseProject.PropertyScope.WEB,
                    "cuba.web.widgetSet");
            // Blank values and the two built-in widget set names are skipped, so only custom
            // widget sets remain.
            if (!StringUtils.isNotBlank(widgetSetValue)
                    || "com.telsaria.cuba.web.toolkit.ui.WidgetSet".equals(widgetSetValue)
                    || "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet".equals(widgetSetValue)) {
                continue;
            }
            widgetSets.add(widgetSetValue);
        }
        return widgetSets;
    }

    /**
     * Maps each service name to its full interface class name; when two services share a name, the
     * later one wins.
     */
    private Map<String, String> getProjectServicesMap() {
        Map<String, String> result = new HashMap<>();
        for (Service service : project.getServices()) {
            result.put(service.getName(), service.getInterfaceClassName().getFull());
        }

        return result;
    }

    /**
     * Space-joins the artifact groups of the project's own base projects, without duplicates and
     * in order; before platform 6.3 it returns an empty string.
     */
    private String getAppComponentIds() {
        if (!BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            return "";
        }

        Set<String> componentIds = project.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return Joiner.on(' ').join(componentIds);
    }

    /**
     * Builds one line per base module of the Global module, for the app component section of the
     * build script; the Global module is fetched with getModule and is not null-checked, unlike in
     * getDependencies.
     */
    private String getAppComponentDependencies() {
        if (!BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            return "";
        }

        Set<String> dependencies = new LinkedHashSet<>();
        Module.Global globalModule = project.getModule(Module.Global.class);
        boolean platform_6_5_plus = BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup());
        for (BaseModule globalBaseModule : globalModule.getBaseModules()) {
            // From 6.5 on each module becomes appComponent("GAV"); between 6.3 and 6.5 it becomes
            // classpath "GAV". The LinkedHashSet drops a repeated GAV while keeping order.
            String buildScriptDependencies = platform_6_5_plus ? "appComponent(\"" + globalBaseModule.getGAV() + "\")"
                    : "classpath \"" + globalBaseModule.getGAV() + "\"";

            if (StringUtils.isNotBlank(buildScriptDependencies)) {
                dependencies.add(buildScriptDependencies);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String dependency : dependencies) {
            // The indent follows the syntax: four spaces for appComponent lines and eight for
            // classpath lines, each line ending in a newline.
            sb.append(platform_6_5_plus ? "    " : "        ").append(dependency).append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds the dependency lines for one module class as text, each line indented eight spaces;
     * it returns an empty string when the project lacks that module.
     */
    private String getDependencies(Class<? extends Module> moduleClass) {
        Set<String> dependencies = new LinkedHashSet<>();

        Module module = project.getModuleOrNull(moduleClass);
        if (module == null) {
            return "";
        }

        boolean platform_6_3_plus = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());
        // Base-module dependencies are listed only before 6.3; from 6.3 on base modules are
        // declared through the app component dependencies instead.
        if (!platform_6_3_plus) {
            for (BaseModule baseModule : module.getBaseModules()) {
                for (String dependency : baseModule.getDependencies(project)) {
                    dependencies.add(dependency);
                }
            }
        }

        // The test holds for Module.Core and any supertype of it, and only from 6.3 on; it adds
        // JDBC driver dependencies for additional RDBMS data stores.
        if (moduleClass.isAssignableFrom(Module.Core.class) && platform_6_3_plus) {
            // Stores whose DB type equals the main DB type are skipped, since the main driver is
            // already bound separately; the set also merges DbProperties that are equal.
            Set<DbProperties> toCreateDbProps = project.getDataStores().stream()
                    .filter(dataStore -> dataStore instanceof RdbmsStore
                            // if dbtype for dataStore is same to main dbType  would not generate same dependency twice
                            && !Objects.equals(project.getMainDbProperties().getType(), ((RdbmsStore) dataStore).getDbProperties().getType()))
                    .map(new DataStoreManager.ToDbPropFunction())
                    .collect(Collectors.toSet());

            for (DbProperties dbProp : toCreateDbProps) {
                String dependsCode = "jdbc(";
                boolean needDependencyToWrapQuote = dbProp.getType().isDependencyInQuotes();

                // The GAV is quoted only when the DB type asks for it, e.g. jdbc('g:a:v') versus
                // jdbc(g:a:v), followed by the optional configuration suffix or nothing.
                if (needDependencyToWrapQuote) dependsCode += "'";
                dependsCode += dbProp.getJdbcDriverDependency();
                if (needDependencyToWrapQuote) dependsCode += "'";

                dependsCode += ")" + Strings.nullToEmpty(dbProp.getJdbcDriverDependencyConfig());
                dependencies.add(dependsCode);
            }
        }

        // Maven dependencies are added last as their string form; the set drops any line identical
        // to one already added.
        for (MavenDependency mavenDependency : module.getMavenDependencies()) {
            dependencies.add(String.valueOf(mavenDependency));
        }

        // Every line, the last included, ends with a newline so the text can be placed straight
        // into a dependencies block.
        StringBuilder sb = new StringBuilder();
        for (String dependency : dependencies) {
            sb.append("        ").append(dependency).append("\n");
        }
        return sb.toString();
    }

    /**
     * Gathers the artifact names of base modules that match the predicate across all project
     * modules, without duplicates and in first-seen order.
     */
    private String getAppJars(Predicate<BaseModule> predicate) {
        Set<String> appJars = new LinkedHashSet<>();
        for (Module module : project.getModules()) {
            for (BaseModule baseModule : module.getBaseModules()) {
                if (predicate.test(baseModule)) appJars.add(baseModule.getArtifactName());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String jar : appJars) {
            // Each name is single-quoted and followed by ", ", the last included; for example two
            // jars a and b give "'a', 'b', ".
            sb.append("'").append(jar).append("'").append(", ");
        }
        return sb.toString();
    }

    /**
     * Same text format as getAppJars, but over the modules of all base projects, with no
     * deduplication.
     */
    private String getExtensionProjectAppJars(Predicate<BaseModule> predicate) {
        StringBuilder sb = new StringBuilder();

        project.allBaseProjects().stream()
                .flatMap(baseProject -> baseProject.getModules().stream())
                .filter(predicate)
                .forEach(baseModule -> sb.append("'").append(baseModule.getArtifactName()).append("'").append(", "));

        return sb.toString();
    }

    /**
     * A widget set set on the base projects group wins; otherwise the charts widget set is used
     * when a base project named "charts" is present, else the default one.
     */
    private String getWidgetSetName() {
        if (!Strings.isNullOrEmpty(project.getBaseProjectsGroup().getWidgetSet())) {
            return project.getBaseProjectsGroup().getWidgetSet();
        }

        if (isChartsBaseProjectAdded()) {
            return "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";
        }

        return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
    }

    /**
     * Matches the base project name exactly against "charts"; shared by the widget set choice and
     * the chartsAdded entry.
     */
    private boolean isChartsBaseProjectAdded() {
        for (BaseProject baseProject : project.allBaseProjects()) {
            if ("charts".equals(baseProject.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders the base projects for property collection; does nothing when the project is null.
     */
    private void refreshSortedBaseProjects() {
        if (project == null) {
            return;
        }
        // Known base project names get fixed ranks from 1 to 7; names not in the map sort after
        // the known ones.
        Map<String, Integer> baseProjectsOrder = new HashMap<>();
        baseProjectsOrder.put("cuba", 1);
        baseProjectsOrder.put("bpm", 2);
        baseProjectsOrder.put("workflow", 3);
        baseProjectsOrder.put("reports", 4);
        baseProjectsOrder.put("fts", 5);
        baseProjectsOrder.put("charts", 6);
        baseProjectsOrder.put("ccpayments", 7);
        sortedBaseProjects = new ArrayList<>(project.allBaseProjects());
        // The comparator returns 1 when a is unranked and -1 when only b is unranked; for example
        // charts, other, cuba sorts to cuba, charts, other.
        sortedBaseProjects.sort(
                (a, b) -> {
                    if (baseProjectsOrder.get(a.getName()) == null) {
                        return 1;
                    }
                    if (baseProjectsOrder.get(b.getName()) == null) {
                        return -1;
                    }
                    return baseProjectsOrder.get(a.getName()) - baseProjectsOrder.get(b.getName());
                }
        );
    }

    /**
     * Concatenates the CORE-scope values of the property from the sorted base projects; projects
     * without the value add nothing.
     */
    private String collectCoreBaseAppProperties(String propertyName) {
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < sortedBaseProjects.size(); idx++) {
            String propertyValue = sortedBaseProjects.get(idx).getProperty(BaseProject.PropertyScope.CORE, propertyName);
            if (propertyValue != null) {
                sb.append(propertyValue);
                // A space follows each value except one at the last list position; so values "a",
                // "b", and a missing third give "a b " with a trailing space, while "a", missing,
                // "c" give "a c".
                if (idx < sortedBaseProjects.size() - 1) {
                    sb.append(" ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same joining as collectCoreBaseAppProperties, but it reads the WEB scope.
     */
    private String collectWebBaseAppProperties(String propertyName) {
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < sortedBaseProjects.size(); idx++) {
            String propertyValue = sortedBaseProjects.get(idx).getProperty(BaseProject.PropertyScope.WEB, propertyName);
            if (propertyValue != null) {
                sb.append(propertyValue);
                if (idx < sortedBaseProjects.size() - 1) {
                    sb.append(" ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same joining as collectCoreBaseAppProperties, but it reads the DESKTOP scope.
     */
    private String collectDesktopBaseAppProperties(String propertyName) {
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < sortedBaseProjects.size(); idx++) {
            String propertyValue = sortedBaseProjects.get(idx).getProperty(BaseProject.PropertyScope.DESKTOP, propertyName);
            if (propertyValue != null) {
                sb.append(propertyValue);
                if (idx < sortedBaseProjects.size() - 1) {
                    sb.append(" ");
                }
            }
        }
        return sb.toString();
    }
}
