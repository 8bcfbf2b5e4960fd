/*
 * Groups the base projects released together under one name and version. It also holds the
 * platform version, the Gradle plugin coordinates, the templates root, the default database type,
 * the module names and an optional widget set and application class. Construction links each
 * listed base project back to this group, which lets modules compute source paths and lets the
 * reports and workflow projects add their version-dependent properties. Lookups by project class
 * search this group and the groups of the projects its members depend on.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.common.model.DbType;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class ProjectGroup {
    private String name;
    private String version;
    private String platformVersion;
    private Path templatesRoot;

    private DbType defaultDbmsType;
    private List<BaseProject> baseProjects;
    private List<? extends ArtifactCoordinates> gradlePlugins;
    private List<String> moduleNames;

    private String widgetSet;
    private String applicationClassName;

    /**
     * Shorthand with HSQL as the default database and no widget set or application class.
     */
    public ProjectGroup(String name, String version, String platformVersion,
                        List<BaseProject> baseProjects, List<? extends ArtifactCoordinates> gradlePlugins,
                        Path templatesRoot) {
        this(name, version, platformVersion, baseProjects, gradlePlugins, templatesRoot, DbType.HSQL);
    }

    public ProjectGroup(String name, String version, String platformVersion,
                        List<BaseProject> baseProjects, List<? extends ArtifactCoordinates> gradlePlugins,
                        Path templatesRoot, DbType defaultDbmsType) {
        this(name, version, platformVersion, baseProjects, gradlePlugins, templatesRoot, defaultDbmsType, null, null);
    }

    /**
     * The other constructors chain to this one.
     */
    public ProjectGroup(String name, String version, String platformVersion,
                        List<BaseProject> baseProjects, List<? extends ArtifactCoordinates> gradlePlugins,
                        Path templatesRoot, DbType defaultDbmsType, String widgetSet, String applicationClassName) {
        this.name = name;
        this.version = version;
        this.platformVersion = platformVersion;
        this.gradlePlugins = gradlePlugins;
        this.baseProjects = baseProjects;
        this.templatesRoot = templatesRoot;
        this.defaultDbmsType = defaultDbmsType;
        // Arrays.asList gives a fixed-size list, so adding to the default names throws; to change
        // them, pass a new list to setModuleNames.
        this.moduleNames = Arrays.asList("core", "global", "gui", "web");
        this.widgetSet = widgetSet;
        this.applicationClassName = applicationClassName;

        // Runs after every field is set, because the setGroup overrides in the reports and
        // workflow projects read this group's version at once.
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

    // own base projects plus all base projects of the groups they depend on
    private Set<BaseProject> collectAllBaseProjects() {
        // Reaches only one level: the groups of direct dependencies are added, but not the groups
        // of their dependencies. A dependency without a group adds nothing.
        Set<BaseProject> allBaseProjects = new HashSet<>();
        allBaseProjects.addAll(baseProjects);

        for (BaseProject baseProject : baseProjects) {
            for (BaseProject dependencyBaseProject : baseProject.getDependsOn()) {
                ProjectGroup group = dependencyBaseProject.getGroup();
                if (group != null) {
                    allBaseProjects.addAll(group.getBaseProjects());
                }
            }
        }

        return allBaseProjects;
    }

    /**
     * Returns a project whose class is baseProjectClass or a subclass of it. The search runs over
     * a hash set, so with several matches the one returned is not fixed.
     */
    @Nullable
    public BaseProject findBaseProject(Class<? extends BaseProject> baseProjectClass) {
        for (BaseProject baseProject : collectAllBaseProjects()) {
            if (baseProjectClass.isAssignableFrom(baseProject.getClass()))
                return baseProject;
        }

        return null;
    }

    public List<? extends ArtifactCoordinates> getGradlePlugins() {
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

    /**
     * Name "g" and version "4.0" give "g-4.0".
     */
    @Override
    public String toString() {
        return name + "-" + version;
    }
}
