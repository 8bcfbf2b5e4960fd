/*
 * Helpers reading a module's roots through ModuleRootManager: the first content or source root,
 * whether one module's directory lies inside another's, and a filter for modules that may be CUBA
 * modules. The root getters tolerate a null module, returning null, while the other two expect
 * non-null modules.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class CubaModuleUtil {
    /**
     * Returns null for a null module or one without content roots; with several roots only the
     * first is returned.
     */
    @Nullable
    public static VirtualFile getContentRoot(@Nullable Module module) {
        if (module == null) return null;

        VirtualFile[] contentRoots = ModuleRootManager.getInstance(module).getContentRoots();

        if (contentRoots.length == 0)
            return null;

        return contentRoots[0];
    }

    /**
     * Same rule as getContentRoot, applied to source roots.
     */
    @Nullable
    public static VirtualFile getSourcesRoot(@Nullable Module module) {
        if (module == null) return null;

        VirtualFile[] sourceRoots = ModuleRootManager.getInstance(module).getSourceRoots();

        if (sourceRoots.length == 0)
            return null;

        return sourceRoots[0];
    }


    /**
     * Only the first content entry of each module is compared. Path.startsWith matches whole
     * segments, so /p/core/web lies under /p/core but /p/core2 does not, and a module compared
     * with itself returns true.
     */
    public static boolean isParentModule(Module module, Module parentModule) {
        ContentEntry[] parentOrCoreContentEntries = ModuleRootManager.getInstance(parentModule).getContentEntries();
        ContentEntry[] moduleContentEntries = ModuleRootManager.getInstance(module).getContentEntries();

        if (parentOrCoreContentEntries.length == 0 || moduleContentEntries.length == 0)
            return false;

        Path parentCoreDirPath = StreamEx.of(parentOrCoreContentEntries)
                .map(ContentEntry::getUrl)
                .map(url -> StringUtils.removeStart(url, "file://"))
                .map(Paths::get)
                .findFirst()
                .orElse(null);

        Path moduleDirPath = StreamEx.of(moduleContentEntries)
                .map(ContentEntry::getUrl)
                .map(url -> StringUtils.removeStart(url, "file://"))
                .map(Paths::get)
                .findFirst()
                .orElse(null);


        if (parentCoreDirPath == null || moduleDirPath == null)
            return false;

        return moduleDirPath.startsWith(parentCoreDirPath);

    }

    /**
     * Rejects the module named like the project and modules with no content entries; every other
     * module passes.
     */
    public static boolean mayBeCubaModule(Module module) {
        //do not support project root module
        if (module.getName().equals(module.getProject().getName()))
            return false;

        ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);

        //temp modules has no content paths, and it can't be CUBA module
        if (moduleRootManager.getContentEntries().length == 0)
            return false;

        return true;
    }
}
