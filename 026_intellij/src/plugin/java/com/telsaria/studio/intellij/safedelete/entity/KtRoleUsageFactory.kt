/*
 * Builds Kotlin safe-delete usages for entities. Attribute references become
 * KtEntityAttributeRoleUsage, which edits collection literals. Entity references get an anonymous
 * usage that removes the enclosing call element.
 */
package com.telsaria.studio.intellij.safedelete.entity

import com.telsaria.studio.backend.kotlin.deleteAnnotation
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo
import org.jetbrains.kotlin.psi.KtCallElement

class KtRoleUsageFactory : RoleUsageFactory {
    override fun createAttributeUsage(
            element: PsiElement,
            referencedField: PsiElement
    ): SafeDeleteReferenceSimpleDeleteUsageInfo {
        // The navigation element is passed rather than the element itself, because the created
        // usage acts only on KtElement and returns early on anything else.
        return KtEntityAttributeRoleUsage(element.navigationElement, referencedField)
    }

    override fun createEntityUsage(
            element: PsiElement,
            referencedClass: PsiElement
    ): SafeDeleteReferenceSimpleDeleteUsageInfo {
        return object : SafeDeleteReferenceSimpleDeleteUsageInfo(element, referencedClass, true) {
            override fun deleteElement() {
                val element = element
                if (element != null) {
                    val resolvedAnnotation = PsiTreeUtil.getParentOfType(element, KtCallElement::class.java, true)
                    // Strict lookup starts at the parent; with no enclosing call element nothing
                    // is removed.
                    resolvedAnnotation?.deleteAnnotation()
                }
            }
        }
    }

}
