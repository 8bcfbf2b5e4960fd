/*
 * Models an annotation as a qualified name with ordered named parameters; being a parameter
 * itself, it can nest, and toString renders through a shared JavaAnnotationRenderer.
 */
package com.telsaria.studio.backend.ed.annotation

private val javaRenderer = JavaAnnotationRenderer()

data class AnnotationModel @JvmOverloads constructor(
    val fqn: String,
    val parameters: Map<String, AnnotationParameter> = LinkedHashMap()
) : AnnotationParameter() {

    override fun toString(): String = javaRenderer.render(this)

    companion object {
        @JvmStatic
        fun builder(fqn: String) = AnnotationModelBuilder(fqn)
    }
}
