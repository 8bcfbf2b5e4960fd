/*
 * Copies a template tree into the project directory: every file path below the source root is
 * rendered as a template to get a target path, then the file is either processed as a template or
 * copied as is. The parameter map comes from the shared template builder once, in the constructor,
 * and callers add entries to it before walking. Changing the source root lets the same visitor and
 * parameters be used for further trees.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.vcs.VcsSupport;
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

import lombok.SneakyThrows;

class TemplateFileVisitor extends SimpleFileVisitor<Path> {

    private Project project;
    private Path sourceRoot;
    private Map<String, Object> parameters;


    final ProjectService projectService;

    public TemplateFileVisitor(ProjectService projectService, Project project, Path sourceRoot, @Nullable AppPropertiesFacade appProperties) {
        this.projectService = projectService;
        this.project = project;
        this.sourceRoot = sourceRoot;

        // These calls change state on the service's shared builder, so they must happen before the
        // parameters are created.
        this.projectService.templateBuilder.setProject(project);
        this.projectService.templateBuilder.setAppProperties(appProperties);

        this.parameters = this.projectService.templateBuilder.createTemplateParameters();
    }

    @Override
    @SneakyThrows
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs2) {
        super.visitFile(file, attrs2);

        // Takes the path relative to the source root and uses forward slashes; for source root
        // /t/pm/newProject, the file /t/pm/newProject/build.gradle gives "build.gradle". A null
        // source root fails here.
        String sourcePathStr = file.subpath(sourceRoot.getNameCount(), file.getNameCount()).toString().replace("\\", "/");
        String targetPathStr = projectService.templateProcessor.processPath(sourcePathStr, parameters);
        Path targetPath = Paths.get(project.getPath(), targetPathStr);

        // Parent directories of the target are created first, so both processFile and copy write
        // into a folder that exists.
        Files.createDirectories(targetPath.getParent());

        // binary files are copied as is, all others are processed as templates
        boolean process = true;
        for (String binaryExtension : projectService.BINARY_EXTENSIONS) {
            if (file.toString().endsWith(binaryExtension)) {
                process = false;
                break;
            }
        }

        if (process) {
            projectService.logger.debug("Processing {} into {}", file, targetPath);
            projectService.templateProcessor.processFile(file, targetPath, parameters);
        } else {
            projectService.logger.debug("Copying {} into {}", file, targetPath);
            // Whether the target existed is checked before the copy and passed to the VCS service,
            // if one is registered.
            boolean exists = Files.exists(targetPath);
            Files.copy(file, targetPath, StandardCopyOption.REPLACE_EXISTING);
            VcsSupport vcs = projectService.serviceLocator.findService(VcsSupport.class);
            if (vcs != null) {
                vcs.registerFile(targetPath, exists);
            }
        }

        return FileVisitResult.CONTINUE;
    }

    public Path getSourceRoot() {
        return sourceRoot;
    }

    /**
     * Change this before walking another tree, so that relative paths are computed against that
     * tree's root.
     */
    public void setSourceRoot(Path sourceRoot) {
        this.sourceRoot = sourceRoot;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
