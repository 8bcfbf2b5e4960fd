/*
 * Mutable settings for building a WAR: an application home path, several configuration file names
 * and optional Boolean switches. Every field starts null except appHome, which the constructor
 * sets to DEFAULT_APP_HOME. equals and hashCode cover all nine fields, so two settings objects are
 * equal only when every value matches, and null matches only null.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class WarSettings {
    public static final Boolean DEFAULT_TRUE = true;
    public static final Boolean FLAG_OFF = false;
    public static final Boolean FLAG_OFF_2 = false;
    public static final Boolean FLAG_OFF_3 = false;
    /**
     * The constructor's starting value for appHome; setAppHome can later replace it with any
     * value, null included.
     */
    public static final String DEFAULT_APP_HOME = "..";

    private String appHome;
    private String webXml;
    private String appProperties;
    /**
     * The switches are Boolean objects, so each stays null until set, and the is-getters return
     * that null unchanged; code that unboxes them has to handle null or it throws
     * NullPointerException.
     */
    private Boolean includeJdbcDriver;
    private Boolean includeContextXml;
    private String coreContextXml;
    private Boolean hsqlInProcess;
    private Boolean singleWar;
    private String logbackConfigFile;

    /**
     * Sets appHome to "..", the parent directory when read as a relative path, and leaves all
     * other fields null.
     */
    public WarSettings() {
        setAppHome(DEFAULT_APP_HOME);
    }

    public String getAppHome() {
        return appHome;
    }

    public void setAppHome(String appHome) {
        this.appHome = appHome;
    }

    public String getWebXml() {
        return webXml;
    }

    public void setWebXml(String webXml) {
        this.webXml = webXml;
    }

    public String getAppProperties() {
        return appProperties;
    }

    public void setAppProperties(String appProperties) {
        this.appProperties = appProperties;
    }

    public Boolean isIncludeJdbcDriver() {
        return includeJdbcDriver;
    }

    public void setIncludeJdbcDriver(Boolean includeJdbcDriver) {
        this.includeJdbcDriver = includeJdbcDriver;
    }

    public Boolean isIncludeContextXml() {
        return includeContextXml;
    }

    public void setIncludeContextXml(Boolean includeContextXml) {
        this.includeContextXml = includeContextXml;
    }

    public String getCoreContextXml() {
        return coreContextXml;
    }

    public void setCoreContextXml(String coreContextXml) {
        this.coreContextXml = coreContextXml;
    }

    public Boolean isHsqlInProcess() {
        return hsqlInProcess;
    }

    public void setHsqlInProcess(Boolean hsqlInProcess) {
        this.hsqlInProcess = hsqlInProcess;
    }

    public Boolean isSingleWar() {
        return singleWar;
    }

    public void setSingleWar(Boolean singleWar) {
        this.singleWar = singleWar;
    }

    public String getLogbackConfigFile() {
        return logbackConfigFile;
    }

    public void setLogbackConfigFile(String logbackConfigFile) {
        this.logbackConfigFile = logbackConfigFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof instead of a class check, so a subclass instance can equal a plain
        // WarSettings that holds the same nine values.
        if (!(o instanceof WarSettings)) return false;
        WarSettings that = (WarSettings) o;
        return Objects.equals(appHome, that.appHome) &&
                Objects.equals(webXml, that.webXml) &&
                Objects.equals(appProperties, that.appProperties) &&
                Objects.equals(includeJdbcDriver, that.includeJdbcDriver) &&
                Objects.equals(includeContextXml, that.includeContextXml) &&
                Objects.equals(coreContextXml, that.coreContextXml) &&
                Objects.equals(hsqlInProcess, that.hsqlInProcess) &&
                Objects.equals(singleWar, that.singleWar) &&
                Objects.equals(logbackConfigFile, that.logbackConfigFile);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same nine fields that equals compares, so equal objects get equal
        // hash codes, and null fields add 0 within the array hash.
        return Objects.hash(appHome, webXml, appProperties, includeJdbcDriver, includeContextXml, coreContextXml, hsqlInProcess, singleWar, logbackConfigFile);
    }
}
