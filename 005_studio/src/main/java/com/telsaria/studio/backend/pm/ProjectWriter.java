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

public class ProjectWriter implements ContextXmlResourceUpdater {

    /**
     * Matches versions such as "6.5.2", "6.5-SNAPSHOT", "1.2-rc-3" or "6.5-20180101120000+0300":
     * dotted digits, then an optional "-letters-digits" qualifier, then either "-SNAPSHOT" or a
     * 14-digit timestamp with an optional zone offset.
     */
    private static final Pattern GRADLE_VERSION_PATTERN =
            Pattern.compile("((\\d+)(\\.\\d+)+)(-(\\p{Alpha}+)-(\\d+[a-z]?))?(-(SNAPSHOT|\\d{14}([-+]\\d{4})?))?");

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
    protected ProjectControl projectControl;
    protected ThemeManager themeManager;
    protected JavaParser javaParser;
    protected ProjectCreator projectCreator;
    private FrontModuleCreator frontModuleCreator;
    protected JelasticWriter jelasticWriter;
    protected WarBuildWriter warBuildWriter;
    protected UberJarWriter uberJarWriter;
    private DataStoreManager dataStoreManager;
    private ProjectStudioSettings studioSettings;
    protected AppPropertiesFacade appProperties;
    protected CoreAppPropertiesLoader coreAppPropertiesLoader;
    protected WebAppPropertiesLoader webAppPropertiesLoader;
    protected PortalAppPropertiesLoader portalAppPropertiesLoader;
    private SingleWarWebAppPropertiesLoader singleWarWebAppPropertiesLoader;
    private Logger log = LoggerFactory.getLogger(getClass());
    private RegisteredProjectsLoader registeredProjectsLoader;

    /**
     * The ${...} placeholders are template variables. The credentials come from the root project's
     * Gradle property if it is set, otherwise from the named environment variable.
     */
    public static final String PREMIUM_REPO_MAVEN = "\n        maven {\n            url '${Studio_PREMIUM_REPOSITORY_URL}'\n            credentials {\n                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n            }\n        }";

    public static String SOURCE_TO_JAR_ON_WEB = "\n\n    jar {\n        with copySpec {\n            from sourceSets.main.allJava\n            include \"%s/web/toolkit/ui/client/**\"\n        }\n    }\n";

    public static final String SOURCE_SETS_OUTPUT_CLASSES_DIR = "\n    sourceSets.main.output.classesDir = new File(project.buildDir, \"classes/main\")\n    sourceSets.test.output.classesDir = new File(project.buildDir, \"classes/test\")\n\n";

    /**
     * The list order is significant: module variables are kept in this sequence.
     */
    private static List<String> MODULE_VARIABLES_ORDERED = Arrays.asList("globalModule", "coreModule",
            "guiModule", "webModule", "webThemesModule", "webToolkitModule", "desktopModule", "portalModule",
            "polymerClientModule");

    private ProjectGenerationBindingHelper projectGenerationBindingHelper;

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
        // Registration is what lets the @Subscribe methods below receive events; stop() must undo
        // it.
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }


    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // Events raised by the file watcher describe edits already on disk, so only
        // model-originated changes are written back.
        if (event.getSource() instanceof FileWatcher)
            return; // don't handle changes from file watcher

        // Any failure is reported as an ExceptionEvent rather than thrown, and every step after
        // the failing one is skipped for this event.
        try {
            Changes changes = event.getChanges();

            if (changes.isChanged("ownBaseProjects") || changes.isChanged("baseProjectsGroup") || isChangedRepositoryAndSnapshotVersion(changes)) {
                baseSources.load(true);
            }

            if (changes.isChanged("gui")) {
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

            // Before 6.3 a base project change needs full regeneration of the build scripts and
            // Tomcat. From 6.3 on it is handled through app components further down.
            boolean platform_6_3_plus = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());
            boolean modulePrefixChanged = changes.isChanged("modulePrefix");
            if (changes.isChanged("ownBaseProjects") && !platform_6_3_plus) {
                recreateBuildScripts();
                dropAndSetupTomcat(changes);
            } else if (modulePrefixChanged) {

                String buildGradleSource = StudioFiles.readString(project.files().getBuildGradle());
                AstNode buildGradleRootNode = astGenerator.getRootNode(buildGradleSource, "", SourceType.GROOVY);

                // Scripts that already refer to the module prefix can be patched in place.
                // Otherwise they are regenerated from scratch.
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

                // Tomcat is cleaned and the Gradle "clean" task is run before Tomcat is set up
                // again, so output built under the old prefix is not reused.
                cleanupTomcat();
                scriptRunner.runGradleTask(true, "clean");
                dropAndSetupTomcat(changes);
            } else {
                updateBuildGradle(changes);
                updateSettingsGradle(changes);
            }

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

            // context.xml is updated before the data stores. The second argument is true only when
            // the main DB properties did not change in the same event.
            if (changes.isChanged("mainDbProperties") || changes.isChanged("dataStores")) {
                updateTomcatContextXml(changes);

                if (changes.isChanged("dataStores")) {
                    List prevDataStores = (List) changes.getPrev("dataStores");
                    dataStoreManager.updateDataStores(prevDataStores, !changes.isChanged("mainDbProperties"));
                }
            }

            if (changes.isChanged("ownBaseProjects")) {
                if (project.isWebClient()) {
                    processChartsBaseProject(changes);
                }
                // Pre-6.3 projects already had their scripts recreated above.
                if (platform_6_3_plus) {
                    updateAppComponents(changes);
                }
            }

            if (changes.isChanged("includeRestForWeb")) {
                processRestForWeb(changes);
            }

            if (modulePrefixChanged) {
                // The previous prefix is needed to locate the old names. For example, with a new
                // prefix "app" the desktop webstart path becomes "app-webstart".
                updateModulePrefix((String) changes.getPrev("modulePrefix"));
                Module.Desktop desktop = project.getModuleOrNull(Module.Desktop.class);
                if (desktop != null) {
                    desktop.setWebstartBasePath(project.getModulePrefix() + "-webstart");
                }
                projectControl.undeployProject();
                eventEngine.post(new ModulesPrefixChangeEvent());
            }

            if (changes.isChanged("polymerClient")) {
                if (project.isPolymerClient()) {
                    projectCreator.createPolymerClientModule(project, appProperties);
                    frontModuleCreator.prepare();
                } else {
                    projectCreator.removeModuleDir(project, "polymer-client");
                }
            }

            // Any change to the set of modules, their names or the VCS setting regenerates the IDE
            // project files. The flag tells whether VCS itself changed.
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

            // A new artifact version makes the built and deployed output stale, so it is cleaned
            // and undeployed.
            if (changes.isChanged("artifactVersion") || changes.isChanged("artifactSnapshot")) {
                projectControl.cleanProject();
                projectControl.undeployProject();
            }
        } catch (Throwable e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    private boolean isChangedRepositoryAndSnapshotVersion(Changes changes) {
        if (!changes.isChanged("cubaRepository")) return false;

        Repository prevCubaRepo = (Repository) changes.getPrev("cubaRepository");
        Repository currCubaRepo = (Repository) changes.getCurr("cubaRepository");
        // True only when the repository really changed to a non-null value and the base projects
        // version is a snapshot such as "6.5-SNAPSHOT". A null version yields false.
        return currCubaRepo != null && !currCubaRepo._equals(prevCubaRepo) && StringUtils.endsWith(project.getBaseProjectsGroup().getVersion(), "-SNAPSHOT");
    }

    /**
     * Nothing is done when the repository has no premium counterpart. Otherwise the premium block
     * is kept in step with whether premium base projects are used.
     */
    private void checkPremiumRepositoryUrl(StringBuilder contents) {
        String premiumRepositoryUrl = Studio.getPremiumRepositoryUrl(project.getCubaRepositoryNN().getUrl());

        if (premiumRepositoryUrl == null)
            return;

        if (project.isPremiumBaseProjectsAdded()) {
            addPremiumRepository(premiumRepositoryUrl, contents);
        } else {
            removePremiumRepository(premiumRepositoryUrl, contents);
        }
    }

    private void processRestForWeb(Changes changes) {
        List<String> webDispatchers = new ArrayList<>(webAppPropertiesLoader.getProperties("cuba.dispatcherSpringContextConfig"));
        // The list is reversed so that the last configured dispatcher file that exists on disk
        // wins.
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

        // Unboxing fails if no previous value was recorded. A previous value of true means REST is
        // being switched off, false means it is being switched on.
        boolean prevValue = (Boolean) changes.getPrev("includeRestForWeb");
        // When switching off with no dispatcher file found, there is nothing to remove and nothing
        // is written.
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
            if (restDocument == null) {
                // Switching on requires an existing dispatcher file; no new file is created.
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

            // The element is added only if no scan for that package exists, so repeated events do
            // not duplicate it.
            if (componentScanElement == null) {
                componentScanElement = DomUtil.appendChild(root, "http://www.springframework.org/schema/context",
                        "context:component-scan");
                componentScanElement.setAttribute("base-package", "com.telsaria.cuba.restapi");
                documentChanged = true;
            }
        }

        // restDocumentPath can only point at the parsed file here, because documentChanged is set
        // only when a document was found.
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
        // Any Maven dependency change triggers a clean IDE reassembly, whatever the dependency.
        projectControl.cleanAssembleIde();
    }

    @Subscribe
    public void onVaadinAddonAdded(VaadinAddonAddedEvent event) {
        new WidgetSetDescriptorUpdater().addInheritedWidgetSet(event.getWidgetSetName());
    }

    private void updateMavenDependencies(ModuleChangeEvent event) {
        Changes changes = event.getChanges();
        Set<MavenDependency> prevDependencies = (Set) changes.getPrev("mavenDependencies");
        Module module = event.getModule();
        Set<MavenDependency> currDependencies = module.getMavenDependencies();

        Set<MavenDependency> removeDependencies = new HashSet<>();
        for (MavenDependency prevDependency : prevDependencies) {
            if (!currDependencies.contains(prevDependency)) {
                removeDependencies.add(prevDependency);
            }
        }

        StringBuilder source = new StringBuilder(StudioFiles.readString(project.files().getBuildGradle()));

        // remove missing dependencies
        if (!removeDependencies.isEmpty()) {
            AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);
            AstNode configureNode = ProjectParseHelper.getConfigureModuleNode(rootNode, module.getName() + "Module");
            List<AstNode> dependencies = ProjectParseHelper.getSimpleMavenDependencies(configureNode);
            // Nodes are deleted from last to first so that text removal does not shift the
            // locations of nodes not yet processed.
            for (int i = dependencies.size() - 1; i >= 0; i--) {
                AstNode dependencyNode = dependencies.get(i);
                if (mustRemoved(dependencyNode, removeDependencies, source)) {
                    Location loc = dependencyNode.getLocationIn(source);

                    int startIdx = loc.getStart();
                    // Leading whitespace, including the preceding newline and indentation, is
                    // removed with the node so no blank line is left behind.
                    while (Character.isWhitespace(source.charAt(startIdx - 1)))
                        startIdx--;

                    source.delete(startIdx, loc.getEnd());
                }
            }
        }

        // add new dependencies
        Set<MavenDependency> newDependencies = new LinkedHashSet<>();
        for (MavenDependency currDependency : currDependencies) {
            if (!prevDependencies.contains(currDependency)) {
                newDependencies.add(currDependency);
            }
        }

        if (!newDependencies.isEmpty()) {
            // The source is parsed again because the removals above invalidated earlier locations.
            AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle", SourceType.GROOVY);
            AstNode configureNode = ProjectParseHelper.getConfigureModuleNode(rootNode, module.getName() + "Module");

            AstNode dependencyNode = ProjectParseHelper.getDependenciesNode(configureNode);

            // With no dependencies block, a new one is inserted at the start of the line holding
            // the first type-28 child. If there is no such child, the new dependencies are not
            // written.
            if (dependencyNode == AstNode.NOT_FOUND) {
                AstNode configureClosableBlock = configureNode.getParent().find(AstNodePredicates.type(50));

                AstNode firstExprNode = configureClosableBlock.findChild(AstNodePredicates.type(28));
                if (firstExprNode != AstNode.NOT_FOUND) {
                    Location loc = firstExprNode.getLocationIn(source);
                    int start = JavaParserHelper.getLineStartIndex(source, loc.getStart());

                    StringBuilder code = new StringBuilder();

                    code.append("\n    dependencies {");
                    for (MavenDependency newDependency : newDependencies) {
                        code.append("\n        ").append(newDependency);
                    }
                    code.append("\n    }\n");

                    source.insert(start, code);
                }
            } else {
                AstNode dependencyClosableBlock = dependencyNode.find(AstNodePredicates.type(50));

                List<AstNode> expr = dependencyClosableBlock.findChildren(AstNodePredicates.type(28));
                int idxToInsert;
                // For an empty block, the scan moves forward from the block start to the first
                // whitespace, so insertion lands just after the opening brace.
                if (expr.isEmpty()) {
                    Location loc = dependencyClosableBlock.getLocationIn(source);
                    idxToInsert = loc.getStart();
                    char currChar = source.charAt(idxToInsert);
                    while (!Character.isWhitespace(currChar) || currChar == '}') {
                        currChar = source.charAt(++idxToInsert);
                    }
                } else {
                    // Otherwise new lines go directly after the last existing entry.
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

        // The file is rewritten even when nothing was added or removed.
        fileProc.writeString(project.files().getBuildGradle(), source.toString());
    }

}
