/*
 * Groups a release of base projects under a name, version and platform version, together with
 * Gradle plugins, a templates root, a default database type and the client module names. The full
 * constructor links every listed project back to this group through setGroup, which lets a
 * subclass such as CCPaymentsProject finish its setup at that point. Lookups of a base project by
 * class search this group's projects and the groups of their direct dependencies. Equality and
 * hashing use only name, version and platform version.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.DbType;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

public class BaseProjectsGroup {
    private String name;
    private String version;
    private String platformVersion;

    private Path templatesRoot;

    private DbType defaultDbmsDbType;

    private List<BaseProject> baseProjects;

    private List<? extends GradlePlugin> gradlePlugins;

    private List<String> moduleNames;

    private String widgetSet;

    private String applicationClassName;

    public BaseProjectsGroup(String name, String version, String platformVersion,
                             List<BaseProject> baseProjects, List<? extends GradlePlugin> gradlePlugins,
                             Path templatesRoot) {
        // Defaults the database type to HSQL.
        this(name, version, platformVersion, baseProjects, gradlePlugins, templatesRoot, DbType.HSQL);
    }

    public BaseProjectsGroup(String name, String version, String platformVersion,
                             List<BaseProject> baseProjects, List<? extends GradlePlugin> gradlePlugins,
                             Path templatesRoot, DbType defaultDbmsDbType) {
        // Leaves the widget set and the application class name null.
        this(name, version, platformVersion, baseProjects, gradlePlugins, templatesRoot, defaultDbmsDbType, null, null);
    }

    public BaseProjectsGroup(String name, String version, String platformVersion,
                             List<BaseProject> baseProjects, List<? extends GradlePlugin> gradlePlugins,
                             Path templatesRoot, DbType defaultDbmsDbType, String widgetSet, String applicationClassName) {
        this.name = name;
        this.version = version;
        this.platformVersion = platformVersion;
        this.gradlePlugins = gradlePlugins;
        this.baseProjects = baseProjects;
        this.templatesRoot = templatesRoot;
        this.defaultDbmsDbType = defaultDbmsDbType;
        // Every group starts with the modules core, global and web. This fixed-size list can be
        // swapped out through setModuleNames but cannot be grown in place.
        this.moduleNames = Arrays.asList("core", "global", "web");
        this.widgetSet = widgetSet;
        this.applicationClassName = applicationClassName;

        // Runs after every field is assigned, so a setGroup override such as the one in
        // CCPaymentsProject sees a fully initialised group.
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
     * For each direct dependency of each project here, adds every project of that dependency's
     * group. Dependencies of those groups are not followed further, dependencies without a group
     * are skipped, and the set merges projects that are equal by name and artifact group.
     */
    private Set<BaseProject> allBaseProjects() {
        Set<BaseProject> result = new HashSet<>();

        result.addAll(baseProjects);
        for (BaseProject baseProject : baseProjects) {
            for (BaseProject dependsProject : baseProject.getDependsOn()) {
                BaseProjectsGroup baseProjectGroup = dependsProject.getGroup();
                if (baseProjectGroup != null) {
                    result.addAll(baseProjectGroup.getBaseProjects());
                }
            }
        }

        return result;
    }

    @Nullable
    public BaseProject getBaseProject(Class<? extends BaseProject> baseProjectClass) {
        // Returns the first project whose class is the given class or a subclass of it. The
        // candidates come from a HashSet, so when several match, which one is returned is not
        // fixed.
        for (BaseProject baseProject : allBaseProjects()) {
            if (baseProjectClass.isAssignableFrom(baseProject.getClass())) {
                return baseProject;
            }
        }

        return null;
    }

    public List<? extends GradlePlugin> getGradlePlugins() {
        return gradlePlugins;
    }

    public DbType getDefaultDbmsDbType() {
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
        return name + "-" + version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseProjectsGroup)) return false;
        BaseProjectsGroup that = (BaseProjectsGroup) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(version, that.version) &&
                Objects.equals(platformVersion, that.platformVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version, platformVersion);
    }
}
