/*
 * Collects the known versions of a Maven artifact by merging version folder names found in the
 * user's local ~/.m2 repository with versions read from a remote repository's metadata. The remote
 * lookup is skipped when Gradle offline mode is on for the given project. When local results are
 * included, an IOException from the remote side is swallowed so that local versions are still
 * returned.
 */
package com.telsaria.studio.backend.maven;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.Repository;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.ArrayUtil;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MavenRepository {

    private RemoteMavenRepository remoteMavenRepository = RemoteMavenRepository.getInstance();

    public static MavenRepository getInstance() {
        return ApplicationManager.getApplication().getComponent(MavenRepository.class);
    }

    /**
     * Returns a mutable HashSet union, so a version present both locally and remotely appears
     * once; with includeLocal false and offline mode on, the result is empty.
     */
    public Set<String> getArtifactVersions(@Nullable Project project, @NotNull Repository repository, @NotNull String artifactGroup,
                                           @NotNull String artifactName, boolean includeLocal, boolean filterVersions) {
        Set<String> artifacts = new HashSet<>();
        if (includeLocal) {
            artifacts.addAll(getArtifactVersions(artifactGroup, artifactName));
        }
        if (!Studio.isGradleOfflineWork(project)) {
            try {
                artifacts.addAll(remoteMavenRepository.getArtifactVersions(repository, artifactGroup, artifactName, filterVersions));
            } catch (Exception e) {
                // A missing metadata file arrives as an undeclared IOException (sneaky throw).
                if (!includeLocal || !(e instanceof IOException)) {
                    // Any exception propagates unchanged when local results were not requested,
                    // and a non-IOException always propagates, so only a missing or unreadable
                    // remote file is tolerated.
                    throw e;
                }
            }
        }
        return artifacts;
    }

    /**
     * Reads versions from the local repository layout, where each version is a subdirectory of the
     * artifact folder.
     */
    private Set<String> getArtifactVersions(@NotNull String artifactGroup, @NotNull String artifactName) {
        Set<String> artifacts = new HashSet<>();
        // TODO Check that 'local .m2' maven definition is used
        List<String> artifactPathParts = new ArrayList<>();
        artifactPathParts.add(".m2");
        artifactPathParts.add("repository");
        // Each group segment becomes a directory, e.g. "com.telsaria.cuba" gives
        // ~/.m2/repository/com/telsaria/cuba/<artifactName>.
        artifactPathParts.addAll(Arrays.asList(artifactGroup.split("\\.")));
        artifactPathParts.add(artifactName);
        // Resolved against the user.home system property, so the path follows whatever home
        // directory the JVM reports.
        Path artifactPath = Paths.get(System.getProperty("user.home"), artifactPathParts.toArray(ArrayUtil.EMPTY_STRING_ARRAY));
        // An artifact that was never downloaded yields an empty set rather than an exception.
        if (!Files.exists(artifactPath)) {
            return artifacts;
        }
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(artifactPath)) {
            for (Path path : directoryStream) {
                // Only directories count, so files such as metadata lying beside the version
                // folders are ignored.
                if (Files.isDirectory(path)) {
                    // The folder name is taken verbatim as the version, with no pattern filtering
                    // as on the remote side.
                    String version = path.getFileName().toString();
                    artifacts.add(version);
                }
            }
            return artifacts;
        } catch (IOException e) {
            // Listing failures are rethrown unchecked, which the caller's IOException check does
            // not absorb.
            throw new RuntimeException(e);
        }
    }
}
