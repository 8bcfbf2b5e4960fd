/*
 * Picks the Gradle version for a project. The version in the project's wrapper properties wins;
 * otherwise the platform version of the project's base projects group is mapped through a fixed
 * table of inclusive ranges. The same mapping decides whether the wrapper needs regenerating,
 * which is when the mapped version is newer than the wrapper's. It can also check whether a given
 * Gradle binary distribution has finished downloading into the user's Gradle home.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GradleWorker {

    /**
     * Keeps the leading major.minor plus one more element; for example, "7.1.2.RC1" yields
     * "7.1.2", while "7.2-SNAPSHOT" stays whole.
     */
    private static final Pattern PLATFORM_VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+[\\.-]\\w+)(\\.\\w+)*");
    // platform version ranges (inclusive) and the gradle version used for each
    private static final GradleVersionRange[] GRADLE_VERSION_RANGES = new GradleVersionRange[]{
            new GradleVersionRange("7.2.0", null, "5.4.1"),
            new GradleVersionRange("7.0.0","7.1-SNAPSHOT", "4.10.3"),
            new GradleVersionRange("6.8.0", "6.10-SNAPSHOT", "4.3.1"),
            new GradleVersionRange("6.6.0", "6.7-SNAPSHOT", "3.4.1"),
            new GradleVersionRange("6.4.0", "6.5-SNAPSHOT", "3.1"),
            new GradleVersionRange("6.2.0", "6.3-SNAPSHOT", "2.13"),
            new GradleVersionRange("6.0.0", "6.1-SNAPSHOT", "2.6"),
            new GradleVersionRange(null, "5.999-SNAPSHOT", "1.12")
    };

    /**
     * The lazy group stops before an optional -all or -bin suffix, so ".../gradle-4.10.3-all.zip"
     * yields "4.10.3".
     */
    private final Pattern GRADLE_WRAPPER_VERSION_PATTERN = Pattern.compile("/gradle-([\\s\\S]+?)((-all)|(-bin))?\\.zip");

    private Log log = LogFactory.getLog(getClass());

    public void setGradleVersion(StudioProject project) {
        // try parse gradle version from gradle wrapper properties of CUBA project
        String gradleVersion = parseGradleVersion(project);

        if (gradleVersion == null) {
            gradleVersion = getGradleVersion(project.getBaseProjectsGroup());
        }

        project.setGradleVersion(gradleVersion);
    }

    public boolean isNeedToRunGradleWrapper(StudioProject project) {
        if (project.isNew()) {
            return true;
        }

        // A project whose wrapper version cannot be read is reported as not needing the wrapper.
        String gradleVersion = parseGradleVersion(project);
        if (gradleVersion == null) {
            return false;
        }

        // True only when the mapped version is greater; for example, mapped "5.4.1" against
        // wrapper "4.10.3" compares 5 - 4 = 1.
        int compare = new CubaVersionComparator().compare(getGradleVersion(project.getBaseProjectsGroup()), gradleVersion);
        return compare > 0;
    }

    @Nullable
    private String parseGradleVersion(StudioProject project) {
        if (project.isNew()) {
            return null;
        }

        Path propertiesPath = Paths.get(project.getPath(), "gradle/wrapper/gradle-wrapper.properties");
        if (!Files.exists(propertiesPath)) {
            return null;
        }

        Properties properties = new Properties();

        // A read failure is logged and treated like a missing file, so setGradleVersion falls back
        // to the mapped version.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(propertiesPath.toFile()), "UTF-8")) {
            properties.load(in);

        } catch (IOException e) {
            log.error("Unable load properties from " + propertiesPath.toAbsolutePath(), e);
            return null;
        }

        String distributionUrl = properties.getProperty("distributionUrl");
        if (StringUtils.isBlank(distributionUrl)) {
            return null;
        }
        Matcher matcher = GRADLE_WRAPPER_VERSION_PATTERN.matcher(distributionUrl);
        // Using find rather than matches lets the URL carry any host and path before the file
        // name.
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public boolean isGradleDownloaded(String version) {
        // Only the -bin distribution counts, and it counts as downloaded only when a
        // gradle-<version>-bin.zip.ok marker file exists somewhere under its directory.
        Path antVersionPath = Paths.get(System.getProperty("user.home"), ".gradle", "wrapper", "dists", "gradle-" + version + "-bin");
        if (!Files.exists(antVersionPath) || !Files.isDirectory(antVersionPath)) return false;

        try {
            return fileExists(antVersionPath, "gradle-" + version + "-bin.zip.ok");
        } catch (IOException e) {
            log.error("Error reading directory content: " + antVersionPath, e);
            return false;
        }
    }

    /**
     * Searches dir and all of its subdirectories depth first, matching regular files by exact file
     * name.
     */
    private boolean fileExists(Path dir, String fileName) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path path : stream) {
                if (!Files.isDirectory(path) && path.getFileName().toString().equals(fileName)) {
                    return true;
                }
                if (Files.isDirectory(path) && fileExists(path, fileName)) return true;
            }
        }
        return false;
    }

    public static String getGradleVersion(BaseProjectsGroup baseProjectsGroup) {
        String version = baseProjectsGroup.getVersion();

        Matcher matcher = PLATFORM_VERSION_PATTERN.matcher(version);
        if (matcher.find()) {
            version = matcher.group(1);
        }

        return getGradleVersion(version);
    }

    public static String getGradleVersion(String platformVersion) {
        // Ranges are tried in array order, and the first one whose inclusive bounds contain the
        // version wins; a null bound leaves that side open. The fixed fallback is returned only
        // when no range matches under PlatformVersion.compare.
        for (GradleVersionRange range : GRADLE_VERSION_RANGES) {
            if ((range.fromVersion == null || PlatformVersion.compare(platformVersion, range.fromVersion) >= 0)
                    && (range.toVersion == null || PlatformVersion.compare(platformVersion, range.toVersion) <= 0)) {
                return range.gradleVersion;
            }
        }

        return "4.3.1";
    }

    static class GradleVersionRange {
        String fromVersion;
        String toVersion;
        String gradleVersion;

        GradleVersionRange(String fromVersion, String toVersion, String gradleVersion) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
            this.gradleVersion = gradleVersion;
        }
    }
}
