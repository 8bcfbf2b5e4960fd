/*
 * Builds UAST patterns that match annotations by their exact fully qualified name.
 */
package com.telsaria.studio.intellij.inspection.role

import com.intellij.patterns.uast.UElementPattern
import org.jetbrains.uast.UAnnotation

internal class UAnnotationPattern : UElementPattern<UAnnotation, UAnnotationPattern>(UAnnotation::class.java) {

    fun withQualifierName(fqn: String): UAnnotationPattern {
        // Annotations whose qualified name is null never match, since null never equals a String.
        return filter { it.qualifiedName == fqn }
    }
}
