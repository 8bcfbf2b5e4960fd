/*
 * Kotlin shortcuts over LanguageServiceManager that take the service interface as a reified type
 * argument. languageService returns null when nothing matches, while languageServiceNN and the
 * three extensions built on it throw LanguageServiceNotFoundException instead.
 */
package com.telsaria.studio.backend.multilanguage

import com.telsaria.studio.backend.model.SourceLanguage
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

inline fun <reified T : CubaLanguageService> Project.languageService(language: Language): T? {
    return LanguageServiceManager.getInstance(this).getService(language, T::class.java)
}

inline fun <reified T : CubaLanguageService> Project.languageServiceNN(language: Language): T {
    return LanguageServiceManager.getInstance(this).getService(language, T::class.java) ?: throw LanguageServiceNotFoundException()
}

inline fun <reified T : CubaLanguageService> SourceLanguage.getService(project: Project): T {
    return project.languageServiceNN(this.language)
}

inline fun <reified T : CubaLanguageService> Language.getService(project: Project): T {
    return project.languageServiceNN(this)
}

/**
 * Uses the element's own language and no read action, unlike
 * LanguageServiceManager.getService(PsiElement), which maps class PSI to Java and otherwise takes
 * the navigation element's language.
 */
inline fun <reified T : CubaLanguageService> PsiElement.getLanguageService(project: Project): T {
    return project.languageServiceNN(this.language)
}
