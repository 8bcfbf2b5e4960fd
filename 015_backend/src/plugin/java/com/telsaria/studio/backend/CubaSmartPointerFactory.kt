/*
 * Creates smart pointers to PsiClass elements by asking the companion Provider for a
 * CubaSmartPointerFactory matching the class and delegating to it. When the lookup returns null,
 * it falls back to the platform SmartPointerManager, so callers get a pointer either way.
 */
package com.telsaria.studio.backend

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiClass
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

interface CubaSmartPointerFactory : CubaLanguageService {
    companion object : CubaLanguageService.Provider<CubaSmartPointerFactory>(CubaSmartPointerFactory::class.java) {
        fun createPointer(psiClass: PsiClass): SmartPsiElementPointer<PsiClass> {
            val pointerFactory = getInstance(psiClass)
            return if (pointerFactory != null) {
                pointerFactory.createPointer(psiClass)
            } else {
                // TODO: throw IllegalStateException or notify user
                SmartPointerManager.createPointer(psiClass)
            }
        }
    }

    /**
     * Implementations must return a pointer whose element resolves back to a PsiClass.
     */
    fun createPointer(psiClass: PsiClass): SmartPsiElementPointer<PsiClass>
}
