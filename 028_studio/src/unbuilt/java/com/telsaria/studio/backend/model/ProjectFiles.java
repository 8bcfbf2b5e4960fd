/*
 * Locates well-known project files from fixed directory names under the studio project's path.
 * Most lookups return PSI files through SearchHelper, while the WEB-INF folder comes back as a
 * plain file system path. Instances come from the project-level service registry through
 * getInstance, and each accessor is marked nullable for a file that cannot be found.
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

import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class ProjectFiles {

    private StudioProject studioProject;
    private SearchHelper searchHelper;
    private CubaModuleManager cubaModuleManager;

    public ProjectFiles(StudioProject studioProject, SearchHelper searchHelper, CubaModuleManager cubaModuleManager) {
        this.studioProject = studioProject;
        this.searchHelper = searchHelper;
        this.cubaModuleManager = cubaModuleManager;
    }

    public static ProjectFiles getInstance(Project project) {
        return ServiceManager.getService(project, ProjectFiles.class);
    }

    @Nullable
    public GroovyFileImpl getBuildGradle() {
        return searchHelper.findFile(Paths.get(studioProject.getPath(), "build.gradle"), GroovyFileImpl.class, false);
    }

    @Nullable
    public GroovyFileImpl getSettingsGradle() {
        return searchHelper.findFile(Paths.get(studioProject.getPath(), "settings.gradle"), GroovyFileImpl.class, false);
    }

    @Nullable
    public XmlFile getTomcatContextXml() {
        // Looks for <project>/modules/core/web/META-INF/context.xml.
        return searchHelper.findFile(Paths.get(studioProject.getPath(), "modules", "core", "web", "META-INF", "context.xml"), XmlFile.class, false);
    }

    @Nullable
    public XmlFile getAppComponentDescriptorPath() {
        // The descriptor is found by a path built from the root package and searched within the
        // main GLOBAL module's scope, not from the project root. Without that module the result is
        // null. For root package com.acme.app the path searched is com/acme/app/app-component.xml.
        Module module = cubaModuleManager.getModuleMain(CubaModule.GLOBAL);
        if (module == null) return null;
        return searchHelper.findFile(Paths.get(studioProject.getRootPackage().replace('.', '/'), "app-component.xml"),
                XmlFile.class,
                module.getModuleScope()
        );
    }

    @Nullable
    public Path getWebInf() {
        Path webInf = Paths.get(studioProject.getPath(), "modules", "web", "web", "WEB-INF");
        // Unlike the other lookups, this one checks the disk directly and returns null when
        // modules/web/web/WEB-INF does not exist.
        return Files.exists(webInf) ? webInf : null;
    }

    @Nullable
    public XmlFile getWebXmlFile(CubaModule cubaModule) {
        // For a module whose name is portal, this is <project>/modules/portal/web/WEB-INF/web.xml.
        Path webXmlPath = Paths.get(studioProject.getPath(), "modules", cubaModule.getModuleName(), "web", "WEB-INF", "web.xml");
        return searchHelper.findFile(webXmlPath, XmlFile.class, false);
    }

}
