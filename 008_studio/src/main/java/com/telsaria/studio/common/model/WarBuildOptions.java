/*
 * Holds the options for building a WAR file. It keeps paths for the application home, web.xml,
 * application properties and core context XML. It also keeps Boolean switches for including the
 * JDBC driver and context XML, running HSQL in process and producing a single WAR. Only appHome
 * gets a default, ".."; every other field starts null, and the Boolean getters return that null as
 * is. equals and hashCode cover all eight fields, so two option sets with the same values are
 * equal.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class WarBuildOptions {
    /**
     * Shared Boolean defaults; the constructor does not apply any of them, so a fresh instance
     * holds null for each switch.
     */
    public static final Boolean DEFAULT_ENABLED = Boolean.TRUE;
    public static final Boolean DEFAULT_DISABLED = Boolean.FALSE;
    public static final Boolean DEFAULT_EXCLUDED = Boolean.FALSE;
    public static final Boolean DEFAULT_NO_HSQL = Boolean.FALSE;

    public static final String DEFAULT_APP_HOME = "..";

    private String appHome;
    private String webXml;
    private String appProperties;
    private Boolean includeJdbcDriver;
    private Boolean includeContextXml;
    private String coreContextXml;
    private Boolean hsqlInProcess;
    private Boolean singleWar;

    public WarBuildOptions() {
        // Goes through the setter rather than the field, so a subclass that overrides setAppHome
        // sees this default too.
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
     * Returns a Boolean rather than a boolean, so an unset option is null and unboxing it directly
     * throws NullPointerException.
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
        // Uses instanceof, so a subclass instance can equal a plain WarBuildOptions when all eight
        // fields match.
        if (!(o instanceof WarBuildOptions)) return false;
        WarBuildOptions other = (WarBuildOptions) o;
        return Objects.equals(appHome, other.appHome) &&
                Objects.equals(webXml, other.webXml) &&
                Objects.equals(appProperties, other.appProperties) &&
                Objects.equals(includeJdbcDriver, other.includeJdbcDriver) &&
                Objects.equals(includeContextXml, other.includeContextXml) &&
                Objects.equals(coreContextXml, other.coreContextXml) &&
                Objects.equals(hsqlInProcess, other.hsqlInProcess) &&
                Objects.equals(singleWar, other.singleWar);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appHome, webXml, appProperties, includeJdbcDriver,
                includeContextXml, coreContextXml, hsqlInProcess, singleWar);
    }
}
