/*
 * Describes a project group: its name, version, platform version, templates root, default database
 * type, Gradle plugins, module names and optional widget set and application class. Construction
 * links each given base project back to this descriptor through setGroup. The lookup methods use
 * those links to search both this group's projects and the groups of their dependencies.
 */
package com.telsaria.studio.common.model.projects;

import com.telsaria.studio.common.model.DbType;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class ProjectDescriptor {
    private String name;
    private String version;
    private String platformVersion;
    private Path templatesRoot;
    private DbType defaultDbmsType;
    private List<BaseProject> baseProjects;
    private List<? extends GradlePlugin> gradlePlugins;
    private List<String> moduleNames;
    private String widgetSet;
    private String applicationClassName;

    /**
     * Shorter form that uses HSQL as the default database type.
     */
    public ProjectDescriptor(String name, String version, String platformVersion, List<BaseProject> baseProjects,
                             List<? extends GradlePlugin> gradlePlugins, Path templatesRoot) {
        this(name, version, platformVersion, baseProjects, gradlePlugins, templatesRoot, DbType.HSQL);
    }

    /**
     * Shorter form with no widget set and no application class name; both are left null.
     */
    public ProjectDescriptor(String name, String version, String platformVersion, List<BaseProject> baseProjects,
                             List<? extends GradlePlugin> gradlePlugins, Path templatesRoot, DbType defaultDbmsType) {
        this(name, version, platformVersion, baseProjects, gradlePlugins, templatesRoot, defaultDbmsType, null, null);
    }

    public ProjectDescriptor(String name, String version, String platformVersion, List<BaseProject> baseProjects,
                             List<? extends GradlePlugin> gradlePlugins, Path templatesRoot, DbType defaultDbmsType,
                             String widgetSet, String applicationClassName) {
        this.name = name;
        this.version = version;
        this.platformVersion = platformVersion;
        this.gradlePlugins = gradlePlugins;
        this.baseProjects = baseProjects;
        this.templatesRoot = templatesRoot;
        this.defaultDbmsType = defaultDbmsType;
        // Defaults to the four module names core, global, gui and web. Arrays.asList returns a
        // fixed-size list, so callers should change the names through setModuleNames rather than
        // by adding to this list.
        this.moduleNames = Arrays.asList("core", "global", "gui", "web");

        this.widgetSet = widgetSet;
        this.applicationClassName = applicationClassName;

        // Runs last, after every field is assigned, because a project's setGroup override may read
        // this descriptor right away, as CcPaymentsProject does.
        for (BaseProject baseProject : baseProjects) {
            baseProject.setGroup(this);
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public Path getTemplatesRoot() {
        return templatesRoot;
    }

    public List<BaseProject> getBaseProjects() {
        return baseProjects;
    }

    /**
     * Gathers this group's base projects plus every base project of each group that a direct
     * dependency belongs to. It follows only one level of dependencies and skips dependencies with
     * no group. The set removes duplicates, such as a project that appears both here and in a
     * dependency's group.
     */
    private Set<BaseProject> collectAllBaseProjects() {
        Set<BaseProject> result = new HashSet<>();
        result.addAll(baseProjects);
        for (BaseProject baseProject : baseProjects) {
            for (BaseProject dependency : baseProject.getDependsOn()) {
                ProjectDescriptor group = dependency.getGroup();
                if (group != null) {
                    result.addAll(group.getBaseProjects());
                }
            }
        }
        return result;
    }

    /**
     * Returns the first collected project whose class is the given class or a subclass of it, or
     * null if none match. When several projects match, the one returned depends on HashSet
     * iteration order.
     */
    @Nullable
    public BaseProject findBaseProject(Class<? extends BaseProject> baseProjectClass) {
        for (BaseProject baseProject : collectAllBaseProjects()) {
            if (baseProjectClass.isAssignableFrom(baseProject.getClass())) {
                return baseProject;
            }
        }
        return null;
    }

    public List<? extends GradlePlugin> getGradlePlugins() {
        return gradlePlugins;
    }

    public DbType getDefaultDbmsType() {
        return defaultDbmsType;
    }

    public List<String> getModuleNames() {
        return moduleNames;
    }

    /**
     * Replaces the whole list.
     */
    public void setModuleNames(List<String> moduleNames) {
        this.moduleNames = moduleNames;
    }

    @Nullable
    public String getWidgetSet() {
        return widgetSet;
    }

    public String getApplicationClassName() {
        return applicationClassName;
    }

    /**
     * Joins name and version with a hyphen; for example, name "app" and version "1.0" give
     * "app-1.0".
     */
    @Override
    public String toString() {
        return name + '-' + version;
    }
}
