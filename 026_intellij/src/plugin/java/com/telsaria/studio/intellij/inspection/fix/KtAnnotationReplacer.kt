/*
 * Kotlin counterpart of the annotation replacement. In a write action it builds an entry of the
 * given fully qualified name, copies every value argument of the flagged entry into it, swaps it
 * in, shortens its references and optimizes the file's imports.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.kotlin.shortenReferences
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtValueArgument

class KtAnnotationReplacer(val project: Project) : AnnotationReplacer() {

    override fun replace(problemDescriptor: ProblemDescriptor, annotationFqn: String, migrateValueAttr: Boolean) {
        // Descriptors whose element is not a KtAnnotationEntry are ignored.
        val psiElement = problemDescriptor.psiElement as? KtAnnotationEntry ?: return
        ApplicationManager.getApplication().runWriteAction {
            val psiFactory = KtPsiFactory(project, false)
            val newAnnotation = psiFactory.createAnnotationEntry("@$annotationFqn")
            // A bare entry has no valueArgumentList, so the "()" list is attached first when
            // arguments exist. Then `@Old(x = 1)` becomes `@pkg.New(x = 1)` before shortening.
            if(psiElement.valueArguments.size > 0) {
                newAnnotation.add(psiFactory.createCallArguments("()"))
            }
            psiElement.valueArguments.forEach {
                newAnnotation.valueArgumentList?.addArgument(it as KtValueArgument)
            }
            // The file is taken before the replace, while the old entry is still in the tree.
            val containingFile = psiElement.containingFile
            val newAnnotationEntry = psiElement.replace(newAnnotation) as KtAnnotationEntry
            newAnnotationEntry.shortenReferences()
            OptimizeImportsProcessor(project, containingFile).run()
        }
    }
}
