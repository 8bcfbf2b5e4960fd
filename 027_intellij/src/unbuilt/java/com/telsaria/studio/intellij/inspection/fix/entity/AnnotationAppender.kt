/*
 * Language-specific service that adds a set of annotations to a field's source declaration. The
 * companion is a Provider bound to this class.
 */
package com.telsaria.studio.intellij.inspection.fix.entity

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import org.jetbrains.uast.UField

abstract class AnnotationAppender : CubaLanguageService {
    abstract fun append(uField: UField, infos: Array<AnnotationInfo>)

    companion object : CubaLanguageService.Provider<AnnotationAppender>(AnnotationAppender::class.java)
}
