/*
 * Finds or creates the PSI directory for a package by walking its dotted segments down from a
 * source root. Two overloads choose that root first: the first source root of a given module, or
 * of the main module looked up for a CubaModule through CubaModuleManager.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DirectoryUtil {
    @NotNull
    public static PsiDirectory findOrCreatePackageDirectory(@NotNull PsiDirectory sourceRoot, @NotNull String packageFqn) {
        // A blank name such as "" or " " stands for the default package, so the root itself is
        // returned.
        if (StringUtils.isBlank(packageFqn)) {
            return sourceRoot;
        }

        String[] packageSplittedName = packageFqn.split("\\.");

        PsiDirectory newDirectory = sourceRoot;
        // For "com.acme.web" the walk finds or creates com, then acme inside it, then web, and
        // returns web; segments that exist are reused.
        for (String name : packageSplittedName) {
            PsiDirectory toFind = newDirectory.findSubdirectory(name);
            if (toFind == null) {
                toFind = newDirectory.createSubdirectory(name);
            }
            newDirectory = toFind;
        }
        return newDirectory;
    }

    @Nullable
    public static PsiDirectory findOrCreatePackageDirectory(@NotNull Project project,
                                                            @NotNull CubaModule cubaModule,
                                                            @NotNull String packageFqn) {
        Module module = CubaModuleManager.getInstance(project).getModuleMain(cubaModule);

        // No main module known for the CubaModule yields null rather than an exception.
        if (module == null)
            return null;

        return findOrCreatePackageDirectory(project, module, packageFqn);
    }

    @Nullable
    public static PsiDirectory findOrCreatePackageDirectory(@NotNull Project project,
                                                            @NotNull Module module,
                                                            @NotNull String packageFqn) {
        VirtualFile[] sourceRoots = ModuleRootManager.getInstance(module).getSourceRoots();

        // Only the first source root is used; no root, or no PSI directory for it, gives null.
        if (sourceRoots.length == 0)
            return null;

        PsiDirectory psiSourceRoot = PsiManager.getInstance(project).findDirectory(sourceRoots[0]);

        return (psiSourceRoot != null) ? findOrCreatePackageDirectory(psiSourceRoot, packageFqn) : null;
    }
}
