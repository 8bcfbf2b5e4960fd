/*
 * File-tree visitor that gathers the qualified names of listener sources during
 * Files.walkFileTree. Each regular file is checked with the loader's isEntityFile, which reads its
 * content. Accepted files are stored as names relative to the root path, in visit order. The walk
 * always continues, whether or not a file qualifies.
 */
package com.telsaria.studio.backend.listener;

import com.telsaria.studio.common.QualifiedName;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

class SourceFileCollector extends SimpleFileVisitor<Path> {
    private List<QualifiedName> collectedFiles;
    private Path rootPath;
    final EntityListenerLoader loader;

    public SourceFileCollector(EntityListenerLoader loader, Path rootPath) {
        super();
        this.loader = loader;
        this.rootPath = rootPath;
        collectedFiles = new ArrayList<>();
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {

        if (attrs.isRegularFile() && !Files.isDirectory(file)) {

            if (loader.isEntityFile(file)) {
                collectedFiles.add(QualifiedName.fromPath(rootPath.relativize(file)));
            }

            return FileVisitResult.CONTINUE;
        }

        return FileVisitResult.CONTINUE;
    }

    /**
     * Returns the live list held by the collector, so a caller sees the same list the visitor
     * filled.
     */
    public List<QualifiedName> getCollectedFiles() {
        return collectedFiles;
    }
}
