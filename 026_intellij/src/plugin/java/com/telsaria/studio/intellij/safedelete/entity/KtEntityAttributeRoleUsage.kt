/*
 * Kotlin counterpart of the Java attribute usage, acting only on references inside a collection
 * literal. A sole or missing entry removes the whole value argument from the argument list;
 * otherwise only the entry is deleted. A reference with any other parent makes the method return,
 * without removing it or touching the annotation. Afterwards the annotation call is found again
 * through a smart pointer and passed to deleteAnnotation when it has at most one argument left.
 */
package com.telsaria.studio.intellij.safedelete.entity

import com.telsaria.studio.backend.kotlin.deleteAnnotation
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtCollectionLiteralExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.KtValueArgumentList

internal class KtEntityAttributeRoleUsage constructor(
        element: PsiElement,
        referencedField: PsiElement
) : SafeDeleteReferenceSimpleDeleteUsageInfo(element, referencedField, true) {

    override fun deleteElement() {
        // Elements that are not Kotlin PSI are ignored, so nothing is deleted for them.
        val element = element as? KtElement ?: return

        // The nearest enclosing call element is treated as the annotation; strict lookup skips the
        // element itself.
        val resolvedAnnotation = PsiTreeUtil.getParentOfType(element, KtCallElement::class.java, true)
        val annotationRef = resolvedAnnotation?.let { SmartPointerManager.createPointer(it) } //will we automatically delete annotation

        when (element.parent) {
            is KtCollectionLiteralExpression -> {
                //special case for groups
                val value = element.parent as KtCollectionLiteralExpression

                // Here the check is <= 1, unlike the Java == 1. For `roles = [R]`, one inner
                // expression means the whole `roles = [R]` argument is removed.
                if (value.getInnerExpressions().size <= 1) {
                    // The casts require the literal's parent to be a KtValueArgument inside a
                    // KtValueArgumentList; any other nesting throws ClassCastException.
                    val args = value.parent.parent as KtValueArgumentList
                    args.removeArgument((value.parent as KtValueArgument))
                } else {
                    element.delete()
                }
            }
            else -> return
        }

        //maybe we have no more attributes in annotation, and we should delete annotation
        val annotation = annotationRef?.element
        // A call with no argument list counts as 0 arguments, so its annotation is deleted as
        // well.
        if (annotation != null && (annotation.valueArgumentList?.arguments?.size ?: 0) <= 1) {
            annotation.deleteAnnotation()
        }
    }
}
