/*
 * Base for all parameter kinds, carrying layout tips that onNewLine appends and renderingTips
 * returns as a copy.
 */
package com.telsaria.studio.backend.ed.annotation

sealed class AnnotationParameter {
    protected val _renderingTips: MutableList<RenderTip> = mutableListOf()

    val renderingTips: List<RenderTip>
        get() = _renderingTips.toList()

    fun onNewLine() : AnnotationParameter {
        _renderingTips.add(OnNewLine)
        return this
    }
}
