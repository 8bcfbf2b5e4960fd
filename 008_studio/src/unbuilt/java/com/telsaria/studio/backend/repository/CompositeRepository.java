/*
 * Combines a local and a remote artifact repository behind one API. Version listing merges both
 * sources, while artifact and POM loading try the local repository first and go to the remote one
 * only when the local lookup gives nothing. The listLocal, listRemote, loadLocal and loadRemote
 * methods pass straight through to one side. Remote snapshot resolution is wrapped so that an
 * IOException is logged and becomes null.
 */
package com.telsaria.studio.backend.repository;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.DatabaseConnection;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeRepository {
    private Logger logger = LoggerFactory.getLogger(CompositeRepository.class);

    private LocalRepository localRepository;
    private RemoteRepository remoteRepository;

    public CompositeRepository(LocalRepository localRepository,
                               RemoteRepository remoteRepository) {
        this.localRepository = localRepository;
        this.remoteRepository = remoteRepository;
    }

    public Set<String> listVersions(DatabaseConnection connection, String group, String artifact,
                                    boolean withPlatformVer, boolean withSnapshots) {
        // Both sides are queried on every call; the HashSet drops duplicates and keeps no order,
        // so a version "1.0" found both locally and remotely appears once.
        Set<String> local = localRepository.listLocalVersions(group, artifact, withPlatformVer, withSnapshots);
        Set<String> remote = remoteRepository.listVersions(connection, group, artifact, withPlatformVer, withSnapshots);
        Set<String> result = new HashSet<>();
        result.addAll(local);
        result.addAll(remote);
        return result;
    }

    public Set<String> listLocalVersions(String group, String artifact, boolean withPlatformVer, boolean withSnapshots) {
        return localRepository.listLocalVersions(group, artifact, withPlatformVer, withSnapshots);
    }

    public Set<String> listRemoteVersions(DatabaseConnection connection, String group, String artifact, boolean withPlatformVer, boolean withSnapshots) {
        return remoteRepository.listVersions(connection, group, artifact, withPlatformVer, withSnapshots);
    }

    @Nullable
    public String resolveSnapshotVersion(DatabaseConnection connection, String group, String artifact, String version) {

        try {
            // the remote repository rethrows IOException without declaring it
            if (false) {
                // This never runs; it only makes IOException reachable, so the compiler accepts
                // the catch below, since Java rejects a catch for a checked exception that the try
                // body cannot throw.
                throw (IOException) null;
            }
            return remoteRepository.resolveSnapshotVersion(connection, group, artifact, version);
        } catch (IOException e) {
            logger.error("Exception when trying to get snapshot aware version of remote artifacts", e);
        }

        // Null here means resolution failed with an IOException; a null returned by the remote
        // repository itself is passed on as it is.
        return null;
    }

    @Nullable
    public String resolveLocalVersion(String group, String artifact, String version) {
        // The fourth argument is passed as null on this path.
        return localRepository.resolveLocalVersion(group, artifact, version, null);
    }

    @Nullable
    public byte[] loadArtifact(DatabaseConnection connection, String group, String artifact, String version,
                               @Nullable String classifier) throws IOException {
        byte[] local = localRepository.loadLocalArtifact(group, artifact, version, classifier);
        // Only null falls through to the remote side; an empty array from the local repository is
        // returned as found.
        if (local == null) {
            return remoteRepository.loadArtifact(connection, group, artifact, version, classifier);
        }
        return local;
    }

    @Nullable
    public byte[] loadLocalArtifact(String group, String artifact, String version, @Nullable String classifier) throws IOException {
        return localRepository.loadLocalArtifact(group, artifact, version, classifier);
    }

    @Nullable
    public byte[] loadRemoteArtifact(DatabaseConnection connection, String group, String artifact, String version, @Nullable String classifier) {
        return remoteRepository.loadArtifact(connection, group, artifact, version, classifier);
    }

    @Nullable
    public String loadLocalPom(String group, String artifact, String version) {
        return localRepository.loadLocalPom(group, artifact, version);
    }

    @Nullable
    public String loadPom(DatabaseConnection connection, String group, String artifact, String version) {
        String pom = localRepository.loadLocalPom(group, artifact, version);
        // Unlike loadArtifact, an empty local POM string also triggers the remote lookup, not just
        // null.
        if (Strings.isNullOrEmpty(pom)) {
            pom = remoteRepository.loadPom(connection, group, artifact, version);
        }
        return pom;
    }
}
