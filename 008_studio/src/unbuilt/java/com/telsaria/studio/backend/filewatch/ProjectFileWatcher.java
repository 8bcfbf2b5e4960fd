/*
 * Watches the project directory tree for created, deleted and modified entries and passes each
 * change that is not filtered out to the FileChangeAccumulator as a FileChangeEvent. The
 * constructor prepares the ignore filter and subscribes to the event bus, and start() must run
 * before watching, since it creates the cleanup timer and the close executor that stopping and
 * ignore removal use. On Windows the root is registered once for the whole tree; elsewhere each
 * directory is registered by walking the tree, and new directories are registered as their events
 * arrive. Paths are skipped either through the IgnoreFilter, which gains the Tomcat directory when
 * it lies inside the project, or temporarily through ignoredPaths, and a filter change restarts
 * the watch service.
 */
package com.telsaria.studio.backend.filewatch;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.ProjectController;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.events.ValueBox;
import com.telsaria.studio.common.model.Project;
import com.sun.nio.file.ExtendedWatchEventModifier;
import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;
import static org.apache.commons.lang.SystemUtils.IS_OS_MAC;
import static org.apache.commons.lang.SystemUtils.IS_OS_MAC_OSX;

public class ProjectFileWatcher {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Volatile because the watch thread reads it in its loop while closeWatchService clears it
     * from another thread; null means no active service, and both registerDirectory and the loop
     * stop on null.
     */
    private volatile WatchService watchService;

    Path projectRoot;

    private Project project;

    /**
     * Asked about every changed path relative to projectRoot; refreshIgnoreFilter adds patterns to
     * it.
     */
    IgnoreFilter ignoreFilter;

    /**
     * Temporarily ignored paths
     */
    Set<Path> ignoredPaths = new CopyOnWriteArraySet<>();

    private FileChangeAccumulator changeAccumulator;

    private volatile boolean stopRequested;

    /**
     * True only after the Windows file-tree registration succeeded; while false the loop registers
     * each directory it sees change.
     */
    private volatile boolean recursiveRegistered = false;

    private Thread watchThread;

    /**
     * Daemon timer that runs the delayed ignore removals; it exists only after start(), so
     * scheduleIgnoreRemoval needs start() first.
     */
    private Timer cleanupTimer;

    /**
     * Single thread on which the watch service is closed, so the caller can wait with a timeout.
     */
    private ExecutorService closeExecutor;
    private ProjectEventBus registry;
    private ProjectController errorReporter;

    public ProjectFileWatcher(Project project, IgnoreFilter ignoreFilter,
                              FileChangeAccumulator fileChangeAccumulator, ProjectEventBus registry, ProjectController errorReporter) {
        this.project = project;
        this.ignoreFilter = ignoreFilter;
        this.changeAccumulator = fileChangeAccumulator;
        this.registry = registry;
        this.errorReporter = errorReporter;
        projectRoot = Paths.get(this.project.getPath());

        // Done before any registration so the HIGH modifier used in registerDirectory already
        // carries the changed value.
        if (IS_OS_MAC_OSX || IS_OS_MAC) {
            forceHighSensitivity();
        }

        // watchService is still null here, so this only adds the ignore pattern and does not
        // restart anything.
        refreshIgnoreFilter();

        // Registration makes the event bus deliver onProjectChanged and onSettingsChanged to this
        // instance.
        registry.register(this);
    }

    @PostConstruct
    public void start() {
        cleanupTimer = new Timer("RemoveIgnoredPathsTimer", true);
        closeExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("WatchServiceCloseExecutor").build()
        );

        startWatchThread();
    }

    @PreDestroy
    public void stop() {
        shutdownWatching();
        registry.unregister(this);
    }

    /**
     * Инициализирует watchThread
     */
    private void startWatchThread() {
        try {
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        // The FILE_TREE modifier lets one registration cover all subdirectories; if it throws, the
        // code falls back to walking and registering each directory.
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                projectRoot.register(watchService, new WatchEvent.Kind[]{
                                ENTRY_CREATE,
                                ENTRY_DELETE,
                                ENTRY_MODIFY},
                        ExtendedWatchEventModifier.FILE_TREE);
                recursiveRegistered = true;
                log.info("Successful file tree registration");
            } catch (Exception ex) {
                log.error("Exception when register project path for listening changes", ex);
                registerTree(projectRoot);
            }
        } else {
            registerTree(projectRoot);
        }

        // Reset so a restart after closeWatchService runs the new loop instead of exiting at once.
        stopRequested = false;
        watchThread = new Thread(new WatchLoopRunnable(this), "WatchEngineThread");
        watchThread.setDaemon(true);
        watchThread.start();
    }

    public void shutdownWatching() {
        if (cleanupTimer != null)
            cleanupTimer.cancel();

        closeWatchService();

        if (closeExecutor != null)
            closeExecutor.shutdownNow();
    }

    private void closeWatchService() {
        // Set before the interrupt so the loop exits at its next check even if take() returns a
        // key.
        stopRequested = true;
        recursiveRegistered = false;

        // Skipped when closing from the watch thread itself, as happens when processEvents calls
        // shutdownWatching for an invalid key.
        if (watchThread != Thread.currentThread())
            watchThread.interrupt();

        if (watchService != null) {
            // The close runs on closeExecutor and is awaited for at most 10 seconds, so a hanging
            // close cannot block the caller longer than that.
            Future future = closeExecutor.submit(() -> {
                try {
                    watchService.close();
                } catch (IOException ex) {
                    log.warn("Error closing the watch service", ex);
                }
            });
            try {
                future.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                watchService = null;
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            } catch (TimeoutException ex) {
                log.error("Watch service wasn't close after 10 seconds");
                watchService = null;
            }
            // Whatever the outcome, the field ends null, so the loop and registerDirectory treat
            // watching as stopped.
            watchService = null;
        }
    }

    public void registerTree(Path fileTree) {
        try {
            // A walk failure is only logged, so the tree may be partly registered.
            Files.walkFileTree(fileTree, new RegisterTreeVisitor(this));
        } catch (IOException ex) {
            log.warn("Error registering project files tree", ex);
        }
    }

    public void registerDirectory(Path dir) {
        // After closeWatchService there is no service to register with, so the call does nothing.
        if (watchService == null)
            return;
        if (!Files.exists(dir)) {
            log.debug("Path {} is not exists", dir);
            return;
        }
        if (!Files.isDirectory(dir)) {
            log.debug("Path {} is not a directory, ignore it", dir);
            return;
        }
        log.debug("Register {}", dir);

        try {
            // macOS registrations use the HIGH sensitivity modifier whose value
            // forceHighSensitivity changed.
            if (IS_OS_MAC_OSX || IS_OS_MAC) {
                dir.register(watchService,
                        new WatchEvent.Kind[]{ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY},
                        SensitivityWatchEventModifier.HIGH);
            } else {
                dir.register(watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
            }
        } catch (IOException ex) {
            // A registration failure reaches the caller as an unchecked exception.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs the watch loop until watching is stopped.
     */
    final void processEvents() {
        log.debug("Start watching");
        // The loop ends when a stop is requested, the service is cleared, or take() is interrupted
        // or finds the service closed.
        while (!stopRequested && watchService != null) {
            // wait for key to be signaled
            WatchKey key;
            try {
                key = watchService.take();
            } catch (InterruptedException x) {
                log.debug("Watching interrupted");
                return;
            } catch (ClosedWatchServiceException ex) {
                log.warn("Watching error", ex);
                return;
            }
            Path dir = (Path) key.watchable();

            Path lastChanged = null;

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind kind = event.kind();
                // An overflow event has no path, so there is nothing to resolve or report.
                if (kind == OVERFLOW) {
                    continue;
                }
                Path changedPath = dir.resolve((Path) event.context());
                if (ignoreFilter.isIgnored(projectRoot, changedPath))
                    continue;
                log.debug("File {} changed: {}", changedPath, kind.name());
                // In per-directory mode a new directory would otherwise stay unwatched; walking it
                // also registers its subdirectories.
                if (!recursiveRegistered && Files.isDirectory(changedPath)) {
                    registerTree(changedPath);
                }
                // A temporarily ignored path still gets its directory registered above but
                // produces no change event.
                if (!ignoredPaths.contains(changedPath)) {
                    FileChangeType changeKind = toChangeKind(kind);

                    FileChangeEvent viewChange = new FileChangeEvent(changedPath, changeKind);
                    changeAccumulator.addChange(viewChange);
                    lastChanged = changedPath;
                }
            }

            /*
             * Reset the key -- this step is critical to receive further watch
             * events. If the key is no longer valid, the directory is
             * inaccessible which is strange keeping in mind that just previously
             * we got an event from it.
             */
            boolean valid = key.reset();
            // Only when the key cannot be reset after events were forwarded from it: watching is
            // shut down and the message is passed to errorReporter.
            if (!valid && lastChanged != null) {
                key.cancel();

                changeAccumulator.markStopped();
                shutdownWatching();

                String message = String.format("Directory '%s' became inaccessible", dir);
                log.error(message);

                errorReporter.saveProjectAs(message);
            }
        }
    }

    /**
     * Maps watch kinds to change types, e.g. ENTRY_DELETE gives DELETE; any other kind gives
     * UNKNOWN.
     */
    private FileChangeType toChangeKind(WatchEvent.Kind<?> kind) {
        FileChangeType changeKind;
        if (kind.equals(ENTRY_CREATE)) {
            changeKind = FileChangeType.CREATE;
        } else if (kind.equals(ENTRY_DELETE)) {
            changeKind = FileChangeType.DELETE;
        } else if (kind.equals(ENTRY_MODIFY)) {
            changeKind = FileChangeType.MODIFY;
        } else {
            changeKind = FileChangeType.UNKNOWN;
        }
        return changeKind;
    }

    public void ignorePath(Path path) {
        // Stored normalized, so a/./b is kept as a/b.
        ignoredPaths.add(path.normalize());
    }

    public void scheduleIgnoreRemoval(Path path) {
        // 500 ms before the path stops being ignored, or 1000 ms on macOS; the task gets this
        // watcher and the path.
        long delay = 500;
        if (IS_OS_MAC_OSX || IS_OS_MAC) {
            delay = 1000;
        }

        cleanupTimer.schedule(new IgnoredPathRemovalTask(this, path), delay);
    }

    /**
     * Sets the sensitivity value of SensitivityWatchEventModifier.HIGH to 1 via reflection; used on macOS.
     */
    private void forceHighSensitivity() {
        Field f1;
        try {
            // Writes the private field of the enum constant through reflection; on failure only an
            // error is logged and the unchanged modifier is used.
            f1 = SensitivityWatchEventModifier.class.getDeclaredField("sensitivity");
            f1.setAccessible(true);
            f1.set(SensitivityWatchEventModifier.HIGH, 1);
            log.debug("SensitivityWatchEventModifier enumeration was changed");
        } catch (Exception ex) {
            log.error("Failed to change the enumeration SensitivityWatchEventModifier");
        }
    }

    @Subscribe
    public void onProjectChanged(ValueBox event) {
        refreshIgnoreFilter();
    }

    @Subscribe
    public void onSettingsChanged(AnnotatedTracked settingsChanges) {
        // Only a change of the tomcatPath setting affects the ignore filter.
        if (settingsChanges.getChanges().isChanged("tomcatPath")) {
            refreshIgnoreFilter();
        }
    }

    private void refreshIgnoreFilter() {
        String tomcatPath = project.getTomcatPath();
        // This marker means no Tomcat path is set, so nothing is added.
        if ("<unknown>".equals(tomcatPath)) {
            return;
        }

        Path projectPath = Paths.get(project.getPath());
        Path tomcatPathDir = Paths.get(tomcatPath);
        // Example: project /p and Tomcat /p/server/tomcat give the pattern "glob:" plus the
        // portable form of server/tomcat; a Tomcat path outside the project adds nothing.
        if (tomcatPathDir.startsWith(projectPath)) {
            ignoreFilter.addIgnorePattern("glob:" + FileUtils2.toPortablePath(projectPath.relativize(tomcatPathDir)));
            // When watching is active, the service is closed and reopened, so the tree is
            // registered again from scratch.
            if (watchService != null) {
                closeWatchService();
                startWatchThread();
            }
        }
    }

}
