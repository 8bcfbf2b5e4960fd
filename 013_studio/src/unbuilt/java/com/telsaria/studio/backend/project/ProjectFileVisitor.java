/*
 * Copies a template directory tree into a project's directory. Each file's relative path, and the
 * content of each non-binary file, is rendered through the generator's template processor with a
 * variable map built once in the constructor. Files.walkFileTree calls visitFile once per regular
 * file, and the target mirrors the file's position under sourceRoot. Callers may add entries
 * through getVariables before walking, and may switch sourceRoot with setSourceRoot between walks
 * so one variable set serves several template trees. Binary files are copied as-is and reported to
 * a FileCopyListener when the bean locator finds one.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.vcs.FileCopyListener;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

import javax.annotation.Nullable;

class ProjectFileVisitor extends SimpleFileVisitor<Path> {

    private Project project;
    private Path sourceRoot;

    /**
     * The same mutable map is passed to every render, so entries a caller puts through
     * getVariables apply to every file visited afterwards, including later walks.
     */
    private Map<String, Object> variables;

    final ProjectGenerator generator;

    public ProjectFileVisitor(ProjectGenerator generator, Project project, Path sourceRoot,
                              @Nullable AppProperties properties) {
            this.generator = generator;
        this.project = project;
        this.sourceRoot = sourceRoot;

        ProjectTemplateParams parameters = new ProjectTemplateParams(project, generator.modelContext,
                generator.templateProcessor);
        parameters.setPropertyLookup(properties);
        this.variables = parameters.getParameters();
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        super.visitFile(file, attrs);

        // Drops sourceRoot's name elements: sourceRoot /t/new (two names) and file
        // /t/new/src/a.txt give src/a.txt. Backslashes become slashes so path templates render the
        // same on every platform.
        String relativePath = file.subpath(sourceRoot.getNameCount(), file.getNameCount()).toString()
                .replace("\\", "/");
        relativePath = generator.templateProcessor.renderString(relativePath, variables);
        Path target = Paths.get(project.getPath(), relativePath);
        // Parent directories are created before writing so that nested template folders get
        // matching folders in the project.
        Files.createDirectories(target.getParent());

        boolean isText = true;
        // Binary detection is by case-sensitive file name suffix only, so a file ending .PNG is
        // treated as text and rendered.
        for (String ext : generator.BINARY_EXTENSIONS) {
            if (file.toString().endsWith(ext)) {
                isText = false;
                break;
            }
        }

        if (isText) {
            generator.logger.debug("Processing {} into {}", file, target);
            generator.templateProcessor.writeFromPath(file, target, variables);
        } else {
            generator.logger.debug("Copying {} into {}", file, target);
            // Checked before the copy, because REPLACE_EXISTING overwrites the target and the
            // listener is told whether it already existed.
            boolean exists = Files.exists(target);
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            FileCopyListener copyListener = generator.beanLocator.findBean(FileCopyListener.class);
            if (copyListener != null) {
                copyListener.fileCopied(target, exists);
            }
        }

        return FileVisitResult.CONTINUE;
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
}
