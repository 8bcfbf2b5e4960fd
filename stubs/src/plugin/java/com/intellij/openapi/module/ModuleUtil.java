// Stand-in for IntelliJ's com.intellij.openapi.module.ModuleUtil (IDE platform, not in
// kotlin-compiler): ModuleUtilCore's findModuleForPsiElement, and moduleContainsFile, written
// from its callers: whether the file lies under one of the module's content roots.
package com.intellij.openapi.module;

import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class ModuleUtil extends ModuleUtilCore {
    public static boolean moduleContainsFile(@NotNull Module module, @NotNull VirtualFile file, boolean isTest) {
        for (VirtualFile root : ModuleRootManager.getInstance(module).getContentRoots()) {
            if (VfsUtilCore.isAncestor(root, file, false)) {
                return true;
            }
        }
        return false;
    }
}
