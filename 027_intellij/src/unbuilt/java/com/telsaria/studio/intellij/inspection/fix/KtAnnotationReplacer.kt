/*
 * Replaces a Kotlin annotation flagged by an inspection with an annotation of the given fully
 * qualified name, keeping its value arguments in their order. All edits run in one write action:
 * the new entry is built with KtPsiFactory and swapped in for the old one, then shortenReferences
 * is called on it and the file's imports are optimized.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.kotlin.shortenReferences
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtValueArgument

class KtAnnotationReplacer(val project: Project) : AnnotationReplacer() {

    override fun replace(problemDescriptor: ProblemDescriptor, annotationFqn: String, migrateValueAttr: Boolean) {
        val annotation = problemDescriptor.psiElement as? KtAnnotationEntry ?: return
        ApplicationManager.getApplication().runWriteAction {
            val factory = KtPsiFactory(project, false)
            val newAnnotation = factory.createAnnotationEntry("@" + annotationFqn)
            // Parentheses are added only when the old annotation had arguments, so @Old becomes
            // @fqn with no parentheses, while @Old("x") becomes @fqn("x").
            if (annotation.valueArguments.isNotEmpty()) {
                newAnnotation.add(factory.createCallArguments("()"))
            }
            for (argument in annotation.valueArguments) {
                newAnnotation.valueArgumentList?.addArgument(argument as KtValueArgument)
            }
            // This is read before replace, because the old entry is detached from the file once it
            // has been replaced.
            val containingFile = annotation.containingFile
            val replacedAnnotation = annotation.replace(newAnnotation) as KtAnnotationEntry
            replacedAnnotation.shortenReferences()
            OptimizeImportsProcessor(project, containingFile).run()
        }
    }
}
