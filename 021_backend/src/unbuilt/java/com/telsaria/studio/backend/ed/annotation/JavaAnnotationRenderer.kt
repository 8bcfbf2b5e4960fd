/*
 * Supplies Java syntax for arrays and for nested annotations, which reuse the base render and
 * print inline as @Name(...).
 */
package com.telsaria.studio.backend.ed.annotation

class JavaAnnotationRenderer @JvmOverloads constructor(renderOptions: RenderOptions = RenderOptions.defaultOptions) : AnnotationRenderer(renderOptions) {

    override fun renderAnnotationArray(
        builder: StringBuilder,
        parameter: ArrayParameter<out AnnotationParameter>,
        singleAnnotationParameter: Boolean
    ) {
        val s = if (MultiLine in parameter.renderingTips) "\n" else ""
        val single = parameter.value.size == 1
        // A one-element array drops its braces unless it is the sole value argument, e.g. names =
        // "a" but @Foo({"a"}). An empty array prints {}, and multiline adds line breaks inside the
        // braces.
        if (!single || singleAnnotationParameter) {
            builder.append("{" + s)
        }
        parameter.value.forEachIndexed { index, parameter ->
            if (index != 0) builder.append(", " + s)
            renderParameter(builder, parameter)
        }

        if (!single || singleAnnotationParameter) {
            builder.append(s + "}")
        }
    }

    override fun renderAnnotationParameter(builder: StringBuilder, parameter: AnnotationModel) {
        render(builder, parameter)
    }
}
