package com.telsaria.studio.intellij.inspection.fix.changetype

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiClassType
import org.jetbrains.uast.UField

/**
 * Factory for change field type fixes
 */
interface ChangeTypeFixFactory : CubaLanguageService {

    companion object {

        /**
         * Looked up through CubaLanguageService on every read; nothing is cached in this
         * companion.
         */
        val instance: ChangeTypeFixFactory
            get() {
                return getInstance(ChangeTypeFixFactory::class)
            }
    }

    /**
     * Creates new quick fix with [typeText]
     */
    fun createFix(type: PsiClassType, uField: UField, typeText: String): LocalQuickFix
}
