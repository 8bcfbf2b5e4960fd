/*
 * Lists and removes generated plugins, each a subdirectory of the Studio plugins path named by its
 * plugin id.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.telsaria.studio.common.Studio;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPluginsRepository {
    private static Logger log = LoggerFactory.getLogger(DynamicPluginsRepository.class);

    /**
     * Returns directory names only, and plain files are skipped. A missing plugins directory gives
     * an empty list, and a read error is logged and returns whatever was collected before it.
     */
    public List<String> getPluginsList() {
        List<String> result = new ArrayList<>();
        Path pluginsPath = Studio.getPluginsPath();
        if (!Files.exists(pluginsPath)) return result;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginsPath)) {
            for (Path path : stream) {
                if (!Files.isDirectory(path)) continue;
                result.add(path.getFileName().toString());
            }
        } catch (IOException e) {
            log.error("Error while reading plugins list", e);
        }
        return result;
    }

    public void removePlugin(String pluginName) {
        Path pluginsPath = Studio.getPluginsPath();
        if (!Files.exists(pluginsPath)) {
            throw new RuntimeException("Plugins directory doesn't exist");
        }
        // This is the same containment rule used during generation. A name that normalizes outside
        // the plugins directory or to the directory itself, such as "../x" or ".", throws before
        // anything is deleted.
        Path basePath = pluginsPath.toAbsolutePath().normalize();
        Path pluginPath = basePath.resolve(pluginName).normalize();
        if (!pluginPath.startsWith(basePath) || pluginPath.equals(basePath)) {
            throw new RuntimeException("Invalid plugin name " + pluginName);
        }
        if (!Files.exists(pluginPath)) {
            throw new RuntimeException("Plugin directory " + pluginName + " doesn't exist");
        }
        try {
            FileUtils.deleteDirectory(pluginPath.toFile());
        } catch (IOException e) {
            throw new RuntimeException("Cannot delete plugin", e);
        }

    }
}
