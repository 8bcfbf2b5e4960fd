/*
 * Language-specific service base that replaces the annotation behind a problem descriptor with
 * annotationFqn, optionally migrating its value attribute.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.intellij.codeInspection.ProblemDescriptor

abstract class AnnotationReplacer : CubaLanguageService {

    companion object

    abstract fun replace(problemDescriptor: ProblemDescriptor, annotationFqn: String, migrateValueAttr: Boolean)
}
