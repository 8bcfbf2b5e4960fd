/*
 * Turns an AnnotationModel into source text: render writes '@' and the name, then the parameters
 * as key = value pairs, choosing how to write each value by its kind. Ints, booleans, strings and
 * references are written here, while class literals, arrays and nested annotations are left to
 * subclasses, which also supply the RenderOptions, such as shortened reference names.
 */
package com.telsaria.studio.backend.ed.annotation

sealed class AnnotationRenderer(val renderOptions: RenderOptions) {

    fun render(model: AnnotationModel): String {
        with(StringBuilder()) {
            render(this, model)
            return this.toString()
        }
    }

    protected fun render(builder: StringBuilder, model: AnnotationModel) {
        builder.append("@")
        builder.append(model.fqn)
        // With no parameters the parentheses are omitted, giving @Foo rather than @Foo().
        if (model.parameters.isEmpty()) return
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
                if (parameter.needWrap)
                    builder.append(wrapString(parameter.value))
                else
                    builder.append(parameter.value)
            }
            is ReferenceParameter -> {
                // For example, a.b.C.D has dots at 1, 3 and 5; cutting after the second-to-last
                // one (index 3) gives C.D, while a name with fewer than two dots is kept whole.
                if (renderOptions.shortNames) {
                    // Keep only the last two segments of the qualified name
                    val dotIndices = parameter.fqn.mapIndexedNotNull { index, c -> if (c == '.') index else null }
                    if (dotIndices.size >= 2)
                        builder.append(parameter.fqn.substring(dotIndices[dotIndices.lastIndex - 1] + 1))
                    else
                        builder.append(parameter.fqn)
                } else
                    builder.append(parameter.fqn)
            }
            is AnnotationModel -> renderAnnotationParameter(builder, parameter)
            is BooleanParameter -> builder.append(parameter.value.toString())
            is ArrayParameter<*> -> renderAnnotationArray(builder, parameter, singleAnnotationParameter)
            is ClassParameter -> renderClassParameter(builder, parameter)
        }

    }

    /**
     * Wraps the text in plain double quotes; open so a subclass can quote differently.
     */
    open fun wrapString(value: String): String {
        return "\"$value\""
    }

    protected fun renderParameters(builder: StringBuilder, parameters: Map<String, AnnotationParameter>) {
        // A lone parameter named value is written without its key, as @Foo(1), and is flagged as
        // single so array rendering can adapt.
        if (parameters.size == 1 && parameters.entries.first().key == "value") {
            // Hack
            return renderParameter(builder, parameters.entries.first().value, true)
        }

        parameters.entries.forEachIndexed { index, (key, value) ->
            if (index != 0) builder.append(", ")
            // An OnNewLine tip puts a line break after the separating comma and before the key.
            if (value.renderingTips.contains(OnNewLine)) {
                builder.append("\n")
            }
            builder.append(key)
            builder.append(" = ")
            renderParameter(builder, value)
        }
    }

    abstract fun renderClassParameter(builder: StringBuilder, parameter: ClassParameter)

    abstract fun renderAnnotationArray(
        builder: StringBuilder,
        parameter: ArrayParameter<*>,
        singleAnnotationParameter: Boolean
    )

    abstract fun renderAnnotationParameter(builder: StringBuilder, parameter: AnnotationModel)
}
