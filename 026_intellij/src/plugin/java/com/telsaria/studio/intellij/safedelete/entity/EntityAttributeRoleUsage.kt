/*
 * Removes a Java reference to an entity attribute from an annotation during safe delete. If the
 * reference's parent is a name-value pair, the whole pair goes; if it sits in an array
 * initializer, only that entry goes, or the array's parent when it is the only entry. The
 * enclosing annotation is then looked up again through a smart pointer and deleted when it has at
 * most one attribute left.
 */
package com.telsaria.studio.intellij.safedelete.entity

import com.telsaria.studio.backend.util.toSmartPointer
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiArrayInitializerMemberValue
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameValuePair
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo

internal class EntityAttributeRoleUsage(
        element: PsiElement,
        referencedField: PsiElement
) : SafeDeleteReferenceSimpleDeleteUsageInfo(element, referencedField, true) {

    override fun deleteElement() {
        val element = element ?: return

        // Strict lookup starts at the element's parent, so the element itself is never taken as
        // the annotation.
        val resolvedAnnotation = PsiTreeUtil.getParentOfType(element, PsiAnnotation::class.java, true)
        val annotationRef = resolvedAnnotation?.toSmartPointer() //will we automatically delete annotation

        when (element.parent) {
            is PsiNameValuePair -> element.parent.delete()
            is PsiArrayInitializerMemberValue -> {
                //special case for groups
                val value = element.parent as PsiArrayInitializerMemberValue
                // With a single entry, deleting the entry would leave an empty initializer, so the
                // array's parent is removed instead.
                if (value.initializers.size == 1) {
                    value.parent.delete()
                } else {
                    element.delete()
                }
            }
        }

        //maybe we have no more attributes in annotation, and we should delete annotation
        val annotation = annotationRef?.element
        // The check is size <= 1, so an annotation that keeps exactly one other attribute is
        // deleted too.
        if (annotation is PsiAnnotation && annotation.parameterList.attributes.size <= 1) {
            annotation.delete()
        }
    }
}
