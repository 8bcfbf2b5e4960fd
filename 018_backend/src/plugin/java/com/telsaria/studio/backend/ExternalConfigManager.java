/*
 * Fetches a JSON config file from the URL held in the plugin's application settings and exposes
 * selected sections of it as collections or objects. Each public accessor first calls initConfig,
 * which loads the file only if it is not already cached and Gradle offline mode is off. Loading
 * runs synchronously under a modal progress dialog. A failed load is logged and leaves the cache
 * null, so accessors return empty results or null and the next call tries again.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.io.HttpRequests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalConfigManager {

    /**
     * Connect timeout for the config request, in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private Logger log = Logger.getInstance(getClass());

    /**
     * Parsed config cache. It is null until a load succeeds, so every accessor checks it after
     * initConfig.
     */
    private JSONObject configJson;

    private PluginApplicationConfigState config;

    public ExternalConfigManager(PluginApplicationConfigState config) {
        this.config = config;
    }

    /**
     * Returns the instance registered as an application component, so all callers share one cache.
     */
    public static ExternalConfigManager getInstance() {
        return ApplicationManager.getApplication().getComponent(ExternalConfigManager.class);
    }

    /**
     * @return pairs: tracking addon artifact group = stats symbol
     */
    public Map<String, String> getTrackingAddons() {
        initConfig();

        if (configJson == null) {
            return Collections.emptyMap();
        }

        // Unlike the other list accessors, this one requires the "tracking_addons" key to be
        // present.
        JSONArray trackingAddonsJson = configJson.getJSONArray("tracking_addons");
        Map<String, String> res = new HashMap<>();
        for (int i = 0; i < trackingAddonsJson.length(); i++) {
            JSONObject addonJson = trackingAddonsJson.optJSONObject(i);
            String group = addonJson.optString("artifact_group");
            String symbol = addonJson.optString("stat_symbol");
            // Entries with a blank group or symbol are skipped. For a duplicate group, the later
            // symbol overwrites the earlier one.
            if (StringUtils.isNotBlank(group) && StringUtils.isNotBlank(symbol)) {
                res.put(group, symbol);
            }
        }
        return res;
    }

    public Collection<String> getGroupPremiumAddons() {
        initConfig();

        if (configJson == null) {
            return Collections.emptyList();
        }

        JSONArray premiumAddonsJson = configJson.optJSONArray("premium_addons");
        if (premiumAddonsJson == null) {
            return Collections.emptyList();
        }

        // LinkedHashSet drops repeated names but keeps config order, e.g. ["a","b","a"] gives [a,
        // b].
        Set<String> res = new LinkedHashSet<>();
        for (int i = 0; i < premiumAddonsJson.length(); i++) {
            res.add(premiumAddonsJson.optString(i));
        }
        return res;
    }

    public Collection<String> getPlatformVersions() {
        initConfig();

        if (configJson == null) {
            return Collections.emptyList();
        }

        JSONArray platformVersionsJson = configJson.optJSONArray("platform_versions");
        if (platformVersionsJson == null) {
            return Collections.emptyList();
        }
        Set<String> res = new LinkedHashSet<>();
        for (int i = 0; i < platformVersionsJson.length(); i++) {
            res.add(platformVersionsJson.optString(i));
        }
        return res;
    }

    public List<String> getStudioBundleVersions(Project project) {
        initConfig();

        // The has check lets the getJSONArray call below assume the key exists.
        if (configJson == null || !configJson.has("studio_bundle_versions")) {
            return Collections.emptyList();
        }

        JSONArray studioBundleVersionsJson = configJson.getJSONArray("studio_bundle_versions");
        // A List keeps duplicates and order exactly as they appear in the config.
        List<String> res = new ArrayList<>();
        for (int i = 0; i < studioBundleVersionsJson.length(); i++) {
            res.add(studioBundleVersionsJson.optString(i));
        }
        return res;
    }

    @Nullable
    public JSONObject getGithubSamplesJson() {
        initConfig();

        if (configJson == null) {
            return null;
        }

        // Requires the "github_samples" key once the config has loaded.
        return configJson.getJSONObject("github_samples");
    }

    private void initConfig() {
        // Offline mode only blocks a new load. A config cached before offline mode was turned on
        // is still served.
        if (GradleSystemSettings.getInstance().isOfflineWork()) {
            log.warn("Unable initialize studio config(" + config.studioConfigUrl + ") when the 'Offline' mode is on");
            return;
        }

        // Loads only while nothing is cached, so a failed attempt is retried on the next accessor
        // call.
        if (configJson == null) {
            loadConfigJson();
        }
    }

    public String getStudioConfigUrl() {
        return config.studioConfigUrl;
    }

    private void loadConfigJson() {
        ProgressManager instance = ProgressManager.getInstance();

        String studioConfigUrl = config.studioConfigUrl;
        // Runs inside the progress task. The task's indicator is passed to readString, which
        // returns the whole response body as a string.
        ThrowableComputable<JSONObject, IOException> computable = () -> {
            ProgressIndicator progressIndicator = instance.getProgressIndicator();

            log.info("[external_req] Load config " + studioConfigUrl);
            String entityFile = HttpRequests.request(studioConfigUrl)
                    .connectTimeout(CONNECT_TIMEOUT)
                    .readString(progressIndicator);

            return new JSONObject(entityFile);
        };

        try {
            // Blocks the caller until the request finishes. The false argument makes the dialog
            // non-cancellable, and null means no project is attached.
            configJson = instance.runProcessWithProgressSynchronously(computable,
                    "Checking for Available Platform Versions", false,null);
        } catch (IOException e) {
            // The IOException is logged and swallowed, so configJson keeps its previous value.
            log.warn("Failed to load studio config file. Url: '" + studioConfigUrl + "'", e);
        }
    }
}
