/*
 * Mutable holder for the settings needed to create a project from templates. Its setters return
 * the instance, so a whole configuration can be built in one chained expression. toMap exposes
 * most settings as a string-keyed map, adds the database type's id as a derived entry and puts the
 * port under a prefixed key.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.telsaria.studio.common.model.ConnectionInfo;
import com.telsaria.studio.common.model.DbType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectCreationInfo {

    private String id;

    /**
     * Left out of toMap and read only through its getter.
     */
    private Path templatesPath;

    private String projectName;

    private String artifactGroup;

    /**
     * Repository connection details, also left out of toMap.
     */
    private ConnectionInfo repositoryConfig;

    private String artifactName;

    private String rootPackage;

    private String modulePrefix;

    /**
     * Held as text rather than a number, and placed in the map under project_tomcatPort instead of
     * its field name.
     */
    private String tomcatPort;

    /**
     * Starts as an empty set, as moduleNames starts as an empty list, so both getters return
     * non-null values until a setter passes null.
     */
    private Set<String> cubaBaseProjectNames = new HashSet<>();

    private List<String> moduleNames = new ArrayList<>();

    private String widgetSet;

    private DbType defaultDbmsType;

    private String applicationClassName;

    /**
     * Both property maps start null and stay null until they are set.
     */
    private Map<String, String> coreAppProperties;

    private Map<String, String> webAppProperties;

    private String doNotDeleteColumnsStartedWith;

    public Path getTemplatesPath() {
        return templatesPath;
    }

    /**
     * Each setter returns this. For example, new
     * ProjectCreationInfo().setProjectName(n).setModulePrefix(p) yields one object holding both
     * values.
     */
    public ProjectCreationInfo setTemplatesPath(Path templatesPath) {
        this.templatesPath = templatesPath;
        return this;
    }

    public String getProjectName() {
        return projectName;
    }

    public ProjectCreationInfo setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public String getArtifactGroup() {
        return artifactGroup;
    }

    public ProjectCreationInfo setArtifactGroup(String artifactGroup) {
        this.artifactGroup = artifactGroup;
        return this;
    }

    public ConnectionInfo getRepositoryConfig() {
        return repositoryConfig;
    }

    public ProjectCreationInfo setRepositoryConfig(ConnectionInfo repositoryConfig) {
        this.repositoryConfig = repositoryConfig;
        return this;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public ProjectCreationInfo setArtifactName(String artifactName) {
        this.artifactName = artifactName;
        return this;
    }

    public String getRootPackage() {
        return rootPackage;
    }

    public ProjectCreationInfo setRootPackage(String rootPackage) {
        this.rootPackage = rootPackage;
        return this;
    }

    public String getModulePrefix() {
        return modulePrefix;
    }

    public ProjectCreationInfo setModulePrefix(String modulePrefix) {
        this.modulePrefix = modulePrefix;
        return this;
    }

    public String getTomcatPort() {
        return tomcatPort;
    }

    public ProjectCreationInfo setTomcatPort(String tomcatPort) {
        this.tomcatPort = tomcatPort;
        return this;
    }

    /**
     * Returns the live set held by this object, so callers that add names change this object.
     */
    public Set<String> getCubaBaseProjectNames() {
        return cubaBaseProjectNames;
    }

    public ProjectCreationInfo setCubaBaseProjectNames(Set<String> cubaBaseProjectNames) {
        this.cubaBaseProjectNames = cubaBaseProjectNames;
        return this;
    }

    public List<String> getModuleNames() {
        return moduleNames;
    }

    public ProjectCreationInfo setModuleNames(List<String> moduleNames) {
        this.moduleNames = moduleNames;
        return this;
    }

    public String getWidgetSet() {
        return widgetSet;
    }

    public ProjectCreationInfo setWidgetSet(String widgetSet) {
        this.widgetSet = widgetSet;
        return this;
    }

    public DbType getDefaultDbmsType() {
        return defaultDbmsType;
    }

    public ProjectCreationInfo setDefaultDbmsType(DbType defaultDbmsType) {
        this.defaultDbmsType = defaultDbmsType;
        return this;
    }

    public String getApplicationClassName() {
        return applicationClassName;
    }

    public ProjectCreationInfo setApplicationClassName(String applicationClassName) {
        this.applicationClassName = applicationClassName;
        return this;
    }

    public Map<String, String> getCoreAppProperties() {
        return coreAppProperties;
    }

    public ProjectCreationInfo setCoreAppProperties(Map<String, String> coreAppProperties) {
        this.coreAppProperties = coreAppProperties;
        return this;
    }

    public Map<String, String> getWebAppProperties() {
        return webAppProperties;
    }

    public ProjectCreationInfo setWebAppProperties(Map<String, String> webAppProperties) {
        this.webAppProperties = webAppProperties;
        return this;
    }

    public String getId() {
        return id;
    }

    public ProjectCreationInfo setId(String id) {
        this.id = id;
        return this;
    }

    public String getDoNotDeleteColumnsStartedWith() {
        return doNotDeleteColumnsStartedWith;
    }

    public ProjectCreationInfo setDoNotDeleteColumnsStartedWith(String doNotDeleteColumnsStartedWith) {
        this.doNotDeleteColumnsStartedWith = doNotDeleteColumnsStartedWith;
        return this;
    }

    /**
     * Builds a new HashMap on each call. The collections and property maps are put in by
     * reference, not copied, and fields that are unset appear with null values.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("projectName", projectName);
        map.put("artifactGroup", artifactGroup);
        map.put("artifactName", artifactName);
        map.put("rootPackage", rootPackage);
        map.put("modulePrefix", modulePrefix);
        map.put("cubaBaseProjectNames", cubaBaseProjectNames);
        map.put("moduleNames", moduleNames);
        map.put("widgetSet", widgetSet);
        map.put("defaultDbmsType", defaultDbmsType);
        // defaultDbmsType must be set before this call, because getId is called on it. The map
        // then holds both the type object and its id.
        map.put("defaultDbmsTypeName", defaultDbmsType.getId());
        map.put("applicationClassName", applicationClassName);
        map.put("coreAppProperties", coreAppProperties);
        map.put("webAppProperties", webAppProperties);
        map.put("doNotDeleteColumnsStartedWith", doNotDeleteColumnsStartedWith);

        // This key carries a project_ prefix, unlike every other key in the map.
        map.put("project_tomcatPort", tomcatPort);

        return map;
    }
}
