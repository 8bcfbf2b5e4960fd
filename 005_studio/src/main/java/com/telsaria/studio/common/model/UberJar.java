/*
 * Holds the settings of an uber-jar build: three string settings, three port numbers and one
 * single-jar flag. The class keeps no invariants; each setter stores its value unchanged. equals
 * and hashCode cover the same seven fields, so instances can serve as set members or map keys
 * while they are not mutated.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class UberJar {

    private String customJettyEnvironmentXml;
    private String appProperties;

    /**
     * Primitive ints, so a port that was never set reads as 0; the setters accept any int without
     * a range check.
     */
    private int corePort;
    private int webPort;
    private int portalPort;

    private String logbackConfigFile;

    /**
     * Defaults to false until setSingleUberJar is called.
     */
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
        if (this == o)
            return true;
        // Requires the exact same runtime class, so subclass instances are never equal to an
        // UberJar.
        if (o == null || getClass() != o.getClass())
            return false;
        UberJar uberJar = (UberJar) o;
        // Ports and the flag are compared with ==, and the three strings with null-safe
        // Objects.equals, so two nulls count as equal.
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
        // Uses the same seven fields as equals, so equal objects always hash alike.
        return Objects.hash(customJettyEnvironmentXml, appProperties, corePort, webPort, portalPort, logbackConfigFile, singleUberJar);
    }
}
