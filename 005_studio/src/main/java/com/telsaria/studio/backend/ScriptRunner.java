/*
 * Runs Gradle builds for the open project through the Gradle Tooling API and parses the output of
 * two Gradle runs into a task-name set and a property map. Every run is submitted to one
 * single-thread executor, so runs never overlap and synchronous callers block on the returned
 * future. The shared low-level runGradleTask builds the connector and command-line arguments from
 * Config, the project and the subscription, and writes Gradle's output to caller-supplied streams.
 * In read-only mode the public entry points return at once: nothing runs, and listings come back
 * empty.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.licenseutils.SubscriptionUtils;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.ComponentBaseProject;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptRunner {

    private Project project;

    EventEngine eventEngine;
    Console console;
    private Config config;
    /**
     * Created in the constructor as a single-thread executor and shut down in stop(), so submitted
     * Gradle runs execute one after another in submission order.
     */
    private final ExecutorService executor;
    private StatManager statManager;
    private SubscriptionUtils subscriptionUtils;

    /**
     * Task names dropped from the getGradleScriptTasks result after parsing; matching is exact and
     * case-sensitive on the part after the last project colon.
     */
    private final Set<String> EXCLUDE_GRADLE_TASK_NAMES = Sets.newHashSet(
            "dbScriptsArchive", "sourceJar", "webArchive", "build", "buildDependents",
            "buildNeeded", "classes", "compileGroovy", "compileJava", "processResources", "testClasses",
            "compileTestGroovy", "compileTestJava", "processTestResources", "init", "enhance",
            "assembleDbScripts", "groovydoc", "javadoc",

            "components", "dependencies", "dependencyInsight", "help", "model", "projects", "properties", "tasks",
            "cleanIdeaModule", "cleanIdeaProject", "ideaModule", "ideaProject", "ideaWorkspace", "bindVaadinThemes",
            "cleanIdeaWorkspace", "wrapper"
    );

    Logger log = LoggerFactory.getLogger(getClass());

    public ScriptRunner(Project project, EventEngine eventEngine, Console console, Config config, StatManager statManager,
                        SubscriptionUtils subscriptionUtils) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.console = console;
        this.config = config;
        this.statManager = statManager;
        this.subscriptionUtils = subscriptionUtils;
        executor = StudioExecutors.newSingleThreadExecutor("ScriptRunnerExecutor");
    }

    @PostConstruct
    public void start() {
    }

    /**
     * Interrupts any running Gradle job and discards queued ones.
     */
    @PreDestroy
    public void stop() {
        executor.shutdownNow();
    }

    /**
     * With async false the caller blocks until the job ends; job failures arrive as
     * ExecutionException and are rethrown wrapped in RuntimeException.
     */
    public void runGradleTask(final boolean async, final Path workingDir, final String... task) {
        // Read-only mode skips even the console message and the statistics call.
        if (config.isReadOnlyMode()) return;
        console.println("Executing Gradle task" + (task.length > 1 ? "s" : "") +
                ": " + Joiner.on(" ").join(task));

        // Recorded before the job is submitted, so it counts attempts whether or not the build
        // later succeeds.
        statManager.onGradleTask(project, task);

        // The finishing event refers to the start event, so listeners can pair start and end of
        // the same run.
        Future<?> future = executor.submit(new GradleTaskJob(this, task, workingDir));
        if (!async) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // An interrupted wait restores the flag and returns without waiting further; the
                // job itself keeps its place on the executor.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void runGradleTask(final boolean async, final String... task) {
        runGradleTask(async, null, task);
    }

    /**
     * Runs "tasks --all" synchronously into a memory buffer and turns each output line into at
     * most one task name, keeping first-seen order and dropping duplicates through the
     * LinkedHashSet.
     */
    public Set<String> getGradleScriptTasks() {
        if (config.isReadOnlyMode()) return Collections.emptySet();

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The job catches its own exceptions and reports them through events, so a failed run
        // makes future.get return normally and the parsing below sees whatever partial output was
        // captured.
        Future<?> future = executor.submit(() -> {
            final GradleTaskEvent startEvent = new GradleTaskEvent("tasks");
            eventEngine.post(startEvent);
            try {
                runGradleTask(outputStream, console.getOutputStream(), "tasks", "--all");
                eventEngine.post(new GradleTaskEvent(startEvent, true, "tasks"));
            } catch (Exception e) {
                eventEngine.post(new GradleTaskEvent(startEvent, false, "tasks"));
                handleException(e);
            }
        });
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        String outputText;
        try {
            outputText = new String(outputStream.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Blank lines are removed before indexing, so the next-line lookahead below sees the next
        // non-empty line.
        List<String> lines = Splitter.on("\n")
                .omitEmptyStrings()
                .splitToList(outputText);

        Set<String> result = new LinkedHashSet<>();

        int linesSize = lines.size();
        for (int i = 0; i < linesSize; i++) {
            String currLine = lines.get(i);
            String nextLine = null;
            // The last line has no successor and is checked with a null next line.
            if (i + 1 < linesSize)
                nextLine = lines.get(i + 1);

            String taskName = getTaskName(currLine, nextLine);

            if (StringUtils.isNotBlank(taskName)
                    && !EXCLUDE_GRADLE_TASK_NAMES.contains(taskName)) {
                result.add(taskName);
            }
        }

        return result;
    }

    /**
     * Returns null for headings, underline rows and capitalised text. A heading is detected
     * because the following line starts with a dash: "Build tasks" followed by "-----------" is
     * skipped, and the dash row itself is skipped too. Example: "app-core:compileJava - Compiles
     * sources" yields first word "app-core:compileJava", then "compileJava".
     */
    @Nullable
    private String getTaskName(@Nullable String logLine, @Nullable String nextLine) {
        if (StringUtils.isBlank(logLine)
                || logLine.trim().startsWith("-")
                || StringUtils.isNotBlank(nextLine) && nextLine.trim().startsWith("-"))
            return null;

        logLine = logLine.trim();
        int spaceIdx = logLine.indexOf(' ');

        // A line with no space is taken whole as the candidate, e.g. "myTask" returns "myTask".
        if (spaceIdx == -1) {
            return getTaskNameByColon(logLine);
        } else {
            String firstWord = logLine.substring(0, spaceIdx);
            if (StringUtils.isBlank(firstWord))
                return null;

            // toUpperCase leaves digits and symbols unchanged, so a first word starting with "1"
            // or "_" is rejected too.
            char firstChar = firstWord.charAt(0);
            // skip lines with capital beginning
            if (firstChar == Character.toUpperCase(firstChar)) {
                return null;
            }

            return getTaskNameByColon(firstWord);
        }
    }

    /**
     * Strips a single project prefix at the first colon: "core:build" gives "build", "a:b:c" gives
     * "b:c". A leading colon as in ":build", or a trailing colon as in "core:", gives null.
     */
    private String getTaskNameByColon(@Nonnull String word) {
        if (word.contains(" "))
            return null;

        int colonIdx = word.indexOf(':');
        if (colonIdx == 0)
            return null;

        if (colonIdx == -1)
            return word;

        if (word.length() == colonIdx + 1)
            return null;

        String taskName = word.substring(colonIdx + 1);

        return StringUtils.isNotBlank(taskName) ? taskName : null;
    }

    public Map<String, String> getGradleScriptProperties() {
        if (config.isReadOnlyMode()) return Collections.emptyMap();

        Map<String, String> properties = new HashMap<>();
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Unlike getGradleScriptTasks, exceptions from this job reach future.get and are rethrown
        // here wrapped in RuntimeException.
        Future<?> future = executor.submit(new PropertiesTask(this, outputStream));
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        String outputText;
        try {
            outputText = new String(outputStream.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        Iterable<String> lines = Splitter.on("\n")
                .omitEmptyStrings()
                .split(outputText);

        for (String line : lines) {
            // dot > 0 skips lines without a colon and lines starting with one, so a value is never
            // stored under an empty name.
            int dot = line.indexOf(':');
            if (dot > 0) {
                String propertyName = line.substring(0, dot).trim();
                String propertyValue = line.substring(dot + 1).trim();

                // This one property carries several sub-properties joined by "^^", e.g. "a:1^^b:2"
                // puts a=1 and b=2 into the map; the outer name itself is not stored.
                if ("cuba".equals(propertyName)) {
                    Iterable<String> cubaConfigProperties = Splitter.on("^^")
                            .omitEmptyStrings()
                            .split(propertyValue);

                    for (String cubaConfigProperty : cubaConfigProperties) {
                        int propertyDot = cubaConfigProperty.indexOf(':');

                        String cubaPropertyName = cubaConfigProperty.substring(0, propertyDot).trim();
                        String cubaPropertyValue = cubaConfigProperty.substring(propertyDot + 1).trim();

                        properties.put(cubaPropertyName, cubaPropertyValue);
                    }
                    continue;
                }

                properties.put(propertyName, propertyValue);
            }
        }

        return properties;
    }

    /**
     * A missing-manifest FileNotFoundException at the root of the chain becomes a user
     * notification; every other failure is posted as an ExceptionEvent.
     */
    void handleException(Exception e) {
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        if (rootCause instanceof FileNotFoundException &&
                rootCause.getMessage().contains("JAR entry META-INF/MANIFEST.MF not found")) {
            eventEngine.post(new NotificationEvent("Error opening project",
                    "Unable to load app components. Please close the project and execute 'gradle --stop' in the command line",
                    NotificationEvent.Type.ERROR));
        } else {
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    /**
     * Performs one blocking Gradle run on the calling thread. Public callers reach it only from
     * executor jobs, which keeps runs serialised. A null working directory falls back to the
     * project root.
     */
    void runGradleTask(OutputStream stdOut, OutputStream errOut, @Nullable Path workingDir, @Nonnull String... task) {
        Path gradlePath = config.getGradlePath();

        if (workingDir == null) {
            workingDir = Paths.get(project.getPath());
        }

        GradleConnector connector = GradleConnector.newConnector()
                .forProjectDirectory(workingDir.toFile());

        // A configured Gradle installation wins; otherwise the Tooling API fetches the Gradle
        // version the project specifies.
        if (gradlePath != null) {
            log.debug("Using Gradle in " + gradlePath);
            connector = connector.useInstallation(gradlePath.toFile());
        } else {
            String gradleVersion = project.getGradleVersion();
            log.debug("Using Gradle wrapper " + gradleVersion);
            connector = connector.useGradleVersion(gradleVersion);
        }

        Repository repository = project.getCubaRepositoryNN();
        String repositoryUser = repository.getUser();
        String repositoryPassword = repository.getPassword();

        // Repository credentials are always passed as project properties, even when null, in which
        // case the text "null" is appended.
        List<String> arguments = new ArrayList<>();
        arguments.add("-PrepoUser=" + repositoryUser);
        arguments.add("-PrepoPass=" + repositoryPassword);

        // Premium credentials are sent only when the ID splits into exactly two parts on "-":
        // "user-key" gives user "user" and password "key", while "a-b-c" adds nothing.
        String subscriptionID = subscriptionUtils.getSubscriptionID();
        if (!Strings.isNullOrEmpty(subscriptionID)) {
            String[] split = subscriptionID.split("-");
            if (split.length == 2) {
                String premiumUserName = split[0];
                // For one fixed repository URL the user name gets a suffix; a blank first part is
                // sent unchanged.
                if (StringUtils.isNotBlank(premiumUserName)
                        && "https://dl.bintray.com/cuba-platform/main".equals(repository.getUrl())) {
                    premiumUserName = premiumUserName + "@cuba-platform";
                }
                arguments.add("-PpremiumRepoUser=" + premiumUserName);
                arguments.add("-PpremiumRepoPass=" + split[1]);
            }
        }

        // Each of these two settings is added only when non-blank.
        String jelasticEmail = project.getSettingsValue("jelasticEmail");
        if (StringUtils.isNotBlank(jelasticEmail))
            arguments.add("-PjelasticEmail=" + jelasticEmail);

        String jelasticPassword = project.getSettingsValue("jelasticPassword");
        if (StringUtils.isNotBlank(jelasticPassword))
            arguments.add("-PjelasticPassword=" + jelasticPassword);

        // Only builds whose task list includes "assemble" force a dependency refresh, and only if
        // some project or component version is a snapshot.
        if (Arrays.asList(task).contains("assemble") && hasSnapshotComponent())
            arguments.add("--refresh-dependencies");

        if (config.isOfflineMode())
            arguments.add("--offline");

        // The connection is opened outside the try, so a connect failure propagates unwrapped and
        // close is never reached.
        ProjectConnection connection = connector.connect();
        try {
            BuildLauncher launcher = connection.newBuild()
                    .forTasks(task)
                    .setStandardOutput(stdOut)
                    .setStandardError(errOut);

            // The Java home is applied only if the path exists. It is also exposed as a property,
            // which joins the argument list before toArray below.
            if (config.getJavaHomePath() != null) {
                File javaHomeFile = config.getJavaHomePath().toFile();
                if (javaHomeFile.exists()) {
                    launcher.setJavaHome(javaHomeFile);
                    arguments.add("-PstudioJavaHome=" + javaHomeFile.getAbsolutePath());
                }
            }

            launcher
                    .withArguments(arguments.toArray(new String[arguments.size()]))
                    .run();
        } catch (Exception e) {
            // Any run failure is rethrown with the space-joined task names, e.g. "tasks --all".
            String taskStr = Joiner.on(' ').join(Arrays.asList(task));
            throw new RuntimeException("Error occurred during gradle task execution. Task - " + taskStr, e);
        } finally {
            // Closing in finally releases the Tooling API connection after both success and
            // failure.
            connection.close();
        }
    }

    /**
     * Checks the base projects group version first, then each ComponentBaseProject; other
     * BaseProject kinds are ignored.
     */
    private boolean hasSnapshotComponent() {
        // Returns false when getOwnBaseProjects is null, without looking at the group version.
        if (project.getOwnBaseProjects() == null)
            return false;

        if (BaseProjectVersions.isSnapshot(project.getBaseProjectsGroup().getVersion()))
            return true;

        for (BaseProject baseProject : project.allBaseProjects()) {
            if (baseProject instanceof ComponentBaseProject
                    && BaseProjectVersions.isSnapshot(((ComponentBaseProject) baseProject).getVersion()))
                return true;
        }

        return false;
    }

    /**
     * Passes the project root explicitly, which the four-argument overload would also pick for a
     * null working directory.
     */
    void runGradleTask(OutputStream stdOut, OutputStream errOut, String... task) {
        runGradleTask(stdOut, errOut, Paths.get(project.getPath()), task);
    }
}
