/*
 * Works out which Gradle version a project should use and whether its Gradle wrapper needs
 * regenerating. The version is read from the distributionUrl in the project's
 * gradle/wrapper/gradle-wrapper.properties; when that fails it falls back to a static table that
 * maps platform version ranges to Gradle versions. isNeedToRunGradleWrapper compares those two
 * sources, and isGradleDownloaded looks for a completion marker in the user's local wrapper
 * distribution cache.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.util.PlatformVersion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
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
    private static final Pattern PLATFORM_VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+[\\.-]\\w+)(\\.\\w+)*");
    /**
     * Scanned top to bottom and the first range containing the version wins, so order matters
     * where ranges could overlap; bounds are inclusive as PlatformVersion.compare orders them, and
     * a null bound is open on that side.
     */
    private static final GradleVersionRange[] GRADLE_VERSION_RANGES = {
            new GradleVersionRange("7.0.0", null, "4.10.3"),
            new GradleVersionRange("6.8.0", "6.10-SNAPSHOT", "4.3.1"),
            new GradleVersionRange("6.6.0", "6.7-SNAPSHOT", "3.4.1"),
            new GradleVersionRange("6.4.0", "6.5-SNAPSHOT", "3.1"),
            new GradleVersionRange("6.2.0", "6.3-SNAPSHOT", "2.13"),
            new GradleVersionRange("6.0.0", "6.1-SNAPSHOT", "2.6"),
            new GradleVersionRange(null, "5.999-SNAPSHOT", "1.12")
    };

    /**
     * The lazy group takes the shortest text between "/gradle-" and an optional -all or -bin
     * suffix before ".zip", e.g. ".../gradle-4.3.1-bin.zip" yields "4.3.1".
     */
    private final Pattern GRADLE_WRAPPER_VERSION_PATTERN = Pattern.compile("/gradle-([\\s\\S]+?)((-all)|(-bin))?\\.zip");

    private Log log = LogFactory.getLog(getClass());

    /**
     * The wrapper file's version takes priority; the table lookup from the projects group's
     * platform version is used only when nothing could be parsed.
     */
    public void setGradleVersion(StudioProject project) {
        String gradleVersion = parseGradleVersion(project);
        if (gradleVersion == null) {
            gradleVersion = GradleWorker.getGradleVersion(project.getBaseProjectsGroup());
        }
        project.setGradleVersion(gradleVersion);
    }

    /**
     * New projects always need the wrapper run. If the current wrapper version cannot be read, the
     * answer is false rather than true. Otherwise the wrapper is regenerated only when
     * CubaVersionComparator ranks the table version above the wrapper's version.
     */
    public boolean isNeedToRunGradleWrapper(StudioProject studioProject) {
        if (studioProject.isNew()) {
            return true;
        }
        String gradleVersionInWrapper = parseGradleVersion(studioProject);
        if (gradleVersionInWrapper == null) {
            return false;
        }
        String gradleVersion = getGradleVersion(studioProject.getBaseProjectsGroup());
        CubaVersionComparator comparator = new CubaVersionComparator();
        return comparator.compare(gradleVersion, gradleVersionInWrapper) > 0;
    }

    /**
     * Returns null for a new project, a missing properties file, a read error (logged), a blank
     * distributionUrl or a URL the pattern does not match.
     */
    @Nullable
    private String parseGradleVersion(StudioProject project) {
        if (project.isNew()) {
            return null;
        }
        Path wrapperPropertiesPath = Paths.get(project.getPath(), "gradle", "wrapper", "gradle-wrapper.properties");
        if (!Files.exists(wrapperPropertiesPath)) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(wrapperPropertiesPath.toFile()), "UTF-8")) {
            properties.load(reader);
        } catch (IOException e) {
            log.error("Unable load properties from " + wrapperPropertiesPath.toAbsolutePath(), e);
            return null;
        }
        String distributionUrl = properties.getProperty("distributionUrl");
        if (StringUtils.isBlank(distributionUrl)) {
            return null;
        }
        Matcher matcher = GRADLE_WRAPPER_VERSION_PATTERN.matcher(distributionUrl);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Looks only at the -bin distribution directory under ~/.gradle/wrapper/dists. The version
     * counts as downloaded when a "gradle-<version>-bin.zip.ok" file exists anywhere beneath it; a
     * missing directory or an unreadable one gives false.
     */
    public boolean isGradleDownloaded(String gradleVersion) {
        Path gradleDirPath = Paths.get(System.getProperty("user.home"), ".gradle", "wrapper", "dists", "gradle-"
                + gradleVersion + "-bin");
        if (Files.exists(gradleDirPath) && Files.isDirectory(gradleDirPath)) {
            try {
                return fileExists(gradleDirPath, "gradle-" + gradleVersion + "-bin.zip.ok");
            } catch (IOException e) {
                log.error("Error reading directory content: " + gradleDirPath, e);
                return false;
            }
        }
        return false;
    }

    /**
     * Depth-first recursive search that stops at the first regular file whose name equals fileName
     * exactly; each directory stream is closed by try-with-resources before returning.
     */
    private boolean fileExists(Path dir, String fileName) throws IOException {
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir)) {
            for (Path path : paths) {
                if (!Files.isDirectory(path) && path.getFileName().toString().equals(fileName)) {
                    return true;
                } else if (Files.isDirectory(path)) {
                    if (fileExists(path, fileName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Trims the platform version with PLATFORM_VERSION_PATTERN before the table lookup; if the
     * pattern does not match, the raw version string is looked up unchanged.
     */
    public static String getGradleVersion(BaseProjectsGroup projectsGroup) {
        String platformVersion = projectsGroup.getVersion();
        Matcher matcher = PLATFORM_VERSION_PATTERN.matcher(platformVersion);
        if (matcher.find()) {
            platformVersion = matcher.group(1);
        }
        return getGradleVersion(platformVersion);
    }

    public static String getGradleVersion(String platformVersion) {
        for (GradleVersionRange versionRange : GRADLE_VERSION_RANGES) {
            if ((versionRange.fromVersion == null || PlatformVersion.compare(platformVersion, versionRange.fromVersion) >= 0)
                    && (versionRange.toVersion == null || PlatformVersion.compare(platformVersion, versionRange.toVersion) <= 0)) {
                return versionRange.gradleVersion;
            }
        }
        // Reached only when the version falls outside every table range, for example in a gap
        // between two ranges.
        return "4.3.1";
    }

    /**
     * Platform version range (bounds inclusive, null means open) mapped to a Gradle version.
     */
    private static class GradleVersionRange {
        private final String fromVersion;
        private final String toVersion;
        private final String gradleVersion;

        GradleVersionRange(String fromVersion, String toVersion, String gradleVersion) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
            this.gradleVersion = gradleVersion;
        }
    }
}
