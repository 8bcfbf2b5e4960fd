/*
 * Removes one named argument from a Kotlin annotation. It climbs from the given element to the
 * nearest enclosing annotation entry, where the element itself counts, and edits that entry inside
 * a write action.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.kotlin.removeArgument
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.psiUtil.getNonStrictParentOfType

class KtRemoveAttributeAnnotation : RemoveAttributeAnnotation {

    override fun invoke(psiElement: PsiElement, attrName: String) {
        ApplicationManager.getApplication().runWriteAction {
            // Null when the element is not inside any annotation entry, and then nothing is
            // changed.
            val annotation = psiElement.getNonStrictParentOfType<KtAnnotationEntry>()
            annotation?.removeArgument(attrName)
            // drop the empty parentheses once the last argument is gone
            if (annotation != null && annotation.valueArguments.isEmpty()) {
                annotation.valueArgumentList?.delete()
            }
        }
    }
}
