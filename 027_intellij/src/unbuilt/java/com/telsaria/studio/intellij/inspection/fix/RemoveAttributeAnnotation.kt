/*
 * Declares a callable service that removes a named attribute from an annotation. getInstance, from
 * the companion Provider, returns an implementation for an element, or null.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiElement

interface RemoveAttributeAnnotation : CubaLanguageService {
    operator fun invoke(psiElement: PsiElement, attrName: String)

    companion object : CubaLanguageService.Provider<RemoveAttributeAnnotation>(RemoveAttributeAnnotation::class.java)
}
