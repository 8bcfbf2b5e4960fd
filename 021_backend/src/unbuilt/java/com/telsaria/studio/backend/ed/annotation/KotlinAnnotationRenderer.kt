/*
 * Renders annotations in Kotlin syntax, turning arrays into comma-separated lists and nested
 * annotations into their fqn plus an optional argument list.
 */
package com.telsaria.studio.backend.ed.annotation

class KotlinAnnotationRenderer(renderOptions: RenderOptions = RenderOptions.defaultOptions) :
    AnnotationRenderer(renderOptions) {
    override fun StringBuilder.renderAnnotationArray(
        parameter: ArrayParameter<out AnnotationParameter>,
        singleAnnotationParameter: Boolean
    ) {
        val nl = if (parameter.renderingTips.contains(MultiLine)) "\n" else ""
        val (open, close) = when {
            // Only a lone parameter drops the brackets; for example, a non-single array with
            // MultiLine holding a and b renders as "[\na, \nb\n]".
            !singleAnnotationParameter -> "[$nl" to "$nl]"
            else -> nl to nl
        }

        append(open)
        (parameter.value as Iterable<AnnotationParameter>).forEachIndexed { index, p ->
            if (index != 0) append(", $nl")
            renderParameter(p, false)
        }
        append(close)
    }

    override fun StringBuilder.renderAnnotationParameter(parameter: AnnotationModel) {
        append(parameter.fqn)
        // An annotation with no parameters renders as its bare fqn, without empty parentheses.
        if (parameter.parameters.isEmpty()) return

        append("(")
        renderParameters(parameter.parameters)
        append(")")
    }
}
