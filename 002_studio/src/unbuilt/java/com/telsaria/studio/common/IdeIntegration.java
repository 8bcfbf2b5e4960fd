/*
 * Submits a request for a path as an IdeRequestTask on a background executor, first having the
 * project's IDE files generated when they are missing. open checks the project's IDE flags against
 * the .ipr or .project file. When one is missing, it stores the path and int, raises a waiting
 * flag and asks ProjectControl to generate the files. onIdeStatus receives events because the
 * constructor registers this object on the event bus, and it clears the flag and replays the
 * stored request. While any flag is raised, further open calls are turned away with a
 * notification.
 */
package com.telsaria.studio.common;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.project.ProjectControl;
import com.telsaria.studio.common.event.IdeStatusEvent;
import com.telsaria.studio.common.event.NotificationEvent;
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

    private ArtifactResolver reporter;
    private ProjectControl ideProjects;

    private EventBus eventBus;
    private LocalizationManager messages;

    /**
     * Read once from settings in the constructor, so later changes to the port setting do not
     * reach this instance.
     */
    int port;

    private final ExecutorService executor = ExecutorFactory.newExecutor("IdeIntegrationExecutor");

    /**
     * Holds the request kept back while project files are generated; when both IDE branches run in
     * one open call, the second writes the same values again.
     */
    private Path requestPath;
    private int pendingInt;

    /**
     * Volatile because open sets these flags on the caller's thread, while onIdeStatus, which may
     * run on another thread, clears them.
     */
    private volatile boolean waitingIdea;
    private volatile boolean waitingEclipse;

    public IdeIntegration(Project project, Settings settings,
                          ArtifactResolver reporter, ProjectControl ideProjects,
                          EventBus eventBus, LocalizationManager messages) {
        this.project = project;
        this.reporter = reporter;
        this.ideProjects = ideProjects;
        this.eventBus = eventBus;
        this.messages = messages;
        this.port = settings.getIdePort();

        eventBus.register(this);
    }

    @PreDestroy
    public void shutdown() {
        eventBus.unregister(this);
        // Unregistering first stops status events from submitting to an executor that is shut
        // down; shutdownNow interrupts a running request task and drops queued ones.
        executor.shutdownNow();
    }

    public void open(Path path, int pendingInt) {
        if (waitingIdea || waitingEclipse) {
            eventBus.post(new NotificationEvent(messages.getMessage("IdeIntegration.wait"), null));
            return;
        }
        if (project.isIdeIdea() && !Files.exists(Paths.get(project.getPath(), project.getName() + ".ipr"))) {
            this.requestPath = path;
            this.pendingInt = pendingInt;
            // The flag is raised before createIdeaProject is called, so a status event that
            // arrives during or right after generation finds it set.
            waitingIdea = true;

            ideProjects.createIdeaProject();
        }
        if (project.isIdeEclipse() && !Files.exists(Paths.get(project.getPath(), ".project"))) {
            this.requestPath = path;
            this.pendingInt = pendingInt;
            waitingEclipse = true;

            ideProjects.createEclipseProject();
        }

        // When neither file was missing, the request goes out at once; otherwise onIdeStatus sends
        // it after generation.
        if (!waitingIdea && !waitingEclipse) {
            submitRequest(path, pendingInt);
        }
    }

    private void submitRequest(Path path, int pendingInt) {
        IdeRequestTask idea = new IdeRequestTask(this, path, pendingInt);
        Future<?> future = executor.submit(idea);
        // Blocks the calling thread for up to 3000 ms while the task runs; after that the caller
        // moves on and the task keeps running on the executor.
        awaitFuture(future, 3000L);
    }

    private void sendRequest(URL url) {
        try {
            log.debug("Requesting " + url);

            URLConnection connection = url.openConnection();
            connection.connect();

            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                String response = CharStreams.toString(reader);
                log.debug("Response:\n" + response);

                // Only the first line of the trimmed body counts: a body of "OK\nopened" gives
                // "OK" and no error, while an empty body gives "" and an error.
                String line = response.trim().split("\\n")[0];
                if (!line.startsWith("OK")) {
                    reporter.reportError("Unable to connect to the IDE. Check if the IDE is running and CUBA Plugin is installed.");
                }
            }
        } catch (IOException e) {
            // A refused connection or a failed read gets the same error as a reply that does not
            // start with OK.
            reporter.reportError("Unable to connect to the IDE. Check if the IDE is running and CUBA Plugin is installed.");
        }
    }

    private void awaitFuture(Future<?> future, long timeout) {
        try {
            // Interruption, a task exception and a timeout are all swallowed, so callers get no
            // sign of failure from here; a timed Future.get does not cancel the task.
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // ignore
        }
    }

    @Subscribe
    public void onIdeStatus(IdeStatusEvent event) {
        // A failed event clears the flag without sending the stored request. Each flag cleared
        // after a successful event submits the stored request once.
        if (waitingIdea && Arrays.asList(event.getTaskNames()).contains("idea")) {
            waitingIdea = false;
            if (!event.isFailed()) {
                submitRequest(requestPath, pendingInt);
            }
        } else if (waitingEclipse && Arrays.asList(event.getTaskNames()).contains("eclipse")) {
            waitingEclipse = false;
            if (!event.isFailed()) {
                submitRequest(requestPath, pendingInt);
            }
        }
    }
}
