/*
 * Collects usage events for an open project and sends them as XML batches to a statistics
 * endpoint. Each public send method builds a small map of coded variables (a1, b1 and so on) with
 * a timestamp and passes it to enqueueEvent. enqueueEvent drops the event when statistics are off
 * or dev mode is on; otherwise it hands an event task, with this manager, to the shared task
 * queue. Events belong to a stat file that createStatFile picks from ten rotating slots in the
 * data directory. sendStats submits that file to the manager's own executor, and postStatFiles
 * posts the contents of each file in a separate HTTP request.
 */
package com.telsaria.studio.backend.stats;

import com.telsaria.studio.backend.Notifier;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DefaultModule;
import com.telsaria.studio.common.model.FileModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PolymerModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.module.BackendModule;
import com.telsaria.studio.common.model.module.ComponentModule;
import com.telsaria.studio.common.model.module.PortalModule;
import com.telsaria.studio.common.model.module.RestModule;
import com.telsaria.studio.common.model.module.ServiceModule;
import com.telsaria.studio.common.model.module.WebModule;
import com.telsaria.studio.backend.services.ProjectServices;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsManager {

    /**
     * Upper bound on the slot index, so at most ten files, stat-0.xml to stat-9.xml, are reused in
     * rotation.
     */
    private static final int MAX_STAT_FILES = 10;
    /**
     * Matching ignores case, so "STAT-12.XML" passes here too; createStatFile then ignores any
     * index outside 0..9.
     */
    protected static final Pattern STAT_FILE_PATTERN = Pattern.compile("stat-(\\d+)\\.xml", Pattern.CASE_INSENSITIVE);

    private static final String PROJECT_EVENT = "project";
    private static final String PROJECT_INFO_EVENT = "projectInfo";
    private static final String PROJECT_CLOSE_EVENT = "projectClose";
    private static final String PAGE_EVENT = "page";
    private static final String PAGE_COMMIT_EVENT = "pageCommit";
    private static final String GRADLE_EVENT = "gradle";
    private static final String EXCEPTION_EVENT = "exception";
    private static final String NOTIFICATION_EVENT = "notification";
    private static final String LOCAL_HISTORY_EVENT = "localHistory";

    /**
     * Used for both the connect timeout and the connection-request timeout in postStatFiles.
     */
    private static final int TIMEOUT_MS = 5000;

    Logger log = LoggerFactory.getLogger(getClass());

    private Settings settings;

    private AppLock taskQueue;

    private final Notifier installation;

    private final ProjectServices projectServices;

    private final ExecutorService executor;

    /**
     * File for the current session's events; createStatFile sets it, and a forced sendStats
     * captures it and then sets it to null.
     */
    Path statFile;
    /**
     * These fields are volatile so that resets made here are seen by tasks running on other
     * threads; both flags are cleared on project start and on project close.
     */
    volatile boolean statSent = false;
    volatile boolean statPending = false;

    public StatisticsManager(Settings settings, AppLock taskQueue, Notifier installation, ProjectServices projectServices) {
        this.settings = settings;
        this.taskQueue = taskQueue;
        this.installation = installation;
        this.projectServices = projectServices;
        // Upload tasks go to this executor rather than to the task queue used for enqueueing
        // events.
        executor = ExecutorFactory.createExecutor("StatManagerExecutor");
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts running uploads and drops queued send tasks when the bean is
        // destroyed.
        executor.shutdownNow();
    }

    /**
     * Starts a statistics session: picks a fresh stat file, submits a non-forced send, clears the
     * flags, then enqueues the project event with release, OS, Java version, optional installation
     * id and memory size.
     */
    public void sendProjectStart(Project project) {
        Long eventDate = new Date().getTime();

        // Runs first so that the send below and the project event both use the new slot.
        createStatFile();

        // Not forced, so statFile keeps pointing at the new file for the events that follow.
        sendStats(false);

        statSent = false;
        statPending = false;

        Map<String, String> vars = new HashMap<>();
        vars.put("a1", StudioUtils.getReleaseNumber());
        vars.put("a2", System.getProperty("os.name"));
        vars.put("a3", System.getProperty("java.version"));
        String installationId = installation.getInstallationId();
        // A blank installation id leaves a4 out instead of sending an empty value.
        if (StringUtils.isNotBlank(installationId))
            vars.put("a4", installationId);
        try {
            // This bean type is a JDK extension; if the cast or the call fails, the catch below
            // leaves b1 out.
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            Long bytes = os.getTotalPhysicalMemorySize();
            // Converts bytes to whole megabytes, e.g. 17179869184 / 1024 / 1024 = 16384.
            Long mbytes = bytes / 1024 / 1024;
            vars.put("b1", String.valueOf(mbytes.intValue()));
        } catch (Exception e) {
            // no memory size
            log.info("Unable to get memory size: " + e);
        }

        enqueueEvent(PROJECT_EVENT, eventDate, project, vars);
    }

    public void sendProjectOpen(Project project) {
        // Both methods only queue a task that is given this manager and the project; the caller
        // does not wait for it.
        taskQueue.execute(new ProjectOpenTask(this, project));
    }

    public void sendProjectChange(Project project) {
        taskQueue.execute(new ProjectChangeTask(this, project));
    }

    /**
     * Builds the projectInfo snapshot: platform version, module and add-on letter codes, IDE
     * flags, main database, Gradle version and counts of project elements.
     */
    final void sendProjectInfo(Project project) {
        Long eventDate = new Date().getTime();

        Map<String, String> vars = new HashMap<>();
        vars.put("a1", project.getBaseProjectsGroup().getVersion());
        StringBuilder modulesList = new StringBuilder();
        // Adds one letter per module, in module order, and skips other module types; e.g. one
        // DefaultModule and two FileModules give "dff".
        for (Module module : project.getModules()) {
            if (module instanceof DefaultModule) {
                modulesList.append("d");
            } else if (module instanceof PolymerModule) {
                modulesList.append("p");
            } else if (module instanceof FileModule) {
                modulesList.append("f");
            }
        }
        vars.put("a2", modulesList.toString());
        vars.put("a3", getAddonCodes(project));
        String ideVersion = project.isIdeIdea() ? "IDEA" : "";
        // With both IDE flags set, a4 becomes "IDEA + Eclipse"; with neither, a4 is left out.
        if (project.isIdeEclipse()) {
            if (StringUtils.isNotBlank(ideVersion)) {
                ideVersion = ideVersion + " + ";
            }
            ideVersion = ideVersion + "Eclipse";
        }
        if (StringUtils.isNotBlank(ideVersion)) {
            vars.put("a4", ideVersion);
        }

        if (project.getMainDbProperties() != null) {
            DbType dbType = project.getMainDbProperties().getType();
            // defaultString turns a null DBMS version into "", so only the type id is sent in that
            // case.
            vars.put("a5", dbType.getId()
                    + StringUtils.defaultString(dbType.getDbmsVersion()));
        }
        vars.put("a6", projectServices.getGradleVersion().toString());

        vars.put("b1", String.valueOf(project.getEntities().size()));
        vars.put("b2", String.valueOf(project.getEnums().size()));
        vars.put("b3", String.valueOf(project.getScreens().size()));
        vars.put("b4", String.valueOf(project.getServices().size()));
        vars.put("b5", String.valueOf(project.getEntityListeners().size()));
        // b6 is sent only when the project has a Polymer project.
        if (project.getPolymerProject() != null) {
            vars.put("b6", String.valueOf(project.getPolymerProject().getComponents().size()));
        }

        enqueueEvent(PROJECT_INFO_EVENT, eventDate, project, vars);
    }

    /**
     * Maps each app module to one letter, first by its Java type, then by artifact group for
     * add-ons without their own type. Modules that match neither add nothing; e.g. a RestModule
     * followed by a WebModule gives "rw".
     */
    private String getAddonCodes(Project project) {
        StringBuilder builder = new StringBuilder();
        for (AppModule appModule : project.getAppModules()) {
            if (appModule instanceof RestModule) {
                builder.append("r");
            } else if (appModule instanceof WebModule) {
                builder.append("w");
            } else if (appModule instanceof ServiceModule) {
                builder.append("s");
            } else if (appModule instanceof ComponentModule) {
                builder.append("c");
            } else if (appModule instanceof PortalModule) {
                builder.append("p");
            } else if (appModule instanceof BackendModule) {
                builder.append("b");
            } else if (Objects.equals(appModule.getArtifactGroup(), "com.telsaria.addon.zookeeper")) {
                builder.append("z");
            } else if (Objects.equals(appModule.getArtifactGroup(), "com.telsaria.addon.bi")) {
                builder.append("i");
            } else if (Objects.equals(appModule.getArtifactGroup(), "com.telsaria.addon.admintools")) {
                builder.append("a");
            } else if (Objects.equals(appModule.getArtifactGroup(), "com.telsaria.addon.cubajm")) {
                builder.append("m");
            } else if (Objects.equals(appModule.getArtifactGroup(), "com.telsaria.addon.dnd")) {
                builder.append("o");
            } else if (Objects.equals(appModule.getArtifactGroup(), "com.telsaria.webdav")) {
                builder.append("d");
            }
        }
        return builder.toString();
    }

    /**
     * Ends the session: resets the flags before enqueueing the close event, then forces a send
     * that captures the current file and clears statFile.
     */
    public void sendProjectClose(Project project) {
        Long eventDate = new Date().getTime();

        statSent = false;
        statPending = false;
        enqueueEvent(PROJECT_CLOSE_EVENT, eventDate, project, null);

        sendStats(true);
    }

    public void sendPage(Project project, String pageId) {
        Long eventDate = new Date().getTime();

        Map<String, String> vars = new HashMap<>();
        vars.put("a1", pageId);
        enqueueEvent(PAGE_EVENT, eventDate, project, vars);
    }

    public void sendPageCommit(@Nullable Project project, String pageId) {
        Long eventDate = new Date().getTime();

        Map<String, String> vars = new HashMap<>();
        vars.put("a1", pageId);
        enqueueEvent(PAGE_COMMIT_EVENT, eventDate, project, vars);
    }

    /**
     * Each task name becomes its own gradle event, and all of them share one timestamp; an empty
     * array enqueues nothing.
     */
    public void sendGradleTasks(Project project, String... taskNames) {
        Long eventDate = new Date().getTime();

        for (String taskName : taskNames) {
            Map<String, String> vars = new HashMap<>();
            vars.put("a1", taskName);
            enqueueEvent(GRADLE_EVENT, eventDate, project, vars);
        }
    }

    /**
     * The exception class name goes in a1 and the throwable travels with the task; a forced send
     * follows, so the error goes out without waiting for project close.
     */
    public void sendException(@Nullable Project project, Throwable ex) {
        Long eventDate = new Date().getTime();

        Map<String, String> vars = new HashMap<>();
        vars.put("a1", ex.getClass().getName());

        enqueueEvent(EXCEPTION_EVENT, eventDate, project, vars, ex);

        sendStats(true);
    }

    public void sendNotification(@Nullable Project project, String text, String level) {
        // Uses the name/value overload: text is passed as the name and level as the value.
        enqueueEvent(NOTIFICATION_EVENT, new Date().getTime(), project, text, level);
    }

    public void sendLocalHistory(@Nullable Project project, String message) {
        // Same overload as notifications, with a null value.
        enqueueEvent(LOCAL_HISTORY_EVENT, new Date().getTime(), project, message, null);
    }

    /**
     * Events are dropped here, before any task is created, when statistics are disabled or dev
     * mode is on; offline mode is checked only in sendStats.
     */
    private void enqueueEvent(String type, Long eventDate, @Nullable Project project,
                              Map<String, String> vars, Throwable ex) {
        if (!settings.isStatsEnabled())
            return;

        if (settings.isDevMode())
            return;

        taskQueue.execute(new EnqueueEventTask(this, type, eventDate, project, vars, ex));
    }


    private void enqueueEvent(String type, Long eventDate, Project project, String name, String value) {
        if (!settings.isStatsEnabled())
            return;

        if (settings.isDevMode())
            return;

        // Text events use a different task class from map events but pass the same checks.
        taskQueue.execute(new EnqueueTextEventTask(this, type, eventDate, project, name, value));
    }

    private void enqueueEvent(String type, Long eventDate, Project project, Map<String, String> vars) {
        // Map events that carry no throwable.
        enqueueEvent(type, eventDate, project, vars, null);
    }

    /**
     * Picks the slot: the lowest index 0..9 with no existing file, otherwise the index of the
     * least recently modified file. The chosen file is deleted so the session starts empty; e.g.
     * with stat-0 and stat-1 present slot 2 is used, and with all ten present and stat-3 oldest,
     * stat-3 is reused.
     */
    final void createStatFile() {
        Path studioDir = StudioUtils.getDataDir();
        try {
            // get last modified for each stat file
            Map<FileTime, Integer> lastModifiedMap = new TreeMap<>();
            for (Path file : listStatFiles()) {
                String name = file.getFileName().toString();
                Matcher matcher = STAT_FILE_PATTERN.matcher(name);
                if (matcher.find()) {
                    String index = matcher.group(1);
                    int i = Integer.parseInt(index);
                    if (i >= 0 && i < MAX_STAT_FILES) {
                        FileTime lastModified = Files.getLastModifiedTime(file);
                        lastModifiedMap.put(lastModified, i);
                    }
                }
            }

            // -1 means no free slot has been found yet.
            int i = -1;

            // try to find an unused index
            for (int j = 0; j < MAX_STAT_FILES; j++) {
                if (!lastModifiedMap.values().contains(j)) {
                    i = j;
                    break;
                }
            }

            // otherwise get oldest lastModified
            if (i == -1) {
                // Reached only when all ten indexes are in the map, so the map is not empty here.
                Map.Entry<FileTime, Integer> oldest = ((TreeMap<FileTime, Integer>) lastModifiedMap).firstEntry();
                i = oldest.getValue();
            }

            String statFileName = "stat-" + i + ".xml";
            statFile = Paths.get(studioDir.toString(), statFileName);

            Files.deleteIfExists(statFile);

        } catch (IOException e) {
            // If an I/O error occurs, statFile keeps its previous value.
            log.info("Unable to create stat file: " + e);
        }
    }

    /**
     * Creates the data directory when it is missing, so a first run lists nothing instead of
     * failing; matches() requires the whole file name to fit the pattern.
     */
    final List<Path> listStatFiles() throws IOException {
        List<Path> files = new ArrayList<>();
        Path studioDir = StudioUtils.getDataDir();
        Files.createDirectories(studioDir);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(studioDir)) {
            for (Path file : stream) {
                String name = file.getFileName().toString();
                Matcher matcher = STAT_FILE_PATTERN.matcher(name);
                if (matcher.matches()) {
                    files.add(file);
                }
            }
        }
        return files;
    }


    /**
     * Sends only when statistics are on, dev mode is off and the app is not offline. The file is
     * read into a local before a forced send clears the field, so the task still gets it while the
     * field no longer points to it.
     */
    private void sendStats(boolean force) {
        if (!settings.isStatsEnabled())
            return;

        if (settings.isDevMode())
            return;

        if (settings.isOfflineMode())
            return;

        log.info("Sending usage statistics");

        Path file = statFile;
        if (force) {
            statFile = null;
        }
        executor.submit(new SendStatsTask(this, force, file));
    }

    /**
     * Posts each file in a separate request, with a new client that is closed after each one. An
     * IOException from reading or posting ends the loop and propagates, so later files are not
     * sent.
     */
    private void postStatFiles(List<Path> files) throws IOException {
        String statsUrl = settings.getStatsUrl();

        for (Path file : files) {
            // wrap the stored events in a single root element
            String eventsString = "<events>" + FileUtils2.readFile(file) + "</events>";

            PostResponseHandler responseHandler = new PostResponseHandler(this, file);

            try (CloseableHttpClient httpclient = HttpClientBuilder.create().useSystemProperties().build()) {
                HttpPost post = new HttpPost(statsUrl);
                // Only the connect and connection-request timeouts are set; the socket read
                // timeout stays at the library default.
                RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                        .setConnectTimeout(TIMEOUT_MS)
                        .setConnectionRequestTimeout(TIMEOUT_MS)
                        .build();
                post.setConfig(requestConfig);
                post.setEntity(new StringEntity(eventsString, ContentType.APPLICATION_XML));

                httpclient.execute(post, responseHandler);
            }
        }
    }
}
