/*
 * Reads and writes settings in an XML configuration file in the conf directory. Getters return a
 * built-in default when a key is absent. Setters change only the in-memory configuration until
 * save is called. Three plain fields (readOnlyMode, firstRun, runFromElectron) hold flags that
 * live only for the running process and are never written to the file.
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

public class Config {
    private Logger log = LoggerFactory.getLogger(getClass());

    private XMLConfiguration configuration;

    private boolean readOnlyMode;
    /**
     * volatile makes a change written by one thread visible to reads on others.
     */
    private volatile boolean firstRun;
    private volatile boolean runFromElectron;

    /**
     * If the file cannot be parsed, it is deleted and an empty configuration is created at the
     * same location, which drops every stored setting. A second failure becomes an unchecked
     * exception.
     */
    public Config() {
        File configFile = Studio.getConfPath().resolve("config.xml").toFile();
        try {
            configuration = new XMLConfiguration(configFile);
        } catch (ConfigurationException e) {
            log.error("Error creating configuration", e);
            try {
                StudioFiles.deleteRecursively(configFile.toPath());
                configuration = new XMLConfiguration(configFile);
            } catch (Exception other) {
                throw new RuntimeException(other);
            }
        }
    }

    public void save() {
        try {
            configuration.save();
        } catch (ConfigurationException e) {
            log.warn("Error saving configuration", e);
        }
    }

    public void setDarkThemeActive(boolean darkActive) {
        // This setter and the other direct setProperty setters skip setPropertyValue's clearing of
        // null or empty values.
        configuration.setProperty("theme.dark", darkActive);
    }

    public boolean isDarkThemeActive() {
        return configuration.getBoolean("theme.dark", true);
    }

    public void setNewProjectWindowShowTips(boolean showTips) {
        configuration.setProperty("newProjectWindow.showTips", showTips);
    }

    public boolean isNewProjectWindowShowTips() {
        return configuration.getBoolean("newProjectWindow.showTips", true);
    }

    /**
     * Only the fallback under user.home is normalized; a stored value is returned as written.
     */
    public Path getWorkspacePath() {
        String value = configuration.getString("workspace.path");
        if (!Strings.isNullOrEmpty(value)) {
            return Paths.get(value);
        }

        return Paths.get(System.getProperty("user.home"), "studio-projects").normalize();
    }

    public void setWorkspacePath(String workspacePath) {
        setPropertyValue("workspace.path", workspacePath);
    }

    @Nullable
    public Path getGradlePath() {
        String value = configuration.getString("gradle.path");
        return !Strings.isNullOrEmpty(value) ? Paths.get(value) : null;
    }

    public void setGradlePath(String gradlePath) {
        setPropertyValue("gradle.path", gradlePath);
    }

    @Nullable
    public Path getJavaHomePath() {
        String value = getJavaHome();
        return !Strings.isNullOrEmpty(value) ? Paths.get(value) : null;
    }

    @Nullable
    public String getJavaHome() {
        return configuration.getString("java.home");
    }

    public void setJavaHome(String javaHome) {
        setPropertyValue("java.home", javaHome);
    }

    public String getRepositoryUrl() {
        return configuration.getString("repository.url", "https://repo.vendor.example/content/groups/work");
    }

    public void setRepositoryUrl(String repositoryUrl) {
        setPropertyValue("repository.url", repositoryUrl);
    }

    public int getIdePort() {
        return configuration.getInt("ide.port", 48561);
    }

    public void setIdePort(int idePort) {
        // The port is stored as a string; getInt converts it back when read.
        setPropertyValue("ide.port", String.valueOf(idePort));
    }

    public boolean getBaseProjectsUseMilestones() {
        return configuration.getBoolean("baseProjects.useMilestones", true);
    }

    public boolean getBaseProjectsUseSnapshots() {
        return configuration.getBoolean("baseProjects.useSnapshots", true);
    }

    public boolean isStandardModeEnabled() {
        return configuration.getBoolean("mode.standard.enabled", true);
    }

    /**
     * True if the file disables standard mode or the process flag is set; setReadOnlyMode(false)
     * cannot override the file setting.
     */
    public boolean isReadOnlyMode() {
        return !isStandardModeEnabled() || readOnlyMode;
    }

    public void setReadOnlyMode(boolean value) {
        readOnlyMode = value;
    }

    public boolean isRunFromElectron() {
        return runFromElectron;
    }

    public void setRunFromElectron(boolean runFromElectron) {
        this.runFromElectron = runFromElectron;
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public Set<String> getReservedProjectNames() {
        // The split does not trim, so "a, b" yields " b". The default gives seven names, and each
        // call returns a new mutable set.
        String[] reservedNames = configuration.getString("project.reservedNames", "bpm,cc,charts,sys,sec,wf,report").split(",");
        return Sets.newHashSet(reservedNames);
    }

    public boolean getCheckForUpdates() {
        return configuration.getBoolean("updates.check", true);
    }

    public void setCheckForUpdates(boolean checkForUpdates) {
        setPropertyValue("updates.check", checkForUpdates);
    }

    public boolean getSendStatistics() {
        return configuration.getBoolean("stat.enable", true);
    }

    public void setSendStatistics(boolean sendStatistics) {
        setPropertyValue("stat.enable", sendStatistics);
    }

    public String getStatServerUrl() {
        return configuration.getString("stat.url", "https://studio-stat.vendor.example/upload");
    }

    public boolean isOfflineMode() {
        return configuration.getBoolean("mode.offline", false);
    }

    public void setOfflineMode(boolean offline) {
        setPropertyValue("mode.offline", offline);
    }

    public boolean isCheckSifContent() {
        String propertyKey = new String(new byte[]{99, 104, 101, 99, 107, 46, 115, 105, 102, 95, 99, 111, 110, 116, 101,
                110, 116});
        // An absent key reads as true.
        return configuration.getBoolean(propertyKey, true);
    }

    /**
     * The stored language code is compared with each available locale's language. An unknown code
     * is logged and falls back to the default; an absent code falls back without logging.
     */
    public Locale getLocale() {
        String localeStr = configuration.getString("locales.current");
        if (localeStr != null) {
            for (Locale availableLocale : getAvailableLocales().values()) {
                if (localeStr.equals(availableLocale.getLanguage())) {
                    return availableLocale;
                }
            }

            log.warn("Locale" + localeStr + " is not defined in available locales. Default locale will be used instead");
        }

        return getDefaultLocale();
    }

    public void setLocale(Locale locale) {
        setPropertyValue("locales.current", locale == null ? null : locale.getLanguage());
    }

    public Locale getDefaultLocale() {
        // Returns the first entry the map's iteration yields; an empty map would make next()
        // throw.
        return getAvailableLocales().values().iterator().next();
    }

    public Map<String, Locale> getAvailableLocales() {
        String availableLocalesStr = configuration.getString("locales.available", "English|en;Russian|ru");
        return StudioUtils.parseLocales(availableLocalesStr);
    }

    public boolean getPluginProjectsCreationEnabled() {
        return configuration.getBoolean("plugin.project.enabled", false);
    }

    public boolean getUseCcpayments() {
        // When the key is absent, the system property decides; Boolean.valueOf gives false when
        // that property is unset and ignores case for "true".
        return configuration.getBoolean("ccpayments", Boolean.valueOf(System.getProperty("studio.ccpayments")));
    }

    public String getZipDistributionUrl() {
        // The default value contains {ver} placeholders, and they are returned unexpanded.
        return configuration.getString("updates.zip_url", "https://files.vendor.example/cuba/studio/distr/{ver}/studio-{ver}.zip");
    }

    public void setZipDistributionUrl(String url) {
        configuration.setProperty("updates.zip_url", url);
    }

    public String getStudioConfigUrl() {
        return configuration.getString("studio_config_url", "https://files.vendor.example/cuba/studio/studio-config.json");
    }

    /**
     * A null or empty string removes the key, so the matching getter falls back to its default.
     * For example, setWorkspacePath("") makes getWorkspacePath return user.home/studio-projects.
     */
    public void setPropertyValue(String propertyKey, Object propertyValue) {
        if (propertyValue == null || (propertyValue instanceof String && ((String) propertyValue).isEmpty())) {
            configuration.clearProperty(propertyKey);
        } else {
            configuration.setProperty(propertyKey, propertyValue);
        }
    }
}
