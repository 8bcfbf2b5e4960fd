/*
 * Creates a middleware test-container source file in a module's test directory. It builds the
 * template parameters from project settings, then resolves or creates the test directory for their
 * package. It waits for pending indexing work, then renders the file inside an undoable write
 * command. The renderer is the generator service registered for the project's preferred language.
 */
package com.telsaria.studio.intellij.test.integrationTest.middleware.testContainer

import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.telsaria.studio.backend.multilanguage.LanguageServiceNotFoundException
import com.telsaria.studio.intellij.test.integrationTest.middleware.testContainer.generator.MiddlewareTestContainerGenerator
import com.telsaria.studio.intellij.test.util.defaultTestContainerPackage
import com.telsaria.studio.intellij.test.util.defaultTestContainerPrefix
import com.telsaria.studio.intellij.test.util.extension.getOrCreateTestDir
import com.telsaria.studio.intellij.test.util.extension.preferredLanguage
import com.telsaria.studio.intellij.util.appPropertiesClasspath
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

object MiddlewareTestContainerUtils {

    fun createMiddlewareTestContainer(targetModule: Module): PsiElement? {
        val project = targetModule.getComponent(Project::class.java)
        // Parameters are built before any directory is touched, so a missing app-properties
        // classpath fails with a RuntimeException and leaves the module unchanged.
        val params = createTestContainerParams(project)
        // Returns null, with no file generated, when the test directory for the package cannot be
        // obtained.
        val targetDirectory = targetModule.getOrCreateTestDir(params.packageName) ?: return null
        // Finishes dumb-mode tasks that were just queued, such as those a newly created test
        // directory may trigger, before the write command starts.
        DumbService.getInstance(project).completeJustSubmittedTasks()
        return WriteCommandAction.writeCommandAction(project)
            .withName("Generate Middleware Test Container")
            .withGlobalUndo()
            .compute<PsiElement, Throwable> {
                // Any LanguageServiceNotFoundException thrown here escapes compute to the caller,
                // so nothing is generated.
                val langId = project.preferredLanguage
                val service = LanguageServiceManager.getInstance(project)
                    .getService(langId, MiddlewareTestContainerGenerator::class.java)
                    ?: throw LanguageServiceNotFoundException()

                service.generate(targetDirectory, params.containerClassName, params)
            }
    }

    /**
     * With a test-container prefix of "Demo", the class name becomes "DemoTestContainer" and the
     * common name is always "Common".
     */
    private fun createTestContainerParams(project: Project) : MiddlewareTestContainerGenerator.Params {
        return MiddlewareTestContainerGenerator.Params(
            containerClassName = project.defaultTestContainerPrefix + "TestContainer",
            commonName = "Common",
            packageName = project.defaultTestContainerPackage,
            appProperties = project.appPropertiesClasspath ?: throw RuntimeException("App properties not found")
        )
    }
}
