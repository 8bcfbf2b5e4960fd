/*
 * Watches the project directory tree and forwards changes as FileChangeEvents to the accumulator.
 * startWatching creates a WatchService, registers every non-excluded directory through TreeVisitor
 * and starts a daemon watch thread; watchLoop takes keys, resolves each event to a full path,
 * registers new directories and skips excluded or ignored paths. stop closes the service on a
 * helper thread, and a key that turns invalid after reporting changes stops everything and
 * notifies the user. Bus events about the project add the tomcat directory to the excludes and
 * restart watching.
 */
package com.telsaria.studio.backend.y;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.NotificationService;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.a.ChangeType;
import com.telsaria.studio.common.a.FileChangeEvent;
import com.telsaria.studio.common.a.ProjectChangedEvent;
import com.telsaria.studio.common.a.ProjectSettingsChangedEvent;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

public class WatchEngine {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private volatile WatchService watchService;

    Path root;

    private Project project;
    ExcludeFilter excludeFilter;
    private FileChangeAccumulator accumulator;

    private volatile boolean stopped;
    private Thread watchThread;
    /**
     * Paths here produce no events; ignorePath adds them in normalized form and an UnignoreTask
     * removes them after a delay.
     */
    Set<Path> ignoredPaths = new CopyOnWriteArraySet<>();

    /**
     * Decided once per JVM from os.name; on macOS registration uses the HIGH sensitivity modifier
     * and ignores last longer.
     */
    private static final boolean isMacOs = System.getProperty("os.name").toLowerCase().startsWith("mac os x");

    private Timer ignoreTimer;
    private ExecutorService closeExecutor;
    private NotificationService notifier;

    public WatchEngine(Project project, ExcludeFilter excludeFilter, FileChangeAccumulator accumulator, EventBus eventBus, NotificationService notifier) {
        this.project = project;
        this.excludeFilter = excludeFilter;
        this.accumulator = accumulator;
        this.notifier = notifier;

        root = Paths.get(project.getPath());

        if (isMacOs) {
            patchMacSensitivity();
        }

        // exclude tomcat dir if it is inside project directory
        reloadExcludes();

        // The reloadExcludes call above runs while watchService is still null, so it only extends
        // the filter and does not restart watching.
        eventBus.register(this);
    }

    @PostConstruct
    public void start() {
        // The timer and close executor must exist before watching starts, because scheduleUnignore
        // and stopWatching use them.
        ignoreTimer = new Timer("RemoveIgnoredPathsTimer", true);
        closeExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("WatchServiceCloseExecutor").build());
        startWatching();
    }

    private void startWatching() {
        try {
            // The service must exist before registerTree, since registerDirectory skips every
            // directory while it is null.
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        registerTree(root);
        stopped = false;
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
        if (closeExecutor != null) {
            closeExecutor.shutdownNow();
        }
    }

    private void stopWatching() {
        stopped = true;
        // stop can run on the watch thread itself after an invalid key, and then no interrupt is
        // sent.
        if (watchThread != Thread.currentThread()) {
            watchThread.interrupt();
        }
        if (watchService != null) {
            // the watch service is closed in a different thread, this is also called from the watching thread
            // (after an error)
            Future<?> future = closeExecutor.submit(() -> {
                try {
                    watchService.close();
                } catch (IOException e) {
                    logger.warn("Error closing the watch service", e);
                }
            });
            try {
                future.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                watchService = null;
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                logger.error("Watch service wasn't close after 10 seconds");
                watchService = null;
            }
            watchService = null;
        }
    }

    public void registerTree(Path root) {
        try {
            Files.walkFileTree(root, new TreeVisitor(this));
        } catch (IOException e) {
            logger.warn("Error registering project files tree", e);
        }
    }

    public void registerDirectory(Path path) {
        // Before startWatching creates a service, or after stopWatching clears it, registration is
        // skipped.
        if (watchService == null) {
            return;
        }
        // A path can vanish or turn out to be a file between the event and this call, so
        // non-directories are skipped.
        if (!Files.isDirectory(path)) {
            logger.debug("Path {} is not a directory, ignore it", path);
            return;
        }
        logger.debug("Register {}", path);
        try {
            if (isMacOs) {
                path.register(watchService,
                        new WatchEvent.Kind[]{ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY},
                        SensitivityWatchEventModifier.HIGH);
            } else {
                // Registering an already watched directory again returns its existing key rather
                // than adding a second one.
                path.register(watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
            }
        } catch (IOException e) {
            // Registration failures are rethrown unchecked and pass through registerTree, which
            // catches only IOException.
            throw new RuntimeException(e);
        }
    }

    final void watchLoop() {
        logger.debug("Start watching");
        while (!stopped && watchService != null) {
            WatchKey key;
            try {
                key = watchService.take();
            } catch (InterruptedException e) {
                logger.debug("Watching interrupted");
                return;
            } catch (ClosedWatchServiceException e) {
                logger.warn("Watching error", e);
                return;
            }

            Path dir = (Path) key.watchable();
            Path lastPath = null;

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                // Overflow means events were lost; nothing is rescanned for it.
                if (kind == OVERFLOW) {
                    continue;
                }

                WatchEvent<Path> ev = (WatchEvent<Path>) event;
                Path name = ev.context();
                Path child = dir.resolve(name);

                if (excludeFilter.matches(root, child)) {
                    continue;
                }

                logger.debug("File {} changed: {}", child, kind.name());

                // A new or changed directory is walked so that it and any subdirectories created
                // before registration are watched too.
                if (Files.isDirectory(child)) {
                    registerTree(child);
                }

                // Ignored paths are still walked and registered above but produce no event.
                if (!ignoredPaths.contains(child)) {
                    ChangeType changeType = toChangeType(kind);
                    accumulator.accumulate(new FileChangeEvent(child, changeType));
                    lastPath = child;
                }
            }

            // reset returns false once the directory can no longer be watched; this is fatal only
            // when the key's batch forwarded at least one event, otherwise the key is silently
            // dropped.
            boolean valid = key.reset();
            if (!valid && lastPath != null) {
                key.cancel();
                // The accumulator is stopped first so pending flushes post nothing after the
                // error; stop then ends this loop through the stopped flag.
                accumulator.markStopped();
                stop();
                String errorMsg = String.format("Directory '%s' became inaccessible", dir);
                logger.error(errorMsg);
                notifier.showError(errorMsg);
            }
        }
    }

    private ChangeType toChangeType(WatchEvent.Kind<?> kind) {
        ChangeType result;
        if (kind.equals(StandardWatchEventKinds.ENTRY_CREATE)) {
            result = ChangeType.CREATE;
        } else if (kind.equals(StandardWatchEventKinds.ENTRY_DELETE)) {
            result = ChangeType.DELETE;
        } else if (kind.equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
            result = ChangeType.MODIFY;
        } else {
            result = ChangeType.UNKNOWN;
        }
        return result;
    }

    /**
     * Events for the path are suppressed until an UnignoreTask removes it; scheduleUnignore does
     * that 1000 ms later on macOS and 500 ms elsewhere, and needs start to have created the timer.
     */
    public void ignorePath(Path path) {
        ignoredPaths.add(path.normalize());
    }

    public void scheduleUnignore(Path path) {
        long timeout = isMacOs ? 1000 : 500;
        ignoreTimer.schedule(new UnignoreTask(this, path), timeout);
    }

    private void patchMacSensitivity() {
        try {
            // Reflection overwrites the sensitivity of the HIGH constant with 1; as an enum
            // constant, the change applies to every use in this JVM, and a failure only logs,
            // leaving the original value.
            Field f = SensitivityWatchEventModifier.class.getDeclaredField("sensitivity");
            f.setAccessible(true);
            f.set(SensitivityWatchEventModifier.HIGH, 1);
            logger.debug("SensitivityWatchEventModifier enumeration was changed");
        } catch (Exception e) {
            logger.error("Failed to change the enumeration SensitivityWatchEventModifier");
        }
    }

    @Subscribe
    public void onProjectChanged(ProjectChangedEvent event) {
        reloadExcludes();
    }

    @Subscribe
    public void onProjectSettingsChanged(ProjectSettingsChangedEvent event) {
        // Only a tomcatPath change can move the excluded directory, so other settings leave the
        // watch alone.
        if (event.getChangedProperties().contains("tomcatPath")) {
            reloadExcludes();
        }
    }

    private void reloadExcludes() {
        String tomcatPath = project.getTomcatPath();
        // The "<unknown>" value adds no exclusion.
        if ("<unknown>".equals(tomcatPath)) {
            return;
        }
        Path projectPath = Paths.get(project.getPath());
        Path tomcatDir = Paths.get(tomcatPath);
        // Example: project /work/app with tomcat /work/app/tomcat adds "glob:tomcat", while a
        // tomcat outside the project adds nothing; patterns are only added, so an earlier tomcat
        // exclusion stays after the path changes.
        if (tomcatDir.startsWith(projectPath)) {
            Path exclude = projectPath.relativize(tomcatDir);
            excludeFilter.addPatterns("glob:" + FileUtils.toUnixPath(exclude));

            // Restarting builds a fresh service and walks the tree again, so directories
            // registered before the new exclusion stop being watched.
            if (watchService != null) {
                stopWatching();
                startWatching();
            }
        }
    }
}
