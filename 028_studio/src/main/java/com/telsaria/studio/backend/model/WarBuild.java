/*
 * Holds the user's settings for building a WAR as a mutable bean with nine fields, compared and
 * hashed by value. The constructor fills only appHome, with DEFAULT_APP_HOME. The Boolean flags
 * and the path strings start as null, and the other DEFAULT_ constants are not read anywhere in
 * this class. Callers reading a flag must handle null before unboxing, because unboxing a null
 * Boolean throws NullPointerException.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

/**
 * Settings for building WAR
 */
public class WarBuild {

    public static final Boolean DEFAULT_SINGLE_WAR = true;

    public static final Boolean DEFAULT_INCLUDE_JDBC_DRIVER = false;

    public static final Boolean DEFAULT_INCLUDE_CONTEXT_XML = false;

    public static final Boolean DEFAULT_HSQL_IN_PROCESS = false;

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

    /**
     * Default constructor
     */
    public WarBuild() {
        // Only appHome gets a default. For example, a fresh WarBuild has appHome "..", while
        // singleWar and includeJdbcDriver are both null.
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
        // Uses instanceof rather than getClass, so an instance of a subclass can equal a WarBuild
        // when all nine fields match.
        if (!(o instanceof WarBuild)) return false;
        WarBuild warBuild = (WarBuild) o;
        // Objects.equals treats two nulls as equal, so two fresh instances are equal: both have
        // appHome ".." and every other field null.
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
        // Hashes the same nine fields that equals compares, so equal objects get equal hash codes;
        // Objects.hash accepts null fields.
        return Objects.hash(appHome, webXml, appProperties, includeJdbcDriver, includeContextXml, coreContextXml, hsqlInProcess, singleWar, logbackConfigFile);
    }
}
