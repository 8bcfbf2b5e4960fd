/*
 * Walks a template directory and handles each file in three steps: it expands template expressions
 * in the file's relative path using the binding, renders the file under the project root, and
 * records the expanded relative path in the caller's result set. The shared loader supplies the
 * template engine, the project path and the logger.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

class CreateVisitor extends SimpleFileVisitor<Path> {

    private Path templatesRoot;
    private Map<String, Object> binding;
    private Set<Path> setForResult;

    final CustomDbLoader loader;

    CreateVisitor(CustomDbLoader loader, Path templatesRoot, Map binding, Set setForResult) {
        this.loader = loader;
        this.templatesRoot = templatesRoot;
        this.binding = binding;
        this.setForResult = setForResult;
    }

    @SneakyThrows
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
        FileVisitResult fileVisitResult = super.visitFile(file, attr);
        // Drops the templates-root prefix by name count, so templatesRoot/a/B.groovy becomes
        // a/B.groovy; backslashes become slashes so the name uses slashes on every platform.
        String relativeFileName = file.subpath(templatesRoot.getNameCount(), file.getNameCount())
                .toString()
                .replace('\\', '/');

        // The path itself is a template, so a name containing a binding key such as normalizedDbId
        // is expanded before use.
        String preparedFileName = loader.templateEngine.processString(relativeFileName, binding);

        VirtualFile projectDirCore = LocalFileSystem.getInstance().findFileByPath(loader.studioProject.getPath());
        // If the project directory can't be found, the file isn't rendered, yet its path is still
        // added to the result below.
        if (projectDirCore != null) {
            loader.log.debug("Processing {} into {}", file, projectDirCore.toString() + "/" + preparedFileName);
            loader.templateEngine.processFile(
                    file,
                    projectDirCore,
                    preparedFileName,
                    binding);
        }

        setForResult.add(Paths.get(preparedFileName));

        return fileVisitResult;
    }
}
