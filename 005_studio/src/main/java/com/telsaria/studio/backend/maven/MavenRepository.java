/*
 * Sits in front of the local and remote Maven repositories and decides which one answers each
 * request. Lookups that may reach the network check the shared Config first; while offline mode is
 * on, only the local repository is consulted. Version lists merge both sources. Artifacts and POM
 * files are taken locally when found there and fetched remotely otherwise. Snapshot-aware versions
 * come from file timestamps for file repositories and from the remote repository for all others.
 */
package com.telsaria.studio.backend.maven;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.Repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MavenRepository {
    private Logger log = LoggerFactory.getLogger(MavenRepository.class);

    private LocalMavenRepository localMavenRepository;
    private RemoteMavenRepository remoteMavenRepository;
    private Config config;

    public MavenRepository(LocalMavenRepository localMavenRepository,
                           RemoteMavenRepository remoteMavenRepository,
                           Config config) {
        this.localMavenRepository = localMavenRepository;
        this.remoteMavenRepository = remoteMavenRepository;
        this.config = config;
    }

    /**
     * @param artifactName artifact name
     * @return set of {@code artifactName} available versions comprised from local and remote repositories
     */
    public Set<String> getArtifactVersions(Repository repository, String artifactGroup, String artifactName,
                                           boolean useMilestones, boolean useSnapshots) throws IOException {
        // The local set is copied, so adding remote versions leaves it unchanged. The union
        // removes duplicates, so a version found both locally and remotely appears once.
        Set<String> versions = new HashSet<>(localMavenRepository.getArtifactVersions(artifactGroup, artifactName,
                useMilestones, useSnapshots));
        // In offline mode only locally found versions are returned and no remote call is made. The
        // declared IOException can come only from the remote call.
        if (!config.isOfflineMode()) {
            versions.addAll(remoteMavenRepository.getArtifactVersions(repository, artifactGroup, artifactName,
                    useMilestones, useSnapshots));
        }
        return versions;
    }

    public Set<String> getLocalArtifactVersions(String artifactGroup, String artifactName,
                                                boolean useMilestones, boolean useSnapshots) {
        return localMavenRepository.getArtifactVersions(artifactGroup, artifactName, useMilestones, useSnapshots);
    }

    public Set<String> getRemoteArtifactVersions(Repository repository, String artifactGroup, String artifactName,
                                                 boolean useMilestones, boolean useSnapshots) throws IOException {
        return remoteMavenRepository.getArtifactVersions(repository, artifactGroup, artifactName,
                useMilestones, useSnapshots);
    }

    /**
     * Gets snapshot aware version of the artifact with the specified {@code version}
     *
     * @return timestamp of the artifact file if the repository is a file repository,
     *                 otherwise the version resolved by the remote repository,
     *                 or {@code null} if exception occurred
     */
    @Nullable
    public String getSnapshotAwareVersion(Repository repository, String artifactGroup, String artifactName, String version) {
        try {
            // File repositories are read straight from disk, so the result is the jar's
            // modification time rather than a resolved version string. Offline mode is not checked
            // here. On either path an IOException is logged and null is returned.
            if (repository.isFileRepo()) {
                return getLocalArtifactTimestamp(repository, artifactGroup, artifactName, version);
            }
            return remoteMavenRepository.getSnapshotAwareVersion(repository, artifactGroup, artifactName, version);
        } catch (IOException e) {
            log.error("Exception when trying to get snapshot aware version of remote artifacts", e);
        }

        return null;
    }

    @Nullable
    private String getLocalArtifactTimestamp(Repository repository, String artifactGroup, String artifactName,
                                             String version) throws IOException {
        if (!repository.isFileRepo())
            return null;

        // Builds the path relative to the repository root without a classifier. For example,
        // org.example, lib and 1.0 give org/example/lib/1.0/lib-1.0.jar.
        List<String> pathParts = new ArrayList<>(Arrays.asList(artifactGroup.split("\\.")));
        pathParts.add(artifactName);
        pathParts.add(version);
        pathParts.add(artifactName + "-" + version + ".jar");

        String repositoryPath = StringUtils.substringAfter(repository.getUrl(), "file:///");
        Path artifactPath = Paths.get(repositoryPath, pathParts.toArray(new String[pathParts.size()]));
        // A missing jar gives null; otherwise the result is the last-modified time in epoch
        // milliseconds, as a string.
        return Files.exists(artifactPath) ? String.valueOf(Files.getLastModifiedTime(artifactPath).toMillis()) : null;
    }

    @Nullable
    public String getLocalArtifactTimestamp(String artifactGroup, String artifactName, String version) {
        // Looks up the main jar, with no classifier, in the user's local repository only.
        return localMavenRepository.getArtifactTimestamp(artifactGroup, artifactName, version, null);
    }

    @Nullable
    public byte[] getArtifact(Repository repository, String artifactGroup, String artifactName, String version,
                              @Nullable String classifier, boolean searchInLocal) throws IOException {
        return getArtifact(repository, artifactGroup, artifactName, version, classifier, null, searchInLocal);
    }
    @Nullable
    public byte[] getArtifact(Repository repository, String artifactGroup, String artifactName, String version,
                              @Nullable String classifier, @Nullable String extension,
                              boolean searchInLocal) throws IOException {
        byte[] artifact = null;
        // With searchInLocal false the local repository is skipped. The remote fetch runs only
        // when nothing was found locally and offline mode is off. So null means no source that was
        // consulted had the artifact.
        if (searchInLocal) {
            artifact = localMavenRepository.getArtifact(artifactGroup, artifactName, version, classifier,
                    extension);
        }
        if (artifact == null && !config.isOfflineMode()) {
            artifact = remoteMavenRepository.getArtifact(repository, artifactGroup, artifactName, version, classifier,
                    extension);
        }
        return artifact;
    }

    @Nullable
    public byte[] getArtifact(Repository repository, String artifactGroup, String artifactName, String version, @Nullable String classifier) throws IOException {
        // This overload searches the local repository first.
        return getArtifact(repository, artifactGroup, artifactName, version, classifier, true);
    }

    @Nullable
    public byte[] getLocalArtifact(String artifactGroup, String artifactName, String version, @Nullable String classifier) throws IOException {
        return localMavenRepository.getArtifact(artifactGroup, artifactName, version, classifier);
    }

    @Nullable
    public String getLocalPomFileContent(String artifactGroup, String artifactName, String version) throws IOException {
        return localMavenRepository.getPomFileContent(artifactGroup, artifactName, version);
    }

    @Nullable
    public String getPomFileContent(Repository repository, String artifactGroup, String artifactName, String version) throws IOException {
        String pomFileContent = localMavenRepository.getPomFileContent(artifactGroup, artifactName, version);
        // An empty local POM is treated like a missing one and triggers the remote fetch, unless
        // offline mode suppresses it.
        if (Strings.isNullOrEmpty(pomFileContent) && !config.isOfflineMode()) {
            pomFileContent = remoteMavenRepository.getPomFileContent(repository, artifactGroup, artifactName, version);
        }

        return pomFileContent;
    }
}
