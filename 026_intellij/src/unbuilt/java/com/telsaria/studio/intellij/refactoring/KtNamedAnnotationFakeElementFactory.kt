/*
 * Wraps a Kotlin annotation entry in a fake PSI element whose parent is that entry, and renames by
 * setting an argument of the annotation to the new name.
 */
package com.telsaria.studio.intellij.refactoring

import com.telsaria.studio.backend.kotlin.addOrReplaceArgument
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.impl.FakePsiElement
import org.jetbrains.kotlin.psi.KtAnnotationEntry

class KtNamedAnnotationFakeElementFactory {

    class NamedAnnotationFakeElement(annotation: KtAnnotationEntry) : FakePsiElement() {
        private val myAnnotation = SmartPointerManager.createPointer(annotation)

        override fun getParent(): PsiElement? = myAnnotation.element

        fun setName(name: String): PsiElement? {
            // Returns null when the smart pointer no longer resolves to the annotation entry.
            val annotation = myAnnotation.element ?: return null
            // The argument is added or replaced with a null argument name and a quoted value, so
            // Orders becomes "Orders".
            annotation.addOrReplaceArgument(null, "\"$name\"")
            return annotation
        }
    }
}
