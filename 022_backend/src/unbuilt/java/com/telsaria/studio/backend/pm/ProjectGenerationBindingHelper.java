/*
 * Builds the variable map that the template engine uses to generate a new project's files from a
 * ProjectCreationInfo and, when one exists, an open IDE project. createBinding fills fixed values
 * such as ports and web.xml versions, then the project and main database settings, flags derived
 * from the platform version, module presence, rendered Gradle repository blocks, widgetset data,
 * config paths read from application properties, and freshly generated random values. Repository
 * blocks for CubaRepository entries come from running CUBA_REPO_SOURCE through the template
 * engine, while other repositories are assembled by plain string building. With a null project the
 * module flags are false and the config paths are null.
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
import com.telsaria.studio.backend.model.base.BaseProject$PropertyScope;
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
     * The keys this template reads are exactly those put into repositoryBinding in createBinding.
     * The generated Gradle code prefers root project properties named by the two GRADLE_PROP keys
     * and otherwise falls back to the presentation values, which are inserted without added
     * quoting, so they must already be valid Groovy expressions such as quoted strings.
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
     * Returns a new mutable map on each call, keyed by the names the templates use; project may be
     * null, which only affects the module flags and config paths.
     */
    public Map<String, Object> createBinding(@Nullable Project project, ProjectCreationInfo modelProject) {
        boolean platform70plus = PlatformVersion.platform_7_0_plus(modelProject.getBaseProjectsGroup());
        boolean platform610plus = PlatformVersion.platform_6_10_plus(modelProject.getBaseProjectsGroup());

        Map<String, Object> binding = new HashMap<>();
        binding.put("platform_6_10_plus", platform610plus);
        binding.put("platform_7_0_plus", platform70plus);
        binding.put("webXmlVersion", "3.0");
        binding.put("webAppXsdVersion", "3_0");

        binding.put("modulePrefix", modelProject.getModulePrefix());
        binding.put("project_modulePrefix", modelProject.getModulePrefix());
        binding.put("project_name", modelProject.getName());
        binding.put("project_path", modelProject.getPath());
        binding.put("project_rootPath", modelProject.getRootPath());
        binding.put("project_tomcatPort", "8080");
        binding.put("project_tomcatDebugPort", "8787");
        binding.put("project_tomcatShutdownPort", "8005");
        binding.put("project_tomcatAjpPort", "8009");
        binding.put("project_copyright", modelProject.getCopyright());
        binding.put("project_namespace", modelProject.getNamespace());
        binding.put("project_rootPackage", modelProject.getRootPackage());
        binding.put("project_baseProjectsGroup_version", modelProject.getBaseProjectsGroup().getVersion());
        binding.put("project_services", getProjectServicesMap(modelProject));
        binding.put("project_baseProjectsGroup_applicationClassName", modelProject.getBaseProjectsGroup().getApplicationClassName());

        binding.put("project_dbProperties_type_id", modelProject.getMainDbProperties().getType().getId());
        binding.put("project_dbProperties_jdbc_gav", modelProject.getMainDbProperties().getJdbcDriverDependency(modelProject.getBaseProjectsGroup()));
        binding.put("project_dbProperties_jdbc_gav_config", Strings.nullToEmpty(modelProject.getMainDbProperties().getJdbcDriverDependencyConfig()));
        binding.put("project_dbProperties_type_dbmsVersion", modelProject.getMainDbProperties().getType().getDbmsVersion());
        binding.put("project_dbProperties_type_driver", modelProject.getMainDbProperties().getDriver());
        binding.put("project_dbProperties_url", modelProject.getMainDbProperties().getUrl());
        binding.put("project_dbProperties_host", modelProject.getMainDbProperties().getHost());
        binding.put("project_dbProperties_name", modelProject.getMainDbProperties().getDatabaseName());
        binding.put("project_dbProperties_connectionParams", modelProject.getMainDbProperties().getConnectionParams());
        binding.put("project_dbProperties_user", modelProject.getMainDbProperties().getUser());
        binding.put("project_dbProperties_password", modelProject.getMainDbProperties().getPassword());
        binding.put("project_dbProperties_oracleSystemPassword", modelProject.getMainDbProperties().getSystemPassword());
        binding.put("project_core", moduleExists(project, CubaModule.CORE));
        binding.put("project_gui", moduleExists(project, CubaModule.GUI));
        binding.put("project_webToolkit", moduleExists(project, CubaModule.WEB_TOOLKIT));

        List<String> repositories = new ArrayList<>();
        for (Repository repository : modelProject.getRepositories()) {

            if (repository instanceof CubaRepository) {
                Map<String, Object> repositoryBinding = new LinkedHashMap<>();
                repositoryBinding.put("config_repositoryUrl", repository.getUrl());
                Pair presentationCredentials = ((CubaRepository) repository).getPresentationCredentials();
                // Credentials are rendered when presentation credentials exist, or when both user
                // and password are non-blank; a user with a blank password and no presentation
                // credentials gets no credentials block at all.
                boolean isCredentialsToAdd = presentationCredentials != null ||
                        (StringUtils.isNotBlank(repository.getUser()) && StringUtils.isNotBlank(repository.getPassword()));
                repositoryBinding.put("isCredentialsToAdd", isCredentialsToAdd);
                repositoryBinding.put("Studio_REPOSITORY_USER_GRADLE_PROP", "repoUser");
                repositoryBinding.put("Studio_REPOSITORY_PASSWORD_GRADLE_PROP", "repoPass");
                // Without presentation credentials the raw user and password go through
                // AbstractTaskWriter.singleQuoted so the template receives quoted literals;
                // presentation credentials are passed on exactly as held in the Pair.
                repositoryBinding.put("config_presentationRepositoryUser", presentationCredentials == null ? AbstractTaskWriter.singleQuoted(repository.getUser()) : presentationCredentials.first);
                repositoryBinding.put("config_presentationRepositoryPassword", presentationCredentials == null ? AbstractTaskWriter.singleQuoted(repository.getPassword()) : presentationCredentials.second);

                // Each repository is rendered with its own small binding, not the project binding,
                // so only the keys set just above are visible to the template.
                StringBuilder repoSourceBuilder = new StringBuilder(templateEngine.processString(CUBA_REPO_SOURCE, repositoryBinding));

                // Only this exact URL string gets extra repositories after its block: below
                // platform 7.0 these are mavenCentral, jcenter and the add-ons maven repository,
                // from 7.0 on only jcenter. Any other spelling of the URL, such as one with a
                // trailing slash, gets none.
                if ("https://dl.bintray.com/cuba-platform/main".equals(repository.getUrl())) {
                    repoSourceBuilder.append("\n");
                    if (!platform70plus) {
                        repoSourceBuilder.append("        mavenCentral()\n");
                    }
                    repoSourceBuilder.append("        jcenter()\n");
                    if (!platform70plus) {
                        repoSourceBuilder.append("        maven {\n" +
                                "            url 'http://maven.vaadin.com/vaadin-addons'\n" +
                                "        }");
                    }
                }
                repositories.add(repoSourceBuilder.toString());
            } else {
                // Generate additional repository source
                repositories.add(generateAdditionalRepositorySource(repository));
            }
        }
        // Entries keep the order of getRepositories, one rendered block per repository.
        binding.put("project_additionalRepositories", repositories);

        // Capitalizes only the first character, so namespace "demo" gives prefix "Demo"; a null or
        // blank namespace gives "StudioProject".
        String projectNamespace;
        if (StringUtils.isNotBlank(modelProject.getNamespace())) {
            projectNamespace = Character.toUpperCase(modelProject.getNamespace().charAt(0)) + modelProject.getNamespace().substring(1);
        } else {
            projectNamespace = "StudioProject";
        }
        binding.put("test_container_prefix", projectNamespace);
        binding.put("component_ids", getAppComponentIds(modelProject));
        binding.put("Studio_GRADLE_VERSION", GradleWorker.getGradleVersion(modelProject.getBaseProjectsGroup()));

        binding.put("widgetset", getWidgetSetName(modelProject));
        binding.put("chartsAdded", isChartsBaseProjectAdded(modelProject));
        binding.put("project_baseProjectsGroup_widgetSet", getWidgetSetOfApplicationComponents(modelProject));

        binding.put("persistenceConfigPath", resolveGlobalConfigPath(project, "cuba.persistenceConfig"));
        binding.put("metadataConfigPath", resolveGlobalConfigPath(project, "cuba.metadataConfig"));
        binding.put("viewConfigPath", resolveGlobalConfigPath(project, "cuba.viewsConfig"));

        // Sixteen random letters and digits drawn from a SecureRandom, Java-escaped so they can be
        // placed inside a string literal.
        binding.put("keyForSecurityTokenEncryption", StringEscapeUtils.escapeJava(RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom())));
        ThreadLocalRandom rand = ThreadLocalRandom.current();
        // Builds the session id string from two random longs taken from ThreadLocalRandom.
        binding.put("anonymousSessionId", new UUID(rand.nextLong(), rand.nextLong()).toString());

        // The XML namespaces depend only on the major.minor part of the base projects group
        // version.
        String versionMajorMinor = PlatformVersion.getMajorMinor(modelProject.getBaseProjectsGroup());
        binding.put("xmlNamespace_view", StudioXml.getCubaNamespace(versionMajorMinor, "view"));
        binding.put("xmlNamespace_screens", StudioXml.getCubaNamespace(versionMajorMinor, "screens"));
        binding.put("xmlNamespace_menu", StudioXml.getCubaNamespace(versionMajorMinor, "menu"));
        binding.put("xmlNamespace_metadata", StudioXml.getCubaNamespace(versionMajorMinor, "metadata"));

        binding.put("copyright", templateEngine.processCommentString(modelProject.getCopyright(), "", modelProject.getName()));
        binding.put("classComment", templateEngine.processCommentString(modelProject.getClassComment(), "", modelProject.getName()));
        binding.put("gitignore", ".gitignore");

        // Spring schema locations are requested only for platforms below 7.0.
        binding.put("specifySpringSchemaLocation", !platform70plus);

        return binding;
    }

    /**
     * A null or empty widgetset on the base projects group falls back to the default toolkit
     * widgetset name.
     */
    private String getWidgetSetName(ProjectCreationInfo modelProject) {
        return !Strings.isNullOrEmpty(modelProject.getBaseProjectsGroup().getWidgetSet()) ?
                modelProject.getBaseProjectsGroup().getWidgetSet() :
                "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
    }

    /**
     * Searches every base project from allBaseProjects and stops at the first named exactly
     * "charts".
     */
    private boolean isChartsBaseProjectAdded(ProjectCreationInfo modelProject) {
        for (BaseProject baseProject : modelProject.allBaseProjects()) {
            if ("charts".equals(baseProject.getName()))
                return true;
        }
        return false;
    }

    /**
     * Collects each non-blank WEB-scope cuba.web.widgetSet property once, in base-project order;
     * duplicate values collapse in the LinkedHashSet.
     */
    private Set<String> getWidgetSetOfApplicationComponents(ProjectCreationInfo modelProject) {
        Set<String> widgetSets = new LinkedHashSet<>();
        for (BaseProject baseProject : modelProject.allBaseProjects()) {
            String property = baseProject.getProperty(BaseProject$PropertyScope.WEB, "cuba.web.widgetSet");
            if (StringUtils.isNotBlank(property))
                widgetSets.add(property);
        }
        return widgetSets;
    }

    /**
     * Uses the same indentation as CUBA_REPO_SOURCE so both kinds of block line up in the
     * repository list; for URL R, user U and a blank password the result is a maven block with url
     * 'R' and a credentials block holding only username with U quoted.
     */
    private static String generateAdditionalRepositorySource(Repository repository) {
        StringBuilder repoSourceBuilder = new StringBuilder();

        repoSourceBuilder.append("maven {\n" +
                "            url '").append(repository.getUrl()).append("'\n");

        // A credentials block is written only when the user is non-blank. The password line is
        // added inside it only when the password is also non-blank. Values are escaped and placed
        // between single quotes.
        if (StringUtils.isNotBlank(repository.getUser())) {
            repoSourceBuilder.append("            credentials {\n");
            repoSourceBuilder.append("                username(").append(AbstractTaskWriter.singleQuoted(repository.getUser())).append(")\n");
            if (StringUtils.isNotBlank(repository.getPassword())) {
                repoSourceBuilder.append("                password(").append(AbstractTaskWriter.singleQuoted(repository.getPassword())).append(")\n");
            }
            repoSourceBuilder.append("            }\n");
        }

        repoSourceBuilder.append("        }");
        return repoSourceBuilder.toString();
    }

    @Nullable
    private String resolveGlobalConfigPath(@Nullable Project project, String property) {
        if (project == null) {
            return null;
        }
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        String propValue = appPropertiesFacade.getProperty(CubaModule.CORE, property, false);

        // fall back to the web module
        if (StringUtils.isBlank(propValue)) {
            propValue = appPropertiesFacade.getProperty(CubaModule.WEB, property, false);
        }

        return propValue;
    }

    /**
     * A module counts as present when CubaModuleManager finds a root for it; without a project
     * this is always false.
     */
    private boolean moduleExists(@Nullable Project project, CubaModule module) {
        if (project == null) {
            return false;
        }

        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        return cubaModuleManager.getModuleRoot(module) != null;
    }

    /**
     * Maps each service name to the qualified name of its interface class; a later service with
     * the same name replaces the earlier entry.
     */
    private Map<String, String> getProjectServicesMap(ProjectCreationInfo modelProject) {
        Map<String, String> services = new HashMap<>();
        for (Service service : modelProject.getServices()) {
            services.put(service.getName(), service.getInterfaceClass().getQualifiedName());
        }
        return services;
    }

    /**
     * Joins the distinct artifact groups of the project's own base projects with single spaces in
     * first-seen order, so groups a, b, a give "a b".
     */
    private String getAppComponentIds(ProjectCreationInfo modelProject) {
        Set<String> componentIds = modelProject.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return Joiner.on(' ').join(componentIds);
    }
}
