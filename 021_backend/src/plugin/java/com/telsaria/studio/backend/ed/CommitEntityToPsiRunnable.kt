/*
 * Writes an entity model into its Kotlin class PSI by calling the writer's steps in a fixed order:
 * annotations, fields, method-based attributes, methods, parent, interfaces, then type. When the
 * flag is set, it then optimizes imports of the file containing the class, after every write, so
 * the optimizer sees the finished file.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.model.Entity
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.util.ThrowableRunnable
import org.jetbrains.kotlin.psi.KtClassOrObject

class CommitEntityToPsiRunnable(private val writer: KtEntityWriter,
                                private val entity: Entity,
                                private val entityClass: KtClassOrObject,
                                private val toOptimizeImports: Boolean) : ThrowableRunnable<RuntimeException> {

    override fun run() {
        writer.entityAnnotationsToPsi(entity, entityClass)
        writer.fieldsToPsi(entity, entityClass)
        writer.methodBasedAttributesToSource(entity, entityClass)
        writer.methodsToSource(entity, entityClass)
        writer.parentToSource(entity, entityClass)
        writer.interfacesToSource(entity, entityClass)
        writer.typeToSource(entity, entityClass)

        if (toOptimizeImports) {
            val optimizeImportsProcessor = OptimizeImportsProcessor(writer.project, entityClass.containingFile)
            optimizeImportsProcessor.run()
        }
    }

}
