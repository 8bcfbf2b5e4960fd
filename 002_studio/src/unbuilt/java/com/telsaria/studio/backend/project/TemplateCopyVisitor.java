/*
 * Walks a template tree and writes each file into the target project, with the output path
 * resolved from the template-relative name and the generator's variables. Text files go through
 * the template resolver. A file whose name ends with one of the generator's binary extensions is
 * copied as is and reported to a FileCopyListener when one is found. The constructor sets the
 * project and properties on the generator's shared projectsContext before it reads the variables.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.listeners.FileCopyListener;
import com.telsaria.studio.common.model.Project;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

import javax.annotation.Nullable;

class TemplateCopyVisitor extends SimpleFileVisitor<Path> {

    private Project target;
    private Path sourceRoot;
    private Map<String, Object> variables;

    final ProjectGenerator context;

    public TemplateCopyVisitor(ProjectGenerator context, Project target, Path sourceRoot, @Nullable AppProperties properties) {
        this.context = context;
        this.target = target;
        this.sourceRoot = sourceRoot;
        this.context.projectsContext.setProject(target);
        this.context.projectsContext.setProperties(properties);
        this.variables = context.projectsContext.getVariables();
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
        try {
            super.visitFile(path, attrs);

            // Removes the sourceRoot prefix by name count and turns backslashes into slashes. With
            // sourceRoot /tpl and path /tpl/src/A.java, this gives src/A.java.
            String relative = path.subpath(
                    sourceRoot.getNameCount(), path.getNameCount()
            ).toString().replace("\\", "/");

            String targetPath = context.templateResolver.resolveName(relative, variables);

            Path newPath = Paths.get(target.getPath(), targetPath);
            Files.createDirectories(newPath.getParent());

            boolean isText = true;

            for (String extension : context.BINARY_EXTENSIONS) {
                if (path.toString().endsWith(extension)) {
                    isText = false;
                    break;
                }
            }

            if (isText) {
                context.logger.debug("Processing {} into {}", path, newPath);
                context.templateResolver.processTemplate(path, newPath, variables);
            } else {
                context.logger.debug("Copying {} into {}", path, newPath);
                // Existence is checked before the copy overwrites anything, so the listener can
                // tell a new file from a replaced one.
                boolean exists = Files.exists(newPath);
                Files.copy(path, newPath, StandardCopyOption.REPLACE_EXISTING);
                FileCopyListener fileListener = context.progress.find(FileCopyListener.class);
                if (fileListener != null) {
                    fileListener.fileCopied(newPath, exists);
                }
            }

            return FileVisitResult.CONTINUE;
        } catch (Throwable t) {
            // Any failure, checked or not, is thrown on unwrapped and ends the walk.
            throw rethrow(t);
        }
    }

    public Path getSourceRoot() {
        return sourceRoot;
    }

    public void setSourceRoot(Path sourceRoot) {
        this.sourceRoot = sourceRoot;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast to T does nothing, so the original throwable is thrown as
        // is. The RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
