/*
 * Language service through which a rename target becomes a fake element for a Named annotation.
 * tryCreateElement picks the implementation for the element's language.
 */
package com.telsaria.studio.intellij.refactoring

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.FakePsiElement

interface NamedAnnotationFakeElementFactory : CubaLanguageService {

    fun createElementIfPossible(psiElement: PsiElement): FakePsiElement?

    companion object {
        @JvmStatic
        fun tryCreateElement(psiElement: PsiElement): FakePsiElement? {
            // Null when no implementation is found or when it declines. Implementations receive
            // the navigation element, not the element itself.
            return LanguageServiceManager.getService(psiElement, NamedAnnotationFakeElementFactory::class.java)?.createElementIfPossible(psiElement.navigationElement)
        }
    }
}
