/*
 * Holds a chosen renderer, a declarative flag and named string attributes. builder() starts a
 * RendererModelBuilder, and toString shows only the renderer.
 */
package com.telsaria.studio.backend.model.renderer

import java.io.Serializable

data class RendererModel(
        val renderer: Renderer,
        val declarative: Boolean,
        val attributes: Map<String, String>
) : Serializable {
    override fun toString(): String {
        return renderer.toString()
    }

    companion object {
        @JvmStatic
        fun builder(renderer: Renderer) = RendererModelBuilder(renderer)
    }
}
