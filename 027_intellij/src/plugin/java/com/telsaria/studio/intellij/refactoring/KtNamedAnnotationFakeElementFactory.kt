/*
 * Finds javax.inject.Named on a Kotlin property and wraps that annotation entry in a fake PSI
 * element whose rename rewrites the annotation's argument. The smart pointer lets the element find
 * the entry again after PSI edits.
 */
package com.telsaria.studio.intellij.refactoring

import com.telsaria.studio.backend.kotlin.addOrReplaceArgument
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.impl.FakePsiElement
import org.jetbrains.kotlin.idea.util.findAnnotation
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtProperty

class KtNamedAnnotationFakeElementFactory : NamedAnnotationFakeElementFactory {

    /**
     * Null for non-property elements and for properties without the annotation.
     */
    override fun createElementIfPossible(psiElement: PsiElement): FakePsiElement? {
        return (psiElement as? KtProperty)?.findAnnotation(FqName("javax.inject.Named"))?.let {
            NamedAnnotationFakeElement(it)
        }
    }

    class NamedAnnotationFakeElement(annotation: KtAnnotationEntry) : FakePsiElement() {
        private val myAnnotation: SmartPsiElementPointer<KtAnnotationEntry> =
                SmartPointerManager.createPointer(annotation)

        override fun setName(name: String): PsiElement? {
            // If the entry has gone, the method returns null without making any edit.
            val annotation = myAnnotation.element ?: return null
            // The name is wrapped in quotes so that it is written as a string literal. For
            // example, okBtn becomes "okBtn".
            annotation.addOrReplaceArgument(null, "\"$name\"")
            return annotation
        }

        override fun getParent(): PsiElement? {
            return myAnnotation.element
        }
    }
}
