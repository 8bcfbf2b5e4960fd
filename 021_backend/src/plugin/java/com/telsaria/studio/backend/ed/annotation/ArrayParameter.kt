/*
 * Array of parameter values; multiline marks it so the renderer breaks lines between elements, and
 * single wraps one annotation.
 */
package com.telsaria.studio.backend.ed.annotation

data class ArrayParameter<T : AnnotationParameter>(val value: List<T>) : AnnotationParameter() {

    fun multiline(): ArrayParameter<T> {
        _renderingTips += MultiLine
        return this
    }


    companion object {
        @JvmStatic
        fun single(model: AnnotationModel): ArrayParameter<AnnotationModel> {
            return ArrayParameter(listOf(model))
        }
    }

}
