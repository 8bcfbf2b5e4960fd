/*
 * Builds the flat map of template variables used to generate a project: platform-version flags,
 * project and main-database settings, module presence, Gradle repository blocks, config paths,
 * random keys and escape helpers. createBinding reads almost everything from a
 * ProjectInfoProvider, and reads module roots and app properties from the IDE project when one is
 * passed. Private helpers derive the composite values. Repositories of type CubaRepository are
 * rendered through the template engine with CUBA_REPO_SOURCE, while all other repositories are
 * assembled by plain string building. A null IDE project is accepted: the module flags become
 * false and the config paths become null.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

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
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public class ProjectGenerationBindingHelper {
    /**
     * The helper is looked up as an application component rather than constructed by callers.
     */
    public static ProjectGenerationBindingHelper getInstance() {
        return ApplicationManager.getApplication().getComponent(ProjectGenerationBindingHelper.class);
    }

    protected TemplateEngine templateEngine = TemplateEngine.getInstance();

    /**
     * Gradle maven block with ${...} placeholders filled from the per-repository map built in
     * createBinding. The <% if %> section emits credentials only when isCredentialsToAdd is true.
     * Each credential first uses the root project's Gradle property if it is defined and otherwise
     * falls back to the literal value. The first line is unindented and the closing brace has
     * eight spaces, the same layout generateAdditionalRepositorySource produces.
     */
    public static final String CUBA_REPO_SOURCE =
            "maven {\n" +
                    "            url '${config_repositoryUrl}'\n" +
                    "            <%if (isCredentialsToAdd) {%>" +
                    "credentials {\n" +
                    "                username(rootProject.hasProperty('${Studio_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_REPOSITORY_USER_GRADLE_PROP}'] : ${config_presentationRepositoryUser})\n" +
                    "                password(rootProject.hasProperty('${Studio_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_REPOSITORY_PASSWORD_GRADLE_PROP}'] : ${config_presentationRepositoryPassword})\n" +
                    "            }<%}%>\n" +
                    "        }";

    /**
     * Throws NullPointerException if the provider has no base projects group. All keys live in one
     * map, with prefixes such as project_ and project_dbProperties_ separating the areas.
     */
    public Map<String, Object> createBinding(@Nullable Project ideaProject, ProjectInfoProvider infoProvider) {
        BaseProjectsGroup baseProjectsGroup = Objects.requireNonNull(infoProvider.getBaseProjectsGroup());

        // These two flags are kept in locals because they are reused further down, for repository
        // extras and the Spring schema flag.
        boolean platform_7_0_plus = PlatformVersion.platform_7_0_plus(baseProjectsGroup);
        boolean platform_6_10_plus = PlatformVersion.platform_6_10_plus(baseProjectsGroup);
        Map<String, Object> binding = new HashMap<>();

        binding.put("platform_6_10_plus", platform_6_10_plus);
        binding.put("platform_7_0_plus", platform_7_0_plus);
        binding.put("platform_7_1_plus", PlatformVersion.platform_7_1_plus(baseProjectsGroup));
        binding.put("platform_7_2_plus", PlatformVersion.platform_7_2_plus(baseProjectsGroup));
        binding.put("project_groovySupport", infoProvider.isGroovySupport());
        binding.put("project_kotlinSupport", infoProvider.isKotlinSupport());
        binding.put("webXmlVersion", "3.0");
        binding.put("webAppXsdVersion", "3_0");
        binding.put("modulePrefix", infoProvider.getModulePrefix());
        binding.put("project_modulePrefix", infoProvider.getModulePrefix());
        binding.put("project_name", infoProvider.getName());
        binding.put("project_path", infoProvider.getPath());
        binding.put("project_rootPath", infoProvider.getRootPath());
        binding.put("project_tomcatPort", infoProvider.getTomcatPort());
        binding.put("project_tomcatDebugPort", "8787");
        binding.put("project_tomcatShutdownPort", "8005");
        binding.put("project_tomcatAjpPort", "8009");
        binding.put("project_copyright", infoProvider.getCopyright());
        binding.put("project_namespace", infoProvider.getNamespace());
        binding.put("project_rootPackage", infoProvider.getRootPackage());
        binding.put("project_baseProjectsGroup_version", infoProvider.getBaseProjectsGroup().getVersion());
        binding.put("project_services", getProjectServicesMap(infoProvider));
        binding.put("project_baseProjectsGroup_applicationClassName", infoProvider.getBaseProjectsGroup().getApplicationClassName());

        DbProperties dbProperties = infoProvider.getMainDbProperties();
        // This is the same 7.2 check as platform_7_2_plus, exposed under a database-specific key.
        binding.put("project_dbProperties_application_provider", PlatformVersion.platform_7_2_plus(baseProjectsGroup));
        binding.put("project_dbProperties_type_id", dbProperties.getType().getId());
        binding.put("project_dbProperties_cuba_dbms_id", dbProperties.getType().getCubaDbmsId());
        binding.put("project_dbProperties_jdbc_gav", dbProperties.getJdbcDriverDependency(infoProvider.getBaseProjectsGroup()));
        binding.put("project_dbProperties_jdbc_gav_config", dbProperties.getJdbcDriverDependencyConfig());
        binding.put("project_dbProperties_type_dbmsVersion", dbProperties.getType().getDbmsVersion());
        binding.put("project_dbProperties_type_driver", dbProperties.getDriver());
        binding.put("project_dbProperties_url", dbProperties.getUrl());
        binding.put("project_dbProperties_host", dbProperties.getHost());
        // Host is split at its last colon, so "localhost:5432" gives "localhost" and "5432".
        // Without a colon, the host part is the whole string and the port is empty.
        binding.put("project_dbProperties_host_without_port", StringUtils.substringBeforeLast(dbProperties.getHost(), ":"));
        binding.put("project_dbProperties_port", StringUtils.substringAfterLast(dbProperties.getHost(), ":"));
        binding.put("project_dbProperties_name", dbProperties.getDatabaseName());
        binding.put("project_dbProperties_connectionParams", dbProperties.getConnectionParams());
        binding.put("project_dbProperties_user", dbProperties.getUser());
        binding.put("project_dbProperties_password", dbProperties.getPassword());
        binding.put("project_dbProperties_oracleSystemPassword", dbProperties.getSystemPassword());
        binding.put("project_dbProperties_oracleSystemUser", dbProperties.getSystemUser());
        binding.put("project_dbProperties_isCustomUrl", dbProperties.isCustomUrl());
        binding.put("project_dbProperties_driver", dbProperties.getDriver());
        binding.put("project_dbProperties_masterUrl", dbProperties.getType().getMasterUrl(dbProperties));
        binding.put("project_dbProperties_timeStampType", dbProperties.getTimeStampType());

        // Each flag is true only when an IDE project exists and that module's root resolves; see
        // moduleExists.
        binding.put("project_core", moduleExists(ideaProject, CubaModule.CORE));
        binding.put("project_gui", moduleExists(ideaProject, CubaModule.GUI));
        binding.put("project_webToolkit", moduleExists(ideaProject, CubaModule.WEB_TOOLKIT));

        // Produces one Gradle source string per repository, keeping the provider's order.
        List<Object> additionalMavenRepositories = new ArrayList<>();
        for (Repository repository : infoProvider.getRepositories()) {
            if (repository instanceof CubaRepository) {
                // A fresh map per repository, so values from one repository never leak into the
                // next template run.
                Map<String, Object> repositoryBindings = new LinkedHashMap<>();

                repositoryBindings.put("config_repositoryUrl", repository.getUrl());

                Pair<String, String> presentationCredentials = ((CubaRepository) repository).getPresentationCredentials();
                // Because && binds tighter than ||, credentials are added when a presentation pair
                // exists, or when both user and password are non-blank. For example, user "u" with
                // a blank password and no pair gives false.
                boolean isCredentialsToAdd = (presentationCredentials != null) ||
                        StringUtils.isNotBlank(repository.getUser()) && StringUtils.isNotBlank(repository.getPassword());
                repositoryBindings.put("isCredentialsToAdd", isCredentialsToAdd);

                // Gradle property names that the template checks first, so repoUser and repoPass
                // on the root project override the literals below.
                repositoryBindings.put("Studio_REPOSITORY_USER_GRADLE_PROP", "repoUser");
                repositoryBindings.put("Studio_REPOSITORY_PASSWORD_GRADLE_PROP", "repoPass");

                // Presentation credentials are inserted verbatim. Otherwise the raw user and
                // password pass through AbstractTaskWriter.singleQuoted before insertion.
                repositoryBindings.put("config_presentationRepositoryUser",
                        presentationCredentials == null ? AbstractTaskWriter.singleQuoted(repository.getUser()) : presentationCredentials.first);
                repositoryBindings.put("config_presentationRepositoryPassword",
                        presentationCredentials == null ? AbstractTaskWriter.singleQuoted(repository.getPassword()) : presentationCredentials.second);

                StringBuilder repositorySource =
                        new StringBuilder(templateEngine.processString(CUBA_REPO_SOURCE, repositoryBindings));

                // For these two known repository URLs, extra repositories follow the rendered
                // block after a newline, so the list entry spans several Gradle lines. Below
                // platform 7.0, the first URL also gets mavenCentral and a Vaadin add-ons
                // repository.
                if ("https://dl.bintray.com/cuba-platform/main".equals(repository.getUrl())) {
                    repositorySource.append('\n');
                    if (!platform_7_0_plus) {
                        repositorySource.append("        mavenCentral()\n");
                    }
                    repositorySource.append("        jcenter()\n");
                    if (!platform_7_0_plus) {
                        repositorySource.append("        maven {\n" +
                                "            url 'http://maven.vaadin.com/vaadin-addons'\n" +
                                "        }");
                    }
                } else if ("https://nexus.cuba-platform.cn/repository/cuba/".equals(repository.getUrl())) {
                    repositorySource.append('\n');
                    repositorySource.append("        maven {\n" +
                                "            url 'https://maven.aliyun.com/repository/public'\n" +
                                "        }");
                }

                additionalMavenRepositories.add(repositorySource.toString());
            } else {
                // Non-CUBA repositories do not go through the template; see
                // generateAdditionalRepositorySource.
                additionalMavenRepositories.add(generateAdditionalRepositorySource(repository));
            }
        }
        binding.put("project_additionalRepositories", additionalMavenRepositories);

        // Namespace with its first character uppercased, so "demo" becomes "Demo". A blank or null
        // namespace keeps "StudioProject".
        String testEntityPrefix = "StudioProject";
        if (StringUtils.isNotBlank(infoProvider.getNamespace())) {
            testEntityPrefix = Character.toUpperCase(infoProvider.getNamespace().charAt(0)) + infoProvider.getNamespace().substring(1);
        }
        binding.put("test_container_prefix", testEntityPrefix);
        binding.put("component_ids", getAppComponentIds(infoProvider));
        binding.put("Studio_GRADLE_VERSION", GradleWorker.getGradleVersion(infoProvider.getBaseProjectsGroup()));
        binding.put("widgetset", getWidgetSetName(baseProjectsGroup));
        binding.put("chartsAdded", isChartsBaseProjectAdded(infoProvider));
        binding.put("project_baseProjectsGroup_widgetSet", getWidgetSetOfApplicationComponents(infoProvider));
        // Each config path is looked up in the core module first and then the web module; it is
        // null when there is no IDE project.
        binding.put("persistenceConfigPath", resolveGlobalConfigPath(ideaProject, "cuba.persistenceConfig"));
        binding.put("metadataConfigPath", resolveGlobalConfigPath(ideaProject, "cuba.metadataConfig"));
        binding.put("viewConfigPath", resolveGlobalConfigPath(ideaProject, "cuba.viewsConfig"));
        // alphanumeric key drawn from a cryptographically strong source
        binding.put("keyForSecurityTokenEncryption",
                StringEscapeUtils.escapeJava(RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom())));

        // The UUID is built directly from two random longs, so its version and variant bits are
        // whatever the random values contain.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        binding.put("anonymousSessionId", new UUID(random.nextLong(), random.nextLong()).toString());


        // The major/minor version string selects which namespace URI is used for each XML kind.
        String majorMinorNN = PlatformVersion.getMajorMinorNN(infoProvider.getBaseProjectsGroup());
        binding.put("xmlNamespace_view", StudioXml.getCubaNamespace(majorMinorNN, "view"));
        binding.put("xmlNamespace_screens", StudioXml.getCubaNamespace(majorMinorNN, "screens"));
        binding.put("xmlNamespace_menu", StudioXml.getCubaNamespace(majorMinorNN, "menu"));
        binding.put("xmlNamespace_metadata", StudioXml.getCubaNamespace(majorMinorNN, "metadata"));

        // Both comment strings are expanded with an empty second argument and the project name.
        binding.put("copyright", templateEngine.processCommentString(infoProvider.getCopyright(), "", infoProvider.getName()));
        binding.put("classComment", templateEngine.processCommentString(infoProvider.getClassComment(), "", infoProvider.getName()));
        binding.put("gitignore", ".gitignore");

        // The Spring schema location is requested only for platforms below 7.0.
        binding.put("specifySpringSchemaLocation", !platform_7_0_plus);
        // Uses the same web-client flag as isWebClient below.
        binding.put("hasUndeployDepencyModule", infoProvider.isWebClient());

        binding.put("isWebToolkit", infoProvider.isWebToolkit());
        binding.put("isWebClient", infoProvider.isWebClient());
        binding.put("isGui", infoProvider.isGui());
        binding.put("isDesktopClient", infoProvider.isDesktopClient());
        binding.put("isFrontClient", infoProvider.isFrontClient());
        binding.put("isPortal", infoProvider.isPortal());

        binding.put("locales", infoProvider.getAvailableLocales());

        binding.put("xmlEscapeHelper", new XmlEscapeHelper());
        binding.put("groovyEscapeHelper", new GroovyEscapeHelper());
        binding.put("propertyEscapeHelper", new SpringPropertyEscapeHelper());
        // Null when the port equals "8080", otherwise the configured port string.
        binding.put("cubaWebPort", "8080".equals(infoProvider.getTomcatPort()) ? null : infoProvider.getTomcatPort());

        return binding;
    }

    /**
     * Falls back to the fixed toolkit widget set when the group's value is null or empty.
     */
    private String getWidgetSetName(BaseProjectsGroup baseProjectsGroup) {
        return Strings.isNullOrEmpty(baseProjectsGroup.getWidgetSet()) ?
                "com.telsaria.cuba.web.toolkit.ui.WidgetSet" :
                baseProjectsGroup.getWidgetSet();
    }

    /**
     * Linear scan over every base project the provider returns; the first one named exactly
     * "charts" yields true.
     */
    private boolean isChartsBaseProjectAdded(ProjectInfoProvider infoProvider) {
        for (BaseProject baseProject : infoProvider.allBaseProjects()) {
            if ("charts".equals(baseProject.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects non-blank web-scope cuba.web.widgetSet values from all base projects. The
     * LinkedHashSet drops duplicates and keeps first-seen order.
     */
    private Set<String> getWidgetSetOfApplicationComponents(ProjectInfoProvider infoProvider) {
        Set<String> result = new LinkedHashSet<>();

        for (BaseProject baseProject : infoProvider.allBaseProjects()) {
            String property = baseProject.getProperty(BaseProject.PropertyScope.WEB, "cuba.web.widgetSet");

            if (StringUtils.isNotBlank(property)) {
                result.add(property);
            }
        }

        return result;
    }

    /**
     * Builds the maven block by hand, with the same indentation as CUBA_REPO_SOURCE. The
     * credentials section appears only when a user is set, and its password line only when a
     * password is also set, so a user without a password yields a username-only block.
     */
    private static String generateAdditionalRepositorySource(Repository repository) {
        StringBuilder repositorySource = new StringBuilder();
        repositorySource.append("maven {\n");
        repositorySource.append("            url '").append(repository.getUrl()).append("'\n");
        if (StringUtils.isNotBlank(repository.getUser())) {
            repositorySource.append("            credentials {\n");
            repositorySource.append("                username(").append(AbstractTaskWriter.singleQuoted(repository.getUser())).append(")\n");
            if (StringUtils.isNotBlank(repository.getPassword())) {
                repositorySource.append("                password(").append(AbstractTaskWriter.singleQuoted(repository.getPassword())).append(")\n");
            }
            repositorySource.append("            }\n");
        }
        repositorySource.append("        }");

        return repositorySource.toString();
    }

    @Nullable
    private String resolveGlobalConfigPath(@Nullable Project project, String configPath) {
        if (project == null) {
            return null;
        }

        AppPropertiesFacade facade = AppPropertiesFacade.getInstance(project);

        String path = facade.getProperty(CubaModule.CORE, configPath, false);
        if (StringUtils.isBlank(path)) {
            path = facade.getProperty(CubaModule.WEB, configPath, false);
        }

        return path;
    }

    @Contract("null, _ -> false")
    private boolean moduleExists(@Nullable Project project, CubaModule module) {
        if (project == null) {
            return false;
        }

        return CubaModuleManager.getInstance(project).getModuleRoot(module) != null;
    }

    /**
     * Maps each service name to its interface's qualified name. A repeated name keeps the last
     * service, and HashMap gives no ordering.
     */
    private Map<String, String> getProjectServicesMap(ProjectInfoProvider infoProvider){
        Map<String, String> serviceMap = new HashMap<>();
        for (Service service : infoProvider.getServices()) {
            serviceMap.put(service.getName(), service.getInterfaceClass().getQualifiedName());
        }
        return serviceMap;
    }

    /**
     * Artifact groups of the provider's own base projects are deduplicated in encounter order and
     * joined with single spaces. For example, groups "a.b", "c.d", "a.b" give "a.b c.d"; no
     * projects give an empty string.
     */
    private String getAppComponentIds(ProjectInfoProvider infoProvider) {
        Set<String> appComponentIds = infoProvider.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return Joiner.on(' ').join(appComponentIds);
    }
}
