/*
 * Renders a test-container source file from an IDE file template into a given directory. Each
 * subclass fixes which template is used, one for Java and one for Kotlin. Params turns the
 * container settings into the property map the template is filled from.
 */
package com.telsaria.studio.intellij.test.integrationTest.middleware.testContainer.generator

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement

abstract class MiddlewareTestContainerGenerator(
    project: Project,
    private val fileTemplateName: String
): CubaLanguageService {

    /**
     * Looked up once per generator from the project given at construction.
     */
    private val fileTemplateManager: FileTemplateManager = FileTemplateManager.getInstance(project)

    /**
     * The template is fetched from the J2EE template group by this generator's name. It is filled
     * with the Params map and created in the directory under fileName, and the created element is
     * returned.
     */
    fun generate(directory: PsiDirectory, fileName: String, templateParams: Params): PsiElement {
        return FileTemplateUtil.createFromTemplate(
            fileTemplateManager.getJ2eeTemplate(fileTemplateName),
            fileName,
            templateParams.toMap(),
            directory,
            null
        )
    }

    class Java(project: Project) : MiddlewareTestContainerGenerator(
        project = project,
        fileTemplateName = "Middleware Test Container.java"
    )

    class Kt(project: Project) : MiddlewareTestContainerGenerator(
        project = project,
        fileTemplateName = "Kotlin Middleware Test Container.kt"
    )

    data class Params(
        val containerClassName: String,
        val commonName: String,
        val packageName: String,
        val appProperties: String,
    ) {
        /**
         * Each field goes under an upper-case key, e.g. a containerClassName of
         * "DemoTestContainer" becomes the NAME property.
         */
        fun toMap() : Map<String, Any> = mapOf(
            "NAME" to containerClassName,
            "COMMON_NAME" to commonName,
            "PACKAGE" to packageName,
            "APP_PROPERTIES" to appProperties
        )
    }
}
