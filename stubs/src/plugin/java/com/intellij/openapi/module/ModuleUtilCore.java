// Stand-in for IntelliJ's com.intellij.openapi.module.ModuleUtilCore (IDE platform, not in
// kotlin-compiler): only findModuleForPsiElement, written from its caller: the module that the
// project's file index (the core's FileIndexFacade) gives for the element's file.
package com.intellij.openapi.module;

import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;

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
}
