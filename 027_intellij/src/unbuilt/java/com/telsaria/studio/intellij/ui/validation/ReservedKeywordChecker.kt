/*
 * Per-language check for reserved words, with Java and Kotlin implementations reached through the
 * language service manager.
 */
package com.telsaria.studio.intellij.ui.validation

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.intellij.psi.PsiElement

interface ReservedKeywordChecker : CubaLanguageService {
    companion object {
        /**
         * Asks LanguageServiceManager for the ReservedKeywordChecker tied to the element, and the
         * result may be null.
         */
        fun getInstance(psiElement: PsiElement?): ReservedKeywordChecker? {
            return LanguageServiceManager.getService(psiElement!!, ReservedKeywordChecker::class.java)
        }
    }

    fun isReservedKeyword(word: String): Boolean
}
