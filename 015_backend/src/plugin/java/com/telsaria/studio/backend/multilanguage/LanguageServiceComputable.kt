/*
 * Wraps a language-service lookup for a PSI element as a Computable, returning the service for the
 * element's language cast to T.
 */
package com.telsaria.studio.backend.multilanguage

import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.compiled.ClsClassImpl
import com.intellij.psi.impl.source.PsiClassImpl

class LanguageServiceComputable<T>(
        private val psiElement: PsiElement,
        private val actionClass: Class<*>
) : Computable<T> {
    override fun compute(): T {
        // Class elements, compiled or source, are mapped to Java. Every other element uses its
        // navigation element's language, not its own.
        val language = if (psiElement is ClsClassImpl || psiElement is PsiClassImpl) JavaLanguage.INSTANCE else psiElement.navigationElement.language
        return LanguageServiceManager.getInstance(psiElement.project).getService(language, actionClass as Class<CubaLanguageService>) as T
    }
}
