/*
 * Collects named parameters in insertion order, and build copies them into a new AnnotationModel,
 * so later add calls do not change a model already built. Adding an existing key replaces its
 * value.
 */
package com.telsaria.studio.backend.ed.annotation

import com.intellij.openapi.util.text.StringUtil

class AnnotationModelBuilder(val fqn: String) {


    private val parameters = mutableMapOf<String, AnnotationParameter>()


    fun add(key: String, value: AnnotationParameter): AnnotationModelBuilder {
        parameters[key] = value
        return this
    }


    @JvmOverloads
    fun add(key: String, value: String, wrapAsString: Boolean = true): AnnotationModelBuilder {
        // With wrapAsString the value is quoted here and marked wrapped, so it prints as "value".
        // Otherwise a Java identifier such as RED becomes a reference, and anything else, such as
        // 1 + 2, prints verbatim.
        parameters[key] = when {
            wrapAsString -> StringParameter("\"$value\"", true)
            StringUtil.isJavaIdentifier(value) -> ReferenceParameter(value)
            else -> StringParameter(value, true)
        }
        return this
    }


    fun build(): AnnotationModel {
        return AnnotationModel(fqn, parameters.toMap())
    }


}
