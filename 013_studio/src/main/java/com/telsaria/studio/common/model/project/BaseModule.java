/*
 * Base for one deployable artifact of a base project. It builds the Gradle dependency lines for
 * that artifact from the owning project's artifact group and its own artifact name, and it finds
 * the artifact's cached sources under the studio configuration directory. Each subclass
 * constructor sets four flags once, marking which application tiers take the jar. The coordinate,
 * the dependency lines and the source path all read through baseProject, so the project's artifact
 * group must be set before any of them is used, and its group too for source paths.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.XmlFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseModule {
    protected BaseProject baseProject;
    protected String artifactName;

    /**
     * Tier flags; only the constructor writes them.
     */
    private boolean coreJar;
    private boolean webJar;
    private boolean desktopJar;
    private boolean portalJar;

    /**
     * Screen config XML for this module; null until setScreenConfig is called.
     */
    private XmlFile screenConfig;

    public BaseModule(BaseProject baseProject, String artifactName, boolean coreJar,
                      boolean webJar, boolean desktopJar, boolean portalJar) {
        this.baseProject = baseProject;
        this.artifactName = artifactName;
        this.coreJar = coreJar;
        this.webJar = webJar;
        this.desktopJar = desktopJar;
        this.portalJar = portalJar;
    }

    public BaseProject getBaseProject() {
        return baseProject;
    }

    public String getArtifactName() {
        return artifactName;
    }

    /**
     * The version is the literal "$cubaVersion", left for the Gradle build script to substitute,
     * e.g. "com.telsaria.reports:reports-core:$cubaVersion".
     */
    public String getGAV() {
        return baseProject.getArtifactGroup() + ":" + artifactName + ":$cubaVersion";
    }

    /**
     * The coordinate with ":sources" appended, ending in the version placeholder followed by
     * ":sources".
     */
    public String getSourceGAV() {
        return getGAV() + ":sources";
    }

    /**
     * Returns a new mutable list on each call, because subclasses such as the core module variants
     * call super and append more lines to it.
     */
    public List<String> getDependencies() {
        List<String> classpath = new ArrayList<>();
        String gav = getGAV();
        classpath.add("compile(\"" + gav + "\")");
        return classpath;
    }

    /**
     * Form used in a build script's classpath block: the word classpath followed by the quoted
     * coordinate.
     */
    public String getBuildScriptDependency() {
        String gav = getGAV();
        return "classpath \"" + gav + "\"";
    }

    /**
     * Ignores the project and defers to getDependencies, so overrides of that method apply here
     * too.
     */
    public List<String> getDependenciesFor(Project project) {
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

    public XmlFile getScreenConfig() {
        return screenConfig;
    }

    public void setScreenConfig(XmlFile screenConfig) {
        this.screenConfig = screenConfig;
    }

    /**
     * E.g. <home>/cache/com.telsaria.reports/<group version>/reports-core; fails if the project
     * has no group yet.
     */
    public Path getSrcPath() {
        return Studio.getConfPath()
                .resolve("cache")
                .resolve(Paths.get(getBaseProject().getArtifactGroup(), getBaseProject().getGroup().getVersion(), getArtifactName()));
    }

    public Path resolveSrcPath(String path) {
        return Paths.get(getSrcPath().toString(), path);
    }

    /**
     * Maps a fully qualified class name to its file, e.g. "a.b.C" to <src>/a/b/C.java; a '$' in a
     * nested class name is not split.
     */
    public Path resolveJavaSourcePath(String className) {
        return resolveSrcPath(className.replace('.', '/') + ".java");
    }

    @Override
    public String toString() {
        return "BaseModule{" +
                "baseProject=" + baseProject +
                ", artifactName='" + artifactName + '\'' +
                '}';
    }

    /**
     * Each concrete subclass returns a fixed Gradle variable name here.
     */
    public abstract String getGradleBuildVariableName();
}
