/*
 * Per-language factory for the safe-delete usages of entities and their attributes. The companion
 * object is a CubaLanguageService.Provider bound to this interface's class, through which
 * implementations such as the Java and Kotlin factories are reached.
 */
package com.telsaria.studio.intellij.safedelete.entity

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiElement
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo

interface RoleUsageFactory : CubaLanguageService {

    companion object : CubaLanguageService.Provider<RoleUsageFactory>(RoleUsageFactory::class.java)

    /**
     * Usage for a reference to an entity attribute; the returned usage decides how the reference
     * is removed.
     */
    fun createAttributeUsage(element: PsiElement, referencedField: PsiElement): SafeDeleteReferenceSimpleDeleteUsageInfo

    /**
     * Usage for a reference to an entity class.
     */
    fun createEntityUsage(element: PsiElement, referencedClass: PsiElement): SafeDeleteReferenceSimpleDeleteUsageInfo
}
