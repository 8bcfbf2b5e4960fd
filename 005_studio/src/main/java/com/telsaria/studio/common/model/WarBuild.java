/*
 * Holds the settings of a WAR build: string settings plus four optional Boolean flags, where null
 * means unset. The constructor sets appHome to ".."; every other field starts as null. equals and
 * hashCode cover all nine fields. equals uses instanceof, so a subclass instance can equal a plain
 * WarBuild.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class WarBuild {

    /**
     * Defaults exposed as constants; inside this class only DEFAULT_APP_HOME is applied, by the
     * constructor, and the Boolean fields start as null.
     */
    public static final Boolean DEFAULT_SINGLE_WAR = true;
    public static final Boolean DEFAULT_INCLUDE_JDBC_DRIVER = false;
    public static final Boolean DEFAULT_INCLUDE_CONTEXT_XML = false;
    public static final Boolean DEFAULT_HSQL_IN_PROCESS = false;

    /**
     * A relative path, "..", applied as the initial appHome.
     */
    public static final String DEFAULT_APP_HOME = "..";

    private String appHome;
    private String webXml;
    private String appProperties;
    private Boolean includeJdbcDriver;
    private Boolean includeContextXml;
    private String coreContextXml;
    private Boolean hsqlInProcess;
    private Boolean singleWar;

    private String logbackConfigFile;

    public WarBuild() {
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

    /**
     * Returns the Boolean wrapper, which may be null; unboxing it into a boolean when it is null
     * throws NullPointerException, so callers have to decide how to treat an unset flag.
     */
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
        if (this == o)
            return true;
        // instanceof also rejects null, and it accepts subclasses, unlike the exact getClass check
        // used by the other model classes here.
        if (!(o instanceof WarBuild))
            return false;
        WarBuild warBuild = (WarBuild) o;
        // Every field, flags included, is compared with null-safe Objects.equals, so an unset flag
        // equals only another unset flag, not false.
        return Objects.equals(appHome, warBuild.appHome) &&
                Objects.equals(webXml, warBuild.webXml) &&
                Objects.equals(appProperties, warBuild.appProperties) &&
                Objects.equals(includeJdbcDriver, warBuild.includeJdbcDriver) &&
                Objects.equals(includeContextXml, warBuild.includeContextXml) &&
                Objects.equals(coreContextXml, warBuild.coreContextXml) &&
                Objects.equals(hsqlInProcess, warBuild.hsqlInProcess) &&
                Objects.equals(singleWar, warBuild.singleWar) &&
                Objects.equals(logbackConfigFile, warBuild.logbackConfigFile);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, keeping equal builds hash-consistent.
        return Objects.hash(appHome, webXml, appProperties, includeJdbcDriver, includeContextXml, coreContextXml, hsqlInProcess, singleWar, logbackConfigFile);
    }
}
