/*
 * Runs Gradle tasks and application-server actions for one project, writing a title and the task
 * names to the progress log before handing the names to GradleRunner. Most actions first show a
 * one-time first-run notice. The deploy and restart actions check the Tomcat version and add
 * setupTomcat when Tomcat's bin folder is missing. The restart actions also delay Gradle until a
 * SHUTDOWN request has been sent and the server is reported stopped, or six seconds pass. The
 * instance registers on the event bus when built, which lets installAppComponent and
 * onTaskFinished chain a wrapper run, a daemon stop and an install through the volatile installing
 * flag.
 */
package com.telsaria.studio.backend.project;

import com.google.common.base.Joiner;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.common.MessageBundle;
import com.telsaria.studio.common.ProgressLog;
import com.telsaria.studio.common.UserSettings;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.Notification;
import com.telsaria.studio.common.event.NotificationType;
import com.telsaria.studio.common.event.TaskFinishedEvent;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectTasks {

    private Project project;
    private ProgressLog output;
    private GradleRunner gradleRunner;
    private UserSettings settings;
    private EventBus eventBus;
    private MessageBundle messages;
    private TomcatStatus tomcatStatus;

    /**
     * Set by installAppComponent, then read and cleared by onTaskFinished on whatever thread the
     * event bus delivers on; volatile makes the write visible there.
     */
    private volatile boolean installing;

    private Logger log = LoggerFactory.getLogger(getClass());

    public ProjectTasks(Project project, ProgressLog output, GradleRunner gradleRunner,
                        UserSettings settings, EventBus eventBus, MessageBundle messages,
                        TomcatStatus tomcatStatus) {
        this.project = project;
        this.output = output;
        this.gradleRunner = gradleRunner;
        this.settings = settings;
        this.eventBus = eventBus;
        this.messages = messages;
        this.tomcatStatus = tomcatStatus;
        // Registering here means the instance receives TaskFinishedEvents as soon as it exists,
        // until unregister runs.
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    /**
     * Posts the notice only while the settings still mark a first run, then clears that mark, so
     * later actions skip it.
     */
    private void showFirstRunMessage() {
        if (settings.isFirstRun()) {
            eventBus.post(new Notification(messages.getMessage("ProjectControl.firstRunCaption"),
                    messages.getMessage("ProjectControl.firstRunMsg"), NotificationType.WARNING));
            settings.setFirstRun(false);
        }
    }

    // returns true if the version is fine
    private boolean checkTomcatVersion() {
        // Every case where the version cannot be found counts as acceptable: blank or "<unknown>"
        // path, a group needing no check, a missing script, an invalid path, a non-zero exit,
        // output without a version, or an I/O or interrupt failure. Only a found major version
        // below 8 warns and returns false.
        String tomcatPath = project.getTomcatPath();
        if (StringUtils.isBlank(tomcatPath) || "<unknown>".equals(tomcatPath) || !ProjectUtils.needsTomcatVersionCheck(project.getBaseProjectsGroup())) {
            return true;
        }
        String script = SystemUtils.IS_OS_WINDOWS ? "version.bat" : "version.sh";
        try {
            // Paths.get can throw InvalidPathException for a malformed path string, so the first
            // use of tomcatPath is guarded; later uses of the same string then succeed.
            if (!Files.exists(Paths.get(tomcatPath, "bin", script))) {
                return true;
            }
        } catch (InvalidPathException e) {
            log.warn("Invalid tomcat path: " + tomcatPath);
            return true;
        }
        Path binPath = Paths.get(tomcatPath, "bin");
        List<String> commands = new ArrayList<>();
        // The script is run by name inside bin, through cmd /c on Windows and sh elsewhere, so it
        // does not need to be executable.
        if (SystemUtils.IS_OS_WINDOWS) {
            commands.add("cmd");
            commands.add("/c");
        } else {
            commands.add("sh");
        }
        commands.add(script);
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(commands)
                    .directory(binPath.toFile())
                    .redirectErrorStream(true);
            Process process = processBuilder.start();
            // The whole output, with stderr merged in, is read before waitFor, so the child cannot
            // block on a full output pipe.
            byte[] output = ByteStreams.toByteArray(process.getInputStream());
            int r = process.waitFor();
            if (r != 0)
                return true;
            String str = new String(output);
            Pattern pattern = Pattern.compile("(?i)server\\s+?number:\\s*?(\\d+?)\\.\\d+?");
            Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                Integer ver = Ints.tryParse(matcher.group(1));
                if (ver < 8) {
                    eventBus.post(new Notification(messages.getMessage("ProjectControl.outdatedTomcatCaption"),
                            messages.getMessage("ProjectControl.outdatedTomcatMsg", tomcatPath), NotificationType.WARNING));
                    return false;
                }
            }
        } catch (IOException e) {
            log.warn("Unable to identify Tomcat version");
            return true;
        } catch (InterruptedException e) {
            log.warn("Unable to identify Tomcat version");
            Thread.currentThread().interrupt();
            return true;
        }
        return true;
    }

    public void createIdeaFiles() {
        showFirstRunMessage();
        runTasks("Creating/updating IDEA project files",
                Collections.singletonList("idea"));
    }

    public void createEclipseFiles() {
        showFirstRunMessage();
        runTasks("Creating/updating Eclipse project files",
                Collections.singletonList("eclipse"));
    }

    public void createGradleWrapper() {
        showFirstRunMessage();
        runTasks("Creating/updating Gradle wrapper",
                Collections.singletonList("wrapper"));
    }

    public void recreateIdeaFiles() {
        showFirstRunMessage();
        runTasks("Removing and creating IDEA project files",
                Arrays.asList("cleanIdea", "cleanIdeaWorkspace", "idea"));
    }

    public void recreateEclipseFiles() {
        showFirstRunMessage();
        runTasks("Removing and creating Eclipse project files",
                Arrays.asList("cleanEclipse", "eclipse"));
    }

    public void removeIdeaFiles() {
        showFirstRunMessage();
        runTasks("Removing IDEA project files",
                Arrays.asList("cleanIdea", "cleanIdeaWorkspace"));
    }

    public void removeEclipseFiles() {
        showFirstRunMessage();
        runTasks("Removing Eclipse project files",
                Collections.singletonList("cleanEclipse"));
    }

    public void createDatabase() {
        showFirstRunMessage();
        runTasks("Creating database " + project.getMainDbProperties().getUrl(),
                Collections.singletonList("createDb"));
    }

    public void updateDatabase(boolean runCommandLine) {
        showFirstRunMessage();
        // Unlike runTasks, this passes the caller's runCommandLine flag to GradleRunner instead of
        // true, and writes the command text itself.
        output.append("Updating database " + project.getMainDbProperties().getUrl()
                + "\nExecuting > gradle updateDb");
        gradleRunner.run(runCommandLine, "updateDb");
    }

    public void buildProject() {
        showFirstRunMessage();
        runTasks("Building the project",
                Collections.singletonList("assemble"));
    }

    public void cleanProject() {
        showFirstRunMessage();
        runTasks("Cleaning the project",
                Collections.singletonList("clean"));
    }

    public void cleanBuildAndUpdateIde() {
        showFirstRunMessage();
        List<String> tasks = new ArrayList<>();
        tasks.add("clean");
        tasks.add("assemble");
        // IDE tasks are added only for IDEs the project uses whose files already exist (<name>.ipr
        // for IDEA, .project for Eclipse), so existing IDE files are refreshed but none are
        // created.
        if (project.isIdeIdea() && Files.exists(Paths.get(project.getPath(), project.getName() + ".ipr")))
            tasks.add("idea");
        if (project.isIdeEclipse() && Files.exists(Paths.get(project.getPath(), ".project")))
            tasks.add("eclipse");
        runTasks("Cleaning, building and creating/updating IDE project files", tasks);
    }

    // returns true if deployment was initiated, false if deployment was cancelled
    public boolean deployProject() {
        showFirstRunMessage();
        // Returns false only when the version check fails; otherwise setupTomcat comes before
        // deploy whenever Tomcat's bin folder is missing.
        if (!checkTomcatVersion())
            return false;
        List<String> tasks = new ArrayList<>();
        if (!isTomcatInstalled()) {
            tasks.add("setupTomcat");
        }
        tasks.add("deploy");
        runTasks("Deploying the project", tasks);
        return true;
    }

    public void undeployProject() {
        showFirstRunMessage();
        runTasks("Undeploying the project",
                Collections.singletonList("undeploy"));
    }

    public void hotDeployConf() {
        showFirstRunMessage();
        runTasks("Hot deploying conf files",
                Collections.singletonList("deployConf"));
    }

    public void deployToCloud() {
        runTasks("Deploying the project to cloud",
                Collections.singletonList("jelasticDeployWar"));
    }

    public void deployWebStart() {
        showFirstRunMessage();
        runTasks("Deploying desktop WebStart",
                Collections.singletonList("deployWebStart"));
    }

    // returns true if restart was initiated, false if restart was cancelled
    public boolean restartServer() {
        showFirstRunMessage();
        if (!checkTomcatVersion())
            return false;
        List<String> tasks = new ArrayList<>();
        if (!isTomcatInstalled()) {
            tasks.add("setupTomcat");
        }
        tasks.add("deploy");
        tasks.add("start");
        // True makes the Gradle run wait for the server stop first.
        runTasksAfterServerStop("Restarting the application server", true, tasks);
        return true;
    }

    /**
     * The result tells only whether SHUTDOWN was sent, not whether the server stopped; no Gradle
     * task runs.
     */
    public boolean stopServer() {
        output.append("Stopping the application server");
        return shutdownTomcat();
    }

    public boolean hasServerCommand(List<String> tasks) {
        // Compares whole entries, so only exact "start", "restart" or "stop" task names count.
        return tasks.contains("start") || tasks.contains("restart") || tasks.contains("stop");
    }

    public boolean createDatabaseAndRestart() {
        showFirstRunMessage();
        if (!checkTomcatVersion())
            return false;
        List<String> tasks = new ArrayList<>();
        // The resulting order is createDb, then setupTomcat if needed, deploy and start, all after
        // the server stop wait.
        tasks.add("createDb");
        if (!isTomcatInstalled()) {
            tasks.add("setupTomcat");
        }
        tasks.add("deploy");
        tasks.add("start");
        runTasksAfterServerStop("Creating database " + project.getMainDbProperties().getUrl()
                + " and restarting the application server", true, tasks);
        return true;
    }

    // returns true if update was initiated, false if update was cancelled
    public boolean updateDatabaseAndRestart() {
        showFirstRunMessage();
        if (!checkTomcatVersion())
            return false;
        List<String> tasks = new ArrayList<>();
        tasks.add("updateDb");
        if (!isTomcatInstalled()) {
            tasks.add("setupTomcat");
        }
        tasks.add("deploy");
        tasks.add("start");
        runTasksAfterServerStop("Updating database " + project.getMainDbProperties().getUrl()
                + " and restarting the application server", true, tasks);
        return true;
    }

    private void runTasks(String title, List<String> tasks) {
        runTasksAfterServerStop(title, false, tasks);
    }

    /**
     * An empty task list is rejected. With stopServer the call returns at once and Gradle runs
     * later on the thread that completes the stop wait; the lambda ignores both result and
     * exception, so Gradle runs even if the wait failed.
     */
    private void runTasksAfterServerStop(String title, boolean stopServer, List<String> tasks) {
        if (tasks.isEmpty()) {
            throw new IllegalStateException("Tasks is empty");
        }
        output.append(title + "\nExecuting > gradle " + Joiner.on(" ").join(tasks));
        if (stopServer) {
            waitForServerStop().whenComplete((r, e) ->
                    gradleRunner.run(true, tasks.toArray(new String[tasks.size()])));
        } else {
            gradleRunner.run(true, tasks.toArray(new String[tasks.size()]));
        }
    }

    private boolean isTomcatInstalled() {
        String tomcatPath = project.getTomcatPath();
        // "<unknown>" counts as not installed, which makes callers add setupTomcat; otherwise the
        // check is whether tomcatPath/bin exists.
        if ("<unknown>".equals(tomcatPath)) {
            log.warn("Unable to determine whether Tomcat is installed or not, assume it is not");
            return false;
        }
        return Files.exists(Paths.get(tomcatPath, "bin"));
    }

    private CompletableFuture waitForServerStop() {
        // Sends SHUTDOWN once, then checks the status up to six times, one second apart, returning
        // as soon as it is not TRUE; a null status counts as stopped. After about six seconds it
        // completes normally anyway.
        return CompletableFuture.runAsync(() -> {
            int count = 0;
            shutdownTomcat();
            while (count < 6) {
                if (!Boolean.TRUE.equals(tomcatStatus.isRunning()))
                    return;
                count++;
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
        // The configured port must be an integer string; a parse failure throws
        // NumberFormatException, which the IOException handler below does not catch.
        final int tomcatShutdownPort = Integer.parseInt(project.getTomcatShutdownPort());
        try {
            // Connects to localhost on that port and writes SHUTDOWN; closing the writer flushes
            // it. A refused connection or write error is logged and gives false.
            try (Socket sock = new Socket("localhost", tomcatShutdownPort)) {
                try (OutputStream outputStream = sock.getOutputStream()) {
                    try (OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
                        writer.write("SHUTDOWN");
                        log.debug("SHUTDOWN sent to localhost: {}", tomcatShutdownPort);
                    }
                }
            }

            return true;
        } catch (IOException e) {
            log.debug("Unable to shutdown Tomcat: {}", e.toString());
            return false;
        }
    }

    public void installAppComponent() {
        output.append("Installing app component into local Maven repository");

        // The flag is set before the wrapper run starts, so onTaskFinished can recognise that
        // run's finish and go on to the daemon stop and install.
        installing = true;
        runTasks("Creating Gradle wrapper in the project folder",
                Collections.singletonList("wrapper"));
    }

    @Subscribe
    public void onTaskFinished(TaskFinishedEvent event) {
        // Reacts only to a successful run consisting of just "wrapper" while installing. A failed
        // wrapper run clears the flag without installing; any other finished task is ignored.
        if (installing) {
            if (event.getTasks().length == 1 && "wrapper".equals(event.getTasks()[0])) {
                installing = false;
                if (event.isFailed()) {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }

        try {
            // Stops the Gradle daemon with the project's own wrapper, run from the project folder,
            // and copies its merged output to the progress log after reading it in full.
            output.append("Stopping Gradle daemon");

            List<String> commands;
            if (SystemUtils.IS_OS_WINDOWS) {
                commands = Arrays.asList("cmd.exe", "/c", "gradlew.bat", "--stop");
            } else {
                commands = Arrays.asList("./gradlew", "--stop");
            }

            ProcessBuilder processBuilder = new ProcessBuilder(commands)
                    .redirectErrorStream(true)
                    .directory(new File(project.getPath()));
            Process process = processBuilder.start();
            byte[] output = ByteStreams.toByteArray(process.getInputStream());
            this.output.append(new String(output));
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            // A failure here is reported as an ErrorEvent but does not prevent the install task
            // below from running.
            eventBus.post(new ErrorEvent(this, e, false, true, false));
        }

        runTasks("Running 'install' task", Collections.singletonList("install"));
    }
}
