/*
 * Defines the "Integration Test (Middleware)" create-test action for the core module. It is
 * enabled only in the tests section of a core module. askGenerationParams shows a dialog and packs
 * its answers, the computed test directory and fixed container settings into Params. generateTest
 * then hands these Params to a language-specific MiddlewareIntegrationTestGenerator. The remaining
 * overrides give the base action the container superclass, the preferred package and a way to
 * create a middleware test container.
 */
package com.telsaria.studio.intellij.test.integrationTest.middleware.action

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.test.integrationTest.common.CreateIntegrationTestDialog
import com.telsaria.studio.intellij.test.integrationTest.common.CreateTestAction
import com.telsaria.studio.intellij.test.integrationTest.common.documentation.CubaTestsDocumentation
import com.telsaria.studio.intellij.test.integrationTest.middleware.generator.MiddlewareIntegrationTestGenerator
import com.telsaria.studio.intellij.test.integrationTest.middleware.generator.MiddlewareIntegrationTestGenerator.Params
import com.telsaria.studio.intellij.test.integrationTest.middleware.generator.MiddlewareIntegrationTestGenerator.Params.Bean
import com.telsaria.studio.intellij.test.integrationTest.middleware.testContainer.MiddlewareTestContainerUtils
import com.telsaria.studio.intellij.test.util.CubaTestUtils
import com.telsaria.studio.intellij.test.util.extension.module
import com.telsaria.studio.intellij.test.util.forked.IntellijTestUtils
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPackage
import com.intellij.testIntegration.TestFramework

class CreateMiddlewareTestAction :
        CreateTestAction<Params>("Integration Test (Middleware)") {

    companion object {

        /**
         * Beans passed to every Params built here: a single bean named dataManager of the
         * DataManager type.
         */
        val defaultBeansList = listOf(
            Bean(
                "dataManager",
                "com.telsaria.cuba.core.global.DataManager"
            )
        )
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // BGT tells the platform to run this action's update on a background thread, so the
        // enablement checks below must not need the UI thread.
        return ActionUpdateThread.BGT
    }

    override fun isEnabledInCubaTree(e: AnActionEvent, project: Project): Boolean {
        return isInTestsSection(e) && isInCoreModule(e, project)
    }

    override fun getCubaModule() = CubaModule.CORE

    override fun askGenerationParams(project: Project, targetPackage: PsiPackage,
                                     targetModule: Module,
                                     testFrameworks: Array<TestFramework>,
                                     testContainers: Array<PsiClass>): Params? {
        val dialog = CreateIntegrationTestDialog("Create Middleware Integration Test",
            project, targetPackage, testFrameworks, testContainers,
            CubaTestsDocumentation.getInstance(project).getMiddlewareDocumentationLink(null))
        val dialogOk = dialog.showAndGet()
        // A cancelled dialog returns null before any test directory is computed.
        if (!dialogOk) return null

        // If no test directory can be computed for the chosen package, null is returned just as on
        // cancel.
        val targetModulePackageDir =
            IntellijTestUtils.computeTestDirectory(project, targetModule, dialog.targetPackageName)
                ?: return null

        // The container is declared as a field named "container" of type TestContainer, and its
        // implementation is the class picked in the dialog. The !! assumes the dialog always has
        // one after being confirmed and throws otherwise.
        return Params(dialog.language, dialog.className, targetModule, dialog.targetPackageName,
            targetModulePackageDir, dialog.testMethodName, dialog.testFramework,
            "container", "com.telsaria.cuba.testsupport.TestContainer",
            dialog.testContainerImplClass!!, defaultBeansList)
    }

    override fun generateTest(project: Project, params: Params): PsiClass? {
        // If getInstance returns null for the chosen language, generateTest returns null instead
        // of generating.
        val generator = MiddlewareIntegrationTestGenerator.getInstance(project, params.sourceLanguage.language)
        return generator?.generate(params)
    }

    override val testContainerSuperclassFqName: String = CubaTestUtils.MIDDLEWARE_TEST_CONTAINER_CLASS

    override fun getPreferredTargetPackageName(dir: PsiDirectory): String {
        return CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(dir, CubaDefaultPackagesUtil.PackageType.CORE_INTEGRATION_TEST)
    }

    override fun createTestContainer(targetModule: Module): PsiElement? {
        return MiddlewareTestContainerUtils.createMiddlewareTestContainer(targetModule)
    }

    private fun isInCoreModule(e: AnActionEvent, project: Project): Boolean {
        val dir = getDir(project, e)
        return CubaModule.fromModule(dir.module) == CubaModule.CORE
    }
}
