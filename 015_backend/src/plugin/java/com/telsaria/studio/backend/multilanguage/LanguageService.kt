/*
 * Extension functions that look up a language-specific CubaLanguageService through the project's
 * LanguageServiceManager, using the reified type argument as the service class. They differ only
 * in where the language comes from: an explicit argument, a SourceLanguage, the receiver Language,
 * or a PsiElement.
 */
package com.telsaria.studio.backend.multilanguage

import com.telsaria.studio.backend.model.SourceLanguage
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/**
 * This is the nullable form: it returns whatever getService yields and never throws.
 */
inline fun <reified T : CubaLanguageService> Project.languageService(language: Language): T? =
        LanguageServiceManager.getInstance(this).getService(language, T::class.java)

/**
 * The lookup is the same as languageService, but a null result becomes
 * LanguageServiceNotFoundException, so callers always get a non-null T.
 */
inline fun <reified T : CubaLanguageService> Project.languageServiceNN(language: Language): T =
        LanguageServiceManager.getInstance(this).getService(language, T::class.java)
                ?: throw LanguageServiceNotFoundException()

inline fun <reified T : CubaLanguageService> SourceLanguage.getService(project: Project): T =
        LanguageServiceManager.getInstance(project).getService(language, T::class.java)
                ?: throw LanguageServiceNotFoundException()

inline fun <reified T : CubaLanguageService> com.intellij.lang.Language.getService(project: Project): T =
        LanguageServiceManager.getInstance(project).getService(this, T::class.java)
                ?: throw LanguageServiceNotFoundException()

inline fun <reified T : CubaLanguageService> PsiElement.getLanguageService(project: Project): T =
        LanguageServiceManager.getInstance(project).getService(this.language, T::class.java)
                ?: throw LanguageServiceNotFoundException()
