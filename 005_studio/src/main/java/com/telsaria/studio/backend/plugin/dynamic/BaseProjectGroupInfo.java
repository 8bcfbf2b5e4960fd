/*
 * Holds the settings of one dynamically loaded base project group in a mutable bean whose setters
 * return the same instance, so a caller can fill every property in one chained expression. asMap
 * flattens most of these settings into a string-keyed map of raw values. The templates path and
 * the repository are kept only as properties and are not copied into that map. Collection fields
 * are stored and handed out by reference, so a caller that changes a returned set, list or map
 * also changes what later asMap calls report.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Repository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseProjectGroupInfo {

    private Path templatesPath;
    private String projectName;
    private String artifactGroup;
    private Repository repository;
    private String artifactName;
    private String rootPackage;
    private String modulePrefix;
    private String tomcatPort;
    private String id;
    private String doNotDeleteColumnsStartedWith;

    /**
     * These start as empty mutable collections, so their getters return a usable empty set or list
     * until a setter replaces them; the setters make no null check, so they can also install null.
     */
    private Set<String> cubaBaseProjectNames = new HashSet<>();
    private List<String> moduleNames = new ArrayList<>();
    private String widgetSet;
    private DbType defaultDbmsDbType;
    private String applicationClassName;

    /**
     * Unlike the set and list above, these start as null and stay null until their setters are
     * called.
     */
    private Map<String, String> coreAppProperties;
    private Map<String, String> webAppProperties;

    public Path getTemplatesPath() {
        return templatesPath;
    }

    /**
     * Every setter stores the argument as given and returns this, which is what lets the loader
     * chain all its calls on one new instance.
     */
    public BaseProjectGroupInfo setTemplatesPath(Path templatesPath) {
        this.templatesPath = templatesPath;
        return this;
    }

    public String getProjectName() {
        return projectName;
    }

    public BaseProjectGroupInfo setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public String getArtifactGroup() {
        return artifactGroup;
    }

    public BaseProjectGroupInfo setArtifactGroup(String artifactGroup) {
        this.artifactGroup = artifactGroup;
        return this;
    }

    public Repository getRepository() {
        return repository;
    }

    public BaseProjectGroupInfo setRepository(Repository repository) {
        this.repository = repository;
        return this;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public BaseProjectGroupInfo setArtifactName(String artifactName) {
        this.artifactName = artifactName;
        return this;
    }

    public String getRootPackage() {
        return rootPackage;
    }

    public BaseProjectGroupInfo setRootPackage(String rootPackage) {
        this.rootPackage = rootPackage;
        return this;
    }

    public String getModulePrefix() {
        return modulePrefix;
    }

    public BaseProjectGroupInfo setModulePrefix(String modulePrefix) {
        this.modulePrefix = modulePrefix;
        return this;
    }

    public String getTomcatPort() {
        return tomcatPort;
    }

    public BaseProjectGroupInfo setTomcatPort(String tomcatPort) {
        this.tomcatPort = tomcatPort;
        return this;
    }

    /**
     * Returns the live set, not a copy, so adding a name here changes what asMap reports.
     */
    public Set<String> getCubaBaseProjectNames() {
        return cubaBaseProjectNames;
    }

    public BaseProjectGroupInfo setCubaBaseProjectNames(Set<String> cubaBaseProjectNames) {
        this.cubaBaseProjectNames = cubaBaseProjectNames;
        return this;
    }

    public List<String> getModuleNames() {
        return moduleNames;
    }

    public BaseProjectGroupInfo setModuleNames(List<String> moduleNames) {
        this.moduleNames = moduleNames;
        return this;
    }

    public String getWidgetSet() {
        return widgetSet;
    }

    public BaseProjectGroupInfo setWidgetSet(String widgetSet) {
        this.widgetSet = widgetSet;
        return this;
    }

    public DbType getDefaultDbmsDbType() {
        return defaultDbmsDbType;
    }

    public BaseProjectGroupInfo setDefaultDbmsDbType(DbType defaultDbmsDbType) {
        this.defaultDbmsDbType = defaultDbmsDbType;
        return this;
    }

    public String getApplicationClassName() {
        return applicationClassName;
    }

    public BaseProjectGroupInfo setApplicationClassName(String applicationClassName) {
        this.applicationClassName = applicationClassName;
        return this;
    }

    public Map<String, String> getCoreAppProperties() {
        return coreAppProperties;
    }

    public BaseProjectGroupInfo setCoreAppProperties(Map<String, String> coreAppProperties) {
        this.coreAppProperties = coreAppProperties;
        return this;
    }

    public Map<String, String> getWebAppProperties() {
        return webAppProperties;
    }

    public BaseProjectGroupInfo setWebAppProperties(Map<String, String> webAppProperties) {
        this.webAppProperties = webAppProperties;
        return this;
    }

    public String getId() {
        return id;
    }

    public BaseProjectGroupInfo setId(String id) {
        this.id = id;
        return this;
    }

    public String getDoNotDeleteColumnsStartedWith() {
        return doNotDeleteColumnsStartedWith;
    }

    public BaseProjectGroupInfo setDoNotDeleteColumnsStartedWith(String doNotDeleteColumnsStartedWith) {
        this.doNotDeleteColumnsStartedWith = doNotDeleteColumnsStartedWith;
        return this;
    }

    /**
     * Builds a fresh HashMap on each call, but the collections placed in it are the same objects
     * as the fields, so later edits to them still show through the map; null fields become null
     * values, which HashMap accepts.
     */
    public Map<String, Object> asMap() {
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
        // The key drops the repeated Db of the field name; both the DbType itself and its id
        // string are exposed, so a consumer can use either form.
        map.put("defaultDbmsType", defaultDbmsDbType);
        map.put("defaultDbmsTypeName", defaultDbmsDbType.getId());
        map.put("applicationClassName", applicationClassName);
        map.put("coreAppProperties", coreAppProperties);
        map.put("webAppProperties", webAppProperties);
        map.put("doNotDeleteColumnsStartedWith", doNotDeleteColumnsStartedWith);
        // This key carries a project_ prefix, unlike every other key here, so consumers must look
        // it up by this exact name.
        map.put("project_tomcatPort", tomcatPort);
        return map;
    }
}
