/*
 * Holds the settings of one base project extension as a mutable bean whose setters each return the
 * same instance, so a caller can fill it in one chained expression. BaseProjectLoader builds it
 * from an extension-config.xml file. ProjectGroupFactory reads it to list versions and assemble
 * module definitions, and DynamicPluginGenerator turns it into a template model through toMap.
 * Nothing is validated here: setters assign the given value directly and getters return the stored
 * reference.
 */
package com.telsaria.studio.backend.plugin.baseproject;

import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.DatabaseType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectConfig {
    /**
     * Names the generated extension folder in DynamicPluginGenerator; BaseProjectLoader never sets
     * it, so it stays null unless a caller sets it.
     */
    private String id;
    private Path path;
    private String projectName;
    private String artifactGroup;
    private DatabaseConnection repository;
    private String artifactName;
    private String rootPackage;
    private String modulePrefix;
    private String tomcatPort;
    /**
     * The two collections start empty, so reading them before any setter runs gives no names
     * rather than null; a setter replaces the instance outright.
     */
    private Set<String> cubaBaseProjectNames = new HashSet<>();
    private List<String> moduleNames = new ArrayList<>();
    private String widgetSet;
    private DatabaseType dbmsType;
    private String applicationClassName;
    /**
     * Both property maps start null, unlike the collections above, so they must be set before
     * anything copies from them, such as the putAll calls that build a base project definition.
     */
    private Map<String, String> coreAppProperties;
    private Map<String, String> webAppProperties;
    private String doNotDeleteColumnsStartedWith;

    public Path getPath() {
        return path;
    }

    /**
     * Returns this rather than void so the loader can chain every setter in one expression; the
     * result is the same instance, not a copy.
     */
    public ProjectConfig setPath(Path path) {
        this.path = path;
        return this;
    }

    public String getProjectName() {
        return projectName;
    }

    public ProjectConfig setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public String getArtifactGroup() {
        return artifactGroup;
    }

    public ProjectConfig setArtifactGroup(String artifactGroup) {
        this.artifactGroup = artifactGroup;
        return this;
    }

    public DatabaseConnection getRepository() {
        return repository;
    }

    public ProjectConfig setRepository(DatabaseConnection repository) {
        this.repository = repository;
        return this;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public ProjectConfig setArtifactName(String artifactName) {
        this.artifactName = artifactName;
        return this;
    }

    public String getRootPackage() {
        return rootPackage;
    }

    public ProjectConfig setRootPackage(String rootPackage) {
        this.rootPackage = rootPackage;
        return this;
    }

    public String getModulePrefix() {
        return modulePrefix;
    }

    public ProjectConfig setModulePrefix(String modulePrefix) {
        this.modulePrefix = modulePrefix;
        return this;
    }

    public String getTomcatPort() {
        return tomcatPort;
    }

    public ProjectConfig setTomcatPort(String tomcatPort) {
        this.tomcatPort = tomcatPort;
        return this;
    }

    /**
     * Returns the live set, so changing it changes this config and any map toMap already produced,
     * because toMap stores the same reference.
     */
    public Set<String> getCubaBaseProjectNames() {
        return cubaBaseProjectNames;
    }

    public ProjectConfig setCubaBaseProjectNames(Set<String> cubaBaseProjectNames) {
        this.cubaBaseProjectNames = cubaBaseProjectNames;
        return this;
    }

    /**
     * Returns the live list; ProjectGroupFactory copies it before removing web-toolkit, so the
     * config keeps its full module list.
     */
    public List<String> getModuleNames() {
        return moduleNames;
    }

    public ProjectConfig setModuleNames(List<String> moduleNames) {
        this.moduleNames = moduleNames;
        return this;
    }

    public String getWidgetSet() {
        return widgetSet;
    }

    public ProjectConfig setWidgetSet(String widgetSet) {
        this.widgetSet = widgetSet;
        return this;
    }

    public DatabaseType getDbmsType() {
        return dbmsType;
    }

    public ProjectConfig setDbmsType(DatabaseType dbmsType) {
        this.dbmsType = dbmsType;
        return this;
    }

    public String getApplicationClassName() {
        return applicationClassName;
    }

    public ProjectConfig setApplicationClassName(String applicationClassName) {
        this.applicationClassName = applicationClassName;
        return this;
    }

    public Map<String, String> getCoreAppProperties() {
        return coreAppProperties;
    }

    public ProjectConfig setCoreAppProperties(Map<String, String> coreAppProperties) {
        this.coreAppProperties = coreAppProperties;
        return this;
    }

    public Map<String, String> getWebAppProperties() {
        return webAppProperties;
    }

    public ProjectConfig setWebAppProperties(Map<String, String> webAppProperties) {
        this.webAppProperties = webAppProperties;
        return this;
    }

    public String getId() {
        return id;
    }

    public ProjectConfig setId(String id) {
        this.id = id;
        return this;
    }

    public String getDoNotDeleteColumnsStartedWith() {
        return doNotDeleteColumnsStartedWith;
    }

    public ProjectConfig setDoNotDeleteColumnsStartedWith(String doNotDeleteColumnsStartedWith) {
        this.doNotDeleteColumnsStartedWith = doNotDeleteColumnsStartedWith;
        return this;
    }

    /**
     * Builds the model handed to the template visitors, keyed by the names the templates use.
     * dbmsType must be set beforehand because name() is called on it; the map then carries the
     * enum constant under defaultDbmsType and its name string under defaultDbmsTypeName. path and
     * repository are left out, and the Tomcat port is keyed project_tomcatPort.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("projectName", projectName);
        data.put("artifactGroup", artifactGroup);
        data.put("artifactName", artifactName);
        data.put("rootPackage", rootPackage);
        data.put("modulePrefix", modulePrefix);
        data.put("cubaBaseProjectNames", cubaBaseProjectNames);
        data.put("moduleNames", moduleNames);
        data.put("widgetSet", widgetSet);
        data.put("defaultDbmsType", dbmsType);
        data.put("defaultDbmsTypeName", dbmsType.name());
        data.put("applicationClassName", applicationClassName);
        data.put("coreAppProperties", coreAppProperties);
        data.put("webAppProperties", webAppProperties);
        data.put("doNotDeleteColumnsStartedWith", doNotDeleteColumnsStartedWith);
        data.put("project_tomcatPort", tomcatPort);
        return data;
    }
}
