/*
 * Locates well-known build and configuration files of a project as PSI objects or paths, building
 * each path from the project root or the root package. It is obtained as a project service through
 * getInstance, and its constructor takes the StudioProject, SearchHelper and CubaModuleManager of
 * that project. Most lookups go through SearchHelper.findFile and return null when nothing is
 * found, while getWebInf checks the file system directly.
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

/**
 * A utility class that facilitates working with files. The unified interface working with project files
 */
public class ProjectFiles {

    private StudioProject studioProject;

    private SearchHelper searchHelper;

    private CubaModuleManager cubaModuleManager;

    public ProjectFiles(Project project) {
        this.studioProject = StudioProject.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
    }

    public static ProjectFiles getInstance(Project project) {
        return ServiceManager.getService(project, ProjectFiles.class);
    }

    @Nullable
    public GroovyFileImpl getBuildGradle() {
        // Uses the same path getBuildGradlePath returns, so both agree on where the build script
        // is.
        return searchHelper.findFile(getBuildGradlePath(), GroovyFileImpl.class, false);
    }

    @NotNull
    public Path getBuildGradlePath() {
        return Paths.get(studioProject.getPath(), "build.gradle");
    }

    @Nullable
    public GroovyFileImpl getSettingsGradle() {
        return searchHelper.findFile(Paths.get(studioProject.getPath(), "settings.gradle"), GroovyFileImpl.class, false);
    }

    @Nullable
    public XmlFile getTomcatContextXml() {
        // Fixed location under modules/core/web/META-INF; a project laid out differently gets
        // null.
        return searchHelper.findFile(Paths.get(studioProject.getPath(), "modules", "core", "web", "META-INF", "context.xml"), XmlFile.class, false);
    }

    @Nullable
    public XmlFile getAppComponentDescriptorPath() {
        // Null when CubaModuleManager has no main module for CubaModule.GLOBAL, since the search
        // below is scoped to that module.
        Module globalModule = cubaModuleManager.getModuleMain(CubaModule.GLOBAL);
        if (globalModule == null) return null;
        // The path is relative and built from the root package: org.example.app becomes
        // org/example/app/app-component.xml, looked up inside the global module's scope rather
        // than under the project root.
        return searchHelper.findFile(Paths.get(studioProject.getRootPackage().replace('.', '/'), "app-component.xml"),
                XmlFile.class, globalModule.getModuleScope());
    }

    @Nullable
    public Path getWebInf() {
        Path webInf = Paths.get(studioProject.getPath(), "modules", "web", "web", "WEB-INF");
        // Checked on disk with Files.exists rather than through SearchHelper, and returned as a
        // Path only when it exists.
        return Files.exists(webInf) ? webInf : null;
    }

    @Nullable
    public XmlFile getWebXmlFile(CubaModule module) {
        // The path is modules/<module name>/web/WEB-INF/web.xml under the project root, with the
        // name taken from the given module.
        Path webXmlPath = Paths.get(studioProject.getPath(), "modules", module.getModuleName(), "web", "WEB-INF", "web.xml");
        return searchHelper.findFile(webXmlPath, XmlFile.class, false);
    }
}
