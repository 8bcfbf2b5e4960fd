/*
 * Offers the Integration Test (Web) creation action, enabled only inside the tests section of a
 * web module. When it runs, askGenerationParams shows a dialog and turns the answers into
 * WebIntegrationTestGenerator.Params, and generateTest passes them to the generator registered for
 * the chosen language. The remaining overrides tell the shared CreateTestAction base which module
 * kind, container superclass, default package and container factory apply to web tests.
 */
package com.telsaria.studio.intellij.test.integrationTest.web.testFile.action

import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.test.integrationTest.common.CreateIntegrationTestDialog
import com.telsaria.studio.intellij.test.integrationTest.common.CreateTestAction
import com.telsaria.studio.intellij.test.integrationTest.common.documentation.CubaTestsDocumentation
import com.telsaria.studio.intellij.test.integrationTest.web.testContainer.WebTestContainerUtils
import com.telsaria.studio.intellij.test.integrationTest.web.testFile.generator.WebIntegrationTestGenerator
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

class CreateWebTestAction : CreateTestAction<WebIntegrationTestGenerator.Params>("Integration Test (Web)") {
    /**
     * Nothing is generated and null is returned when no generator service is registered for the
     * chosen source language.
     */
    override fun generateTest(project: Project, params: WebIntegrationTestGenerator.Params): PsiClass? {
        return WebIntegrationTestGenerator.getInstance(project, params.sourceLanguage.language)
            ?.generate(params)
    }

    /**
     * Because of the &&, the module lookup runs only when the event is inside the tests section.
     */
    override fun isEnabledInCubaTree(e: AnActionEvent, project: Project): Boolean {
        return isInTestsSection(e) && isInWebModule(e, project)
    }

    private fun isInWebModule(e: AnActionEvent, project: Project): Boolean {
        val module = getDir(project, e).module
        // Any module kind other than WEB disables the action.
        return CubaModule.fromModule(module) == CubaModule.WEB
    }

    override fun askGenerationParams(
        project: Project,
        targetPackage: PsiPackage,
        targetModule: Module,
        testFrameworks: Array<TestFramework>,
        testContainers: Array<PsiClass>
    ): WebIntegrationTestGenerator.Params? {
        val dialog = CreateIntegrationTestDialog(
            "Create Web Integration Test",
            project,
            targetPackage,
            testFrameworks,
            testContainers,
            CubaTestsDocumentation.getInstance(project).getWebDocumentationLink(null)
        )
        // Cancelling the dialog returns null, which ends the action without generating a test.
        if (!dialog.showAndGet()) return null

        // Also returns null when no test directory can be computed for the chosen package.
        val targetDirectory = IntellijTestUtils.computeTestDirectory(project, targetModule, dialog.targetPackageName) ?: return null
        // The login carries its own quote characters because it is substituted as USER into the
        // environment template text. The environment field name is fixed to environment. The !!
        // throws if the dialog returned without a container class.
        return WebIntegrationTestGenerator.Params(
            sourceLanguage = dialog.language,
            className = dialog.className,
            targetModule = targetModule,
            targetPackage = dialog.targetPackageName,
            targetDir = targetDirectory,
            testMethodName = dialog.testMethodName,
            testFramework = dialog.testFramework,
            userLogin = "\"admin\"",
            testEnvironmentName = "environment",
            testContainerImplementation = dialog.testContainerImplClass!!
        )
    }

    override fun getCubaModule(): CubaModule = CubaModule.WEB

    private val webTestContainerSuperclassFqName = CubaTestUtils.WEB_TEST_CONTAINER_CLASS

    override val testContainerSuperclassFqName: String get() {
        return webTestContainerSuperclassFqName
    }

    override fun getPreferredTargetPackageName(dir: PsiDirectory): String {
        return CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(dir, CubaDefaultPackagesUtil.PackageType.WEB_INTEGRATION_TEST)
    }

    /**
     * Delegates creation of a new web test container for the module. A null result means none was
     * created.
     */
    override fun createTestContainer(targetModule: Module): PsiElement? {
        return WebTestContainerUtils.createWebTestContainer(targetModule)
    }

    /**
     * update, and with it isEnabledInCubaTree, runs on a background thread rather than the UI
     * thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

}
