/*
 * Runs project actions as lists of Gradle tasks through BuildTaskRunner, writing a progress line
 * to the OutputSink before each run. Most actions first call showFirstRunWarning, which posts a
 * warning once while the settings' running flag is set. Server actions first check the Tomcat
 * version and stop on an outdated one. Restarts send a shutdown command to the local shutdown
 * port, and 'setupTomcat' is prepended when Tomcat's bin folder is absent. The constructor
 * registers the instance on the event hub. On Windows, installing the app component is a two-step
 * chain: the wrapper task runs, and its completion event in onBuildFinished stops the daemon and
 * then runs 'install'.
 */
package com.telsaria.studio.backend.project;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.BuildTaskRunner;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.LogLevel;
import com.telsaria.studio.common.events.LogMessage;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectTasks {
    private Project project;
    private OutputSink progressReporter;
    private StudioConfig settings;
    private EventHub eventBus;
    private LocalizationManager messages;
    private BuildTaskRunner gradleRunner;

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Set by installAppComponent and read and cleared by the event handler; volatile so the
     * handler sees the write even when events arrive on another thread.
     */
    private volatile boolean wrapperPending;

    public ProjectTasks(Project project, OutputSink progressReporter,
                        BuildTaskRunner gradleRunner, StudioConfig settings,
                        EventHub eventBus, LocalizationManager messages) {
        this.project = project;
        this.progressReporter = progressReporter;
        this.gradleRunner = gradleRunner;
        this.settings = settings;
        this.eventBus = eventBus;
        this.messages = messages;
        // Without this registration onBuildFinished is never called, and the Windows install chain
        // ends after the wrapper task.
        eventBus.register(this);
    }

    private void showFirstRunWarning() {
        // The flag is cleared right after posting, so only the first call after it is set shows
        // the warning. deployToCloud, stopServer and installAppComponent skip this step.
        if (settings.isRunning()) {
            eventBus.post(new LogMessage(messages.getMessage("ProjectControl.firstRunCaption"),
                    messages.getMessage("ProjectControl.firstRunMsg"), LogLevel.WARNING));
            settings.setRunning(false);
        }
    }

    // Returns false only when the configured Tomcat reports a major version below 8
    private boolean checkTomcatVersion() {
        String path = project.getTomcatPath();
        // A blank or "<unknown>" path skips the check and counts as acceptable.
        if (!StringUtils.isBlank(path) && !"<unknown>".equals(path)) {
            // When VersionUtils.isAfter5999Snapshot is false for the base projects group, the
            // version is not probed at all.
            if (!VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup())) {
                return true;
            } else {
                String script = SystemUtils.IS_OS_WINDOWS ? "version.bat" : "version.sh";
                try {
                    // A missing version script gives true; a malformed path throws
                    // InvalidPathException, which is logged and also gives true.
                    if (!Files.exists(Paths.get(path, "bin", script))) {
                        return true;
                    }
                } catch (InvalidPathException e) {
                    logger.warn("Invalid tomcat path: " + path);
                    return true;
                }

                Path binPath = Paths.get(path, "bin");
                // The script runs through "cmd /c" on Windows and "sh" elsewhere, with bin as the
                // working directory so the bare script name resolves.
                List command = new ArrayList();
                if (SystemUtils.IS_OS_WINDOWS) {
                    command.add("cmd");
                    command.add("/c");
                } else {
                    command.add("sh");
                }
                command.add(script);

                try {
                    Process process = new ProcessBuilder(command)
                            .directory(binPath.toFile())
                            .redirectErrorStream(true)
                            .start();
                    // Stderr is merged into stdout, and the output is read to its end before
                    // waitFor, so the child cannot stall on a full pipe. A non-zero exit code
                    // gives true.
                    byte[] out = ByteStreams.toByteArray(process.getInputStream());
                    if (process.waitFor() != 0) {
                        return true;
                    } else {
                        String str = new String(out);
                        Matcher matcher = Pattern.compile("(?i)server\\s+?number:\\s*?(\\d+?)\\.\\d+?").matcher(str);
                        if (!matcher.find()) {
                            return true;
                        }

                        int version = Ints.tryParse(matcher.group(1));
                        if (version < 8) {
                            eventBus.post(new LogMessage(
                                    messages.getMessage("ProjectControl.outdatedTomcatCaption"),
                                    messages.getFormattedMessage("ProjectControl.outdatedTomcatMsg", path),
                                    LogLevel.WARNING));
                            return false;
                        }
                        return true;
                    }
                } catch (IOException e) {
                    logger.warn("Unable to identify Tomcat version");
                    return true;
                } catch (InterruptedException e) {
                    logger.warn("Unable to identify Tomcat version");
                    Thread.currentThread().interrupt();
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    public void updateIdeaProject() {
        showFirstRunWarning();
        progressReporter.writeInfo("Creating/updating IDEA project files");
        gradleRunner.runTasksInProject(true, "idea");
    }

    public void updateEclipseProject() {
        showFirstRunWarning();
        progressReporter.writeInfo("Creating/updating Eclipse project files");
        gradleRunner.runTasksInProject(true, "eclipse");
    }

    public void updateGradleWrapper() {
        showFirstRunWarning();
        progressReporter.writeInfo("Creating/updating Gradle wrapper");
        gradleRunner.runTasksInProject(true, "wrapper");
    }

    public void recreateIdeaProject() {
        showFirstRunWarning();
        progressReporter.writeInfo("Removing and creating IDEA project files");
        gradleRunner.runTasksInProject(true, "cleanIdea", "idea");
    }

    public void recreateEclipseProject() {
        showFirstRunWarning();
        progressReporter.writeInfo("Removing and creating Eclipse project files");
        gradleRunner.runTasksInProject(true, "cleanEclipse", "eclipse");
    }

    public void removeIdeaProject() {
        showFirstRunWarning();
        progressReporter.writeInfo("Removing IDEA project files");
        gradleRunner.runTasksInProject(true, "cleanIdea");
    }

    public void removeEclipseProject() {
        showFirstRunWarning();
        progressReporter.writeInfo("Removing Eclipse project files");
        gradleRunner.runTasksInProject(true, "cleanEclipse");
    }

    public void createDatabase() {
        showFirstRunWarning();
        progressReporter.writeInfo("Creating database " + project.getMainDbProperties().getUrl());
        gradleRunner.runTasksInProject(true, "createDb");
    }

    public void updateDatabase(boolean withRun) {
        showFirstRunWarning();
        progressReporter.writeInfo("Updating database " + project.getMainDbProperties().getUrl());
        // The caller's withRun is passed through unchanged, whereas every other action here passes
        // true.
        gradleRunner.runTasksInProject(withRun, "updateDb");
    }

    public void buildProject() {
        showFirstRunWarning();
        progressReporter.writeInfo("Building the project");
        gradleRunner.runTasksInProject(true, "assemble");
    }

    public void cleanProject() {
        showFirstRunWarning();
        progressReporter.writeInfo("Cleaning the project");
        gradleRunner.runTasksInProject(true, "clean");
    }

    public void rebuildProject() {
        showFirstRunWarning();
        progressReporter.writeInfo("Cleaning, building and creating/updating IDE project files");
        List tasks = new ArrayList();
        tasks.add("clean");
        tasks.add("assemble");
        // IDE tasks are added only when the IDE flag is on and its project file exists. For
        // example, a project named MyApp with IDEA on, MyApp.ipr present and Eclipse off runs
        // clean, assemble, idea.
        if (project.isIdeIdea() && Files.exists(Paths.get(project.getPath(), project.getName() + ".ipr"))) {
            tasks.add("idea");
        }

        if (project.isIdeEclipse() && Files.exists(Paths.get(project.getPath(), ".project"))) {
            tasks.add("eclipse");
        }

        gradleRunner.runTasksInProject(true, (String[]) tasks.toArray(new String[tasks.size()]));
    }

    public boolean deploy() {
        showFirstRunWarning();
        // False means no task was started and no progress line was written; true means the tasks
        // were handed to the runner, not that deployment succeeded.
        if (!checkTomcatVersion()) {
            return false;
        } else {
            progressReporter.writeInfo("Deploying the project");
            if (isTomcatInstalled()) {
                gradleRunner.runTasksInProject(true, "deploy");
            } else {
                gradleRunner.runTasksInProject(true, "setupTomcat", "deploy");
            }

            return true;
        }
    }

    public void undeploy() {
        showFirstRunWarning();
        progressReporter.writeInfo("Undeploying the project");
        gradleRunner.runTasksInProject(true, "undeploy");
    }

    public void deployConf() {
        showFirstRunWarning();
        progressReporter.writeInfo("Hot deploying conf files");
        gradleRunner.runTasksInProject(true, "deployConf");
    }

    /**
     * Runs the deploy task that JelasticGradleConfigurator writes into build.gradle, without the
     * first-run warning.
     */
    public void deployToCloud() {
        progressReporter.writeInfo("Deploying the project to cloud");
        gradleRunner.runTasksInProject(true, "jelasticDeployWar");
    }

    public void deployWebStart() {
        showFirstRunWarning();
        progressReporter.writeInfo("Deploying desktop WebStart");
        gradleRunner.runTasksInProject(true, "deployWebStart");
    }

    public boolean restartServer() {
        showFirstRunWarning();
        if (!checkTomcatVersion()) {
            return false;
        } else {
            progressReporter.writeInfo("Restarting the application server");
            // The shutdown result is ignored, so the task sequence starts whether or not a server
            // was listening on the port.
            shutdownTomcat();
            if (isTomcatInstalled()) {
                gradleRunner.runTasksInProject(true, "deploy", "start");
            } else {
                gradleRunner.runTasksInProject(true, "setupTomcat", "deploy", "start");
            }

            return true;
        }
    }

    public boolean stopServer() {
        progressReporter.writeInfo("Stopping the application server");
        // No version check or warning here; the result is true only when the shutdown text was
        // written to the port.
        return shutdownTomcat();
    }

    public boolean isServerLifecycleTask(List<String> tasks) {
        // Only checks membership, so an empty list gives false.
        return tasks.contains("start") || tasks.contains("restart") || tasks.contains("stop");
    }

    public boolean createDatabaseAndRestart() {
        showFirstRunWarning();
        if (!checkTomcatVersion()) {
            return false;
        } else {
            progressReporter.writeInfo("Creating database " + project.getMainDbProperties().getUrl()
                    + " and restarting the application server");
            shutdownTomcat();
            if (isTomcatInstalled()) {
                // The database task runs first, before any Tomcat setup and the deploy.
                gradleRunner.runTasksInProject(true, "createDb", "deploy", "start");
            } else {
                gradleRunner.runTasksInProject(true, "createDb", "setupTomcat", "deploy", "start");
            }

            return true;
        }
    }

    public boolean updateDatabaseAndRestart() {
        showFirstRunWarning();
        if (!checkTomcatVersion()) {
            return false;
        } else {
            progressReporter.writeInfo("Updating database " + project.getMainDbProperties().getUrl()
                    + " and restarting the application server");
            shutdownTomcat();
            if (isTomcatInstalled()) {
                gradleRunner.runTasksInProject(true, "updateDb", "deploy", "start");
            } else {
                gradleRunner.runTasksInProject(true, "updateDb", "setupTomcat", "deploy", "start");
            }

            return true;
        }
    }

    private boolean isTomcatInstalled() {
        String path = project.getTomcatPath();
        // An unknown path counts as not installed, so callers prepend 'setupTomcat'; otherwise the
        // presence of the bin folder decides.
        if ("<unknown>".equals(path)) {
            logger.warn("Unable to determine whether Tomcat is installed or not, assume it is not");
            return false;
        } else {
            return Files.exists(Paths.get(path, "bin"));
        }
    }

    private boolean shutdownTomcat() {
        logger.debug("Shutting down Tomcat");
        // A non-numeric port throws NumberFormatException, which the IOException handler below
        // does not catch.
        int port = Integer.parseInt(project.getTomcatShutdownPort());

        try {
            // When nothing listens on the port, the connection attempt throws an IOException, and
            // the method returns false.
            Socket socket = new Socket("localhost", port);
            Throwable socketError = null;

            boolean sent;
            try {
                OutputStream stream = socket.getOutputStream();
                Throwable streamError = null;

                try {
                    OutputStreamWriter writer = new OutputStreamWriter(stream);
                    Throwable writerError = null;

                    try {
                        // The writer uses the platform default charset, and the text is flushed
                        // when the writer is closed below.
                        writer.write("SHUTDOWN");
                        logger.debug("SHUTDOWN sent to localhost: {}", Integer.valueOf(port));
                        sent = true;
                    } catch (Throwable t) {
                        writerError = t;
                        throw t;
                    } finally {
                        // Resources close in reverse order: writer, then stream, then socket. When
                        // an earlier error exists, a failing close is attached to it as
                        // suppressed; otherwise the close failure itself propagates and ends in
                        // the false branch.
                        if (writer != null) {
                            if (writerError != null) {
                                try {
                                    writer.close();
                                } catch (Throwable closeError) {
                                    writerError.addSuppressed(closeError);
                                }
                            } else {
                                writer.close();
                            }
                        }

                    }
                } catch (Throwable t) {
                    streamError = t;
                    throw t;
                } finally {
                    if (stream != null) {
                        if (streamError != null) {
                            try {
                                stream.close();
                            } catch (Throwable closeError) {
                                streamError.addSuppressed(closeError);
                            }
                        } else {
                            stream.close();
                        }
                    }

                }
            } catch (Throwable t) {
                socketError = t;
                throw t;
            } finally {
                if (socket != null) {
                    if (socketError != null) {
                        try {
                            socket.close();
                        } catch (Throwable closeError) {
                            socketError.addSuppressed(closeError);
                        }
                    } else {
                        socket.close();
                    }
                }

            }

            // Reached only after the write succeeded, so this is always true here.
            return sent;
        } catch (IOException e) {
            logger.debug("Unable to shutdown Tomcat: {}", e.toString());
            return false;
        }
    }

    public void installAppComponent() {
        progressReporter.writeInfo("Installing app component into local Maven repository");
        if (SystemUtils.IS_OS_WINDOWS) {
            // The flag is set before the run starts so that the wrapper's completion event can
            // pick up the rest of the chain; other systems run 'install' directly.
            wrapperPending = true;
            progressReporter.writeInfo("Creating Gradle wrapper in the project folder");
            gradleRunner.runTasksInProject(true, "wrapper");
        } else {
            gradleRunner.runTasksInProject(true, "install");
        }
    }

    // After the wrapper is created on Windows, stop the Gradle daemon and run 'install'
    @Subscribe
    public void onBuildFinished(GradleTaskEvent event) {
        // Only a successful run of the lone task 'wrapper' continues the chain. A failed run
        // leaves the flag set, so a later successful wrapper-only run, such as
        // updateGradleWrapper, triggers it instead.
        if (wrapperPending && !event.isFailed() && event.getTasks().length == 1 && "wrapper".equals(event.getTasks()[0])) {
            wrapperPending = false;

            try {
                this.progressReporter.writeInfo("Stopping Gradle daemon");
                // Runs gradlew.bat --stop in the project folder and copies its combined output to
                // the progress sink.
                Process process = (new ProcessBuilder(Arrays.asList(new String[]{"cmd.exe", "/c", "gradlew.bat", "--stop"}))).redirectErrorStream(true).directory(new File(this.project.getPath())).start();
                byte[] out = ByteStreams.toByteArray(process.getInputStream());
                this.progressReporter.writeInfo(new String(out));
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                // A failure to stop the daemon is posted as an ErrorEvent, and 'install' still
                // runs afterwards.
                eventBus.post(new ErrorEvent(this, e, false, true, false));
            }

            this.progressReporter.writeInfo("Running 'install' task");
            this.gradleRunner.runTasksInProject(true, "install");
        }

    }
}
