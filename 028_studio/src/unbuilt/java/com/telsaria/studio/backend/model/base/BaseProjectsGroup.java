/*
 * Describes a named, versioned group of base projects together with the settings that go with it:
 * Gradle plugins, a templates root, a default database type, module names, and an optional widget
 * set and application class. The two shorter constructors fill in defaults and delegate to the
 * full one. Equality and hashing use only name and version, and toString renders them as
 * name-version.
 */
package com.telsaria.studio.backend.model.base;

import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.util.intellij.CubaModule;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class BaseProjectsGroup {
    private String name;
    private String version;
    private Path templatesRoot;
    private DbType defaultDbmsDbType;
    private List<? extends GradlePlugin> gradlePlugins;
    private List<String> moduleNames;
    private String widgetSet;
    private String applicationClassName;

    /**
     * The shortest form defaults the database type to HSQL; both shorter forms leave the widget
     * set and application class null.
     */
    public BaseProjectsGroup(String name, String version,
                             List<? extends GradlePlugin> gradlePlugins,
                             Path templatesRoot) {
        this(name, version, gradlePlugins, templatesRoot, DbType.HSQL);
    }

    public BaseProjectsGroup(String name,
                             String version,
                             List<? extends GradlePlugin> gradlePlugins,
                             Path templatesRoot,
                             DbType defaultDbmsDbType) {
        this(name, version, gradlePlugins, templatesRoot, defaultDbmsDbType, null, null);
    }

    public BaseProjectsGroup(String name,
                             String version,
                             List<? extends GradlePlugin> gradlePlugins,
                             Path templatesRoot,
                             DbType defaultDbmsDbType,
                             String widgetSet,
                             String applicationClassName) {
        this.name = name;
        this.version = version;
        this.gradlePlugins = gradlePlugins;
        this.templatesRoot = templatesRoot;
        this.defaultDbmsDbType = defaultDbmsDbType;
        // Module names start as core, global and web, in that order, whatever arguments are
        // passed; setModuleNames replaces the whole list. This list comes from Arrays.asList and
        // is fixed-size, so adding to what getModuleNames returns throws
        // UnsupportedOperationException until it is replaced.
        this.moduleNames = Arrays.asList(CubaModule.CORE.getModuleName(), CubaModule.GLOBAL.getModuleName(),
                CubaModule.WEB.getModuleName());
        this.widgetSet = widgetSet;
        this.applicationClassName = applicationClassName;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public Path getTemplatesRoot() {
        return templatesRoot;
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

    /**
     * Null whenever one of the two shorter constructors was used.
     */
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
                Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }
}
