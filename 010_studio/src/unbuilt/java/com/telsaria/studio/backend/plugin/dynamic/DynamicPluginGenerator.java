/*
 * Writes a plugin directory, named by the given info's id, under the plugins directory, using
 * resource trees bundled with the application. generateProject renders the dynamic base templates
 * and copies the static base files; when those modules are requested, it also copies the portal
 * files and renders the desktop files. generateComponentIcons renders the component templates and
 * copies two icon images. Both methods first delete any existing directory of that name, so each
 * run replaces all earlier output. TemplateFileVisitor and CopyFileVisitor map each file to the
 * same relative path under the target, and TemplateFileVisitor also renders the path and content
 * through templateProcessor.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.common.AppDirectories;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPluginGenerator {
    static Logger logger = LoggerFactory.getLogger(DynamicPluginGenerator.class);

    TemplateProcessor templateProcessor;

    public DynamicPluginGenerator(TemplateProcessor templateProcessor) {
        this.templateProcessor = templateProcessor;
    }

    public void generateProject(ProjectCreationInfo projectCreationInfo) {
        Path pluginsDir = AppDirectories.getPluginsDir();

        String projectName = projectCreationInfo.getId();
        Path pluginPath = pluginsDir.resolve(projectName);

        try {
            // Deleting first clears files left by an earlier generation; commons-io does nothing
            // when the directory is absent, and the directory is then recreated empty.
            FileUtils.deleteDirectory(pluginPath.toFile());
            Files.createDirectories(pluginPath);

            /*
             * Base
             */

            Path baseTemplatesDir = AppDirectories.getResourcesDir().resolve("plugin/to_process/dynamic/base");

            // The same bindings render both file paths and file contents, here and for the desktop
            // templates.
            Map<String, Object> bindings = projectCreationInfo.toMap();

            TemplateFileVisitor templateFileVisitor = new TemplateFileVisitor(baseTemplatesDir, pluginPath, bindings);

            Files.walkFileTree(baseTemplatesDir, templateFileVisitor);

            Path baseCopyDir = AppDirectories.getResourcesDir().resolve("plugin/to_copy/base");

            // The copy pass runs after rendering and replaces existing files, so a static file
            // with the same relative path overwrites a rendered one.
            CopyFileVisitor copyFileVisitor = new CopyFileVisitor(baseCopyDir, pluginPath);
            Files.walkFileTree(baseCopyDir, copyFileVisitor);

            /*
             * PortalExtended
             */

            if (projectCreationInfo.getModuleNames().contains("portal")) {
                Path portalExtendedCopyDir = AppDirectories.getResourcesDir().resolve("plugin/to_copy/portalExtended");

                CopyFileVisitor portalExtendedFileVisitor = new CopyFileVisitor(portalExtendedCopyDir, pluginPath);
                Files.walkFileTree(portalExtendedCopyDir, portalExtendedFileVisitor);
            }

            /*
             * DesktopExtended
             */

            if (projectCreationInfo.getModuleNames().contains("desktop")) {
                // Unlike the portal files, the desktop files come from the to_process tree and are
                // rendered with the bindings.
                Path desktopExtendedCopyDir = AppDirectories.getResourcesDir().resolve("plugin/to_process/desktopExtended");

                TemplateFileVisitor desktopExtendedFileVisitor = new TemplateFileVisitor(desktopExtendedCopyDir, pluginPath, bindings);
                Files.walkFileTree(desktopExtendedCopyDir, desktopExtendedFileVisitor);
            }
        } catch (IOException e) {
            // The error is logged and rethrown unchecked; the plugin directory may then hold only
            // part of the output.
            String errMessage = "Error on generating dynamic plugin " + projectName;
            logger.error(errMessage, e);

            throw new RuntimeException(errMessage, e);
        }
    }

    public void generateComponentIcons(UiComponentInfo uiComponentInfo) {
        Path pluginsDir = AppDirectories.getPluginsDir();

        String projectName = uiComponentInfo.getId();
        Path pluginPath = pluginsDir.resolve(projectName);

        try {
            FileUtils.deleteDirectory(pluginPath.toFile());
            Files.createDirectories(pluginPath);

            Path templatesDir = AppDirectories.getResourcesDir().resolve("plugin/to_process/dynamic/component");
            Map<String, Object> bindings = uiComponentInfo.toMap();

            TemplateFileVisitor templateFileVisitor = new TemplateFileVisitor(templatesDir, pluginPath, bindings);
            Files.walkFileTree(templatesDir, templateFileVisitor);

            Path templateIconsDir = AppDirectories.getResourcesDir()
                    .resolve("plugin/to_process/component/src/main/resources/component/icons");
            // These source names contain a literal ${componentClassName} and are resolved as
            // ordinary paths, not rendered, while the targets use the real class name.
            Path paletteIconTemplate = templateIconsDir.resolve("palette/${componentClassName}.png");
            Path hierarchyIconTemplate = templateIconsDir.resolve("hierarchy/${componentClassName}.png");

            Path iconsPaletteResultDir = Files.createDirectories(pluginPath.resolve("icons/palette"));
            Path iconsHierarchyResultDir = Files.createDirectories(pluginPath.resolve("icons/hierarchy"));

            Path paletteIconResult = iconsPaletteResultDir.resolve(uiComponentInfo.getComponentClassName() + ".png");
            Path hierarchyIconResult = iconsHierarchyResultDir.resolve(uiComponentInfo.getComponentClassName() + ".png");

            // Files.copy without REPLACE_EXISTING throws if the target exists; the directory was
            // emptied at the start, so only a file written by the template pass above could be in
            // the way.
            Files.copy(paletteIconTemplate, paletteIconResult);
            Files.copy(hierarchyIconTemplate, hierarchyIconResult);
        } catch (IOException e) {
            String errMessage = "Error on generating dynamic plugin " + projectName;
            logger.error(errMessage, e);

            throw new RuntimeException(errMessage, e);
        }
    }

    /**
     * Renders each source file into the target tree, treating its relative path and, except for
     * binary files, its content as templates.
     */
    class TemplateFileVisitor extends SimpleFileVisitor<Path> {
        private Path sourceRoot;
        private Path targetRoot;
        private Map<String, Object> bindings;
        /**
         * Files ending in these extensions are copied byte for byte; the match is case-sensitive,
         * so a .PNG file would be rendered as text.
         */
        private final List<String> binaryExtensions = Arrays.asList(".jks", ".ico", ".png");

        public TemplateFileVisitor(Path sourceRoot, Path targetRoot, Map bindings) {
            this.bindings = bindings;
            this.targetRoot = targetRoot;
            this.sourceRoot = sourceRoot;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // SimpleFileVisitor's result, which continues the walk, is kept and returned after the
            // file is handled.
            FileVisitResult fileVisitResult = super.visitFile(file, attrs);

            String filePath = file.subpath(sourceRoot.getNameCount(), file.getNameCount()).toString().replace("\\", "/")
                    .replace("#92#", "\\");

            String processedPath = templateProcessor.render(filePath, bindings);

            Path resultFile = targetRoot.resolve(processedPath);

            // walkFileTree does not create directories in the target, so each file's parent is
            // created here; an existing directory is left as is.
            Files.createDirectories(resultFile.getParent());

            boolean processAsTemplate = true;
            for (String binaryExtension : binaryExtensions) {
                if (file.toString().endsWith(binaryExtension)) {
                    processAsTemplate = false;
                    break;
                }

            }

            if (processAsTemplate) {
                logger.debug("Processing {} into {}", file, resultFile);
                templateProcessor.renderFileTo(file, resultFile, bindings);
            } else {
                logger.debug("Copying {} into {}", file, resultFile);
                Files.copy(file, resultFile, StandardCopyOption.REPLACE_EXISTING);
            }

            return fileVisitResult;
        }
    }

    class CopyFileVisitor extends SimpleFileVisitor<Path> {
        private final Path sourceRoot;
        private Path targetRoot;

        CopyFileVisitor(Path sourceRoot, Path targetRoot) {
            this.sourceRoot = sourceRoot;
            this.targetRoot = targetRoot;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            FileVisitResult fileVisitResult = super.visitFile(file, attrs);

            // Uses the same relative-path mapping as TemplateFileVisitor, but without the #92#
            // marker or any rendering.
            String filePath = file.subpath(sourceRoot.getNameCount(), file.getNameCount()).toString().replace("\\", "/");

            Path resultFile = targetRoot.resolve(filePath);

            Files.createDirectories(resultFile.getParent());

            logger.debug("Copying {} into {}", file, resultFile);

            Files.copy(file, resultFile, StandardCopyOption.REPLACE_EXISTING);

            return fileVisitResult;
        }
    }
}
