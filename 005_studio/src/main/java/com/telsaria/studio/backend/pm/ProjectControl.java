/*
 * Runs the IDE's project actions, each of which prints a console line and hands one or more Gradle
 * tasks to ScriptRunner in a fixed order. Most actions first call checkFirstRun, which shows a
 * one-time warning notification and clears the config flag. Deploy and restart actions are gated
 * by a Tomcat version probe. Restarts first send SHUTDOWN to the local Tomcat shutdown port and
 * poll RunningProjectWatcher before queuing the tasks. Installing an app component is split across
 * two steps: installAppComponent sets installingAppComponent and runs wrapper, and the
 * GradleTaskEvent handler completes the install when that wrapper run ends.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ScriptRunner;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.Project;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectControl {
    private Project project;
    private Console console;
    private ScriptRunner scriptRunner;
    private Config config;
    private EventEngine eventEngine;
    private Messages msg;
    private RunningProjectWatcher runningProjectWatcher;
    /**
     * Set by installAppComponent and cleared by onGradleTaskEnd; volatile so the handler sees a
     * write made on another thread.
     */
    private volatile boolean installingAppComponent;

    private Logger log = LoggerFactory.getLogger(getClass());

    public ProjectControl(Project project, Console console, ScriptRunner scriptRunner, Config config,
                          EventEngine eventEngine, Messages msg, RunningProjectWatcher runningProjectWatcher) {
        this.project = project;
        this.console = console;
        this.scriptRunner = scriptRunner;
        this.config = config;
        this.eventEngine = eventEngine;
        this.msg = msg;
        this.runningProjectWatcher = runningProjectWatcher;

        // Registers for GradleTaskEvent delivery; stop unregisters.
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    private void checkFirstRun() {
        // Clearing the flag after posting means the notification appears only once per config.
        if (config.isFirstRun()) {
            eventEngine.post(new NotificationEvent(msg.get("ProjectControl.firstRunCaption"), msg.get("ProjectControl.firstRunMsg"),
                    NotificationEvent.Type.WARNING));
            config.setFirstRun(false);
        }
    }

    /**
     * Returns false only when the Tomcat major version is positively detected as below 8, after
     * posting a warning notification. Every case where the version cannot be determined returns
     * true so the action proceeds: no path, a platform below 6.0, a missing script, a bad path, a
     * nonzero exit, unmatched output or an I/O error.
     */
    private boolean checkTomcatVersion() {
        String tomcatPath = project.getTomcatPath();
        if (StringUtils.isBlank(tomcatPath) || "<unknown>".equals(tomcatPath)) {
            return true;
        }

        if (!BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup()))
            return true;

        final String versionScriptName = SystemUtils.IS_OS_WINDOWS ? "version.bat" : "version.sh";

        try {
            Path versionScriptPath = Paths.get(tomcatPath, "bin", versionScriptName);
            if (!Files.exists(versionScriptPath))
                return true;
        } catch (InvalidPathException e) {
            log.warn("Invalid tomcat path: " + tomcatPath);
            return true;
        }

        final Path binPath = Paths.get(tomcatPath, "bin");

        List<String> command = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            command.add("cmd");
            command.add("/c");
        } else {
            command.add("sh");
        }
        // The script is run by bare name with the bin directory as working directory, through cmd
        // /c on Windows or sh elsewhere.
        command.add(versionScriptName);

        try {
            Process process = new ProcessBuilder(command)
                    .directory(binPath.toFile())
                    .redirectErrorStream(true)
                    .start();

            // The merged output is drained fully before waitFor, so a full pipe buffer cannot
            // stall the script.
            byte[] processOutput = ByteStreams.toByteArray(process.getInputStream());

            int exitCode = process.waitFor();
            if (exitCode != 0)
                return true;

            String outputValue = new String(processOutput);

            // The lazy digits must still reach the dot, so "Server number:  10.1.5" captures 10
            // and "server number: 7.0.82" captures 7.
            Matcher matcher = Pattern.compile("(?i)server\\s+?number:\\s*?(\\d+?)\\.\\d+?").matcher(outputValue);
            if (!matcher.find())
                return true;

            Integer majorVersion = Ints.tryParse(matcher.group(1));
            // For example, 7 fails this test, so the method falls through to the outdated-Tomcat
            // warning.
            if (majorVersion >= 8)
                return true;
        } catch (IOException e) {
            log.warn("Unable to identify Tomcat version");
            return true;
        } catch (InterruptedException e) {
            log.warn("Unable to identify Tomcat version");
            // Restores the interrupt status that waitFor cleared.
            Thread.currentThread().interrupt();
            return true;
        }

        eventEngine.post(new NotificationEvent(msg.get("ProjectControl.outdatedTomcatCaption"),
                msg.format("ProjectControl.outdatedTomcatMsg", tomcatPath),
                NotificationEvent.Type.WARNING));

        return false;
    }

    public void createIdeaFiles() {
        checkFirstRun();

        console.println("Creating/updating IDEA project files");
        scriptRunner.runGradleTask(true, "idea");
    }

    public void createEclipseFiles() {
        checkFirstRun();

        console.println("Creating/updating Eclipse project files");
        scriptRunner.runGradleTask(true, "eclipse");
    }

    public void createGradleWrapper() {
        checkFirstRun();

        console.println("Creating/updating Gradle wrapper");
        scriptRunner.runGradleTask(true, "wrapper");
    }

    public void removeAndCreateIdeaFiles() {
        checkFirstRun();
        console.println("Removing and creating IDEA project files");
        scriptRunner.runGradleTask(true, "cleanIdea", "cleanIdeaWorkspace", "idea");
    }

    public void removeAndCreateEclipseFiles() {
        checkFirstRun();
        console.println("Removing and creating Eclipse project files");
        scriptRunner.runGradleTask(true, "cleanEclipse", "eclipse");
    }

    public void removeIdeaFiles() {
        checkFirstRun();
        console.println("Removing IDEA project files");
        scriptRunner.runGradleTask(true, "cleanIdea", "cleanIdeaWorkspace");
    }

    public void removeEclipseFiles() {
        checkFirstRun();
        console.println("Removing Eclipse project files");
        scriptRunner.runGradleTask(true, "cleanEclipse");
    }

    public void createDatabase() {
        checkFirstRun();
        console.println("Creating database " + project.getMainDbProperties().getUrl());
        scriptRunner.runGradleTask(true, "createDb");
    }

    public void updateDatabase(boolean async) {
        checkFirstRun();
        console.println("Updating database " + project.getMainDbProperties().getUrl());
        scriptRunner.runGradleTask(async, "updateDb");
    }

    public void buildProject() {
        checkFirstRun();
        console.println("Building the project");
        scriptRunner.runGradleTask(true, "assemble");
    }

    public void zipProject() {
        checkFirstRun();
        console.println("Zip the project");
        scriptRunner.runGradleTask(true, "zipProject");
    }

    public void cleanProject() {
        checkFirstRun();
        console.println("Cleaning the project");
        scriptRunner.runGradleTask(true, "clean");
    }

    /**
     * IDE tasks are appended only when that IDE is selected and its project file already exists:
     * <name>.ipr for IDEA and .project for Eclipse. For a project named demo, the IDEA check looks
     * for demo.ipr in the project path.
     */
    public void cleanAssembleIde() {
        checkFirstRun();
        console.println("Cleaning, building and creating/updating IDE project files");

        List<String> tasks = new ArrayList<>();
        tasks.add("clean");
        tasks.add("assemble");

        if (project.isIdeIdea()) {
            Path path = Paths.get(project.getPath(), (project.getName() + ".ipr"));
            if (Files.exists(path)) {
                tasks.add("idea");
            }
        }

        if (project.isIdeEclipse()) {
            Path path = Paths.get(project.getPath(), ".project");
            if (Files.exists(path)) {
                tasks.add("eclipse");
            }
        }

        // All tasks go in one call, so they run as one Gradle invocation in the order clean,
        // assemble, then any IDE tasks.
        scriptRunner.runGradleTask(true, tasks.toArray(new String[tasks.size()]));
    }

    /**
     * Returns false without running anything when the Tomcat check fails. setupTomcat is prepended
     * only when the Tomcat bin directory is missing.
     */
    public boolean deployProject() {
        checkFirstRun();
        if (!checkTomcatVersion())
            return false;

        console.println("Deploying the project");
        if (isTomcatInstalled())
            scriptRunner.runGradleTask(true, "deploy");
        else
            scriptRunner.runGradleTask(true, "setupTomcat", "deploy");

        return true;
    }

    public void undeployProject() {
        checkFirstRun();
        console.println("Undeploying the project");
        scriptRunner.runGradleTask(true, "undeploy");
    }

    public void hotdeployProject() {
        checkFirstRun();
        console.println("Hot deploying conf files");
        scriptRunner.runGradleTask(true, "deployConf");
    }

    /**
     * Runs the task that the deployment writer adds to build.gradle; through its dependsOn, the
     * WAR build runs first. No first-run check is made here.
     */
    public void deployProjectToCloud() {
        console.println("Deploying the project to cloud");
        scriptRunner.runGradleTask(true, "jelasticDeployWar");
    }

    public void deployDesktopWebStart() {
        checkFirstRun();
        console.println("Deploying desktop WebStart");
        scriptRunner.runGradleTask(true, "deployWebStart");
    }

    /**
     * Returns true as soon as the shutdown wait is scheduled, before any task runs. The deploy and
     * start tasks are queued once the wait finishes, whether or not it ended with an exception.
     */
    public boolean restartProject() {
        checkFirstRun();
        if (!checkTomcatVersion())
            return false;

        console.println("Restarting the application server");

        shutdownTomcatWithWait()
                .whenComplete((result, throwable) -> {
                    if (isTomcatInstalled())
                        scriptRunner.runGradleTask(true, "deploy", "start");
                    else
                        scriptRunner.runGradleTask(true, "setupTomcat", "deploy", "start");
                });

        return true;
    }

    /**
     * The result reports only whether SHUTDOWN could be sent, not whether the server actually
     * stopped.
     */
    public boolean stopProject() {
        console.println("Stopping the application server");
        return shutdownTomcat();
    }

    public boolean isStartStopTask(List<String> tasks) {
        return tasks.contains("start") || tasks.contains("restart") || tasks.contains("stop");
    }

    /**
     * Same flow as restartProject, with createDb placed before setup and deploy so the database
     * exists when the server starts.
     */
    public boolean createDatabaseAndRestart() {
        checkFirstRun();
        if (!checkTomcatVersion())
            return false;

        console.println("Creating database " + project.getMainDbProperties().getUrl() + " and restarting the application server");

        shutdownTomcatWithWait()
                .whenComplete((result, throwable) -> {
                    if (isTomcatInstalled())
                        scriptRunner.runGradleTask(true, "createDb", "deploy", "start");
                    else
                        scriptRunner.runGradleTask(true, "createDb", "setupTomcat", "deploy", "start");
                });

        return true;
    }

    /**
     * Same flow as restartProject, with updateDb run before deploy and start.
     */
    public boolean updateDatabaseAndRestart() {
        checkFirstRun();
        if (!checkTomcatVersion())
            return false;

        console.println("Updating database " + project.getMainDbProperties().getUrl() + " and restarting the application server");

        shutdownTomcatWithWait()
                .whenComplete((result, throwable) -> {
                    if (isTomcatInstalled())
                        scriptRunner.runGradleTask(true, "updateDb", "deploy", "start");
                    else
                        scriptRunner.runGradleTask(true, "updateDb", "setupTomcat", "deploy", "start");
                });

        return true;
    }

    /**
     * A null or "<unknown>" path counts as not installed, so callers add setupTomcat; otherwise
     * the check is whether <tomcatPath>/bin exists.
     */
    private boolean isTomcatInstalled() {
        String tomcatPath = project.getTomcatPath();

        if (tomcatPath == null || "<unknown>".equals(tomcatPath)) {
            log.warn("Unable to determine whether Tomcat is installed or not, assume it is not");
            return false;
        }

        return Files.exists(Paths.get(tomcatPath, "bin"));
    }

    /**
     * Runs on the common fork-join pool. After sending SHUTDOWN it polls the watcher once a
     * second, at most 6 times, and exits early once isRunning is not TRUE; a null result counts as
     * stopped. The longest wait is about six seconds.
     */
    private CompletableFuture shutdownTomcatWithWait() {
        return CompletableFuture.runAsync(() -> {
            int timeIter = 0;
            shutdownTomcat();

            while (timeIter < 6) {
                if (!Boolean.TRUE.equals(runningProjectWatcher.isRunning()))
                    break;
                timeIter++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.warn("Exception during waiting", e);
                }
            }
        });
    }

    private boolean shutdownTomcat() {
        log.debug("Shutting down Tomcat");
        // The port comes from the project as a string and is parsed on each call.
        int shutdownPort = Integer.parseInt(project.getTomcatShutdownPort());

        // Resources close in reverse order, so the writer is flushed and closed before the socket,
        // ensuring the command bytes are sent.
        try (Socket theSocket = new Socket("localhost", shutdownPort);
             OutputStream os = theSocket.getOutputStream();
             OutputStreamWriter osw = new OutputStreamWriter(os)) {
            osw.write("SHUTDOWN");

            log.debug("SHUTDOWN sent to localhost: {}", shutdownPort);
            return true;
        } catch (IOException e) {
            // A refused connection, typically because nothing is listening on the port, lands here
            // and yields false.
            log.debug("Unable to shutdown Tomcat: {}", e.toString());
            return false;
        }
    }

    /**
     * The flag must be set before wrapper starts, so the end event of this run is recognised by
     * onGradleTaskEnd.
     */
    public void installAppComponent() {
        console.println("Installing app component into local Maven repository");
        installingAppComponent = true;

        console.println("Creating Gradle wrapper in the project folder");
        scriptRunner.runGradleTask(true, "wrapper");
    }

    @Subscribe
    public void onGradleTaskEnd(GradleTaskEvent event) {
        // Reacts only to the end event of a run whose sole task is wrapper, and only while an
        // install is pending; other wrapper runs are ignored.
        if (installingAppComponent
                && !event.isStart()
                && event.getTask().length == 1
                && "wrapper".equals(event.getTask()[0])) {
            // Cleared first, so a later wrapper run does not repeat the install sequence.
            installingAppComponent = false;

            try {
                console.println("Stopping Gradle daemon");

                List<String> command;
                if (SystemUtils.IS_OS_WINDOWS) {
                    // Uses the project's own wrapper script in the project folder, which the
                    // preceding wrapper task just created.
                    command = Arrays.asList("cmd.exe", "/c", "gradlew.bat", "--stop");
                } else {
                    command = Arrays.asList("./gradlew", "--stop");
                }

                Process process = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .directory(new File(project.getPath()))
                        .start();

                // Output is read fully before waiting, then echoed to the console.
                byte[] processOutput = ByteStreams.toByteArray(process.getInputStream());
                console.println(new String(processOutput));
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                // A failure to stop the daemon is posted as an event, and the install still runs
                // below.
                eventEngine.post(new ExceptionEvent(this, e, false, true, false));
            }

            // The install task is queued only after the daemon-stop attempt has finished.
            scriptRunner.runGradleTask(true, "install");
        }
    }
}
