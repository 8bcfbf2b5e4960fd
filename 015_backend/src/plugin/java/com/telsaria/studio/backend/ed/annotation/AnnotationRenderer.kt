/*
 * Turns an annotation model into source text of the form @name(parameters). The shared render
 * writes the @ and the name and hands the parameter map to renderParameters, which lays out the
 * entries. Each value then goes through renderParameter, which dispatches on the parameter kind.
 * Array, nested-annotation and class-literal syntax is left to each subclass, and subclasses call
 * back into renderParameter for every element, so nesting recurses through the same dispatch.
 * RenderOptions decides whether references are shortened.
 */
package com.telsaria.studio.backend.ed.annotation

sealed class AnnotationRenderer(val renderOptions: RenderOptions) {
    fun render(model: AnnotationModel): String {
        val builder = StringBuilder()
        render(builder, model)
        return builder.toString()
    }

    /**
     * A model with no parameters yields only "@" plus the name, with no empty parentheses.
     */
    protected fun render(builder: StringBuilder, model: AnnotationModel) {
        builder.append("@").append(model.fqn)
        if (model.parameters.isEmpty()) return
        builder.append("(")
        renderParameters(builder, model.parameters)
        builder.append(")")
    }

    /**
     * The singleAnnotationParameter flag only reaches array rendering; renderParameters sets it
     * true when this value is the lone "value" entry.
     */
    fun renderParameter(builder: StringBuilder, parameter: AnnotationParameter, singleAnnotationParameter: Boolean = false) {
        when (parameter) {
            is IntParameter -> builder.append(parameter.value)
            is StringParameter -> {
                // With needWrap false the text is written verbatim, unquoted.
                if (parameter.needWrap) {
                    builder.append(wrapString(parameter.value))
                } else builder.append(parameter.value)
            }
            is ReferenceParameter -> {
                if(renderOptions.shortNames) {
                    // keep only the last two segments of the qualified name
                    val fqn = parameter.fqn
                    // For "a.b.C.D" the dots sit at 1, 3 and 5, so the cut starts after index 3
                    // and "C.D" is written; a name with fewer than two dots is kept whole.
                    val dots = fqn.indices.filter { fqn[it] == '.' }
                    if (dots.size >= 2) {
                        builder.append(fqn.substring(dots[dots.size - 2] + 1))
                    } else builder.append(fqn)
                }
                else {
                    builder.append(parameter.fqn)
                }

            }
            is AnnotationModel -> renderAnnotationParameter(builder, parameter)
            is BooleanParameter -> builder.append(parameter.value)
            is ArrayParameter<*> -> {
                renderAnnotationArray(builder, parameter, singleAnnotationParameter)
            }
            is ClassParameter -> {
                renderClassParameter(builder, parameter)
            }
        }
    }

    abstract fun renderClassParameter(builder: StringBuilder, parameter: ClassParameter)
    /**
     * This base quoting escapes nothing inside the value.
     */
    open fun wrapString(value: String) = "\"$value\""

    protected fun renderParameters(builder: StringBuilder, parameters: Map<String, AnnotationParameter>) {
        // A lone entry keyed "value" is written without its key, giving @A("x") instead of
        // @A(value = "x").
        if (parameters.size == 1) {
            val entry = parameters.entries.first()
            if(entry.key == "value") {
                renderParameter(builder, entry.value, true)
                return
            }
        }
        for ((index, entry) in parameters.entries.withIndex()) {
            val value = entry.value
            if (index != 0) builder.append(", ")
            // The newline comes after the ", " separator and before the key.
            if (OnNewLine in value.renderingTips) {
                builder.append("\n")
            }
            builder.append(entry.key).append(" = ")
            renderParameter(builder, value, false)
        }
    }

    abstract fun renderAnnotationArray(builder: StringBuilder,
                                       parameter: ArrayParameter<out AnnotationParameter>,
                                       singleAnnotationParameter: Boolean)

    abstract fun renderAnnotationParameter(builder: StringBuilder, parameter: AnnotationModel)
}
