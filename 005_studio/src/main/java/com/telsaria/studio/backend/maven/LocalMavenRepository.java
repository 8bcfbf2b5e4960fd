/*
 * Reads artifacts, POM files and version lists from the Maven repository at .m2/repository under
 * the user's home directory. Each lookup builds the standard layout path: the dotted group split
 * into directories, then the artifact name, the version and the file name. For example, group
 * org.example and name lib give ~/.m2/repository/org/example/lib. Missing files or directories
 * yield null or an empty set rather than an error. Read failures surface as exceptions, except in
 * getArtifactTimestamp, which logs them and returns null.
 */
package com.telsaria.studio.backend.maven;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMavenRepository {

    private Logger log = LoggerFactory.getLogger(LocalMavenRepository.class);

    /**
     * @param artifactName artifact name
     * @return set of {@code artifactName} available versions in local maven repository
     */
    public Set<String> getArtifactVersions(String artifactGroup, String artifactName,
                                           boolean useMilestones, boolean useSnapshots) {
        Set<String> versions = new HashSet<>();

        List<String> pathParts = new ArrayList<>();
        pathParts.add(".m2");
        pathParts.add("repository");
        pathParts.addAll(Arrays.asList(artifactGroup.split("\\.")));
        pathParts.add(artifactName);

        // Resolves against the user.home system property. The group is split on literal dots, so
        // each segment becomes one directory level.
        Path artifactDir = Paths.get(System.getProperty("user.home"), pathParts.toArray(new String[pathParts.size()]));
        if (!Files.exists(artifactDir))
            return versions; // early exit

        // Check for simple release versions, e.g. 7.2.7
        Pattern simpleNumberPattern = Pattern.compile("[\\d\\.]+");

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(artifactDir)) {
            // Iterate over directories in the artifact directory
            for (Path path : stream) {
                // Only subdirectories are treated as versions; plain files in the artifact
                // directory are ignored.
                if (Files.isDirectory(path)) {
                    String fileName = path.getFileName().toString();

                    // Check for -SNAPSHOT versions
                    if (fileName.endsWith("-SNAPSHOT")) {
                        if (useSnapshots) {
                            versions.add(fileName);
                        }
                        continue; // Snapshot versions are not checked further
                    }

                    // Check for milestone versions
                    if (!simpleNumberPattern.matcher(fileName).matches()) {
                        if (useMilestones) {
                            versions.add(fileName);
                        }
                        continue; // Skip adding to release versions if matched as milestone
                    }

                    // Add to release versions if neither snapshot nor milestone
                    versions.add(fileName);
                }
            }
        } catch (IOException e) {
            // A failure while listing the directory is rethrown unchecked rather than returning a
            // partial set.
            throw new RuntimeException(e);
        }

        return versions;
    }

    @Nullable
    public String getArtifactTimestamp(String artifactGroup, String artifactName, String version, @Nullable String classifier) {
        Path artifactPath = getArtifactPath(artifactGroup, artifactName, version, classifier);
        if (artifactPath == null)
            return null;

        try {
            // The timestamp is the file's last-modified time in milliseconds since the epoch, as a
            // decimal string. An I/O failure is logged and yields null.
            return String.valueOf(Files.getLastModifiedTime(artifactPath).toMillis());
        } catch (IOException e) {
            log.error("Exception when trying to get last modified time of artifact path", e);
        }

        return null;
    }

    @Nullable
    public byte[] getArtifact(String artifactGroup, String artifactName, String version, @Nullable String classifier) throws IOException {
        return getArtifact(artifactGroup, artifactName, version, classifier, null);
    }

    @Nullable
    public byte[] getArtifact(String artifactGroup, String artifactName, String version, @Nullable String classifier,
                              @Nullable String extension) throws IOException {
        Path artifactPath = getArtifactPath(artifactGroup, artifactName, version, classifier, extension);
        if (artifactPath == null)
            return null;

        // Reads the whole file into memory. The file existed when its path was resolved, but a
        // failed read still surfaces as IOException.
        return Files.readAllBytes(artifactPath);
    }

    @Nullable
    public Path getArtifactPath(String artifactGroup, String artifactName, String version, @Nullable String classifier) {
        return getArtifactPath(artifactGroup, artifactName, version, classifier, null);
    }

    @Nullable
    public Path getArtifactPath(String artifactGroup, String artifactName, String version, @Nullable String classifier,
                                @Nullable String extension) {
        // The classifier is appended only when it is non-empty, and the extension defaults to jar
        // only when it is null. So lib, 1.0 and classifier sources give lib-1.0-sources.jar, while
        // an empty extension gives lib-1.0-sources. with a trailing dot.
        String fileName = artifactName + "-" + version
                + (Strings.isNullOrEmpty(classifier) ? "" : ("-" + classifier))
                + "." + (extension == null ? "jar" : extension);

        List<String> pathParts = new ArrayList<>();
        pathParts.add(".m2");
        pathParts.add("repository");
        pathParts.addAll(Arrays.asList(artifactGroup.split("\\.")));
        pathParts.add(artifactName);
        pathParts.add(version);
        pathParts.add(fileName);

        Path artifactFile = Paths.get(System.getProperty("user.home"), pathParts.toArray(new String[pathParts.size()]));
        // Returns null rather than a path when the file is absent, and callers treat that null as
        // not found.
        return Files.exists(artifactFile) ? artifactFile : null;
    }

    @Nullable
    public String getPomFileContent(String artifactGroup, String artifactName, String version) throws IOException {
        List<String> pathParts = new ArrayList<>();
        pathParts.add(".m2");
        pathParts.add("repository");
        pathParts.addAll(Arrays.asList(artifactGroup.split("\\.")));
        pathParts.add(artifactName);
        pathParts.add(version);
        // The POM is always the plain name-version.pom file, with no classifier.
        pathParts.add(artifactName + "-" + version + ".pom");

        Path pomFile = Paths.get(System.getProperty("user.home"), pathParts.toArray(new String[pathParts.size()]));
        if (!Files.exists(pomFile)) {
            return null;
        }

        // The bytes are decoded as UTF-8 without checking any encoding the POM itself declares.
        return new String(Files.readAllBytes(pomFile), "utf-8");
    }
}
