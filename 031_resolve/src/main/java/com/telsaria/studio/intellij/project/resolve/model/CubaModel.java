/*
 * Read-only, serializable view of a project's build settings: repositories and app component
 * dependencies, artifact coordinates, Tomcat, WAR and uber JAR options, language support flags and
 * Oracle credentials keyed by string. Only getters are declared, so values are written through an
 * implementation such as CubaModelImpl.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface CubaModel extends Serializable {

    List<RepositoryModel> getRepositories();
    List<DependencyModel> getAppComponents();

    boolean isMavenLocal();
    String getArtifactGroup();
    String getArtifactVersion();
    boolean isArtifactSnapshot();

    String getTomcatDir();
    /**
     * The Tomcat ports are strings, while the uber ports below are ints.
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
     * The boxed Boolean getters may return null, unlike the primitive boolean ones.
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

    Map<String, OracleSystemCredentialsModel> getOracleCredentials();

    String getGradlePluginJarPath();

    String getProjectPath();

    boolean isKotlinSupport();
}
