/*
 * Builds the list of sample projects from the samples section of the external studio config, and
 * downloads a chosen sample's archive into a target folder. getSamplesInfo reads the config keys
 * and then calls createSampleInfo for every listed sample on a small dedicated thread pool. Each
 * sample's rendered README page is fetched from GitHub and sanitized, and samples whose README
 * cannot be loaded are dropped. importProject needs only a Sample: it fetches the archive bytes
 * through getByteContent, unpacks them and flattens the single top-level folder into the target.
 */
package com.telsaria.studio.ui.pm.sample;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.telsaria.studio.common.ExternalConfigManager;
import com.telsaria.studio.common.HttpRequestHelper;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.model.GitSamplesInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class GitHubApiWorker {
    private Log log = LogFactory.getLog(getClass());

    private final ExternalConfigManager externalConfigManager;

    public GitHubApiWorker(ExternalConfigManager externalConfigManager) {
        this.externalConfigManager = externalConfigManager;
    }

    /**
     * Fails with a RuntimeException naming the config URL when the config has no samples section.
     * A missing organization_url, query_all, prefix or samples key fails in the org.json getters.
     * The result keeps the config order of the samples, minus those that came back null.
     */
    public GitSamplesInfo getSamplesInfo() throws IOException, JSONException {
        @Nullable JSONObject samplesInfoJson = externalConfigManager.getGithubSamplesJson();
        if (samplesInfoJson == null) {
            throw new RuntimeException("github samples not found in '" + externalConfigManager.getStudioConfigUrl() + "'");
        }

        String organizationUrl = samplesInfoJson.getString("organization_url");
        String queryAll = samplesInfoJson.getString("query_all");
        String prefix = samplesInfoJson.getString("prefix");

        GitSamplesInfo gitSamplesInfo = new GitSamplesInfo(organizationUrl, queryAll, prefix);

        JSONArray samplesJsonArray = samplesInfoJson.getJSONArray("samples");
        List<JSONObject> samplesJsonItems = new ArrayList<>(samplesJsonArray.length());
        for (int i = 0; i < samplesJsonArray.length(); i++) {
            samplesJsonItems.add(samplesJsonArray.getJSONObject(i));
        }
        List<GitSamplesInfo.Sample> samples;
        // The parallel stream is submitted from inside this pool, so its work runs on this pool's
        // four threads rather than the common pool, and at most four README pages are fetched at
        // once. collect on the ordered list stream keeps the original sample order.
        ForkJoinPool forkJoinPool = new ForkJoinPool(4);
        try {
            samples = forkJoinPool.submit(() ->
                            samplesJsonItems.stream().parallel()
                                    .map(sampleItemJson -> createSampleInfo(gitSamplesInfo, sampleItemJson))
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toList())
            ).get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption and task failures are both rethrown unchecked; the finally block shuts
            // the pool down in every case.
            throw new RuntimeException("Unable to get samples, execution is interrupted", e);
        } finally {
            forkJoinPool.shutdown();
        }
        gitSamplesInfo.setSamples(samples);

        return gitSamplesInfo;
    }

    /**
     * Returns null, after logging, when the README page cannot be fetched or does not hold exactly
     * one rendered markdown article; getSamplesInfo filters these nulls out.
     */
    @Nullable
    private GitSamplesInfo.Sample createSampleInfo(GitSamplesInfo gitSamplesInfo, JSONObject sampleJson) {
        String name = sampleJson.getString("name");
        GitSamplesInfo.Sample sample = new GitSamplesInfo.Sample(gitSamplesInfo.getPrefix());
        sample.setName(name);

        // The prefix is glued directly to the name: organization URL O, prefix p- and name demo
        // give O/p-demo, and the README page is then O/p-demo/blob/master/README.md.
        String htmlUrl = gitSamplesInfo.getOrganizationUrl() + "/" + gitSamplesInfo.getPrefix() + name;
        sample.setHtmlUrl(htmlUrl);
        sample.setDescription(sampleJson.getString("description"));

        String readmeUrl = htmlUrl + "/blob/master/README.md";
        try {
            // Loads the rendered HTML page of the README rather than raw markdown, so the content
            // is taken from the page's markdown article element.
            Document document = Jsoup.connect(readmeUrl).get();
            Elements elements = document.select("article.markdown-body");
            if (elements.size() != 1) {
                log.error("README.md not found. URL: " + readmeUrl);
                return null;
            }
            Element element = elements.get(0);
            // A leading h1 that is the article's first child becomes a link to the sample page
            // that opens in a new tab. Its text is kept and its former child nodes are dropped.
            Element heading = element.select("h1:first-child").first();
            if (heading != null) {
                String headingText = heading.text();
                heading.empty();
                heading.appendElement("a")
                        .attr("href", sample.getHtmlUrl())
                        .attr("target", "_blank")
                        .text(headingText);
            }
            String readmeContent = element.toString();
            // The relaxed whitelist is widened to keep link targets and class attributes on every
            // element. Relative links stay relative instead of being resolved against readmeUrl.
            Whitelist whitelist = Whitelist.relaxed()
                    .addAttributes("a", "target")
                    .addAttributes(":all", "class")
                    .preserveRelativeLinks(true);
            sample.setReadmeContent(Jsoup.clean(readmeContent, readmeUrl, whitelist));

            // The platform version is matched against the uncleaned HTML, so it still sees text
            // the whitelist would strip. Only group 1 of the first match is used, and the version
            // stays unset when nothing matches.
            Matcher matcher = StudioRegex.PLATFORM_VERSION_IN_README.matcher(readmeContent);
            if (matcher.find()) {
                sample.setPlatformVersion(matcher.group(1));
            }
            return sample;
        } catch (IOException e) {
            log.error("README.md not found. URL: " + readmeUrl, e);
        }
        return null;
    }

    /**
     * Expects toPath to be empty or missing, as OkClickAction checks, because afterwards it must
     * hold exactly one entry, the archive's top-level folder. That folder's content is copied up
     * into toPath and the folder is removed; otherwise IllegalArgumentException is thrown.
     * Download and unzip failures propagate as IOException.
     */
    public Path importProject(GitSamplesInfo.Sample sample, Path toPath) throws IOException {
        // download master zip
        Path tempPath = StudioFiles.createTempDirectory();
        try {
            Path tempZip = tempPath.resolve("master.zip");
            byte[] zipContent = getByteContent(sample.getMasterZipUrl());
            Files.write(tempZip, zipContent);

            StudioFiles.unzip(tempZip, toPath);
        } finally {
            // The temporary archive is removed before the layout check, so it is gone on both
            // outcomes, and also when the download or the unzip fails.
            StudioFiles.deleteRecursivelySafe(tempPath);
        }

        File toFile = toPath.toFile();
        File[] files = toFile.listFiles();
        // listFiles returns null when toPath is not a readable directory, which also ends in the
        // exception below.
        if (files != null && files.length == 1) {
            FileUtils.copyDirectory(files[0], toFile);
            StudioFiles.deleteRecursively(files[0].toPath());
            return toPath;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Returns the body only for HTTP 200; any other status becomes an IOException carrying the
     * status code.
     */
    @SuppressWarnings("Guava")
    private String getContent(String urlValue) throws IOException {
        URL url = new URL(urlValue);

        HttpURLConnection connection = (HttpURLConnection) HttpRequestHelper.openConnection(url);
        connection.connect();

        int statusConnection = connection.getResponseCode();

        if (statusConnection != HttpURLConnection.HTTP_OK) {
            throw new IOException("Connection failed for " + urlValue + ". Connection status: " + statusConnection);
        }
        try (InputStream stream = connection.getInputStream();
             Reader reader = new InputStreamReader(stream)) {
            return CharStreams.toString(reader);
        }
    }

    /**
     * Reads the whole response body into memory and returns it as is; errors from connecting or
     * reading propagate as IOException.
     */
    @SuppressWarnings({"Guava", "WeakerAccess"})
    public byte[] getByteContent(String urlValue) throws IOException {
        log.info("[external_req] Load file content " + urlValue);

        URLConnection connection = HttpRequestHelper.openConnection(urlValue);
        connection.connect();
        try (InputStream inputStream = connection.getInputStream()) {
            return ByteStreams.toByteArray(inputStream);
        }
    }
}
