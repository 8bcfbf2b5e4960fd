/*
 * File tree visitor that registers each directory reached by a walk with the engine, pruning any
 * directory the exclude filter matches together with everything beneath it; plain files are never
 * registered.
 */
package com.telsaria.studio.backend.y;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class TreeVisitor extends SimpleFileVisitor<Path> {
    final WatchEngine engine;

    TreeVisitor(WatchEngine engine) {
        this.engine = engine;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
        super.preVisitDirectory(path, attrs);

        if (engine.excludeFilter.matches(engine.root, path)) {
            return FileVisitResult.SKIP_SUBTREE;
        }

        engine.registerDirectory(path);

        return FileVisitResult.CONTINUE;
    }
}
