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
     * Retrieve available versions from local and remote maven repositories.
     *
     * @param repository    The Maven repository entity
     * @param artifactGroup Artifact group
     * @param artifactName  Artifact name
     * @param checkLocal    Search the versions in the local maven repository
     * @param mainOnly      Return only main versions, release and release snapshots
     * @return A set of found versions
     */
    public Set<String> getArtifactVersions(@Nullable Project project, @NotNull Repository repository,
                                           @NotNull String artifactGroup, @NotNull String artifactName,
                                           boolean checkLocal, boolean mainOnly) {
        // Local and remote results are merged into one unordered set, so a version found in both
        // appears once.
        Set<String> versions = new HashSet<>();

        // mainOnly is not applied to local versions; every local version directory name is
        // returned.
        if (checkLocal) {
            Set<String> localVersions = getArtifactVersions(artifactGroup, artifactName);

            versions.addAll(localVersions);
        }

        boolean isGradleOfflineWork = Studio.isGradleOfflineWork(project);
        // In Gradle offline mode the remote repository is never contacted, so the result holds
        // only local versions or is empty.
        if (!isGradleOfflineWork) {
            try {
                Set<String> remoteVersions = remoteMavenRepository.getArtifactVersions(repository, artifactGroup,
                        artifactName, mainOnly);

                versions.addAll(remoteVersions);
            } catch (Exception e) {
                // A missing metadata file arrives as an undeclared IOException (sneaky throw).
                if (!checkLocal || !(e instanceof IOException)) {
                    throw e;
                }
            }
        }

        return versions;
    }

    /**
     * Retrieve available versions from local maven repository.
     *
     * @param artifactGroup Artifact group
     * @param artifactName  Artifact name
     * @return A set of found versions
     */
    public Set<String> getArtifactVersions(@NotNull String artifactGroup, @NotNull String artifactName) {
        Set<String> versions = new HashSet<>();

        List<String> pathPaths = new ArrayList<>();
        pathPaths.add(".m2");
        pathPaths.add("repository");
        // The group is split on literal dots, e.g. "com.telsaria.cuba" gives
        // ~/.m2/repository/com/telsaria/cuba/ followed by artifactName.
        pathPaths.addAll(Arrays.asList(artifactGroup.split("\\.")));
        pathPaths.add(artifactName);

        Path artifactDir = Paths.get(System.getProperty("user.home"),
                pathPaths.toArray(ArrayUtil.EMPTY_STRING_ARRAY));

        // A missing artifact directory yields an empty set rather than an error.
        if (!Files.exists(artifactDir)) {
            return versions;
        }

        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(artifactDir)) {
            for (Path path : dirStream) {
                // Only subdirectories count as versions; files beside them, such as metadata, are
                // skipped.
                if (Files.isDirectory(path)) {
                    String cubaVersion = path.getFileName().toString();
                    versions.add(cubaVersion);
                }
            }
        } catch (IOException e) {
            // I/O failures while listing are rethrown unchecked.
            throw new RuntimeException(e);
        }

        return versions;
    }
}
