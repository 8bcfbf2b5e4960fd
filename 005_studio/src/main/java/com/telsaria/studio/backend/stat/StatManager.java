/*
 * Records IDE usage events into numbered XML statistics files and uploads those files to a
 * configured statistics server. Lifecycle callbacks such as project open, load, close, page,
 * build-task, exception and notification build small key/value maps and hand them to write tasks
 * on the application lock, which share the public currentFile and readiness flags with this class.
 * Opening a project picks a fresh file slot first, so later events have a target. Closing a
 * project or reporting an exception detaches the current file and queues an upload on a private
 * executor. Recording and uploading both stop when statistics are disabled or the IDE is
 * read-only; offline mode blocks only the upload.
 */
package com.telsaria.studio.backend.stat;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.UiWrapper;
import com.telsaria.studio.backend.license.SubscriptionManager;
import com.telsaria.studio.backend.statistics.SendStatsTask;
import com.telsaria.studio.backend.statistics.SetProjectReadyTask;
import com.telsaria.studio.backend.statistics.SetUiReadyTask;
import com.telsaria.studio.backend.statistics.WriteEventTask;
import com.telsaria.studio.backend.statistics.WriteTextEventTask;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.ExternalConfigManager;
import com.telsaria.studio.common.HttpRequestHelper;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BpmProject;
import com.telsaria.studio.common.model.base.CCPaymentsProject;
import com.telsaria.studio.common.model.base.ChartsProject;
import com.telsaria.studio.common.model.base.FtsProject;
import com.telsaria.studio.common.model.base.ReportsProject;
import com.telsaria.studio.common.model.base.WorkflowProject;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatManager {

    /**
     * Upper bound on file slots: names run stat-0.xml to stat-9.xml, and once all ten exist the
     * oldest slot is reused.
     */
    private static final int MAX_STAT_FILES = 10;

    /**
     * Case-insensitive, so a file named STAT-3.XML also counts. getStatFiles requires the whole
     * name to match, while createStatFile only searches within names already filtered that way.
     */
    protected static final Pattern STAT_FILE_NAME_PATTERN = Pattern.compile("stat-(\\d+)\\.xml", Pattern.CASE_INSENSITIVE);

    /**
     * Fallback map from an add-on artifact group to the single symbol written into the components
     * field. It is used only when the external configuration supplies no entries at all.
     */
    private static final Map<String, String> DEFAULT_TRACKING_ADDONS = new HashMap<>();

    static {
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.addon.zookeeper", "z");
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.addon.bi", "i");
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.addon.admintools", "a");
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.addon.cubajm", "m");
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.addon.dnd", "o");
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.webdav", "d");
    }

    private static final String OPEN_PROJECT = "project";
    private static final String PROJECT_INFO = "projectInfo";
    private static final String PROJECT_CLOSE = "projectClose";
    private static final String PAGE_OPEN = "page";
    private static final String PAGE_COMMIT = "pageCommit";
    private static final String GRADLE_TASK = "gradle";
    private static final String EXCEPTION = "exception";
    private static final String NOTIFICATION = "notification";
    private static final String LOCAL_HISTORY = "localHistory";

    private static final int CONNECTION_TIMEOUT = 5000; // 5 second

    public Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Target of the current session's events. It is set by createStatFile and cleared by
     * sendStats(true), so it can be null between a close and the next project open.
     */
    public Path currentFile;
    /**
     * Cleared on project open and close. Both flags are volatile because other threads may read
     * them.
     */
    public volatile boolean viewsLoaded = false;
    public volatile boolean projectLoaded = false;

    private Config config;
    private AppLock appLock;
    private final UiWrapper uiWrapper;
    private final SubscriptionManager subscriptionManager;
    private final ExecutorService executor;
    private final ExternalConfigManager externalConfigManager;

    public StatManager(Config config,
                       AppLock appLock,
                       UiWrapper uiWrapper,
                       SubscriptionManager subscriptionManager,
                       ExternalConfigManager externalConfigManager) {
        this.config = config;
        this.appLock = appLock;
        this.uiWrapper = uiWrapper;
        this.subscriptionManager = subscriptionManager;
        this.externalConfigManager = externalConfigManager;
        // Uploads run here, off the caller's thread, so network time never blocks the IDE
        // callbacks.
        this.executor = StudioExecutors.newSingleThreadExecutor("StatManagerExecutor");
    }

    /**
     * shutdownNow interrupts a running upload and drops queued ones. Any sendStats call after this
     * would have its task rejected by the executor.
     */
    @PreDestroy
    public void stop() {
        executor.shutdownNow();
    }

    /**
     * The order matters: a new slot is chosen before earlier files are queued for upload, and the
     * open event is written only after that. The timestamp is taken first, so it reflects the
     * moment of the call.
     */
    public void onOpenProject(Project prj) {
        Long ts = new Date().getTime();
        createStatFile();
        // Passing false leaves the freshly chosen file out of the upload, since it is about to
        // receive this session's events.
        sendStats(false);
        viewsLoaded = false;
        projectLoaded = false;

        Map<String, String> data = new HashMap<>();
        data.put("a1", Studio.getReleaseNumber());
        data.put("a2", System.getProperty("os.name"));
        data.put("a3", System.getProperty("java.version"));
        String browserInfo = uiWrapper.getBrowserInfo();
        if (StringUtils.isNotBlank(browserInfo))
            data.put("a4", browserInfo);

        try {
            // The cast and the call are inside the try, so a JVM whose bean lacks this extended
            // interface only logs a message and omits b1.
            OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            Long memorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
            // Bytes to mebibytes by two integer divisions, for example 17179869184 bytes / 1024 /
            // 1024 = 16384.
            Long memorySizeInMb = memorySize / 1024 / 1024;
            data.put("b1", String.valueOf(memorySizeInMb.intValue()));
        } catch (Exception e) {
            log.info("Unable to get memory size: " + e);
        }

        writeEvent(OPEN_PROJECT, ts, prj, data);
    }

    /**
     * Recording is deferred to a task run under the application lock rather than done inline.
     */
    public void onViewsLoaded(Project project) {
        appLock.execute(new SetUiReadyTask(this, project));
    }

    public void onProjectLoaded(Project project) {
        appLock.execute(new SetProjectReadyTask(this, project));
    }

    /**
     * Builds the project-info event from the loaded model: a1 holds the version, a2 a module-type
     * string, a3 component symbols, a4 the IDE, a5 the database, a6 subscription info, and b1 to
     * b6 are counts.
     */
    public void writeProjectLoadedEvent(Project project) {
        Long ts = new Date().getTime();
        Map<String, String> data = new HashMap<>();
        data.put("a1", project.getBaseProjectsGroup().getVersion());

        StringBuilder modules = new StringBuilder();
        // One letter per module in model order; unrecognised module kinds add nothing. For
        // example, a desktop and a portal module give "dp".
        for (Module module : project.getModules()) {
            if (module instanceof Module.Desktop)
                modules.append("d");
            else if (module instanceof Module.Portal)
                modules.append("p");
            else if (module instanceof Module.PolymerClient)
                modules.append("f");
        }
        data.put("a2", modules.toString());

        data.put("a3", fillTelsariaComponentsInfo(project));

        // When both IDE flags are set, the value becomes the two names joined by " + ". When
        // neither is set, a4 is left out rather than stored as empty.
        String ideInfo = project.isIdeIdea() ? "IDEA" : "";
        if (project.isIdeEclipse()) {
            if (StringUtils.isNotBlank(ideInfo))
                ideInfo += " + ";
            ideInfo += "Eclipse";
        }
        if (StringUtils.isNotBlank(ideInfo))
            data.put("a4", ideInfo);
        if (project.getMainDbProperties() != null) {
            DbType dbType = project.getMainDbProperties().getType();
            // defaultString turns a null DBMS version into "", so a5 is then just the type id.
            String dbInfo = dbType.getId() + StringUtils.defaultString(dbType.getDbmsVersion());
            data.put("a5", dbInfo);
        }
        data.put("a6", subscriptionManager.checkSubscriptionInfoFile().toString());

        data.put("b1", String.valueOf(project.getEntities().size()));
        data.put("b2", String.valueOf(project.getEnums().size()));
        data.put("b3", String.valueOf(project.getScreens().size()));
        data.put("b4", String.valueOf(project.getServices().size()));
        data.put("b5", String.valueOf(project.getEntityListeners().size()));

        // b6 is written only when the project has that sub-project; otherwise the key is absent.
        if (project.getPolymerProject() != null) {
            data.put("b6", String.valueOf(project.getPolymerProject().getComponents().size()));
        }

        writeEvent(PROJECT_INFO, ts, project, data);
    }

    /**
     * Returns one symbol per distinct kind found across all base projects. A single base project
     * can contribute both a type letter and an add-on symbol.
     */
    private String fillTelsariaComponentsInfo(Project project) {
        Map<String, String> trackingAddons = externalConfigManager.getTrackingAddons();
        // External entries replace the defaults completely; they are not merged. The copy keeps
        // the static map from being shared.
        if (trackingAddons.isEmpty()) {
            trackingAddons = new HashMap<>(DEFAULT_TRACKING_ADDONS);
        }
        // LinkedHashSet drops repeated symbols and keeps first-seen order. For example, two
        // reports projects plus one add-on mapped to "z" give "rz".
        Set<String> baseProjects = new LinkedHashSet<>();
        for (BaseProject baseProject : project.allBaseProjects()) {
            if (baseProject instanceof ReportsProject) {
                baseProjects.add("r");
            } else if (baseProject instanceof WorkflowProject) {
                baseProjects.add("w");
            } else if (baseProject instanceof FtsProject) {
                baseProjects.add("s");
            } else if (baseProject instanceof ChartsProject) {
                baseProjects.add("c");
            } else if (baseProject instanceof CCPaymentsProject) {
                baseProjects.add("p");
            } else if (baseProject instanceof BpmProject) {
                baseProjects.add("b");
            }

            // The lookup is by artifact group. Groups missing from the map, or mapped to a blank
            // symbol, add nothing.
            String statSymbol = trackingAddons.get(baseProject.getArtifactGroup());
            if (StringUtils.isNotBlank(statSymbol)) {
                baseProjects.add(statSymbol);
            }
        }
        return baseProjects.stream().collect(Collectors.joining());
    }

    /**
     * The close event is queued before the upload with the current file is requested, and the
     * readiness flags are reset for the next project.
     */
    public void onProjectClose(Project project) {
        Long ts = new Date().getTime();
        viewsLoaded = false;
        projectLoaded = false;

        writeEvent(PROJECT_CLOSE, ts, project, null);
        sendStats(true);
    }

    /**
     * Page and commit events carry only the page name under a1.
     */
    public void onPageOpen(Project project, String page) {
        Long ts = new Date().getTime();
        Map<String, String> data = new HashMap<>();
        data.put("a1", page);
        writeEvent(PAGE_OPEN, ts, project, data);
    }


    public void onPageCommit(@Nullable Project project, String page) {
        Long ts = new Date().getTime();
        Map<String, String> data = new HashMap<>();
        data.put("a1", page);
        writeEvent(PAGE_COMMIT, ts, project, data);

    }

    /**
     * Every task name becomes its own event with the same timestamp. An empty varargs call records
     * nothing.
     */
    public void onGradleTask(Project project, String... task) {
        Long ts = new Date().getTime();
        for (String t : task) {
            Map<String, String> data = new HashMap<>();
            data.put("a1", t);
            writeEvent(GRADLE_TASK, ts, project, data);
        }
    }

    /**
     * Records only the exception's class name in the map and passes the throwable itself to the
     * write task. It then uploads immediately, including the current file.
     */
    public void onException(@Nullable Project project, Throwable exception) {
        Long ts = new Date().getTime();
        Map<String, String> data = new HashMap<>();
        data.put("a1", exception.getClass().getName());
        writeEvent(EXCEPTION, ts, project, data, exception);

        sendStats(true);
    }

    /**
     * Text events take the caption and description directly instead of a key/value map.
     */
    public void onNotification(@Nullable Project project, String caption, String description) {
        Long ts = new Date().getTime();
        writeEvent(NOTIFICATION, ts, project, caption, description);
    }

    public void onLocalHistory(@Nullable Project project, String caption) {
        Long ts = new Date().getTime();
        writeEvent(LOCAL_HISTORY, ts, project, caption, null);
    }

    /**
     * Offline mode is not checked here, so events keep being recorded while offline and wait on
     * disk for a later upload.
     */
    private void writeEvent(String name, Long ts, @Nullable Project prj, Map<String, String> data, Throwable throwable) {
        if (!config.getSendStatistics())
            return;
        if (config.isReadOnlyMode())
            return;

        appLock.execute(new WriteEventTask(this, name, ts, prj, data, throwable));
    }

    private void writeEvent(String name, Long ts, Project prj, String caption, String description) {
        if (!config.getSendStatistics())
            return;
        if (config.isReadOnlyMode())
            return;

        appLock.execute(new WriteTextEventTask(this, name, ts, prj, caption, description));
    }

    /**
     * Convenience form for events without a throwable.
     */
    private void writeEvent(String name, Long ts, Project prj, Map<String, String> data) {
        writeEvent(name, ts, prj, data, null);
    }

    /**
     * Chooses the file slot for the next session and stores it in currentFile. Any old file at
     * that path is deleted, so the new session starts empty.
     */
    public void createStatFile() {
        Path statsDirectory = Studio.getStatPath();

        try {
            // Sorted by modification time, so firstEntry() is the oldest file. Files sharing the
            // same time keep only the last number put, so used numbers are collected apart.
            TreeMap<FileTime, Integer> lastModifiedMap = new TreeMap<>();
            List<Integer> usedNumbers = new ArrayList<>();

            List<Path> statFiles = getStatFiles();
            for (Path statFile : statFiles) {
                String fileName = statFile.getFileName().toString();
                Matcher matcher = STAT_FILE_NAME_PATTERN.matcher(fileName);
                if (matcher.find()) {
                    String num = matcher.group(1);
                    int fileNumber = Integer.parseInt(num);
                    // Numbers outside 0 to 9 are ignored, so such files neither block a slot nor
                    // get reused.
                    if (fileNumber >= 0 && fileNumber < MAX_STAT_FILES) {
                        lastModifiedMap.put(Files.getLastModifiedTime(statFile), fileNumber);
                        usedNumbers.add(fileNumber);
                    }
                }
            }

            int newFileNumber = -1;
            // The lowest free number wins. For example, with stat-0, stat-1 and stat-3 present,
            // the result is 2.
            for (int i = 0; i < MAX_STAT_FILES; i++) {
                if (!usedNumbers.contains(i)) {
                    newFileNumber = i;
                    break;
                }
            }
            // All ten slots are taken, so the map holds at least one entry. The file with the
            // oldest modification time gets overwritten.
            if (newFileNumber == -1) {
                newFileNumber = lastModifiedMap.firstEntry().getValue();
            }

            String newFileName = "stat-" + newFileNumber + ".xml";

            currentFile = Paths.get(statsDirectory.toString(), newFileName);
            // On IOException, currentFile keeps its previous value.
            Files.deleteIfExists(currentFile);
        } catch (IOException e) {
            log.info("Unable to create stat file: " + e);
        }
    }

    /**
     * Lists the matching files in the statistics directory, creating the directory first so an
     * empty first run returns an empty list instead of failing.
     */
    public List<Path> getStatFiles() throws IOException {
        List<Path> result = new ArrayList<>();

        Path statsDirectory = Studio.getStatPath();
        Files.createDirectories(statsDirectory);
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(statsDirectory)) {
            for (Path statFile : directoryStream) {
                String fileName = statFile.getFileName().toString();
                if (STAT_FILE_NAME_PATTERN.matcher(fileName).matches()) {
                    result.add(statFile);
                }
            }
        }

        return result;
    }

    /**
     * Returns quietly when statistics are disabled, the IDE is read-only, or it is offline.
     */
    private void sendStats(boolean sendCurrentFile) {
        if (!config.getSendStatistics())
            return;
        if (config.isReadOnlyMode())
            return;
        if (config.isOfflineMode())
            return;

        log.info("Sending usage statistics");

        // The reference is captured before clearing, so the task still receives the file while
        // this class no longer treats it as current.
        final Path fileInWork = currentFile;
        if (sendCurrentFile) {
            currentFile = null;
        }

        executor.submit(new SendStatsTask(this, sendCurrentFile, fileInWork));
    }

    /**
     * Uploads each file as a separate POST using one client, which is closed in the finally block
     * even on failure. An exception on one file stops the rest of the loop.
     */
    public void sendFiles(List<Path> files) throws IOException {
        String url = config.getStatServerUrl();
        // useSystemProperties lets JVM proxy and SSL system properties apply. The credentials come
        // from the helper for this URL.
        HttpClient client = HttpClientBuilder.create()
                .useSystemProperties()
                .setDefaultCredentialsProvider(HttpRequestHelper.createCredentialProvider(url))
                .build();
        try {
            for (Path file : files) {

                // The stored content is wrapped in an events root element so the body forms a
                // single XML document.
                String content = "<events>" + StudioFiles.readString(file) + "</events>";

                ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                                                              @Override
                                                              public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                                                                  int statusCode = response.getStatusLine().getStatusCode();
                                                                  // Only a 200 deletes the file. Any other status
                                                                  // leaves it on disk to be sent again by a later
                                                                  // upload, and the response body is logged at debug
                                                                  // level.
                                                                  if (statusCode == 200) {
                                                                      Files.delete(file);
                                                                  } else {
                                                                      log.info("Unable to send statistics file " + file.getFileName() + ": " + statusCode);
                                                                      HttpEntity responseEntity = response.getEntity();
                                                                      log.debug(EntityUtils.toString(responseEntity, "UTF-8"));
                                                                  }
                                                                  return null;
                                                              }
                                                          }
                        ;

                HttpPost request = new HttpPost(url);
                // Connect and pool-lease timeouts are both 5000 ms. The socket read timeout keeps
                // the library default.
                RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                        .setConnectTimeout(CONNECTION_TIMEOUT)
                        .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
                        .build();
                request.setConfig(requestConfig);
                request.setEntity(new StringEntity(content, ContentType.APPLICATION_XML));
                // The handler runs inside execute, so an IOException from Files.delete propagates
                // out of this call.
                client.execute(request, responseHandler);
            }
        } finally {
            HttpClientUtils.closeQuietly(client);
        }
    }
}
