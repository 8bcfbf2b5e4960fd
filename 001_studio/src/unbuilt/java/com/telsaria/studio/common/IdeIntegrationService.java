/*
 * Asks a running IDE to open a file at a given line. It first generates IDE project files when the
 * project is set up for the idea or eclipse kind and the matching files are absent. openInIde
 * either submits the request at once, or stores the path and line, sets a waiting flag and starts
 * generation. onIdeReady, fed by the event bus, later clears the flag and sends the stored
 * request. While either flag is set, new requests are refused with a notification. Requests run on
 * a dedicated executor, and the caller blocks for up to three seconds.
 */
package com.telsaria.studio.common;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.IdeProjectFileWriter;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.events.ProjectEvent;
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

public class IdeIntegrationService {

    private Logger log = LoggerFactory.getLogger(getClass());

    Project project;

    private ErrorReporter errorHandler;

    private IdeProjectFileWriter ideFiles;

    private EventEngine eventBus;

    private Messages messages;

    int ideListenPort;

    /**
     * destroy stops this executor with shutdownNow, which also interrupts a request that is still
     * running.
     */
    private final ExecutorService executor = ExecutorFactory.newExecutor("IdeIntegrationExecutor");

    /**
     * The single request waiting for project generation; pendingPort receives the line number, and
     * both fields are overwritten when both IDE kinds need files.
     */
    private Path pendingPath;
    private int pendingPort;
    /**
     * Set only by openInIde and cleared only by onIdeReady for a task of the matching name.
     */
    private volatile boolean waitingForIdea;
    private volatile boolean waitingForEclipse;

    public IdeIntegrationService(Project project, StudioSettings studioSettings,
                                 ErrorReporter errorHandler, IdeProjectFileWriter ideFiles,
                                 EventEngine eventBus, Messages messages) {
        this.project = project;
        this.errorHandler = errorHandler;
        this.ideFiles = ideFiles;
        this.eventBus = eventBus;
        this.messages = messages;

        ideListenPort = studioSettings.getIdeListenPort();

        // Registering lets the bus deliver ProjectEvent to onIdeReady; destroy must undo the
        // registration.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);

        executor.shutdownNow();
    }

    public void openInIde(Path path, int line) {
        if (waitingForIdea || waitingForEclipse) {
            eventBus.post(new NotificationEvent(messages.getMessage("IdeIntegration.wait"), null));
            return;
        }

        // IDE project files are generated first; the request is sent once the generating task finishes
        if (project.isIdeIdea() && !Files.exists(Paths.get(project.getPath(), project.getName() + ".ipr"))) {
            pendingPath = path;
            pendingPort = line;
            waitingForIdea = true;
            ideFiles.generateIdeaProjectFiles();
        }

        if (project.isIdeEclipse() && !Files.exists(Paths.get(project.getPath(), ".project"))) {
            pendingPath = path;
            pendingPort = line;
            waitingForEclipse = true;
            ideFiles.generateEclipseProjectFiles();
        }

        // Both flags are still clear here only when every configured IDE kind already has its
        // files.
        if (!waitingForIdea && !waitingForEclipse) {
            submitOpenRequest(path, line);
        }
    }

    private void submitOpenRequest(Path path, int line) {
        Future<?> future = executor.submit(new IdeRequestTask(this, path, line));
        // Blocks the calling thread for at most 3000 ms; a task that has not finished by then
        // keeps running.
        awaitFuture(future, 3000);
    }

    private void sendRequest(URL url) {
        log.debug("Requesting " + url);

        try {
            URLConnection urlConnection = ProxyUtils.openProxiedConnection(url);

            urlConnection.connect();

            try (InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8")) {
                String response = CharStreams.toString(inputStreamReader);
                log.debug("Response:\n" + response);

                // Only the first line of the trimmed response decides success; an empty body
                // yields one empty line, which does not start with OK.
                String[] lines = response.trim().split("\\n");

                String responseStatus = lines[0];
                if (!responseStatus.startsWith("OK")) {
                    errorHandler.showError("Unable to connect to the IDE. Check if the IDE is running and CUBA Plugin is installed.");
                }
            }

        } catch (IOException e) {
            // Connection and read failures show the same message as a reply that is not OK.
            errorHandler.showError("Unable to connect to the IDE. Check if the IDE is running and CUBA Plugin is installed.");
        }
    }

    private void awaitFuture(Future<?> future, long timeout) {
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return;
        }
    }

    @Subscribe
    public void onIdeReady(ProjectEvent event) {
        // Only a successful task named "idea" or "eclipse" sends the pending request. After a
        // failed run the flag is cleared without sending it.
        if (waitingForIdea && Arrays.asList(event.getTaskNames()).contains("idea")) {
            // Clearing first means later openInIde calls are no longer refused, whether or not
            // this run succeeded.
            waitingForIdea = false;
            if (!event.isFailed()) {
                submitOpenRequest(pendingPath, pendingPort);
            }
        } else if (waitingForEclipse && Arrays.asList(event.getTaskNames()).contains("eclipse")) {
            waitingForEclipse = false;
            if (!event.isFailed()) {
                submitOpenRequest(pendingPath, pendingPort);
            }
        }
    }
}
