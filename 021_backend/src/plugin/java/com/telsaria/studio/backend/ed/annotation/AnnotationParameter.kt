/*
 * Sealed base for parameter values; each carries rendering tips, such as a line break before its
 * key.
 */
package com.telsaria.studio.backend.ed.annotation

sealed class AnnotationParameter {

    protected val _renderingTips = mutableListOf<RenderTip>()

    val renderingTips: List<RenderTip>
        get() = _renderingTips.toList()

    fun onNewLine(): AnnotationParameter {
        _renderingTips.add(OnNewLine)
        return this
    }

}
