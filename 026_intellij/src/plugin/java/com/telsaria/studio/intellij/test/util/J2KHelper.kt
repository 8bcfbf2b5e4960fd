/*
 * Converts a Java class's file to Kotlin with the Kotlin plugin's old converter, after stripping
 * the throws clauses from the class's methods. It returns null unless exactly one Kotlin file
 * results.
 */
package com.telsaria.studio.intellij.test.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiJavaFile
import org.jetbrains.kotlin.idea.actions.JavaToKotlinAction
import org.jetbrains.kotlin.psi.KtFile

object J2KHelper {
    /**
     * (!) This method must be run inside [com.intellij.openapi.command.WriteCommandAction]
     */
    @Suppress("UnstableApiUsage")
    fun convertJavaClassToKotlin(psiClass: PsiClass, containingFile: PsiJavaFile, project: Project, targetModule: Module): KtFile? {
        // Fails immediately without write access, because the deletions below modify the PSI.
        ApplicationManager.getApplication().assertWriteAccessAllowed()

        // remove exception declaration from methods
        psiClass.methods.forEach { psiMethod ->
            for (referenceElement in psiMethod.throwsList.referenceElements) {
                // Removes every throws reference, so none of the class's own methods keeps a
                // throws clause in the converted output.
                referenceElement.delete()
            }
        }

        // commit pending modifications of the document before conversion
        PsiDocumentManager.getInstance(project).getDocument(containingFile)?.let {
            // Flushes pending PSI changes into the document, so the converter sees the file with
            // the deletions applied.
            PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(it)
        }

        // convert java to kotlin
        return JavaToKotlinAction.Handler.convertFiles(listOf(containingFile), project, targetModule, false, forceUsingOldJ2k = true).singleOrNull()
    }
}
