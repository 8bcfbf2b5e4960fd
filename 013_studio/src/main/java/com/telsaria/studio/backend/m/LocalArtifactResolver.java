/*
 * Looks up artifacts in the Maven repository under the user's home directory, at ~/.m2/repository
 * followed by the group id split on dots, the artifact id and the version. Version listing scans
 * directory names, while the artifact and POM reads build a file name from the coordinates. A
 * lookup whose file or directory is absent returns null or an empty set instead of failing.
 */
package com.telsaria.studio.backend.m;

import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.Lombok;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalArtifactResolver {

    private Logger log = LoggerFactory.getLogger(LocalArtifactResolver.class);

    public Set<String> listVersions(String groupId, String artifactId, boolean includeNonVersioned, boolean includeSnapshots) {
        Set<String> versions = new HashSet<>();
        List<String> pathParts = new ArrayList<>();
        pathParts.add(".m2");
        pathParts.add("repository");
        // A group id such as com.example.tools becomes the nested directories com/example/tools.
        pathParts.addAll(Arrays.asList(groupId.split("\\.")));
        pathParts.add(artifactId);
        Path container = Paths.get(System.getProperty("user.home"), pathParts.toArray(new String[pathParts.size()]));
        if (!Files.exists(container))
            return versions;

        // Names made only of digits and dots, such as 1.2.3, count as release versions and are
        // always listed. Names ending in -SNAPSHOT need includeSnapshots, and any other name, such
        // as 1.2.3-RC1 or latest, needs includeNonVersioned.
        Pattern buildVersionPattern = Pattern.compile("[\\d\\.]+");
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(container)) {
            for (Path artifacts : stream) {
                // Only subdirectories are candidates; plain files in the artifact directory are
                // skipped.
                if (Files.isDirectory(artifacts)) {
                    String fileName = artifacts.getFileName().toString();
                    if (fileName.endsWith("-SNAPSHOT")) {
                        if (includeSnapshots)
                            versions.add(fileName);
                    } else if (!buildVersionPattern.matcher(fileName).matches()) {
                        if (includeNonVersioned)
                            versions.add(fileName);
                    } else
                        versions.add(fileName);
                }
            }
        } catch (IOException e) {
            // Directory read errors are rethrown unchecked, so callers see no IOException from
            // listing.
            throw new RuntimeException(e);
        }
        return versions;
    }

    @Nullable
    public String getLastModified(String groupId, String artifactId, String version, @Nullable String classifier) {
        Path path = findArtifactPath(groupId, artifactId, version, classifier);
        if (path == null)
            return null;

        try {
            // The timestamp is returned as the decimal string of epoch milliseconds, not as a
            // formatted date.
            return String.valueOf(Files.getLastModifiedTime(path).toMillis());
        } catch (IOException e) {
            log.error("Exception when trying to get last modified time of artifact path", e);
            return null;
        }
    }

    @Nullable
    public byte[] readArtifact(String groupId, String artifactId, String version, @Nullable String classifier) throws IOException {
        Path path = findArtifactPath(groupId, artifactId, version, classifier);
        if (path == null)
            return null;

        return Files.readAllBytes(path);
    }

    @Nullable
    private Path findArtifactPath(String groupId, String artifactId, String version, @Nullable String classifier) {
        // For artifactId core, version 1.2.0 and classifier sources this gives
        // core-1.2.0-sources.jar; a null or empty classifier gives core-1.2.0.jar.
        String fileName = artifactId + "-" + version + (Strings.isNullOrEmpty(classifier) ? "" : ("-" + classifier)) + ".jar";
        List<String> pathParts = new ArrayList<>();
        pathParts.add(".m2");
        pathParts.add("repository");
        pathParts.addAll(Arrays.asList(groupId.split("\\.")));
        pathParts.add(artifactId);
        pathParts.add(version);
        pathParts.add(fileName);
        Path artifactPath = Paths.get(System.getProperty("user.home"), pathParts.toArray(new String[pathParts.size()]));
        // Returning null for a missing file lets readArtifact and getLastModified report absence
        // with null instead of an exception.
        if (!Files.exists(artifactPath))
            return null;
        else
            return artifactPath;
    }

    @Nullable
    public String readPom(String groupId, String artifactId, String version) {
        try {
            List<String> pathParts = new ArrayList<>();
            pathParts.add(".m2");
            pathParts.add("repository");
            pathParts.addAll(Arrays.asList(groupId.split("\\.")));
            pathParts.add(artifactId);
            pathParts.add(version);
            pathParts.add(artifactId + "-" + version + ".pom");
            Path artifactPath = Paths.get(System.getProperty("user.home"), pathParts.toArray(new String[pathParts.size()]));
            if (!Files.exists(artifactPath))
                return null;
            byte[] bytes = Files.readAllBytes(artifactPath);
            // The POM bytes are decoded as UTF-8 whatever encoding the XML itself declares.
            return new String(bytes, "utf-8");
        } catch (Throwable $ex) {
            // Any failure, including a read error, is rethrown unchanged but undeclared, so
            // callers can receive a checked IOException without a throws clause.
            throw Lombok.sneakyThrow($ex);
        }
    }
}
