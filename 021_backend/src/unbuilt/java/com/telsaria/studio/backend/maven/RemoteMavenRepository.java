package com.telsaria.studio.backend.maven;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.util.StudioXml;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.io.HttpRequests;

import java.io.FileNotFoundException;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class RemoteMavenRepository {

    /**
     * Three numeric segments with an optional dot and word suffix: "7.2.1" and "7.2.1.BETA" match,
     * "7.2.1-rc" does not because the hyphen is not a word character.
     */
    private static final Pattern MAIN_PATTERN = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.?\\w*");
    /**
     * Exactly two numeric segments then -SNAPSHOT: "7.2-SNAPSHOT" matches, "7.2.1-SNAPSHOT" does
     * not.
     */
    private static final Pattern SNAPSHOT_PATTERN = Pattern.compile("\\d+\\.\\d+-SNAPSHOT");

    private Log log = LogFactory.getLog(getClass());

    public static RemoteMavenRepository getInstance() {
        return ApplicationManager.getApplication().getComponent(RemoteMavenRepository.class);
    }

    /**
     * One cache per component instance, shared by every call that goes through getStringContent.
     */
    private final ContentCache cache;

    public RemoteMavenRepository() {
        cache = new ContentCache();
    }

    @NotNull
    public Set<String> getArtifactVersions(@NotNull Repository repository, @NotNull String artifactGroup,
                                           @NotNull String artifactName, boolean filterVersions) {
        // A missing metadata file surfaces here as an undeclared FileNotFoundException thrown from
        // getStringContent.
        String metadataXmlContent = getMavenMetadataContent(repository, artifactGroup, artifactName);

        Element versioningElement = getVersioningElement(metadataXmlContent);
        if (versioningElement == null)
            return Collections.emptySet();

        Element versionsElement = DomUtil.getChild(versioningElement, "versions");
        if (versionsElement == null)
            return Collections.emptySet();

        // Each version text is trimmed and blanks are dropped. With filterVersions, only values
        // matching either pattern survive. The immutable result collapses duplicates.
        return StreamEx.of(DomUtil.getChildren(versionsElement, "version"))
                .map(versionElement -> StringUtil.trim(DomUtil.getText(versionElement)))
                .filter(version -> StringUtil.isNotEmpty(version) &&
                        (!filterVersions || MAIN_PATTERN.matcher(version).matches() || SNAPSHOT_PATTERN.matcher(version).matches()))
                .toImmutableSet();
    }

    @Nullable
    private Element getVersioningElement(String metadataXmlContent) {
        Element metadataElement = StudioXml.parseSafe(metadataXmlContent, "metadata")
                .getDocumentElement();
        // Null when the root has no versioning child, which both public readers treat as "nothing
        // known".
        return DomUtil.getChild(metadataElement, "versioning");
    }

    @Nullable
    public String getArtifactReleaseVersion(Repository repository, String artifactGroup, String artifactName) {
        String metadataXmlContent = getMavenMetadataContent(repository, artifactGroup, artifactName);

        Element versioningElement = getVersioningElement(metadataXmlContent);
        if (versioningElement == null)
            return null;

        Element releaseElement = DomUtil.getChild(versioningElement, "release");
        if (releaseElement == null)
            return null;

        // Returned as-is, without the trimming applied to the versions list.
        return DomUtil.getText(releaseElement);
    }

    public String getMavenMetadataContent(@NotNull Repository repository, @NotNull String artifactGroup, @NotNull String artifactName) {
        ProgressManager progressManager = ProgressManager.getInstance();
        // The URL is built inside the computable so the same work runs unchanged on either
        // threading path below.
        ThrowableComputable<String, RuntimeException> computable = () -> {
            ProgressIndicator progressIndicator = progressManager.getProgressIndicator();
            String repositoryUrl = repository.getUrl();
            // Adds the slash only when missing, e.g. "R" + "com/telsaria/cuba" +
            // "/cuba-global/maven-metadata.xml".
            String separatorPostfix = repositoryUrl.endsWith("/") ? "" : "/";
            // File repositories keep their metadata under a different name than remote ones.
            String metadataFileName = getMavenMetadataXmlFileName(repository);
            String metadataXmlUrl = repositoryUrl + separatorPostfix
                    + artifactGroup.replace('.', '/') + "/"
                    + artifactName + "/" + metadataFileName;
            if (progressIndicator != null) {
                progressIndicator.setText(metadataXmlUrl);
            }
            return getStringContent(metadataXmlUrl, repository.getUser(), repository.getPassword(), progressIndicator);
        };

        Application application = ApplicationManager.getApplication();
        // On the dispatch thread the work is moved under a modal, non-cancellable progress dialog.
        // Otherwise it computes directly with whatever progress indicator is current, possibly
        // null.
        if (application.isDispatchThread()) {
            return progressManager.runProcessWithProgressSynchronously(
                    computable,
                    AppResourceBundle.message("CommonLongOperations.mavenrepositories.title"),
                    false, null
            );
        } else {
            return computable.compute();
        }
    }

    private String getMavenMetadataXmlFileName(Repository repository) {
        return repository.isFileRepo() ? "maven-metadata-local.xml" : "maven-metadata.xml";
    }

    @SneakyThrows
    private byte[] getFileContent(String url, @Nullable String repositoryUser, @Nullable String repositoryPassword,
                                  @Nullable ProgressIndicator progressIndicator) throws FileNotFoundException {
        checkOfflineMode();

        log.info("[external_req] Load file content " + url);

        // Only this exact prefix is read from disk; every other URL goes through HttpRequests.
        if (StringUtils.startsWith(url, "file:///")) {
            Path path;
            try {
                path = Paths.get(new URI(url));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
            if (!Files.exists(path)) {
                // Lets getStringContent record the URL as not found.
                throw new FileNotFoundException(url);
            }
            return Files.readAllBytes(path);
        } else {
            // Timeouts are in milliseconds: 180 s to read and 90 s to connect.
            byte[] bytes = HttpRequests.request(url)
                    .readTimeout(180000)
                    .connectTimeout(90000)
                    .tuner(connection -> {
                        // The header is added only when both user and password are non-blank. Its
                        // value is Base64 of "user:password", for example "u:p" gives "Basic
                        // dTpw". The bytes use the platform default charset.
                        if (StringUtils.isNotBlank(repositoryUser) && StringUtils.isNotBlank(repositoryPassword)) {
                            String authString = repositoryUser + ":" + repositoryPassword;
                            String authStringEnc = new String(Base64.getEncoder().encode(authString.getBytes()));
                            connection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                        }
                    })
                    .readBytes(progressIndicator);
            return bytes;
        }

    }

    @SneakyThrows
    @NotNull
    private String getStringContent(String url, @Nullable String repositoryUser, @Nullable String repositoryPassword,
                                    @Nullable ProgressIndicator progressIndicator) {
        // Credentials are part of the key, so different accounts on the same URL never share a
        // cached answer.
        String cacheKey = createCacheKey(url, repositoryUser, repositoryPassword);
        String cachedContent = cache.getContent(cacheKey);
        if (cachedContent != null) {
            return cachedContent;
        }
        // A previously missing URL fails at once with the same exception type as a fresh miss.
        if (cache.isNotFoundUrl(cacheKey)) {
            throw new FileNotFoundException(url);
        }

        try {
            byte[] contentBytes = getFileContent(url, repositoryUser, repositoryPassword, progressIndicator);

            // Bytes are always decoded as UTF-8 before caching.
            String content = new String(contentBytes, StandardCharsets.UTF_8);
            cache.addContent(cacheKey, content);
            return content;
        } catch (FileNotFoundException e) {
            cache.addNotFoundUrl(cacheKey);
            throw e;
        }
    }

    /**
     * With user "a" and password "b", URL "U" becomes "U?user=a&password=b"; if either is blank
     * the key is the bare URL.
     */
    public String createCacheKey(String url, @Nullable String repositoryUser, @Nullable String repositoryPassword) {
        String cacheKey = url;
        if (StringUtils.isNotBlank(repositoryUser) && StringUtils.isNotBlank(repositoryPassword)) {
            cacheKey += String.format("?user=%s&password=%s", repositoryUser, repositoryPassword);
        }
        return cacheKey;
    }

    private void checkOfflineMode() {
        // Passes a null project, so the check does not depend on any particular project.
        if (Studio.isGradleOfflineWork(null)) {
            String errorMessage = "Attempt to load remote artifact when the 'Offline' mode is on";
            log.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }
    }

}
