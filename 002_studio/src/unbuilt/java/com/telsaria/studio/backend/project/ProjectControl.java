/*
 * Runs project actions by writing a console line and passing named Gradle tasks to
 * GradleTaskRunner, with most actions first showing a one-time warning through checkFirstRun.
 * Deploy and restart actions first probe the Tomcat install by running its version script, and
 * they refuse to go on when the major version is below 8. A restart sends a shutdown command to
 * Tomcat's shutdown port and polls RunningProjectWatcher on another thread before it runs the
 * deploy and start tasks. The instance registers itself on the EventBus when constructed.
 * installLocalComponent and onTaskFinished share a pending flag that chains a wrapper run, a
 * Gradle daemon stop and an install task.
 */
package com.telsaria.studio.backend.project;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.GradleTaskRunner;
import com.telsaria.studio.common.ArtifactResolver;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.IdeStatusEvent;
import com.telsaria.studio.common.event.NotificationEvent;
import com.telsaria.studio.common.event.NotificationType;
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
    private ArtifactResolver console;
    private GradleTaskRunner gradleTasks;
    private Settings preferences;
    private EventBus eventBus;
    private LocalizationManager messages;
    private RunningProjectWatcher serverStatus;
    /**
     * Set by installLocalComponent and cleared by onTaskFinished when a lone, successful wrapper
     * task finishes; volatile so the flag is visible on whichever thread delivers the event.
     */
    private volatile boolean wrapperPending;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public ProjectControl(Project project, ArtifactResolver console, GradleTaskRunner gradleTasks,
                          Settings preferences, EventBus eventBus, LocalizationManager messages,
                          RunningProjectWatcher serverStatus) {
        this.project = project;
        this.console = console;
        this.gradleTasks = gradleTasks;
        this.preferences = preferences;
        this.eventBus = eventBus;
        this.messages = messages;
        this.serverStatus = serverStatus;

        // Registering here lets onTaskFinished receive IdeStatusEvent as soon as the object
        // exists; destroy undoes it.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Shows the first-run warning at most once per stored flag: the flag is cleared right after
     * posting, so only the first action that gets here while the flag is set shows the
     * notification.
     */
    private void checkFirstRun() {
        if (preferences.isFirstRun()) {
            eventBus.post(new NotificationEvent(
                    messages.getMessage("ProjectControl.firstRunCaption"),
                    messages.getMessage("ProjectControl.firstRunMsg"),
                    NotificationType.WARNING));
            preferences.setFirstRun(false);
        }
    }

    /**
     * Returns false only when the version script's output names a major server version below 8,
     * and it posts a warning first. Every case it cannot decide returns true so the caller
     * proceeds: no path, the '<unknown>' marker, isAfter5999Snapshot false for the group, no
     * script, an invalid path, a nonzero exit, no regex match, an I/O error or an interrupt.
     */
    private boolean checkTomcatVersion() {
        String tomcatPath = project.getTomcatPath();
        if (StringUtils.isBlank(tomcatPath) || "<unknown>".equals(tomcatPath)) {
            return true;
        }
        if (!VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup())) {
            return true;
        }

        // The script name depends on the OS, and the same name is both checked for and run, with
        // the bin folder as working directory.
        String versionScript = SystemUtils.IS_OS_WINDOWS ? "version.bat" : "version.sh";
        try {
            if (!Files.exists(Paths.get(tomcatPath, "bin", versionScript))) {
                return true;
            }
        } catch (InvalidPathException e) {
            logger.warn("Invalid tomcat path: " + tomcatPath);
            return true;
        }

        Path path = Paths.get(tomcatPath, "bin");

        List<String> command = new ArrayList<>();
        // Windows needs cmd /c to run a .bat file; elsewhere the script is handed to sh, so it
        // need not be executable.
        if (SystemUtils.IS_OS_WINDOWS) {
            command.add("cmd");
            command.add("/c");
        } else {
            command.add("sh");
        }
        command.add(versionScript);

        try {
            Process process = new ProcessBuilder(command)
                    .directory(path.toFile())
                    .redirectErrorStream(true)
                    .start();

            // The whole output is read before waitFor, so the child cannot stall on a full pipe;
            // stderr is merged into the same stream.
            byte[] out = ByteStreams.toByteArray(process.getInputStream());

            if (process.waitFor() != 0)
                return true;

            String result = new String(out);
            Matcher matcher = Pattern.compile("(?i)server\\s+?number:\\s*?(\\d+?)\\.\\d+?").matcher(result);
            if (matcher.find()) {
                int version = Ints.tryParse(matcher.group(1));
                if (version < 8) {
                    eventBus.post(new NotificationEvent(
                            messages.getMessage("ProjectControl.outdatedTomcatCaption"),
                            messages.getMessage("ProjectControl.outdatedTomcatMsg", tomcatPath),
                            NotificationType.WARNING));
                    return false;
                }
            }
        } catch (IOException e) {
            logger.warn("Unable to identify Tomcat version");
        } catch (InterruptedException e) {
            logger.warn("Unable to identify Tomcat version");
            // Restores the interrupt status that waitFor cleared, so code further up the stack can
            // still see it.
            Thread.currentThread().interrupt();
        }

        return true;
    }

    public void generateIdeaFiles() {
        checkFirstRun();
        console.log("Creating/updating IDEA project files");
        gradleTasks.runTasks(true, "idea");
    }

    public void generateEclipseFiles() {
        checkFirstRun();
        console.log("Creating/updating Eclipse project files");
        gradleTasks.runTasks(true, "eclipse");
    }

    public void generateGradleWrapper() {
        checkFirstRun();
        console.log("Creating/updating Gradle wrapper");
        gradleTasks.runTasks(true, "wrapper");
    }

    public void regenerateIdeaFiles() {
        checkFirstRun();
        console.log("Removing and creating IDEA project files");
        gradleTasks.runTasks(true, "cleanIdea", "cleanIdeaWorkspace", "idea");
    }

    public void regenerateEclipseFiles() {
        checkFirstRun();
        console.log("Removing and creating Eclipse project files");
        gradleTasks.runTasks(true, "cleanEclipse", "eclipse");
    }

    public void removeIdeaFiles() {
        checkFirstRun();
        console.log("Removing IDEA project files");
        gradleTasks.runTasks(true, "cleanIdea", "cleanIdeaWorkspace");
    }

    public void removeEclipseFiles() {
        checkFirstRun();
        console.log("Removing Eclipse project files");
        gradleTasks.runTasks(true, "cleanEclipse");
    }

    public void createDatabase() {
        checkFirstRun();
        console.log("Creating database " + project.getMainDbProperties().getUrl());
        gradleTasks.runTasks(true, "createDb");
    }

    public void updateDatabase(boolean synchronous) {
        checkFirstRun();
        console.log("Updating database " + project.getMainDbProperties().getUrl());
        gradleTasks.runTasks(synchronous, "updateDb");
    }

    public void buildProject() {
        checkFirstRun();
        console.log("Building the project");
        gradleTasks.runTasks(true, "assemble");
    }

    public void cleanProject() {
        checkFirstRun();
        console.log("Cleaning the project");
        gradleTasks.runTasks(true, "clean");
    }

    public void cleanBuildAndGenerateIde() {
        checkFirstRun();
        console.log("Cleaning, building and creating/updating IDE project files");

        // Example: for a project named 'shop' with the IDEA flag set, shop.ipr present and the
        // Eclipse flag off, the tasks are clean, assemble, idea; an IDE task is added only when
        // that IDE's project file already exists.
        List<String> commands = new ArrayList<>();
        commands.add("clean");
        commands.add("assemble");
        if (project.isIdeIdea() && Files.exists(Paths.get(project.getPath(), project.getName() + ".ipr")))
            commands.add("idea");
        if (project.isIdeEclipse() && Files.exists(Paths.get(project.getPath(), ".project")))
            commands.add("eclipse");

        gradleTasks.runTasks(true, commands.toArray(new String[commands.size()]));
    }

    /**
     * Returns false without running anything only when checkTomcatVersion rejects the server;
     * otherwise deploy runs, preceded by setupTomcat when no Tomcat bin folder is found.
     */
    public boolean deployProject() {
        checkFirstRun();
        if (!checkTomcatVersion()) {
            return false;
        }

        console.log("Deploying the project");
        if (isTomcatInstalled()) {
            gradleTasks.runTasks(true, "deploy");
        } else {
            gradleTasks.runTasks(true, "setupTomcat", "deploy");
        }
        return true;
    }

    public void undeployProject() {
        checkFirstRun();
        console.log("Undeploying the project");
        gradleTasks.runTasks(true, "undeploy");
    }

    public void hotDeployConf() {
        checkFirstRun();
        console.log("Hot deploying conf files");
        gradleTasks.runTasks(true, "deployConf");
    }

    public void deployToCloud() {
        console.log("Deploying the project to cloud");
        gradleTasks.runTasks(true, "jelasticDeployWar");
    }

    public void deployWebStart() {
        checkFirstRun();
        console.log("Deploying desktop WebStart");
        gradleTasks.runTasks(true, "deployWebStart");
    }

    /**
     * Returns true as soon as the restart is scheduled. The deploy and start tasks run in a
     * whenComplete callback, which fires whether or not the shutdown step threw, so the result
     * says nothing about whether the server came back up.
     */
    public boolean restartServer() {
        checkFirstRun();
        if (!checkTomcatVersion()) {
            return false;
        }

        console.log("Restarting the application server");

        restartAfterShutdown().whenComplete((r, e) -> {
            if (isTomcatInstalled()) {
                gradleTasks.runTasks(true, "deploy", "start");
            } else {
                gradleTasks.runTasks(true, "setupTomcat", "deploy", "start");
            }
        });

        return true;
    }

    /**
     * Returns whether the shutdown command could be sent, not whether Tomcat has actually stopped.
     */
    public boolean stopServer() {
        console.log("Stopping the application server");
        return shutdownTomcat();

    }

    /**
     * Exact, case-sensitive match on the task names start, restart and stop; an empty list gives
     * false.
     */
    public boolean hasServerAction(List<String> tasks) {
        return tasks.contains("start") || tasks.contains("restart") || tasks.contains("stop");
    }

    /**
     * Same flow as restartServer, with createDb placed first in the task batch that runs after the
     * shutdown wait.
     */
    public boolean createDatabaseAndRestart() {
        checkFirstRun();
        if (!checkTomcatVersion()) {
            return false;
        }

        console.log("Creating database " + project.getMainDbProperties().getUrl() + " and restarting the application server");

        restartAfterShutdown().whenComplete((r, e) -> {
            if (isTomcatInstalled()) {
                gradleTasks.runTasks(true, "createDb", "deploy", "start");
            } else {
                gradleTasks.runTasks(true, "createDb", "setupTomcat", "deploy", "start");
            }
        });

        return true;
    }

    /**
     * Same flow as restartServer, with updateDb placed first in the task batch that runs after the
     * shutdown wait.
     */
    public boolean updateDatabaseAndRestart() {
        checkFirstRun();
        if (!checkTomcatVersion()) {
            return false;
        }

        console.log("Updating database " + project.getMainDbProperties().getUrl() + " and restarting the application server");

        restartAfterShutdown().whenComplete((r, e) -> {
            if (isTomcatInstalled()) {
                gradleTasks.runTasks(true, "updateDb", "deploy", "start");
            } else {
                gradleTasks.runTasks(true, "updateDb", "setupTomcat", "deploy", "start");
            }
        });

        return true;
    }

    /**
     * A null path or the '<unknown>' marker counts as not installed, which makes callers add
     * setupTomcat; otherwise only the existence of the bin folder decides.
     */
    private boolean isTomcatInstalled() {
        String tomcatPath = project.getTomcatPath();
        if (tomcatPath == null || "<unknown>".equals(tomcatPath)) {
            logger.warn("Unable to determine whether Tomcat is installed or not, assume it is not");
            return false;
        }
        return Files.exists(Paths.get(tomcatPath, "bin"));
    }

    /**
     * Sends the shutdown command on a pool thread, then polls the watcher up to six times, one
     * second apart. It returns as soon as the state is anything but Boolean.TRUE, so null counts
     * as stopped. The wait is at most about six seconds, after which the future completes even if
     * the server still reports running.
     */
    private CompletableFuture restartAfterShutdown() {
        return CompletableFuture.runAsync(() -> {
            shutdownTomcat();
            for (int i = 0; i < 6; i++) {
                if (Boolean.TRUE.equals(serverStatus.getRunningState())) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logger.warn("Exception during waiting", e);
                    }
                } else {
                    return;
                }
            }
        });
    }

    private boolean shutdownTomcat() {
        logger.debug("Shutting down Tomcat");

        // The configured shutdown port must be a decimal integer string for parseInt to accept it.
        int port = Integer.parseInt(project.getTomcatShutdownPort());
        // Closing the writer through try-with-resources flushes 'SHUTDOWN' to the socket; a
        // refused connection, such as when nothing listens on the port, lands in the catch and
        // returns false.
        try (Socket socket = new Socket("localhost", port);
             OutputStream os = socket.getOutputStream();
             OutputStreamWriter osw = new OutputStreamWriter(os)) {
            osw.write("SHUTDOWN");
            logger.debug("SHUTDOWN sent to localhost: {}", port);
            return true;
        } catch (IOException e) {
            logger.debug("Unable to shutdown Tomcat: {}", e.toString());
            return false;
        }
    }

    /**
     * Sets the pending flag before starting the wrapper task, so that when onTaskFinished sees
     * that task finish it goes on to stop the daemon and run install.
     */
    public void installLocalComponent() {
        console.log("Installing app component into local Maven repository");
        wrapperPending = true;
        console.log("Creating Gradle wrapper in the project folder");
        gradleTasks.runTasks(true, "wrapper");
    }

    @Subscribe
    public void onTaskFinished(IdeStatusEvent event) {
        // Acts only on a successful event whose task list is exactly ['wrapper'] while the flag is
        // set; any other event, including a failed wrapper run, leaves the flag set for a later
        // event.
        if (wrapperPending && !event.isFailed() && event.getTasks().length == 1 &&
                "wrapper".equals(event.getTasks()[0])) {
            // Cleared before the work starts, so a second wrapper event cannot start the chain
            // again.
            wrapperPending = false;
            try {
                console.log("Stopping Gradle daemon");

                List<String> command;
                // The daemon is stopped through the project's own wrapper script, run from the
                // project folder; its output is copied to the console before the wait for exit.
                if (SystemUtils.IS_OS_WINDOWS) {
                    command = Arrays.asList("cmd.exe", "/c", "gradlew.bat", "--stop");
                } else {
                    command = Arrays.asList("./gradlew", "--stop");
                }
                Process process = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .directory(new File(project.getPath()))
                        .start();

                byte[] out = ByteStreams.toByteArray(process.getInputStream());
                console.log(new String(out));
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                // A failure while stopping the daemon is reported as an error event, but the
                // install task below still runs.
                eventBus.post(new ErrorEvent(this, e, false, true, false));
            }

            // Run "install" task
            gradleTasks.runTasks(true, "install");
        }
    }
}
