/*
 * Declares a per-language service that removes one named attribute from an annotation, found
 * through the companion provider.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiElement

interface RemoveAttributeAnnotation : CubaLanguageService {

    companion object : CubaLanguageService.Provider<RemoveAttributeAnnotation>(RemoveAttributeAnnotation::class.java)

    fun invoke(psiElement: PsiElement, attrName: String)
}
