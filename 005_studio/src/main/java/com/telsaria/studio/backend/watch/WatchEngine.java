/*
 * Watches the project directory tree with a java.nio WatchService on a daemon thread and turns
 * directory events into FileChangeEvents for the FileChangeAccumulator. Windows registers the
 * whole tree at once with FILE_TREE. Elsewhere, or if that fails, each directory is registered
 * separately, including new ones as they appear. Events matched by WatchExcludes or lying under
 * the ignored set are dropped. start must follow construction, since it creates the timer and
 * close executor that dispose and removeIgnoredPath use. A Tomcat directory inside the project is
 * excluded, and the watch is rebuilt when that path changes.
 */
package com.telsaria.studio.backend.watch;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.TomcatPathChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.sun.nio.file.ExtendedWatchEventModifier;
import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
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

public class WatchEngine {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Read by the watch thread and set to null by kill from any thread. Null means no watch is
     * running, and both registerPath and processEvents check for it.
     */
    private volatile WatchService watchService;
    Path basePath;
    private Project project;
    WatchExcludes excludes;
    private FileChangeAccumulator changeAccumulator;

    private volatile boolean stop;
    /**
     * True only while a FILE_TREE registration covers the whole tree, which lets processEvents
     * skip registering new subdirectories itself.
     */
    private volatile boolean isSuccessfulFileTreeRegistration = false;

    private Thread thread;
    /**
     * Entries are stored normalized by addIgnoredPath. A directory entry also covers everything
     * beneath it (see isIgnoredPath).
     */
    public Set<Path> ignored = new CopyOnWriteArraySet<>();
    private Timer timer;
    private ExecutorService watchServiceCloseExecutor;
    private EventEngine eventEngine;
    private ModelHolder modelHolder;

    public WatchEngine(Project project,
                       WatchExcludes excludes,
                       FileChangeAccumulator changeAccumulator,
                       EventEngine eventEngine,
                       ModelHolder modelHolder) {
        this.project = project;
        this.excludes = excludes;
        this.changeAccumulator = changeAccumulator;
        this.eventEngine = eventEngine;
        this.modelHolder = modelHolder;

        basePath = Paths.get(this.project.getPath());

        // This must happen here, before start, so that registerPath on macOS already uses the
        // adjusted HIGH modifier.
        boolean isMacOs = SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_MAC;
        if (isMacOs) {
            changeSensitivityWatchEventModifier();
        }

        // At construction watchService is still null, so this only adds the exclude and does not
        // trigger a rebuild.
        ignoreTomcatPath();

        // Registration is what delivers the @Subscribe Tomcat and project change events below.
        eventEngine.register(this);
    }

    @PostConstruct
    public void start() {
        // Daemon threads for the timer and the watch loop mean neither one keeps the JVM alive.
        timer = new Timer("RemoveIgnoredPathsTimer", true);
        watchServiceCloseExecutor = StudioExecutors.newSingleThreadExecutor("WatchServiceCloseExecutor");
        init();
    }

    @PreDestroy
    public void stop() {
        dispose();
        eventEngine.unregister(this);
    }

    private void init() {
        try {
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // ExtendedWatchEventModifier.FILE_TREE is a JDK-specific modifier that works on Windows.
        // On other platforms the tree is walked, and any failure on Windows falls back to the same
        // walk.
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                basePath.register(
                        watchService,
                        new WatchEvent.Kind[]{
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE,
                                StandardWatchEventKinds.ENTRY_MODIFY
                        },
                        ExtendedWatchEventModifier.FILE_TREE);
                isSuccessfulFileTreeRegistration = true;
                log.info("Successful file tree registration");
            } catch (Exception e) {
                log.error("Exception when register project path for listening changes", e);
                registerPathRecursively(basePath);
            }
        } else {
            registerPathRecursively(basePath);
        }

        // Cleared only after registration, so a kill followed by init resumes watching.
        stop = false;

        thread = new Thread(new WatchLoopTask(this), "WatchEngineThread");
        thread.setDaemon(true);
        thread.start();
    }

    public void dispose() {
        if (timer != null) {
            timer.cancel();
        }

        kill();

        if (watchServiceCloseExecutor != null) {
            watchServiceCloseExecutor.shutdownNow();
        }

    }

    /**
     * Sets stop and interrupts the watch thread unless kill runs on that thread itself, as it does
     * when processEvents calls dispose. Closing the service makes a blocked take() throw
     * ClosedWatchServiceException, which also ends the loop. The thread and close executor come
     * from start, so kill assumes start has run.
     */
    private void kill() {
        stop = true;
        isSuccessfulFileTreeRegistration = false;
        if (thread != Thread.currentThread()) {
            thread.interrupt();
        }

        WatchService service = watchService;
        if (service != null) {
            // closing may hang, so it is done in a separate thread with a timeout
            Future<?> future = watchServiceCloseExecutor.submit(() -> {
                try {
                    service.close();
                } catch (IOException e) {
                    log.warn("Error closing the watch service", e);
                }
            });
            try {
                // If close hangs, the wait gives up after 10 seconds, logs the timeout and
                // abandons the close.
                future.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                watchService = null;
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                log.error("Watch service wasn't close after 10 seconds");
                watchService = null;
            }

            // The field is cleared whatever the close did, unless it threw, so later registrations
            // and the loop see that nothing is running.
            watchService = null;
        }


    }

    /**
     * A failed walk is only logged, and the directories registered before the failure stay
     * registered.
     */
    public void registerPathRecursively(Path path) {
        try {
            Files.walkFileTree(path, new TreeRegistrationVisitor(this));
        } catch (IOException e) {
            log.warn("Error registering project files tree", e);
        }
    }

    /**
     * Quietly skips when no service exists, the path is gone, or it is a regular file. Registering
     * a directory that is already registered returns its existing key, so repeated calls do not
     * create duplicate watches.
     */
    public void registerPath(Path path) {
        if (watchService == null) {
            return;
        }
        if (!Files.exists(path)) {
            log.debug("Path {} is not exists", path);
            return;
        }
        if (!Files.isDirectory(path)) {
            log.debug("Path {} is not a directory, ignore it", path);
            return;
        }

        log.debug("Register {}", path);

        try {
            boolean isMacOs = SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_MAC;
            if (!isMacOs) {
                path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
            } else {
                path.register(watchService,
                        new WatchEvent.Kind[]{
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_DELETE,
                                StandardWatchEventKinds.ENTRY_MODIFY
                        },
                        SensitivityWatchEventModifier.HIGH);
            }

        } catch (IOException x) {
            // A directory that vanished or became unreadable before registration is skipped.
            log.warn("Error registering directory {}", path, x);
        }
    }

    /**
     * Blocks on take() and returns when stopped, when the service is null or closed, or when
     * interrupted. Each event's relative name is resolved against the directory its key watches.
     */
    public void processEvents() {
        log.debug("Start watching");
        for (; ; ) {
            if (stop || watchService == null) {
                return;
            }

            // wait for key to be signaled
            WatchKey key;
            try {
                key = watchService.take();
            } catch (InterruptedException x) {
                log.debug("Watching interrupted");
                return;
            } catch (ClosedWatchServiceException x) {
                log.warn("Watching error", x);
                return;
            }

            Path dir = (Path) key.watchable();
            Path registeredChangePath = null;
            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                // OVERFLOW means events were lost. Nothing tries to recover them; the batch simply
                // continues.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }

                @SuppressWarnings("unchecked")
                WatchEvent<Path> ev = (WatchEvent<Path>) event;
                Path filename = ev.context();
                Path path = dir.resolve(filename);
                if (!excludes.isExcluded(basePath, path)) {
                    log.debug("File {} changed: {}", path, kind.name());

                    // Without FILE_TREE, a new or modified directory is walked and registered,
                    // which also covers a directory that arrived already full of subdirectories.
                    if (!isSuccessfulFileTreeRegistration && Files.isDirectory(path)) {
                        registerPathRecursively(path);
                    }

                    if (!isIgnoredPath(path)) {
                        FileChangeEvent.Type eventType = getEventType(kind);

                        changeAccumulator.addChange(new FileChangeEvent(path, eventType));

                        // Remembers that this batch forwarded at least one change, which decides
                        // below whether an invalid key shuts the engine down.
                        registeredChangePath = path;
                    }
                }
            }

            // reset returns false once the key's directory is no longer watchable, for example
            // after deletion. Only if this batch forwarded a change does the engine cancel the
            // accumulator, dispose itself and ask for the project to be reopened. The next loop
            // pass then sees stop and returns.
            boolean valid = key.reset();
            if (!valid && registeredChangePath != null) {
                key.cancel();
                changeAccumulator.cancel();
                dispose();

                String errorMsg = String.format("Directory '%s' became inaccessible", dir);
                log.error(errorMsg);

                modelHolder.toReopenProject(errorMsg);
            }
        }
    }

    /**
     * OVERFLOW is filtered out earlier, so UNKNOWN covers only kinds other than the three standard
     * entry kinds.
     */
    private FileChangeEvent.Type getEventType(WatchEvent.Kind<?> kind) {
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
     * A path is ignored if it matches an entry exactly, or lies under an entry that is a directory
     * at the moment of the check. Example: with /p/build ignored, /p/build/A.class is dropped only
     * while /p/build exists as a directory.
     */
    public boolean isIgnoredPath(Path path) {
        if (ignored.contains(path))
            return true;

        for (Path ignoredPath : ignored) {
            if (Files.isDirectory(ignoredPath)) {
                if (path.startsWith(ignoredPath))
                    return true;
            }
        }

        return false;
    }

    public void addIgnoredPath(Path path) {
        ignored.add(path.normalize());
    }

    public void removeIgnoredPath(final Path path) {
        // the path stays ignored for a short while, longer on macOS
        long delay = (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_MAC) ? 1000L : 500L;
        // Removal goes through the timer, so it needs start to have created the timer. The path
        // stays in the set until IgnoreRemovalTask runs after the delay.
        timer.schedule(new IgnoreRemovalTask(this, path), delay);
    }

    private void changeSensitivityWatchEventModifier() {
        try {
            // Through reflection, sets the JDK field "sensitivity" on the shared HIGH constant to
            // 1. This is its polling interval in seconds, and it affects every later use of HIGH
            // in this JVM. A failure is only logged, and HIGH keeps its old value.
            Field field = SensitivityWatchEventModifier.class.getDeclaredField("sensitivity");
            field.setAccessible(true);
            field.set(SensitivityWatchEventModifier.HIGH, 1);
            log.debug("SensitivityWatchEventModifier enumeration was changed");
        } catch (Exception e) {
            log.error("Failed to change the enumeration SensitivityWatchEventModifier");
        }
    }

    @Subscribe
    public void onTomcatPathChange(TomcatPathChangeEvent event) {
        ignoreTomcatPath();
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // Only a change to the project's tomcatPath property leads to re-excluding and rebuilding;
        // other project changes are ignored here.
        if (event.getChanges().isChanged("tomcatPath")) {
            ignoreTomcatPath();
        }
    }

    private void ignoreTomcatPath() {
        String tomcat = project.getTomcatPath();
        // The "<unknown>" value means no Tomcat path is set, so nothing is excluded.
        if ("<unknown>".equals(tomcat))
            return;

        Path projectPath = Paths.get(project.getPath());
        Path tomcatPath = Paths.get(tomcat);

        // Only a Tomcat directory inside the project is excluded, by its project-relative path in
        // Unix form. Example: project /work/app and Tomcat /work/app/deploy/tomcat give
        // "glob:deploy/tomcat".
        if (tomcatPath.startsWith(projectPath)) {
            excludes.addExcludes("glob:" + StudioFiles.toUnix(projectPath.relativize(tomcatPath)));

            // перестроим дерево ивентов, чтоб изменения tomcat пофильтровались с помощью glob:*
            if (watchService != null) {
                // kill stops the old thread and closes the old service before init creates new
                // ones, so two loops never feed the accumulator at once.
                kill();
                init();
            }
        }
    }
}
