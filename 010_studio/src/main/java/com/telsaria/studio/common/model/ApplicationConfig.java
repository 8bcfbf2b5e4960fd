/*
 * Holds settings for running the application: a custom environment XML, an application properties
 * value, three port numbers, a logging configuration file and a single uber jar flag. It is a
 * plain mutable bean with no validation, so any setter accepts any value, including null strings
 * and zero or negative ports. Equality and hashing cover all seven fields, so two configs are
 * equal only when every setting matches.
 */
package com.telsaria.studio.common.model;

import java.util.Objects;

public class ApplicationConfig {

    private String customJettyEnvironmentXml;
    private String appProperties;
    /**
     * The three ports are primitives, so an unset port reads as 0 rather than null.
     */
    private int corePort;
    private int webPort;
    private int portalPort;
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
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationConfig that = (ApplicationConfig) o;
        // Primitive fields are compared with == and strings with Objects.equals, which treats two
        // nulls as equal. The getClass check rejects subclasses, so a subclass instance never
        // equals a plain ApplicationConfig.
        return corePort == that.corePort && webPort == that.webPort && portalPort == that.portalPort && singleUberJar == that.singleUberJar && Objects.equals(customJettyEnvironmentXml, that.customJettyEnvironmentXml) && Objects.equals(appProperties, that.appProperties) && Objects.equals(logbackConfigFile, that.logbackConfigFile);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal configs always hash alike.
        return Objects.hash(customJettyEnvironmentXml, appProperties, corePort, webPort, portalPort, logbackConfigFile, singleUberJar);
    }
}
