/*
 * Turns project-setting changes and module or add-on requests into edits of the project's build
 * files, app properties, web.xml descriptors, widget-set descriptors and front-end files. Change
 * events reach onProjectChanged, which calls doProjectChanged. That method runs one write command:
 * updateBuildGradle edits a PSI copy of build.gradle and writes its text back into the document,
 * the module-prefix and app-component steps update properties and descriptors, and the Gradle task
 * names to run are collected in a StringBuilder. When the command reports a change,
 * refreshProjectAndRunGradleTask re-imports the Gradle project and then runs those tasks. The
 * public add*ModuleToBuildGradle, repository and widget-set methods edit live PSI, so callers must
 * already hold a write action unless the method opens its own write command.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.AddAddOnListener;
import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.events.Changes;
import com.telsaria.studio.backend.events.CubaAfterImportTaskExecutor;
import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.events.ProjectChangeListener;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.metadata.context.ApplicationContext;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.ModuleDependency;
import com.telsaria.studio.backend.model.ModuleDependencyPsi;
import com.telsaria.studio.backend.model.PersistenceConfig;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.WarBuild;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.gradle.CubaGradleParseUtilsKt;
import com.telsaria.studio.backend.pm.gradle.GroovyUtilsKt;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kotlin.Pair;

import lombok.SneakyThrows;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.auxiliary.GrListOrMap;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrAssignmentExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import java.io.File;
import java.util.stream.Stream;

/**
 * A project service that is subscribed both to project-change events and to add-on events. Most
 * methods read and edit PSI through the services cached in the constructor, and the nested
 * updaters reach back through the package-visible project and studioProject fields.
 */
public class ProjectWriter implements AddAddOnListener, ProjectChangeListener {

    /**
     * Appended by updateSupportGroovy inside the generated groovy configure block when the Gradle
     * major version is 4 or more on the older platform path. canRemoveConfigure later looks for
     * exactly these two classesDir assignments before it lets the block be deleted.
     */
    public static final String SOURCE_SETS_OUTPUT_CLASSES_DIR = "\n" +
            "    sourceSets.main.output.classesDir = new File(project.buildDir, \"classes/main\")\n" +
            "    sourceSets.test.output.classesDir = new File(project.buildDir, \"classes/test\")\n" +
            "\n";
    /**
     * Template filled by TemplateEngine.processString in addPremiumRepository, which replaces each
     * ${Studio_...} placeholder. At build time the credentials come from the named root-project
     * properties when they exist, and otherwise from the two environment variables.
     */
    private static final String PREMIUM_REPO_MAVEN =
            "maven {\n" +
            "   url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
            "   credentials {\n" +
            "       username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ?" +
                    " rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] :" +
                    " System.getenv('CUBA_PREMIUM_USER'))\n" +
            "       password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ?" +
                    " rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] :" +
                    " System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
            "   }\n" +
            "}";
    /**
     * Template for a file-system maven repository, filled by addLocalRepository with a path
     * relative to the project directory.
     */
    public static final String LOCAL_REPO_MAVEN =
            "maven {\n" +
            "   url '${Studio_LOCAL_REPOSITORY_URL}'\n" +
            "}";
    /**
     * Format string whose single %s is replaced with studioProject.getRootPath() by
     * addJarTaskAfterWebModuleDependenciesNode. The resulting jar block adds the web toolkit
     * client sources under that root path to the web module jar.
     */
    public static String SOURCE_TO_JAR_ON_WEB =
            "    jar {\n" +
            "        with copySpec {\n" +
            "            from sourceSets.main.allJava\n" +
            "            include \"%s/web/toolkit/ui/client/**\"\n" +
            "        }\n" +
            "    }";

    public static final String WIGDETSET_PATH_VAADIN_7 = "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
    public static final String WIGDETSET_PATH_CHARTS = "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";
    /**
     * Used by updateSupportGroovy, which reads only group 2, the major version. Worked example:
     * "5.6.4" gives group 1 "5.6.4" and group 2 "5". "4.10-rc-1" also matches, with "-rc-1" in
     * group 4, and "6.0-SNAPSHOT" matches through group 7. A string that does not match leaves
     * both Groovy flags false.
     */
    private static final java.util.regex.Pattern GRADLE_VERSION_PATTERN = Pattern.compile("((\\d+)(\\.\\d+)+)(-(\\p{Alpha}+)-(\\d+[a-z]?))?(-(SNAPSHOT|\\d{14}([-+]\\d{4})?))?");
    /**
     * Snippets inserted into the web module block by addBuildThemeTask and addThemesJarTask.
     * BUILD_SCSS_THEMES and THEMES_JAR are only the task names that addBuildGradleThemeSupport
     * looks up to avoid adding the tasks twice.
     */
    private static final String TASK_BUILD_SCSS_THEMES = "task buildScssThemes(type: CubaWebScssThemeCreation)";
    private static final String TASK_DEPLOY_THEMES = "task deployThemes(type: CubaDeployThemeTask, dependsOn: buildScssThemes)";
    private static final String ASSEMBLE_DEPENDS_ON = "assemble.dependsOn buildScssThemes";
    private static final String BUILD_SCSS_THEMES = "buildScssThemes";
    private static final String THEMES_JAR = "themesJar";
    private static final String TASK_THEMES_JAR = "task themesJar(type: Jar) {\n" +
            "    from file('themes')\n" +
            "    classifier = 'themes'\n" +
            "}";
    private static final String THEMES_JAR_ARTIFACTS = "artifacts {\n" +
            "   archives themesJar\n" +
            "}";

    /**
     * Order in which module configure blocks are expected to appear in build.gradle.
     * insertConfigureModuleNode looks up a module's index here and walks backwards to find an
     * existing block to insert after. Names that are missing from the list, and globalModule at
     * index 0, are never inserted by that method.
     */
    private static List<String> MODULE_VARIABLES_ORDERED = Arrays.asList("globalModule", "coreModule", "guiModule",
            "webModule", "webThemesModule", "webToolkitModule",
            "desktopModule", "portalModule", "frontModule");

    static Logger log = Logger.getInstance(ProjectWriter.class);


    /**
     * project and studioProject are package-visible because PolymerModuleUpdater and
     * ReactModuleUpdater read them through their ProjectWriter reference. All other collaborators
     * are per-project services looked up once in the constructor.
     */
    Project project;
    StudioProject studioProject;
    private ProjectFiles projectFiles;
    private GroovyPsiElementFactory groovyPsiElementFactory;
    private ProjectParseHelper projectParseHelper;
    private ApplicationContextService applicationContextService;
    private SearchHelper searchHelper;
    private CubaModuleManager cubaModuleManager;
    private AppPropertiesFacade appPropertiesFacade;
    private PsiManager psiManager;
    private DataStoreManager dataStoreManager;
    private XmlElementFactory xmlElementFactory;
    private ProjectWriteHelper projectWriteHelper;
    private TemplateEngine templateEngine;
    private ProjectGenerationBindingHelper projectGenerationBindingHelper;
    private CodeStyleManager codeStyleManager;
    private AppComponentDescriptorLoader appComponentDescriptorLoader;
    GradleRunner gradleRunner;
    private ProjectState projectState;
    private PsiDocumentManager psiDocumentManager;
    private CubaAfterImportTaskExecutor afterImportTaskExecutor;
    private final HotDeployDirectoriesHelper hotDeployDirectoriesHelper;

    /**
     * Returns the project-level service instance, so there is one writer per open project.
     */
    public static ProjectWriter getInstance(Project project) {
        return ServiceManager.getService(project, ProjectWriter.class);
    }

    /**
     * Caches every collaborator for this project and then subscribes this writer to project-change
     * and add-on events. Events can therefore arrive as soon as the service has been created.
     */
    public ProjectWriter(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        projectFiles = ProjectFiles.getInstance(project);
        groovyPsiElementFactory = GroovyPsiElementFactory.getInstance(project);
        projectParseHelper = ProjectParseHelper.getInstance(project);
        applicationContextService = ApplicationContextService.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);
        cubaModuleManager = CubaModuleManager.getInstance(project);
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        psiManager = PsiManager.getInstance(project);
        dataStoreManager = DataStoreManager.getInstance(project);
        xmlElementFactory = XmlElementFactory.getInstance(project);
        projectWriteHelper = ProjectWriteHelper.getInstance(project);
        templateEngine = TemplateEngine.getInstance();
        projectGenerationBindingHelper = ProjectGenerationBindingHelper.getInstance();
        codeStyleManager = CodeStyleManager.getInstance(project);
        appComponentDescriptorLoader =  AppComponentDescriptorLoader.getInstance(project);
        gradleRunner = GradleRunner.getInstance(project);
        projectState = PluginProjectConfig.getInstance(project).getState();
        psiDocumentManager = PsiDocumentManager.getInstance(project);
        afterImportTaskExecutor = CubaAfterImportTaskExecutor.getInstance(project);
        hotDeployDirectoriesHelper = HotDeployDirectoriesHelper.getInstance(project);

        ProjectChangeListener.subscribe(project, this);
        AddAddOnListener.subscribe(project, this);
    }

    /**
     * Builds a maven block for a user-defined repository. Example: URL u with user a and password
     * p gives maven { url 'u' credentials { username('a') password('p') } } over several lines.
     * The password line is written only when a user is set, and nothing is written for credentials
     * without a user.
     */
    private static String generateAdditionalRepositorySource(Repository repository) {
        StringBuilder sb = new StringBuilder();
        sb
                .append("maven {\n")
                .append("   url '").append(repository.getUrl()).append("'\n");
        if (StringUtils.isNotBlank(repository.getUser())) {
            sb.append(" credentials {\n");
            // The user and password go through AbstractTaskWriter.singleQuoted, so they are
            // written as single-quoted Groovy string arguments rather than as bare expressions.
            sb.append("     username(").append(AbstractTaskWriter.singleQuoted(repository.getUser())).append(")\n");
            if (StringUtils.isNotBlank(repository.getPassword())) {
                sb.append("     password(").append(AbstractTaskWriter.singleQuoted(repository.getPassword())).append(")\n");
            }
            sb.append(" }\n");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * A modulePrefix change first goes through ProjectControl.undeployProject, with the update
     * passed as its callback, so undeploying works with the old prefix before any file is
     * rewritten. All other changes are applied directly. Both paths share the same empty task-name
     * builder, which doProjectChanged fills.
     */
    @Override
    public void onProjectChanged(ProjectChangeEvent event) {
        Changes changes = event.getChanges();

        StringBuilder gradleTaskNames = new StringBuilder();

        if (changes.isChanged("modulePrefix")) {
            ProjectControl.getInstance(project).undeployProject(() -> doProjectChanged(changes, gradleTaskNames));
        } else {
            doProjectChanged(changes, gradleTaskNames);
        }
    }

    /**
     * Runs every edit inside one write command so that they form a single undoable step. The
     * lambda's return value says whether build scripts changed, and only then is a Gradle refresh
     * started, with the daemon stopped, followed by the collected tasks. Worked example: a change
     * to both prefix and Tomcat port builds "clean dropTomcat setupTomcat". As long as
     * build.gradle is found, every condition that appends a task also makes needRefresh true, so
     * collected tasks are not lost.
     */
    void doProjectChanged(Changes changes, StringBuilder gradleTaskNames) {
        if (StudioUtils.runWriteCommandAction(project, "Update CUBA Project Properties", () -> {
            boolean needRefresh =
                    updateBuildGradle(changes);

            if (changes.isChanged("modulePrefix")) {
                String currModulePrefix = changes.getCurr("modulePrefix");
                String prevModulePrefix = changes.getPrev("modulePrefix");

                updateModulePrefix(currModulePrefix, prevModulePrefix);

                // The prefix update is placed before the || so that it runs even when needRefresh
                // is already true. Reversing the operands would let short-circuit evaluation skip
                // the settings.gradle and build.gradle prefix rewrite.
                needRefresh = updateModulePrefixInGradleFiles(currModulePrefix) || needRefresh;
            }

            // App components are handled here, outside updateBuildGradle, because this step edits
            // web.xml, desktop app classes, widget sets and REST properties rather than the build
            // script.
            if (changes.isChanged("ownBaseProjects")) {
                updateAppComponents(changes);
            }

            if (changes.isChanged("ownBaseProjects")
                    || changes.isChanged("modulePrefix")
                    || changes.isChanged("platformVersion")
                    || isChangedRepositoryAndSnapshotVersion(changes)) {
                // The trailing space separates "clean" from "dropTomcat setupTomcat" when both are
                // appended. The combined string is later passed to the Gradle runner as one task
                // list.
                gradleTaskNames.append("clean ");
                // Changes of components, prefix, platform version, or the repository for a
                // snapshot version also delete Tomcat's shared and webapps directories, so stale
                // deployed jars are not reused.
                cleanupTomcat();
            }

            if (changes.isChanged("tomcatPort")
                    || changes.isChanged("tomcatShutdownPort")
                    || changes.isChanged("tomcatDebugPort")
                    || changes.isChanged("tomcatAjpPort")) {
                // Any Tomcat port change recreates the Tomcat installation so that the new ports
                // reach its configuration.
                gradleTaskNames.append("dropTomcat setupTomcat");
            }

            return needRefresh;
        })) {
            // The second argument stops the Gradle daemon before the re-import starts.
            refreshProjectAndRunGradleTask(gradleTaskNames.toString(), true);
        }
    }

    /**
     * Returns false, with nothing touched, unless one of the tracked keys changed or when
     * build.gradle is missing. Otherwise it returns true even if individual updates only logged a
     * warning, because their target was not found. Each updater below edits the same detached
     * copy, and the copy's full text then replaces the document in one step.
     */
    private boolean updateBuildGradle(Changes changes) {
        boolean changed =
                changes.isChanged("platformVersion")
                || changes.isChanged("artifactVersion")
                || changes.isChanged("artifactSnapshot")
                || changes.isChanged("ownBaseProjects")
                || changes.isChanged("tomcatPath")
                || changes.isChanged("tomcatPort")
                || changes.isChanged("tomcatAjpPort")
                || changes.isChanged("tomcatShutdownPort")
                || changes.isChanged("tomcatDebugPort")
                || changes.isChanged("cubaRepository")
                || changes.isChanged("repositories")
                || changes.isChanged("groovySupport")
                || changes.isChanged("kotlinSupport")
                || changes.isChanged("mavenLocal");

        if (!changed) {
            return false;
        }

        GroovyFileImpl buildGradleFile = projectFiles.getBuildGradle();
        if (buildGradleFile == null) {
            log.warn("build.gradle file not found");
            return false;
        }

        // The original file is kept only to find its document. All edits go to the copy, so the
        // live PSI is changed once, by the document commit at the end.
        GroovyFileImpl originalBuildGradleFile = buildGradleFile;
        buildGradleFile = (GroovyFileImpl) buildGradleFile.copy();

        if (changes.isChanged("platformVersion")) {
            updateBaseProjectsVersion(buildGradleFile, changes);
        }

        if (changes.isChanged("artifactVersion")) {
            updateArtifactVersion(buildGradleFile, changes);
        }

        if (changes.isChanged("artifactSnapshot")) {
            updateIsSnapshot(buildGradleFile, changes);
        }

        if (changes.isChanged("cubaRepository")) {
            Repository prevRepository = changes.getPrev("cubaRepository");
            Repository currRepository = changes.getCurr("cubaRepository");

            updateCubaRepository(buildGradleFile, prevRepository, currRepository);
        }

        if (changes.isChanged("ownBaseProjects")) {
            updateAppComponentsInBuildGradle(buildGradleFile, changes);
        }

        if (changes.isChanged("tomcatPath")) {
            updateTomcatPath(buildGradleFile, changes);
        }

        if (changes.isChanged("tomcatPort")) {
            updateTomcatPort(buildGradleFile, changes);
        }

        if (changes.isChanged("tomcatAjpPort")) {
            updateTomcatAjpPort(buildGradleFile, changes);
        }

        if (changes.isChanged("tomcatShutdownPort")) {
            updateTomcatShutdownPort(buildGradleFile, changes);
        }

        if (changes.isChanged("tomcatDebugPort")) {
            updateTomcatDebugPort(buildGradleFile, changes);
        }

        if (changes.isChanged("repositories")) {
            updateAdditionalRepositories(buildGradleFile, changes);
        }

        if (changes.isChanged("groovySupport")) {
            // Reads the current value from studioProject rather than from the change record, so
            // studioProject must already hold the new setting when the event is handled.
            updateSupportGroovy(buildGradleFile, studioProject.isGroovySupport());
        }

        if (changes.isChanged("mavenLocal")) {
            updateMavenLocal(changes, buildGradleFile);
        }

        if (changes.isChanged("kotlinSupport")) {
            updateSupportKotlin(buildGradleFile, studioProject.isKotlinSupport());
        }

        // Replacing the whole document text and committing it re-parses build.gradle. Any PSI
        // elements taken from the original file before this point no longer reflect the file.
        Document document = psiDocumentManager.getDocument(originalBuildGradleFile);
        if (document != null) {
            document.setText(buildGradleFile.getText());
            psiDocumentManager.commitDocument(document);
        }

        // The method reports a change here even if no document was found for the file.
        return true;
    }

    private void updateModulePrefix(String currModulePrefix, String prevModulePrefix) {
        String webContextNamePropertyName = "cuba.webContextName";

        //core module: {PREFIX}-core
        String newCoreContextName = currModulePrefix + "-" + CubaModule.CORE.getModuleName();
        // Worked example with prefix "shop": the core context becomes "shop-core", the web context
        // "shop" and, for projects with a portal, the portal context "shop-portal".
        // setPropertyForce is used so that existing values are overwritten.
        appPropertiesFacade.setPropertyForce(CubaModule.CORE, webContextNamePropertyName, newCoreContextName);

        //web module: {PREFIX}
        appPropertiesFacade.setPropertyForce(CubaModule.WEB, webContextNamePropertyName, currModulePrefix);

        //portal module: {PREFIX}-portal
        if (studioProject.isPortal()) {
            String newPortalContextName = currModulePrefix + "-" + CubaModule.PORTAL.getModuleName();
            appPropertiesFacade.setPropertyForce(CubaModule.PORTAL, webContextNamePropertyName, newPortalContextName);
        }

        // These three URL builders read the prefix and port from studioProject, not from the
        // change record, so studioProject must already carry the new prefix.
        updateConnectionUrlList();
        updateRestApiUrl();
        updateWebAppUrl();

        // Contexts are read once and shared by the three web.xml updates that follow.
        List<ApplicationContext> contexts = applicationContextService.getAllContexts();

        updateAppPropertiesConfigInWebXml(CubaModule.CORE, contexts, prevModulePrefix, newCoreContextName);
        updateAppPropertiesConfigInWebXml(CubaModule.WEB, contexts, prevModulePrefix, currModulePrefix);
        // The portal name is computed again here because the variable inside the isPortal block is
        // not in scope. The portal update is harmless without a portal, because
        // updateAppPropertiesConfigInWebXml returns when the module or its web.xml is absent.
        String portalModuleName = CubaModule.PORTAL.getModuleName();
        String newPortalContextName = currModulePrefix + "-" + portalModuleName;
        updateAppPropertiesConfigInWebXml(CubaModule.PORTAL, contexts, prevModulePrefix, newPortalContextName);

        appComponentDescriptorLoader.updateModulePrefixInArtifactName(currModulePrefix, prevModulePrefix);

        updateFrontendPaths(currModulePrefix, prevModulePrefix);
        // The hot-deploy directory list is replaced with the helper's defaults, with each pair's
        // parts turned into strings. Any custom list in the project state is discarded, because
        // default paths depend on the prefix.
        projectState.setHotDeployDirectories(
                StreamEx.of(hotDeployDirectoriesHelper.getDefaultHotDeployDirectories())
                .map(pair -> new com.telsaria.studio.common.Pair<>(pair.getFirst().toString(), pair.getSecond().toString()))
                .toList()
        );
    }

    private void updateConnectionUrlList() {
        String propName = "cuba.connectionUrlList";

        // Worked example: Tomcat port 8080 and prefix "shop" give a localhost URL on port 8080
        // whose path is /shop-core. The same value goes to the web, portal and desktop
        // app.properties.
        String connectionUrlList = "http://localhost:" + studioProject.getTomcatPort() + "/" + studioProject.getModulePrefix() + "-core";

        updateAppProperties(propName, connectionUrlList, new CubaModule[]{CubaModule.WEB, CubaModule.PORTAL, CubaModule.DESKTOP});

        // The desktop Web Start template has its own copy of the connection URL. When the file or
        // its root tag is missing, only the properties are updated.
        Path templateJnlpFilePath = Paths.get(studioProject.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        XmlFile xmlFile = searchHelper.findFile(templateJnlpFilePath, XmlFile.class, false);

        if (xmlFile == null
                || xmlFile.getRootTag() == null) {
            return;
        }

        // Only the application-desc whose main-class is the project's desktop App class is edited.
        // Within it, only the first argument starting with the property key is rewritten, and the
        // break ends the search there.
        String desktopAppClassName = studioProject.getRootPackage() + ".desktop.App";
        for (XmlTag appDesc : xmlFile.getRootTag().findSubTags("application-desc")) {
            if (desktopAppClassName.equals(appDesc.getAttributeValue("main-class"))) {

                for (XmlTag tag : appDesc.findSubTags("argument")) {
                    if (tag.getValue().getText().trim().startsWith("cuba.connectionUrlList=")) {

                        tag.getValue().setText("cuba.connectionUrlList=" + connectionUrlList);
                        break;
                    }
                }
            }
        }
    }

    private void updateWebAppUrl() {
        String propName = "cuba.webAppUrl";

        // Worked example: port 8080 and prefix "shop" give a localhost URL whose path is /shop,
        // written to core, web, portal and desktop.
        String webAppUrl = "http://localhost:" + studioProject.getTomcatPort() + "/" + studioProject.getModulePrefix();

        updateAppProperties(propName, webAppUrl, new CubaModule[]{CubaModule.CORE, CubaModule.WEB, CubaModule.PORTAL,
                CubaModule.DESKTOP});
    }

    private void updateRestApiUrl() {
        String propName = "cuba.restApiUrl";

        // Worked example: prefix "shop" gives the path /shop-portal/api on the Tomcat port.
        String restApiUrl = "http://localhost:" + studioProject.getTomcatPort() + "/" + studioProject.getModulePrefix() + "-portal/api";

        updateAppProperties(propName, restApiUrl, new CubaModule[]{CubaModule.CORE, CubaModule.WEB, CubaModule.PORTAL,
                CubaModule.DESKTOP});
    }

    /**
     * Writes the same value into each listed module's app.properties, overwriting any existing
     * value.
     */
    private void updateAppProperties(String propertyName, String value, CubaModule[] modules) {
        for (CubaModule module : modules) {
            appPropertiesFacade.setPropertyForce(module, propertyName, value);
        }
    }

    /**
     * The fourth argument is the new context name that is written into the config path, for
     * example "shop-core" for core. The method returns without change for modules with no main
     * module, no matching context, or no web.xml, which is the desktop case.
     */
    private void updateAppPropertiesConfigInWebXml(CubaModule module, List<ApplicationContext> contexts,
                                                   String prevModulePrefix, String currModulePrefix) {
        Module mainModule = cubaModuleManager.getModuleMain(module);
        if (mainModule == null) {
            return;
        }

        // The first application context whose scope contains the module's main module supplies the
        // web.xml.
        ApplicationContext context = contexts.stream()
                .filter(c -> applicationContextService.isContextInScope(mainModule, c))
                .findFirst()
                .orElse(null);

        if (context == null
                || context.webXml == null
                || context.webXml.getRootTag() == null) {

            // desktop module
            return;
        }

        XmlFile webXml = context.webXml;

        for (XmlTag contextParam : webXml.getRootTag().findSubTags("context-param")) {
            XmlTag paramName = contextParam.findFirstSubTag("param-name");
            if (paramName != null
                    && "appPropertiesConfig".equals(paramName.getValue().getText())) {
                XmlTag paramValue = contextParam.findFirstSubTag("param-value");
                if (paramValue == null) {
                    return;
                }

                String appPropertiesConfigValue = paramValue.getValue().getText();

                // StudioRegex supplies the pattern that matches the old prefix's entry in the
                // appPropertiesConfig value. Every match becomes conf/<new
                // name>/local.app.properties, and the rest of the value is kept as written.
                Pattern prevProjectNameReplacePattern = StudioRegex.getPatternForWebXml(prevModulePrefix);
                Matcher matcher = prevProjectNameReplacePattern.matcher(appPropertiesConfigValue);
                String newAppPropertiesConfigValue = matcher.replaceAll("conf/" + currModulePrefix + "/local.app.properties");
                paramValue.getValue().setText(newAppPropertiesConfigValue);

                // Only the first appPropertiesConfig context-param is processed. The method also
                // returns when that param has no param-value tag.
                return;
            }
        }
    }

    private void updateFrontendPaths(String currModulePrefix, String prevModulePrefix) {
        if (!studioProject.isFrontClient()) {
            return;
        }

        // Polymer clients store the prefix in polymer.json and index.html, and React clients store
        // it in .env files. Other front types, and projects without a front client, are left
        // unchanged.
        if (studioProject.getFrontProject().isPolymerBased()) {
            ProjectWriter.PolymerModuleUpdater polymerModuleUpdater =
                    new ProjectWriter.PolymerModuleUpdater(this);
            polymerModuleUpdater.updateBasePath(currModulePrefix);
            polymerModuleUpdater.updateRestApiUrl(currModulePrefix);
        } else if (studioProject.getFrontProject().isReactBased()) {
            ProjectWriter.ReactModuleUpdater reactModuleUpdater =
                    new ProjectWriter.ReactModuleUpdater(this);
            reactModuleUpdater.updateModulePrefix(currModulePrefix, prevModulePrefix);
        }
    }

    /**
     * Applies the same copy, edit and commit sequence as updateBuildGradle to both build.gradle
     * and settings.gradle, using one literal built from the new prefix. A missing file only logs a
     * warning, and a file without a modulePrefix expression is left untouched. It returns true in
     * every case, so a prefix change always triggers a Gradle refresh.
     */
    private boolean updateModulePrefixInGradleFiles(String newModulePrefix) {
        GroovyFileImpl buildGradleFile = projectFiles.getBuildGradle();
        GroovyFileImpl settingsGradleFile = projectFiles.getSettingsGradle();

        GrLiteral newModulePrefixLiteral = groovyPsiElementFactory.createLiteralFromValue(newModulePrefix);

        if (buildGradleFile != null) {
            GroovyFileImpl originalBuildGradleFile = buildGradleFile;
            buildGradleFile = (GroovyFileImpl) buildGradleFile.copy();
            GrExpression modulePrefixValueExpression = ProjectParseHelper.getModulePrefixValueExpression(buildGradleFile);

            if (modulePrefixValueExpression != null) {

                // The false argument is passed through to replaceWithExpression unchanged, and the
                // same literal is reused for the settings.gradle replacement below.
                modulePrefixValueExpression.replaceWithExpression(newModulePrefixLiteral, false);

                Document document = psiDocumentManager.getDocument(originalBuildGradleFile);
                if (document != null) {
                    document.setText(buildGradleFile.getText());
                    psiDocumentManager.commitDocument(document);
                }
            }
        } else {
            log.warn("build.gradle file not found");
        }

        if (settingsGradleFile != null) {
            GroovyFileImpl originalSettingsGradleFile = settingsGradleFile;
            settingsGradleFile = (GroovyFileImpl) settingsGradleFile.copy();
            GrExpression modulePrefixValueExpression = ProjectParseHelper.getModulePrefixValueExpression(settingsGradleFile);

            if (modulePrefixValueExpression != null) {
                modulePrefixValueExpression.replaceWithExpression(newModulePrefixLiteral, false);

                Document document = psiDocumentManager.getDocument(originalSettingsGradleFile);
                if (document != null) {
                    document.setText(settingsGradleFile.getText());
                    psiDocumentManager.commitDocument(document);
                }
            }
        } else {
            log.warn("settings.gradle file not found");
        }

        return true;
    }

    /**
     * Edits polymer.json and index.html directly on disk through java.nio, not through PSI or
     * documents. Each method returns with a warning when its file is missing or cannot be parsed.
     */
    private static class PolymerModuleUpdater {
        final ProjectWriter projectWriter;

        PolymerModuleUpdater(ProjectWriter projectWriter) {
            this.projectWriter = projectWriter;
        }

        /**
         * Worked example: moduleName "shop" gives basePath "/shop-front/". It is set on the root
         * object and on every entry of the builds array. When builds is present it must be an
         * array of objects, and the file is written back pretty-printed, so its original
         * formatting is not kept.
         */
        public void updateBasePath(String moduleName) {
            Path frontModulePath = FrontDesignHelper.getFrontModulePath(projectWriter.project);
            Path polymerJson = frontModulePath.resolve("polymer.json");
            if (!Files.exists(polymerJson)) {
                ProjectWriter.log.warn("polymer.json not found");
                return;
            }
            String polymerJsonData = StudioFiles.readString(polymerJson);
            JsonElement rootElem;
            try {
                rootElem = new JsonParser().parse(polymerJsonData);
            } catch (JsonSyntaxException e) {
                ProjectWriter.log.warn("Unable to parse polymer.json");
                return;
            }
            if (!rootElem.isJsonObject()) {
                ProjectWriter.log.warn("Unable to parse polymer.json");
                return;
            }

            String basePath = "/" + moduleName + "-front" + "/";

            JsonObject rootObj = rootElem.getAsJsonObject();
            rootObj.addProperty("basePath", basePath);

            if (rootObj.get("builds") != null) {
                JsonArray elems = rootObj.get("builds").getAsJsonArray();
                for (JsonElement elem : elems) {
                    elem.getAsJsonObject().addProperty("basePath", basePath);
                }
            }

            Gson GSON = new GsonBuilder().setPrettyPrinting().create();
            StudioFiles.writeString(polymerJson, GSON.toJson(rootObj));
        }

        public void updateRestApiUrl(String moduleName) {
            Path frontModulePath = FrontDesignHelper.getFrontModulePath(projectWriter.project);
            Path indexHtmlPath = frontModulePath.resolve("index.html");
            if (!Files.exists(indexHtmlPath)) {
                ProjectWriter.log.warn("Polymer index.html not found");
                return;
            }
            String indexHtml = StudioFiles.readString(indexHtmlPath);

            org.jsoup.nodes.Document indexHtmlDocument = Jsoup.parse(indexHtml);
            // Worked example: moduleName "shop" gives the api-url "/shop/rest/".
            String restApiUrl = "/" + moduleName + "/rest/";

            // Selects every element whose tag name is the project namespace followed by "-shell"
            // and sets api-url on each match. Jsoup then re-serializes the whole document when it
            // is written, so the file's original markup layout may change.
            Elements shellElement = indexHtmlDocument.select(projectWriter.studioProject.getNamespace() + "-shell");
            if (shellElement.size() < 1) {
                ProjectWriter.log.warn("Polymer -shell element not found");
                return;
            }
            shellElement.attr("api-url", restApiUrl);

            StudioFiles.writeString(indexHtmlPath, indexHtmlDocument.toString());
        }
    }

    /**
     * Rewrites the URL lines of the React client's .env files on disk when the module prefix
     * changes.
     */
    private static class ReactModuleUpdater {
        final ProjectWriter projectWriter;

        ReactModuleUpdater(ProjectWriter projectWriter) {
            this.projectWriter = projectWriter;
        }

        public void updateModulePrefix(String newPrefix, String oldPrefixS) {
            Path frontModulePath = FrontDesignHelper.getFrontModulePath(projectWriter.project);
            // listFiles returns null when the front module directory does not exist, which is
            // treated like an empty directory.
            File[] files = frontModulePath.toFile().listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            for (File file : files) {
                // Matches .env and every variant whose name starts with .env, such as
                // per-environment files.
                if (file.getName().startsWith(".env")) {
                    processEnvFile(file, newPrefix, oldPrefixS);
                }
            }
        }

        private void processEnvFile(File envFile, String newPrefix, String oldPrefix) {
            try (Stream<String> oldFIle = Files.lines(envFile.toPath())) {
                List<String> newFile = oldFIle
                        .map(s -> {
                            // Only lines starting with REACT_APP_CUBA_URL or PUBLIC_URL are
                            // edited, and String.replace changes every occurrence of the old
                            // prefix in those lines. Worked example: with old "shop" and new
                            // "mall", "PUBLIC_URL=/shop-front/" becomes "PUBLIC_URL=/mall-front/".
                            if (!s.startsWith("REACT_APP_CUBA_URL") && !s.startsWith("PUBLIC_URL")) {
                                return s;
                            }
                            return s.replace(oldPrefix, newPrefix);
                        })
                        .collect(Collectors.toList());
                Files.write(envFile.toPath(), newFile);
                oldFIle.close();
            } catch (IOException e) {
                // I/O failures are rethrown unchecked, so they propagate out of the write command
                // that runs the prefix update.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Removed components are processed first, in their web.xml or app-class ids, widget-set
     * inherits and REST properties, and added ones after that. Added components do not touch
     * widget sets here.
     */
    private void updateAppComponents(Changes changes) {
        List<BaseProject> changedAppComponents = getChangedAppComponents(changes, false);
        if (!changedAppComponents.isEmpty()) {
            updateAppComponents(changedAppComponents, false);
            removeAppComponentsWidgetSets(changedAppComponents);
            handleRestApiUpdate(changedAppComponents, false);
        }

        changedAppComponents = getChangedAppComponents(changes, true);
        if (!changedAppComponents.isEmpty()) {
            updateAppComponents(changedAppComponents, true);
            handleRestApiUpdate(changedAppComponents, true);
        }
    }

    /**
     * The cubaVersion value in build.gradle is replaced with a literal of the new platform
     * version. Without that expression only a warning is logged.
     */
    private void updateBaseProjectsVersion(GroovyFileImpl buildGradle, Changes changes) {
        String newVersion = changes.getCurr("platformVersion");

        GrExpression cubaVersionValueExpression = ProjectParseHelper.getCubaVersionValueExpression(buildGradle);

        if (cubaVersionValueExpression == null) {
            log.warn("cubaVersion is not found in build.gradle");
            return;
        }

        GrExpression version = groovyPsiElementFactory.createLiteralFromValue(newVersion);
        cubaVersionValueExpression.replaceWithExpression(version, false);
    }

    private void updateArtifactVersion(GroovyFileImpl buildGradle, Changes changes) {
        String newVersion = changes.getCurr("artifactVersion");

        GrExpression versionValue = ProjectParseHelper.getArtifactVersion(buildGradle);

        if (versionValue == null) {
            log.warn("artifact version is not found in build.gradle");
            return;
        }

        GrExpression version = groovyPsiElementFactory.createLiteralFromValue(newVersion);
        versionValue.replaceWithExpression(version, false);
    }

    /**
     * createLiteralFromValue receives a Boolean here, so the snapshot flag is written as a boolean
     * literal rather than a string.
     */
    private void updateIsSnapshot(GroovyFileImpl buildGradle, Changes changes) {
        Boolean newSnapshot = changes.getCurr("artifactSnapshot");

        GrExpression isSnapshotValue = ProjectParseHelper.isArtifactSnapshot(buildGradle);

        if (isSnapshotValue == null) {
            log.warn("artifact snapshot is not found in build.gradle");
            return;
        }

        GrExpression isSnapshot = groovyPsiElementFactory.createLiteralFromValue(newSnapshot);
        isSnapshotValue.replaceWithExpression(isSnapshot, false);
    }

    /**
     * A Tomcat directory inside the project is written as a double-quoted Groovy string relative
     * to $project.rootDir, so the build stays portable. Worked example: project /p and Tomcat
     * /p/deploy/tomcat give "$project.rootDir/deploy/tomcat". On platform 7.2+ that exact relative
     * path counts as the default, and the dir property is removed. A directory outside the project
     * is passed on as the raw path, and updateTomcatProperty single-quotes it.
     */
    private void updateTomcatPath(GroovyFileImpl buildGradle, Changes changes) {
        String newTomcatPath = changes.getCurr("tomcatPath");

        Path projectPath = Paths.get(studioProject.getPath());
        Path tomcatPath = Paths.get(newTomcatPath);

        String newPath;
        boolean deletePath;
        if (tomcatPath.startsWith(projectPath)) {
            // toUnix converts the relative path to forward slashes, so the same text is written on
            // every operating system.
            String relativePath = StudioFiles.toUnix(projectPath.relativize(tomcatPath));
            newPath = "\"$project.rootDir/" + relativePath + "\"";
            deletePath = PlatformVersion.platform_7_2_plus(project) && "deploy/tomcat".equals(relativePath);
        } else {
            newPath = newTomcatPath;
            deletePath = false;
        }

        updateTomcatProperty(buildGradle, newPath, "dir", deletePath);
    }

    /**
     * The value "8080" counts as the default port and removes the port property. The URL
     * properties and cuba.webPort are then rebuilt from studioProject's current port for core, web
     * and portal.
     */
    private void updateTomcatPort(GroovyFileImpl buildGradle, Changes changes) {
        String newPort = changes.getCurr("tomcatPort");

        updateTomcatProperty(buildGradle, newPort, "port", Objects.equals(newPort, "8080"));

        updateConnectionUrlList();
        updateRestApiUrl();
        updateWebAppUrl();

        updateAppProperties("cuba.webPort", studioProject.getTomcatPort(), new CubaModule[]{CubaModule.CORE, CubaModule.WEB, CubaModule.PORTAL});
    }

    /**
     * The AJP, shutdown and debug port updaters follow the same rule, each with its own value that
     * counts as default and removes the property.
     */
    private void updateTomcatAjpPort(GroovyFileImpl buildGradle, Changes changes) {
        String newPort = changes.getCurr("tomcatAjpPort");
        updateTomcatProperty(buildGradle, newPort, "ajpPort", Objects.equals(newPort, "8009"));
    }

    private void updateTomcatShutdownPort(GroovyFileImpl buildGradle, Changes changes) {
        String newPort = changes.getCurr("tomcatShutdownPort");
        updateTomcatProperty(buildGradle, newPort, "shutdownPort", Objects.equals(newPort, "8005"));
    }

    private void updateTomcatDebugPort(GroovyFileImpl buildGradle, Changes changes) {
        String newPort = changes.getCurr("tomcatDebugPort");
        updateTomcatProperty(buildGradle, newPort, "debugPort", Objects.equals(newPort, "8787"));
    }

    /**
     * Keeps one property of the tomcat block inside the cuba block in step with the settings. When
     * isDefault is true the property is removed; otherwise it is set or added. A missing tomcat
     * block is created only when a non-default value must be written. Values starting with a
     * double quote are parsed as Groovy expressions so that interpolation survives. Other values
     * become string literals.
     */
    private void updateTomcatProperty(GroovyFileImpl buildGradle, String newValue, String property, boolean isDefault) {
        GrClosableBlock tomcatBlock = ProjectParseHelper.getCubaNamedConfiguration(buildGradle, "tomcat");

        boolean block_added = false;

        if (tomcatBlock == null) {
            if (isDefault) {
                return;
            }

            GrClosableBlock cubaBlock = ProjectParseHelper.getMethodClosableBlock(buildGradle, "cuba");
            if (cubaBlock == null) {
                log.warn("cuba configuration block not found");
                return;
            }

            String tomcatBlockText = "tomcat {\n}";
            GrMethodCallExpression tomcatExpression = (GrMethodCallExpression) groovyPsiElementFactory.createExpressionFromText(tomcatBlockText);

            // A line terminator is inserted before cuba's closing brace first, and the new tomcat
            // call is then placed before that terminator, so the closing brace ends up on its own
            // line.
            PsiElement lastLineTerminator = cubaBlock.addBefore(groovyPsiElementFactory.createLineTerminator(1), cubaBlock.getRBrace());

            PsiElement addedTomcatExpression = cubaBlock.addBefore(tomcatExpression, lastLineTerminator);

            // need to reformat tomcatExpression because after adding after/before it can be formatted incorrectly
            addedTomcatExpression = codeStyleManager.reformat(addedTomcatExpression);

            // The closure of the reformatted call is taken as the tomcat block. If it cannot be
            // found, a warning is logged and nothing more is written.
            tomcatBlock = PsiTreeUtil.getChildOfType(addedTomcatExpression, GrClosableBlock.class);

            if (tomcatBlock == null) {
                log.warn("tomcat configuration block not found");
                return;
            }

            block_added = true;
        }

        GrExpression portValue = ProjectParseHelper.getMethodCallClosureParamValue(tomcatBlock, property);

        // Four cases follow. Default and absent returns, non-default and present replaces the
        // value, absent adds an assignment, and default and present deletes the assignment through
        // the value's parent.
        if (isDefault
                && portValue == null) {
            return;
        }

        if (!isDefault
                && portValue != null) {
            GrExpression version;
            // Worked example: "9090" becomes the literal '9090', while
            // "\"$project.rootDir/tomcat\"" is parsed as a GString expression and kept as written.
            if (StringUtil.startsWith(newValue, "\"")) {
                version = groovyPsiElementFactory.createExpressionFromText(newValue);
            } else {
                version = groovyPsiElementFactory.createLiteralFromValue(newValue);
            }
            portValue.replaceWithExpression(version, false);

        } else if (portValue == null) {
            String textValue;

            // Worked example: property "port" with value 9090 gives the text port = '9090'. A
            // value that starts with a quote is appended unchanged.
            String propertyValue = property + " = ";
            if (StringUtil.startsWith(newValue, "\"")) {
                textValue = propertyValue + newValue;
            } else {
                textValue = propertyValue + "'" + newValue + "'";
            }

            GrExpression portExpr = groovyPsiElementFactory.createExpressionFromText(textValue, tomcatBlock);
            PsiElement lastAddedExpression;

            // In a freshly created block the assignment goes before the closing brace. In an
            // existing block it goes after the last non-leaf child, that is the last statement,
            // with a line terminator before it.
            if (block_added) {
                lastAddedExpression = tomcatBlock.addBefore(portExpr, tomcatBlock.getRBrace());

                // need to reformat due to incorrect position of the added element
                lastAddedExpression = codeStyleManager.reformat(lastAddedExpression);

            } else {

                PsiElement lastGroovyExpression = Arrays.stream(tomcatBlock.getChildren())
                        .filter(c -> !(c instanceof LeafPsiElement))
                        .reduce((first, second) -> second)
                        .orElse(null);

                PsiElement lineTerminator = groovyPsiElementFactory.createLineTerminator(1);

                lineTerminator = tomcatBlock.addAfter(lineTerminator, lastGroovyExpression);

                lastAddedExpression = tomcatBlock.addAfter(portExpr, lineTerminator);

                // need to reformat due to incorrect position of the added element
                lastAddedExpression = codeStyleManager.reformat(lastAddedExpression);
            }

            // For a new block a trailing line break is added and the whole block is reformatted,
            // so the closing brace moves to its own line.
            if (block_added) {
                // add line break after the added property
                PsiElement lastLineTerminator = groovyPsiElementFactory.createLineTerminator(1);
                lastAddedExpression = tomcatBlock.addAfter(lastLineTerminator, lastAddedExpression);

                // need to reformat since the added block can be formatted incorrectly
                codeStyleManager.reformat(tomcatBlock);
            }
        } else {
            //portValue != null && isDefaultValue

            //remove port property
            portValue.getParent().delete();
        }
    }

    /**
     * Old declarations are removed before new ones are added. A component present in both lists is
     * therefore impossible, because both lists come from the same difference of previous and
     * current project lists.
     */
    private void updateAppComponentsInBuildGradle(GroovyFileImpl buildGradle, Changes changes) {
        List<BaseProject> removeComponents = getChangedAppComponents(changes, false);

        if (!removeComponents.isEmpty()) {
            removeAppComponentsInBuildGradle(buildGradle, removeComponents);
        }

        List<BaseProject> addedComponents = getChangedAppComponents(changes, true);

        if (!addedComponents.isEmpty()) {
            addAppComponentsInBuildGradle(buildGradle, addedComponents);
        }
    }

    /**
     * Computes a list difference using BaseProject equality. Worked example: previous [A, B] and
     * current [B, C] give [C] when getAdded is true and [A] otherwise. It returns an empty list
     * when ownBaseProjects did not change.
     */
    private List<BaseProject> getChangedAppComponents(Changes changes, boolean getAdded) {
        List<BaseProject> changedAppComponents = new ArrayList<>();

        if (changes.isChanged("ownBaseProjects")) {
            List<BaseProject> prevOwnBaseProjects = changes.getPrev("ownBaseProjects");
            List<BaseProject> currOwnBaseProjects = changes.getCurr("ownBaseProjects");

            if (getAdded) {
                changedAppComponents.addAll(currOwnBaseProjects);
                changedAppComponents.removeAll(prevOwnBaseProjects);
            } else {
                changedAppComponents.addAll(prevOwnBaseProjects);
                changedAppComponents.removeAll(currOwnBaseProjects);
            }
        }

        return changedAppComponents;
    }

    /**
     * Each component gets an appComponent call after the current last statement of the top-level
     * dependencies block, so the new calls keep the order of the list.
     */
    private void addAppComponentsInBuildGradle(GroovyFileImpl buildGradle, List<BaseProject> addedComponents) {

        GrClosableBlock dependenciesBlock = ProjectParseHelper.getMethodClosableBlock(buildGradle, "dependencies");
        if (dependenciesBlock == null) {
            log.warn("dependencies block not found");
            return;
        }

        for (BaseProject componentProject : addedComponents) {
            String artifactPath = componentProject.getPresentationGav();

            // Single quotes are used unless the coordinates contain "$" or are null. In those
            // cases double quotes let Groovy interpolate. Worked example: a:b-global:1.0 gives
            // appComponent('a:b-global:1.0'), while a:b-global:${v} gives
            // appComponent("a:b-global:${v}").
            char quotesChar = artifactPath != null && !artifactPath.contains("$") ? '\'' : '\"';
            String dependencyExpressionValue = "appComponent(" + quotesChar + artifactPath + quotesChar + ")";

            GrExpression dependencyExpression = groovyPsiElementFactory.createExpressionFromText(dependencyExpressionValue, dependenciesBlock);

            PsiElement lastGroovyExpression = Arrays.stream(dependenciesBlock.getChildren())
                    .filter(c -> !(c instanceof LeafPsiElement))
                    .reduce((first, second) -> second)
                    .orElse(null);

            PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(1);

            newLineElem = dependenciesBlock.addAfter(newLineElem, lastGroovyExpression);

            // need to reformat due to incorrect position of the added element
            codeStyleManager.reformat(dependenciesBlock.addAfter(dependencyExpression, newLineElem));
        }
    }

    /**
     * Declarations are collected from the whole file by CubaGradleParseUtilsKt, not only from the
     * dependencies block. Every declaration whose coordinate group equals the component's artifact
     * group is deleted, and the dependencies block is reformatted afterwards.
     */
    private void removeAppComponentsInBuildGradle(GroovyFileImpl buildGradle, List<BaseProject> removeComponents) {
        GrClosableBlock dependenciesBlock = ProjectParseHelper.getMethodClosableBlock(buildGradle, "dependencies");
        if (dependenciesBlock == null) {
            log.warn("dependencies block not found");
            return;
        }

        List<GrMethodCallExpression> appComponentMethodCalls = CubaGradleParseUtilsKt.getAppComponentsDeclarations(buildGradle);
        for (BaseProject componentProject : removeComponents) {
            removeDeclarationOfBaseProject(appComponentMethodCalls, componentProject);
        }

        codeStyleManager.reformat(dependenciesBlock);
    }

    private void removeDeclarationOfBaseProject(List<GrMethodCallExpression> appComponentMethodCalls, BaseProject componentProject) {
        appComponentMethodCalls.stream()
                .filter(exp -> isBaseProjectDeclarationPsi(componentProject, exp))
                .forEach(PsiElement::delete);
    }

    /**
     * True only when the call's first string argument has a group part equal to the component's
     * artifact group. Calls without a string argument, or with coordinates that have no colon,
     * give false.
     */
    @NotNull
    private Boolean isBaseProjectDeclarationPsi(BaseProject componentProject, GrMethodCallExpression exp) {
        return Optional.ofNullable(GroovyUtilsKt.getFirstStringArgument(exp))
                .map(ProjectWriter::getCoordinatesGroup)
                .map(group -> StringUtils.equals(componentProject.getArtifactGroup(), group))
                .orElse(false);
    }

    /**
     * Returns the text before the first colon, or null when there is none. Worked example:
     * "com.x:x-global:1.0" gives "com.x". "plain" and "com.x:" give null, because String.split
     * drops trailing empty strings and leaves a single element.
     */
    @Nullable
    private static String getCoordinatesGroup(String coordinates) {
        String[] split = coordinates.split(":");

        if (split.length < 2) {
            return null;
        }

        return split[0];
    }

    /**
     * Updates the component id list of every application context that belongs to the core, web,
     * portal or desktop main module. Modules that do not exist are filtered out. Contexts with a
     * web.xml get their appComponents context-param edited, and the others get the desktop app
     * class edited. A configured WAR build web.xml, resolved against the project path, is updated
     * the same way.
     */
    public void updateAppComponents(List<BaseProject> changedProjects, boolean isAdded) {
        List<ApplicationContext> contexts = applicationContextService.getAllContexts();

        List<Module> appModules = new ArrayList<>();
        appModules.add(cubaModuleManager.getModuleMain(CubaModule.CORE));
        appModules.add(cubaModuleManager.getModuleMain(CubaModule.WEB));
        appModules.add(cubaModuleManager.getModuleMain(CubaModule.PORTAL));
        appModules.add(cubaModuleManager.getModuleMain(CubaModule.DESKTOP));

        for (ApplicationContext context : contexts) {

            if (!appModules.stream()
                    .filter(Objects::nonNull)
                    .anyMatch(module -> applicationContextService.isContextInScope(module, context))) {
                continue;
            }
            if (context.webXml != null) {
                XmlFile file = context.webXml;
                modifyComponentIdInWebXml(file, changedProjects, isAdded);
            } else {
                PsiClass pc = context.desktopAppClass;
                modifyComponentIdInAppClass(pc, changedProjects, isAdded);
            }
        }

        WarBuild warBuild = studioProject.getWarBuild();
        if (warBuild == null || warBuild.getWebXml() == null) {
            return;
        }

        Path webXmlPath = Paths.get(studioProject.getPath(), warBuild.getWebXml());
        XmlFile file = searchHelper.findFile(webXmlPath, XmlFile.class, false);
        if (file == null) {
            return;
        }
        modifyComponentIdInWebXml(file, changedProjects, isAdded);
    }

    /**
     * Only the appComponents context-param value is rewritten. A web.xml without it is skipped
     * with a warning.
     */
    private void modifyComponentIdInWebXml(XmlFile file, List<BaseProject> changedProjects, boolean isAdded) {
        XmlTagValue componentParamValue = applicationContextService.getContextParamTagValue(file, "appComponents");

        if (componentParamValue == null) {
            log.warn("appComponents context-param is missing in: " + file.getName());
            return;
        }

        String currentValue = componentParamValue.getText();

        String newValue = getNewAppComponentsValue(currentValue, changedProjects, isAdded);

        componentParamValue.setText(newValue);
    }

    /**
     * Splits the current value on single whitespace characters, dropping empty pieces. A
     * LinkedHashSet then keeps the order and drops duplicates. Worked example: "com.a com.b" with
     * com.c added gives "com.a com.b com.c", and with com.a removed gives "com.b". Newlines or
     * repeated spaces in the original collapse to single spaces.
     */
    @NotNull
    private String getNewAppComponentsValue(String currentValue, List<BaseProject> changedComponents, boolean isAdded) {
        @SuppressWarnings("UnstableApiUsage")
                Set<String> components = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(currentValue)) {
            components.addAll(Splitter.on(Pattern.compile("\\s"))
                    .omitEmptyStrings()
                    .splitToList(currentValue));
        }

        List<String> changedComponentsIds = changedComponents.stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toList());

        if (isAdded) {
            components.addAll(changedComponentsIds);
        } else {
            components.removeAll(changedComponentsIds);
        }

        return Joiner.on(' ').join(components);
    }

    /**
     * Only a parameterless getDefaultAppComponents with a body, declared in this class itself and
     * not in a superclass, is used. Its first top-level return statement must return the id
     * string. That string is unquoted, recomputed and replaced by a new double-quoted Java string
     * expression.
     */
    private void modifyComponentIdInAppClass(PsiClass pc, List<BaseProject> changedProjects, boolean isAdded) {
        PsiMethod[] methods = pc.findMethodsByName("getDefaultAppComponents", false);

        PsiMethod getDefaultAppComponentsMethod = Arrays.stream(methods)
                .filter(m -> m.getParameterList().isEmpty())
                .filter(m -> m.getBody() != null)
                .findFirst()
                .orElse(null);

        if (getDefaultAppComponentsMethod == null
                || getDefaultAppComponentsMethod.getBody() == null) {
            log.warn("getDefaultAppComponents method is missing in " + pc.getName());
            return;
        }

        PsiExpression stringPsi = StreamEx.of(getDefaultAppComponentsMethod.getBody().getStatements())
                .findFirst(PsiReturnStatement.class::isInstance)
                .map(psiStmt -> ((PsiReturnStatement) psiStmt).getReturnValue())
                .orElse(null);

        if (stringPsi == null) {
            log.warn("getDefaultAppComponents method return value is missing in " + pc.getName());
            return;
        }

        String currentValue = projectParseHelper.removeQuotes(stringPsi.getText());
        String newValue = "\"" + getNewAppComponentsValue(currentValue, changedProjects, isAdded) + "\"";

        PsiElementFactory elementFactory = PsiElementFactory.SERVICE.getInstance(project);

        stringPsi.replace(elementFactory.createExpressionFromText(newValue, stringPsi.getContext()));
    }

    /**
     * Returns false, with no edit, when either repository is null, the URL is unchanged, the
     * repositories block is missing, or no maven block declares the previous URL. currRepository
     * must be a CubaRepository, because it is cast for the credential update.
     */
    public boolean updateCubaRepository(GroovyFileImpl buildGradleFile, Repository prevRepository, Repository currRepository) {
        if (prevRepository == null || currRepository == null) {
            return false;
        }

        String newUrl = currRepository.getUrl();
        String prevUrl = prevRepository.getUrl();

        if (Objects.equals(prevUrl, newUrl)) {
            return false;
        }

        GrClosableBlock reposClosableBlock = ProjectParseHelper.getRepositoriesClosableBlock(buildGradleFile);

        if (reposClosableBlock == null) {
            log.warn("repositories block is not found");
            return false;
        }

        // find the maven block declaring the previous repository URL
        GroovyPsiElement mavenRepoUrlValue = null;
        GrMethodCallExpression mavenRepoMethodCall = null;
        // URLs are compared after removeQuotes, so 'u' and "u" both match u, and the first maven
        // block declaring the previous URL wins.
        for (GrMethodCallExpression mavenRepoCallExpr : ProjectParseHelper.getMethodsCalls(reposClosableBlock, "maven", true)) {
            GrClosableBlock mavenRepoClosableBlock = mavenRepoCallExpr.getClosureArguments()[0];

            GroovyPsiElement psiValue = ProjectParseHelper.getMavenRepoUrlValue(mavenRepoClosableBlock);

            if (psiValue == null) {
                continue;
            }

            String value = ProjectParseHelper.removeQuotes(psiValue.getText());

            if (Objects.equals(prevUrl, value)) {
                mavenRepoUrlValue = psiValue;
                mavenRepoMethodCall = mavenRepoCallExpr;
                break;
            }
        }
        if (mavenRepoUrlValue == null) {
            log.warn("Repository URL(" + prevUrl + ") is not found in build.gradle");
            return false;
        }

        // Switching to or from the first hard-coded main repository URL adds jcenter, or removes
        // the external repositories that go with it. Switching to or from the second URL adds or
        // removes its companion mirror.
        if ("https://dl.bintray.com/cuba-platform/main".equals(newUrl)) {
            addBintrayExternalRepositories(reposClosableBlock);
        } else if ("https://dl.bintray.com/cuba-platform/main".equals(prevUrl)) {
            removeBintrayExternalRepositories(reposClosableBlock);
        }

        if ("https://nexus.cuba-platform.cn/repository/cuba/".equals(newUrl)) {
            addCnExternalRepository(reposClosableBlock, mavenRepoMethodCall);
        } else if ("https://nexus.cuba-platform.cn/repository/cuba/".equals(prevUrl)) {
            removeCnExternalRepository(reposClosableBlock);
        }

        // add, update or remove credentials of the repository
        updateRepoCredentials((CubaRepository) currRepository, prevRepository, reposClosableBlock);

        // This runs after updateRepoCredentials, which finds the maven block by the previous URL.
        // Replacing the URL literal earlier would make that lookup fail and skip the credentials.
        mavenRepoUrlValue.replace(groovyPsiElementFactory.createLiteralFromValue(newUrl));

        // The premium repository is switched after the URL has been replaced. addPremiumRepository
        // then finds its anchor block under the new main URL.
        updatePremiumRepoUrl(newUrl, reposClosableBlock);

        // Reformats the parent of the edited maven call, which covers the added, removed and
        // rewritten repository blocks around it.
        codeStyleManager.reformat(mavenRepoMethodCall.getParent());
        return true;
    }

    /**
     * Adds a premium maven block only when none with that URL exists. The user property name
     * depends on which premium URL is used, while the password property is always premiumRepoPass.
     */
    private void addPremiumRepository(String premiumRepoUrl, String currRepositoryUrl, @NotNull GrClosableBlock reposClosableBlock) {
        GrMethodCallExpression premiumRepoMethodCall = ProjectParseHelper.getMavenRepoMethodCallByUrl(reposClosableBlock, premiumRepoUrl);

        if (premiumRepoMethodCall == null) {
            Map<String, Object> options = new HashMap<>();
            String premiumRepoUserProp;
            if ("https://cuba-platform.bintray.com/premium".equals(premiumRepoUrl)) {
                premiumRepoUserProp = "bintrayPremiumRepoUser";
            } else {
                premiumRepoUserProp = "premiumRepoUser";
            }

            options.put("Studio_PREMIUM_REPOSITORY_URL", premiumRepoUrl);
            options.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", premiumRepoUserProp);
            options.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");

            String premiumRepoDefinition = TemplateEngine.getInstance()
                    .processString(PREMIUM_REPO_MAVEN, options);

            GrExpression expression = groovyPsiElementFactory.createExpressionFromText(premiumRepoDefinition, reposClosableBlock);

            // The new block follows the main repository block. When the main URL is the second
            // hard-coded URL it follows that URL's companion mirror instead, giving the order
            // main, mirror, premium.
            String anchorRepoUrl;
            if ("https://nexus.cuba-platform.cn/repository/cuba/".equals(currRepositoryUrl)) {
                anchorRepoUrl = "https://maven.aliyun.com/repository/public";
            } else {
                anchorRepoUrl = currRepositoryUrl;
            }

            premiumRepoMethodCall = ProjectParseHelper.getMavenRepoMethodCallByUrl(reposClosableBlock, anchorRepoUrl);
            PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(2);

            // Two line terminators leave a blank line between the anchor block and the premium
            // block.
            newLineElem = reposClosableBlock.addAfter(newLineElem, premiumRepoMethodCall);

            codeStyleManager.reformat(reposClosableBlock.addAfter(expression, newLineElem));

        }
    }

    /**
     * Inserts the local maven block, with a blank line, after the block declaring the project's
     * current main repository URL. Duplicate checking is done by the public overload, not here.
     */
    private void addLocalRepository(String repoUrl, @NotNull GrClosableBlock reposClosableBlock) {
        Map<String, Object> options = new HashMap<>();

        options.put("Studio_LOCAL_REPOSITORY_URL", repoUrl);

        String repositoryDefinition = TemplateEngine.getInstance()
                .processString(LOCAL_REPO_MAVEN, options);

        GrExpression expression = groovyPsiElementFactory.createExpressionFromText(repositoryDefinition, reposClosableBlock);

        GrMethodCallExpression premiumRepoMethodCall = projectParseHelper.getMavenRepoMethodCallByUrl(reposClosableBlock,
                studioProject.getCubaRepositoryNN().getUrl());
        PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(2);

        newLineElem = reposClosableBlock.addAfter(newLineElem, premiumRepoMethodCall);

        codeStyleManager.reformat(reposClosableBlock.addAfter(expression, newLineElem));
    }

    private void removePremiumRepository(String premiumRepoUrl, @NotNull GrClosableBlock reposClosableBlock) {
        GrMethodCallExpression premiumRepoMethodCall = ProjectParseHelper.getMavenRepoMethodCallByUrl(reposClosableBlock,
                premiumRepoUrl);

        if (premiumRepoMethodCall != null) {
            premiumRepoMethodCall.delete();
        }
    }

    /**
     * Chooses the pair of premium URLs from the current main URL. The premium URL that does not
     * belong with that main URL is replaced by the one that does. Nothing is added when the file
     * declares no premium repository, or already declares the matching one, and the method returns
     * true only when a replacement happened.
     */
    private boolean updatePremiumRepoUrl(@Nullable String currRepositoryUrl, @NotNull GrClosableBlock reposClosableBlock) {
        String prevPremiumUrl;
        String currPremiumUrl;
        if ("https://dl.bintray.com/cuba-platform/main".equals(currRepositoryUrl)) {
            prevPremiumUrl = "https://repo.cuba-platform.com/content/groups/premium";
            currPremiumUrl = "https://cuba-platform.bintray.com/premium";
        } else {
            prevPremiumUrl = "https://cuba-platform.bintray.com/premium";
            currPremiumUrl = "https://repo.cuba-platform.com/content/groups/premium";
        }

        if (ProjectParseHelper.getMavenRepoMethodCallByUrl(reposClosableBlock, prevPremiumUrl) != null) {
            removePremiumRepository(prevPremiumUrl, reposClosableBlock);
            addPremiumRepository(currPremiumUrl, currRepositoryUrl, reposClosableBlock);
            return true;
        }

        return false;
    }

    /**
     * Works on the given file's repositories block and reformats the whole block only when the
     * premium repository was switched.
     */
    public boolean updatePremiumRepoUrl(@Nullable String currRepositoryUrl, @NotNull GroovyFileImpl buildGradleFile) {
        GrClosableBlock reposClosableBlock = ProjectParseHelper.getRepositoriesClosableBlock(buildGradleFile);

        if (reposClosableBlock == null) {
            log.warn("repositories block is not found");
            return false;
        }

        if (updatePremiumRepoUrl(currRepositoryUrl, reposClosableBlock)) {
            codeStyleManager.reformat(reposClosableBlock);
            return true;
        }

        return false;
    }

    /**
     * Reads the live build.gradle, not a copy, so callers edit the project's PSI directly.
     */
    private Optional<GrClosableBlock> getReposClosableBlock() {
        return Optional.ofNullable(projectFiles.getBuildGradle())
                .map(ProjectParseHelper::getRepositoriesClosableBlock);
    }

    /**
     * Does nothing when the repository is already declared, or when the project has no base path.
     * Otherwise it adds a maven block with the path relative to the project directory. Worked
     * example: base /work/p and repository /work/p/libs/repo give "libs/repo", while /opt/repo
     * gives "../../opt/repo".
     */
    public void addLocalRepository(@NotNull Path repoPath) {
        Optional<GrClosableBlock> reposClosableBlockOpt = getReposClosableBlock();
        if (!reposClosableBlockOpt.isPresent()) {
            log.warn("repositories block is not found");
            return;
        }
        GrClosableBlock reposClosableBlock = reposClosableBlockOpt.get();
        if (isDeclaredRepo(repoPath, reposClosableBlock)) {
            return;
        }
        String projectDir = project.getBasePath();
        if (projectDir == null) {
            log.warn("Could not get project's base path");
            return;
        }
        Path projectDirPath = Paths.get(projectDir);
        Path relativeRepoPath = projectDirPath.relativize(repoPath);
        addLocalRepository(relativeRepoPath.toString(), reposClosableBlock);
    }

    /**
     * Resolves each declared maven URL to a local path and compares it with the given path using
     * Files.isSameFile. Equal paths match at once. Otherwise both must exist, since an IOException
     * counts as no match.
     */
    private boolean isDeclaredRepo(Path repoPath, GrClosableBlock reposClosableBlock) {
        return Arrays.stream(ProjectParseHelper.getMethodsCalls(reposClosableBlock, "maven", true))
                .map(mavenRepoCallExpr ->
                        ProjectParseHelper.getMavenRepoUrlValue(mavenRepoCallExpr.getClosureArguments()[0])
                )
                .filter(Objects::nonNull)
                .map(PsiElement::getText)
                .map(ProjectParseHelper::removeQuotes)
                .map(this::getLocalRepoPath)
                .filter(Objects::nonNull)
                .anyMatch(declaredRepositoryPath -> {
                    try {
                        return Files.isSameFile(declaredRepositoryPath, repoPath);
                    } catch (IOException e) {
                        return false;
                    }
                });
    }

    /**
     * "file" URLs become paths, and URLs with any other protocol give null. Text that is not a
     * URL, such as "libs/repo" or an absolute path, is taken as a file path, and a relative one is
     * resolved against the project base directory. Malformed file URIs also give null.
     */
    @Nullable
    private Path getLocalRepoPath(String url) {
        try {
            URL parsedUrl = new URL(url);
            if (!parsedUrl.getProtocol().equals("file")) {
                return null;
            }
            return Paths.get(parsedUrl.toURI());
        } catch (MalformedURLException mue) {
            Path path = Paths.get(url);
            if (path.isAbsolute()) {
                return path;
            }
            String projectDir = project.getBasePath();
            if (projectDir != null) {
                return Paths.get(projectDir, url);
            } else {
                return null;
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Deletes mavenCentral(), jcenter() and the add-ons maven block when each is present. Blocks
     * that are already missing are skipped without a warning.
     */
    private void removeBintrayExternalRepositories(@NotNull GrClosableBlock reposClosableBlock) {
        GrMethodCallExpression mavenCentralMethodCall = ProjectParseHelper.getMethodCall(reposClosableBlock,
                "mavenCentral", false);
        if (mavenCentralMethodCall != null) {
            mavenCentralMethodCall.delete();
        }

        GrMethodCallExpression jcenterMethodCall = ProjectParseHelper.getMethodCall(reposClosableBlock,
                "jcenter", false);
        if (jcenterMethodCall != null) {
            jcenterMethodCall.delete();
        }

        GrMethodCallExpression vaadinAddonsMethodCall = ProjectParseHelper.getMavenRepoMethodCallByUrl(reposClosableBlock,
                "http://maven.vaadin.com/vaadin-addons");
        if (vaadinAddonsMethodCall != null) {
            vaadinAddonsMethodCall.delete();
        }
    }

    /**
     * Only jcenter() is added, and only when absent. It goes before the block's closing brace and
     * is followed by a line terminator, so the brace stays on its own line.
     */
    private void addBintrayExternalRepositories(@NotNull GrClosableBlock reposClosableBlock) {
        GrMethodCallExpression jcenterMethodCall = ProjectParseHelper.getMethodCall(reposClosableBlock,
                "jcenter", false);
        if (jcenterMethodCall == null) {
            PsiElement lastRBrace = reposClosableBlock.getRBrace();

            GrExpression jcenterExpr = groovyPsiElementFactory.createExpressionFromText("jcenter()");

            PsiElement addedJcenterExpr = reposClosableBlock.addBefore(jcenterExpr, lastRBrace);
            // need to reformat since jcenterExpr can be positioned incorrectly
            addedJcenterExpr = codeStyleManager.reformat(addedJcenterExpr);

            PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(1);

            newLineElem = reposClosableBlock.addAfter(newLineElem, addedJcenterExpr);
            codeStyleManager.reformat(newLineElem);
        }
    }

    private void removeCnExternalRepository(@NotNull GrClosableBlock reposClosableBlock) {
        GrMethodCallExpression aliyunMethodCall = ProjectParseHelper.getMavenRepoMethodCallByUrl(reposClosableBlock,
                "https://maven.aliyun.com/repository/public");
        if (aliyunMethodCall != null) {
            aliyunMethodCall.delete();
        }
    }

    /**
     * The mirror block is added only when absent. It goes right after the main repository block
     * with a blank line between them, and a line terminator is added after it.
     */
    private void addCnExternalRepository(@NotNull GrClosableBlock reposClosableBlock, GrMethodCallExpression mavenRepoMethodCall) {
        GrMethodCallExpression aliyunMethodCall =
                ProjectParseHelper.getMavenRepoMethodCallByUrl(reposClosableBlock, "https://maven.aliyun.com/repository/public");
        if (aliyunMethodCall == null) {
            PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(2);

            // add repo after the main maven repo
            newLineElem = reposClosableBlock.addAfter(newLineElem, mavenRepoMethodCall);

            String aliyunRepoDefinition =
                    "        maven {\n" +
                    "            url 'https://maven.aliyun.com/repository/public'\n" +
                    "        }\n";

            GrExpression expression = groovyPsiElementFactory.createExpressionFromText(aliyunRepoDefinition);
            PsiElement addedExpression = reposClosableBlock.addAfter(expression, newLineElem);

            // need to reformat since the added repository can be positioned incorrectly
            addedExpression = codeStyleManager.reformat(addedExpression);

            newLineElem = groovyPsiElementFactory.createLineTerminator(1);

            newLineElem = reposClosableBlock.addAfter(newLineElem, addedExpression);
            codeStyleManager.reformat(newLineElem);
        }
    }

    /**
     * Finds the maven block by the previous URL, so it must run before that URL is replaced. A
     * blank user or password deletes the credentials block and clears the stored presentation.
     * Otherwise a block is added, or the existing username and password arguments are rewritten.
     * Both use the fixed root-project properties repoUser and repoPass, with the value or stored
     * expression as fallback.
     */
    private void updateRepoCredentials(CubaRepository currRepository, Repository prevRepository, GrClosableBlock reposClosableBlock) {

        GrMethodCallExpression prevRepositoryCallExpr = ProjectParseHelper.getMavenRepoMethodCallByUrl(reposClosableBlock, prevRepository.getUrl());
        if (prevRepositoryCallExpr == null) {
            return;
        }

        GrClosableBlock repositoryConfigClosableBlock = prevRepositoryCallExpr.getClosureArguments()[0];

        GrMethodCallExpression credentialsExpr = ProjectParseHelper.getMethodCall(repositoryConfigClosableBlock, "credentials", true);

        if (StringUtils.isBlank(currRepository.getUser()) || StringUtils.isBlank(currRepository.getPassword())) {
            if (credentialsExpr == null) {
                return;
            }
            credentialsExpr.delete();
            currRepository.setPresentationCredentials(null);
            return;
        }

        if (credentialsExpr == null) {
            //need to add credentials block
            com.intellij.openapi.util.Pair<String, String> varNamePair = currRepository.getPresentationCredentials();
            // The stored presentation holds the expression text last written, which is reused so
            // an expression is not turned into a literal. Plain values become single-quoted
            // literals. Example: user u gives username(rootProject.hasProperty('repoUser') ?
            // rootProject['repoUser'] : 'u').
            String username = varNamePair == null ? AbstractTaskWriter.singleQuoted(currRepository.getUser()) : varNamePair.first;
            String password = varNamePair == null ? AbstractTaskWriter.singleQuoted(currRepository.getPassword()) : varNamePair.second;

            String credentialsText = "credentials {\n" +
                    "   username(rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : %2$s)\n" +
                    "   password(rootProject.hasProperty('%3$s') ? rootProject['%3$s'] : %4$s)\n" +
                    "}";

            PsiElement firstRBrace = repositoryConfigClosableBlock.getRBrace();

            // Worked example: user u and password p, with no stored presentation, give
            // username(rootProject.hasProperty('repoUser') ? rootProject['repoUser'] : 'u') and
            // the same pattern with repoPass for the password.
            credentialsText = String.format(credentialsText, "repoUser", username,
                    "repoPass", password);
            GrExpression credentialsExpression = groovyPsiElementFactory.createExpressionFromText(credentialsText, repositoryConfigClosableBlock);
            PsiElement addedCredentialsExpression = repositoryConfigClosableBlock.addBefore(credentialsExpression, firstRBrace);

            PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(1);
            repositoryConfigClosableBlock.addAfter(newLineElem, addedCredentialsExpression);

            // The pair written is stored on the repository, so later edits reuse the same
            // expression text instead of rebuilding a literal.
            currRepository.setPresentationCredentials(new com.intellij.openapi.util.Pair<>(username, password));
        } else {
            // must update credentials block

            GroovyPsiElement prevUser = ProjectParseHelper.getMavenCredentialsParam(credentialsExpr.getClosureArguments()[0], "username");
            GroovyPsiElement prevPass = ProjectParseHelper.getMavenCredentialsParam(credentialsExpr.getClosureArguments()[0], "password");
            // An existing credentials block without both a username and a password call is left as
            // it is.
            if (prevUser == null || prevPass == null) {
                return;
            }

            // When a presentation pair is stored it is written instead of the model's user and
            // password values.
            com.intellij.openapi.util.Pair<String, String> prevCredentialsVar = currRepository.getPresentationCredentials();
            String username = prevCredentialsVar != null ? prevCredentialsVar.first : AbstractTaskWriter.singleQuoted(currRepository.getUser());
            String password = prevCredentialsVar != null ? prevCredentialsVar.second : AbstractTaskWriter.singleQuoted(currRepository.getPassword());

            currRepository.setPresentationCredentials(StringUtils.isBlank(username) ? null : new com.intellij.openapi.util.Pair<>(username, password));

            String username_text = "rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : %2$s";
            GrExpression userExpression = groovyPsiElementFactory.createExpressionFromText(String.format(username_text,  "repoUser", username));

            String password_text = "rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : %2$s";
            GrExpression passwordExpression = groovyPsiElementFactory.createExpressionFromText(String.format(password_text,  "repoPass", password));

            prevUser.replace(userExpression);
            prevPass.replace(passwordExpression);
        }
    }

    /**
     * Brings the file's repositories into line with the model's list by position. Existing entries
     * are parsed into keys, the wanted PSI for each repository is computed, and then slot i in the
     * file is replaced, filled or deleted to match model entry i. Worked example: file [A, B] and
     * model [B, C] give slot 0 = B's copy and slot 1 = C's generated block. File [A, B, C] with
     * model [A] keeps A and deletes B and C.
     */
    private void updateAdditionalRepositories(GroovyFileImpl buildGradle, Changes changes) {

        List<Repository> repositories = changes.getCurr("repositories");

        GrClosableBlock reposClosableBlock = ProjectParseHelper.getRepositoriesClosableBlock(buildGradle);

        if (reposClosableBlock == null) {
            log.warn("repositories block is not found");
            return;
        }

        // A LinkedHashMap keeps file order, which the positional loop below depends on. Because
        // RepositoryKey uses identity, two equal repositories in the file stay separate entries.
        Map<RepositoryKey, GrMethodCallExpression> repositoriesMap = new LinkedHashMap<>();

        BiConsumer<Repository, GrMethodCallExpression> repositoryPsiCallback =
                (repository, expression) ->
                        repositoriesMap.put(new RepositoryKey(repository), expression);
        ProjectParseHelper.processRepositories(reposClosableBlock, repositoryPsiCallback);

        List<RepositoryKey> repositoriesToAdd = getRepositoriesToAdd(repositories, repositoriesMap.keySet());
        List<RepositoryKey> repositoriesToRemove = getRepositoriesToRemove(repositories, repositoriesMap.keySet());

        Map<RepositoryKey, PsiElement> expectedConfig = new HashMap<>();
        for (Map.Entry<RepositoryKey, GrMethodCallExpression> entry : repositoriesMap.entrySet()) {
            // Copies are stored because the loop replaces and deletes the original elements. A
            // copy stays usable as a replacement even after its source element has been
            // overwritten.
            expectedConfig.put(entry.getKey(), entry.getValue().copy());
        }

        for (RepositoryKey repositoryToAdd : repositoriesToAdd) {
            String repositorySource = generateAdditionalRepositorySource(repositoryToAdd.repository);
            expectedConfig.put(repositoryToAdd, groovyPsiElementFactory.createExpressionFromText(repositorySource));
        }

        for (RepositoryKey repositoryToRemove : repositoriesToRemove) {
            expectedConfig.remove(repositoryToRemove);
        }

        List<GrMethodCallExpression> existingRepositories = new ArrayList<>(repositoriesMap.values());

        // The loop runs over the longer of the two lists, so extra file entries are deleted and
        // extra model entries are appended.
        int reposCount = Math.max(existingRepositories.size(), repositories.size());

        for (int i = 0; i < reposCount; i++) {
            GrMethodCallExpression currPsiRepository = i < existingRepositories.size() ? existingRepositories.get(i) : null;
            PsiElement repositoryMethodCall = null;

            if (i < repositories.size()) {
                Repository currModelRepository = repositories.get(i);
                // Finds the first wanted block whose repository matches model entry i under
                // isSameRepository. If none matches, the slot is treated as having no model entry.
                Optional<PsiElement> value = StreamEx
                        .ofValues(expectedConfig, key -> isSameRepository(currModelRepository, key.repository))
                        .findFirst();
                repositoryMethodCall = value.orElse(null);
            }

            if (currPsiRepository != null && repositoryMethodCall != null) {
                // replace returns the inserted element, which is the one reformatted.
                repositoryMethodCall = currPsiRepository.replace(repositoryMethodCall);
                codeStyleManager.reformat(repositoryMethodCall);
            } else if (currPsiRepository == null && repositoryMethodCall != null) {
                //repository has been added
                reposClosableBlock.addBefore(repositoryMethodCall, reposClosableBlock.getRBrace());
            } else if (currPsiRepository != null) {
                //repository has been deleted
                currPsiRepository.delete();
            }
        }

        codeStyleManager.reformat(reposClosableBlock);
    }

    /**
     * Keeps the model repositories that match no existing one. Read-only repositories are dropped
     * inside the loop over existing keys, so when the file declares no repositories they stay in
     * the list to add.
     */
    private List<RepositoryKey> getRepositoriesToAdd(Collection<Repository> repositories, Collection<RepositoryKey> existingRepositoriesKeys) {
        List<RepositoryKey> repositoriesKeysToAdd = StreamEx.of(repositories)
                .map(RepositoryKey::new)
                .collect(Collectors.toList());

        for (RepositoryKey key : existingRepositoriesKeys) {
            repositoriesKeysToAdd.removeIf(repositoryKey ->
                    isSameRepository(repositoryKey.repository, key.repository)
                            || repositoryKey.repository.isReadOnly());
        }

        return repositoriesKeysToAdd;
    }

    /**
     * Starts from every existing key and removes one key for each model repository that matches.
     * The break means a model repository cancels at most one file entry. Worked example: a file
     * with two matching copies of A and a model with one A leaves the second copy to be removed.
     */
    private List<RepositoryKey> getRepositoriesToRemove(Collection<Repository> repositories, Collection<RepositoryKey> existingRepositoriesKeys) {
        List<RepositoryKey> repositoriesToRemoveKeys = new ArrayList<>(existingRepositoriesKeys);

        for (Repository repository : repositories) {
            for (RepositoryKey key : existingRepositoriesKeys) {
                if (isSameRepository(key.repository, repository)) {
                    repositoriesToRemoveKeys.remove(key);
                    break;
                }
            }
        }

        return repositoriesToRemoveKeys;
    }

    /**
     * Repositories are the same when they are equal, or when their URLs match and their user and
     * password are equal with null read as empty. The "<NON_LITERAL_EXPRESSION>" value on either
     * side matches any user or password. Worked example: same URL, user null and user "" count as
     * the same.
     */
    private boolean isSameRepository(@NotNull Repository pr, @NotNull Repository r) {
        if (pr.equals(r)) {
            return true;
        }
        if (isSameRepositoryURL(pr, r)) {
            boolean credentialsLoginTheSame = Strings.nullToEmpty(pr.getUser()).equals(Strings.nullToEmpty(r.getUser()))
                    || "<NON_LITERAL_EXPRESSION>".equals(pr.getUser())
                    || "<NON_LITERAL_EXPRESSION>".equals(r.getUser());

            boolean credentialsPassTheSame = Strings.nullToEmpty(pr.getPassword()).equals(Strings.nullToEmpty(r.getPassword()))
                    || "<NON_LITERAL_EXPRESSION>".equals(pr.getPassword())
                    || "<NON_LITERAL_EXPRESSION>".equals(r.getPassword());
            return credentialsLoginTheSame && credentialsPassTheSame;
        }
        return false;
    }

    /**
     * Equal URL strings match at once. Otherwise both are resolved to canonical local paths, so a
     * relative path and a file URI naming the same directory match. Any failure while resolving
     * counts as no match.
     */
    private boolean isSameRepositoryURL(@NotNull Repository pr, @NotNull Repository r) {
        if (Objects.equals(pr.getUrl(), r.getUrl())) {
            return true;
        }
        try {
            String prFullUrl = tryResolvePathByURL(pr.getUrl());
            String rFullUrl = tryResolvePathByURL(r.getUrl());
            return prFullUrl != null && prFullUrl.equals(rFullUrl);
        } catch (Exception ignored) {

        }
        return false;
    }

    @Nullable
    @SneakyThrows
    private String tryResolvePathByURL(String url) {
        Path path = null;
        URI uri = URI.create(url);
        if ("file".equals(uri.getScheme())) {
            path = Paths.get(uri);
        } else if (uri.getScheme() == null) {
            path = Paths.get(url);
        }
        if (path != null && !path.isAbsolute()) {
            path = Paths.get(Objects.requireNonNull(project.getBasePath()), path.toString());
        }
        return path != null ? path.toFile().getCanonicalPath() : null;
    }


    /**
     * Two elements match when they are the same instance, PSI-equivalent, or have the same text
     * after removing all whitespace. Two nulls match, and one null alone does not.
     */
    private boolean isSameRepositoryExpression(@Nullable PsiElement expr, @Nullable PsiElement rExpr) {
        if (expr != rExpr
                && !psiManager.areElementsEquivalent(expr, rExpr)
                && (expr == null || rExpr == null || !StringUtils.deleteWhitespace(expr.getText()).equals(StringUtils.deleteWhitespace(rExpr.getText())))) {
            return false;
        }
        return true;
    }

    /**
     * Opens its own write command. It requires a web-toolkit module and a widget-set descriptor
     * with a root tag. It only adds an inherits tag for each expected widget set that is missing
     * and never removes tags. The descriptor must not repeat an inherits name, because
     * Collectors.toMap rejects duplicate keys.
     */
    public void checkWidgetSetInheritance() {
        WriteCommandAction.runWriteCommandAction(project, "Check Widget Set Inheritance", null, () -> {
            if (cubaModuleManager.getModuleMain(CubaModule.WEB_TOOLKIT) == null) {
                return;
            }
            XmlFile wsFile = getWidgetSetDescriptorFile();
            if (wsFile == null) {
                return;
            }
            XmlTag wsTag = wsFile.getRootTag();
            if (wsTag == null) {
                return;
            }
            List<String> expectedModuleTags = getActualWidgetSets();
            Map<String, XmlTag> currentModuleTags = Arrays.stream(wsTag.findSubTags("inherits"))
                    .collect(Collectors.toMap(tag -> tag.getAttributeValue("name"), tag -> tag));
            List<String> missingModuleTags = new ArrayList<>(expectedModuleTags);
            missingModuleTags.removeAll(currentModuleTags.keySet());
            for (String missingTag : missingModuleTags) {
                XmlTag newTag = XmlElementFactory.getInstance(project)
                        .createTagFromText("<inherits name=\"" + missingTag + "\"/>");
                wsTag.addSubTag(newTag, false);
            }
        }, new PsiFile[0]);
    }

    /**
     * Has no write command of its own and is called from the project-change command. Only inherits
     * tags whose name is a widget set of a removed component are deleted.
     */
    public void removeAppComponentsWidgetSets(Collection<BaseProject> appComponentsToDel) {
        if (cubaModuleManager.getModuleMain(CubaModule.WEB_TOOLKIT) == null) {
            return;
        }
        XmlFile wsFile = getWidgetSetDescriptorFile();
        if (wsFile == null) {
            return;
        }
        XmlTag wsTag = wsFile.getRootTag();
        if (wsTag == null) {
            return;
        }
        List<String> appComponentsWidgetSets = getBaseProjectsWidgetSets(appComponentsToDel);
        if (appComponentsWidgetSets.isEmpty()) {
            return;
        }

        Map<String, XmlTag> currentModuleTags = Arrays.stream(wsTag.findSubTags("inherits"))
                .collect(Collectors.toMap(tag -> tag.getAttributeValue("name"), tag -> tag));

        for (Map.Entry<String, XmlTag> entry : currentModuleTags.entrySet()) {
            if (appComponentsWidgetSets.contains(entry.getKey())) {
                entry.getValue().delete();
            }
        }
    }

    @NotNull
    public List<String> getActualWidgetSets() {
        // The main platform project comes first, followed by every base project. The LinkedHashSet
        // keeps that order and skips a project that appears twice.
        LinkedHashSet<BaseProject> projects = new LinkedHashSet<>();
        projects.add(studioProject.getCubaProject());
        projects.addAll(studioProject.allBaseProjects());

        return getBaseProjectsWidgetSets(projects);
    }

    /**
     * Each project contributes its web-scope cuba.web.widgetSet value. Projects without one are
     * skipped.
     */
    @NotNull
    private List<String> getBaseProjectsWidgetSets(Collection<BaseProject> projects) {
        return projects.stream()
                .map(baseProject -> baseProject.getProperty(BaseProject.PropertyScope.WEB, "cuba.web.widgetSet"))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Converts the web module's widget-set class name into a descriptor path and searches the
     * web-toolkit module's production scope. Worked example: "com.x.web.toolkit.ui.AppWidgetSet"
     * gives "com/x/web/toolkit/ui/AppWidgetSet.gwt.xml". It returns null without a web-toolkit
     * module or widget-set property.
     */
    @Nullable
    public XmlFile getWidgetSetDescriptorFile() {
        Module webToolkit = cubaModuleManager.getModuleMain(CubaModule.WEB_TOOLKIT);
        if (webToolkit == null) {
            return null;
        }
        GlobalSearchScope webToolkitScope = webToolkit.getModuleScope().intersectWith(GlobalSearchScopesCore.projectProductionScope(project));
        String widgetsetPath = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.widgetSet");
        if (widgetsetPath == null) {
            return null;
        }
        String widgetsetFilePath = widgetsetPath.replace('.', '/') + ".gwt.xml";
        return searchHelper.findFile(widgetsetFilePath, XmlFile.class, webToolkitScope);
    }


    /**
     * The add flag drives every step both ways: true inserts and false removes the module
     * variable, its configure-list entries, its configure block and the restart dependency. All
     * steps edit the live build.gradle.
     */
    public void addCoreModuleToBuildGradle(boolean add) {
        GroovyFileImpl bg = projectFiles.getBuildGradle();
        if (bg == null) {
            log.warn("build.gradle file not found");
            return;
        }

        insertModuleDefinition(bg, CubaModule.CORE.getModuleName(), add);

        insertModuleVarToConfigureAll(bg, CubaModule.CORE.getModuleName(), add);

        insertModuleVarToConfigureGroovyPlugin(bg, CubaModule.CORE.getModuleName(), add);

        insertConfigureModuleNode(bg, CubaModule.CORE.getModuleName(), add);

        insertDeployModuleToRestartTask(bg, CubaModule.CORE.getModuleName(), add);
    }

    /**
     * Besides the common steps, an existing web or desktop module switches its compile dependency
     * between global and gui. The web module's deploy task also gains or loses the gui jar.
     */
    public void addGuiModuleToBuildGradle(boolean add) {
        GroovyFileImpl bg = projectFiles.getBuildGradle();
        if (bg == null) {
            log.warn("build.gradle file not found");
            return;
        }

        insertModuleDefinition(bg, CubaModule.GUI.getModuleName(), add);

        insertModuleVarToConfigureAll(bg, CubaModule.GUI.getModuleName(), add);

        insertModuleVarToConfigureGroovyPlugin(bg, CubaModule.GUI.getModuleName(), add);

        insertConfigureModuleNode(bg, CubaModule.GUI.getModuleName(), add);

        if (cubaModuleManager.getModuleRoot(CubaModule.WEB) != null) {
            updateModuleDependsOnGui(bg, CubaModule.WEB.getModuleName(), add);

            updateWebDeployTask(bg, add);
        }

        if (cubaModuleManager.getModuleRoot(CubaModule.DESKTOP) != null) {
            updateModuleDependsOnGui(bg, CubaModule.DESKTOP.getModuleName(), add);
        }
    }

    /**
     * The web module additionally gets, or loses, a dependsOn on its cleanConf task in the
     * undeploy task.
     */
    public void addWebModuleToBuildGradle(boolean add) {
        GroovyFileImpl bg = projectFiles.getBuildGradle();
        if (bg == null) {
            log.warn("build.gradle file not found");
            return;
        }

        insertModuleDefinition(bg, CubaModule.WEB.getModuleName(), add);

        insertModuleVarToConfigureAll(bg, CubaModule.WEB.getModuleName(), add);

        insertModuleVarToConfigureGroovyPlugin(bg, CubaModule.WEB.getModuleName(), add);

        insertConfigureModuleNode(bg, CubaModule.WEB.getModuleName(), add);

        insertDeployModuleToRestartTask(bg, CubaModule.WEB.getModuleName(), add);

        insertWebCleanConfToUndeployTask(bg, add);
    }

    /**
     * addModule controls whether the module definition and configure block are touched, and
     * addThemeSupport decides whether they are added or removed. Theme tasks are only ever added,
     * never removed.
     */
    public void addWebThemesToBuildGradle(boolean addThemeSupport, boolean addModule) {
        GroovyFileImpl bg = projectFiles.getBuildGradle();
        if (bg == null) {
            log.warn("build.gradle file not found");
            return;
        }

        if (addModule) {
            insertModuleDefinition(bg, CubaModule.WEB_THEMES.getModuleName(), addThemeSupport);
            insertConfigureModuleNode(bg, CubaModule.WEB_THEMES.getModuleName(), addThemeSupport);
        }

        if (addThemeSupport) {
            addBuildGradleThemeSupport(bg);
        }
    }

    /**
     * Undeploying a desktop module deletes the webapps entry named with the webstart suffix.
     */
    public void addDesktopModuleToBuildGradle(boolean add) {
        GroovyFileImpl bg = projectFiles.getBuildGradle();
        if (bg == null) {
            log.warn("build.gradle file not found");
            return;
        }

        insertModuleDefinition(bg, CubaModule.DESKTOP.getModuleName(), add);

        insertModuleVarToConfigureAll(bg, CubaModule.DESKTOP.getModuleName(), add);

        insertModuleVarToConfigureGroovyPlugin(bg, CubaModule.DESKTOP.getModuleName(), add);

        insertConfigureModuleNode(bg, CubaModule.DESKTOP.getModuleName(), add);

        insertEntryToUndeployTask(bg, "webstart", add);
    }

    /**
     * The portal adds both an undeploy delete entry and a restart dependency on its deploy task.
     */
    public void addPortalModuleToBuildGradle(boolean add) {
        GroovyFileImpl bg = projectFiles.getBuildGradle();
        if (bg == null) {
            log.warn("build.gradle file not found");
            return;
        }

        insertModuleDefinition(bg, CubaModule.PORTAL.getModuleName(), add);

        insertModuleVarToConfigureAll(bg, CubaModule.PORTAL.getModuleName(), add);

        insertModuleVarToConfigureGroovyPlugin(bg, CubaModule.PORTAL.getModuleName(), add);

        insertConfigureModuleNode(bg, CubaModule.PORTAL.getModuleName(), add);

        insertEntryToUndeployTask(bg, CubaModule.PORTAL.getModuleName(), add);
        insertDeployModuleToRestartTask(bg, CubaModule.PORTAL.getModuleName(), add);
    }

    /**
     * Web toolkit is not added to the Groovy configure list. It also adds, or removes, the jar
     * block in the web module that packages the client toolkit sources.
     */
    public void addWebToolkitModuleToBuildGradle(boolean add) {
        GroovyFileImpl bg = projectFiles.getBuildGradle();
        if (bg == null) {
            log.warn("build.gradle file not found");
            return;
        }

        insertModuleDefinition(bg, CubaModule.WEB_TOOLKIT.getModuleName(), add);

        insertModuleVarToConfigureAll(bg, CubaModule.WEB_TOOLKIT.getModuleName(), add);

        insertConfigureModuleNode(bg, CubaModule.WEB_TOOLKIT.getModuleName(), add);

        insertDeployModuleToRestartTask(bg, CubaModule.WEB_TOOLKIT.getModuleName(), add);

        addJarTaskAfterWebModuleDependenciesNode(bg, add);
    }

    /**
     * The front module gets only its definition, configure block and undeploy entry.
     */
    public void addFrontModuleToBuildGradle(boolean add) {
        GroovyFileImpl bg = projectFiles.getBuildGradle();
        if (bg == null) {
            log.warn("build.gradle file not found");
            return;
        }

        insertModuleDefinition(bg, CubaModule.FRONT.getModuleName(), add);

        insertConfigureModuleNode(bg, CubaModule.FRONT.getModuleName(), add);

        insertEntryToUndeployTask(bg, "front", add);
    }

    /**
     * Opens its own write command and appends a template to the front module's configure closure.
     * Failures are reported as a notification and a debug log entry.
     */
    public void setupFrontModuleBuildScript(Boolean isBowerIndependent, boolean downloadNode) {
        WriteCommandAction.runWriteCommandAction(project, "Update build script", null, () -> {
            try {
                GroovyFileImpl bg = projectFiles.getBuildGradle();
                if (bg == null) {
                    log.warn("build.gradle file not found");
                    return;
                }

                String moduleVariableName = getModuleVariableName(CubaModule.FRONT.getModuleName());

                Map<String, Object> binding = projectGenerationBindingHelper.createBinding(project, studioProject);

                binding.put("downloadNode", downloadNode);

                String buildScriptPart;
                // Boolean.FALSE selects the configureBowerIndependentFrontendClient template, and
                // both TRUE and null select the configureBowerDependentFrontendClient template.
                if (Boolean.FALSE.equals(isBowerIndependent)) {
                    buildScriptPart = templateEngine.processFile("pm/newModule/configureBowerIndependentFrontendClient.gradle", binding);
                } else {
                    buildScriptPart = templateEngine.processFile("pm/newModule/configureBowerDependentFrontendClient.gradle", binding);
                }

                GrClosableBlock frontModuleClosableBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(bg, moduleVariableName);

                if (frontModuleClosableBlock == null) {
                    return;
                }

                GrMethodCallExpression namedArgsExpression = ProjectParseHelper.getParentOfType(frontModuleClosableBlock, GrMethodCallExpression.class);

                StringBuilder sb = new StringBuilder(frontModuleClosableBlock.getText());
                // Inserts the template before the last two characters of the closure text, which
                // is meant to be before a final newline and closing brace. Worked example: "{\n
                // a\n}" becomes "{\n    a" + template + "\n}".
                sb.insert(sb.length() - 2, buildScriptPart);

                // The edited text is parsed as a new closure in the context of the enclosing call
                // and replaces the old closure as a whole.
                GrClosableBlock updateFrontModuleClosableBlock = groovyPsiElementFactory.createClosureFromText(sb.toString(), namedArgsExpression);
                frontModuleClosableBlock.replace(updateFrontModuleClosableBlock);
            } catch (Exception ex) {
                CubaNotificationsManager.showNotification("Error during front module generation. Try to remove and recreate module.",
                        NotificationType.WARNING, project);
                log.debug("Error during front module generation.", ex);
            }
        }, new PsiFile[0]);
    }

    /**
     * Edits the first top-level include call in settings.gradle and the projectDir line for the
     * module. Worked example: "portal" gives the include argument ":${modulePrefix}-portal" and
     * project(that).projectDir = new File(settingsDir, 'modules/portal').
     */
    public void addModuleToSettingsGradle(String moduleName, boolean add) {
        GroovyFileImpl settingsGradle = projectFiles.getSettingsGradle();
        if (settingsGradle == null) {
            log.warn("settings.gradle file not found");
            return;
        }
        GrArgumentList includeArguments = Arrays.stream(settingsGradle.findChildrenByClass(GrMethodCallExpression.class))
                .filter(el -> el.getFirstChild() != null)
                .filter(el -> (el.getFirstChild().getText().equals("include")))
                .map(GrMethodCall::getArgumentList)
                .findFirst()
                .orElse(null);

        if (includeArguments == null) {
            log.warn("Invalid settings.gradle file");
            return;
        }

        String includeModuleName = "\":${modulePrefix}-" + moduleName + "\"";
        if (add) {
            String linkedModuleName = moduleName;
            // The web-themes module maps to a nested directory, modules/web/themes.
            if (linkedModuleName.equals("web-themes")) {
                linkedModuleName = "web/themes";
            }
            GrExpression argExpression = groovyPsiElementFactory.createExpressionFromText(includeModuleName, includeArguments);
            includeArguments.addBefore(argExpression, includeArguments.getRightParen());

            String linkedModuleDefinition = "project(%s).projectDir = new File(settingsDir, 'modules/%s')";
            linkedModuleDefinition = String.format(linkedModuleDefinition, includeModuleName, linkedModuleName);

            GrExpression linkedModuleDefinitionExpression = groovyPsiElementFactory.createExpressionFromText(linkedModuleDefinition, settingsGradle);

            // The projectDir assignment is appended at the end of settings.gradle after a new
            // line.
            settingsGradle.add(groovyPsiElementFactory.createLineTerminator(1));
            settingsGradle.add(linkedModuleDefinitionExpression);
        } else {
            // Removal deletes the first include argument with exactly the same text and the first
            // top-level assignment whose left side contains it. Arguments that are quoted
            // differently are not matched.
            Arrays.stream(includeArguments.getAllArguments())
                    .filter(arg -> arg.getText().equals(includeModuleName))
                    .findFirst()
                    .ifPresent(PsiElement::delete);

            Arrays.stream(settingsGradle.findChildrenByClass(GrAssignmentExpression.class))
                    .filter(expr -> expr.getLValue().getText().contains(includeModuleName))
                    .findFirst()
                    .ifPresent(PsiElement::delete);
        }
    }

    /**
     * Adding places def <var> = project(":${modulePrefix}-<name>") after the last module
     * definition. It is skipped with a warning when the file has none. Removal deletes the first
     * top-level declaration of exactly that one variable.
     */
    private void insertModuleDefinition(GroovyFileImpl bg, String moduleName, boolean add) {
        String moduleVariableName = getModuleVariableName(moduleName);
        if (add) {
            List<GrVariableDeclaration> modulesDefinitionBlock = ProjectParseHelper.getModulesDefinitions(bg);

            if (modulesDefinitionBlock.isEmpty()) {
                log.warn("Invalid build.gradle file. No module definitions found");
                return;
            }

            GrVariableDeclaration lastDefinition = modulesDefinitionBlock.get(modulesDefinitionBlock.size() - 1);
            PsiElement newLineStatement = bg.addAfter(groovyPsiElementFactory.createLineTerminator(1), lastDefinition);

            String moduleDefinition = "def " + moduleVariableName + " = project(\":${modulePrefix}-" + moduleName + "\")";

            GrVariableDeclaration newModuleDefinition = groovyPsiElementFactory.createFieldDeclarationFromText(moduleDefinition);
            codeStyleManager.reformat(bg.addAfter(newModuleDefinition, newLineStatement));
        } else {
            GrVariableDeclaration moduleDefinitionBlock = Arrays.stream(bg.findChildrenByClass(GrVariableDeclaration.class))
                    .filter(varDef -> varDef.getVariables().length == 1)
                    .filter(varDef -> varDef.getVariables()[0].getName().equals(moduleVariableName))
                    .findFirst()
                    .orElse(null);
            if (moduleDefinitionBlock == null) {
                log.warn("Module definition not found: " + moduleVariableName);
                return;
            }
            moduleDefinitionBlock.delete();

        }
    }

    private void insertModuleVarToConfigureAll(GroovyFileImpl buildGradle, String moduleName, boolean add) {
        GrListOrMap configureAllModulesArguments = ProjectParseHelper.getConfigureAllModulesMethodArguments(buildGradle);

        if (configureAllModulesArguments != null) {
            insertModuleVarToConfigureNode(configureAllModulesArguments, moduleName, add);
        }
    }

    /**
     * Only projects with Groovy support have a groovy configure list to update.
     */
    private void insertModuleVarToConfigureGroovyPlugin(GroovyFileImpl buildGradle, String moduleName, boolean add) {
        if (!studioProject.isGroovySupport()) {
            return;
        }

        GrListOrMap configureGroovyModuleArguments = ProjectParseHelper.getConfigureExpressionWithPlugin(buildGradle, "groovy");

        if (configureGroovyModuleArguments != null) {
            insertModuleVarToConfigureNode(configureGroovyModuleArguments, moduleName, add);
        }
    }

    /**
     * Adding inserts the variable before the list's closing bracket and reformats the list.
     * Removal deletes the first entry whose text equals the variable name.
     */
    private void insertModuleVarToConfigureNode(GrListOrMap configureArguments, String moduleName, boolean add) {
        String moduleVariableName = getModuleVariableName(moduleName);

        if (add) {
            GrExpression varDef = groovyPsiElementFactory.createExpressionFromText(moduleVariableName, configureArguments);
            PsiElement lastRBrack = configureArguments.getRBrack();
            configureArguments.addBefore(varDef, lastRBrack);

            // need to reformat, because added element can be positioned incorrectly
            codeStyleManager.reformat(configureArguments);
        } else {
            //remove module from configure block
            Arrays.stream(configureArguments.getInitializers())
                    .filter(argExpr -> argExpr.getText().equals(moduleVariableName))
                    .findFirst()
                    .ifPresent(PsiElement::delete);
        }
    }

    /**
     * Adding renders the module's configure template and places it, after a blank line, after the
     * nearest existing configure block. The search starts at the module's own position in
     * MODULE_VARIABLES_ORDERED and moves to earlier ones. Removal deletes the parent call of the
     * module's configure closure.
     */
    private void insertConfigureModuleNode(GroovyFileImpl buildGradle, String moduleName, boolean add) {
        String moduleVariableName = getModuleVariableName(moduleName);

        if (add) {
            Map<String, Object> binding = projectGenerationBindingHelper.createBinding(project, studioProject);
            // Worked example: "web-toolkit" gives the template
            // pm/newModule/configureWebToolkitModule.gradle.
            String configureNode = templateEngine.processFile(getConfigureModuleTemplateName(moduleName), binding);
            GrExpression configureModuleExpression = groovyPsiElementFactory.createExpressionFromText(configureNode, buildGradle);

            int nodePositionIndex = MODULE_VARIABLES_ORDERED.indexOf(moduleVariableName);

            // A module that is not in the ordered list gives -1, and globalModule gives 0. In both
            // cases nothing is inserted.
            if (nodePositionIndex < 1) {
                return;
            }

            GrClosableBlock configureModuleBlock = null;

            // Post-decrement means the module's own index is checked first. Worked example: adding
            // portalModule checks portalModule, then desktopModule, webToolkitModule and so on
            // until a block is found.
            while (configureModuleBlock == null && nodePositionIndex >= 0) {
                String prevModuleVariable = MODULE_VARIABLES_ORDERED.get(nodePositionIndex--);

                configureModuleBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, prevModuleVariable);
            }

            if (configureModuleBlock == null) {
                return;
            }

            PsiElement nodeToAddPsi = configureModuleBlock.getParent();
            PsiElement newLineStmt = buildGradle.addAfter(groovyPsiElementFactory.createLineTerminator(2), nodeToAddPsi);

            codeStyleManager.reformat(buildGradle.addAfter(configureModuleExpression, newLineStmt));
        } else {
            GrClosableBlock configureModuleBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, moduleVariableName);

            if (configureModuleBlock == null) {
                log.warn("Module configure block not found");
                return;
            }

            configureModuleBlock.getParent().delete();
        }
    }

    private void insertDeployModuleToRestartTask(GroovyFileImpl buildGradle, String moduleName, boolean add) {
        GrMethodCallExpression taskExpression = ProjectParseHelper.getTaskExpression(buildGradle, "restart");
        if (taskExpression == null) {
            return;
        }

        // Worked example: "core" gives the dependsOn entry ":${modulePrefix}-core:deploy" on the
        // root restart task.
        String dependElem = "\":${modulePrefix}-" + moduleName + ":deploy\"";

        ProjectParseHelper.updateDependsOnExpressions(dependElem, add, taskExpression);
    }

    private void insertEntryToUndeployTask(GroovyFileImpl buildGradle, String moduleName, boolean add) {
        GrClosableBlock undeployTaskClosableBlock = ProjectParseHelper.getTaskClosableBlock(buildGradle, "undeploy");
        if (undeployTaskClosableBlock == null) {
            return;
        }

        // The entry is a GString path under the Tomcat webapps directory. Removal deletes the
        // first delete call whose argument text contains it.
        String deleteEntryPath = "$cuba.tomcat.dir/webapps/${modulePrefix}-" + moduleName;

        if (add) {
            PsiElement lastRBrace = undeployTaskClosableBlock.getRBrace();
            PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(1);

            newLineElem = undeployTaskClosableBlock.addBefore(newLineElem, lastRBrace);

            String deleteDirectoryCallText = "delete(\"" + deleteEntryPath + "\")";

            GrExpression deleteDirectoryExpr = groovyPsiElementFactory.createExpressionFromText(deleteDirectoryCallText, undeployTaskClosableBlock);
            undeployTaskClosableBlock.addBefore(deleteDirectoryExpr, newLineElem);
            codeStyleManager.reformat(undeployTaskClosableBlock);
        } else {
            List<GrMethodCallExpression> deleteMethodsCalls = Arrays.asList(ProjectParseHelper.getMethodsCalls(undeployTaskClosableBlock, "delete", false));

            deleteMethodsCalls.stream()
                    .filter(argExpr -> argExpr.getArgumentList().getText().contains(deleteEntryPath))
                    .findFirst()
                    .ifPresent(PsiElement::delete);
        }

    }

    /**
     * Adding places a dependsOn named argument right after the task's type argument and does
     * nothing without a type argument. Removal deletes the first dependsOn argument whatever its
     * value.
     */
    private void insertWebCleanConfToUndeployTask(GroovyFileImpl buildGradle, boolean add) {
        GrMethodCallExpression undeployTask = ProjectParseHelper.getTaskExpression(buildGradle, "undeploy");

        if (undeployTask == null) {
            return;
        }

        String dependsOnExpressionText = "\":${modulePrefix}-web:cleanConf\"";
        if (add) {
            GrNamedArgument typeArgument = Arrays.stream(undeployTask.getArgumentList().getNamedArguments())
                    .filter(arg -> "type".equals(arg.getLabelName()))
                    .findFirst()
                    .orElse(null);

            if (typeArgument == null) {
                return;
            }

            GrExpression dependsOnExpression = groovyPsiElementFactory.createExpressionFromText(dependsOnExpressionText);
            GrNamedArgument newDependsOnArgument = groovyPsiElementFactory.createNamedArgument("dependsOn", dependsOnExpression);

            codeStyleManager.reformat(undeployTask.getArgumentList().addAfter(newDependsOnArgument, typeArgument));
        } else {
            Arrays.stream(undeployTask.getArgumentList().getNamedArguments())
                    .filter(arg -> "dependsOn".equals(arg.getLabelName()))
                    .findFirst()
                    .ifPresent(PsiElement::delete);
        }
    }

    /**
     * In the module's dependencies block, the first compile call with a single argument equal to
     * globalModule is switched to guiModule, or the reverse on removal. Calls with more than one
     * argument are left alone.
     */
    private void updateModuleDependsOnGui(GroovyFileImpl buildGradle, String moduleName, boolean add) {
        String webModuleVariableName = getModuleVariableName(moduleName);
        GrClosableBlock webModuleBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, webModuleVariableName);

        if (webModuleBlock == null) {
            return;
        }

        GrMethodCallExpression dependenciesBlock = ProjectParseHelper.getMethodCall(webModuleBlock, "dependencies", true);

        if (dependenciesBlock == null) {
            return;
        }

        String globalModuleVarName = getModuleVariableName(CubaModule.GLOBAL.getModuleName());
        String guiModuleVarName = getModuleVariableName(CubaModule.GUI.getModuleName());

        GrMethodCallExpression[] compileCalls = ProjectParseHelper.getMethodsCalls(dependenciesBlock.getClosureArguments()[0], "compile", false);

        if (add) {
            GrExpression guiDependency = groovyPsiElementFactory.createExpressionFromText(guiModuleVarName);

            Arrays.stream(compileCalls)
                    .filter(call -> call.getArgumentList().getAllArguments().length == 1)
                    .map(c -> c.getArgumentList().getAllArguments()[0])
                    .filter(arg -> globalModuleVarName.equals(arg.getText()))
                    .findFirst()
                    .ifPresent(foundArg -> foundArg.replace(guiDependency));
        } else {
            GrExpression globalDependency = groovyPsiElementFactory.createExpressionFromText(globalModuleVarName);

            Arrays.stream(compileCalls)
                    .filter(call -> call.getArgumentList().getAllArguments().length == 1)
                    .map(c -> c.getArgumentList().getAllArguments()[0])
                    .filter(arg -> guiModuleVarName.equals(arg.getText()))
                    .findFirst()
                    .ifPresent(foundArg -> foundArg.replace(globalDependency));
        }
    }

    private void updateWebDeployTask(GroovyFileImpl buildGradle, boolean add) {
        String webModuleVarName = getModuleVariableName(CubaModule.WEB.getModuleName());
        GrClosableBlock webModuleBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, webModuleVarName);

        if (webModuleBlock == null) {
            return;
        }

        GrClosableBlock deployTaskBlock = ProjectParseHelper.getTaskClosableBlock(webModuleBlock, "deploy");

        if (deployTaskBlock == null) {
            return;
        }

        GrMethodCallExpression appJarsCallExpression = ProjectParseHelper.getMethodCall(deployTaskBlock, "appJars", false);
        if (appJarsCallExpression == null) {
            return;
        }

        GroovyPsiElement[] arguments = appJarsCallExpression.getArgumentList().getAllArguments();
        // Adding needs exactly two appJars arguments and inserts the gui jar after the first, so
        // arguments a, b become a, modulePrefix + '-gui', b. Removal happens only when there are
        // three arguments and deletes the argument with that exact text.
        String dependsOnMark = "modulePrefix + '-gui'";

        if (add) {
            if (arguments.length == 2) {
                GrExpression newMark = groovyPsiElementFactory.createExpressionFromText(dependsOnMark, appJarsCallExpression.getArgumentList());

                codeStyleManager.reformat(appJarsCallExpression.getArgumentList().addAfter(newMark, arguments[0]));
            }
        } else {
            if (arguments.length == 3) {
                Arrays.stream(arguments)
                        .filter(el -> dependsOnMark.equals(el.getText()))
                        .findFirst()
                        .ifPresent(PsiElement::delete);
            }
        }
    }

    /**
     * Adding inserts the formatted jar block, after a blank line, right after the web module's
     * dependencies call. Removal deletes the first later sibling method call that starts with jar.
     */
    private void addJarTaskAfterWebModuleDependenciesNode(GroovyFileImpl buildGradle, boolean add) {
        String jarTaskText = String.format(SOURCE_TO_JAR_ON_WEB, studioProject.getRootPath());

        GrClosableBlock webModuleClosableBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, "webModule");
        if (webModuleClosableBlock == null) {
            return;
        }

        GrMethodCallExpression dependenciesMethodCall = ProjectParseHelper.getMethodCall(webModuleClosableBlock, "dependencies", true);

        if (dependenciesMethodCall == null) {
            return;
        }

        if (!add) {
            PsiElement nextElement = dependenciesMethodCall.getNextSibling();
            while (nextElement != null) {
                if (nextElement instanceof GrMethodCallExpression) {
                    PsiElement firstChild = nextElement.getFirstChild();
                    if ("jar".equals(firstChild.getText())) {
                        nextElement.delete();
                        return;
                    }
                }

                nextElement = nextElement.getNextSibling();
            }

            return;
        }

        GrExpression newJarTaskExpr = groovyPsiElementFactory.createExpressionFromText(jarTaskText, webModuleClosableBlock);

        PsiElement newLineElements = groovyPsiElementFactory.createLineTerminator(2);
        newLineElements = webModuleClosableBlock.addAfter(newLineElements, dependenciesMethodCall);

        codeStyleManager.reformat(webModuleClosableBlock.addAfter(newJarTaskExpr, newLineElements));
    }

    /**
     * For every cuba.windowConfig file found in the web module's production scope, adds or removes
     * an include tag whose file is <root path>/screens.xml. Adding is skipped when an include for
     * that path already exists.
     */
    public void updateWebScreensXml(boolean add) {
        Module webBaseModule = cubaModuleManager.getModuleRoot(CubaModule.WEB);
        if (webBaseModule == null) {
            return;
        }
        String screensPath = studioProject.getRootPath() + "/screens.xml";
        Collection<String> windowConfigFiles =
                appPropertiesFacade
                        .getProperties(CubaModule.WEB, "cuba.windowConfig", false);

        for (String file : windowConfigFiles) {
            XmlFile windowConfig = searchHelper.findFile(file, XmlFile.class, webBaseModule.getModuleScope().intersectWith(GlobalSearchScopesCore.projectProductionScope(project)));
            if (windowConfig != null && windowConfig.getRootTag() != null) {
                XmlTag rootTag = windowConfig.getRootTag();
                XmlTag existingScreenRef = Arrays.stream(rootTag.findSubTags("include"))
                        .filter(tg -> screensPath.equals(tg.getAttributeValue("file")))
                        .findFirst()
                        .orElse(null);
                if (add && existingScreenRef == null) {
                    XmlTag includeTag = xmlElementFactory.createTagFromText("<include/>");
                    includeTag.setAttribute("file", screensPath);
                    includeTag = rootTag.addSubTag(includeTag, true);
                    // The include tag is appended last, and a newline with indentation is placed
                    // before it so it starts on its own line.
                    PsiElement text = projectWriteHelper.createText("\n    ");
                    rootTag.addBefore(text, includeTag);
                } else if (!add && existingScreenRef != null) {
                    existingScreenRef.delete();
                }
            }
        }
    }

    /**
     * Converts a hyphenated module name to camel case and appends "Module". Worked examples:
     * "core" gives coreModule, "web-toolkit" gives webToolkitModule, "web-themes" gives
     * webThemesModule, and "" gives "Module".
     */
    public static String getModuleVariableName(String moduleName) {
        List<String> chunks = Arrays.asList(moduleName.split("-"));

        StringBuilder sb = new StringBuilder(chunks.get(0));

        if (chunks.size() > 1) {
            for (int i = 1; i < chunks.size(); i++) {
                String capitalized = StringUtils.capitalize(chunks.get(i));
                sb.append(capitalized);
            }
        }

        sb.append("Module");
        return sb.toString();
    }

    private String getConfigureModuleTemplateName(String moduleName) {
        return "pm/newModule/configure" +
                StringUtils.capitalize(getModuleVariableName(moduleName)) +
                ".gradle";
    }

    /**
     * Adding sets the global cuba.persistenceConfig to "+<root path>/persistence.xml". Removal
     * deletes the main data store's persistence.xml file, clears the property and lets the
     * data-store manager react to the core module's removal.
     */
    public void updatePersistenceFiles(boolean add) {
        if (add) {
            String propertyValue = "+" + studioProject.getRootPath() + "/persistence.xml";

            appPropertiesFacade.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig", propertyValue);

        } else {
            PersistenceConfig persistenceConfig = studioProject.getMainDataStore().getPersistenceConfig();
            if (persistenceConfig != null) {
                XmlFile persistenceXmlFile = persistenceConfig.getXmlFile();
                if (persistenceXmlFile != null) {
                    persistenceXmlFile.delete();
                }
            }

            appPropertiesFacade.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig", null);

            dataStoreManager.onCoreModuleRemoval();
        }
    }

    /**
     * Acts only when a module is added on platforms older than 7.0. It then adds the
     * webResourcesTs context-param, whose value is the placeholder ${webResourcesTs}, unless a
     * param with that name already exists.
     */
    public void updateWebModuleWebXml(boolean add) {
        if (PlatformVersion.platform_7_0_plus(Objects.requireNonNull(studioProject.getBaseProjectsGroup()))
                || !add) {
            return;
        }
        XmlFile webXml = projectFiles.getWebXmlFile(CubaModule.WEB);
        if (webXml == null
                || webXml.getRootTag() == null) {
            log.warn("Web module's web.xml not found");
            return;
        }

        XmlTag contentRoot = webXml.getRootTag();
        String uiParamName = "webResourcesTs";
        if (contextParamTagExist(contentRoot, uiParamName)) {
            return;
        }

        createContextParam(contentRoot, "Web resources version for correct caching in browser",
                uiParamName, "${" + uiParamName + "}");
    }

    private boolean contextParamTagExist(XmlTag parentTag, String paramName) {
        return Arrays.stream(parentTag.findSubTags("context-param"))
                .map(cp -> cp.findFirstSubTag("param-name"))
                .filter(Objects::nonNull)
                .anyMatch(pn -> paramName.equals(pn.getValue().getText()));
    }

    /**
     * Builds the context-param from text, so the description, name and value must be valid XML
     * text. The param is inserted before the first listener tag, followed by a newline with
     * indentation.
     */
    private void createContextParam(XmlTag rootTag, String description, String paramName, String paramValue) {
        XmlTag listener = rootTag.findFirstSubTag("listener");

        XmlTag contextParam = xmlElementFactory.createTagFromText("<context-param/>");
        XmlTag descriptionTag = xmlElementFactory.createTagFromText("<description>" + description + "</description>");
        XmlTag paramNameTag = xmlElementFactory.createTagFromText("<param-name>" + paramName + "</param-name>");
        XmlTag paramValueTag = xmlElementFactory.createTagFromText("<param-value>" + paramValue + "</param-value>");

        contextParam.addSubTag(descriptionTag, false);
        contextParam.addSubTag(paramNameTag, false);
        contextParam.addSubTag(paramValueTag, false);

        PsiElement addedContextParam = rootTag.addBefore(contextParam, listener);

        // need to reformat, because added element can be positioned incorrectly
        codeStyleManager.reformat(addedContextParam);

        PsiElement padding = projectWriteHelper.createText("\n    ");
        rootTag.addBefore(padding, listener);

    }

    /**
     * The major Gradle version picks the sourceSets layout. Worked example: "5.6.4" sets both
     * flags, "4.10.3" sets only needSrcSets, and "3.5", blank or unparseable versions set neither.
     * Adding inserts a groovy configure block before the global module's configure call, and it
     * only warns when a groovy configure already exists. Removing deletes the block only when it
     * still has the shape this code writes.
     */
    private void updateSupportGroovy(GroovyFileImpl buildGradle, boolean add) {
        GrListOrMap configureExpressionWithGroovyPlugin = ProjectParseHelper.getConfigureExpressionWithPlugin(buildGradle, "groovy");
        final String gradleVersionStr = studioProject.getGradleVersion();
        boolean needSrcSets = false;
        boolean needClassesDir = false;
        if (StringUtils.isNotBlank(gradleVersionStr)) {
            try {
                java.util.regex.Matcher matcher = GRADLE_VERSION_PATTERN.matcher(gradleVersionStr);
                if (matcher.matches()) {
                    needSrcSets = Integer.parseInt(matcher.group(2), 10) >= 4;
                    needClassesDir = Integer.parseInt(matcher.group(2), 10) >= 5;
                }
            } catch (Exception e) {
                log.warn("Error during parsing gradle version: " + gradleVersionStr);
            }
        }

        if (add) {
            if (configureExpressionWithGroovyPlugin == null) {

                GrClosableBlock globalModuleConfigBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, getModuleVariableName(CubaModule.GLOBAL.getModuleName()));
                if (globalModuleConfigBlock == null) {
                    return;
                }

                StringBuilder sb = new StringBuilder();

                String allModuleNames = getModuleNamesWithAdditionalLanguagesSupport();

                sb.append("configure([").append(allModuleNames).append("]) {\n")
                        .append("    apply(plugin: 'groovy')\n")
                        .append("\n");

                // Platform 7.2+ with Gradle 5+ writes per-language outputDir settings and
                // classesDirs.setFrom calls. The other path writes only srcDirs, plus the
                // classesDir assignments for Gradle 4+.
                if (PlatformVersion.platform_7_2_plus(project)
                        && needClassesDir) {
                    sb.append("    sourceSets {\n")
                            .append("        main {\n")
                            .append("            groovy { srcDirs = [\"src\"] }\n")
                            .append("            // new config\n")
                            .append("            java.outputDir = new File(project.buildDir, \"classes/main\")\n")
                            .append("            groovy.outputDir = new File(project.buildDir, \"classes/main\")\n")
                            .append("        }\n")
                            .append("        test {\n")
                            .append("            groovy { srcDirs = [\"test\"] }\n")
                            .append("            // new config\n")
                            .append("            java.outputDir = new File(project.buildDir, \"classes/test\")\n")
                            .append("            groovy.outputDir = new File(project.buildDir, \"classes/test\")\n")
                            .append("        }\n")
                            .append("    }\n")
                            .append("    sourceSets.main.output.classesDirs.setFrom(new File(project.buildDir, \"classes/main\"))\n")
                            .append("    sourceSets.test.output.classesDirs.setFrom(new File(project.buildDir, \"classes/test\"))\n")
                            .append("\n");
                } else {
                    sb.append("    sourceSets {\n")
                            .append("        main { groovy { srcDirs = [\"src\"] } }\n")
                            .append("        test { groovy { srcDirs = [\"test\"] } }\n")
                            .append("    }\n");

                    if (needSrcSets) {
                        sb.append(SOURCE_SETS_OUTPUT_CLASSES_DIR);
                    }
                }

                sb.append("}");

                String configExpressionText = sb.toString();
                GrExpression groovyConfigExpression = groovyPsiElementFactory.createExpressionFromText(configExpressionText, buildGradle);

                PsiElement parentOfGlobalModuleConfigBlock = globalModuleConfigBlock.getParent();
                // Two line terminators are inserted before the global module block, and the config
                // goes before them, which leaves a blank line between the two blocks.
                PsiElement newLine = buildGradle.addBefore(groovyPsiElementFactory.createLineTerminator(2), parentOfGlobalModuleConfigBlock);

                buildGradle.addBefore(groovyConfigExpression, newLine);
            } else {
                log.warn(PmResourceBundle.message("ProjectWriter.unableAddLanguageSupport", "Groovy", "groovy"));
            }
        } else {
            if (configureExpressionWithGroovyPlugin != null) {
                GrMethodCallExpression configureMethodCallExpression = ProjectParseHelper.getParentOfType(configureExpressionWithGroovyPlugin, GrMethodCallExpression.class);

                // A block that has been edited by hand fails canRemoveConfigure and is kept. A
                // warning notification is shown instead.
                boolean isConfigureGroovySamePsi = configureMethodCallExpression != null && canRemoveConfigure(configureMethodCallExpression, needSrcSets);

                if (isConfigureGroovySamePsi) {
                    configureMethodCallExpression.delete();
                } else {
                    CubaNotificationsManager.showNotification("WARNING",
                            PmResourceBundle.message("ProjectWriter.unableRemoveGroovySupport"), NotificationType.WARNING, project);
                }
            }
        }
    }

    /**
     * Adding inserts a Kotlin configure block before the global module's configure call, then adds
     * ext.kotlinVersion after the cubaVersion expression and applies the Kotlin plugin after the
     * apply-cuba-plugin expression. An existing Kotlin configure block stops the add with a
     * warning. Removal never edits the file and only warns when the block exists.
     */
    private void updateSupportKotlin(GroovyFileImpl buildGradle, boolean add) {
        GrListOrMap configureExpressionWithKotlinPlugin = ProjectParseHelper.getConfigureExpressionWithPlugin(buildGradle, "org.jetbrains.kotlin.jvm");

        if (add) {
            if (configureExpressionWithKotlinPlugin != null) {
                log.warn(PmResourceBundle.message("ProjectWriter.unableAddLanguageSupport", "Kotlin", "org.jetbrains.kotlin.jvm"));
                return;
            }

            GrClosableBlock globalModuleConfigBlock
                    = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, getModuleVariableName(CubaModule.GLOBAL.getModuleName()));

            if (globalModuleConfigBlock == null) {
                return;
            }

            String allModuleNames = getModuleNamesWithAdditionalLanguagesSupport();

            String configExpressionText = "configure([" + allModuleNames + "]) {\n" +
                    "    apply(plugin: 'org.jetbrains.kotlin.jvm')\n" +
                    "    dependencies {" +
                    "        compile(\"org.jetbrains.kotlin:kotlin-stdlib:${kotlinVersion}\")" +
                    "    }" +
                    "}";

            GrExpression groovyConfigExpression = groovyPsiElementFactory.createExpressionFromText(configExpressionText, buildGradle);

            PsiElement parentOfGlobalModuleConfigBlock = globalModuleConfigBlock.getParent();
            PsiElement newLine = buildGradle.addBefore(groovyPsiElementFactory.createLineTerminator(2), parentOfGlobalModuleConfigBlock);

            buildGradle.addBefore(groovyConfigExpression, newLine);

            GrExpression baseProjectsVersionExpr = ProjectParseHelper.getCubaVersionValueExpression(buildGradle);
            buildGradle.addAfter(groovyPsiElementFactory.createExpressionFromText("ext.kotlinVersion = '1.3.41'"), baseProjectsVersionExpr);

            GrExpression applyExpr = ProjectParseHelper.getApplyCubaPluginExpression(buildGradle);
            buildGradle.addAfter(groovyPsiElementFactory.createExpressionFromText("apply(plugin: 'org.jetbrains.kotlin.jvm')"), applyExpr);
        } else {
            if (configureExpressionWithKotlinPlugin != null) {
                CubaNotificationsManager.showNotification(
                        "WARNING",
                        PmResourceBundle.message("ProjectWriter.unableRemoveKotlinSupport"),
                        NotificationType.WARNING, project);
            }
        }
    }

    /**
     * globalModule is always first, followed by each module the project has, in a fixed order.
     * Worked example: core and web give "globalModule, coreModule, webModule".
     */
    private String getModuleNamesWithAdditionalLanguagesSupport() {
        StringBuilder sb = new StringBuilder("globalModule");
        if (studioProject.isCore()) {
            sb.append(", ").append("coreModule");
        }
        if (studioProject.isGui()) {
            sb.append(", ").append("guiModule");
        }
        if (studioProject.isWebClient()) {
            sb.append(", ").append("webModule");
        }
        if (studioProject.isDesktopClient()) {
            sb.append(", ").append("desktopModule");
        }
        if (studioProject.isPortal()) {
            sb.append(", ").append("portalModule");
        }
        return sb.toString();
    }

    private boolean canRemoveConfigure(GrMethodCallExpression configMethodCallExpr, boolean withOutputClassesDir) {
        boolean applyCall = false;
        boolean sourceSetsCall = false;
        boolean classesDirs = false;
        boolean testClassesDirs = false;

        GrClosableBlock configBlock = configMethodCallExpr.getClosureArguments()[0];

        // Counts the expressions directly in the configure closure: 2 for apply plus sourceSets,
        // or 4 when the two classesDir assignments are expected. Any other count means the block
        // was changed and must be kept.
        long expressionCount = StreamEx.of(configBlock.getChildren()).select(GrExpression.class).count();
        int expectedExpressionCount = withOutputClassesDir ? 4 : 2;
        if (expressionCount != expectedExpressionCount) {
            return false;
        }

        GrMethodCallExpression[] applyMethodsCalls = ProjectParseHelper.getMethodsCalls(configBlock, "apply", false);
        GrMethodCallExpression[] sourceSetsMethodCalls = ProjectParseHelper.getMethodsCalls(configBlock, "sourceSets", true);

        applyCall = applyMethodsCalls.length == 1;
        sourceSetsCall = sourceSetsMethodCalls.length == 1;

        if (!applyCall || !sourceSetsCall) {
            return false;
        }

        // With output dirs, the block must have exactly two assignments, one to each of the main
        // and test classesDir properties.
        if (withOutputClassesDir) {
            Map<String, GrExpression> assignments = ProjectParseHelper.getAssignments(configBlock);

            if (assignments.size() != 2) {
                return false;
            }

            classesDirs = assignments.containsKey("sourceSets.main.output.classesDir");
            testClassesDirs = assignments.containsKey("sourceSets.test.output.classesDir");

            return classesDirs && testClassesDirs;
        } else {
            return true;
        }
    }

    /**
     * The mavenLocal change value is unboxed, so it must not be null. Enabling adds mavenLocal()
     * as the first repository right after the opening brace, and disabling deletes the existing
     * call.
     */
    private void updateMavenLocal(Changes changes, GroovyFileImpl buildGradle) {
        boolean newMavenLocal = changes.getCurr("mavenLocal");
        GrClosableBlock reposClosableBlock = ProjectParseHelper.getRepositoriesClosableBlock(buildGradle);

        if (reposClosableBlock == null) {
            log.warn("repositories block is not found");
            return;
        }

        GrExpression mavenLocalExpr = ProjectParseHelper.getMethodCall(reposClosableBlock, "mavenLocal", false);
        if (newMavenLocal && mavenLocalExpr == null) {

            GrExpression mavenLocalExpression = groovyPsiElementFactory.createExpressionFromText("mavenLocal()");
            PsiElement lBrace = reposClosableBlock.getLBrace();
            PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(1);

            newLineElem = reposClosableBlock.addAfter(newLineElem, lBrace);
            codeStyleManager.reformat(reposClosableBlock.addAfter(mavenLocalExpression, newLineElem));
        } else if (!newMavenLocal && mavenLocalExpr != null) {
            mavenLocalExpr.delete();
        }
    }

    private void addBuildGradleThemeSupport(GroovyFileImpl buildGradle) {
        GrClosableBlock webModuleClosableBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, "webModule");

        if (webModuleClosableBlock == null) {
            return;
        }

        // Each theme task is added only when its task expression is missing from the web module
        // block, so repeated calls do not duplicate it. themesJar is added only on platform 7.0+.
        GrMethodCallExpression buildScssThemesTask = ProjectParseHelper.getTaskExpression(webModuleClosableBlock, BUILD_SCSS_THEMES);
        if (buildScssThemesTask == null) {
            addBuildThemeTask(webModuleClosableBlock);
        }

        if (PlatformVersion.platform_7_0_plus(Objects.requireNonNull(studioProject.getBaseProjectsGroup()))) {
            GrMethodCallExpression themesJarTask = ProjectParseHelper.getTaskExpression(webModuleClosableBlock, THEMES_JAR);
            if (themesJarTask == null) {
                addThemesJarTask(buildGradle);
            }
        }

    }

    /**
     * Appends the three theme statements before the web module's closing brace, separated by blank
     * lines. deployThemes and assemble.dependsOn refer to the buildScssThemes task by name as a
     * property, so that task has to be declared above them.
     */
    private void addBuildThemeTask(GrClosableBlock webModuleClosableBlock) {

        GrExpression buildScssTask = groovyPsiElementFactory.createExpressionFromText(TASK_BUILD_SCSS_THEMES, webModuleClosableBlock);
        GrExpression deployThemesTask = groovyPsiElementFactory.createExpressionFromText(TASK_DEPLOY_THEMES, webModuleClosableBlock);
        GrExpression assembleDependsOn = groovyPsiElementFactory.createExpressionFromText(ASSEMBLE_DEPENDS_ON, webModuleClosableBlock);

        PsiElement rBrace = webModuleClosableBlock.getRBrace();
        PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(1);
        newLineElem = webModuleClosableBlock.addBefore(newLineElem, rBrace);
        PsiElement lastAdded = webModuleClosableBlock.addAfter(buildScssTask, newLineElem);

        newLineElem = groovyPsiElementFactory.createLineTerminator(2);
        newLineElem = webModuleClosableBlock.addAfter(newLineElem, lastAdded);
        lastAdded = webModuleClosableBlock.addAfter(deployThemesTask, newLineElem);

        newLineElem = groovyPsiElementFactory.createLineTerminator(2);
        newLineElem = webModuleClosableBlock.addAfter(newLineElem, lastAdded);
        lastAdded = webModuleClosableBlock.addAfter(assembleDependsOn, newLineElem);

        newLineElem = groovyPsiElementFactory.createLineTerminator(1);
        webModuleClosableBlock.addAfter(newLineElem, lastAdded);
    }

    /**
     * Appends the themesJar task and then the artifacts block before the web module's closing
     * brace. The artifacts block refers to themesJar, so it comes after the task.
     */
    public void addThemesJarTask(GroovyFileImpl buildGradle) {
        GrClosableBlock webModuleClosableBlock = ProjectParseHelper.getModuleConfigurationClosableBlock(buildGradle, getModuleVariableName(CubaModule.WEB.getModuleName()));

        if (webModuleClosableBlock == null) {
            return;
        }

        GrExpression themesJarTask = groovyPsiElementFactory.createExpressionFromText(TASK_THEMES_JAR, webModuleClosableBlock);
        GrExpression themesJarArtifacts = groovyPsiElementFactory.createExpressionFromText(THEMES_JAR_ARTIFACTS, webModuleClosableBlock);

        PsiElement rBrace = webModuleClosableBlock.getRBrace();
        PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(1);
        newLineElem = webModuleClosableBlock.addBefore(newLineElem, rBrace);
        PsiElement lastAdded = webModuleClosableBlock.addAfter(themesJarTask, newLineElem);

        newLineElem = groovyPsiElementFactory.createLineTerminator(2);
        newLineElem = webModuleClosableBlock.addAfter(newLineElem, lastAdded);
        lastAdded = webModuleClosableBlock.addAfter(themesJarArtifacts, newLineElem);

        newLineElem = groovyPsiElementFactory.createLineTerminator(1);
        webModuleClosableBlock.addAfter(newLineElem, lastAdded);
    }

    /**
     * Opens its own write command and adds a jar block with App-Component-Id and
     * App-Component-Version manifest attributes to the global module. It is skipped when a jar
     * block already has a manifest that mentions both attribute names.
     */
    public void appComponentDescriptorCreated() {
        WriteCommandAction.runWriteCommandAction(project, "Update build script", null, () -> {
            GroovyFileImpl buildGradle = projectFiles.getBuildGradle();
            if (buildGradle == null) {
                log.warn("build.gradle file not found");
                return;
            }

            GrClosableBlock globalModuleClosableBlock =
                    ProjectParseHelper
                            .getModuleConfigurationClosableBlock(buildGradle, getModuleVariableName(CubaModule.GLOBAL.getModuleName()));
            if (globalModuleClosableBlock == null) {
                log.warn("Global module configuration block not found");
                return;
            }

            boolean jarTaskExists = false;

            GrClosableBlock prevJarTaskBlock = ProjectParseHelper.getMethodClosableBlock(globalModuleClosableBlock, "jar");

            if (prevJarTaskBlock != null) {
                GrClosableBlock manifestClosureBlock = ProjectParseHelper.getMethodClosableBlock(prevJarTaskBlock, "manifest");

                if (manifestClosureBlock != null
                        && manifestClosureBlock.getText().contains("'App-Component-Id'")
                        && manifestClosureBlock.getText().contains("'App-Component-Version'")) {
                    jarTaskExists = true;
                }
            }

            if (!jarTaskExists) {
                String jarTaskText = "    jar {\n" +
                        "        manifest {\n" +
                        "            attributes('App-Component-Id': cuba.artifact.group)\n" +
                        "            attributes('App-Component-Version': cuba.artifact.version + (cuba.artifact.isSnapshot ? '-SNAPSHOT' : ''))\n" +
                        "        }\n" +
                        "    }";

                GrExpression jarTaskExpr = groovyPsiElementFactory.createExpressionFromText(jarTaskText, globalModuleClosableBlock);

                PsiElement lastRBrace = globalModuleClosableBlock.getRBrace();
                PsiElement newLineElem = groovyPsiElementFactory.createLineTerminator(1);

                // The jar block goes before a new line terminator at the end of the block, and
                // another terminator is inserted before the jar block, so it sits on its own
                // lines.
                newLineElem = globalModuleClosableBlock.addBefore(newLineElem, lastRBrace);

                PsiElement addedJarTaskExpr = globalModuleClosableBlock.addBefore(jarTaskExpr, newLineElem);

                newLineElem = groovyPsiElementFactory.createLineTerminator(1);
                globalModuleClosableBlock.addBefore(newLineElem, addedJarTaskExpr);

                codeStyleManager.reformat(globalModuleClosableBlock);
            }
        }, new PsiFile[0]);
    }

    private boolean isChangedRepositoryAndSnapshotVersion(Changes changes) {
        if (!changes.isChanged("cubaRepository")) {
            return false;
        }
        Repository prevRepository = changes.getPrev("cubaRepository");
        Repository currRepository = changes.getCurr("cubaRepository");

        // True only when the repository object changed and the base projects group version ends
        // with -SNAPSHOT. Worked example: "7.2-SNAPSHOT" counts and "7.2.1" does not, so only
        // snapshot builds are cleaned after a repository switch.
        return currRepository != null &&
                !currRepository.equals(prevRepository)
                && StringUtils.endsWith(Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion(), "-SNAPSHOT");
    }

    /**
     * Deletes Tomcat's shared and webapps directories through the VFS after refreshing them.
     * Missing directories are skipped, and I/O errors are logged rather than thrown.
     */
    private void cleanupTomcat() {
        if (studioProject.getTomcatPath() == null) {
            return;
        }

        Path tomcatPath = Paths.get(studioProject.getTomcatPath());
        String sharedPath = tomcatPath.resolve("shared").toString();
        String webappsPath = tomcatPath.resolve("webapps").toString();

        LocalFileSystem lfs = LocalFileSystem.getInstance();
        try {
            VirtualFile sharedDir = lfs.refreshAndFindFileByPath(sharedPath);
            if (sharedDir != null) {
                sharedDir.delete(this);
            }
            VirtualFile webappsDir = lfs.refreshAndFindFileByPath(webappsPath);
            if (webappsDir != null) {
                webappsDir.delete(this);
            }
        } catch (IOException e) {
            log.warn(e);
        }
    }

    /**
     * Re-imports the Gradle project without running a task and without stopping the daemon.
     */
    public void refreshProject() {
        refreshProjectAndRunGradleTask("", false);
    }

    /**
     * Queues the work with ExternalSystemUtil.invokeLater. It saves the build files' loaded
     * documents so Gradle reads the edited text from disk, optionally stops the daemon, and starts
     * an asynchronous background re-import. A non-empty taskName, which may hold several
     * space-separated tasks, is run by the callback once the import succeeds.
     */
    public void refreshProjectAndRunGradleTask(String taskName, boolean stopDaemon) {
        ExternalSystemUtil.invokeLater(project, () -> {
            // 1.4.32's FileDocumentManager has no saveAllDocuments (and the core keeps no list of
            // open documents): the documents of the build files Gradle reads are saved.
            for (PsiFile gradleFile : new PsiFile[]{projectFiles.getBuildGradle(), projectFiles.getSettingsGradle()}) {
                // getCachedDocument returns null for a file whose document was never loaded, and
                // then there is nothing unsaved to write.
                Document document = gradleFile != null ? psiDocumentManager.getCachedDocument(gradleFile) : null;
                if (document != null) {
                    FileDocumentManager.getInstance().saveDocument(document);
                }
            }

            if (stopDaemon) {
                gradleRunner.stopDaemon();
            }

            ImportSpecBuilder importSpecBuilder = new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID);
            if (taskName.length() > 0) {
                importSpecBuilder = importSpecBuilder.callback(new ExternalProjectRefreshCallback() {
                    @Override
                    public void onSuccess(@Nullable DataNode<ProjectData> externalProject) {
                        gradleRunner.runGradleTask(taskName, null);
                    }

                    @Override
                    public void onFailure(@NotNull String errorMessage, @Nullable String errorDetails) {
                        // tasks are run only after a successful refresh
                    }
                });
            }
            importSpecBuilder = importSpecBuilder.use(ProgressExecutionMode.IN_BACKGROUND_ASYNC);

            ExternalSystemUtil.refreshProjects(importSpecBuilder.build());
        });
    }

    /**
     * Replaces a module's whole dependency list. It deletes every parsed dependency statement,
     * then parses each given dependency's toString as a Groovy statement and inserts it before the
     * block's last child, keeping the given order. If the block cannot be found after the
     * deletions, the method returns with a warning and the deletions stay.
     */
    public void updateModuleDependencies(CubaModule module, Collection<? extends ModuleDependency> moduleDependencies) {
        WriteCommandAction.writeCommandAction(project)
                .withName(StringUtil.capitalize(module.getModuleName()) + " dependencies update")
                .run(() -> {
                    for (ModuleDependencyPsi moduleDependencyPsi : projectParseHelper.getModuleDependencies(module)) {
                        moduleDependencyPsi.getPsiElement().delete();
                    }

                    PsiElement moduleDependenciesBlock = projectParseHelper.getModuleDependenciesBlock(module);
                    if (moduleDependenciesBlock == null) {
                        log.warn("Failed to update " + module.getModuleName() + " module dependencies. " +
                                "Dependencies block not found.");
                        return;
                    }

                    PsiElement lastDependencyPsi = moduleDependenciesBlock.getLastChild();
                    StreamEx.of(moduleDependencies)
                            .map(dependency ->
                                    groovyPsiElementFactory.createStatementFromText(dependency.toString(), moduleDependenciesBlock)
                            )
                            .forEach(dependencyPsi ->
                                    moduleDependenciesBlock.addBefore(dependencyPsi, lastDependencyPsi)
                            );
                });
    }

    /**
     * Does not act straight away. The add-on check is queued with the after-import executor, so it
     * runs on the project state as it stands after a later import.
     */
    @Override
    public void addAddOn() {
        afterImportTaskExecutor.addTask(this::_addAddOn);
    }

    /**
     * Searches the own base projects for app-component descriptors that depend on the platform and
     * declare a web-toolkit module. When at least one exists and the project has no web-toolkit
     * module, the module is created in a write command and a success notification is shown when
     * creation completes.
     */
    public void _addAddOn() {
        List<GlobalSearchScope> ownProjects =
                StreamEx.of(studioProject.getOwnBaseProjects())
                        .map(bp -> bp.getSearchScope(false))
                        .toList();

        // Looks for app-component.xml files in the project's own base projects. A match has an
        // app-component root that depends on com.telsaria.cuba and declares a web-toolkit module.
        // The search runs in a read action because it reads PSI.
        boolean hasAppComponentsWithWebToolkit =
                !ApplicationManager.getApplication().runReadAction(
                        (Computable<Set<XmlFile>>) () ->
                                StreamEx.of(SearchHelper.getInstance(project).findFilesByName("app-component.xml", XmlFile.class, GlobalSearchScope.union(ownProjects)))
                                        .map(xmlFile -> xmlFile.getRootTag())
                                        .nonNull()
                                        .filter(rootTag -> Objects.equals(rootTag.getLocalName(), "app-component")
                                                && rootTag.getAttributeValue("dependsOn") != null
                                                && Objects.requireNonNull(rootTag.getAttributeValue("dependsOn")).contains("com.telsaria.cuba"))
                                        .filter(tag -> {
                                            return StreamEx.of(tag.findSubTags("module"))
                                                    .anyMatch(mtag -> Objects.equals(mtag.getAttributeValue("name"), "web-toolkit"));
                                        })
                                        .map(XmlTag::getContainingFile)
                                        .nonNull()
                                        .map(f -> (XmlFile) f)
                                        .toSet()
                )
                        .isEmpty();

        // The flag is true when the search found at least one matching descriptor file.
        if (hasAppComponentsWithWebToolkit && cubaModuleManager.getModuleRoot(CubaModule.WEB_TOOLKIT) == null) {
            WriteCommandAction.writeCommandAction(project)
                    .withName("Add web-toolkit")
                    .run(() -> ProjectModuleManager.getInstance(project)
                            .addModule(CubaModule.WEB_TOOLKIT, () -> {
                                CubaNotificationsManager.showSuccessfulOperationNotification(
                                        MainResourceBundle.message("SuccessfulMsg.moduleCreated",
                                                StringUtil.capitalize(CubaModule.WEB_TOOLKIT.getModuleName())),
                                        project);
                            }));
        }
    }

    /**
     * Acts only when the changed components include the REST API add-on. Adding writes a client id
     * and secret to the web and portal properties only where they are empty. Removing clears all
     * four properties.
     */
    private void handleRestApiUpdate(List<BaseProject> changedProjects, boolean isAdded) {
        BaseProject restApiProject = StreamEx.of(changedProjects)
                .findAny(c -> "com.telsaria.addon.restapi".equals(c.getArtifactGroup()))
                .orElse(null);

        if (restApiProject == null) {
            return;
        }

        if (isAdded) {
            String clientId = restApiProject.getWebAppProperties().get("cuba.rest.client.id");
            String clientSecret = restApiProject.getWebAppProperties().get("cuba.rest.client.secret");

            // The add-on's own web properties supply the id and secret. If either is missing, both
            // are replaced by a newly generated pair so that the two always belong together.
            if (StringUtils.isEmpty(clientId)
                    || StringUtils.isEmpty(clientSecret)) {
                com.telsaria.studio.common.Pair<String, String> generated = StudioUtils.generateRestClientIdAndSecret(studioProject);

                clientId = generated.first;
                clientSecret = generated.second;
            }
            appPropertiesFacade.setPropertyIfEmpty(CubaModule.WEB, "cuba.rest.client.id", clientId);
            appPropertiesFacade.setPropertyIfEmpty(CubaModule.PORTAL, "cuba.rest.client.id", clientId);
            appPropertiesFacade.setPropertyIfEmpty(CubaModule.WEB, "cuba.rest.client.secret", clientSecret);
            appPropertiesFacade.setPropertyIfEmpty(CubaModule.PORTAL, "cuba.rest.client.secret", clientSecret);
        } else {
            appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.rest.client.id", null);
            appPropertiesFacade.setPropertyForce(CubaModule.PORTAL, "cuba.rest.client.id", null);
            appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.rest.client.secret", null);
            appPropertiesFacade.setPropertyForce(CubaModule.PORTAL, "cuba.rest.client.secret", null);
        }
    }

    /**
     * Wraps a Repository without overriding equals or hashCode, so map lookups work by identity.
     * Two equal repositories parsed from the file get separate keys, and each entry can be found
     * only through the key instance that created it.
     */
    private static class RepositoryKey {

        private final Repository repository;
        private RepositoryKey(Repository repository) {
            this.repository = repository;
        }
    }
}
