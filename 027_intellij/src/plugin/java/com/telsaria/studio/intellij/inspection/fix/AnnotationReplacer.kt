/*
 * Declares a per-language service that replaces the annotation reported by a problem descriptor
 * with the annotation named by a fully qualified name.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.codeInspection.ProblemDescriptor

abstract class AnnotationReplacer : CubaLanguageService {
    companion object : CubaLanguageService.Provider<AnnotationReplacer>(AnnotationReplacer::class.java)

    abstract fun replace(problemDescriptor: ProblemDescriptor,
                         annotationFqn: String,
                         migrateValueAttr: Boolean)

}
