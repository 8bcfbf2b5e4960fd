/*
 * Maps a dotted package name to a PSI directory under a module's sources root, creating any
 * missing levels on the way. The CubaModule overload picks the main Module through
 * CubaModuleManager, the Module overload turns that module's sources root into a PsiDirectory, and
 * the PsiDirectory overload walks the name one segment at a time. The chain returns null as soon
 * as no module or sources root is found.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DirectoryUtil {

    @NotNull
    public static PsiDirectory findOrCreatePackageDirectory(@NotNull PsiDirectory sourceRoot,
                                                            @NotNull String packageFqn) {
        // A blank name, such as "" or only spaces, means the source root itself, so nothing is
        // looked up or created.
        if (StringUtils.isBlank(packageFqn)) {
            return sourceRoot;
        }
        // For "com.acme.app" this walks root/com, then com/acme, then acme/app, reusing levels
        // that exist and creating only the missing ones, so repeated calls with the same name
        // reach the same directory.
        String[] packageNameChunks = packageFqn.split("\\.");
        PsiDirectory packageDirectory = sourceRoot;
        for (String packageNameChunk : packageNameChunks) {
            PsiDirectory subdir = packageDirectory.findSubdirectory(packageNameChunk);
            if (subdir == null) {
                subdir = packageDirectory.createSubdirectory(packageNameChunk);
            }
            packageDirectory = subdir;
        }
        return packageDirectory;
    }

    @Nullable
    public static PsiDirectory findOrCreatePackageDirectory(@NotNull Project project,
                                                            @NotNull CubaModule cubaModule,
                                                            @NotNull String packageFqn) {
        // Null when the project has no main module for this CubaModule.
        Module module = CubaModuleManager.getInstance(project).getModuleMain(cubaModule);
        if (module == null) {
            return null;
        }
        return findOrCreatePackageDirectory(project, module, packageFqn);
    }

    @Nullable
    public static PsiDirectory findOrCreatePackageDirectory(@NotNull Project project,
                                                            @NotNull Module module,
                                                            @NotNull String packageFqn) {
        PsiDirectory moduleDir = getModuleRootDirectory(project, module);
        if (moduleDir != null) {
            return findOrCreatePackageDirectory(moduleDir, packageFqn);
        }
        return null;
    }

    @Nullable
    public static PsiDirectory getModuleRootDirectory(Project project, Module module) {
        // Null when the module has no sources root.
        VirtualFile initialDirectory = CubaModuleUtil.getSourcesRoot(module);
        if (initialDirectory == null) {
            return null;
        }

        return PsiManager.getInstance(project).findDirectory(initialDirectory);
    }
}
