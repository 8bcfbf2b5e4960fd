/*
 * Collects project usage events into small XML files in a rotating set of ten slots and posts them
 * to the configured statistics server. Import notifications lead to a retried read task that
 * records an open event and a project-info event, then sends the older files. Closing, exceptions
 * and opting out append a final event and force-send every file. Writes and the choice of current
 * file share a lock on this instance. Uploads run one at a time on a private single-thread
 * executor. Nothing is written or sent while the sendStatistics setting is off.
 */
package com.telsaria.studio.backend.stat;

import com.telsaria.studio.backend.ExternalConfigManager;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.StudioExecutors;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.StudioXml;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.progress.util.ReadTask;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.io.HttpRequests;

import java.io.IOException;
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
import java.util.Collection;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatManager implements ProjectDataImportedListener, ProjectComponent {

    /**
     * Slot numbers 0 to 9 are the only ones reused, so at most ten stat files are rotated through,
     * whatever the directory holds.
     */
    private static final int MAX_STAT_FILES = 10;

    /**
     * Matched case-insensitively, so "STAT-3.XML" also counts as slot 3. Group 1 holds the slot
     * number.
     */
    protected static final Pattern STAT_FILE_NAME_PATTERN =
            Pattern.compile("stat-(\\d+)\\.xml", Pattern.CASE_INSENSITIVE);

    /**
     * Fallback map from artifact group to a one-letter code, used only when the tracking map
     * passed in is empty.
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
    /**
     * Milliseconds, applied to both the connect and the read timeout of each upload.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final String XML_CONTENT_TYPE = "application/xml; charset=utf-8";

    Logger log = Logger.getInstance(StatManager.class);

    private Path currentFile;
    Project project;
    private StudioProject studioProject;
    /**
     * Volatile because projectImported reads it on the caller's thread, while the read task sets
     * it on a pooled thread.
     */
    volatile boolean initialized = false;
    private AppStudioUtils appStudioUtils;
    private final ExternalConfigManager externalConfigManager;
    final PluginApplicationConfigState appConfigState;
    private GradleSystemSettings gradleSystemSettings;
    /**
     * One worker thread, so uploads queued by sendStats never overlap and run in submission order.
     */
    private final ExecutorService executor;

    public StatManager(Project project, StudioProject studioProject, AppStudioUtils appStudioUtils,
                       ExternalConfigManager externalConfigManager, GradleSystemSettings gradleSystemSettings) {
        this.project = project;
        this.studioProject = studioProject;
        this.appStudioUtils = appStudioUtils;
        this.externalConfigManager = externalConfigManager;
        this.gradleSystemSettings = gradleSystemSettings;
        appConfigState = PluginApplicationConfigState.getInstance();
        executor = StudioExecutors.newSingleThreadExecutor("StatManagerExecutor");
        // Registering here means every import notification for this project reaches
        // projectImported from then on.
        ProjectDataImportedListener.subscribe(project, this);
    }

    public static StatManager getInstance(Project project) {
        return project.getComponent(StatManager.class);
    }

    @Override
    public void disposeComponent() {
        // Only stops the executor from taking new work. Uploads already queued may still run.
        executor.shutdown();
    }

    @Override
    public void projectImported() {
        // Cheap early exit. The read task checks the flag again before writing, because several
        // imports can be queued before the first one finishes.
        if (initialized) {
            return;
        }

        // Work is moved off the dispatch thread, and the addon map is fetched there too, so the UI
        // thread never waits on it.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            ApplicationManager.getApplication().executeOnPooledThread(() ->
                    scheduleProjectImportedTask(externalConfigManager.getTrackingAddons()));
        } else {
            scheduleProjectImportedTask(externalConfigManager.getTrackingAddons());
        }
    }

    @Nullable
    public String getReleaseNumber() {
        // Takes the first loaded plugin whose name equals the literal. It returns an empty string
        // when there is none, despite the Nullable mark.
        IdeaPluginDescriptor descriptor = StreamEx.of(PluginManagerCore.getPlugins())
                .findFirst(plugin ->
                        "CUBA".equals(plugin.getName())
                )
                .orElse(null);

        return descriptor == null ? "" : descriptor.getVersion();
    }

    final void writeProjectLoadedEvent(Map<String, String> trackingAddons) {
        Long timeStamp = new Date().getTime();

        Map<String, String> opts = new HashMap<>();
        BaseProjectsGroup baseProjectsGroup = studioProject.getBaseProjectsGroup();
        // Without the group there is no version to report, so the whole project-info event is
        // skipped, not written in part.
        if (baseProjectsGroup == null) {
            log.warn("BaseProjectsGroup is null inside #ProjectDataImportedListener.projectImported method");
            return;
        }

        // cuba-version
        opts.put("a1", baseProjectsGroup.getVersion());

        // At most one letter is chosen, by first match: desktop wins over portal, and portal wins
        // over front. A project with none of these gets an empty value.
        StringBuilder clientTypes = new StringBuilder();
        if (studioProject.isDesktopClient()) {
            clientTypes.append("d");
        } else if (studioProject.isPortal()) {
            clientTypes.append("p");
        } else if (studioProject.isFrontClient()) {
            clientTypes.append("f");
        }

        // apps
        opts.put("a2", clientTypes.toString());
        opts.put("a3", fillTelsariaComponentsInfo(trackingAddons));
        opts.put("a4", ApplicationNamesInfo.getInstance().getFullProductName());
        DbType dbType = studioProject.getMainDbProperties().getType();
        // Database id followed by its DBMS version, or by nothing when the version is null. For
        // example, id "x" with version "9" gives "x9".
        opts.put("a5", dbType.getId() + StringUtils.defaultString(dbType.getDbmsVersion()));
        opts.put("a6", appStudioUtils.getLicenseStatus().toString());


        opts.put("b1", String.valueOf(studioProject.getEntities().size()));
        opts.put("b2", String.valueOf(studioProject.getEnums().size()));
        opts.put("b3", String.valueOf(studioProject.getScreens().size()));
        opts.put("b4", String.valueOf(studioProject.getServices().size()));

        // Written only when a front project exists, so readers of the file must allow this
        // attribute to be absent.
        if (studioProject.getFrontProject() != null) {
            opts.put("b6", String.valueOf(studioProject.getFrontProject().getComponents().size()));
        }

        writeEvent(PROJECT_INFO, timeStamp, opts);
    }

    private String fillTelsariaComponentsInfo(Map<String, String> trackingAddons) {
        // The defaults are copied into the map that was passed in, so the caller's map is changed
        // and keeps them afterward.
        if (trackingAddons.isEmpty()) {
            trackingAddons.putAll(DEFAULT_TRACKING_ADDONS);
        }

        // The set drops repeats and keeps first-seen order. Two base projects in the reports
        // group, then one in charts, give "rc".
        Set<String> addons = new LinkedHashSet<>();
        Collection<BaseProject> baseProjects = studioProject.allBaseProjects();
        for (BaseProject baseProject : baseProjects) {
            String group = baseProject.getArtifactGroup();
            if ("com.telsaria.reports".equals(group)) {
                addons.add("r");
            } else if ("com.telsaria.workflow".equals(group)) {
                addons.add("w");
            } else if ("com.telsaria.fts".equals(group)) {
                addons.add("s");
            } else if ("com.telsaria.charts".equals(group)) {
                addons.add("c");
            } else if ("com.telsaria.ccpayments".equals(group)) {
                addons.add("p");
            } else if ("com.telsaria.bpm".equals(group)) {
                addons.add("b");
            }

            // Checked for every base project, along with the fixed groups above, so a group can
            // add both a fixed letter and its alias. A blank alias is ignored.
            String alias = trackingAddons.get(group);
            if (StringUtils.isNotBlank(alias)) {
                addons.add(alias);
            }
        }

        return String.join("", addons);
    }

    public void projectClosed() {
        // A null options map adds no attributes, only ts and prj.
        writeEvent(PROJECT_CLOSE, new Date().getTime(), null);
        // Forcing clears the current file, so anything logged after close goes into a freshly
        // chosen slot.
        sendStats(true);
    }

    public void onException(Throwable t) {
        Long timeStamp = new Date().getTime();

        Map<String, String> opts = new HashMap<>();
        // Only the class name goes in as an attribute. The message and stack trace become child
        // elements in writeEvent.
        opts.put("a1", t.getClass().getName());

        writeEvent(EXCEPTION, timeStamp, opts, t);
        sendStats(true);
    }

    public void onDoNotSendStatistics() {
        // The event is written and sent only if sendStatistics is still true at this point,
        // because both writeEvent and sendStats return early otherwise.
        writeEvent(DO_NOT_SEND_STATISTICS, new Date().getTime(), Collections.emptyMap());
        sendStats(true);
    }

    private void writeEvent(String eventName, Long timeStamp, Map<String, String> opts, @Nullable Throwable t) {
        if (!appConfigState.sendStatistics) {
            return;
        }

        // The read action allows project model access while hashing the name. The lock orders
        // concurrent appends and keeps currentFile stable between choosing and writing.
        ReadAction.run(() -> {
            synchronized (this) {
            // Chosen lazily: the first write after start, or after a forced send, picks a slot. If
            // choosing fails, currentFile stays null, the write below throws, and the event is
            // only logged.
            if (currentFile == null) {
                createStatFile();
            }

            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element el = doc.createElement(eventName);
                el.setAttribute("ts", String.valueOf(timeStamp));
                // Hashes name plus root package, so the same project gets the same prj value in
                // every event and file.
                el.setAttribute("prj",
                        DigestUtils.sha1Hex(studioProject.getName() + studioProject.getRootPackage()));

                if (opts != null) {
                    for (String s : opts.keySet()) {
                        el.setAttribute(s, opts.get(s));
                    }
                }

                if (t != null) {
                    // CDATA keeps markup in the message and trace from being parsed. Both are
                    // wrapped this way.
                    DomUtil.appendChild(el, "e1").appendChild(doc.createCDATASection(t.getMessage()));
                    DomUtil.appendChild(el, "e2").appendChild(doc.createCDATASection(ExceptionUtils.getStackTrace(t)));
                }

                String xml = StudioXml.printCompact(el);
                log.debug("Writing event into file {}", currentFile);
                // Each event is appended as a bare element with no root, so a file is a sequence
                // of sibling elements. sendFiles adds the enclosing root.
                Files.write(currentFile, xml.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Throwable e) {
                log.info("Unable to write event " + eventName + ": " + e);
            }
            }
        });
    }

    final void writeEvent(String eventName, Long timeStamp, Map<String, String> opts) {
        writeEvent(eventName, timeStamp, opts, null);
    }

    final void createStatFile() {
        Path directory = getStatPath();
        try {
            // Keyed by modification time, so firstEntry is the oldest file. Files with equal times
            // keep only the slot put last.
            TreeMap<FileTime, Integer> statFilesSortedByModifyTime = new TreeMap<>();
            Set<Integer> existingSlots = new LinkedHashSet<>();
            for (Path file : getStatFiles()) {
                String fileName = file.getFileName().toString();
                Matcher matcher = STAT_FILE_NAME_PATTERN.matcher(fileName);
                if (matcher.find()) {
                    int matchNumber = Integer.parseInt(matcher.group(1));
                    // Numbers outside 0 to 9 are left alone: they are neither reused nor counted
                    // as taken.
                    if (matchNumber >= 0 && matchNumber < MAX_STAT_FILES) {
                        FileTime lastModifiedTime = Files.getLastModifiedTime(file);
                        statFilesSortedByModifyTime.put(lastModifiedTime, matchNumber);
                        existingSlots.add(matchNumber);
                    }
                }
            }

            // Lowest free slot wins. With slots 0, 1 and 3 present, slot 2 is chosen.
            int fileNumber = -1;
            for (int i = 0; i < MAX_STAT_FILES; i++) {
                if (!existingSlots.contains(i)) {
                    fileNumber = i;
                    break;
                }
            }
            // All ten slots are taken, so the least recently modified file is reused. Its content
            // is lost if it was never sent.
            if (fileNumber == -1) {
                fileNumber = statFilesSortedByModifyTime.firstEntry().getValue();
            }

            String fileName = "stat-" + fileNumber + ".xml";
            this.currentFile = Paths.get(directory.toString(), fileName);
            // Any leftover file in the chosen slot is removed, so the appends that follow start
            // from empty.
            Files.deleteIfExists(currentFile);
        } catch (IOException e) {
            log.info("Unable to create stat file: " + e);
        }
    }

    private List<Path> getStatFiles() throws IOException {
        List<Path> result = new ArrayList<>();
        Path directory = getStatPath();
        // Creates the directory on first use, so listing never fails just because it is missing.
        Files.createDirectories(directory);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path path : stream) {
                String fileName = path.getFileName().toString();
                // Uses a full match here, unlike the find in createStatFile. Names that merely
                // contain the pattern are therefore skipped.
                if (STAT_FILE_NAME_PATTERN.matcher(fileName).matches())
                    result.add(path);
            }
        }
        return result;
    }

    private Path getStatPath() {
        return Studio.getStatPath();
    }

    final void sendStats(boolean force) {
        if (!appConfigState.sendStatistics) {
            return;
        }

        // Gradle offline mode also stops uploads, but events keep going into files for a later
        // send.
        if (gradleSystemSettings.isOfflineWork()) {
            return;
        }

        log.info("Sending usage statistics");

        Path current;
        // The current file is read and cleared under the same lock writeEvent holds. Once cleared,
        // no event can be appended to the snapshot after it is taken.
        synchronized (this) {
        current = currentFile;

        if (force) {
            // Do not write any new events into the file
            currentFile = null;
        }
        }

        // The directory is listed on the worker thread when the task runs, not at submit time.
        // Files created in between are included.
        executor.submit(() -> {
            try {
                if (force) {
                    // all files
                    sendFiles(getStatFiles());
                } else {
                    // all files except the current one
                    List<Path> statFiles = getStatFiles();
                    // A file list of paths from the same directory holds the current path in equal
                    // form, so remove drops it while it is still being appended to.
                    if (current != null) {
                        statFiles.remove(current);
                    }
                    sendFiles(statFiles);
                }
            } catch (IOException e) {
                log.info("Unable to send statistics: " + e);
            }
        });
    }

    /**
     * An IOException from one file ends the loop, so later files wait for the next send. Each file
     * is posted as its own request.
     */
    private void sendFiles(List<Path> files) throws IOException {
        for (Path file : files) {
            String content = StudioFiles.readString(file);
            // Wraps the appended sibling elements in one root so the body is a single XML
            // document.
            String stringBuilder = "<events>" +
                    content +
                    "</events>";
            HttpRequests.post(appConfigState.statServerUrl, XML_CONTENT_TYPE)
                    .connectTimeout(CONNECTION_TIMEOUT)
                    .readTimeout(CONNECTION_TIMEOUT)
                    .connect(r -> {
                        r.write(stringBuilder);
                        URLConnection connection = r.getConnection();
                        // Only HTTP connections return a status. For any other connection the file
                        // is written but kept.
                        if (!(connection instanceof HttpURLConnection)) {
                            return null;
                        }
                        int responseCode = ((HttpURLConnection) connection).getResponseCode();
                        // A file is deleted only on status 200. Any other status keeps it for a
                        // later send and logs the error body at debug level.
                        if (responseCode == HttpURLConnection.HTTP_OK)
                            Files.delete(file);
                        else {
                            log.info("Unable to send statistics file " + file.getFileName() + ": " + responseCode);
                            String errorMessage = FileUtil.loadTextAndClose(r.getReader());
                            log.debug(errorMessage);
                        }
                        return null;
                    });
        }
    }

    final void scheduleProjectImportedTask(Map<String, String> trackingAddons) {
        // Write-action priority means a pending write cancels the task. onCanceled then queues it
        // again, so it keeps retrying until it completes.
        ProgressIndicatorUtils.scheduleWithWriteActionPriority(new ProjectImportedTask(trackingAddons));
    }

    private class ProjectImportedTask extends ReadTask {

        private Map<String, String> trackingAddons;

        public ProjectImportedTask(Map<String, String> trackingAddons) {
            this.trackingAddons = trackingAddons;
        }

        @Override
        public void computeInReadAction(@NotNull ProgressIndicator progressIndicator) {
            // The flag is set only after the events are written and sent, so a run cancelled
            // before that point leaves it false and is repeated.
            if (!initialized) {
                writeEvent(OPEN_PROJECT, new Date().getTime(), null);
                writeProjectLoadedEvent(trackingAddons);
                // Not forced: the file just written stays current and is excluded, while files
                // left from earlier sessions are uploaded.
                sendStats(false);
                initialized = true;
            }
        }

        @Override
        public void onCanceled(@NotNull ProgressIndicator progressIndicator) {
            // Reuses the same addon map, so a map changed in place by fillTelsariaComponentsInfo
            // keeps its changes on the retry.
            scheduleProjectImportedTask(trackingAddons);
        }
    }
}
