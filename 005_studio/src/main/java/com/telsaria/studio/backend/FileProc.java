/*
 * Writes and deletes project files while keeping the file watcher and version control in step.
 * Each operation first registers the path as ignored with the WatchEngine, if that bean exists, so
 * the watcher does not react to the studio's own change. It then does the file work, updates VCS,
 * unregisters the path in a finally block, and finally posts a FileChangeInternallyEvent. All
 * operations do nothing in read-only mode. The WatchEngine, VcsSupport and EventEngine beans are
 * optional; a missing bean skips its step.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.vcs.VcsSupport;
import com.telsaria.studio.backend.watch.WatchEngine;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.FileChangeInternallyEvent;
import com.telsaria.studio.common.events.NotificationEvent;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProc {

    private Logger log = LoggerFactory.getLogger(getClass());
    private BeanProvider beanProvider;
    private Config config;

    public FileProc(BeanProvider beanProvider, Config config) {
        this.beanProvider = beanProvider;
        this.config = config;
    }

    /**
     * Runs the caller's write logic with the same ignore, VCS and event handling that writeString
     * applies. If the runnable throws, the path is still unregistered but no event is posted.
     */
    public void wrapWritingFile(Path path, Runnable runnable) {
        if (config.isReadOnlyMode()) {
            return;
        }

        WatchEngine watchEngine = registerIgnoredFile(path);
        try {
            // Whether the file is new must be checked before the write creates it, so VCS can tell
            // an add from a change.
            boolean newFile = !Files.exists(path);
            runnable.run();
            vcsAdd(path, newFile);
        } finally {
            unregisterIgnoredFile(path, watchEngine);
        }

        postEvent(new FileChangeInternallyEvent(path, FileChangeInternallyEvent.Type.MODIFY));
    }

    public void writeString(Path path, String str) {
        if (config.isReadOnlyMode()) {
            return;
        }

        WatchEngine watchEngine = registerIgnoredFile(path);
        try {
            boolean newFile = !Files.exists(path);
            StudioFiles.writeString(path, str);
            vcsAdd(path, newFile);
        } catch (Throwable e) {
            if (e.getCause() instanceof AccessDeniedException) {
                postEvent(new NotificationEvent("ERROR", e.getMessage(),
                        NotificationEvent.Type.ERROR));
            }

            throw e;
        } finally {
            unregisterIgnoredFile(path, watchEngine);
        }

        postEvent(new FileChangeInternallyEvent(path, FileChangeInternallyEvent.Type.MODIFY));
    }

    private void vcsAdd(Path path, boolean newFile) {
        VcsSupport vcsSupport = beanProvider.getBeanOrNull(VcsSupport.class);
        if (vcsSupport != null) {
            vcsSupport.addFile(path, newFile);
        }
    }

    /**
     * A missing file is a no-op with no event. VCS is told about the removal before the file is
     * deleted, and an IOException from the delete is rethrown unchecked.
     */
    public void removeFile(Path path) {
        if (config.isReadOnlyMode()) {
            return;
        }

        if (Files.exists(path)) {
            WatchEngine watchEngine = registerIgnoredFile(path);
            try {
                log.debug("Removing {}", path);
                vcsRemove(path);
                Files.delete(path);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                unregisterIgnoredFile(path, watchEngine);
            }

            postEvent(new FileChangeInternallyEvent(path, FileChangeInternallyEvent.Type.DELETE));
        }
    }

    private void vcsRemove(Path path) {
        VcsSupport vcsSupport = beanProvider.getBeanOrNull(VcsSupport.class);
        if (vcsSupport != null) {
            vcsSupport.removeFile(path);
        }
    }

    /**
     * Returns false without an event when the path is missing or the mode is read-only. Otherwise
     * it returns StudioFiles' result and posts a DELETE event even when that result is false.
     * IOExceptions are wrapped in RuntimeException despite the throws clause.
     */
    public boolean deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path) || config.isReadOnlyMode()) {
            return false;
        }

        boolean result = false;

        WatchEngine watchEngine = registerIgnoredFile(path);
        try {
            log.debug("Removing {}", path);
            result = StudioFiles.deleteRecursively(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            unregisterIgnoredFile(path, watchEngine);
        }

        postEvent(new FileChangeInternallyEvent(path, FileChangeInternallyEvent.Type.DELETE));

        return result;
    }


    /**
     * The WatchEngine found here is returned so that the matching unregister call uses the same
     * instance, or skips the step when it was null.
     */
    private WatchEngine registerIgnoredFile(Path path) {
        WatchEngine watchEngine = beanProvider.getBeanOrNull(WatchEngine.class);
        if (watchEngine != null) {
            watchEngine.addIgnoredPath(path);
        }
        return watchEngine;
    }

    private void unregisterIgnoredFile(Path path, WatchEngine watchEngine) {
        if (watchEngine != null) {
            watchEngine.removeIgnoredPath(path);
        }
    }

    /**
     * Events are dropped silently when no EventEngine bean is available.
     */
    private void postEvent(Object event) {
        EventEngine eventEngine = beanProvider.getBeanOrNull(EventEngine.class);
        if (eventEngine != null) {
            eventEngine.post(event);
        }
    }
}
