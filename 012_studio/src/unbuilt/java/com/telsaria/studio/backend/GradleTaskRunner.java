/*
 * Runs Gradle builds for the current project through the Gradle Tooling API and reads back what
 * they print. runTasks, getTaskNames and getProjectProperties each submit work to one executor
 * owned by this object, and shutdown stops it. Every build goes through executeBuild, which picks
 * a Gradle installation or wrapper version and adds repository credentials, project properties and
 * offline or refresh flags as arguments. getTaskNames parses the output of "tasks --all" into
 * plain task names, and getProjectProperties parses "key: value" lines into a map. Every public
 * entry point does nothing and returns an empty result when settings are read-only.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.premium.PremiumCredentialsProvider;
import com.telsaria.studio.backend.tasks.TaskRecorder;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.ResourceLocator;
import com.telsaria.studio.common.StudioLog;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.Notification;
import com.telsaria.studio.common.events.NotificationType;
import com.telsaria.studio.common.events.TaskEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.CubaDependency;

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
import org.slf4j.LoggerFactory;

public class GradleTaskRunner {

    private Project project;

    EventBus eventPublisher;

    StudioLog logger;

    private ResourceLocator settings;

    private final ExecutorService executor;

    private TaskRecorder taskRecorder;

    private PremiumCredentialsProvider credentials;

    /**
     * Task names that getTaskNames drops from its result even when Gradle lists them.
     */
    private final Set<String> ignoredTasks = Sets.newHashSet(
            "dbScriptsArchive",
            "sourceJar",
            "webArchive",
            "build",
            "buildDependents",
            "buildNeeded",
            "classes",
            "compileGroovy",
            "compileJava",
            "processResources",
            "testClasses",
            "compileTestGroovy",
            "compileTestJava",
            "processTestResources",
            "init",
            "enhance",
            "assembleDbScripts",
            "groovydoc",
            "javadoc",
            "components",
            "dependencies",
            "dependencyInsight",
            "help",
            "model",
            "projects",
            "properties",
            "tasks",
            "cleanIdeaModule",
            "cleanIdeaProject",
            "ideaModule",
            "ideaProject",
            "ideaWorkspace",
            "bindVaadinThemes",
            "cleanIdeaWorkspace",
            "wrapper"
    );

    org.slf4j.Logger studioLog = LoggerFactory.getLogger(getClass());

    public GradleTaskRunner(Project project,
                            EventBus eventPublisher,
                            StudioLog logger,
                            ResourceLocator settings,
                            TaskRecorder taskRecorder,
                            PremiumCredentialsProvider credentials) {
        this.project = project;
        this.eventPublisher = eventPublisher;
        this.logger = logger;
        this.settings = settings;
        this.taskRecorder = taskRecorder;
        this.credentials = credentials;
        // Created per instance, so shutdown stops only the work submitted by this runner.
        executor = ExecutorFactory.createExecutor("ScriptRunnerExecutor");
    }

    @PostConstruct
    public void initialize() {

    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts tasks that are running and discards queued ones, so a build in
        // progress when the runner is destroyed may stop partway.
        executor.shutdownNow();
    }

    /**
     * With sync false the call returns once the task is queued, and failures are not reported back
     * to the caller here. With sync true it blocks; an interrupt ends the wait early with the
     * thread's interrupt flag set again, and a failure inside the task is rethrown unchecked. A
     * null projectPath falls back to the project's own path inside executeBuild.
     */
    public void runTasks(boolean sync, Path projectPath, String... tasks) {
        if (settings.isReadOnly())
            return;

        logger.log("Executing Gradle task" + (tasks.length > 1 ? "s" : "") + ": " + Joiner.on(" ").join(tasks));
        // The tasks are recorded before they are queued, so they are recorded even if the build
        // later fails.
        taskRecorder.record(project, tasks);

        Future<?> future = executor.submit(new TaskRunnable(this, tasks, projectPath));

        if (sync) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void runTasks(boolean sync, String... tasks) {
        runTasks(sync, null, tasks);
    }

    /**
     * Blocks until Gradle has printed its task list, then keeps names in the order they first
     * appear, without duplicates and without ignoredTasks. Build failures are caught inside the
     * submitted job and reported as events, so the caller then gets whatever was printed, often an
     * empty set.
     */
    public Set<String> getTaskNames() {
        if (settings.isReadOnly())
            return Collections.emptySet();

        ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
        Future<?> future = executor.submit(() -> {
            // The same start event is passed to the finish event so listeners can pair them, with
            // true for success and false for failure.
            TaskEvent startEvent = new TaskEvent("tasks");
            eventPublisher.post(startEvent);
            try {
                // Only standard output is captured for parsing; standard error goes to the studio
                // log stream.
                executeBuild(stdOut, logger.getOutputStream(), "tasks", "--all");
                eventPublisher.post(new TaskEvent(startEvent, true, "tasks"));
            } catch (Exception e) {
                eventPublisher.post(new TaskEvent(startEvent, false, "tasks"));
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

        String tasks;
        try {
            tasks = new String(stdOut.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        List<String> lines = Splitter.on("\n").omitEmptyStrings().splitToList(tasks);

        Set<String> taskNames = new LinkedHashSet<>();

        int linesCnt = lines.size();
        for (int i = 0; i < linesCnt; i++) {
            String line = lines.get(i);
            // The following line is needed because a group heading is recognised by the dashes
            // beneath it.
            String secondLine = null;
            if (i + 1 < linesCnt)
                secondLine = lines.get(i + 1);

            String taskName = parseTaskLine(line, secondLine);
            if (StringUtils.isNotBlank(taskName) && !ignoredTasks.contains(taskName)) {
                taskNames.add(taskName);
            }
        }

        return taskNames;
    }

    @Nullable
    private String parseTaskLine(@Nullable String line, @Nullable String nextLine) {
        if (StringUtils.isBlank(line)
                || line.trim().startsWith("-")
                || (StringUtils.isNotBlank(nextLine)
                && nextLine.trim().startsWith("-"))) {
            return null;
        }

        line = line.trim();

        int pos = line.indexOf(' ');
        if (pos == -1) {
            return extractTaskName(line);
        }

        String words = line.substring(0, pos);
        if (StringUtils.isBlank(words))
            return null;

        char first = words.charAt(0);
        if (first == Character.toUpperCase(first))
            return null;

        return extractTaskName(words);
    }

    /**
     * Strips a project prefix at the first colon: "app-core:assemble" gives "assemble", while
     * ":assemble" and "app-core:" give null. A word with no colon is returned unchanged.
     */
    private String extractTaskName(@Nonnull String words) {
        if (words.contains(" "))
            return null;

        int pos = words.indexOf(':');

        //task name can't start with ':'
        if (pos == 0)
            return null;

        if (pos == -1)
            return words;

        //avoid ':' at end of line
        if (words.length() == pos + 1)
            return null;

        String task = words.substring(pos + 1);
        return StringUtils.isNotBlank(task) ? task : null;
    }

    public Map<String, String> getProjectProperties() {
        if (settings.isReadOnly())
            return Collections.emptyMap();

        Map<String, String> map = new HashMap<>();

        ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
        Future<?> future = executor.submit(new OutputCollector(this, stdOut));
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        String result;
        try {
            result = new String(stdOut.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        List<String> properties = Splitter.on("\n").omitEmptyStrings().splitToList(result);
        for (String property : properties) {
            int pos = property.indexOf(':');
            if (pos > 0) {
                String key = property.substring(0, pos).trim();
                String value = property.substring(pos + 1).trim();
                if ("cuba".equals(key)) {
                    // the "cuba" entry packs several key:value pairs separated by "^^"
                    String cubaProperties = value;
                    for (String cubaProperty : Splitter.on("^^").omitEmptyStrings().split(cubaProperties)) {
                        int cubaPropertyPos = cubaProperty.indexOf(':');
                        String k = cubaProperty.substring(0, cubaPropertyPos).trim();
                        String v = cubaProperty.substring(cubaPropertyPos + 1).trim();
                        map.put(k, v);
                    }
                } else {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * Only a FileNotFoundException at the bottom of the cause chain with the missing-manifest
     * message becomes a user notification; every other failure is posted as an ErrorEvent.
     */
    private void reportError(Exception e) {
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        if (rootCause instanceof FileNotFoundException
                && rootCause.getMessage().contains("JAR entry META-INF/MANIFEST.MF not found")) {
            eventPublisher.post(
                    new Notification(
                            "Error opening project",
                            "Unable to load app components. Please close the project and execute 'gradle --stop' in the command line",
                            NotificationType.ERROR));
        } else {
            eventPublisher.post(new ErrorEvent(this, e));
        }
    }

    /**
     * An installation path from settings takes priority over the wrapper; otherwise the project's
     * Gradle version is downloaded or reused. Failures are rethrown with the task list in the
     * message, and the connection is closed whether the build succeeds or fails.
     */
    private void executeBuild(OutputStream stdoutListener, OutputStream stderrListener, @Nullable Path projectPath, @Nonnull String... args) {
        Path gradleHome = settings.getGradleHome();

        if (projectPath == null) {
            projectPath = Paths.get(project.getPath());
        }

        GradleConnector connector = org.gradle.tooling.GradleConnector.newConnector()
                .forProjectDirectory(projectPath.toFile());
        final GradleConnector c;
        if (gradleHome != null) {
            studioLog.debug("Using Gradle in " + gradleHome);
            c = connector.useInstallation(gradleHome.toFile());
        } else {
            String gradleVersion = project.getGradleVersion();
            studioLog.debug("Using Gradle wrapper " + gradleVersion);
            c = connector.useGradleVersion(gradleVersion);
        }

        final com.telsaria.studio.common.model.Repository repository = project.getCubaRepositoryNN();
        String user = repository.getUser();
        String pass = repository.getPassword();

        List<String> argsList = new ArrayList<>();
        argsList.add("-PrepoUser=" + user);
        argsList.add("-PrepoPass=" + pass);

        // The premium credentials string is used only when splitting on "-" gives exactly two
        // parts, a user and a password; any other shape adds no premium properties.
        String premiumCredentials = credentials.getCredentials();
        if (!Strings.isNullOrEmpty(premiumCredentials)) {
            String[] split = premiumCredentials.split("-");
            if (split.length == 2) {
                String key = split[0];
                if (StringUtils.isNotBlank(key)
                        && "https://dl.bintray.com/cuba-platform/main".equals(repository.getUrl())) {
                    key += "@cuba-platform";
                }
                argsList.add("-PpremiumRepoUser=" + key);
                argsList.add("-PpremiumRepoPass=" + split[1]);
            }
        }

        String jelasticEmail = project.getProjectProperty("jelasticEmail");
        if (StringUtils.isNotBlank(jelasticEmail)) {
            argsList.add("-PjelasticEmail=" + jelasticEmail);
        }

        String jelasticPassword = project.getProjectProperty("jelasticPassword");
        if (StringUtils.isNotBlank(jelasticPassword)) {
            argsList.add("-PjelasticPassword=" + jelasticPassword);
        }

        // Dependencies are refreshed only when an "assemble" task is requested and a base project
        // uses a snapshot version.
        if (Arrays.asList(args).contains("assemble") && hasCubaBaseProject()) {
            argsList.add("--refresh-dependencies");
        }

        if (settings.isOffline()) {
            argsList.add("--offline");
        }

        ProjectConnection connection = c.connect();
        try {
            BuildLauncher buildLauncher = connection.newBuild().forTasks(args)
                    .setStandardOutput(stdoutListener)
                    .setStandardError(stderrListener);

            // The Java home is applied only if the directory exists. The matching -P property is
            // added to argsList here, which works only because withArguments below is called after
            // this block.
            if (settings.getJavaHome() != null) {
                File gradleJavaHome = settings.getJavaHome().toFile();
                if (gradleJavaHome.exists()) {
                    buildLauncher.setJavaHome(gradleJavaHome);
                    argsList.add("-PstudioJavaHome=" + gradleJavaHome.getAbsolutePath());
                }
            }

            buildLauncher.withArguments(argsList.toArray(new String[argsList.size()])).run();
        } catch (Exception e) {
            String cmdLine = Joiner.on(' ').join(Arrays.asList(args));
            throw new RuntimeException("Error occurred during gradle task execution. Task - " + cmdLine, e);
        } finally {
            connection.close();
        }
    }

    /**
     * Returns true if the base project group has a snapshot version, or if any base project that
     * is a CubaDependency has one. It returns false early when there are no own base projects,
     * even though the loop reads getBaseProjects.
     */
    private boolean hasCubaBaseProject() {
        if (project.getOwnBaseProjects() == null) {
            return false;
        } else if (ProjectGroupUtils.isSnapshot(project.getBaseProjectsGroup().getVersion())) {
            return true;
        } else {
            for (AppProject baseProject : project.getBaseProjects()) {
                if (baseProject instanceof CubaDependency) {
                    if (ProjectGroupUtils.isSnapshot(((CubaDependency) baseProject).getVersion())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Runs the build in the project's own directory; getTaskNames reaches this overload because
     * its arguments are all strings.
     */
    private void executeBuild(OutputStream stdoutListener, OutputStream stderrListener, String... args) {
        executeBuild(stdoutListener, stderrListener, Paths.get(project.getPath()), args);
    }
}
