/*
 * Builds the variable map that project templates are rendered with when a new project is
 * generated. createBinding gathers values from a ProjectCreationInfo and, when an IDE project is
 * given, from its modules and app properties. Repository entries are turned into Gradle
 * build-script snippets here, through the templateEngine or by direct string building. The private
 * helpers each derive one entry, such as the widget set name, component ids or config paths. When
 * the project is null, module flags come out false and config paths come out null.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ProjectGenerationBindingHelper {

    protected TemplateEngine templateEngine;

    /**
     * Template for one CUBA repository block, filled by templateEngine.processString with the keys
     * put in createBinding's repository loop. The credentials block is emitted only when
     * isCredentialsToAdd is true. Each credential reads a root-project Gradle property when that
     * property is defined, and otherwise falls back to the inserted presentation value.
     */
    public static final String CUBA_REPO_SOURCE = "maven {\n" +
            "            url '${config_repositoryUrl}'\n" +
            "            <%if (isCredentialsToAdd) {%>credentials {\n" +
            "                username(rootProject.hasProperty('${Studio_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_REPOSITORY_USER_GRADLE_PROP}'] : ${config_presentationRepositoryUser})\n" +
            "                password(rootProject.hasProperty('${Studio_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_REPOSITORY_PASSWORD_GRADLE_PROP}'] : ${config_presentationRepositoryPassword})\n" +
            "            }<%}%>\n" +
            "        }";

    public ProjectGenerationBindingHelper(TemplateEngine templateEngine) {
        this.templateEngine = templateEngine;
    }

    /**
     * Returns a new mutable HashMap on each call, so callers can add or override keys. Keys read
     * from the project (module flags and config paths) depend on whether project is null. Other
     * keys come only from projectCreationInfo or from constants.
     */
    public Map<String, Object> createBinding(@Nullable Project project, ProjectCreationInfo projectCreationInfo) {
        // Both flags are read more than once further down, so they are kept in locals. The 7.0
        // flag drives the repository extras and the Spring schema flag.
        boolean platform_7_0_plus = PlatformVersion.platform_7_0_plus(projectCreationInfo.getBaseProjectsGroup());
        boolean platform_6_10_plus = PlatformVersion.platform_6_10_plus(projectCreationInfo.getBaseProjectsGroup());
        Map<String, Object> binding = new HashMap<>();
        binding.put("platform_6_10_plus", platform_6_10_plus);
        binding.put("platform_7_0_plus", platform_7_0_plus);
        binding.put("platform_7_1_plus", PlatformVersion.platform_7_1_plus(projectCreationInfo.getBaseProjectsGroup()));

        binding.put("webXmlVersion", "3.0");
        binding.put("webAppXsdVersion", "3_0");

        binding.put("modulePrefix", projectCreationInfo.getModulePrefix());
        binding.put("project_modulePrefix", projectCreationInfo.getModulePrefix());
        binding.put("project_name", projectCreationInfo.getName());
        binding.put("project_path", projectCreationInfo.getPath());
        binding.put("project_rootPath", projectCreationInfo.getRootPath());
        binding.put("project_tomcatPort", "8080");
        binding.put("project_tomcatDebugPort", "8787");
        binding.put("project_tomcatShutdownPort", "8005");

        binding.put("project_tomcatAjpPort", "8009");
        binding.put("project_copyright", projectCreationInfo.getCopyright());
        binding.put("project_namespace", projectCreationInfo.getNamespace());
        binding.put("project_rootPackage", projectCreationInfo.getRootPackage());
        binding.put("project_baseProjectsGroup_version", projectCreationInfo.getBaseProjectsGroup().getVersion());
        binding.put("project_services", getProjectServicesMap(projectCreationInfo));
        binding.put("project_baseProjectsGroup_applicationClassName",
                projectCreationInfo.getBaseProjectsGroup().getApplicationClassName());

        // Database properties
        binding.put("project_dbProperties_type_id", projectCreationInfo.getMainDbProperties().getType().getId());
        // The JDBC driver dependency depends on the base projects group, so the same database type
        // can give different coordinates for different platform versions.
        binding.put("project_dbProperties_jdbc_gav",
                projectCreationInfo.getMainDbProperties().getJdbcDriverDependency(
                        projectCreationInfo.getBaseProjectsGroup()));
        // nullToEmpty keeps this key non-null, so templates can insert it without a null check.
        binding.put("project_dbProperties_jdbc_gav_config",
                Strings.nullToEmpty(projectCreationInfo.getMainDbProperties().getJdbcDriverDependencyConfig()));
        binding.put("project_dbProperties_type_dbmsVersion",
                projectCreationInfo.getMainDbProperties().getType().getDbmsVersion());
        binding.put("project_dbProperties_type_driver",
                projectCreationInfo.getMainDbProperties().getDriver());
        binding.put("project_dbProperties_url", projectCreationInfo.getMainDbProperties().getUrl());
        binding.put("project_dbProperties_host", projectCreationInfo.getMainDbProperties().getHost());
        binding.put("project_dbProperties_name", projectCreationInfo.getMainDbProperties().getDatabaseName());
        binding.put("project_dbProperties_connectionParams",
                projectCreationInfo.getMainDbProperties().getConnectionParams());
        binding.put("project_dbProperties_user", projectCreationInfo.getMainDbProperties().getUser());
        binding.put("project_dbProperties_password", projectCreationInfo.getMainDbProperties().getPassword());
        binding.put("project_dbProperties_oracleSystemPassword",
                projectCreationInfo.getMainDbProperties().getSystemPassword());

        // Modules existence
        binding.put("project_core", moduleExists(project, CubaModule.CORE));
        binding.put("project_gui", moduleExists(project, CubaModule.GUI));
        binding.put("project_webToolkit", moduleExists(project, CubaModule.WEB_TOOLKIT));

        // Additional repositories
        List<String> additionalRepositories = new ArrayList<>();
        // Keeps the order of getRepositories in the output list. CubaRepository entries go through
        // the CUBA_REPO_SOURCE template, and every other repository goes through
        // generateAdditionalRepositorySource.
        for (Repository repository : projectCreationInfo.getRepositories()) {
            if (repository instanceof CubaRepository) {
                Map<String, Object> repositoryConfigParams = new LinkedHashMap<>();
                repositoryConfigParams.put("config_repositoryUrl", repository.getUrl());

                Pair<String, String> presentationCredentials = ((CubaRepository) repository).getPresentationCredentials();
                // Credentials are added when presentation credentials exist, or when both user and
                // password are non-blank. For example, user "u" with a blank password and no
                // presentation credentials gives false, so no credentials block is written.
                repositoryConfigParams.put("isCredentialsToAdd",
                        presentationCredentials != null
                                || (StringUtils.isNotBlank(repository.getUser()) && StringUtils.isNotBlank(repository.getPassword())));

                // These values become the root-project property names that the generated script
                // checks before it uses the inserted credentials.
                repositoryConfigParams.put("Studio_REPOSITORY_USER_GRADLE_PROP", "repoUser");
                repositoryConfigParams.put("Studio_REPOSITORY_PASSWORD_GRADLE_PROP", "repoPass");
                // Presentation credentials are inserted as given, so they must already be valid
                // Groovy expressions. Plain user and password values are escaped and wrapped in
                // single quotes. With no presentation credentials and a blank user, this still
                // writes a quoted value, but the template leaves it out because isCredentialsToAdd
                // is false.
                repositoryConfigParams.put("config_presentationRepositoryUser",
                        presentationCredentials == null
                                ? AbstractTaskWriter.singleQuoted(repository.getUser())
                                : presentationCredentials.first);
                repositoryConfigParams.put("config_presentationRepositoryPassword",
                        presentationCredentials == null
                                ? AbstractTaskWriter.singleQuoted(repository.getPassword())
                                : presentationCredentials.second);

                String repositorySource = templateEngine.processString(CUBA_REPO_SOURCE, repositoryConfigParams);
                StringBuilder sb = new StringBuilder(repositorySource);

                // Only this exact URL gets extra repositories appended after its block. Before
                // platform 7.0 it gets mavenCentral, jcenter and an add-ons repository. From 7.0
                // on it gets jcenter alone.
                if ("https://dl.bintray.com/cuba-platform/main".equals(repository.getUrl())) {
                    sb.append("\n");
                    if (!platform_7_0_plus) {
                        sb.append("        mavenCentral()\n");
                    }
                    sb.append("        jcenter()\n");
                    if (!platform_7_0_plus) {
                        sb.append("        maven {\n" +
                                "            url 'http://maven.vaadin.com/vaadin-addons'\n" +
                                "        }");
                    }
                }
                additionalRepositories.add(sb.toString());
            } else {
                // Non-CUBA repositories skip the template. Their credentials rule differs: a
                // non-blank user alone is enough to emit the credentials block.
                additionalRepositories.add(generateAdditionalRepositorySource(repository));
            }
        }
        binding.put("project_additionalRepositories", additionalRepositories);

        String containerPrefix;
        // Upper-cases the first character of the namespace, so "demo" gives "Demo". A null or
        // blank namespace gives the fixed "StudioProject" prefix instead.
        if (StringUtils.isNotBlank(projectCreationInfo.getNamespace())) {
            containerPrefix = projectCreationInfo.getNamespace().charAt(0) + projectCreationInfo.getNamespace().substring(1);
            containerPrefix = Character.toUpperCase(containerPrefix.charAt(0)) + containerPrefix.substring(1);
        } else {
            containerPrefix = "StudioProject";
        }

        binding.put("test_container_prefix", containerPrefix);

        // Space-separated artifact groups of the project's own base projects. See
        // getAppComponentIds.
        binding.put("component_ids", getAppComponentIds(projectCreationInfo));

        binding.put("Studio_GRADLE_VERSION", GradleWorker.getGradleVersion(projectCreationInfo.getBaseProjectsGroup()));
        binding.put("widgetset", getWidgetSetName(projectCreationInfo));
        binding.put("chartsAdded", isChartsBaseProjectAdded(projectCreationInfo));
        // A set of widget sets declared by the base projects, distinct from the single name under
        // "widgetset" above.
        binding.put("project_baseProjectsGroup_widgetSet", getWidgetSetOfApplicationComponents(projectCreationInfo));

        // Each path is looked up in the core module's app properties, then in the web module's. It
        // is null when there is no project.
        binding.put("persistenceConfigPath", resolveGlobalConfigPath(project, "cuba.persistenceConfig"));
        binding.put("metadataConfigPath", resolveGlobalConfigPath(project, "cuba.metadataConfig"));
        binding.put("viewConfigPath", resolveGlobalConfigPath(project, "cuba.viewsConfig"));

        // A new 16-character alphanumeric string from SecureRandom on every call, escaped with
        // escapeJava so it can sit inside a Java string literal.
        binding.put("keyForSecurityTokenEncryption", StringEscapeUtils.escapeJava(
                RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom())));
        // A fresh UUID string built from two random longs, so each generated project gets its own
        // value.
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        binding.put("anonymousSessionId", new UUID(rnd.nextLong(), rnd.nextLong()).toString());

        // The XML namespaces are chosen by the platform's major.minor version, so all four follow
        // the same version.
        String majorMinor = PlatformVersion.getMajorMinor(projectCreationInfo.getBaseProjectsGroup());
        binding.put("xmlNamespace_view", StudioXml.getCubaNamespace(majorMinor, "view"));
        binding.put("xmlNamespace_screens", StudioXml.getCubaNamespace(majorMinor, "screens"));
        binding.put("xmlNamespace_menu", StudioXml.getCubaNamespace(majorMinor, "menu"));
        binding.put("xmlNamespace_metadata", StudioXml.getCubaNamespace(majorMinor, "metadata"));
        // Both texts go through processCommentString with the project name, so templates get them
        // already formatted as comments.
        binding.put("copyright", templateEngine.processCommentString(projectCreationInfo.getCopyright(), "", projectCreationInfo.getName()));
        binding.put("classComment", templateEngine.processCommentString(projectCreationInfo.getClassComment(), "", projectCreationInfo.getName()));

        binding.put("gitignore", ".gitignore");
        // True only before platform 7.0. It is the inverse of platform_7_0_plus.
        binding.put("specifySpringSchemaLocation", !platform_7_0_plus);

        return binding;
    }

    /**
     * Falls back to the toolkit's default widget set class when the base projects group gives a
     * null or empty widget set.
     */
    private String getWidgetSetName(ProjectCreationInfo projectCreationInfo) {
        if (!Strings.isNullOrEmpty(projectCreationInfo.getBaseProjectsGroup().getWidgetSet())) {
            return projectCreationInfo.getBaseProjectsGroup().getWidgetSet();
        } else {
            return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
        }
    }

    /**
     * Checks every base project from allBaseProjects, and returns true as soon as one is named
     * exactly "charts" (case-sensitive).
     */
    private boolean isChartsBaseProjectAdded(ProjectCreationInfo projectCreationInfo) {
        for (BaseProject baseProject : projectCreationInfo.allBaseProjects()) {
            if ("charts".equals(baseProject.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the non-blank "cuba.web.widgetSet" web-scope property of each base project. The
     * LinkedHashSet keeps first-seen order and drops duplicates, so "a", "b", "a" gives [a, b].
     */
    private Set<String> getWidgetSetOfApplicationComponents(ProjectCreationInfo projectCreationInfo) {
        Set<String> widgetSets = new LinkedHashSet<>();
        for (BaseProject baseProject : projectCreationInfo.allBaseProjects()) {
            String widgetSet = baseProject.getProperty(BaseProject.PropertyScope.WEB, "cuba.web.widgetSet");
            if (StringUtils.isNotBlank(widgetSet)) {
                widgetSets.add(widgetSet);
            }
        }
        return widgetSets;
    }

    /**
     * Builds the snippet for a repository that is not a CUBA repository. The credentials block
     * appears only when the user is not blank. Inside it, the password line appears only when the
     * password is also not blank. Values are escaped and go between single quotes.
     */
    private static String generateAdditionalRepositorySource(Repository repository) {
        StringBuilder sb = new StringBuilder();
        sb.append("maven {\n" +
                "            url '").append(repository.getUrl()).append("'\n");
        if (StringUtils.isNotBlank(repository.getUser())) {
            sb.append("            credentials {\n");
            sb.append("                username(").append(AbstractTaskWriter.singleQuoted(repository.getUser())).append(")\n");
            if (StringUtils.isNotBlank(repository.getPassword())) {
                sb.append("                password(").append(AbstractTaskWriter.singleQuoted(repository.getPassword())).append(")\n");
            }
            sb.append("            }\n");
        }
        sb.append("        }");
        return sb.toString();
    }

    @Nullable
    private String resolveGlobalConfigPath(@Nullable Project project, String propertyName) {
        if (project == null) {
            return null;
        }
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        String path = appPropertiesFacade.getProperty(CubaModule.CORE, propertyName, false);
        if (StringUtils.isBlank(path)) {
            path = appPropertiesFacade.getProperty(CubaModule.WEB, propertyName, false);
        }
        return path;
    }

    /**
     * A module counts as present when CubaModuleManager finds a root for it. With no project, it
     * is always absent.
     */
    private boolean moduleExists(@Nullable Project project, CubaModule cubaModule) {
        if (project == null) {
            return false;
        }
        return CubaModuleManager.getInstance(project).getModuleRoot(cubaModule) != null;
    }

    /**
     * Maps each service name to the qualified name of its interface class. If two services share a
     * name, the later one overwrites the earlier.
     */
    private Map<String, String> getProjectServicesMap(ProjectCreationInfo projectCreationInfo) {
        Map<String, String> services = new HashMap<>();
        for (Service service : projectCreationInfo.getServices()) {
            services.put(service.getName(), service.getInterfaceClass().getQualifiedName());
        }
        return services;
    }

    /**
     * Keeps the first occurrence of each artifact group in stream order, then joins with single
     * spaces. Groups "a", "b", "a" give "a b". With no own base projects the result is an empty
     * string.
     */
    private String getAppComponentIds(ProjectCreationInfo projectCreationInfo) {
        Set<String> components = projectCreationInfo.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return Joiner.on(' ').join(components);
    }
}
