/*
 * Generates a plugin directory under the Studio plugins path from template trees. Both public
 * methods check the target directory, delete and recreate it, then walk a template tree with
 * ProcessingVisitor. That visitor renders each file's relative path and content through the
 * template engine with the info's map. Base-project plugins also get static files copied by
 * CopyVisitor, plus optional portal and desktop trees. Component plugins get two icons copied
 * under the component class name. An I/O failure is logged and rethrown unchecked, leaving
 * whatever was already written.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.Studio;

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
    private static Logger log = LoggerFactory.getLogger(DynamicPluginGenerator.class);

    private TemplateEngine templateEngine;

    public DynamicPluginGenerator(TemplateEngine templateEngine) {
        this.templateEngine = templateEngine;
    }

    public void generateBaseProjectDynamicPlugin(BaseProjectGroupInfo info) {
        Path pluginsPath = Studio.getPluginsPath();
        String pluginId = info.getId();
        Path pluginDirectoryPath = resolvePluginDirectory(pluginsPath, pluginId);
        try {
            // Deleting first means nothing from an earlier generation survives. The later
            // REPLACE_EXISTING copies then only overwrite files written by this run.
            FileUtils.deleteDirectory(pluginDirectoryPath.toFile());
            Files.createDirectories(pluginDirectoryPath);

            Path templatesRootPath = Studio.getTemplatesPath().resolve("plugin/to_process/dynamic/base");

            Map<String, Object> bindingMap = info.asMap();
            java.nio.file.Files.walkFileTree(templatesRootPath, new ProcessingVisitor(templatesRootPath, pluginDirectoryPath, bindingMap));

            Path baseProjectToCopyPath = Studio.getTemplatesPath().resolve("plugin/to_copy/base");
            // The copy walk runs after the rendered tree, so a static file with the same relative
            // path replaces the rendered one. The desktop tree, processed last, can overwrite
            // both.
            java.nio.file.Files.walkFileTree(baseProjectToCopyPath, new CopyVisitor(baseProjectToCopyPath, pluginDirectoryPath));
            if (info.getModuleNames().contains("portal")) {
                Path portalExtendedTemplatesPath = Studio.getTemplatesPath().resolve("plugin/to_copy/portalExtended");
                Files.walkFileTree(portalExtendedTemplatesPath, new CopyVisitor(portalExtendedTemplatesPath, pluginDirectoryPath));
            }
            if (info.getModuleNames().contains("desktop")) {
                Path desktopExtendedTemplatesPath = Studio.getTemplatesPath().resolve("plugin/to_process/desktopExtended");
                Files.walkFileTree(desktopExtendedTemplatesPath, new ProcessingVisitor(desktopExtendedTemplatesPath, pluginDirectoryPath, bindingMap));
            }

        } catch (IOException e) {
            String msg = "Error on generating dynamic plugin " + pluginId;
            log.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    public void generateUiComponentDynamicPlugin(UiComponentInfo info) {
        Path pluginsPath = Studio.getPluginsPath();
        String pluginId = info.getId();
        Path pluginDirectoryPath = resolvePluginDirectory(pluginsPath, pluginId);
        try {
            FileUtils.deleteDirectory(pluginDirectoryPath.toFile());
            Files.createDirectories(pluginDirectoryPath);

            Path templatesRootPath = Studio.getTemplatesPath().resolve("plugin/to_process/dynamic/component");
            java.nio.file.Files.walkFileTree(templatesRootPath, new ProcessingVisitor(templatesRootPath, pluginDirectoryPath, info.asMap()));

            // The source icons are stored under the literal name ${componentClassName}.png and
            // copied under the real class name. For class Gauge, they land at
            // icons/palette/Gauge.png and icons/hierarchy/Gauge.png. These copies have no
            // REPLACE_EXISTING, so they throw if the rendered tree already created either target.
            Path iconsPath = Studio.getTemplatesPath().resolve("plugin/to_process/component/src/main/resources/component/icons");
            Path hierarchyIconPath = iconsPath.resolve("hierarchy/${componentClassName}.png");
            Path paletteIconPath = iconsPath.resolve("palette/${componentClassName}.png");

            Path paletteDir = Files.createDirectories(pluginDirectoryPath.resolve("icons/palette"));
            Path hierarchyDir = Files.createDirectories(pluginDirectoryPath.resolve("icons/hierarchy"));

            Path paletteIconTargetPath = paletteDir.resolve(info.getComponentClassName() + ".png");
            Path hierarchyIconTargetPath = hierarchyDir.resolve(info.getComponentClassName() + ".png");

            Files.copy(paletteIconPath, paletteIconTargetPath);
            Files.copy(hierarchyIconPath, hierarchyIconTargetPath);
        } catch (IOException e) {
            String msg = "Error on generating dynamic plugin " + pluginId;
            log.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Rejects ids that normalize outside the plugins directory or onto it. With plugins at
     * /p/plugins, "../other" becomes /p/other and "." becomes /p/plugins, and both throw. The
     * deleteDirectory that follows therefore only reaches a subdirectory.
     */
    private static Path resolvePluginDirectory(Path pluginsPath, String pluginId) {
        Path basePath = pluginsPath.toAbsolutePath().normalize();
        Path pluginDirectoryPath = basePath.resolve(pluginId).normalize();
        if (!pluginDirectoryPath.startsWith(basePath) || pluginDirectoryPath.equals(basePath)) {
            throw new RuntimeException("Invalid plugin id " + pluginId);
        }
        return pluginDirectoryPath;
    }

    /**
     * Renders each visited file into the destination tree. Parent directories are created only for
     * files, so empty template directories are not reproduced.
     */
    private class ProcessingVisitor extends SimpleFileVisitor<Path> {
        // files with these extensions are copied as is instead of being processed
        private final List<String> excludeFromProcessing = Arrays.asList(".jks", ".ico", ".png");

        private Path templatesRootPath;
        private Path dstRootPath;
        private Map<String, Object> binding;

        public ProcessingVisitor(Path templatesRootPath, Path dstRootPath, Map<String, Object> binding) {
            this.binding = binding;
            this.dstRootPath = dstRootPath;
            this.templatesRootPath = templatesRootPath;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            super.visitFile(file, attrs);

            Path diff = file.subpath(templatesRootPath.getNameCount(), file.getNameCount());
            String safeDiff = diff.toString().replace("\\", "/"); //for unix paths in templates

            // After separators are normalized, the #92# marker becomes a backslash. The whole
            // relative path is then rendered, so placeholders in file and directory names are
            // replaced by binding values before the destination is resolved.
            safeDiff = safeDiff.replace("#92#", "\\"); //for windows paths in templates workaround

            String processedDiff = templateEngine.processString(safeDiff, binding);
            Path dstFilePath = dstRootPath.resolve(processedDiff);

            java.nio.file.Files.createDirectories(dstFilePath.getParent());

            // Matching is by suffix of the full path string. Files with the listed extensions are
            // copied byte for byte instead of being rendered.
            boolean process = true;
            for (String ext: excludeFromProcessing) {
                if (file.toString().endsWith(ext)) {
                    process = false;
                    break;
                }
            }

            if (process) {
                log.debug("Processing {} into {}", file, dstFilePath);
                templateEngine.processFile(file, dstFilePath, binding);
            } else {
                log.debug("Copying {} into {}", file, dstFilePath);
                java.nio.file.Files.copy(file, dstFilePath, StandardCopyOption.REPLACE_EXISTING);
            }

            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Copies a tree unchanged: names are not rendered and contents are not processed, and only
     * path separators are normalized. Existing targets are replaced.
     */
    private class CopyVisitor extends SimpleFileVisitor<Path> {

        private final Path templatesRootPath;
        private Path dstRootPath;

        private CopyVisitor(Path templatesRootPath, Path dstRootPath) {
            this.templatesRootPath = templatesRootPath;
            this.dstRootPath = dstRootPath;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            super.visitFile(file, attrs);

            Path diff = file.subpath(templatesRootPath.getNameCount(), file.getNameCount());
            String safeDiff = diff.toString().replace("\\", "/"); //for unix paths in templates

            Path dstFile = dstRootPath.resolve(safeDiff);

            java.nio.file.Files.createDirectories(dstFile.getParent());

            log.debug("Copying {} into {}", file, dstFile);
            java.nio.file.Files.copy(file, dstFile, StandardCopyOption.REPLACE_EXISTING);

            return FileVisitResult.CONTINUE;
        }
    }
}
