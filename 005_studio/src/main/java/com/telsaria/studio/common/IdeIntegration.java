/*
 * Asks a running IDE, over HTTP on the configured port, to open a project file at a given line. If
 * the IDE's project file is missing (the .ipr for IDEA, .project for Eclipse), it first starts
 * generation of that file and records the requested file and line. It opens them once onGradleTask
 * sees the matching Gradle task finish. The constructor registers with the event engine so those
 * events arrive, and stop undoes this and shuts down the executor.
 */
package com.telsaria.studio.common;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdeIntegration {
    private Logger log = LoggerFactory.getLogger(getClass());
    Project project;
    private Console console;
    private ProjectControl projectControl;
    private EventEngine eventEngine;
    private Messages msg;
    int port;
    /**
     * A single thread handles open requests one after another.
     */
    private final ExecutorService
        executor = StudioExecutors.newSingleThreadExecutor("IdeIntegrationExecutor");

    private Path file;
    private int line;
    /**
     * The wait flags are volatile because they are read and written both in open and in the Gradle
     * event handler.
     */
    private volatile boolean waitIdea;
    private volatile boolean waitEclipse;

    public IdeIntegration(Project project, Config config,
                          Console console,
                          ProjectControl projectControl,
                          EventEngine eventEngine,
                          Messages msg) {
        this.project = project;
        this.console = console;
        this.projectControl = projectControl;
        this.eventEngine = eventEngine;
        this.msg = msg;
        this.port = config.getIdePort();

        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
        executor.shutdownNow();
    }

    public void open(Path file, int line) {
        // Only one deferred open can be pending. A call made meanwhile shows a notification and
        // its file is dropped, never queued.
        if (waitIdea || waitEclipse) {
            eventEngine.post(new NotificationEvent(msg.get("IdeIntegration.wait"), null));
            return;
        }
        if (project.isIdeIdea()) {
            // For project "demo" at /p/demo this checks /p/demo/demo.ipr.
            Path path = Paths.get(project.getPath(), project.getName() + ".ipr");
            if (!Files.exists(path)) {
                // The file and line are stored only when generation is started. The event handler
                // reopens from these fields, not from the arguments.
                this.file = file;
                this.line = line;
                waitIdea = true;
                projectControl.createIdeaFiles();
            }
        }
        if (project.isIdeEclipse()) {
            Path path = Paths.get(project.getPath(), ".project");
            if (!Files.exists(path)) {
                this.file = file;
                this.line = line;
                waitEclipse = true;
                projectControl.createEclipseFiles();
            }
        }
        // The file opens at once only when neither IDE file had to be generated.
        if (!waitIdea && !waitEclipse) {
            doOpen(file, line);
        }
    }

    private void doOpen(Path file, int line) {
        // A relative file resolves against the project directory, an absolute one stays as it is:
        // with port 8888, project /p/demo and file src/A.java at line 12, the request ends in
        // "?project=/p/demo/demo.ipr&open=/p/demo/src/A.java::12".
        Future<?> future = executor.submit(new IdeOpenTask(this, file, line));
        // The caller blocks for at most 3 seconds. A timeout or failure is swallowed, and the
        // request may still finish later on the executor.
        wait(future, 3000);
    }

    void sendRequest(URL url) {
        try {
            log.debug("Requesting " + url);
            // Going through HttpRequestHelper means the JVM proxy properties also apply to the
            // local IDE request.
            URLConnection connection = HttpRequestHelper.openConnection(url);
            connection.connect();

            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                String response = CharStreams.toString(reader);
                log.debug("Response:\n" + response);
                // Only the first line decides success: "OK\n..." passes, while an empty or "ERROR"
                // response prints the console warning, the same one printed on an IOException.
                String firstLine = response.trim().split("\\n")[0];
                if (!firstLine.startsWith("OK")) {
                    console.println("Unable to connect to the IDE. Check if the IDE is running and CUBA Plugin is installed.");
                }
            }
        } catch (IOException e) {
            console.println("Unable to connect to the IDE. Check if the IDE is running and CUBA Plugin is installed.");
        }
    }

    private void wait(Future<?> future, long millis) {
        try {
            future.get(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // ignore
        }
    }

    @Subscribe
    public void onGradleTask(GradleTaskEvent event) {
        // Only a finished task whose list contains exactly "idea" or "eclipse" releases the wait.
        // When both flags are set, each event clears one flag and opens the file once.
        if (waitIdea && !event.isStart() && Arrays.asList(event.getTask()).contains("idea")) {
            waitIdea = false;
            doOpen(file, line);
        } else if (waitEclipse && !event.isStart() && Arrays.asList(event.getTask()).contains("eclipse")) {
            waitEclipse = false;
            doOpen(file, line);
        }
    }
}
