/*
 * Lazily downloads a JSON studio configuration from the URL in Config and serves typed views of
 * its sections. Every getter first calls loadIfNeeded, which fetches once and caches the parsed
 * object in config. While config is null, a getter returns null or an empty collection. A failed
 * fetch leaves config null, so the next getter call tries again. In offline mode nothing is
 * fetched, but a config loaded before offline mode was turned on is still served.
 */
package com.telsaria.studio.common;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class StudioConfigLoader {

    private static final int TIMEOUT_MS = 10000;

    private Log log = LogFactory.getLog(getClass());

    /**
     * Holds the parsed response; it stays null until a fetch succeeds and is never reset
     * afterwards.
     */
    private JSONObject config;

    private Config settings;

    public StudioConfigLoader(Config settings) {
        this.settings = settings;
    }

    @Nullable
    public StudioVersion getStudioVersion() {
        loadIfNeeded();
        if (config == null) {
            return null;
        }
        // getJSONObject and getString throw JSONException when the key is missing; auto_update
        // defaults to true when absent.
        JSONObject studioVersion = config.getJSONObject("studio_version");
        return new StudioVersion(studioVersion.getString("release"),
                studioVersion.optBoolean("auto_update", true));
    }

    public Map<String, String> getTrackingAddons() {
        loadIfNeeded();
        if (config == null) {
            return Collections.emptyMap();
        }
        JSONArray trackingAddons = config.getJSONArray("tracking_addons");
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < trackingAddons.length(); i++) {
            final JSONObject addon = trackingAddons.optJSONObject(i);
            final String artifactGroup = addon.optString("artifact_group");
            final String statSymbol = addon.optString("stat_symbol");
            // Entries missing either field are dropped; a repeated artifact_group keeps the last
            // stat_symbol seen.
            if (StringUtils.isNotBlank(artifactGroup) && StringUtils.isNotBlank(statSymbol)) {
                result.put(artifactGroup, statSymbol);
            }
        }
        return result;
    }

    public Collection<String> getPlatformVersions() {
        loadIfNeeded();
        if (config == null) {
            return Collections.emptyList();
        }
        final JSONArray platformVersions = config.getJSONArray("platform_versions");

        // LinkedHashSet keeps the server's order and drops repeated versions after their first
        // occurrence.
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < platformVersions.length(); i++) {
            String version = platformVersions.optString(i);
            result.add(version);
        }
        return result;
    }

    @Nullable
    public JSONObject getGithubSamples() {
        loadIfNeeded();
        if (config == null) {
            return null;
        }

        return config.getJSONObject("github_samples");
    }

    private void loadIfNeeded() {
        if (settings.isOfflineMode()) {
            // Because each getter calls loadIfNeeded, this warning is logged on every getter call
            // while offline.
            log.warn("Unable initialize studio config(" + getConfigUrl() + ") when the 'Offline' mode is on");
            return;
        }

        if (config == null) {
            fetchConfig();
        }
    }

    public String getConfigUrl() {
        return settings.getStudioConfigUrl();
    }

    private void fetchConfig() {
        String configUrl = settings.getStudioConfigUrl();

        HttpClient httpClient = HttpClientBuilder.create()
                .setDefaultCredentialsProvider(ProxyUtils.getCredentialsFor(configUrl))
                .useSystemProperties()
                .setDefaultCredentialsProvider(ProxyUtils.getCredentialsFor(configUrl))
                .build();
        HttpGet requestGet = new HttpGet(configUrl);

        // Redirects, including relative ones, are followed; the 10 s limit covers opening the
        // connection and leasing one from the pool.
        RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                .setRedirectsEnabled(true)
                .setRelativeRedirectsAllowed(true)
                .setConnectTimeout(TIMEOUT_MS)
                .setConnectionRequestTimeout(TIMEOUT_MS)
                .build();
        requestGet.setConfig(requestConfig);

        JsonResponseHandler responseHandler = new JsonResponseHandler();
        try {
            log.info("[external_req] Load config " + configUrl);
            config = (JSONObject) httpClient.execute(requestGet, responseHandler);

        } catch (IOException e) {
            // The error is logged, not thrown, so callers see an absent config instead of an
            // exception.
            log.error("Failed to load studio config file. Url: '" + configUrl + "'", e);
        } finally {
            // The client is built for each fetch and closed here on success and failure alike.
            HttpClientUtils.closeQuietly(httpClient);
        }
    }
}
