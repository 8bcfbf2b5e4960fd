/*
 * Declares a language service that builds smart pointers to classes. The companion looks up the
 * factory for a class and falls back to the platform's own pointer when no factory is found.
 */
package com.telsaria.studio.backend

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiClass
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

interface CubaSmartPointerFactory : CubaLanguageService {
    fun createPointer(psiClass: PsiClass): SmartPsiElementPointer<PsiClass>

    companion object :
        CubaLanguageService.Provider<CubaSmartPointerFactory>(CubaSmartPointerFactory::class.java) {
        fun createPointer(psiClass: PsiClass): SmartPsiElementPointer<PsiClass> {
            val factory = getInstance(psiClass)
            return factory?.createPointer(psiClass) ?: SmartPointerManager.createPointer(psiClass)
        }
    }
}
