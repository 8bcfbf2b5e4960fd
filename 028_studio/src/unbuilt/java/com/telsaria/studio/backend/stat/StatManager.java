/*
 * Collects usage events for one project as XML elements appended to numbered stat-N.xml files in
 * the stat directory, and posts those files to the configured statistics server. When project data
 * is imported, a read task picks or recycles a stat file, sends the files left from earlier
 * sessions, and writes the open-project and project-info events. Closing the project, reporting an
 * exception or opting out writes one more event and force-sends every file. The current file is
 * shared under the instance lock. Sending runs on a single-thread executor, and each file is
 * deleted only after an HTTP 200 reply.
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
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.progress.util.ReadTask;
import com.intellij.openapi.project.DumbService;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatManager implements ProjectDataImportedListener, ProjectComponent {

    /**
    * The maximum number of stat-*.xml files that are simultaneously stored in the stat directory.
    * When a new stat file is needed, the first free file number is used; if none is free,
    * the oldest file is overwritten.
    */
    private static final int MAX_STAT_FILES = 10;
    /**
    * The regexp pattern used for parsing statistics files names. Only numbers between 0 and MAX_STAT_FILES - 1
    * are used; other matching files are ignored when choosing a file to write into.
    */
    protected static final Pattern STAT_FILE_NAME_PATTERN = Pattern.compile("stat-(\\d+)\\.xml", Pattern.CASE_INSENSITIVE);

    /**
     * Maps an artifact group id to the short letter put into the a3 attribute; it is used only
     * when the externally configured tracking map is empty.
     */
    private static final Map<String, String> DEFAULT_TRACKING_ADDONS = new HashMap<>(); // groupId - shortNames

    static {
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.addon.zookeeper", "z");
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.addon.bi", "i");
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.addon.admintools", "a");
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.addon.cubajm", "m");
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.addon.dnd", "o");
        DEFAULT_TRACKING_ADDONS.put("com.telsaria.webdav", "d");
    }

    Logger log = Logger.getInstance(StatManager.class);

    /**
     * Path that events are appended to, guarded by synchronized(this); null means the next
     * writeEvent must pick a file through createStatFile first.
     */
    private Path currentFile;

    Project project;
    private StudioProject studioProject;
    /**
     * Volatile because the read task sets it on a background thread while projectImported reads it
     * from whichever thread calls it; once true, later imports do nothing.
     */
    volatile boolean initialized = false;
    private AppStudioUtils appStudioUtils;

    private final ExternalConfigManager externalConfigManager;
    final PluginApplicationConfigState appConfigState;
    private GradleSystemSettings gradleSystemSettings;

    private final ExecutorService executor;

    public StatManager(Project project, StudioProject studioProject, AppStudioUtils appStudioUtils, ExternalConfigManager externalConfigManager, GradleSystemSettings gradleSystemSettings) {
        this.project = project;
        this.studioProject = studioProject;
        this.appStudioUtils = appStudioUtils;
        this.externalConfigManager = externalConfigManager;
        this.gradleSystemSettings = gradleSystemSettings;
        this.appConfigState = PluginApplicationConfigState.getInstance();
        // A single worker thread makes uploads run one at a time, so two sends never post or
        // delete the same file concurrently.
        this.executor = StudioExecutors.newSingleThreadExecutor("StatManagerExecutor");
        // Registers for import notifications, which drive the whole collection flow through
        // projectImported.
        ProjectDataImportedListener.subscribe(project, this);
    }

    public static StatManager getInstance(Project project) {
        return project.getComponent(StatManager.class);
    }

    @Override
    public void disposeComponent() {
        // Stops the upload thread when the component is disposed; queued uploads are still run by
        // shutdown().
        executor.shutdown();
    }

    @Override
    public void projectImported() {
        if (initialized) {
            return;
        }
        // Reads the tracking addons map before scheduling, so the read task works on a fixed copy
        // of the map it was given.
        Runnable command = () -> {
            Map<String, String> trackingAddons = externalConfigManager.getTrackingAddons();
            scheduleProjectImportedTask(trackingAddons);
        };

        // When called on the event dispatch thread, the config lookup and scheduling move to a
        // pooled thread; otherwise they run on the caller's thread.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            ApplicationManager.getApplication().executeOnPooledThread(command);
        } else {
            command.run();
        }

    }

    @Nullable
    public String getReleaseNumber() {
        // Looks for the plugin whose name equals the literal below and reports its version; if no
        // such plugin is installed, the result is an empty string.
        IdeaPluginDescriptor cubaStudio = StreamEx.of(PluginManagerCore.getPlugins())
                .findFirst(p -> "CUBA".equals(p.getName())).orElse(null);
        return cubaStudio == null ? "" : cubaStudio.getVersion();
    }

    /**
     * Writes a projectInfo event that describes the project's shape with short attribute keys. It
     * writes nothing, only a warning, when the project has no base projects group.
     */
    final void writeProjectLoadedEvent(Map<String, String> trackingAddons) {
        Long ts = new Date().getTime();

        Map<String, String> attrs = new HashMap<>();

        BaseProjectsGroup baseProjectsGroup = studioProject.getBaseProjectsGroup();
        if (baseProjectsGroup == null) {
            log.warn("BaseProjectsGroup is null inside #ProjectDataImportedListener.projectImported method");
            return;
        }

        // platform version
        attrs.put("a1", baseProjectsGroup.getVersion());

        // a2 holds one letter for the first matching client kind, in the order desktop, portal,
        // front; it is empty when none applies.
        StringBuilder projectType = new StringBuilder();
        if (studioProject.isDesktopClient())
            projectType.append("d");
        else if (studioProject.isPortal())
            projectType.append("p");
        else if (studioProject.isFrontClient())
            projectType.append("f");
        attrs.put("a2", projectType.toString());

        // short names of used addons and app components
        String telsariaCmpMask = fillTelsariaComponentsInfo(trackingAddons);
        attrs.put("a3", telsariaCmpMask);

        // IDE product name
        attrs.put("a4", ApplicationNamesInfo.getInstance().getFullProductName());

        // DB: type, version
        DbType dbType = studioProject.getMainDbProperties().getType();
        // The DBMS version is appended to the type id, and a null version adds nothing.
        attrs.put("a5", dbType.getId() + StringUtils.defaultString(dbType.getDbmsVersion()));
        // a6 is the string form of whatever appStudioUtils.f() returns.
        attrs.put("a6", appStudioUtils.f().toString());
        // IDE edition
        attrs.put("a7", StringUtils.isEmpty(System.getProperty("idea.platform.prefix")) ? "Ultimate" : "Community");
        // IDE full version
        attrs.put("a8", ApplicationInfo.getInstance().getFullVersion());

        // entities: count
        attrs.put("b1", String.valueOf(studioProject.getEntities().size()));
        // enumerations: count
        attrs.put("b2", String.valueOf(studioProject.getEnums().size()));
        // screens: count
        attrs.put("b3", String.valueOf(studioProject.getScreens().size()));
        //service count
        attrs.put("b4", String.valueOf(studioProject.getServices().size()));
        // components: count (Web Front-end Project)
        if (studioProject.getFrontProject() != null)
            attrs.put("b6", String.valueOf(studioProject.getFrontProject().getComponents().size()));

        writeEvent(PROJECT_INFO, ts, attrs);
    }

    /**
     * Builds the a3 mask from the artifact groups of all base projects, mapping six fixed groups
     * to letters and looking every group up in the tracking map as well. The LinkedHashSet drops
     * repeats and keeps first-seen order. For example, with the default map, groups
     * com.telsaria.reports, com.telsaria.addon.bi and com.telsaria.reports again give "ri".
     */
    private String fillTelsariaComponentsInfo(Map<String, String> trackingAddons) {
        if (trackingAddons.isEmpty())
            trackingAddons = DEFAULT_TRACKING_ADDONS;

        Set<String> tbuilder = new LinkedHashSet<>();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            String group = baseProject.getArtifactGroup();
            if ("com.telsaria.reports".equals(group) ) {
                tbuilder.add("r");
            } else if ("com.telsaria.workflow".equals(group)) {
                tbuilder.add("w");
            } else if ("com.telsaria.fts".equals(group)) {
                tbuilder.add("s");
            } else if ("com.telsaria.charts".equals(group)) {
                tbuilder.add("c");
            } else if ("com.telsaria.ccpayments".equals(group)) {
                tbuilder.add("p");
            } else if ("com.telsaria.bpm".equals(group)) {
                tbuilder.add("b");
            }

            // This lookup runs even when a fixed group already matched, so a group that is also in
            // the map can add two letters.
            String addonShortName = trackingAddons.get(group);
            if (StringUtils.isNotBlank(addonShortName))
                tbuilder.add(addonShortName);
        }

        return String.join("", tbuilder);
    }

    @Override
    public void projectClosed() {
        Long ts = new Date().getTime();
        writeEvent(PROJECT_CLOSE, ts, null);
        // The send is forced, so the current file is sent too and the next event starts a new
        // file.
        sendStats(true);
    }

    public void onException(Throwable exception) {
        Long ts = new Date().getTime();

        Map<String, String> attrs = new HashMap<>();

        attrs.put("a1", exception.getClass().getName());
        // The exception class name goes into a1, and writeEvent adds the message and the stack
        // trace as child elements.
        writeEvent(EXCEPTION, ts, attrs, exception);

        sendStats(true);
    }

    public void onDoNotSendStatistics() {
        Long ts = new Date().getTime();
        // The event is still written only while the sendStatistics flag is on, because writeEvent
        // checks it first.
        writeEvent(DO_NOT_SEND_STATISTICS, ts, Collections.emptyMap());

        sendStats(true);
    }

    /**
     * Appends one element to the current file under the instance lock, creating the file first
     * when it is unset. Writing is skipped entirely while statistics are turned off. Any failure,
     * including an XML or I/O error, is logged at info level and dropped, so one bad event never
     * reaches the caller.
     */
    private void writeEvent(String tag, Long ts, Map<String, String> data, @Nullable Throwable t) {
        if(!appConfigState.sendStatistics) return;

        ReadAction.run(() -> {
            synchronized (this) {
            if (currentFile == null) {
                createStatFile();
            }

            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element element = doc.createElement(tag);
                element.setAttribute("ts", String.valueOf(ts));
                // The project is identified by the SHA-1 hex of its name joined with its root
                // package, not by the plain name.
                element.setAttribute("prj", DigestUtils.sha1Hex(studioProject.getName() + studioProject.getRootPackage()));
                if (data != null) {
                    for (String name : data.keySet()) {
                        element.setAttribute(name, data.get(name));
                    }
                }

                // e1 holds the exception message and e2 holds the full stack trace, each in a
                // CDATA section so markup in them is not parsed.
                if(t != null) {
                    Element exceptionMessage = DomUtil.appendChild(element, "e1");
                    exceptionMessage.appendChild(doc.createCDATASection(t.getMessage()));

                    Element stackTrace = DomUtil.appendChild(element, "e2");
                    stackTrace.appendChild(doc.createCDATASection(ExceptionUtils.getStackTrace(t)));
                }

                String formattedElement = StudioXml.printCompact(element);
                log.debug("Writing event into file {}", currentFile);
                // CREATE with APPEND adds each element after the earlier ones, so the file holds
                // bare elements with no root; sendFiles wraps them in one.
                Files.write(currentFile, formattedElement.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Throwable e) {
                log.info("Unable to write event " + tag + ": " + e);
            }
            }
        });
    }

    final void writeEvent(String tag, Long ts, Map<String, String> data) {
        writeEvent(tag, ts, data, null);
    }

    @SuppressWarnings("ConstantConditions")
    final synchronized void createStatFile() {
        Path statPath = getStatPath();
        try {

            // Sorted by modification time, so firstEntry() is the oldest file.
            TreeMap<FileTime, Integer> modifiedTimesToUsedNumbers = new TreeMap<>();
            for (Path file : getStatFiles()) {
                String name = file.getFileName().toString();
                Matcher matcher = STAT_FILE_NAME_PATTERN.matcher(name);
                if (matcher.find()) {
                    Integer idx = Integer.parseInt(matcher.group(1));
                    if (idx >= 0 && idx < MAX_STAT_FILES) {
                        modifiedTimesToUsedNumbers.put(Files.getLastModifiedTime(file), idx);
                    }
                }
            }

            // Example: if stat-0 and stat-2 exist, the loop below picks 1; if stat-0 to stat-9 all
            // exist and stat-3 was modified longest ago, the fallback picks 3.
            int weekDayToWriteInto = -1;

            //Let's try to find the first free file number

            for (int i = 0; i < MAX_STAT_FILES; i++) {
                if (!modifiedTimesToUsedNumbers.values().contains(i)) {
                    weekDayToWriteInto = i;
                    break;
                }
            }

            //If no number is free then let's use the oldest file
            if (weekDayToWriteInto == -1) weekDayToWriteInto =
                    modifiedTimesToUsedNumbers.firstEntry().getValue();

            String newStatFileName = "stat-" +  weekDayToWriteInto + ".xml";

            currentFile = Paths.get(statPath.toString(), newStatFileName);
            // Deleting here makes a reused number start empty, so the new session's events are not
            // appended to an old file.
            Files.deleteIfExists(currentFile);
        } catch (IOException e) {
            log.info("Unable to create stat file: " + e);
        }
    }

    /**
     * Creates the stat directory if needed and lists the files whose whole name matches the
     * pattern, in any number and any letter case.
     */
    private List<Path> getStatFiles() throws IOException {
        List<Path> result = new ArrayList<>();
        Path statPath = getStatPath();
        Files.createDirectories(statPath);
        try(DirectoryStream<Path> directoryStream = Files.newDirectoryStream(statPath)) {
            for (Path file : directoryStream) {
                String name = file.getFileName().toString();
                Matcher matcher = STAT_FILE_NAME_PATTERN.matcher(name);
                if (matcher.matches()) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    private Path getStatPath() {
        return Studio.getStatPath();
    }

    /**
     * Uploads stat files in the background; nothing is sent while statistics are off or Gradle is
     * in offline mode. With force false, the file currently being written is left out so events
     * still arriving are not sent and then deleted. With force true, every file is sent and
     * currentFile is cleared, so the next event starts a new file.
     */
    final void sendStats(boolean force) {
        if(!appConfigState.sendStatistics) return;
        if(gradleSystemSettings.isOfflineWork()) return;

        log.info("Sending usage statistics");

        final Path curFile;
        // The current file is read and cleared under the same lock as writeEvent, so no event is
        // appended to a file after it has been handed off for sending.
        synchronized (this) {
            curFile = currentFile;
            if (force)
                currentFile = null;
        }

        executor.submit(() -> {
            try {
                List<Path> files = getStatFiles();
                if(!force && curFile != null) {
                    files.remove(curFile);
                }
                sendFiles(files);
            } catch (IOException e) {
                log.info("Unable to send statistics: " + e);
            }
        });
    }

    /**
     * Posts each file one by one as a single XML document and deletes it only on HTTP 200. On any
     * other code, the file is kept for a later send and the reply body is logged at debug level.
     * An IOException stops the loop, so the rest of the files wait for a later call.
     */
    private void sendFiles(List<Path> files) throws IOException {
        for (Path file : files) {
            // The file holds bare appended elements, so the <events> wrapper gives the body a
            // single root element.
            String data = "<events>" + StudioFiles.readString(file) + "</events>";
            HttpRequests.post(appConfigState.statServerUrl, "application/xml; charset=utf-8")
                    .connectTimeout(CONNECTION_TIMEOUT)
                    .readTimeout(CONNECTION_TIMEOUT)
                    .connect(request -> {
                        request.write(data);
                        URLConnection connection = request.getConnection();
                        // The response code can only be checked on an HTTP connection; for any
                        // other kind the file is neither deleted nor logged.
                        if (!(connection instanceof HttpURLConnection)) return null;
                        int responseCode = ((HttpURLConnection) connection).getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            Files.delete(file);
                        } else {
                            log.info("Unable to send statistics file " + file.getFileName() + ": " + responseCode);
                            //noinspection UnstableApiUsage
                            String responce = FileUtil.loadTextAndClose(request.getReader());
                            log.debug(responce);
                        }
                        return null;
                    });

        }
    }

    final void scheduleProjectImportedTask(Map<String, String> trackingAddons) {
        // The task is run in a read action that yields to write actions; if a write action cancels
        // it, onCanceled schedules it again.
        ProgressIndicatorUtils.scheduleWithWriteActionPriority(new ProjectImportedTask(trackingAddons));
    }

    /**
     * One-time collection pass after import, run under a read action. It creates a fresh stat
     * file, sends earlier sessions' files, and then writes the open-project and project-info
     * events.
     */
    class ProjectImportedTask extends ReadTask {

        /**
         * Set once sending has started, so a cancellation after that point does not reschedule the
         * task and collect twice.
         */
        private boolean taskExecuted = false;
        private Map<String, String> trackingAddons;

        public ProjectImportedTask(Map trackingAddons) {
            this.trackingAddons = trackingAddons;
        }

        @Override
        public void computeInReadAction(@NotNull ProgressIndicator indicator) {
            final long start = System.currentTimeMillis();
            if (DumbService.isDumb(project)) {
                log.debug("Dumb mode. Cancel");
                // Thrown outside the try, so neither flag is set, and onCanceled reschedules the
                // task until indexing ends.
                throw new ProcessCanceledException();
            }
            try {
                Long ts = new Date().getTime();

                createStatFile();
                // Not forced, so the stat file just created is excluded and only earlier files are
                // sent.
                sendStats(false);

                taskExecuted = true;

                Map<String, String> attrs = new HashMap<>();

                // plugin version
                attrs.put("a1", getReleaseNumber());
                // OS: name
                attrs.put("a2", System.getProperty("os.name"));
                // Java version
                attrs.put("a3", System.getProperty("java.version"));
                // embedded browser
                String browser = appConfigState.useJxBrowser ? "Embedded JxBrowser Chromium" : "Embedded JavaFx WebView";
                attrs.put("a4", browser);
                // hashed mac address
                String mac = MacAddressFinder.getPresentationMacAddress();
                if (mac != null) {
                    // Only the MD5 hex of the MAC string is stored; a5 is omitted when no MAC
                    // address is found.
                    attrs.put("a5", (DigestUtils.md5Hex(mac)));
                }

                try {
                    // hardware: memory in MB
                    int memory = (int) (((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1024L / 1024L);
                    attrs.put("b1", String.valueOf(memory));
                } catch (Exception e) {
                    log.info("Unable to get memory size: " + e);
                }

                writeEvent(OPEN_PROJECT, ts, attrs);
                writeProjectLoadedEvent(trackingAddons);

                log.debug("[perf] Statistics collection time after project imported: " + (System.currentTimeMillis() - start) + "ms");

            } finally {
                // Set even when collection throws, so projectImported will not start it again and
                // onCanceled will not reschedule it.
                initialized = true;
                taskExecuted = true;
            }
        }

        @Override
        public void onCanceled(@NotNull ProgressIndicator indicator) {
            if (taskExecuted) return;
            // Reschedules with the same tracking map until one run gets past the dumb-mode check.
            scheduleProjectImportedTask(trackingAddons);
        }
    }


    /**
     * Element names used as the tag of each written event.
     */
    private static final String OPEN_PROJECT = "project";
    private static final String PROJECT_INFO = "projectInfo";
    private static final String PROJECT_CLOSE = "projectClose";
    private static final String EXCEPTION = "exception";
    private static final String DO_NOT_SEND_STATISTICS = "doNotSendStatistics";

    /**
     * Milliseconds, used as both the connect timeout and the read timeout for each upload.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final String XML_CONTENT_TYPE = "application/xml; charset=utf-8";

}
