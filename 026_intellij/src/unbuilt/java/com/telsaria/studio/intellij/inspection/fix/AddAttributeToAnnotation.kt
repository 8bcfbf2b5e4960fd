/*
 * Language-specific service that adds an attribute to an annotation element;
 * AddAttributeAnnotationFix obtains it through the companion Provider.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiElement

interface AddAttributeToAnnotation: CubaLanguageService {

    companion object : CubaLanguageService.Provider<AddAttributeToAnnotation>(AddAttributeToAnnotation::class.java)

    operator fun invoke(psiElement: PsiElement, attrName: String, attrValue: String)
}
