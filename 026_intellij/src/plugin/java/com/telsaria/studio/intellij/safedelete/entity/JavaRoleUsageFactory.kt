/*
 * Builds Java safe-delete usages for entities. Attribute references become
 * EntityAttributeRoleUsage, which trims the enclosing annotation. Entity references get an
 * anonymous usage that deletes the whole enclosing annotation.
 */
package com.telsaria.studio.intellij.safedelete.entity

import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo

class JavaRoleUsageFactory : RoleUsageFactory {
    /**
     * The usage is created as a safe-delete usage over the reference, with the attribute as its
     * target.
     */
    override fun createAttributeUsage(element: PsiElement, referencedField: PsiElement): SafeDeleteReferenceSimpleDeleteUsageInfo {
        return EntityAttributeRoleUsage(element, referencedField)
    }

    override fun createEntityUsage(element: PsiElement, referencedClass: PsiElement): SafeDeleteReferenceSimpleDeleteUsageInfo {
        return object : SafeDeleteReferenceSimpleDeleteUsageInfo(element, referencedClass, true) {
            override fun deleteElement() {
                val element = element
                if (element != null) {
                    // Strict lookup skips the element itself; when no PsiAnnotation encloses the
                    // reference, nothing is deleted.
                    val resolvedAnnotation = PsiTreeUtil.getParentOfType(element, PsiAnnotation::class.java, true)
                    resolvedAnnotation?.delete()
                }
            }
        }
    }

}
