/*
 * Keeps a project's in-memory model in step with its build and configuration files. The
 * constructor registers the instance with the event engine, so onFileChanged receives file events
 * from then on. start then does three things: it sets the REST-for-web flag from the web
 * dispatcher Spring XML, it queues an asynchronous Gradle query that can fill in a still-unknown
 * Tomcat path, and it reports DB task properties in build.gradle that differ from the project's
 * main DB settings. When context.xml, settings.gradle or build.gradle changes, the matching parser
 * calls run, and a ProjectChangeEvent is posted only if the parse changed something. stop
 * unregisters the instance and shuts down the worker thread.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ScriptRunner;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.NewBackgroundThread;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.TomcatPathChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectWatcher implements FileWatcher {

    public final Project project;
    public EventEngine eventEngine;
    private ProjectParser parser;
    public ScriptRunner scriptRunner;
    private Console console;
    private Config config;
    private AstGenerator astGenerator;
    private Messages msg;
    /**
     * Gradle property reads are queued here, so two reads never overlap and they run in submission
     * order; shutdownNow in stop drops queued reads and interrupts a running one.
     */
    private final ExecutorService executor = StudioExecutors.newSingleThreadExecutor("ProjectWatcherExecutor");
    private WebAppPropertiesLoader webAppPropertiesLoader;
    private CustomDbLoader customDbLoader;

    public ProjectWatcher(Project project, EventEngine eventEngine, ProjectParser parser,
                          ScriptRunner scriptRunner, Console console, Config config,
                          AstGenerator astGenerator, Messages msg, WebAppPropertiesLoader webAppPropertiesLoader,
                          CustomDbLoader customDbLoader) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.parser = parser;
        this.scriptRunner = scriptRunner;
        this.console = console;
        this.config = config;
        this.astGenerator = astGenerator;
        this.msg = msg;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.customDbLoader = customDbLoader;
        eventEngine.register(this);
    }

    @PostConstruct
    public void start() {
        readWebDispatcherProperties();
        readGradleScriptProperties();
        checkDbPropertiesInGradleTasks();
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
        executor.shutdownNow();
    }

    private void readWebDispatcherProperties() {
        // The flag is cleared first, so a dispatcher file that is missing or no longer scans the
        // package turns REST off on the next read.
        project.setIncludeRestForWeb(false);
        Path dispatcherPath = getWebDispatcherSpringPath();
        if (dispatcherPath == null) {
            return;
        }

        Document doc = StudioXml.parse(dispatcherPath);
        Element root = doc.getDocumentElement();
        // Only direct children of the root named component-scan are checked; the first exact match
        // on base-package sets the flag and ends the loop.
        for (Element child : DomUtil.getChildren(root, "component-scan")) {
            String attribute = child.getAttribute("base-package");
            if ("com.telsaria.cuba.restapi".equals(attribute)) {
                project.setIncludeRestForWeb(true);
                break;
            }
        }
    }

    @Nullable
    private Path getWebDispatcherSpringPath() {
        // The list is copied so that the reverse below works on a private list, not on the one the
        // loader returned.
        List<String> webDispatchers = new ArrayList<>(
                webAppPropertiesLoader.getProperties("cuba.dispatcherSpringContextConfig"));
        Collections.reverse(webDispatchers); // reverse the list to find the last property
        Module.Web webModule = project.getModule(Module.Web.class);
        // Each configured value is resolved against the web module, and the first existing file
        // counted from the end wins: for values [a.xml, b.xml] where both files exist, b.xml is
        // returned. If none exists the result is null.
        for (String dispatcher : webDispatchers) {
            Path dispatcherPath = webModule.getReferencePath(dispatcher);
            if (Files.exists(dispatcherPath)) {
                return dispatcherPath;
            }
        }
        return null;
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Event paths are matched with Path.equals, which compares path forms rather than files,
        // so an event has to carry the same absolute form as these paths to match.
        Path settingsGradle = Paths.get(project.getPath(), "settings.gradle");
        Path buildGradle = Paths.get(project.getPath(), "build.gradle");
        if (event.getPath().equals(project.files().getTomcatContextXml())
                || event.getPath().equals(settingsGradle)
                || event.getPath().equals(buildGradle)) {
            // The event is built before any parsing and its changes are collected only afterwards,
            // so the parse happens between the two calls.
            ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

            if (event.getPath().equals(project.files().getTomcatContextXml())) {
                parser.parseDbProperties(customDbLoader, project);
                console.println("Tomcat's context.xml is changed externally, parsing the DB properties");
            } else if (event.getPath().equals(settingsGradle)) {
                console.println("settings.gradle is changed externally, parsing the project");
                parser.parseSettingsGradle(project);
            } else if (event.getPath().equals(buildGradle)) {
                console.println("build.gradle is changed externally, parsing the project");
                parser.parseDbProperties(customDbLoader, project);
                parser.parseBuildGradle(project);
                readGradleScriptProperties();
            }

            projectChangeEvent.collectChanges();
            if (projectChangeEvent.hasChanges()) {
                eventEngine.post(projectChangeEvent);
            }
        }

        // This runs for every event, including the three above, and the dispatcher path is
        // resolved again each time; a null result never equals the event path, so nothing happens
        // when no dispatcher file exists.
        Path webDispatcherSpringPath = getWebDispatcherSpringPath();
        if (event.getPath().equals(webDispatcherSpringPath)) {
            readWebDispatcherProperties();
        }
    }

    private void readGradleScriptProperties() {
        // Read-only mode skips the Gradle query entirely, so the Tomcat path stays as it is.
        if (config.isReadOnlyMode()) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            @NewBackgroundThread
            public void run() {
                Map<String, String> properties;
                // A failed query is only reported to the console and ends the task without
                // changing the project.
                try {
                    properties = scriptRunner.getGradleScriptProperties();
                } catch (RuntimeException e) {
                    console.println("Unable to read Gradle script properties: " + e);
                    return;
                }
                // The Tomcat path is filled in only while it still holds the placeholder; a path
                // that is already set is never overwritten here. The property name to read depends
                // on the platform version check.
                if ("<unknown>".equals(project.getTomcatPath())) {
                    String tomcatDirProperty = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup()) ? "cuba.tomcat.dir" : "tomcatDir";
                    String tomcatDir = properties.get(tomcatDirProperty);
                    if (!Strings.isNullOrEmpty(tomcatDir)) {
                        tomcatDir = handleProjectPathWithSymlink(tomcatDir);
                        // The copy is needed because the anonymous Runnable can capture only
                        // effectively final locals, and tomcatDir is reassigned above.
                        String finalTomcatDir = tomcatDir;
                        // The setter runs through the project's app lock, and the Tomcat event is
                        // posted from this worker thread.
                        project.getAppLock().execute(new Runnable() {
                            @Override
                            public void run() {
                                project.setTomcatPath(StudioFiles.toUnix(finalTomcatDir));
                            }
                        });
                        eventEngine.post(new TomcatPathChangeEvent(ProjectWatcher.this));
                    }
                }
            }
        });
    }

    /**
     * Maps a path under the symlink-resolved project directory back onto the project path as
     * configured. Example: project path /work/app links to /data/app and the input is
     * /data/app/deploy/tomcat; the relative part is deploy/tomcat, so the result is
     * /work/app/deploy/tomcat. Path.startsWith compares whole name elements, so /data/app2 does
     * not match. Any other path, or an IOException from toRealPath, returns the input unchanged.
     */
    public String handleProjectPathWithSymlink(String tomcatPathStr) {
        String projPath = project.getPath();
        try {
            Path realProjPath = Paths.get(projPath).toRealPath();
            Path tomcatPath = Paths.get(tomcatPathStr);
            if (tomcatPath.startsWith(realProjPath)) {
                Path relative = realProjPath.relativize(tomcatPath);
                if (!relative.toString().startsWith("..")) {
                    tomcatPath = Paths.get(projPath).resolve(relative);
                    return tomcatPath.toString();
                }

                return tomcatPathStr;
            }
            return tomcatPathStr;
        } catch (IOException e) {
            return tomcatPathStr;
        }
    }

    /**
     * Both createDb and updateDb are checked for five properties. Each mismatch adds its
     * task.property name, and a property missing from the script also counts, because
     * checkGradleTask returns false for a null node. One console message then lists every
     * mismatch.
     */
    private void checkDbPropertiesInGradleTasks() {
        if (config.isReadOnlyMode()) {
            return;
        }

        String dbms = project.getMainDbProperties().getType().getId();
        String host = project.getMainDbProperties().getHost();
        String dbName = project.getMainDbProperties().getDatabaseName();
        String dbUser = project.getMainDbProperties().getUser();
        String dbPassword = project.getMainDbProperties().getPassword();

        String contents = StudioFiles.readString(project.files().getBuildGradle());
        StringBuilder sb = new StringBuilder();

        if (!checkGradleTask(contents, "createDb", "dbms", dbms)) sb.append("createDb.dbms ");
        if (!checkGradleTask(contents, "updateDb", "dbms", dbms)) sb.append("updateDb.dbms ");

        if (!checkGradleTask(contents, "createDb", "host", host)) sb.append("createDb.host ");
        if (!checkGradleTask(contents, "updateDb", "host", host)) sb.append("updateDb.host ");

        if (!checkGradleTask(contents, "createDb", "dbName", dbName)) sb.append("createDb.dbName ");
        if (!checkGradleTask(contents, "updateDb", "dbName", dbName)) sb.append("updateDb.dbName ");

        if (!checkGradleTask(contents, "createDb", "dbUser", dbUser)) sb.append("createDb.dbUser ");
        if (!checkGradleTask(contents, "updateDb", "dbUser", dbUser)) sb.append("updateDb.dbUser ");

        if (!checkGradleTask(contents, "createDb", "dbPassword", dbPassword)) sb.append("createDb.dbPassword ");
        if (!checkGradleTask(contents, "updateDb", "dbPassword", dbPassword)) sb.append("updateDb.dbPassword");

        if (sb.length() != 0) {
            console.printlnHtml(msg.format("ProjectWatcher.dbPropertyMismatch", sb.toString()));
        }
    }

    private boolean checkGradleTask(String contents, String taskName, String property, String value) {
        AstNode node = ProjectParseHelper.getDbTaskPropertyNode(astGenerator, contents, taskName, property);
        // This is an exact string comparison with the node text, so value must not be null.
        return node != null && value.equals(node.getText());
    }
}
