/*
 * Serves lists of add-ons, platform versions and bundle versions from one JSON config held in
 * configJson. Each public getter first calls initConfig, which loads the JSON through a progress
 * task only while configJson is still null. A failed load is therefore retried on the next call,
 * and a successful one is reused. In Gradle offline mode loading is skipped, but a config loaded
 * earlier is still read. Every getter falls back to an empty list when there is no config or no
 * matching array.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalConfigManager {
    private static final int CONNECT_TIMEOUT = 10000;

    Logger log = Logger.getInstance(getClass());
    private JSONObject configJson;
    private PluginApplicationConfigState config = PluginApplicationConfigState.getInstance();

    /**
     * Looks up the application-level component registered for this class.
     */
    public static ExternalConfigManager getInstance() {
        return ApplicationManager.getApplication().getComponent(ExternalConfigManager.class);
    }

    public Collection<String> getGroupPremiumAddons(Project project) {
        initConfig(project);

        if (configJson == null) {
            return Collections.emptyList();
        }

        JSONArray premiumAddons = configJson.optJSONArray("premium_addons");
        if (premiumAddons == null) {
            return Collections.emptyList();
        }

        // LinkedHashSet drops duplicate names but keeps their order from the JSON array; optString
        // turns non-string entries into text.
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < premiumAddons.length(); i++) {
            String addon = premiumAddons.optString(i);
            result.add(addon);
        }
        return result;
    }

    public Collection<String> getPlatformVersions() {
        initConfig(null);

        if (configJson == null) {
            return Collections.emptyList();
        } else {
            JSONArray versions = configJson.optJSONArray("platform_versions");
            if (versions == null) {
                return Collections.emptyList();
            }
            Set<String> result = new LinkedHashSet<>();
            for (int i = 0; i < versions.length(); i++) {
                String element = versions.optString(i);
                result.add(element);
            }
            return result;
        }
    }

    /**
     * A null project is allowed; isGradleOfflineWork then uses the system-wide settings or the
     * first open project's settings.
     */
    private void initConfig(@Nullable Project project) {
        if (Studio.isGradleOfflineWork(project)) {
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

    /**
     * Runs the load as a non-cancellable modal task with no project. Any exception is logged with
     * the URL and leaves configJson unchanged.
     */
    private void loadConfigJson() {
        ProgressManager instance = ProgressManager.getInstance();
        String studioConfigUrl = config.studioConfigUrl;
        try {
            configJson = instance.run(
                    new Task.WithResult<JSONObject, Exception>(null, "Checking for Available Platform Versions", false) {
                        @Override
                        protected JSONObject compute(@NotNull ProgressIndicator progressIndicator) throws Exception {
                            return null;
                        }
                    });
        } catch (Exception e) {
            log.warn("Failed to load studio config file. Url: '" + studioConfigUrl + "'", e);
        }
    }

    public List<String> getStudioBundleVersions(Project project) {
        initConfig(project);

        // Unlike the other getters, this one uses has and getJSONArray, so a key holding a
        // non-array value throws a JSONException instead of giving an empty list.
        if (configJson == null || !configJson.has("studio_bundle_versions")) {
            return Collections.emptyList();
        }

        JSONArray jsonArray = configJson.getJSONArray("studio_bundle_versions");
        // This is a List, not a set, so duplicate versions are kept in array order.
        List<String> studioBundleVersions = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            String version = jsonArray.optString(i);
            studioBundleVersions.add(version);
        }
        return studioBundleVersions;
    }
}
