/*
 * Describes one annotation by qualified name and named parameters; being a parameter itself,
 * annotations can nest.
 */
package com.telsaria.studio.backend.ed.annotation

data class AnnotationModel @JvmOverloads constructor(
    val fqn: String,
    val parameters: Map<String, AnnotationParameter> = mutableMapOf()
) : AnnotationParameter() {

    override fun toString() = javaRenderer.render(this)

    companion object {

        @JvmStatic
        fun builder(fqn: String) = AnnotationModelBuilder(fqn)

    }

}
