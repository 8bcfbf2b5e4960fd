/*
 * Holds build options for an application as mutable properties: three path-like strings, a core
 * context XML setting and four Boolean switches, with value equality over all eight fields. Only
 * appHome gets a default, which the constructor sets. Every Boolean field starts as null rather
 * than false, so the DEFAULT_* constants here are not applied automatically.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class BuildSettings {

    /**
     * Boxed Boolean constants that callers can pass to the setters below; the constructor applies
     * none of them.
     */
    public static final Boolean DEFAULT_ENABLED = true;
    public static final Boolean DEFAULT_DISABLED = false;

    public static final Boolean SECOND_DEFAULT_DISABLED = false;
    public static final Boolean THIRD_DEFAULT_DISABLED = false;
    /**
     * A relative path naming the parent directory, assigned to appHome by the constructor.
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

    /**
     * Routes the default through setAppHome, so a subclass that overrides that setter also sees
     * the initial value.
     */
    public BuildSettings() {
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
     * Returns a Boolean that stays null until it is set; unboxing it into a boolean, as in an if
     * condition, throws NullPointerException in that case.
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance can compare equal to a plain BuildSettings
        // holding the same eight values.
        if (!(o instanceof BuildSettings)) return false;
        BuildSettings that = (BuildSettings) o;
        return Objects.equals(appHome, that.appHome) &&
                Objects.equals(webXml, that.webXml) &&
                Objects.equals(appProperties, that.appProperties) &&
                Objects.equals(includeJdbcDriver, that.includeJdbcDriver) &&
                Objects.equals(includeContextXml, that.includeContextXml) &&
                Objects.equals(coreContextXml, that.coreContextXml) &&
                Objects.equals(hsqlInProcess, that.hsqlInProcess) &&
                Objects.equals(singleWar, that.singleWar);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal objects get equal hash
        // codes; Objects.hash tolerates nulls.
        return Objects.hash(appHome, webXml, appProperties, includeJdbcDriver, includeContextXml, coreContextXml, hsqlInProcess, singleWar);
    }
}
