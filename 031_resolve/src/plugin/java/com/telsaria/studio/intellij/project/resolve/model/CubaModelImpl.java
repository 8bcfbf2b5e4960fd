/*
 * Holds the concrete, mutable values behind CubaModel. Each scalar has a plain field with a getter
 * and, mostly, a setter. The repository and app component lists start empty and are filled through
 * the live lists their getters return. The static copyFrom builds a new instance from any
 * CubaModel by reading every CubaModel getter, mapping list elements through the element types'
 * own copyFrom, and copying the Oracle credentials map into a fresh HashMap. Oracle credentials
 * are the one value whose getter does more than return the field: it returns an immutable
 * snapshot, so the map must be set before it is read.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CubaModelImpl implements CubaModel {

    /**
     * Created empty and never replaced, since there is no setter. Callers add to the list that
     * getRepositories returns, and copyFrom appends its mapped copies here.
     */
    private List<RepositoryModel> repositories = new ArrayList<>();
    /**
     * Same ownership as repositories: filled only through the returned live list or by copyFrom.
     */
    private List<DependencyModel> appComponents = new ArrayList<>();
    private boolean mavenLocal;
    private String artifactGroup;
    private String artifactVersion;
    private boolean artifactSnapshot;
    private String tomcatDir;
    private String tomcatPort;
    private String tomcatShutdownPort;
    private String tomcatAjpPort;
    private String tomcatDebugPort;
    private String copyright;
    private boolean warBuild;
    private String warAppHome;
    private String warWebXml;
    private String warAppProperties;
    /**
     * Boxed Booleans start null, so an unset value can be told apart from false. Primitive flags
     * such as warBuild default to false instead.
     */
    private Boolean warIncludeJdbcDriver;
    private Boolean warIncludeContextXml;
    private String warCoreContextXml;
    private Boolean warHsqlInProcess;
    private Boolean singleWar;
    private String warLogbackConfigFile;
    private boolean uberJar;
    private String uberCustomJettyEnvironmentXml;
    private String uberAppProperties;
    /**
     * Uber ports are ints and read 0 until set, whereas the Tomcat ports above are strings and are
     * null until set.
     */
    private int uberCorePort;
    private int uberWebPort;
    private int uberPortalPort;
    private String uberLogbackConfigFile;
    private boolean singleUberJar;
    private String widgetSetStyle;
    private boolean groovySupport;
    private String gradleVersion;
    private boolean frontClient;
    private String gradlePluginJarPath;
    /**
     * Starts null, and getOracleCredentials throws until setOracleCredentials stores a non-null
     * map here.
     */
    private Map<String, OracleSystemCredentialsModel> oracleCredentials;
    private String projectPath;
    private boolean kotlinSupport;

    @Override
    public List<RepositoryModel> getRepositories() {
        // Returns the internal list itself, so additions and removals by the caller change this
        // model.
        return repositories;
    }

    @Override
    public List<DependencyModel> getAppComponents() {
        return appComponents;
    }

    @Override
    public boolean isMavenLocal() {
        return mavenLocal;
    }

    public void setMavenLocal(boolean mavenLocal) {
        this.mavenLocal = mavenLocal;
    }

    @Override
    public String getArtifactGroup() {
        return artifactGroup;
    }

    public void setArtifactGroup(String artifactGroup) {
        this.artifactGroup = artifactGroup;
    }

    @Override
    public String getArtifactVersion() {
        return artifactVersion;
    }

    public void setArtifactVersion(String artifactVersion) {
        this.artifactVersion = artifactVersion;
    }

    /**
     * Kept as a separate flag; nothing here derives it from artifactVersion, so the two can
     * disagree if set separately.
     */
    @Override
    public boolean isArtifactSnapshot() {
        return artifactSnapshot;
    }

    public void setArtifactSnapshot(boolean artifactSnapshot) {
        this.artifactSnapshot = artifactSnapshot;
    }

    @Override
    public String getTomcatDir() {
        return tomcatDir;
    }

    public void setTomcatDir(String tomcatDir) {
        this.tomcatDir = tomcatDir;
    }

    @Override
    public String getTomcatPort() {
        return tomcatPort;
    }

    /**
     * Stored as given, without parsing or range checks.
     */
    public void setTomcatPort(String tomcatPort) {
        this.tomcatPort = tomcatPort;
    }

    @Override
    public String getTomcatShutdownPort() {
        return tomcatShutdownPort;
    }

    public void setTomcatShutdownPort(String tomcatShutdownPort) {
        this.tomcatShutdownPort = tomcatShutdownPort;
    }

    @Override
    public String getTomcatAjpPort() {
        return tomcatAjpPort;
    }

    public void setTomcatAjpPort(String tomcatAjpPort) {
        this.tomcatAjpPort = tomcatAjpPort;
    }

    @Override
    public String getTomcatDebugPort() {
        return tomcatDebugPort;
    }

    public void setTomcatDebugPort(String tomcatDebugPort) {
        this.tomcatDebugPort = tomcatDebugPort;
    }

    @Override
    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    @Override
    public boolean isWarBuild() {
        return warBuild;
    }

    public void setWarBuild(boolean warBuild) {
        this.warBuild = warBuild;
    }

    @Override
    public String getWarAppHome() {
        return warAppHome;
    }

    public void setWarAppHome(String warAppHome) {
        this.warAppHome = warAppHome;
    }

    @Override
    public String getWarWebXml() {
        return warWebXml;
    }

    public void setWarWebXml(String warWebXml) {
        this.warWebXml = warWebXml;
    }

    @Override
    public String getWarAppProperties() {
        return warAppProperties;
    }

    public void setWarAppProperties(String warAppProperties) {
        this.warAppProperties = warAppProperties;
    }

    @Override
    public Boolean getWarIncludeJdbcDriver() {
        return warIncludeJdbcDriver;
    }

    public void setWarIncludeJdbcDriver(Boolean warIncludeJdbcDriver) {
        this.warIncludeJdbcDriver = warIncludeJdbcDriver;
    }

    @Override
    public Boolean getWarIncludeContextXml() {
        return warIncludeContextXml;
    }

    public void setWarIncludeContextXml(Boolean warIncludeContextXml) {
        this.warIncludeContextXml = warIncludeContextXml;
    }

    @Override
    public String getWarCoreContextXml() {
        return warCoreContextXml;
    }

    public void setWarCoreContextXml(String warCoreContextXml) {
        this.warCoreContextXml = warCoreContextXml;
    }

    @Override
    public Boolean getWarHsqlInProcess() {
        return warHsqlInProcess;
    }

    public void setWarHsqlInProcess(Boolean warHsqlInProcess) {
        this.warHsqlInProcess = warHsqlInProcess;
    }

    /**
     * Returns the boxed value, so a condition such as if (getSingleWar()) throws
     * NullPointerException while the field is still null.
     */
    @Override
    public Boolean getSingleWar() {
        return singleWar;
    }

    public void setSingleWar(Boolean singleWar) {
        this.singleWar = singleWar;
    }

    @Override
    public String getWarLogbackConfigFile() {
        return warLogbackConfigFile;
    }

    public void setWarLogbackConfigFile(String warLogbackConfigFile) {
        this.warLogbackConfigFile = warLogbackConfigFile;
    }

    @Override
    public boolean isUberJar() {
        return uberJar;
    }

    public void setUberJar(boolean uberJar) {
        this.uberJar = uberJar;
    }

    @Override
    public String getUberCustomJettyEnvironmentXml() {
        return uberCustomJettyEnvironmentXml;
    }

    public void setUberCustomJettyEnvironmentXml(String uberCustomJettyEnvironmentXml) {
        this.uberCustomJettyEnvironmentXml = uberCustomJettyEnvironmentXml;
    }

    @Override
    public String getUberAppProperties() {
        return uberAppProperties;
    }

    public void setUberAppProperties(String uberAppProperties) {
        this.uberAppProperties = uberAppProperties;
    }

    @Override
    public int getUberCorePort() {
        return uberCorePort;
    }

    /**
     * No range check; any int, including 0 or a negative number, is kept.
     */
    public void setUberCorePort(int uberCorePort) {
        this.uberCorePort = uberCorePort;
    }

    @Override
    public int getUberWebPort() {
        return uberWebPort;
    }

    public void setUberWebPort(int uberWebPort) {
        this.uberWebPort = uberWebPort;
    }

    @Override
    public int getUberPortalPort() {
        return uberPortalPort;
    }

    public void setUberPortalPort(int uberPortalPort) {
        this.uberPortalPort = uberPortalPort;
    }

    @Override
    public String getUberLogbackConfigFile() {
        return uberLogbackConfigFile;
    }

    public void setUberLogbackConfigFile(String uberLogbackConfigFile) {
        this.uberLogbackConfigFile = uberLogbackConfigFile;
    }

    @Override
    public boolean isSingleUberJar() {
        return singleUberJar;
    }

    public void setSingleUberJar(boolean singleUberJar) {
        this.singleUberJar = singleUberJar;
    }

    @Override
    public String getWidgetSetStyle() {
        return widgetSetStyle;
    }

    public void setWidgetSetStyle(String widgetSetStyle) {
        this.widgetSetStyle = widgetSetStyle;
    }

    @Override
    public boolean isGroovySupport() {
        return groovySupport;
    }

    public void setGroovySupport(boolean groovySupport) {
        this.groovySupport = groovySupport;
    }

    @Override
    public String getGradleVersion() {
        return gradleVersion;
    }

    public void setGradleVersion(String gradleVersion) {
        this.gradleVersion = gradleVersion;
    }

    @Override
    public boolean isFrontClient() {
        return frontClient;
    }

    public void setFrontClient(boolean frontClient) {
        this.frontClient = frontClient;
    }

    public void setGradlePluginJarPath(String gradlePluginJarPath) {
        this.gradlePluginJarPath = gradlePluginJarPath;
    }

    @Override
    public String getGradlePluginJarPath() {
        return gradlePluginJarPath;
    }

    /**
     * Stores the caller's map by reference, so later changes to it show up in the next
     * getOracleCredentials snapshot.
     */
    public void setOracleCredentials(Map<String, OracleSystemCredentialsModel> oracleCredentials) {
        this.oracleCredentials = oracleCredentials;
    }

    @Override
    public Map<String, OracleSystemCredentialsModel> getOracleCredentials() {
        // Copies into a Guava ImmutableMap on each call, so callers cannot change the stored map
        // through the result. copyOf throws NullPointerException if the field is still null or
        // holds a null key or value.
        return ImmutableMap.copyOf(oracleCredentials);
    }

    @Override
    public boolean isKotlinSupport() {
        return kotlinSupport;
    }

    public void setKotlinSupport(boolean kotlinSupport) {
        this.kotlinSupport = kotlinSupport;
    }

    /**
     * Reads each value through the CubaModel getters, so the source may be any implementation, and
     * writes fields directly rather than through setters. Strings, boxed values and credential
     * objects are shared with the source; only the map and list containers are new. A getter added
     * to CubaModel needs a matching line here, or copies keep the field's default.
     */
    public static CubaModelImpl copyFrom(CubaModel model) {
        CubaModelImpl newModel = new CubaModelImpl();
        newModel.mavenLocal = model.isMavenLocal();
        newModel.artifactGroup = model.getArtifactGroup();
        newModel.artifactVersion = model.getArtifactVersion();
        newModel.artifactSnapshot = model.isArtifactSnapshot();
        newModel.tomcatDir = model.getTomcatDir();
        newModel.tomcatPort = model.getTomcatPort();
        newModel.tomcatShutdownPort = model.getTomcatShutdownPort();
        newModel.tomcatAjpPort = model.getTomcatAjpPort();
        newModel.tomcatDebugPort = model.getTomcatDebugPort();
        newModel.copyright = model.getCopyright();
        newModel.warBuild = model.isWarBuild();
        newModel.warAppHome = model.getWarAppHome();
        newModel.warWebXml = model.getWarWebXml();
        newModel.warAppProperties = model.getWarAppProperties();
        // Boxed values are copied as references, so a null in the source stays null in the copy.
        newModel.warIncludeJdbcDriver = model.getWarIncludeJdbcDriver();
        newModel.warIncludeContextXml = model.getWarIncludeContextXml();
        newModel.warCoreContextXml = model.getWarCoreContextXml();
        newModel.warHsqlInProcess = model.getWarHsqlInProcess();
        newModel.singleWar = model.getSingleWar();
        newModel.warLogbackConfigFile = model.getWarLogbackConfigFile();
        newModel.uberJar = model.isUberJar();
        newModel.uberCustomJettyEnvironmentXml = model.getUberCustomJettyEnvironmentXml();
        newModel.uberAppProperties = model.getUberAppProperties();
        // Ints copy by value, so a source that never set its ports passes 0 along.
        newModel.uberCorePort = model.getUberCorePort();
        newModel.uberWebPort = model.getUberWebPort();
        newModel.uberPortalPort = model.getUberPortalPort();
        newModel.uberLogbackConfigFile = model.getUberLogbackConfigFile();
        newModel.singleUberJar = model.isSingleUberJar();
        newModel.widgetSetStyle = model.getWidgetSetStyle();
        newModel.groovySupport = model.isGroovySupport();
        newModel.gradleVersion = model.getGradleVersion();
        newModel.frontClient = model.isFrontClient();
        // Wraps the source's map in a new mutable HashMap, but the credential objects themselves
        // are shared. If the source is a CubaModelImpl whose credentials were never set, its
        // getter throws here and no copy is returned.
        newModel.oracleCredentials = new HashMap<>(model.getOracleCredentials());
        newModel.gradlePluginJarPath = model.getGradlePluginJarPath();
        // Appends to the empty list the new instance already owns, converting each element with
        // RepositoryModelImpl.copyFrom. The source's list and this one are therefore separate
        // objects.
        newModel.repositories.addAll(model.getRepositories().stream()
                .map(RepositoryModelImpl::copyFrom)
                .collect(Collectors.toList()));
        // App components get the same treatment through DependencyModelImpl.copyFrom.
        newModel.appComponents.addAll(model.getAppComponents().stream()
                .map(DependencyModelImpl::copyFrom)
                .collect(Collectors.toList()));
        newModel.projectPath = model.getProjectPath();
        newModel.kotlinSupport = model.isKotlinSupport();
        return newModel;
    }

    /**
     * Reads null until setProjectPath or copyFrom fills it.
     */
    @Override
    public String getProjectPath() {
        return projectPath;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }
}
