/*
 * Generates a CUBA middleware integration test class within one undoable write command. The class
 * is created first and gets a documentation-link comment at its top. A test container field, one
 * field per bean, a set-up method that fetches each bean, and a test method are then appended to
 * it. The framework's CUBA extension supplies the text for the container, bean and set-up members,
 * and each inserted member has its references shortened. Instances are looked up per language
 * through LanguageServiceManager.
 */
package com.telsaria.studio.intellij.test.integrationTest.middleware.generator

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

open class MiddlewareIntegrationTestGenerator(
        project: Project
) : TestGenerator<MiddlewareIntegrationTestGenerator.Params>(project), CubaLanguageService {

    override fun generate(params: Params): PsiClass {
        // All steps share one write command with global undo, so every PSI edit runs under write
        // access and a single undo removes the whole generated class.
        return WriteCommandAction.writeCommandAction(project)
                .withName("Generate CUBA integration test")
                .withGlobalUndo()
                .compute<PsiClass, RuntimeException> {
                    val testFramework = params.testFramework
                    val pc = createTestClass(testFramework, params)
                    setTopComment(createDocumentationComment(testFramework), pc)

                    // Each member is appended with add, so this call order fixes the member order
                    // in the class. The bean fields added next are the ones the set-up method
                    // assigns.
                    addTestContainer(testFramework, params, pc)
                    addBeansFields(params, pc)
                    addSetUpMethod(testFramework, params, pc)

                    addTestMethod(testFramework, params, pc)

                    return@compute pc
                }
    }

    private fun addTestContainer(testFramework: TestFramework, params: Params, testClass: PsiElement) {
        // The framework's CUBA extension names the template. NAME, TYPE and INITIALIZER are filled
        // from params, and the initializer expression is built by PsiHelper from
        // testContainerImplementation.
        val s = runCubaTemplate(testFramework.getCubaExtension(project).testContainerTemplateName) {
            put("NAME", params.testContainerName)
            put("TYPE", params.testContainerType)
            put("INITIALIZER", PsiHelper.createInitializer(project, params.testContainerImplementation))
        }
        // The field text is parsed with the class's context. add returns the element actually
        // inserted, so that returned element is the one whose references get shortened.
        val field = psiElementFactory.createFieldFromText(s, testClass.context)
        val f = testClass.add(field)
        f.shortenReferences(project)
    }

    private fun createDocumentationComment(testFramework: TestFramework): String {
        // The link depends on the framework's supported name, so each framework gets its own
        // documentation page.
        return "// See " + testsDocumentation.getMiddlewareDocumentationLink(testFramework.supportedFrameworkName)
    }

    private fun addSetUpMethod(testFramework: TestFramework, params: Params, testClass: PsiElement) {
        // Names are fully qualified so they resolve without imports. Bean("dm", "a.b.DataManager")
        // gives "dm = com.telsaria.cuba.core.global.AppBeans.get(a.b.DataManager.class);". With no
        // beans the body is an empty string.
        val cmds = params.beans.map { "${it.name} = com.telsaria.cuba.core.global.AppBeans.get(${it.classFqn}.class);" }
                .joinToString("\n")

        val s = testFramework.getCubaExtension(project).createSetUpMethod(cmds)
        val method = psiElementFactory.createMethodFromText(s, testClass.context)
        val m = testClass.add(method)
        m.shortenReferences(project)
    }

    private fun addBeansFields(params: Params, clazz: PsiClass) {
        // One declaration is created per bean, in list order. An empty bean list adds no fields.
        val fields = params.beans.map {
            params.testFramework.getCubaExtension(project)
                    .createBeanDeclaration(it.name, it.classFqn, clazz.context)
        }
        fields.forEach {
            val f = clazz.add(it)
            f.shortenReferences(project)
        }
    }

    /**
     * sourceLanguage, the container name and type, and beans belong only to this generator. The
     * other properties override TestGenerator.Params.
     */
    class Params(
            val sourceLanguage: SourceLanguage,

            override val className: String,
            override val targetModule: Module,
            override val targetPackage: String,
            override val targetDir: PsiDirectory,

            override val testMethodName: String?,

            override val testFramework: TestFramework,

            val testContainerName: String,
            val testContainerType: String,

            override val testContainerImplementation: PsiClass,

            val beans: List<Bean>
    ) : TestGenerator.Params() {

        /**
         * name serves both as the field name and as the assignment target in set-up. classFqn is
         * used verbatim in ".class" expressions.
         */
        data class Bean(
                val name: String,
                val classFqn: String
        )
    }

    companion object {
        /**
         * The lookup is keyed by the given language and this class.
         */
        fun getInstance(project: Project, language: Language) =
                LanguageServiceManager.getInstance(project).getService(language, MiddlewareIntegrationTestGenerator::class.java)
    }
}
