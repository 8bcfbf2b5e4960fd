/*
 * Fetches two JSON descriptors over HTTP, a marketplace view and a list of app components, and
 * caches each in a file under the IDE system directory with the response's ETag stored beside it.
 * Each parse method locks on its cache file and passes a parse function to
 * requestAppComponentsDescriptor. That method sends the stored ETag as If-None-Match, and
 * handleRequest either keeps the cached file on a 304 or saves the new body and ETag. The file is
 * then parsed. A failed request yields null.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceViewDescriptor;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.Function;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.io.HttpRequests;
import com.intellij.util.text.DateFormatUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HTTPDescriptorsProvider extends MarketplaceDescriptorsProvider {

    private static final Logger LOG = Logger.getInstance(HTTPDescriptorsProvider.class);
    /**
     * The cache lives in the IDE's system directory, not in a project, so every project opened in
     * the same IDE shares these files and their ETags.
     */
    private static final File DESCRIPTORS_DIR = new File(PathManager.getSystemPath(), "cuba-studio/marketplace");
    private static final File AVAILABLE_APP_COMPONENTS_FILE = new File(DESCRIPTORS_DIR, "available_app_components.json");
    private static final File MARKETPLACE_VIEW_FILE = new File(DESCRIPTORS_DIR, "marketplace_view.json");
    /**
     * Appended to a cached file's full name, so available_app_components.json gets
     * available_app_components.json.etag in the same directory.
     */
    private static final String TAG_EXT = ".etag";

    @Nullable
    @Override
    protected MarketplaceViewDescriptor parseViewDescriptorFile() {
        // Locking on the static File object makes concurrent fetches of the same descriptor wait
        // for each other across all instances of this class. The two descriptors use separate
        // locks.
        synchronized (MARKETPLACE_VIEW_FILE) {
            return requestAppComponentsDescriptor(Urls.newFromEncoded(marketplaceViewUrl()), MARKETPLACE_VIEW_FILE, file -> {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    return objectMapper.readValue(file, MarketplaceViewDescriptor.class);
                } catch (IOException e) {
                    LOG.info("Could not load group descriptors", e);
                }
                return null;
            });
        }
    }

    @Nullable
    @Override
    protected List<MarketplaceAppComponentDescriptor> parseAppComponentDescriptorsFile() {
        synchronized (AVAILABLE_APP_COMPONENTS_FILE) {
            return requestAppComponentsDescriptor(Urls.newFromEncoded(getAppComponentsListUrl()), AVAILABLE_APP_COMPONENTS_FILE, file -> {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode rootNode = objectMapper.readTree(file);
                    JsonNode appComponentsNode = rootNode.path("appComponents");
                    return parseListNode(appComponentsNode, MarketplaceAppComponentDescriptor.class, objectMapper);
                } catch (IOException e) {
                    LOG.warn("Can not parse app components descriptor data", e);
                    // Unlike the view descriptor, a parse failure here gives an empty list, while
                    // a failed request still gives null.
                    return Collections.emptyList();
                }
            });
        }
    }

    @Nullable
    private <T> T requestAppComponentsDescriptor(@NotNull Url url, @NotNull File storeFile, @NotNull Function<File, T> parseFileFunction) {
        try {
            return HttpRequests.request(url)
                    .forceHttps(forceHttps())
                    .tuner(connection -> connection.setRequestProperty("If-None-Match", storeFile.length() > 0 ? loadDescriptorFileETag(storeFile) : ""))
                    .connect(request -> handleRequest(request, storeFile, parseFileFunction));
        } catch (IOException e) {
            LOG.info("Could not load group descriptors", e);
            // Connection and download failures, including IOExceptions thrown from handleRequest,
            // end here as null. Both parse functions catch their own IOExceptions, so those never
            // reach this catch.
            return null;
        }
    }

    private <T> T handleRequest(@NotNull HttpRequests.Request request, @NotNull File storeFile, @NotNull Function<File, T> parseFileFunction) throws IOException {
        @NotNull URLConnection connection = request.getConnection();
        // Not modified since the stored ETag: reuse the cached file
        if (storeFile.length() > 0 && connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            LOG.info("Using cached " + storeFile.getAbsolutePath() +
                            " (updated at " + DateFormatUtil.formatDateTime(storeFile.lastModified()) + ")");
        } else {
            // Any other response, or a 304 while the cache file is empty, replaces the cached file
            // with the response body and then records the new ETag.
            FileUtil.ensureExists(storeFile.getParentFile());
            request.saveToFile(storeFile, null);
            String etag = connection.getHeaderField("ETag");
            saveDescriptorETag(storeFile, etag);
        }
        return parseFileFunction.fun(storeFile);
    }

    private String marketplaceViewUrl() {
        return "https://www.marketplace.example/Groups11_1.json";
    }

    private String getAppComponentsListUrl() {
        return "https://www.marketplace.example/AppComponents11_1.json";
    }

    @NotNull
    private static String loadDescriptorFileETag(@NotNull File descriptorFile) {
        File eTagFile = getDescriptorETagFile(descriptorFile);
        if (eTagFile.length() > 0) {
            try {
                List<String> lines = FileUtil.loadLines(eTagFile);
                if (lines.size() == 1) {
                    return lines.get(0);
                }
                LOG.warn("Can't load ETag from '" + eTagFile.getAbsolutePath() + "'. Unexpected number of lines: " + lines.size());
                // A file with zero or several lines is deleted, so the next download writes a
                // fresh one; a read error instead leaves the file in place.
                FileUtil.delete(eTagFile);
            } catch (IOException e) {
                LOG.warn("Can't load ETag from '" + eTagFile.getAbsolutePath() + "'", e);
            }
        }
        return "";
    }

    private static void saveDescriptorETag(@NotNull File descriptorFile, @Nullable String eTag) {
        if (eTag == null) {
            // Without an ETag header nothing is written, and any earlier .etag file stays as it
            // was.
            return;
        }
        File eTagFile = getDescriptorETagFile(descriptorFile);
        try {
            FileUtil.writeToFile(eTagFile, eTag);
        } catch (IOException e) {
            LOG.warn("Can't save descriptor ETag to '" + eTagFile.getAbsolutePath() + "'", e);
        }
    }

    @NotNull
    private static File getDescriptorETagFile(@NotNull File descriptorFile) {
        return new File(descriptorFile.getParentFile(), descriptorFile.getName() + TAG_EXT);
    }
}
