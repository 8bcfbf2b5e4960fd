/*
 * Holds base projects under one name, version and platform version, together with Gradle plugins,
 * a templates root, a default database type, module names, and optional widget set and application
 * class settings. Constructing a group links each listed project back to it through setGroup.
 * findProject searches the group's own projects plus all projects of the groups that their direct
 * dependencies belong to. Equality depends only on name, version and platform version.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.DatabaseType;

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
    private DatabaseType defaultDbmsDbType;
    private List<BaseProject> baseProjects;
    private List<? extends ArtifactCoordinates> gradlePlugins; //список плагинов для этой группы проектов
    private List<String> moduleNames;

    private String widgetSet;
    private String applicationClassName;

    public ProjectGroup(String name, String version, String platformVersion,
                        List<BaseProject> baseProjects,
                        List<? extends ArtifactCoordinates> gradlePlugins,
                        Path templatesRoot) {
        // Shortest form: the database type defaults to hsqldb, and through the next constructor
        // the widget set and application class name default to null.
        this(name, version, platformVersion, baseProjects, gradlePlugins, templatesRoot, DatabaseType.hsqldb);
    }

    public ProjectGroup(String name, String version, String platformVersion,
                        List<BaseProject> baseProjects,
                        List<? extends ArtifactCoordinates> gradlePlugins,
                        Path templatesRoot,
                        DatabaseType defaultDbmsDbType) {
        this(name, version, platformVersion, baseProjects, gradlePlugins, templatesRoot, defaultDbmsDbType, null, null);
    }

    public ProjectGroup(String name, String version, String platformVersion,
                        List<BaseProject> baseProjects,
                        List<? extends ArtifactCoordinates> gradlePlugins,
                        Path templatesRoot,
                        DatabaseType defaultDbmsDbType,
                        String widgetSet,
                        String applicationClassName) {
        this.name = name;
        this.version = version;
        this.platformVersion = platformVersion;
        this.gradlePlugins = gradlePlugins;
        this.baseProjects = baseProjects;
        this.templatesRoot = templatesRoot;
        this.defaultDbmsDbType = defaultDbmsDbType;
        // Defaults to core, global and web. Arrays.asList gives a fixed-size list, so other names
        // should be set through setModuleNames rather than added to this list.
        this.moduleNames = Arrays.asList("core", "global", "web");
        this.widgetSet = widgetSet;
        this.applicationClassName = applicationClassName;

        // Runs after every field is assigned, so a project's setGroup override can already read
        // the group's settings; a null project list fails here with NullPointerException.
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
     * Goes one level only: a dependency's group contributes its projects, but that group's own
     * dependencies are not followed, and dependencies with no group are skipped.
     */
    private Set<BaseProject> collectProjects() {
        Set<BaseProject> projects = new HashSet<>();
        projects.addAll(baseProjects);

        for (BaseProject baseProject : baseProjects) {
            for (BaseProject dependency : baseProject.getDependsOn()) {
                ProjectGroup dependencyGroup = dependency.getGroup();
                if (dependencyGroup != null) {
                    projects.addAll(dependencyGroup.getBaseProjects());
                }
            }
        }
        return projects;
    }

    @Nullable
    public BaseProject findProject(Class<? extends BaseProject> baseProjectType) {
        // Iterates a HashSet, so when several projects match, this code does not fix which one is
        // returned. A project matches when its class is the given type or a subclass of it.
        for (BaseProject baseProject : collectProjects()) {
            if (baseProjectType.isAssignableFrom(baseProject.getClass()))
                return baseProject;
        }
        return null;
    }

    public List<? extends ArtifactCoordinates> getGradlePlugins() {
        return gradlePlugins;
    }

    public DatabaseType getDefaultDbmsDbType() {
        return defaultDbmsDbType;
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
        // For example, name bpm and version 6.0 give bpm-6.0.
        return name + "-" + version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProjectGroup)) return false;
        ProjectGroup that = (ProjectGroup) o;
        // Other fields, including the project list, play no part, which keeps this consistent with
        // hashCode.
        return Objects.equals(name, that.name) &&
                Objects.equals(version, that.version) &&
                Objects.equals(platformVersion, that.platformVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, platformVersion);
    }
}
