package com.telsaria.studio.intellij.test.util.forked

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager

/**
 * Where the test-creation actions put a new test class.
 */
object IntellijTestUtils {

    /**
     * The existing directory of the package under one of the module's test source folders, or null
     * when none of them holds it (nothing is created here).
     */
    fun computeTestDirectory(project: Project, module: Module, packageName: String): PsiDirectory? {
        val relativePath = packageName.replace('.', '/')
        val psiManager = PsiManager.getInstance(project)
        return ModuleRootManager.getInstance(module).contentEntries
            .flatMap { it.sourceFolders.asList() }
            .filter { it.isTestSource }
            .mapNotNull { it.file }
            .mapNotNull { if (relativePath.isEmpty()) it else it.findFileByRelativePath(relativePath) }
            .filter { it.isDirectory }
            .mapNotNull { psiManager.findDirectory(it) }
            .firstOrNull()
    }
}
