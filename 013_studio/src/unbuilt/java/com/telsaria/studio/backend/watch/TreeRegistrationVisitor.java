package com.telsaria.studio.backend.watch;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class TreeRegistrationVisitor extends SimpleFileVisitor<Path> {
    final FileOperationTracker tracker;

    TreeRegistrationVisitor(FileOperationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        super.preVisitDirectory(dir, attrs);
        if (tracker.filter.isExcluded(tracker.projectPath, dir)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        tracker.registerDirectory(dir);
        return FileVisitResult.CONTINUE;
    }
}
