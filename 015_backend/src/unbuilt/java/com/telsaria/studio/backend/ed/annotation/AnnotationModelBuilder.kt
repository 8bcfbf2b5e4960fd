/*
 * Collects named parameters in insertion order and turns them into a model. A repeated key
 * replaces the earlier value but keeps its original position.
 */
package com.telsaria.studio.backend.ed.annotation

import com.intellij.openapi.util.text.StringUtil

class AnnotationModelBuilder(val fqn: String) {
    private val parameters: MutableMap<String, AnnotationParameter> = LinkedHashMap()

    fun add(key: String, value: AnnotationParameter) = apply {
        parameters[key] = value
    }

    @JvmOverloads
    fun add(key: String, value: String, wrapAsString: Boolean = true) = apply {
        parameters[key] = if (wrapAsString) StringParameter(value)
        else if (StringUtil.isJavaIdentifier(value)) ReferenceParameter(value)
        else StringParameter(value, needWrap = false)
    }

    /**
     * toMap copies the map, so later add calls do not change a model that was already built.
     */
    fun build() = AnnotationModel(fqn, parameters.toMap())
}
