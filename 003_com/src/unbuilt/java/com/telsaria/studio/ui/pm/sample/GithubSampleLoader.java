/*
 * Builds the sample catalog and downloads samples. loadSamples reads a JSON description from the
 * common service and then fetches each listed sample's README page in parallel, keeping the page
 * HTML and a platform version; samples whose page can't be read are dropped. downloadSample
 * fetches a sample's archive, unpacks it into the project folder and moves the archive's single
 * top-level folder up one level. Network and file errors leave these methods through rethrow, so
 * checked exceptions reach callers without being wrapped or declared.
 */
package com.telsaria.studio.ui.pm.sample;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.CommonService;
import com.telsaria.studio.common.model.SampleCatalog;
import com.telsaria.studio.common.model.RepositoryInfo;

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
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GithubSampleLoader {

    private Log log = LogFactory.getLog(getClass());

    private final CommonService sampleSource;

    public GithubSampleLoader(CommonService sampleSource) {
        this.sampleSource = sampleSource;
    }

    public SampleCatalog loadSamples() {
        JSONObject samplesJson = sampleSource.loadSamplesJson();
        // A null JSON aborts the whole load. The keys organization_url, query_all, prefix and
        // samples must all be present, because getString and getJSONArray throw on a missing key.
        if (samplesJson == null)
            throw new RuntimeException("github samples not found in '" + sampleSource.getSamplesSource() + "'");
        String organizationUrl = samplesJson.getString("organization_url");
        String queryAll = samplesJson.getString("query_all");
        String prefix = samplesJson.getString("prefix");

        final SampleCatalog catalog = new SampleCatalog(organizationUrl, queryAll, prefix);

        JSONArray children = samplesJson.getJSONArray("samples");
        // The JSONArray is copied into a list so that a parallel stream can split it.
        List<JSONObject> childJsonList = new ArrayList<>(children.length());
        for (int i = 0; i < children.length(); i++) {
            JSONObject childJson = children.getJSONObject(i);
            childJsonList.add(childJson);
        }

        // A dedicated pool of four threads caps the number of README requests running at once. A
        // parallel stream started from a task in this pool runs its work in this pool rather than
        // in the common pool.
        final ForkJoinPool pool = new ForkJoinPool(4);

        List<RepositoryInfo> samples;
        try {
            // Each sample costs one page request. createSample returns null on failure and those
            // entries are filtered out, while collect keeps the order of the samples array.
            samples = pool.submit(() -> childJsonList.stream().parallel()
                    .map(childJson -> createSample(catalog, childJson))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()))
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("Unable to get samples, execution is interrupted", e);
        } finally {
            // The pool is shut down in every case so its threads don't outlive the call.
            pool.shutdown();
        }

        catalog.setSamples(samples);
        return catalog;
    }

    @Nullable
    private RepositoryInfo createSample(SampleCatalog catalog, JSONObject childJson) {
        String name = childJson.getString("name");
        RepositoryInfo sample = new RepositoryInfo(catalog.getPrefix());
        sample.setName(name);

        // With organization URL O, prefix p- and name demo, this gives O/p-demo; the README page
        // is that URL plus /blob/master/README.md.
        String htmlUrl = catalog.getOrganizationUrl() + "/" + catalog.getPrefix() + name;
        sample.setHtmlUrl(htmlUrl);
        sample.setDescription(childJson.getString("description"));

        String readmeUrl = htmlUrl + "/blob/master/README.md";
        try {
            Document doc = Jsoup.connect(readmeUrl).get();
            Elements elements = doc.select("article.markdown-body");
            // Exactly one matching article is required; zero or several are logged and the sample
            // is skipped.
            if (elements.size() != 1) {
                log.error("README.md not found. URL: " + readmeUrl);
                return null;
            }

            Element article = elements.get(0);
            // A leading h1 keeps its text but becomes a link to the sample's page that opens in a
            // new browser tab.
            Element h1 = article.select("h1:first-child").first();
            if (h1 != null) {
                String content = h1.text();
                h1.empty();
                h1.appendElement("a")
                        .attr("href", sample.getHtmlUrl())
                        .attr("target", "_blank")
                        .text(content);
            }

            // The stored README is the article's outer HTML, including the rewritten heading.
            String readmeContent = article.toString();
            sample.setReadmeContent(readmeContent);

            // find platform version
            Matcher matcher = StudioRegex.PLATFORM_VERSION_IN_README.matcher(readmeContent);
            // Only the first match counts, and its first group becomes the platform version; with
            // no match the version stays unset.
            if (matcher.find()) {
                String group = matcher.group(1);
                sample.setPlatformVersion(group);
            }

            return sample;
        } catch (IOException e) {
            log.error("README.md not found. URL: " + readmeUrl, e);
            return null;
        }
    }

    public Path downloadSample(RepositoryInfo sample, Path projectPath) {
        try {
            // The archive goes into a temp directory that the inner finally deletes whether or not
            // the unzip succeeds.
            Path tmpProjectPath = StudioFiles.createTempDirectory();
            try {
                // download and unzip
                Path tmpZipFile = tmpProjectPath.resolve("master.zip");
                Files.write(tmpZipFile, fetchBytes(sample.getMasterZipUrl()));
                StudioFiles.unzip(tmpZipFile, projectPath);
            } finally {
                StudioFiles.deleteTempDirectory(tmpProjectPath);
            }
            File projectPathFile = projectPath.toFile();

            // After the unzip, the project path must hold exactly one entry. Its contents are
            // copied up and the entry is removed, so a project path that already held files fails
            // with IllegalArgumentException.
            File[] baseDirArr = projectPathFile.listFiles();
            if (baseDirArr != null && baseDirArr.length == 1) {
                FileUtils.copyDirectory(baseDirArr[0], projectPathFile);
                StudioFiles.deleteDirectory(baseDirArr[0].toPath());
            } else {
                throw new IllegalArgumentException();
            }
            return projectPath;
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as the same object.
            throw rethrow(t);
        }
    }

    private String fetchText(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            int status = conn.getResponseCode();
            // Any status other than 200 becomes an IOException that carries the URL and the
            // status.
            if (status != 200)
                throw new IOException("Connection failed for " + url + ". Connection status: " + status);
            try (InputStream inputStream = conn.getInputStream()) {
                // An InputStreamReader without a charset decodes with the platform default.
                try (Reader reader = new InputStreamReader(inputStream)) {
                    return CharStreams.toString(reader);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public byte[] fetchBytes(String url) {
        try {
            log.info("[external_req] Load file content " + url);
            URL url1 = new URL(url);
            URLConnection urlConnection = url1.openConnection();
            urlConnection.connect();
            try (InputStream zipStream = urlConnection.getInputStream()) {
                // The whole response body is buffered in memory.
                return ByteStreams.toByteArray(zipStream);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast erases to Throwable, so the original object is thrown as it is. The
        // RuntimeException return type only lets callers write throw rethrow(t), so the compiler
        // sees the method end there.
        throw (T) thrown;
    }
}
