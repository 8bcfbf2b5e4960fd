/*
 * Common base for the modules of a base project. It holds the owning project, an artifact name and
 * four flags for the core, web, desktop and portal jars. Coordinates and Gradle dependency lines
 * come from the project's artifact group, and the cached source location comes from the project
 * group's version. Subclasses supply the Gradle variable name and may extend the dependency list.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.XmlFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseModule {
    static Log log = LogFactory.getLog(BaseModule.class);

    protected BaseProject baseProject;

    protected String artifactName;

    private boolean coreJar;
    private boolean webJar;
    private boolean desktopJar;
    private boolean portalJar;

    private XmlFile screenConfig;

    /**
     * Flags are passed by position in the order core, web, desktop, portal; GlobalModule, for
     * example, passes true, true, false, true.
     */
    public BaseModule(BaseProject baseProject, String artifactName, boolean coreJar, boolean webJar, boolean desktopJar, boolean portalJar) {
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
     * The version stays as the literal text $cubaVersion and is not substituted here. For example,
     * group com.telsaria.bpm with artifact bpm-core gives com.telsaria.bpm:bpm-core:$cubaVersion.
     */
    public String getGAV() {
        return baseProject.getArtifactGroup() + ":" + artifactName + ":$cubaVersion";
    }

    /**
     * For example, org.example:app-core:$cubaVersion becomes
     * org.example:app-core:$cubaVersion:sources.
     */
    public String getSourceGAV() {
        return getGAV() + ":sources";
    }

    public abstract String getGradleBuildVariableName();

    /**
     * Builds a new list on each call, so subclasses can append to the result of
     * super.getDependencies().
     */
    public List<String> getDependencies() {
        List<String> list = new ArrayList<>();

        list.add("compile(\"" + getGAV() + "\")");

        return list;
    }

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
     * The base implementation accepts no module.
     */
    public boolean accepts(AbstractModule module) {
        return false;
    }

    public Path getSrcPath() {
        // Needs the owning project's group to be set, because its version is one path segment. The
        // artifact group stays a single segment, dots included: group org.example, version 1.0 and
        // artifact app-core give cache/org.example/1.0/app-core under the home directory.
        return com.telsaria.studio.common.AppDirectories.getHomeDir().resolve("cache").resolve(Paths.get(getBaseProject().getArtifactGroup(), getBaseProject().getGroup().getVersion(), getArtifactName()));
    }

    @Nonnull
    public Path resolvePath(String relativePath) {
        return Paths.get(getSrcPath().toString(), relativePath);
    }

    /**
     * Dots become slashes, so org.example.Foo resolves to org/example/Foo.java under the source
     * path.
     */
    public Path javaSourcePath(String fqn) {
        return resolvePath(fqn.replace('.', '/') + ".java");
    }

    @Override
    public String toString() {
        return "BaseModule{" +
                "baseProject=" + baseProject +
                ", artifactName='" + artifactName + '\'' +
                '}';
    }
}
