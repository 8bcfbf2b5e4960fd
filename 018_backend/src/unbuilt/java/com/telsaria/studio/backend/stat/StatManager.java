/*
 * Records IDE usage events for one project as compact XML fragments appended to numbered files in
 * a shared stat directory, and uploads those files to a configured server by HTTP POST. Project
 * import starts a fresh file, sends files left from earlier sessions, and logs open-project and
 * project-info events. Close, exception and opt-out events are written and then trigger a send
 * that includes the current file. The current file path is shared state guarded by the instance
 * lock, while uploads run on one background thread and delete a file only after a 200 response. No
 * event is written or sent while the sendStatistics setting is off.
 */
package com.telsaria.studio.backend.stat;

import com.telsaria.studio.backend.ExternalConfigManager;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.StudioExecutors;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.StudioXml;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.io.HttpRequests;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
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

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.practicalxml.DomUtil;

import one.util.streamex.StreamEx;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Receives project-import notifications through the listener it registers in its constructor, and
 * its executor is shut down when the component is disposed.
 */
public class StatManager implements ProjectDataImportedListener, ProjectComponent {

    /**
     * Caps the rotation to files numbered 0 through 9, so at most ten numbered files take part in
     * reuse.
     */
    private static final int MAX_STAT_FILES = 10;
    /**
     * Matching ignores case, so a name like STAT-3.XML also counts as a stat file.
     */
    protected static final Pattern STAT_FILE_NAME_PATTERN = Pattern.compile("stat-(\\d+)\\.xml", Pattern.CASE_INSENSITIVE);
    /**
     * Fallback map from artifact group to a one-letter code, used only when the external config
     * supplies no tracking addons.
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
    private static final String EXCEPTION = "exception";
    private static final String DO_NOT_SEND_STATISTICS = "doNotSendStatistics";

    private static final int CONNECTION_TIMEOUT = 5000;

    private static final String XML_CONTENT_TYPE = "application/xml; charset=utf-8";

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * File that events are appended to; null means the next write must pick a new file first. Read
     * and changed only while holding this instance's lock.
     */
    private Path currentFile;

    private StudioProject studioProject;

    /**
     * Volatile so the flag set in projectImported is seen by threads that call it later.
     */
    private volatile boolean initialized = false;
    private AppStudioUtils appStudioUtils;
    private final ExternalConfigManager externalConfigManager;
    private final PluginApplicationConfigState appConfigState;
    private GradleSystemSettings gradleSystemSettings;

    /**
     * Single thread, so uploads never overlap and run in the order they were submitted.
     */
    private final ExecutorService executor;

    public StatManager(Project project, StudioProject studioProject, AppStudioUtils appStudioUtils,
                       ExternalConfigManager externalConfigManager, GradleSystemSettings gradleSystemSettings) {
        this.studioProject = studioProject;
        this.appStudioUtils = appStudioUtils;
        this.externalConfigManager = externalConfigManager;
        this.gradleSystemSettings = gradleSystemSettings;
        this.appConfigState = PluginApplicationConfigState.getInstance();

        executor = StudioExecutors.newSingleThreadExecutor("StatManagerExecutor");

        // Registers this instance so that projectImported runs when the project's data has been
        // imported.
        ProjectDataImportedListener.subscribe(project, this);
    }

    public static StatManager getInstance(Project project) {
        return ServiceManager.getService(project, StatManager.class);
    }

    @Override
    public void disposeComponent() {
        // Accepts no new upload tasks, but lets tasks already submitted run to completion.
        executor.shutdown();
    }

    @Override
    public void projectImported() {
        // Once a call has finished, later import notifications are ignored, so reimports add no
        // further open-project events.
        if (initialized) {
            return;
        }

        // The finally block marks the manager initialized even when a step throws, so a failing
        // import is not retried on every later notification.
        try {
            Long ts = new Date().getTime();

            // Create new stat file
            createStatFile();

            // Send stats
            sendStats(false);

            // Write open project event
            Map<String, String> attributes = new HashMap<>();
            attributes.put("a1", getReleaseNumber());
            attributes.put("a2", System.getProperty("os.name"));
            attributes.put("a3", System.getProperty("java.version"));
            attributes.put("a4", appConfigState.useJxBrowser ?
                    "Embedded JxBrowser Chromium" : "Embedded JavaFx WebView");

            try {
                // Total physical memory in bytes divided twice by 1024 gives megabytes, e.g.
                // 17179869184 bytes becomes 16384. The cast needs the com.sun.management
                // interface, so any failure only skips the b1 attribute.
                int ramInMB = (int) (((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1024 / 1024);
                attributes.put("b1", String.valueOf(ramInMB));
            } catch (Exception e) {
                log.info("Unable to get memory size: " + e);
            }

            writeEvent(OPEN_PROJECT, ts, attributes);

            // Write project loaded event
            writeProjectLoadedEvent();
        } finally {
            initialized = true;
        }
    }

    @Nullable
    public String getReleaseNumber() {
        // Takes the first installed plugin whose descriptor name equals the literal, and uses its
        // version.
        IdeaPluginDescriptor plugin =  StreamEx.of(PluginManagerCore.getPlugins())
                .findFirst((descriptor) -> "CUBA".equals(descriptor.getName())).orElse(null);

        // Gives an empty string rather than null when no plugin matches.
        return plugin == null ? "" : plugin.getVersion();
    }

    private void writeProjectLoadedEvent() {
        Long ts = new Date().getTime();

        Map<String, String> attributes = new HashMap<>();

        attributes.put("a1", studioProject.getBaseProjectsGroup().getVersion());

        StringBuilder a2 = new StringBuilder();
        // Only one letter is recorded, checked in the order desktop, portal, front; a project with
        // none of these gets an empty a2.
        if (studioProject.isDesktopClient()) {
            a2.append("d");
        } else if (studioProject.isPortal()) {
            a2.append("p");
        } else if (studioProject.isFrontClient()) {
            a2.append("f");
        }
        attributes.put("a2", a2.toString());

        attributes.put("a3", fillTelsariaComponentsInfo());
        attributes.put("a4", ApplicationNamesInfo.getInstance().getFullProductName());

        DbType type = studioProject.getMainDbProperties().getType();
        attributes.put("a5", type.getId() + StringUtils.defaultString(type.getDbmsVersion()));
        attributes.put("a6", appStudioUtils.getLicenseError().toString());

        attributes.put("b1", String.valueOf(studioProject.getEntities().size()));
        attributes.put("b2", String.valueOf(studioProject.getEnums().size()));
        attributes.put("b3", String.valueOf(studioProject.getScreens().size()));
        attributes.put("b4", String.valueOf(studioProject.getServices().size()));
        // b6 is added only when a front project exists, so the attribute is simply absent
        // otherwise.
        if (studioProject.getFrontProject() != null) {
            attributes.put("b6", String.valueOf(studioProject.getFrontProject().getComponents().size()));
        }

        writeEvent(PROJECT_INFO, ts, attributes);
    }

    /**
     * Builds a string of one-letter codes for the known artifact groups among the project's base
     * projects.
     */
    private String fillTelsariaComponentsInfo() {
        Map<String, String> addonsWithCode = externalConfigManager.getTrackingAddons();
        // An empty config map switches to a copy of the defaults, so the shared static map itself
        // is never changed.
        if (addonsWithCode.isEmpty()) {
            addonsWithCode = new HashMap<>(DEFAULT_TRACKING_ADDONS);
        }

        // A linked set drops duplicates and keeps first-seen order, e.g. base projects in the
        // reports, charts and reports groups yield "rc".
        Set<String> components = new LinkedHashSet<>();
        for (BaseProject project : studioProject.allBaseProjects()) {
            String artifactGroup = project.getArtifactGroup();

            if ("com.telsaria.reports".equals(artifactGroup)) {
                components.add("r");
            } else if ("com.telsaria.workflow".equals(artifactGroup)) {
                components.add("w");
            } else if ("com.telsaria.fts".equals(artifactGroup)) {
                components.add("s");
            } else if ("com.telsaria.charts".equals(artifactGroup)) {
                components.add("c");
            } else if ("com.telsaria.ccpayments".equals(artifactGroup)) {
                components.add("p");
            } else if ("com.telsaria.bpm".equals(artifactGroup)) {
                components.add("b");
            }

            // Each group is also looked up in the addon map, so one group can add a fixed letter
            // and an addon code; blank codes are skipped.
            String code = addonsWithCode.get(artifactGroup);
            if (StringUtils.isNotBlank(code)) {
                components.add(code);
            }
        }

        return String.join("", components);
    }

    /**
     * Writing before sending ensures the close event lands in the file that sendStats(true) then
     * uploads.
     */
    public void projectClosed() {
        Long ts = new Date().getTime();
        writeEvent(PROJECT_CLOSE, ts, null);

        sendStats(true);
    }

    /**
     * The class name goes in a1, while the message and full stack trace are stored as CDATA child
     * elements, and the send right after includes the current file.
     */
    public void onException(Throwable exception) {
        Long ts = new Date().getTime();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("a1", exception.getClass().getName());
        writeEvent(EXCEPTION, ts, attributes, exception);

        sendStats(true);
    }

    /**
     * The opt-out event is written only while sendStatistics is still on, because writeEvent
     * returns early otherwise.
     */
    public void onDoNotSendStatistics() {
        Long ts = new Date().getTime();
        writeEvent(DO_NOT_SEND_STATISTICS, ts, Collections.emptyMap());

        sendStats(true);
    }

    private void writeEvent(String name, Long timestamp, Map<String, String> attributes, @Nullable Throwable exception) {
        if (!appConfigState.sendStatistics) {
            return;
        }

        // Runs inside a platform read action, and locks this instance so file creation, appends
        // and the swap in sendStats cannot interleave.
        ReadAction.run(() -> {
            synchronized (this) {
            // currentFile is null after a send that included it, so the next event starts a new
            // rotated file.
            if (currentFile == null) {
                createStatFile();
            }
            try {
                Document appConfigDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element element = appConfigDocument.createElement(name);
                element.setAttribute("ts", String.valueOf(timestamp));
                // The project is identified only by a 40-character SHA-1 hex digest of its name
                // joined to its root package.
                element.setAttribute("prj", DigestUtils.sha1Hex(studioProject.getName() + studioProject.getRootPackage()));

                if (attributes != null) {
                    for (String key : attributes.keySet()) {
                        element.setAttribute(key, attributes.get(key));
                    }
                }

                if (exception != null) {
                    DomUtil.appendChild(element, "e1")
                            .appendChild(appConfigDocument.createCDATASection(exception.getMessage()));

                    DomUtil.appendChild(element, "e2")
                            .appendChild(appConfigDocument.createCDATASection(ExceptionUtils.getStackTrace(exception)));
                }

                String str = StudioXml.printCompact(element);

                log.debug("Writing event into file {}", currentFile);
                // Each event is appended as one compact element with no root wrapper. The file
                // thus holds a sequence of fragments that sendFiles wraps before posting.
                Files.write(currentFile, str.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Throwable e) {
                // Any error, including XML or IO errors, is logged at info level and the event is
                // dropped, so callers never see it.
                log.info("Unable to write event " + name + ": " + e);
            }
            }
        });
    }

    private void writeEvent(String name, Long timestamp, Map<String, String> attributes) {
        writeEvent(name, timestamp, attributes, null);
    }

    /**
     * Picks the next file to write: the lowest number from 0 to 9 that no existing stat file uses,
     * or, when all ten exist, the one with the oldest modification time.
     */
    private synchronized void createStatFile() {
        Path statPath = getStatPath();
        try {
            // Get statistics files timestamps
            TreeMap<FileTime, Integer> timestampList = new TreeMap<>();
            // Only names where the pattern finds a match are considered, and numbers outside 0 to
            // 9 are left out of the rotation.
            for (Path path : getStatFiles())  {
                String fileName = path.getFileName().toString();
                Matcher matcher = STAT_FILE_NAME_PATTERN.matcher(fileName);
                if (matcher.find()) {
                    int number = Integer.parseInt(matcher.group(1));
                    if (number >= 0 && number < MAX_STAT_FILES) {
                        timestampList.put(Files.getLastModifiedTime(path), number);
                    }
                }
            }

            // Get next stat file number
            int next = -1;
            // Example: with stat-0.xml and stat-1.xml present, the first free number is 2, so
            // stat-2.xml is chosen.
            for (int i = 0; i < MAX_STAT_FILES; i++) {
                int number = i;
                if (!timestampList.values().contains(number)) {
                    next = number;
                    break;
                }
            }
            // Reaching here means all ten numbers were seen, so the map is non-empty and its first
            // key is the earliest modification time.
            if (next == -1) {
                next = timestampList.firstEntry().getValue();
            }

            String fileName = "stat-" + next + ".xml";
            currentFile = Paths.get(statPath.toString(), fileName);

            // A reused file is deleted so appends start from empty, and its old events are
            // discarded.
            Files.deleteIfExists(currentFile);
        } catch (IOException e) {
            log.info("Unable to create stat file: " + e);
        }
    }

    private List<Path> getStatFiles() throws IOException {
        List<Path> statFiles = new ArrayList<>();
        Path statPath = getStatPath();
        // Creates the stat directory when absent, so a first run lists nothing rather than
        // failing.
        Files.createDirectories(statPath);
        try(DirectoryStream<Path> stream = Files.newDirectoryStream(statPath)) {
            for (Path path : stream) {
                String fileName = path.getFileName().toString();
                // matches() needs the whole file name to fit the pattern, unlike find() in
                // createStatFile.
                if (STAT_FILE_NAME_PATTERN.matcher(fileName).matches()) {
                    statFiles.add(path);
                }
            }
        }
        return statFiles;
    }

    private Path getStatPath() {
        return Studio.getStatPath();
    }

    /**
     * With sendCurrent false, the file now being written is left out of the upload; with true it
     * is uploaded and detached so later events go to a new file.
     */
    private void sendStats(boolean sendCurrent) {
        if (!appConfigState.sendStatistics) {
            return;
        }

        // In Gradle offline mode sending is skipped, but events are still written and stay on disk
        // for a later send.
        if (gradleSystemSettings.isOfflineWork()) {
            return;
        }

        log.info("Sending usage statistics");

        Path localCurrentFile;
        // The path is copied under the lock so the background task uses the value as of this call,
        // even if a later event creates a new file.
        synchronized (this) {
            localCurrentFile = currentFile;
            if (sendCurrent) {
                currentFile = null;
            }
        }

        executor.submit(() -> {
            try {
                List<Path> statFiles = getStatFiles();
                // The file list is taken when the task runs, so it also picks up files left by any
                // earlier failed sends.
                if (!sendCurrent && localCurrentFile != null) {
                    statFiles.remove(localCurrentFile);
                }

                sendFiles(statFiles);
            } catch (IOException e) {
                log.info("Unable to send statistics: " + e);
            }
        });
    }

    private void sendFiles(List<Path> files) {
        for (Path path : files) {
            // Each file becomes its own request, wrapped in an events root element because the
            // file holds only bare event elements.
            String statString = StudioFiles.readString(path);

            StringBuilder statFileStringBuilder = new StringBuilder();
            statFileStringBuilder.append("<events>")
                    .append(statString)
                    .append("</events>");

            try {
                HttpRequests.post(appConfigState.statServerUrl, XML_CONTENT_TYPE)
                        .connectTimeout(CONNECTION_TIMEOUT)
                        .readTimeout(CONNECTION_TIMEOUT)
                        .connect(request -> {
                            request.write(statFileStringBuilder.toString());

                            URLConnection connection = request.getConnection();
                            if (connection instanceof HttpURLConnection) {
                                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                                int responseCode = httpConnection.getResponseCode();

                                // A file is deleted only on HTTP 200. Any other code leaves it on
                                // disk for the next send, and for a non-HTTP connection the file
                                // is kept as well.
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    Files.delete(path);
                                } else {
                                    log.info("Unable to send statistics file " + path.getFileName() + ": " + responseCode);
                                    String response = FileUtil.loadTextAndClose(request.getReader());
                                    log.debug(response);
                                }
                            }

                            return null;
                        });
            } catch (IOException e) {
                // A failed request is logged and the loop moves on, so one unreachable upload does
                // not stop the remaining files.
                log.info("Unable to send statistics file " + path.getFileName() + ": " + e);
            }
        }
    }
}
