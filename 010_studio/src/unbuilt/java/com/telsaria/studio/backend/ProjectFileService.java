package com.telsaria.studio.backend;

import com.telsaria.studio.backend.vcs.VcsSupport;
import com.telsaria.studio.backend.watch.DirectoryWatcher;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ServiceLocator;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.events.FileChangeInternallyEvent;
import com.telsaria.studio.common.events.NotificationEvent;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that should be used to perform all file operations on the project.
 */
public class ProjectFileService {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private ServiceLocator serviceLocator;
    private StudioConfig config;

    public ProjectFileService(ServiceLocator serviceLocator,
                              StudioConfig config) {
        this.serviceLocator = serviceLocator;
        this.config = config;
    }

    /**
     * Perform file modifications.
     * <p>
     * Suppresses file watcher events and automatically refresh VCS status.
     * <p>
     * Raises {@link FileChangeInternallyEvent} with {@link FileChangeInternallyEvent.Type#MODIFY MODIFY} type
     *
     * @param target   file
     * @param runnable file modification actions
     */
    public void modifyFile(Path target, Runnable runnable) {
        // In standard mode every operation here is skipped entirely: no watcher pause, no VCS
        // notice and no event.
        if (config.isStandardModeRequired()) {
            return;
        }

        // The watcher is paused before the file is touched so this write is not reported back as
        // an outside change. It is resumed in finally even when the runnable throws.
        DirectoryWatcher watcher = startTracking(target);

        try {
            // This must be read before the runnable runs, because afterwards the file exists
            // either way.
            boolean isNew = !Files.exists(target);
            runnable.run();
            notifyWritten(target, isNew);
        } finally {
            stopTracking(target, watcher);
        }

        // The event is posted only after a successful run and after the watcher has resumed. An
        // exception skips it.
        publishEvent(new FileChangeInternallyEvent(target, FileChangeInternallyEvent.Type.MODIFY));
    }

    /**
     * Write content to a specified file.
     * <p>
     * Suppresses file watcher events and automatically refresh VCS status.
     * <p>
     * Raises {@link FileChangeInternallyEvent} with {@link FileChangeInternallyEvent.Type#MODIFY MODIFY} type
     *
     * @param target file
     * @param src    content
     */
    public void writeFile(Path target, String src) {
        if (config.isStandardModeRequired()) {
            return;
        }

        DirectoryWatcher watcher = startTracking(target);

        try {
            boolean isNew = !Files.exists(target);
            FileUtils2.writeString(target, src);
            notifyWritten(target, isNew);
        } catch (Throwable e) {
            // Only an access-denied cause also raises a user notification. Every failure is
            // rethrown and no MODIFY event follows.
            if (e.getCause() instanceof AccessDeniedException) {
                publishEvent(new NotificationEvent("ERROR", e.getMessage(), NotificationEvent.Type.ERROR));
            }
            throw e;
        } finally {
            stopTracking(target, watcher);
        }

        publishEvent(new FileChangeInternallyEvent(target, FileChangeInternallyEvent.Type.MODIFY));
    }

    private void notifyWritten(Path target, boolean isNew) {
        VcsSupport vcsSupport = serviceLocator.find(VcsSupport.class);
        if (vcsSupport != null) {
            vcsSupport.fileWritten(target, isNew);
        }
    }

    /**
     * Delete file.
     * <p>
     * Suppresses file watcher events and automatically refresh VCS status.
     * <p>
     * Raises {@link FileChangeInternallyEvent} with {@link FileChangeInternallyEvent.Type#DELETE DELETE} type.
     *
     * @param target file
     */
    public void deleteFile(Path target) {
        if (config.isStandardModeRequired()) {
            return;
        }

        // A missing file is a no-op: no VCS notice and no DELETE event.
        if (Files.exists(target)) {
            DirectoryWatcher watcher = startTracking(target);
            try {
                logger.debug("Removing {}", target);
                // VCS is told before the delete, while the file still exists on disk.
                notifyBeforeDelete(target);
                Files.delete(target);
            } catch (IOException e) {
                // The IOException is wrapped as unchecked, and the DELETE event below is then not
                // posted.
                throw new RuntimeException(e);
            } finally {
                stopTracking(target, watcher);
            }

            publishEvent(new FileChangeInternallyEvent(target, FileChangeInternallyEvent.Type.DELETE));
        }
    }

    private void notifyBeforeDelete(Path target) {
        VcsSupport vcsSupport = serviceLocator.find(VcsSupport.class);
        if (vcsSupport != null) {
            vcsSupport.fileDeleting(target);
        }
    }

    /**
     * Try deleting file.
     * <p>
     * Suppresses file watcher events and does not refresh VCS status.
     * <p>
     * Raises {@link FileChangeInternallyEvent} with {@link FileChangeInternallyEvent.Type#DELETE DELETE} type.
     *
     * @param target file
     * @return true on success and false otherwise
     */
    public boolean tryDelete(Path target) {
        // Returns false without an event for a missing file or in standard mode.
        if (!Files.exists(target) || config.isStandardModeRequired()) {
            return false;
        }

        DirectoryWatcher watcher = startTracking(target);

        boolean deleted;
        try {
            logger.debug("Removing {}", target);
            deleted = FileUtils2.delete(target);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            stopTracking(target, watcher);
        }

        // Posted even when FileUtils2.delete reported false.
        publishEvent(new FileChangeInternallyEvent(target, FileChangeInternallyEvent.Type.DELETE));

        return deleted;
    }

    /**
     * Returns null when no watcher is registered; stopTracking accepts that null.
     */
    private DirectoryWatcher startTracking(Path target) {
        DirectoryWatcher watcher = serviceLocator.find(DirectoryWatcher.class);
        if (watcher != null) {
            watcher.pause(target);
        }
        return watcher;
    }

    private void stopTracking(Path target, DirectoryWatcher watcher) {
        if (watcher != null) {
            watcher.resume(target);
        }
    }

    private void publishEvent(Object event) {
        EventHub eventHub = serviceLocator.find(EventHub.class);
        if (eventHub != null) {
            eventHub.post(event);
        }
    }
}
