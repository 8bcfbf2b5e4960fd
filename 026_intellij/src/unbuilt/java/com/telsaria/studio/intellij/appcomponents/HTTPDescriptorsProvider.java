/*
 * Downloads marketplace descriptor JSON into cache files under the IDE system directory, then
 * parses those files. ETags let an unchanged file be reused. Each override locks its own cache
 * file, then tries the resource URLs in order; the first one that completes without an IOException
 * has its zone marked preferred and its parsed result returned. handleRequest keeps the cached
 * file on a 304 response, or overwrites it and stores the new ETag in a sidecar file; either way
 * it then runs the parse function on the file. If every URL fails, the result is null.
 */
package com.telsaria.studio.intellij.appcomponents;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsaria.studio.backend.ResourceUrl;
import com.telsaria.studio.backend.UrlManager;
import com.telsaria.studio.intellij.account.service.StoreUrlManager;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceViewDescriptor;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.Function;
import com.intellij.util.Urls;
import com.intellij.util.io.HttpRequests;
import com.intellij.util.io.HttpRequests.Request;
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
     * The cache directory holds both descriptor files and their .etag sidecar files.
     */
    private static final File DESCRIPTORS_DIR = new File(PathManager.getSystemPath(), "cuba-studio/marketplace");
    private static final File AVAILABLE_APP_COMPONENTS_FILE = new File(DESCRIPTORS_DIR, "available_app_components.json");
    private static final File MARKETPLACE_VIEW_FILE = new File(DESCRIPTORS_DIR, "marketplace_view.json");
    private static final String TAG_EXT = ".etag";
    private final StoreUrlManager storeUrlManager = StoreUrlManager.getInstance();
    private final UrlManager urlManager = UrlManager.getInstance();

    @Nullable
    @Override
    protected MarketplaceViewDescriptor parseViewDescriptorFile() {
        // Locking the shared static File object stops two calls from any instance from writing and
        // reading this cache file at the same time.
        synchronized (MARKETPLACE_VIEW_FILE) {
            return requestAppComponentsDescriptor(marketplaceViewUrls(), MARKETPLACE_VIEW_FILE, file -> {
                try {
                    // A parse failure is logged and returns null, the same result as a failed
                    // download.
                    return new ObjectMapper().readValue(file, MarketplaceViewDescriptor.class);
                } catch (IOException e) {
                    LOG.info("Could not load group descriptors", e);
                    return null;
                }
            });
        }
    }

    @Nullable
    @Override
    protected List<MarketplaceAppComponentDescriptor> parseAppComponentDescriptorsFile() {
        synchronized (AVAILABLE_APP_COMPONENTS_FILE) {
            return requestAppComponentsDescriptor(getAppComponentsListUrls(), AVAILABLE_APP_COMPONENTS_FILE,
                    file -> {
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            JsonNode tree = mapper.readTree(file);
                            // path() returns a missing node rather than null when "appComponents"
                            // is absent, so parseListNode always receives a node; a parse failure
                            // here gives an empty list, not null.
                            return parseListNode(tree.path("appComponents"), MarketplaceAppComponentDescriptor.class, mapper);
                        } catch (IOException e) {
                            LOG.warn("Can not parse app components descriptor data", e);
                            return Collections.emptyList();
                        }
                    }
            );
        }
    }

    @Nullable
    private <T> T requestAppComponentsDescriptor(List<ResourceUrl> urls,
                                                 @NotNull File file, @NotNull Function<File, T> parseFileFunction) {

        // URLs are tried in list order: an IOException moves on to the next URL, while any other
        // exception propagates out.
        for (ResourceUrl url : urls) {
            try {
                // If-None-Match carries the stored ETag only when the cached file has content;
                // otherwise the header is sent with an empty value.
                final T descriptor = HttpRequests.request(Urls.newFromEncoded(url.getUrl()))
                        .forceHttps(forceHttps())
                        .tuner(connection ->
                                connection.setRequestProperty("If-None-Match", file.length() > 0 ? loadDescriptorFileETag(file) : ""))
                        .connect(request -> handleRequest(request, file, parseFileFunction));

                // Reached whenever no IOException occurred, even if the parse function returned
                // null or the server answered not modified.
                urlManager.markZoneAsPreferred(url.getResourceZone());
                return descriptor;
            } catch (IOException e) {
                LOG.info("Could not load group descriptors (" + url.getResourceZone() + ")", e);
            }
        }
        // Returned when the URL list is empty or every attempt threw an IOException.
        return null;
    }

    private <T> T handleRequest(@NotNull Request request, @NotNull File file,
                                @NotNull Function<File, T> function) throws IOException {

        URLConnection connection = request.getConnection();
        // Reuse needs both a non-empty local file and a 304; a 304 without a cached file still
        // goes to the saving branch. Reading the response code is what makes the request happen.
        if (file.length() > 0 && connection instanceof HttpURLConnection &&
                ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            LOG.info("Using cached " + file.getAbsolutePath() + " (updated at " + DateFormatUtil.formatDateTime(file.lastModified()) + ")");
        } else {
            // The parent directory is created first because on the first run it does not exist.
            FileUtil.ensureExists(file.getParentFile());
            request.saveToFile(file, null);
            // When the response has no ETag header, nothing is written and any earlier sidecar is
            // left as it was.
            saveDescriptorETag(file, connection.getHeaderField("ETag"));
        }

        // Parsing runs in both branches, so a cached file is read and parsed again on every call.
        return function.fun(file);
    }

    private List<ResourceUrl> marketplaceViewUrls() {
        return this.storeUrlManager.getMarketplaceViewUrls();
    }

    private List<ResourceUrl> getAppComponentsListUrls() {
        return this.storeUrlManager.getMarketplaceAppComponentsListUrls();
    }

    @NotNull
    private static String loadDescriptorFileETag(@NotNull File descriptorFile) {
        // The sidecar is named after the descriptor plus ".etag", for example
        // marketplace_view.json.etag.
        File descriptorETagFile = getDescriptorETagFile(descriptorFile);
        if (descriptorETagFile.length() > 0) {
            try {
                List<String> lines = FileUtil.loadLines(descriptorETagFile);
                // A sidecar must hold exactly one line; otherwise it is deleted and "" is
                // returned, so the stored ETag is not used.
                if (lines.size() != 1) {
                    LOG.warn("Can't load ETag from '" + descriptorETagFile.getAbsolutePath() + "'. Unexpected number of lines: " + lines.size());
                    FileUtil.delete(descriptorETagFile);
                    return "";
                }
                return lines.get(0);
            } catch (IOException e) {
                // A read failure is only logged and falls through to the empty result below.
                LOG.warn("Can't load ETag from '" + descriptorETagFile.getAbsolutePath() + "'", e);
            }
        }
        return "";
    }

    private static void saveDescriptorETag(@NotNull File descriptorFile, @Nullable String eTag) {
        if (eTag != null) {
            File descriptorETagFile = getDescriptorETagFile(descriptorFile);
            try {
                FileUtil.writeToFile(descriptorETagFile, eTag);
            } catch (IOException e) {
                LOG.warn("Can't save descriptor ETag to '" + descriptorETagFile.getAbsolutePath() + "'", e);
            }
        }
    }

    @NotNull
    private static File getDescriptorETagFile(@NotNull File descriptorFile) {
        return new File(descriptorFile.getParentFile(), descriptorFile.getName() + TAG_EXT);
    }

}
