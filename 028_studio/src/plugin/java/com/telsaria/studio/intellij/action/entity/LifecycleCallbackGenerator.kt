/*
 * Declares the language-independent contract for adding lifecycle callbacks. It also holds the
 * static helpers that the Java and Kotlin generators share to build the annotation's package and
 * the method name. getInstance uses LanguageSpecificActionsProvider to pick the implementation
 * that matches a PSI element's language.
 */
package com.telsaria.studio.intellij.action.entity

import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificActionsProvider
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificBehavior
import com.intellij.lang.jvm.JvmClass
import com.intellij.psi.PsiElement
import org.apache.commons.lang.StringUtils

interface LifecycleCallbackGenerator : LanguageSpecificBehavior {

    fun generate(aClass: JvmClass, callbackName: String)

    companion object {
        private const val POST_CONSTRUCT = "PostConstruct"
        private const val JAVAX_PERSISTENCE = "javax.persistence"
        private const val JAVAX_ANNOTATION = "javax.annotation"

        @JvmStatic
        fun getInstance(psiElement: PsiElement): LifecycleCallbackGenerator {
            // The !! throws a NullPointerException if no implementation is found for the element's
            // language.
            return LanguageSpecificActionsProvider.getAction(psiElement, LifecycleCallbackGenerator::class.java)!!

        }

        @JvmStatic
        fun getAnnPackage(annName: String): String {
            // Only PostConstruct maps to javax.annotation. Every other name, for example
            // PrePersist, maps to javax.persistence, including names that are not lifecycle
            // annotations.
            return if (POST_CONSTRUCT == annName) JAVAX_ANNOTATION else JAVAX_PERSISTENCE
        }

        @JvmStatic
        fun generateMethodNameByAnnotation(annotationName: String): String {
            // Blank or empty input returns "unknown" instead of failing when index 0 is read.
            if (StringUtils.isBlank(annotationName)) {
                return "unknown"
            } else {
                // Only the first character is lowercased, so PreUpdate becomes preUpdate and the
                // rest of the name stays as it is.
                val first = Character.toLowerCase(annotationName[0])
                return first.toString() + annotationName.substring(1)
            }
        }
    }
}
