/*
 * Locates a project's build and configuration files. Gradle scripts and the Tomcat context are
 * found by absolute paths under the project base, the app-component descriptor by a search inside
 * the global module's scope, and WEB-INF by a direct filesystem check. Instances come from the
 * project's service registry, with collaborators passed through the constructor. Every lookup may
 * return null when the target is not found.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class ProjectFiles {

    private StudioProject studioProject;
    private Project project;
    private PsiManager psiManager;
    private SearchHelper searchHelper;
    private CubaModuleManager cubaModuleManager;

    public ProjectFiles(StudioProject studioProject, Project project, PsiManager psiManager, SearchHelper searchHelper, CubaModuleManager cubaModuleManager) {
        this.studioProject = studioProject;
        this.project = project;
        this.psiManager = psiManager;
        this.searchHelper = searchHelper;
        this.cubaModuleManager = cubaModuleManager;
    }

    /**
     * Returns the instance registered as a service for the given project.
     */
    public static ProjectFiles getInstance(Project project) {
        return ServiceManager.getService(project, ProjectFiles.class);
    }

    @Nullable
    public GroovyFileImpl getBuildGradle() {
        // The path is built by appending to the project base path with a forward slash.
        return searchHelper.findFile(project.getBasePath() + "/build.gradle", GroovyFileImpl.class, false);
    }

    @Nullable
    public GroovyFileImpl getSettingsGradle() {
        return searchHelper.findFile(project.getBasePath() + "/settings.gradle", GroovyFileImpl.class, false);
    }

    @Nullable
    public XmlFile getTomcatContextXml() {
        return searchHelper.findFile(
                project.getBasePath() + "/modules/core/web/META-INF/context.xml",
                XmlFile.class, false);
    }

    @Nullable
    public XmlFile getAppComponentDescriptorPath() {
        // If no main module exists for GLOBAL, the method returns null before any search starts.
        Module moduleMain = cubaModuleManager.getModuleMain(CubaModule.GLOBAL);
        if (moduleMain == null)
            return null;

        // The root package becomes a resource path, for example com.example.app gives
        // com/example/app/app-component.xml. The search is limited to that module's scope.
        String appComponentDescFilePath = studioProject.getRootPackage().replace('.', '/') + "/app-component.xml";
        return searchHelper.findFile(appComponentDescFilePath, XmlFile.class, moduleMain.getModuleScope());
    }

    @Nullable
    public Path getWebInf() {
        // Checks the real filesystem under the studio project path rather than searching files,
        // and returns null when the directory is missing.
        Path webWebINFPath = Paths.get(studioProject.getPath(), "modules", "web", "web", "WEB-INF");
        return Files.exists(webWebINFPath) ? webWebINFPath : null;
    }

    @Nullable
    public XmlFile getWebXmlFile(CubaModule cubaModule) {
        // The module name picks the subdirectory. The path is rooted at the studio project path
        // and turned into a string with the platform separator, unlike the slash-joined paths
        // above.
        Path relativePath = Paths.get(studioProject.getPath(), "modules", cubaModule.getModuleName(), "web", "WEB-INF", "web.xml");
        return searchHelper.findFile(relativePath.toString(), XmlFile.class, false);
    }

}
