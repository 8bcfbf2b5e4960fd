/*
 * Lists and deletes plugin directories under the plugins directory: listPlugins returns the names
 * of its direct subdirectories, and deletePlugin removes one of them recursively.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.telsaria.studio.common.AppDirectories;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPluginManager {
    private static Logger logger = LoggerFactory.getLogger(DynamicPluginManager.class);

    public List<String> listPlugins() {
        List<String> plugins = new ArrayList<>();

        Path pluginsDir = AppDirectories.getPluginsDir();

        // A missing plugins directory yields an empty list rather than an error.
        if (!Files.exists(pluginsDir)) {
            return plugins;
        }

        try (DirectoryStream<Path> paths = Files.newDirectoryStream(pluginsDir)) {
            for (Path path : paths) {
                if (Files.isDirectory(path)) {
                    plugins.add(path.getFileName().toString());
                }
            }
        } catch (IOException e) {
            // A read error is logged, and the names collected so far are still returned.
            logger.error("Error while reading plugins list", e);
        }

        return plugins;
    }

    public void deletePlugin(String pluginName) {
        Path pluginsDir = AppDirectories.getPluginsDir();

        // A missing plugins or plugin directory, or a failed delete, is reported as an unchecked
        // RuntimeException.
        if (!Files.exists(pluginsDir)) {
            throw new RuntimeException("Plugins directory doesn't exist");
        }

        Path pluginDir = pluginsDir.resolve(pluginName);

        if (!Files.exists(pluginDir)) {
            throw new RuntimeException("Plugin directory " + pluginName + " doesn't exist");
        }

        try {
            FileUtils.deleteDirectory(pluginDir.toFile());
        } catch (IOException e) {
            throw new RuntimeException("Cannot delete plugin", e);
        }
    }
}
