/*
 * Callback for DirectoryWatcher.registerTree: each directory is checked against the exclusion
 * filter, relative to the watched root, and is either skipped with its subtree or registered;
 * files get the default handling.
 */
package com.telsaria.studio.backend.watch;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class RegisteringFileVisitor extends SimpleFileVisitor {

    final DirectoryWatcher owner;

    RegisteringFileVisitor(DirectoryWatcher owner) {
        this.owner = owner;
    }

    public FileVisitResult visitPath(Path dir, BasicFileAttributes attrs) throws IOException {
        // Called only for the superclass's null checks; its CONTINUE result is discarded.
        super.preVisitDirectory(dir, attrs);
        if (owner.exclusionFilter.isExcluded(owner.rootPath, dir)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        owner.registerDirectory(dir);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
        return visitPath((Path) dir, attrs);
    }
}
