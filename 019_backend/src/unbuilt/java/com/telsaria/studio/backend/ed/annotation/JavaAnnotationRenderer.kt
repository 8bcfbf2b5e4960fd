/*
 * Renders annotation parameters in Java syntax: class literals end in .class, arrays use braces,
 * and nested annotations are rendered through render().
 */
package com.telsaria.studio.backend.ed.annotation

class JavaAnnotationRenderer @JvmOverloads constructor(renderOptions: RenderOptions = RenderOptions.defaultOptions) : AnnotationRenderer(renderOptions) {

    override fun StringBuilder.renderClassParameter(parameter: ClassParameter) {
        append(parameter.fqn)
        append(".class")
    }

    override fun StringBuilder.renderAnnotationArray(parameter: ArrayParameter<AnnotationParameter>, singleAnnotationParameter: Boolean) {
        val multiLine = parameter.renderingTips.contains(MultiLine)
        val multisep = if (multiLine) "\n" else ""
        val singleMode = (parameter.value.size == 1)

        // Braces are dropped only for a one-item array when singleAnnotationParameter is false; an
        // empty list is not single mode, so it prints {}.
        if (!singleMode || singleAnnotationParameter) {
            append("{" + multisep)
        }

        parameter.value.forEachIndexed { id, item ->
            if (id != 0) {
                // The separator goes before every item but the first, so A, B, C gives "A, B, C";
                // with MultiLine a newline follows each comma.
                append(", $multisep")
            }
            renderParameter(this, item, false)
        }

        if (!singleMode || singleAnnotationParameter) {
            append(multisep + "}")
        }
    }

    override fun StringBuilder.renderAnnotationParameter(parameter: AnnotationModel) {
        append(render(parameter))
    }

}
