/*
 * Locates a plugin's localization root: inside the plugin jar read as a zip file system, or, when
 * the plugin reports no jar path, under src/main/resources/localization in the working directory.
 * Subclasses name the plugin; the file system is cached in fields and getRootPath is synchronized,
 * so concurrent callers share one open instance and never open it twice.
 */
package com.telsaria.studio.backend.plugin.ep;

import com.telsaria.studio.backend.plugin.Plugin;
import com.telsaria.studio.backend.plugin.PluginsRepository;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultPluginLocalization implements PluginLocalization {
    private static Logger log = LoggerFactory.getLogger(DefaultPluginLocalization.class);
    private PluginsRepository pluginsRepository;
    /**
     * Kept open because the path returned by getRootPath belongs to it and stops working once it
     * is closed.
     */
    private FileSystem pluginFileSystem;
    private Path pluginFileSystemJarPath;

    public DefaultPluginLocalization(PluginsRepository pluginsRepository) {
        this.pluginsRepository = pluginsRepository;
    }

    @Override
    public synchronized Path getRootPath() {
        Path rootPath = null;

        Path pluginJarPath = getPluginJarPath();
        if (pluginJarPath != null) {
            try {
                // The jar path is opened as a zip file system once and then reused, with no directory check.
                if (pluginFileSystem == null || !pluginFileSystem.isOpen()
                        || !pluginJarPath.equals(pluginFileSystemJarPath)) {
                    pluginFileSystem = FileSystems.newFileSystem(pluginJarPath, (ClassLoader) null);
                    pluginFileSystemJarPath = pluginJarPath;
                }
                rootPath = pluginFileSystem.getPath("/localization");
            } catch (IOException e) {
                log.error("Error when calculating localization root path", e);
            }
        } else {
            rootPath = Paths.get(System.getProperty("user.dir"), "src", "main", "resources", "localization");
        }

        return rootPath;
    }

    /**
     * Looks the plugin up again on every call, so a changed jar path is noticed and leads to a new
     * file system.
     */
    private Path getPluginJarPath() {
        String pluginId = getPluginId();
        Plugin plugin = pluginsRepository.getPlugin(pluginId);
        if (plugin == null) {
            throw new RuntimeException("Plugin with id " + pluginId + " not found");
        } else {
            return plugin.getJarPath();
        }
    }

    protected abstract String getPluginId();
}
