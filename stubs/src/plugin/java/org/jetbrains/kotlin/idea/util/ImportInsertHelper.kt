// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.util.ImportInsertHelper (not in
// kotlin-compiler): adds the import of a declaration to a Kotlin file, by the declaration's qualified
// name, unless the file already imports it.
package org.jetbrains.kotlin.idea.util

import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.descriptors.DeclarationDescriptor
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.resolve.DescriptorUtils
import org.jetbrains.kotlin.resolve.ImportPath

class ImportInsertHelper private constructor(private val project: Project) {

    fun importDescriptor(file: KtFile, descriptor: DeclarationDescriptor) {
        val fqName = DescriptorUtils.getFqNameSafe(descriptor)
        if (file.importDirectives.any { it.importedFqName == fqName }) return
        val importList = file.importList ?: return
        importList.add(KtPsiFactory(project).createImportDirective(ImportPath(fqName, false)))
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ImportInsertHelper = ImportInsertHelper(project)
    }
}
