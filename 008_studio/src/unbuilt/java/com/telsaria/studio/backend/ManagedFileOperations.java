/*
 * Performs file writes and deletes inside the project and reports each one to the optional
 * services in the registry. Every operation does nothing when the context is read-only. It
 * brackets the change with the file watcher's ignorePath and scheduleIgnoreRemoval, tells the VCS
 * synchronizer about the added or removed file, and, once the change has succeeded, posts an
 * InternalFileChangeEvent on the project bus. Each service is looked up on every call, and a
 * missing service just skips its step.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.filewatch.ProjectFileWatcher;
import com.telsaria.studio.backend.vcs.VcsSynchronizer;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ServiceRegistry;
import com.telsaria.studio.common.StudioContext;
import com.telsaria.studio.common.events.EntityChangeType;
import com.telsaria.studio.common.events.InternalFileChangeEvent;
import com.telsaria.studio.common.events.Notice;
import com.telsaria.studio.common.events.Severity;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File operations service
 * Handles notifications for {@link ProjectFileWatcher} plus VCS and event bus.
 */
public class ManagedFileOperations {

    private Logger log = LoggerFactory.getLogger(getClass());
    private ServiceRegistry services;
    private StudioContext monitor;

    public ManagedFileOperations(ServiceRegistry services, StudioContext monitor) {
        this.services = services;
        this.monitor = monitor;
    }

    /**
     * The runnable may do anything to the path; the MODIFY event is posted only if it returns
     * normally.
     */
    public void runAndNotify(Path path, Runnable runnable) {
        if (monitor.isReadOnly()) {
            return;
        }
        ProjectFileWatcher watcher = beginChange(path);
        try {
            // Checked before the change, so the VCS step learns whether the file was created by
            // it.
            boolean newFile = !Files.exists(path);
            runnable.run();
            notifyChanged(path, newFile);
        } finally {
            // In finally, so the watcher's ignore is scheduled for removal even when the change
            // throws.
            endChange(path, watcher);
        }
        postEvent(new InternalFileChangeEvent(path, EntityChangeType.MODIFY));
    }

    public void writeFile(Path path, String text) {
        if (monitor.isReadOnly()) {
            return;
        }
        ProjectFileWatcher watcher = beginChange(path);
        try {
            boolean newFile = !Files.exists(path);
            FileUtils2.writeString(path, text);
            notifyChanged(path, newFile);
        } catch (Throwable throwable) {
            // Only access-denied failures, carried as the cause, produce a user notice; every
            // throwable is rethrown either way.
            if (throwable.getCause() instanceof AccessDeniedException) {
                postEvent(new Notice("ERROR", throwable.getMessage(), Severity.ERROR));
            }
            throw throwable;
        } finally {
            endChange(path, watcher);
        }
        postEvent(new InternalFileChangeEvent(path, EntityChangeType.MODIFY));
    }

    private void notifyChanged(Path path, boolean newFile) {
        VcsSynchronizer vcsSync = services.get(VcsSynchronizer.class);
        if (vcsSync != null) {
            vcsSync.addToVcs(path, newFile);
        }
    }

    /**
     * A path that does not exist is left alone with no event.
     */
    public void deleteFile(Path path) {
        if (monitor.isReadOnly()) {
            return;
        }
        if (Files.exists(path)) {
            ProjectFileWatcher watcher = beginChange(path);
            try {
                log.debug("Removing {}", path);
                // The VCS removal comes before the delete, while the file is still on disk.
                notifyDeleting(path);
                Files.delete(path);
            } catch (IOException e) {
                // IOException from the delete is wrapped unchecked after the watcher bracket is
                // closed.
                throw new RuntimeException(e);
            } finally {
                endChange(path, watcher);
            }
            postEvent(new InternalFileChangeEvent(path, EntityChangeType.DELETE));
        }
    }

    private void notifyDeleting(Path path) {
        VcsSynchronizer vcsSync = services.get(VcsSynchronizer.class);
        if (vcsSync != null) {
            vcsSync.removeFromVcs(path);
        }
    }


    /**
     * Returns false when the path is missing or the context is read-only. The DELETE event is
     * posted whenever no exception occurs, and the result of FileUtils2.delete is returned as is.
     */
    public boolean deleteIfExists(Path path) {
        if (Files.exists(path) && !monitor.isReadOnly()) {
            int i = 0;
            ProjectFileWatcher watcher = beginChange(path);
            boolean deleted;
            try {
                log.debug("Removing {}", path);
                deleted = FileUtils2.delete(path);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                endChange(path, watcher);
            }
            postEvent(new InternalFileChangeEvent(path, EntityChangeType.DELETE));
            return deleted;
        }
        return false;
    }

    /**
     * Returns the watcher it used, or null, so endChange acts on the same instance.
     */
    private ProjectFileWatcher beginChange(Path path) {
        ProjectFileWatcher watcher = services.get(ProjectFileWatcher.class);
        if (watcher != null) {
            watcher.ignorePath(path);
        }
        return watcher;
    }

    private void endChange(Path path, ProjectFileWatcher watcher) {
        if (watcher != null) {
            watcher.scheduleIgnoreRemoval(path);
        }
    }

    /**
     * Without a registered ProjectEventBus the event is dropped.
     */
    private void postEvent(Object o) {
        ProjectEventBus eventBus = services.get(ProjectEventBus.class);
        if (eventBus != null) {
            eventBus.post(o);
        }
    }


}
