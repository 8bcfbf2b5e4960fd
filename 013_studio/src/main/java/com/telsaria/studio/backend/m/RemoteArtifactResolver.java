/*
 * Fetches versions, artifacts and POMs over HTTP from the repository whose base URL StudioConfig
 * supplies, laid out as base/group-path/artifactId/version/file. Version lists come from scanning
 * directory-listing HTML with regular expressions. Before a jar or POM URL is built, a snapshot
 * version is turned into the newest timestamped file name found in its version directory. Listings
 * and POMs go through a per-URL text cache that lasts as long as the instance, while jars and
 * snapshot directories are fetched fresh each time. A failed download is retried against a second
 * fixed repository with basic auth when credentials are available.
 */
package com.telsaria.studio.backend.m;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.telsaria.studio.backend.i.CredentialsProvider;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.Lombok;

public class RemoteArtifactResolver {

    private StudioConfig repositoryConfig;
    private CredentialsProvider credentialsProvider;

    /**
     * Maps a full URL to the UTF-8 text fetched from it. Entries are never evicted, so a listing
     * that changes on the server is not seen again by this instance.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public RemoteArtifactResolver(StudioConfig repositoryConfig, CredentialsProvider credentialsProvider) {
        this.repositoryConfig = repositoryConfig;
        this.credentialsProvider = credentialsProvider;
    }

    public Set<String> listRemoteVersions(String groupId, String artifactId, boolean includeNonVersioned,
                                          boolean includeSnapshots) {
        Set<String> versions = new HashSet<>();

        String html = fetchCached(repositoryConfig.getRepositoryUrl() + "/" + groupId.replace(".", "/") + "/" + artifactId);
        // Versions are read from link paths like /1.2.3/, which need exactly three numeric parts.
        // With includeNonVersioned an optional dot and word characters may follow, so
        // /1.2.3.Final/ yields 1.2.3.Final.
        Matcher matcher = Pattern.compile("/(\\d+\\.\\d+\\.\\d+" + (includeNonVersioned ? "\\.?\\w*" : "") + ")/").matcher(html);
        while (matcher.find()) {
            versions.add(matcher.group(1));
        }
        if (includeSnapshots) {
            // Snapshots are matched only in two-part form, such as /1.0-SNAPSHOT/; a listing entry
            // /1.2.3-SNAPSHOT/ does not match this pattern.
            Matcher m = Pattern.compile("/(\\d+\\.\\d+-SNAPSHOT)/").matcher(html);
            while (m.find()) {
                versions.add(m.group(1));
            }
        }
        return versions;
    }

    @Nullable
    public byte[] downloadArtifact(String groupId, String artifactId, String version, @Nullable String classifier) {
        String snapshotAwareVersion = resolveSnapshotVersion(groupId, artifactId, version);
        // Null here means the version is a snapshot but no matching jar was listed, which stops
        // the download before any URL is built.
        if (snapshotAwareVersion == null)
            throw new RuntimeException(String.format("Cannot evaluate snapshot aware version for '%s:%s:%s'", groupId,
                    artifactId, version));
        // The directory keeps the requested version while the file name uses the resolved one, so
        // 1.0-SNAPSHOT points into the 1.0-SNAPSHOT directory but at a timestamped file. A release
        // 1.2.0 of core with classifier sources gives core-1.2.0-sources.jar.
        String url = repositoryConfig.getRepositoryUrl() + "/" +
                groupId.replace('.', '/') + "/" +
                artifactId + "/" +
                version + "/" +
                artifactId + "-" +
                snapshotAwareVersion + (Strings.isNullOrEmpty(classifier) ?  "" : ("-" + classifier)) + ".jar";
        try {
            // fetchBytes throws IOException without declaring it; this lets the catch below compile
            if (false)
                throw new IOException();
            return fetchBytes(url);
        } catch (IOException e1) {
            // Only an IOException from the first fetch leads to the fallback; other failures
            // propagate as they are.
            Pair<String, String> credentials = credentialsProvider.getRepositoryCredentials();
            if (credentials != null) {
                try {
                    url = "https://repo.artifacts.example/content/groups/premium/" +
                            groupId.replace('.', '/') + "/" +
                            artifactId + "/" +
                            version + "/" +
                            artifactId + "-" +
                            snapshotAwareVersion + (Strings.isNullOrEmpty(classifier) ?  "" : ("-" + classifier)) + ".jar";
                    // fetchWithBasicAuth throws IOException without declaring it; this lets the catch below compile
                    if (false)
                        throw new IOException();
                    return fetchWithBasicAuth(url, credentials.first, credentials.second);

                } catch (IOException e2) {
                    // Both errors are kept in the message, so the caller can see why each
                    // repository failed.
                    throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s\n%s", groupId, artifactId,
                            version, e1.toString(), e2.toString()));
                }
            } else {
                throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s", groupId, artifactId,
                        version, e1.toString()));
            }
        }
    }

    @Nullable
    public String resolveSnapshotVersion(String groupId, String artifactId, String version) {
        try {
            int idx = version.indexOf("-SNAPSHOT");
            // Release versions need no lookup and come back unchanged.
            if (idx < 0) {
                return version;
            }
            URL url = new URL(repositoryConfig.getRepositoryUrl() + "/" +
                    groupId.replace('.', '/') + "/" + artifactId + "/" + version);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            String html;
            try (InputStream input = urlConnection.getInputStream()) {
                html = CharStreams.toString(new InputStreamReader(input, "UTF-8"));
            }
            String snapshotAwareVersionSuffix = null;
            // Candidate suffixes are the runs of digits, dots and hyphens after artifactId-base-,
            // where base is the version without -SNAPSHOT. For 1.0-SNAPSHOT, the files
            // core-1.0-5.1-1.jar and core-1.0-5.1-2.jar give the suffixes 5.1-1 and 5.1-2.
            Matcher matcher = Pattern.compile(artifactId + "-" + version.substring(0, idx) + "-([\\d\\.-]+).jar").matcher(html);
            while (matcher.find()) {
                // The newest suffix is picked by plain string comparison, keeping 5.1-2 over
                // 5.1-1, and the result is base-suffix, here 1.0-5.1-2.
                if (snapshotAwareVersionSuffix == null || snapshotAwareVersionSuffix.compareTo(matcher.group(1)) < 0)
                    snapshotAwareVersionSuffix = matcher.group(1);
            }
            if (snapshotAwareVersionSuffix == null)
                return null;
            return version.substring(0, idx) + "-" + snapshotAwareVersionSuffix;
        } catch (Throwable $ex) {
            throw Lombok.sneakyThrow($ex);
        }
    }

    private byte[] fetchBytes(String url) {
        try {
            URL url1 = new URL(url);
            URLConnection urlConnection = url1.openConnection();
            urlConnection.connect();
            try (InputStream input = urlConnection.getInputStream()) {
                return ByteStreams.toByteArray(input);
            }
        } catch (Throwable $ex) {
            // Any failure, including an IOException from the connection, is rethrown undeclared,
            // which is what lets callers catch IOException around this call.
            throw Lombok.sneakyThrow($ex);
        }
    }

    private byte[] fetchWithBasicAuth(String url, String username, String password) {
        try {
            URL url1 = new URL(url);
            URLConnection urlConnection = url1.openConnection();
            String userpass = username + ":" + password;
            // The header value is Basic followed by the Base64 encoding of username:password, set
            // before connect so it is sent with the request.
            String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userpass.getBytes()));
            urlConnection.setRequestProperty ("Authorization", basicAuth);
            urlConnection.connect();
            try (InputStream input = urlConnection.getInputStream()) {
                return ByteStreams.toByteArray(input);
            }
        } catch (Throwable $ex) {
            throw Lombok.sneakyThrow($ex);
        }
    }

    private String fetchCached(String url) {
        try {
            String html = cache.get(url);
            // A failed fetch is rethrown before the put, so errors are never cached. Two threads
            // that miss on the same URL at once may both fetch, and the later put wins.
            if (html == null) {
                byte[] htmlBytes = fetchBytes(url);
                html = new String(htmlBytes, "utf-8");
                cache.put(url, html);
            }
            return html;
        } catch (Throwable $ex) {
            throw Lombok.sneakyThrow($ex);
        }
    }

    public String readPom(String groupId, String artifactId, String version) {
        // The POM file name uses the resolved snapshot version, and the text is cached under its
        // full URL just like a directory listing.
        String snapshotAwareVersion = resolveSnapshotVersion(groupId, artifactId, version);
        return fetchCached(repositoryConfig.getRepositoryUrl() + "/" + groupId.replace('.', '/') + "/" +
                artifactId + "/" + version + "/" + artifactId + "-" + snapshotAwareVersion + ".pom");
    }
}
