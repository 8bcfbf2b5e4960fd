/*
 * Collects IDE usage events into rotating local XML files and uploads them to a statistics server.
 * Report methods build a short attribute map and hand a write task to the TaskRunner, which
 * appends one element to the current stat file. selectStatFile picks that file at startup from ten
 * numbered slots, and sendStats queues upload work on a private single-thread executor. Events and
 * uploads are dropped while statistics are disabled or the IDE is offline, and uploads are also
 * skipped under test.
 */
package com.telsaria.studio.backend.statistics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.IdeInfo;
import com.telsaria.studio.backend.TaskRunner;
import com.telsaria.studio.backend.repository.RepositorySettings;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioContext;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.module.BaseProject;
import com.telsaria.studio.common.model.module.ChartsModule;
import com.telsaria.studio.common.model.module.CcPaymentsAddon;
import com.telsaria.studio.common.model.module.FtsProject;
import com.telsaria.studio.common.model.module.ReportsProject;
import com.telsaria.studio.common.model.module.WorkflowProject;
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
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageStatsManager {

    /**
     * Stat files use suffixes 0 to 9, so at most ten are rotated; a file with a suffix outside
     * that range is listed but never chosen.
     */
    private static final int MAX_STAT_FILES = 10;
    /**
     * Matching is case-insensitive, so STAT-4.XML also counts; listStatFiles requires the whole
     * name to match.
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
     * Connect timeout for each upload request, in milliseconds.
     */
    private static final int SEND_TIMEOUT_MS = 5000;

    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The file the current session writes to; selectStatFile sets it, and sendStats clears it
     * after a project close or an exception.
     */
    Path statFile;

    /**
     * Volatile so that a reset made on one thread is seen by other threads without locking.
     */
    volatile boolean projectReady = false;
    volatile boolean ideReady = false;

    private StudioContext config;
    private TaskRunner taskRunner;
    private final IdeInfo ideInfo;
    private final RepositorySettings installation;
    private final ExecutorService executor;

    public UsageStatsManager(StudioContext config, TaskRunner taskRunner, IdeInfo ideInfo, RepositorySettings installation) {
        this.config = config;
        this.taskRunner = taskRunner;
        this.ideInfo = ideInfo;
        this.installation = installation;

        // One named worker thread runs every upload, so uploads execute one at a time in
        // submission order.
        executor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("StatManagerExecutor").build()
        );
    }

    @PreDestroy
    public void shutdownExecutor() {
        // Interrupts a running upload and discards queued ones; the container calls this before
        // disposing of the bean.
        executor.shutdownNow();
    }

    public void reportStartup(Project project) {
        Long ts = new Date().getTime();
        // selectStatFile runs first, so sendStats hands the upload task the newly chosen path
        // rather than a previous one.
        selectStatFile();
        sendStats(false);
        projectReady = false;
        ideReady = false;

        Map<String, String> attributes = new HashMap<>();
        // a1 to a4 carry the instance id, OS name, Java version and, when not blank, the IDE name;
        // b1 is total physical memory in whole megabytes.
        attributes.put("a1", UrlUtils.getInstanceId());
        attributes.put("a2", System.getProperty("os.name"));
        attributes.put("a3", System.getProperty("java.version"));

        String ideName = ideInfo.getIdeInfo();
        if (StringUtils.isNotBlank(ideName)) {
            attributes.put("a4", ideName);
        }

        try {
            // Any exception from the cast or the call is logged, and only b1 is left out; the
            // event is still sent. Example: 17179869184 bytes / 1024 / 1024 = 16384.
            OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            long mb = osBean.getTotalPhysicalMemorySize() / 1024 / 1024;
            attributes.put("b1", String.valueOf(Long.valueOf(mb).intValue()));
        } catch (Exception e) {
            log.info("Unable to get memory size: " + e);
        }

        sendEventWithAttributes(PROJECT_EVENT, ts, project, attributes);
    }

    public void onProjectOpened(Project project) {
        taskRunner.execute(new ProjectOpenedTask(this, project));
    }

    public void onIdeStarted(Project project) {
        taskRunner.execute(new IdeStartedTask(this, project));
    }

    /**
     * Builds the projectInfo event. a2 and a3 hold one letter per recognised module and base
     * project, in iteration order, and other types add nothing. Desktop and portal modules with
     * the reports and charts base projects yield a2 "dp" and a3 "rc".
     */
    final void sendProjectInfo(Project project) {
        Long ts = new Date().getTime();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("a1", project.getBaseProjectsGroup().getVersion());

        StringBuilder sb = new StringBuilder();
        for (AppModule module : project.getModules()) {
            if (module instanceof DesktopModule) {
                sb.append("d");
            } else if (module instanceof PortalModule) {
                sb.append("p");
            } else if (module instanceof PolymerClientModule) {
                sb.append("f");
            }
        }
        attributes.put("a2", sb.toString());

        sb = new StringBuilder();
        for (BaseProject baseProject : project.getBaseProjects()) {
            if (baseProject instanceof ReportsProject) {
                sb.append("r");
            } else if (baseProject instanceof WorkflowProject) {
                sb.append("w");
            } else if (baseProject instanceof FtsProject ) {
                sb.append("s");
            } else if (baseProject instanceof ChartsModule) {
                sb.append("c");
            } else if (baseProject instanceof CcPaymentsAddon) {
                sb.append("p");
            }
        }
        attributes.put("a3", sb.toString());

        // a4 becomes "IDEA", "Eclipse" or "IDEA + Eclipse", and is omitted when neither flag is
        // set.
        String ide = project.isIdeIdea() ? "IDEA" : "";
        if (project.isIdeEclipse()) {
            if (StringUtils.isNotBlank(ide)) {
                ide = ide + " + ";
            }
            ide = ide + "Eclipse";
        }
        if (StringUtils.isNotBlank(ide)) {
            attributes.put("a4", ide);
        }

        if (project.getMainDbProperties() != null) {
            DatabaseType dbType = project.getMainDbProperties().getType();
            // a5 joins the database type id and its DBMS version with no separator; a null version
            // adds nothing.
            attributes.put("a5", dbType.getId() + StringUtils.defaultString(dbType.getDbmsVersion()));
        }

        attributes.put("a6", installation.getInstallationId().toString());

        // b1 to b5 count entities, enums, screens, services and entity listeners; b6 counts
        // Polymer components and is present only when the project has a Polymer project.
        attributes.put("b1", String.valueOf(project.getEntities().size()));
        attributes.put("b2", String.valueOf(project.getEnums().size()));
        attributes.put("b3", String.valueOf(project.getScreens().size()));
        attributes.put("b4", String.valueOf(project.getServices().size()));
        attributes.put("b5", String.valueOf(project.getEntityListeners().size()));

        if (project.getPolymerProject() != null) {
            attributes.put("b6", String.valueOf(project.getPolymerProject().getComponents().size()));
        }

        sendEventWithAttributes(PROJECT_INFO_EVENT, ts, project, attributes);
    }

    public void reportProjectClose(Project project) {
        Long ts = new Date().getTime();
        // The close event is queued before sendStats(true), which then clears statFile and gives
        // the session's file to the upload task.
        projectReady = false;
        ideReady = false;
        sendEventWithAttributes(PROJECT_CLOSE_EVENT, ts, project, null);
        sendStats(true);
    }

    public void reportPage(Project project, String name) {
        Long ts = new Date().getTime();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("a1", name);
        sendEventWithAttributes(PAGE_EVENT, ts, project, attributes);
    }

    public void reportPageCommit(@Nullable Project project, String name) {
        Long ts = new Date().getTime();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("a1", name);
        sendEventWithAttributes(PAGE_COMMIT_EVENT, ts, project, attributes);
    }

    public void reportGradleTasks(Project project, String... taskNames) {
        Long ts = new Date().getTime();
        // Each task name becomes its own gradle event, all sharing one timestamp; passing no names
        // sends no events.
        for (String taskName : taskNames) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("a1", taskName);
            sendEventWithAttributes(GRADLE_EVENT, ts, project, attributes);
        }
    }

    public void reportException(@Nullable Project project, Throwable e) {
        Long ts = new Date().getTime();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("a1", e.getClass().getName());
        sendEventWithThrowable(EXCEPTION_EVENT, ts, project, attributes, e);

        // An exception triggers an immediate upload and, like a project close, clears statFile.
        sendStats(true);
    }

    public void reportNotification(@Nullable Project project, String caption, String description) {
        // The caption becomes the message, written as e1, and the description becomes the details,
        // written as e2.
        sendEventWithMessages(NOTIFICATION_EVENT, new Date().getTime(), project, caption, description);
    }

    public void reportLocalHistory(@Nullable Project project, String description) {
        // Local history events carry only a message; their details are always null.
        sendEventWithMessages(LOCAL_HISTORY_EVENT, new Date().getTime(), project, description, null);
    }

    private void sendEventWithThrowable(String action, Long timestamp, @Nullable Project project,
                                  Map<String, String> attributes, Throwable throwable) {
        // Events are dropped silently when statistics are disabled or the IDE is offline, before
        // any task is created.
        if (!config.isStatisticsEnabled()) {
            return;
        }
        if (config.isOffline()) {
            return;
        }
        taskRunner.execute(new EventWriteTask(this, action, timestamp, project, attributes, throwable));
    }

    private void sendEventWithMessages(String action, Long timestamp, Project project,
                                       String message, String details) {
        if (!config.isStatisticsEnabled()) {
            return;
        }
        if (config.isOffline()) {
            return;
        }
        taskRunner.execute(new MessageEventWriteTask(this, action, timestamp, project, message, details));
    }


    private void sendEventWithAttributes(String action, Long timestamp, Project project,
                                        Map<String, String> attributes) {
        // Attribute-only events reuse the throwable path with a null throwable, so no e1 or e2
        // children are written.
        sendEventWithThrowable(action, timestamp, project, attributes, null);
    }

    /**
     * Picks a free stat file slot, or reuses the one with the oldest modification time.
     */
    final void selectStatFile() {
        Path statsDirectory = UrlUtils.getStatsDirectory();
        try {
            // Example: with stat-0 to stat-9 all present and stat-3 the oldest, no slot is free
            // and 3 is reused; if stat-2 were missing, 2 would be chosen. The chosen file is then
            // deleted so that the session starts empty.
            int fileNumber = -1;
            TreeMap<FileTime, Integer> fileTimes = new TreeMap<>();
            List<Path> files = listStatFiles();
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                Matcher matcher = STAT_FILE_PATTERN.matcher(fileName);
                if (matcher.find()) {
                    int suffix = Integer.parseInt(matcher.group(1));
                    if (suffix >= 0 && suffix < MAX_STAT_FILES) {
                        // Keys are modification times, so two files with the same time keep only
                        // the later-listed suffix, and the other slot is then treated as free.
                        fileTimes.put(Files.getLastModifiedTime(file), suffix);
                    }
                }
            }
            for (int i = 0; i < MAX_STAT_FILES; i++) {
                if (!fileTimes.values().contains(i)) {
                    fileNumber = i;
                    break;
                }
            }
            if (fileNumber == -1) {
                // firstEntry holds the earliest modification time because TreeMap sorts its keys
                // ascending.
                fileNumber = fileTimes.firstEntry().getValue();
            }
            String statFileName = "stat-" + fileNumber + ".xml";
            statFile = Paths.get(statsDirectory.toString(), statFileName);
            Files.deleteIfExists(statFile);
        } catch (IOException e) {
            log.info("Unable to create stat file: " + e);
        }
    }

    final List<Path> listStatFiles() throws IOException {
        List<Path> files = new ArrayList<>();
        Path statsDirectory = UrlUtils.getStatsDirectory();
        // Creates the stats directory if needed, so a first run lists nothing instead of failing.
        Files.createDirectories(statsDirectory);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(statsDirectory)) {
            for (Path file : stream) {
                String fileName = file.getFileName().toString();
                Matcher matcher = STAT_FILE_PATTERN.matcher(fileName);
                if (matcher.matches()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private void sendStats(boolean isAfterProjectClose) {
        if (!config.isStatisticsEnabled()) {
            return;
        }
        if (config.isOffline()) {
            return;
        }
        // The under-test check applies only to uploads; event writing is gated only by the enabled
        // and offline checks.
        if (config.isUnderTest())
            return;

        log.info("Sending usage statistics");
        // statFile is copied into a local before it is cleared, so the upload task gets the file
        // in use even when the field is reset to null for the next session.
        Path currentStatFile = statFile;
        if (isAfterProjectClose) {
            statFile = null;
        }
        executor.submit(new StatsUploadTask(this, isAfterProjectClose, currentStatFile));
    }

    private void uploadStatFiles(List<Path> files) {
        String url = config.getStatsUrl();
        for (Path file : files) {
            String content = FileUtils2.readEncoded(file);
            // Stat files hold a run of top-level elements with no root, so the content is wrapped
            // in one events element to form a single XML document.
            content = "<events>" + content + "</events>";
            UploadResponseHandler responseHandler = new UploadResponseHandler(this, file);
            try {
                // Each file is posted as application/xml with a five-second connect timeout, and
                // its response goes to an UploadResponseHandler bound to that file; an IOException
                // is logged and the loop moves on to the next file.
                Request.Post(url).connectTimeout(SEND_TIMEOUT_MS)
                        .bodyString(content, ContentType.APPLICATION_XML)
                        .execute().handleResponse(responseHandler);
            } catch (IOException e) {
                log.info("Unable to send stat file: " + e);
            }
        }
    }

}
