/*
 * Declares the language-specific lifecycle callback generator, obtained through the
 * CubaLanguageService provider. It also holds shared helpers that derive the annotation package
 * and the method name from an annotation's simple name.
 */
package com.telsaria.studio.intellij.action.entity

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.lang.jvm.JvmClass
import org.apache.commons.lang.StringUtils

interface LifecycleCallbackGenerator : CubaLanguageService {

  fun generate(aClass: JvmClass, callbackName: String)

  companion object : CubaLanguageService.Provider<LifecycleCallbackGenerator>(LifecycleCallbackGenerator::class.java) {

    private const val POST_CONSTRUCT = "PostConstruct";

    private const val JAVAX_PERSISTENCE = "javax.persistence"

    private const val JAVAX_ANNOTATION = "javax.annotation"

    @JvmStatic
    fun getAnnPackage(annName: String): String {
      // Only "PostConstruct" maps to javax.annotation; every other name maps to javax.persistence.
      return if (POST_CONSTRUCT == annName) JAVAX_ANNOTATION else JAVAX_PERSISTENCE
    }

    @JvmStatic
    fun generateMethodNameByAnnotation(annotationName: String): String {
      // Lowercases only the first character, so "PostLoad" gives "postLoad"; blank names give
      // "unknown", which also avoids indexing an empty string.
      return if (StringUtils.isBlank(annotationName)) "unknown" else Character.toLowerCase(annotationName[0]) + annotationName.substring(
          1)
    }
  }

}
