/*
 * Returns the directory for a package under a module's test sources, creating it on demand. An
 * existing directory is reused first; otherwise a write command creates the test source root if
 * missing, then the nested package folders. The resulting virtual folder is then mapped to a PSI
 * directory. Null comes back when no module wrapper exists, no root could be made, or PSI has no
 * matching directory.
 */
package com.telsaria.studio.intellij.test.util.extension

import com.telsaria.studio.backend.util.intellij.createTestSourcesRootIfMissing
import com.telsaria.studio.backend.util.intellij.cubaModule
import com.telsaria.studio.intellij.test.util.forked.IntellijTestUtils
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager

fun Module.getOrCreateTestDir(packageName: String): PsiDirectory? {
    // The project is obtained as a component of the module.
    val _project = getComponent(Project::class.java)
    val existingTestDirectory = IntellijTestUtils.computeTestDirectory(_project, this, packageName)

    if (existingTestDirectory != null) {
        return existingTestDirectory
    }

    // Creation edits the file system, so it runs inside a write command.
    return WriteCommandAction.runWriteCommandAction(_project, Computable {
        val cubaModule = this.cubaModule
        if (cubaModule != null) {
            val testSourcesRootIfMissing = cubaModule.createTestSourcesRootIfMissing(_project)

            if (testSourcesRootIfMissing != null) {
                // Dots become separators, so com.example.tests yields nested folders
                // com/example/tests.
                val testDirectory = VfsUtil.createDirectoryIfMissing(testSourcesRootIfMissing, packageName.replace('.','/'))

                testDirectory
            } else {
                null
            }
        } else {
            null
        }

    })?.toPsiDirectory(_project)
}

private fun VirtualFile.toPsiDirectory(project: Project): PsiDirectory? = PsiManager.getInstance(project).findDirectory(this)
