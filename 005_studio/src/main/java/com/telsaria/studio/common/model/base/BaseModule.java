/*
 * Describes one module of a base project and how it appears in a Gradle build: its dependency
 * coordinate, its build variable name, and where its cached sources live under the studio
 * configuration path. Subclasses fix which jar kinds the module provides through the four
 * constructor flags. Where a matching project Module type exists, a subclass maps itself to it
 * through isSameModule; the others keep the base answer of false. Source lookups chain getSrcPath,
 * getReferencePath and getClassPath, and only Core adds checks on its db folder.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenConfig;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseModule {

    /**
     * Shared by all module instances; it is used only for the warning in Core's init-script check.
     */
    private static Log log = LogFactory.getLog(BaseModule.class);

    protected BaseProject baseProject;
    protected String artifactName;
    private boolean coreJar;
    private boolean webJar;
    private boolean desktopJar;
    private boolean portalJar;
    /**
     * No constructor sets this, so it stays null until setScreenConfig is called.
     */
    private ScreenConfig screenConfig;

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
     * Joins the artifact group, the artifact name and a literal version variable with colons; for
     * example, group com.example and artifact app-global give com.example:app-global: followed by
     * that unresolved variable text.
     */
    public String getGAV() {
        return baseProject.getArtifactGroup() + ":" + artifactName + ":$cubaVersion";
    }

    /**
     * Same coordinate with a sources classifier appended.
     */
    public String getSourceGAV() {
        return getGAV() + ":sources";
    }

    /**
     * Builds a new list on each call, so subclasses such as WebToolkit can append to the result
     * without touching shared state.
     */
    public List<String> getDependencies() {
        List<String> strings = new ArrayList<>();
        strings.add("compile(\"" + getGAV() + "\")");
        return strings;
    }

    /**
     * The project argument is not used; the result matches getDependencies().
     */
    public List<String> getDependencies(Project project) {
        return getDependencies();
    }

    /**
     * Each subclass returns a fixed name, for example coreModule for Core.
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

    public ScreenConfig getScreenConfig() {
        return screenConfig;
    }

    public void setScreenConfig(ScreenConfig screenConfig) {
        this.screenConfig = screenConfig;
    }

    /**
     * Default for module kinds with no matching project Module type; Client, RestApi and WebThemes
     * keep this false.
     */
    public boolean isSameModule(Module module) {
        return false;
    }

    /**
     * Example: artifact group com.example, version 1.0 and artifact app-core resolve to
     * <conf>/cache/com.example/1.0/app-core; the dots in the group are not split into folders.
     */
    public Path getSrcPath() {
        return Studio.getConfPath().resolve("cache")
                .resolve(Paths.get(getBaseProject().getArtifactGroup(), getBaseProject().getGroup().getVersion(), getArtifactName()));
    }

    @Nonnull
    public Path getReferencePath(String sourceFile) {
        return Paths.get(getSrcPath().toString(), sourceFile);

    }

    /**
     * Turns a dotted class name into a relative source file, so com.example.Foo becomes
     * com/example/Foo.java under the source path.
     */
    public Path getClassPath(String className) {
        return getReferencePath(className.replace('.', '/') + ".java");
    }

    @Override
    public String toString() {
        return "BaseModule{" +
                "baseProject=" + baseProject +
                ", artifactName='" + artifactName + '\'' +
                '}';
    }

    public static class Global extends BaseModule {

        public Global(BaseProject baseProject, String artifactName) {
            // Flags core, web and portal jars but not desktop.
            super(baseProject, artifactName, true, true, false, true);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "globalModule";
        }

        public boolean isSameModule(Module module) {
            return module instanceof Module.Global;
        }
    }

    public static class Core extends BaseModule {

        public Core(BaseProject baseProject, String artifactName) {
            super(baseProject, artifactName, true, false, false, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "coreModule";
        }

        public boolean isSameModule(Module module) {
            return module instanceof Module.Core;
        }

        /**
         * The db subfolder inside the cached source path; containsIntiDbScript reads its entries.
         */
        public Path getDbPath() {
            return getSrcPath().resolve("db");
        }

        /**
         * Returns true when the db folder is absent. Otherwise it scans the folder's entries,
         * skips plain files and stops at the first subdirectory that contains init/<dbType id>,
         * such as db/<sub>/init/<id>. If the folder cannot be listed, it logs a warning and
         * returns false.
         */
        public boolean containsIntiDbScript(DbType dbType) {
            Path dbPath = getDbPath();
            if (!Files.exists(dbPath)) {
                return true;
            }
            try (DirectoryStream<Path> dbDs = Files.newDirectoryStream(dbPath)) {
                boolean found = false;
                Iterator<Path> iterator = dbDs.iterator();
                while (iterator.hasNext() && !found) {
                    Path path = iterator.next();
                    if (Files.isDirectory(path)) {
                        Path realPath = path.resolve("init").resolve(dbType.getId());
                        found = Files.exists(realPath);
                    }
                }
                return found;
            } catch (IOException e) {
                log.warn("Exception when check init scripts of base projects. Path: " + dbPath);
            }
            return false;
        }
    }

    public static class Client extends BaseModule {

        public Client(BaseProject baseProject, String artifactName) {
            // Same jar flags as RestApi: web and portal only.
            super(baseProject, artifactName, false, true, false, true);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "clientModule";
        }
    }

    public static class RestApi extends BaseModule {

        public RestApi(BaseProject baseProject, String artifactName) {
            super(baseProject, artifactName, false, true, false, true);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "restApiModule";
        }
    }

    public static class Gui extends BaseModule {

        public Gui(BaseProject baseProject, String artifactName) {
            // Web jar only, the same flags as Web.
            super(baseProject, artifactName, false, true, false, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "guiModule";
        }

        public boolean isSameModule(Module module) {
            return module instanceof Module.Gui;
        }
    }

    public static class Web extends BaseModule {

        public Web(BaseProject baseProject, String artifactName) {
            super(baseProject, artifactName, false, true, false, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "webModule";
        }

        /**
         * Produces the same single compile entry as the base method.
         */
        @Override
        public List<String> getDependencies() {
            List<String> strings = new ArrayList<>();
            strings.add("compile(\"" + getGAV() + "\")");
            return strings;
        }

        @Override
        public List<String> getDependencies(Project project) {
            return getDependencies();
        }

        /**
         * Ignores the project and returns the plain coordinate.
         */
        protected String getGAV(Project project) {
            return getGAV();
        }

        public boolean isSameModule(Module module) {
            return module instanceof Module.Web;
        }
    }

    public static class Desktop extends BaseModule {

        public Desktop(BaseProject baseProject, String artifactName) {
            // The only kind flagged as a desktop jar.
            super(baseProject, artifactName, false, false, true, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "desktopModule";
        }

        public boolean isSameModule(Module module) {
            return module instanceof Module.Desktop;
        }
    }

    public static class Portal extends BaseModule {

        public Portal(BaseProject baseProject, String artifactName) {
            // Portal jar only.
            super(baseProject, artifactName, false, false, false, true);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "portalModule";
        }

        public boolean isSameModule(Module module) {
            return module instanceof Module.Portal;
        }
    }

    public static class WebThemes extends BaseModule {

        public WebThemes(BaseProject baseProject, String artifactName) {
            // Declares no jar kinds at all, as does WebToolkit.
            super(baseProject, artifactName, false, false, false, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "webThemesModule";
        }
    }

    public static class WebToolkit extends BaseModule {

        public WebToolkit(BaseProject baseProject, String artifactName) {
            super(baseProject, artifactName, false, false, false, false);
        }

        @Override
        public String getGradleBuildVariableName() {
            return "webToolkitModule";
        }

        /**
         * Example: the base compile entry for this module's coordinate followed by
         * runtime(servletApi), two entries in all.
         */
        @Override
        public List<String> getDependencies() {
            List<String> strings = super.getDependencies();
            strings.add("runtime(servletApi)");
            return strings;
        }

        public boolean isSameModule(Module module) {
            return module instanceof Module.WebToolkit;
        }
    }
}
