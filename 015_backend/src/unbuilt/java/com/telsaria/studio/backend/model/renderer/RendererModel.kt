/*
 * Holds a chosen renderer with its declarative flag and attributes; builder() starts a
 * RendererModelBuilder, and toString() shows only the renderer's name.
 */
package com.telsaria.studio.backend.model.renderer

import java.io.Serializable

data class RendererModel(val renderer: Renderer,
                         val declarative: Boolean,
                         val attributes: Map<String, String>): Serializable {
    companion object {
        @JvmStatic
        fun builder(renderer: Renderer) = RendererModelBuilder(renderer)
    }

    override fun toString(): String {
        return "$renderer"
    }

}
