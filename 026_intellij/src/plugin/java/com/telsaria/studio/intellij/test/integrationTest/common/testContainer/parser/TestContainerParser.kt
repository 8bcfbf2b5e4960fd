package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.parser

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement

/**
 * Interface for classes to parse test container with necessary info
 */
interface TestContainerParser : CubaLanguageService {

    /**
     * Try to find the "appComponents" variable initializer expression in the class default constructor
     *
     * @param psiClass test container class
     * @return initializer expression for "appComponents" variable if its found, null otherwise
     */
    fun getAppComponentsFieldInitExpression(psiClass: PsiClass): PsiElement?

    companion object {
        // Java matches this against the resolved field name, Kotlin against the left-hand source
        // text, so both depend on this exact spelling.
        const val APP_COMPONENTS_VAR = "appComponents"
    }
}
