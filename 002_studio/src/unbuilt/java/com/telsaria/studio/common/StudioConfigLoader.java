/*
 * Fetches a JSON configuration document over HTTP and serves the Studio version, the platform
 * version list and the samples section from it. Each getter first calls ensureLoaded, which skips
 * the network in offline mode and otherwise fetches only while no document is held. A failed fetch
 * leaves config null, so the getters return null or an empty list and the next call tries again.
 */
package com.telsaria.studio.common;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class StudioConfigLoader {
    /**
     * Used for both the connect timeout and the wait for a pooled connection; the socket read
     * timeout stays at the default.
     */
    private static final int TIMEOUT_MS = 10_000;

    private Log log = LogFactory.getLog(getClass());

    private JSONObject config;
    private Settings settings;

    public StudioConfigLoader(Settings settings) {
        this.settings = settings;
    }

    @Nullable
    public LastVersion getStudioVersion() {
        ensureLoaded();
        if (config == null)
            return null;

        JSONObject json = config.getJSONObject("studio_version");
        // release must be present or getString throws; auto_update defaults to true when absent.
        return new LastVersion(json.getString("release"), json.optBoolean("auto_update", true));
    }

    public Collection<String> getPlatformVersions() {
        ensureLoaded();
        if (config == null)
            return Collections.emptyList();

        JSONArray jsonArray = config.getJSONArray("platform_versions");
        // Keeps insertion order and drops repeats, so ["7.1","7.0","7.1"] gives 7.1 then 7.0.
        Set<String> result = new LinkedHashSet<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(jsonArray.optString(i));
        }
        return result;
    }

    @Nullable
    public JSONObject getGithubSamples() {
        ensureLoaded();
        if (config == null)
            return null;

        return config.getJSONObject("github_samples");
    }

    private void ensureLoaded() {
        // In offline mode the warning is logged on every call, and a document loaded earlier is
        // still served.
        if (settings.isOfflineMode()) {
            log.warn("Unable initialize studio config(" + getStudioConfigUrl() + ") when the 'Offline' mode is on");
            return;
        }
        if (config == null)
            fetchConfig();
    }

    public String getStudioConfigUrl() {
        return settings.getStudioConfigUrl();
    }

    private void fetchConfig() {
        String url = settings.getStudioConfigUrl();

        // useSystemProperties lets JVM system properties such as proxy settings apply to this
        // client.
        CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build();

        HttpGet request = new HttpGet(url);
        request.setConfig(RequestConfig.copy(RequestConfig.DEFAULT)
                .setRedirectsEnabled(true)
                .setRelativeRedirectsAllowed(true)
                .setConnectTimeout(TIMEOUT_MS)
                .setConnectionRequestTimeout(TIMEOUT_MS)
                .build());

        JsonResponseHandler responseHandler = new JsonResponseHandler();

        // The client is closed when the block ends, whether the request succeeds or throws.
        try (client) {
            log.info("[external_req] Load config " + url);
            config = client.execute(request, responseHandler);
        } catch (IOException e) {
            log.error("Failed to load studio config file. Url: '" + url + "'", e);
        }
    }
}
