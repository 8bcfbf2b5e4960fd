/*
 * Holds a list of parameters as one array value, which renderers print with braces or brackets.
 */
package com.telsaria.studio.backend.ed.annotation

import kotlin.jvm.JvmStatic

data class ArrayParameter<out T: AnnotationParameter>(
        val value: List<T>
) : AnnotationParameter() {

    /**
     * Adds the MultiLine tip to this same instance and returns it, so calls can chain.
     */
    fun multiline(): ArrayParameter<T> {
        _renderingTips.add(MultiLine)
        return this
    }

    companion object {
        @JvmStatic
        fun single(model: AnnotationModel) = ArrayParameter(listOf(model))
    }

}
