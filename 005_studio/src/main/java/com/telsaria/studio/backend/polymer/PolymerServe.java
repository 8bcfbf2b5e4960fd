/*
 * Runs the Polymer CLI serve command for the client module as a child process and streams its
 * output to the studio console, turning http and https URLs in each line into links. run fetches
 * tooling info asynchronously; then a single-thread executor starts the process and reads its
 * merged output until it ends, posting started and stopped events around it. stop asks the process
 * to end, while teardown kills it forcibly and shuts the executor down. Process creation and both
 * shutdown methods share the instance monitor, so no process is started after teardown has run.
 */
package com.telsaria.studio.backend.polymer;

import com.google.gson.Gson;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.PolymerServeStartedEvent;
import com.telsaria.studio.common.events.PolymerServeStoppedEvent;
import com.telsaria.studio.common.model.Module;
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

public class PolymerServe {

    private Pattern localServerUrlPattern = Pattern.compile("(https?)://[a-zA-Z0-9.:/]+");
    private Logger log= LoggerFactory.getLogger(getClass());
    private Gson gson=new Gson();
    /**
     * Volatile because the executor thread sets and clears it while stop and teardown read it from
     * other threads.
     */
    private volatile Process polymerServeProcess;
    private Project project;
    private Console console;
    private EventEngine eventEngine;
    private GradleNodeRunner gradleNodeRunner;
    /**
     * A single thread means serve runs execute one after another; a second run waits until the
     * first process ends.
     */
    private final ExecutorService executor = StudioExecutors.newSingleThreadExecutor("PolymerServe");

    public PolymerServe(Project project,
                        Console console,
                        EventEngine eventEngine,
                        GradleNodeRunner gradleNodeRunner) {
        this.project = project;
        this.console = console;
        this.eventEngine = eventEngine;
        this.gradleNodeRunner = gradleNodeRunner;
    }

    public void run(){
        // If tooling info cannot be loaded, the failure is logged and shown on the console; a null
        // result is only logged at debug level.
        gradleNodeRunner.getToolingInfo()
                .thenAccept(this::startPolyserveProcess)
                .exceptionally(e -> {
                    log.error("Failed to load polymer tooling info", e);
                    console.println("Cannot start polymer serve: polymer tooling info could not be loaded");
                    return null;
                });
    }

    public synchronized void stop() {
        console.println("Stopping polymer serve");
        if(polymerServeProcess != null) {
            polymerServeProcess.destroy();
        }
    }

    @PreDestroy
    public synchronized void teardown(){
        if(polymerServeProcess!=null){
            polymerServeProcess.destroyForcibly();
        }
        executor.shutdown();
        eventEngine.unregister(this);
    }

    private void startPolyserveProcess(PolymerToolingInfo toolingInfo) {
        if (toolingInfo == null) {
            log.debug("Polymer tooling info not found");
            return;
        }

        // Node runs the polymer-cli script installed in the module's node_modules directly, with
        // the module directory as the working directory.
        String[] command = new String[]{
                toolingInfo.getNodeExec(),
                project.getModule(Module.PolymerClient.class).getPath()
                        .resolve("node_modules/polymer-cli/bin/polymer")
                        .toString(),
                "serve"
        };

        console.println("Starting polymer serve");
        console.printlnHtml("You have to set absolute <b>api-url</b> address in index.html e.g. http://localhost:8080/app/rest/");

        executor.submit(() -> {
            try {
                // This is checked under the same monitor teardown holds. Either teardown sees the
                // new process and kills it, or this task sees the executor shut down and starts
                // nothing.
                synchronized (this) {
                    if (executor.isShutdown()) {
                        return;
                    }
                    polymerServeProcess = new ProcessBuilder(command)
                            .directory(project.getModule(Module.PolymerClient.class).getPath().toFile())
                            .redirectErrorStream(true)
                            .start();
                }

                // Posted as soon as the process starts, before any output has been read.
                eventEngine.post(new PolymerServeStartedEvent());

                try (BufferedReader bri = new BufferedReader(new InputStreamReader(polymerServeProcess.getInputStream()))) {
                    String line;
                    // readLine returns null once the process closes its output, which normally
                    // happens when it exits.
                    while ((line = bri.readLine()) != null) {
                        console.printlnHtml("polymer serve: " + processStdoutLine(line));
                    }
                }

                polymerServeProcess.waitFor();

                eventEngine.post(new PolymerServeStoppedEvent());
                console.println("polymer serve stopped");
                // Cleared after exit so that stop and teardown find no process to act on.
                polymerServeProcess = null;

            } catch (IOException e) {
                eventEngine.post(new ExceptionEvent(this, e, false, true, false));
            } catch (InterruptedException e) {
                // Restores the interrupt flag; on this path no stopped event is posted and the
                // field keeps the old process.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                log.error("Problem with running polymer serve", t);
            }
        });
    }

    private String processStdoutLine(String line) {
        Matcher matcher = localServerUrlPattern.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, "<a href=\"" + matcher.group() + "\" target=\"_blank\">" + matcher.group() + "</a>");
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

}
