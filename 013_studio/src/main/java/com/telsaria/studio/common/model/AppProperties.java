/*
 * Holds the settings for an application build as a mutable bean: a home path, web.xml and core
 * context XML strings, several nullable Boolean switches, and a map of named application
 * properties. The constructor fills in the home path and one property. The map can then be edited
 * entry by entry through setAppProperty and removeAppProperty, or replaced whole. equals and
 * hashCode cover all eight fields, so two instances match only when every setting and every map
 * entry matches.
 */
package com.telsaria.studio.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class AppProperties {
    /**
     * The constructor stores DEFAULT_ON for its seeded property, and the three off constants are
     * all false.
     */
    public static final Boolean DEFAULT_ON = true;
    public static final Boolean DEFAULT_OFF = false;
    public static final Boolean DEFAULT_OFF_SECOND = false;
    public static final Boolean DEFAULT_OFF_THIRD = false;
    /**
     * This relative path is the default appHome, set by the no-argument constructor.
     */
    public static final String APP_HOME_DEFAULT = "..";

    private String appHome;
    private String webXml;
    /**
     * The map starts as a LinkedHashMap and keeps insertion order until setAppProperties swaps in
     * another map.
     */
    private Map<String, Object> appProperties;
    private Boolean includeJdbcDriver;
    private Boolean includeContextXml;
    private String coreContextXml;
    private Boolean hsqlInProcess;
    private Boolean singleWar;

    /**
     * Seeds the map with one automatic database update key set to DEFAULT_ON, while the Boolean
     * switches and XML strings stay null.
     */
    public AppProperties() {
        setAppHome(APP_HOME_DEFAULT);
        appProperties = new LinkedHashMap<>();
        setAppProperty("cuba.automaticDatabaseUpdate", DEFAULT_ON);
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

    public Map<String, Object> getAppProperties() {
        return appProperties;
    }

    public void setAppProperties(Map<String, Object> appProperties) {
        this.appProperties = appProperties;
    }

    /**
     * A HashMap is created only when the map was set to null, and entries added after that lose
     * insertion order. An existing key is overwritten rather than duplicated.
     */
    public void setAppProperty(String property, Object value) {
        if (appProperties == null) {
            appProperties = new HashMap<>();
        }
        appProperties.put(property, value);
    }

    /**
     * Unlike setAppProperty, this does not create the map, so the map must not have been set to
     * null.
     */
    public void removeAppProperty(String property) {
        appProperties.remove(property);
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppProperties)) return false;
        AppProperties that = (AppProperties) o;

        // Map entries compare by content, so a HashMap and a LinkedHashMap holding the same pairs
        // count as equal.
        return Objects.equals(this.appHome, that.appHome)
                && Objects.equals(this.webXml, that.webXml)
                && Objects.equals(this.appProperties, that.appProperties)
                && Objects.equals(this.includeJdbcDriver, that.includeJdbcDriver)
                && Objects.equals(this.includeContextXml, that.includeContextXml)
                && Objects.equals(this.coreContextXml, that.coreContextXml)
                && Objects.equals(this.hsqlInProcess, that.hsqlInProcess)
                && Objects.equals(this.singleWar, that.singleWar);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two consistent.
        return Objects.hash(appHome, webXml, appProperties,
                includeJdbcDriver, includeContextXml, coreContextXml, hsqlInProcess, singleWar);
    }
}
