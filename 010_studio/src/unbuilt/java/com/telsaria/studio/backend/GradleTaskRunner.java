package com.telsaria.studio.backend;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.license.LicenseStore;
import com.telsaria.studio.backend.lock.AppLock;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.GradleTaskEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.CustomProject;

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

/**
 * Runs Gradle through the Tooling API. All work goes through this runner's own executor, which
 * shutdown stops.
 */
public class GradleTaskRunner {

    private Project project;
    EventHub eventBus;
    ErrorReporter console;
    private StudioConfig gradleSettings;
    private final ExecutorService executor;
    private AppLock taskTracker;
    private LicenseStore licenseStore;
    /**
     * These task names are dropped from the listTasks result.
     */
    private final Set<String> ignoredTasks = Sets.newHashSet("dbScriptsArchive", "sourceJar", "webArchive", "build",
            "buildDependents", "buildNeeded", "classes", "compileGroovy", "compileJava", "processResources",
            "testClasses", "compileTestGroovy", "compileTestJava", "processTestResources", "init", "enhance",
            "assembleDbScripts", "groovydoc", "javadoc", "components", "dependencies", "dependencyInsight", "help",
            "model", "projects", "properties", "tasks", "cleanIdeaModule", "cleanIdeaProject", "ideaModule",
            "ideaProject", "ideaWorkspace", "bindVaadinThemes", "cleanIdeaWorkspace", "wrapper");

    Logger log = LoggerFactory.getLogger(getClass());

    public GradleTaskRunner(
            Project project,
            EventHub eventBus,
            ErrorReporter console,
            StudioConfig gradleSettings,
            AppLock taskTracker,
            LicenseStore licenseStore
    ) {
        this.project = project;
        this.eventBus = eventBus;
        this.console = console;
        this.gradleSettings = gradleSettings;
        this.taskTracker = taskTracker;
        this.licenseStore = licenseStore;
        executor = ExecutorFactory.createExecutor("ScriptRunnerExecutor");
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void shutdown() {
        // Interrupts running jobs, and queued jobs never run.
        executor.shutdownNow();
    }

    public void runTasks(boolean async, Path projectPath, String... tasks) {
        // In standard mode the call does nothing: there is no log line, no lock registration and
        // no event.
        if (gradleSettings.isStandardModeRequired())
            return;

        console.log("Executing Gradle task" + (tasks.length > 1 ? "s" : "") + ": "
                + Joiner.on(" ").join(tasks));

        // Tasks are registered before the job is queued.
        taskTracker.register(project, tasks);

        Future<?> future = executor.submit(new GradleTaskJob(this, tasks, projectPath));

        // With async, failures are reported only through the events posted by GradleTaskJob. That
        // job catches every Exception, so an ExecutionException here can only carry an Error.
        if (!async) {
            try {
                future.get();
            } catch (InterruptedException ignored) {
                // Stops waiting and restores the flag. The job keeps running.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void runTasks(boolean async, String... tasks) {
        // A null path makes launchBuild use the project's own path.
        runTasks(async, null, tasks);
    }

    /**
     * Runs "tasks --all" and parses the task names from its output. On failure an error is posted
     * and the result is built from whatever was captured, possibly an empty set.
     */
    public Set<String> listTasks() {
        if (gradleSettings.isStandardModeRequired())
            return Collections.emptySet();

        ByteArrayOutputStream stdout = new ByteArrayOutputStream();

        Future<?> future = executor.submit(() -> {
            GradleTaskEvent event = new GradleTaskEvent("tasks");
            eventBus.post(event);

            try {
                // Only stdout is captured for parsing. Errors go to the console stream.
                launchBuildInProject(stdout, console.getStream(), "tasks", "--all");

                eventBus.post(new GradleTaskEvent(event, true, "tasks"));
            } catch (Exception e) {
                eventBus.post(new GradleTaskEvent(event, false, "tasks"));
                notifyError(e);
            }
        });

        try {
            future.get();
        } catch (InterruptedException ignored) {
            // Output captured so far is still parsed below.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        String str;
        try {
            str = new String(stdout.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // With CRLF output each line keeps a trailing '\r', which the trim in parseTaskLine
        // removes.
        List<String> lines =  Splitter.on("\n").omitEmptyStrings().splitToList(str);

        //result tasks is a LinkedHashSet for preserving order
        Set<String> result = new LinkedHashSet<>();

        // The next line is passed along so that headers, which sit above dash lines, can be
        // recognized.
        for (int i = 0, size = lines.size(); i < size; i++) {
            String line = lines.get(i);
            String nextLine = null;
            if (i + 1 < size)
                nextLine = lines.get(i + 1);

            String taskName;
            taskName = parseTaskLine(line, nextLine);

            if (StringUtils.isNotBlank(taskName) && !ignoredTasks.contains(taskName)) {
                result.add(taskName);
            }
        }
        return result;
    }

    /**
     * Method parses line, obtaining task name, that can be obtained from a line.
     *
     * <p>If line is an empty line, or starts with "-", then it means that nothing
     * useful can be found in this line.</p>
     *
     * <p>The next lines are assumed to be lines from gradle tasks output:</p>
     * "Android tasks"
     * "------------------"
     * "androidDependencies - Displays the Android dependencies of the project."
     * "signingReport - Displays the signing info for each variant."
     * "sourceSets - Prints out all the source sets defined in this project."
     *
     * <p/>
     * <p/>
     * "All tasks  runnable from root project"
     * ""
     * "Android tasks"
     * "------------------"
     * "androidDependencies - Displays the Android dependencies of the project."
     * "signingReport - Displays the signing info for each variant."
     * "sourceSets - Prints out all the source sets defined in this project."
     * ""
     * "Build tasks"
     * "-------------------"
     * "assemble - Assembles the outputs of this project."
     * "assembleAndroidTest - Assembles the android (on device) tests for all Build Types: Debug"
     * "assembleDebug - Assembles main output for variant Debug"
     * "bindVaadinThemes - Extracts Vaadin themes"
     * "buildDependents - Assembles the artifacts of this project and those that depend on it."
     * "assemble - Assembles the outputs of this project."
     * ""
     * "Validation tasks"
     * ------------------"
     * assemble - Assembles the outputs of this project."
     * check - Runs all checks."
     * connectedAndroidTest - Installs and runs instrumentation tests for all flavors on
     * connected devices: Debug"
     * connectedCheck - Runs all device checks on currently connected devices." ....
     *
     * <p>If line contains space and first letter is uppercase, it means that this line is task header.
     * </p>
     * <p>All other lines should be parsed by parseTaskName method</p>
     *
     * @param line     line that should be parsed
     * @param nextLine next line for handling headers
     * @return extracted task name, or null, if there is no task in line
     */
    @Nullable
    private String parseTaskLine(@Nullable String line, @Nullable String nextLine) {
        if (StringUtils.isBlank(line))
            return null;
        if (line.trim().startsWith("-"))
            return null;
        // A line followed by a dash line is a section header, for example "Build tasks" above
        // "-----".
        if (StringUtils.isNotBlank(nextLine) && nextLine.trim().startsWith("-"))
            return null;

        String trimmedLine = line.trim();

        int firstSpace = trimmedLine.indexOf(' ');

        // A single-word line skips the uppercase check: "clean" gives "clean".
        if (firstSpace == -1) {
            return parseTaskName(trimmedLine);
        } else {
            // "assemble - Assembles the outputs" gives the candidate "assemble".
            String taskName = trimmedLine.substring(0, firstSpace);

            if (StringUtils.isBlank(taskName))
                return null;

            char firstLetter = taskName.charAt(0);

            // Also true for digits and symbols, which have no uppercase form, so a word starting
            // with one is skipped as well.
            if (firstLetter == Character.toUpperCase(firstLetter))
                return null;

            return parseTaskName(taskName);
        }
    }

    /**
     * Parses name of task from line
     *
     * <p>Task name may contain a qualifier prefix (e.g. 'myProject:myTask', task name is 'myTask')</p>
     *
     * @param taskName name or header of a gradle tasks
     * @return simple name of gradle task, or null, if it can not be found in line
     */
    private String parseTaskName(@Nonnull String taskName) {
        if (taskName.contains(" "))
            return null;

        // Only the first ':' counts: "a:b:c" gives "b:c".
        int qualifierIndex = taskName.indexOf(':');

        // A leading colon yields null, so ":app:build" is not listed.
        if (qualifierIndex == 0) {
            return null;
        } else if (qualifierIndex == -1) {
            return taskName;
        } else {
            // "app:" has nothing after the colon and yields null.
            if (taskName.length() == qualifierIndex + 1)
                return null;

            String simpleTaskName = taskName.substring(qualifierIndex + 1);

            return StringUtils.isNotBlank(simpleTaskName) ? simpleTaskName : null;
        }
    }

    public Map<String, String> getProjectProperties() {
        if (gradleSettings.isStandardModeRequired())
            return Collections.emptyMap();

        Map<String, String> map = new HashMap<>();

        ByteArrayOutputStream stdout = new ByteArrayOutputStream();

        // PropertiesTask writes its output into stdout, which is parsed after the job finishes.
        Future<?> future = executor.submit(new PropertiesTask(this, stdout));

        try {
            future.get();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        String str;
        try {
            str = new String(stdout.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        Iterable<String> lines = Splitter.on("\n").omitEmptyStrings().split(str);
        for (String line : lines) {
            int pos = line.indexOf(':');
            // pos > 0 skips lines without a name. The value keeps any later colons: "a: b:c" gives
            // a = "b:c". A later line with the same name overwrites an earlier one.
            if (pos > 0) {
                String name = line.substring(0, pos).trim();
                String value = line.substring(pos + 1).trim();

                // the "cuba" property packs several "key:value" pairs separated by "^^"
                if ("cuba".equals(name)) {
                    Iterable<String> params = Splitter.on("^^").omitEmptyStrings().split(value);
                    for (String param : params) {
                        // "cuba: x:1^^y:2" yields x=1 and y=2. A param without ':' makes
                        // substring(0, -1) throw.
                        int pos2 = param.indexOf(':');
                        map.put(param.substring(0, pos2).trim(), param.substring(pos2 + 1).trim());
                    }
                } else
                    map.put(name, value);
            }
        }

        return map;
    }

    void notifyError(Exception e) {
        // getRootCause returns null when e has no cause. The check then fails and an ErrorEvent is
        // posted.
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        if (rootCause instanceof FileNotFoundException
                && rootCause.getMessage().contains("JAR entry META-INF/MANIFEST.MF not found")) {
            eventBus.post(new NotificationEvent("Error opening project", "Unable to load app components. " +
                    "Please close the project and execute 'gradle --stop' in the command line", NotificationEvent.Type.ERROR));
        } else {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    void launchBuild(OutputStream stdout, OutputStream stderr,
                     Path projectPath, String... tasks) {
        Path gradlePath = gradleSettings.getGradlePath();

        // Callers passing null build the open project. The project must be set, since its version
        // and repository settings are read below.
        if (projectPath == null)
            projectPath = Paths.get(project.getPath());

        GradleConnector connector = GradleConnector.newConnector().forProjectDirectory(projectPath.toFile());
        // A configured Gradle installation takes precedence over the project's Gradle version.
        if (gradlePath != null) {
            log.debug("Using Gradle in " + gradlePath);
            connector = connector.useInstallation(gradlePath.toFile());
        } else {
            String gradleVersion = project.getGradleVersion();
            log.debug("Using Gradle wrapper " + gradleVersion);
            connector = connector.useGradleVersion(gradleVersion);
        }

        ConnectionInfo connectionInfo = project.getCubaRepositoryNN();

        String repoUser = connectionInfo.getUser();
        String repoPass = connectionInfo.getPassword();

        List<String> buildArgs = new ArrayList<>();
        // String concatenation turns a null user or password into the text "null".
        buildArgs.add("-PrepoUser=" + repoUser);
        buildArgs.add("-PrepoPass=" + repoPass);

        // premium key has the form "user-password"
        String premiumKey = licenseStore.getPremiumKey();
        if (!Strings.isNullOrEmpty(premiumKey)) {
            // The key must split into exactly two parts. "abc-def" gives user abc and password
            // def. "abc-" splits to one part because trailing empty strings are dropped, so no
            // premium arguments are added.
            String[] split = premiumKey.split("-");
            if (split.length == 2) {
                String username = split[0];
                // The suffix is added only when the repository URL equals this exact string.
                if (StringUtils.isNotBlank(username)
                        && "https://repo.example/example-org/main".equals(connectionInfo.getUrl())) {
                    username = username + "@example-org";
                }
                buildArgs.add("-PpremiumRepoUser=" + username);
                buildArgs.add("-PpremiumRepoPass=" + split[1]);
            }
        }

        String jelasticEmail = project.getSetting("jelasticEmail");
        if (StringUtils.isNotBlank(jelasticEmail)) {
            buildArgs.add("-PjelasticEmail=" + jelasticEmail);
        }

        String jelasticPassword = project.getSetting("jelasticPassword");
        if (StringUtils.isNotBlank(jelasticPassword)) {
            buildArgs.add("-PjelasticPassword=" + jelasticPassword);
        }

        // Only a task named exactly "assemble" triggers this.
        if (Arrays.asList(tasks).contains("assemble") && hasSnapshotBaseProject()) {
            buildArgs.add("--refresh-dependencies"); // update snapshots immediately
        }

        if (gradleSettings.isOfflineMode()) {
            buildArgs.add("--offline");
        }
        ProjectConnection connection = connector.connect();
        try {
            BuildLauncher build = connection.newBuild()
                    .forTasks(tasks)
                    .setStandardOutput(stdout)
                    .setStandardError(stderr);

            // This must stay before withArguments, because it appends to buildArgs. A Java home
            // path that does not exist is skipped silently.
            if (gradleSettings.getJavaHomePath() != null) {
                File javaHome = gradleSettings.getJavaHomePath().toFile();
                if (javaHome.exists()) {
                    build.setJavaHome(javaHome);
                    buildArgs.add("-PstudioJavaHome=" + javaHome.getAbsolutePath());
                }
            }

            build.withArguments(buildArgs.toArray(new String[buildArgs.size()]))
                    .run();
        } catch (Exception e) {
            String joinedTasks = Joiner.on(' ').join(Arrays.asList(tasks));
            // Any launch or build failure is rethrown with the task names. The connection is
            // closed either way.
            throw new RuntimeException("Error occurred during gradle task execution. Task - "
                    + joinedTasks, e);
        } finally {
            connection.close();
        }
    }

    private boolean hasSnapshotBaseProject() {
        // Without own base projects there is nothing to check. Otherwise the group version and
        // every CustomProject version are tested.
        if (project.getOwnBaseProjects() == null) {
            return false;
        }

        String baseProjectVersion = project.getBaseProjectsGroup().getVersion();
        if (ProjectUtils.isSnapshot(baseProjectVersion)) {
            return true;
        }

        for (BaseProject baseProject : project.getAllProjects()) {
            if (baseProject instanceof CustomProject) {
                if (ProjectUtils.isSnapshot(((CustomProject) baseProject).getVersion())) {
                    return true;
                }
            }
        }
        return false;
    }

    void launchBuildInProject(OutputStream stdout, OutputStream stderr,
                                            String... tasks) {
        // Always uses the open project's path, never a caller-given one.
        launchBuild(stdout, stderr, Paths.get(project.getPath()), tasks);
    }

}
