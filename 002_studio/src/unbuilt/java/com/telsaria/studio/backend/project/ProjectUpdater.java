/*
 * Keeps a project's Gradle scripts, application properties, web.xml, context.xml and related
 * descriptors in step with changes to the project model. The class subscribes to an event bus
 * between register and unregister. onSettingsChanged receives a batch of changed settings and
 * dispatches each changed key to an editor. Most editors change build.gradle or settings.gradle as
 * text in a StringBuilder, reparsing the script with the Groovy parser before each edit so node
 * ranges match the current text. updateBuildGradle and updateSettingsGradle collect their edits in
 * one buffer each and write it once. Some changes instead regenerate whole scripts from templates,
 * and failures are posted back on the bus as an ErrorEvent.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ArtifactDownloader;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.GradleTaskRunner;
import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.schema.DataStoreManager;
import com.telsaria.studio.backend.editor.ddl.CustomDdlGenerator;
import com.telsaria.studio.backend.groovy.GroovyNodes;
import com.telsaria.studio.backend.groovy.GroovyParser;
import com.telsaria.studio.backend.groovy.ScriptEdits;
import com.telsaria.studio.backend.groovy.ScriptNode;
import com.telsaria.studio.backend.groovy.util.DbManager;
import com.telsaria.studio.backend.groovy.util.TextPositions;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.AppProperties2;
import com.telsaria.studio.backend.properties.AppProperties3;
import com.telsaria.studio.backend.properties.DatasourceNode;
import com.telsaria.studio.backend.properties.DesktopAppProperties;
import com.telsaria.studio.backend.properties.ModuleType;
import com.telsaria.studio.backend.properties.PortalAppProperties;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.backend.settings.SettingScope;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.common.ArtifactResolver;
import com.telsaria.studio.common.Checks;
import com.telsaria.studio.common.ConfPathPatterns;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.GroovyBlockRange;
import com.telsaria.studio.common.InternalChangeSource;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.errors.StudioException;
import com.telsaria.studio.common.event.ConfigChangedEvent;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.MessageEvent;
import com.telsaria.studio.common.event.ModuleChangedEvent;
import com.telsaria.studio.common.event.ModulePrefixChangedEvent;
import com.telsaria.studio.common.event.Parameters;
import com.telsaria.studio.common.event.PolymerClientCreatedEvent;
import com.telsaria.studio.common.event.ProjectRefreshEvent;
import com.telsaria.studio.common.event.WidgetSetAddedEvent;
import com.telsaria.studio.common.model.ContainerDbType;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.CubaRepository;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DeployConfig;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GroovyLanguage;
import com.telsaria.studio.common.model.MavenDependency;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.UberJar;
import com.telsaria.studio.common.model.Vcs;
import com.telsaria.studio.common.model.WidgetSetStyle;
import com.telsaria.studio.common.model.cloud.Jelastic;
import com.telsaria.studio.common.model.dbprop.CustomDbProperties;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.module.GradlePlugin;
import com.telsaria.studio.common.model.module.ModuleScope;
import com.telsaria.studio.common.model.module.SourcesConfig;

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

/**
 * Implements XmlElementMerger through updateResourceElement; the data-store handler receives this
 * object when it updates config files and context.xml for additional data stores.
 */
public class ProjectUpdater implements XmlElementMerger {

    /**
     * Project model after the change: editors read current values from its getters and take
     * previous values from the Parameters of the event.
     */
    protected Project project;
    protected EventBus eventBus;
    protected GroovyParser scriptParser;
    protected ProjectRegistry projectFiles;
    protected ProjectFileWriter fileManager;
    protected TemplateEngine templateEngine;
    /**
     * Used here only through refresh(true), called when base projects, the base group or the main
     * snapshot repository change.
     */
    protected ArtifactDownloader projectRefresher;
    protected GradleTaskRunner gradleRunner;
    /**
     * Used here only for reportProgress messages, sent just before settings.gradle or build.gradle
     * is regenerated from a template.
     */
    protected ArtifactResolver progressReporter;
    protected Settings projectContext;
    protected ProjectControl ideIntegration;
    protected ThemeManager extraModuleHandler;
    protected DbManager scriptCache;
    /**
     * Creates the web-toolkit and polymer-client modules and removes modules by directory name
     * when those flags change.
     */
    protected ProjectGenerator componentToggler;
    protected JelasticScriptUpdater jelasticHandler;
    protected WarTaskEditor warBuildHandler;
    protected UberJarTaskEditor uberJarHandler;
    /**
     * Handles additional data stores: their app properties, config files, build.gradle entries,
     * context.xml resources and the per-module updates that follow when desktop or portal is
     * toggled.
     */
    private DataStoreManager dbPropertiesHandler;
    /**
     * Persists project settings; called after the hotDeployMapping values are rewritten for a new
     * module prefix.
     */
    private ProjectDbProperties settingsStore;
    /**
     * Sets properties per ModuleType; used for connection URLs, web context names, web ports and
     * the polymer client module.
     */
    protected AppProperties appPropertyStore;
    /**
     * The writers for core, web, portal and desktop are passed as DatasourceNode to
     * updateWebXmlAppProperties and updateAppComponentsProperty, each giving its module's web.xml
     * path and appComponents property.
     */
    protected AppProperties2 coreConfigWriter;
    protected AppProperties3 webConfigWriter;
    protected PortalAppProperties portalConfigWriter;
    private DesktopAppProperties desktopConfigWriter;

    Logger log = LoggerFactory.getLogger(getClass());
    private ProjectStore workspaceInfo;

    /**
     * Rendered by templateEngine.renderText in addPremiumRepository, which fills the three
     * Studio_PREMIUM_* keys. Credentials come from root project properties when they are set,
     * otherwise from environment variables. The leading newline and eight-space indent fit it
     * directly after the closing brace of the main repository block.
     */
    public static final String premiumRepositoryTemplate = "\n        maven {\n            url '${Studio_PREMIUM_REPOSITORY_URL}'\n            credentials {\n                username(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_USER'))\n                password(rootProject.hasProperty('${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}') ? rootProject['${Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP}'] : System.getenv('CUBA_PREMIUM_PASSWORD'))\n            }\n        }";
    /**
     * Format string whose single %s receives the project's root path; updateWebToolkit inserts the
     * result after webModule's dependencies block so the toolkit client sources under that path
     * are copied into the jar.
     */
    public static String webToolkitTemplate = "\n\n    jar {\n        with copySpec {\n            from sourceSets.main.allJava\n            include \"%s/web/toolkit/ui/client/**\"\n        }\n    }\n";

    /**
     * Shared parameter builder; every template render calls init(project) and then build(), so
     * parameters always reflect the project at render time.
     */
    private ProjectParamsBuilder templateContext;

    public ProjectUpdater(Project project, EventBus eventBus, GroovyParser scriptParser, ProjectRegistry projectFiles,
                          ProjectFileWriter fileManager, JelasticScriptUpdater jelasticHandler,
                          TemplateEngine templateEngine, ArtifactDownloader projectRefresher,
                          GradleTaskRunner gradleRunner, ArtifactResolver progressReporter,
                          Settings projectContext, ProjectControl ideIntegration, ThemeManager extraModuleHandler,
                          DbManager scriptCache, ProjectGenerator componentToggler,
                          ProjectDbProperties settingsStore, AppProperties appPropertyStore,
                          AppProperties2 coreConfigWriter, AppProperties3 webConfigWriter,
                          PortalAppProperties portalConfigWriter, ProjectStore workspaceInfo,
                          DataStoreManager dbPropertiesHandler, DesktopAppProperties desktopConfigWriter,
                          WarTaskEditor warBuildHandler, UberJarTaskEditor uberJarHandler, ProjectParamsBuilder templateContext) {
        this.project = project;
        this.eventBus = eventBus;
        this.scriptParser = scriptParser;
        this.projectFiles = projectFiles;
        this.fileManager = fileManager;
        this.templateEngine = templateEngine;
        this.projectRefresher = projectRefresher;
        this.gradleRunner = gradleRunner;
        this.progressReporter = progressReporter;
        this.projectContext = projectContext;
        this.ideIntegration = ideIntegration;
        this.extraModuleHandler = extraModuleHandler;
        this.scriptCache = scriptCache;
        this.componentToggler = componentToggler;
        this.settingsStore = settingsStore;
        this.appPropertyStore = appPropertyStore;
        this.coreConfigWriter = coreConfigWriter;
        this.webConfigWriter = webConfigWriter;
        this.portalConfigWriter = portalConfigWriter;
        this.workspaceInfo = workspaceInfo;
        this.jelasticHandler = jelasticHandler;
        this.dbPropertiesHandler = dbPropertiesHandler;
        this.desktopConfigWriter = desktopConfigWriter;
        this.warBuildHandler = warBuildHandler;
        this.uberJarHandler = uberJarHandler;
        this.templateContext = templateContext;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    /**
     * Detaches from the bus so a disposed updater no longer edits files.
     */
    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    /**
     * Applies a batch of setting changes in a fixed order: artifact refresh, module creation or
     * removal, Gradle script edits or regeneration, deployment handlers, context.xml and data
     * stores, base-project components, the REST dispatcher, module prefix follow-ups, IDE files
     * and version reload. Module directories exist before the scripts include them, and
     * applyModulePrefix runs after the scripts already carry the new prefix.
     */
    @Subscribe
    public void onSettingsChanged(ConfigChangedEvent event) {
        // Events whose source is an InternalChangeSource are dropped without any file change.
        if (event.getSource() instanceof InternalChangeSource)
            return;

        try {
            Parameters parameters = event.getChanges();
            // Artifacts are refreshed first, before any script or property is touched, when the
            // base-project list, the base group or the main snapshot repository changes.
            if (parameters.isChanged("ownBaseProjects") || parameters.isChanged("baseProjectsGroup") || hasCubaRepositoryChanged(parameters)) {
                projectRefresher.refresh(true);
            }

            // Turning the toolkit on creates the module, configures web.xml and sets
            // cuba.web.widgetSet to <rootPackage>.web.toolkit.ui.AppWidgetSet; turning it off
            // removes the module and passes null as the property value.
            if (parameters.isChanged("webToolkit")) {
                if (project.isWebToolkit()) {
                    componentToggler.createWebToolkitModule(project);
                    new WebXmlConfigurer(this).configure();
                    webConfigWriter.updateProperty("cuba.web.widgetSet",
                            project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet", null);
                } else {
                    componentToggler.removeModule(project, "web-toolkit");
                    webConfigWriter.updateProperty("cuba.web.widgetSet", null, null);
                }
            }

            // Listeners are told about a new polymer client only after the module has been
            // created.
            if (parameters.isChanged("polymerClient")) {
                if (project.isPolymerClient()) {
                    componentToggler.createPolymerClientModule(project, appPropertyStore);
                    eventBus.post(new PolymerClientCreatedEvent());
                } else {
                    componentToggler.removeModule(project, "polymer-client");
                }
            }

            // Read from the project after the change, so it reflects the new base group when that
            // changed in the same batch.
            boolean baseGroupAfter62 = VersionUtils.isAfter62(project.getBaseProjectsGroup());
            boolean modulePrefixChanged = parameters.isChanged("modulePrefix");

            // When VersionUtils.isAfter62 is false for the group, a base-project change
            // regenerates both scripts from templates and cleans; otherwise it falls through to
            // the in-place edits below.
            if (parameters.isChanged("ownBaseProjects") && !baseGroupAfter62) {
                recreateProjectFiles();
                restartTomcatIfNeeded(parameters);
            } else if (modulePrefixChanged) {
                // A script that declares a modulePrefix variable only needs its literal rewritten
                // by the updater; a script without one spells the prefix out in module names and
                // is regenerated from its template instead.
                String buildGradle = FileUtils2.read(project.getFiles().getBuildGradle());
                boolean groovyConfigure = false;

                ScriptNode buildGradleScript = scriptParser.parse(buildGradle, "", GroovyLanguage.GROOVY);
                if (isModulePrefixAssigned(buildGradleScript))
                    updateBuildGradle(parameters);
                else {
                    groovyConfigure = true;
                    recreateBuildGradle();
                }

                String settingsGradle = FileUtils2.read(project.getFiles().getSettingsGradle());
                ScriptNode settingsGradleScript = scriptParser.parse(settingsGradle, "", GroovyLanguage.GROOVY);
                if (isModulePrefixAssigned(settingsGradleScript))
                    updateSettingsGradle(parameters);
                else {
                    groovyConfigure = true;
                    recreateSettingsGradle();
                }

                // Clean, Tomcat cleanup and a possible Tomcat rebuild run once here even when both
                // scripts were regenerated.
                if (groovyConfigure) {
                    cleanTomcatDirs();
                    gradleRunner.run(true, "clean");
                    restartTomcatIfNeeded(parameters);
                }
            } else {
                // Each updater returns at once unless one of its own keys changed, so calling both
                // is harmless.
                updateBuildGradle(parameters);
                updateSettingsGradle(parameters);
            }

            // These handlers receive the new setting value directly; recreateBuildGradle calls the
            // same handlers with values read from the project after a regeneration.
            if (parameters.isChanged("jelastic")) {
                Jelastic jelastic = parameters.getNewValue("jelastic");
                jelasticHandler.apply(jelastic);
            }

            if (parameters.isChanged("warBuild")) {
                DeployConfig warBuild = parameters.getNewValue("warBuild");
                warBuildHandler.apply(warBuild);
            }

            if (parameters.isChanged("uberJar")) {
                UberJar uberJar = parameters.getNewValue("uberJar");
                uberJarHandler.apply(uberJar);
            }

            // context.xml is rewritten for either change; for data stores the second argument is
            // true only when the main database did not change in the same batch.
            if (parameters.isChanged("mainDbProperties") || parameters.isChanged("dataStores")) {
                updateTomcatContextXml(parameters);

                if (parameters.isChanged("dataStores")) {
                    dbPropertiesHandler.updateAppProperties(parameters.getOldValue("dataStores"), !parameters.isChanged("mainDbProperties"));
                    dbPropertiesHandler.updateConfigFiles(parameters.getOldValue("dataStores"), this);
                }
            }

            // The charts check runs on every base-project change, while app component properties
            // are edited only for groups where isAfter62 holds.
            if (parameters.isChanged("ownBaseProjects")) {
                updateChartsModule(parameters);
                if (baseGroupAfter62) {
                    updateAppComponents(parameters);
                }
            }

            // updateDispatcherSpringXml reads the old flag to decide between adding and removing
            // the REST component scan.
            if (parameters.isChanged("includeRestForWeb")) {
                updateDispatcherSpringXml(parameters);
            }

            // Runs after the Gradle scripts carry the new prefix; the desktop webstart path
            // becomes <prefix>-webstart, e.g. prefix app gives app-webstart, before the IDE model
            // reloads and listeners are told.
            if (modulePrefixChanged) {
                applyModulePrefix(parameters.getOldValue("modulePrefix"));

                DesktopModule desktopModule = project.findModule(DesktopModule.class);
                if (desktopModule != null)
                    desktopModule.setWebstartBasePath(project.getModulePrefix() + "-webstart");

                ideIntegration.reloadModel();

                eventBus.post(new ModulePrefixChangedEvent());
            }

            // IDE project files are regenerated for any change that alters the project name,
            // modules, repositories, module prefix or VCS; the VCS flag selects the WithVcs
            // regeneration.
            if (parameters.isChanged("name") || parameters.isChanged("baseProjectsGroup") || hasCubaRepositoryChanged(parameters)
                    || parameters.isChanged("ownBaseProjects") || parameters.isChanged("desktopClient") || parameters.isChanged("webToolkit")
                    || parameters.isChanged("portal") || parameters.isChanged("polymerClient") || parameters.isChanged("vcs") || modulePrefixChanged) {
                updateIdeIntegration(parameters.isChanged("vcs"));
            }

            // A version change needs no file edit beyond build.gradle, so the IDE side only
            // reloads the version and then the model.
            if (parameters.isChanged("artifactVersion") || parameters.isChanged("artifactSnapshot")) {
                ideIntegration.reloadProjectVersion();
                ideIntegration.reloadModel();
            }

        } catch (Throwable e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    /**
     * True only when the repository setting changed to a non-null repository that isSameAs rejects
     * and the current base group version ends with -SNAPSHOT. E.g. for a base version 7.0-SNAPSHOT
     * a new repository returns true, while for 7.0.1 it returns false, so no refresh or clean
     * follows.
     */
    private boolean hasCubaRepositoryChanged(Parameters parameters) {
        if (!parameters.isChanged("cubaRepository"))
            return false;

        Repository oldRepo = parameters.getOldValue("cubaRepository");
        Repository newRepo = parameters.getNewValue("cubaRepository");

        return newRepo != null
                && !newRepo.isSameAs(oldRepo)
                && StringUtils.endsWith(project.getBaseProjectsGroup().getVersion(), "-SNAPSHOT");
    }

    /**
     * StudioUtils derives the premium URL from the main repository URL; null means there is no
     * premium counterpart and the script is left alone. Otherwise the premium block is added when
     * isPremiumBaseProjectsAdded holds and deleted when it does not.
     */
    private void applyPremiumRepository(StringBuilder buildGradleBuilder) {
        String premiumRepositoryUrl = StudioUtils.getPremiumRepositoryUrl(project.getCubaRepositoryNN().getUrl());

        if (premiumRepositoryUrl == null) {
            return;
        }

        if (project.isPremiumBaseProjectsAdded()) {
            addPremiumRepository(premiumRepositoryUrl, buildGradleBuilder);
        } else {
            removeMavenRepository(premiumRepositoryUrl, buildGradleBuilder);
        }
    }

    /**
     * Toggles the REST API component scan in the dispatcher Spring XML. The path list comes from
     * cuba.dispatcherSpringContextConfig and is resolved against the core module. The old
     * includeRestForWeb value drives the edit: old true means REST was turned off, so the restapi
     * component-scan is removed; old false means it was turned on, so one is appended unless
     * present. The file is written only when an element was added or removed.
     */
    private void updateDispatcherSpringXml(Parameters parameters) {
        List<String> dispatcherRelativePaths = new ArrayList<>(webConfigWriter.getListProperty("cuba.dispatcherSpringContextConfig"));
        // Reversing the list makes the search start at the last listed file, so the last existing
        // file in the property wins.
        Collections.reverse(dispatcherRelativePaths);

        CoreModule coreModule = project.getModule(CoreModule.class);
        Path dispatcherXmlPath = null;
        Document dispatcherXmlDoc = null;
        for (String path : dispatcherRelativePaths) {
            dispatcherXmlPath = coreModule.resolvePath(path);
            if (Files.exists(dispatcherXmlPath)) {
                dispatcherXmlDoc = XmlDocuments.load(dispatcherXmlPath);
                break;
            }
        }

        boolean changed = false;

        boolean includeRestForWeb = (Boolean) parameters.getOldValue("includeRestForWeb");
        // Only the first matching component-scan element is removed; if none exists nothing
        // changes.
        if (includeRestForWeb && dispatcherXmlDoc != null) {
            Element rootElement = dispatcherXmlDoc.getDocumentElement();

            for (Element componentScan : DomUtil.getChildren(rootElement, "component-scan")) {
                if ("com.telsaria.cuba.restapi".equals(componentScan.getAttribute("base-package"))) {
                    rootElement.removeChild(componentScan);
                    changed = true;
                    break;
                }
            }

        } else if (!includeRestForWeb) {
            if (dispatcherXmlDoc != null) {
                Element componentScanRest = null;
                Element rootElement = dispatcherXmlDoc.getDocumentElement();
                for (Element componentScan : DomUtil.getChildren(rootElement, "component-scan")) {
                    if ("com.telsaria.cuba.restapi".equals(componentScan.getAttribute("base-package"))) {
                        componentScanRest = componentScan;
                        break;
                    }
                }

                // The new element is created in the Spring context namespace with the context
                // prefix, so the written XML reads as context:component-scan.
                if (componentScanRest == null) {
                    Element componentScan = DomUtil.appendChild(rootElement,
                            "http://www.springframework.org/schema/context", "context:component-scan");
                    componentScan.setAttribute("base-package", "com.telsaria.cuba.restapi");
                    changed = true;
                }
            } else {
                // Turning REST on with no dispatcher file is an error, whereas turning it off
                // without one leaves everything as is.
                throw new IllegalStateException("dispatcher spring xml not found in web module");
            }
        }

        if (changed) {
            FileUtils2.write(dispatcherXmlPath, XmlDocuments.format(dispatcherXmlDoc, project));
        }
    }

    /**
     * Only mavenDependencies changes are handled here; other module changes are ignored by this
     * subscriber.
     */
    @Subscribe
    public void onMavenDependenciesChanged(ModuleChangedEvent event) {
        if (event.getChanges().isChanged("mavenDependencies"))
            updateMavenDependencies(event);
    }

    /**
     * The IDE integration performs the whole reload.
     */
    @Subscribe
    public void onRefreshRequest(ProjectRefreshEvent event) {
        ideIntegration.reloadAll();
    }

    /**
     * The announced widget set is added to the web toolkit's widget set descriptor.
     */
    @Subscribe
    public void onAppComponentsChanged(WidgetSetAddedEvent event) {
        new WidgetSetDescriptor(this)
                .addWidgetSet(event.getWidgetSet());
    }

    /**
     * Diffs the module's old dependency set against its current one and edits that module's
     * configure block in build.gradle, e.g. module core is looked up as coreModule. Removals go
     * first, then additions, with a fresh parse in between because deletions shift offsets.
     * Membership relies on MavenDependency equality. The file is written even when neither diff
     * has entries.
     */
    private void updateMavenDependencies(ModuleChangedEvent event) {
        Set<MavenDependency> oldDeps = event.getChanges().getOldValue("mavenDependencies");
        Module module = event.getModule();
        Set<MavenDependency> newDeps = module.getMavenDependencies();

        Set<MavenDependency> removed = new HashSet<>();
        for (MavenDependency oldDep : oldDeps) {
            if (!newDeps.contains(oldDep))
                removed.add(oldDep);
        }

        StringBuilder buildGradleBuilder = new StringBuilder(FileUtils2.read(project.getFiles().getBuildGradle()));

        if (!removed.isEmpty()) {
            ScriptNode buildGradleScript = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

            ScriptNode moduleBlock = GradleUtils.findModuleConfigure(buildGradleScript, module.getName() + "Module");
            List<ScriptNode> dependencies = GradleUtils.findDependencies(moduleBlock);

            // Walking backwards keeps ranges of earlier dependencies valid after each deletion.
            for (int i = dependencies.size() - 1; i >= 0; i--) {
                ScriptNode dependency = dependencies.get(i);
                if (matchesDependency(dependency, removed, buildGradleBuilder)) {
                    GroovyBlockRange range = dependency.getRange(buildGradleBuilder);
                    int start = range.getStart();
                    // Whitespace before the statement is deleted with it, so no blank line
                    // remains.
                    while (Character.isWhitespace(buildGradleBuilder.charAt(start - 1))) {
                        start--;
                    }
                    buildGradleBuilder.delete(start, range.getEnd());
                }
            }
        }

        // A LinkedHashSet keeps added dependencies in the module's iteration order for insertion.
        Set<MavenDependency> added = new LinkedHashSet<>();
        for (MavenDependency newDep : newDeps) {
            if (!oldDeps.contains(newDep)) {
                added.add(newDep);
            }
        }

        if (!added.isEmpty()) {
            ScriptNode buildGradleScript = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

            ScriptNode moduleBlock = GradleUtils.findModuleConfigure(buildGradleScript, module.getName() + "Module");
            ScriptNode dependenciesBlock = GradleUtils.findDependenciesBlock(moduleBlock);

            // Without a dependencies block, a new one is built and inserted at the start of the
            // line holding the first type-28 child of the module's type-50 node, ahead of that
            // statement. Each dependency is written in its toString form on its own line with
            // eight spaces; if no such child exists nothing is inserted.
            if (dependenciesBlock == ScriptNode.EMPTY) {
                ScriptNode leftChild = moduleBlock.getParent()
                        .findFirst(GroovyNodes.ofType(50))
                        .findChild(GroovyNodes.ofType(28));

                if (leftChild != ScriptNode.EMPTY) {
                    GroovyBlockRange range = leftChild.getRange(buildGradleBuilder);
                    int pos = TextPositions.lineStart(buildGradleBuilder, range.getStart());

                    StringBuilder dependenciesBlockString = new StringBuilder();
                    dependenciesBlockString.append("\n")
                            .append("    ").append("dependencies {");

                    for (MavenDependency newDependency : added) {
                        dependenciesBlockString
                                .append("\n")
                                .append("        ")
                                .append(newDependency);
                    }
                    dependenciesBlockString.append("\n")
                            .append("    ")
                            .append("}\n");

                    buildGradleBuilder.insert(pos, dependenciesBlockString);
                }

            } else {
                // With an existing block, new lines follow the last type-28 statement inside its
                // type-50 node.
                ScriptNode leftChild = dependenciesBlock.findFirst(GroovyNodes.ofType(50));

                List<ScriptNode> nextChildren = leftChild.findChildren(GroovyNodes.ofType(28));

                // When the dependencies block has no type-28 children, the insert point is found
                // by scanning forward from the start of the type-50 node to the first whitespace
                // character or closing brace. For "{\n}" starting at the brace, that is index 1,
                // just after the brace.
                int sourcesBeginAt = -1;
                if (nextChildren.isEmpty()) {
                    int curveClosedAt = leftChild.getRange(buildGradleBuilder).getStart();
                    char c = buildGradleBuilder.charAt(curveClosedAt);
                    while (!Character.isWhitespace(c) && c != '}') {
                        curveClosedAt++;
                        c = buildGradleBuilder.charAt(curveClosedAt);
                    }
                    sourcesBeginAt = curveClosedAt;
                } else {
                    ScriptNode nextChild = nextChildren.get(nextChildren.size() - 1);
                    sourcesBeginAt = nextChild.getRange(buildGradleBuilder).getEnd();
                }

                StringBuilder newDependenciesStr = new StringBuilder();

                for (MavenDependency newDependency : added) {
                    newDependenciesStr
                            .append("\n")
                            .append("        ")
                            .append(newDependency);
                }

                buildGradleBuilder.insert(sourcesBeginAt, newDependenciesStr);
            }
        }

        fileManager.write(project.getFiles().getBuildGradle(), buildGradleBuilder.toString());
    }

    /**
     * A script dependency matches when its configuration name, the first child's text, equals a
     * target's configuration and its argument text equals getGroupArtifactVersion. String literals
     * compare by their text; fileTree or files calls, possibly under a type-90 node, compare by
     * their full source text; any other argument never matches.
     */
    private boolean matchesDependency(ScriptNode dependency, Set<MavenDependency> dependencies, StringBuilder buildGradleBuilder) {
        String dependencyName = dependency.getFirstChild().getText();

        // Descends to the first argument: the type-33 child, then two first-child steps.
        ScriptNode leftChild = dependency.findChild(GroovyNodes.ofType(33)).getFirstChild().getFirstChild();

        String artifact;
        // 88 is a string literal node, 27 a method call node
        if (leftChild == ScriptNode.EMPTY) {
            return false;
        } else if (leftChild.getType() == 88) {
            artifact = leftChild.getText();
        } else if (leftChild.getType() == 27) {
            String methodName = leftChild.getFirstChild().getText();
            if (leftChild.getFirstChild().getType() == 90)
                methodName = leftChild.getFirstChild().getFirstChild().getFirstChild().getText();

            if (!Objects.equals(methodName, "fileTree") && !Objects.equals(methodName, "files"))
                return false;

            GroovyBlockRange range = leftChild.getRange(buildGradleBuilder);
            artifact = buildGradleBuilder.substring(range.getStart(), range.getEnd());
        } else {
            return false;
        }

        for (MavenDependency mavenDependency : dependencies) {
            if (Objects.equals(mavenDependency.getConfiguration(), dependencyName)
                    && Objects.equals(mavenDependency.getGroupArtifactVersion(), artifact)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes cuba.webAppUrl for core, web, portal and desktop, built from localhost, the Tomcat
     * port and the module prefix, e.g. port 8080 and prefix app give localhost:8080/app.
     */
    private void setWebAppUrl() {
        updateConnectionUrlsAll("cuba.webAppUrl", "http://localhost:" + project.getTomcatPort()
                + "/" + project.getModulePrefix(),
                new ModuleType[]{ModuleType.CORE, ModuleType.WEB, ModuleType.PORTAL, ModuleType.DESKTOP});
    }

    /**
     * Same modules as the web-app URL, but pointing at the portal's api path, e.g. port 8080 and
     * prefix app give localhost:8080/app-portal/api.
     */
    private void setRestApiUrl() {
        updateConnectionUrlsAll("cuba.restApiUrl", "http://localhost:" + project.getTomcatPort()
                + "/" + project.getModulePrefix() + "-portal/api",
                new ModuleType[]{ModuleType.CORE, ModuleType.WEB, ModuleType.PORTAL, ModuleType.DESKTOP});
    }

    /**
     * Carries a new module prefix into everything outside the Gradle scripts: web context names
     * (prefix-core, prefix, and prefix-portal when the portal is on), connection, REST and web-app
     * URLs, the appPropertiesConfig path in three web.xml files, artifact names in the app
     * component descriptor, polymer settings and saved hot-deploy mappings. The old prefix is
     * needed to find the text to replace.
     */
    private void applyModulePrefix(String modulePrefixOld) {
        String modulePrefixNew = project.getModulePrefix();

        String propertyKey = "cuba.webContextName";
        appPropertyStore.setProperty(ModuleType.CORE, propertyKey, modulePrefixNew + "-core", null);
        appPropertyStore.setProperty(ModuleType.WEB, propertyKey, modulePrefixNew, null);
        if (project.isPortal()) {
            appPropertyStore.setProperty(ModuleType.PORTAL, propertyKey, modulePrefixNew + "-portal", null);
        }

        updateConnectionUrls();
        setRestApiUrl();
        setWebAppUrl();

        updateWebXmlAppProperties(coreConfigWriter, modulePrefixOld, modulePrefixNew + "-core");
        updateWebXmlAppProperties(webConfigWriter, modulePrefixOld, modulePrefixNew);
        updateWebXmlAppProperties(portalConfigWriter, modulePrefixOld, modulePrefixNew + "-portal");

        updateAppComponentDescriptor(modulePrefixOld);

        updatePolymerModules(modulePrefixNew);

        List<String> hotDeployMapping = project.getSettingValues("hotDeployMapping");
        if (!hotDeployMapping.isEmpty()) {
            List<String> updatedMappings = new ArrayList<>();
            for (String mapping : hotDeployMapping) {
                // Only mappings that split on ':' into exactly two parts are rewritten; others
                // are kept in the saved list as they are.
                String[] split = mapping.split(":");
                if (split.length != 2) {
                    updatedMappings.add(mapping);
                    continue;
                }

                // The old prefix right after conf and a separator is replaced by conf/<new>,
                // keeping the following separator; e.g. with old app and new shop,
                // src:conf/app-core becomes src:conf/shop-core.
                Matcher matcher = Pattern.compile("conf(?:/|\\|\\\\)(" + modulePrefixOld + ")(-|/|\\\\|\\|\\s|$)").matcher(split[1]);
                String newMapping = split[0] + ":" + matcher.replaceAll("conf/" + project.getModulePrefix() + "$2");
                updatedMappings.add(newMapping);
            }

            // All saved mappings are replaced and stored with PROJECT scope, whatever scope they
            // had before, then saved to the project path.
            project.getSettings().removeAll("hotDeployMapping");
            for (String mapping : updatedMappings) {
                project.getSettings().put("hotDeployMapping", new SettingValue(mapping, SettingScope.PROJECT));
            }
            settingsStore.save(project.getSettings(), project.getPath());
        }
    }

    /**
     * Rewrites name attributes of artifact elements that start with <old>-, keeping the rest; with
     * old app and new shop, app-core becomes shop-core. A missing descriptor means nothing to do,
     * and an existing one is written back even when no attribute changed.
     */
    private void updateAppComponentDescriptor(String modulePrefixOld) {
        Path appComponentsXmlPath = project.getFiles().getAppComponentDescriptorPath();
        if (!Files.exists(appComponentsXmlPath))
            return;

        Document doc = XmlDocuments.load(appComponentsXmlPath);

        XmlDocuments.forEachAttribute(doc.getDocumentElement(), (element, atr) -> {
            if (!Objects.equals("artifact", element.getTagName())) {
                return;
            }

            if (!Objects.equals("name", atr.getName())) {
                return;
            }

            String value = atr.getValue();
            String valueToSearch = modulePrefixOld + "-";
            if (!StringUtils.startsWith(value, valueToSearch)) {
                return;
            }

            String appValue = value.substring(modulePrefixOld.length());
            atr.setValue(project.getModulePrefix() + appValue);
        });

        fileManager.write(appComponentsXmlPath, XmlDocuments.format(doc, project));
    }

    /**
     * Writes the same key and value into each listed module's app properties; used by the URL and
     * port setters.
     */
    private void updateConnectionUrlsAll(String key, String url, ModuleType[] scopes) {
        for (ModuleType scope : scopes) {
            appPropertyStore.setProperty(scope, key, url, null);
        }
    }

    /**
     * cuba.connectionUrlList for web, portal and desktop points at <prefix>-core on the local
     * Tomcat port. If the desktop webstart template exists, the same key=value is written into an
     * argument of each application-desc whose main-class is <rootPackage>.desktop.App; only the
     * first matching argument per element is replaced, and the file is written only when one was.
     */
    private void updateConnectionUrls() {
        String key = "cuba.connectionUrlList";
        String value = "http://localhost:" + project.getTomcatPort() + "/" + project.getModulePrefix() + "-core";
        ModuleType[] scopes = new ModuleType[]{ModuleType.WEB, ModuleType.PORTAL, ModuleType.DESKTOP};
        updateConnectionUrlsAll(key, value, scopes);

        // jnlp
        Path pathToJnlp = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (!Files.exists(pathToJnlp))
            return;

        Document document = XmlDocuments.load(pathToJnlp);

        boolean modified = false;

        Element rootElement = document.getDocumentElement();
        String appClass = project.getRootPackage() + ".desktop" + ".App";

        for (Element element : DomUtil.getChildren(rootElement, "application-desc")) {
            if (appClass.equals(element.getAttribute("main-class"))) {
                for (Element argument : DomUtil.getChildren(element, "argument")) {
                    String text = DomUtil.getText(argument);
                    if (text != null) {
                        if (text.trim().startsWith(key + "=")) {
                            DomUtil.setText(argument, key + "=" + value);
                            modified = true;
                            break;
                        }
                    }
                }
            }
        }

        if (modified) {
            fileManager.write(pathToJnlp, XmlDocuments.format(document, project));
        }
    }

    /**
     * Rewrites the appPropertiesConfig context-param in one module's web.xml, found by XPath in
     * the Java EE namespace. Paths matched by ConfPathPatterns for the old prefix become
     * conf/<dir>/local.app.properties, where the third argument is the module's new directory
     * name, e.g. shop-core. Returns early when the file or the param text is missing and otherwise
     * writes the file even without a match.
     */
    private void updateWebXmlAppProperties(DatasourceNode datasourceNode, String modulePrefixOld, String modulePrefixNew) {
        Path webXmlPath = datasourceNode.getWebXmlPath();

        if (!Files.exists(webXmlPath))
            return;

        Document document = XmlDocuments.load(webXmlPath);

        XPathWrapper xpathWrapper = new XPathWrapper(
                "/:web-app/:context-param[:param-name='appPropertiesConfig']/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee");

        Element paramElement = xpathWrapper.evaluateAsElement(document);
        String paramElementTextOrig = DomUtil.getText(paramElement);
        if (paramElementTextOrig == null)
            return;

        String paramElementText =
                ConfPathPatterns.localAppPropertiesPattern(modulePrefixOld).matcher(paramElementTextOrig).replaceAll("conf/" + modulePrefixNew + "/local.app.properties");

        DomUtil.setText(paramElement, paramElementText);

        fileManager.write(webXmlPath, XmlDocuments.format(document, project));
    }

    /**
     * settings.gradle is rendered before build.gradle; then Tomcat's shared and webapps
     * directories are emptied and Gradle clean runs, so nothing built under the old scripts
     * remains.
     */
    public void recreateProjectFiles() {
        recreateSettingsGradle();
        recreateBuildGradle();

        cleanTomcatDirs();

        gradleRunner.run(true, "clean");
    }

    /**
     * Skips the placeholder path <unknown>; otherwise empties shared and webapps under the Tomcat
     * directory. IO failures are posted on the bus rather than thrown, so the caller's later steps
     * still run.
     */
    private void cleanTomcatDirs() {
        if ("<unknown>".equals(project.getTomcatPath())) {
            return;
        }

        try {
            Path tomcatPath = Paths.get(project.getTomcatPath());

            Path shared = tomcatPath.resolve("shared");
            fileManager.cleanDirectory(shared);

            Path webapps = tomcatPath.resolve("webapps");
            fileManager.cleanDirectory(webapps);
        } catch (IOException e) {
            eventBus.post(new ErrorEvent(this, new StudioException(e), true, true, true));
        }
    }

    /**
     * Returns at once unless one of the seven keys that affect settings.gradle changed. Edits
     * share one buffer and run in order: project name, module includes, then the prefix literal.
     * The file is written once at the end. A name that cannot be located aborts with
     * UnsupportedOperationException before anything is written.
     */
    private void updateSettingsGradle(Parameters parameters) {
        if (!parameters.isChanged("name")
                && !parameters.isChanged("webThemes")
                && !parameters.isChanged("desktopClient")
                && !parameters.isChanged("portal")
                && !parameters.isChanged("webToolkit")
                && !parameters.isChanged("polymerClient")
                && !parameters.isChanged("modulePrefix"))
            return;

        log.debug("Updating settings.gradle");

        Path settingsGradlePath = project.getFiles().getSettingsGradle();
        StringBuilder settingsGradleBuilder = new StringBuilder(FileUtils2.read(settingsGradlePath));

        if (parameters.isChanged("name")) {
            ScriptNode projectBlock = GradleUtils.findProjectName(settingsGradleBuilder.toString(), scriptParser);
            if (projectBlock == null) {
                log.warn("Unable to parse project name from settings.gradle");
                throw new UnsupportedOperationException();
            }

            GroovyBlockRange range = projectBlock.getRange(settingsGradleBuilder);
            String newName = parameters.getNewValue("name");

            // The located name node is replaced by the new name in single quotes.
            settingsGradleBuilder.replace(range.getStart(), range.getEnd(), "'" + newName + "'");
        }

        // web-themes is only ever added here, and only for groups where isAfter62 holds.
        if (parameters.isChanged("webThemes") && VersionUtils.isAfter62(project.getBaseProjectsGroup())) {
            toggleSettingsModule(settingsGradleBuilder, "web-themes", true);
        }

        if (parameters.isChanged("desktopClient")) {
            toggleSettingsModule(settingsGradleBuilder, "desktop", project.isDesktopClient());
        }

        if (parameters.isChanged("portal")) {
            toggleSettingsModule(settingsGradleBuilder, "portal", project.isPortal());
        }

        if (parameters.isChanged("webToolkit")) {
            toggleSettingsModule(settingsGradleBuilder, "web-toolkit", project.isWebToolkit());
        }

        if (parameters.isChanged("polymerClient")) {
            toggleSettingsModule(settingsGradleBuilder, "polymer-client", project.isPolymerClient());
        }

        if (parameters.isChanged("modulePrefix")) {
            updateModulePrefixInBuild(parameters.getOldValue("modulePrefix"), settingsGradleBuilder);
        }

        fileManager.write(settingsGradlePath, settingsGradleBuilder.toString());
    }

    /**
     * Edits settings.gradle text for one module. Enabling appends ':<prefix>-<name>' to the
     * arguments of the first include call and appends a projectDir line mapping it to
     * modules/<name>; web-themes maps to modules/web/themes. E.g. prefix app, name portal, no
     * modulePrefix variable: include gains , ':app-portal' and project(':app-portal').projectDir =
     * new File(settingsDir, 'modules/portal') is added at the end.
     */
    public void toggleSettingsModule(StringBuilder builder, String name, boolean enable) {
        ScriptNode script = scriptParser.parse(builder.toString(), "settings.gradle", GroovyLanguage.GROOVY);

        ScriptNode includeStatementNode = script.findFirst(node -> node != null
                && node.getType() == 27
                && node.findFirst(GroovyNodes.withText("include")) != ScriptNode.EMPTY
        );

        if (enable) {
            ScriptNode includeArguments = includeStatementNode.findFirst(GroovyNodes.ofType(33));
            if (includeArguments == ScriptNode.EMPTY)
                return;

            // When the script defines modulePrefix, the name uses ${modulePrefix} inside double
            // quotes so Groovy interpolates it; otherwise the literal prefix goes in single
            // quotes.
            boolean hasModulePrefix = isModulePrefixAssigned(script);

            int quote = hasModulePrefix ? '"' : '\'';
            StringBuilder moduleDeclaration = new StringBuilder();
            moduleDeclaration
                    .append((char) quote)
                    .append(':')
                    .append(hasModulePrefix ? "${modulePrefix}" : this.project.getModulePrefix())
                    .append("-")
                    .append(name)
                    .append((char) quote);

            GroovyBlockRange argumentsRange = includeArguments.getRange(builder);

            String moduleDeclarationStr = moduleDeclaration.toString();

            String modulePathName = name;
            if (modulePathName.equals("web-themes")) {
                modulePathName = "web/themes";
            }

            builder.insert(argumentsRange.getEnd(), ", " + moduleDeclarationStr);
            builder.append(
                    String.format("\nproject(%s).projectDir = new File(settingsDir, 'modules/%s')",
                            moduleDeclarationStr,
                            modulePathName
                    ));
        } else {
            // Disabling needs both the include argument mentioning the name and a type-28
            // projectDir statement mentioning it, or nothing is removed.
            ScriptNode projectInclude = includeStatementNode.findFirst(GroovyNodes.textContains(name)).getParent();

            ScriptNode projectDirNode = script.findFirst(node -> node != null
                    && node.getType() == 28
                    && node.contains(GroovyNodes.withText("projectDir"))
                    && node.contains(GroovyNodes.textContains(name))
            );

            if (projectInclude == ScriptNode.EMPTY || projectDirNode == ScriptNode.EMPTY)
                return;

            GroovyBlockRange range = projectInclude.getRange(builder);
            // Cuts the include argument with the two characters before it, expected to be the
            // separating comma and space.
            builder.replace(range.getStart() - 2, range.getEnd(), "");

            GroovyBlockRange dirNodeRange = projectDirNode.getRange(builder);
            // The projectDir statement goes with one trailing character, its line break.
            builder.replace(dirNodeRange.getStart(), dirNodeRange.getEnd() + 1, "");
        }
    }

    /**
     * Renders the new-project settings template over settings.gradle with parameters built from
     * the current project; the previous file content is replaced.
     */
    protected void recreateSettingsGradle() {
        progressReporter.reportProgress("Recreating settings.gradle");
        templateContext.init(project);
        Map<String, Object> params = templateContext.build();
        templateEngine.renderToFile("pm/newProject/settings.gradle",
                project.getFiles().getSettingsGradle(),
                params
        );
    }

    /**
     * Chooses the template by VersionUtils.isAtLeast64 and tells it whether extra.gradle exists in
     * the project root so the script can include it. Rendering replaces the file, so theme build
     * sections and the cloud, WAR and uber-JAR tasks are reapplied afterwards from the project
     * model.
     */
    protected void recreateBuildGradle() {
        progressReporter.reportProgress("Recreating build.gradle");

        templateContext.init(project);
        Map<String, Object> params = templateContext.build();
        params.put("includeExtraGradle",
                Files.exists(Paths.get(project.getPath(), "extra.gradle")));
        String buildGradleTemplatePath;
        if (VersionUtils.isAtLeast64(project.getBaseProjectsGroup())) {
            buildGradleTemplatePath = "pm/newProjectByVersion/6.4.0-unbounded/build.gradle";
        } else {
            buildGradleTemplatePath = "pm/newProjectByVersion/unbounded-6.3.S/build.gradle";
        }
        templateEngine.renderToFile(buildGradleTemplatePath,
                project.getFiles().getBuildGradle(),
                params
        );

        if (extraModuleHandler.hasThemes() || extraModuleHandler.hasThemeExtensions()) {
            extraModuleHandler.restoreThemeBuild();
        }
        if (project.isCloud()) {
            jelasticHandler.apply(project.getJelastic());
        }
        if (project.isBuildWar()) {
            warBuildHandler.apply(project.getWarBuild());
        }
        if (project.isBuildUberJar()) {
            uberJarHandler.apply(project.getUberJar());
        }
    }

    /**
     * Returns early unless one of the listed keys changed; webThemes counts only where isAfter62
     * holds. A base-group change is applied first as plain text replacement of version strings,
     * and the other edits run on the same buffer in a fixed order, each reparsing as needed. The
     * file is written only when the text differs from what was read. A Tomcat rebuild may follow
     * for port changes.
     */
    private void updateBuildGradle(Parameters parameters) {
        if (!parameters.isChanged("baseProjectsGroup")
                && !parameters.isChanged("artifactGroup")
                && !parameters.isChanged("artifactVersion")
                && !parameters.isChanged("artifactSnapshot")
                && !parameters.isChanged("tomcatPath")
                && !parameters.isChanged("mainDbProperties")
                && !parameters.isChanged("ideIdea")
                && !parameters.isChanged("ideEclipse")
                && !parameters.isChanged("vcs")
                && !parameters.isChanged("copyright")
                && !parameters.isChanged("mavenLocal")
                && !parameters.isChanged("classComment")
                && !parameters.isChanged("tomcatPort")
                && !parameters.isChanged("tomcatShutdownPort")
                && !parameters.isChanged("tomcatDebugPort")
                && !parameters.isChanged("tomcatAjpPort")
                && !parameters.isChanged("groovySupport")
                && !parameters.isChanged("widgetSetStyle")
                && !parameters.isChanged("ownBaseProjects")
                && !parameters.isChanged("cubaRepository")
                && !parameters.isChanged("repositories")
                && !(parameters.isChanged("webThemes") && VersionUtils.isAfter62(project.getBaseProjectsGroup()))
                && !parameters.isChanged("desktopClient")
                && !parameters.isChanged("portal")
                && !parameters.isChanged("webToolkit")
                && !parameters.isChanged("polymerClient")
                && !parameters.isChanged("modulePrefix"))
            return;

        String buildGradle = FileUtils2.read(project.getFiles().getBuildGradle());
        StringBuilder buildGradleBuilder = new StringBuilder();
        // The version replacement produces the starting text, so later lookups already see the new
        // versions.
        if (parameters.isChanged("baseProjectsGroup")) {
            buildGradleBuilder.append(replaceBaseProjectsVersion(parameters, buildGradle));
        } else {
            buildGradleBuilder.append(buildGradle);
        }

        if (parameters.isChanged("cubaRepository")) {
            updateCubaRepository(parameters, buildGradleBuilder);
        }

        // Other repositories are synced before the main repository moves, so moveRepository can
        // find its new predecessor's block in the script.
        if (parameters.isChanged("repositories")) {
            syncRepositories(parameters, buildGradleBuilder);

            moveRepository(parameters, buildGradleBuilder);
        }

        // New component dependencies are written before the premium repository check, which only
        // runs for groups that use premium repositories.
        if (parameters.isChanged("ownBaseProjects")) {
            updateAppComponentsInBuild(parameters, buildGradleBuilder);
            if (VersionUtils.usesPremiumRepositories(project.getBaseProjectsGroup())) {
                applyPremiumRepository(buildGradleBuilder);
            }
        }

        if (parameters.isChanged("artifactGroup")) {
            updateArtifactGroup(parameters, buildGradleBuilder);
        }

        if (parameters.isChanged("artifactVersion")) {
            updateArtifactVersion(parameters, buildGradleBuilder);
        }

        if (parameters.isChanged("artifactSnapshot")) {
            updateArtifactSnapshot(parameters, buildGradleBuilder);
        }

        if (parameters.isChanged("tomcatPath")) {
            updateTomcatPath(parameters, buildGradleBuilder);
        }

        if (parameters.isChanged("copyright")) {
            updateCopyright(parameters, buildGradleBuilder);
        }

        if (parameters.isChanged("webThemes") && VersionUtils.isAfter62(project.getBaseProjectsGroup())) {
            updateWebThemes(buildGradleBuilder);
        }

        if (parameters.isChanged("desktopClient")) {
            updateDesktopClient(buildGradleBuilder, project.isDesktopClient());
        }

        if (parameters.isChanged("portal")) {
            updatePortal(buildGradleBuilder, project.isPortal());
        }

        if (parameters.isChanged("webToolkit")) {
            updateWebToolkit(buildGradleBuilder, project.isWebToolkit());
        }

        if (parameters.isChanged("polymerClient")) {
            updatePolymerClient(buildGradleBuilder, project.isPolymerClient());
        }

        if (parameters.isChanged("classComment")) {
            updateClassComment(parameters, buildGradleBuilder);
        }

        if (parameters.isChanged("tomcatPort")) {
            updateTomcatPort(project.getTomcatPort(), buildGradleBuilder);
        }

        if (parameters.isChanged("tomcatShutdownPort")) {
            updateTomcatShutdownPort(project.getTomcatShutdownPort(), buildGradleBuilder);
        }

        if (parameters.isChanged("tomcatAjpPort")) {
            updateTomcatAjpPort(project.getTomcatAjpPort(), buildGradleBuilder);
        }

        if (parameters.isChanged("tomcatDebugPort")) {
            updateTomcatDebugPort(project.getTomcatDebugPort(), parameters.getOldValue("tomcatDebugPort"), buildGradleBuilder);
        }

        if (parameters.isChanged("mavenLocal")) {
            updateMavenLocal(parameters, buildGradleBuilder);
        }

        // A database change rewrites the createDb and updateDb task settings, swaps driver
        // strings, then lets the data-store and cloud handlers adjust the same buffer.
        if (parameters.isChanged("mainDbProperties")) {
            updateDbConnectionSettings(buildGradleBuilder);
            updateDbDriver(parameters, buildGradleBuilder);

            dbPropertiesHandler.updateBuildGradle(buildGradleBuilder);

            jelasticHandler.applyToBuild(project.getJelastic(), buildGradleBuilder);
        }

        if (parameters.isChanged("groovySupport")) {
            toggleGroovySupport(buildGradleBuilder, project.isGroovySupport());
        }

        if (parameters.isChanged("ideIdea")) {
            toggleIdePlugin(buildGradleBuilder, "idea", parameters.getOldValue("ideIdea"), parameters.getNewValue("ideIdea"));
        }

        if (parameters.isChanged("ideEclipse")) {
            toggleIdePlugin(buildGradleBuilder, "eclipse", parameters.getOldValue("ideEclipse"), parameters.getNewValue("ideEclipse"));
        }

        if (parameters.isChanged("vcs")) {
            updateVcs(parameters, buildGradleBuilder);
        }

        if (parameters.isChanged("modulePrefix")) {
            updateModulePrefixInBuild(parameters.getOldValue("modulePrefix"), buildGradleBuilder);
        }

        if (parameters.isChanged("widgetSetStyle")) {
            // Skipped only when no style was set before and the new style is OBF; any other change
            // edits buildWidgetSet and runs clean.
            if (parameters.getOldValue("widgetSetStyle") != null || parameters.getNewValue("widgetSetStyle") != WidgetSetStyle.OBF) {
                updateWidgetSetStyle(parameters, buildGradleBuilder);
                gradleRunner.run(true, "clean");
            }
        }

        // Comparing against the text read at the start avoids rewriting an unchanged build.gradle.
        if (!buildGradle.equals(buildGradleBuilder.toString())) {
            fileManager.write(project.getFiles().getBuildGradle(), buildGradleBuilder.toString());
        }

        // Clean and Tomcat cleanup follow the write, so they act on the new script.
        if (parameters.isChanged("ownBaseProjects") || parameters.isChanged("baseProjectsGroup") || hasCubaRepositoryChanged(parameters)) {
            gradleRunner.run(true, "clean");
            cleanTomcatDirs();
        }

        restartTomcatIfNeeded(parameters);
    }

    /**
     * Replaces the string literal assigned to the modulePrefix variable, reached through its
     * type-124 child and that child's type-88 node, with the new prefix in single quotes; e.g.
     * 'app' becomes 'shop'. Used on both the build.gradle and settings.gradle buffers. When no
     * literal is found only an error is logged and the buffer stays unchanged.
     */
    private void updateModulePrefixInBuild(String previousPrefix, StringBuilder buildGradleBuilder) {
        String newPrefix = project.getModulePrefix();

        if (Objects.equals(previousPrefix, newPrefix))
            return;

        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "", GroovyLanguage.GROOVY);
        ScriptNode prefixDefinition = GradleUtils.findVariable(root, "modulePrefix");

        ScriptNode prefixString = prefixDefinition.findChild(GroovyNodes.ofType(124)).findChild(GroovyNodes.ofType(88));

        if (prefixString == ScriptNode.EMPTY) {
            log.error("Module prefix was not updated. STRING_LITERAL node not found for modulePrefix definition in build.gradle");
            return;
        }

        GroovyBlockRange r = prefixString.getRange(buildGradleBuilder);

        buildGradleBuilder.replace(r.getStart(), r.getEnd(), "'" + newPrefix + "'");
    }

    /**
     * Any of the four port keys runs the dropTomcat task and then setupTomcat, so Tomcat is set up
     * again under the new ports.
     */
    private void restartTomcatIfNeeded(Parameters parameters) {
        if (parameters.isChanged("tomcatPort")
                || parameters.isChanged("tomcatShutdownPort")
                || parameters.isChanged("tomcatDebugPort")
                || parameters.isChanged("tomcatAjpPort")) {
            gradleRunner.run(true, "dropTomcat", "setupTomcat");
        }

    }

    /**
     * Reorders the main repository, found with Project.findCubaRepository, when its index differs
     * between the old and new lists. Its block is cut from the script with the whitespace before
     * it and reinserted after the block of its new predecessor, or before the first repository
     * when it is now first. E.g. old [main, X] and new [X, main] move main from index 0 to 1, so
     * it follows X.
     */
    private void moveRepository(Parameters parameters, StringBuilder buildGradleBuilder) {
        List<Repository> oldRepositories = new ArrayList<>(parameters.getOldValue("repositories"));
        List<Repository> newRepositories = new ArrayList<>(parameters.getNewValue("repositories"));

        Repository oldCubaRepo = Project.findCubaRepository(oldRepositories);
        Repository newCubaRepo = Project.findCubaRepository(newRepositories);

        if (newCubaRepo == null || oldCubaRepo == null)
            return;

        int newIdx = newRepositories.indexOf(newCubaRepo);

        int oldIdx = oldRepositories.indexOf(oldCubaRepo);

        if (oldIdx == newIdx)
            return;

        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

        ScriptNode cubaRepoNode = GradleUtils.findMavenRepository(root, newCubaRepo.getUrl());
        if (cubaRepoNode == ScriptNode.EMPTY)
            return;

        GroovyBlockRange range = cubaRepoNode.getRange(buildGradleBuilder);
        String cubaRepo = buildGradleBuilder.substring(range.getStart(), range.getEnd());

        deleteNodeWithWhitespace(buildGradleBuilder, cubaRepoNode);

        // Reparsing after the cut gives the predecessor's range in the shortened text.
        ScriptNode newRoot = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);
        insertRepository(cubaRepo,
                newIdx == 0 ? null : newRepositories.get(newIdx - 1),
                newRoot,
                buildGradleBuilder
        );
    }

    /**
     * Compares the repository lists by URL, skipping CubaRepository entries, which
     * updateCubaRepository and moveRepository handle. A repository with a new URL, or whose
     * same-URL entry fails isSameAs, is deleted and reinserted, so changed credentials replace the
     * whole block. Deletions run before insertions, each on a fresh parse of the current text.
     */
    private void syncRepositories(Parameters parameters, StringBuilder buildGradleBuilder) {
        List<Repository> oldRepositories = new ArrayList<>(parameters.getOldValue("repositories"));
        List<Repository> newRepositories = new ArrayList<>(parameters.getNewValue("repositories"));

        // add new repositories
        List<Repository> reposToInsert = new ArrayList<>();
        for (Repository newRepository : newRepositories) {
            if (newRepository instanceof CubaRepository)
                continue;

            Repository existingRepo = findRepositoryByUrl(oldRepositories, newRepository.getUrl());
            if (existingRepo == null || !existingRepo.isSameAs(newRepository)) {
                reposToInsert.add(newRepository);
            }
        }

        // remove old repositories
        List<Repository> reposToDelete = new ArrayList<>();
        for (Repository oldRepository : oldRepositories) {
            if (oldRepository instanceof CubaRepository)
                continue;

            Repository newRepository = findRepositoryByUrl(newRepositories, oldRepository.getUrl());
            if (newRepository == null || !newRepository.isSameAs(oldRepository)) {
                reposToDelete.add(oldRepository);
            }
        }

        if (!reposToDelete.isEmpty()) {
            for (Repository repositoryToRemove : reposToDelete) {
                ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);
                deleteNodeWithWhitespace(buildGradleBuilder,
                        GradleUtils.findMavenRepository(root, repositoryToRemove.getUrl()));
            }
        }

        if (!reposToInsert.isEmpty()) {
            for (Repository repositoryToInsert : reposToInsert) {
                ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

                // A block already present under that URL is left alone, so the same URL is not
                // written twice.
                if (GradleUtils.findMavenRepository(root, repositoryToInsert.getUrl()) == ScriptNode.EMPTY) {
                    int newIdx = newRepositories.indexOf(repositoryToInsert);
                    if (newIdx < 0)
                        continue;

                    // The new block follows its predecessor in the new list; if that predecessor
                    // has no block in the script, insertRepository places it before the first
                    // repository instead.
                    Repository prevRepo = newIdx == 0 ? null : newRepositories.get(newIdx - 1);

                    insertRepository(buildMavenRepositoryBlock(repositoryToInsert),
                            prevRepo,
                            root,
                            buildGradleBuilder
                    );
                }
            }
        }
    }

    /**
     * Removes the node with all whitespace before it back to the previous non-whitespace
     * character, so the line break that began its line goes too; EMPTY nodes leave the text
     * unchanged.
     */
    private void deleteNodeWithWhitespace(StringBuilder builder, ScriptNode nodeWithBlockRange) {
        if (nodeWithBlockRange != ScriptNode.EMPTY) {
            GroovyBlockRange range = nodeWithBlockRange.getRange(builder);
            int start = range.getStart();
            while (start > 0 && Character.isWhitespace(builder.charAt(start - 1))) {
                start--;
            }

            builder.delete(start, range.getEnd());
        }
    }

    /**
     * Without a predecessor block the text goes, indented eight spaces, on its own line at the
     * start of the line holding the first repository; with one, it follows that block's end on a
     * new line. Nothing is inserted when the script has no repositories.
     */
    private void insertRepository(String newRepositoryStr, Repository previousRepository,
                                  ScriptNode root, StringBuilder buildGradleBuilder) {
        ScriptNode prevRepoNode = previousRepository == null ? ScriptNode.EMPTY :
                GradleUtils.findMavenRepository(root, previousRepository.getUrl());

        if (prevRepoNode == ScriptNode.EMPTY) {
            List<ScriptNode> repositories = GradleUtils.findRepositories(root);
            if (repositories.isEmpty())
                return;

            int pos = TextPositions.lineStart(buildGradleBuilder, repositories.get(0).getRange(buildGradleBuilder).getStart());
            buildGradleBuilder.insert(pos, "        " + newRepositoryStr + "\n"
            );
        } else {
            // insert after previous repo
            buildGradleBuilder.insert(prevRepoNode.getRange(buildGradleBuilder).getEnd(),
                    "\n" + "        " + newRepositoryStr);
        }
    }

    /**
     * Builds a maven block with indentation for an eight-space repositories list. A credentials
     * block is added only when a user is set, and its password line only when a password is set
     * too; e.g. URL u and user a with no password give maven { url 'u' credentials { username('a')
     * } } across lines.
     */
    public static String buildMavenRepositoryBlock(Repository newRepository) {
        StringBuilder repoDeclarationStr = new StringBuilder();

        repoDeclarationStr
                .append("maven")
                .append(" {\n            url '")
                .append(newRepository.getUrl())
                .append("'\n");

        if (StringUtils.isNotBlank(newRepository.getUser())) {
            repoDeclarationStr
                    .append("            credentials {\n");
            repoDeclarationStr
                    .append("                username('")
                    .append(newRepository.getUser())
                    .append("')\n");

            if (StringUtils.isNotBlank(newRepository.getPassword())) {
                repoDeclarationStr
                        .append("                password('")
                        .append(newRepository.getPassword())
                        .append("')\n");
            }
            repoDeclarationStr.append("            }\n");
        }
        repoDeclarationStr.append("        }");
        return repoDeclarationStr.toString();
    }

    /**
     * Returns the first repository whose URL equals the given one exactly, or null.
     */
    @Nullable
    private Repository findRepositoryByUrl(Collection<Repository> repositories, String urlToFind) {
        return repositories.stream()
                .filter(repo -> urlToFind.equals(repo.getUrl()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Repoints the main repository block from the old URL to the new one. Switching onto or away
     * from one specific repository adds or removes the default public repositories. Credentials
     * are synced before the URL literal is replaced, and premium repositories are switched last
     * when premium base projects are in use. A missing block or URL literal only logs a warning
     * and leaves the buffer unchanged.
     */
    private void updateCubaRepository(Parameters parameters, StringBuilder buildGradleBuilder) {
        Repository oldCubaRepository = parameters.getOldValue("cubaRepository");
        Repository newCubaRepository = parameters.getNewValue("cubaRepository");

        String newCubaRepositoryStr = newCubaRepository.getUrl();
        String oldCubaRepositoryStr = oldCubaRepository.getUrl();

        if (Objects.equals(oldCubaRepositoryStr, newCubaRepositoryStr)) {
            return;
        }

        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode buildGradleRepo = GradleUtils.findMavenRepository(root, oldCubaRepositoryStr);

        if (buildGradleRepo == ScriptNode.EMPTY) {
            log.warn("Maven node({}) not found in build.gradle", oldCubaRepositoryStr);
            return;
        }

        ScriptNode urlLiteral = buildGradleRepo.findFirst(GradleUtils.urlLiteral());

        if (urlLiteral == ScriptNode.EMPTY) {
            log.warn("Repository URL({}) is not found in build.gradle", oldCubaRepositoryStr);
            return;
        }

        // Defaults are added only when switching onto that repository and removed only when
        // switching away from it; other switches keep them as they are.
        if ("https://dl.bintray.com/cuba-platform/main".equals(newCubaRepositoryStr)
                && !"https://dl.bintray.com/cuba-platform/main".equals(oldCubaRepositoryStr)) {
            addDefaultRepositories(root, buildGradleBuilder);
        } else if (!"https://dl.bintray.com/cuba-platform/main".equals(newCubaRepositoryStr)
                && "https://dl.bintray.com/cuba-platform/main".equals(oldCubaRepositoryStr)) {
            removeDefaultRepositories(root, buildGradleBuilder);
        }

        updateRepositoryCredentials((CubaRepository) newCubaRepository, oldCubaRepository, buildGradleBuilder);

        GroovyBlockRange range = urlLiteral.getRange(buildGradleBuilder);
        buildGradleBuilder.replace(range.getStart(), range.getEnd(), "'" + newCubaRepositoryStr + "'");

        if (project.isPremiumBaseProjectsAdded()) {
            switchPremiumRepositories(newCubaRepositoryStr, oldCubaRepositoryStr, buildGradleBuilder);
        }
    }

    /**
     * Keeps the main repository's credentials in step with the new user and password. The block is
     * looked up by the new URL first and by the old one as fallback. If either value is blank, an
     * existing credentials call is removed with its leading whitespace and the remembered
     * presentation credentials are cleared. If both are set, a missing block is inserted and an
     * existing one has its literal values replaced.
     */
    private void updateRepositoryCredentials(CubaRepository newCubaRepository,
                                             Repository oldCubaRepository, StringBuilder buildGradleBuilder) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode buildGradleRepo = GradleUtils.findMavenRepository(root, newCubaRepository.getUrl());

        if (buildGradleRepo == ScriptNode.EMPTY) {
            buildGradleRepo = GradleUtils.findMavenRepository(root, oldCubaRepository.getUrl());
        }

        ScriptNode credentials = buildGradleRepo
                .findFirst(n -> n != null
                        && n.getType() == 27
                        && n.findChild(GroovyNodes.withText("credentials")) != ScriptNode.EMPTY);

        if (StringUtils.isBlank(newCubaRepository.getUser())
                || StringUtils.isBlank(newCubaRepository.getPassword())) {
            if (credentials == ScriptNode.EMPTY) {
                return;
            }

            GroovyBlockRange range = credentials.getRange(buildGradleBuilder);
            int begin = range.getStart();
            while (begin > 0 && Character.isWhitespace(buildGradleBuilder.charAt(begin - 1))) {
                begin--;
            }
            buildGradleBuilder.delete(begin, range.getEnd());

            newCubaRepository.setPresentationCredentials(null);

        } else {
            if (credentials == ScriptNode.EMPTY) {
                ScriptNode mavenMethodCall = buildGradleRepo.findFirst(GradleUtils.urlLiteral());

                if (mavenMethodCall == ScriptNode.EMPTY)
                    return;

                ScriptNode closure = mavenMethodCall.getAncestor(2);
                if (closure == ScriptNode.EMPTY)
                    return;

                // The new credentials block starts at the line after the end of the node two
                // levels above the url literal; each value falls back to a root project property,
                // repoUser or repoPass, when one is set.
                int pos = TextPositions.lineStart(buildGradleBuilder,
                        closure.getRange(buildGradleBuilder).getEnd() + 1);
                Credentials prevCredentials = newCubaRepository.getPresentationCredentials();

                // Previously remembered presentation text is reused in preference to a fresh
                // literal; otherwise the value is escaped and single-quoted, e.g. user a'b gives
                // 'a\'b'.
                String username = prevCredentials == null ? "'" + escapeSingleQuoted(newCubaRepository.getUser()) + "'" :
                        (String) prevCredentials.first;
                String password = prevCredentials == null ? "'" + escapeSingleQuoted(newCubaRepository.getPassword()) + "'" :
                        (String) prevCredentials.second;

                buildGradleBuilder.insert(
                        pos,
                        String.format("            credentials {\n                username(rootProject.hasProperty('%1$s') ? rootProject['%1$s'] : %2$s)\n                password(rootProject.hasProperty('%3$s') ? rootProject['%3$s'] : %4$s)\n            }\n",
                                "repoUser",
                                username,
                                "repoPass",
                                password
                        )
                );

                newCubaRepository.setPresentationCredentials(
                        new Credentials<>(username, password));
            } else {
                ScriptNode username = GradleUtils.findCredentialValue(buildGradleRepo, "username");
                if (username == ScriptNode.EMPTY)
                    return;
                Credentials prevCredentials = newCubaRepository.getPresentationCredentials();
                String usernameStr = prevCredentials == null ? null : (String) prevCredentials.first;
                // Only a type-88 literal is rewritten; an expression keeps its text and the
                // remembered text stays in use.
                if (username.getType() == 88) {
                    GroovyBlockRange range = username.getRange(buildGradleBuilder);
                    buildGradleBuilder.replace(range.getStart(), range.getEnd(),
                            "'" + escapeSingleQuoted(newCubaRepository.getUser()) + "'");
                    usernameStr = "'" + escapeSingleQuoted(newCubaRepository.getUser()) + "'";
                }

                ScriptNode password = GradleUtils.findCredentialValue(buildGradleRepo, "password");
                if (password == ScriptNode.EMPTY)
                    return;
                String passwordStr = prevCredentials == null ? null : (String) prevCredentials.second;
                if (password.getType() == 88) {
                    GroovyBlockRange range = password.getRange(buildGradleBuilder);
                    buildGradleBuilder.replace(range.getStart(), range.getEnd(),
                            "'" + escapeSingleQuoted(newCubaRepository.getPassword()) + "'");
                    passwordStr = "'" + escapeSingleQuoted(newCubaRepository.getPassword()) + "'";
                }

                // A blank remembered username clears the presentation credentials instead of
                // storing a pair.
                newCubaRepository.setPresentationCredentials(StringUtils.isBlank(usernameStr)
                        ? null : new Credentials<>(usernameStr, passwordStr));
            }
        }
    }

    /**
     * Backslashes are doubled first and single quotes escaped second, so the backslash added for a
     * quote is not doubled again; e.g. it's becomes it\'s and a\b becomes a\\b.
     */
    private static String escapeSingleQuoted(String value) {
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'");
    }

    /**
     * Inserts the rendered premium template directly after the main repository block unless a
     * block with that URL is already present, so repeated calls add it once. Credentials read the
     * premiumRepoUser and premiumRepoPass root-project properties.
     */
    private void addPremiumRepository(String repositoryUrl, StringBuilder buildGradleBuilder) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);
        if (GradleUtils.findMavenRepository(root, repositoryUrl) == ScriptNode.EMPTY) {
            ScriptNode cubaRepoDecl = GradleUtils.findMavenRepository(root, project.getCubaRepositoryNN().getUrl());
            GroovyBlockRange range = ScriptEdits.blockRange(cubaRepoDecl, buildGradleBuilder);

            Map<String, String> params = new HashMap<>();
            params.put("Studio_PREMIUM_REPOSITORY_URL", repositoryUrl);
            params.put("Studio_PREMIUM_REPOSITORY_USER_GRADLE_PROP", "premiumRepoUser");
            params.put("Studio_PREMIUM_REPOSITORY_PASSWORD_GRADLE_PROP", "premiumRepoPass");

            buildGradleBuilder.insert(
                    range.getEnd(),
                    templateEngine.renderText(premiumRepositoryTemplate,
                            params
                    )
            );
        }
    }

    /**
     * Deletes the Maven block with the given URL together with its leading whitespace; an absent
     * block is ignored.
     */
    private void removeMavenRepository(String repositoryUrl, StringBuilder buildGradleBuilder) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode repositoryDecl = GradleUtils.findMavenRepository(root, repositoryUrl);
        deleteNodeWithWhitespace(buildGradleBuilder, repositoryDecl);
    }

    /**
     * Each of two known main repositories has its own premium repository: switching to one removes
     * the other's premium block and adds its own, while any other main repository removes both.
     */
    private void switchPremiumRepositories(@Nullable String newRepositoryUrl, @Nullable String oldRepositoryUrl,
                                           StringBuilder buildGradleBuilder) {
        if ("https://repo.cuba-platform.com/content/groups/work".equals(newRepositoryUrl)) {
            removeMavenRepository("https://cuba-platform.bintray.com/premium", buildGradleBuilder);
            addPremiumRepository("https://repo.cuba-platform.com/content/groups/premium", buildGradleBuilder);
        } else if ("https://dl.bintray.com/cuba-platform/main".equals(newRepositoryUrl)) {
            removeMavenRepository("https://repo.cuba-platform.com/content/groups/premium", buildGradleBuilder);
            addPremiumRepository("https://cuba-platform.bintray.com/premium", buildGradleBuilder);
        } else {
            removeMavenRepository("https://repo.cuba-platform.com/content/groups/premium", buildGradleBuilder);
            removeMavenRepository("https://cuba-platform.bintray.com/premium", buildGradleBuilder);
        }
    }

    /**
     * Collects mavenCentral, jcenter and the add-ons Maven block, drops those not found, and
     * deletes each with the whitespace before it.
     */
    private void removeDefaultRepositories(ScriptNode root, StringBuilder gradleBuilder) {
        List<ScriptNode> nodesToRemove = new ArrayList<>();

        ScriptNode mavenCentral = GradleUtils.findRepositoryCall(root, "mavenCentral");
        nodesToRemove.add(mavenCentral);

        ScriptNode jcenter = GradleUtils.findRepositoryCall(root, "jcenter");
        nodesToRemove.add(jcenter);

        ScriptNode vaadinAddons = GradleUtils.findMavenRepository(root, "http://maven.vaadin.com/vaadin-addons");
        nodesToRemove.add(vaadinAddons);

        nodesToRemove.removeIf(n -> n == ScriptNode.EMPTY);

        // delete from the end of the text so earlier positions stay valid
        nodesToRemove.sort(Comparator.comparingInt(n -> n.getRange(gradleBuilder).getEnd() * -1));

        for (ScriptNode node : nodesToRemove) {
            GroovyBlockRange range = node.getRange(gradleBuilder);
            int start = range.getStart();

            while (start > 0 && Character.isWhitespace(gradleBuilder.charAt(start - 1))) {
                start--;
            }

            gradleBuilder.delete(start, range.getEnd());
        }
    }

    /**
     * Acts only when the repositories block has exactly two children. Whichever of mavenCentral,
     * jcenter and the add-ons Maven block are missing are written, eight-space indented, at the
     * start of the line after the last type-28 statement in the block's last child. If that child
     * has no such statements nothing is inserted.
     */
    private void addDefaultRepositories(ScriptNode root, StringBuilder gradleBuilder) {
        ScriptNode repositories = GradleUtils.findRepositoriesBlock(root);
        if (repositories != ScriptNode.EMPTY) {
            List<ScriptNode> repositoryList = repositories.getChildren();
            if (repositoryList.size() == 2) {
                StringBuilder repositoriesToInsert = new StringBuilder();

                ScriptNode mavenCentral = GradleUtils.findRepositoryCall(root, "mavenCentral");
                if (mavenCentral == ScriptNode.EMPTY) {
                    repositoriesToInsert.append("        ")
                            .append("mavenCentral()\n");
                }

                ScriptNode jcenter = GradleUtils.findRepositoryCall(root, "jcenter");
                if (jcenter == ScriptNode.EMPTY) {
                    repositoriesToInsert.append("        ")
                            .append("jcenter()\n");
                }

                ScriptNode vaadinAddons = GradleUtils.findMavenRepository(root, "http://maven.vaadin.com/vaadin-addons");
                if (vaadinAddons == ScriptNode.EMPTY) {
                    repositoriesToInsert.append("        ")
                            .append("maven {\n")
                            .append("        ")
                            .append("    url 'http://maven.vaadin.com/vaadin-addons'\n")
                            .append("        ")
                            .append("}\n");
                }

                List<ScriptNode> methodCalls = repositories.getLastChild().findChildren(GroovyNodes.ofType(28));
                if (methodCalls.isEmpty()) {
                    return;
                }

                ScriptNode lastRepo = methodCalls.get(methodCalls.size() - 1);

                int newRepositoriesStartPos = lastRepo.getRange(gradleBuilder).getEnd();
                newRepositoriesStartPos = TextPositions.lineStart(gradleBuilder, newRepositoriesStartPos + 1);

                gradleBuilder.insert(newRepositoriesStartPos, repositoriesToInsert.toString());
            }
        }
    }

    /**
     * Removals are applied to the appComponents properties before additions, both taken from the
     * diff of the old and new base-project lists.
     */
    private void updateAppComponents(Parameters parameters) {
        List<AppModule> removedComponents = collectAppComponentChanges(parameters, false);
        if (!removedComponents.isEmpty()) {
            updateAppComponentsInProjects(removedComponents, false);
        }

        List<AppModule> newComponents = collectAppComponentChanges(parameters, true);
        if (!newComponents.isEmpty()) {
            updateAppComponentsInProjects(newComponents, true);
        }
    }

    /**
     * Added components are inserted before removed ones are deleted; the removal reparses the
     * buffer, so offsets shifted by the insert do not matter.
     */
    private void updateAppComponentsInBuild(Parameters parameters, StringBuilder buildGradleBuilder) {
        List<AppModule> newComponents = collectAppComponentChanges(parameters, true);
        if (!newComponents.isEmpty()) {
            insertAppComponentDependencies(newComponents, buildGradleBuilder);
        }

        List<AppModule> removedComponents = collectAppComponentChanges(parameters, false);
        if (!removedComponents.isEmpty()) {
            removeAppComponentDependencies(removedComponents, buildGradleBuilder,
                    VersionUtils.usesAppComponentDependencies(project.getBaseProjectsGroup()));
        }
    }

    /**
     * Returns an empty list when the base-project list did not change. E.g. old [a, b] and new [b,
     * c] give [c] for added and [a] for removed, using AppModule equality.
     */
    private List<AppModule> collectAppComponentChanges(Parameters parameters, boolean added) {
        List<AppModule> components = new ArrayList<>();
        if (parameters.isChanged("ownBaseProjects")) {
            List<AppModule> oldComponents = parameters.getOldValue("ownBaseProjects");
            List<AppModule> newComponents = parameters.getNewValue("ownBaseProjects");

            if (added) {
                // +(new-old)
                components.addAll(newComponents);
                components.removeAll(oldComponents);
            } else {
                // + (old - new)
                components.addAll(oldComponents);
                components.removeAll(newComponents);
            }
        }

        return components;
    }

    /**
     * Depending on the base group, components are added as appComponent("gav") lines in the root
     * dependencies block or as classpath "gav" lines in the buildscript dependencies. New lines
     * follow the parent of the last existing such dependency, so at least one must exist,
     * otherwise a RuntimeException names the section to check. E.g. GAV g:a:1 adds
     * appComponent("g:a:1") on a new four-space line.
     */
    public void insertAppComponentDependencies(List<AppModule> newComponents, StringBuilder buildGradleBuilder) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

        List<ScriptNode> dependencies;
        boolean useAppComponents = VersionUtils.usesAppComponentDependencies(project.getBaseProjectsGroup());

        if (useAppComponents) {
            dependencies = GradleUtils.findAppComponentDependencies(root);
        } else {
            dependencies = GradleUtils.findClasspathDependencies(root);
        }

        if (dependencies.isEmpty()) {
            throw new RuntimeException("App component dependencies not fount. Please, check " +
                    (useAppComponents ? "dependencies section of root node" : "dependencies block of buildscript section") +
                    " in build.gradle");
        }

        ScriptNode lastDependency = dependencies.get(dependencies.size() - 1);
        int pos = lastDependency
                .getParent()
                .getRange(buildGradleBuilder)
                .getEnd();

        StringBuilder dependenciesString = new StringBuilder();
        for (AppModule item : newComponents) {
            SourcesConfig sourcesConfig = item.getModule(SourcesConfig.class);
            // A component without a SourcesConfig fails here, before anything is inserted.
            Checks.checkNotNull(sourcesConfig, "Global module of " + item + " is null");

            if (useAppComponents) {
                dependenciesString.append("\n")
                        .append("    ")
                        .append("appComponent")
                        .append("(\"");
            } else {
                dependenciesString.append("\n")
                        .append("        ")
                        .append("classpath")
                        .append(" \"");
            }
            dependenciesString
                    .append(sourcesConfig.getGAV())
                    .append("\"");
            if (useAppComponents) {
                dependenciesString
                        .append(")");
            }
        }

        buildGradleBuilder.insert(pos, dependenciesString);
    }

    /**
     * Adds or removes the components' artifact groups in the appComponents property of web and
     * core, of the portal only when it is enabled, and of desktop when its web.xml exists. The
     * desktop App class is then rewritten from the full current base-project list, and toolkit
     * widget sets follow when the web toolkit is on.
     */
    public void updateAppComponentsInProjects(List<AppModule> components, boolean added) {
        updateAppComponentsProperty(webConfigWriter, components, added);
        updateAppComponentsProperty(coreConfigWriter, components, added);
        if (project.isPortal()) {
            updateAppComponentsProperty(portalConfigWriter, components, added);
        }

        if (Files.exists(desktopConfigWriter.getWebXmlPath())) {
            updateAppComponentsProperty(desktopConfigWriter, components, added);
        }

        if (project.isDesktopClient() && !components.isEmpty()) {
            updateDefaultAppComponents();
        }
        if (project.isWebToolkit()) {
            updateWebToolkitWidgetSets(components, added);
        }
    }

    /**
     * Each component that declares cuba.web.widgetSet in its web scope has that widget set added
     * to or removed from the descriptor; components without one are skipped.
     */
    private void updateWebToolkitWidgetSets(List<AppModule> components, boolean added) {
        for (AppModule component : components) {
            String widgetSet = component.getAppProperty(ModuleScope.WEB, "cuba.web.widgetSet");
            if (StringUtils.isBlank(widgetSet)) {
                continue;
            }

            if (added) {
                new WidgetSetDescriptor(this)
                        .addWidgetSet(widgetSet);
            } else {
                new WidgetSetDescriptor(this)
                        .removeWidgetSet(widgetSet);
            }
        }
    }

    /**
     * Returns the source file of the first application-desc main class ending in App, resolved in
     * the desktop module, whose file exists; null when the webstart template or such a file is
     * missing.
     */
    @Nullable
    public Path findDesktopAppJar() {
        Path curPath = Paths.get(project.getPath(), "modules", "desktop", "webstart", "template.jnlp");
        if (!Files.exists(curPath)) {
            return null;
        }

        Document document = XmlDocuments.load(curPath);
        Element rootElem = document.getDocumentElement();

        for (Element appDescElement : DomUtil.getChildren(rootElem, "application-desc")) {
            String mainClass = appDescElement.getAttribute("main-class");
            if (!mainClass.endsWith("App")) {
                continue;
            }

            Path applicationJarPath = project.getModule(DesktopModule.class)
                    .resolveClass(mainClass).getSourcePath();

            if (Files.exists(applicationJarPath)) {
                return applicationJarPath;
            }
        }

        return null;
    }

    /**
     * Rewrites the body of getDefaultAppComponents() in that desktop source so it returns the
     * current base projects' artifact groups joined by spaces, in list order without duplicates;
     * e.g. groups g1 and g2 give return "g1 g2";. The regex keeps the signature and the first
     * closing brace after it and replaces what lies between. The file is written only when the
     * text changed.
     */
    private void updateDefaultAppComponents() {
        Path appJarPath = findDesktopAppJar();
        if (appJarPath == null) {
            return;
        }

        String strValue = FileUtils2.read(appJarPath);

        Set<String> collect = project.getOwnBaseProjects().stream()
                .map(AppModule::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        String defaultAppComponents = Joiner.on(' ').join(collect);

        String newValue = strValue.replaceFirst(
                "\\b(String\\s+?getDefaultAppComponents\\s*?\\(\\s*?\\)\\s*\\{)[\\s\\S]*?(})",
                "$1\n        return \"" + defaultAppComponents + "\";\n    $2"
        );

        if (!Objects.equals(strValue, newValue)) {
            fileManager.write(appJarPath, newValue);
        }
    }

    /**
     * Splits the current property on whitespace into an ordered set, adds or removes the
     * components' artifact groups and writes the set back joined by single spaces. E.g. a b plus
     * components b and c gives a b c, and removing b from that gives a c. Blank input starts from
     * an empty set.
     */
    private void updateAppComponentsProperty(DatasourceNode datasource,
                                             List<AppModule> components, boolean added) {
        String appComponentsString = datasource.getProperty("appComponents");

        Set<String> foundComponents = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(appComponentsString)) {
            foundComponents.addAll(Splitter.on(Pattern.compile("\\s"))
                    .omitEmptyStrings()
                    .splitToList(appComponentsString));
        }

        List<String> componentsToUpdate = components.stream()
                .map(AppModule::getArtifactGroup)
                .collect(Collectors.toList());

        if (added) {
            foundComponents.addAll(componentsToUpdate);
        } else {
            foundComponents.removeAll(componentsToUpdate);
        }

        datasource.setProperty("appComponents", Joiner.on(' ').join(foundComponents));
    }

    /**
     * Walks the appComponent or classpath dependencies from last to first so deletions keep
     * earlier ranges valid. Each call's string argument is checked against every component's GAV
     * with contains; on a match the node two levels above the dependency is deleted with the
     * whitespace before it, and the walk moves to the next dependency.
     */
    public void removeAppComponentDependencies(List<AppModule> components, StringBuilder buildGradleBuilder,
                                               boolean asDependency) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

        List<ScriptNode> dependencies;
        if (asDependency) {
            dependencies = GradleUtils.findAppComponentDependencies(root);
        } else {
            dependencies = GradleUtils.findClasspathDependencies(root);
        }

        for (int i = dependencies.size() - 1; i >= 0; i--) {
            ScriptNode dep = dependencies.get(i);

            ScriptNode methodCall = dep.getParent();

            ScriptNode arguments = methodCall.findChild(GroovyNodes.ofType(33));

            String gav = GradleUtils.getStringValue(arguments);

            for (AppModule component : components) {
                SourcesConfig sources = component.getModule(SourcesConfig.class);
                if (sources != null && sources.getGAV().contains(gav)) {
                    GroovyBlockRange range = dep.getAncestor(2).getRange(buildGradleBuilder);

                    int start = range.getStart();
                    while (Character.isWhitespace(buildGradleBuilder.charAt(start - 1))) {
                        start--;
                    }

                    buildGradleBuilder.delete(start, range.getEnd());

                    break;
                }
            }
        }
    }

    private List<String> collectGavs(List<AppModule> components) {
        List<String> gavs = new ArrayList<>();

        for (AppModule component : components) {
            SourcesConfig sourcesConfig = component.getModule(SourcesConfig.class);
            gavs.add(sourcesConfig.getGAV());
        }

        return gavs;
    }

    /**
     * Looks for the buildWidgetSet task next to the webToolkitModule configure call and sets its
     * style to the new value's toString in single quotes, e.g. style = 'OBF'. Without a style
     * property a style line is inserted after the widgetSetClass value found anywhere in the
     * script; if that is missing too an IllegalStateException is thrown.
     */
    private void updateWidgetSetStyle(Parameters parameters, StringBuilder buildGradleBuilder) {
        WidgetSetStyle newStyle = parameters.getNewValue("widgetSetStyle");

        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

        ScriptNode webModule = GradleUtils.findModuleConfigure(root, "webToolkitModule");
        ScriptNode buildWidgetSet = GradleUtils.findTask(webModule.getParent(), "buildWidgetSet");
        if (buildWidgetSet != null) {
            ScriptNode styleDeclaration = GradleUtils.findPropertyValue(buildWidgetSet, "style");

            if (styleDeclaration != null) {
                GroovyBlockRange v = styleDeclaration.getRange(buildGradleBuilder);
                buildGradleBuilder.replace(v.getStart(), v.getEnd(), "'" + newStyle.toString() + "'");
            } else {
                ScriptNode widgetSetDeclaration = GradleUtils.findPropertyValue(root, "widgetSetClass");

                if (widgetSetDeclaration == null) {
                    throw new IllegalStateException("widgetSetClass node not found in build.gradle");
                }

                GroovyBlockRange range = widgetSetDeclaration.getRange(buildGradleBuilder);

                buildGradleBuilder.insert(range.getEnd(), "\n        style = '" + newStyle.toString() + "'");
            }
        }
    }

    /**
     * Enabling inserts, at the start of the line holding globalModule's configure call, a
     * configure block over groovyModulesList that applies the groovy plugin and sets src and test
     * as Groovy source dirs; an existing groovy configure block only produces a warning. Disabling
     * deletes the block with its leading whitespace only when isGroovyConfigureBlock recognizes
     * it, otherwise it warns.
     */
    private void toggleGroovySupport(StringBuilder builder, boolean enable) {
        ScriptNode root = scriptParser.parse(builder.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode buildGradleConfigure = GradleUtils.findGroovyConfigure(root);

        if (enable) {
            if (buildGradleConfigure == null) {

                ScriptNode globalModule = GradleUtils.findModuleConfigure(root, "globalModule");
                if (globalModule != ScriptNode.EMPTY) {
                    int position = globalModule.getRange(builder).getStart();
                    position = TextPositions.lineStart(builder, position);

                    StringBuilder configureString = new StringBuilder();
                    configureString.append("configure(")
                            .append("[" + groovyModulesList() + "]")
                            .append(") {\n")
                            .append("    ")
                            .append("apply(plugin: '")
                            .append("groovy")
                            .append("')\n\n")
                            .append("    ")
                            .append("sourceSets {\n")
                            .append("    ")
                            .append("    main { groovy { srcDirs = [\"src\"] } }\n")
                            .append("    ")
                            .append("    test { groovy { srcDirs = [\"test\"] } }\n")
                            .append("    ")
                            .append("}\n}\n\n");
                    builder.insert(position, configureString.toString());
                }
            } else {
                String message = "Support groovy isn't include. build.gradle already contains configure module with 'groovy' plugin. build.gradle position: " + buildGradleConfigure.getRange(builder).getStart();
                eventBus.post(new MessageEvent("WARN", message));
                log.warn(message);
            }
        } else if (buildGradleConfigure != null) {
            GroovyBlockRange range = buildGradleConfigure.getRange(builder);

            if (isGroovyConfigureBlock(buildGradleConfigure)) {
                int start = range.getStart();
                while (start > 0 && Character.isWhitespace(builder.charAt(start - 1))) {
                    start--;
                }

                int end = range.getEnd();
                builder.delete(start, end);
            } else {
                String message = "Support groovy isn't removed. build.gradle position: " + range.getStart();
                eventBus.post(new MessageEvent("WARN", message));
                log.warn(message);
            }
        }
    }

    /**
     * Recognizes the block by shape: its type-50 child has exactly three children, two of them
     * type-28 statements whose first type-87 text is apply and then sourceSets. Any extra
     * statement makes it false, so such a block stays in the script.
     */
    private boolean isGroovyConfigureBlock(ScriptNode buildGradleConfigure) {
        ScriptNode leftCurve = buildGradleConfigure.findChild(GroovyNodes.ofType(50));
        List<ScriptNode> children = leftCurve.getChildren();
        if (children.size() != 3) {
            return false;
        }

        List<ScriptNode> innerChildren = leftCurve.findChildren(GroovyNodes.ofType(28));
        if (innerChildren.size() != 2) {
            return false;
        }

        ScriptNode apply = innerChildren.get(0);
        ScriptNode sourceSets = innerChildren.get(1);

        String applyMethod = apply.findFirst(GroovyNodes.ofType(87)).getText();
        if (!"apply".equals(applyMethod)) {
            return false;
        }

        String sourceSetsMethod = sourceSets.findFirst(GroovyNodes.ofType(87)).getText();
        return "sourceSets".equals(sourceSetsMethod);
    }

    /**
     * E.g. with desktop and portal both on: globalModule, coreModule, guiModule, webModule,
     * desktopModule, portalModule.
     */
    private String groovyModulesList() {
        StringBuilder sb = new StringBuilder("globalModule, coreModule, guiModule, webModule");
        if (project.isDesktopClient())
            sb.append(", ").append("desktopModule");
        if (project.isPortal())
            sb.append(", ").append("portalModule");

        return sb.toString();
    }

    /**
     * All ranges are read from the unmodified text, each widened left over whitespace, then
     * deleted in list order, so nodes must be in text order and must not overlap. E.g. ranges
     * [10,20) and [30,40) with no whitespace: after the first deletion of 10 characters the second
     * becomes [20,30).
     */
    private void deleteNodes(StringBuilder buildGradleBuilder, List<ScriptNode> nodes) {
        // ranges are shifted by the length of everything deleted before them
        int diff = 0;
        List<GroovyBlockRange> ranges = new ArrayList<>(nodes.size());
        for (ScriptNode node : nodes) {
            GroovyBlockRange range = node.getRange(buildGradleBuilder);

            int start = range.getStart();
            while (start > 0 && Character.isWhitespace(buildGradleBuilder.charAt(start - 1))) {
                start--;
            }

            int end = range.getEnd();

            int startTmp = start;
            start = start - diff;
            end = end - diff;

            ranges.add(new GroovyBlockRange(start, end));

            int deletedCount = range.getEnd() - startTmp;
            diff += deletedCount;
        }

        for (GroovyBlockRange range : ranges) {
            buildGradleBuilder.delete(range.getStart(), range.getEnd());
        }
    }

    /**
     * Every URL built from the port is rewritten, along with cuba.webPort for core, web and
     * portal, before the writer updates the port in build.gradle.
     */
    private void updateTomcatPort(String newTomcatPort, StringBuilder buildGradleBuilder) {
        updateConnectionUrls();
        setRestApiUrl();
        setWebAppUrl();
        updateConnectionUrlsAll("cuba.webPort", project.getTomcatPort(),
                new ModuleType[]{ModuleType.CORE, ModuleType.WEB, ModuleType.PORTAL});
        selectModuleWriter().setTomcatPort(buildGradleBuilder, newTomcatPort);
    }

    /**
     * As called from updateBuildGradle, the first argument holds the current port and the second
     * the previous one. When the previous port is non-blank, the first socket(server: 'localhost',
     * port: '<previous>') has its port replaced by the current one, e.g. '5005' becomes '5006'; if
     * no match is found a warning is logged. The writer then sets the build's debug port to the
     * current value.
     */
    private void updateTomcatDebugPort(String oldTomcatDebugPort,
                                       String newTomcatDebugPort, StringBuilder buildGradleBuilder) {
        if (StringUtils.isNotBlank(newTomcatDebugPort)) {
            Matcher m = Pattern.compile("(socket\\s*?\\(server:\\s*?'localhost',\\s*?port:\\s*?')" + newTomcatDebugPort + "('\\))")
                    .matcher(buildGradleBuilder);

            if (m.find()) {
                // replaceFirst works on a copy, which then replaces the whole buffer content.
                buildGradleBuilder.replace(0, buildGradleBuilder.length(), m.replaceFirst("$1" + oldTomcatDebugPort + "$2"));
            } else {
                log.warn("Update build.gradle was interrupted. Pattern '" + m.pattern().pattern() + "' not found");
            }
        }

        selectModuleWriter().setTomcatDebugPort(buildGradleBuilder, oldTomcatDebugPort);
    }

    /**
     * Shutdown and AJP ports feed no derived URLs, so only the writer edits build.gradle.
     */
    private void updateTomcatShutdownPort(String newTomcatShutdownPort, StringBuilder buildGradleBuilder) {
        selectModuleWriter().setTomcatShutdownPort(buildGradleBuilder, newTomcatShutdownPort);
    }

    private void updateTomcatAjpPort(String newTomcatAjpPort, StringBuilder buildGradleBuilder) {
        selectModuleWriter().setTomcatAjpPort(buildGradleBuilder, newTomcatAjpPort);
    }

    private void updateVcs(Parameters parameters, StringBuilder buildGradleBuilder) {
        Vcs vcs = parameters.getNewValue("vcs");
        // A null VCS setting passes null to the writer; otherwise its gradleName is written.
        String gradleVcs = vcs != null ? vcs.gradleName : null;
        selectModuleWriter().setVcs(buildGradleBuilder, gradleVcs);
    }

    /**
     * Turning a plugin off deletes every apply of it with deleteNodes, and for eclipse also a java
     * plugin apply found afterwards. Turning it on adds apply lines only when none exist, before
     * each apply of the 'cuba' plugin, adding a java apply where needsJavaPlugin says so.
     */
    private void toggleIdePlugin(StringBuilder buildGradleBuilder, String pluginName, Boolean oldVer, Boolean newVer) {
        if (Objects.equals(oldVer, newVer))
            return;

        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

        List<ScriptNode> ideApply = GradleUtils.findPluginApplies(root, pluginName);
        if (!newVer) {
            deleteNodes(buildGradleBuilder, ideApply);

            if (pluginName.equals("eclipse")) {
                root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

                ScriptNode javaPlugin = GradleUtils.findPluginApply(root, "java");
                if (javaPlugin != null) {
                    GroovyBlockRange range = javaPlugin.getRange(buildGradleBuilder);
                    int start = range.getStart();
                    while (start > 0 && Character.isWhitespace(buildGradleBuilder.charAt(start - 1))) {
                        start--;
                    }

                    buildGradleBuilder.delete(start, range.getEnd());
                }
            }
        } else {
            if (ideApply.isEmpty()) {
                List<ScriptNode> buildGradleConfigure = GradleUtils.findPluginApplies(root, "cuba");
                int offset = 0;
                String pluginApply = "apply(plugin: '" + pluginName + "')\n";

                Map<Integer, String> inserts = new LinkedHashMap<>();
                for (ScriptNode cfg : buildGradleConfigure) {
                    GroovyBlockRange range = cfg.getRange(buildGradleBuilder);
                    // Each position is shifted by the text queued before it, and the LinkedHashMap
                    // keeps insertion order; e.g. applies at 100 and 300 with 25-character text
                    // insert at 100 and 325, which is where the second apply sits after the first
                    // insert.
                    int pos = range.getStart() + offset;

                    String text = pluginApply;
                    if (needsJavaPlugin(pluginName, root, cfg)) {
                        text += "apply(plugin: 'java')\n";
                    }

                    inserts.put(pos, text);
                    offset += text.length();
                }

                for (Map.Entry<Integer, String> entry : inserts.entrySet()) {
                    buildGradleBuilder.insert(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * True only for eclipse, when the apply's parent is of type 0 and the script applies no java
     * plugin anywhere.
     */
    private boolean needsJavaPlugin(String pluginName, ScriptNode root, ScriptNode cfg) {
        if (cfg.getParent().getType() == 0
                && pluginName.equals("eclipse")
                && GradleUtils.findPluginApply(root, "java") == null) {
            return true;
        }
        return false;
    }

    /**
     * Leaves the script as it is when the database type stays the same. Otherwise three regex
     * replacements run over the whole script: the old type's driver variable, dependency and JDBC
     * driver patterns for the current platform version become the new type's values computed from
     * the new properties.
     */
    private void updateDbDriver(Parameters parameters, StringBuilder buildGradleBuilder) {
        DbProperties oldDbProperties = parameters.getOldValue("mainDbProperties");
        DbProperties newDbProperties = parameters.getNewValue("mainDbProperties");
        DbType oldDbType = oldDbProperties.getType();
        DbType newDbType = newDbProperties.getType();

        if (oldDbType == newDbType)
            return;

        // An unsupported type on either side aborts with IllegalArgumentException before any edit.
        if (oldDbType == DbType.UNSUPPORTED || newDbType == DbType.UNSUPPORTED)
            throw new IllegalArgumentException("Unsupported database type: " + oldDbType);

        String prevDriverProperty = oldDbType.getPrevDriverVarPattern();

        String baseVersion = project.getBaseProjectsGroup().getPlatformVersion();

        String oldDepName = oldDbType.getDriverDependencyPattern(baseVersion);
        String oldFileName = oldDbType.getJdbcDriverPattern(baseVersion);

        String newFileName = newDbType.getDriverVar(baseVersion, newDbProperties);
        String newFileDepName = newDbType.getDriverDependency(baseVersion, newDbProperties);
        String newJdbcDriverString = newDbType.getJdbcDriver(baseVersion, newDbProperties);

        String buildGradleString = buildGradleBuilder.toString()
                .replaceAll(prevDriverProperty, newFileName)
                .replaceAll(oldDepName, newFileDepName)
                .replaceAll(oldFileName, newJdbcDriverString);

        buildGradleBuilder.replace(0, buildGradleBuilder.length(), buildGradleString);
    }

    /**
     * Replaces every occurrence of the old group version string with the new one, then, for each
     * gradle plugin present in both groups with the same name and artifact group, every occurrence
     * of its old version. E.g. going from 6.9.1 to 6.10.0 rewrites each 6.9.1 in the script text.
     */
    private String replaceBaseProjectsVersion(Parameters parameters, String buildGradle) {
        BaseProjectsGroup oldCubaVersion = parameters.getOldValue("baseProjectsGroup");
        BaseProjectsGroup newCubaVersion = parameters.getNewValue("baseProjectsGroup");

        String gradleVersion = buildGradle.replace(oldCubaVersion.getVersion(), newCubaVersion.getVersion());
        for (GradlePlugin oldPlugin : oldCubaVersion.getGradlePlugins()) {
            for (GradlePlugin newPlugin : newCubaVersion.getGradlePlugins()) {
                if (oldPlugin.getName().equals(newPlugin.getName()) &&
                        oldPlugin.getArtifactGroup().equals(newPlugin.getArtifactGroup())) {
                    gradleVersion = gradleVersion.replace(oldPlugin.getVersion(), newPlugin.getVersion());
                }
            }
        }

        return gradleVersion;
    }

    private void updateClassComment(Parameters parameters, StringBuilder buildGradleBuilder) {
        String newComment = parameters.getNewValue("classComment");

        // The writer chosen by selectModuleWriter performs the edit, so the same setting works for
        // both script styles.
        selectModuleWriter().setClassComment(buildGradleBuilder, newComment);
    }

    /**
     * When enabled and absent, mavenLocal() is added on its own line just before the main
     * repository block; an enabled setting without that block raises IllegalStateException. When
     * disabled, an existing call is removed with its leading whitespace. Other combinations leave
     * the script unchanged.
     */
    private void updateMavenLocal(Parameters parameters, StringBuilder buildGradleBuilder) {
        boolean value = parameters.getNewValue("mavenLocal");

        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

        ScriptNode mavenLocalScript = GradleUtils.findRepositoryCall(root, "mavenLocal");

        if (value && mavenLocalScript == ScriptNode.EMPTY) {
            ScriptNode mavenScript = GradleUtils.findMavenRepository(root, project.getCubaRepositoryNN().getUrl());
            if (mavenScript == ScriptNode.EMPTY)
                throw new IllegalStateException("Maven node not found in build.gradle");

            int pos = TextPositions.lineStart(buildGradleBuilder,
                    mavenScript.getRange(buildGradleBuilder).getStart());

            String mavenLocalStr = "        mavenLocal()\n";
            buildGradleBuilder.insert(pos, mavenLocalStr);

        } else if (!value && mavenLocalScript != ScriptNode.EMPTY) {
            GroovyBlockRange range = mavenLocalScript.getRange(buildGradleBuilder);

            int start = range.getStart();
            while (start > 0 && Character.isWhitespace(buildGradleBuilder.charAt(start - 1))) {
                start--;
            }

            buildGradleBuilder.delete(start, range.getEnd());
        }
    }

    private void updateCopyright(Parameters parameters, StringBuilder buildGradleBuilder) {
        String copyright = parameters.getNewValue("copyright");

        selectModuleWriter().setCopyright(buildGradleBuilder, copyright);
    }

    /**
     * Only ever enables: adds the web-themes module variable and its configure block.
     */
    public void updateWebThemes(StringBuilder buildGradleBuilder) {
        String moduleName = "web-themes";

        toggleModuleDefinition(buildGradleBuilder, moduleName, true);

        toggleProjectDependency(buildGradleBuilder, moduleName, true);

    }

    /**
     * Toggles the desktop module in four places of build.gradle (variable, modules list, configure
     * block and undeploy webstart delete), then lets the data-store handler update the desktop
     * module.
     */
    public void updateDesktopClient(StringBuilder buildGradleBuilder, boolean desktopClient) {
        toggleModuleDefinition(buildGradleBuilder, "desktop", desktopClient);

        toggleModuleDependency(buildGradleBuilder, "desktop", desktopClient);

        toggleProjectDependency(buildGradleBuilder, "desktop", desktopClient);

        toggleUndeployTask(buildGradleBuilder, "webstart", desktopClient);

        dbPropertiesHandler.updateModule(ModuleType.DESKTOP);
    }

    /**
     * Toggles the portal in the same four places plus the restart task's dependsOn list, then lets
     * the data-store handler update the portal module.
     */
    public void updatePortal(StringBuilder buildGradleBuilder, boolean portal) {
        toggleModuleDefinition(buildGradleBuilder, "portal", portal);

        toggleModuleDependency(buildGradleBuilder, "portal", portal);

        toggleProjectDependency(buildGradleBuilder, "portal", portal);

        toggleUndeployTask(buildGradleBuilder, "portal", portal);

        toggleRestartDependency(buildGradleBuilder, "portal", portal);

        dbPropertiesHandler.updateModule(ModuleType.PORTAL);
    }

    /**
     * Besides the variable, modules list, configure block and restart dependency, groups where
     * isAfter62 holds get a jar block after webModule's dependencies block when the toolkit is on,
     * or lose the jar entry right after it when it is off.
     */
    public void updateWebToolkit(StringBuilder buildGradleBuilder, boolean webToolkit) {
        String webToolkitName = "web-toolkit";

        toggleModuleDefinition(buildGradleBuilder, webToolkitName, webToolkit);

        toggleModuleDependency(buildGradleBuilder, webToolkitName, webToolkit);

        toggleProjectDependency(buildGradleBuilder, webToolkitName, webToolkit);

        toggleRestartDependency(buildGradleBuilder, webToolkitName, webToolkit);

        if (VersionUtils.isAfter62(project.getBaseProjectsGroup())) {
            if (webToolkit) {
                insertBuildBlock(buildGradleBuilder, "webModule", String.format(webToolkitTemplate, project.getRootPath()));
            } else {
                removeBlockEntry(buildGradleBuilder, "webModule", "jar");
            }
        }
    }

    /**
     * The undeploy entry is named front, so its webapps directory is <prefix>-front.
     */
    public void updatePolymerClient(StringBuilder buildGradleBuilder, boolean polymerClient) {
        toggleModuleDefinition(buildGradleBuilder, "polymer-client", polymerClient);

        toggleProjectDependency(buildGradleBuilder, "polymer-client", polymerClient);

        toggleUndeployTask(buildGradleBuilder, "front", polymerClient);
    }

    /**
     * Turns a dashed module name into its build.gradle variable: web-toolkit becomes
     * webToolkitModule and portal becomes portalModule.
     */
    private String toModuleName(String moduleName) {
        List<String> split = Arrays.asList(moduleName.split("-"));

        StringBuilder sb = new StringBuilder(split.get(0));
        if (split.size() > 1) {
            for (int i = 1; i < split.size(); i++) {
                sb.append(StringUtils.capitalize(split.get(i)));
            }
        }

        sb.append("Module");

        return sb.toString();
    }

    /**
     * E.g. web-toolkit gives pm/newModule/configureWebToolkitModule.gradle.
     */
    private String getConfigureTemplatePath(String moduleName) {
        return "pm/newModule"
                + "/configure"
                + StringUtils.capitalize(toModuleName(moduleName))
                + ".gradle";
    }

    /**
     * Enabling appends def <var> = project(':<prefix>-<name>') after the last type-9 node
     * containing text ending in Module, using ${modulePrefix} in double quotes when the script
     * defines that variable; e.g. portal then gives def portalModule =
     * project(":${modulePrefix}-portal"). No such node means no insert. Disabling deletes the
     * variable's node and one character after it.
     */
    private void toggleModuleDefinition(StringBuilder buildGradleBuilder, String moduleName, boolean enabled) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

        if (enabled) {
            List<ScriptNode> moduleDefinitions = root.findAll(
                    n -> n != null &&
                            n.getType() == 9
                            && n.contains(GroovyNodes.textEndsWith("Module"))
            );

            if (moduleDefinitions.isEmpty())
                return;

            ScriptNode lastFoundNode = moduleDefinitions.get(moduleDefinitions.size() - 1);

            GroovyBlockRange range = lastFoundNode.getRange(buildGradleBuilder);

            boolean hasModulePrefix = isModulePrefixAssigned(root);
            int quote = hasModulePrefix ? '"' : '\'';
            StringBuilder moduleDeclaration = new StringBuilder();
            moduleDeclaration
                    .append("\ndef ")
                    .append(toModuleName(moduleName))
                    .append(" = ")
                    .append("project(")
                    .append((char) quote)
                    .append(':')
                    .append(hasModulePrefix ? "${modulePrefix}" : this.project.getModulePrefix())
                    .append("-")
                    .append(moduleName)
                    .append((char) quote)
                    .append(")");
            buildGradleBuilder.insert(range.getEnd(), moduleDeclaration.toString());
        } else {
            ScriptNode moduleDef = GradleUtils.findVariable(root, toModuleName(moduleName));
            GroovyBlockRange r = moduleDef.getRange(buildGradleBuilder);

            buildGradleBuilder.replace(r.getStart(), r.getEnd() + 1, "");
        }
    }

    /**
     * Edits the modules list from GradleUtils.findModulesList. Enabling appends , <var> after its
     * last entry ending in Module, e.g. [coreModule, webModule] gains , portalModule. Disabling
     * removes the matching entry together with the two characters before it, expected to be a
     * comma and a space.
     */
    private void toggleModuleDependency(StringBuilder buildGradleBuilder, String moduleName, boolean enabled) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

        ScriptNode dependenciesSection = GradleUtils.findModulesList(root);
        if (dependenciesSection == null)
            return;

        if (enabled) {
            List<ScriptNode> dependencies = dependenciesSection.findAll(GroovyNodes.textEndsWith("Module"));
            if (dependencies.isEmpty()) {
                return;
            }
            ScriptNode lastDependency = dependencies.get(dependencies.size() - 1);

            GroovyBlockRange range = lastDependency.getRange(buildGradleBuilder);

            String eachProjectStr = ", " + toModuleName(moduleName);
            buildGradleBuilder.insert(range.getEnd(), eachProjectStr);

        } else {

            ScriptNode projectDefinition = dependenciesSection.findFirst(GroovyNodes.withText(toModuleName(moduleName)));

            if (projectDefinition == ScriptNode.EMPTY)
                return;

            GroovyBlockRange range = projectDefinition.getRange(buildGradleBuilder);
            buildGradleBuilder.replace(range.getStart() - 2, range.getEnd(), "");

        }
    }

    /**
     * Enabling renders the module's configure template with the project parameters plus
     * containsModulePrefix and inserts it after the last child of the parent of the last module
     * configure call; without any configure call nothing is inserted. Disabling removes the
     * grandparent of the module's configure node together with one character before and one after
     * it.
     */
    private void toggleProjectDependency(StringBuilder buildGradleBuilder, String moduleName, boolean enabled) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);
        if (enabled) {
            templateContext.init(project);
            Map<String, Object> params = templateContext.build();
            params.put("containsModulePrefix", isModulePrefixAssigned(root));

            String webToolkitTemplatePath = getConfigureTemplatePath(moduleName);
            String configureBlock = templateEngine.render(webToolkitTemplatePath, params);

            List<ScriptNode> configurations = GradleUtils.findModuleConfigures(root);
            if (configurations.isEmpty())
                return;

            ScriptNode lastConfiguration = configurations.get(configurations.size() - 1);
            GroovyBlockRange range = lastConfiguration
                    .getParent()
                    .getLastChild()
                    .getRange(buildGradleBuilder);

            buildGradleBuilder.insert(range.getEnd(), configureBlock);
        } else {
            ScriptNode webToolkitDeclaration = GradleUtils.findModuleConfigure(root, toModuleName(moduleName));

            ScriptNode applyStatement = webToolkitDeclaration.getParent()
                    .getParent();

            GroovyBlockRange range = applyStatement.getRange(buildGradleBuilder);

            buildGradleBuilder.replace(range.getStart() - 1, range.getEnd() + 1, "");

        }
    }

    /**
     * Enabling appends a delete("$cuba.tomcat.dir/webapps/<prefix>-<name>") line after the
     * undeploy block's last child, e.g. name portal and prefix app give webapps/app-portal;
     * ${modulePrefix} replaces the literal prefix when the script defines it, and the double
     * quotes let Groovy interpolate both. Disabling removes the type-28 delete statement
     * mentioning the name, with four characters before it and one after.
     */
    private void toggleUndeployTask(StringBuilder buildGradleBuilder, String moduleName, boolean enabled) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

        ScriptNode undeployTask = GradleUtils.findTaskBlock(root, "undeploy");
        if (undeployTask == null) {
            return;
        }

        if (enabled) {

            int pos = undeployTask
                    .getLastChild()
                    .getRange(buildGradleBuilder)
                    .getEnd();

            String deleteTaskString = String.format("\n    delete(\"$cuba.tomcat.dir/webapps/%s-%s\")",
                    isModulePrefixAssigned(root) ? "${modulePrefix}" : this.project.getModulePrefix(), moduleName);
            buildGradleBuilder.insert(pos, deleteTaskString);
        } else {
            ScriptNode webToolkitArg = undeployTask.findFirst(n -> n != null
                    && n.getType() == 28
                    && n.contains(GroovyNodes.withText("delete"))
                    && n.contains(GroovyNodes.textContains(moduleName))
            );

            GroovyBlockRange range = webToolkitArg
                    .getRange(buildGradleBuilder);

            buildGradleBuilder.replace(range.getStart() - 4, range.getEnd() + 1, "");
        }
    }

    /**
     * Edits the argument list of the restart task's dependsOn call. Enabling appends ,
     * ':<prefix>-<name>:deploy' after its last argument, e.g. ':app-portal:deploy'. Disabling
     * removes the parent of the first node mentioning the name together with the two characters
     * before it.
     */
    private void toggleRestartDependency(StringBuilder buildGradleBuilder, String moduleName, boolean enabled) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);

        ScriptNode restartTask = GradleUtils.findTask(root, "restart");
        if (restartTask == null) {
            return;
        }

        ScriptNode dependsOn = restartTask.findFirst(GroovyNodes.methodNamed("dependsOn"));
        if (enabled) {
            GroovyBlockRange range = dependsOn
                    .getNextSibling()
                    .findFirst(GroovyNodes.ofType(33))
                    .getLastChild()
                    .getRange(buildGradleBuilder);
            boolean hasModulePrefix = isModulePrefixAssigned(root);
            int quote = hasModulePrefix ? '"' : '\'';
            StringBuilder deleteTaskString = new StringBuilder();
            deleteTaskString
                    .append(", ")
                    .append((char) quote)
                    .append(':')
                    .append(hasModulePrefix ? "${modulePrefix}" : this.project.getModulePrefix())
                    .append("-")
                    .append(moduleName)
                    .append(":deploy")
                    .append((char) quote);

            buildGradleBuilder.insert(range.getEnd(), deleteTaskString.toString());
        } else {
            ScriptNode webToolkitArg = dependsOn
                    .getNextSibling()
                    .findFirst(GroovyNodes.textContains(moduleName));

            GroovyBlockRange range = webToolkitArg
                    .getParent()
                    .getRange(buildGradleBuilder);

            buildGradleBuilder.replace(range.getStart() - 2, range.getEnd(), "");
        }
    }

    /**
     * Inserts text right after the dependencies block of the named module's configure call;
     * nothing happens if either is missing.
     */
    public void insertBuildBlock(StringBuilder buildGradleBuilder, String moduleName, String text) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode module = GradleUtils.findModuleConfigure(root, moduleName);
        if (module == ScriptNode.EMPTY)
            return;

        ScriptNode dependenciesScript = GradleUtils.findDependenciesBlock(module);
        if (dependenciesScript == ScriptNode.EMPTY)
            return;

        int insertPos = ScriptEdits.blockRange(dependenciesScript, buildGradleBuilder).getEnd();
        buildGradleBuilder.insert(insertPos, text);
    }

    /**
     * Removes the statement directly after the module's dependencies declaration, only if it
     * mentions the given text, together with two characters after its block range.
     */
    private void removeBlockEntry(StringBuilder buildGradleBuilder, String moduleName, String jar) {
        ScriptNode root = scriptParser.parse(buildGradleBuilder.toString(), "build.gradle", GroovyLanguage.GROOVY);
        ScriptNode module = GradleUtils.findModuleConfigure(root, moduleName);
        if (module == ScriptNode.EMPTY)
            return;

        ScriptNode dependenciesDecl = GradleUtils.findDependenciesBlock(module).getParent();
        if (dependenciesDecl == ScriptNode.EMPTY)
            return;

        ScriptNode jarDecl = dependenciesDecl.getNextSibling();
        if (jarDecl == ScriptNode.EMPTY || !jarDecl.contains(GroovyNodes.withText(jar)))
            return;

        GroovyBlockRange range = ScriptEdits.blockRange(jarDecl, buildGradleBuilder);

        buildGradleBuilder.replace(range.getStart(), range.getEnd() + 2, "");
    }

    private void updateArtifactGroup(Parameters parameters, StringBuilder buildGradleBuilder) {
        String artifactGroup = parameters.getNewValue("artifactGroup");
        selectModuleWriter().setArtifactGroup(buildGradleBuilder, artifactGroup);
    }

    private void updateArtifactVersion(Parameters parameters, StringBuilder buildGradleBuilder) {
        String artifactVersion = parameters.getNewValue("artifactVersion");
        selectModuleWriter().setArtifactVersion(buildGradleBuilder, artifactVersion);
    }

    private void updateArtifactSnapshot(Parameters parameters, StringBuilder buildGradleBuilder) {
        Boolean artifactSnapshot = parameters.getNewValue("artifactSnapshot");
        selectModuleWriter().setArtifactSnapshot(buildGradleBuilder, artifactSnapshot);
    }

    /**
     * A Tomcat path inside the project is written relative to the root: with the project at /p and
     * Tomcat at /p/deploy/tomcat the script gets $project.rootDir/deploy/tomcat or
     * $rootDir/deploy/tomcat, depending on usesCubaGradleDsl. Paths elsewhere stay absolute.
     */
    private void updateTomcatPath(Parameters parameters, StringBuilder buildGradleBuilder) {
        String tomcatPath = parameters.getNewValue("tomcatPath");

        Path projectPath = Paths.get(project.getPath());
        Path tomcatPathPath = Paths.get(tomcatPath);
        if (tomcatPathPath.startsWith(projectPath)) {
            String tomcatRelativePathPrefix = VersionUtils.usesCubaGradleDsl(project.getBaseProjectsGroup())
                    ? "$project.rootDir/" : "$rootDir/";

            tomcatPath = tomcatRelativePathPrefix + FileUtils2.toPortablePath(projectPath.relativize(tomcatPathPath));
        }

        selectModuleWriter().setTomcatPath(buildGradleBuilder, tomcatPath);
    }

    /**
     * Writes the main database settings into both createDb and updateDb. dbmsVersion and
     * connectionParams are set when present and removed otherwise. Custom database types also get
     * driver, URLs, generated DDL and timestamp type, while other types have these removed.
     * masterUrl, the DDL statements and the Oracle system user and password go to createDb only.
     */
    private void updateDbConnectionSettings(StringBuilder buildGradleBuilder) {
        DbProperties dbProperties = project.getMainDbProperties();

        setDbProperty(buildGradleBuilder, "createDb", "host", dbProperties.getHost());
        setDbProperty(buildGradleBuilder, "updateDb", "host", dbProperties.getHost());

        setDbProperty(buildGradleBuilder, "createDb", "dbName", dbProperties.getDatabaseName());
        setDbProperty(buildGradleBuilder, "updateDb", "dbName", dbProperties.getDatabaseName());

        setDbProperty(buildGradleBuilder, "createDb", "dbms", dbProperties.getType().getId());
        setDbProperty(buildGradleBuilder, "updateDb", "dbms", dbProperties.getType().getId());

        String dbmsVersion = dbProperties.getType().getDbmsVersion();
        if (StringUtils.isNotBlank(dbmsVersion)) {
            setDbProperty(buildGradleBuilder, "createDb", "dbmsVersion", dbmsVersion);
            setDbProperty(buildGradleBuilder, "updateDb", "dbmsVersion", dbmsVersion);
        } else {
            removeDbProperty(buildGradleBuilder, "createDb", "dbmsVersion");
            removeDbProperty(buildGradleBuilder, "updateDb", "dbmsVersion");
        }

        String connectionParams = dbProperties.getConnectionParams();
        if (!Strings.isNullOrEmpty(connectionParams)) {
            setDbProperty(buildGradleBuilder, "createDb", "connectionParams", connectionParams);
            setDbProperty(buildGradleBuilder, "updateDb", "connectionParams", connectionParams);
        } else {
            removeDbProperty(buildGradleBuilder, "createDb", "connectionParams");
            removeDbProperty(buildGradleBuilder, "updateDb", "connectionParams");
        }

        if (dbProperties instanceof CustomDbProperties) {
            setDbProperty(buildGradleBuilder, "createDb", "driver", dbProperties.getDriver());
            setDbProperty(buildGradleBuilder, "updateDb", "driver", dbProperties.getDriver());
            setDbProperty(buildGradleBuilder, "createDb", "dbUrl", dbProperties.getUrl());
            setDbProperty(buildGradleBuilder, "updateDb", "dbUrl", dbProperties.getUrl());

            ContainerDbType type = (ContainerDbType) dbProperties.getType();
            setDbProperty(buildGradleBuilder, "createDb", "masterUrl", type.getMasterUrl(dbProperties));

            // A custom type must supply a custom DDL generator; a null generator raises a
            // RuntimeException naming the type.
            CustomDdlGenerator dbDdlGenerator = (CustomDdlGenerator) type.getDdlGenerator();
            if (dbDdlGenerator == null) {
                throw new RuntimeException("DdlGenerator for '" + type.getId() + "' not found or the file is invalid");
            }

            setDbProperty(buildGradleBuilder, "createDb", "dropDbSql", ((CustomDbProperties) dbProperties).generateDropDatabase(dbProperties.getDatabaseName()));
            setDbProperty(buildGradleBuilder, "createDb", "createDbSql", ((CustomDbProperties) dbProperties).generateCreateDatabase(dbProperties.getDatabaseName()));

            setDbProperty(buildGradleBuilder, "createDb", "timeStampType", ((CustomDbProperties) dbProperties).getTimeStampType());
            setDbProperty(buildGradleBuilder, "updateDb", "timeStampType", ((CustomDbProperties) dbProperties).getTimeStampType());
        } else {
            removeDbProperty(buildGradleBuilder, "createDb", "driver");
            removeDbProperty(buildGradleBuilder, "updateDb", "driver");
            removeDbProperty(buildGradleBuilder, "createDb", "dbUrl");
            removeDbProperty(buildGradleBuilder, "updateDb", "dbUrl");
            removeDbProperty(buildGradleBuilder, "createDb", "masterUrl");
            removeDbProperty(buildGradleBuilder, "createDb", "dropDbSql");
            removeDbProperty(buildGradleBuilder, "createDb", "createDbSql");
            removeDbProperty(buildGradleBuilder, "createDb", "timeStampType");
            removeDbProperty(buildGradleBuilder, "updateDb", "timeStampType");
        }

        setDbProperty(buildGradleBuilder, "createDb", "dbUser", dbProperties.getUser());
        setDbProperty(buildGradleBuilder, "updateDb", "dbUser", dbProperties.getUser());

        setDbProperty(buildGradleBuilder, "createDb", "dbPassword", dbProperties.getPassword());
        setDbProperty(buildGradleBuilder, "updateDb", "dbPassword", dbProperties.getPassword());

        if (dbProperties.getType() == DbType.ORACLE) {
            setDbProperty(buildGradleBuilder, "createDb", "oracleSystemUser", dbProperties.getSystemUser());
            setDbProperty(buildGradleBuilder, "createDb", "oracleSystemPassword", dbProperties.getSystemPassword());
        } else {
            removeDbProperty(buildGradleBuilder, "createDb", "oracleSystemUser");
            removeDbProperty(buildGradleBuilder, "createDb", "oracleSystemPassword");
        }

    }

    /**
     * Blank values become ''. Otherwise the value is Java-escaped and wrapped in single quotes, or
     * in double quotes when it contains a single quote; e.g. pa"ss gives 'pa\"ss' and it's gives
     * "it's".
     */
    private String quoteValue(String value) {
        if (StringUtils.isBlank(value))
            return "''";

        int quote = StringUtils.contains(value, '\'') ? '"' : '\'';

        return (char) quote + StringEscapeUtils.escapeJava(value) + (char) quote;
    }

    /**
     * Replaces the value of an existing property in the task, or inserts a new assignment at the
     * top of the task closure when none exists.
     */
    private void setDbProperty(StringBuilder buildGradleBuilder, String block, String property, String value) {
        ScriptNode propertyNode = findDbProperty(buildGradleBuilder, block, property);

        if (propertyNode != null) {
            GroovyBlockRange range = propertyNode.getRange(buildGradleBuilder);
            buildGradleBuilder.replace(range.getStart(), range.getEnd(), quoteValue(value));
        } else {
            insertDbProperty(buildGradleBuilder, block, property, value);
        }
    }

    /**
     * Deletes the whole statement, the value's grandparent, only when it is of type 28, together
     * with the whitespace before it; missing properties are ignored.
     */
    private void removeDbProperty(StringBuilder buildGradleBuilder, String block, String property) {
        ScriptNode node = findDbProperty(buildGradleBuilder, block, property);

        if (node != null) {
            ScriptNode removeNode = node.getParent().getParent();
            if (removeNode.getType() == 28) {
                GroovyBlockRange range = removeNode.getRange(buildGradleBuilder);
                int start = range.getStart();
                while (start > 0 && Character.isWhitespace(buildGradleBuilder.charAt(start - 1))) {
                    start--;
                }

                buildGradleBuilder.delete(start, range.getEnd());
            }
        }
    }

    /**
     * Parses the current buffer on each call, so results reflect earlier edits in the same pass.
     */
    public ScriptNode findDbProperty(StringBuilder buildGradleBuilder, String block, String property) {
        String buildGradle = buildGradleBuilder.toString();

        return GradleUtils.findTaskProperty(scriptParser, buildGradle, block, property);
    }

    /**
     * The new assignment goes one character past the start of the task closure, past its opening
     * brace when the range begins there, on a new eight-space-indented line such as host =
     * 'localhost'. A missing task changes nothing.
     */
    public void insertDbProperty(StringBuilder builder, String block, String property, String value) {
        String buildGradle = builder.toString();

        ScriptNode blockNode = GradleUtils.findTaskClosure(scriptParser, buildGradle, block);
        if (blockNode == null) {
            return;
        }

        int insertPos = blockNode.getRange(builder).getStart() + 1;
        builder.insert(insertPos, "\n" + "        " + property + " = " + quoteValue(value));
    }

    /**
     * Updates or creates the jdbc/CubaDS Resource in Tomcat's context.xml from the main database
     * settings, regenerates the commented-out resources for additional databases, lets the
     * data-store handler edit its resources when data stores changed, then writes the formatted
     * root element. A null path only logs a warning.
     */
    private void updateTomcatContextXml(Parameters parameters) {
        Path tomcatContextXml = project.getFiles().getTomcatContextXml();
        if (tomcatContextXml == null) {
            log.warn("Tomcat's context.xml not found");
            return;
        }

        Document xmlDocument = XmlDocuments.load(tomcatContextXml);
        Element rootElement = xmlDocument.getDocumentElement();

        Element dbResourceElement = null;
        for (Element resourceElement : DomUtil.getChildren(rootElement, "Resource")) {
            if ("jdbc/CubaDS".equals(resourceElement.getAttribute("name"))) {
                dbResourceElement = resourceElement;
                break;
            }
        }

        updateResourceElement(rootElement, dbResourceElement, "jdbc/CubaDS", project.getMainDbProperties());

        addAdditionalDbComments(rootElement);

        if (parameters.isChanged("dataStores")) {
            dbPropertiesHandler.updateContextXml(rootElement, parameters.getOldValue("dataStores"), this);
        }

        String contextXml = XmlDocuments.formatElement(rootElement, project);
        fileManager.write(tomcatContextXml, contextXml);
    }

    /**
     * Creates the Resource with pool defaults when absent, choosing maxTotal and maxWaitMillis or
     * maxActive and maxWait by usesCubaGradleDsl, then always overwrites driver, URL, user and
     * password. For the newer style the validation query is set, or removed when null.
     */
    @Override
    public void updateResourceElement(Element contextElement, Element dbResourceElement, String jndiName, DbProperties dbProperties) {
        boolean newVersion = VersionUtils.usesCubaGradleDsl(project.getBaseProjectsGroup());
        if (dbResourceElement == null) {
            dbResourceElement = DomUtil.appendChild(contextElement, "Resource");
            dbResourceElement.setAttribute("name", jndiName);
            dbResourceElement.setAttribute("type", "javax.sql.DataSource");
            dbResourceElement.setAttribute(newVersion ? "maxTotal" : "maxActive", "20");
            dbResourceElement.setAttribute("maxIdle", "2");
            dbResourceElement.setAttribute(newVersion ? "maxWaitMillis" : "maxWait", "5000");
        }
        dbResourceElement.setAttribute("driverClassName", dbProperties.getDriver());
        dbResourceElement.setAttribute("url", dbProperties.getUrl());
        dbResourceElement.setAttribute("username", dbProperties.getUser());
        dbResourceElement.setAttribute("password", dbProperties.getPassword());
        if (newVersion) {
            String validationQuery = dbProperties.getValidationQuery();
            if (validationQuery != null) {
                dbResourceElement.setAttribute("validationQuery", validationQuery);
            } else {
                dbResourceElement.removeAttribute("validationQuery");
            }
        }
    }

    /**
     * Drops comments whose text starts with <Resource, then appends for each additional database a
     * Resource element rendered to text as an XML comment, with trailing whitespace trimmed.
     */
    private void addAdditionalDbComments(Element contextElement) {
        NodeList childNodes = contextElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if (item.getNodeType() == Node.COMMENT_NODE) {
                Comment comment = (Comment) item;
                String data = comment.getData();
                if (!StringUtils.isBlank(data) && data.trim().startsWith("<Resource")) {
                    contextElement.removeChild(comment);
                }
            }
        }

        boolean newVersion = VersionUtils.usesCubaGradleDsl(project.getBaseProjectsGroup());
        for (DbProperties additionalDb : project.getAdditionalDb()) {
            // The element belongs to a separate document; only its text joins context.xml, as a
            // comment.
            Element dbResourceElement = DomUtil.newDocument("Resource");
            dbResourceElement.setAttribute("name", "jdbc/CubaDS");
            dbResourceElement.setAttribute("type", "javax.sql.DataSource");
            dbResourceElement.setAttribute(newVersion ? "maxTotal" : "maxActive", "20");
            dbResourceElement.setAttribute("maxIdle", "2");
            dbResourceElement.setAttribute(newVersion ? "maxWaitMillis" : "maxWait", "5000");
            dbResourceElement.setAttribute("driverClassName", additionalDb.getDriver());
            dbResourceElement.setAttribute("url", additionalDb.getUrl());
            dbResourceElement.setAttribute("username", additionalDb.getUser());
            dbResourceElement.setAttribute("password", additionalDb.getPassword());
            if (newVersion) {
                String validationQuery = additionalDb.getValidationQuery();
                if (validationQuery != null) {
                    dbResourceElement.setAttribute("validationQuery", validationQuery);
                }
            }
            String commentString = XmlDocuments.formatElement(dbResourceElement, project);

            int end = commentString.length();
            while (Character.isWhitespace(commentString.charAt(end - 1))) {
                end--;
            }
            commentString = commentString.substring(0, end);

            Comment commentElement = contextElement.getOwnerDocument().createComment(commentString);
            contextElement.appendChild(commentElement);
        }

    }

    /**
     * Regenerates idea files only when isIdeIdea holds and <name>.ipr exists, and eclipse files
     * only when isIdeEclipse holds and .project exists, choosing the WithVcs variant when the VCS
     * setting changed.
     */
    private void updateIdeIntegration(boolean vcsChanged) {
        if (project.isIdeIdea()) {
            if (Files.exists(Paths.get(project.getPath(), project.getName() + ".ipr"))) {
                if (vcsChanged) {
                    ideIntegration.regenerateIdeaProjectWithVcs();
                } else {
                    ideIntegration.regenerateIdeaProject();
                }
            }
        }
        if (project.isIdeEclipse() && Files.exists(Paths.get(project.getPath(), ".project"))) {
            if (vcsChanged) {
                ideIntegration.regenerateEclipseProjectWithVcs();
            } else {
                ideIntegration.regenerateEclipseProject();
            }
        }
    }

    /**
     * Resolves both base-project lists with Project.resolveBaseProjects and checks whether a
     * module named charts is present before and after; only a flip reconfigures web.xml, the chart
     * palette and the charts widget set.
     */
    private void updateChartsModule(Parameters parameters) {
        Set<AppModule> oldModules = Project.resolveBaseProjects(parameters.getOldValue("ownBaseProjects"));
        Set<AppModule> newModules = Project.resolveBaseProjects(parameters.getNewValue("ownBaseProjects"));

        boolean oldCharts = false;
        boolean newCharts = false;

        for (AppModule oldModule : oldModules) {
            if ("charts".equals(oldModule.getName())) {
                oldCharts = true;
                break;
            }
        }

        for (AppModule newModule : newModules) {
            if ("charts".equals(newModule.getName())) {
                newCharts = true;
                break;
            }
        }

        if (oldCharts != newCharts) {
            new WebXmlConfigurer(this).configure();
            new ChartPaletteRegistrar(this).update(newCharts);
            new WidgetSetDescriptor(this).updateChartsWidgetSet(newCharts);
        }
    }

    /**
     * Skipped when the polymer client is off; otherwise the new prefix is applied to the polymer
     * module prefix and deploy path.
     */
    private void updatePolymerModules(String moduleNameNew) {
        if (!project.isPolymerClient()) {
            return;
        }

        PolymerConfigurer polymerConfigurer = new PolymerConfigurer(this);

        polymerConfigurer.updateModulePrefix(moduleNameNew);
        polymerConfigurer.updateDeployPath(moduleNameNew);
    }

    /**
     * A new writer per call, chosen by usesCubaGradleDsl for the project's current base group, so
     * a group change earlier in the same pass selects the matching script style.
     */
    private GradlePropertyWriter selectModuleWriter() {
        if (VersionUtils.usesCubaGradleDsl(project.getBaseProjectsGroup())) {
            return new CubaGradleWriter(scriptParser);
        } else {
            return new GradleExtWriter(scriptParser);
        }
    }

    /**
     * True when the script declares a modulePrefix variable; callers then write ${modulePrefix}
     * inside double-quoted strings instead of the literal prefix.
     */
    private boolean isModulePrefixAssigned(ScriptNode root) {
        return GradleUtils.findVariable(root, "modulePrefix") != ScriptNode.EMPTY;
    }
}
