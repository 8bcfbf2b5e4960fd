package com.telsaria.studio.backend.util;

import com.intellij.openapi.application.PathManager;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves the plug-in's resource and data folders, once, for Studio. The per-user folders of the
 * standalone (version six) studio are shared with the web studio's resolver; the plug-in's own
 * data goes to the host IDE's configuration folder.
 */
public class ResourcePathResolver {

    /**
     * The standalone studio's configuration folder: studio.user.home, or ~/.telsaria/studio.
     */
    public static Path resolveVersionSixConfPath() {
        return com.telsaria.studio.common.ResourcePathResolver.resolveConfPath();
    }

    public static Path resolveTemplatesPath() {
        return com.telsaria.studio.common.ResourcePathResolver.resolveTemplatesPath();
    }

    /**
     * The host IDE's configuration folder.
     */
    public static Path resolveAppDataPath() {
        return Paths.get(PathManager.getConfigPath());
    }

    /**
     * The folder of the downloaded JDBC drivers, under the configuration folder.
     */
    public static String resolveLibPath() {
        return com.telsaria.studio.common.ResourcePathResolver.resolveLibPath().toString();
    }

    public static Path resolveStatPath() {
        return com.telsaria.studio.common.ResourcePathResolver.resolveStatPath();
    }
}
