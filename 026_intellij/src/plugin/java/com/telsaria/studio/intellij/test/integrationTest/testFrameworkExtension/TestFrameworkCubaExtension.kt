/*
 * Base for per-framework helpers used in test generation. Subclasses supply template names and
 * build bean fields and set-up method text, and they share a PSI element factory.
 */
package com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiField

abstract class TestFrameworkCubaExtension(
    protected val project: Project
) {

    /**
     * Created at construction from the project passed in.
     */
    protected val psiElementFactory: PsiElementFactory = PsiElementFactory.getInstance(project)

    abstract val testContainerTemplateName: String

    abstract val testUiEnvironmentTemplateName: String

    abstract fun createBeanDeclaration(name: String, classFqn: String, context: PsiElement?): PsiField

    abstract fun createSetUpMethod(body: String): String


}
