/*
 * Language service that adds the given annotations to a field; the companion Provider is how
 * callers obtain an implementation.
 */
package com.telsaria.studio.intellij.inspection.fix.entity

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import org.jetbrains.uast.UField

/**
 * Appender for add annotations to field
 */
abstract class AnnotationAppender : CubaLanguageService {

    companion object : CubaLanguageService.Provider<AnnotationAppender>(AnnotationAppender::class.java)

    abstract fun append(uField: UField, infos: Array<AnnotationInfo>)
}
