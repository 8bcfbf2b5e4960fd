/*
 * Holds WAR packaging settings as a mutable bean. The constructor only sets appHome to "..", and
 * every other field starts as null, meaning unset. The Boolean DEFAULT constants are not applied
 * by this class. equals and hashCode both cover the same nine fields, so two builds are equal only
 * when every setting matches, with null equal to null.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

public class WarBuild {

    /**
     * Of these defaults, only DEFAULT_APP_HOME is used in this class; the rest are public values
     * for other code to apply.
     */
    public static final Boolean DEFAULT_SINGLE_WAR = Boolean.TRUE;
    public static final Boolean DEFAULT_INCLUDE_JDBC_DRIVER = Boolean.FALSE;
    public static final Boolean DEFAULT_INCLUDE_CONTEXT_XML = Boolean.FALSE;
    public static final Boolean DEFAULT_HSQL_IN_PROCESS = Boolean.FALSE;
    public static final String DEFAULT_APP_HOME = "..";

    private String appHome;
    private String webXml;
    private String appProperties;
    /**
     * Boolean wrappers are used instead of primitives so that null can mean "not specified".
     */
    private Boolean includeJdbcDriver;
    private Boolean includeContextXml;
    private String coreContextXml;
    private Boolean hsqlInProcess;
    private Boolean singleWar;
    private String logbackConfigFile;

    /**
     * Only the app home gets a default; the flags stay null until set.
     */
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
     * Returns the wrapper, which may be null, so callers must not unbox it without checking.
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
        if (this == o) return true;
        // instanceof is used instead of a class comparison, so a subclass instance can equal a
        // WarBuild that has the same field values.
        if (!(o instanceof WarBuild)) return false;
        WarBuild warBuild = (WarBuild) o;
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
        // Hashes exactly the fields that equals compares, which keeps equal builds at equal hash
        // codes.
        return Objects.hash(appHome, webXml, appProperties, includeJdbcDriver, includeContextXml, coreContextXml, hsqlInProcess, singleWar, logbackConfigFile);
    }
}
