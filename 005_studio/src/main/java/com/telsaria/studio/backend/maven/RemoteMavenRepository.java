/*
 * Reads Maven repository content for a project: version lists from maven-metadata files, artifact
 * bytes and POM text, each URL built from the repository root, the group with dots turned into
 * slashes, the artifact name and the version. Artifact, POM and version-metadata lookups first try
 * the given repository with its own credentials and, on an IOException, retry against a premium
 * repository URL derived by Studio, using subscription credentials. Text downloads go through a
 * ContentCache that remembers both content and not-found keys, and its snapshot contents are
 * cleared when a project closes or is reopened. Every download, local file reads included, first
 * fails with IllegalStateException when the configuration is in offline mode.
 */
package com.telsaria.studio.backend.maven;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.backend.license.SubscriptionManager;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.HttpRequestHelper;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Listens to the model holder only to reset snapshot content in the cache at project close or
 * reopen.
 */
public class RemoteMavenRepository implements ModelHolder.Listener {

    private Log log = LogFactory.getLog(getClass());

    private SubscriptionManager subscriptionManager;
    /**
     * Shared by every getStringContent call and keyed by createCacheKey, so one URL fetched with
     * different credentials is stored under separate entries.
     */
    private final ContentCache cache = new ContentCache();

    /**
     * Consulted on every download through checkOfflineMode.
     */
    private Config config;

    public RemoteMavenRepository(SubscriptionManager subscriptionManager, Config config) {
        this.subscriptionManager = subscriptionManager;
        this.config = config;
    }

    /**
     * Fetches the artifact-level metadata and returns the trimmed version strings under
     * metadata/versioning/versions that pass the filters below; a missing versioning or versions
     * element yields an empty, immutable set.
     */
    public Set<String> getArtifactVersions(Repository repository, String artifactGroup, String artifactName,
                                           boolean useMilestones, boolean useSnapshots) throws IOException {
        String mavenMetadataContent = getMavenMetadataContent(repository, artifactGroup, artifactName);

        Document metadataDoc = StudioXml.parseSafe(mavenMetadataContent, "metadata");
        Element versioningElem = DomUtil.getChild(metadataDoc.getDocumentElement(), "versioning");

        if (versioningElem == null) {
            return Collections.emptySet();
        }

        Element versionsElem = DomUtil.getChild(versioningElem, "versions");
        if (versionsElem == null) {
            return Collections.emptySet();
        }

        Set<String> versions = new HashSet<>();
        for (Element versionElem : DomUtil.getChildren(versionsElem, "version")) {
            String version = StringUtils.trimToEmpty(DomUtil.getText(versionElem));
            versions.add(version);
        }

        // Without milestones only three dot-separated number groups match, e.g. 1.2.3; with
        // milestones an optional dot and word characters may follow, so 1.2.3.RC1 and 1.2.3M2 also
        // match. The snapshot pattern needs exactly two number groups, so 1.2-SNAPSHOT passes but
        // 1.2.3-SNAPSHOT does not.
        Pattern mainPattern = Pattern.compile("\\d+\\.\\d+\\.\\d+" + (useMilestones ? "\\.?\\w*" : ""));
        Pattern snapshotPattern = Pattern.compile("\\d+\\.\\d+-SNAPSHOT");

        // A version is kept if it matches the main pattern, or the snapshot pattern when snapshots
        // are requested.
        return versions.stream()
                .filter(v -> mainPattern.matcher(v).matches()
                        || (useSnapshots && snapshotPattern.matcher(v).matches()))
                .collect(Collectors.toSet());
    }

    /**
     * Group org.example.lib and name core give <repo>/org/example/lib/core/maven-metadata.xml.
     * Unlike the version-level overload below, this lookup has no premium fallback.
     */
    public String getMavenMetadataContent(Repository repository, String artifactGroup, String artifactName) throws IOException {
        String mavenMetadataPath = repository.getUrl()
                + "/" + artifactGroup.replace(".", "/")
                + "/" + artifactName
                + "/" + getMavenMetadataXmlFileName(repository);

        return getStringContent(mavenMetadataPath, repository.getUser(), repository.getPassword());
    }

    @Nullable
    public byte[] getArtifact(Repository repository, String artifactGroup, String artifactName, String version,
                              String classifier) throws IOException {
        // A null extension makes generateFileUrl fall back to .jar.
        return getArtifact(
                repository, artifactGroup, artifactName, version, classifier, null
        );
    }

    @Nullable
    public byte[] getArtifact(Repository repository, String artifactGroup, String artifactName, String version,
                              String classifier, @Nullable String extension) throws IOException {
        // Resolves the file-name version first; for a snapshot this reads the version-level
        // metadata, which can itself throw FileNotFoundException before any download.
        String snapshotAwareVersion = getSnapshotAwareVersion(repository, artifactGroup, artifactName, version);
        if (snapshotAwareVersion == null) {
            throw new RuntimeException(String.format("Cannot evaluate snapshot aware version for '%s:%s:%s'",
                    artifactGroup, artifactName, version));
        }

        String fileUrl = generateFileUrl(
                repository.getUrl(), artifactGroup, artifactName, version, classifier, extension, snapshotAwareVersion
        );
        // First attempt uses the repository's own URL and credentials.
        try {
            return getFileContent(fileUrl, repository.getUser(), repository.getPassword());
        } catch (IOException e) {
            // A blank premium URL means this repository has no premium counterpart, so the first
            // failure is reported as not found.
            String premiumRepositoryUrl = Studio.getPremiumRepositoryUrl(repository.getUrl());
            if (StringUtils.isBlank(premiumRepositoryUrl)) {
                throw createNotFoundArtifactException(artifactGroup, artifactName, version, e);
            }

            // Without subscription credentials the premium repository is never tried.
            Pair<String, String> credentials = subscriptionManager.getPremiumRepoCredentials();
            if (credentials == null) {
                throw createNotFoundArtifactException(artifactGroup, artifactName, version, e);
            }

            try {
                fileUrl = generateFileUrl(
                        premiumRepositoryUrl, artifactGroup, artifactName, version, classifier, extension,
                        snapshotAwareVersion
                );
                String premiumUserName = credentials.first;
                // For this one premium host the subscription user name gets a fixed suffix before
                // it is used for Basic authentication.
                if ("https://premium-repo.example/premium".equals(premiumRepositoryUrl)) {
                    premiumUserName = premiumUserName + "@vendor-org";
                }
                return getFileContent(fileUrl, premiumUserName, credentials.second);
            } catch (IOException e1) {
                // Both the original and the premium failure go into the message.
                throw createNotFoundArtifactException(artifactGroup, artifactName, version, e, e1);
            }
        }
    }

    /**
     * The directory uses the requested version while the file name uses the resolved one; group
     * org.example, name lib, version 2.1, classifier sources and a null extension give
     * <url>/org/example/lib/2.1/lib-2.1-sources.jar.
     */
    private String generateFileUrl(String repositoryUrl, String artifactGroup, String artifactName, String version,
                                   String classifier, @Nullable String extension, String snapshotAwareVersion) {
        return repositoryUrl +
                "/" + artifactGroup.replace('.', '/') +
                "/" + artifactName +
                "/" + version + "/" + artifactName +
                "-" + snapshotAwareVersion +
                (Strings.isNullOrEmpty(classifier) ? "" : "-" + classifier) +
                "." + (extension == null ? "jar" : extension);
    }

    // For a '-SNAPSHOT' version returns the base version followed by the snapshot timestamp and build number
    // taken from the version's maven metadata, as used in the names of the deployed files
    @Nullable
    public String getSnapshotAwareVersion(Repository repository, String artifactGroup, String artifactName,
                                          String version) throws IOException {
        // File repositories are read as-is, with no snapshot resolution.
        if (repository.isFileRepo()) {
            return version;
        }

        int snapshotIdx = version.indexOf("-SNAPSHOT");
        if (snapshotIdx < 0) {
            return version;
        }

        // Reads the metadata inside the version directory, falling back to the premium repository
        // like getArtifact does.
        String mavenMetadataContent = getMavenMetadataContent(repository, artifactGroup, artifactName, version);
        Document metadataDoc = StudioXml.parseSafe(mavenMetadataContent, "metadata");

        Element metadataElem = metadataDoc.getDocumentElement();
        Element timestampElem = StudioXml.getDeepChild(metadataElem, "versioning", "snapshot", "timestamp");
        // Null means the version metadata has no snapshot timestamp or build number. getArtifact
        // turns this into a RuntimeException, getPomFileContent into an IOException.
        if (timestampElem == null) {
            return null;
        }
        String timestamp = StringUtils.trimToEmpty(DomUtil.getText(timestampElem));

        Element buildNumberElem = StudioXml.getDeepChild(metadataElem, "versioning", "snapshot", "buildNumber");
        if (buildNumberElem == null) {
            return null;
        }

        // Joins timestamp and build number with a hyphen and keeps the text before -SNAPSHOT, so
        // 1.0-SNAPSHOT with timestamp T and build number 5 becomes 1.0-T-5.
        timestamp += "-" + StringUtils.trimToEmpty(DomUtil.getText(buildNumberElem));

        return version.substring(0, snapshotIdx) + "-" + timestamp;
    }

    /**
     * Same URL shape as the public overload plus the version directory; every attempt goes through
     * getStringContent, so hits and misses are both cached.
     */
    private String getMavenMetadataContent(Repository repository, String artifactGroup, String artifactName,
                                           String version) throws IOException {
        String mavenMetadataPath = repository.getUrl()
                + "/" + artifactGroup.replace('.', '/')
                + "/" + artifactName
                + "/" + version
                + "/" + getMavenMetadataXmlFileName(repository);
        try {
            // first try to find an artifact in the given repository
            return getStringContent(mavenMetadataPath, repository.getUser(), repository.getPassword());
        } catch (IOException e) {
            // then try to find the artifact in the premium repository
            String premiumRepositoryUrl = Studio.getPremiumRepositoryUrl(repository.getUrl());
            if (StringUtils.isBlank(premiumRepositoryUrl)) {
                throw createNotFoundArtifactException(artifactGroup, artifactName, version, e);
            }

            Pair<String, String> credentials = subscriptionManager.getPremiumRepoCredentials();
            if (credentials == null) {
                throw createNotFoundArtifactException(artifactGroup, artifactName, version, e);
            }

            try {
                // The metadata file name is still chosen from the original repository's file-repo
                // flag.
                mavenMetadataPath = premiumRepositoryUrl
                        + "/" + artifactGroup.replace('.', '/')
                        + "/" + artifactName
                        + "/" + version
                        + "/" + getMavenMetadataXmlFileName(repository);
                String premiumUserName = credentials.first;
                if ("https://premium-repo.example/premium".equals(premiumRepositoryUrl)) {
                    premiumUserName = premiumUserName + "@vendor-org";
                }
                return getStringContent(mavenMetadataPath, premiumUserName, credentials.second);
            } catch (IOException e1) {
                throw createNotFoundArtifactException(artifactGroup, artifactName, version, e, e1);
            }
        }
    }

    /**
     * File repositories keep their metadata under the local file name, remote ones under the
     * standard one.
     */
    private String getMavenMetadataXmlFileName(Repository repository) {
        return repository.isFileRepo() ?
                "maven-metadata-local.xml" :
                "maven-metadata.xml";
    }

    /**
     * Returned rather than thrown, so callers write throw createNotFoundArtifactException(...).
     * The passed exceptions are joined by their toString with newlines after the coordinates; with
     * none, the message ends after the colon.
     */
    private FileNotFoundException createNotFoundArtifactException(String artifactGroup, String artifactName,
                                                                 String version, IOException... exceptions) {
        String exceptionMsg = "";
        if (exceptions.length > 0) {
            exceptionMsg = Joiner.on("\n").join(exceptions);
        }
        return new FileNotFoundException(String.format("Cannot get artifact '%s:%s:%s': %s",
                artifactGroup, artifactName, version, exceptionMsg));
    }

    private byte[] getFileContent(String fileUrl, @Nullable String user, @Nullable String password) throws IOException {
        checkOfflineMode();

        log.info("[external_req] Load file content " + fileUrl);
        if (StringUtils.startsWith(fileUrl, "file:///")) {
            Path path = Paths.get(URI.create(fileUrl));
            if (!Files.exists(path)) {
                // A FileNotFoundException here is what getStringContent records as a not-found
                // key.
                throw new FileNotFoundException(fileUrl);
            }
            return Files.readAllBytes(path);
        }

        URLConnection connection = HttpRequestHelper.openConnection(fileUrl);
        // Credentials are sent only when both user and password are non-blank; otherwise the
        // request is anonymous.
        if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password)) {
            String userPass = user + ":" + password;
            // The user:password pair is turned into bytes with the platform default charset before
            // Base64 encoding.
            String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userPass.getBytes()));
            connection.setRequestProperty("Authorization", basicAuth);
        }

        // Timeouts are in milliseconds: 180 seconds to read, 90 seconds to connect.
        connection.setReadTimeout(180000);
        connection.setConnectTimeout(90000);
        connection.connect();
        // The whole body is read into memory, and try-with-resources closes the stream afterwards.
        try (InputStream is = connection.getInputStream()) {
            return ByteStreams.toByteArray(is);
        }
    }

    /**
     * Answers from cached content first, then fails fast with FileNotFoundException for a key
     * already recorded as missing, without touching the network. Otherwise the download is decoded
     * as UTF-8 and stored under the key.
     */
    public String getStringContent(String fileUrl, @Nullable String user, @Nullable String password) throws IOException {
        String cacheKey = createCacheKey(fileUrl, user, password);
        String content = cache.getContent(cacheKey);
        if (content != null) {
            return content;
        }

        if (cache.isNotFoundUrl(cacheKey)) {
            throw new FileNotFoundException(fileUrl);
        }

        try {
            byte[] bytes = getFileContent(fileUrl, user, password);
            content = new String(bytes, "utf-8");
            cache.addContent(cacheKey, content);
            return content;
        } catch (FileNotFoundException e) {
            cache.addNotFoundUrl(cacheKey);
            throw e;
        }
    }

    /**
     * User and password are appended only when both are non-blank, the same rule getFileContent
     * uses for sending them, so anonymous and authenticated fetches of one URL get distinct
     * entries.
     */
    public String createCacheKey(String fileUrl, @Nullable String user, @Nullable String password) {
        String key = fileUrl;
        if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password)) {
            key += "?user=" + user + "&password=" + password;
        }
        return key;
    }

    /**
     * Same resolve-then-fallback flow as getArtifact, but for the .pom text, with no classifier
     * and through the cache. Here an unresolvable snapshot version raises IOException, and a
     * failed premium attempt raises RuntimeException naming the premium URL.
     */
    public String getPomFileContent(Repository repository, String artifactGroup, String artifactName, String version)
            throws IOException {
        String snapshotAwareVersion = getSnapshotAwareVersion(repository, artifactGroup, artifactName, version);
        if (snapshotAwareVersion == null) {
            throw new IOException(String.format("Cannot evaluate snapshot aware version for '%s:%s:%s'",
                    artifactGroup, artifactName, version));
        }
        String fileUrl = repository.getUrl() + "/" + artifactGroup.replace('.', '/') +
                "/" + artifactName + "/" + version + "/" + artifactName + "-" + snapshotAwareVersion + ".pom";
        try {
            return getStringContent(fileUrl, repository.getUser(), repository.getPassword());
        } catch (IOException e) {
            String premiumRepositoryUrl = Studio.getPremiumRepositoryUrl(repository.getUrl());
            if (StringUtils.isBlank(premiumRepositoryUrl)) {
                throw createNotFoundArtifactException(artifactGroup, artifactName, version, e);
            }

            Pair<String, String> credentials = subscriptionManager.getPremiumRepoCredentials();
            if (credentials == null) {
                throw createNotFoundArtifactException(artifactGroup, artifactName, version, e);
            }

            fileUrl = premiumRepositoryUrl + "/" + artifactGroup.replace('.', '/') +
                    "/" + artifactName + "/" + version + "/" + artifactName + "-" + snapshotAwareVersion + ".pom";
            String premiumUserName = credentials.first;
            if ("https://premium-repo.example/premium".equals(premiumRepositoryUrl)) {
                premiumUserName = premiumUserName + "@vendor-org";
            }

            try {
                return getStringContent(fileUrl, premiumUserName, credentials.second);
            } catch (IOException e1) {
                throw new RuntimeException(String.format("Cannot load content from url: '%s'", fileUrl));
            }
        }
    }

    /**
     * Nothing in the cache depends on which project opened, so this is empty.
     */
    @Override
    public void projectOpened(Project project) {
    }

    @Override
    public void projectClosed() {
        // Snapshot content can change on the server between sessions, and closing and reopening
        // both drop it while other cached content stays.
        cache.clearSnapshotContents();
    }

    @Override
    public void projectToReopened(Project project, String messages) {
        cache.clearSnapshotContents();
    }

    /**
     * The IllegalStateException is not an IOException, so the fallback catch blocks in the callers
     * do not intercept it and no premium retry happens in offline mode.
     */
    private void checkOfflineMode() {
        if (config.isOfflineMode()) {
            String errorMsg = "Attempt to load remote artifact when the 'Offline' mode is on";
            log.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }
    }
}
