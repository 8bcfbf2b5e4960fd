/*
 * Declares a language service that answers whether a word is reserved, found per PSI element
 * through LanguageServiceManager.
 */
package com.telsaria.studio.intellij.ui.validation

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.intellij.psi.PsiElement

interface ReservedKeywordChecker : CubaLanguageService {

    fun isReservedKeyword(word: String): Boolean

    companion object {
        /**
         * A null psiElement fails with NullPointerException at the !! before any lookup.
         */
        fun getInstance(
            psiElement: PsiElement?
        ): ReservedKeywordChecker? = LanguageServiceManager.getService(
            psiElement!!,
            ReservedKeywordChecker::class.java
        )
    }
}
