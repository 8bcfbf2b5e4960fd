/*
 * Language-specific contract for adding a lifecycle callback annotation method to a class. The
 * companion provider obtains the implementation for a given language. The companion also holds two
 * helpers, shared by the Java and Kotlin generators, that choose the annotation package and derive
 * the method name.
 */
package com.telsaria.studio.intellij.action.entity

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.lang.jvm.JvmClass
import kotlin.jvm.JvmStatic
import org.apache.commons.lang3.StringUtils

interface LifecycleCallbackGenerator : CubaLanguageService {

    fun generate(aClass: JvmClass, callbackName: String)

    companion object : CubaLanguageService.Provider<LifecycleCallbackGenerator>(LifecycleCallbackGenerator::class.java) {

        private const val POST_CONSTRUCT = "PostConstruct"
        private const val JAVAX_PERSISTENCE = "javax.persistence"
        private const val JAVAX_ANNOTATION = "javax.annotation"

        @JvmStatic
        fun getAnnPackage(annName: String): String {
            // Only "PostConstruct" maps to javax.annotation, and every other name, including ones
            // that are not known, gets javax.persistence.
            return if (POST_CONSTRUCT == annName) JAVAX_ANNOTATION else JAVAX_PERSISTENCE
        }

        @JvmStatic
        fun generateMethodNameByAnnotation(annotationName: String): String {
            // Lowercases only the first character, so "PostLoad" becomes "postLoad", and a blank
            // name gives "unknown".
            return if (StringUtils.isBlank(annotationName))
                "unknown"
            else
                "${Character.toLowerCase(annotationName[0])}${annotationName.substring(1)}"
        }
    }
}
