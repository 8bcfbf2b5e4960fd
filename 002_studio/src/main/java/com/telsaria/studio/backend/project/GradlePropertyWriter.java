/*
 * Declares setters that each take a StringBuilder and one value. The values are the app home,
 * web.xml path, single-WAR flag, core context.xml path, logback configuration file, DBMS, database
 * host, name, user and password, and custom Jetty environment path.
 */
package com.telsaria.studio.backend.project;

public interface GradlePropertyWriter {
    void setAppHome(StringBuilder sb, String appHome);
    void setWebXmlPath(StringBuilder sb, String webXmlPath);
    void setSingleWar(StringBuilder sb, Boolean isSingleWar);
    void setCoreContextXmlPath(StringBuilder sb, String coreContextXmlPath);
    void setLogbackConfigurationFile(StringBuilder sb, String logbackConfigFile);
    void setDbms(StringBuilder sb, String dbms);
    void setDbHost(StringBuilder sb, String dbHost);
    void setDbName(StringBuilder sb, String dbName);
    void setDbUser(StringBuilder sb, String dbUser);
    void setDbPassword(StringBuilder sb, String dbPassword);
    void setCustomJettyEnvPath(StringBuilder sb, String customJettyEnvPath);
}
