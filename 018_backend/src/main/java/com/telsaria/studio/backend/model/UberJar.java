/*
 * Holds the settings of an uber JAR configuration as a plain mutable bean: a custom Jetty
 * environment XML, application properties text, a logback config file, three port numbers and a
 * single-JAR flag. There is no validation, so callers fill it through setters and read it back
 * through getters. Two instances are equal only when all seven fields match, and the hash covers
 * the same seven fields.
 */
package com.telsaria.studio.backend.model;

import java.util.Objects;

public class UberJar {

    private String customJettyEnvironmentXml;
    private String appProperties;
    /**
     * Ports are plain ints with no range check; an unset port stays 0.
     */
    private int corePort, webPort, portalPort;
    private String logbackConfigFile;
    private boolean singleUberJar;


    public String getCustomJettyEnvironmentXml() {
        return customJettyEnvironmentXml;
    }

    public void setCustomJettyEnvironmentXml(String customJettyEnvironmentXml) {
        this.customJettyEnvironmentXml = customJettyEnvironmentXml;
    }

    public String getAppProperties() {
        return appProperties;
    }

    public void setAppProperties(String appProperties) {
        this.appProperties = appProperties;
    }

    public int getCorePort() {
        return corePort;
    }

    public void setCorePort(int corePort) {
        this.corePort = corePort;
    }

    public int getWebPort() {
        return webPort;
    }

    public void setWebPort(int webPort) {
        this.webPort = webPort;
    }

    public int getPortalPort() {
        return portalPort;
    }

    public void setPortalPort(int portalPort) {
        this.portalPort = portalPort;
    }

    public String getLogbackConfigFile() {
        return logbackConfigFile;
    }

    public void setLogbackConfigFile(String logbackConfigFile) {
        this.logbackConfigFile = logbackConfigFile;
    }

    public boolean isSingleUberJar() {
        return singleUberJar;
    }

    public void setSingleUberJar(boolean singleUberJar) {
        this.singleUberJar = singleUberJar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a plain UberJar, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        UberJar uberJar = (UberJar) o;
        // Primitive fields are compared with == and strings with Objects.equals, so two null
        // values in the same field count as equal.
        return corePort == uberJar.corePort &&
                webPort == uberJar.webPort &&
                portalPort == uberJar.portalPort &&
                singleUberJar == uberJar.singleUberJar &&
                Objects.equals(customJettyEnvironmentXml, uberJar.customJettyEnvironmentXml) &&
                Objects.equals(appProperties, uberJar.appProperties) &&
                Objects.equals(logbackConfigFile, uberJar.logbackConfigFile);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects always get equal
        // hashes; changing a field after storing the object in a hash set or map leaves it filed
        // under its old hash.
        return Objects.hash(customJettyEnvironmentXml, appProperties, corePort, webPort, portalPort, logbackConfigFile, singleUberJar);
    }
}
