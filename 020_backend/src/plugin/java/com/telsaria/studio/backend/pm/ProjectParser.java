/*
 * Reads settings from a project's Gradle and Tomcat files into its StudioProject: the module
 * prefix from settings.gradle, the repositories from the resolved repository models, the main
 * database connection from context.xml, and the appProperties text of a build task. The files come
 * from the injected ProjectFiles and are searched through ProjectParseHelper, while
 * BaseProjectsRepo holds the saved repositories that fillRepositories reuses and may add to. The
 * parse methods write their results straight into the StudioProject passed in, and a missing file
 * is logged and the method returns early.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.OracleSystemCredentials;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.StudioProjectCacheProvider;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.project.resolve.model.RepositoryModel;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class ProjectParser {
    private static Logger log = Logger.getInstance(ProjectParser.class);

    private ProjectFiles projectFiles;
    private ProjectParseHelper projectParseHelper;
    private BaseProjectsRepo baseProjectsRepo;
    private GradleSystemSettings gradleSystemSettings;

    public static ProjectParser getInstance(Project project) {
        return ServiceManager.getService(project, ProjectParser.class);
    }

    public ProjectParser(ProjectFiles projectFiles,
                         ProjectParseHelper projectParseHelper,
                         BaseProjectsRepo baseProjectsRepo,
                         GradleSystemSettings gradleSystemSettings) {
        this.projectFiles = projectFiles;
        this.projectParseHelper = projectParseHelper;
        this.baseProjectsRepo = baseProjectsRepo;
        this.gradleSystemSettings = gradleSystemSettings;
    }

    /**
     * Sets the prefix in one of two ways and records which one in modulePrefixVariableDefined. An
     * explicit prefix variable is taken with its quotes stripped and sets the flag to true;
     * otherwise the older form is parsed and the flag is false. A blank legacy result leaves the
     * project's current prefix as it was.
     */
    public void parseModulePrefix(StudioProject project) {
        GroovyFileImpl settingsGradle = projectFiles.getSettingsGradle();
        if (settingsGradle == null) {
            log.warn("settings.gradle not found in " + project.getPath());
            return;
        }

        GrExpression modulePrefixExpression = projectParseHelper.getModulePrefixValueExpression(settingsGradle);

        if (modulePrefixExpression != null) {
            project.setModulePrefix(ProjectParseHelper.removeQuotes(modulePrefixExpression.getText()));
            project.setModulePrefixVariableDefined(true);

        } else {
            String legacyModulePrefix = projectParseHelper.parseLegacyModulePrefix(settingsGradle);
            if (StringUtils.isNotBlank(legacyModulePrefix)) {
                project.setModulePrefix(legacyModulePrefix);
            }
            project.setModulePrefixVariableDefined(false);
        }
    }

    /**
     * Adds one repository to the project for each model, skipping blank URLs and a fixed list of
     * URLs. A saved repository with the same URL and user is reused, and its password is replaced
     * by the model's when they differ; otherwise a new one is made. Once a CUBA repository is
     * found, later repositories are added as they are, without the check.
     */
    public void fillRepositories(StudioProject project, List<RepositoryModel> repoModels) {
        boolean isCubaRepoNeeded = true;

        for (RepositoryModel repoModel : repoModels) {
            String repoUrl = repoModel.getUrl();
            String userName = repoModel.getUser();
            String password = repoModel.getPassword();
            if (StringUtils.isBlank(repoUrl)
                    || "https://jcenter.bintray.com/".equals(repoUrl)
                    || "https://repo.maven.apache.org/maven2/".equals(repoUrl)
                    || "http://maven.vaadin.com/vaadin-addons".equals(repoUrl)
                    || "https://repo.cuba-platform.com/content/groups/premium".equals(repoUrl)
                    || "https://cuba-platform.bintray.com/premium".equals(repoUrl))
                continue;

            Repository repository = baseProjectsRepo.findRepositoryByUrl(repoUrl, userName);
            boolean isNewRepo = false;
            if (repository == null) {
                isNewRepo = true;
                repository = new Repository(repoUrl, userName, password);
            } else if (!Objects.equals(repository.getPassword(), password)) {
                repository.setPassword(password);
            }

            Repository toAdd = repository;

            // A repository already held as a CubaRepository counts at once; a plain one is tested
            // and wrapped only while none has been found.
            if (repository instanceof CubaRepository) {
                isCubaRepoNeeded = false;
            } else if (isCubaRepoNeeded && baseProjectsRepo.isCubaRepository(null, repository, false)) {
                toAdd = new CubaRepository(repository);
                isCubaRepoNeeded = false;
                // A newly made CUBA repository whose URL is not among the saved ones is stored
                // with an empty group list under "platform"; the unwrapped repository is what gets
                // stored.
                if (isNewRepo && !BaseProjectsRepo.containsByRepoUrl(baseProjectsRepo.getSavedRepositories(), repoUrl)) {
                    baseProjectsRepo.saveBaseProjectGroups(repository, Collections.emptyList(), "platform");
                }
            }

            // Every CUBA repository that is added, whether reused or just wrapped, shows this
            // model's user and password as its presentation credentials.
            if (toAdd instanceof CubaRepository) {
                CubaRepository cubaRepository = (CubaRepository) toAdd;
                cubaRepository.setPresentationCredentials(new Pair<>(userName, password));
            }
            project.getRepositories().add(toAdd);
        }

        // With no CUBA repository among the models, an error notification is shown. In Gradle
        // offline mode it asks the user to go online; otherwise it lists the project's
        // repositories.
        if (isCubaRepoNeeded) {
            String message;
            if (gradleSystemSettings.isOfflineWork()) {
                message = "You are in offline mode and there is no suitable repository which contains CUBA artifacts." +
                        " Please go online and try again.";
            } else {
                message = "Repository containing CUBA artifacts not found in: "
                        + project.getRepositories();
            }

            CubaNotificationsManager.error("CUBA repository not found",
                    message, project.getProject());
        }
    }

    /**
     * Only core projects are read. A missing context.xml, or one without a root tag, is logged and
     * nothing is set, not even the data stores.
     */
    public void parseDbProperties(StudioProject cubaProject) {
        if (!cubaProject.isCore())
            return;

        XmlFile xmlFile = projectFiles.getTomcatContextXml();
        if (xmlFile == null) {
            log.warn("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found");
            return;
        }

        if (xmlFile.getRootTag() == null) {
            log.warn("Root tag not found of tomcat context xml: " + xmlFile.getContainingFile().getVirtualFile().getCanonicalPath());
            return;
        }

        // The main store's connection is the jdbc/CubaDS resource; the additional stores are those the core's app
        // properties name, read as the cache provider reads them.
        for (XmlTag resourceTag : xmlFile.getRootTag().findSubTags("Resource")) {
            DbProperties dbProperties = createDbProperties(resourceTag, cubaProject);
            // The first Resource tag that createDbProperties accepts wins, and any later ones are
            // ignored.
            if (dbProperties != null) {
                cubaProject.setMainDbProperties(dbProperties);
                break;
            }
        }
        // The data stores are appended to the project's existing list rather than replacing it.
        cubaProject.getDataStores().addAll(StudioProjectCacheProvider.getInstance(cubaProject.getProject()).getDataStores());
    }

    /**
     * Returns null for any Resource not named jdbc/CubaDS. Missing url, username or password
     * attributes become empty strings, and XML entities are unescaped, so "a&amp;b" becomes "a&b".
     * For Oracle, the system user and password are set only where the project's stored credentials
     * hold a value. An empty cubaDbHost or cubaDbName is stored as null.
     */
    @Nullable
    public DbProperties createDbProperties(XmlTag resourceTag, StudioProject project) {
        if ("jdbc/CubaDS".equals(resourceTag.getAttributeValue("name"))) {
            String connectionUrl = XmlUtil.unescape(StringUtils.defaultString(resourceTag.getAttributeValue("url")));
            String dbUser = XmlUtil.unescape(StringUtils.defaultString(resourceTag.getAttributeValue("username")));
            String dbPassword = XmlUtil.unescape(StringUtils.defaultString(resourceTag.getAttributeValue("password")));

            DbProperties dbProperties = DbProperties.create(project.getProject(), connectionUrl);
            dbProperties.setUser(dbUser);
            dbProperties.setPassword(dbPassword);

            if (dbProperties.getType() == DbType.ORACLE) {
                Couple<String> systemUserCredentials = parseOracleSystemPassword(project);
                if (systemUserCredentials.first != null)
                    dbProperties.setSystemUser(systemUserCredentials.first);
                if (systemUserCredentials.second != null)
                    dbProperties.setSystemPassword(systemUserCredentials.second);
            }

            dbProperties.setHost(Strings.emptyToNull(resourceTag.getAttributeValue("cubaDbHost")));
            dbProperties.setDatabaseName(Strings.emptyToNull(resourceTag.getAttributeValue("cubaDbName")));

            return dbProperties;
        }
        return null;
    }

    /**
     * Returns the source text of the appProperties assignment inside the named task's closure,
     * exactly as written. Returns null when build.gradle is absent or the task has no such
     * assignment.
     */
    @Nullable
    public String getAppPropertiesMapAsText(@NotNull String taskName) {
        GroovyFileImpl buildFile = projectFiles.getBuildGradle();
        if (buildFile == null)
            return null;

        GrClosableBlock cubaPropsClosureBlock = projectParseHelper.getTaskClosableBlock(buildFile, taskName);

        Map<String, GrExpression> assignments = projectParseHelper.getAssignments(cubaPropsClosureBlock);
        if (assignments.containsKey("appProperties")) {
            return assignments.get("appProperties").getText();
        }

        return null;
    }

    /**
     * Pairs the stored Oracle system user and password, with null for each when the project holds
     * no credentials; the cast picks the String overload of getOracleSystemCredentials.
     */
    private Couple<String> parseOracleSystemPassword(StudioProject project) {
        OracleSystemCredentials credentials = project.getOracleSystemCredentials((String) null);
        String systemUserName = credentials != null ? credentials.getSystemUser() : null;

        String password = credentials != null ? credentials.getSystemPassword() : null;
        return new Couple<>(systemUserName, password);
    }
}
