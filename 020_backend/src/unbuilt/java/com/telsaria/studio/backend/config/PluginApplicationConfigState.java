/*
 * Holds application-wide plugin settings that the IDE persists to an XML storage file, with
 * defaults taken from a bundled resource. getState hands back this instance so its public fields
 * are serialized, and loadState copies a deserialized bean onto it. The class also works out
 * whether the anonymous statistics notification should still be shown.
 */
package com.telsaria.studio.backend.config;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "CubaPluginApplicationSettings",
        storages = @Storage("cuba-plugin-application-config.xml"),
        defaultStateAsResource = true)
public class PluginApplicationConfigState implements PersistentStateComponent<PluginApplicationConfigState> {

    /**
     * Upper bound for notificationWasShown; once the counter reaches it,
     * isIgnoreStatisticsNotification returns true.
     */
    private static final int MAX_STATISTICS_NOTIFICATION_COUNT = 3;

    public boolean askSaveDropScripts = true;
    public boolean warningIfPortInUse = true;
    public boolean transactionBlockFolding = true;
    public boolean useEmbeddedBrowser = false;
    public boolean suggestTrialSubscription = true;

    public String repositoryUrl;
    public String repositoryUser;
    public String studioConfigUrl = "http://files.vendor.example/ide/studio/studio-config.json";

    public String statServerUrl = "https://stat.vendor.example/upload";

    public BrowserZoomLevel embeddedBrowserZoom = BrowserZoomLevel.getDefault();

    public boolean sendStatistics = true;

    public boolean ignoreAnonymousStatisticsNotification = false;

    /**
     * Counts how often the statistics notification was shown; only its comparison with
     * MAX_STATISTICS_NOTIFICATION_COUNT is read here.
     */
    public int notificationWasShown = 0;

    /**
     * Default computed at construction: true only on Windows with a fractional system scale, e.g.
     * 1.5 gives 0.5 > 0 (true), 2.0 gives 0 (false).
     */
    public boolean useJxBrowser = SystemInfo.isWindows && (JBUI.sysScale() % 1) > 0;

    public boolean suppressJxBrowserExceptionNotification = false;

    public boolean uas = false;

    public boolean notificationShown1 = false;
    public boolean notificationShown2 = false;
    public boolean migrateSubscription = true;

    public boolean dataSourceDetectorEnabled = true;

    @Nullable
    @Override
    public PluginApplicationConfigState getState() {
        // Returning this makes the public fields themselves the persisted state.
        return this;
    }

    /**
     * True when the user opted out or the counter reached the cap; e.g. a count of 2 with the flag
     * false yields false, and a count of 3 yields true.
     */
    public boolean isIgnoreStatisticsNotification() {
        return ignoreAnonymousStatisticsNotification
                || notificationWasShown >= MAX_STATISTICS_NOTIFICATION_COUNT;
    }

    @Override
    public void loadState(@NotNull PluginApplicationConfigState state) {
        // Loaded values are copied into the registered instance, so code already holding this
        // instance sees them.
        XmlSerializerUtil.copyBean(state, this);
    }

    public static PluginApplicationConfigState getInstance() {
        // Looked up as an application component, so every caller shares one instance.
        return ApplicationManager.getApplication().getComponent(PluginApplicationConfigState.class);
    }

}
