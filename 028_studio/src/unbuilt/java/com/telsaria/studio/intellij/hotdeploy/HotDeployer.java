/*
 * Copies files edited in the project's hot-deploy source directories into the matching directories
 * of the running server, and triggers cache clears or class reloads there. Virtual file system
 * events arrive through after(), are merged per path into hotDeployFiles, and a single background
 * read task drains that map with processPath and deployFile to fill a HotDeployTask. That task
 * then runs in a write action on the event dispatch thread. The running, init and
 * hotDeployScheduled flags are shared between the event, background and dispatch threads, and they
 * decide whether events are kept, when paths are resolved again and whether a new task is
 * scheduled.
 */
package com.telsaria.studio.intellij.hotdeploy;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.config.HotDeploySettingsListener;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.events.RunningStateChangeListener;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.HotDeployDirectoriesHelper;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.util.JavaPersistence;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.intellij.lang.jvm.JvmLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.progress.util.ReadTask;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.BranchChangeListener;
import com.intellij.openapi.vcs.update.UpdatedFilesListener;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.AdapterProcessor;
import com.intellij.util.CommonProcessors;
import com.intellij.util.FilteringProcessor;
import com.intellij.util.Processor;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as a project component. It listens for project import, settings changes,
 * running-state changes, VFS changes and VCS branch or update events, all through the message bus.
 */
@SuppressWarnings("ALL")
public class HotDeployer implements HotDeploySettingsListener, ProjectDataImportedListener, RunningStateChangeListener, ProjectComponent, BulkFileListener {

    static final Logger log = Logger.getInstance(HotDeployer.class);
    /**
     * The whole file name must match, so "messages_en.properties" matches but
     * "appmessages.properties" does not.
     */
    private final Pattern MP_PATTERN = Pattern.compile("messages.*\\.properties");

    Project project;
    private StudioProject studioProject;
    private ProjectControl projectControl;
    MessageBus messageBus;
    private PluginProjectConfig pluginProjectConfig;
    private HotDeployDirectoriesHelper hotDeployDirectoriesHelper;
    HotDeployService hotDeployService;
    private MessageBusConnection projectConnection;

    /**
     * Cleared whenever the server stops or the settings change, so the directories and search
     * scope are rebuilt on the next file event.
     */
    private volatile boolean init = false;
    /**
     * True only while the server runs and hot deploy is enabled in the settings. Events that
     * arrive while it is false are dropped.
     */
    volatile boolean running = false;
    /**
     * Set by the first event queued while no task is pending. It is reset only once a task has
     * drained hotDeployFiles, returned early, or failed.
     */
    volatile boolean hotDeployScheduled = false;

    /**
     * Server root that each target directory is resolved against. It stays null until init() runs,
     * and the collect task checks for that.
     */
    volatile Path tomcatPath = null;
    private volatile GlobalSearchScope searchScope;
    /**
     * FactoryMap creates an empty EnumSet on the first get of a path, so events for one path
     * merge. For example, a create followed by an edit gives {FILE_CREATE, FILE_CONTENT_CHANGE}.
     */
    Map<Path, Set<EventType>> hotDeployFiles = FactoryMap.create(k -> EnumSet.noneOf(EventType.class));
    /**
     * Each pair maps an absolute source directory (first) to its target directory under tomcatPath
     * (second).
     */
    private List<Pair<Path, Path>> directories = new ArrayList<>();

    public HotDeployer(Project project, StudioProject studioProject, ProjectControl projectControl, MessageBus messageBus,
                       ViewSearch search, PluginProjectConfig ptc, HotDeployDirectoriesHelper hotDeployDirectoriesHelper,
                       HotDeployService hotDeployService) {
        this.project = project;
        this.studioProject = studioProject;
        this.projectControl = projectControl;
        this.messageBus = messageBus;
        this.pluginProjectConfig = ptc;
        this.hotDeployDirectoriesHelper = hotDeployDirectoriesHelper;
        this.hotDeployService = hotDeployService;

        // Project import is the point where the file and running-state subscriptions are made (see
        // projectImported).
        messageBus.connect().subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);

        // One listener object serves both the branch-change topic and the updated-files topic.
        MyVcsBranchListener listener = new MyVcsBranchListener(this);
        messageBus.connect().subscribe(BranchChangeListener.VCS_BRANCH_CHANGED, listener);
        messageBus.connect().subscribe(UpdatedFilesListener.UPDATED_FILES, listener);

        HotDeploySettingsListener.subscribe(project, this);
    }

    public static HotDeployer getInstance(Project project) {
        return project.getComponent(HotDeployer.class);
    }

    /**
     * A path that exists as given is returned unchanged. Otherwise it is joined to the project
     * base. For example, "deploy/tomcat" with base "/work/app" gives "/work/app/deploy/tomcat".
     * Without a base path the input comes back as is.
     */
    public static String resolveTomcatPath(Project project, String tomcatPath) {
        File file = new File(tomcatPath);
        if (file.exists()) {
            return tomcatPath;
        }
        String basePath = project.getBasePath();
        if (basePath == null)
            return tomcatPath;
        else {
            return basePath + "/" + tomcatPath;
        }
    }

    /**
     * Every mapped directory whose source root contains the file is handled, so a file under two
     * mappings is deployed twice. A delete takes priority over create and change, and a create
     * over a change. For example, types {FILE_DELETE, FILE_CREATE} only delete the target.
     */
    final void processPath(HotDeployTask task, Path file, Set<EventType> types) {
        log.debug("Process path to hot deploy: File - " + file.getFileName() + "; Types - " + types);
        for (Pair<Path, Path> entry : this.directories) {
            Path clientPath = entry.first;
            Path serverPath = entry.second;
            if (file.startsWith(clientPath)) {
                if (types.contains(EventType.FILE_DELETE)) {
                    deleteFile(task, serverPath, clientPath.relativize(file));
                } else {
                    if (types.contains(EventType.FILE_CREATE)) {
                        deployFile(task, clientPath, serverPath, clientPath.relativize(file), EventType.FILE_CREATE);
                    } else if (types.contains(EventType.FILE_CONTENT_CHANGE)) {
                        deployFile(task, clientPath, serverPath, clientPath.relativize(file), EventType.FILE_CONTENT_CHANGE);
                    }
                }
            }
        }
    }

    /**
     * Prefers the server path of a parsed project and falls back to the stored setting. Configured
     * directory pairs win over the defaults, and only if none are configured are the defaults
     * used. Source roots missing from the local VFS are dropped by nonNull. What remains forms the
     * recursive search scope that after() filters events with and that the reference search runs
     * in.
     */
    private void init() {
        log.debug("Init HotDeployer");

        if (studioProject.isCubaProjectParsed() && studioProject.getTomcatPath() != null) {
            // if studioProject is parsed and tomcatPath exists
            this.tomcatPath = Paths.get(studioProject.getTomcatPath());
        } else {
            ProjectState state = PluginProjectConfig.getInstance(project).getState();
            this.tomcatPath = Paths.get(resolveTomcatPath(project, state.tomcatPath));
        }

        Path basePath = Paths.get(project.getBasePath());

        this.directories = StreamEx.of(pluginProjectConfig.getState().getHotDeployDirectories())
                .map(p -> new Pair<>(basePath.resolve(p.first), this.tomcatPath.resolve(p.second)))
                .toList();

        if (this.directories.isEmpty()) {
            this.directories = StreamEx.of(hotDeployDirectoriesHelper.getDefaultHotDeployDirectories())
                    .map(p -> new Pair<>(basePath.resolve(p.first), this.tomcatPath.resolve(p.second)))
                    .toList();
        }

        VirtualFile[] files = StreamEx.of(this.directories)
                .map(p -> p.first.toAbsolutePath().toString())
                .map(LocalFileSystem.getInstance()::findFileByPath)
                .nonNull()
                .toArray(VirtualFile.EMPTY_ARRAY);

        this.searchScope = GlobalSearchScopesCore.directoriesScope(project, true, files);
        this.init = true;
    }

    /**
     * Skips files that are missing, directories, or already handled in this task. It also skips
     * entity classes, persistence XML, and .java files under the global module source. Only after
     * those checks does it copy the file, deploy the files that reference it, and then pick the
     * server-side action that fits the file's kind.
     */
    private void deployFile(HotDeployTask task, Path clientPath, Path serverPath, Path relative, EventType eventType) {
        log.debug("Deploy file: " + relative);

        // Lets the background read task stop when a write action cancels it.
        ProgressManager.checkCanceled();
        Path fileFromPath = clientPath.resolve(relative);
        if (!Files.exists(fileFromPath)) {
            return;
        }

        if (Files.isDirectory(fileFromPath)) {
            return;
        }

        Path fileToPath = serverPath.resolve(relative);
        // Returns false for a target already handled in this task, per the log below. Without this
        // check, a file reached both directly and as a dependent would be copied twice.
        if (!task.shouldProcess(fileToPath)) {
            log.debug("File already processed in current task: " + relative);
            return;
        }

        VirtualFile psiFile1 = VfsUtil.findFile(fileFromPath, true);
        if (psiFile1 == null) return;

        final PsiFile psiFile = PsiManager.getInstance(project).findFile(psiFile1);
        if (psiFile == null) return;

        // Entity classes are left out, as are both kinds of persistence XML that follow.
        if (psiFile instanceof PsiClassOwner) {
            PsiClass[] classes = ((PsiClassOwner) psiFile).getClasses();
            for (PsiClass pc : classes) {
                if (MetadataUtil.isEntity(pc)) {
                    return;
                }
            }
        }

        if ((psiFile instanceof XmlFile)) {
            XmlTag rootTag = ((XmlFile) psiFile).getRootTag();
            if (rootTag != null && rootTag.getNamespace().equals("http://java.sun.com/xml/ns/persistence")) {
                return;
            }
        }

        if ((psiFile instanceof XmlFile) && JavaPersistence.isPersistence((XmlFile) psiFile)) {
            return;
        }

        Path corePath = hotDeployDirectoriesHelper.getSrcPath(CubaModule.GLOBAL);
        if (corePath != null && fileFromPath.startsWith(corePath) && fileFromPath.toFile().getName().endsWith(".java")) {
            return;
        }

        // Copies the file first. The lookup of dependent files and the cache actions below all
        // follow the copy.
        task.hotDeploy(serverPath, fileFromPath, fileToPath);

        // Each dependent file is sent back through processPath and deployFile, which collect its
        // own dependents in turn. The shouldProcess check above ends the walk when references form
        // a cycle.
        collectDependentClasses(task, fileFromPath);

        // A messages file only needs the message cache cleared, so no other action is taken for
        // it.
        if (isMessagesProperties(fileToPath)) {
            task.clearMessagesCache();
            return;
        }

        if (psiFile instanceof PsiClassOwner) {
            PsiClass[] classes = ((PsiClassOwner) psiFile).getClasses();
            for (PsiClass pc : classes) {
                // Reloads the first non-interface service class in the core module. For example,
                // prefix "app" gives module "app-core". Other classes in the same file are not
                // checked.
                if (!pc.isInterface() && FilesFilterUtil.isService(pc)) {
                    task.reloadClass(pc, getModulePrefix() + "-core", HotDeployTask.ReloadClassTaskType.SERVICE);
                    return;
                }
            }
        }

        if ((psiFile instanceof XmlFile) && CubaViews.isViewFile((XmlFile) psiFile)) {
            task.clearViewRepository(ViewConfig.getInstance((XmlFile) psiFile).getCubaModule());
            return;
        }

        if (psiFile instanceof XmlFile) {
            XmlTag rootTag = ((XmlFile) psiFile).getRootTag();
            if (rootTag != null && rootTag.getLocalName().equals("screen-config")) {
                task.clearScreenConfigCache();
                return;
            } else if (rootTag != null && rootTag.getLocalName().equals("menu-config")) {
                task.clearMenuConfigCache();
            }
        }

        if (studioProject.isFrontClient() && fileFromPath.startsWith(FrontDesignHelper.getFrontSrcDirectoryPath(project))) {
            task.deployUnbundledPolymerShell(serverPath);
        }

        Path portalWebPath = hotDeployDirectoriesHelper.getPortalWebPath();

        if (portalWebPath != null && fileFromPath.startsWith(portalWebPath)) {
            task.clearPortalViewsCache();
        }

        // Controllers are reloaded only for new files, and only on platform 7.1 or later. An
        // edited controller gets just the copy and the dependent-file deploy.
        if (eventType == EventType.FILE_CREATE) {
            if (PlatformVersion.platform_7_1_plus(project) && psiFile instanceof PsiClassOwner) {
                Arrays.stream(((PsiClassOwner) psiFile).getClasses())
                        .filter(pc -> pc.hasAnnotation("com.telsaria.cuba.gui.screen.UiController"))
                        .forEach(pc -> {
                            task.reloadClass(pc, getModulePrefix(), HotDeployTask.ReloadClassTaskType.CONTROLLER);
                        });
            }
        }
    }

    /**
     * Searches the hot-deploy scope for references to every class in the file. Each reference is
     * mapped to its containing file, null files are filtered out, and each distinct file is
     * deployed as a content change. Non-JVM files and files without a VFS or PSI entry add
     * nothing.
     */
    private void collectDependentClasses(HotDeployTask task, Path file) {
        log.debug("Collect dependent classes: " + file);

        long start = System.currentTimeMillis();

        VirtualFile fileByPath = LocalFileSystem.getInstance().findFileByPath(file.toAbsolutePath().toString());
        if (fileByPath == null) {
            return;
        }

        PsiFile psiFile = PsiManager.getInstance(project).findFile(fileByPath);
        if (psiFile == null) {
            return;
        }

        if (psiFile.getLanguage() instanceof JvmLanguage) {
            if (psiFile instanceof PsiClassOwner) {
                PsiClass[] classes = ((PsiClassOwner) psiFile).getClasses();

                CommonProcessors.CollectProcessor<PsiFile> collectProcessor = new CommonProcessors.CollectProcessor<>();
                // UniqueProcessor stops a file that references several of the classes from being
                // collected twice.
                Processor<PsiFile> fileProcessor = new CommonProcessors.UniqueProcessor<>(collectProcessor);

                for (PsiClass aClass : classes) {
                    ProgressManager.checkCanceled();
                    ReferencesSearch.search(aClass, searchScope).forEach(new AdapterProcessor<>(
                            new FilteringProcessor<>(Objects::nonNull, fileProcessor), this::getFileFromReference));
                }

                for (PsiFile f : collectProcessor.getResults()) {
                    String canonicalPath = f.getVirtualFile().getCanonicalPath();
                    // Files without a canonical path are skipped, since they cannot be matched
                    // against the directory pairs.
                    if (canonicalPath != null) {
                        processPath(task, Paths.get(canonicalPath), EnumSet.of(EventType.FILE_CONTENT_CHANGE));
                    }
                }

                log.debug("[perf] Collect Dependent Classes for '" + file.toString() + "': " + (System.currentTimeMillis() - start) + " ms");
            }
        }
    }

    private PsiFile getFileFromReference(PsiReference reference) {
        return reference.getElement().getContainingFile();
    }

    private Path getFilePath(PsiFile psiFile) {
        return Paths.get(psiFile.getVirtualFile().getPath());
    }

    /**
     * Acts only if the target still exists on the server. A deleted messages file also clears the
     * message cache.
     */
    private void deleteFile(HotDeployTask task, Path to, Path relative) {
        log.debug("Delete file: " + relative);
        Path filePath = to.resolve(relative);

        if (Files.exists(filePath)) {
            task.deleteFile(filePath, to);

            if (isMessagesProperties(filePath)) {
                task.clearMessagesCache();
            }
        }
    }

    private boolean isMessagesProperties(Path path) {
        return MP_PATTERN.matcher(path.getFileName().toString()).matches();
    }

    private String getModulePrefix() {
        return studioProject.getModulePrefix();
    }

    /**
     * Works only while running. The first event after a start or a settings change runs init()
     * inside a write action. Events outside the scope, and kinds other than the four in EventType,
     * are ignored. A move is queued as a delete of the old path plus a create of the new one, so
     * the old target is removed and the new one copied.
     */
    @Override
    public void after(@NotNull List<? extends VFileEvent> events) {
        if (!running) {
            return;
        }

        WriteAction.run(() -> {
            if (!init) {
                init();
            }
        });

        for (VFileEvent event : events) {
            VirtualFile changedFile = event.getFile();
            if ((changedFile != null) && searchScope.accept(changedFile)) {
                File ioFile = VfsUtilCore.virtualToIoFile(changedFile);
                EventType type = EventType.from(event);

                if (type == EventType.FILE_CREATE || type == EventType.FILE_CONTENT_CHANGE || type == EventType.FILE_DELETE) {
                    scheduleProcessPath(ioFile.toPath(), type);

                } else if (type == EventType.FILE_MOVE) {
                    File oldFile = new File(((VFileMoveEvent) event).getOldPath());
                    scheduleProcessPath(oldFile.toPath(), EventType.FILE_DELETE);
                    scheduleProcessPath(ioFile.toPath(), EventType.FILE_CREATE);
                }

            } else {
                continue;
            }
        }
    }

    /**
     * Runs inside a write action, which a scheduled ReadTask cannot overlap. Only the first event
     * while no task is pending schedules one, and later events just add to the map that the
     * pending task will drain.
     */
    public void scheduleProcessPath(Path path, EventType type) {
        WriteAction.run(() -> {
            if (!running) {
                return;
            }

            log.debug(String.format("Hot deploy event: %s - %s", path, type));

            hotDeployFiles.get(path).add(type);

            if (!hotDeployScheduled) {
                hotDeployScheduled = true;
                scheduleHotDeployTask();
            }
        });
    }

    @Override
    public void onRunningStateChanged(boolean running) {
        running = running & isHotDeployEnabled();
        if (this.running != running) {
            this.running = running;
            if (!running) {
                init = false;
            }
        }
    }

    private boolean isHotDeployEnabled() {
        return pluginProjectConfig.getState().isHotDeploy;
    }

    /**
     * Does nothing until the project is parsed. The connection is created once and reused for
     * every later import, and a failed subscription is swallowed while the connection stays
     * stored.
     */
    @Override
    public void projectImported() {
        if (!StudioProject.isCubaProjectParsed(project)) {
            return;
        }

        this.running = projectControl.isRunning() && isHotDeployEnabled();

        if (projectConnection == null) {
            MessageBusConnection busConnection = this.messageBus.connect();
            projectConnection = busConnection;
            try {
                busConnection.subscribe(VirtualFileManager.VFS_CHANGES, this);
                busConnection.subscribe(RUNNING_STATE_TOPIC, this);
            } catch (IllegalStateException e) {
                // subscription failure is ignored
            }
        }
    }

    @Override
    public void onHotDeploySettingsChanged() {
        init = false;
        onRunningStateChanged(projectControl.isRunning());
    }

    /**
     * With write-action priority, the read task is cancelled whenever a write action starts.
     * onCanceled then schedules a fresh task, so the pending events are not lost.
     */
    final void scheduleHotDeployTask() {
        ProgressIndicatorUtils.scheduleWithWriteActionPriority(new CollectHotDeployFilesTask(this));
    }

    /**
     * Turns the merged events into one HotDeployTask inside a read action. It keeps the map and
     * the scheduled flag intact on cancellation, so a rescheduled copy can retry.
     */
    static class CollectHotDeployFilesTask extends ReadTask {

        final HotDeployer hotDeployer;
        private volatile boolean rescheduled;

        CollectHotDeployFilesTask(HotDeployer hotDeployer) {
            this.hotDeployer = hotDeployer;
        }

        @Override
        public void computeInReadAction(@NotNull ProgressIndicator indicator) {
            try {
                long time = System.currentTimeMillis();
                log.debug("CollectHotDeployFilesTask start. Hot deploy files: "
                        + hotDeployer.hotDeployFiles.keySet().stream().map(Path::toString).collect(Collectors.joining(", ")));

                if (hotDeployer.project.isDisposed()) {
                    hotDeployer.hotDeployScheduled = false;
                    log.debug("Project is disposed");
                    return;
                }

                if (DumbService.getInstance(hotDeployer.project).isDumb()) {
                    log.debug("Dumb mode. Cancel");
                    // Throwing rather than returning leaves hotDeployScheduled true, so onCanceled
                    // reschedules the work for after indexing.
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

                HotDeployTask task = new HotDeployTask(hotDeployer.hotDeployService, hotDeployer.tomcatPath);
                // Records the paths that started this run, before dependents are added through
                // processPath.
                task.setInitiatorFiles(new LinkedHashSet<>(hotDeployer.hotDeployFiles.keySet()));

                for (Map.Entry<Path, Set<EventType>> entry : hotDeployer.hotDeployFiles.entrySet()) {
                    hotDeployer.processPath(task, entry.getKey(), entry.getValue());
                }

                // A cancel that lands here leaves the map and the flag untouched, so the
                // rescheduled task sees the same events again.
                indicator.checkCanceled();

                // Clearing comes before resetting the flag. An event that arrives after the reset
                // schedules a new task instead of being merged into a map that is not drained
                // again.
                hotDeployer.hotDeployFiles.clear();
                hotDeployer.hotDeployScheduled = false;

                if (!task.isEmpty()) {
                    log.debug("Sent deploy task");

                    // Measures only the collection phase. It is taken before the task is queued to
                    // the dispatch thread.
                    long perfTime = System.currentTimeMillis() - time;

                    ApplicationManager.getApplication().invokeLater(
                            () -> {
                                if (hotDeployer.running) {
                                    // The server may have stopped or the project closed while this
                                    // was queued, so both are checked again before the task runs.
                                    WriteAction.run(() -> {
                                        if (Disposer.isDisposing(hotDeployer.project) || hotDeployer.project.isDisposed()) {
                                            return;
                                        }
                                        task.run(perfTime);
                                    });
                                    log.debug("[perf] CollectHotDeployFilesTask finish, after HotDeployTask run. Time: " + (System.currentTimeMillis() - time));
                                }
                            }
                    );

                } else {
                    log.debug("Hot deploy task is empty");
                }

            } catch (ProcessCanceledException e) {
                log.debug("ProcessCanceledException");
                onCanceled(indicator);
                throw e;
            } catch (RuntimeException e) {
                log.warn(e);
                hotDeployer.hotDeployScheduled = false;
            } catch (Throwable e) {
                log.warn("What is this?", e);
                hotDeployer.hotDeployScheduled = false;
            }
        }

        @Override
        public synchronized void onCanceled(@NotNull ProgressIndicator indicator) {
            if (!rescheduled) {
                if (hotDeployer.hotDeployScheduled) {
                    rescheduled = true;
                    hotDeployer.scheduleHotDeployTask();
                }
            }
        }

    }

    /**
     * Each constant tests the event class. from() returns the first match in declaration order, or
     * null for any other event kind.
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
            return Arrays.stream(values()).filter(t -> t.typePredicate.test(event)).findFirst().orElse(null);
        }
    }

    /**
     * Any branch switch, or a non-empty set of updated files, stops hot deploy and notifies the
     * user. Deploying resumes only when a later running-state change or settings change sets
     * running again.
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
            if (!updatedFiles.isEmpty()) {
                onVcsEvent();
            }
        }

        private void onVcsEvent() {
            if (hotDeployer.running) {
                HotDeployLog log = hotDeployer.messageBus.syncPublisher(HotDeployLog.TOPIC);
                log.addRootHotDeployLogMessage(AppResourceBundle.message("HotDeploy.disabledUntilRestart"));
                CubaNotificationsManager.showNotification("Hot Deploy", AppResourceBundle.message("HotDeploy.disabledUntilRestart"));
                hotDeployer.running = false;
            }
        }
    }
}
