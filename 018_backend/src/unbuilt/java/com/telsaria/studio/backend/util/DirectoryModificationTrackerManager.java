/*
 * Keeps one modification counter per directory path. A counter is created the first time a caller
 * asks for it and is bumped whenever a file is created, deleted or moved below that path. Callers
 * reach a project's instance through the static getDirectoryTracker and compare counts over time
 * to tell whether a directory changed. The file listener is registered with the project as its
 * parent disposable, so it is removed when the project is disposed.
 */
package com.telsaria.studio.backend.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.VirtualFileAdapter;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ExecutionException;

public class DirectoryModificationTrackerManager {
    private static final Logger LOGGER = Logger.getInstance(DirectoryModificationTrackerManager.class);

    /**
     * Soft values let the garbage collector drop counters no caller still holds; a later request
     * then gets a fresh tracker.
     */
    private final LoadingCache<String, SimpleModificationTracker> trackers;

    public DirectoryModificationTrackerManager(Project project) {
        trackers = CacheBuilder.newBuilder()
                .softValues()
                .build(CacheLoader.from(SimpleModificationTracker::new));

        VirtualFileManager.getInstance().addVirtualFileListener(new VirtualFileAdapter() {

            @Override
            public void fileCreated(@NotNull VirtualFileEvent event) {
                updateTrackers(event);
            }

            @Override
            public void fileDeleted(@NotNull VirtualFileEvent event) {
                updateTrackers(event);
            }

            @Override
            public void fileMoved(@NotNull VirtualFileMoveEvent event) {
                updateTrackers(event);
                // A move is reported twice: once at the new location via the event's file, and
                // once at the old parent plus file name. Moving /a/x.txt to /b therefore bumps
                // trackers on both /a and /b.
                updateTrackers(event.getOldParent().getPath() + "/" + event.getFileName());
            }
        }, project);

    }
    /**
     * Looks up the project's instance and delegates to the instance method.
     */
    public static ModificationTracker getDirectoryTracker(Project project, String dirPath){
        DirectoryModificationTrackerManager myDirectoryModificationTrackerManager =
                project.getComponent(DirectoryModificationTrackerManager.class);

        return myDirectoryModificationTrackerManager.getDirectoryTracker(dirPath);
    }

    final void updateTrackers(VirtualFileEvent event) {
        updateTrackers(event.getFile().getPath());
    }

    private void updateTrackers(String path) {
        // Each event scans every cached tracker, so the cost grows with the number of directories
        // being tracked.
        for (Map.Entry<String, SimpleModificationTracker> entry : trackers.asMap().entrySet()) {
            if (accepts(entry.getKey(), path)) {
                entry.getValue().incModificationCount();
            }
        }
    }

    /**
     * A plain string-prefix test: a tracker for "/src/a" accepts "/src/a/x" and also "/src/ab/x".
     */
    private boolean accepts(String directory, String path) {
        return path.startsWith(directory);
    }

    public ModificationTracker getDirectoryTracker(String directory) {
        try {
            // The loader only calls a constructor, so failure here is not expected; if it happens,
            // EVER_CHANGED makes callers treat their cached data as stale on every check.
            return trackers.get(directory);
        } catch (ExecutionException e) {
            LOGGER.debug("Error during directory tracker retrieval", e);
            return ModificationTracker.EVER_CHANGED;
        }
    }


}
