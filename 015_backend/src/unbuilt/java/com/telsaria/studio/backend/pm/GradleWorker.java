/*
 * Decides which Gradle wrapper version a project uses and whether the wrapper needs to be run. A
 * version already recorded in the project's gradle-wrapper.properties takes priority. Otherwise
 * the base projects group version is shortened by a pattern and looked up in an ordered table of
 * platform-version ranges. isGradleDownloaded separately checks the user's local wrapper cache for
 * a completed download of a given version.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProjectsGroup;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static com.telsaria.studio.backend.util.PlatformVersion.compare;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.isDirectory;
import static java.nio.file.Files.newDirectoryStream;
import static java.util.Objects.isNull;
import static org.apache.commons.lang.StringUtils.isBlank;

public class GradleWorker {

    private static final Pattern PLATFORM_VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+[\\.-]\\w+)(\\.\\w+)*");

    /**
     * Ranges are checked top to bottom, and the first range containing the version wins. A null
     * bound is open, so the last entry covers everything up to 5.999-SNAPSHOT and the first covers
     * everything from 7.2.0 upward.
     */
    private static final GradleVersionRange[] GRADLE_VERSION_RANGES = {
            new GradleVersionRange("7.2.0", null , "5.6.4"),
            new GradleVersionRange("7.0.0", "7.1-SNAPSHOT" , "4.10.3"),
            new GradleVersionRange("6.8.0", "6.10-SNAPSHOT" , "4.10.3"),
            new GradleVersionRange("6.6.0", "6.7-SNAPSHOT" , "3.4.1"),
            new GradleVersionRange("6.4.0", "6.5-SNAPSHOT" , "3.1"),
            new GradleVersionRange("6.2.0", "6.3-SNAPSHOT" , "2.13"),
            new GradleVersionRange("6.0.0", "6.1-SNAPSHOT" , "2.6"),
            new GradleVersionRange(null, "5.999-SNAPSHOT" , "1.12")
    };

    /**
     * Lazily captures the text between /gradle- and an optional -all or -bin suffix before .zip,
     * so .../gradle-5.6.4-bin.zip yields 5.6.4.
     */
    private final Pattern GRADLE_WRAPPER_VERSION_PATTERN = Pattern.compile("/gradle-([\\s\\S]+?)((-all)|(-bin))?\\.zip");

    private Log log = LogFactory.getLog(getClass());

    public void setGradleVersion(StudioProject project) {
        String gradleVersion = parseGradleVersion(project);
        if (gradleVersion == null) {
            gradleVersion = GradleWorker.getGradleVersion(project.getBaseProjectsGroup());
        }
        project.setGradleVersion(gradleVersion);
    }

    public boolean isNeedToRunGradleWrapper(StudioProject project) {
        // New projects always need the wrapper run. An existing project whose wrapper version
        // cannot be read never triggers it.
        if (project.isNew()) {
            return true;
        }

        String oldGradleVersion = parseGradleVersion(project);
        if (oldGradleVersion == null) {
            return false;
        }

        CubaVersionComparator comparator = new CubaVersionComparator();
        String newGradleVersion = getGradleVersion(project.getBaseProjectsGroup());

        // Only a strictly newer mapped version triggers a run, so a project already on a newer
        // Gradle than the table suggests is left alone.
        return comparator.compare(newGradleVersion, oldGradleVersion) > 0;
    }

    @Nullable
    private String parseGradleVersion(StudioProject project) {
        // Returns null for every failure case: a new project, a missing properties file, a read
        // error (which is logged), a blank distributionUrl, or no pattern match.
        if (project.isNew()) {
            return null;
        }

        Path propertiesFilePath = Paths.get(project.getPath(), "gradle/wrapper/gradle-wrapper.properties");
        if (!exists(propertiesFilePath))
            return null;

        Properties properties = new Properties();

        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(propertiesFilePath.toFile()), "UTF-8")) {
            properties.load(reader);
        } catch (IOException e) {
            log.error("Unable load properties from " + propertiesFilePath.toAbsolutePath(), e);
            return null;
        }

        String distributionUrl = properties.getProperty("distributionUrl");

        if (isBlank(distributionUrl))
            return null;

        Matcher gradleWrapperVersionMatcher = GRADLE_WRAPPER_VERSION_PATTERN.matcher(distributionUrl);

        if (gradleWrapperVersionMatcher.find()) {
            return gradleWrapperVersionMatcher.group(1);
        }

        return null;
    }

    public boolean isGradleDownloaded(String gradleVersion) {
        // Only the -bin distribution folder under the user's home is checked, and the .ok marker
        // is searched at any depth below it. A download of only the -all distribution is therefore
        // reported as false.
        Path gradleDownloadDirectory = Paths.get(System.getProperty("user.home"), ".gradle/wrapper/dists", "gradle-" + gradleVersion + "-bin");
        if (exists(gradleDownloadDirectory) && isDirectory(gradleDownloadDirectory)) {

            String fileNameToFind = "gradle-" + gradleVersion + "-bin.zip.ok";

            try {
                return fileExists(gradleDownloadDirectory, fileNameToFind);
            } catch (IOException e) {
                log.error("Error reading directory content: " + gradleDownloadDirectory, e);
                return false;
            }
        }

        return false;
    }

    private boolean fileExists(Path root, String fileNameToFind) throws IOException {
        // Walks the tree depth first and returns as soon as any non-directory entry has exactly
        // the given name.
        try (DirectoryStream<Path> ds = newDirectoryStream(root)) {
            for (Path path : ds) {
                if (!isDirectory(path) && path.getFileName().toString().equals(fileNameToFind)) {
                    return true;
                }
                if (isDirectory(path) && fileExists(path, fileNameToFind)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String getGradleVersion(BaseProjectsGroup group){
        String version = group.getVersion();

        Matcher matcher = PLATFORM_VERSION_PATTERN.matcher(version);

        // If the pattern finds no match, the full version string is used unchanged.
        if(matcher.find()) {
            version = matcher.group(1);
        }

        return getGradleVersion(version);
    }

    public static String getGradleVersion(String version){

        for (GradleVersionRange gradleVersionRange : GRADLE_VERSION_RANGES) {
            if(
                    (isNull(gradleVersionRange.fromVersion) || compare(version, gradleVersionRange.fromVersion) >= 0)
                            && (isNull(gradleVersionRange.toVersion) || compare(version, gradleVersionRange.toVersion) <= 0)
            ){
                return gradleVersionRange.gradleVersion;
            }
        }

        // Fallback for when no range accepts the version, for example a version that compare
        // places in a gap between two ranges.
        return "4.3.1";
    }
}
