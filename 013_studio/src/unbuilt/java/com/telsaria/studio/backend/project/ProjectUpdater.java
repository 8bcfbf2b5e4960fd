/*
 * Keeps a project's generated files in step with edits to its settings. After construction it
 * registers on the event bus and receives settings, dependency, IDE-refresh and label events;
 * onSettingsEvent checks which properties a BeanChangeTracker marks as changed and routes each one
 * to a handler. Most build-script handlers edit a single StringBuilder of build.gradle text, using
 * spans from parsed script nodes or regular expressions, and the text is written back once at the
 * end. Other handlers rewrite app properties, web.xml, Tomcat's context.xml, the app component
 * descriptor, the desktop jnlp template and IDE files. Handlers read current values from the
 * shared project, and the tracker supplies previous ones.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ArtifactSourcesLoader;
import com.telsaria.studio.backend.BuildTaskRunner;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.appprops.AppPropertiesStore;
import com.telsaria.studio.backend.appprops.AppPropertyScope;
import com.telsaria.studio.backend.appprops.CloudAppProperties;
import com.telsaria.studio.backend.appprops.CoreAppProperties;
import com.telsaria.studio.backend.appprops.ModuleAppProperties;
import com.telsaria.studio.backend.appprops.PortalAppProperties;
import com.telsaria.studio.backend.appprops.WebAppProperties;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.SourceEditor;
import com.telsaria.studio.backend.ast2.GroovyAstUtils;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.entity.DataStoreConfigurator;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IdeMarker;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioPatterns;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.ContextEvent;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.LabelHolder;
import com.telsaria.studio.common.events.LogMessage;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.events.StatusMarker;
import com.telsaria.studio.common.events.WorkMarker;
import com.telsaria.studio.common.exceptions.WrappedException;
import com.telsaria.studio.common.model.AppProperties;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Dependency;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.OutputStyle;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Vcs;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.project.ArtifactCoordinates;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.GlobalModule;
import com.telsaria.studio.common.model.project.Platform;
import com.telsaria.studio.common.model.project.ProjectGroup;
import com.telsaria.studio.common.model.deploy.DeployConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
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

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Event-driven updater that turns setting changes into edits of project files; it also acts as an
 * AppComponentHandler, so helpers such as dataStoreSupport can call back into handle() to write
 * data-source elements.
 */
public class ProjectUpdater implements AppComponentHandler {

    /**
     * Live project model that every handler reads current settings from; previous values come only
     * from the change tracker of the event being handled.
     */
    protected Project project;
    protected EventHub eventBus;
    protected AstParser scriptParser;
    protected ProjectRegistry projectReloader;
    protected ProjectFileManager fileManager;
    protected TemplateProcessor templateEngine;
    /**
     * Used to reload artifact sources when base projects or their group change.
     */
    protected ArtifactSourcesLoader buildSettings;
    /**
     * Runs Gradle tasks such as clean, dropTomcat and setupTomcat after build changes.
     */
    protected BuildTaskRunner gradleRunner;
    protected OutputSink progressLog;
    protected StudioConfig configContext;
    /**
     * Performs IDE-level actions: undeploy, clean build, and creating or recreating IDE project
     * files.
     */
    protected ProjectTasks ideIntegration;
    protected ThemeBuildScriptUpdater themeManager;
    protected ReservedWords webToolkitSupport;
    protected AppPropertiesStore appPropertyStore;
    protected CoreAppProperties coreModuleConfig;
    protected WebAppProperties webModuleConfig;
    protected PortalAppProperties portalModuleConfig;
    protected JelasticGradleConfigurator jelasticSupport;
    protected BuildWarWriter warBuildSupport;
    private DataStoreConfigurator dataStoreSupport;
    private CloudAppProperties cloudModuleConfig;
    protected ProjectGenerator toolkitSetup;


    Logger logger = LoggerFactory.getLogger(this.getClass());

    private ProjectStore settingsSaver;

    /**
     * Only stores its collaborators; no event is received until register() runs.
     */
    public ProjectUpdater(Project project, EventHub eventBus, AstParser scriptParser, ProjectRegistry projectReloader,
                          ProjectFileManager fileManager, JelasticGradleConfigurator jelasticSupport, TemplateProcessor templateEngine,
                          ArtifactSourcesLoader buildSettings, BuildTaskRunner gradleRunner, OutputSink progressLog,
                          StudioConfig configContext, ProjectTasks ideIntegration, ThemeBuildScriptUpdater themeManager,
                          ReservedWords webToolkitSupport, ProjectGenerator toolkitSetup, AppPropertiesStore appPropertyStore,
                          CoreAppProperties coreModuleConfig, WebAppProperties webModuleConfig, PortalAppProperties portalModuleConfig, ProjectStore settingsSaver,
                          DataStoreConfigurator dataStoreSupport, CloudAppProperties cloudModuleConfig, BuildWarWriter warBuildSupport) {
        this.project = project;
        this.eventBus = eventBus;
        this.scriptParser = scriptParser;
        this.projectReloader = projectReloader;
        this.fileManager = fileManager;
        this.templateEngine = templateEngine;
        this.buildSettings = buildSettings;
        this.gradleRunner = gradleRunner;
        this.progressLog = progressLog;
        this.configContext = configContext;
        this.ideIntegration = ideIntegration;
        this.themeManager = themeManager;
        this.webToolkitSupport = webToolkitSupport;
        this.appPropertyStore = appPropertyStore;
        this.coreModuleConfig = coreModuleConfig;
        this.webModuleConfig = webModuleConfig;
        this.portalModuleConfig = portalModuleConfig;
        this.settingsSaver = settingsSaver;
        this.jelasticSupport = jelasticSupport;
        this.dataStoreSupport = dataStoreSupport;
        this.cloudModuleConfig = cloudModuleConfig;
        this.warBuildSupport = warBuildSupport;
        this.toolkitSetup = toolkitSetup;
    }

    @PostConstruct
    public void register() {
        // Registering this instance lets the bus deliver events to every @Subscribe method below;
        // before this runs, none of them fires.
        eventBus.register(this);
    }

    @Subscribe
    public void onSettingsEvent(SessionEvent sessionEvent) {
        // Changes that originate from an IdeMarker source are ignored, so those edits do not
        // trigger file rewrites here.
        if (sessionEvent.getSource() instanceof IdeMarker) {
            return;
        }

        try {
            // Set only for name and rootPackage changes; it decides whether the project is saved
            // near the end.
            boolean projectSettingsChanged = false;

            BeanChangeTracker changes = sessionEvent.getChanges();

            if (changes.isChanged("name")) {
                // settings.gradle is patched first and independently of build.gradle; if the name
                // node is not found, the exception thrown there aborts the rest of this handler
                // through the catch below.
                updateSettingsGradle((String) changes.getCurrValue("name"));
                projectSettingsChanged = true;
            }
            if (changes.isChanged("rootPackage")) {
                projectSettingsChanged = true;
            }

            if (changes.isChanged("baseProjects")
                    || changes.isChanged("baseProjectsGroup")) {
                // Passing true asks the loader to reload sources, so later steps see the new base
                // projects.
                buildSettings.loadSources(true);
            }
            if (changes.isChanged("webToolkit") && project.isWebToolkit()) {
                // Enabling the web toolkit generates its sources, registers it in web.xml and
                // points the widget-set property at the generated AppWidgetSet class under the
                // root package.
                toolkitSetup.generateWebToolkit(project);
                WebConfigurator webConfigurator = new WebConfigurator(this);
                webConfigurator.configureWebXml();

                webModuleConfig.set("cuba.web.widgetSet",
                        project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet", null);
            }

            // Decides two things below: whether a base-project change forces full regeneration,
            // and whether module registrations are updated for added or removed base projects.
            boolean platformAboveSix2 = VersionUtils.isPlatformAboveSix2(project.getBaseProjectsGroup());

            // Structural changes rewrite settings.gradle and build.gradle from templates;
            // everything else is patched into the existing build.gradle. For example, toggling
            // portal regenerates, while changing tomcatPort only patches; a baseProjects change
            // regenerates only on older platforms.
            if (changes.isChanged("desktopClient") ||
                    changes.isChanged("portal") ||
                    changes.isChanged("webToolkit") ||
                    changes.isChanged("modulePrefix") ||
                    (changes.isChanged("baseProjects")
                            && !platformAboveSix2)) {
                regenerateProjectFiles();
            } else {
                updateBuildGradle(changes);
            }

            if (changes.isChanged("jelastic")) {
                DeployConfig jelastic = changes.getCurrValue("jelastic");
                jelasticSupport.applyJelasticSettings(jelastic);
            }
            if (changes.isChanged("warBuild")) {
                AppProperties warBuild = changes.getCurrValue("warBuild");
                warBuildSupport.updateBuildWar(warBuild);
            }
            if (changes.isChanged("mainDbProperties")
                    || changes.isChanged("dataStores")) {
                // The main data source and additional data sources in context.xml are rewritten
                // before data stores are updated; the second argument tells the store helper
                // whether the main DB settings stayed unchanged.
                updateTomcatContextXml(changes);
                if (changes.isChanged("dataStores")) {
                    dataStoreSupport.updateStores(changes.getPrevValue("dataStores"), !changes.isChanged("mainDbProperties"));
                }
            }
            if (changes.isChanged("baseProjects")) {
                // Chart configuration runs for any base-project change; it acts only when the
                // charts project was added or removed.
                updateProjectCharts(changes);
                if (platformAboveSix2) {
                    // On newer platforms, base projects are also registered as app components and
                    // widget sets, in addition to the classpath edits made in build.gradle.
                    updateBaseProjects(changes);
                }
            }
            if (changes.isChanged("includeRestForWeb")) {
                updateDataStores(changes);
            }
            if (changes.isChanged("modulePrefix")) {
                String prevModulePrefix = changes.getPrevValue("modulePrefix");
                // The prefix rename touches app properties, web.xml, the component descriptor and
                // hot-deploy mappings, and then the desktop webstart path is derived from the new
                // prefix, for example "shop" gives "shop-webstart".
                updateModulePrefix(prevModulePrefix);

                DesktopModule desktopModule = project.findModule(DesktopModule.class);
                if (desktopModule != null) {
                    desktopModule.setWebstartBasePath(project.getModulePrefix() + "-webstart");
                }
                // The deployed app still carries the old prefix, so it is undeployed and a
                // StatusMarker is posted for listeners.
                ideIntegration.undeployProject();
                eventBus.post(new StatusMarker());
            }

            if (projectSettingsChanged) {
                // Saving is deferred until after all file edits, so the project is written once
                // even if both name and rootPackage changed.
                projectReloader.saveProject(project);
            }

            if (changes.isChanged("name")
                    || changes.isChanged("baseProjectsGroup")
                    || changes.isChanged("baseProjects")
                    || changes.isChanged("desktopClient")
                    || changes.isChanged("webToolkit")
                    || changes.isChanged("portal")
                    || changes.isChanged("vcs")
                    || changes.isChanged("modulePrefix")) {
                // IDE files are refreshed last, after build.gradle changes; a vcs change makes
                // them be recreated rather than just created.
                updateIdeProjectFiles(changes.isChanged("vcs"));
            }

        } catch (Throwable ex) {
            // Any failure, including runtime exceptions from the helpers, is reported as an
            // ErrorEvent instead of propagating to the bus; steps that already ran keep their
            // effects.
            eventBus.post(new ErrorEvent(this, ex));
        }
    }


    /**
     * Adds or removes the premium repository block so that build.gradle matches
     * isPremiumBaseProjectsAdded. The block is found by comparing each repositories block's URL
     * node, ignoring case, with the fixed URL.
     */
    private void applyPremiumRepository(StringBuilder buildGradle) {
        final String premiumRepositoryUrl = "https://maven.premium.example/content/groups/premium";

        List<AstNode> repositoriesBlocks = GradleUtils.findRepositoryBlocks(scriptParser.parseGroovy(buildGradle.toString(),
                "build.gradle", Language.GROOVY));

        AstNode premiumRepositoriesBlock = null;

        for (AstNode repositoriesBlock: repositoriesBlocks) {
            AstNode repositoryUrlNode = GradleUtils.findUrlNode(repositoriesBlock);
            if (repositoryUrlNode != null
                    && premiumRepositoryUrl.equalsIgnoreCase(repositoryUrlNode.getText())) {
                premiumRepositoriesBlock = repositoriesBlock;
                break;
            }
        }

        // Adding requires at least one repositories block; the snippet is inserted right after the
        // end of the combined range of the first one. With no repositories block, nothing is
        // added.
        if (project.isPremiumBaseProjectsAdded() && premiumRepositoriesBlock == null) {
            if (!repositoriesBlocks.isEmpty()) {
                TextRange statementSpan = SourceEditor.combinedRange(repositoriesBlocks.get(0), buildGradle);

                String premiumRepository = buildPremiumRepositoryBlock();
                buildGradle.insert(statementSpan.getEnd(), premiumRepository);
            }
        } else if (!project.isPremiumBaseProjectsAdded() && premiumRepositoriesBlock != null) {
            // Removing deletes the whole combined range of the matched block, and spans taken from
            // the parse are valid because nothing was edited before this.
            TextRange statementSpan = SourceEditor.combinedRange(premiumRepositoriesBlock, buildGradle);

            buildGradle.delete(statementSpan.getStart(), statementSpan.getEnd());
        }
    }

    /**
     * Template for the premium repository block; the ${...} placeholders are filled by
     * buildPremiumRepositoryBlock. Credentials come from root-project Gradle properties if
     * present, otherwise from environment variables.
     */
    public static final String PREMIUM_REPOSITORY_SNIPPET = "\n" +
            "        maven {\n" +
            "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
            "            credentials {\n" +
            "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
            "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
            "            }\n" +
            "        }";

    /**
     * Renders the snippet with the repository URL and the Gradle property names premiumRepoUser
     * and premiumRepoPass; the result begins with a newline so it can be appended after an
     * existing block.
     */
    public String buildPremiumRepositoryBlock() {
        Map<String, String> params = new HashMap<>();
        params.put("Studio_PREMIUM_REPOSITORY_URL", "https://maven.premium.example/content/groups/premium");
        params.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
        params.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");
        return templateEngine.renderString(PREMIUM_REPOSITORY_SNIPPET, params);
    }

    /**
     * Adds or removes the REST API component-scan in the web module's dispatcher Spring XML, based
     * on the previous includeRestForWeb value.
     */
    private void updateDataStores(BeanChangeTracker changes) {
        List<String> dispatcherConfigs = new ArrayList<>(webModuleConfig.get("cuba.dispatcherSpringContextConfig"));
        // Reversed so the last configured dispatcher file is tried first; the first file that
        // exists on disk is the one parsed and edited.
        Collections.reverse(dispatcherConfigs);
        WebModule webModule = project.getModule(WebModule.class);
        boolean modified = false;
        Path dispatcherXmlPath = null;
        Document dispatcherXml = null;
        for (String xmlFile : dispatcherConfigs) {
            dispatcherXmlPath = webModule.resolveSrcPath(xmlFile);
            if (Files.exists(dispatcherXmlPath)) {
                dispatcherXml = XmlUtils.parseXmlFile(dispatcherXmlPath);
                break;
            }
        }

        boolean prevIncludeRest = changes.getPrevValue("includeRestForWeb");
        // Previously included means it is now excluded: the first component-scan for the restapi
        // package is removed. If no dispatcher file exists, nothing is done.
        if (prevIncludeRest && dispatcherXml != null) {
            Element beans = dispatcherXml.getDocumentElement();
            for (Element element : DomUtil.getChildren(beans, "component-scan")) {
                String packageName = element.getAttribute("base-package");
                if ("com.telsaria.cuba.restapi".equals(packageName)) {
                    beans.removeChild(element);
                    modified = true;
                    break;
                }
            }
        } else if (!prevIncludeRest) {
            // Previously excluded means it is now included, and this direction needs the
            // dispatcher file, so its absence is an error.
            if (dispatcherXml == null) {
                throw new IllegalStateException("dispatcher spring xml not found in web module");
            }

            Element scanComponent = null;
            Element beans = dispatcherXml.getDocumentElement();
            for (Element element : DomUtil.getChildren(beans, "component-scan")) {
                String packageName = element.getAttribute("base-package");
                if ("com.telsaria.cuba.restapi".equals(packageName)) {
                    scanComponent = element;
                    break;
                }
            }

            // A scan that already exists is left alone, so enabling twice does not add a second
            // element.
            if (scanComponent == null) {
                scanComponent = DomUtil.appendChild(beans, "http://www.springframework.org/schema/context", "context:component-scan");
                scanComponent.setAttribute("base-package", "com.telsaria.cuba.restapi");
                modified = true;
            }
        }

        // The file is written only when an element was added or removed; dispatcherXmlPath then
        // refers to the file that was parsed.
        if (modified) {
            FileUtils2.writeFile(dispatcherXmlPath, XmlUtils.documentToString(dispatcherXml, project));
        }
    }

    @Subscribe
    public void onMavenDependenciesEvent(ContextEvent contextEvent) {
        // Only mavenDependencies changes of a module context are handled here; other ContextEvent
        // changes are ignored.
        if (contextEvent.getChanges().isChanged("mavenDependencies")) {
            updateMavenDependencies(contextEvent);
        }
    }

    @Subscribe
    public void onRefreshIdeEvent(WorkMarker event) {
        // An IDE refresh request triggers a clean build and regeneration of IDE files.
        ideIntegration.cleanBuildAndGenerateIdeFiles();
    }

    @Subscribe
    public void onProjectEvent(LabelHolder source) {
        WidgetSetDescriptor descriptorUpdater = new WidgetSetDescriptor(this);
        // The event label is used as the name of a widget set to inherit in the widget-set
        // descriptor.
        descriptorUpdater.addInheritedWidgetSet(source.getLabel());
    }

    /**
     * Syncs a module's dependency block in build.gradle with the module's current dependency set:
     * entries that were in the previous set but not in the current one are removed, then new
     * entries are appended, and the file is written once.
     */
    private void updateMavenDependencies(ContextEvent contextEvent) {
        Set<Dependency> prevDeps = contextEvent.getChanges().getPrevValue("mavenDependencies");
        Module context = contextEvent.getContext();

        Set<Dependency> currentDeps = context.getMavenDependencies();
        Set<Dependency> removedDeps = new HashSet<>();
        for (Dependency dep : prevDeps) {
            if (!currentDeps.contains(dep)) {
                removedDeps.add(dep);
            }
        }

        StringBuilder buildGradle = new StringBuilder(FileUtils2.readFile(project.getProjectPaths().getBuildGradle()));

        if (!removedDeps.isEmpty()) {
            // The module's config block is named after the module plus "Module", for example "web"
            // gives "webModule".
            AstNode root = scriptParser.parseGroovy(buildGradle.toString(), "build.gradle", Language.GROOVY);
            String contextModuleConfiguration = context.getName() + "Module";
            AstNode moduleConfigBlock = GradleUtils.findBlock(root, contextModuleConfiguration);
            List<AstNode> dependenciesStatements = GradleUtils.childStatements(moduleConfigBlock);

            // Deleting from last to first keeps the spans of earlier statements valid, because
            // each deletion only shifts text after it.
            for (int i = dependenciesStatements.size() - 1; i >= 0; i--) {
                AstNode rootNode = dependenciesStatements.get(i);

                if (matchesDependency(rootNode, removedDeps, buildGradle)) {
                    TextRange statementSpan = rootNode.getSpan(buildGradle);
                    int lineStartIndex = statementSpan.getStart();
                    while (Character.isWhitespace(buildGradle.charAt(lineStartIndex - 1))) lineStartIndex--;

                    buildGradle.delete(lineStartIndex, statementSpan.getEnd());
                }
            }
        }

        // LinkedHashSet keeps the iteration order of the current set, so added lines appear in
        // that order.
        Set<Dependency> addedDeps = new LinkedHashSet<>();
        for (Dependency dep : currentDeps) {
            if (!prevDeps.contains(dep)) {
                addedDeps.add(dep);
            }
        }

        if (!addedDeps.isEmpty()) {
            // The text is parsed again because removals above changed offsets.
            AstNode root = scriptParser.parseGroovy(buildGradle.toString(), "build.gradle", Language.GROOVY);
            AstNode contextModuleConfigBlock = GradleUtils.findBlock(root, context.getName() + "Module");

            AstNode dependenciesBlock = GradleUtils.findParentBlock(contextModuleConfigBlock);
            // With no dependencies block, a new "dependencies { ... }" block is inserted at the
            // start of the line of the first type-28 child of the first type-50 node under the
            // module block's parent; each entry is written with the Dependency's string form.
            if (dependenciesBlock == AstNode.notFound) {
                AstNode contextNode = contextModuleConfigBlock.getParent();
                AstNode methodBody = contextNode.findFirst(NodePredicates.ofType(50));

                AstNode moduleClosure = methodBody.findChild(NodePredicates.ofType(28));
                if (moduleClosure != AstNode.notFound) {
                    TextRange moduleClosureSpan = moduleClosure.getSpan(buildGradle);
                    int index = GroovyAstUtils.findLineStartIndex(buildGradle, moduleClosureSpan.getStart());

                    StringBuilder dependenciesBlockBuilder = new StringBuilder();
                    dependenciesBlockBuilder.append("\n    dependencies {");
                    for (Dependency addedDep : addedDeps) {
                        dependenciesBlockBuilder.append("\n        ").append(addedDep);
                    }
                    dependenciesBlockBuilder.append("\n    }\n");

                    buildGradle.insert(index, dependenciesBlockBuilder);
                }
            } else {
                AstNode depsClosure = dependenciesBlock.findFirst(
                        NodePredicates.ofType(50));

                List<AstNode> depStats = depsClosure.findChildren(NodePredicates.ofType(28));
                int index;
                // In an empty block, the scan starts at the block's span and moves to the first
                // whitespace or '}', so for "{}" the text goes before '}' and for "{\n}" it goes
                // right after '{'.
                if (depStats.isEmpty()) {
                    TextRange sourceRange = depsClosure.getSpan(buildGradle);
                    index = sourceRange.getStart();
                    char ch = buildGradle.charAt(index);
                    while (!Character.isWhitespace(ch) && ch != '}') ch = buildGradle.charAt(++index);
                } else {
                    // Otherwise the new lines go right after the last existing statement.
                    AstNode lastDep = depStats.get(depStats.size() - 1);
                    index = lastDep.getSpan(buildGradle).getEnd();
                }

                StringBuilder depDeclarationBuilder = new StringBuilder();
                for (Dependency dep: addedDeps) {
                    depDeclarationBuilder.append("\n        ").append(dep);
                }

                buildGradle.insert(index, depDeclarationBuilder);
            }
        }

        fileManager.writeFile(project.getProjectPaths().getBuildGradle(), buildGradle.toString());
    }

    /**
     * True when the statement's configuration name and dependency text equal the configuration and
     * group-artifact-version of any entry in the set. For example, a "compile" statement whose
     * type-88 node text is "g:a:1.0" matches a dependency with configuration compile and that
     * coordinate.
     */
    private boolean matchesDependency(AstNode rootNode, Set<Dependency> dependencies,
                                      StringBuilder buildGradle) {
        String configurationName = rootNode.getFirstChild().getText();
        // The dependency value is read from a fixed nesting depth below the statement's last
        // child; if it is missing, the statement cannot match.
        AstNode dependency = rootNode.getLastChild().getFirstChild().getFirstChild();
        if (dependency == AstNode.notFound) {
            return false;
        }

        String gav;

        // A type-88 node is compared by its text; a type-27 node is compared by its full source
        // text, and only for fileTree or files calls; every other kind never matches.
        if (dependency.getType() == 88) {
            gav = dependency.getText();
        } else if (dependency.getType() == 27) {
            AstNode firstChild = dependency.getFirstChild();

            String methodName = firstChild.getText();
            // For a type-90 first child, the method name sits two levels deeper.
            if (firstChild.getType() == 90) {
                methodName = firstChild.getFirstChild().getFirstChild().getText();
            }

            if (!Objects.equals(methodName, "fileTree")
                    && !Objects.equals(methodName, "files")) {
                return false;
            }

            TextRange span = dependency.getSpan(buildGradle);
            gav = buildGradle.substring(span.getStart(), span.getEnd());
        } else {
            return false;
        }

        for (Dependency dep : dependencies) {
            if (Objects.equals(dep.getConfiguration(), configurationName)
                    && Objects.equals(dep.getGroupArtifactVersion(), gav)) {
                return true;
            }
        }

        return false;
    }

    private void setWebAppUrl() {
        // Builds the app URL from the Tomcat port and module prefix; for example port 8080 and
        // prefix app give a value ending in ":8080/app". It is set in core, web, portal and
        // desktop properties.
        String webAppUrl = "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix();
        setAppProperty("cuba.webAppUrl", webAppUrl,
                new AppPropertyScope[]{AppPropertyScope.CORE,
                        AppPropertyScope.WEB, AppPropertyScope.PORTAL, AppPropertyScope.DESKTOP});
    }

    private void setRestApiUrl() {
        // Same pattern with "-portal/api" appended, for example ":8080/app-portal/api".
        String restApiUrl = "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix()
                + "-portal/api";
        setAppProperty("cuba.restApiUrl", restApiUrl,
                new AppPropertyScope[]{AppPropertyScope.CORE,
                        AppPropertyScope.WEB, AppPropertyScope.PORTAL, AppPropertyScope.DESKTOP});
    }

    /**
     * Re-derives everything named after the module prefix: web context names, URLs, web.xml config
     * paths, artifact names in the component descriptor, and hot-deploy mappings.
     */
    private void updateModulePrefix(String prevModulePrefix) {
        // update webContextName property in app.properties
        String prefix = project.getModulePrefix();

        String webContextCoreProp = "cuba.webContextName";

        // Core uses "<prefix>-core" and web uses the bare prefix; portal gets "<prefix>-portal"
        // only when the project has a portal.
        appPropertyStore.set(AppPropertyScope.CORE, webContextCoreProp, prefix + "-" + "core", null);
        appPropertyStore.set(AppPropertyScope.WEB, webContextCoreProp, prefix, null);

        if (project.isPortal()) {
            appPropertyStore.set(AppPropertyScope.PORTAL, webContextCoreProp, prefix + "-" + "portal", null);
        }

        setConnectionUrlList();
        setRestApiUrl();
        setWebAppUrl();

        // Each module's web.xml replaces the old prefix in its local properties path with its own
        // context name.
        updateAppPropertiesConfig(coreModuleConfig, prevModulePrefix, prefix + "-" + "core");
        updateAppPropertiesConfig(webModuleConfig, prevModulePrefix, prefix);
        updateAppPropertiesConfig(portalModuleConfig, prevModulePrefix, prefix + "-" + "portal");

        updateAppComponentDescriptor(prevModulePrefix);

        List<String> mappingList = project.getSettingValues("hotDeployMapping");
        if (!mappingList.isEmpty()) {
            List<String> updated = new ArrayList<>();
            for (String mapping : mappingList) {
                // Each mapping is "source:target"; only two-part mappings are kept and rewritten,
                // while the rest are not carried into the new list.
                String[] mm = mapping.split(":");
                if (mm.length == 2) {
                    // Matches "conf\<old prefix>" followed by '-', '|', '\', whitespace or the
                    // end. With old prefix app and new prefix shop, "conf\app-core" becomes
                    // "conf\shop-core", while "conf\apple" is not changed.
                    Pattern p = Pattern.compile("conf" + "\\\\(" + prevModulePrefix + ")([-|\\\\|\\s]|$)");
                    Matcher matcher = p.matcher(mm[1]);
                    updated.add(mm[0] + ":" + matcher.replaceAll("conf" +"\\\\" + project.getModulePrefix() + "$2"));
                }
            }

            // All mappings are replaced with the rewritten list at user scope, and the project is
            // saved so they persist.
            project.getSettings().removeAll("hotDeployMapping");

            for (String m: updated) {
                project.getSettings().put("hotDeployMapping", new SettingValue(m, SettingScope.USER));
            }

            settingsSaver.saveProject(project);
        }
    }

    /**
     * Renames artifact names in the app component descriptor, if it exists.
     */
    private void updateAppComponentDescriptor(String prevModulePrefix) {
        Path descriptorPath = project.getProjectPaths().getAppComponentDescriptorPath();
        if (!Files.exists(descriptorPath)) {
            return;
        }

        Document descriptor = XmlUtils.parseXmlFile(descriptorPath);
        XmlUtils.walkVisit(descriptor.getDocumentElement(), (el, attr) -> {
            if (!Objects.equals("artifact", el.getTagName()))
                return;

            if (Objects.equals("name", attr.getName())) {
                String value = attr.getValue();
                // Only name attributes of artifact elements starting with "<old prefix>-" change;
                // with old prefix app and new prefix shop, "app-core" becomes "shop-core".
                if (!StringUtils.startsWith(value, prevModulePrefix + "-")) {
                    return;
                }
                String suffix = value.substring(prevModulePrefix.length());
                attr.setValue(project.getModulePrefix() + suffix);
            }
        });

        fileManager.writeFile(descriptorPath, XmlUtils.documentToString(descriptor, project));
    }

    /**
     * Writes the same value to each listed scope.
     */
    private void setAppProperty(String propertyName, String propertyValue,
                                AppPropertyScope[] scopes) {
        for (AppPropertyScope scope: scopes) {
            appPropertyStore.set(scope, propertyName, propertyValue, null);
        }
    }

    /**
     * Points web, portal and desktop at the core context, which is "<prefix>-core" on the Tomcat
     * port; core is not given this property.
     */
    private void setConnectionUrlList() {
        String connectionUrlListProp = "cuba.connectionUrlList";
        String connectionUrlList = "http://localhost:" + project.getTomcatPort() + "/"
                + project.getModulePrefix() + "-core";
        setAppProperty(connectionUrlListProp, connectionUrlList,
                new AppPropertyScope[]{AppPropertyScope.WEB, AppPropertyScope.PORTAL, AppPropertyScope.DESKTOP});

        // The desktop webstart template also passes the connection list as a launch argument, so
        // that argument is kept in sync.
        Path jnlpTemplatePath = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (Files.exists(jnlpTemplatePath)) {
            Document jnlpDoc = XmlUtils.parseXmlFile(jnlpTemplatePath);
            boolean changed = false;
            Element jnlp = jnlpDoc.getDocumentElement();
            String appMainClass = project.getRootPackage() + ".desktop.App";
            // Only application-desc elements whose main-class is the root package plus
            // ".desktop.App" are edited, and within each only the first matching argument is
            // changed.
            for (Element appDesc : DomUtil.getChildren(jnlp, "application-desc")) {
                String appClass = appDesc.getAttribute("main-class");
                if (appMainClass.equals(appClass)) {
                    for (Element argument : DomUtil.getChildren(appDesc, "argument")) {
                        String text = DomUtil.getText(argument);
                        if (text != null && text.trim().startsWith("cuba.connectionUrlList=")) {
                            DomUtil.setText(argument, "cuba.connectionUrlList=" + connectionUrlList);
                            changed = true;
                            break;
                        }
                    }
                }
            }

            // The template is rewritten only when an argument was changed.
            if (changed) {
                fileManager.writeFile(jnlpTemplatePath, XmlUtils.documentToString(jnlpDoc, project));
            }
        }
    }

    /**
     * Rewrites the appPropertiesConfig context-param in a module's web.xml so its local properties
     * path uses the new context name.
     */
    private void updateAppPropertiesConfig(ModuleAppProperties config, String prevModulePrefix, String modulePrefix) {
        Path confXml = config.getWebXmlPath();

        if (!Files.exists(confXml)) {
            return;
        }

        Document webXml = XmlUtils.parseXmlFile(confXml);
        XPathWrapper xpathWrapper = new XPathWrapper(
                "/:web-app/:context-param[:param-name='appPropertiesConfig']/:param-value");
        // web.xml elements sit in the Java EE namespace, so the XPath uses a bound default prefix
        // to match them.
        xpathWrapper.bindDefaultNamespace("http://java.sun.com/xml/ns/javaee");
        Element appPropertiesConfigNode = xpathWrapper.evaluateAsElement(webXml);

        String appPropertiesConfigVal = DomUtil.getText(appPropertiesConfigNode);
        // A web.xml without that param, or with no text in it, is left untouched.
        if (appPropertiesConfigVal == null) {
            return;
        }

        Pattern pattern = StudioPatterns.localPropertiesPattern(prevModulePrefix);
        Matcher m = pattern.matcher(appPropertiesConfigVal);

        // Every match of the old-prefix pattern becomes "conf/<context
        // name>/local.app.properties", for example "conf/shop-core/local.app.properties" for core.
        String newAppPropertiesConfigVal = m.replaceAll("conf/" + modulePrefix + "/local.app.properties");

        DomUtil.setText(appPropertiesConfigNode, newAppPropertiesConfigVal);
        fileManager.writeFile(confXml, XmlUtils.documentToString(webXml, project));
    }

    /**
     * Full regeneration: both Gradle scripts are rewritten from templates, Tomcat's deployed
     * output is removed, and a clean runs so nothing built with the old layout stays.
     */
    public void regenerateProjectFiles() {
        recreateSettingsGradle();
        recreateBuildGradle();

        cleanTomcatDirectories();
        gradleRunner.runTasksInProject(true, "clean");
    }

    private void cleanTomcatDirectories() {
        // The sentinel "<unknown>" marks a project without a Tomcat path, so there is nothing to
        // clear.
        if ("<unknown>".equals(project.getTomcatPath())) {
            return; // do not need remove webapps and 'shared' dirs when tomcat path is unknown
        }

        try {
            // remove all from 'shared'
            Path tomcatPath = Paths.get(project.getTomcatPath());
            Path sharersPath = tomcatPath.resolve("shared");
            fileManager.deleteTree(sharersPath);

            // remove all from webapps
            Path webapspath = tomcatPath.resolve("webapps");
            fileManager.deleteTree(webapspath);
        } catch (IOException e) {
            // An IOException is reported as an ErrorEvent rather than thrown, so a failed delete
            // does not stop the clean or the regeneration steps.
            eventBus.post(new ErrorEvent(this, new WrappedException(e), true, true, true));
        }
    }

    /**
     * Replaces the project name node in settings.gradle with the new name in single quotes.
     */
    private void updateSettingsGradle(String projectName) {
        logger.debug("Updating settings.gradle");

        Path settingsGradle = project.getProjectPaths().getSettingsGradle();
        String content = FileUtils2.readFile(settingsGradle);

        AstNode block = GradleUtils.findProjectNameNode(content, scriptParser);
        if (block != null) {
            TextRange span = block.getSpan(content);

            StringBuilder sb = new StringBuilder(content);
            sb.replace(span.getStart(), span.getEnd(), "'" + projectName + "'");
            fileManager.writeFile(settingsGradle, sb.toString());
        } else {
            logger.warn("Unable to parse project name from settings.gradle");
            // A missing name node is fatal to the settings update; onSettingsEvent's catch reports
            // it.
            throw new UnsupportedOperationException();
        }
    }

    protected void recreateSettingsGradle() {
        progressLog.writeInfo("Recreating settings.gradle");
        Map<String, Object> params = new ProjectTemplateParams(project, configContext, templateEngine).getParameters();
        // The template overwrites settings.gradle completely, so manual edits are lost.
        templateEngine.writeResource("pm/newProject/settings.gradle", project.getProjectPaths().getSettingsGradle(), params);
    }

    protected void recreateBuildGradle() {
        progressLog.writeInfo("Recreating build.gradle");
        Map<String, Object> params = new ProjectTemplateParams(project, configContext, templateEngine).getParameters();
        // Tells the template whether extra.gradle exists in the project root, so it is referenced
        // only when present.
        params.put("includeExtraGradle", Files.exists(Paths.get(project.getPath(), "extra.gradle")));
        templateEngine.writeResource("pm/newProject/build.gradle", project.getProjectPaths().getBuildGradle(), params);

        // The template write replaces the whole file, so theme, cloud and WAR sections are applied
        // again afterwards if the project uses them.
        if (themeManager.themeExists("havana")
                || themeManager.themeExists("halo")
                || themeManager.hasScssThemeSources()) {
            themeManager.updateBuildGradle();
        }

        if (project.isCloud()) {
            jelasticSupport.applyJelasticSettings(project.getJelastic());
        }

        if (project.isBuildWar()) {
            warBuildSupport.updateBuildWar(project.getWarBuild());
        }
    }

    /**
     * Patches the existing build.gradle for every non-structural setting change. The file is read
     * once, edited in a StringBuilder by each matching handler in a fixed order, and written only
     * if its text changed; Gradle tasks run afterwards.
     */
    private void updateBuildGradle(BeanChangeTracker changes) {
        if (changes.isChanged("baseProjectsGroup")
                || changes.isChanged("tomcatPath")
                || changes.isChanged("mainDbProperties")
                || changes.isChanged("ideIdea")
                || changes.isChanged("ideEclipse")
                || changes.isChanged("vcs")
                || changes.isChanged("copyright")
                || changes.isChanged("mavenLocal")
                || changes.isChanged("classComment")
                || changes.isChanged("tomcatPort")
                || changes.isChanged("tomcatShutdownPort")
                || changes.isChanged("tomcatDebugPort")
                || changes.isChanged("debugWidgetset")
                || changes.isChanged("tomcatAjpPort")
                || changes.isChanged("groovySupport")
                || changes.isChanged("widgetSetStyle")
                || changes.isChanged("baseProjects")
                ) {
            String originalText = FileUtils2.readFile(project.getProjectPaths().getBuildGradle());
            StringBuilder newText = new StringBuilder();
            // A group change must be applied first, because it produces the base text by replacing
            // version strings in the original text.
            if (changes.isChanged("baseProjectsGroup")) {
                String content = buildBaseProjectsGroupVersions(changes, originalText);
                newText.append(content);
            } else
                // save current version of build.gradle file content
                newText.append(originalText);

            if (changes.isChanged("baseProjects")) {
                updateBaseProjectsInBuild(changes, newText);
                // The premium repository is synced only on platforms above 6.0, after the
                // classpath edits.
                if (VersionUtils.isPlatformAboveSix0(project.getBaseProjectsGroup())) {
                    applyPremiumRepository(newText);
                }
            }

            if (changes.isChanged("tomcatPath")) {
                updateTomcatPath(changes, newText);
            }
            if (changes.isChanged("copyright")) {
                updateCopyright(changes, newText);
            }
            if (changes.isChanged("classComment")) {
                updateClassComment(changes, newText);
            }
            if (changes.isChanged("tomcatPort")) {
                updateWebPort(project.getTomcatPort(), newText);
            }
            if (changes.isChanged("tomcatShutdownPort")) {
                updateTomcatShutdownPort(project.getTomcatShutdownPort(), newText);
            }
            if (changes.isChanged("tomcatAjpPort")) {
                updateTomcatAjpPort(project.getTomcatAjpPort(), newText);
            }
            if (changes.isChanged("tomcatDebugPort")) {
                String prevDebugPort = changes.getPrevValue("tomcatDebugPort");
                updateSocketPort(project.getTomcatDebugPort(), prevDebugPort, newText);
            }
            if (changes.isChanged("mavenLocal")) {
                updateMavenLocal(changes, newText);
            }
            if (changes.isChanged("mainDbProperties")) {
                updateDbTaskProperties(newText);
                // DB task properties, driver declarations, DB dependencies and the in-process HSQL
                // setting are all updated for a main DB change.
                updateMainDbProperties(changes, newText);
                dataStoreSupport.updateDbDependencies(newText);
                jelasticSupport.updateHsqlInProcess(project.getJelastic(), newText);
            }
            if (changes.isChanged("debugWidgetset")) {
                updateDebugWidgetset(newText);
            }
            if (changes.isChanged("groovySupport")) {
                updateGroovySupport(newText, project.isGroovySupport());
            }
            if (changes.isChanged("ideIdea")) {
                updateIdeSupport(newText, "idea", changes.getPrevValue("ideIdea"), changes.getCurrValue("ideIdea"));
            }
            if (changes.isChanged("ideEclipse")) {
                updateIdeSupport(newText, "eclipse", changes.getPrevValue("ideEclipse"), changes.getCurrValue("ideEclipse"));
            }
            if (changes.isChanged("vcs")) {
                updateVcs(changes, newText);
            }
            if (changes.isChanged("widgetSetStyle")) {
                Object prevValue = changes.getPrevValue("widgetSetStyle");
                // The style edit is skipped only when there was no previous value and the new one
                // is OBF; in any other case the style is written and a clean is run.
                if (prevValue != null || changes.getCurrValue("widgetSetStyle") != OutputStyle.OBF) {
                    updateWidgetSetStyle(changes, newText);
                    gradleRunner.runTasksInProject(true, "clean");
                }
            }

            // Comparing with the original text avoids rewriting an unchanged file.
            if (!originalText.equals(newText.toString())) {
                fileManager.writeFile(project.getProjectPaths().getBuildGradle(), newText.toString());
            }

            if (changes.isChanged("baseProjects")
                    || changes.isChanged("baseProjectsGroup")) {
                // Clean and Tomcat cleanup run after the write, so they see the new script.
                gradleRunner.runTasksInProject(true, "clean");
                cleanTomcatDirectories();
            }

            if (changes.isChanged("tomcatPort")
                    || changes.isChanged("tomcatShutdownPort")
                    || changes.isChanged("tomcatDebugPort")
                    || changes.isChanged("tomcatAjpPort")) {
                // Port changes need a fresh Tomcat setup, done by dropping and setting it up
                // again.
                gradleRunner.runTasksInProject(true, "dropTomcat", "setupTomcat");
            }
        }
    }

    /**
     * Reconfigures web.xml, the App class palette and charts widget-set inheritance, but only when
     * a base project named "charts" was added or removed.
     */
    private void updateProjectCharts(BeanChangeTracker changes) {
        List<BaseProject> prevList = changes.getPrevValue("baseProjects");
        List<BaseProject> currentList = changes.getCurrValue("baseProjects");

        boolean oldCharts = false;
        boolean newCharts = false;

        for (BaseProject bp : prevList) {
            if ("charts".equals(bp.getName())) {
                oldCharts = true;
                break;
            }
        }

        for (BaseProject bp : currentList) {
            if ("charts".equals(bp.getName())) {
                newCharts = true;
                break;
            }
        }

        if (oldCharts != newCharts) {
            WebConfigurator webConfigurator = new WebConfigurator(this);
            webConfigurator.configureWebXml();

            ChartPaletteInjector paletteInjector = new ChartPaletteInjector(this);
            paletteInjector.updateAppJava(newCharts);

            WidgetSetDescriptor widgetSetInjector = new WidgetSetDescriptor(this);
            widgetSetInjector.setChartsInherited(newCharts);
        }
    }

    /**
     * Registers added base projects and unregisters removed ones in the module configs.
     */
    private void updateBaseProjects(BeanChangeTracker changes) {
        List<BaseProject> addedProjects = collectBaseProjectChanges(changes, true);
        if (!addedProjects.isEmpty()) {
            updateModuleRegistrations(addedProjects, true);
        }

        List<BaseProject> removedProjects = collectBaseProjectChanges(changes, false);
        if (!removedProjects.isEmpty()) {
            updateModuleRegistrations(removedProjects, false);
        }
    }

    /**
     * Adds classpath lines for added base projects, then removes lines for removed ones; the
     * removal reparses the text, so the insertion before it cannot break its spans.
     */
    private void updateBaseProjectsInBuild(BeanChangeTracker changes, StringBuilder buildGradle) {
        List<BaseProject> addedProjects = collectBaseProjectChanges(changes, true);
        if (!addedProjects.isEmpty()) {
            insertClasspathDependencies(addedProjects, buildGradle);
        }

        List<BaseProject> removedProjects = collectBaseProjectChanges(changes, false);
        if (!removedProjects.isEmpty()) {
            removeClasspathDependencies(removedProjects, buildGradle);
        }
    }

    /**
     * Set difference by equals; with previous [A, B] and current [B, C], added gives [C] and
     * removed gives [A]. Returns an empty list when baseProjects did not change.
     */
    private List<BaseProject> collectBaseProjectChanges(BeanChangeTracker changes, boolean added) {
        List<BaseProject> listToAdd = new ArrayList<>();
        if (changes.isChanged("baseProjects")) {
            List<BaseProject> prevList = changes.getPrevValue("baseProjects");
            List<BaseProject> currentList = changes.getCurrValue("baseProjects");
            if (added) {
                listToAdd.addAll(currentList);
                listToAdd.removeAll(prevList);
            } else {
                listToAdd.addAll(prevList);
                listToAdd.removeAll(currentList);
            }
        }
        return listToAdd;
    }

    /**
     * Appends a classpath line for each base project's global-module GAV after the end of the
     * parent of the last top-level statement; a base project without a global module fails the
     * check.
     */
    public void insertClasspathDependencies(List<BaseProject> baseProjects, StringBuilder buildGradle) {
        List<AstNode> statements = GradleUtils.topLevelStatements(scriptParser.parseGroovy(buildGradle.toString(),
                "build.gradle", Language.GROOVY));
        AstNode lastStatement = statements.get(statements.size() - 1);
        int index = lastStatement.getParent().getSpan(buildGradle).getEnd();

        StringBuilder sb = new StringBuilder();
        for (BaseProject baseProject : baseProjects) {
            GlobalModule globalModule = baseProject.findModule(GlobalModule.class);
            Checks.checkNotNull(globalModule, "Global module of " + baseProject + " is null");
            sb.append("\n        ")
                    .append("classpath \"")
                    .append(globalModule.getGAV())
                    .append("\"");
        }
        buildGradle.insert(index, sb);
    }

    /**
     * Web and core always get the change; portal and cloud only when enabled. Desktop default
     * components and widget sets are refreshed only when those features are on.
     */
    public void updateModuleRegistrations(List<BaseProject> baseProjects, boolean add) {
        updateAppComponents(webModuleConfig, baseProjects, add);
        updateAppComponents(coreModuleConfig, baseProjects, add);
        if (project.isPortal()) {
            updateAppComponents(portalModuleConfig, baseProjects, add);
        }
        if (project.isCloud()) {
            updateAppComponents(cloudModuleConfig, baseProjects, add);
        }
        if (project.isDesktopClient() && !baseProjects.isEmpty()) {
            updateDefaultAppComponents();
        }
        if (project.isWebToolkit()) {
            updateWidgetSets(baseProjects, add);
        }
    }

    private void updateWidgetSets(List<BaseProject> baseProjects, boolean add) {
        for (BaseProject baseProject : baseProjects) {
            // Base projects without a web widget-set value are skipped.
            String name = baseProject.findEnum(Platform.WEB, "cuba.web.widgetSet");
            if (StringUtils.isBlank(name)) {
                continue;
            }
            if (add)
                new WidgetSetDescriptor(this).addInheritedWidgetSet(name);
            else
                new WidgetSetDescriptor(this).removeInheritedWidgetSet(name);

        }
    }

    /**
     * Returns the desktop App source named by the webstart template, or null when there is no
     * template or no matching source file exists.
     */
    @Nullable
    public Path findWebstartAppPath() {
        Path jnlpTemplate = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (!Files.exists(jnlpTemplate)) {
            return null;
        }
        Document jnlpDoc = XmlUtils.parseXmlFile(jnlpTemplate);
        Element documentElement = jnlpDoc.getDocumentElement();
        List<Element> appDescList = DomUtil.getChildren(documentElement, "application-desc");

        Path appPath = null;
        for (Element appDesc : appDescList) {
            String appClass = appDesc.getAttribute("main-class");

            // Only main classes ending in "App" count; the loop stops at the first one whose
            // source file exists.
            if (!appClass.endsWith("App")) {
                continue;
            }

            DesktopModule desktopModule = project.getModule(DesktopModule.class);
            appPath = desktopModule.findSourceFile(appClass).getPath();

            if (Files.exists(appPath)) break;
        }

        return (appPath == null || !Files.exists(appPath)) ? null : appPath;
    }

    /**
     * Rewrites getDefaultAppComponents() in the desktop App class to return the artifact groups of
     * all current base projects, space-separated.
     */
    private void updateDefaultAppComponents() {
        Path appPath = findWebstartAppPath();
        if (appPath == null)
            return;

        String appSource = FileUtils2.readFile(appPath);

        // Uses the full current list, not only the changed projects, and a LinkedHashSet drops
        // duplicate groups while keeping order.
        Set<String> appComponents = project.getBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        String widgetSetStr = Joiner.on(' ').join(appComponents);

        // Replaces the method body up to its first closing brace; with groups a.b and c.d the body
        // becomes return "a.b c.d";.
        String newAppSource = appSource.replaceFirst(
                "\\b(String\\s+?getDefaultAppComponents\\s*?\\(\\s*?\\)\\s*\\{)[\\s\\S]*?(})",
                "$1\n        return \"" + widgetSetStr + "\";\n    $2");

        // The file is written only when the replacement changed the source.
        if (!Objects.equals(appSource, newAppSource)) {
            fileManager.writeFile(appPath, newAppSource);
        }
    }

    /**
     * Edits the space-separated appComponents property of one module config, adding or removing
     * the artifact groups of the given base projects.
     */
    private void updateAppComponents(ModuleAppProperties components, List<BaseProject> baseProjects, boolean add) {
        String name = "appComponents";
        String s = components.getProperty(name);
        List<String> appComponents = new ArrayList<>();
        if (StringUtils.isNotBlank(s)) {
            // Splitting on single whitespace characters and dropping empty parts turns "a  b" into
            // [a, b].
            List<String> namespaces = Splitter.on(Pattern.compile("\\s"))
                    .omitEmptyStrings()
                    .splitToList(s);
            appComponents.addAll(namespaces);
        }

        List<String> namespaces = baseProjects.stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toList());

        // removeAll drops every occurrence; for example "a b" with b removed becomes "a", and
        // removing all entries leaves an empty string.
        if (add)
            appComponents.addAll(namespaces);
        else
            appComponents.removeAll(namespaces);
        String widgetSetStr = Joiner.on(' ').join(appComponents);
        components.setProperty(name, widgetSetStr);
    }

    /**
     * Removes build-script lines whose string value is contained in the GAV of a removed base
     * project's global module.
     */
    private void removeClasspathDependencies(List<BaseProject> baseProjects, StringBuilder buildGradle) {
        List<AstNode> statements = GradleUtils.topLevelStatements(scriptParser.parseGroovy(buildGradle.toString(),
                "build.gradle", Language.GROOVY));
        // remove in reverse order to prevent corruption of source span info
        for (int i = statements.size() - 1; i >= 0; i--) {
            AstNode statement = statements.get(i);
            // The compared value is the string of the type-33 child of the statement's parent.
            String gav = GradleUtils.stringValueOf(statement.getParent().findChild(NodePredicates.ofType(33)));
            for (BaseProject baseProject : baseProjects) {
                GlobalModule globalModule = baseProject.findModule(GlobalModule.class);
                if (globalModule != null && globalModule.getGAV().contains(gav)) {
                    // The deleted range is the statement's ancestor two levels up, together with
                    // its leading whitespace; the inner loop stops at the first match, so a line
                    // is deleted only once.
                    TextRange statementSpan = statement.getAncestor(2).getSpan(buildGradle);

                    // remove leading whitespaces
                    int lineStartIndex = statementSpan.getStart();
                    while (Character.isWhitespace(buildGradle.charAt(lineStartIndex - 1))) lineStartIndex--;

                    buildGradle.delete(lineStartIndex, statementSpan.getEnd());

                    break;
                }
            }
        }
    }

    private List<String> collectGavs(List<BaseProject> baseProjects) {
        List<String> gavs = new ArrayList<>();
        for (BaseProject baseProject : baseProjects) {
            GlobalModule globalModule = baseProject.findModule(GlobalModule.class);
            gavs.add(globalModule.getGAV());
        }
        return gavs;
    }

    /**
     * Sets the style argument of the buildWidgetSet call in the web toolkit block.
     */
    private void updateWidgetSetStyle(BeanChangeTracker changes, StringBuilder buildGradle) {
        OutputStyle widgetSetStyle = changes.getCurrValue("widgetSetStyle");

        AstNode root = scriptParser.parseGroovy(buildGradle.toString(), "build.gradle", Language.GROOVY);
        AstNode webToolkitBlock = GradleUtils.findBlock(root, "webToolkitModule");
        AstNode buildWidgetSet = GradleUtils.findCallNode(webToolkitBlock.getParent(), "buildWidgetSet");
        // Without a buildWidgetSet call nothing changes; with one but no style argument, a style
        // line is inserted after the widgetSetClass node, which must then exist.
        if (buildWidgetSet != null) {
            AstNode style = GradleUtils.findNamedNode(buildWidgetSet, "style");
            if (style != null) {
                TextRange span = style.getSpan(buildGradle);
                buildGradle.replace(span.getStart(), span.getEnd(), "'" + widgetSetStyle.toString() + "'");
            } else {
                AstNode widgetSetClass = GradleUtils.findNamedNode(root, "widgetSetClass");
                if (widgetSetClass == null) {
                    throw new IllegalStateException("widgetSetClass node not found in build.gradle");
                }
                buildGradle.insert(widgetSetClass.getSpan(buildGradle).getEnd(),
                        "\n        style = \'" + widgetSetStyle.toString() + "\'");
            }
        }
    }

    /**
     * Adds or removes a configure block that applies the groovy plugin to the global module list.
     */
    private void updateGroovySupport(StringBuilder buildGradle, boolean groovySupport) {

        AstNode root = scriptParser.parseGroovy(buildGradle.toString(), "build.gradle", Language.GROOVY);
        AstNode configuration = GradleUtils.findGroovyConfigureNode(root);
        if (groovySupport) {
            // The block is inserted at the start of the globalModule block's line, so it comes
            // first; if the project already has a groovy configure node, nothing is added and a
            // warning is logged.
            if (configuration == null) {
                AstNode globalModule = GradleUtils.findBlock(root, "globalModule");
                if (globalModule != AstNode.notFound) {
                    buildGradle.insert(GroovyAstUtils.findLineStartIndex(buildGradle, globalModule.getSpan(buildGradle).getStart()),
                            "configure([" + getGlobalModuleList() + "]) {\n" +
                                    "    apply(plugin: \'groovy\')\n" +
                                    "\n" +
                                    "    sourceSets {\n" +
                                    "        main { groovy { srcDirs = [\"src\"] } }\n" +
                                    "        test { groovy { srcDirs = [\"test\"] } }\n" +
                                    "    }\n" +
                                    "}\n\n");
                }
            } else {
                String msg = "Support groovy isn't include. build.gradle already contains configure module with 'groovy' plugin. " +
                        "build.gradle position: " + configuration.getSpan(buildGradle).getStart();
                eventBus.post(new LogMessage("WARN", msg));
                logger.warn(msg);
            }
        } else {
            if (configuration != null) {
                TextRange span = configuration.getSpan(buildGradle);
                // Only a block shaped exactly like the generated one is deleted; a block with
                // other content is kept and a warning is posted.
                if (isGroovyConfigurationOnly(configuration)) {
                    int lineStartIndex = span.getStart();
                    while (lineStartIndex > 0 && Character.isWhitespace(buildGradle.charAt(lineStartIndex - 1))) {
                        lineStartIndex--;
                    }
                    buildGradle.delete(lineStartIndex, span.getEnd());
                } else {
                   String msg = "Support groovy isn't removed. build.gradle position: " + span.getStart();
                   eventBus.post(new LogMessage("WARN", msg));
                   logger.warn(msg);
                }
            }
        }
    }

    /**
     * True only when the body has exactly 3 children, 2 of them type-28 statements, whose first
     * type-87 names are "apply" and then "sourceSets", which is the shape generated by
     * updateGroovySupport.
     */
    private boolean isGroovyConfigurationOnly(AstNode groovyConfigure) {
        AstNode body = groovyConfigure.findChild(NodePredicates.ofType(50));
        if (body.getChildren().size() != 3) {
            return false;
        }
        List<AstNode> statements = body.findChildren(NodePredicates.ofType(28));
        if (statements.size() != 2) {
            return false;
        }
        AstNode applyNode = statements.get(0);
        String apply = applyNode.findFirst(NodePredicates.ofType(87)).getText();
        if (!"apply".equals(apply)) {
            return false;
        }
        AstNode sourceSetNode = statements.get(1);
        String sourceSet = sourceSetNode.findFirst(NodePredicates.ofType(87)).getText();
        return "sourceSets".equals(sourceSet);
    }

    /**
     * With desktop and portal enabled this returns "globalModule, coreModule, guiModule,
     * webModule, desktopModule, portalModule".
     */
    private String getGlobalModuleList() {
        StringBuilder sb = new StringBuilder("globalModule, coreModule, guiModule, webModule");
        if (project.isDesktopClient()) {
            sb.append(", ").append("desktopModule");
        }
        if (project.isPortal()) {
            sb.append(", ").append("portalModule");
        }
        return sb.toString();
    }

    /**
     * Deletes the given statements with their leading whitespace in one pass over the original
     * spans; the statements must be in ascending text order.
     */
    private void removeNodes(StringBuilder buildGradle, List<AstNode> statementsToDelete) {
        List<TextRange> toDelete = new ArrayList<>(statementsToDelete.size());
        int shift = 0;
        for (AstNode statement : statementsToDelete) {
            TextRange textRange = statement.getSpan(buildGradle);

            // remove leading whitespaces
            int lineStartIndex = textRange.getStart();
            while (lineStartIndex > 0 && Character.isWhitespace(buildGradle.charAt(lineStartIndex - 1)))
                lineStartIndex--;
            int lineEndIndex = textRange.getEnd();

            // Each range is shifted left by the total length already deleted; ranges [10,20) and
            // [30,40) become deletions of [10,20) and then [20,30).
            toDelete.add(new TextRange(lineStartIndex - shift, lineEndIndex - shift));
            shift += lineEndIndex - lineStartIndex;
        }
        for (TextRange range : toDelete) {
            buildGradle.delete(range.getStart(), range.getEnd());
        }
    }

    /**
     * A port change also changes the derived URLs and cuba.webPort in core, web and portal, before
     * the port is written into build.gradle.
     */
    private void updateWebPort(String tomcatPort, StringBuilder buildGradle) {
        setConnectionUrlList();
        setRestApiUrl();
        setWebAppUrl();

        setAppProperty("cuba.webPort", project.getTomcatPort(),
                new AppPropertyScope[]{AppPropertyScope.CORE, AppPropertyScope.WEB, AppPropertyScope.PORTAL});

        // Which writer applies depends on the platform version, see createPlatformUpdater.
        PropertyWriter updater = createPlatformUpdater();
        updater.setTomcatPort(buildGradle, tomcatPort);
    }

    /**
     * Moves the debug socket line from the previous port to the new one, then lets the writer set
     * the debug port property.
     */
    private void updateSocketPort(String tomcatDebugPort, String prevDebugPort, StringBuilder buildGradle) {
        if (StringUtils.isNotBlank(prevDebugPort)) {
            // With previous 8787 and new 5005, socket(server: 'localhost', port: '8787') becomes
            // port '5005'; only the first match is replaced.
            String regex = "(socket\\s*?\\(server:\\s*?'localhost',\\s*?port:\\s*?')" + prevDebugPort + "('\\))";
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(buildGradle);
            if (m.find()) {
                String updated = m.replaceFirst("$1" + tomcatDebugPort + "$2");
                buildGradle.replace(0, buildGradle.length(), updated);
            } else {
                logger.warn("Update build.gradle was interrupted. Pattern '" + m.pattern().pattern() + "' not found");
            }
        }

        PropertyWriter updater = createPlatformUpdater();
        updater.setTomcatDebugPort(buildGradle, tomcatDebugPort);
    }

    private void updateTomcatShutdownPort(String tomcatShutdownPort, StringBuilder buildGradle) {
        PropertyWriter updater = createPlatformUpdater();
        updater.setTomcatShutdownPort(buildGradle, tomcatShutdownPort);
    }

    private void updateTomcatAjpPort(String tomcatAjpPort, StringBuilder buildGradle) {
        PropertyWriter updater = createPlatformUpdater();
        updater.setTomcatAjpPort(buildGradle, tomcatAjpPort);
    }

    /**
     * A null vcs is passed to the writer as a null id.
     */
    private void updateVcs(BeanChangeTracker changes, StringBuilder buildGradle) {
        Vcs vcs = changes.getCurrValue("vcs");
        String vcsId = vcs != null ? vcs.id : null;
        PropertyWriter updater = createPlatformUpdater();
        updater.setVcs(buildGradle, vcsId);
    }

    /**
     * Applies or removes the IDE plugin for "idea" or "eclipse"; the call returns early when the
     * value did not change.
     */
    private void updateIdeSupport(StringBuilder buildGradle, String ide, Boolean prevValue, Boolean currentValue) {
        if (Objects.equals(prevValue, currentValue)) {
            return;
        }

        AstNode root = scriptParser.parseGroovy(buildGradle.toString(), "build.gradle", Language.GROOVY);
        List<AstNode> nodes = GradleUtils.findApplyNodes(root, ide);

        if (!currentValue) {
            removeNodes(buildGradle, nodes);

            // Turning eclipse off also removes the first java plugin node found, searched in the
            // reparsed text because removeNodes changed offsets.
            if (ide.equals("eclipse")) {
                // Also remove java plugin
                AstNode javaPlugin = GradleUtils.findPluginNode(
                        scriptParser.parseGroovy(buildGradle.toString(), "build.gradle", Language.GROOVY),
                        "java");

                if (javaPlugin != null) {
                    TextRange javaPluginRange = javaPlugin.getSpan(buildGradle);
                    int lineStartIndex = javaPluginRange.getStart();
                    while (lineStartIndex > 0 && Character.isWhitespace(buildGradle.charAt(lineStartIndex - 1))) lineStartIndex--;
                    buildGradle.delete(lineStartIndex, javaPluginRange.getEnd());
                }
            }

        } else {
            // Turning the IDE on inserts its apply line before each cuba plugin apply node, but
            // only when no apply node for that IDE exists yet.
            if (nodes.isEmpty()) {
                // Add apply plugin nodes
                List<AstNode> cubaPlugins = GradleUtils.findApplyNodes(root, "cuba");

                int shift = 0;
                String idePluginSnippet = "apply(plugin: '" + ide + "')\n";

                Map<Integer, String> snippetsToInsert = new LinkedHashMap<>();

                for (AstNode cubaPlugin : cubaPlugins) {
                    TextRange range = cubaPlugin.getSpan(buildGradle);
                    // Each earlier insertion pushes later text forward by its length; with nodes
                    // at 100 and 200 and a 24-character snippet, the inserts go at 100 and 224.
                    int insertIndex = range.getStart() + shift;

                    String snippet = idePluginSnippet;
                    if (needsJavaPlugin(ide, root, cubaPlugin))
                        snippet += "apply(plugin: 'java')\n";

                    snippetsToInsert.put(insertIndex, snippet);

                    shift += snippet.length();
                }

                // The map keeps insertion order, so inserts run front to back, which the shifted
                // offsets assume.
                for (Map.Entry<Integer, String> entry: snippetsToInsert.entrySet()) {
                    buildGradle.insert(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Java is added only at a node whose parent has type 0, for eclipse, and when no java plugin
     * exists anywhere in the script.
     */
    private boolean needsJavaPlugin(String ide, AstNode root, AstNode cubaPlugin) {
        boolean isGlobalModule = cubaPlugin.getParent().getType() == 0;

        boolean isEclipse = ide.equals("eclipse");
        return isGlobalModule && isEclipse && GradleUtils.findPluginNode(root, "java") == null;
    }

    /**
     * Swaps the driver variable and its jdbc and testRuntime uses from the previous DB type to the
     * new one by regex; nothing changes if the type is the same.
     */
    private void updateMainDbProperties(BeanChangeTracker changes, StringBuilder buildGradle) {
        DbProperties prevVal = changes.getPrevValue("mainDbProperties");
        DbProperties currentVal = changes.getCurrValue("mainDbProperties");
        if (prevVal.getType() == currentVal.getType()) {
            return;
        }

        String originText = buildGradle.toString();

        String driverDeclaration;
        String jdbcDeclaration;
        String testRuntimeDeclaration;

        // Patterns for the old type; for example HSQL matches "def hsql = '...'", "jdbc(hsql)" and
        // "testRuntime(hsql)". Oracle and MySQL match the whole rest of the def line.
        switch (prevVal.getType()) {
            case HSQL:
                driverDeclaration = "def\\s+hsql\\s*=\\s*'.*?'";
                jdbcDeclaration = "jdbc\\s*?\\(\\s*?hsql\\s*?\\)";
                testRuntimeDeclaration = "testRuntime\\s*?\\(\\s*?hsql\\s*?\\)";
                break;
            case POSTGRES:
                driverDeclaration = "def\\s+postgres\\s*=\\s*'.*?'";
                jdbcDeclaration = "jdbc\\s*?\\(\\s*?postgres\\s*?\\)";
                testRuntimeDeclaration = "testRuntime\\s*?\\(\\s*?postgres\\s*?\\)";
                break;
            case MSSQL:
            case MSSQL_2012:
                driverDeclaration = "def\\s+mssql\\s*=\\s*'.*?'";
                jdbcDeclaration = "jdbc\\s*?\\(\\s*?mssql\\s*?\\)";
                testRuntimeDeclaration = "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)";
                break;
            case ORACLE:
                driverDeclaration = "def\\s+oracle\\s*=.+";
                jdbcDeclaration = "jdbc\\s*?\\(\\s*?oracle\\s*?\\)";
                testRuntimeDeclaration = "testRuntime\\s*?\\(\\s*?oracle\\s*?\\)";
                break;
            case MYSQL:
                driverDeclaration = "def\\s+mysql\\s*=.+";
                jdbcDeclaration = "jdbc\\s*?\\(\\s*?mysql\\s*?\\)";
                testRuntimeDeclaration = "testRuntime\\s*?\\(\\s*?mysql\\s*?\\)";
                break;
            default:
                throw new IllegalArgumentException("Unsupported database type: " + prevVal.getType());
        }

        String tomcatDirReference;
        // Newer platforms reference the Tomcat dir as cuba.tomcat.dir, older ones as tomcatDir;
        // this is used only for the Oracle template.
        if (VersionUtils.isPlatformAboveFive999(project.getBaseProjectsGroup())) {
            tomcatDirReference = "cuba.tomcat.dir";
        } else {
            tomcatDirReference = "tomcatDir";
        }

        String url = DbProperties.defaultConnectionUrl(currentVal.getType(), project);

        String driverTemplate;
        String jdbcTemplate;
        String testRuntimeTemplate;

        switch (currentVal.getType()) {
            case HSQL:
                driverTemplate = "def hsql = '" + url + "'";
                jdbcTemplate = "jdbc(hsql)";
                testRuntimeTemplate = "testRuntime(hsql)";
                break;
            case POSTGRES:
                driverTemplate = "def postgres = '" + url + "'";
                jdbcTemplate = "jdbc(postgres)";
                testRuntimeTemplate = "testRuntime(postgres)";
                break;
            case MSSQL:
            case MSSQL_2012:
                driverTemplate = "def mssql = '" + url + "'";
                jdbcTemplate = "jdbc(mssql)";
                testRuntimeTemplate = "testRuntime(mssql)";
                break;
            case ORACLE:
                // "\\$" stays a literal dollar in replaceAll, so the result reads
                // files("$cuba.tomcat.dir/lib/ojdbc6.jar") on newer platforms.
                driverTemplate = "def oracle = files(\"\\$" + tomcatDirReference + "/lib/ojdbc6.jar\")";
                jdbcTemplate = "jdbc(oracle)";
                testRuntimeTemplate = "testRuntime(oracle)";
                break;
            case MYSQL:
                driverTemplate = "def mysql = '" + url + "'";
                jdbcTemplate = "jdbc(mysql)";
                testRuntimeTemplate = "testRuntime(mysql)";
                break;
            default:
                throw new IllegalArgumentException("Unsupported database type: " + currentVal.getType());
        }

        // Each pattern replaces every match; switching from HSQL to POSTGRES turns "jdbc(hsql)"
        // into "jdbc(postgres)" everywhere in the script.
        String updated = originText.replaceAll(driverDeclaration, driverTemplate)
                .replaceAll(jdbcDeclaration, jdbcTemplate)
                .replaceAll(testRuntimeDeclaration, testRuntimeTemplate);
        buildGradle.replace(0, buildGradle.length(), updated);
    }

    /**
     * Replaces every occurrence of the old group version with the new one anywhere in the text,
     * then does the same for each Gradle plugin found in both groups with the same name and
     * artifact group; for example 6.1 becomes 6.2.
     */
    private String buildBaseProjectsGroupVersions(BeanChangeTracker changes, String originalText) {
        ProjectGroup prevGroup = changes.getPrevValue("baseProjectsGroup");
        ProjectGroup currentGroup = changes.getCurrValue("baseProjectsGroup");
        // update new group version
        originalText = originalText.replace(prevGroup.getVersion(), currentGroup.getVersion());
        // update gradle plugins versions
        for (ArtifactCoordinates prevPlugin : prevGroup.getGradlePlugins()) {
            for (ArtifactCoordinates currentPlugin : currentGroup.getGradlePlugins()) {
                if (prevPlugin.getName().equals(currentPlugin.getName())
                        && prevPlugin.getArtifactGroup().equals(currentPlugin.getArtifactGroup())) {
                    originalText = originalText.replace(prevPlugin.getVersion(), currentPlugin.getVersion());
                }
            }
        }
        return originalText;
    }

    private void updateClassComment(BeanChangeTracker changes, StringBuilder buildGradle) {
        String classComment = changes.getCurrValue("classComment");
        PropertyWriter updater = createPlatformUpdater();
        updater.setClassComment(buildGradle, classComment);
    }

    /**
     * Places "debug" or "web" between the two captured groups of the web toolkit pattern,
     * depending on isDebugWidgetset; the text is unchanged when the pattern does not match.
     */
    private void updateDebugWidgetset(StringBuilder buildGradle) {
        Pattern pattern = StudioPatterns.webToolkitPattern(null);
        Matcher m = pattern.matcher(buildGradle);
        if (m.find()) {
            String suffix = project.isDebugWidgetset() ? "debug" : "web";
            String updated = m.replaceAll("$1" + suffix + "$2");
            buildGradle.replace(0, buildGradle.length(), updated);
        }
    }

    /**
     * Adds mavenLocal() at the start of the repositories node's line, or removes the existing node
     * with its leading whitespace, to match the setting.
     */
    private void updateMavenLocal(BeanChangeTracker changes, StringBuilder buildGradle) {
        boolean mavenLocal = changes.getCurrValue("mavenLocal");
        AstNode root = scriptParser.parseGroovy(buildGradle.toString(), "build.gradle", Language.GROOVY);
        AstNode mavenLocalNode = GradleUtils.findMavenRepoNode(root);
        if (mavenLocal && mavenLocalNode == AstNode.notFound) {
            AstNode repositories = GradleUtils.findRepositoriesNode(root);
            // Adding needs a repositories node, so its absence is an error.
            if (repositories == AstNode.notFound) {
                throw new IllegalStateException("Maven node not found in build.gradle");
            }
            buildGradle.insert(GroovyAstUtils.findLineStartIndex(buildGradle, repositories.getSpan(buildGradle).getStart()),
                    "        mavenLocal()\n");
        } else if (!mavenLocal && mavenLocalNode != AstNode.notFound) {
            TextRange span = mavenLocalNode.getSpan(buildGradle);
            int lineStartIndex = span.getStart();
            while (lineStartIndex > 0 && Character.isWhitespace(buildGradle.charAt(lineStartIndex - 1))) lineStartIndex--;
            buildGradle.delete(lineStartIndex, span.getEnd());
        }
    }

    private void updateCopyright(BeanChangeTracker changes, StringBuilder buildGradle) {
        String copyright = changes.getCurrValue("copyright");
        PropertyWriter updater = createPlatformUpdater();
        updater.setCopyright(buildGradle, copyright);
    }

    /**
     * A Tomcat directory inside the project is written relative to the project root; with project
     * /work/p and Tomcat /work/p/deploy/tomcat, newer platforms get
     * "$project.rootDir/deploy/tomcat".
     */
    private void updateTomcatPath(BeanChangeTracker changes, StringBuilder buildGradle) {
        String tomcatPath = changes.getCurrValue("tomcatPath");
        Path projectPath = Paths.get(project.getPath());
        Path tomcatPathObj = Paths.get(tomcatPath);
        if (tomcatPathObj.startsWith(projectPath)) {
            String rootDir;
            if (VersionUtils.isPlatformAboveFive999(project.getBaseProjectsGroup())) {
                rootDir = "$project.rootDir/";
            } else {
                rootDir = "$rootDir/";
            }
            Path relative = projectPath.relativize(tomcatPathObj);
            tomcatPath = rootDir + FileUtils2.toPathString(relative);
        }
        PropertyWriter updater = createPlatformUpdater();
        updater.setTomcatDir(buildGradle, tomcatPath);
    }

    /**
     * Writes the main DB settings into both the createDb and updateDb tasks; blank version or
     * connection params remove those properties, and Oracle system credentials go only into
     * createDb and are removed for other types.
     */
    private void updateDbTaskProperties(StringBuilder buildGradle) {
        replaceTaskProperty(buildGradle, "createDb", "host", project.getMainDbProperties().getHost());
        replaceTaskProperty(buildGradle, "updateDb", "host", project.getMainDbProperties().getHost());

        replaceTaskProperty(buildGradle, "createDb", "dbName", project.getMainDbProperties().getDatabaseName());
        replaceTaskProperty(buildGradle, "updateDb", "dbName", project.getMainDbProperties().getDatabaseName());

        replaceTaskProperty(buildGradle, "createDb", "dbms", project.getMainDbProperties().getType().getId());
        replaceTaskProperty(buildGradle, "updateDb", "dbms", project.getMainDbProperties().getType().getId());

        String dbmsVersion = project.getMainDbProperties().getType().getDbmsVersion();
        if (StringUtils.isNotBlank(dbmsVersion)) {
            replaceTaskProperty(buildGradle, "createDb", "dbmsVersion", dbmsVersion);
            replaceTaskProperty(buildGradle, "updateDb", "dbmsVersion", dbmsVersion);
        } else {
            removeTaskProperty(buildGradle, "createDb", "dbmsVersion");
            removeTaskProperty(buildGradle, "updateDb", "dbmsVersion");
        }

        String connectionParams = project.getMainDbProperties().getConnectionParams();
        if (!Strings.isNullOrEmpty(connectionParams)) {
            replaceTaskProperty(buildGradle, "createDb", "connectionParams", connectionParams);
            replaceTaskProperty(buildGradle, "updateDb", "connectionParams", connectionParams);
        } else {
            removeTaskProperty(buildGradle, "createDb", "connectionParams");
            removeTaskProperty(buildGradle, "updateDb", "connectionParams");
        }

        replaceTaskProperty(buildGradle, "createDb", "dbUser", project.getMainDbProperties().getUser());
        replaceTaskProperty(buildGradle, "updateDb", "dbUser", project.getMainDbProperties().getUser());

        replaceTaskProperty(buildGradle, "createDb", "dbPassword", project.getMainDbProperties().getPassword());
        replaceTaskProperty(buildGradle, "updateDb", "dbPassword", project.getMainDbProperties().getPassword());

        if (project.getMainDbProperties().getType() == DbType.ORACLE) {
            replaceTaskProperty(buildGradle, "createDb", "oracleSystemUser", project.getMainDbProperties().getOracleSystemUser());
            replaceTaskProperty(buildGradle, "createDb", "oracleSystemPassword", project.getMainDbProperties().getOracleSystemPassword());
        } else {
            removeTaskProperty(buildGradle, "createDb", "oracleSystemUser");
            removeTaskProperty(buildGradle, "createDb", "oracleSystemPassword");
        }
    }

    /**
     * Replaces an existing property value with the quoted value, or inserts the property when the
     * task has none; each call parses the current text again, so earlier edits are taken into
     * account.
     */
    private void replaceTaskProperty(StringBuilder buildGradle, String task, String property,
                                     String value) {
        AstNode node = findTaskProperty(buildGradle, task, property);
        if (node != null) {
            TextRange span = node.getSpan(buildGradle);
            buildGradle.replace(span.getStart(), span.getEnd(), "'" + value + "'");
        } else {
            // insert
            insertTaskProperty(buildGradle, task, property, value);
        }
    }

    private void removeTaskProperty(StringBuilder buildGradle, String task, String property) {
        AstNode node = findTaskProperty(buildGradle, task, property);
        if (node != null) {
            // Only a grandparent of type 28 is deleted, together with its leading whitespace;
            // other shapes are left as they are.
            AstNode statement = node.getParent().getParent();
            if (statement.getType() == 28) {
                TextRange textRange = statement.getSpan(buildGradle);
                int lineStartIndex = textRange.getStart();
                while (lineStartIndex > 0 && Character.isWhitespace(buildGradle.charAt(lineStartIndex - 1))) lineStartIndex--;
                buildGradle.delete(lineStartIndex, textRange.getEnd());
            }
        }
    }

    public AstNode findTaskProperty(StringBuilder buildGradle, String taskName, String propertyName) {
        return GradleUtils.findTaskPropertyNode(scriptParser, buildGradle.toString(), taskName, propertyName);
    }

    public void insertTaskProperty(StringBuilder buildGradle, String taskName, String propertyName, String propertyValue) {
        AstNode taskNode = GradleUtils.findTaskNode(scriptParser, buildGradle.toString(), taskName);
        if (taskNode == null)
            return;
        // Inserts one character after the task node's start, on a new indented line, for example
        // "\n        dbUser = 'sa'"; a missing task leaves the text unchanged.
        int insertionIndex = taskNode.getSpan(buildGradle).getStart() + 1;
        String propertyDeclaration = "\n        " + propertyName + " = '" + propertyValue + "'";
        buildGradle.insert(insertionIndex, propertyDeclaration);
    }

    /**
     * Syncs the main data source, the commented additional data sources and the data-store
     * resources in Tomcat's context.xml, then writes the root element back.
     */
    private void updateTomcatContextXml(BeanChangeTracker changes) {
        Path contextXmlPath = project.getProjectPaths().getTomcatContextXml();
        if (contextXmlPath == null) {
            logger.warn("Tomcat's context.xml not found");
            return;
        }

        Document contextXml = XmlUtils.parseXmlFile(contextXmlPath);
        Element contextName = contextXml.getDocumentElement();

        Element mainDataSource = null;
        for (Element resource : DomUtil.getChildren(contextName, "Resource")) {
            String name = resource.getAttribute("name");
            if ("jdbc/CubaDS".equals(name)) {
                mainDataSource = resource;
                break;
            }
        }

        // A missing jdbc/CubaDS resource is created by handle(); an existing one keeps its pool
        // attributes and gets new connection values.
        handle(contextName, mainDataSource, "jdbc/CubaDS", project.getMainDbProperties());

        updateAdditionalDataSources(contextName);

        if (changes.isChanged("dataStores")) {
            dataStoreSupport.updateStoreResources(contextName, changes.getPrevValue("dataStores"), this);
        }

        String contextXmlText = XmlUtils.elementToString(contextName, project);

        fileManager.writeFile(contextXmlPath, contextXmlText);
    }

    /**
     * Creates the Resource when it is missing, with pool sizes whose attribute names depend on the
     * platform (maxTotal and maxWaitMillis on newer ones, maxActive and maxWait on older), then
     * sets driver, URL and credentials.
     */
    @Override
    public void handle(Element contextName, Element dataSource, String jndi,
                       DbProperties dbProperties) {
        boolean newTomcatDsFormat = VersionUtils.isPlatformAboveFive999(project.getBaseProjectsGroup());

        if (dataSource == null) {
            dataSource = DomUtil.appendChild(contextName, "Resource");
            dataSource.setAttribute("name", jndi);
            dataSource.setAttribute("type", "javax.sql.DataSource");
            dataSource.setAttribute(newTomcatDsFormat ? "maxTotal" : "maxActive", "20");
            dataSource.setAttribute("maxIdle", "2");
            dataSource.setAttribute(newTomcatDsFormat ? "maxWaitMillis" : "maxWait", "5000");
        }

        DbType type = dbProperties.getType();
        dataSource.setAttribute("driverClassName", type.getDriver());
        dataSource.setAttribute("url", dbProperties.getUrl());
        dataSource.setAttribute("username", dbProperties.getUser());
        dataSource.setAttribute("password", dbProperties.getPassword());

        // On newer platforms MSSQL types get "select 1" as validation query and every other type
        // has it removed.
        if (newTomcatDsFormat) {
            if (type == DbType.MSSQL || type == DbType.MSSQL_2012) {
                dataSource.setAttribute("validationQuery", "select 1");
            } else {
                dataSource.removeAttribute("validationQuery");
            }
        }
    }

    /**
     * Additional databases are kept in context.xml as comments holding Resource markup, not as
     * live elements; old ones are removed first and then rebuilt from getAdditionalDb().
     */
    private void updateAdditionalDataSources(Element contextName) {
        NodeList childNodes = contextName.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.COMMENT_NODE) {
                Comment comment = (Comment) node;
                String commentData = comment.getData();
                if (StringUtils.isBlank(commentData))
                    continue;

                if (commentData.trim().startsWith("<Resource")) {
                    contextName.removeChild(comment);
                    // getChildNodes returns a live list, so removing a node shifts the following
                    // nodes down and the index must step back.
                    i--;
                }
            }
        }

        boolean newTomcatDsFormat = VersionUtils.isPlatformAboveFive999(project.getBaseProjectsGroup());
        for (DbProperties moreDb : project.getAdditionalDb()) {
            // Each element is built in its own new document only to be serialized; just its text
            // is added to the context.
            Element dataSource = DomUtil.newDocument("Resource");
            dataSource.setAttribute("name", "jdbc/CubaDS");
            dataSource.setAttribute("type", "javax.sql.DataSource");
            dataSource.setAttribute(newTomcatDsFormat ? "maxTotal" : "maxActive", "20");
            dataSource.setAttribute("maxIdle", "2");
            dataSource.setAttribute(newTomcatDsFormat ? "maxWaitMillis" : "maxWait", "5000");
            dataSource.setAttribute("driverClassName", moreDb.getType().getDriver());
            dataSource.setAttribute("url", moreDb.getUrl());
            dataSource.setAttribute("username", moreDb.getUser());
            dataSource.setAttribute("password", moreDb.getPassword());

            if (newTomcatDsFormat) {
                if (moreDb.getType() == DbType.MSSQL || moreDb.getType() == DbType.MSSQL_2012) {
                    dataSource.setAttribute("validationQuery", "select 1");
                }
            }

            String nodeStr = XmlUtils.elementToString(dataSource, project);
            // Trailing whitespace from serialization is trimmed so the comment ends right after
            // the markup.
            int trailingWsIndex = nodeStr.length();
            while (Character.isWhitespace(nodeStr.charAt(trailingWsIndex - 1))) trailingWsIndex--;
            contextName.appendChild(contextName.getOwnerDocument().createComment(nodeStr.substring(0, trailingWsIndex)));
        }
    }

    /**
     * Touches IDE files only when that IDE is enabled and its files already exist: the
     * project-name .ipr file or the .project file.
     */
    private void updateIdeProjectFiles(boolean vcsChanged) {
        if (project.isIdeIdea()
                && Files.exists(Paths.get(project.getPath(), (project.getName() + ".ipr")))) {
            // IDEA files exists
            if (vcsChanged) {
                ideIntegration.recreateIdeaFiles();
            } else {
                ideIntegration.createIdeaFiles();
            }
        }

        if (project.isIdeEclipse()
                && Files.exists(Paths.get(project.getPath(), ".project"))) {
            // Eclipse files exists
            if (vcsChanged) {
                ideIntegration.recreateEclipseFiles();
            } else {
                ideIntegration.createEclipseFiles();
            }
        }

    }

    /**
     * Newer platforms use CubaPropertyWriter and older ones ExtPropertyWriter; a new writer is
     * made per call, so a change of the base-projects group takes effect at once.
     */
    private PropertyWriter createPlatformUpdater() {
        return VersionUtils.isPlatformAboveFive999(project.getBaseProjectsGroup()) ?
                new CubaPropertyWriter(scriptParser) :
                new ExtPropertyWriter(scriptParser);
    }

}
