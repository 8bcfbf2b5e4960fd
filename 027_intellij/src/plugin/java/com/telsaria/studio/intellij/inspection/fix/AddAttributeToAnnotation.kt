/*
 * Declares a per-language service that adds an attribute with a given name and value to the
 * annotation at a PSI element.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiElement

interface AddAttributeToAnnotation : CubaLanguageService {
    companion object : CubaLanguageService.Provider<AddAttributeToAnnotation>(AddAttributeToAnnotation::class.java)

    operator fun invoke(psiElement: PsiElement, attrName: String,attrValue: String)
}
