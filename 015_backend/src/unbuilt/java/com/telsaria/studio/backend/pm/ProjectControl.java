/*
 * Runs a project's Gradle build and local Tomcat from the IDE, one instance per project. Each
 * action becomes a list of Gradle task names that goes to GradleRunner as one space-joined string.
 * Any list containing createDb, updateDb or deploy is split: the tasks before the first of these
 * run first, and the rest start only from that run's success callback. Deploying first checks the
 * Tomcat version, and stopping sends a shutdown message to Tomcat's shutdown port. Two volatile
 * flags record an install in progress and a starting server.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.backend.GradleRunner.OnTaskSuccessCallback;
import com.telsaria.studio.backend.dbdrivers.DbDriversManager;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.CommonBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.task.TaskCallback;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectControl implements ProjectComponent {

    private static final Logger log = Logger.getInstance(ProjectControl.class);

    /**
     * Any of these task names in a command sends it through runTasksWithTomcatLibsUpdate, which
     * splits the list at the first match.
     */
    private static final Set<String> COMMANDS_NEEDING_PROPRIETARY_LIBS =
            ImmutableSet.of("createDb", "updateDb", "deploy");

    private static final String COMMAND_DELIMITER = " ";

    private final Pattern TOMCAT_VERSION_PATTERN =
            Pattern.compile("(?i)server\\s+?number:\\s*?(\\d+?)\\.\\d+?");

    private StudioProject studioProject;
    private RunningProjectWatcher runningProjectWatcher;

    Project project;
    GradleRunner gradleRunner;
    DbDriversManager dbDriversManager;

    /**
     * Set in installAppComponent and cleared later on the UI thread, so isInstallingAppComponent
     * can stay true briefly after the Gradle run ends.
     */
    private volatile boolean installingAppComponent;
    private volatile boolean tomcatIsStarting;

    public ProjectControl(Project project) {
        this.studioProject = StudioProject.getInstance(project);
        this.project = project;
        this.runningProjectWatcher = RunningProjectWatcher.getInstance(project);
        this.gradleRunner = GradleRunner.getInstance(project);
        this.dbDriversManager = DbDriversManager.getInstance();
        this.tomcatIsStarting = false;
    }

    public static ProjectControl getInstance(Project project) {
        return project.getComponent(ProjectControl.class);
    }

    @Deprecated
    public void createAllDatabase(@Nullable TaskCallback callback) {
        // Uses every creatable store of the project and the same filtering as createDatabases.
        createDatabases(callback, RdbmsStore.getAllCreatableRdbms(studioProject));
    }

    public void createDatabases(@Nullable TaskCallback callback, List<RdbmsStore> dbStores) {
        // Stores whose DDL type is not creatable are dropped. If none remain, the joined command
        // string is empty.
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

    public void deployProject(@Nullable TaskCallback callback) {
        // A false result means an outdated Tomcat was found and a notification was shown, so
        // nothing is run.
        if (!checkTomcatVersion()) {
            return;
        }
        if (isTomcatInstalled()) {
            runGradleTask(callback, "deploy");
        } else {
            // Without a bin folder, setupTomcat runs first. Since deploy is a split task,
            // setupTomcat runs alone and deploy starts only after it succeeds.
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

    public boolean stopProject() {
        return sendShutdownToTomcat();
    }

    public void installAppComponent() {
        // Ignores repeat calls while an install is running. The flag is cleared on both the
        // success and the exceptional path.
        if (installingAppComponent) {
            return;
        }
        installingAppComponent = true;
        gradleRunner.runGradleTaskFuture("install")
                .thenAccept(v -> scheduleComponentInstallingEnd())
                .exceptionally(e -> {
                    scheduleComponentInstallingEnd();
                    return null;
                });
    }

    private void scheduleComponentInstallingEnd() {
        // The reset is queued to the UI thread instead of being done on the future's completing
        // thread.
        ApplicationManager.getApplication().invokeLater(() -> installingAppComponent = false);
    }

    public boolean isRunning() {
        // A null value from the watcher means the state is unknown, so a direct check with
        // isNowRunning decides.
        Boolean running = runningProjectWatcher.isRunning();
        return running == null ? runningProjectWatcher.isNowRunning() : running;
    }

    public boolean isRunningOrStarting() {
        return tomcatIsStarting || isRunning();
    }

    public void buildUberJar() {
        // The cast makes the lambda a TaskCallback. The notification appears only on success.
        runGradleTask((OnTaskSuccessCallback) () -> CubaNotificationsManager.showNotification(MainResourceBundle.message("SuccessfulMsg.uberJarBuild")),
                "buildUberJar");
    }

    public void buildWar() {
        runGradleTask((OnTaskSuccessCallback) () -> CubaNotificationsManager.showNotification(MainResourceBundle.message("SuccessfulMsg.warBuild")),
                "buildWar");
    }

    /**
     * Returns false only when a version could be parsed and its major number is below 8. An
     * unknown path, a missing script, a failed run or unreadable output all return true, so
     * deploying goes on.
     */
    private boolean checkTomcatVersion() {
        String tomcatPath = studioProject.getTomcatPath();

        // "<unknown>" is treated like a blank path, and no check is made.
        if (!StringUtils.isBlank(tomcatPath) && !"<unknown>".equals(tomcatPath)) {
            String checkerScriptFileName = SystemUtils.IS_OS_WINDOWS ? "version.bat" : "version.sh";

            try {
                // Paths.get throws InvalidPathException for strings the file system cannot parse
                // as a path.
                if (!Files.exists(Paths.get(tomcatPath, "bin", checkerScriptFileName))) {
                    return true;
                }
            } catch (InvalidPathException e) {
                log.warn("Invalid tomcat path: " + tomcatPath);
                return true;
            }

            Path binFolder = Paths.get(tomcatPath, "bin");

            List<String> args = new ArrayList<>();
            // The script is run through cmd /c or sh with bin as the working directory, so the
            // script name needs no path.
            if (SystemUtils.IS_OS_WINDOWS) {
                args.add("cmd");
                args.add("/c");
            } else {
                args.add("sh");
            }

            args.add(checkerScriptFileName);

            try {
                Process tomcatVersionChecker = new ProcessBuilder(args)
                        .directory(binFolder.toFile())
                        .redirectErrorStream(true)
                        .start();
                //noinspection UnstableApiUsage
                byte[] outputBytes = ByteStreams.toByteArray(tomcatVersionChecker.getInputStream());
                // All output is read before waitFor so the child cannot block on a full output
                // pipe.
                int returnCode = tomcatVersionChecker.waitFor();

                if (returnCode != 0)
                    return true;

                // Decoded with the platform default charset.
                String output = new String(outputBytes);
                Matcher matcher = TOMCAT_VERSION_PATTERN.matcher(output);
                if (!matcher.find()) {
                    return true;
                }

                //noinspection UnstableApiUsage
                Integer majorVersion = Ints.tryParse(matcher.group(1));
                if (majorVersion != null && majorVersion < 8) {
                    CubaNotificationsManager.showNotification(MainResourceBundle.message("ProjectControl.outdatedTomcatCaption"),
                            MainResourceBundle.message("ProjectControl.outdatedTomcatMsg", studioProject.getTomcatPath()), project);
                    return false;
                }

            } catch (IOException e) {
                log.warn("Unable to identify Tomcat version");
            } catch (InterruptedException e) {
                log.warn("Unable to identify Tomcat version");
                // Restores the interrupt status cleared by the InterruptedException.
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    public boolean isTomcatInstalled() {
        String tomcatPath = studioProject.getTomcatPath();

        // A blank but non-null path is not caught here and resolves to a relative "bin" folder.
        if (tomcatPath == null || "<unknown>".equals(tomcatPath)) {
            log.warn("Unable to determine whether Tomcat is installed or not, assume it is not");
            return false;
        } else {
            // Only the presence of the bin folder counts as installed.
            return Files.exists(Paths.get(tomcatPath, "bin"));
        }
    }

    private boolean sendShutdownToTomcat() {
        log.debug("Shutting down Tomcat");
        //noinspection UnstableApiUsage
        Integer shutdownPort = Ints.tryParse(studioProject.getTomcatShutdownPort());

        if (shutdownPort == null) {
            log.debug("Invalid port format");
            return false;
        }

        // Closing the writer in try-with-resources flushes "SHUTDOWN" to the port. A true result
        // means only that the write succeeded, not that Tomcat stopped.
        try (Socket shutdownSocket = new Socket("localhost", shutdownPort);
             OutputStream shutdownSocketOs = shutdownSocket.getOutputStream();
             OutputStreamWriter shutdownMessageWriter = new OutputStreamWriter(shutdownSocketOs)) {
            shutdownMessageWriter.write("SHUTDOWN");
            log.debug("SHUTDOWN sent to localhost: ", shutdownPort);
        } catch (IOException e) {
            log.debug("Unable to shutdown Tomcat: ", e.toString());
            return false;
        }

        return true;
    }

    public void runGradleTask(String... command) {
        runGradleTask(null, command);
    }

    public void runGradleTask(@Nullable TaskCallback callback, String... command) {
        // Only lists with a split task take the two-step path. All other lists run as a single
        // space-joined Gradle invocation.
        if (StreamEx.of(command).anyMatch(COMMANDS_NEEDING_PROPRIETARY_LIBS::contains)) {
            runTasksWithTomcatLibsUpdate(callback, command);
        } else {
            gradleRunner.runGradleTask(StreamEx.of(command).joining(COMMAND_DELIMITER), callback);
        }
    }

    public boolean isInstallingAppComponent() {
        return installingAppComponent;
    }

    /**
     * Splits at the first split task. ["clean","createDb","deploy"] runs "clean", then "createDb
     * deploy". ["deploy"] gives an empty first string and "deploy" as the second.
     */
    private void runTasksWithTomcatLibsUpdate(@Nullable TaskCallback callback, @NotNull String... command) {
        StringJoiner taskBeforeLibUpdate = new StringJoiner(COMMAND_DELIMITER);
        int i = 0;
        for (String task : command) {
            if (COMMANDS_NEEDING_PROPRIETARY_LIBS.contains(task)) {
                break;
            }
            taskBeforeLibUpdate.add(task);
            i++;
        }
        String beforeLibUpdate = taskBeforeLibUpdate.toString();
        String afterLibUpdate = null;
        // When no split task is present, afterLibUpdate stays null and the whole list runs in the
        // first step.
        if (i < command.length) {
            afterLibUpdate = StreamEx.of(command, i, command.length)
                    .joining(COMMAND_DELIMITER);
        }
        // A final copy is needed because afterLibUpdate is reassigned and the anonymous class can
        // capture only final variables.
        final String remainingTasks = afterLibUpdate;
        gradleRunner.runGradleTask(beforeLibUpdate,
                     new TaskCallback() {
                         final String tasks = remainingTasks;

                         @Override
                         public void onSuccess() {
                             if (tasks != null) {
                                 // The caller's callback goes to the second run, so it reports the
                                 // outcome of the whole sequence.
                                 gradleRunner.runGradleTask(tasks, callback);
                             } else if (callback != null) {
                                 callback.onSuccess();
                             }
                         }

                         @Override
                         public void onFailure() {
                             // A failed first step never starts the remaining tasks.
                             if (callback != null) {
                                 callback.onFailure();
                             }
                         }
                     });
    }

    /**
     * Runs the stop in a modal, cancellable progress dialog and blocks until it ends. It returns
     * true if the server was not running or stopped in time, and false on failure or cancel.
     */
    public boolean tryShutdownWithProgress() {
        try {
            //noinspection UnstableApiUsage
            boolean shutdown = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
                if (!isRunning()) {
                    return true;
                }

                boolean shutdownCommandResult = sendShutdownToTomcat();
                if (!shutdownCommandResult) {
                    return false;
                }

                try {
                    // Polls up to ten times at one-second intervals, giving the server about ten
                    // seconds to exit.
                    for (int i = 0; i < 10; i++) {
                        Thread.sleep(1000);
                        // Throws ProcessCanceledException when the user cancels. This is caught
                        // below and returns false without the error dialog.
                        ProgressManager.checkCanceled();
                        if (!isRunning()) {
                            return true;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends polling early, and the final isRunning check still decides
                    // the result.
                    log.debug(e);
                }
                return !isRunning();
            }, "Shutdown Running Server", true, project);
            if (!shutdown) {
                // Shown only on a real failure, such as an unsent shutdown or a server still
                // running after the wait.
                Messages.showErrorDialog("Unable to shutdown running server. Try to shutdown with your system Task Manager.", CommonBundle.getErrorTitle());
            }
            return shutdown;
        } catch (ProcessCanceledException e) {
            return false;
        }

    }
}
