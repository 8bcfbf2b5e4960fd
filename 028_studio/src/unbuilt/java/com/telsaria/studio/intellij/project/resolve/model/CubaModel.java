/*
 * Serializable, read-only contract for a project's build settings: repositories and app component
 * dependencies, artifact coordinates, Tomcat, WAR and uber-JAR deployment options, UI and tooling
 * flags, and database type with Oracle system credentials.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.io.Serializable;
import java.util.List;

public interface CubaModel extends Serializable {
    List<RepositoryModel> getRepositories();

    List<DependencyModel> getAppComponents();

    boolean isMavenLocal();

    String getArtifactGroup();

    String getArtifactVersion();

    boolean isArtifactSnapshot();

    String getTomcatDir();

    /**
     * Tomcat ports are Strings here, while the uber-JAR ports below are ints.
     */
    String getTomcatPort();

    String getTomcatShutdownPort();

    String getTomcatAjpPort();

    String getTomcatDebugPort();

    String getCopyright();

    boolean isWarBuild();

    String getWarAppHome();

    String getWarWebXml();

    String getWarAppProperties();

    /**
     * These WAR options are boxed Booleans, so null is a possible answer distinct from false.
     */
    Boolean getWarIncludeJdbcDriver();

    Boolean getWarIncludeContextXml();

    String getWarCoreContextXml();

    Boolean getWarHsqlInProcess();

    Boolean getSingleWar();

    String getWarLogbackConfigFile();

    boolean isUberJar();

    String getUberCustomJettyEnvironmentXml();

    String getUberAppProperties();

    int getUberCorePort();

    int getUberWebPort();

    int getUberPortalPort();

    String getUberLogbackConfigFile();

    boolean isSingleUberJar();

    String getWidgetSetStyle();

    boolean isGroovySupport();

    String getGradleVersion();

    boolean isFrontClient();

    String getDbmsDbType();

    String getOracleSystemUser();

    String getOracleSystemPassword();
}
