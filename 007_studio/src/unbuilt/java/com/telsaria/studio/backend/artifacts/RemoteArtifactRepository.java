/*
 * Reads a Maven-style remote repository over URL connections: version lists from
 * maven-metadata.xml, snapshot builds resolved to timestamped names, artifact jars and POM text.
 * Every URL is the configured base URL plus the group with dots turned into slashes, the artifact
 * and the version. Metadata and POM downloads go through a per-instance cache keyed by full URL,
 * while jar downloads are not cached. For jars and snapshot metadata, an anonymous download that
 * fails with an IOException is retried once with HTTP Basic authentication when credentials are
 * available; otherwise the failure becomes a RuntimeException naming the coordinates.
 */
package com.telsaria.studio.backend.artifacts;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.auth.AuthProvider;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.RepositorySettings;
import com.telsaria.studio.common.RepositoryUrls;
import com.telsaria.studio.common.ViewXmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class RemoteArtifactRepository {

    private RepositorySettings settings;
    private AuthProvider authProvider;
    /**
     * Holds downloaded metadata and POM text by full URL; entries are only added, never removed in
     * this class, so once a URL has been fetched successfully later changes on the server are not
     * seen.
     */
    private final Map<String, String> metadataCache = new ConcurrentHashMap<>();

    public RemoteArtifactRepository(RepositorySettings settings, AuthProvider authProvider) {
        this.settings = settings;
        this.authProvider = authProvider;
    }

    public Set<String> listVersions(String group, String artifact, boolean includeStudio, boolean includePremium) {
        // There is no authentication fallback here, so a failed download propagates as the
        // undeclared exception from fetchCachedMetadata.
        String metadata = fetchCachedMetadata(settings.getUrl() + "/" + group.replace(".", "/")
                + "/" + artifact + "/maven-metadata.xml");
        Element doc = DomUtil.getChild(
                ViewXmlUtils.parseDocument(metadata, "metadata").getDocumentElement(),
                "versioning");
        // A missing versioning or versions element yields an empty set rather than an error.
        if (doc == null)
            return Collections.emptySet();
        Element versionsElem = DomUtil.getChild(doc, "versions");
        if (versionsElem == null)
            return Collections.emptySet();
        Set<String> versions = new HashSet<>();

        for (Element versionElem : DomUtil.getChildren(versionsElem, "version")) {
            // Blank version text becomes an empty string and is added, but the filter below drops
            // it because it matches neither pattern.
            String version = StringUtils.trimToEmpty(DomUtil.getText(versionElem));
            versions.add(version);
        }

        // Without includeStudio only exactly three numeric parts match, e.g. 1.2.3; with it a word
        // suffix with an optional dot is allowed too, e.g. 1.2.3.beta or 1.2.3rc. A two-part
        // snapshot such as 1.2-SNAPSHOT passes only when includePremium is set, while
        // 1.2.3-SNAPSHOT matches neither pattern.
        Pattern part = Pattern.compile("\\d+\\.\\d+\\.\\d+" + (includeStudio ? "\\.?\\w*" : ""));
        Pattern snapshot = Pattern.compile("\\d+\\.\\d+-SNAPSHOT");
        return versions.stream()
                .filter(v -> part.matcher(v).matches() || includePremium && snapshot.matcher(v).matches())
                .collect(Collectors.toSet());
    }

    @Nullable
    public byte[] downloadArtifact(String group, String artifact, String version, String classifier) {
        // A snapshot becomes its timestamped build name, any other version comes back unchanged,
        // and null means the snapshot metadata lacked a timestamp or build number.
        String realVersion = resolveSnapshotVersion(group, artifact, version);
        if (realVersion == null)
            throw new RuntimeException(String.format("Cannot evaluate snapshot aware version for '%s:%s:%s'",
                    group, artifact, version));

        // The folder keeps the version as given while the file name uses the resolved one, e.g.
        // group a.b, artifact x, version 1.4-SNAPSHOT resolved to 1.4-T-7 and classifier src give
        // base/a/b/x/1.4-SNAPSHOT/x-1.4-T-7-src.jar; a null or empty classifier adds no suffix.
        StringBuilder url = new StringBuilder(settings.getUrl() + "/"
                + group.replace('.', '/') + "/" + artifact + "/" + version + "/" + artifact + "-" + realVersion
                + (Strings.isNullOrEmpty(classifier) ? "" : "-" + classifier)
                + ".jar");

        try {
            return download(url.toString());
        } catch (Exception e) {
            // download() passes IOException on without declaring it
            if (!(e instanceof IOException)) {
                throw e;
            }
            // Credentials are asked for only after an IOException; with none, the original failure
            // is wrapped without a retry.
            Credentials auth = authProvider.getCredentials();
            if (auth != null) {
                try {
                    // The retry builds the same path on the resolved base URL, which may differ
                    // from the configured one.
                    String resolvedUrl = RepositoryUrls.resolve(settings.getUrl());
                    String resolved = resolvedUrl
                            + "/" + group.replace('.', '/') + "/" + artifact + "/" + version + "/" + artifact + "-" + realVersion
                            + (Strings.isNullOrEmpty(classifier) ? "" : "-" + classifier)
                            + ".jar";
                    String userName = (String) auth.username;
                    // the premium repository gets a qualified user name
                    if ("https://premium-repo.example/premium".equals(resolvedUrl)) {
                        userName = userName + "@vendor-org";
                    }
                    return downloadWithAuth(resolved, userName, (String) auth.password);
                } catch (IOException e1) {
                    // The message carries both the anonymous and the authenticated failure, on
                    // separate lines.
                    throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s\n%s",
                            group, artifact, version, e.toString(), e1.toString()));
                }
            } else {
                throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s",
                        group, artifact, version, e.toString()));
            }
        }
    }

    @Nullable
    public String resolveSnapshotVersion(String group, String artifact, String version) {
        // Only versions containing -SNAPSHOT need metadata; anything else returns at once without
        // any download.
        int index = version.indexOf("-SNAPSHOT");
        if (index < 0)
            return version;

        Element docElement = ViewXmlUtils.parseDocument(downloadMetadata(group, artifact, version), "metadata")
                .getDocumentElement();

        Element element = ViewXmlUtils.findElement(docElement, "versioning", "snapshot", "timestamp");
        if (element == null)
            return null;

        String ts = StringUtils.trimToEmpty(DomUtil.getText(element));

        element = ViewXmlUtils.findElement(docElement, "versioning", "snapshot", "buildNumber");
        if (element == null)
            return null;

        String bn = StringUtils.trimToEmpty(DomUtil.getText(element));

        String buildVersion = ts + "-" + bn;

        // The part before -SNAPSHOT is kept and the timestamp and build number are appended, e.g.
        // 1.4-SNAPSHOT with timestamp T and build number 7 gives 1.4-T-7.
        return version.substring(0, index) + "-" + buildVersion;
    }

    private String downloadMetadata(String group, String artifact, String version) {
        // Snapshot metadata sits in the version folder, unlike the artifact-level file read by
        // listVersions.
        StringBuilder url = new StringBuilder(settings.getUrl() + "/"
                + group.replace('.', '/') + "/" + artifact + "/" + version
                + "/maven-metadata.xml");
        try {
            return fetchCachedMetadata(url.toString());
        } catch (Exception e) {
            // fetchCachedMetadata() passes IOException on without declaring it
            if (!(e instanceof IOException)) {
                throw e;
            }
            Credentials auth = authProvider.getCredentials();
            if (auth != null) {
                try {
                    String resolvedUrl = RepositoryUrls.resolve(settings.getUrl());
                    String resolved = resolvedUrl
                            + "/" + group.replace('.', '/') + "/" + artifact + "/" + version
                            + "/maven-metadata.xml";
                    String userName = (String) auth.username;
                    // the premium repository gets a qualified user name
                    if ("https://premium-repo.example/premium".equals(resolvedUrl)) {
                        userName = userName + "@vendor-org";
                    }
                    byte[] bytes = downloadWithAuth(resolved, userName, (String) auth.password);
                    // Metadata from the authenticated retry is decoded as UTF-8 but not stored in
                    // the cache, so the next call repeats the anonymous attempt first.
                    return new String(bytes, "utf-8");
                } catch (IOException e1) {
                    throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s\n%s",
                            group, artifact, version, e.toString(), e1.toString()));
                }
            } else {
                throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s",
                        group, artifact, version, e.toString()));
            }
        }
    }

    /**
     * Reads the whole response body without credentials; any failure, checked or not, is thrown on
     * through rethrow, so callers receive the IOException although no throws clause declares it.
     */
    private byte[] download(String url) {
        try {
            URLConnection urlConnection = new URL(url).openConnection();
            urlConnection.connect();
            try (InputStream inputStream = urlConnection.getInputStream()) {
                return ByteStreams.toByteArray(inputStream);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private byte[] downloadWithAuth(String url, String userName, String password) {
        try {
            URLConnection urlConnection = new URL(url).openConnection();
            // The header value is Basic followed by the Base64 form of user:password, whose bytes
            // come from the platform default charset.
            String userPassword = userName + ":" + password;
            urlConnection.setRequestProperty("Authorization",
                    "Basic " + new String(Base64.getEncoder().encode(userPassword.getBytes())));
            urlConnection.connect();
            try (InputStream inputStream = urlConnection.getInputStream()) {
                return ByteStreams.toByteArray(inputStream);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * On a miss the URL is downloaded and decoded as UTF-8 before being stored; a failed download
     * stores nothing and propagates, so it is tried again on the next call.
     */
    private String fetchCachedMetadata(String url) {
        try {
            String metadata = metadataCache.get(url);
            if (metadata == null) {
                byte[] bytes = download(url);
                metadata = new String(bytes, "utf-8");
                metadataCache.put(url, metadata);
            }
            return metadata;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public String readPom(String group, String artifact, String version) {
        // Uses the same snapshot resolution as downloadArtifact, so a snapshot POM is read under
        // its timestamped file name, and the text is cached like metadata.
        String realVersion = resolveSnapshotVersion(group, artifact, version);
        if (realVersion == null)
            throw new RuntimeException(String.format("Cannot evaluate snapshot aware version for '%s:%s:%s'",
                    group, artifact, version));
        String pomUrl = settings.getUrl() + "/" +
                group.replace('.', '/') + "/" +
                artifact + "/" +
                version + "/" +
                artifact + "-" + realVersion + ".pom";
        return fetchCachedMetadata(pomUrl);
    }

    // throws the given exception, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at each call site, so a
        // checked exception leaves undeclared; the method never returns, and its return type only
        // lets callers write throw rethrow(e) as the last statement.
        throw (T) thrown;
    }
}
