/*
 * Watches a project's directory tree with a WatchService and turns create, delete and modify
 * notifications into FileChangeEvents passed to the FileChangeAccumulator. start creates a daemon
 * timer, opens the watch service, registers every non-excluded directory through a tree walk, and
 * launches a daemon thread running a WatchLoopTask. stop cancels the timer and closes the service.
 * runWatchLoop takes watch keys, registers newly seen directories, and skips excluded and
 * temporarily ignored paths; when a watched directory's key becomes invalid, it stops watching and
 * closes the project. The Tomcat directory is excluded when it lies inside the project, and this
 * exclusion is refreshed on source and session events.
 */
package com.telsaria.studio.backend.watch;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectManager;
import com.telsaria.studio.common.PathUtils;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.events.SourceHolder;
import com.telsaria.studio.common.model.Project;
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

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOperationTracker {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Volatile because the watch thread reads it while stopWatching, on another thread, closes it
     * and sets it to null.
     */
    private volatile WatchService watchService;
    Path projectPath;
    private Project project;
    PathExclusionFilter filter;
    private FileChangeAccumulator changeAccumulator;

    /**
     * Set from other threads and checked by the loop before each take.
     */
    private volatile boolean stopRequested;

    private Thread watchThread;
    /**
     * Concurrent set: callers add entries, the timer thread removes them, and the watch thread
     * reads them at the same time.
     */
    Set<Path> ignoredPaths = new CopyOnWriteArraySet<>();

    /**
     * Evaluated once at class load; for example "Mac OS X" lowercases to "mac os x" and matches.
     */
    private static final boolean IS_MAC_OS = System.getProperty("os.name").toLowerCase().startsWith("mac os x");

    private Timer ignoreTimer;

    private ProjectManager projectManager;

    /**
     * Remembers the last Tomcat pattern, so repeated events with an unchanged path neither add
     * another matcher nor restart watching.
     */
    private String appliedTomcatPattern;

    public FileOperationTracker(Project project, PathExclusionFilter filter,
                                FileChangeAccumulator changeAccumulator, EventHub eventHub, ProjectManager projectManager) {
        this.project = project;
        this.filter = filter;
        this.changeAccumulator = changeAccumulator;
        this.projectManager = projectManager;

        this.projectPath = Paths.get(this.project.getPath());

        // Done in the constructor, so it happens before start registers any directory with the
        // HIGH modifier.
        if (IS_MAC_OS) {
            forceHighSensitivity();
        }

        // watchService is still null here, so this only adds the Tomcat pattern and does not
        // restart anything.
        refreshExclusions();

        eventHub.register(this);
    }

    @PostConstruct
    public void start() {
        // A daemon timer does not keep the JVM alive. Because it is created only here,
        // scheduleIgnoreRemoval must not be called before start.
        this.ignoreTimer = new Timer("RemoveIgnoredPathsTimer", true);
        startWatching();
    }

    private void startWatching() {
        try {
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            // Wrapped as an unchecked exception, so start itself fails.
            throw new RuntimeException(e);
        }
        // The tree is registered before the thread starts, so the first take already covers every
        // directory.
        registerTree(projectPath);

        // Cleared here so the loop runs again after a restart by refreshExclusions.
        stopRequested = false;
        watchThread = new Thread(new WatchLoopTask(this), "WatchEngineThread");
        watchThread.setDaemon(true);
        watchThread.start();
    }

    @PreDestroy
    public void stop() {
        if (ignoreTimer != null) {
            ignoreTimer.cancel();
        }

        stopWatching();
    }

    private void stopWatching() {
        // The flag and the interrupt are set first, then close makes a blocked take throw
        // ClosedWatchServiceException; both paths end the loop. This assumes startWatching has
        // run, since watchThread is dereferenced.
        stopRequested = true;
        watchThread.interrupt();
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                log.warn("Error closing the watch service", e);
            }
            // null tells registerDirectory and the loop that watching is off.
            watchService = null;
        }
    }

    /**
     * Walk errors are logged, not thrown, so directories registered before the error stay watched.
     */
    public void registerTree(Path path) {
        try {
            Files.walkFileTree(path, new TreeRegistrationVisitor(this));
        } catch (IOException e) {
            log.warn("Error registering project files tree", e);
        }
    }

    /**
     * Returns quietly when watching is off or the path is not a directory, for example when it was
     * deleted after the event.
     */
    public void registerDirectory(Path dir) {
        if (watchService == null) {
            return;
        }
        if (!Files.isDirectory(dir)) {
            log.debug("Path {} is not a directory, ignore it", dir);
            return;
        }

        log.debug("Register {}", dir);

        try {
            // On macOS the JDK-specific HIGH sensitivity modifier is added to shorten polling
            // latency.
            if (IS_MAC_OS) {
                dir.register(watchService, new WatchEvent.Kind<?>[]{
                            StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_DELETE,
                            StandardWatchEventKinds.ENTRY_MODIFY},
                        SensitivityWatchEventModifier.HIGH);
            } else {
                dir.register(watchService, new WatchEvent.Kind<?>[]{
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE,
                                StandardWatchEventKinds.ENTRY_MODIFY});
            }
        } catch (IOException e) {
            // A directory that vanished or became unreadable before registration is skipped.
            log.warn("Error registering directory {}", dir, e);
        }
    }

    final void runWatchLoop() {
        log.debug("Start watching");
        while (true) {
            if (stopRequested || watchService == null) {
                return;
            }

            WatchKey key;
            try {
                // Blocks until some registered directory has pending events.
                key = watchService.take();
            } catch (InterruptedException e) {
                log.debug("Watching interrupted");
                return;
            } catch (ClosedWatchServiceException e) {
                log.warn("Watching error", e);
                return;
            }

            // The key's watchable is the registered directory, and each event context is a name
            // relative to it.
            Path dir = (Path) key.watchable();
            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                // OVERFLOW means events were lost; the loop skips it and does no rescan.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }

                Path path = dir.resolve((Path) event.context());

                if (filter.isExcluded(projectPath, path)) {
                    continue;
                }

                log.debug("File {} changed: {}", path, kind.name());

                // Runs before the ignore check, so a new directory is watched even when its own
                // event is suppressed.
                if (Files.isDirectory(path)) {
                    registerTree(path);
                }

                // Exact match against stored entries; ignorePath stores normalized paths, and this
                // resolved path is compared as is.
                if (ignoredPaths.contains(path)) {
                    continue;
                }

                FileChangeType type = toChangeType(kind);
                changeAccumulator.addChange(new FileChangeEvent(path, type));
            }

            // reset is required to receive further events on this key, and it returns false once
            // the directory is no longer accessible.
            boolean valid = key.reset();

            // Unless the directory was deliberately ignored, losing it stops the whole tracker and
            // closes the project. stop nulls watchService, so the next iteration returns.
            if (!valid && !ignoredPaths.contains(dir)) {
                key.cancel();
                stop();
                String message = String.format("Directory '%s' became inaccessible", dir);
                log.error(message);
                projectManager.closeProjectWith(message);
            }
        }
    }

    private FileChangeType toChangeType(WatchEvent.Kind<?> kind) {
        FileChangeType type;
        if (kind.equals(StandardWatchEventKinds.ENTRY_CREATE)) {
            type = FileChangeType.CREATE;
        } else if (kind.equals(StandardWatchEventKinds.ENTRY_DELETE)) {
            type = FileChangeType.DELETE;
        } else if (kind.equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
            type = FileChangeType.MODIFY;
        } else {
            // Any kind other than the three registered kinds maps to UNKNOWN.
            type = FileChangeType.UNKNOWN;
        }
        return type;
    }

    /**
     * Used together with scheduleIgnoreRemoval around the caller's own file operations:
     * notifications for the path are suppressed until the removal task runs.
     */
    public void ignorePath(Path path) {
        ignoredPaths.add(path.normalize());
    }

    public void scheduleIgnoreRemoval(Path path) {
        // The removal delay is 1000 ms on macOS and 500 ms elsewhere, so late notifications within
        // that window are still suppressed.
        long delay = (IS_MAC_OS ? 1000 : 500);
        ignoreTimer.schedule(new IgnoreRemovalTask(this, path), delay);
    }

    /**
     * Sets the internal sensitivity value of {@code SensitivityWatchEventModifier.HIGH} to 1 using reflection.
     */
    private void forceHighSensitivity() {
        try {
            Field sensitivity = SensitivityWatchEventModifier.class.getDeclaredField("sensitivity");
            sensitivity.setAccessible(true);
            sensitivity.set(SensitivityWatchEventModifier.HIGH, 1);
            log.debug("SensitivityWatchEventModifier enumeration was changed");
        } catch (Exception e) {
            // The failure is only logged, and watching proceeds with the unchanged HIGH value.
            log.error("Failed to change the enumeration SensitivityWatchEventModifier");
        }
    }

    @Subscribe
    public void onSourceChanged(SourceHolder event) {
        refreshExclusions();
    }

    @Subscribe
    public void onSessionEvent(SessionEvent event) {
        // Only a change to tomcatPath matters here; every SourceHolder event refreshes the
        // exclusions unconditionally.
        if (event.getDiff().hasChanged("tomcatPath")) {
            refreshExclusions();
        }
    }

    private void refreshExclusions() {
        String tomcatPathString = project.getTomcatPath();
        // The "<unknown>" value means no Tomcat path is set, and nothing is excluded.
        if ("<unknown>".equals(tomcatPathString)) {
            return;
        }
        Path projectPath = Paths.get(project.getPath());
        Path tomcatPath = Paths.get(tomcatPathString);

        if (tomcatPath.startsWith(projectPath)) {
            // For project /p and Tomcat at /p/deploy/tomcat, the pattern covers deploy/tomcat.
            // Each new pattern adds a matcher, and earlier ones are never removed.
            String pattern = "glob:" + PathUtils.toPortablePath(projectPath.relativize(tomcatPath));
            if (pattern.equals(appliedTomcatPattern)) {
                return;
            }
            appliedTomcatPattern = pattern;
            filter.addPatterns(pattern);

            // Restarts only when already watching, because the re-walk with the new pattern is
            // what drops directories that are already registered. The old service and all its keys
            // are discarded.
            if (watchService != null) {
                stopWatching();
                startWatching();
            }
        }
    }
}
