package com.telsaria.studio.backend.maven;

import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.util.StudioXml;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.io.HttpRequests;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteMavenRepository {

    private static final Logger log = Logger.getInstance(RemoteMavenRepository.class);

    /**
     * Matches three numeric parts with an optional suffix, such as 6.10.2 or 6.10.2.RC1, but not
     * 6.10.2-SNAPSHOT because the hyphen is not a word character.
     */
    private static final Pattern MAIN_PATTERN = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.?\\w*");
    /**
     * Matches only two-part snapshots, such as 6.10-SNAPSHOT; 6.10.1-SNAPSHOT matches neither
     * pattern.
     */
    private static final Pattern SNAPSHOT_PATTERN = Pattern.compile("\\d+\\.\\d+-SNAPSHOT");

    /**
     * The cache lives as long as this application-level component, so it is shared by all callers
     * and repositories.
     */
    private final ContentCache cache = new ContentCache();

    public static RemoteMavenRepository getInstance() {
        return ApplicationManager.getApplication().getComponent(RemoteMavenRepository.class);
    }

    @NotNull
    public Set<String> getArtifactVersions(@NotNull Repository repository,
                                           @NotNull String artifactGroup,
                                           @NotNull String artifactName,
                                           boolean filterVersions) {
        // A fetch failure, including a missing file, propagates as an exception instead of giving
        // an empty set.
        String mavenMetadataContent = getMavenMetadataContent(repository, artifactGroup, artifactName);

        Element versioningElement = getVersioningElement(mavenMetadataContent);
        if (versioningElement == null) {
            return Collections.emptySet();
        }

        Element versionsElement = DomUtil.getChild(versioningElement, "versions");
        if (versionsElement == null) {
            return Collections.emptySet();
        }

        // Entries are trimmed and blank ones dropped. When filterVersions is false, every other
        // entry is kept; otherwise, an entry is kept only if it matches one of the two patterns.
        // The result is an immutable set.
        return StreamEx.of(DomUtil.getChildren(versionsElement, "version"))
                .map(element -> StringUtil.trim(DomUtil.getText(element)))
                .filter(versionItem -> StringUtil.isNotEmpty(versionItem)
                        && (!filterVersions
                        || MAIN_PATTERN.matcher(versionItem).matches()
                        || SNAPSHOT_PATTERN.matcher(versionItem).matches()))
                .toImmutableSet();
    }

    @Nullable
    private Element getVersioningElement(String mavenMetadataContent) {
        Document metadataDoc = StudioXml.parseSafe(mavenMetadataContent, "metadata");

        // Returns null when the root element has no versioning child, which callers treat as no
        // versions.
        return DomUtil.getChild(metadataDoc.getDocumentElement(), "versioning");
    }

    @Nullable
    public String getArtifactReleaseVersion(Repository repository, String artifactGroup, String artifactName) {
        String mavenMetadataContent = getMavenMetadataContent(repository, artifactGroup, artifactName);

        Element versioningElement = getVersioningElement(mavenMetadataContent);
        if (versioningElement == null) {
            return null;
        }

        Element releaseElement = DomUtil.getChild(versioningElement, "release");
        if (releaseElement == null) {
            return null;
        }

        // The release text is returned untrimmed, unlike the entries in getArtifactVersions.
        return DomUtil.getText(releaseElement);
    }

    public String getMavenMetadataContent(@NotNull Repository repository,
                                          @NotNull String artifactGroup,
                                          @NotNull String artifactName) {
        ProgressManager progressManager = ProgressManager.getInstance();
        // The URL is built inside the operation so that it can be shown as progress text in
        // whichever thread runs it.
        ThrowableComputable<String, RuntimeException> operation = () -> {
            ProgressIndicator progressIndicator = progressManager.getProgressIndicator();

            String url = repository.getUrl();
            // E.g. base repo/m, group com.telsaria.cuba and name cuba-global give
            // repo/m/com/telsaria/cuba/cuba-global/maven-metadata.xml. The slash is added only
            // when missing.
            String mavenMetadataXmlUrl = url
                    + (!url.endsWith("/") ? "/" : "")
                    + artifactGroup.replace('.', '/') + "/"
                    + artifactName + "/"
                    + getMavenMetadataXmlFileName(repository);

            // Off the dispatch thread, there may be no current indicator, so the text is set only
            // when one exists.
            if (progressIndicator != null) {
                progressIndicator.setText(mavenMetadataXmlUrl);
            }

            return getStringContent(mavenMetadataXmlUrl, repository.getUser(),
                    repository.getPassword(), progressIndicator);
        };

        // On the dispatch thread, the fetch runs under a non-cancellable modal progress dialog
        // with no project.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            return progressManager.runProcessWithProgressSynchronously(operation,
                    AppResourceBundle.message("CommonLongOperations.mavenrepositories.title"),
                    false, null);
        }

        // The operation's exception type is RuntimeException, but getStringContent uses
        // SneakyThrows, so IOExceptions still reach the caller unchanged.
        return operation.compute();
    }

    private String getMavenMetadataXmlFileName(Repository repository) {
        // File repositories use the local metadata file name.
        return repository.isFileRepo() ? "maven-metadata-local.xml" : "maven-metadata.xml";
    }

    private byte[] getFileContent(String url, @Nullable String user,
                                  @Nullable String password, @Nullable ProgressIndicator progressIndicator)
            throws IOException {
        log.info("[external_req] Load file content " + url);

        if (StringUtils.startsWith(url, "file:///")) {
            Path placePath;
            try {
                placePath = Paths.get(new URI(url));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
            if (!Files.exists(placePath)) {
                throw new FileNotFoundException(url);
            }
            return Files.readAllBytes(placePath);
        } else {
            // Every other URL is fetched over HTTP with a 5 second connect timeout and a 10 second
            // read timeout.
            return HttpRequests.request(url)
                    .readTimeout(10_000)
                    .connectTimeout(5_000)
                    .tuner(connection -> {
                        // Basic authentication is sent only when both user and password are
                        // non-blank, matching the rule in createCacheKey.
                        if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password)) {
                            String userPassBase64 = Base64.getEncoder()
                                    .encodeToString((user + ":" + password).getBytes());
                            connection.setRequestProperty("Authorization", "Basic " + userPassBase64);
                        }
                    })
                    .readBytes(progressIndicator);
        }
    }

    @SneakyThrows
    @NotNull
    private String getStringContent(String url, @Nullable String user,
                                    @Nullable String password,
                                    @Nullable ProgressIndicator progressIndicator) {
        // The key includes the credentials, so the same URL read with different accounts gets
        // separate cache entries.
        String cacheKey = createCacheKey(url, user, password);
        String s = cache.getContent(cacheKey);
        if (s != null) {
            return s;
        }

        // A URL already recorded as missing fails at once with FileNotFoundException, without
        // another request.
        if (cache.isNotFoundUrl(cacheKey)) {
            throw new FileNotFoundException(url);
        }

        try {
            byte[] fileContent = getFileContent(url, user, password, progressIndicator);
            // Bytes are decoded as UTF-8 before being cached, so later hits return the same
            // string.
            String strContent = new String(fileContent, StandardCharsets.UTF_8);
            cache.addContent(cacheKey, strContent);
            return strContent;
        } catch (FileNotFoundException e) {
            cache.addNotFoundUrl(cacheKey);
            throw e;
        }
    }

    /**
     * Builds the cache key from the URL, adding credentials only when both are non-blank: url
     * repo/m.xml with user u and password p gives repo/m.xml?user=u&password=p.
     */
    public String createCacheKey(String url, @Nullable String user, @Nullable String password) {
        String cacheKey = url;
        if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password)) {
            cacheKey += ("?user=" + user + "&password=" + password);
        }
        return cacheKey;
    }
}
