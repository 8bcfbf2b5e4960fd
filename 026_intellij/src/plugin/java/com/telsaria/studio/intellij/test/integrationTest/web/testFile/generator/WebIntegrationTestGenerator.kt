/*
 * Builds a web integration test class inside one write command with global undo. It creates the
 * class, puts a documentation link comment at its top, adds a test environment field rendered from
 * the framework's template, and then adds the test method. Generators are looked up per language
 * through the language service manager, so a subclass such as the Kotlin generator can replace
 * this behaviour for its language.
 */
package com.telsaria.studio.intellij.test.integrationTest.web.testFile.generator

import com.telsaria.studio.backend.model.SourceLanguage
import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.telsaria.studio.intellij.test.integrationTest.common.TestGenerator
import com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension.getCubaExtension
import com.telsaria.studio.intellij.test.integrationTest.testFrameworkExtension.supportedFrameworkName
import com.telsaria.studio.intellij.test.util.extension.shortenReferences
import com.telsaria.studio.intellij.test.util.psiHelper.PsiHelper
import com.intellij.lang.Language
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.testIntegration.TestFramework

open class WebIntegrationTestGenerator(project: Project) : TestGenerator<WebIntegrationTestGenerator.Params>(project), CubaLanguageService {
    /**
     * Besides the shared test parameters, it carries the source language used to pick the
     * generator, plus the login and field name that are substituted into the environment template.
     */
    class Params(
        val sourceLanguage: SourceLanguage,
        override val className: String,
        override val targetModule: Module,
        override val targetPackage: String,
        override val targetDir: PsiDirectory,
        override val testMethodName: String?,
        override val testFramework: TestFramework,
        val userLogin: String,
        val testEnvironmentName: String,
        override val testContainerImplementation: PsiClass
    ) : TestGenerator.Params()

    override fun generate(params: Params): PsiClass {
        /**
         * compute declares RuntimeException, so no checked exception escapes, and the whole
         * generation is a single undo step.
         */
        return WriteCommandAction.writeCommandAction(project).withName("Generate CUBA integration test").withGlobalUndo().compute<PsiClass, RuntimeException> {
            val framework = params.testFramework
            val pc = createTestClass(framework, params)

            setTopComment(createDocumentationComment(framework), pc)

            addTestEnvironment(framework, params, pc)
            addTestMethod(framework, params, pc)

            return@compute pc
        }
    }

    private fun createDocumentationComment(testFramework: TestFramework): String {
        return "// See " + testsDocumentation.getWebDocumentationLink(testFramework.supportedFrameworkName)
    }

    private fun addTestEnvironment(testFramework: TestFramework, params: Params, testClass: PsiElement) {
        val text = testFramework.getCubaExtension(project)
            .testUiEnvironmentTemplateName
            .runCubaTemplate {
                setProperty("NAME", params.testEnvironmentName)
                setProperty("USER", params.userLogin)
                setProperty("TEST_CONTAINER", PsiHelper.createInitializer(project, params.testContainerImplementation))
            }
        // The template text is parsed as a field declaration, with the class's context element
        // used for resolution.
        val generatedField = psiElementFactory.createFieldFromText(text, testClass.context)

        // add inserts a copy and returns it, so references are shortened on the inserted field
        // rather than on generatedField.
        testClass
            .add(generatedField)
            .shortenReferences(project)
    }

    companion object {
        /**
         * Returns null when no generator service is registered for the language.
         */
        fun getInstance(project: Project, language: Language): WebIntegrationTestGenerator? {
            return LanguageServiceManager.getInstance(project).getService(language, WebIntegrationTestGenerator::class.java)
        }
    }
}
