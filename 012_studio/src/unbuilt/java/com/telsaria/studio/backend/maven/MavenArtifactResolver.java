/*
 * Reads a Maven-layout repository over HTTP: version lists from artifact-level maven-metadata.xml,
 * artifact bytes and POM text, turning -SNAPSHOT versions into timestamped build names first. Text
 * requests go through loadContent, which caches by URL plus credentials, while artifact bytes go
 * straight to downloadBytes. Every network request checks offline mode first and sends Basic
 * authentication when credentials are given. When the primary repository fails with an
 * IOException, artifact, POM and snapshot metadata loads retry once against a fallback URL with
 * fallback credentials, and otherwise raise a RuntimeException.
 */
package com.telsaria.studio.backend.maven;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.telsaria.studio.backend.ArtifactSource;
import com.telsaria.studio.common.Credentials;
import com.telsaria.studio.common.ProjectXmlUtils;
import com.telsaria.studio.common.ResourceLocator;
import com.telsaria.studio.common.StudioHome;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.backend.settings.ResolverSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MavenArtifactResolver implements ArtifactSource {

  private Log log = LogFactory.getLog(getClass());

  private ResolverSettings settings;

  /**
   * Holds downloaded text such as metadata and POMs, keyed by buildCacheKey; artifact bytes are
   * not stored here.
   */
  private final ArtifactCache cache = new ArtifactCache();

  /**
   * Reports whether offline mode is on; consulted before every network request.
   */
  private ResourceLocator context;

  public MavenArtifactResolver(ResolverSettings settings, ResourceLocator context) {
    this.settings = settings;
    this.context = context;
  }

  @SneakyThrows
  public Set<String> listVersions(Repository repository, String groupId, String artifactId, boolean filterPlatformVersion, boolean includeSnapshots) {

    // Group dots become path segments, e.g. group a.b and artifact lib give
    // <url>/a/b/lib/maven-metadata.xml.
    String uri = repository.getUrl() + "/" + groupId.replace(".", "/") + "/" + artifactId + "/maven-metadata.xml";
    // No fallback repository is tried here; a load failure propagates unchecked through
    // @SneakyThrows.
    String xml = loadContent(uri, repository.getUser(), repository.getPassword());

    Document metadata = ProjectXmlUtils.parse(xml, "metadata");
    Element metadataElement = metadata.getDocumentElement();

    Element versioning = DomUtil.getChild(metadataElement, "versioning");
    // Metadata without a versioning or versions element yields an empty set rather than an error.
    if (versioning == null) {
      return Collections.emptySet();
    }
    Element versions = DomUtil.getChild(versioning, "versions");
    if (versions == null) {
      return Collections.emptySet();
    }

    Set<String> versionSet = new HashSet<>();
    for (Element version : DomUtil.getChildren(versions, "version")) {
      versionSet.add(StringUtils.trimToEmpty(DomUtil.getText(version)));
    }

    // Without the flag only three-part numbers pass, e.g. 7.2.1 but not 7.2.1.RELEASE; with it an
    // optional dot and word suffix is allowed, so 7.2.1.RELEASE and 7.2.1a pass, while 7.2.1-beta
    // does not because \w excludes the hyphen.
    Pattern platformPattern = Pattern.compile("\\d+\\.\\d+\\.\\d+" + (filterPlatformVersion ? "\\.?\\w*" : ""));
    // Snapshots must have exactly two numbers, so 7.2-SNAPSHOT passes when includeSnapshots is set
    // but 7.2.1-SNAPSHOT never does.
    Pattern snapshotPattern = Pattern.compile("\\d+\\.\\d+-SNAPSHOT");

    return versionSet.stream()
        .filter(it -> platformPattern.matcher(it).matches() || (includeSnapshots && snapshotPattern.matcher(it).matches()))
        .collect(Collectors.toSet());
  }

  public @Nullable byte[] downloadArtifact(Repository repository, String group, String name, String version, String classifier) {
    return downloadArtifact(repository, group, name, version, classifier, null);
  }

  public @Nullable byte[] downloadArtifact(Repository repository, String group, String name, String version, String classifier, @Nullable String artifactType) {
    // Resolving a snapshot may itself go to the network to read version metadata.
    String fullVersion = resolveSnapshotVersion(repository, group, name, version);
    if (fullVersion == null) {
      throw new RuntimeException(String.format("Cannot evaluate snapshot aware version for '%s:%s:%s'", group, name, version));
    }

    try {
      String uri = buildArtifactUrl(repository.getUrl(), group, name, version, classifier, artifactType, fullVersion);
      return downloadBytes(uri, repository.getUser(), repository.getPassword());
    } catch (IOException e) {
      String fallbackUrl = StudioHome.fallbackUrl(repository.getUrl());
      if (StringUtils.isBlank(fallbackUrl)) {
        throw artifactError(group, name, version, e);
      }
      Credentials extraCredentials = settings.fallbackCredentials();
      if (extraCredentials == null) {
        throw artifactError(group, name, version, e);
      }
      try {
        String extraUri = buildArtifactUrl(fallbackUrl, group, name, version, classifier, artifactType, fullVersion);
        String username = extraCredentials.username;
        // One specific fallback URL expects a fixed suffix on the user name.
        if ("https://repo.vendor.example/premium".equals(fallbackUrl)) {
          username += "@vendor";
        }
        return downloadBytes(extraUri, username, extraCredentials.password);
      } catch (IOException ex) {
        // When both attempts fail, the message lists the primary failure first and the fallback
        // failure second.
        throw artifactError(group, name, version, e, ex);
      }
    }
  }

  private String buildArtifactUrl(String baseUrl, String group, String name, String version, String classifier, @Nullable String artifactType, String fullVersion) {
    String extension = (artifactType == null) ? "jar" : artifactType;
    // The directory uses the requested version and the file name the resolved one, e.g. a.b, lib,
    // 1.0-SNAPSHOT, full 1.0-T-3, classifier sources give
    // base/a/b/lib/1.0-SNAPSHOT/lib-1.0-T-3-sources.jar; a null or empty classifier adds nothing.
    return baseUrl + "/" + group.replace('.', '/') + "/" + name + "/" + version + "/" + name + "-" + fullVersion + (Strings.isNullOrEmpty(classifier) ? "" : "-" + classifier) + "." + extension;
  }

  /**
   * Non-snapshot versions come back unchanged without network access; null means the metadata
   * lacks a snapshot timestamp or build number, and callers turn that into an exception.
   */
  public @Nullable String resolveSnapshotVersion(Repository repository, String group, String name, String version) {
    int snapshotIdx = version.indexOf("-SNAPSHOT");
    if (snapshotIdx < 0) {
      return version;
    }

    String metadata = loadMetadata(repository, group, name, version);
    Document document = ProjectXmlUtils.parse(metadata, "metadata");
    Element metadataElement = document.getDocumentElement();

    Element timestampEl = ProjectXmlUtils.findElement(metadataElement, "versioning", "snapshot", "timestamp");
    if (timestampEl == null) {
      return null;
    }
    String timestamp = StringUtils.trimToEmpty(DomUtil.getText(timestampEl));
    Element buildNumberEl = ProjectXmlUtils.findElement(metadataElement, "versioning", "snapshot", "buildNumber");
    if (buildNumberEl == null) {
      return null;
    }
    String buildNumber = StringUtils.trimToEmpty(DomUtil.getText(buildNumberEl));
    String fullTimestamp = timestamp + "-" + buildNumber;
    // E.g. 1.0-SNAPSHOT with timestamp T and build number 3 gives 1.0-T-3; anything after
    // -SNAPSHOT in the input is dropped.
    return version.substring(0, snapshotIdx) + "-" + fullTimestamp;
  }

  private String loadMetadata(Repository repository, String group, String name, String version) {
    try {
      // Snapshot metadata sits in the version's own directory, unlike the artifact-level file read
      // by listVersions.
      String uri = repository.getUrl()
          + "/" + group.replace('.', '/')
          + "/" + name
          + "/" + version
          + "/maven-metadata.xml";
      return loadContent(uri, repository.getUser(), repository.getPassword());
    } catch (IOException e) {
      String fallbackUrl = StudioHome.fallbackUrl(repository.getUrl());
      if (StringUtils.isBlank(fallbackUrl)) {
        throw artifactError(group, name, version, e);
      }
      Credentials extraCredentials = settings.fallbackCredentials();
      if (extraCredentials == null) {
        throw artifactError(group, name, version, e);
      }
      try {
        String uri = fallbackUrl + "/" + group.replace('.', '/')
            + "/" + name
            + "/" + version
            + "/maven-metadata.xml";
        String username = extraCredentials.username;
        if ("https://repo.vendor.example/premium".equals(fallbackUrl)) {
          username += "@vendor";
        }
        return loadContent(uri, username, extraCredentials.password);
      } catch (IOException ex) {
        throw artifactError(group, name, version, e, ex);
      }
    }
  }

  private RuntimeException artifactError(String group, String name, String version, IOException... exceptions) {
    String errrorTail = "";
    if (exceptions.length > 0) {
      // Each exception's string form goes on its own line; with none, the message ends after the
      // colon.
      errrorTail = Joiner.on("\n").join((Object[]) exceptions);
    }
    return new RuntimeException(String.format("Cannot get artifact '%s:%s:%s': %s", group, name, version, errrorTail));
  }


  private byte[] downloadBytes(String url, @Nullable String username, @Nullable String password) throws IOException {
    // Offline mode fails here with IllegalStateException before any connection is opened.
    ensureOnline();
    log.info("[external_req] Load file content " + url);
    URLConnection conn = new URL(url).openConnection();

    // Basic authentication is sent only when both user name and password are non-blank; otherwise
    // the request is anonymous.
    if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
      String userPwd = username + ":" + password;
      conn.setRequestProperty("Authorization", "Basic " + new String(Base64.getEncoder().encode(userPwd.getBytes())));
    }

    // Read timeout is 180 seconds and connect timeout 90 seconds, both given in milliseconds.
    conn.setReadTimeout(180 * 1000);
    conn.setConnectTimeout(90 * 1000);

    conn.connect();
    try (InputStream stream = conn.getInputStream()) {
      // The whole response is read into memory; for HTTP, a missing file surfaces from
      // getInputStream as FileNotFoundException.
      return ByteStreams.toByteArray(stream);
    }
  }

  public String loadContent(String url, @Nullable String username, @Nullable String password) throws IOException {
    String cacheKey = buildCacheKey(url, username, password);
    // A cache hit avoids the network, so text fetched earlier is still served in offline mode.
    String fileContent = cache.get(cacheKey);
    if (fileContent != null) {
      return fileContent;
    } else if (cache.contains(cacheKey)) {
      // if cache has row key but content is null -> file was not found -> FileNotFoundException
      throw new FileNotFoundException(url);
    } else {
      try {
        byte[] bytes = downloadBytes(url, username, password);
        fileContent = new String(bytes, "utf-8");
        cache.put(cacheKey, fileContent);
        return fileContent;
      } catch (FileNotFoundException e) {
        // A not-found download drops the key and rethrows; other IOExceptions leave the cache as
        // it was and propagate.
        cache.remove(cacheKey);
        throw e;
      }
    }
  }

  public String buildCacheKey(String url, @Nullable String username, @Nullable String password) {
    String cacheKey = url;
    // Same condition as downloadBytes: credentials become part of the key only when both are
    // non-blank, so one URL fetched with different credentials is cached separately.
    if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
      cacheKey += "?user=" + username + "&password=" + password;
    }
    return cacheKey;
  }

  public String downloadPom(Repository repository, String group, String name, String version) {
    String fullVersion = resolveSnapshotVersion(repository, group, name, version);
    if (fullVersion == null) {
      throw new RuntimeException(String.format("Cannot evaluate snapshot aware version for '%s:%s:%s'", group, name, version));
    }
    // Same layout as buildArtifactUrl, with a .pom extension and no classifier.
    String uri = repository.getUrl() + "/" + group.replace('.', '/') + "/" + name + "/" + version + "/" + name + "-" + fullVersion + ".pom";
    try {
      return loadContent(uri, repository.getUser(), repository.getPassword());
    } catch (IOException e) {
      String fallbackUrl = StudioHome.fallbackUrl(repository.getUrl());
      if (StringUtils.isBlank(fallbackUrl)) {
        throw artifactError(group, name, version, e);
      }
      Credentials extraCredentials = settings.fallbackCredentials();
      if (extraCredentials == null) {
        throw artifactError(group, name, version, e);
      }

      String extraUri = fallbackUrl + "/" + group.replace('.', '/') + "/" + name + "/" + version + "/" + name + "-" + fullVersion + ".pom";
      String username = extraCredentials.username;
      if ("https://repo.vendor.example/premium".equals(fallbackUrl)) {
        username += "@vendor";
      }
      try {
        return loadContent(extraUri, username, extraCredentials.password);
      } catch (IOException ex) {
        // A fallback failure here reports only the URL, without the underlying exceptions.
        throw new RuntimeException(String.format("Cannot load content from url: '%s'", extraUri));
      }
    }
  }

  @Override
  public void setProject(Project project) {

  }

  @Override
  public void clearCache() {
    cache.clear();
  }

  @Override
  public void clearCache(Project project, String cubaHome) {
    // Clears every entry regardless of the arguments.
    cache.clear();
  }

  private void ensureOnline() {
    if (context.isOffline()) {
      String errorMessage = "Attempt to load remote artifact when the 'Offline' mode is on";
      log.error(errorMessage);
      throw new IllegalStateException(errorMessage);
    }
  }
}
