/*
 * Walks a directory tree and collects every regular file that the owning loader accepts as a
 * listener file, with each path stored relative to the root it was given. The visitor is a raw
 * SimpleFileVisitor, so visitFile receives an Object and casts it to Path.
 */
package com.telsaria.studio.backend.listener;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class ListenerFileCollector extends SimpleFileVisitor {

    private List<Path> matchedFiles;
    private Path rootPath;
    final ProjectListenerLoader owner;

    public ListenerFileCollector(ProjectListenerLoader owner, Path rootPath) {
        this.owner = owner;
        this.rootPath = rootPath;
        this.matchedFiles = new ArrayList<>();
    }

    public FileVisitResult checkFile(Path path, BasicFileAttributes attrs) {
        // The walk continues whether or not the file matched. The walked path, not the relative
        // one, is checked so that the file's content can be read.
        if (attrs.isRegularFile() && !Files.isDirectory(path)) {
            if (owner.isListenerFile(path)) {
                matchedFiles.add(rootPath.relativize(path));
            }
            return FileVisitResult.CONTINUE;
        }

        return FileVisitResult.CONTINUE;
    }

    public List<Path> getMatchedFiles() {
        return matchedFiles;
    }

    @Override
    public FileVisitResult visitFile(Object path, BasicFileAttributes attrs) {
        return checkFile((Path) path, attrs);
    }
}
