/*
 * Describes one artifact of a Project: its coordinates, Gradle dependency strings, four flags and
 * an optional screen config, plus where its cached sources live on disk. Coordinates come from the
 * owning project's artifact group and this module's artifact name. Source paths also use the
 * project group's version, so getSrcPath and the methods built on it need the project's group set
 * first.
 */
package com.telsaria.studio.common.model.module;

import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.XmlConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Artifact module of a {@link Project}.
 */
public abstract class BaseModule {

    protected Project baseProject;
    protected String artifactName;

    /**
     * Fixed at construction, with no setters, in the constructor order core, web, desktop, portal.
     */
    private boolean coreJar;
    private boolean webJar;
    private boolean desktopJar;
    private boolean portalJar;

    /**
     * Null until setScreenConfig is called.
     */
    private XmlConfig screenConfig;

    public Project getBaseProject() {
        return baseProject;
    }

    public String getArtifactName() {
        return artifactName;
    }

    public abstract String getGradleBuildVariableName();

    public BaseModule(Project baseProject, String artifactName, boolean coreJar, boolean webJar, boolean desktopJar, boolean portalJar) {
        this.baseProject = baseProject;
        this.artifactName = artifactName;
        this.coreJar = coreJar;
        this.webJar = webJar;
        this.desktopJar = desktopJar;
        this.portalJar = portalJar;
    }

    /**
     * Example: group com.telsaria.reports with artifact reports-core gives
     * "com.telsaria.reports:reports-core:$cubaVersion". Java leaves $cubaVersion as literal text.
     */
    public String getGAV() {
        return baseProject.getArtifactGroup() + ":" + artifactName + ":$cubaVersion";
    }

    /**
     * Adds a sources classifier, giving for example
     * "com.telsaria.reports:reports-core:$cubaVersion:sources".
     */
    public String getSourceGAV() {
        return getGAV() + ":sources";
    }

    public List<String> getDependencies() {
        // A new list on every call, so callers and subclasses may append without affecting later
        // calls.
        List<String> deps = new ArrayList<>();
        deps.add("compile(\"" + getGAV() + "\")");
        return deps;
    }

    /**
     * The model project is not used; the result is the same as getDependencies.
     */
    public List<String> getModelDependencies(com.telsaria.studio.common.model.Project modelProject) {
        return getDependencies();
    }

    public boolean isCoreJar() {
        return coreJar;
    }

    public boolean isWebJar() {
        return webJar;
    }

    public boolean isDesktopJar() {
        return desktopJar;
    }

    public boolean isPortalJar() {
        return portalJar;
    }

    public XmlConfig getScreenConfig() {
        return screenConfig;
    }

    public void setScreenConfig(XmlConfig screenConfig) {
        this.screenConfig = screenConfig;
    }

    /**
     * Returns false for every application module unless a subclass overrides it.
     */
    public boolean supports(AppModule appModule) {
        return false;
    }

    /**
     * The base project's group must be set first, or getVersion is called on null. Example: <cache
     * root>/cache/com.telsaria.fts/<version>/fts-web. The dotted group stays a single directory
     * name.
     */
    public Path getSrcPath() {
        return UrlUtils.getCacheRoot()
                .resolve("cache")
                .resolve(Paths.get(getBaseProject().getArtifactGroup(),
                        getBaseProject().getGroup().getVersion(),
                        getArtifactName()));
    }

    @Nonnull
    public Path resolveSourcePath(String relativePath) {
        // Passes the source root and relativePath to Paths.get as separate parts, so relativePath
        // is placed under the source root.
        return Paths.get(getSrcPath().toString(), relativePath);
    }

    public Path resolveSourceFile(String fileName) {
        // Turns a dotted class name into a file path: "com.telsaria.fts.web.Foo" becomes
        // "com/telsaria/fts/web/Foo.java" under the source root. Every dot is replaced, so
        // "Foo.java" would become "Foo/java.java".
        return resolveSourcePath(fileName.replace('.','/') + ".java");
    }

    @Override
    public String toString() {
        // Prints the project through its own toString, which for Project is its name.
        return "BaseModule{" +
                "baseProject=" + baseProject +
                ", artifactName='" + artifactName + '\'' +
                '}';
    }
}
