/*
 * Determines which Gradle version a project's wrapper uses and which one its platform version
 * requires. The wrapper version is parsed from distributionUrl in
 * gradle/wrapper/gradle-wrapper.properties under the project path; the required version comes from
 * the first knownGradleVersions entry whose bounds contain the platform version.
 * updateGradleVersion stores the wrapper version on the project, or the required one when none can
 * be read, and needsGradleUpdate reports whether the required version is newer.
 * isGradleDistributionCached looks for a download marker in the user's Gradle wrapper cache.
 */
package com.telsaria.studio.backend.project;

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

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

public class GradleVersionManager {

    private static final Pattern platformVersionPattern = Pattern.compile("(\\d+\\.\\d+[\\.-]\\w+)(\\.\\w+)*");

    /**
     * Entries are checked top to bottom and the first whose bounds contain the platform version
     * wins, so their order matters; a null bound is open.
     */
    private static final GradleVersionEntry[] knownGradleVersions = new GradleVersionEntry[] {
            new GradleVersionEntry("6.8.0", null, "4.3.1"),
            new GradleVersionEntry("6.6.0", "6.7-SNAPSHOT", "3.4.1"),
            new GradleVersionEntry("6.4.0", "6.5-SNAPSHOT", "3.1"),
            new GradleVersionEntry("6.2.0", "6.3-SNAPSHOT", "2.13"),
            new GradleVersionEntry("6.0.0", "6.1-SNAPSHOT", "2.6"),
            new GradleVersionEntry(null, "5.999-SNAPSHOT", "1.12")
    };

    /**
     * Group 1 is the text between /gradle- and an optional -bin before .zip, so a URL ending in
     * /gradle-4.3.1-bin.zip yields 4.3.1.
     */
    private final Pattern distributionPattern = Pattern.compile("/gradle-([\\s\\S]+?)(-bin)?\\.zip");
    private Log log = LogFactory.getLog(getClass());

    public void updateGradleVersion(Project project) {
        String v = readGradleVersion(project);
        if (v == null) { //unknown version of gradle
            v = getRequiredGradleVersion(project.getBaseProjectsGroup());
        }
        project.setGradleVersion(v);
    }

    public boolean needsGradleUpdate(Project project) {
        // A new project always needs an update; an unreadable wrapper version never triggers one.
        if (project.isNew()) {
            return true;
        }
        String v = readGradleVersion(project);
        if (v == null) { //unknown version of gradle - ignore
            return false;
        }
        // True only when the required version is newer, for example required 4.3.1 against 3.4.1
        // gives 4 - 3 = 1.
        return new VersionComparator().compareSegments(
                getRequiredGradleVersion(project.getBaseProjectsGroup()), v) > 0;
    }

    @Nullable
    private String readGradleVersion(Project project) {
        // Null for a new project, a missing file, a load failure, a blank distributionUrl or a URL
        // that does not match; callers treat null as unknown.
        if (project.isNew()) {
            return null;
        }

        Path p = Paths.get(project.getPath(), "gradle/wrapper/gradle-wrapper.properties");
        if (!Files.exists(p)) {
            return null;
        }

        Properties props = new Properties();
        try (InputStreamReader stream = new InputStreamReader(new FileInputStream(p.toFile()), "UTF-8")) {
            props.load(stream);
        } catch (IOException e) {
            log.error("Unable load properties from " + p.toAbsolutePath(), e);
            return null;
        }

        String distrUrl = props.getProperty("distributionUrl");
        if (StringUtils.isBlank(distrUrl)) {
            return null;
        }

        Matcher matcher = distributionPattern.matcher(distrUrl);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    public boolean isGradleDistributionCached(String version) {
        Path p = Paths.get(System.getProperty("user.home"), ".gradle", "wrapper", "dists",
                                "gradle-" + version + "-bin");
        if (!Files.exists(p) || !Files.isDirectory(p)) {
            return false;
        }
        try {
            // The marker may sit at any depth below the distribution folder, so the search
            // recurses into subdirectories.
            return containsMarkerFile(p, "gradle-" + version + "-bin.zip.ok");
        } catch (IOException e) {
            log.error("Error reading directory content: " + p, e);
        }
        return false;
    }

    private boolean containsMarkerFile(Path p, String fileName) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(p)) {
            for (Path f : stream) {
                if (!Files.isDirectory(f) && f.getFileName().toString().equals(fileName)) {
                    return true;
                } else if (Files.isDirectory(f) && containsMarkerFile(f, fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getRequiredGradleVersion(BaseProjectsGroup group) {
        // Returned only when no table entry matches.
        String requiredGradleVersion = "4.3.1";
        String platformVersion = group.getPlatformVersion();
        // If the pattern does not match, the full platform version is compared as it is.
        Matcher matcher = platformVersionPattern.matcher(platformVersion);
        if (matcher.find()) {
            platformVersion = matcher.group(1);
        }

        for (GradleVersionEntry e : knownGradleVersions) {
            if ((e.minVersion == null || VersionUtils.compareVersions(platformVersion, e.minVersion) >= 0) &&
                    (e.maxVersion == null || VersionUtils.compareVersions(platformVersion, e.maxVersion) <= 0)) {
                return e.gradleVersion;
            }
        }

        return requiredGradleVersion;
    }
}
