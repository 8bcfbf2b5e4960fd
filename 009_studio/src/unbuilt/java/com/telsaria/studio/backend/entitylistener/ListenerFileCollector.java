/*
 * A file-tree visitor that gathers, relative to its root, the paths of regular files the loader
 * accepts as listener files, continuing the walk in every case.
 */
package com.telsaria.studio.backend.entitylistener;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class ListenerFileCollector extends SimpleFileVisitor {

    private List<Path> files;
    private Path root;
    final AbstractListenerLoader loader;

    public ListenerFileCollector(AbstractListenerLoader loader, Path root) {
        this.loader = loader;
        this.root = root;

        files = new ArrayList<>();
    }

    public FileVisitResult collectIfListener(Path path, BasicFileAttributes attrs) {
        if (attrs.isRegularFile() && !Files.isDirectory(path)) {
            if (loader.isListenerFile(path))
                files.add(root.relativize(path));
            return FileVisitResult.CONTINUE;
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * The raw SimpleFileVisitor passes an Object, which is cast to Path here.
     */
    @Override
    public FileVisitResult visitFile(Object obj, BasicFileAttributes attrs) {
        return collectIfListener((Path) obj, attrs);
    }

    /**
     * Returns the live list, so it shows the files collected so far.
     */
    public List<Path> getFiles() {
        return files;
    }
}
