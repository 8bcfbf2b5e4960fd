/*
 * Mutable bean implementing CubaModel. Every scalar setting is a plain field with a getter and a
 * setter, while the repository and app component lists are created empty, exposed directly and
 * have no setters. copyFrom builds a separate instance from any CubaModel by reading each getter
 * and writing the matching field. It then fills the two lists with element copies from
 * RepositoryModelImpl.copyFrom and DependencyModelImpl.copyFrom. An instance is therefore either
 * populated through setters and the live list getters, or cloned from another model with copyFrom;
 * nothing here validates or derives values.
 */
package com.telsaria.studio.intellij.project.resolve.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CubaModelImpl
        implements CubaModel {

    /**
     * Created eagerly and never reassigned, so getRepositories never returns null, and anything
     * added to the returned list lands in this model.
     */
    private List<RepositoryModel> repositories = new ArrayList<>();
    /**
     * Same as repositories: a list created here and filled in place by callers and by copyFrom.
     */
    private List<DependencyModel> appComponents = new ArrayList<>();

    /**
     * Primitive fields start as false or 0, and reference fields as null, until a setter or
     * copyFrom assigns them.
     */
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
     * Boxed, so an unset option stays null rather than false, and the getters hand that null back
     * as is.
     */
    private Boolean warIncludeJdbcDriver;
    private Boolean warIncludeContextXml;
    private String warCoreContextXml;
    private Boolean warHsqlInProcess;
    private Boolean singleWar;
    private String warLogbackConfigFile;
    /**
     * uberJar and singleUberJar are independent flags; nothing in this class keeps them consistent
     * with each other or with warBuild.
     */
    private boolean uberJar;
    private String uberCustomJettyEnvironmentXml;
    private String uberAppProperties;
    /**
     * Uber-JAR ports are ints and read 0 until set, whereas the Tomcat ports above are Strings
     * that read null.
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
    private String dbmsDbType;
    /**
     * Stored as plain Strings like every other text setting and copied by reference in copyFrom.
     */
    private String oracleSystemUser;
    private String oracleSystemPassword;

    @Override
    public List<RepositoryModel> getRepositories() {
        // Returns the live list, not a copy: adding or removing through it changes this model.
        return repositories;
    }

    @Override
    public List<DependencyModel> getAppComponents() {
        // Live list as well; with no setter, its contents can only change through this reference.
        return appComponents;
    }

    @Override
    public boolean isMavenLocal() {
        return mavenLocal;
    }

    /**
     * Setters assign fields directly with no validation, so any value is accepted, including null
     * for String and Boolean fields.
     */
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
        // Can return null when the option was never set, since the field is a Boolean.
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

    @Override
    public Boolean getSingleWar() {
        return singleWar;
    }

    /**
     * singleWar is independent of warBuild; setting one never changes the other.
     */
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
        // Reads 0 when no port was set.
        return uberCorePort;
    }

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

    @Override
    public String getDbmsDbType() {
        return dbmsDbType;
    }

    public void setDbmsDbType(String dbmsDbType) {
        this.dbmsDbType = dbmsDbType;
    }

    @Override
    public String getOracleSystemUser() {
        return oracleSystemUser;
    }

    public void setOracleSystemUser(String oracleSystemUser) {
        this.oracleSystemUser = oracleSystemUser;
    }

    @Override
    public String getOracleSystemPassword() {
        return oracleSystemPassword;
    }

    public void setOracleSystemPassword(String oracleSystemPassword) {
        this.oracleSystemPassword = oracleSystemPassword;
    }


    /**
     * Static copy constructor: reads every scalar through the source's getters and rebuilds both
     * lists element by element, so the result shares no list objects with the source. A null
     * argument throws NullPointerException at the first getter call.
     */
    public static CubaModelImpl copyFrom(CubaModel o) {
        // A fresh instance starts with two empty lists, so the addAll calls below produce exactly
        // the source's elements, in order.
        CubaModelImpl copy = new CubaModelImpl();
        // Fields are assigned directly rather than through setters; String and Boolean values are
        // shared references, which is harmless since both types are immutable.
        copy.mavenLocal = o.isMavenLocal();
        copy.artifactGroup = o.getArtifactGroup();
        copy.artifactVersion = o.getArtifactVersion();
        copy.artifactSnapshot = o.isArtifactSnapshot();
        copy.tomcatDir = o.getTomcatDir();
        copy.tomcatPort = o.getTomcatPort();
        copy.tomcatShutdownPort = o.getTomcatShutdownPort();
        copy.tomcatAjpPort = o.getTomcatAjpPort();
        copy.tomcatDebugPort = o.getTomcatDebugPort();
        copy.copyright = o.getCopyright();
        copy.warBuild = o.isWarBuild();
        copy.warAppHome = o.getWarAppHome();
        copy.warWebXml = o.getWarWebXml();
        copy.warAppProperties = o.getWarAppProperties();
        // Boxed values, null included, are copied as they are with no unboxing, so an unset option
        // stays unset in the copy.
        copy.warIncludeJdbcDriver = o.getWarIncludeJdbcDriver();
        copy.warIncludeContextXml = o.getWarIncludeContextXml();
        copy.warCoreContextXml = o.getWarCoreContextXml();
        copy.warHsqlInProcess = o.getWarHsqlInProcess();
        copy.singleWar = o.getSingleWar();
        copy.warLogbackConfigFile = o.getWarLogbackConfigFile();
        copy.uberJar = o.isUberJar();
        copy.uberCustomJettyEnvironmentXml = o.getUberCustomJettyEnvironmentXml();
        copy.uberAppProperties = o.getUberAppProperties();
        // int ports are copied by value, so a source that never set them passes on 0.
        copy.uberCorePort = o.getUberCorePort();
        copy.uberWebPort = o.getUberWebPort();
        copy.uberPortalPort = o.getUberPortalPort();
        copy.uberLogbackConfigFile = o.getUberLogbackConfigFile();
        copy.singleUberJar = o.isSingleUberJar();
        copy.widgetSetStyle = o.getWidgetSetStyle();
        copy.groovySupport = o.isGroovySupport();
        copy.gradleVersion = o.getGradleVersion();
        copy.frontClient = o.isFrontClient();
        copy.dbmsDbType = o.getDbmsDbType();
        copy.oracleSystemUser = o.getOracleSystemUser();
        copy.oracleSystemPassword = o.getOracleSystemPassword();


        // Each RepositoryModel is mapped through RepositoryModelImpl.copyFrom and the results are
        // added in source order; a null list from getRepositories would throw NullPointerException
        // at stream().
        copy.repositories.addAll(
                o.getRepositories().stream()
                        .map(RepositoryModelImpl::copyFrom).collect(Collectors.toList()));
        // App components follow the same pattern, so each element in the copy is whatever
        // DependencyModelImpl.copyFrom returns for the matching source element.
        copy.appComponents.addAll(
                o.getAppComponents().stream()
                        .map(DependencyModelImpl::copyFrom).collect(Collectors.toList()));

        return copy;
    }
}
