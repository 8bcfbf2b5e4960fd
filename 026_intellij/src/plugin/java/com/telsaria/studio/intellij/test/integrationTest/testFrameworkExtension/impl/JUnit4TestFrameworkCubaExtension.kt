/*
 * Supplies the JUnit 4 variant of the test framework extension: names of the container and UI
 * environment templates, private instance fields for beans, and a setUp method annotated with
 * @org.junit.Before that wraps a given body.
 */
package com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension.impl

import com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension.TestFrameworkCubaExtension
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField

class JUnit4TestFrameworkCubaExtension(project: Project) : TestFrameworkCubaExtension(project) {
    override val testContainerTemplateName: String
        get() = "JUnit4 test container declaration.java"

    override val testUiEnvironmentTemplateName: String
        get() = "JUnit4 test ui environment declaration.java"

    override fun createBeanDeclaration(name: String, classFqn: String, context: PsiElement?): PsiField {
        // The field is non-static, which matches the non-static @Before method that JUnit 4 calls
        // on each test instance.
        return psiElementFactory.createFieldFromText("private $classFqn $name;", context)
    }

    override fun createSetUpMethod(body: String): String {
        return """
        @org.junit.Before
        public void setUp() throws Exception {
            $body
        }
    """.trimIndent()
    }
}
