/*
 * Adds annotations to a Kotlin property by creating an annotation entry from each AnnotationInfo's
 * text, walking the array in reverse. After every entry the property's references are shortened
 * and the file's imports optimized, so both run once per annotation.
 */
package com.telsaria.studio.intellij.inspection.fix.entity

import com.telsaria.studio.backend.kotlin.shortenReferences
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.openapi.project.Project
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.uast.UField

/**
 * Appender for Kotlin
 */
class KtAnnotationAppender(val project: Project) : AnnotationAppender() {

    override fun append(uField: UField, infos: Array<AnnotationInfo>) {
        val factory = KtPsiFactory(project, false)
        // Returns without change when the source element is not a KtProperty.
        val property = uField.sourcePsi as? KtProperty ?: return

        for (propInfo in infos.reversed()) {
            val ktPropertyString = propInfo.toString()
            val ann = factory.createAnnotationEntry(ktPropertyString)

            property.addAnnotationEntry(ann)
            property.shortenReferences()
            OptimizeImportsProcessor(project, property.containingFile).run()
        }
    }
}
