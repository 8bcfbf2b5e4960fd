/*
 * Holds a group's name, versions, templates root, default DBMS type, plugins and base projects,
 * and links each base project back to itself when built. findProject searches these projects, and
 * those in the groups they depend on, by class. Equality and hashing use only name, version and
 * platform version.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.GradlePlugin;
import com.telsaria.studio.common.model.DbType;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

public class ProjectGroup {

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

    public ProjectGroup(String name, String version, String platformVersion, List<BaseProject> baseProjects,
                        List<? extends GradlePlugin> gradlePlugins, Path templatesRoot) {
        // The shortest form defaults the DBMS type to HSQL.
        this(name, version, platformVersion, baseProjects, gradlePlugins, templatesRoot, DbType.HSQL);
    }

    public ProjectGroup(String name, String version, String platformVersion, List<BaseProject> baseProjects,
                        List<? extends GradlePlugin> gradlePlugins, Path templatesRoot, DbType defaultDbmsType) {
        // Widget set and application class name default to null.
        this(name, version, platformVersion, baseProjects, gradlePlugins, templatesRoot, defaultDbmsType, null, null);
    }

    public ProjectGroup(String name, String version, String platformVersion, List<BaseProject> baseProjects,
                        List<? extends GradlePlugin> gradlePlugins, Path templatesRoot, DbType defaultDbmsType,
                        String widgetSet, String applicationClassName) {
        this.name = name;
        this.version = version;
        this.platformVersion = platformVersion;
        this.gradlePlugins = gradlePlugins;
        this.baseProjects = baseProjects;
        this.templatesRoot = templatesRoot;
        this.defaultDbmsType = defaultDbmsType;
        // Arrays.asList gives a fixed-size list, so add or remove on getModuleNames() throws
        // UnsupportedOperationException; replace the list through setModuleNames instead.
        this.moduleNames = Arrays.asList("core", "global", "gui", "web");
        this.widgetSet = widgetSet;
        this.applicationClassName = applicationClassName;

        // Runs last, so each project receives a group whose fields are all set.
        for (BaseProject project : baseProjects) {
            project.setGroup(this);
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

    // Base projects plus the base projects of every group the base projects depend on
    private Set<BaseProject> collectAllProjects() {
        // A HashSet drops projects reached twice, such as a group listed both directly and through
        // a dependency, but it has no defined iteration order.
        Set<BaseProject> projects = new HashSet<>();
        projects.addAll(baseProjects);
        for (BaseProject base : baseProjects) {
            // The search goes only one level deep: a dependency's own dependencies are not
            // followed, and a dependency with no group adds nothing.
            for (BaseProject addon : base.getDependsOn()) {
                ProjectGroup projectGroup = addon.getGroup();
                if (projectGroup != null) {
                    projects.addAll(projectGroup.getBaseProjects());
                }
            }
        }
        return projects;
    }

    @Nullable
    public BaseProject findProject(Class<? extends BaseProject> projectClass) {
        for (BaseProject p : collectAllProjects()) {
            // isAssignableFrom also matches subclasses, so when several projects fit, the one
            // returned depends on the set's iteration order; the method returns null when none
            // fit.
            if (projectClass.isAssignableFrom(p.getClass())) {
                return p;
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

    @Override
    public String toString() {
        // Example: name "app" and version "1.0" give "app-1.0".
        return this.name + "-" + this.version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ProjectGroup) {
            ProjectGroup pg = (ProjectGroup) o;
            // Base projects, plugins and the other fields are ignored, so two groups with the same
            // three values compare equal.
            return Objects.equals(this.name, pg.name)
                    && Objects.equals(this.version, pg.version)
                    && Objects.equals(this.platformVersion, pg.platformVersion);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps the two consistent.
        return Objects.hash(this.name, this.version, this.platformVersion);
    }

}
