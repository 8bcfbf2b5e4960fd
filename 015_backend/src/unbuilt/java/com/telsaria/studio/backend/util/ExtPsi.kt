/*
 * Extension functions that find the module source folder containing a PSI element, and a file's
 * slash-separated path relative to that folder. When no source root is found, a local file gives
 * null. A non-local file falls back to its path from the root of its file system.
 */
package com.telsaria.studio.backend.util

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager

fun PsiElement.getSourceRoot(): PsiDirectory? {
    val psi = if (this is PsiDirectory) this else containingFile ?: return null
    val modul = ModuleUtilCore.findModuleForPsiElement(psi)
    if (modul != null) {
        val mgr = ModuleRootManager.getInstance(modul)
        // Returns the first source folder, across all content entries, that is an ancestor of the
        // element's file.
        return mgr.contentEntries.asSequence()
                .flatMap { it.sourceFolders.asSequence() }
                .mapNotNull { it.file }
                .filter { VfsUtil.isAncestor(it, psi.virtualFile, false) }
                .mapNotNull { PsiManager.getInstance(this.project).findDirectory(it) }
                .firstOrNull()
    }
    return null
}


fun PsiFileSystemItem.getClassPathRelativePath(): String? {
    val root = getSourceRoot()
    if (root != null)
        return VfsUtil.findRelativePath(root.virtualFile, this.virtualFile, '/')
    return if (this.virtualFile.isInLocalFileSystem) null
    else VfsUtil.findRelativePath(VfsUtil.getRootFile(this.virtualFile), this.virtualFile, '/')
}
