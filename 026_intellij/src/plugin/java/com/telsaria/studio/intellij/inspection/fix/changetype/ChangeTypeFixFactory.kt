package com.telsaria.studio.intellij.inspection.fix.changetype

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiClassType
import org.jetbrains.uast.UField

/**
 * Factory for change field type fixes
 */
interface ChangeTypeFixFactory : CubaLanguageService {

    /**
     * Looked up through LanguageServiceManager on every call; nothing is cached in this
     * companion.
     */
    companion object : CubaLanguageService.Provider<ChangeTypeFixFactory>(ChangeTypeFixFactory::class.java)

    /**
     * Creates new quick fix with [typeText]
     */
    fun createFix(type: PsiClassType, uField: UField, typeText: String): LocalQuickFix
}
