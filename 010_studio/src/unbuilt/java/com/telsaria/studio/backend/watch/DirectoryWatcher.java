/*
 * Watches the project tree with the default WatchService and turns each entry event that is
 * neither excluded nor ignored into a FileChangeEvent for the accumulator. start creates the timer
 * and close executor, then startWatching opens the service, registers the tree (one recursive
 * FILE_TREE registration on Windows, otherwise directory by directory) and starts a daemon thread
 * running processEvents. Without recursive registration, directories seen in events are registered
 * as they appear. A tomcat path inside the project becomes an exclusion and restarts watching; an
 * invalid key after accepted events shuts everything down and closes the project.
 */
package com.telsaria.studio.backend.watch;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectController;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.ObjectHolder;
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
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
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

/**
 * Contains all logic about listening for OS level events
 * watchService can recursively register listeners only for the directories that exist at the time of registration.
 */
public class DirectoryWatcher {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Volatile because the watch thread reads it while closes and restarts on other threads
     * replace it; null means not watching.
     */
    private volatile WatchService watchService;
    /**
     * Package-private so RegisteringFileVisitor can relativize walked directories against it for
     * the exclusion check.
     */
    Path rootPath;
    private Project projectModel;
    PathExclusionFilter exclusionFilter;
    private FileChangeAccumulator accumulator;
    /**
     * Ends the event loop at its next check; cleared only at the end of startWatching.
     */
    private volatile boolean closing;
    /** Shows if WatchService was registered recursively or we need additionally register new directories */
    private volatile boolean recursiveWatch = false;
    private Thread watchThread;

    /** List of paths for which events will be ignored */
    Set<Path> ignoredPaths = new CopyOnWriteArraySet<>();
    private Timer removeTimer;
    /**
     * Runs watchService.close() so closeWatchService can bound its wait.
     */
    private ExecutorService closeExecutor;

    private EventHub eventBus;
    private ProjectController errorNotifier;


    public DirectoryWatcher(Project projectModel, PathExclusionFilter exclusionFilter, FileChangeAccumulator accumulator, EventHub eventBus, ProjectController errorNotifier) {
        this.projectModel = projectModel;
        this.exclusionFilter = exclusionFilter;
        this.accumulator = accumulator;
        this.eventBus = eventBus;
        this.errorNotifier = errorNotifier;
        this.rootPath = Paths.get(projectModel.getPath());
        // Done here, before start registers any directory with SensitivityWatchEventModifier.HIGH.
        if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_MAC) {
            forceHighSensitivity();
        }
        // watchService is still null here, so this only adds the exclusion pattern and restarts
        // nothing.
        refreshTomcatExclusion();
        // Lets the two @Subscribe handlers below receive events; destroy unregisters.
        eventBus.register(this);
    }

    @PostConstruct
    public void start() {
        // Both are created before watching starts, because closeWatchService submits to the
        // executor and scheduleUnignore uses the timer.
        removeTimer = new Timer("RemoveIgnoredPathsTimer", true);
        closeExecutor = ExecutorFactory.createExecutor("WatchServiceCloseExecutor");

        startWatching();
    }

    @PreDestroy
    public void destroy() {
        shutdown();
        eventBus.unregister(this);
    }

    private void startWatching() {
        try {
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            // FILE_TREE registers the whole directory tree recursively on Windows
            try {
                rootPath.register(watchService,
                        new WatchEvent.Kind[]{ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY},
                        ExtendedWatchEventModifier.FILE_TREE
                );
                recursiveWatch = true;
                logger.info("Successful file tree registration");
            } catch (Exception e) {
                logger.error("Exception when register project path for listening changes", e);
                // Falls back to walking the tree; recursiveWatch stays false, so new directories
                // are registered from events.
                registerTree(rootPath);
            }
        } else {
            registerTree(rootPath);
        }
        // Reset before the thread starts; otherwise the loop after a restart would exit at once.
        closing = false;

        watchThread = new Thread(new WatchLoopTask(this), "WatchEngineThread");
        watchThread.setDaemon(true);
        watchThread.start();
    }

    public void shutdown() {
        // The timer is cancelled first so no pending unignore task runs during the close; the
        // executor goes last because closeWatchService submits to it.
        if (removeTimer != null) {
            removeTimer.cancel();
        }
        closeWatchService();
        if (closeExecutor != null) {
            closeExecutor.shutdownNow();
        }
    }

    private void closeWatchService() {
        // Set before the interrupt so the woken loop stops instead of taking another key;
        // recursiveWatch is cleared so the next start decides it afresh.
        closing = true;
        recursiveWatch = false;

        watchThread.interrupt();

        if (watchService != null) {
            // A close that hangs blocks the executor thread, not this caller beyond the 10 second
            // wait.
            Future<?> future = closeExecutor.submit(() -> {
                try {
                    watchService.close();
                } catch (IOException e) {
                    logger.warn("Error closing the watch service", e);
                }
            });

            try {
                // On interrupt or timeout the reference is dropped while the close may still
                // finish in the background; an ExecutionException can only wrap an unchecked
                // exception, since the task catches IOException.
                future.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                watchService = null;
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                logger.error("Watch service wasn't close after 10 seconds");
                watchService = null;
            }

            // Cleared on every path that does not throw, so registerDirectory and the loop treat
            // the service as gone.
            watchService = null;
        }
    }

    /**
     * Manually register a branch of the directory tree to watch
     * @param path - start path for walking and locating directories to new registarations
     */
    public void registerTree(Path path) {
        try {
            // An IOException stops the walk and leaves directories registered so far in place.
            Files.walkFileTree(path, new RegisteringFileVisitor(this));
        } catch (IOException e) {
            logger.warn("Error registering project files tree", e);
        }
    }

    public void registerDirectory(Path path) {
        // Returns quietly after closeWatchService, so a walk racing with shutdown registers
        // nothing.
        if (watchService == null) {
            return;
        }

        if (!Files.exists(path)) {
            logger.debug("Path {} is not exists", path);
            return;
        }

        if (!Files.isDirectory(path)) {
            logger.debug("Path {} is not a directory, ignore it", path);
            return;
        }

        logger.debug("Register {}", path);
        try {
            // Registering an already watched directory returns its existing key, so repeated walks
            // over a subtree add no duplicates.
            if (!SystemUtils.IS_OS_MAC_OSX && !SystemUtils.IS_OS_MAC) {
                path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        ENTRY_DELETE,
                        ENTRY_MODIFY);
            } else {
                // on Mac OS the directory is registered with high sensitivity
                path.register(
                        watchService,
                        new WatchEvent.Kind[]{ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY},
                        SensitivityWatchEventModifier.HIGH);
            }
        } catch (IOException e) {
            // Rethrown unchecked, so registerTree's IOException handler does not catch it.
            throw new RuntimeException(e);
        }
    }


    final void processEvents() {
        logger.debug("Start watching");
        while (!closing && watchService != null) {
            // wait for key to be signalled
            WatchKey key;
            try {
                key = watchService.take();
            } catch (InterruptedException e) {
                // the service was closed during the operation,
                // this exception is the normal result of closing
                logger.debug("Watching interrupted");
                return;
            } catch (ClosedWatchServiceException e) {
                // Thrown when the service is closed while take() waits or before it is called; the
                // loop ends.
                logger.warn("Watching error", e);
                return;
            }

            // Under FILE_TREE this is the root and the context may span several levels; otherwise
            // it is the directory itself. resolve handles both.
            Path dir = (Path) key.watchable();
            // Stays null unless this key delivered an event that reached the accumulator; that
            // gates the handling of an invalid key below.
            Path lastProcessed = null;

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();
                // OVERFLOW means events were lost and carries no file name to resolve.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }

                // Context for directory entry event is the file name of entry
                Path fullChangedPath = dir.resolve((Path) event.context());

                if (exclusionFilter.isExcluded(rootPath, fullChangedPath)) {
                    continue;
                }

                logger.debug("File {} changed: {}", fullChangedPath, kind.name());

                // An unwatched new directory gets its whole subtree walked, which also covers
                // folders created inside it before the walk.
                if (!recursiveWatch && Files.isDirectory(fullChangedPath)) {
                    // Otherwise, we need to manually register changed directory
                    // to monitor it changes
                    registerTree(fullChangedPath);
                }

                // Ignored paths still have their directory registered above; only the event is
                // suppressed, by exact match against the normalized form stored by ignorePath.
                if (!ignoredPaths.contains(fullChangedPath)) {
                    FileChangeEvent.Type eventType = toEventType(kind);
                    accumulator.accumulate(new FileChangeEvent(fullChangedPath, eventType));
                    lastProcessed = fullChangedPath;
                }
            }

            // reset the key
            boolean valid = key.reset();
            // reset() returns false once the directory is deleted or inaccessible; a key with no
            // accepted event, for example one whose events were all excluded, is left without
            // closing the project.
            if (!valid && lastProcessed != null) {
                // Exit if the directory is no longer accessible
                key.cancel();
                // Stopped first so debounced events still pending are not posted while the project
                // closes.
                accumulator.stop();

                // Runs on the watch thread itself; the service is cleared, so the loop ends at its
                // next check.
                shutdown();

                String message = String.format("Directory '%s' became inaccessible", dir);
                logger.error(message);

                errorNotifier.closeProjectNotifying(message);
            }
        }
    }

    private FileChangeEvent.Type toEventType(WatchEvent.Kind<?> kind) {
        FileChangeEvent.Type eventType;
        if (kind.equals(StandardWatchEventKinds.ENTRY_CREATE)) {
            eventType = FileChangeEvent.Type.CREATE;
        } else if (kind.equals(StandardWatchEventKinds.ENTRY_DELETE)) {
            eventType = FileChangeEvent.Type.DELETE;
        } else if (kind.equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
            eventType = FileChangeEvent.Type.MODIFY;
        } else {
            eventType = FileChangeEvent.Type.UNKNOWN;
        }
        return eventType;
    }

    /**
     * mark a path so as not to send events about it
     * @param path - path
     */
    public void ignorePath(Path path) {
        // Stored normalized, so a/./b.txt and a/b.txt share one entry.
        ignoredPaths.add(path.normalize());
    }

    /**
     * deferred path cleaning.
     * After this period, events will be sent.
     * @param path - path
     */
    public void scheduleUnignore(Path path) {
        // The timer needs start to have run and cannot be used after shutdown cancels it.
        long delay;
        if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_MAC) {
            delay = 1000;
        } else {
            delay = 500;
        }
        removeTimer.schedule(new RemoveIgnoredPathTask(this, path), delay);
    }

    /**
     * Sets the sensitivity value of SensitivityWatchEventModifier.HIGH to 1 via reflection.
     * Called only on Mac OS.
     */
    private void forceHighSensitivity() {
        try {
            // Changes the private field of the shared HIGH constant, which affects every HIGH
            // registration in this JVM.
            Field sensitivityField = SensitivityWatchEventModifier.class.getDeclaredField("sensitivity");
            sensitivityField.setAccessible(true);
            sensitivityField.set(SensitivityWatchEventModifier.HIGH, 1);
            logger.debug("SensitivityWatchEventModifier enumeration was changed");
        } catch (Exception e) {
            // Any failure, such as a missing field or denied access, only logs and leaves the
            // default sensitivity in place.
            logger.error("Failed to change the enumeration SensitivityWatchEventModifier");
        }
    }

    @Subscribe
    public void onProjectModelChanged(ObjectHolder event) {
        // Any ObjectHolder event re-reads the tomcat path; when it lies inside the project, the
        // pattern is added again and watching restarts.
        refreshTomcatExclusion();
    }

    @Subscribe
    public void onPropertiesChanged(ModelEntityEvent event) {
        if (event.getChangedProperties().contains("tomcatPath")) {
            refreshTomcatExclusion();
        }
    }

    private void refreshTomcatExclusion() {
        String tomcatPath = projectModel.getTomcatPath();
        if ("<unknown>".equals(tomcatPath)) {
            return;
        }

        Path projectPath = Paths.get(projectModel.getPath());
        Path tomcatContextPath = Paths.get(tomcatPath);
        // For example, project /p and tomcat /p/deploy/tomcat give the pattern glob:deploy/tomcat,
        // while /opt/tomcat adds nothing.
        if (tomcatContextPath.startsWith(projectPath)) {
            Path relativeTomcatPath = projectPath.relativize(tomcatContextPath);
            // Forward slashes because addPatterns rewrites them for the Windows separator itself.
            String relativeTomcatPathUnix = FileUtils2.toUnixPath(relativeTomcatPath);
            exclusionFilter.addPatterns("glob:" + relativeTomcatPathUnix);

            // Directories under the new exclusion may already be registered; restarting rebuilds
            // every registration with the walk skipping them.
            if (watchService != null) {
                // restart watching to apply the new exclusion pattern
                closeWatchService();
                startWatching();
            }
        }
    }
}
