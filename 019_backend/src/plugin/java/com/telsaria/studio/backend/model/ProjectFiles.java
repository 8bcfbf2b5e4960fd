/*
 * Resolves well-known project files against the project's root directory: the Gradle build and
 * settings scripts, the Tomcat context.xml, a given module's web.xml, the WEB-INF directory and
 * the app-component.xml. Lookups go through SearchHelper.findFile and return null when nothing is
 * found, while getWebInf checks the file system directly. Instances are per-project services
 * obtained through getInstance, and their collaborators are fetched once, in the constructor.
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

    public ProjectFiles(Project project) {
        this.studioProject = StudioProject.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
    }

    public static ProjectFiles getInstance(Project project) {
        // Returns the project's registered service instance rather than constructing a new one.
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
        // Uses a fixed layout under the root: modules/core/web/META-INF/context.xml.
        Path contextXmlPath = Paths.get(studioProject.getPath(), "modules", "core", "web", "META-INF", "context.xml");
        return searchHelper.findFile(contextXmlPath, XmlFile.class, false);
    }

    @Nullable
    public XmlFile getAppComponentDescriptorPath() {
        // Without the main module of the GLOBAL part there is no scope to search in, so null is
        // returned.
        Module moduleMain = cubaModuleManager.getModuleMain(CubaModule.GLOBAL);
        if (moduleMain == null) {
            return null;
        }
        // The relative path is built from the root package, so org.demo.shop becomes
        // org/demo/shop/app-component.xml. It is searched only within that module's scope, not
        // from the project root.
        Path appComponentXml = Paths.get(studioProject.getRootPackage().replace('.', '/'), "app-component.xml");
        return searchHelper.findFile(appComponentXml, XmlFile.class, moduleMain.getModuleScope());
    }

    @Nullable
    public Path getWebInf() {
        Path webInf = Paths.get(studioProject.getPath(), "modules", "web", "web", "WEB-INF");
        // The directory is checked on disk rather than through SearchHelper, so null means it does
        // not exist there.
        return Files.exists(webInf) ? webInf : null;
    }

    @Nullable
    public XmlFile getWebXmlFile(CubaModule cubaModule) {
        Path webXml = Paths.get(studioProject.getPath(), "modules", cubaModule.getModuleName(), "web", "WEB-INF", "web.xml");
        return searchHelper.findFile(webXml, XmlFile.class, false);
    }
}
