/*
 * Walks a directory tree and registers each directory with the tracker.
 */
package com.telsaria.studio.backend.watch;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class TreeRegistrationVisitor extends SimpleFileVisitor<Path> {
    final WatchEngine tracker;

    TreeRegistrationVisitor(WatchEngine tracker) {
        this.tracker = tracker;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        super.preVisitDirectory(dir, attrs);
        // The directory is tested relative to the tracker's base path. Returning SKIP_SUBTREE
        // means nothing beneath an excluded directory is tested, visited or registered.
        if (tracker.excludes.isExcluded(tracker.basePath, dir)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        tracker.registerPath(dir);
        return FileVisitResult.CONTINUE;
    }
}
