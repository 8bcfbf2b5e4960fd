/*
 * Opens a project file at a line in an external IDE by submitting an IdeOpenTask to a
 * single-thread executor, which sends the HTTP request through sendRequest. When the project's
 * .ipr or .project file is missing, open asks ProjectTasks to generate it, stores the path and
 * line, and sets a waiting flag. The constructor registers the object on the event bus.
 * onIdeStateChanged then clears the flag and replays the stored open once the matching Gradle task
 * finishes. While a flag is set, further open calls only post a wait message.
 */
package com.telsaria.studio.common;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.project.ProjectTasks;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.LogMessage;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdeIntegrator {
	
    private Logger log = LoggerFactory.getLogger(getClass());

    Project project;
    private OutputSink notifier;
    private ProjectTasks ideLauncher;
    private EventHub eventBus;
    private LocalizationManager messages;

    /**
     * Read from settings once, in the constructor.
     */
    int idePort;

    /**
     * With one worker thread, open requests run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("IdeIntegrationExecutor").build());

    private Path projectPath;
    private int projectLine;
    /**
     * Both flags are volatile, so writes made in open and in onIdeStateChanged are visible across
     * threads.
     */
    private volatile boolean waitingForIdea;
    private volatile boolean waitingForEclipse;

    public IdeIntegrator(Project project, StudioConfig settings, OutputSink notifier,
                         ProjectTasks ideLauncher, EventHub eventBus, LocalizationManager messages) {
        this.project = project;
        this.notifier = notifier;
        this.ideLauncher = ideLauncher;
        this.eventBus = eventBus;
        this.messages = messages;

        this.idePort = settings.getIdePort();

        // Registering here lets the @Subscribe handler below receive GradleTaskEvent posts.
        this.eventBus.register(this);
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts a running request and drops queued ones.
        executor.shutdownNow();
    }

    public void open(Path path, int line) {
        if (waitingForIdea || waitingForEclipse) {
            eventBus.post(new LogMessage(messages.getMessage("IdeIntegration.wait"), null));
            return;
        }

        // If both IDE kinds are enabled and both files are missing, both flags are set. The stored
        // path and line are then opened once per finished task, which means twice.
        if (project.isIdeIdea()) {
            if (!Files.exists(Paths.get(project.getPath(), project.getName() + ".ipr"))) {
                ideLauncher.createIdeaFiles();
                waitingForIdea = true;
                projectPath = path;
                projectLine = line;
            }
        }

        if (project.isIdeEclipse()) {
            if (!Files.exists(Paths.get(project.getPath(), ".project"))) {
                ideLauncher.createEclipseFiles();
                waitingForEclipse = true;
                projectPath = path;
                projectLine = line;
            }
        }

        // The file opens at once only if no generation was started; otherwise the Gradle
        // completion event triggers it.
        if (!waitingForIdea && !waitingForEclipse) {
            submitOpen(path, line);
        }
    }

    private void submitOpen(Path path, int line) {
        // This blocks the caller for up to 3000 ms. Timeout, task failure and interrupt are all
        // ignored, and a timed-out task keeps running on the executor.
        awaitFuture(executor.submit(new IdeOpenTask(this, path, line)), 3000L);
    }

    void sendRequest(URL url) {
        try {
            log.debug("Requesting " + url);
            final URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            Object response = urlConnection.getContent();
            // getContent may return a non-stream handler object; only a stream is read and
            // checked.
            if (response instanceof InputStream) {
                String content;
                try (InputStream stream = (InputStream) response) {
                    content = CharStreams.toString(new InputStreamReader(stream, "UTF-8"));
                }
                log.debug("Response:\n" + content);
                // Only the first line of the trimmed reply decides success. An empty reply gives a
                // first line of "", which fails the OK test and writes the message.
                String[] lines = content.trim().split("\\n");
                if (!lines[0].startsWith("OK")) {
                    notifier.writeInfo("Unable to connect to the IDE. Check if the IDE is running and CUBA Plugin is installed.");
                }
            } else {
                log.debug("Response: " + response);
            }
        } catch (IOException e) {
            // A connection failure produces the same message as a reply that does not start with
            // OK.
            notifier.writeInfo("Unable to connect to the IDE. Check if the IDE is running and CUBA Plugin is installed.");
        }
    }

    private void awaitFuture(Future<?> future, long timeoutInMillis) {
        try {
            future.get(timeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException ignored) {
        }
    }

    @Subscribe
    public void onIdeStateChanged(GradleTaskEvent event) {
        // Resumes only on completion events whose tasks include "idea" or "eclipse"; a start event
        // or any other task leaves the flag set.
        if (waitingForIdea && !event.isStart() && Arrays.asList(event.getTasks()).contains("idea")) {
            waitingForIdea = false;
            // The path and line stored by open are reused. Because of the else-if, one event
            // clears at most one flag.
            submitOpen(projectPath, projectLine);
        } else if (waitingForEclipse && !event.isStart() && Arrays.asList(event.getTasks()).contains("eclipse")) {
            waitingForEclipse = false;
            submitOpen(projectPath, projectLine);
        }
    }
}
