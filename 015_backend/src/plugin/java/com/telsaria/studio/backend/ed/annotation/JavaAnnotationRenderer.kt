/*
 * Renders annotations in Java syntax. Class literals become Name.class, and arrays are wrapped in
 * braces. Nested annotations go through the shared render, so they keep their leading @.
 */
package com.telsaria.studio.backend.ed.annotation

class JavaAnnotationRenderer @JvmOverloads constructor(renderOptions: RenderOptions = RenderOptions.defaultOptions) : AnnotationRenderer(renderOptions) {

    override fun renderClassParameter(builder: StringBuilder, parameter: ClassParameter) {
        builder.append(parameter.fqn)
        builder.append(".class")
    }

    override fun renderAnnotationArray(builder: StringBuilder, parameter: ArrayParameter<out AnnotationParameter>, singleAnnotationParameter: Boolean) {
        // A MultiLine tip puts newlines after the opening brace, after each comma and before the
        // closing brace.
        val lineBreak = if (parameter.renderingTips.contains(MultiLine)) "\n" else ""
        val single = parameter.value.size == 1
        // Braces are dropped only for a one-element array under a named key, so key = {x} prints
        // as key = x; the lone value entry keeps {x}.
        if (!single || singleAnnotationParameter) {
            builder.append("{$lineBreak")
        }
        parameter.value.withIndex().forEach { (index, value) ->
            if (index != 0) {
                builder.append(", $lineBreak")
            }
            renderParameter(builder, value)
        }
        if (!single || singleAnnotationParameter) {
            builder.append("$lineBreak}")
        }
    }

    override fun renderAnnotationParameter(builder: StringBuilder, parameter: AnnotationModel) = render(builder, parameter)
}
