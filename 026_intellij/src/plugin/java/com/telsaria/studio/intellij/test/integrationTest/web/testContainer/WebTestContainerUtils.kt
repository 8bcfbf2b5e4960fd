/*
 * Generates a web test container class in a module's test sources. It builds generator parameters
 * from project settings, finds or creates the test directory for the package, and runs any pending
 * dumb-mode tasks. It then runs the generator for the project's preferred language inside an
 * undoable write command. It returns null when the web app properties classpath is unknown, when
 * the directory cannot be obtained, or when no generator is registered for that language.
 */
package com.telsaria.studio.intellij.test.integrationTest.web.testContainer

import com.telsaria.studio.intellij.test.integrationTest.web.testContainer.generator.WebTestContainerGenerator
import com.telsaria.studio.intellij.test.util.defaultTestContainerPackage
import com.telsaria.studio.intellij.test.util.defaultTestContainerPrefix
import com.telsaria.studio.intellij.test.util.extension.getOrCreateTestDir
import com.telsaria.studio.intellij.test.util.extension.preferredLanguage
import com.telsaria.studio.intellij.util.webAppPropertiesClasspath
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

object WebTestContainerUtils {
    private val log = Logger.getInstance(WebTestContainerUtils::class.java)

    fun createWebTestContainer(targetModule: Module): PsiElement? {
        val project = targetModule.getComponent(Project::class.java)

        val params = createTestContainerGeneratorParams(project) ?: return null
        val directory = targetModule.getOrCreateTestDir(params.packageName) ?: return null
        log.debug("Test roots dir obtained")

        // Runs tasks that were just queued for dumb mode now, so the generator below works against
        // current indices.
        DumbService.getInstance(project).completeJustSubmittedTasks()

        log.debug("Generate Web Test Container...")
        // With global undo, the whole generation can be undone as one step; the result is the
        // created element, or null when forLanguage finds no generator.
        val element = WriteCommandAction.writeCommandAction(project)
                .withName("Generate Web Test Container")
                .withGlobalUndo()
                .compute<PsiElement?, Throwable> {
                    val generator = WebTestContainerGenerator.forLanguage(project, project.preferredLanguage)
                    generator?.generate(directory, params.containerClassName, params)
                }

        log.debug("Web Test Container generated")

        return element
    }

    private fun createTestContainerGeneratorParams(project: Project): WebTestContainerGenerator.Params? {
        // For example, a prefix of "App" gives the class name "AppWebTestContainer".
        val containerClassName = project.defaultTestContainerPrefix + "WebTestContainer"
        val packageName = project.defaultTestContainerPackage
        // Without a known web app properties classpath the template cannot be filled, so
        // generation stops with null.
        val webAppPropertiesClasspath = project.webAppPropertiesClasspath ?: return null
        val commonName = "Common"

        return WebTestContainerGenerator.Params(containerClassName, commonName, packageName, webAppPropertiesClasspath)
    }
}
