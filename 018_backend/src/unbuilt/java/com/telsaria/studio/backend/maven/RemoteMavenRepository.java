package com.telsaria.studio.backend.maven;

import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.util.StudioXml;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.util.io.HttpRequests;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RemoteMavenRepository {

    private Log log = LogFactory.getLog(getClass());

    private final ContentCache cache = new ContentCache();

    private GradleSystemSettings gradleSystemSettings;

    public RemoteMavenRepository(GradleSystemSettings gradleSystemSettings) {
        this.gradleSystemSettings = gradleSystemSettings;
    }

    public static RemoteMavenRepository getInstance() {
        // The instance is the one registered as an application-level component.
        return ApplicationManager.getApplication().getComponent(RemoteMavenRepository.class);
    }

    public Set<String> getArtifactVersions(Repository repository, String groupId, String artifactId,
                                           boolean strictRelease) {
        String content = getMavenMetadataContent(repository, groupId, artifactId);

        Document document = StudioXml.parseSafe(content, "metadata");

        Element metadata = document.getDocumentElement();

        Element versioning = DomUtil.getChild(metadata, "versioning");
        // Metadata without a versioning or a versions element yields an empty set.
        if (versioning == null)
            return Collections.emptySet();

        Element versions = DomUtil.getChild(versioning, "versions");
        if (versions == null)
            return Collections.emptySet();

        Set<String> result = new HashSet<>();

        List<Element> list = DomUtil.getChildren(versions, "version");
        for (Element v : list) {
            // Versions are trimmed and collected into a set, so repeated entries collapse and an
            // empty version element becomes "".
            result.add(StringUtils.trimToEmpty(DomUtil.getText(v)));
        }

        // With strictRelease, "1.2.3" and "1.2.3.RELEASE" pass, "1.2.3-RC1" fails because the
        // hyphen is not a word character, "7.2-SNAPSHOT" passes the snapshot pattern, and
        // "7.2.1-SNAPSHOT" and "" match neither.
        Pattern releasePattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.?\\w*");
        Pattern snapshotPattern = Pattern.compile("\\d+\\.\\d+-SNAPSHOT");

        return result.stream()
                .filter(s -> !strictRelease ||
                        releasePattern.matcher(s).matches() || snapshotPattern.matcher(s).matches())
                .collect(Collectors.toSet());
    }

    public String getMavenMetadataContent(Repository repository, String groupId, String artifactId) {
        ProgressManager progressManager = ProgressManager.getInstance();
        // The fetch blocks the caller under a modal progress dialog that cannot be cancelled.
        return progressManager.runProcessWithProgressSynchronously(() -> {
            ProgressIndicator indicator = progressManager.getProgressIndicator();
            // Group dots become path segments: com.telsaria.cuba and cuba-global give <repo
            // url>/com/telsaria/cuba/cuba-global/maven-metadata.xml.
            String url = repository.getUrl() + "/" + groupId.replace(".", "/") + "/"
                    + artifactId + "/" + getMavenMetadataXmlFileName(repository);
            indicator.setText(url);
            // getStringContent declares no checked exceptions, so a FileNotFoundException from it
            // reaches callers of this method undeclared.
            return getStringContent(url, repository.getUser(), repository.getPassword(), indicator);
        }, "Requesting Maven Metadata", false, null);
    }

    private String getMavenMetadataXmlFileName(Repository repository) {
        // File repositories are read through maven-metadata-local.xml; all others through
        // maven-metadata.xml.
        return repository.isFileRepo() ? "maven-metadata-local.xml" : "maven-metadata.xml";
    }

    @SneakyThrows
    private byte[] getFileContent(String url, @Nullable String user, @Nullable String pass,
                                  @Nullable ProgressIndicator indicator) throws FileNotFoundException {
        log.info("[external_req] Load file content " + url);

        if (org.apache.commons.lang.StringUtils.startsWith(url, "file:///")) {
            String filePath = org.apache.commons.lang.StringUtils.substringAfter(url, "file:///");
            Path path = Paths.get(filePath);
            if (!path.isAbsolute())
                path = Paths.get("/" + filePath);
            // This FileNotFoundException is what getStringContent records as a not-found URL.
            if (!Files.exists(path))
                throw new FileNotFoundException(url);

            return Files.readAllBytes(path);
        } else {
            // Offline mode is checked only here, so file repositories are still read while
            // offline.
            checkOfflineMode();
            // Timeouts are in milliseconds: three minutes to read, ninety seconds to connect.
            return HttpRequests.request(url)
                    .readTimeout(180000)
                    .connectTimeout(90000)
                    .tuner(connection -> {
                        // The Authorization header is sent only when both user and password are
                        // non-blank, the same rule createCacheKey uses.
                        if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(pass)) {
                            String auth = user + ":" + pass;
                            connection.setRequestProperty("Authorization", "Basic " +
                                    new String(Base64.getEncoder().encode(auth.getBytes())));
                        }
                    })
                    .readBytes(indicator);
        }
    }

    @SneakyThrows
    private String getStringContent(String url, @Nullable String user, @Nullable String pass,
                                    @Nullable ProgressIndicator indicator) {
        String key = createCacheKey(url, user, pass);

        // A cached body is returned without any fetch or offline check.
        String content = cache.getContent(key);
        if (content != null)
            return content;

        // A URL that was not found before fails again at once, without a new request.
        if (cache.isNotFoundUrl(key))
            throw new FileNotFoundException(url);

        try {
            byte[] bytes = getFileContent(url, user, pass, indicator);
            String result = new String(bytes, StandardCharsets.UTF_8);

            // Only successful bodies, decoded as UTF-8, are cached; failures other than
            // FileNotFoundException are not recorded, so the next call tries again.
            cache.addContent(key, result);

            return result;
        } catch (FileNotFoundException e) {
            cache.addNotFoundUrl(key);
            throw e;
        }
    }

    public String createCacheKey(String url, @Nullable String user, @Nullable String pass) {
        String key = url;
        // With user u and password p, a URL X gives the key "X?user=u&password=p"; if either is
        // blank the key is X alone, so the same URL with different credentials is cached
        // separately.
        if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(pass)) {
            key += "?user=" + user + "&password=" + pass;
        }
        return key;
    }

    private void checkOfflineMode() {
        if (gradleSystemSettings.isOfflineWork()) {
            // The exception is raised only for non-file URLs, and
            // MavenRepository.getArtifactVersions checks offline mode before calling in.
            String msg = "Attempt to load remote artifact when the 'Offline' mode is on";
            log.error(msg);
            throw new IllegalStateException(msg);
        }
    }
}
