/*
 * Collects usage statistics for one IDE project and delivers them as JSON events over HTTP POST.
 * On project import a task is scheduled to run at once and then every 24 hours; outside dumb mode
 * it builds an open event from project, IDE, JVM and screen data and passes it to a single-thread
 * executor for sending. When Gradle works offline, or a fresh send fails, the event is stored as a
 * numbered file in the statistics directory, and stored files are posted again before each later
 * send while statistics are enabled. A random per-installation id is kept in a file and attached
 * to every event.
 */
package com.telsaria.studio.backend.stat;

import com.google.gson.Gson;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.events.StatisticsSettingsChangedListener;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.ResourcePathResolver;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.concurrency.JobScheduler;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.wm.impl.IdeFrameImpl;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.io.HttpRequests;
import com.sun.management.OperatingSystemMXBean;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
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
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class StatManager implements ProjectDataImportedListener, StatisticsSettingsChangedListener, ProjectComponent {

    /**
     * Group 1 holds the event suffix used to map a file back to its event type, and group 2 holds
     * the numeric index used to pick the next file name.
     */
    protected static final Pattern STAT_FILE_NAME_PATTERN = Pattern.compile("stat-(open|cancel)-(\\d+)\\.json",  Pattern.CASE_INSENSITIVE);
    protected static final Pattern VERSION_PATTERN = Pattern.compile("java version \"(.*)\"",  Pattern.CASE_INSENSITIVE);
    /**
     * Milliseconds, applied to both the connect and the read timeout of each POST.
     */
    private static final int CONNECTION_TIMEOUT = 45_000;
    /**
     * When more than this many stored event files exist, one is deleted before the next file is
     * written, so the directory stays near this size without growing.
     */
    private static final int MAX_FILES = 50;
    /**
     * Each of these modules that the project has is reported among the add-ons with an "m."
     * prefix.
     */
    private static final CubaModule[] MODULES_TO_OBSERVE = new CubaModule[]{CubaModule.FRONT, CubaModule.GUI, CubaModule.PORTAL};

    /**
     * Set once doSchedule starts a send; scheduleProjectImportedTask stops retrying after a
     * ProcessCanceledException when this is true.
     */
    private boolean taskExecuted = false;

    private Logger log = Logger.getInstance(StatManager.class);

    private Project project;

    private StudioProject studioProject;

    private ScheduledExecutorService scheduler;

    /**
     * Becomes true in doSchedule's finally block and makes later projectImported calls return
     * early; statisticsEnabled resets it so scheduling can start again.
     */
    private volatile boolean initialized = false;

    private final PluginApplicationConfigState appConfigState;
    private final ExecutorService executor;
    private final ProjectRootManager projectRootManager;
    private final Gson gson;
    /**
     * Handle to the 24-hour repeating task; it is cancelled when the project closes, when
     * statistics are re-enabled and before a new schedule replaces it.
     */
    private ScheduledFuture scheduledFuture;
    /**
     * Null until initStudioId runs from projectImported, so an event built before that carries a
     * null id.
     */
    private String studioId;

    /**
     * Only subscribes and looks up services; nothing is sent until a projectImported notification
     * arrives.
     */
    public StatManager(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);

        appConfigState = PluginApplicationConfigState.getInstance();
        // One worker with an unbounded queue, so submitted sends run one at a time in submit
        // order; tasks are rejected, and silently discarded by DiscardPolicy, only after shutdown.
        executor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadPoolExecutor.DiscardPolicy());
        gson = new Gson();
        scheduler = JobScheduler.getScheduler();

        ProjectDataImportedListener.subscribe(project, this);
        StatisticsSettingsChangedListener.subscribe(project, this);

        projectRootManager = ProjectRootManager.getInstance(project);
    }

    public static StatManager getInstance(Project project){
        return project.getComponent(StatManager.class);
    }

    /**
     * shutdown lets already queued sends finish, while later submits are dropped by the discard
     * policy.
     */
    public void disposeComponent() {
        executor.shutdown();
    }

    @Override
    public void projectImported() {
        if (initialized) {
            // function can be called twice, when project opens and when user enables statistics
            // we should avoid sending statistics about this project twice
            return;
        }

        initStudioId();
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
        // start sending statistics immediately, but in separate thread
        scheduledFuture = scheduler.scheduleWithFixedDelay(() -> {
            Runnable runnable = this::scheduleProjectImportedTask;

            // Work started on the event dispatch thread is handed to the application pool, keeping
            // the read action and statistics collection off the UI thread.
            if (ApplicationManager.getApplication().isDispatchThread()) {
                AppExecutorUtil.getAppExecutorService().execute(runnable);
            } else {
                runnable.run();
            }
        }, 0L, 86400000, TimeUnit.MILLISECONDS);
    }

    /**
     * writeEvent and sendStats both let DISABLE_STATS through when sendStatistics is false, so
     * this event still goes out or is stored; stored older events are not resent in that state.
     */
    @Override
    public void statisticsDisabled() {
        StatEventDTO eventDTO = new StatEventDTO();
        eventDTO.setStudioId(studioId);
        eventDTO.setEventDate(OffsetDateTime.now());
        sendStats(eventDTO, StatEventType.DISABLE_STATS);
    }

    /**
     * Without resetting the flag, projectImported would return at once for a project that already
     * sent its open event.
     */
    @Override
    public void statisticsEnabled() {
        initialized = false;
        if (scheduledFuture != null)
            scheduledFuture.cancel(false);

        projectImported();
    }

    @Nullable
    public String getReleaseNumber() {
        // Returns an empty string, not null, when the CUBA plug-in's descriptor is not known.
        IdeaPluginDescriptor cubaPlugin = getCubaPlugin();
        return !(cubaPlugin instanceof IdeaPluginDescriptorImpl)
                ? ""
                : ((IdeaPluginDescriptorImpl) cubaPlugin).getVersion();
    }

    /**
     * Stops future daily runs only; a send already queued in the executor still runs, and
     * initialized keeps its value.
     */
    public void projectClosed() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }
    }

    @Nullable
    public static IdeaPluginDescriptor getCubaPlugin() {
        // kotlin-compiler's PluginManagerCore lists no plug-ins by name: the CUBA plug-in is the one
        // that holds this class
        PluginDescriptor plugin = PluginManagerCore.getPluginDescriptorOrPlatformByClassName(StatManager.class.getName());
        return plugin instanceof IdeaPluginDescriptor ? (IdeaPluginDescriptor) plugin : null;
    }

    /**
     * Example result: the artifact groups of the project's own non-platform base projects,
     * followed by entries such as "m." plus a module name for each observed module found.
     */
    private List<String> getComponentsList() {
        List<String> ownComponents = StreamEx.of(studioProject.getOwnBaseProjects())
                .filter(baseProject -> !baseProject.isCuba())
                .map(BaseProject::getArtifactGroup)
                .toList();
        ownComponents.addAll(getModulesList());
        return ownComponents;
    }

    private List<String> getModulesList() {
        // A module counts as present only when getRootModule finds it in this project.
        return StreamEx.of(MODULES_TO_OBSERVE)
                .filter(module -> module.getRootModule(project) != null)
                .map(module -> "m." + module.getModuleName())
                .toList();
    }

    /**
     * Returns the written path, or null when statistics are off for a non-DISABLE_STATS event or
     * when any step throws.
     */
    private Path writeEvent(String content, StatEventType eventType) {
        if (!appConfigState.sendStatistics && eventType != StatEventType.DISABLE_STATS) {
            return null;
        }

        return ReadAction.compute(() -> {
            try {
                List<Path> files = getStatFiles();
                // Only one file is removed per write, the one whose full path sorts first as a
                // string, e.g. stat-cancel-7.json before stat-open-1.json.
                if (files.size() > MAX_FILES) {
                    files.sort(Path::compareTo);
                    Files.delete(files.get(0));
                }

                Path newStatFile = getNewStatFileName(eventType, files);
                log.debug("Writing event into file ", newStatFile.getFileName());
                // CREATE_NEW makes the write fail when the name already exists; the catch below
                // then logs and returns null, and the event is not stored.
                Files.write(newStatFile, content.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.CREATE_NEW);

                return newStatFile;
            } catch (Throwable t) {
                log.info("Unable to write event " + content + ": " + t);
                return null;
            }
        });
    }

    private Path getNewStatFileName(StatEventType eventType, List<Path> existingFiles) {
        Path parentPath = getStatPath();

        // The next index is one above the highest index over both event types, e.g.
        // stat-open-3.json and stat-cancel-7.json give index 8; an empty directory gives 0 + 1 =
        // 1.
        int maxIndex = StreamEx.of(existingFiles)
                .map(Path::getFileName)
                .map(it -> {
                    Matcher matcher = STAT_FILE_NAME_PATTERN.matcher(it.toString());
                    if (matcher.find()) {
                        return Integer.parseInt(matcher.group(2));
                    } else {
                        return null;
                    }
                })
                .nonNull()
                .maxByInt(value -> value)
                .orElse(0);

        String statFileName = "stat-" + eventType.fileSuffix + "-" + (maxIndex + 1) + ".json";
        return Paths.get(parentPath.toString(), statFileName);
    }

    /**
     * Creates the statistics directory when missing, and returns only files whose whole name
     * matches the pattern; other files there are neither read nor deleted.
     */
    private List<Path> getStatFiles() throws IOException {
        List<Path> files = new ArrayList<>();

        Path parentPath = getStatPath();
        Files.createDirectories(parentPath);

        try (DirectoryStream stream = Files.newDirectoryStream(parentPath)) {
            for (Object o : stream) {
                Path path = (Path) o;
                String fileName = path.getFileName().toString();
                if (STAT_FILE_NAME_PATTERN.matcher(fileName).matches()) {
                    files.add(path);
                }
            }
        }

        return files;
    }

    private Path getStatPath() {
        return Studio.getStatPath();
    }

    /**
     * Everything below runs on the single-thread executor, so stored events, the current event and
     * any file writes do not overlap with another send.
     */
    private void sendStats(StatEventDTO eventDTO, StatEventType eventType) {
        log.info("Sending usage statistics");
        executor.submit(() -> {
            try {
                if (appConfigState.sendStatistics) {
                    // Older stored events are posted first, so they reach the server before the
                    // current one.
                    sendOldEvents();
                }
                if (!appConfigState.sendStatistics && eventType != StatEventType.DISABLE_STATS) {
                    return;
                }

                // With Gradle in offline mode no request is tried; the event goes straight to a
                // file for a later online send.
                if (Studio.isGradleOfflineWork(project)) {
                    String content = gson.toJson(eventDTO);
                    writeEvent(content, eventType);
                } else {
                    sendEvent(eventDTO, eventType);
                }
            } catch (IOException e) {
                log.info("Unable to send statistics: " + e);
            }
        });
    }

    /**
     * A stored file is deleted only after the server answers 200; on failure it stays for the next
     * call, and sendEvent does not write it again.
     */
    private void sendOldEvents() throws IOException {
        List<Path> eventFiles = getStatFiles();
        for (Path eventFile : eventFiles) {
            String content = StudioFiles.readString(eventFile);
            StatEventType eventType = getTypeOfStatFile(eventFile);
            // A suffix with no event type deletes that file and returns, leaving the remaining
            // files for the next call.
            if (eventType == null) {
                Files.delete(eventFile);
                return;
            }
            sendEvent(content, eventFile, eventType);
        }
    }

    private void sendEvent(StatEventDTO eventDTO, StatEventType eventType) {
        sendEvent(eventDTO, null, eventType);
    }

    private StatEventType getTypeOfStatFile(Path eventFile) {
        // find on the full path string matches the pattern inside the file name part, so directory
        // names do not need to match.
        Matcher matcher = STAT_FILE_NAME_PATTERN.matcher(eventFile.toString());
        if (matcher.find()) {
            return StatEventType.getTypeBySuffix(matcher.group(1));
        } else {
            return null;
        }
    }

    private void sendEvent(@NotNull StatEventDTO eventDTO, @Nullable Path eventFile, @NotNull StatEventType eventType) {
        String content = gson.toJson(eventDTO);
        sendEvent(content, eventFile, eventType);
    }

    /**
     * A null eventFile marks a fresh event: on failure it is written to a file. A non-null
     * eventFile is a stored event: it is deleted on success and left in place on failure.
     */
    private void sendEvent(@NotNull String content, @Nullable Path eventFile, @NotNull StatEventType eventType) {
        // The event type suffix is appended directly to the configured server URL, so that value
        // must end where the suffix can follow.
        String url = appConfigState.statServerUrl + eventType.fileSuffix;
        try {
            HttpRequests.post(url, "application/json; charset=utf-8")
                    .connectTimeout(CONNECTION_TIMEOUT)
                    .readTimeout(CONNECTION_TIMEOUT)
                    .connect(request -> {
                        request.write(content);
                        URLConnection urlConnection = request.getConnection();
                        // Without an HttpURLConnection there is no status code to check, so the
                        // event is neither deleted nor stored again.
                        if (!(urlConnection instanceof HttpURLConnection)) {
                            return null;
                        }

                        int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            if (eventFile != null) {
                                Files.delete(eventFile);
                            }
                            log.info("Event has been sent successfully " + responseCode);
                            log.debug(content);
                        } else {
                            log.info("Unable to send event " + responseCode);
                            log.debug(content);
                            if (eventFile == null) {
                                // writeEvent still applies the sendStatistics check, so a failed
                                // event is stored only while statistics are on or when it is a
                                // DISABLE_STATS event.
                                writeEvent(content, eventType);
                            }
                        }
                        return null;
                    });
        } catch (IOException e) {
            log.info("Unable to send statistics: " + e);
            log.debug(content);

            // Network errors follow the same rule as a non-200 answer: only fresh events are
            // stored for a later try.
            if (eventFile == null) {
                writeEvent(content, eventType);
            }
        }
    }

    private OpenEventStatDTO fillOpenEvent() {
        OpenEventStatDTO eventDTO = new OpenEventStatDTO();
        eventDTO.setEventDate(OffsetDateTime.now());
        eventDTO.setStudioId(studioId);
        eventDTO.setStudioVersion(getReleaseNumber());
        eventDTO.setOs(System.getProperty("os.name"));
        eventDTO.setJdk(getJavaVersion());
        eventDTO.setIdeaLicense(StringUtils.isEmpty(System.getProperty("idea.platform.prefix")) ? "ultimate" : "community");
        eventDTO.setAddons(getComponentsList());
        eventDTO.setIdeaVersion(Studio.getIdeVersion());
        eventDTO.setIde(Studio.getIdeFullName().contains("CUBA") ? "bundle" : "plugin");
        eventDTO.setEntitiesCount(EntitySearch.getInstance(project).getProjectEntities().size());
        eventDTO.setScreensCount(studioProject.getScreens().size());
        eventDTO.setDatabases(StreamEx.of(DataStore.getAllRdbms(studioProject))
                .map(rdbms -> rdbms.getDbProperties().getType().getId())
                .toList());
        // SHA-1 of name and root package joined with no separator, giving a 40-character hex id
        // that stays the same for the same pair.
        eventDTO.setProjectId(DigestUtils.sha1Hex(studioProject.getName() + studioProject.getRootPackage()));
        eventDTO.setPlatformVersion(studioProject.getPlatformVersion());
        // Kotlin support takes precedence over Groovy; Java is reported only when neither is
        // enabled.
        if (studioProject.isKotlinSupport()) {
            eventDTO.setLanguage(SourceLanguage.KOTLIN);
        } else if (studioProject.isGroovySupport()) {
            eventDTO.setLanguage(SourceLanguage.GROOVY);
        } else {
            eventDTO.setLanguage(SourceLanguage.JAVA);
        }
        try {
            // The cast needs the com.sun extension of the bean; if it or the call fails, the RAM
            // field stays unset and the rest of the event is still sent.
            OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // Bytes to mebibytes, e.g. 17179869184 bytes gives 16384.
            eventDTO.setRam((int) (operatingSystemMXBean.getTotalPhysicalMemorySize() / 1024 / 1024));
        } catch (Exception e) {
            log.info("Unable to get memory size: " + e);
        }
        GraphicsDevice screenDevice = getCurrentScreenDevice();
        // With no IDE frame open, both screen fields stay unset.
        if (screenDevice != null) {
            DisplayMode displayMode = screenDevice.getDisplayMode();
            double screenDiagonal = getScreenDiagonal(displayMode);
            eventDTO.setScreenDiagonal(screenDiagonal);
            eventDTO.setScreenResolution(displayMode.getWidth() + " x " + displayMode.getHeight());
        }

        return eventDTO;
    }

    /**
     * Worked example: 1920 x 1080 at 96 dpi gives sqrt(1080² + 1920²) ≈ 2202.9 pixels, 10 × 2202.9
     * / 96 ≈ 229.47, which rounds to 229 and is returned as 22.9 inches.
     */
    private double getScreenDiagonal(DisplayMode displayMode) {
        // The dpi comes from the default toolkit, while the pixel size comes from the display mode
        // of the IDE frame's device.
        int screenDpi = Toolkit.getDefaultToolkit().getScreenResolution();
        int widthPix = displayMode.getWidth();
        int heightPix = displayMode.getHeight();

//        diagonal (pix) = sqrt(h * h + w * w)
//        diagonal (inches) = diagonal (pix) / dpi
//        diagonal (inches) ~= ROUND(diagonal (inches) * 10) / 10
        return ((double) Math.round(10 * Math.sqrt(Math.pow(heightPix, 2) + Math.pow(widthPix, 2)) / screenDpi) /10);
    }

    @Nullable
    private GraphicsDevice getCurrentScreenDevice() {
        Window window = StreamEx.of(Window.getWindows())
                .select(IdeFrameImpl.class) // take the first IDE frame, popups and other windows are skipped
                .findFirst()
                .orElse(null);

        return window == null
                ? null
                : window.getGraphicsConfiguration().getDevice();
    }

    /**
     * The project SDK's version string must match the whole pattern, e.g. java version "1.8.0_201"
     * yields 1.8.0_201; otherwise the version of the JVM running the IDE is reported.
     */
    private String getJavaVersion() {
        Sdk projectSdk = projectRootManager.getProjectSdk();
        if (projectSdk != null) {
            String versionString = projectSdk.getVersionString();
            if (versionString != null) {
                Matcher matcher = VERSION_PATTERN.matcher(versionString);
                if (matcher.matches()) {
                    return matcher.group(1);
                }
            }
        }
        return System.getProperty("java.version");
    }

    /**
     * Runs inside a non-blocking read action on the statistics executor; sendStats submits the
     * send to that same executor, so it runs after this task returns.
     */
    private void doSchedule() {
        // Entity search needs indexes, which are not ready in dumb mode, so the attempt is
        // cancelled instead of collecting data.
        if (DumbService.isDumb(project)) {
            log.debug("Dumb mode. Cancel");
            throw new ProcessCanceledException();
        }

        try {
            long start = new Date().getTime();
            taskExecuted = true;
            sendStats(fillOpenEvent(), StatEventType.PROJECT_OPEN);
            log.debug("[perf] Statistics collection time after project imported: " + (System.currentTimeMillis() - start) + "ms");
        } finally {
            // Set even when collecting the event throws, so a failed attempt still stops further
            // projectImported calls from scheduling.
            initialized = true;
            taskExecuted = true;
        }
    }

    /**
     * The read action is queued on the statistics executor instead of running on the caller's
     * thread.
     */
    private void scheduleProjectImportedTask() {
        try {
            // 1.4.32's ReadAction.nonBlocking takes only a Callable
            ReadAction.nonBlocking(() -> {
                doSchedule();
                return null;
            }).submit(executor);
        } catch (ProcessCanceledException e) {
            // If the submit call itself is cancelled before any send has started, the method calls
            // itself again at once.
            if (!taskExecuted) {
                scheduleProjectImportedTask();
            }
        }
    }

    /**
     * Reuses the id stored from an earlier session when the file holds a valid UUID; a missing or
     * malformed file gets a new random id.
     */
    private void initStudioId() {
        Path path = ResourcePathResolver.resolveStatPath();
        Path studioIdPath = path.resolve("studioId");
        File dir = path.toFile();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                log.info("Unable to create {} directory " + path);
            }
        }

        if (!Files.exists(studioIdPath)) {
            writeStudioIdFile(studioIdPath);
        } else {
            String existingStudioId = StudioFiles.readString(studioIdPath);
            if (StudioUtils.isValidUUID(existingStudioId)) {
                studioId = existingStudioId;
            } else {
                writeStudioIdFile(studioIdPath);
            }
        }
    }

    /**
     * TRUNCATE_EXISTING replaces a malformed id completely instead of leaving old bytes after the
     * new one.
     */
    private void writeStudioIdFile(Path studioIdPath) {
        try {
            studioIdPath.toFile();
            log.debug("Writing studio id into file ", studioIdPath);
            studioId = UUID.randomUUID().toString();
            Files.write(studioIdPath, studioId.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            // On a failed write the generated id is dropped for this fixed value, and nothing is
            // saved, so the next initStudioId run tries to create a file again.
            studioId = "12345678-1234-1234-1234-123456789012";
            log.info("Unable to write studio id " + e);
        }
    }

    /**
     * Returns null until projectImported has run initStudioId.
     */
    public String getStudioId() {
        return studioId;
    }
}
