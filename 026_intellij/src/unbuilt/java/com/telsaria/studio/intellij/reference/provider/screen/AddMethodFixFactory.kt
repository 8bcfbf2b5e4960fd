/*
 * Declares the contract for creating an add-method quick fix, implemented here for Java and Kotlin
 * target classes.
 */
package com.telsaria.studio.intellij.reference.provider.screen

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType

interface AddMethodFixFactory : CubaLanguageService {

    companion object
    /**
     * Name and type of one parameter of the generated method.
     */
    data class Parameter(val name: String, val type: PsiType)
    fun createFix(targetClass: PsiClass, methodName: String, returnType: PsiType, vararg parameters: Parameter): LocalQuickFix
}
