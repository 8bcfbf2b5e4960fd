/*
 * Declares a per-language service that turns a flagged statement into a logger call, found through
 * the companion provider.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiElement

interface TransformToLogLanguageService : CubaLanguageService {

    companion object : CubaLanguageService.Provider<TransformToLogLanguageService>(TransformToLogLanguageService::class.java)

    fun invoke(psiElement: PsiElement, loggerFieldName: String, isOut: Boolean)
}
