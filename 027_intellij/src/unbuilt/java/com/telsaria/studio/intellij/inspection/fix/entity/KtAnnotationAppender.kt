/*
 * Adds annotations to a Kotlin property by parsing each AnnotationInfo's text into an annotation
 * entry and attaching it to the property.
 */
package com.telsaria.studio.intellij.inspection.fix.entity

import com.telsaria.studio.backend.kotlin.shortenReferences
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.uast.UField

class KtAnnotationAppender(val project: Project) : AnnotationAppender() {
    override fun append(uField: UField, infos: Array<AnnotationInfo>) {
        val factory = KtPsiFactory(project)
        val property = uField.sourcePsi as? KtProperty ?: return

        // The reverse order matches the Java appender, which adds each annotation at the top to
        // keep the given order. References are shortened and imports optimized after every
        // annotation, not once at the end.
        for (info in infos.reversed()) {
            val string = info.toString()
            property.addAnnotationEntry(factory.createAnnotationEntry(string))
            shortenReferences(property)
            OptimizeImportsProcessor(project, property.containingFile).run()
        }
    }
}
