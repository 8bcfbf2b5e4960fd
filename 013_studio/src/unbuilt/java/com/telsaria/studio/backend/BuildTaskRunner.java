/*
 * Runs Gradle builds for the open project through the Gradle tooling API. Every build runs on one
 * private single-thread executor, so submitted work runs one piece at a time in submission order.
 * runTasks submits a TaskRunnable, and listTasks and readProperties submit their own jobs.
 * listTasks and readProperties wait for the result, capture standard output in memory and parse it
 * into task names or a property map. All paths go through executeGradle, which connects to the
 * project directory and builds the command-line arguments from config, project settings and the
 * Gradle environment. When standard mode is active the public entry points return at once with
 * nothing done or an empty result.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.gradle.GradleEnvironment;
import com.telsaria.studio.backend.statistics.StatManager;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.LogLevel;
import com.telsaria.studio.common.events.LogMessage;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.model.Project;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildTaskRunner {

    private Project project;
    EventHub eventHub;
    OutputSink outputSink;
    private StudioConfig config;
    /**
     * A single worker thread means a listTasks or readProperties call waits behind any builds
     * already queued.
     */
    private final ExecutorService executor;
    private StatManager statManager;
    private GradleEnvironment gradleEnvironment;
    /**
     * Task names dropped from listTasks results after parsing, compared by exact match.
     */
    private final Set<String> ignoredTasks = Sets.newHashSet(
            "dbScriptsArchive", "sourceJar", "webArchive", "build", "buildDependents", "buildNeeded", "classes",
            "compileGroovy", "compileJava", "processResources", "testClasses", "compileTestGroovy", "compileTestJava",
            "processTestResources", "init", "enhance", "assembleDbScripts", "groovydoc", "javadoc", "components",
            "dependencies", "dependencyInsight", "help", "model", "projects", "properties", "tasks", "cleanIdeaModule",
            "cleanIdeaProject", "ideaModule", "ideaProject", "ideaWorkspace", "bindVaadinThemes", "uploadArchives",
            "cleanIdeaWorkspace", "wrapper"
    );

    Logger log = LoggerFactory.getLogger(getClass());

    public BuildTaskRunner(Project project, EventHub eventHub, OutputSink outputSink, StudioConfig config, StatManager statManager, GradleEnvironment gradleEnvironment) {
        this.project = project;
        this.eventHub = eventHub;
        this.outputSink = outputSink;
        this.config = config;
        this.statManager = statManager;
        this.gradleEnvironment = gradleEnvironment;

        // The thread name is fixed, so thread dumps show it under that name.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("ScriptRunnerExecutor")
                .build());
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void dispose() {
        // Interrupts the running build and discards queued ones; nothing can be submitted after
        // this.
        executor.shutdownNow();
    }

    /**
     * Queues the tasks and, when sync is true, blocks until they finish; a null workDir means the
     * project root. Usage is tracked before submission, but not in standard mode, where the method
     * returns without tracking.
     */
    public void runTasks(boolean sync, Path workDir, final String... tasks) {
        if (config.isStandardModeActive()) {
            return;
        }
        statManager.trackTasks(project, tasks);
        Future<?> future = executor.submit(new TaskRunnable(this, tasks, workDir));
        //If we need to be blocking - wait till task will be finished
        if (sync) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without waiting further; the task may
                // still be running.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // Any failure thrown out of the runnable reaches the caller wrapped in an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Passing null makes executeGradle fall back to the project path.
     */
    public void runTasksInProject(boolean sync, String... tasks) {
        runTasks(sync, null, tasks);
    }

    /**
     * Runs "tasks --all" and parses its standard output into task names, keeping output order. If
     * the Gradle call fails, the error is reported through reportError and whatever output was
     * captured is still parsed, so the result may be empty.
     */
    public Set<String> listTasks() {
        if (config.isStandardModeActive()) {
            return Collections.emptySet();
        }
        // Gradle writes standard output into this buffer, which is read only after the future
        // completes.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Future<?> future = executor.submit(() -> {
            GradleTaskEvent event = new GradleTaskEvent("tasks");
            eventHub.post(event);
            try {
                // Standard output goes to the buffer for parsing; standard error goes to the
                // shared output sink.
                executeGradleInProject(outputStream, outputSink.getOutputStream(), "tasks", "--all");
                eventHub.post(new GradleTaskEvent(event, true, "tasks"));
            } catch (Exception e) {
                eventHub.post(new GradleTaskEvent(event, false, "tasks"));
                reportError(e);
            }
        });
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        String data;
        try {
            // Decoded as UTF-8; the charset name is a literal, so this exception path is not
            // expected in practice.
            data = new String(outputStream.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Empty lines are dropped before pairing, so the lookahead below sees the next non-empty
        // line.
        List<String> strings = Splitter.on("\n").omitEmptyStrings().splitToList(data);

        // A LinkedHashSet keeps first-seen order and drops duplicates, for example the same task
        // name listed by several subprojects.
        Set<String> taskNames = new LinkedHashSet<>();

        int size = strings.size();
        // Each line is paired with the following line, because a group heading is recognised by
        // the dashed underline beneath it.
        for (int i = 0; i < size; i++) {
            String str = strings.get(i);
            String nextStr = null;
            if (i + 1 < size) {
                nextStr = strings.get(i + 1);
            }

            String taskName = parseTaskLine(str, nextStr);
            if (StringUtils.isNotBlank(taskName) && !ignoredTasks.contains(taskName)) {
                taskNames.add(taskName);
            }
        }

        return taskNames;
    }

    /**
     * Returns the task name on one output line, or null for headings, underlines and descriptive
     * text. For example, "compileJava - Compiles main Java source." yields "compileJava", and
     * "Build tasks" followed by "-----------" yields null.
     */
    @Nullable
    private String parseTaskLine(@Nullable String str, @Nullable String nextStr) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        // Dash lines are the underlines beneath headings.
        if (str.trim().startsWith("-")) {
            return null;
        }
        // A line followed by a dash line is a heading, not a task.
        if (StringUtils.isNotBlank(nextStr) && nextStr.trim().startsWith("-")) {
            return null;
        }

        String trimmed = str.trim();
        // With no space, the whole trimmed line is a candidate name; otherwise only the first word
        // is.
        int spaceIdx = trimmed.indexOf(' ');
        if (spaceIdx == -1) {
            return parseTaskName(trimmed);
        }

        String str1 = trimmed.substring(0, spaceIdx);
        if (StringUtils.isBlank(str1)) {
            return null;
        }

        // The uppercase test also matches digits and symbols, which have no separate uppercase
        // form, so words starting with them are rejected too.
        char firstChar = str1.charAt(0);
        //if first character is uppercase - this is either system task name or group name
        if (firstChar == Character.toUpperCase(firstChar)) {
            return null;
        }

        return parseTaskName(str1);
    }

    /**
     * Strips a project prefix, returning the text after the first colon. "app:assemble" gives
     * "assemble", "a:b:c" gives "b:c", while ":assemble" or "app:" give null.
     */
    private String parseTaskName(@Nonnull String str) {
        //gradle task names shouldn't contain spaces
        if (str.contains(" ")) {
            return null;
        }

        int colonIdx = str.indexOf(':');

        if (colonIdx == 0) {
            return null;
        }

        if (colonIdx == -1) {
            return str;
        }

        if (str.length() == colonIdx + 1) {
            return null;
        }

        String substring = str.substring(colonIdx + 1);
        if (StringUtils.isNotBlank(substring)) {
            return substring;
        }
        return null;
    }

    /**
     * Runs the "properties" task and parses "key: value" lines into a map; later duplicates
     * overwrite earlier ones. As with listTasks, a failed run is reported by the task itself and
     * the result is parsed from whatever output was captured.
     */
    public Map<String, String> readProperties() {
        if (config.isStandardModeActive()) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>();

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // PropertiesTask writes standard output into this buffer.
        Future<?> future = executor.submit(new PropertiesTask(this, outputStream));
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        String data;
        try {
            data = new String(outputStream.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        Iterable<String> lines = Splitter.on("\n").omitEmptyStrings().split(data);
        for (String line : lines) {
            int idx = line.indexOf(':');
            // idx > 0 skips lines without a colon and lines that start with one.
            if (idx > 0) {
                String key = line.substring(0, idx).trim();
                String value = line.substring(idx + 1).trim();
                // The value of the "cuba" key is itself a list of entries separated by "^^", each
                // "name: value". For example "cuba: a:1^^b:2" adds a→"1" and b→"2" and does not
                // store "cuba" itself.
                if ("cuba".equals(key)) {
                    Iterable<String> cubaPropLines = Splitter.on("^^").omitEmptyStrings().split(value);
                    for (String cubaPropLine : cubaPropLines) {
                        idx = cubaPropLine.indexOf(':');
                        result.put(cubaPropLine.substring(0, idx).trim(), cubaPropLine.substring(idx + 1).trim());
                    }
                } else {
                    result.put(key, value);
                }
            }
        }

        return result;
    }

    /**
     * Turns a failed Gradle call into an event. The missing-manifest case gets a user-facing
     * message with instructions; any other exception is posted as an ErrorEvent.
     */
    void reportError(Exception e) {
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        if ((rootCause instanceof FileNotFoundException)
                && rootCause.getMessage().contains("JAR entry META-INF/MANIFEST.MF not found")) {
            eventHub.post(new LogMessage("Error opening project",
                    "Unable to load app components. Please close the project and execute 'gradle --stop' in the command line",
                    LogLevel.ERROR));
        } else {
            eventHub.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Runs the given tasks synchronously on the calling thread and wraps any failure in a
     * RuntimeException that names the tasks. The connection is closed on every path.
     */
    void executeGradle(OutputStream stdOut, OutputStream errOut, @Nullable Path workDir, String... tasks) {
        Path gradlePath = config.getGradlePath();

        if (workDir == null) {
            workDir = Paths.get(project.getPath());
        }
        GradleConnector connector = GradleConnector.newConnector()
                .forProjectDirectory(workDir.toFile());

        // A configured Gradle installation takes precedence; otherwise the tooling API uses a
        // distribution of the fixed version below.
        GradleConnector finalConnector;
        if (gradlePath != null) {
            log.debug("Using Gradle in " + gradlePath);
            finalConnector = connector
                    .useInstallation(gradlePath.toFile());
        } else {
            log.debug("Using Gradle wrapper 2.13");
            finalConnector = connector
                    .useGradleVersion("2.13");
        }

        // Repository credentials are always passed as -P project properties, even when the config
        // returns null for them.
        String repoUser = config.getRepositoryUser();
        String repoPassword = config.getRepositoryPassword();
        List<String> arguments = new ArrayList<>();
        arguments.add("-PrepoUser=" + repoUser);
        arguments.add("-PrepoPass=" + repoPassword);

        // Premium credentials are added only when some base project has one of these names.
        final List<String> premiumComponentsProjectNames = Arrays.asList("charts", "reports", "workflow", "bpm", "fts", "ccpayments");
        if(project.getAllBaseProjects().stream().anyMatch(baseProject -> premiumComponentsProjectNames.contains(baseProject.getName()))) {
            String premiumRepoCredentials = gradleEnvironment.getPremiumRepoCredentials();
            if(!Strings.isNullOrEmpty(premiumRepoCredentials)) {
                // The credentials string must split on '-' into exactly two parts, user and
                // password; "u-p" is used, "u-p-x" is skipped.
                String [] premiumRepoCredentialsSplitted = premiumRepoCredentials.split("-");
                if(premiumRepoCredentialsSplitted.length == 2) {
                    arguments.add("-PpremiumRepoUser=" + premiumRepoCredentialsSplitted[0]);
                    arguments.add("-PpremiumRepoPass=" + premiumRepoCredentialsSplitted[1]);
                }
            }
        }

        // Each of these two project settings is forwarded only when it is not blank.
        String jelasticLogin = project.getSettingValue("jelasticEmail");
        if (StringUtils.isNotBlank(jelasticLogin)) {
            arguments.add("-PjelasticEmail=" + jelasticLogin);
        }
        String jelasticPassword = project.getSettingValue("jelasticPassword");
        if (StringUtils.isNotBlank(jelasticPassword)) {
            arguments.add("-PjelasticPassword=" + jelasticPassword);
        }

        if (config.isOfflineMode()) {
            arguments.add("--offline");
        }

        ProjectConnection connection = finalConnector.connect();
        try {
            BuildLauncher buildLauncher = connection.newBuild()
                    .forTasks(tasks)
                    .setStandardOutput(stdOut)
                    .setStandardError(errOut);
            // The Java home is applied only if the configured path exists. It is also exposed to
            // the build script as studioJavaHome, which works because the argument list is read
            // only afterwards, by withArguments.
            if (config.getJavaHomePath() != null) {
                File javaHome = config.getJavaHomePath().toFile();
                if (javaHome.exists()) {
                    buildLauncher.setJavaHome(javaHome);
                    arguments.add("-PstudioJavaHome=" + javaHome.getAbsolutePath());
                }
            }
            buildLauncher
                    .withArguments(arguments.toArray(new String[arguments.size()]))
                    .run();
        } catch (Exception e) {
            // Task names are joined with spaces for the message, or "?" when the array is null.
            String taskName = tasks == null ? "?" : Joiner.on(' ').join(Arrays.asList(tasks));
            throw new RuntimeException("Error occurred during gradle task execution. Task - " + taskName, e);
        } finally {
            connection.close();
        }
    }

    /**
     * Always builds in the project root, ignoring any other working directory.
     */
    void executeGradleInProject(OutputStream stdOut, OutputStream errOut, String... tasks) {
        executeGradle(stdOut, errOut, Paths.get(project.getPath()), tasks);
    }
}
