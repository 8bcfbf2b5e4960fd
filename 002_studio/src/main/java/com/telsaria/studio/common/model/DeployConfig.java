/*
 * Mutable holder for deployment settings: string values for the application home, web XML,
 * application properties, core context XML and logback config file, plus four nullable Boolean
 * switches. Fields are read and written only through plain accessors. The only logic is the
 * constructor's default application home and value-based equals and hashCode over all nine fields.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

/**
 * Deploy config
 *
 */
public class DeployConfig {

    public static final Boolean DEFAULT_ENABLED = true;
    public static final Boolean DEFAULT_DISABLED_B = false;
    public static final Boolean DEFAULT_DISABLED_C = false;
    public static final Boolean DEFAULT_DISABLED_D = false;

    /**
     * Relative path to the parent directory, used by the constructor as the default application
     * home.
     */
    public static final String PARENT_DIR = "..";

    private String appHome;
    private String webXml;

    private String appProperties;

    /**
     * The switches are Boolean wrappers, so each stays null until set and its is-getter can return
     * null; unboxing that result into a boolean throws NullPointerException.
     */
    private Boolean includeJdbcDriver;
    private Boolean includeContextXml;

    private String coreContextXml;
    private Boolean hsqlInProcess;
    private Boolean singleWar;

    private String logbackConfigFile;

    /**
     * Sets appHome to ".." so it starts non-null, while every other field starts null.
     */
    public DeployConfig() {
        setAppHome(PARENT_DIR);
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
        // Uses instanceof, so subclass instances can compare equal; each field goes through
        // Objects.equals, so two nulls match.
        if (this == o) return true;
        if (!(o instanceof DeployConfig)) return false;
        DeployConfig that = (DeployConfig) o;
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
        // Hashes the same nine fields that equals compares, so equal configs get equal hashes;
        // changing a field after the config is put in a hash set or map changes its hash.
        return Objects.hash(appHome, webXml, appProperties, includeJdbcDriver, includeContextXml,
                coreContextXml, hsqlInProcess, singleWar, logbackConfigFile);
    }
}
