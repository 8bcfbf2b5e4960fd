package com.telsaria.studio.intellij.test.util.forked

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager

/**
 * Where the test-creation actions put a new test class.
 */
object IntellijTestUtils {

    /**
     * The directory of the package under one of the module's test source folders; when none of them
     * holds it yet (the test dialog's package may be new), it is made under the first one. Null when
     * the module has no test source folder.
     */
    fun computeTestDirectory(project: Project, module: Module, packageName: String): PsiDirectory? {
        val relativePath = packageName.replace('.', '/')
        val psiManager = PsiManager.getInstance(project)
        val roots = ModuleRootManager.getInstance(module).contentEntries
            .flatMap { it.sourceFolders.asList() }
            .filter { it.isTestSource }
            .mapNotNull { it.file }
        val directory = roots
            .mapNotNull { if (relativePath.isEmpty()) it else it.findFileByRelativePath(relativePath) }
            .firstOrNull { it.isDirectory }
            ?: roots.firstOrNull()?.let { root ->
                WriteCommandAction.runWriteCommandAction(project, Computable { VfsUtil.createDirectoryIfMissing(root, relativePath) })
            }
        return directory?.let { psiManager.findDirectory(it) }
    }
}
