/*
 * Performs project file writes and deletions together with their notifications. Each mutating call
 * returns without touching disk while standard mode is active. Otherwise it marks the path on a
 * FileOperationTracker, does the I/O, tells a FileCopyListener, finishes the tracked operation in
 * finally, and only then posts an InternalFileChangeEvent. The tracker, listener and EventHub are
 * looked up through BeanLookup on every call and skipped when absent.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.vcs.FileCopyListener;
import com.telsaria.studio.backend.watch.FileOperationTracker;
import com.telsaria.studio.common.BeanLookup;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.events.InternalFileChangeEvent;
import com.telsaria.studio.common.events.InternalFileChangeType;
import com.telsaria.studio.common.events.LogLevel;
import com.telsaria.studio.common.events.LogMessage;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectFileManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    private BeanLookup services;
    private StudioConfig state;

    public ProjectFileManager(BeanLookup services, StudioConfig state) {
        this.services = services;
        this.state = state;
    }

    /**
     * The runnable performs the actual write. newFile is sampled before it runs so the listener
     * can tell creation from modification. If the runnable throws, the tracker is still finished,
     * but neither the listener nor the event is notified.
     */
    public void runWithNotify(Path file, Runnable runnable) {
        if (state.isStandardModeActive()) {
            return;
        }
        FileOperationTracker o = beginOperation(file);
        try {
            boolean newFile = !Files.exists(file);
            runnable.run();
            notifyChange(file, newFile);
        } finally {
            endOperation(file, o);
        }
        postEvent(new InternalFileChangeEvent(file, InternalFileChangeType.MODIFY));
    }

    public void writeFile(Path file, String content) {
        if (state.isStandardModeActive())
            return;
        FileOperationTracker o = beginOperation(file);
        try {
            boolean newFile = !Files.exists(file);
            FileUtils2.writeText(file, content);
            notifyChange(file, newFile);
        } catch (Throwable t) {
            // A failure whose cause is AccessDeniedException is also shown as an error LogMessage
            // before it is rethrown unchanged.
            if (t.getCause() instanceof AccessDeniedException) {
                postEvent(new LogMessage("ERROR", t.getMessage(), LogLevel.ERROR));
            }
            throw t;
        } finally {
            endOperation(file, o);
        }
        postEvent(new InternalFileChangeEvent(file, InternalFileChangeType.MODIFY));
    }

    private void notifyChange(Path path, boolean newFile) {
        FileCopyListener listener = services.findBean(FileCopyListener.class);
        if (listener != null) {
            listener.onFileWritten(path, newFile);
        }
    }

    public void deleteFile(Path path) {
        if (state.isStandardModeActive())
            return;
        // A missing path is a no-op: it is not tracked and no event is posted.
        if (Files.exists(path)) {
            FileOperationTracker o = beginOperation(path);
            try {
                log.debug("Removing {}", path);
                // The listener is told before the delete, while the file still exists. If the
                // delete then fails, the listener has already been notified.
                notifyRemoval(path);
                Files.delete(path);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                endOperation(path, o);
            }
            postEvent(new InternalFileChangeEvent(path, InternalFileChangeType.DELETE));
        }
    }

    private void notifyRemoval(Path path) {
        FileCopyListener listener = services.findBean(FileCopyListener.class);
        if (listener != null) {
            listener.onFileRemoved(path);
        }
    }

    /**
     * Returns false without doing anything when the path is absent or standard mode is active.
     * Otherwise it returns deleteRecursively's result, and the DELETE event is posted whatever
     * that result is.
     */
    public boolean deleteTree(Path path) {
        if (!Files.exists(path) || state.isStandardModeActive()) {
            return false;
        }
        boolean result;
        FileOperationTracker o = beginOperation(path);
        try {
            log.debug("Removing {}", path);
            result = FileUtils2.deleteRecursively(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            endOperation(path, o);
        }
        postEvent(new InternalFileChangeEvent(path, InternalFileChangeType.DELETE));
        return result;
    }

    /**
     * Returns the tracker, or null when none is registered, so endOperation finishes exactly the
     * operations that were started.
     */
    private FileOperationTracker beginOperation(Path path) {
        FileOperationTracker operationTracker = services.findBean(FileOperationTracker.class);
        if (operationTracker != null) {
            operationTracker.startOperation(path);
        }
        return operationTracker;
    }

    private void endOperation(Path path, FileOperationTracker operationTracker) {
        if (operationTracker != null) {
            operationTracker.finishOperation(path);
        }
    }

    private void postEvent(Object event) {
        EventHub eventHub = services.findBean(EventHub.class);
        if (eventHub != null) {
            eventHub.post(event);
        }
    }
}
