// Stand-in for IntelliJ's com.intellij.openapi.module.ModuleUtilCore (IDE platform, not in
// kotlin-compiler): only findModuleForPsiElement and findModuleForFile, written from their callers:
// the module that the project's file index (the core's FileIndexFacade) gives for the file; and
// getAllDependentModules: the project's modules that depend on the module, directly or through others.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleUtilCore {
    @Nullable
    public static Module findModuleForPsiElement(@NotNull PsiElement element) {
        VirtualFile file;
        if (element instanceof PsiFileSystemItem) {
            file = ((PsiFileSystemItem) element).getVirtualFile();
        } else {
            PsiFile psiFile = element.getContainingFile();
            file = psiFile == null ? null : psiFile.getVirtualFile();
        }
        return file == null ? null : FileIndexFacade.getInstance(element.getProject()).getModuleForFile(file);
    }

    @Nullable
    public static Module findModuleForFile(@NotNull PsiFile file) {
        return findModuleForPsiElement(file);
    }

    @Nullable
    public static Module findModuleForFile(@NotNull VirtualFile file, @NotNull Project project) {
        return FileIndexFacade.getInstance(project).getModuleForFile(file);
    }

    @NotNull
    public static List<Module> getAllDependentModules(@NotNull Module module) {
        Module[] modules = ModuleManager.getInstance(module.getModuleScope().getProject()).getModules();
        List<Module> result = new ArrayList<>();
        List<Module> reached = new ArrayList<>();
        reached.add(module);
        for (int i = 0; i < reached.size(); i++) {
            for (Module candidate : modules) {
                if (!reached.contains(candidate) && ModuleRootManager.getInstance(candidate).isDependsOn(reached.get(i))) {
                    reached.add(candidate);
                    result.add(candidate);
                }
            }
        }
        return result;
    }
}
