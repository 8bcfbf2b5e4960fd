/*
 * Keeps a project's build files and configuration in step with its settings. It subscribes to the
 * project event bus. When a settings change arrives, it rewrites settings.gradle, build.gradle,
 * web.xml parameters, Tomcat's context.xml, application properties, a Spring dispatcher XML, a
 * desktop source file and IDE files. Most build-script edits work the same way: parse the current
 * text into a Node2 tree with ScriptParser, find a node, and splice text into a StringBuilder at
 * that node's TextRange. Each splice shifts later offsets, so helpers either re-parse before each
 * edit or edit from the end of the text backwards. updateBuildGradle passes one StringBuilder
 * through many small editors and writes it once, while prefix changes and some base project
 * changes regenerate both Gradle files from templates instead.
 */
package com.telsaria.studio.backend.baseprojects;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.ProjectSourcesManager;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.GradleTaskRunner;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.datastore.DataStoreSupport;
import com.telsaria.studio.backend.parser.AbstractSourceEditorHelper;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.backend.ast.ScriptParser;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.backend.javaparse.NodeUtils;
import com.telsaria.studio.backend.properties.AppModule;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.ConfigProperties;
import com.telsaria.studio.backend.properties.CoreProperties;
import com.telsaria.studio.backend.properties.DbProperties;
import com.telsaria.studio.backend.properties.GlobalProperties;
import com.telsaria.studio.backend.properties.MetadataSource;
import com.telsaria.studio.backend.settings.HotDeployMapping;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.backend.settings.SettingsStorage;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.EntityPatterns;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.InternalChangeSource;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioContext;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.ErrorNotification;
import com.telsaria.studio.common.events.Marker;
import com.telsaria.studio.common.events.ModelTracked;
import com.telsaria.studio.common.events.Notice;
import com.telsaria.studio.common.events.Placeholder;
import com.telsaria.studio.common.events.TextBox;
import com.telsaria.studio.common.events.TokenStub;
import com.telsaria.studio.common.exceptions.WrappedException;
import com.telsaria.studio.common.model.ConfigArtifact;
import com.telsaria.studio.common.model.DatabaseConnection2;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.ModuleModel;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.WebstartModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.WarBuildOptions;
import com.telsaria.studio.common.model.OutputMode;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.AppDeploymentSettings;
import com.telsaria.studio.common.model.VcsSettings;
import com.telsaria.studio.common.model.baseprojects.BaseProject;
import com.telsaria.studio.common.model.module.GlobalModule2;
import com.telsaria.studio.common.model.baseprojects.GradlePlugin;
import com.telsaria.studio.common.model.baseprojects.ModuleKind;
import com.telsaria.studio.common.model.module.ProjectGroup;
import com.telsaria.studio.common.model.jelastic.JelasticSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Responsible for updating project build.gradle file and related.
 */
public class ProjectConfigUpdater implements ProjectChangeHandler {

    /**
     * Project whose settings, files and modules every update reads; several helpers also write
     * back to it, such as hot deploy settings, presentation credentials and the webstart base
     * path.
     */
    protected Project project;
    protected ProjectEventBus eventBus;
    protected ScriptParser scriptParser;
    protected ProjectRefresher projectRefresher;
    protected ManagedFileOperations fileWriter;
    protected TemplateEngine templateRenderer;
    protected ProjectSourcesManager baseProjectsRegistry;
    protected GradleTaskRunner gradleTaskRunner;
    protected ErrorNotifier progressReporter;
    protected StudioContext notifier;
    protected IdeSupport ideSupport;
    protected VersionChecker versionChecker;
    protected JavaSourceEditor scriptBuilder;
    protected WebToolkitSupport webToolkitSupport;
    protected CloudSupport cloudSupport;
    protected WarBuilder warBuildSupport;
    protected UberJarBuilder uberJarSupport;
    private DataStoreSupport dataStoreSupport;
    private SettingsStorage settingsStorage;

    protected MetadataSource appProperties;
    protected CoreProperties coreProperties;
    protected AppProperties webProperties;
    protected GlobalProperties portalProperties;
    private DbProperties dbProperties;

    Logger logger = LoggerFactory.getLogger(getClass());
    private ProjectSession serverSupport;

    /**
     * Groovy snippet for a premium Maven repository that needs credentials; addPremiumRepository
     * renders it through TemplateEngine, filling in the URL and the two Gradle property names. In
     * the built script, username and password come from those root-project properties when
     * defined, else from environment variables.
     */
    public static final String premiumRepositoryTemplate =
            "\n        maven {\n" +
            "            url '${Studio_PREMIUM_REPOSITORY_URL}'\n" +
            "            credentials {\n" +
            "                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ?" +
            " rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n" +
            "                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ?" +
            " rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n" +
            "            }\n" +
            "        }";

    /**
     * Gradle jar block that adds the client-side UI sources under the given path to a jar;
     * updateWebToolkit fills its single %s with project.getRootPath(), and insertModuleProperty
     * places the result after the web module's dependencies block.
     */
    public static String widgetSetJarTemplate = "\n\n    jar {\n" +
            "        with copySpec {\n" +
            "            from sourceSets.main.allJava\n" +
            "            include \"%s/web/toolkit/ui/client/**\"\n" +
            "        }\n" +
            "    }\n";

    /**
     * Shared template model; each use calls setProject first so the generated parameters reflect
     * the current project state.
     */
    private ProjectTemplateModel templateContext;

    public ProjectConfigUpdater(Project project, ProjectEventBus eventBus, ScriptParser scriptParser,
                                ProjectRefresher projectRefresher, ManagedFileOperations fileWriter,
                                CloudSupport cloudSupport, TemplateEngine templateRenderer,
                                ProjectSourcesManager baseProjectsRegistry, GradleTaskRunner gradleTaskRunner,
                                ErrorNotifier progressReporter, StudioContext notifier, IdeSupport ideSupport,
                                VersionChecker versionChecker, JavaSourceEditor scriptBuilder,
                                WebToolkitSupport webToolkitSupport, SettingsStorage settingsStorage,
                                MetadataSource appProperties, CoreProperties coreProperties, AppProperties webProperties,
                                GlobalProperties portalProperties, ProjectSession serverSupport, DataStoreSupport dataStoreSupport,
                                DbProperties dbProperties, WarBuilder warBuildSupport, UberJarBuilder uberJarSupport,
                                ProjectTemplateModel templateContext) {
        // The constructor only stores collaborators; no event reaches this object until register
        // has run.
        this.project = project;
        this.eventBus = eventBus;
        this.scriptParser = scriptParser;
        this.projectRefresher = projectRefresher;
        this.fileWriter = fileWriter;
        this.templateRenderer = templateRenderer;
        this.baseProjectsRegistry = baseProjectsRegistry;
        this.gradleTaskRunner = gradleTaskRunner;
        this.progressReporter = progressReporter;
        this.notifier = notifier;
        this.ideSupport = ideSupport;
        this.versionChecker = versionChecker;
        this.scriptBuilder = scriptBuilder;
        this.coreProperties = coreProperties;
        this.webProperties = webProperties;
        this.portalProperties = portalProperties;
        this.serverSupport = serverSupport;
        this.cloudSupport = cloudSupport;
        this.webToolkitSupport = webToolkitSupport;
        this.settingsStorage = settingsStorage;
        this.dbProperties = dbProperties;
        this.dataStoreSupport = dataStoreSupport;
        this.warBuildSupport = warBuildSupport;
        this.uberJarSupport = uberJarSupport;
        this.templateContext = templateContext;
        this.appProperties = appProperties;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    /**
     * Pairs with register so that a disposed updater stops receiving events and rewriting files.
     */
    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    /**
     * Central handler for project settings edits. It checks which keys the ChangeSet marks as
     * changed and runs the matching updaters in a fixed order: settings.gradle first, then a base
     * project reload, UI module toggles, then either full regeneration or incremental build.gradle
     * edits, deployment tasks, data sources, dependencies and the module prefix, and finally the
     * project refresh and IDE files. Any Throwable is caught and posted as an ErrorNotification,
     * so a failing step skips the steps after it without reaching the bus.
     */
    @Subscribe
    public void onSettingsChanged(AnnotatedTracked event) {
        // Changes whose source is an InternalChangeSource are skipped entirely.
        if (event.getSource() instanceof InternalChangeSource) {
            return;
        }
        try {
            // Set by name, module toggle and root package changes; the single project refresh runs
            // near the end, after all files are rewritten.
            boolean refreshNeeded = false;
            ChangeSet changes = event.getChanges();

            // settings.gradle is edited before build.gradle, so module includes and module
            // definitions change together.
            if (changes.isChanged("name") || changes.isChanged("webThemes") || changes.isChanged("desktopClient") || changes.isChanged("portal") ||
                    changes.isChanged("webToolkit") || changes.isChanged("polymerClient")) {
                updateSettingsGradle(changes);
                refreshNeeded = true;
            }
            if (changes.isChanged("rootPackage")) {
                refreshNeeded = true;
            }
            // The registry reload happens before build.gradle is touched. A repository change
            // counts here only when the base group uses a snapshot version.
            if (changes.isChanged("baseProjects") || changes.isChanged("baseProjectsGroup") || isSnapshotRepositoryChanged(changes)) {
                baseProjectsRegistry.reload(true);
            }

            if (changes.isChanged("webToolkit")) {
                // Enabling adds the module, generates its files and points the web widget set
                // property at AppWidgetSet under the root package, e.g. root package com.shop
                // gives com.shop.web.toolkit.ui.AppWidgetSet; disabling removes the module and
                // sets the property to null.
                if (project.isWebToolkit()) {
                    webToolkitSupport.enable(project);
                    new WebToolkitUpdater(this).update();
                    webProperties.setProperty("cuba.web.widgetSet", project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet", null);
                } else {
                    webToolkitSupport.disable(project, "web-toolkit");
                    webProperties.setProperty("cuba.web.widgetSet", null, null);
                }
            }

            if (changes.isChanged("polymerClient")) {
                if (project.isPolymerClient()) {
                    // Enabling the polymer client also hands the metadata properties to the
                    // toolkit support and posts a TokenStub event.
                    webToolkitSupport.enable(project, appProperties);
                    eventBus.post(new TokenStub());
                } else {
                    webToolkitSupport.disable(project, "polymer-client");
                }
            }

            // App component support in the base group decides how a base project change is
            // handled. Without support the Gradle files are regenerated; with support the build
            // script and property files are edited in place.
            final boolean appComponentsSupported = BaseProjectUtils.supportsAppComponents(project.getBaseProjectsGroup());
            // && binds tighter than ||, so this reads as (baseProjects changed and no app
            // component support) or modulePrefix changed; a prefix change therefore always
            // regenerates, since the prefix appears throughout both Gradle files.
            if (changes.isChanged("baseProjects") && !appComponentsSupported || changes.isChanged("modulePrefix")) {
                recreateProjectFiles();
            } else {
                updateBuildGradle(changes);
            }

            if (changes.isChanged("jelastic")) {
                // New values are cast to the settings type of their key; each key is expected to
                // carry that type in the ChangeSet.
                JelasticSettings cloud = (JelasticSettings) changes.getNewValue("jelastic");
                cloudSupport.updateCloud(cloud);
            }

            if (changes.isChanged("warBuild")) {
                WarBuildOptions warBuildOptions = (WarBuildOptions) changes.getNewValue("warBuild");
                warBuildSupport.updateWarTask(warBuildOptions);
            }

            if (changes.isChanged("uberJar")) {
                AppDeploymentSettings uberJarSettings = (AppDeploymentSettings) changes.getNewValue("uberJar");
                uberJarSupport.updateUberJarTask(uberJarSettings);
            }

            // context.xml is rebuilt when either the main database or the data stores change. The
            // data store files are updated only for data store changes, and the second argument
            // tells them whether the main database stayed the same.
            if (changes.isChanged("mainDbProperties") || changes.isChanged("dataStores")) {
                updateTomcatContextXml(changes);
                if (changes.isChanged("dataStores")) {
                    dataStoreSupport.updateDataStores((List) changes.getOldValue("dataStores"), !changes.isChanged("mainDbProperties"));
                }
            }

            // Charts and widget set files follow any base project change, while dependency
            // properties are edited only when app components are supported.
            if (changes.isChanged("baseProjects")) {
                updateChartsModule(changes);
                if (appComponentsSupported) {
                    updateDependencies(changes);
                }
            }

            if (changes.isChanged("includeRestForWeb")) {
                updateRestApiComponentScan(changes);
            }

            // Prefix change: properties, web.xml, descriptors and hot deploy mappings are
            // rewritten from the old prefix, and the webstart base path becomes the new prefix
            // plus -webstart, e.g. shop gives shop-webstart. Afterwards IDE modules are reloaded
            // and a Placeholder event is posted.
            if (changes.isChanged("modulePrefix")) {
                String prevPrefix = (String) changes.getOldValue("modulePrefix");
                applyModulePrefix(prevPrefix);

                // Update webstart base path
                WebstartModule webstartModule = project.findModule(WebstartModule.class);
                if (webstartModule != null) {
                    webstartModule.setWebstartBasePath(project.getModulePrefix() + "-webstart");
                }

                ideSupport.reloadIdeModules();

                eventBus.post(new Placeholder());
            }

            if (refreshNeeded) {
                projectRefresher.refreshProject(project);
            }

            // IDE project files are toggled for any of these keys. The argument is whether vcs
            // itself changed: true calls the enable methods, false the disable methods.
            if (changes.isChanged("name") || changes.isChanged("baseProjectsGroup") || isSnapshotRepositoryChanged(changes) ||
                    changes.isChanged("baseProjects") || changes.isChanged("desktopClient") ||
                    changes.isChanged("webToolkit") || changes.isChanged("portal") || changes.isChanged("polymerClient") ||
                    changes.isChanged("vcs") || changes.isChanged("modulePrefix")) {
                toggleIdeProjectFiles(changes.isChanged("vcs"));
            }
        } catch (Throwable e) {
            eventBus.post(new ErrorNotification(this, e));
        }
    }

    /**
     * True only when the repository changed and the base group's version ends in -SNAPSHOT, e.g.
     * 7.0-SNAPSHOT but not 7.0. Callers treat such a change like a base project change: registry
     * reload, clean and IDE file toggling.
     */
    private boolean isSnapshotRepositoryChanged(ChangeSet changes) {
        return changes.isChanged("repository") && StringUtils.endsWith(project.getBaseProjectsGroup().getVersion(), "-SNAPSHOT");
    }

    /**
     * Adds or removes the premium repository depending on whether premium base projects are added.
     *
     * @param buildGradleContent build.gradle file content
     */
    private void updatePremiumRepository(StringBuilder buildGradleContent) {
        // The premium URL is derived from the main repository URL; null means the current
        // repository has no premium counterpart, and the script is left as it is.
        String repoUrl = UrlUtils.getPremiumRepositoryUrl(project.getRepository().getUrl());
        if (repoUrl == null)
            return;

        if (project.isPremiumBaseProjectsAdded()) {
            addPremiumRepository(repoUrl, buildGradleContent);
        } else {
            removePremiumRepository(repoUrl, buildGradleContent);
        }
    }

    /**
     * Adds or removes the component-scan element for the REST API package in the web module's
     * dispatcher Spring XML. The old value of includeRestForWeb decides the direction: true means
     * it was included and is now removed, false means it is added if missing. The file is written
     * only when scanCount shows that an element was actually added or removed.
     */
    private void updateRestApiComponentScan(ChangeSet changes) {
        // The property may list several XML files; after reversing, the last listed one that
        // exists on disk is edited, e.g. with a.xml and b.xml both present, b.xml wins.
        List<String> webConfigs = new ArrayList<>(webProperties.getValues("cuba.dispatcherSpringContextConfig"));
        Collections.reverse(webConfigs);

        Path dispatcherXml = null;
        Document dispatcherDocument = null;

        int scanCount = 0;

        WebModule webModule = project.getModule(WebModule.class);
        for (String propValue : webConfigs) {
            dispatcherXml = webModule.resolveFile(propValue);
            if (Files.exists(dispatcherXml)) {
                dispatcherDocument = XmlUtils.parse(dispatcherXml);
                break;
            }
        }
        // The old value must be a non-null Boolean, since the cast unboxes it.
        boolean include = (boolean) changes.getOldValue("includeRestForWeb");
        // Removing when no dispatcher file was found does nothing, whereas adding without one
        // throws IllegalStateException.
        if (include && dispatcherDocument != null) {
            Element rootTag = dispatcherDocument.getDocumentElement();
            for (Element child : DomUtil.getChildren(rootTag, "component-scan")) {
                if ("com.telsaria.cuba.restapi".equals(child.getAttribute("base-package"))) {
                    rootTag.removeChild(child);
                    scanCount++;
                    break;
                }
            }

        } else if (!include) {
            if (dispatcherDocument == null)
                throw new IllegalStateException("dispatcher spring xml not found in web module");
            Element rootTag = dispatcherDocument.getDocumentElement();
            Element scanTag = null;
            for (Element child : DomUtil.getChildren(rootTag, "component-scan")) {
                if ("com.telsaria.cuba.restapi".equals(child.getAttribute("base-package"))) {
                    scanTag = child;
                    break;
                }
            }
            if (scanTag == null) {
                // The new element is appended as the last child of the root, in the Spring context
                // namespace with a context: prefix.
                Element scanElement = DomUtil.appendChild(rootTag, "http://www.springframework.org/schema/context", "context:component-scan");
                scanElement.setAttribute("base-package", "com.telsaria.cuba.restapi");
                scanCount++;
            }
        }

        // dispatcherXml still holds the path that was parsed, because the search loop breaks right
        // after parsing it.
        if (scanCount != 0) {
            String newContent = XmlUtils.serialize(dispatcherDocument, project);
            FileUtils2.writeText(dispatcherXml, newContent);
        }
    }

    @Subscribe
    public void onMavenDependenciesChanged(ModelTracked event) {
        if (event.getChanges().isChanged("mavenDependencies")) {
            syncMavenDependencies(event);
        }
    }

    @Subscribe
    public void onProjectReloaded(Marker event) {
        ideSupport.refreshIdeProjects();
    }

    @Subscribe
    public void onModuleListChanged(TextBox event) {
        // The event text is passed to WidgetSetUpdater.update, the same call that updateWidgetSets
        // uses with a base project's widget set name.
        new WidgetSetUpdater(this).update(event.getText());
    }

    /**
     * Applies a module's dependency diff to that module's block in build.gradle, named after the
     * model plus Module, e.g. model core gives coreModule. Removed entries are deleted first,
     * using a single parse. The text is then parsed again, because the deletions moved every later
     * offset, and added entries are inserted. The file is written even when neither set changed.
     */
    private void syncMavenDependencies(ModelTracked event) {
        Set<ConfigArtifact> affectedDeps = (Set<ConfigArtifact>) event.getChanges().getOldValue("mavenDependencies");
        ModuleModel model = event.getModel();
        Set<ConfigArtifact> newDeps = model.getMavenDependencies();

        Set<ConfigArtifact> removedDeps = new HashSet<>();
        // Removed set is old minus new, compared with ConfigArtifact equality.
        for (ConfigArtifact d : affectedDeps) {
            if (!newDeps.contains(d))
                removedDeps.add(d);
        }

        StringBuilder sb = new StringBuilder(FileUtils2.readText(project.getFiles().getBuildGradle()));

        if (!removedDeps.isEmpty()) {
            // The dependency nodes are looked up inside the module's named call in one parse of
            // the text before any deletion.
            List<Node2> depNodes = GradleParser.childrenOf(
                    GradleParser.findNamedCall(
                            scriptParser.parse(sb.toString(), "build.gradle", SourceLanguage.GROOVY),
                            model.getName() + "Module"));

            // Walking from the last node back keeps earlier ranges valid, because each deletion
            // only moves text after them. Whitespace before a node goes with it, so a removed line
            // leaves no blank line.
            for (int i = depNodes.size() - 1; i >= 0; i--) {
                Node2 node = depNodes.get(i);
                if (hasMatchingDependency(node, removedDeps, sb)) {
                    TextRange range = node.getRange(sb);
                    int start = range.getStart();
                    while (Character.isWhitespace(sb.charAt(start - 1)))
                        start--;
                    sb.delete(start, range.getEnd());
                }
            }
        }

        // Added set is new minus old; LinkedHashSet keeps the model's order for the inserted
        // lines.
        Set<ConfigArtifact> addedDeps = new LinkedHashSet<>();
        for (ConfigArtifact d : newDeps) {
            if (!affectedDeps.contains(d))
                addedDeps.add(d);
        }

        if (!addedDeps.isEmpty()) {
            Node2 root = scriptParser.parse(sb.toString(), "build.gradle", SourceLanguage.GROOVY);

            Node2 moduleCfg = GradleParser.findNamedCall(root, model.getName() + "Module");
            Node2 depsCfg = GradleParser.findDependenciesBlock(moduleCfg);
            // No dependencies block: a new block with each artifact on its own line is inserted at
            // the start of the line that holds the first type-28 node of the module closure, so it
            // lands above the existing configuration.
            if (depsCfg == Node2.NIL) {
                Node2 moduleCfgBody = moduleCfg.getParent().findChild(NodeFilters.ofType(50))
                        .findDescendant(NodeFilters.ofType(28));
                // When that anchor is missing nothing is inserted, though the file is still
                // written below.
                if (moduleCfgBody != Node2.NIL) {
                    int startIndex = NodeUtils.findLineStartIndex(sb,
                            moduleCfgBody.getRange(sb).getStart());

                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("\n    dependencies {");
                    for (ConfigArtifact dep : addedDeps) {
                        sb2.append("\n        ").append(dep);
                    }
                    sb2.append("\n    }\n");

                    sb.insert(startIndex, sb2);
                }
            } else {
                Node2 depsCfgBody = depsCfg.findChild(NodeFilters.ofType(50));
                List<Node2> deps = depsCfgBody.findAll(NodeFilters.ofType(28));
                int startIndex;
                // Empty dependencies block: insertion point starts at the block body and moves
                // forward to the first whitespace or closing brace; otherwise new lines go right
                // after the last existing entry.
                if (deps.isEmpty()) {
                    startIndex = depsCfgBody.getRange(sb).getStart();
                    char ch = sb.charAt(startIndex);
                    // move past the opening brace, stopping at whitespace or the closing brace
                    while (!(Character.isWhitespace(ch) || ch == '}')) {
                        startIndex++;
                        ch = sb.charAt(startIndex);
                    }
                } else {
                    startIndex = deps.get(deps.size() - 1).getRange(sb).getEnd();
                }

                StringBuilder newDepsBlock = new StringBuilder();
                for (ConfigArtifact dep : addedDeps) {
                    newDepsBlock.append("\n        ").append(dep);
                }
                // Each new artifact sits on its own line with eight spaces of indent, using
                // ConfigArtifact's string form.
                sb.insert(startIndex, newDepsBlock);
            }
        }

        fileWriter.writeFile(project.getFiles().getBuildGradle(), sb.toString());
    }

    /**
     * True when the declaration's configuration name and coordinate text both equal some
     * artifact's configuration and group:artifact:version. A literal argument (type 88) is
     * compared by its text; a call argument (type 27) counts only for fileTree or files and is
     * compared by its raw source text, e.g. files('libs/a.jar') exactly as written. Any other
     * argument shape, or none, gives false.
     */
    private boolean hasMatchingDependency(Node2 depNode, Set<ConfigArtifact> artifacts, StringBuilder sb) {
        String configName = depNode.getFirstChild().getText();
        Node2 gavNode = depNode.getNextSibling().getFirstChild().getFirstChild();
        if (gavNode == Node2.NIL)
            return false;
        String gav;
        if (gavNode.getType() == 88) {
            gav = gavNode.getText();
        } else if (gavNode.getType() == 27) {
            String funcName = gavNode.getFirstChild().getText();
            // For a type-90 first child the function name is three levels further down.
            if (gavNode.getFirstChild().getType() == 90)
                funcName = gavNode.getFirstChild().getFirstChild().getFirstChild().getText();
            boolean supportedMethodCall = Objects.equals(funcName, "fileTree") || Objects.equals(funcName, "files");
            if (!supportedMethodCall)
                return false;
            TextRange range = gavNode.getRange(sb);
            gav = sb.substring(range.getStart(), range.getEnd());
        } else {
            return false;
        }
        for (ConfigArtifact artifact : artifacts) {
            if (Objects.equals(artifact.getConfiguration(), configName) &&
                    Objects.equals(artifact.getGroupArtifactVersion(), gav))
                return true;
        }

        return false;
    }

    /**
     * Sets the web app URL for core, web, portal and desktop to localhost with the Tomcat port and
     * module prefix, e.g. port 8080 and prefix shop give localhost:8080/shop.
     */
    private void setWebAppUrlProperty() {
        setPropertyForModules("cuba.webAppUrl",
                "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix()
                , new AppModule[]{AppModule.CORE, AppModule.WEB,
                        AppModule.PORTAL, AppModule.DESKTOP});
    }

    /**
     * Same scheme with a -portal/api suffix, e.g. localhost:8080/shop-portal/api.
     */
    private void setRestApiUrlProperty() {
        setPropertyForModules("cuba.restApiUrl",
                "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix() + "-portal/api"
                , new AppModule[]{AppModule.CORE, AppModule.WEB, AppModule.PORTAL, AppModule.DESKTOP});
    }

    /**
     * Rewrites every prefix-derived value after a module prefix change: context names (core gets
     * prefix-core, web the bare prefix, portal prefix-portal only when a portal exists),
     * connection and URL properties, web.xml property paths, the app component descriptor, the
     * polymer client module and hot deploy mappings. prevPrefix is the old value; the new one is
     * read from the project.
     */
    private void applyModulePrefix(String prevPrefix) {
        String modulePrefix = project.getModulePrefix();

        String contextPropName = "cuba.webContextName";
        appProperties.setProperty(AppModule.CORE, contextPropName, modulePrefix + "-" + "core",
                null);
        appProperties.setProperty(AppModule.WEB, contextPropName, modulePrefix, null);
        if (project.isPortal()) {
            appProperties.setProperty(AppModule.PORTAL, contextPropName, modulePrefix + "-" + "portal",
                    null);
        }

        // Update cuba.connectionUrlList property in application properties
        updateConnectionUrlList();

        setRestApiUrlProperty();
        setWebAppUrlProperty();

        // Update web.xml resources
        updateWebXmlConfig(coreProperties, prevPrefix, modulePrefix + "-" + "core");
        updateWebXmlConfig(webProperties, prevPrefix, modulePrefix);
        updateWebXmlConfig(portalProperties, prevPrefix, modulePrefix + "-" + "portal");

        updateAppComponentDescriptor(prevPrefix);

        updatePolymerClientModule(modulePrefix);

        // Update hotDeploy mapping
        List<String> hotDeployMapping = project.getList("hotDeployMapping");
        // Empty mapping lists are left alone, and settings are written only when there was at
        // least one mapping.
        if (!hotDeployMapping.isEmpty()) {
            List<String> updatedItems = new ArrayList<>();
            for (String item : hotDeployMapping) {
                String[] parts = item.split(":");
                // An item that does not split into exactly two parts on ':' is put in updatedItems
                // as it is.
                if (parts.length != 2) {
                    updatedItems.add(item);
                    continue;
                }

                // Matches conf, a backslash and the old prefix, when followed by -, |, a
                // backslash, whitespace or the end; group 2 keeps that follower. E.g. old app, new
                // shop: src:deploy\conf\app-core becomes src:deploy\conf\shop-core, while
                // conf\apple stays unchanged.
                Matcher matcher = Pattern.compile("conf\\\\(" + prevPrefix + ")([-|\\\\|\\s]|$)").matcher(parts[1]);
                updatedItems.add(parts[0] + ":" + matcher.replaceAll("conf\\\\" + project.getModulePrefix() + "$2"));
            }

            // All stored mappings are replaced by the rewritten list in the same order, then the
            // settings are saved under the project path.
            project.getSettings().removeAll("hotDeployMapping");

            for (String updatedItem : updatedItems) {
                project.getSettings().put("hotDeployMapping",
                        new HotDeployMapping(updatedItem, SettingScope.PROJECT));
            }

            settingsStorage.writeSettings(project.getSettings(), project.getPath());
        }
    }

    /**
     * Renames artifact name attributes in the app component descriptor that start with the old
     * prefix and a dash, keeping the rest: old app and new shop turn app-global into shop-global.
     * Other tags, and names like application without the dash, are untouched. A missing descriptor
     * means no work; an existing one is written even if nothing matched.
     */
    private void updateAppComponentDescriptor(String prevPrefix) {
        Path appComponentDescriptorPath = project.getFiles().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentDescriptorPath)) return;

        Document appComponentDescriptor = XmlUtils.parse(appComponentDescriptorPath);

        XmlUtils.forEachAttribute(appComponentDescriptor.getDocumentElement(), (tag, attr) -> {
            if (Objects.equals("artifact", tag.getTagName()) && Objects.equals("name", attr.getName())) {
                String artifactName = attr.getValue();
                if (!StringUtils.startsWith(artifactName, prevPrefix + "-"))
                    return;
                String suffix = artifactName.substring(prevPrefix.length());
                attr.setValue(project.getModulePrefix() + suffix);
            }
        });

        fileWriter.writeFile(appComponentDescriptorPath, XmlUtils.serialize(appComponentDescriptor, project));
    }

    /**
     * Writes the same value into each listed module's application properties.
     */
    private void setPropertyForModules(String propertyName, String propertyValue, AppModule[] modules) {
        for (AppModule module : modules) {
            appProperties.setProperty(module, propertyName, propertyValue, null);
        }
    }

    /**
     * Points clients at the core context: localhost, the Tomcat port and path prefix-core, e.g.
     * port 8080 and prefix shop give localhost:8080/shop-core. Web, portal and desktop properties
     * get it; in the desktop webstart template, only the argument starting with the property name
     * under the application-desc for rootPackage.desktop.App is replaced. The template is written
     * only when an argument changed.
     */
    private void updateConnectionUrlList() {
        String propName = "cuba.connectionUrlList";
        String propValue = "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix() +
                "-" + "core";
        setPropertyForModules(propName, propValue, new AppModule[]{ AppModule.WEB, AppModule.PORTAL, AppModule.DESKTOP });

        Path desktopTemplatePath = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (Files.exists(desktopTemplatePath)) {
            Document desktopApp = XmlUtils.parse(desktopTemplatePath);

            boolean dirty = false;
            Element root = desktopApp.getDocumentElement();

            String mainClass = project.getRootPackage() + ".desktop.App";
            for (Element appDesc : DomUtil.getChildren(root, "application-desc")) {
                if (!mainClass.equals(appDesc.getAttribute("main-class"))) {
                    continue;
                }

                for (Element argument : DomUtil.getChildren(appDesc, "argument")) {
                    String text = DomUtil.getText(argument);
                    if (text != null && text.trim().startsWith("cuba.connectionUrlList=")) {
                        DomUtil.setText(argument, "cuba.connectionUrlList=" + propValue);
                        dirty = true;
                        break;
                    }
                }
            }

            if (dirty) {
                fileWriter.writeFile(desktopTemplatePath,
                        XmlUtils.serialize(desktopApp, project));
            }
        }
    }

    /**
     * Replaces the old prefix inside the appPropertiesConfig context parameter of the config's
     * web.xml: every match of the pattern EntityPatterns builds for the old prefix becomes
     * conf/<newPrefix>/local.app.properties. A missing file or an empty parameter leaves the file
     * untouched.
     */
    private void updateWebXmlConfig(ConfigProperties config, String prevPrefix, String newPrefix) {
        Path file = config.getFile();
        if (!Files.exists(file)) return;

        Document document = XmlUtils.parse(file);
        // web.xml uses the Java EE namespace as its default, so the XPath binds it as the default
        // namespace and prefixes each step with a colon.
        XPathWrapper xpath = new XPathWrapper(
                "/:web-app/:context-param[:param-name='appPropertiesConfig']/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee");

        Element paramValue = xpath.evaluateAsElement(document);
        String content = DomUtil.getText(paramValue);

        if (content == null) return;

        DomUtil.setText(paramValue,
                EntityPatterns.propertyPattern(prevPrefix).matcher(content).replaceAll("conf/" +
                        newPrefix + "/local.app.properties"));

        fileWriter.writeFile(file, XmlUtils.serialize(document, project));
    }

    /**
     * Full regeneration in this order: both Gradle files are re-rendered, Tomcat's shared and
     * webapps directories are deleted, and a Gradle clean runs.
     */
    public void recreateProjectFiles() {
        recreateSettingsGradle();
        recreateBuildGradle();

        cleanTomcatDirectories();

        gradleTaskRunner.runTasks(true, "clean");
    }

    private void cleanTomcatDirectories() {
        // <unknown> marks an unset Tomcat path, and nothing is deleted then.
        if ("<unknown>".equals(project.getTomcatPath()))
            return;

        try {
            // deleteIfExists may throw IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            // Only the shared and webapps directories under the Tomcat path are removed; an
            // IOException is posted as an ErrorNotification instead of being thrown.
            Path dir = Paths.get(project.getTomcatPath());
            Path shared = dir.resolve("shared");
            fileWriter.deleteIfExists(shared);
            Path webapps = dir.resolve("webapps");
            fileWriter.deleteIfExists(webapps);
        } catch (IOException e) {
            eventBus.post(new ErrorNotification(this, new WrappedException(e), true, true, true));
        }
    }

    /**
     * Edits settings.gradle in memory for each changed key and writes it once. A name change
     * replaces the root project name node with the quoted new name; if the parser cannot find it,
     * UnsupportedOperationException aborts before anything is written. web-themes is only ever
     * added here, and only with app component support; the other modules follow their project
     * flags.
     */
    private void updateSettingsGradle(ChangeSet changes) {
        logger.debug("Updating settings.gradle");
        Path settingsGradle = project.getFiles().getSettingsGradle();

        StringBuilder sb = new StringBuilder(FileUtils2.readText(settingsGradle));

        if (changes.isChanged("name")) {
            Node2 rootNode = GradleParser.parseSettings(sb.toString(), scriptParser);
            if (rootNode != null) {
                TextRange range = rootNode.getRange(sb);
                String rootName = (String) changes.getNewValue("name");
                sb.replace(range.getStart(), range.getEnd(), "'" + rootName + "'");
            } else {
                logger.warn("Unable to parse project name from settings.gradle");
                throw new UnsupportedOperationException();
            }
        }
        if (changes.isChanged("webThemes") && BaseProjectUtils.supportsAppComponents(project.getBaseProjectsGroup())) {
            updateModuleInclude(sb, "web-themes", true);
        }
        if (changes.isChanged("desktopClient")) {
            updateModuleInclude(sb, "desktop", project.isDesktopClient());
        }
        if (changes.isChanged("portal")) {
            updateModuleInclude(sb, "portal", project.isPortal());
        }
        if (changes.isChanged("webToolkit")) {
            updateModuleInclude(sb, "web-toolkit", project.isWebToolkit());
        }
        if (changes.isChanged("polymerClient")) {
            updateModuleInclude(sb, "polymer-client", project.isPolymerClient());
        }

        fileWriter.writeFile(settingsGradle, sb.toString());
    }

    /**
     * Checks if settings.gradle contains the included module and adds or removes it
     *
     * @param sb        settings.gradle content
     * @param module    module name
     * @param included  is module included
     */
    public void updateModuleInclude(StringBuilder sb, String module, boolean included) {
        // Finds the top-level type-27 node that has an include child; both adding and removing
        // work around it.
        Node2 ast = scriptParser.parse(sb.toString(), "settings.gradle", SourceLanguage.GROOVY);
        Node2 topWithArgs = ast.findChild(c -> {
           if (c == null || c.getType() != 27)
               return false;
           return c.findChild(NodeFilters.named("include")) != Node2.NIL;
        });
        // Adding, e.g. prefix shop and module portal: ", ':shop-portal'" goes after the include
        // arguments, and project(':shop-portal').projectDir = new File(settingsDir,
        // 'modules/portal') is appended at the end; web-themes maps to modules/web/themes.
        if (included) {
            // Add to include node
            Node2 args = topWithArgs.findChild(NodeFilters.ofType(33));
            if (args == Node2.NIL)
                return;
            TextRange range = args.getRange(sb);
            String includedModuleName = String.format("':%s-%s'", project.getModulePrefix(), module );
            String path = module;
            if (path.equals("web-themes"))
                path = "web/themes";
            sb.insert(range.getEnd(), ", " + includedModuleName);
            sb.append(String.format("\nproject(%s).projectDir = new File(settingsDir, 'modules/%s')", includedModuleName, path));
        } else {
            // Remove from include node
            Node2 membership = topWithArgs.findChild(NodeFilters.withName(module));
            Node2 parent = membership.getParent();

            Node2 projectDir = ast.findChild(c -> {
                if (c == null || c.getType() != 28)
                    return false;
                return c.hasChild(NodeFilters.named("projectDir")) && c.hasChild(NodeFilters.withName(module));
            });

            // If either the include entry or the projectDir statement is missing, nothing is
            // removed.
            if (parent == Node2.NIL || projectDir == Node2.NIL)
                return;

            // The two characters before the include entry, the ", " separator, are removed with
            // it; the projectDir statement is removed together with the character after it, its
            // line break.
            TextRange range = parent.getRange(sb);
            sb.replace(range.getStart() - 2, range.getEnd(), "");
            range = projectDir.getRange(sb);
            sb.replace(range.getStart(), range.getEnd() + 1, "");
        }
    }

    /**
     * Overwrites settings.gradle from the new-project template with freshly built template
     * parameters.
     */
    protected void recreateSettingsGradle() {
        progressReporter.report("Recreating settings.gradle");
        templateContext.setProject(project);
        Map<String, Object> params = templateContext.createTemplateParameters();

        templateRenderer.renderToFile("pm/newProject/settings.gradle", project.getFiles().getSettingsGradle(), params);
    }

    /**
     * Overwrites build.gradle from a template chosen by whether the base group is at least version
     * 6.4, and tells the template whether extra.gradle exists in the project root. Rendering
     * replaces the whole file, so cloud, WAR and uber JAR tasks are applied again afterwards when
     * enabled, and the version checker rebuilds for the versions it matches.
     */
    protected void recreateBuildGradle() {
        progressReporter.report("Recreating build.gradle");
        templateContext.setProject(project);
        Map<String, Object> params = templateContext.createTemplateParameters();
        params.put("includeExtraGradle", Files.exists(Paths.get(project.getPath(), "extra.gradle")));

        String templatePath;
        if (BaseProjectUtils.isAtLeastVersion64(project.getBaseProjectsGroup())) {
            templatePath = "pm/newProjectByVersion/6.4.0-unbounded/build.gradle";
        } else {
            templatePath = "pm/newProjectByVersion/unbounded-6.3.S/build.gradle";
        }

        templateRenderer.renderToFile(templatePath, project.getFiles().getBuildGradle(), params);

        if (versionChecker.isVersion("havana") || versionChecker.isVersion("halo") ||
                versionChecker.isVersion()) {
            versionChecker.rebuild();
        }

        if (project.isCloud()) {
            cloudSupport.updateCloud(project.getJelastic());
        }

        if (project.isBuildWar()) {
            warBuildSupport.updateWarTask(project.getWarBuild());
        }

        if (project.isBuildUberJar()) {
            uberJarSupport.updateUberJarTask(project.getUberJar());
        }
    }

    /**
     * Incremental build.gradle update that returns at once unless a key it handles changed.
     * Starting from the file text, with base group versions already substituted if the group
     * changed, each changed key's editor modifies the same StringBuilder in turn; later editors
     * re-parse and so see earlier edits. The file is written only when the text differs, then
     * follow-up Gradle tasks and Tomcat cleanup run.
     */
    private void updateBuildGradle(ChangeSet changes) {
        if (!changes.isChanged("baseProjectsGroup") && !changes.isChanged("tomcatPath") &&
                !changes.isChanged("mainDbProperties") &&
                !changes.isChanged("ideIdea") && !changes.isChanged("ideEclipse") && !changes.isChanged("vcs") && !changes.isChanged("copyright") &&
                !changes.isChanged("mavenLocal") && !changes.isChanged("classComment") &&
                !changes.isChanged("tomcatPort") && !changes.isChanged("tomcatShutdownPort") && !changes.isChanged("tomcatDebugPort") && !changes.isChanged("tomcatAjpPort") &&
                !changes.isChanged("groovySupport") && !changes.isChanged("widgetSetStyle") && !changes.isChanged("baseProjects") && !changes.isChanged("repository") &&
                !(changes.isChanged("webThemes") && BaseProjectUtils.supportsAppComponents(project.getBaseProjectsGroup())) &&
                !changes.isChanged("desktopClient") && !changes.isChanged("portal") && !changes.isChanged("webToolkit") && !changes.isChanged("polymerClient"))
            return;

        String old = FileUtils2.readText(project.getFiles().getBuildGradle());

        StringBuilder sb = new StringBuilder();
        // Version substitution works on the raw text before any tree-based edit.
        if (changes.isChanged("baseProjectsGroup")) {
            sb.append(replaceBaseProjectsGroupVersion(changes, old));
        } else {
            sb.append(old);
        }

        if (changes.isChanged("repository")) {
            updateRepository(changes, sb);
        }
        if (changes.isChanged("baseProjects")) {
            addDependencies(changes, sb);

            // The premium repository is synced only when the base group supports one.
            if (BaseProjectUtils.supportsPremiumRepository(project.getBaseProjectsGroup())) {
                updatePremiumRepository(sb);
            }
        }
        if (changes.isChanged("tomcatPath")) {
            updateTomcatPath(changes, sb);
        }
        if (changes.isChanged("copyright")) {
            updateCopyright(changes, sb);
        }

        if (changes.isChanged("webThemes") && BaseProjectUtils.supportsAppComponents(project.getBaseProjectsGroup())) {
            updateWebThemes(sb);
        }
        if (changes.isChanged("desktopClient")) {
            updateDesktopClient(sb, project.isDesktopClient());
        }
        if (changes.isChanged("portal")) {
            updatePortal(sb, project.isPortal());
        }
        if (changes.isChanged("webToolkit")) {
            updateWebToolkit(sb, project.isWebToolkit());
        }
        if (changes.isChanged("polymerClient")) {
            updatePolymerClient(sb, project.isPolymerClient());
        }


        if (changes.isChanged("classComment")) {
            updateClassComment(changes, sb);
        }
        if (changes.isChanged("tomcatPort")) {
            updateWebPort(project.getTomcatPort(), sb);
        }
        if (changes.isChanged("tomcatShutdownPort")) {
            updateTomcatShutdownPort(project.getTomcatShutdownPort(), sb);
        }
        if (changes.isChanged("tomcatAjpPort")) {
            updateTomcatAjpPort(project.getTomcatAjpPort(), sb);
        }
        if (changes.isChanged("tomcatDebugPort")) {
            updateSocketPort(project.getTomcatDebugPort(), (String) changes.getOldValue("tomcatDebugPort"), sb);
        }
        if (changes.isChanged("mavenLocal")) {
            updateMavenLocal(changes, sb);
        }
        // Database change: createDb and updateDb settings, JDBC driver lines, data store
        // properties and cloud settings are edited in the same text.
        if (changes.isChanged("mainDbProperties")) {
            updateDbConfigurations(sb);
            updateMainDbProperties(changes, sb);
            dataStoreSupport.updateDataStoreProperties(sb);

            cloudSupport.updateCloud(project.getJelastic(), sb);
        }

        if (changes.isChanged("groovySupport")) {
            toggleGroovySupport(sb, project.isGroovySupport());
        }

        if (changes.isChanged("ideIdea")) {
            toggleIdeSupport(sb, "idea", (Boolean) changes.getOldValue("ideIdea"), (Boolean) changes.getNewValue("ideIdea"));
        }
        if (changes.isChanged("ideEclipse")) {
            toggleIdeSupport(sb, "eclipse", (Boolean) changes.getOldValue("ideEclipse"), (Boolean) changes.getNewValue("ideEclipse"));
        }
        if (changes.isChanged("vcs")) {
            updateVcs(changes, sb);
        }

        if (changes.isChanged("widgetSetStyle")) {
            // The style is written for every change except one from no value to OBF; any applied
            // change is followed by a clean.
            if (changes.getOldValue("widgetSetStyle") != null || changes.getNewValue("widgetSetStyle") != OutputMode.OBF) {
                updateWidgetSetStyle(changes, sb);
                gradleTaskRunner.runTasks(true, "clean");
            }
        }

        // Unchanged text is not written back, so an edit that matched nothing leaves the file as
        // it was.
        if (!old.equals(sb.toString())) {
            fileWriter.writeFile(project.getFiles().getBuildGradle(), sb.toString());
        }

        // Base group or base project changes are followed by a clean and deletion of Tomcat's
        // shared and webapps directories.
        if (changes.isChanged("baseProjects") || changes.isChanged("baseProjectsGroup") || isSnapshotRepositoryChanged(changes)) {
            gradleTaskRunner.runTasks(true, "clean");
            cleanTomcatDirectories();
        }

        // Any port change drops and sets up Tomcat again so the new ports take effect.
        if (changes.isChanged("tomcatPort") || changes.isChanged("tomcatShutdownPort") || changes.isChanged("tomcatDebugPort") || changes.isChanged("tomcatAjpPort")) {
            gradleTaskRunner.runTasks(true, "dropTomcat", "setupTomcat");
        }
    }

    /**
     * Switches the main repository URL in build.gradle. Nothing happens when the URLs are equal or
     * when the old URL's repository block or its url node cannot be found. Then the public
     * repositories around one fixed main repository URL are added or removed, credentials are
     * synced, the url text is replaced with the quoted new URL, and premium repositories are
     * swapped when premium base projects are present.
     */
    private void updateRepository(ChangeSet changes, StringBuilder builder) {
        DatabaseConnection oldRp = (DatabaseConnection) changes.getOldValue("repository");
        DatabaseConnection newRp = (DatabaseConnection) changes.getNewValue("repository");

        String newUrl = newRp.getUrl();
        String oldUrl = oldRp.getUrl();

        if (Objects.equals(oldUrl, newUrl))
            return;

        Node2 root = scriptParser.parse(builder.toString(), "build.gradle", SourceLanguage.GROOVY);

        Node2 repo = GradleParser.findRepository(root, oldUrl);
        if (repo == Node2.NIL) {
            logger.warn("Maven node({}) not found in build.gradle", oldUrl);
            return;
        }

        Node2 repoUrlNode = repo.findChild(GradleParser.urlFilter());
        if (repoUrlNode == Node2.NIL) {
            logger.warn("Repository URL({}) is not found in build.gradle", oldUrl);
            return;
        }

        // Only a change into or out of this fixed main repository URL changes the list of public
        // repositories next to it.
        if ("https://dl.bintray.com/cuba-platform/main".equals(newUrl) && !"https://dl.bintray.com/cuba-platform/main".equals(oldUrl)) {
            updateRepositoryFromBintray(root, builder);
        } else if (!"https://dl.bintray.com/cuba-platform/main".equals(newUrl) && "https://dl.bintray.com/cuba-platform/main".equals(oldUrl)) {
            restoreMavenCentralRepositories(root, builder);
        }

        updateRepositoryCredentials(newRp, root, builder);

        TextRange range = repoUrlNode.getRange(builder);
        builder.replace(range.getStart(), range.getEnd(), "'" + newUrl + "'");

        if (project.isPremiumBaseProjectsAdded()) {
            replacePremiumRepositories(newUrl, oldUrl, builder);
        }
    }

    /**
     * Keeps the credentials block of the repositories section in line with the new user and
     * password. A blank user or password removes the block with its leading whitespace and clears
     * the stored presentation credentials. Otherwise a missing block is inserted below the url
     * line, and in an existing block only literal values (type 88) are replaced, while property
     * expressions are kept. The stored presentation pair is then updated to what the script holds.
     */
    private void updateRepositoryCredentials(DatabaseConnection newRp, Node2 rootNode, StringBuilder builder) {
        Node2 repositories = GradleParser.findRepositoriesBlock(rootNode);

        Node2 credentials = repositories.findChild(
                c -> c != null && c.getType() == 27 &&
                        c.findDescendant(NodeFilters.named("credentials")) != Node2.NIL);
        if (StringUtils.isBlank(newRp.getUser()) || StringUtils.isBlank(newRp.getPassword())) {
            if (credentials == Node2.NIL)
                return;

            TextRange credRange = credentials.getRange(builder);
            int start = credRange.getStart();
            while (start > 0 && Character.isWhitespace(builder.charAt(start - 1))) {
                start--;
            }
            builder.delete(start, credRange.getEnd());

            project.setPresentationMavenCredentials(null);
        } else {
            if (credentials == Node2.NIL) {
                Node2 repoNode = repositories.findChild(GradleParser.urlFilter());
                if (repoNode == Node2.NIL)
                    return;

                Node2 urlNode = repoNode.getChild(2);
                if (urlNode == Node2.NIL)
                    return;

                // Insertion point: start of the line after the url node's end, i.e. right below
                // the url line.
                int start = NodeUtils.findLineStartIndex(builder, urlNode.getRange(builder).getEnd() + 1);

                Pair<String, String> presentationCredentials = project.getPresentationMavenCredentials();
                // Stored presentation credentials win over the entered values, so an expression
                // kept from an earlier edit is written again unchanged.
                String presentationUsername = presentationCredentials == null ? "'" + escapeSingleQuoted(newRp.getUser()) + "'" : (String) presentationCredentials.first;
                String presentationPassword = presentationCredentials == null ? "'" + escapeSingleQuoted(newRp.getPassword()) + "'" : (String) presentationCredentials.second;
                // Each value is read from root-project property repoUser or repoPass when defined,
                // else from the given Groovy text; e.g. user dev gives
                // username(rootProject.hasProperty('repoUser') ? rootProject['repoUser'] : 'dev').
                String cred = String.format("" +
                                "            credentials {\n" +
                                "                username(rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : %2$s)\n" +
                                "                password(rootProject.hasProperty('%3$s') ? rootProject['%3$s'] : %4$s)\n" +
                                "            }\n",
                        "repoUser", presentationUsername,
                        "repoPass", presentationPassword);

                builder.insert(start, cred);

                project.setPresentationMavenCredentials(new Pair<>(presentationUsername, presentationPassword));
            } else {
                // username
                Node2 user = GradleParser.findPropertyByName(repositories, "username");
                if (user == Node2.NIL)
                    return;

                // A non-literal username keeps the previously stored presentation text.
                String username = (String) project.getPresentationMavenCredentials().first;
                if (user.getType() == 88) {
                    // update to the entered username
                    TextRange userRange = user.getRange(builder);
                    builder.replace(userRange.getStart(), userRange.getEnd(), "'" + escapeSingleQuoted(newRp.getUser()) + "'");

                    username = "'" + escapeSingleQuoted(newRp.getUser()) + "'";
                }

                // password
                Node2 pass = GradleParser.findPropertyByName(repositories, "password");
                if (pass == Node2.NIL)
                    return;

                // Same rule for the password: only a literal is replaced, any other value keeps
                // its stored text.
                String password = (String) project.getPresentationMavenCredentials().second;
                if (pass.getType() == 88) {
                    // update to the entered password
                    TextRange passRange = pass.getRange(builder);
                    builder.replace(passRange.getStart(), passRange.getEnd(), "'" + escapeSingleQuoted(newRp.getPassword()) + "'");

                    password = "'" + escapeSingleQuoted(newRp.getPassword()) + "'";
                }

                project.setPresentationMavenCredentials(new Pair<>(username, password));
            }
        }
    }

    /**
     * Escapes text for a single-quoted Groovy string. Backslashes are doubled before quotes are
     * escaped; the other order would also double the backslash added for each quote. E.g. a'b\c
     * becomes a\'b\\c.
     */
    private static String escapeSingleQuoted(String value) {
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'");
    }

    /**
     * When no repository with this URL exists, the rendered premium block is inserted right after
     * the text span of the repositories block. Otherwise the url node is replaced by the quoted
     * URL when its trimmed text differs from it.
     */
    private void addPremiumRepository(String repoUrl, StringBuilder sb) {
        Node2 rootNode = scriptParser.parse(sb.toString(), "build.gradle", SourceLanguage.GROOVY);

        Node2 premiumRepo = GradleParser.findRepository(rootNode, repoUrl);
        if (premiumRepo == Node2.NIL) {
            Node2 repositoriesNode = GradleParser.findRepositoriesBlock(rootNode);
            TextRange repositoriesRange = AbstractSourceEditorHelper.getTextSpan(repositoriesNode, sb);

            Map<String, String> params = new HashMap<>();
            params.put("Studio_PREMIUM_REPOSITORY_URL", repoUrl);
            params.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
            params.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");

            String dependency = templateRenderer.renderText(premiumRepositoryTemplate, params);

            sb.insert(repositoriesRange.getEnd(), dependency);
        } else {
            Node2 urlNode = premiumRepo.findChild(GradleParser.urlFilter());
            if (urlNode == Node2.NIL)
                return;

            String repositoryUrl = StringUtils.trimToEmpty(urlNode.getText());
            if (!Objects.equals(repoUrl, repositoryUrl)) {
                TextRange range = urlNode.getRange(sb);
                sb.replace(range.getStart(), range.getEnd(), "'" + repoUrl + "'");
            }
        }
    }

    /**
     * Deletes the repository block with this URL together with its leading whitespace; a missing
     * block means no change.
     */
    private void removePremiumRepository(String repoUrl, StringBuilder sb) {
        Node2 rootNode = scriptParser.parse(sb.toString(), "build.gradle", SourceLanguage.GROOVY);

        Node2 premiumRepo = GradleParser.findRepository(rootNode, repoUrl);

        if (premiumRepo != Node2.NIL) {
            TextRange range = premiumRepo.getRange(sb);

            int start = range.getStart();
            while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                start--;
            sb.delete(start, range.getEnd());
        }
    }

    /**
     * Picks the premium repository by the new main URL: for each of the two known main URLs, the
     * other provider's premium repository is removed and its own added; for any other URL both are
     * removed.
     */
    private void replacePremiumRepositories(@Nullable String newUrl, @Nullable String oldUrl, StringBuilder sb) {
        if ("https://repo.framework.example/content/groups/work".equals(newUrl)) {
            removePremiumRepository("https://cuba-platform.bintray.com/premium", sb);
            addPremiumRepository("https://repo.framework.example/content/groups/premium", sb);
        } else if ("https://dl.bintray.com/cuba-platform/main".equals(newUrl)) {
            removePremiumRepository("https://repo.framework.example/content/groups/premium", sb);
            addPremiumRepository("https://cuba-platform.bintray.com/premium", sb);
        } else {
            removePremiumRepository("https://repo.framework.example/content/groups/premium", sb);
            removePremiumRepository("https://cuba-platform.bintray.com/premium", sb);
        }
    }

    /**
     * Removes mavenCentral, jcenter and a fixed add-on maven repository wherever they are present.
     */
    private void restoreMavenCentralRepositories(Node2 rootNode, StringBuilder sb) {
        List<Node2> repositories = new ArrayList<>();
        repositories.add(GradleParser.findCall(rootNode, "mavenCentral"));
        repositories.add(GradleParser.findCall(rootNode, "jcenter"));
        repositories.add(GradleParser.findRepository(rootNode, "http://maven.vaadin.com/vaadin-addons"));

        // Calls not found come back as Node2.NIL and are dropped. Deleting from the highest end
        // offset down keeps the other ranges valid: with ends 120, 80 and 40, text after 80 is cut
        // first, so 80 and 40 stay where they were.
        repositories.removeIf(c -> c == Node2.NIL);

        // repositories are ordered by descending range end offset
        repositories.sort(Comparator.comparingInt(c -> c.getRange(sb).getEnd() * -1));

        for (Node2 repository : repositories) {
            TextRange range = repository.getRange(sb);

            int start = range.getStart();
            while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                start--;
            sb.delete(start, range.getEnd());
        }
    }

    /**
     * Adds whichever of mavenCentral, jcenter and the add-on repository are missing, at the start
     * of the line following the last statement of the repositories closure. Runs only when the
     * repositories node has exactly two children and the closure has at least one statement.
     */
    private void updateRepositoryFromBintray(Node2 rootNode, StringBuilder sb) {
        Node2 repositoriesNode = GradleParser.findRepositoriesBlockOrNull(rootNode);
        if (repositoriesNode == Node2.NIL || repositoriesNode.getChildren().size() != 2)
            return;

        StringBuilder insert = new StringBuilder();
        if (GradleParser.findCall(rootNode, "mavenCentral") == Node2.NIL) {
            insert.append("        mavenCentral()\n");
        }
        if (GradleParser.findCall(rootNode, "jcenter") == Node2.NIL) {
            insert.append("        jcenter()\n");
        }
        if (GradleParser.findRepository(rootNode, "http://maven.vaadin.com/vaadin-addons") == Node2.NIL) {
            insert.append("        maven {\n            url 'http://maven.vaadin.com/vaadin-addons'\n        }\n");
        }

        List<Node2> statements = repositoriesNode.getNextSibling().findAll(NodeFilters.ofType(28));
        if (statements.isEmpty())
            return;

        TextRange range = statements.get(statements.size() - 1).getRange(sb);
        int startOffset = range.getEnd();
        int startOfTheLine = NodeUtils.findLineStartIndex(sb, startOffset + 1);

        sb.insert(startOfTheLine, insert.toString());
    }

    /**
     * Property-file side of a base project change for groups with app component support. Projects
     * in the old list but not the new go to updateAppComponents with remove=false, those in the
     * new list but not the old with remove=true; that method defines what each flag does.
     */
    private void updateDependencies(ChangeSet changes) {
        List<BaseProject> added = findDependencyChanges(changes, false);
        if (!added.isEmpty()) {
            updateAppComponents(added, false);
        }
        List<BaseProject> removed = findDependencyChanges(changes, true);
        if (!removed.isEmpty()) {
            updateAppComponents(removed, true);
        }
    }

    /**
     * Script side of a base project change: projects in the new list but not the old get
     * dependency lines inserted, those in the old list but not the new get theirs deleted.
     */
    private void addDependencies(ChangeSet changes, StringBuilder sb) {
        List<BaseProject> removed = findDependencyChanges(changes, true);
        if (!removed.isEmpty()) {
            insertAppComponentDependencies(removed, sb);
        }
        List<BaseProject> added = findDependencyChanges(changes, false);
        if (!added.isEmpty()) {
            removeAppComponentDependencies(added, sb, BaseProjectUtils.usesAppComponentDependencies(project.getBaseProjectsGroup()));
        }
    }

    /**
     * findRemoved=true gives new minus old, false gives old minus new, both through List.removeAll
     * and thus BaseProject.equals. An unchanged key gives an empty list. E.g. old [a, b] and new
     * [b, c] give [c] for true and [a] for false.
     */
    private List<BaseProject> findDependencyChanges(ChangeSet changes, boolean findRemoved) {
        List<BaseProject> result = new ArrayList<>();

        if (changes.isChanged("baseProjects")) {
            List<BaseProject> oldBaseProjects = (List<BaseProject>) changes.getOldValue("baseProjects");
            List<BaseProject> newBaseProjects = (List<BaseProject>) changes.getNewValue("baseProjects");
            if (findRemoved) {
                result.addAll(newBaseProjects);
                result.removeAll(oldBaseProjects);
            } else {
                result.addAll(oldBaseProjects);
                result.removeAll(newBaseProjects);
            }
        }

        return result;
    }

    /**
     * Appends one line per project after the last existing dependency. With app component
     * dependencies each line is appComponent("g:a:v") indented four spaces; otherwise it is
     * classpath "g:a:v" in the buildscript block, indented eight. With no existing dependency to
     * anchor on it throws, and a project without a GlobalModule2 fails the null check.
     */
    public void insertAppComponentDependencies(List<BaseProject> added, StringBuilder builder) {
        Node2 rootNode = scriptParser.parse(builder.toString(), "build.gradle", SourceLanguage.GROOVY);

        List<Node2> appComponentDependencies;
        boolean globalModulesGradle = BaseProjectUtils.usesAppComponentDependencies(project.getBaseProjectsGroup());
        if (globalModulesGradle) {
            appComponentDependencies = GradleParser.findAppComponentDeps(rootNode);
        } else {
            appComponentDependencies = GradleParser.findBuildscriptDeps(rootNode);
        }

        if (appComponentDependencies.isEmpty()) {
            throw new RuntimeException("App component dependencies not fount. Please, check " +
                    (globalModulesGradle ? "dependencies section of root node"
                            : "dependencies block of buildscript section") + " in build.gradle");
        }

        // The anchor is the end of the last dependency node's parent, so new lines follow the last
        // declaration.
        int startIndex = appComponentDependencies.get(appComponentDependencies.size() - 1).getParent().getRange(builder).getEnd();

        StringBuilder deps = new StringBuilder();
        for (BaseProject dep : added) {
            GlobalModule2 gm = dep.getModule(GlobalModule2.class);
            Checks.checkNotNull(gm, "Global module of " + dep + " is null");

            if (globalModulesGradle) {
                deps.append("\n    ").append("appComponent(\"");
            } else {
                deps.append("\n        ").append("classpath \"");
            }

            deps.append(gm.getGAV()).append("\"");

            if (globalModulesGradle) {
                deps.append(")");
            }
        }
        builder.insert(startIndex, deps);
    }

    /**
     * Updates the appComponents property and related files for the given base projects.
     */
    public void updateAppComponents(List<BaseProject> removed, boolean remove) {
        // appComponents is updated in web and core always, in portal only with a portal, and in
        // the database properties only if that file exists. The desktop default list and widget
        // sets follow when those clients are enabled.
        updateAppComponentProperty(webProperties, removed, remove);
        updateAppComponentProperty(coreProperties, removed, remove);
        if (project.isPortal()) {
            updateAppComponentProperty(portalProperties, removed, remove);
        }
        if (Files.exists(dbProperties.getFile())) {
            updateAppComponentProperty(dbProperties, removed, remove);
        }

        // The desktop App source is regenerated from the full current base project list, not from
        // the given subset.
        if (project.isDesktopClient() && !removed.isEmpty()) {
            updateDefaultAppComponents();
        }

        if (project.isWebToolkit()) {
            updateWidgetSets(removed, remove);
        }
    }

    /**
     * For each project that declares a web widget set property: flag true calls
     * WidgetSetUpdater.update, false calls remove. Projects without the property are skipped.
     */
    private void updateWidgetSets(List<BaseProject> removed, boolean remove) {
        for (BaseProject rp : removed) {
            String widgetSet = rp.getAppProperty(ModuleKind.WEB, "cuba.web.widgetSet");
            if (StringUtils.isBlank(widgetSet)) continue;

            if (remove) {
                new WidgetSetUpdater(this).update(widgetSet);
            } else {
                new WidgetSetUpdater(this).remove(widgetSet);
            }
        }
    }

    /**
     * @return path to Webstart application or null if not found
     */
    @Nullable
    public Path findWebstartAppPath() {
        // Reads the webstart template and returns the source file of the first application-desc
        // whose main class ends in App and whose source exists in the webstart module.
        Path desktopTemplatePath = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (!Files.exists(desktopTemplatePath))
            return null;

        Document desktopApp = XmlUtils.parse(desktopTemplatePath);
        Element root = desktopApp.getDocumentElement();
        for (Element appDesc : DomUtil.getChildren(root, "application-desc")) {
            String mainClass = appDesc.getAttribute("main-class");
            if (!mainClass.endsWith("App"))
                continue;

            Path file = project.getModule(WebstartModule.class).findSourceFile(mainClass).getPath();
            if (Files.exists(file))
                return file;
        }

        return null;
    }

    /**
     * Rewrites the body of getDefaultAppComponents in the desktop App source to return the
     * artifact groups of all current base projects, joined with spaces and with duplicates dropped
     * in order. The file is written only when the text changed.
     */
    private void updateDefaultAppComponents() {
        Path file = findWebstartAppPath();
        if (file == null) return;

        String source = FileUtils2.readText(file);

        Set<String> baseProjectsGAV = project.getBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        String value = Joiner.on(' ').join(baseProjectsGAV);

        // The lazy match ends at the first closing brace after the signature; group 1 keeps the
        // signature, group 2 the brace. E.g. groups com.a and com.b give return "com.a com.b";.
        String updated = source.replaceFirst(
                "\\b(String\\s+?getDefaultAppComponents\\s*?\\(\\s*?\\)\\s*\\{)[\\s\\S]*?(})",
                "$1\n" +
                "        return \"" + value + "\";\n" +
                "    $2");
        if (!Objects.equals(source, updated)) {
            fileWriter.writeFile(file, updated);
        }
    }

    /**
     * Splits the current appComponents value on whitespace, dropping empty pieces, into an ordered
     * set so duplicates collapse. A true flag appends the given projects' artifact groups if
     * absent, false removes them, and the result is joined with single spaces. E.g. "a  b" with
     * flag true and project c gives "a b c".
     */
    private void updateAppComponentProperty(ConfigProperties config,
                                            List<BaseProject> removedProjects,
                                            boolean remove) {
        String appComponentsStr = config.getProperty("appComponents");

        Set<String> components = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(appComponentsStr)) {
            components.addAll(Splitter.on(Pattern.compile("\\s"))
                    .omitEmptyStrings()
                    .splitToList(appComponentsStr));
        }

        List<String> removedGAV = removedProjects.stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toList());

        if (remove) {
            components.addAll(removedGAV);
        } else {
            components.removeAll(removedGAV);
        }

        config.setValue("appComponents", Joiner.on(' ').join(components));
    }

    /**
     * Deletes dependency declarations whose group:artifact text is contained in a given project's
     * GlobalModule2 GAV, e.g. g:a matches g:a:1.0. Walking from the last node back means deleted
     * text never shifts ranges still to be visited; one matching project per node is enough, hence
     * the break. Leading whitespace goes with the deleted node.
     */
    public void removeAppComponentDependencies(List<BaseProject> removed, StringBuilder builder, boolean globalModulesGradle) {
        Node2 rootNode = scriptParser.parse(builder.toString(), "build.gradle", SourceLanguage.GROOVY);

        List<Node2> appComponentDependencies;
        if (globalModulesGradle) {
            appComponentDependencies = GradleParser.findAppComponentDeps(rootNode);
        } else {
            appComponentDependencies = GradleParser.findBuildscriptDeps(rootNode);
        }

        for (int i = appComponentDependencies.size() - 1; i >= 0; i--) {
            Node2 node = appComponentDependencies.get(i);

            String groupArtifactName = GradleParser.getTextOf(node.getParent().findDescendant(NodeFilters.ofType(33)));

            for (BaseProject rp : removed) {
                GlobalModule2 globalModule = rp.getModule(GlobalModule2.class);
                if (globalModule != null && globalModule.getGAV().contains(groupArtifactName)) {
                    TextRange range = node.getChild(2).getRange(builder);

                    int start = range.getStart();
                    while (Character.isWhitespace(builder.charAt(start - 1)))
                        start--;
                    builder.delete(start, range.getEnd());
                    break;
                }
            }
        }
    }

    private List<String> collectArtifactGAVs(List<BaseProject> removed) {
        List<String> artifacts = new ArrayList<>();
        for (BaseProject baseProject : removed) {
            artifacts.add(baseProject.getModule(GlobalModule2.class).getGAV());
        }
        return artifacts;
    }

    /**
     * Sets the style of the buildWidgetSet call in the web toolkit module's block. An existing
     * style value is replaced with the quoted mode name; otherwise style = '<mode>' is inserted
     * after widgetSetClass, which must exist. Without a buildWidgetSet call nothing changes.
     */
    private void updateWidgetSetStyle(ChangeSet changes, StringBuilder sb) {
        OutputMode newOutputMode = (OutputMode) changes.getNewValue("widgetSetStyle");

        Node2 root = scriptParser.parse(sb.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 coreModuleConfig = GradleParser.findNamedCall(root, "webToolkitModule").getParent();

        Node2 widgetSetConfig = GradleParser.findCallIn(coreModuleConfig, "buildWidgetSet");

        if (widgetSetConfig != null) {
            Node2 styleProperty = GradleParser.findNamedProperty(widgetSetConfig, "style");
            if (styleProperty != null) {
                // update existing style
                TextRange propertyRange = styleProperty.getRange(sb);
                sb.replace(propertyRange.getStart(), propertyRange.getEnd(), "'" + newOutputMode.toString() + "'");
            } else {
                // add style
                Node2 classNameProperty = GradleParser.findNamedProperty(root, "widgetSetClass");
                if (classNameProperty == null) {
                    throw new IllegalStateException("widgetSetClass node not found in build.gradle");
                }

                TextRange range = classNameProperty.getRange(sb);

                int startLoc = range.getEnd();
                sb.insert(startLoc, "\n        style = '" + newOutputMode.toString() + "'");
            }
        }
    }

    /**
     * Enabling inserts a configure block that applies the groovy plugin with src and test source
     * directories to the module list, placed before the globalModule line; if a groovy plugin call
     * already exists, a warning is posted and logged instead. Disabling deletes the existing block
     * only when it has the exact generated shape, otherwise it warns with the text offset.
     */
    private void toggleGroovySupport(StringBuilder sb, boolean supportGroovy) {
        Node2 root = scriptParser.parse(sb.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 groovyPluginConfig = GradleParser.findGroovyPluginCall(root);

        if (supportGroovy) {
            if (groovyPluginConfig == null) {
                Node2 coreModule = GradleParser.findNamedCall(root, "globalModule");
                if (coreModule != Node2.NIL) {
                    int startLoc = NodeUtils.findLineStartIndex(sb, coreModule.getRange(sb).getStart());

                    String insertedText = "configure([" + buildGroovyModuleList() + "]) {\n" +
                            "    apply(plugin: 'groovy')\n" +
                            "\n" +
                            "    sourceSets {\n" +
                            "        main { groovy { srcDirs = [\"src\"] } }\n" +
                            "        test { groovy { srcDirs = [\"test\"] } }\n" +
                            "    }\n" +
                            "}\n\n";
                    sb.insert(startLoc, insertedText);
                }
            } else {
                String message = "Support groovy isn't include. build.gradle already contains configure module with " +
                        "'groovy' plugin. build.gradle position: " + groovyPluginConfig.getRange(sb).getStart();
                eventBus.post(new Notice("WARN", message));
                logger.warn(message);
            }
        } else if (groovyPluginConfig != null) {
            TextRange range = groovyPluginConfig.getRange(sb);

            if (isGroovyPluginBlock(groovyPluginConfig)) {
                int start = range.getStart();
                while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                    start--;
                sb.delete(start, range.getEnd());
            } else {
                String message = "Support groovy isn't removed. build.gradle position: " + range.getStart();
                eventBus.post(new Notice("WARN", message));
                logger.warn(message);
            }
        }
    }

    /**
     * True only for a closure with three children holding exactly two type-28 nodes, apply first
     * and sourceSets second: the shape toggleGroovySupport writes.
     */
    private boolean isGroovyPluginBlock(Node2 top) {
        Node2 configureClosure = top.findDescendant(NodeFilters.ofType(50));
        if (configureClosure.getChildren().size() != 3)
            return false;
        List<Node2> calls = configureClosure.findAll(NodeFilters.ofType(28));
        if (calls.size() != 2)
            return false;
        if (!"apply".equals(calls.get(0).findChild(NodeFilters.ofType(87)).getText()))
            return false;
        if (!"sourceSets".equals(calls.get(1).findChild(NodeFilters.ofType(87)).getText()))
            return false;

        return true;
    }

    /**
     * Global, core, gui and web modules are always listed, with desktop and portal added when
     * enabled, e.g. globalModule, coreModule, guiModule, webModule, portalModule.
     */
    private String buildGroovyModuleList() {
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
     * Computes every cut on the unmodified text, then shifts each by the total length of the cuts
     * before it, so the deletions can be applied one after another. Nodes must come in ascending
     * text order. E.g. cuts 10-20 and 50-55 become 10-20 and 40-45 once the first ten characters
     * are gone.
     */
    private void removeNodesWithWhitespace(StringBuilder sb, List<Node2> nodes) {
        int initialOffset = 0;

        List<TextRange> cuts = new ArrayList<>(nodes.size());
        for (Node2 node : nodes) {
            TextRange range = node.getRange(sb);

            int startOffset = range.getStart();
            while (startOffset > 0 && Character.isWhitespace(sb.charAt(startOffset - 1)))
                startOffset--;

            int offset = range.getEnd();
            cuts.add(new TextRange(startOffset - initialOffset, offset - initialOffset));

            initialOffset += offset - startOffset;
        }

        for (TextRange cut : cuts) {
            sb.delete(cut.getStart(), cut.getEnd());
        }

    }

    /**
     * A web port change refreshes the connection, REST and web app URLs and the webPort property
     * in core, web and portal, then writes the port into build.gradle through the writer for this
     * Tomcat layout.
     */
    private void updateWebPort(String newPort, StringBuilder sb) {
        updateConnectionUrlList();
        setRestApiUrlProperty();
        setWebAppUrlProperty();
        setPropertyForModules("cuba.webPort", project.getTomcatPort(),
                new AppModule[]{AppModule.CORE, AppModule.WEB, AppModule.PORTAL});

        BuildPropertyWriter propertyWriter = createPropertyWriter();
        propertyWriter.setTomcatPort(sb, newPort);
    }

    /**
     * Replaces the old port in the first socket(server: 'localhost', port: '...') declaration,
     * e.g. '8787' becomes '8788', then writes the port property. A blank old port skips the socket
     * edit; a missing declaration is only logged.
     */
    private void updateSocketPort(String newPort, String oldPort, StringBuilder sb) {
        if (StringUtils.isNotBlank(oldPort)) {
            Matcher debugSocketMatcher = Pattern.compile("(socket\\s*?\\(server:\\s*?'localhost',\\s*?port:\\s*?')" + oldPort + "('\\))")
                    .matcher(sb);
            if (debugSocketMatcher.find()) {
                sb.replace(0, sb.length(), debugSocketMatcher.replaceFirst("$1" + newPort + "$2"));
            } else {
                logger.warn("Update build.gradle was interrupted. Pattern '" + debugSocketMatcher.pattern().pattern() + "' not found");
            }
        }

        BuildPropertyWriter propertyWriter = createPropertyWriter();
        propertyWriter.setTomcatDebugPort(sb, newPort);
    }

    /**
     * Shutdown and AJP ports go straight to the property writer, with no other file touched.
     */
    private void updateTomcatShutdownPort(String newPort, StringBuilder sb) {
        BuildPropertyWriter propertyWriter = createPropertyWriter();
        propertyWriter.setTomcatShutdownPort(sb, newPort);
    }

    private void updateTomcatAjpPort(String newPort, StringBuilder sb) {
        BuildPropertyWriter propertyWriter = createPropertyWriter();
        propertyWriter.setTomcatAjpPort(sb, newPort);
    }

    /**
     * A null VcsSettings passes a null URL to the writer.
     */
    private void updateVcs(ChangeSet changes, StringBuilder sb) {
        VcsSettings newSettings = (VcsSettings) changes.getNewValue("vcs");
        String url;
        if (newSettings != null) {
            url = newSettings.url;
        } else {
            url = null;
        }
        BuildPropertyWriter propertyWriter = createPropertyWriter();
        propertyWriter.setVcs(sb, url);
    }

    /**
     * Adds or removes apply(plugin: '<ide>') calls. Disabling deletes every such call; for eclipse
     * it then re-parses and also deletes the java plugin call. Enabling, and only when none exist
     * yet, puts one before each of the base plugin's apply calls, plus a java plugin apply where
     * needsJavaPlugin allows.
     */
    private void toggleIdeSupport(StringBuilder sb, String ideType, Boolean enabled, Boolean newValue) {
        if (Objects.equals(enabled, newValue)) return;

        Node2 rootNode = scriptParser.parse(sb.toString(), "build.gradle", SourceLanguage.GROOVY);
        List<Node2> ideApplyNodes = GradleParser.findApplyCalls(rootNode, ideType);

        if (!newValue) {
            removeNodesWithWhitespace(sb, ideApplyNodes);

            if (ideType.equals("eclipse")) {
                Node2 javaPluginApply = GradleParser.findPluginCall(scriptParser.parse(sb.toString(), "build.gradle", SourceLanguage.GROOVY), "java");
                if (javaPluginApply != null) {
                    TextRange range = javaPluginApply.getRange(sb);
                    int start = range.getStart();
                    while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                        start--;
                    sb.delete(start, range.getEnd());
                }
            }

        } else {
            if (ideApplyNodes.isEmpty()) {
                int applyShift = 0;
                List<Node2> applyCubaPluginNodes = GradleParser.findApplyCalls(rootNode, "cuba");

                Map<Integer, String> insertedItems = new LinkedHashMap<>();
                for (Node2 applyCubaNode : applyCubaPluginNodes) {
                    TextRange cubaApplyNodeRange = applyCubaNode.getRange(sb);

                    // All offsets come from one parse, so each is shifted by the text queued
                    // before it, and entries are inserted in ascending order. E.g. calls at 100
                    // and 300 with a 23-character insert give offsets 100 and 323.
                    int insertOffset = cubaApplyNodeRange.getStart() + applyShift;
                    String toInsert = "apply(plugin: '" + ideType + "')\n";
                    if (needsJavaPlugin(ideType, rootNode, applyCubaNode)) {
                        toInsert += "apply(plugin: 'java')\n";
                    }
                    insertedItems.put(insertOffset, toInsert);
                    applyShift += toInsert.length();
                }

                for (Map.Entry<Integer, String> item : insertedItems.entrySet()) {
                    sb.insert(item.getKey(), item.getValue());
                }
            }
        }
    }

    /**
     * Needed only for eclipse, only for an apply call whose parent node has type 0, and only when
     * no java plugin call exists yet.
     */
    private boolean needsJavaPlugin(String ideType, Node2 rootNode, Node2 applyCubaNode) {
        return applyCubaNode.getParent().getType() == 0 &&
                ideType.equals("eclipse") &&
                GradleParser.findPluginCall(rootNode, "java") == null;
    }

    /**
     * Swaps the JDBC driver lines when the database type changes: regexes for the old type's def
     * variable, jdbc(...) and testRuntime(...) calls are replaced across the whole text by the new
     * type's lines, each followed by the new driver config. Same type returns at once; an
     * unsupported type throws IllegalArgumentException.
     */
    private void updateMainDbProperties(ChangeSet changes, StringBuilder sb) {
        DatabaseConnection2 oldProperties = (DatabaseConnection2) changes.getOldValue("mainDbProperties");
        DatabaseConnection2 newProperties = (DatabaseConnection2) changes.getNewValue("mainDbProperties");

        if (oldProperties.getType() == newProperties.getType())
            return;

        String defPattern, jdbcPattern, testRuntimePattern;
        switch (oldProperties.getType()) {
            case HSQL:
                defPattern = "def\\s+hsql\\s*=\\s*\'.*?\'";
                jdbcPattern = "jdbc\\s*?\\(\\s*?hsql\\s*?\\)";
                testRuntimePattern = "testRuntime\\s*?\\(\\s*?hsql\\s*?\\)";
                break;
            case POSTGRES:
                defPattern = "def\\s+postgres\\s*=\\s*\'.*?\'";
                jdbcPattern = "jdbc\\s*?\\(\\s*?postgres\\s*?\\)";
                testRuntimePattern = "testRuntime\\s*?\\(\\s*?postgres\\s*?\\)";
                break;
            case MSSQL:
            case MSSQL_2012:
                defPattern = "def\\s+mssql\\s*=\\s*\'.*?\'";
                // With app component dependencies an mssql line may carry a trailing { ... }
                // closure, which the optional group captures so it is replaced too.
                if (BaseProjectUtils.usesAppComponentDependencies(project.getBaseProjectsGroup())) {
                    jdbcPattern = "jdbc\\s*?\\(\\s*?mssql\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?";
                    testRuntimePattern = "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)(\\s*\\{\\s*([^{}]*)\\s*})?";
                } else {
                    jdbcPattern = "jdbc\\s*?\\(\\s*?mssql\\s*?\\)";
                    testRuntimePattern = "testRuntime\\s*?\\(\\s*?mssql\\s*?\\)";
                }
                break;
            case ORACLE:
                defPattern = "def\\s+oracle\\s*=.+";
                jdbcPattern = "jdbc\\s*?\\(\\s*?oracle\\s*?\\)";
                testRuntimePattern = "testRuntime\\s*?\\(\\s*?oracle\\s*?\\)";
                break;
            case MYSQL:
                defPattern = "def\\s+mysql\\s*=.+";
                jdbcPattern = "jdbc\\s*?\\(\\s*?mysql\\s*?\\)";
                testRuntimePattern = "testRuntime\\s*?\\(\\s*?mysql\\s*?\\)";
                break;
            default:
                throw new IllegalArgumentException("Unsupported database type: " + oldProperties.getType());
        }

        String tomcatProperty = BaseProjectUtils.usesTomcat8(project.getBaseProjectsGroup())
                ? "cuba.tomcat.dir" : "tomcatDir";

        String driverDependency = newProperties.getJdbcDriverDependency();
        String driverDependencyConfig = newProperties.getJdbcDriverDependencyConfig();
        String defBlock, jdbcBlock, testBlock;
        switch (newProperties.getType()) {
            case HSQL:
                defBlock = "def hsql = '" + driverDependency + "'";
                jdbcBlock = "jdbc(hsql)" + driverDependencyConfig;
                testBlock = "testRuntime(hsql)" + driverDependencyConfig;
                break;
            case POSTGRES:
                defBlock = "def postgres = '" + driverDependency +"'";
                jdbcBlock = "jdbc(postgres)" + driverDependencyConfig;
                testBlock = "testRuntime(postgres)" + driverDependencyConfig;
                break;
            case MSSQL:
            case MSSQL_2012:
                defBlock = "def mssql = '" + driverDependency + "'";
                jdbcBlock = "jdbc(mssql)" + driverDependencyConfig;
                testBlock = "testRuntime(mssql)" + driverDependencyConfig;
                break;
            case ORACLE:
                // The backslash keeps replaceAll from reading $ as a group reference, so the
                // script gets files("$tomcatDir/lib/ojdbc6.jar"), or the dotted property name for
                // Tomcat 8 layouts.
                defBlock = "def oracle = files(\"\\$"+ tomcatProperty + "/lib/ojdbc6.jar\")";
                jdbcBlock = "jdbc(oracle)" + driverDependencyConfig;
                testBlock = "testRuntime(oracle)" + driverDependencyConfig;
                break;
            case MYSQL:
                defBlock = "def mysql = '" + driverDependency + "'";
                jdbcBlock = "jdbc(mysql)" + driverDependencyConfig;
                testBlock = "testRuntime(mysql)" + driverDependencyConfig;
                break;
            default:
                throw new IllegalArgumentException("Unsupported database type: " + newProperties.getType());
        }

        String text = sb.toString()
                .replaceAll(defPattern, defBlock)
                .replaceAll(jdbcPattern, jdbcBlock)
                .replaceAll(testRuntimePattern, testBlock);

        sb.replace(0, sb.length(), text);
    }

    /**
     * Plain text replacement of every occurrence of the old version, e.g. 6.3.1 to 6.4.0 anywhere
     * in the script, then the same for each Gradle plugin matched across the two groups by name
     * and artifact group.
     */
    private String replaceBaseProjectsGroupVersion(ChangeSet changes, String old) {
        ProjectGroup oldGroup = (ProjectGroup) changes.getOldValue("baseProjectsGroup");
        ProjectGroup newGroup = (ProjectGroup) changes.getNewValue("baseProjectsGroup");
        String newScript = old.replace(oldGroup.getVersion(), newGroup.getVersion());

        for (GradlePlugin oldPlugin : oldGroup.getGradlePlugins()) {
            for (GradlePlugin newPlugin : newGroup.getGradlePlugins()) {
                if (oldPlugin.getName().equals(newPlugin.getName()) &&
                        oldPlugin.getArtifactGroup().equals(newPlugin.getArtifactGroup())) {
                    newScript = newScript.replace(oldPlugin.getVersion(), newPlugin.getVersion());
                }
            }
        }

        return newScript;
    }

    /**
     * A Tomcat path inside the project is made relative with a root directory variable, e.g.
     * project /w/app and Tomcat /w/app/deploy/tomcat give $project.rootDir/deploy/tomcat for
     * Tomcat 8 layouts, otherwise $rootDir/deploy/tomcat. Paths outside the project are written as
     * given.
     */
    private void updateTomcatPath(ChangeSet changes, StringBuilder sb) {
        String tomcatPath = (String) changes.getNewValue("tomcatPath");

        Path projectPath = Paths.get(project.getPath());
        Path tomcatAbsolutePath = Paths.get(tomcatPath);
        if (tomcatAbsolutePath.startsWith(projectPath)) {
            String rootDirSymbol = BaseProjectUtils.usesTomcat8(project.getBaseProjectsGroup()) ?
                    "$project.rootDir/" : "$rootDir/";
            tomcatPath = rootDirSymbol + FileUtils2.toUnixPath(projectPath.relativize(tomcatAbsolutePath));
        }

        BuildPropertyWriter propertyWriter = createPropertyWriter();
        propertyWriter.setTomcatDir(sb, tomcatPath);
    }

    private void updateCopyright(ChangeSet changes, StringBuilder sb) {
        String newCopyright = (String) changes.getNewValue("copyright");

        BuildPropertyWriter propertyWriter = createPropertyWriter();
        propertyWriter.setCopyright(sb, newCopyright);
    }

    private void updateClassComment(ChangeSet changes, StringBuilder sb) {
        String newComment = (String) changes.getNewValue("classComment");

        BuildPropertyWriter propertyWriter = createPropertyWriter();
        propertyWriter.setClassComment(sb, newComment);
    }

    /**
     * mavenLocal() is inserted at the start of the line where the repositories block begins when
     * it is requested and absent, and deleted with its leading whitespace when not requested but
     * present. A missing repositories block throws.
     */
    private void updateMavenLocal(ChangeSet changes, StringBuilder sb) {
        boolean mavenLocal = (boolean) changes.getNewValue("mavenLocal");

        Node2 builscript = scriptParser.parse(sb.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 mavenLocalCall = GradleParser.findCall(builscript, "mavenLocal");
        if (mavenLocal && mavenLocalCall == Node2.NIL) {
            Node2 mavenBlock = GradleParser.findRepositoriesBlock(builscript);
            if (mavenBlock == Node2.NIL) {
                throw new IllegalStateException("Maven node not found in build.gradle");
            }

            int offset = mavenBlock.getRange(sb).getStart();
            int startLoc = NodeUtils.findLineStartIndex(sb, offset);

            sb.insert(startLoc, "        mavenLocal()\n");
        } else if (!mavenLocal && mavenLocalCall != Node2.NIL) {
            TextRange range = mavenLocalCall.getRange(sb);

            int start = range.getStart();
            while (start > 0 && Character.isWhitespace(sb.charAt(start - 1)))
                start--;
            sb.delete(start, range.getEnd());
        }
    }

    /**
     * Web themes are only ever added here: a module variable and a module definition.
     */
    public void updateWebThemes(StringBuilder builder) {
        String module = "web-themes";
        updateModuleVariable(builder, module, true);
        updateModuleDefinition(builder, module, true);
    }

    /**
     * Desktop toggles its variable, configure list entry, module definition and the webstart entry
     * of the undeploy task.
     */
    public void updateDesktopClient(StringBuilder builder, boolean included) {
        String module = "desktop";
        updateModuleVariable(builder, module, included);
        updateModuleDependency(builder, module, included);
        updateModuleDefinition(builder, module, included);
        updateUndeployTask(builder, "webstart", included);
    }

    /**
     * Portal also toggles its undeploy entry and its deploy dependency in the restart task.
     */
    public void updatePortal(StringBuilder builder, boolean included) {
        String module = "portal";
        updateModuleVariable(builder, module, included);
        updateModuleDependency(builder, module, included);
        updateModuleDefinition(builder, module, included);
        updateUndeployTask(builder, module, included);
        updateRestartTask(builder, module, included);
    }

    /**
     * With app component support, the web toolkit also adds or removes the jar block in the web
     * module.
     */
    public void updateWebToolkit(StringBuilder builder, boolean included) {
        String module = "web-toolkit";
        updateModuleVariable(builder, module, included);
        updateModuleDependency(builder, module, included);
        updateModuleDefinition(builder, module, included);
        updateRestartTask(builder, module, included);
        if (BaseProjectUtils.supportsAppComponents(project.getBaseProjectsGroup())) {
            if (included) {
                insertModuleProperty(builder, "webModule", String.format(widgetSetJarTemplate, project.getRootPath()));
            } else {
                removeModuleProperty(builder, "webModule", "jar");
            }
        }
    }

    /**
     * The polymer client has no configure list entry; its undeploy entry uses the name front.
     */
    public void updatePolymerClient(StringBuilder builder, boolean included) {
        updateModuleVariable(builder, "polymer-client", included);
        updateModuleDefinition(builder, "polymer-client", included);

        updateUndeployTask(builder, "front", included);
    }

    /**
     * Converts a dashed module name to camel case plus Module: web-toolkit gives webToolkitModule,
     * desktop gives desktopModule.
     */
    private String toModuleName(String module) {
        List<String> nameParts = Arrays.asList(module.split("-"));

        StringBuilder sb = new StringBuilder(nameParts.get(0));
        if (nameParts.size() > 1) {
            for (int i = 1; i < nameParts.size(); i++) {
                sb.append(StringUtils.capitalize(nameParts.get(i)));
            }
        }
        sb.append("Module");

        return sb.toString();
    }

    /**
     * E.g. web-toolkit gives pm/newModule/configureWebToolkitModule.gradle.
     */
    private String toConfigureGradlePath(String module) {
        return "pm/newModule/configure" + StringUtils.capitalize(toModuleName(module)) + ".gradle";
    }

    /**
     * Adding inserts def <name>Module = project(':<prefix>-<module>') after the last type-9 node
     * with a Module value, e.g. def portalModule = project(':shop-portal'). Removing deletes the
     * found declaration plus the character after it.
     */
    private void updateModuleVariable(StringBuilder builder, String module, boolean included) {
        Node2 root = scriptParser.parse(builder.toString(), "build.gradle", SourceLanguage.GROOVY);
        if (included) {
            List<Node2> moduleRefs = root.findAllDescendants(n -> n != null && n.getType() == 9 &&
                    n.hasChild(NodeFilters.withValue("Module")));
            if (moduleRefs.isEmpty())
                return;
            Node2 lastRef = moduleRefs.get(moduleRefs.size() - 1);
            builder.insert(lastRef.getRange(builder).getEnd(),
                    String.format("\ndef %s = project(':%s-%s')", toModuleName(module), project.getModulePrefix(), module));
        } else {
            Node2 depRef = GradleParser.findDependencyByName(root, toModuleName(module));
            TextRange range = depRef.getRange(builder);
            builder.replace(range.getStart(), range.getEnd() + 1, "");
        }
    }

    /**
     * Edits the configure([...]) module list: adding appends ", portalModule" after the last
     * Module reference; removing deletes the entry with the two characters before it, the ", "
     * separator. A missing configure block or entry leaves the text alone.
     */
    private void updateModuleDependency(StringBuilder builder, String module, boolean included) {
        Node2 root = scriptParser.parse(builder.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 configureBlock = GradleParser.findConfigureBlock(root);
        if (configureBlock == null)
            return;
        if (included) {
            List<Node2> moduleRefs = configureBlock.findAllDescendants(NodeFilters.withValue("Module"));
            if (moduleRefs.isEmpty())
                return;
            Node2 lastRef = moduleRefs.get(moduleRefs.size() - 1);
            builder.insert(lastRef.getRange(builder).getEnd(), ", " + toModuleName(module));
        } else {
            Node2 coreLiteral = configureBlock.findChild(NodeFilters.named(toModuleName(module)));
            if (coreLiteral == Node2.NIL)
                return;
            TextRange textRange = coreLiteral.getRange(builder);
            builder.replace(textRange.getStart() - 2, textRange.getEnd(), "");
        }
    }

    /**
     * Adding renders the module's configure template and inserts it after the sibling of the last
     * closure's parent. Removing deletes the named call's grandparent range, widened by one
     * character on each side.
     */
    private void updateModuleDefinition(StringBuilder builder, String module, boolean included) {
        Node2 root = scriptParser.parse(builder.toString(), "build.gradle", SourceLanguage.GROOVY);
        if (included) {
            templateContext.setProject(project);
            Map<String, Object> params = templateContext.createTemplateParameters();
            String templateContent = templateRenderer.render(toConfigureGradlePath(module), params);

            List<Node2> allCalls = GradleParser.findAllClosures(root);
            if (allCalls.isEmpty())
                return;
            Node2 lastCall = allCalls.get(allCalls.size() - 1);
            builder.insert(lastCall.getParent().getNextSibling().getRange(builder).getEnd(), templateContent);
        } else {
            TextRange range = GradleParser.findNamedCall(root, toModuleName(module))
                    .getParent().getParent().getRange(builder);
            builder.replace(range.getStart() - 1, range.getEnd() + 1, "");
        }
    }

    /**
     * Adding puts a delete(...) line for the <prefix>-<module> webapp directory, e.g. shop-portal,
     * at the end of the undeploy task. Removing deletes that statement with the four characters
     * before it, its indent, and the line break after it. Without an undeploy task nothing
     * changes.
     */
    private void updateUndeployTask(StringBuilder builder, String module, boolean included) {
        Node2 root = scriptParser.parse(builder.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 task = GradleParser.findTaskByName(root, "undeploy");
        if (task == null) return;
        if (included) {
            builder.insert(task.getNextSibling().getRange(builder).getEnd(), String.format(
                    "\n    delete(\"$cuba.tomcat.dir/webapps/%s-%s\")",
                    project.getModulePrefix(), module));
        } else {
            TextRange range = task.findChild(n -> n != null && n.getType() == 28 &&
                    n.hasChild(NodeFilters.named("delete")) && n.hasChild(NodeFilters.withName(module)))
                    .getRange(builder);
            builder.replace(range.getStart() - 4, range.getEnd() + 1, "");
        }
    }

    /**
     * Adding appends ", ':<prefix>-<module>:deploy'" after the first argument list of restart's
     * dependsOn, e.g. ':shop-portal:deploy'; removing deletes the matching argument with the ", "
     * before it.
     */
    private void updateRestartTask(StringBuilder builder, String module, boolean included) {
        Node2 root = scriptParser.parse(builder.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 task = GradleParser.findCallIn(root, "restart");
        if (task == null) return;
        Node2 dependsOnCall = task.findChild(NodeFilters.withMethodName("dependsOn"));
        if (included) {
            builder.insert(dependsOnCall.getLastChild().findChild(NodeFilters.ofType(33))
                    .getNextSibling().getRange(builder).getEnd(), String.format(", ':%s-%s:deploy'", project.getModulePrefix(), module));
        } else {
            TextRange range = dependsOnCall.getLastChild().findChild(NodeFilters.withName(module))
                    .getParent().getRange(builder);
            builder.replace(range.getStart() - 2, range.getEnd(), "");
        }
    }

    /**
     * Inserts the text right after the dependencies block of the named module call; returns if
     * either is missing.
     */
    public void insertModuleProperty(StringBuilder builder, String module, String propText) {
        Node2 root = scriptParser.parse(builder.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 webModuleNode = GradleParser.findNamedCall(root, module);
        if (webModuleNode == Node2.NIL)
            return;
        Node2 dependenciesNode = GradleParser.findDependenciesBlock(webModuleNode);
        if (dependenciesNode == Node2.NIL)
            return;
        builder.insert(AbstractSourceEditorHelper.getTextSpan(dependenciesNode, builder).getEnd(), propText);
    }

    /**
     * Removes the last child of the dependencies block's parent if it has the named property,
     * together with the two characters after it.
     */
    private void removeModuleProperty(StringBuilder builder, String module, String propName) {
        Node2 root = scriptParser.parse(builder.toString(), "build.gradle", SourceLanguage.GROOVY);
        Node2 webModuleNode = GradleParser.findNamedCall(root, module);
        if (webModuleNode == Node2.NIL)
            return;
        Node2 dependenciesNode = GradleParser.findDependenciesBlock(webModuleNode).getParent();
        if (dependenciesNode == Node2.NIL)
            return;
        // remove the last node if it names the property
        Node2 lastNode = dependenciesNode.getLastChild();
        if (lastNode != Node2.NIL && lastNode.hasChild(NodeFilters.named(propName))) {
            TextRange textRange = AbstractSourceEditorHelper.getTextSpan(lastNode, builder);
            builder.replace(textRange.getStart(), textRange.getEnd() + 2, "");
            return;
        }
    }

    /**
     * Writes the main database settings into both createDb and updateDb: host escaped for a
     * Java-style string, database name, dbms id, user and password. dbmsVersion and
     * connectionParams are set when non-empty and removed otherwise; the Oracle system user and
     * password go into createDb only and are removed for other types.
     */
    private void updateDbConfigurations(StringBuilder builder) {
        updateDbProperty(builder, "createDb", "host",
                StringEscapeUtils.escapeJava(project.getMainDbProperties().getHost()));
        updateDbProperty(builder, "updateDb", "host",
                StringEscapeUtils.escapeJava(project.getMainDbProperties().getHost()));
        updateDbProperty(builder, "createDb", "dbName",
                project.getMainDbProperties().getDatabaseName());
        updateDbProperty(builder, "updateDb", "dbName",
                project.getMainDbProperties().getDatabaseName());

        updateDbProperty(builder, "createDb", "dbms",
                project.getMainDbProperties().getType().getId());
        updateDbProperty(builder, "updateDb", "dbms",
                project.getMainDbProperties().getType().getId());

        String dbmsVersion = project.getMainDbProperties().getType().getDbmsVersion();
        if (StringUtils.isNotBlank(dbmsVersion)) {
            updateDbProperty(builder, "createDb", "dbmsVersion", dbmsVersion);
            updateDbProperty(builder, "updateDb", "dbmsVersion", dbmsVersion);
        } else {
            removeDbProperty(builder, "createDb", "dbmsVersion");
            removeDbProperty(builder, "updateDb", "dbmsVersion");
        }

        String connectionParams = project.getMainDbProperties().getConnectionParams();
        if (!Strings.isNullOrEmpty(connectionParams)) {
            updateDbProperty(builder, "createDb", "connectionParams", connectionParams);
            updateDbProperty(builder, "updateDb", "connectionParams", connectionParams);
        } else {
            removeDbProperty(builder, "createDb", "connectionParams");
            removeDbProperty(builder, "updateDb", "connectionParams");
        }

        updateDbProperty(builder, "createDb", "dbUser",
                project.getMainDbProperties().getUser());
        updateDbProperty(builder, "updateDb", "dbUser",
                project.getMainDbProperties().getUser());

        updateDbProperty(builder, "createDb", "dbPassword",
                project.getMainDbProperties().getPassword());
        updateDbProperty(builder, "updateDb", "dbPassword",
                project.getMainDbProperties().getPassword());

        if (project.getMainDbProperties().getType() == DatabaseType.ORACLE) {
            updateDbProperty(builder, "createDb", "oracleSystemUser",
                    project.getMainDbProperties().getSystemUser());
            updateDbProperty(builder, "createDb", "oracleSystemPassword",
                    project.getMainDbProperties().getSystemPassword());
        } else {
            removeDbProperty(builder, "createDb", "oracleSystemUser");
            removeDbProperty(builder, "createDb", "oracleSystemPassword");
        }
    }

    /**
     * Replaces an existing value with the quoted new one or inserts a new property line; each call
     * re-parses, so a chain of calls sees the earlier edits.
     */
    private void updateDbProperty(StringBuilder builder, String task, String property, String newValue) {
        Node2 node = findDbPropertyNode(builder, task, property);
        if (node != null) {
            TextRange range = node.getRange(builder);
            builder.replace(range.getStart(), range.getEnd(), "'" + newValue + "'");
        } else {
            insertDbProperty(builder, task, property, newValue);
        }
    }

    /**
     * Deletes the whole statement holding the property, its grandparent when that has type 28,
     * with leading whitespace; an absent property means no change.
     */
    private void removeDbProperty(StringBuilder builder, String task, String property) {
        Node2 node = findDbPropertyNode(builder, task, property);
        if (node != null) {
            Node2 expressionStmt = node.getParent().getParent();
            if (expressionStmt.getType() == 28) {
                TextRange range = expressionStmt.getRange(builder);

                int start = range.getStart();
                while (start > 0 && Character.isWhitespace(builder.charAt(start - 1)))
                    start--;
                builder.delete(start, range.getEnd());
            }
        }
    }

    public Node2 findDbPropertyNode(StringBuilder builder, String task, String property) {
        return GradleParser.findNestedSetting(scriptParser, builder.toString(), task, property);
    }

    /**
     * Inserts property = 'value' on a new line with eight spaces of indent, one character past the
     * task's start, e.g. dbName = 'demo'. A task missing from the script is skipped.
     */
    public void insertDbProperty(StringBuilder builder, String task, String property, String value) {
        Node2 taskNode = GradleParser.findSetting(scriptParser, builder.toString(), task);
        if (taskNode == null)
            return;

        builder.insert(taskNode.getRange(builder).getStart() + 1,
                "\n        " + property + " = '" + value + "'");
    }

    /**
     * Rebuilds the main data source and the commented-out additional sources in Tomcat's
     * context.xml, adds data store resources when those changed, and writes the result. A null
     * path is only logged.
     */
    private void updateTomcatContextXml(ChangeSet changes) {
        Path tomcatContextPath = project.getFiles().getTomcatContextXml();
        if (tomcatContextPath == null) {
            logger.warn("Tomcat's context.xml not found");
            return;
        }

        Element contextEl = XmlUtils.parse(tomcatContextPath).getDocumentElement();

        // main data source
        Element mainResource = null;
        for (Element resource : DomUtil.getChildren(contextEl, "Resource")) {
            if ("jdbc/CubaDS".equals(resource.getAttribute("name"))) {
                mainResource = resource;
                break;
            }
        }
        configureDataSource(contextEl, mainResource, "jdbc/CubaDS", project.getMainDbProperties());

        addAdditionalDataSources(contextEl);

        if (changes.isChanged("dataStores")) {
            dataStoreSupport.addDataStoreResources(contextEl, (List) changes.getOldValue("dataStores"), this);
        }

        String newContextXml = XmlUtils.serialize(contextEl, project);
        fileWriter.writeFile(tomcatContextPath, newContextXml);
    }

    /**
     * Creates the resource when absent, with pool defaults of 20 total, 2 idle and a 5000 ms wait,
     * using Tomcat 8 attribute names when the base group uses that layout. Driver, url, user and
     * password are then set on every call, and on Tomcat 8 the validation query is set or removed.
     */
    @Override
    public void configureDataSource(Element contextEl, Element resource, String jndiName, DatabaseConnection2 dbProperties) {
        boolean tomcat8 = BaseProjectUtils.usesTomcat8(project.getBaseProjectsGroup());
        if (resource == null) {
            resource = DomUtil.appendChild(contextEl, "Resource");

            resource.setAttribute("name", jndiName);
            resource.setAttribute("type", "javax.sql.DataSource");

            resource.setAttribute(tomcat8 ? "maxTotal" : "maxActive", "20");
            resource.setAttribute("maxIdle", "2");
            resource.setAttribute(tomcat8 ? "maxWaitMillis" : "maxWait", "5000");
        }

        // changed properties
        resource.setAttribute("driverClassName", dbProperties.getDriver());
        resource.setAttribute("url", dbProperties.getUrl());
        resource.setAttribute("username", dbProperties.getUser());
        resource.setAttribute("password", dbProperties.getPassword());

        if (tomcat8) {
            String validationQuery = dbProperties.getValidationQuery();
            if (validationQuery != null) {
                resource.setAttribute("validationQuery", validationQuery);
            } else {
                resource.removeAttribute("validationQuery");
            }
        }
    }

    /**
     * Drops the comments whose text starts with <Resource, then adds a fresh comment for each
     * additional database. Each holds a serialized Resource element with the main JNDI name and
     * that connection's values, with trailing whitespace trimmed. These sources stay inactive
     * inside comments.
     */
    private void addAdditionalDataSources(Element contextEl) {
        // Remove existing additional data sources
        NodeList nodeList = contextEl.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.COMMENT_NODE) {
                Comment comment = (Comment) node;
                String content = comment.getData();
                if (!StringUtils.isBlank(content) && content.trim().startsWith("<Resource")) {
                    contextEl.removeChild(comment);
                }
            }
        }

        // Add additional data sources as comments
        boolean tomcat8 = BaseProjectUtils.usesTomcat8(project.getBaseProjectsGroup());
        for (DatabaseConnection2 connection : project.getAdditionalDb()) {
            Element resource = DomUtil.newDocument("Resource");

            resource.setAttribute("name", "jdbc/CubaDS");
            resource.setAttribute("type", "javax.sql.DataSource");

            resource.setAttribute(tomcat8 ? "maxTotal" : "maxActive", "20");
            resource.setAttribute("maxIdle", "2");
            resource.setAttribute(tomcat8 ? "maxWaitMillis" : "maxWait", "5000");

            // changed properties
            resource.setAttribute("driverClassName", connection.getDriver());
            resource.setAttribute("url", connection.getUrl());
            resource.setAttribute("username", connection.getUser());
            resource.setAttribute("password", connection.getPassword());

            if (tomcat8) {
                String validationQuery = connection.getValidationQuery();
                if (validationQuery != null) {
                    resource.setAttribute("validationQuery", validationQuery);
                }
            }

            // Trailing whitespace is trimmed so the comment closes right after the element text.
            String xmlCode = XmlUtils.serialize(resource, project);
            int endTrimIndex = xmlCode.length();
            while (Character.isWhitespace(xmlCode.charAt(endTrimIndex - 1)))
                endTrimIndex--;
            xmlCode = xmlCode.substring(0, endTrimIndex);
            contextEl.appendChild(contextEl.getOwnerDocument().createComment(xmlCode));
        }
    }

    /**
     * Acts for IDEA only when the .ipr file exists and for Eclipse only when .project exists: a
     * true argument calls the enable method, false the disable method.
     */
    private void toggleIdeProjectFiles(boolean newVcs) {
        if (project.isIdeIdea() && Files.exists(Paths.get(project.getPath(), project.getName() + ".ipr"))) {
            if (newVcs) {
                ideSupport.enableIdea();
            } else {
                ideSupport.disableIdea();
            }
        }
        if (project.isIdeEclipse() && Files.exists(Paths.get(project.getPath(), ".project"))) {
            if (newVcs) {
                ideSupport.enableEclipse();
            } else {
                ideSupport.disableEclipse();
            }
        }
    }

    /**
     * Acts only when the presence of a base project named charts differs between the old and new
     * lists; the web toolkit, charts and widget set updaters then run, told whether charts is
     * present now.
     */
    private void updateChartsModule(ChangeSet changes) {
        Set<BaseProject> oldSet = Project.toSet((List<BaseProject>) changes.getOldValue("baseProjects"));
        Set<BaseProject> newSet = Project.toSet((List<BaseProject>) changes.getNewValue("baseProjects"));

        boolean old = false;
        boolean added = false;
        for (BaseProject rp : oldSet) {
            if ("charts".equals(rp.getName())) {
                old = true;
                break;
            }
        }
        for (BaseProject rp : newSet) {
            if ("charts".equals(rp.getName())) {
                added = true;
                break;
            }
        }

        if (old != added) {
            new WebToolkitUpdater(this).update();
            new ChartsUpdater(this).update(added);
            new WidgetSetUpdater(this).update(added);
        }
    }

    /**
     * Runs only with a polymer client; update and then remove are both called with the new prefix.
     */
    private void updatePolymerClientModule(String modulePrefix) {
        if (!project.isPolymerClient())
            return;

        PolymerClientUpdater updater = new PolymerClientUpdater(this);
        updater.update(modulePrefix);
        updater.remove(modulePrefix);
    }

    private BuildPropertyWriter createPropertyWriter() {
        if (BaseProjectUtils.usesTomcat8(project.getBaseProjectsGroup())) {
            return new CubaConfigWriter(scriptParser);
        } else {
            return new ExtPropertyWriter(scriptParser);
        }
    }
}
