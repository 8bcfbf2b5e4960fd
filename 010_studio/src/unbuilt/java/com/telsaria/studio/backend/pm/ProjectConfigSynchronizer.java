/*
 * Keeps the project's generated files in step with edits to the in-memory Project model. The files
 * are build.gradle, settings.gradle, web.xml context params, app properties, Tomcat context.xml,
 * the webstart JNLP, Spring and screen XML, and IDE files. Event-bus handlers receive a
 * ChangeTracker holding each property's previous and current value, and onModelEntityChanged
 * dispatches on the changed property names. Most build-script helpers share one StringBuilder
 * holding the script text. Each helper parses it again with groovyParser, finds nodes, and splices
 * text by their ranges. A fresh parse is needed because every edit shifts later offsets, and the
 * buffer is written once at the end. register must run before any events arrive, and failures
 * inside the main handler are posted back to the bus as ErrorEvent.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.GradleTaskRunner;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope;
import com.telsaria.studio.backend.appprops.GlobalAppProperties;
import com.telsaria.studio.backend.appprops.ScreenProperties;
import com.telsaria.studio.backend.appprops.WebAppProperties;
import com.telsaria.studio.backend.appprops.WebXmlProperties;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.source.JavaParser;
import com.telsaria.studio.backend.entitydesigner.DataStoreManager;
import com.telsaria.studio.backend.ed.ddl.CustomDdlGenerator;
import com.telsaria.studio.backend.polymer.PolymerGenerationService;
import com.telsaria.studio.backend.m.SettingEntry;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.ConfPaths;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.FileHelper;
import com.telsaria.studio.common.ListenerSource;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.exceptions.WrapperRuntimeException;
import com.telsaria.studio.common.events.AnnotatedEventMarker;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FieldModelEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.PlainNameHolder;
import com.telsaria.studio.common.events.ProjectRefreshEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.ApplicationConfig;
import com.telsaria.studio.common.model.CodeStyle;
import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.CredentialedConnection;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DependencyDeclaration;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GroovyDbProperties;
import com.telsaria.studio.common.model.GuiModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.VcsSettings;
import com.telsaria.studio.common.model.WarSettings;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.base.ArtifactCoordinates;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProject.PropertyScope;
import com.telsaria.studio.common.model.base.GlobalModule;
import com.telsaria.studio.common.model.base.ProjectGroup;
import com.telsaria.studio.common.model.dbprop.CustomDbProperties;
import com.telsaria.studio.common.model.deploy.DeployProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope.CORE;
import static com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope.DESKTOP;
import static com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope.GLOBAL;
import static com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope.PORTAL;
import static com.telsaria.studio.backend.appprops.AppPropertiesFacade.Scope.WEB;
import static com.telsaria.studio.backend.ast.AstMatchers.callOf;
import static com.telsaria.studio.backend.ast.AstMatchers.identOf;
import static com.telsaria.studio.backend.ast.AstMatchers.kindOf;
import static com.telsaria.studio.backend.ast.AstMatchers.literalOf;
import static com.telsaria.studio.backend.ast.AstMatchers.nameOf;
import static com.telsaria.studio.backend.ast.AstSpans.unionSpan;
import static com.telsaria.studio.backend.ast.source.TextPositions.lineStart;
import static com.telsaria.studio.backend.m.SettingScope.PROJECT;
import static com.telsaria.studio.common.model.Language.GROOVY;

/**
 * Helper updaters such as WebToolkitUpdater, WidgetSetUpdater, ChartPaletteRegistrar and
 * PolymerClientUpdater are built with this synchronizer, and dataSourceManager is handed it when
 * it updates stores and context resources.
 */
public class ProjectConfigSynchronizer implements ResourceUpdater {

    /**
     * Holds the current state of the model. The previous state of any changed property is read
     * from the event's ChangeTracker instead.
     */
    protected Project project;

    protected EventHub eventBus;

    /**
     * Parses Groovy build scripts into AstNode trees. Callers parse again after each text edit,
     * because node ranges from an earlier parse no longer line up with the changed buffer.
     */
    protected AstParser groovyParser;

    protected ProjectCreator projectCreator;

    protected ProjectFileService fileStore;

    protected TemplateProcessor templateRenderer;

    /**
     * Its loadAll(true) is called when the base projects or the repository credentials of a
     * snapshot platform change, so that cached sources are loaded again.
     */
    protected SourcesLoader buildCache;

    protected GradleTaskRunner gradleTaskRunner;

    /**
     * Receives the progress messages shown while settings.gradle or build.gradle is regenerated
     * from templates.
     */
    protected ErrorReporter progressReporter;

    protected StudioConfig modelRegistry;

    protected IdeSupport ideSupport;

    /**
     * After build.gradle is regenerated, it adds its theme configuration back when the project has
     * both theme kinds or custom themes.
     */
    protected ThemeManager sdkManager;

    protected JavaParser astBuilder;

    protected ProjectService moduleManager;

    private PolymerGenerationService polymerBuilder;

    protected JelasticManager jelasticManager;

    protected WarBuildManager warBuildManager;

    protected UberJarManager uberJarManager;

    private DataStoreManager dataSourceManager;

    private StudioSettingsStore settingsStore;

    protected AppPropertiesFacade appProperties;

    protected AppProperties corePropertiesSource;

    protected WebAppProperties webAppProperties;

    protected ScreenProperties portalAppProperties;

    private GlobalAppProperties globalAppProperties;

    Logger logger = LoggerFactory.getLogger(this.getClass());

    private ProjectTracker projectTracker;

    /**
     * A template rendered by templateRenderer in addPremiumRepository. Its three ${...}
     * placeholders receive the repository URL and the names of the Gradle properties for user and
     * password. In the rendered block the credentials come from those root-project properties or
     * else from environment variables. It begins with a newline so it can be inserted right after
     * the end of another repository block.
     */
    public static final String PREMIUM_REPOSITORY_SNIPPET = "\n        maven {\n" +
            "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
            "            credentials {\n" +
            "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
            "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
            "            }\n" +
            "        }";

    /**
     * A String.format pattern whose single %s receives project.getRootPath().
     * updateWebToolkitConfig inserts it after the webModule dependencies block on legacy
     * platforms, so the web module jar packs the toolkit client sources.
     */
    public static String WEB_TOOLKIT_JAR_TEMPLATE = "\n\n" +
            "    jar {\n" +
            "        with copySpec {\n" +
            "            from sourceSets.main.allJava\n" +
            "            include \"%s/web/toolkit/ui/client/**\"\n" +
            "        }\n" +
            "    }\n"
            ;

    /**
     * Sets the order of module configure blocks in build.gradle. updateModuleConfigure looks up a
     * module's index here and walks back to the nearest module that already exists, inserting the
     * new block after it. globalModule sits at index 0, so it is never inserted this way.
     */
    private static List<String> coreModuleNames = Arrays.asList(
            "globalModule", "coreModule", "guiModule", "webModule",
            "webThemesModule", "webToolkitModule", "desktopModule", "portalModule",
            "polymerClientModule"
    );

    /**
     * A shared builder. setProject must be called before each createTemplateParameters, because
     * the parameters are derived from whichever project was set last.
     */
    private ProjectTemplateBuilder templateParams;

    public ProjectConfigSynchronizer(Project project, EventHub eventBus, AstParser groovyParser,
                                     ProjectCreator projectCreator, ProjectFileService fileStore, JelasticManager jelasticManager,
                                     TemplateProcessor templateRenderer, SourcesLoader buildCache,
                                     GradleTaskRunner gradleTaskRunner, ErrorReporter progressReporter,
                                     StudioConfig modelRegistry, IdeSupport ideSupport, ThemeManager sdkManager,
                                     JavaParser astBuilder, ProjectService moduleManager, StudioSettingsStore settingsStore,
                                     AppPropertiesFacade appProperties, AppProperties corePropertiesSource,
                                     WebAppProperties webAppProperties, ScreenProperties portalAppProperties,
                                     ProjectTracker projectTracker, DataStoreManager dataSourceManager,
                                     GlobalAppProperties globalAppProperties, WarBuildManager warBuildManager,
                                     UberJarManager uberJarManager, ProjectTemplateBuilder templateParams,
                                     PolymerGenerationService polymerBuilder) {
        // The constructor only stores collaborators. No files or events are touched until register
        // runs and events arrive.
        this.project = project;
        this.eventBus = eventBus;
        this.groovyParser = groovyParser;
        this.projectCreator = projectCreator;
        this.fileStore = fileStore;
        this.templateRenderer = templateRenderer;
        this.buildCache = buildCache;
        this.gradleTaskRunner = gradleTaskRunner;
        this.progressReporter = progressReporter;
        this.modelRegistry = modelRegistry;
        this.ideSupport = ideSupport;
        this.sdkManager = sdkManager;
        this.astBuilder = astBuilder;
        this.moduleManager = moduleManager;
        this.settingsStore = settingsStore;

        this.appProperties = appProperties;
        this.corePropertiesSource = corePropertiesSource;
        this.webAppProperties = webAppProperties;
        this.portalAppProperties = portalAppProperties;

        this.projectTracker = projectTracker;
        this.jelasticManager = jelasticManager;
        this.dataSourceManager = dataSourceManager;
        this.globalAppProperties = globalAppProperties;
        this.warBuildManager = warBuildManager;
        this.uberJarManager = uberJarManager;
        this.templateParams = templateParams;
        this.polymerBuilder = polymerBuilder;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onModelEntityChanged(ModelEntityEvent event) {
        // Events whose source is a ListenerSource are ignored here, so the rest of the handler
        // reacts only to events from other sources.
        if (event.getSource() instanceof ListenerSource) return;

        try {
            // Every decision below is keyed on property names in this tracker. getPrevious gives
            // the old value and the project gives the current one.
            ChangeTracker tracker = event.getTracker();

            // A change of own base projects or of the platform group, or new repository
            // credentials on a snapshot platform, can change which sources resolve, so the cache
            // is reloaded first.
            if (tracker.hasChange("ownBaseProjects") || tracker.hasChange("baseProjectsGroup")
                    || isCubaRepositorySnapshotChanged(tracker)) {
                buildCache.loadAll(true);
            }

            // Turning gui on needs a GuiModule object already present in the model. If it is
            // missing, the IllegalStateException is caught at the bottom of this method and posted
            // as an ErrorEvent, and the later steps are skipped.
            if (tracker.hasChange("gui")) {
                if (project.isGui()) {
                    GuiModule guiModule = project.findModule(GuiModule.class);
                    if (guiModule == null) {
                        throw new IllegalStateException("No gui module in the project");
                    }

                    moduleManager.addModule(project);
                } else {
                    moduleManager.removeModule(project, "gui");
                }
            }

            // The widget set property is derived from the root package. For example, root package
            // com.example gives com.example.web.toolkit.ui.AppWidgetSet. Turning the toolkit off
            // sets the value to null.
            if (tracker.hasChange("webToolkit")) {
                if (project.isWebToolkit()) {
                    moduleManager.addWebToolkitModule(project);
                    new WebToolkitUpdater(this).update();

                    webAppProperties.setProperty("cuba.web.widgetSet",
                            project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet", null);
                } else {
                    moduleManager.removeModule(project, "web-toolkit");

                    webAppProperties.setProperty("cuba.web.widgetSet", null, null);
                }
            }

            // Computed once, before any build file is rewritten, so every later branch sees the
            // same platform classification.
            boolean baseProjectsAreLegacy = ProjectUtils.isLegacyPlatform(project.getBaseProjectsGroup());
            boolean modulePrefixChanged = tracker.hasChange("modulePrefix");

            // On non-legacy platforms a change of own base projects regenerates both Gradle
            // scripts from templates and runs clean, instead of patching them in place.
            if (tracker.hasChange("ownBaseProjects") && !baseProjectsAreLegacy) {
                cleanupAll();
                restartTomcatIfNeeded(tracker);
            } else {
                // Scripts that define a modulePrefix property can be patched by replacing one
                // literal. Scripts without it hard-code the prefix in many strings, so they are
                // regenerated. A regenerated script needs the Tomcat directories wiped and a
                // Gradle clean.
                if (modulePrefixChanged) {
                    String buildGradleContent = FileHelper.readFile(project.getProjectHelper().getBuildGradle());
                    AstNode node = groovyParser.parse(buildGradleContent, "", GROOVY);

                    boolean needReinitialize = false;
                    if (hasModulePrefix(node)) {
                        updateBuildGradle(tracker);
                    } else {
                        recreateBuildGradle();
                        needReinitialize = true;
                    }

                    String settingsGradleContent = FileHelper.readFile(project.getProjectHelper().getSettingsGradle());
                    AstNode settingGradleNode = groovyParser.parse(settingsGradleContent, "", GROOVY);
                    if (hasModulePrefix(settingGradleNode)) {
                        updateSettingsGradle(tracker);
                    } else {
                        recreateSettingsGradle();
                        needReinitialize = true;
                    }

                    if (needReinitialize) {
                        cleanTomcatDirs();
                        gradleTaskRunner.runTasks(true, "clean");
                        restartTomcatIfNeeded(tracker);
                    }
                } else {
                    // Both methods return at once unless one of their relevant properties changed,
                    // so calling them for every event costs only a few checks.
                    updateBuildGradle(tracker);
                    updateSettingsGradle(tracker);
                }
            }

            // Each deploy-related manager receives the current value stored in the tracker, not a
            // value read back from the project.
            if (tracker.hasChange("jelastic")) {
                DeployProfile profile = (DeployProfile) tracker.getCurrent("jelastic");
                jelasticManager.apply(profile);
            }

            if (tracker.hasChange("warBuild")) {
                WarSettings warSettings = (WarSettings) tracker.getCurrent("warBuild");
                warBuildManager.apply(warSettings);
            }

            if (tracker.hasChange("uberJar")) {
                ApplicationConfig applicationConfig = (ApplicationConfig) tracker.getCurrent("uberJar");
                uberJarManager.apply(applicationConfig);
            }

            // context.xml is rewritten when either the main database or the data stores change.
            // For data stores, the second flag is true when the main database itself did not
            // change.
            if (tracker.hasChange("mainDbProperties") || tracker.hasChange("dataStores")) {
                updateTomcatContext(tracker);

                if (tracker.hasChange("dataStores")) {
                    dataSourceManager.updateDataStores((List) tracker.getPrevious("dataStores"),
                            !tracker.hasChange("mainDbProperties"));

                    dataSourceManager.updateDataStoreConfigs((List) tracker.getPrevious("dataStores"), this);
                }
            }

            // Chart wiring is only touched for projects with a web client. The appComponents
            // context params are patched here only on legacy platforms, since non-legacy projects
            // went through cleanupAll above.
            if (tracker.hasChange("ownBaseProjects")) {
                if (project.isWebClient()) {
                    updateChartsModule(tracker);
                }

                if (baseProjectsAreLegacy) {
                    updateOwnBaseProjects(tracker);
                }
            }

            if (tracker.hasChange("includeRestForWeb")) {
                updateRestApiScan(tracker);
            }

            // The previous prefix is needed to find old values in web.xml, descriptors and
            // hot-deploy mappings. The desktop webstart path is rebuilt from the new prefix, so
            // prefix shop gives shop-webstart.
            if (modulePrefixChanged) {
                updateContextNames((String) tracker.getPrevious("modulePrefix"));

                DesktopModule desktopModule = project.findModule(DesktopModule.class);
                if (desktopModule != null) {
                    desktopModule.setWebstartBasePath(project.getModulePrefix() + "-webstart");
                }

                ideSupport.update();

                eventBus.post(new AnnotatedEventMarker());
            }

            // Adding the client module is followed by loadGenerators, so that generators for the
            // new module become available.
            if (tracker.hasChange("polymerClient")) {
                if (project.isPolymerClient()) {
                    moduleManager.addPolymerModule(project, appProperties);
                    polymerBuilder.loadGenerators();
                } else {
                    moduleManager.removeModule(project, "polymer-client");
                }
            }

            // Any change to the project name, the module set, the platform or the VCS touches IDE
            // files. The boolean passed is whether vcs changed: true adds IDE files and false
            // removes them.
            if (tracker.hasChange("name") || tracker.hasChange("baseProjectsGroup")
                    || isCubaRepositorySnapshotChanged(tracker)
                    || tracker.hasChange("ownBaseProjects") || tracker.hasChange("core") || tracker.hasChange("gui")
                    || tracker.hasChange("webClient") || tracker.hasChange("desktopClient")
                    || tracker.hasChange("webToolkit") || tracker.hasChange("portal")
                    || tracker.hasChange("polymerClient")
                    || tracker.hasChange("vcs") || modulePrefixChanged) {
                updateIdeFiles(tracker.hasChange("vcs"));
            }

            // A change of the project's own artifact version or snapshot flag makes IDE support
            // reload before updating.
            if (tracker.hasChange("artifactVersion")
                || tracker.hasChange("artifactSnapshot")) {
                ideSupport.reload();
                ideSupport.update();
            }

        } catch (Throwable e) {
            // Catching Throwable stops the bus from seeing the failure, which is reported as an
            // ErrorEvent instead. Files written by steps that finished before the failure stay as
            // written.
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Returns true only when the repository property changed, a current value exists, its
     * credentials differ from the previous ones, and the platform version ends with -SNAPSHOT. For
     * example, a version of 7.2-SNAPSHOT with a new password gives true, and 7.2.1 gives false.
     */
    private boolean isCubaRepositorySnapshotChanged(ChangeTracker tracker) {
        if (!tracker.hasChange("cubaRepository")) {
            return false;
        }

        ConnectionInfo previous = (ConnectionInfo) tracker.getPrevious("cubaRepository");
        ConnectionInfo current = (ConnectionInfo) tracker.getCurrent("cubaRepository");

        return current != null
                && !current.sameCredentials(previous) && StringUtils.endsWith(project.getBaseProjectsGroup().getVersion(), "-SNAPSHOT");
    }

    /**
     * Takes the main repository URL through AppDirectories.normalizeUrl and stops if that gives
     * null. With premium base projects it adds a repository block for that URL, and without them
     * it removes any block with that URL.
     */
    private void addPremiumRepositories(StringBuilder sb) {
        CredentialedConnection cubaRepository = project.getCubaRepositoryNN();
        String url = AppDirectories.normalizeUrl(cubaRepository.getUrl());
        if (url == null) {
            return;
        }

        if (project.isPremiumBaseProjectsAdded()) {
            addPremiumRepository(url, sb);
        } else {
            removeRepository(url, sb);
        }
    }

    /**
     * The list of dispatcher XML files is reversed, so the last configured file that exists on
     * disk is the one edited.
     */
    private void updateRestApiScan(ChangeTracker tracker) {
        List<String> dispatcherSpringContextConfig = new ArrayList<>(
                webAppProperties.getContextParamList("cuba.dispatcherSpringContextConfig"));
        Collections.reverse(dispatcherSpringContextConfig);

        WebModule webModule = project.getModule(WebModule.class);

        Document document = null;
        Path path = null;
        boolean changed = false;

        for (String dispatcherXml : dispatcherSpringContextConfig) {
            path = webModule.resolvePath(dispatcherXml);
            if (Files.exists(path)) {
                document = XmlUtils.parseXmlFile(path);
                break;
            }
        }

        // The previous value is read. true means the REST scan was included before and is now
        // being turned off, so the component-scan element is removed. false means it is being
        // turned on, so the element is added.
        boolean include = (Boolean) tracker.getPrevious("includeRestForWeb");

        // The label lets break leave the whole if block as soon as the matching component-scan
        // element is removed.
        outer:
        if (include && document != null) {
            org.w3c.dom.Element documentElement = document.getDocumentElement();

            List<org.w3c.dom.Element> componentScans = DomUtil.getChildren(documentElement, "component-scan");
            for (org.w3c.dom.Element componentScan : componentScans) {
                if ("com.telsaria.cuba.restapi".equals(componentScan.getAttribute("base-package"))) {
                    documentElement.removeChild(componentScan);
                    changed = true;
                    break outer;
                }
            }
        } else if (!include) {
            // Adding the scan requires the dispatcher document. If none of the configured files
            // exists, this throws, and the main handler posts the error.
            if (document == null) {
                throw new IllegalStateException("dispatcher spring xml not found in web module");
            }

            org.w3c.dom.Element restComponentScan = null;

            org.w3c.dom.Element documentElement = document.getDocumentElement();

            List<org.w3c.dom.Element> componentScans = DomUtil.getChildren(documentElement, "component-scan");
            for (org.w3c.dom.Element componentScan : componentScans) {
                if ("com.telsaria.cuba.restapi".equals(componentScan.getAttribute("base-package"))) {
                    restComponentScan = componentScan;
                    break;
                }
            }

            if (restComponentScan == null) {
                // The element is created with the Spring context namespace URI and a context:
                // prefixed name, then given the REST base package.
                org.w3c.dom.Element componentScan = DomUtil.appendChild(documentElement,
                        "http://www.springframework.org/schema/context", "context:component-scan");
                componentScan.setAttribute("base-package", "com.telsaria.cuba.restapi");

                changed = true;
            }
        }

        // The file is written only on a real change. path is the one the loop stopped at, since a
        // non-null document implies the loop broke on it.
        if (changed) {
            FileHelper.writeFile(path, XmlUtils.toXmlString(document, project));
        }
    }

    /**
     * FieldModelEvent carries changes of many fields, so only events with a mavenDependencies
     * change go on.
     */
    @Subscribe
    public void onMavenDependenciesChanged(FieldModelEvent event) {
        if (!event.getTracker().hasChange("mavenDependencies")) return;
        updateMavenDependencies(event);
    }

    @Subscribe
    public void onProjectRefresh(ProjectRefreshEvent event) {
        ideSupport.refresh();
    }

    @Subscribe
    public void onAppComponentsChanged(PlainNameHolder event) {
        // The event's name is passed straight to WidgetSetUpdater.addWidgetSet.
        new WidgetSetUpdater(this).addWidgetSet(event.getName());
    }

    /**
     * Computes removed = previous minus current and added = current minus previous. It deletes
     * removed entries from the module's dependencies block first, then parses the buffer again and
     * appends added ones. The module block is found by its name plus Module, so module core uses
     * coreModule. The file is written at the end even when both sets are empty.
     */
    private void updateMavenDependencies(FieldModelEvent event) {
        //noinspection unchecked
        Set<DependencyDeclaration> previous = (Set<DependencyDeclaration>) event.getTracker().getPrevious("mavenDependencies");

        // previous comes from the tracker and must not be null, since both loops below iterate
        // over it.
        AbstractModule module = event.getModel();
        Set<DependencyDeclaration> current = module.getMavenDependencies();

        Set<DependencyDeclaration> removed = new HashSet<>();

        for (DependencyDeclaration declaration : previous) {
            if (!current.contains(declaration)) {
                removed.add(declaration);
            }
        }

        StringBuilder sb = new StringBuilder(FileHelper.readFile(project.getProjectHelper().getBuildGradle()));

        if (!removed.isEmpty()) {
            AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);

            // Node positions come from this parse. The loop below deletes from the last match
            // backward, so earlier ranges stay valid while later text is removed.
            AstNode moduleNode = AstQueries.findNamedNode(rootNode, module.getName() + "Module");
            List<AstNode> namedNodes = AstQueries.findDependencyNodes(moduleNode);

            for (int i = namedNodes.size() - 1; i >= 0; i--) {
                AstNode namedNode = namedNodes.get(i);
                if (matchesDependency(namedNode, removed, sb)) {
                    TextRange dependencyRange = namedNode.range(sb);
                    int rangeStart = dependencyRange.start();
                    // Backs up over the whitespace before the dependency, so its indentation and
                    // line break are deleted with it and no blank line remains.
                    while (Character.isWhitespace(sb.charAt(rangeStart - 1))) {
                        rangeStart--;
                    }
                    int rangeEnd = dependencyRange.end();
                    sb.delete(rangeStart, rangeEnd);
                }
            }
        }

        // A LinkedHashSet keeps the order of the current set, so new dependencies are written in
        // that order.
        Set<DependencyDeclaration> added = new LinkedHashSet<>();
        for (DependencyDeclaration declaration : current) {
            if (!previous.contains(declaration)) {
                added.add(declaration);
            }
        }

        if (!added.isEmpty()) {
            // The buffer may have changed through the deletions above, so it is parsed again
            // before any new positions are taken.
            AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
            AstNode moduleNode = AstQueries.findNamedNode(rootNode, module.getName() + "Module");

            AstNode dependenciesNode = AstQueries.findDependencyBlock(moduleNode);
            // When the module has no dependencies block, a new one is built and inserted at the
            // start of the line of the first kind-28 node inside the module's kind-50 child, which
            // places it above that node.
            if (dependenciesNode == AstNode.EMPTY) {
                AstNode rootClosure = moduleNode.parent().findChild(kindOf(50)).findNested(kindOf(28));
                if (rootClosure != AstNode.EMPTY) {
                    final int position = lineStart(sb, rootClosure.range(sb).start());

                    StringBuilder dependenciesStr = new StringBuilder();
                    dependenciesStr.append("\n    dependencies {");

                    for (DependencyDeclaration dependency : added) {
                        // Each added entry is written through DependencyDeclaration.toString,
                        // indented eight spaces inside a four-space block.
                        dependenciesStr.append("\n        ").append(dependency);
                    }

                    dependenciesStr.append("\n    }\n");

                    sb.insert(position, dependenciesStr);
                }
            } else {
                // In an existing block, new lines go after the last kind-28 entry. An empty block
                // is handled by the scan below.
                AstNode closedBlockNode = dependenciesNode.findChild(kindOf(50));
                List<AstNode> dependenciesBlockNodes = closedBlockNode.findAllNested(kindOf(28));

                int position;
                // The block is empty, so this advances to the first whitespace character or
                // closing brace at or after the block start. Example: for "{\n    }" the text
                // lands right after the opening brace.
                if (dependenciesBlockNodes.isEmpty()) {
                    position = closedBlockNode.range(sb).start();

                    char ch = sb.charAt(position);
                    while (!Character.isWhitespace(ch) && ch != '}') {
                        position++;
                        ch = sb.charAt(position);
                    }
                } else {
                    // With existing entries, the new lines go directly after the end of the last
                    // one, each starting on its own line.
                    AstNode lastDependencyNode = dependenciesBlockNodes.get(dependenciesBlockNodes.size() - 1);
                    position = lastDependencyNode.range(sb).end();
                }

                StringBuilder dependenciesStr = new StringBuilder();

                for (DependencyDeclaration dependency : added) {
                    dependenciesStr.append("\n        ").append(dependency);
                }

                // The inserted text starts with a newline, so the original closing brace keeps its
                // own line.
                sb.insert(position, dependenciesStr);
            }
        }

        fileStore.writeFile(project.getProjectHelper().getBuildGradle(), sb.toString());
    }

    /**
     * Matches a dependency node only if its configuration text, the first child, and its
     * coordinate text both equal one declaration. Kind 88 arguments give their own text. Kind 27
     * arguments count only for fileTree or files calls, whose full source text is compared. Any
     * other shape does not match.
     */
    private boolean matchesDependency(AstNode node, Set<DependencyDeclaration> dependencies, StringBuilder sb) {
        AstNode configurationNode = node.firstChild();
        String configuration = configurationNode.text();

        AstNode arguments = node.findNested(kindOf(33)).firstChild().firstChild();
        if (arguments == AstNode.EMPTY) {
            return false;
        }
        String gradleGAV;
        if (arguments.kind() == 88) {
            gradleGAV = arguments.text();
        } else if (arguments.kind() == 27) {
            AstNode firstNode = arguments.firstChild();
            String call = firstNode.text();
            // For a kind-90 first child, the call name is read one level deeper, from the first
            // child of its first child.
            if (arguments.firstChild().kind() == 90) {
                AstNode callNode = firstNode.firstChild();
                call = callNode.firstChild().text();
            }

            if (Objects.equals(call, "fileTree") || Objects.equals(call, "files")) {
                TextRange range = arguments.range(sb);
                gradleGAV = sb.substring(range.start(), range.end());
            } else {
                return false;
            }
        } else {
            return false;
        }

        for (DependencyDeclaration dependencyDeclaration : dependencies) {
            boolean fit = Objects.equals(dependencyDeclaration.getConfiguration(), configuration)
                    && Objects.equals(dependencyDeclaration.getGroupArtifactVersion(), gradleGAV);

            if (fit) {
                return true;
            }
        }

        return false;
    }

    private void setWebAppUrl() {
        setAppProperty("cuba.webAppUrl",
                "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix(),
                new Scope[]{CORE, WEB, PORTAL, DESKTOP});
    }

    private void setRestApiUrl() {
        setAppProperty("cuba.restApiUrl",
                "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix() + "-portal/api",
                new Scope[]{CORE, WEB, PORTAL, DESKTOP});
    }

    /**
     * Core gets prefix-core and web gets the bare prefix as its context name. Portal gets
     * prefix-portal, but only when the project has a portal. The URLs built from the prefix are
     * then rewritten, followed by web.xml config paths, the component descriptor, the client
     * module and hot-deploy mappings.
     */
    private void updateContextNames(String oldPrefix) {
        String newPrefix = project.getModulePrefix();

        String propName = "cuba.webContextName";
        appProperties.setProperty(CORE, propName, newPrefix + "-" + "core", null);
        appProperties.setProperty(WEB, propName, newPrefix, null);

        if (project.isPortal()) {
            appProperties.setProperty(PORTAL, propName, newPrefix + "-" + "portal", null);
        }

        setConnectionUrlList();

        setRestApiUrl();
        setWebAppUrl();

        updateAppPropertiesConfig(corePropertiesSource, oldPrefix, newPrefix + "-" + "core");
        updateAppPropertiesConfig(webAppProperties, oldPrefix, newPrefix);
        updateAppPropertiesConfig(portalAppProperties, oldPrefix, newPrefix + "-" + "portal");

        updateAppComponentDescriptor(oldPrefix);
        updatePolymerClient(newPrefix);

        // Mappings have the form source:target. An entry that does not split into exactly two
        // parts is skipped here and then lost, because all stored entries are removed below.
        List<String> hotDeployMappings = project.getSettingValues("hotDeployMapping");
        if (!hotDeployMappings.isEmpty()) {
            List<String> mappings = new ArrayList<>();
            for (String hotDeployMapping : hotDeployMappings) {
                String[] split = hotDeployMapping.split(":");

                if (split.length != 2) continue;

                // oldPrefix is placed in the regex as is. The regex matches conf, a separator, the
                // old prefix and one terminator: dash, slash, backslash, pipe, whitespace or end.
                // The terminator is kept as $2. For example, conf/app-core with old app and new
                // shop becomes conf/shop-core.
                Pattern pattern = Pattern.compile("conf(?:/|\\|\\\\)("+ oldPrefix + ")(-|/|\\\\|\\|\\s|$)");
                String path = split[1];
                Matcher matcher = pattern.matcher(path);
                path = matcher.replaceAll("conf/" + project.getModulePrefix() + "$2");

                mappings.add(split[0] + ":" + path);
            }

            // The old entries are all removed and the rewritten ones stored with PROJECT scope,
            // then the whole settings map is written to the project path.
            project.getSettings().removeAll("hotDeployMapping");

            for (String mapping : mappings) {
                project.getSettings().put("hotDeployMapping", new SettingEntry(mapping, PROJECT));
            }

            settingsStore.writeSettings(project.getSettings(), project.getPath());
        }
    }

    /**
     * Only artifact elements' name attributes that start with the old prefix plus a dash are
     * renamed. For example, app-core with old app and new shop becomes shop-core, and app alone is
     * untouched. The file is written whenever it exists.
     */
    private void updateAppComponentDescriptor(String oldPrefix) {
        Path appComponentDescriptorPath = project.getProjectHelper().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorPath)) return;

        Document document = XmlUtils.parseXmlFile(appComponentDescriptorPath);

        XmlUtils.visitTree(document.getDocumentElement(), (el, attr) -> {
            if (!Objects.equals("artifact", el.getTagName())) return;
            if (!Objects.equals("name", attr.getName())) return;

            String artifactName = attr.getValue();
            if (!StringUtils.startsWith(artifactName, oldPrefix + "-")) return;

            String rest = artifactName.substring(oldPrefix.length());
            attr.setValue(project.getModulePrefix() + rest);
        });

        fileStore.writeFile(appComponentDescriptorPath, XmlUtils.toXmlString(document, project));
    }

    /**
     * Writes the same key and value into every given scope, passing null as the last argument each
     * time.
     */
    private void setAppProperty(String key, String value, Scope[] scopes) {
        for (Scope scope : scopes) {
            appProperties.setProperty(scope, key, value, null);
        }
    }

    private void setConnectionUrlList() {
        String key = "cuba.connectionUrlList";
        String value = "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix() + "-core";
        setAppProperty(key, value, new Scope[]{WEB, PORTAL, DESKTOP});

        // The webstart template is updated too. Only application-desc elements whose main class is
        // the project's desktop App are edited, and in each one only the first matching argument
        // is rewritten.
        Path jnlpTemplate = Paths.get(
                project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (Files.exists(jnlpTemplate)) {
            Document document = XmlUtils.parseXmlFile(jnlpTemplate);
            boolean changed = false;

            Element documentElement = document.getDocumentElement();

            String mainClass = project.getRootPackage() + ".desktop.App";

            List<org.w3c.dom.Element> applicationEls = DomUtil.getChildren(documentElement, "application-desc");
            for (org.w3c.dom.Element application : applicationEls) {
                if (!mainClass.equals(application.getAttribute("main-class"))) {
                    continue;
                }

                List<org.w3c.dom.Element> arguments = DomUtil.getChildren(application, "argument");
                for (org.w3c.dom.Element argument : arguments) {
                    String text = DomUtil.getText(argument);
                    if (text == null || !text.trim().startsWith("cuba.connectionUrlList=")) continue;

                    DomUtil.setText(argument, "cuba.connectionUrlList=" + value);

                    changed = true;
                    break;
                }
            }

            if (changed) {
                fileStore.writeFile(jnlpTemplate, XmlUtils.toXmlString(document, project));
            }
        }
    }

    /**
     * The parameter shadows the appProperties field, so the web.xml edited here belongs to the
     * passed properties. The XPath binds the default namespace so the prefixed steps match web.xml
     * elements. Every match of the old local.app.properties path is replaced with
     * conf/<new>/local.app.properties.
     */
    private void updateAppPropertiesConfig(WebXmlProperties appProperties, String oldPrefix, String newPrefix) {
        Path webXmlPath = appProperties.getWebXmlPath();
        if (!Files.exists(webXmlPath)) {
            return;
        }

        Document webXmlDocument = XmlUtils.parseXmlFile(webXmlPath);
        Element appPropertiesElement = new XPathWrapper("/:web-app/:context-param[:param-name='appPropertiesConfig']/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                .evaluateAsElement(webXmlDocument);

        // A missing or empty appPropertiesConfig value leaves the file untouched.
        String text = DomUtil.getText(appPropertiesElement);
        if (text == null) {
            return;
        }

        Pattern pattern = ConfPaths.localAppPropertiesPattern(oldPrefix);

        Matcher matcher = pattern.matcher(text);
        text = matcher.replaceAll("conf/" + newPrefix + "/local.app.properties");
        DomUtil.setText(appPropertiesElement, text);

        fileStore.writeFile(webXmlPath, XmlUtils.toXmlString(webXmlDocument, project));
    }

    /**
     * Regenerates both scripts, then removes deployed Tomcat content, then runs a Gradle clean.
     * Settings comes first so the module set it includes matches the build script rendered next.
     */
    public void cleanupAll() {
        recreateSettingsGradle();
        recreateBuildGradle();
        cleanTomcatDirs();

        gradleTaskRunner.runTasks(true, "clean");
    }

    /**
     * The string <unknown> marks a Tomcat path that was never set, and nothing is deleted then.
     * Otherwise the shared and webapps folders under the Tomcat root are deleted.
     */
    private void cleanTomcatDirs() {
        String tomcatPath = project.getTomcatPath();
        if ("<unknown>".equals(tomcatPath)) {
            return;
        }

        Path tomcatRoot = null;
        try {
            tomcatRoot = Paths.get(tomcatPath);

            Path sharedDir = tomcatRoot.resolve("shared");
            fileStore.tryDelete(sharedDir);

            Path webappsDir = tomcatRoot.resolve("webapps");
            fileStore.tryDelete(webappsDir);

        } catch (IOException e) {
            // An IOException is not rethrown. It is wrapped and posted as an ErrorEvent with three
            // true flags.
            eventBus.post(new ErrorEvent(this,
                    new WrapperRuntimeException(e), true, true, true));
        }
    }

    /**
     * Runs only when the name, the module switches or the prefix changed. Each step edits the same
     * buffer and parses it again as needed, and the file is written once at the end.
     */
    private void updateSettingsGradle(ChangeTracker changeTracker) {
        if (!changeTracker.hasChange("name") &&
                !changeTracker.hasChange("webThemes") &&
                !changeTracker.hasChange("core") &&
                !changeTracker.hasChange("gui") &&
                !changeTracker.hasChange("webClient") &&
                !changeTracker.hasChange("desktopClient") &&
                !changeTracker.hasChange("portal") &&
                !changeTracker.hasChange("webToolkit") &&
                !changeTracker.hasChange("polymerClient") &&
                !changeTracker.hasChange("modulePrefix")) return;

        logger.debug("Updating settings.gradle");

        Path path = project.getProjectHelper().getSettingsGradle();
        StringBuilder sb = new StringBuilder(FileHelper.readFile(path));

        if (changeTracker.hasChange("name")) {
            AstNode projectNameNode = AstQueries.findProjectNameNode(sb.toString(), groovyParser);
            // A name that cannot be located throws UnsupportedOperationException, which aborts
            // this update and reaches the main handler's catch.
            if (projectNameNode == null) {
                logger.warn("Unable to parse project name from settings.gradle");
                throw new UnsupportedOperationException();
            }

            TextRange projectNameRange = projectNameNode.range(sb);
            String name = (String) changeTracker.getCurrent("name");

            // The whole name node is replaced with the new name in single quotes.
            sb.replace(projectNameRange.start(), projectNameRange.end(), "'" + name + "'");
        }

        if (changeTracker.hasChange("webThemes")) {
            // web-themes has its own include entry only on legacy platforms, so on others this
            // change leaves settings.gradle alone.
            if (ProjectUtils.isLegacyPlatform(project.getBaseProjectsGroup())) {
                updateSettingsInclude(sb, "web-themes", project.isWebThemes());
            }
        }

        if (changeTracker.hasChange("core")) {
            updateSettingsInclude(sb, "core", project.isCore());
        }

        if (changeTracker.hasChange("gui")) {
            updateSettingsInclude(sb, "gui", project.isGui());
        }

        if (changeTracker.hasChange("webClient")) {
            updateSettingsInclude(sb, "web", project.isWebClient());
        }

        if (changeTracker.hasChange("desktopClient")) {
            updateSettingsInclude(sb, "desktop", project.isDesktopClient());
        }

        if (changeTracker.hasChange("portal")) {
            updateSettingsInclude(sb, "portal", project.isPortal());
        }

        if (changeTracker.hasChange("webToolkit")) {
            updateSettingsInclude(sb, "web-toolkit", project.isWebToolkit());
        }

        if (changeTracker.hasChange("polymerClient")) {
            updateSettingsInclude(sb, "polymer-client", project.isPolymerClient());
        }

        // The same literal replacement used for build.gradle applies, since both scripts define
        // modulePrefix the same way.
        if (changeTracker.hasChange("modulePrefix")) {
            updateModulePrefixInBuild((String) changeTracker.getPrevious("modulePrefix"), sb);
        }

        fileStore.writeFile(path, sb.toString());
    }

    /**
     * Works on the top-level kind-27 statement that mentions include. Adding appends the module's
     * project path to its argument list, plus a projectDir line pointing at modules/<module>. For
     * example, prefix app and module core give ':app-core' in the include. They also give the line
     * project(':app-core').projectDir = new File(settingsDir, 'modules/core').
     */
    public void updateSettingsInclude(StringBuilder sb, String module, boolean includeModule) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "settings.gradle", GROOVY);

        AstNode includeNode = rootNode.findChild(node ->
                node != null
                        && node.kind() == 27
                        && node.findChild(identOf("include")) != AstNode.EMPTY
        );

        if (includeModule) {
            AstNode listNode = includeNode.findChild(kindOf(33));
            if (listNode == AstNode.EMPTY) return;

            boolean rootRef = hasModulePrefix(rootNode);
            // A double quote is used when the script defines modulePrefix, so the inserted
            // ${modulePrefix} is interpolated. Otherwise the literal prefix goes in single quotes.
            int chr = rootRef ? 34 : 39;

            StringBuilder include = new StringBuilder();
            include.append((char) chr).append(':');
            include.append(rootRef ? "${modulePrefix}" : project.getModulePrefix()).append("-").append(module)
                    .append((char) chr);

            TextRange listNodeRange = listNode.range(sb);
            String includeStr = include.toString();
            // The web-themes module lives in modules/web/themes, so only the directory part is
            // changed. The include name stays web-themes.
            if (module.equals("web-themes")) {
                module = "web/themes";
            }
            sb.insert(listNodeRange.end(), ", " + includeStr);
            sb.append(String.format(
                    "\nproject(%s).projectDir = new File(settingsDir, 'modules/%s')",
                    includeStr,
                    module
            ));
        } else {
            // Removal needs both the module's entry in the include list and its projectDir
            // statement. If either is missing, nothing is changed.
            String quotedModule = module;
            AstNode moduleNode = includeNode.findChild(literalOf(quotedModule)).parent();

            AstNode projectDirNode = rootNode.findChild(node ->
                    node != null
                            && node.kind() == 28
                            && node.hasChild(identOf("projectDir"))
                            && node.hasChild(literalOf(quotedModule))
            );

            if (moduleNode == AstNode.EMPTY || projectDirNode == AstNode.EMPTY) return;

            TextRange moduleNodeRange = moduleNode.range(sb);
            // Deleting two characters before the entry also removes the comma and space that
            // separate it from the previous entry.
            sb.replace(moduleNodeRange.start() - 2, moduleNodeRange.end(), "");

            TextRange projectDirNodeRange = projectDirNode.range(sb);
            // One extra character after the projectDir statement is deleted along with it.
            sb.replace(projectDirNodeRange.start(), projectDirNodeRange.end() + 1, "");
        }
    }

    /**
     * settings.gradle is rendered from a template using parameters built for the current project,
     * and its old content is replaced.
     */
    protected void recreateSettingsGradle() {
        progressReporter.report("Recreating settings.gradle");

        templateParams.setProject(project);
        Map<String, Object> root = templateParams.createTemplateParameters();

        templateRenderer.renderToFile("pm/newProject/settings.gradle",
                project.getProjectHelper().getSettingsGradle(),
                root);
    }

    /**
     * Adds an includeExtraGradle flag that is true when extra.gradle exists in the project root.
     * It picks the template by platform kind, then lets the theme, cloud, WAR and uber-JAR
     * managers add their parts to the new file.
     */
    protected void recreateBuildGradle() {
        progressReporter.report("Recreating build.gradle");

        templateParams.setProject(project);
        Map<String, Object> root = templateParams.createTemplateParameters();
        root.put("includeExtraGradle", Files.exists(Paths.get(project.getPath(), "extra.gradle")));

        String templateName = ProjectUtils.isUnboundedPlatform(project.getBaseProjectsGroup())
                ? "pm/newProjectByVersion/6.4.0-unbounded/build.gradle"
                : "pm/newProjectByVersion/unbounded-6.3.S/build.gradle";

        templateRenderer.renderToFile(templateName, project.getProjectHelper().getBuildGradle(), root);
        if (sdkManager.hasBothThemes() || sdkManager.hasCustomThemes()) {
            sdkManager.updateBuildGradle();
        }

        if (project.isCloud()) {
            jelasticManager.apply(project.getJelastic());
        }

        if (project.isBuildWar()) {
            warBuildManager.apply(project.getWarBuild());
        }

        if (project.hasUberJar()) {
            uberJarManager.apply(project.getUberJar());
        }
    }

    /**
     * The long guard lists every property that affects build.gradle. webThemes counts only on
     * legacy platforms. If none changed, the file is not read.
     */
    private void updateBuildGradle(ChangeTracker tracker) {
        if (!tracker.hasChange("baseProjectsGroup") &&
                !tracker.hasChange("artifactGroup") &&
                !tracker.hasChange("artifactVersion") &&
                !tracker.hasChange("artifactSnapshot") &&
                !tracker.hasChange("tomcatPath") &&
                !tracker.hasChange("mainDbProperties") &&
                !tracker.hasChange("ideIdea") &&
                !tracker.hasChange("ideEclipse") &&
                !tracker.hasChange("vcs") &&
                !tracker.hasChange("copyright") &&
                !tracker.hasChange("mavenLocal") &&
                !tracker.hasChange("classComment") &&
                !tracker.hasChange("tomcatPort") &&
                !tracker.hasChange("tomcatShutdownPort") &&
                !tracker.hasChange("tomcatDebugPort") &&
                !tracker.hasChange("tomcatAjpPort") &&
                !tracker.hasChange("groovySupport") &&
                !tracker.hasChange("widgetSetStyle") &&
                !tracker.hasChange("ownBaseProjects") &&
                !tracker.hasChange("cubaRepository") &&
                !tracker.hasChange("repositories") &&
                !(tracker.hasChange("webThemes") && ProjectUtils.isLegacyPlatform(project.getBaseProjectsGroup())) &&
                !tracker.hasChange("core") &&
                !tracker.hasChange("gui") &&
                !tracker.hasChange("webClient") &&
                !tracker.hasChange("desktopClient") &&
                !tracker.hasChange("portal") &&
                !tracker.hasChange("webToolkit") &&
                !tracker.hasChange("polymerClient") &&
                !tracker.hasChange("modulePrefix")) {
            return;
        }

        String oldBuildGradleText = FileHelper.readFile(project.getProjectHelper().getBuildGradle());

        StringBuilder sb = new StringBuilder();

        // The version replacement works on the raw text before any parsing. Every later step edits
        // the shared buffer in order.
        if (tracker.hasChange("baseProjectsGroup")) {
            sb.append(replaceBaseProjectsVersion(tracker, oldBuildGradleText));
        } else {
            sb.append(oldBuildGradleText);
        }

        if (tracker.hasChange("cubaRepository")) {
            updateCubaRepository(tracker, sb);
        }

        // syncRepositories adds and removes plain repositories first. updateRepositories then
        // moves the credentialed main repository if its position in the list changed.
        if (tracker.hasChange("repositories")) {
            syncRepositories(tracker, sb);
            updateRepositories(tracker, sb);
        }

        if (tracker.hasChange("ownBaseProjects")) {
            updateBaseProjectDependencies(tracker, sb);
            // Premium repositories are reconciled only on platforms that support them.
            if (ProjectUtils.isPremiumSupported(project.getBaseProjectsGroup())) {
                addPremiumRepositories(sb);
            }
        }

        if (tracker.hasChange("artifactGroup")) {
            updateArtifactGroup(tracker, sb);
        }

        if (tracker.hasChange("artifactVersion")) {
            updateArtifactVersion(tracker, sb);
        }

        if (tracker.hasChange("artifactSnapshot")) {
            updateArtifactSnapshot(tracker, sb);
        }

        if (tracker.hasChange("tomcatPath")) {
            updateTomcatPath(tracker, sb);
        }

        if (tracker.hasChange("copyright")) {
            updateCopyright(tracker, sb);
        }

        if (tracker.hasChange("webThemes")) {
            updateWebThemesConfig(sb, project.isWebThemes());
        }

        if (tracker.hasChange("core")) {
            updateCoreConfig(sb, project.isCore());
        }

        if (tracker.hasChange("gui")) {
            updateGuiConfig(sb, project.isGui());
        }

        if (tracker.hasChange("webClient")) {
            updateWebConfig(sb, project.isWebClient());
        }

        if (tracker.hasChange("desktopClient")) {
            updateDesktopConfig(sb, project.isDesktopClient());
        }

        if (tracker.hasChange("portal")) {
            updatePortalConfig(sb, project.isPortal());
        }

        if (tracker.hasChange("webToolkit")) {
            updateWebToolkitConfig(sb, project.isWebToolkit());
        }

        if (tracker.hasChange("polymerClient")) {
            updatePolymerClientConfig(sb, project.isPolymerClient());
        }

        if (tracker.hasChange("classComment")) {
            updateClassComment(tracker, sb);
        }

        // Besides the script, a port change also rewrites the URL and port properties in the app
        // property files.
        if (tracker.hasChange("tomcatPort")) {
            updateTomcatPort(project.getTomcatPort(), sb);
        }

        if (tracker.hasChange("tomcatShutdownPort")) {
            updateTomcatShutdownPort(project.getTomcatShutdownPort(), sb);
        }

        if (tracker.hasChange("tomcatAjpPort")) {
            updateTomcatAjpPort(project.getTomcatAjpPort(), sb);
        }

        // The previous debug port is needed to find the socket statement that still holds the old
        // value.
        if (tracker.hasChange("tomcatDebugPort")) {
            updateSocketPort(project.getTomcatDebugPort(), (String) tracker.getPrevious("tomcatDebugPort"), sb);
        }

        if (tracker.hasChange("mavenLocal")) {
            updateMavenLocal(tracker, sb);
        }

        // A database change updates the createDb and updateDb values first, then the driver
        // declarations, then the JDBC dependencies and the cloud settings in the same buffer.
        if (tracker.hasChange("mainDbProperties")) {
            updateDbProperties(sb);
            updateDatabaseType(tracker, sb);
            dataSourceManager.updateJdbcDependencies(sb);
            jelasticManager.applyToBuildScript(project.getJelastic(), sb);
        }

        if (tracker.hasChange("groovySupport")) {
            updateGroovySupport(sb, project.isGroovySupport());
        }

        if (tracker.hasChange("ideIdea")) {
            updatePluginApply(sb, "idea", (Boolean) tracker.getPrevious("ideIdea"), (Boolean) tracker.getCurrent("ideIdea"));
        }

        if (tracker.hasChange("ideEclipse")) {
            updatePluginApply(sb, "eclipse", (Boolean) tracker.getPrevious("ideEclipse"), (Boolean) tracker.getCurrent("ideEclipse"));
        }

        if (tracker.hasChange("vcs")) {
            updateVcs(tracker, sb);
        }

        if (tracker.hasChange("modulePrefix")) {
            updateModulePrefixInBuild((String) tracker.getPrevious("modulePrefix"), sb);
        }

        // Skips only the case where the old style was null and the new one is OBF. For example,
        // null to PRETTY or OBF to PRETTY runs. After the update a Gradle clean is started.
        if (tracker.hasChange("widgetSetStyle")
                && (tracker.getPrevious("widgetSetStyle") != null
                    || tracker.getCurrent("widgetSetStyle") != CodeStyle.OBF)) {

            updateWidgetSetStyle(tracker, sb);
            gradleTaskRunner.runTasks(true, "clean");
        }

        // The comparison with the original text avoids writing the file when all the steps
        // together left it unchanged.
        if (!oldBuildGradleText.equals(sb.toString())) {
            fileStore.writeFile(project.getProjectHelper().getBuildGradle(), sb.toString());
        }

        // Base-project changes alter resolved dependencies, so a clean runs and the deployed
        // Tomcat content is wiped.
        if (tracker.hasChange("ownBaseProjects")
                || tracker.hasChange("baseProjectsGroup")
                || isCubaRepositorySnapshotChanged(tracker)) {
            gradleTaskRunner.runTasks(true, "clean");

            cleanTomcatDirs();
        }

        // Runs after the script is written, so dropTomcat and setupTomcat see the new port values.
        restartTomcatIfNeeded(tracker);
    }

    /**
     * Does nothing when the prefix did not change. Otherwise it replaces the kind-88 literal
     * nested in the modulePrefix property's kind-124 node. For example, 'app' becomes 'shop'. If
     * that literal cannot be found, it logs and leaves the buffer unchanged.
     */
    private void updateModulePrefixInBuild(String previous, StringBuilder sb) {
        if (Objects.equals(previous, project.getModulePrefix())) return;

        AstNode articleRootNode = groovyParser.parse(sb.toString(), "", GROOVY);
        AstNode modulePrefixProperty = AstQueries.findProperty(articleRootNode, "modulePrefix");

        AstNode literalNode = modulePrefixProperty
                .findNested(kindOf(124))
                .findNested(kindOf(88));

        if (literalNode == AstNode.EMPTY) {
            logger.error("Module prefix was not updated. STRING_LITERAL node not found for modulePrefix definition in build.gradle");
            return;
        }

        TextRange mpRange = literalNode.range(sb);
        sb.replace(mpRange.start(), mpRange.end(), "'" + project.getModulePrefix() + "'");
    }

    /**
     * Runs only when one of the four port properties changed. dropTomcat is listed before
     * setupTomcat, so the server is rebuilt with the new ports.
     */
    private void restartTomcatIfNeeded(ChangeTracker tracker) {
        if (tracker.hasChange("tomcatPort")
                || tracker.hasChange("tomcatShutdownPort")
                || tracker.hasChange("tomcatDebugPort")
                || tracker.hasChange("tomcatAjpPort")) {

            gradleTaskRunner.runTasks(true, "dropTomcat", "setupTomcat");
        }
    }

    /**
     * Only the credentialed main repository is handled here. If either list lacks it, or its index
     * is the same in both lists, nothing moves.
     */
    private void updateRepositories(ChangeTracker changeTracker, StringBuilder sb) {
        @SuppressWarnings("unchecked") List<ConnectionInfo> previousRepos =
                new ArrayList<>((Collection<ConnectionInfo>) changeTracker.getPrevious("repositories"));
        @SuppressWarnings("unchecked") List<ConnectionInfo> currentRepos =
                new ArrayList<>((Collection<ConnectionInfo>) changeTracker.getCurrent("repositories"));

        CredentialedConnection oldCuba = Project.findCubaRepository(previousRepos);
        CredentialedConnection newCuba = Project.findCubaRepository(currentRepos);
        if (newCuba == null || oldCuba == null) {
            return;
        }

        int currentIndex = currentRepos.indexOf(newCuba);
        if (previousRepos.indexOf(oldCuba) == currentIndex) {
            return;
        }
        // the CUBA repository changed its position in the list: move its node
        AstNode cubaRepoNode = AstQueries.findRepositoryNode(groovyParser.parse(sb.toString(),
                "build.gradle", GROOVY), newCuba.getUrl());
        if (cubaRepoNode == AstNode.EMPTY) {
            return;
        }
        // The block's source text is cut out and saved, then the buffer is parsed again so the
        // insert position is taken from text without the block.
        TextRange textRange = cubaRepoNode.range(sb);
        String repositoryNode = sb.substring(textRange.start(), textRange.end());
        removeNode(sb, cubaRepoNode);
        AstNode updatedAstNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        // The block is reinserted after the repository that precedes it in the new list. At index
        // 0 it goes before the first repository. For example, [A, main, B] puts it after A.
        insertRepository(repositoryNode,
               currentIndex == 0 ? null : currentRepos.get(currentIndex - 1),
               updatedAstNode,
               sb);
    }

    /**
     * Credentialed repositories are skipped here. A plain repository is new when no previous entry
     * has the same URL with the same credentials, and removal is judged the same way. A credential
     * change therefore shows up as one removal and one insertion.
     */
    private void syncRepositories(ChangeTracker changeTracker, StringBuilder sb) {
        @SuppressWarnings("unchecked") List<ConnectionInfo> previousRepos =
                new ArrayList<>((Collection<ConnectionInfo>) changeTracker.getPrevious("repositories"));
        @SuppressWarnings("unchecked") List<ConnectionInfo> currentRepos =
                new ArrayList<>((Collection<ConnectionInfo>) changeTracker.getCurrent("repositories"));

        List<ConnectionInfo> repositoriesToInsert = new ArrayList<>();
        for (ConnectionInfo ci : currentRepos) {
            if (ci instanceof CredentialedConnection) {
                continue;
            }
            ConnectionInfo foundRepo = findRepositoryByUrl(previousRepos, ci.getUrl());
            if (!(foundRepo != null && foundRepo.sameCredentials(ci))) {
                repositoriesToInsert.add(ci);
            }
        }

        List<ConnectionInfo> repositoriesToRemove = new ArrayList<>();
        for (ConnectionInfo ci : previousRepos) {
            if (ci instanceof CredentialedConnection) {
                continue;
            }
            ConnectionInfo foundRepo = findRepositoryByUrl(currentRepos, ci.getUrl());
            if (!(foundRepo != null && foundRepo.sameCredentials(ci))) {
                repositoriesToRemove.add(ci);
            }
        }

        if (!repositoriesToRemove.isEmpty()) {
            for (ConnectionInfo ci : repositoriesToRemove) {
                // The buffer is parsed again for every removal, since each deletion shifts the
                // nodes after it.
                removeNode(sb, AstQueries.findRepositoryNode(groovyParser.parse(sb.toString(),
                        "build.gradle", GROOVY), ci.getUrl()));
            }
        }

        //here comes insertion of new repositories
        if (!repositoriesToInsert.isEmpty()) {
            for (ConnectionInfo toInsert : repositoriesToInsert) {
                AstNode node = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
                // A repository whose URL is already present in the script is not inserted again.
                // Its predecessor in the current list decides where it goes.
                if (AstQueries.findRepositoryNode(node, toInsert.getUrl()) == AstNode.EMPTY) {
                    int idxOfToInsert = currentRepos.indexOf(toInsert);
                    if (idxOfToInsert < 0) {
                        continue;
                    }
                    insertRepository(
                            buildMavenRepositoryBlock(toInsert),
                            idxOfToInsert == 0 ? null : currentRepos.get(idxOfToInsert - 1),
                            node,
                            sb
                    );
                }
            }
        }
    }

    /**
     * An EMPTY node is ignored. Whitespace before the node is deleted with it, so its line break
     * and indentation go too.
     */
    private void removeNode(StringBuilder sb, AstNode nodeToRemove) {
        if (nodeToRemove != AstNode.EMPTY) {
            TextRange startRange = nodeToRemove.range(sb);
            int startPoint = startRange.start();
            while (startPoint > 0 && Character.isWhitespace(sb.charAt(startPoint - 1))) {
                startPoint--;
            }
            sb.delete(startPoint, startRange.end());
        }
    }

    /**
     * With no predecessor, or a predecessor missing from the script, the block goes on its own
     * line at the start of the first repository's line. Otherwise it is placed after the
     * predecessor. If the script has no repositories at all, nothing is inserted.
     */
    private void insertRepository(String repositoryNode,
                                  ConnectionInfo previousRepo,
                                  AstNode updatedAstNode,
                                  StringBuilder sb) {
        AstNode previousAstNode = previousRepo == null ? AstNode.EMPTY : AstQueries.findRepositoryNode(updatedAstNode, previousRepo.getUrl());
        if (previousAstNode == AstNode.EMPTY) {
            List<AstNode> repoNodes = AstQueries.findRepositoryChildren(updatedAstNode);
            if (repoNodes.isEmpty()) {
                return;
            }
            int repositoriesBlockStart = lineStart(sb, repoNodes.get(0).range(sb).start());
            sb.insert(repositoriesBlockStart, "        " + repositoryNode + "\n");
        } else {
            sb.insert(previousAstNode.range(sb).end(), "\n        " + repositoryNode);
        }
    }

    /**
     * Builds a maven block with eight-space indentation. Values are escaped and quoted in single
     * quotes. A password line is written only when a user is set. Example: url u and user bob give
     * a url line plus credentials containing username('bob').
     */
    public static String buildMavenRepositoryBlock(ConnectionInfo connInfo) {
        final StringBuilder sb = new StringBuilder();
        // The URL is appended as given between single quotes. Only the user and password pass
        // through AbstractTaskWriter.singleQuoted.
        sb.append("maven {\n            url '").append(connInfo.getUrl()).append("'\n");
        if (StringUtils.isNotBlank(connInfo.getUser())) {
            sb.append("            credentials {\n");
            sb.append("                username(").append(AbstractTaskWriter.singleQuoted(connInfo.getUser())).append(")\n");
            if (StringUtils.isNotBlank(connInfo.getPassword())) {
                sb.append("                password(").append(AbstractTaskWriter.singleQuoted(connInfo.getPassword())).append(")\n");
            }
            sb.append("            }\n");
        }
        sb.append("        }");
        return sb.toString();
    }

    /**
     * Returns the first repository whose URL equals url exactly, or null. url itself must not be
     * null, since equals is called on it.
     */
    @Nullable
    private ConnectionInfo findRepositoryByUrl(Collection<ConnectionInfo> repos, String url) {
        return repos.stream()
                .filter(repo -> url.equals(repo.getUrl()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Does nothing if the URL is unchanged. The node is found by the previous URL because the
     * script still holds it. Default repositories are added or removed when switching to or away
     * from the one hard-coded main URL. Credentials are updated before the URL literal is
     * replaced.
     */
    private void updateCubaRepository(ChangeTracker changeTracker, StringBuilder sb) {
        ConnectionInfo previousInfo = (ConnectionInfo) changeTracker.getPrevious("cubaRepository");
        ConnectionInfo currentInfo = (ConnectionInfo) changeTracker.getCurrent("cubaRepository");

        String currentUrl = currentInfo.getUrl();
        String previousUrl = previousInfo.getUrl();
        if (Objects.equals(previousUrl, currentUrl)) return;

        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);

        AstNode repositoryNode = AstQueries.findRepositoryNode(rootNode, previousUrl);
        if (repositoryNode == AstNode.EMPTY) {
            logger.warn("Maven node({}) not found in build.gradle", previousUrl);
            return;
        }
        AstNode dependencyUrlNode = repositoryNode.findChild(AstQueries.isDependencyCall());
        if (dependencyUrlNode == AstNode.EMPTY) {
            logger.warn("Repository URL({}) is not found in build.gradle", previousUrl);
            return;
        }

        if ("https://dl.bintray.com/cuba-platform/main".equals(currentUrl)
                && !"https://dl.bintray.com/cuba-platform/main".equals(previousUrl)) {
            addDefaultRepositories(rootNode, sb);
        } else if (!"https://dl.bintray.com/cuba-platform/main".equals(currentUrl)
                && "https://dl.bintray.com/cuba-platform/main".equals(previousUrl)) {
            removeDefaultRepositories(rootNode, sb);
        }

        updateRepositoryCredentials((CredentialedConnection) currentInfo, previousInfo, sb);

        TextRange repositoryUrlRange = dependencyUrlNode.range(sb);
        sb.replace(repositoryUrlRange.start(), repositoryUrlRange.end(), "'" + currentUrl + "'");

        // Premium repository URLs depend on the main repository, so they are reconciled after the
        // main URL changes.
        if (project.isPremiumBaseProjectsAdded()) {
            updatePremiumRepositories(currentUrl, previousUrl, sb);
        }
    }

    /**
     * Looks up the repository by the current URL first, then by the previous one.
     * updateCubaRepository calls this before the URL literal is replaced. There are three cases:
     * blank user or password, no credentials block, or an existing block.
     */
    private void updateRepositoryCredentials(CredentialedConnection currentInfo,
                                             ConnectionInfo previousInfo,
                                             StringBuilder sb) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);

        AstNode repositoryNode = AstQueries.findRepositoryNode(rootNode, currentInfo.getUrl());
        if (repositoryNode == AstNode.EMPTY) {
            repositoryNode = AstQueries.findRepositoryNode(rootNode, previousInfo.getUrl());
        }
        AstNode credentialsNode = repositoryNode
                .findChild(node ->
                        node != null
                                && node.kind() == 27
                                && node.findNested(identOf("credentials")) != AstNode.EMPTY);

        // A blank user or password removes the whole credentials block with its leading
        // whitespace, and clears the cached presentation credentials.
        if (StringUtils.isBlank(currentInfo.getUser()) || StringUtils.isBlank(currentInfo.getPassword())) {
            if (credentialsNode == AstNode.EMPTY) return;

            TextRange range = credentialsNode.range(sb);
            int start = range.start();
            while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                start--;
            sb.delete(start, range.end());
            currentInfo.setPresentationCredentials(null);
        } else if (credentialsNode == AstNode.EMPTY) {
            AstNode dependencyUrlNode = repositoryNode.findChild(AstQueries.isDependencyCall());
            if (dependencyUrlNode == AstNode.EMPTY) return;
            AstNode repositoryClosureNode = dependencyUrlNode.child(2);
            if (repositoryClosureNode == AstNode.EMPTY) return;

            // The new block is inserted at the start of the line holding the character just after
            // the closure node, child 2 of the URL call.
            int insertPos = lineStart(sb, repositoryClosureNode.range(sb).end() + 1);

            // Cached presentation credentials hold the exact expressions written before and are
            // reused. Without them the plain values are single-quoted. For example, user bob is
            // written as username(rootProject.hasProperty('repoUser') ? rootProject['repoUser'] :
            // 'bob').
            Credentials naiveCredentials = currentInfo.getPresentationCredentials();
            String userCmd = (naiveCredentials == null ?
                    AbstractTaskWriter.singleQuoted(currentInfo.getUser()) : (String) naiveCredentials.user);
            String passwordCmd = (naiveCredentials == null ?
                    AbstractTaskWriter.singleQuoted(currentInfo.getPassword()) : (String) naiveCredentials.password);

            String credentialsText =
                    "            credentials {\n" +
                            "                username(rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : %2$s)\n" +
                            "                password(rootProject.hasProperty('%3$s') ? rootProject['%3$s'] : %4$s)\n" +
                            "            }\n";
            credentialsText = String.format(credentialsText, "repoUser", userCmd,
                    "repoPass", passwordCmd);
            sb.insert(insertPos, credentialsText);
            currentInfo.setPresentationCredentials(new Credentials<>(userCmd, passwordCmd));
        } else {
            // In an existing block only kind-88 arguments are replaced with the new quoted values.
            // Other argument expressions are left as written, and their cached text is kept.
            AstNode userCmdNode = AstQueries.findNamedProperty(repositoryNode, "username");
            if (userCmdNode == AstNode.EMPTY) return;
            Credentials cachedCredentials = currentInfo.getPresentationCredentials();
            String user = cachedCredentials == null ? null : (String) cachedCredentials.user;
            if (userCmdNode.kind() == 88) {
                TextRange textRange = userCmdNode.range(sb);
                user = AbstractTaskWriter.singleQuoted(currentInfo.getUser());
                sb.replace(textRange.start(), textRange.end(), user);
            }

            AstNode passwordCmdNode = AstQueries.findNamedProperty(repositoryNode, "password");
            if (passwordCmdNode == AstNode.EMPTY) return;
            String password = cachedCredentials == null ? null : (String) cachedCredentials.password;
            if (passwordCmdNode.kind() == 88) {
                TextRange textRange = passwordCmdNode.range(sb);
                password = AbstractTaskWriter.singleQuoted(currentInfo.getPassword());
                sb.replace(textRange.start(), textRange.end(), password);
            }

            // The cache keeps the written user and password text, or is cleared when no user text
            // is known.
            currentInfo.setPresentationCredentials(StringUtils.isBlank(user) ? null : new Credentials<>(user, password));
        }
    }

    /**
     * Does nothing if a repository with this URL already exists. Otherwise the rendered snippet is
     * inserted right after the span of the main repository block, and both property names are
     * fixed.
     */
    private void addPremiumRepository(String url, StringBuilder sb) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode premiumRepositoryNode = AstQueries.findRepositoryNode(rootNode, url);
        if (premiumRepositoryNode == AstNode.EMPTY) {
            AstNode workRepositoryNode = AstQueries.findRepositoryNode(rootNode,
                    project.getCubaRepositoryNN().getUrl());
            TextRange premiumRepositoryRange = unionSpan(workRepositoryNode, sb);
            Map<String, Object> params = new HashMap<>();
            params.put("Studio_PREMIUM_REPOSITORY_URL", url);
            params.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
            params.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");
            sb.insert(premiumRepositoryRange.end(), templateRenderer.render(PREMIUM_REPOSITORY_SNIPPET, params));
        }
    }

    /**
     * Parses the buffer afresh so the range matches the current text. A URL with no matching block
     * leaves the buffer as is.
     */
    private void removeRepository(String url, StringBuilder sb) {
        removeNode(sb, AstQueries.findRepositoryNode(groovyParser.parse(sb.toString(), "build.gradle", GROOVY), url));
    }

    /**
     * Each of the two hard-coded main-repository URLs has its own premium URL. The matching one is
     * added and the other removed. Any other main URL removes both.
     */
    private void updatePremiumRepositories(@Nullable String currentRepoUrl, @Nullable String previousUrl,
                                           StringBuilder sb) {
        if ("https://repo.cuba-platform.com/content/groups/work".equals(currentRepoUrl)) {
            removeRepository("https://cuba-platform.bintray.com/premium", sb);
            addPremiumRepository("https://repo.cuba-platform.com/content/groups/premium", sb);
        } else if ("https://dl.bintray.com/cuba-platform/main".equals(currentRepoUrl)) {
            removeRepository("https://repo.cuba-platform.com/content/groups/premium", sb);
            addPremiumRepository("https://cuba-platform.bintray.com/premium", sb);
        } else {
            removeRepository("https://repo.cuba-platform.com/content/groups/premium", sb);
            removeRepository("https://cuba-platform.bintray.com/premium", sb);
        }
    }

    /**
     * Missing nodes are dropped. The rest are sorted by end offset, largest first, so deleting
     * later text first keeps earlier ranges valid. For example, ends 300, 120 and 500 are deleted
     * in the order 500, 300, 120.
     */
    private void removeDefaultRepositories(AstNode rootNode, StringBuilder sb) {
        List<AstNode> nodesToRemove = new ArrayList<>();
        nodesToRemove.add(AstQueries.findRepository(rootNode, "mavenCentral"));
        nodesToRemove.add(AstQueries.findRepository(rootNode, "jcenter"));
        nodesToRemove.add(AstQueries.findRepositoryNode(rootNode, "http://maven.vaadin.com/vaadin-addons"));
        nodesToRemove.removeIf(node -> node == AstNode.EMPTY);
        nodesToRemove.sort(Comparator.comparingInt(node -> node.range(sb).end() * -1));
        for (AstNode node : nodesToRemove) {
            TextRange range = node.range(sb);
            int start = range.start();

            while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                start--;

            sb.delete(start, range.end());
        }
    }

    private void addDefaultRepositories(AstNode rootNode, StringBuilder sb) {
        AstNode repositoriesNode = AstQueries.findRepositoriesBlock(rootNode);
        // Runs only when the repositories block has exactly two children. Lines are built only for
        // the default repositories that are missing, and if all are present an empty string is
        // inserted.
        if (repositoriesNode != AstNode.EMPTY && repositoriesNode.children().size() == 2) {
            StringBuilder newRepos = new StringBuilder();
            if (AstQueries.findRepository(rootNode, "mavenCentral") == AstNode.EMPTY) {
                newRepos.append("        mavenCentral()\n");
            }
            if (AstQueries.findRepository(rootNode, "jcenter") == AstNode.EMPTY) {
                newRepos.append("        jcenter()\n");
            }
            if (AstQueries.findRepositoryNode(rootNode, "http://maven.vaadin.com/vaadin-addons") == AstNode.EMPTY) {
                newRepos.append("        maven {\n")
                        .append("            url '")
                        .append("http://maven.vaadin.com/vaadin-addons")
                        .append("'\n")
                        .append("        }\n");
            }

            List<AstNode> repositories = repositoriesNode.lastChild().findAllNested(kindOf(28));
            if (repositories.isEmpty()) {
                return;
            } else {
                // The new lines go at the start of the line holding the character after the last
                // kind-28 repository node. If there is none, nothing is inserted.
                int insertPosition = lineStart(sb, repositories.get(repositories.size() - 1).range(sb).end() + 1);
                sb.insert(insertPosition, newRepos.toString());
            }
        }
    }

    /**
     * Removed components are taken out of the appComponents params before added ones are put in,
     * so a component present in both lists ends up added.
     */
    private void updateOwnBaseProjects(ChangeTracker tracker) {
        List<BaseProject> removed = selectBaseProjects(tracker, false);
        if (!removed.isEmpty()) {
            updateAppComponents(removed, false);
        }

        List<BaseProject> added = selectBaseProjects(tracker, true);
        if (!added.isEmpty()) {
            updateAppComponents(added, true);
        }
    }

    /**
     * New dependencies are inserted before the removed ones are deleted. The removal uses the same
     * dependency format that the insert decides for itself.
     */
    private void updateBaseProjectDependencies(ChangeTracker tracker, StringBuilder sb) {
        List<BaseProject> added = selectBaseProjects(tracker, true);
        if (!added.isEmpty()) {
            insertAppComponentDependencies(added, sb);
        }

        List<BaseProject> removed = selectBaseProjects(tracker, false);
        if (!removed.isEmpty()) {
            removeAppComponentDependencies(removed, sb, ProjectUtils.isRootDependencyFormat(project.getBaseProjectsGroup()));
        }
    }

    /**
     * Set difference by equals. For example, previous [A, B] and current [B, C] give [C] for added
     * and [A] for removed. The result is empty when ownBaseProjects did not change.
     */
    @SuppressWarnings("unchecked")
    private List<BaseProject> selectBaseProjects(ChangeTracker tracker, boolean added) {
        List<BaseProject> projects = new ArrayList<>();
        if (tracker.hasChange("ownBaseProjects")) {
            List<BaseProject> previous = (List<BaseProject>) tracker.getPrevious("ownBaseProjects");
            List<BaseProject> current = (List<BaseProject>) tracker.getCurrent("ownBaseProjects");
            if (added) {
                projects.addAll(current);
                projects.removeAll(previous);
            } else {
                projects.addAll(previous);
                projects.removeAll(current);
            }
        }
        return projects;
    }

    /**
     * In root format each component becomes appComponent("group:artifact:version") indented four
     * spaces. Otherwise it becomes classpath "group:artifact:version" indented eight. New lines go
     * after the statement holding the last existing dependency, and an empty dependency list
     * throws.
     */
    public void insertAppComponentDependencies(List<BaseProject> baseProjects, StringBuilder sb) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);

        boolean rootDependencyFormat = ProjectUtils.isRootDependencyFormat(project.getBaseProjectsGroup());
        List<AstNode> appComponents;

        if (rootDependencyFormat) {
            appComponents = AstQueries.findRootDependencies(rootNode);
        } else {
            appComponents = AstQueries.findBuildscriptDependencies(rootNode);
        }

        if (appComponents.isEmpty()) {
            throw new RuntimeException("App component dependencies not fount. Please, check " +
                    (rootDependencyFormat ? "dependencies section of root node" : "dependencies block of buildscript section") +
                    " in build.gradle");
        }

        AstNode lastNode = appComponents.get(appComponents.size() - 1);
        int positionToInsert = lastNode.parent().range(sb).end();

        StringBuilder newAppComponents = new StringBuilder();
        for (BaseProject baseProject : baseProjects) {
            GlobalModule globalModule = baseProject.getModule(GlobalModule.class);

            // Each base project must have a global module, since its GAV is what gets written.
            Assert.notNull(globalModule, "Global module of " + baseProject + " is null");

            if (rootDependencyFormat) {
                newAppComponents.append('\n').append("    ").append("appComponent(\"");
            } else {
                newAppComponents.append('\n').append("        ").append("classpath \"");
            }
            newAppComponents.append(globalModule.getGAV()).append("\"");
            if (rootDependencyFormat) {
                newAppComponents.append(')');
            }
        }

        sb.insert(positionToInsert, newAppComponents);
    }

    /**
     * Updates the appComponents param in each web.xml whose module is enabled, and in the global
     * one when that file exists. The desktop default list is rebuilt from all own base projects,
     * not just the given ones. Widget sets follow when the web toolkit is on.
     */
    public void updateAppComponents(List<BaseProject> baseProjects, boolean add) {
        if (project.isWebClient()) {
            updateAppComponentsProperty(webAppProperties, baseProjects, add);
        }

        if (project.isCore()) {
            updateAppComponentsProperty(corePropertiesSource, baseProjects, add);
        }

        if (project.isPortal()) {
            updateAppComponentsProperty(portalAppProperties, baseProjects, add);
        }

        if (Files.exists(globalAppProperties.getWebXmlPath())) {
            updateAppComponentsProperty(globalAppProperties, baseProjects, add);
        }

        if (project.isDesktopClient() && !baseProjects.isEmpty()) {
            updateDefaultAppComponents();
        }

        if (project.isWebToolkit()) {
            updateWidgetSets(baseProjects, add);
        }
    }

    /**
     * Each base project's widget set is taken from its WEB-scope property. Projects without one
     * are skipped, and a fresh WidgetSetUpdater handles each add or remove.
     */
    private void updateWidgetSets(List<BaseProject> baseProjects, boolean add) {
        for (BaseProject baseProject : baseProjects) {
            String property = baseProject.getProperty(PropertyScope.WEB, "cuba.web.widgetSet");
            if (StringUtils.isNotBlank(property)) {
                if (add) {
                    new WidgetSetUpdater(this).addWidgetSet(property);
                } else {
                    new WidgetSetUpdater(this).removeWidgetSet(property);
                }
            }
        }
    }

    /**
     * Returns the source path of the first application-desc whose main class ends with App and
     * whose Java file exists, or null. The lookup requires a desktop module in the project.
     */
    @Nullable
    public Path findDesktopLauncherPath() {
        Path templatePath = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (!Files.exists(templatePath)) {
            return null;
        }

        Document document = XmlUtils.parseXmlFile(templatePath);
        Element rootElement = document.getDocumentElement();

        List<Element> applicationEls = DomUtil.getChildren(rootElement, "application-desc");
        for (Element application : applicationEls) {
            String mainClass = application.getAttribute("main-class");
            if (!mainClass.endsWith("App")) continue;

            Path appPath = project.getModule(DesktopModule.class).findJavaClass(mainClass).getPath();

            if (Files.exists(appPath)) {
                return appPath;
            }
        }

        return null;
    }

    private void updateDefaultAppComponents() {
        Path appPath = findDesktopLauncherPath();
        if (appPath == null) {
            return;
        }

        String appSourceCode = FileHelper.readFile(appPath);

        LinkedHashSet<String> appComponents = project.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Artifact groups are de-duplicated in list order and joined with spaces. For example,
        // com.a and com.b give com.a com.b.
        String components = Joiner.on(' ').join(appComponents);
        // The lazy match replaces the body of getDefaultAppComponents() up to its first closing
        // brace with a single return of the joined string. The method body must therefore contain
        // no other brace.
        String newAppSourceCode = appSourceCode.replaceFirst(
                "\\b(String\\s+?getDefaultAppComponents\\s*?\\(\\s*?\\)\\s*\\{)[\\s\\S]*?(})",
                "$1\n        return \"" + components + "\";\n    " + "$2"
        );

        if (!Objects.equals(appSourceCode, newAppSourceCode)) {
            fileStore.writeFile(appPath, newAppSourceCode);
        }
    }

    /**
     * Splits on whitespace, drops empty pieces, and keeps order in a LinkedHashSet, so duplicates
     * collapse. For example, a b plus [c, a] gives a b c, and removing [a] from it gives b c.
     */
    private void updateAppComponentsProperty(WebXmlProperties properties, List<BaseProject> baseProjects, boolean add) {
        String appComponentsStr = properties.getContextParam("appComponents");

        LinkedHashSet<String> appComponents = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(appComponentsStr)) {
            appComponents.addAll(Splitter.on(Pattern.compile("\\s"))
                    .omitEmptyStrings()
                    .splitToList(appComponentsStr));
        }

        List<String> baseProjectsComponents = baseProjects.stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toList());

        if (add) {
            appComponents.addAll(baseProjectsComponents);
        } else {
            appComponents.removeAll(baseProjectsComponents);
        }

        properties.setContextParam("appComponents", Joiner.on(' ').join(appComponents));
    }

    /**
     * Walks backward so deletions do not move nodes that are still to be visited. A dependency is
     * removed when a base project's global GAV contains its text as a substring. Each node is
     * deleted once, as child 2 together with its leading whitespace.
     */
    public void removeAppComponentDependencies(List<BaseProject> baseProjects, StringBuilder sb, boolean rootDependencyFormat) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        List<AstNode> appComponents;
        if (rootDependencyFormat) {
            appComponents = AstQueries.findRootDependencies(rootNode);
        } else {
            appComponents = AstQueries.findBuildscriptDependencies(rootNode);
        }

        for (int i = appComponents.size() - 1; i >= 0; i--) {
            AstNode dependency = appComponents.get(i);
            String gav = AstQueries.findNodeText(dependency.parent().findNested(kindOf(33)));
            for (BaseProject baseProject : baseProjects) {
                GlobalModule globalModule = baseProject.getModule(GlobalModule.class);
                if (globalModule == null) continue;
                String rootModuleGAV = globalModule.getGAV();
                if (rootModuleGAV.contains(gav)) {
                    AstNode astNode = dependency.child(2);
                    TextRange range = astNode.range(sb);
                    int start = range.start();
                    while (Character.isWhitespace(sb.charAt(start - 1)))
                        start--;
                    sb.delete(start, range.end());
                    break;
                }
            }
        }
    }

    /**
     * Collects each base project's global module GAV in order. Every project must have a global
     * module.
     */
    private List<String> getGavs(List<BaseProject> baseProjects) {
        List<String> gavs = new ArrayList<>();
        for (BaseProject baseProject : baseProjects) {
            gavs.add(baseProject.getModule(GlobalModule.class).getGAV());
        }
        return gavs;
    }

    /**
     * Looks for buildWidgetSet within the web toolkit module's parent. An existing style value is
     * replaced. Otherwise a style line is inserted after the widgetSetClass assignment, which must
     * exist. Without that call nothing changes.
     */
    private void updateWidgetSetStyle(ChangeTracker tracker, StringBuilder sb) {
        CodeStyle style = (CodeStyle) tracker.getCurrent("widgetSetStyle");
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode webToolkitModule = AstQueries.findNamedNode(rootNode, "webToolkitModule");
        AstNode methodCall = AstQueries.findCall(webToolkitModule.parent(), "buildWidgetSet");
        if (methodCall != null) {
            AstNode param = AstQueries.findAssignment(methodCall, "style");
            if (param != null) {
                TextRange range = param.range(sb);
                sb.replace(range.start(), range.end(), "'" + style.toString() + "'");
            } else {
                AstNode widgetSetClassParam = AstQueries.findAssignment(rootNode, "widgetSetClass");
                if (widgetSetClassParam == null) {
                    throw new IllegalStateException("widgetSetClass node not found in build.gradle");
                }
                TextRange range = widgetSetClassParam.range(sb);
                sb.insert(range.end(), "\n        style = '" + style.toString() + "'");
            }
        }
    }

    /**
     * Enabling inserts a configure block that applies the groovy plugin and sets src and test
     * source dirs, placed before the globalModule line. If a groovy configure already exists, a
     * warning is posted instead. Disabling removes the block only when it has the exact generated
     * shape.
     */
    private void updateGroovySupport(StringBuilder sb, boolean groovySupport) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode groovyConfigure = AstQueries.findGroovyConfigure(rootNode);
        if (groovySupport) {
            if (groovyConfigure == null) {
                AstNode globalModule = AstQueries.findNamedNode(rootNode, "globalModule");
                if (globalModule != AstNode.EMPTY) {
                    sb.insert(lineStart(sb, globalModule.range(sb).start()), "configure(" +
                            "[" + buildConfigureModules() + "]" +
                            ") {\n" +
                            "    apply(plugin: 'groovy')\n\n" +
                            "    sourceSets {\n" +
                            "        main { groovy { srcDirs = [\"src\"] } }\n" +
                            "        test { groovy { srcDirs = [\"test\"] } }\n" +
                            "    }\n" +
                            "}\n" +
                            "\n"
                    );
                }
            } else {
                String message = "Support groovy isn't include. build.gradle already contains configure module with 'groovy' plugin. " +
                        "build.gradle position: " + groovyConfigure.range(sb).start();
                eventBus.post(new NotificationEvent("WARN", message));
                logger.warn(message);
            }
        } else if (groovyConfigure != null) {
            TextRange range = groovyConfigure.range(sb);
            if (isGroovyConfigure(groovyConfigure)) {
                int start = range.start();
                while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                    start--;
                sb.delete(start, range.end());
            } else {
                String message = "Support groovy isn't removed. build.gradle position: " + range.start();
                eventBus.post(new NotificationEvent("WARN", message));
                logger.warn(message);
            }
        }
    }

    /**
     * A block counts as generated only if its kind-50 body has exactly three children and two
     * kind-28 calls, the first named apply and the second sourceSets. An edited block fails this
     * and is kept.
     */
    private boolean isGroovyConfigure(AstNode groovyConfigure) {
        AstNode closedBlock = groovyConfigure.findNested(kindOf(50));
        List<AstNode> sections = closedBlock.children();
        if (sections.size() != 3) {
            return false;
        }
        List<AstNode> calls = closedBlock.findAllNested(kindOf(28));
        if (calls.size() != 2) {
            return false;
        }
        if (!"apply".equals(calls.get(0).findChild(kindOf(87)).text())) {
            return false;
        }
        if (!"sourceSets".equals(calls.get(1).findChild(kindOf(87)).text())) {
            return false;
        }
        return true;
    }

    /**
     * Always starts with globalModule and adds the enabled ones. For example, core and web give
     * globalModule, coreModule, webModule. Toolkit and client modules are not listed.
     */
    private String buildConfigureModules() {
        StringBuilder sb = new StringBuilder();
        sb.append("globalModule");
        if (project.isCore()) {
            sb.append(", ").append("coreModule");
        }
        if (project.isGui()) {
            sb.append(", ").append("guiModule");
        }
        if (project.isWebClient()) {
            sb.append(", ").append("webModule");
        }
        if (project.isDesktopClient()) {
            sb.append(", ").append("desktopModule");
        }
        if (project.isPortal()) {
            sb.append(", ").append("portalModule");
        }
        return sb.toString();
    }

    /**
     * All ranges are taken from the unchanged buffer, then each is shifted left by the total
     * length removed before it. For example, [10,20) and [30,40) become [10,20) and [20,30). This
     * is correct only for nodes in text order that do not overlap.
     */
    private void removeNodes(StringBuilder sb, List<AstNode> nodes) {
        int offset = 0;
        List<TextRange> ranges = new ArrayList<>(nodes.size());

        for (AstNode node : nodes) {
            TextRange range = node.range(sb);

            int start = range.start();
            while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                start--;
            int end = range.end();

            ranges.add(new TextRange(start - offset, end - offset));
            offset += end - start;
        }

        for (TextRange range : ranges) {
            sb.delete(range.start(), range.end());
        }
    }

    /**
     * The connection, REST and web app URLs and cuba.webPort all embed the port, so they are
     * rewritten before the script value.
     */
    private void updateTomcatPort(String tomcatPort, StringBuilder sb) {
        setConnectionUrlList();
        setRestApiUrl();
        setWebAppUrl();

        setAppProperty("cuba.webPort", project.getTomcatPort(), new Scope[]{CORE, WEB, PORTAL});

        GradlePropertyWriter propertyUpdater = createModuleUpdater();
        propertyUpdater.updateTomcatPort(sb, tomcatPort);
    }

    /**
     * The old port is put into a regex that matches the socket statement with server localhost.
     * For example, old 8787 and new 5005 turn port: '8787' into port: '5005'. If the pattern is
     * missing it only logs, and the writer still stores the new port.
     */
    private void updateSocketPort(String port, String previousPort, StringBuilder sb) {
        if (StringUtils.isNotBlank(previousPort)) {
            Pattern pattern = Pattern.compile("(socket\\s*?\\(server:\\s*?'localhost',\\s*?port:\\s*?')"
                    + previousPort + "('\\))");
            Matcher matcher = pattern.matcher(sb);
            if (matcher.find()) {
                sb.replace(0, sb.length(), matcher.replaceFirst("$1" + port + "$2"));
            } else {
                logger.warn("Update build.gradle was interrupted. Pattern '" + pattern.pattern() + "' not found");
            }
        }

        GradlePropertyWriter propertyUpdater = createModuleUpdater();
        propertyUpdater.writeTomcatDebugPort(sb, port);
    }

    private void updateTomcatShutdownPort(String tomcatShutdownPort, StringBuilder sb) {
        GradlePropertyWriter propertyUpdater = createModuleUpdater();
        propertyUpdater.writeTomcatShutdownPort(sb, tomcatShutdownPort);
    }

    private void updateTomcatAjpPort(String tomcatAjpPort, StringBuilder sb) {
        GradlePropertyWriter propertyUpdater = createModuleUpdater();
        propertyUpdater.writeTomcatAjpPort(sb, tomcatAjpPort);
    }

    /**
     * A null vcs setting passes a null type to the writer.
     */
    private void updateVcs(ChangeTracker tracker, StringBuilder sb) {
        VcsSettings vcsSettings = (VcsSettings) tracker.getCurrent("vcs");
        String vcsType = vcsSettings != null ? vcsSettings.vcsType : null;

        GradlePropertyWriter propertyUpdater = createModuleUpdater();
        propertyUpdater.writeVcs(sb, vcsType);
    }

    /**
     * Does nothing if the flag did not change. Turning off removes every apply of the plugin, and
     * for eclipse also removes the java apply. Turning on inserts an apply line before each cuba
     * plugin apply, but only when none exists yet.
     */
    private void updatePluginApply(StringBuilder sb, String pluginName, Boolean prev, Boolean curr) {
        if (Objects.equals(prev, curr)) return;

        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        List<AstNode> pluginNodes = AstQueries.findPluginsNamed(rootNode, pluginName);

        if (!curr) {
            removeNodes(sb, pluginNodes);

            if (pluginName.equals("eclipse")) {
                AstNode javaPlugin = AstQueries.findPlugin(groovyParser.parse(sb.toString(), "build.gradle", GROOVY), "java");
                if (javaPlugin != null) {
                    TextRange range = javaPlugin.range(sb);
                    int start = range.start();
                    while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                        start--;
                    sb.delete(start, range.end());
                }
            }
        } else if (pluginNodes.isEmpty()) {
            List<AstNode> cubaPluginNodes = AstQueries.findPluginsNamed(rootNode, "cuba");

            // Insert positions are taken from the unchanged buffer and shifted by the text already
            // queued. For example, two applies at 100 and 400 with the 22-character idea line are
            // inserted at 100 and 422.
            int offset = 0;
            String applyText = "apply(plugin: '" + pluginName + "')\n";
            Map<Integer, String> inserts = new LinkedHashMap<>();

            for (AstNode cubaPluginNode : cubaPluginNodes) {
                int insertPos = cubaPluginNode.range(sb).start() + offset;

                String insertStr = applyText;
                if (needsJavaPlugin(pluginName, rootNode, cubaPluginNode)) {
                    insertStr += "apply(plugin: 'java')\n";
                }

                inserts.put(insertPos, insertStr);

                offset += insertStr.length();
            }

            for (Map.Entry<Integer, String> entry : inserts.entrySet()) {
                sb.insert(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A java apply is needed only for eclipse, only for a cuba apply whose parent is kind 0, and
     * only if the script applies java nowhere.
     */
    private boolean needsJavaPlugin(String pluginName, AstNode rootNode, AstNode cubaPluginNode) {
        if (cubaPluginNode.parent().kind() != 0
                || !pluginName.equals("eclipse")
                || AstQueries.findPlugin(rootNode, "java") != null) {
            return false;
        }

        return true;
    }

    /**
     * Returns when the type did not change and throws if either type is unsupported. Three regex
     * replacements over the whole text swap the driver declaration, the JDBC call and the test
     * runtime call. Patterns and statements depend on the platform version.
     */
    private void updateDatabaseType(ChangeTracker tracker, StringBuilder sb) {
        DbProperties oldProps = (DbProperties) tracker.getPrevious("mainDbProperties");
        DbProperties newProps = (DbProperties) tracker.getCurrent("mainDbProperties");

        DatabaseType oldType = oldProps.getType();
        DatabaseType newType = newProps.getType();

        if (oldType == newType) {
            return;
        }

        if (oldType == DatabaseType.unsupported || newType == DatabaseType.unsupported)
            throw new IllegalArgumentException("Unsupported database type: " + oldType);

        String oldRegex = oldType.getPrevDriverVarPattern();
        String dependencyVersion = project.getBaseProjectsGroup().getPlatformVersion();
        String oldCubaReplCall = oldType.jdbcCallPattern(dependencyVersion);
        String oldTestRuntimeCall = oldType.testRuntimeCallPattern(dependencyVersion);

        String newDriverVar = newType.driverVarDeclaration(dependencyVersion, newProps);
        String newCubaReplCall = newType.jdbcCallStatement(dependencyVersion, newProps);
        String newTestRuntimeCall = newType.testRuntimeCallStatement(dependencyVersion, newProps);

        String buildGradle = sb.toString();
        // replaceAll treats $ and backslash in the new statements as replacement syntax.
        buildGradle = buildGradle.replaceAll(oldRegex, newDriverVar);
        buildGradle = buildGradle.replaceAll(oldCubaReplCall, newCubaReplCall);
        buildGradle = buildGradle.replaceAll(oldTestRuntimeCall, newTestRuntimeCall);

        sb.replace(0, sb.length(), buildGradle);
    }

    /**
     * Replaces every occurrence of the old platform version anywhere in the text. For example,
     * 7.1.0 to 7.2.0 changes every 7.1.0. Versions of Gradle plugins that match by name and group
     * are then replaced the same way.
     */
    private String replaceBaseProjectsVersion(ChangeTracker tracker, String text) {
        ProjectGroup oldValue = (ProjectGroup) tracker.getPrevious("baseProjectsGroup");
        ProjectGroup newValue = (ProjectGroup) tracker.getCurrent("baseProjectsGroup");

        String newText = text.replace(oldValue.getVersion(), newValue.getVersion());

        for (ArtifactCoordinates oldPlugin : oldValue.getGradlePlugins()) {
            for (ArtifactCoordinates newPlugin : newValue.getGradlePlugins()) {
                if (oldPlugin.getName().equals(newPlugin.getName())
                        && oldPlugin.getArtifactGroup().equals(newPlugin.getArtifactGroup())) {
                    newText = newText.replace(oldPlugin.getVersion(), newPlugin.getVersion());
                }
            }
        }

        return newText;
    }

    private void updateClassComment(ChangeTracker tracker, StringBuilder sb) {
        String comment = (String) tracker.getCurrent("classComment");

        GradlePropertyWriter propertyUpdater = createModuleUpdater();
        propertyUpdater.writeClassComment(sb, comment);
    }

    /**
     * Adding puts a mavenLocal() line above the main repository, which must exist or this throws.
     * Removing deletes the entry with its leading whitespace. If the script already matches the
     * flag, nothing happens.
     */
    private void updateMavenLocal(ChangeTracker tracker, StringBuilder sb) {
        boolean added = (Boolean) tracker.getCurrent("mavenLocal");

        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode mavenLocalNode = AstQueries.findRepository(rootNode, "mavenLocal");

        if (added && mavenLocalNode == AstNode.EMPTY) {
            AstNode repositoryNode = AstQueries.findRepositoryNode(rootNode, project.getCubaRepositoryNN().getUrl());
            if (repositoryNode == AstNode.EMPTY) {
                throw new IllegalStateException("Maven node not found in build.gradle");
            }
            sb.insert(lineStart(sb, repositoryNode.range(sb).start()), "        mavenLocal()\n");
        } else if (!added && mavenLocalNode != AstNode.EMPTY) {
            TextRange mavenLocalNodeRange = mavenLocalNode.range(sb);
            int start = mavenLocalNodeRange.start();
            while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                start--;
            sb.delete(start, mavenLocalNodeRange.end());
        }
    }

    private void updateCopyright(ChangeTracker tracker, StringBuilder sb) {
        String copyright = (String) tracker.getCurrent("copyright");

        GradlePropertyWriter propertyUpdater = createModuleUpdater();
        propertyUpdater.writeCopyright(sb, copyright);
    }

    /**
     * The persistence config, which lives outside the build script, is handled first. The module
     * definition, module list, groovy list, configure block and restart task are then edited in
     * the same buffer.
     */
    public void updateCoreConfig(StringBuilder sb, boolean includeCore) {
        updatePersistenceConfig(includeCore);

        updateModuleDef(sb, "core", includeCore);

        updateModuleList(sb, "core", includeCore);

        updateGroovyModule(sb, "core", includeCore);
        updateModuleConfigure(sb, "core", includeCore);

        updateRestartTask(sb, "core", includeCore);
    }

    /**
     * With a web client, the web module's dependency swaps between global and gui, and its
     * deployed jars and screens.xml include follow. The desktop module swaps the same dependency.
     */
    public void updateGuiConfig(StringBuilder sb, boolean includeGui) {
        updateModuleDef(sb, "gui", includeGui);

        updateModuleList(sb, "gui", includeGui);

        updateGroovyModule(sb, "gui", includeGui);
        updateModuleConfigure(sb, "gui", includeGui);

        if (project.isWebClient()) {
            swapGlobalGui(sb, "web", includeGui);

            updateWebAppJarsList(sb, includeGui);
            updateScreensXml(includeGui);
        }

        if (project.isDesktopClient()) {
            swapGlobalGui(sb, "desktop", includeGui);
        }
    }

    /**
     * Beyond the shared module steps, the web module also gets its restart dependency and the
     * cleanConf dependency of undeploy.
     */
    public void updateWebConfig(StringBuilder sb, boolean includeWeb) {
        updateModuleDef(sb, "web", includeWeb);

        updateModuleList(sb, "web", includeWeb);

        updateGroovyModule(sb, "web", includeWeb);
        updateModuleConfigure(sb, "web", includeWeb);

        updateRestartTask(sb, "web", includeWeb);

        updateWebCleanConf(sb, includeWeb);
    }

    /**
     * web-themes gets only a module definition and a configure block, with no module list or task
     * entries.
     */
    public void updateWebThemesConfig(StringBuilder sb, boolean includeWebThemes) {
        updateModuleDef(sb, "web-themes", includeWebThemes);
        updateModuleConfigure(sb, "web-themes", includeWebThemes);
    }

    /**
     * The undeploy task for the desktop module removes webstart, and data sources are updated for
     * the DESKTOP scope.
     */
    public void updateDesktopConfig(StringBuilder sb, boolean includeDesktop) {
        updateModuleDef(sb, "desktop", includeDesktop);

        updateModuleList(sb, "desktop", includeDesktop);

        updateGroovyModule(sb, "desktop", includeDesktop);
        updateModuleConfigure(sb, "desktop", includeDesktop);

        updateUndeployTask(sb, "webstart", includeDesktop);

        dataSourceManager.updateModuleScope(DESKTOP);
    }

    /**
     * The portal adds an undeploy delete and a restart dependency, and data sources are updated
     * for the PORTAL scope.
     */
    public void updatePortalConfig(StringBuilder sb, boolean includePortal) {
        updateModuleDef(sb, "portal", includePortal);

        updateModuleList(sb, "portal", includePortal);

        updateGroovyModule(sb, "portal", includePortal);
        updateModuleConfigure(sb, "portal", includePortal);

        updateUndeployTask(sb, "portal", includePortal);
        updateRestartTask(sb, "portal", includePortal);

        dataSourceManager.updateModuleScope(PORTAL);
    }

    public void updateWebToolkitConfig(StringBuilder sb, boolean includeWebToolkit) {
        updateModuleDef(sb, "web-toolkit", includeWebToolkit);
        updateModuleList(sb, "web-toolkit", includeWebToolkit);
        updateModuleConfigure(sb, "web-toolkit", includeWebToolkit);

        updateRestartTask(sb, "web-toolkit", includeWebToolkit);

        // On legacy platforms the web module jar must also pack the toolkit client sources, so
        // that jar block is added after the web module's dependencies or removed.
        if (ProjectUtils.isLegacyPlatform(project.getBaseProjectsGroup())) {
            if (includeWebToolkit) {
                insertAfterNode(sb, "webModule", String.format(WEB_TOOLKIT_JAR_TEMPLATE, project.getRootPath()));
            } else {
                removeDependencyText(sb, "webModule", "jar");
            }
        }
    }

    /**
     * The client module has no module list or restart entry. Its deployed folder is removed
     * through the undeploy task under the name front.
     */
    public void updatePolymerClientConfig(StringBuilder sb, boolean includePolymerClient) {
        updateModuleDef(sb, "polymer-client", includePolymerClient);
        updateModuleConfigure(sb, "polymer-client", includePolymerClient);

        updateUndeployTask(sb, "front", includePolymerClient);
    }

    /**
     * Each dash-separated part after the first is capitalized, then Module is appended. For
     * example, web-toolkit gives webToolkitModule, core gives coreModule and polymer-client gives
     * polymerClientModule.
     */
    private String toModuleName(String ns) {
        List<String> split = Arrays.asList(ns.split("-"));
        StringBuilder result = new StringBuilder(split.get(0));
        if (split.size() > 1) {
            for (int i = 1; i < split.size(); i++) {
                result.append(StringUtils.capitalize(split.get(i)));
            }
        }
        result.append("Module");

        return result.toString();
    }

    /**
     * For example, web-toolkit gives pm/newModule/configureWebToolkitModule.gradle.
     */
    private String getConfigureModuleTemplate(String moduleName) {
        return "pm/newModule/configure" + StringUtils.capitalize(toModuleName(moduleName)) + ".gradle";
    }

    /**
     * Adding inserts a def after the last kind-9 node with a Module-named child. For example,
     * prefix app and module core give def coreModule = project(':app-core'). Removing deletes the
     * property declaration plus one following character.
     */
    private void updateModuleDef(StringBuilder sb, String module, boolean includeModule) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        if (includeModule) {
            List<AstNode> definitions = rootNode.findAll(node -> node != null
                    && node.kind() == 9
                    && node.hasChild(nameOf("Module")));
            if (definitions.isEmpty()) {
                return;
            }
            TextRange range = definitions.get(definitions.size() - 1).range(sb);

            boolean rootRef = hasModulePrefix(rootNode);
            int chr = rootRef ? 34 : 39;

            StringBuilder sb1 = new StringBuilder("\ndef ");
            sb1.append(toModuleName(module)).append(" = project(").append((char) chr).append(':');
            sb1.append(rootRef ? "${modulePrefix}" : project.getModulePrefix()).append("-").append(module)
                    .append((char) chr).append(")");

            sb.insert(range.end(), sb1.toString());
        } else {
            AstNode moduleDeclarationNode = AstQueries.findProperty(rootNode, toModuleName(module));
            TextRange range = moduleDeclarationNode.range(sb);
            sb.replace(range.start(), range.end() + 1, "");
        }
    }

    /**
     * Rebuilds the module list as it was before this change, without web-themes and
     * polymer-client, so the script's matching list node can be found. When adding portal, it
     * searches for the list without portalModule. When removing, the module is added back for the
     * search.
     */
    private void updateModuleList(StringBuilder sb, String module, boolean includeModule) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);

        String moduleName = toModuleName(module);

        List<String> modules = project.getModules().stream()
                .map(AbstractModule::getName)
                .filter(name -> !"web-themes".equals(name) && !"polymer-client".equals(name))
                .map(this::toModuleName)
                .collect(Collectors.toList());
        if (includeModule) {
            modules.remove(moduleName);
        } else {
            modules.add(moduleName);
        }

        AstNode moduleListNode = AstQueries.findModuleNodeByList(rootNode, modules);
        if (moduleListNode == null) return;

        updateModuleInclude(sb, moduleName, includeModule, moduleListNode);
    }

    /**
     * Adding appends a comma and the name after the last Module-named node. Removing deletes the
     * identifier and the two characters before it, which are the separator.
     */
    private void updateModuleInclude(StringBuilder sb, String moduleName, boolean add, AstNode moduleListNode) {
        if (add) {
            List<AstNode> moduleNodes = moduleListNode.findAll(nameOf("Module"));
            if (moduleNodes.isEmpty()) return;
            sb.insert(moduleNodes.get(moduleNodes.size()-1).range(sb).end(), ", " + moduleName);
        } else {
            AstNode moduleIdent = moduleListNode.findChild(identOf(moduleName));
            if (moduleIdent == AstNode.EMPTY) {
                return;
            }
            TextRange range = moduleIdent.range(sb);
            sb.replace(range.start() - 2, range.end(), "");
        }
    }

    /**
     * The groovy configure list is edited only for projects with groovy support and when that
     * block exists.
     */
    private void updateGroovyModule(StringBuilder sb, String module, boolean includeModule) {
        if (!project.isGroovySupport()) {
            return;
        }

        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        String moduleName = toModuleName(module);

        AstNode moduleListNode = AstQueries.findGroovyConfigure(rootNode);
        if (moduleListNode != null) {
            updateModuleInclude(sb, moduleName, includeModule, moduleListNode);
        }
    }

    /**
     * Adding renders the module's configure template and inserts it after the last child of the
     * nearest earlier module's parent. Modules missing from coreModuleNames, or at index 0, are
     * not inserted. Removing deletes the named node's grandparent plus one character on each side.
     */
    private void updateModuleConfigure(StringBuilder sb, String module, boolean includeModule) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);

        String moduleName = toModuleName(module);
        if (includeModule) {
            templateParams.setProject(project);
            Map<String, Object> params = templateParams.createTemplateParameters();
            params.put("containsModulePrefix", hasModulePrefix(rootNode));

            String gradleTemplate = templateRenderer.renderResource(
                    getConfigureModuleTemplate(module),
                    params
            );

            int moduleIdx = coreModuleNames.indexOf(moduleName);
            if (moduleIdx < 1) return;

            // The search starts at the module's own index, so an existing block for this module is
            // found before any earlier one.
            AstNode previousModuleNode = AstNode.EMPTY;
            int movingIdx = moduleIdx;

            // walks back from the module itself to the closest existing module definition
            while (previousModuleNode == AstNode.EMPTY && movingIdx >= 0) {
                String previousModuleName = coreModuleNames.get(movingIdx--);
                previousModuleNode = AstQueries.findNamedNode(rootNode, previousModuleName);
            }

            if (previousModuleNode == AstNode.EMPTY) return;

            AstNode lastNode = previousModuleNode.parent().lastChild();
            sb.insert(lastNode.range(sb).end(), gradleTemplate);
        } else {
            AstNode node = AstQueries.findNamedNode(rootNode, moduleName);
            TextRange range = node.parent().parent().range(sb);
            sb.replace(range.start() - 1, range.end() + 1, "");
        }
    }

    /**
     * Adding appends a delete line for the module's deployed webapp folder at the end of undeploy.
     * For example, prefix app and module portal give
     * delete("$cuba.tomcat.dir/webapps/app-portal"). Removing deletes the delete call naming the
     * module, plus four characters before and one after.
     */
    private void updateUndeployTask(StringBuilder sb, String module, boolean add) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode undeployNode = AstQueries.findTask(rootNode, "undeploy");
        if (undeployNode == null) return;
        if (add) {
            sb.insert(undeployNode.lastChild().range(sb).end(),
                    String.format("\n    delete(\"$cuba.tomcat.dir/webapps/%s-%s\")",
                            hasModulePrefix(rootNode) ? "${modulePrefix}" : project.getModulePrefix(),
                            module
                    ));
        } else {
            AstNode moduleNode = undeployNode.findChild(callNode -> callNode != null
                    && callNode.kind() == 28
                    && callNode.hasChild(identOf("delete"))
                    && callNode.hasChild(literalOf(module))
            );

            TextRange range = moduleNode.range(sb);
            sb.replace(range.start() - 4, range.end() + 1, "");
        }
    }

    /**
     * Adding appends the module's deploy task to the dependsOn list. For example, prefix app and
     * module web give ':app-web:deploy'. Removing deletes the matching element and the two
     * characters before it.
     */
    private void updateRestartTask(StringBuilder sb, String module, boolean add) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode restartNode = AstQueries.findCall(rootNode, "restart");
        if (restartNode == null) return;

        AstNode dependsOnNode = restartNode.findChild(callOf("dependsOn"));
        if (add) {
            TextRange range = dependsOnNode.next().findChild(kindOf(33)).lastChild().range(sb);

            boolean rootRef = hasModulePrefix(rootNode);
            int chr = rootRef ? 34 : 39;

            StringBuilder sb1 = new StringBuilder();
            sb1.append(", ").append((char) chr).append(':');
            sb1.append(rootRef ? "${modulePrefix}" : project.getModulePrefix()).append("-").append(module)
                    .append(":deploy").append((char) chr);
            sb.insert(range.end(), sb1.toString());
        } else {
            AstNode moduleNode = dependsOnNode.next().findChild(literalOf(module));
            TextRange range = moduleNode.parent().range(sb);
            sb.replace(range.start() - 2, range.end(), "");
        }
    }

    /**
     * Adding inserts a cleanConf dependency of the web module after the Delete type of the
     * undeploy call. Removing deletes from two characters before dependsOn through the web
     * literal.
     */
    private void updateWebCleanConf(StringBuilder sb, boolean add) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode undeployNode = AstQueries.findCall(rootNode, "undeploy");
        if (undeployNode == null) return;

        if (add) {
            TextRange range = undeployNode.findChild(identOf("Delete")).range(sb);

            boolean rootRef = hasModulePrefix(rootNode);
            int chr = rootRef ? 34 : 39;

            StringBuilder sb1 = new StringBuilder();
            sb1.append(", dependsOn: ").append((char) chr).append(':');
            sb1.append(rootRef ? "${modulePrefix}" : project.getModulePrefix())
                    .append("-").append("web").append(":cleanConf")
                    .append((char) chr);

            sb.insert(range.end(), sb1.toString());
        } else {
            AstNode dependsOnNode = undeployNode.findChild(callOf("dependsOn"));
            TextRange start = dependsOnNode.range(sb);
            TextRange end = dependsOnNode.next().findChild(literalOf("web")).parent().range(sb);
            sb.replace(start.start() - 2, end.end(), "");
        }
    }

    /**
     * Inserts text right after the full span of the named module's dependencies block. If the
     * module or the block is missing, nothing changes.
     */
    public void insertAfterNode(StringBuilder sb, String node, String text) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode moduleNode = AstQueries.findNamedNode(rootNode, node);
        if (moduleNode == AstNode.EMPTY) return;

        AstNode callNode = AstQueries.findDependencyBlock(moduleNode);
        if (callNode == AstNode.EMPTY) return;

        TextRange range = unionSpan(callNode, sb);
        sb.insert(range.end(), text);
    }

    /**
     * Removes the statement after the module's dependencies block, only if it names depName. Its
     * span is deleted along with the two characters that follow.
     */
    private void removeDependencyText(StringBuilder sb, String element, String depName) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode moduleNode = AstQueries.findNamedNode(rootNode, element);
        if (moduleNode == AstNode.EMPTY) return;

        AstNode callNode = AstQueries.findDependencyBlock(moduleNode).parent();
        if (callNode == AstNode.EMPTY) return;

        AstNode paramsNode = callNode.next();
        if (paramsNode == AstNode.EMPTY) return;

        if (!paramsNode.hasChild(identOf(depName))) return;

        TextRange textRange = unionSpan(paramsNode, sb);
        sb.replace(textRange.start(), textRange.end() + 2, "");
    }

    /**
     * Replaces the module's dependency on the global module with the gui module when gui is added,
     * and the reverse when it is removed. For example, a web module depending on globalModule gets
     * guiModule.
     */
    private void swapGlobalGui(StringBuilder sb, String module, boolean add) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode moduleNode = AstQueries.findNamedNode(rootNode, toModuleName(module));
        if (moduleNode == AstNode.EMPTY) return;

        AstNode callNode = AstQueries.findDependencyBlock(moduleNode).parent();
        if (callNode == AstNode.EMPTY) return;

        String globalName = toModuleName("global");
        String guiName = toModuleName("gui");
        if (add) {
            AstNode global = callNode.findChild(identOf(globalName));
            TextRange range = unionSpan(global, sb);
            sb.replace(range.start(), range.end(), guiName);
        } else {
            AstNode global = callNode.findChild(identOf(guiName));
            TextRange range = unionSpan(global, sb);
            sb.replace(range.start(), range.end(), globalName);
        }
    }

    /**
     * The counts refer to children of the appJars list node. Two children means no gui jar yet, so
     * one is added after the first child. Three children means it is present, so the second child
     * and two characters are removed.
     */
    private void updateWebAppJarsList(StringBuilder sb, boolean add) {
        AstNode rootNode = groovyParser.parse(sb.toString(), "build.gradle", GROOVY);
        AstNode webNode = AstQueries.findNamedNode(rootNode, toModuleName("web"));
        if (webNode == AstNode.EMPTY) return;

        AstNode deployNode = AstQueries.findTask(webNode.parent(), "deploy");
        if (deployNode == null) return;

        AstNode appJarsNode = deployNode.findChild(identOf("appJars"));
        List<AstNode> listElements = appJarsNode.next().children();
        if (add) {
            if (listElements.size() == 2) {
                sb.insert(unionSpan(listElements.get(0), sb).end(), ", modulePrefix + '-gui'");
            }
        } else {
            if (listElements.size() == 3) {
                TextRange range = unionSpan(listElements.get(1), sb);
                sb.replace(range.start(), range.end() + 2, "");
            }
        }
    }

    /**
     * Edits every existing window config file of the web module, adding or removing an include of
     * the root-path screens.xml. A file is written only if it changed.
     */
    private void updateScreensXml(boolean add) {
        AbstractModule webModule = project.findModule(WebModule.class);
        if (webModule == null) return;

        String screensXmlPath = project.getRootPath() + "/screens.xml";
        List<String> windowConfigElements = webAppProperties.getPropertyValues("cuba.windowConfig");
        for (String windowConfig : windowConfigElements) {
            Path filePath = webModule.resolvePath(windowConfig);
            if (!Files.exists(filePath)) continue;

            Document document = XmlUtils.parseXmlFile(filePath);
            Element rootElement = document.getDocumentElement();
            boolean used = false;

            Element include = null;
            List<Element> includeEls = DomUtil.getChildren(rootElement, "include");
            for (Element includeEl : includeEls) {
                if (screensXmlPath.equals(includeEl.getAttribute("file"))) {
                    include = includeEl;
                    break;
                }
            }

            if (add && include == null) {
                include = DomUtil.appendChild(rootElement, "include");
                include.setAttribute("file", screensXmlPath);

                used = true;
            } else if (!add && include != null) {
                rootElement.removeChild(include);

                used = true;
            }

            if (used) {
                FileHelper.writeFile(filePath, XmlUtils.toXmlString(document, project));
            }
        }
    }

    /**
     * Removing core deletes the persistence file, clears the global property and drops all data
     * stores. Adding sets the property to the root-path persistence.xml with a leading plus sign.
     */
    private void updatePersistenceConfig(boolean add) {
        if (!add) {
            Path persistencePath = project.getMainDataStore().getPersistenceConfig().getRealPath();
            fileStore.deleteFile(persistencePath);

            appProperties.setProperty(GLOBAL, "cuba.persistenceConfig", null, null);

            dataSourceManager.clearDataStores();
        } else {
            appProperties.setProperty(GLOBAL, "cuba.persistenceConfig",
                    "+" + project.getRootPath() + "/persistence.xml", null);
        }
    }

    private void updateArtifactGroup(ChangeTracker tracker, StringBuilder sb) {
        String group = (String) tracker.getCurrent("artifactGroup");

        GradlePropertyWriter propertyWriter = createModuleUpdater();
        // The writer is chosen per platform by createModuleUpdater, so the same call works for
        // both build-script layouts.
        propertyWriter.writeAppName(sb, group);
    }

    private void updateArtifactVersion(ChangeTracker tracker, StringBuilder sb) {
        String version = (String) tracker.getCurrent("artifactVersion");

        GradlePropertyWriter propertyWriter = createModuleUpdater();
        propertyWriter.writeVersion(sb, version);
    }

    private void updateArtifactSnapshot(ChangeTracker tracker, StringBuilder sb) {
        Boolean snapshot = (Boolean) tracker.getCurrent("artifactSnapshot");

        GradlePropertyWriter propertyWriter = createModuleUpdater();
        propertyWriter.writeFlag(sb, snapshot);
    }

    /**
     * A Tomcat dir inside the project is written relative to the root. For example, project /p and
     * Tomcat /p/deploy/tomcat give $project.rootDir/deploy/tomcat on modern platforms and
     * $rootDir/deploy/tomcat otherwise. A path outside the project is written as given.
     */
    private void updateTomcatPath(ChangeTracker tracker, StringBuilder sb) {
        String path = (String) tracker.getCurrent("tomcatPath");

        Path projectRoot = Paths.get(project.getPath());
        Path tomcatRoot = Paths.get(path);
        if (tomcatRoot.startsWith(projectRoot)) {
            String prefix = ProjectUtils.isModernPlatform(project.getBaseProjectsGroup()) ? "$project.rootDir/" : "$rootDir/";
            path = prefix + FileHelper.toUnixPath(projectRoot.relativize(tomcatRoot));
        }

        GradlePropertyWriter propertyWriter = createModuleUpdater();
        propertyWriter.writeTomcatDir(sb, path);
    }

    /**
     * Writes host, name and type into both createDb and updateDb. Optional values that are blank
     * are removed instead of written as empty. Custom databases add driver, URL, master URL and
     * SQL values, and Oracle adds system credentials.
     */
    private void updateDbProperties(StringBuilder sb) {
        DbProperties dbProperties = project.getMainDbProperties();
        updateDbProperty(sb, "createDb", "host", dbProperties.getHost());
        updateDbProperty(sb, "updateDb", "host", dbProperties.getHost());

        updateDbProperty(sb, "createDb", "dbName", dbProperties.getDatabaseName());
        updateDbProperty(sb, "updateDb", "dbName", dbProperties.getDatabaseName());

        updateDbProperty(sb, "createDb", "dbms", dbProperties.getType().getId());
        updateDbProperty(sb, "updateDb", "dbms", dbProperties.getType().getId());

        String dbmsVersion = dbProperties.getType().getDbmsVersion();
        if (StringUtils.isNotBlank(dbmsVersion)) {
            updateDbProperty(sb, "createDb", "dbmsVersion", dbmsVersion);
            updateDbProperty(sb, "updateDb", "dbmsVersion", dbmsVersion);
        } else {
            removeDbProperty(sb, "createDb", "dbmsVersion");
            removeDbProperty(sb, "updateDb", "dbmsVersion");
        }

        String connectionParams = dbProperties.getConnectionParams();
        if (!Strings.isNullOrEmpty(connectionParams)) {
            updateDbProperty(sb, "createDb", "connectionParams", connectionParams);
            updateDbProperty(sb, "updateDb", "connectionParams", connectionParams);
        } else {
            removeDbProperty(sb, "createDb", "connectionParams");
            removeDbProperty(sb, "updateDb", "connectionParams");
        }

        if (dbProperties instanceof CustomDbProperties) {
            updateDbProperty(sb, "createDb", "driver", dbProperties.getDriver());
            updateDbProperty(sb, "updateDb", "driver", dbProperties.getDriver());

            updateDbProperty(sb, "createDb", "dbUrl", dbProperties.getUrl());
            updateDbProperty(sb, "updateDb", "dbUrl", dbProperties.getUrl());

            GroovyDbProperties dbType = (GroovyDbProperties) dbProperties.getType();

            updateDbProperty(sb, "createDb", "masterUrl", dbType.getMasterUrl(dbProperties));

            CustomDdlGenerator ddlGenerator = (CustomDdlGenerator) dbType.getDdlGenerator();
            // The custom type must provide a DDL generator, and without one the update throws.
            if (ddlGenerator == null) {
                throw new RuntimeException("DdlGenerator for '" + dbType.getId() + "' not found or the file is invalid");
            }

            updateDbProperty(sb, "createDb", "dropDbSql",
                    ((CustomDbProperties) dbProperties).generateDropDatabase(dbProperties.getDatabaseName()));
            updateDbProperty(sb, "createDb", "createDbSql",
                    ((CustomDbProperties) dbProperties).generateCreateDatabase(dbProperties.getDatabaseName()));

            updateDbProperty(sb, "createDb", "timeStampType",
                    ((CustomDbProperties) dbProperties).getTimeStampType());
            updateDbProperty(sb, "updateDb", "timeStampType",
                    ((CustomDbProperties) dbProperties).getTimeStampType());

        } else {
            removeDbProperty(sb, "createDb", "driver");
            removeDbProperty(sb, "updateDb", "driver");

            removeDbProperty(sb, "createDb", "dbUrl");
            removeDbProperty(sb, "updateDb", "dbUrl");

            removeDbProperty(sb, "createDb", "masterUrl");

            removeDbProperty(sb, "createDb", "dropDbSql");
            removeDbProperty(sb, "createDb", "createDbSql");

            removeDbProperty(sb, "createDb", "timeStampType");
            removeDbProperty(sb, "updateDb", "timeStampType");
        }

        updateDbProperty(sb, "createDb", "dbUser", dbProperties.getUser());
        updateDbProperty(sb, "updateDb", "dbUser", dbProperties.getUser());

        updateDbProperty(sb, "createDb", "dbPassword", dbProperties.getPassword());
        updateDbProperty(sb, "updateDb", "dbPassword", dbProperties.getPassword());

        if (dbProperties.getType() == DatabaseType.oracle) {
            updateDbProperty(sb, "createDb", "oracleSystemUser", dbProperties.getSystemUser());
            updateDbProperty(sb, "createDb", "oracleSystemPassword", dbProperties.getSystemPassword());
        } else {
            removeDbProperty(sb, "createDb", "oracleSystemUser");
            removeDbProperty(sb, "createDb", "oracleSystemPassword");
        }
    }

    /**
     * A blank value gives two single quotes. A value containing a single quote is wrapped in
     * double quotes, and any other value in single quotes, after Java-style escaping. For example,
     * demo gives 'demo'.
     */
    private String quoteString(String value) {
        if (StringUtils.isBlank(value))
            return "''";

        int chr = StringUtils.contains(value, '\'') ? 34 : 39;
        return (char) chr + StringEscapeUtils.escapeJava(value) + (char) chr;
    }

    /**
     * Replaces the value node of an existing key. A missing key is inserted at the top of the task
     * instead.
     */
    private void updateDbProperty(StringBuilder sb, String closureName, String propertyName, String stringValue) {
        AstNode displayDbPropertiesNode = findDbProperty(sb, closureName, propertyName);
        if (displayDbPropertiesNode != null) {
            TextRange range = displayDbPropertiesNode.range(sb);
            sb.replace(range.start(), range.end(), quoteString(stringValue));
        } else {
            insertDbProperty(sb, closureName, propertyName, stringValue);
        }
    }

    /**
     * Only a kind-28 grandparent is deleted, together with its leading whitespace. A missing key
     * leaves the buffer unchanged.
     */
    private void removeDbProperty(StringBuilder sb, String taskName, String key) {
        AstNode property = findDbProperty(sb, taskName, key);
        if (property != null) {
            AstNode argument = property.parent().parent();
            if (argument.kind() == 28) {
                TextRange range = argument.range(sb);
                int start = range.start();
                while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                    start--;
                sb.delete(start, range.end());
            }
        }
    }

    /**
     * Callers treat a null result as a missing key.
     */
    public AstNode findDbProperty(StringBuilder sb, String closureName, String propertyName) {
        return AstQueries.findNodeByKey(groovyParser, sb.toString(), closureName, propertyName);
    }

    /**
     * The line goes just after the first character of the task node. For example, "\n
     * dbName = 'demo'" is inserted. A missing task is silently skipped.
     */
    public void insertDbProperty(StringBuilder sb, String closureName, String propertyName, String value) {
        AstNode createDbNode = AstQueries.findTaskNode(groovyParser, sb.toString(), closureName);
        if (createDbNode == null) return;

        TextRange range = createDbNode.range(sb);
        sb.insert(range.start() + 1, "\n        " + propertyName + " = " + quoteString(value));
    }

    /**
     * Updates the main jdbc/CubaDS resource, creating it if absent. It then replaces commented-out
     * resources with fresh ones for additional databases and lets the data store manager apply
     * store changes, and writes the whole root element back.
     */
    private void updateTomcatContext(ChangeTracker tracker) {
        Path contextXmlPath = project.getProjectHelper().getTomcatContextXml();
        if (contextXmlPath == null) {
            logger.warn("Tomcat's context.xml not found");
            return;
        }

        Element rootElement = XmlUtils.parseXmlFile(contextXmlPath).getDocumentElement();

        Element resourceElement = null;
        List<Element> resourceElements = DomUtil.getChildren(rootElement, "Resource");
        for (Element resourceEl : resourceElements) {
            if ("jdbc/CubaDS".equals(resourceEl.getAttribute("name"))) {
                resourceElement = resourceEl;
                break;
            }
        }

        updateDataSource(rootElement, resourceElement, "jdbc/CubaDS", project.getMainDbProperties());

        removeStaleResources(rootElement);
        if (tracker.hasChange("dataStores")) {
            dataSourceManager.updateContextResources(rootElement, (List) tracker.getPrevious("dataStores"), this);
        }

        String tomcatContextXmlText = XmlUtils.elementToXmlString(rootElement, project);
        fileStore.writeFile(contextXmlPath, tomcatContextXmlText);
    }

    /**
     * A new element gets default pool attributes whose names depend on the platform, for example
     * maxTotal or maxActive. Connection attributes are overwritten every time. A null validation
     * query removes the attribute on modern platforms.
     */
    @Override
    public void updateDataSource(Element rootElement, Element resourceElement, String dataStoreName, DbProperties dbProperties) {
        boolean cubaPlatformVersionOk = ProjectUtils.isModernPlatform(project.getBaseProjectsGroup());
        if (resourceElement == null) {
            resourceElement = DomUtil.appendChild(rootElement, "Resource");
            resourceElement.setAttribute("name", dataStoreName);
            resourceElement.setAttribute("type", "javax.sql.DataSource");
            resourceElement.setAttribute(cubaPlatformVersionOk ? "maxTotal" : "maxActive", "20");
            resourceElement.setAttribute("maxIdle", "2");
            resourceElement.setAttribute(cubaPlatformVersionOk ? "maxWaitMillis" : "maxWait", "5000");
        }

        resourceElement.setAttribute("driverClassName", dbProperties.getDriver());
        resourceElement.setAttribute("url", dbProperties.getUrl());

        resourceElement.setAttribute("username", dbProperties.getUser());
        resourceElement.setAttribute("password", dbProperties.getPassword());

        if (cubaPlatformVersionOk) {
            String validationQuery = dbProperties.getValidationQuery();
            if (validationQuery != null) {
                resourceElement.setAttribute("validationQuery", validationQuery);
            } else {
                resourceElement.removeAttribute("validationQuery");
            }
        }

        if (dbProperties.isCustomUrl()) {
            resourceElement.setAttribute("cubaDbHost", dbProperties.getHost());
            resourceElement.setAttribute("cubaDbName", dbProperties.getDatabaseName());
        } else {
            resourceElement.removeAttribute("cubaDbHost");
            resourceElement.removeAttribute("cubaDbName");
        }
    }

    /**
     * Comments whose trimmed text starts with <Resource are treated as generated resources and
     * removed. One new commented-out resource is then appended for each additional database.
     */
    private void removeStaleResources(Element rootElement) {
        NodeList childNodes = rootElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.COMMENT_NODE) {
                Comment comment = (Comment) node;
                String data = comment.getData();
                if (StringUtils.isBlank(data)) {
                    continue;
                }

                if (data.trim().startsWith("<Resource")) {
                    rootElement.removeChild(comment);
                }
            }
        }

        boolean cubaPlatformVersionOk = ProjectUtils.isModernPlatform(project.getBaseProjectsGroup());

        List<DbProperties> additionalDb = project.getAdditionalDb();
        for (DbProperties dbProperties : additionalDb) {
            // Each resource is built in its own new document and serialized. Trailing whitespace
            // is trimmed before the text becomes a comment.
            Element resourceElement = DomUtil.newDocument("Resource");
            resourceElement.setAttribute("name", "jdbc/CubaDS");
            resourceElement.setAttribute("type", "javax.sql.DataSource");
            resourceElement.setAttribute(cubaPlatformVersionOk ? "maxTotal" : "maxActive", "20");
            resourceElement.setAttribute("maxIdle", "2");
            resourceElement.setAttribute(cubaPlatformVersionOk ? "maxWaitMillis" : "maxWait", "5000");

            resourceElement.setAttribute("driverClassName", dbProperties.getDriver());
            resourceElement.setAttribute("url", dbProperties.getUrl());

            resourceElement.setAttribute("username", dbProperties.getUser());
            resourceElement.setAttribute("password", dbProperties.getPassword());

            if (cubaPlatformVersionOk) {
                String validationQuery = dbProperties.getValidationQuery();
                if (validationQuery != null) {
                    resourceElement.setAttribute("validationQuery", validationQuery);
                }
            }

            if (dbProperties.isCustomUrl()) {
                resourceElement.setAttribute("cubaDbHost", dbProperties.getHost());
                resourceElement.setAttribute("cubaDbName", dbProperties.getDatabaseName());
            }

            String text = XmlUtils.elementToXmlString(resourceElement, project);
            int i = text.length();
            while (Character.isWhitespace(text.charAt(i - 1)))
                i--;

            text = text.substring(0, i);

            Comment comment = rootElement.getOwnerDocument().createComment(text);
            rootElement.appendChild(comment);
        }
    }

    /**
     * IDE files are touched only for IDEs enabled in the project whose main project file exists in
     * the root folder.
     */
    private void updateIdeFiles(boolean fnAdded) {
        if (project.isIdeIdea() && Files.exists(Paths.get(project.getPath(), project.getName() + ".ipr"))) {
            if (fnAdded)
                ideSupport.addIdeaFiles();
            else
                ideSupport.removeIdeaFiles();
        }

        if (project.isIdeEclipse() && Files.exists(Paths.get(project.getPath(), ".project"))) {
            if (fnAdded)
                ideSupport.addEclipseFiles();
            else
                ideSupport.removeEclipseFiles();
        }
    }

    /**
     * Charts may come in through dependencies, so presence is checked in the full dependency
     * closure of the old and new lists. Only a change in presence updates the toolkit, palette and
     * widget set.
     */
    private void updateChartsModule(ChangeTracker tracker) {
        //noinspection unchecked
        Set<BaseProject> oldBaseProjects = Project.collectDependencies((List) tracker.getPrevious("ownBaseProjects"));
        //noinspection unchecked
        Set<BaseProject> newBaseProjects = Project.collectDependencies((List) tracker.getCurrent("ownBaseProjects"));

        boolean hasChartsVal = false;
        boolean hasChartsValIn = false;

        for (BaseProject baseProject : oldBaseProjects) {
            if ("charts".equals(baseProject.getName())) {
                hasChartsVal = true;
                break;
            }
        }

        for (BaseProject baseProject : newBaseProjects) {
            if ("charts".equals(baseProject.getName())) {
                hasChartsValIn = true;
                break;
            }
        }

        if (hasChartsVal != hasChartsValIn) {
            new WebToolkitUpdater(this).update();
            new ChartPaletteRegistrar(this).updatePalette(hasChartsValIn);
            new WidgetSetUpdater(this).updateCharts(hasChartsValIn);
        }
    }

    /**
     * Despite the parameter name, the value passed in is the new module prefix. Nothing happens
     * when the project has no client module.
     */
    private void updatePolymerClient(String moduleName) {
        if (!project.isPolymerClient()) return;

        PolymerClientUpdater polymerClientUpdater = new PolymerClientUpdater(this);
        polymerClientUpdater.updateConfig(moduleName);
        polymerClientUpdater.updateSettings(moduleName);
    }

    /**
     * Modern platforms store properties in a different script layout, so a new writer of the
     * matching kind is made for each call.
     */
    private GradlePropertyWriter createModuleUpdater() {
        boolean newVersion = ProjectUtils.isModernPlatform(project.getBaseProjectsGroup());

        if (newVersion) {
            return new NewPropertyWriter(groovyParser);
        }

        return new ExtPropertyWriter(groovyParser);
    }

    /**
     * Decides whether generated strings refer to ${modulePrefix} in double quotes or hard-code the
     * current prefix.
     */
    private boolean hasModulePrefix(AstNode node) {
        return AstQueries.findProperty(node, "modulePrefix") != AstNode.EMPTY;
    }
}
