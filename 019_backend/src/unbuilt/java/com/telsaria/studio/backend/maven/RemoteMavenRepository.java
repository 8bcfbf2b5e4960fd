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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class RemoteMavenRepository {

    private static final Logger log = Logger.getInstance(RemoteMavenRepository.class);

    /**
     * Matches three dot-separated numbers with an optional dot and word suffix, e.g. "7.2.1" or
     * "7.2.1.RC1"; matches() needs the whole string to fit, so "7.2" fails.
     */
    private static final Pattern MAIN_PATTERN = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.?\\w*");

    /**
     * Matches two-part snapshot versions such as "7.2-SNAPSHOT"; a three-part "7.2.1-SNAPSHOT"
     * matches neither pattern and is dropped when mainOnly is set.
     */
    private static final Pattern SNAPSHOT_PATTERN = Pattern.compile("\\d+\\.\\d+-SNAPSHOT");

    /**
     * Shared by every fetch made through this instance, and holds both fetched bodies and
     * not-found keys.
     */
    private final ContentCache cache = new ContentCache();

    public static RemoteMavenRepository getInstance() {
        return ApplicationManager.getApplication().getComponent(RemoteMavenRepository.class);
    }

    @NotNull
    public Set<String> getArtifactVersions(@NotNull Repository repository, @NotNull String artifactGroup,
                                           @NotNull String artifactName, boolean mainOnly) {
        // Fetch failures, including a FileNotFoundException that getStringContent passes through
        // undeclared, propagate out of this method.
        String metadataContent = getMavenMetadataContent(repository, artifactGroup, artifactName);

        Element versioningElement = getVersioningElement(metadataContent);
        // Missing versioning or versions elements give an empty set rather than an error.
        if (versioningElement == null) {
            return Collections.emptySet();
        }

        Element versionElement = DomUtil.getChild(versioningElement, "versions");
        if (versionElement == null) {
            return Collections.emptySet();
        }

        // Each version text is trimmed and blanks are dropped; with mainOnly set, only pattern
        // matches are kept, e.g. "7.2.1" is kept and "7.2.1-SNAPSHOT" dropped. The result is
        // immutable.
        Set<String> versions = StreamEx.of(DomUtil.getChildren(versionElement, "version"))
                .map(child -> StringUtil.trim(DomUtil.getText(child)))
                .filter(v ->
                        StringUtil.isNotEmpty(v)
                                && (!mainOnly
                                || MAIN_PATTERN.matcher(v).matches()
                                || SNAPSHOT_PATTERN.matcher(v).matches()))
                .toImmutableSet();

        return versions;
    }

    @Nullable
    private Element getVersioningElement(String metadataContent) {
        // parse Maven metadata
        Element metadataElement = StudioXml.parseSafe(metadataContent, "metadata")
                .getDocumentElement();

        // Returns null when the root element has no versioning child.
        return DomUtil.getChild(metadataElement, "versioning");
    }

    @Nullable
    public String getArtifactReleaseVersion(Repository repository, String artifactGroup, String artifactName) {
        String metadataContent = getMavenMetadataContent(repository, artifactGroup, artifactName);

        Element versioningElement = getVersioningElement(metadataContent);
        if (versioningElement == null) {
            return null;
        }

        // The release text is returned untrimmed, unlike the entries in the versions list.
        Element releaseElement = DomUtil.getChild(versioningElement, "release");
        if (releaseElement == null) {
            return null;
        }

        return DomUtil.getText(releaseElement);
    }

    public String getMavenMetadataContent(@NotNull Repository repository, @NotNull String artifactGroup,
                                          @NotNull String artifactName) {
        ProgressManager progressManager = ProgressManager.getInstance();
        // The computable runs either inside the progress task or on the caller's thread. It reads
        // the indicator at run time, so it gets the dialog's indicator when one exists.
        ThrowableComputable<String, RuntimeException> computable = () -> {
            ProgressIndicator progressIndicator = progressManager.getProgressIndicator();
            String url = repository.getUrl();
            // A slash is added only when the URL lacks one, e.g. group "com.telsaria.cuba" and
            // artifact "cuba-global" append "com/telsaria/cuba/cuba-global/maven-metadata.xml".
            url += (!url.endsWith("/") ? "/" : "")
                    + artifactGroup.replace('.', '/') + "/" + artifactName + "/"
                    + getMavenMetadataXmlFileName(repository);

            if (progressIndicator != null) {
                progressIndicator.setText(url);
            }
            return getStringContent(url, repository.getUser(), repository.getPassword(), progressIndicator);
        };
        // On the event dispatch thread the fetch runs synchronously under a modal progress dialog
        // that cannot be cancelled and has no project; on any other thread it runs directly.
        return ApplicationManager.getApplication().isDispatchThread() ?
                progressManager.runProcessWithProgressSynchronously(computable,
                        AppResourceBundle.message("CommonLongOperations.mavenrepositories.title"),
                        false,
                        null
                )
                :
                computable.compute();
    }

    private String getMavenMetadataXmlFileName(Repository repository) {
        // File repositories use maven-metadata-local.xml, the name Maven writes in local
        // repositories; all others use maven-metadata.xml.
        return repository.isFileRepo() ? "maven-metadata-local.xml" : "maven-metadata.xml";
    }

    private byte[] getFileContent(String url, @Nullable String user, @Nullable String password,
                                  @Nullable ProgressIndicator indicator) throws IOException {
        log.info("[external_req] Load file content " + url);

        if (StringUtils.startsWith(url, "file:///")) {
            Path filePath;
            try {
                filePath = Paths.get(new URI(url));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }

            if (!Files.exists(filePath)) {
                throw new FileNotFoundException(url);
            }

            return Files.readAllBytes(filePath);
        }

        // Other URLs go over HTTP with a 5-second connect timeout and a 10-second read timeout;
        // readBytes reports progress to the indicator when one is given.
        return HttpRequests.request(url)
                .readTimeout(10_000)
                .connectTimeout(5_000)
                .tuner(connection -> {
                    // The Basic header is sent only when both user and password are non-blank; for
                    // example, user "a" and password "b" give the Base64 encoding of "a:b".
                    if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password)) {
                        String auth = user + ":" + password;
                        byte[] encodedAuth = Base64.getEncoder().encode(auth.getBytes());
                        String authHeaderValue = "Basic " + new String(encodedAuth);
                        connection.setRequestProperty("Authorization", authHeaderValue);
                    }
                })
                .readBytes(indicator);
    }

    @NotNull
    @SneakyThrows
    private String getStringContent(String url, @Nullable String user, @Nullable String password,
                                    @Nullable ProgressIndicator indicator) {
        // The key includes the credentials, so the same URL fetched with different credentials is
        // cached separately.
        String cacheKey = createCacheKey(url, user, password);
        String cachedContent = cache.getContent(cacheKey);
        if (cachedContent != null) {
            return cachedContent;
        }

        // A key that earlier failed with FileNotFoundException fails again at once without a
        // request; nothing in this class clears that mark.
        if (cache.isNotFoundUrl(cacheKey)) {
            throw new FileNotFoundException(url);
        }

        try {
            byte[] newlyContent = getFileContent(url, user, password, indicator);

            // The bytes are decoded as UTF-8 before caching.
            String stringContent = new String(newlyContent, StandardCharsets.UTF_8);
            cache.addContent(cacheKey, stringContent);

            return stringContent;
        } catch (FileNotFoundException fe) {
            // Only FileNotFoundException is remembered, so other IO errors propagate uncached and
            // the next call retries. @SneakyThrows lets the checked exception leave undeclared.
            cache.addNotFoundUrl(cacheKey);
            throw fe;
        }
    }

    public String createCacheKey(String url, @Nullable String user, @Nullable String password) {
        String key = url;
        // Credentials are appended only when both are non-blank, the same condition that sends the
        // header, so anonymous calls and calls with only one credential share the plain URL key.
        if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password)) {
            key += "?user=" + user + "&password=" + password;
        }
        return key;
    }
}
