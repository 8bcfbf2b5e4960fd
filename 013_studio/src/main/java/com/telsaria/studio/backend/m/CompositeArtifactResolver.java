/*
 * Reads Maven-style artifacts, POMs and version lists by combining a local resolver for the ~/.m2
 * repository with a remote resolver that fetches over HTTP. The combined reads try local first and
 * go remote only when local yields nothing. The list call merges both sides, and the local-only
 * and remote-only methods forward their calls unchanged. Neither resolver is checked for null, so
 * both must be supplied.
 */
package com.telsaria.studio.backend.m;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeArtifactResolver {

    private Logger log = LoggerFactory.getLogger(CompositeArtifactResolver.class);

    private LocalArtifactResolver local;
    private RemoteArtifactResolver remote;

    public CompositeArtifactResolver(LocalArtifactResolver local, RemoteArtifactResolver remote) {
        this.local = local;
        this.remote = remote;
    }

    public Set<String> listAllVersions(String groupId, String artifactId, boolean includeNonVersioned,
                                       boolean includeSnapshots) {
        // The local resolver returns a fresh HashSet, so adding the remote versions to it merges
        // the two sides, and a version present on both sides appears once.
        Set<String> versions = local.listVersions(groupId, artifactId, includeNonVersioned, includeSnapshots);
        versions.addAll(remote.listRemoteVersions(groupId, artifactId, includeNonVersioned, includeSnapshots));
        return versions;
    }

    public Set<String> listLocalVersions(String groupId, String artifactId, boolean includeNonVersioned,
                                         boolean includeSnapshots) {
        return local.listVersions(groupId, artifactId, includeNonVersioned, includeSnapshots);
    }

    public Set<String> listRemoteVersions(String groupId, String artifactId, boolean includeNonVersioned,
                                          boolean includeSnapshots) {
        return remote.listRemoteVersions(groupId, artifactId, includeNonVersioned, includeSnapshots);
    }

    @Nullable
    public String resolveSnapshotVersion(String groupId, String artifactId, String version) {
        try {
            // the remote resolver throws IOException without declaring it; this lets the catch below compile
            if (false)
                throw new IOException();
            // A failure inside the remote lookup arrives here as an undeclared IOException; it is
            // logged and turned into null. A null from the resolver itself means no matching
            // snapshot file was listed.
            return remote.resolveSnapshotVersion(groupId, artifactId, version);
        } catch (IOException e) {
            log.error("Exception when trying to get snapshot aware version of remote artifacts", e);
            return null;
        }
    }

    @Nullable
    public String getLastModified(String groupId, String artifactId, String version) {
        // Only the local copy is consulted, and the null classifier selects the plain
        // artifactId-version.jar file.
        return local.getLastModified(groupId, artifactId, version, null);
    }

    @Nullable
    public byte[] readArtifact(String groupId, String artifactId, String version, @Nullable String classifier) throws IOException {
        byte[] bytes = local.readArtifact(groupId, artifactId, version, classifier);
        // Null means there is no local file. The remote download then resolves snapshot versions
        // and throws a RuntimeException, rather than returning null, when it cannot fetch.
        if (bytes == null)
            bytes = remote.downloadArtifact(groupId, artifactId, version, classifier);
        return bytes;
    }

    @Nullable
    public byte[] readLocalArtifact(String groupId, String artifactId, String version, @Nullable String classifier) throws IOException {
        return local.readArtifact(groupId, artifactId, version, classifier);
    }

    @Nullable
    public byte[] readRemoteArtifact(String groupId, String artifactId, String version, @Nullable String classifier) {
        return remote.downloadArtifact(groupId, artifactId, version, classifier);
    }

    @Nullable
    public String readLocalPom(String groupId, String artifactId, String version) {
        return local.readPom(groupId, artifactId, version);
    }

    @Nullable
    public String readPom(String groupId, String artifactId, String version) {
        String pom = local.readPom(groupId, artifactId, version);
        // An empty local POM is treated like a missing one and replaced by the remote copy.
        if (Strings.isNullOrEmpty(pom))
            pom = remote.readPom(groupId, artifactId, version);
        return pom;
    }
}
