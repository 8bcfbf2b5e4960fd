/*
 * Reads Maven-layout repository metadata, POMs and jars over HTTP for a connection's base URL.
 * Paths are built as base/group-with-slashes/artifact/..., and a snapshot version is first turned
 * into its timestamped file version by reading the version directory's maven-metadata.xml. Text
 * downloads go through a URL-keyed cache that clearCache and reset empty; jar downloads are not
 * cached. When a direct download fails and the settings give credentials and the connection has a
 * mirror URL, the same path is retried on the mirror with basic authentication. IOExceptions from
 * the fetch helpers escape unchecked through sneakyThrow, which is why callers pair their catch
 * blocks with dead throw statements.
 */
package com.telsaria.studio.backend.repository;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.ProjectListener;
import com.telsaria.studio.backend.settings.RepositorySettings;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.Project;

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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteRepository implements ProjectListener {

    private Log logger = LogFactory.getLog(getClass());

    private RepositorySettings settings;

    /**
     * Maps a full URL to its decoded text; the key ignores credentials, so once a URL has been
     * fetched, later requests for it are served from here whatever credentials they carry.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public RemoteRepository(RepositorySettings settings) {
        this.settings = settings;
    }

    public Set<String> listVersions(DatabaseConnection connection, String group, String artifact,
                                    boolean withPlatformVer, boolean withSnapshots) {
        // Example: group "org.example" and artifact "lib" give
        // base/org/example/lib/maven-metadata.xml. The text is cached, so later calls see the
        // listing as first fetched until the cache is cleared.
        String text = fetchText(connection.getUrl() + "/" + group.replace(".", "/") + "/" + artifact + "/maven-metadata.xml");
        Document doc = XmlUtils.parse(text, "metadata");
        Element root = doc.getDocumentElement();
        Element versioning = DomUtil.getChild(root, "versioning");
        // Metadata without a versioning or versions element gives an empty set instead of an
        // error.
        if (versioning == null) {
            return Collections.emptySet();
        }
        Element versionsElem = DomUtil.getChild(versioning, "versions");
        if (versionsElem == null) {
            return Collections.emptySet();
        }

        Set<String> versions = new HashSet<>();
        for (Element versionElem : DomUtil.getChildren(versionsElem, "version")) {
            String v = StringUtils.trimToEmpty(DomUtil.getText(versionElem));
            versions.add(v);
        }

        Pattern releaseVersionRegexp = Pattern.compile("\\d+\\.\\d+\\.\\d+" + (withPlatformVer ? "\\.?\\w*" : ""));
        Pattern snapshotRegexp = Pattern.compile("\\d+\\.\\d+-SNAPSHOT");

        return versions.stream()
                .filter(it -> releaseVersionRegexp.matcher(it).matches()
                        || (withSnapshots && snapshotRegexp.matcher(it).matches()))
                .collect(Collectors.toSet());
    }

    @Nullable
    public byte[] loadArtifact(DatabaseConnection connection, String group, String artifact, String version,
                               String classifier) {
        // Resolution runs first so a snapshot jar is requested under its timestamped name; null
        // means the metadata lacked a timestamp or buildNumber.
        String snapshotVersion = resolveSnapshotVersion(connection, group, artifact, version);
        if (snapshotVersion == null) {
            throw new RuntimeException(String.format("Cannot evaluate snapshot aware version for '%s:%s:%s'",
                    group, artifact, version));
        }
        // The directory keeps the requested version while the file name uses the resolved one,
        // e.g. lib at 1.0-SNAPSHOT resolved to 1.0-T-7 with classifier "sources" gives
        // .../1.0-SNAPSHOT/lib-1.0-T-7-sources.jar; a null or empty classifier adds nothing.
        String url = connection.getUrl() + "/" + group.replace('.', '/') + "/" + artifact + "/" + version + "/"
                + artifact + "-" + snapshotVersion
                + (Strings.isNullOrEmpty(classifier) ? "" : ("-" + classifier))
                + ".jar";
        try {
            // the fetch methods rethrow IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            // Jar bytes bypass the text cache, so every call downloads the jar again.
            return fetchBytes(url);
        } catch (IOException e) {
            Pair<String, String> credentials = settings.getCredentials();
            String mirror = UrlUtils.getMirrorUrl(connection.getUrl());
            // The mirror retry needs both credentials and a non-blank mirror URL; otherwise the
            // first failure is wrapped directly.
            if (credentials != null && StringUtils.isNotBlank(mirror)) {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    String artifactUrl = mirror + "/" + group.replace('.', '/') + "/" + artifact + "/" + version + "/"
                            + artifact + "-" + snapshotVersion
                            + (Strings.isNullOrEmpty(classifier) ? "" : ("-" + classifier))
                            + ".jar";
                    String username = credentials.first;
                    // For one specific mirror URL the username gets a fixed suffix before
                    // authenticating; the same rule is repeated in loadSnapshotMetadata and
                    // loadPom.
                    if("https://premium-repo.example/premium".equals(mirror)) {
                        username = username + "@premium-org";
                    }
                    return fetchBytesWithAuth(artifactUrl, username, credentials.second);
                } catch (IOException e1) {
                    // The message carries both the direct failure and the mirror failure.
                    throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s\n%s",
                            group, artifact, version, e.toString(), e1.toString()));
                }
            } else
                throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s",
                        group, artifact, version, e.toString()));
        }
    }

    @Nullable
    public String resolveSnapshotVersion(DatabaseConnection connection, String group, String artifact, String version) {
        // Everything from "-SNAPSHOT" on is replaced: 2.1-SNAPSHOT with timestamp T and
        // buildNumber 4 becomes 2.1-T-4, and a version without the marker is returned unchanged
        // with no download.
        int p = version.indexOf("-SNAPSHOT");
        if (p >= 0) {
            // This metadata lives in the version directory, not in the artifact directory that
            // listVersions reads.
            String md = loadSnapshotMetadata(connection, group, artifact, version);
            Document metaInfo = XmlUtils.parse(md, "metadata");

            Element timestampElem = XmlUtils.findElement(metaInfo.getDocumentElement(), "versioning", "snapshot", "timestamp");
            // A missing timestamp or buildNumber gives null, which loadArtifact and loadPom turn
            // into an exception.
            if (timestampElem == null)
                return null;
            String timestamp = StringUtils.trimToEmpty(DomUtil.getText(timestampElem));

            Element buildNumberElem = XmlUtils.findElement(metaInfo.getDocumentElement(), "versioning", "snapshot", "buildNumber");
            if (buildNumberElem == null)
                return null;
            String buildNumber = StringUtils.trimToEmpty(DomUtil.getText(buildNumberElem));

            String snapshotVersion = timestamp + "-" + buildNumber;
            return version.substring(0, p) + "-" + snapshotVersion;
        } else
            return version;
    }

    private String loadSnapshotMetadata(DatabaseConnection connection, String group, String artifact, String version) {
        String url = connection.getUrl() + "/" + group.replace('.', '/') + "/" + artifact + "/" + version + "/" +
                "maven-metadata.xml";
        try {
            // the fetch methods rethrow IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            // The first attempt returns cached text, but the mirror retry below reads uncached
            // bytes, so mirror metadata is downloaded again on every call.
            return fetchText(url);
        } catch (IOException e) {
            Pair<String, String> credentials = settings.getCredentials();
            String mirror = UrlUtils.getMirrorUrl(connection.getUrl());
            if (credentials != null && StringUtils.isNotBlank(mirror)) {
                try {
                    String metadataUrl = mirror + "/" + group.replace('.', '/') + "/" + artifact + "/" + version + "/"
                            + "maven-metadata.xml";
                    String username = credentials.first;
                    if("https://premium-repo.example/premium".equals(mirror)) {
                        username = username + "@premium-org";
                    }
                    byte[] bytes = fetchBytesWithAuth(metadataUrl, username, credentials.second);
                    // Mirror bytes are decoded as UTF-8, the same as in fetchCachedText.
                    return new String(bytes, "utf-8");
                } catch (IOException e1) {
                    throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s\n%s",
                            group, artifact, version, e.toString(), e1.toString()));
                }
            } else
                throw new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s",
                        group, artifact, version, e.toString()));
        }
    }

    private byte[] fetchBytes(String urlString) {
        logger.info("[external_req] Load file content " + urlString);
        try {
            URLConnection connection = new URL(urlString).openConnection();
            connection.connect();
            // try-with-resources closes the stream even when reading fails; an IOException from
            // opening or reading is rethrown unchecked.
            try (InputStream is = connection.getInputStream()) {
                return ByteStreams.toByteArray(is);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private byte[] fetchBytesWithAuth(String urlString, String username, String password) {
        logger.info("[external_req] Load file content " + urlString);
        try {
            URLConnection connection = new URL(urlString).openConnection();
            String userpass = username + ":" + password;
            // The credentials are user:password in Base64, e.g. "u:p" becomes "dTpw"; getBytes
            // here uses the platform default charset.
            String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userpass.getBytes()));
            connection.setRequestProperty("Authorization", basicAuth);
            connection.connect();
            try (InputStream is = connection.getInputStream()) {
                return ByteStreams.toByteArray(is);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the cached text for a URL or downloads and decodes it as UTF-8, using basic auth
     * when either username or password is non-blank. A failure throws before the put, so errors
     * are never cached; two threads that miss at the same time may both download, and the later
     * put wins.
     */
    private String fetchCachedText(String urlString, @Nullable String username, @Nullable String password) {
        try {
            String text = cache.get(urlString);
            if (text == null) {
                byte[] bytes = StringUtils.isBlank(username) && StringUtils.isBlank(password)
                        ? fetchBytes(urlString)
                        : fetchBytesWithAuth(urlString, username, password);
                // new String with a charset name declares UnsupportedEncodingException, which is
                // an IOException, so this catch compiles without a dead throw.
                text = new String(bytes, "utf-8");
                cache.put(urlString, text);
            }
            return text;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private String fetchText(String urlString) {
        return fetchCachedText(urlString, null, null);
    }

    /**
     * Resolves the snapshot version, then requests artifact-resolved.pom and falls back to the
     * mirror with credentials; unlike the jar path, both attempts go through the text cache, and
     * each error message names only the URL that failed.
     */
    public String loadPom(DatabaseConnection connection, String group, String artifact, String version) {
        String snapshotVersion = resolveSnapshotVersion(connection, group, artifact, version);
        if (snapshotVersion == null) {
            throw new RuntimeException(String.format("Cannot evaluate snapshot aware version for '%s:%s:%s'",
                    group, artifact, version));
        }
        String pomUrl = connection.getUrl() + "/" + group.replace('.', '/') + "/" + artifact + "/" + version + "/"
                + artifact + "-" + snapshotVersion + ".pom";
        try {
            // the fetch methods rethrow IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            return fetchText(pomUrl);
        } catch (IOException e) {
            Pair<String, String> credentials = settings.getCredentials();
            String mirror = UrlUtils.getMirrorUrl(connection.getUrl());
            if (credentials != null && StringUtils.isNotBlank(mirror)) {
                String artifactUrl = mirror + "/" + group.replace('.', '/') + "/" + artifact + "/" + version + "/"
                        + artifact + "-" + snapshotVersion + ".pom";
                String username = credentials.first;
                if("https://premium-repo.example/premium".equals(mirror)) {
                    username = username + "@premium-org";
                }
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // The mirror result is cached under the mirror URL, separate from the direct
                    // URL.
                    return fetchCachedText(artifactUrl, username, credentials.second);
                } catch (IOException e1) {
                    throw new RuntimeException(String.format("Cannot load content from url: '%s'", artifactUrl));
                }
            } else {
                throw new RuntimeException(String.format("Cannot load content from url: '%s'", pomUrl));
            }
        }
    }

    @Override
    public void init(Project project) {

    }

    @Override
    public void clearCache() {
        // After this, the next listing, metadata or POM request downloads again.
        cache.clear();
    }

    @Override
    public void reset(Project project, String reason) {
        cache.clear();
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original checked exception is thrown as it is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e), and the
        // method never returns normally.
        throw (T) thrown;
    }
}
