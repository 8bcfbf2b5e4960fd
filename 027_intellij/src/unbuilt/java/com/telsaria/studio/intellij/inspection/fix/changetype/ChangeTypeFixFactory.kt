/*
 * Language-specific service that builds the quick fix changing a field to a given class type. The
 * companion object is a CubaLanguageService.Provider bound to this interface's class, which is how
 * callers reach an implementation.
 */
package com.telsaria.studio.intellij.inspection.fix.changetype

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiClassType
import org.jetbrains.uast.UField

interface ChangeTypeFixFactory : CubaLanguageService {
    fun createFix(type: PsiClassType, uField: UField, typeText: String): LocalQuickFix

    companion object : CubaLanguageService.Provider<ChangeTypeFixFactory>(ChangeTypeFixFactory::class.java)
}
