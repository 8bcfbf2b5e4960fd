/*
 * Resolves the file system locations the studio uses. These are a per-user configuration directory
 * and paths under it, the working directory, and the template and legacy plugin directories, each
 * found through a chain of fallbacks. On Mac OS X the application bundle's Contents/Resources
 * directory is tried first; on other systems, or on any failure, that step yields null.
 * resolveUpdatePath builds version-specific update directories under Studio.confPath.
 */
package com.telsaria.studio.common;

import com.google.common.base.Strings;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourcePathResolver {

    public static final String RESOURCE_DIR_TEMPLATES = "templates";
    public static final String RESOURCE_DIR_PLUGINS = "plugins";
    public static final String RESOURCE_DIR_LIB = "lib";

    /**
     * A non-empty studio.user.home wins. Otherwise the path is ~/.telsaria/studio.
     */
    public static Path resolveConfPath() {
        String studioHome = System.getProperty("studio.user.home");
        Path confPath;
        if (Strings.isNullOrEmpty(studioHome)) {
            confPath = Paths.get(System.getProperty("user.home"), ".telsaria", "studio");
        } else {
            confPath = Paths.get(studioHome);
        }
        return confPath;
    }

    public static Path resolveStatPath() {
        // Only the path is built; the directory is not created.
        return resolveConfPath().resolve("stat");    
    }

    public static Path resolveLibPath() {
        Path libPath = resolveConfPath().resolve("lib");
        if (!Files.exists(libPath)) {
            // On Mac OS X a missing lib directory is not created, and creation failures elsewhere
            // are ignored, so the returned path may not exist.
            if (!System.getProperty("os.name").equals("Mac OS X")) {
                try {
                    Files.createDirectories(libPath);
                } catch (IOException ignore) {
                }
            }
        }
        return libPath;
    }
    
    public static Path resolveWebPath() {
        return Paths.get(System.getProperty("user.dir"));
    }

    public static Path resolveTemplatesPath() {
        Path templatesPath = getMacAppBundleResourcePath();

        if (templatesPath != null) {
            return Paths.get(templatesPath.toString(), "templates").toAbsolutePath();
        }

        // Fallback order: app bundle, then user.dir/modules/backend/templates, then the update
        // directory for the release, then the normalized ../templates. The last one is returned
        // without checking that it exists.
        templatesPath = Paths.get(System.getProperty("user.dir"), "modules", "backend", "templates");
        if (!Files.exists(templatesPath)) {
            // The update path is tried only for a release number containing an x.y.z part, since
            // resolveUpdatePath needs a dot to split on.
            Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+");
            Matcher matcher = pattern.matcher(Studio.getReleaseNumber());
            if (matcher.find()) {
                templatesPath = resolveUpdatePath(Studio.getReleaseNumber(), RESOURCE_DIR_TEMPLATES);
            }
        }
        if (!Files.exists(templatesPath)) {
            templatesPath = Paths.get(System.getProperty("user.dir"), "..", "templates").normalize();
        }

        return templatesPath;
    }
    
    public static Path resolveLegacyPluginsPath() {
        Path templatesPath = getMacAppBundleResourcePath();

        if (templatesPath != null) {
            return Paths.get(templatesPath.toString(), RESOURCE_DIR_PLUGINS).toAbsolutePath();
        }

        templatesPath = Paths.get(System.getProperty("user.dir"), RESOURCE_DIR_PLUGINS);

        if (!Files.exists(templatesPath))
            templatesPath = Paths.get(System.getProperty("user.dir"), "..", RESOURCE_DIR_PLUGINS).normalize();


        return templatesPath;
    }

    private static Path getMacAppBundleResourcePath() {
        if (!System.getProperty("os.name").equals("Mac OS X"))
            return null;

        try {
            // Looked up reflectively, so platforms without this class land in the catch and get
            // null.
            Class clazz = Class.forName("com.apple.eio.FileManager");
            Method method = clazz.getMethod("getPathToApplicationBundle");
            Path path = Paths.get((String) method.invoke(null), "Contents", "Resources");
            return Files.exists(path) ? path : null;
        } catch (Exception ex) {
            return null;
        }
    }

    public static Path resolveUpdatePath(String releaseNumber, String leafPath) {
        // Example: "1.4.7" gives "1.4" and "7", padded to "07", so the result is
        // confPath/update/1.4/07/leafPath; "1.4.12" keeps "12".
        int dotLastPos = releaseNumber.lastIndexOf('.');
        String majorMinorVersion = releaseNumber.substring(0, dotLastPos);
        dotLastPos++;
        String bugFixVersion = releaseNumber.substring(dotLastPos, releaseNumber.length());
        if (bugFixVersion.length() == 1) {
            bugFixVersion = "0" + bugFixVersion;
        }

        return Paths.get(Studio.confPath.toString(), "update", majorMinorVersion, bugFixVersion, leafPath).normalize();
    }

}
