/*
 * Describes one library artifact of a base project: its owning project, its artifact name, its IDE
 * library and which jar kinds it supplies. These values produce a search scope over the library
 * and group:artifact:version coordinates, and the coordinates feed the Gradle compile dependency
 * lines. Subclasses supply only the build variable name.
 */
package com.telsaria.studio.backend.model.base;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.LibraryScope;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseModule {

    private static Log log = LogFactory.getLog(BaseModule.class);

    protected BaseProject baseProject;
    protected String artifactName;
    protected Library moduleLibrary;
    private boolean coreJar;
    private boolean webJar;
    private boolean desktopJar;
    private boolean portalJar;

    public BaseModule(BaseProject baseProject,
                      String artifactName,
                      Library moduleLibrary,
                      boolean coreJar,
                      boolean webJar,
                      boolean desktopJar,
                      boolean portalJar) {
        this.baseProject = baseProject;
        this.artifactName = artifactName;
        this.moduleLibrary = moduleLibrary;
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

    public Library getModuleLibrary() {
        return moduleLibrary;
    }

    public GlobalSearchScope getSearchScope() {
        // Builds a new scope on every call over the module library, within the base project's IDE
        // project.
        return new LibraryScope(baseProject.getProject(), moduleLibrary, true, true);
    }

    public String getGAV() {
        // Platform projects get a fixed placeholder string instead of a real version; for example,
        // group "g", artifact "a" and version "1.0" give "g:a:1.0".
        String version = baseProject.isPlatformProject() ? "$cubaVersion" : baseProject.getVersion();
        return baseProject.getArtifactGroup() + ":" + artifactName + ":" + version;
    }

    public String getSourceGAV() {
        // Appends the sources classifier, so the example above gives "g:a:1.0:sources".
        return getGAV() + ":sources";
    }

    public List<String> getDependencies() {
        List<String> dependencies = new ArrayList<>();
        // Produces one entry such as compile("g:a:1.0"), with the coordinates wrapped in escaped
        // quotes.
        dependencies.add("compile(\"" + getGAV() + "\")");
        return dependencies;
    }

    /**
     * Ignores the given project here; subclasses can override this to vary dependencies by
     * project.
     */
    public List<String> getDependencies(StudioProject studioProject) {
        return getDependencies();
    }

    public abstract String getGradleBuildVariableName();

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

    @Override
    public String toString() {
        return "BaseModule{" +
                "baseProject=" + baseProject +
                ", artifactName='" + artifactName + '\'' +
                '}';
    }
}
