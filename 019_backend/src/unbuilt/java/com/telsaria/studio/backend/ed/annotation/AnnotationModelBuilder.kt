/*
 * Collects parameters in insertion order and builds an AnnotationModel from a snapshot of them;
 * each add returns the builder for chaining, and a repeated key replaces its value in place.
 */
package com.telsaria.studio.backend.ed.annotation

import com.intellij.openapi.util.text.StringUtil

class AnnotationModelBuilder(val fqn: String) {
    private val parameters: MutableMap<String, AnnotationParameter> = LinkedHashMap()

    fun add(key: String, value: AnnotationParameter): AnnotationModelBuilder {
        parameters.put(key, value)
        return this
    }

    @JvmOverloads
    fun add(key: String, value: String, wrapAsString: Boolean = true): AnnotationModelBuilder {
        parameters.put(
            key, when {
                wrapAsString -> StringParameter(value, true)
                // With wrapping off, an identifier such as FOO becomes a ReferenceParameter, and
                // anything else is kept as raw unquoted text.
                StringUtil.isJavaIdentifier(value) -> ReferenceParameter(value)
                else -> StringParameter(value, false)
            }
        )
        return this
    }

    fun build() = AnnotationModel(fqn, parameters.toMap())
}
