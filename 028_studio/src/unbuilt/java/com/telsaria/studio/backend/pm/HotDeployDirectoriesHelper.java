/*
 * Builds the list of hot deployment directory pairs for a project, each pairing a source directory
 * with the Tomcat directory it is copied to. Source paths come from the first source root of the
 * IDE modules behind the global, core, web and gui CUBA modules, plus optional front and portal
 * directories. Targets are built under the Tomcat path from the module prefix. The final list
 * holds paths relative to the project base and to the Tomcat path.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.Pair;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.CubaModuleUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * Helper class to work with the list of hot deployment directories.
 */
public class HotDeployDirectoriesHelper {

    private static final String TEMPLATES_PATH = "WEB-INF/templates";

    private StudioProject studioProject;
    private CubaModuleManager cubaModuleManager;
    private Project project;

    public HotDeployDirectoriesHelper(StudioProject studioProject, CubaModuleManager cubaModuleManager, Project project) {
        this.studioProject = studioProject;
        this.cubaModuleManager = cubaModuleManager;
        this.project = project;
    }

    /**
     * Looks up the instance held as a component of the given IDE project.
     */
    public static HotDeployDirectoriesHelper getInstance(Project project) {
        return project.getComponent(HotDeployDirectoriesHelper.class);
    }

    /**
     * @return default list of hot deployment directories
     */
    public List<Pair<Path, Path>> getDefaultHotDeployDirectories() {
        List<Pair<Path, Path>> pairs = new ArrayList<>();

        Path tomcatPath = Paths.get(studioProject.getTomcatPath());
        Path projectPath = Paths.get(project.getBasePath());

        // core directories
        Path coreHotDeployDir = tomcatPath.resolve(Paths.get("conf", getModulePrefix() + "-core"));

        Path globalSrcPath = getSrcPath(CubaModule.GLOBAL);
        if (globalSrcPath != null)
            pairs.add(new Pair<>(globalSrcPath, coreHotDeployDir));
        Path coreSrcPath = getSrcPath(CubaModule.CORE);
        if (coreSrcPath != null)
            pairs.add(new Pair<>(coreSrcPath, coreHotDeployDir));

        // web directories
        Path webSrcPath = getSrcPath(CubaModule.WEB);
        // Web targets are added only when the web module has a source root. The global source is
        // then listed a second time with conf/<prefix> as its target, and gui is added when
        // present.
        if (webSrcPath != null) {
            Path webHotDeployDir = tomcatPath.resolve(Paths.get("conf", getModulePrefix()));

            if (globalSrcPath != null)
                pairs.add(new Pair<>(globalSrcPath, webHotDeployDir));
            pairs.add(new Pair<>(webSrcPath, webHotDeployDir));
            Path guiSrcPath = getSrcPath(CubaModule.GUI);
            if (guiSrcPath != null) {
                pairs.add(new Pair<>(guiSrcPath, webHotDeployDir));
            }
        }

        Pair<Path, Path> polymerHotDeployDir = getPolymerHotDeployDir();
        if (polymerHotDeployDir != null) {
            pairs.add(polymerHotDeployDir);
        }

        Pair<Path, Path> portalHotDeployDir = getPortalHotDeployDir();
        if (portalHotDeployDir != null) {
            pairs.add(portalHotDeployDir);
        }

        // Each pair is made relative, the source against the project base path and the target
        // against the Tomcat path; for example, <tomcat>/conf/app-core becomes conf/app-core.
        return StreamEx.of(pairs)
                .map(pair -> new Pair<>(
                        projectPath.relativize(pair.first),
                        tomcatPath.relativize(pair.second)
                ))
                .toList();
    }

    private String getModulePrefix() {
        return studioProject.getModulePrefix();
    }

    @Nullable
    public Path getSrcPath(CubaModule cubaModule) {
        // Returns the first source root of the module's main IDE module, or null when the module
        // is missing or has no source roots.
        Module module = cubaModuleManager.getModuleMain(cubaModule);
        if (module == null)
            return null;
        VirtualFile[] sourceRoots = ModuleRootManager.getInstance(module).getSourceRoots();
        if (sourceRoots.length > 0)
            return Paths.get(sourceRoots[0].getPath());
        return null;
    }

    @Nullable
    public Pair<Path, Path> getPolymerHotDeployDir() {
        if (!studioProject.isFrontClient())
            return null;

        // Only front-client projects get this pair, and its target is webapps/<prefix>-front/src
        // under Tomcat.
        Path polymerHotDeployDir = Paths.get(studioProject.getTomcatPath())
                .resolve(Paths.get("webapps", getModulePrefix() + "-front/src"));
        return new Pair<>(FrontDesignHelper.getFrontSrcDirectoryPath(project), polymerHotDeployDir);
    }

    @Nullable
    public Pair<Path, Path> getPortalHotDeployDir() {
        if (!studioProject.isPortal())
            return null;

        Path portalHotDeployDir = Paths.get(studioProject.getTomcatPath())
                .resolve(
                        Paths.get(
                                "webapps",
                                getModulePrefix() + "-" + CubaModule.PORTAL.getModuleName(),
                                TEMPLATES_PATH
                        )
                );
        // No pair is returned when the portal module's content root cannot be found, even for a
        // portal project.
        Path portalTemplatesPath = getPortalWebPath();
        if (portalTemplatesPath == null)
            return null;

        return new Pair<>(portalTemplatesPath, portalHotDeployDir);
    }

    @Nullable
    public Path getPortalWebPath() {
        if (!studioProject.isPortal())
            return null;

        VirtualFile contentRoot = CubaModuleUtil.getContentRoot(cubaModuleManager.getModuleRoot(CubaModule.PORTAL));
        if (contentRoot == null)
            return null;

        // The portal source is <content root>/web/WEB-INF/templates, the same templates path used
        // by the deployed portal webapp.
        return Paths.get(contentRoot.getPath())
                .resolve("web").resolve(TEMPLATES_PATH);
    }
}
