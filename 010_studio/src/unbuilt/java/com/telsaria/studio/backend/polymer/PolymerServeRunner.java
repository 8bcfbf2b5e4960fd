/*
 * Runs `polymer serve` from the polymer client module as a child process and streams its output to
 * the console. start2 loads tooling info asynchronously, and runServe builds the command from the
 * node executable and the module's local polymer-cli script. A task on the executor starts the
 * process, posts a started event, relays each output line with URLs turned into links, and after
 * exit posts an ApplicationEvent and clears the process field. stop and shutdown both end the
 * process held in the volatile field; shutdown also stops the executor and unregisters from the
 * bus.
 */
package com.telsaria.studio.backend.polymer;

import com.google.gson.Gson;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.events.ApplicationEvent;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.PolymerServeStartedEvent;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerToolingInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolymerServeRunner {

    /**
     * Matches http or https followed by letters, digits, dots, colons and slashes, so a hyphen,
     * query mark or space ends the link.
     */
    private Pattern urlPattern = Pattern.compile("(https?)://[a-zA-Z0-9.:/]+");

    private Logger logger = LoggerFactory.getLogger(getClass());
    private Gson gson = new Gson();
    /**
     * Volatile because the executor thread writes it while stop and shutdown read it from other
     * threads.
     */
    private volatile Process serveProcess;

    private Project app;
    private ErrorReporter console;
    private EventHub eventBus;
    private ToolingInfoLoader infoProvider;

    private final ExecutorService executor = ExecutorFactory.create("PolymerServe");

    public PolymerServeRunner(Project app,
                              ErrorReporter console,
                              EventHub eventBus,
                              ToolingInfoLoader infoProvider) {
        this.app = app;
        this.console = console;
        this.eventBus = eventBus;
        this.infoProvider = infoProvider;
    }

    public void start2() {
        infoProvider.loadToolingInfo()
                .thenAccept(this::runServe)
                .exceptionally(e -> {
                    logger.error("Failed to load polymer tooling info", e);
                    console.info("Cannot start polymer serve: polymer tooling info could not be loaded");
                    return null;
                });
    }

    public void stop() {
        console.info("Stopping polymer serve");
        if (serveProcess != null) {
            // destroy asks the process to terminate. When its output closes, the reader loop ends
            // and the task runs its exit steps.
            serveProcess.destroy();
        }
    }

    @PreDestroy
    public void shutdown() {
        if (serveProcess != null) {
            // Forcible termination, since the application is shutting down.
            serveProcess.destroyForcibly();
        }
        executor.shutdown();
        eventBus.unregister(this);
    }

    private void runServe(PolymerToolingInfo toolingInfo) {
        // Missing tooling info is only logged at debug level, and nothing is started.
        if (toolingInfo == null) {
            logger.debug("Polymer tooling info not found");
            return;
        }

        String[] command = {toolingInfo.getNodeExec(),
                app.getModule(PolymerClientModule.class).getPath().resolve("node_modules/polymer-cli/bin/polymer").toString(),
                "serve"};

        console.info("Starting polymer serve");
        console.output("You have to set absolute <b>api-url</b> address in index.html e.g. http://localhost:8080/app/rest/");
        executor.submit(() -> {
            try {
                // Merging stderr into stdout lets a single reader relay both, and the working
                // directory is the module folder.
                serveProcess = new ProcessBuilder(command)
                        .directory(app.getModule(PolymerClientModule.class).getPath().toFile())
                        .redirectErrorStream(true)
                        .start();
                eventBus.post(new PolymerServeStartedEvent());
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(serveProcess.getInputStream()))) {
                    String line;
                    // readLine blocks until the next line arrives, and the loop ends at end of
                    // stream when the process closes its output.
                    while ((line = reader.readLine()) != null) {
                        console.output("polymer serve: " + linkifyUrls(line));
                    }
                }
                serveProcess.waitFor();
                eventBus.post(new ApplicationEvent());
                console.info("polymer serve stopped");
                serveProcess = null;
            } catch (IOException e) {
                eventBus.post(new ErrorEvent(this, e, false, true, false));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Throwable e) {
                logger.error("Problem with running polymer serve", e);
            }
        });
    }

    private String linkifyUrls(String input) {
        Matcher matcher = urlPattern.matcher(input);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(text, "<a href=\"" + matcher.group() + "\" target=\"_blank\">" + matcher.group() + "</a>");
        }
        // Appends the text after the last match, or the whole line when nothing matched.
        matcher.appendTail(text);
        return text.toString();
    }

}
