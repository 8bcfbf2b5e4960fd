/*
 * Keeps the in-memory Project in step with its configuration files. Construction registers the
 * watcher on the event bus. init then sets the REST component-scan flag, queues Tomcat path
 * detection, and warns when build.gradle's createDb and updateDb settings differ from the main DB
 * properties. onProjectFileChanged reparses whichever of context.xml, settings.gradle or
 * build.gradle an AppLockEvent names, posts a ConfigChangedEvent when detectChanges finds a
 * difference, and rereads the dispatcher config when that file changed. shutdown unregisters and
 * stops the executor.
 */
package com.telsaria.studio.backend.project;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.GradleTaskRunner;
import com.telsaria.studio.backend.config.AppProperties3;
import com.telsaria.studio.backend.editor.ddl.CustomDbRegistry;
import com.telsaria.studio.backend.script.GroovyParser;
import com.telsaria.studio.backend.script.ScriptNode;
import com.telsaria.studio.common.ArtifactResolver;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.ProjectListener;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.event.AppLockEvent;
import com.telsaria.studio.common.event.ConfigChangedEvent;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Listens for changes of files critical for correct parsing of the project
 * (build.gradle, settings.gradle, context.xml, etc) and reparses those files when necessary.
 */
public class ProjectWatcher implements ProjectListener {

    EventBus eventBus;
    private ProjectXmlReader projectConfigurator;
    GradleTaskRunner settingsReader;
    private ArtifactResolver notifier;
    private Settings environment;
    private GroovyParser scriptFactory;
    private LocalizationManager messages;
    /**
     * Runs TomcatPathDetector tasks off the calling thread. shutdownNow in shutdown drops queued
     * tasks and interrupts a running one.
     */
    private final ExecutorService executor = ExecutorFactory.create("ProjectWatcherExecutor");
    private AppProperties3 appProperties;
    private CustomDbRegistry dbScriptFactory;
    final Project project;

    public ProjectWatcher(Project project, EventBus eventBus, ProjectXmlReader projectConfigurator, GradleTaskRunner settingsReader, ArtifactResolver notifier,
                          Settings environment, GroovyParser scriptFactory, LocalizationManager messages,
                          AppProperties3 appProperties, CustomDbRegistry dbScriptFactory) {
        this.project = project;
        this.eventBus = eventBus;
        this.projectConfigurator = projectConfigurator;
        this.settingsReader = settingsReader;
        this.notifier = notifier;
        this.environment = environment;
        this.scriptFactory = scriptFactory;
        this.messages = messages;
        this.appProperties = appProperties;
        this.dbScriptFactory = dbScriptFactory;
        // Registering here means events can be delivered before init has run; shutdown unregisters
        // this same instance.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        refreshRestScanSetting();
        startTomcatPathDetection();
        checkDbPropertiesMatch();
    }

    @PreDestroy
    public void shutdown() {
        eventBus.unregister(this);
        executor.shutdownNow();
    }

    private void refreshRestScanSetting() {
        // Reset first so the flag stays false when no dispatcher config exists or no scan names
        // the REST API package.
        project.setIncludeRestForWeb(false);

        Path dispatcherConfig = findDispatcherConfig();
        if (dispatcherConfig == null)
            return;

        Document dispatcherXml = XmlDocuments.parse(dispatcherConfig);
        // Only direct component-scan children of the root element are checked, and the first one
        // with the REST API base-package sets the flag.
        List<Element> scans = DomUtil.getChildren(dispatcherXml.getDocumentElement(), "component-scan");

        for (Element scan : scans) {
            if ("com.telsaria.cuba.restapi".equals(scan.getAttribute("base-package"))) {
                project.setIncludeRestForWeb(true);
                break;
            }
        }
    }

    @Nullable
    private Path findDispatcherConfig() {
        // The list is copied so reversing it leaves getList's list untouched. After reversing, the
        // last configured file that exists under the core module wins: for [a.xml, b.xml] with
        // both present, b.xml is returned.
        List<String> dispatcherConfig = new ArrayList<>(appProperties.getList("cuba.dispatcherSpringContextConfig"));
        Collections.reverse(dispatcherConfig);

        CoreModule core = project.getModule(CoreModule.class);
        for (String config : dispatcherConfig) {
            Path xmlPath = core.resolve(config);
            if (Files.exists(xmlPath))
                return xmlPath;
        }

       // Null when no configured file exists; callers read this as no dispatcher config.
       return null;
    }

    @Subscribe
    public void onProjectFileChanged(AppLockEvent event) {
        // Rebuilt on every event and compared with Path.equals, which compares path text without
        // touching the filesystem, so the event path must be spelled the same way.
        Path settingsFile = Paths.get(project.getPath(), "settings.gradle");
        Path buildFile = Paths.get(project.getPath(), "build.gradle");

        if (event.getPath().equals(project.getFiles().getTomcatContextXml()) ||
                event.getPath().equals(settingsFile) ||
                event.getPath().equals(buildFile)) {

            // Created before any reparsing; detectChanges runs after it, and the event is posted
            // only when hasChanges reports a difference.
            ConfigChangedEvent configChangedEvent = new ConfigChangedEvent(project, this);

            // context.xml only rereads DB properties and settings.gradle only runs parseSettings.
            // build.gradle rereads both DB properties and the build script, and queues Tomcat path
            // detection again because the detector reads Gradle script properties.
            if (event.getPath().equals(project.getFiles().getTomcatContextXml())) {
                projectConfigurator.readDbProperties(dbScriptFactory, project);
                notifier.info("Tomcat's context.xml is changed externally, parsing the DB properties");

            } else if (event.getPath().equals(settingsFile)) {
                notifier.info("settings.gradle is changed externally, parsing the project");
                projectConfigurator.parseSettings(project);

            } else if (event.getPath().equals(buildFile)) {
                notifier.info("build.gradle is changed externally, parsing the project");

                projectConfigurator.readDbProperties(dbScriptFactory, project);
                projectConfigurator.parseBuildScript(project);

                startTomcatPathDetection();
            }

            configChangedEvent.detectChanges();
            if (configChangedEvent.hasChanges()) {
                eventBus.post(configChangedEvent);
            }
        }

        // Checked for every event, independently of the branch above. A null lookup result never
        // equals the event path.
        Path dispatcherConfig = findDispatcherConfig();
        if (event.getPath().equals(dispatcherConfig)) {
            refreshRestScanSetting();
        }
    }

    private void startTomcatPathDetection() {
        // No detector is queued in headless mode.
        if (environment.isHeadless()) {
            return;
        }
        executor.submit(new TomcatPathDetector(this));
    }

    /**
     * Maps a path under the symlink-resolved project directory back under project.getPath() as
     * written. For example, with /home/u/proj linked to /data/proj, /data/proj/deploy/tomcat
     * becomes /home/u/proj/deploy/tomcat. Paths outside the project, and any IOException from
     * toRealPath, return the input unchanged.
     */
    String toProjectRelativePath(String path) {
        try {
            String projectPath = project.getPath();
            Path realProjectPath = Paths.get(projectPath).toRealPath();
            Path foundPath = Paths.get(path);
            if (!foundPath.startsWith(realProjectPath))
                return path;
            Path relativePath = realProjectPath.relativize(foundPath);
            // A relative result starting with .. is also treated as outside the project.
            if (relativePath.toString().startsWith(".."))
                return path;
            Path verbatimPath = Paths.get(projectPath).resolve(relativePath);
            return verbatimPath.toString();
        } catch (IOException e) {
            return path;
        }
    }

    /**
     * Skipped in headless mode. dbms, host, dbName, dbUser and dbPassword are each checked in both
     * createDb and updateDb, and a setting absent from build.gradle counts as a mismatch. All
     * mismatches go into one warning, e.g. "createDb.host updateDb.host" when both host settings
     * differ.
     */
    private void checkDbPropertiesMatch() {
        if (environment.isHeadless()) {
            return;
        }

        String dbms = project.getMainDbProperties().getType().getId();
        String dbHost = project.getMainDbProperties().getHost();
        String dbName = project.getMainDbProperties().getDatabaseName();
        String dbUser = project.getMainDbProperties().getUser();
        String dbPassword = project.getMainDbProperties().getPassword();

        String content = FileUtils2.readText(project.getFiles().getBuildGradle());
        StringBuilder mismatchedProperties = new StringBuilder();

        if (!hasMatchingProperty(content, "createDb", "dbms", dbms)) {
            mismatchedProperties.append("createDb.dbms ");
        }

        if (!hasMatchingProperty(content, "updateDb", "dbms", dbms)) {
            mismatchedProperties.append("updateDb.dbms ");
        }

        if (!hasMatchingProperty(content, "createDb", "host", dbHost)) {
            mismatchedProperties.append("createDb.host ");
        }

        if (!hasMatchingProperty(content, "updateDb", "host", dbHost)) {
            mismatchedProperties.append("updateDb.host ");
        }

        if (!hasMatchingProperty(content, "createDb", "dbName", dbName)) {
            mismatchedProperties.append("createDb.dbName ");
        }

        if (!hasMatchingProperty(content, "updateDb", "dbName", dbName)) {
            mismatchedProperties.append("updateDb.dbName ");
        }

        if (!hasMatchingProperty(content, "createDb", "dbUser", dbUser)) {
            mismatchedProperties.append("createDb.dbUser ");
        }

        if (!hasMatchingProperty(content, "updateDb", "dbUser", dbUser)) {
            mismatchedProperties.append("updateDb.dbUser ");
        }

        if (!hasMatchingProperty(content, "createDb", "dbPassword", dbPassword)) {
            mismatchedProperties.append("createDb.dbPassword ");
        }

        if (!hasMatchingProperty(content, "updateDb", "dbPassword", dbPassword)) {
            mismatchedProperties.append("updateDb.dbPassword");
        }

        if (mismatchedProperties.length() != 0) {
            notifier.warn(messages.formatMessage("ProjectWatcher.dbPropertyMismatch", mismatchedProperties.toString()));
        }
    }

    /**
     * True only when findBuildSetting finds the setting and the node text equals the value
     * exactly, case included.
     */
    private boolean hasMatchingProperty(String content, String propertyGroup, String propertyName, String valueToMatch) {
        ScriptNode property = GradleUtils.findBuildSetting(scriptFactory, content, propertyGroup, propertyName);
        return property != null && valueToMatch.equals(property.getText());
    }
}
