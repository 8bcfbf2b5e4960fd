/*
 * Finds where a plugin's localization files live. getRootPath looks up the plugin descriptor by
 * the id a subclass supplies, opens the plugin's path as a file system and returns its
 * /localization folder. That file system is kept in fields and reused until it closes or the
 * plugin path changes. With no plugin path it falls back to src/main/resources/localization under
 * the working directory.
 */
package com.telsaria.studio.backend.plugin.ep;

import com.telsaria.studio.backend.plugin.PluginDescriptor;
import com.telsaria.studio.backend.plugin.PluginLoader;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPluginLocalization implements PluginLocalization {
    private static Logger logger = LoggerFactory.getLogger(AbstractPluginLocalization.class);

    private PluginLoader pluginLoader;

    /**
     * The cached file system and the path it was opened from are read and replaced only inside the
     * synchronized block, so concurrent callers always see a matching pair.
     */
    private FileSystem pluginFileSystem;

    private Path pluginFileSystemSource;

    public AbstractPluginLocalization(PluginLoader pluginLoader) {
        this.pluginLoader = pluginLoader;
    }

    @Override
    public Path getRootPath() {
        Path root = null;
        Path pluginRoot = getPluginRoot();
        if (pluginRoot != null) {
            try {
                synchronized (this) {
                    if (pluginFileSystem == null || !pluginFileSystem.isOpen()
                            || !pluginRoot.equals(pluginFileSystemSource)) {
                        pluginFileSystem = FileSystems.newFileSystem(pluginRoot, (ClassLoader) null);
                        pluginFileSystemSource = pluginRoot;
                    }
                    root = pluginFileSystem.getPath("/localization");
                }
            } catch (IOException e) {
                // If the file system cannot be opened, the error is logged and null is returned,
                // so callers must cope with a missing root.
                logger.error("Error when calculating localization root path", e);
            }
        } else {
            root = Paths.get(System.getProperty("user.dir"), "src", "main", "resources", "localization");
        }
        return root;
    }

    private Path getPluginRoot() {
        String pluginId = getPluginId();
        PluginDescriptor plugin = pluginLoader.getPlugin(pluginId);
        if (plugin == null) {
            // An unknown plugin id fails here instead of using the working-directory fallback,
            // which is only reached when the descriptor's path is null.
            throw new RuntimeException("Plugin with id " + pluginId + " not found");
        }
        return plugin.getPath();
    }

    protected abstract String getPluginId();
}
