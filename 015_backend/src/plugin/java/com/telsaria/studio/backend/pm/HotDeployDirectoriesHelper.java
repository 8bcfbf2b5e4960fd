/*
 * Builds the pairs of directories used for hot deployment, each pairing a source directory in the
 * project with the directory under the Tomcat deployment that receives its files.
 * getDefaultHotDeployDirectories gathers absolute pairs from getSrcPath, getConfDir,
 * getPolymerHotDeployDir and getPortalHotDeployDir. It then makes both sides of every pair
 * relative to the project base directory. A module, sources root or content root that cannot be
 * found makes its lookup return null, and the pair that needed it is left out.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.polymer.FrontDesignHelper;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.CubaModuleUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HotDeployDirectoriesHelper {
    private static final String TEMPLATES_PATH = "WEB-INF/templates";

    private StudioProject studioProject;
    private CubaModuleManager cubaModuleManager;
    private Project project;

    public HotDeployDirectoriesHelper(Project project) {
        this.studioProject = StudioProject.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.project = project;
    }

    /**
     * Returns the helper registered as a component of the given project instead of constructing a
     * new one.
     */
    public static HotDeployDirectoriesHelper getInstance(Project project) {
        return project.getComponent(HotDeployDirectoriesHelper.class);
    }

    /**
     * Pairs are added in a fixed order: global and core sources go to the core conf directory.
     * When a web module exists, global, web and gui sources go to the web conf directory, so
     * global sources appear twice. Polymer and portal pairs come last.
     */
    public List<Pair<Path, Path>> getDefaultHotDeployDirectories() {
        List<Pair<Path, Path>> rawResult = new ArrayList<>();
        // Path.relativize needs both paths to be of the same kind, absolute or relative, or it
        // throws. The result is not normalized: with base /p and Tomcat path /p/tomcat, the core
        // conf dir becomes tomcat/../app_home/app-core/conf.
        Path projectDirPath = Paths.get(project.getBasePath());
        // With module prefix "app" this resolves the conf dir of "app-core"; the web conf dir uses
        // the bare prefix "app".
        Path coreConfDir = getConfDir(getModulePrefix() + "-core");
        Path globalSrcDir = getSrcPath(CubaModule.GLOBAL);
        if (globalSrcDir != null) {
            rawResult.add(new Pair<>(globalSrcDir, coreConfDir));
        }
        Path coreSrcDir = getSrcPath(CubaModule.CORE);
        if (coreSrcDir != null) {
            rawResult.add(new Pair<>(coreSrcDir, coreConfDir));
        }
        Path webSrcDir = getSrcPath(CubaModule.WEB);
        if (webSrcDir != null) {
            Path webConfDir = getConfDir(getModulePrefix());
            if (globalSrcDir != null) {
                rawResult.add(new Pair<>(globalSrcDir, webConfDir));
            }
            rawResult.add(new Pair<>(webSrcDir, webConfDir));
            Path guiSrcDir = getSrcPath(CubaModule.GUI);
            if (guiSrcDir != null) {
                rawResult.add(new Pair<>(guiSrcDir, webConfDir));
            }
        }
        Pair<Path, Path> polymerHotDeployDir = getPolymerHotDeployDir();
        if (polymerHotDeployDir != null) {
            rawResult.add(polymerHotDeployDir);
        }
        Pair<Path, Path> portalHotDeployDir = getPortalHotDeployDir();
        if (portalHotDeployDir != null) {
            rawResult.add(portalHotDeployDir);
        }
        return StreamEx.of(rawResult)
                .map(pair -> new Pair<>(
                        projectDirPath.relativize(pair.getFirst()),
                        projectDirPath.relativize(pair.getSecond())))
                .toList();
    }

    /**
     * Returns absolute path
     */
    @NotNull
    private Path getConfDir(String module) {
        // On 7.2 and later the layout is <tomcat>/../app_home/<module>/conf, a sibling of the
        // Tomcat directory; before that it is <tomcat>/conf/<module>.
        if (PlatformVersion.platform_7_2_plus(project)) {
            return Paths.get(StudioProject.getInstance(project).getTomcatPath(),
                    "..", "app_home", module, "conf");
        } else {
            return Paths.get(StudioProject.getInstance(project).getTomcatPath(), "conf", module);
        }
    }

    private String getModulePrefix() {
        return studioProject.getModulePrefix();
    }

    /**
     * Returns absolute path
     */
    @Nullable
    public Path getSrcPath(CubaModule cubaModule) {
        // Returns null when the project has no main module of this kind or the module has no
        // sources root, which makes the caller skip that pair.
        Module module = cubaModuleManager.getModuleMain(cubaModule);
        if (module == null) {
            return null;
        }
        VirtualFile sourcesRoot = CubaModuleUtil.getSourcesRoot(module);
        if (sourcesRoot == null) {
            return null;
        }
        return Paths.get(sourcesRoot.getPath());
    }

    @Nullable
    public Pair<Path, Path> getPolymerHotDeployDir() {
        if (!studioProject.isFrontClient()) {
            return null;
        }
        // The target is <tomcat>/webapps/<prefix>-front/src; the separator inside "-front/src" is
        // parsed as two path segments.
        Path targetPathDirectory = Paths.get(studioProject.getTomcatPath())
                .resolve(Paths.get("webapps", getModulePrefix() + "-front/src"));

        return new Pair<>(FrontDesignHelper.getFrontSrcDirectoryPath(project), targetPathDirectory);
    }

    @Nullable
    public Pair<Path, Path> getPortalHotDeployDir() {
        if (!studioProject.isPortal()) {
            return null;
        }
        // The target is <tomcat>/webapps/<prefix>-<portal module name>/WEB-INF/templates, and it
        // is paired with the templates folder under the portal module's web directory.
        Path targetPathDirectory = Paths.get(studioProject.getTomcatPath())
                .resolve(Paths.get("webapps", getModulePrefix() + "-" + CubaModule.PORTAL.getModuleName(),
                        TEMPLATES_PATH));
        Path sourcePath = getPortalWebPath();
        if (sourcePath == null) {
            return null;
        }

        return new Pair<>(sourcePath, targetPathDirectory);
    }

    @Nullable
    public Path getPortalWebPath() {
        if (!studioProject.isPortal()) {
            return null;
        }
        // Uses the content root of the portal module rather than a sources root; the source
        // becomes <content root>/web/WEB-INF/templates.
        VirtualFile contentRoot = CubaModuleUtil.getContentRoot(cubaModuleManager.getModuleRoot(CubaModule.PORTAL));
        if (contentRoot == null) {
            return null;
        }
        return Paths.get(contentRoot.getPath()).resolve(Paths.get("web")).resolve(TEMPLATES_PATH);
    }
}
