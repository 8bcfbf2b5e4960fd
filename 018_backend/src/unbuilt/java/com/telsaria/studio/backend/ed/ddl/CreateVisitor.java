/*
 * Walks a template directory tree and handles each file the same way. It renders the file's path,
 * relative to the template root, through the template engine with the given binding. It then has
 * the engine write the processed file under the studio project's root directory.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

class CreateVisitor extends SimpleFileVisitor<Path> {

    private Path templatesRoot;
    private Map<String, Object> binding;
    final CustomDbLoader customDbLoader;

    public CreateVisitor(CustomDbLoader customDbLoader, Path path, Map binding) {
        this.customDbLoader = customDbLoader;
        this.templatesRoot = path;
        this.binding = binding;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException {
        super.visitFile(file, attr);

        // The path is cut to the part below templatesRoot, e.g. root /t/customdb and file
        // /t/customdb/a/b.txt give a/b.txt. Backslashes become forward slashes so Windows paths
        // render the same way.
        String relativePath = file.subpath(templatesRoot.getNameCount(), file.getNameCount()).toString();
        relativePath = relativePath.replace("\\", "/");

        final String targetPath = customDbLoader.templateEngine.processString(relativePath, binding);

        final VirtualFile rootPath = LocalFileSystem.getInstance().findFileByPath(customDbLoader.studioProject.getPath());

        // If the project root is not found in the local file system, the file is skipped without a
        // message and the walk goes on.
        if (rootPath != null) {
            customDbLoader.log.debug("Processing {} into {}", file, rootPath.toString() + "/" + targetPath);
            customDbLoader.templateEngine.processFile(file, rootPath, targetPath, binding);
        }

        return FileVisitResult.CONTINUE;
    }
}
