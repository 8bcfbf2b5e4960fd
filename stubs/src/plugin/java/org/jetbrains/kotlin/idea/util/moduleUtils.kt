// Stand-in for the Kotlin IDE plug-in's module helpers (org.jetbrains.kotlin.idea.util), which
// kotlin-compiler lacks: written from the callers. An element's module (through ModuleUtilCore) and a
// module's source roots (its source root URLs found in the virtual file system).
@file:JvmName("ModuleUtilsKt")

package org.jetbrains.kotlin.idea.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiElement

val PsiElement.module: Module?
    get() = ModuleUtilCore.findModuleForPsiElement(this)

fun Module.getSourceRoots(): Array<VirtualFile> =
        ModuleRootManager.getInstance(this).sourceRootUrls
                .mapNotNull { VirtualFileManager.getInstance().findFileByUrl(it) }
                .toTypedArray()

val Module.sourceRoots: Array<VirtualFile>
    @JvmName("sourceRootsOf")
    get() = getSourceRoots()
