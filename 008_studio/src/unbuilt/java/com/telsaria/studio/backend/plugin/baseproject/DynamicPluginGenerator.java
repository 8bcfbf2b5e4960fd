/*
 * Writes a generated plugin for a base project or for a component into its own folder under the
 * extensions directory. Both entry points wipe and recreate that folder, then walk resource trees:
 * TemplateFileVisitor renders templates with the config's map and CopyFileVisitor copies static
 * files, each relative to its source root. Any IOException is logged and rethrown unchecked, so a
 * partly written folder can remain.
 */
package com.telsaria.studio.backend.plugin.baseproject;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.UrlUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPluginGenerator {

    static Logger log = LoggerFactory.getLogger(DynamicPluginGenerator.class);

    TemplateEngine environment;

    public DynamicPluginGenerator(TemplateEngine environment) {
        this.environment = environment;
    }

    /**
     * The config must carry an id, which names the target folder, and a dbmsType, which toMap
     * needs. Because the folder is deleted first, running again with the same id replaces the
     * earlier output instead of merging with it.
     */
    public void generate(ProjectConfig projectConfig) {

        Path extensionsDir = UrlUtils.getExtensionsDir();
        String projectId = projectConfig.getId();
        Path projectPath = extensionsDir.resolve(projectId);
        try {
            // deleteDirectory does nothing when the folder does not exist yet, so the first run
            // needs no special case.
            FileUtils.deleteDirectory(projectPath.toFile());
            Files.createDirectories(projectPath);

            Path resourceLocation = UrlUtils.getResourcesDir().resolve("plugin/to_process/dynamic/base");

            Map<String, Object> data = projectConfig.toMap();

            Files.walkFileTree(resourceLocation, new TemplateFileVisitor(this, resourceLocation, projectPath, data));

            Path baseLocation = UrlUtils.getResourcesDir().resolve("plugin/to_copy/base");
            Files.walkFileTree(baseLocation, new CopyFileVisitor(this, baseLocation, projectPath));

            // Extra resources depend on module names in the config: portal adds copied files and
            // desktop adds rendered templates, both written into the same target folder.
            if (projectConfig.getModuleNames().contains("portal")) {
                Path portalLocation = UrlUtils.getResourcesDir().resolve("plugin/to_copy/portalExtended");
                Files.walkFileTree(portalLocation, new CopyFileVisitor(this, portalLocation, projectPath));
            }

            if (projectConfig.getModuleNames().contains("desktop")) {
                Path desktopLocation = UrlUtils.getResourcesDir().resolve("plugin/to_process/desktopExtended");
                Files.walkFileTree(desktopLocation, new TemplateFileVisitor(this, desktopLocation, projectPath, data));
            }

        } catch (IOException e) {
            String message = "Error on generating dynamic plugin " + projectId;
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Follows the same wipe, recreate and render sequence as generate, using the component
     * templates, then copies the component's two icons.
     */
    public void generateComponent(ComponentConfig componentConfig) {

        Path extensionsDir = UrlUtils.getExtensionsDir();
        String projectId = componentConfig.getId();
        Path projectPath = extensionsDir.resolve(projectId);
        try {
            FileUtils.deleteDirectory(projectPath.toFile());
            Files.createDirectories(projectPath);

            Path resourceLocation = UrlUtils.getResourcesDir().resolve("plugin/to_process/dynamic/component");

            Files.walkFileTree(resourceLocation, new TemplateFileVisitor(this, resourceLocation, projectPath, componentConfig.toMap()));

            // The source icon file names contain a literal ${componentClassName} and are copied
            // unrendered. The copies take the class name, so a class Foo gets
            // icons/palette/Foo.png and icons/hierarchy/Foo.png.
            Path iconsDir = UrlUtils.getResourcesDir().resolve("plugin/to_process/component/src/main/resources/component/icons");
            Path hierarchyIconPath = iconsDir.resolve("hierarchy/${componentClassName}.png");
            Path paletteIconPath = iconsDir.resolve("palette/${componentClassName}.png");

            Path paletteIconNewDir = projectPath.resolve("icons/palette");
            Path hierarchyIconNewDir = projectPath.resolve("icons/hierarchy");
            Path paletteIconNewPath = paletteIconNewDir.resolve(componentConfig.getComponentClassName() + ".png");
            Path hierarchyIconNewPath = hierarchyIconNewDir.resolve(componentConfig.getComponentClassName() + ".png");

            Files.createDirectories(paletteIconNewDir);
            Files.createDirectories(hierarchyIconNewDir);

            // Files.copy is called without REPLACE_EXISTING, so these targets must not already
            // exist; the folder was recreated empty above.
            Files.copy(paletteIconPath, paletteIconNewPath);
            Files.copy(hierarchyIconPath, hierarchyIconNewPath);
        } catch (IOException e) {
            String message = "Error on generating dynamic plugin " + projectId;
            log.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

}
