/*
 * Base class for language-specific generators that create a web test container source file from an
 * IDE file template. Subclasses only name the template. generate looks the template up among the
 * J2EE templates, fills NAME, COMMON_NAME, PACKAGE and WEB_APP_PROPERTIES from Params, and creates
 * the file in the given directory. forLanguage returns the subclass registered for a language with
 * the language service manager.
 */
package com.telsaria.studio.intellij.test.integrationTest.web.testContainer.generator

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.telsaria.studio.intellij.test.util.extension.putPairs
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import java.util.Properties

abstract class WebTestContainerGenerator(project: Project) : CubaLanguageService {
    private val fileTemplateManager = FileTemplateManager.getInstance(project)

    fun generate(directory: PsiDirectory, fileName: String, templateParams: Params): PsiElement {
        val template = fileTemplateManager.getJ2eeTemplate(fileTemplateName)

        // Properties created with defaults fall back to the template manager's default properties
        // for any variable not set below, and the shared defaults stay unchanged.
        val properties = Properties(fileTemplateManager.defaultProperties)

        return FileTemplateUtil.createFromTemplate(template, fileName, properties.putPairs(
                "NAME" to templateParams.containerClassName,
                "COMMON_NAME" to templateParams.commonName,
                "PACKAGE" to templateParams.packageName,
                "WEB_APP_PROPERTIES" to templateParams.webAppProperties
        ), directory)
    }

    abstract val fileTemplateName: String

    data class Params(
            val containerClassName: String,
            val commonName: String,
            val packageName: String,
            val webAppProperties: String
    )

    companion object {
        /**
         * Returns null when no generator is registered for the language; casting to a nullable
         * type passes that null through instead of throwing.
         */
        fun forLanguage(project: Project, language: Language): WebTestContainerGenerator? {
            return LanguageServiceManager.getInstance(project)
                    .getService(language, WebTestContainerGenerator::class.java) as WebTestContainerGenerator?
        }
    }
}
