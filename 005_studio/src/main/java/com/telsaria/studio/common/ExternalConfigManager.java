/*
 * Fetches a remote JSON settings document once over HTTP and answers queries about versions,
 * addons and samples from it. Each public getter first calls initConfig, which loads only while
 * nothing is cached and never in offline mode. A getter whose load failed returns null or an empty
 * collection, and the next call tries again. The document URL comes from Config.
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

public class ExternalConfigManager {

    /**
     * In milliseconds, used for both the connect timeout and the connection-request timeout.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private Log log = LogFactory.getLog(getClass());

    /**
     * Stays null until a load succeeds; once set, it is reused even after offline mode is turned
     * on.
     */
    private JSONObject configJson;
    private Config config;

    public ExternalConfigManager(Config config) {
        this.config = config;
    }

    @Nullable
    public StudioVersion getStudioVersion() {
        initConfig();
        if (configJson == null)
            return null;

        // getJSONObject and getString throw if "studio_version" or "release" is absent, while
        // auto_update defaults to true.
        JSONObject studioVersionJson = configJson.getJSONObject("studio_version");
        return new StudioVersion(studioVersionJson.getString("release"), studioVersionJson.optBoolean("auto_update", true));
    }

    // key - artifact group, value - stat symbol
    public Map<String, String> getTrackingAddons() {
        initConfig();
        if (configJson == null)
            return Collections.emptyMap();

        // A missing "tracking_addons" array makes getJSONArray throw, unlike the optJSONArray
        // calls used by the later getters.
        JSONArray trackingAddons = configJson.getJSONArray("tracking_addons");
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < trackingAddons.length(); i++) {
            JSONObject trackingAddon = trackingAddons.optJSONObject(i);
            String artifactGroup = trackingAddon.optString("artifact_group");
            String statSymbol = trackingAddon.optString("stat_symbol");
            // Entries with a blank group or symbol are dropped; for a repeated group, the later
            // entry replaces the earlier one.
            if (StringUtils.isNotBlank(artifactGroup) && StringUtils.isNotBlank(statSymbol)) {
               result.put(artifactGroup, statSymbol);
            }
        }
        return result;
    }

    public Collection<String> getGroupPremiumAddons() {
        initConfig();
        if (configJson == null)
            return Collections.emptyList();

        JSONArray premiumAddonsJson = configJson.optJSONArray("premium_addons");
        if (premiumAddonsJson == null)
            return Collections.emptyList();

        // The insertion-ordered set keeps array order and drops repeated names.
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < premiumAddonsJson.length(); i++) {
            result.add(premiumAddonsJson.optString(i));
        }
        return result;
    }

    public Collection<String> getPlatformVersions() {
        initConfig();
        if (configJson == null)
            return Collections.emptyList();

        // A missing "platform_versions" gives an empty list. File order is kept and duplicates are dropped.
        JSONArray platformVersionsJson = configJson.optJSONArray("platform_versions");
        if (platformVersionsJson == null)
            return Collections.emptyList();
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < platformVersionsJson.length(); i++) {
            result.add(platformVersionsJson.optString(i));
        }
        return result;
    }

    @Nullable
    public JSONObject getGithubSamplesJson() {
        initConfig();
        if (configJson == null)
            return null;

        // Throws if the document lacks "github_samples".
        return configJson.getJSONObject("github_samples");
    }

    /**
     * The offline check comes first, so no network request is made in that mode, and each call
     * only logs a warning.
     */
    private void initConfig() {
        if (config.isOfflineMode()) {
            log.warn("Unable initialize studio config(" + getStudioConfigUrl() + ") when the 'Offline' mode is on");
            return;
        }
        if (configJson == null) {
            loadConfigJson();
        }
    }

    public String getStudioConfigUrl() {
        return config.getStudioConfigUrl();
    }

    private void loadConfigJson() {
        String studioConfigUrl = config.getStudioConfigUrl();
        // useSystemProperties makes the client take proxy and similar settings from JVM system
        // properties.
        HttpClient client = HttpClientBuilder.create()
                .setDefaultCredentialsProvider(HttpRequestHelper.createCredentialProvider(studioConfigUrl))
                .useSystemProperties()
                .setDefaultCredentialsProvider(HttpRequestHelper.createCredentialProvider(studioConfigUrl))
                .build();

        HttpGet request = new HttpGet(studioConfigUrl);
        // Redirects are followed. The socket read timeout is left at the RequestConfig default.
        RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                .setRedirectsEnabled(true)
                .setRelativeRedirectsAllowed(true)
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .build();
        request.setConfig(requestConfig);
        JsonResponseHandler responseHandler = new JsonResponseHandler();

        try {
            log.info("[external_req] Load config " + studioConfigUrl);
            // On IOException the field stays null, so a later getter retries the request. The
            // finally block closes the client whether or not the request succeeds.
            configJson = (JSONObject) client.execute(request, responseHandler);
        } catch (IOException e) {
            log.error("Failed to load studio config file. Url: '" + studioConfigUrl + "'", e);
        } finally {
            HttpClientUtils.closeQuietly(client);
        }
    }
}
