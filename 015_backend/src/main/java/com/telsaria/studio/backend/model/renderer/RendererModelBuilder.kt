/*
 * Gathers a declarative flag and attributes for one renderer through chained calls, each returning
 * the builder, then build() packs them into a RendererModel.
 */
package com.telsaria.studio.backend.model.renderer

import java.util.HashMap

class RendererModelBuilder(val renderer: Renderer) {
    var declarative: Boolean = false
    val attributes: MutableMap<String, String> = HashMap()

    fun declarative(): RendererModelBuilder {
        declarative = true
        return this
    }

    fun add(name: String, value: String): RendererModelBuilder {
        // A repeated name overwrites the earlier value.
        attributes[name] = value
        return this
    }

    fun build(): RendererModel {
        return RendererModel(renderer = renderer, declarative = declarative, attributes = attributes)
    }
}
