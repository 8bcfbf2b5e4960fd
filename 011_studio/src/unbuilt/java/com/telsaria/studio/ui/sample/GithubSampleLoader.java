/*
 * Builds a sample catalog from a JSON descriptor held by the settings and fills each sample from
 * its README page. loadCatalog reads the catalog fields, then runs loadSample for every entry in
 * parallel and drops entries that fail. loadSample builds the page URL, fetches and parses it with
 * Jsoup, links the first heading, sanitises the markup and extracts a platform version.
 * downloadBytes reads a whole URL into memory for archive downloads.
 */
package com.telsaria.studio.ui.sample;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.common.SampleConfig;
import com.telsaria.studio.common.model.SampleCatalog;
import com.telsaria.studio.common.model.GitSamplesInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class GithubSampleLoader {
  private Log log = LogFactory.getLog(getClass());
  private final SampleConfig settings;

  public GithubSampleLoader(SampleConfig settings) {
    this.settings = settings;
  }

  public SampleCatalog loadCatalog() {
    JSONObject catalogJson = settings.getCatalogJson();
    if (catalogJson == null)
      throw new RuntimeException("github samples not found in '" + settings.getCatalogUrl() + "'");

    // getString throws if a key is absent, so all three keys are required in the descriptor.
    final String organizationUrl = catalogJson.getString("organization_url");
    final String queryAll = catalogJson.getString("query_all");
    final String prefix = catalogJson.getString("prefix");

    SampleCatalog catalog = new SampleCatalog(organizationUrl, queryAll, prefix);

    JSONArray jsonArray = catalogJson.getJSONArray("samples");

    List<JSONObject> sampleJsons = new ArrayList<>(jsonArray.length());
    for (int i = 0; i < jsonArray.length(); ++i) {
      sampleJsons.add(jsonArray.getJSONObject(i));
    }

    // A dedicated pool of four threads limits how many pages are fetched at once; a parallel
    // stream started inside a ForkJoinPool task runs in that pool.
    ForkJoinPool forkJoinPool = new ForkJoinPool(4);
    List<GitSamplesInfo.Sample> samples;
    try {
      // Entries for which loadSample returns null are filtered out, so the catalog can hold fewer
      // samples than the descriptor lists. Order still follows the descriptor, because the stream
      // is ordered.
      samples = forkJoinPool.submit(() ->
          sampleJsons.stream().parallel()
              .map((sampleJson) -> loadSample(catalog, sampleJson))
              .filter(Objects::nonNull)
              .collect(Collectors.toList())
      ).get();
    } catch (InterruptedException | ExecutionException e) {
      // Both interruption and a failure thrown inside loadSample, such as a missing JSON key, end
      // up here wrapped in one runtime exception.
      throw new RuntimeException("Unable to get samples, execution is interrupted", e);
    } finally {
      forkJoinPool.shutdown();
    }

    catalog.setSamples(samples);
    return catalog;
  }

  @Nullable
  private GitSamplesInfo.Sample loadSample(SampleCatalog catalog, JSONObject sampleJson) {
    String name = sampleJson.getString("name");

    GitSamplesInfo.Sample sample = new GitSamplesInfo.Sample(catalog.getPrefix());
    sample.setName(name);

    // The page URL is organization URL, a slash, the prefix and the name; for example, prefix
    // sample- and name demo give a path ending in /sample-demo.
    final String htmlUrl = catalog.getOrganizationUrl() + "/" + catalog.getPrefix() + name;
    sample.setHtmlUrl(htmlUrl);
    sample.setDescription(sampleJson.getString("description"));

    final String readmeUrl = htmlUrl + "/blob/master/README.md";
    Document document;
    try {
      document = Jsoup.connect(readmeUrl).get();
    } catch (IOException e) {
      log.error("README.md not found. URL: " + readmeUrl, e);
      return null;
    }

    Elements markdownElems = document.select("article.markdown-body");
    // Anything other than exactly one matching article, including none, is treated as a missing
    // README, and the sample is skipped.
    if (markdownElems.size() != 1) {
      log.error("README.md not found. URL: " + readmeUrl);
      return null;
    }

    Element element = markdownElems.get(0);
    // turn the leading title into a link to the sample's page
    Element h1 = element.select("h1:first-child").first();
    // The heading keeps its text, but its children are removed and replaced by a link that opens
    // the sample page in a new tab.
    if (h1 != null) {
      String title = h1.text();
      h1.empty();
      h1.appendElement("a")
          .attr("href", sample.getHtmlUrl())
          .attr("target", "_blank")
          .text(title);
    }

    String text = element.toString();
    // The relaxed whitelist is widened to keep article tags, link targets and class attributes on
    // every element, so the new link and styling classes survive cleaning. readmeUrl is the base
    // for resolving relative links.
    sample.setReadmeContent(Jsoup.clean(text, readmeUrl, Whitelist.relaxed()
        .addTags("article")
        .addAttributes("a", "target")
        .addAttributes(":all", "class")));

    // The version is searched in the uncleaned markup; if the pattern finds no match, the platform
    // version stays unset.
    Matcher matcher = Patterns.PLATFORM_VERSION_PATTERN.matcher(text);
    if (matcher.find()) {
      String group = matcher.group(1);
      sample.setPlatformVersion(group);
    }
    return sample;
  }

  @SneakyThrows
  private String fetchText(String url) {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.connect();

    int responseCode = connection.getResponseCode();
    // Any status other than 200 raises IOException, which SneakyThrows lets escape without a
    // throws clause.
    if (responseCode != 200) {
      throw new IOException("Connection failed for " + url + ". Connection status: " + responseCode);
    }

    try (InputStream inputStream = connection.getInputStream();
         Reader reader = new InputStreamReader(inputStream)) {
      return CharStreams.toString(reader);
    }
  }

  @SneakyThrows
  public byte[] downloadBytes(String url) {
    // The whole response is held in one byte array; IO failures propagate unchecked through
    // SneakyThrows.
    log.info("[external_req] Load file content " + url);
    URLConnection connection = new URL(url).openConnection();
    connection.connect();

    try (InputStream inputStream = connection.getInputStream()) {
      return ByteStreams.toByteArray(inputStream);
    }
  }
}
