// Stand-in for the Kotlin IDE plug-in's getStructureDeclarations (org.jetbrains.kotlin.idea.structureView),
// which kotlin-compiler lacks: written from the callers. A class's members as the structure view lists
// them: the primary constructor's val/var parameters, then the body's declarations.
package org.jetbrains.kotlin.idea.structureView

import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration

fun KtClassOrObject.getStructureDeclarations(): List<KtDeclaration> =
        primaryConstructorParameters.filter { it.hasValOrVar() } + declarations
