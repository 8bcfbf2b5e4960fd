/*
 * Resolves artifact versions and bytes by combining a local and a remote repository, both given to
 * the constructor. Listing merges both sources, fetching reads locally first and downloads only on
 * a miss, and snapshot resolution goes to the remote side, where I/O failures are logged and
 * turned into null. The resolver keeps no state of its own beyond the two repositories.
 */
package com.telsaria.studio.backend.artifacts;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactResolver {
	
	private Logger log = LoggerFactory.getLogger(ArtifactResolver.class);
	
	private LocalArtifactRepository localRepository;
	private RemoteArtifactRepository remoteRepository;
	
	public ArtifactResolver(LocalArtifactRepository localRepository, RemoteArtifactRepository remoteRepository) {
		this.localRepository = localRepository;
		this.remoteRepository = remoteRepository;
	}
	
	public Set<String> listVersions(String group, String artifact, boolean includeStudio, boolean includePremium) {
		// Copies the local set before adding remote versions, so the set returned by the local
		// repository is not changed; a version present in both appears once.
		Set<String> all = new HashSet<>(localRepository.listVersions(group, artifact, includeStudio, includePremium));
		all.addAll(remoteRepository.listVersions(group, artifact, includeStudio, includePremium));
		return all;
	}
	
	public Set<String> listLocalVersions(String group, String artifact, boolean includeStudio, boolean includePremium) {
		return localRepository.listVersions(group, artifact, includeStudio, includePremium);
	}
	
	public Set<String> listRemoteVersions(String group, String artifact, boolean includeStudio, boolean includePremium) {
		return remoteRepository.listVersions(group, artifact, includeStudio, includePremium);
	}
	
	@Nullable
	public String resolveSnapshotVersion(String group, String artifact, String version) {
		// Exceptions other than IOException are rethrown unchanged; an IOException is logged and
		// the caller gets null, the same result as a snapshot the remote metadata cannot resolve.
		try {
			return remoteRepository.resolveSnapshotVersion(group, artifact, version);
		} catch (Exception e) {
			// the remote repository passes IOException on without declaring it
			if (!(e instanceof IOException)) {
				throw e;
			}
			log.error("Exception when trying to get snapshot aware version of remote artifacts", e);
			return null;
		}
	}
	
	@Nullable
	public String resolveVersion(String group, String artifact, String version) {
		return localRepository.resolveVersion(group, artifact, version, null);
	}
	
	@Nullable
	public byte[] fetchArtifact(String group, String artifact, String version, @Nullable String classifier) throws IOException {
		// Only a null from the local repository counts as a miss and triggers the remote download;
		// a non-null local array, even an empty one, is returned as is.
		byte[] bytes = localRepository.fetchArtifact(group, artifact, version, classifier);
		if (bytes == null) {
			bytes = remoteRepository.downloadArtifact(group, artifact, version, classifier);
		}
		return bytes;
	}
	
	@Nullable
	public byte[] fetchLocalArtifact(String group, String artifact, String version, @Nullable String classifier) throws IOException {
		return localRepository.fetchArtifact(group, artifact, version, classifier);
	}
	
	@Nullable
	public byte[] fetchRemoteArtifact(String group, String artifact, String version, @Nullable String classifier) {
		return remoteRepository.downloadArtifact(group, artifact, version, classifier);
	}
	
	@Nullable
	public String resolveRemoteSnapshotVersion(String group, String artifact, String version) {
		// Consults only the remote repository.
		return remoteRepository.resolveSnapshotVersion(group, artifact, version);
	}
	
	@Nullable
	public String findVersion(String group, String artifact, String version) {
		// The local snapshot resolution is tried first; when it yields null or an empty string,
		// the remote POM text is read instead, so the result is either the local value or the
		// remote POM content.
		String pom = localRepository.resolveSnapshotVersion(group, artifact, version);
		if (Strings.isNullOrEmpty(pom)) {
			pom = remoteRepository.readPom(group, artifact, version);
		}
		return pom;
	}
}
