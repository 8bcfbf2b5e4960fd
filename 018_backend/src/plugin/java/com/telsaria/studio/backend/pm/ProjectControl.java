/*
 * Turns project actions into Gradle task names and hands them to the GradleRunner, either as one
 * space-joined command or, when the list contains "deploy", as two runs with proprietary JDBC
 * drivers copied into Tomcat in between. Deploy and restart actions first run the Tomcat version
 * script and stop if it reports a major version below 8. Restart-style actions send SHUTDOWN to
 * the configured shutdown port, poll the running watcher for a few seconds on a background thread,
 * then run deploy and start with the shared afterTomcatStartTask callback. installAppComponent
 * chains wrapper, a Gradle daemon stop and install, guarded by a volatile flag.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.intellij.CommonBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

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
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectControl implements ProjectComponent {
    private static final Logger log = Logger.getInstance(ProjectControl.class);

    private static final String DEPLOY_COMMAND = "deploy";
    private static final String COMMAND_DELIMITER = " ";

    private StudioProject studioProject;
    Project project;
    private RunningProjectWatcher runningProjectWatcher;
    GradleRunner gradleRunner;

    /**
     * Guards installAppComponent against re-entry; it is set on the calling thread and cleared
     * later on the application's UI queue once the install chain has ended.
     */
    private volatile boolean installingAppComponent;
    // Set while a restart is in progress, reset by afterTomcatStartTask
    private volatile boolean tomcatIsStarting;
    /**
     * Created once in the constructor and passed to every restart-style Gradle run; its lambda
     * only clears tomcatIsStarting.
     */
    private TaskCallback afterTomcatStartTask;

    public ProjectControl(StudioProject studioProject, Project project, RunningProjectWatcher runningProjectWatcher,
                          GradleRunner gradleRunner) {
        this.studioProject = studioProject;
        this.project = project;
        this.runningProjectWatcher = runningProjectWatcher;
        this.gradleRunner = gradleRunner;

        tomcatIsStarting = false;
        afterTomcatStartTask = (GradleRunner.SuccessIndependentCallback) () -> tomcatIsStarting = false;
    }

    public static ProjectControl getInstance(Project project) {
        return project.getComponent(ProjectControl.class);
    }

    public void createGradleWrapper() {
        runGradleTask("wrapper");
    }

    public void createDatabase() {
        createDatabase(null);
    }

    public void createDatabase(@Nullable TaskCallback callback) {
        runGradleTask(callback, "createDb");
    }

    public void updateDatabase() {
        updateDatabase(null);
    }

    public void updateDatabase(@Nullable TaskCallback callback) {
        runGradleTask(callback, "updateDb");
    }

    /**
     * Only stores whose DDL type is creatable contribute a task name, and all the names go into a
     * single Gradle invocation, so one callback covers every store.
     */
    public void createDatabases(@Nullable TaskCallback callback, List<RdbmsStore> dbStores) {
        runGradleTask(callback, StreamEx.of(dbStores)
                .filter(rs -> rs.getGenerateDdlType().isCreatable())
                .map(RdbmsStore::getCreateDbTaskName).toArray(String.class));
    }

    public void updateDatabases(@Nullable TaskCallback callback, Collection<RdbmsStore> dbStores) {
        runGradleTask(callback, StreamEx.of(dbStores)
                .filter(rs -> rs.getGenerateDdlType().isUpdatable())
                .map(RdbmsStore::getUpdateDbTaskName).toArray(String.class));
    }

    public void buildProject() {
        runGradleTask("assemble");
    }

    public void cleanProject() {
        runGradleTask("clean");
    }

    public void buildUberJar() {
        runGradleTask((GradleRunner.OnTaskSuccessCallback) () -> CubaNotificationsManager.showNotification(MainResourceBundle.message("SuccessfulMsg.uberJarBuild")),
                "buildUberJar");
    }

    public void buildWar() {
        runGradleTask((GradleRunner.OnTaskSuccessCallback) () -> CubaNotificationsManager.showNotification(MainResourceBundle.message("SuccessfulMsg.warBuild")),
                "buildWar");
    }

    /**
     * Returns after the outdated-Tomcat notification without running anything; setupTomcat is
     * prepended when no Tomcat bin directory exists. Both branches contain "deploy", so
     * runGradleTask routes them through the driver-copy path.
     */
    public void deployProject(@Nullable TaskCallback callback) {
        if (!checkTomcatVersion()) {
            return;
        }

        if (isTomcatInstalled()) {
            runGradleTask(callback, DEPLOY_COMMAND);
        } else {
            runGradleTask(callback, "setupTomcat", "deploy");
        }
    }

    public void undeployProject(@Nullable TaskCallback callback) {
        runGradleTask(callback, "undeploy");
    }

    public void cleanAndUndeployProject(@Nullable TaskCallback callback) {
        runGradleTask(callback, "undeploy", "clean");
    }

    public void hotdeployProject(@Nullable TaskCallback callback) {
        runGradleTask(callback, "deployConf");
    }

    public void restartProject() {
        if (!checkTomcatVersion()) {
            return;
        }

        // Set before the shutdown wait so isRunningOrStarting already reports true while the old
        // server is stopping and the new one is not yet up.
        tomcatIsStarting = true;

        String[] commands;
        if (isTomcatInstalled()) {
            commands = new String[]{DEPLOY_COMMAND, "start"};
        } else {
            commands = new String[]{"setupTomcat", DEPLOY_COMMAND, "start"};
        }

        // whenComplete runs the tasks whether or not the wait completed exceptionally, on the
        // thread that completed the future.
        shutdownTomcatWithWait()
                .whenComplete((v, e) -> runGradleTask(afterTomcatStartTask, commands));
    }

    public boolean stopProject() {
        return shutdownTomcat();
    }

    public void createDatabaseAndRestart() {
        if (!checkTomcatVersion()) {
            return;
        }

        shutdownTomcatWithWait()
                .whenComplete((v, e) -> {
                    if (isTomcatInstalled()) {
                        // For example, the command list createDb deploy start is run as "createDb
                        // deploy", then the drivers are copied, then "start" is run.
                        runGradleTask(afterTomcatStartTask, "createDb", "deploy", "start");
                    } else {
                        runGradleTask(afterTomcatStartTask, "createDb", "setupTomcat", "deploy", "start");
                    }
                });
    }

    public void updateDatabaseAndRestart() {
        if (!checkTomcatVersion()) {
            return;
        }

        shutdownTomcatWithWait()
                .whenComplete((v, e) -> {
                    if (isTomcatInstalled()) {
                        runGradleTask(afterTomcatStartTask, "updateDb", "deploy", "start");
                    } else {
                        runGradleTask(afterTomcatStartTask, "updateDb", "setupTomcat", "deploy", "start");
                    }
                });
    }

    public void installAppComponent() {
        if (installingAppComponent) {
            return;
        }
        // Set before any work is started, so a second call returns at once until
        // scheduleComponentInstallingEnd clears the flag.
        installingAppComponent = true;
        // The wrapper task runs first so that the gradlew script used below exists in the project
        // directory.
        gradleRunner.runGradleTaskFuture("wrapper")
                .thenCompose(v -> {
                    try {
                        List<String> commands;
                        // On Windows the batch script is started through cmd.exe /c; elsewhere
                        // ./gradlew is executed directly from the project directory.
                        if (SystemUtils.IS_OS_WINDOWS) {
                            commands = Arrays.asList("cmd.exe", "/c", "gradlew.bat", "--stop");
                        } else {
                            commands = Arrays.asList("./gradlew", "--stop");
                        }
                        // stop Gradle daemon before running the install task
                        new ProcessBuilder(commands)
                                .redirectErrorStream(true)
                                .directory(new File(studioProject.getPath()))
                                .start()
                                .waitFor();
                    } catch (IOException | InterruptedException e) {
                        // A failed daemon stop is only reported; the chain still goes on to the
                        // install task.
                        new ExceptionEvent(this, e, false, false).post(project);
                    }

                    // thenCompose makes the outer future wait for the install task, so the flag is
                    // not cleared before install finishes.
                    return gradleRunner.runGradleTaskFuture("install");
                })
                .thenAccept(v -> scheduleComponentInstallingEnd())
                .exceptionally(e -> {
                    scheduleComponentInstallingEnd();
                    return null;
                });
    }

    private void scheduleComponentInstallingEnd() {
        ApplicationManager.getApplication().invokeLater(() -> installingAppComponent = false);
    }

    public boolean isRunning() {
        // The watcher's value can be null; the live isNowRunning check is then used instead.
        Boolean running = runningProjectWatcher.isRunning();
        if (running == null) {
            return runningProjectWatcher.isNowRunning();
        }
        return running;
    }

    public boolean isRunningOrStarting() {
        return tomcatIsStarting || isRunning();
    }

    /**
     * Returns false only when the version script succeeds and reports a major version below 8. A
     * blank or "<unknown>" path, a missing script, an invalid path, a non-zero exit, unmatched
     * output or an I/O error all return true, so the action proceeds.
     */
    private boolean checkTomcatVersion() {
        String tomcatPath = studioProject.getTomcatPath();
        if (StringUtils.isBlank(tomcatPath) || "<unknown>".equals(tomcatPath)) {
            return true;
        }

        String script = SystemUtils.IS_OS_WINDOWS ? "version.bat" : "version.sh";
        try {
            Path scriptPath = Paths.get(tomcatPath, "bin", script);
            if (!Files.exists(scriptPath)) {
                return true;
            }
        } catch (InvalidPathException e) {
            log.warn("Invalid tomcat path: " + tomcatPath);
            return true;
        }

        Path workingDirectory = Paths.get(tomcatPath, "bin");

        List<String> commands = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            commands.add("cmd");
            commands.add("/c");
        } else {
            commands.add("sh");
        }
        commands.add(script);

        try {
            Process process = new ProcessBuilder(commands)
                    .directory(workingDirectory.toFile())
                    .redirectErrorStream(true)
                    .start();

            // Output is read to the end before waitFor, so the script cannot block on a full
            // output pipe while this thread waits for it to exit.
            byte[] bytes = ByteStreams.toByteArray(process.getInputStream());
            int errorCode = process.waitFor();
            if (errorCode != 0) {
                return true;
            }

            // Decoded with the platform default charset.
            String str = new String(bytes);

            Pattern pattern = Pattern.compile("(?i)server\\s+?number:\\s*?(\\d+?)\\.\\d+?");
            Matcher matcher = pattern.matcher(str);
            if (!matcher.find()) {
                return true;
            }

            Integer digit = Ints.tryParse(matcher.group(1));
            if (digit != null && digit < 8) {
                String caption = MainResourceBundle.message("ProjectControl.outdatedTomcatCaption");
                String message = MainResourceBundle.message("ProjectControl.outdatedTomcatMsg", studioProject.getTomcatPath());
                CubaNotificationsManager.showNotification(caption, message, project);
                return false;
            }
        } catch (IOException e) {
            log.warn("Unable to identify Tomcat version");
            return true;
        } catch (InterruptedException e) {
            log.warn("Unable to identify Tomcat version");
            // Restores the interrupt status that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            return true;
        }

        return true;
    }

    public boolean isTomcatInstalled() {
        String tomcatPath = studioProject.getTomcatPath();

        // Treating an unknown path as not installed makes deploy and restart prepend setupTomcat.
        if (tomcatPath == null || "<unknown>".equals(tomcatPath)) {
            log.warn("Unable to determine whether Tomcat is installed or not, assume it is not");
            return false;
        }

        // Tomcat counts as installed when a bin directory exists under the configured path.
        return Files.exists(Paths.get(tomcatPath, "bin"));
    }

    /**
     * runAsync without an executor runs on the common ForkJoinPool; the watcher is polled at most
     * six times one second apart, and the future completes whether or not the server has stopped.
     * An interrupt during a sleep is logged and polling continues.
     */
    private CompletableFuture<Void> shutdownTomcatWithWait() {
        return CompletableFuture.runAsync(() -> {
            shutdownTomcat();
            for (int i = 0; i < 6; i++) {
                if (Boolean.TRUE.equals(isRunning())) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        log.warn("Exception during waiting", e);
                    }
                } else {
                    break;
                }
            }
        });
    }

    private boolean shutdownTomcat() {
        log.debug("Shutting down Tomcat");

        // The port is stored as text; a non-numeric value returns false without opening a
        // connection.
        Integer port = Ints.tryParse(studioProject.getTomcatShutdownPort());
        if (port == null) {
            log.debug("Invalid port format");
            return false;
        }
        // Resources close in reverse order, so the writer is closed and flushes the buffered
        // command before the socket closes. A true result only means the command was written, not
        // that Tomcat has stopped.
        try (Socket socket = new Socket("localhost", port);
             OutputStream outputStream = socket.getOutputStream();
             OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
            writer.write("SHUTDOWN");
            log.debug("SHUTDOWN sent to localhost: {}", port);
            return true;
        } catch (IOException e) {
            log.debug("Unable to shutdown Tomcat: {}", e.toString());
            return false;
        }
    }

    private void runGradleTask(String... commands) {
        this.runGradleTask(null, commands);
    }

    /**
     * Any list containing "deploy" is split around it; otherwise all tasks are joined with spaces
     * and run as one command with the caller's callback.
     */
    public void runGradleTask(@Nullable TaskCallback callback, String... commands) {
        if (Arrays.asList(commands).contains(DEPLOY_COMMAND)) {
            runTasksWithTomcatLibsUpdate(callback, commands);
        } else {
            String command = StreamEx.of(commands)
                    .joining(COMMAND_DELIMITER);
            gradleRunner.runGradleTask(command, callback);
        }
    }

    public boolean isInstallingAppComponent() {
        return installingAppComponent;
    }

    // Automatically copy proprietary JDBC drivers to Tomcat after "deploy" task and run all other commands
    private void runTasksWithTomcatLibsUpdate(@Nullable TaskCallback callback, @NotNull String... commands) {
        // Collects tasks up to and including the first "deploy", with i counting them; for
        // setupTomcat deploy start this gives "setupTomcat deploy" and i = 2.
        StringJoiner deployCommands = new StringJoiner(COMMAND_DELIMITER);
        int i = 0;
        for (String command : commands) {
            deployCommands.add(command);
            i++;
            if (command.equals(DEPLOY_COMMAND)) {
                break;
            }
        }

        String arrangedDeployCommands = deployCommands.toString();
        // Slices the array from index i, so in the example above the remainder is "start".
        String arrangedOtherCommands = StreamEx.of(commands, i, commands.length)
                .joining(COMMAND_DELIMITER);

        // Drivers are copied only after the first run succeeds, and the caller's callback receives
        // the outcome of the second run. If the first run fails, the remaining tasks are skipped
        // and only onFailure is forwarded.
        gradleRunner.runGradleTask(arrangedDeployCommands, new TaskCallback() {
            @Override
            public void onSuccess() {
                DbDriversManager.getInstance().copyProprietaryDriversToTomcat(project);
                gradleRunner.runGradleTask(arrangedOtherCommands, callback);
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Runs under a modal, cancellable progress dialog and returns true when the server was not
     * running or stopped within about ten seconds. Cancelling makes checkCanceled throw
     * ProcessCanceledException, which returns false without the error dialog.
     */
    public boolean tryShutdownWithProgress() {
        try {
            //noinspection UnstableApiUsage
            boolean shutdown = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
                if (!isRunning()) {
                    return true;
                }

                // If the shutdown command cannot be sent, no polling is done.
                boolean shutdownCommandResult = shutdownTomcat();
                if (!shutdownCommandResult) {
                    return false;
                }

                try {
                    for (int i = 0; i < 10; i++) {
                        Thread.sleep(1000);
                        ProgressManager.checkCanceled();
                        if (!isRunning()) {
                            return true;
                        }
                    }
                } catch (InterruptedException e) {
                    log.debug(e);
                }
                // Reached after an interrupt or after all ten polls; one last check decides the
                // result.
                return !isRunning();
            }, "Shutdown Running Server", true, project);
            if (!shutdown) {
                Messages.showErrorDialog("Unable to shutdown running server. Try to shutdown with your system Task Manager.", CommonBundle.getErrorTitle());
            }
            return shutdown;
        } catch (ProcessCanceledException e) {
            return false;
        }

    }
}
