/*
 * Removes one named argument from the Kotlin annotation at or above an element, then deletes the
 * argument list once no arguments remain, all inside one write action.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.kotlin.removeArgument
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtAnnotationEntry

class KtRemoveAttributeAnnotation : RemoveAttributeAnnotation {
    override fun invoke(psiElement: PsiElement, attrName: String) {
        // PSI edits need the write lock, so the removal and the cleanup run as a single write
        // action.
        ApplicationManager.getApplication().runWriteAction {
            // The non-strict lookup counts the element itself, so passing the annotation entry
            // directly works; with no annotation found, nothing changes.
            val annotationEntry = PsiTreeUtil.getNonStrictParentOfType(psiElement, KtAnnotationEntry::class.java)
            annotationEntry?.removeArgument(attrName)

            // Drop the empty parentheses once the last argument is gone
            val arguments = annotationEntry?.valueArguments
            if (annotationEntry != null && arguments != null && arguments.isEmpty()) {
                annotationEntry.valueArgumentList?.delete()
            }
        }
    }
}
