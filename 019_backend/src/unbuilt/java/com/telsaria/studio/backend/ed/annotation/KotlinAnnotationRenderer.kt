/*
 * Renders annotation parameters in Kotlin syntax: ::class literals, $-escaped strings, bracketed
 * arrays, and nested annotations written as fqn plus an argument list.
 */
package com.telsaria.studio.backend.ed.annotation

class KotlinAnnotationRenderer(renderOptions: RenderOptions = RenderOptions.defaultOptions) : AnnotationRenderer(renderOptions) {

    override fun StringBuilder.renderClassParameter(parameter: ClassParameter) {
        append(parameter.fqn)
        append("::class")
    }

    override fun wrapString(value: String): String {
        // Escapes $ so the value cannot start a string template; e.g. a$b is returned as "a\$b"
        // with the quotes.
        val prepared = value.replace("$", "\\$")
        return "\"${prepared}\""
    }

    override fun StringBuilder.renderAnnotationArray(parameter: ArrayParameter<AnnotationParameter>, singleAnnotationParameter: Boolean) {
        val multiLine = parameter.renderingTips.contains(MultiLine)
        val multisep = if (multiLine) "\n" else ""

        // As the annotation's single parameter the items are written bare, without brackets;
        // otherwise they are wrapped as [A, B].
        val (startSymbol, endSymbol) = if (singleAnnotationParameter) multisep to multisep
                                       else "[" + multisep to multisep + "]"

        append(startSymbol)

        parameter.value.forEachIndexed { id, item ->
            if (id != 0) {
                append(", $multisep")
            }
            renderParameter(item, false)
        }

        append(endSymbol)
    }

    override fun StringBuilder.renderAnnotationParameter(parameter: AnnotationModel) {
        append(parameter.fqn)
        // An annotation with no parameters is written as its bare fqn, without empty parentheses.
        if (parameter.parameters.isEmpty()) {
            return
        }

        append("(")
        renderParameters(parameter.parameters)
        append(")")
    }

}
