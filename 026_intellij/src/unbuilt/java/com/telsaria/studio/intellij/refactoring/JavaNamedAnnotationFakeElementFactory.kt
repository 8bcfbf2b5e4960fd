/*
 * Wraps a Java annotation in a fake PSI element whose parent is that annotation, and renames by
 * rewriting the annotation's value attribute.
 */
package com.telsaria.studio.intellij.refactoring

import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.impl.FakePsiElement

class JavaNamedAnnotationFakeElementFactory {

    class NamedAnnotationFakeElement(annotation: PsiAnnotation) : FakePsiElement() {
        /**
         * A smart pointer follows the annotation across PSI changes, and once the annotation is
         * gone getParent and setName return null.
         */
        private val myAnnotation = SmartPointerManager.createPointer(annotation)

        override fun getParent(): PsiElement? = myAnnotation.element

        fun setName(name: String): PsiElement? = myAnnotation.element?.also {
            // The name becomes a string literal, so Orders gives the expression "Orders".
            it.setDeclaredAttributeValue("value", JavaPsiFacade
                    .getElementFactory(project)
                    .createExpressionFromText("\"$name\"", it))
        }
    }
}
