/*
 * File-tree visitor that records the parent directory of each file named
 * ApplicationTemplateLoader.SETTINGS_FILE_NAME into the list passed by the caller, filling it in
 * place during Files.walkFileTree.
 */
package com.telsaria.studio.backend.template;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

/**
 * Collects directories that contain a template settings file.
 */
public class TemplateFileCollector extends SimpleFileVisitor<Path> {

    private List<Path> dirs;

    public TemplateFileCollector(ApplicationTemplateLoader applicationTemplateLoader, List<Path> dirs) {
        this.dirs = dirs;
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
        if (path.getFileName().toString().equals(ApplicationTemplateLoader.SETTINGS_FILE_NAME)) {
            dirs.add(path.getParent());
            // Once a directory's settings file is found, the rest of that directory's entries are
            // skipped, so the directory is added only once.
            return FileVisitResult.SKIP_SIBLINGS;
        }
        return FileVisitResult.CONTINUE;
    }
}
