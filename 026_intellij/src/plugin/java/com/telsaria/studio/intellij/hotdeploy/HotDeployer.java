/*
 * Watches file changes in the configured hot-deploy source directories while the project's server
 * runs, batches them, and passes them through collect, compile and deploy stages. Events from the
 * VFS listener or from scheduleProcessPath are recorded per path in hotDeployFiles, and a merging
 * queue with a 1500 ms delay turns them into one read task that builds a HotDeployTask with
 * HotDeployCollector. That task goes to a dedicated compile thread through nextCompileTask,
 * guarded by lock with wait/notify. A successful, non-empty result is deployed later on the UI
 * thread inside a write action. The running flag gates event intake, collection and deployment; it
 * is set from running-state events and cleared by VCS branch or update events. init lazily
 * resolves the Tomcat path, the directory pairs and the search scope, and is reset when settings
 * change or the server stops.
 */
package com.telsaria.studio.intellij.hotdeploy;

import com.telsaria.studio.backend.config.HotDeploySettingsListener;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.events.RunningStateChangeListener;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.pm.HotDeployDirectoriesHelper;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.hotdeploy.compile.HotDeployCompilationResult;
import com.telsaria.studio.intellij.hotdeploy.compile.HotDeployCompilerService;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.host.HostDisposer;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.progress.util.ReadTask;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.BranchChangeListener;
import com.intellij.openapi.vcs.update.UpdatedFilesListener;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project service that listens for settings, import, running-state and bulk VFS events; the
 * constructor registers it as a child disposable of the project.
 */
public class HotDeployer implements HotDeploySettingsListener, ProjectDataImportedListener, RunningStateChangeListener, Disposable, BulkFileListener {

    static final Logger log = Logger.getInstance(HotDeployer.class);

    Project project;
    private StudioProject studioProject;
    private ProjectControl projectControl;
    MessageBus messageBus;
    private PluginProjectConfig pluginProjectConfig;
    private HotDeployDirectoriesHelper hotDeployDirectoriesHelper;
    HotDeployService hotDeployService;
    private MessageBusConnection projectConnection;
    /**
     * True once init has resolved the paths and the scope; it is set back to false on server stop
     * or settings change, so the next event resolves them again.
     */
    private volatile boolean init = false;
    volatile boolean running = false;
    /**
     * Keeps at most one collect pending: scheduleProcessPath sets it, and the collect task clears
     * it on success and on every early exit except cancellation.
     */
    volatile boolean hotDeployScheduled = false;
    volatile Path tomcatPath = null;
    volatile GlobalSearchScope searchScope;
    /**
     * FactoryMap creates an empty EnumSet the first time a path is looked up, so events can be
     * added without a check; create then change on one path yields {FILE_CONTENT_CHANGE,
     * FILE_CREATE}.
     */
    Map<Path, Set<EventType>> hotDeployFiles = FactoryMap.create(HotDeployer::newEventTypeSet);
    /**
     * Pairs resolved against the project base path; only the first element of each pair feeds the
     * search scope, and the whole list goes to the collector.
     */
    List<Pair<Path, Path>> directories = new ArrayList<>();
    /**
     * Handoff slot between the collect task and the compile thread, guarded by lock; a newer task
     * replaces one the thread has not taken yet.
     */
    HotDeployTask nextCompileTask = null;
    final Object lock = new Object();

    private final Thread compileThread = new HotDeployCompileThread(this);
    /**
     * Updates wait 1500 ms, and updates with equal identity merge, so a burst of events produces a
     * single collect run; passing this as parent disposes the queue with the service.
     */
    private final MergingUpdateQueue mergingUpdateQueue = new MergingUpdateQueue("Hot Deploy Queue", 1500, true, null, this);

    public static HotDeployer getInstance(final Project project) {
        return project.getService(HotDeployer.class);
    }

    /**
     * Subscriptions here last for the project's lifetime; the VFS and running-state subscriptions
     * are deferred to projectImported.
     */
    public HotDeployer(Project project) {
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        projectControl = ProjectControl.getInstance(project);
        messageBus = project.getMessageBus();
        pluginProjectConfig = PluginProjectConfig.getInstance(project);
        hotDeployDirectoriesHelper = HotDeployDirectoriesHelper.getInstance(project);
        hotDeployService = HotDeployService.getInstance(project);

        messageBus.connect().subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
        MyVcsBranchListener listener = new MyVcsBranchListener(this);
        messageBus.connect().subscribe(BranchChangeListener.VCS_BRANCH_CHANGED, listener);
        messageBus.connect().subscribe(UpdatedFilesListener.UPDATED_FILES, listener);

        HotDeploySettingsListener.subscribe(project, this);
        Disposer.register(project, this);

        // The thread blocks on lock until a first task is handed over.
        compileThread.start();
    }

    /**
     * An existing path, absolute or relative to the working directory, is returned unchanged;
     * otherwise, with base "/work/app", "deploy/tomcat" becomes "/work/app/deploy/tomcat".
     */
    public static String resolveTomcatPath(Project project, String path){
        File tomcatPathFile = new File(path);
        if (tomcatPathFile.exists()) {
            return path;
        }
        // Treat the path as relative to the project base path
        String basePath = project.getBasePath();
        if (basePath == null) {
            return path;

        }
        return basePath + "/" + path;
    }

    /**
     * initializes search scope and tomcat path
     * should only be called inside read action
     */
    private void init() {
        log.debug("Init HotDeployer");
        // Prefers the Tomcat path from the parsed project and falls back to the one stored in the
        // plugin state, resolved against the base path.
        if(studioProject.isCubaProjectParsed()
                && studioProject.getTomcatPath()!=null) {
            tomcatPath = Paths.get(studioProject.getTomcatPath());
        } else {
            ProjectState projectConfigState = PluginProjectConfig.getInstance(project).getState();
            String basePath = projectConfigState.tomcatPath;
            String tomcatPathPrepared = resolveTomcatPath(project, basePath);
            tomcatPath = Paths.get(tomcatPathPrepared);
        }
        Path root = Paths.get(project.getBasePath());
        directories = StreamEx.of(pluginProjectConfig.getState().getHotDeployDirectories())
                .map(pair -> new Pair<>(root.resolve(pair.first), root.resolve(pair.second)))
                .toList();
        // Default directories are used only when no pairs are configured.
        if (directories.isEmpty()) {
            try {
                directories = StreamEx.of(hotDeployDirectoriesHelper.getDefaultHotDeployDirectories())
                        .map(pair -> new Pair<>(root.resolve(pair.getFirst()), root.resolve(pair.getSecond())))
                        .toList();
            } catch (IllegalArgumentException e) {
                // init stays false here, so after() returns early and the next event retries the
                // resolution.
                log.debug("Tomacat path: " +tomcatPath.toString(), e);
                return;
            }
        }
        // Directories the VFS cannot find are dropped by nonNull, so the scope covers only
        // existing source directories.
        VirtualFile[] files = StreamEx.of(directories)
                .map(p -> p.getFirst().toAbsolutePath().toString())
                .map(LocalFileSystem.getInstance()::findFileByPath)
                .nonNull()
                .toArray(VirtualFile.EMPTY_ARRAY);
        // The true flag makes the scope include subdirectories.
        searchScope = GlobalSearchScopesCore.directoriesScope(project, true, files);
        init = true;
    }

    @Override
    public void after(@NotNull List<? extends VFileEvent> events) {
        // Events are ignored entirely unless the server is running and hot deploy is switched on
        // in the plugin state.
        if (!running || !isHotDeployEnabled()) return;
        WriteAction.run(() -> {
            if (!init) init();
        });
        // Checked again because init can return without completing.
        if (!init) return;

        for (VFileEvent event : events) {
            VirtualFile file = event.getFile();
            if ( file == null || !searchScope.accept(file)) {
                continue;
            }
            File f = VfsUtilCore.virtualToIoFile(file);
            // from returns null for other event kinds, which match no branch below and are
            // skipped.
            EventType type = EventType.from(event);
            if (type == EventType.FILE_CREATE || type == EventType.FILE_CONTENT_CHANGE || type == EventType.FILE_DELETE) {
                scheduleProcessPath(f.toPath(), type);
            } else if (type == EventType.FILE_MOVE) {
                // A move is split into a delete at the old path and a create at the new one, so
                // the collector handles both locations.
                // the old parent's path and the file's name for the event's old path, which kotlin-compiler's VFileMoveEvent lacks
                scheduleProcessPath(new File(VfsUtilCore.virtualToIoFile(((VFileMoveEvent) event).getOldParent()), file.getName()).toPath(), EventType.FILE_DELETE);
                scheduleProcessPath(f.toPath(), EventType.FILE_CREATE);
            }
        }
    }

    /**
     * Records the event for the path and queues a collect only for the first event since the last
     * collect. Running inside a write action keeps these map updates from overlapping the collect
     * task, which reads and clears the map inside a read action.
     */
    public void scheduleProcessPath(Path path, EventType type) {
        WriteAction.run(() -> {
            if(!running) {
                return;
            }
            if (!init) init();
            log.debug(String.format("Hot deploy event: %s - %s",path,type));
            hotDeployFiles.get(path).add(type);
            // Later events just add to the map and are picked up by the collect already queued.
            if (!hotDeployScheduled) {
                hotDeployScheduled = true;
                scheduleHotDeployTask();
            }
        });
    }

    @Override
    public void onRunningStateChanged(boolean isRunning) {
        // Only a real change acts; stopping clears init, so the Tomcat path and scope are resolved
        // afresh on the next run.
        if (running != isRunning) {
            running = isRunning;
            if (!isRunning)
                init = false;
        }
    }

    private boolean isHotDeployEnabled() {
        return pluginProjectConfig.getState().isHotDeploy;
    }

    @Override
    public void projectImported() {
        // Does nothing until the project is parsed. The connection is stored, so later imports do
        // not subscribe again, and running is synced with the current server state.
        if (!StudioProject.isCubaProjectParsed(project)) {
            return;
        }
        running = projectControl.isRunning();
        if (projectConnection == null) {
            MessageBusConnection connection = messageBus.connect();
            projectConnection = connection;
            try {
                connection.subscribe(VirtualFileManager.VFS_CHANGES, this);
                connection.subscribe(RUNNING_STATE_TOPIC, this);
            } catch (IllegalStateException ignore) {
            }
        }
        String modulePrefix = studioProject.getModulePrefix();
        String webContext = AppPropertiesFacade.getInstance(project).getProperty(CubaModule.WEB, "cuba.webContextName");
        log.debug("build.gradle module prefix is: "+modulePrefix);
        log.debug("cuba.webContextName is: "+webContext);
        log.debug("cuba.tomcat.dir is: "+studioProject.getTomcatPath());
    }

    @Override
    public void onHotDeploySettingsChanged() {
        // Forces re-initialisation with the new settings and re-reads the server state.
        init = false;
        onRunningStateChanged(projectControl.isRunning());
    }


    @Override
    public void dispose() {
        // The interrupt makes the compile thread leave its wait and return.
        compileThread.interrupt();
    }

    final void scheduleHotDeployTask() {
        mergingUpdateQueue.queue(new MyUpdate(this));
    }

    /**
     * The factory ignores the path; each key gets its own empty set.
     */
    private static Set newEventTypeSet(Path p) {
        return EnumSet.noneOf(EventType.class);
    }

    /**
     * Read task that turns the accumulated hotDeployFiles into a HotDeployTask and hands it to the
     * compile thread.
     */
    static class CollectHotDeployFilesTask extends ReadTask {

        final HotDeployer hotDeployer;
        private volatile boolean rescheduled;

        CollectHotDeployFilesTask(HotDeployer deployer) {
            hotDeployer = deployer;
        }

        @Override
        public void computeInReadAction(@NotNull ProgressIndicator indicator) {
            try {
                long startTime = System.currentTimeMillis();
                log.debug("CollectHotDeployFilesTask start. Hot deploy files: " +
                        hotDeployer.hotDeployFiles.keySet().stream()
                                .map(Path::toString)
                                .collect(Collectors.joining(", "))
                );
                // Disposed project, stopped server and unknown Tomcat path clear the scheduled
                // flag but keep hotDeployFiles, so the next event's collect includes those paths.
                if (hotDeployer.project.isDisposed()) {
                    hotDeployer.hotDeployScheduled = false;
                    log.debug("Project is disposed");
                    return;
                }
                if (DumbService.getInstance(hotDeployer.project).isDumb()) {
                    log.debug("Dumb mode. Cancel");
                    // Throwing cancellation instead of returning routes through onCanceled, which
                    // queues the collect again for after indexing.
                    throw new ProcessCanceledException();
                }
                if (!hotDeployer.running) {
                    log.debug("Server already stopped");
                    hotDeployer.hotDeployScheduled = false;
                    return;
                }
                if (hotDeployer.tomcatPath == null) {
                    log.debug("Tomcat path not found");
                    hotDeployer.hotDeployScheduled = false;
                    return;
                }
                HotDeployCollector collector = new HotDeployCollector(hotDeployer.project, hotDeployer.directories,
                        hotDeployer.tomcatPath, hotDeployer.searchScope);
                HotDeployTask task = collector.collect(hotDeployer.hotDeployFiles);
                long time = System.currentTimeMillis() - startTime;
                task.setCollectTime(time);
                log.debug("[perf] Hot Deploy collect finish. Time: " + time);
                // notify wakes the compile thread waiting on the same monitor.
                synchronized (hotDeployer.lock) {
                    hotDeployer.nextCompileTask = task;
                    hotDeployer.lock.notify();
                }
                // A cancellation past this point has already handed the task over, but the files
                // are not cleared and the collect is rescheduled, so the same paths are collected
                // again.
                indicator.checkCanceled();
                hotDeployer.hotDeployScheduled = false;
                hotDeployer.hotDeployFiles.clear();
            } catch (ProcessCanceledException e) {
                log.debug("ProcessCanceledException");
                onCanceled(indicator);
                throw e;
            } catch (RuntimeException e) {
                log.warn(e);
                hotDeployer.hotDeployScheduled = false;
            } catch (Throwable e) {
                log.warn("What is this?", e);
                hotDeployer.messageBus.syncPublisher(HotDeployLog.TOPIC).addRootHotDeployLogMessage(
                        "Error is occured during the hot deploy. For more information see idea.log"
                );
                hotDeployer.hotDeployScheduled = false;
            }
        }

        /**
         * Can be reached from the catch above and from the read-task scheduler; synchronized with
         * the rescheduled flag, it queues at most one new collect per task instance, and only
         * while one is still wanted.
         */
        @Override
        public synchronized void onCanceled(@NotNull ProgressIndicator indicator) {
            if (!rescheduled && hotDeployer.hotDeployScheduled) {
                rescheduled = true;
                hotDeployer.scheduleHotDeployTask();
            }
        }
    }

    /**
     * Long-lived worker that compiles collected tasks one at a time outside any read or write
     * action.
     */
    static class HotDeployCompileThread extends Thread {

        final HotDeployer hotDeployer;

        public HotDeployCompileThread(HotDeployer deployer) {
            super("CUBA Hot Deploy Compile Thread");
            hotDeployer = deployer;
        }

        @Override
        public void run() {
            while (true) {
                HotDeployTask task;
                synchronized (hotDeployer.lock) {
                    log.debug("Waiting for compile task");
                    // Looping guards against spurious wakeups, and the dispose check lets the
                    // thread exit; an interrupt from dispose also ends it.
                    while (hotDeployer.nextCompileTask == null && !HostDisposer.isDisposed(hotDeployer)) {
                        try {
                            hotDeployer.lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (HostDisposer.isDisposed(hotDeployer)) return;
                    // The slot is emptied while the lock is held, so the collector can post the
                    // next task during this compile.
                    task = hotDeployer.nextCompileTask;
                    hotDeployer.nextCompileTask = null;
                    log.debug("Compile task received");
                }
                long startTime = System.currentTimeMillis();
                HotDeployCompilationResult compileResult = null;
                try {
                    compileResult = HotDeployCompilerService.getInstance(hotDeployer.project)
                            .compile(task.getCompileTask().getFilesToCompile());
                } catch (Exception e) {
                    log.warn("Exception during hot deploy compilation", e);
                    continue;
                }
                task.setCompileResult(compileResult);
                long  time = System.currentTimeMillis() - startTime;
                task.setCompilationTime(time);
                log.debug("[perf] HotDeploy compile finish. Time: " + time);
                // With compile errors nothing is deployed; the errors go to the hot-deploy log.
                if (task.isCompilationFailed()) {
                    String compilationError = task.getCompilationError();
                    hotDeployer.messageBus.syncPublisher(HotDeployLog.TOPIC).addRootHotDeployLogMessage("\nHot deploy compilation errors:\n" + compilationError);
                    continue;
                }
                if (!task.isEmpty()) {
                    log.debug("Sent deploy task");
                    // Deployment runs later on the UI thread. running is checked again because the
                    // server may stop during compilation, and the reported time is collect plus
                    // compile, e.g. 200 ms + 800 ms = 1000 ms.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        if (hotDeployer.running) {
                            WriteAction.run(() -> {
                                if (hotDeployer.project.isDisposed())
                                    return;
                                task.run(hotDeployer.hotDeployService, task.getCompilationTime() + task.getCollectTime());
                            });
                        }
                    });
                    continue;
                }
                log.debug("Hot deploy task is empty");
            }
        }
    }

    /**
     * Runs at project startup so the service exists before any project events arrive.
     */
    public static class MyStartupActivity implements StartupActivity {

        @Override
        public void runActivity(@NotNull Project project) {
            HotDeployer.getInstance(project); // instantiates the service so that it subscribes to project events
        }
    }

    /**
     * Every instance uses the same identity string, which is what lets the merging queue collapse
     * pending updates.
     */
    static class MyUpdate extends Update {
        final HotDeployer hotDeployer;

        public MyUpdate(HotDeployer deployer) {
            super("Hot Deploy Schedule");
            hotDeployer = deployer;
        }

        @Override
        public void run() {
            // With write-action priority, the read task is cancelled whenever a write action is
            // requested, which leads to onCanceled and a fresh schedule.
            ProgressIndicatorUtils.scheduleWithWriteActionPriority(new CollectHotDeployFilesTask(hotDeployer));
        }
    }

    /**
     * Maps a VFS event to its kind by instanceof checks on the event class.
     */
    public enum EventType {
        FILE_CONTENT_CHANGE(c -> (c instanceof VFileContentChangeEvent)),
        FILE_DELETE(c -> (c instanceof VFileDeleteEvent)),
        FILE_CREATE(c -> (c instanceof VFileCreateEvent)),
        FILE_MOVE(c -> (c instanceof VFileMoveEvent));

        private final Predicate<? super VFileEvent> typePredicate;

        EventType(Predicate<? super VFileEvent> typePredicate) {
            this.typePredicate = typePredicate;
        }

        @Nullable
        public static <T extends VFileEvent> EventType from(T event) {
            // Returns the first constant, in declaration order, whose predicate matches, or null
            // when none does.
            return Arrays.stream(values()).filter(t -> t.typePredicate.test(event)).findFirst().orElse(null);
        }
    }

    /**
     * A branch switch or a non-empty VCS update sets running to false, pausing hot deploy until a
     * running-state event reports the server as running again.
     */
    static class MyVcsBranchListener implements BranchChangeListener, UpdatedFilesListener {

        final HotDeployer hotDeployer;

        MyVcsBranchListener(HotDeployer hotDeployer) {
            this.hotDeployer = hotDeployer;
        }

        @Override
        public void branchWillChange(@NotNull String branchName) {
        }

        @Override
        public void branchHasChanged(@NotNull String branchName) {
            onVcsEvent();
        }

        @Override
        public void consume(Set<String> updatedFiles) {
            // Updates that touched no files leave hot deploy running.
            if (!updatedFiles.isEmpty()) {
                onVcsEvent();
            }
        }

        private void onVcsEvent() {
            // Acting only while running shows the log message and notification once per run.
            if (hotDeployer.running) {
                HotDeployLog log = hotDeployer.messageBus.syncPublisher(HotDeployLog.TOPIC);
                log.addRootHotDeployLogMessage("Hot deploy is disabled until the server is restarted");
                CubaNotificationsManager.showNotification("Hot Deploy", "Hot deploy is disabled until the server is restarted");
                hotDeployer.running = false;
            }
        }
    }
}
