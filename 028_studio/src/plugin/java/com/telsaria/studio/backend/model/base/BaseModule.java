/*
 * Describes one library module of a base project and turns it into Gradle dependency text. Each
 * nested subclass fixes four flags (core, web, desktop, portal) that tell which application
 * modules inherit the jar, and names its build-script variable. getGAV builds the
 * group:artifact:version coordinate from the BaseProject, and getDependencies wraps it in
 * compile(...) lines; some subclasses override that method to add or rebuild lines. getSearchScope
 * gives an IDE search scope over the module's library.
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

/**
 * Base module of the base project
 *
 */
public abstract class BaseModule {
    private static Log log = LogFactory.getLog(BaseModule.class);

    /**
     * getGAV reads this project's group, version and platform flag on every call, so later changes
     * to the project show up in later coordinates.
     */
    protected BaseProject baseProject;

    protected String artifactName;

    protected Library moduleLibrary;

    //is the jar inherits application core module
    private boolean coreJar;

    //is the jar inherits application web module
    private boolean webJar;

    //is the jar inherits application desktop module
    private boolean desktopJar;

    //is the jar inherits application portal module
    private boolean portalJar;

    /**
     * The four booleans come in the order core, web, desktop, portal, and each subclass passes a
     * fixed tuple; for example, Global passes true, true, false, true.
     */
    public BaseModule(BaseProject baseProject, String artifactName, Library moduleLibrary,
                      boolean coreJar, boolean webJar, boolean desktopJar, boolean portalJar) {
        this.baseProject = baseProject;
        this.artifactName = artifactName;
        this.moduleLibrary = moduleLibrary;
        this.coreJar = coreJar;
        this.webJar = webJar;
        this.desktopJar = desktopJar;
        this.portalJar = portalJar;
    }

    /**
     * @return Base project of the module
     */
    public BaseProject getBaseProject() {
        return baseProject;
    }

    /**
     * @return Artifact (jar) name of the module
     */
    public String getArtifactName() {
        return artifactName;
    }

    public Library getModuleLibrary() {
        return moduleLibrary;
    }

    public GlobalSearchScope getSearchScope() {
        // Creates a new LibraryScope on each call, over this module's library, within the base
        // project's IntelliJ project.
        return new LibraryScope(baseProject.getProject(), moduleLibrary, true, true);
    }

    public String getGAV() {
        // For a platform project the version is the literal text $cubaVersion. Inside the
        // double-quoted compile(...) line of a Gradle script, Groovy reads that as a reference to
        // a build variable, not as a concrete version.
        String version = baseProject.isPlatformProject() ?
                "$cubaVersion"
                : baseProject.getVersion();

        // Example: group "com.example", artifact "app-core" and version "1.2" give
        // "com.example:app-core:1.2".
        return baseProject.getArtifactGroup() + ":" + artifactName + ":" + version;
    }

    public String getSourceGAV() {
        // Appends the sources classifier, for example "com.example:app-core:1.2:sources".
        return getGAV() + ":sources";
    }

    /**
     * @return all dependencies of this {@link BaseModule}
     */
    public List<String> getDependencies() {
        // Returns a new mutable ArrayList on each call, which WebToolkit relies on when it appends
        // to the super result. With the example above, the list holds the single line
        // compile("com.example:app-core:1.2").
        List<String> list = new ArrayList<>();
        list.add("compile(\"" + getGAV() + "\")");
        return list;
    }

    /**
     * @return dependencies of this {@link BaseModule} for the certain {@link StudioProject}
     */
    public List<String> getDependencies(StudioProject project) {
        // Ignores the project argument and falls back to the no-argument form, so any subclass
        // override of getDependencies() also changes this result.
        return getDependencies();
    }

    /**
     * @return "variable name" of this {@link BaseModule} at the cuba-gradle-plugin
     */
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

    /**
     * Client module of the base project
     *
     */
    public static class Client extends BaseModule {

        public Client(BaseProject baseProject, String artifactName, Library moduleLibrary) {
            // The web and portal modules inherit this jar.
            super(baseProject, artifactName, moduleLibrary, false, true, false, true);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "clientModule";
        }
    }

    /**
     * Core module of the base project
     *
     */
    public static class Core extends BaseModule {

        public Core(BaseProject baseProject, String artifactName, Library moduleLibrary) {
            super(baseProject, artifactName, moduleLibrary, true, false, false, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "coreModule";
        }
    }

    /**
     * Desktop module of the base project
     *
     */
    public static class Desktop extends BaseModule {

        public Desktop(BaseProject baseProject, String artifactName, Library moduleLibrary) {
            super(baseProject, artifactName, moduleLibrary, false, false, true, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "desktopModule";
        }
    }

    /**
     * Global module of the base project
     */
    public static class Global extends BaseModule {

        public Global(BaseProject baseProject, String artifactName, Library moduleLibrary) {
            // Global is the only module flagged for core, web and portal together.
            super(baseProject, artifactName, moduleLibrary, true, true, false, true);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "globalModule";
        }
    }

    /**
     * GUI module of the base project
     *
     */
    public static class Gui extends BaseModule {

        public Gui(BaseProject baseProject, String artifactName, Library moduleLibrary) {
            super(baseProject, artifactName, moduleLibrary, false, true, false, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "guiModule";
        }
    }

    /**
     * Portal module of the base project
     *
     */
    public static class Portal extends BaseModule {

        public Portal(BaseProject baseProject, String artifactName, Library moduleLibrary) {
            super(baseProject, artifactName, moduleLibrary, false, false, false, true);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "portalModule";
        }
    }

    /**
     * REST API module of the base project
     *
     */
    public static class RestApi extends BaseModule {

        public RestApi(BaseProject baseProject, String artifactName, Library moduleLibrary) {
            // Same flags as Client: web and portal.
            super(baseProject, artifactName, moduleLibrary, false, true, false, true);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "restApiModule";
        }
    }

    /**
     * Web module of the base project
     *
     */
    public static class Web extends BaseModule {

        public Web(BaseProject baseProject, String artifactName, Library moduleLibrary) {
            // Only the web flag is set, the same as for Gui.
            super(baseProject, artifactName, moduleLibrary, false, true, false, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "webModule";
        }

        @Override
        public List<String> getDependencies() {
            // Builds the same single compile line as the base method.
            List<String> list = new ArrayList<>();
            list.add("compile(\"" + getGAV() + "\")");
            return list;
        }

        @Override
        public List<String> getDependencies(StudioProject project) {
            // Ignores the project, like the base overload.
            return getDependencies();
        }

        /**
         * An overload that takes a project and returns the plain coordinate. It overrides nothing,
         * because BaseModule has no such overload.
         */
        protected String getGAV(StudioProject project) {
            return getGAV();
        }
    }

    /**
     * Themes module of the base project
     *
     */
    public static class WebThemes extends BaseModule {

        public WebThemes(BaseProject baseProject, String artifactName, Library moduleLibrary) {
            // No flag is set, so all four is...Jar methods return false; WebToolkit passes the
            // same tuple.
            super(baseProject, artifactName, moduleLibrary, false, false, false, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "webThemesModule";
        }
    }

    /**
     * Toolkit module of the base project
     *
     */
    public static class WebToolkit extends BaseModule {

        public WebToolkit(BaseProject baseProject, String artifactName, Library moduleLibrary) {
            super(baseProject, artifactName, moduleLibrary, false, false, false, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "webToolkitModule";
        }

        @Override
        public List<String> getDependencies() {
            // Depends on super returning a mutable list. The result has two lines: the compile
            // line and runtime(servletApi). servletApi is unquoted, so the build script reads it
            // as a variable.
            List<String> list = super.getDependencies();
            list.add("runtime(servletApi)");
            return list;
        }
    }
}
