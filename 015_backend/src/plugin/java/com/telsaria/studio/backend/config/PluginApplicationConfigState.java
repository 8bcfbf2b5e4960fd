/*
 * Application-wide plugin settings kept by the IntelliJ platform: it calls getState to write the
 * public fields to the named XML storage file and loadState to copy a loaded instance back into
 * this one, while field initializers and a bundled default-state resource supply starting values.
 * Callers reach the shared object through getInstance and read or change the public fields
 * directly. The two nested enums describe the embedded browser's zoom steps, with conversion to
 * and from CEF zoom levels, and the designer theme.
 */
package com.telsaria.studio.backend.config;

import com.telsaria.studio.backend.dbdrivers.ProprietaryDriverInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "CubaPluginApplicationSettings",
        storages = {@Storage(value = "cuba-plugin-application-config.xml")},
        defaultStateAsResource = true)
public class PluginApplicationConfigState implements PersistentStateComponent<PluginApplicationConfigState> {

    // Once notificationWasShown reaches this count, isIgnoreStatisticsNotification reports true
    // even if the user never dismissed the notice.
    private static final int MAX_STATISTICS_NOTIFICATION_COUNT = 3;

    public boolean askSaveDropScripts = true;
    public boolean warningIfPortInUse = true;
    public boolean transactionBlockFolding = true;
    public boolean useEmbeddedBrowser = false;

    public boolean suggestTrialSubscription = true;

    public String repositoryUrl;
    public String repositoryUser;

    public String studioConfigUrl = "https://files.vendor.example/studio/studio-config.json";

    // the usage-statistics server: this machine unless set otherwise
    public String statServerUrl = "http://localhost/rest/event/";

    public BrowserZoomLevel embeddedBrowserZoom = BrowserZoomLevel.getDefault();

    public Theme studioTheme = Theme.AUTODETECT;

    public boolean sendStatistics = true;

    public boolean ignoreAnonymousStatisticsNotification = false;

    // True by default only on Windows with a fractional system scale: a scale of 1.25 leaves 0.25
    // > 0, giving true, while 2.0 leaves 0, giving false.
    public boolean useJxBrowser = SystemInfo.isWindows && (JBUI.sysScale() % 1) > 0;

    public boolean suppressJxBrowserExceptionNotification = false;

    // Counter compared against MAX_STATISTICS_NOTIFICATION_COUNT; a value of 3 or more suppresses
    // the statistics notice.
    public int notificationWasShown = 0;

    public boolean uas = false;

    public int preferredLsApiHash = -1;

    public boolean notificationShown2 = false;
    public boolean notificationShown3 = false;
    public boolean notificationShown01 = false;
    public boolean notificationShown03 = false;
    public boolean notificationShown07 = false;

    public boolean migrateSubscription = true;

    public boolean dataSourceDetectorEnabled = true;

    public List<String> ignoredBundleVersions = new ArrayList<>();

    // Starts as an empty EnumSet of driver infos, so an absent stored value means no drivers are
    // queued for removal.
    public Set<ProprietaryDriverInfo> proprietaryDriversToRemove = EnumSet.noneOf(ProprietaryDriverInfo.class);
    public boolean suppressValidateJdkNotification = false;
    public boolean suppressIdeLowMemoryNotification = false;

    public boolean screenJpqlCompletionEnabled = false;

    @Nullable
    @Override
    public PluginApplicationConfigState getState() {
        // Returning this means the live field values are exactly what the platform serializes.
        return this;
    }

    public boolean isIgnoreStatisticsNotification() {
        return ignoreAnonymousStatisticsNotification
                || notificationWasShown >= MAX_STATISTICS_NOTIFICATION_COUNT;
    }

    @Override
    public void loadState(@NotNull PluginApplicationConfigState state) {
        // Copying fields into this instance, rather than replacing it, lets references obtained
        // earlier from getInstance see the loaded values.
        XmlSerializerUtil.copyBean(state, this);
    }

    public static PluginApplicationConfigState getInstance() {
        return ApplicationManager.getApplication().getComponent(PluginApplicationConfigState.class);
    }


    /**
     * Zoom levels of the embedded browser, from the largest to the smallest, so that zooming out
     * moves to the next level. The CEF zoom level is the power of 1.2 that gives the zoom factor
     * (0 is 100%).
     */
    public enum BrowserZoomLevel {
        Z200(200), Z175(175), Z150(150), Z125(125), Z110(110), Z100(100),
        Z90(90), Z80(80), Z75(75), Z67(67), Z50(50);

        private final int percent;

        BrowserZoomLevel(int percent) {
            this.percent = percent;
        }

        public int getPercent() {
            return percent;
        }

        public double getCefZoomLevel() {
            // Inverse of 1.2^level = percent/100: Z100 gives 0, Z125 gives ln 1.25 / ln 1.2 ≈
            // 1.224, Z50 gives ≈ -3.80.
            return Math.log(percent / 100.0) / Math.log(1.2);
        }

        public boolean hasNext() {
            return ordinal() < values().length - 1;
        }

        public BrowserZoomLevel getNext() {
            // Moves toward smaller zoom; at Z50 there is no next level, so it returns itself.
            return hasNext() ? values()[ordinal() + 1] : this;
        }

        public boolean hasPrevious() {
            return ordinal() > 0;
        }

        public BrowserZoomLevel getPrevious() {
            // Moves toward larger zoom; at Z200 it returns itself.
            return hasPrevious() ? values()[ordinal() - 1] : this;
        }

        public static BrowserZoomLevel getDefault() {
            return Z100;
        }

        /**
         * Picks the level whose CEF value is closest, starting from Z100. Because the comparison
         * is strict, an equally close level never replaces the current candidate. For example, 1.0
         * is 0.224 from Z125 but 0.477 from Z110, so it maps to Z125.
         */
        public static BrowserZoomLevel fromCefZoomLevel(double cefZoomLevel) {
            BrowserZoomLevel nearest = getDefault();
            for (BrowserZoomLevel level : values()) {
                if (Math.abs(level.getCefZoomLevel() - cefZoomLevel) < Math.abs(nearest.getCefZoomLevel() - cefZoomLevel)) {
                    nearest = level;
                }
            }
            return nearest;
        }
    }

    /**
     * The embedded designer's Vaadin theme: AUTODETECT follows the IDE's look (CubaUIProvider),
     * the others name their theme.
     */
    public enum Theme {
        /**
         * AUTODETECT carries a null name, so getName can return null and callers must handle that
         * case.
         */
        AUTODETECT(null), DARK("studio"), LIGHT("studio-light");

        private final String name;

        Theme(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
