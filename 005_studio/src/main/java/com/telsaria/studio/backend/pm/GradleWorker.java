/*
 * Works out which Gradle version a project uses and which one it needs. The current version is
 * read from the wrapper properties file in the project. The required one is looked up from the
 * platform version in an ordered range table. setGradleVersion prefers the current version,
 * isNeedToRunGradleWrapper compares the two, and isGradleDownloaded checks the local wrapper
 * distribution folder for a marker file.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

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
     * Group 1 keeps major.minor plus one more part after a dot or dash and drops the rest, e.g.
     * 6.8.5.RC1 gives 6.8.5 and 7.0-SNAPSHOT stays whole.
     */
    private static final Pattern PLATFORM_VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+[\\.-]\\w+)(\\.\\w+)*");

    // platform version ranges mapped to the Gradle version they require
    private static final GradleVersionRange[] GRADLE_VERSION_RANGES = new GradleVersionRange[]{
            new GradleVersionRange("6.8.0", null, "4.3.1"),
            new GradleVersionRange("6.6.0", "6.7-SNAPSHOT", "3.4.1"),
            new GradleVersionRange("6.4.0", "6.5-SNAPSHOT", "3.1"),
            new GradleVersionRange("6.2.0", "6.3-SNAPSHOT", "2.13"),
            new GradleVersionRange("6.0.0", "6.1-SNAPSHOT", "2.6"),
            new GradleVersionRange(null, "5.999-SNAPSHOT", "1.12")
    };

    /**
     * Group 1 lazily takes the text between /gradle- and an optional -all or -bin before .zip, so
     * a URL ending in /gradle-4.3.1-bin.zip gives 4.3.1.
     */
    private final Pattern GRADLE_WRAPPER_VERSION_PATTERN = Pattern.compile("/gradle-([\\s\\S]+?)((-all)|(-bin))?\\.zip");

    private Log log = LogFactory.getLog(getClass());

    public void setGradleVersion(Project project) {
        String gradleVersion = parseGradleVersion(project);

        if (gradleVersion == null) {
            gradleVersion = getGradleVersion(project.getBaseProjectsGroup());
        }

        project.setGradleVersion(gradleVersion);
    }

    /**
     * A new project always needs the wrapper run, and an existing project whose wrapper version
     * can't be read never does. Otherwise the wrapper runs only when the required version sorts
     * above the current one, e.g. 4.3.1 required over 3.4.1 present.
     */
    public boolean isNeedToRunGradleWrapper(Project project) {
        if (project.isNew()) {
            return true;
        }

        String currWrapperVersion = parseGradleVersion(project);
        if (currWrapperVersion == null) {
            return false;
        }

        int compare = new CubaVersionComparator()
                .compare(getGradleVersion(project.getBaseProjectsGroup()), currWrapperVersion);
        return compare > 0;
    }

    /**
     * Returns null for a new project, a missing or unreadable properties file, a blank
     * distributionUrl, or a URL the pattern doesn't match.
     */
    @Nullable
    private String parseGradleVersion(Project project) {
        if (project.isNew()) {
            return null;
        }

        Path gradlewPropertiesPath = Paths.get(project.getPath(), "gradle/wrapper/gradle-wrapper.properties");
        if (!Files.exists(gradlewPropertiesPath)) {
            return null;
        }

        Properties props = new Properties();
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(gradlewPropertiesPath.toFile()), "UTF-8")) {
            props.load(reader);
        } catch (IOException e) {
            log.error("Unable load properties from " + gradlewPropertiesPath.toAbsolutePath(), e);
            return null;
        }

        String distributionUrl = props.getProperty("distributionUrl");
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
     * Looks under ~/.gradle/wrapper/dists/gradle-<version>-bin and searches it at any depth for
     * gradle-<version>-bin.zip.ok; a read error counts as not downloaded.
     */
    public boolean isGradleDownloaded(String gradleVersion) {
        Path dir = Paths.get(
                System.getProperty("user.home"),
                ".gradle", "wrapper", "dists",
                "gradle-" + gradleVersion + "-bin");
        if (Files.exists(dir) && Files.isDirectory(dir)) {
            try {
                return fileExists(dir, "gradle-" + gradleVersion + "-bin.zip.ok");
            } catch (IOException e) {
                log.error("Error reading directory content: " + dir, e);
                return false;
            }
        }
        return false;
    }

    /**
     * A depth-first search that matches only non-directory entries by file name and descends into
     * every directory.
     */
    private boolean fileExists(Path dir, String fileName) throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path path : ds) {
                if (!Files.isDirectory(path) && path.getFileName().toString().equals(fileName)) {
                    return true;
                } else if (Files.isDirectory(path) && fileExists(path, fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ranges are tried in table order, with null bounds left open, and the first range whose
     * bounds both hold supplies the Gradle version; a platform version that fits none gets 4.3.1.
     */
    public static String getGradleVersion(BaseProjectsGroup baseProjectsGroup) {
        String platformVersion = baseProjectsGroup.getPlatformVersion();
        Matcher matcher = PLATFORM_VERSION_PATTERN.matcher(platformVersion);
        if (matcher.find()) {
            platformVersion = matcher.group(1);
        }

        for (GradleVersionRange range : GRADLE_VERSION_RANGES) {
            if ((range.fromVersion == null || BaseProjectVersions.compare(platformVersion, range.fromVersion) >= 0)
                    && (range.toVersion == null || BaseProjectVersions.compare(platformVersion, range.toVersion) <= 0)) {
                return range.gradleVersion;
            }
        }

        return "4.3.1";
    }

    private static class GradleVersionRange {
        private String fromVersion;
        private String toVersion;
        private String gradleVersion;

        GradleVersionRange(String fromVersion, String toVersion, String gradleVersion) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
            this.gradleVersion = gradleVersion;
        }
    }
}
