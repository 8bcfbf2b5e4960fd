/*
 * Binds one service interface class to LanguageServiceManager lookups, by project and language or
 * by PSI element. A null result means no service of that exact interface exists for the language,
 * and isSupported tests exactly that.
 */
package com.telsaria.studio.backend.multilanguage

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

open class CubaLanguageServiceProvider<T : CubaLanguageService>(val clazz: Class<T>) {

    fun getInstance(project: Project, language: Language): T? {
        return LanguageServiceManager.getInstance(project).getService(language, clazz)
    }

    fun getInstance(psiElement: PsiElement): T? {
        return LanguageServiceManager.getService(psiElement, clazz)
    }

    fun isSupported(psiElement: PsiElement): Boolean {
        return getInstance(psiElement) != null
    }
}
