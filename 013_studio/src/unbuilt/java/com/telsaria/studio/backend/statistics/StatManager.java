/*
 * Collects usage events for the studio into rotating stat-N.xml files in the stat directory and
 * uploads them to the configured statistics URL. Report methods build an event name, a timestamp
 * and short coded attributes, then pass them to writeEvent or writeTextEvent. Those hand a task to
 * the async runner unless statistics are disabled or standard mode is active. Opening a project
 * picks a fresh file slot and sends the other files; closing it or reporting an exception sends
 * everything, current file included, on one dedicated upload thread.
 */
package com.telsaria.studio.backend.statistics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.AsyncRunner;
import com.telsaria.studio.backend.Labeled;
import com.telsaria.studio.backend.credentials.CredentialsProvider;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.project.ChartsProject;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.CcPaymentsProject;
import com.telsaria.studio.common.model.project.FtsProject;
import com.telsaria.studio.common.model.project.ReportsProject;
import com.telsaria.studio.common.model.project.WorkflowProject;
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
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatManager {

    /**
     * Slots 0 to 9; files with other indexes are ignored when choosing a slot.
     */
    private static final int MAX_STAT_FILES = 10;

    /**
     * Group 1 is the slot index; matching ignores case, so STAT-3.XML also counts.
     */
    protected static final Pattern STAT_FILE_PATTERN = Pattern.compile("stat-(\\d+)\\.xml", Pattern.CASE_INSENSITIVE);

    /**
     * These constants are passed on as event names, which WriteEventTask and WriteTextEventTask
     * use as the element tag.
     */
    private static final String EVENT_PROJECT = "project";

    private static final String EVENT_PROJECT_INFO = "projectInfo";

    private static final String EVENT_PROJECT_CLOSE = "projectClose";

    private static final String EVENT_PAGE = "page";

    private static final String EVENT_PAGE_COMMIT = "pageCommit";

    private static final String EVENT_GRADLE = "gradle";

    private static final String EVENT_EXCEPTION = "exception";

    private static final String EVENT_NOTIFICATION = "notification";

    private static final String EVENT_LOCAL_HISTORY = "localHistory";

    /**
     * Applied only as the connect timeout of each upload request.
     */
    private static final int UPLOAD_TIMEOUT_MS = 5000;

    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * File of the current session; prepareStatFile chooses it, and a send that includes the
     * current file clears it to null.
     */
    Path statFile;

    /**
     * Set when the project is reported ready; project info is sent once both flags are set
     */
    volatile boolean projectReady = false;
    /**
     * Set when the UI is reported ready; project info is sent once both flags are set
     */
    volatile boolean uiReady = false;

    private StudioConfig statsSettings;
    private AsyncRunner taskExecutor;
    private final Labeled sessionProvider;
    private final CredentialsProvider platformInfo;

    /**
     * A single thread named StatManagerExecutor, so uploads run one at a time and off the caller's
     * thread.
     */
    private final ExecutorService uploadExecutor;

    public StatManager(StudioConfig statsSettings, AsyncRunner taskExecutor,
                       Labeled sessionProvider, CredentialsProvider platformInfo) {
        this.statsSettings = statsSettings;
        this.taskExecutor = taskExecutor;
        this.sessionProvider = sessionProvider;
        this.platformInfo = platformInfo;
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("StatManagerExecutor").build();
        uploadExecutor = Executors.newSingleThreadExecutor(threadFactory);
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts a running upload and drops any queued ones.
        uploadExecutor.shutdownNow();
    }

    public void reportProjectOpened(Project project) {
        Long timestamp = new Date().getTime();
        // Choosing the new file first lets the send below exclude it while sending the files left
        // by earlier sessions.
        prepareStatFile();
        sendStats(false);

        // Clears readiness from any earlier project, so the loaded event waits for this project's
        // own ready signals.
        projectReady = false;
        uiReady = false;

        Map<String, String> attributes = new HashMap<>();


        // a1 is the studio version, a2 the OS name, a3 the Java version, and a4 the session label,
        // added only when it is not blank.
        attributes.put("a1", StudioPaths.getVersion());
        attributes.put("a2", System.getProperty("os.name"));
        attributes.put("a3", System.getProperty("java.version"));
        String label = sessionProvider.getLabel();
        if (StringUtils.isNotBlank(label))
            attributes.put("a4", label);
        try {
            // Needs the com.sun.management bean; if the cast or call fails, the error is logged
            // and b1 is left out. Bytes become MiB: 17179869184 / 1024 / 1024 = 16384.
            long totalMem = ((OperatingSystemMXBean) ManagementFactory
                    .getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1024 / 1024;
            attributes.put("b1", String.valueOf(((Long) totalMem).intValue()));
        } catch (Exception e) {
            log.info("Unable to get memory size: " + e);
        }

        writeEvent(EVENT_PROJECT, timestamp, project, attributes);
    }

    public void onProjectReady(Project project) {
        // Hands the readiness step to the async runner instead of running it on the caller's
        // thread.
        taskExecutor.runAsync(new SetProjectReadyTask(this, project));
    }

    public void onUiReady(Project project) {
        // Same hand-off for the UI side.
        taskExecutor.runAsync(new SetUiReadyTask(this, project));
    }

    /**
     * Builds the projectInfo event from the platform version, coded module and base-project lists,
     * IDE, main database, the status from platformInfo and element counts.
     */
    final void sendProjectInfo(Project project) {
        Long timestamp = new Date().getTime();
        Map<String, String> attributes = new HashMap<>();

        attributes.put("a1", project.getBaseProjectsGroup().getVersion());

        StringBuilder sb = new StringBuilder();
        // One letter per module: d for desktop, p for portal, nothing for other kinds; a desktop
        // and a portal module give "dp".
        for (Module module : project.getModules()) {
            if (module instanceof DesktopModule)
                sb.append("d");
            else if (module instanceof PortalModule)
                sb.append("p");
        }

        attributes.put("a2", sb.toString());

        sb = new StringBuilder();
        // One letter per base project: r for reports, w for workflow, s for FtsProject, c for
        // charts, p for CcPaymentsProject; unmatched kinds add nothing.
        for (BaseProject baseProject : project.getBaseProjects()) {
            if (baseProject instanceof ReportsProject)
                sb.append("r");
            else if (baseProject instanceof WorkflowProject)
                sb.append("w");
            else if (baseProject instanceof FtsProject)
                sb.append("s");
            else if (baseProject instanceof ChartsProject)
                sb.append("c");
            else if (baseProject instanceof CcPaymentsProject)
                sb.append("p");
        }

        attributes.put("a3", sb.toString());

        // Gives "IDEA", "Eclipse" or "IDEA + Eclipse", and no a4 at all when neither is set.
        String ide = project.isIdeIdea() ? "IDEA" : "";
        if (project.isIdeEclipse())
            ide += (StringUtils.isNotBlank(ide) ? " + " : "") + "Eclipse";

        if (StringUtils.isNotBlank(ide))
            attributes.put("a4", ide);

        // a5 joins the db type id with its DBMS version, or with nothing when the version is null.
        if (project.getMainDbProperties() != null) {
            DbType dbType = project.getMainDbProperties().getType();
            attributes.put("a5", dbType.getId() + StringUtils.defaultString(dbType.getDbmsVersion()));
        }

        attributes.put("a6", this.platformInfo.getStatus().toString());

        // b1 to b5 count entities, enums, screens, services and entity listeners.
        attributes.put("b1", String.valueOf(project.getEntities().size()));
        attributes.put("b2", String.valueOf(project.getEnums().size()));
        attributes.put("b3", String.valueOf(project.getScreens().size()));
        attributes.put("b4", String.valueOf(project.getServices().size()));
        attributes.put("b5", String.valueOf(project.getEntityListeners().size()));

        writeEvent(EVENT_PROJECT_INFO, timestamp, project, attributes);
    }

    public void reportProjectClose(Project project) {
        Long timestamp = new Date().getTime();
        // Flags are cleared before the close event, so readiness does not carry over to the next
        // project.
        projectReady = false;
        uiReady = false;
        writeEvent(EVENT_PROJECT_CLOSE, timestamp, project, null);
        // true: the current file is uploaded too and stops being current.
        sendStats(true);
    }

    public void reportPage(Project project, String pageUrl) {
        Long timestamp = new Date().getTime();

        Map<String, String> attributes = new HashMap<>();
        attributes.put("a1", pageUrl);
        writeEvent(EVENT_PAGE, timestamp, project, attributes);
    }

    public void reportPageCommit(@Nullable Project project, String pageUrl) {
        Long timestamp = new Date().getTime();

        Map<String, String> attributes = new HashMap<>();
        attributes.put("a1", pageUrl);
        writeEvent(EVENT_PAGE_COMMIT, timestamp, project, attributes);
    }

    public void reportGradleTasks(Project project, String... tasks) {
        Long timestamp = new Date().getTime();

        // One event per task, all sharing one timestamp; no tasks means no events.
        for (String task : tasks) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("a1", task);
            writeEvent(EVENT_GRADLE, timestamp, project, attributes);
        }
    }

    public void reportException(@Nullable Project project, Throwable e) {
        Long timestamp = new Date().getTime();

        Map<String, String> attributes = new HashMap<>();
        attributes.put("a1", e.getClass().getName());
        // The throwable's message and stack trace travel with the event, and the send below
        // uploads at once, current file included.
        writeEvent(EVENT_EXCEPTION, timestamp, project, attributes, e);
        sendStats(true);
    }

    public void reportNotification(@Nullable Project project, String shortText, String longText) {
        Long timestamp = new Date().getTime();
        writeTextEvent(EVENT_NOTIFICATION, timestamp, project, shortText, longText);
    }

    public void reportLocalHistory(@Nullable Project project, String text) {
        Long timestamp = new Date().getTime();
        // The text goes in as the short text only; the long text is null.
        writeTextEvent(EVENT_LOCAL_HISTORY, timestamp, project, text, null);
    }

    /**
     * Disabled statistics and standard mode each drop the event before any task is created.
     */
    private void writeEvent(String eventName, Long timestamp, @Nullable Project project, Map<String, String> attributes,
                            Throwable e) {
        if (!statsSettings.isStatEnabled()) {
            return;
        }
        if (statsSettings.isStandardModeActive()) {
            return;
        }
        taskExecutor.runAsync(new WriteEventTask(this, eventName, timestamp, project, attributes, e));
    }

    private void writeTextEvent(String eventName, Long timestamp, Project project, String shortText, String longText) {
        if (!statsSettings.isStatEnabled()) {
            return;
        }
        if (statsSettings.isStandardModeActive()) {
            return;
        }
        taskExecutor.runAsync(
                new WriteTextEventTask(this, eventName, timestamp, project, shortText, longText));
    }

    /**
     * Convenience form for events without a throwable.
     */
    private void writeEvent(String eventName, Long timestamp, Project project, Map<String, String> attributes) {
        writeEvent(eventName, timestamp, project, attributes, null);
    }

    /**
     * Picks the lowest free slot: with stat-0, stat-1 and stat-3 present it chooses 2. When all
     * ten exist, the slot of the file with the earliest modification time is reused. The chosen
     * file is deleted so the session starts empty; on an IOException the error is logged and
     * statFile keeps its previous value.
     */
    final void prepareStatFile() {
        Path dir = StudioPaths.getStatDir();
        try {
            // Ordered by modification time, so firstEntry is the oldest file; two files with the
            // same time keep only the index seen later.
            TreeMap<FileTime, Integer> map = new TreeMap<>();
            List<Integer> usedIndexes = new ArrayList<>();
            for (Path file : listStatFiles()) {
                String fileName = file.getFileName().toString();
                Matcher matcher = STAT_FILE_PATTERN.matcher(fileName);
                if (matcher.find()) {
                    int index = Integer.parseInt(matcher.group(1));
                    if (index >= 0 && index < MAX_STAT_FILES) {
                        FileTime lastModifiedTime = Files.getLastModifiedTime(file);
                        map.put(lastModifiedTime, index);
                        usedIndexes.add(index);
                    }
                }
            }

            int statFileIndex = -1;
            for (int i = 0; i < MAX_STAT_FILES; i++) {
                if (!usedIndexes.contains(i)) {
                    statFileIndex = i;
                    break;
                }
            }

            // all slots are taken: reuse the oldest file
            if (statFileIndex == -1) {
                statFileIndex = map.firstEntry().getValue();
            }

            String fileName = "stat-" + statFileIndex + ".xml";
            statFile = Paths.get(dir.toString(), fileName);
            Files.deleteIfExists(statFile);
        } catch (IOException e) {
            log.info("Unable to create stat file: " + e);
        }
    }

    /**
     * Creates the stat directory if needed and returns the files whose whole name matches the
     * pattern, in the directory stream's unspecified order.
     */
    final List<Path> listStatFiles() throws IOException {
        List<Path> result = new ArrayList<>();
        Path dir = StudioPaths.getStatDir();
        Files.createDirectories(dir);
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir)) {
            for (Path file : paths) {
                String fileName = file.getFileName().toString();
                Matcher matcher = STAT_FILE_PATTERN.matcher(fileName);
                if (matcher.matches()) {
                    result.add(file);
                }
            }
        }
        return result;

    }

    private void sendStats(boolean includeCurrentFile) {
        if (!statsSettings.isStatEnabled()) {
            return;
        }
        // Offline mode stops uploads only; writeEvent and writeTextEvent check just the first two
        // conditions.
        if (statsSettings.isStandardModeActive() || statsSettings.isOfflineMode()) {
            return;
        }
        log.info("Sending usage statistics");
        // Read before clearing, so the task still gets the file that was current.
        Path file = statFile;
        if (includeCurrentFile) {
            statFile = null;
        }
        uploadExecutor.submit(new SendStatsTask(this, includeCurrentFile, file));
    }

    /**
     * Files hold bare sibling elements, so each body is wrapped in <events> to form one XML
     * document. Files are posted one at a time as application/xml. An IOException on one file
     * stops the loop and propagates, leaving the rest unsent in this call.
     */
    void uploadStatFiles(List<Path> files) throws IOException {
        String statUrl = statsSettings.getStatUrl();
        for (Path file : files) {
            String body = "<events>" + FileUtils2.readToString(file) + "</events>";
            UploadResponseHandler handler = new UploadResponseHandler(this, file);
            Request.Post(statUrl).connectTimeout(UPLOAD_TIMEOUT_MS)
                    .bodyString(body, ContentType.APPLICATION_XML)
                    .execute().handleResponse(handler);
        }
    }
}
