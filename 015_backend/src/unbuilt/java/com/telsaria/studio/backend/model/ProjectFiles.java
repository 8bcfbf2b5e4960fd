/*
 * Finds the project's build and deployment files as a per-project service. It takes the project
 * base path from StudioProject and joins fixed relative paths onto it. Most lookups go through
 * SearchHelper.findFile and return null when nothing is found. getWebInf checks the disk directly
 * instead. The app component descriptor is searched only inside the main global module's scope and
 * is derived from the root package.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class ProjectFiles {

    private StudioProject studioProject;
    private SearchHelper searchHelper;
    private CubaModuleManager cubaModuleManager;

    /**
     * The three collaborators are resolved once here and reused by every lookup.
     */
    public ProjectFiles(Project project) {
        studioProject = StudioProject.getInstance(project);
        searchHelper = SearchHelper.getInstance(project);
        cubaModuleManager = CubaModuleManager.getInstance(project);
    }

    /**
     * Returns the instance registered with the IntelliJ service manager for this project.
     */
    public static ProjectFiles getInstance(Project project) {
        return ServiceManager.getService(project, ProjectFiles.class);
    }

    @Nullable
    public GroovyFileImpl getBuildGradle() {
        return searchHelper.findFile(getBuildGradlePath(), GroovyFileImpl.class, false);
    }

    @NotNull
    public Path getBuildGradlePath() {
        return Paths.get(studioProject.getPath(), "build.gradle");
    }

    @Nullable
    public GroovyFileImpl getSettingsGradle() {
        return searchHelper.findFile(getSettingsGradlePath(), GroovyFileImpl.class, false);
    }

    @NotNull
    public Path getSettingsGradlePath() {
        return Paths.get(studioProject.getPath(), "settings.gradle");
    }

    @Nullable
    public XmlFile getTomcatContextXml() {
        return searchHelper.findFile(
                Paths.get(studioProject.getPath(),
                        "modules", "core", "web", "META-INF", "context.xml"),
                XmlFile.class,
                false
        );
    }

    @Nullable
    public XmlFile getAppComponentDescriptorPath() {
        Module moduleMain = cubaModuleManager.getModuleMain(CubaModule.GLOBAL);
        // Without a main global module there is no scope to search, so null is returned early.
        if (moduleMain == null) {
            return null;
        }

        // searched within the main global module's scope
        return searchHelper.findFile(Paths.get(studioProject.getRootPackage().replace('.', '/'),
                        "app-component.xml"),
                XmlFile.class,
                moduleMain.getModuleScope());
    }

    @Nullable
    public Path getWebInf() {
        // Fixed to the "web" module, unlike getWebXmlFile, which takes the module as a parameter.
        Path webInf = Paths.get(studioProject.getPath(), "modules", "web", "web", "WEB-INF");
        // Uses a file system existence check rather than SearchHelper, so the result is a plain
        // Path or null.
        return Files.exists(webInf) ? webInf : null;
    }

    @Nullable
    public XmlFile getWebXmlFile(CubaModule cubaModule) {
        // The module name is inserted into the path, e.g. a module named "portal" gives
        // modules/portal/web/WEB-INF/web.xml under the project path.
        Path webInf = Paths.get(studioProject.getPath(), "modules", cubaModule.getModuleName(),
                "web", "WEB-INF", "web.xml");

        return searchHelper.findFile(webInf, XmlFile.class, false);
    }
}
