/*
 * Removes the nullable marker from a Kotlin property's declared type using the IDE's quick fix.
 */
package com.telsaria.studio.intellij.test.util.extension

import org.jetbrains.kotlin.idea.quickfix.RemoveNullableFix
import org.jetbrains.kotlin.psi.KtNullableType
import org.jetbrains.kotlin.psi.KtProperty

fun KtProperty.makeNonNullable() {
    // Nothing changes unless an explicit nullable type is declared.
    val type = typeReference?.typeElement as? KtNullableType ?: return
    if (type.innerType != null) {
        RemoveNullableFix(type, RemoveNullableFix.NullableKind.PROPERTY).invoke(project, null, containingFile)
    }
}
