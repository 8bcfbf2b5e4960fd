package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.writer

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.psi.PsiElement

/**
 * PSI writer for 'appComponents' field/property
 */
interface TestContainerWriter : CubaLanguageService {

    /**
     * Updates test container appComponents field/property value according specified appComponents names list
     * @param origExpression expression which assigned to 'appComponents' entry
     * @param appComponents list of application components
     */
    fun updateAppComponentsValue(origExpression: PsiElement, appComponents: Iterable<String>)
}
