/*
 * Renders annotations in Kotlin syntax. Class literals become Name::class, and quoted strings
 * escape $. Arrays use square brackets, except when the array is the lone value argument, where
 * the elements are listed bare. Nested annotations are written without the @.
 */
package com.telsaria.studio.backend.ed.annotation

class KotlinAnnotationRenderer(renderOptions: RenderOptions = RenderOptions.defaultOptions) : AnnotationRenderer(renderOptions) {
    override fun renderClassParameter(builder: StringBuilder, parameter: ClassParameter) {
        builder.append(parameter.fqn)
        builder.append("::class")
    }

    /**
     * Escaping $ keeps the text from being read as a string template: a$b becomes "a\$b".
     */
    override fun wrapString(value: String) = "\"${value.replace("$", "\\$")}\""

    override fun renderAnnotationArray(builder: StringBuilder, parameter: ArrayParameter<out AnnotationParameter>, singleAnnotationParameter: Boolean) {
        val lineBreak = if (parameter.renderingTips.contains(MultiLine)) "\n" else ""
        // As the lone value argument the elements are written bare, giving @A(x, y) rather than
        // @A([x, y]).
        val (open, close) =
                if (singleAnnotationParameter) Pair(lineBreak, lineBreak)
                else Pair("[$lineBreak", "$lineBreak]")
        builder.append(open)
        parameter.value.forEachIndexed { index, parameter ->
            if (index != 0) {
                builder.append(", $lineBreak")
            }
            renderParameter(builder, parameter)
        }
        builder.append(close)
    }

    /**
     * Mirrors the base render but omits the @, as Kotlin expects for nested annotations.
     */
    override fun renderAnnotationParameter(builder: StringBuilder, parameter: AnnotationModel) {
        builder.append(parameter.fqn)
        if (parameter.parameters.isEmpty()) return
        builder.append("(")
        renderParameters(builder, parameter.parameters)
        builder.append(")")
    }
}
