package com.telsaria.studio.backend.util;

import com.google.common.base.Strings;
import com.intellij.openapi.application.PathManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves the folders the plug-in works with. The plug-in's own folder is the one that holds the
 * lib folder with the plug-in's jar (plugins/cuba-studio); its data lives under the IDE's config
 * and system folders, in a cuba-studio folder of each.
 */
public class ResourcePathResolver {

    public static final String RESOURCE_DIR_TEMPLATES = "templates";
    public static final String RESOURCE_DIR_LIB = "lib";

    private static final String PLUGIN_DIR = "cuba-studio";

    /**
     * The configuration folder of the standalone Studio 6: a non-empty studio.user.home wins,
     * otherwise ~/.telsaria/studio.
     */
    public static Path resolveVersionSixConfPath() {
        String studioHome = System.getProperty("studio.user.home");
        if (Strings.isNullOrEmpty(studioHome)) {
            return Paths.get(System.getProperty("user.home"), ".telsaria", "studio");
        }
        return Paths.get(studioHome);
    }

    /**
     * The templates shipped in the plug-in's folder; when the plug-in runs from a build of the
     * sources, the tree's modules/backend/templates.
     */
    public static Path resolveTemplatesPath() {
        Path pluginPath = resolvePluginPath();
        if (pluginPath != null) {
            Path templatesPath = pluginPath.resolve(RESOURCE_DIR_TEMPLATES);
            if (Files.exists(templatesPath)) {
                return templatesPath;
            }
        }
        return Paths.get(System.getProperty("user.dir"), "modules", "backend", RESOURCE_DIR_TEMPLATES);
    }

    /**
     * The plug-in's own data in the IDE's config folder.
     */
    public static Path resolveAppDataPath() {
        return Paths.get(PathManager.getConfigPath(), PLUGIN_DIR);
    }

    /**
     * The plug-in's lib folder, where the proprietary JDBC drivers are put beside the plug-in's
     * jars. When the plug-in does not run from a jar, the lib folder of the working directory.
     */
    public static String resolveLibPath() {
        Path pluginPath = resolvePluginPath();
        Path libPath = pluginPath != null
                ? pluginPath.resolve(RESOURCE_DIR_LIB)
                : Paths.get(System.getProperty("user.dir"), RESOURCE_DIR_LIB);
        return libPath.toString();
    }

    /**
     * The usage statistics, kept in the IDE's system folder.
     */
    public static Path resolveStatPath() {
        return Paths.get(PathManager.getSystemPath(), PLUGIN_DIR, "stat");
    }

    /**
     * Null when the plug-in's classes are not loaded from a jar in a lib folder.
     */
    private static Path resolvePluginPath() {
        String jarPath = PathManager.getJarPathForClass(ResourcePathResolver.class);
        if (jarPath == null || !jarPath.endsWith(".jar")) {
            return null;
        }
        Path libDir = Paths.get(jarPath).getParent();
        if (libDir == null || !RESOURCE_DIR_LIB.equals(String.valueOf(libDir.getFileName()))) {
            return null;
        }
        return libDir.getParent();
    }
}
