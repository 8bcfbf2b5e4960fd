/*
 * Keeps a project model in step with files on disk. It subscribes to events on construction, and
 * on init detects whether the web dispatcher config scans the REST package, queues a background
 * Tomcat directory lookup and checks the DB task properties in build.gradle. Change events for
 * context.xml, settings.gradle or build.gradle reload the matching part of the project and post a
 * ModelEntityEvent only when changes are found. A change to the dispatcher config runs the REST
 * detection again.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.GradleTaskRunner;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.appprops.WebAppProperties;
import com.telsaria.studio.backend.ed.ddl.CustomDbRegistry;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ListenerSource;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.WebModule;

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

public class ProjectWatcher implements ListenerSource {

    final Project project;
    EventHub eventBus;
    private ProjectLoader projectLoader;
    GradleTaskRunner propertyProvider;
    private ErrorReporter projectLogger;
    private StudioConfig environment;
    private AstParser astParser;
    private Messages messages;
    /**
     * Runs TomcatDirResolver tasks off the calling thread; destroy shuts it down.
     */
    private final ExecutorService executor = ExecutorFactory.createExecutor("ProjectWatcherExecutor");
    private WebAppProperties appProperties;
    private CustomDbRegistry dbScript;

    public ProjectWatcher(Project project, EventHub eventBus,
                          ProjectLoader projectLoader, GradleTaskRunner propertyProvider,
                          ErrorReporter projectLogger, StudioConfig environment, AstParser astParser,
                          Messages messages, WebAppProperties appProperties,
                          CustomDbRegistry dbScript) {
        this.project = project;
        this.eventBus = eventBus;
        this.projectLoader = projectLoader;
        this.propertyProvider = propertyProvider;
        this.projectLogger = projectLogger;
        this.environment = environment;
        this.astParser = astParser;
        this.messages = messages;
        this.appProperties = appProperties;
        this.dbScript = dbScript;

        // Registering here means events can arrive before init has run.
        eventBus.register(this);
    }

    /**
     * Order: REST detection, then the asynchronous Tomcat lookup, then the DB check, which does
     * not wait for the lookup.
     */
    @PostConstruct
    public void init() {
        detectRestScan();
        scheduleTomcatCheck();
        checkDbProperties();
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
        // shutdownNow interrupts a running Tomcat lookup and drops queued ones.
        executor.shutdownNow();
    }

    private void detectRestScan() {
        // Reset first so a removed scan element clears the flag; it turns true when any direct
        // component-scan child of the root has the REST base package.
        project.setIncludeRestForWeb(false);
        Path dispatcherXmlPath = findDispatcherConfig();
        if (dispatcherXmlPath == null) {
            return;
        }
        Document document = XmlUtils.parseXmlFile(dispatcherXmlPath);
        for (Element child : DomUtil.getChildren(document.getDocumentElement(), "component-scan")) {
            if ("com.telsaria.cuba.restapi".equals(child.getAttribute("base-package"))) {
                project.setIncludeRestForWeb(true);
                break;
            }
        }
    }

    @Nullable
    private Path findDispatcherConfig() {
        // Returns null for projects without a web client.
        if (!project.isWebClient()) {
            return null;
        }
        // try look for all possible locations
        List<String> paths = new ArrayList<>(appProperties.getPropertyValues("cuba.dispatcherSpringContextConfig"));
        // check the later entries first
        Collections.reverse(paths);
        WebModule webModule = project.getModule(WebModule.class);
        // With values a.xml then b.xml and both present, b.xml is returned.
        for (String path : paths) {
            Path dispatcherXmlPath = webModule.resolvePath(path);
            if (Files.exists(dispatcherXmlPath)) {
                return dispatcherXmlPath;
            }
        }
        return null;
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        Path settingsGradle = Paths.get(project.getPath(), "settings.gradle");
        Path buildGradle = Paths.get(project.getPath(), "build.gradle");
        if (event.getPath().equals(project.getProjectHelper().getTomcatContextXml()) ||
                event.getPath().equals(settingsGradle) || event.getPath().equals(buildGradle)) {
            // The event is created before the reload below and checked after it, and it is posted
            // only when hasChanges reports a difference.
            ModelEntityEvent modelEvent = new ModelEntityEvent(project, this);
            if (event.getPath().equals(project.getProjectHelper().getTomcatContextXml())) {
                // A context.xml change only reloads the DB properties.
                projectLoader.reloadDbProperties(dbScript, project);
                projectLogger.info("Tomcat's context.xml is changed externally, parsing the DB properties");
            } else if (event.getPath().equals(settingsGradle)) {
                projectLogger.info("settings.gradle is changed externally, parsing the project");
                projectLoader.parseProject(project);
            } else if (event.getPath().equals(buildGradle)) {
                projectLogger.info("build.gradle is changed externally, parsing the project");
                projectLoader.reloadDbProperties(dbScript, project);
                projectLoader.refreshModules(project);
                scheduleTomcatCheck();
            }
            modelEvent.detectChanges();
            if (modelEvent.hasChanges()) {
                eventBus.post(modelEvent);
            }
        }

        // Checked for every event, including the three above, with the dispatcher path looked up
        // again each time.
        Path dispatcherXml = findDispatcherConfig();
        if (event.getPath().equals(dispatcherXml)) {
            detectRestScan();
        }
    }

    private void scheduleTomcatCheck() {
        // Standard mode skips the lookup entirely.
        if (environment.isStandardModeRequired()) {
            return;
        }

        executor.submit(new TomcatDirResolver(this));
    }

    /**
     * Maps a path under the project's real directory back onto the project path as configured. If
     * the project path /work/proj resolves to /data/proj, then /data/proj/deploy/tomcat becomes
     * /work/proj/deploy/tomcat; a path outside the real directory, or an IOException while
     * resolving it, returns the input unchanged.
     */
    String toRealPath2(String path) {
        String rawPath = project.getPath();
        try {
            Path projectPath = Paths.get(rawPath).toRealPath();
            Path tomcatPath = Paths.get(path);
            if (!tomcatPath.startsWith(projectPath)) {
                return path;
            }
            Path relativePath = projectPath.relativize(tomcatPath);
            if (relativePath.toString().startsWith("..")) {
                return path;
            }
            return Paths.get(rawPath).resolve(relativePath).toString();
        } catch (IOException e) {
            // fall back to the given path
        }


        return path;
    }

    private void checkDbProperties() {
        // Skipped in standard mode and for projects that are not core.
        if (environment.isStandardModeRequired() || !project.isCore()) {
            return;
        }
        String dbms = project.getMainDbProperties().getType().getId();
        String host = project.getMainDbProperties().getHost();
        String name = project.getMainDbProperties().getDatabaseName();
        String user = project.getMainDbProperties().getUser();
        String pass = project.getMainDbProperties().getPassword();

        String fileBody = FileUtils2.readFileToString(project.getProjectHelper().getBuildGradle());

        StringBuilder sb = new StringBuilder();

        // Each of the five main DB settings is compared against both createDb and updateDb; every
        // mismatch or missing property appends its task.property name followed by a space.
        if (!hasMatchingProperty(fileBody, "createDb", "dbms", dbms)) {
            sb.append("createDb.dbms ");
        }
        if (!hasMatchingProperty(fileBody, "updateDb", "dbms", dbms)) {
            sb.append("updateDb.dbms ");
        }
        if (!hasMatchingProperty(fileBody, "createDb", "host", host)) {
            sb.append("createDb.host ");
        }
        if (!hasMatchingProperty(fileBody, "updateDb", "host", host)) {
            sb.append("updateDb.host ");
        }
        if (!hasMatchingProperty(fileBody, "createDb", "dbName", name)) {
            sb.append("createDb.dbName ");
        }
        if (!hasMatchingProperty(fileBody, "updateDb", "dbName", name)) {
            sb.append("updateDb.dbName ");
        }
        if (!hasMatchingProperty(fileBody, "createDb", "dbUser", user)) {
            sb.append("createDb.dbUser ");
        }
        if (!hasMatchingProperty(fileBody, "updateDb", "dbUser", user)) {
            sb.append("updateDb.dbUser ");
        }
        if (!hasMatchingProperty(fileBody, "createDb", "dbPassword", pass)) {
            sb.append("createDb.dbPassword ");
        }
        if (!hasMatchingProperty(fileBody, "updateDb", "dbPassword", pass)) {
            // No trailing space here, as this is the last possible entry.
            sb.append("updateDb.dbPassword");
        }

        if (sb.length() != 0) {
            // A single warning lists every mismatch, for example createDb.host updateDb.host.
            projectLogger.warn(messages.getMessage("ProjectWatcher.dbPropertyMismatch", sb.toString()));
        }
    }

    /**
     * True only when the task property is found and its node text equals the expected value
     * exactly.
     */
    private boolean hasMatchingProperty(String fileBody, String taskName, String property, String expectedValue) {
        AstNode member = AstQueries.findTaskPropertyValue(astParser, fileBody, taskName, property);
        return member != null && expectedValue.equals(member.getText());
    }
}
