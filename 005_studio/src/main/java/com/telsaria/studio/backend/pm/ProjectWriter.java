/*
 * Keeps a project's build scripts and configuration files in step with edits made to the in-memory
 * Project model, driven by event-bus events once start() has registered the instance.
 * onProjectChange reads the changed property names from Changes, compares previous and current
 * values, and routes each change to edits of build.gradle, settings.gradle, app properties,
 * web.xml and context.xml files, IDE project files, the desktop App class, widget set descriptors
 * and front-end module files, sometimes running Gradle tasks afterwards. For one event,
 * build.gradle edits flow through a single StringBuilder that is handed from helper to helper and
 * written back once. Platform-dependent settings go through a ConfigurationParamsWriter picked per
 * call from the base projects version. Small inner helper classes rewrite XML, Java, JSON and HTML
 * files that sit outside the build scripts.
 */
package com.telsaria.studio.backend.pm;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.ScriptRunner;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.SingleWarWebAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.polymer.FrontModuleCreator;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.MavenDependencyChangeEvent;
import com.telsaria.studio.common.events.ModuleChangeEvent;
import com.telsaria.studio.common.events.ModulesPrefixChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.VaadinAddonAddedEvent;
import com.telsaria.studio.common.model.MavenDependency;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.UberJar;
import com.telsaria.studio.common.model.WarBuild;
import com.telsaria.studio.common.model.jelastic.Jelastic;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope;
import com.telsaria.studio.backend.appprops.WebXmlAppPropertiesLoader;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.exceptions.TomcatCleanupException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import net.sf.practicalxml.xpath.XPathWrapper;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.WidgetSetStyle;
import java.util.Collection;
import javax.annotation.Nullable;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.Collectors;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Vcs;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.GradlePlugin;
import java.util.LinkedHashMap;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.CustomDdlGenerator;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.common.model.dbprop.CustomDbProperties;
import com.telsaria.studio.common.ClassName;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Comment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

/**
 * Writes project related data to files
 * <p>
 * Applies project setting changes by editing the text of build.gradle in place. Edit positions
 * come from a Groovy AST parsed from the current text.
 * <p>
 * Edits build.gradle text held in a StringBuilder by parsing it into a Groovy AST, finding nodes,
 * and splicing text at their locations. A node location is valid only for the text it was parsed
 * from, so most steps parse the text again before editing.
 * <p>
 * Edits build.gradle text held in a StringBuilder, and related project files, when modules or
 * settings change. Each build.gradle helper reparses the current text first, because earlier
 * inserts and removals shift every offset.
 */
@SuppressWarnings({"Duplicates", "unchecked"})
public class ProjectWriter implements ContextXmlResourceUpdater {

    // Matches a whole Gradle version string, and group 2 is the leading integer. For "4.10.3"
    // group 1 is "4.10.3" and group 2 is "4". "4.0-rc-1" also matches through the optional
    // letters-dash-digits qualifier, and an optional tail of -SNAPSHOT or a 14-digit stamp with an
    // optional ±hhmm offset is allowed. updateSupportGroovy reads only group 2, to decide whether
    // classesDir lines are generated.
    private static final Pattern GRADLE_VERSION_PATTERN =
            Pattern.compile("((\\d+)(\\.\\d+)+)(-(\\p{Alpha}+)-(\\d+[a-z]?))?(-(SNAPSHOT|\\d{14}([-+]\\d{4})?))?");

    // Current state of the project model. Most helpers read new values from here rather than from
    // Changes, so the handlers rely on the model already holding the new values when an event
    // arrives. Changes is used mainly for previous values.
    protected Project project;
    protected EventEngine eventEngine;
    protected AstGenerator astGenerator;
    protected RegisteredProjects registeredProjects;
    protected FileProc fileProc;
    protected TemplateEngine templateEngine;
    protected BaseSources baseSources;
    protected ScriptRunner scriptRunner;
    protected Console console;
    protected Config config;
    // Performs project-level actions such as clean, undeploy, Gradle assembly for the IDE and
    // regenerating IDE files. The event handlers call it after the files are written.
    protected ProjectControl projectControl;
    protected ThemeManager themeManager;
    protected JavaParser javaParser;
    protected ProjectCreator projectCreator;
    private FrontModuleCreator frontModuleCreator;
    // jelasticWriter, warBuildWriter and uberJarWriter each apply one settings object to
    // build.gradle. They are called when that property changes and again after build.gradle is
    // regenerated from a template.
    protected JelasticWriter jelasticWriter;
    protected WarBuildWriter warBuildWriter;
    protected UberJarWriter uberJarWriter;
    private DataStoreManager dataStoreManager;
    private ProjectStudioSettings studioSettings;
    // Sets a property in a chosen Scope. updatePersistenceFiles passes a null value here when the
    // core module is removed.
    protected AppPropertiesFacade appProperties;
    // Loaders tied to the web.xml of the core, web and portal modules. updateModulePrefix and
    // updateAppComponents use them through the WebXmlAppPropertiesLoader type to edit context
    // parameters.
    protected CoreAppPropertiesLoader coreAppPropertiesLoader;
    protected WebAppPropertiesLoader webAppPropertiesLoader;
    protected PortalAppPropertiesLoader portalAppPropertiesLoader;
    // Loader for the single-WAR web.xml. updateAppComponents uses it only when that file exists on
    // disk, while the per-module loaders are chosen by module flags.
    private SingleWarWebAppPropertiesLoader singleWarWebAppPropertiesLoader;
    private Logger log = LoggerFactory.getLogger(getClass());
    private RegisteredProjectsLoader registeredProjectsLoader;

    // Template text for a premium repository block, with ${...} placeholders that templateEngine
    // fills: the repository URL and the names of two root-project Gradle properties. In the
    // generated Gradle code the credentials come from those properties when they are present, and
    // otherwise from the CUBA_PREMIUM_USER and CUBA_PREMIUM_PASSWORD environment variables.
    // addPremiumRepository renders a literal with the same text.
    public static final String PREMIUM_REPO_MAVEN = "\n        maven {\n            url '${Studio_PREMIUM_REPOSITORY_URL}'\n            credentials {\n                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n            }\n        }";

    public static String SOURCE_TO_JAR_ON_WEB = "\n\n    jar {\n        with copySpec {\n            from sourceSets.main.allJava\n            include \"%s/web/toolkit/ui/client/**\"\n        }\n    }\n";

    // The two classesDir assignments that updateSupportGroovy adds to the generated groovy
    // configure block when the project's Gradle major version is 4 or higher.
    public static final String SOURCE_SETS_OUTPUT_CLASSES_DIR = "\n    sourceSets.main.output.classesDir = new File(project.buildDir, \"classes/main\")\n    sourceSets.test.output.classesDir = new File(project.buildDir, \"classes/test\")\n\n";

    // Order in which module configure blocks are expected to appear in build.gradle.
    // insertConfigureModuleNode takes the new module's index and walks back through this list to
    // find the closest earlier block already present, then inserts after it. globalModule at index
    // 0 is never inserted by that method, and a name missing from the list is skipped.
    private static List<String> MODULE_VARIABLES_ORDERED = Arrays.asList("globalModule", "coreModule",
            "guiModule", "webModule", "webThemesModule", "webToolkitModule", "desktopModule", "portalModule",
            "polymerClientModule");

    // Builds template bindings for project generation. Every caller calls setProject(project)
    // immediately before createBinding, so the binding reflects the current model.
    private ProjectGenerationBindingHelper projectGenerationBindingHelper;

    // Only stores the collaborators. Nothing is registered here, so no event reaches this instance
    // until start() runs.
    public ProjectWriter(Project project, EventEngine eventEngine, AstGenerator astGenerator,
                         RegisteredProjects registeredProjects, FileProc fileProc,
                         JelasticWriter jelasticWriter, TemplateEngine templateEngine,
                         BaseSources baseSources, ScriptRunner scriptRunner, Console console,
                         Config config, ProjectControl projectControl, ThemeManager themeManager,
                         JavaParser javaParser, ProjectCreator projectCreator,
                         ProjectStudioSettings studioSettings, AppPropertiesFacade appProperties,
                         CoreAppPropertiesLoader coreAppPropertiesLoader, WebAppPropertiesLoader webAppPropertiesLoader,
                         PortalAppPropertiesLoader portalAppPropertiesLoader, RegisteredProjectsLoader registeredProjectsLoader,
                         DataStoreManager dataStoreManager, SingleWarWebAppPropertiesLoader singleWarWebAppPropertiesLoader,
                         WarBuildWriter warBuildWriter, UberJarWriter uberJarWriter,
                         ProjectGenerationBindingHelper projectGenerationBindingHelper,
                         FrontModuleCreator frontModuleCreator) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.astGenerator = astGenerator;
        this.registeredProjects = registeredProjects;
        this.fileProc = fileProc;
        this.templateEngine = templateEngine;
        this.baseSources = baseSources;
        this.scriptRunner = scriptRunner;
        this.console = console;
        this.config = config;
        this.projectControl = projectControl;
        this.themeManager = themeManager;
        this.javaParser = javaParser;
        this.projectCreator = projectCreator;
        this.studioSettings = studioSettings;
        this.appProperties = appProperties;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.portalAppPropertiesLoader = portalAppPropertiesLoader;
        this.registeredProjectsLoader = registeredProjectsLoader;
        this.jelasticWriter = jelasticWriter;
        this.dataStoreManager = dataStoreManager;
        this.singleWarWebAppPropertiesLoader = singleWarWebAppPropertiesLoader;
        this.warBuildWriter = warBuildWriter;
        this.uberJarWriter = uberJarWriter;
        this.projectGenerationBindingHelper = projectGenerationBindingHelper;
        this.frontModuleCreator = frontModuleCreator;
    }

    @PostConstruct
    public void start() {
        // Registering subscribes every @Subscribe method of this instance. stop() must unregister
        // the same instance, or events keep being delivered to it.
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }


    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        if (event.getSource() instanceof FileWatcher)
            return; // don't handle changes from file watcher

        // Everything below is wrapped so that any Throwable, including exceptions that helpers
        // throw on purpose, is posted as an ExceptionEvent instead of reaching the event bus. A
        // failure skips all later steps for this event but leaves earlier file writes in place.
        try {
            Changes changes = event.getChanges();

            // Base sources are reloaded when the set or group of base projects changes, or when
            // the repository changed while the group is a snapshot. Later steps that read base
            // projects then see the new sources.
            if (changes.isChanged("ownBaseProjects") || changes.isChanged("baseProjectsGroup") || isChangedRepositoryAndSnapshotVersion(changes)) {
                baseSources.load(true);
            }

            if (changes.isChanged("gui")) {
                // Turning gui on requires the model to already contain a Gui module; otherwise the
                // IllegalStateException ends handling of this event. Turning it off deletes the
                // module directory named gui.
                if (project.isGui()) {
                    Module.Gui guiModule = project.getModuleOrNull(Module.Gui.class);
                    if (guiModule == null) {
                        throw new IllegalStateException("No gui module in the project");
                    }
                    projectCreator.createGuiModule(project);
                } else {
                    projectCreator.removeModuleDir(project, "gui");
                }
            }

            if (changes.isChanged("webToolkit")) {
                // Enabling the toolkit creates the module, refreshes the web module's web.xml and
                // points cuba.web.widgetSet at rootPackage.web.toolkit.ui.AppWidgetSet, e.g.
                // org.demo.web.toolkit.ui.AppWidgetSet for root package org.demo. Disabling
                // deletes the web-toolkit directory and passes null for that property.
                if (project.isWebToolkit()) {
                    projectCreator.createWebToolkitModule(project);
                    new WebModuleWebXmlUpdater().updateWebModuleWebXml();
                    webAppPropertiesLoader.setPropertyAndSave("cuba.web.widgetSet",
                            project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet", null);
                } else {
                    projectCreator.removeModuleDir(project, "web-toolkit");
                    webAppPropertiesLoader.setPropertyAndSave("cuba.web.widgetSet", null, null);
                }
            }

            // Computed once from the current base projects group. It picks the build script path
            // below and later decides whether app components are written into web.xml files.
            boolean platform_6_3_plus = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());
            boolean modulePrefixChanged = changes.isChanged("modulePrefix");
            // Three exclusive paths. Before 6.3, a base project change regenerates both scripts
            // from templates. A module prefix change edits each script in place or regenerates it.
            // Any other change edits the scripts in place. The first two paths also delete
            // Tomcat's shared and webapps directories and run gradle clean.
            if (changes.isChanged("ownBaseProjects") && !platform_6_3_plus) {
                recreateBuildScripts();
                dropAndSetupTomcat(changes);
            } else if (modulePrefixChanged) {

                // A script that defines a modulePrefix variable has only that definition edited. A
                // script without it is regenerated from its template instead of being edited.
                String buildGradleSource = StudioFiles.readString(project.files().getBuildGradle());
                AstNode buildGradleRootNode = astGenerator.getRootNode(buildGradleSource, "", SourceType.GROOVY);

                if (containsModulePrefix(buildGradleRootNode)) {
                    updateBuildGradle(changes);
                } else {
                    recreateBuildGradle();
                }

                String buildSettingsSource = StudioFiles.readString(project.files().getSettingsGradle());
                AstNode buildSettingsRootNode = astGenerator.getRootNode(buildSettingsSource, "", SourceType.GROOVY);

                if (containsModulePrefix(buildSettingsRootNode)) {
                    updateSettingsGradle(changes);
                } else {
                    recreateSettingsGradle();
                }

                // After a prefix change, Tomcat's deployed directories are deleted and gradle
                // clean runs. Tomcat is then dropped and set up again, but only when a port also
                // changed.
                cleanupTomcat();
                scriptRunner.runGradleTask(true, "clean");
                dropAndSetupTomcat(changes);
            } else {
                // Each of these returns at once when none of the properties it handles changed, so
                // an unrelated change writes neither script.
                updateBuildGradle(changes);
                updateSettingsGradle(changes);
            }

            // The jelastic, warBuild and uberJar blocks pass the new settings object straight to
            // their writer.
            if (changes.isChanged("jelastic")) {
                Jelastic jelastic = (Jelastic) changes.getCurr("jelastic");
                jelasticWriter.addOrUpdateJelasticSettings(jelastic);
            }

            if (changes.isChanged("warBuild")) {
                WarBuild warBuild = (WarBuild) changes.getCurr("warBuild");
                warBuildWriter.addOrUpdateWarBuildSettings(warBuild);
            }

            if (changes.isChanged("uberJar")) {
                UberJar uberJar = (UberJar) changes.getCurr("uberJar");
                uberJarWriter.addOrUpdateUberJarSettings(uberJar);
            }

            // context.xml is rewritten when either the main database or the data stores change.
            // The second argument to updateDataStores is true only when the data stores changed
            // without the main database.
            if (changes.isChanged("mainDbProperties") || changes.isChanged("dataStores")) {
                updateTomcatContextXml(changes);

                if (changes.isChanged("dataStores")) {
                    List prevDataStores = (List) changes.getPrev("dataStores");
                    dataStoreManager.updateDataStores(prevDataStores, !changes.isChanged("mainDbProperties"));
                }
            }

            if (changes.isChanged("ownBaseProjects")) {
                // Chart wiring applies only to projects with a web client. App components are
                // written into web.xml files only on 6.3 and later; earlier platforms had their
                // build scripts regenerated above instead.
                if (project.isWebClient()) {
                    processChartsBaseProject(changes);
                }
                if (platform_6_3_plus) {
                    updateAppComponents(changes);
                }
            }

            // Adds or removes the REST component scan in the web dispatcher context, based on the
            // previous value.
            if (changes.isChanged("includeRestForWeb")) {
                processRestForWeb(changes);
            }

            // The new prefix is propagated after the scripts are edited. Application properties
            // and file paths are updated, and a desktop module gets a webstart base path such as
            // app-webstart for prefix app. The project is then undeployed, and
            // ModulesPrefixChangeEvent is posted last, after the files are updated.
            if (modulePrefixChanged) {
                updateModulePrefix((String) changes.getPrev("modulePrefix"));
                Module.Desktop desktop = project.getModuleOrNull(Module.Desktop.class);
                if (desktop != null) {
                    desktop.setWebstartBasePath(project.getModulePrefix() + "-webstart");
                }
                projectControl.undeployProject();
                eventEngine.post(new ModulesPrefixChangeEvent());
            }

            if (changes.isChanged("polymerClient")) {
                // Enabling the front-end client creates its module and then runs the front module
                // creator's prepare step. Disabling deletes the polymer-client directory.
                if (project.isPolymerClient()) {
                    projectCreator.createPolymerClientModule(project, appProperties);
                    frontModuleCreator.prepare();
                } else {
                    projectCreator.removeModuleDir(project, "polymer-client");
                }
            }

            // IDE project files are regenerated when anything that affects module layout or naming
            // changes. A vcs change asks for the files to be removed and created again rather than
            // only created.
            if (changes.isChanged("name") ||
                    changes.isChanged("baseProjectsGroup") || isChangedRepositoryAndSnapshotVersion(changes) ||
                    changes.isChanged("ownBaseProjects") || changes.isChanged("core") ||
                    changes.isChanged("gui") ||
                    changes.isChanged("webClient") || changes.isChanged("desktopClient") ||
                    changes.isChanged("webToolkit") ||
                    changes.isChanged("portal") ||
                    changes.isChanged("polymerClient") ||
                    changes.isChanged("vcs") ||
                    modulePrefixChanged) {

                updateIdeProjectFiles(changes.isChanged("vcs"));
            }

            // A changed artifact version or snapshot flag triggers a project clean followed by
            // undeploy.
            if (changes.isChanged("artifactVersion") || changes.isChanged("artifactSnapshot")) {
                projectControl.cleanProject();
                projectControl.undeployProject();
            }
        } catch (Throwable e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    // True only when all of these hold: the main repository property changed, the new value is
    // non-null, it differs from the old one by _equals, and the base projects group version ends
    // in -SNAPSHOT. A repository switch with group version 1.2-SNAPSHOT returns true; the same
    // switch with group version 1.2 returns false.
    private boolean isChangedRepositoryAndSnapshotVersion(Changes changes) {
        if (!changes.isChanged("cubaRepository")) return false;

        Repository prevCubaRepo = (Repository) changes.getPrev("cubaRepository");
        Repository currCubaRepo = (Repository) changes.getCurr("cubaRepository");
        return currCubaRepo != null && !currCubaRepo._equals(prevCubaRepo) && StringUtils.endsWith(project.getBaseProjectsGroup().getVersion(), "-SNAPSHOT");
    }

    private void checkPremiumRepositoryUrl(StringBuilder contents) {
        // Studio maps the main repository URL to its premium repository URL. A null result means
        // there is no premium repository for that URL, and build.gradle is left alone.
        String premiumRepositoryUrl = Studio.getPremiumRepositoryUrl(project.getCubaRepositoryNN().getUrl());

        if (premiumRepositoryUrl == null)
            return;

        // The premium repository block follows whether any premium base project is in use: it is
        // added when one is and removed otherwise.
        if (project.isPremiumBaseProjectsAdded()) {
            addPremiumRepository(premiumRepositoryUrl, contents);
        } else {
            removePremiumRepository(premiumRepositoryUrl, contents);
        }
    }

    private void processRestForWeb(Changes changes) {
        // The dispatcher context property may list several files. The list is reversed so the
        // last-listed file is tried first, and the first one that exists on disk is the one
        // edited.
        List<String> webDispatchers = new ArrayList<>(webAppPropertiesLoader.getProperties("cuba.dispatcherSpringContextConfig"));
        Collections.reverse(webDispatchers);

        Module.Web webModule = project.getModule(Module.Web.class);

        boolean documentChanged = false;
        Document restDocument = null;
        Path restDocumentPath = null;
        for (String dispatcher : webDispatchers) {
            restDocumentPath = webModule.getReferencePath(dispatcher);

            if (Files.exists(restDocumentPath)) {
                restDocument = StudioXml.parse(restDocumentPath);
                break;
            }
        }

        // The previous value decides the direction. True means REST is being switched off, so an
        // existing component-scan for the REST package is removed. False means it is being
        // switched on. Unboxing requires that a previous value was recorded.
        boolean prevValue = (Boolean) changes.getPrev("includeRestForWeb");
        if (prevValue && restDocument != null) {
            Element root  = restDocument.getDocumentElement();
            for (Element componentScan : DomUtil.getChildren(root, "component-scan")) {
                String basePackage = componentScan.getAttribute("base-package");
                if ("com.telsaria.cuba.restapi".equals(basePackage)) {
                    root.removeChild(componentScan);
                    documentChanged = true;
                    break;
                }
            }
        } else if (!prevValue) {
            // Switching on needs a dispatcher file; without one, the exception ends this event's
            // handling. A matching component-scan that is already present is kept, so the element
            // is never duplicated.
            if (restDocument == null) {
                throw new IllegalStateException("dispatcher spring xml not found in web module");
            }

            Element componentScanElement = null;
            Element root = restDocument.getDocumentElement();
            for (Element componentScan : DomUtil.getChildren(root, "component-scan")) {
                String basePackage = componentScan.getAttribute("base-package");
                if ("com.telsaria.cuba.restapi".equals(basePackage)) {
                    componentScanElement = componentScan;
                    break;
                }
            }

            if (componentScanElement == null) {
                // The new element is created in the Spring context namespace with the context:
                // prefix, and its base-package is set to the REST package.
                componentScanElement = DomUtil.appendChild(root, "http://www.springframework.org/schema/context",
                        "context:component-scan");
                componentScanElement.setAttribute("base-package", "com.telsaria.cuba.restapi");
                documentChanged = true;
            }
        }

        // The file is written only after a real change. It goes to the path of the parsed
        // document, since the loop stopped on that path.
        if (documentChanged) {
            StudioFiles.writeString(restDocumentPath, StudioXml.print(restDocument, project));
        }
    }


    @Subscribe
    public void onModuleChange(ModuleChangeEvent event) {
        Changes changes = event.getChanges();

        if (changes.isChanged("mavenDependencies")) {
            updateMavenDependencies(event);
        }
    }

    @Subscribe
    public void onMavenDependencyChange(MavenDependencyChangeEvent event) {
        // Any Maven dependency change event, whatever its content, triggers the IDE assembly task
        // through projectControl.
        projectControl.cleanAssembleIde();
    }

    @Subscribe
    public void onVaadinAddonAdded(VaadinAddonAddedEvent event) {
        // Adds the add-on's widget set as an inherits entry of the app widget set descriptor.
        // Nothing happens when there is no web-toolkit module, the descriptor file is missing, or
        // the name is already inherited.
        new WidgetSetDescriptorUpdater().addInheritedWidgetSet(event.getWidgetSetName());
    }

    private void updateMavenDependencies(ModuleChangeEvent event) {
        Changes changes = event.getChanges();
        // Dependencies are compared by Set membership. A dependency counts as removed when no
        // equal entry is in the current set, even if only one part such as the version changed,
        // and it then also counts as new below.
        Set<MavenDependency> prevDependencies = (Set) changes.getPrev("mavenDependencies");
        Module module = event.getModule();
        Set<MavenDependency> currDependencies = module.getMavenDependencies();

        Set<MavenDependency> removeDependencies = new HashSet<>();
        for (MavenDependency prevDependency : prevDependencies) {
            if (!currDependencies.contains(prevDependency)) {
                removeDependencies.add(prevDependency);
            }
        }

        // One copy of build.gradle is edited in memory. Removals are applied before additions, and
        // the text is written back once at the end.
        StringBuilder source = new StringBuilder(StudioFiles.readString(project.files().getBuildGradle()));

        // remove missing dependencies
        if (!removeDependencies.isEmpty()) {
            // The configure block is found by the module name plus Module; module core gives
            // coreModule.
            AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);
            AstNode configureNode = ProjectParseHelper.getConfigureModuleNode(rootNode, module.getName() + "Module");
            List<AstNode> dependencies = ProjectParseHelper.getSimpleMavenDependencies(configureNode);
            // Walking the dependencies from last to first keeps the offsets of earlier nodes,
            // taken from the same parse, valid after each deletion behind them.
            for (int i = dependencies.size() - 1; i >= 0; i--) {
                AstNode dependencyNode = dependencies.get(i);
                if (mustRemoved(dependencyNode, removeDependencies, source)) {
                    Location loc = dependencyNode.getLocationIn(source);

                    int startIdx = loc.getStart();
                    // The deletion start moves back over the whitespace before the dependency, so
                    // its line break and indentation go with it and no blank line is left.
                    while (Character.isWhitespace(source.charAt(startIdx - 1)))
                        startIdx--;

                    source.delete(startIdx, loc.getEnd());
                }
            }
        }

        // add new dependencies
        Set<MavenDependency> newDependencies = new LinkedHashSet<>();
        // A LinkedHashSet keeps the new dependencies in the iteration order of the current set,
        // which is the order they are written.
        for (MavenDependency currDependency : currDependencies) {
            if (!prevDependencies.contains(currDependency)) {
                newDependencies.add(currDependency);
            }
        }

        if (!newDependencies.isEmpty()) {
            // The text is parsed again because the deletions above shifted every offset.
            AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);
            AstNode configureNode = ProjectParseHelper.getConfigureModuleNode(rootNode, module.getName() + "Module");

            AstNode dependencyNode = ProjectParseHelper.getDependenciesNode(configureNode);

            if (dependencyNode == AstNode.NOT_FOUND) {
                // Without a dependencies block, a new one is inserted at the start of the line of
                // the first type-28 child in the configure closure, that is, ahead of the block's
                // first statement. If that closure has no such child, the new dependencies are not
                // written.
                AstNode configureClosableBlock = configureNode.getParent().find(AstNodePredicates.type(50));

                AstNode firstExprNode = configureClosableBlock.findChild(AstNodePredicates.type(28));
                if (firstExprNode != AstNode.NOT_FOUND) {
                    Location loc = firstExprNode.getLocationIn(source);
                    int start = JavaParserHelper.getLineStartIndex(source, loc.getStart());

                    StringBuilder code = new StringBuilder();

                    // Generated block shape: a dependencies { line with four spaces of indent, one
                    // line per dependency with eight spaces, then a closing brace and a newline.
                    code.append("\n    dependencies {");
                    for (MavenDependency newDependency : newDependencies) {
                        code.append("\n        ").append(newDependency);
                    }
                    code.append("\n    }\n");

                    source.insert(start, code);
                }
            } else {
                AstNode dependencyClosableBlock = dependencyNode.find(AstNodePredicates.type(50));

                // When entries already exist, new lines go right after the last one. Each new
                // dependency is prefixed with a newline and eight spaces, and the dependency's
                // toString is used as its Gradle text.
                List<AstNode> expr = dependencyClosableBlock.findChildren(AstNodePredicates.type(28));
                int idxToInsert;
                // For an empty block, the scan moves forward from the block start to the first
                // whitespace or closing brace, so insertion lands just after the opening brace.
                if (expr.isEmpty()) {
                    Location loc = dependencyClosableBlock.getLocationIn(source);
                    idxToInsert = loc.getStart();
                    char currChar = source.charAt(idxToInsert);
                    while (!Character.isWhitespace(currChar) && currChar != '}') {
                        currChar = source.charAt(++idxToInsert);
                    }
                } else {
                    Location loc = expr.get(expr.size() - 1).getLocationIn(source);
                    idxToInsert = loc.getEnd();
                }

                StringBuilder code = new StringBuilder();

                for (MavenDependency newDependency : newDependencies) {
                    code.append("\n        ").append(newDependency);
                }

                source.insert(idxToInsert, code);
            }
        }

        // fileProc.writeString is called unconditionally, so build.gradle is rewritten on every
        // dependency change event, even when the text is unchanged.
        fileProc.writeString(project.files().getBuildGradle(), source.toString());
    }



    // Decides whether a dependency statement in build.gradle is one of those being removed. The
    // configuration name is the text of the statement's first child, e.g. compile. The argument is
    // the first grandchild of its type-33 child. Both must equal those of one removed dependency,
    // and any statement that cannot be read this way is kept.
    private boolean mustRemoved(AstNode dependencyNode, Set<MavenDependency> removeDependencies, StringBuilder source) {
        String configuration = dependencyNode.getFirstChild().getText();
        AstNode elistNode = dependencyNode.findChild(AstNodePredicates.type(33));
        AstNode exprBodyNode = elistNode.getFirstChild().getFirstChild();
        if (exprBodyNode == AstNode.NOT_FOUND)
            return false;
        String groupArtifactVersion;
        // A type-88 node is compared by its text. A type-27 node counts only when it calls
        // fileTree or files, and then the raw source between its offsets is compared, so spacing
        // and quoting must match the stored value exactly.
        if (exprBodyNode.getType() == 88) {
            groupArtifactVersion = exprBodyNode.getText();
        } else if (exprBodyNode.getType() == 27) {
            String methodName = exprBodyNode.getFirstChild().getText();
            // When the call's first child is of type 90, the method name sits three levels deeper
            // and is read from there.
            if (exprBodyNode.getFirstChild().getType() == 90)
                methodName = exprBodyNode.getFirstChild().getFirstChild().getFirstChild().getText();
            if (!Objects.equals(methodName, "fileTree") && !Objects.equals(methodName, "files"))
                return false;
            Location loc = exprBodyNode.getLocationIn(source);
            groupArtifactVersion = source.substring(loc.getStart(), loc.getEnd());
        } else
            return false;

        for (MavenDependency  removeDependency : removeDependencies)
            if (Objects.equals(removeDependency.getConfiguration(), configuration) &&
                    Objects.equals(removeDependency.getGroupArtifactVersion(), groupArtifactVersion))
                return true;
        return false;
    }

    // cuba.webAppUrl is built from localhost, the Tomcat port and the module prefix as the path,
    // so port 8080 with prefix app gives port 8080 and path /app. The same value goes to the core,
    // web, portal and desktop scopes.
    private void updateWebAppUrl() {
        String propertyKey = "cuba.webAppUrl";
        String propertyValue = "http://" + "localhost" + ":" + project.getTomcatPort() + "/" + project.getModulePrefix();

        updateAppProperties(
                propertyKey,
                propertyValue,
                new Scope[]{Scope.CORE, Scope.WEB, Scope.PORTAL, Scope.DESKTOP});
    }

    // Built like the web app URL, but with path /<prefix>-portal/api, e.g. /app-portal/api for
    // prefix app. It is stored as cuba.restApiUrl in all four scopes.
    private void updateRestApiUrl() {
        String propertyKey = "cuba.restApiUrl";
        String propertyValue = "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix() + "-portal/api";

        updateAppProperties(
                propertyKey,
                propertyValue,
                new Scope[]{Scope.CORE, Scope.WEB, Scope.PORTAL, Scope.DESKTOP});
    }

    // Applies a new module prefix to everything outside the build scripts that contains it.
    // Context names per scope, with prefix app: core gets app-core, web gets app, and portal gets
    // app-portal, the last only when a portal exists. URLs, web.xml config paths, app component
    // artifact names and front-end paths follow, then the hotDeployMapping settings.
    private void updateModulePrefix(String prevPrefix) {
        String modulePrefix = project.getModulePrefix();
        String webContextName = "cuba.webContextName";

        appProperties.setProperty(Scope.CORE, webContextName, modulePrefix + "-" + "core", null);
        appProperties.setProperty(Scope.WEB, webContextName, modulePrefix, null);
        if (project.isPortal()) {
            appProperties.setProperty(Scope.PORTAL, webContextName, modulePrefix + "-" + "portal", null);
        }

        updateConnectionUrlList();
        updateRestApiUrl();
        updateWebAppUrl();

        updateAppPropertiesConfigInWebXml(coreAppPropertiesLoader, prevPrefix, modulePrefix + "-" + "core");
        updateAppPropertiesConfigInWebXml(webAppPropertiesLoader, prevPrefix, modulePrefix);
        updateAppPropertiesConfigInWebXml(portalAppPropertiesLoader, prevPrefix, modulePrefix + "-" + "portal");

        updateAppComponentArtifactName(prevPrefix);

        updatePolymerPaths(modulePrefix);

        List<String> mappingSetting = project.getSettingsList("hotDeployMapping");
        // Without hotDeployMapping entries the method ends here and the settings are not saved.
        if (mappingSetting.isEmpty())
            return;

        List<String> result = new ArrayList<>();
        for (String dirMapping : mappingSetting) {
            // An entry that does not split into exactly two parts is copied into result as it is.
            String[] parts = dirMapping.split(":");
            if (parts.length != 2) {
                result.add(dirMapping);
                continue;
            }

            // The pattern matches conf, a separator (/, \ or |), the old prefix, and then a -,
            // separator, space or end of text. The replacement changes the separator to / and
            // keeps the following character through $2. With old prefix old and new prefix app,
            // conf/old-core becomes conf/app-core and conf\old becomes conf/app.
            Matcher matcher = Pattern.compile("conf(?:/|\\|\\\\)("+prevPrefix+")(-|/|\\\\|\\|\\s|$)").matcher(parts[1]);
            result.add(parts[0] + ":" + matcher.replaceAll("conf/" + project.getModulePrefix() + "$2"));
        }

        // All hotDeployMapping values are replaced as PROJECT-type settings, in their existing
        // order, and then saved to the project path.
        project.getSettings().removeAll("hotDeployMapping");
        for (String s : result) {
            project.getSettings().put("hotDeployMapping", new SettingsValue(s, SettingsType.PROJECT));
        }

        studioSettings.saveSettings(project.getSettings(), project.getPath());
    }

    // Renames artifact name attributes in the app component descriptor. Only name attributes of
    // artifact elements that start with the old prefix plus a dash change, and the rest of the
    // value is kept: old-core becomes app-core for prefix app, while oldcore and other attributes
    // stay. The file is rewritten whenever it exists, even if nothing matched.
    private void updateAppComponentArtifactName(String prevPrefix) {
        Path appComponentDescriptorPath = project.files().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorPath))
            return;
        Document doc = StudioXml.parse(appComponentDescriptorPath);
        StudioXml.walkAttributesRecursive(doc.getDocumentElement(), (element, attribute) -> {
            if (!Objects.equals("artifact", element.getTagName()) ||
                    !Objects.equals("name", attribute.getName()))
                return;
            String value = attribute.getValue();
            if (!StringUtils.startsWith(value, prevPrefix+"-"))
                return;
            String otherPart = value.substring(prevPrefix.length());
            attribute.setValue(project.getModulePrefix() + otherPart);
        });
        fileProc.writeString(appComponentDescriptorPath, StudioXml.print(doc, project));
    }

    // Writes the same key and value into each given scope, in array order, with one setProperty
    // call each.
    private void updateAppProperties(String key, String value, Scope[] scopes) {
        for (Scope scope : scopes) {
            appProperties.setProperty(scope, key, value, null);
        }
    }

    private void updateConnectionUrlList() {
        String connectionUrlList = "cuba.connectionUrlList";
        // The core address is localhost, the port and /<prefix>-core, e.g. path /app-core. It is
        // written to the web, portal and desktop scopes only.
        String url = "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix() + "-core";

        updateAppProperties(connectionUrlList, url, new Scope[]{Scope.WEB, Scope.PORTAL, Scope.DESKTOP});

        // If the desktop webstart template.jnlp exists, the argument starting with
        // cuba.connectionUrlList= is replaced with the new value. Only arguments under the
        // application-desc whose main-class is rootPackage.desktop.App are considered.
        Path templateJnlpPath = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (!Files.exists(templateJnlpPath))
            return;
        Document templateJnlpDoc = StudioXml.parse(templateJnlpPath);
        boolean isChanged = false;
        Element jnlpEl = templateJnlpDoc.getDocumentElement();
        String desktopAppClassName = project.getRootPackage() + ".desktop.App";
        for (Element appDescEl : DomUtil.getChildren(jnlpEl, "application-desc")) {
            if (!desktopAppClassName.equals(appDescEl.getAttribute("main-class")))
                continue;
            for (Element argumentEl : DomUtil.getChildren(appDescEl, "argument")) {
                String argumentText = DomUtil.getText(argumentEl);
                // Only the first matching argument of each matching application-desc is rewritten.
                // The break leaves just the inner loop, and the file is written only if something
                // changed.
                if (argumentText == null || !argumentText.trim().startsWith("cuba.connectionUrlList="))
                    continue;
                DomUtil.setText(argumentEl, "cuba.connectionUrlList=" + url);
                isChanged = true;
                break;
            }
        }

        if (isChanged) {
            fileProc.writeString(templateJnlpPath, StudioXml.print(templateJnlpDoc, project));
        }
    }

    // Rewrites the appPropertiesConfig context-param of one module's web.xml so its conf path uses
    // the new name. The XPath binds the default namespace to the Java EE namespace. StudioRegex
    // builds the pattern from the old prefix, and each match becomes
    // conf/<value>/local.app.properties, e.g. conf/app-core/local.app.properties.
    private void updateAppPropertiesConfigInWebXml(WebXmlAppPropertiesLoader webXmlAppPropertiesLoader, String prevPrefix, String value) {
        Path webXmlPath = webXmlAppPropertiesLoader.getWebXmlPath();
        if(!Files.exists(webXmlPath))
            return;

        Document document = StudioXml.parse(webXmlPath);
        Element appPropertiesConfig = new XPathWrapper("/:web-app/:context-param[:param-name='appPropertiesConfig']/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee").evaluateAsElement(document);

        String appPropertiesConfigValue = DomUtil.getText(appPropertiesConfig);
        if (appPropertiesConfigValue == null)
            return;

        String newValue = StudioRegex.getPatternForWebXml(prevPrefix).matcher(appPropertiesConfigValue).replaceAll("conf/" + value + "/local.app.properties");

        DomUtil.setText(appPropertiesConfig, newValue);

        // The file is printed and written whenever the parameter exists, even if the pattern
        // matched nothing.
        fileProc.writeString(webXmlPath, StudioXml.print(document, project));
    }

    // Regenerates settings.gradle and then build.gradle from templates, clears Tomcat's deployed
    // files and runs gradle clean. Dropping and setting up Tomcat is left to the caller.
    public void recreateBuildScripts() {
        recreateSettingsGradle();
        recreateBuildGradle();

        cleanupTomcat();
        scriptRunner.runGradleTask(true, "clean");

    }

    private void cleanupTomcat() {
        // A Tomcat path of <unknown> means nothing is deleted.
        if ("<unknown>".equals(project.getTomcatPath()))
            return;

        try {
            Path tomcatPath = Paths.get(project.getTomcatPath());
            Path path;
            // Deletes the shared and webapps directories under the Tomcat path. Only an
            // IOException is turned into an ExceptionEvent wrapping TomcatCleanupException; other
            // failures reach the caller.
            path = tomcatPath.resolve("shared");
            fileProc.deleteRecursively(path);

            path = tomcatPath.resolve("webapps");
            fileProc.deleteRecursively(path);
        } catch (IOException e) {
            eventEngine.post(new ExceptionEvent(this, new TomcatCleanupException(e), true, true, true));
        }
    }

    private void updateSettingsGradle(Changes changes) {
        // Returns early unless a property that settings.gradle contains changed: the name, a
        // module flag or the module prefix.
        if (!changes.isChanged("name") &&
                !changes.isChanged("webThemes") &&
                !changes.isChanged("core") &&
                !changes.isChanged("gui") &&
                !changes.isChanged("webClient") &&
                !changes.isChanged("desktopClient") &&
                !changes.isChanged("portal") &&
                !changes.isChanged("webToolkit") &&
                !changes.isChanged("polymerClient") &&
                !changes.isChanged("modulePrefix"))
            return;
        log.debug("Updating settings.gradle");
        Path path = project.files().getSettingsGradle();
        StringBuilder source = new StringBuilder(StudioFiles.readString(path));

        if (changes.isChanged("name")) {
            // The name literal is replaced together with its quotes and written single-quoted, so
            // name shop becomes 'shop'. A script whose name cannot be located raises
            // UnsupportedOperationException.
            AstNode node = ProjectParseHelper.getProjectNameNode(source.toString(), astGenerator);
            if (node == null) {
                log.warn("Unable to parse project name from settings.gradle");
                throw new UnsupportedOperationException();
            }

            Location loc = node.getLocationIn(source);
            String projectName = (String) changes.getCurr("name");
            source.replace(loc.getStart(), loc.getEnd(), "'" + projectName + "'");
        }

        // The web-themes flag is acted on only on 6.3 and later.
        if (changes.isChanged("webThemes") && BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            addModuleToSettingsGradle(source, "web-themes", project.isWebThemes());
        }
        if (changes.isChanged("core"))
            addModuleToSettingsGradle(source, "core", project.isCore());
        if (changes.isChanged("gui"))
            addModuleToSettingsGradle(source, "gui", project.isGui());
        if (changes.isChanged("webClient"))
            addModuleToSettingsGradle(source, "web", project.isWebClient());
        if (changes.isChanged("desktopClient"))
            addModuleToSettingsGradle(source, "desktop", project.isDesktopClient());
        if (changes.isChanged("portal"))
            addModuleToSettingsGradle(source, "portal", project.isPortal());
        if (changes.isChanged("webToolkit"))
            addModuleToSettingsGradle(source, "web-toolkit", project.isWebToolkit());
        if (changes.isChanged("polymerClient"))
            addModuleToSettingsGradle(source, "polymer-client", project.isPolymerClient());
        // Module entries are edited first and the modulePrefix definition last, each step parsing
        // the text again. settings.gradle is written once at the end.
        if (changes.isChanged("modulePrefix"))
            updateModulePrefixInGradle((String) changes.getPrev("modulePrefix"), source);
        fileProc.writeString(path, source.toString());
    }

    // Adds or removes one module in settings.gradle, both its entry in the include call and its
    // projectDir line. The include call is the first type-27 node that contains an include
    // identifier.
    public void addModuleToSettingsGradle(StringBuilder source, String moduleName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "settings.gradle", SourceType.GROOVY);
        AstNode includeNode = rootNode
                .find(input -> input != null && input.getType() == 27
                        && input.find(AstNodePredicates.groovyIdentifierName("include")) != AstNode.NOT_FOUND);

        if (moduleExists) {
            AstNode elistNode = includeNode.find(AstNodePredicates.type(33));
            if (elistNode == AstNode.NOT_FOUND)
                return;
            // If the script defines modulePrefix, the entry uses Groovy interpolation, which needs
            // double quotes: ":${modulePrefix}-web". Otherwise the current prefix is written in
            // single quotes, e.g. ':app-web' for prefix app.
            boolean containsModulePrefix = containsModulePrefix(rootNode);
            char bracketSymbol = containsModulePrefix ? '"' : '\'';
            StringBuilder code = new StringBuilder();
            code.append(bracketSymbol).append(':');
            code.append(containsModulePrefix ? "${modulePrefix}" : project.getModulePrefix()).append("-").append(moduleName).append(bracketSymbol);
            Location loc = elistNode.getLocationIn(source);
            String prefixedName = code.toString();
            String moduleDir = moduleName;
            // web-themes lives in modules/web/themes; every other module's directory has the
            // module's name.
            if (moduleDir.equals("web-themes"))
                moduleDir = "web/themes";
            // The entry is placed after the existing include arguments, and a projectDir line is
            // appended at the end of the file, e.g. project(':app-portal').projectDir = new
            // File(settingsDir, 'modules/portal'). The include insert happens first, so appending
            // at the end does not disturb its offset.
            source.insert(loc.getEnd(), ", " + prefixedName);
            source.append(String.format("\nproject(%s).projectDir = new File(settingsDir, 'modules/%s')", prefixedName,
                    moduleDir));
        } else {
            // Removal picks the first string literal in the include call that contains the module
            // name, and the first type-28 statement that mentions both projectDir and that name.
            // If either is missing, nothing is removed.
            AstNode includeModuleNode = includeNode
                    .find(AstNodePredicates.groovyStringLiteralContains(moduleName)).getParent();
            AstNode projectModuleNode = rootNode.find(
                    input -> input != null && input.getType() == 28
                            && input.exist(AstNodePredicates.groovyIdentifierName("projectDir"))
                            && input.exist(AstNodePredicates.groovyStringLiteralContains(moduleName)));
            if (includeModuleNode == AstNode.NOT_FOUND || projectModuleNode == AstNode.NOT_FOUND)
                return;
            Location includeLoc = includeModuleNode.getLocationIn(source);
            // The two characters before the entry, the comma and space that separate it from the
            // previous argument, are removed with it. The projectDir statement is removed together
            // with the one character after it.
            source.replace(includeLoc.getStart() - 2, includeLoc.getEnd(), "");
            Location projectLoc = projectModuleNode.getLocationIn(source);
            source.replace(projectLoc.getStart(), projectLoc.getEnd() + 1, "");
        }
    }

    /**
     * Create new settings.gradle
     */
    protected void recreateSettingsGradle() {
        console.println("Recreating settings.gradle");
        // The template is rendered into the settings.gradle path with a binding built from the
        // current model.
        projectGenerationBindingHelper.setProject(project);
        Map<String, Object> binding = projectGenerationBindingHelper.createBinding();
        templateEngine.processFile("pm/newProject/settings.gradle", project.files().getSettingsGradle(), binding);
    }

    protected void recreateBuildGradle() {
        console.println("Recreating build.gradle");
        projectGenerationBindingHelper.setProject(project);
        Map<String, Object> binding = projectGenerationBindingHelper.createBinding();
        // includeExtraGradle tells the template whether an extra.gradle file exists in the project
        // root.
        binding.put("includeExtraGradle", Files.exists(Paths.get(project.getPath(), "extra.gradle")));

        String templateBuildGradlePath;
        // Platforms 6.4 and later use one template; all older platforms use the other.
        if (BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup()))
            templateBuildGradlePath = "pm/newProjectByVersion/6.4.0-unbounded/build.gradle";
        else
            templateBuildGradlePath = "pm/newProjectByVersion/unbounded-6.3.S/build.gradle";

        templateEngine.processFile(templateBuildGradlePath, project.files().getBuildGradle(), binding);

        // These writers run after the template has produced the new build.gradle. They re-add
        // theme support and the cloud, WAR and uber JAR settings that the model holds.
        if (themeManager.isThemeExtensionExists() || themeManager.isCustomThemeExists())
            themeManager.addBuildGradleThemeSupport();

        if (project.isCloud())
            jelasticWriter.addOrUpdateJelasticSettings(project.getJelastic());

        if (project.isBuildWar())
            warBuildWriter.addOrUpdateWarBuildSettings(project.getWarBuild());

        if (project.hasUberJar())
            uberJarWriter.addOrUpdateUberJarSettings(project.getUberJar());
    }

    // Applies every changed build.gradle-related property to one in-memory copy of build.gradle.
    // The long guard lists every property handled below, with web-themes counted only from 6.3. If
    // none of them changed, the file is not even read.
    private void updateBuildGradle(Changes changes) {
        if (!changes.isChanged("baseProjectsGroup") && !changes.isChanged("artifactGroup") &&
                !changes.isChanged("artifactVersion") && !changes.isChanged("artifactSnapshot") &&
                !changes.isChanged("tomcatPath") && !changes.isChanged("mainDbProperties") &&
                !changes.isChanged("ideIdea") && !changes.isChanged("ideEclipse") &&
                !changes.isChanged("vcs") && !changes.isChanged("copyright") &&
                !changes.isChanged("mavenLocal") && !changes.isChanged("classComment") &&
                !changes.isChanged("tomcatPort") && !changes.isChanged("tomcatShutdownPort") &&
                !changes.isChanged("tomcatDebugPort") && !changes.isChanged("tomcatAjpPort") &&
                !changes.isChanged("groovySupport") && !changes.isChanged("widgetSetStyle") &&
                !changes.isChanged("ownBaseProjects") && !changes.isChanged("cubaRepository") &&
                !changes.isChanged("repositories") && (!changes.isChanged("webThemes") ||
                !BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) &&
                !changes.isChanged("core") && !changes.isChanged("gui") &&
                !changes.isChanged("webClient") && !changes.isChanged("desktopClient") &&
                !changes.isChanged("portal") && !changes.isChanged("webToolkit") &&
                !changes.isChanged("polymerClient") && !changes.isChanged("modulePrefix")) {

            return;
        }

        // contentsStr stays as read, so the final comparison can skip the write when nothing
        // changed.
        String contentsStr = StudioFiles.readString(project.files().getBuildGradle());

        StringBuilder contents = new StringBuilder();
        // The base projects version is applied first, on the plain string, because it is a textual
        // replace of every occurrence. All later edits work on the StringBuilder.
        if (changes.isChanged("baseProjectsGroup")) {
            contents.append(updateBaseProjectsVersion(changes, contentsStr));
        } else {
            contents.append(contentsStr);
        }

        // Repository edits come early. The main repository URL and credentials are handled first,
        // then the additional repositories, then the main repository's position among them, which
        // needs the additional blocks in place to find its neighbour.
        if (changes.isChanged("cubaRepository")) {
            updateCubaRepository(changes, contents);
        }

        if (changes.isChanged("repositories")) {
            updateAdditionalRepositories(changes, contents);
            updateCubaRepositoryPosition(changes, contents);
        }

        if (changes.isChanged("ownBaseProjects")) {
            // App component entries are added and removed. On 6.1 and later, the premium
            // repository block then follows whether a premium base project is still present.
            updateAppComponentsInBuildGradle(changes, contents);
            if (BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup())) {
                checkPremiumRepositoryUrl(contents);
            }
        }

        if (changes.isChanged("artifactGroup")) {
            updateArtifactGroup(changes, contents);
        }
        if (changes.isChanged("artifactVersion")) {
            updateArtifactVersion(changes, contents);
        }
        if (changes.isChanged("artifactSnapshot")) {
            updateArtifactSnapshot(changes, contents);
        }
        if (changes.isChanged("tomcatPath")) {
            updateTomcatPath(changes, contents);
        }
        if (changes.isChanged("copyright")) {
            updateCopyright(changes, contents);
        }
        if (changes.isChanged("webThemes") && BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            addWebThemesModule(contents, project.isWebThemes());
        }
        if (changes.isChanged("core")) {
            addCoreModule(contents, project.isCore());
        }
        if (changes.isChanged("gui")) {
            addGuiModule(contents, project.isGui());
        }
        if (changes.isChanged("webClient")) {
            addWebModule(contents, project.isWebClient());
        }
        if (changes.isChanged("desktopClient")) {
            addDesktopModule(contents, project.isDesktopClient());
        }
        if (changes.isChanged("portal")) {
            addPortalModule(contents, project.isPortal());
        }
        if (changes.isChanged("webToolkit")) {
            addWebToolkitModule(contents, project.isWebToolkit());
        }
        if (changes.isChanged("polymerClient")) {
            addPolymerClientModule(contents, project.isPolymerClient());
        }
        if (changes.isChanged("classComment")) {
            updateClassComment(changes, contents);
        }
        if (changes.isChanged("tomcatPort")) {
            updateTomcatPort(project.getTomcatPort(), contents);
        }
        if (changes.isChanged("tomcatShutdownPort")) {
            updateTomcatShutdownPort(project.getTomcatShutdownPort(), contents);
        }
        if (changes.isChanged("tomcatAjpPort")) {
            updateTomcatAjpPort(project.getTomcatAjpPort(), contents);
        }
        if (changes.isChanged("tomcatDebugPort")) {
            updateTomcatDebugPort(project.getTomcatDebugPort(), (String) changes.getPrev("tomcatDebugPort"), contents);
        }
        if (changes.isChanged("mavenLocal")) {
            updateMavenLocal(changes, contents);
        }

        // A main database change rewrites the createDb and updateDb task properties and the JDBC
        // driver lines. The data store manager and jelasticWriter then adjust their parts of the
        // same text.
        if (changes.isChanged("mainDbProperties")) {
            updateDbProperties(contents);
            updateDbDriver(changes, contents);
            dataStoreManager.updateBuildGradle(contents);
            jelasticWriter.updateHsqlInProcess(project.getJelastic(), contents);
        }
        if (changes.isChanged("groovySupport")) {
            updateSupportGroovy(contents, project.isGroovySupport());
        }

        // The IDE flags are passed with their previous and current values, so updateIde can skip a
        // change that does nothing.
        if (changes.isChanged("ideIdea")) {
            updateIde(contents, "idea", (Boolean) changes.getPrev("ideIdea"), (Boolean) changes.getCurr("ideIdea"));
        }
        if (changes.isChanged("ideEclipse")) {
            updateIde(contents, "eclipse", (Boolean) changes.getPrev("ideEclipse"), (Boolean) changes.getCurr("ideEclipse"));
        }
        if (changes.isChanged("vcs")) {
            updateVcs(changes, contents);
        }
        if (changes.isChanged("modulePrefix")) {
            updateModulePrefixInGradle((String) changes.getPrev("modulePrefix"), contents);
        }
        // A widget set style change is written and followed by gradle clean, except when the style
        // goes from unset to OBF. The clean task runs before the file is written below.
        if (changes.isChanged("widgetSetStyle") && (changes.getPrev("widgetSetStyle") != null || changes.getCurr("widgetSetStyle") != WidgetSetStyle.OBF)) {
            updateBuildWidgetSetStyle(changes, contents);
            scriptRunner.runGradleTask(true, "clean");
        }
        // Writing only when the text actually differs leaves build.gradle untouched when every
        // helper found nothing to do.
        if (!contentsStr.equals(contents.toString())) {
            fileProc.writeString(project.files().getBuildGradle(), contents.toString());
        }
        // Base project changes, or repository changes on a snapshot group, also trigger gradle
        // clean and Tomcat cleanup after the file is written.
        if (changes.isChanged("ownBaseProjects") || changes.isChanged("baseProjectsGroup") ||
                isChangedRepositoryAndSnapshotVersion(changes)) {
            scriptRunner.runGradleTask(true, "clean");
            cleanupTomcat();
        }

        // Tomcat is dropped and set up again only if a port changed.
        dropAndSetupTomcat(changes);
    }

    // Replaces the value of the modulePrefix definition in the given script text, and does nothing
    // when the prefix did not change. The new value is written single-quoted, so prefix app
    // becomes 'app'.
    private void updateModulePrefixInGradle(String prevModulePrefix, StringBuilder contents) {
        if (Objects.equals(prevModulePrefix, project.getModulePrefix())) {
            return;
        }
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "", SourceType.GROOVY);
        AstNode modulePrefixNode = ProjectParseHelper.getModuleDefinition(rootNode, "modulePrefix");
        // 88 is the string literal token type
        AstNode strLiteralNode = modulePrefixNode.findChild(AstNodePredicates.type(124))
                .findChild(AstNodePredicates.type(88));

        if (strLiteralNode == AstNode.NOT_FOUND) {
            // A definition without a plain string value is left untouched and only logged.
            log.error("Module prefix was not updated. STRING_LITERAL node not found for modulePrefix definition in build.gradle");
            return;
        }

        Location loc = strLiteralNode.getLocationIn(contents);
        contents.replace(loc.getStart(),loc.getEnd(), "'" + project.getModulePrefix() +"'");
    }

    // Runs dropTomcat and setupTomcat in one Gradle call when the port, shutdown port, debug port
    // or AJP port changed; otherwise does nothing.
    private void dropAndSetupTomcat(Changes changes) {
        if (changes.isChanged("tomcatPort") || changes.isChanged("tomcatShutdownPort") ||
                changes.isChanged("tomcatDebugPort") || changes.isChanged("tomcatAjpPort")) {
            scriptRunner.runGradleTask(true, "dropTomcat", "setupTomcat");
        }
    }

    // Moves the main repository's maven block when its index in the repository list changed. Its
    // text is cut out, the script is parsed again, and the text is inserted after the block of the
    // repository now before it, or before the first maven block when it is now first. A current
    // list [A, main, B] places it after A's block.
    private void updateCubaRepositoryPosition(Changes changes, StringBuilder contents) {
        List<Repository> prevRepositories = new ArrayList<>((Collection) changes.getPrev("repositories"));
        List<Repository> currRepositories = new ArrayList<>((Collection) changes.getCurr("repositories"));
        CubaRepository prevCubaRepo = Project.getCubaRepository(prevRepositories);
        CubaRepository currCubaRepo = Project.getCubaRepository(currRepositories);
        // Nothing moves if either list lacks a main repository, the two indexes are equal, or no
        // maven block has the new URL.
        if (currCubaRepo == null || prevCubaRepo == null) {
            return;
        }

        int currIdx = currRepositories.indexOf(currCubaRepo);
        int prevIdx = prevRepositories.indexOf(prevCubaRepo);
        if (prevIdx == currIdx) {
            return;
        }

        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode mavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, currCubaRepo.getUrl());
        if (mavenNode == AstNode.NOT_FOUND) {
            return;
        }

        Location loc = mavenNode.getLocationIn(contents);
        String mavenSource = contents.substring(loc.getStart(), loc.getEnd());
        removeMavenNode(contents, mavenNode);

        rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        addRepositorySourceAfter(mavenSource, currIdx == 0 ? null : currRepositories.get(currIdx - 1), rootNode, contents);
    }

    // Compares additional repositories by URL and then by _equals, skipping the main repository on
    // both sides. A repository whose URL is unchanged but whose credentials differ counts as both
    // removed and new, so its block is deleted and regenerated.
    private void updateAdditionalRepositories(Changes changes, StringBuilder contents) {
        List<Repository> prevRepositories = new ArrayList<>((Collection) changes.getPrev("repositories"));
        List<Repository> currRepositories = new ArrayList<>((Collection) changes.getCurr("repositories"));

        List<Repository> newRepositories = new ArrayList<>();
        for (Repository currRepository : currRepositories) {
            if (currRepository instanceof CubaRepository) {
                continue;
            }

            Repository prevRepository = findRepositoryByUrl(prevRepositories, currRepository.getUrl());
            if (prevRepository != null && prevRepository._equals(currRepository)) {
                continue;
            }

            newRepositories.add(currRepository);
        }

        List<Repository> removeRepositories = new ArrayList<>();
        for (Repository prevRepository : prevRepositories) {
            if (prevRepository instanceof CubaRepository) {
                continue;
            }

            Repository currRepository = findRepositoryByUrl(currRepositories, prevRepository.getUrl());
            if (currRepository != null && currRepository._equals(prevRepository)) {
                continue;
            }

            removeRepositories.add(prevRepository);
        }

        // Each removal parses the text again, because earlier deletions shifted the offsets. A
        // repository whose block is not found is passed on and ignored by removeMavenNode.
        if (!removeRepositories.isEmpty()) {
            for (Repository removeR : removeRepositories) {
                AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
                AstNode mavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, removeR.getUrl());
                removeMavenNode(contents, mavenNode);
            }
        }

        if (!newRepositories.isEmpty()) {
            for (Repository newRepository : newRepositories) {
                AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
                AstNode mavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, newRepository.getUrl());
                // A block is generated only when none with that URL exists yet. It is placed after
                // the block of the repository that precedes it in the current list, or before the
                // first maven block when it comes first.
                if (mavenNode == AstNode.NOT_FOUND) {
                    int idx = currRepositories.indexOf(newRepository);
                    if (idx < 0) {
                        continue;
                    }

                    addRepositorySourceAfter(generateAdditionalRepositorySource(newRepository), idx == 0 ? null :
                            currRepositories.get(idx - 1), rootNode, contents);
                }
            }
        }
    }

    // Deletes a maven block together with the whitespace before it. NOT_FOUND is ignored, so
    // callers can pass a lookup result directly.
    private void removeMavenNode(StringBuilder contents, AstNode mavenNode) {
        if (mavenNode != AstNode.NOT_FOUND) {
            Location loc = mavenNode.getLocationIn(contents);
            int start = getLocationStart(contents, loc);
            contents.delete(start, loc.getEnd());
        }
    }

    // Places repository text after linkRepo's maven block. If linkRepo is null or its block is
    // missing, the text goes at the start of the first maven block's line, so it comes first.
    // Either way it gets eight spaces of indent, and with no maven blocks at all nothing is
    // inserted.
    private void addRepositorySourceAfter(String newRepositorySource, Repository linkRepo, AstNode rootNode,
                                                 StringBuilder contents) {
        AstNode linkRepoNode = linkRepo == null ? AstNode.NOT_FOUND : ProjectParseHelper.findMavenNodeByUrl(
                rootNode, linkRepo.getUrl());
        if (linkRepoNode == AstNode.NOT_FOUND) {
            List<AstNode> mavenNodes = ProjectParseHelper.getMavenNodes(rootNode);
            if (mavenNodes.isEmpty()) {
                return;
            }
            AstNode firstMavenNode = mavenNodes.get(0);
            Location loc = firstMavenNode.getLocationIn(contents);
            int start = JavaParserHelper.getLineStartIndex(contents, loc.getStart());
            contents.insert(start, "        " + newRepositorySource + "\n");
        } else {
            Location loc = linkRepoNode.getLocationIn(contents);
            contents.insert(loc.getEnd(), "\n        " + newRepositorySource);
        }
    }

    // Builds a maven block for a repository: url 'U' on its own line, then a credentials block
    // only when a user is set, with the password line only when a password is also set. The first
    // line has no indent because callers add it before inserting.
    public static String generateAdditionalRepositorySource(Repository repository) {
        StringBuilder sb = new StringBuilder();
        sb.append("maven {\n            url '")
                .append(repository.getUrl()).append("'\n");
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
    private Repository findRepositoryByUrl(Collection<Repository> repositories, String url) {
        // Returns the first repository whose URL equals url exactly, or null. url itself must not
        // be null.
        return repositories.stream().filter(r -> url.equals(r.getUrl())).findFirst().orElse(null);
    }

    // Applies a main repository URL change to build.gradle. The block is found by the previous
    // URL; if the block or its url entry is missing, a warning is logged and nothing changes.
    // Otherwise external repositories, credentials and the premium block are adjusted, and the url
    // literal is replaced single-quoted.
    private void updateCubaRepository(Changes changes, StringBuilder contents) {
        Repository prevRepository = (Repository) changes.getPrev("cubaRepository");
        Repository currRepository = (Repository) changes.getCurr("cubaRepository");

        String currRepoUrl = currRepository.getUrl();
        String prevRepoUrl = prevRepository.getUrl();
        if (Objects.equals(prevRepoUrl, currRepoUrl)) {
            return;
        }

        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode mavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, prevRepoUrl);
        if (mavenNode == AstNode.NOT_FOUND) {
            log.warn("Maven node({}) not found in build.gradle", prevRepoUrl);
            return;
        }

        AstNode urlMavenNode = mavenNode.find(ProjectParseHelper.getMavenUrlPredicate());
        if (urlMavenNode == AstNode.NOT_FOUND) {
            log.warn("Repository URL({}) is not found in build.gradle", prevRepoUrl);
            return;
        }

        // Moving onto the URL checked here adds the mavenCentral, jcenter and add-on repositories.
        // Moving off it removes them, and other switches leave them alone.
        if ("https://dl.bintray.com/cuba-platform/main".equals(currRepoUrl)) {
           if (!"https://dl.bintray.com/cuba-platform/main".equals(prevRepoUrl)){
               addExternalRepositories(rootNode, contents);
           }
        } else {
            if ("https://dl.bintray.com/cuba-platform/main".equals(prevRepoUrl)){
                removeExternalRepositories(rootNode, contents);
            }
        }
        // Credentials are updated while the block still carries the previous URL. For that reason
        // updateRepoCredentials looks up the new URL first and falls back to the old one.
        updateRepoCredentials((CubaRepository) currRepository, prevRepository, contents);
        Location location = urlMavenNode.getLocationIn(contents);
        contents.replace(location.getStart(), location.getEnd(), "'" + currRepoUrl + "'");

        if (project.isPremiumBaseProjectsAdded()) {
           updatePremiumRepoUrl(currRepoUrl, prevRepoUrl, contents);
        }
    }

    // Makes the credentials of the main repository block match the model, and stores the
    // expressions used as presentation credentials. A blank user or password removes any
    // credentials block. Otherwise a missing block is created, and an existing one has only its
    // literal values replaced.
    private void updateRepoCredentials(CubaRepository cubaRepo, Repository prevRepository, StringBuilder contents) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode cubaRepoNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, cubaRepo.getUrl());
        if (cubaRepoNode == AstNode.NOT_FOUND) {
            cubaRepoNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, prevRepository.getUrl());
        }
        // 27 is the closure token type
        AstNode credentialsNode = cubaRepoNode.find(input -> input != null &&
                input.getType() == 27 &&
                input.findChild(AstNodePredicates.groovyIdentifierName("credentials")) != AstNode.NOT_FOUND);

        if (StringUtils.isBlank(cubaRepo.getUser()) || StringUtils.isBlank(cubaRepo.getPassword())) {
            if (credentialsNode == AstNode.NOT_FOUND) {
                return;
            }
            Location loc = credentialsNode.getLocationIn(contents);
            int start = getLocationStart(contents, loc);
            contents.delete(start, loc.getEnd());
            cubaRepo.setPresentationCredentials(null);

            return;
        }

        if (credentialsNode == AstNode.NOT_FOUND) {
            AstNode urlNode = cubaRepoNode.find(ProjectParseHelper.getMavenUrlPredicate());
            if (urlNode == AstNode.NOT_FOUND) {
                return;
            }
            AstNode urlMethodCallNode = urlNode.getNthParent(2);
            if (urlMethodCallNode == AstNode.NOT_FOUND) {
                return;
            }

            Location loc = urlMethodCallNode.getLocationIn(contents);
            // The new credentials block goes at the start of the line after the url call, directly
            // below it. User and password first try the repoUser and repoPass Gradle properties:
            // username(rootProject.hasProperty('repoUser') ? rootProject['repoUser'] : 'name').
            int start = JavaParserHelper.getLineStartIndex(contents, loc.getEnd() + 1);

            Pair<String, String> presentationMavenCredentials = cubaRepo.getPresentationCredentials();
            // Stored presentation credentials are reused as written, so expressions kept from an
            // earlier edit survive. Without them, the model's values are single-quoted.
            String presentationRepositoryUser = presentationMavenCredentials == null ? AbstractTaskWriter.singleQuoted(cubaRepo.getUser())
                    : presentationMavenCredentials.first;
            String presentationRepositoryPassword = presentationMavenCredentials == null ?
                    AbstractTaskWriter.singleQuoted(cubaRepo.getPassword()) : presentationMavenCredentials.second;
            String credentialsSource = String.format("            credentials {\n" +
                    "                username(rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : %2$s)\n" +
                    "                password(rootProject.hasProperty('%3$s') ? rootProject['%3$s'] : %4$s)\n" +
                    "            }\n", "repoUser", presentationRepositoryUser, "repoPass", presentationRepositoryPassword);

            contents.insert(start, credentialsSource);

            cubaRepo.setPresentationCredentials(new Pair<>(presentationRepositoryUser, presentationRepositoryPassword));
        } else {
            AstNode usernameNode = ProjectParseHelper.getCredentialsMavenRepo(cubaRepoNode, "username");
            if (usernameNode == AstNode.NOT_FOUND) {
                return;
            }
            Pair<String, String> presentationCredentials = cubaRepo.getPresentationCredentials();
            String userName = presentationCredentials == null ? null : presentationCredentials.first;
            // Only a username or password that is a plain type-88 literal is overwritten. Any
            // other expression is kept, and the stored presentation value for it stays as it was.
            if (usernameNode.getType() == 88) {
                Location loc = usernameNode.getLocationIn(contents);
                userName = AbstractTaskWriter.singleQuoted(cubaRepo.getUser());
                contents.replace(loc.getStart(), loc.getEnd(), userName);
            }
            AstNode passwordNode = ProjectParseHelper.getCredentialsMavenRepo(cubaRepoNode, "password");
            if (passwordNode == AstNode.NOT_FOUND) {
                return;
            }
            String password = presentationCredentials == null ? null : presentationCredentials.second;
            if (passwordNode.getType() == 88) {
                Location loc = passwordNode.getLocationIn(contents);
                password = AbstractTaskWriter.singleQuoted(cubaRepo.getPassword());
                contents.replace(loc.getStart(), loc.getEnd(), password);
            }
            // Presentation credentials are cleared when no username text is known; otherwise the
            // pair just written or kept is stored.
            cubaRepo.setPresentationCredentials(StringUtils.isBlank(userName) ? null : new Pair<>(userName, password));
        }
    }

    // Adds the premium repository block right after the main repository block, unless a block with
    // that URL already exists. Its credentials use the premiumRepoUser and premiumRepoPass Gradle
    // properties and fall back to environment variables.
    private void addPremiumRepository(String premiumRepoUrl, StringBuilder contents) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode premiumMavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, premiumRepoUrl);
        if (premiumMavenNode == AstNode.NOT_FOUND) {
            AstNode cubaRepoNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, project.getCubaRepositoryNN().getUrl());
            Location location = SourceParser.getLocationEx(cubaRepoNode, contents);
            Map<String, Object> binding = new HashMap<>();
            binding.put("Studio_PREMIUM_REPOSITORY_URL", premiumRepoUrl);
            binding.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
            binding.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");
            contents.insert(location.getEnd(),
                    templateEngine.processString("\n" +
                                    "        maven {\n" +
                                    "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
                                    "            credentials {\n" +
                                    "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
                                    "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
                                    "            }\n" +
                                    "        }",
                            binding));
        }
    }

    // A missing premium block is accepted, since removeMavenNode ignores NOT_FOUND.
    private void removePremiumRepository(String premiumRepoUrl, StringBuilder contents) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode premiumMavenNode = ProjectParseHelper.findMavenNodeByUrl(rootNode, premiumRepoUrl);
        removeMavenNode(contents, premiumMavenNode);
    }

    // Each of the two main repository URLs recognised here is paired with its own premium URL: the
    // matching premium block is added and the other is removed. Any other main URL removes both
    // premium blocks.
    private void updatePremiumRepoUrl(@Nullable String currRepoUrl, @Nullable String prevUrlValue,
                                      StringBuilder contents) {
        if ("https://repo.cuba-platform.com/content/groups/work".equals(currRepoUrl)) {
            removePremiumRepository("https://cuba-platform.bintray.com/premium", contents);
            addPremiumRepository("https://repo.cuba-platform.com/content/groups/premium", contents);
        } else
        if ("https://dl.bintray.com/cuba-platform/main".equals(currRepoUrl)) {
            removePremiumRepository("https://repo.cuba-platform.com/content/groups/premium", contents);
            addPremiumRepository("https://cuba-platform.bintray.com/premium", contents);
        } else {
            removePremiumRepository("https://repo.cuba-platform.com/content/groups/premium", contents);
            removePremiumRepository("https://cuba-platform.bintray.com/premium", contents);
        }
    }

    // Removes the mavenCentral, jcenter and add-on repositories. Blocks are deleted from the last
    // end offset to the first, so each deletion leaves the stored offsets of the others valid:
    // ends 120, 300 and 200 are processed as 300, 200, 120.
    private void removeExternalRepositories(AstNode rootNode, StringBuilder contents) {
        List<AstNode> removeNodes = new ArrayList<>();
        removeNodes.add(ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "mavenCentral"));
        removeNodes.add(ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "jcenter"));
        removeNodes.add(ProjectParseHelper.findMavenNodeByUrl(rootNode, "http://maven.vaadin.com/vaadin-addons"));

        removeNodes.removeIf(astNode -> astNode == AstNode.NOT_FOUND);

        removeNodes.sort(Comparator.comparingInt((o) -> o.getLocationIn(contents).getEnd() * -1));

        for (AstNode removeNode : removeNodes) {
            Location loc = removeNode.getLocationIn(contents);
            int start = getLocationStart(contents, loc);
            contents.delete(start, loc.getEnd());
        }
    }

    // Adds whichever of mavenCentral, jcenter and the add-on repository is missing, at the start
    // of the line after the last statement in the repositories block. Nothing is added unless the
    // repositories node has exactly two children and its block holds at least one statement.
    private void addExternalRepositories(AstNode rootNode, StringBuilder contents) {
        AstNode repositoriesNode = ProjectParseHelper.getRepositoriesNode(rootNode);
        if (repositoriesNode == AstNode.NOT_FOUND || repositoriesNode.getChildren().size() != 2) return;

        StringBuilder insertCode = new StringBuilder();
        if (ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "mavenCentral") == AstNode.NOT_FOUND) {
            insertCode.append("        mavenCentral()\n");
        }
        if (ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "jcenter") == AstNode.NOT_FOUND) {
            insertCode.append("        jcenter()\n");
        }
        if (ProjectParseHelper.findMavenNodeByUrl(rootNode, "http://maven.vaadin.com/vaadin-addons") == AstNode.NOT_FOUND) {
            insertCode.append("        maven {\n" +
                    "            url 'http://maven.vaadin.com/vaadin-addons'\n" +
                    "        }\n");
        }

        AstNode closableBlockNode = repositoriesNode.getLastChild();
        List<AstNode> expressions = closableBlockNode.findChildren(AstNodePredicates.type(28));

        if (expressions.isEmpty()) return;

        AstNode lastExpr = expressions.get(expressions.size() - 1);

        Location loc = lastExpr.getLocationIn(contents);

        int start = JavaParserHelper.getLineStartIndex(contents, loc.getEnd() + 1);

        contents.insert(start, insertCode.toString());
    }

    /**************************************

     APP COMPONENTS

     **************************************/

    private void updateAppComponents(Changes changes) {
        // Removed components are taken out of the web.xml files and the desktop App class before
        // new ones are added.
        List<BaseProject> toRemoveAppComponents = getChangedAppComponents(changes, false);
        if (!toRemoveAppComponents.isEmpty()) {
            updateAppComponents(toRemoveAppComponents, false);
        }
        List<BaseProject> newAppComponents = getChangedAppComponents(changes, true);
        if (!newAppComponents.isEmpty()) {
            updateAppComponents(newAppComponents, true);
        }
    }

    private void updateAppComponentsInBuildGradle(Changes changes, StringBuilder contents) {
        // In build.gradle, additions are inserted before removals are applied. Removal reads root
        // dependencies on 6.5 and later and the buildscript classpath earlier, matching where
        // addAppComponentsInBuildGradle writes.
        List<BaseProject> newAppComponents = getChangedAppComponents(changes, true);
        if (!newAppComponents.isEmpty()) {
            addAppComponentsInBuildGradle(newAppComponents, contents);
        }
        List<BaseProject> toRemoveAppComponents = getChangedAppComponents(changes, false);
        if (!toRemoveAppComponents.isEmpty()) {
            removeAppComponentsInBuildGradle(toRemoveAppComponents, contents,
                    BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup()));
        }
    }

    // Returns the base projects present on one side of the ownBaseProjects change but not the
    // other, using list equality. Previous [A, B] and current [B, C] give [C] as new and [A] as
    // removed. An unchanged property yields an empty list.
    private List<BaseProject> getChangedAppComponents(Changes changes, boolean isNew) {
        List<BaseProject> changedAppComponents = new ArrayList<>();

        if (changes.isChanged("ownBaseProjects")) {
            List<BaseProject> prevBaseProjects = (List) changes.getPrev("ownBaseProjects");
            List<BaseProject> currBaseProjects = (List) changes.getCurr("ownBaseProjects");
            if (isNew) {
                changedAppComponents.addAll(currBaseProjects);
                changedAppComponents.removeAll(prevBaseProjects);
            } else {
                changedAppComponents.addAll(prevBaseProjects);
                changedAppComponents.removeAll(currBaseProjects);
            }
        }
        return changedAppComponents;
    }

    // Inserts one dependency line per base project after the statement holding the last existing
    // app component dependency. On 6.5 and later the line is appComponent("g:a:v") at four spaces
    // in the root dependencies; earlier it is classpath "g:a:v" at eight spaces in buildscript.
    // With no existing entry there is no anchor, and a RuntimeException is thrown.
    public void addAppComponentsInBuildGradle(List<BaseProject> baseProjects, StringBuilder contents) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);

        boolean platform_6_5_plus = BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup());

        List<AstNode> buildScriptDependencies;

        if (platform_6_5_plus) {
            buildScriptDependencies = ProjectParseHelper.getAppComponentDependencies(rootNode);
        } else {
            buildScriptDependencies = ProjectParseHelper.getClasspathBuildScriptDependencies(rootNode);
        }

        if (buildScriptDependencies.isEmpty()) {
            throw new RuntimeException("App component dependencies not fount. Please, check " +
                    (platform_6_5_plus ? "dependencies section of root node" : "dependencies block of buildscript section") +
                    " in build.gradle");
        }
        AstNode lastDependencyNode = buildScriptDependencies.get(buildScriptDependencies.size() - 1);

        Location loc = lastDependencyNode.getParent().getLocationIn(contents);
        int startIdx = loc.getEnd();

        StringBuilder code = new StringBuilder();
        for (BaseProject baseProject : baseProjects) {
            BaseModule.Global globalModule = baseProject.getModule(BaseModule.Global.class);
            // The GAV comes from the global module, so a base project without one fails this
            // precondition.
            Preconditions.checkNotNullArgument(globalModule, "Global module of " + baseProject + " is null");

            if (platform_6_5_plus) {
                code.append("\n    ").append("appComponent(\"");
            } else {
                code.append("\n        ").append("classpath \"");
            }

            code.append(globalModule.getGAV()).append("\"");
            if (platform_6_5_plus) {
                code.append(")");
            }
        }
        contents.insert(startIdx, code);
    }

    // Adds or removes component ids in each web.xml that applies: web, core and portal by module
    // flag, and the single-WAR web.xml by file existence. The desktop App class is regenerated
    // from the full list of own base projects rather than from the given ones, and web toolkit
    // widget sets are adjusted.
    public void updateAppComponents(List<BaseProject> baseProjects, final boolean add) {
        if (project.isWebClient()) {
            modifyComponentIdInWebXml(webAppPropertiesLoader, baseProjects, add);
        }
        if (project.isCore()) {
            modifyComponentIdInWebXml(coreAppPropertiesLoader, baseProjects, add);
        }
        if (project.isPortal()) {
            modifyComponentIdInWebXml(portalAppPropertiesLoader, baseProjects, add);
        }
        if (Files.exists(singleWarWebAppPropertiesLoader.getWebXmlPath())) {
            modifyComponentIdInWebXml(singleWarWebAppPropertiesLoader, baseProjects, add);
        }

        if (project.isDesktopClient() && !baseProjects.isEmpty()) {
            modifyComponentIdInAppClass();
        }

        if (project.isWebToolkit()) {
            modifyWidgetSet(baseProjects, add);
        }
    }

    // For each base project that declares cuba.web.widgetSet in its web properties, adds or
    // removes that widget set as an inherits entry. Projects without one are skipped.
    private void modifyWidgetSet(List<BaseProject> baseProjects, boolean toInsert) {
        for (BaseProject baseProject : baseProjects) {
            String widgetSetValue = baseProject.getProperty(BaseProject.PropertyScope.WEB, "cuba.web.widgetSet");
            if (StringUtils.isBlank(widgetSetValue)) {
                continue;
            }
            if (toInsert) {
                new WidgetSetDescriptorUpdater().addInheritedWidgetSet(widgetSetValue);
            } else {
                new WidgetSetDescriptorUpdater().removeInheritedWidgetSet(widgetSetValue);
            }
        }
    }

    // Finds the desktop App source through template.jnlp: the first application-desc whose
    // main-class ends in App and whose class file exists in the desktop module. Returns null when
    // the template is missing or no entry qualifies.
    @Nullable
    public Path getDesktopAppPath() {
        Path templateJnlpPath = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (!Files.exists(templateJnlpPath))
            return null;

        Document templateJnlpDoc = StudioXml.parse(templateJnlpPath);

        Element jnlpEl = templateJnlpDoc.getDocumentElement();
        for (Element appDescEl : DomUtil.getChildren(jnlpEl, "application-desc")) {
            String mainClassValue = appDescEl.getAttribute("main-class");
            if (!mainClassValue.endsWith("App")) {
                // skip if it is not an app class
                continue;
            }
            Module.Desktop desktopModule = project.getModule(Module.Desktop.class);

            Path desktopAppPath = desktopModule.getJavaOrGroovyClassPath(mainClassValue).getClassPath();
            if (Files.exists(desktopAppPath)){
                return desktopAppPath;
            }
        }
        return null;
    }

    private void modifyComponentIdInAppClass() {
        Path desktopAppPath = getDesktopAppPath();
        if (desktopAppPath == null)
            return;

        String desktopAppSource = StudioFiles.readString(desktopAppPath);

        // Component ids are the artifact groups of all own base projects, with duplicates dropped
        // and order kept; groups org.a, org.b, org.a give org.a org.b.
        Set<String> componentIds =
                project.getOwnBaseProjects().stream()
                        .map(BaseProject::getArtifactGroup)
                        .collect(Collectors.toCollection(LinkedHashSet::new));

        String newReturnValue = Joiner.on(' ').join(componentIds);
        // Only the first getDefaultAppComponents() method is rewritten. Its body is matched lazily
        // up to the first closing brace, so it must contain no nested block, and is replaced by a
        // single return of the space-joined ids, e.g. return "org.a org.b";. The file is written
        // only if the text changed.
        String newDesktopAppSource = desktopAppSource.replaceFirst(
                "\\b(String\\s+?getDefaultAppComponents\\s*?\\(\\s*?\\)\\s*\\{)[\\s\\S]*?(})",
                "$1\n        return \"" + newReturnValue + "\";\n    $2");

        if (!Objects.equals(desktopAppSource, newDesktopAppSource)) {
            fileProc.writeString(desktopAppPath, newDesktopAppSource);
        }
    }

    // Edits the appComponents context-param of one web.xml. The value is split on whitespace with
    // empty parts dropped, held in a LinkedHashSet to keep order and skip duplicates, then joined
    // with single spaces: a b plus inserted [c, a] gives a b c. The value is saved even when
    // nothing changed.
    private void modifyComponentIdInWebXml(WebXmlAppPropertiesLoader webXmlAppPropertiesLoader,
                                           List<BaseProject> baseProjects, boolean isInsert) {
        String appComponentsValue = webXmlAppPropertiesLoader.getContextParamValue("appComponents");
        Set<String> appComponents = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(appComponentsValue)) {
            appComponents.addAll(
                    Splitter.on(Pattern.compile("\\s"))
                            .omitEmptyStrings()
                            .splitToList(appComponentsValue));
        }

        List<String> componentIds = baseProjects.stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toList());

        if (isInsert) {
            appComponents.addAll(componentIds);
        } else {
            appComponents.removeAll(componentIds);
        }

        String newValue = Joiner.on(' ').join(appComponents);
        webXmlAppPropertiesLoader.setContextParamValueAndSave("appComponents", newValue);
    }

    // Removes app component entries whose dependency value is contained in some base project's
    // GAV; the substring test lets an entry such as g:a match g:a:1.0. Entries are visited from
    // last to first so deletions keep earlier offsets valid, and each entry is removed at most
    // once.
    public void removeAppComponentsInBuildGradle(List<BaseProject> baseProjects, StringBuilder contents,
                                                 boolean fromRootDependencies) {
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        List<AstNode> buildScriptDependencies;
        if (fromRootDependencies) {
            buildScriptDependencies = ProjectParseHelper.getAppComponentDependencies(rootNode);
        } else {
            buildScriptDependencies = ProjectParseHelper.getClasspathBuildScriptDependencies(rootNode);
        }

        for (int i = buildScriptDependencies.size() - 1; i >= 0; i--) {
            AstNode dependencyNode = buildScriptDependencies.get(i);
            AstNode elistNode = dependencyNode.getParent().findChild(AstNodePredicates.type(33));
            String dependencyValue = ProjectParseHelper.getDependsValue(elistNode);

            for (BaseProject baseProject : baseProjects) {
                BaseModule.Global globalModule = baseProject.getModule(BaseModule.Global.class);
                if (globalModule == null || !globalModule.getGAV().contains(dependencyValue)) {
                    continue;
                }
                // The deleted range is the node two levels above the dependency, extended back
                // over preceding whitespace so the whole line goes.
                Location loc = dependencyNode.getNthParent(2).getLocationIn(contents);
                int startIdx = loc.getStart();

                while (Character.isWhitespace(contents.charAt(startIdx - 1))) {
                    startIdx--;
                }

                contents.delete(startIdx, loc.getEnd());
                break;
            }
        }
    }

    // Maps each base project to its global module's GAV string, keeping list order.
    private List<String> baseProjectsConvertToDependency(List<BaseProject> baseProjects) {
        List<String> result = new ArrayList<>();
        for (BaseProject baseProject : baseProjects) {
            BaseModule.Global globalModule = baseProject.getModule(BaseModule.Global.class);
            result.add(globalModule.getGAV());
        }
        return result;
    }

    // Sets the style of the buildWidgetSet task in the web toolkit configure block to the new
    // value, single-quoted. An existing style value is replaced. Otherwise style = 'X' is added on
    // a new line after the widgetSetClass value, and a missing widgetSetClass throws. Without the
    // task nothing happens.
    private void updateBuildWidgetSetStyle(Changes changes, StringBuilder contents) {
        WidgetSetStyle currValue = (WidgetSetStyle) changes.getCurr("widgetSetStyle");

        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);

        AstNode webToolkitNode = ProjectParseHelper.getConfigureModuleNode(rootNode, "webToolkitModule");

        AstNode buildWidgetSetTask = ProjectParseHelper.getTaskNode(webToolkitNode.getParent(), "buildWidgetSet");
        if (buildWidgetSetTask != null) {
            AstNode styleProperty = ProjectParseHelper.getTaskStringPropertyNode(buildWidgetSetTask, "style");
            if (styleProperty != null) {
                Location location = styleProperty.getLocationIn(contents);
                contents.replace(location.getStart(), location.getEnd(), "'" + currValue.toString() + "'");
            } else {
                AstNode widgetSetClassNode = ProjectParseHelper.getTaskStringPropertyNode(rootNode, "widgetSetClass");
                if (widgetSetClassNode == null) {
                    throw new IllegalStateException("widgetSetClass node not found in build.gradle");
                }
                Location location = widgetSetClassNode.getLocationIn(contents);
                contents.insert(location.getEnd(), "\n" +
                        "        style = '" + currValue.toString() + "'");
            }
        }
    }

    // Adds or removes the configure block that applies the groovy plugin. Adding happens only when
    // no such block exists; the block covers globalModule plus the enabled core, gui, web, desktop
    // and portal modules and goes at the start of the globalModule configure block's line. Removal
    // happens only for a block shaped as canRemoveConfigure expects; otherwise a WARN notification
    // is posted.
    private void updateSupportGroovy(StringBuilder contents, boolean includeSupport) {
        AstNode rootNode = astGenerator.getRootNode(
                contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode configureWithGroovyPlugin = ProjectParseHelper
                .getConfigureWithGroovyPlugin(rootNode);

        if (includeSupport) {
            if (configureWithGroovyPlugin == null) {
                AstNode globalModule = ProjectParseHelper
                        .getConfigureModuleNode(rootNode, "globalModule");

                if (globalModule != AstNode.NOT_FOUND) {
                    Location loc = globalModule.getLocationIn(contents);
                    int start = JavaParserHelper.getLineStartIndex(contents, loc.getStart());
                    StringBuilder generatedCode = new StringBuilder(
                            "configure([" + getModuleNamesWithGroovySupport() + "]) {\n" +
                                    "    apply(plugin: 'groovy')\n" +
                                    "\n" +
                                    "    sourceSets {\n" +
                                    "        main { groovy { srcDirs = [\"src\"] } }\n" +
                                    "        test { groovy { srcDirs = [\"test\"] } }\n" +
                                    "    }\n");

                    // Gradle 4 or later also gets the two classesDir lines: for 4.10.3 group 2 is
                    // 4 and they are added, while 3.5 gives 3 and they are not. A blank or
                    // unparseable version adds nothing, and a parse failure is only logged.
                    String gradleVersion = project.getGradleVersion();
                    if (StringUtils.isNotBlank(gradleVersion)) {
                        try {
                            Matcher matcher = GRADLE_VERSION_PATTERN.matcher(gradleVersion);
                            if (matcher.matches()) {
                                int majorPart = Integer.parseInt(matcher.group(2), 10);
                                if (majorPart >= 4) {
                                    generatedCode.append("\n" +
                                            "    sourceSets.main.output.classesDir = new File(project.buildDir, \"classes/main\")\n" +
                                            "    sourceSets.test.output.classesDir = new File(project.buildDir, \"classes/test\")\n" +
                                            "\n");
                                }
                            }
                        } catch (Exception e) {
                            log.error("Error during parsing gradle version: " + gradleVersion);
                        }
                    }
                    generatedCode.append("}\n\n");

                    // If there is no globalModule configure block, nothing is inserted.
                    contents.insert(start, generatedCode);
                }

            } else {
                String msgNotify = "Support for the 'groovy' can not be added. build.gradle already " +
                        "contains configure module with 'groovy' plugin. build.gradle position: " +
                        configureWithGroovyPlugin.getLocationIn(contents).getStart();
                eventEngine.post(new NotificationEvent("WARN", msgNotify));
                log.warn(msgNotify);
            }

        } else {
            if (configureWithGroovyPlugin != null) {
                Location loc = configureWithGroovyPlugin.getLocationIn(contents);
                if (canRemoveConfigure(configureWithGroovyPlugin)) {
                    int start = getLocationStart(contents, loc);
                    contents
                        .delete(start, loc.getEnd());

                } else {
                    String msgNotify = "Support for the 'groovy' has not been removed from the build.gradle. " +
                            "Please remove it manually. Position: " + loc.getStart();
                    eventEngine.post(new NotificationEvent("WARN", msgNotify));
                    log.warn(msgNotify);
                }
            }
        }
    }

    // Numbers are Groovy AST token types: 50 - closable block, 28 - expression, 87 - identifier
    private boolean canRemoveConfigure(AstNode configureWithApplyPlugin) {
        // Accepts only a configure block whose closure has three or five children and exactly four
        // type-28 statements. The first statement's first identifier must be apply and the
        // second's must be sourceSets.
        AstNode closableBlock = configureWithApplyPlugin
            .findChild(AstNodePredicates.type(50));
        if (closableBlock.getChildren().size() == 3 ||
                closableBlock.getChildren().size() == 5) {
            List<AstNode> exprs = closableBlock
                .findChildren(AstNodePredicates.type(28));
            if (exprs.size() == 4) {
                AstNode applyIdent = exprs.get(0).find(AstNodePredicates.type(87));
                if (!"apply".equals(applyIdent.getText())) return false;

                AstNode sourceSetsIdent = exprs.get(1).find(AstNodePredicates.type(87));
                if (!"sourceSets".equals(sourceSetsIdent.getText())) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    // Lists the module variables that get the groovy plugin, always starting with globalModule;
    // with core and web enabled the result is globalModule, coreModule, webModule. The
    // web-toolkit, web-themes and front-end modules are never listed.
    private String getModuleNamesWithGroovySupport() {
        StringBuilder sb = new StringBuilder("globalModule");
        if (project.isCore())
            sb.append(", ").append("coreModule");
        if (project.isGui())
            sb.append(", ").append("guiModule");
        if (project.isWebClient())
            sb.append(", ").append("webModule");
        if (project.isDesktopClient())
            sb.append(", ").append("desktopModule");
        if (project.isPortal())
            sb.append(", ").append("portalModule");
        return sb.toString();
    }

    // Deletes several nodes using offsets from a single parse. Each range starts after the
    // preceding whitespace is stripped and is shifted left by the total length already removed
    // before it, so [10,20) and [40,50) become [10,20) and [30,40). The nodes must be in ascending
    // order and must not overlap.
    private void removeNodes(StringBuilder contents,
                             List<AstNode> pluginNodes) {
        int removed = 0;
        List<Location> locations = new ArrayList<>(pluginNodes.size());
        for (AstNode node : pluginNodes) {
            Location location = node.getLocationIn(contents);
            int start = getLocationStart(contents, location);
            int end = location.getEnd();
            locations.add(
                    new Location(start - removed, end - removed)
            );
            removed += (end - start);
        }

        for (Location location : locations) {
            contents.delete(location.getStart(), location.getEnd());
        }
    }

    // A port change rewrites the connection, REST and web app URLs, sets cuba.webPort in core, web
    // and portal, and then writes the port value in build.gradle.
    private void updateTomcatPort(String value, StringBuilder contents) {
        updateConnectionUrlList();
        updateRestApiUrl();
        updateWebAppUrl();
        updateAppProperties("cuba.webPort", project.getTomcatPort(),
            new AppPropertiesFacade.Scope[]{
                AppPropertiesFacade.Scope.CORE,
                AppPropertiesFacade.Scope.WEB,
                AppPropertiesFacade.Scope.PORTAL});

        getConfigurationParamWriter().updateTomcatPort(contents, value);
    }

    // When a previous debug port exists, the first socket(server: 'localhost', port: 'OLD') text
    // gets the new port, with the surrounding text kept through $1 and $2. If that text is not
    // found, a warning is logged. The configuration parameter is updated either way.
    private void updateTomcatDebugPort(String value, String prevValue, StringBuilder contents) {
        if (StringUtils.isNotBlank(prevValue)) {
            Matcher matcher = Pattern.compile("(socket\\s*?\\(server:\\s*?'localhost',\\s*?port:\\s*?')" +
                    prevValue + "('\\))")
                    .matcher(contents);

            if (matcher.find())
                contents.replace(0, contents.length(),
                        matcher.replaceFirst("$1" + value + "$2"));
            else
                log.warn("Update build.gradle was interrupted. Pattern '" + matcher.pattern().pattern() + "' not found");
        }
        getConfigurationParamWriter().updateTomcatDebugPort(contents, value);
    }

    private void updateTomcatShutdownPort(String value, StringBuilder contents) {
        getConfigurationParamWriter().updateTomcatShutdownPort(contents, value);
    }

    private void updateTomcatAjpPort(String tomcatAjpPort, StringBuilder contents) {
        getConfigurationParamWriter().updateTomcatAjpPort(contents, tomcatAjpPort);
    }

    private void updateVcs(Changes changes, StringBuilder contents) {
        Vcs vcs = (Vcs) changes.getCurr("vcs");
        // A null vcs becomes a null value, which the configuration writers treat as blank, so the
        // setting is removed.
        String vcsName = vcs != null ? vcs.ideName : null;
        getConfigurationParamWriter().updateVcs(contents, vcsName);
    }

    // Adds or removes apply(plugin: '<ide>') lines, and does nothing when the previous and current
    // values are equal. Turning the plugin off removes every apply of it and, for eclipse, also
    // the java plugin applied to the root project. Turning it on acts only when no apply exists
    // yet.
    private void updateIde(StringBuilder contents, String ideName, Boolean prev, Boolean curr) {
        if (Objects.equals(prev, curr)) {
            return;
        }

        AstNode rootNode = astGenerator.getRootNode(
                contents.toString(), "build.gradle", SourceType.GROOVY);
        List<AstNode> nodes =
                ProjectParseHelper.getPluginApplyNodes(rootNode, ideName);

        if (!curr) {
            removeNodes(contents, nodes);
            if (ideName.equals("eclipse")) {
                // 'eclipse' plugin is gone, so remove the 'java' plugin applied to the root project
                rootNode = astGenerator.getRootNode(
                        contents.toString(), "build.gradle", SourceType.GROOVY);
                AstNode javaPlugin = ProjectParseHelper
                        .getPluginApplyNodeFromRootProject(rootNode, "java");
                if (javaPlugin != null) {
                    Location location = javaPlugin.getLocationIn(contents);
                    int start = getLocationStart(contents, location);
                    contents.delete(start, location.getEnd());
                }
            }

        } else {
            if (nodes.isEmpty()) {
                // Turning on inserts the apply line before each apply of the cuba plugin. Offsets
                // come from one parse, so added records the text already inserted. For idea the
                // line is 22 characters, so cuba applies at 100 and 300 get inserts at 100 and
                // 322, and the LinkedHashMap keeps that ascending order.
                List<AstNode> cubaPluginNodes =
                        ProjectParseHelper.getPluginApplyNodes(rootNode, "cuba");
                int added = 0;
                String pluginValue = "apply(plugin: '" + ideName + "')\n";
                Map<Integer, String> insertsMap = new LinkedHashMap<>();
                for (AstNode cubaPluginNode : cubaPluginNodes) {
                    Location location = cubaPluginNode.getLocationIn(contents);
                    int start = location.getStart() + added;
                    String insertValue = pluginValue;
                    if (isInsertJavaPlugin(ideName, rootNode, cubaPluginNode)) {
                        insertValue += ("apply(plugin: 'java')\n");
                    }
                    insertsMap.put(start, insertValue);
                    added += insertValue.length();
                }

                for (Map.Entry<Integer, String> insert : insertsMap.entrySet()) {
                    contents.insert(insert.getKey(), insert.getValue());
                }
            }
        }
    }

    // The java plugin is added next to eclipse only for a cuba apply at the top level, and only
    // when the root project does not already apply java.
    private boolean isInsertJavaPlugin(String ideName, AstNode rootNode, AstNode cubaPluginNode) {
        AstNode parentCubaPluginNode = cubaPluginNode.getParent();
        // type 0: the plugin is applied at the top level of the script
        if (parentCubaPluginNode.getType() == 0 &&
                ideName.equals("eclipse")) {
            AstNode javaPlugin = ProjectParseHelper
                    .getPluginApplyNodeFromRootProject(rootNode, "java");
            if (javaPlugin == null) {
                return true;
            }
        }
        return false;
    }

    // Swaps the JDBC driver variable, JDBC dependency and test runtime lines when the database
    // type changes. The previous type supplies three regex patterns and the current type the
    // replacements, both for the platform version. replaceAll treats $ and \ in the replacements
    // as group syntax, and UNKNOWN on either side throws IllegalArgumentException.
    private void updateDbDriver(Changes changes, StringBuilder contents) {
        DbProperties prev = (DbProperties)changes.getPrev("mainDbProperties");
        DbProperties curr = (DbProperties)changes.getCurr("mainDbProperties");

        DbType prevDbType = prev.getType();
        DbType currDbType = curr.getType();
        if (prevDbType == currDbType) {
            return;
        }
        if (prevDbType == DbType.UNKNOWN || currDbType == DbType.UNKNOWN) {
            throw new IllegalArgumentException("Unsupported database type: " + prevDbType);
        }

        String prevDriverVarPattern = prevDbType.getPrevDriverVarPattern();
        String platformVersion = project.getBaseProjectsGroup().getPlatformVersion();
        String prevJdbcDepPattern = prevDbType.getPrevJdbcDepPattern(platformVersion);
        String prevTestRuntimePattern = prevDbType.getPrevTestRuntimePattern(platformVersion);

        String currDriverVar = currDbType.getCurrDriverVar(platformVersion, curr);
        String currJdbcDep = currDbType.getCurrJdbcDep(platformVersion, curr);
        String currTestRuntime = currDbType.getCurrTestRuntime(platformVersion, curr);

        String str = contents.toString();
        str = str.replaceAll(prevDriverVarPattern, currDriverVar);
        str = str.replaceAll(prevJdbcDepPattern, currJdbcDep);
        str = str.replaceAll(prevTestRuntimePattern, currTestRuntime);
        contents.replace(0, contents.length(), str);
    }

    // Replaces every occurrence of the previous group version in the whole text with the new one.
    // The same is done for each Gradle plugin matched by name and artifact group whose version
    // differs from the group version. Replacement is textual, so any equal string elsewhere in the
    // script changes too.
    private String updateBaseProjectsVersion(Changes changes, String contents) {
        BaseProjectsGroup prev = (BaseProjectsGroup)changes.getPrev("baseProjectsGroup");
        BaseProjectsGroup curr = (BaseProjectsGroup)changes.getCurr("baseProjectsGroup");

        contents = contents.replace(prev.getVersion(), curr.getVersion());

        for (GradlePlugin prevPlugin : prev.getGradlePlugins()) {
            for (GradlePlugin currPlugin : curr.getGradlePlugins()) {
                if (prevPlugin.getName().equals(currPlugin.getName()) &&
                    prevPlugin.getArtifactGroup().equals(currPlugin.getArtifactGroup()) &&
                        !Objects.equals(prev.getVersion(), prevPlugin.getVersion())) {
                    contents = contents.replace(prevPlugin.getVersion(), currPlugin.getVersion());
                }
            }
        }

        return contents;
    }

    private void updateClassComment(Changes changes, StringBuilder contents) {
        String classComment = (String) changes.getCurr("classComment");
        getConfigurationParamWriter()
            .updateClassComment(contents, classComment);

    }

    // Adds mavenLocal() at the start of the main repository block's line, so it is listed before
    // that block, or removes an existing mavenLocal() together with its leading whitespace. Adding
    // when there is no main repository block throws IllegalStateException.
    private void updateMavenLocal(Changes changes, StringBuilder contents) {
        boolean isMavenLocal = (Boolean) changes.getCurr("mavenLocal");

        AstNode rootNode = astGenerator.getRootNode(
                contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode mavenLocalNode =
                ProjectParseHelper.getRepositoriesMethodCallNode(rootNode, "mavenLocal");

        if (isMavenLocal && mavenLocalNode == AstNode.NOT_FOUND) {
            AstNode cubaRepoNode =
                    ProjectParseHelper.findMavenNodeByUrl(rootNode, project.getCubaRepositoryNN().getUrl());
            if (cubaRepoNode == AstNode.NOT_FOUND)
                throw new IllegalStateException("Maven node not found in build.gradle");

            Location loc = cubaRepoNode.getLocationIn(contents);
            int start = JavaParserHelper.getLineStartIndex(contents, loc.getStart());
            contents.insert(start, "        mavenLocal()\n");

        } else if (!isMavenLocal && mavenLocalNode != AstNode.NOT_FOUND) {
            Location location = mavenLocalNode.getLocationIn(contents);
            int start = getLocationStart(contents, location);
            contents.delete(start, location.getEnd());
        }

    }

    private void updateCopyright(Changes changes, StringBuilder contents) {
        String copyright = (String) changes.getCurr("copyright");

        getConfigurationParamWriter().updateCopyright(contents, copyright);
    }

    // Persistence settings are updated first. build.gradle then gets, in order, the module
    // definition, the configure-all entry, the groovy configure entry, the configure block and the
    // restart dependency, with each step parsing the text again.
    public void addCoreModule(StringBuilder source, boolean moduleExists) {
        updatePersistenceFiles(moduleExists);
        insertModuleDefinition(source, "core", moduleExists);
        insertModuleVarToConfigureAll(source, "core", moduleExists);
        insertModuleVarToConfigureGroovyPlugin(source, "core", moduleExists);
        insertConfigureModuleNode(source, "core", moduleExists);
        insertDeployModuleToRestartTask(source, "core", moduleExists);
    }

    // Besides the usual build.gradle entries, a web client switches its dependency between
    // globalModule and guiModule, adds or drops the gui jar in its deploy task, and adds or
    // removes the screens.xml include. A desktop client switches its dependency too.
    public void addGuiModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "gui", moduleExists);
        insertModuleVarToConfigureAll(source, "gui", moduleExists);
        insertModuleVarToConfigureGroovyPlugin(source, "gui", moduleExists);
        insertConfigureModuleNode(source, "gui", moduleExists);

        if (project.isWebClient()) {
            updateModuleDependsOnGui(source, "web", moduleExists);
            updateWebDeployTask(source, moduleExists);
            updateWebScreensXml(moduleExists);
        }

        if (project.isDesktopClient()) {
            updateModuleDependsOnGui(source, "desktop", moduleExists);
        }
    }

    // Web also gets a restart dependency and a cleanConf dependency on the undeploy task.
    public void addWebModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "web", moduleExists);
        insertModuleVarToConfigureAll(source, "web", moduleExists);
        insertModuleVarToConfigureGroovyPlugin(source, "web", moduleExists);
        insertConfigureModuleNode(source, "web", moduleExists);
        insertDeployModuleToRestartTask(source, "web", moduleExists);
        insertWebCleanConfToUndeployTask(source, moduleExists);
    }

    // web-themes gets only a definition and a configure block, with no configure-all or groovy
    // entries.
    public void addWebThemesModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "web-themes", moduleExists);
        insertConfigureModuleNode(source, "web-themes", moduleExists);
    }

    // Desktop adds a webstart deletion to the undeploy task. Data stores are written into the
    // desktop properties whether the module is being added or removed.
    public void addDesktopModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "desktop", moduleExists);
        insertModuleVarToConfigureAll(source, "desktop", moduleExists);
        insertModuleVarToConfigureGroovyPlugin(source, "desktop", moduleExists);
        insertConfigureModuleNode(source, "desktop", moduleExists);
        insertEntryToUndeployTask(source, "webstart", moduleExists);

        dataStoreManager.addDataStoresToModulePropertiesFile(AppPropertiesFacade.Scope.DESKTOP);
    }

    // Portal adds a deletion of its webapp to undeploy and a restart dependency. Data stores are
    // written into the portal properties in both directions.
    public void addPortalModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "portal", moduleExists);
        insertModuleVarToConfigureAll(source, "portal", moduleExists);
        insertModuleVarToConfigureGroovyPlugin(source, "portal", moduleExists);
        insertConfigureModuleNode(source, "portal", moduleExists);
        insertEntryToUndeployTask(source, "portal", moduleExists);
        insertDeployModuleToRestartTask(source, "portal", moduleExists);

        dataStoreManager.addDataStoresToModulePropertiesFile(AppPropertiesFacade.Scope.PORTAL);
    }

    public void addWebToolkitModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "web-toolkit", moduleExists);
        insertModuleVarToConfigureAll(source, "web-toolkit", moduleExists);
        insertConfigureModuleNode(source, "web-toolkit", moduleExists);
        insertDeployModuleToRestartTask(source, "web-toolkit", moduleExists);
        // On 6.3 and later, the web module also gets a jar block right after its dependencies that
        // packages the toolkit client sources. Removing the toolkit deletes a jar block found
        // right after those dependencies.
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            if (moduleExists) {
                addTaskAfterDependenciesNode(source,
                        "webModule", String.format(SOURCE_TO_JAR_ON_WEB, project.getRootPath()));
            } else {
                removeNodeAfterModuleDependencies(source, "webModule", "jar");
            }
        }
    }

    // The front-end module adds to undeploy a deletion of the webapps directory ending in -front.
    public void addPolymerClientModule(StringBuilder source, boolean moduleExists) {
        insertModuleDefinition(source, "polymer-client", moduleExists);
        insertConfigureModuleNode(source, "polymer-client", moduleExists);
        insertEntryToUndeployTask(source, "front", moduleExists);
    }

    // Turns a dashed module name into its build.gradle variable: core gives coreModule,
    // web-toolkit gives webToolkitModule, and polymer-client gives polymerClientModule.
    private String getModuleVariableName(String moduleName) {
        List<String> splitted = Arrays.asList(moduleName.split("-"));
        StringBuilder sb = new StringBuilder(splitted.get(0));
        if (splitted.size() > 1) {
            for (int i = 1; i < splitted.size(); i++) {
                sb.append(StringUtils.capitalize(splitted.get(i)));
            }
        }

        sb.append("Module");
        return sb.toString();
    }

    // web-toolkit maps to pm/newModule/configureWebToolkitModule.gradle.
    private String getConfigureModuleTemplateName(String moduleName) {
        return "pm/newModule/configure" + StringUtils.capitalize(getModuleVariableName(moduleName)) + ".gradle";
    }

    // Adding inserts def <var> = project(...) after the last type-9 node that contains an
    // identifier with Module in it, e.g. def portalModule = project(':app-portal'), or
    // ":${modulePrefix}-portal" when the script defines modulePrefix. If no such node exists,
    // nothing is added. Removing deletes the definition plus the following character.
    private void insertModuleDefinition(StringBuilder source, String moduleName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(
                source.toString(), "build.gradle", SourceType.GROOVY);
        if (moduleExists) {
            // type 9: variable definition
            List<AstNode> moduleDefNodes = rootNode.findAll(input -> input != null &&
                    input.getType() == 9 &&
                    input.exist(AstNodePredicates.groovyIdentifierContains("Module")));
            if (moduleDefNodes.isEmpty()) {
                return;
            }

            AstNode lastModuleDefNode = moduleDefNodes.get(moduleDefNodes.size() - 1);
            Location loc = lastModuleDefNode.getLocationIn(source);

            boolean containsModulePrefix = containsModulePrefix(rootNode);
            char bracketSymbol = containsModulePrefix ? '"' : '\'';
            StringBuilder code = new StringBuilder("\ndef ");
            code
                .append(getModuleVariableName(moduleName))
                .append(" = project(").append(bracketSymbol).append(':');
            code.append(containsModulePrefix ? "${modulePrefix}" : project.getModulePrefix())
                    .append("-")
                    .append(moduleName)
                    .append(bracketSymbol).append(")");
            source.insert(loc.getEnd(), code.toString());
        } else {
            AstNode moduleDefNode = ProjectParseHelper.getModuleDefinition(rootNode, getModuleVariableName(moduleName));
            Location loc = moduleDefNode.getLocationIn(source);
            source.replace(loc.getStart(), loc.getEnd() + 1, "");
        }
    }

    // Locates the configure block that lists all module variables. The project model already
    // reflects the change, so the list is rebuilt as the script still has it: when adding, the new
    // variable is taken out, and when removing, it is put back. web-themes and polymer-client are
    // never in that block.
    private void insertModuleVarToConfigureAll(StringBuilder source, String moduleName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(
                source.toString(), "build.gradle", SourceType.GROOVY);

        String moduleVarName = getModuleVariableName(moduleName);

        List<String> moduleVariables = project.getModules().stream()
            .map(Module::getName)
            .filter(name -> !"web-themes".equals(name) && !"polymer-client".equals(name))
            .map(this::getModuleVariableName)
            .collect(Collectors.toList());

        if (moduleExists) {
            moduleVariables.remove(moduleVarName);
        } else {
            moduleVariables.add(moduleVarName);
        }

        AstNode configureAllNode = ProjectParseHelper.getConfigureAllNode(
                rootNode, moduleVariables);
        if (configureAllNode != null) {
            insertModuleVarToConfigureNode(source, moduleVarName, moduleExists, configureAllNode);
        }
    }

    // Adding appends , var after the last identifier containing Module in the block's argument
    // list. Removing deletes the variable and the two characters before it.
    private void insertModuleVarToConfigureNode(StringBuilder source, String moduleVarName, boolean moduleExists, AstNode configureNode) {
        if (moduleExists) {
            AstNode elistNode = configureNode.find(AstNodePredicates.type(33));
            List<AstNode> moduleDefNodes = elistNode.findAll(AstNodePredicates.groovyIdentifierContains("Module"));

            if (moduleDefNodes.isEmpty()) {
                return;
            }

            AstNode lastModule = moduleDefNodes.get(moduleDefNodes.size() - 1);
            Location loc = lastModule.getLocationIn(source);
            source.insert(loc.getEnd(), ", " + moduleVarName);
        } else {
            AstNode moduleDefNode = configureNode.find(AstNodePredicates.groovyIdentifierName(moduleVarName));
            if (moduleDefNode == AstNode.NOT_FOUND) {
                return;
            }

            Location loc = moduleDefNode.getLocationIn(source);
            source.replace(loc.getStart() - 2, loc.getEnd(), "");
        }
    }

    // The groovy configure block is edited only when groovy support is on and such a block exists.
    private void insertModuleVarToConfigureGroovyPlugin(StringBuilder source, String moduleName, boolean moduleExists) {
        if (!project.isGroovySupport()) {
            return;
        }

        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        String moduleVarName = getModuleVariableName(moduleName);

        AstNode groovyConfigureNode = ProjectParseHelper.getConfigureWithGroovyPlugin(rootNode);
        if (groovyConfigureNode == null) {
            return;
        }

        insertModuleVarToConfigureNode(source, moduleVarName, moduleExists, groovyConfigureNode);
    }

    // Adding renders the module's configure template and inserts it after the closure of the
    // nearest earlier module block, found by walking MODULE_VARIABLES_ORDERED backwards from the
    // module's own index. For portalModule at index 7 the walk checks portal, desktop, webToolkit,
    // webThemes and web in turn. Removing deletes the node two levels above the configure node,
    // plus one character on each side.
    private void insertConfigureModuleNode(StringBuilder source, String moduleName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);
        String moduleVariableName = getModuleVariableName(moduleName);
        if (moduleExists) {
            projectGenerationBindingHelper.setProject(project);
            Map<String, Object> binding = projectGenerationBindingHelper.createBinding();
            binding.put("containsModulePrefix", containsModulePrefix(rootNode));
            String configureNodeContent = templateEngine.processFile(getConfigureModuleTemplateName(moduleName), binding);

            // Index 0 (globalModule) and -1 (not listed) both stop here.
            int idx = MODULE_VARIABLES_ORDERED.indexOf(moduleVariableName);
            if (idx < 1) {
                return;
            }

            AstNode prevConfigureNode = AstNode.NOT_FOUND;
            while (prevConfigureNode == AstNode.NOT_FOUND && idx >= 0) {
                String prevModuleVarName = MODULE_VARIABLES_ORDERED.get(idx--);
                prevConfigureNode = ProjectParseHelper.getConfigureModuleNode(rootNode, prevModuleVarName);
            }

            if (prevConfigureNode == AstNode.NOT_FOUND) {
                return;
            }

            AstNode prevConfigureClosableBlock = prevConfigureNode.getParent().getLastChild();
            Location loc = prevConfigureClosableBlock.getLocationIn(source);
            source.insert(loc.getEnd(), configureNodeContent);

        } else {
            AstNode configureNode = ProjectParseHelper.getConfigureModuleNode(rootNode, moduleVariableName).getParent().getParent();

            Location loc = configureNode.getLocationIn(source);
            source.replace(loc.getStart() - 1, loc.getEnd() + 1, "");
        }
    }


    // Adding appends delete("$cuba.tomcat.dir/webapps/<prefix>-<dir>") as the last statement of
    // the undeploy closure, e.g. webapps/app-portal. Removing deletes the first delete statement
    // that mentions dir, plus four characters before and one after. Without an undeploy task,
    // nothing changes.
    private void insertEntryToUndeployTask(StringBuilder source, String dirName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        AstNode undeployClosableNode = ProjectParseHelper.getTaskClosableNode(rootNode, "undeploy");
        if (undeployClosableNode == null) {
            return;
        }

        if (moduleExists) {
            AstNode last = undeployClosableNode.getLastChild();
            Location loc = last.getLocationIn(source);

            source.insert(loc.getEnd(), String.format("\n    delete(\"$cuba.tomcat.dir/webapps/%s-%s\")", containsModulePrefix(rootNode) ? "${modulePrefix}" :
                    project.getModulePrefix(), dirName));

        } else {
            AstNode entryNode = undeployClosableNode.find(input ->
                    input != null && input.getType() == 28 &&
                            input.exist(AstNodePredicates.groovyIdentifierName("delete")) &&
                            input.exist(AstNodePredicates.groovyStringLiteralContains(dirName))
            );

            Location loc = entryNode.getLocationIn(source);
            source.replace(loc.getStart() - 4, loc.getEnd() + 1, "");
        }
    }

    // Adding appends ':<prefix>-<module>:deploy' as the last dependsOn argument of the restart
    // task, e.g. ':app-core:deploy'. Removing deletes the first argument containing the module
    // name together with the two characters before it.
    private void insertDeployModuleToRestartTask(StringBuilder source, String moduleName, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        AstNode restartTaskNode = ProjectParseHelper.getTaskNode(rootNode, "restart");
        if (restartTaskNode == null) {
            return;
        }

        AstNode dependsOnNode = restartTaskNode.find(AstNodePredicates.groovyStringLiteralEquals("dependsOn"));
        if (moduleExists) {
            AstNode lastArg = dependsOnNode.getNextSibling().find(AstNodePredicates.type(33)).getLastChild();
            Location loc = lastArg.getLocationIn(source);

            boolean containsModulePrefix = containsModulePrefix(rootNode);
            char bracketSymbol = containsModulePrefix ? '"' : '\'';
            StringBuilder code = new StringBuilder();
            code.append(", ").append(bracketSymbol).append(':');
            code.append(containsModulePrefix ? "${modulePrefix}" : project.getModulePrefix()).append("-").append(moduleName).append(":deploy").append(bracketSymbol);
            source.insert(loc.getEnd(), code.toString());

        } else {
            AstNode deployModuleNode = dependsOnNode.getNextSibling().find(AstNodePredicates.groovyStringLiteralContains(moduleName)).getParent();
            Location loc = deployModuleNode.getLocationIn(source);

            source.replace(loc.getStart() - 2, loc.getEnd(), "");
        }
    }

    // Adding inserts , dependsOn: ':<prefix>-web:cleanConf' right after the Delete type in the
    // undeploy task declaration. Removing deletes from two characters before dependsOn through the
    // end of the argument that contains web.
    private void insertWebCleanConfToUndeployTask(StringBuilder source, boolean moduleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        AstNode undeployTaskNode = ProjectParseHelper.getTaskNode(rootNode, "undeploy");
        if (undeployTaskNode == null) {
            return;
        }

        if (moduleExists) {
            AstNode deleteNode = undeployTaskNode.find(AstNodePredicates.groovyIdentifierName("Delete"));
            Location loc = deleteNode.getLocationIn(source);

            boolean containsModulePrefix = containsModulePrefix(rootNode);
            char quoteSymbol = containsModulePrefix ? '"' : '\'';
            StringBuilder code = new StringBuilder();
            code.append(", dependsOn: ").append(quoteSymbol).append(':');
            code.append(containsModulePrefix ? "${modulePrefix}" : project.getModulePrefix()).append("-")
                    .append("web").append(":cleanConf").append(quoteSymbol);
            source.insert(loc.getEnd(), code.toString());

        } else {
            AstNode dependsOnNode = undeployTaskNode.find(AstNodePredicates.groovyStringLiteralEquals("dependsOn"));
            Location dependsOnLoc = dependsOnNode.getLocationIn(source);

            AstNode webCleanConfNode = dependsOnNode.getNextSibling().find(AstNodePredicates.groovyStringLiteralContains("web")).getParent();
            Location cleanConfLoc = webCleanConfNode.getLocationIn(source);

            source.replace(dependsOnLoc.getStart() - 2, cleanConfLoc.getEnd(), "");
        }
    }

    // Inserts task text right after a module's dependencies block, at the end of the range
    // SourceParser.getLocationEx reports. Without the module block or its dependencies, nothing is
    // added.
    public void addTaskAfterDependenciesNode(StringBuilder source, String moduleName, String taskSource) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);
        AstNode moduleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, moduleName);
        if (moduleNode == AstNode.NOT_FOUND) {
            return;
        }

        AstNode dependenciesNode = ProjectParseHelper.getDependenciesNode(moduleNode);
        if (dependenciesNode == AstNode.NOT_FOUND) {
            return;
        }
        Location location = SourceParser.getLocationEx(dependenciesNode, source);
        source.insert(location.getEnd(), taskSource);
    }

    // Removes the statement that follows a module's dependencies block if it contains the
    // identifier nodeName, along with the two characters after it.
    private void removeNodeAfterModuleDependencies(StringBuilder source, String moduleName, String nodeName) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);
        AstNode moduleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, moduleName);
        if (moduleNode == AstNode.NOT_FOUND) {
            return;
        }

        AstNode dependenciesNode = ProjectParseHelper.getDependenciesNode(moduleNode).getParent();
        if (dependenciesNode == AstNode.NOT_FOUND) {
            return;
        }

        AstNode targetNode = dependenciesNode.getNextSibling();
        if (targetNode == AstNode.NOT_FOUND
            || !targetNode.exist(AstNodePredicates.groovyIdentifierName(nodeName))) {
            return;
        }

        Location location = SourceParser.getLocationEx(targetNode, source);
        source.replace(location.getStart(), location.getEnd() + 2, "");
    }

    // Replaces the first globalModule reference in a module's dependencies with guiModule when gui
    // is added, and does the reverse when it is removed.
    private void updateModuleDependsOnGui(StringBuilder source, String moduleName, boolean guiModuleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        AstNode moduleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, getModuleVariableName(moduleName));
        if (moduleNode == AstNode.NOT_FOUND) {
            return;
        }

        AstNode dependenciesNode = ProjectParseHelper.getDependenciesNode(moduleNode).getParent();
        if (dependenciesNode == AstNode.NOT_FOUND) {
            return;
        }

        String globalModuleVar = getModuleVariableName("global");
        String guiModuleVar = getModuleVariableName("gui");
        if (guiModuleExists) {
            AstNode globalModuleDependency = dependenciesNode.find(AstNodePredicates.groovyIdentifierName(globalModuleVar));
            Location location = SourceParser.getLocationEx(globalModuleDependency, source);
            source.replace(location.getStart(), location.getEnd(), guiModuleVar);
        } else {
            AstNode guiModuleDependency = dependenciesNode.find(AstNodePredicates.groovyIdentifierName(guiModuleVar));
            Location location = SourceParser.getLocationEx(guiModuleDependency, source);
            source.replace(location.getStart(), location.getEnd(), globalModuleVar);
        }
    }

    // Edits appJars in the web deploy task. With two children, a modulePrefix + '-gui' argument is
    // inserted after the first; with three, the second and the two characters after it are
    // removed. Any other count is left alone.
    private void updateWebDeployTask(StringBuilder source, boolean guiModuleExists) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);

        AstNode moduleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, getModuleVariableName("web"));
        if (moduleNode == AstNode.NOT_FOUND) {
            return;
        }

        AstNode deployTaskClosableNode = ProjectParseHelper.getTaskClosableNode(moduleNode.getParent(), "deploy");
        if (deployTaskClosableNode == null) {
            return;
        }

        AstNode appJarsParamsNode = deployTaskClosableNode.find(AstNodePredicates.groovyIdentifierName("appJars")).getNextSibling();

        List<AstNode> appJarsParams = appJarsParamsNode.getChildren();
        if (guiModuleExists) {
            if (appJarsParams.size() == 2) {
                Location globalParamLocation = SourceParser.getLocationEx(appJarsParams.get(0), source);
                source.insert(globalParamLocation.getEnd(), ", modulePrefix + '-gui'");
            }
        } else {
            if (appJarsParams.size() == 3) {
                Location guiParamLocation = SourceParser.getLocationEx(appJarsParams.get(1), source);
                source.replace(guiParamLocation.getStart(), guiParamLocation.getEnd() + 2, "");
            }
        }
    }

    // Adds or removes an include of <rootPath>/screens.xml, e.g. org/demo/app/screens.xml, in each
    // existing cuba.windowConfig file of the web module's own properties. A file is written only
    // if it changed.
    private void updateWebScreensXml(boolean guiModuleExists) {

        Module webModule = project.getModuleOrNull(Module.Web.class);
        if (webModule == null) {
            // project has no web module
            return;
        }

        String screensXmlInclude = project.getRootPath() + "/screens.xml";

        List<String> screensConfigs = webAppPropertiesLoader.getOwnProperties("cuba.windowConfig");
        for (String fileName : screensConfigs) {
            Path path = webModule.getReferencePath(fileName);
            boolean changed = false;
            if (Files.exists(path)) {
                Document document = StudioXml.parse(path);
                Element rootEl = document.getDocumentElement();

                Element includeScreensXml = null;
                for (Element includeEl : DomUtil.getChildren(rootEl, "include")) {
                    String includeFileName = includeEl.getAttribute("file");
                    if (screensXmlInclude.equals(includeFileName)) {
                        includeScreensXml = includeEl;
                        break;
                    }
                }

                if (guiModuleExists && includeScreensXml == null) {
                    includeScreensXml = DomUtil.appendChild(rootEl, "include");
                    includeScreensXml.setAttribute("file", screensXmlInclude);
                    changed = true;
                } else if (!guiModuleExists && includeScreensXml != null) {
                    rootEl.removeChild((includeScreensXml));
                    changed = true;
                }

                if (changed) {
                    StudioFiles.writeString(path, StudioXml.print(document, project));
                }
            }
        }
    }

    // Removing core deletes the main data store's persistence file, passes null for
    // cuba.persistenceConfig and notifies the data store manager. Adding sets the property to +
    // followed by <rootPath>/persistence.xml.
    private void updatePersistenceFiles(boolean coreModuleExists) {
        if (!coreModuleExists) {
            Path persistenceConfigPath = project.getMainDataStore().getPersistenceConfig().getRealPath();
            fileProc.removeFile(persistenceConfigPath);

            appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.persistenceConfig", null,
                    null);

            dataStoreManager.onCoreModuleRemoval();

        } else {
            appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.persistenceConfig",
                    "+" + project.getRootPath() + "/persistence.xml",
                    null);
        }
    }

    // Artifact group, version and snapshot go straight to the configuration writer. On platforms
    // before 6.0, that writer leaves them unchanged.
    private void updateArtifactGroup(Changes changes, StringBuilder contents) {
        String artifactGroup = (String) changes.getCurr("artifactGroup");
        getConfigurationParamWriter().updateArtifactGroup(contents, artifactGroup);
    }

    private void updateArtifactVersion(Changes changes, StringBuilder contents) {
        String artifactVersion = (String) changes.getCurr("artifactVersion");
        getConfigurationParamWriter().updateArtifactVersion(contents, artifactVersion);
    }

    private void updateArtifactSnapshot(Changes changes, StringBuilder contents) {
        Boolean artifactSnapshot = (Boolean) changes.getCurr("artifactSnapshot");
        getConfigurationParamWriter().updateArtifactSnapshot(contents, artifactSnapshot);
    }

    // A Tomcat directory inside the project is written relative to it: with project /p and Tomcat
    // /p/deploy/tomcat, the value is $project.rootDir/deploy/tomcat on 6.0 and later and
    // $rootDir/deploy/tomcat earlier. Paths outside the project are written as given.
    private void updateTomcatPath(Changes changes, StringBuilder contents) {
        String tomcatDir = (String) changes.getCurr("tomcatPath");
        Path projectPath = Paths.get(project.getPath());
        Path tomcatPath = Paths.get(tomcatDir);
        if (tomcatPath.startsWith(projectPath)) {
            String pathPrefix = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup()) ? "$project.rootDir/" : "$rootDir/";
            tomcatDir = pathPrefix + StudioFiles.toUnix(projectPath.relativize(tomcatPath));
        }
        getConfigurationParamWriter().updateTomcatPath(contents, tomcatDir);
    }

    // Writes main database settings into the createDb and updateDb tasks. Optional values such as
    // dbmsVersion and connectionParams are removed when absent. Custom settings are written only
    // for custom types and Oracle system credentials only for Oracle. masterUrl, the SQL texts and
    // the Oracle credentials go to createDb alone.
    private void updateDbProperties(StringBuilder contents) {
        DbProperties mainDbProperties = project.getMainDbProperties();

        updateDbProperty(contents, "createDb", "host", mainDbProperties.getHost());
        updateDbProperty(contents, "updateDb", "host", mainDbProperties.getHost());

        updateDbProperty(contents, "createDb", "dbName", mainDbProperties.getDatabaseName());
        updateDbProperty(contents, "updateDb", "dbName", mainDbProperties.getDatabaseName());

        updateDbProperty(contents, "createDb", "dbms", mainDbProperties.getType().getId());
        updateDbProperty(contents, "updateDb", "dbms", mainDbProperties.getType().getId());

        String dbmsVersion = mainDbProperties.getType().getDbmsVersion();
        if (StringUtils.isNotBlank(dbmsVersion)) {
            updateDbProperty(contents, "createDb", "dbmsVersion", dbmsVersion);
            updateDbProperty(contents, "updateDb", "dbmsVersion", dbmsVersion);
        } else {
            removeDbProperty(contents, "createDb", "dbmsVersion");
            removeDbProperty(contents, "updateDb", "dbmsVersion");
        }

        String connectionParams = mainDbProperties.getConnectionParams();
        if (!Strings.isNullOrEmpty(connectionParams)) {
            updateDbProperty(contents, "createDb", "connectionParams", connectionParams);
            updateDbProperty(contents, "updateDb", "connectionParams", connectionParams);
        } else {
            removeDbProperty(contents, "createDb", "connectionParams");
            removeDbProperty(contents, "updateDb", "connectionParams");
        }

        if (mainDbProperties instanceof CustomDbProperties) {
            updateDbProperty(contents, "createDb", "driver", mainDbProperties.getDriver());
            updateDbProperty(contents, "updateDb", "driver", mainDbProperties.getDriver());

            updateDbProperty(contents, "createDb", "dbUrl", mainDbProperties.getUrl());
            updateDbProperty(contents, "updateDb", "dbUrl", mainDbProperties.getUrl());

            CustomDbType dbType = (CustomDbType) mainDbProperties.getType();
            updateDbProperty(contents, "createDb", "masterUrl", dbType.getMasterUrl(mainDbProperties));

            // A custom type needs its DDL generator. A missing one throws RuntimeException after
            // earlier properties have already been changed in memory.
            CustomDdlGenerator ddlGenerator = (CustomDdlGenerator) dbType.getDdlGenerator();
            if (ddlGenerator == null) {
                throw new RuntimeException("DdlGenerator for '" + dbType.getId() + "' not found or the file is invalid");
            }

            updateDbProperty(contents, "createDb", "dropDbSql", ((CustomDbProperties) mainDbProperties).generateDropDatabase(mainDbProperties.getDatabaseName()));
            updateDbProperty(contents, "createDb", "createDbSql", ((CustomDbProperties) mainDbProperties).generateCreateDatabase(mainDbProperties.getDatabaseName()));
            updateDbProperty(contents, "createDb", "timeStampType", ((CustomDbProperties) mainDbProperties).getTimeStampType());
            updateDbProperty(contents, "updateDb", "timeStampType", ((CustomDbProperties) mainDbProperties).getTimeStampType());
        } else {
            removeDbProperty(contents, "createDb", "driver");
            removeDbProperty(contents, "updateDb", "driver");

            removeDbProperty(contents, "createDb", "dbUrl");
            removeDbProperty(contents, "updateDb", "dbUrl");

            removeDbProperty(contents, "createDb", "masterUrl");

            removeDbProperty(contents, "createDb", "dropDbSql");
            removeDbProperty(contents, "createDb", "createDbSql");
            removeDbProperty(contents, "createDb", "timeStampType");
            removeDbProperty(contents, "updateDb", "timeStampType");
        }

        updateDbProperty(contents, "createDb", "dbUser", mainDbProperties.getUser());
        updateDbProperty(contents, "updateDb", "dbUser", mainDbProperties.getUser());
        updateDbProperty(contents, "createDb", "dbPassword", mainDbProperties.getPassword());
        updateDbProperty(contents, "updateDb", "dbPassword", mainDbProperties.getPassword());

        if (mainDbProperties.getType() == DbType.ORACLE) {
            updateDbProperty(contents, "createDb", "oracleSystemUser", mainDbProperties.getSystemUser());
            updateDbProperty(contents, "createDb", "oracleSystemPassword", mainDbProperties.getSystemPassword());
        } else {
            removeDbProperty(contents, "createDb", "oracleSystemUser");
            removeDbProperty(contents, "createDb", "oracleSystemPassword");
        }
    }

    // Turns a value into a Groovy string literal. A blank value gives ''; a value containing a
    // single quote uses double quotes, and any other value uses single quotes. escapeJava escapes
    // backslashes, double quotes, and control or non-ASCII characters, so o'k becomes "o'k" and
    // a\b becomes 'a\\b'.
    private String processedPropertyValue(String value) {
        if (StringUtils.isBlank(value))
            return "''";
        char quote = StringUtils.contains(value, '\'') ? '"' : '\'';
        return quote + StringEscapeUtils.escapeJava(value) + quote;
    }

    // Replaces the property's existing value node, or adds the property when the task lacks it.
    private void updateDbProperty(StringBuilder contents, String taskName, String propName, String value) {
        AstNode valueNode = getDbTaskPropertyNode(contents, taskName, propName);
        if (valueNode != null) {
            Location location = valueNode.getLocationIn(contents);
            contents.replace(location.getStart(), location.getEnd(), processedPropertyValue(value));
        } else {
            createDbTaskPropertyNode(contents, taskName, propName, value);
        }
    }

    // Deletes the whole assignment with its leading whitespace, but only when the value's
    // grandparent is a type-28 node.
    private void removeDbProperty(StringBuilder contents, String taskName, String propName) {
        AstNode valueNode = getDbTaskPropertyNode(contents, taskName, propName);
        if (valueNode != null) {
            AstNode exprNode = valueNode.getParent().getParent();
            if (exprNode.getType() == 28) {
                Location location = exprNode.getLocationIn(contents);
                int start = getLocationStart(contents, location);
                contents.delete(start, location.getEnd());
            }
        }
    }

    // Moves a start offset back over preceding whitespace, stopping at 0, so a deletion takes the
    // line break and indent with it. In a\n    b, with b at 6, the result is 1.
    private int getLocationStart(StringBuilder contents, Location location) {
        int start = location.getStart();

        while (start > 0 && Character.isWhitespace(contents.charAt(start - 1))) {
            start--;
        }
        return start;
    }

    // Returns null, not NOT_FOUND, when the task or property is absent, and callers check for
    // null.
    public AstNode getDbTaskPropertyNode(StringBuilder contents, String taskName, String propName) {
        return ProjectParseHelper.getDbTaskPropertyNode(astGenerator, contents.toString(), taskName, propName);
    }

    // Inserts propName = value on a new line, indented eight spaces, one character past the start
    // of the task's closure. A task without a closure is left unchanged.
    public void createDbTaskPropertyNode(StringBuilder contents, String taskName, String propName, String value) {
        AstNode closableNode = ProjectParseHelper.getDbTaskClosableNode(astGenerator, contents.toString(), taskName);
        if (closableNode == null) {
            return;
        }

        Location location = closableNode.getLocationIn(contents);
        contents.insert(location.getStart() + 1, "\n        " + propName + " = " + processedPropertyValue(value));
    }


    // Updates the main jdbc/CubaDS Resource and re-creates the commented entries for additional
    // databases. When data stores changed, the data store manager then adjusts its resources, and
    // finally the file is printed and written. A null path only logs a warning.
    private void updateTomcatContextXml(Changes changes) {
        Path path = project.files().getTomcatContextXml();
        if (path == null) {
            log.warn("Tomcat's context.xml not found");
            return;
        }

        Element rootEl = StudioXml.parse(path).getDocumentElement();
        Element resourceEl = null;
        for (Element el : DomUtil.getChildren(rootEl, "Resource")) {
            if ("jdbc/CubaDS".equals(el.getAttribute("name"))) {
                resourceEl = el;
                break;
            }
        }
        updateContextXmlResource(rootEl, resourceEl, "jdbc/CubaDS", project.getMainDbProperties());
        updateAdditionalResource(rootEl);

        if (changes.isChanged("dataStores")) {
            dataStoreManager.updateContextXml(rootEl, (List) changes.getPrev("dataStores"), this);
        }

        String xml = StudioXml.print(rootEl, project);
        fileProc.writeString(path, xml);
    }

    @Override
    public void updateContextXmlResource(Element rootEl, Element resourceEl, String dataSourceJndiName, DbProperties dbProperties) {
        boolean platform_6_0_plus = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup());
        if (resourceEl == null) {
            resourceEl = DomUtil.appendChild(rootEl, "Resource");
            resourceEl.setAttribute("name", dataSourceJndiName);
            resourceEl.setAttribute("type", "javax.sql.DataSource");
            resourceEl.setAttribute(platform_6_0_plus ? "maxTotal" : "maxActive", "20");
            resourceEl.setAttribute("maxIdle", "2");
            resourceEl.setAttribute(platform_6_0_plus ? "maxWaitMillis" : "maxWait", "5000");
        }
        resourceEl.setAttribute("driverClassName", dbProperties.getDriver());
        resourceEl.setAttribute("url", dbProperties.getUrl());
        resourceEl.setAttribute("username", dbProperties.getUser());
        resourceEl.setAttribute("password", dbProperties.getPassword());

        if (platform_6_0_plus) {
            String validationQuery = dbProperties.getValidationQuery();
            if (validationQuery != null) {
                resourceEl.setAttribute("validationQuery", validationQuery);
            } else {
                resourceEl.removeAttribute("validationQuery");
            }
        }

        if (dbProperties.isCustomUrl()) {
            resourceEl.setAttribute("cubaDbHost", dbProperties.getHost());
            resourceEl.setAttribute("cubaDbName", dbProperties.getDatabaseName());
        } else {
            resourceEl.removeAttribute("cubaDbHost");
            resourceEl.removeAttribute("cubaDbName");
        }
    }

    /**
     * Writes the additional databases into Tomcat context.xml as commented-out Resource entries,
     * replacing the previously written ones.
     */
    private void updateAdditionalResource(Element rootEl) {
        NodeList nl = rootEl.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node item = nl.item(i);
            if (item.getNodeType() == Node.COMMENT_NODE) {
                Comment comment = (Comment) item;
                String data = comment.getData();
                // Only comments whose trimmed text begins with <Resource are treated as earlier
                // generated entries; other comments stay.
                if (!StringUtils.isBlank(data) && data.trim().startsWith("<Resource")) {
                    rootEl.removeChild(comment);
                    // the node list is live, so the next node has moved to index i
                    i--;
                }
            }
        }

        boolean platform_6_0_plus = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup());

        // Each additional database becomes a standalone Resource element that is printed, stripped
        // of trailing whitespace and appended as a comment at the end of the root. These entries
        // use the name jdbc/CubaDS and omit validationQuery when it is null.
        for (DbProperties dbProperties : project.getAdditionalDb()) {
            Element additionalResourceEl = DomUtil.newDocument("Resource");
            additionalResourceEl.setAttribute("name", "jdbc/CubaDS");
            additionalResourceEl.setAttribute("type", "javax.sql.DataSource");
            additionalResourceEl.setAttribute(platform_6_0_plus ? "maxTotal" : "maxActive", "20");
            additionalResourceEl.setAttribute("maxIdle", "2");
            additionalResourceEl.setAttribute(platform_6_0_plus ? "maxWaitMillis" : "maxWait", "5000");
            additionalResourceEl.setAttribute("driverClassName", dbProperties.getDriver());
            additionalResourceEl.setAttribute("url", dbProperties.getUrl());
            additionalResourceEl.setAttribute("username", dbProperties.getUser());
            additionalResourceEl.setAttribute("password", dbProperties.getPassword());

            if (platform_6_0_plus) {
                String validationQuery = dbProperties.getValidationQuery();
                if (validationQuery != null) {
                    additionalResourceEl.setAttribute("validationQuery", validationQuery);
                }
            }

            if (dbProperties.isCustomUrl()) {
                additionalResourceEl.setAttribute("cubaDbHost", dbProperties.getHost());
                additionalResourceEl.setAttribute("cubaDbName", dbProperties.getDatabaseName());
            }

            String commentContent = StudioXml.print(additionalResourceEl, project);
            int end = commentContent.length();
            while (Character.isWhitespace(commentContent.charAt(end - 1))) {
                end--;
            }

            Comment comment = rootEl.getOwnerDocument().createComment(commentContent.substring(0, end));
            rootEl.appendChild(comment);
        }
    }

    // Regenerates IDE project files only for IDEs enabled in the model whose project file,
    // <name>.ipr or .project, already exists. removeIdeFiles chooses remove-and-create over
    // create.
    private void updateIdeProjectFiles(boolean removeIdeFiles) {
        if (project.isIdeIdea()) {
            Path path = Paths.get(project.getPath(), project.getName() + ".ipr");
            if (Files.exists(path)) {
                if (removeIdeFiles) {
                    projectControl.removeAndCreateIdeaFiles();
                } else {
                    projectControl.createIdeaFiles();
                }
            }
        }

        if (project.isIdeEclipse()) {
            Path path = Paths.get(project.getPath(), ".project");
            if (Files.exists(path)) {
                if (removeIdeFiles) {
                    projectControl.removeAndCreateEclipseFiles();
                } else {
                    projectControl.createEclipseFiles();
                }
            }
        }
    }

    // Checks whether a base project named charts is present, before and after, in the sets
    // Project.allBaseProjects returns for each list. Only when it appears or disappears are the
    // web.xml, the App class chart setup and the widget set inheritance updated.
    private void processChartsBaseProject(Changes changes) {
        Set<BaseProject> prevBP = Project.allBaseProjects((List<BaseProject>) changes.getPrev("ownBaseProjects"));
        Set<BaseProject> currBP = Project.allBaseProjects((List<BaseProject>) changes.getCurr("ownBaseProjects"));

        boolean chartsProjectInPrev = false;
        boolean chartsProjectInCurr = false;
        for (BaseProject baseProject : prevBP) {
            if ("charts".equals(baseProject.getName())) {
                chartsProjectInPrev = true;
                break;
            }
        }
        for (BaseProject baseProject : currBP) {
            if ("charts".equals(baseProject.getName())) {
                chartsProjectInCurr = true;
                break;
            }
        }

        if (chartsProjectInPrev != chartsProjectInCurr) {
            new WebModuleWebXmlUpdater().updateWebModuleWebXml(); // setting correct Widget set
            new AppUpdater().updateChartsInitialization(chartsProjectInCurr);
            new WidgetSetDescriptorUpdater().updateChartsWidgetSetInheritance(chartsProjectInCurr);
        }
    }

    // The front-end base path and REST URL are updated only for projects with that client.
    private void updatePolymerPaths(String modulePrefix) {
        if (!project.isPolymerClient()) {
            return;
        }

        PolymerModuleUpdater polymerUpdater = new PolymerModuleUpdater();
        polymerUpdater.updateBasePath(modulePrefix);
        polymerUpdater.updateRestApiUrl(modulePrefix);
    }

    // Edits the web module's web.xml: the app servlet's UI settings before 6.3, and the
    // webResourcesTs context parameter for projects with a web toolkit.
    private class WebModuleWebXmlUpdater {
        public static final String WIGDETSET_PATH_VAADIN_6 = "com.telsaria.cuba.toolkit.gwt.WidgetSet";
        public static final String WIGDETSET_PATH_VAADIN_7 = "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
        public static final String WIGDETSET_PATH_CHARTS = "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";

        /**
         * The path is fixed as modules/web/web/WEB-INF/web.xml under the project. The file is
         * written back whenever it exists, even when nothing changed.
         */
        public void updateWebModuleWebXml() {
            // modules/web/web/WEB-INF
            Path path = Paths.get(project.getPath(), "modules", "web", "web", "WEB-INF", "web.xml");
            if (!Files.exists(path)) {
                log.warn("Web module's web.xml not found");
                return;
            }
            Document document = StudioXml.parse(path);

            Element servletEl = getServlet(document, "app_servlet");
            boolean platform_6_3_plus = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());

            // Before 6.3, missing UI and UIProvider parameters are added and existing ones kept.
            // The project's own widget set wins over charts, and charts over the default. A web.xml
            // without the app servlet gets none of them.
            if (!platform_6_3_plus && servletEl != null) {
                Element uiEl = getServletInitParam(servletEl, "UI");
                if (uiEl == null) {
                    createServletInitParam("UI class", "UI", "com.telsaria.cuba.web.AppUI", servletEl);
                }

                Element uiProviderEl = getServletInitParam(servletEl, "UIProvider");
                if (uiProviderEl == null) {
                    createServletInitParam("UIProvider class", "UIProvider", "com.telsaria.cuba.web.sys.CubaUIProvider", servletEl);
                }

                if (project.isWebToolkit()) {
                    setWidgetsetValue(servletEl, project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet");
                } else if (baseProjectIncluded("charts")) {
                    setWidgetsetValue(servletEl, WIGDETSET_PATH_CHARTS);
                } else {
                    setWidgetsetValue(servletEl, WIGDETSET_PATH_VAADIN_7);
                }
            }

            // The text ${webResourcesTs} is written literally as the parameter value.
            if (project.isWebToolkit() && getContextParam(document, "webResourcesTs") == null) {
                createContextParam(document, "Web resources version for correct caching in browser", "webResourcesTs", "${webResourcesTs}");
            }

            fileProc.writeString(path, StudioXml.print(document, project));
        }

        /**
         * Finds a context-param by name anywhere in the document, with the document's default
         * namespace bound. The name is placed into the expression between single quotes.
         */
        private Element getContextParam(Document document, String name) {
            String ns = StudioXml.getDefaultNamespace(document);

            String xpathExpr = String.format("//:context-param[:param-name/text()='%s']", name);
            return new XPathWrapper(xpathExpr)
                    .bindDefaultNamespace(ns)
                    .evaluateAsElement(document);
        }

        /**
         * Builds a context-param with description, param-name and param-value and inserts it
         * before the first listener element. With no listener, insertBefore with null appends it
         * at the end.
         */
        private Element createContextParam(Document document, String description, String name, String value) {
            Element rootEl = document.getDocumentElement();

            Element listenerEl = DomUtil.getChild(rootEl, "listener");
            Element paramEl = rootEl.getOwnerDocument().createElementNS(null, "context-param");
            rootEl.insertBefore(paramEl, listenerEl);

            Element descriptionEl = DomUtil.appendChild(paramEl, "description");
            descriptionEl.setTextContent(description);

            Element nameEl = DomUtil.appendChild(paramEl, "param-name");
            nameEl.setTextContent(name);

            Element valueEl = DomUtil.appendChild(paramEl, "param-value");
            valueEl.setTextContent(value);

            return paramEl;
        }

        /**
         * The expression is absolute, starting with //, so it searches the whole document for the
         * app_servlet init-param. servletEl supplies only the namespace and the evaluation
         * context. Returns the init-param element, or null.
         */
        private Element getServletInitParam(Node servletEl, String paramName) {
            String xpathExpr = String.format(
                    "//:servlet[:servlet-name/text()='app_servlet']/:init-param" +
                            "[:param-name/text()='%s']", paramName);
            return new XPathWrapper(xpathExpr)
                    .bindDefaultNamespace(servletEl.getNamespaceURI())
                    .evaluateAsElement(servletEl);
        }

        private Element getServlet(Document document, String servletName) {
            String ns = StudioXml.getDefaultNamespace(document);

            String xpathExpr = String.format("//:servlet[:servlet-name/text()='%s']", servletName);
            return new XPathWrapper(xpathExpr)
                    .bindDefaultNamespace(ns)
                    .evaluateAsElement(document);
        }

        /**
         * Appends an init-param with description, name and value as the servlet's last child.
         */
        private Element createServletInitParam(String description, String name, String value, Element parent) {
            Element initParamEl = DomUtil.appendChild(parent, "init-param");

            Element descriptionEl = DomUtil.appendChild(initParamEl, "description");
            descriptionEl.setTextContent(description);

            Element nameEl = DomUtil.appendChild(initParamEl, "param-name");
            nameEl.setTextContent(name);

            Element valueEl = DomUtil.appendChild(initParamEl, "param-value");
            valueEl.setTextContent(value);

            return initParamEl;
        }

        /**
         * Changes only an existing widgetset init-param that has a param-value child; none is
         * created.
         */
        private void setWidgetsetValue(Node servletEl, String value) {
            Element widgetsetEl = getServletInitParam(servletEl, "widgetset");

            if (widgetsetEl != null) {
                Element widgetsetValueEl = DomUtil.getChild(widgetsetEl, "param-value");
                if (widgetsetValueEl != null) {
                    widgetsetValueEl.setTextContent(value);
                }
            }
        }

        /**
         * Checks only the project's own base projects, by exact name.
         */
        private boolean baseProjectIncluded(String baseProjectName) {
            for (BaseProject baseProject : project.getOwnBaseProjects()) {
                if (baseProjectName.equals(baseProject.getName())) {
                    return true;
                }
            }

            return false;
        }
    }

    // Adds or removes chart palette registration in the web App class, for platforms before 6.3.
    private class AppUpdater {
        private static final String IMPORT_WEB_UI_PALETTE_MANAGER = "com.telsaria.cuba.web.gui.WebUIPaletteManager";
        private static final String IMPORT_CHART_COMPONENT_PALETTE = "com.telsaria.charts.web.gui.ChartComponentPalette";
        private static final String REGISTER_CHART_COMPONENT_PALETTE_COMMAND = "WebUIPaletteManager.registerPalettes(new ChartComponentPalette());";
        private static final String FULL_STATIC_BLOCK = "\n" +
                "    static {\n" +
                "        WebUIPaletteManager.registerPalettes(new ChartComponentPalette());\n" +
                "    }";

        /**
         * When the web properties name no App class, the path is built as modules/web/src/<root
         * package dirs>/web/App.java, e.g. org/demo/web/App.java for root package org.demo. A
         * missing file only logs. Otherwise the file is parsed as Java, edited and written back.
         */
        public void updateChartsInitialization(boolean add) {
            if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
                return;
            }

            Path path;
            ClassName appClassName = webAppPropertiesLoader.getAppClassName();
            if (appClassName == null) {
                List<String> pathParts = new ArrayList<>();
                pathParts.addAll(Arrays.asList("modules", "web", "src"));
                pathParts.addAll(Arrays.asList(project.getRootPackage().split("\\.")));
                pathParts.addAll(Arrays.asList("web", "App.java"));

                path = Paths.get(project.getPath(), pathParts.toArray(new String[pathParts.size()]));
            } else {
                path = project.getModule(Module.Web.class).getReferencePath(appClassName.getReference(".java"));
            }

            if (!Files.exists(path)) {
                log.warn("App.java not found");
                return;
            }

            String source = StudioFiles.readString(path);
            StringBuilder sb = new StringBuilder(source);
            AstNode rootNode = astGenerator.getRootNode(source, null, SourceType.JAVA);

            if (add) {
                addChartsInitializationBlock(rootNode, sb);
            } else {
                removeChartsInitializationBlock(rootNode, sb);
            }

            fileProc.writeString(path, sb.toString());
        }

        /**
         * Without a type-12 node, FULL_STATIC_BLOCK is inserted one character after the start of
         * the type-6 node's first child. With one, the registration line is added only if
         * WebUIPaletteManager is not referenced inside it. Both imports are passed to addImports
         * in either case.
         */
        private void addChartsInitializationBlock(AstNode rootNode, StringBuilder source) {
            AstNode staticInitializationBlock = rootNode.find(AstNodePredicates.type(12));
            if (staticInitializationBlock == AstNode.NOT_FOUND) {
                AstNode objBlock = rootNode.find(AstNodePredicates.type(6));
                if (objBlock == AstNode.NOT_FOUND) {
                    log.warn("OBJBLOCK node not found in App.java. Charts initialization code cannot be done");
                    return;
                }
                AstNode objBlockFirstChild = objBlock.getChildren().get(0);
                Location location = objBlockFirstChild.getLocationIn(source);
                source.insert(location.getStart() + 1, FULL_STATIC_BLOCK);
            } else {
                AstNode paletteInitCommand = staticInitializationBlock.find(AstNodePredicates.javaIdentifierName("WebUIPaletteManager"));
                if (paletteInitCommand == AstNode.NOT_FOUND) {
                    AstNode rCurlyNode = staticInitializationBlock.find(AstNodePredicates.type(73));
                    Location rCurlyLocation = rCurlyNode.getLocationIn(source);

                    // Scans back from the character before the type-73 node to the previous line
                    // break, so the statement lands on its own line just above the closing line,
                    // indented eight spaces.
                    int start = rCurlyLocation.getStart() - 1;
                    while (start > 0 && source.charAt(start) != '\n') { // search for first \n before '}'
                        start--;
                    }
                    source.insert(start + 1, "        " + REGISTER_CHART_COMPONENT_PALETTE_COMMAND + "\n");
                }
            }

            javaParser.addImports(source, "App.java", Arrays.asList(IMPORT_CHART_COMPONENT_PALETTE, IMPORT_WEB_UI_PALETTE_MANAGER));
        }

        /**
         * If the type-12 node references WebUIPaletteManager, it is deleted through the end of its
         * type-73 node when staticBlockContainsOnlyOneOperation holds. Otherwise only the
         * statement three levels above the reference, plus one character, is removed. The two
         * imports are removed in every case.
         */
        private void removeChartsInitializationBlock(AstNode rootNode, StringBuilder source) {
            AstNode staticInitializationBlock = rootNode.find(AstNodePredicates.type(12));
            if (staticInitializationBlock != AstNode.NOT_FOUND) {
                AstNode paletteInitCommand = staticInitializationBlock.find(AstNodePredicates.javaIdentifierName("WebUIPaletteManager"));
                if (paletteInitCommand != AstNode.NOT_FOUND) {
                    if (staticBlockContainsOnlyOneOperation(staticInitializationBlock)) {
                        Location staticLocation = staticInitializationBlock.getLocationIn(source);
                        Location rCurlyLocation = staticInitializationBlock.find(AstNodePredicates.type(73)).getLocationIn(source);
                        source.delete(staticLocation.getStart(), rCurlyLocation.getEnd());
                    } else {
                        Location location = paletteInitCommand.getNthParent(3).getLocationIn(source);
                        source.delete(location.getStart(), location.getEnd() + 1);
                    }
                }
            }

            javaParser.removeImports(source, "App.java", IMPORT_CHART_COMPONENT_PALETTE, IMPORT_WEB_UI_PALETTE_MANAGER);
        }

        /**
         * True when the block's first child has exactly three children.
         */
        private boolean staticBlockContainsOnlyOneOperation(final AstNode staticBlock) {
            return staticBlock.getChildren().get(0).getChildren().size() == 3;
        }
    }


    // Edits the inherits entries of <rootPackage dirs>/web/toolkit/ui/AppWidgetSet.gwt.xml in the
    // web toolkit module, e.g. org/demo/web/toolkit/ui/AppWidgetSet.gwt.xml.
    private class WidgetSetDescriptorUpdater {
        public static final String CHARTS_WIDGET_SET = "com.telsaria.charts.web.toolkit.ui.ChartsWidgetSet";

        /**
         * Adds or removes the charts widget set inherits entry. The descriptor is written only
         * when an entry was actually added or removed.
         */
        public void updateChartsWidgetSetInheritance(boolean add) {
            Module.WebToolkit webToolkitModule = project.getModuleOrNull(Module.WebToolkit.class);
            if (webToolkitModule == null) {
                return;
            }

            Path widgetSetDescriptorPath = webToolkitModule.getReferencePath(
                    project.getRootPackage().replace(".", "/") + "/web/toolkit/ui/AppWidgetSet.gwt.xml"
            );
            if (!Files.exists(widgetSetDescriptorPath)) {
                log.info("Widget set descriptor at path {} not found", widgetSetDescriptorPath);
                return;
            }

            Document document = StudioXml.parse(widgetSetDescriptorPath);
            Element rootEl = document.getDocumentElement();

            List<Element> inheritsCollection = DomUtil.getChildren(rootEl, "inherits");
            Element chartsInheritsEl = null;
            for (Element inheritsEl : inheritsCollection) {
                if (CHARTS_WIDGET_SET.equals(inheritsEl.getAttribute("name"))) {
                    chartsInheritsEl = inheritsEl;
                    break;
                }
            }

            if (add && chartsInheritsEl == null) {
                chartsInheritsEl = document.createElement("inherits");
                chartsInheritsEl.setAttribute("name", CHARTS_WIDGET_SET);
                rootEl.appendChild(chartsInheritsEl);

                fileProc.writeString(widgetSetDescriptorPath, StudioXml.print(document, project));
            } else if (!add && chartsInheritsEl != null) {
                rootEl.removeChild(chartsInheritsEl);

                fileProc.writeString(widgetSetDescriptorPath, StudioXml.print(document, project));
            }
        }

        /**
         * Appends an inherits entry at the end of the descriptor. An existing entry with the same
         * name stops it, so a name is never listed twice.
         */
        public void addInheritedWidgetSet(String widgetSetName) {
            Path widgetSetDescriptorPath = getWidgetSetDescriptorPath();
            if (widgetSetDescriptorPath == null) {
                return;
            }

            if (!Files.exists(widgetSetDescriptorPath)) {
                log.info("Widget set descriptor at path {} not found", widgetSetDescriptorPath);
                return;
            }

            Document document = StudioXml.parse(widgetSetDescriptorPath);
            Element rootEl = document.getDocumentElement();

            List<Element> inheritsCollection = DomUtil.getChildren(rootEl, "inherits");
            for (Element inheritsEl : inheritsCollection) {
                if (widgetSetName.equals(inheritsEl.getAttribute("name"))) {
                    log.info("Widget set with name {} already inherited", widgetSetName);
                    return;
                }
            }

            Element newInheritsEl = document.createElement("inherits");
            newInheritsEl.setAttribute("name", widgetSetName);
            rootEl.appendChild(newInheritsEl);

            fileProc.writeString(widgetSetDescriptorPath, StudioXml.print(document, project));
        }

        /**
         * Removes the first inherits entry with that name. The descriptor is written even if no
         * entry matched.
         */
        public void removeInheritedWidgetSet(String widgetSetName) {
            Path widgetSetDescriptorPath = getWidgetSetDescriptorPath();
            if (widgetSetDescriptorPath == null) {
                return;
            }

            if (!Files.exists(widgetSetDescriptorPath)) {
                log.info("Widget set descriptor at path {} not found", widgetSetDescriptorPath);
                return;
            }

            Document document = StudioXml.parse(widgetSetDescriptorPath);
            Element rootEl = document.getDocumentElement();

            List<Element> inheritsCollection = DomUtil.getChildren(rootEl, "inherits");
            for (Element inheritsEl : inheritsCollection) {
                if (widgetSetName.equals(inheritsEl.getAttribute("name"))) {
                    rootEl.removeChild(inheritsEl);
                    break;
                }
            }

            fileProc.writeString(widgetSetDescriptorPath, StudioXml.print(document, project));
        }

        /**
         * Returns null when the project has no web toolkit module; otherwise returns the path,
         * which may not exist on disk.
         */
        @Nullable
        protected Path getWidgetSetDescriptorPath() {
            Module.WebToolkit webToolkitModule = project.getModuleOrNull(Module.WebToolkit.class);
            if (webToolkitModule == null) {
                return null;
            }

            return webToolkitModule.getReferencePath(
                    project.getRootPackage().replace(".", "/") + "/web/toolkit/ui/AppWidgetSet.gwt.xml"
            );
        }
    }

    // Rewrites the front-end module's polymer.json and index.html after a module prefix change.
    private class PolymerModuleUpdater {
        /**
         * Sets basePath to /<prefix>-front/, e.g. /app-front/, at the top level and in every
         * object of the builds array. The file is replaced with Gson's pretty-printed output, so
         * its previous formatting is not kept. Malformed JSON or a root that is not an object only
         * logs a warning.
         */
        public void updateBasePath(String modulePrefix) {
            Path polymerDescriptorPath = getPath("polymer.json");
            if (!Files.exists(polymerDescriptorPath)) {
                log.warn("polymer.json not found");
                return;
            }

            String source = StudioFiles.readString(polymerDescriptorPath);
            JsonElement polymerJson;
            try {
                polymerJson = new JsonParser().parse(source);
            } catch (JsonSyntaxException e) {
                log.warn("Unable to parse polymer.json");
                return;
            }

            if (!polymerJson.isJsonObject()) {
                log.warn("Unable to parse polymer.json");
                return;
            }

            String basePath = "/" + modulePrefix + "-front" + "/";

            JsonObject polymerJsonObj = polymerJson.getAsJsonObject();
            polymerJsonObj.addProperty("basePath", basePath);
            if (polymerJsonObj.get("builds") != null) {
                for (JsonElement buildConf : polymerJsonObj.get("builds").getAsJsonArray()) {
                    buildConf.getAsJsonObject().addProperty("basePath", basePath);
                }
            }

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String json = gson.toJson(polymerJsonObj);

            fileProc.writeString(polymerDescriptorPath, json);
        }

        /**
         * Sets api-url to /<prefix>/rest/ on each element named <namespace>-shell, e.g.
         * demo-shell. The file is rewritten from jsoup's serialization of the parsed document.
         */
        public void updateRestApiUrl(String modulePrefix) {
            Path indexPath = getPath("index.html");
            if (!Files.exists(indexPath)) {
                log.warn("Polymer index.html not found");
                return;
            }

            String content = StudioFiles.readString(indexPath);
            org.jsoup.nodes.Document doc = Jsoup.parse(content);

            String apiUrl = "/" + modulePrefix + "/rest/";

            Elements shellElement = doc.select(project.getNamespace() + "-shell");
            if (shellElement.size() < 1) {
                log.warn("Polymer -shell element not found");
                return;
            }
            shellElement.attr("api-url", apiUrl);

            fileProc.writeString(indexPath, doc.toString());
        }

        private Path getPath(String filePath) {
            Module.PolymerClient polymerClientModule = project.getModule(Module.PolymerClient.class);
            return Paths.get(project.getPath(), "modules", polymerClientModule.getName(), filePath);
        }
    }


    // Creates a new writer on each call, chosen by the current base projects version. On 6.0 and
    // later the writer edits groups in the cuba configuration block; on earlier platforms it edits
    // ext properties in allprojects.
    private ConfigurationParamsWriter getConfigurationParamWriter() {
        if (BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup())) {
            return new ConfigurationParamsWriterCuba6(astGenerator);
        } else {
            return new ConfigurationParamsWriterCuba5(astGenerator);
        }
    }

    // Per-platform writers for build.gradle configuration values. A blank value, or one equal to
    // the writer's default, means the setting is removed or not added.
    protected interface ConfigurationParamsWriter {

        void updateArtifactGroup(StringBuilder contents, String value);

        void updateArtifactVersion(StringBuilder contents, String value);

        void updateArtifactSnapshot(StringBuilder contents, Boolean value);

        void updateTomcatPath(StringBuilder contents, String value);

        void updateTomcatPort(StringBuilder contents, String value);

        void updateTomcatDebugPort(StringBuilder contents, String value);

        void updateTomcatShutdownPort(StringBuilder contents, String value);

        void updateVcs(StringBuilder contents, String value);

        void updateCopyright(StringBuilder contents, String value);

        void updateClassComment(StringBuilder contents, String value);

        void updateTomcatAjpPort(StringBuilder contents, String value);
    }

    // Writes values as group { param = value } entries, e.g. artifact { version = "1.0" },
    // creating the group when needed.
    protected static class ConfigurationParamsWriterCuba6 implements ConfigurationParamsWriter {
        private AstGenerator astGenerator;

        public ConfigurationParamsWriterCuba6(AstGenerator astGenerator) {
            this.astGenerator = astGenerator;
        }

        @Override
        public void updateArtifactGroup(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "artifact", "group", value, "\"", null);
        }

        @Override
        public void updateArtifactVersion(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "artifact", "version", value, "\"", null);
        }

        @Override
        public void updateArtifactSnapshot(StringBuilder contents, Boolean value) {
            writeConfigurationParam(contents, "artifact", "isSnapshot", value.toString(), "", null);
        }

        @Override
        public void updateTomcatPath(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "tomcat", "dir", value, "\"", null);
        }

        @Override
        public void updateTomcatPort(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "tomcat", "port", value, "", "8080");
        }

        @Override
        public void updateTomcatDebugPort(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "tomcat", "debugPort", value, "", "8787");

        }

        @Override
        public void updateTomcatShutdownPort(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "tomcat", "shutdownPort", value, "", "8005");
        }

        @Override
        public void updateTomcatAjpPort(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "tomcat", "ajpPort", value, "", "8009");
        }

        @Override
        public void updateVcs(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "ide", "vcs", value, "'", null);
        }

        @Override
        public void updateCopyright(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "ide", "copyright", value, "'''", null);
        }

        @Override
        public void updateClassComment(StringBuilder contents, String value) {
            writeConfigurationParam(contents, "ide", "classComment", value, "'''", null);
        }

        /**
         * With no existing parameter, a blank or default value is skipped; otherwise the group is
         * created if missing and the text is parsed again. In a group with more than one child,
         * the entry goes after the last child on a new line with eight spaces. Otherwise it goes
         * after the first child, indented four spaces and followed by a newline and four spaces.
         */
        private void writeConfigurationParam(StringBuilder contents, String groupName, String paramName,
                                             String paramValue, String quotes, @Nullable String defaultValue) {
            AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
            AstNode paramValueNode = ProjectParseHelper.getConfigurationParamValueNode(rootNode, groupName, paramName);
            if (paramValueNode == AstNode.NOT_FOUND) {
                if (Strings.isNullOrEmpty(paramValue) || (defaultValue != null && defaultValue.equals(paramValue))) {
                    //Leave it as is, do not add if is blank or default
                    return;
                }

                //If there is no parameter specified - then insert new code
                AstNode groupNode = ProjectParseHelper.getCubaConfigurationGroupNode(rootNode, groupName);
                if (groupNode == AstNode.NOT_FOUND) {
                    // create a group specified and try again
                    createGroup(contents, groupName);
                    rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
                    groupNode = ProjectParseHelper.getCubaConfigurationGroupNode(rootNode, groupName);
                }
                String exprToInsert = paramName + " = " + quotes + paramValue + quotes;

                Location location;
                if (groupNode.getChildren().size() > 1) {
                    exprToInsert = rn(1) + tab(2) + exprToInsert;
                    location = groupNode.getLastChild().getLocationIn(contents);
                } else {
                    exprToInsert = tab(1) + exprToInsert + rn(1) + tab(1);
                    location = groupNode.getFirstChild().getLocationIn(contents);
                }

                contents.insert(location.getEnd(), exprToInsert);
            } else {
                //Otherwise replace param with a new value
                if (StringUtils.isBlank(paramValue) || (defaultValue != null && defaultValue.equals(paramValue))) {
                    //If newValue is blank or equal to default - then remove old param from group
                    AstNode groupNode = paramValueNode.getNthParent(3);
                    if (groupNode.getChildren().size() == 2) {
                        //If is last children in group - remove group
                        Location location = groupNode.getParent().getLocationIn(contents);
                        contents.delete(location.getStart(), location.getEnd());
                    } else {
                        Location location = paramValueNode.getNthParent(2).getLocationIn(contents);
                        contents.delete(location.getStart(), location.getEnd());
                    }
                } else {
                    //Otherwise replace old value
                    Location location = paramValueNode.getLocationIn(contents);
                    contents.replace(location.getStart(), location.getEnd(), quotes + paramValue + quotes);
                }
            }
        }

        /**
         * Appends an empty group, such as tomcat { on a new line followed by a closing brace,
         * after the last child of the cuba configuration node. Throws RuntimeException when that
         * node is missing.
         */
        private void createGroup(StringBuilder contents, String groupName) {
            AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
            AstNode cubaConfigurationNode = ProjectParseHelper.getCubaConfigurationNode(rootNode);
            if (cubaConfigurationNode != AstNode.NOT_FOUND) {
                Location location = cubaConfigurationNode.getLastChild().getLocationIn(contents);

                contents.insert(location.getEnd(), rn(1) + tab(1) + groupName + " {" + rn(1) + tab(1) + "}");
                return;
            }

            throw new RuntimeException("cuba configuration node not found");
        }

        /**
         * Four spaces per level, so tab(2) is eight spaces.
         */
        private String tab(int n) {
            String tab = "";
            for (int i = 0; i < n; i++) {
                tab += "    ";
            }
            return tab;
        }

        private String rn(int n) {
            String rn = "";
            for (int i = 0; i < n; i++) {
                rn += "\n";
            }
            return rn;
        }
    }

    // For platforms before 6.0: artifact settings are not written, and other values go into
    // allprojects as ext.<name> = value.
    protected static class ConfigurationParamsWriterCuba5 implements ConfigurationParamsWriter {
        private AstGenerator astGenerator;

        public ConfigurationParamsWriterCuba5(AstGenerator astGenerator) {
            this.astGenerator = astGenerator;
        }

        @Override
        public void updateArtifactGroup(StringBuilder contents, String value) {

        }

        @Override
        public void updateArtifactVersion(StringBuilder contents, String value) {

        }

        @Override
        public void updateArtifactSnapshot(StringBuilder contents, Boolean value) {

        }

        @Override
        public void updateTomcatPath(StringBuilder contents, String value) {
            writeProperty(contents, "tomcatDir", value, "\"", null);
        }

        @Override
        public void updateTomcatPort(StringBuilder contents, String value) {
            writeProperty(contents, "tomcatPort", value, "", "8080");
        }

        @Override
        public void updateTomcatDebugPort(StringBuilder contents, String value) {
            writeProperty(contents, "tomcatDebugPort", value, "", "8787");
        }

        @Override
        public void updateTomcatShutdownPort(StringBuilder contents, String value) {
            writeProperty(contents, "tomcatShutdownPort", value, "", "8005");
        }

        @Override
        public void updateTomcatAjpPort(StringBuilder contents, String value) {
            writeProperty(contents, "tomcatAjpPort", value, "", "8009");
        }

        @Override
        public void updateVcs(StringBuilder contents, String value) {
            writeProperty(contents, "vcs", value, "'", null);
        }

        @Override
        public void updateCopyright(StringBuilder contents, String value) {
            writeProperty(contents, "copyright", value, "'''", null);
        }

        @Override
        public void updateClassComment(StringBuilder contents, String value) {
            writeProperty(contents, "classComment", value, "'''", null);
        }

        /**
         * Locates ext.<name> in the allprojects block. A missing property is appended after the
         * closure's last child unless its value is blank or default. An existing one is replaced,
         * or its whole assignment two levels up is deleted when the new value is blank or default,
         * e.g. tomcatPort set to 8080.
         */
        private void writeProperty(StringBuilder contents, String propertyName, String propertyValue,
                                   String quotes, String defaultValue) {
            AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
            AstNode portNode = ProjectParseHelper.searchPropertyInAllProjectsBlock(rootNode, propertyName);
            if (portNode == null) {
                if (StringUtils.isBlank(propertyValue) || (defaultValue != null && defaultValue.equals(propertyValue))) {
                    //Leave it as is, do not add if is blank or default
                    return;
                }

                //If there is no parameter specified - then insert new code
                Location location = ProjectParseHelper.getClosureAllProjectsNode(rootNode).getLastChild().getLocationIn(contents);
                contents.insert(location.getEnd(), rn(1) + tab(1) + "ext." + propertyName + " = " + quotes + propertyValue + quotes);
            } else {
                //Otherwise replace param with a new value
                if (StringUtils.isBlank(propertyValue) || (defaultValue != null && defaultValue.equals(propertyValue))) {
                    //If newValue is blank or equal to default - then remove old param from group
                    Location location = portNode.getParent().getParent().getLocationIn(contents);
                    contents.delete(location.getStart(), location.getEnd());
                } else {
                    //Otherwise replace old value
                    Location location = portNode.getLocationIn(contents);
                    contents.replace(location.getStart(), location.getEnd(), quotes + propertyValue + quotes);
                }
            }
        }

        private String tab(int n) {
            String tab = "";
            for (int i = 0; i < n; i++) {
                tab += "    ";
            }
            return tab;
        }

        private String rn(int n) {
            String rn = "";
            for (int i = 0; i < n; i++) {
                rn += "\n";
            }
            return rn;
        }
    }

    // Whether the script defines modulePrefix. When it does, inserted module paths use
    // ${modulePrefix} interpolation in double quotes instead of the literal prefix.
    private boolean containsModulePrefix(AstNode rootNode) {
        return ProjectParseHelper.getModuleDefinition(rootNode, "modulePrefix") != AstNode.NOT_FOUND;
    }
}
