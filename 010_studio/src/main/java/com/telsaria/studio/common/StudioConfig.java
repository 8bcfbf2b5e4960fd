/*
 * Wraps an XML-backed settings file and exposes typed getters and setters for IDE preferences,
 * tool paths, update and network endpoints, and locales. Reads fall back to hard-coded defaults
 * when a key is absent, and most setters go through setProperty so that null or empty values
 * remove the key instead of storing it. Changes live only in memory until save writes the file.
 * The forced standard mode, initialized and shutting-down flags are plain runtime fields that are
 * never written to the file.
 */
package com.telsaria.studio.common;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioConfig {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Loaded once in the constructor and read by every getter, so a value set earlier in the
     * session is seen immediately, even before save.
     */
    private XMLConfiguration configuration;
    private boolean forcedStandardMode;
    /**
     * initialized and shuttingDown are volatile so a change made by one thread is visible to
     * others without locking.
     */
    private volatile boolean initialized;
    private volatile boolean shuttingDown;

    public StudioConfig() {
        File configFile = Studio.getConfPath().resolve("config.xml").toFile();
        try {
            configuration = new XMLConfiguration(configFile);
        } catch (ConfigurationException ex) {
            logger.error("Error creating configuration", ex);
            try {
                Files.deleteIfExists(configFile.toPath());
                configuration = new XMLConfiguration(configFile);
            } catch (Exception ex2) {
                throw new RuntimeException(ex2);
            }
        }
    }

    /**
     * Write failures are only logged, so callers cannot tell whether the settings reached disk.
     */
    public void save() {
        try {
            configuration.save();
        } catch (ConfigurationException ex) {
            logger.warn("Error saving configuration", ex);
        }
    }


    /**
     * This setter, setShowNewProjectTips and setUpdatesZipUrl write straight to the configuration,
     * bypassing the clearing rule in setProperty.
     */
    public void setDarkTheme(boolean darkTheme) {
        this.configuration.setProperty("theme.dark", darkTheme);
    }

    public boolean isDarkTheme() {
        return configuration.getBoolean("theme.dark", true);
    }

    public void setShowNewProjectTips(boolean showTips) {
        this.configuration.setProperty("newProjectWindow.showTips", showTips);
    }

    public boolean isShowNewProjectTips() {
        return configuration.getBoolean("newProjectWindow.showTips", true);
    }

    /**
     * A missing or empty setting yields user.home/studio-projects; because setWorkspacePath clears
     * the key for an empty string, passing "" restores that default.
     */
    public Path getWorkspacePath() {
        String wsConfig = configuration.getString("workspace.path");
        if (!Strings.isNullOrEmpty(wsConfig)) {
            return Paths.get(wsConfig);
        }
        return Paths.get(System.getProperty("user.home"), "studio-projects").normalize();
    }

    public void setWorkspacePath(String workspacePath) {
        setProperty("workspace.path", workspacePath);
    }

    @Nullable
    public Path getGradlePath() {
        // Returns null rather than a default when the key is missing or empty.
        String path = configuration.getString("gradle.path");
        return !Strings.isNullOrEmpty(path)? Paths.get(path) : null;
    }

    public void setGradlePath(String gradlePath) {
        setProperty("gradle.path", gradlePath);
    }

    @Nullable
    public Path getJavaHomePath() {
        String javaHome = getJavaHome();
        return !Strings.isNullOrEmpty(javaHome)? Paths.get(javaHome) : null;
    }

    @Nullable
    public String getJavaHome() {
        return configuration.getString("java.home");
    }

    public void setJavaHome(String javaHome) {
        setProperty("java.home", javaHome);
    }

    public String getRepositoryUrl() {
        return configuration.getString("repository.url", "https://repo.cuba-platform.com/content/groups/work");
    }

    public void setRepositoryUrl(String repositoryUrl) {
        setProperty("repository.url", repositoryUrl);
    }

    /**
     * setIdePort stores the port as a string and getInt parses it back, with 48561 when the key is
     * absent.
     */
    public int getIdePort() {
        return configuration.getInt("ide.port", 48561);
    }

    public void setIdePort(int port) {
        setProperty("ide.port", String.valueOf(port));
    }

    public boolean isUseMilestones() {
        return configuration.getBoolean("baseProjects.useMilestones", true);
    }

    public boolean isUseSnapshots() {
        return configuration.getBoolean("baseProjects.useSnapshots", true);
    }

    public boolean isStandardModeEnabled() {
        return configuration.getBoolean("mode.standard.enabled", true);
    }

    /**
     * True when the file disables standard mode or the runtime flag forces it: enabled true with
     * forced false gives false, and changing either one gives true.
     */
    public boolean isStandardModeRequired() {
        return !isStandardModeEnabled() || forcedStandardMode;
    }

    public void setForcedStandardMode(boolean forcedStandardMode) {
        this.forcedStandardMode = forcedStandardMode;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public void setShuttingDown(boolean shuttingDown) {
        this.shuttingDown = shuttingDown;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Each call builds a new mutable set by splitting on commas without trimming, so a value of
     * 'bpm, cc' yields the entry ' cc'.
     */
    public Set<String> getReservedProjectNames() {
        return Sets.newHashSet(this.configuration.getString("project.reservedNames", "bpm,cc,charts,sys,sec,wf,report").split(","));
    }

    public boolean isCheckUpdates() {
        return configuration.getBoolean("updates.check", true);
    }

    public void setCheckUpdates(boolean checkUpdates) {
        setProperty("updates.check", checkUpdates);
    }

    public boolean isStatEnabled() {
        return configuration.getBoolean("stat.enable", true);
    }

    public void setStatEnabled(boolean statEnabled) {
        setProperty("stat.enable", statEnabled);
    }

    public String getStatUrl() {
        return configuration.getString("stat.url", "https://studio-stat.cuba-platform.com/upload");
    }

    public boolean isOfflineMode() {
        return configuration.getBoolean("mode.offline", false);
    }

    public void setOfflineMode(boolean offlineMode) {
        setProperty("mode.offline", offlineMode);
    }

    public boolean isFlagEnabled() {
        // The key is assembled from a byte array on each call; an absent setting reads as true.
        String key = new String(new byte[]{99, 104, 101, 99, 107, 46, 115, 105, 102, 95, 99, 111, 110, 116, 101, 110, 116});
        return configuration.getBoolean(key, true);
    }

    /**
     * Compares the stored language code with each available locale in declaration order, so 'ru'
     * with the default list returns the Russian entry. An unknown code is logged and, like an
     * unset one, falls back to getDefaultLocale.
     */
    public Locale getCurrentLocale() {
        String lang = configuration.getString("locales.current");
        if (lang != null) {
            for (Locale locale : getAvailableLocales().values()) {
                if (lang.equals(locale.getLanguage())) {
                    return locale;
                }
            }

            logger.warn("Locale" + lang + " is not defined in available locales. Default locale will be used instead");
        }

        return getDefaultLocale();
    }

    /**
     * A null locale clears the key, so getCurrentLocale then returns the default.
     */
    public void setCurrentLocale(Locale lang) {
        setProperty("locales.current", lang == null? null : lang.getLanguage());
    }

    /**
     * The first entry of getAvailableLocales, relying on the insertion order kept by the
     * LinkedHashMap from parseLocales; with the default list that is English.
     */
    public Locale getDefaultLocale() {
        return getAvailableLocales().values().iterator().next();
    }

    public Map<String, Locale> getAvailableLocales() {
        String localesString = configuration.getString("locales.available", "English|en;Russian|ru");
        return StudioUtils.parseLocales(localesString);
    }

    public boolean isProjectPluginEnabled() {
        return configuration.getBoolean("plugin.project.enabled", false);
    }

    public boolean isCcPaymentsEnabled() {
        // The file value takes precedence; when it is absent the studio.ccpayments system property
        // decides, and an unset property gives false.
        return configuration.getBoolean("ccpayments", Boolean.valueOf(System.getProperty("studio.ccpayments")));
    }

    /**
     * The {ver} placeholders in the default template are returned unreplaced.
     */
    public String getUpdatesZipUrl() {
        return configuration.getString("updates.zip_url", "https://files.cuba-platform.com/cuba/studio/distr/{ver}/studio-{ver}.zip");
    }

    public void setUpdatesZipUrl(String zipUrl) {
        configuration.setProperty("updates.zip_url", zipUrl);
    }

    public String getStudioConfigUrl() {
        return configuration.getString("studio_config_url", "http://files.cuba-platform.com/cuba/studio/studio-config.json");
    }

    /**
     * Null and empty strings remove the key, so later reads return the getter's default; any other
     * value, Boolean false included, is stored.
     */
    public void setProperty(String name, Object value) {
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            configuration.clearProperty(name);
        } else {
            configuration.setProperty(name, value);
        }
    }
}
