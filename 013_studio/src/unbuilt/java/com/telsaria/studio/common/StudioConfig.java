/*
 * Wraps an XMLConfiguration loaded from config.xml in the studio configuration directory. Typed
 * getters with built-in defaults cover workspace, tool paths, repository access, update and
 * statistics switches, modes and locales. Setters change only the in-memory configuration; save
 * writes it back and logs failures rather than throwing them. devMode and running live only in the
 * object, not in the file, and running is volatile so a change made on one thread is seen by
 * others.
 */
package com.telsaria.studio.common;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.File;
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

    private XMLConfiguration config;

    private boolean devMode;

    private volatile boolean running;

    /**
     * If the existing file cannot be read as configuration, it is deleted and loading is tried
     * once more. A second failure escapes as a RuntimeException, so construction either succeeds
     * or throws.
     */
    public StudioConfig() {
        File configFile = StudioPaths.getConfigDir()
                .resolve("config.xml").toFile();
        try {
            config = new XMLConfiguration(configFile);
        } catch (ConfigurationException e) {
            logger.error("Error creating configuration", e);

            try {
                FileUtils2.delete(configFile.toPath());
                config = new XMLConfiguration(configFile);
            } catch (Exception newEx) {
                throw new RuntimeException(newEx);
            }
        }
    }

    public void save() {
        try {
            config.save();
        } catch (ConfigurationException e) {
            logger.warn("Error saving configuration", e);
        }
    }

    public void setDarkTheme(boolean darkTheme) {
        config.setProperty("theme.dark", darkTheme);
    }

    public boolean isDarkTheme() {
        // Defaults to the dark theme when the key is missing.
        return config.getBoolean("theme.dark", true);
    }

    /**
     * A missing or empty setting falls back to the normalised "studio-projects" folder in the
     * user's home directory.
     */
    public Path getWorkspacePath() {
        String workspacePath = config.getString("workspace.path");

        if (!Strings.isNullOrEmpty(workspacePath)) {
            return Paths.get(workspacePath);
        } else {
            return Paths.get(System.getProperty("user.home"), "studio-projects").normalize();
        }
    }

    /**
     * A null or empty value removes the key, so getWorkspacePath returns its default again.
     */
    public void setWorkspacePath(String workspacePath) {
        if (Strings.isNullOrEmpty(workspacePath)) {
            config.clearProperty("workspace.path");
        } else {
            config.setProperty("workspace.path", workspacePath);
        }
    }

    /**
     * Null means no path is configured, for a missing and an empty value alike.
     */
    @Nullable
    public Path getGradlePath() {
        String gradlePath = config.getString("gradle.path");

        return !Strings.isNullOrEmpty(gradlePath) ? Paths.get(gradlePath) : null;
    }

    @Nullable
    public Path getJavaHomePath() {
        String javaHomePath = config.getString("java.home");

        return !Strings.isNullOrEmpty(javaHomePath) ? Paths.get(javaHomePath) : null;
    }

    public String getRepositoryUrl() {
        return config.getString("repository.url", "https://repo.platform.example/content/groups/work");
    }

    public String getRepositoryUser() {
        return config.getString("repository.user", "repo-user");
    }

    public String getRepositoryPassword() {
        return config.getString("repository.password", "<repository-password>");
    }

    public int getIdePort() {
        return config.getInt("ide.port", 48561);
    }

    public boolean isUseMilestones() {
        return config.getBoolean("baseProjects.useMilestones", true);
    }

    public boolean isUseSnapshots() {
        return config.getBoolean("baseProjects.useSnapshots", true);
    }

    public boolean isStandardModeEnabled() {
        return config.getBoolean("mode.standard.enabled", true);
    }

    /**
     * True when standard mode is disabled in the file or dev mode is on. With the defaults
     * (enabled, no dev mode) it is false.
     */
    public boolean isStandardModeActive() {
        return !isStandardModeEnabled() || devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b"; duplicates collapse in the
     * set.
     */
    public Set<String> getReservedProjectNames() {
        return Sets.newHashSet(config.getString("project.reservedNames", "bpm,cc,charts,sys,sec,wf,report") .split(","));
    }

    public boolean isCheckUpdates() {
        return config.getBoolean("updates.check", true);
    }

    public boolean isStatEnabled() {
        return config.getBoolean("stat.enable", true);
    }

    public String getStatUrl() {
        return config.getString("stat.url", "https://stat.platform.example/upload");
    }

    public boolean isOfflineMode() {
        return config.getBoolean("mode.offline", false);
    }

    /**
     * Compares the stored value with each available locale's language code in map order and
     * returns the first match. A missing value falls back to getDefaultLocale silently; an unknown
     * one logs a warning first.
     */
    public Locale getCurrentLocale() {
        String currentLocaleName = config.getString("locales.current");

        if (currentLocaleName != null) {
            Map<String, Locale> availableLocales = getAvailableLocales();
            for (Locale locale : availableLocales.values()) {
                if (currentLocaleName.equals(locale.getLanguage())) {
                    return locale;
                }
            }
            logger.warn("Locale" + currentLocaleName + " is not defined in available locales. Default locale will be used instead");
        }

        return getDefaultLocale();
    }

    /**
     * Takes the first entry of the ordered map from getAvailableLocales, which is English with the
     * built-in default.
     */
    public Locale getDefaultLocale() {
        return getAvailableLocales().values().iterator().next();
    }

    /**
     * Entries use the "Name|tag;Name|tag" form that TextUtils.parseLocales reads.
     */
    public Map<String, Locale> getAvailableLocales() {
        String localesString = config.getString("locales.available", "English|en;Russian|ru");
        return TextUtils.parseLocales(localesString);
    }

    public boolean isPluginProjectEnabled() {
        return config.getBoolean("plugin.project.enabled", false);
    }

    /**
     * The file setting wins. Without it the studio.ccpayments system property decides, and an
     * unset property gives false.
     */
    public boolean isCcPayments() {
        return config.getBoolean("ccpayments", Boolean.valueOf(System.getProperty("studio.ccpayments")));
    }
}
