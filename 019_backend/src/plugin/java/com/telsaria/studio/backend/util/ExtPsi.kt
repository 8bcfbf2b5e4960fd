/*
 * These PSI helpers find the source folder that contains an element. They also turn a file's
 * location into a slash-separated path relative to that folder, or relative to its archive root
 * when no source folder applies.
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
    // A directory is used as it is, and other elements use their containing file; an element with
    // neither yields null.
    val element = this as? PsiDirectory ?: this.containingFile ?: return null
    val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return null
    // The first source folder of the module that contains the element wins.
    return ModuleRootManager.getInstance(module)
            .contentEntries
            .asSequence()
            .flatMap { entry -> entry.sourceFolders.asSequence().mapNotNull { it.file } }
            .filter { VfsUtil.isAncestor(it, element.virtualFile, false) }
            .mapNotNull { PsiManager.getInstance(this.project).findDirectory(it) }
            .firstOrNull()
}

fun PsiFileSystemItem.getClassPathRelativePath(): String? {
    var sourceRoot = this.getSourceRoot()
    if (sourceRoot != null) {
        return VfsUtil.findRelativePath(sourceRoot.virtualFile, this.virtualFile, '/');
    } else {
        // A local file that lies outside every source folder gets no path.
        if (this.virtualFile.isInLocalFileSystem) {
            return null
        }

        // Outside the local file system (e.g. inside an archive): path relative to its root
        val rootFile = VfsUtil.getRootFile(this.virtualFile)
        return VfsUtil.findRelativePath(rootFile, this.virtualFile, '/')
    }
}
