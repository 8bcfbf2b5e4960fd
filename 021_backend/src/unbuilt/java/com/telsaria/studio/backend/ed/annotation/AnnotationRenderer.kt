/*
 * Turns an AnnotationModel into Java-style source text. render writes @ and the name,
 * renderParameters writes the arguments, and renderParameter dispatches on each value's kind.
 * Nested annotations and arrays go through the two abstract hooks, which call back into render or
 * renderParameter, so the recursion follows the model's nesting.
 */
package com.telsaria.studio.backend.ed.annotation

sealed class AnnotationRenderer(val renderOptions: RenderOptions) {


    fun render(model: AnnotationModel) = StringBuilder().apply { render(this, model) }.toString()


    protected fun render(builder: StringBuilder, model: AnnotationModel): Unit {
        builder.append("@")
        builder.append(model.fqn)
        // An annotation with no parameters gets no parentheses, e.g. @Deprecated.
        if (model.parameters.isEmpty()) {
            return
        }
        builder.append("(")

        renderParameters(builder, model.parameters)

        builder.append(")")


    }


    fun renderParameter(
        builder: StringBuilder,
        parameter: AnnotationParameter,
        singleAnnotationParameter: Boolean = false
    ) {
        when (parameter) {
            is IntParameter -> builder.append(parameter.value.toString())
            is StringParameter -> {
                // Wrapped values are written verbatim; any other string is enclosed in double
                // quotes.
                if (parameter.wrapped) {
                    builder.append(parameter.value)
                } else {
                    builder.append("\"${parameter.value}\"")
                }
            }
            is ReferenceParameter -> {
                if (renderOptions.shortNames) {
                    val fqn = parameter.fqn
                    val dots = fqn.indices.filter { fqn[it] == '.' }
                    // keep only the last two segments of the qualified name
                    if (dots.size >= 2) {
                        // For a.b.Color.RED the dots sit at 1, 3 and 9, so the text after index 3
                        // gives Color.RED; with fewer than two dots the name stays whole.
                        builder.append(fqn.substring(dots[dots.size - 2] + 1))
                    } else {
                        builder.append(parameter.fqn)
                    }
                } else {
                    builder.append(parameter.fqn)
                }
            }
            is AnnotationModel -> renderAnnotationParameter(builder, parameter)
            is BooleanParameter -> builder.append(parameter.value.toString())
            is ArrayParameter<*> -> renderAnnotationArray(builder, parameter, singleAnnotationParameter)
        }
    }


    /**
     * singleAnnotationParameter is true only when the array is the sole value argument.
     */
    abstract fun renderAnnotationArray(
        builder: StringBuilder,
        parameter: ArrayParameter<out AnnotationParameter>,
        singleAnnotationParameter: Boolean
    )


    abstract fun renderAnnotationParameter(builder: StringBuilder, parameter: AnnotationModel)


    protected fun renderParameters(
        builder: StringBuilder,
        parameters: Map<String, AnnotationParameter>
    ) {
        // A lone parameter named value is written without its key, e.g. @Size(5), and the true
        // flag keeps braces on an array there.
        if (parameters.size == 1) {
            val entry = parameters.entries.first()
            if (entry.key == "value") {
                renderParameter(builder, entry.value, true)
                return
            }
        }

        parameters.entries.forEachIndexed { index, (key, value) ->
            if (index != 0) {
                builder.append(", ")
            }
            // An onNewLine tip puts a line break after the separator and before the key.
            if (OnNewLine in value.renderingTips) {
                builder.append("\n")
            }
            builder.append(key)
            builder.append(" = ")
            renderParameter(builder, value)
        }
    }


}
