/*
 * Language-specific service that applies the change-method-to-open fix to a flagged element; its
 * companion Provider supplies the lookup.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiElement

interface ChangeMethodToOpen : CubaLanguageService {

    companion object : CubaLanguageService.Provider<ChangeMethodToOpen>(ChangeMethodToOpen::class.java)

    fun applyFix(problemElement: PsiElement)
}
