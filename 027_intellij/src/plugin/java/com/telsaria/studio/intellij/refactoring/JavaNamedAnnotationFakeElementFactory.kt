/*
 * Wraps the javax.inject.Named annotation of a Java field in a fake PSI element, so that a rename
 * applied to that element rewrites the annotation's value instead of the field. The nested element
 * keeps only a smart pointer to the annotation and resolves it again on every call.
 */
package com.telsaria.studio.intellij.refactoring

import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiAnnotationMemberValue
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.impl.FakePsiElement

class JavaNamedAnnotationFakeElementFactory : NamedAnnotationFakeElementFactory {

    /**
     * Returns null for anything that is not a PsiField, and for fields without the annotation.
     */
    override fun createElementIfPossible(psiElement: PsiElement): FakePsiElement? {
        return (psiElement as? PsiField)?.getAnnotation("javax.inject.Named")?.let {
            NamedAnnotationFakeElement(it)
        }
    }

    class NamedAnnotationFakeElement(annotation: PsiAnnotation) : FakePsiElement() {
        private val myAnnotation: SmartPsiElementPointer<PsiAnnotation> =
                SmartPointerManager.createPointer(annotation)

        override fun setName(name: String): PsiElement? {
            val annotation = myAnnotation.element
            // If the pointer no longer resolves, nothing is written and null is returned.
            // Otherwise a name foo becomes the literal "foo", parsed in the annotation's context.
            annotation?.setDeclaredAttributeValue("value",
                    JavaPsiFacade.getElementFactory(project)
                            .createExpressionFromText("\"$name\"", annotation) as PsiAnnotationMemberValue)
            return annotation
        }

        /**
         * This is the annotation itself, or null once the pointer is stale.
         */
        override fun getParent(): PsiElement? {
            return myAnnotation.element
        }
    }
}
