/*
 * Produces source text that yields an instance of a class, with language-specific subclasses
 * deciding how static fields are found and referenced. The project's language service manager
 * supplies the helper for each language. A public constructor without parameters is preferred.
 * Otherwise a static field named instance is looked up through the helper for the class's own
 * language. A constructor call is the fallback when no helper or no such field exists.
 */
package com.telsaria.studio.intellij.test.util.psiHelper

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.telsaria.studio.intellij.test.util.extension.hasNoArgPublicConstructor
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement

abstract class PsiHelper(private val project: Project) : CubaLanguageService {
    abstract fun createFieldReferenceDeclaration(ofField: PsiElement): String
    abstract fun findStaticVar(name: String, psiClass: PsiClass) : PsiElement?
    abstract fun createStringsListInitializer(strings: Iterable<String>, context: PsiElement?) : PsiElement

    fun createInitializer(implementation: PsiClass) : String {
        if (implementation.hasNoArgPublicConstructor) {
            return noArgConstructor(implementation)
        } else {
            // This uses the helper for the class's own language, which may differ from this
            // instance's language.
            val helper = forLanguage(implementation.language, project)

            if (helper !=null) {
                val element = helper.findStaticVar("instance", implementation)

                if (element != null) {
                    return helper.createFieldReferenceDeclaration(element)
                } else
                    return noArgConstructor(implementation)
            } else {
                return noArgConstructor(implementation)
            }
        }
    }

    private fun noArgConstructor(implementation: PsiClass) : String {
        // Produces text such as new com.example.Foo(), using the qualified name.
        return "new ${implementation.qualifiedName}()"
    }

    companion object {
        fun forLanguage(language: Language, project: Project) : PsiHelper? {

            return LanguageServiceManager.getInstance(project).getService(language, PsiHelper::class.java)
        }

        /**
         * Returns null when no helper is registered for the class's language.
         */
        fun createInitializer(project: Project, implementation: PsiClass) : String? {
            val language = implementation.language
            val helper = forLanguage(language, project)

            return helper?.createInitializer(implementation)
        }
    }
}
