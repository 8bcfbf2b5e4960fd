/*
 * Fluent builder for RendererModel, where declarative stays false until declarative() is called.
 */
package com.telsaria.studio.backend.model.renderer

import java.util.HashMap

class RendererModelBuilder constructor(val renderer: Renderer) {
    var declarative: Boolean = false
    val attributes: MutableMap<String, String> = HashMap()

    fun declarative(): RendererModelBuilder {
        declarative = true
        return this
    }

    fun add(name: String, value: String): RendererModelBuilder {
        // Adding a name again replaces its earlier value.
        attributes[name] = value
        return this
    }

    fun build(): RendererModel {
        return RendererModel(renderer, declarative, attributes)
    }
}
