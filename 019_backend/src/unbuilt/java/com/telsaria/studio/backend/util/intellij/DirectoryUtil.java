/*
 * Resolves the directory for a package under a source root and creates missing package directories
 * along the way. The overloads narrow from a project module to its sources root, then walk the
 * package name one segment at a time. They return null when the module or its root cannot be
 * found.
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

    public static @NotNull PsiDirectory findOrCreatePackageDirectory(@NotNull PsiDirectory sourceRoot,
                                                                     @NotNull String packageFQN) {
        // A blank name means the default package, which is the source root itself.
        if (StringUtils.isBlank(packageFQN)) {
            return sourceRoot;
        }

        String[] packages = packageFQN.split("\\.");
        PsiDirectory dir = sourceRoot;

        // For "com.acme.model" this visits or creates com, then acme, then model, and returns the
        // model directory.
        for (String pkg : packages) {
            PsiDirectory nextDir = dir.findSubdirectory(pkg);
            if (nextDir == null) {
                // Creating a subdirectory changes the PSI, which the platform permits only inside
                // a write action.
                nextDir = dir.createSubdirectory(pkg);
            }

            dir = nextDir;

        }
        return dir;
    }

    public static @Nullable
    PsiDirectory findOrCreatePackageDirectory(@NotNull Project project, @NotNull CubaModule cubaModule,
                                              @NotNull String packageFQN) {

        Module moduleMain = CubaModuleManager.getInstance(project)
                .getModuleMain(cubaModule);

        if (moduleMain == null) {
            return null;
        }

        return findOrCreatePackageDirectory(project, moduleMain, packageFQN);
    }

    public static @Nullable
    PsiDirectory findOrCreatePackageDirectory(@NotNull Project project, @NotNull Module module,
                                              @NotNull String packageFQN) {
        PsiDirectory directory = getModuleRootDirectory(project, module);

        if (directory != null) {
            return findOrCreatePackageDirectory(directory, packageFQN);
        }

        return null;
    }

    public static @Nullable
    PsiDirectory getModuleRootDirectory(Project project, Module module) {
        // Yields the PSI directory for the module's sources root, or null if the module has no
        // such root or PSI cannot map it.
        VirtualFile moduleSourceRoot = CubaModuleUtil.getSourcesRoot(module);

        if (moduleSourceRoot == null) {
            return null;
        }

        return PsiManager.getInstance(project).findDirectory(moduleSourceRoot);
    }
}
