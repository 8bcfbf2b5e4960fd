/*
 * Collects the known versions of an artifact by merging the local Maven repository's versions with
 * the remote repository's. The remote lookup is skipped while Gradle is in offline mode, and an
 * IOException from it leaves just the local versions. The result is a HashSet, so the same version
 * found in both places appears once.
 */
package com.telsaria.studio.backend.maven;

import com.telsaria.studio.backend.model.Repository;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;

public class MavenRepository {

    private LocalMavenRepository localMavenRepository;
    private RemoteMavenRepository remoteMavenRepository;
    private GradleSystemSettings gradleSystemSettings;

    public MavenRepository(LocalMavenRepository localMavenRepository,
                           RemoteMavenRepository remoteMavenRepository,
                           GradleSystemSettings gradleSystemSettings) {
        this.localMavenRepository = localMavenRepository;
        this.remoteMavenRepository = remoteMavenRepository;
        this.gradleSystemSettings = gradleSystemSettings;
    }

    public Set<String> getArtifactVersions(Repository repository, String group, String name, boolean strict) {
        Set<String> versions = new HashSet<>();

        // Local versions are always included, even in offline mode.
        versions.addAll(localMavenRepository.getArtifactVersions(group, name));
        if (!gradleSystemSettings.isOfflineWork()) {
            try {
                // Only IOException is swallowed; any other exception is rethrown, which compiles
                // because the try body declares no checked exceptions.
                versions.addAll(remoteMavenRepository.getArtifactVersions(repository, group, name, strict));
            } catch (Exception e) {
                // A missing metadata file arrives as an undeclared IOException (sneaky throw).
                if (!(e instanceof IOException))
                    throw e;
            }
        }

        return versions;
    }

    /**
     * Skips the local repository and the offline check; failures propagate, and for a non-file URL
     * offline mode ends in IllegalStateException.
     */
    public Set<String> getRemoteArtifactVersions(Repository repository, String group, String name, boolean strict) {
        return remoteMavenRepository.getArtifactVersions(repository, group, name, strict);
    }
}
