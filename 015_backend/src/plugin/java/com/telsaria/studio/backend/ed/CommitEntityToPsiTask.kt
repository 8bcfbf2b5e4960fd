/*
 * Writes an entity model into an existing Kotlin class in the PSI, packaged as a runnable with a
 * fixed order of steps. Annotations, fields, method-based attributes, methods, parent, interfaces
 * and type are written by the shared KtEntityWriter in that order. Then the class gets the open
 * modifier, and imports are optimized only when requested.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.model.Entity
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.util.ThrowableRunnable
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject

internal class CommitEntityToPsiTask<T : Throwable>(
    private val writer: KtEntityWriter,
    private val entity: Entity,
    private val entityClass: KtClassOrObject,
    private val toOptimizeImports: Boolean
) : ThrowableRunnable<RuntimeException> {
    override fun run() {
        writer.entityAnnotationsToPsi(entity, entityClass)
        writer.fieldsToPsi(entity, entityClass)
        writer.methodBasedAttributesToSource(entity, entityClass)
        writer.methodsToSource(entity, entityClass)
        writer.parentToSource(entity, entityClass)
        writer.interfacesToSource(entity, entityClass)
        writer.typeToSource(entity, entityClass)
        entityClass.addModifier(KtTokens.OPEN_KEYWORD)
        // Imports are optimized last, so references added by every earlier step are already in the
        // file.
        if (toOptimizeImports) {
            val ktFile = entityClass.containingFile
            OptimizeImportsProcessor(writer.project, ktFile).run()
        }
    }
}
