/*
 * Keeps one modification counter per directory path and bumps it whenever a file under that path
 * is created, deleted, changed, copied or moved. The constructor subscribes a listener to the
 * project's file-system change events, and each callback goes through updateTrackers. Callers get
 * or create a tracker with getDirectoryTracker; only paths that have been asked for this way are
 * tracked. Results cached against a tracker are invalidated the next time something below its
 * directory changes.
 */
package com.telsaria.studio.backend.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

/**
 * Project component keeping one tracker per directory path, bumped on create, delete, content
 * change, copy and move events within the project.
 */
public class DirectoryModificationTrackerManager {

    private static final Logger LOGGER = Logger.getInstance(DirectoryModificationTrackerManager.class);

    /**
     * Keys are directory paths in Path.toString form. Values are soft references, so a tracker
     * that no caller holds may be reclaimed and replaced by a new one on the next lookup.
     */
    private final LoadingCache<String, SimpleModificationTracker> trackers =
            CacheBuilder.newBuilder()
                    .softValues()
                    .build(CacheLoader.from(SimpleModificationTracker::new));

    public DirectoryModificationTrackerManager(Project project) {
        // Connecting with the project as parent ties the subscription to the project's lifetime.
        // The bulk adapter turns batched file-system events into the per-file callbacks below.
        project.getMessageBus().connect(project).subscribe(VirtualFileManager.VFS_CHANGES, new BulkVirtualFileListenerAdapter(new ProjectVirtualFileListener(project) {

            @Override
            protected void prjFileCreated(VirtualFileEvent event) {
                updateTrackers(event);
            }

            @Override
            protected void prjFileDeleted(VirtualFileEvent event) {
                updateTrackers(event);
            }

            @Override
            protected void prjContentsChanged(VirtualFileEvent event) {
                updateTrackers(event);
            }

            @Override
            protected void prjFileCopied(VirtualFileCopyEvent event) {
                updateTrackers(event);
            }

            @Override
            public void fileMoved(@NotNull VirtualFileMoveEvent event) {
                // Both the new and the old directory of the file change.
                updateTrackers(event);
                // The event's file path is already the destination, so the old location is rebuilt
                // from the old parent and the file name.
                updateTrackers(event.getOldParent().getPath() + "/" + event.getFile().getName());
            }

        }));
    }

    public static DirectoryModificationTrackerManager getInstance(@NotNull Project project) {
        return project.getComponent(DirectoryModificationTrackerManager.class);
    }

    public static ModificationTracker getDirectoryTracker(@NotNull Project project, Path directoryPath) {
        return getInstance(project).getDirectoryTracker(directoryPath);
    }

    final void updateTrackers(VirtualFileEvent event) {
        updateTrackers(event.getFile().getPath());
    }

    private void updateTrackers(String path) {
        // Going through Paths puts the path in the same platform form as the keys, which also come
        // from Path.toString.
        String affectedFileName = Paths.get(path).toString();
        Set<Map.Entry<String, SimpleModificationTracker>> trackerEntries = trackers.asMap().entrySet();

        for (Map.Entry<String, SimpleModificationTracker> entry : trackerEntries) {
            String trackedDirectoryPath = entry.getKey();
            // This is a plain substring test, so one change bumps every enclosing tracked
            // directory. For example, a change to /p/src/A.java bumps the trackers for /p/src and
            // for /p.
            if (affectedFileName.contains(trackedDirectoryPath)) {
                SimpleModificationTracker tracker = entry.getValue();
                tracker.incModificationCount();
            }
        }
    }

    public ModificationTracker getDirectoryTracker(Path directoryPath) {
        try {
            return trackers.get(directoryPath.toString());
        } catch (ExecutionException e) {
            LOGGER.warn("Error during directory tracker retrieval", e);
            // EVER_CHANGED reports a new count on every query, so anything cached against it is
            // always recomputed.
            return ModificationTracker.EVER_CHANGED;
        }
    }

}
