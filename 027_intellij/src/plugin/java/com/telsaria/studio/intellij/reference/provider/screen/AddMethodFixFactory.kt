/*
 * Declares a language-specific service, reached through the companion provider, that builds a
 * quick fix adding a method to a class from its name, return type and named, typed parameters.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType

interface AddMethodFixFactory : CubaLanguageService {

    companion object : CubaLanguageService.Provider<AddMethodFixFactory>(AddMethodFixFactory::class.java)

    fun createFix(targetClass: PsiClass, methodName: String, returnType: PsiType, vararg parameters: Parameter): LocalQuickFix

    data class Parameter(val name: String, val type: PsiType)
}
