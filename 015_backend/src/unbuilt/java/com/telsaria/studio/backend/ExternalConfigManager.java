/*
 * Fetches a JSON configuration document from the URL stored in the plugin's application config and
 * answers lists of premium add-ons, platform versions and studio bundle versions from it. Each
 * getter first calls initConfig, which skips the fetch when Gradle offline work is on and
 * otherwise downloads the document only while nothing is cached yet. The parsed JSONObject is kept
 * in a field; a failed download leaves it null, so the getters return empty collections and the
 * next call tries again.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalConfigManager {
    /**
     * In milliseconds, and used for both the connect and the read timeout.
     */
    private static final int CONNECT_TIMEOUT = 10_000; //10 sec.
    Logger log = Logger.getInstance(getClass());
    /**
     * Null until a download succeeds; once set it is not reloaded.
     */
    private JSONObject configJson;
    private PluginApplicationConfigState config = PluginApplicationConfigState.getInstance();

    public static ExternalConfigManager getInstance() {
        return ApplicationManager.getApplication().getComponent(ExternalConfigManager.class);
    }

    public Collection<String> getGroupPremiumAddons(Project project) {
        initConfig(project);
        if (configJson == null) {
            return Collections.emptyList();
        }

        JSONArray configsJson = configJson.optJSONArray("premium_addons");
        if (configsJson == null) {
            return Collections.emptyList();
        }

        // A LinkedHashSet drops repeated entries while keeping the document's order.
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < configsJson.length(); i++) {
            result.add(configsJson.optString(i));
        }
        return result;
    }

    public Collection<String> getPlatformVersions(Project currentProject) {
        initConfig(currentProject);
        if (configJson == null) {
            return Collections.emptyList();
        }

        JSONArray configsJson = configJson.optJSONArray("platform_versions");
        if (configsJson == null) {
            return Collections.emptyList();
        }

        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < configsJson.length(); i++) {
            result.add(configsJson.optString(i));
        }
        return result;
    }

    private void initConfig(Project currentProject) {
        // Offline mode returns before any network access, yet a document cached by an earlier call
        // still serves the getters.
        if (Studio.isGradleOfflineWork(currentProject)) {
            log.warn("Unable initialize studio config(" + config.studioConfigUrl + ") when the 'Offline' mode is on");
            return;
        }

        if (configJson == null) {
            loadConfigJson();
        }

    }

    public String getStudioConfigUrl() {
        return config.studioConfigUrl;
    }

    private void loadConfigJson() {
        ProgressManager progressManager = ProgressManager.getInstance();
        final String configUrl = config.studioConfigUrl;
        try {
            // Runs the download as a non-cancellable progress task with no project and waits for
            // its result; any exception thrown by compute reaches the catch below.
            configJson = progressManager.run(
                    new Task.WithResult<JSONObject, Exception>(null,
                            "Checking for Available Platform Versions", false) {
                        @Override
                        protected JSONObject compute(@NotNull ProgressIndicator indicator) throws Exception {
                            // Connects directly, bypassing any configured proxy, with a ten-second
                            // limit on connecting and on each read.
                            URLConnection connection = new URL(configUrl).openConnection(Proxy.NO_PROXY);
                            connection.setConnectTimeout(CONNECT_TIMEOUT);
                            connection.setReadTimeout(CONNECT_TIMEOUT);
                            try (InputStream is = connection.getInputStream()) {
                                String str = IOUtils.toString(is, StandardCharsets.UTF_8);
                                // Throws if the body is not a JSON object, which is logged and
                                // leaves the cache empty.
                                return new JSONObject(str);
                            }
                        }
                    });

        } catch (Exception e) {
            log.warn("Failed to load studio config file. Url: '" + configUrl + "'", e);
        }
    }


    public List<String> getStudioBundleVersions(Project currentProject) {
        initConfig(currentProject);
        // Unlike the other getters this one checks with has and then uses getJSONArray, which
        // throws if the key holds something other than an array.
        if (configJson == null || !configJson.has("studio_bundle_versions")) {
            return Collections.emptyList();
        }

        JSONArray studioBundleVersions = configJson.getJSONArray("studio_bundle_versions");
        // A plain list, so repeated versions are kept in order.
        List<String> result = new ArrayList<>();
        for (int i = 0; i < studioBundleVersions.length(); i++) {
            result.add(studioBundleVersions.optString(i));
        }
        return result;
    }
}
